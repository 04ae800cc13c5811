package com.Gardera;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DrawUtil {
    static {
        // Runs once on class load, so the font size is recorded before any drawing helper is used.
        new FontSizeProbe(Font.getDefaultFont());
    }

    /**
     * Draws a region of an image with the given transform, positioned at
     * (x, y) according to the anchor flags. The source region is clamped to
     * the image bounds before drawing.
     */
    public static void drawSprite(Graphics g, Image sprite, int sx, int sy, int width,
                                  int height, int transform, int x, int y, int anchor) {
        // Quarter-turn transforms swap the drawn width and height.
        int drawW = width;
        int drawH = height;
        // A 16x32 region rotated a quarter turn takes 32 wide by 16 high on screen.
        if (transform == Sprite.TRANS_ROT90
                || transform == Sprite.TRANS_MIRROR_ROT90
                || transform == Sprite.TRANS_ROT270
                || transform == Sprite.TRANS_MIRROR_ROT270) {
            drawW = height;
            drawH = width;
        }

        // anchor translations using the drawn footprint
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            // With HCENTER | BOTTOM at (100,200) and a 32x16 footprint, the top-left lands at
            // (84,184).
            x -= drawW / 2;
        }
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            y -= drawH / 2;
        }
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= drawH;
        }
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= drawW;
        }

        // clip region to source image to avoid out-of-range draws
        if (sx < 0) {
            x -= sx;
            width += sx;
            sx = 0;
        }
        if (sy < 0) {
            y -= sy;
            height += sy;
            sy = 0;
        }
        // Anchor offsets were already applied from the unclamped size, so trimming the right or
        // bottom edge does not move the drawn position.
        if (sx + width > sprite.getWidth()) {
            width = sprite.getWidth() - sx;
        }
        if (sy + height > sprite.getHeight()) {
            height = sprite.getHeight() - sy;
        }

        // The position is already resolved to a top-left corner, so the region is drawn with TOP |
        // LEFT.
        g.drawRegion(sprite, sx, sy, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void setRgbColor(Graphics g, int r, int gr, int b) {
        g.setColor(r, gr, b);
    }
}
