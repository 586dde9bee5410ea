// Stand-in for the Nokia UI API's DirectGraphics: flipped and rotated images and ARGB colours,
// drawn through MIDP 2 (drawRegion with the matching transform). Flips apply before the
// counter-clockwise rotation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private static final int[] TURNS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT270};
    private static final int[] MIRRORED_TURNS = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // A vertical flip is a horizontal flip turned by 180 degrees.
        boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
        int ccw = manipulation & 0x1FF;
        if ((manipulation & FLIP_VERTICAL) != 0) {
            mirror = !mirror;
            ccw += 180;
        }
        int clockwiseQuarters = (4 - ccw / 90 % 4) % 4;
        int transform = (mirror ? MIRRORED_TURNS : TURNS)[clockwiseQuarters];
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public void setARGBColor(int argb) {
        g.setColor(argb & 0xFFFFFF);
    }
}
