/*
 * Draws light gray one-pixel hairlines on the cell boundaries of the shared grid. The lines move
 * with the margins, and only those strictly inside the view are drawn.
 */
package com.fenrenia.stixel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.fenrenia.stixel.Globals;

public class Grid extends View {

    Paint		paint = new Paint();
    Path		path = new Path();

    public Grid(Context context, AttributeSet attrs){

        super(context, attrs);

        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        paint.setColor(Color.LTGRAY);
        // A stroke width of 0 draws hairlines one pixel wide at any scale.
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.STROKE);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The loop is inclusive, so N cells give N+1 boundary lines.
        for (int y = 0; y <= Globals.SQUARES_QUANTITY_HORIZONTALLY; y++) {

            int yPos = (y * Globals.squareSize) - Globals.marginY;

            if (yPos > 0 && yPos < Globals.height) {

                // Lines start at -marginX, so they reach the left edge whatever the scroll offset
                // is.
                canvas.drawLine(-Globals.marginX, yPos, Globals.width, yPos, paint);

            }

        }

        for (int x = 0; x <= Globals.SQUARES_QUANTITY_HORIZONTALLY; x++) {

            int xPos = (x * Globals.squareSize) - Globals.marginX;

            if (xPos > 0 && xPos < Globals.width) {

                canvas.drawLine(xPos, -Globals.marginY, xPos, Globals.height, paint);

            }

        }

    }

}
