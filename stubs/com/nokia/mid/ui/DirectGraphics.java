package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's extended graphics interface, which no registry serves: only the image
 * drawing that the game calls. Manipulation 0 draws the image as it is, 8192 mirrors it left to
 * right.
 */
public interface DirectGraphics {

    /**
     * Nokia's interface declares many more methods than this one.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
