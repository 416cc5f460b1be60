package com.elletia.activity.issue;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.elletia.R;
import com.elletia.action.photo.PhotoActionHelper;
import com.elletia.util.Constants;
import com.elletia.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The photo list behind the MediaGridFragment of NewIssueActivity and ResolutionProofActivity:
 * adds a photo from the camera or the gallery, and replaces or removes one through the grid's
 * context menu. The list holds http URLs of photos already on the server and paths of new local
 * ones; a new photo goes in as a copy scaled down for upload. The host passes its activity
 * results, permission results and context item selections on here, and refreshes the grid when a
 * call returns true.
 */
class IssuePhotoPicker {

    private static final float PHOTO_MAX_WIDTH = 612f;
    private static final float PHOTO_MAX_HEIGHT = 459f;

    private final Activity activity;
    private final List<String> photoList;
    private String cameraFilePath;
    /**
     * The position that the next picked photo replaces, or -1 to add it at the end.
     */
    private int replacePosition = -1;

    IssuePhotoPicker(Activity activity, List<String> photoList) {
        this.activity = activity;
        this.photoList = photoList;
    }

    /**
     * Offers the camera and the gallery. The storage permission is asked for first when missing,
     * with the request codes for camera (3) and gallery (4), and a grant goes on to the pick.
     */
    void showPicker(int position) {
        replacePosition = position;
        CharSequence[] items = {activity.getString(R.string.add_picture_via_camera),
                activity.getString(R.string.add_picture_via_gallery)};
        new AlertDialog.Builder(activity).setTitle(R.string.select_picture_dialog_title)
                .setIcon(R.drawable.ic_dialog_camera_dark)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int permissionCode = (which == 0) ? Constants.PERMISSION_EXT_STORAGE_CAMERA_REQUEST_CODE
                                : Constants.PERMISSION_EXT_STORAGE_GALLERY_REQUEST_CODE;
                        if (Utils.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            pick(permissionCode);
                        } else {
                            Utils.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    R.string.permission_rationale_storage_media, permissionCode);
                        }
                    }
                }).show();
    }

    private void pick(int permissionCode) {
        if (permissionCode == Constants.PERMISSION_EXT_STORAGE_CAMERA_REQUEST_CODE) {
            try {
                // The camera writes into this file and returns only the request code.
                File photoFile = PhotoActionHelper.setUpPhotoFile(activity);
                cameraFilePath = photoFile.getAbsolutePath();
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                activity.startActivityForResult(takePictureIntent, Constants.CAMERA_IMAGE_REQUEST_CODE);
            } catch (IOException e) {
                Utils.showCommonErrorMessage(activity);
            }
        } else {
            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryIntent.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(galleryIntent,
                    activity.getString(R.string.select_picture_dialog_title)), Constants.GALLERY_IMAGE_REQUEST_CODE);
        }
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != Constants.PERMISSION_EXT_STORAGE_CAMERA_REQUEST_CODE
                && requestCode != Constants.PERMISSION_EXT_STORAGE_GALLERY_REQUEST_CODE) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pick(requestCode);
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
            // "Don't ask again" was checked, so only the app settings can grant it now.
            Utils.forcePermissionGrantRequest(activity, R.string.permission_rationale_force_storage_media);
        }
    }

    /**
     * Puts the photo taken or picked into the list; true when the list changed.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return false;
        String path;
        if (requestCode == Constants.GALLERY_IMAGE_REQUEST_CODE) {
            path = Utils.getGalleryImageFilePath(activity, data.getData());
        } else if (requestCode == Constants.CAMERA_IMAGE_REQUEST_CODE) {
            path = cameraFilePath;
        } else {
            return false;
        }
        if (path != null) path = PhotoActionHelper.resizeBitmap(activity, path, PHOTO_MAX_WIDTH, PHOTO_MAX_HEIGHT);
        if (path == null) {
            Utils.showCommonErrorMessage(activity);
            return false;
        }
        if (replacePosition >= 0 && replacePosition < photoList.size()) photoList.set(replacePosition, path);
        else photoList.add(path);
        return true;
    }

    /**
     * Handles the grid's replace and remove items for the long-pressed photo; true when the item
     * was one of them.
     */
    boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_replace && item.getItemId() != R.id.menu_remove) return false;
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        if (item.getItemId() == R.id.menu_replace) showPicker(position);
        else photoList.remove(position);
        return true;
    }
}
