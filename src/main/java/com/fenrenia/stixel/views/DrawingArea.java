package com.fenrenia.stixel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.fenrenia.stixel.Globals;
import com.fenrenia.stixel.delegates.MatrixDelegate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Renders Globals.drawingMatrix as squares shifted by marginX/marginY and performs bucket fills.
 * The set* tool methods always leave exactly one tool flag true.
 */
public class DrawingArea extends View {

    public WeakReference<MatrixDelegate> matrixDelegate;
    /**
     * FIFO queue shared by bucketNeeded and bucketFill; it is empty between fills.
     */
    ArrayList<Point> bucketQueue = new ArrayList<>();

    Paint paint;
    int lastColorUsedInMatrix;
    /**
     * Set while drawing; the subclass reports it and resets it after each draw.
     */
    boolean matrixNotEmpty = false;

    //Constructor
    public DrawingArea(Context context, AttributeSet attrs) {
        super(context, attrs);

        //Just to make sure we see only the contour of the paint
        paint = new Paint();
        // A stroke width of 0 draws one-pixel hairlines regardless of scale.
        paint.setStrokeWidth(0.0f);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    //Sets the new current color
    public void setColor(int currentColor) {

        //If we were using the eraser paint, then we set the marker in place
        if (Globals.eraser) {
            // Choosing a color while erasing switches back to the marker, so the new color takes
            // effect at once.
            setMarker();
        }
        Globals.currentColor = currentColor;
    }

    //Sets the eraser as the current tool
    public void setAndSendEraser() {

        setEraser();
    }

    public void setEraser() {
        Globals.eraser = true;
        Globals.marker = false;
        Globals.bucket = false;
        Globals.dropper = false;
    }

    public void setMarker() {
        Globals.eraser = false;
        Globals.bucket = false;
        Globals.marker = true;
        Globals.dropper = false;
    }

    public void setBucket() {
        Globals.eraser = false;
        Globals.bucket = true;
        Globals.marker = false;
        Globals.dropper = false;
    }

    public void setDropper() {
        Globals.eraser = false;
        Globals.bucket = false;
        Globals.marker = false;
        Globals.dropper = true;
    }

    //Draws the matrix marks into the canvas
    @Override
    protected void onDraw(Canvas canvas) {

        //We check for a divide by zero exception
        if(Globals.squareSize > 0) {
            //We calculate only the origin marks in the matrix that fall in the "view window" of the canvas
            int fromMarkX = Globals.marginX / Globals.squareSize;
            int fromMarkY = Globals.marginY / Globals.squareSize;
            // The +2 covers partially visible squares at both edges, and the result is clamped to
            // the matrix size. Example: marginX 250, squareSize 20 and width 400 give columns 12
            // to 34.
            int toMarkX = Math.min(fromMarkX + Math.round(Globals.width / Globals.squareSize) + 2, Globals.SQUARES_QUANTITY_HORIZONTALLY);
            // Rows are clamped by the horizontal count too, because the matrix is square (see
            // clearMatrix).
            int toMarkY = Math.min(fromMarkY + Math.round(Globals.height / Globals.squareSize) + 2, Globals.SQUARES_QUANTITY_HORIZONTALLY);

            //For every mark that will be painted
            for (int markX = fromMarkX; markX < toMarkX; markX++) {
                for (int markY = fromMarkY; markY < toMarkY; markY++) {
                    //Global rectangle marks that we need to paint
                    float matrixLeft = markX * Globals.squareSize - Globals.marginX;
                    float matrixTop = markY * Globals.squareSize - Globals.marginY;
                    float matrixRight = matrixLeft + Globals.squareSize + 1;
                    float matrixBottom = matrixTop + Globals.squareSize + 1;

                    //Any mark found means the drawing matrix has values, but only marks inside the "view window" of the canvas get painted
                    if (Globals.drawingMatrix[markX][markY] != null) {
                        matrixNotEmpty = true;

                        // Only squares that intersect the view are painted.
                        if (matrixRight > 0 && matrixTop < Globals.height && matrixBottom > 0 && matrixLeft < Globals.width) {
                            //We don't want to see the separation between marks
                            paint.setStyle(Paint.Style.FILL);
                            // A black fill followed by a color fill inset by 1 leaves a one-pixel
                            // outline. Example: a square spanning 0..21 is colored over 1..20.
                            paint.setColor(Color.BLACK);
                            canvas.drawRect(matrixLeft, matrixTop, matrixRight, matrixBottom, paint);

                            //We add a margin to the right bottom corner to see the contour of the paint
                            paint.setColor(Globals.colorDecoder(Globals.drawingMatrix[markX][markY]));
                            canvas.drawRect(matrixLeft + 1, matrixTop + 1, matrixRight - 1, matrixBottom - 1, paint);
                        }
                    }
                }
            }

            //If nothing was found in the "view window", we look for marks in the whole matrix
            if (!matrixNotEmpty) {
                // The full scan runs only when the visible range had no mark, and it stops at the
                // first mark found.
                for (int markX = 0; markX < Globals.SQUARES_QUANTITY_HORIZONTALLY; markX++) {
                    for (int markY = 0; markY < Globals.SQUARES_QUANTITY_HORIZONTALLY; markY++) {
                        if (Globals.drawingMatrix[markX][markY] != null) {
                            matrixNotEmpty = true;
                            break;
                        }
                    }
                    if (matrixNotEmpty) {
                        break;
                    }
                }
            }

            //We draw a black square around the canvas
            paint.setColor(Color.BLACK);
            canvas.drawLine(0, 0, getWidth(), 0, paint);
            canvas.drawLine(0, 0, 0, getHeight(), paint);
            // Drawn at width-1 and height-1 so the right and bottom edges fall inside the view.
            canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight(), paint);
            canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, paint);
        }
    }

    //Drawing Sequence
    //1.- The user only has to select a area (covered by one color) in the matrix and select the bucket.
    //2.- We store in a Arraylist the coordinates of the click, after that, we store the color that was clicked as the target.
    //3.- In a loop, we extract every coordinate and use it to start looking for other marks with the same color.
    //4.- We look into the 4 neighbours of the coordinate and if they have the same color we add their coordinates into the Arraylist.
    //5.- If the neighbour position is outside the matrix or it's a different color, then we ignore it.
    //6.- If a position was checked then we note it in the matrix, so there are no duplicates.
    //7.- When the loop terminates without getting more coordinates, then we answer the matrix validator and draw the matrix.

    //It receives the exact coordinate of the matrix to fill
    public void bucketNeeded(Point point) {

        //We add the point to the queue
        bucketQueue.add(point);

        //We set the id of the area we want to repaint
        String areaIdToChange = Globals.drawingMatrix[point.x][point.y];

        //We set up the current color for the bucket
        String currentColor = Globals.colorEncoder(Globals.currentColor);

        //Fill until there are no more points
        while (bucketQueue.size() > 0) {
            // Process the head of the queue, then drop it. A point queued twice is skipped on its
            // second visit, because the first visit recolored it so it no longer matches the
            // target.
            bucketFill(bucketQueue.get(0).x, bucketQueue.get(0).y, areaIdToChange, currentColor);
            bucketQueue.remove(0);
        }

        lastColorUsedInMatrix = Globals.currentColor;

        MatrixDelegate delegate = matrixDelegate.get();
        // The delegate is notified once, after the whole fill.
        delegate.pixelModified();
    }

    //It checks the neighbours of the coordinate and checks if they have to be replaced
    void bucketFill(int markX, int markY, String areaIdToChange, String currentColor) {

        //If the coordinate is in the matrix and it's the same color as the original coordinate
        if ((Globals.drawingMatrix[markX][markY] == null && areaIdToChange == null) ||
                (Globals.drawingMatrix[markX][markY] != null && Globals.drawingMatrix[markX][markY].equals(areaIdToChange))) {

            //Change the color of the coordinate to the current color
            Globals.drawingMatrix[markX][markY] = currentColor;

            //Check for valid and not filled coordinates in the 4 neighbours that have the same color as the original coordinate
            if (markX < Globals.SQUARES_QUANTITY_HORIZONTALLY - 1 && (Globals.drawingMatrix[markX + 1][markY] == null || !Globals.drawingMatrix[markX + 1][markY].equals(currentColor))) {
                Point newPoint = new Point(markX + 1, markY);
                bucketQueue.add(newPoint);
            }

            if (markX > 0 && (Globals.drawingMatrix[markX - 1][markY] == null || !Globals.drawingMatrix[markX - 1][markY].equals(currentColor))) {
                Point newPoint = new Point(markX - 1, markY);
                bucketQueue.add(newPoint);
            }

            if (markY < Globals.SQUARES_QUANTITY_HORIZONTALLY - 1 && (Globals.drawingMatrix[markX][markY + 1] == null || !Globals.drawingMatrix[markX][markY + 1].equals(currentColor))) {
                Point newPoint = new Point(markX, markY + 1);
                bucketQueue.add(newPoint);
            }

            if (markY > 0 && (Globals.drawingMatrix[markX][markY - 1] == null || !Globals.drawingMatrix[markX][markY - 1].equals(currentColor))) {
                Point newPoint = new Point(markX, markY - 1);
                bucketQueue.add(newPoint);
            }
        }
    }
}
