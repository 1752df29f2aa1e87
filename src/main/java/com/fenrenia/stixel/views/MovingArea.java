/*
 * Fills a fixed set of gray squares placed on a 64-by-64 grid that spans the view's width. The
 * squares scale with the view, since cell size comes from the width on each draw.
 */
package com.fenrenia.stixel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class MovingArea extends View {

	/**
	 * 28 cells with coordinates from 2 to 61, so every square lies inside the 64-cell grid.
	 */
	final Point[] arrows;
    Paint		paint = new Paint();
	
    public MovingArea(Context context, AttributeSet attrs){
		
		super(context, attrs);

		this.arrows = new Point[]{
				new Point(32, 2), new Point(31, 3), new Point(33, 3), new Point(30, 4), new Point(34, 4), new Point(29, 5), new Point(35, 5),
				new Point(2, 32), new Point(3, 31), new Point(3, 33), new Point(4, 30), new Point(4, 34), new Point(5, 29), new Point(5, 35),
				new Point(61, 32), new Point(60, 31), new Point(60, 33), new Point(59, 30), new Point(59, 34), new Point(58, 29), new Point(58, 35),
				new Point(32, 61), new Point(31, 60), new Point(33, 60), new Point(30, 59), new Point(34, 59), new Point(29, 58), new Point(35, 58)
		};

		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		paint.setColor(Color.rgb(128, 128, 128));

	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Width divided by 64. Example: a width of 128 gives squareSize 2, so point (32,2) fills
		// the rect from (64,4) to (66,6).
		float squareSize  = (float) getWidth() / 32.0f / 2;

		for (Point p : this.arrows) {

			float x0 = (p.x * squareSize);
			float y0 = (p.y * squareSize);
			float x1 = x0 + squareSize;
			float y1 = y0 + squareSize;

			canvas.drawRect(x0, y0, x1, y1, paint);

		}

	}
    
}
