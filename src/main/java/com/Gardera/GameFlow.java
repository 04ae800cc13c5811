package com.Gardera;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Top-level scene coordinator: creates or restores the screen for the
 * requested state id and draws a loading frame with a progress bar while
 * the new screen is being prepared.
 */

public final class GameFlow implements Screen
{
    //Scene state
	private Screen current;
    private int state;
    private Screen pausedScreen;
    private static int loadMode;
    private static boolean loading;
    private static boolean entering;
    private static int elapsed;
    
    //0 = draw the current screen, otherwise the loading frame
    private static int phase;

    //Progress total for the loading bar
    private static int totalTime;
    private Image startIcon;
    private Image progressBar;
    private int centerX;
    private static int marginX;
    private static int marginY;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelBottom;

    //Transition in progress
    private static boolean changingScreen;

    /**
     * Switches to the loading frame, sets the progress total and shows the
     * given text inside the panel area.
     */
    public static void showMessage(final int kind, final int total, final char[] text) {
        // Any non-zero phase makes paint draw the loading frame, so this switches the display away
        // from the current screen.
        phase = 1;
        totalTime = total;
        // The panel bounds come from the last layout call; before the first call they are all
        // zero.
        BubbleGame.showMessage(text, marginX, marginY, panelWidth, panelHeight, false);
    }

    /**
     * Key press handler.
     */
    public final void onKeyPressed(final int keyCode) {
        if (this.current != null) {
            this.current.onKeyPressed(keyCode);
        }
    }

    /**
     * Forwards to the current screen.
     */
    public final void onKeyReleased(final int keyCode) {
    	if (this.current != null) {
    		this.current.onKeyReleased(keyCode);
    	}
    }

    /**
     * Forwards to the current screen.
     */
    public final void onSuspendResume(final int event) {
    	if (this.current != null) {
    		this.current.onSuspendResume(event);
    	}
    }

    /**
     * Lays out the loading frame with 10% margins; forwards the panel bounds to
     * the text panel while a transition runs, otherwise the screen size to the
     * current screen.
     */
    public final void layout(final int screenW, final int screenH, final int margin) {
        // Worked example for 240x320: marginX 24, marginY 32, panelWidth 192, panelHeight
        // 320-32-64 = 224, panelBottom 288. The panel ends at 256, which leaves the bottom band
        // for the icon and progress bar.
        centerX = screenW / 2;
        marginX = screenW * 10 / 100;
        marginY = screenH * 10 / 100;
        panelWidth = screenW - (marginX << 1);
        panelHeight = screenH - marginY - (screenH * 20 / 100);
        panelBottom = screenH - marginY;
        // While a transition runs, only the text panel is resized and the current screen gets
        // nothing. With no text panel, the call does nothing at all.
        if (changingScreen) {
            if (BubbleGame.panel != null) {
            	BubbleGame.panel.setBounds(marginX, marginY, panelWidth, panelHeight);
                return;
            }
        }
        else if (this.current != null) {
            this.current.layout(screenW, screenH, margin);
        }
    }

    public final int getRecordId() {
        return 11;
    }

    /**
     * Nothing to restore; always succeeds.
     */
    public final boolean load(final DataInputStream inputsStream) {
        return true;
    }

    /**
     * Nothing to store; always succeeds.
     */
    public final boolean save(final DataOutputStream outputStream) {
        return true;
    }

    /**
     * Enter the game flow: reset the screen, lay out the frame, set the scene,
     * queue state 21 and load the loading icon and progress bar images.
     */
    public final int loadResources(final int mode) {
        // The return value 3 is the one enter treats as "preparation finished" when it calls
        // loadResources on a screen.
        GameUtil.useRootViewport(0);
        this.layout(GameUtil.getScreenWidth(), GameUtil.getScreenHeight(), GameUtil.getRootMargin());
        GameUtil.setSoftKeySprite(new SpriteSheet(6, 15, 11));
        // The first enter tick picks this up and creates a MenuScreen with mode 21.
        this.state = 21;
        loading = false;
        entering = false;
        changingScreen = false;
        phase = 1;
        startIcon = GameUtil.getImage(18, 14);
        progressBar = GameUtil.getImage(19, 14);
        return 3;
    }

