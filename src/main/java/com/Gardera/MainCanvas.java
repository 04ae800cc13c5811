package com.Gardera;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================================
// Main Canvas - drives screens, input, painting and app properties
// ============================================================================
public final class MainCanvas extends GameEngine {

    /**
     * Kept static so openUrl, a static method, can reach the MIDlet.
     */
    private static Gardera midlet;  // Reference to MIDlet
    /**
     * onTick runs a logic tick only while this is false, and paint clears it, so at most one tick
     * runs per painted frame.
     */
    private static boolean frameReady;  // Set after a logic tick, cleared after painting
    private Screen screen;  // Current screen

    private static int   loadMode;
    private static boolean loading;
    private static boolean entering;
    private static boolean changingScreen;
    private static int   currentKey;
    protected static int   tickKey;
    private static int   heldTicks;
    protected static boolean keyIsDown;
    private static int   pressFrame;
    private static boolean releasePending;

    // Screen dimensions
    private static int    screenWidth;
    private static int    screenHeight;
    private static int    viewWidth;
    private static int    viewHeight;
    protected static Viewport[] viewports = new Viewport[2];
    private static boolean sizeChanged;
    private static int    orientation;
    protected static SpriteSheet softKeySprite;
    protected static int[][] softKeys;

    // Wap link and Application info
    public static int waplinkMode;  // 0 - not configured, 1 - not activated, 2 - activated
    public static String waplinkName;  // for mode 2
    public static int waplinkColor;
    public static boolean waplinkPrevScreen;
    public static String midletName;
    public static String midletVersion;
    private static int  nextScreen;
    protected static Image splashImage = null;  // Set by IntroScreen, drawn while landscape
    private static boolean landscape = false;
    private int gcCountdown;  // Garbage collection countdown

    // Timers and state
    private static boolean suspended;
    private static boolean needsInit;
    private static int  soundRestartDelay = 0;
    private static int  stopFrame = 0;
    public static boolean settingsLoaded;
    /** Language codes for localization */
    public static final String[] languages = new String[]{"en","fr","de","es","it"};
    protected static int languageIndex;  // Current language index
    public static String[] labels = null;
    public static boolean musicOn;
    public static boolean soundMuted;

    private static boolean initialized;

    /** Number of logic ticks processed */
    public static int frameCounter = 0;

    // ========== Constructor ==========
    public MainCanvas(Gardera midlet) {
        super(midlet);
        this.midlet = midlet;
        frameReady = false;

        ImageLoader.load(0);
        gameCanvas.setFullScreenMode(true);

        viewports[0] = new Viewport(this);
        viewports[1] = new Viewport(this);
        softKeys = new int[7][6];
        screen = new IntroScreen();
        nextScreen = 7;
        // Cleared just before the check below, so every construction runs the full setup block.
        initialized = false;

        if (!initialized) {
            languageIndex = 0;
            musicOn = false;
            soundMuted = false;
            HighScores.clearState();
            settingsLoaded = GameUtil.loadRecord(0, 0);
            gcCountdown = 0;
            GameUtil.init(this);
            currentKey = 0;
            tickKey = 0;

            // paint skips any row whose column 0 is -1, so every row starts hidden.
            for (int i = 0; i < softKeys.length; i++) {
                softKeys[i][0] = -1;
                softKeys[i][5] = 0;
            }
            softKeys[0][3] = -21;
            softKeys[1][3] = -22;

            readAppProperties();
            GameUtil.loadDictionary(languageIndex);
            frameCounter = 0;
            SoundPlayer.setSoundData(BubbleGame.SOUND_IDS);
            updateViewport();
            initialized = true;
            loading = false;
            entering = false;
            changingScreen = false;
        }
        // Makes the first resumeGame call size the view and start the timer.
        needsInit = true;
    }

    public static void stopView() {
        gameCanvas.stop();
    }

    public final void onSizeChanged() {
        if (initialized) {
            updateViewport();
        }
    }

