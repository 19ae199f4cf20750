package com.bravolor.fat.dialog;

import android.content.Context;

import com.bravolor.fat.inter.OnChooseListener;

import java.util.Locale;

/**
 * Bottom picker for height (HEIGHT: "170cm" or "5ft8in") or weight (WEIGHT: "60kg" or "132lbs"). The
 * unit is the one of the given value, else metric for Chinese and Japanese, imperial otherwise.
 */
public class HeightWeightDialog extends PickerDialog {

	public HeightWeightDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Call after show(). value is the current choice as the list shows it.
	 */
	public void setOnChooseListener(String title, DialogMode.MODE method, OnChooseListener listener, String value) {
		String lang = Locale.getDefault().getLanguage();
		boolean metric = "zh".equals(lang) || "ja".equals(lang);
		String v = value == null ? "" : value;
		if (method == DialogMode.MODE.HEIGHT) {
			if (v.endsWith("cm") || v.contains("ft")) {
				metric = v.endsWith("cm");
			}
			show(title, method, listener, metric ? range(100, 250, "cm") : feetAndInches(), rounded(v, "cm"), metric ? 70 : 32);
		} else {
			if (v.endsWith("kg") || v.endsWith("lbs")) {
				metric = v.endsWith("kg");
			}
			show(title, method, listener, metric ? range(20, 200, "kg") : range(40, 440, "lbs"), rounded(v, metric ? "kg" : "lbs"), metric ? 40 : 80);
		}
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
