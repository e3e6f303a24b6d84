/*
 * An immutable pair of a colour resource id, resolved through ContextCompat.getColor, and the
 * theme index that ColorAdapter saves when the cell is tapped.
 */
package com.evtezo.luaplayer.customizeUI;

/**
 * A cell of the settings colour grid: a colour resource and the theme index it stands for.
 */
public class ColorItem {
    private final int color;
    private final int themeIndex;

    public ColorItem(int color, int themeIndex) {
        this.color = color;
        this.themeIndex = themeIndex;
    }

    public int getColor() {
        return color;
    }

    public int getThemeIndex() {
        return themeIndex;
    }
}
