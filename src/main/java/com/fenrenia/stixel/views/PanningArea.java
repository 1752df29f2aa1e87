/*
 * Draws the whole of Globals.drawingMatrix as a small overview, one square of squareSizeSmall per
 * cell from the view's origin. Margins and scrolling are ignored. Empty cells are skipped, so the
 * view's background shows through them.
 */
package com.fenrenia.stixel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.fenrenia.stixel.Globals;

public class PanningArea extends View {

	Paint		paint = new Paint();

	public PanningArea(Context context, AttributeSet attrs){
		
		super(context, attrs);

		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		for (int x = 0; x < Globals.SQUARES_QUANTITY_HORIZONTALLY; x++) {

			for (int y = 0; y < Globals.SQUARES_QUANTITY_HORIZONTALLY; y++) {

				float x0 = ((float) x) * Globals.squareSizeSmall;
				float y0 = ((float) y) * Globals.squareSizeSmall;
				float x1 = x0 + Globals.squareSizeSmall;
				float y1 = y0 + Globals.squareSizeSmall;

				// Null cells are left undrawn, which lets the background show through.
				if (Globals.drawingMatrix[x][y] != null) {
					
					paint.setColor(Globals.colorDecoder(Globals.drawingMatrix[x][y]));
					
					canvas.drawRect(x0, y0, x1, y1, paint);
					
				}

			}

		}

	}

}
