/*
 * Shows a wheel picker for a length unit, pinned to the bottom of the screen, and reports the
 * confirmed choice to an OnChooseListener. onCreate inflates the layout, sizes the window and
 * wires the picker and buttons. setOnChooseListener writes to the title and picker views, so it
 * must run after onCreate, for example after show. The confirm button sends the mode, the
 * displayed unit and its index, and a click on either button dismisses the dialog.
 */
package com.bravolor.fat.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bravolor.fat.R;
import com.bravolor.fat.inter.OnChooseListener;
import com.bravolor.fat.widget.NumberPickerView;

import java.util.Locale;

public class UnitSelectDialog extends Dialog implements NumberPickerView.OnValueChangeListener,View.OnClickListener{
	private static final String TAG = "UnitSelectDialog";

	private Context context;

	private NumberPickerView npv_choose;// 单位
	private TextView tv_cancle,tv_title,tv_sure;
	private OnChooseListener listener;
	private  DialogMode.MODE method;
	
	/**
	 * Loads the three units and selects the one matching value. For example, "inch" selects index
	 * 1 and a null or empty value selects index 0. A non-empty value that matches none leaves the
	 * picker's current index as it was.
	 */
	public void setOnChooseListener(String title, DialogMode.MODE method,OnChooseListener onChooseListener,String value) {
		this.listener = onChooseListener;
		this.method = method;
		tv_title.setText(title);
		String[] displayedValues = {"cm","inch","mm"};
		Locale.getDefault().getLanguage();
		npv_choose.refreshByNewDisplayedValues(displayedValues);
		if(!TextUtils.isEmpty(value)){
			for(int i=0;i<3;i++){
				if(value.equals(displayedValues[i])){
					npv_choose.setValue(i);
					return;
				}
			}
		}else{
			npv_choose.setValue(0);
		}

	}

	public UnitSelectDialog(Context context){
		super(context);
		this.context = context;
	}
	public UnitSelectDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	protected UnitSelectDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_height_weight_view);
		initView();
		initListener();
	}

	private void initView() {
		npv_choose = findViewById(R.id.npv_choose);
		tv_cancle = findViewById(R.id.tv_cancle);
		tv_title = findViewById(R.id.tv_title);
		tv_sure = findViewById(R.id.tv_sure);

		// Placeholder title, which setOnChooseListener replaces with the caller's title.
		tv_title.setText("生日");
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		params.width = dm.widthPixels;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.BOTTOM;
		dialogWindow.setAttributes(params);
	}

	private void initListener() {
		npv_choose.setOnValueChangedListener(this);


		tv_cancle.setOnClickListener(this);
		tv_sure.setOnClickListener(this);
	}

	@Override
	public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_sure:
				// The displayed text of the current index, such as "mm" for index 2, is sent
				// together with the index itself.
				String result = npv_choose.getContentByCurrValue();
				if (listener != null) {
					listener.getChooseData(method,result,npv_choose.getValue());
				}
				break;
		}
		// Reached for both the cancel and the confirm button, so either one closes the dialog,
		// after the callback in the confirm case.
		dismiss();
	}

}
