package com.Gardera;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's one font (GameUtil.getFont). Measures and draws with a platform lcdui Font whose size
 * is byte 0 of the font file (a Font.SIZE_* value). Text comes as a dictionary id
 * (MainCanvas.labels), a String, or an encoded char[] in which ' ' is '\0' (a break point) and
 * '\n' is '\u0001' (a forced break), as TextLayout reads it. Codes registered with loadGlyphs
 * (e.g. "[01") are drawn as icons cut from the glyph image. Plain text is drawn in colour b of
 * setColors; focused text in colour b on a bar of colour a; pressed text in colour a on a bar of
 * colour b; disabled text in grey.
 */
public final class BitmapFont {
	private static final int DISABLED_COLOR = 0x808080;
	private Font font;
	private int highlightColor = 0xB40204;
	private int foregroundColor = 0xFCFDFA;
	private boolean pressed;
	private boolean disabled;
	// Inline icons: codes.charAt(0) + two chars per icon, one square cell of glyphImage each.
	private Image glyphImage;
	private String glyphCodes;
	private int glyphWidth;
	private int glyphHeight;

	public BitmapFont(String path) {
		int size = Font.SIZE_SMALL;
		try {
			InputStream in = ImageLoader.openStream(path);
			size = in.read();
			in.close();
		} catch (Exception e) {}
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
	}

	/** Dictionary text id as encoded char[]. */
	public static char[] getText(int id) {
		return encode(MainCanvas.labels[id]);
	}

	public String getString(int id) {
		return MainCanvas.labels[id];
	}

	public char[] toChars(String s) {
		return encode(s);
	}

	public String toText(char[] c) {
		char[] s = new char[c.length];
		for (int i = 0; i < c.length; i++) {
			s[i] = c[i] == '\0' ? ' ' : c[i] == '\u0001' ? '\n' : c[i];
		}
		return new String(s);
	}

	private static char[] encode(String s) {
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == ' ') {
				c[i] = '\0';
			} else if (c[i] == '\n') {
				c[i] = '\u0001';
			}
		}
		return c;
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int charWidth(char c) {
		if (c == '\0') {
			return font.charWidth(' ');
		}
		if (c == '\u0001' || c == '\n') {
			return 0;
		}
		return font.charWidth(c);
	}

	public int stringWidth(String s) {
		return stringWidth(s.toCharArray());
	}

	public int stringWidth(char[] c) {
		return measure(c, 0, c.length);
	}

	public int getTextWidth(int id) {
		return stringWidth(getText(id));
	}

	public void setColors(int a, int b) {
		highlightColor = a;
		foregroundColor = b;
	}

	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	/** Registers the icon codes of codes (e.g. "[0102030405" = "[01".."[05") over img; null clears them. */
	public void loadGlyphs(Image img, String codes) {
		glyphCodes = codes;
		glyphImage = codes == null ? null : img;
		if (glyphImage != null) {
			glyphWidth = img.getWidth() / ((codes.length() - 1) / 2);
			glyphHeight = img.getHeight();
		}
	}

	public void drawText(Graphics g, int id, int x, int y, int w, int h, int align, boolean focused) {
		drawText(g, getText(id), x, y, w, h, align, focused);
	}

	public void drawText(Graphics g, String s, int x, int y, int w, int h, int align, boolean focused) {
		drawText(g, encode(s), x, y, w, h, align, focused);
	}

	/** align 4 centres the text in w, 8 centres it in h; otherwise (x, y) is its top-left. */
	public void drawText(Graphics g, char[] c, int x, int y, int w, int h, int align, boolean focused) {
		int width = measure(c, 0, c.length);
		if ((align & 4) != 0) {
			x += (w - width) / 2;
		}
		if ((align & 8) != 0) {
			y += (h - font.getHeight()) / 2;
		}
		if (!disabled && (pressed || focused)) {
			g.setColor(pressed ? foregroundColor : highlightColor);
			g.fillRect(x - 2, y, width + 4, font.getHeight());
		}
		g.setColor(textColor());
		draw(g, c, x, y);
	}

	/**
	 * Marquee: copies of text one gap apart scroll left through the box (x, y, w, h), moving one
	 * copy width plus gap per period; phase (0..period-1) gives the position.
	 */
	public void drawScrollingText(Graphics g, char[] text, int x, int y, int w, int h, int gap, int phase, int period, boolean focused) {
		int step = measure(text, 0, text.length) + gap;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, w, h);
		if (!disabled && (pressed || focused)) {
			g.setColor(pressed ? foregroundColor : highlightColor);
			g.fillRect(x, y, w, h);
		}
		g.setColor(textColor());
		for (int tx = x - phase * step / period; tx < x + w; tx += step) {
			draw(g, text, tx, y + (h - font.getHeight()) / 2);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** Name editor: text centred in w at (x, y), with the cursor image centred on letter cursorPos. */
	public void drawEdit(Graphics g, Image cursor, char[] text, int x, int y, int w, int cursorPos) {
		x += (w - measure(text, 0, text.length)) / 2;
		int cursorX = x + measure(text, 0, cursorPos) + charWidth(text[cursorPos]) / 2;
		g.drawImage(cursor, cursorX, y + font.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		g.setColor(textColor());
		draw(g, text, x, y);
	}

	private int textColor() {
		if (disabled) {
			return DISABLED_COLOR;
		}
		return pressed ? highlightColor : foregroundColor;
	}

	/** Index of the icon whose code starts at c[i], or -1. */
	private int glyphAt(char[] c, int i, int end) {
		if (glyphImage == null || i + 2 >= end || c[i] != glyphCodes.charAt(0)) {
			return -1;
		}
		for (int k = 1; k + 1 < glyphCodes.length(); k += 2) {
			if (c[i + 1] == glyphCodes.charAt(k) && c[i + 2] == glyphCodes.charAt(k + 1)) {
				return k / 2;
			}
		}
		return -1;
	}

	private int measure(char[] c, int start, int end) {
		int width = 0;
		for (int i = start; i < end; i++) {
			if (glyphAt(c, i, end) != -1) {
				width += glyphWidth;
				i += 2;
			} else {
				width += charWidth(c[i]);
			}
		}
		return width;
	}

	/** Draws c with its top-left at (x, y) in the current colour, runs of plain chars at a time. */
	private void draw(Graphics g, char[] c, int x, int y) {
		char[] run = new char[c.length];
		int n = 0;
		g.setFont(font);
		for (int i = 0; i <= c.length; i++) {
			int k = i < c.length ? glyphAt(c, i, c.length) : -1;
			if (i == c.length || k != -1) {
				g.drawChars(run, 0, n, x, y, Graphics.TOP | Graphics.LEFT);
				x += font.charsWidth(run, 0, n);
				n = 0;
				if (k != -1) {
					g.drawRegion(glyphImage, k * glyphWidth, 0, glyphWidth, glyphHeight, 0, x, y + (font.getHeight() - glyphHeight) / 2, Graphics.TOP | Graphics.LEFT);
					x += glyphWidth;
					i += 2;
				}
			} else if (c[i] == '\0') {
				run[n++] = ' ';
			} else if (c[i] != '\u0001' && c[i] != '\n') {
				run[n++] = c[i];
			}
		}
	}
}
