package com.fenrenia.stixel.delegates;

/**
 * selectDefaultVariation takes a group number, not a variation index.
 */
public interface VariationDelegate {

    void selectVariation(int index);
    void selectDefaultVariation(int groupNumber);
}
