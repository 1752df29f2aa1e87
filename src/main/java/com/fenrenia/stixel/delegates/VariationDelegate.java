package com.fenrenia.stixel.delegates;

/**
 * Both take the chosen shade's colour; selectDefaultVariation reports the shade a hue shows
 * selected before any tap.
 */
public interface VariationDelegate {

    void selectVariation(int color);
    void selectDefaultVariation(int color);
}
