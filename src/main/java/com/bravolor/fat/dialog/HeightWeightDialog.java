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

import java.util.Locale;

/**
 * Bottom picker for height (HEIGHT: "170cm" or "5ft8in") or weight (WEIGHT: "60kg" or "132lbs"). The
 * unit is the one of the given value, else metric for Chinese and Japanese, imperial otherwise.
 */
public class HeightWeightDialog extends Dialog implements View.OnClickListener {

	private Context context;

	private NumberPickerView npv_choose;
	private TextView tv_cancle, tv_title, tv_sure;
	private OnChooseListener listener;
	private DialogMode.MODE method;

	public HeightWeightDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	/**
	 * Call after show(). value is the current choice as the list shows it.
	 */
	public void setOnBirthdayListener(String title, DialogMode.MODE method, OnChooseListener listener, String value) {
		this.listener = listener;
		this.method = method;
		tv_title.setText(title);
		String lang = Locale.getDefault().getLanguage();
		boolean metric = "zh".equals(lang) || "ja".equals(lang);
		String v = value == null ? "" : value;
		if (method == DialogMode.MODE.HEIGHT) {
			if (v.endsWith("cm") || v.contains("ft")) {
				metric = v.endsWith("cm");
			}
			show(metric ? range(100, 250, "cm") : feetAndInches(), rounded(v, "cm"), metric ? 70 : 32);
		} else {
			if (v.endsWith("kg") || v.endsWith("lbs")) {
				metric = v.endsWith("kg");
			}
			show(metric ? range(20, 200, "kg") : range(40, 440, "lbs"), rounded(v, metric ? "kg" : "lbs"), metric ? 40 : 80);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_height_weight_view);
		npv_choose = (NumberPickerView) findViewById(R.id.npv_choose);
		tv_cancle = (TextView) findViewById(R.id.tv_cancle);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_sure = (TextView) findViewById(R.id.tv_sure);
		tv_cancle.setOnClickListener(this);
		tv_sure.setOnClickListener(this);

		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		params.width = dm.widthPixels;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.BOTTOM;
		dialogWindow.setAttributes(params);
	}

	private void show(String[] values, String value, int defaultIndex) {
		npv_choose.refreshByNewDisplayedValues(values);
		npv_choose.setValue(defaultIndex);
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				npv_choose.setValue(i);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_sure && listener != null) {
			listener.getChooseData(method, npv_choose.getContentByCurrValue(), npv_choose.getValue());
		}
		dismiss();
	}

	private static String[] range(int from, int to, String unit) {
		String[] values = new String[to - from + 1];
		for (int i = 0; i < values.length; i++) {
			values[i] = (from + i) + unit;
		}
		return values;
	}

	// 3ft0in .. 8ft0in
	private static String[] feetAndInches() {
		String[] values = new String[61];
		for (int i = 0; i < values.length; i++) {
			values[i] = (36 + i) / 12 + "ft" + (36 + i) % 12 + "in";
		}
		return values;
	}

	// "172.7cm" -> "173cm", so a stored value finds its entry; other texts stay as they are
	private static String rounded(String value, String unit) {
		if (value.endsWith(unit)) {
			try {
				return Math.round(Double.parseDouble(value.substring(0, value.length() - unit.length()))) + unit;
			} catch (NumberFormatException e) {
				return value;
			}
		}
		return value;
	}
}
