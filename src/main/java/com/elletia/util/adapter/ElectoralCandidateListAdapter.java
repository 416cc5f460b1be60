/*
 * Binds a list of candidate maps to list rows, showing ward-panel section headers, profile and
 * party images, and either the support controls or the vote results. Each row stores its map and
 * ids in view tags, and one shared set of click listeners reads them back: an active profile opens
 * ViewProfileActivity, a passive one opens a dialog that offers sharing, and the support button
 * starts an AsyncSupportUnSupportTask that calls a Parse cloud function. The task's result updates
 * the row's map, its views and the list of supported profile ids in shared preferences. getView
 * reads that list back to set each button's state. The adapter also receives the share picker's
 * callbacks and builds one intent for each share target.
 */
package com.elletia.util.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.profile.ViewProfileActivity;
import com.elletia.util.ParseSessionErrorHandler;
import com.elletia.util.Utils;
import com.elletia.util.widget.SocialSharePickerDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Extends ArrayAdapter but keeps its rows in workerList, so getCount, getItem and getItemId are
 * overridden and the superclass's own item storage is never filled. Every cast of mContext to
 * AppCompatActivity assumes the adapter was built with an activity as its context.
 */
public class ElectoralCandidateListAdapter extends ArrayAdapter<HashMap<String, Object>> implements SocialSharePickerDialog.SocialSharePickerDialogListener {

    /**
     * An inflater from this adapter's context.
     */
    private LayoutInflater inflater = null;
    /**
     * Used for strings, dialogs, starting activities and, cast to AppCompatActivity, for the
     * fragment manager and the application object.
     */
    private Context mContext;
    /**
     * Layout id that getView inflates for new rows; it must contain every id that ViewHolder looks
     * up.
     */
    private int mLayout;
    /**
     * Held by reference, not copied, so processResult's write of supporterCount into a row's map
     * shows up the next time getView binds that row.
     */
    private List<HashMap<String, Object>> workerList;
    /**
     * Profile ids of the rows that open a new ward-panel section; only those rows show the section
     * title and colour bar.
     */
    private ArrayList<String> headerList;
    /**
     * Chosen once for all rows: true shows vote counts and the winner mark, false shows the
     * support button and supporter count.
     */
    private boolean isElectionResultDeclared;
    /**
     * The most recent support task; a new support tap cancels it before starting another, and
     * cancelPendingSupportTask reads it.
     */
    private AsyncSupportUnSupportTask supportWorkerTask;
    private SharedPreferences defaultSharedPreferences;
    /**
     * One editor kept for the adapter's lifetime and handed to Utils.setStringArrayPref whenever
     * the supported-profile list is saved.
     */
    private SharedPreferences.Editor defaultEditor;
    /**
     * One intent reused for every profile tap; its profile id extra is overwritten before each
     * startActivity.
     */
    private Intent profileDetailIntent;
    /**
     * When true, the host activity finishes after it opens a profile.
     */
    private boolean mClearTop;

    /**
     * Reloaded from preferences on every getView call; the support controls are made visible only
     * when this is not null.
     */
    private ArrayList<String> mProfileIdListSupportedByMe;
    /**
     * One picker instance shared by the passive-profile dialog and the dialog shown after a
     * support; its arguments and thumbnail view are replaced before each show.
     */
    private SocialSharePickerDialog socialSharePicker;

    /**
     * Built once in the constructor; both option sets show a placeholder while loading and cache
     * in memory and on disk.
     */
    private DisplayImageOptions profilePicDisplayOptions;
    private DisplayImageOptions partyFlagDisplayOptions;
    /**
     * Fades an image in only the first time its URI is displayed, so rows scrolled back into view
     * don't flash again.
     */
    private ImageLoadingListener mAnimateFirstListener;

