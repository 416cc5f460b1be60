/*
 * Lets a signed-in worker edit their profile and save it to the server. The save button's listener
 * checks the hosted form, reads each field into a parameter map and hands it to SaveProfileTask.
 * That task runs off the UI thread: it uploads any picked picture, calls the cloud function, then
 * writes the server's reply and the sent values into shared preferences. Picking a picture goes
 * through showImagePicker, a storage permission check, then attachCameraImage or
 * attachGalleryImage, and onActivityResult passes the file path back to the fragment. The
 * fragment, the preferences, the request codes and photoPath are fields that these steps share.
 */
package com.elletia.activity.profile;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.action.photo.PhotoActionHelper;
import com.elletia.fragment.profile.EditWorkerProfileDetailFragment;
import com.elletia.util.Constants;
import com.elletia.util.ParseSessionErrorHandler;
import com.elletia.util.Utils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * A worker edits their public profile. Started for a result by the profile screen with no extras;
 * it hosts EditWorkerProfileDetailFragment, which fills its form from the "backup_" preferences
 * and reports a chosen party here. Saving sends the form through the cloud function
 * updateWorkerProfile, writes the returned profile back into those preferences and returns
 * RESULT_OK.
 */
public class EditProfileActivity extends AppCompatActivity
        implements EditWorkerProfileDetailFragment.WorkerProfileDetailChangeListener {

    /**
     * Position in the designation spinner gives the position code; 0 is "NA", odd positions are
     * aspiring ("ASP") and even ones sitting ("SIT").
     */
    private static final String[] DESIGNATION_CODES = {"NA", "LOC", "LOC", "MLA", "MLA", "MP", "MP"};

    /**
     * Found again in the fragment manager after recreation, so the save listener and the result
     * handlers reach the form that is on screen.
     */
    private EditWorkerProfileDetailFragment fragment;
    /**
     * Read for the fields the form leaves unchanged, and written by SaveProfileTask after a
     * successful save.
     */
    private SharedPreferences pref;
    private Tracker mTracker;

    // The party chosen in the fragment's picker; null keeps the current one
    private String partyId;

    // The picker's request codes, kept for the permission result and the activity result
    private int cameraRequestCode, galleryRequestCode;
    /**
     * Set before the camera starts, because the camera writes into this file and its result names
     * no path; onActivityResult reads it back.
     */
    private String photoPath;

    /**
     * Builds the map with the key names updateWorkerProfile reads. An invalid form stops here,
     * before any analytics event or network call.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!fragment.isFormValid()) return;

            // The label carries the profile id stored by the last save, which is null if no
            // profile id has been stored yet.
            Utils.gaSendEvent(mTracker, getString(R.string.ga_event_category_profile),
                    getString(R.string.ga_event_action_edit),
                    getString(R.string.ga_event_label_profile, pref.getString("backup_profile_id", null)), null);

            HashMap<String, Object> params = new HashMap<String, Object>();
            // First and last name are joined by one space and runs of spaces are collapsed, so
            // "Ana " + " " + "Diaz" becomes "Ana Diaz".
            params.put("profileName", Utils.removeExtraSpaces(fragment.firstNameInputV.getText().toString()
                    + " " + fragment.lastNameInputV.getText().toString()));
            params.put("displayName", fragment.displayNameInputV.getText().toString().toLowerCase());
            // Gender and birth year have spinners only while they are unset.
            params.put("gender", fragment.genderSpinnerV.getVisibility() == View.VISIBLE
                    ? fragment.genderSpinnerV.getSelectedItem().toString().toLowerCase()
                    : pref.getString("backup_user_gender", null));
            // With the spinner hidden, the stored year is sent, or 0 when none is stored.
            params.put("birthYear", fragment.birthYearSpinnerV.getVisibility() == View.VISIBLE
                    ? Integer.parseInt(fragment.birthYearSpinnerV.getSelectedItem().toString())
                    : pref.getInt("backup_user_birthyear", 0));
            params.put("officeAddress", fragment.officeAddressInputV.getText().toString());
            params.put("officeEmail", fragment.officeEmailInputV.getText().toString());
            String officePhone = fragment.officePhoneInputV.getText().toString();
            // The phone is sent as a number and left out when empty; SaveProfileTask then removes
            // the stored phone.
            if (!TextUtils.isEmpty(officePhone)) params.put("officePhone", Long.parseLong(officePhone));
            // The code is the entry value at the spinner's position, so that array must list its
            // values in the same order as the spinner's entries.
            params.put("qualificationCode", getResources().getStringArray(R.array.qualification_entry_values)
                    [fragment.qualificationSpinnerV.getSelectedItemPosition()]);
            int designation = fragment.designationSpinnerV.getSelectedItemPosition();
            params.put("currentExtPositionCode", DESIGNATION_CODES[designation]);
            // Traced: position 3 gives "MLA" with "ASP", position 4 gives "MLA" with "SIT", and
            // position 0 gives "NA" for both.
            params.put("currentExtPositionStatusCode", designation == 0 ? "NA" : (designation % 2 == 1 ? "ASP" : "SIT"));
            // Only a sitting position has an election year, kept as 1 January of that year.
            if (designation > 0 && designation % 2 == 0) {
                // Month 0 is January, so a chosen year of 2014 gives local midnight on 1 January
                // 2014.
                params.put("currentExtPositionElectedDate", new GregorianCalendar(
                        Integer.parseInt(fragment.designationYearSpinnerV.getSelectedItem().toString()), 0, 1).getTime());
            }
            // With no party picked in this session, the stored party id is sent again so the
            // server keeps it.
            params.put("partyId", partyId != null ? partyId : pref.getString("backup_party_id", null));

            // The task adds profilePic to this same map and later reads the sent values back from
            // it.
            new SaveProfileTask().execute(params);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        pref = getSharedPreferences("com.elletia.sharedPref", Context.MODE_PRIVATE);
        mTracker = ((ElleTia) getApplication()).getDefaultTracker();

        // Replaces the title with a custom bar. Its back button closes without setting a result,
        // so the caller gets RESULT_CANCELED.
        View actionView = Utils.setupCustomActionBar(this, R.layout.actionbar_profile_edit).getCustomView();
        ((TextView) actionView.findViewById(R.id.actionbar_text_title)).setText(R.string.edit_profile_title);
        actionView.findViewById(R.id.actionbar_btn_next).setOnClickListener(saveClickListener);
        actionView.findViewById(R.id.actionbar_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The fragment is added only on a fresh start; after recreation the manager has restored
        // it, and adding it again would put a second form in the container.
        if (savedInstanceState == null) {
            fragment = new EditWorkerProfileDetailFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.edit_profile_container, fragment).commit();
        } else {
            fragment = (EditWorkerProfileDetailFragment) getSupportFragmentManager().findFragmentById(R.id.edit_profile_container);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.gaSendScreenName(mTracker, getClass().getName(), "act");
    }

    @Override
    public void setWorkerPartyId(String strPartyId) {
        // Held until save, where it takes the place of the stored party id.
        partyId = strPartyId;
    }

    // The name, code, symbol and version come back in updateWorkerProfile's result.
    @Override
    public void setWorkerPartyName(String strPartyName) {
    }

    @Override
    public void setWorkerPartyCode(String strPartyCode) {
    }

    @Override
    public void setWorkerPartySymbolThumbUrl(String strPartySymbolThumb) {
    }

    @Override
    public void setWorkerPartyVersion(int intPartyVersion) {
    }

    /**
     * Offers the camera or the gallery; the picture comes back to the fragment's setPicture with
     * the request code of the source used (the avatar passes 4 and 3).
     */
    public void showImagePicker(String title, int cameraCode, int galleryCode) {
        // Remembered so onActivityResult can tell which source answered, and so the pick can start
        // again after the permission is granted.
        cameraRequestCode = cameraCode;
        galleryRequestCode = galleryCode;

        CharSequence[] items = new CharSequence[]{getString(R.string.add_picture_via_camera),
                getString(R.string.add_picture_via_gallery)};
        new AlertDialog.Builder(this).setTitle(title).setIcon(R.drawable.ic_dialog_camera_dark)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The camera and gallery permission codes resume the pick once granted.
                        if (!Utils.checkPermission(EditProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // Item 0 in the list is the camera and item 1 the gallery. Without the
                            // storage permission, nothing opens until onRequestPermissionsResult.
                            Utils.requestPermission(EditProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    R.string.permission_rationale_storage_media, i == 0
                                            ? Constants.PERMISSION_EXT_STORAGE_CAMERA_REQUEST_CODE
                                            : Constants.PERMISSION_EXT_STORAGE_GALLERY_REQUEST_CODE);
                        } else if (i == 0) {
                            attachCameraImage();
                        } else {
                            attachGalleryImage();
                        }
                    }
                }).show();
    }

    private void attachCameraImage() {
        try {
            // If the file cannot be created, an error dialog is shown and the camera is not
            // started.
            File photoFile = PhotoActionHelper.setUpPhotoFile(this);
            photoPath = photoFile.getAbsolutePath();
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the full picture into the given file instead of returning it,
            // which is why photoPath is kept.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(takePictureIntent, cameraRequestCode);
        } catch (IOException e) {
            Utils.showCommonErrorMessage(this);
        }
    }

    private void attachGalleryImage() {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");
        // The chooser lets the user pick which app supplies the image; its result comes back under
        // the gallery request code.
        startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.select_picture_dialog_title)),
                galleryRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and results under any other request code are ignored.
        if (resultCode == RESULT_OK && (requestCode == cameraRequestCode || requestCode == galleryRequestCode)) {
            // A gallery Uri is turned into a file path, which is null when the item is not a local
            // file; in that case the fragment gets nothing.
            String path = (requestCode == cameraRequestCode) ? photoPath
                    : Utils.getGalleryImageFilePath(this, data.getData());
            // The request code tells the fragment which of its pictures the path belongs to.
            if (path != null) fragment.setPicture(path, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == Constants.PERMISSION_EXT_STORAGE_CAMERA_REQUEST_CODE
                || requestCode == Constants.PERMISSION_EXT_STORAGE_GALLERY_REQUEST_CODE) {
            // An empty result array (an interrupted request) counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == Constants.PERMISSION_EXT_STORAGE_CAMERA_REQUEST_CODE) attachCameraImage(); else attachGalleryImage();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                Utils.forcePermissionGrantRequest(this, R.string.permission_rationale_force_storage_media);
            }
        }
    }

    /**
     * Uploads a newly picked picture, calls updateWorkerProfile and stores the saved profile in
     * the "backup_" preferences that the form and the profile screen read. Returns the failure,
     * or null.
     */
    private class SaveProfileTask extends AsyncTask<HashMap<String, Object>, Void, ParseException> {

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user cannot act on the form while the save runs; the dialog
            // is kept in Utils.pdia for onPostExecute.
            Utils.showProgressDialog(EditProfileActivity.this, R.string.one_moment_please_title,
                    R.string.please_wait_under_process, false);
        }

        @Override
        protected ParseException doInBackground(HashMap<String, Object>... params) {
            // The map built by saveClickListener; values read back below come from it.
            HashMap<String, Object> callParams = params[0];
            try {
                // A file is uploaded only when the form holds a picture path; otherwise profilePic
                // is left out of the call.
                String profilePicPath = fragment.getProfilePicUrl();
                if (!TextUtils.isEmpty(profilePicPath)) {
                    // The file is saved, blocking this thread, before the cloud call, so that the
                    // call can carry it.
                    ParseFile profilePic = new ParseFile("original", Utils.convertFileToByteArray(profilePicPath));
                    profilePic.save();
                    callParams.put("profilePic", profilePic);
                }

                // Blocks until the server answers. A ParseException from here or from the picture
                // upload goes to the catch below.
                HashMap<String, Object> result = ParseCloud.callFunction("updateWorkerProfile", callParams);

                SharedPreferences.Editor editor = pref.edit();
                // Server-side values (ids, picture URLs, versions, party details) come from the
                // reply.
                editor.putString("backup_profile_id", (String) result.get("profileId"));
                editor.putString("backup_profile_name", (String) result.get("profileName"));
                editor.putString("backup_display_name", (String) result.get("displayName"));
                editor.putString("backup_profile_pic", (String) result.get("profilePicUrl"));
                editor.putString("backup_profile_thumb", (String) result.get("profileThumbUrl"));
                editor.putString("backup_profile_cover", (String) result.get("profileCoverUrl"));
                editor.putInt("backup_profile_version", (Integer) result.get("profileVersion"));
                editor.putString("backup_party_id", (String) result.get("partyId"));
                editor.putString("backup_party_name", (String) result.get("partyName"));
                editor.putString("backup_party_code", (String) result.get("partyCode"));
                editor.putString("backup_party_symbol_thumb", (String) result.get("partyThumbUrl"));
                // The reply may carry no party version; 0 is stored then.
                editor.putInt("backup_party_version", result.get("partyVersion") != null ? (Integer) result.get("partyVersion") : 0);

                // Fields the reply does not return are stored as they were sent, so the form shows
                // them next time.
                editor.putString("backup_user_gender", (String) callParams.get("gender"));
                editor.putInt("backup_user_birthyear", (Integer) callParams.get("birthYear"));
                editor.putString("backup_office_address", (String) callParams.get("officeAddress"));
                editor.putString("backup_office_email", (String) callParams.get("officeEmail"));
                // Removing the key, instead of leaving it, means a cleared phone shows as empty
                // next time and not as the old number.
                if (callParams.containsKey("officePhone")) {
                    editor.putLong("backup_office_phone", (Long) callParams.get("officePhone"));
                } else {
                    editor.remove("backup_office_phone");
                }
                editor.putString("backup_qualification", (String) callParams.get("qualificationCode"));
                editor.putString("backup_current_designation", (String) callParams.get("currentExtPositionCode"));
                editor.putString("backup_current_designation_status", (String) callParams.get("currentExtPositionStatusCode"));
                // Only sitting positions carry an election date, so any other position drops the
                // stored one.
                if (callParams.containsKey("currentExtPositionElectedDate")) {
                    editor.putLong("backup_current_dsg_year_elected", ((Date) callParams.get("currentExtPositionElectedDate")).getTime());
                } else {
                    editor.remove("backup_current_dsg_year_elected");
                }
                // Updates the in-memory preferences at once and writes to disk later, so the
                // profile screen reads the new values as soon as it gets RESULT_OK.
                editor.apply();
                return null;
            } catch (ParseException e) {
                // Returned instead of thrown, so onPostExecute can handle it on the UI thread.
                return e;
            }
        }

        /**
         * A display name refused by the server (935 invalid, 936 taken) is shown on its field.
         */
        @Override
        protected void onPostExecute(ParseException e) {
            // Dismissed on both outcomes before any error dialog or field error is shown.
            Utils.pdia.dismiss();

            if (e == null) {
                setResult(RESULT_OK);
                finish();
                return;
            }
            // The shared handler sees every failure first; display-name codes are then read from
            // the JSON in the message.
            ParseSessionErrorHandler.handleParseError(e, EditProfileActivity.this);
            ParseException pExc = Utils.getParseExcFromJSON(e.getMessage());
            if (pExc != null && pExc.getCode() == 936) {
                fragment.displayNameInputV.requestFocus();
                fragment.displayNameInputV.setError(getString(R.string.setup_profile_displayname_taken_message));
            } else if (pExc != null && pExc.getCode() == 935) {
                fragment.displayNameInputV.requestFocus();
                // 5 fills the number placeholder in the invalid-name message.
                fragment.displayNameInputV.setError(getString(R.string.setup_profile_displayname_invalid_message, 5));
            } else {
                // Any other failure gets the common error dialog, and the form stays open for
                // another try.
                Utils.showCommonErrorMessage(EditProfileActivity.this);
            }
        }
    }
}
