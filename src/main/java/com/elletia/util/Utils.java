package com.elletia.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elletia.R;
import com.elletia.model.BuzzFeed;
import com.elletia.model.IssueComment;
import com.elletia.model.IssueFeed;
import com.elletia.model.PartyFeed;
import com.elletia.model.PublicProfile;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Static helpers shared by every screen, the sync service and the push receiver: dates, lists
 * and SQL literals, cloud error codes, permissions, dialogs, notifications, geo conversions,
 * device state, Facebook and analytics.
 */
public class Utils {

    /**
     * The progress dialog last shown by showProgressDialog. Callers dismiss it when their work
     * ends, so only one such dialog is expected at a time.
     */
    public static ProgressDialog pdia;

    /**
     * The store app handles this scheme. PLAY_STORE_WEB_URL is the fallback when no app does.
     */
    private static final String PLAY_STORE_MARKET_URL = "market://details?id=";
    private static final String PLAY_STORE_WEB_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * The local issue columns handed to callers of the two issue lookups below; the same set the
     * push receiver reads from its own lookup.
     */
    private static final String[] LOCAL_ISSUE_COLUMNS = {"_id", "objectId", "title", "reportedByMe",
            "serialNumber", "status", "latitude", "longitude", "isPublished", "createdAt", "mediaCover",
            "description", "markFacing", "markWorking", "markResolved", "myIssueMarkResolvedClaimCount",
            "facerCount"};

    // ANALYTICS

    public static void gaSendEvent(Tracker tracker, String category, String action, String label, Long value) {
        // Plain events count as user engagement.
        gaSendEvent(tracker, category, action, label, value, false);
    }

    /**
     * Sends one event hit. A null label or value is left out of the hit; nonInteraction marks
     * events that must not count as user engagement.
     */
    public static void gaSendEvent(Tracker tracker, String category, String action, String label, Long value,
                                   boolean nonInteraction) {
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(category).setAction(action)
                .setNonInteraction(nonInteraction);
        if (label != null) event.setLabel(label);
        if (value != null) event.setValue(value);
        tracker.send(event.build());
    }

