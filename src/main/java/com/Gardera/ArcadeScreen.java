/*
 * Runs an endless bubble-shooter mode in which coloured cells are fired from a cannon into a hex
 * grid of 9 columns and 13 rows that a clock pushes down one row at a time. loadResources builds
 * the mode over 31 calls and ends by calling layout. After that, tick advances the game and
 * paintFrame draws it in a faked perspective. Most shared state sits in static BubbleGame fields:
 * cell values and states, traced routes, the pixel path of the flying shot, and the score.
 * traceShot, tick, popMatches and paintFrame all read and write those fields. gameState runs
 * countdown 3, then aiming 0 and flight 1 in turns, then game over 2. tick sets nextState and
 * returns 1, and applyNextState copies it across. save and load must keep the same field order.
 */
package com.Gardera;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArcadeScreen implements Screen {
    /**
     * Text ids for the loading tip; step 0 of loadResources indexes this table with randomInt(0,
     * 3).
     */
    private static final int[] TIP_TEXT_IDS = {99, 100, 101, 102};
    /**
     * Colours in play for each difficulty level. A fresh game starts with entry 0, and tick copies
     * the entry for the current level into BubbleGame.colorCount each time a new top row lands.
     */
    private static final int[] COLOR_COUNTS = {5, 5, 5, 6, 7, 7};
    /**
     * totalPopped needed for each level; the tables are indexed by difficulty, 0 to 5.
     */
    private static final int[] LEVEL_THRESHOLDS = {40, 90, 155, 270, 410, -1};
    /**
     * Percent chance, per difficulty, that a row which already received one special cell gets a
     * second one in a different slot. generateNextRow compares randomInt(0, 100) against it.
     */
    private static final int[] SECOND_SPECIAL_CHANCE = {10, 15, 30, 30, 30, 40};
    /**
     * Percent chance, per difficulty, that a freshly generated row gets any special cell at all.
     */
    private static final int[] SPECIAL_CHANCE = {35, 35, 40, 40, 45, 50};
    /**
     * Width of the roll band just above the stone band that yields a high effect code (9 times 10
     * to 15). Rolls past both bands yield a low code (9 times 1 to 9).
     */
    private static final int[] HIGH_SPECIAL_CHANCE = {20, 25, 30, 35, 35, 35};
    /**
     * Width of the roll band starting at 0 that turns the special slot into a stone (value 7). At
     * difficulty 0 the band is empty, so no stones appear.
     */
    private static final int[] STONE_CHANCE = {0, 5, 20, 20, 20, 20};
    /**
     * Ticks between row drops for each difficulty. Slow scroll halves the rate and fast scroll
     * doubles it, but only outside the 18-tick slide at the end of each interval.
     */
    private static final int[] DROP_INTERVALS = {420, 350, 308, 280, 210, 140};
    /**
     * Horizontal offset of even rows, half a bubble width, set in loadResources step 2.
     * layoutCells adds it to rows 0, 2, 4 and so on, and boardWidth includes it.
     */
    private int rowShift;
    /**
     * Colour shown in the queue. enter promotes it to BubbleGame.currentColor after each shot and
     * picks a replacement that is still present on the board.
     */
    private int nextColor;
    /**
     * Eighteen screen points per column, indexed [column][frame][x or y], built by layout. Frames
     * 0 to 5 slide the incoming row in, 6 to 11 shake it, and 12 to 17 carry it onto the top-row
     * cells.
     */
    private int[][][] nextRowFrames;
    /**
     * Index into nextRowFrames for the incoming-row animation. It is 0 when idle, and paintFrame
     * draws the row only while it is above 0.
     */
    private int rowSlideFrame;
    /**
     * Cleared when the grid shifts down at shiftInterval - 1 and set again when the new row lands,
     * so the shift runs only once per interval.
     */
    private boolean canDrop;
    /**
     * Pixel amplitude shared by the row shake and the cannon recoil: one percent of the smaller
     * screen side, so a 240 by 320 screen gives 2.
     */
    private int shakeOffset;
    private SpriteSheet housingSprite;
    private SpriteSheet cannonSprite;
    private Image[] housingImages;
    private int shooterX;
    private int shooterY;
    private Image holderImage;
    private int holderX;
    private int holderY;
    private int blinkCounter;
    /**
     * The waiting bubble's position relative to the cannon point. It drifts around
     * nextBubbleTrack[9] and snaps back to that point when a reload ends.
     */
    private int loadedBubbleX;
    private int loadedBubbleY;
    /**
     * Reload animation frame: 0 when idle, 1 to 9 while the two bubbles move along their tracks.
     * tick refuses to fire while it is nonzero.
     */
    private int reloadFrame;
    /**
     * Largest distance, in pixels, that the waiting bubble may drift from its rest point on either
     * axis.
     */
    private int wobbleRange;
    /**
     * Ten points relative to the cannon, running from housing anchor 0 to anchor 4. The queued
     * colour slides along them during a reload.
     */
    private int[][] currentBubbleTrack;
    /**
     * Ten points from housing anchor 4 to anchor 7. Point 9 is the loaded position, which layout
     * also uses to place the shooter origin for traced shots.
     */
    private int[][] nextBubbleTrack;
    /**
     * Besides starting the reload in paintFrame, it blocks firing in state 0 until paintFrame has
     * consumed it.
     */
    private boolean reloadRequested;
    /**
     * Last cannon frame index. Aim angles 55 to 125 map linearly onto frames 0 to this value.
     */
    private int cannonFrameMax;
    private int cannonFrame;
    private int cannonOffsetX;
    private int cannonOffsetY;
    /**
     * Recoil counter: 1 and 2 on the two frames the cannon is pushed back, otherwise 0.
     */
    private int shakeFrames;
    private boolean shakeRequested;
    private Image[] boardImages;
    private SpriteSheet boardSprite;
    private int boardSpriteX;
    private int boardSpriteY;
    private int gridAnchorX;
    private int gridAnchorY;
    private BitmapFont textFont;
    private int screenWidth;
    private int screenHeight;
    /**
     * 0 waiting to fire, 1 shot moving, 2 rows being wiped after a loss, 3 start countdown. The
     * value selects the branch in layout, enter, tick and paintFrame.
     */
    private int gameState;
    /**
     * State requested by tick. It takes effect only when applyNextState copies it into gameState.
     */
    private int nextState;
    /**
     * True when loadResources ran in mode 1. enter then skips the colour hand-over once, and
     * applyNextState clears it.
     */
    private boolean resumed;
    /**
     * Set when step 28 loads record 2 in mode 3. Like resumed, it makes the next enter keep the
     * current colours, and applyNextState clears it.
     */
    private boolean recordLoaded;
    /**
     * Once set, every tick returns 25. It is cleared only by loadResources step 0 and by dispose.
     */
    private boolean pauseRequested;
    /**
     * Step counter for loadResources, 0 to 30. It returns to 0 when loading completes, so a later
     * load starts from the beginning.
     */
    private int initStep;
    /**
     * Cells beside popped ones, kept for the hanging check in popMatches. It is null between pops,
     * and null is how popMatches knows to zero its counters on the next pop.
     */
    private int[] floatingQueue;
    private int playerSlot;
    private int keyCode;
    private int lastKeyCode;
    private int lastKeyTick;
    /**
     * When true, each aim key press turns the cannon 3 degrees instead of 1.
     */
    private boolean rapidTap;
    private boolean idle;
    private int pendingAction;
    /**
     * Ticks into the start countdown. Passing 42, or a fire press that jumps it to 43, starts
     * play.
     */
    private int countdownTicks;
    private int countdownX;
    private int countdownY;
    /**
     * Ticks since the loss. paintFrame uses it to slide all cells down 4 pixels per tick and to
     * wipe rows.
     */
    private int gameOverTicks;
    /**
     * Row being wiped on the game-over screen, counting down from 13. Reaching -1 lets tick end
     * the screen.
     */
    private int clearRow;
    /**
     * Scratch queue of cell indexes near the traced line. traceShot rebuilds it for every segment.
     */
    private int[] pathCells;
    /**
     * Only the initializer assigns this field, so the perspective branches always run. The other
     * branches would lay out a flat board at 20, 20.
     */
    private boolean perspective = true;
    /**
     * Tilt angle passed to GameUtil.cos by layout, toScreen and toBoard to compress and restore
     * vertical board distances.
     */
    private int horizonAngle = 62;
    /**
     * Slope of a linear map from depth to projected half-row width, scaled by 4096 and set in
     * loadResources step 2.
     */
    private int perspSlope;
    /**
     * Intercept of the same map: minus farRowWidth times perspSlope, so depth 0 maps back to
     * farRowWidth.
     */
    private int perspOffset;
    private SpriteSheet levelSprite;
    private int levelX;
    private int levelY;
    /**
     * Cells popped in the current pop whose value is below 9. Their sum with specialPopCount is
     * shown as the flash text and added to totalPopped.
     */
    private int plainPopCount;
    /**
     * Running count of all popped and dropped cells. difficulty maps it to a level, and dispose
     * reports it on the result screen.
     */
    private int totalPopped;
    /**
     * Cells popped in the current pop whose value is 9 or more, meaning they carried an effect
     * code.
     */
    private int specialPopCount;
    /**
     * -1 when no pop total is on screen. Otherwise it counts 0 to 28: drawn plain until 20, then
     * clipped away until 28.
     */
    private int flashTimer;
    private int flashX;
    private int flashY;
    private int scoreX;
    private int scoreY;
    private int timeX;
    /**
     * Ticks spent aiming or in flight. It is drawn as the game clock, and a value of 0 makes enter
     * treat the entry as the first of a fresh game.
     */
    private int tickCount;
    /**
     * Right edge used to right-align multiplier labels.
     */
    private int multiplierRight;
    private int multiplierY;
    /**
     * Active effects as triples (code, age, cell) in a BubbleGame queue. popMatches adds them,
     * tick ages and removes them, and drawEffects reads the array in place.
     */
    private int[] effectQueue;
    private boolean longAim;
    private boolean fastScroll;
    private boolean slowScroll;
    private boolean autoAim;
    private boolean reversedControls;
    /**
     * 0 when no forced drop is running. Otherwise tick adds it to shiftInterval - 20 and raises it
     * by one per tick, so the clock races to the next row.
     */
    private int extraDrops;
    /**
     * Forced drops still owed. Effect 135 adds one, and each forced drop that completes removes
     * one and starts the next if any remain.
     */
    private int pendingDrops;
    private boolean blinkColors;
    private boolean hiddenColors;
    /**
     * Degrees per tick of the automatic swing, +6 or -6, reversed at the 55 and 125 limits.
     */
    private int aimStep;
    /**
     * Angles already fired by auto-aim, at most ten entries, with -1 marking a free slot. Auto-aim
     * will not fire twice at the same angle until effect 126 starts again.
     */
    private int[] recentAngles;
    private int recentAngleCount;
    /**
     * Gates the whole row-drop clock in tick; only the initializer assigns it.
     */
    private boolean dropEnabled = true;

    public final void onKeyPressed(int key) {
        // a repeated press of the same key within a few frames turns faster
        if (lastKeyCode == key && MainCanvas.frameCounter - lastKeyTick < 4) {
            // For example, presses of one key on frames 100 and 103 set rapidTap, because 3 is
            // under 4. A further press on frame 108 clears it again.
            rapidTap = true;
        } else {
            rapidTap = false;
        }
        lastKeyCode = key;
        lastKeyTick = MainCanvas.frameCounter;
    }

    public final void onKeyReleased(int key) {}

    /**
     * Places the board and HUD for a screen size, then rebuilds everything derived from the board
     * position: cell positions, the incoming-row frames and the traced routes. Board Y values are
     * kept in board space, multiplied by 65670 / cos(horizonAngle), so that toScreen can squeeze
     * them back onto the sprite.
     */
    public final void layout(int width, int height, int margin) {
        this.screenWidth = width;
        this.screenHeight = height;
        // The board sprite starts centred on both axes.
        boardSpriteX = (this.screenWidth - boardSprite.width) / 2;
        boardSpriteY = (this.screenHeight - boardSprite.height) / 2;
        // When the centred sprite leaves more than a pixel below it, it is pushed down to overhang
        // the bottom by one pixel. A 280-pixel sprite on a 320-pixel screen centres at 20, then
        // moves to 41. Otherwise it is pulled down only when anchor 24 would sit above the top
        // edge, which puts that anchor exactly on the edge.
        if (boardSpriteY + boardSprite.height + 1 < this.screenHeight) {
            boardSpriteY = this.screenHeight - boardSprite.height + 1;
        } else {
            if (boardSpriteY + boardSprite.anchors[24][5] < 0) {
                boardSpriteY = -boardSprite.anchors[24][5];
            }
        }
        if (!perspective) {
            boardSpriteX = 20;
            boardSpriteY = 20;
        }
        levelX = GameUtil.getTopMargin();
        levelY = GameUtil.getRightMargin();
        // This leaves room for the six digits formatNumber produces for the score.
        scoreX = this.screenWidth - GameUtil.getRightMargin()
                - 6 * GameUtil.textImageWidth("0", "0123456789:/", BubbleGame.scoreDigitsImage);
        scoreY = GameUtil.getTopMargin();
        multiplierRight = this.screenWidth - GameUtil.getRightMargin();
        int fontHeight = GameUtil.imageHeight(BubbleGame.scoreDigitsImage);
        GameUtil.getTopMargin();
        // The multiplier labels start two pixels below the line of score digits.
        multiplierY = fontHeight + 2;
        int leftMargin = GameUtil.getLeftMargin();
        GameUtil.getRightMargin();
        timeX = leftMargin + 2;
        GameUtil.getTopMargin();
        GameUtil.imageHeight(BubbleGame.scoreDigitsImage);
        // The cannon point is board anchor 23. paintFrame draws the housing, cannon, holder and
        // bubbles relative to it.
        BubbleGame.cannonX = boardSprite.anchors[23][4] + boardSpriteX;
        BubbleGame.cannonY = boardSprite.anchors[23][5] + boardSpriteY;
        // The old origin is kept so that a shot in flight can be moved by the same amount further
        // down.
        int oldBoardX = BubbleGame.boardX;
        int oldBoardY = BubbleGame.boardY;
        // Anchor 21 gives the grid's horizontal centre and top edge, so half the board width is
        // subtracted to get the left edge.
        BubbleGame.boardX = boardSpriteX + gridAnchorX - BubbleGame.boardWidth / 2;
        BubbleGame.boardY = boardSpriteY + gridAnchorY;
        // The shooter origin is the centre of the loaded bubble: the cannon point plus the last
        // point of nextBubbleTrack plus half a bubble sprite. traceShot starts every aim and every
        // fired route here.
        shooterX = BubbleGame.cannonX + nextBubbleTrack[9][0] + BubbleGame.bubbles.frameWidth(0) / 2;
        shooterY = BubbleGame.cannonY + nextBubbleTrack[9][1] + BubbleGame.bubbles.frameWidth(0) / 2;
        // boardY and shooterY move into board space here. toScreen multiplies by cos(horizonAngle)
        // / 65670, so drawing brings both back to the sprite's own rows.
        BubbleGame.boardY = BubbleGame.boardY * 65670 / GameUtil.cos(horizonAngle);
        shooterY = shooterY * 65670 / GameUtil.cos(horizonAngle);
        BubbleGame.areaX = BubbleGame.boardX;
        BubbleGame.areaY = BubbleGame.boardY;
        // cellPositions derive from boardX and boardY, so they must be recomputed before the row
        // frames below read them.
        layoutCells();
        shakeOffset = (this.screenWidth < this.screenHeight ? this.screenWidth : this.screenHeight) / 100;
        // slide-in path of the incoming row and its shake frames
        for (int column = 0; column < 9; column++) {
            // Frame 0 is board anchor 2c + 3 and frame 5 is anchor 2c + 4; frames 1 to 4 sit at
            // fifths between them. With anchors at x 10 and 30, the x values run 10, 14, 18, 22,
            // 26, 30.
            nextRowFrames[column][0][0] = boardSpriteX + boardSprite.anchors[(column << 1) + 3][4];
            nextRowFrames[column][0][1] = boardSpriteY + boardSprite.anchors[(column << 1) + 3][5];
            nextRowFrames[column][5][0] = boardSpriteX + boardSprite.anchors[(column << 1) + 4][4];
            nextRowFrames[column][5][1] = boardSpriteY + boardSprite.anchors[(column << 1) + 4][5];
            for (int frame = 1; frame < 5; frame++) {
                nextRowFrames[column][frame][0] = nextRowFrames[column][0][0]
                        + (nextRowFrames[column][5][0] - nextRowFrames[column][0][0]) * frame / 5;
                nextRowFrames[column][frame][1] = nextRowFrames[column][0][1]
                        + (nextRowFrames[column][5][1] - nextRowFrames[column][0][1]) * frame / 5;
            }
        }
        // Frames 12 to 17 carry the row from anchor 2c + 4 onto its top-row cell. The target goes
        // through toScreen because cellPositions are in board space while these frames are drawn
        // directly.
        for (int column = 0; column < 9; column++) {
            int[] target = toScreen(BubbleGame.cellPositions[column][0], BubbleGame.cellPositions[column][1]);
            nextRowFrames[column][12][0] = boardSpriteX + boardSprite.anchors[(column << 1) + 4][4];
            nextRowFrames[column][12][1] = boardSpriteY + boardSprite.anchors[(column << 1) + 4][5];
            nextRowFrames[column][17][0] = target[0];
            nextRowFrames[column][17][1] = target[1];
            for (int frame = 13; frame < 17; frame++) {
                nextRowFrames[column][frame][0] = nextRowFrames[column][12][0]
                        + (nextRowFrames[column][17][0] - nextRowFrames[column][12][0]) * (frame - 12) / 5;
                nextRowFrames[column][frame][1] = nextRowFrames[column][12][1]
                        + (nextRowFrames[column][17][1] - nextRowFrames[column][12][1]) * (frame - 12) / 5;
            }
        }
        // Frames 6 to 11 jitter around frame 5 on x only: +shakeOffset on even frames and
        // -shakeOffset on odd ones.
        for (int column = 0; column < 9; column++) {
            for (int frame = 6; frame < 12; frame++) {
                nextRowFrames[column][frame][0] = nextRowFrames[column][5][0]
                        + (frame % 2 == 0 ? shakeOffset : -shakeOffset);
                nextRowFrames[column][frame][1] = nextRowFrames[column][5][1];
            }
        }
        switch (gameState) {
            case 0:
                break;
            case 1:
                {
                    // A shot in flight is retraced from its current point, moved by however far
                    // the board origin shifted, along its current segment angle. The aim preview
                    // is then retraced from the new shooter point.
                    int[] board = toBoard(BubbleGame.pathCoords[BubbleGame.pathIndex] + (BubbleGame.boardX - oldBoardX),
                            BubbleGame.pathCoords[BubbleGame.pathIndex + 1] + (BubbleGame.boardY - oldBoardY));
                    int angle = BubbleGame.aimRoutes[0][BubbleGame.routeSegment[0]][2];
                    traceShot(0, board[0], board[1], angle);
                    traceShot(1, shooterX, shooterY, BubbleGame.aimAngle);
                    BubbleGame.pathIndex = 0;
                }
            // Case 1 has no break, so it also returns here. States 1 and 2 therefore skip the
            // retraces at the bottom, which would restart path 0 at the cannon.
            default:
                return;
            case 3:
                {
                    // The countdown panel is a centred square a quarter of the smaller side, 60
                    // pixels on a 240 by 320 screen. The digit is centred on the screen inside it.
                    int size = (this.screenWidth > this.screenHeight ? this.screenHeight : this.screenWidth) * 25 / 100;
                    countdownX = (this.screenWidth - GameUtil.textImageWidth("0", "0123456789x!", BubbleGame.bonusDigitsImage)) / 2;
                    countdownY = (this.screenHeight - GameUtil.imageHeight(BubbleGame.bonusDigitsImage)) / 2;
                    BubbleGame.createPanel((this.screenWidth - size) / 2, (this.screenHeight - size) / 2, size,
                            size, false);
                    break;
                }
        }
        // In states 0 and 3 both routes restart from the shooter at the current aim angle.
        traceShot(0, shooterX, shooterY, BubbleGame.aimAngle);
        traceShot(1, shooterX, shooterY, BubbleGame.aimAngle);
        BubbleGame.pathIndex = 0;
    }

    public final void onSuspendResume(int event) {
        // Only event 1 has an effect. The pause itself happens on the next tick, which returns 25.
        if (event == 1) {
            pauseRequested = true;
        }
    }

    public final int getRecordId() {
        return 12;
    }

    /**
     * Fields are read in exactly the order save writes them, so a field added to one
     * must be added to the other at the same point. Any exception returns false, possibly after
     * some fields were already overwritten.
     */
    public final boolean load(DataInputStream stream) {
        try {
            shakeFrames = stream.readByte();
            shakeRequested = stream.readBoolean();
            gameState = stream.readByte();
            nextState = stream.readByte();
            byte floatingLength;
            // A length of 0 leaves floatingQueue as it was, neither null nor emptied. The same
            // holds for the other length-prefixed arrays below.
            if ((floatingLength = stream.readByte()) != 0) {
                floatingQueue = new int[floatingLength];
                for (int i = 0; i < floatingQueue.length; i++) {
                    floatingQueue[i] = stream.readByte();
                }
            }
            plainPopCount = stream.readShort();
            totalPopped = stream.readShort();
            specialPopCount = stream.readShort();
            flashTimer = stream.readShort();
            tickCount = stream.readShort();
            byte effectLength;
            if ((effectLength = stream.readByte()) != 0) {
                effectQueue = new int[effectLength];
                for (int i = 0; i < effectQueue.length; i++) {
                    effectQueue[i] = stream.readShort();
                }
            }
            longAim = stream.readBoolean();
            fastScroll = stream.readBoolean();
            slowScroll = stream.readBoolean();
            autoAim = stream.readBoolean();
            reversedControls = stream.readBoolean();
            hiddenColors = stream.readBoolean();
            blinkColors = stream.readBoolean();
            extraDrops = stream.readByte();
            aimStep = stream.readByte();
            pendingDrops = stream.readByte();
            reloadFrame = stream.readShort();
            reloadRequested = stream.readBoolean();
            rowSlideFrame = stream.readShort();
            shakeOffset = stream.readShort();
            nextColor = stream.readShort();
            canDrop = stream.readBoolean();
            // The stored count drives the loop. cellValues and cellStates are written in place, so
            // they must already be at least that long.
            BubbleGame.cellCount = stream.readByte();
            for (int i = 0; i < BubbleGame.cellCount; i++) {
                BubbleGame.cellValues[i] = stream.readShort();
                BubbleGame.cellStates[i] = stream.readByte();
            }
            byte colorLength;
            if ((colorLength = stream.readByte()) != 0) {
                BubbleGame.colorCounts = new int[colorLength];
                for (int i = 0; i < BubbleGame.colorCounts.length; i++) {
                    BubbleGame.colorCounts[i] = stream.readByte();
                }
            }
            BubbleGame.setScore(stream.readInt());
            BubbleGame.scoreMultiplier = stream.readShort();
            BubbleGame.bonusMultiplier = stream.readShort();
            BubbleGame.shiftInterval = stream.readShort();
            BubbleGame.shiftTimer = stream.readShort();
            BubbleGame.popTimer = stream.readShort();
            BubbleGame.aimAngle = stream.readShort();
            BubbleGame.currentColor = stream.readShort();
            byte rowLength;
            if ((rowLength = stream.readByte()) != 0) {
                // Only slot 0 of each next-row entry is stored, so the second slot of every entry
                // starts at zero.
                BubbleGame.nextRow = new int[rowLength][2];
                for (int i = 0; i < BubbleGame.nextRow.length; i++) {
                    BubbleGame.nextRow[i][0] = stream.readByte();
                }
            }
            // The saved flight point is in board coordinates from toBoard, so path 0 restarts
            // there along the saved angle. The aim preview uses shooterX and shooterY as they are
            // when load runs.
            short shotX = stream.readShort();
            short shotY = stream.readShort();
            short shotAngle = stream.readShort();
            traceShot(1, shooterX, shooterY, BubbleGame.aimAngle);
            traceShot(0, shotX, shotY, shotAngle);
            BubbleGame.pathIndex = 0;
            // Angles 55 to 125 spread over the 70-degree range. With cannonFrameMax 26, aim 90
            // gives 35 * 26 / 70 = 13.
            cannonFrame = (BubbleGame.aimAngle - 55) * cannonFrameMax / 70;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean save(DataOutputStream stream) {
        try {
            // A save during the countdown stores state 0, and the live gameState changes too, so a
            // resumed game skips the countdown.
            if (gameState == 3) {
                gameState = 0;
            }
            stream.writeByte(shakeFrames);
            stream.writeBoolean(shakeRequested);
            stream.writeByte(gameState);
            stream.writeByte(nextState);
            // A null queue is written as length 0, which load reads back as leaving its queue
            // untouched.
            if (floatingQueue == null) {
                stream.writeByte(0);
            } else {
                stream.writeByte(floatingQueue.length);
                for (int i = 0; i < floatingQueue.length; i++) {
                    stream.writeByte(floatingQueue[i]);
                }
            }
            stream.writeShort(plainPopCount);
            stream.writeShort(totalPopped);
            stream.writeShort(specialPopCount);
            stream.writeShort(flashTimer);
            stream.writeShort(tickCount);
            if (effectQueue == null) {
                stream.writeByte(0);
            } else {
                stream.writeByte(effectQueue.length);
                for (int i = 0; i < effectQueue.length; i++) {
                    stream.writeShort(effectQueue[i]);
                }
            }
            stream.writeBoolean(longAim);
            stream.writeBoolean(fastScroll);
            stream.writeBoolean(slowScroll);
            stream.writeBoolean(autoAim);
            stream.writeBoolean(reversedControls);
            stream.writeBoolean(hiddenColors);
            stream.writeBoolean(blinkColors);
            stream.writeByte(extraDrops);
            stream.writeByte(aimStep);
            stream.writeByte(pendingDrops);
            stream.writeShort(reloadFrame);
            stream.writeBoolean(reloadRequested);
            stream.writeShort(rowSlideFrame);
            stream.writeShort(shakeOffset);
            stream.writeShort(nextColor);
            stream.writeBoolean(canDrop);
            // Each cell is written as a short value followed by a byte state, for cellCount cells
            // from index 0.
            stream.writeByte(BubbleGame.cellCount);
            for (int i = 0; i < BubbleGame.cellCount; i++) {
                stream.writeShort(BubbleGame.cellValues[i]);
                stream.writeByte(BubbleGame.cellStates[i]);
            }
            if (BubbleGame.colorCounts == null) {
                stream.writeByte(0);
            } else {
                stream.writeByte(BubbleGame.colorCounts.length);
                for (int i = 0; i < BubbleGame.colorCounts.length; i++) {
                    stream.writeByte(BubbleGame.colorCounts[i]);
                }
            }
            stream.writeInt(BubbleGame.getScore());
            stream.writeShort(BubbleGame.scoreMultiplier);
            stream.writeShort(BubbleGame.bonusMultiplier);
            stream.writeShort(BubbleGame.shiftInterval);
            stream.writeShort(BubbleGame.shiftTimer);
            stream.writeShort(BubbleGame.popTimer);
            stream.writeShort(BubbleGame.aimAngle);
            stream.writeShort(BubbleGame.currentColor);
            if (BubbleGame.nextRow == null) {
                stream.writeByte(0);
            } else {
                stream.writeByte(BubbleGame.nextRow.length);
                for (int i = 0; i < BubbleGame.nextRow.length; i++) {
                    stream.writeByte(BubbleGame.nextRow[i][0]);
                }
            }
            // The flying shot is saved as its board position and the angle of its current segment.
            // load retraces path 0 from there, so earlier bounces are not kept.
            int[] board = toBoard(BubbleGame.pathCoords[BubbleGame.pathIndex],
                    BubbleGame.pathCoords[BubbleGame.pathIndex + 1]);
            int angle = BubbleGame.aimRoutes[0][BubbleGame.routeSegment[0]][2];
            stream.writeShort(board[0]);
            stream.writeShort(board[1]);
            stream.writeShort(angle);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This is called repeatedly while loading, one step per call. It returns 2 to be called again
     * and 3 after step 30. Only even steps do work, and their order matters: 4 allocates
     * boardImages before 6 and 8 fill it. Step 8 builds boardSprite and nextRowFrames, which
     * layout uses. Step 18 hands housingImages to housingSprite, whose frames steps 20
     * and 24 read. Mode 1 resumes a saved game and skips the fresh-game setup.
     */
    public final int loadResources(int mode) {
        GameUtil.useRootViewport(0);
        // Mode 1 resumes a saved game. Mode 3 additionally loads record 2 at step 28. Any other
        // mode builds a fresh game.
        resumed = mode == 1;
        switch (initStep) {
            case 0:
                {
                    GameFlow.showMessage(1, 30, BitmapFont.getText(TIP_TEXT_IDS[GameUtil.randomInt(0, 3)]));
                    // 100 is the baseline hitTolerance. traceShot narrows it to 50 or 60 and
                    // widens it to 110 for particular tests, then restores 100.
                    BubbleGame.hitTolerance = 100;
                    this.textFont = GameUtil.getFont();
                    pauseRequested = false;
                    BubbleGame.pathStepCount = 20;
                    pendingAction = -1;
                    HighScores.activeScene = this;
                    // The player slot owning the game in progress is recorded here. dispose clears
                    // it to -1 when the game ends in a loss.
                    HighScores.savedGamePlayer[0] = HighScores.currentPlayer;
                    playerSlot = HighScores.currentPlayer;
                    // Only a fresh game resets score, effects and timers. A resumed game keeps
                    // what load read.
                    if (!resumed) {
                        effectQueue = BubbleGame.createQueue();
                        BubbleGame.scoreMultiplier = 1;
                        BubbleGame.bonusMultiplier = 0;
                        longAim = false;
                        fastScroll = false;
                        slowScroll = false;
                        autoAim = false;
                        reversedControls = false;
                        blinkColors = false;
                        hiddenColors = false;
                        BubbleGame.shiftInterval = DROP_INTERVALS[0];
                        totalPopped = 0;
                        BubbleGame.shiftTimer = 0;
                        pendingDrops = 0;
                        flashTimer = -1;
                        gameOverTicks = 0;
                        // The game-over wipe in paintFrame counts rows down from 13.
                        clearRow = 13;
                        BubbleGame.setScore(0);
                        // Play opens with the countdown. nextState is set to match so that
                        // applyNextState keeps state 3.
                        gameState = 3;
                        countdownTicks = 0;
                        nextState = gameState;
                        BubbleGame.colorCount = COLOR_COUNTS[0];
                        tickCount = 0;
                        rowSlideFrame = 0;
                        canDrop = true;
                        blinkCounter = 0;
                        reloadFrame = 0;
                        shakeFrames = 0;
                        extraDrops = 0;
                        aimStep = 6;
                        reloadRequested = false;
                        shakeRequested = false;
                        // -1 marks a free slot; aim angles are never negative, so no real angle
                        // matches it.
                        recentAngles = new int[10];
                        recentAngleCount = 0;
                        for (int i = 0; i < recentAngles.length; i++) {
                            recentAngles[i] = -1;
                        }
                        // 90 points straight up, which matches the middle cannon frame chosen in
                        // step 24.
                        BubbleGame.setAimAngle(90);
                    }
                    break;
                }
            case 2:
                {
                    BubbleGame.loadSprites(resumed);
                    this.rowShift = BubbleGame.bubbleW / 2;
                    if (!resumed) {
                        // A fresh game builds its grid and first incoming row here. A resumed game
                        // already has them from load.
                        BubbleGame.generateBoard(13, 9, 27);
                        generateNextRow();
                    }
                    // Cell positions use boardX and boardY as they stand now. layout recomputes
                    // them at step 30 once the board is placed.
                    layoutCells();
                    int farWidth = BubbleGame.bubbles4.frameWidth(0);
                    int nearWidth = BubbleGame.bubbles.frameWidth(0);
                    int nearHeight = BubbleGame.bubbles.frameHeight(0);
                    int nearMidHeight = BubbleGame.bubbles2.frameHeight(0);
                    int farMidHeight = BubbleGame.bubbles3.frameHeight(0);
                    int farHeight = BubbleGame.bubbles4.frameHeight(0);
                    // Half-row widths at the far and near edges: 4.5 bubble widths with the
                    // smallest sprite and with the largest. This assumes bubbles4 is drawn
                    // farthest and bubbles nearest, as the size classes in drawFlyingBubble imply.
                    int farRowWidth = farWidth * 9 / 2;
                    int nearRowWidth = nearWidth * 9 / 2;
                    // This makes ((depth << 12) - perspOffset) / perspSlope run linearly from
                    // farRowWidth at depth 0 to nearRowWidth at 13 rows of average sprite height.
                    // With widths 12 and 20 and heights summing to 64: farRowWidth 54,
                    // nearRowWidth 90, perspSlope = (-208 << 12) / -36 = 23665, perspOffset =
                    // -1277910. Depth 0 then gives 54 and depth 208 gives 90.
                    perspSlope = (0 - 13 * (nearHeight + nearMidHeight + farMidHeight + farHeight) / 4 << 12)
                            / (farRowWidth - nearRowWidth);
                    perspOffset = 0 - farRowWidth * perspSlope;
                    BubbleGame.boardHeight = 13 * BubbleGame.bubbleH;
                    // The width includes rowShift because even rows are pushed right by half a
                    // bubble.
                    BubbleGame.boardWidth = 9 * BubbleGame.bubbleW + this.rowShift;
                    // buildPath scales path lengths by this area and checkHit measures walls from it.
                    BubbleGame.areaW = BubbleGame.boardWidth;
                    BubbleGame.areaH = BubbleGame.boardHeight;
                    if (!resumed) {
                        // Up to 50 draws look for a queued colour that still has cells on the
                        // board; after 50 the last draw stands. currentColor is taken from
                        // whatever the draw gives.
                        int tries = 0;
                        do {
                            BubbleGame.currentColor = BubbleGame.randomColor();
                            nextColor = BubbleGame.randomColor();
                            tries++;
                        } while (BubbleGame.colorCounts[nextColor] == 0 && tries < 50);
                    }
                    break;
                }
            case 4:
                // Only slots 0, 1, 2 and 22 are ever filled, matching the frames paintFrame draws
                // from boardSprite.
                this.boardImages = new Image[23];
                this.boardImages[1] = GameUtil.getImage(36, 16);
                break;
            case 6:
                this.boardImages[2] = GameUtil.getImage(37, 16);
                break;
            case 8:
                {
                    this.boardImages[0] = GameUtil.getImage(35, 16);
                    this.boardImages[22] = GameUtil.getImage(38, 16);
                    this.boardSprite = new SpriteSheet(31, 16);
                    this.boardSprite.images = this.boardImages;
                    // Anchor 21 is where layout hangs the grid: its x is the grid's centre, its y
                    // the grid's top.
                    gridAnchorX = this.boardSprite.anchors[21][4];
                    gridAnchorY = this.boardSprite.anchors[21][5];
                    nextRowFrames = new int[9][18][2];
                    break;
                }
            case 16:
                // Slots 1, 3, 5 and 8 are filled, matching the housing frames drawn in paintFrame.
                this.housingImages = new Image[9];
                this.housingImages[1] = GameUtil.getImage(39, 16);
                this.housingImages[3] = GameUtil.getImage(40, 16);
                break;
            case 18:
                {
                    this.housingImages[5] = GameUtil.getImage(41, 16);
                    this.housingImages[8] = GameUtil.getImage(42, 16);
                    this.housingSprite = new SpriteSheet(32, 16);
                    this.housingSprite.images = this.housingImages;
                    // The sprite keeps the array, so this field is dropped. Steps 20 and 24 read
                    // only the sprite's anchors.
                    this.housingImages = null;
                    break;
                }
            case 20:
                {
                    holderImage = GameUtil.getImage(43, 16);
                    int imageWidth = GameUtil.imageWidth(holderImage);
                    holderX = this.housingSprite.anchors[6][4];
                    holderY = this.housingSprite.anchors[6][5];
                    currentBubbleTrack = new int[10][2];
                    nextBubbleTrack = new int[10][2];
                    loadedBubbleX = this.housingSprite.anchors[7][4];
                    loadedBubbleY = this.housingSprite.anchors[7][5];
                    // A holder image 30 pixels wide lets the waiting bubble drift up to 3 pixels
                    // each way.
                    wobbleRange = imageWidth * 10 / 100;
                    // Points 1 to 8 sit at tenths between the end anchors, and point 9 is the far
                    // anchor. With x from 0 to 40 the track runs 0, 4, 8, ..., 32, 40, so the last
                    // step is twice as long as the others.
                    currentBubbleTrack[0][0] = this.housingSprite.anchors[0][4];
                    currentBubbleTrack[0][1] = this.housingSprite.anchors[0][5];
                    currentBubbleTrack[9][0] = this.housingSprite.anchors[4][4];
                    currentBubbleTrack[9][1] = this.housingSprite.anchors[4][5];
                    nextBubbleTrack[0][0] = this.housingSprite.anchors[4][4];
                    nextBubbleTrack[0][1] = this.housingSprite.anchors[4][5];
                    nextBubbleTrack[9][0] = this.housingSprite.anchors[7][4];
                    nextBubbleTrack[9][1] = this.housingSprite.anchors[7][5];
                    for (int i = 1; i < 9; i++) {
                        currentBubbleTrack[i][0] = currentBubbleTrack[0][0]
                                + (currentBubbleTrack[9][0] - currentBubbleTrack[0][0]) * i / 10;
                        currentBubbleTrack[i][1] = currentBubbleTrack[0][1]
                                + (currentBubbleTrack[9][1] - currentBubbleTrack[0][1]) * i / 10;
                    }
                    for (int i = 1; i < 9; i++) {
                        nextBubbleTrack[i][0] = nextBubbleTrack[0][0]
                                + (nextBubbleTrack[9][0] - nextBubbleTrack[0][0]) * i / 10;
                        nextBubbleTrack[i][1] = nextBubbleTrack[0][1]
                                + (nextBubbleTrack[9][1] - nextBubbleTrack[0][1]) * i / 10;
                    }
                    break;
                }
            case 22:
                {
                    int[] frameImageIds = {45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63,
                            64, 65, 66, 67, 68, 69, 70, 71};
                    // The frame ids list one image per cannon angle. The call below and the one in
                    // step 24 both request images with the same argument.
                    this.cannonSprite = new SpriteSheet(44, frameImageIds, 17, false);
                    this.cannonSprite.loadImages(15);
                    break;
                }
            case 24:
                {
                    this.cannonSprite.loadImages(15);
                    // With cannonFrameMax set, the angle-to-frame map becomes usable. A fresh game
                    // starts on the middle frame, which matches aim 90 since (90 - 55) * max / 70
                    // equals max / 2.
                    cannonFrameMax = this.cannonSprite.count - 1;
                    cannonOffsetX = this.housingSprite.anchors[2][4];
                    cannonOffsetY = this.housingSprite.anchors[2][5];
                    if (!resumed) {
                        cannonFrame = cannonFrameMax / 2;
                    }
                    break;
                }
            case 26:
                levelSprite = new SpriteSheet(33, 34, 16);
                break;
            case 28:
                // Only mode 3 loads a saved record here. recordLoaded then makes the next enter
                // keep the loaded colours.
                if (mode == 3) {
                    GameUtil.loadRecord(2, playerSlot);
                    recordLoaded = true;
                }
                break;
            default:
                break;
        }
        // Step 30 returns 3 exactly once and resets initStep. The layout call places everything
        // for the real screen and retraces both routes.
        if (initStep == 30) {
            initStep = 0;
            SoundPlayer.playSound(1, -1);
            layout(GameUtil.getScreenWidth(), GameUtil.getScreenHeight(), GameUtil.getRootMargin());
            idle = false;
            pendingAction = -1;
            return 3;
        }
        initStep++;
        return 2;
    }

    /**
     * Runs as a state begins and always returns 5. In state 0 it hands the next colour over after
     * a shot; in the other states it sets soft keys or requests the cannon recoil.
     */
    public final int enter() {
        switch (gameState) {
            case 0:
                // The hand-over is skipped on the first entry of a fresh game (tickCount still 0)
                // and on the first entry after a resume or a loaded record. Those keep the colours
                // already set up.
                if (tickCount != 0 && !resumed && !recordLoaded) {
                    BubbleGame.currentColor = nextColor;
                    int tries = 0;
                    nextColor = -1;
                    do {
                        nextColor = BubbleGame.randomColor();
                        tries++;
                    } while (BubbleGame.colorCounts[nextColor] == 0 && tries < 30);
                    // Reaching 30 draws runs the scan even if the 30th draw was usable. The scan
                    // keeps the highest colour index still on the board; only a board with no
                    // counted colours falls through to a plain random draw.
                    if (tries == 30) {
                        nextColor = -1;
                        for (int color = 0; color < 7; color++) {
                            if (BubbleGame.colorCounts[color] != 0) {
                                nextColor = color;
                            }
                        }
                    }
                    if (nextColor == -1) {
                        nextColor = BubbleGame.randomColor();
                    }
                }
                break;
            case 1:
                // Entering flight starts the two-frame cannon recoil in paintFrame.
                shakeRequested = true;
                GameUtil.setSoftKeys(2, -1);
                break;
            case 2:
                GameUtil.setSoftKeys(2, 0);
                break;
            case 3:
                GameUtil.setSoftKeys(2, 0);
                break;
            default:
                break;
        }
        return 5;
    }

    /**
     * Runs one game tick in order: aim input, the logic of the current state, the row-drop clock,
     * BubbleGame.updateBubbles, effect ageing and the pause check. It returns 0 for no change, 1
     * after setting nextState, 24 when the game-over screen ends and 25 for pause. Later
     * assignments overwrite earlier ones, so pause wins.
     */
    public final int tick() {
        keyCode = GameUtil.getKeyCode();
        int result = 0;
        // Aiming works both while waiting and while a shot flies. The preview route is retraced
        // after every change.
        if (gameState == 0 || gameState == 1) {
            if (autoAim) {
                // the cannon swings on its own while this power-up lasts
                if (keyCode == -5 || keyCode == -2 || keyCode == -22 || keyCode == -20) {
                    keyCode = 0;
                }
                // The swing bounces between the limits: at 120 a step of +6 gives 126, past 125,
                // so the angle becomes 124 and the step turns to -6.
                if ((BubbleGame.aimAngle += aimStep) > 125) {
                    aimStep = -6;
                    BubbleGame.aimAngle = 124;
                }
                if (BubbleGame.aimAngle < 55) {
                    aimStep = 6;
                    BubbleGame.aimAngle = 56;
                }
                // Angles 55 to 125 map linearly onto frames 0 to cannonFrameMax.
                cannonFrame = (BubbleGame.aimAngle - 55) * cannonFrameMax / 70;
                traceShot(1, shooterX, shooterY, BubbleGame.aimAngle);
            } else if (pendingAction != -1) {
                pendingAction = -1;
            }
            switch (keyCode) {
                case -5:
                    {
                        // Key -5 turns by +step and key -2 by -step. Reversed controls swap the
                        // signs.
                        int step = rapidTap ? 3 : 1;
                        rotateAim(reversedControls ? -step : step);
                        traceShot(1, shooterX, shooterY, BubbleGame.aimAngle);
                        break;
                    }
                case -2:
                    {
                        int step = rapidTap ? 3 : 1;
                        rotateAim(reversedControls ? step : -step);
                        traceShot(1, shooterX, shooterY, BubbleGame.aimAngle);
                        break;
                    }
                default:
                    break;
            }
        }
        switch (gameState) {
            case 0:
                // The soft-key arguments differ between ready and reloading, so they follow
                // reloadFrame and reloadRequested every tick.
                if (reloadFrame == 0 && !reloadRequested) {
                    GameUtil.setSoftKeys(2, 0);
                } else {
                    GameUtil.setSoftKeys(2, -1);
                }
                tickCount++;
                if (autoAim) {
                    // Auto-fire needs a roll above 65 from randomInt(0, 99), a finished reload, an
                    // angle not fired yet in this run, and room in recentAngles. Once ten angles
                    // are used, auto-aim stops firing until effect 126 resets the list.
                    int chance = GameUtil.randomInt(0, 99);
                    int alreadyShot = 0;
                    for (int i = 0; i < recentAngles.length; i++) {
                        if (recentAngles[i] == BubbleGame.aimAngle) {
                            alreadyShot = 1;
                        }
                    }
                    if (chance > 65 && reloadFrame == 0 && !reloadRequested && alreadyShot == 0
                            && recentAngleCount < recentAngles.length) {
                        recentAngles[recentAngleCount] = BubbleGame.aimAngle;
                        recentAngleCount++;
                        traceShot(0, shooterX, shooterY, BubbleGame.aimAngle);
                        nextState = 1;
                        result = 1;
                    }
                }
                switch (keyCode) {
                    case -22:
                    case -20:
                        // Path 0 is traced even during a reload, but the state changes only once
                        // the reload is over.
                        traceShot(0, shooterX, shooterY, BubbleGame.aimAngle);
                        if (reloadFrame == 0 && !reloadRequested) {
                            nextState = 1;
                            result = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                tickCount++;
                idle = false;
                // A pop runs in stages two ticks apart. collectMatchGroup sets popTimer to 1, the
                // next tick raises it to 2 and waits, and the tick after that calls popMatches
                // again.
                if (BubbleGame.popTimer > 0) {
                    if (++BubbleGame.popTimer <= 2) {
                        break;
                    }
                    // false means burst cells remained, which a sweep effect may have added
                    // meanwhile, so the two-tick wait repeats before the next stage.
                    if (!popMatches()) {
                        BubbleGame.popTimer = 1;
                        break;
                    }
                    // The pop total flashes at the cell where the shot landed.
                    flashTimer = 0;
                    flashX = BubbleGame.cellPositions[BubbleGame.targetIndex][0];
                    flashY = BubbleGame.cellPositions[BubbleGame.targetIndex][1];
                    BubbleGame.popTimer = 0;
                } else {
                    int pathDone;
                    // pathCoords holds x,y pairs, hence steps of 2. At the end of a segment the
                    // next segment's pixel path is built and walking resumes at its second pair.
                    if (BubbleGame.pathIndex + 2 >= BubbleGame.pathCoords.length) {
                        // At the end of the last segment the walk resets to the start of the route
                        // and marks the path done.
                        if (BubbleGame.routeSegment[0] >= BubbleGame.aimRoutes[0].length - 1) {
                            BubbleGame.pathIndex = 0;
                            BubbleGame.routeSegment[0] = 0;
                            pathDone = 1;
                        } else {
                            BubbleGame.pathIndex = 2;
                            BubbleGame.routeSegment[0]++;
                            int[] start = toScreen(BubbleGame.aimRoutes[0][BubbleGame.routeSegment[0]][0],
                                    BubbleGame.aimRoutes[0][BubbleGame.routeSegment[0]][1]);
                            int[] end = toScreen(BubbleGame.aimRoutes[0][BubbleGame.routeSegment[0]][3],
                                    BubbleGame.aimRoutes[0][BubbleGame.routeSegment[0]][4]);
                            BubbleGame.buildPath(start[0], start[1], end[0], end[1]);
                            pathDone = 0;
                        }
                    } else {
                        BubbleGame.pathIndex += 2;
                        pathDone = 0;
                    }
                    // The bubble lands only when the final segment ends with a target found.
                    // Otherwise the tick breaks out and the shot stays in state 1.
                    if (pathDone == 0 || !BubbleGame.targetFound) {
                        break;
                    }
                    // A cell value packs colour and effect: the colour is value % 9 and the effect
                    // code is value / 9 * 9. Colour 3 carrying effect 36 is stored as 39. The
                    // landed colour is added to colorCounts, which the next-colour pick in
                    // enter relies on.
                    BubbleGame.cellValues[BubbleGame.targetIndex] = BubbleGame.currentColor;
                    // State 1 marks the cell occupied, which neighborIndex(false, ...) requires
                    // for the neighbour lists below.
                    BubbleGame.cellStates[BubbleGame.targetIndex] = 1;
                    BubbleGame.colorCounts[BubbleGame.currentColor]++;
                    // rebuild the same-colour neighbour lists
                    int[] directions = {3, 2, 5, 4, 1, 0};
                    // For every occupied cell, this rebuilds the list of occupied neighbours with
                    // the same colour before collectMatchGroup runs. Slots 0..7 hold cell indexes and
                    // slot 8 holds the count.
                    for (int cell = 0; cell < BubbleGame.cellCount; cell++) {
                        // The count in slot 8 is zeroed before each cell's list is rebuilt.
                        // Unoccupied cells keep a count of 0.
                        for (int i = 0; i < 4; i++) {
                            BubbleGame.sameColorNeighbors[cell][i] = -1;
                            BubbleGame.sameColorNeighbors[cell][8] = 0;
                        }
                        if (BubbleGame.cellStates[cell] == 1) {
                            for (int d = 0; d < directions.length; d++) {
                                int neighbor = neighborIndex(false, cell, directions[d]);
                                if (neighbor != -1
                                        && BubbleGame.cellValues[neighbor] % 9 == BubbleGame.cellValues[cell] % 9) {
                                    BubbleGame.sameColorNeighbors[cell][BubbleGame.sameColorNeighbors[cell][8]] = neighbor;
                                    BubbleGame.sameColorNeighbors[cell][8]++;
                                }
                            }
                        }
                    }
                    // When a group is found, popMatches runs its first stage at once. popTimer 1
                    // then starts the two-tick wait before the next stage.
                    if (BubbleGame.collectMatchGroup(BubbleGame.targetIndex)) {
                        popMatches();
                        BubbleGame.popTimer = 1;
                        break;
                    }
                    // A landing in the last row ends the game. With 13 rows of 9 cells, that is
                    // cell index 108 to 116.
                    if (BubbleGame.cellCount - BubbleGame.cols <= BubbleGame.targetIndex
                            && BubbleGame.targetIndex < BubbleGame.cellCount) {
                        nextState = 2;
                        result = 1;
                        break;
                    }
                }
                // This is reached when a pop finishes or a shot lands without a match. reloadRequested
                // starts the ten-frame reload animation in paintFrame.
                nextState = 0;
                result = 1;
                reloadRequested = true;
                break;
            case 2:
                // paintFrame reads this counter to slide the cells down and to pick the row being
                // wiped.
                gameOverTicks++;
                idle = false;
                // clearRow reaches -1 in paintFrame once all 13 rows are wiped, which ends the game-over
                // screen; fire ends it early.
                if (clearRow == -1) {
                    result = 24;
                }
                switch (keyCode) {
                    case -22:
                    case -20:
                        result = 24;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // The countdown ignores aim input and keeps clearing pendingAction.
                countdownTicks++;
                idle = false;
                pendingAction = -1;
                switch (keyCode) {
                    case -22:
                    case -20:
                        // A fire press skips the rest of the countdown, because 43 passes the
                        // check below on this same tick.
                        countdownTicks = 43;
                        break;
                    default:
                        break;
                }
                // 42 ticks match the three seconds paintFrame shows as 3 - ticks * 3 / 42.
                if (countdownTicks > 42) {
                    countdownTicks = 0;
                    nextState = 0;
                    result = 1;
                }
                break;
            default:
                break;
        }
        // This is the row drop clock, paused while a pop is in progress and after game over.
        // shiftTimer counts up to shiftInterval. The last 18 ticks drive rowSlideFrame through
        // nextRowFrames. At interval - 1 the grid shifts down a row, and at the full interval the
        // new top row is written in.
        if (dropEnabled && gameState != 2 && BubbleGame.popTimer == 0) {
            int step = 1;
            // Slow scroll makes the step alternate 0 and 1 with the frame counter, which is half
            // speed; fast scroll steps by 2. Both apply only while rowSlideFrame is 0, so the
            // 18-frame slide always plays at one frame per tick.
            if (slowScroll && rowSlideFrame == 0) {
                step = MainCanvas.frameCounter % 2;
            }
            if (fastScroll && rowSlideFrame == 0) {
                step = 2;
            }
            BubbleGame.shiftTimer += step;
            // While an extra drop runs, extraDrops overrides the counter. The counter sits at
            // shiftInterval - 20 + extraDrops and climbs one per tick. With interval 420 it goes
            // 401, 402, ... and reaches 420 twenty ticks later. The first step is held back while
            // 18 or fewer ticks remain, so a slide already under way is not pulled backwards.
            if (extraDrops > 0 && (extraDrops != 1 || BubbleGame.shiftInterval - BubbleGame.shiftTimer > 18)) {
                BubbleGame.shiftTimer = BubbleGame.shiftInterval - 11 - 7 - 2 + extraDrops;
                extraDrops++;
            }
            // With interval 420, timer 402 gives frame 0 and 419 gives 17. At 420 the formula
            // would give 18, past the end of nextRowFrames, but the landing block below resets it
            // to 0 in the same tick, before paintFrame reads it.
            if (BubbleGame.shiftInterval - BubbleGame.shiftTimer <= 18) {
                rowSlideFrame = BubbleGame.shiftTimer - BubbleGame.shiftInterval + 11 + 7;
            }
            // One tick before the new row lands, the grid shifts down by one row, and canDrop
            // keeps this from repeating.
            if (BubbleGame.shiftTimer >= BubbleGame.shiftInterval - 1 && canDrop) {
                keyCode = 0;
                // The bottom two rows are checked first. With 117 cells and 9 columns that means
                // cells 99 to 116; any occupied cell there ends the game.
                for (int i = BubbleGame.cellCount - (BubbleGame.cols << 1); i < BubbleGame.cellCount; i++) {
                    if (BubbleGame.cellStates[i] == 1) {
                        nextState = 2;
                        result = 1;
                    }
                }
                // The copy runs from the bottom row upward, so each source row is read before it
                // is overwritten.
                for (int i = BubbleGame.cellCount - 1; i >= BubbleGame.cols; i--) {
                    BubbleGame.cellValues[i] = BubbleGame.cellValues[i - BubbleGame.cols];
                    BubbleGame.cellStates[i] = BubbleGame.cellStates[i - BubbleGame.cols];
                }
                // State 2 in row 0 counts as occupied for isAnchored and for hits in traceShot.
                // Shots still collide there during the one tick before the row lands, while
                // neighborIndex(false, ...) skips those cells.
                for (int i = 0; i < 9; i++) {
                    BubbleGame.cellStates[i] = 2;
                }
                // On a loss the new row is written at once and the clock restarts, since the
                // landing below will not be reached this interval.
                if (nextState == 2) {
                    for (int i = 0; i < 9; i++) {
                        BubbleGame.cellValues[i] = BubbleGame.nextRow[i][0];
                        BubbleGame.cellStates[i] = 1;
                    }
                    rowSlideFrame = 0;
                    BubbleGame.shiftTimer = 0;
                }
                // After the shift, every occupied cell that no longer connects to the top row is
                // set falling (state 13).
                for (int i = 0; i < BubbleGame.cellCount; i++) {
                    if (BubbleGame.cellStates[i] == 1 && !isAnchored(i)) {
                        BubbleGame.cellStates[i] = 13;
                    }
                }
                // The cells moved, so the flying shot is retraced from its current board point
                // along its current segment angle, and the aim preview is retraced too.
                int[] board = toBoard(BubbleGame.pathCoords[BubbleGame.pathIndex],
                        BubbleGame.pathCoords[BubbleGame.pathIndex + 1]);
                int angle = BubbleGame.aimRoutes[0][BubbleGame.routeSegment[0]][2];
                traceShot(0, board[0], board[1], angle);
                traceShot(1, shooterX, shooterY, BubbleGame.aimAngle);
                BubbleGame.pathIndex = 0;
                canDrop = false;
            }
            // The landing writes nextRow into row 0 as occupied cells and re-arms the shift. It
            // then refreshes the colour count and interval from the current level.
            if (BubbleGame.shiftTimer >= BubbleGame.shiftInterval) {
                for (int i = 0; i < 9; i++) {
                    BubbleGame.cellValues[i] = BubbleGame.nextRow[i][0];
                    BubbleGame.cellStates[i] = 1;
                }
                rowSlideFrame = 0;
                BubbleGame.shiftTimer = 0;
                canDrop = true;
                BubbleGame.colorCount = COLOR_COUNTS[difficulty()];
                BubbleGame.shiftInterval = DROP_INTERVALS[difficulty()];
                // An extraDrops value above 1 means a forced drop just completed. It is paid off,
                // and the next one starts if any are owed.
                if (extraDrops > 1) {
                    extraDrops = 0;
                    pendingDrops--;
                    if (pendingDrops > 0) {
                        extraDrops = 1;
                    }
                }
                // generateNextRow already adds the new row's colours to colorCounts now, while
                // that row is only being shown sliding in.
                generateNextRow();
            }
        }
        BubbleGame.updateBubbles();
        // each effect is stored as three entries: effect code, age in ticks, cell
        if (!BubbleGame.isQueueEmpty(effectQueue)) {
            // Kept effects are pushed into a new queue, which then replaces effectQueue, so one
            // pass both ages and removes entries.
            int[] remaining = BubbleGame.createQueue();
            // The multiplier is rebuilt from the live entries every tick. The first active bonus
            // sets it to its own factor and later ones add theirs, so x4 and x2 together give 4,
            // then 6. bonusMultiplier counts only bonuses older than 42 ticks. During those first
            // 42 ticks drawEffects shows each bonus on its own label instead.
            BubbleGame.scoreMultiplier = 1;
            BubbleGame.bonusMultiplier = 0;
            while (!BubbleGame.isQueueEmpty(effectQueue)) {
                int effect = BubbleGame.popQueue(effectQueue);
                int age = BubbleGame.popQueue(effectQueue);
                int cell = BubbleGame.popQueue(effectQueue);
                int keep = 1;
                switch (effect) {
                    case 9:
                        if (age == 0) {
                            // Effects 9, 18 and 27 act once, at age 0, sweeping both ways along
                            // one line from the cell. Directions 3 and 4 form one diagonal, 2 and
                            // 5 the other, and 0 and 1 the row. Each occupied cell that is not 7
                            // joins burstQueue. Any copy of it waiting in floatingQueue becomes
                            // -1, which popMatches skips, so the cell goes through burstQueue
                            // only.
                            for (int n = neighborIndex(true, cell, 3); n != -1; n = neighborIndex(true, n, 3)) {
                                if (BubbleGame.cellStates[n] == 1 && BubbleGame.cellValues[n] != 7
                                        && !BubbleGame.queueContains(n, BubbleGame.burstQueue)) {
                                    BubbleGame.burstQueue = BubbleGame.pushQueue(n, BubbleGame.burstQueue);
                                    if (BubbleGame.queueContains(n, floatingQueue)) {
                                        BubbleGame.removeFromQueue(n, -1, floatingQueue);
                                    }
                                }
                            }
                            for (int n = neighborIndex(true, cell, 4); n != -1; n = neighborIndex(true, n, 4)) {
                                if (BubbleGame.cellStates[n] == 1 && BubbleGame.cellValues[n] != 7
                                        && !BubbleGame.queueContains(n, BubbleGame.burstQueue)) {
                                    BubbleGame.burstQueue = BubbleGame.pushQueue(n, BubbleGame.burstQueue);
                                    if (BubbleGame.queueContains(n, floatingQueue)) {
                                        BubbleGame.removeFromQueue(n, -1, floatingQueue);
                                    }
                                }
                            }
                        }
                        // Sweep entries stay for 15 ticks, until their age passes 14, which keeps
                        // them visible as fresh icons in drawEffects while the age is below 14.
                        if (++age > 14) {
                            keep = 0;
                        }
                        break;
                    case 18:
                        if (age == 0) {
                            for (int n = neighborIndex(true, cell, 2); n != -1; n = neighborIndex(true, n, 2)) {
                                if (BubbleGame.cellStates[n] == 1 && BubbleGame.cellValues[n] != 7
                                        && !BubbleGame.queueContains(n, BubbleGame.burstQueue)) {
                                    BubbleGame.burstQueue = BubbleGame.pushQueue(n, BubbleGame.burstQueue);
                                    if (BubbleGame.queueContains(n, floatingQueue)) {
                                        BubbleGame.removeFromQueue(n, -1, floatingQueue);
                                    }
                                }
                            }
                            for (int n = neighborIndex(true, cell, 5); n != -1; n = neighborIndex(true, n, 5)) {
                                if (BubbleGame.cellStates[n] == 1 && BubbleGame.cellValues[n] != 7
                                        && !BubbleGame.queueContains(n, BubbleGame.burstQueue)) {
                                    BubbleGame.burstQueue = BubbleGame.pushQueue(n, BubbleGame.burstQueue);
                                    if (BubbleGame.queueContains(n, floatingQueue)) {
                                        BubbleGame.removeFromQueue(n, -1, floatingQueue);
                                    }
                                }
                            }
                        }
                        if (++age > 14) {
                            keep = 0;
                        }
                        break;
                    case 27:
                        if (age == 0) {
                            for (int n = neighborIndex(true, cell, 0); n != -1; n = neighborIndex(true, n, 0)) {
                                if (BubbleGame.cellStates[n] == 1 && BubbleGame.cellValues[n] != 7
                                        && !BubbleGame.queueContains(n, BubbleGame.burstQueue)) {
                                    BubbleGame.burstQueue = BubbleGame.pushQueue(n, BubbleGame.burstQueue);
                                    if (BubbleGame.queueContains(n, floatingQueue)) {
                                        BubbleGame.removeFromQueue(n, -1, floatingQueue);
                                    }
                                }
                            }
                            for (int n = neighborIndex(true, cell, 1); n != -1; n = neighborIndex(true, n, 1)) {
                                if (BubbleGame.cellStates[n] == 1 && BubbleGame.cellValues[n] != 7
                                        && !BubbleGame.queueContains(n, BubbleGame.burstQueue)) {
                                    BubbleGame.burstQueue = BubbleGame.pushQueue(n, BubbleGame.burstQueue);
                                    if (BubbleGame.queueContains(n, floatingQueue)) {
                                        BubbleGame.removeFromQueue(n, -1, floatingQueue);
                                    }
                                }
                            }
                        }
                        if (++age > 14) {
                            keep = 0;
                        }
                        break;
                    case 36:
                        if (age == 0) {
                            for (int dir = 0; dir < 6; dir++) {
                                int neighbor;
                                if ((neighbor = neighborIndex(true, cell, dir)) != -1
                                        && BubbleGame.cellStates[neighbor] == 1 && BubbleGame.cellValues[neighbor] != 7
                                        && !BubbleGame.queueContains(neighbor, BubbleGame.burstQueue)) {
                                    BubbleGame.burstQueue = BubbleGame.pushQueue(neighbor, BubbleGame.burstQueue);
                                    if (BubbleGame.queueContains(neighbor, floatingQueue)) {
                                        BubbleGame.removeFromQueue(neighbor, -1, floatingQueue);
                                    }
                                    for (int outerDir = 0; outerDir < 6; outerDir++) {
                                        int outer;
                                        if ((outer = neighborIndex(true, neighbor, outerDir)) != -1
                                                && BubbleGame.cellStates[outer] == 1
                                                && BubbleGame.cellValues[outer] != 7
                                                && !BubbleGame.queueContains(outer, BubbleGame.burstQueue)) {
                                            BubbleGame.burstQueue = BubbleGame.pushQueue(outer, BubbleGame.burstQueue);
                                            if (BubbleGame.queueContains(outer, floatingQueue)) {
                                                BubbleGame.removeFromQueue(outer, -1, floatingQueue);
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
                    case 45:
                        // The flag is set again on every tick the entry lives and cleared when it
                        // expires after 210 ticks.
                        slowScroll = true;
                        if (++age > 210) {
                            keep = 0;
                            slowScroll = false;
                        }
                        break;
                    case 54:
                        // Each multiplier entry lives 280 ticks. The scoreMultiplier factor
                        // applies from the first tick, the bonusMultiplier share only from age 43.
                        if (++age > 280) {
                            keep = 0;
                            break;
                        }
                        if (age > 42) {
                            BubbleGame.bonusMultiplier += 4;
                        }
                        if (BubbleGame.scoreMultiplier == 1) {
                            BubbleGame.scoreMultiplier = 4;
                            break;
                        }
                        BubbleGame.scoreMultiplier += 4;
                        break;
                    case 63:
                        if (++age > 280) {
                            keep = 0;
                            break;
                        }
                        if (age > 42) {
                            BubbleGame.bonusMultiplier += 3;
                        }
                        if (BubbleGame.scoreMultiplier == 1) {
                            BubbleGame.scoreMultiplier = 3;
                            break;
                        }
                        BubbleGame.scoreMultiplier += 3;
                        break;
                    case 72:
                        if (++age > 280) {
                            keep = 0;
                            break;
                        }
                        if (age > 42) {
                            BubbleGame.bonusMultiplier += 2;
                        }
                        if (BubbleGame.scoreMultiplier == 1) {
                            BubbleGame.scoreMultiplier = 2;
                            break;
                        }
                        BubbleGame.scoreMultiplier += 2;
                        break;
                    case 81:
                        // The full-route aim preview lasts 420 ticks.
                        longAim = true;
                        if (++age > 420) {
                            keep = 0;
                            longAim = false;
                        }
                        break;
                    case 90:
                        // Fast scroll lasts 210 ticks.
                        fastScroll = true;
                        if (++age > 210) {
                            keep = 0;
                            fastScroll = false;
                        }
                        break;
                    case 99:
                        // Reversed aim keys last 140 ticks.
                        reversedControls = true;
                        if (++age > 140) {
                            keep = 0;
                            reversedControls = false;
                        }
                        break;
                    case 108:
                        // Blinking colours last 210 ticks and hidden colours, below, 70 ticks.
                        // paintFrame draws colour 8 in place of the real one while they run.
                        blinkColors = true;
                        if (++age > 210) {
                            keep = 0;
                            blinkColors = false;
                        }
                        break;
                    case 117:
                        hiddenColors = true;
                        if (++age > 70) {
                            keep = 0;
                            hiddenColors = false;
                        }
                        break;
                    case 126:
                        // On its first tick auto-aim clears the list of fired angles, so every
                        // angle is available again for 140 ticks.
                        if (age == 0) {
                            recentAngleCount = 0;
                            for (int i = 0; i < recentAngles.length; i++) {
                                recentAngles[i] = -1;
                            }
                        }
                        autoAim = true;
                        if (++age > 140) {
                            keep = 0;
                            autoAim = false;
                        }
                        break;
                    case 135:
                        // Each forced drop adds one owed drop. A drop already in progress is not
                        // restarted; the new one runs after it.
                        if (age == 0) {
                            pendingDrops++;
                            if (extraDrops == 0) {
                                extraDrops = 1;
                            }
                        }
                        if (++age > 14) {
                            keep = 0;
                        }
                        break;
                    default:
                        break;
                }
                // Entries are pushed back as effect, age, cell, the same order they were popped
                // in.
                if (keep != 0) {
                    remaining = BubbleGame.pushQueue(cell, BubbleGame.pushQueue(age, BubbleGame.pushQueue(effect, remaining)));
                }
            }
            effectQueue = remaining;
        }
        // Key codes -21 and 6001 request a pause just like the suspend event. pauseRequested then
        // stays set, so every later tick also returns 25.
        if (pauseRequested || keyCode == -21 || keyCode == 6001) {
            SoundPlayer.stop();
            pauseRequested = true;
            result = 25;
        }
        return result;
    }

    private int difficulty() {
        // The loop counts thresholds already reached, stopping at level 5. With totalPopped 100 it
        // passes 40 and 90 but not 155, so the level is 2. At level 5 it reads the -1 entry, which
        // always passes, and then stops on the level check.
        int level;
        for (level = 0; totalPopped >= LEVEL_THRESHOLDS[level] && level < 5; level++) {
        }
        return level;
    }

    public final void paintTransition(Graphics graphics) {}

    /**
     * Draws back to front: background and board frames, the sliding row, board frame 22 over it,
     * aim dots, cells and the flying shot, the cannon housing, then the HUD, the effect labels and
     * the state overlay. It also advances the recoil, reload and flash animations, which tick only
     * requests.
     */
    public final void paintFrame(Graphics graphics) {
        GameUtil.fillScreen(graphics, 98504);
        boardSprite.drawFrame(graphics, 0, boardSpriteX, boardSpriteY);
        boardSprite.drawFrame(graphics, 1, boardSpriteX, boardSpriteY);
        boardSprite.drawFrame(graphics, 2, boardSpriteX, boardSpriteY);
        // Rows are drawn only for frames 1 to 17. Board frame 22 is drawn afterwards, so it covers
        // the sliding row.
        if (rowSlideFrame > 0) {
            for (int i = 0; i < 9; i++) {
                BubbleGame.drawCell(graphics, nextRowFrames[i][rowSlideFrame][0], nextRowFrames[i][rowSlideFrame][1],
                        BubbleGame.nextRow[i][0], 1, 4);
            }
        }
        boardSprite.drawFrame(graphics, 22, boardSpriteX, boardSpriteY);
        if (gameState != 2) {
            // Each segment becomes dots about 6 pixels apart in screen space. A segment 60 pixels
            // long gets 10 dots stepping by tenths of dx and dy from its start, and its end point
            // is not drawn.
            if (longAim) {
                // dotted line along every segment of the aiming trajectory
                for (int segment = 0; segment < BubbleGame.aimRoutes[1].length; segment++) {
                    int startX = BubbleGame.aimRoutes[1][segment][0];
                    int startY = BubbleGame.aimRoutes[1][segment][1];
                    int endX = BubbleGame.aimRoutes[1][segment][3];
                    int endY = BubbleGame.aimRoutes[1][segment][4];
                    int[] start = toScreen(startX, startY);
                    int[] end = toScreen(endX, endY);
                    int x1 = start[0];
                    int y1 = start[1];
                    int x2 = end[0];
                    int y2 = end[1];
                    int dx = BubbleGame.absDiff(x1, x2);
                    int dy = BubbleGame.absDiff(y1, y2);
                    int dots = GameUtil.approxDistance(dx, dy) / 6;
                    for (int dot = 0; dot < dots; dot++) {
                        int x = x1 > x2 ? x1 - dot * dx / dots : x1 + dot * dx / dots;
                        int y = y1 > y2 ? y1 - dot * dy / dots : y1 + dot * dy / dots;
                        BubbleGame.fillCircle(graphics, x, y, 2, 16777215);
                        BubbleGame.fillCircle(graphics, x, y, 1, BubbleGame.COLORS[BubbleGame.currentColor]);
                    }
                }
            } else {
                // a few dots around the shooter along the first segment
                int startX = BubbleGame.aimRoutes[1][0][0];
                int startY = BubbleGame.aimRoutes[1][0][1];
                int endX = BubbleGame.aimRoutes[1][0][3];
                int endY = BubbleGame.aimRoutes[1][0][4];
                int[] start = toScreen(startX, startY);
                int[] end = toScreen(endX, endY);
                int x1 = start[0];
                int y1 = start[1];
                int x2 = end[0];
                int y2 = end[1];
                int dotY = 0;
                if (y2 - y1 != 0) {
                    // The first segment is written as x = slope * y / 4096 + intercept. Each dot
                    // is where that line meets a circle around the shooter of radius 6 * dot +
                    // anchor 7's y + 2. quadA is 1 + slope squared, scaled by 4096, and quadB is
                    // unscaled, so the discriminant divides by 4096. Of the two roots the smaller
                    // y, the one higher on screen, is kept.
                    int slope = (x2 - x1 << 12) / (y2 - y1);
                    int intercept = x1 - slope * y1 / 4096;
                    int[] shooter = toScreen(shooterX, shooterY);
                    int centerX = shooter[0];
                    int centerY = shooter[1];
                    int quadA = (16777216 + slope * slope) / 4096;
                    int quadB = 2 * (slope * intercept / 4096 - slope * centerX / 4096 - centerY);
                    for (int dot = 1; dot < 6; dot++) {
                        int radius = (dot << 1) * 3 + housingSprite.anchors[7][5] + 2;
                        int discriminant = (int) ((long) quadB * quadB - 4L * quadA
                                * (centerY * centerY + (intercept - centerX) * (intercept - centerX) - radius * radius)
                                / 4096L);
                        if (quadA != 0) {
                            if (discriminant != 0) {
                                int root = BubbleGame.integerSqrt(discriminant);
                                int firstY = (-quadB - root << 12) / (quadA * 2);
                                int secondY;
                                dotY = (secondY = (-quadB + root << 12) / (quadA * 2)) > firstY ? firstY : secondY;
                            } else {
                                dotY = (-quadB << 12) / (quadA * 2);
                            }
                        }
                        int dotX = slope * dotY / 4096 + intercept;
                        BubbleGame.fillCircle(graphics, dotX, dotY, 2, 16777215);
                        BubbleGame.fillCircle(graphics, dotX, dotY, 1, BubbleGame.COLORS[BubbleGame.currentColor]);
                    }
                } else {
                    for (int dot = 1; dot < 6; dot++) {
                        int dotX = (dot << 1) * 3 + housingSprite.anchors[7][5] + 2;
                        BubbleGame.fillCircle(graphics, dotX, y1, 2, 16777215);
                        BubbleGame.fillCircle(graphics, dotX, y1, 1, BubbleGame.COLORS[BubbleGame.currentColor]);
                    }
                }
            }
            // Cells go from index 0, the far top row, toward the near rows. The shot is drawn just
            // before the first cell lower than itself, so nearer cells cover it.
            int count = BubbleGame.cellPositions.length;
            int drawShot = 1;
            int shotRowY = 0;
            if (gameState != 1) {
                drawShot = 0;
            }
            if (BubbleGame.pathCoords.length > BubbleGame.pathIndex) {
                // The shot's board row comes from its current pixel point, moved back half a
                // bubble on both axes.
                shotRowY = toBoard(BubbleGame.pathCoords[BubbleGame.pathIndex] - (BubbleGame.bubbleH >> 1),
                        BubbleGame.pathCoords[BubbleGame.pathIndex + 1] - (BubbleGame.bubbleH >> 1))[1];
            } else {
                drawShot = 0;
            }
            for (int i = 0; i < count; i++) {
                int[] pos = toScreen(BubbleGame.cellPositions[i][0], BubbleGame.cellPositions[i][1]);
                if (BubbleGame.cellStates[i] != 0) {
                    int color = BubbleGame.cellValues[i];
                    // Blinking hides colours on frames 4 to 7 of every 8; hidden colours hide them
                    // all the time.
                    if (hiddenColors || blinkColors && (MainCanvas.frameCounter & 7) > 3) {
                        color = 8;
                    }
                    BubbleGame.drawCell(graphics, pos[0], pos[1], color, BubbleGame.cellStates[i], pos[2]);
                }
                if (drawShot != 0 && shotRowY < BubbleGame.cellPositions[i][1]) {
                    drawFlyingBubble(graphics);
                    drawShot = 0;
                }
            }
            if (drawShot != 0) {
                drawFlyingBubble(graphics);
            }
        } else {
            int count = BubbleGame.cellPositions.length;
            // Every bubbleH / 4 ticks one more row, counted from the bottom, is wiped, while
            // all bubbles slide down 4 pixels per tick. With bubbleH 20, row 12 goes at tick 5
            // and clearRow reaches -1 at tick 70, which tick treats as the end. clearRow
            // advances only here.
            if (gameOverTicks % (BubbleGame.bubbleH / 4) == 0 && gameOverTicks != 0) {
                clearRow = 13 - (gameOverTicks << 2) / BubbleGame.bubbleH;
                if (clearRow >= 0 && clearRow < 13) {
                    for (int i = clearRow * BubbleGame.cols; i < (clearRow + 1) * BubbleGame.cols; i++) {
                        BubbleGame.cellStates[i] = 0;
                    }
                }
            }
            for (int i = 0; i < count; i++) {
                // All cells slide down 4 pixels per tick while rows are wiped.
                int y = BubbleGame.cellPositions[i][1] + (gameOverTicks << 2);
                int[] pos = toScreen(BubbleGame.cellPositions[i][0], y);
                if (BubbleGame.cellStates[i] != 0) {
                    int color = BubbleGame.cellValues[i];
                    BubbleGame.drawCell(graphics, pos[0], pos[1], color, BubbleGame.cellStates[i], pos[2]);
                }
            }
        }
        int shakeX = 0;
        int shakeY = 0;
        // reloadRequested and shakeRequested are one-frame requests from tick and enter. They start
        // their animations here and are cleared below.
        if (reloadRequested) {
            reloadFrame = 1;
        }
        if (shakeRequested) {
            shakeFrames = 1;
        }
        int pointerColor;
        int trackColor;
        int queueColor;
        // During a reload the current colour moves along nextBubbleTrack toward the loaded spot
        // and the next colour along currentBubbleTrack. When idle, both track ends show the next
        // colour and the loaded bubble shows the current one.
        if (reloadFrame > 0) {
            pointerColor = BubbleGame.currentColor;
            trackColor = BubbleGame.currentColor;
            queueColor = nextColor;
        } else {
            pointerColor = BubbleGame.currentColor;
            trackColor = nextColor;
            queueColor = nextColor;
        }
        if (perspective) {
            // The recoil pushes the cannon down by shakeOffset. Aim above 97 also pushes it left,
            // aim below 83 pushes it right, and in between it only moves down.
            if (shakeFrames > 0) {
                shakeY = shakeOffset;
                if (BubbleGame.aimAngle > 97) {
                    shakeX = -shakeOffset;
                } else if (BubbleGame.aimAngle < 83) {
                    shakeX = shakeOffset;
                }
            }
            // The housing frames interleave with the cannon, the holder and the bubbles, so 3, 5
            // and 8 overlap the bubbles drawn before them.
            housingSprite.drawFrame(graphics, 1, BubbleGame.cannonX, BubbleGame.cannonY);
            cannonSprite.drawFrame(graphics, cannonFrame, BubbleGame.cannonX + cannonOffsetX + shakeX,
                    BubbleGame.cannonY + cannonOffsetY + shakeY);
            GameUtil.drawImage(graphics, holderImage, BubbleGame.cannonX + holderX,
                    BubbleGame.cannonY + holderY);
            housingSprite.drawFrame(graphics, 3, BubbleGame.cannonX, BubbleGame.cannonY);
            BubbleGame.drawCell(graphics, BubbleGame.cannonX + currentBubbleTrack[reloadFrame][0],
                    BubbleGame.cannonY + currentBubbleTrack[reloadFrame][1], queueColor, 1, 5);
            housingSprite.drawFrame(graphics, 5, BubbleGame.cannonX, BubbleGame.cannonY);
            BubbleGame.drawCell(graphics, BubbleGame.cannonX + nextBubbleTrack[reloadFrame][0],
                    BubbleGame.cannonY + nextBubbleTrack[reloadFrame][1], trackColor, 1, 5);
            // The wobble and the resting bubble show only while idle: no reload, no flight, no
            // recoil.
            if (reloadFrame == 0 && gameState != 1 && shakeFrames == 0) {
                // the loaded bubble wobbles a little while waiting
                if (MainCanvas.frameCounter % 3 == 0) {
                    int stepX = GameUtil.randomInt(0, 2);
                    stepX--;
                    // The waiting bubble drifts one pixel at a time, staying within wobbleRange
                    // (10% of holderImage's width) of its rest point.
                    if (BubbleGame.absDiff(loadedBubbleX + stepX, nextBubbleTrack[9][0]) <= wobbleRange) {
                        loadedBubbleX += stepX;
                    }
                    int stepY = GameUtil.randomInt(0, 2);
                    stepY--;
                    if (BubbleGame.absDiff(loadedBubbleY + stepY, nextBubbleTrack[9][1]) <= wobbleRange) {
                        loadedBubbleY += stepY;
                    }
                }
                BubbleGame.drawCell(graphics, BubbleGame.cannonX + loadedBubbleX, BubbleGame.cannonY + loadedBubbleY,
                        pointerColor, 1, 5);
            }
            // During recoil the loaded bubble is pulled back by the shake offsets times the frame,
            // so 2 and then 4 pixels with shakeOffset 2.
            if (reloadFrame == 0 && shakeFrames > 0) {
                loadedBubbleX = nextBubbleTrack[9][0] - shakeX * shakeFrames;
                loadedBubbleY = nextBubbleTrack[9][1] - shakeY * shakeFrames;
                BubbleGame.drawCell(graphics, BubbleGame.cannonX + loadedBubbleX, BubbleGame.cannonY + loadedBubbleY,
                        pointerColor, 1, 5);
            }
            housingSprite.drawFrame(graphics, 8, BubbleGame.cannonX, BubbleGame.cannonY);
        }
        // Counters advance after drawing, so recoil shows on frames 1 and 2 and reload on frames 1
        // to 9.
        if (shakeFrames > 0) {
            shakeFrames++;
            if (shakeFrames >= 3) {
                shakeFrames = 0;
            }
        }
        if (reloadFrame > 0) {
            reloadFrame++;
            if (reloadFrame >= 10) {
                reloadFrame = 0;
                loadedBubbleX = nextBubbleTrack[9][0];
                loadedBubbleY = nextBubbleTrack[9][1];
            }
        } else {
            reloadFrame = 0;
        }
        if (tickCount % 2 == 0) {
            blinkCounter++;
        }
        reloadRequested = false;
        shakeRequested = false;
        // formatNumber is asked for six digits, which is the width layout reserved for scoreX.
        GameUtil.drawTextImage(graphics, GameUtil.formatNumber(BubbleGame.getScore(), 6), "0123456789:/",
                BubbleGame.scoreDigitsImage, scoreX, scoreY);
        if (gameState != 2) {
            GameUtil.drawTextImage(graphics, GameUtil.formatTime(tickCount), "0123456789:/", BubbleGame.scoreDigitsImage, timeX,
                    screenHeight - GameUtil.imageHeight(BubbleGame.scoreDigitsImage));
        }
        // Frame 0 is drawn always. Each level reached adds frames level and level + 5, so
        // difficulty 2 adds frames 1, 6, 2 and 7.
        levelSprite.drawFrame(graphics, 0, levelX, levelY);
        for (int i = 0; i < difficulty(); i++) {
            levelSprite.drawFrame(graphics, i + 1, levelX, levelY);
            levelSprite.drawFrame(graphics, i + 6, levelX, levelY);
        }
        // The last pop's total shows as N! above the landed cell. It is drawn plain for flashTimer
        // 0 to 20 and clipped over 21 to 28. With a font 14 pixels high, 24 clips 6 pixels and 28
        // clips all 14.
        if (flashTimer >= 0) {
            String text = new StringBuffer().append(plainPopCount + specialPopCount).append("!").toString();
            GameUtil.textImageWidth(text, "0123456789x!", BubbleGame.bonusDigitsImage);
            int fontHeight = GameUtil.imageHeight(BubbleGame.bonusDigitsImage);
            int[] pos = toScreen(flashX - (BubbleGame.bubbleW >> 1), flashY - (BubbleGame.bubbleH >> 1));
            if (flashTimer < 21) {
                GameUtil.drawTextImage(graphics, text, "0123456789x!", BubbleGame.bonusDigitsImage, pos[0],
                        pos[1] - GameUtil.imageHeight(BubbleGame.bonusDigitsImage));
            } else {
                int clip = (flashTimer - 21) * fontHeight / 7;
                BubbleGame.drawLabel(graphics, text, "0123456789x!", BubbleGame.bonusDigitsImage, pos[0],
                        pos[1] - GameUtil.imageHeight(BubbleGame.bonusDigitsImage), clip);
            }
            flashTimer++;
            if (flashTimer > 28) {
                flashTimer = -1;
            }
        }
        // Effect labels and icons are hidden on the game-over screen.
        if (gameState != 2) {
            drawEffects(graphics);
        }
        switch (gameState) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                {
                    GameUtil.getRightMargin();
                    int textX = 2 + GameUtil.getLeftMargin();
                    int textY = screenHeight
                            - (GameUtil.getTopMargin() + GameUtil.getBottomMargin() + textFont.getHeight()) / 2;
                    textFont.drawScrollingText(graphics, BitmapFont.getText(46), textX, textY, screenWidth - (textX << 1),
                            textFont.getHeight(), GameUtil.getFont().stringWidth("    "),
                            MainCanvas.frameCounter % 100, 100, true);
                    break;
                }
            case 3:
                {
                    BubbleGame.panel.paint(graphics);
                    // Ticks 0 to 13 show 3, 14 to 27 show 2, 28 to 41 show 1, and tick 42 shows 0
                    // before tick ends the countdown.
                    int seconds = 3 - countdownTicks * 3 / 42;
                    GameUtil.drawTextImage(graphics, new StringBuffer().append("").append(seconds).toString(),
                            "0123456789x!", BubbleGame.bonusDigitsImage, countdownX, countdownY);
                    return;
                }
            default:
                break;
        }
    }

    public final void applyNextState() {
        // resumed and recordLoaded apply only to the first enter after loading, so they are
        // cleared with the first state change.
        gameState = nextState;
        resumed = false;
        recordLoaded = false;
    }

    public final void dispose() {
        // After a loss the score goes to the high-score table, a result text is built from score,
        // popped count and time, record 0 is saved, and the saved-game owner is cleared. Otherwise
        // record 2 is saved for the slot that owns the game. Record 1 is saved for the current
        // player in both cases.
        if (gameState == 2) {
            HighScores.savedGamePlayer[0] = -1;
            boolean newRecord = HighScores.insertScore(0, BubbleGame.getScore(), 0);
            int[] stats = new int[3];
            BubbleGame.resultText = BitmapFont.getText(41);
            String title;
            if (newRecord) {
                // Text 47 titles a score that made the table and text 46 one that did not.
                title = this.textFont.getString(47);
            } else {
                title = this.textFont.getString(46);
            }
            stats[0] = BubbleGame.getScore();
            stats[1] = totalPopped;
            stats[2] = tickCount;
            BubbleGame.resultText = BubbleGame.formatText(this.textFont, BubbleGame.resultText, stats, 0, null,
                    title);
            GameUtil.saveRecord(0, 0);
        } else {
            GameUtil.saveRecord(2, playerSlot);
        }
        GameUtil.saveRecord(1, HighScores.currentPlayer);
        pauseRequested = false;
        housingImages = null;
        holderImage = null;
        boardImages = null;
        // Each sprite is released once and the field nulled, so a second dispose skips the release
        // calls.
        if (housingSprite != null) {
            housingSprite.release();
            housingSprite = null;
        }
        if (cannonSprite != null) {
            cannonSprite.release();
            cannonSprite = null;
        }
        if (boardSprite != null) {
            boardSprite.release();
            boardSprite = null;
        }
    }

    // traces the shot from (startX, startY) at the given angle, bouncing off the walls,
    // until it hits a bubble or the top of the board
    private void traceShot(int path, int startX, int startY, int angle) {
        // Path 0 is the shot in flight and path 1 the aim preview. Each writes its segments into
        // BubbleGame.aimRoutes[path] as {startX, startY, angle, endX, endY}. Both share the
        // targetFound, bouncing and hitX/hitY fields, so the last call decides those. Angle 90 points
        // straight up; below 90 the line runs left, above 90 it runs right. At most 50 segments
        // are traced.
        int segmentEndX = 0;
        int segmentEndY = 0;
        // Starts with one segment at the given point and angle. targetFound and bouncing are reset
        // because the loop below decides whether to add segments.
        BubbleGame.targetFound = false;
        BubbleGame.bouncing = true;
        BubbleGame.routeSegment[path] = 0;
        BubbleGame.aimRoutes[path] = new int[1][5];
        BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path]][0] = startX;
        BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path]][1] = startY;
        BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path]][2] = angle;
        int iterations = 0;
        // Each pass traces one straight segment. It walks the line, collects nearby cells, and
        // tests them for a hit; if none hits, it tests the side walls, and a wall hit adds a
        // mirrored segment and loops again.
        while (BubbleGame.bouncing && iterations < 50) {
            iterations++;
            pathCells = BubbleGame.createQueue();
            int segX = BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path]][0];
            int segY = BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path]][1];
            int segAngle = BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path]][2];
            // The far point lies twice the screen height away, so the walked line always runs past
            // the board.
            int reach = screenHeight << 1;
            int farX = segX + reach * -GameUtil.cos(segAngle) / 65670;
            int farY = segY + reach * -GameUtil.sin(segAngle) / 65670;
            // The walk uses Bresenham's integer error term with a step of a third of a bubble. The
            // step count is the longer span divided by the step, so a 300 by 120 span with 6-pixel
            // steps takes 50 steps.
            int step = BubbleGame.bubbleW / 3;
            int x = segX;
            int y = segY;
            int spanX = farX > segX ? farX - segX : segX - farX;
            int spanY = farY > segY ? farY - segY : segY - farY;
            int stepX = farX > segX ? step : -step;
            int stepY = farY > segY ? step : -step;
            int error = spanX - spanY;
            int walked = 0;
            int steps = spanX / step;
            int stepsY = spanY / step;
            if (steps < stepsY) {
                steps = stepsY;
            }
            // collect the cells crossed by the line
            for (; walked < steps; walked++) {
                int cell;
                int side;
                // Besides the cell under the point, the cell half a bubble off toward the point's
                // side of it is collected: above or below for shallow lines, left or right for
                // steep ones.
                if ((cell = cellAt(x, y)) != -1 && !BubbleGame.queueContains(cell, pathCells)) {
                    pathCells = BubbleGame.pushQueue(cell, pathCells);
                    if (spanX > spanY) {
                        if (y - (BubbleGame.cellPositions[cell][1] + BubbleGame.bubbleH / 2) >= 0) {
                            side = cellAt(x, y + BubbleGame.bubbleH / 2);
                        } else {
                            side = cellAt(x, y - BubbleGame.bubbleH / 2);
                        }
                        if (side != -1 && !BubbleGame.queueContains(side, pathCells)) {
                            pathCells = BubbleGame.pushQueue(side, pathCells);
                        }
                    } else {
                        if (x - (BubbleGame.cellPositions[cell][0] + BubbleGame.bubbleW / 2) >= 0) {
                            side = cellAt(x + BubbleGame.bubbleW / 2, y);
                        } else {
                            side = cellAt(x - BubbleGame.bubbleW / 2, y);
                        }
                        if (side != -1 && !BubbleGame.queueContains(side, pathCells)) {
                            pathCells = BubbleGame.pushQueue(side, pathCells);
                        }
                    }
                } else if (spanX > spanY) {
                    int other;
                    if ((other = cellAt(x, y + BubbleGame.bubbleH / 2)) != -1
                            && !BubbleGame.queueContains(other, pathCells)) {
                        pathCells = BubbleGame.pushQueue(other, pathCells);
                    }
                    if ((side = cellAt(x, y - BubbleGame.bubbleH / 2)) != -1
                            && !BubbleGame.queueContains(side, pathCells)) {
                        pathCells = BubbleGame.pushQueue(side, pathCells);
                    }
                } else {
                    int other;
                    if ((other = cellAt(x + BubbleGame.bubbleW / 2, y)) != -1
                            && !BubbleGame.queueContains(other, pathCells)) {
                        pathCells = BubbleGame.pushQueue(other, pathCells);
                    }
                    if ((side = cellAt(x - BubbleGame.bubbleW / 2, y)) != -1
                            && !BubbleGame.queueContains(side, pathCells)) {
                        pathCells = BubbleGame.pushQueue(side, pathCells);
                    }
                }
                for (int dir = 0; dir < 6; dir++) {
                    int neighbor = neighborIndex(true, side, dir);
                    if (side != -1 && !BubbleGame.queueContains(side, pathCells)) {
                        pathCells = BubbleGame.pushQueue(neighbor, pathCells);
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
            boolean hit;
            while (true) {
                if (BubbleGame.isQueueEmpty(pathCells)) {
                    hit = false;
                    break;
                }
                // Cells are tried in the order they were collected, nearest the segment start
                // first. Only an occupied cell (state 1 or 2) whose centre passes checkHit counts.
                int cell = BubbleGame.popQueue(pathCells);
                if (BubbleGame.cellStates[cell] != 1 && BubbleGame.cellStates[cell] != 2
                        || !BubbleGame.checkHit(BubbleGame.cellPositions[cell][0] + BubbleGame.bubbleW / 2,
                                BubbleGame.cellPositions[cell][1] + BubbleGame.bubbleH / 2, path)) {
                    continue;
                }
                // neighbour directions to try, depending on how the shot approaches the cell
                int[] leftShallowOrder = {1, 4, 2};
                int[] leftSteepOrder = {4, 1, 5, 0};
                int[] rightSteepOrder = {5, 0, 4, 1};
                int[] rightShallowOrder = {0, 5, 3};
                int[] nearRightOrder = {5, 4, 0, 1};
                int[] nearLeftOrder = {4, 5, 0, 1};
                int[] fallbackFromRight = {5, 4, 0, 1, 2, 3};
                int[] fallbackFromLeft = {4, 5, 0, 1, 2, 3};
                int originX = BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path]][0];
                int originY = BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path]][1];
                int originAngle = BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path]][2];
                int sin = GameUtil.sin(originAngle);
                int cos = GameUtil.cos(originAngle);
                int originReach = screenHeight << 1;
                int endX = originX + originReach * -cos / 65670;
                int endY = originY + originReach * -sin / 65670;
                int cellX = BubbleGame.cellPositions[cell][0] + BubbleGame.bubbleW / 2;
                int cellY = BubbleGame.cellPositions[cell][1] + BubbleGame.bubbleH / 2;
                int slope;
                if (endX - originX == 0) {
                    slope = 1000000;
                } else {
                    slope = (endY - originY << 12) / (endX - originX);
                }
                int intercept = (originY << 12) - slope * originX;
                // crossX is the x where the line reaches two thirds of a bubble width below the
                // cell's centre, using the fixed-point slope and intercept. Comparing it with
                // cellX tells whether the shot passes left or right of the cell.
                int crossX = ((cellY + (BubbleGame.bubbleW << 1) / 3 << 12) - intercept) / slope;
                int[] order;
                // With bubbleW 16, a shot starting within 28 pixels sideways of the cell uses the
                // near orders. Otherwise the rise from the origin picks shallow or steep: under 16
                // pixels on the left, under 28 on the right.
                if (BubbleGame.absDiff(originX, cellX) < BubbleGame.bubbleW * 175 / 100) {
                    if (crossX < cellX) {
                        order = nearLeftOrder;
                    } else {
                        order = nearRightOrder;
                    }
                } else if (crossX < cellX) {
                    if (cellY - originY < BubbleGame.bubbleW * 100 / 100) {
                        order = leftShallowOrder;
                    } else {
                        order = leftSteepOrder;
                    }
                } else if (cellY - originY < BubbleGame.bubbleW * 175 / 100) {
                    order = rightShallowOrder;
                } else {
                    order = rightSteepOrder;
                }
                int target = -1;
                // The preferred neighbours are tested with the narrower tolerance and the fallback
                // with the wider one.
                BubbleGame.hitTolerance = 50;
                for (int i = 0; i < order.length && target == -1; i++) {
                    int neighbor;
                    if ((neighbor = neighborIndex(true, cell, order[i])) != -1 && BubbleGame.cellStates[neighbor] != 1
                            && BubbleGame.cellStates[neighbor] != 2
                            && BubbleGame.checkHit(BubbleGame.cellPositions[neighbor][0] + BubbleGame.bubbleW / 2,
                                    BubbleGame.cellPositions[neighbor][1] + BubbleGame.bubbleH / 2, path)) {
                        target = neighbor;
                    }
                }
                BubbleGame.hitTolerance = 110;
                // The fallback tries all six directions, starting with the lower neighbour on the
                // side the shot came from.
                if (target == -1) {
                    int[] fallback;
                    if (originX < cellX) {
                        fallback = fallbackFromLeft;
                    } else {
                        fallback = fallbackFromRight;
                    }
                    for (int i = 0; i < fallback.length && target == -1; i++) {
                        int neighbor;
                        if ((neighbor = neighborIndex(true, cell, fallback[i])) != -1
                                && BubbleGame.cellStates[neighbor] != 1 && BubbleGame.cellStates[neighbor] != 2
                                && BubbleGame.checkHit(
                                        BubbleGame.cellPositions[neighbor][0] + BubbleGame.bubbleW / 2,
                                        BubbleGame.cellPositions[neighbor][1] + BubbleGame.bubbleH / 2, path)) {
                            target = neighbor;
                        }
                    }
                }
                BubbleGame.hitTolerance = 100;
                // A hit cell with no reachable free neighbour is passed over, and the next
                // collected cell is tried.
                if (target == -1) {
                    continue;
                }
                if (path == 0) {
                    BubbleGame.targetIndex = target;
                }
                // The hit point is the line's crossing of the target cell's bottom edge. A
                // vertical line keeps its own x.
                BubbleGame.hitY = BubbleGame.cellPositions[target][1] + BubbleGame.bubbleH;
                if (endX - originX == 0) {
                    BubbleGame.hitX = endX;
                } else {
                    BubbleGame.hitX = ((BubbleGame.hitY << 12) - intercept) / slope;
                }
                hit = true;
                break;
            }
            BubbleGame.targetFound = hit;
            boolean bounce;
            if (!BubbleGame.targetFound) {
                // check whether the segment reaches a side wall
                int wallAngle = BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path]][2];
                int sin = GameUtil.sin(wallAngle);
                int cos = GameUtil.cos(wallAngle);
                // dx measures from the start to the wall the shot heads for: the left wall below
                // 90, the right wall above. Starting 40 pixels from the left wall at angle 60,
                // rise is 40 * tan 60, about 69. If the board top is more than 69 pixels above,
                // the wall is reached first.
                int dx = BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path]][0] - BubbleGame.boardX;
                int wallStartY = BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path]][1];
                if (wallAngle > 90) {
                    dx -= BubbleGame.boardWidth;
                }
                int rise;
                if ((rise = (dx < 0 ? -dx : dx) * sin / cos) < 0) {
                    rise = -rise;
                }
                int room = wallStartY - BubbleGame.boardY;
                if (rise > 0 && rise < room) {
                    // The bounce point is inset half a bubble from the wall.
                    if (wallAngle < 90) {
                        BubbleGame.hitX = BubbleGame.boardX + BubbleGame.bubbleW / 2;
                    } else {
                        BubbleGame.hitX = BubbleGame.boardX + BubbleGame.boardWidth - BubbleGame.bubbleW / 2;
                    }
                    // A wall point above the board top does not bounce; the segment then goes on
                    // to the top-row search below.
                    if ((BubbleGame.hitY = BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path]][1]
                            - rise) >= BubbleGame.boardY) {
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
            BubbleGame.bouncing = bounce;
            // When the hit is within two bubble widths of the previous segment's end, the last
            // segment is dropped and its end is moved to the hit point.
            if (BubbleGame.targetFound) {
                int previousEndX = segmentEndX;
                int previousEndY = segmentEndY;
                segmentEndX = BubbleGame.hitX;
                segmentEndY = BubbleGame.hitY;
                if (BubbleGame.aimRoutes[path].length > 0 && BubbleGame.cellDistance(previousEndX, previousEndY,
                        segmentEndX, segmentEndY) < BubbleGame.bubbleW << 1) {
                    // drop the last segment when the hit lies right next to the previous bounce
                    int[][][] trimmed = new int[2][][];
                    for (int p = 0; p < 2; p++) {
                        if (path == p) {
                            trimmed[p] = new int[BubbleGame.aimRoutes[p].length - 1][5];
                        } else {
                            trimmed[p] = new int[BubbleGame.aimRoutes[p].length][5];
                        }
                        for (int s = 0; s < trimmed[p].length; s++) {
                            trimmed[p][s][0] = BubbleGame.aimRoutes[p][s][0];
                            trimmed[p][s][1] = BubbleGame.aimRoutes[p][s][1];
                            trimmed[p][s][2] = BubbleGame.aimRoutes[p][s][2];
                            trimmed[p][s][3] = BubbleGame.aimRoutes[p][s][3];
                            trimmed[p][s][4] = BubbleGame.aimRoutes[p][s][4];
                        }
                    }
                    BubbleGame.aimRoutes = trimmed;
                    // routeSegment now names the previous segment, so the end written below
                    // replaces its bounce point with the hit point.
                    BubbleGame.routeSegment[path]--;
                }
            } else if (BubbleGame.bouncing) {
                // A bounce reflects the angle as 180 minus the angle, so 60 becomes 120, and the
                // new segment starts at the wall point after growRoutes adds it.
                segmentEndX = BubbleGame.hitX;
                segmentEndY = BubbleGame.hitY;
                BubbleGame.growRoutes(path);
                BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path] + 1][2] = 180
                        - BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path]][2];
                BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path] + 1][0] = segmentEndX;
                BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path] + 1][1] = segmentEndY;
            } else {
                // reached the top row: stick to the first free cell on the line
                segmentEndX = 0;
                segmentEndY = 0;
                int target = -1;
                BubbleGame.hitTolerance = 60;
                // The top row is scanned from the left for angles up to 90 and from the right
                // above 90, and the first free cell that passes checkHit is taken.
                for (int i = 0; i < 9 && target == -1; i++) {
                    int cell = i;
                    if (BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path]][2] > 90) {
                        cell = 8 - i;
                    }
                    if (BubbleGame.checkHit(BubbleGame.cellPositions[cell][0] + BubbleGame.bubbleW / 2,
                            BubbleGame.cellPositions[cell][1] + BubbleGame.bubbleH / 2, path)
                            && BubbleGame.cellStates[cell] != 1) {
                        BubbleGame.targetFound = true;
                        BubbleGame.bouncing = false;
                        target = cell;
                        // The end point lies on the cell's bottom edge. x starts at the cell's
                        // right edge and is replaced by the line's crossing when the line is not
                        // vertical.
                        segmentEndX = BubbleGame.cellPositions[target][0] + BubbleGame.bubbleW;
                        segmentEndY = BubbleGame.cellPositions[target][1] + BubbleGame.bubbleH;
                        int originX = BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path]][0];
                        int originY = BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path]][1];
                        int originAngle = BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path]][2];
                        int sin = GameUtil.sin(originAngle);
                        int cos = GameUtil.cos(originAngle);
                        int originReach = screenHeight << 1;
                        int endX = originX + originReach * -cos / 65670;
                        int endY = originY + originReach * -sin / 65670;
                        if (endX - originX != 0) {
                            int slope = (endY - originY << 12) / (endX - originX);
                            segmentEndX = ((segmentEndY << 12) - ((originY << 12) - slope * originX)) / slope;
                        }
                        if (path == 0) {
                            BubbleGame.targetIndex = target;
                        }
                    }
                }
                BubbleGame.hitTolerance = 100;
            }
            // The current segment's end is written and the index moves on. After the loop it is
            // reset to 0 so the walk starts at segment 0.
            BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path]][3] = segmentEndX;
            BubbleGame.aimRoutes[path][BubbleGame.routeSegment[path]][4] = segmentEndY;
            BubbleGame.routeSegment[path]++;
        }
        // Only the first segment becomes a pixel path here; tick builds each later one when the
        // flying shot reaches it.
        BubbleGame.routeSegment[path] = 0;
        int firstStartX = BubbleGame.aimRoutes[path][0][0];
        int firstStartY = BubbleGame.aimRoutes[path][0][1];
        int firstEndX = BubbleGame.aimRoutes[path][0][3];
        int firstEndY = BubbleGame.aimRoutes[path][0][4];
        // Only the shot in flight needs pixel steps. The preview route is drawn straight from
        // aimRoutes[1].
        if (path == 0) {
            int[] start = toScreen(firstStartX, firstStartY);
            int[] end = toScreen(firstEndX, firstEndY);
            BubbleGame.buildPath(start[0], start[1], end[0], end[1]);
        }
    }

    private void rotateAim(int delta) {
        // The bounds are strict, so reachable angles are 56 to 124. A turn that would pass them is
        // refused rather than clamped: at 123 a step of 3 does nothing.
        if (BubbleGame.aimAngle + delta > 55 && BubbleGame.aimAngle + delta < 125) {
            BubbleGame.setAimAngle(BubbleGame.aimAngle + delta);
            cannonFrame = (BubbleGame.aimAngle - 55) * cannonFrameMax / 70;
        }
    }

    private void layoutCells() {
        // Cells are laid out row by row, with even rows shifted right. With bubbleW 16, row 0
        // starts at boardX + 8, 24, 40 and row 1 at boardX, 16, 32, all in board space.
        int x = BubbleGame.boardX;
        int y = BubbleGame.boardY;
        for (int row = 0; row < BubbleGame.rows; row++) {
            if (isEvenRow(row)) {
                x += rowShift;
            }
            for (int column = 0; column < BubbleGame.cols; column++) {
                BubbleGame.cellPositions[row * BubbleGame.cols + column][0] = x;
                BubbleGame.cellPositions[row * BubbleGame.cols + column][1] = y;
                x += BubbleGame.bubbleW;
            }
            x = BubbleGame.boardX;
            y += BubbleGame.bubbleH;
        }
    }

    private static int cellAt(int x, int y) {
        int rowStart = -1;
        // Row starts are scanned with bounds inclusive on both sides, so a y on the edge between
        // two rows picks the lower one. Columns are then scanned and the first match wins.
        for (int i = 0; i < BubbleGame.cellCount; i += BubbleGame.cols) {
            if (BubbleGame.cellPositions[i][1] <= y && y <= BubbleGame.cellPositions[i][1] + BubbleGame.bubbleH) {
                rowStart = i;
            }
        }
        // A point outside every row returns -1, and so does a point beside all cells of its row.
        if (rowStart == -1) {
            return -1;
        }
        for (int i = rowStart; i < BubbleGame.cols + rowStart; i++) {
            if (BubbleGame.cellPositions[i][0] <= x && x <= BubbleGame.cellPositions[i][0] + BubbleGame.bubbleW) {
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

    // true when the cell is connected to the top row through occupied cells
    private boolean isAnchored(int cell) {
        int[] start = BubbleGame.createQueue();
        int[] visited = BubbleGame.createQueue();
        // Breadth-first search from the cell through occupied cells (state 1 or 2). It stops as
        // soon as any cell with index below cols, the top row, comes off the queue, and a cell
        // already in the top row is anchored at once.
        int[] pending = BubbleGame.pushQueue(cell, start);
        do {
            int current = BubbleGame.popQueue(pending);
            if (current >= 0 && current < BubbleGame.cols) {
                return true;
            }
            visited = BubbleGame.pushQueue(current, visited);
            for (int dir = 0; dir < 6; dir++) {
                int neighbor;
                if ((neighbor = neighborIndex(true, current, dir)) != -1
                        && (BubbleGame.cellStates[neighbor] == 1 || BubbleGame.cellStates[neighbor] == 2)
                        && !BubbleGame.queueContains(neighbor, visited) && !BubbleGame.queueContains(neighbor, pending)) {
                    pending = BubbleGame.pushQueue(neighbor, pending);
                }
            }
        } while (!BubbleGame.isQueueEmpty(pending));
        return false;
    }

    // directions: 0 right, 1 left, 2 and 3 upper neighbours, 4 and 5 lower neighbours
    private int neighborIndex(boolean anyState, int cell, int direction) {
        // With 9 columns, cell 10 (odd row 1) has upper neighbours 0 and 1 in directions 2 and 3.
        // Cell 18 (even row 2, shifted right) has 9 and 10. Directions 2 and 4 lean left, 3 and 5
        // lean right, and the edges return -1.
        int neighbor = -1;
        int row = cell / BubbleGame.cols;
        int column = cell % BubbleGame.cols;
        switch (direction) {
            case 0:
                if (column < BubbleGame.cols - 1) {
                    neighbor = cell + 1;
                }
                break;
            case 1:
                if (column > 0) {
                    neighbor = cell - 1;
                }
                break;
            case 2:
                if (row > 0) {
                    if (isEvenRow(row)) {
                        neighbor = cell - BubbleGame.cols;
                        break;
                    }
                    if (cell % BubbleGame.cols > 0) {
                        neighbor = cell - BubbleGame.cols - 1;
                    }
                }
                break;
            case 3:
                if (row > 0) {
                    if (isEvenRow(row)) {
                        if (cell % BubbleGame.cols < BubbleGame.cols - 1) {
                            neighbor = cell - BubbleGame.cols + 1;
                        }
                        break;
                    }
                    neighbor = cell - BubbleGame.cols;
                }
                break;
            case 4:
                if (row < BubbleGame.rows - 1) {
                    if (isEvenRow(row)) {
                        neighbor = cell + BubbleGame.cols;
                        break;
                    }
                    if (cell % BubbleGame.cols > 0) {
                        neighbor = cell + BubbleGame.cols - 1;
                    }
                }
                break;
            case 5:
                if (row < BubbleGame.rows - 1) {
                    if (isEvenRow(row)) {
                        if (cell % BubbleGame.cols < BubbleGame.cols - 1) {
                            neighbor = cell + BubbleGame.cols + 1;
                        }
                        break;
                    }
                    neighbor = cell + BubbleGame.cols;
                }
                break;
            default:
                break;
        }
        // With anyState false only occupied neighbours (state 1) are returned, so states 2, 10 and
        // 13 are treated as empty.
        if (neighbor != -1 && BubbleGame.cellStates[neighbor] != 1 && !anyState) {
            neighbor = -1;
        }
        return neighbor;
    }

    // pops the matched bubbles, then the ones left hanging; returns true once finished
    private boolean popMatches() {
        // A null floatingQueue means a new pop is starting, so both counters are zeroed here and
        // keep accumulating across the stages.
        if (floatingQueue == null) {
            floatingQueue = BubbleGame.createQueue();
            specialPopCount = 0;
            plainPopCount = 0;
        }
        // This is the second stage, run once burstQueue is empty. Each collected neighbour that
        // lost its path to the top falls (state 13) and passes the check on to its own occupied
        // neighbours. The totals are then scored and the pop ends.
        if (BubbleGame.isQueueEmpty(BubbleGame.burstQueue)) {
            while (!BubbleGame.isQueueEmpty(floatingQueue)) {
                int cell;
                // -1 entries are cells a sweep took over; they are skipped. Anchored cells stay
                // put and do not pass the check on.
                if ((cell = BubbleGame.popQueue(floatingQueue)) != -1 && !isAnchored(cell)) {
                    BubbleGame.cellStates[cell] = 13;
                    if (BubbleGame.cellValues[cell] >= 0) {
                        BubbleGame.colorCounts[BubbleGame.cellValues[cell] % 9]--;
                    }
                    if (BubbleGame.cellValues[cell] >= 9) {
                        specialPopCount++;
                    } else {
                        plainPopCount++;
                    }
                    for (int dir = 0; dir < 6; dir++) {
                        int neighbor;
                        if ((neighbor = neighborIndex(false, cell, dir)) != -1
                                && !BubbleGame.queueContains(neighbor, floatingQueue)) {
                            floatingQueue = BubbleGame.pushQueue(neighbor, floatingQueue);
                        }
                    }
                }
            }
            floatingQueue = null;
            // The totals feed the level through totalPopped and go to addScore split into special
            // and plain counts. They stay readable for the flash text until the next pop starts.
            totalPopped += plainPopCount + specialPopCount;
            BubbleGame.addScore(specialPopCount, plainPopCount);
            return true;
        }
        while (!BubbleGame.isQueueEmpty(BubbleGame.burstQueue)) {
            int cell;
            // A -1 entry ends this stage early and leaves any later entries for the next call.
            if ((cell = BubbleGame.popQueue(BubbleGame.burstQueue)) == -1) {
                return false;
            }
            // State 10 marks a bursting cell, and its colour leaves colorCounts.
            BubbleGame.cellStates[cell] = 10;
            if (BubbleGame.cellValues[cell] >= 0) {
                BubbleGame.colorCounts[BubbleGame.cellValues[cell] % 9]--;
            }
            if (BubbleGame.cellValues[cell] >= 9) {
                specialPopCount++;
            } else {
                plainPopCount++;
            }
            int effect;
            // The effect code is the value rounded down to a multiple of 9: a value of 92 queues
            // effect 90 with age 0 at its cell.
            if ((effect = BubbleGame.cellValues[cell] / 9 * 9) != 0) {
                effectQueue = BubbleGame.pushQueue(effect, effectQueue);
                effectQueue = BubbleGame.pushQueue(0, effectQueue);
                effectQueue = BubbleGame.pushQueue(cell, effectQueue);
            }
            // Occupied neighbours that are not bursting themselves wait in floatingQueue for the
            // hanging check in the second stage.
            for (int dir = 0; dir < 6; dir++) {
                int neighbor;
                if ((neighbor = neighborIndex(false, cell, dir)) != -1
                        && !BubbleGame.queueContains(neighbor, BubbleGame.burstQueue)
                        && !BubbleGame.queueContains(neighbor, floatingQueue)) {
                    floatingQueue = BubbleGame.pushQueue(neighbor, floatingQueue);
                }
            }
        }
        return false;
    }

    private void generateNextRow() {
        // Every cell gets a random colour that is counted in colorCounts at once. At difficulty 2
        // a special roll of 0 to 19 gives a stone, 20 to 49 a high code and 50 or more a low one.
        BubbleGame.nextRow = new int[BubbleGame.cols][3];
        for (int i = 0; i < BubbleGame.cols; i++) {
            BubbleGame.nextRow[i][0] = BubbleGame.randomColor();
            BubbleGame.colorCounts[BubbleGame.nextRow[i][0]]++;
        }
        if (GameUtil.randomInt(0, 100) < SPECIAL_CHANCE[difficulty()]) {
            int slot = GameUtil.randomInt(0, BubbleGame.cols - 1);
            int roll = GameUtil.randomInt(0, 100);
            int special;
            if (roll >= 0 && roll < STONE_CHANCE[difficulty()]) {
                special = 16;
            } else if (STONE_CHANCE[difficulty()] <= roll && roll < HIGH_SPECIAL_CHANCE[difficulty()] + STONE_CHANCE[difficulty()]) {
                special = 9 * GameUtil.randomInt(10, 15);
            } else {
                special = 9 * GameUtil.randomInt(1, 9);
            }
            if (special == 16) {
                // A stone takes back its colour's count and becomes value 7, which carries no
                // effect because 7 / 9 * 9 is 0.
                BubbleGame.colorCounts[BubbleGame.nextRow[slot][0]]--;
                BubbleGame.nextRow[slot][0] = 7;
            } else {
                // The effect code is added to the colour, so colour 2 with effect 90 becomes 92.
                BubbleGame.nextRow[slot][0] += special;
            }
            if (GameUtil.randomInt(0, 100) < SECOND_SPECIAL_CHANCE[difficulty()]) {
                int secondRoll = GameUtil.randomInt(0, 100);
                int secondSlot;
                // The second slot is redrawn until it differs from the first.
                do {
                    secondSlot = GameUtil.randomInt(0, BubbleGame.cols - 1);
                } while (slot == secondSlot);
                int secondSpecial;
                if (secondRoll >= 0 && secondRoll < STONE_CHANCE[difficulty()]) {
                    secondSpecial = 16;
                } else if (STONE_CHANCE[difficulty()] <= secondRoll
                        && secondRoll < HIGH_SPECIAL_CHANCE[difficulty()] + STONE_CHANCE[difficulty()]) {
                    secondSpecial = 9 * GameUtil.randomInt(10, 15);
                } else {
                    secondSpecial = 9 * GameUtil.randomInt(1, 9);
                }
                if (secondSpecial == 16) {
                    BubbleGame.colorCounts[BubbleGame.nextRow[secondSlot][0]]--;
                    BubbleGame.nextRow[secondSlot][0] = 7;
                    return;
                }
                BubbleGame.nextRow[secondSlot][0] += secondSpecial;
            }
        }
    }

    // multiplier labels and the icons of freshly triggered effects
    private void drawEffects(Graphics graphics) {
        // Walks effectQueue without popping it. Multiplier labels are drawn on the way, and fresh
        // effects are gathered into an icon panel that is drawn at the end.
        if (!BubbleGame.isQueueEmpty(this.effectQueue)) {
            int offsetY = GameUtil.imageHeight(BubbleGame.bonusDigitsImage);
            // The array is read in place: element 0 holds the position of the first entry, element
            // 1 the number of entries, and entries wrap from the end back to index 2.
            int index = this.effectQueue[0];
            int read = 0;
            int[] icons = BubbleGame.createQueue();
            // When bonusMultiplier is nonzero, the combined label takes the first line, so the
            // individual labels start one line lower.
            if (BubbleGame.bonusMultiplier == 0) {
                offsetY = 0;
            }
            do {
                int multiplier = -1;
                int effect = this.effectQueue[index];
                index++;
                read++;
                if (index == this.effectQueue.length) {
                    index = 2;
                }
                int age = this.effectQueue[index];
                index++;
                read++;
                if (index == this.effectQueue.length) {
                    index = 2;
                }
                index++;
                read++;
                if (index == this.effectQueue.length) {
                    index = 2;
                }
                int textId = 461651651;
                int fresh = 0;
                // An effect counts as fresh for its first 14 ticks and gets an icon during that
                // time.
                if (age < 14) {
                    fresh = 1;
                }
                switch (effect) {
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
                        // The cases fall through: 72 sets 2, 63 sets 3 only if nothing was set,
                        // and 54 sets 4 likewise, so each ends with its own factor and text 112.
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
                        // During its first 42 ticks each multiplier gets its own label, stacked
                        // below the combined one. The label slides up by a line over ages 14 to
                        // 42, half a line at age 28. After that only the combined bonusMultiplier
                        // is drawn.
                        if (age < 42) {
                            GameUtil.textImageWidth(new StringBuffer().append("x").append(multiplier).toString(),
                                    "0123456789x!", BubbleGame.bonusDigitsImage);
                            int lineHeight = GameUtil.imageHeight(BubbleGame.bonusDigitsImage);
                            int slide = 0;
                            if (offsetY != 0 && age > 14) {
                                slide = (age - 14) * lineHeight / 28;
                                GameUtil.drawTextImage(graphics, new StringBuffer().append("x").append(multiplier).toString(),
                                        "0123456789x!", BubbleGame.bonusDigitsImage,
                                        multiplierRight - GameUtil.textImageWidth("x3", "0123456789x!", BubbleGame.bonusDigitsImage),
                                        multiplierY + offsetY - slide);
                            } else {
                                GameUtil.drawTextImage(graphics, new StringBuffer().append("x").append(multiplier).toString(),
                                        "0123456789x!", BubbleGame.bonusDigitsImage,
                                        multiplierRight - GameUtil.textImageWidth("x3", "0123456789x!", BubbleGame.bonusDigitsImage),
                                        multiplierY + offsetY);
                            }
                            offsetY += lineHeight - slide;
                        } else {
                            GameUtil.drawTextImage(graphics,
                                    new StringBuffer().append("x").append(BubbleGame.bonusMultiplier).toString(),
                                    "0123456789x!", BubbleGame.bonusDigitsImage,
                                    multiplierRight - GameUtil.textImageWidth(
                                            new StringBuffer().append("x").append(BubbleGame.bonusMultiplier).toString(),
                                            "0123456789x!", BubbleGame.bonusDigitsImage),
                                    multiplierY);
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
                if (fresh != 0) {
                    icons = BubbleGame.pushQueue(textId, BubbleGame.pushQueue(effect, icons));
                }
            } while (read != this.effectQueue[1]);
            // Two or more fresh effects show only their icons side by side. A single fresh effect
            // shows its text followed by its icon.
            if (BubbleGame.getQueueSize(icons) > 2) {
                int iconCount = BubbleGame.getQueueSize(icons) / 2;
                int drawn = 0;
                int panelX = (screenWidth - BubbleGame.powerUpIcons.width * iconCount) / 2;
                int panelY = (screenHeight - BubbleGame.powerUpIcons.height) / 2;
                BubbleGame.fillTiled(graphics, BubbleGame.panelTile, panelX, panelY,
                        BubbleGame.powerUpIcons.width * iconCount, BubbleGame.powerUpIcons.height);
                while (!BubbleGame.isQueueEmpty(icons)) {
                    int effect = BubbleGame.popQueue(icons);
                    BubbleGame.popQueue(icons);
                    // Icon frames follow the code: effect 9 uses frame 0 and effect 135 frame 14.
                    int frame = effect / 9;
                    int iconX = panelX + BubbleGame.powerUpIcons.width * drawn;
                    BubbleGame.powerUpIcons.drawFrame(graphics, frame - 1, iconX, panelY);
                    drawn++;
                }
                return;
            }
            if (!BubbleGame.isQueueEmpty(icons)) {
                int effect = BubbleGame.popQueue(icons);
                int textId = BubbleGame.popQueue(icons);
                int frame = effect / 9;
                int textWidth = GameUtil.getFont().getTextWidth(textId);
                int panelX = (screenWidth - BubbleGame.powerUpIcons.width - textWidth) / 2;
                int panelY = (screenHeight - BubbleGame.powerUpIcons.height) / 2;
                BubbleGame.fillTiled(graphics, BubbleGame.panelTile, panelX, panelY,
                        BubbleGame.powerUpIcons.width + textWidth, BubbleGame.powerUpIcons.height);
                GameUtil.getFont().drawText(graphics, textId, panelX, panelY, textWidth,
                        GameUtil.getFont().getHeight(), 0, false);
                BubbleGame.powerUpIcons.drawFrame(graphics, frame - 1, panelX + textWidth, panelY);
            }
        }
    }

    private void drawFlyingBubble(Graphics graphics) {
        // The shot is hidden while a pop runs. Its sprite is centred on the current path point
        // using the size of its depth class.
        if (BubbleGame.popTimer == 0 && BubbleGame.pathCoords.length > BubbleGame.pathIndex) {
            int[] pos;
            switch ((pos = toBoard(BubbleGame.pathCoords[BubbleGame.pathIndex],
                    BubbleGame.pathCoords[BubbleGame.pathIndex + 1]))[2]) {
                case 0:
                    pos[0] = BubbleGame.pathCoords[BubbleGame.pathIndex] - BubbleGame.w_bubbles / 2;
                    pos[1] = BubbleGame.pathCoords[BubbleGame.pathIndex + 1] - BubbleGame.h_bubbles / 2;
                    break;
                case 1:
                    pos[0] = BubbleGame.pathCoords[BubbleGame.pathIndex] - BubbleGame.w_bubbles2 / 2;
                    pos[1] = BubbleGame.pathCoords[BubbleGame.pathIndex + 1] - BubbleGame.h_bubbles2 / 2;
                    break;
                case 2:
                    pos[0] = BubbleGame.pathCoords[BubbleGame.pathIndex] - BubbleGame.w_bubbles3 / 2;
                    pos[1] = BubbleGame.pathCoords[BubbleGame.pathIndex + 1] - BubbleGame.h_bubbles3 / 2;
                    break;
                case 3:
                    pos[0] = BubbleGame.pathCoords[BubbleGame.pathIndex] - BubbleGame.w_bubbles4 / 2;
                    pos[1] = BubbleGame.pathCoords[BubbleGame.pathIndex + 1] - BubbleGame.h_bubbles4 / 2;
                    break;
                default:
                    break;
            }
            BubbleGame.drawCell(graphics, pos[0], pos[1], BubbleGame.currentColor, 1, pos[2]);
        }
    }

    // board coordinates to perspective screen coordinates; the third value is the size class
    private int[] toScreen(int x, int y) {
        int[] result = new int[3];
        if (perspective) {
            // With bubbleH 20 the depth is 240, so the class boundaries fall 60, 120 and 180
            // pixels below boardY.
            int depth = 12 * BubbleGame.bubbleH;
            // The size class splits twelve rows of depth into quarters: 3 for the farthest quarter
            // down to 0 for the nearest. drawCell and drawFlyingBubble pick the bubble sprite by
            // it.
            if (y < BubbleGame.boardY + depth / 4) {
                result[2] = 3;
            } else if (BubbleGame.boardY + depth / 4 <= y && y < BubbleGame.boardY + depth / 2) {
                result[2] = 2;
            } else if (BubbleGame.boardY + depth / 2 <= y && y < BubbleGame.boardY + depth * 3 / 4) {
                result[2] = 1;
            } else {
                result[2] = 0;
            }
            // The offset from the centre line is scaled by the projected half-row width at this
            // depth divided by the real half width. In the perspSlope example with halfWidth 95, a
            // point 95 right of centre lands 54 right at depth 0 and 90 right at depth 208.
            int centerX = BubbleGame.boardX + BubbleGame.boardWidth / 2;
            int dy = y - BubbleGame.boardY;
            int dx = x - centerX;
            int halfWidth = BubbleGame.boardWidth / 2;
            result[0] = dx * (((dy << 12) - perspOffset) / perspSlope) / halfWidth + centerX;
            // Depth is squeezed by cos(horizonAngle) / 65670. layout and toBoard divide by
            // the same factor, so all three must change together if horizonAngle or the divisor
            // changes.
            result[1] = y * GameUtil.cos(horizonAngle) / 65670;
        } else {
            result[0] = x;
            result[1] = y;
            result[2] = 2;
        }
        return result;
    }

    // inverse of toScreen
    private int[] toBoard(int x, int y) {
        int[] result = new int[3];
        if (perspective) {
            int centerX = BubbleGame.boardX + BubbleGame.boardWidth / 2;
            // The y scale is undone first, so the depth is known before the x scale that depends
            // on it. The +1 and the one-pixel push away from centerX come after the truncating
            // integer divisions.
            int boardY = y * 65670 / GameUtil.cos(horizonAngle) + 1;
            int boardX = (x - centerX) * (BubbleGame.boardWidth / 2)
                    / (((boardY - BubbleGame.boardY << 12) - perspOffset) / perspSlope) + centerX;
            if (x > centerX) {
                boardX++;
            } else {
                boardX--;
            }
            result[0] = boardX;
            result[1] = boardY;
            int depth = 12 * BubbleGame.bubbleH;
            // The size class uses the same quarter boundaries as toScreen, applied to the
            // recovered board y.
            if (boardY < BubbleGame.boardY + depth / 4) {
                result[2] = 3;
            } else if (BubbleGame.boardY + depth / 4 <= boardY && boardY < BubbleGame.boardY + depth / 2) {
                result[2] = 2;
            } else if (BubbleGame.boardY + depth / 2 <= boardY && boardY < BubbleGame.boardY + depth * 3 / 4) {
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
