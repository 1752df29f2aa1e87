/*
 * Told after each redraw whether the matrix holds any mark, and after each new undo snapshot is
 * stored.
 */
package com.fenrenia.stixel.delegates;

public interface DrawingAreaDelegate {

    void finishedDrawing(boolean isMatrixNotEmpty);
    void finishedTouches();
}