    /**
     * The lists are kept by reference, and no list goes to the super constructor because the
     * overridden getters read workerList directly.
     */
    public ElectoralCandidateListAdapter(Context ctx, int layout, ArrayList<HashMap<String, Object>> workers,
                                         ArrayList<String> headerProfileIdList, boolean isElectionResultDeclared,
                                         boolean clearTop) {
        super(ctx, layout);

        this.mContext = ctx;
        this.mLayout = layout;
        this.workerList = workers;
        this.headerList = headerProfileIdList;
        this.mClearTop = clearTop;
        this.isElectionResultDeclared = isElectionResultDeclared;

        // Private preferences file that holds the supported-profile list and the user's own
        // profile id, both read in getView.
        defaultSharedPreferences = ctx.getSharedPreferences(
                "com.elletia.sharedPref", Context.MODE_PRIVATE);
        defaultEditor = defaultSharedPreferences.edit();

        inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        profileDetailIntent = new Intent(mContext, ViewProfileActivity.class);

        // Passing this registers the adapter as the picker's listener, so the five on*ShareClick
        // callbacks below handle its buttons.
        socialSharePicker = SocialSharePickerDialog.newInstance(this);

        // One listener instance serves every image request; its URI memory is static, so it is
        // shared across all instances.
        mAnimateFirstListener = new ProfileListAnimateFirstDisplayListener();

        profilePicDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.male_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Party flags get their own placeholder; otherwise these options match the profile picture
        // options.
        partyFlagDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_flag_dark)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    /**
     * Reuses the recycled row when there is one. Every branch below sets or clears what a previous
     * row may have left, except the support block, which is only touched when the preference list
     * exists.
     */
    public View getView(int position, View v, ViewGroup parent) {

        if (v == null) {
            // Inflated without a parent; the ViewHolder goes into the plain tag so findViewById
            // runs only once per inflated row.
            v = inflater.inflate(mLayout, null);
            v.setTag(new ViewHolder(v));
        }

        ViewHolder vh = (ViewHolder) v.getTag();

        // The position indexes workerList directly, and each map must hold the keys read below.
        HashMap<String, Object> worker = workerList.get(position);
        String profileId = (String) worker.get("workerProfileId");
        String workerWardPanel = (String) worker.get("wardPanel");

        // Example: with headerList ["p7"] and the row for p7 in panel "B", the row shows the
        // section title made with "B" and the panel B background.
        if (headerList.contains(profileId)) {
            vh.sectionL.setVisibility(View.VISIBLE);
            vh.sectionTitleV.setVisibility(View.VISIBLE);
            vh.sectionTitleV.setText(mContext.getString(R.string.view_election_info_section_title,
                    workerWardPanel));
            // Only the panels A to D set a background; any other value leaves the colour view as
            // it was.
            switch (workerWardPanel) {
                case "A":
                    vh.sectionPanelColorV.setBackgroundResource(R.drawable.ward_panel_a_rect_shape_background);
                    break;
                case "B":
                    vh.sectionPanelColorV.setBackgroundResource(R.drawable.ward_panel_b_rect_shape_background);
                    break;
                case "C":
                    vh.sectionPanelColorV.setBackgroundResource(R.drawable.ward_panel_c_rect_shape_background);
                    break;
                case "D":
                    vh.sectionPanelColorV.setBackgroundResource(R.drawable.ward_panel_d_rect_shape_background);
                    break;
            }
        } else {
            vh.sectionL.setVisibility(View.GONE);
        }

        // The unboxing cast needs a non-null Boolean under isActive, or it throws.
        boolean isProfileActive = (boolean) worker.get("isActive");

        // The listener objects are shared by all rows, so the row's map, id and web URL go into
        // keyed tags for onClick to read back.
        vh.profileL.setTag(R.string.tag_worker, worker);
        vh.profileL.setTag(R.string.tag_profile_id, profileId);
        vh.profileL.setTag(R.string.tag_web_url, worker.get("facebookUrl"));
        // Active profiles open the profile screen; inactive ones get the dialog offering sharing
        // and an optional web page.
        if (isProfileActive) {
            vh.profileL.setOnClickListener(profileClickListener);
        } else {
            vh.profileL.setOnClickListener(passiveProfileClickListener);
        }
        vh.profileNameV.setText((String) worker.get("workerProfileName"));
        final String workerPartyName = (String) worker.get("workerPartyName");
        vh.designationV.setText(workerPartyName);

        // A missing or empty thumbnail URL counts as no image.
        if (!TextUtils.isEmpty((String) worker.get("workerProfileThumb"))) {
            ImageLoader.getInstance().displayImage((String) worker.get("workerProfileThumb"),
                    vh.profileThumbV, profilePicDisplayOptions, mAnimateFirstListener);
        } else {
            // Cancelling stops a pending load started for this recycled ImageView, which would
            // otherwise replace the placeholder when it finished.
            ImageLoader.getInstance().cancelDisplayTask(vh.profileThumbV);
            vh.profileThumbV.setImageResource(R.drawable.male_placeholder);
            vh.profileThumbV.setBackgroundResource(R.drawable.transparent);
        }

        // Same handling as the profile picture, using the flag placeholder.
        if (!TextUtils.isEmpty((String) worker.get("workerPartyThumb"))) {
            ImageLoader.getInstance().displayImage((String) worker.get("workerPartyThumb"),
                    vh.partyThumbV, partyFlagDisplayOptions, mAnimateFirstListener);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(vh.partyThumbV);
            vh.partyThumbV.setImageResource(R.drawable.ic_flag_dark);
            vh.partyThumbV.setBackgroundResource(R.drawable.transparent);
        }

        // Show the support controls only if the list of supported profiles is stored in shared preferences
        mProfileIdListSupportedByMe = Utils.getStringArrayListPref(
                "backup_worker_profile_id_list_supported_by_me", defaultSharedPreferences);
        // When the list is null, the support and vote controls keep whatever visibility the
        // inflated or recycled row already had.
        if (mProfileIdListSupportedByMe != null) {
            vh.supportBtnV.setVisibility(View.VISIBLE);
            vh.supportCountV.setVisibility(View.VISIBLE);

            // supportClickListener reads these keyed tags: the row map, id and name, the count
            // view under tag_drawable and the thumbnail under tag_drawable_2.
            vh.supportBtnV.setTag(R.string.tag_worker, worker);
            vh.supportBtnV.setTag(R.string.tag_profile_id, profileId);
            vh.supportBtnV.setTag(R.string.tag_profile_name, worker.get("workerProfileName"));
            vh.supportBtnV.setTag(R.string.tag_drawable, vh.supportCountV);
            vh.supportBtnV.setTag(R.string.tag_drawable_2, vh.profileThumbV);

            // After results are declared, the support button is hidden and the vote count and
            // winner state take its place.
            if (isElectionResultDeclared) {
                vh.supportBtnL.setVisibility(View.GONE);
                vh.voteBtnL.setVisibility(View.VISIBLE);

                // voteGain must be present as an Integer, or the cast throws.
                int voteGain = (int) worker.get("voteGain");
                vh.voteCountV.setText(mContext.getString(R.string.single_number, voteGain));

                // A missing isWinner is read as false, so only an explicit true marks the winner.
                Boolean isWinnerBooleanObject = (Boolean) worker.get("isWinner");
                boolean isWinner = false;
                if (isWinnerBooleanObject != null) {
                    isWinner = isWinnerBooleanObject;
                }
                if (isWinner) {
                    vh.voteBtnV.setImageResource(R.drawable.ic_poll_winner);
                    vh.voteBtnV.setSelected(true);
                    vh.voteCountV.setSelected(true);
                } else {
                    vh.voteBtnV.setImageResource(R.drawable.ic_polling_booth_white_filled);
                    vh.voteBtnV.setSelected(false);
                    vh.voteCountV.setSelected(false);
                }
            } else {
                vh.voteBtnL.setVisibility(View.GONE);
                vh.supportBtnL.setVisibility(View.VISIBLE);

                // supporterCount must be present as an Integer; processResult rewrites it in the
                // map after each support call.
                int supporterCount = (int) worker.get("supporterCount");
                vh.supportCountV.setText(mContext.getString(R.string.single_number, supporterCount));


                // The plain tag holds the action the next tap will send: false means unsupport,
                // true means support. Example: p3 is already in the stored list, so the tag is
                // false, the button is selected and a tap sends an unsupport request.
                if (mProfileIdListSupportedByMe.contains(profileId)) {
                    vh.supportBtnV.setTag(false);
                    vh.supportBtnV.setSelected(true);
                    vh.supportCountV.setSelected(true);

                } else {
                    vh.supportBtnV.setTag(true);
                    vh.supportBtnV.setSelected(false);
                    vh.supportCountV.setSelected(false);
                }

                // Lets the task pick between the cloud functions for active and passive profiles.
                vh.supportBtnV.setTag(R.string.tag_profile_active, isProfileActive);

                final String selfProfileId = defaultSharedPreferences.getString("backup_profile_id", null);
                // The user's own profile gets a listener that only shows a refusal toast; a
                // missing stored id never matches, because profileId.equals(null) is false.
                if (profileId.equals(selfProfileId)) {
                    vh.supportBtnV.setOnClickListener(selfSupportClickListener);
                } else {
                    vh.supportBtnV.setOnClickListener(supportClickListener);
                }
            }
        }

        return v;
    }

