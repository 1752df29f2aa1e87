/*
 * Callbacks a palette page uses when a swatch is chosen, when its colour menu is requested at the
 * swatch's screen bounds, and when the swatch shown as selected is drawn.
 */
package com.fenrenia.stixel.delegates;

import android.view.View;

public interface ColorDelegate {

    void colorSelected(View view, int position, int color);
    void showColorMenu(int color, int x, int y, int width, int height, View view);
    void changeCurrentColorView(View view);
}
