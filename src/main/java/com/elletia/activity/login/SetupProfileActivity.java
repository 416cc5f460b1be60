/*
 * Runs first-time profile setup for the signed-in Parse user, either by restoring a setup the
 * server already holds or by walking the user through a chain of setup fragments, and then opens
 * Home. On a fresh launch, onCreate checks the local "setup_done_v7" flag. If it is unset, the
 * "setupLastKnownState" cloud call chooses between restorePreferences, which copies server state
 * into shared preferences and local content tables, and setupProfileFromScratch. Each fragment
 * reports back through a listener callback that fills the activity's fields and picks the next
 * fragment. The last step starts AsyncSetupProfileTask, which sends the collected fields to the
 * "setupProfile" cloud function and records the answer locally. Permission requests resume their
 * waiting action in onRequestPermissionsResult.
 */
package com.elletia.activity.login;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.elletia.R;
import com.elletia.action.photo.PhotoActionHelper;
import com.elletia.activity.home.HomeActivity;
import com.elletia.fragment.setup.SetupAssociationListFragment;
import com.elletia.fragment.setup.SetupPrivateInfoFragment;
import com.elletia.fragment.setup.SetupPublicInfoFragment;
import com.elletia.fragment.setup.SetupRoleFragment;
import com.elletia.fragment.setup.SetupWorkAreaFragment;
import com.elletia.model.PartyFeed;
import com.elletia.model.PublicProfile;
import com.elletia.util.Constants;
import com.elletia.util.ParseSessionErrorHandler;
import com.elletia.util.Utils;
import com.elletia.util.service.SyncIntentService;
import com.elletia.util.adapter.PartyListAdapter;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParsePush;
import com.parse.ParseUser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.acra.ACRA;
import org.json.JSONObject;

/**
 * Hosts the setup steps in R.id.container and is the listener for all five of them. Answers from
 * each step are kept in fields so that the background task can send them together in one cloud
 * call at the end.
 */
