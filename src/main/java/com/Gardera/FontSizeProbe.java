/*
 * Maps a font's size to a code, 1 small, 2 medium, 3 large, and passes it to
 * GameEngine.setFontSize; a null font or other size sets nothing.
 */
package com.Gardera;

import javax.microedition.lcdui.Font;

public final class FontSizeProbe {
    private Font f;

    public FontSizeProbe(Font f) {
        this.f = f;
        if (this.f == null) {
            return;
        }
        if (this.f.getSize() == Font.SIZE_SMALL) {
            GameEngine.setFontSize(1);
            return;
        }
        if (this.f.getSize() == Font.SIZE_MEDIUM) {
            GameEngine.setFontSize(2);
            return;
        }
        if (this.f.getSize() == Font.SIZE_LARGE) {
            GameEngine.setFontSize(3);
        }
    }
}
