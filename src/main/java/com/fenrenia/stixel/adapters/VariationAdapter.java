package com.fenrenia.stixel.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrenia.stixel.R;
import com.fenrenia.stixel.delegates.VariationDelegate;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * A 6x8 grid of shades for one hue, or 48 greys when isBlack is set. Each hue is keyed as hue / 15
 * + 1, so hue 30 has key 3. The chosen variation is remembered per key.
 */
public class VariationAdapter extends RecyclerView.Adapter<VariationAdapter.MyViewHolder> {
    public WeakReference<VariationDelegate> delegate;
    private int mHue;
    private boolean mIsBlack = false;
    Context context;
    HashMap<Integer, Boolean> mAddedVariations = new HashMap<>(); // Index -> whether it's been added
    HashMap<Integer, Integer> mSelectedVariationDict = new HashMap<>(); // Color index -> variation index

    public VariationAdapter(int hue, int selectedRow, int selectedColumn, boolean isBlack, HashMap<Integer, Boolean> addedVariations) {
        mHue = hue;
        mIsBlack = isBlack;
        // The caller's map is kept by reference, not copied, so later changes the caller makes to
        // it show at the next bind.
        mAddedVariations = addedVariations;
        if (selectedRow != -1) {
            // The index is row * 8 + column, so row 2, column 3 gives 19.
            mSelectedVariationDict.put((hue / 15) + 1, selectedRow * 8 + selectedColumn);
        }
    }

    public void setHue(int hue, boolean isBlack) {
        // Selections for earlier hues stay in mSelectedVariationDict, so switching back restores
        // them.
        mHue = hue;
        mIsBlack = isBlack;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // onBindViewHolder uses this context for drawables, so it has to be set before any bind.
        context = recyclerView.getContext();
    }

    private View.OnClickListener variationTapListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the position of the variation
                int index = (int)v.getTag();
                View container = v.findViewById(R.id.variationCell);
                Drawable background = container.getBackground();
                int color;

                // A plain cell has a ColorDrawable from setBackgroundColor. A selected cell has
                // the selected_variation layer list, whose cellColor layer holds the colour.
                if (background instanceof ColorDrawable) {
                    // Get color
                    color = ((ColorDrawable)background).getColor();
                }
                else {
                    // Background is a LayerDrawable -- Selected cell
                    color = ((ColorDrawable)((LayerDrawable)background).findDrawableByLayerId(R.id.cellColor)).getColor();
                }

                mSelectedVariationDict.put((mHue / 15) + 1, index);
                delegate.get().selectVariation(color);
            }
        };

    // Create new views (invoked by the layout manager)
    @Override
    public VariationAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.variation_cell, parent, false);
        v.setOnClickListener(variationTapListener);

        return new MyViewHolder((ConstraintLayout)v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        View cell = holder.mContainer.findViewById(R.id.variationCell);

        // Row and column start at 1. Position 19 is row 3, column 4.
        int row = (position / 8) + 1;
        int col = (position % 8) + 1;

        int rgb;

        if (mIsBlack) {
            // Grayscale: brightness grows with the position
            rgb = Color.HSVToColor(new float[]{0f, 0f, (float)position / 47});
        }
        else {
            // Saturation falls with the column, value grows with the row
            rgb = Color.HSVToColor(new float[]{mHue, 1.125f - col / 8f, row / 6f});
        }

        Integer variationIndex = mSelectedVariationDict.get((mHue / 15) + 1);

        // Draw the item as selected if it's the variation saved for this hue, or position 40
        // when none has been saved yet
        if ((variationIndex != null && variationIndex == position) ||
            (variationIndex == null && position == 40)) {
            // Draw border selected
            LayerDrawable cellBackground = (LayerDrawable)ContextCompat.getDrawable(context, R.drawable.selected_variation);
            ((ColorDrawable)cellBackground.findDrawableByLayerId(R.id.cellColor)).setColor(rgb);
            cell.setBackground(cellBackground);

            // Position 40 is row 6, column 1. The first bind of a hue with no saved choice records
            // it and reports the colour to the delegate.
            if (variationIndex == null && position == 40) {
                // Set the default selected variation if it hasn't yet been
                mSelectedVariationDict.put((mHue / 15) + 1, position);
                delegate.get().selectDefaultVariation(rgb);
            }
        }
        else {
            cell.setBackground(null);
            // Plain color background
            cell.setBackgroundColor(rgb);
        }

        // Update the checkmark visibility according to mAddedVariations
        ImageView checkmark = holder.mContainer.findViewById(R.id.variationCheck);
        // Each hue key owns a block of 48 keys, and (row - 1) * 8 + (col - 1) equals position. Hue
        // 30, position 8 gives 3 * 48 + 8 = 152.
        if (mAddedVariations.get((mHue / 15 + 1) * 48 + (row - 1) * 8 + (col - 1)) != null) {
            // Is added already
            checkmark.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkmark));
        }
        else {
            // Is not added
            checkmark.setImageDrawable(null);
        }

        holder.mContainer.setTag(position);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // 6 rows of 8 variations
        return 6 * 8;
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout mContainer;

        MyViewHolder(ConstraintLayout v) {
            super(v);
            mContainer = v;
        }
    }
}
