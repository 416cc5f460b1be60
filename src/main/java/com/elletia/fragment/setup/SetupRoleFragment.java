/*
 * Lets the user pick a setup role from two radio buttons and passes it to the hosting activity. A
 * DemiRadioGroup links the buttons; its listener records a role code and highlights the matching
 * label. Next requires a selection and the READ_PHONE_STATE permission, then stores the role in
 * the arguments bundle and calls the activity, which must implement SetupRoleFragmentListener.
 */
package com.elletia.fragment.setup;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.login.SetupProfileActivity;
import com.elletia.util.Constants;
import com.elletia.util.Utils;
import com.elletia.util.widget.DemiRadioGroup;

public class SetupRoleFragment extends Fragment {

    /**
     * Null until a button is checked; afterwards "COM" or "POL", the code the public info screen
     * compares against.
     */
    private String role = null;
    private DemiRadioGroup roleDemiRadioGroup;
    private RadioButton ccRadioButton;
    private RadioButton polRadioButton;
    TextView pwOptionLabelV;
    RadioButton pwRadioButton;
    private TextView ccOptionLabelV;
    private TextView polOptionLabelV;

    private AppCompatActivity parentActivity;
    private Tracker mTracker;

    public SetupRoleFragment() {
    }

    public static SetupRoleFragment newInstance(Bundle data) {
        SetupRoleFragment setupRoleFragment = new SetupRoleFragment();
        setupRoleFragment.setArguments(data);
        return setupRoleFragment;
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
        mTracker = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setup_profile_role_fragment, container, false);
        ccRadioButton = v.findViewById(R.id.setup_role_radio_cc);
        polRadioButton = v.findViewById(R.id.setup_role_radio_politician);

        ccOptionLabelV = v.findViewById(R.id.setup_role_text_cc);
        polOptionLabelV = v.findViewById(R.id.setup_role_text_politician);

        View nextButton = v.findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a checked button the tap ends with an error message and no role is
                // stored.
                if (roleDemiRadioGroup.getCheckedCompoundButton() == null) {
                    Utils.showMessage(parentActivity, R.string.common_error_title, R.string.setup_profile_select_role_messsage);
                    return;
                }

                // If the permission is missing it is requested and the tap ends, so the user must
                // tap Next again once it is granted.
                if (!Utils.checkPermission(parentActivity, Manifest.permission.READ_PHONE_STATE)) {
                    Utils.requestPermission(parentActivity, Manifest.permission.READ_PHONE_STATE, R.string.permission_rationale_telephone_device_registration, Constants.PERMISSION_PHONE_STATE_REQUEST_CODE);
                    return;
                }

                // The arguments bundle is filled in place, so the activity receives the original
                // data plus the role.
                Bundle data = getArguments();
                data.putString(SetupProfileActivity.ARG_ROLE, role);
                ((SetupRoleFragmentListener) parentActivity).onRoleSetListener(data);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here rather than in onCreateView; a Next tap relies on this group existing.
        roleDemiRadioGroup = new DemiRadioGroup();
        roleDemiRadioGroup.addRadioButton(ccRadioButton);
        roleDemiRadioGroup.addRadioButton(polRadioButton);

        roleDemiRadioGroup.setOnCheckedChangeListener(roleRadioChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.gaSendScreenName(mTracker, getClass().getName(), "frag");
    }

    // endregion

    // region Listeners

    private DemiRadioGroup.OnDemiRadioChangeListener roleRadioChangeListener = new DemiRadioGroup.OnDemiRadioChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton radioButton, boolean isChecked) {
            // Both labels are cleared first, so an unchecked event leaves none highlighted and a
            // checked one leaves only its own label selected.
            ccOptionLabelV.setSelected(false);
            polOptionLabelV.setSelected(false);

            if (isChecked) {
                switch (radioButton.getId()) {
                    case R.id.setup_role_radio_cc:
                        role = "COM";
                        ccOptionLabelV.setSelected(true);
                        break;
                    case R.id.setup_role_radio_politician:
                        role = "POL";
                        polOptionLabelV.setSelected(true);
                        break;
                }
            }
        }
    };

    // endregion

    public interface SetupRoleFragmentListener {
        void onRoleSetListener(Bundle data);
    }
}
