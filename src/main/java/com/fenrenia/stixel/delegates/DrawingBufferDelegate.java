package com.fenrenia.stixel.delegates;

import android.graphics.Point;

/**
 * These signatures match methods of the same names on DrawingArea and DrawingAreaSender.
 */
public interface DrawingBufferDelegate {

    void updatePanningBuffer();
    void pinch(float width, float height, float WRelation, float HRelation, float WRes);
    void setAndSendColor(int color);
    void bucketNeeded(Point point);
    void undoRedo();
}
