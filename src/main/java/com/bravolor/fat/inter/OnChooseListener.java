/*
 * Receives a dialog's choice: the dialog mode, the chosen value and its position.
 */
package com.bravolor.fat.inter;

import com.bravolor.fat.dialog.DialogMode;

public interface OnChooseListener {
    void getChooseData(DialogMode.MODE mode, String value, int position);
}
