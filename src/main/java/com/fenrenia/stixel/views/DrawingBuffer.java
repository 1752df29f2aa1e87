/*
 * Turns touches into cell edits on the shared Globals grids and draws the edits of the stroke in
 * progress. A one-finger stroke paints or erases cells. It writes each cell into both
 * Globals.drawingMatrix and the temporary Globals.bufferMatrix, and only the buffer is rendered
 * here. A tap on lift runs the bucket or dropper through the delegates, and a two-finger move is
 * reported as a pinch. When each gesture ends, the buffer is replaced by an empty array. The
 * delegates are then told through pixelModified and updatePanningBuffer, and also through undoRedo
 * if a stroke or fill began.
 */
package com.fenrenia.stixel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenrenia.stixel.Globals;
import com.fenrenia.stixel.delegates.DrawingBufferDelegate;
import com.fenrenia.stixel.delegates.DropperDelegate;
import com.fenrenia.stixel.delegates.MatrixDelegate;

import java.lang.ref.WeakReference;

public class DrawingBuffer extends View {
    
    /**
     * Shared by every cell in onDraw, so each branch sets its own style and color before drawing.
     */
    Paint			paint = new Paint();
	public WeakReference<DropperDelegate>			colorDelegate;
	public WeakReference<MatrixDelegate>			matrixDelegate;
	public WeakReference<DrawingBufferDelegate>		bufferDelegate;

	/**
	 * True once the finger has moved past the 5-pixel slop in ACTION_MOVE, or when a tap paints on
	 * lift.
	 */
	boolean moved = false;
	boolean activeBucket = false;
	/**
	 * Set once this gesture has changed cells, and tells the gesture end to call undoRedo.
	 */
	boolean hasBegan = false;

	int lastColorUsedInMatrix;

	/**
	 * Stays true from a two-finger move until the gesture ends, so one-finger moves and lifts are
	 * ignored while it holds.
	 */
	boolean isZooming = true;
	/**
	 * Values of -1 mean no previous point, and touchedPixel then paints a single cell without
	 * interpolating.
	 */
	float prevCoordsX = -1, prevCoordsY = -1, firstTouchX = -1, firstTouchY =-1,
	firstCenterX = -1, firstCenterY = -1;
	double prevDistance = 0;

	MotionEvent.PointerCoords pc0 = new MotionEvent.PointerCoords();
	MotionEvent.PointerCoords pc1 = new MotionEvent.PointerCoords();

