// Stands in for the device's Nokia UI API (com.nokia.mid.ui): only the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Draws images flipped or rotated, through MIDP 2.0 Graphics.drawRegion. */
public class DirectGraphics {
    /** Mirror left to right. */
    public static final int FLIP_HORIZONTAL = 8192;
    /** Rotate 90 degrees counter-clockwise. */
    public static final int ROTATE_90 = 90;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws img transformed by manipulation (0, FLIP_HORIZONTAL or ROTATE_90); anchor applies to the result. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case 0:
                transform = Sprite.TRANS_NONE;
                break;
            case FLIP_HORIZONTAL:
                transform = Sprite.TRANS_MIRROR;
                break;
            case ROTATE_90:
                transform = Sprite.TRANS_ROT270; // MIDP turns clockwise, Nokia counter-clockwise
                break;
            default:
                throw new IllegalArgumentException("manipulation " + manipulation);
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
