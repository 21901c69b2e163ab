/*
 * Stand-in for the phone's Nokia UI class com.nokia.mid.ui.DirectGraphics, which no registry
 * serves: draws 444 RGB pixels and horizontally flipped images on the Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Ignores transparency, manipulation and format and always reads 0x0RGB shorts, where Nokia's
     * class decodes by format and applies manipulation.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                // each 4-bit channel is widened to 8 bits: 0xF becomes 0xFF
                rgb[row * width + col] = 0xFF000000 | (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
            }
        }
        graphics.drawRGB(rgb, 0, width, x, y, width, height, false);
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Only the horizontal flip is kept; Nokia's rotations and vertical flip are dropped.
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