    public DrawingBuffer(Context context, AttributeSet attrs){
		
		super(context, attrs);

		// The grid is square, so SQUARES_QUANTITY_HORIZONTALLY sizes both dimensions here and in
		// every loop below.
		Globals.bufferMatrix = new String[Globals.SQUARES_QUANTITY_HORIZONTALLY][Globals.SQUARES_QUANTITY_HORIZONTALLY];
		
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

	}


	
	@Override
	protected void onDraw(Canvas canvas) {

		if (Globals.squareSize > 0) {

			// Only the visible window of cells is visited. Example: marginX 45 and squareSize 20
			// give xFrom 2, and cell 2 draws from x0 = -5, so it is partly visible.
			int xFrom = Globals.marginX / Globals.squareSize;
			int yFrom = Globals.marginY / Globals.squareSize;

			// The extra 2 covers partly visible cells at the far edge, and Math.min keeps the
			// index inside the grid.
			int xTo = Math.min(xFrom + Math.round(Globals.width / Globals.squareSize) + 2, Globals.SQUARES_QUANTITY_HORIZONTALLY);
			int yTo = Math.min(yFrom + Math.round(Globals.height / Globals.squareSize) + 2, Globals.SQUARES_QUANTITY_HORIZONTALLY);

			for (int x = xFrom; x < xTo; x++) {

				for (int y = yFrom; y < yTo; y++) {

					float x0 = (x * Globals.squareSize) - Globals.marginX;
					float y0 = (y * Globals.squareSize) - Globals.marginY;
					// The +1 lets neighbouring cells overlap by one pixel, so their borders are
					// shared.
					float x1 = x0 + Globals.squareSize + 1;
					float y1 = y0 + Globals.squareSize + 1;

					// Cells that are null were not touched in this stroke and stay transparent, so
					// the drawing below shows through.
					if (Globals.bufferMatrix[x][y] != null && x1 > 0 && y0 < Globals.height && y1 > 0 && x0 < Globals.width) {

						paint.setStyle(Paint.Style.FILL);

						// "ZZ" marks a cell erased during the current stroke
						if (Globals.bufferMatrix[x][y].equals("ZZ")) {

							paint.setColor(Color.LTGRAY);

							// Light gray edges are drawn only on sides whose neighbour in
							// drawingMatrix is empty, and the bounds checks stop indexing past the
							// grid.
							if (x > 0 && Globals.drawingMatrix[x - 1][y] == null) canvas.drawLine(x0, y0 + 1, x0, y1 - 1, paint);
							if (x < Globals.SQUARES_QUANTITY_HORIZONTALLY - 1 && Globals.drawingMatrix[x + 1][y] == null) canvas.drawLine(x1, y0 + 1, x1, y1 - 1, paint);
							if (y > 0 && Globals.drawingMatrix[x][y - 1] == null) canvas.drawLine(x0 + 1, y0, x1, y0, paint);
							if (y < Globals.SQUARES_QUANTITY_HORIZONTALLY - 1 && Globals.drawingMatrix[x][y + 1] == null) canvas.drawLine(x0 + 1, y1, x1, y1, paint);

						} else {

							paint.setColor(Color.BLACK);

							// A full black rect, later covered by an inset fill, leaves a
							// one-pixel black border around a painted cell.
							canvas.drawRect(x0, y0, x1, y1, paint);

						}

						if (Globals.bufferMatrix[x][y].equals("ZZ")) {

							paint.setColor(Color.rgb(230, 230, 230));

							// Only the right and bottom inner edges get the lighter line. The
							// inset fill below then covers the erased cell in that same gray.
							if (x < Globals.SQUARES_QUANTITY_HORIZONTALLY - 1 && Globals.drawingMatrix[x+1][y] == null) canvas.drawLine(x1 - 1, y0 + 1, x1 - 1, y1 - 1, paint);
							if (y < Globals.SQUARES_QUANTITY_HORIZONTALLY - 1 && Globals.drawingMatrix[x][y+1] == null) canvas.drawLine(x0 + 1, y1 - 1, x1, y1 - 1, paint);

						} else {

							paint.setColor(Globals.colorDecoder(Globals.bufferMatrix[x][y]));

						}

						canvas.drawRect(x0 + 1, y0 + 1, x1 - 1, y1 - 1, paint);

					}

				}

			}

			paint.setColor(Color.BLACK);

			// Frame around the whole view, inset by one pixel on the right and bottom so those
			// lines stay on-screen.
			canvas.drawLine(0, 0, getWidth(), 0, paint);
			canvas.drawLine(0, 0, 0, getHeight(), paint);
			canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight(), paint);
			canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, paint);

		}

	}

	/**
	 * Paints or erases the cell under a touch point, and fills in every cell between it and the
	 * previous point so fast strokes leave no gaps.
	 */
	void touchedPixel (float xTouched, float yTouched, String type) {

		Point pxl = new Point();

		// View coordinates are shifted by the scroll margins before dividing, which maps the point
		// to a grid cell.
		pxl.x = (int) ((xTouched + Globals.marginX) / Globals.squareSize);
		pxl.y = (int) ((yTouched + Globals.marginY) / Globals.squareSize);

		// Either way hasBegan is true after this line, whatever type is.
		if (type.equals("b") || !hasBegan) hasBegan = true;

		if (prevCoordsX != -1) {

			Point prevPixel = new Point();

			prevPixel.x = (int) (((prevCoordsX + Globals.marginX) / Globals.squareSize));
			prevPixel.y = (int) (((prevCoordsY + Globals.marginY) / Globals.squareSize));

			// The step count is the larger of the x and y cell deltas. Example: moving from cell
			// (3,5) to (7,6) gives repeat 4, so 5 evenly spaced points are sampled, one per
			// column.
			int repeat = Math.abs(pxl.x - prevPixel.x);
			int repeatY = Math.abs(pxl.y - prevPixel.y);

			if (repeat < repeatY) repeat = repeatY;

			// A repeat of 0 means the touch is still in the previous cell, which was already
			// written, so nothing is done.
			if (repeat > 0) {

				float xIncrement = (xTouched - prevCoordsX) / (float) repeat;
				float yIncrement = (yTouched - prevCoordsY) / (float) repeat;

				for (int i = 0; i <= repeat; i++) {

					float x = prevCoordsX + (xIncrement * i);
					float y = prevCoordsY + (yIncrement * i);

					pxl.x = ((int) x + Globals.marginX) / Globals.squareSize;
					pxl.y = ((int) y + Globals.marginY) / Globals.squareSize;

					// The marker with a visible color writes the encoded color. Otherwise, with
					// the eraser or a transparent color, the cell is cleared and marked "ZZ" in
					// the buffer.
					if (Globals.marker && Globals.currentColor != Color.TRANSPARENT) {

						lastColorUsedInMatrix = Globals.currentColor;

						Globals.drawingMatrix[pxl.x][pxl.y] = Globals.colorEncoder(Globals.currentColor);
						Globals.bufferMatrix[pxl.x][pxl.y] = Globals.colorEncoder(Globals.currentColor);

					} else {

						Globals.drawingMatrix[pxl.x][pxl.y] = null;
						Globals.bufferMatrix[pxl.x][pxl.y] = "ZZ";

					}

				}

			}

		} else {

			if (Globals.marker && Globals.currentColor != Color.TRANSPARENT) {

				lastColorUsedInMatrix = Globals.currentColor;

				Globals.drawingMatrix[pxl.x][pxl.y] = Globals.colorEncoder(Globals.currentColor);
				Globals.bufferMatrix[pxl.x][pxl.y] = Globals.colorEncoder(Globals.currentColor);

			} else {

				Globals.drawingMatrix[pxl.x][pxl.y] = null;
				Globals.bufferMatrix[pxl.x][pxl.y] = "ZZ";

			}

		}

		prevCoordsX = xTouched;
		prevCoordsY = yTouched;

		invalidate();
		bufferDelegate.get().updatePanningBuffer();

	}

	/**
	 * Asks the delegate to fill only if the fill would change the tapped cell. That is a visible
	 * color on an empty or differently coloured cell, or a transparent color on a filled cell.
	 */
	void bucketChosen(Point pntTouched) {

		int fY = (pntTouched.y + Globals.marginY) / Globals.squareSize;
		int fX = (pntTouched.x + Globals.marginX) / Globals.squareSize;

		Point p = new Point(fX, fY);

		if ((Globals.currentColor != Color.TRANSPARENT && (Globals.drawingMatrix[fX][fY] == null || !Globals.drawingMatrix[fX][fY].equals(Globals.colorEncoder(Globals.currentColor)))) || (Globals.currentColor == Color.TRANSPARENT && Globals.drawingMatrix[fX][fY] != null)) {

			// Set so that the gesture end sends undoRedo for the fill.
			hasBegan = true;
			bufferDelegate.get().bucketNeeded(p);

		}

	}

	/**
	 * Tapping an empty cell picks nothing. Otherwise the decoded int goes to bufferDelegate and
	 * the encoded string to colorDelegate.
	 */
	void colorPicked(Point pntTouched) {

		int x = (pntTouched.x + Globals.marginX) / Globals.squareSize;
		int y = (pntTouched.y + Globals.marginY) / Globals.squareSize;

		if (Globals.drawingMatrix[x][y] != null) {

			String color = Globals.drawingMatrix[x][y];
			int realColor = Globals.colorDecoder(color);

			bufferDelegate.get().setAndSendColor(realColor);
			colorDelegate.get().colorPicked(color);

		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// While the panning view holds a touch, drawing input is swallowed entirely.
		if (Globals.isPanningDown) return true;

		// The action is not masked, so pointer-down and pointer-up actions fall to the default
		// branch.
		final int action = event.getAction();

		float x = event.getX();
		float y = event.getY();

		switch (action) {

			case MotionEvent.ACTION_DOWN: {

				if (event.getPointerCount() == 1) {

					if (x >= 0 && x < this.getWidth() && y >= 0 && y < this.getHeight()) {

						// Only records the start of the touch; nothing is painted until the slop
						// is passed or the finger lifts.
						firstTouchX = x;
						firstTouchY = y;
						moved = false;
						isZooming = false;
						prevCoordsX = -1;
						prevCoordsY = -1;

					}

				} else if (event.getPointerCount() == 2) {

					isZooming = true;

				}

				Globals.isDrawingDown = true;

				break;

			}
			case MotionEvent.ACTION_MOVE: {

				if (event.getPointerCount() == 1 && !isZooming) {

					if (x >= 0 && x < this.getWidth() && y >= 0 && y < this.getHeight()) {

						// The first move beyond 5 pixels paints the start point and seeds
						// prevCoords with it. Later moves then interpolate from there.
						if (!moved && (Math.abs(x - firstTouchX) > 5 || Math.abs(y - firstTouchY) > 5)) {

							if (Globals.marker || Globals.eraser) {

								touchedPixel(firstTouchX, firstTouchY, "b");
								prevCoordsX = firstTouchX;
								prevCoordsY = firstTouchY;

							}

							moved = true;

						} else if (moved) {

							if (Globals.marker ||Globals.eraser) touchedPixel(x, y, "m");

						}

					} else {

						// Leaving the view clears the previous point, so re-entering does not draw
						// a line across the gap.
						prevCoordsX = -1;
						prevCoordsY = -1;

					}

				} else if (event.getPointerCount() == 2) {

					event.getPointerCoords(0, pc0);
					event.getPointerCoords(1, pc1);

					float diffx = pc1.x - pc0.x;
					float diffy = pc1.y - pc0.y;

					// The first two-finger move cancels the stroke in progress by discarding the
					// buffer. It then records the starting center and distance.
					if (!isZooming) {

						Globals.bufferMatrix = new String[Globals.SQUARES_QUANTITY_HORIZONTALLY][Globals.SQUARES_QUANTITY_HORIZONTALLY];

						matrixDelegate.get().pixelModified();

						invalidate();

						firstCenterX = (pc0.x + pc1.x) / 2;
						firstCenterY = (pc0.y + pc1.y) / 2;
						prevDistance = Math.sqrt((diffx * diffx) + (diffy * diffy));
						isZooming = true;

					} else {

						double distance = Math.sqrt((diffx * diffx) + (diffy * diffy));
						float centerX = (pc0.x + pc1.x) / 2;
						float centerY = (pc0.y + pc1.y) / 2;

						float newDistance = (float) (distance - prevDistance);

						// Changes in distance under 5 pixels count as no zoom, so the two fingers
						// can pan without jitter. Example: 100 to 103 gives 3, which becomes 0.
						if (Math.abs(newDistance) < 5) newDistance = 0;

						prevDistance = distance;
						// The last two arguments are the center's shift since the previous event,
						// because firstCenter is updated just after.
						bufferDelegate.get().pinch(newDistance, centerX, centerY, firstCenterX - centerX, firstCenterY - centerY);

						firstCenterX = centerX;
						firstCenterY = centerY;

					}

				}

				break;

			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {

				// A cancelled touch paints nothing at its last point, but ends the stroke as a lift
				// does.
				if (action == MotionEvent.ACTION_UP && event.getPointerCount() == 1 && !isZooming) {

					if (x >= 0 && x < this.getWidth() && y >= 0 && y < this.getHeight()) {

						if (Globals.marker || Globals.eraser) {

							// A tap without a move still paints the lift point. After a stroke,
							// prevCoords makes this call interpolate up to the lift point.
							moved = true;

							touchedPixel(x, y, "b");

						} else if (Globals.bucket && !activeBucket) {

							// activeBucket blocks re-entry while the synchronous fill request
							// runs.
							activeBucket = true;

							bucketChosen(new Point((int) x, (int) y));

							activeBucket = false;

						} else if (Globals.dropper) {

							colorPicked(new Point((int) x, (int) y));

						}

					}

				}

				// Sent before the buffer is cleared, and only when cells changed or a fill was
				// requested.
				if (hasBegan) bufferDelegate.get().undoRedo();

				hasBegan = false;

				prevCoordsX = -1;
				prevCoordsY = -1;
				isZooming = false;
				prevDistance = 0;
				// A new empty buffer drops the stroke preview. drawingMatrix keeps the result, and
				// the delegates are told to redraw from it.
				Globals.bufferMatrix = new String[Globals.SQUARES_QUANTITY_HORIZONTALLY][Globals.SQUARES_QUANTITY_HORIZONTALLY];

				matrixDelegate.get().pixelModified();

				invalidate();
				bufferDelegate.get().updatePanningBuffer();

				Globals.isDrawingDown = false;

				break;

			}
			case MotionEvent.ACTION_OUTSIDE:

				break;

			default:

				return super.onTouchEvent(event);

		}

		return true;

	}

}
