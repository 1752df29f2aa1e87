/*
 * Robolectric tests drive the drawing screen with real touch events and clicks, then check the
 * shared Globals state (drawing matrix, current colour, custom palette map, undo array) and the
 * views' drawables. Each test starts with open(), which goes from the main screen to a laid-out
 * drawing screen whose grid is 32 cells across. The touch helpers turn cell coordinates into pixel
 * centres and send MotionEvents stamped from a clock that advances 16 ms per event. Picker tests
 * start ColorPickerActivity from the intent the drawing screen fired, press a button, and pass the
 * result back to the drawing screen through Screens.result.
 */
package com.fenrenia.stixel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenrenia.stixel.activities.ColorPickerActivity;
import com.fenrenia.stixel.activities.DrawingActivity;
import com.fenrenia.stixel.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The drawing screen, its palette and the colour picker. */
@RunWith(RobolectricTestRunner.class)
public class DrawingScreenTest {
    /**
     * Opaque ARGB values; as the tests show, slot 0 paints black, slot 5 red and slot 7 yellow.
     */
    static final int BLACK = 0xFF000000, RED = 0xFFFF0000, YELLOW = 0xFFFFFF00;
    MainActivity main;
    Intent drawingIntent;
    /**
     * Kept so a test can pause or recreate the same drawing activity and read its state
     * afterwards.
     */
    ActivityController<DrawingActivity> controller;
    DrawingActivity drawing;
    View canvas;
    /**
     * Starts at 0 in each test instance; touch and touchAt advance it so event times always
     * increase.
     */
    long clock;
    /**
     * Set by pickerFor so that answer can deliver the picker's result as the reply to this
     * request.
     */
    Intent pickerIntent;

    /** Main screen, plus cell of the sticker grid, 32x32, then the drawing screen laid out. */
    void open() {
        main = Screens.startMain();
        Screens.pickSize(main, 1);
        drawingIntent = Screens.nextStarted(main);
        show(drawingIntent);
    }

    void show(Intent intent) {
        // Cleared first, so the assert below proves this layout computed the size rather than an
        // earlier test leaving it set.
        Globals.squareSize = 0;
        controller = Screens.drawing(intent);
        drawing = controller.get();
        canvas = drawing.findViewById(R.id.drawingBuffer);
        // Integer division: a width of 1080 gives 1080 / 32 = 33 px cells, and the 24 px left over
        // are not part of the grid.
        assertTrue(Globals.squareSize > 0 && Globals.squareSize == Globals.width / 32);
    }

