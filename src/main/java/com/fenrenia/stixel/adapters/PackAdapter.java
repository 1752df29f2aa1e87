package com.fenrenia.stixel.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrenia.stixel.Globals;
import com.fenrenia.stixel.R;
import com.fenrenia.stixel.delegates.PackDelegate;
import com.fenrenia.stixel.views.PackCell;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Pack strip: positions 0 to size-1 show the packs in Globals.packsArray, and position size is the
 * "plus" cell. Both listeners read the container's tag, which onBindViewHolder sets to the adapter
 * position.
 */
public class PackAdapter extends RecyclerView.Adapter<PackAdapter.MyViewHolder> {

    public WeakReference<PackDelegate> delegate;

    private View.OnClickListener packTapListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check to see if we clicked the plus cell or a normal pack
                if ((int) v.getTag() == Globals.packsArray.size()) {
                    // We've tapped the "plus" cell
                    delegate.get().packAddTapped();
                }
                else {
                    delegate.get().packTapped((int) v.getTag());
                }
            }
        };

    private View.OnLongClickListener packLongTapListener =
        new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The tag is the position from the last bind, so it lines up with
                // Globals.packsArray only while the list matches what was bound.
                int tag = (int) v.getTag();

                // The first pack and the "plus" cell ignore long taps
                if (tag > 0 && tag != Globals.packsArray.size()) {
                    // The pack is selected through packTapped before packLongTapped gets the view,
                    // so the delegate already knows which pack was pressed.
                    delegate.get().packTapped(tag);
                    delegate.get().packLongTapped(v);
                }

                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        };

    // Create new views (invoked by the layout manager)
    @Override
    public PackAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pack_cell, parent, false);
        v.setOnClickListener(packTapListener);
        v.setOnLongClickListener(packLongTapListener);

        return new MyViewHolder((CoordinatorLayout) v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(PackAdapter.MyViewHolder holder, int position) {
        // Cells are recycled between pack and plus positions, so each branch resets size, add
        // flag, background and image.
        PackCell packCell = holder.mContainer.findViewById(R.id.cellImage);
        if (position < Globals.packsArray.size()) {
            // Set container and cell sizes
            holder.mContainer.getLayoutParams().width = Math.round(50f * Globals.scale);
            packCell.getLayoutParams().width = Math.round(40f * Globals.scale);
            packCell.getLayoutParams().height = Math.round(40f * Globals.scale);
            ((CoordinatorLayout.LayoutParams)packCell.getLayoutParams()).leftMargin = 0;
            packCell.setAdd(false);
            // Get the dir for the current pack
            File file = packCell.getContext().getFilesDir();
            File packsDir = new File(file, "packs");
            // The pack folder is filesDir/packs/<pack name>.
            File currentPackDir = new File(packsDir.getAbsolutePath(), Globals.packsArray.get(position));

            // Get latest pack image file
            String[] pngFiles = currentPackDir.list(pngFilter);

            if (Globals.selectedPack.equals(Globals.packsArray.get(position))) {
                // Set the selected style
                packCell.setBackground(ContextCompat.getDrawable(packCell.getContext(), R.drawable.selected_pack));
            }
            else {
                packCell.setBackground(ContextCompat.getDrawable(packCell.getContext(), R.drawable.pack));
            }

            // The sort is by name as plain text, so "10.png" sorts before "9.png", and the last
            // entry is used as the pack image.
            if (pngFiles.length > 0) {
                // Use the last file in sorted order as the pack image
                Arrays.sort(pngFiles);

                File mostRecentSticker = new File(currentPackDir, pngFiles[pngFiles.length - 1]);
                // Clearing the drawable first makes setImageURI reload even when the URI matches
                // the one already shown. A file replaced at the same path is then picked up.
                packCell.setImageDrawable(null);
                packCell.setImageURI(Uri.fromFile(mostRecentSticker));
            }
            else {
                packCell.setImageURI(null);
                packCell.setImageDrawable(null);
            }
        }
        else {
            // "Plus" cell: smaller and without the pack background
            holder.mContainer.getLayoutParams().width = Math.round(40f * Globals.scale);
            packCell.getLayoutParams().width = Math.round(30f * Globals.scale);
            packCell.getLayoutParams().height = Math.round(30f * Globals.scale);
            packCell.setAdd(true);
            packCell.setBackground(null);

            packCell.setImageURI(null);

            packCell.setImageDrawable(ContextCompat.getDrawable(packCell.getContext(), R.drawable.add_pack));
        }

        // This tag is the position both listeners compare against.
        holder.mContainer.setTag(position);
    }

    private FilenameFilter pngFilter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            // This matches ".png" anywhere in the name, not only at the end.
            return (name.contains(".png"));
        }
    };

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // One extra item for the add button.
        return Globals.packsArray.size() + 1;
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        CoordinatorLayout mContainer;
        MyViewHolder(CoordinatorLayout v) {
            super(v);
            mContainer = v;
        }
    }
}
