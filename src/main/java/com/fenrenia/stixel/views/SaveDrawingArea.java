package com.fenrenia.stixel.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.fenrenia.stixel.Globals;

/**
 * Renders Globals.drawingMatrix into a 512×512 bitmap, the grid fitted inside margin on every
 * side. Empty cells stay transparent. It is never attached to a window.
 */
public class SaveDrawingArea extends View {

	static final int IMAGE_SIZE = 512;

	Paint		paint = new Paint();
	public int margin = 0;

	public SaveDrawingArea(Context context, AttributeSet attrs){

		super(context, attrs);

	}

	public Bitmap getImage() {

		Bitmap image = Bitmap.createBitmap(IMAGE_SIZE, IMAGE_SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);

		// For example, 32 cells with margin 16 give cells of 480 / 32 = 15 px.
		float squareSize = (float) (IMAGE_SIZE - 2 * margin) / Globals.SQUARES_QUANTITY_HORIZONTALLY;

		for (int x = 0; x < Globals.SQUARES_QUANTITY_HORIZONTALLY; x++) {

			for (int y = 0; y < Globals.SQUARES_QUANTITY_HORIZONTALLY; y++) {

				if (Globals.drawingMatrix[x][y] != null) {

					float x0 = margin + x * squareSize;
					float y0 = margin + y * squareSize;

					paint.setColor(Globals.colorDecoder(Globals.drawingMatrix[x][y]));

					canvas.drawRect(x0, y0, x0 + squareSize, y0 + squareSize, paint);

				}

			}

		}

		return image;

	}

}
