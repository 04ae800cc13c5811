/*
 * Runs the startup sequence: a logo that rises over 56 ticks, then a language list if settings
 * were not loaded, then a sound on/off prompt, plus a separate state that shows or opens a WAP
 * link. loadResources stores the caller's starting state and sets up the shared font and soft-key
 * sprite. enter builds the widgets for the current state and then calls layout. tick reads the
 * polled key, advances the state and returns a screen code, and paintFrame draws the logo under
 * the current state's widget. When tick changes state it returns 1 without building the new
 * widgets, so enter must run again before that state is ticked or painted.
 */
package com.Gardera;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Intro screen that walks from logo to title to message state. The touch prompt state is only
 * reached if the caller passes it into loadResources.
 */
public final class IntroScreen implements Screen {

    /**
     * State codes held in state. tick moves only between the first three, so the WAP link state is
     * reached only when it is passed to loadResources.
     */
    private static final int STATE_LOGO = 0;
    private static final int STATE_LANGUAGE = 1;
    private static final int STATE_SOUND_PROMPT = 2;
    private static final int STATE_WAP_LINK = 10;

    /**
     * layout computes the screen size and panel rectangle, and enter reads them when it builds the
     * list or prompt; the layout call at the end of enter then re-applies the rectangle to both
     * widgets.
     */
    private int screenWidth;
    private int screenHeight;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private BitmapFont font;
    private int state;
    /**
     * Counts logo ticks from 0 up to 56. Only the logo state increments it, so later states keep
     * the logo at its raised position.
     */
    private int frameCounter;
    private Image logoImage;
    private int logoX;
    private int logoY;
    private Image linkImage;
    private OptionList languageList;
    private PanelWidget soundPromptPanel;
    private TextLayout soundPromptText;

    /**
     * Key and pointer callbacks do nothing; tick polls GameUtil.getKeyCode each frame instead.
     */
    public final void onKeyPressed(int key) {
    }

    public final void onKeyReleased(int key) {
    }

    public final void onSuspendResume(int event) {
    }

