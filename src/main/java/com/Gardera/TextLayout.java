package com.Gardera;

import java.util.Vector;

public final class TextLayout {
    BitmapFont font;
    public int scrollMode;
    Vector lines;
    int scrollY;
    int scrollSpeed;
    char[] text;
    int textLength;
    private boolean useWholeText;
    int x;
    int y;
    int viewportWidth;
    int viewportHeight;
    boolean showScrollbar;
    int alignment;
    int scrollbarSize;
    int scrollbarGapY;
    int totalHeight;
    int scrollbarGapX;
    int scrollbarBorderColor;
    int scrollbarFillColor;
    int textAlign;
    int scrollState;

    public TextLayout(final BitmapFont font, final char[] chars, final int x, final int y, final int width, final int height, final int reserved) {
        this.font = font;
        this.textLength = -1;
        this.useWholeText = true;
        this.setScrollbarStyle(false, 4, 3, 65535, 255);
        this.textAlign = 4;
        this.text = chars;
        this.setBounds(x, y, width, height);
    }

    private void resetCursor() {
        this.scrollY = 0;
        this.scrollSpeed = 0;
    }

    public final void setBounds(final int x, final int y, final int width, final int height) {
        this.x = x;
        this.y = y;
        this.viewportWidth = width;
        this.viewportHeight = height;
        final char[] text = this.text;
        this.lines = null;
        this.textLength = -1;
        this.useWholeText = true;
        this.resetCursor();
        try {
            this.lines = new Vector(10);
            int breakIndex = -1;
            int lineStart = 0;
            int lineWidth = 0;
            int end = this.textLength;
            int forceBreak = 0;
            if (end < 0 || end > text.length || this.useWholeText) {
                end = text.length;
            }
            // Each line is stored as (start << 16) + length; '\0' marks a break point, '\u0001' forces a break.
            int index;
            for (index = 0; index < end; ++index) {
                final char c;
                if ((c = text[index]) == '\0') {
                    breakIndex = index;
                }
                if (c == '\u0001') {
                    forceBreak = 1;
                }
                if (forceBreak != 0) {
                    lineWidth = width;
                    breakIndex = -1;
                }
                int charWidth;
                if ((charWidth = this.font.charWidth(c)) < 0) {
                    charWidth = 0;
                }
                if ((lineWidth += charWidth) + charWidth >= width - charWidth - 1) {
                    if (breakIndex != -1) {
                        this.lines.addElement(new Integer((lineStart << 16) + (breakIndex - lineStart)));
                        lineStart = breakIndex + 1;
                        index = breakIndex;
                        breakIndex = -1;
                        if (index < this.textLength) {}
                    }
                    else if (forceBreak != 0) {
                        this.lines.addElement(new Integer((lineStart << 16) + (index - lineStart)));
                        forceBreak = 0;
                        lineStart = index + 1;
                        if (index < this.textLength) {}
                    }
                    else {
                        this.lines.addElement(new Integer((lineStart << 16) + (index - lineStart)));
                        lineStart = index;
                    }
                    lineWidth = 0;
                }
            }
            if (lineStart < index) {
                this.lines.addElement(new Integer((lineStart << 16) + (index - lineStart)));
            }
            this.resetCursor();
            this.lines.trimToSize();
            this.totalHeight = this.font.getHeight() * this.lines.size();
            this.scrollY = 0;
            this.scrollState = 2;
            if (this.totalHeight - this.viewportHeight <= 0) {
                this.scrollState = 0;
            }
        }
        catch (Exception ex) {}
    }

    public final void setScrollbarStyle(final boolean wrapEnabled, final int alignment, final int spacing, final int maxWidth, final int maxHeight) {
        this.showScrollbar = wrapEnabled;
        this.alignment = alignment;
        this.scrollbarGapX = spacing;
        this.scrollbarBorderColor = maxWidth;
        this.scrollbarFillColor = maxHeight;
    }

    public final void setScrollbarLayout(final int alignment, final int spacing, final int offsetX, final int offsetY) {
        this.scrollbarSize = offsetX;
        this.scrollbarGapY = offsetY;
        this.alignment = alignment;
        this.scrollbarGapX = spacing;
    }
}
