/*
 * A GridLayoutManager with the given column count and no behaviour of its own; SettingsTest
 * expects five columns.
 */
package com.evtezo.luaplayer.customizeUI;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Grid layout of the settings colour cells.
 */
public class WrapContentGridLayoutManager extends GridLayoutManager {

    public WrapContentGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
