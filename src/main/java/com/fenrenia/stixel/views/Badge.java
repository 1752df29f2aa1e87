/*
 * Draws a red disc centred in the view whose diameter is the smaller of width and height, so a
 * non-square badge still shows a whole circle rather than an oval.
 */
package com.fenrenia.stixel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Red filled circle behind the organize-mode count, sized by MainActivity.positionBadge.
 */
public class Badge extends View {

	Paint		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Badge(Context context, AttributeSet attrs){

		super(context, attrs);

		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.FILL);

	}

	@Override
	protected void onDraw(Canvas canvas) {

		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);

	}

}
