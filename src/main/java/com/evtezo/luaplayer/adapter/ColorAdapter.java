/*
 * Shows the settings colour grid as TextView cells built in code. Each cell is filled with its
 * ColorItem's colour resource and checked when its theme index equals the saved one. A tap writes
 * the index to AppSettings and rebinds every cell, so the check moves to the tapped cell; the new
 * theme is not applied here.
 */
package com.evtezo.luaplayer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evtezo.luaplayer.customizeUI.ColorItem;
import com.evtezo.luaplayer.videoUtil.AppSettings;

import java.util.ArrayList;

/**
 * The settings colour grid: a cell of each colour, the saved theme's cell checked. A tap saves the
 * cell's theme index; the screen applies it when it is left.
 */
public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ViewHolder> {
    private final Context context;
    private final AppSettings appSettings;
    /**
     * Starts empty so the count is 0 before setItems. setItems keeps the caller's list itself, not
     * a copy.
     */
    private ArrayList<ColorItem> items = new ArrayList<>();

    public ColorAdapter(Context context) {
        this.context = context;
        appSettings = AppSettings.getInstance(context);
    }

    public void setItems(ArrayList<ColorItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView cell = new TextView(context);
        // Cells are 56 dp tall, and dp times the display density gives pixels: 56 × 2.0 = 112 px
        // at density 2. The width fills the grid column.
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (56 * context.getResources().getDisplayMetrics().density)));
        cell.setGravity(Gravity.CENTER);
        cell.setTextColor(Color.WHITE);
        cell.setTextSize(24);
        return new ViewHolder(cell);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ColorItem item = items.get(position);
        holder.cell.setBackgroundColor(ContextCompat.getColor(context, item.getColor()));
        // The saved index is read at every bind, which is why a tap refreshes all cells: the old
        // cell's check only clears when it is rebound.
        holder.cell.setText(item.getThemeIndex() == appSettings.getThemeIndex() ? "\u2713" : "");
        holder.cell.setOnClickListener(v -> {
            appSettings.setThemeIndex(item.getThemeIndex());
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView cell;

        ViewHolder(TextView cell) {
            super(cell);
            this.cell = cell;
        }
    }
}
