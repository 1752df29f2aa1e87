package com.fenrenia.stixel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.fenrenia.stixel.Globals;
import com.fenrenia.stixel.delegates.DrawingAreaDelegate;
import com.fenrenia.stixel.delegates.MatrixDelegate;

import java.lang.ref.WeakReference;

/**
 * undoArray holds matrix snapshots, oldest first. undoQuantity counts how many steps back from the
 * newest the shown matrix is.
 */
public class DrawingAreaSender extends DrawingArea {

    public WeakReference<DrawingAreaDelegate> delegate;

    /**
     * Holds at most 11 snapshots: the current one plus 10 undo steps.
     */
    final int UNDO_MAX = 11;

    //In the constructor, if the undo array is empty we store the current matrix as its first state
    public DrawingAreaSender(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Seeds a base state so the first edit can be undone.
        if(Globals.undoArray.size() == 0) {
            Globals.undoArray.add(Globals.copyMatrix(Globals.drawingMatrix));
        }
    }

    //Internal function that clears the drawing matrix
    void clearMatrix() {

        Globals.drawingMatrix = new String[Globals.SQUARES_QUANTITY_HORIZONTALLY][Globals.SQUARES_QUANTITY_HORIZONTALLY];
    }

    //Sets the new current color
    public void setAndSendColor(int currentColor) {

        setColor(currentColor);
    }

    //Sets the new clear state and announces a new drawing state
    public void setAndSendClear() {

        setClear();
    }

    //Completely clears the drawing matrix and stores it as a new undo state
    void setClear() {

        clearMatrix();

        // A clear is recorded as its own undo step.
        undoRedo();

        MatrixDelegate delegate = matrixDelegate.get();
        delegate.pixelModified();
    }

    //Draws the matrix marks into the canvas
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        DrawingAreaDelegate delegate = this.delegate.get();
        delegate.finishedDrawing(matrixNotEmpty);
        // Reset after reporting so the next draw recomputes it.
        matrixNotEmpty = false;
    }

    //Add a new undo state to the undo array list and updates flags and matrix validator
    public void undoRedo() {

        updateUndo();
        Globals.canUndo = true;
        Globals.canRedo = false;

        DrawingAreaDelegate delegate = this.delegate.get();
        delegate.finishedTouches();
    }

    //Updates the undo array list, based on in the last undo quantity
    void updateUndo() {

        int sizeUndoArray = Globals.undoArray.size();

        //We clean the actions that were undone in a previous moment if we add a new undo state
        for (int i = sizeUndoArray - 1; i >= sizeUndoArray - Globals.undoQuantity; i--) {
            Globals.undoArray.remove(i);
        }

        // Stored as a copy so later edits to drawingMatrix leave the snapshot unchanged.
        Globals.undoArray.add(Globals.copyMatrix(Globals.drawingMatrix));

        //We limit the undo array size
        if (Globals.undoArray.size() > UNDO_MAX) {
            Globals.undoArray.remove(0);
        }

        //The undo quantity for the line is reset
        Globals.undoQuantity = 0;
    }

    //Stores the moved state as a new undo state
    public void setAndSendMoved() {

        undoRedo();
    }

    void restorePrevious() {

        //We restore the previous undo state
        int sizeUndoArray = Globals.undoArray.size();
        Globals.undoQuantity++;
        // Example: size 5, with undoQuantity raised to 1, restores index 3.
        Globals.drawingMatrix = Globals.undoArray.get(sizeUndoArray - Globals.undoQuantity - 1);
        // Copied so that edits to the restored matrix leave the stored snapshot intact.
        Globals.drawingMatrix = Globals.copyMatrix(Globals.drawingMatrix);

        MatrixDelegate delegate = this.matrixDelegate.get();
        delegate.pixelModified();
    }

    void restoreFollowing() {

        //We restore the following undo state
        int sizeUndoArray = Globals.undoArray.size();
        Globals.undoQuantity--;
        Globals.drawingMatrix = Globals.undoArray.get(sizeUndoArray - Globals.undoQuantity - 1);
        Globals.drawingMatrix = Globals.copyMatrix(Globals.drawingMatrix);

        MatrixDelegate delegate = this.matrixDelegate.get();
        delegate.pixelModified();
    }


    //Restores an undo state
    public void undoDrawing() {

        //The matrix stack cannot be negative
        int sizeUndoArray = Globals.undoArray.size();
        // Keeps undoQuantity within 0..size-1. canUndo turns false once the oldest snapshot is
        // shown.
        if (Globals.undoQuantity < sizeUndoArray - 1) {
            restorePrevious();
            Globals.canRedo = true;
            if (Globals.undoQuantity == sizeUndoArray - 1) {
                Globals.canUndo = false;
            }
        }
    }

    //Restores a redo state (following undo)
    public void redoDrawing() {

        //The matrix stack cannot be negative
        if (Globals.undoQuantity > 0) {
            // Redo is possible only while some steps are undone.
            restoreFollowing();
            Globals.canUndo = true;
            if (Globals.undoQuantity == 0) {
                Globals.canRedo = false;
            }
        }
    }
}
