/*
 * Callbacks for a sticker tap, which reports both the index and the view, and a long tap, which
 * reports only the index; adding a sticker has its own callback.
 */
package com.fenrenia.stixel.delegates;

import android.view.View;

public interface StickerDelegate {

    void stickerTapped(int index, View view);
    void stickerAddTapped();
    void stickerLongTapped(int index);
}