    /**
     * Runs the layout work only when the canvas size differs from the last one read. Any exception
     * is swallowed and the old layout stays.
     */
    private synchronized void updateViewport() {
        try {
            int oldWidth  = screenWidth;
            int oldHeight = screenHeight;
            viewWidth  = screenWidth  = gameCanvas.getWidth();
            viewHeight = screenHeight = gameCanvas.getHeight();
            // sizeChanged keeps the result of the comparison until paint clears it.
            if (sizeChanged = (oldWidth != screenWidth) || (oldHeight != screenHeight)) {
                viewports[0].setBounds(0, 0,
                    screenWidth, screenHeight, viewWidth, viewHeight);
                GameUtil.setDialogSize(viewports[1].width, viewports[1].height);
                if (screen != null) {
                    screen.layout(screenWidth, screenHeight, GameUtil.getRootMargin());
                }
                // Orientation 1 is the default; 2 is set only by the "port-land" property. In mode
                // 1, a wide screen sets landscape, which makes paint draw only the frame image and
                // makes key presses ignored.
                if (orientation == 1) {
                    if (viewWidth > viewHeight) {
                        landscape = true;
                        SoundPlayer.pause();
                    } else {
                        landscape = false;
                    }
                }
                layoutSoftKeys();
                return;
            }
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * Pins rows 0 and 1 to the bottom-left and bottom-right corners with a 1-pixel inset. Example:
     * height 320 and sprite height 20 give y = 320 - 20 - 1 = 299. Does nothing until softKeySprite
     * is set.
     */
    protected static void layoutSoftKeys() {
        if (softKeySprite == null) {
            return;
        }
        softKeys[0][1] = 1;
        softKeys[1][1] = (screenWidth - GameUtil.getSoftKeyWidth()) - 1;
        softKeys[0][2] = (screenHeight - softKeySprite.height) - 1;
        softKeys[1][2] = softKeys[0][2];
        softKeys[0][1] = 1;
        softKeys[1][1] = (screenWidth - GameUtil.getSoftKeyWidth()) - 1;
    }

    public final void onStart() {
        resumeGame();
    }

    public final void startTimer() {
        resumeGame();
    }

    /**
     * Guarded by needsInit, so repeated calls from onStart, startTimer or paint start the timer
     * only once per suspend.
     */
    private void resumeGame() {
        if (needsInit) {
            updateViewport();
            gameCanvas.start(70, 1);
            notifyScreen(2);
            // onTick counts this down and calls SoundPlayer.restartIfStopped once when it reaches
            // 0.
            soundRestartDelay = 30;
            needsInit = false;
            suspended = false;
        }
    }

    public final void stopTimer() {
        // paint compares this with frameCounter and restarts the game if ticks have advanced since
        // the stop.
        stopFrame = frameCounter;
        suspendGame();
    }

    public final void onStop() {
        stopFrame = frameCounter;
        suspendGame();
    }

    /**
     * The suspended flag makes repeated stops a no-op. needsInit is set so the next resumeGame
     * restarts the timer, and soundRestartDelay -1 cancels the pending sound restart.
     */
    private void suspendGame() {
        if (!suspended) {
            suspended = true;
            gameCanvas.stop();
            notifyScreen(1);
            SoundPlayer.pause();
            soundRestartDelay = -1;
            needsInit = true;
        }
    }

    /**
     * Per-tick logic. It is synchronized with updateViewport and applyScreenChange so a resize or frame end
     * cannot interleave with a tick.
     */
    public final synchronized void onTick() {
        boolean wasSuspended = suspended;
        // soundRestartDelay is -1 when idle, counts down while above 0, and fires once at 0.
        if (soundRestartDelay == 0) {
            SoundPlayer.restartIfStopped();
            soundRestartDelay = -1;
        } else if (soundRestartDelay > 0) {
            soundRestartDelay--;
        }

        if (!frameReady) {
            // Checks memory at most once every 71 calls and collects when free memory is 30% of
            // the total or less.
            collectGarbage(30);
            if (nextScreen != -1) {
                suspended = false;
                currentKey = 0;

                // The changingScreen latch runs a screen change across several ticks. Ids 6, 7 and
                // 8 build a new screen, then wait for loadResources(loadMode) == 3, then for
                // enter() == 5, and only then release the latch. Id 1 skips straight to the
                // second wait.
                if (!changingScreen) {
                    changingScreen = true;
                    if (nextScreen != 1) {
                        switch (nextScreen) {
                        case 6:
                            loadMode = -1;
                            screen = new GameFlow();
                            break;
                        case 7:
                            loadMode = 0;
                            screen = new IntroScreen();
                            break;
                        case 8:
                            loadMode = 10;
                            screen = new IntroScreen();
                            break;
                        }
                        loading = true;
                    } else {
                        entering = true;
                    }
                }

                if (loading && screen.loadResources(loadMode) == 3) {
                    loading = false;
                    entering = true;
                }

                if (entering && screen.enter() == 5) {
                    entering = false;
                    changingScreen = false;
                }
            }

            // -1 disables this held-key counter; onKeyRelease sets it and key press or repeat resets
            // it to 0. After more than 20 ticks with no key, a release is sent for currentKey.
            if (heldTicks != -1) {
                heldTicks++;
            }
            if (heldTicks > 20) {
                onKeyRelease(currentKey);
                releasePending = false;
            }
            // A release that arrived in the same tick as a press was deferred; it is delivered once
            // frameCounter has moved on.
            if (releasePending && (pressFrame != frameCounter)) {
                onKeyRelease(currentKey);
                releasePending = false;
            }
            // frameCounter advances only when no screen change is in progress, so anything timed
            // by it pauses during changes.
            if (!changingScreen) {
                // Once nextScreen is 10 it is no longer refreshed from the screen. Id 9 saves the
                // record and moves to 10, and applyScreenChange then exits the MIDlet.
                if (nextScreen != 10) {
                    nextScreen = screen.tick();
                }
                if (nextScreen != -1) {
                    applyScreenChange();
                }
                if (nextScreen == 9) {
                    GameUtil.saveRecord(0, 0);
                    nextScreen = 10;
                }
                frameCounter++;
            }
            frameReady = true;
            tickKey = 0;
            keyIsDown = true;
        }
    }

    public final void paint(Graphics graphics) {
        try {
            // Resumes the timer if ticks advanced since stopTimer or onStop recorded stopFrame.
            if (stopFrame != frameCounter) {
                resumeGame();
            }
            GameUtil.useRootViewport(0);
            if (frameReady) {
                GameUtil.setClipRect(graphics, 0, 0, screenWidth, screenHeight);
                if ((orientation == 1) && landscape) {
                    GameUtil.fillScreen(graphics, 0);
                    GameUtil.drawImageCentered(graphics, splashImage);
                    sizeChanged = false;
                    return;
                }

                if (changingScreen) {
                    screen.paintTransition(graphics);
                    GameUtil.useRootViewport(0);
                } else if (nextScreen == -1) {
                    screen.paintFrame(graphics);
                    GameUtil.useRootViewport(0);
                }
                graphics.setClip(0, 0, viewWidth, viewHeight);
                for (int i = 0; i < softKeys.length; i++) {
                    if (softKeys[i][0] != -1 && softKeySprite != null) {
                        if (i < 2) {
                            softKeySprite.drawFrame(graphics, softKeys[i][0],
                                                         softKeys[i][1],
                                                         softKeys[i][2]);
                        } else {
                            ((SpriteSheet)null).drawFrame(graphics, softKeys[i][0],
                                                            softKeys[i][1],
                                                            softKeys[i][2]);
                        }
                    }
                }
            }
        }
        catch (Exception ex) { }
        // Lets onTick run the next logic tick.
        frameReady = false;
        sizeChanged = false;
    }

    public final void onKeyPress(int key) {
        heldTicks = 0;
        // Marks the tick of this press so a repeat in the same tick is deferred rather than
        // applied at once.
        pressFrame = frameCounter;
        if ((orientation == 1) && landscape) {
            return;
        }
        currentKey = key;
        mapKey(key);
        dispatchKeyPress(currentKey);
        // The raw key stays for the held-key release in onTick, which maps it again (also after a repeat).
        currentKey = key;
    }

    public final void onKeyRepeat(int key) {
        currentKey = key;
        heldTicks = 0;
        mapKey(key);
        dispatchKeyPress(currentKey);
        currentKey = key;
        // Clears the press tick so the next repeat is applied immediately unless frameCounter is
        // 0.
        pressFrame = 0;
    }

    /**
     * Except when deferred, currentKey is not taken from key here. A key outside every group
     * leaves the previous currentKey in place.
     */
    public final void onKeyRelease(int key) {
        if (pressFrame == frameCounter) {
            // The raw key is kept, so the replay in onTick maps it once.
            currentKey = key;
            releasePending = true;
            return;
        }
        mapKey(key);
        if (screen != null) {
            screen.onKeyReleased(currentKey);
        }
        keyIsDown = false;
        tickKey = currentKey;
        pressFrame = 0;
        heldTicks = -1;
    }

    // Maps an id to the first entry of the group that lists it
    private static void mapKey(int id) {
        for (int group = 0; group < KeyTables.keyGroups.length; group++) {
            for (int slot = 1; slot < KeyTables.keyGroups[group].length; slot++) {
                if (id == KeyTables.keyGroups[group][slot]) {
                    currentKey = KeyTables.keyGroups[group][0];
                }
            }
        }
    }

    public final void onPointerPress() { }
    public final void onPointerDrag()  { }
    public final void onPointerRelease()   { }

    private void notifyScreen(int index) {
        if (screen != null) {
            screen.onSuspendResume(index);
        }
    }

    private void dispatchKeyPress(int id) {
        keyIsDown = true;
        tickKey = id;
        if (screen != null) {
            screen.onKeyPressed(id);
        }
    }

    private synchronized void applyScreenChange() {
        frameReady = false;
        screen.applyNextState();
        switch (nextScreen) {
        case 6:
        case 7:
        case 8:
            screen.dispose();
            break;
        case 10:
            screen.dispose();
            midlet.exit();
            break;
        }
        // A percent of 100 skips both the throttle and the memory test, so this always collects.
        collectGarbage(100);
    }

    /**
     * Example: total memory 1,000,000 with percent 30 gives a threshold of 300,000. Free memory of
     * 250,000 is not above it, so the collection runs.
     */
    private void collectGarbage(int percent) {
        if (percent != 100) {
            if (gcCountdown > 0) {
                gcCountdown--;
                return;
            }
            gcCountdown = 70;
            long totalMemory = Runtime.getRuntime().totalMemory();
            if (Runtime.getRuntime().freeMemory() > ((totalMemory * percent) / 100L)) {
                return;
            }
        }
        System.gc();
    }

    private void readAppProperties() {
        // Defaults are set first so any failure below leaves them in place. Reads that completed
        // before the failure are kept.
        waplinkColor = 0;
        waplinkPrevScreen = false;
        waplinkMode = 0;
        waplinkName = new String("");
        orientation = 1;
        try {
            System.gc();
            String orientationType;
            if ((orientationType = midlet.getAppProperty("INFUSIO-ORIENTATION-TYPE")) != null) {
                if (orientationType.toLowerCase().equals("port-land")) {
                    orientation = 2;
                }
            }
            String waplinkActivate;
            if ((waplinkActivate = midlet.getAppProperty("INFUSIO-WAPLINK-ACTIVATE")) != null) {
                if (waplinkActivate.toLowerCase().equals("yes")) {
                    waplinkMode = 2;
                    // The NAME property holds the key of another property whose value is used. If
                    // either is missing, new String(null) throws, and the remaining reads,
                    // including version and name, are skipped.
                    String waplinkNameProp = midlet.getAppProperty("INFUSIO-WAPLINK-NAME");
                    waplinkName = new String(midlet.getAppProperty(waplinkNameProp));
                } else {
                    waplinkMode = 1;
                }
                String prevScreenProp;
                // A missing property and any value other than "yes" both leave this false.
                if ((prevScreenProp = midlet.getAppProperty("INFUSIO-WAPLINK-PREVSCREEN")) != null) {
                    if (prevScreenProp.toLowerCase().equals("yes")) {
                        waplinkPrevScreen = true;
                    }
                } else {
                    waplinkPrevScreen = false;
                }
                String colorProp;
                if ((colorProp = midlet.getAppProperty("INFUSIO-WAPLINK-BACKGROUND-COLOR")) != null) {
                    waplinkColor = parseHexColor(colorProp);
                }
            }
            midletVersion = midlet.getAppProperty("MIDlet-Version");
            midletName = midlet.getAppProperty("MIDlet-Name");
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    // Parses a "#RRGGBB" string into an RGB int
    private static int parseHexColor(String hex) {
        try {
            return ((((Integer.parseInt(hex.substring(1, 2), 16) << 4) + Integer.parseInt(hex.substring(2, 3), 16)) << 16) +
                    ((((Integer.parseInt(hex.substring(3, 4), 16) << 4) + Integer.parseInt(hex.substring(4, 5), 16)) << 8) +
                    ((((Integer.parseInt(hex.substring(5, 6), 16) << 4) + Integer.parseInt(hex.substring(6, 7), 16))))));
        }
        catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Exits the MIDlet whether or not the platform request succeeded, and always returns true.
     */
    public static boolean openUrl(String url) {
        try {
            midlet.platformRequest(url);
            midlet.exit();
        }
        catch (Exception ex) {
            midlet.exit();
        }
        return true;
    }

}
