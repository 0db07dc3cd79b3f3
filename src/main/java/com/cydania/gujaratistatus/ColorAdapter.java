/*
 * Shows one swatch per entry of the given colour array and tracks which index is framed. A tap
 * stores the tapped position, rebinds every row so the frame moves to it, then reports that index
 * to the listener. After construction the adapter alone changes selectedIndex, so the caller
 * learns of a new choice only through the callback.
 */
package com.cydania.gujaratistatus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The colour strip of ImageShareActivity: one swatch per palette colour, the selected one framed.
 */
public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorHolder> {
    private final Context context;
    private final int[] colors;
    /**
     * Index into colors of the framed swatch. It starts at the constructor's value and changes on
     * every tap.
     */
    private int selectedIndex;
    private final OnColorSelectedListener listener;

    public interface OnColorSelectedListener {
        void onColorSelected(int colorIndex);
    }

    public ColorAdapter(Context context, int[] colors, int selectedIndex, OnColorSelectedListener listener) {
        this.context = context;
        this.colors = colors;
        this.selectedIndex = selectedIndex;
        this.listener = listener;
    }

    static class ColorHolder extends RecyclerView.ViewHolder {
        private ColorHolder(View itemView) {
            super(itemView);
        }
    }

    @NonNull
    @Override
    public ColorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ColorHolder(LayoutInflater.from(context).inflate(R.layout.item_color, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ColorHolder holder, int position) {
        holder.itemView.findViewById(R.id.view_color).setBackgroundColor(colors[position]);
        // The selected swatch gets a black frame.
        holder.itemView.setBackgroundColor(position == selectedIndex ? 0xFF000000 : 0);
        holder.itemView.setOnClickListener(v -> {
            // This is read when the tap happens rather than captured from position, because a
            // holder is reused for other rows after it is bound.
            selectedIndex = holder.getAdapterPosition();
            // Rebinds all rows, so the old swatch loses its black frame and the new one gets it.
            notifyDataSetChanged();
            // The listener receives an index into colors, the same index the strip uses.
            listener.onColorSelected(selectedIndex);
        });
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }
}
