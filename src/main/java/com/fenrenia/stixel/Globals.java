/*
 * Shared mutable static state and helpers for a square-grid drawing: the current grid, a buffer
 * grid, undo snapshots, tool and panning values and the selected pack live in static fields that
 * callers read and write directly. colorEncoder turns a color into six characters, two base-36
 * digits per RGB channel, and colorDecoder reverses it with full opacity. copyMatrix snapshots a
 * grid, matrixIsEmpty tests the current one, and saveBackupMatrix writes it with its pack id to a
 * text file or deletes that file when nothing is drawn.
 */
package com.fenrenia.stixel;

import android.content.Context;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Globals {
    public static final String RATER_DATE_FIRST_LAUNCH = "date_firstlaunch";
    public static final String RATER_DONT_SHOW_AGAIN = "dontshowagain";
    public static final String RATER_LAUNCH_COUNT = "launch_count";
    public static final String RATER_PREFS = "apprater";
    public static HashMap<Integer, Integer> colors;
    public static float newPanningSize;
    public static float panningMovedInX;
    public static float panningMovedInY;
    public static float panningX;
    public static float panningY;
    public static float scale;
    public static int screenWidth;
    /**
     * Base-36 digits in ascending character order, which the Arrays.binarySearch lookups in
     * decoder need in order to map a digit back to its index.
     */
    private static final char[] SYMBOLS;
    public static float squaresRatio;
    public static boolean bucket;
    public static boolean dropper;
    public static boolean eraser;
    public static boolean isDrawingDown;
    public static int marginX;
    public static int marginY;
    public static ArrayList<String[][]> undoArray;
    public static String[][] bufferMatrix;
    public static String matrixString;
    public static int width;
    public static int height;
    public static int magnifyValue;
    public static int statusBarHeight;
    public static boolean organizeMode;
    public static HashMap<String, ArrayList<StixelSticker>> stickersDictionary;
    public static ArrayList<Integer> initialColors;
    public static final int DAYS_UNTIL_PROMPT = 3;
    public static final int LAUNCHES_UNTIL_PROMPT = 5;
    public static int currentColor;
    public static int currentColorPosition;
    public static int undoQuantity;
    public static boolean canUndo;
    public static boolean canRedo;
    public static String selectedPack;
    public static boolean isPanningDown;
    public static String packForCurrentDrawing;
    /**
     * Read when the static block sizes drawingMatrix and bufferMatrix, so changing it later does
     * not resize those arrays.
     */
    public static int SQUARES_QUANTITY_HORIZONTALLY = 32;
    /**
     * Each cell is a String or null; null marks an empty square for matrixIsEmpty and the backup
     * writer.
     */
    public static String[][] drawingMatrix;
    public static int squareSize;
    public static int squareSizeSmall;
    public static ArrayList<String> packsArray;
    public static boolean marker;


    /**
     * Copies every non-null cell reference into a fresh grid; Strings are immutable, so later
     * edits to either grid do not affect the other. The source must be at least
     * SQUARES_QUANTITY_HORIZONTALLY in both dimensions.
     */
    public static String[][] copyMatrix(String[][] matrix) {

        String[][] newMatrix = new String[Globals.SQUARES_QUANTITY_HORIZONTALLY]
                [Globals.SQUARES_QUANTITY_HORIZONTALLY];

        for (int i = 0; i < Globals.SQUARES_QUANTITY_HORIZONTALLY; i++) {

            for (int j = 0; j < Globals.SQUARES_QUANTITY_HORIZONTALLY; j++) {

                if (matrix[i][j] != null) {

                    newMatrix[i][j] = matrix[i][j];
                }
            }
        }

        return newMatrix;
    }

    static {
        // Field initializers run first in textual order, so SQUARES_QUANTITY_HORIZONTALLY is
        // already 32 here.
        Globals.drawingMatrix = new String[Globals.SQUARES_QUANTITY_HORIZONTALLY]
                [Globals.SQUARES_QUANTITY_HORIZONTALLY];
        squaresRatio = 1;
        Globals.undoArray = new ArrayList<String[][]>();
        Globals.undoQuantity = 0;
        Globals.canUndo = false;
        Globals.canRedo = false;
        Globals.selectedPack = "1";
        Globals.packForCurrentDrawing = "0";
        Globals.isDrawingDown = false;
        Globals.bufferMatrix = new String[Globals.SQUARES_QUANTITY_HORIZONTALLY]
                [Globals.SQUARES_QUANTITY_HORIZONTALLY];
        Globals.currentColor = Color.BLACK;
        Globals.currentColorPosition = 0;
        Globals.matrixString = "";
        Globals.statusBarHeight = 0;
        Globals.initialColors = new ArrayList<Integer>();
        Globals.organizeMode = false;
        Globals.stickersDictionary = new HashMap<String, ArrayList<StixelSticker>>();
        SYMBOLS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
        Globals.marker = true;
    }

    /**
     * Writes the magnitude as at most two base-36 digits, covering magnitudes up to 1295, with a
     * leading dash for negatives. For example 255 gives high digit 7 and low digit 255-252=3, so
     * "73", while 10 gives just "a".
     */
    public static String encoder(int number) {
        StringBuilder stringBuilder = new StringBuilder();
        boolean isNegative = false;

        if (number < 0) {
            number = -number;
            isNegative = true;
        }

        int highDigit = number / 36;

        if (highDigit != 0) {
            stringBuilder.append(Globals.SYMBOLS[highDigit]);
        }

        stringBuilder.append(Globals.SYMBOLS[(number - highDigit * 36)]);

        if (isNegative) {
            stringBuilder.insert(0, "-");
        }

        return stringBuilder.toString();
    }

    /**
     * An empty string yields -1, a single character its index in SYMBOLS, and two unsigned digits
     * high*36+low, so "73" becomes 7*36+3=255.
     */
    private static int decoder(String number) {

        int i = -1;

        if (number.length() == 0) {
            return i;
        }

        if (number.length() == 1) {
            return Arrays.binarySearch(Globals.SYMBOLS, number.charAt(0));
        }

        if (number.charAt(0) == '-') {
            number = number.substring(1);

            if (number.length() == 1) {
                return Arrays.binarySearch(Globals.SYMBOLS, number.charAt(0)) * -1;
            }
        } else {
            i = 1;
        }

        return  (i * Arrays.binarySearch(Globals.SYMBOLS, number.charAt(0)) * 36) +
                Arrays.binarySearch(Globals.SYMBOLS, number.charAt(1));
    }

    /**
     * Alpha is dropped and each channel is padded to two digits, and an input of exactly 0 returns
     * null. Example: 0xFFFF000A has channels 255, 0 and 10, encoded "73", "00" and "0a", giving
     * "73000a".
     */
    public static String colorEncoder(int color) {

        int length = 3;
        int[] color_array = new int[length];

        if (color == 0) {return null;}

        StringBuilder color_string_builder = new StringBuilder();
        color_array[0] = (color >> 16) & 0x000000FF;
        color_array[1] = (color >>  8) & 0x000000FF;
        color_array[2] = (color      ) & 0x000000FF;

        String channel_string;
        int i;

        for (i = 0; i < length; i++) {

            channel_string = Globals.encoder(color_array[i]);

            if (channel_string.length() == 1) {

                channel_string = "0" + channel_string;
            }

            color_string_builder.append(channel_string);
        }

        return color_string_builder.toString();
    }

    /**
     * An empty string gives opaque black; otherwise the first six characters are read as three
     * two-digit channels, so a non-empty string needs at least six characters.
     */
    public static int colorDecoder(String data) {

        int length = 3;
        int[] color_array = new int[length];

        int a = 0xff;
        int r = 0;
        int g = 0;
        int b = 0;

        if (data.length() == 0) {

            return (a << 24) | (r << 16) | (g << 8) | b;
        }

        String value;
        int i;

        for (i = 0; i < length; i++) {

            value = data.substring(i * 2, (i * 2) + 2);
            color_array[i] = Globals.decoder(value);
        }

        // Masking keeps each decoded channel within 0..255, and alpha is always 0xFF, so "73000a"
        // yields 0xFFFF000A.
        r = (color_array[0] & 0xff) << 16;
        g = (color_array[1] & 0xff) << 8;
        b = (color_array[2] & 0xff);

        return (a << 24) | r | g | b;
    }

    /**
     * Reports empty only if every cell in the top-left squaresQuantity by squaresQuantity block is
     * null.
     */
    public static boolean matrixIsEmpty(int squaresQuantity) {

        boolean empty = true;

        if (Globals.drawingMatrix.length == 0) {return empty;}

        int i;
        int j;

        for (i = 0; i < squaresQuantity; i++) {

            for (j = 0; j < squaresQuantity; j++) {

                if (Globals.drawingMatrix[i][j] != null) {

                    empty = false;
                }
            }
        }

        return empty;
    }

    /**
     * Keeps backup.txt in the app's internal files directory in step with the grid: an empty grid
     * deletes it, otherwise it is overwritten.
     */
    public static void saveBackupMatrix(Context context) {

        File outputFolder;
        File backupFile;
        FileOutputStream out;
        StringBuilder builder;

        outputFolder = context.getFilesDir();
        backupFile = new File(outputFolder, "backup.txt");

        if (Globals.matrixIsEmpty(Globals.SQUARES_QUANTITY_HORIZONTALLY)) {

            if (backupFile.exists()) {

                backupFile.delete();
            }

            return;
        }

        // Pack id, a dash, then every cell row by row each followed by a comma, so an empty cell
        // is a bare comma and a 32 by 32 grid always gives 1024 commas.
        builder = new StringBuilder();
        builder.append(Globals.packForCurrentDrawing);
        builder.append("-");

        int i;
        int j;

        for (i = 0; i < Globals.SQUARES_QUANTITY_HORIZONTALLY; i++) {

            for (j = 0; j < Globals.SQUARES_QUANTITY_HORIZONTALLY; j++) {

                if (Globals.drawingMatrix[i][j] == null) {

                    builder.append(",");

                } else {

                    builder.append(Globals.drawingMatrix[i][j]);
                    builder.append(",");
                }
            }
        }

        try {

            // If the write throws, the stream is closed and any close failure is attached as
            // suppressed before the outer catch discards the error.
            out = new FileOutputStream(backupFile);

            try {

                out.write(builder.toString().getBytes());

            } catch (Throwable e) {

                try {out.close();}
                catch (Throwable e2) {e.addSuppressed(e2);}

                throw e;
            }

            out.close();
        }
        // A failed backup write is ignored
        catch (Exception e) {}
    }
}
