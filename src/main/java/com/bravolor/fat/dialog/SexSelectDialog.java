package com.bravolor.fat.dialog;

import android.content.Context;

import com.bravolor.fat.R;
import com.bravolor.fat.inter.OnChooseListener;

/**
 * Bottom picker for the sex: male or female (the R.string.boy / girl texts).
 */
public class SexSelectDialog extends PickerDialog {

	public SexSelectDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Call after show(). value is the current choice as the list shows it.
	 */
	public void setOnChooseListener(String title, DialogMode.MODE method, OnChooseListener listener, String value) {
		String[] values = {getContext().getString(R.string.boy), getContext().getString(R.string.girl)};
		show(title, method, listener, values, value, 0);
	}
}
