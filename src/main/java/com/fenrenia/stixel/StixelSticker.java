/*
 * Sticker entry with a name and two selection flags; equality compares names only, so same-named
 * stickers match regardless of flags.
 */
package com.fenrenia.stixel;

public class StixelSticker {
    public String name;
    public boolean selected;
    public boolean orgSelected;

    public StixelSticker() {
    }

    public StixelSticker(String stickerName, boolean isSelected) {
        this.name = stickerName;
        this.selected = isSelected;
        this.orgSelected = false;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof StixelSticker) {

            StixelSticker s = (StixelSticker) obj;
            return s.name.equals(name);
        }
        return false;
    }
}
