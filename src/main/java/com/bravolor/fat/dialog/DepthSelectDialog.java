package com.bravolor.fat.dialog;

import android.content.Context;

import com.bravolor.fat.inter.OnChooseListener;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.MetricInchUnitUtil;

/**
 * Bottom picker for the scanning depth: one entry per depth level, shown as the depth the image
 * covers; the position is the level.
 */
public class DepthSelectDialog extends PickerDialog {

	public DepthSelectDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Call after show(). value is the current choice as the list shows it.
	 */
	public void setOnChooseListener(String title, DialogMode.MODE method, OnChooseListener listener, String value) {
		String[] values = new String[FatConfigManager.DEPTH_VALUES.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = MetricInchUnitUtil.getUnitStr(Math.round(FatConfigManager.getInstance()
					.getAlgoDepth(FatConfigManager.DEFAULT_OCXO, FatConfigManager.DEPTH_VALUES[i])));
		}
		show(title, method, listener, values, value, 0);
	}
}