    /**
     * The screen is named prefix_name, e.g. "frag_com.elletia.fragment.issue.ViewIssueListFragment"
     * or "cTab_ViewIssueListFragment".
     */
    public static void gaSendScreenName(Tracker tracker, String name, String prefix) {
        // The screen name stays set on the tracker, so later hits from the same tracker carry it
        // too.
        tracker.setScreenName(prefix + "_" + name);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    // DATES

    /**
     * The one format in which dates are stored locally: "yyyy-MM-dd HH:mm:ss.SSS" in the device's
     * zone, with ASCII digits whatever the app's language. Text in it sorts by time, and SQLite's
     * julianday and strftime read it. Null gives null.
     */
    public static String formatDateTime(Date date) {
        if (date == null) return null;
        // A new format on every call, because SimpleDateFormat is not thread-safe and the sync
        // service also calls this. Locale.US keeps digits ASCII after switchLanguage.
        return new SimpleDateFormat(Constants.ISO_DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * Formats for display, in the app's language. Null for a null date.
     */
    public static String formatDateToString(Date date, String pattern) {
        if (date == null) return null;
        // Follows Locale.getDefault(), which switchLanguage changes, so month names are in the
        // app's language.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Reads stored or server text (ASCII digits). Null for null text or text that does not follow
     * the pattern.
     */
    public static Date formatStringToDate(String dateStr, String pattern) {
        if (dateStr == null) return null;
        try {
            // The format is lenient and parses from the start of the text, so out-of-range fields
            // roll over (month 13 becomes January of the next year) and text after the match is
            // ignored.
            return new SimpleDateFormat(pattern, Locale.US).parse(dateStr);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /**
     * Rewrites a stored date (see formatDateTime) in the given display pattern, e.g. "d MMM".
     * Null when the stored text is null or not a stored date.
     */
    public static String formatSqlLiteDate(String dbDate, String outPattern) {
        return formatDateToString(formatStringToDate(dbDate, Constants.ISO_DATE_FORMAT), outPattern);
    }

    /**
     * Turns a date in JSON form, e.g. "2017-01-02T03:04:05.678Z" read in UTC with the pattern
     * (Constants.JSON_DATE_FORMAT), into the stored local form of formatDateTime.
     */
    public static String convertDateStrToLocalStr(String dateStr, String pattern) {
        if (dateStr == null) return null;
        SimpleDateFormat jsonFormat = new SimpleDateFormat(pattern, Locale.US);
        // The JSON text is read as UTC and then written in the device's zone, e.g. 03:04:05 UTC is
        // stored as 08:34:05 on a device at UTC+05:30.
        jsonFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return formatDateTime(jsonFormat.parse(dateStr));
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    public static int getDateYear(Date date) {
        // The year is taken in the device's zone, so 31 December 23:00 UTC is already the next
        // year at UTC+05:30.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    // LISTS, TEXT AND SQL LITERALS

    /**
     * Stores a list in one text column as its items joined by commas; convertStringToList reads it
     * back. An empty list gives "" and null gives null.
     */
    public static String convertListToString(List<?> list) {
        if (list == null) return null;
        // Items are not escaped, so an item that contains a comma comes back as two items.
        return TextUtils.join(Constants.COMMA, list);
    }

    /**
     * Null for null or empty text; otherwise a list that the caller may change.
     */
    public static List<String> convertStringToList(String str) {
        if (TextUtils.isEmpty(str)) return null;
        // split drops trailing empty items, so "a,b," gives [a, b], while ",a" gives ["", a].
        return new ArrayList<>(Arrays.asList(str.split(Constants.COMMA)));
    }

    /**
     * The items as quoted SQL string literals for an IN (...) list, e.g. 'a','b'. Quotes inside an
     * item are escaped. Null items (the ids of rows never synced) are left out, as they match no
     * row. Null or empty gives "", which makes IN () match nothing.
     */
    public static String convertListToLiteral(List<String> list) {
        if (list == null || list.isEmpty()) return "";
        StringBuilder literal = new StringBuilder();
        for (String item : list) {
            if (item == null) continue;
            if (literal.length() > 0) literal.append(Constants.COMMA);
            // Each item is wrapped in single quotes with inner quotes doubled: O'Neil becomes
            // 'O''Neil'.
            literal.append(DatabaseUtils.sqlEscapeString(item));
        }
        return literal.toString();
    }

    /**
     * Every value is kept as it is, including Dates, Parcelables and Uris.
     */
    public static HashMap<String, Object> convertBundleToMap(Bundle bundle) {
        HashMap<String, Object> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            map.put(key, bundle.get(key));
        }
        return map;
    }

    /**
     * Drops leading and trailing spaces and turns every run of spaces into one. Null gives null.
     */
    public static String removeExtraSpaces(String str) {
        if (str == null) return null;
        return str.replaceAll(Constants.REGEX_REPLACE_MULTI_SPACE, "$1");
    }

    /**
     * Upper-cases the first letter of every word, e.g. "broken street light" gives
     * "Broken Street Light".
     */
    public static String capitalizeInitials(String str) {
        if (TextUtils.isEmpty(str)) return str;
        StringBuilder result = new StringBuilder(str.length());
        boolean wordStart = true;
        for (char c : str.toCharArray()) {
            // Only the first letter of a word is changed; the rest keep their case, so "iPHONE
            // case" gives "IPHONE Case".
            result.append(wordStart ? Character.toUpperCase(c) : c);
            // A word starts after any whitespace character, including tabs and line breaks.
            wordStart = Character.isWhitespace(c);
        }
        return result.toString();
    }

    /**
     * True when the whole text matches the regular expression; false for null text.
     */
    public static boolean matchPattern(String str, String regex) {
        return str != null && str.matches(regex);
    }

    /**
     * A random colour dark enough to read on a light background.
     */
    public static int randColorCode() {
        // Random hue from 0 to 359 at fixed saturation 0.8 and value 0.6, so only the hue changes
        // between calls.
        return Color.HSVToColor(new float[]{new Random().nextInt(360), 0.8f, 0.6f});
    }

    // CLOUD ERRORS

    /**
     * A cloud function reports its own error code as JSON in the error message,
     * {"code": 936, "message": "..."}. Returns that code and message as a ParseException, or null
     * when the message holds no such JSON.
     */
    public static ParseException getParseExcFromJSON(String msg) {
        if (msg == null) return null;
        try {
            JSONObject error = new JSONObject(msg);
            // Valid JSON without a code is treated like plain text.
            if (!error.has("code")) return null;
            // A JSON error without a message gives a ParseException with an empty message.
            return new ParseException(error.getInt("code"), error.optString("message"));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A failed save inside a cloud function (code 142, validation failed) carries the custom code
     * of the app, e.g. 939, as the same kind of JSON in its message, which may have text before or
     * after it. Returns that inner code and message, or null.
     */
    public static ParseException getCustomParseExcFromJSON(String msg) {
        if (msg == null || msg.indexOf('{') < 0) return null;
        // The JSON is taken from the first '{' to the last '}', e.g. "Validation failed:
        // {"code":939,"message":"x"}" gives code 939.
        return getParseExcFromJSON(msg.substring(msg.indexOf('{'), msg.lastIndexOf('}') + 1));
    }

    // PREFERENCES

    /**
     * Stores the values as one JSON array text and applies the editor, together with anything
     * else the caller put in it.
     */
    public static void setStringArrayPref(String key, String[] values, SharedPreferences.Editor editor) {
        // A JSON array keeps the values in order and allows commas inside them, unlike
        // convertListToString.
        editor.putString(key, new JSONArray(Arrays.asList(values)).toString());
        editor.apply();
    }

    /**
     * The list stored by setStringArrayPref, or an empty list when none is stored. The caller may
     * change it.
     */
    public static ArrayList<String> getStringArrayListPref(String key, SharedPreferences preferences) {
        ArrayList<String> values = new ArrayList<>();
        String json = preferences.getString(key, null);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    values.add(array.getString(i));
                }
            } catch (JSONException e) {
                // unreadable text counts as no stored list
            }
        }
        return values;
    }

    // PERMISSIONS

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the permission through the activity, whose onRequestPermissionsResult receives the
     * request code. When the user has already said no once, the rationale is shown first and the
     * request follows its OK button.
     */
    public static void requestPermission(final Activity activity, final String permission, int rationaleRes,
                                         final int requestCode) {
        // This is true only after an earlier denial without "don't ask again". On the first
        // request the system dialog appears directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            showRationale(activity, rationaleRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                }
            });
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * As above, but the result goes to the fragment's onRequestPermissionsResult.
     */
    public static void requestPermission(final Fragment fragment, Activity activity, final String permission,
                                         int rationaleRes, final int requestCode) {
        // The fragment's own request is used so that the result reaches the fragment rather than
        // only its activity.
        if (fragment.shouldShowRequestPermissionRationale(permission)) {
            showRationale(activity, rationaleRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    fragment.requestPermissions(new String[]{permission}, requestCode);
                }
            });
        } else {
            fragment.requestPermissions(new String[]{permission}, requestCode);
        }
    }

    private static void showRationale(Activity activity, int rationaleRes, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(activity).setMessage(rationaleRes)
                .setPositiveButton(R.string.utils_dialog_ok, onOk).show();
    }

    /**
     * After a permanent denial only the app's system settings can grant the permission: the
     * message explains why it is needed and its button opens those settings.
     */
    public static void forcePermissionGrantRequest(final Activity activity, int msgRes) {
        new AlertDialog.Builder(activity).setMessage(msgRes)
                .setPositiveButton(R.string.utils_dialog_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A "package:" Uri with this app's package name opens this app's details
                        // page.
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    }
                })
                .setNegativeButton(R.string.utils_dialog_cancel, null).show();
    }

    // DIALOGS AND ACTION BAR

    /**
     * Shows a dialog with one OK button and returns it, or returns null when the activity is
     * finishing and can show nothing.
     */
    public static AlertDialog showMessage(Context context, int titleRes, int msgRes) {
        return showMessage(context, context.getString(titleRes), context.getString(msgRes));
    }

    /**
     * A null title shows the message alone.
     */
    public static AlertDialog showMessage(Context context, String title, String msg) {
        return showMessage(context, title, msg, R.string.utils_dialog_ok, 0);
    }

    /**
     * As above with the button's text and an icon; iconRes 0 shows no icon.
     */
    public static AlertDialog showMessage(Context context, String title, String msg, int buttonRes, int iconRes) {
        // An activity that is finishing gets no dialog, since showing one over it can fail with a
        // bad window token.
        if (context instanceof Activity && ((Activity) context).isFinishing()) return null;
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                .setPositiveButton(buttonRes, null);
        if (iconRes != 0) builder.setIcon(iconRes);
        return builder.show();
    }

    public static void showCommonErrorMessage(Context context) {
        showMessage(context, R.string.utils_common_error_title, R.string.utils_common_error_message);
    }

    /**
     * Shows an indeterminate progress dialog and keeps it in pdia.
     */
    public static void showProgressDialog(Context context, int titleRes, int msgRes, boolean cancelable) {
        // Indeterminate. A second call before dismissal replaces pdia, and the earlier dialog can
        // then no longer be reached through it.
        pdia = ProgressDialog.show(context, context.getString(titleRes), context.getString(msgRes), true, cancelable);
    }

    /**
     * Shows the layout as the whole of the activity's support action bar and returns the bar;
     * getCustomView() gives the inflated layout.
     */
    public static ActionBar setupCustomActionBar(AppCompatActivity activity, int layoutRes) {
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        // Inflated with the bar's themed context so that the layout takes the bar's colours and
        // text styles.
        View customView = LayoutInflater.from(actionBar.getThemedContext()).inflate(layoutRes, null);
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return actionBar;
    }

    /**
     * As setupCustomActionBar, without the bar's shadow, so the bar and the tabs under it read as
     * one header.
     */
    public static ActionBar setupCustomActionBarWithTabs(AppCompatActivity activity, int layoutRes) {
        ActionBar actionBar = setupCustomActionBar(activity, layoutRes);
        // Elevation 0 removes the shadow that would otherwise separate the bar from the tabs.
        actionBar.setElevation(0);
        return actionBar;
    }

    /**
     * As setupCustomActionBar, with the layout running from edge to edge of the toolbar.
     */
    public static ActionBar setupCustomToolbar(AppCompatActivity activity, int layoutRes) {
        ActionBar actionBar = setupCustomActionBar(activity, layoutRes);
        // A Toolbar keeps a start inset by default, which would leave a gap before the custom
        // layout.
        if (actionBar.getCustomView().getParent() instanceof Toolbar) {
            ((Toolbar) actionBar.getCustomView().getParent()).setContentInsetsAbsolute(0, 0);
        }
        return actionBar;
    }

    /**
     * Loads the image at url and shows it, sized widthDp x heightDp, as the text view's compound
     * drawable at position (Constants.COMPOUND_DRAWABLE_POS_*: 0 top, 1 right, 2 bottom, 3 left).
     */
    public static void loadCompoundDrawableTextView(String url, final TextView textView, final int position,
                                                    int widthDp, int heightDp, DisplayImageOptions options,
                                                    final Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // dp becomes pixels at the screen's density, e.g. 24 dp is 48 px at density 2.0.
        final int width = Math.round(widthDp * density);
        final int height = Math.round(heightDp * density);
        ImageLoader.getInstance().loadImage(url, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Drawable drawable = new BitmapDrawable(context.getResources(), loadedImage);
                // setCompoundDrawables uses the bounds as they are, so the size must be set here.
                drawable.setBounds(0, 0, width, height);
                Drawable[] drawables = textView.getCompoundDrawables();
                // getCompoundDrawables is ordered left, top, right, bottom. Top goes to index 1,
                // right to 2, bottom to 3, and left (or any other value) to 0.
                drawables[position == Constants.COMPOUND_DRAWABLE_POS_TOP ? 1
                        : position == Constants.COMPOUND_DRAWABLE_POS_RIGHT ? 2
                        : position == Constants.COMPOUND_DRAWABLE_POS_BOTTOM ? 3 : 0] = drawable;
                // The other three drawables are passed back unchanged, so only one position is
                // replaced.
                textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
            }
        });
    }

    // NOTIFICATIONS

    /**
     * Shows a notification under the tag named by tagRes and the id notifId, so a later one with
     * the same tag and id replaces it. Tapping it starts the target activity. With alert set it
     * vibrates, blinks and plays sound (when not null); priority is -1 low, 0 default or 1 high.
     * The ticker is cut to Constants.TICKER_MAX_LEN characters.
     */
    public static void popNotification(int tagRes, int notifId, int smallIconRes, String title, String text,
                                       String ticker, Uri sound, boolean alert, int priority, Intent target,
                                       Context context) {
        String tag = context.getString(tagRes);
        // The request code comes from tag and id, so each notification keeps its own
        // PendingIntent, and FLAG_UPDATE_CURRENT gives a repeated tag and id the newest target
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (tag + notifId).hashCode(), target,
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (ticker != null && ticker.length() > Constants.TICKER_MAX_LEN) {
            ticker = ticker.substring(0, Constants.TICKER_MAX_LEN);
        }
        // The big text style shows the whole text when expanded, and auto-cancel removes the
        // notification on tap.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(smallIconRes)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setTicker(ticker)
                .setPriority(priority)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // Without alert, the notification appears with no vibration, lights or sound.
        if (alert) {
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
            if (sound != null) builder.setSound(sound);
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(tag, notifId, builder.build());
    }

    // GEO

    /**
     * Looks the point up with the device's Geocoder. It blocks, so it runs off the UI thread. Null
     * when nothing is found or the lookup fails.
     */
    public static Address reverseGeoCode(Context context, double latitude, double longitude) {
        try {
            // At most one address is asked for.
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * [Constants.ADDR_FORMAT_FULL] is the whole address, its lines joined by ", ";
     * [Constants.ADDR_FORMAT_NEAR_LOCALITY] the sub-locality and locality, e.g. "Kothrud, Pune",
     * and "" when the address has neither.
     */
    public static String[] generateAddresses(Address address) {
        ArrayList<String> lines = new ArrayList<>();
        // The loop includes getMaxAddressLineIndex, which is the last index; it is -1 when there
        // are no lines, giving an empty full address.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            lines.add(address.getAddressLine(i));
        }
        ArrayList<String> locality = new ArrayList<>();
        if (!TextUtils.isEmpty(address.getSubLocality())) locality.add(address.getSubLocality());
        if (!TextUtils.isEmpty(address.getLocality())) locality.add(address.getLocality());
        String[] addresses = new String[2];
        addresses[Constants.ADDR_FORMAT_FULL] = TextUtils.join(Constants.COMMA_SEP, lines);
        addresses[Constants.ADDR_FORMAT_NEAR_LOCALITY] = TextUtils.join(Constants.COMMA_SEP, locality);
        return addresses;
    }

    /**
     * With neither GPS nor network location on, shows the message with a button that opens the
     * location settings, and returns true; otherwise shows nothing and returns false.
     */
    public static boolean alertIfLocationServiceDisabled(final Activity activity, int msgRes) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough to skip the dialog.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return false;
        }
        new AlertDialog.Builder(activity).setMessage(msgRes)
                .setPositiveButton(R.string.utils_dialog_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.utils_dialog_cancel, null).show();
        return true;
    }

    /**
     * Opens a maps app at the point with the label as its marker; does nothing without one.
     */
    public static void startMapIntent(Activity activity, LatLng latLng, String label) {
        String point = latLng.latitude + "," + latLng.longitude;
        // For example, "geo:18.5,73.8?q=18.5,73.8(Broken%20Light)". The label is encoded so that
        // spaces and parentheses do not break the query.
        Intent mapIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + point + "?q=" + point + "(" + Uri.encode(label) + ")"));
        // Without an app for geo Uris, startActivity would throw, so nothing is opened.
        if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(mapIntent);
        }
    }

    /**
     * Turns a point list from the server into LatLngs. Each point is a ParseGeoPoint or a
     * [latitude, longitude] pair of numbers. Null gives null.
     */
    public static ArrayList<LatLng> getWorkAreaLatLngPointList(List<?> points) {
        if (points == null) return null;
        ArrayList<LatLng> latLngs = new ArrayList<>();
        for (Object point : points) {
            if (point instanceof ParseGeoPoint) {
                latLngs.add(new LatLng(((ParseGeoPoint) point).getLatitude(), ((ParseGeoPoint) point).getLongitude()));
            } else {
                // Anything that is not a ParseGeoPoint must be a list whose first two items are
                // latitude and longitude.
                List<?> pair = (List<?>) point;
                // Read through Number, so integers and doubles from JSON both work.
                latLngs.add(new LatLng(((Number) pair.get(0)).doubleValue(), ((Number) pair.get(1)).doubleValue()));
            }
        }
        return latLngs;
    }

    /**
     * A ward's boundary rings, each converted as in getWorkAreaLatLngPointList. Null gives null.
     */
    public static ArrayList<ArrayList<LatLng>> getWorkAreaBoundariesLatLngList(List<? extends List<?>> rings) {
        if (rings == null) return null;
        ArrayList<ArrayList<LatLng>> boundaries = new ArrayList<>();
        for (List<?> ring : rings) {
            boundaries.add(getWorkAreaLatLngPointList(ring));
        }
        return boundaries;
    }

    public static ArrayList<ParseGeoPoint> getWorkAreaGeoPointList(List<LatLng> latLngs) {
        ArrayList<ParseGeoPoint> geoPoints = new ArrayList<>();
        for (LatLng latLng : latLngs) {
            geoPoints.add(new ParseGeoPoint(latLng.latitude, latLng.longitude));
        }
        return geoPoints;
    }

    /**
     * The middle of the points' bounding box; null for a null or empty list.
     */
    public static ParseGeoPoint getWorkAreaGeoPointCenter(List<LatLng> latLngs) {
        // A work area is treated as a ward with a single ring.
        LatLng center = getCenter(latLngs == null ? null : Collections.singletonList(latLngs));
        return center == null ? null : new ParseGeoPoint(center.latitude, center.longitude);
    }

    /**
     * The middle of the bounding box of all the ward's rings; null when there is no point.
     */
    public static LatLng getWardAreaLatLngCenter(List<? extends List<LatLng>> rings) {
        return getCenter(rings);
    }

    private static LatLng getCenter(List<? extends List<LatLng>> rings) {
        // Each bound starts at the opposite extreme, so the first point sets all four.
        double south = 90, north = -90, west = 180, east = -180;
        boolean empty = true;
        if (rings != null) {
            for (List<LatLng> ring : rings) {
                for (LatLng point : ring) {
                    south = Math.min(south, point.latitude);
                    north = Math.max(north, point.latitude);
                    west = Math.min(west, point.longitude);
                    east = Math.max(east, point.longitude);
                    empty = false;
                }
            }
        }
        // For example, points (18.4, 73.7) and (18.6, 73.9) give the centre (18.5, 73.8).
        return empty ? null : new LatLng((south + north) / 2, (west + east) / 2);
    }

    /**
     * A static map of the work area: Constants.STATIC_MAP_WORK_AREA_POLY_URL_BEGIN, the centre,
     * the options (e.g. "&zoom=12&size=300x300"), then the polygon as a closed path.
     */
    public static String getWorkAreaStaticMapPolyUrl(ArrayList<LatLng> latLngs, String options) {
        ArrayList<ArrayList<LatLng>> rings = new ArrayList<>();
        rings.add(latLngs);
        return getWardStaticMapPolyUrl(rings, options);
    }

    /**
     * As getWorkAreaStaticMapPolyUrl, with one path for each of the ward's rings.
     */
    public static String getWardStaticMapPolyUrl(ArrayList<ArrayList<LatLng>> rings, String options) {
        // Every ring needs at least one point, both for the centre and for closing the path below.
        LatLng center = getCenter(rings);
        StringBuilder url = new StringBuilder(Constants.STATIC_MAP_WORK_AREA_POLY_URL_BEGIN)
                .append(center.latitude).append(Constants.COMMA).append(center.longitude).append(options);
        for (ArrayList<LatLng> ring : rings) {
            url.append(Constants.STATIC_MAP_WORK_AREA_POLY_URL_PATH);
            for (LatLng point : ring) {
                // Points are separated by '|'.
                url.append(point.latitude).append(Constants.COMMA).append(point.longitude).append('|');
            }
            // The first point is repeated at the end so that the drawn path closes.
            url.append(ring.get(0).latitude).append(Constants.COMMA).append(ring.get(0).longitude);
        }
        return url.toString();
    }

    /**
     * Whether the point lies inside the polygon (ray casting). False for a null point or polygon.
     */
    public static boolean isPointInPolygon(LatLng point, List<LatLng> polygon) {
        if (point == null || polygon == null) return false;
        boolean inside = false;
        // j trails i, so the first edge joins the last point to the first and the polygon closes
        // without repeating a point.
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            LatLng a = polygon.get(i), b = polygon.get(j);
            // Checks whether the edge crosses the horizontal line through the point. The division
            // runs only when the two latitudes differ, since && stops first otherwise.
            if ((a.latitude > point.latitude) != (b.latitude > point.latitude)
                    && point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude)
                    / (b.latitude - a.latitude) + a.longitude) {
                // Each crossing to the east of the point flips the result, so an odd number of
                // crossings means inside.
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Whether the point lies inside any ring of the ward. False for a null point or ward.
     */
    public static boolean isPointInWard(LatLng point, List<? extends List<LatLng>> rings) {
        // A null point reaches isPointInPolygon, which returns false for every ring.
        if (rings == null) return false;
        for (List<LatLng> ring : rings) {
            if (isPointInPolygon(point, ring)) return true;
        }
        return false;
    }

    // LOCAL DATABASE

    /**
     * The local issue with this serial number, its cursor already on the row, or null when there
     * is none (or the serial is null).
     */
    public static Cursor getLocalIssueCursorBySerial(Integer serialNumber, Context context) {
        if (serialNumber == null) return null;
        // The serial is passed as text and compared using the column's affinity.
        return getLocalIssueCursor("serialNumber = ?", String.valueOf(serialNumber), context);
    }

    /**
     * As getLocalIssueCursorBySerial, by the issue's objectId.
     */
    public static Cursor getLocalIssueCursorByIssueId(String issueId, Context context) {
        return getLocalIssueCursor("objectId = ?", issueId, context);
    }

    private static Cursor getLocalIssueCursor(String selection, String arg, Context context) {
        Cursor cursor = context.getContentResolver().query(IssueFeed.CONTENT_URI, LOCAL_ISSUE_COLUMNS, selection,
                new String[]{arg}, null);
        // The caller owns the returned cursor and must close it.
        if (cursor != null && cursor.moveToFirst()) return cursor;
        // An empty cursor is closed here, since null is returned instead.
        if (cursor != null) cursor.close();
        return null;
    }

    /**
     * Deletes every row of the five local tables, e.g. on log-out.
     */
    public static void clearSqlLite(ContentResolver contentResolver) {
        for (Uri uri : new Uri[]{IssueFeed.CONTENT_URI, BuzzFeed.CONTENT_URI, IssueComment.CONTENT_URI,
                PublicProfile.CONTENT_URI, PartyFeed.CONTENT_URI}) {
            // A null selection deletes every row of that table.
            contentResolver.delete(uri, null, null);
        }
    }

    // FILES

    /**
     * The file path behind an image picked from the gallery, or null when the Uri does not lead
     * to a local file.
     */
    public static String getGalleryImageFilePath(Context context, Uri uri) {
        if (uri == null) return null;
        // A file Uri already carries the path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        String selection = null;
        String[] selectionArgs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // A document id such as "image:42" names row 42 of the media store's images.
            selection = MediaStore.Images.Media._ID + " = ?";
            // The part after ':' is the row id.
            selectionArgs = new String[]{DocumentsContract.getDocumentId(uri).split(":")[1]};
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA},
                selection, selectionArgs, null);
        if (cursor == null) return null;
        try {
            // Only the first row is read.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The file's bytes, or null when it cannot be read.
     */
    public static byte[] convertFileToByteArray(String path) {
        // try-with-resources closes the file on both paths.
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Whether the text is the path of a file on this device.
     */
    public static boolean isLocalFile(String path) {
        // Directories and missing files give false.
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    // DEVICE, APPS AND INSTALLATION

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // There is no active network info while the device is offline.
        return info != null && info.isConnected();
    }

    /**
     * Whether the device has a phone that can place calls.
     */
    public static boolean isTelephonyEnabled(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Devices without a phone report PHONE_TYPE_NONE.
        return telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens this app's store page.
     */
    public static void viewAppInPlayStore(Context context) {
        viewAppInPlayStore(context, context.getPackageName());
    }

    /**
     * Opens the app's page in the store app, or on the store's web site when there is no store
     * app.
     */
    public static void viewAppInPlayStore(Context context, String packageName) {
        try {
            // The market scheme is handled only when a store app is installed.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_MARKET_URL + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_WEB_URL + packageName)));
        }
    }

    /**
     * True when the server's config demands an update (Constants.PARSE_CONFIG_PARAM_MANDATORY_APP_UPDATE)
     * and this version is older than the one it names
     * (Constants.PARSE_CONFIG_PARAM_MANDATORY_APP_UPDATE_VERSION). Reads the last fetched config.
     */
    public static boolean isAppUpdateRequired(Context context) {
        ParseConfig config = ParseConfig.getCurrentConfig();
        // A missing flag means no update is required.
        if (!config.getBoolean(Constants.PARSE_CONFIG_PARAM_MANDATORY_APP_UPDATE, false)) return false;
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // For example, installed 41 against a configured 42 requires an update. A missing
            // version reads as 0, which never requires one.
            return versionCode < config.getInt(Constants.PARSE_CONFIG_PARAM_MANDATORY_APP_UPDATE_VERSION);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Links this device's installation to the current user, with the device id (READ_PHONE_STATE
     * is held by then), and saves it.
     */
    public static void setupCurrentInstallation(Activity activity) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put(Constants.PARSE_COLUMN_ASSOCIATED_USER, ParseUser.getCurrentUser());
        String deviceId = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        // getDeviceId may return null, e.g. on a device without a phone; then no id is stored.
        if (deviceId != null) installation.put(Constants.PARSE_COLUMN_UNIQUE_DEVICE_ID, deviceId);
        // Saved in the background; the result is not reported.
        installation.saveInBackground();
    }

    /**
     * Switches the app's texts to the language code, e.g. "en"; screens shown afterwards use it.
     */
    public static void switchLanguage(String languageCode, Context context) {
        Locale locale = new Locale(languageCode);
        // The default locale also changes the display formats of formatDateToString.
        Locale.setDefault(locale);
        // Both the given context's resources and the application's are updated, so texts loaded
        // through either follow the new language.
        for (Resources resources : new Resources[]{context.getResources(),
                context.getApplicationContext().getResources()}) {
            // Changes a copy, which updateConfiguration then applies.
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    // FACEBOOK

    /**
     * Whether the current Facebook login may post for the user.
     */
    public static boolean isFacebookPublishPermissionAvailable() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Posting needs the publish_actions permission on the current token, not just a login.
        return token != null && token.getPermissions().contains("publish_actions");
    }

    /**
     * Posts to the user's Facebook feed in the background; the bundle holds the post's fields
     * (name, caption, description, link, picture). Nothing is posted without a Facebook login.
     */
    public static void publishFacebookGraphAsync(Bundle params) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) return;
        // The request's response is not read, so a failed post goes unnoticed.
        new GraphRequest(token, "me/feed", params, HttpMethod.POST).executeAsync();
    }

    /**
     * Posts the user's own profile (the stored name and picture) with a link to the app.
     */
    public static void publishSelfProfileGraphAsync(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(Constants.SHARED_PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        Bundle params = new Bundle();
        params.putString("name", activity.getString(R.string.utils_facebook_self_profile_name,
                preferences.getString("backup_profile_name", "")));
        params.putString("link", PLAY_STORE_WEB_URL + activity.getPackageName());
        // A null picture leaves the post without one.
        params.putString("picture", preferences.getString("backup_profile_pic", null));
        publishFacebookGraphAsync(params);
    }

    /**
     * Opens Facebook's share dialog for a link; the bundle holds name, description, link and
     * picture.
     */
    public static void publishViaFacebookDialog(Bundle params, Activity activity) {
        String picture = params.getString("picture");
        // A null picture gives a link without an image. The link must be present, since it is
        // parsed directly.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(params.getString("name"))
                .setContentDescription(params.getString("description"))
                .setImageUrl(picture == null ? null : Uri.parse(picture))
                .setContentUrl(Uri.parse(params.getString("link")))
                .build();
        ShareDialog.show(activity, content);
    }
}
