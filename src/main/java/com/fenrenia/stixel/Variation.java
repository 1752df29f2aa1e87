/*
 * Holds a grid row, column and hue index together.
 */
package com.fenrenia.stixel;

public class Variation {
    public int row;
    public int col;
    public int hueIndex;

    public Variation(int r, int c, int hI) {
        this.row = r;
        this.col = c;
        this.hueIndex = hI;
    }
}
