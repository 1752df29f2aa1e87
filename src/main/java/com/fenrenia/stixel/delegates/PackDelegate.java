/*
 * Callbacks for a pack tap, which reports an index, and a long tap, which reports the pressed
 * view; adding a pack has its own callback.
 */
package com.fenrenia.stixel.delegates;

import android.view.View;

public interface PackDelegate {

    void packTapped(int index);
    void packAddTapped();
    void packLongTapped(View view);

}