public class SetupProfileActivity extends AppCompatActivity
        implements SetupRoleFragment.SetupRoleFragmentListener,
        SetupPublicInfoFragment.SetupPublicInfoFragmentListener,
        SetupPrivateInfoFragment.SetupPrivateInfoFragmentListener,
        SetupAssociationListFragment.SetupAssociationListFragmentListener,
        SetupWorkAreaFragment.SetupWorkAreaFragmentListener {

    /**
     * Bundle keys shared with the setup fragments. The Bundle a step hands back is passed to the
     * next fragment's newInstance, so values entered earlier, including any Facebook prefill,
     * travel forward with it.
     */
    public static String ARG_ROLE               = "com.elletia.setupprofile.extra.role";
    public static String ARG_FULL_NAME          = "com.elletia.setupprofile.extra.fullname";
    public static String ARG_DISPLAY_NAME       = "com.elletia.setupprofile.extra.displayname";
    public static String ARG_PROFILE_PIC        = "com.elletia.setupprofile.extra.profilepic";
    public static String ARG_GENDER             = "com.elletia.setupprofile.extra.gender";
    public static String ARG_BIRTH_YEAR         = "com.elletia.setupprofile.extra.birthyear";
    public static String ARG_COUNTRY_CODE       = "com.elletia.setupprofile.extra.countrycode";
    public static String ARG_ASSOCIATION_ID     = "com.elletia.setupprofile.extra.associationid";

    /**
     * One editor on the "com.elletia.sharedPref" file, used both on the UI thread and from the
     * background task. Staged puts take effect only at the apply() calls that end each batch.
     */
    private SharedPreferences.Editor defaultEditor;

    /**
     * Read once in onCreate and used only to test whether the account is linked with Facebook.
     */
    private ParseUser currentUser;

    /**
     * Answers gathered across the steps. fullName, profilePicUrl and gender can be prefilled from
     * Facebook and are overwritten by later steps. profilePicUrl may hold a remote URL or a local
     * file path, and setupWorkerProfile uploads it only in the local case.
     */
    private String fullName;
    private String displayName;
    private String profilePicUrl;
    private String role;
    private String gender;
    /**
     * Stays 0 if no step supplied it, because Bundle.getInt returns 0 for a missing key.
     */
    private int birthYear;
    private String countryCode;
    private String associationId;

    /**
     * The work area is either a ward (wardId plus its centre) or a list of map points.
     * isWardAssigned decides which of the two is sent and stored; the other keeps whatever it last
     * held.
     */
    private boolean isWardAssigned;
    private String wardId;
    private LatLng wardAreaCenter;
    private ArrayList<LatLng> workAreaPointList;

    /**
     * Holds the current setup call. Starting a new submission cancels the previous one, so only
     * the latest task's result reaches onPostExecute.
     */
    private AsyncSetupProfileTask asyncSetupProfileTask;

    /**
     * Kept so that onActivityResult can hand the picked picture to the fragment. It is set only
     * for roles other than "COM" and is null before that.
     */
    private SetupPublicInfoFragment publicInfoFragment;

    /**
     * Built once so that every route to Home carries the data URI this activity was started with.
     */
    private Intent homeIntent;

    /**
     * Path of the file handed to the camera. onActivityResult reads the photo from this path, not
     * from the result Intent.
     */
    private String imageFilePath;

    /**
     * Routing runs only when savedInstanceState is null. When the activity is recreated, the
     * fragment manager restores the current step, and the cloud check is not repeated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_profile);

        currentUser = ParseUser.getCurrentUser();

        // The same preferences file is opened twice: once for reading here and once for the shared
        // editor.
        SharedPreferences defaultSharedPreferences = getSharedPreferences("com.elletia.sharedPref",
                Context.MODE_PRIVATE);
        defaultEditor = getSharedPreferences("com.elletia.sharedPref", Context.MODE_PRIVATE).edit();
        homeIntent = new Intent(this, HomeActivity.class);
        // Forwards any launch data to Home so it is not lost when this screen sits in between.
        if (getIntent() != null && getIntent().getData() != null) {
            homeIntent.setData(getIntent().getData());
        }

        if (savedInstanceState == null) {
            Log.d("setup_profile", "onCreate");
            // The flag is set by setupCommonCitizenProfile, by setupWorkerProfile and by
            // restorePreferences, so it survives only on a device where setup has already
            // finished.
            if (defaultSharedPreferences.getBoolean("setup_done_v7", false)) {
                // Setup already done on this device, so go straight to Home
                startActivity(homeIntent);
                finish();
            }
            else {
                restoreLastKnownSetupState();
            }
        }
    }

    /**
     * Asks the server where this user's setup stands, with a blocking progress dialog up while the
     * call runs. The callback closes the dialog before anything else, whatever the outcome.
     * Without a network connection, nothing is called and the user can only close the activity.
     */
    private void restoreLastKnownSetupState() {
        if (Utils.isNetworkAvailable(this)) {
            Utils.showProgressDialog(SetupProfileActivity.this, R.string.setup_in_progress,
                    R.string.please_wait_under_process, true);
            HashMap<String, String> params = new HashMap<String, String>();
            // The result map carries "setupDone" plus every key that restorePreferences reads.
            ParseCloud.callFunctionInBackground("setupLastKnownState", params,
                    new FunctionCallback<HashMap<String, Object>>() {
                @Override
                public void done(HashMap<String, Object> result, ParseException e) {
                    Utils.pdia.dismiss();

                    if (e == null) {
                        Boolean setupDone = (Boolean) result.get("setupDone");
                        // A missing "setupDone" counts as false, so the user starts setup from
                        // scratch.
                        if (setupDone != null ? setupDone : false) {
                            // This writes "setup_done_v7" from the server value, which is true
                            // here. That lets onRequestPermissionsResult send the user on to Home
                            // once the phone state question has been answered.
                            restorePreferences(result);
                            // A fresh install has none of the user's own issues yet.
                            startService(new Intent(SetupProfileActivity.this, SyncIntentService.class)
                                    .putExtra(SyncIntentService.TASK_PARAM, SyncIntentService.SYNC_PULL_MY_ISSUE_FEED));
                            // Setup already exists for this user, so go straight to Home. While the
                            // phone state permission is asked, Home waits for the answer
                            // (onRequestPermissionsResult), which a finished activity never gets.
                            if (Utils.checkPermission(SetupProfileActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                                startActivity(homeIntent);
                                finish();
                            }
                        } else {
                            setupProfileFromScratch();
                        }

                        // Register the current installation, asking for the phone state permission first if needed
                        if (!Utils.checkPermission(SetupProfileActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                            Utils.requestPermission(SetupProfileActivity.this, Manifest.permission.READ_PHONE_STATE,
                                    R.string.permission_rationale_telephone_device_registration, Constants.PERMISSION_PHONE_STATE_REQUEST_CODE);
                        }
                        else {
                            Utils.setupCurrentInstallation(SetupProfileActivity.this);
                        }
                    }
                    else {
                        // Session errors are handed to the shared handler first. The
                        // non-cancelable dialog then gives OK as the only way on, and OK closes
                        // the activity.
                        ParseSessionErrorHandler.handleParseError(e, SetupProfileActivity.this);
                        showDialogToFinish(R.string.setup_profile_restore_error_title,
                                R.string.setup_profile_restore_error_message);
                        // report the error silently via ACRA
                        ACRA.getErrorReporter().handleSilentException(e);
                    }
                }
            });
        }
        else {
            // There is no retry here. Dismissing the dialog closes the activity, and the check
            // runs again on the next fresh launch.
            showDialogToFinish(R.string.no_network_title, R.string.no_network_message);
        }
    }

    /**
     * The alert sound defaults are written before the first step appears, so they are in place
     * even if setup is left unfinished. The role fragment starts with an empty argument Bundle so
     * that the Facebook callback can add prefill values to it.
     */
    private void setupProfileFromScratch() {
        defaultEditor.putBoolean("issue_alert_sound", true);
        defaultEditor.putBoolean("discuss_alert_sound", true);
        defaultEditor.apply();

        final Fragment targetFragment = SetupRoleFragment.newInstance(new Bundle());

        /*
        If linked with Facebook, prefill the role fragment's arguments with the
        Facebook profile information before showing it
         */
        if (ParseFacebookUtils.isLinked(currentUser)) {
            GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(
                                JSONObject fbUser,
                                GraphResponse response) {

                            if (fbUser != null) {
                                fullName = fbUser.optString("name");
                                // The picture is built from the Facebook user id as a remote URL.
                                // It is uploaded only if the user later replaces it with a local
                                // picture, because setupWorkerProfile sends only local files.
                                profilePicUrl = String.format("https://graph.facebook.com/%s/picture?type=large",
                                        fbUser.optString("id"));
                                gender = fbUser.optString("gender");

                                // The prefill goes into the fragment's arguments before the
                                // fragment is added, so the values are present when it first reads
                                // them.
                                Bundle data = targetFragment.getArguments();
                                data.putString(SetupProfileActivity.ARG_FULL_NAME, fullName);
                                data.putString(SetupProfileActivity.ARG_PROFILE_PIC, profilePicUrl);
                                data.putString(SetupProfileActivity.ARG_GENDER, gender);

                                // This callback arrives asynchronously, possibly after state has
                                // been saved. A plain commit() would throw IllegalStateException
                                // then, so this commit allows state loss.
                                getSupportFragmentManager().beginTransaction().
                                        add(R.id.container, targetFragment).commitAllowingStateLoss();
                            }
                            else {
                                // On this branch, only the error message is shown and no step
                                // fragment is added to the container.
                                Utils.showMessage(SetupProfileActivity.this, R.string.common_error_title,
                                        R.string.common_error_message);
                            }
                        }
                    }
            ).executeAsync();
        }
        else {
            // The first step is added without a back stack entry, so pressing back on it leaves
            // the activity. Later steps use navigateToFragment and go back one step at a time.
            getSupportFragmentManager().beginTransaction().add(R.id.container, targetFragment).commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The collection is static, so it outlives this activity unless it is cleared here.
        PartyListAdapter.PartyListAnimateFirstDisplayListener.displayedImages.clear();
        super.onDestroy();
    }

    /**
     * Only RESULT_OK is handled; a cancelled pick leaves the current picture as it is. Both
     * branches need publicInfoFragment, which exists only for roles other than "COM". Each picture
     * is resized with PhotoActionHelper using the bounds 408 by 306, and the returned path is
     * shown in the fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){

            if(requestCode == Constants.GALLERY_IMAGE_REQUEST_CODE){
                Uri uri = data.getData();
                // Turns the returned content Uri into a file path. A null path is ignored, so a
                // source that cannot be resolved changes nothing.
                String mediaFilePath = Utils.getGalleryImageFilePath(this, uri);

                if (mediaFilePath != null && publicInfoFragment != null) {
                    // The resized file's path replaces profilePicUrl here. onPublicInfoSetListener
                    // then overwrites profilePicUrl again from the Bundle the fragment returns.
                    profilePicUrl = PhotoActionHelper.resizeBitmap(this, mediaFilePath,
                            408.0F, 306.0F);
                    publicInfoFragment.setProfilePic(profilePicUrl);
                }

            }else if(requestCode == Constants.CAMERA_IMAGE_REQUEST_CODE){
                if (publicInfoFragment != null) {
                    publicInfoFragment.setProfilePic(
                            PhotoActionHelper.resizeBitmap(this, imageFilePath,
                                    408.0F, 306.0F));
                }
            }
        }
    }

    /**
     * The indexes match the items array: 0 is the camera and 1 is the gallery. Both need
     * WRITE_EXTERNAL_STORAGE. Each asks with its own request code, so onRequestPermissionsResult
     * can resume the right action after a grant.
     */
    public void showImagePicker(String title) {
        CharSequence[] items;
        items = new CharSequence[]{getString(R.string.add_picture_via_camera),
                getString(R.string.add_picture_via_gallery)};
        AlertDialog.Builder lAlertDialog = new AlertDialog.Builder(this);
        lAlertDialog.setTitle(title);
        lAlertDialog.setCancelable(true);
        lAlertDialog.setItems(items, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(i == 0){
                    if (!Utils.checkPermission(SetupProfileActivity.this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Utils.requestPermission(SetupProfileActivity.this,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                R.string.permission_rationale_storage_media, Constants.PERMISSION_EXT_STORAGE_CAMERA_REQUEST_CODE);
                    }
                    else {
                        attachCameraImage();
                    }
                }

                if(i == 1){
                    if (!Utils.checkPermission(SetupProfileActivity.this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Utils.requestPermission(SetupProfileActivity.this,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                R.string.permission_rationale_storage_media, Constants.PERMISSION_EXT_STORAGE_GALLERY_REQUEST_CODE);
                    }
                    else {
                        attachGalleryImage();
                    }
                }
            }
        });
        lAlertDialog.setIcon(R.drawable.ic_dialog_camera_dark);
        lAlertDialog.show();
    }

    /**
     * Creates the target file first, keeps its path in imageFilePath for onActivityResult, and
     * passes the file Uri as EXTRA_OUTPUT so the camera writes the full image there.
     */
    private void attachCameraImage(){
        try {
            // If the photo file cannot be created, the IOException ends the attempt with the common
            // error message and no camera is launched.
            File photoFile = PhotoActionHelper.setUpPhotoFile(this);
            imageFilePath = photoFile.getAbsolutePath();
            Uri photoURI = Uri.fromFile(photoFile);

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            startActivityForResult(takePictureIntent, Constants.CAMERA_IMAGE_REQUEST_CODE);
        } catch (IOException e) {
            Utils.showCommonErrorMessage(this);
        }
    }

    private void attachGalleryImage(){
        Intent getImageFromGalleryIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);

        getImageFromGalleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        getImageFromGalleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getImageFromGalleryIntent.setType("image/*");

        startActivityForResult(getImageFromGalleryIntent, Constants.GALLERY_IMAGE_REQUEST_CODE);
    }

    /**
     * The role decides the path through the steps. "COM" goes straight to private info; every
     * other role first passes through public info, whose fragment is kept for picture results.
     */
    @Override
    public void onRoleSetListener(Bundle data) {
        Fragment targetFragment;
        role = data.getString(ARG_ROLE);
        if ("COM".equals(role)) {
            targetFragment = SetupPrivateInfoFragment.newInstance(data);
        }
        else {
            targetFragment = SetupPublicInfoFragment.newInstance(data);
            publicInfoFragment = (SetupPublicInfoFragment) targetFragment;
        }
        navigateToFragment(targetFragment);
    }

    /**
     * Copies the public fields, then continues to private info with the same Bundle.
     */
    @Override
    public void onPublicInfoSetListener(Bundle data) {
        fullName = data.getString(ARG_FULL_NAME);
        displayName = data.getString(ARG_DISPLAY_NAME);
        profilePicUrl = data.getString(ARG_PROFILE_PIC);
        navigateToFragment(SetupPrivateInfoFragment.newInstance(data));
    }

    /**
     * For "COM", this is the final step and the setup call starts here. Other roles continue to
     * the association list. This relies on role having been set earlier by onRoleSetListener.
     */
    @Override
    public void onPrivateInfoSetListener(Bundle data) {
        gender = data.getString(ARG_GENDER);
        birthYear = data.getInt(ARG_BIRTH_YEAR);
        countryCode = data.getString(ARG_COUNTRY_CODE);

        if (role.equals("COM")) {
            if (asyncSetupProfileTask != null) {
                asyncSetupProfileTask.cancel(true);
            }
            asyncSetupProfileTask = new AsyncSetupProfileTask();
            asyncSetupProfileTask.execute(role);
        }
        else {
            navigateToFragment(SetupAssociationListFragment.newInstance(data));
        }
    }

    /**
     * Stores the chosen association and moves to the work area step, which is the last step for
     * workers.
     */
    @Override
    public void onAssociationInfoSetListener(Bundle data) {
        associationId = data.getString(ARG_ASSOCIATION_ID);
        navigateToFragment(SetupWorkAreaFragment.newInstance(data));
    }

    /**
     * Reads either the ward fields or the point list, depending on the flag. Any running task is
     * cancelled before the network check, so when there is no network, only a message is shown and
     * no task runs.
     */
    @Override
    public void onWorkAreaSetListener(Bundle data) {
        isWardAssigned = data.getBoolean("work_area_is_ward_assigned");

        if (isWardAssigned) {
            wardId = data.getString("work_area_ward_id");
            wardAreaCenter = data.getParcelable("work_area_ward_center");
        }
        else {
            workAreaPointList = data.getParcelableArrayList("work_area_map");
        }

        if (asyncSetupProfileTask != null) {
            asyncSetupProfileTask.cancel(true);
        }

        if (Utils.isNetworkAvailable(this)) {
            asyncSetupProfileTask = new AsyncSetupProfileTask();
            asyncSetupProfileTask.execute(role);
        }
        else {
            Utils.showMessage(this, R.string.no_network_title, R.string.no_network_message);
        }
    }

    /**
     * The parameter is the role, and the result is null on success or the ParseException that
     * stopped setup. doInBackground makes blocking cloud calls off the UI thread. onPreExecute and
     * onPostExecute run on the UI thread around it and open and close the progress dialog.
     */
    private class AsyncSetupProfileTask extends AsyncTask<String, Void, ParseException> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.showProgressDialog(SetupProfileActivity.this, R.string.please_wait,
                    R.string.please_wait_under_process, true);
        }

        @Override
        protected ParseException doInBackground(String... params) {
            // params[0] is the role passed to execute(), and it selects which cloud setup runs.
            if (params[0].equals("COM")) {
                return setupCommonCitizenProfile();
            }
            else {
                return setupWorkerProfile();
            }
        }

        @Override
        protected void onPostExecute(ParseException e) {
            Utils.pdia.dismiss();
            // On success, setup_done_v7 has already been staged by the setup method, so a later
            // launch goes straight to Home.
            if (e == null) {
                // User Profile Initialization is successful, now start HomeActivity
                startActivity(homeIntent);
                finish();
            }
            else {
                ParseException pExc = Utils.getParseExcFromJSON(e.getMessage());

                if (pExc != null) {
                    // The server error arrives wrapped in the message text, so the real code is
                    // parsed out of it. Any other code, or an unparsable message (a network
                    // error), shows the common error message.
                    if (pExc.getCode() == Constants.PARSE_DISPLAY_NAME_INVALID) {
                        // The minimum display name length is formatted into the message. After any
                        // error, the activity stays on the current step so the user can go back
                        // and change the answer.
                        Utils.showMessage(SetupProfileActivity.this,
                            getString(R.string.setup_profile_displayname_invalid_title),
                            getString(R.string.setup_profile_displayname_invalid_message,
                                    Constants.MIN_DISPLAY_NAME_LENGTH));
                    }
                    else if (pExc.getCode() == Constants.PARSE_DISPLAY_NAME_TAKEN) {
                        Utils.showMessage(SetupProfileActivity.this,
                            R.string.setup_profile_displayname_invalid_title,
                            R.string.setup_profile_displayname_taken_message);
                    }
                    else {
                        Utils.showCommonErrorMessage(SetupProfileActivity.this);
                    }
                }
                else {
                    Utils.showCommonErrorMessage(SetupProfileActivity.this);
                }
            }
            super.onPostExecute(e);
        }
    }

    /**
     * Sends only the four private fields for the "COM" role; no name or picture is sent. The
     * preferences are staged only after the cloud call returns, so a ParseException returns before
     * any of them are written. Stage "1" is recorded, while workers record "3".
     */
    private ParseException setupCommonCitizenProfile() {

        HashMap<String, Object> callParams = new HashMap<String, Object>();
        callParams.put("workerType", "COM");
        callParams.put("gender", gender);
        // Autoboxed to Integer. It is 0 when the private info step supplied no year.
        callParams.put("birthYear", birthYear);
        callParams.put("countryCode", countryCode);

        try {
            ParseCloud.callFunction("setupProfile", callParams);

            defaultEditor.putString("setup_stage_v7", "1");
            defaultEditor.putBoolean("setup_done_v7", true);

            // Save the status in local preferences
            defaultEditor.putBoolean("backup_isworker", false);
            defaultEditor.putString("backup_worker_type", "COM");

            defaultEditor.putString("backup_user_gender", gender);
            defaultEditor.putInt("backup_user_birthyear", birthYear);
            defaultEditor.putString("backup_user_country", countryCode);

            // Notification defaults for this role, written in the same apply() as the setup flags.
            defaultEditor.putString("settings_language_pref", "en");
            defaultEditor.putBoolean("settings_public_notify_new_issue_nearby", true);
            defaultEditor.putBoolean("settings_notify_new_activity_nearby", true);
            defaultEditor.putBoolean("settings_public_notify_nearby_issue_resolved", true);
            defaultEditor.apply();

            // Setup Push Notification Channel for a Common Citizen
            ParsePush.subscribeInBackground("common_citizen");

            return null;
        } catch (ParseException e) {
            return e;
        }
    }

    /**
     * The order matters. It builds the parameters, uploads a local picture, calls "setupProfile",
     * and then stores the server's answer locally. If the picture upload fails, its ParseException
     * is returned and the cloud function is never called. Every preference write happens only
     * after both calls succeed.
     */
    private ParseException setupWorkerProfile() {
        Gson gson = new Gson();
        try {
            HashMap<String, Object> callParams = new HashMap<String, Object>();
            callParams.put("workerType", role);
            callParams.put("profileName", fullName);
            callParams.put("displayName", displayName);
            callParams.put("gender", gender);
            callParams.put("birthYear", birthYear);
            callParams.put("countryCode", countryCode);
            callParams.put("associationId", associationId);
            callParams.put("isWardAssigned", isWardAssigned);
            if (isWardAssigned) {
                callParams.put("wardId", wardId);
                // The Maps LatLng is converted to a ParseGeoPoint for the cloud call.
                callParams.put("wardAreaCenter", new ParseGeoPoint(wardAreaCenter.latitude,
                        wardAreaCenter.longitude));
            }
            else {
                // Both the point list and its centre are derived by Utils from the same
                // workAreaPointList.
                callParams.put("workAreaPointList", Utils.getWorkAreaGeoPointList(workAreaPointList));
                callParams.put("workAreaCenter", Utils.getWorkAreaGeoPointCenter(workAreaPointList));
            }

            // Only a local path triggers an upload. A remote URL, such as the Facebook picture, is
            // not sent, and the "profilePic" parameter is left out.
            if (Utils.isLocalFile(profilePicUrl)) {
                byte[] imgData = Utils.convertFileToByteArray(profilePicUrl);
                // save() blocks until the file is stored, so the parameter refers to a saved file
                // when the cloud function runs.
                ParseFile profilePic = new ParseFile("original", imgData);
                profilePic.save();
                callParams.put("profilePic", profilePic);
            }

            HashMap<String, Object> result = ParseCloud.callFunction("setupProfile", callParams);

            // Worker setups record stage "3" and the "COM" setup records "1". restorePreferences
            // later copies the stage back from the server as a string.
            defaultEditor.putString("setup_stage_v7", "3");
            defaultEditor.putBoolean("setup_done_v7", true);

            // Save the status in local preferences
            defaultEditor.putBoolean("backup_isworker", true);
            defaultEditor.putString("backup_worker_type", role);

            defaultEditor.putBoolean("backup_work_area_is_ward_assigned", isWardAssigned);
            if (isWardAssigned) {
                defaultEditor.putString("backup_work_area_ward_id", wardId);
            }
            else {
                // Only the ward id is kept in the ward case; the centre is not stored. The point
                // list is saved as Gson JSON so it can be read back as a string preference.
                String workAreaPointListJson = gson.toJson(workAreaPointList);
                defaultEditor.putString("backup_work_area_point_list", workAreaPointListJson);
            }

            defaultEditor.putString("backup_user_gender", gender);
            defaultEditor.putInt("backup_user_birthyear", birthYear);
            defaultEditor.putString("backup_user_country", countryCode);

            // The server's answer is copied into a PublicProfile, stored in preferences, and then
            // inserted into the local profile table below.
            PublicProfile publicProfile = new PublicProfile();
            publicProfile.setObjectId((String) result.get("profileId"));
            publicProfile.setProfileName((String) result.get("profileName"));
            publicProfile.setProfileDisplayName((String) result.get("displayName"));
            publicProfile.setProfilePic((String) result.get("profilePicUrl"));
            publicProfile.setProfilePicThumb((String) result.get("profileThumbUrl"));
            publicProfile.setProfileCoverPic((String) result.get("profileCoverUrl"));
            publicProfile.setVersion((Integer) result.get("profileVersion"));

            defaultEditor.putString("backup_profile_id", publicProfile.getObjectId());
            defaultEditor.putString("backup_profile_name", publicProfile.getProfileName());
            defaultEditor.putString("backup_display_name", publicProfile.getProfileDisplayName());
            defaultEditor.putString("backup_profile_pic", publicProfile.getProfilePic());
            defaultEditor.putString("backup_profile_thumb", publicProfile.getProfilePicThumb());
            defaultEditor.putString("backup_profile_cover", publicProfile.getProfileCoverPic());
            defaultEditor.putInt("backup_profile_version", publicProfile.getVersion());

            PartyFeed party = new PartyFeed();
            party.setObjectId((String) result.get("partyId"));
            party.setPartyName((String) result.get("partyName"));
            party.setPartyCode((String) result.get("partyCode"));
            party.setSymbolThumb((String) result.get("partyThumbUrl"));
            // A missing "partyVersion" becomes 0. This method stores the party only in
            // preferences, not in the local party table.
            party.setVersion(result.get("partyVersion") != null ?
                    (Integer) result.get("partyVersion") : 0);

            defaultEditor.putString("backup_party_id", party.getObjectId());
            defaultEditor.putString("backup_party_name", party.getPartyName());
            defaultEditor.putString("backup_party_code", party.getPartyCode());
            defaultEditor.putString("backup_party_symbol_thumb", party.getSymbolThumb());
            defaultEditor.putInt("backup_party_version", party.getVersion());

            // Setup necessary settings' defaults
            defaultEditor.putString("settings_language_pref", "en");
            defaultEditor.putBoolean("settings_worker_notify_new_public_support", true);
            defaultEditor.putBoolean("settings_notify_new_activity_nearby", true);
            // Any reader of this key must treat it as milliseconds.
            defaultEditor.putLong("settings_worker_reminder_issue_mr_pending",
                    Constants.WEEK_IN_MS);

            // Facebook auto-publish defaults follow whether the publish permission is already
            // available; otherwise sharing is marked "unknown" and both auto-publish flags are
            // off.
            if (Utils.isFacebookPublishPermissionAvailable()) {
                defaultEditor.putString("settings_worker_facebook_share", "yes");
                defaultEditor.putBoolean("settings_worker_auto_fb_publish_my_new_activity", true);
                defaultEditor.putBoolean("settings_worker_auto_fb_publish_issue_resolution_approved", true);
            }
            else {
                defaultEditor.putString("settings_worker_facebook_share", "unknown");
                defaultEditor.putBoolean("settings_worker_auto_fb_publish_my_new_activity", false);
                defaultEditor.putBoolean("settings_worker_auto_fb_publish_issue_resolution_approved", false);
            }
            defaultEditor.apply();

            // Setup Push Notification Channel for a Worker
            if (role.equals("POL")) {
                ParsePush.subscribeInBackground("politician");
            }
            else if (role.equals("PWK")) {
                ParsePush.subscribeInBackground("party_worker");
            }

            // Populate initial Local User's Public Profile Data
            safeInsertProfileInLocal(publicProfile);

            return null;
        } catch (ParseException e) {
            return e;
        }
    }

    /**
     * Mirrors the setup methods for a user whose setup already exists on the server. It is called
     * from the cloud callback before Home starts. All the puts are staged and then written by a
     * single apply() at the end.
     */
    private void restorePreferences(HashMap<String, Object> status) {
        // A missing "isWorker" is treated as false.
        boolean isWorker = status.get("isWorker") != null ?
                (Boolean) status.get("isWorker") : false;
        String workerType = (String) status.get("workerType");

        defaultEditor.putBoolean("issue_alert_sound", true);
        defaultEditor.putBoolean("discuss_alert_sound", true);
        defaultEditor.putBoolean("backup_isworker", isWorker);
        defaultEditor.putString("backup_worker_type", workerType);

        defaultEditor.putString("backup_user_gender", (String) status.get("gender"));
        defaultEditor.putString("backup_user_country", (String) status.get("countryCode"));
        if (status.get("birthYear") != null) {
            // The server sends the birth year as a Date, and Utils.getDateYear reduces it to the
            // int this preference holds.
            defaultEditor.putInt("backup_user_birthyear", Utils.getDateYear((Date) status.get("birthYear")));
        }

        if (status.get("supporterCount") != null) {
            // The Integer count is widened to long for putLong.
            defaultEditor.putLong("backup_worker_supporter_count", (Integer) status.get("supporterCount"));
        }

        // Setup necessary settings' defaults
        defaultEditor.putString("settings_language_pref", "en");

        // The worker branch rebuilds the profile and party exactly as setupWorkerProfile does,
        // then also fills in office and designation fields that only the server knows.
        if (isWorker) {
            PublicProfile publicProfile = new PublicProfile();
            publicProfile.setObjectId((String) status.get("profileId"));
            publicProfile.setProfileName((String) status.get("profileName"));
            publicProfile.setProfileDisplayName((String) status.get("displayName"));
            publicProfile.setProfilePic((String) status.get("profilePicUrl"));
            publicProfile.setProfilePicThumb((String) status.get("profileThumbUrl"));
            publicProfile.setProfileCoverPic((String) status.get("profileCoverUrl"));
            publicProfile.setVersion((Integer) status.get("profileVersion"));

            defaultEditor.putString("backup_profile_id", publicProfile.getObjectId());
            defaultEditor.putString("backup_profile_name", publicProfile.getProfileName());
            defaultEditor.putString("backup_display_name", publicProfile.getProfileDisplayName());
            defaultEditor.putString("backup_profile_pic", publicProfile.getProfilePic());
            defaultEditor.putString("backup_profile_thumb", publicProfile.getProfilePicThumb());
            defaultEditor.putString("backup_profile_cover", publicProfile.getProfileCoverPic());
            defaultEditor.putInt("backup_profile_version", publicProfile.getVersion());

            PartyFeed party = new PartyFeed();
            party.setObjectId((String) status.get("partyId"));
            party.setPartyName((String) status.get("partyName"));
            party.setPartyCode((String) status.get("partyCode"));
            party.setSymbolThumb((String) status.get("partyThumbUrl"));
            party.setVersion(status.get("partyVersion") != null ? (Integer) status.get("partyVersion") : 0);

                defaultEditor.putString("backup_party_id", party.getObjectId());
                defaultEditor.putString("backup_party_name", party.getPartyName());
                defaultEditor.putString("backup_party_code", party.getPartyCode());
                defaultEditor.putString("backup_party_symbol_thumb", party.getSymbolThumb());
                defaultEditor.putInt("backup_party_version", party.getVersion());

            defaultEditor.putString("backup_qualification", (String) status.get("qualificationCode"));
            defaultEditor.putString("backup_current_designation", (String) status.get("currentExtPositionCode"));
            defaultEditor.putString("backup_current_designation_status", (String) status.get("currentExtPositionStatusCode"));
            Date currentDsg = (Date) status.get("currentExtPositionElectedDate");
            if (currentDsg != null) {
                // Stores the Date's millisecond time, not a year number, despite the key name.
                defaultEditor.putLong("backup_current_dsg_year_elected", currentDsg.getTime());
            }
            defaultEditor.putString("backup_office_address", (String) status.get("officeAddress"));
            defaultEditor.putString("backup_office_email", (String) status.get("officeEmail"));
            if (status.get("officePhone") != null) {
                // Read through Number so that either an Integer or a Long from the server fits
                // into putLong.
                defaultEditor.putLong("backup_office_phone", ((Number) status.get("officePhone")).longValue());
            }

            // Get and store Work Area Preference
            boolean isWardAssigned = (Boolean) status.get("isWardAssigned");
            defaultEditor.putBoolean("backup_work_area_is_ward_assigned", isWardAssigned);
            defaultEditor.putBoolean("backup_work_area_preference_saved", true);
            if (isWardAssigned) {
                defaultEditor.putString("backup_work_area_ward_id", (String) status.get("wardId"));
                try {
                    // The cast is unchecked. A top-level value that is not an ArrayList throws
                    // here, and wrongly typed elements throw inside Utils while they are used.
                    // Both cases are inside the try, so the boundary list is skipped and the rest
                    // is still restored.
                    ArrayList<ArrayList<ParseGeoPoint>> wardBoundaryList = (ArrayList<ArrayList<ParseGeoPoint>>)
                            status.get("wardBoundaryList");
                    if (wardBoundaryList != null && !wardBoundaryList.isEmpty()) {
                        Gson gson = new Gson();
                        String wardBoundaryListStr = gson.toJson(Utils.getWorkAreaBoundariesLatLngList(wardBoundaryList));
                        defaultEditor.putString("backup_work_area_ward_boundary_list", wardBoundaryListStr);
                    }
                } catch (ClassCastException ex) {
                    // wardBoundaryList is not in the expected form. Ignore this part.
                }
            }
            else {
                Gson gson = new Gson();
                // The raw list is converted to LatLng points before Gson turns it into a JSON
                // string.
                ArrayList workAreaPointList = (ArrayList) status.get("workAreaPointList");
                String workAreaPointListJson = gson.toJson(Utils.getWorkAreaLatLngPointList(workAreaPointList));
                defaultEditor.putString("backup_work_area_point_list", workAreaPointListJson);
            }

            // Setup Push Notification Channel for a Worker
            if (workerType.equals("POL")) {
                ParsePush.subscribeInBackground("politician");
            }
            else if (workerType.equals("PWK")) {
                ParsePush.subscribeInBackground("party_worker");
            }

            // Set other defaults
            defaultEditor.putBoolean("settings_worker_notify_new_public_support", true);
            defaultEditor.putBoolean("settings_notify_new_activity_nearby", true);
            defaultEditor.putLong("settings_worker_reminder_issue_mr_pending",
                    Constants.WEEK_IN_MS);

            if (Utils.isFacebookPublishPermissionAvailable()) {
                defaultEditor.putString("settings_worker_facebook_share", "yes");
                defaultEditor.putBoolean("settings_worker_auto_fb_publish_my_new_activity", true);
                defaultEditor.putBoolean("settings_worker_auto_fb_publish_issue_resolution_approved", true);
            }
            else {
                defaultEditor.putString("settings_worker_facebook_share", "unknown");
                defaultEditor.putBoolean("settings_worker_auto_fb_publish_my_new_activity", false);
                defaultEditor.putBoolean("settings_worker_auto_fb_publish_issue_resolution_approved", false);
            }

            // Populate initial Local User's Public Profile Data
            safeInsertProfileInLocal(publicProfile);

            // Populate Local Party Data
            insertOrUpdatePartyInLocal(party);
        }
        else if (workerType.equals("COM")) {
            // Setup Push Notification Channel for a Common Citizen
            ParsePush.subscribeInBackground("common_citizen");
            defaultEditor.putBoolean("settings_public_notify_new_issue_nearby", true);
            defaultEditor.putBoolean("settings_notify_new_activity_nearby", true);
            defaultEditor.putBoolean("settings_public_notify_nearby_issue_resolved", true);
        }

        // Save some more User data in preferences
        ParseGeoPoint homeGeoPoint = (ParseGeoPoint) status.get("homeLocation");
        if (homeGeoPoint != null) {
            defaultEditor.putLong("backup_home_latitude", Double.doubleToLongBits(homeGeoPoint.getLatitude()));
            defaultEditor.putLong("backup_home_longitude", Double.doubleToLongBits(homeGeoPoint.getLongitude()));
            defaultEditor.putString("backup_home_ward_id", (String) status.get("homeWardId"));
            defaultEditor.putString("backup_home_ward_name", (String) status.get("homeWardName"));
            defaultEditor.putString("backup_home_ward_number", (String) status.get("homeWardNumber"));
            defaultEditor.putString("backup_home_ward_mc_id", (String) status.get("homeMunicipalCorpId"));
            defaultEditor.putString("backup_home_ward_mc_name", (String) status.get("homeMunicipalCorpName"));
            defaultEditor.putString("backup_home_ward_mc_acronym", (String) status.get("homeMunicipalCorpAcronym"));
            defaultEditor.putString("backup_home_ward_city_id", (String) status.get("homeCityId"));
            defaultEditor.putString("backup_home_ward_city_name", (String) status.get("homeCityName"));
            try {
                ArrayList<ArrayList<ParseGeoPoint>> homeWardBoundaryList = (ArrayList<ArrayList<ParseGeoPoint>>)
                        status.get("homeWardBoundaryList");
                if (homeWardBoundaryList != null && !homeWardBoundaryList.isEmpty()) {
                    Gson gson = new Gson();
                    String homeWardBoundaryListStr = gson.toJson(Utils.getWorkAreaBoundariesLatLngList(homeWardBoundaryList));
                    defaultEditor.putString("backup_home_ward_boundary_list", homeWardBoundaryListStr);
                }
            } catch (ClassCastException ex) {
                // homeWardBoundaryList is not in the expected form. Ignore this part.
            }
        }

        // Finally update setup status in local preferences
        defaultEditor.putBoolean("setup_done_v7", (Boolean) status.get("setupDone"));
        defaultEditor.putString("setup_stage_v7", (String) status.get("setupStage"));
        defaultEditor.apply();
    }

    /**
     * Checks for an existing row with this objectId and inserts only when the cursor is empty. An
     * existing row is never updated here, even if the server data is newer. A null cursor inserts
     * nothing.
     */
    private void safeInsertProfileInLocal(PublicProfile profile) {
        // Insert one time only in the Local Profiles Table
        Cursor mCursor = getContentResolver().query(PublicProfile.CONTENT_URI,
                new String[]{"objectId"},
                "objectId" + "=?",
                new String[]{profile.getObjectId()},
                null);

        if (mCursor != null && !mCursor.moveToFirst()) {
            // The objectId is not present in the local DB yet
            ContentValues profileValues = new ContentValues();
            profileValues.put("objectId", profile.getObjectId());
            profileValues.put("profileName", profile.getProfileName());
            profileValues.put("profileDisplayName", profile.getProfileDisplayName());
            profileValues.put("profilePic", profile.getProfilePic());
            profileValues.put("profilePicThumb", profile.getProfilePicThumb());
            profileValues.put("profileCoverPic", profile.getProfileCoverPic());
            profileValues.put("version", profile.getVersion());
            getContentResolver().insert(PublicProfile.CONTENT_URI, profileValues);
        }
        if (mCursor != null) {
            mCursor.close();
        }
    }

    /**
     * Inserts the party if no row matches its objectId, or updates the matching row if the
     * incoming version is higher. For example, a local version 2 and an incoming 3 updates the row
     * at CONTENT_URI plus "/_id". An incoming 0, from a missing version, never replaces a row that
     * already exists. A null cursor does nothing.
     */
    private void insertOrUpdatePartyInLocal(PartyFeed party) {
        // Insert or update the party in the Local Parties Table
        Cursor mCursor = getContentResolver().query(PartyFeed.CONTENT_URI,
                new String[]{"_id", "objectId", "version"},
                "objectId" + "=?",
                new String[]{party.getObjectId()},
                null);

        if (mCursor != null) {
            ContentValues partyValues = new ContentValues();
            partyValues.put("objectId", party.getObjectId());
            partyValues.put("partyName", party.getPartyName());
            partyValues.put("partyCode", party.getPartyCode());
            partyValues.put("symbolThumb", party.getSymbolThumb());
            partyValues.put("version", party.getVersion());

            if (!mCursor.moveToFirst()) {
                // Insert party as it's not present already in local DB
                getContentResolver().insert(PartyFeed.CONTENT_URI, partyValues);
            }
            else {
                // Update existing database values only if the version obtained in new feed is newer/greater
                int currentVersion = mCursor.getInt(mCursor.getColumnIndex("version"));
                // An equal version also skips the update, so repeating a restore does not rewrite
                // the row.
                if (currentVersion < party.getVersion()) {
                    Uri updateUri = PartyFeed.CONTENT_URI.buildUpon().appendPath(
                            Integer.toString(mCursor.getInt(mCursor.getColumnIndex("_id")))).build();
                    getContentResolver().update(updateUri, partyValues, null, null);
                }
            }
            mCursor.close();
        }
    }

    /**
     * The dialog cannot be cancelled, so OK, which calls finish(), is the only way out.
     */
    private void showDialogToFinish(int titleId, int messageId) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(titleId);
        alert.setMessage(messageId);
        alert.setCancelable(false);
        alert.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        alert.show();
    }

    /**
     * Uses replace plus addToBackStack, so back returns to the previous step. Fields already set
     * from later steps keep their values until those steps report again.
     */
    private void navigateToFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Each request code resumes its own action. A denial that the system will no longer prompt for
     * falls through to forcePermissionGrantRequest.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant resumes the action that was waiting for it.
        switch (requestCode) {
            case Constants.PERMISSION_PHONE_STATE_REQUEST_CODE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Utils.setupCurrentInstallation(this);
                }
                else {
                    // Never ask again selected (or) device policy prohibits the app from having that permission,
                    // so force a grant request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])){
                        Utils.forcePermissionGrantRequest(this, R.string.permission_rationale_force_telephone_device_registration);
                    }
                }
                // A restored user goes on to Home once answered
                if (getSharedPreferences("com.elletia.sharedPref", Context.MODE_PRIVATE).getBoolean("setup_done_v7", false)) {
                    startActivity(homeIntent);
                    finish();
                }
                break;

            // Storage granted after the camera option was chosen, so the camera capture starts
            // now.
            case Constants.PERMISSION_EXT_STORAGE_CAMERA_REQUEST_CODE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    attachCameraImage();
                }
                else {
                    // Never ask again selected (or) device policy prohibits the app from having that permission,
                    // so force a grant request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])){
                        Utils.forcePermissionGrantRequest(this, R.string.permission_rationale_force_storage_media);
                    }
                }
                break;

            // Storage granted after the gallery option was chosen, so the gallery picker opens
            // now.
            case Constants.PERMISSION_EXT_STORAGE_GALLERY_REQUEST_CODE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    attachGalleryImage();
                }
                else {
                    // Never ask again selected (or) device policy prohibits the app from having that permission,
                    // so force a grant request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])){
                        Utils.forcePermissionGrantRequest(this, R.string.permission_rationale_force_storage_media);
                    }
                }
                break;

            default:
                break;
        }
    }
}
