/*
 * Displays one list row per worker attached to an issue, showing each worker's status and the
 * proof, progress, rating and review actions allowed for the current viewer. getView fills a
 * recycled row from its ViewHolder, then picks a status look from the worker's status code (1 to
 * 5). It then picks an action type from the viewer's role and whether the issue is closed, and
 * displayOption lays out that action. Click listeners read data stored in view tags to open the
 * proof screen, profile screen, info messages, the status history or a review dialog. A submitted
 * review goes to the Parse cloud function submitIssueWorkerReview, updates the row and the local
 * issue record, and on a high rating can start AsyncSupportWorkerTask; both network paths share
 * the progress dialog held in Utils.pdia.
 */
package com.elletia.util.adapter;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.issue.ResolutionProofActivity;
import com.elletia.activity.profile.ViewProfileActivity;
import com.elletia.model.IssueFeed;
import com.elletia.model.Worker;
import com.elletia.util.Constants;
import com.elletia.util.ParseSessionErrorHandler;
import com.elletia.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.acra.ACRA;

/**
 * Adapter whose row content depends on three viewer flags fixed at construction, apart from
 * mIssueClosed, which setIssueClosed can change later.
 */
public class IssueWorkerListAdapter extends BaseAdapter {
	
	/**
	 * Used for strings, inflation and starting activities, and cast to AppCompatActivity for every
	 * analytics call and Parse error handler, so any other Context type makes those casts throw
	 * ClassCastException.
	 */
	private Context mContext;
	// UI variables
    private LayoutInflater inflater;
    // Resources
    private Resources resources;

	/**
	 * Used only to update the local issue row at updateUri after a review is accepted by the
	 * server.
	 */
	private ContentResolver mContentResolver;
	
	/**
	 * Kept as the list the caller passed in, so items the caller adds or removes show up the next
	 * time the list view asks for rows.
	 */
	private List<Worker> mWorkerList;
	
	/**
	 * Server-side issue id; it is sent in cloud calls, passed to the proof screen, and used to
	 * find the local issue cursor.
	 */
	private String mIssueId;
	
	/**
	 * Row layout resource; it must contain every id that ViewHolder looks up.
	 */
	private int mLayout;
	
	/**
	 * One Intent reused for every profile click; each click overwrites its profileId extra before
	 * starting the activity.
	 */
	private Intent profileDetailIntent;
	/**
	 * Local row URI made of IssueFeed.CONTENT_URI plus the local id as the last path segment; for
	 * example, local id 42 gives CONTENT_URI/42.
	 */
	private Uri updateUri;
	
	/**
	 * Viewer role and issue state; getView checks mIsReportedByMe before mIsWorker, so a reporter
	 * who is also a worker gets the owner options.
	 */
	private boolean mIsReportedByMe, mIsWorker, mIssueClosed;
	
	/**
	 * Captured once, in the constructor; its object id is compared with each worker's user id to
	 * decide whether the viewer is looking at their own row.
	 */
	private ParseUser currentUser;
	
	/**
	 * Action types handled by displayOption; the SINGLE types use singleActionLayout and
	 * proofSingleV, and the DOUBLE types use doubleActionLayout, proofDoubleV and the rating or
	 * respond view.
	 */
	private static final int SINGLE_VIEW_PROOF = 0;
	private static final int SINGLE_ADD_PROOF = 1;
	private static final int SINGLE_VIEW_PROGRESS = 2;
	private static final int SINGLE_ADD_PROGRESS = 3;
	private static final int DOUBLE_VIEW_PROOF_RESPOND = 4;
	private static final int DOUBLE_ADD_PROOF_RATING = 5;
	
	/**
	 * Used to bring up the keyboard for the feedback field the first time a rating is chosen in
	 * the review dialog.
	 */
	private InputMethodManager imm;
	
	/**
	 * Most recent support request; starting a new one cancels this one first.
	 */
	private AsyncSupportWorkerTask asyncSupportWorkerTask;
	
	// Common UI to view
	private static class ViewHolder {
		/**
		 * Child views of one row, looked up once when the row is inflated and reused while the row
		 * is recycled.
		 */
		TextView nameV, partyNameV;
		TextView statusV, objectorCountV;
		TextView respondV, proofSingleV, proofDoubleV;
		ImageView avatarV, statusSymbolV;
		TextView delegateProfileNameV;
		RatingBar workerRatingV;
		View singleActionLayout, doubleActionLayout;
		View dottedSep, dottedSep1;
		
		/**
		 * Each findViewById returns null if mLayout lacks that id, and getView would then fail on
		 * first use of the field.
		 */
		ViewHolder(View v) {
			nameV = (TextView) v.findViewById(R.id.worker_name);
			partyNameV = (TextView) v.findViewById(R.id.worker_party_name);
			statusV = (TextView) v.findViewById(R.id.work_status);
			avatarV = (ImageView) v.findViewById(R.id.worker_avatar);
			statusSymbolV = (ImageView) v.findViewById(R.id.status_symbol);
			singleActionLayout = v.findViewById(R.id.singleAction);
			doubleActionLayout = v.findViewById(R.id.doubleAction);
			proofSingleV = (TextView) v.findViewById(R.id.proof_single_button);
			proofDoubleV = (TextView) v.findViewById(R.id.proof_button);
			respondV = (TextView) v.findViewById(R.id.respond_comment);
			delegateProfileNameV = (TextView) v.findViewById(R.id.delegate_profile_name);
			workerRatingV = (RatingBar) v.findViewById(R.id.worker_rating);
			dottedSep = v.findViewById(R.id.dotted_sep);
			dottedSep1 = v.findViewById(R.id.dotted_sep1);
		}
	}
	
