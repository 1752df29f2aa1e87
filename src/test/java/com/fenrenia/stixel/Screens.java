package com.fenrenia.stixel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrenia.stixel.activities.DrawingActivity;
import com.fenrenia.stixel.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the app's statics put back as a new process has them (tests share one
 * sandbox), the launch of the main screen, and the taps a user makes.
 */
public class Screens {

    public static void newProcess() {
        Globals.SQUARES_QUANTITY_HORIZONTALLY = 32;
        Globals.drawingMatrix = new String[32][32];
        Globals.bufferMatrix = new String[32][32];
        Globals.undoArray = new ArrayList<>();
        Globals.undoQuantity = 0;
        Globals.canUndo = Globals.canRedo = false;
        Globals.selectedPack = "1";
        Globals.packForCurrentDrawing = "0";
        Globals.isDrawingDown = Globals.isPanningDown = false;
        Globals.currentColor = 0xFF000000;
        Globals.currentColorPosition = 0;
        Globals.matrixString = "";
        Globals.initialColors = new ArrayList<>();
        Globals.organizeMode = false;
        Globals.stickersDictionary.clear();
        Globals.marker = true;
        Globals.eraser = Globals.bucket = Globals.dropper = false;
        Globals.magnifyValue = Globals.marginX = Globals.marginY = 0;
        Globals.panningX = Globals.panningY = Globals.panningMovedInX = Globals.panningMovedInY = 0;
    }

    /** A new process, then the launcher activity started as Android starts it. */
    public static MainActivity startMain() {
        newProcess();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /**
     * The drawing screen started with the intent that MainActivity built. It sizes its canvas on
     * its second global layout pass, which Android's later traversals give and Robolectric's
     * single one does not: two more passes are requested, as those traversals would.
     */
    public static ActivityController<DrawingActivity> drawing(Intent started) {
        ActivityController<DrawingActivity> drawing = Robolectric.buildActivity(DrawingActivity.class, started).setup();
        for (int pass = 0; pass < 2; pass++) {
            drawing.get().getWindow().getDecorView().requestLayout();
            idle();
        }
        return drawing;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void tap(Activity activity, int list, int position) {
        RecyclerView recyclerView = activity.findViewById(list);
        recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    public static void longTap(Activity activity, int list, int position) {
        RecyclerView recyclerView = activity.findViewById(list);
        recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the androidx AlertDialog on screen. */
    public static void press(int button) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    /** The screen that the activity started for a result, handed back with its result. */
    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    public static void result(Activity activity, Intent started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started, resultCode, data);
        idle();
    }

    /** Hands the result that `finished` set back to the activity that started it. */
    public static void returnTo(Activity caller, Intent started, Activity finished) {
        result(caller, started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Taps the plus cell of the sticker grid and picks size `item` (16, 32, 48, 64). */
    public static void pickSize(MainActivity main, int item) {
        tap(main, R.id.stickerCollection, 0);
        ((androidx.appcompat.app.AlertDialog) dialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    /** Clicks item `position` of the popup menu on screen. */
    public static void menu(int position) {
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(null, position, 0);
        idle();
    }

    /**
     * Plus cell, size 32, then the drawing screen comes back with Save (its result 1), holding the
     * cells painted red. Stickers are named by the wall clock's second, so this waits for a new
     * one.
     */
    public static void saveDrawing(MainActivity main, int... diagonalCells) throws InterruptedException {
        pickSize(main, 1);
        Intent drawing = nextStarted(main);
        for (int cell : diagonalCells) {
            Globals.drawingMatrix[cell][cell] = Globals.colorEncoder(0xFFFF0000);
        }
        for (long second = System.currentTimeMillis() / 1000; second == System.currentTimeMillis() / 1000; ) {
            Thread.sleep(10);
        }
        result(main, drawing, 1, new Intent());
    }

    public static File pack(String pack) {
        return new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "packs"), pack);
    }
}
