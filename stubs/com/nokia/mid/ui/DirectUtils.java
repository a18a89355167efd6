package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone's graphics helper, which no registry serves: hands out a DirectGraphics
 * that draws through the given Graphics, mirroring with MIDP 2.0's drawRegion.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                if (manipulation == 8192) {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
                } else {
                    // Any manipulation but 8192, such as a rotation, is ignored here.
                    g.drawImage(img, x, y, anchor);
                }
            }
        };
    }
}
