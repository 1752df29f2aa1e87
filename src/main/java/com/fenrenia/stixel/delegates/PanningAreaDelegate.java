package com.fenrenia.stixel.delegates;

/**
 * drawingMovedEnded reports whether the drawing was moved.
 */
public interface PanningAreaDelegate {

    void panningMoved();
    void drawingMoved();
    void panningLongPressed();
    void drawingMovedEnded(boolean moved);
}
