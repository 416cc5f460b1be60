/*
 * Collects the user's full name, display name and avatar during profile setup, then hands them to
 * the hosting activity. Each edit of the display name cancels any running check and starts a new
 * server availability check, which drives a spinner and a valid/rejected icon. Tapping Next
 * validates the form locally, runs the same cloud check with a blocking progress dialog, and on
 * success writes the values into the fragment's arguments bundle and passes that bundle to the
 * activity. The host must be a SetupProfileActivity implementing SetupPublicInfoFragmentListener.
 * The arguments must carry a role under ARG_ROLE.
 */
package com.elletia.fragment.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.login.SetupProfileActivity;
import com.elletia.util.Constants;
import com.elletia.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import java.util.HashMap;

public class SetupPublicInfoFragment extends Fragment {

    private AppCompatActivity parentActivity;
    private Tracker mTracker;

    private EditText fullNameV;
    private EditText displayNameV;

    private ImageView profilePicV;

    private TextView headerTitleV, headerDescV;
    private ProgressBar progressbarDisplayName;
    private ImageView displayNameValidIndicatorV;
    private View nextButton;
    /**
     * Holds at most one live availability check; each text change cancels the previous task before
     * starting a new one.
     */
    private CheckAvailabilityDisplayNameTask checkAvailDisplayNameTask;
    /**
     * Replaced on every Next tap, because an AsyncTask instance can only be executed once.
     */
    private NextClickTask nextClickTask;

    /**
     * Either an http(s) URL or a local file path; empty or null means no avatar, which makes Next
     * ask for confirmation first.
     */
    private String profilePicUrl;

    public SetupPublicInfoFragment() {
    }

    /**
     * The same bundle is later filled with the entered values and passed back to the activity, so
     * it must not be null and must carry ARG_ROLE.
     */
    public static SetupPublicInfoFragment newInstance(Bundle data) {
        SetupPublicInfoFragment setupPublicInfoFragment = new SetupPublicInfoFragment();
        setupPublicInfoFragment.setArguments(data);
        return setupPublicInfoFragment;
    }

    // region Lifecycle methods

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        //very first method called before onCreate
        parentActivity = (AppCompatActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Depends on onAttach having set parentActivity, and on the application object being
        // ElleTia.
        mTracker = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setup_profile_public_info_fragment, container, false);

        headerTitleV = v.findViewById(R.id.setup_role_text_header_title);
        headerDescV = v.findViewById(R.id.setup_role_text_header_desc);

        fullNameV = v.findViewById(R.id.setup_role_input_full_name);
        fullNameV.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Disallowed characters are stripped by fullNameFilter before the length cap applies, so
        // the cap counts only kept characters.
        fullNameV.setFilters(new InputFilter[]{fullNameFilter, new InputFilter.LengthFilter(Constants.MAX_FULL_NAME_LENGTH)});

        displayNameV = v.findViewById(R.id.setup_role_input_display_name);
        displayNameV.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Only letters and digits survive, and they are shown upper-cased; every reader lowercases
        // the text, so typing "ab_c1" displays "ABC1" and is checked as "abc1".
        displayNameV.setFilters(new InputFilter[]{displayNameFilter, new InputFilter.AllCaps(), new InputFilter.LengthFilter(Constants.MAX_DISPLAY_NAME_LENGTH)});
        // The watcher sees text after the filters have run, so it never gets removed characters.
        displayNameV.addTextChangedListener(displayNameWatcher);

