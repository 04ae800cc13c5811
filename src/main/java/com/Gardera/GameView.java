/*
 * Game canvas that paints the engine, forwards input to it and runs the frame timer. Each key or
 * pointer callback first notifies InputHandler and then calls the matching engine handler. paint
 * draws either straight to the screen or through a private back buffer. start schedules a
 * RepaintTask that reads this view's state through the static accessors, while showNotify and
 * hideNotify start and stop the engine's timer.
 */
package com.Gardera;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas {
    private GameEngine engine;
    private boolean visible = false;
    private boolean stopped;
    private Timer gameTimer;
    private Timer auxTimer;
    private TimerTask gameTask;
    private TimerTask auxTask;
    private int frameInterval;
    private int frameStep;
    private Image backBuffer;
    private Graphics backGraphics;
    private boolean firstPaint = true;

    // Rectangle skipped by the periodic repaint; only the area around it is redrawn.
    public static int skipHeight = 0;
    public static int skipWidth = 0;
    public static int skipX = 0;
    public static int skipY = 0;

    public GameView(final GameEngine engine) {
        // false keeps key events flowing to keyPressed, keyRepeated and keyReleased.
        super(false);
        // Without platform double buffering, frames are drawn off-screen first and then copied, so
        // a partly drawn frame is never visible.
        if (!isDoubleBuffered()) {
            this.backBuffer = Image.createImage(getWidth(), getHeight());
            this.backGraphics = this.backBuffer.getGraphics();
        }
        this.engine = engine;
    }

    public final void paint(final Graphics graphics) {
        // The first paint request is dropped; drawing starts with the second.
        if (firstPaint) { firstPaint = false; return; }
        if (isDoubleBuffered()) {
            engine.paint(graphics);
        } else {
            engine.paint(backGraphics);
            graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Tells InputHandler that a frame has been drawn, after both paint paths.
        InputHandler.frameDone();
    }


    protected final void keyPressed(final int keyCode) {
        InputHandler.keyDown();
        try {
            this.engine.onKeyPress(keyCode);
        }
        catch (Exception ex) {}
    }

    protected final void keyRepeated(final int keyCode) {
        InputHandler.keyRepeat();
        this.engine.onKeyRepeat(keyCode);
    }

    protected final void keyReleased(final int keyCode) {
        InputHandler.keyUp();
        try {
            this.engine.onKeyRelease(keyCode);
        }
        catch (Exception ex) {}
    }

    protected final void pointerPressed(final int x, final int y) {
        InputHandler.pointerDown();
        this.engine.onPointerPress();
    }

    protected final void pointerReleased(final int x, final int y) {
        InputHandler.pointerUp();
        this.engine.onPointerRelease();
    }

    protected final void pointerDragged(final int x, final int y) {
        InputHandler.pointerMove();
        this.engine.onPointerDrag();
    }

    protected final void hideNotify() {
        try {
            engine.stopTimer();
            this.visible = false;
        }
        catch (Exception ex) {}
    }

    protected final void showNotify() {
        try {
            this.visible = true;
            engine.startTimer();
        }
        catch (Exception ex) {}
    }

    protected final void sizeChanged(final int width, final int height) {
        engine.onSizeChanged();
    }

    /**
     * After switching modes, sleeps 50 ms at a time, up to six times, while GameEngine word 0 is
     * nonzero and still equals the current height.
     */
    public final void setFullScreenMode(final boolean fullScreen) {
        super.setFullScreenMode(fullScreen);
        int tries = 0;
        try {
            do {
                ++tries;
                Thread.sleep(50L);
            } while (GameEngine.getWordValue(0) != 0 && GameEngine.getWordValue(0) == this.getHeight() && tries <= 5);
        }
        catch (Exception ex) {}
    }

    /**
     * Stops any running task first so only one timer drives frames. The interval is fixed at 70 ms
     * and the step at 1, and the first run fires at once.
     */
    public final void start(final int interval, final int step) {
        if (gameTask != null) {
            this.stop();
        }
        this.frameStep = 1;
        this.frameInterval = 70;
        this.visible = true;
        this.stopped = false;
        gameTask = new RepaintTask(this);
        gameTimer = new Timer();
        gameTimer.schedule(gameTask, 0L, this.frameInterval);
    }

    /**
     * Cancels both the timer and its task; a later start creates new ones.
     */
    public final void stop() {
        if (this.gameTimer != null) {
            this.gameTimer.cancel();
        }
        if (this.gameTask != null) {
            this.gameTask.cancel();
        }
        auxTask = null;
        this.visible = false;
        this.stopped = false;
        auxTimer = null;
        gameTimer = null;
        auxTimer = null;
    }

    public final int getHeight() {
        return super.getHeight();
    }

    /**
     * Static accessors through which RepaintTask reads this view's private state.
     */
    static boolean isRunning(final GameView view) {
        return view.visible;
    }

    static int getFrameStep(final GameView view) {
        return view.frameStep;
    }

    static int getFrameInterval(final GameView view) {
        return view.frameInterval;
    }

    static long identityTime(final long time) {
        return time;
    }

    static GameEngine getEngine(final GameView view) {
        return view.engine;
    }

    static boolean isRepaintSkipped(final GameView view) {
        return false;
    }
}