    /**
     * Step the game flow logic one tick.
     */
    public final int enter() {
        // The first tick of a transition creates or restores the screen for the queued state and
        // resets the progress count.
        if (!changingScreen) {
            changingScreen = true;
            elapsed = 0;
            // State 1 creates nothing and goes straight to waiting for the current screen to
            // finish.
            if (state != 1) {
                loadMode = 0;
                switch (state) {
                    // The outgoing screen is kept in pausedScreen so that states 26 and 27 can
                    // bring it back later.
                    case 25:
                        pausedScreen = current;
                        // falls through
                    case 21:
                    case 24:
                    case 102:
                    case 202: {
                        current = new MenuScreen();
                        // These screens receive the state id itself as their loadResources mode. Other
                        // cases use 0, 1 or 3.
                        loadMode = state;
                        break;
                    }
                    case 22: {
                        current = new ArcadeScreen();
                        break;
                    }
                    case 23: {
                        current = new ArcadeScreen();
                        loadMode = 3;
                        break;
                    }
                    case 26: 
                    {
                        current = pausedScreen;
                        pausedScreen = null;
                        loadMode = 1;
                        break;
                    }
                    case 27: 
                    {
                        current = pausedScreen;
                        pausedScreen = null;
                        break;
                    }
                    case 100: {
                    	current = new LevelModeScreen();
                    	break;
                    }
                    case 101: {
                        current = new LevelModeScreen();
                        loadMode = 3;
                        break;
                    }
                    case 200: {
                        current = new RingModeScreen();
                        break;
                    }
                    case 201: {
                        current = new RingModeScreen();
                        loadMode = 3;
                        break;
                    }
                }
                // An unlisted state still marks the screen as loading, with the previous screen
                // and mode 0.
                loading = true;
            }
            else {
                entering = true;
            }
        }
        if (loading) {
            // loadResources is called with the same mode every tick until it returns 3. Each other tick
            // counts one step of progress for the bar.
            if (current.loadResources(loadMode) == 3) {
                loading = false;
                entering = true;
            }
            else {
            	GameUtil.getScreenWidth();
            	GameUtil.getScreenHeight();
                BubbleGame.resetBoard();
                GameUtil.getScreenWidth();
                GameUtil.getScreenHeight();
                BubbleGame.resetPaths();
                ++elapsed;
            }
        }
        // The transition ends only when the screen's enter returns 5. Clearing changingScreen makes
        // the next call begin a new transition for whatever state is set then.
        if (entering) {
            if (current.enter() == 5) {
                entering = false;
                changingScreen = false;
                phase = 0;
            }
            else {
                ++elapsed;
            }
        }
        // The caller sees 4 while a transition is in progress and 5 once it has ended.
        if (changingScreen) {
            return 4;
        }
        return 5;
    }

    /** Reads the current screen's next state and maps it to a result code. */
    public final int tick() {
        int result = 1;

        if (current != null) {
            // The state read here is also the one the next transition in enter will build. 29
            // maps to 8, 0 to -1, 28 to 9, and anything else to 1.
            state = current.tick();
            switch (state) 
            {
                case 29: {
                    result = 8;
                    break;
                }
                case 0: {
                    result = -1;
                    break;
                }
                case 28: {
                    result = 9;
                    break;
                }
            }       
        }      
        return result;
    }

    /**
     * Main paint routine.
     *
     * If phase==0 the current screen paints itself; otherwise the loading
     * frame, the text panel, the icon and the progress bar filled to
     * elapsed / totalTime are drawn.
     */
    public final void paintTransition(final Graphics g) {
        if (phase == 0) {
        	current.paintTransition(g);
            return;
        }
        GameUtil.fillScreen(g, 16257);
        BubbleGame.panel.paint(g);
        int fullW = GameUtil.imageWidth(progressBar);
        // The bar fills in proportion to elapsed / totalTime. For example, a 100 px image with
        // elapsed 30 and total 60 draws 50 px. totalTime must be non-zero whenever phase is
        // non-zero.
        int partialW = GameUtil.imageWidth(progressBar) * elapsed / totalTime;
        GameUtil.drawImageRotated(g, startIcon, centerX, panelBottom, Graphics.HCENTER | Graphics.VCENTER, 0);
        // The left edge is centerX - fullW/2, so the whole bar is centred and the partial fill
        // grows rightward from that edge.
        GameUtil.drawImageRegionRotated(g, progressBar, centerX - fullW / 2, panelBottom, 0, 0, partialW, GameUtil.imageHeight(progressBar), Graphics.LEFT | Graphics.VCENTER, 0);
    }

    /** Forwards to the current screen. */
    public final void paintFrame(final Graphics g) {
    	current.paintFrame(g);
    }

    /**
     * Resets the current screen; for states 20 and above also updates it and
     * the pending scene, dropping the pending scene unless the state is 26 or 27.
     */
    public final void applyNextState() {
    	current.applyNextState();
        // Below state 20 only reset runs. State 26 keeps pausedScreen without updating it, and
        // state 27 updates it and keeps it.
        if (state >= 20) {
        	current.dispose();
            if (pausedScreen != null) {
                if (state != 26) {
                    pausedScreen.dispose();
                }
                if (state != 26) {
                    if (state != 27) {
                        pausedScreen = null;
                    }
                }
            }
        }
    }

    /** Main dispose routine. */
    public final void dispose() {
    	current.dispose();
    }
}