        profilePicV = v.findViewById(R.id.setup_profile_image_avatar);
        // The picked image comes back through setProfilePic, which stores the path and redraws
        // this view.
        profilePicV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SetupProfileActivity) parentActivity).showImagePicker(getString(R.string.avatar_picker_title));
            }
        });

        progressbarDisplayName = v.findViewById(R.id.setup_profile_progress_display_name);
        displayNameValidIndicatorV = v.findViewById(R.id.setup_profile_image_display_name);

        nextButton = v.findViewById(R.id.next_button);
        nextButton.setOnClickListener(nextClickListener);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ParseUser user = ParseUser.getCurrentUser();
        // Only Facebook-linked users get the name and picture prefilled from the arguments; other
        // users start with empty fields.
        if (ParseFacebookUtils.isLinked(user)) {
            fullNameV.setText(getArguments().getString(SetupProfileActivity.ARG_FULL_NAME));
            profilePicUrl = getArguments().getString(SetupProfileActivity.ARG_PROFILE_PIC);
        }

        if (!TextUtils.isEmpty(profilePicUrl)) {
            if (!profilePicUrl.startsWith("http")) {
                ImageLoader.getInstance().displayImage("file://" + profilePicUrl, profilePicV);
            } else {
                ImageLoader.getInstance().displayImage(profilePicUrl, profilePicV);
            }
        }

        // A missing ARG_ROLE throws a NullPointerException here; roles other than the two matched
        // keep the layout's default header text.
        if (getArguments().getString(SetupProfileActivity.ARG_ROLE).equals("POL")) {
            headerTitleV.setText(R.string.setup_profile_text_role_title_pol);
            headerDescV.setText(R.string.setup_profile_text_role_subtitle_pol);
        } else if (getArguments().getString(SetupProfileActivity.ARG_ROLE).equals("PWK")) {
            headerTitleV.setText(R.string.setup_profile_text_role_title_pw);
            headerDescV.setText(R.string.setup_profile_text_role_subtitle_pw);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen reports it again.
        Utils.gaSendScreenName(mTracker, getClass().getName(), "frag");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (profilePicV != null) {
            // Clears the image so the view stops referencing the loaded bitmap.
            profilePicV.setImageDrawable(null);
        }
        // Checks still running are dropped, so no result reaches this detached fragment or its
        // old activity; the Next check's progress dialog goes with it.
        if (nextClickTask != null && !nextClickTask.isCancelled() && nextClickTask.getStatus() == AsyncTask.Status.RUNNING) {
            nextClickTask.cancel(true);
            Utils.pdia.dismiss();
        }
        if (checkAvailDisplayNameTask != null) {
            // Cancelling a task that has already finished has no effect, so this is done without
            // checking its status.
            checkAvailDisplayNameTask.cancel(true);
        }
    }

    // endregion

    // region Listeners

    private View.OnClickListener displayNameValidClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(parentActivity, R.string.setup_profile_displayname_valid_message, Toast.LENGTH_LONG).show();
        }
    };

    private View.OnClickListener displayNameInvalidClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Utils.isNetworkAvailable(parentActivity)) {
                // The invalid-name explanation is shown only when online, since offline the check
                // may have failed for network reasons.
                Utils.showMessage(parentActivity, getString(R.string.setup_profile_displayname_invalid_title), getString(R.string.setup_profile_displayname_invalid_message, Constants.MIN_DISPLAY_NAME_LENGTH));
            } else {
                Utils.showMessage(parentActivity, R.string.no_network_title, R.string.no_network_message);
            }
        }
    };

    private View.OnClickListener displayNameTakenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(parentActivity, R.string.setup_profile_displayname_taken_message, Toast.LENGTH_LONG).show();
        }
    };

    private TextWatcher displayNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // A cancelled AsyncTask skips onPostExecute, so a slow reply for older text cannot
            // overwrite the indicator for newer text.
            if (checkAvailDisplayNameTask != null) {
                checkAvailDisplayNameTask.cancel(true);
            }

            // Both indicators stay hidden until a new check starts, and stay hidden if the text
            // fails the local rules below.
            displayNameValidIndicatorV.setVisibility(View.GONE);
            progressbarDisplayName.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(s)) {
                // Lowercasing is required because the pattern only accepts a-z, while the AllCaps
                // filter makes the text upper case.
                String displayName = s.toString().toLowerCase();
                // Only locally plausible names reach the server, e.g. "abc1" is checked, while
                // "1abc" or "a" start no task.
                if (matchDisplayNamePattern(displayName) && displayName.length() >= Constants.MIN_DISPLAY_NAME_LENGTH) {
                    checkAvailDisplayNameTask = new CheckAvailabilityDisplayNameTask();
                    checkAvailDisplayNameTask.execute(displayName);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (nextClickTask != null) {
                // A previous Next task still running is cancelled, so its result cannot reach the
                // screen.
                nextClickTask.cancel(true);
            }
            // Created before the dialog so the No button executes this very instance.
            nextClickTask = new NextClickTask();

            // With no avatar, Yes opens the picker and runs no check, and the user must tap Next
            // again; No continues without a picture.
            if (TextUtils.isEmpty(profilePicUrl)) {
                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(parentActivity);
                confirmDialog.setTitle(R.string.avatar_empty_confirm_title);
                confirmDialog.setMessage(R.string.avatar_empty_confirm_message);
                confirmDialog.setPositiveButton(R.string.caps_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface cDialog, int which) {
                        ((SetupProfileActivity) parentActivity).showImagePicker(getString(R.string.avatar_picker_title));
                    }
                });
                confirmDialog.setNegativeButton(R.string.caps_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface cDialog, int which) {
                        // The display name is read when No is tapped, not when Next was tapped.
                        nextClickTask.execute(displayNameV.getText().toString().toLowerCase());
                    }
                });
                confirmDialog.show();

            } else {
                nextClickTask.execute(displayNameV.getText().toString().toLowerCase());
            }
        }
    };

    private InputFilter fullNameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            boolean keepOriginal = true;
            // Copies only the allowed characters; returning null tells the EditText to keep the
            // source unchanged, e.g. typing "Jo3n" inserts "Jon".
            StringBuilder sb = new StringBuilder(end - start);
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isCharOrSpaceOrDot(c))
                    sb.append(c);
                else
                    keepOriginal = false;
            }
            if (keepOriginal)
                return null;
            else {
                // Spans from a spanned source are carried over to the filtered copy; a plain
                // source is returned as the bare builder.
                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(sb);
                    TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                    return sp;
                } else {
                    return sb;
                }
            }
        }

        private boolean isCharOrSpaceOrDot(char c) {
            // Accepts letters, Unicode space characters and the period, so names like "J. Smith"
            // pass.
            return Character.isLetter(c) || Character.isSpaceChar(c) || String.valueOf(c).equals(".");
        }
    };

    private InputFilter displayNameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            boolean keepOriginal = true;
            // Same scheme as fullNameFilter, but keeps only letters and digits.
            StringBuilder sb = new StringBuilder(end - start);
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isCharOrDigit(c))
                    sb.append(c);
                else
                    keepOriginal = false;
            }
            if (keepOriginal)
                return null;
            else {
                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(sb);
                    TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                    return sp;
                } else {
                    return sb;
                }
            }
        }
    };

    private class NextClickTask extends AsyncTask<String, Void, ParseException> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread; cancelling here means doInBackground and
            // onPostExecute never run, so the button listener and dialog are left untouched.
            if (!isFormValid()) {
                cancel(true);
                return;
            }
            // Detaching the listener blocks repeat taps while the check runs; onPostExecute
            // restores it.
            nextButton.setOnClickListener(null);
            Utils.showProgressDialog(parentActivity, R.string.please_wait, R.string.please_wait_under_process, true);
        }

        @Override
        protected ParseException doInBackground(String... params) {
            try {
                HashMap<String, Object> callParams = new HashMap<String, Object>();
                callParams.put("displayName", params[0]);
                // Success means the name is available; any rejection arrives as a thrown
                // ParseException.
                ParseCloud.callFunction("checkDisplayNameAvailable", callParams);
                // ^ We don't care about the result unless it was an error
                return null;
            } catch (ParseException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(ParseException e) {
            // The listener is restored before any message is shown, whatever the outcome.
            nextButton.setOnClickListener(nextClickListener);
            Utils.pdia.dismiss();

            // On failure the screen stays open; only a null exception moves on to the activity.
            if (e != null) {
                // The server's error is read from the JSON inside the message. Codes other than
                // invalid and taken only close the dialog.
                ParseException pExc = Utils.getParseExcFromJSON(e.getMessage());
                if (pExc != null) {
                    if (pExc.getCode() == Constants.PARSE_DISPLAY_NAME_INVALID) {
                        displayNameValidIndicatorV.setVisibility(View.VISIBLE);
                        displayNameValidIndicatorV.setBackgroundResource(R.drawable.ic_rejected);
                        displayNameValidIndicatorV.setOnClickListener(displayNameInvalidClickListener);
                        Utils.showMessage(parentActivity, getString(R.string.setup_profile_displayname_invalid_title), getString(R.string.setup_profile_displayname_invalid_message, Constants.MIN_DISPLAY_NAME_LENGTH));
                    } else if (pExc.getCode() == Constants.PARSE_DISPLAY_NAME_TAKEN) {
                        displayNameValidIndicatorV.setVisibility(View.VISIBLE);
                        displayNameValidIndicatorV.setBackgroundResource(R.drawable.ic_rejected);
                        displayNameValidIndicatorV.setOnClickListener(displayNameTakenClickListener);
                        Utils.showMessage(parentActivity, R.string.setup_profile_displayname_invalid_title, R.string.setup_profile_displayname_taken_message);
                    }
                }
                // The outer exception's own code is checked as well, so the invalid-name code can
                // reach the user both from the parsed JSON and from the exception itself.
                if (e.getCode() == Constants.PARSE_DISPLAY_NAME_INVALID) {
                    Utils.showMessage(parentActivity, getString(R.string.setup_profile_displayname_invalid_title), getString(R.string.setup_profile_displayname_invalid_message, Constants.MIN_DISPLAY_NAME_LENGTH));
                }
            } else {
                // Mutates the fragment's own arguments bundle, so the activity receives the role
                // together with these new values.
                Bundle data = getArguments();
                // The full name is passed as typed; the extra-space removal in isFormValid applies
                // only to validation.
                data.putString(SetupProfileActivity.ARG_FULL_NAME, fullNameV.getText().toString());
                data.putString(SetupProfileActivity.ARG_DISPLAY_NAME, displayNameV.getText().toString().toLowerCase());
                data.putString(SetupProfileActivity.ARG_PROFILE_PIC, profilePicUrl);
                ((SetupPublicInfoFragmentListener) parentActivity).onPublicInfoSetListener(data);
            }
            super.onPostExecute(e);
        }
    }

    private class CheckAvailabilityDisplayNameTask extends AsyncTask<String, Void, ParseException> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner replaces the icon while the server call runs.
            displayNameValidIndicatorV.setVisibility(View.GONE);
            progressbarDisplayName.setVisibility(View.VISIBLE);
        }

        @Override
        protected ParseException doInBackground(String... params) {
            HashMap<String, Object> callParams = new HashMap<>();
            callParams.put("displayName", params[0]);
            try {
                ParseCloud.callFunction("checkDisplayNameAvailable", callParams);
                return null;
            } catch (ParseException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(ParseException e) {
            super.onPostExecute(e);
            progressbarDisplayName.setVisibility(View.GONE);

            // The icon becomes visible for both outcomes and only its image and tap action differ.
            displayNameValidIndicatorV.setVisibility(View.VISIBLE);

            if (e != null) {
                // Any failure, including a network error, shows the rejected icon. Only the
                // invalid and taken codes pick a more specific explanation on tap.
                displayNameValidIndicatorV.setBackgroundResource(R.drawable.ic_rejected);
                displayNameValidIndicatorV.setOnClickListener(displayNameInvalidClickListener);

                ParseException pExc = Utils.getParseExcFromJSON(e.getMessage());
                if (pExc != null && pExc.getCode() == Constants.PARSE_DISPLAY_NAME_INVALID) {
                    displayNameValidIndicatorV.setOnClickListener(displayNameInvalidClickListener);
                } else if (pExc != null && pExc.getCode() == Constants.PARSE_DISPLAY_NAME_TAKEN) {
                    displayNameValidIndicatorV.setOnClickListener(displayNameTakenClickListener);
                }

            } else {

                // A null exception means the server accepted the name.
                displayNameValidIndicatorV.setBackgroundResource(R.drawable.ic_resolved_check);
                displayNameValidIndicatorV.setOnClickListener(displayNameValidClickListener);
            }
        }
    }

    // endregion

    private boolean matchDisplayNamePattern(String s) {
        // One or more lowercase letters followed by one or more lowercase letters or digits, so at
        // least two characters are needed: "ab" and "a1" match, "1a" and "a" do not.
        return s.matches("^[a-z]+[a-z0-9]+$");
    }

    /**
     * Called by the host activity once an image is picked; the avatar shows on screen only if the
     * view already exists.
     */
    public void setProfilePic(String url) {
        this.profilePicUrl = url;

        // A null url goes to the else branch, so ImageLoader receives null.
        if (url != null && !url.startsWith("http")) {
            ImageLoader.getInstance().displayImage("file://" + profilePicUrl, profilePicV);
        } else {
            ImageLoader.getInstance().displayImage(profilePicUrl, profilePicV);
        }
    }

    // region Private methods

    private boolean isCharOrDigit(char c) {
        // Accepts any Unicode letter or digit, so non-Latin letters pass the input filter but
        // later fail the a-z pattern.
        return Character.isLetterOrDigit(c);
    }

    /**
     * Checks run in order and only the first failure shows a message; returns true only if every
     * check passes.
     */
    private boolean isFormValid() {
        boolean isValid = false;

        // Extra spaces are removed before the blank and minimum-length checks, so padding does not
        // count toward the length.
        String fullName = Utils.removeExtraSpaces(fullNameV.getText().toString());
        String displayName = displayNameV.getText().toString().toLowerCase();

        if (TextUtils.isEmpty(fullName)) {
            Utils.showMessage(parentActivity, R.string.common_error_title, R.string.setup_profile_fullname_blank_message);
        } else if (fullName.length() < Constants.MIN_FULL_NAME_LENGTH) {
            Utils.showMessage(parentActivity, getString(R.string.common_error_title), getString(R.string.setup_profile_fullname_short_message, Constants.MIN_FULL_NAME_LENGTH));
        } else if (!matchDisplayNamePattern(displayName) || TextUtils.isEmpty(displayName) || displayName.length() < Constants.MIN_DISPLAY_NAME_LENGTH) {
            // Changes only the icon image; the icon's visibility is left as it was.
            displayNameValidIndicatorV.setBackgroundResource(R.drawable.ic_rejected);
            Utils.showMessage(parentActivity, getString(R.string.setup_profile_displayname_invalid_title), getString(R.string.setup_profile_displayname_invalid_message, Constants.MIN_DISPLAY_NAME_LENGTH));
        } else {
            isValid = true;
        }

        return isValid;
    }

    // endregion

    public interface SetupPublicInfoFragmentListener {
        void onPublicInfoSetListener(Bundle data);
    }
}
