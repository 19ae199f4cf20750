/*
 * Sets up a full-width picker window anchored to the bottom edge in onCreate(). show(...) then
 * fills it with a list and preselects an entry, so onCreate must have run first; this is why the
 * subclasses say to call their setup after Dialog.show(). Sure and cancel both dismiss the dialog,
 * but only sure reports the mode, the selected text and its index to the listener.
 */
package com.bravolor.fat.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bravolor.fat.R;
import com.bravolor.fat.inter.OnChooseListener;
import com.bravolor.fat.widget.NumberPickerView;

/**
 * Bottom picker of one list (dialog_height_weight_view), shared by the sex, height/weight and depth
 * dialogs; confirm reports the chosen text and its position.
 */
abstract class PickerDialog extends Dialog implements View.OnClickListener {

	/**
	 * Must be an Activity, because onCreate casts it to read the display width.
	 */
	private Context context;

	private NumberPickerView npv_choose;
	private TextView tv_cancle, tv_title, tv_sure;
	private OnChooseListener listener;
	private DialogMode.MODE method;

	PickerDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_height_weight_view);
		npv_choose = findViewById(R.id.npv_choose);
		tv_cancle = findViewById(R.id.tv_cancle);
		tv_title = findViewById(R.id.tv_title);
		tv_sure = findViewById(R.id.tv_sure);
		tv_cancle.setOnClickListener(this);
		tv_sure.setOnClickListener(this);

		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		// The window spans the full display width and wraps its content height.
		params.width = dm.widthPixels;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.BOTTOM;
		dialogWindow.setAttributes(params);
	}

	/**
	 * Call after show(): the entry equal to value is selected, else defaultIndex.
	 */
	void show(String title, DialogMode.MODE method, OnChooseListener listener, String[] values, String value, int defaultIndex) {
		this.listener = listener;
		this.method = method;
		tv_title.setText(title);
		npv_choose.refreshByNewDisplayedValues(values);
		// Set first so that a null value, or a value missing from the list, still leaves a defined
		// selection; e.g. HeightWeightDialog passes 70, which in the 100–250 cm list is "170cm".
		npv_choose.setValue(defaultIndex);
		for (int i = 0; i < values.length; i++) {
			// Exact string match: "172.7cm" would find no entry, which is why HeightWeightDialog
			// rounds the value first. value may be null, since equals(null) is simply false.
			if (values[i].equals(value)) {
				npv_choose.setValue(i);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Cancel skips the listener and only dismisses.
		if (v.getId() == R.id.tv_sure && listener != null) {
			listener.getChooseData(method, npv_choose.getContentByCurrValue(), npv_choose.getValue());
		}
		dismiss();
	}
}
