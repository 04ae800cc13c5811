package com.Gardera;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Intro screen that walks from logo to title to message state. The touch prompt state is only
 * reached if the caller passes it into enter.
 */
public final class IntroScreen implements Screen {

    private static final int STATE_LOGO = 0;
    private static final int STATE_TITLE = 1;
    private static final int STATE_MESSAGE = 2;
    /**
     * Not contiguous with the other states, so it can never be reached by counting up from them.
     */
    private static final int STATE_TOUCH_PROMPT = 10;

    private int screenWidth;
    private int screenHeight;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private Text titleWidget;
    private int state;
    private int frameCounter;
    private Image logoImage;
    private int logoX;
    private int logoY;
    private Image linkImage;
    private Animation animation;
    private Panel messagePanel;
    private TextView messageText;

    public final void keyPressed(int key) {
    }

    public final void keyReleased(int key) {
    }

    public final void keyRepeated(int key) {
    }

    public final void layout(int width, int height, int touched) {
        screenWidth = width;
        screenHeight = height;
        // Example: a 240x320 screen gives margin 12 and inset 6, so the panel starts at y 166 and
        // is 148 pixels high.
        int margin = screenWidth * 5 / 100;
        int inset = (screenHeight << 1) / 100;
        panelX = margin;
        panelX += Engine.frameInset();
        panelY = (screenHeight >> 1) + inset;
        panelWidth = screenWidth - (margin << 1);
        panelWidth -= Engine.frameInset() << 1;
        panelHeight = (screenHeight >> 1) - (inset << 1);
        // logoImage is only loaded in advance, which calls layout again afterwards so the logo
        // gets centred.
        logoX = (screenWidth - Engine.imageWidth(logoImage)) / 2;
        // These widgets exist only once advance has built their state, so they stay null until
        // then.
        if (animation != null) {
            animation.setBounds(panelX, panelY, panelWidth, panelHeight);
        }
        if (messagePanel != null) {
            messagePanel.setBounds(panelX, panelY, panelWidth, panelHeight);
        }
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final int getLayer() {
        return 0;
    }

    public final boolean readState(DataInputStream in) {
        return true;
    }

    public final boolean writeState(DataOutputStream out) {
        return true;
    }

    public final int enter(int prev) {
        // The caller picks the starting state, and advance then loads the resources for that
        // state.
        state = prev;
        Engine.setColor(0);
        titleWidget = Engine.getTextWidget();
        titleWidget.setImage(Engine.loadImage(7, 1));
        Engine.setFullScreen(true);
        Engine.setBackgroundImage(Engine.loadImage(11, 1));
        Engine.setBackgroundMode(1);
        Engine.setInputEnabled(false);
        Engine.setBorder(new Border(5, 10, 1));
        return 3;
    }

    public final int advance() {
        int prevState = state;
        switch (state) {
            case STATE_LOGO:
                logoImage = Engine.loadImage(8, 1);
                frameCounter = 0;
                break;
            case STATE_TITLE:
                animation = new Animation();
                animation.init(titleWidget, KeyTables.keyIndices, panelX, panelY, panelWidth, panelHeight, 4, 1, true, false);
                Engine.setSoftKeys(-1, 0);
                break;
            case STATE_MESSAGE:
                char[] message = Clock.strings[68].toCharArray();
                messageText = new TextView(titleWidget, message, panelX, panelY, panelWidth, panelHeight, 4);
                messagePanel = new Panel();
                messagePanel.setBounds(panelX, panelY, panelWidth, panelHeight);
                messagePanel.setContent(messageText);
                messagePanel.setColor(12721445);
                messagePanel.setBorder(new Border(9, 1, 8, 1));
                Engine.setSoftKeys(1, 0);
                break;
            case STATE_TOUCH_PROMPT:
                Input.reset();
                if (Engine.hasWapLink()) {
                    if (Engine.getWapLinkMode() == 1) {
                        linkImage = Engine.loadImageFile("/NoWapLink1.png");
                        Engine.setSoftKeys(1, -1);
                    } else {
                        linkImage = Engine.loadImageFile("/WapLink1.png");
                        Engine.setSoftKeys(1, 0);
                    }
                }
                break;
        }
        // Runs layout again so widgets created above get bounds for the current screen size.
        layout(Engine.getScreenWidth(), Engine.getScreenHeight(), Engine.getScreenFlags());
        return 5;
    }

    public final int tick() {
        int nextScreen = -1;
        int key = Engine.getKey();
        // the logo moves up as the frame counter runs towards 56
        int progressWidth = (screenHeight >> 2) * frameCounter / 56;
        // On a 320-pixel-high screen the logo rises 80 pixels over 56 frames. Multiplying before
        // dividing keeps the small steps.
        logoY = (screenHeight - Engine.imageHeight(logoImage)) / 2 - progressWidth;
        switch (state) {
            case STATE_LOGO:
                // Returns before incrementing, so the counter stays at 56 and the logo keeps its
                // raised position in later states.
                if (frameCounter >= 56) {
                    Engine.setInputEnabled(true);
                    nextScreen = 1;
                    if (Clock.skipIntroMenu) {
                        state = STATE_MESSAGE;
                    } else {
                        state = STATE_TITLE;
                    }
                    return nextScreen;
                }
                frameCounter++;
                break;
            case STATE_TITLE:
                int result = animation.handleKey(key);
                if (result == 1) {
                    Engine.setSelection(animation.selectedIndex);
                    state = STATE_MESSAGE;
                    nextScreen = 1;
                }
                break;
            case STATE_MESSAGE:
                // Both key pairs leave the same way and differ only in whether sound is switched
                // on.
                if (key == -7 || -5 == key) {
                    Engine.setSoundEnabled(true);
                    Engine.setTarget(0, 0);
                    return 6;
                }
                if (key == -6 || 6001 == key) {
                    Engine.setSoundEnabled(false);
                    Engine.setTarget(0, 0);
                    return 6;
                }
                break;
            case STATE_TOUCH_PROMPT:
                if (Engine.hasWapLink()) {
                    if (Engine.getWapLinkMode() == 2) {
                        if (key == -7 || -5 == key) {
                            Clock.openLink(Engine.getWapLinkUrl());
                            break;
                        }
                        if (key == -6 || 6001 == key) {
                            return 6;
                        }
                    }
                    break;
                } else {
                    Clock.openLink(Engine.getWapLinkUrl());
                    return -1;
                }
        }
        return nextScreen;
    }

    public final void paintOverlay(Graphics g) {
    }

    public final void paint(Graphics g) {
        Engine.setColor(0);
        Engine.fillBackground(g, 0);
        Engine.drawImage(g, logoImage, logoX, logoY);
        switch (state) {
            case STATE_LOGO:
                break;
            case STATE_TITLE:
                animation.paint(g);
                break;
            case STATE_MESSAGE:
                messagePanel.paint(g);
                break;
            case STATE_TOUCH_PROMPT:
                // Paints over the background and logo drawn above.
                Engine.fillBackground(g, Engine.getBackgroundColor());
                if (Engine.hasWapLink()) {
                    Engine.drawCentered(g, linkImage);
                    break;
                }
                break;
        }
    }

    public final void hideNotify() {
    }

    public final void dispose() {
        // Clears the image set in enter and the border before dropping the references.
        titleWidget.setLabel(null);
        titleWidget.setImage((Image) null);
        titleWidget = null;
        logoImage = null;
        linkImage = null;
        Engine.setBorder((Border) null);
        animation = null;
        messagePanel = null;
    }
}
