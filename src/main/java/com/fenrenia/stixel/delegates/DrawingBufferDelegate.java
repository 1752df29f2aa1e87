package com.fenrenia.stixel.delegates;

import android.graphics.Point;

/**
 * setAndSendColor, bucketNeeded and undoRedo match methods of the same names on DrawingArea and
 * DrawingAreaSender.
 */
public interface DrawingBufferDelegate {

    void updatePanningBuffer();
    void pinch(float realSpanDelta, float focalPointX, float focalPointY,
               float realFocusPointMoveX, float realFocusPointMoveY);
    void setAndSendColor(int color);
    void bucketNeeded(Point point);
    void undoRedo();
}
