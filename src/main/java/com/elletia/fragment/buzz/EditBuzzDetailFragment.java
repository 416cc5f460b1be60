/*
 * Builds the screen for writing a new buzz post or editing an existing one: a description field,
 * an image slider fed by the camera or gallery, a location line with a reverse-geocoded address,
 * and an optional checkbox for posting to Facebook. The host must be a NewBuzzPostActivity that
 * also implements CustomAddressListener and OnShowMapFragmentClickListener, because the fragment
 * calls back into it for the map, the location and hiding the location. One list of image paths or
 * URLs is shared by the fragment and its SliderAdapter. Changes go into that list directly and are
 * then published with notifyDataSetChanged. Camera, gallery and Facebook results all come back
 * through onActivityResult. The Facebook paths keep the checkbox and a set of shared preferences
 * in step.
 */
package com.elletia.fragment.buzz;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.action.photo.PhotoActionHelper;
import com.elletia.activity.buzz.NewBuzzPostActivity;
import com.elletia.activity.util.ImageDetailActivity;
import com.elletia.model.BuzzFeed;
import com.elletia.util.AddressCallbackTask;
import com.elletia.util.Constants;
import com.elletia.util.CustomSliderPager;
import com.elletia.util.Utils;
import com.elletia.util.listener.CustomAddressListener;
import com.elletia.util.listener.LocationBroadcastListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements LocationBroadcastListener to learn the chosen location, and
 * AddressCallbackTask.AddressCallbackListener to get the address that the background lookup
 * resolves from that location.
 */
