package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's full-screen canvas class, which no registry serves: a MIDP 2.0 Canvas
 * switched to full-screen mode, so the game draws on the whole display.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Unlike Nokia's class, this one does not throw when commands are added.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
