package com.fenrenia.stixel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.fenrenia.stixel.Globals;
import com.fenrenia.stixel.delegates.PanningAreaDelegate;

import java.lang.ref.WeakReference;

/**
 * Draws the visible part of the canvas as a frame over the miniature, plus the cells of the stroke
 * in progress. A drag moves the frame; a long press before moving switches the drag to moving the
 * whole drawing by whole cells.
 */
public class PanningAreaBuffer extends View {

	Paint		paint = new Paint();
	Paint		framePaint = new Paint();
	public WeakReference<PanningAreaDelegate>		delegate;
	public boolean longPressActivated = false;

	boolean panning = false;
	boolean drawingMoved = false;
	float downX, downY, lastX, lastY;
	final int touchSlop;
	final Handler longPressHandler = new Handler(Looper.getMainLooper());

	public PanningAreaBuffer(Context context, AttributeSet attrs){

		super(context, attrs);

		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		framePaint.setColor(Color.RED);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2);

	}

	/**
	 * Keeps the viewport inside the miniature and turns it into canvas margins. Used by both the
	 * drag here and DrawingActivity.magnify.
	 */
	public static void applyPanning() {

		// Pan keeps within the limits
		if (Globals.panningX < 0)
			Globals.panningX = 0;
		else if (Globals.panningX + Globals.newPanningSize > Globals.squareSizeSmall * Globals.SQUARES_QUANTITY_HORIZONTALLY)
			Globals.panningX = Globals.squareSizeSmall * Globals.SQUARES_QUANTITY_HORIZONTALLY - Globals.newPanningSize;
		if (Globals.panningY < 0)
			Globals.panningY = 0;
		else if (Globals.panningY + Globals.newPanningSize > Globals.squareSizeSmall * Globals.SQUARES_QUANTITY_HORIZONTALLY)
			Globals.panningY = Globals.squareSizeSmall * Globals.SQUARES_QUANTITY_HORIZONTALLY - Globals.newPanningSize;

		// This converts the clamped viewport back into canvas margins. baseMargin is half the
		// overflow of the scaled grid and is 0 at scale 1 when the side is an exact multiple of
		// the cell count. Example at scale 2: the grid is 2112 and baseMargin is 528. With
		// panningX at 0, the viewport center is at 80 against 160, so moveX = 80 * 6.6 = 528 and
		// marginX = 0, which shows the left half.
		float drawingBufferCenterX = (float) Globals.squareSizeSmall * Globals.SQUARES_QUANTITY_HORIZONTALLY / 2;
		float drawingBufferCenterY = (float) Globals.squareSizeSmall * Globals.SQUARES_QUANTITY_HORIZONTALLY / 2;

		float panningCenterX = Globals.panningX + (Globals.newPanningSize / 2);
		float panningCenterY = Globals.panningY + (Globals.newPanningSize / 2);

		float moveX = (drawingBufferCenterX - panningCenterX) * Globals.squaresRatio;
		float moveY = (drawingBufferCenterY - panningCenterY) * Globals.squaresRatio;

		float baseMargin = ((float)Globals.squareSize * Globals.SQUARES_QUANTITY_HORIZONTALLY - (float)Globals.width) / 2;

		Globals.marginX = (int) (baseMargin - moveX);
		Globals.marginY = (int) (baseMargin - moveY);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (Globals.squareSizeSmall <= 0) return;

		// Cells of the stroke in progress, which PanningArea shows only after the lift. Erased
		// cells ("ZZ") are left to PanningArea.
		for (int x = 0; x < Globals.SQUARES_QUANTITY_HORIZONTALLY; x++) {

			for (int y = 0; y < Globals.SQUARES_QUANTITY_HORIZONTALLY; y++) {

				String cell = Globals.bufferMatrix[x][y];

				if (cell != null && !cell.equals("ZZ")) {

					float x0 = ((float) x) * Globals.squareSizeSmall;
					float y0 = ((float) y) * Globals.squareSizeSmall;

					paint.setColor(Globals.colorDecoder(cell));

					canvas.drawRect(x0, y0, x0 + Globals.squareSizeSmall, y0 + Globals.squareSizeSmall, paint);

				}

			}

		}

		canvas.drawRect(Globals.panningX, Globals.panningY, Globals.panningX + Globals.newPanningSize,
				Globals.panningY + Globals.newPanningSize, framePaint);

	}

	final Runnable longPress = new Runnable() {
		@Override
		public void run() {

			longPressActivated = true;
			// Nothing of this move has been applied yet.
			Globals.panningMovedInX = 0;
			Globals.panningMovedInY = 0;

			delegate.get().panningLongPressed();

		}
	};

	/**
	 * Shifts the drawing by one cell (dx, dy each -1, 0 or 1). The step is not taken if it would
	 * push a painted cell off the grid. Returns whether it was taken.
	 */
	boolean moveDrawing(int dx, int dy) {

		int n = Globals.SQUARES_QUANTITY_HORIZONTALLY;
		String[][] moved = new String[n][n];

		for (int x = 0; x < n; x++) {

			for (int y = 0; y < n; y++) {

				if (Globals.drawingMatrix[x][y] != null) {

					if (x + dx < 0 || x + dx >= n || y + dy < 0 || y + dy >= n) return false;

					moved[x + dx][y + dy] = Globals.drawingMatrix[x][y];

				}

			}

		}

		Globals.drawingMatrix = moved;

		return true;

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();

		switch (event.getActionMasked()) {

			case MotionEvent.ACTION_DOWN: {

				Globals.isPanningDown = true;
				longPressActivated = false;
				panning = false;
				drawingMoved = false;
				downX = lastX = x;
				downY = lastY = y;

				longPressHandler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());

				break;

			}
			case MotionEvent.ACTION_MOVE: {

				if (longPressActivated) {

					// Without a laid-out miniature there is no cell size to move by.
					if (Globals.squareSizeSmall <= 0) break;

					Globals.panningMovedInX += x - lastX;
					Globals.panningMovedInY += y - lastY;

					// Whole cells are moved one at a time; the remainder waits for the next
					// event. A blocked step is dropped, so the drawing stays at the edge.
					while (Math.abs(Globals.panningMovedInX) >= Globals.squareSizeSmall) {

						int step = Globals.panningMovedInX > 0 ? 1 : -1;
						Globals.panningMovedInX -= step * Globals.squareSizeSmall;

						if (moveDrawing(step, 0)) {
							drawingMoved = true;
							delegate.get().drawingMoved();
						}

					}

					while (Math.abs(Globals.panningMovedInY) >= Globals.squareSizeSmall) {

						int step = Globals.panningMovedInY > 0 ? 1 : -1;
						Globals.panningMovedInY -= step * Globals.squareSizeSmall;

						if (moveDrawing(0, step)) {
							drawingMoved = true;
							delegate.get().drawingMoved();
						}

					}

					lastX = x;
					lastY = y;

				} else {

					// Moving past the touch slop rules out the long press and starts panning.
					if (!panning && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {

						longPressHandler.removeCallbacks(longPress);
						panning = true;

					}

					if (panning) {

						Globals.panningX += x - lastX;
						Globals.panningY += y - lastY;

						applyPanning();

						lastX = x;
						lastY = y;

						delegate.get().panningMoved();

					}

				}

				break;

			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {

				longPressHandler.removeCallbacks(longPress);

				delegate.get().drawingMovedEnded(drawingMoved);

				longPressActivated = false;
				panning = false;
				drawingMoved = false;
				Globals.isPanningDown = false;

				break;

			}
			default:

				return super.onTouchEvent(event);

		}

		return true;

	}

}