    /** Draws the window once, as a frame on a device would (the canvas reports what it holds). */
    void frame() {
        View decor = drawing.getWindow().getDecorView();
        // Trash and send states are read only after this call, because the tests treat them as set
        // while the window draws.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Pixel centre of a cell. With 33 px cells, cell 3 is at 99 + 16.5 = 115.5. A negative cell
     * lies left of the canvas, which is how the marker test leaves it.
     */
    float at(int cell) { return cell * Globals.squareSize + Globals.squareSize / 2f; }

    void touch(int action, int cx, int cy) {
        // Arguments are evaluated left to right, so downTime is the clock before the step and
        // eventTime the clock after it.
        MotionEvent event = MotionEvent.obtain(clock, clock += 16, action, at(cx), at(cy), 0);
        canvas.dispatchTouchEvent(event);
        event.recycle();
        Screens.idle();
    }

    void tapCell(int cx, int cy) { touch(MotionEvent.ACTION_DOWN, cx, cy); touch(MotionEvent.ACTION_UP, cx, cy); }

    /** One finger from cell to cell: the first move starts the stroke, the lift ends it. */
    void drag(int x0, int y0, int x1, int y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // A single move lands on the end cell; the line between the two cells is left to the
        // screen to fill.
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    /** Two fingers spread on one line through the centre, at these distances, then lifted. */
    void pinch(float... spans) {
        // Both fingers sit on the horizontal line y = centre, at centre ∓ span / 2, so the
        // distance between them equals each span value.
        float c = Globals.width / 2f;
        touchAt(MotionEvent.ACTION_DOWN, 1, c, 0);
        // The pointer index 1 shifted into the action marks the second finger. It goes down
        // already at the first span, and pointer 0 moves to its left half of that span.
        touchAt(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, c, spans[0]);
        // One move per span, the first repeating the down span; for example, pinch(40, 160)
        // spreads from 40 px to 160 px apart.
        for (float span : spans) touchAt(MotionEvent.ACTION_MOVE, 2, c, span);
        touchAt(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, c, spans[spans.length - 1]);
        touchAt(MotionEvent.ACTION_UP, 1, c, 0);
        Screens.idle();
    }

    void touchAt(int action, int fingers, float centre, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            (props[i] = new MotionEvent.PointerProperties()).id = i;
            (coords[i] = new MotionEvent.PointerCoords()).x = centre + (i == 0 ? -span : span) / 2;
            coords[i].y = centre;
        }
        // The arguments after the coordinates are metaState, buttonState, x and y precision,
        // deviceId, edgeFlags, source and flags, all neutral.
        MotionEvent event = MotionEvent.obtain(clock, clock += 16, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        canvas.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The matrix is indexed column first, [x][y]; an unpainted cell is null.
     */
    String cell(int x, int y) { return Globals.drawingMatrix[x][y]; }

    int painted() {
        int n = 0;
        for (String[] column : Globals.drawingMatrix) for (String c : column) if (c != null) n++;
        return n;
    }

    /**
     * Integer tags match autoboxed ints through equals. Only pages the pager has built are
     * searched, which is why pickerFor turns to the slot's page first.
     */
    View slot(int tag) { return ((ViewPager) drawing.findViewById(R.id.colorPager)).findViewWithTag(tag); }

    /** selected_color has 2 layers (frame, colour), full_color 1, an empty slot none. */
    boolean selected(int tag) {
        Drawable bg = slot(tag).getBackground();
        return bg instanceof LayerDrawable && ((LayerDrawable) bg).getNumberOfLayers() == 2;
    }

    /** The colour the slot paints (the slot drawables share one GradientState, so not getColor()). */
    int slotColor(int tag) {
        LayerDrawable bg = (LayerDrawable) slot(tag).getBackground();
        // Reads the colour last set on the fullColor layer through the Robolectric shadow.
        return shadowOf((GradientDrawable) bg.findDrawableByLayerId(R.id.fullColor)).getLastSetColor();
    }

    void click(int id) { Screens.click(drawing, id); }

    boolean enabled(int id) { return drawing.findViewById(id).isEnabled(); }

    /** Swipes the palette to a page and long-taps a slot there: the picker is started. */
    ColorPickerActivity pickerFor(int tag) {
        ((ViewPager) drawing.findViewById(R.id.colorPager)).setCurrentItem(tag / 20, false);
        Screens.idle();
        // The long-click listener is what starts the picker; nextStarted then hands over the
        // intent it fired.
        slot(tag).performLongClick();
        Screens.idle();
        pickerIntent = Screens.nextStarted(drawing);
        assertEquals(ColorPickerActivity.class.getName(), pickerIntent.getComponent().getClassName());
        // setup() takes the picker through create, start and resume, so its grid and buttons are
        // laid out before the test touches them.
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, pickerIntent).setup().get();
        Screens.idle();
        return picker;
    }

    /** Taps a variation of the picker's grid and returns the colour that cell showed. */
    int pickVariation(ColorPickerActivity picker, int position) {
        RecyclerView grid = picker.findViewById(R.id.variationsColorCollection);
        // findViewHolderForAdapterPosition returns null for cells not laid out; the tests ask for
        // positions 0 to 47.
        View cell = grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.variationCell);
        // The colour is read before the tap so it can be compared with the colour the picker later
        // returns.
        int color = ((ColorDrawable) cell.getBackground()).getColor();
        Screens.tap(picker, R.id.variationsColorCollection, position);
        return color;
    }

    /** Presses a picker button, hands its result back to the drawing screen, returns the colour. */
    int answer(ColorPickerActivity picker, int button, int expectedCode) {
        Screens.click(picker, button);
        assertTrue(picker.isFinishing());
        assertEquals(expectedCode, shadowOf(picker).getResultCode());
        Intent data = shadowOf(picker).getResultIntent();
        // Passes the picker's result intent to the drawing screen as the reply to pickerIntent;
        // the return value falls back to 0 if the extra is missing.
        Screens.result(drawing, pickerIntent, expectedCode, data);
        return data.getIntExtra(ColorPickerActivity.EXTRA_CP_CHOSEN_COLOR, 0);
    }

    /** colors.txt as an earlier session left it. */
    void writeColors(String content) throws Exception {
        // Written before open(), so the palette loaded at start-up already holds these entries,
        // given as comma-separated tag:encoded-colour pairs.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "colors.txt").toPath(), content.getBytes());
    }

    // ---- 16: marker, eraser, bucket, dropper ----

    @Test
    public void markerTapPaintsOneCellAndDragPaintsTheCellsBetween() {
        open();
        // A tap with no move still paints its cell, in the starting colour, black.
        tapCell(3, 4);
        assertEquals(Globals.colorEncoder(BLACK), cell(3, 4));
        assertEquals(1, painted());

        drag(10, 10, 16, 16); // every cell on the diagonal, nothing beside it
        for (int i = 10; i <= 16; i++) assertEquals("cell " + i, Globals.colorEncoder(BLACK), cell(i, i));
        // One cell from the tap plus seven on the diagonal from (10,10) to (16,16).
        assertEquals(1 + 7, painted());

        // Leaving the canvas ends the line: no cells are joined across the gap on re-entry
        touch(MotionEvent.ACTION_DOWN, 2, 20);
        touch(MotionEvent.ACTION_MOVE, 4, 20);
        touch(MotionEvent.ACTION_MOVE, -3, 20);
        touch(MotionEvent.ACTION_MOVE, 9, 20);
        touch(MotionEvent.ACTION_UP, 9, 20);
        assertNotNull(cell(2, 20));
        assertNotNull(cell(9, 20));
        // Two more cells, (2,20) and (9,20); the count shows that no other cells on row 20 were
        // painted.
        assertEquals(8 + 2, painted());
    }

    @Test
    public void eraserClearsAndAPaletteTapReturnsToTheMarker() {
        open();
        // Paints the four cells (5,5) to (8,5).
        drag(5, 5, 8, 5);
        click(R.id.btnEraser);
        tapCell(6, 5);
        assertNull(cell(6, 5));
        assertNotNull(cell(5, 5));
        assertNotNull(cell(7, 5));

        // Picking a colour while erasing switches back to the marker, which paints at once
        slot(5).performClick();
        assertTrue(Globals.marker);
        assertFalse(Globals.eraser);
        tapCell(6, 5);
        assertEquals(Globals.colorEncoder(RED), cell(6, 5));

        slot(4).performClick(); // the transparent slot: the marker erases with it
        tapCell(5, 5);
        assertNull(cell(5, 5));
        // (6,5) in red plus (7,5) and (8,5) remain.
        assertEquals(3, painted());
    }

    @Test
    public void bucketFillsAClosedRegionUpToItsBorderAndTheGridEdge() {
        open();
        // A black box with corners (2,2) and (6,6)
        drag(2, 2, 6, 2);
        drag(6, 2, 6, 6);
        drag(6, 6, 2, 6);
        drag(2, 6, 2, 2);
        // Four sides of five cells that share their corners: 4 × 5 − 4 = 16.
        assertEquals(16, painted());

        slot(5).performClick(); // red
        click(R.id.btnBucket);
        // The empty 3 × 3 interior, (3,3) to (5,5), is filled: 16 + 9 = 25.
        tapCell(4, 4);
        for (int x = 2; x <= 6; x++) {
            for (int y = 2; y <= 6; y++) {
                boolean inside = x > 2 && x < 6 && y > 2 && y < 6;
                assertEquals(x + "," + y, Globals.colorEncoder(inside ? RED : BLACK), cell(x, y));
            }
        }
        assertEquals(16 + 9, painted());

        // Outside the box the empty area runs to all four grid edges
        slot(7).performClick(); // yellow
        tapCell(0, 0);
        // 1024 cells means every cell in the grid is now painted; the box interior keeps its red.
        assertEquals(32 * 32, painted());
        assertEquals(Globals.colorEncoder(YELLOW), cell(31, 31));
        assertEquals(Globals.colorEncoder(YELLOW), cell(31, 0));
        assertEquals(Globals.colorEncoder(YELLOW), cell(0, 31));
        assertEquals(Globals.colorEncoder(RED), cell(4, 4));

        // Filling an area with the colour it already has changes nothing, not even the undo steps
        int steps = Globals.undoArray.size();
        tapCell(20, 20);
        assertEquals(steps, Globals.undoArray.size());
    }

    @Test
    public void dropperPicksAColourIntoCurrentColourAndPalette() {
        open();
        slot(5).performClick(); // red
        tapCell(3, 3);
        // A drawing can hold a colour the palette lacks (an edited sticker, a restored backup)
        int custom = 0xFF123456;
        // Written straight into the matrix, so no undo step records it; painted() still counts it.
        Globals.drawingMatrix[8][8] = Globals.colorEncoder(custom);
        slot(0).performClick(); // black
        click(R.id.btnDropper);

        // An empty cell leaves the current colour at black.
        tapCell(20, 20); // empty: nothing picked
        assertEquals(BLACK, Globals.currentColor);

        tapCell(3, 3); // an initial colour: its slot is selected
        assertEquals(RED, Globals.currentColor);
        assertEquals(5, Globals.currentColorPosition);
        assertTrue(selected(5));
        assertFalse(selected(0));

        tapCell(8, 8); // a new colour: into the first free custom slot
        assertEquals(custom, Globals.currentColor);
        // Custom slots start at tag 20, and Globals.colors maps tag to colour.
        assertEquals(Collections.singletonMap(20, custom), Globals.colors);
        assertEquals(20, Globals.currentColorPosition);
        assertTrue(selected(20));
        assertEquals(custom, slotColor(20));
        assertFalse(selected(5));

        tapCell(3, 3);
        tapCell(8, 8); // picked again: selected, not added twice
        assertEquals(Collections.singletonMap(20, custom), Globals.colors);
        assertTrue(selected(20));
        // Only (3,3) in red and (8,8) in the custom colour are painted; the dropper itself painted
        // nothing.
        assertEquals(2, painted());
    }

    // ---- 17: undo / redo / trash ----

    @Test
    public void undoRestoresRedoReappliesAndTheButtonsFollow() {
        open();
        // A fresh screen has nothing to undo or redo.
        assertFalse(enabled(R.id.btnUndo));
        assertFalse(enabled(R.id.btnRedo));
        tapCell(1, 1);
        tapCell(2, 2);
        assertTrue(enabled(R.id.btnUndo));
        assertFalse(enabled(R.id.btnRedo));

        click(R.id.btnUndo);
        assertNull(cell(2, 2));
        assertNotNull(cell(1, 1));
        assertTrue(enabled(R.id.btnRedo));

        click(R.id.btnRedo);
        assertNotNull(cell(2, 2));
        assertFalse(enabled(R.id.btnRedo));

        // A new stroke after an undo drops the undone step
        click(R.id.btnUndo);
        tapCell(3, 3);
        assertFalse(enabled(R.id.btnRedo));
        click(R.id.btnRedo);
        assertNull(cell(2, 2));
        click(R.id.btnUndo); // back to stroke 1 alone, the dropped step doesn't return
        assertNull(cell(3, 3));
        assertNull(cell(2, 2));
        assertNotNull(cell(1, 1));
    }

    @Test
    public void onlyTheLastTenStrokesCanBeUndone() {
        open();
        // Twelve one-cell strokes along row 0, more than the ten that can be undone.
        for (int i = 0; i < 12; i++) tapCell(i, 0);
        int undos = 0;
        // The cap of 20 stops the loop if undo never turns disabled.
        while (enabled(R.id.btnUndo) && undos < 20) {
            click(R.id.btnUndo);
            undos++;
        }
        assertEquals(10, undos);
        // Strokes 1 and 2 are the oldest kept state; stroke 3 on is undone
        assertNotNull(cell(0, 0));
        assertNotNull(cell(1, 0));
        assertNull(cell(2, 0));
        // Undo is now disabled; another press leaves the cell from stroke 2 in place.
        click(R.id.btnUndo);
        assertNotNull(cell(1, 0));
    }

    @Test
    public void trashClearsTheDrawingAndCanBeUndone() {
        open();
        drag(4, 4, 9, 4);
        // Draws once so the trash and send states reflect the painted cells before they are read.
        frame();
        assertTrue(enabled(R.id.btnTrash));
        assertTrue(enabled(R.id.btnSend));

        click(R.id.btnTrash);
        assertEquals(0, painted());
        frame();
        assertFalse(enabled(R.id.btnTrash));
        assertFalse(enabled(R.id.btnSend));
        assertTrue(enabled(R.id.btnUndo));

        click(R.id.btnUndo);
        // The six cells (4,4) to (9,4) return.
        assertEquals(6, painted());
        frame();
        assertTrue(enabled(R.id.btnTrash));
    }

    // ---- 18: pinch ----

    @Test
    public void spreadingTwoFingersZoomsInUpToEightCellsAcross() {
        open();
        // The zoom-out size, width / 32, which the last pinch must return to.
        int base = Globals.squareSize;
        int steps = Globals.undoArray.size();

        pinch(40, 160);
        assertTrue(Globals.magnifyValue > 0);
        assertTrue(Globals.squareSize > base);

        // The spans grow well past the limit, so the cell size stops at width / 8 (eight cells
        // across) with magnifyValue at its top value, 99.
        pinch(40, 400, 1200, 2400);
        assertEquals(Globals.width / 8, Globals.squareSize);
        assertEquals(99, Globals.magnifyValue);

        // Pinching in stops at the whole drawing; a pinch never paints or records a step
        pinch(2400, 40, 20);
        assertEquals(base, Globals.squareSize);
        assertEquals(0, Globals.magnifyValue);
        assertEquals(0, painted());
        assertEquals(steps, Globals.undoArray.size());
    }

    // ---- 20: palette ----

    @Test
    public void tapOnAPaletteSlotSelectsItsColour() {
        open();
        // Slot 0 (black) is selected on a fresh screen.
        assertTrue(selected(0));
        slot(7).performClick();
        assertEquals(YELLOW, Globals.currentColor);
        assertEquals(7, Globals.currentColorPosition);
        assertTrue(selected(7));
        assertFalse(selected(0));
        assertEquals(YELLOW, slotColor(7));
        // The chosen tool shows its selected drawable in the colour
        LayerDrawable marker = (LayerDrawable) ((ImageView) drawing.findViewById(R.id.btnMarker)).getDrawable();
        assertEquals(YELLOW, shadowOf((GradientDrawable) marker.findDrawableByLayerId(R.id.fullColor)).getLastSetColor());

        // Ignored while a finger is on the canvas
        touch(MotionEvent.ACTION_DOWN, 1, 1);
        slot(5).performClick();
        assertEquals(YELLOW, Globals.currentColor);
        touch(MotionEvent.ACTION_UP, 1, 1);
    }

    @Test
    public void aScreenBuiltAgainOnTheLastPageShowsThatPagesColours() throws Exception {
        // A stored red in slot 45, which sits on page 2.
        writeColors("45:" + Globals.colorEncoder(RED));
        open();
        ViewPager pager = drawing.findViewById(R.id.colorPager);
        pager.setCurrentItem(2, false);
        // A configuration change builds the screen again; its pages are built from the last one
        controller.recreate();
        Screens.idle();
        drawing = controller.get();
        pager = drawing.findViewById(R.id.colorPager);
        assertEquals(2, pager.getCurrentItem());
        View shown = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page whose left edge equals the pager's scroll position is the page on screen.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) shown = pager.getChildAt(i);
        }
        // Page 2 was built with its stored colour, and its slot still selects red when tapped.
        assertNotNull(shown.findViewWithTag(45));
        slot(45).performClick();
        assertEquals(RED, Globals.currentColor);
        assertTrue(selected(45));
    }

