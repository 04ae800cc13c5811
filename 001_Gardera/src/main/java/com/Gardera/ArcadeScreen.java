/*
 * Runs a bubble-shooter game screen on a hex grid of 13 rows by 9 columns, drawn with a tilted
 * perspective. initStep loads assets over many calls and ends by laying the board out through
 * sizeChanged. After that, tick handles input, the shot in flight, popping, the sliding new
 * ceiling row and timed power-ups, while paint draws the scene and also advances several animation
 * counters. The phase is held in currentStep (0 aiming, 1 shot resolving, 2 game over, 3
 * countdown): tick sets nextstep and returns 1, and nextPhase copies it over. Board data is shared
 * through static GameState fields, which save and load write and read in one fixed order.
 */
package com.Gardera;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cell positions, pCanonX, pCanonY, fieldTop and the segments in GameState.paths are kept in board
 * space. They are converted to the tilted screen only when drawing or when reading touches,
 * through toScreen and toWorld. GameState.pathCoords, which the flying ball walks along, holds
 * screen points instead, so code reading it goes through toWorld.
 */
public final class ArcadeScreen implements Screen {

    // text ids of the hints shown while loading
    private static final int[] PANEL_ORDER = {99, 100, 101, 102};
    // number of colours per difficulty level
    private static final int[] PLAYER_LIVES = {5, 5, 5, 6, 7, 7};
    // popped bubbles needed for each difficulty level
    private static final int[] POINTS_DIFF = {40, 90, 155, 270, 410, -1};
    /**
     * Percent chance, per difficulty level, that a row which already got one special ball gets a
     * second one; spawnRow compares randomInt(0, 100) against it.
     */
    private static final int[] BALL_BONUS = {10, 15, 30, 30, 30, 40};
    /**
     * Percent chance, per difficulty level, that a new row gets any special ball at all.
     */
    private static final int[] BALL_DROP = {35, 35, 40, 40, 45, 50};
    /**
     * Width of the roll band just above BALL_LIMIT_START that adds 90 to 135 to a ball's colour; a
     * roll past both bands adds 9 to 81 instead.
     */
    private static final int[] BALL_LIMIT = {20, 25, 30, 35, 35, 35};
    /**
     * Width of the lowest roll band, starting at 0, that turns the special ball into type 7; at
     * level 0 the band is empty, so type 7 never appears there.
     */
    private static final int[] BALL_LIMIT_START = {0, 5, 20, 20, 20, 20};
    // frames between two ceiling drops per difficulty level
    private static final int[] CEILING_SPEED = {420, 350, 308, 280, 210, 140};

    /**
     * Half a cell width, set once the cell size is known; even rows are shifted right by it, which
     * is also why fieldWidth is nine cells plus this amount.
     */
    private int rowOffset;
    /**
     * Colour queued behind the current shot; runPhaseAction moves it into GameState.shotColor when
     * aiming starts again, and paint shows it on cannonLine.
     */
    private int nextColor;
    private Image imgBall;
    private Image imgCloud;
    private Image imgHill;
    private Image imgTree;
    private Image imgBubble;
    private Image imgBird;
    private Image imgSun;
    /**
     * Width of the shared sky image, which paint draws twice side by side, centred on the screen.
     */
    private int skyWidth;
    private int imgBallWidth;
    private int imgBallHeight;
    private int imgCloudWidth;
    private int imgHillWidth;
    private int imgTreeWidth;
    private int imgBubbleWidth;
    private int imgBirdWidth;
    private int imgSunWidth;
    // per column: positions of the next row while it slides onto the board
    private int[][][] gridPanel;
    /**
     * Frame of the new-row animation, 0 when idle; tick derives it from how close dropCounter is
     * to speedDelay, and paint uses it to index gridPanel.
     */
    private int dropFrame;
    /**
     * Cleared right after the board shifts down one row and set again once the new top row is
     * filled, so each drop shifts the board only once.
     */
    private boolean canShiftRows;
    /**
     * One percent of the smaller screen side; used as the shake amplitude of the incoming row and
     * as the cannon recoil distance.
     */
    private int shakeOffset;
    private Sprite spCanon;
    private Sprite sprLoader;
    private Image[] imgCannonParts;
    private int pCanonX;
    private int pCanonY;
    private Sprite spCannonAnim;
    private int animOffsetX;
    private int animOffsetY;
    private int animFrame;
    private int ballOffsetX;
    private int ballOffsetY;
    /**
     * Reload step, 0 when the cannon is ready; paint advances it from 1 to 9 and then resets it,
     * and tick refuses to fire while it is non-zero.
     */
    private int feedStep;
    /**
     * Largest distance, ten percent of the cannon animation width, that the idle ball may wander
     * from its rest point shotLine[9].
     */
    private int jitterLimit;
    /**
     * Ten points from the cannon's frame 0 anchor to its frame 4 anchor; the queued ball is drawn
     * at cannonLine[feedStep] during the reload.
     */
    private int[][] cannonLine;
    /**
     * Ten points from the frame 4 anchor to the frame 7 anchor; shotLine[9] is the muzzle rest
     * point where the current ball sits and where sizeChanged places the cannon origin.
     */
    private int[][] shotLine;
    /**
     * Set when a shot has been resolved; the next paint starts the reload by setting feedStep to 1
     * and then clears it.
     */
    private boolean justFired;
    private int gaugeMaxFrame;
    /**
     * Gauge frame for the current angle, (angle - 55) * gaugeMaxFrame / 70; for example, with a
     * maximum frame of 26, angle 90 gives frame 13.
     */
    private int gaugeFrame;
    private int gaugeX;
    private int gaugeY;
    /**
     * Recoil step: paint sets it to 1 when recoilStart is seen, draws it at 1 and 2, and returns
     * it to 0.
     */
    private int recoilStep;
    /**
     * Set by runPhaseAction when phase 1 starts and cleared at the end of every paint, so only the
     * first paint of the shot starts the recoil.
     */
    private boolean recoilStart;
    private Image[] imgPanelParts;
    private Sprite spInfo;
    /**
     * Top-left of the panel sprite on screen, computed in sizeChanged; the cannon, field and
     * new-row animation are all placed relative to it.
     */
    private int boardLeft;
    private int boardTop;
    private int tileWidth;
    private int tileHeight;
    private JText scoreText;
    private int lastWidthScreen;
    private int lastHeightScreen;
    /**
     * Phase run by tick and paint: 0 aiming, 1 shot in flight or pops resolving, 2 game over, 3
     * start countdown.
     */
    private int currentStep;
    /**
     * Phase that nextPhase switches to; tick sets it together with a result of 1.
     */
    private int nextstep;
    /**
     * True while a loaded game is being restored; it skips the fresh-game setup in initStep and
     * the colour draw in runPhaseAction, and nextPhase clears it.
     */
    private boolean resuming;
    private boolean isSkip;
    private boolean isExit;
    private int step;
    /**
     * Occupied cells next to popped bubbles, checked later for a link to the ceiling; null when no
     * pop sequence is running, and an entry of -1 marks a cell a power-up already took.
     */
    private int[] orphanSet;
    private int lastScreen;
    private int currentKey;
    private int lastKey;
    private int lastKeyTime;
    /**
     * True when the same key came twice within 4 frames; the arrow keys then turn the cannon by 3
     * instead of 1.
     */
    private boolean isDbleTouch;
    private boolean redraw;
    /**
     * -1 means no pending touch; tick aims at the stored point once and then sets it back to -1.
     */
    private int lastPointerX;
    private int lastPointerY;
    /**
     * Ticks into the start countdown, which ends after 42.
     */
    private int countdown;
    private int iPosXPreview;
    private int iPosYPreview;
    private int gameOverFrame;
    /**
     * Row most recently emptied by the game-over animation; it starts at 13, one past the last
     * row, and tick ends the screen once paint has brought it to -1.
     */
    private int clearRow;
    /**
     * Work set of cells along the current aim segment, rebuilt for every segment in aimShot.
     */
    private int[] traceCells;
    /**
     * Selects the tilted view; when false, toScreen and toWorld pass coordinates through unchanged
     * and sizeChanged pins the board at (20, 20).
     */
    private boolean is3D = true;
    /**
     * Tilt angle: screen y is board y times GameUtils.cos(angle3D) / 65670, and toWorld divides it
     * back.
     */
    private int angle3D = 62;
    /**
     * Together with perspOffset, gives the perspective half-width of a row at each board depth;
     * both are set in initStep once the ball sprites are known.
     */
    private int perspScale;
    private int perspOffset;
    private Sprite spLevelIcons;
    private int infoX;
    private int infoY;
    /**
     * Counts for the current pop sequence, reset when orphanSet is created; a cell counts as
     * special when its type is 9 or more.
     */
    private int poppedNormal;
    /**
     * Running total of all popped and dropped bubbles; difficulty() reads it to pick the level.
     */
    private int totalPopped;
    private int poppedSpecial;
    /**
     * -1 when hidden; paint shows the count popup for frames 0 to 20, fades it over 21 to 28, then
     * hides it.
     */
    private int popupFrame;
    private int popupX;
    private int popupY;
    private int unitXinfo;
    private int unitYinfo;
    private int timeX;
    /**
     * Ticks spent in phases 0 and 1; shown as the clock and written into the result text.
     */
    private int frames;
    private int bonusTextX;
    private int bonusTextY;
    // active power-ups, stored as triples (type, age, cell)
    private int[] effects;
    private boolean showFullAim;
    private boolean fastDrop;
    private boolean slowDrop;
    private boolean isRepeatMode;
    private boolean reversedControls;
    /**
     * Drives a forced ceiling drop: 1 waits until the next drop can be rushed, larger values set
     * dropCounter directly, one animation frame per tick.
     */
    private int rushStep;
    /**
     * Number of rushed drops still owed; each finished rush takes one off and arms the next.
     */
    private int rushCount;
    private boolean blinkColors;
    private boolean hideColors;
    /**
     * Angle change per tick while repeat mode sweeps the cannon, +6 or -6.
     */
    private int sweepStep;
    /**
     * Angles already fired automatically in repeat mode, at most ten; -1 marks a free slot and
     * triedCount is the next slot to fill.
     */
    private int[] triedAngles;
    private int triedCount;
    private boolean running = true;

    public final void keyPressed(int key) {
        // Tests against the previous key before overwriting it; the key that tick acts on is read
        // there through GameUtils.pollKey, not here.
        if (lastKey == key && Clock.frames - lastKeyTime < 4) {
            isDbleTouch = true;
        } else {
            isDbleTouch = false;
        }
        lastKey = key;
        lastKeyTime = Clock.frames;
    }

    public final void keyReleased(int key) {}

    /**
     * Recomputes every screen-dependent position from the new size: panel placement, HUD anchors,
     * field origin, cannon origin, cell positions and the new-row animation table, then rebuilds
     * the aim paths because their points depend on the field. It reads spInfo, shotLine and the
     * ball sprites, so it only works after initStep has loaded them.
     */
    public final void sizeChanged(int width, int height, int mode) {
        lastWidthScreen = width;
        lastHeightScreen = height;
        boardLeft = (lastWidthScreen - spInfo.width) / 2;
        boardTop = (lastHeightScreen - spInfo.height) / 2;
        // With room to spare, the panel moves down until its bottom edge sits one pixel past the
        // screen bottom; otherwise it is only pulled down far enough to keep the frame 24 anchor
        // from going above the screen.
        if (boardTop + spInfo.height + 1 < lastHeightScreen) {
            boardTop = lastHeightScreen - spInfo.height + 1;
        } else if (boardTop + spInfo.frameTable[24][5] < 0) {
            boardTop = -spInfo.frameTable[24][5];
        }
        if (!is3D) {
            boardLeft = 20;
            boardTop = 20;
        }
        infoX = GameUtils.marginY();
        infoY = GameUtils.marginX();
        // The score is right-aligned with room for six digit glyphs, matching the six-digit number
        // paint formats.
        unitXinfo = lastWidthScreen - GameUtils.marginX()
                - 6 * GameUtils.textWidth("0", "0123456789:/", GameState.digitFont);
        unitYinfo = GameUtils.marginY();
        bonusTextX = lastWidthScreen - GameUtils.marginX();
        int fontHeight = GameUtils.imageHeight(GameState.digitFont);
        GameUtils.marginY();
        bonusTextY = fontHeight + 4;
        int inset = GameUtils.insetX();
        GameUtils.marginX();
        timeX = inset + 4;
        GameUtils.marginY();
        GameUtils.imageHeight(GameState.digitFont);
        // The board origin is the panel's frame 23 anchor; the cannon parts and balls are drawn
        // relative to it.
        GameState.boardX = spInfo.frameTable[23][4] + boardLeft;
        GameState.boardY = spInfo.frameTable[23][5] + boardTop;
        // The old field origin is kept so a ball already in flight can be shifted by the same
        // amount the field moves.
        int prevLeft = GameState.fieldLeft;
        int prevTop = GameState.fieldTop;
        // The field is centred on the first panel tile, half the field width to its left, and
        // starts one tile below the panel top.
        GameState.fieldLeft = boardLeft + tileWidth - GameState.fieldWidth / 2;
        GameState.fieldTop = boardTop + tileHeight;
        // The cannon origin is the centre of a ball at the muzzle point shotLine[9]; frameWidth
        // serves for both axes.
        pCanonX = GameState.boardX + shotLine[9][0] + GameState.ballSprite1.frameWidth(0) / 2;
        pCanonY = GameState.boardY + shotLine[9][1] + GameState.ballSprite1.frameWidth(0) / 2;
        // fieldTop and pCanonY were measured on screen, so they are divided by the tilt factor;
        // toScreen, which multiplies y by cos(angle3D) / 65670, then maps them back to where they
        // were measured.
        GameState.fieldTop = GameState.fieldTop * 65670 / GameUtils.cos(angle3D);
        pCanonY = pCanonY * 65670 / GameUtils.cos(angle3D);
        // Must run before the new-row table below, which reads the top-row cell positions through
        // toScreen.
        layoutGrid();
        shakeOffset = (lastWidthScreen < lastHeightScreen ? lastWidthScreen : lastHeightScreen) / 100;
        // Frames 0 to 5 of each column slide between anchors 2i + 3 and 2i + 4 of the panel sprite
        // in fifths; for example, anchors at x 0 and 50 give 0, 10, 20, 30, 40, 50.
        for (int i = 0; i < 9; i++) {
            gridPanel[i][0][0] = boardLeft + spInfo.frameTable[(i << 1) + 3][4];
            gridPanel[i][0][1] = boardTop + spInfo.frameTable[(i << 1) + 3][5];
            gridPanel[i][5][0] = boardLeft + spInfo.frameTable[(i << 1) + 4][4];
            gridPanel[i][5][1] = boardTop + spInfo.frameTable[(i << 1) + 4][5];
            for (int j = 1; j < 5; j++) {
                gridPanel[i][j][0] = gridPanel[i][0][0] + (gridPanel[i][5][0] - gridPanel[i][0][0]) * j / 5;
                gridPanel[i][j][1] = gridPanel[i][0][1] + (gridPanel[i][5][1] - gridPanel[i][0][1]) * j / 5;
            }
        }
        // Frames 12 to 17 run from the column's second anchor to the screen point of top-row cell
        // i, so the last frame is exactly where the ball is drawn once it is placed.
        for (int i = 0; i < 9; i++) {
            int[] target = toScreen(GameState.cellPositions[i][0], GameState.cellPositions[i][1]);
            gridPanel[i][12][0] = boardLeft + spInfo.frameTable[(i << 1) + 4][4];
            gridPanel[i][12][1] = boardTop + spInfo.frameTable[(i << 1) + 4][5];
            gridPanel[i][17][0] = target[0];
            gridPanel[i][17][1] = target[1];
            for (int j = 13; j < 17; j++) {
                gridPanel[i][j][0] = gridPanel[i][12][0] + (gridPanel[i][17][0] - gridPanel[i][12][0]) * (j - 12) / 5;
                gridPanel[i][j][1] = gridPanel[i][12][1] + (gridPanel[i][17][1] - gridPanel[i][12][1]) * (j - 12) / 5;
            }
        }
        // The shake frames alternate around the slide's end point: even frames are shifted right
        // by shakeOffset, odd ones left, so with shakeOffset 3 frames 6 to 11 go +3, -3, +3 and so
        // on.
        for (int i = 0; i < 9; i++) {
            for (int j = 6; j < 12; j++) {
                gridPanel[i][j][0] = gridPanel[i][5][0] + (j % 2 == 0 ? shakeOffset : -shakeOffset);
                gridPanel[i][j][1] = gridPanel[i][5][1];
            }
        }
        // Case 1 keeps the flying ball at the same spot on the field: its screen point is shifted
        // by how far the field origin moved, mapped back to the board and re-aimed with the
        // current segment angle. It then falls through to default and returns, skipping the re-aim
        // below, as phase 2 does. Phases 0 and 3 reach the re-aim.
        switch (currentStep) {
            case 0:
                break;
            case 1:
                {
                    int[] shot = toWorld(GameState.pathCoords[GameState.pathCursor] + (GameState.fieldLeft - prevLeft),
                            GameState.pathCoords[GameState.pathCursor + 1] + (GameState.fieldTop - prevTop));
                    int angle = GameState.paths[0][GameState.pathSteps[0]][2];
                    aimShot(0, shot[0], shot[1], angle);
                    aimShot(1, pCanonX, pCanonY, GameState.cannonAngle);
                    GameState.pathCursor = 0;
                }
            default:
                return;
            case 3:
                {
                    // The countdown box is a square a quarter of the smaller screen side, centred,
                    // and the digit is centred using the width of one glyph.
                    int size = (lastWidthScreen > lastHeightScreen ? lastHeightScreen : lastWidthScreen) * 25 / 100;
                    iPosXPreview = (lastWidthScreen
                            - GameUtils.textWidth("0", "0123456789x!", GameState.bonusFont)) / 2;
                    iPosYPreview = (lastHeightScreen - GameUtils.imageHeight(GameState.bonusFont)) / 2;
                    GameState.setupCountdown((lastWidthScreen - size) / 2, (lastHeightScreen - size) / 2, size, size,
                            false);
                    break;
                }
        }
        // Both paths restart from the cannon at its current angle, and pathCursor 0 puts the ball
        // at the start of the rebuilt coordinates.
        aimShot(0, pCanonX, pCanonY, GameState.cannonAngle);
        aimShot(1, pCanonX, pCanonY, GameState.cannonAngle);
        GameState.pathCursor = 0;
    }

