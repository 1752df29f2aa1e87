/*
 * Robolectric tests of the minimap view on a zoomed 32-cell drawing. One test pinch-zooms, drags
 * across the minimap and checks that the shared Globals margins follow the drag direction, then
 * clamp to the canvas edge on an oversized drag. The other long-presses, drags two cells right and
 * checks that the painted cells shift and that undo puts them back. Both build their screen
 * through open and send gestures through touch.
 */
package com.fenrenia.stixel.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.fenrenia.stixel.Globals;
import com.fenrenia.stixel.R;
import com.fenrenia.stixel.Screens;
import com.fenrenia.stixel.activities.DrawingActivity;
import com.fenrenia.stixel.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The minimap pans the zoomed canvas; a long press then a drag moves the drawing. */
@RunWith(RobolectricTestRunner.class)
public class PanningAreaBufferTest {

    /** The drawing screen of a new 32-cell sticker, opened from the main screen's plus cell. */
    private DrawingActivity open(String... redCells) {
        MainActivity main = Screens.startMain();
        Screens.pickSize(main, 1);
        for (String cell : redCells) {
            String[] xy = cell.split(",");
            // Each "x,y" string becomes indices [x][y], written before the drawing screen starts;
            // for example "6,9" paints drawingMatrix[6][9].
            Globals.drawingMatrix[Integer.parseInt(xy[0])][Integer.parseInt(xy[1])] = "730000";
        }
        DrawingActivity activity = Screens.drawing(Screens.nextStarted(main)).get();
        // The long-press test sizes its drags in these minimap cells, so a zero size would make
        // every move land on the start point.
        assertTrue(Globals.squareSizeSmall > 0);
        return activity;
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, and meta state is 0; the event is recycled only
        // after dispatch has finished with it.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void dragOnMinimapPansZoomedCanvasWithinBounds() {
        DrawingActivity activity = open();
        View minimap = activity.findViewById(R.id.panningAreaBuffer);
        // Zooms until the canvas is wider than the screen, which the assert below checks, so there
        // is room to pan.
        activity.pinch(300, Globals.width / 2f, Globals.width / 2f, 0, 0);
        // Largest scroll offset: the full 32-cell canvas width minus the screen width.
        int maxMargin = Globals.squareSize * 32 - Globals.width;
        int marginX = Globals.marginX, marginY = Globals.marginY;
        assertTrue(maxMargin > 0 && marginX > 0 && marginX < maxMargin);

        float start = Globals.panningX + 1;
        touch(minimap, MotionEvent.ACTION_DOWN, start, start);
        touch(minimap, MotionEvent.ACTION_MOVE, start - 20, start + 20);
        touch(minimap, MotionEvent.ACTION_UP, start - 20, start + 20);
        assertTrue(Globals.marginX < marginX && Globals.marginY > marginY);

        touch(minimap, MotionEvent.ACTION_DOWN, start, start);
        touch(minimap, MotionEvent.ACTION_MOVE, start + 5000, start - 5000);
        touch(minimap, MotionEvent.ACTION_UP, start + 5000, start - 5000);
        // A tolerance of 1 allows for rounding at the clamped right edge, while the top edge must
        // be exactly 0.
        assertTrue(Math.abs(Globals.marginX - maxMargin) <= 1 && Globals.marginY == 0);
        // The up event must clear the shared panning flag.
        assertTrue(!Globals.isPanningDown);
    }

    @Test
    public void longPressThenDragMovesDrawingAndUndoRestoresIt() {
        DrawingActivity activity = open("5,5", "6,9");
        View minimap = activity.findViewById(R.id.panningAreaBuffer);
        float cell = Globals.squareSizeSmall;

        touch(minimap, MotionEvent.ACTION_DOWN, 50, 50);
        // Running the main looper past the long-press timeout lets the view's delayed long-press
        // callback fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertTrue(((PanningAreaBuffer) minimap).longPressActivated);
        touch(minimap, MotionEvent.ACTION_MOVE, 50 + cell, 50 + cell / 2);
        // The final x is two cells plus one pixel from the start, so the cells shift by 2 columns
        // (5,5 to 7,5); y stays half a cell off, so the rows do not change.
        touch(minimap, MotionEvent.ACTION_MOVE, 50 + 2 * cell + 1, 50 + cell / 2);
        touch(minimap, MotionEvent.ACTION_UP, 50 + 2 * cell + 1, 50 + cell / 2);

        assertEquals("730000", Globals.drawingMatrix[7][5]);
        assertEquals("730000", Globals.drawingMatrix[8][9]);
        assertNull(Globals.drawingMatrix[5][5]);

        activity.findViewById(R.id.btnUndo).performClick();
        assertEquals("730000", Globals.drawingMatrix[5][5]);
        assertEquals("730000", Globals.drawingMatrix[6][9]);
        assertNull(Globals.drawingMatrix[7][5]);
    }
}
