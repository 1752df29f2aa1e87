package com.fenrenia.stixel.delegates;

/**
 * drawingMovedEnded reports whether the move ended as a pinch.
 */
public interface PanningAreaDelegate {

    void panningMoved();
    void drawingMoved();
    void panningLongPressed();
    void drawingMovedEnded(boolean isPinching);
}