    /**
     * Sends an event through Utils.gaSendEvent, then opens ViewProfileActivity for the tapped
     * row's profile id.
     */
    private View.OnClickListener profileClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Utils.gaSendEvent(((ElleTia) ((AppCompatActivity) mContext).getApplication()).getDefaultTracker(),
                    mContext.getString(R.string.ga_event_category_election_2017),
                    mContext.getString(R.string.ga_event_action_view),
                    mContext.getString(R.string.ga_event_label_profile,
                            (String) v.getTag(R.string.tag_profile_id)),
                    null
            );

            profileDetailIntent.putExtra("com.elletia.extra.profileId", (String) v.getTag(R.string.tag_profile_id));
            mContext.startActivity(profileDetailIntent);
            // Finishing after startActivity closes the list screen, so going back returns past it.
            if (mClearTop) {
                ((AppCompatActivity) mContext).finish();
            }
        }
    };

    /**
     * For inactive profiles: shows a dialog titled with the profile name, with a Share button and,
     * when the row has a web URL, a View button that opens it.
     */
    private View.OnClickListener passiveProfileClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Utils.gaSendEvent(((ElleTia) ((AppCompatActivity) mContext).getApplication()).getDefaultTracker(),
                    mContext.getString(R.string.ga_event_category_election_2017),
                    mContext.getString(R.string.ga_event_action_view),
                    mContext.getString(R.string.ga_event_label_passive_profile,
                            (String) v.getTag(R.string.tag_profile_id)),
                    null
            );

            final String profileId = (String) v.getTag(R.string.tag_profile_id);
            // The row map stored by getView, read here for the name, id and thumbnail URL.
            final HashMap worker = (HashMap) v.getTag(R.string.tag_worker);
            final String fbUrl = (String) v.getTag(R.string.tag_web_url);

            // The thumbnail is looked up inside the tapped profile layout and handed to the
            // picker, so a WhatsApp share can attach the image shown on screen.
            final ImageView thumbV = (ImageView) v.findViewById(R.id.profile_thumb);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
            alertDialog.setTitle(mContext.getString(R.string.view_election_info_passive_profile_title,
                    (String) worker.get("workerProfileName")));
            // On pressing share button socialshare dialog appears
            alertDialog.setPositiveButton(R.string.caps_share, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    /** On click share button */
                    if (socialSharePicker != null && socialSharePicker.isAdded()) {
                        // The picker is one shared instance, so an earlier show may still have it
                        // added; it is dismissed before being shown again.
                        socialSharePicker.dismiss();
                    }
                    // The on*ShareClick callbacks read these keys back through
                    // dialog.getArguments().
                    Bundle args = new Bundle();
                    args.putString("profileId", (String) worker.get("workerProfileId"));
                    args.putString("profileName", (String) worker.get("workerProfileName"));
                    args.putString("profilePicture", (String) worker.get("workerProfileThumb"));
                    socialSharePicker.setTView(thumbV);
                    socialSharePicker.setArguments(args);
                    socialSharePicker.show(((AppCompatActivity) mContext).getSupportFragmentManager(), null);
                }
            });

            // TextUtils.isEmpty treats a null URL as empty, so rows without facebookUrl get only
            // the Share button and the plain message.
            if (!TextUtils.isEmpty(fbUrl)) {
                alertDialog.setMessage(mContext.getString(R.string.view_election_info_passive_profile_message_fb,
                        (String) worker.get("workerProfileName")));
                // On pressing view button a facebook page will be open
                alertDialog.setNegativeButton(R.string.caps_view, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Utils.gaSendEvent(((ElleTia) ((AppCompatActivity) mContext).getApplication()).getDefaultTracker(),
                                mContext.getString(R.string.ga_event_category_profile),
                                mContext.getString(R.string.ga_event_action_view),
                                mContext.getString(R.string.ga_event_label_passive_profile_fb_view,
                                        profileId),
                                null,
                                true
                        );

                        // The URL is opened with ACTION_VIEW, so any installed app that handles it
                        // can show the page.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(fbUrl));
                        mContext.startActivity(i);
                    }
                });
            } else {
                alertDialog.setMessage(mContext.getString(R.string.view_election_info_passive_profile_message,
                        (String) worker.get("workerProfileName")));
            }

            alertDialog.show();
        }
    };

    /**
     * Shows the view's plain tag as a long toast, and does nothing when no tag is set.
     */
    private View.OnClickListener partyThumbClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                Toast.makeText(mContext, (String) v.getTag(), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Sends an event with value 1 for a support tap and 0 for an unsupport tap, then starts a
     * fresh task with the data tagged on the button.
     */
    private View.OnClickListener supportClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            Utils.gaSendEvent(((ElleTia) ((AppCompatActivity) mContext).getApplication()).getDefaultTracker(),
                    mContext.getString(R.string.ga_event_category_election_2017),
                    mContext.getString(R.string.ga_event_action_support),
                    mContext.getString(R.string.ga_event_label_profile,
                            (String) v.getTag(R.string.tag_profile_id)),
                    ((boolean) v.getTag()) ? (long) 1 : (long) 0
            );

            // An AsyncTask can run only once, so each tap builds a new one after asking the
            // earlier one to stop.
            if (supportWorkerTask != null) {
                supportWorkerTask.cancel(true);
            }
            supportWorkerTask = new AsyncSupportUnSupportTask();
            supportWorkerTask.setSupportButtonV(v);
            // The keyed tags were set in getView; a button that never went through the support
            // branch there would have none of them.
            supportWorkerTask.setProfileActive((boolean) v.getTag(R.string.tag_profile_active));
            supportWorkerTask.setSupportCountV((View) v.getTag(R.string.tag_drawable));
            supportWorkerTask.setProfileId((String) v.getTag(R.string.tag_profile_id));
            supportWorkerTask.setProfileName((String) v.getTag(R.string.tag_profile_name));
            supportWorkerTask.setWorker((HashMap) v.getTag(R.string.tag_worker));
            supportWorkerTask.setTView((View) v.getTag(R.string.tag_drawable_2));
            // The plain Boolean tag becomes params[0]: true asks the server to support, false to
            // remove support.
            supportWorkerTask.execute((Boolean) v.getTag());
        }
    };

    /**
     * Used for the user's own row, so nobody can support their own profile.
     */
    private View.OnClickListener selfSupportClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Toast.makeText(mContext, R.string.electoral_info_list_toast_self_support_denied,
                    Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Sends a share event, then builds the post fields (name, link, picture, description) from the
     * picker's arguments.
     */
    @Override
    public void onFacebookShareClick(DialogFragment dialog) {

        Bundle args = dialog.getArguments();
        Utils.gaSendEvent(((ElleTia) ((AppCompatActivity) mContext).getApplication()).getDefaultTracker(),
                mContext.getString(R.string.ga_event_category_profile),
                mContext.getString(R.string.ga_event_action_share),
                mContext.getString(R.string.ga_event_label_share_facebook,
                        args.getString("profileId")),
                null,
                true
        );

        Bundle postParams = new Bundle();
        postParams.putString("name", mContext.getString(R.string.social_share_profile_facebook_name,
                args.getString("profileName")));
        postParams.putString("link", mContext.getString(R.string.social_share_profile_facebook_url));
        postParams.putString("picture", args.getString("profilePicture"));
        postParams.putString("description", mContext.getString(R.string.social_share_profile_facebook_election_description));

        String targetAppPackage = "com.facebook.katana";

        // Publishes through Utils.publishViaFacebookDialog only when the app package is installed;
        // otherwise it opens that app's store page.
        if (Utils.isPackageInstalled(mContext, targetAppPackage)) {
            Utils.publishViaFacebookDialog(postParams, (AppCompatActivity) mContext);
        } else {
            Utils.viewAppInPlayStore(mContext, targetAppPackage);
        }
    }

    /**
     * Shares a text message with the profile name and the store URL, sent straight to the Twitter
     * app package when it is installed.
     */
    @Override
    public void onTwitterShareClick(DialogFragment dialog) {
        Bundle args = dialog.getArguments();
        Utils.gaSendEvent(((ElleTia) ((AppCompatActivity) mContext).getApplication()).getDefaultTracker(),
                mContext.getString(R.string.ga_event_category_profile),
                mContext.getString(R.string.ga_event_action_share),
                mContext.getString(R.string.ga_event_label_share_twitter,
                        args.getString("profileId")),
                null,
                true
        );

        String profileName = args.getString("profileName");
        String link = mContext.getString(R.string.app_play_store_url);
        String message = mContext.getString(R.string.social_share_profile_twitter_message, profileName, link);

        String targetAppPackage = "com.twitter.android";
        if (Utils.isPackageInstalled(mContext, targetAppPackage)) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // setPackage limits the ACTION_SEND to that one app, so no chooser is shown.
            shareIntent.setType("text/*");
            shareIntent.setPackage(targetAppPackage);
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            mContext.startActivity(shareIntent);
        } else {
            Utils.viewAppInPlayStore(mContext, targetAppPackage);
        }
    }

    /**
     * Shares a text message through WhatsApp and attaches the profile picture shown on screen when
     * one can be saved.
     */
    @Override
    public void onWhatsappShareClick(DialogFragment dialog) {
        Bundle args = dialog.getArguments();
        Utils.gaSendEvent(((ElleTia) ((AppCompatActivity) mContext).getApplication()).getDefaultTracker(),
                mContext.getString(R.string.ga_event_category_profile),
                mContext.getString(R.string.ga_event_action_share),
                mContext.getString(R.string.ga_event_label_share_whatsapp,
                        args.getString("profileId")),
                null,
                true
        );

        String profileName = args.getString("profileName");
        String link = mContext.getString(R.string.app_play_store_url);
        String message = mContext.getString(R.string.social_share_profile_whatsapp_election_message, profileName, link);

        String targetAppPackage = "com.whatsapp";
        if (Utils.isPackageInstalled(mContext, targetAppPackage)) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setPackage("com.whatsapp");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            shareIntent.setType("text/plain");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri mediaCoverLocalUri = null;
            // The thumbnail view was set by whichever dialog opened the picker; it is cleared
            // after use so a later share doesn't pick up a view from an older row.
            if (socialSharePicker.getTView() != null) {
                Drawable mDrawable = ((ImageView) socialSharePicker.getTView()).getDrawable();
                if (mDrawable != null) {
                    // Only a BitmapDrawable gives a bitmap to save; placeholders from other
                    // drawable types leave the share as plain text.
                    if (mDrawable instanceof BitmapDrawable) {
                        if (((BitmapDrawable) mDrawable).getBitmap() != null) {
                            // Every share adds a new gallery image, titled and described with the
                            // profile name.
                            String path = MediaStore.Images.Media.insertImage(mContext.getContentResolver(),
                                    ((BitmapDrawable) mDrawable).getBitmap(), profileName, profileName);
                            // insertImage gives null when the gallery refuses the image; the share
                            // is then sent as plain text.
                            if (path != null)
                                mediaCoverLocalUri = Uri.parse(path);
                        }
                    }
                }
                socialSharePicker.setTView(null);
            }

            if (mediaCoverLocalUri != null) {
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, mediaCoverLocalUri);
            }

            mContext.startActivity(shareIntent);
        } else {
            Utils.viewAppInPlayStore(mContext, targetAppPackage);
        }
    }

    /**
     * Shares a message through SMS, choosing the intent form by API level and ignoring the case
     * where no app can take it.
     */
    @Override
    public void onTextShareClick(DialogFragment dialog) {
        Bundle args = dialog.getArguments();
        Utils.gaSendEvent(((ElleTia) ((AppCompatActivity) mContext).getApplication()).getDefaultTracker(),
                mContext.getString(R.string.ga_event_category_profile),
                mContext.getString(R.string.ga_event_action_share),
                mContext.getString(R.string.ga_event_label_share_sms,
                        args.getString("profileId")),
                null,
                true
        );

        String profileName = args.getString("profileName");
        String link = mContext.getString(R.string.app_play_store_url);
        String message = mContext.getString(R.string.social_share_profile_sms_election_message, profileName, link);

        Intent sendIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, the send is aimed at the default SMS app when one is set; a null
            // package leaves ACTION_SEND open to any handler.
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(mContext);
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            if (defaultSmsPackageName != null) {
                sendIntent.setPackage(defaultSmsPackageName);
            }
        } else { // Older versions: open the SMS app through the sms: URI
            sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("sms:"));
            sendIntent.putExtra("sms_body", message);
        }
        try {
            // ActivityNotFoundException is caught here, so with no handler the tap does nothing
            // and shows no message.
            mContext.startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            // no SMS app present
        }
    }

    /**
     * Opens a chooser for an email with a fixed subject and the share message; the message/rfc822
     * type offers only apps that declare that type.
     */
    @Override
    public void onOtherShareClick(DialogFragment dialog) {
        Bundle args = dialog.getArguments();
        Utils.gaSendEvent(((ElleTia) ((AppCompatActivity) mContext).getApplication()).getDefaultTracker(),
                mContext.getString(R.string.ga_event_category_profile),
                mContext.getString(R.string.ga_event_action_share),
                mContext.getString(R.string.ga_event_label_share_email,
                        args.getString("profileId")),
                null,
                true
        );

        String profileName = args.getString("profileName");
        String link = mContext.getString(R.string.app_play_store_url);
        String message = mContext.getString(R.string.social_share_profile_email_election_message, profileName, link);

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        i.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.social_share_profile_email_election_subject));
        i.putExtra(Intent.EXTRA_TEXT, message);
        try {
            mContext.startActivity(Intent.createChooser(i,
                    mContext.getString(R.string.send_via_third_party_dialog_title)));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(mContext, R.string.error_no_email_client_dialog_message,
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Shown by processResult after a successful support. It offers the same share picker as the
     * passive-profile dialog, with a message and a Share button only.
     */
    private void showShareProfileAlertDialog(final HashMap worker, final View thumbV) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(mContext.getString(R.string.view_election_info_passive_profile_title,
                (String) worker.get("workerProfileName")));
        alertDialog.setMessage(mContext.getString(R.string.view_election_info_passive_profile_message,
                (String) worker.get("workerProfileName")));
        // On pressing share button socialshare dialog appears
        alertDialog.setPositiveButton(R.string.caps_share, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                /** On click share button */
                if (socialSharePicker != null && socialSharePicker.isAdded()) {
                    socialSharePicker.dismiss();
                }
                // The picker is given the name and picture URL, which the share callbacks read
                // back.
                Bundle args = new Bundle();
                args.putString("profileName", (String) worker.get("workerProfileName"));
                args.putString("profilePicture", (String) worker.get("workerProfileThumb"));
                // The thumbnail passed by the task becomes the picker's image source for a
                // WhatsApp share.
                socialSharePicker.setTView(thumbV);
                socialSharePicker.setArguments(args);
                socialSharePicker.show(((AppCompatActivity) mContext).getSupportFragmentManager(), null);
            }
        });

        alertDialog.show();
    }

    /**
     * Image loader listener that fades each image in only the first time its URI finishes loading.
     */
    public static class ProfileListAnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so the URIs seen are shared by every instance and are safe to
         * touch from the loader's callback threads.
         */
        public static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap (failed or empty load) is neither animated nor recorded.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // contains walks the LinkedList, so each check grows with the number of distinct
                // URIs shown.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // The fade lasts 200 ms, and the URI is recorded afterwards so the next
                    // display of the same image skips the animation.
                    FadeInBitmapDisplayer.animate(imageView, 200);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Runs one support or unsupport request off the main thread. Its parameter is the action, and
     * its result is the cloud function's map, or null after a ParseException. All setters must be
     * called before execute, because onPreExecute and processResult use the stored views and ids.
     */
    private class AsyncSupportUnSupportTask extends AsyncTask<Boolean, Void, HashMap<String, Object>> {

        private View supportButtonV;
        /**
         * The setter casts to TextView, so the view tagged under tag_drawable must be a TextView.
         */
        private TextView supportCountV;
        private View mTView;
        private String mProfileId;
        private String mProfileName;
        private boolean isProfileActive;
        /**
         * The row's map; processResult writes the new supporterCount into it, so a rebind shows
         * the updated count.
         */
        private HashMap mWorker;

        public void setWorker(HashMap worker) {
            mWorker = worker;
        }

        public void setProfileId(String profileId) {
            mProfileId = profileId;
        }

        public void setProfileName(String profileName) {
            mProfileName = profileName;
        }

        void setSupportButtonV(View v) {
            supportButtonV = v;
        }

        void setSupportCountV(View v) {
            supportCountV = (TextView) v;
        }

        void setTView(View v) {
            mTView = v;
        }

        void setProfileActive(boolean profileActive) {
            isProfileActive = profileActive;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The click listener is removed while the request runs, so repeat taps cannot start
            // overlapping tasks. processResult, or cancelPendingSupportTask, puts it back.
            supportButtonV.setOnClickListener(null);

            // Opens the dialog that onPostExecute or cancelPendingSupportTask later closes through
            // Utils.pdia.
            Utils.showProgressDialog(mContext, R.string.please_wait,
                    R.string.please_wait_under_process, false);
        }

        @Override
        protected HashMap<String, Object> doInBackground(Boolean... params) {

            // Unboxes the single Boolean passed to execute; a call with no argument or a null
            // would throw here.
            boolean doSupport = params[0];

            try {
                HashMap<String, Object> callParams = new HashMap<>();
                callParams.put("profileId", mProfileId);
                // Picks one of four cloud functions from the action and the profile state.
                // Example: doSupport false with an active profile calls unSupportWorker.
                if (doSupport) {
                    if (isProfileActive) {
                        return ParseCloud.callFunction("supportWorker", callParams);
                    } else {
                        return ParseCloud.callFunction("supportPassiveWorker", callParams);
                    }
                } else {
                    if (isProfileActive) {
                        return ParseCloud.callFunction("unSupportWorker", callParams);
                    } else {
                        return ParseCloud.callFunction("unSupportPassiveWorker", callParams);
                    }
                }
            } catch (ParseException exc) {
                // Hands the error to the session handler with the activity, then returns null so
                // processResult shows the common error message.
                ParseSessionErrorHandler.handleParseError(exc, (AppCompatActivity) mContext);
                return null;
            }
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> resultMap) {
            // This is skipped when the task is cancelled, because AsyncTask then calls onCancelled
            // instead. cancelPendingSupportTask then closes the progress dialog and puts the
            // listener back itself.
            Utils.pdia.dismiss();
            processResult(resultMap, mWorker);
        }

        /**
         * Expects the result to hold supportCount as an Integer and isSupporting as a Boolean. It
         * updates the count, the saved list, the button state and the next action.
         */
        void processResult(HashMap<String, Object> resultMap, HashMap worker) {
            if (resultMap != null) {
                // The list is reread from preferences instead of using the adapter field, so this
                // edit starts from the last saved state.
                ArrayList<String> profileIdSupportedByMeList =
                        Utils.getStringArrayListPref(
                                "backup_worker_profile_id_list_supported_by_me",
                                defaultSharedPreferences);
                int supportersCount = ((int) resultMap.get("supportCount"));
                worker.put("supporterCount", supportersCount);
                supportCountV.setText(mContext.getString(R.string.single_number, supportersCount));

                boolean isSupporting = ((boolean) resultMap.get("isSupporting"));
                // A successful support opens the share dialog for the same row and shows a
                // confirmation toast; an unsupport takes the id out of the list.
                if (isSupporting) {
                    showShareProfileAlertDialog(mWorker, mTView);

                    profileIdSupportedByMeList.add(mProfileId);
                    Toast.makeText(mContext, mContext.getString(
                            R.string.toast_user_support_worker, mProfileName), Toast.LENGTH_SHORT).show();
                } else {
                    profileIdSupportedByMeList.remove(mProfileId);
                }
                // Save the updated list in shared preferences
                String[] profileIdArray = new String[profileIdSupportedByMeList.size()];
                profileIdSupportedByMeList.toArray(profileIdArray);
                Utils.setStringArrayPref("backup_worker_profile_id_list_supported_by_me",
                        profileIdArray, defaultEditor);

                supportButtonV.setSelected(isSupporting);
                supportCountV.setSelected(isSupporting);
                // The tag flips to the opposite of the server's state, so the next tap sends the
                // other action.
                supportButtonV.setTag(!isSupporting);
            } else {
                Utils.showCommonErrorMessage(mContext);
            }

            // Runs on success and on failure, putting back the listener removed in onPreExecute.
            supportButtonV.setOnClickListener(supportClickListener);
        }
    }

    /**
     * Holds the row's child views after one lookup, so recycled rows skip findViewById.
     */
    private static class ViewHolder {

        View profileL;
        View sectionL;
        TextView wardV;
        TextView profileNameV;
        ImageView profileThumbV;
        View profileThumbPassiveMarkerV;
        ImageView partyThumbV;
        TextView designationV;
        View supportBtnL;
        ImageView supportBtnV;
        TextView supportCountV;
        View voteBtnL;
        ImageView voteBtnV;
        TextView voteCountV;
        TextView sectionTitleV;
        View sectionPanelColorV;

        /**
         * The ids must exist in the inflated layout; a missing id leaves its field null and fails
         * later in getView.
         */
        ViewHolder(View v) {
            profileL = v.findViewById(R.id.profileLayout);
            sectionL = v.findViewById(R.id.sectionLayout);
            profileNameV = (TextView) v.findViewById(R.id.profile_name);
            profileThumbV = (ImageView) v.findViewById(R.id.profile_thumb);
            profileThumbPassiveMarkerV = v.findViewById(R.id.profile_thumb_passive_marker);
            partyThumbV = (ImageView) v.findViewById(R.id.party_thumb);
            designationV = (TextView) v.findViewById(R.id.designation);
            supportBtnL = v.findViewById(R.id.supportBtnL);
            supportBtnV = (ImageView) v.findViewById(R.id.support_btn);
            supportCountV = (TextView) v.findViewById(R.id.support_count);
            voteBtnL = v.findViewById(R.id.voteBtnL);
            voteBtnV = (ImageView) v.findViewById(R.id.vote_btn);
            voteCountV = (TextView) v.findViewById(R.id.vote_count);
            sectionTitleV = (TextView) v.findViewById(R.id.sectionTitle);
            sectionPanelColorV = v.findViewById(R.id.sectionPanelColor);
        }
    }

    /**
     * Does nothing unless a task exists and has not finished. Because a cancelled task skips
     * onPostExecute, this method closes the progress dialog and puts the button's listener back
     * itself.
     */
    public void cancelPendingSupportTask() {
        if (supportWorkerTask != null && supportWorkerTask.getStatus() != AsyncTask.Status.FINISHED) {
            supportWorkerTask.cancel(true);
            Utils.pdia.dismiss();
            supportWorkerTask.supportButtonV.setOnClickListener(supportClickListener);
        }
    }

    /**
     * Counts workerList rather than ArrayAdapter's own storage, which stays empty.
     */
    public int getCount() {
        return workerList.size();
    }

    public HashMap<String, Object> getItem(int position) {
        return workerList.get(position);
    }

    /**
     * The position is used as the id, so ids follow list order rather than profiles and change
     * when the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaces the reference only; nothing is notified here, so the list view shows the new rows
     * after a notifyDataSetChanged call or a redraw.
     */
    public void setWorkerList(ArrayList<HashMap<String, Object>> workers) {
        this.workerList = workers;
    }

    /**
     * Replaces the section-start ids that getView checks with contains, so the change shows only
     * when rows are bound again.
     */
    public void setHeaderList(ArrayList<String> headerList) {
        this.headerList = headerList;
    }
}
