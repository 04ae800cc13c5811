/*
 * A GameCanvas that passes platform callbacks to a GameEngine and drives its frame loop. Key codes
 * go through mapKey before reaching the engine, while pointer, size and visibility events are
 * forwarded unchanged; each input event, and each paint, also notifies EventHooks. startLoop
 * schedules a RepaintTask on a new Timer, and that task reads this canvas's private fields through
 * the static accessors at the bottom to decide whether to update the game and what to repaint. The
 * visible flag is shared between the timer thread and the event callbacks: hideNotify and stopLoop
 * clear it so ticks return early, and showNotify and startLoop set it.
 */
package com.Gardera;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BubblesCanvas extends GameCanvas {
    private Timer spareTimer;
    private TimerTask pendingTask;
    private TimerTask loopTask;
    private Timer loopTimer;
    private GameEngine game;
    private int    frameInterval;
    private int    state;
    private boolean visible = false;
    private boolean active;
    private Image  backBuffer;
    private Graphics backGraphics;
    /**
     * Makes the first paint call return without drawing; every later call renders.
     */
    private boolean skipFirstPaint = true;
    /**
     * Bounds of a rectangle RepaintTask leaves unrepainted; being public and static, they are
     * shared by all canvases, and with width or height at zero the whole canvas is repainted.
     */
    public static int skipHeight  = 0;
    public static int skipWidth   = 0;
    public static int skipX       = 0;
    public static int skipY       = 0;

    static {
        // Characters per numeric key; built but not kept.
        String[] keyChars = {" +\n0", ".,-?!'@:;/\\()\"1{}_%", "abc\u00e7\u00e0\u00e2\u00e1\u00e4\u00e62",
                "def\u00e9\u00e8\u00ea\u00eb3", "ghi\u00ee\u00ef\u00ed4", "jkl5", "mno\u00f4\u00f3\u00f6\u00f16",
                "pqrs\u00df7", "tuv\u00f9\u00fb\u00fa\u00fc8", "wxyz9"};
    }

    public BubblesCanvas(GameEngine game) {
        // Passing false leaves key events delivered to keyPressed, keyRepeated and keyReleased
        // rather than suppressing them.
        super(false);
        // Without platform double buffering, frames are drawn into an off-screen image sized to
        // the canvas at construction.
        if (!isDoubleBuffered()) {
            backBuffer   = Image.createImage(getWidth(), getHeight());
            backGraphics = backBuffer.getGraphics();
        }
        this.game = game;
    }

    public final void paint(Graphics g) {
        if (skipFirstPaint) {
            skipFirstPaint = false;
            return;
        }
        if (isDoubleBuffered()) {
            game.render(g);
        } else {
            game.render(backGraphics);
            // 20 is Graphics.TOP | Graphics.LEFT, so the buffer is copied with its top-left corner
            // at the canvas origin.
            g.drawImage(backBuffer, 0, 0, 20);
        }
        EventHooks.onPaint();
    }

    protected final void keyPressed(int keyCode) {
        int mapped = mapKey(keyCode);
        EventHooks.onKeyPressed();
        // Exceptions from the engine's press and release handlers are discarded; those from the
        // repeat handler are not.
        try { game.handleKeyPressed(mapped); } catch (Exception ignored) {}
    }

    protected final void keyRepeated(int keyCode) {
        int mapped = mapKey(keyCode);
        EventHooks.onKeyRepeated();
        game.handleKeyRepeated(mapped);
    }

    protected final void keyReleased(int keyCode) {
        int mapped = mapKey(keyCode);
        EventHooks.onKeyReleased();
        try { game.handleKeyReleased(mapped); } catch (Exception ignored) {}
    }

    /** Swaps the codes 126/91 and 36/43, and maps -20 to 10. */
    private static int mapKey(int keyCode) {
        if (keyCode == 126)                            return 91;
        if (keyCode == 91)                             return 126;
        if (keyCode == 36)                             return 43;
        if (keyCode == 43)                             return 36;
        if (keyCode == -20)                            return 10;
        return keyCode;
    }

    protected final void pointerPressed(int x_, int y_) {
        EventHooks.onPointerPressed();
        game.handlePointerPressed(x_, y_);
    }

    protected final void pointerReleased(int x_, int y_) {
        EventHooks.onPointerReleased();
        game.handlePointerReleased(x_, y_);
    }

    protected final void pointerDragged(int x_, int y_) {
        EventHooks.onPointerDragged();
        game.handlePointerDragged(x_, y_);
    }

    protected final void hideNotify() {
        try {
            game.pause();
            // visible is cleared only after pause returns normally, while showNotify sets it
            // before resume, so it stays true even if resume throws.
            visible = false;
        } catch (Exception ignored) {}
    }

    protected final void showNotify() {
        try {
            visible = true;
            game.resume();
        } catch (Exception ignored) {}
    }

    protected final void sizeChanged(int w, int h) {
        game.handleSizeChanged();
    }

    public final void setFullScreenMode(boolean fullScreen) {
        super.setFullScreenMode(fullScreen);
    }

    public final void startLoop(int state, int frameRate) {
        // Cancels a running loop first, so a second call doesn't leave the old timer ticking.
        if (loopTask != null) {
            stopLoop();
        }
        // Each loop starts in state 1 with a fixed-delay period of 70 ms, about 14 ticks per
        // second, and the first tick runs at once.
        this.state         = 1;
        this.frameInterval = 70;
        this.visible       = true;
        this.active        = false;
        this.loopTask      = new RepaintTask(this);
        this.loopTimer     = new Timer();
        loopTimer.schedule(loopTask, 0L, 70L);
    }

    /**
     * Cancelling the timer stops future ticks, and clearing visible makes any tick that still
     * starts return at once.
     */
    public final void stopLoop() {
        if (loopTimer != null) {
            loopTimer.cancel();
        }
        if (loopTask != null) {
            loopTask.cancel();
        }
        pendingTask  = null;
        visible      = false;
        active       = false;
        spareTimer   = null;
        loopTimer    = null;
        spareTimer   = null;
    }

    public final int getHeight() {
        return super.getHeight();
    }

    /**
     * These static accessors let RepaintTask read this canvas's private state; isSuspended always
     * returns false, so the task's suspend check never stops a repaint.
     */
    static long identityTime(long t) { return t; }
    static GameEngine getGame(BubblesCanvas c)    { return c.game; }
    static int  getFrameInterval(BubblesCanvas c) { return c.frameInterval; }
    static int  getState(BubblesCanvas c) { return c.state; }
    static boolean isSuspended(BubblesCanvas c) {
        return false;
    }
    static boolean isVisible(BubblesCanvas c) { return c.visible; }
}
