/*
 * Shared static helpers for drawing, trigonometry, random numbers, text formatting, the dictionary
 * and saved records. Drawing calls add the current viewport's offset from MainCanvas.viewports to
 * every coordinate, and the clip helpers keep a stack of saved clip rectangles in clipStack. init
 * must run first: it seeds the generator, allocates the clip stack, keeps the canvas for soft-key
 * layout and fills the sin and cos tables. Settings and scores move between MainCanvas, HighScores
 * and RecordStorage through saveRecord and loadRecord, which write and read the same field order.
 */
package com.Gardera;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
    /**
     * Filled by initTrig with 360 entries, one per whole degree; sin and cos index them directly,
     * so calling either before init fails.
     */
    private static int[] cosTable;
    private static int[] sinTable;
    /**
     * State of randomInt's generator: init seeds both values and each randomInt call advances
     * them.
     */
    private static int seedA;
    private static int seedB;
    /**
     * Each pushClip stores four ints, so the 32 slots allow eight nested saves; clipStackTop is
     * the next free slot.
     */
    private static int[] clipStack;
    private static int clipStackTop;
    /**
     * Picks the MainCanvas viewport that supplies the drawing offset and screen size; it starts at
     * 0 and useRootViewport sets it to 0.
     */
    private static int viewportIndex;
    private static MainCanvas game = null;
    private static BitmapFont gameFont = null;

    public static void init(MainCanvas game) {
        final Random random = new Random();
        // seedA starts in 1234..2344 and seedB in 5678..9010, so the two seeds differ from one run
        // to the next.
        GameUtil.seedA = Math.abs(random.nextInt()) % 1111 + 1234;
        GameUtil.seedB = Math.abs(random.nextInt()) % 3333 + 5678;
        clipStack = new int[32];
        clipStackTop = 0;
        GameUtil.game = game;
        gameFont = new BitmapFont("/gameFont-128x160.bin");
        // Must run before any sin or cos call, since those read the tables it fills.
        initTrig();
    }

    public static Image getImage(int id, int pack) {
        return ImageLoader.getImage(id, pack);
    }

    /**
     * Returns null when loading fails; the draw helpers skip null images and imageWidth and
     * imageHeight report 0 for them.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shifts the rectangle by the viewport offset and trims only its right and bottom edges to the
     * root viewport. For example, with a root width of 240, x2 = 200 and w = 60, w becomes 40.
     */
    public static void setClipRect(Graphics g, int x, int y, int w, int h)
  {
    int x2 = x + getOffsetX();
    int y2 = y + getOffsetY();
    if (x2 + w > getRootWidth(0)) {
      w -= x2 + w - getRootWidth(0);
    }
    if (y2 + h > getRootHeight(0)) {
      h -= y2 + h - getRootHeight(0);
    }
    g.setClip(x2, y2, w, h);
  }
  
  /**
   * Pushes height, width, y, x in that order so that popClip, popping in reverse, gets x, y,
   * width, height. Each push needs a matching pop, or the stack drifts.
   */
  public static void pushClip(Graphics g)
  {
    clipStack[(clipStackTop++)] = g.getClipHeight();
    clipStack[(clipStackTop++)] = g.getClipWidth();
    clipStack[(clipStackTop++)] = g.getClipY();
    clipStack[(clipStackTop++)] = g.getClipX();
  }
  
  public static void popClip(Graphics g)
  {
    int x = clipStack[(--clipStackTop)];
    int y = clipStack[(--clipStackTop)];
    int w = clipStack[(--clipStackTop)];
    int h = clipStack[(--clipStackTop)];
    g.setClip(x, y, w, h);
  }
  
  public static int imageWidth(Image image) {
    if (image == null) {
        return 0;
    }
    return image.getWidth();
}

public static int imageHeight(Image image) {
    if (image == null) {
        return 0;
    }
    return image.getHeight();
}

/**
 * Coordinates are relative to the current viewport; the offset is added here before DrawUtil draws
 * the whole image at top-left.
 */
public static void drawImage(Graphics g, Image img, int x, int y) {
    if (img == null) {
        return;
    }
    DrawUtil.drawSprite(g, img, 0, 0, img.getWidth(), img.getHeight(), 0, x + getOffsetX(), y + getOffsetY(), Graphics.TOP | Graphics.LEFT);
}

