/*
 * Tags a picker's field; PickerDialog hands it back to its listener.
 */
package com.bravolor.fat.dialog;

public class DialogMode {
    public enum MODE {
        SEX, BIRTHDAY, HEIGHT, WEIGHT, UNIT, DEPTH
    }
}