	/**
	 * localId is used only to build updateUri; the services and the resources are resolved once
	 * here rather than per row.
	 */
	public IssueWorkerListAdapter(Context ctx, int layout, ArrayList<Worker> workers, String issueId, 
			int localId, boolean isReportedByMe, boolean isWorker, boolean isClosed) {
		mContext = ctx;
		
		mContentResolver = ctx.getContentResolver();
		
		mLayout = layout;
		
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		resources = ctx.getResources();
		
		currentUser = ParseUser.getCurrentUser();
		
		mWorkerList = workers;
		mIsReportedByMe = isReportedByMe;
		mIsWorker = isWorker;
		mIssueClosed = isClosed;
		
		mIssueId = issueId;
		
		updateUri = IssueFeed.CONTENT_URI.buildUpon().appendPath(Integer.toString(localId)).build();
		
		profileDetailIntent = new Intent(mContext, ViewProfileActivity.class);
		
		imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	@Override
	public int getCount() {
		return mWorkerList.size();
	}

	@Override
	public Object getItem(int position) {
		return mWorkerList.get(position);
	}

	/**
	 * The position doubles as the id, so ids are not stable when the worker list changes order.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses a recycled row when one is given, otherwise inflates one and attaches its holder as
	 * the tag. It then fills name, avatar and party, sets the status look from the status code,
	 * and lets the viewer's role choose the actions.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        ViewHolder vh;
        
		if (v == null) {
			v = inflater.inflate(mLayout, null);
            vh = new ViewHolder(v);
            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }
		
		// A recycled row may still show the action layout of the worker it last showed, so both
		// layouts are hidden before displayOption makes at most one visible.
		vh.singleActionLayout.setVisibility(View.GONE);
		vh.doubleActionLayout.setVisibility(View.GONE);
        
		final Worker worker = mWorkerList.get(position);
		
		vh.nameV.setText(worker.getProfileName());
		
		// With no thumbnail URL, a transparent image over the male placeholder background is shown
		// instead of loading an image.
		if(!TextUtils.isEmpty(worker.getProfileThumb()))
			ImageLoader.getInstance().displayImage(worker.getProfileThumb(),vh.avatarV);
		else
		{
			vh.avatarV.setImageResource(R.drawable.transparent);
			vh.avatarV.setBackgroundResource(R.drawable.male_placeholder);
		}
		
		vh.partyNameV.setText(worker.getPartyName());
		
		// The profile id tag is what profileClickListener reads; the name and the avatar both open
		// the same profile.
		vh.nameV.setTag(worker.getProfileId());
		vh.nameV.setOnClickListener(profileClickListener);
		
		vh.avatarV.setTag(worker.getProfileId());
		vh.avatarV.setOnClickListener(profileClickListener);
		
		// The whole Worker is stored here because the history listener needs all of its status
		// dates.
		vh.delegateProfileNameV.setTag(worker);
		vh.delegateProfileNameV.setOnClickListener(workerStatusClickListener);
		
		// Codes 1 to 5 mean notified, in progress, marked resolved, resolved and rejected; each
		// sets text colour, label, icon, info listener and the date of that status under the name.
		switch(worker.getWorkStatusCode()) {
		case 1: vh.statusV.setTextColor(Worker.COLOR_NOTIFIED);
				vh.statusV.setText(mContext.getString(R.string.worker_status_notified));
				vh.statusV.setOnClickListener(statusNotifiedClickListener);
				vh.statusSymbolV.setImageResource(R.drawable.ic_notified);
				vh.statusSymbolV.setOnClickListener(statusNotifiedClickListener);
				vh.delegateProfileNameV.setText(Utils.formatDateToString(worker.getNotifiedStatusDate(), "d MMM h:mm a"));
				break;
		case 2: vh.statusV.setTextColor(Worker.COLOR_WORK_IN_PROGRESS);
				vh.statusV.setText(mContext.getString(R.string.worker_status_in_progress));
				vh.statusV.setOnClickListener(statusMarkWorkingInfoClickListener);
				vh.statusSymbolV.setImageResource(R.drawable.ic_wip);
				vh.statusSymbolV.setOnClickListener(statusMarkWorkingInfoClickListener);
				vh.delegateProfileNameV.setText(Utils.formatDateToString(worker.getMarkWorkingStatusDate(), "d MMM h:mm a"));
				break;
		case 3: vh.statusV.setTextColor(Worker.COLOR_MARKED_RESOLVED);
				vh.statusV.setText(mContext.getString(R.string.worker_status_marked_resolved));
				vh.statusV.setOnClickListener(statusMarkResolvedClickListener);
				vh.statusSymbolV.setImageResource(R.drawable.ic_mark_resolved);
				vh.statusSymbolV.setOnClickListener(statusMarkResolvedClickListener);
				vh.delegateProfileNameV.setText(Utils.formatDateToString(worker.getMarkResolvedStatusDate(), "d MMM h:mm a"));
				break;
		case 4: vh.statusV.setTextColor(Worker.COLOR_RESOLVED);
				vh.statusV.setText(mContext.getString(R.string.worker_status_resolved));
				vh.statusV.setOnClickListener(statusResolutionApprovedClickListener);
				vh.statusSymbolV.setImageResource(R.drawable.ic_approved);
				vh.statusSymbolV.setOnClickListener(statusResolutionApprovedClickListener);
				// Codes 4 and 5 check their date for null and blank the text; codes 1 to 3 pass
				// their date to the formatter unchecked.
				if(worker.getResolutionApprovedStatusDate()!=null) 
				{
					vh.delegateProfileNameV.setText(Utils.formatDateToString(worker.getResolutionApprovedStatusDate(), "d MMM h:mm a"));
				}
				else vh.delegateProfileNameV.setText("");
				break;
		case 5: vh.statusV.setTextColor(Worker.COLOR_REJECTED);
				vh.statusV.setText(mContext.getString(R.string.worker_status_rejected));
				vh.statusV.setOnClickListener(statusResolutionRejectedClickListener);
				vh.statusSymbolV.setImageResource(R.drawable.ic_rejected);
				vh.statusSymbolV.setOnClickListener(statusResolutionRejectedClickListener);
				if(worker.getResolutionRejectedStatusDate()!=null)
					vh.delegateProfileNameV.setText(Utils.formatDateToString(worker.getResolutionRejectedStatusDate(), "d MMM h:mm a"));
				else vh.delegateProfileNameV.setText("");
				break;
		default: break;
		}
		
		// Exactly one role branch runs; anyone who is neither reporter nor worker gets the
		// view-only options.
		if(mIsReportedByMe)
			showOptionsToIssueOwner(worker, vh);
		else if(mIsWorker)
			showOptionsToWorker(worker, vh);
		else
			showOptionsToPublic(worker, vh);
		
		return v;
	}
	
	/**
	 * This method configures the 'ProofButton' attributes based on the number of items available
	 */
	private void initWorkerProofButton(TextView v, int countZeroResId, int countMultipleResId,
			int count) {
		// With a positive count, the count is formatted into countMultipleResId; for example, a
		// count of 3 becomes getString(countMultipleResId, 3), and the view is styled as a
		// clickable button.
		if(count > 0) {
			v.setBackgroundResource(R.drawable.simple_button_selector);
			v.setText(mContext.getString(countMultipleResId, count));
			v.setTextColor(resources.getColor(R.color.issue_worker_list_button_show_proof_other));
			v.setOnClickListener(viewAddProofClickListener);
		} else {
			// count == 0, hence reset the view properties and disable the click
			v.setBackgroundResource(0);
			v.setText(mContext.getString(countZeroResId));
			v.setTextColor(resources.getColor(R.color.issue_worker_list_button_show_proof_zero));
			v.setOnClickListener(null);
		}
	}
	
	/**
	 * The reporter sees no action while a worker is only notified, progress while work runs, and
	 * for codes 3 to 5 either proof alone (issue open) or proof plus respond or rating (issue
	 * closed).
	 */
	private void showOptionsToIssueOwner(Worker worker, ViewHolder vh) {
		switch(worker.getWorkStatusCode()) {
		case 1: // NOTIFIED
				break;
		case 2: // WORK IN PROGRESS
				displayOption(vh, SINGLE_VIEW_PROGRESS, worker);
				break;
		case 3: // MARKED RESOLVED
		case 4: // RESOLVED
		case 5: if(mIssueClosed)
					displayOption(vh, DOUBLE_VIEW_PROOF_RESPOND, worker);
				else
					displayOption(vh, SINGLE_VIEW_PROOF, worker);
				break;
		default: break;
		}
	}
	
	/**
	 * The worker viewing their own row gets the add (edit) modes; any other worker's row gets
	 * view-only modes.
	 */
	private void showOptionsToWorker(Worker worker, ViewHolder vh) {
		switch(worker.getWorkStatusCode()) {
		case 1: // NOTIFIED
				break;
		case 2: // WORK IN PROGRESS
				// Compares the worker's user id with the current user's object id; equal ids mean
				// the viewer owns this row.
				if(worker.getUserId().equals(currentUser.getObjectId()))
					// Current user seeing self
					displayOption(vh, SINGLE_ADD_PROGRESS, worker);
				else
					// Current user seeing other Worker
					displayOption(vh, SINGLE_VIEW_PROGRESS, worker);
				break;
		case 3: // MARKED RESOLVED
		case 4: // RESOLVED
		case 5: // REJECTED
				if(worker.getUserId().equals(currentUser.getObjectId()))
					// Current user seeing self
					displayOption(vh, DOUBLE_ADD_PROOF_RATING, worker);
				else
					// Current user seeing other Worker
					displayOption(vh, SINGLE_VIEW_PROOF, worker);
				break;
		default: break;
		}
	}
	
	/**
	 * Public viewers only ever get view-only buttons: progress while working, proof from code 3
	 * onwards.
	 */
	private void showOptionsToPublic(Worker worker, ViewHolder vh) {
		switch(worker.getWorkStatusCode()) {
		case 1: // NOTIFIED
				break;
		case 2: // WORK IN PROGRESS
				displayOption(vh, SINGLE_VIEW_PROGRESS, worker);
				break;
		case 3: // MARKED RESOLVED
		case 4: // RESOLVED
		case 5: displayOption(vh, SINGLE_VIEW_PROOF, worker);
				break;
		default: break;
		}
	}
	
	/**
	 * Stores three tags on the proof button (worker, page mode, content type) under R.string keys,
	 * which viewAddProofClickListener reads back. For view modes the label and clickability come
	 * from the worker's proof count, which both proof and progress rows use.
	 */
	@SuppressWarnings("deprecation")
	private void displayOption(ViewHolder vh, int actionType, final Worker worker) {
		final int proofCount = worker.getResolutionProofCount();
		
		switch(actionType) {
		case SINGLE_VIEW_PROOF:
				vh.singleActionLayout.setVisibility(View.VISIBLE);
				// Add extra data to the View. Worker, proofType & pageMode('view')
				vh.proofSingleV.setTag(R.string.tag_worker, worker);
				// This page mode string must match the literal that viewAddProofClickListener
				// compares to pick its analytics label.
				vh.proofSingleV.setTag(R.string.tag_page_mode, "com.elletia.pagemode.view");
				vh.proofSingleV.setTag(R.string.tag_content_type, "proof");
				initWorkerProofButton(vh.proofSingleV, R.string.button_no_proof, 
						R.string.button_view_proof, proofCount);
				break;
		case SINGLE_ADD_PROOF: 
				// Setup the proof button
				vh.singleActionLayout.setVisibility(View.VISIBLE);
				// Add extra data to the View. Worker, proofType & pageMode('edit')
				vh.proofSingleV.setTag(R.string.tag_worker, worker);
				vh.proofSingleV.setTag(R.string.tag_page_mode, "com.elletia.pagemode.edit");
				vh.proofSingleV.setTag(R.string.tag_content_type, "proof");
				// Add modes skip initWorkerProofButton, so the button stays clickable even when
				// the count is 0.
				vh.proofSingleV.setText(R.string.button_add_proof);
				vh.proofSingleV.setTextColor(resources.getColor(R.color.issue_worker_list_button_show_proof_other));
				vh.proofSingleV.setOnClickListener(viewAddProofClickListener);
				break;
		case SINGLE_VIEW_PROGRESS: 
				// Setup the proof button
				vh.singleActionLayout.setVisibility(View.VISIBLE);
				// Add extra data to the View. Worker, proofType & pageMode('view')
				vh.proofSingleV.setTag(R.string.tag_worker, worker);
				vh.proofSingleV.setTag(R.string.tag_page_mode, "com.elletia.pagemode.view");
				vh.proofSingleV.setTag(R.string.tag_content_type, "progress");
				initWorkerProofButton(vh.proofSingleV, R.string.button_no_progress, 
						R.string.button_view_progress, proofCount);
				break;
		case SINGLE_ADD_PROGRESS: 
				// Setup the proof button
				vh.singleActionLayout.setVisibility(View.VISIBLE);
				// Add extra data to the View. Worker, proofType & pageMode('edit')
				vh.proofSingleV.setTag(R.string.tag_worker, worker);
				vh.proofSingleV.setTag(R.string.tag_page_mode, "com.elletia.pagemode.edit");
				vh.proofSingleV.setTag(R.string.tag_content_type, "progress");
				vh.proofSingleV.setTextColor(resources.getColor(R.color.issue_worker_list_button_show_proof_other));
				vh.proofSingleV.setOnClickListener(viewAddProofClickListener);
				vh.proofSingleV.setText(R.string.button_add_progress);
				break;
		case DOUBLE_VIEW_PROOF_RESPOND: 
				// Setup the proof button
				vh.doubleActionLayout.setVisibility(View.VISIBLE);
				// Add extra data to the View. Worker, proofType & pageMode('view')
				vh.proofDoubleV.setTag(R.string.tag_worker, worker);
				vh.proofDoubleV.setTag(R.string.tag_page_mode, "com.elletia.pagemode.view");
				vh.proofDoubleV.setTag(R.string.tag_content_type, "proof");
				initWorkerProofButton(vh.proofDoubleV, R.string.button_no_proof, 
						R.string.button_view_proof, proofCount);
				// A positive rating shows a read-only star bar in place of the respond button; the
				// touch listener returns true to swallow every event, so the stars cannot change,
				// and the finger lifting opens the stored review.
				if(worker.getRating()>0)
				{
					vh.respondV.setVisibility(View.GONE);
					vh.workerRatingV.setRating(worker.getRating());
					vh.workerRatingV.setVisibility(View.VISIBLE);
					vh.workerRatingV.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(event.getAction()==MotionEvent.ACTION_UP) {
								displayIssueWorkerReview(worker);
							}
							return true;
						}
					});
				}
				else {
					vh.workerRatingV.setVisibility(View.GONE);
					vh.respondV.setText(R.string.button_respond);
					vh.respondV.setTextColor(resources.getColor(R.color.view_issue_worker_list_respond_button));
					vh.respondV.setOnClickListener(getReviewClickListener(vh, worker));
					vh.respondV.setVisibility(View.VISIBLE);
				}
				break;
		// The worker's own row with a finished status: an add-proof button plus either their
		// rating or an unrated label.
		case DOUBLE_ADD_PROOF_RATING: 
				// Setup the proof button
				vh.doubleActionLayout.setVisibility(View.VISIBLE);
				// Add extra data to the View. Worker, proofType & pageMode('edit')
				vh.proofDoubleV.setTag(R.string.tag_worker, worker);
				vh.proofDoubleV.setTag(R.string.tag_page_mode, "com.elletia.pagemode.edit");
				vh.proofDoubleV.setTag(R.string.tag_content_type, "proof");
				vh.proofDoubleV.setText(R.string.button_add_proof);
				vh.proofDoubleV.setTextColor(resources.getColor(R.color.issue_worker_list_button_show_proof_other));
				vh.proofDoubleV.setOnClickListener(viewAddProofClickListener);
				if(worker.getRating()>0)
				{
					vh.respondV.setVisibility(View.GONE);
					vh.workerRatingV.setRating(worker.getRating());
					vh.workerRatingV.setVisibility(View.VISIBLE);
					vh.workerRatingV.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(event.getAction()==MotionEvent.ACTION_UP) {
								displayIssueWorkerReview(worker);
							}
							return true;
						}
					});
				}
				else {
					vh.workerRatingV.setVisibility(View.GONE);
					vh.respondV.setText(R.string.button_unrated);
					vh.respondV.setTextColor(resources.getColor(R.color.view_issue_worker_list_unrated_button));
					vh.respondV.setOnClickListener(null);
					vh.respondV.setVisibility(View.VISIBLE);
				}
				break;
		default: break;
		}
	}
	
	/**
	 * Only stores the flag; rows show the new state the next time getView runs, for example after
	 * the caller calls notifyDataSetChanged.
	 */
	public void setIssueClosed(boolean isClosed) {
		mIssueClosed = isClosed;
	}
	
	/**
	 * Offers the viewer the app's store page, support for the worker, or cancel. The pronoun is
	 * his/her when gender is null, him for "male", and her for any other value.
	 */
	private void showSupportAfterTopRatingDialog(final Worker worker) 
	{
		String pronoun="his/her";
		if(worker.getProfileGender()!=null)
		{
			if(worker.getProfileGender().equals("male"))
				pronoun="him";
			else
				pronoun="her";
		}
		String supportButtonMessage = mContext.getString(R.string.after_res_approved_dialog_message,worker.getProfileName(),pronoun);
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setMessage(supportButtonMessage);
		alertDialog.setNeutralButton(R.string.rate_app_dialog_option_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            	Utils.gaSendEvent(((ElleTia)((AppCompatActivity)mContext).getApplication()).getDefaultTracker(), 
						mContext.getString(R.string.ga_event_category_app), 
						mContext.getString(R.string.ga_event_action_external_app), 
						mContext.getString(R.string.ga_event_label_feedback), 
						null, true);
            	dialog.dismiss();
            	Utils.viewAppInPlayStore(mContext);
            }
        });
		alertDialog.setPositiveButton(R.string.support_dialog_option_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            	Utils.gaSendEvent(((ElleTia)((AppCompatActivity)mContext).getApplication()).getDefaultTracker(), 
						mContext.getString(R.string.ga_event_category_profile), 
						mContext.getString(R.string.ga_event_action_support), 
						mContext.getString(R.string.ga_event_label_profile,worker.getProfileId()), 
						null);
            	dialog.dismiss();
            	// Cancels any support request still running so that only the latest one runs to
            	// its result.
            	if (asyncSupportWorkerTask != null) {
	        		asyncSupportWorkerTask.cancel(true);
	            }
	             
	            asyncSupportWorkerTask = new AsyncSupportWorkerTask();
	            asyncSupportWorkerTask.execute(worker);
            }
        });
		alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		alertDialog.show();
	}
	
	/**
	 * Builds, per click, the review dialog for one worker and captures the row's holder so the row
	 * can switch to a star display after a successful submit.
	 */
	private View.OnClickListener getReviewClickListener(final ViewHolder vh, final Worker worker)
	{
		return new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View view) 
			{

				Utils.gaSendEvent(((ElleTia)((AppCompatActivity)mContext).getApplication()).getDefaultTracker(), 
						mContext.getString(R.string.ga_event_category_issue), 
						mContext.getString(R.string.ga_event_action_view), 
						mContext.getString(R.string.ga_event_label_issue_worker_review_click), 
						null);
				
				final Dialog dialog = new Dialog(mContext);
				dialog.setContentView(R.layout.edit_issue_worker_review);
				dialog.setTitle(worker.getProfileName());
				
				ImageView avatarV = (ImageView)dialog.findViewById(R.id.issue_worker_review_image_avatar);
				
				// Setup avatar
				if(!TextUtils.isEmpty(worker.getProfileThumb()))
					ImageLoader.getInstance().displayImage(worker.getProfileThumb(),avatarV);
				else
				{
					avatarV.setImageResource(R.drawable.transparent);
					avatarV.setBackgroundResource(R.drawable.male_placeholder);
				}
				final RatingBar ratingBar = (RatingBar)dialog.findViewById(R.id.issue_worker_review_input_rating);
				final View feedbackL = (View)dialog.findViewById(R.id.issue_worker_review_layout_feedback);
				final EditText review = (EditText)dialog.findViewById(R.id.issue_worker_review_input_comment);
				
				final Button submitButton = (Button)dialog.findViewById(R.id.issue_worker_review_button_submit);
				
				// isRated belongs to this one dialog's listener, so showing the feedback field,
				// focusing it, raising the keyboard and enabling submit happen only on the first
				// rating change.
				ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					
					boolean isRated = false;
					@Override
					public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
						if(!isRated)
						{
							isRated = true;
							feedbackL.setVisibility(View.VISIBLE);	
							review.requestFocus();
							imm.showSoftInput(review,0);
							submitButton.setEnabled(true);
						}
						
					}
				});
				
				submitButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The field is trimmed in place before checking. Any rating below 5 needs
						// feedback: for example, 3 stars with blank text shows an error and keeps
						// the dialog open, while 5 stars with blank text is sent.
						review.setText(review.getText().toString().trim());
						if(ratingBar.getRating() < 5
								&& TextUtils.isEmpty(review.getText().toString().trim())) {
							review.setError(
								mContext.getString(R.string.error_issue_worker_review_feedback_empty));
							return;
						}
						// The input dialog is closed before the shared progress dialog opens; the
						// cloud callback dismisses Utils.pdia on both success and failure.
						dialog.dismiss();
						Utils.showProgressDialog(mContext, R.string.one_moment_please_title, R.string.please_wait_under_process, false);
						HashMap<String, Object> params=new HashMap<String, Object>();
						params.put("issueId", mIssueId);
						params.put("userId", worker.getUserId());
						// The rating goes as a float, while the result's rating is read back as an
						// Integer in the callback.
						params.put("rating",(float)ratingBar.getRating());
						params.put("review", review.getText().toString());
						ParseCloud.callFunctionInBackground("submitIssueWorkerReview", params,
								new FunctionCallback<HashMap<String, Object>>(){

									@Override
									public void done(HashMap<String, Object> result, ParseException e) {
										// The server's returned rating and review, not the dialog
										// input, are what the row and the Worker object are
										// updated with.
										Utils.pdia.dismiss();
										if(e == null)
										{
											vh.respondV.setVisibility(View.GONE);
											vh.workerRatingV.setRating(((Integer)result.get("rating")).intValue());
											vh.workerRatingV.setVisibility(View.VISIBLE);
											
											worker.setRating(((Integer)result.get("rating")).intValue());
											worker.setReview((String)result.get("review"));
											
											vh.workerRatingV.setOnTouchListener(new View.OnTouchListener() {
												@Override
												public boolean onTouch(View v, MotionEvent event) {
													if(event.getAction()==MotionEvent.ACTION_UP) {
														displayIssueWorkerReview(worker);
													}
													return true;
												}
											});
											
											// Ratings of 4 or 5 lead to the support dialog; for
											// example, 4 shows it and 3 does not.
											if(worker.getRating()>=4)
												showSupportAfterTopRatingDialog(worker);
											
											// The local claim count for this issue is lowered by
											// one; for example, 3 becomes 2. When no local row is
											// found, values stays empty and the update is still
											// issued.
											ContentValues values=new ContentValues();
											Cursor cursor=Utils.getLocalIssueCursorByIssueId(mIssueId, mContext);
											if(cursor!=null && cursor.moveToFirst())
											{
												Integer markResolvedClaimCount=cursor.getInt(cursor.getColumnIndex("myIssueMarkResolvedClaimCount"));
												values.put("myIssueMarkResolvedClaimCount", (Integer)(markResolvedClaimCount-1));
												cursor.close();
											}
											mContentResolver.update(updateUri, values, null, null);
										}
										else
										{
											// On failure the session error handler runs first,
											// then the exception is reported silently and a
											// generic message is shown.
											ParseSessionErrorHandler.handleParseError(e,(AppCompatActivity)mContext);
											ACRA.getErrorReporter().handleSilentException(e);
											Utils.showMessage(mContext, R.string.failed_from_parse_exc_title, R.string.unknown_parse_exception);
										}
									}
						});
					}
				});
				
				
				// The dialog is sized to 90% of the screen width; for example, 1080 px gives 972
				// px. The attributes are applied after show.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		        lp.copyFrom(dialog.getWindow().getAttributes());
		        
		        lp.width =(int)(mContext.getResources().getDisplayMetrics().widthPixels * 0.90d);
		        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				dialog.show();
		        dialog.getWindow().setAttributes(lp);
			}
			
		};
	}
	
	/**
	 * Opens the proof screen for the worker stored in the tag. It sends the page mode and content
	 * type from the tags, and the URLs of the worker's proof files; a null proof list gives an
	 * empty URL list.
	 */
	private View.OnClickListener viewAddProofClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the exact view-mode string counts as viewing; any other page mode is logged as
			// an edit.
			if(v.getTag(R.string.tag_page_mode).equals("com.elletia.pagemode.view")) {
				Utils.gaSendEvent(((ElleTia)((AppCompatActivity)mContext).getApplication()).getDefaultTracker(), 
					mContext.getString(R.string.ga_event_category_issue), 
					mContext.getString(R.string.ga_event_action_view), 
					mContext.getString(R.string.ga_event_label_issue_worker_proof_view), 
					null);
			} else {
				Utils.gaSendEvent(((ElleTia)((AppCompatActivity)mContext).getApplication()).getDefaultTracker(), 
					mContext.getString(R.string.ga_event_category_issue), 
					mContext.getString(R.string.ga_event_action_view), 
					mContext.getString(R.string.ga_event_label_issue_worker_proof_edit), 
					null);
			}
			
			Worker worker = (Worker) v.getTag(R.string.tag_worker);
			ArrayList<String> mThumbList = new ArrayList<String>();
			List<ParseFile> proofList = worker.getResolutionProofList();
			if(proofList != null) {
				for(ParseFile mediaFile : proofList) {
					mThumbList.add(mediaFile.getUrl());
				}
			}
			
			// View or add proof
			Intent proofIntent = new Intent(mContext, ResolutionProofActivity.class);
			proofIntent.putExtra("com.elletia.userid", worker.getUserId());
			proofIntent.putExtra("com.elletia.issueid", mIssueId);
			proofIntent.putExtra("com.elletia.resolutionproof.workerName", 
					worker.getProfileName());
			proofIntent.putExtra("com.elletia.resolutionproof.urlList", mThumbList);
			proofIntent.putExtra("com.elletia.pagemode", 
					(String)v.getTag(R.string.tag_page_mode));
			proofIntent.putExtra("com.elletia.contentType",
					(String)v.getTag(R.string.tag_content_type));
			
			mContext.startActivity(proofIntent);
		}
	};
	
	/**
	 * Logs an analytics event, then explains what the notified status means, with the notified
	 * icon.
	 */
	private View.OnClickListener statusNotifiedClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.gaSendEvent(((ElleTia)((AppCompatActivity)mContext).getApplication()).getDefaultTracker(), 
				mContext.getString(R.string.ga_event_category_issue), 
				mContext.getString(R.string.ga_event_action_view), 
				mContext.getString(R.string.ga_event_label_issue_mark_notified_status_info), 
				null);
			
			Utils.showMessage(mContext,
					mContext.getString(R.string.issue_worker_status_notified_info_title),
					mContext.getString(R.string.issue_worker_status_notified_info_message),
					R.string.got_it,
					R.drawable.ic_notified);
		}
	};
	
	/**
	 * Logs an analytics event, then explains the in-progress status, with the work-in-progress
	 * icon.
	 */
	private View.OnClickListener statusMarkWorkingInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.gaSendEvent(((ElleTia)((AppCompatActivity)mContext).getApplication()).getDefaultTracker(), 
				mContext.getString(R.string.ga_event_category_issue), 
				mContext.getString(R.string.ga_event_action_view), 
				mContext.getString(R.string.ga_event_label_issue_mark_working_status_info), 
				null);
			
			Utils.showMessage(mContext,
					mContext.getString(R.string.issue_worker_status_mark_working_info_title),
					mContext.getString(R.string.issue_worker_status_mark_working_info_message),
					R.string.got_it,
					R.drawable.ic_wip);
		}
	};
	
	/**
	 * Logs an analytics event, then explains the marked-resolved status, with its icon.
	 */
	private View.OnClickListener statusMarkResolvedClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.gaSendEvent(((ElleTia)((AppCompatActivity)mContext).getApplication()).getDefaultTracker(), 
				mContext.getString(R.string.ga_event_category_issue), 
				mContext.getString(R.string.ga_event_action_view), 
				mContext.getString(R.string.ga_event_label_issue_mark_resolved_status_info), 
				null);
			
			Utils.showMessage(mContext,
					mContext.getString(R.string.issue_worker_status_mark_resolved_info_title),
					mContext.getString(R.string.issue_worker_status_mark_resolved_info_message),
					R.string.got_it,
					R.drawable.ic_mark_resolved);
		}
	};
	
	/**
	 * Shows the approved-status explanation; unlike the three listeners above, it sends no
	 * analytics event.
	 */
	private View.OnClickListener statusResolutionApprovedClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.showMessage(mContext,
				mContext.getString(R.string.issue_worker_status_resolution_approved_info_title),
				mContext.getString(R.string.issue_worker_status_resolution_approved_info_message),
				R.string.got_it,
				R.drawable.ic_approved);
		}
	};
	
	/**
	 * Shows the rejected-status explanation; like the approved one, it sends no analytics event.
	 */
	private View.OnClickListener statusResolutionRejectedClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.showMessage(mContext,
					mContext.getString(R.string.issue_worker_status_resolution_rejected_info_title),
					mContext.getString(R.string.issue_worker_status_resolution_rejected_info_message),
					R.string.got_it,
					R.drawable.ic_rejected);
		}
	};
	
	/**
	 * Read-only dialog with the worker's stored rating; the feedback section appears only when a
	 * review text exists, and the text scrolls inside its view.
	 */
	private void displayIssueWorkerReview(final Worker worker)
	{
		Utils.gaSendEvent(((ElleTia)((AppCompatActivity)mContext).getApplication()).getDefaultTracker(), 
				mContext.getString(R.string.ga_event_category_issue), 
				mContext.getString(R.string.ga_event_action_view), 
				mContext.getString(R.string.ga_event_label_issue_worker_review_display), 
				null);
		final Dialog dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.view_issue_worker_review);
		dialog.setTitle(mContext.getString(R.string.issue_worker_review_title));
		
		final RatingBar ratingBar = (RatingBar)dialog.findViewById(R.id.view_issue_worker_review_rating);
		final View feedbackL = (View)dialog.findViewById(R.id.view_issue_worker_review_layout_feedback);
		final TextView review = (TextView)dialog.findViewById(R.id.view_issue_worker_review_text_comment);
		Button okButton = (Button)dialog.findViewById(R.id.view_issue_worker_review_button_ok);
		
		ratingBar.setRating(worker.getRating());
		if(!TextUtils.isEmpty(worker.getReview()))
		{
			feedbackL.setVisibility(View.VISIBLE);
			review.setText(mContext.getString(R.string.view_issue_worker_review_comment,worker.getReview()));
			review.setMovementMethod(new ScrollingMovementMethod());
		}
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        
        lp.width = (int)(mContext.getResources().getDisplayMetrics().widthPixels * 0.90d);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.show();
        dialog.getWindow().setAttributes(lp);
	}
	
	
	
	/**
	 * Builds a status history from whichever status dates are set, in the fixed order notified, in
	 * progress, marked resolved, resolved, rejected. Each entry shows the label, a new line, and
	 * the date with the year.
	 */
	private View.OnClickListener workerStatusClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			Utils.gaSendEvent(((ElleTia)((AppCompatActivity)mContext).getApplication()).getDefaultTracker(), 
					mContext.getString(R.string.ga_event_category_issue), 
					mContext.getString(R.string.ga_event_action_view), 
					mContext.getString(R.string.ga_event_label_issue_work_status_history_info), 
					null);
			
			Worker worker=(Worker)v.getTag();
			String message="";
			
			if(worker.getNotifiedStatusDate() != null)
			{
				message=mContext.getString(R.string.worker_status_notified)
						+"\n"
						+Utils.formatDateToString(worker.getNotifiedStatusDate(), "d MMM yyyy, h:mm a");
			}
			
			// The in-progress entry adds a blank-line separator only when a notified entry comes
			// before it; the later entries always add one.
			if(worker.getMarkWorkingStatusDate() != null)
			{
				if(worker.getNotifiedStatusDate() != null)
					message=message+"\n\n";
				
				message=message
						+mContext.getString(R.string.worker_status_in_progress)
						+"\n"
						+Utils.formatDateToString(worker.getMarkWorkingStatusDate(), "d MMM yyyy, h:mm a");
			}
			
			if(worker.getMarkResolvedStatusDate() != null)
			{
				message=message
						+"\n\n"
						+mContext.getString(R.string.worker_status_marked_resolved)
						+"\n"
						+Utils.formatDateToString(worker.getMarkResolvedStatusDate(), "d MMM yyyy, h:mm a");
			}
			
			if(worker.getResolutionApprovedStatusDate() != null)
			{
				message=message
						+"\n\n"
						+mContext.getString(R.string.worker_status_resolved)
						+"\n"
						+Utils.formatDateToString(worker.getResolutionApprovedStatusDate(), "d MMM yyyy, h:mm a");
			}
			
			if(worker.getResolutionRejectedStatusDate() != null)
			{
				message=message
						+"\n\n"
						+mContext.getString(R.string.worker_status_rejected)
						+"\n"
						+Utils.formatDateToString(worker.getResolutionRejectedStatusDate(), "d MMM yyyy, h:mm a");
			}
			
			// The title uses the first space-separated word of the profile name; for example,
			// "first last" gives "first". Any exception here is swallowed, and then no dialog
			// appears.
			try
			{
				String firstName=worker.getProfileName().split(" ")[0];
				String title=mContext.getString(R.string.worker_status_history_title,firstName);
				Utils.showMessage(mContext,
					title,
					message,
					R.string.ok,
					0);
			}
			catch(Exception e)
			{
				
			}
			
		}
	};
	
	/**
	 * Logs the profile view, then opens the profile screen for the id stored in the clicked view's
	 * tag.
	 */
	private View.OnClickListener profileClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.gaSendEvent(((ElleTia)((AppCompatActivity)mContext).getApplication()).getDefaultTracker(), 
					mContext.getString(R.string.ga_event_category_profile), 
					mContext.getString(R.string.ga_event_action_view), 
					mContext.getString(R.string.ga_event_label_profile,(String)v.getTag()), 
					null);
			profileDetailIntent.putExtra("com.elletia.extra.profileId", (String)v.getTag());
			mContext.startActivity(profileDetailIntent);
		}
		
	};
	
	/**
	 * Asks the server to record that the current user supports a worker, and reports one of three
	 * outcomes: success, already supporting, or a generic error.
	 */
	public class AsyncSupportWorkerTask extends AsyncTask<Worker, Void, HashMap<String, Object>> 
	{
		private Worker worker;
		private boolean supportAlreadyExists;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Reset on each run so that a leftover flag cannot turn a later plain failure into the
			// already-supporting message.
			supportAlreadyExists = false;
			Utils.showProgressDialog(mContext, 
					R.string.please_wait, 
					R.string.please_wait_under_process, 
					true);
		}
		
		@Override
		protected HashMap<String, Object> doInBackground(Worker... params) 
		{
			// Kept in a field because onPostExecute needs the worker's name for its toast.
			worker = params[0];
			
            try
            {
            	HashMap<String, Object> callParams = new HashMap<String, Object>();
            	callParams.put("profileId", worker.getProfileId());
            	
            	// callFunction blocks, which is why it runs here on the background thread.
            	@SuppressWarnings("unchecked")
				HashMap<String, Object> status = 
						(HashMap<String, Object>) ParseCloud
						.callFunction("supportWorker", callParams);
            	
            	return status;
            	
            } catch(ParseException exc)
            {	
            	ParseSessionErrorHandler.handleParseError(exc,(AppCompatActivity)mContext);
            	
            	// The error code is recovered by parsing the exception message through Utils; a
            	// null result leaves the outcome as a generic failure.
            	ParseException pExc = Utils.getParseExcFromJSON(exc.getMessage());
            	if(pExc != null) {
            		int excCode = pExc.getCode();
            		if(excCode == Constants.PARSE_SUPPORT_EXISTS) {
            			supportAlreadyExists = true;
            		}
            	}
            	
            	return null;
            }
		}
		
		@Override
		protected void onPostExecute(HashMap<String, Object> resultMap) {
			super.onPostExecute(resultMap);
			// Closes the progress dialog opened in onPreExecute; a non-null map means success,
			// checked before the already-supporting flag.
			Utils.pdia.dismiss();
			if(resultMap != null) {
				Toast.makeText(mContext,
						mContext.getString(R.string.toast_user_support_worker, 
								worker.getProfileName()), 
						Toast.LENGTH_LONG).show();
			} else if(supportAlreadyExists) {
				Toast.makeText(mContext,
						mContext.getString(R.string.toast_user_already_supporting_worker, 
								worker.getProfileName()), 
						Toast.LENGTH_LONG).show();
			} else {
				Utils.showCommonErrorMessage(mContext);
			}
		}
	}

}
