package com.bravolor.fat.entity;

/**
 * A measuring position: its curve tab, icons, and its fat standards in mm (thin below
 * maxThinValue, normal up to maxNormalValue; leveArray holds the bounds of the suggestion levels).
 */
public class BodyParts {

    private int tabIndex;
    private String name;
    private int iconNormal;
    private int curveMarkeIcon;
    private float maxThinValue;
    private float maxNormalValue;
    private int[] leveArray;

    public BodyParts(int tabIndex, String name, int iconNormal, int curveMarkeIcon, float maxThinValue, float maxNormalValue) {
        this.tabIndex = tabIndex;
        this.name = name;
        this.iconNormal = iconNormal;
        this.curveMarkeIcon = curveMarkeIcon;
        this.maxThinValue = maxThinValue;
        this.maxNormalValue = maxNormalValue;
        // thin, standard, thick
        this.leveArray = new int[]{Math.round(maxThinValue), Math.round(maxNormalValue), Math.round(maxNormalValue * 2)};
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public String getName() {
        return name;
    }

    public int getIconNormal() {
        return iconNormal;
    }

    public int getCurveMarkeIcon() {
        return curveMarkeIcon;
    }

    public float getMaxThinValue() {
        return maxThinValue;
    }

    public float getMaxNormalValue() {
        return maxNormalValue;
    }

    public int[] getLeveArray() {
        return leveArray;
    }
}
