/*
 * Fills an edit form for a worker profile from values saved in shared preferences, filters and
 * checks what the user types, and passes the chosen party back to the host activity. onAttach
 * casts the host both to AppCompatActivity and to the change-listener interface. onCreateView
 * binds the views and input rules, then onActivityCreated copies the saved backup_ values into a
 * Bundle that showDetails draws. Two AsyncTasks call Parse cloud functions: one checks whether a
 * display name is free after each qualifying edit, and the other loads the party list on the first
 * tap of the party field and then opens a picker dialog. The host reads results back through the
 * public views, isFormValid and getProfilePicUrl.
 */
package com.elletia.fragment.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.action.photo.PhotoActionHelper;
import com.elletia.activity.profile.EditProfileActivity;
import com.elletia.activity.profile.WorkAreaMapActivity;
import com.elletia.util.Constants;
import com.elletia.util.ParseSessionErrorHandler;
import com.elletia.util.Utils;
import com.elletia.util.adapter.PartyListAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The scroll callbacks are left empty. Most input views are public so the hosting activity can
 * read them directly when it saves.
 */
public class EditWorkerProfileDetailFragment extends Fragment implements AbsListView.OnScrollListener {
	
	// UI controls mappings
	private View designationYearTableRowV;
	/**
	 * Assigned in onCreateView, so these public views are null before the view is created.
	 */
	public EditText displayNameInputV;
	private ProgressBar displayNameProgressBarV;
	private ImageView displayNameValidIndicatorV;
	public EditText firstNameInputV;
	public EditText lastNameInputV;
	private ImageView coverPicV;
	private ImageView avatarV;
	private TextView genderTextV;
	public Spinner genderSpinnerV;
	private TextView birthYearTextV;
	public Spinner birthYearSpinnerV;
	public EditText officeAddressInputV;
	public EditText officeEmailInputV;
	public EditText officePhoneInputV;
	private TextView partyTextV;
	public Spinner qualificationSpinnerV;
	public Spinner designationSpinnerV;
	public Spinner designationYearSpinnerV;
	private View designationYearSepV;
	
	// Form fields
	private ArrayList<String> electedYearList;
	
	private AppCompatActivity parentActivity;
	private WorkerProfileDetailChangeListener workerProfileDetailChangeListener;
	/**
	 * Path of the resized avatar stored by setPicture. It stays null until a picture is picked, so
	 * getProfilePicUrl returns null when the avatar was not changed.
	 */
	private String avatarUrl;
	/**
	 * Opened in onCreate, so it can only be used from onCreate onwards. It holds the backup_ keys
	 * the form is filled from.
	 */
	private SharedPreferences pref;

	private DisplayImageOptions partyFlagDisplayOptions;
	/**
	 * Party rows returned by the fetchPartyList cloud call. The adapter shares this same list, and
	 * showAlertPickerDialog reads each row's "id" entry. It is cleared at the start of every fetch
	 * and refilled in onPostExecute.
	 */
	private ArrayList<HashMap<String, Object>> mPartyList;
	/**
	 * Created once, on the first fetch that returns rows; later fetches only notify it.
	 */
	private PartyListAdapter mPartyListAdapter;
	/**
	 * The last picker dialog built, kept so the item click listener can dismiss it after a choice.
	 */
	private AlertDialog mPartyAlertDialog;

	/**
	 * Only one party fetch is tracked: starting a new one cancels the one held here.
	 */
	private FetchPartyListTask fetchPartyListTask;

	private Tracker mTracker;

