/*
 * Notified after the drawing matrix changes through a bucket fill, a clear, an undo or a redo.
 */
package com.fenrenia.stixel.delegates;

public interface MatrixDelegate {

    void pixelModified();
}
