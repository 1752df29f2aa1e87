/*
 * Shows an image clipped to a centered circle, unless the add flag is set, in which case the image
 * is drawn unclipped.
 */
package com.fenrenia.stixel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PackCell extends AppCompatImageView {

    final Path path = new Path();
    private boolean isAdd = false;

    public PackCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdd (boolean add) {

        // Read only in onDraw.
        this.isAdd = add;

    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (isAdd) {

            super.onDraw(canvas);

        } else {

            // Radius is half the width less 8 pixels, so the clip leaves an 8-pixel margin on the
            // left and right.
            path.addCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, (canvas.getWidth() / 2) - 8, Path.Direction.CW);

            canvas.clipPath(path);

            super.onDraw(canvas);

            // The path is reset after use, so circles do not accumulate across draws.
            path.reset();

        }

    }

}
