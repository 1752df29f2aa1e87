/*
 * Fills a grid of sticker cells for the pack named by Globals.selectedPack. Position 0 is always
 * an "add" cell, and each later position p shows the sticker at index p - 1 in that pack's list in
 * Globals.stickersDictionary. Each sticker's image is loaded from the app's files directory under
 * packs/<selectedPack>/<sticker name>. onBindViewHolder stores the position as the cell's tag, and
 * the shared tap listeners read it back to tell the delegate which cell was hit.
 */
package com.fenrenia.stixel.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrenia.stixel.Globals;
import com.fenrenia.stixel.R;
import com.fenrenia.stixel.StixelSticker;
import com.fenrenia.stixel.delegates.StickerDelegate;

import java.io.File;
import java.lang.ref.WeakReference;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.MyViewHolder> {
    /**
     * Both listeners call get() on this reference at tap time, so it must be set before the grid
     * is tapped.
     */
    public WeakReference<StickerDelegate> delegate;

    private View.OnClickListener stickerTapListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check to see if we clicked the plus cell or a normal sticker
                if ((int) v.getTag() == 0) {
                    // We've tapped the "plus" cell
                    delegate.get().stickerAddTapped();
                }
                else {
                    // The add cell takes position 0, so the tag is shifted down by one to get the
                    // sticker's index in the pack list.
                    delegate.get().stickerTapped((int) v.getTag() - 1, v);
                }
            }
        };

    private View.OnLongClickListener stickerLongTapListener =
        new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The add cell ignores long taps, so only real stickers reach the delegate.
                if ((int) v.getTag() > 0) {
                    delegate.get().stickerLongTapped((int) v.getTag() - 1);
                }

                // Returning true consumes the long press, so the click listener does not also fire
                // for it.
                return true;
            }
        };

    // Create new views (invoked by the layout manager)
    @Override
    public StickerAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_cell, parent, false);
        v.setOnClickListener(stickerTapListener);
        v.setOnLongClickListener(stickerLongTapListener);

        return new MyViewHolder((CoordinatorLayout) v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(StickerAdapter.MyViewHolder holder, int position) {
        CoordinatorLayout cellContainer = holder.mContainer.findViewById(R.id.stickerCellContainer);
        ImageView stickerCell = holder.mContainer.findViewById(R.id.stickerCellImage);
        ImageView stickerCheck = holder.mContainer.findViewById(R.id.stickerCellCheck);

        // Three cells share the screen width after a 40 px margin, less 10 px each; for a width of
        // 1000, (1000 - 40) / 3 - 10 = 310, and the image below becomes 285.
        int dim = Math.round((Globals.screenWidth - 40) / 3 - 10);

        // Re-size the container
        holder.mContainer.getLayoutParams().width = dim;
        holder.mContainer.getLayoutParams().height = dim;
        // Re-size the image
        stickerCell.getLayoutParams().width = stickerCell.getLayoutParams().height = dim - 25;

        // Every branch sets the image, background and check again, because recycled holders still
        // carry the state of the cell they showed before.
        if (position > 0) {
            // Find pack directory
            File file = stickerCell.getContext().getFilesDir();
            File packsDir = new File(file, "packs");
            File currentPackDir = new File(packsDir, Globals.selectedPack);

            // The index is position - 1, which matches the count from getItemCount (list size plus
            // one).
            StixelSticker currentSticker = Globals.stickersDictionary.get(Globals.selectedPack).get(position - 1);
            // Assign sticker image
            stickerCell.setImageURI(Uri.fromFile(new File(currentPackDir, currentSticker.name)));

            // Set sticker check visibility
            if (Globals.organizeMode) {
                // In organize mode the check mark stays hidden and selection is shown by the
                // border drawable instead.
                stickerCheck.setVisibility(View.INVISIBLE);

                // Set stroke color
                if (currentSticker.orgSelected)
                    cellContainer.setBackground(ContextCompat.getDrawable(stickerCell.getContext(),
                        R.drawable.rounded_with_border_org));
                else
                    cellContainer.setBackground(ContextCompat.getDrawable(stickerCell.getContext(),
                        R.drawable.rounded_sticker_with_border));
            }
            else {
                // The plain border is set here so that a recycled cell does not keep the organize
                // border.
                cellContainer.setBackground(ContextCompat.getDrawable(stickerCell.getContext(),
                    R.drawable.rounded_sticker_with_border));
                if (currentSticker.selected)
                    stickerCheck.setVisibility(View.VISIBLE);
                else
                    stickerCheck.setVisibility(View.INVISIBLE);
            }
        }
        else {
            // Draw dashed rim and hide check
            cellContainer.setBackground(ContextCompat.getDrawable(stickerCell.getContext(), R.drawable.rounded_dash_border));
            stickerCell.setImageDrawable(ContextCompat.getDrawable(stickerCell.getContext(), R.drawable.add));
            stickerCheck.setVisibility(View.INVISIBLE);
        }

        // The listeners depend on this tag to map a tapped view back to its position.
        holder.mContainer.setTag(position);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // One extra item for the add button.
        return Globals.stickersDictionary.get(Globals.selectedPack).size() + 1;
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        CoordinatorLayout mContainer;
        MyViewHolder(CoordinatorLayout v) {
            super(v);
            mContainer = v;
        }
    }
}
