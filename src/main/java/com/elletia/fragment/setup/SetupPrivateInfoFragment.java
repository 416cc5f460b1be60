/*
 * Collects gender, birth year and country for profile setup and passes them to the host activity.
 * Gender is prefilled from the arguments, and the header text is chosen by the role in the
 * arguments. The next button checks for a network connection, then for a chosen gender. It then
 * writes all three values into the arguments Bundle and hands that Bundle to the host through
 * SetupPrivateInfoFragmentListener.
 */
package com.elletia.fragment.setup;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.login.SetupProfileActivity;
import com.elletia.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class SetupPrivateInfoFragment extends Fragment {

	/**
	 * The host activity must implement this, because the next button casts parentActivity to it.
	 */
	public interface SetupPrivateInfoFragmentListener {
		void onPrivateInfoSetListener(Bundle args);
	}
	
	private TextView headerTitle;
	private TextView headerDesc;
    private AppCompatActivity parentActivity;
    private Tracker mTracker;
	private RadioGroup genderRadioGrp;

	public static SetupPrivateInfoFragment newInstance(Bundle args) {
		SetupPrivateInfoFragment frag = new SetupPrivateInfoFragment();
		frag.setArguments(args);
		return frag;
	}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        parentActivity = (AppCompatActivity) context;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mTracker = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.setup_profile_private_info_fragment, parent, false);
    	headerTitle = (TextView) v.findViewById(R.id.setup_profile_text_header_title);
    	headerDesc = (TextView) v.findViewById(R.id.setup_profile_text_header_desc);
        genderRadioGrp = (RadioGroup) v.findViewById(R.id.setup_profile_radiogroup_gender);
        final String gender = getArguments().getString(SetupProfileActivity.ARG_GENDER);
        // Any value other than "male", not only "female", checks the female button. A null value
        // leaves the group unchecked, so the user must pick one.
        if (gender != null) {
            if (gender.equals("male")) {
                genderRadioGrp.check(R.id.setup_profile_radio_gender_m);
            } else {
                genderRadioGrp.check(R.id.setup_profile_radio_gender_f);
            }
        }
        
        final ArrayList<String> birthYearList = new ArrayList<>(); 
        final int currYear = Calendar.getInstance().get(Calendar.YEAR);
        // Years run from 1900 through the current year inclusive, so the list holds (current year
        // − 1899) entries.
        for (int i = 1900; i <= currYear; i++) {
        	birthYearList.add(Integer.toString(i));
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(parentActivity,
                R.layout.support_simple_spinner_dropdown_item, birthYearList);
        final Spinner birthYearSpinnner = (Spinner) v.findViewById(R.id.setup_profile_spinner_birth_year);
        birthYearSpinnner.setAdapter(adapter);
        //default to the year 24 years before the current one
        birthYearSpinnner.setSelection(birthYearList.size() - 25);

        final Spinner countrySpinner =
                (Spinner) v.findViewById(R.id.setup_profile_spinner_country);

        final View nextButton = v.findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		// The network check comes before the gender check, so with no connection only the
        		// network message appears.
        		if (!Utils.isNetworkAvailable(parentActivity)) {
        			Utils.showMessage(parentActivity, R.string.no_network_title, R.string.no_network_connection);
        		} else if (genderRadioGrp.getCheckedRadioButtonId() < 0) {
					Utils.showMessage(parentActivity,
							R.string.common_error_title, R.string.setup_profile_select_gender_messsage);
				} else {
					final String gender = genderRadioGrp.getCheckedRadioButtonId() == R.id.setup_profile_radio_gender_m
							? "male" : "female";
					final String[] countryCodes = getResources().getStringArray(R.array.country_codes);
					// The spinner position indexes R.array.country_codes, so the spinner's entries
					// must be in the same order as that array.
					final String userCountryCode = countryCodes[countrySpinner.getSelectedItemPosition()];	
					// The arguments Bundle is updated in place and passed on, so values already in
					// it, such as the role, travel with the new ones.
					final Bundle userData = getArguments();
					userData.putString(SetupProfileActivity.ARG_GENDER, gender);
					// The spinner items are the year strings built above, so parsing the selected
					// one gives back the chosen year.
					final int userBirthYear = Integer.parseInt(birthYearSpinnner.getSelectedItem().toString());
					userData.putInt(SetupProfileActivity.ARG_BIRTH_YEAR, userBirthYear);
					userData.putString(SetupProfileActivity.ARG_COUNTRY_CODE, userCountryCode);
					((SetupPrivateInfoFragmentListener) parentActivity).onPrivateInfoSetListener(userData);
				}
			}
        });
        return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // ARG_ROLE must be present, because switching on a null String throws
        // NullPointerException. Roles not listed here keep the layout's header text.
        switch (getArguments().getString(SetupProfileActivity.ARG_ROLE)) {
            case "COM":
                headerTitle.setText(R.string.setup_profile_text_role_title_cc);
                headerDesc.setText(R.string.setup_profile_text_role_subtitle_cc);
                break;
            case "POL":
                headerTitle.setText(R.string.setup_profile_text_role_title_pol);
                headerDesc.setText(R.string.setup_profile_text_role_subtitle_pol);
                break;
            case "PWK":
                headerTitle.setText(R.string.setup_profile_text_role_title_pw);
                headerDesc.setText(R.string.setup_profile_text_role_subtitle_pw);
                break;
        }
		Utils.alertIfLocationServiceDisabled(parentActivity, R.string.fetch_nearby_issues_enable_location_message);
	}

    @Override
    public void onResume() {
        super.onResume();
        // The screen view is reported on every resume, not only on first display.
        Utils.gaSendScreenName(mTracker, this.getClass().getName(), "frag");
    }
}
