/*
 * Checks three static helpers of Globals: the colour code round trip, the matrix copy sized by the
 * current grid width, and the empty check bounded by a size. One test shrinks the shared static
 * width, so the @After method puts it back for every later test.
 */
package com.fenrenia.stixel;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules in Globals that stickers, backups and the palette file rest on. */
public class GlobalsTest {

    /**
     * Runs after each test, because copyMatrixIsANewGridOfTheCurrentSize leaves the width at 16
     * and the next test would get smaller grids.
     */
    @After
    public void defaultSize() {
        Globals.SQUARES_QUANTITY_HORIZONTALLY = 32;
    }

    @Test
    public void colourCodesKeepTwoBase36DigitsPerChannelAndDropAlpha() {
        // A full channel is 255, which is 7*36+3, so red gives the digits 73 and the zero green
        // and blue channels give 00 each.
        assertEquals("730000", Globals.colorEncoder(0xFFFF0000));
        assertEquals("000000", Globals.colorEncoder(0xFF000000));
        assertEquals("0a0a0a", Globals.colorEncoder(0xFF0A0A0A));
        assertNull(Globals.colorEncoder(0));
        for (int color : new int[]{0xFF123456, 0xFFFFFFFF, 0xFF0000FF, 0x80FF8001}) {
            // Alpha is dropped when encoding and decoding restores it as opaque, so 0x80FF8001
            // comes back as 0xFFFF8001.
            assertEquals(color | 0xFF000000, Globals.colorDecoder(Globals.colorEncoder(color)));
        }
        assertEquals(0xFF000000, Globals.colorDecoder(""));
        assertEquals("-a", Globals.encoder(-10));
    }

    @Test
    public void copyMatrixIsANewGridOfTheCurrentSize() {
        String[][] drawing = new String[32][32];
        drawing[15][15] = "730000";
        drawing[20][20] = "007300";
        Globals.SQUARES_QUANTITY_HORIZONTALLY = 16;

        String[][] copy = Globals.copyMatrix(drawing);
        copy[0][0] = "000000";

        assertEquals(16, copy.length);
        assertEquals("730000", copy[15][15]);
        assertNull(drawing[0][0]);
    }

    @Test
    public void matrixIsEmptyLooksOnlyInsideTheGivenSize() {
        Globals.drawingMatrix = new String[32][32];
        assertTrue(Globals.matrixIsEmpty(32));
        Globals.drawingMatrix[20][3] = "730000";
        assertTrue(Globals.matrixIsEmpty(16));
        assertFalse(Globals.matrixIsEmpty(32));
    }
}
