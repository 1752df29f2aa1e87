/*
 * A single callback that receives the picked colour as a String rather than an int.
 */
package com.fenrenia.stixel.delegates;

public interface DropperDelegate {

    void colorPicked(String currentColor);
}