	// Custom filter for the fields having profile name
	private InputFilter profileNameFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Returning null tells the framework to accept the inserted text as typed. Any other
			// return value replaces source from start to end.
			boolean keepOriginal = true;
			StringBuilder sb = new StringBuilder(end - start);
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				if (isCharOrSpaceOrDot(c))
					sb.append(c);
				else
					keepOriginal = false;
			}
			// Example: pasting "Jo3n" keeps "Jon" and returns it, because '3' is not a letter, a
			// space character or a dot.
			if (keepOriginal)
				return null;
			else {
				if (source instanceof Spanned) {
					SpannableString sp = new SpannableString(sb);
					// Spans of a styled source are carried onto the filtered copy, so input such
					// as composing text keeps its spans.
					TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
					return sp;
				} else {
					return sb;
				}
			}
		}

		private boolean isCharOrSpaceOrDot(char c) {
			// Character.isSpaceChar accepts Unicode space separators but not tabs or newlines. The
			// dot allows initials such as "J. R.".
			return Character.isLetter(c) || Character.isSpaceChar(c) || String.valueOf(c).equals(".");
		}

	};
	// Custom filter for the fields having display name
	private InputFilter displayNameFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Same scheme as profileNameFilter, but only letters and digits are kept, so spaces
			// and punctuation disappear as they are typed.
			boolean keepOriginal = true;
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

		private boolean isCharOrDigit(char c) {
			return Character.isLetterOrDigit(c);
		}

	};

	private TextWatcher displayNameWatcher = new TextWatcher() {
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void afterTextChanged(Editable s) {}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Each change cancels the pending check, so a late reply for older text cannot set the
			// indicator for the current text.
			if (checkAvailDisplayNameTask != null) {
				checkAvailDisplayNameTask.cancel(true);
			}
			
			// Both indicators are hidden first. Text that is too short or fails the pattern
			// therefore shows neither a tick nor a spinner.
			displayNameValidIndicatorV.setVisibility(View.GONE);
			displayNameProgressBarV.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(s)) {
				String strDisplayName = s.toString().toLowerCase();
				// The field shows upper case, but the check uses the lower-cased text so it can
				// match the lower-case pattern. Example: "A1" matches the pattern as "a1", yet the
				// server is only asked once it has MIN_DISPLAY_NAME_LENGTH characters.
				if (matchDisplayNamePattern(strDisplayName) && strDisplayName.length() >= Constants.MIN_DISPLAY_NAME_LENGTH) {
					checkAvailDisplayNameTask = new CheckAvailabilityDisplayNameTask();
					checkAvailDisplayNameTask.execute(strDisplayName);
				} 
			}
		}
	};

	/**
	 * Latest availability check. A new one replaces it on each qualifying edit.
	 */
	private CheckAvailabilityDisplayNameTask checkAvailDisplayNameTask;
	
	
	
	/**
	 * Implemented by the host activity, which onAttach casts to this type. A single click in the
	 * party picker sends all five values of the chosen party through it.
	 */
	public interface WorkerProfileDetailChangeListener {
	    
		public void setWorkerPartyId(String strPartyId);
		public void setWorkerPartyName(String strPartyName);	    
	    public void setWorkerPartyCode(String strPartyCode);
		public void setWorkerPartySymbolThumbUrl(String strPartySymbolThumb);
		public void setWorkerPartyVersion(int intPartyVersion);
	}

	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Both casts throw ClassCastException unless the host is an AppCompatActivity that also
		// implements WorkerProfileDetailChangeListener.
		parentActivity = (AppCompatActivity) context;
		workerProfileDetailChangeListener = (WorkerProfileDetailChangeListener) parentActivity;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pref = parentActivity.getSharedPreferences("com.elletia.sharedPref", Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = parentActivity.getSharedPreferences("com.elletia.sharedPref",
				Activity.MODE_PRIVATE).edit();
		Intent intent = new Intent(parentActivity, WorkAreaMapActivity.class);
		
		mPartyList = new ArrayList<HashMap<String, Object>>();

		// The flag drawable is shown while a party symbol loads or when its URL is empty. Loaded
		// symbols are cached on disk.
		partyFlagDisplayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_flag_dark)
		.showImageForEmptyUri(R.drawable.ic_flag_dark)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
		
		// Kept for the screen-view hit sent in onResume.
		mTracker = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.edit_worker_profile_detail_fragment, parent, false);
		
		View contentView     = view.findViewById(R.id.content);
		View contentErrorV = view.findViewById(R.id.content_error);
		
		
		designationYearTableRowV = view.findViewById(R.id.profile_info_tr_electedyear);
		displayNameInputV = (EditText) view.findViewById(R.id.edit_profile_input_display_name);
		displayNameProgressBarV = (ProgressBar) view.findViewById(R.id.edit_profile_progress_display_name);
		displayNameValidIndicatorV = (ImageView) view.findViewById(R.id.edit_profile_image_display_name);
		firstNameInputV = (EditText) view.findViewById(R.id.edit_profile_input_first_name);
		lastNameInputV = (EditText) view.findViewById(R.id.edit_profile_input_last_name);
		
		coverPicV = (ImageView) view.findViewById(R.id.edit_profile_image_cover_pic);
		avatarV = (ImageView) view.findViewById(R.id.edit_profile_image_profile_pic);
		
		genderTextV = (TextView) view.findViewById(R.id.edit_profile_text_gender);
		genderSpinnerV = (Spinner) view.findViewById(R.id.edit_profile_spinner_gender);
		
		birthYearTextV = (TextView) view.findViewById(R.id.edit_profile_text_birthyear);
		birthYearSpinnerV = (Spinner) view.findViewById(R.id.edit_profile_spinner_birthyear);
		
		officeAddressInputV = (EditText) view.findViewById(R.id.edit_profile_input_office_address);
		officeEmailInputV = (EditText) view.findViewById(R.id.edit_profile_input_office_email);
		officePhoneInputV = (EditText) view.findViewById(R.id.edit_profile_input_office_phone);
		partyTextV = (TextView) view.findViewById(R.id.edit_profile_text_party);
		qualificationSpinnerV = (Spinner) view.findViewById(R.id.edit_profile_spinner_qualification);
		designationSpinnerV = (Spinner) view.findViewById(R.id.edit_profile_spinner_designation);
		designationYearSpinnerV = (Spinner) view.findViewById(R.id.edit_profile_spinner_electedyear);
		designationYearSepV = view.findViewById(R.id.edit_profile_view_electedyear_top_sep);

		
		// First and last names take letters, space characters and dots, each capped at 15
		// characters. The capitalise-words flag is only a keyboard hint and does not change stored
		// text.
		firstNameInputV.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		firstNameInputV.setFilters(new InputFilter[] { profileNameFilter, new InputFilter.LengthFilter(15) });
		lastNameInputV.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		lastNameInputV.setFilters(new InputFilter[] { profileNameFilter, new InputFilter.LengthFilter(15) });

		// Set up profile username input fields
		displayNameInputV.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Filters run in array order: characters other than letters and digits are dropped, then
		// AllCaps upper-cases, then the length cap trims.
		displayNameInputV.setFilters(new InputFilter[] { displayNameFilter, new InputFilter.AllCaps(), new InputFilter.LengthFilter(Constants.MAX_DISPLAY_NAME_LENGTH) });
		displayNameInputV.addTextChangedListener(displayNameWatcher);
		
		// If the current year is Y, the list runs from Y-100 to Y: 101 entries, oldest first.
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		electedYearList = new ArrayList<String>();
        for (int i = thisYear - 100; i <= thisYear; i++) {
        	electedYearList.add(Integer.toString(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
        		parentActivity, android.R.layout.simple_spinner_item, electedYearList);
		designationYearSpinnerV.setAdapter(adapter);
		
		
		designationSpinnerV.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

				// Positions 0, 1, 3 and 5 hide the elected-year row, and 2, 4 and 6 show it.
				// showDetails maps NA to 0 and each ASP status to 1, 3 or 5, so only the non-ASP
				// LOC, MLA and MP entries ask for a year. The positions come from the spinner's
				// entries, so this switch and showDetails must change with them.
				switch(pos) {
				case 0: case 1: case 3: case 5:
					designationYearTableRowV.setVisibility(View.GONE);
					designationYearSepV.setVisibility(View.GONE);
					break;
					
				default:
					designationYearTableRowV.setVisibility(View.VISIBLE);
					designationYearSepV.setVisibility(View.VISIBLE);
					break;
						
				}
            }

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        });
				
		

		// Event binders for the various input fields
		avatarV.setOnClickListener(avatarClickListener);
		partyTextV.setOnClickListener(partyClickListener);
		
		return view;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		

		// A missing key gives null for strings and 0 for numbers, and showDetails treats both as
		// "no value".
		Bundle data = new Bundle();
		data.putString("profilePicUrl", pref.getString("backup_profile_thumb", null));
		data.putString("profileCoverUrl", pref.getString("backup_profile_cover", null));
		data.putString("displayName", pref.getString("backup_display_name", null));
		data.putString("profileName", pref.getString("backup_profile_name", null));
		data.putString("gender", pref.getString("backup_user_gender", null));
		data.putInt("birthYear", pref.getInt("backup_user_birthyear", 0));
		data.putString("officeAddress", pref.getString("backup_office_address", null));
		data.putString("officeEmail", pref.getString("backup_office_email", null));
		data.putLong("officePhone", pref.getLong("backup_office_phone", 0));
		data.putString("qualificationCode", pref.getString("backup_qualification", null));
		data.putString("currentExtPositionCode", pref.getString("backup_current_designation", null));
		data.putString("currentExtPositionStatusCode", pref.getString("backup_current_designation_status", null));
		data.putLong("currentExtPositionElectedDate", pref.getLong("backup_current_dsg_year_elected", 0));
		data.putString("partyCode", pref.getString("backup_party_code", null));
		data.putString("partyAvatarUrl", pref.getString("backup_party_symbol_thumb", null));
		
		// Runs after onCreateView, so every view the form writes to already exists.
		showDetails(data);

	}
	
	
	
	private void showDetails(Bundle data) {
		
		String profilePicUrl = data.getString("profilePicUrl");
		String profileCoverUrl = data.getString("profileCoverUrl");
		String displayName = data.getString("displayName");	
		String profileName = data.getString("profileName");
		String officeAddress = data.getString("officeAddress");
		String officeEmail = data.getString("officeEmail");
		long officePhone = data.getLong("officePhone", 0);
		
		String qualificationCode = data.getString("qualificationCode");
		String currDsgCode = data.getString("currentExtPositionCode");
		String currDsgStatusCode = data.getString("currentExtPositionStatusCode");
		long currDsgElectedDate = data.getLong("currentExtPositionElectedDate", 0);
		String partyCode = data.getString("partyCode");
		String partyAvatarUrl = data.getString("partyAvatarUrl");
		
		String userGender = data.getString("gender");
		if (userGender == null) {
			userGender = pref.getString("backup_user_gender", null);
		}

		int userBirthYear = data.getInt("birthYear", 0);
		if (userBirthYear == 0) {
			userBirthYear = pref.getInt("backup_user_birthyear", 0);
		}
		
		
		displayNameInputV.setText(displayName);
		
		if (!TextUtils.isEmpty(profileName)) {

			// Splits at the first space only. "Anna Maria Rossi" gives first name "Anna" and last
			// name "Maria Rossi"; a one-word name leaves the last-name field untouched.
			String nameParts[] = profileName.split(" ", 2);
			firstNameInputV.setText(nameParts[0]);
			if (nameParts.length > 1) {
				lastNameInputV.setText(nameParts[1]);
			}
		}
		
		if (!TextUtils.isEmpty(userGender)) {
			
			// A known gender is shown as read-only text with its first letter upper-cased
			// ("female" becomes "Female"). The spinner is offered only when no gender is stored.
			userGender = userGender.substring(0, 1).toUpperCase() + userGender.substring(1);

			genderTextV.setVisibility(View.VISIBLE);
			genderSpinnerV.setVisibility(View.GONE);
			genderTextV.setText(getString(R.string.single_text, userGender));	
			
		} else {
			
			genderTextV.setVisibility(View.GONE);
			genderSpinnerV.setVisibility(View.VISIBLE);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(parentActivity,
                    R.array.gender_options, R.layout.support_simple_spinner_dropdown_item);
			genderSpinnerV.setAdapter(adapter);
			
			
		}
		
		
		// Same rule for the birth year: a stored year is read-only text, otherwise a spinner runs
		// from 1900 to the current year.
		if (userBirthYear > 0) {
			
			birthYearTextV.setVisibility(View.VISIBLE);
			birthYearSpinnerV.setVisibility(View.GONE);
			birthYearTextV.setText(String.valueOf(userBirthYear));
			
		} else {
			
			birthYearSpinnerV.setVisibility(View.VISIBLE);
			birthYearTextV.setVisibility(View.GONE);
		    ArrayList<String> birthYears = new ArrayList<String>();
		    int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		    for (int i = 1900; i <= thisYear; i++) {
		    	birthYears.add(Integer.toString(i));
		    }
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(parentActivity,
					R.layout.support_simple_spinner_dropdown_item, birthYears);
		    birthYearSpinnerV.setAdapter(adapter);
		    // The list ends at the current year, so the entry at size minus 25 is the year 24
		    // years ago. If the current year is Y, Y-24 is preselected.
		    birthYearSpinnerV.setSelection(birthYears.size() - 25);
		}            
		
		
		// The spinner position is the index of the stored code in qualification_entry_values.
		List<String> qualList = Arrays.asList(getResources().getStringArray(R.array.qualification_entry_values));
		qualificationSpinnerV.setSelection(qualList.indexOf(qualificationCode));
		
		// Designation and status choose one of seven positions: NA gives 0, and LOC, MLA and MP
		// give 1, 3 and 5 for status ASP, otherwise 2, 4 and 6. An unknown code leaves the
		// selection as it is. Example: MLA with any status other than ASP selects 4, and the
		// listener then shows the elected-year row.
		if (currDsgCode != null) {
			if (currDsgCode.equals("NA")) {
				
				designationSpinnerV.setSelection(0);
				
			} else {
				switch(currDsgCode) {
				case "LOC":
					if (currDsgStatusCode.equals("ASP")) {
						designationSpinnerV.setSelection(1);
					} else {
						designationSpinnerV.setSelection(2);
					}
					break;

				case "MLA":
					if (currDsgStatusCode.equals("ASP")) {
						designationSpinnerV.setSelection(3);
					} else {
						designationSpinnerV.setSelection(4);
					}
					break;

				case "MP":
					if (currDsgStatusCode.equals("ASP")) {
						designationSpinnerV.setSelection(5);
					} else {
						designationSpinnerV.setSelection(6);
					}
					break;

				default:
					break;

				}
			}
		}
		
		// The elected date is in epoch milliseconds. Only its year is used, found as text in
		// electedYearList.
		if (currDsgElectedDate > 0) {
			int inputDateYear = Utils.getDateYear(new Date(currDsgElectedDate));
			designationYearSpinnerV.setSelection(electedYearList.indexOf(Integer.toString(inputDateYear)));
		}

		
		officeAddressInputV.setText(officeAddress);
		officeEmailInputV.setText(officeEmail);
		// The phone is stored as a number, and 0 means none, which leaves the field empty.
		if (officePhone > 0) {
			officePhoneInputV.setText(String.valueOf(officePhone));
		}
		
	
		// The party code is shown as text, with its symbol loaded as a 30 by 30 compound drawable.
		partyTextV.setText(getString(R.string.single_text, partyCode));
		Utils.loadCompoundDrawableTextView(partyAvatarUrl, partyTextV, 3, 30, 30, 
				partyFlagDisplayOptions, parentActivity);
		

		// Shows the saved profile thumbnail, or the launcher icon when none is stored.
		loadAvatar(profilePicUrl);

	}	

	
	
	@Override
	public void onResume() {
		super.onResume();

		// GA tracking
		Utils.gaSendScreenName(mTracker, getClass().getName(), "frag");

	}	
	
	
	@Override
	public void onPause() {
		// The party fetch is cancelled when leaving the screen, so its onPostExecute cannot open a
		// dialog on a paused activity. Its progress dialog is closed with it.
		if (fetchPartyListTask != null && fetchPartyListTask.getStatus() != AsyncTask.Status.FINISHED) {
			fetchPartyListTask.cancel(true);
			Utils.pdia.dismiss();
		}
		super.onPause();
	}
	

	@Override
	public void onDestroy() {
		// Cancels any party fetch still held when the fragment is destroyed, whatever its state.
		if (fetchPartyListTask != null) {
			fetchPartyListTask.cancel(true);
		}
		super.onDestroy();
	}	
	

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}
	


	/*
	 * Update the current profile's picture property with local path returned from the image picker
	 */
	public void setPicture(String picturePath, int destinationType) {
		
		// Types 3 and 4 are the values avatarClickListener passes to showImagePicker, so only
		// avatar picks are handled here. Other destination types are ignored. The chosen image is
		// resized with bounds 408 by 306, and the returned path becomes avatarUrl.
		if (destinationType == 3 ||
			destinationType == 4) {
			
	        String avatar = PhotoActionHelper.resizeBitmap(parentActivity, picturePath, 408.0F, 306.0F);
			this.avatarUrl = avatar;
			loadAvatar(avatarUrl);	

		}

	}

	
	
	private void loadAvatar(String avatarUrl) {

		if (!TextUtils.isEmpty(avatarUrl)) {
			
			if (URLUtil.isFileUrl(avatarUrl) || Utils.isLocalFile(avatarUrl)) {
				Uri imageUri = Uri.fromFile(new File(avatarUrl));
				avatarUrl = imageUri.toString();
			}
			ImageLoader.getInstance().displayImage(avatarUrl, avatarV);
		
		} else {
			
			avatarV.setImageResource(R.drawable.ic_launcher);
			avatarV.setBackgroundResource(R.drawable.transparent);
		
		}		
	}
	

	
	// Click listener to trigger image picker activity to select the cover picture
	private View.OnClickListener coverPicClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			((EditProfileActivity) parentActivity).showImagePicker(
					getString(R.string.cover_picture_picker_title),
					2,
					1);
		}
	};

	// Click listener to trigger image picker activity to select user avatar 
	private View.OnClickListener avatarClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			((EditProfileActivity) parentActivity).showImagePicker(
					getString(R.string.avatar_picker_title),
					4,
					3);
		}
	};


	private View.OnClickListener partyClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			// The first tap fetches the list, and later taps reuse it. If a fetch ends with no
			// rows, the next tap fetches again.
			if (mPartyList != null && !mPartyList.isEmpty()) {
				showAlertPickerDialog(R.string.setup_profile_text_title_select_party, mPartyListAdapter, partyDialogListItemClickListener);
			} else {
				if (fetchPartyListTask != null) {
					fetchPartyListTask.cancel(true);
				}
				fetchPartyListTask = new FetchPartyListTask();
				fetchPartyListTask.execute();
			}
		}
	};

	
	/*
	 * Renders a listing of all the available parties
	 */
	private void showAlertPickerDialog(int dialogTitleResId, PartyListAdapter listAdapter, AdapterView.OnItemClickListener itemClickListener) {
		
		LayoutInflater li = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View promptsView = li.inflate(R.layout.party_dialog_list_layout, null);

		ListView partyDialogListView = (ListView) promptsView.findViewById(android.R.id.list);
		
		partyDialogListView.clearChoices();
		partyDialogListView.setOnItemClickListener(itemClickListener);
		partyDialogListView.setAdapter(listAdapter);
			
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parentActivity);

		alertDialogBuilder.setView(promptsView);
		alertDialogBuilder.setTitle(dialogTitleResId); // set dialog title
		alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		mPartyAlertDialog = alertDialogBuilder.create();

		/*
		 * If available, select (highlight) the user's current party in the list view
		 */
		String firstPartyId = pref.getString("backup_party_id", null);
		
		if (!TextUtils.isEmpty(firstPartyId)) {
			if (mPartyList != null && !mPartyList.isEmpty()) {
				for (HashMap<String, Object> partyItem: mPartyList) {
					if (partyItem.get("id").equals(firstPartyId)) {
						partyDialogListView.setItemChecked(mPartyList.indexOf(partyItem), true);
						partyDialogListView.setSelection(mPartyList.indexOf(partyItem));
						break;
					}
				}
			}
		}
		
		// show it
		mPartyAlertDialog.show();

	}
	
	
	private AdapterView.OnItemClickListener partyDialogListItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> listAdapter, View v, int position, long id) {
			
			// The chosen party is read from the ViewHolder tag that PartyListAdapter sets on each
			// row, not from mPartyList by position.
			PartyListAdapter.ViewHolder holder = (PartyListAdapter.ViewHolder) v.getTag();
			
			String strPartyId = holder.partyId;
			String strPartyName = holder.partyName;
			String strPartyCode = holder.partyCode;
			String strPartySymbolThumbUrl = holder.partyAvatarUrl;
			int intPartyVersion = holder.partyVersion;
			
			partyTextV.setText(getString(R.string.single_text, strPartyCode));
			Utils.loadCompoundDrawableTextView(strPartySymbolThumbUrl, partyTextV, 3, 30, 30, 
					partyFlagDisplayOptions, parentActivity);

	        // The host receives the five party values one setter at a time and in this order. The
	        // label above has already been updated.
	        workerProfileDetailChangeListener.setWorkerPartyId(strPartyId);
	        workerProfileDetailChangeListener.setWorkerPartyName(strPartyName);
	        workerProfileDetailChangeListener.setWorkerPartyCode(strPartyCode);
	        workerProfileDetailChangeListener.setWorkerPartySymbolThumbUrl(strPartySymbolThumbUrl);
	        workerProfileDetailChangeListener.setWorkerPartyVersion(intPartyVersion);

			mPartyAlertDialog.dismiss();
			
		}
	};
	

	private class FetchPartyListTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Clearing before the call means the shared list holds rows from one response only.
			mPartyList.clear();
			
			// This progress dialog is the Utils.pdia that onPostExecute or onPause dismisses.
			Utils.showProgressDialog(parentActivity, R.string.one_moment_please_title, R.string.raise_request_message, true);
		}
		
		@Override
		protected HashMap<String, Object> doInBackground(Void... params) {
			
			try {
				HashMap<String, Object> apiParams = new HashMap<String, Object>();				
				// The country code falls back to "IND" when no country is stored.
				apiParams.put("countryCode", pref.getString("backup_user_country", "IND"));
				
				return (HashMap<String, Object>) ParseCloud.callFunction(
				    "fetchPartyList", apiParams);
			
			} catch (ParseException e) {
				
				e.printStackTrace();
				// A failed call returns null. The list then stays empty, and onPostExecute shows
				// the common error message.
				return null;
			}
			
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			
			Utils.pdia.dismiss();
			
			if (result != null) {
				// The "itemList" entry of the cloud result is cast to a list of row maps and
				// appended to the shared list.
				mPartyList.addAll((ArrayList<HashMap<String, Object>>) result.get("itemList"));
			}						
			
			if (mPartyList.isEmpty()) {
				Utils.showCommonErrorMessage(parentActivity);
			} else {
				Utils.gaSendEvent(
						((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
						getString(R.string.ga_event_category_setup), 
						getString(R.string.ga_event_action_search),
						getString(R.string.ga_event_label_party, ""), 
						null);
				
				// Only the first fetch that returns rows creates the adapter and opens the dialog.
				// When the adapter already exists, it is only told that its data changed, and no
				// dialog is opened from here.
				if (mPartyListAdapter == null) {
					
					mPartyListAdapter = new PartyListAdapter(parentActivity,
							R.layout.party_dialog_list_row, mPartyList);
					
					showAlertPickerDialog(R.string.setup_profile_text_title_select_party, mPartyListAdapter, partyDialogListItemClickListener);

				} else {
					mPartyListAdapter.notifyDataSetChanged();
				}
			}

		}
	}	
	
	
	/**
	 * The result is the ParseException from the cloud call, or null when the name is available.
	 */
	private class CheckAvailabilityDisplayNameTask extends AsyncTask<String, Void, ParseException> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			displayNameValidIndicatorV.setVisibility(View.GONE);
			displayNameProgressBarV.setVisibility(View.VISIBLE);

		}		

		@Override
		protected ParseException doInBackground(String... params) {
			
			HashMap<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("displayName", params[0]);
			
			try {
				ParseCloud.callFunction("checkDisplayNameAvailable", parameters);
			} catch (ParseException e) {
				/*
				 * Hand the error to the session error handler before reporting it.
				 */
				ParseSessionErrorHandler.handleParseError(e, parentActivity);
				// Returning the exception moves the failure to onPostExecute, which runs on the UI
				// thread and may touch views.
				return e;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(ParseException pExc) {
			super.onPostExecute(pExc);
			
			displayNameProgressBarV.setVisibility(View.GONE);
			displayNameValidIndicatorV.setVisibility(View.VISIBLE);
			
			if (pExc != null) {
				displayNameValidIndicatorV.setBackgroundResource(R.drawable.ic_rejected);
				// The error message is parsed back into a ParseException carrying the server's
				// code. Only the "name taken" code adds a field error; any other failure shows
				// just the rejected icon.
				pExc = Utils.getParseExcFromJSON(pExc.getMessage());
				if (pExc != null) {																	
					if (pExc.getCode() == Constants.PARSE_DISPLAY_NAME_TAKEN) {
						showError(displayNameInputV, R.string.setup_profile_displayname_taken_message);
						return;
					}	
				}
				
			} else {
				displayNameValidIndicatorV.setBackgroundResource(R.drawable.ic_resolved_check);
			}
		}
	}	
	
	

	/*
	 * Validates the values entered by the user in various views.
	 * Shows validation errors against the offending controls
	 */
	public boolean isFormValid() {

		// Runs of spaces are collapsed before the length check. With an empty last name, the
		// trailing space is also handled by removeExtraSpaces before MAX_FULL_NAME_LENGTH is
		// compared.
		String fullName = firstNameInputV.getText().toString() + " " + lastNameInputV.getText().toString();
		fullName = Utils.removeExtraSpaces(fullName);

		String firstName = firstNameInputV.getText().toString();
		String lastName = lastNameInputV.getText().toString();
		String displayName = displayNameInputV.getText().toString().toLowerCase();
		String officeAddress = officeAddressInputV.getText().toString();
		String officeEmail = officeEmailInputV.getText().toString();
		String officePhone = officePhoneInputV.getText().toString();

		// The office email and phone are checked only when filled in. The phone must start with 0,
		// 7, 8 or 9 and be 10 to 12 digits long: "9876543210" passes, "12345" fails.
		boolean isValid = false;
		
		// Only the first failing check is reported, and focus moves to that field.
		if (!matchDisplayNamePattern(displayName) 
				|| TextUtils.isEmpty(displayName) 
				|| displayName.length() < Constants.MIN_DISPLAY_NAME_LENGTH) {
		
			displayNameInputV.requestFocus();
			displayNameInputV.setError(getString(R.string.setup_profile_displayname_invalid_message, Constants.MIN_DISPLAY_NAME_LENGTH));
		
		} else if (TextUtils.isEmpty(firstName)) {

			showError(firstNameInputV, R.string.error_message_empty_field);

		} else if (TextUtils.isEmpty(lastName)) {

			showError(lastNameInputV, R.string.error_message_empty_field);

		} else if (firstName.length() < Constants.MIN_FIRST_NAME_LENGTH) {

			showError(firstNameInputV, R.string.error_message_profile_firstname_short);

		} else if (fullName.length() > Constants.MAX_FULL_NAME_LENGTH) {

			// A name that is too long has no single field to blame, so it shows a dialog instead
			// of a field error.
			Utils.showMessage(parentActivity, R.string.common_error_title,
					R.string.error_message_profile_fullname_long);

		} else if (!TextUtils.isEmpty(officeEmail) && !Utils.matchPattern(officeEmail, "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$")) {

			showError(officeEmailInputV, R.string.error_message_email_pattern_invalid);

		} else if (!TextUtils.isEmpty(officePhone) && !Utils.matchPattern(officePhone, "^[0789]\\d{9,11}$")) {
			// Mobile & landline (with or without STD code)

			showError(officePhoneInputV, R.string.error_message_office_phone_invalid);

		} else {

			isValid = true;
		}

		return isValid;
	}
	
	

	/**
	 * Focus moves first, so the error popup appears on the field the user is taken to.
	 */
	private void showError(EditText v, int messageId) {
		v.requestFocus();
		v.setError(getString(messageId));
	}

	

	// Checks whether the input string conforms to a standard pattern to store display_name
	private boolean matchDisplayNamePattern(String str) {

		// The pattern needs a lower-case letter first and at least two characters in all. "abc123"
		// passes; "1abc", "a" and any upper-case letter fail, which is why callers lower-case
		// first.
		final String regexPattern = "^[a-z]+[a-z0-9]+$"; // e.g. abc123

		if (str.matches(regexPattern)) {
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * Returns the resized local path from setPicture, or null if no new avatar was picked.
	 */
	public String getProfilePicUrl() {
		return avatarUrl;
	}
	
	
}
