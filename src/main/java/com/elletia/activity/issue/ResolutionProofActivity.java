package com.elletia.activity.issue;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.fragment.util.MediaGridFragment;
import com.elletia.util.Constants;
import com.elletia.util.ParseSessionErrorHandler;
import com.elletia.util.Utils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A worker's proof or progress photos for one issue (com.elletia.contentType "proof" or
 * "progress"), started from the workers tab with the issue's objectId, the worker's name and the
 * URLs of the photos so far. In view mode it shows them; in edit mode (the worker's own row) the
 * worker adds, replaces and removes photos, and save uploads the new ones and stores the whole
 * list through the cloud function addResolutionProof, which takes the worker from the session.
 */
public class ResolutionProofActivity extends AppCompatActivity {

    /**
     * Shared with the grid's adapter: the server's URLs, then the paths of photos added here.
     */
    private final List<String> thumbList = new ArrayList<>();
    private IssuePhotoPicker photoPicker;
    private SaveProofTask saveProofTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resolution_proof);
        Intent intent = getIntent();
        ArrayList<String> urlList = intent.getStringArrayListExtra("com.elletia.resolutionproof.urlList");
        // A missing list starts the screen with no photos.
        if (urlList != null) thumbList.addAll(urlList);
        // The picker and the grid work on this same list, so the picker is built only after the
        // list is filled.
        photoPicker = new IssuePhotoPicker(this, thumbList);

        View customNav = Utils.setupCustomToolbar(this, R.layout.actionbar_resolution_proof).getCustomView();
        customNav.findViewById(R.id.actionbar_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) customNav.findViewById(R.id.actionbar_text_title)).setText(getString(
                "proof".equals(intent.getStringExtra("com.elletia.contentType"))
                        ? R.string.resolution_proof_title_proof : R.string.resolution_proof_title_progress,
                intent.getStringExtra("com.elletia.resolutionproof.workerName")));
        // Only edit mode shows add photo and save. Any other mode is view only.
        if ("com.elletia.pagemode.edit".equals(intent.getStringExtra("com.elletia.pagemode"))) {
            View addPhotoV = customNav.findViewById(R.id.actionbar_btn_add_photo);
            addPhotoV.setVisibility(View.VISIBLE);
            addPhotoV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    photoPicker.showPicker(-1);
                }
            });
            View saveV = customNav.findViewById(R.id.actionbar_btn_save);
            saveV.setVisibility(View.VISIBLE);
            saveV.setOnClickListener(saveClickListener);
        }

        // After a recreation the fragment manager restores the grid itself. Adding another here
        // would stack a second grid.
        if (savedInstanceState == null) {
            MediaGridFragment gridFragment = new MediaGridFragment();
            gridFragment.setArguments(MediaGridFragment.createBundle("proof"));
            getSupportFragmentManager().beginTransaction().add(R.id.resolution_proof_grid_container, gridFragment).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.gaSendScreenName(((ElleTia) getApplication()).getDefaultTracker(), getClass().getName(),
                Constants.PREFIX_ACTIVITY);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The grid shows its empty text on resume only in NewIssueActivity; a refresh shows it
        // here too.
        refreshPhotos();
    }

    @Override
    protected void onDestroy() {
        // A save still running is dropped along with its progress dialog.
        if (saveProofTask != null && saveProofTask.cancel(true) && Utils.pdia != null) Utils.pdia.dismiss();
        super.onDestroy();
    }

    /**
     * The pagemode and contentType extras, which pick the grid's empty text.
     */
    public Intent getBundleForEmptyText() {
        return getIntent();
    }

    /**
     * The grid's adapter reads and shows this list directly.
     */
    public List<String> getThumbList() {
        return thumbList;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        photoPicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (photoPicker.onActivityResult(requestCode, resultCode, data)) refreshPhotos();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (photoPicker.onContextItemSelected(item)) {
            refreshPhotos();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void refreshPhotos() {
        ((MediaGridFragment) getSupportFragmentManager().findFragmentById(R.id.resolution_proof_grid_container))
                .adapterRefresh();
    }

    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Utils.isNetworkAvailable(ResolutionProofActivity.this)) {
                Utils.showMessage(ResolutionProofActivity.this, R.string.no_network_title, R.string.no_network_message);
                return;
            }
            // A save that is still running is cancelled before a new one starts.
            if (saveProofTask != null) saveProofTask.cancel(true);
            saveProofTask = new SaveProofTask();
            saveProofTask.execute();
        }
    };

    /**
     * Uploads each new photo as a ParseFile, then sends addResolutionProof {issueId,
     * imageProofList (the new files), oldImageUrlList (the server URLs kept)}; the server's list
     * becomes exactly these.
     */
    private class SaveProofTask extends AsyncTask<Void, Void, ParseException> {

        @Override
        protected void onPreExecute() {
            Utils.showProgressDialog(ResolutionProofActivity.this, R.string.progressbar_title_save,
                    R.string.please_wait_under_process, false);
        }

        @Override
        protected ParseException doInBackground(Void... params) {
            ArrayList<ParseFile> imageProofList = new ArrayList<>();
            ArrayList<String> oldImageUrlList = new ArrayList<>();
            try {
                for (String url : thumbList) {
                    // Only server URLs start with http, https included. Anything else is a local
                    // path that still has to be uploaded.
                    if (url.startsWith("http")) {
                        oldImageUrlList.add(url);
                    } else {
                        // Uploads run one at a time in list order. A failure stops the loop, and
                        // addResolutionProof is then not called.
                        ParseFile proofFile = new ParseFile("imageProof.jpg", Utils.convertFileToByteArray(url));
                        proofFile.save();
                        imageProofList.add(proofFile);
                    }
                }
                HashMap<String, Object> requestMap = new HashMap<>();
                // The issueId comes from the intent that started the screen.
                requestMap.put("issueId", getIntent().getStringExtra("com.elletia.issueid"));
                requestMap.put("imageProofList", imageProofList);
                requestMap.put("oldImageUrlList", oldImageUrlList);
                ParseCloud.callFunction(Constants.ADD_RESOLUTION_PROOF_FUNCTION, requestMap);
                return null;
            } catch (ParseException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(ParseException e) {
            // The dialog is dismissed on success and on failure alike.
            Utils.pdia.dismiss();
            if (e == null) {
                setResult(RESULT_OK);
                finish();
            } else {
                // Session errors get their own handling first, and the general error message is
                // shown in either case.
                ParseSessionErrorHandler.handleParseError(e, ResolutionProofActivity.this);
                Utils.showCommonErrorMessage(ResolutionProofActivity.this);
            }
        }
    }
}
