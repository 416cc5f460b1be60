/*
 * Shows the text part of an issue form (title, description, a resolved address and a hint for
 * turning on GPS) and fills it from an IssueFeed passed in the arguments when an existing issue is
 * edited. The host must be a NewIssueActivity that also implements CustomAddressListener; on start
 * the fragment registers itself as that activity's location listener and then asks it for the
 * final location. Each LatLng delivered to onLocationReceived starts an AddressCallbackTask, whose
 * onAddressReceived result replaces the address line. Tapping the location area sends a tracking
 * event and switches the host to its map tab.
 */
package com.elletia.fragment.issue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.issue.NewIssueActivity;
import com.elletia.model.IssueFeed;
import com.elletia.util.AddressCallbackTask;
import com.elletia.util.Utils;
import com.elletia.util.listener.CustomAddressListener;
import com.elletia.util.listener.LocationBroadcastListener;

public class EditIssueDetailFragment extends Fragment implements LocationBroadcastListener,
        AddressCallbackTask.AddressCallbackListener {

    private EditText editTitleV;
    private TextView titleReadOnlyV;
    private EditText descV;
    private TextView addressV;
    private ProgressBar addressProgressBar;
    private TextView enableGPSHint;

    private AddressCallbackTask addressTask;
    private CustomAddressListener customAddressListener;

    /**
     * Starts true and is cleared only when the arguments carry an issue with a positive serial
     * number; it picks the "new" or "edit" action for the tracking event.
     */
    private boolean isNew = true;

    private AppCompatActivity parentActivity;

    public EditIssueDetailFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        parentActivity = (AppCompatActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the reference set in onAttach, and the cast throws ClassCastException unless
        // the host is a NewIssueActivity; the next line also requires the host to implement
        // CustomAddressListener.
        parentActivity = (NewIssueActivity) getActivity();
        customAddressListener = (CustomAddressListener) parentActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_issue_detail_fragment, container, false);
        titleReadOnlyV = (TextView) view.findViewById(R.id.show_title);
        editTitleV = (EditText) view.findViewById(R.id.issTitle);
        descV = (EditText) view.findViewById(R.id.issDescription);
        addressV = (TextView) view.findViewById(R.id.loc_address);
        addressProgressBar = (ProgressBar) view.findViewById(R.id.loc_progress);
        enableGPSHint = (TextView) view.findViewById(R.id.enable_gps_hint);


        View locDiv = view.findViewById(R.id.locDiv);
        locDiv.setOnClickListener(locationClickListener);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        IssueFeed editIssue = null;
        if (getArguments() != null) {
            // The argument may be absent or null, in which case the form stays in new-issue mode
            // with empty fields.
            editIssue = (IssueFeed) getArguments().get("com.elletia.issue.edit.data");
        }
        //if editing an existing issue
        if (editIssue != null && editIssue.getSerialNumber() > 0) {
            isNew = false;

            // The action bar title is formatted with the serial number, for example serial 42 is
            // passed as the format argument of the edit title string.
            parentActivity.getSupportActionBar().setTitle(getString(R.string.title_activity_edit_issue_serial
                    , editIssue.getSerialNumber()));
            descV.setText(editIssue.getDescription());
            // A published issue shows its title in a read-only TextView and hides the EditText,
            // but the EditText still receives the title, so both views hold it whichever one is
            // visible.
            if (editIssue.isPublished()) {
                titleReadOnlyV.setText(editIssue.getTitle());
                titleReadOnlyV.setVisibility(View.VISIBLE);
                editTitleV.setVisibility(View.GONE);
                editTitleV.setText(editIssue.getTitle());
            } else {
                titleReadOnlyV.setVisibility(View.GONE);
                editTitleV.setVisibility(View.VISIBLE);
                editTitleV.setText(editIssue.getTitle());
            }
        }
        // Runs after the views exist because it writes into enableGPSHint.
        setupEnableGPSHint();
    }


    @Override
    public void onStart() {
        ((NewIssueActivity) parentActivity).setLocationBroadcastListener(this);
        // Called only after this fragment has been registered as the activity's location listener.
        customAddressListener.fetchFinalLocation();

        super.onStart();
    }

    @Override
    public void onPause() {
        // Cancels any pending address lookup when the fragment leaves the foreground;
        // onAddressReceived still checks isAdded() in case a result arrives afterwards.
        if (addressTask != null)
            addressTask.cancel(true);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (addressTask != null)
            addressTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onLocationReceived(LatLng latLng, boolean locationHidden) {
        // Only one lookup is kept: a lookup still running for an earlier location is cancelled
        // before the new one starts.
        if (addressTask != null) {
            addressTask.cancel(true);
        }
        addressTask = new AddressCallbackTask(parentActivity, this);
        addressTask.execute(latLng);
        // The spinner stays visible until onAddressReceived runs while the fragment is added,
        // where it is hidden whether or not an address was found.
        addressProgressBar.setVisibility(View.VISIBLE);
    }


    @Override
    public void onAddressReceived(Address address) {
        //this callback can come when fragment is not added to the activity(after onPause) and it requires parent
        //activity to be non-null hence check for isAdded() to see if this fragment is still added to activity.
        if (isAdded()) {
            addressProgressBar.setVisibility(View.GONE);

            if (address != null) {
                String[] addresses = Utils.generateAddresses(address);
                // Only the first of the strings built by Utils.generateAddresses is shown here.
                addressV.setText(addresses[0]);
            } else {
                addressV.setText(R.string.no_address_found);
            }
        }
    }


    /**
     * Writes the title into the caller's bundle and returns that same bundle, so the argument must
     * not be null.
     */
    static public Bundle createBundle(String title, Bundle bundle) {
        bundle.putString("com.elletia.title", title);
        return bundle;
    }

    private void setupEnableGPSHint() {
        SpannableString ss = new SpannableString(getString(R.string.issue_enable_gps_hint));
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View textView) {
                Intent callGPSSettingIntent = new Intent(
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(callGPSSettingIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };
        // Only characters 85 to 99 of the hint string become the tappable link, so the string
        // resource must be at least 99 characters long or setSpan throws.
        ss.setSpan(clickableSpan, 85, 99, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        enableGPSHint.setText(ss);
        // LinkMovementMethod is what routes taps on the TextView to the ClickableSpan, and the
        // transparent highlight hides the colour flash on tap.
        enableGPSHint.setMovementMethod(LinkMovementMethod.getInstance());
        enableGPSHint.setHighlightColor(Color.TRANSPARENT);
        enableGPSHint.setVisibility(View.GONE);

        LocationManager manager = (LocationManager) parentActivity.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is checked only once, during onActivityCreated, so the hint stays as it
        // was until the view is built again.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            enableGPSHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends a tracking event whose action is "new" or "edit" depending on isNew, then switches the
     * host activity to its map tab.
     */
    private View.OnClickListener locationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isNew) {
                Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                        getString(R.string.ga_event_category_issue),
                        getString(R.string.ga_event_action_new),
                        getString(R.string.ga_event_label_issue_card_location), null);
            } else {
                Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                        getString(R.string.ga_event_category_issue),
                        getString(R.string.ga_event_action_edit),
                        getString(R.string.ga_event_label_issue_card_location), null);
            }
            ((NewIssueActivity) parentActivity).switchTab(NewIssueActivity.MAP_TAB);
        }
    };

}
