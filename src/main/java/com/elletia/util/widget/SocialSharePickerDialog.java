/*
 * Shows a dialog fragment listing five share targets, each with an icon. newInstance casts the
 * given object to the listener interface. onAttach builds the list adapter, and onCreateDialog
 * hands it to the dialog with a click handler. The handler maps the tapped row position to one
 * listener callback, so the order of items has to match the constants 0–4.
 */
package com.elletia.util.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elletia.R;

public class SocialSharePickerDialog extends DialogFragment {

	private static final int WHATSAPP = 0;
	private static final int FACEBOOK = 1;
	private static final int TWITTER = 2;
	private static final int TEXT_SMS = 3;
	private static final int TEXT_OTHER = 4;

	private SocialSharePickerDialogListener mListener;
	private View view;
	private int dialogTitle;
	private boolean hideAvailable;
	/**
	 * Pairs a row label with a drawable id. ArrayAdapter fills text1 from toString, which is why
	 * toString returns the label.
	 */
	static public class Item {
		public final String text;
		public final int icon;

		public Item(String text, Integer icon) {
			this.text = text;
			// The Integer is unboxed into the int field, so a null icon throws
			// NullPointerException.
			this.icon = icon;
		}

		@Override
		public String toString() {
			return text;
		}
	}
	
	private ListAdapter adapter;

	public static SocialSharePickerDialog newInstance(Object mListener) {
		SocialSharePickerDialog frag = new SocialSharePickerDialog();
		frag.mListener = (SocialSharePickerDialogListener) mListener;
		return frag;
	}
	
	public View getTView() {
		return view;
	}

	public void setTView(View view) {
		this.view = view;
	}

	/**
	 * Array order sets row positions. Row 3 ("SMS") calls onTextShareClick, and row 4 ("Email")
	 * calls onOtherShareClick.
	 */
	final Item[] items = {
			new Item("WhatsApp", R.drawable.ic_social_whatsapp),
			new Item("Facebook", R.drawable.ic_social_facebook),
			new Item("Twitter", R.drawable.ic_social_twitter),
			new Item("SMS", R.drawable.ic_social_sms),
			new Item("Email", R.drawable.ic_social_email) };

	/**
	 * onAttach runs before onCreateDialog in the fragment lifecycle, so the adapter exists by the
	 * time the builder uses it.
	 */
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		adapter = new ArrayAdapter<Item>(activity,
				R.layout.simple_dialog_row, android.R.id.text1, items) {
			public View getView(int position, View convertView, ViewGroup parent) {

				// Use super class to create the View
				View v = super.getView(position, convertView, parent);
				// The row layout must contain a TextView with id text1. Otherwise tv is null and
				// the next call throws.
				TextView tv = (TextView) v.findViewById(android.R.id.text1);

				// Put the image on the TextView
				tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0,
						0);

				// Add margin between image and text (support various screen
				// densities)
				int dp10 = (int) (getResources().getDisplayMetrics().density * 10 + 0.5f);
				// Converts 10dp to pixels, rounding to the nearest pixel: density 2.0 gives 20.5,
				// cast to 20; density 1.5 gives 15.5, cast to 15.
				tv.setCompoundDrawablePadding(dp10);

				return v;
			}
		};

	}

	private DialogInterface.OnClickListener onDialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// `which` is the tapped adapter position. A position outside 0–4 calls nothing.
			switch (which) {
			case WHATSAPP:
				mListener.onWhatsappShareClick(SocialSharePickerDialog.this);
				break;
			case FACEBOOK:
				mListener.onFacebookShareClick(SocialSharePickerDialog.this);
				break;
			case TWITTER:
				mListener.onTwitterShareClick(SocialSharePickerDialog.this);
				break;
			case TEXT_SMS:
				mListener.onTextShareClick(SocialSharePickerDialog.this);
				break;
			case TEXT_OTHER:
				mListener.onOtherShareClick(SocialSharePickerDialog.this);
				break;
			}
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Tapping a row dismisses the dialog and passes the row position to onDialogClickListener.
		builder.setAdapter(adapter, onDialogClickListener);
		builder.setTitle(R.string.share_label);
		builder.setCancelable(true);
		builder.setNeutralButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		return builder.create();
	}

	public interface SocialSharePickerDialogListener {
		public void onWhatsappShareClick(DialogFragment dialog);
		public void onFacebookShareClick(DialogFragment dialog);
		public void onTwitterShareClick(DialogFragment dialog);
		public void onTextShareClick(DialogFragment dialog);
		public void onOtherShareClick(DialogFragment dialog);

		int REPORT_SPAM = 0;
		int REPORT_ABUSE = 1;
		int HIDE_POST = 2;
	}

}