    public final void layout(int width, int height, int rootMargin) {
        screenWidth = width;
        screenHeight = height;
        // The margin is 5% of the width and the inset 2% of the height, so for 240x320 the margin
        // is 12 and the inset is 6. The panel then starts at y 166 and is 148 tall, filling the
        // lower half minus an inset above and below, and it is narrowed on both sides by half the
        // soft-key width.
        int margin = screenWidth * 5 / 100;
        int inset = (screenHeight << 1) / 100;
        panelX = margin;
        panelX += GameUtil.getSoftKeyWidth() / 2;
        panelY = (screenHeight >> 1) + inset;
        panelWidth = screenWidth - (margin << 1);
        panelWidth -= (GameUtil.getSoftKeyWidth() / 2) << 1;
        panelHeight = (screenHeight >> 1) - (inset << 1);
        // logoImage is only loaded in enter, which calls layout again afterwards so the
        // logo gets centred.
        logoX = (screenWidth - GameUtil.imageWidth(logoImage)) / 2;
        // These widgets exist only once enter has built their state, so they stay null until
        // then.
        if (languageList != null) {
            languageList.setBounds(panelX, panelY, panelWidth, panelHeight);
        }
        if (soundPromptPanel != null) {
            soundPromptPanel.setBounds(panelX, panelY, panelWidth, panelHeight);
        }
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final int getRecordId() {
        return 0;
    }

    /**
     * This screen keeps nothing in its record, so load and save only report success.
     */
    public final boolean load(DataInputStream in) {
        return true;
    }

    public final boolean save(DataOutputStream out) {
        return true;
    }

    public final int loadResources(int mode) {
        // The caller picks the starting state, and enter then loads the resources for that
        // state.
        state = mode;
        GameUtil.useRootViewport(0);
        font = GameUtil.getFont();
        font.loadGlyphs(GameUtil.getImage(7, 1), "[0102030405");
        GameEngine.gameCanvas.setFullScreenMode(true);
        // MainCanvas draws this image centred while a wide screen is refused.
        MainCanvas.splashImage = GameUtil.getImage(11, 1);
        GameUtil.setSoftKeySprite(new SpriteSheet(5, 10, 1));
        return 3;
    }

    public final int enter() {
        // Only the current state's resources are loaded. logoImage is set only in the logo state,
        // so later states draw the image loaded then.
        switch (state) {
            case STATE_LOGO:
                logoImage = GameUtil.getImage(8, 1);
                frameCounter = 0;
                break;
            case STATE_LANGUAGE:
                languageList = new OptionList();
                languageList.setItems(font, KeyTables.languageTextIds, panelX, panelY, panelWidth, panelHeight, 4, 1, true, false);
                GameUtil.setSoftKeys(-1, 0);
                break;
            case STATE_SOUND_PROMPT:
                char[] message = BitmapFont.getText(68);
                soundPromptText = new TextLayout(font, message, panelX, panelY, panelWidth, panelHeight, 4);
                soundPromptPanel = new PanelWidget();
                soundPromptPanel.setBounds(panelX, panelY, panelWidth, panelHeight);
                soundPromptPanel.setTextLayout(soundPromptText);
                soundPromptPanel.setFillColor(12721445);
                soundPromptPanel.setBorder(new SpriteSheet(9, 1, 8, 1));
                GameUtil.setSoftKeys(1, 0);
                break;
            case STATE_WAP_LINK:
                SoundPlayer.stop();
                // With the previous-screen flag off no link image is loaded, because tick opens
                // the URL directly in that case.
                if (GameUtil.isWapLinkPrevScreen()) {
                    if (GameUtil.getWapLinkMode() == 1) {
                        linkImage = GameUtil.loadImage("/NoWapLink1.png");
                        GameUtil.setSoftKeys(1, -1);
                    } else {
                        linkImage = GameUtil.loadImage("/WapLink1.png");
                        GameUtil.setSoftKeys(1, 0);
                    }
                }
                break;
        }
        layout(GameUtil.getScreenWidth(), GameUtil.getScreenHeight(), GameUtil.getRootMargin());
        return 5;
    }

    public final int tick() {
        int nextScreen = -1;
        int key = GameUtil.getKeyCode();
        // the logo moves up as the frame counter runs towards 56
        int progressWidth = (screenHeight >> 2) * frameCounter / 56;
        // For a 320-high screen and a 100-high logo at frame 28, the offset is 80*28/56 = 40 and
        // logoY is 110-40 = 70. At frame 56 the logo has risen by 80, a quarter of the screen.
        logoY = (screenHeight - GameUtil.imageHeight(logoImage)) / 2 - progressWidth;
        switch (state) {
            case STATE_LOGO:
                // The state is switched before 1 is returned, and frameCounter stays at 56. When
                // settings are already loaded, the language list is skipped.
                if (frameCounter >= 56) {
                    nextScreen = 1;
                    if (MainCanvas.settingsLoaded) {
                        state = STATE_SOUND_PROMPT;
                    } else {
                        state = STATE_LANGUAGE;
                    }
                    return nextScreen;
                }
                frameCounter++;
                break;
            case STATE_LANGUAGE:
                // Only a result of 1 acts. The focused row index is then passed to loadDictionary,
                // and the flow moves on to the sound prompt.
                int result = languageList.handleKey(key);
                if (result == 1) {
                    GameUtil.loadDictionary(languageList.focusIndex);
                    state = STATE_SOUND_PROMPT;
                    nextScreen = 1;
                }
                break;
            case STATE_SOUND_PROMPT:
                // -22 and -20 are the codes KeyTables maps from device keys -7 and -5 or 53, and
                // -21 and 6001 come from -6 and -8. Either answer sets the sound flag, writes
                // record 0 and returns 6.
                if (key == -22 || -20 == key) {
                    GameUtil.setSoundOn(true);
                    GameUtil.saveRecord(0, 0);
                    return 6;
                }
                if (key == -21 || 6001 == key) {
                    GameUtil.setSoundOn(false);
                    GameUtil.saveRecord(0, 0);
                    return 6;
                }
                break;
            case STATE_WAP_LINK:
                // With the flag set, only link mode 2 reacts to keys: confirm opens the URL and
                // stays here, while cancel returns 6. Without the flag, the URL is opened as soon
                // as tick runs and -1 keeps this screen.
                if (GameUtil.isWapLinkPrevScreen()) {
                    if (GameUtil.getWapLinkMode() == 2) {
                        if (key == -22 || -20 == key) {
                            MainCanvas.openUrl(GameUtil.getWapLinkUrl());
                            break;
                        }
                        if (key == -21 || 6001 == key) {
                            return 6;
                        }
                    }
                    break;
                } else {
                    MainCanvas.openUrl(GameUtil.getWapLinkUrl());
                    return -1;
                }
        }
        return nextScreen;
    }

    public final void paintTransition(Graphics g) {
    }

    public final void paintFrame(Graphics g) {
        GameUtil.useRootViewport(0);
        // Each frame is filled with colour 0 and the logo is drawn first, so the list or prompt
        // paints over it. The WAP state fills the whole screen with the link colour, which covers
        // the logo.
        GameUtil.fillScreen(g, 0);
        GameUtil.drawImage(g, logoImage, logoX, logoY);
        switch (state) {
            case STATE_LOGO:
                break;
            case STATE_LANGUAGE:
                languageList.paintList(g);
                break;
            case STATE_SOUND_PROMPT:
                soundPromptPanel.paint(g);
                break;
            case STATE_WAP_LINK:
                GameUtil.fillScreen(g, GameUtil.getWapLinkColor());
                if (GameUtil.isWapLinkPrevScreen()) {
                    GameUtil.drawImageCentered(g, linkImage);
                    break;
                }
                break;
        }
    }

    public final void applyNextState() {
    }

    public final void dispose() {
        // Clears the font icons and the soft-key sprite set in loadResources before dropping the
        // references.
        font.loadGlyphs(null, null);
        font = null;
        logoImage = null;
        linkImage = null;
        GameUtil.setSoftKeySprite(null);
        languageList = null;
        soundPromptPanel = null;
    }
}
