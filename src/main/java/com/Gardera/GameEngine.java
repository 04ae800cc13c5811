/*
 * Base class for the game engine. The constructor stores the MIDlet in a static field, builds a
 * GameView bound to this engine and shows it on the display, while subclasses supply the key,
 * pointer, timer, resize, paint and tick handlers. getWordValue loads a 16-entry int table from a
 * resource on its first call and serves later calls from that cache. Both static fields are
 * replaced by each new instance.
 */
package com.Gardera;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameEngine {
    private static int[] wordTable = null;

    private static MIDlet midlet;

    // Font size class (1 small, 2 medium, 3 large) recorded by FontSizeProbe; nothing reads it.
    private static int fontSize;

    public static void setFontSize(int size) {
        fontSize = size;
    }

    // reads 16 big-endian ints following a 4-byte header
    public static int getWordValue(int k) {
        // Loaded once; the table stays non-null after this, even when reading fails.
        if (wordTable == null) {
            wordTable = new int[16];
            DataInputStream in = null;
            try {
                in = new DataInputStream(ImageLoader.openStream("/res/wrdat.res"));
                in.skipBytes(4);
                byte[] b = new byte[4];
                for (int i = 0; i < wordTable.length; i++) {
                    for (int j = 0; j < b.length; j++) b[j] = in.readByte();
                    // Joins the four bytes big-endian, so bytes 00 00 01 02 give 258.
                    wordTable[i] = ((b[0] & 0xFF) << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) + (b[3] & 0xFF);
                }
            }
            catch (Exception e) {
                // Any failure, including a short file, sets every entry to 0, so earlier reads are
                // not kept.
                for (int i = 0; i < wordTable.length; i++) wordTable[i] = 0;
            }
            finally {
                if (in != null) try { in.close(); } catch (Exception ignored) {}
            }
        }
        // k must be 0 to 15, or the array access throws.
        return wordTable[k];
    }

	public GameEngine(MIDlet midlet1)
	{
                midlet = midlet1;
                gameCanvas = new GameView(this);
                Display.getDisplay(midlet).setCurrent(gameCanvas);
	}

	public abstract void onKeyPress(int key);

	public abstract void onKeyRelease(int key);

	public abstract void onKeyRepeat(int key);

	public abstract void onPointerPress();


	public abstract void onPointerRelease();

	public abstract void onPointerDrag();

	public abstract void startTimer();


	public abstract void stopTimer();

	public abstract void onSizeChanged();

	public abstract void paint(Graphics g);

	public abstract void onTick();

    public static GameView gameCanvas;
}