public static void drawImageRotated(Graphics g, Image img, int x, int y, int anchor, int transform) {
    if (img == null) {
        return;
    }
    DrawUtil.drawSprite(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x + getOffsetX(), y + getOffsetY(), anchor);
}

/**
 * Centres the image on the middle of the current viewport: a 240x320 viewport at offset (0, 0)
 * puts the image centre at (120, 160).
 */
public static void drawImageCentered(Graphics g, Image img) {
    if (img == null) {
        return;
    }
    final int offsetX = getOffsetX();
    final int offsetY = getOffsetY();
    final int width = getScreenWidth();
    final int height = getScreenHeight();
    DrawUtil.drawSprite(g, img, 0, 0, img.getWidth(), img.getHeight(), 0, offsetX + (width >> 1), offsetY + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
}

public static void drawImageRegion(Graphics g, Image img, int x, int y, int sx, int sy, int rw, int rh) {
    if (img == null) {
        return;
    }
    DrawUtil.drawSprite(g, img, sx, sy, rw, rh, 0, x + getOffsetX(), y + getOffsetY(), Graphics.TOP | Graphics.LEFT);
}

public static void drawImageRegionRotated(Graphics g, Image img, int x, int y, int sx, int sy, int rw, int rh, int anchor, int transform) {
    if (img == null) {
        return;
    }
    DrawUtil.drawSprite(g, img, sx, sy, rw, rh, transform, x + getOffsetX(), y + getOffsetY(), anchor);
}

/**
 * Splits 0xRRGGBB into channels: 0x336699 gives 51, 102, 153.
 */
public static void setColor(Graphics g, int rgb) {
    final int r = rgb >> 16 & 0xFF;
    final int g2 = rgb >> 8 & 0xFF;
    final int b = rgb & 0xFF;
    DrawUtil.setRgbColor(g, r, g2, b);
}

public static void drawRect(Graphics g, int x, int y, int width, int height) {
    g.drawRect(x + getOffsetX(), y + getOffsetY(), width, height);
}

public static void drawColoredRect(Graphics g, int x, int y, int width, int height, int rgb) {
    setColor(g, rgb);
    g.drawRect(x + getOffsetX(), y + getOffsetY(), width, height);
}

public static void fillRect(Graphics g, int x, int y, int width, int height) {
    g.fillRect(x + getOffsetX(), y + getOffsetY(), width, height);
}

public static void fillColoredRect(Graphics g, int x, int y, int width, int height, int rgb) {
    setColor(g, rgb);
    g.fillRect(x + getOffsetX(), y + getOffsetY(), width, height);
}

public static void drawColoredLine(Graphics g, int x1, int y1, int x2, int y2, int rgb) {
    setColor(g, rgb);
    g.drawLine(x1 + getOffsetX(), y1 + getOffsetY(), x2 + getOffsetX(), y2 + getOffsetY());
}

/**
 * Mixes the two seeds, takes seedA modulo the range size and flips a negative remainder. For min 1
 * and max 6, the remainder lies in -5..5, becomes 0..5 and yields 1..6. max must not be min - 1,
 * since the range size would then be 0.
 */
public static int randomInt(int min, int max) {
    GameUtil.seedA += GameUtil.seedB;
    GameUtil.seedA += GameUtil.seedB >> 2;
    GameUtil.seedB ^= GameUtil.seedA;
    GameUtil.seedB += GameUtil.seedA >> 1;
    int result = GameUtil.seedA % (max - min + 1);
    if (result < 0) {
        result = -result;
    }
    return result + min;
}

/**
 * Estimates the length of (dx, dy) with shifts only, using the larger absolute value a and the
 * smaller b. For (3, 4): a = 4 and b = 3, c = 4, scaled = 4, and c gains 1, giving 5. For (100, 0)
 * it gives 97.
 */
public static int approxDistance(int dx, int dy) {
    int a = dx < 0 ? -dx : dx;
    int b = dy < 0 ? -dy : dy;
    if (a < b) {
        final int swap = a;
        a = b;
        b = swap;
    }
    int c = a - (a >> 5) - (a >> 7);
    final int scaled = b + (b >> 1);
    c += (scaled >> 2) + (scaled >> 6);
    return c;
}

// Builds the tables by rotating a fixed-point vector by one degree per step.
private static void initTrig() {
    cosTable = new int[360];
    sinTable = new int[360];
    // Entry 0 is the starting vector. Each later entry is computed only from the one before, so
    // rounding error builds up along the table.
    cosTable[0] = 65670;
    sinTable[0] = 0;
    for (int i = 1; i < 360; i++) {
        // Both lines read only the i - 1 entries, so writing cosTable[i] first does not change the
        // value the sin line computes.
        cosTable[i] = (int) roundedDivide(cosTable[i - 1] * 65659L - sinTable[i - 1] * 1146L, 65670L);
        sinTable[i] = (int) roundedDivide(cosTable[i - 1] * 1146L + sinTable[i - 1] * 65659L, 65670L);
    }
}

/**
 * Rounds half away from zero for a positive divisor: 7 / 2 gives 4 and -7 / 2 gives -4, where
 * plain division would give 3 and -3.
 */
private static long roundedDivide(long value, long divisor) {
    long half = Math.abs(divisor) / 2L;
    if (value < 0L) {
        half = -half;
    }
    return (value + half) / divisor;
}

/**
 * angle must be non-negative: 370 maps to entry 10, but a negative angle keeps its sign under %
 * and indexes outside the table.
 */
public static int sin(int angle) {
    return sinTable[angle % 360];
}

public static int cos(int angle) {
    return cosTable[angle % 360];
}

/**
 * Zero-pads value to digits places, starting with the highest divisor: (42, 4) gives "0042". A
 * value too wide keeps all its digits in the first chunk, so (12345, 3) gives "12345".
 */
public static String formatNumber(int value, final int digits) {
    String s = "";
    int divisor = 1;
    for (int i = 0; i < digits - 1; ++i) {
        divisor *= 10;
    }
    while (divisor > 0) {
        s = new StringBuffer().append(s).append(value / divisor).toString();
        value %= divisor;
        divisor /= 10;
    }
    return s;
}

public static char[] concatChars(final char[] first, final char[] second) {
    final char[] result;
    java.lang.System.arraycopy(first, 0, result = new char[first.length + second.length], 0, first.length);
    java.lang.System.arraycopy(second, 0, result, first.length, second.length);
    return result;
}

public static String replaceChar(final String s, final int index, final char c) {
    final StringBuffer sb;
    (sb = new StringBuffer(s)).setCharAt(index, c);
    return sb.toString();
}

/**
 * Glyphs sit side by side in a one-row strip, each charWidth wide. With a 100 px image and charset
 * "0123456789", each glyph is 10 px and '7' is copied from x 70. Every character of s must occur
 * in charset.
 */
public static void drawTextImage(Graphics g, final String s, final String charset, final Image img, final int x, final int y) {
    final int length = s.length();
    final int charWidth = imageWidth(img) / charset.length();
    final int h = imageHeight(img);
    for (int i = 0; i < length; i++) {
        GameUtil.drawImageRegion(g, img, x + i * charWidth, y, charWidth * charset.indexOf(s.charAt(i)), 0, charWidth, h);
    }
}

public static int textImageWidth(final String s, final String charset, final Image image) {
    return s.length() * (imageWidth(image) / charset.length());
}

/**
 * Divides by 14 ticks per second, then splits into zero-padded hours, minutes and seconds: 50400
 * ticks is 3600 s and gives "01:00:00".
 */
public static String formatTime(final int ticks) {
    final int hours = ticks / 14 / 3600;
    final int minutes = ticks / 14 / 60 - hours * 60;
    final int seconds = ticks / 14 % 60;
    return new StringBuffer().append((hours < 10) ? new String(new StringBuffer().append("0").append(hours).toString()) : new String(new StringBuffer().append("").append(hours).toString())).append(":").append((minutes < 10) ? new String(new StringBuffer().append("0").append(minutes).toString()) : new String(new StringBuffer().append("").append(minutes).toString())).append(":").append((seconds < 10) ? new String(new StringBuffer().append("0").append(seconds).toString()) : new String(new StringBuffer().append("").append(seconds).toString())).toString();
}

public static void reset() {
}

public static boolean isSoundOn() {
    return MainCanvas.musicOn;
}

public static void setSoundOn(final boolean on) {
    MainCanvas.musicOn = on;
}

public static int getWapLinkMode() {
    return MainCanvas.waplinkMode;
}

public static String getWapLinkUrl() {
    return MainCanvas.waplinkName;
}

public static int getWapLinkColor() {
    return MainCanvas.waplinkColor;
}

public static boolean isWapLinkPrevScreen() {
    return MainCanvas.waplinkPrevScreen;
}

public static String getVersionInfo() {
    return new StringBuffer().append(MainCanvas.midletName).append("\n").append("V").append(MainCanvas.midletVersion).toString();
}

public static int getLanguage() {
    return MainCanvas.languageIndex;
}

/**
 * The file holds an unsigned-short count followed by that many strings in readString's format. The
 * old labels are released first, and any read error is swallowed, which can leave labels null or
 * partly filled.
 */
public static void loadDictionary(final int language) {
    MainCanvas.languageIndex = language;
    if (MainCanvas.labels != null) {
        for (int i = 0; i < MainCanvas.labels.length; ++i) {
            MainCanvas.labels[i] = null;
        }
        MainCanvas.labels = null;
    }
    try {
        final DataInputStream dataInputStream = new DataInputStream(ImageLoader.openStream(new StringBuffer().append("/dictionary_").append(MainCanvas.languages[language]).toString()));
        MainCanvas.labels = new String[dataInputStream.readUnsignedShort()];
        for (int j = 0; j < MainCanvas.labels.length; ++j) {
            MainCanvas.labels[j] = GameUtil.readString(dataInputStream);
        }
        dataInputStream.close();
    }
    catch (Exception ex) {}
}

/**
 * Reads an unsigned-short length, then one byte per character. It returns an empty string if
 * reading fails.
 */
private static String readString(final DataInputStream dataInputStream) {
    try {
        final StringBuffer sb = new StringBuffer(256);
        for (int unsignedShort = dataInputStream.readUnsignedShort(), i = 0; i < unsignedShort; ++i) {
            sb.append((char)dataInputStream.read());
        }
        return sb.toString();
    }
    catch (Exception ex) {
        return new String("");
    }
}

/**
 * Afterwards every offset and screen-size query reads viewport 0.
 */
public static void useRootViewport(final int index) {
    GameUtil.viewportIndex = 0;
}

private static int getOffsetX() {
    return MainCanvas.viewports[GameUtil.viewportIndex].x;
}

private static int getOffsetY() {
    return MainCanvas.viewports[GameUtil.viewportIndex].y;
}

public static int getScreenWidth() {
    return MainCanvas.viewports[GameUtil.viewportIndex].width;
}

/**
 * Always reads viewport 0, the full-screen bounds that setClipRect clamps to.
 */
private static int getRootWidth(final int index) {
    return MainCanvas.viewports[0].width;
}

public static int getScreenHeight() {
    return MainCanvas.viewports[GameUtil.viewportIndex].height;
}

private static int getRootHeight(final int index) {
    return MainCanvas.viewports[0].height;
}

public static int getRootMargin() {
    return MainCanvas.viewports[0].margin;
}

/**
 * Centres the dialog horizontally in the root viewport and aligns it to the bottom: a 200x100
 * dialog on a 240x320 root is placed at (20, 220).
 */
public static void setDialogSize(final int width, final int height) {
    MainCanvas.viewports[1].setBounds((MainCanvas.viewports[0].width - width) / 2, MainCanvas.viewports[0].height - height, width, height, 0, 0);
}

/**
 * Saves the clip, limits it to the current viewport so that the fill cannot spill outside, then
 * restores the caller's clip.
 */
public static void fillScreen(final Graphics graphics, final int color) {
    final int screenWidth = getScreenWidth();
    final int screenHeight = getScreenHeight();
    GameUtil.pushClip(graphics);
    GameUtil.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
    GameUtil.fillColoredRect(graphics, 0, 0, screenWidth, screenHeight, color);
    GameUtil.popClip(graphics);
}

/**
 * Uses the canvas kept by init, so it must not be called before init.
 */
public static void setSoftKeySprite(final SpriteSheet sprite) {
    MainCanvas.softKeySprite = sprite;
    GameUtil.game.layoutSoftKeys();
}

public static void setSoftKeys(final int leftIcon, final int rightIcon) {
    // Only the first entries of rows 0 and 1 of softKeys are written.
    MainCanvas.softKeys[0][0] = leftIcon;
    MainCanvas.softKeys[1][0] = rightIcon;
}

/**
 * With no sprite, these sizes are 0, so the left and right margins become 1 and the bottom margin
 * 0.
 */
public static int getSoftKeyWidth() {
    return (MainCanvas.softKeySprite == null) ? 0 : MainCanvas.softKeySprite.width;
}

public static int getSoftKeyHeight() {
    return (MainCanvas.softKeySprite == null) ? 0 : MainCanvas.softKeySprite.height;
}

/**
 * The soft keys sit 1 px in from the bottom corners (MainCanvas.layoutCells). Left and right are
 * the corner width, top + bottom the height of the bottom band; top alone is the 1 px edge inset.
 */
public static int getLeftMargin() {
    return getSoftKeyWidth() + 1;
}

public static int getRightMargin() {
    return getSoftKeyWidth() + 1;
}

public static int getTopMargin() {
    return 1;
}

public static int getBottomMargin() {
    return getSoftKeyHeight();
}

public static int getDefaultValue() {
    return 1;
}

public static int getDefaultCount() {
    return 1;
}

public static void onPause() {
}

public static void onResume() {
}

public static int getKeyCode() {
    // Returns tickKey only when keyIsDown disagrees with whether tickKey is one of 6001, -20,
    // -21 or -22. Otherwise it returns 0.
    return ((!MainCanvas.keyIsDown && (MainCanvas.tickKey == 6001 || MainCanvas.tickKey == -20 || MainCanvas.tickKey == -22 || MainCanvas.tickKey == -21)) || (MainCanvas.keyIsDown && MainCanvas.tickKey != 6001 && MainCanvas.tickKey != -20 && MainCanvas.tickKey != -22 && MainCanvas.tickKey != -21)) ? MainCanvas.tickKey : 0;
}

public static BitmapFont getFont() {
    return GameUtil.gameFont;
}

/**
 * Slot 0 first writes a settings header (language byte, music flag, mute flag) and then the
 * HighScores data; loadRecord reads back in this same order. Every exception is swallowed, so a
 * failed save leaves no trace.
 */
public static void saveRecord(final int slot, final int index) {
    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
    try {
        if (slot == 0) {
            out.writeByte(MainCanvas.languageIndex);
            out.writeBoolean(MainCanvas.musicOn);
            out.writeBoolean(MainCanvas.soundMuted);
        }
        HighScores.save(out, slot);
        out.flush();
        final String s;
        // The record name is "Gardera" followed by slot, index and scene type, and must match
        // loadRecord.
        if (!RecordStorage.recordExists(s = new StringBuffer().append("Gardera").append(slot).append(index).append(HighScores.getRecordSuffix(slot)).toString())) {
            // A new record is created with the exact size of the serialized buffer before the
            // bytes are written.
            RecordStorage.createRecord(s, byteArrayOutputStream.size());
        }
        RecordStorage.writeRecord(s, byteArrayOutputStream.toByteArray());
        byteArrayOutputStream.close();
        out.close();
        try {
            // The pause and yield follow each completed write, before the method returns.
            Thread.sleep(100L);
        } catch (Exception ex) {}
        Thread.yield();
    } catch (Exception ex3) {}
}

/**
 * Returns false when the record is missing or reading throws; otherwise it returns what
 * HighScores.load reports.
 */
public static boolean loadRecord(int slot, final int index) {
    try {
        final byte[] array;
        if ((array = RecordStorage.readRecord(new StringBuffer().append("Gardera").append(slot).append(index).append(HighScores.getRecordSuffix(slot)).toString())) == null) {
            return false;
        }
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        // Must mirror saveRecord: the slot-0 header is read before the score data.
        if (slot == 0) {
            MainCanvas.languageIndex = dataInputStream.readByte();
            MainCanvas.musicOn = dataInputStream.readBoolean();
            MainCanvas.soundMuted = dataInputStream.readBoolean();
        }
        final boolean loaded = HighScores.load(dataInputStream, slot);
        byteArrayInputStream.close();
        dataInputStream.close();
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {}
        Thread.yield();
        return loaded;
    } catch (Exception ex3) {}
    return false;
}

}