public class EditBuzzDetailFragment extends Fragment
                                    implements LocationBroadcastListener,
                                               AddressCallbackTask.AddressCallbackListener {

    private OnShowMapFragmentClickListener showMapClickListener;
    private CustomAddressListener customAddressListener;
    private AppCompatActivity parentActivity;
    /**
     * Built once in onActivityCreated and reused. Each tap on a slide overwrites its two extras
     * before the viewer starts.
     */
    private Intent fullscreenIntent;
    private SharedPreferences pref;
    /**
     * A single Editor kept for the fragment's lifetime. Values put into it stay pending until a
     * later apply, so puts from one callback can be committed by the apply in another.
     */
    private SharedPreferences.Editor editor;
    private CustomSliderPager pager;
    private SliderAdapter adapter;
    private AddressCallbackTask addressTask;
    private Tracker mTracker;

    // Gallery image & photo capture variables
    private String photoPath;

    // Facebook API variables
    private CallbackManager callbackManager;

    // Layout variables
    private CheckBox postFacebookCheckboxV;
    private ImageView addCameraV;
    private ImageView addGalleryV;
    private ImageView addLocationV;
    private ImageView hideLocationBtnV;
    private TextView addressTextV;
    private ProgressBar addressProgressBarV;
    private TextView sliderTip;
    private EditText postDesc;

    /**
     * Read from the calling intent in onActivityCreated. It picks the "edit" or "new" analytics
     * action and decides whether the Facebook checkbox and linking prompt are set up.
     */
    private boolean isEditMode;
    /**
     * Holds local file paths and http URLs, in slider order. The same list object is handed to
     * SliderAdapter, so any add or remove here shows up after notifyDataSetChanged.
     */
    private ArrayList<String> imageUrlList;

    private OnClickListener postFacebookCheckboxClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Keeps the selected state equal to the checked state. Every place in this class that
            // changes the checkbox sets both together.
            postFacebookCheckboxV.setSelected(postFacebookCheckboxV.isChecked());

            if (postFacebookCheckboxV.isChecked()) {
                Toast.makeText(parentActivity, R.string.buzz_post_toast_post_on_facebook_enabled, Toast.LENGTH_LONG).show();
            }

            // An already linked user only needs the publish permission, asked for through
            // LoginManager; its result reaches the callback registered in onCreate. An unlinked
            // user goes through the Parse link flow, which asks for publish permission at the same
            // time.
            if (postFacebookCheckboxV.isChecked()) {
                if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
                    if (!Utils.isFacebookPublishPermissionAvailable()) requestFacebookPublishPermission();
                } else {
                    linkFacebookWithPublishPermissionsInBackground();
                }
            }
        }
    };

    private OnClickListener addCameraListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each button listener sends the same analytics event, differing only in the edit or
            // new action chosen by isEditMode.
            if (isEditMode) {
                Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_buzz), getString(R.string.ga_event_action_edit), getString(R.string.ga_event_label_button_camera), null, true);
            } else {
                Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_buzz), getString(R.string.ga_event_action_new), getString(R.string.ga_event_label_button_camera), null, true);
            }

            // Storage permission is needed before the camera writes its photo file. When it is
            // missing, the request goes through this fragment, so onRequestPermissionsResult below
            // resumes the camera flow once it is granted.
            if (!Utils.checkPermission(parentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Utils.requestPermission(EditBuzzDetailFragment.this, parentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_rationale_storage_media, Constants.PERMISSION_EXT_STORAGE_CAMERA_REQUEST_CODE);
            } else {
                addPictureViaCamera();
            }
        }
    };

    private OnClickListener addGalleryClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isEditMode) {
                Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_buzz), getString(R.string.ga_event_action_edit), getString(R.string.ga_event_label_button_gallery), null, true);
            } else {
                Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_buzz), getString(R.string.ga_event_action_new), getString(R.string.ga_event_label_button_gallery), null, true);
            }

            // Same permission check as the camera button, but under the gallery request code, so
            // that a grant reopens the gallery picker.
            if (!Utils.checkPermission(parentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Utils.requestPermission(EditBuzzDetailFragment.this, parentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_rationale_storage_media, Constants.PERMISSION_EXT_STORAGE_GALLERY_REQUEST_CODE);
            } else {
                addPictureViaGallery();
            }
        }
    };

    private OnClickListener addLocationClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isEditMode) {
                Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_buzz), getString(R.string.ga_event_action_edit), getString(R.string.ga_event_label_button_location), null);
            } else {
                Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_buzz), getString(R.string.ga_event_action_new), getString(R.string.ga_event_label_button_location), null);
            }

            // The location icon and the address text both open the map through the host activity.
            // Only the analytics label differs between them.
            showMapClickListener.onShowMapFragmentClick();
        }
    };

    private OnClickListener addressTextClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isEditMode) {
                Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_buzz), getString(R.string.ga_event_action_edit), getString(R.string.ga_event_label_buzz_map_lookup_internal), null);
            } else {
                Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_buzz), getString(R.string.ga_event_action_new), getString(R.string.ga_event_label_buzz_map_lookup_internal), null);
            }

            showMapClickListener.onShowMapFragmentClick();
        }
    };

    /**
     * Uses the same request code as the gallery button but asks through the activity rather than this
     * fragment, so the result goes to the activity's onRequestPermissionsResult, not this
     * fragment's.
     */
    private OnClickListener sliderTipClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isEditMode) {
                Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_buzz), getString(R.string.ga_event_action_edit), getString(R.string.ga_event_label_button_banner_gallery), null, true);
            } else {
                Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_buzz), getString(R.string.ga_event_action_new), getString(R.string.ga_event_label_button_banner_gallery), null, true);
            }

            if (!Utils.checkPermission(parentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Utils.requestPermission(parentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_rationale_storage_media, Constants.PERMISSION_EXT_STORAGE_GALLERY_REQUEST_CODE);
            } else {
                addPictureViaGallery();
            }
        }
    };

    private OnClickListener enlargeSlideClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Copies the shared list into an array for the intent extra and passes the pager's
            // current index. With three images on the second slide, the viewer gets all three URLs
            // and index 1.
            String[] imageUrls = new String[imageUrlList.size()];
            imageUrlList.toArray(imageUrls);
            fullscreenIntent.putExtra("com.elletia.extra.image_urls", imageUrls);
            fullscreenIntent.putExtra("extra_image", pager.getCurrentItem());
            startActivity(fullscreenIntent);
        }
    };

    private OnClickListener removeSlideClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Removes the entry at the pager's current index. The views still showing remaining
            // entries are kept and moved by getItemPosition, while the removed entry's view gets
            // POSITION_NONE and is destroyed.
            imageUrlList.remove(pager.getCurrentItem());
            pager.getAdapter().notifyDataSetChanged();

            // Paging stays on only while at least two images remain.
            if (!imageUrlList.isEmpty()) pager.setPagingEnabled(imageUrlList.size() > 1);
        }
    };

    private View.OnClickListener hideAddressClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isEditMode) {
                Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_buzz), getString(R.string.ga_event_action_edit), getString(R.string.ga_event_label_hide_location), null);
            } else {
                Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_buzz), getString(R.string.ga_event_action_new), getString(R.string.ga_event_label_hide_location), null);
            }

            // Updates the UI the same way onLocationReceived does for a hidden location, then
            // tells the host activity to drop the location from the post.
            addressTextV.setText(R.string.location_hidden);
            addressProgressBarV.setVisibility(View.GONE);
            hideLocationBtnV.setVisibility(View.GONE);
            ((NewBuzzPostActivity) parentActivity).hideBuzzLocation();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Each cast checks one contract the host must meet. A host that fails any of them is
            // rejected with a ClassCastException before the fragment is used.
            parentActivity = (NewBuzzPostActivity) context;
            customAddressListener = (CustomAddressListener) context;
            showMapClickListener = (OnShowMapFragmentClickListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(" must implement listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences and editor are set up here so that the Facebook callbacks and the
        // onActivityCreated checks can read and write them.
        pref = parentActivity.getSharedPreferences("com.elletia.sharedPref", Context.MODE_PRIVATE);
        editor = pref.edit();
        mTracker = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();

        // The callback manager must exist before any Facebook login starts. onActivityResult
        // forwards every result into it, and that is what fires the callback registered here.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(final LoginResult loginResult) {
                // A successful login can still come back without the publish permission. So the
                // checkbox and the auto-publish preferences follow whether that permission is
                // actually present, not whether the login succeeded.
                if (Utils.isFacebookPublishPermissionAvailable()) {
                    postFacebookCheckboxV.setChecked(true);
                    postFacebookCheckboxV.setSelected(true);

                    editor.putString("settings_worker_facebook_share", "yes");
                    editor.putBoolean("settings_worker_auto_fb_publish_my_new_activity", true);
                    editor.putBoolean("settings_worker_auto_fb_publish_issue_resolution_approved", true);
                    editor.apply();
                } else {
                    postFacebookCheckboxV.setChecked(false);
                    postFacebookCheckboxV.setSelected(false);

                    editor.putString("settings_worker_facebook_share", "no");
                    editor.putBoolean("settings_worker_auto_fb_publish_my_new_activity", false);
                    editor.putBoolean("settings_worker_auto_fb_publish_issue_resolution_approved", false);
                    editor.apply();

                    // When the permission is absent, the current access token is refreshed in the
                    // background so its permission set is brought up to date.
                    AccessToken.refreshCurrentAccessTokenAsync();
                }
            }

            @Override
            public void onCancel() {
                // A cancelled permission request leaves the preferences untouched and only
                // unchecks the box.
                postFacebookCheckboxV.setChecked(false);
                postFacebookCheckboxV.setSelected(false);
            }

            @Override
            public void onError(final FacebookException exception) {
                Log.e("LoginActivity", "ERROR: " + exception.getMessage());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up views and sets the hide-location listener here. Every other listener and
        // the slider are wired in onActivityCreated, after the calling intent and the host's
        // layout are available.
        View v = inflater.inflate(R.layout.edit_buzz_detail_fragment, container, false);

        postDesc = (EditText) v.findViewById(R.id.buzz_post_edit_desc);
        addCameraV = (ImageView) v.findViewById(R.id.buzz_post_btn_add_camera);
        addGalleryV = (ImageView) v.findViewById(R.id.buzz_post_btn_add_gallery);
        addLocationV = (ImageView) v.findViewById(R.id.buzz_post_btn_add_location);
        addressTextV = (TextView) v.findViewById(R.id.buzz_post_text_address);
        addressProgressBarV = (ProgressBar) v.findViewById(R.id.buzz_post_progressbar_address);
        View descDividerV = v.findViewById(R.id.buzz_post_desc_divider);
        sliderTip = (TextView) v.findViewById(R.id.buzz_post_text_slider_tip);

        // View.setLayerType exists only from API 11, so older devices skip the software-layer
        // setting for the divider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            descDividerV.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        hideLocationBtnV = (ImageView) v.findViewById(R.id.buzz_post_btn_hide_location);
        hideLocationBtnV.setOnClickListener(hideAddressClickListener);

        postFacebookCheckboxV = (CheckBox) v.findViewById(R.id.buzz_post_checkbox_post_facebook);

        return v;
    }

    /**
     * The "com.elletia.pagemode" extra must be present; a missing extra throws here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        fullscreenIntent = new Intent(parentActivity, ImageDetailActivity.class);

        Intent callingIntent = parentActivity.getIntent();
        // An edit launch is recognised only by this exact value of the page-mode extra. Any other
        // value means a new post.
        isEditMode = callingIntent.getStringExtra("com.elletia.pagemode").equals("com.elletia.pagemode.edit");

        // A list that already exists on this instance is kept, so images added earlier are not
        // reloaded from the intent when this runs again.
        if (imageUrlList == null) {

            if (isEditMode) {
                // In edit mode the parcelled feed fills in the description and supplies the
                // starting image list.
                BuzzFeed feed = callingIntent.getParcelableExtra("com.elletia.issue.edit.data");
                postDesc.setText(feed.getMessage());
                imageUrlList = (ArrayList<String>) feed.getMediaFilesList();
            } else {
                imageUrlList = new ArrayList<String>();
            }
        }

        // The adapter gets the same list object that the listeners and onActivityResult change
        // later.
        adapter = new SliderAdapter(parentActivity, imageUrlList);

        // Must run after the adapter exists, because setupSlider attaches it and reads the list
        // size.
        setupSlider();

        addCameraV.setOnClickListener(addCameraListener);
        addGalleryV.setOnClickListener(addGalleryClickListener);
        addLocationV.setOnClickListener(addLocationClickListener);
        addressTextV.setOnClickListener(addressTextClickListener);
        sliderTip.setOnClickListener(sliderTipClickListener);

        if (!isEditMode) {
            postFacebookCheckboxV.setVisibility(View.VISIBLE);
            postFacebookCheckboxV.setOnClickListener(postFacebookCheckboxClickListener);
            
            // Pre-checks the box only when the publish permission is present and auto-publishing
            // of new activity is turned on.
            if (Utils.isFacebookPublishPermissionAvailable() && pref.getBoolean("settings_worker_auto_fb_publish_my_new_activity", false)) {
                postFacebookCheckboxV.setChecked(true);
                postFacebookCheckboxV.setSelected(true);
            }

            // show the account linking dialog only once
            if (!ParseFacebookUtils.isLinked(ParseUser.getCurrentUser()) && !pref.getBoolean("settings_worker_facebook_account_linking_one_time_request", false)) {
                requestFacebookLinkDialog();

                editor.putBoolean("settings_worker_facebook_account_linking_one_time_request", true);
                editor.apply();
            }
        }
    }

    @Override
    public void onStart() {

        // Asks the host for the final location before the slider refresh. The slider refresh then
        // updates the pages for any images changed while another activity was in front.
        customAddressListener.fetchFinalLocation();

        adapter.notifyDataSetChanged();
        super.onStart();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Utils.gaSendScreenName(mTracker, getClass().getName(), "frag");
    }

    @Override
    public void onPause() {
        // Cancelling the pending address lookup on pause, and again on destroy, stops a late
        // result from touching views that are not showing.
        if (addressTask != null) addressTask.cancel(true);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (addressTask != null) addressTask.cancel(true);
        super.onDestroy();
    }

    private void requestFacebookLinkDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(parentActivity);
        alertDialog.setTitle(getString(R.string.facebook_ask_share_permission_title));
        alertDialog.setMessage(getString(R.string.facebook_ask_share_permission_body));
        alertDialog.setPositiveButton(R.string.caps_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The value 1 or 0 on this event records whether the user accepted or declined
                // linking.
                Utils.gaSendEvent(mTracker, getString(R.string.ga_event_category_app), getString(R.string.ga_event_action_third_party_connect), getString(R.string.ga_event_label_facebook_publish_integration), Long.valueOf(1), true);

                dialog.dismiss();
                linkFacebookWithPublishPermissionsInBackground();
            }
        });
        alertDialog.setNegativeButton(R.string.caps_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Utils.gaSendEvent(mTracker, getString(R.string.ga_event_category_app), getString(R.string.ga_event_action_third_party_connect), getString(R.string.ga_event_label_facebook_publish_integration), Long.valueOf(0), true);

                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void linkFacebookWithPublishPermissionsInBackground() {

        // The progress dialog stays up until the link callback dismisses it through Utils.pdia.
        Utils.showProgressDialog(parentActivity, R.string.one_moment_please_title, R.string.raise_request_message, true);

        ParseFacebookUtils.linkWithPublishPermissionsInBackground(ParseUser.getCurrentUser(), parentActivity, Collections.singletonList("publish_actions"), new SaveCallback() {
            @Override
            public void done(ParseException ex) {

                Utils.pdia.dismiss();

                // The box is checked only when there is no error, the account is linked, and the
                // publish permission is present. Every other outcome unchecks it.
                if (ex == null) {
                    if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {

                        if (Utils.isFacebookPublishPermissionAvailable()) {
                            postFacebookCheckboxV.setChecked(true);
                            postFacebookCheckboxV.setSelected(true);

                            editor.putString("settings_worker_facebook_share", "yes");
                            editor.putBoolean("settings_worker_auto_fb_publish_my_new_activity", true);
                            editor.putBoolean("settings_worker_auto_fb_publish_issue_resolution_approved", true);

                            // The one-time flag makes publishing the user's own profile happen at
                            // most once across all successful links.
                            if (!pref.getBoolean("fb_publish_self_one_time", false)) {
                                editor.putBoolean("fb_publish_self_one_time", true);
                                Utils.publishSelfProfileGraphAsync(parentActivity);
                            }
                        } else {
                            postFacebookCheckboxV.setChecked(false);
                            postFacebookCheckboxV.setSelected(false);
                        }

                    } else {
                        postFacebookCheckboxV.setChecked(false);
                        postFacebookCheckboxV.setSelected(false);
                    }

                } else {
                    postFacebookCheckboxV.setChecked(false);
                    postFacebookCheckboxV.setSelected(false);

                    // An account already linked to another user gets its own message. Other errors
                    // show the common error dialog.
                    if (ex.getCode() == ParseException.ACCOUNT_ALREADY_LINKED) {
                        Utils.showMessage(parentActivity, R.string.error_account_link_facebook_dialog_title, R.string.error_account_link_facebook_dialog_message);
                    } else {
                        Utils.showCommonErrorMessage(parentActivity);
                    }

                    // After a failed link, a link that nonetheless exists is undone, so the
                    // account is left unlinked.
                    if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) ParseFacebookUtils.unlinkInBackground(ParseUser.getCurrentUser());
                }

                // Commits whatever preferences the branch above put, including the one-time flag.
                editor.apply();
            }
        });
    }

    private void requestFacebookPublishPermission() {
        // Passing the fragment makes the login result come back to this fragment's
        // onActivityResult, where callbackManager hands it on.
        LoginManager.getInstance().logInWithPublishPermissions(this, Collections.singletonList("publish_actions"));
    }

    private boolean addPictureViaCamera() {
        try {
            // The photo path is stored before the camera starts, because the result intent does
            // not carry it and onActivityResult appends this stored path.
            File f = PhotoActionHelper.setUpPhotoFile(parentActivity);
            photoPath = f.getAbsolutePath();

            Uri photoURI = Uri.fromFile(f);

            Intent mediaIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            mediaIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(mediaIntent, Constants.CAMERA_IMAGE_REQUEST_CODE);
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // Returns false only when the photo file could not be set up. In that case no camera
        // activity is started.
        return false;
    }

    private void addPictureViaGallery() {
        // Asks for any openable image through a chooser. The result's data URI is resolved to a
        // file path in onActivityResult.
        Intent mediaIntent = new Intent();
        mediaIntent.setAction(Intent.ACTION_GET_CONTENT);
        mediaIntent.addCategory(Intent.CATEGORY_OPENABLE);
        mediaIntent.setType("image/*");
        mediaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        startActivityForResult(
            Intent.createChooser(mediaIntent, getString(R.string.select_picture_dialog_title)),
            Constants.GALLERY_IMAGE_REQUEST_CODE
        );
    }

    /**
     * A camera photo is always appended, while a gallery image is added only when its path
     * resolves and is not already in the list. Paging is turned on once there are at least two
     * images.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled or failed result leaves the image list alone, but is still forwarded to the
        // Facebook and Parse handlers below.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case Constants.CAMERA_IMAGE_REQUEST_CODE:
                    imageUrlList.add(photoPath);
                    adapter.notifyDataSetChanged();
                    break;

                case Constants.GALLERY_IMAGE_REQUEST_CODE:
                    Uri uri = data.getData();
                    String mediaFilePath = Utils.getGalleryImageFilePath(parentActivity, uri);

                    if (mediaFilePath != null && !imageUrlList.contains(mediaFilePath)) {
                        imageUrlList.add(mediaFilePath);
                        adapter.notifyDataSetChanged();
                    }
                    break;

                default:
            }

            // Paging is recalculated after every successful result, even for request codes not
            // handled above.
            pager.setPagingEnabled(imageUrlList.size() > 1);
        }

        // Both handlers receive every result. Each one is expected to act only on the request
        // codes of its own login or link flow.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        switch (requestCode) {
            case Constants.PERMISSION_EXT_STORAGE_CAMERA_REQUEST_CODE:
                // An empty grantResults array means the request was interrupted, and it is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addPictureViaCamera();
                } else {
                    // When the system will no longer show a rationale for the permission, which is
                    // the case after a permanent denial, the user is sent to a dialog about
                    // granting it elsewhere.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(parentActivity, permissions[0])) {
                        Utils.forcePermissionGrantRequest(parentActivity, R.string.permission_rationale_force_storage_media);
                    }
                }
            break;

            case Constants.PERMISSION_EXT_STORAGE_GALLERY_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addPictureViaGallery();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(parentActivity, permissions[0])) {
                        Utils.forcePermissionGrantRequest(parentActivity, R.string.permission_rationale_force_storage_media);
                    }
                }
            break;

            default:
        }
    }

    private void setupSlider() {
        // The pager is looked up in the host activity's layout, not in this fragment's view, so it
        // must run only after the activity's content is set.
        pager = (CustomSliderPager) parentActivity.findViewById(R.id.buzz_post_image_carousel);
        pager.setAdapter(adapter);
        // Keeps up to four pages on each side of the current one alive, so nearby slides are not
        // re-inflated and resized while swiping.
        pager.setOffscreenPageLimit(4);
        pager.setPageMargin(5);
        pager.setPageMarginDrawable(R.color.background_holo_dark);
        pager.setPagingEnabled(imageUrlList.size() > 1);
    }

    /**
     * Implemented by the host activity to show the map for picking the post's location.
     */
    public interface OnShowMapFragmentClickListener {
        void onShowMapFragmentClick();
    }

    @Override
    public void onLocationReceived(LatLng latLng, boolean locationHidden) {
        // A hidden location shows the hidden text and removes both the spinner and the hide
        // button. Otherwise both are shown while the address is resolved.
        if (locationHidden) {
            addressTextV.setText(R.string.location_hidden);
            addressProgressBarV.setVisibility(View.GONE);
            hideLocationBtnV.setVisibility(View.GONE);
        } else {
            hideLocationBtnV.setVisibility(View.VISIBLE);
            addressProgressBarV.setVisibility(View.VISIBLE);

            // Only the most recent lookup is allowed to finish, so a quick run of location changes
            // reports just the last address.
            if (addressTask != null) addressTask.cancel(true);

            addressTask = new AddressCallbackTask(parentActivity, this);
            addressTask.execute(latLng);
        }
    }

    @Override
    public void onAddressReceived(Address address) {

        // The lookup can finish after the fragment is detached, and getString and the views are
        // used only while it is still added.
        if (isAdded()) {

            addressProgressBarV.setVisibility(View.GONE);

            if (address != null) {
                // Shows the second string returned by Utils.generateAddresses inside the "near"
                // format. A null address shows the no-address text instead.
                addressTextV.setText(getString(R.string.near_address_string, Utils.generateAddresses(address)[1]));
            } else {
                addressTextV.setText(R.string.no_address_found);
            }
        }
    }
    
    /**
     * Pages the shared image list. Each page is 85% of the pager's width, so the next slide shows
     * at the edge.
     */
    public class SliderAdapter extends PagerAdapter {

        private ArrayList<String> imageUrlList;
        private Context mContext;

        SliderAdapter(Context context, ArrayList<String> imgUrlList) {
            mContext = context;
            // Keeps a reference to the caller's list, not a copy, so the fragment's changes are
            // what getCount and getItemPosition see.
            imageUrlList = imgUrlList;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View layout = inflater.inflate(R.layout.slider_item, container, false);
            ImageView imageV = (ImageView) layout.findViewById(R.id.slider_image);

            String sliderItemUrl = imageUrlList.get(position);

            if (sliderItemUrl != null && !sliderItemUrl.startsWith("http")) {
                sliderItemUrl = PhotoActionHelper.resizeBitmap(parentActivity, sliderItemUrl, 612, 459);
            }

            // The prefix is added only when the value is neither empty nor already a URL.
            if (!TextUtils.isEmpty(sliderItemUrl) && !sliderItemUrl.startsWith("http")) sliderItemUrl = "file://" + sliderItemUrl;

            ImageLoader.getInstance().displayImage(sliderItemUrl, imageV);

            ImageView crossV = (ImageView) layout.findViewById(R.id.cross);
            // Every page's cross button shares one listener, which acts on the pager's current
            // index.
            crossV.setOnClickListener(removeSlideClickListener);

            layout.setOnClickListener(enlargeSlideClickListener);
            container.addView(layout);
            // The tag holds the list entry itself rather than the resized or prefixed form, so
            // getItemPosition can find it again with indexOf.
            layout.setTag(imageUrlList.get(position));

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returns the tagged entry's current index so that surviving pages move after a
            // removal, or POSITION_NONE when the entry is gone. For the list [a, b, c] with b
            // removed, c's view reports 1 and b's view is destroyed. Duplicate entries resolve to
            // the first match.
            String tag = (String) ((View)object).getTag();

            if (tag != null) {
                int position = imageUrlList.indexOf(tag);
                return position < 0 ? POSITION_NONE : position;
            }

            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            return imageUrlList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches on identity, because instantiateItem returns the inflated page view itself
            // as the key.
            return view == object;
        }

        public ArrayList<String> getImageUrlList() {
            return imageUrlList;
        }

        @Override
        public float getPageWidth(int position) {
            // A width below 1 leaves 15% of the pager for the next page to peek in.
            return (float) 0.85;
        }
    }
}