    @Test
    public void longTapOnAnEmptyCustomSlotOpensThePicker() {
        open();
        ColorPickerActivity picker = pickerFor(20);
        // An empty slot sends colour 0 and reports that the palette is not full.
        assertEquals(0, pickerIntent.getIntExtra(ColorPickerActivity.EXTRA_CP_COLOR, -1));
        assertFalse(pickerIntent.getBooleanExtra(ColorPickerActivity.EXTRA_CP_PALETTE_FULL, true));
        // Nothing to modify or delete in an empty slot
        assertEquals(View.GONE, picker.findViewById(R.id.modifyColorNew).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.deleteColor).getVisibility());
        assertTrue(picker.findViewById(R.id.addColorNew).isEnabled());
        // A long tap on an empty slot leaves the current colour unchanged.
        assertEquals(BLACK, Globals.currentColor);

        // A plain tap on an empty slot opens it too
        slot(21).performClick();
        Screens.idle();
        assertEquals(ColorPickerActivity.class.getName(), Screens.nextStarted(drawing).getComponent().getClassName());
    }

    // ---- 21: colour picker ----

    @Test
    public void addedColourGoesToTheFirstFreeSlotAndIntoColorsTxt() throws Exception {
        open();
        ColorPickerActivity picker = pickerFor(27);
        ((SeekBar) picker.findViewById(R.id.hueSeekBar)).setProgress(9); // 120 degrees, green
        Screens.idle();
        // Position 41 of the green hue's grid is asserted to be more green than red.
        int green = pickVariation(picker, 41);
        assertTrue(android.graphics.Color.green(green) > android.graphics.Color.red(green));
        assertEquals(green, answer(picker, R.id.addColorNew, ColorPickerActivity.COLOR_ADDED));

        // The slot that was long-tapped was 27, yet the colour goes to 20, the first free custom
        // slot, and 27 stays empty.
        assertEquals(Collections.singletonMap(20, green), Globals.colors);
        assertEquals(green, Globals.currentColor);
        assertEquals(20, Globals.currentColorPosition);
        assertTrue(selected(20));
        assertEquals(green, slotColor(20));
        assertFalse(slot(27).getBackground() instanceof LayerDrawable);
        tapCell(2, 2);
        assertEquals(Globals.colorEncoder(green), cell(2, 2));

        // Pausing is what writes colors.txt, in the same tag:encoded form that writeColors uses.
        controller.pause();
        File colors = new File(drawing.getFilesDir(), "colors.txt");
        assertEquals("20:" + Globals.colorEncoder(green), new String(Files.readAllBytes(colors.toPath())));

        // With the map cleared, starting the main screen must reload it from the file.
        Globals.colors = null;
        Screens.startMain();
        assertEquals(Collections.singletonMap(20, green), Globals.colors);
    }

    @Test
    public void modifyRecoloursTheSlotAndDeleteEmptiesIt() throws Exception {
        // Two custom colours, green in slot 20 and blue in slot 21.
        writeColors("20:" + Globals.colorEncoder(0xFF00FF00) + ",21:" + Globals.colorEncoder(0xFF0000FF));
        open();
        assertEquals(0xFF0000FF, slotColor(21));

        ColorPickerActivity picker = pickerFor(21);
        assertEquals(0xFF0000FF, pickerIntent.getIntExtra(ColorPickerActivity.EXTRA_CP_COLOR, 0));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.modifyColorNew).getVisibility());
        // Blue's hue opens, its shade (row 6, column 1) is checked as already in the palette
        RecyclerView grid = picker.findViewById(R.id.variationsColorCollection);
        for (int i = 0; i < 48; i++) {
            ImageView check = grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.variationCheck);
            // Exactly one variation, position 40, shows the check mark.
            assertEquals("variation " + i, i == 40, check.getDrawable() != null);
        }
        int shade = pickVariation(picker, 10);
        assertEquals(shade, answer(picker, R.id.modifyColorNew, ColorPickerActivity.COLOR_MODIFIED));
        assertEquals(shade, slotColor(21));
        assertEquals(shade, (int) Globals.colors.get(21));
        assertEquals(shade, Globals.currentColor);
        // Modifying replaces the colour in place; the map still holds two entries.
        assertEquals(2, Globals.colors.size());

        picker = pickerFor(21);
        answer(picker, R.id.deleteColor, ColorPickerActivity.COLOR_DELETED);
        assertFalse(slot(21).getBackground() instanceof LayerDrawable);
        assertEquals(Collections.singletonMap(20, 0xFF00FF00), Globals.colors);
        // Deleting the selected slot puts the selection back on slot 0, black.
        assertEquals(0, Globals.currentColorPosition);
        assertEquals(BLACK, Globals.currentColor);
        assertTrue(selected(0));
        assertEquals(0xFF00FF00, slotColor(20));
    }

    @Test
    public void fullPaletteDisablesAddAndFixedColoursCannotBeEdited() throws Exception {
        StringBuilder forty = new StringBuilder();
        // Forty entries fill every custom slot from 20 to 59; slot 20, for example, gets
        // 0xFF000000 | 80, which is 0xFF000050.
        for (int tag = 20; tag < 60; tag++) forty.append(tag == 20 ? "" : ",").append(tag).append(":").append(Globals.colorEncoder(0xFF000000 | tag * 4));
        writeColors(forty.toString());
        open();

        // Slot 5 is a fixed colour, red.
        ColorPickerActivity picker = pickerFor(5);
        assertFalse(picker.findViewById(R.id.addColorNew).isEnabled());
        assertEquals(View.GONE, picker.findViewById(R.id.modifyColorNew).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.deleteColor).getVisibility());
        // A long tap on a filled slot also makes its colour the current one.
        assertEquals(RED, Globals.currentColor);
    }

    @Test
    public void aTapOutsideThePickerMenuCancels() {
        open();
        ColorPickerActivity picker = pickerFor(20);
        View menu = picker.findViewById(R.id.colorPickerMenu);
        float insideX = (menu.getLeft() + menu.getRight()) / 2f;
        // Globals.statusBarHeight is added to move the menu's layout coordinates into the
        // coordinates the picker's onTouchEvent receives.
        float insideY = (menu.getTop() + menu.getBottom()) / 2f + Globals.statusBarHeight;
        float outsideY = menu.getBottom() + Globals.statusBarHeight + 20;
        // The outside point, 20 px below the menu, must still fall inside the window.
        assertTrue(outsideY < picker.getWindow().getDecorView().getHeight());

        picker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, insideX, insideY, 0));
        picker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, insideX, outsideY, 0));
        // A lift inside the menu and a press outside it do not close the picker.
        assertFalse(picker.isFinishing());

        picker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, insideX, outsideY, 0));
        // The lift outside the menu is what cancels.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        Screens.result(drawing, pickerIntent, Activity.RESULT_CANCELED, shadowOf(picker).getResultIntent());
        // Cancelling adds nothing and leaves slot 0 selected.
        assertTrue(Globals.colors.isEmpty());
        assertTrue(selected(0));
    }

    // ---- 23: back to the stickers ----

    @Test
    public void myStickersAndBackReturnToMainKeepingTheDrawing() {
        open();
        tapCell(7, 7);

        // Not while a finger is on the canvas
        touch(MotionEvent.ACTION_DOWN, 7, 7);
        click(R.id.btnMyStickers);
        assertFalse(drawing.isFinishing());
        touch(MotionEvent.ACTION_UP, 7, 7);

        click(R.id.btnMyStickers);
        assertTrue(drawing.isFinishing());
        assertEquals(DrawingActivity.BACK_TO_STICKERS, shadowOf(drawing).getResultCode());
        Screens.result(main, drawingIntent, DrawingActivity.BACK_TO_STICKERS, shadowOf(drawing).getResultIntent());
        // Returning with a drawing in progress shows the My drawing button on the main screen.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnMyDrawing).getVisibility());
        assertNotNull(cell(7, 7));

        // My drawing reopens it; Back returns the same way
        Screens.click(main, R.id.btnMyDrawing);
        show(Screens.nextStarted(main));
        drawing.onBackPressed();
        assertTrue(drawing.isFinishing());
        assertEquals(DrawingActivity.BACK_TO_STICKERS, shadowOf(drawing).getResultCode());
        // The reopened screen still holds the single cell painted at (7,7).
        assertEquals(1, painted());
    }
}
