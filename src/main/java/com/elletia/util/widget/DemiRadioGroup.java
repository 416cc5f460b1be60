package com.elletia.util.widget;

import android.widget.CompoundButton;

import java.util.List;
import java.util.Vector;

/**
 * Emulator for RadioGroup-RadioButton system
 * Add any number of usual Checkbox widget to the DemiRadioGroup
 * Only one CheckBox has to be checked as returned in view of switch
 * That CheckBox's id can be then passed to the switch function
 * As if it is a RadioGroup-RadioButton pair.
 */
public class DemiRadioGroup implements CompoundButton.OnCheckedChangeListener {

	/**
	 * A CompoundButton change listener that makes a set of buttons behave like one radio group.
	 */
	private List<CompoundButton> buttonList = new Vector<CompoundButton>();
	private CompoundButton demiRadioButton = null;
	private OnDemiRadioChangeListener demiRadioChangeListener;
	
	/**
	 * Register a rb (RadioButton as a CheckBox) to use "Exclusive selection" method. 
	 * @param rb
	 */
	public void addRadioButton(CompoundButton rb)
	{
		rb.setOnCheckedChangeListener(this);
		buttonList.add(rb);
	}
	
	/**
	 * onCheckChanged event called whenever a CheckBox is changed.
	 * It setChecked(false) the other buttons on this list to prevent 
	 * multiple Check status on different buttons in the group.
	 */
	public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
	{
		// Clearing every button, the caller included, re-enters this method for each one that was
		// checked; a following true then checks only the sender again.
		for (CompoundButton temp : buttonList)
		{
			temp.setChecked(false);
		}
		if (isChecked) {
			// Unchecking the current button leaves demiRadioButton pointing at it, so the getters
			// can still return a button that is no longer checked.
			demiRadioButton = buttonView;
			buttonView.setChecked(true);
		}
		
		if (demiRadioChangeListener != null)
			demiRadioChangeListener.onCheckedChanged(buttonView, isChecked);
	}
	
	/**
	 * Return currently checked button as CompoundButton
	 */
	public CompoundButton getCheckedCompoundButton() {
		return demiRadioButton;
	}
	
	/**
	 * Return the id of currently checked CompoundButton button
	 */
	public int getCheckedCompoundButtonId()
	{
		// Throws if no button has been checked yet.
		return demiRadioButton.getId();
	}
	
	/**
	 * Set this DemiRadioGroup's user interface callback listener to the specified listener. Set to null to remove the current listener. 
	 * @param changeListener
	 */
	public void setOnCheckedChangeListener(OnDemiRadioChangeListener changeListener)
	{
		demiRadioChangeListener = changeListener;
	}


	public interface OnDemiRadioChangeListener {

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked);

	}
}