    public final void onCommand(int command) {
        // Command 1 only flags the exit; the next tick stops the sound and returns 25.
        if (command == 1) {
            isExit = true;
        }
    }

    public final void pointerPressed(int x, int y) {
        // Touches in the strip at the bottom, the bar height plus the margin, are ignored so they
        // do not move the aim; pointerDragged applies the same rule.
        if (y < lastHeightScreen - GameUtils.barHeight() - GameUtils.marginY()) {
            lastPointerX = x;
            lastPointerY = y;
        }
    }

    public final void pointerDragged(int x, int y) {
        if (y < lastHeightScreen - GameUtils.barHeight() - GameUtils.marginY()) {
            lastPointerX = x;
            lastPointerY = y;
        }
    }

    public final void pointerReleased(int x, int y) {}

    public final int getScreenId() {
        return 12;
    }

    /**
     * Reads fields in exactly the order save writes them, so the two methods must change together.
     * Each array comes with a length byte, and a length of zero leaves the old array in place
     * rather than clearing it. Any exception returns false, with the fields read so far already
     * overwritten. The flying shot is restored from its saved board point and angle by running
     * aimShot again, and the gauge frame is derived from the restored angle.
     */
    public final boolean load(DataInputStream stream) {
        try {
            recoilStep = stream.readByte();
            recoilStart = stream.readBoolean();
            currentStep = stream.readByte();
            nextstep = stream.readByte();
            byte count;
            if ((count = stream.readByte()) != 0) {
                orphanSet = new int[count];
                for (int i = 0; i < orphanSet.length; i++) {
                    orphanSet[i] = stream.readByte();
                }
            }
            poppedNormal = stream.readShort();
            totalPopped = stream.readShort();
            poppedSpecial = stream.readShort();
            popupFrame = stream.readShort();
            frames = stream.readShort();
            byte effectCount;
            if ((effectCount = stream.readByte()) != 0) {
                effects = new int[effectCount];
                for (int i = 0; i < effects.length; i++) {
                    effects[i] = stream.readShort();
                }
            }
            showFullAim = stream.readBoolean();
            fastDrop = stream.readBoolean();
            slowDrop = stream.readBoolean();
            isRepeatMode = stream.readBoolean();
            reversedControls = stream.readBoolean();
            hideColors = stream.readBoolean();
            blinkColors = stream.readBoolean();
            rushStep = stream.readByte();
            sweepStep = stream.readByte();
            rushCount = stream.readByte();
            feedStep = stream.readShort();
            justFired = stream.readBoolean();
            dropFrame = stream.readShort();
            shakeOffset = stream.readShort();
            nextColor = stream.readShort();
            canShiftRows = stream.readBoolean();
            // The cell count is read as a byte and the cell arrays are filled in place, so they
            // must already be large enough for it.
            GameState.cellCount = stream.readByte();
            for (int i = 0; i < GameState.cellCount; i++) {
                GameState.cellTypes[i] = stream.readShort();
                GameState.cellStates[i] = stream.readByte();
            }
            byte colorCount;
            if ((colorCount = stream.readByte()) != 0) {
                GameState.colorCounts = new int[colorCount];
                for (int i = 0; i < GameState.colorCounts.length; i++) {
                    GameState.colorCounts[i] = stream.readByte();
                }
            }
            GameState.setScore(stream.readInt());
            GameState.stepScale = stream.readShort();
            GameState.stepBonus = stream.readShort();
            GameState.speedDelay = stream.readShort();
            GameState.dropCounter = stream.readShort();
            GameState.flyTicks = stream.readShort();
            GameState.cannonAngle = stream.readShort();
            GameState.shotColor = stream.readShort();
            byte nextCount;
            if ((nextCount = stream.readByte()) != 0) {
                // Only the type of each upcoming top-row ball is stored; the second column of each
                // entry starts at 0.
                GameState.nextBalls = new int[nextCount][2];
                for (int i = 0; i < GameState.nextBalls.length; i++) {
                    GameState.nextBalls[i][0] = stream.readByte();
                }
            }
            short shotX = stream.readShort();
            short shotY = stream.readShort();
            short shotAngle = stream.readShort();
            // Path 1 is rebuilt from pCanonX and pCanonY as they stand at this moment; path 0 from
            // the saved shot point, which also rebuilds pathCoords for the ball.
            aimShot(1, pCanonX, pCanonY, GameState.cannonAngle);
            aimShot(0, shotX, shotY, shotAngle);
            GameState.pathCursor = 0;
            gaugeFrame = (GameState.cannonAngle - 55) * gaugeMaxFrame / 70;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean save(DataOutputStream stream) {
        try {
            // The countdown phase is written as phase 0, and currentStep itself is changed, so a
            // restored game starts straight in aiming.
            if (currentStep == 3) {
                currentStep = 0;
            }
            stream.writeByte(recoilStep);
            stream.writeBoolean(recoilStart);
            stream.writeByte(currentStep);
            stream.writeByte(nextstep);
            // A null array is written as length 0, which load reads back as leaving its array
            // unchanged.
            if (orphanSet == null) {
                stream.writeByte(0);
            } else {
                stream.writeByte(orphanSet.length);
                for (int i = 0; i < orphanSet.length; i++) {
                    stream.writeByte(orphanSet[i]);
                }
            }
            stream.writeShort(poppedNormal);
            stream.writeShort(totalPopped);
            stream.writeShort(poppedSpecial);
            stream.writeShort(popupFrame);
            stream.writeShort(frames);
            if (effects == null) {
                stream.writeByte(0);
            } else {
                stream.writeByte(effects.length);
                for (int i = 0; i < effects.length; i++) {
                    stream.writeShort(effects[i]);
                }
            }
            stream.writeBoolean(showFullAim);
            stream.writeBoolean(fastDrop);
            stream.writeBoolean(slowDrop);
            stream.writeBoolean(isRepeatMode);
            stream.writeBoolean(reversedControls);
            stream.writeBoolean(hideColors);
            stream.writeBoolean(blinkColors);
            stream.writeByte(rushStep);
            stream.writeByte(sweepStep);
            stream.writeByte(rushCount);
            stream.writeShort(feedStep);
            stream.writeBoolean(justFired);
            stream.writeShort(dropFrame);
            stream.writeShort(shakeOffset);
            stream.writeShort(nextColor);
            stream.writeBoolean(canShiftRows);
            stream.writeByte(GameState.cellCount);
            for (int i = 0; i < GameState.cellCount; i++) {
                stream.writeShort(GameState.cellTypes[i]);
                stream.writeByte(GameState.cellStates[i]);
            }
            if (GameState.colorCounts == null) {
                stream.writeByte(0);
            } else {
                stream.writeByte(GameState.colorCounts.length);
                for (int i = 0; i < GameState.colorCounts.length; i++) {
                    stream.writeByte(GameState.colorCounts[i]);
                }
            }
            stream.writeInt(GameState.getScore());
            stream.writeShort(GameState.stepScale);
            stream.writeShort(GameState.stepBonus);
            stream.writeShort(GameState.speedDelay);
            stream.writeShort(GameState.dropCounter);
            stream.writeShort(GameState.flyTicks);
            stream.writeShort(GameState.cannonAngle);
            stream.writeShort(GameState.shotColor);
            if (GameState.nextBalls == null) {
                stream.writeByte(0);
            } else {
                stream.writeByte(GameState.nextBalls.length);
                for (int i = 0; i < GameState.nextBalls.length; i++) {
                    stream.writeByte(GameState.nextBalls[i][0]);
                }
            }
            // The ball's current screen point is mapped to board space and saved with its segment
            // angle; load rebuilds the path from these with aimShot.
            int[] shot = toWorld(GameState.pathCoords[GameState.pathCursor],
                    GameState.pathCoords[GameState.pathCursor + 1]);
            int angle = GameState.paths[0][GameState.pathSteps[0]][2];
            stream.writeShort(shot[0]);
            stream.writeShort(shot[1]);
            stream.writeShort(angle);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Does one slice of loading per call, chosen by the step counter: only even steps do work, odd
     * ones just count. It returns 2 while more calls are needed and 3 on the call where step
     * reaches 30, which also resets step, starts sound and runs sizeChanged. Order matters: the
     * panel sprite at step 8 uses images from steps 4 to 8, the cannon animation at 20 needs
     * spCanon from 18, and step 24 continues the gauge sprite made at 22.
     */
    public final int initStep(int mode) {
        GameUtils.setMode(0);
        // Mode 1 means a saved game is being restored, so the setup below keeps the values load
        // put in place.
        resuming = mode == 1;
        switch (step) {
            case 0:
                {
                    GameUtils.setPaused(false);
                    // Shows one of the four loading hints from PANEL_ORDER, picked at random.
                    Dialog.show(1, 30, JText.get(PANEL_ORDER[GameUtils.randomInt(0, 3)]));
                    GameState.reachTolerance = 100;
                    scoreText = GameUtils.getText();
                    isExit = false;
                    GameState.tickRate = 24;
                    lastPointerX = -1;
                    Session.current = this;
                    Session.screenSlots[0] = Session.screenId;
                    lastScreen = Session.screenId;
                    // A new game starts in countdown phase 3 with the first ceiling speed and
                    // colour count, ten empty tried-angle slots and the cannon at 90, which points
                    // straight up.
                    if (!resuming) {
                        effects = GameState.newSet();
                        showFullAim = false;
                        fastDrop = false;
                        slowDrop = false;
                        isRepeatMode = false;
                        reversedControls = false;
                        blinkColors = false;
                        hideColors = false;
                        GameState.speedDelay = CEILING_SPEED[0];
                        totalPopped = 0;
                        GameState.dropCounter = 0;
                        rushCount = 0;
                        popupFrame = -1;
                        gameOverFrame = 0;
                        clearRow = 13;
                        GameState.setScore(0);
                        currentStep = 3;
                        countdown = 0;
                        nextstep = currentStep;
                        GameState.colorCount = PLAYER_LIVES[0];
                        frames = 0;
                        dropFrame = 0;
                        canShiftRows = true;
                        animFrame = 0;
                        feedStep = 0;
                        recoilStep = 0;
                        rushStep = 0;
                        sweepStep = 6;
                        justFired = false;
                        recoilStart = false;
                        triedAngles = new int[10];
                        triedCount = 0;
                        for (int i = 0; i < 10; i++) {
                            triedAngles[i] = -1;
                        }
                        GameState.setAngle(90);
                    }
                    break;
                }
            case 2:
                {
                    // setupBoard(13, 9, 27) and the first spawnRow only run for a new game; a
                    // restored one keeps the cells and upcoming row that load filled in.
                    GameState.begin(resuming);
                    rowOffset = GameState.cellWidth / 2;
                    if (!resuming) {
                        GameState.setupBoard(13, 9, 27);
                        spawnRow();
                    }
                    layoutGrid();
                    int farWidth = GameState.ballSprite0.frameWidth(0);
                    int nearWidth = GameState.ballSprite1.frameWidth(0);
                    int height1 = GameState.ballSprite1.frameHeight(0);
                    int height2 = GameState.ballSprite2.frameHeight(0);
                    int height3 = GameState.ballSprite3.frameHeight(0);
                    int height0 = GameState.ballSprite0.frameHeight(0);
                    // perspScale and perspOffset make a row's screen half-width a straight-line
                    // function of depth: at depth 0 it is farRowWidth, nine far balls halved, and
                    // it reaches nearRowWidth at a depth of 13 times the average of the four
                    // sprite heights. toScreen evaluates it as ((depth << 12) - perspOffset) /
                    // perspScale.
                    int farRowWidth = farWidth * 9 / 2;
                    int nearRowWidth = nearWidth * 9 / 2;
                    perspScale = (0 - 13 * (height1 + height2 + height3 + height0) / 4 << 12)
                            / (farRowWidth - nearRowWidth);
                    perspOffset = 0 - farRowWidth * perspScale;
                    GameState.fieldHeight = 13 * GameState.cellHeight;
                    GameState.fieldWidth = 9 * GameState.cellWidth + rowOffset;
                    // Draws the first shot colour and the queued colour, retrying up to 50 times
                    // until the queued colour has a non-zero count in colorCounts.
                    if (!resuming) {
                        int tries = 0;
                        do {
                            GameState.shotColor = GameState.randomColor();
                            nextColor = GameState.randomColor();
                            tries++;
                        } while (GameState.colorCounts[nextColor] == 0 && tries < 50);
                    }
                    break;
                }
            case 4:
                // Only slots 1, 2, 0 and 22 of the 23 panel images are loaded over steps 4 to 8.
                imgPanelParts = new Image[23];
                imgPanelParts[1] = GameUtils.loadImage(67, 16);
                break;
            case 6:
                imgPanelParts[2] = GameUtils.loadImage(68, 16);
                break;
            case 8:
                imgPanelParts[0] = GameUtils.loadImage(66, 16);
                imgPanelParts[22] = GameUtils.loadImage(69, 16);
                spInfo = new Sprite(53, 16);
                spInfo.frames = imgPanelParts;
                // The tile size comes from the frame 21 anchor and sets the field origin in
                // sizeChanged.
                tileWidth = spInfo.frameTable[21][4];
                tileHeight = spInfo.frameTable[21][5];
                // Allocated here and filled by sizeChanged, which runs at the end of loading and
                // on every resize.
                gridPanel = new int[9][18][2];
                break;
            case 10:
                imgBall = GameUtils.loadImage(58, 16);
                imgBallWidth = GameUtils.imageWidth(imgBall);
                imgBallHeight = GameUtils.imageHeight(imgBall);
                imgBubble = GameUtils.loadImage(62, 16);
                imgBubbleWidth = GameUtils.imageWidth(imgBubble);
                imgBird = GameUtils.loadImage(63, 16);
                imgBirdWidth = GameUtils.imageWidth(imgBird);
                break;
            case 12:
                imgCloud = GameUtils.loadImage(59, 16);
                imgCloudWidth = GameUtils.imageWidth(imgCloud);
                imgHill = GameUtils.loadImage(60, 16);
                imgHillWidth = GameUtils.imageWidth(imgHill);
                imgTree = GameUtils.loadImage(61, 16);
                imgTreeWidth = GameUtils.imageWidth(imgTree);
                break;
            case 14:
                imgSun = GameUtils.loadImage(64, 16);
                skyWidth = GameUtils.imageWidth(GameState.skyImage);
                GameUtils.imageHeight(GameState.skyImage);
                imgSunWidth = GameUtils.imageWidth(imgSun);
                break;
            case 16:
                // Slots 1, 3, 5 and 8 are the frames paint draws for the cannon, interleaved with
                // the balls.
                imgCannonParts = new Image[9];
                imgCannonParts[1] = GameUtils.loadImage(70, 16);
                imgCannonParts[3] = GameUtils.loadImage(71, 16);
                break;
            case 18:
                imgCannonParts[5] = GameUtils.loadImage(72, 16);
                imgCannonParts[8] = GameUtils.loadImage(73, 16);
                spCanon = new Sprite(54, 16);
                spCanon.frames = imgCannonParts;
                // The sprite keeps the array through spCanon.frames, so the field reference is no
                // longer needed.
                imgCannonParts = null;
                break;
            case 20:
                {
                    spCannonAnim = new Sprite(56, 74, 16);
                    int animWidth = spCannonAnim.width;
                    // The animation position comes from the frame 6 anchor and the muzzle rest
                    // point from the frame 7 anchor.
                    animOffsetX = spCanon.frameTable[6][4];
                    animOffsetY = spCanon.frameTable[6][5];
                    cannonLine = new int[10][2];
                    shotLine = new int[10][2];
                    ballOffsetX = spCanon.frameTable[7][4];
                    ballOffsetY = spCanon.frameTable[7][5];
                    jitterLimit = animWidth * 10 / 100;
                    cannonLine[0][0] = spCanon.frameTable[0][4];
                    cannonLine[0][1] = spCanon.frameTable[0][5];
                    cannonLine[9][0] = spCanon.frameTable[4][4];
                    cannonLine[9][1] = spCanon.frameTable[4][5];
                    shotLine[0][0] = spCanon.frameTable[4][4];
                    shotLine[0][1] = spCanon.frameTable[4][5];
                    shotLine[9][0] = spCanon.frameTable[7][4];
                    shotLine[9][1] = spCanon.frameTable[7][5];
                    // Points 1 to 8 lie i tenths of the way between the ends, while point 9 is the
                    // end anchor itself; from x 0 to x 40, point 3 is at 12 and point 9 at 40.
                    for (int i = 1; i < 9; i++) {
                        cannonLine[i][0] = cannonLine[0][0] + (cannonLine[9][0] - cannonLine[0][0]) * i / 10;
                        cannonLine[i][1] = cannonLine[0][1] + (cannonLine[9][1] - cannonLine[0][1]) * i / 10;
                    }
                    for (int i = 1; i < 9; i++) {
                        shotLine[i][0] = shotLine[0][0] + (shotLine[9][0] - shotLine[0][0]) * i / 10;
                        shotLine[i][1] = shotLine[0][1] + (shotLine[9][1] - shotLine[0][1]) * i / 10;
                    }
                    break;
                }
            case 22:
                {
                    int[] gaugeFrames = {76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95,
                            96, 97, 98, 99, 100, 101, 102};
                    // The gauge frames load in two batches of 15, here and at step 24.
                    sprLoader = new Sprite(75, gaugeFrames, 17, false);
                    sprLoader.loadFrames(15);
                    break;
                }
            case 24:
                sprLoader.loadFrames(15);
                gaugeMaxFrame = sprLoader.frameCount - 1;
                gaugeX = spCanon.frameTable[2][4];
                gaugeY = spCanon.frameTable[2][5];
                if (!resuming) {
                    // A new game centres the gauge; a restored one keeps the frame load computed
                    // from the saved angle.
                    gaugeFrame = gaugeMaxFrame / 2;
                }
                break;
            case 26:
                spLevelIcons = new Sprite(55, 65, 16);
                break;
            case 28:
                // Mode 3 binds screen slot 2 back to the previous screen and marks the skip, which
                // keeps runPhaseAction from drawing new colours.
                if (mode == 3) {
                    GameUtils.jumpSlot(2, lastScreen);
                    isSkip = true;
                }
                break;
            default:
                break;
        }
        // Step 30 is the last call: it resets the counter, lays everything out for the current
        // screen and drops any touch made while loading.
        if (step == 30) {
            step = 0;
            Sound.play(1, -1);
            sizeChanged(GameUtils.screenWidth(), GameUtils.screenHeight(), GameUtils.screenMode());
            redraw = false;
            lastPointerX = -1;
            return 3;
        }
        step++;
        return 2;
    }

    /**
     * Runs on entering the phase in currentStep and always returns 5. Entering phase 0 after a
     * shot moves the queued colour into the cannon and draws a new queued colour, preferring
     * colours still on the board; entering phase 1 starts the recoil; the remaining phases only
     * set slot 2.
     */
    public final int runPhaseAction() {
        switch (currentStep) {
            case 0:
                // Skipped on the first aiming phase, while frames is still 0, on a restored game
                // and after a skip, so the colours from initStep or load are kept.
                if (frames != 0 && !resuming && !isSkip) {
                    GameState.shotColor = nextColor;
                    int tries = 0;
                    nextColor = -1;
                    do {
                        nextColor = GameState.randomColor();
                        tries++;
                    } while (GameState.colorCounts[nextColor] == 0 && tries < 30);
                    // After 30 misses the colours 0 to 6 are scanned and the highest index still
                    // on the board wins; with counts {0, 2, 0, 1, 0, 0, 0} the result is 3. If no
                    // colour is left, a random one is used anyway.
                    if (tries == 30) {
                        nextColor = -1;
                        for (int i = 0; i < 7; i++) {
                            if (GameState.colorCounts[i] != 0) {
                                nextColor = i;
                            }
                        }
                    }
                    if (nextColor == -1) {
                        nextColor = GameState.randomColor();
                    }
                }
                break;
            case 1:
                recoilStart = true;
                GameUtils.setSlot(2, -1);
                break;
            case 2:
                GameUtils.setSlot(2, 0);
                break;
            case 3:
                GameUtils.setSlot(2, 0);
                break;
            default:
                break;
        }
        return 5;
    }

    /**
     * Advances the game by one frame and returns 0 when nothing happens, 1 with nextstep set for a
     * phase change, 24 when the game-over screen ends and 25 on exit. The order is aiming input,
     * phase logic, ceiling drop, GameState.update, then the power-up list, so an effect that
     * processPops queues during this tick does its age-0 work in the same tick.
     */
    public final int tick() {
        currentKey = GameUtils.pollKey();
        int result = 0;
        if (currentStep == 0 || currentStep == 1) {
            // Repeat mode takes over aiming: the arrow and fire keys are swallowed and the angle
            // sweeps by 6 per tick, turning at the limits; 120 + 6 = 126 is past 125, so the angle
            // becomes 124 and the sweep turns to -6.
            if (isRepeatMode) {
                if (currentKey == -4 || currentKey == -3 || currentKey == -7 || currentKey == -5) {
                    currentKey = 0;
                }
                if ((GameState.cannonAngle += sweepStep) > 125) {
                    sweepStep = -6;
                    GameState.cannonAngle = 124;
                }
                if (GameState.cannonAngle < 55) {
                    sweepStep = 6;
                    GameState.cannonAngle = 56;
                }
                gaugeFrame = (GameState.cannonAngle - 55) * gaugeMaxFrame / 70;
                aimShot(1, pCanonX, pCanonY, GameState.cannonAngle);
            } else if (lastPointerX != -1) {
                int pointerX = lastPointerX;
                int pointerY = lastPointerY;
                int[] target = toWorld(pointerX, pointerY);
                int dx = GameState.diff(pCanonX, target[0]);
                int dy;
                int angle;
                if ((dy = GameState.diff(pCanonY, target[1])) < dx) {
                    angle = GameState.angleOf((long) dy, (long) dx);
                } else {
                    angle = 90 - GameState.angleOf((long) dx, (long) dy);
                }
                if (pointerX > GameState.boardX + spCanon.width / 2) {
                    angle = 180 - angle;
                }
                if (reversedControls) {
                    angle = 180 - angle;
                }
                if (angle > 55 && angle < 125) {
                    GameState.setAngle(angle);
                    gaugeFrame = (GameState.cannonAngle - 55) * gaugeMaxFrame / 70;
                }
                aimShot(1, pCanonX, pCanonY, GameState.cannonAngle);
                lastPointerX = -1;
            }
            switch (currentKey) {
                case -4:
                    {
                        // Reversed controls swap the sign, so the same key turns the other way.
                        int delta = isDbleTouch ? 3 : 1;
                        rotateBy(reversedControls ? -delta : delta);
                        aimShot(1, pCanonX, pCanonY, GameState.cannonAngle);
                        break;
                    }
                case -3:
                    {
                        int delta = isDbleTouch ? 3 : 1;
                        rotateBy(reversedControls ? delta : -delta);
                        aimShot(1, pCanonX, pCanonY, GameState.cannonAngle);
                        break;
                    }
                default:
                    break;
            }
        }
        switch (currentStep) {
            case 0:
                // Slot 2 is set to 0 only while the cannon is loaded and ready, -1 during the
                // reload.
                if (feedStep == 0 && !justFired) {
                    GameUtils.setSlot(2, 0);
                } else {
                    GameUtils.setSlot(2, -1);
                }
                frames++;
                // In repeat mode the cannon fires by itself when a roll from 0 to 99 is above 65,
                // the reload is done, the angle is not among those already fired and fewer than
                // ten shots have been fired.
                if (isRepeatMode) {
                    int chance = GameUtils.randomInt(0, 99);
                    int tried = 0;
                    for (int i = 0; i < triedAngles.length; i++) {
                        if (triedAngles[i] == GameState.cannonAngle) {
                            tried = 1;
                        }
                    }
                    if (chance > 65 && feedStep == 0 && !justFired && tried == 0 && triedCount < triedAngles.length) {
                        triedAngles[triedCount] = GameState.cannonAngle;
                        triedCount++;
                        aimShot(0, pCanonX, pCanonY, GameState.cannonAngle);
                        nextstep = 1;
                        result = 1;
                    }
                }
                switch (currentKey) {
                    case -7:
                    case -5:
                        // Path 0 is aimed on every press, but the phase only changes when the
                        // reload has finished.
                        aimShot(0, pCanonX, pCanonY, GameState.cannonAngle);
                        if (feedStep == 0 && !justFired) {
                            nextstep = 1;
                            result = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                frames++;
                redraw = false;
                // flyTicks above 0 means the ball has landed and pops are resolving: two ticks of
                // waiting, then processPops. While it returns false, flyTicks drops back to 1 for
                // another wait, so each wave of pops stays visible for a moment. When it returns
                // true, the count popup starts at the landing cell.
                if (GameState.flyTicks > 0) {
                    if (++GameState.flyTicks <= 2) {
                        break;
                    }
                    if (!processPops()) {
                        GameState.flyTicks = 1;
                        break;
                    }
                    popupFrame = 0;
                    popupX = GameState.cellPositions[GameState.landingCell][0];
                    popupY = GameState.cellPositions[GameState.landingCell][1];
                    GameState.flyTicks = 0;
                } else {
                    // Otherwise the ball moves one point, two array slots, along pathCoords per
                    // tick. At the end of a segment the next segment of paths[0] is converted to
                    // screen space and turned into new coordinates, and the walk resumes from its
                    // second point, cursor 2.
                    int pathDone;
                    if (GameState.pathCursor + 2 >= GameState.pathCoords.length) {
                        if (GameState.pathSteps[0] >= GameState.paths[0].length - 1) {
                            GameState.pathCursor = 0;
                            GameState.pathSteps[0] = 0;
                            pathDone = 1;
                        } else {
                            GameState.pathCursor = 2;
                            GameState.pathSteps[0]++;
                            int[] from = toScreen(GameState.paths[0][GameState.pathSteps[0]][0],
                                    GameState.paths[0][GameState.pathSteps[0]][1]);
                            int[] to = toScreen(GameState.paths[0][GameState.pathSteps[0]][3],
                                    GameState.paths[0][GameState.pathSteps[0]][4]);
                            GameState.buildPath(from[0], from[1], to[0], to[1]);
                            pathDone = 0;
                        }
                    } else {
                        GameState.pathCursor += 2;
                        pathDone = 0;
                    }
                    if (pathDone == 0 || !GameState.hasTarget) {
                        break;
                    }
                    // The landed ball is stored as occupied, state 1, and counted in colorCounts
                    // for its colour.
                    GameState.cellTypes[GameState.landingCell] = GameState.shotColor;
                    GameState.cellStates[GameState.landingCell] = 1;
                    GameState.colorCounts[GameState.shotColor]++;
                    // For each occupied cell, neighborBuf[i] lists its occupied neighbours of the
                    // same colour, compared by type % 9 so a special ball matches its base colour,
                    // and neighborBuf[i][8] counts them; the table is rebuilt before
                    // GameState.hasMatch is asked about the landing cell.
                    for (int i = 0; i < GameState.cellCount; i++) {
                        for (int j = 0; j < 4; j++) {
                            GameState.neighborBuf[i][j] = -1;
                            GameState.neighborBuf[i][8] = 0;
                        }
                        if (GameState.cellStates[i] == 1) {
                            int n3 = neighborCell(false, i, 3);
                            int n2 = neighborCell(false, i, 2);
                            int n5 = neighborCell(false, i, 5);
                            int n4 = neighborCell(false, i, 4);
                            int n1 = neighborCell(false, i, 1);
                            int n0 = neighborCell(false, i, 0);
                            if (n3 != -1 && GameState.cellTypes[n3] % 9 == GameState.cellTypes[i] % 9) {
                                GameState.neighborBuf[i][GameState.neighborBuf[i][8]] = n3;
                                GameState.neighborBuf[i][8]++;
                            }
                            if (n2 != -1 && GameState.cellTypes[n2] % 9 == GameState.cellTypes[i] % 9) {
                                GameState.neighborBuf[i][GameState.neighborBuf[i][8]] = n2;
                                GameState.neighborBuf[i][8]++;
                            }
                            if (n5 != -1 && GameState.cellTypes[n5] % 9 == GameState.cellTypes[i] % 9) {
                                GameState.neighborBuf[i][GameState.neighborBuf[i][8]] = n5;
                                GameState.neighborBuf[i][8]++;
                            }
                            if (n4 != -1 && GameState.cellTypes[n4] % 9 == GameState.cellTypes[i] % 9) {
                                GameState.neighborBuf[i][GameState.neighborBuf[i][8]] = n4;
                                GameState.neighborBuf[i][8]++;
                            }
                            if (n1 != -1 && GameState.cellTypes[n1] % 9 == GameState.cellTypes[i] % 9) {
                                GameState.neighborBuf[i][GameState.neighborBuf[i][8]] = n1;
                                GameState.neighborBuf[i][8]++;
                            }
                            if (n0 != -1 && GameState.cellTypes[n0] % 9 == GameState.cellTypes[i] % 9) {
                                GameState.neighborBuf[i][GameState.neighborBuf[i][8]] = n0;
                                GameState.neighborBuf[i][8]++;
                            }
                        }
                    }
                    // A match starts the first wave of pops and the wait in flyTicks, and this
                    // tick ends without a phase change.
                    if (GameState.hasMatch(GameState.landingCell)) {
                        processPops();
                        GameState.flyTicks = 1;
                        break;
                    }
                    // A ball settling in the bottom row ends the game. With 13 rows of 9, this is
                    // the range 108 <= cell < 117.
                    if (GameState.cellCount - GameState.columnCount <= GameState.landingCell
                            && GameState.landingCell < GameState.cellCount) {
                        nextstep = 2;
                        result = 1;
                        break;
                    }
                }
                // Both a finished pop sequence and a landing without a match return to aiming;
                // justFired makes the next paint start the reload.
                nextstep = 0;
                result = 1;
                justFired = true;
                break;
            case 2:
                gameOverFrame++;
                redraw = false;
                // clearRow only reaches -1 through paint's row-clearing animation; a fire key ends
                // the screen at once.
                if (clearRow == -1) {
                    result = 24;
                }
                switch (currentKey) {
                    case -7:
                    case -5:
                        result = 24;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // The countdown lasts 42 ticks; a fire key sets it to 43 so the check below ends
                // it in this same tick.
                countdown++;
                redraw = false;
                lastPointerX = -1;
                switch (currentKey) {
                    case -7:
                    case -5:
                        countdown = 43;
                        break;
                    default:
                        break;
                }
                if (countdown > 42) {
                    countdown = 0;
                    nextstep = 0;
                    result = 1;
                }
                break;
            default:
                break;
        }
        // The ceiling clock runs in every phase but game over and pauses while pops are resolving.
        // dropCounter normally grows by 1 per tick. Before the row animation starts, slowDrop
        // makes it grow only on odd Clock frames and fastDrop by 2, with fastDrop winning when
        // both are on; once dropFrame is above 0, the animation always advances one frame per
        // tick.
        if (running && currentStep != 2 && GameState.flyTicks == 0) {
            int dropSpeed = 1;
            if (slowDrop && dropFrame == 0) {
                dropSpeed = Clock.frames % 2;
            }
            if (fastDrop && dropFrame == 0) {
                dropSpeed = 2;
            }
            GameState.dropCounter += dropSpeed;
            // A rush jumps the counter straight to the animation window and then steps it:
            // rushStep 2 sets speedDelay - 18, which is frame 0, rushStep 19 reaches speedDelay -
            // 1 for the shift, and rushStep 20 completes the drop. With rushStep 1 and 18 or fewer
            // ticks left, the current drop runs normally and the rush applies to the next one.
            if (rushStep > 0 && (rushStep != 1 || GameState.speedDelay - GameState.dropCounter > 18)) {
                GameState.dropCounter = GameState.speedDelay - 11 - 7 - 2 + rushStep;
                rushStep++;
            }
            // The last 18 ticks before speedDelay are the new-row animation; speedDelay 420 and
            // dropCounter 410 give 410 - 420 + 18 = frame 8, in the shake part of gridPanel.
            if (GameState.speedDelay - GameState.dropCounter <= 18) {
                dropFrame = GameState.dropCounter - GameState.speedDelay + 11 + 7;
            }
            // One tick before the drop completes, the board moves down one row, copied from the
            // bottom up so no row is overwritten before it is read, and the top row is reserved
            // with state 2. Just before that, any ball in the last two rows, cells 99 to 116 on
            // the 13-by-9 board, ends the game, and the top row is then filled at once. Balls left
            // without a link to the ceiling get state 13, and the shot is re-aimed because the
            // cells it aimed at moved.
            if (GameState.dropCounter >= GameState.speedDelay - 1 && canShiftRows) {
                // Clears the key so the exit check at the end of this tick ignores a press made
                // now.
                currentKey = 0;
                // a bubble in the second to last row means the game is lost
                for (int i = GameState.cellCount - (GameState.columnCount << 1); i < GameState.cellCount; i++) {
                    if (GameState.cellStates[i] == 1) {
                        nextstep = 2;
                        result = 1;
                    }
                }
                for (int i = GameState.cellCount - 1; i >= GameState.columnCount; i--) {
                    GameState.cellTypes[i] = GameState.cellTypes[i - GameState.columnCount];
                    GameState.cellStates[i] = GameState.cellStates[i - GameState.columnCount];
                }
                for (int i = 0; i < 9; i++) {
                    GameState.cellStates[i] = 2;
                }
                if (nextstep == 2) {
                    for (int i = 0; i < 9; i++) {
                        GameState.cellTypes[i] = GameState.nextBalls[i][0];
                        GameState.cellStates[i] = 1;
                    }
                    dropFrame = 0;
                    GameState.dropCounter = 0;
                }
                for (int i = 0; i < GameState.cellCount; i++) {
                    if (GameState.cellStates[i] == 1 && !isConnectedToCeiling(i)) {
                        GameState.cellStates[i] = 13;
                    }
                }
                // The flying ball keeps its current point and segment angle, and the preview
                // restarts from the cannon.
                int[] shot = toWorld(GameState.pathCoords[GameState.pathCursor],
                        GameState.pathCoords[GameState.pathCursor + 1]);
                int angle = GameState.paths[0][GameState.pathSteps[0]][2];
                aimShot(0, shot[0], shot[1], angle);
                aimShot(1, pCanonX, pCanonY, GameState.cannonAngle);
                GameState.pathCursor = 0;
                canShiftRows = false;
            }
            // The drop completes: the top row receives nextBalls as occupied cells, the counters
            // reset, the colour count and ceiling speed follow the current difficulty, a finished
            // rush uses up one from rushCount and arms the next, and spawnRow prepares the
            // following row.
            if (GameState.dropCounter >= GameState.speedDelay) {
                for (int i = 0; i < 9; i++) {
                    GameState.cellTypes[i] = GameState.nextBalls[i][0];
                    GameState.cellStates[i] = 1;
                }
                dropFrame = 0;
                GameState.dropCounter = 0;
                canShiftRows = true;
                // With 100 bubbles popped, difficulty() is 2, giving 5 colours and 308 ticks
                // between drops.
                GameState.colorCount = PLAYER_LIVES[difficulty()];
                GameState.speedDelay = CEILING_SPEED[difficulty()];
                if (rushStep > 1) {
                    rushStep = 0;
                    rushCount--;
                    if (rushCount > 0) {
                        rushStep = 1;
                    }
                }
                spawnRow();
            }
        }
        GameState.update();
        // Each active power-up is a triple, pushed and popped in the order type, age, cell. The
        // list is drained and the survivors are pushed onto a new set with their age one higher.
        // stepScale and stepBonus are rebuilt from scratch each tick by the multiplier entries, so
        // they fall back to 1 and 0 in the tick the last one expires.
        if (!GameState.isEmpty(effects)) {
            int[] remaining = GameState.newSet();
            GameState.stepScale = 1;
            GameState.stepBonus = 0;
            while (!GameState.isEmpty(effects)) {
                int type = GameState.pop(effects);
                int age = GameState.pop(effects);
                int cell = GameState.pop(effects);
                int keep = 1;
                switch (type) {
                    case 9:
                        // At age 0, type 9 walks from its cell up-right (direction 3) and
                        // down-left (4) across the board, empty cells included, adding every
                        // occupied ball except type 7 to matchSet. A cell taken this way is
                        // replaced by -1 in orphanSet so processPops does not count it twice. From
                        // cell 40 (row 4, column 4) the up-right walk visits 32, 23, 15 and 6.
                        if (age == 0) {
                            for (int n = neighborCell(true, cell, 3); n != -1; n = neighborCell(true, n, 3)) {
                                if (GameState.cellStates[n] == 1 && GameState.cellTypes[n] != 7
                                        && !GameState.contains(n, GameState.matchSet)) {
                                    GameState.matchSet = GameState.push(n, GameState.matchSet);
                                    if (GameState.contains(n, orphanSet)) {
                                        GameState.replace(n, -1, orphanSet);
                                    }
                                }
                            }
                            for (int n = neighborCell(true, cell, 4); n != -1; n = neighborCell(true, n, 4)) {
                                if (GameState.cellStates[n] == 1 && GameState.cellTypes[n] != 7
                                        && !GameState.contains(n, GameState.matchSet)) {
                                    GameState.matchSet = GameState.push(n, GameState.matchSet);
                                    if (GameState.contains(n, orphanSet)) {
                                        GameState.replace(n, -1, orphanSet);
                                    }
                                }
                            }
                        }
                        // Line and bomb entries stay listed until their age passes 14, which lets
                        // drawEffects show their icon.
                        if (++age > 14) {
                            keep = 0;
                        }
                        break;
                    case 18:
                        // Type 18 does the same along the other diagonal, up-left (2) and
                        // down-right (5).
                        if (age == 0) {
                            for (int n = neighborCell(true, cell, 2); n != -1; n = neighborCell(true, n, 2)) {
                                if (GameState.cellStates[n] == 1 && GameState.cellTypes[n] != 7
                                        && !GameState.contains(n, GameState.matchSet)) {
                                    GameState.matchSet = GameState.push(n, GameState.matchSet);
                                    if (GameState.contains(n, orphanSet)) {
                                        GameState.replace(n, -1, orphanSet);
                                    }
                                }
                            }
                            for (int n = neighborCell(true, cell, 5); n != -1; n = neighborCell(true, n, 5)) {
                                if (GameState.cellStates[n] == 1 && GameState.cellTypes[n] != 7
                                        && !GameState.contains(n, GameState.matchSet)) {
                                    GameState.matchSet = GameState.push(n, GameState.matchSet);
                                    if (GameState.contains(n, orphanSet)) {
                                        GameState.replace(n, -1, orphanSet);
                                    }
                                }
                            }
                        }
                        if (++age > 14) {
                            keep = 0;
                        }
                        break;
                    case 27:
                        // Type 27 clears the whole row both ways; from cell 40 it takes 41 to 44
                        // and 39 to 36.
                        if (age == 0) {
                            for (int n = neighborCell(true, cell, 0); n != -1; n = neighborCell(true, n, 0)) {
                                if (GameState.cellStates[n] == 1 && GameState.cellTypes[n] != 7
                                        && !GameState.contains(n, GameState.matchSet)) {
                                    GameState.matchSet = GameState.push(n, GameState.matchSet);
                                    if (GameState.contains(n, orphanSet)) {
                                        GameState.replace(n, -1, orphanSet);
                                    }
                                }
                            }
                            for (int n = neighborCell(true, cell, 1); n != -1; n = neighborCell(true, n, 1)) {
                                if (GameState.cellStates[n] == 1 && GameState.cellTypes[n] != 7
                                        && !GameState.contains(n, GameState.matchSet)) {
                                    GameState.matchSet = GameState.push(n, GameState.matchSet);
                                    if (GameState.contains(n, orphanSet)) {
                                        GameState.replace(n, -1, orphanSet);
                                    }
                                }
                            }
                        }
                        if (++age > 14) {
                            keep = 0;
                        }
                        break;
                    case 36:
                        // bomb: clears two rings of neighbours
                        if (age == 0) {
                            // Takes the six neighbours, then each taken neighbour's six
                            // neighbours; a neighbour that is empty, type 7 or already in matchSet
                            // does not spread further.
                            for (int dir = 0; dir < 6; dir++) {
                                int n;
                                if ((n = neighborCell(true, cell, dir)) != -1 && GameState.cellStates[n] == 1
                                        && GameState.cellTypes[n] != 7 && !GameState.contains(n, GameState.matchSet)) {
                                    GameState.matchSet = GameState.push(n, GameState.matchSet);
                                    if (GameState.contains(n, orphanSet)) {
                                        GameState.replace(n, -1, orphanSet);
                                    }
                                    for (int dir2 = 0; dir2 < 6; dir2++) {
                                        int n2;
                                        if ((n2 = neighborCell(true, n, dir2)) != -1 && GameState.cellStates[n2] == 1
                                                && GameState.cellTypes[n2] != 7
                                                && !GameState.contains(n2, GameState.matchSet)) {
                                            GameState.matchSet = GameState.push(n2, GameState.matchSet);
                                            if (GameState.contains(n2, orphanSet)) {
                                                GameState.replace(n2, -1, orphanSet);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (++age > 14) {
                            keep = 0;
                        }
                        break;
                    // Timed flags (slow drop, full aim, fast drop, reversed controls, blinking or
                    // hidden colours, repeat mode) are set on every tick their entry is alive and
                    // cleared when it expires. With two entries of one type, the first to expire
                    // clears the flag until the other sets it again on the next tick.
                    case 45:
                        slowDrop = true;
                        if (++age > 210) {
                            keep = 0;
                            slowDrop = false;
                        }
                        break;
                    // Multiplier entries 54, 63 and 72 add 4, 3 and 2 to stepScale, the first one
                    // replacing the base of 1, and after 42 ticks also add the same to stepBonus,
                    // for 280 ticks. A young x4 and a young x2 together give stepScale 4 + 2 = 6;
                    // once both are older than 42, stepBonus is 6 as well.
                    case 54:
                        if (++age > 280) {
                            keep = 0;
                            break;
                        }
                        if (age > 42) {
                            GameState.stepBonus += 4;
                        }
                        if (GameState.stepScale == 1) {
                            GameState.stepScale = 4;
                            break;
                        }
                        GameState.stepScale += 4;
                        break;
                    case 63:
                        if (++age > 280) {
                            keep = 0;
                            break;
                        }
                        if (age > 42) {
                            GameState.stepBonus += 3;
                        }
                        if (GameState.stepScale == 1) {
                            GameState.stepScale = 3;
                            break;
                        }
                        GameState.stepScale += 3;
                        break;
                    case 72:
                        if (++age > 280) {
                            keep = 0;
                            break;
                        }
                        if (age > 42) {
                            GameState.stepBonus += 2;
                        }
                        if (GameState.stepScale == 1) {
                            GameState.stepScale = 2;
                            break;
                        }
                        GameState.stepScale += 2;
                        break;
                    case 81:
                        showFullAim = true;
                        if (++age > 420) {
                            keep = 0;
                            showFullAim = false;
                        }
                        break;
                    case 90:
                        fastDrop = true;
                        if (++age > 210) {
                            keep = 0;
                            fastDrop = false;
                        }
                        break;
                    case 99:
                        reversedControls = true;
                        if (++age > 140) {
                            keep = 0;
                            reversedControls = false;
                        }
                        break;
                    case 108:
                        blinkColors = true;
                        if (++age > 210) {
                            keep = 0;
                            blinkColors = false;
                        }
                        break;
                    case 117:
                        hideColors = true;
                        if (++age > 70) {
                            keep = 0;
                            hideColors = false;
                        }
                        break;
                    case 126:
                        // Starting repeat mode clears the record of fired angles, so its ten
                        // automatic shots begin afresh.
                        if (age == 0) {
                            triedCount = 0;
                            for (int i = 0; i < 10; i++) {
                                triedAngles[i] = -1;
                            }
                        }
                        isRepeatMode = true;
                        if (++age > 140) {
                            keep = 0;
                            isRepeatMode = false;
                        }
                        break;
                    case 135:
                        // Each rush entry owes one forced drop; only the first arms rushStep, and
                        // the rest wait in rushCount.
                        if (age == 0) {
                            rushCount++;
                            if (rushStep == 0) {
                                rushStep = 1;
                            }
                        }
                        if (++age > 14) {
                            keep = 0;
                        }
                        break;
                    default:
                        break;
                }
                if (keep != 0) {
                    remaining = GameState.push(cell, GameState.push(age, GameState.push(type, remaining)));
                }
            }
            effects = remaining;
        }
        // The exit flag from onCommand and the two exit key codes all stop the sound and return
        // 25.
        if (isExit || currentKey == -6 || currentKey == 6001) {
            Sound.stop();
            isExit = true;
            result = 25;
        }
        return result;
    }

    /**
     * Counts how many thresholds of POINTS_DIFF totalPopped has reached, stopping at 5; 100 pops
     * passes 40 and 90 but not 155, giving 2. The -1 at index 5 is read but cannot change the
     * result, since level < 5 ends the loop there anyway.
     */
    private int difficulty() {
        int level;
        for (level = 0; totalPopped >= POINTS_DIFF[level] && level < 5; level++) {}
        return level;
    }

    public final void paintBackground(Graphics graphics) {}

    /**
     * Draws the scene back to front and also advances animation state: feedStep, recoilStep,
     * animFrame, popupFrame, the idle ball jitter and, during game over, the row clearing all move
     * at the paint rate. It consumes justFired and recoilStart, which tick and runPhaseAction set.
     */
    public final void paint(Graphics graphics) {
        GameUtils.fillScreen(graphics, 98504);
        // Two copies of the sky image side by side, centred as a pair; the second is drawn with
        // extra flags.
        int skyLeft = (lastWidthScreen - (skyWidth << 1)) / 2;
        int skyRight = skyLeft + skyWidth;
        GameUtils.drawImage(graphics, GameState.skyImage, skyLeft, 0);
        GameUtils.drawImage(graphics, GameState.skyImage, skyRight, 0, 20, 2);
        // The background strips scroll at different rates from Clock.frames: balls and clouds by
        // one pixel per frame in opposite directions, hills and trees by one per two frames,
        // bubbles by one per four. Each loop starts one image width left of its scroll value,
        // which also covers the negative remainders Java's % gives for the leftward strips.
        int ballScroll = Clock.frames % imgBallWidth;
        int ballY = lastHeightScreen - imgBallHeight;
        int cloudScroll = -Clock.frames % imgCloudWidth;
        int cloudY = lastHeightScreen * 42 / 100;
        int hillScroll = (Clock.frames >> 1) % imgHillWidth;
        int hillY = lastHeightScreen * 31 / 100;
        int treeScroll = -(Clock.frames >> 1) % imgTreeWidth;
        int treeY = lastHeightScreen * 22 / 100;
        int bubbleScroll = -(Clock.frames >> 2) % imgBubbleWidth;
        int bubbleY = lastHeightScreen * 9 / 100;
        // The bird moves right and the sun left, each wrapping over the screen width plus its own
        // width; the bird is drawn one width to the left so it enters from off screen.
        int birdX = (Clock.frames >> 2) % (lastWidthScreen + imgBirdWidth);
        int birdY = (lastHeightScreen << 1) / 100;
        int sunX = lastWidthScreen - (Clock.frames >> 2) % (lastWidthScreen + imgSunWidth);
        int sunY = lastHeightScreen / 100;
        GameUtils.drawImage(graphics, imgSun, sunX, sunY);
        GameUtils.drawImage(graphics, imgBird, birdX - imgBirdWidth, birdY);
        for (int x = bubbleScroll - imgBubbleWidth; x < lastWidthScreen; x += imgBubbleWidth) {
            GameUtils.drawImage(graphics, imgBubble, x, bubbleY);
        }
        for (int x = treeScroll - imgTreeWidth; x < lastWidthScreen; x += imgTreeWidth) {
            GameUtils.drawImage(graphics, imgTree, x, treeY);
        }
        for (int x = hillScroll - imgHillWidth; x < lastWidthScreen; x += imgHillWidth) {
            GameUtils.drawImage(graphics, imgHill, x, hillY);
        }
        for (int x = cloudScroll - imgCloudWidth; x < lastWidthScreen; x += imgCloudWidth) {
            GameUtils.drawImage(graphics, imgCloud, x, cloudY);
        }
        for (int x = ballScroll - imgBallWidth; x < lastWidthScreen; x += imgBallWidth) {
            GameUtils.drawImage(graphics, imgBall, x, ballY);
        }
        spInfo.draw(graphics, 0, boardLeft, boardTop);
        spInfo.draw(graphics, 1, boardLeft, boardTop);
        spInfo.draw(graphics, 2, boardLeft, boardTop);
        // During a drop the incoming row is drawn at gridPanel[column][dropFrame], between panel
        // layers 2 and 22.
        if (dropFrame > 0) {
            for (int i = 0; i < 9; i++) {
                GameState.drawBall(graphics, gridPanel[i][dropFrame][0], gridPanel[i][dropFrame][1],
                        GameState.nextBalls[i][0], 1, 4);
            }
        }
        spInfo.draw(graphics, 22, boardLeft, boardTop);
        if (currentStep != 2) {
            // Full aim draws dots every 9 pixels along each segment of path 1 after mapping both
            // ends to screen, an outer dot of radius 3 and an inner one of radius 2 in the shot
            // colour; a 90-pixel segment gets 10 dots starting at its first end.
            if (showFullAim) {
                for (int i = 0; i < GameState.paths[1].length; i++) {
                    int[] from = toScreen(GameState.paths[1][i][0], GameState.paths[1][i][1]);
                    int[] to = toScreen(GameState.paths[1][i][3], GameState.paths[1][i][4]);
                    int x1 = from[0];
                    int y1 = from[1];
                    int x2 = to[0];
                    int y2 = to[1];
                    int dx = GameState.diff(x1, x2);
                    int dy = GameState.diff(y1, y2);
                    int dots = GameUtils.hypot(dx, dy) / 9;
                    for (int d = 0; d < dots; d++) {
                        int x = x1 > x2 ? x1 - d * dx / dots : x1 + d * dx / dots;
                        int y = y1 > y2 ? y1 - d * dy / dots : y1 + d * dy / dots;
                        GameState.drawDot(graphics, x, y, 3, 16777215);
                        GameState.drawDot(graphics, x, y, 2, GameState.colorTable[GameState.shotColor]);
                    }
                }
            } else {
                // short preview: dots where the aim line crosses circles around the cannon
                int[] from = toScreen(GameState.paths[1][0][0], GameState.paths[1][0][1]);
                int[] to = toScreen(GameState.paths[1][0][3], GameState.paths[1][0][4]);
                int x1 = from[0];
                int y1 = from[1];
                int x2 = to[0];
                int y2 = to[1];
                int dotY = 0;
                // The aim line is written as x = slope * y / 4096 + base. Each circle around the
                // cannon's screen point, with radius i * 9 plus the frame 7 anchor's y plus 3,
                // gives a quadratic in y with coefficients quadA and quadB, and the smaller root,
                // the upper crossing, places the dot. A horizontal first segment skips this.
                if (y2 - y1 != 0) {
                    int slope = (x2 - x1 << 12) / (y2 - y1);
                    int base = x1 - slope * y1 / 4096;
                    int[] center = toScreen(pCanonX, pCanonY);
                    int centerX = center[0];
                    int centerY = center[1];
                    int quadA = (16777216 + slope * slope) / 4096;
                    int quadB = 2 * (slope * base / 4096 - slope * centerX / 4096 - centerY);
                    for (int i = 1; i < 6; i++) {
                        int radius = i * 3 * 3 + spCanon.frameTable[7][5] + 3;
                        int discriminant = (int) ((long) quadB * quadB
                                - 4L * quadA * (centerY * centerY + (base - centerX) * (base - centerX) - radius * radius)
                                / 4096L);
                        if (quadA != 0) {
                            if (discriminant != 0) {
                                int root = GameState.sqrt(discriminant);
                                int rootLow = (-quadB - root << 12) / (quadA * 2);
                                int rootHigh;
                                dotY = (rootHigh = (-quadB + root << 12) / (quadA * 2)) > rootLow ? rootLow : rootHigh;
                            } else {
                                dotY = (-quadB << 12) / (quadA * 2);
                            }
                        }
                        int dotX = slope * dotY / 4096 + base;
                        GameState.drawDot(graphics, dotX, dotY, 3, 16777215);
                        GameState.drawDot(graphics, dotX, dotY, 2, GameState.colorTable[GameState.shotColor]);
                    }
                } else {
                    for (int i = 1; i < 6; i++) {
                        int radius = i * 3 * 3 + spCanon.frameTable[7][5] + 3;
                        GameState.drawDot(graphics, radius, y1, 3, 16777215);
                        GameState.drawDot(graphics, radius, y1, 2, GameState.colorTable[GameState.shotColor]);
                    }
                }
            }
            // The flying ball is only drawn during phase 1 and while a point remains in
            // pathCoords; shotDepth is its board y, taken half a cell up and left of the point.
            int cellTotal = GameState.cellPositions.length;
            boolean shotPending = true;
            int shotDepth = 0;
            if (currentStep != 1) {
                shotPending = false;
            }
            if (GameState.pathCoords.length > GameState.pathCursor) {
                shotDepth = toWorld(GameState.pathCoords[GameState.pathCursor] - (GameState.cellHeight >> 1),
                        GameState.pathCoords[GameState.pathCursor + 1] - (GameState.cellHeight >> 1))[1];
            } else {
                shotPending = false;
            }
            for (int i = 0; i < cellTotal; i++) {
                int[] pos = toScreen(GameState.cellPositions[i][0], GameState.cellPositions[i][1]);
                if (GameState.cellStates[i] != 0) {
                    int color = GameState.cellTypes[i];
                    // hideColors draws every ball as type 8, and blinkColors does so for four of
                    // every eight frames.
                    if (hideColors || blinkColors && (Clock.frames & 7) > 3) {
                        color = 8;
                    }
                    GameState.drawBall(graphics, pos[0], pos[1], color, GameState.cellStates[i], pos[2]);
                }
                // the flying ball is drawn between the rows to keep the depth order
                if (shotPending && shotDepth < GameState.cellPositions[i][1]) {
                    drawShot(graphics);
                    shotPending = false;
                }
            }
            if (shotPending) {
                drawShot(graphics);
            }
        } else {
            int cellTotal = GameState.cellPositions.length;
            // Every cellHeight / 4 frames another row is emptied, from the bottom up, while all
            // rows sink 4 pixels per frame. With cellHeight 20: frame 5 clears row 13 - 20 / 20 =
            // 12, frame 65 clears row 0, and frame 70 sets clearRow to -1, which ends the screen
            // in tick.
            if (gameOverFrame % (GameState.cellHeight / 4) == 0 && gameOverFrame != 0) {
                clearRow = 13 - (gameOverFrame << 2) / GameState.cellHeight;
                if (clearRow >= 0 && clearRow < 13) {
                    for (int i = clearRow * GameState.columnCount; i < (clearRow + 1) * GameState.columnCount; i++) {
                        GameState.cellStates[i] = 0;
                    }
                }
            }
            for (int i = 0; i < cellTotal; i++) {
                int y = GameState.cellPositions[i][1] + (gameOverFrame << 2);
                int[] pos = toScreen(GameState.cellPositions[i][0], y);
                if (GameState.cellStates[i] != 0) {
                    int color = GameState.cellTypes[i];
                    GameState.drawBall(graphics, pos[0], pos[1], color, GameState.cellStates[i], pos[2]);
                }
            }
        }
        int recoilX = 0;
        int recoilY = 0;
        // The flags are turned into animation steps here and cleared at the end of paint.
        if (justFired) {
            feedStep = 1;
        }
        if (recoilStart) {
            recoilStep = 1;
        }
        int currentColor;
        int loadedColor;
        int queuedColor;
        // During the reload both inner balls show the shot colour, which runPhaseAction has just
        // taken from the queue, and the queued ball shows nextColor; once ready, the loaded slot
        // shows nextColor and the muzzle ball the shot colour.
        if (feedStep > 0) {
            currentColor = GameState.shotColor;
            loadedColor = GameState.shotColor;
            queuedColor = nextColor;
        } else {
            currentColor = GameState.shotColor;
            loadedColor = nextColor;
            queuedColor = nextColor;
        }
        if (is3D) {
            // Recoil shifts the gauge down by shakeOffset and sideways away from the aim, left
            // when the angle is above 97 and right below 83, with no sideways push in between; the
            // muzzle ball moves the opposite way, step times as far.
            if (recoilStep > 0) {
                recoilY = shakeOffset;
                if (GameState.cannonAngle > 97) {
                    recoilX = -shakeOffset;
                } else if (GameState.cannonAngle < 83) {
                    recoilX = shakeOffset;
                }
            }
            // Cannon frames 1, 3, 5 and 8 are interleaved with the gauge, animation and balls so
            // each ball appears inside its part of the cannon.
            spCanon.draw(graphics, 1, GameState.boardX, GameState.boardY);
            sprLoader.draw(graphics, gaugeFrame, GameState.boardX + gaugeX + recoilX,
                    GameState.boardY + gaugeY + recoilY);
            spCannonAnim.draw(graphics, animFrame, GameState.boardX + animOffsetX, GameState.boardY + animOffsetY);
            spCanon.draw(graphics, 3, GameState.boardX, GameState.boardY);
            GameState.drawBall(graphics, GameState.boardX + cannonLine[feedStep][0],
                    GameState.boardY + cannonLine[feedStep][1], queuedColor, 1, 5);
            spCanon.draw(graphics, 5, GameState.boardX, GameState.boardY);
            GameState.drawBall(graphics, GameState.boardX + shotLine[feedStep][0],
                    GameState.boardY + shotLine[feedStep][1], loadedColor, 1, 5);
            // While idle, every third frame the muzzle ball moves by -1, 0 or 1 on each axis, but
            // only while it stays within jitterLimit of its rest point.
            if (feedStep == 0 && currentStep != 1 && recoilStep == 0) {
                if (Clock.frames % 3 == 0) {
                    int jitterX = GameUtils.randomInt(0, 2);
                    jitterX--;
                    if (GameState.diff(ballOffsetX + jitterX, shotLine[9][0]) <= jitterLimit) {
                        ballOffsetX += jitterX;
                    }
                    int jitterY = GameUtils.randomInt(0, 2);
                    jitterY--;
                    if (GameState.diff(ballOffsetY + jitterY, shotLine[9][1]) <= jitterLimit) {
                        ballOffsetY += jitterY;
                    }
                }
                GameState.drawBall(graphics, GameState.boardX + ballOffsetX, GameState.boardY + ballOffsetY,
                        currentColor, 1, 5);
            }
            if (feedStep == 0 && recoilStep > 0) {
                ballOffsetX = shotLine[9][0] - recoilX * recoilStep;
                ballOffsetY = shotLine[9][1] - recoilY * recoilStep;
                GameState.drawBall(graphics, GameState.boardX + ballOffsetX, GameState.boardY + ballOffsetY,
                        currentColor, 1, 5);
            }
            spCanon.draw(graphics, 8, GameState.boardX, GameState.boardY);
        }
        // Recoil runs over two paints, steps 1 and 2, then stops.
        if (recoilStep > 0) {
            recoilStep++;
            if (recoilStep >= 3) {
                recoilStep = 0;
            }
        }
        // The reload runs over paint calls 1 to 9 and then puts the idle ball back at the muzzle
        // rest point.
        if (feedStep > 0) {
            feedStep++;
            if (feedStep >= 10) {
                feedStep = 0;
                ballOffsetX = shotLine[9][0];
                ballOffsetY = shotLine[9][1];
            }
        } else {
            feedStep = 0;
        }
        // frames only counts up in phases 0 and 1, so in the other phases an even value makes the
        // animation advance on every paint.
        if (frames % 2 == 0) {
            animFrame++;
        }
        if (animFrame > spCannonAnim.frameCount - 1) {
            animFrame = 0;
        }
        justFired = false;
        recoilStart = false;
        GameUtils.drawText(graphics, GameUtils.formatNum(GameState.getScore(), 6), "0123456789:/",
                GameState.digitFont, unitXinfo, unitYinfo);
        if (currentStep != 2) {
            GameUtils.drawText(graphics, GameUtils.timeString(frames), "0123456789:/", GameState.digitFont, timeX,
                    lastHeightScreen - GameUtils.imageHeight(GameState.digitFont));
        }
        // Frame 0 of the level icons is always drawn, plus frames i + 1 and i + 6 for each level
        // reached.
        spLevelIcons.draw(graphics, 0, infoX, infoY);
        for (int i = 0; i < difficulty(); i++) {
            spLevelIcons.draw(graphics, i + 1, infoX, infoY);
            spLevelIcons.draw(graphics, i + 6, infoX, infoY);
        }
        // The popup shows the chain's total with a "!" above the landing cell, drawn in full for
        // 21 frames, then clipped more each frame over the next 7.
        if (popupFrame >= 0) {
            String popupText;
            GameUtils.textWidth(popupText = new StringBuffer().append(poppedNormal + poppedSpecial).append("!")
                    .toString(), "0123456789x!", GameState.bonusFont);
            int textHeight = GameUtils.imageHeight(GameState.bonusFont);
            int[] pos = toScreen(popupX - (GameState.cellWidth >> 1), popupY - (GameState.cellHeight >> 1));
            if (popupFrame < 21) {
                GameUtils.drawText(graphics, popupText, "0123456789x!", GameState.bonusFont, pos[0],
                        pos[1] - GameUtils.imageHeight(GameState.bonusFont));
            } else {
                int fade = (popupFrame - 21) * textHeight / 7;
                GameState.drawTextClipped(graphics, popupText, "0123456789x!", GameState.bonusFont, pos[0],
                        pos[1] - GameUtils.imageHeight(GameState.bonusFont), fade);
            }
            popupFrame++;
            if (popupFrame > 28) {
                popupFrame = -1;
            }
        }
        // The power-up panel and multiplier text are left out during game over.
        if (currentStep != 2) {
            drawEffects(graphics);
        }
        switch (currentStep) {
            case 0:
                return;
            case 1:
                return;
            // The game-over message text 46 is drawn in a box above the bottom bar, its scroll
            // position taken from Clock.frames % 100.
            case 2:
                {
                    GameUtils.marginX();
                    int boxX = 4 + GameUtils.insetX();
                    int boxY = lastHeightScreen
                            - (GameUtils.marginY() + GameUtils.barHeight() + scoreText.lineHeight()) / 2;
                    JText text = GameUtils.getText();
                    GameUtils.getText();
                    text.drawBox(graphics, JText.get(46), boxX, boxY, lastWidthScreen - (boxX << 1),
                            scoreText.lineHeight(), GameUtils.getText().measure("    "), Clock.frames % 100, 100, true);
                    break;
                }
            case 3:
                {
                    GameState.countdownView.paint(graphics);
                    // Shows 3 for countdown 0 to 13, 2 for 14 to 27, 1 for 28 to 41 and 0 at 42.
                    int secondsLeft = 3 - countdown * 3 / 42;
                    GameUtils.drawText(graphics, new StringBuffer().append("").append(secondsLeft).toString(),
                            "0123456789x!", GameState.bonusFont, iPosXPreview, iPosYPreview);
                    return;
                }
            default:
                break;
        }
    }

    public final void nextPhase() {
        // resuming and isSkip only last until the first phase switch.
        currentStep = nextstep;
        resuming = false;
        isSkip = false;
    }

    /**
     * After a game over it clears Session.screenSlots[0], which initStep set, submits the score,
     * and builds the result text from score, total pops and frames, titled with text 47 when
     * submitScore returns true and text 46 otherwise. Other exits bind slot 2 to the previous
     * screen instead. In both cases images are dropped and sprites disposed, so initStep must run
     * again before this screen is used.
     */
    public final void release() {
        if (currentStep == 2) {
            Session.screenSlots[0] = -1;
            boolean record = Session.submitScore(0, GameState.getScore(), 0);
            int[] values = new int[3];
            GameState.resultText = JText.get(41);
            String title;
            if (record) {
                title = scoreText.getString(47);
            } else {
                title = scoreText.getString(46);
            }
            values[0] = GameState.getScore();
            values[1] = totalPopped;
            values[2] = frames;
            GameState.resultText = GameState.formatResult(scoreText, GameState.resultText, values, 0, null, title);
            GameUtils.bindSlot(0, lastScreen);
        } else {
            GameUtils.bindSlot(2, lastScreen);
        }
        GameUtils.bindSlot(1, Session.screenId);
        isExit = false;
        imgBall = null;
        imgCloud = null;
        imgHill = null;
        imgTree = null;
        imgBubble = null;
        imgBird = null;
        imgSun = null;
        imgCannonParts = null;
        imgPanelParts = null;
        if (spCanon != null) {
            spCanon.dispose();
            spCanon = null;
        }
        if (sprLoader != null) {
            sprLoader.dispose();
            sprLoader = null;
        }
        if (spCannonAnim != null) {
            spCannonAnim.dispose();
            spCannonAnim = null;
        }
        if (spInfo != null) {
            spInfo.dispose();
            spInfo = null;
        }
    }

    // Traces the shot of the given path (0 = shot, 1 = aim preview) with its wall bounces.
    private void aimShot(int path, int startX, int startY, int angle) {
        // Each entry of GameState.paths[path] is {startX, startY, angle, endX, endY} in board
        // space. Each pass of the loop traces one segment, up to 50: collect the cells under the
        // line, look for a blocked cell the ball can reach and a free neighbour to settle in,
        // otherwise bounce off a side wall with the mirrored angle, otherwise settle in a free
        // reachable top-row cell. Angles below 90 head left, above 90 right.
        int endX = 0;
        int endY = 0;
        GameState.hasTarget = false;
        GameState.bouncing = true;
        GameState.pathSteps[path] = 0;
        // The path is reset to a single segment, so earlier bounces are discarded.
        GameState.paths[path] = new int[1][5];
        GameState.paths[path][GameState.pathSteps[path]][0] = startX;
        GameState.paths[path][GameState.pathSteps[path]][1] = startY;
        GameState.paths[path][GameState.pathSteps[path]][2] = angle;
        int iterations = 0;
        while (GameState.bouncing && iterations < 50) {
            iterations++;
            traceCells = GameState.newSet();
            int segX = GameState.paths[path][GameState.pathSteps[path]][0];
            int segY = GameState.paths[path][GameState.pathSteps[path]][1];
            int segAngle = GameState.paths[path][GameState.pathSteps[path]][2];
            // The far point lies twice the screen height away along the angle, x by -cos and y by
            // -sin, so angle 90 points straight up.
            int reach = lastHeightScreen << 1;
            int farX = segX + reach * -GameUtils.cos(segAngle) / 65670;
            int farY = segY + reach * -GameUtils.sin(segAngle) / 65670;
            int stepSize = GameState.cellWidth / 3;
            int x = segX;
            int y = segY;
            int spanX = farX > segX ? farX - segX : segX - farX;
            int spanY = farY > segY ? farY - segY : segY - farY;
            int stepX = farX > segX ? stepSize : -stepSize;
            int stepY = farY > segY ? stepSize : -stepSize;
            // A Bresenham walk in steps of a third of a cell: the error term balances the two
            // spans, so the coordinates advance in the line's proportion. With spanX 30 and spanY
            // 90, y steps every time and x about once in three.
            int error = spanX - spanY;
            int count = 0;
            int steps = spanX / stepSize;
            int stepsY = spanY / stepSize;
            if (steps < stepsY) {
                steps = stepsY;
            }
            // collect the cells along the line
            for (; count < steps; count++) {
                int cell;
                int side;
                // Besides the cell under the point, the cell half a cell above or below it (for
                // flat lines) or beside it (for steep ones) is added, so a line passing near a
                // cell edge still registers the cell.
                if ((cell = findCellAt(x, y)) != -1 && !GameState.contains(cell, traceCells)) {
                    traceCells = GameState.push(cell, traceCells);
                    if (spanX > spanY) {
                        if (y - (GameState.cellPositions[cell][1] + GameState.cellHeight / 2) >= 0) {
                            side = findCellAt(x, y + GameState.cellHeight / 2);
                        } else {
                            side = findCellAt(x, y - GameState.cellHeight / 2);
                        }
                        if (side != -1 && !GameState.contains(side, traceCells)) {
                            traceCells = GameState.push(side, traceCells);
                        }
                    } else {
                        if (x - (GameState.cellPositions[cell][0] + GameState.cellWidth / 2) >= 0) {
                            side = findCellAt(x + GameState.cellWidth / 2, y);
                        } else {
                            side = findCellAt(x - GameState.cellWidth / 2, y);
                        }
                        if (side != -1 && !GameState.contains(side, traceCells)) {
                            traceCells = GameState.push(side, traceCells);
                        }
                    }
                } else if (spanX > spanY) {
                    int other;
                    if ((other = findCellAt(x, y + GameState.cellHeight / 2)) != -1
                            && !GameState.contains(other, traceCells)) {
                        traceCells = GameState.push(other, traceCells);
                    }
                    if ((side = findCellAt(x, y - GameState.cellHeight / 2)) != -1
                            && !GameState.contains(side, traceCells)) {
                        traceCells = GameState.push(side, traceCells);
                    }
                } else {
                    int other;
                    if ((other = findCellAt(x + GameState.cellWidth / 2, y)) != -1
                            && !GameState.contains(other, traceCells)) {
                        traceCells = GameState.push(other, traceCells);
                    }
                    if ((side = findCellAt(x - GameState.cellWidth / 2, y)) != -1
                            && !GameState.contains(side, traceCells)) {
                        traceCells = GameState.push(side, traceCells);
                    }
                }
                for (int dir = 0; dir < 6; dir++) {
                    int neighbor = neighborCell(true, side, dir);
                    if (side != -1 && !GameState.contains(side, traceCells)) {
                        traceCells = GameState.push(neighbor, traceCells);
                    }
                }
                int doubled;
                if ((doubled = error << 1) > -spanY) {
                    error -= spanY;
                    x += stepX;
                }
                if (doubled < spanX) {
                    error += spanX;
                    y += stepY;
                }
            }
            boolean found;
            while (true) {
                if (GameState.isEmpty(traceCells)) {
                    found = false;
                    break;
                }
                // A candidate counts only if it is occupied or reserved (state 1 or 2) and
                // GameState.canReach accepts its centre for this path; otherwise the next
                // candidate is tried.
                int hit = GameState.pop(traceCells);
                if (GameState.cellStates[hit] != 1 && GameState.cellStates[hit] != 2
                        || !GameState.canReach(GameState.cellPositions[hit][0] + GameState.cellWidth / 2,
                                GameState.cellPositions[hit][1] + GameState.cellHeight / 2, path)) {
                    continue;
                }
                // Direction lists tried in order around the hit cell (0 right, 1 left, 2 up-left,
                // 3 up-right, 4 down-left, 5 down-right). One is chosen from which side of the hit
                // centre the line crosses, two thirds of a cell below it, and from how near the
                // hit is to the segment start.
                int[] leftNear = {1, 4, 2};
                int[] leftFar = {4, 1, 5, 0};
                int[] rightFar = {5, 0, 4, 1};
                int[] rightNear = {0, 5, 3};
                int[] closeRight = {5, 4, 0, 1};
                int[] closeLeft = {4, 5, 0, 1};
                int[] fallbackRight = {5, 4, 0, 1, 2, 3};
                int[] fallbackLeft = {4, 5, 0, 1, 2, 3};
                int originX = GameState.paths[path][GameState.pathSteps[path]][0];
                int originY = GameState.paths[path][GameState.pathSteps[path]][1];
                int dirAngle;
                int sin = GameUtils.sin(dirAngle = GameState.paths[path][GameState.pathSteps[path]][2]);
                int cos = GameUtils.cos(dirAngle);
                int lineLength = lastHeightScreen << 1;
                int aimX = originX + lineLength * -cos / 65670;
                int aimY = originY + lineLength * -sin / 65670;
                int hitX = GameState.cellPositions[hit][0] + GameState.cellWidth / 2;
                int hitY = GameState.cellPositions[hit][1] + GameState.cellHeight / 2;
                int slope;
                if (aimX - originX == 0) {
                    slope = 1000000;
                } else {
                    slope = (aimY - originY << 12) / (aimX - originX);
                }
                int intercept = (originY << 12) - slope * originX;
                int crossX = ((hitY + (GameState.cellWidth << 1) / 3 << 12) - intercept) / slope;
                int[] order;
                if (GameState.diff(originX, hitX) < GameState.cellWidth * 175 / 100) {
                    if (crossX < hitX) {
                        order = closeLeft;
                    } else {
                        order = closeRight;
                    }
                } else if (crossX < hitX) {
                    if (hitY - originY < GameState.cellWidth * 100 / 100) {
                        order = leftNear;
                    } else {
                        order = leftFar;
                    }
                } else if (hitY - originY < GameState.cellWidth * 175 / 100) {
                    order = rightNear;
                } else {
                    order = rightFar;
                }
                int target = -1;
                // reachTolerance is lowered to 50 for the preferred directions and raised to 110
                // for the fallback list, which tries all six directions, then restored to 100.
                GameState.reachTolerance = 50;
                for (int i = 0; i < order.length && target == -1; i++) {
                    int n;
                    if ((n = neighborCell(true, hit, order[i])) != -1 && GameState.cellStates[n] != 1
                            && GameState.cellStates[n] != 2
                            && GameState.canReach(GameState.cellPositions[n][0] + GameState.cellWidth / 2,
                                    GameState.cellPositions[n][1] + GameState.cellHeight / 2, path)) {
                        target = n;
                    }
                }
                GameState.reachTolerance = 110;
                if (target == -1) {
                    int[] fallback;
                    if (originX < hitX) {
                        fallback = fallbackLeft;
                    } else {
                        fallback = fallbackRight;
                    }
                    for (int i = 0; i < fallback.length && target == -1; i++) {
                        int n;
                        if ((n = neighborCell(true, hit, fallback[i])) != -1 && GameState.cellStates[n] != 1
                                && GameState.cellStates[n] != 2
                                && GameState.canReach(GameState.cellPositions[n][0] + GameState.cellWidth / 2,
                                        GameState.cellPositions[n][1] + GameState.cellHeight / 2, path)) {
                            target = n;
                        }
                    }
                }
                GameState.reachTolerance = 100;
                if (target == -1) {
                    continue;
                }
                if (path == 0) {
                    GameState.landingCell = target;
                }
                // The landing y is the bottom of the target cell, and the landing x is where the
                // line reaches that y.
                GameState.landY = GameState.cellPositions[target][1] + GameState.cellHeight;
                if (aimX - originX == 0) {
                    GameState.landX = aimX;
                } else {
                    GameState.landX = ((GameState.landY << 12) - intercept) / slope;
                }
                found = true;
                break;
            }
            GameState.hasTarget = found;
            boolean bounce;
            // With no hit, the line is checked against the wall it heads for: rise is the height
            // gained across the horizontal gap, |distX| * sin / cos. A bounce happens when rise is
            // above 0 and less than the room up to fieldTop; starting 60 units from the left wall
            // at an angle whose sin to cos ratio is 2, the wall is met 120 units higher.
            if (!GameState.hasTarget) {
                int wallAngle;
                int wallSin = GameUtils.sin(wallAngle = GameState.paths[path][GameState.pathSteps[path]][2]);
                int wallCos = GameUtils.cos(wallAngle);
                int distX = GameState.paths[path][GameState.pathSteps[path]][0] - GameState.fieldLeft;
                int fromY = GameState.paths[path][GameState.pathSteps[path]][1];
                if (wallAngle > 90) {
                    distX -= GameState.fieldWidth;
                }
                int rise;
                if ((rise = (distX < 0 ? -distX : distX) * wallSin / wallCos) < 0) {
                    rise = -rise;
                }
                int room = fromY - GameState.fieldTop;
                if (rise > 0 && rise < room) {
                    if (wallAngle < 90) {
                        GameState.landX = GameState.fieldLeft + GameState.cellWidth / 2;
                    } else {
                        GameState.landX = GameState.fieldLeft + GameState.fieldWidth - GameState.cellWidth / 2;
                    }
                    if ((GameState.landY = GameState.paths[path][GameState.pathSteps[path]][1] - rise)
                            >= GameState.fieldTop) {
                        bounce = true;
                    } else {
                        bounce = false;
                    }
                } else {
                    bounce = false;
                }
            } else {
                bounce = false;
            }
            GameState.bouncing = bounce;
            // A landing less than two cell widths from the previous segment's end drops the newest
            // segment: both path arrays are copied, the traced one an entry shorter, and its step
            // goes back by one, so the end point written next replaces the previous segment's end.
            if (GameState.hasTarget) {
                int prevX = endX;
                int prevY = endY;
                endX = GameState.landX;
                endY = GameState.landY;
                if (GameState.paths[path].length > 0
                        && GameState.distance(prevX, prevY, endX, endY) < GameState.cellWidth << 1) {
                    int[][][] trimmed = new int[2][][];
                    for (int p = 0; p < 2; p++) {
                        if (path == p) {
                            trimmed[p] = new int[GameState.paths[p].length - 1][5];
                        } else {
                            trimmed[p] = new int[GameState.paths[p].length][5];
                        }
                        for (int s = 0; s < trimmed[p].length; s++) {
                            trimmed[p][s][0] = GameState.paths[p][s][0];
                            trimmed[p][s][1] = GameState.paths[p][s][1];
                            trimmed[p][s][2] = GameState.paths[p][s][2];
                            trimmed[p][s][3] = GameState.paths[p][s][3];
                            trimmed[p][s][4] = GameState.paths[p][s][4];
                        }
                    }
                    GameState.paths = trimmed;
                    GameState.pathSteps[path]--;
                }
            } else if (GameState.bouncing) {
                endX = GameState.landX;
                endY = GameState.landY;
                GameState.growPath(path);
                GameState.paths[path][GameState.pathSteps[path] + 1][2] = 180
                        - GameState.paths[path][GameState.pathSteps[path]][2];
                GameState.paths[path][GameState.pathSteps[path] + 1][0] = endX;
                GameState.paths[path][GameState.pathSteps[path] + 1][1] = endY;
            } else {
                endX = 0;
                endY = 0;
                int topCell = -1;
                GameState.reachTolerance = 60;
                for (int i = 0; i < 9 && topCell == -1; i++) {
                    int cell = i;
                    if (GameState.paths[path][GameState.pathSteps[path]][2] > 90) {
                        cell = 8 - i;
                    }
                    if (GameState.canReach(GameState.cellPositions[cell][0] + GameState.cellWidth / 2,
                            GameState.cellPositions[cell][1] + GameState.cellHeight / 2, path)
                            && GameState.cellStates[cell] != 1) {
                        GameState.hasTarget = true;
                        GameState.bouncing = false;
                        topCell = cell;
                        endX = GameState.cellPositions[topCell][0] + GameState.cellWidth;
                        endY = GameState.cellPositions[topCell][1] + GameState.cellHeight;
                        int originX = GameState.paths[path][GameState.pathSteps[path]][0];
                        int originY = GameState.paths[path][GameState.pathSteps[path]][1];
                        int topAngle;
                        int topSin = GameUtils.sin(topAngle = GameState.paths[path][GameState.pathSteps[path]][2]);
                        int topCos = GameUtils.cos(topAngle);
                        int lineLength = lastHeightScreen << 1;
                        int aimX = originX + lineLength * -topCos / 65670;
                        int aimY = originY + lineLength * -topSin / 65670;
                        if (aimX - originX != 0) {
                            int slope = (aimY - originY << 12) / (aimX - originX);
                            endX = ((endY << 12) - ((originY << 12) - slope * originX)) / slope;
                        }
                        if (path == 0) {
                            GameState.landingCell = topCell;
                        }
                    }
                }
                GameState.reachTolerance = 100;
            }
            // The end point closes the current segment; the step moves on so a bounce continues
            // with the segment growPath added.
            GameState.paths[path][GameState.pathSteps[path]][3] = endX;
            GameState.paths[path][GameState.pathSteps[path]][4] = endY;
            GameState.pathSteps[path]++;
        }
        // pathSteps goes back to 0 so the ball and the drawing start from the first segment; only
        // path 0 gets pixel coordinates, built in screen space from that segment.
        GameState.pathSteps[path] = 0;
        int firstX = GameState.paths[path][0][0];
        int firstY = GameState.paths[path][0][1];
        int firstEndX = GameState.paths[path][0][3];
        int firstEndY = GameState.paths[path][0][4];
        if (path == 0) {
            int[] from = toScreen(firstX, firstY);
            int[] to = toScreen(firstEndX, firstEndY);
            GameState.buildPath(from[0], from[1], to[0], to[1]);
        }
    }

    private void rotateBy(int delta) {
        // Rejects rather than clamps: a turn that would leave 56 to 124 is ignored, so at 57 a
        // double press of -3 is refused even though a single -1 step would still fit.
        if (GameState.cannonAngle + delta > 55 && GameState.cannonAngle + delta < 125) {
            GameState.setAngle(GameState.cannonAngle + delta);
            gaugeFrame = (GameState.cannonAngle - 55) * gaugeMaxFrame / 70;
        }
    }

    /**
     * Fills cellPositions with each cell's top-left corner in board space, row by row from
     * fieldLeft and fieldTop; even rows, 0, 2 and so on, start half a cell further right. With
     * cellWidth 20, cell 0 is at fieldLeft + 10 and cell 9 at fieldLeft.
     */
    private void layoutGrid() {
        int x = GameState.fieldLeft;
        int y = GameState.fieldTop;
        for (int row = 0; row < GameState.rowCount; row++) {
            if (isEvenRow(row)) {
                x += rowOffset;
            }
            for (int col = 0; col < GameState.columnCount; col++) {
                GameState.cellPositions[row * GameState.columnCount + col][0] = x;
                GameState.cellPositions[row * GameState.columnCount + col][1] = y;
                x += GameState.cellWidth;
            }
            x = GameState.fieldLeft;
            y += GameState.cellHeight;
        }
    }

    /**
     * Finds the cell whose box contains the point, edges included. The row scan keeps the last
     * match, so a y on the border of two rows picks the lower row; the column scan returns the
     * first match, so a shared x edge picks the left cell. Returns -1 outside every row or beside
     * the row's cells, such as the first half cell of an even row.
     */
    private static int findCellAt(int x, int y) {
        int rowStart = -1;
        for (int i = 0; i < GameState.cellCount; i += GameState.columnCount) {
            if (GameState.cellPositions[i][1] <= y && y <= GameState.cellPositions[i][1] + GameState.cellHeight) {
                rowStart = i;
            }
        }
        if (rowStart == -1) {
            return -1;
        }
        for (int i = rowStart; i < GameState.columnCount + rowStart; i++) {
            if (GameState.cellPositions[i][0] <= x && x <= GameState.cellPositions[i][0] + GameState.cellWidth) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isEvenRow(int row) {
        if (row % 2 == 0) {
            return true;
        }
        return false;
    }

    /**
     * Searches outward from cell through neighbours in state 1 or 2 and returns true as soon as a
     * top-row cell, an index below columnCount, is taken from the set; the start cell counts even
     * if it is empty. The visited and pending sets together keep any cell from being added twice,
     * so the search ends after at most every cell of the board.
     */
    private boolean isConnectedToCeiling(int cell) {
        int[] open = GameState.newSet();
        int[] visited = GameState.newSet();
        int[] queue = GameState.push(cell, open);
        do {
            int current = GameState.pop(queue);
            if (current >= 0 && current < GameState.columnCount) {
                return true;
            }
            visited = GameState.push(current, visited);
            for (int dir = 0; dir < 6; dir++) {
                int n;
                if ((n = neighborCell(true, current, dir)) != -1
                        && (GameState.cellStates[n] == 1 || GameState.cellStates[n] == 2)
                        && !GameState.contains(n, visited) && !GameState.contains(n, queue)) {
                    queue = GameState.push(n, queue);
                }
            }
        } while (!GameState.isEmpty(queue));
        return false;
    }

    // Neighbour of a cell in the hex grid; unless anyState is set only occupied cells are returned.
    private int neighborCell(boolean anyState, int cell, int dir) {
        // Directions: 0 right, 1 left, 2 up-left, 3 up-right, 4 down-left, 5 down-right. Because
        // even rows sit half a cell to the right, the cell with the same column in the next row is
        // down-left of an even-row cell but down-right of an odd-row one. Cell 10 (row 1, column
        // 1) has up-left 0, up-right 1, down-left 18 and down-right 19.
        int result = -1;
        int row = cell / GameState.columnCount;
        int col = cell % GameState.columnCount;
        switch (dir) {
            case 0:
                if (col < GameState.columnCount - 1) {
                    result = cell + 1;
                }
                break;
            case 1:
                if (col > 0) {
                    result = cell - 1;
                }
                break;
            case 2:
                if (row > 0) {
                    if (isEvenRow(row)) {
                        result = cell - GameState.columnCount;
                        break;
                    }
                    if (cell % GameState.columnCount > 0) {
                        result = cell - GameState.columnCount - 1;
                    }
                }
                break;
            case 3:
                if (row > 0) {
                    if (isEvenRow(row)) {
                        if (cell % GameState.columnCount < GameState.columnCount - 1) {
                            result = cell - GameState.columnCount + 1;
                        }
                        break;
                    }
                    result = cell - GameState.columnCount;
                }
                break;
            case 4:
                if (row < GameState.rowCount - 1) {
                    if (isEvenRow(row)) {
                        result = cell + GameState.columnCount;
                        break;
                    }
                    if (cell % GameState.columnCount > 0) {
                        result = cell + GameState.columnCount - 1;
                    }
                }
                break;
            case 5:
                if (row < GameState.rowCount - 1) {
                    if (isEvenRow(row)) {
                        if (cell % GameState.columnCount < GameState.columnCount - 1) {
                            result = cell + GameState.columnCount + 1;
                        }
                        break;
                    }
                    result = cell + GameState.columnCount;
                }
                break;
            default:
                break;
        }
        // Without anyState only occupied cells, state 1, are returned; the line and bomb power-ups
        // pass true so they can walk through empty cells.
        if (result != -1 && GameState.cellStates[result] != 1 && !anyState) {
            result = -1;
        }
        return result;
    }

    // Pops the matched group, then drops the bubbles left hanging; returns true when done.
    private boolean processPops() {
        // Resolves a pop sequence in waves over several calls; the first call of a sequence
        // creates orphanSet and resets the counts.
        if (orphanSet == null) {
            orphanSet = GameState.newSet();
            poppedSpecial = 0;
            poppedNormal = 0;
        }
        // Once matchSet is empty (power-ups may refill it between calls), each orphan without a
        // link to the ceiling gets state 13, is counted, and adds its occupied neighbours, so
        // whole hanging clusters fall. Entries of -1 are skipped.
        if (GameState.isEmpty(GameState.matchSet)) {
            while (!GameState.isEmpty(orphanSet)) {
                int cell;
                if ((cell = GameState.pop(orphanSet)) != -1 && !isConnectedToCeiling(cell)) {
                    GameState.cellStates[cell] = 13;
                    if (GameState.cellTypes[cell] >= 0) {
                        GameState.colorCounts[GameState.cellTypes[cell] % 9]--;
                    }
                    if (GameState.cellTypes[cell] >= 9) {
                        poppedSpecial++;
                    } else {
                        poppedNormal++;
                    }
                    for (int dir = 0; dir < 6; dir++) {
                        int n;
                        if ((n = neighborCell(false, cell, dir)) != -1 && !GameState.contains(n, orphanSet)) {
                            orphanSet = GameState.push(n, orphanSet);
                        }
                    }
                }
            }
            // orphanSet goes back to null so the next sequence starts its counts afresh.
            orphanSet = null;
            totalPopped += poppedNormal + poppedSpecial;
            GameState.recordPops(poppedSpecial, poppedNormal);
            return true;
        }
        // Each matched cell gets state 10, leaves colorCounts, is counted, and collects its
        // occupied neighbours as orphan candidates; the method then returns false so tick waits
        // before the next wave.
        while (!GameState.isEmpty(GameState.matchSet)) {
            int cell;
            if ((cell = GameState.pop(GameState.matchSet)) == -1) {
                return false;
            }
            GameState.cellStates[cell] = 10;
            if (GameState.cellTypes[cell] >= 0) {
                GameState.colorCounts[GameState.cellTypes[cell] % 9]--;
            }
            if (GameState.cellTypes[cell] >= 9) {
                poppedSpecial++;
            } else {
                poppedNormal++;
            }
            int effect;
            // Types of 9 or more start the power-up type / 9 * 9 at age 0; type 58 gives 54, while
            // plain colours and type 7 give 0 and start nothing.
            if ((effect = GameState.cellTypes[cell] / 9 * 9) != 0) {
                effects = GameState.push(effect, effects);
                effects = GameState.push(0, effects);
                effects = GameState.push(cell, effects);
            }
            for (int dir = 0; dir < 6; dir++) {
                int n;
                if ((n = neighborCell(false, cell, dir)) != -1 && !GameState.contains(n, GameState.matchSet)
                        && !GameState.contains(n, orphanSet)) {
                    orphanSet = GameState.push(n, orphanSet);
                }
            }
        }
        return false;
    }

    /**
     * Builds the next top row in GameState.nextBalls with random colours, counted in colorCounts
     * before they reach the board. With BALL_DROP percent chance one column becomes special, and
     * then with BALL_BONUS percent chance a different column too. At level 2, a roll below 20
     * makes type 7, 20 to 49 adds 90 to 135 to the colour, and 50 or more adds 9 to 81.
     */
    private void spawnRow() {
        GameState.nextBalls = new int[GameState.columnCount][3];
        for (int i = 0; i < GameState.columnCount; i++) {
            GameState.nextBalls[i][0] = GameState.randomColor();
            GameState.colorCounts[GameState.nextBalls[i][0]]++;
        }
        if (GameUtils.randomInt(0, 100) < BALL_DROP[difficulty()]) {
            int slot = GameUtils.randomInt(0, GameState.columnCount - 1);
            int roll = GameUtils.randomInt(0, 100);
            int bonus;
            if (roll >= 0 && roll < BALL_LIMIT_START[difficulty()]) {
                // 16 is a marker, never a real bonus, since every other value is a multiple of 9;
                // it turns the ball into type 7 and takes its colour back off colorCounts.
                bonus = 16;
            } else if (BALL_LIMIT_START[difficulty()] <= roll
                    && roll < BALL_LIMIT[difficulty()] + BALL_LIMIT_START[difficulty()]) {
                bonus = 9 * GameUtils.randomInt(10, 15);
            } else {
                bonus = 9 * GameUtils.randomInt(1, 9);
            }
            if (bonus == 16) {
                GameState.colorCounts[GameState.nextBalls[slot][0]]--;
                GameState.nextBalls[slot][0] = 7;
            } else {
                GameState.nextBalls[slot][0] += bonus;
            }
            if (GameUtils.randomInt(0, 100) < BALL_BONUS[difficulty()]) {
                int roll2 = GameUtils.randomInt(0, 100);
                int slot2;
                // slot2 is drawn again until it differs from slot, so the two specials never share
                // a column.
                do {
                    slot2 = GameUtils.randomInt(0, GameState.columnCount - 1);
                } while (slot == slot2);
                int bonus2;
                if (roll2 >= 0 && roll2 < BALL_LIMIT_START[difficulty()]) {
                    bonus2 = 16;
                } else if (BALL_LIMIT_START[difficulty()] <= roll2
                        && roll2 < BALL_LIMIT[difficulty()] + BALL_LIMIT_START[difficulty()]) {
                    bonus2 = 9 * GameUtils.randomInt(10, 15);
                } else {
                    bonus2 = 9 * GameUtils.randomInt(1, 9);
                }
                if (bonus2 == 16) {
                    GameState.colorCounts[GameState.nextBalls[slot2][0]]--;
                    GameState.nextBalls[slot2][0] = 7;
                    return;
                }
                GameState.nextBalls[slot2][0] += bonus2;
            }
        }
    }

    /**
     * Reads the power-up set's storage in place instead of popping it: effects[0] is the index of
     * the first stored value, effects[1] how many are stored, and reading wraps from the end of
     * the array back to index 2. Entries younger than 14 ticks are collected as (type, text id)
     * pairs: several are shown as a centred row of icons, a single one with its text beside the
     * icon.
     */
    private void drawEffects(Graphics graphics) {
        if (!GameState.isEmpty(effects)) {
            int textOffset = GameUtils.imageHeight(GameState.bonusFont);
            int index = effects[0];
            int read = 0;
            int[] icons = GameState.newSet();
            // When stepBonus is non-zero, the individual multiplier lines start one font height
            // down, leaving the top line for the combined value.
            if (GameState.stepBonus == 0) {
                textOffset = 0;
            }
            do {
                int multiplier = -1;
                int type = effects[index];
                index++;
                read++;
                if (index == effects.length) {
                    index = 2;
                }
                int age = effects[index];
                index++;
                read++;
                if (index == effects.length) {
                    index = 2;
                }
                index++;
                read++;
                if (index == effects.length) {
                    index = 2;
                }
                int textId = 461651651;
                int show = 0;
                if (age < 14) {
                    show = 1;
                }
                switch (type) {
                    case 9:
                        textId = 114;
                        break;
                    case 18:
                        textId = 115;
                        break;
                    case 27:
                        textId = 113;
                        break;
                    case 36:
                        textId = 118;
                        break;
                    case 45:
                        textId = 117;
                        break;
                    case 72:
                        // Cases 72, 63 and 54 fall through to share the drawing below, the first
                        // case to run setting the multiplier to 2, 3 or 4.
                        multiplier = 2;
                    case 63:
                        if (multiplier == -1) {
                            multiplier = 3;
                        }
                    case 54:
                        if (multiplier == -1) {
                            multiplier = 4;
                        }
                        textId = 112;
                        // Before age 42 each multiplier prints its own x value at the top right;
                        // after that only the combined "x" + stepBonus line is drawn.
                        if (age < 42) {
                            GameUtils.textWidth(new StringBuffer().append("x").append(multiplier).toString(),
                                    "0123456789x!", GameState.bonusFont);
                            int lineHeight = GameUtils.imageHeight(GameState.bonusFont);
                            int slide = 0;
                            // Between ages 14 and 42 the line slides up by (age - 14) * lineHeight
                            // / 28, one whole line over 28 ticks, and the lines after it move up
                            // with it.
                            if (textOffset != 0 && age > 14) {
                                slide = (age - 14) * lineHeight / 28;
                                GameUtils.drawText(graphics,
                                        new StringBuffer().append("x").append(multiplier).toString(), "0123456789x!",
                                        GameState.bonusFont,
                                        bonusTextX - GameUtils.textWidth("x3", "0123456789x!", GameState.bonusFont),
                                        bonusTextY + textOffset - slide);
                            } else {
                                GameUtils.drawText(graphics,
                                        new StringBuffer().append("x").append(multiplier).toString(), "0123456789x!",
                                        GameState.bonusFont,
                                        bonusTextX - GameUtils.textWidth("x3", "0123456789x!", GameState.bonusFont),
                                        bonusTextY + textOffset);
                            }
                            textOffset += lineHeight - slide;
                        } else {
                            GameUtils.drawText(graphics,
                                    new StringBuffer().append("x").append(GameState.stepBonus).toString(),
                                    "0123456789x!", GameState.bonusFont,
                                    bonusTextX - GameUtils.textWidth(
                                            new StringBuffer().append("x").append(GameState.stepBonus).toString(),
                                            "0123456789x!", GameState.bonusFont),
                                    bonusTextY);
                        }
                        break;
                    case 81:
                        textId = 116;
                        break;
                    case 90:
                        textId = 119;
                        break;
                    case 99:
                        textId = 123;
                        break;
                    case 108:
                        textId = 121;
                        break;
                    case 117:
                        textId = 122;
                        break;
                    case 126:
                        textId = 124;
                        break;
                    case 135:
                        textId = 120;
                        break;
                    default:
                        break;
                }
                if (show != 0) {
                    icons = GameState.push(textId, GameState.push(type, icons));
                }
            } while (read != effects[1]);
            // More than one pair means two or more icons, which are shown without text.
            if (GameState.size(icons) > 2) {
                int count = GameState.size(icons) / 2;
                int column = 0;
                int left = (lastWidthScreen - GameState.iconSprite.width * count) / 2;
                int top = (lastHeightScreen - GameState.iconSprite.height) / 2;
                GameState.drawPanel(graphics, GameState.panelImage, left, top, GameState.iconSprite.width * count,
                        GameState.iconSprite.height);
                while (!GameState.isEmpty(icons)) {
                    int type = GameState.pop(icons);
                    GameState.pop(icons);
                    // The icon frame is type / 9 - 1, so type 9 uses frame 0 and type 135 frame
                    // 14.
                    int iconFrame = type / 9;
                    int x = left + GameState.iconSprite.width * column;
                    GameState.iconSprite.draw(graphics, iconFrame - 1, x, top);
                    column++;
                }
                return;
            }
            if (!GameState.isEmpty(icons)) {
                int type = GameState.pop(icons);
                int textId = GameState.pop(icons);
                int iconFrame = type / 9;
                int textWidth = GameUtils.getText().measureId(textId);
                int left = (lastWidthScreen - GameState.iconSprite.width - textWidth) / 2;
                int top = (lastHeightScreen - GameState.iconSprite.height) / 2;
                GameState.drawPanel(graphics, GameState.panelImage, left, top, GameState.iconSprite.width + textWidth,
                        GameState.iconSprite.height);
                GameUtils.getText().drawId(graphics, textId, left, top, textWidth, GameUtils.getText().lineHeight(), 0,
                        false);
                GameState.iconSprite.draw(graphics, iconFrame - 1, left + textWidth, top);
            }
        }
    }

    private void drawShot(Graphics graphics) {
        // pathCoords holds screen points, so toWorld only supplies the depth tier, which picks the
        // shot size used to centre the ball. Nothing is drawn after landing, while flyTicks is
        // above 0.
        if (GameState.flyTicks == 0 && GameState.pathCoords.length > GameState.pathCursor) {
            int[] pos;
            switch ((pos = toWorld(GameState.pathCoords[GameState.pathCursor],
                    GameState.pathCoords[GameState.pathCursor + 1]))[2]) {
                case 0:
                    pos[0] = GameState.pathCoords[GameState.pathCursor] - GameState.shotW0 / 2;
                    pos[1] = GameState.pathCoords[GameState.pathCursor + 1] - GameState.shotH0 / 2;
                    break;
                case 1:
                    pos[0] = GameState.pathCoords[GameState.pathCursor] - GameState.shotW1 / 2;
                    pos[1] = GameState.pathCoords[GameState.pathCursor + 1] - GameState.shotH1 / 2;
                    break;
                case 2:
                    pos[0] = GameState.pathCoords[GameState.pathCursor] - GameState.shotW2 / 2;
                    pos[1] = GameState.pathCoords[GameState.pathCursor + 1] - GameState.shotH2 / 2;
                    break;
                case 3:
                    pos[0] = GameState.pathCoords[GameState.pathCursor] - GameState.shotW3 / 2;
                    pos[1] = GameState.pathCoords[GameState.pathCursor + 1] - GameState.shotH3 / 2;
                    break;
                default:
                    break;
            }
            GameState.drawBall(graphics, pos[0], pos[1], GameState.shotColor, 1, pos[2]);
        }
    }

    /**
     * Maps board coordinates to the tilted screen view.
     *
     * @return {x, y, depthTier}; depthTier selects the ball sprite size.
     */
    private int[] toScreen(int x, int y) {
        // The depth tier splits 12 cell heights below fieldTop into quarters: tier 3 for the top
        // quarter and anything above, then 2 and 1, and 0 for the last quarter and below. With
        // cellHeight 20 the depth is 240, and y = fieldTop + 130 falls in the third quarter, tier
        // 1.
        int[] result = new int[3];
        if (is3D) {
            int fieldDepth = 12 * GameState.cellHeight;
            if (y < GameState.fieldTop + fieldDepth / 4) {
                result[2] = 3;
            } else if (GameState.fieldTop + fieldDepth / 4 <= y && y < GameState.fieldTop + fieldDepth / 2) {
                result[2] = 2;
            } else if (GameState.fieldTop + fieldDepth / 2 <= y && y < GameState.fieldTop + fieldDepth * 3 / 4) {
                result[2] = 1;
            } else {
                result[2] = 0;
            }
            int centerX = GameState.fieldLeft + GameState.fieldWidth / 2;
            int depth = y - GameState.fieldTop;
            int offsetX = x - centerX;
            int halfWidth = GameState.fieldWidth / 2;
            // x is scaled around the field centre by the perspective half-width at this depth over
            // the real half-width, so a point on the field edge lands exactly that perspective
            // half-width from the centre; y is only compressed by the tilt.
            result[0] = offsetX * (((depth << 12) - perspOffset) / perspScale) / halfWidth + centerX;
            result[1] = y * GameUtils.cos(angle3D) / 65670;
        } else {
            result[0] = x;
            result[1] = y;
            result[2] = 2;
        }
        return result;
    }

    /**
     * Maps screen coordinates back to the board (inverse of toScreen).
     */
    private int[] toWorld(int x, int y) {
        int[] result = new int[3];
        if (is3D) {
            int centerX = GameState.fieldLeft + GameState.fieldWidth / 2;
            // Undoes toScreen in reverse order: y is stretched back first because the perspective
            // factor depends on board depth, then x is unscaled with that factor. The result is
            // nudged one unit down and one unit away from the centre, and the tier uses the same
            // quarters as toScreen.
            int worldY = y * 65670 / GameUtils.cos(angle3D) + 1;
            int worldX = (x - centerX) * (GameState.fieldWidth / 2)
                    / (((worldY - GameState.fieldTop << 12) - perspOffset) / perspScale) + centerX;
            if (x > centerX) {
                worldX++;
            } else {
                worldX--;
            }
            result[0] = worldX;
            result[1] = worldY;
            int fieldDepth = 12 * GameState.cellHeight;
            if (worldY < GameState.fieldTop + fieldDepth / 4) {
                result[2] = 3;
            } else if (GameState.fieldTop + fieldDepth / 4 <= worldY && worldY < GameState.fieldTop + fieldDepth / 2) {
                result[2] = 2;
            } else if (GameState.fieldTop + fieldDepth / 2 <= worldY
                    && worldY < GameState.fieldTop + fieldDepth * 3 / 4) {
                result[2] = 1;
            } else {
                result[2] = 0;
            }
        } else {
            result[0] = x;
            result[1] = y;
            result[2] = 2;
        }
        return result;
    }
}
