/*
 * Shows a dialog fragment listing moderation actions for a post. newInstance stores the title,
 * whether hiding is offered, and a listener object cast to the listener interface. onCreateDialog
 * picks one of two string arrays. One shared click handler maps the tapped row index 0, 1 or 2 to
 * the spam, abuse or hide callback.
 */
package com.elletia.util.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.elletia.R;

public class ReportAbusePickerDialog extends DialogFragment {

	private static final int REPORT_SPAM = 0;
	private static final int REPORT_ABUSE = 1;
	private static final int HIDE_POST = 2;

	private ReportAbusePickerDialogListener mListener;
	/**
	 * mListener must implement ReportAbusePickerDialogListener, or the cast throws
	 * ClassCastException here.
	 */
	public static ReportAbusePickerDialog newInstance(int dialogTitle,
			boolean hideAvailable, Object mListener) {
		ReportAbusePickerDialog frag = new ReportAbusePickerDialog();

		frag.dialogTitle = dialogTitle;
		frag.hideAvailable = hideAvailable;
		frag.mListener = (ReportAbusePickerDialogListener) mListener;

		return frag;
	}

	private int dialogTitle;
	private boolean hideAvailable;

	/**
	 * `which` is the tapped row index. Rows are matched by position against the interface
	 * constants, so any index outside 0–2 calls nothing.
	 */
	private DialogInterface.OnClickListener onDialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case ReportAbusePickerDialogListener.REPORT_SPAM:
				mListener.onReportSpamClick(ReportAbusePickerDialog.this);
				break;
			case ReportAbusePickerDialogListener.REPORT_ABUSE:
				mListener.onReportAbuseClick(ReportAbusePickerDialog.this);
				break;
			case ReportAbusePickerDialogListener.HIDE_POST:
				mListener.onHidePostClick(ReportAbusePickerDialog.this);
				break;
			}
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// List when the post belongs to the owner
		if (hideAvailable) {
			// The hide row only exists in the removable array, so HIDE_POST can be reached only
			// when hideAvailable is true.
			builder.setTitle(dialogTitle).setItems(
					R.array.report_abuse_picker_removable,
					onDialogClickListener);
		} else {
			// List for the other's posts
			builder.setTitle(dialogTitle).setItems(R.array.report_abuse_picker,
					onDialogClickListener);
		}

		builder.setCancelable(true);
		builder.setNeutralButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		return builder.create();
	}

	public interface ReportAbusePickerDialogListener {
		public void onReportSpamClick(DialogFragment dialog);
		public void onReportAbuseClick(DialogFragment dialog);
		public void onHidePostClick(DialogFragment dialog);

		int REPORT_SPAM = 0;
		int REPORT_ABUSE = 1;
		int HIDE_POST = 2;

	}

	/**
	 * Only takes effect if called before onCreateDialog, because that is where the item array is
	 * chosen.
	 */
	public void setHideAvailable(boolean val) {
		hideAvailable = val;
	}
}
