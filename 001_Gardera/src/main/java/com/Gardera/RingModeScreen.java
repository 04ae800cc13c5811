/*
 * Runs a ring-shaped ball-matching game mode. The player turns an aimer at the screen centre and
 * fires coloured balls outward onto six concentric rings of slots. Meanwhile incoming balls fly in
 * from off screen along straight lines, land in reserved slots, and from time to time every ring
 * is pushed one ring inward. registerTap loads and seeds the board over a series of calls;
 * updateState advances aiming, flight, landing, bursts, waves, ring shifts and timed effects once
 * per tick; render draws everything from the same fields. Board contents live in shared GameState
 * arrays indexed by a flat slot number, which rowStart, rowEnd and rowOf map to rings. save and
 * load write and read the fields in one fixed order that must stay identical on both sides.
 */
package com.Gardera;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RingModeScreen implements Screen {

    /**
     * Seven colours of three shades each, used in that order for the large, middle and small trail
     * images. drawShots picks the row by the shot type % 9, so every colour index a shot can carry
     * must stay below the row count.
     */
    private static final int[][] ballColors = {{7648740, 5604776, 3560554}, {12171520, 8355584, 5329152},
            {11745321, 8398877, 5051664}, {1813819, 1276971, 740634}, {11359416, 7945089, 5449816},
            {3883433, 2830201, 1908818}, {8684676, 5789784, 3421236}};
    /**
     * Text ids from which registerTap shows one at random in its first load step, chosen with
     * randomBetween(0, 3), so the range must match these four entries.
     */
    private static final int[] menuIds = {107, 108, 109, 110};
    /**
     * Column indexes into each stars row: x offset, y offset and depth. render reads column 0
     * directly for x.
     */
    private static int STAR_X = 0;
    private static int STAR_Y = 1;
    private static int STAR_Z = 2;
    /**
     * Every per-level table below is indexed by level, 0 to 2, copied from GameState.levelIndex.
     * levelBalls is the number of balls seeded at level start and also the starting boardBalls.
     */
    private static final int[] levelBalls = {30, 45, 60};
    /**
     * Becomes GameState.aimSteps, the number of colours the colour keys cycle through, wrapping at
     * both ends.
     */
    private static final int[] levelColors = {5, 6, 7};
    /**
     * Multiplied by 14 to give waveDelay in ticks. For example, level 1 gives 20 * 14 = 280 ticks
     * between waves before slowWaves or fastWaves rescale it.
     */
    private static final int[] levelWaveDelays = {25, 20, 15};
    /**
     * Multiplied by 14 to give GameState.timeLimit, the number of counted ticks before all rings
     * shift inward; level 2 gives 60 * 14 = 840.
     */
    private static final int[] levelTimeLimits = {120, 90, 60};
    /**
     * One less than this is the normal number of incoming balls per wave, doubled after a clear.
     * Level 0 therefore yields 5 balls, or 10 after the board was emptied.
     */
    private static final int[] levelWaveSizes = {6, 8, 10};
    /**
     * Percent thresholds for a bonus roll in 1..100. A roll below bonusChances gives a bonus of 3
     * to 9; a roll below the sum of both tables gives 10 to 15. At level 0, rolls 1-14 give the
     * small range, 15-19 the large one, and the rest no bonus.
     */
    private static final int[] bonusChances = {15, 10, 5};
    private static final int[] superBonusChances = {5, 8, 10};
    /**
     * Number of same-coloured neighbouring pairs seeded first at level start; each pair uses two
     * of levelBalls.
     */
    private static final int[] levelPairs = {7, 5, 3};
    /**
     * Inclusive range for the level's total ball count. remainingBalls is a draw from it minus
     * levelBalls: 80..100 less 30 leaves 50 to 70 incoming balls at level 0.
     */
    private static final int[][] levelBallRanges = {{80, 100}, {120, 160}, {180, 240}};
    /**
     * Rings that receive the seeded balls. Only the first and last entries are read, as the bounds
     * of one contiguous slot range.
     */
    private static final int[][] levelStartRows = {{3, 4}, {3, 4}, {3, 4, 5}};
    /**
     * Per colour, three shrinking ball images with transparent corners, drawn behind a moving
     * incoming ball as its trail.
     */
    private Image[][] trailImages;
    private int level;
    /**
     * Ticks counted in state 3 before play starts; countdownX and countdownY centre the digit
     * drawn for it.
     */
    private int countdown;
    private int countdownX;
    private int countdownY;
    /**
     * Colour index written back to GameState.aimIndex when leaving state 0. In state 1 the colour
     * keys change only this field, not aimIndex.
     */
    private int savedColor;
    /**
     * Copy of GameState.hitFlag, taken when a ball is fired or a ring shift finishes. If it is
     * false when the flight ends, the fired ball is discarded.
     */
    private boolean shotHits;
    private Image tileImage;
    private int tileWidth;
    private int tileHeight;
    private Image ringImage;
    private int ringX;
    private int ringY;
    private int ringWidth;
    private Text text;
    private int screenWidth;
    private int screenHeight;
    /**
     * 0 is aiming, 1 a ball in flight or a burst in progress, 2 game over, 3 the start countdown.
     * nextState is written during updateState and copied into state by applyState.
     */
    private int state;
    private int nextState;
    /**
     * True when registerTap was called with mode 1. The load steps then skip resetting and
     * reseeding, since load supplies those fields.
     */
    private boolean resuming;
    private boolean soundStarted;
    private boolean pauseRequested;
    /**
     * Counts registerTap calls from 0 to 20. Only even steps do work, and step 20 ends loading.
     */
    private int loadStep;
    private int previousScreen;
    /**
     * Key read at the start of each updateState. Auto-aim may overwrite it before the state logic
     * sees it.
     */
    private int key;
    private int lastKey;
    /**
     * Tick of the last embedded press. Together with lastKey it decides fastRotate, which doubles
     * the rotation step.
     */
    private int lastKeyTick;
    private boolean fastRotate;
    private Sprite softKeySprite;
    private Image centerImage;
    private int centerWidth;
    /**
     * Candidate slots gathered by placeAt along the traced line, each queued once.
     */
    private int[] scanQueue;
    /**
     * innerRadius is half the ring image width and is the radius of ring 0. radius is advanced
     * only temporarily inside layout and is reset to innerRadius afterwards.
     */
    private int innerRadius;
    private int radius;
    /**
     * Always 6 after registerTap step 0; drives layout, findTarget, spawnWave and the wave row
     * search.
     */
    private int laneCount;
    /**
     * Slots per ring, computed from each ring's radius and shared with GameState.laneSizes.
     * laneOffsets are per-ring angle offsets, all zero; laneSpacing equals the ball height.
     */
    private int[] laneSizes;
    private int[] laneOffsets;
    private int laneSpacing;
    /**
     * Per-slot neighbour lists from getNeighbors, built once when a board is seeded. Index 8 of
     * each row holds the neighbour count.
     */
    private int[][] neighbors;
    /**
     * Balls popped in the current burst chain, shown as the popup text. popupTimer is -1 while no
     * popup shows and otherwise counts rendered frames.
     */
    private int burstCount;
    private int popupTimer;
    private int popupX;
    private int popupY;
    /**
     * Popped balls with and without a bonus in the current chain, passed to GameState.addScore.
     * totalPopped sums both over the whole game.
     */
    private int bonusBalls;
    private int plainBalls;
    private int totalPopped;
    /**
     * End points of the aim line that placeAt last intersected with a ball.
     */
    private int lineX1;
    private int lineY1;
    private int lineX2;
    private int lineY2;
    private boolean spawnFlag;
    /**
     * True between burst chains. resolveBursts zeroes the chain counters only when it finds this
     * true, so a call that returns early keeps counting on the next call.
     */
    private boolean burstReady;
    // each shot: color, start x, start y, slope, intercept, target slot, path step
    private int[][] shots;
    /**
     * Per shot, interleaved x, y points from computePath. shots[i][6] indexes the x of the current
     * point and advances by 2 per tick; a negative value holds the shot back.
     */
    private int[][] shotPaths;
    /**
     * Gates both the ring-shift timer and the wave timer in state 0.
     */
    private boolean timerEnabled;
    /**
     * Ticks since the last wave start, compared with waveDelay. waveDelay is reset to the level
     * value after each wave and cut to 5 by the quick-wave effect.
     */
    private int waveTimer;
    private int waveDelay;
    /**
     * Ring currently being moved one ring inward, or -1 when no shift runs.
     */
    private int shiftRow;
    /**
     * Per moved ball, seven positions: start, five interpolated frames and destination. shiftBalls
     * holds each ball's type and destination slot, and shiftStep is the frame shown, or -1 between
     * rings.
     */
    private int[][][] shiftPaths;
    private int[][] shiftBalls;
    private int shiftStep;
    /**
     * Set when a shift was forced because the outer ring filled. Once that shift completes, both
     * flags make the next tick start a fresh wave and then clear.
     */
    private boolean overflowPending;
    private boolean overflowDone;
    /**
     * When set, the next spawned shot starts at path index -10, so it waits five ticks before
     * moving.
     */
    private boolean delayShots;
    /**
     * Distance from the launch point at which incoming balls start. Half the width plus half the
     * height is never shorter than the centre-to-corner distance, so a ball launched from the
     * centre starts off screen.
     */
    private int spawnRadius;
    // queue of active effects as triples: kind, age, slot
    private int[] effects;
    /**
     * Effect flags that stay on while their entry is alive in effects. longAim lengthens the
     * aimer, fastWaves and slowWaves halve or double the wave delay, autoAim takes over aiming and
     * firing, and reversed mirrors rotation and touch aim.
     */
    private boolean longAim;
    private boolean fastWaves;
    private boolean slowWaves;
    private boolean autoAim;
    private boolean reversed;
    /**
     * Ticks until auto-aim may fire again. quickWave makes the next wave use only the counted free
     * slots, and keepCounters makes resolveBursts add to the running chain counters.
     */
    private int autoDelay;
    private boolean quickWave;
    private boolean keepCounters;
    /**
     * Both make balls draw as type 8: hiddenColors always, blinking on half the frames.
     */
    private boolean blinking;
    private boolean hiddenColors;
    private int hudOffset;
    /**
     * Y of the multiplier text, just below the HUD digits. multiplierCount is the number of
     * multiplier effects alive, which changes how their labels stack.
     */
    private int multiplierY;
    private int multiplierCount;
    /**
     * Aim angles at which auto-aim already fired during the current auto-aim effect; it refuses to
     * fire within 5 of any of them.
     */
    private int[] autoVisited;
    private Image hudImage;
    private int hudWidth;
    /**
     * Incoming balls not yet spawned. With flyingCount (incoming balls in flight) and boardBalls
     * (occupied slots), it decides the win.
     */
    private int remainingBalls;
    private int flyingCount;
    private int boardBalls;
    /**
     * Balls spawned so far in the current wave, or -1 when no wave runs. waveSize is how many the
     * wave spawns in total.
     */
    private int waveIndex;
    private int waveSize;
    /**
     * Set when a burst empties every slot; starts a doubled wave on the next aiming tick.
     */
    private boolean boardCleared;
    /**
     * Three-digit count of balls still in play, drawn at remainingX left of the HUD image.
     */
    private String remainingText;
    private int remainingX;
    private int hudTextY;
    private boolean won;
    private boolean pointerActive;
    /**
     * Last accepted touch point, consumed by the next updateState in states 0 and 1. A touchX of
     * -1 means no pending touch.
     */
    private int touchX;
    private int touchY;
    private int timerX;
    /**
     * Ticks spent in states 0 and 1. drawTimer shows it, and unload puts it into the result.
     */
    private int playTicks;
    /**
     * Starfield centre and 150 stars. Each holds x and y offsets from the centre and a depth from
     * 1 to 128.
     */
    private int starCenterX;
    private int starCenterY;
    private int starCount;
    private int[][] stars;

    @Override
    public final void embedPress(int keyCode) {
        // A press counts as fast when the same key repeats within 4 ticks of the last one; the
        // next rotation then turns by 10 instead of 5.
        fastRotate = lastKey == keyCode && Clock.ticks - lastKeyTick < 4;
        lastKey = keyCode;
        lastKeyTick = Clock.ticks;
    }

    @Override
    public final void keyReleased(int keyCode) {
    }

    /**
     * Recomputes all screen-dependent geometry: board origin, each slot's position on its ring,
     * HUD positions, the starfield, the paths of incoming shots and, depending on state, the two
     * traced aim paths. It needs laneSizes, innerRadius, laneSpacing and the HUD image, so
     * registerTap calls it only after those exist.
     */
    @Override
    public final void layout(int width, int height, int layers) {
        screenWidth = width;
        screenHeight = height;
        int left = GameUtils.marginLeft();
        GameUtils.marginRight();
        timerX = left + 4;
        GameUtils.marginTop();
        GameUtils.marginBottom();
        GameUtils.marginTop();
        GameUtils.marginBottom();
        GameUtils.heightOf(GameState.smallFont);
        int oldOriginX = GameState.originX;
        int oldOriginY = GameState.originY;
        // Board width and height both equal the outermost ring's radius. With innerRadius 20 and
        // spacing 12 over 6 rings that is 80; centring it on a 240-wide screen puts the origin at
        // 80 and the ring centre at 120, the screen centre.
        GameState.boardH = innerRadius + (laneCount - 1) * laneSpacing;
        GameState.boardW = innerRadius + (laneCount - 1) * laneSpacing;
        GameState.originX = (width - GameState.boardW) / 2;
        GameState.originY = (height - GameState.boardH) / 2;
        ringX = GameState.originX + GameState.boardW / 2;
        ringY = GameState.originY + GameState.boardH / 2;
        spawnRadius = screenHeight / 2 + screenWidth / 2;
        // The small font's width divided among its 12 glyphs gives one digit's width, and three
        // digits are reserved before the HUD image.
        int digitWidth = GameUtils.widthOf(GameState.smallFont) / "0123456789:/".length();
        hudTextY = (GameUtils.heightOf(hudImage) - GameUtils.heightOf(GameState.smallFont)) / 2;
        multiplierY = hudTextY + GameUtils.heightOf(GameState.smallFont);
        remainingX = screenWidth - hudWidth - digitWidth * 3;
        hudOffset = 0;
        GameState.centerX = GameState.originX + GameState.boardW / 2;
        GameState.centerY = GameState.originY + GameState.boardH / 2;
        int slot = 0;
        // Slots are numbered ring by ring from the inside out. Within a ring the step spreads the
        // balls evenly: with 10 balls the step is 36864, and the values passed to cos and sin
        // after dividing by 1024 are 36, 72 and so on up to 360. Dividing by 65670 scales the trig
        // value to pixels, and subtracting half the ball size centres each ball on its ring point.
        for (int lane = 0; lane < GameState.laneTotal; lane++) {
            int step = 368640 / GameState.laneLength(lane);
            for (int k = 0; k < GameState.laneLength(lane); k++) {
                GameState.ballPos[slot][0] = GameState.centerX - GameState.ballWidth / 2
                        + GameUtils.cos((step * (k + 1) + laneOffsets[lane]) / 1024) * radius / 65670;
                GameState.ballPos[slot][1] = GameState.centerY - GameState.ballHeight / 2
                        - GameUtils.sin((step * (k + 1) + laneOffsets[lane]) / 1024) * radius / 65670;
                slot++;
            }
            // radius grows by one ring spacing per lane here and is reset below, so the next
            // layout starts again from ring 0.
            radius += laneSpacing;
        }
        radius = innerRadius;
        starCenterX = width >> 1;
        starCenterY = height >> 1;
        starCount = 150;
        stars = new int[starCount][3];
        // The fixed seed makes every layout produce the same star field for the same screen size.
        Random random = new Random();
        random.setSeed(74565L);
        for (int k = 0; k < starCount; k++) {
            stars[k][0] = Math.abs(random.nextInt()) % width - starCenterX;
            stars[k][STAR_Y] = Math.abs(random.nextInt()) % height - starCenterY;
            stars[k][STAR_Z] = (Math.abs(random.nextInt()) & 0x7f) + 1;
        }
        // Active incoming shots keep their start point and target slot, but their pixel paths
        // depend on slot positions, so each one is rebuilt.
        for (int k = 0; k < shots.length; k++) {
            if (shots[k][0] != -1) {
                computePath(k);
            }
        }
        switch (state) {
            case 0:
                break;
            // While a ball is in flight, its trajectory is re-traced from its current point, moved
            // by the shift of the board origin, so it keeps its place relative to the rings. The
            // aimer is re-traced from the new centre, and this case returns before the shared
            // re-trace below.
            case 1: {
                placeAt(0, GameState.anchors[GameState.anchorIdx] + (GameState.originX - oldOriginX),
                        GameState.anchors[GameState.anchorIdx + 1] + (GameState.originY - oldOriginY),
                        GameState.launchPaths[0][GameState.pathIdx[0]][2]);
                placeAt(1, GameState.centerX, GameState.centerY, GameState.aimAngle);
                GameState.anchorIdx = 0;
                int softKeyX = screenWidth - GameUtils.marginLeft() - GameUtils.marginRight();
                int softKeyY = screenHeight - (GameUtils.marginTop() << 1);
                GameUtils.marginBottom();
                GameUtils.setSoftKeyPosition(0, softKeyX, softKeyY - 4);
                return;
            }
            case 3: {
                // In the countdown the frame is a square a quarter of the smaller screen side, 60
                // on a 240x320 screen, centred, and the digit is centred using the width of "0".
                int frameSize = (screenWidth > screenHeight ? screenHeight : screenWidth) * 25 / 100;
                countdownX = (screenWidth - GameUtils.textWidth("0", "0123456789x!", GameState.bigFont)) / 2;
                countdownY = (screenHeight - GameUtils.heightOf(GameState.bigFont)) / 2;
                GameState.setFrame((screenWidth - frameSize) / 2, (screenHeight - frameSize) / 2, frameSize, frameSize,
                        false);
                break;
            }
            // Game over needs no traced paths or soft key placement.
            default:
                return;
        }
        // Aiming and countdown re-trace both the shot path and the aimer from the centre at the
        // current angle, then place soft key 0 near the bottom-right.
        placeAt(0, GameState.centerX, GameState.centerY, GameState.aimAngle);
        placeAt(1, GameState.centerX, GameState.centerY, GameState.aimAngle);
        GameState.anchorIdx = 0;
        int softKeyX = screenWidth - GameUtils.marginLeft() - GameUtils.marginRight();
        int softKeyY = screenHeight - (GameUtils.marginTop() << 1);
        GameUtils.marginBottom();
        GameUtils.setSoftKeyPosition(0, softKeyX, softKeyY - 4);
    }

    /**
     * Command 1 only raises pauseRequested; the next updateState turns it into result 25.
     */
    @Override
    public final void onCommand(int command) {
        if (command == 1) {
            pauseRequested = true;
        }
    }

    /**
     * Records a touch as an aim target unless it falls in the bottom-left or bottom-right margin
     * boxes, sits in the right-hand strip from 4 pixels above the soft key row, lies below the
     * screen, or auto-aim is active. updateState converts the point to an angle on its next tick.
     */
    @Override
    public final void onPointerPressed(int x, int y) {
        slotAt(x, y);
        if ((y < screenHeight - GameUtils.marginTop() - GameUtils.marginBottom()
                || x < screenWidth - GameUtils.marginLeft() - GameUtils.marginRight())
                && (y < screenHeight - GameUtils.marginTop() - GameUtils.marginBottom()
                        || x > GameUtils.marginLeft() + GameUtils.marginRight())) {
            int softKeyTop = screenHeight - (GameUtils.marginTop() << 1);
            GameUtils.marginBottom();
            if ((y < softKeyTop - 4 || x < screenWidth - GameUtils.marginLeft() - GameUtils.marginRight())
                    && y < screenHeight && !autoAim) {
                touchX = x;
                touchY = y;
            }
        }
    }

    /**
     * Uses the same acceptance rules as a press, so dragging keeps re-aiming every tick.
     */
    @Override
    public final void onPointerDragged(int x, int y) {
        if ((y < screenHeight - GameUtils.marginTop() - GameUtils.marginBottom()
                || x < screenWidth - GameUtils.marginLeft() - GameUtils.marginRight())
                && (y < screenHeight - GameUtils.marginTop() - GameUtils.marginBottom()
                        || x > GameUtils.marginLeft() + GameUtils.marginRight())) {
            int softKeyTop = screenHeight - (GameUtils.marginTop() << 1);
            GameUtils.marginBottom();
            if ((y < softKeyTop - 4 || x < screenWidth - GameUtils.marginLeft() - GameUtils.marginRight())
                    && y < screenHeight && !autoAim) {
                touchX = x;
                touchY = y;
            }
        }
    }

    @Override
    public final void onPointerReleased(int x, int y) {
    }

    @Override
    public final int getCellSize() {
        return 14;
    }

    /**
     * Reads the fields in exactly the order save writes them. Each active shot's path is rebuilt,
     * path 0 is re-traced from the stored ball point and angle, and the aimer is re-traced from
     * the centre. GameState.ballTypes and ballStates must already be large enough for the stored
     * ball count. Any exception, including end of stream, returns false and keeps whatever was
     * read so far.
     */
    @Override
    public final boolean load(DataInputStream in) {
        try {
            state = in.readByte();
            nextState = in.readByte();
            plainBalls = in.readShort();
            bonusBalls = in.readShort();
            burstCount = in.readShort();
            popupTimer = in.readShort();
            playTicks = in.readShort();
            // A stored count of 0 leaves effects untouched; autoVisited is handled the same way
            // with its own count.
            short effectCount = in.readShort();
            if (effectCount != 0) {
                effects = new int[effectCount];
                for (int i = 0; i < effects.length; i++) {
                    effects[i] = in.readShort();
                }
            }
            longAim = in.readBoolean();
            fastWaves = in.readBoolean();
            slowWaves = in.readBoolean();
            autoAim = in.readBoolean();
            short visitedCount = in.readShort();
            if (visitedCount > 0) {
                autoVisited = new int[visitedCount];
                for (int i = 0; i < visitedCount; i++) {
                    autoVisited[i] = in.readShort();
                }
            }
            reversed = in.readBoolean();
            quickWave = in.readBoolean();
            hiddenColors = in.readBoolean();
            blinking = in.readBoolean();
            GameState.ballCount = in.readShort();
            for (int i = 0; i < GameState.ballCount; i++) {
                GameState.ballTypes[i] = in.readShort();
                GameState.ballStates[i] = in.readByte();
            }
            GameState.setScore(in.readInt());
            GameState.multiplier = in.readShort();
            GameState.multiplierBonus = in.readShort();
            GameState.timeLimit = in.readShort();
            GameState.timeCounter = in.readShort();
            GameState.burstPhase = in.readShort();
            GameState.aimAngle = in.readShort();
            GameState.aimIndex = in.readShort();
            GameState.levelIndex = in.readByte();
            level = GameState.levelIndex;
            GameState.aimSteps = in.readByte();
            placeAt(0, in.readShort(), in.readShort(), in.readShort());
            placeAt(1, GameState.centerX, GameState.centerY, GameState.aimAngle);
            // shotPaths always gets 20 entries, however many shots were stored, matching the 20
            // shot rows of a new game.
            byte shotCount = in.readByte();
            shotPaths = new int[20][];
            if (shotCount != 0) {
                shots = new int[shotCount][7];
                for (int i = 0; i < shots.length; i++) {
                    shots[i][0] = in.readByte();
                    shots[i][1] = in.readShort();
                    shots[i][2] = in.readShort();
                    shots[i][3] = in.readInt();
                    shots[i][4] = in.readInt();
                    shots[i][5] = in.readShort();
                    shots[i][6] = in.readByte();
                    if (shots[i][0] != -1) {
                        computePath(i);
                    }
                }
            }
            delayShots = in.readBoolean();
            totalPopped = in.readShort();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the screen's counters, effect list, flags, board, score, aim, in-flight ball, shots
     * and popped total in a layout load must mirror. Any exception returns false.
     */
    @Override
    public final boolean save(DataOutputStream out) {
        try {
            // A countdown in progress is saved as state 0, and the live screen is left in state 0
            // as well, so a restored game resumes straight into aiming.
            if (state == 3) {
                state = 0;
            }
            out.writeByte(state);
            out.writeByte(nextState);
            out.writeShort(plainBalls);
            out.writeShort(bonusBalls);
            out.writeShort(burstCount);
            out.writeShort(popupTimer);
            out.writeShort(playTicks);
            if (effects == null) {
                out.writeShort(0);
            } else {
                out.writeShort(effects.length);
                for (int i = 0; i < effects.length; i++) {
                    out.writeShort(effects[i]);
                }
            }
            out.writeBoolean(longAim);
            out.writeBoolean(fastWaves);
            out.writeBoolean(slowWaves);
            out.writeBoolean(autoAim);
            if (autoVisited == null) {
                out.writeShort(0);
            } else {
                out.writeShort(autoVisited.length);
                for (int i = 0; i < autoVisited.length; i++) {
                    out.writeShort(autoVisited[i]);
                }
            }
            out.writeBoolean(reversed);
            out.writeBoolean(quickWave);
            out.writeBoolean(hiddenColors);
            out.writeBoolean(blinking);
            out.writeShort(GameState.ballCount);
            for (int i = 0; i < GameState.ballCount; i++) {
                out.writeShort(GameState.ballTypes[i]);
                out.writeByte(GameState.ballStates[i]);
            }
            out.writeInt(GameState.getScore());
            out.writeShort(GameState.multiplier);
            out.writeShort(GameState.multiplierBonus);
            out.writeShort(GameState.timeLimit);
            out.writeShort(GameState.timeCounter);
            out.writeShort(GameState.burstPhase);
            out.writeShort(GameState.aimAngle);
            out.writeShort(GameState.aimIndex);
            out.writeByte(level);
            out.writeByte(GameState.aimSteps);
            // The in-flight ball is stored as its current anchor point plus the angle of path 0;
            // load re-traces path 0 from these three values.
            int anchorX = GameState.anchors[GameState.anchorIdx];
            int anchorY = GameState.anchors[GameState.anchorIdx + 1];
            int angle = GameState.launchPaths[0][GameState.pathIdx[0]][2];
            out.writeShort(anchorX);
            out.writeShort(anchorY);
            out.writeShort(angle);
            if (shots == null) {
                out.writeByte(0);
            } else {
                out.writeByte(shots.length);
                for (int i = 0; i < shots.length; i++) {
                    out.writeByte(shots[i][0]);
                    out.writeShort(shots[i][1]);
                    out.writeShort(shots[i][2]);
                    out.writeInt(shots[i][3]);
                    out.writeInt(shots[i][4]);
                    out.writeShort(shots[i][5]);
                    out.writeByte(shots[i][6]);
                }
            }
            out.writeBoolean(delayShots);
            out.writeShort(totalPopped);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Loads the screen one step per call, returning 2 while loading and 3 after step 20, which
     * resets loadStep, lays out again and clears any pending touch. A mode of 1 means resume:
     * board, counters and shots then come from load instead of being reset and seeded.
     */
    @Override
    public final int registerTap(int mode) {
        resuming = mode == 1;
        switch (loadStep) {
            case 0: {
                // Step 0 shows a randomly chosen loading text, creates the text helper, makes this
                // the active screen and records MAIN as the screen to return to.
                GameUtils.setMenu(false);
                Dialog.show(1, 20, Text.lookup(menuIds[GameUtils.randomBetween(0, 3)]));
                GameUtils.setTarget(0);
                text = GameUtils.newText();
                Session.activeScreen = this;
                Session.screens[2] = Session.MAIN;
                previousScreen = Session.MAIN;
                // shotSpeed sets how many path points an incoming ball gets per board diagonal in
                // computePath, and so how fast it moves.
                GameState.shotSpeed = 15;
                GameState.fieldScale = 100;
                GameState.ringRadius = 16;
                pauseRequested = false;
                // Six rings, all without an angular offset.
                laneCount = 6;
                laneOffsets = new int[6];
                for (int i = 0; i < laneOffsets.length; i++) {
                    laneOffsets[i] = 0;
                }
                // A new game clears every counter and effect flag, sets the aim to 90, derives
                // colour count, time limit and wave delay from the level, and marks all 20 shot
                // rows free by setting every field to -1.
                if (!resuming) {
                    overflowPending = false;
                    overflowDone = false;
                    delayShots = false;
                    GameState.setScore(0);
                    totalPopped = 0;
                    GameState.setAngle(90);
                    flyingCount = 0;
                    savedColor = 0;
                    countdown = 0;
                    GameState.timeCounter = 0;
                    won = false;
                    playTicks = 0;
                    popupTimer = -1;
                    touchX = -1;
                    shiftStep = -1;
                    waveIndex = -1;
                    waveSize = 0;
                    shiftRow = -1;
                    spawnFlag = false;
                    timerEnabled = true;
                    level = GameState.levelIndex;
                    GameState.aimSteps = levelColors[level];
                    GameState.timeLimit = levelTimeLimits[level] * 14;
                    effects = GameState.newList();
                    longAim = false;
                    fastWaves = false;
                    slowWaves = false;
                    autoAim = false;
                    reversed = false;
                    quickWave = false;
                    keepCounters = false;
                    blinking = false;
                    hiddenColors = false;
                    multiplierCount = 0;
                    burstReady = true;
                    waveDelay = levelWaveDelays[level] * 14;
                    shotPaths = new int[20][];
                    shots = new int[20][7];
                    for (int i = 0; i < shots.length; i++) {
                        shots[i][0] = -1;
                        shots[i][1] = -1;
                        shots[i][2] = -1;
                        shots[i][3] = -1;
                        shots[i][4] = -1;
                        shots[i][5] = -1;
                        shots[i][6] = -1;
                    }
                }
                break;
            }
            case 2:
                GameState.loadResources(resuming);
                GameState.ballWidth = GameState.ballSprite.frameWidth(0);
                GameState.ballHeight = GameState.ballSprite.frameHeight(0);
                // Ring spacing equals the ball sprite height, so neighbouring rings sit one ball
                // apart.
                laneSpacing = GameState.ballHeight;
                break;
            // Builds three trail sizes per colour, 2, 4 and 6 pixels narrower than a ball. Each is
            // drawn on white and read back; every opaque pure-white pixel is replaced by a fully
            // transparent one, and the image is rebuilt with alpha so only the disc shows.
            case 4: {
                int size1 = GameState.ballWidth - 2;
                int hSize1 = size1 >> 1;
                int size2 = GameState.ballWidth - 4;
                int hSize2 = size2 >> 1;
                int size3 = GameState.ballWidth - 6;
                int hSize3 = size3 >> 1;
                trailImages = new Image[ballColors.length][3];
                for (int i = 0; i < trailImages.length; i++) {
                    trailImages[i][0] = Image.createImage(size1, size1);
                    trailImages[i][1] = Image.createImage(size2, size2);
                    trailImages[i][2] = Image.createImage(size3, size3);
                    Graphics g = trailImages[i][0].getGraphics();
                    GameUtils.clearImage(g, 0xffffff);
                    GameState.fillBall(g, hSize1, hSize1, hSize1, ballColors[i][0]);
                    int[] rgb = new int[size1 * size1];
                    trailImages[i][0].getRGB(rgb, 0, size1, 0, 0, size1, size1);
                    for (int j = 0; j < rgb.length; j++) {
                        if (rgb[j] == 0xffffffff) {
                            rgb[j] = 0x00ff00ff;
                        }
                    }
                    trailImages[i][0] = Image.createRGBImage(rgb, size1, size1, true);
                    g = trailImages[i][1].getGraphics();
                    GameUtils.clearImage(g, 0xffffff);
                    GameState.fillBall(g, hSize2, hSize2, hSize2, ballColors[i][1]);
                    int[] rgb2 = new int[size2 * size2];
                    trailImages[i][1].getRGB(rgb2, 0, size2, 0, 0, size2, size2);
                    for (int j = 0; j < rgb2.length; j++) {
                        if (rgb2[j] == 0xffffffff) {
                            rgb2[j] = 0x00ff00ff;
                        }
                    }
                    trailImages[i][1] = Image.createRGBImage(rgb2, size2, size2, true);
                    g = trailImages[i][2].getGraphics();
                    GameUtils.clearImage(g, 0xffffff);
                    GameState.fillBall(g, hSize3, hSize3, hSize3, ballColors[i][2]);
                    int[] rgb3 = new int[size3 * size3];
                    trailImages[i][2].getRGB(rgb3, 0, size3, 0, 0, size3, size3);
                    for (int j = 0; j < rgb3.length; j++) {
                        if (rgb3[j] == 0xffffffff) {
                            rgb3[j] = 0x00ff00ff;
                        }
                    }
                    trailImages[i][2] = Image.createRGBImage(rgb3, size3, size3, true);
                }
                break;
            }
            case 6: {
                ringImage = GameUtils.loadImage(164, 25);
                GameUtils.heightOf(ringImage);
                ringWidth = GameUtils.widthOf(ringImage);
                // The inner ring's radius is half the ring image's width, so ring 0 sits on the
                // image's edge.
                innerRadius = ringWidth >> 1;
                radius = innerRadius;
                break;
            }
            case 8: {
                hudImage = GameUtils.loadImage(167, 25);
                hudWidth = GameUtils.widthOf(hudImage);
                GameUtils.heightOf(hudImage);
                // New game only: sizes each ring from its radius, allocates the board arrays, lays
                // out, builds the neighbour table and seeds the level's balls.
                if (!resuming) {
                    laneSizes = new int[laneCount];
                    for (int i = 0; i < laneCount; i++) {
                        // A ring's capacity is 6283184 times its radius divided by ballWidth *
                        // 1000000, truncated. With innerRadius 20, spacing 12 and ballWidth 12,
                        // ring 0 holds 10 slots and ring 1 holds 16.
                        laneSizes[i] = 6283184 * (innerRadius + i * laneSpacing) / (GameState.ballWidth * 1000000);
                    }
                    int toPlace = levelBalls[level];
                    GameState.ballCount = 0;
                    GameState.laneSizes = laneSizes;
                    GameState.laneTotal = laneSizes.length;
                    for (int i = 0; i < GameState.laneTotal; i++) {
                        GameState.ballCount += laneSizes[i];
                    }
                    GameState.ballTypes = new int[GameState.ballCount];
                    GameState.ballStates = new int[GameState.ballCount];
                    for (int i = 0; i < GameState.ballCount; i++) {
                        GameState.ballTypes[i] = -1;
                        GameState.ballStates[i] = 0;
                    }
                    GameState.ballPos = new int[GameState.ballCount][2];
                    GameState.matchLinks = new int[GameState.ballCount][9];
                    // layout must run here because getNeighbors below measures distances between
                    // the ballPos entries layout fills.
                    layout(GameUtils.getWidth(), GameUtils.getHeight(), GameUtils.getLayers());
                    neighbors = new int[GameState.ballCount][9];
                    for (int i = 0; i < neighbors.length; i++) {
                        neighbors[i] = getNeighbors(i);
                    }
                    // Seeding is limited to the slot range from the first slot of the first start
                    // ring to the last slot of the last one.
                    int first = rowStart(levelStartRows[level][0]);
                    int last = rowEnd(levelStartRows[level][levelStartRows[level].length - 1]);
                    // Each pair puts one colour into a random empty slot and into a random empty
                    // neighbour inside the range, and each half rolls its own bonus. A type is
                    // colour plus bonus * 9, so type % 9 gives the colour and type / 9 * 9 the
                    // effect kind the ball releases when popped.
                    for (int pair = levelPairs[level]; pair > 0; pair--) {
                        int color = GameState.randomColor();
                        int roll1 = GameUtils.randomBetween(1, 100);
                        int roll2 = GameUtils.randomBetween(1, 100);
                        int bonus1 = 0;
                        int bonus2 = 0;
                        if (roll1 < bonusChances[level]) {
                            bonus1 = GameUtils.randomBetween(3, 9);
                        } else if (roll1 >= bonusChances[level] && roll1 < bonusChances[level] + superBonusChances[level]) {
                            bonus1 = GameUtils.randomBetween(10, 15);
                        }
                        if (roll2 < bonusChances[level]) {
                            bonus2 = GameUtils.randomBetween(3, 9);
                        } else if (roll2 >= bonusChances[level] && roll2 < bonusChances[level] + superBonusChances[level]) {
                            bonus2 = GameUtils.randomBetween(10, 15);
                        }
                        int slot;
                        do {
                            slot = GameUtils.randomBetween(first, last);
                        } while (GameState.ballStates[slot] != 0);
                        int[] near = getNeighbors(slot);
                        int pick;
                        do {
                            pick = GameUtils.randomBetween(0, near.length - 1);
                        } while (near[pick] == -1 || near[pick] < first || near[pick] > last
                                || GameState.ballStates[near[pick]] != 0);
                        GameState.ballTypes[slot] = color + bonus1 * 9;
                        GameState.ballTypes[near[pick]] = color + bonus2 * 9;
                        GameState.ballStates[slot] = 1;
                        GameState.ballStates[near[pick]] = 1;
                        toPlace -= 2;
                    }
                    // The rest of levelBalls is dropped one at a time into random empty slots of
                    // the range until toPlace reaches zero.
                    do {
                        int slot = GameUtils.randomBetween(first, last);
                        if (GameState.ballStates[slot] == 0) {
                            int color = GameState.randomColor();
                            int roll = GameUtils.randomBetween(1, 100);
                            int bonus = 0;
                            if (roll < bonusChances[level]) {
                                bonus = GameUtils.randomBetween(3, 9);
                            } else if (roll >= bonusChances[level] && roll < bonusChances[level] + superBonusChances[level]) {
                                bonus = GameUtils.randomBetween(10, 15);
                            }
                            GameState.ballTypes[slot] = color + bonus * 9;
                            GameState.ballStates[slot] = 1;
                            toPlace--;
                        }
                    } while (toPlace > 0);
                    if (!resuming) {
                        // A new game begins with the countdown.
                        state = 3;
                        nextState = state;
                    }
                    boardBalls = levelBalls[level];
                    // Example: level 0 with 30 seeded balls and a draw of 90 leaves 60 balls to
                    // arrive in waves.
                    remainingBalls = GameUtils.randomBetween(levelBallRanges[level][0], levelBallRanges[level][1]) - boardBalls;
                }
                break;
            }
            case 10: {
                centerImage = GameUtils.loadImage(165, 25);
                centerWidth = GameUtils.widthOf(centerImage);
                GameUtils.heightOf(centerImage);
                break;
            }
            case 12:
                tileImage = GameUtils.loadImage(166, 25);
                tileWidth = GameUtils.widthOf(tileImage);
                tileHeight = GameUtils.heightOf(tileImage);
                break;
            // Sound starts only for mode 3, and soundStarted records it for step 18.
            case 16:
                if (mode == 3) {
                    GameUtils.playSound(2, previousScreen);
                    soundStarted = true;
                }
                break;
            case 18:
                // The soft key sprite is added here only when resuming or after sound started, and
                // never during game over or the countdown; the countdown gets its sprite from
                // applyState instead.
                if (!resuming && !soundStarted || state == 2 || state == 3) {
                    break;
                }
                softKeySprite = new Sprite(13, 32, 11);
                GameUtils.setSoftKeyPosition(0, -10000, -10000);
                GameUtils.addSprite(softKeySprite);
                GameUtils.setSoftKey(0, 0, 6000);
                break;
            default:
                break;
        }
        if (loadStep == 20) {
            loadStep = 0;
            Input.send(3, -1);
            layout(GameUtils.getWidth(), GameUtils.getHeight(), GameUtils.getLayers());
            pointerActive = false;
            touchX = -1;
            return 3;
        }
        loadStep++;
        return 2;
    }

    /**
     * Restores the aim colour and screen mode for the state being left and returns 5. Leaving
     * state 0 restores aimIndex from savedColor; leaving the countdown resets both to 0.
     */
    @Override
    public final int onLeave() {
        switch (state) {
            case 0:
                GameState.aimIndex = savedColor;
                GameUtils.setMode(2, 4);
                break;
            case 1:
                GameUtils.setMode(2, 4);
                break;
            case 2:
                GameUtils.setBackground((Image) null, 0);
                GameUtils.setSoftKey(0, -1, 6000);
                GameUtils.setMode(2, 0);
                break;
            case 3:
                savedColor = 0;
                GameState.aimIndex = savedColor;
                GameUtils.setMode(2, 0);
                break;
            default:
                break;
        }
        return 5;
    }

    /**
     * Runs one tick. The order matters: read the key, refresh the ball count text, advance and
     * land incoming shots, let auto-aim rewrite the key, rotate or touch-aim, check for a win, run
     * the current state, age the effect list, recount balls, then check for pause. Returns 0 for
     * no change, 1 when nextState was set, 202 to leave after game over, or 25 for pause, which
     * overrides the rest.
     */
    @Override
    public final int updateState() {
        key = GameUtils.readKey();
        int result = 0;
        if (state == 1) {
            // While a ball is in flight it is not on the board yet, so it is counted with +1.
            remainingText = GameUtils.formatNumber(remainingBalls + boardBalls + 1, 3);
        } else {
            remainingText = GameUtils.formatNumber(remainingBalls + boardBalls, 3);
        }
        // A shot lands once its index reaches the last point: with a 60-entry path it lands when
        // the index is at least 57, which happens at 58. Landing frees the first reserved slot in
        // slot order, places the ball at its target through placeBall, which pushes ring
        // neighbours aside if the slot is taken, and resets the shot row to -1.
        for (int i = 0; i < shots.length; i++) {
            if (shots[i][0] != -1) {
                if (shots[i][6] >= shotPaths[i].length - 3) {
                    for (int k = 0; k < GameState.ballStates.length; k++) {
                        if (GameState.ballStates[k] == 2) {
                            GameState.ballStates[k] = 0;
                            break;
                        }
                    }
                    placeBall(shots[i][0], shots[i][5]);
                    shots[i][0] = -1;
                    shots[i][1] = -1;
                    shots[i][2] = -1;
                    shots[i][3] = -1;
                    shots[i][4] = -1;
                    shots[i][5] = -1;
                    shots[i][6] = -1;
                    continue;
                }
                shots[i][6] += 2;
            }
        }
        // Auto-aim presses -3 every tick unless the pause key was read, and picks random colours.
        // In state 0, once autoDelay has run out, it fires (-5) if no angle within 5 of the
        // current aim is in autoVisited, records the angle and waits 5 to 15 ticks.
        if (autoAim) {
            int aimAngle = GameState.launchPaths[1][GameState.pathIdx[1]][2];
            if (key != -6) {
                key = -3;
                if (state == 0) {
                    GameState.aimIndex = GameState.randomColor();
                    savedColor = GameState.aimIndex;
                } else if (state == 1) {
                    savedColor = GameState.randomColor();
                }
                if (autoDelay < 0 && state == 0) {
                    boolean visited = false;
                    for (int angle = aimAngle - 5; angle <= aimAngle + 5; angle++) {
                        if (GameState.containsIn(angle, autoVisited)) {
                            visited = true;
                            break;
                        }
                    }
                    if (!visited) {
                        GameState.push(aimAngle, autoVisited);
                        key = -5;
                        autoDelay = GameUtils.randomBetween(5, 15);
                    }
                }
                autoDelay--;
            }
        }
        // Rotation and touch aim work both while aiming and while a ball flies. After each change
        // the aimer, path 1, is re-traced from the centre; reversed swaps which key turns which
        // way.
        if (state == 0 || state == 1) {
            switch (key) {
                case -4: {
                    int step = fastRotate ? 10 : 5;
                    rotateBy(reversed ? -step : step);
                    placeAt(1, GameState.centerX, GameState.centerY, GameState.aimAngle);
                    break;
                }
                case -3: {
                    int step = fastRotate ? 10 : 5;
                    rotateBy(reversed ? step : -step);
                    placeAt(1, GameState.centerX, GameState.centerY, GameState.aimAngle);
                    break;
                }
                default:
                    break;
            }
            // Turns the touch into an angle from the centre: arcTan of the smaller delta against
            // the larger, folded into the touch's quadrant. Right of centre gives 180 - angle,
            // below centre 360 - angle, and reversed adds 180 modulo 360. The touch is consumed.
            if (touchX != -1) {
                int x = touchX;
                int y = touchY;
                int dx = GameState.deltaOf(GameState.centerX, x);
                int dy = GameState.deltaOf(GameState.centerY, y);
                int angle;
                if (dy < dx) {
                    angle = GameState.arcTan((long) dy, (long) dx);
                } else {
                    angle = 90 - GameState.arcTan((long) dx, (long) dy);
                }
                if (x > GameState.centerX) {
                    angle = 180 - angle;
                }
                if (y > GameState.centerY) {
                    angle = 360 - angle;
                }
                if (reversed) {
                    angle = (angle + 180) % 360;
                }
                GameState.setAngle(angle);
                placeAt(1, GameState.centerX, GameState.centerY, GameState.aimAngle);
                touchX = -1;
            }
        }
        // Win: no balls on the board or still to come, none in flight and no ring shift running.
        if (boardBalls <= 0 && remainingBalls <= 0 && state != 2 && flyingCount == 0 && shiftRow == -1) {
            won = true;
            nextState = 2;
            result = 1;
        }
        switch (state) {
            case 0: {
                playTicks++;
                // The ring-shift timer counts only when enabled and no burst runs. When it reaches
                // timeLimit, spawnWave starts moving the rings inward, which can end the game, and
                // path 0 is re-traced from the current anchor so its target follows the moved
                // balls.
                if (timerEnabled && GameState.burstPhase == 0) {
                    int elapsed = GameState.timeCounter + 1;
                    GameState.timeCounter = elapsed;
                    if (elapsed >= GameState.timeLimit) {
                        key = 0;
                        if (spawnWave()) {
                            nextState = 2;
                            result = 1;
                        }
                        placeAt(0, GameState.anchors[GameState.anchorIdx], GameState.anchors[GameState.anchorIdx + 1],
                                GameState.launchPaths[0][GameState.pathIdx[0]][2]);
                        GameState.anchorIdx = 0;
                    }
                    waveTimer++;
                }
                // A shift already in progress advances one animation step per call until it ends;
                // a true result means ring 0 ended up occupied.
                if ((shiftStep != -1 || shiftRow != -1) && spawnWave()) {
                    nextState = 2;
                    result = 1;
                }
                // slowWaves doubles the delay and fastWaves halves it, with slow taking
                // precedence: 280 becomes 560 or 140.
                int delay = waveDelay;
                if (slowWaves) {
                    delay <<= 1;
                } else if (fastWaves) {
                    delay >>= 1;
                }
                // A wave starts when the delay has passed and the outer ring has a free slot, or
                // at once after the board was cleared, or after an overflow shift has finished;
                // each case needs balls left to spawn.
                if (waveTimer >= delay && !isRowFull(laneCount - 1) && remainingBalls > 0
                        || boardCleared && remainingBalls > 0
                        || overflowPending && overflowDone && remainingBalls > 0) {
                    // Finds the outermost ring holding a ball, going no lower than ring 3, and
                    // adds that ring's empty slots to waveSize.
                    int row = laneCount - 1;
                    while (true) {
                        boolean empty = true;
                        for (int slot = rowStart(row); slot <= rowEnd(row); slot++) {
                            if (GameState.ballStates[slot] == 1) {
                                empty = false;
                            }
                        }
                        if (!empty || row <= 3) {
                            break;
                        }
                        row--;
                    }
                    for (int slot = rowStart(row); slot <= rowEnd(row); slot++) {
                        if (GameState.ballStates[slot] == 0) {
                            waveSize++;
                        }
                    }
                    // A fresh wave replaces that count with the level size minus one, doubled
                    // after a clear and capped at remainingBalls. A quick wave keeps the counted
                    // size, and a wave already running simply grows by it. In every case the timer
                    // restarts and waveDelay returns to the level value, which also ends a quick
                    // wave's delay of 5.
                    if (!quickWave && (waveIndex == -1 || boardCleared || overflowPending && overflowDone)) {
                        if (overflowPending && overflowDone) {
                            overflowPending = false;
                            overflowDone = false;
                        }
                        waveSize = levelWaveSizes[level] - 1;
                        waveSize = boardCleared ? waveSize << 1 : waveSize;
                        boardCleared = false;
                        waveSize = waveSize > remainingBalls ? remainingBalls : waveSize;
                        waveIndex = 0;
                    } else if (quickWave) {
                        quickWave = false;
                        waveSize = waveSize > remainingBalls ? remainingBalls : waveSize;
                        waveIndex = 0;
                    }
                    waveTimer = 0;
                    waveDelay = levelWaveDelays[level] * 14;
                } else if (waveTimer >= waveDelay && remainingBalls > 0) {
                    overflowPending = true;
                    if (spawnWave()) {
                        nextState = 2;
                        result = 1;
                    }
                    delayShots = true;
                    waveTimer = 0;
                    waveDelay = levelWaveDelays[level] * 14;
                }
                // While a wave runs, one incoming ball is spawned per tick.
                if (waveIndex != -1 && remainingBalls > 0) {
                    // avoid near-vertical directions so the slope stays finite
                    int angle;
                    do {
                        angle = GameUtils.randomBetween(0, 359);
                    } while (angle > 85 && angle < 95 || angle > 265 && angle < 275);
                    // The ball starts spawnRadius from the launch point along the chosen angle.
                    // Its line is stored as slope and intercept scaled by 4096: a start offset of
                    // (100, 50) gives a slope of (50 << 12) / 100 = 2048.
                    int fromX = GameState.launchPaths[0][GameState.pathIdx[0]][0];
                    int fromY = GameState.launchPaths[0][GameState.pathIdx[0]][1];
                    int startX = fromX + spawnRadius * GameUtils.cos(angle) / 65670;
                    int startY = fromY + spawnRadius * GameUtils.sin(angle) / 65670;
                    int slope = (startY - fromY << 12) / (startX - fromX);
                    int intercept = (startY << 12) - slope * startX;
                    // Uses the first free shot row and gives it a bonus roll like seeding,
                    // rerolling a small bonus of 9. findTarget then picks the landing slot, the
                    // first empty slot of that slot's ring is reserved (state 2), and the path is
                    // built.
                    for (int i = 0; i < shots.length; i++) {
                        if (shots[i][0] == -1) {
                            int roll = GameUtils.randomBetween(1, 100);
                            int bonus = 0;
                            if (roll < bonusChances[level]) {
                                while ((bonus = GameUtils.randomBetween(3, 9)) == 9 || bonus == 18) {
                                }
                            } else if (roll >= bonusChances[level] && roll < bonusChances[level] + superBonusChances[level]) {
                                bonus = GameUtils.randomBetween(10, 15);
                            }
                            shots[i][0] = GameState.randomColor() + bonus * 9;
                            shots[i][1] = startX;
                            shots[i][2] = startY;
                            shots[i][3] = slope;
                            shots[i][4] = intercept;
                            shots[i][5] = findTarget(i);
                            int first = rowStart(rowOf(shots[i][5]));
                            int last = rowEnd(rowOf(shots[i][5]));
                            for (int slot = first; slot <= last; slot++) {
                                if (GameState.ballStates[slot] == 0) {
                                    GameState.ballStates[slot] = 2;
                                    break;
                                }
                            }
                            shots[i][6] = 0;
                            computePath(i);
                            break;
                        }
                    }
                    // Held-back shots are those just spawned at index 0. Setting them to -10 makes
                    // them wait five ticks at +2 per tick before they are drawn or move.
                    if (delayShots) {
                        for (int i = 0; i < shots.length; i++) {
                            if (shots[i][6] == 0) {
                                shots[i][6] = -10;
                            }
                        }
                        delayShots = false;
                    }
                    // The supply drops by one per spawn even if no shot row was free. The wave
                    // ends when waveIndex reaches waveSize, after 5 balls for a normal level-0
                    // wave.
                    remainingBalls--;
                    waveIndex++;
                    if (waveIndex == waveSize) {
                        waveIndex = -1;
                    }
                }
                // -1 and -7 cycle the colour forward and -2 backward through aimSteps, wrapping.
                // -5 or 6000 fires only when no ring shift runs: path 0 is traced from the centre
                // at the aim angle and its hit flag is kept in shotHits.
                switch (key) {
                    case -7:
                    case -1:
                        if (!autoAim) {
                            if (GameState.aimIndex < GameState.aimSteps - 1) {
                                GameState.aimIndex++;
                            } else {
                                GameState.aimIndex = 0;
                            }
                            savedColor = GameState.aimIndex;
                        }
                        break;
                    case -5:
                    case 6000:
                        if (shiftRow == -1) {
                            placeAt(0, GameState.centerX, GameState.centerY, GameState.aimAngle);
                            shotHits = GameState.hitFlag;
                            nextState = 1;
                            result = 1;
                        }
                        break;
                    case -2:
                        if (!autoAim) {
                            if (GameState.aimIndex > 0) {
                                GameState.aimIndex--;
                            } else {
                                GameState.aimIndex = GameState.aimSteps - 1;
                            }
                            savedColor = GameState.aimIndex;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 1: {
                playTicks++;
                pointerActive = false;
                // During flight the colour keys change only savedColor, wrapping at both ends like
                // the aiming keys.
                switch (key) {
                    case -7:
                    case -1:
                        if (!autoAim) {
                            if (savedColor < GameState.aimSteps - 1) {
                                savedColor++;
                                break;
                            }
                            savedColor = 0;
                        }
                        break;
                    case -2:
                        if (savedColor > 0) {
                            savedColor--;
                            break;
                        }
                        savedColor = GameState.aimSteps - 1;
                        break;
                    default:
                        break;
                }
                // After a match, resolveBursts runs once and burstPhase becomes 1; the phase then
                // counts 2 and 3 over the next ticks, and at 3 the queue is resolved again. On
                // success the popup starts at the target slot, an empty board sets boardCleared
                // and play returns to aiming; on failure the phase restarts at 1.
                if (GameState.burstPhase > 0) {
                    if (++GameState.burstPhase > 2) {
                        if (resolveBursts()) {
                            popupTimer = 0;
                            boolean cleared = true;
                            for (int i = 0; i < GameState.ballCount; i++) {
                                if (GameState.ballStates[i] == 1) {
                                    cleared = false;
                                }
                            }
                            if (cleared) {
                                boardCleared = true;
                            }
                            popupX = GameState.ballPos[GameState.targetSlot][0];
                            popupY = GameState.ballPos[GameState.targetSlot][1];
                            GameState.burstPhase = 0;
                            nextState = 0;
                            result = 1;
                            break;
                        }
                        GameState.burstPhase = 1;
                    }
                    break;
                }
                // A fired ball that comes within one ball width of a visible incoming ball's
                // current point destroys it. The incoming ball returns to the supply, the fired
                // ball is gone and aiming resumes.
                int hitShot = -1;
                if (shotPaths != null && shotPaths[0] != null && shots != null) {
                    int ballX = GameState.anchors[GameState.anchorIdx];
                    int ballY = GameState.anchors[GameState.anchorIdx + 1];
                    for (int i = 0; i < shots.length; i++) {
                        if (shots[i][0] != -1 && shots[i][6] >= 0) {
                            int shotX = shotPaths[i][shots[i][6]];
                            int shotY = shotPaths[i][shots[i][6] + 1];
                            GameState.distance(ballX, ballY, shotX, shotY);
                            if (GameState.distance(ballX, ballY, shotX, shotY) < GameState.ballWidth) {
                                hitShot = i;
                                break;
                            }
                        }
                    }
                }
                boolean finished = GameState.shotFinished();
                if (hitShot >= 0) {
                    nextState = 0;
                    shots[hitShot][0] = -1;
                    shots[hitShot][1] = -1;
                    shots[hitShot][2] = -1;
                    shots[hitShot][3] = -1;
                    shots[hitShot][4] = -1;
                    shots[hitShot][5] = -1;
                    shots[hitShot][6] = -1;
                    GameState.anchorIdx = 0;
                    remainingBalls++;
                    nextState = 0;
                    result = 1;
                    break;
                }
                // At the end of flight a ball whose trace found no hit is simply lost; the player
                // gets no placement.
                if (finished) {
                    if (!shotHits) {
                        nextState = 0;
                        result = 1;
                        break;
                    }
                    // Otherwise the ball takes the current colour at targetSlot. matchLinks is
                    // rebuilt for every slot as the list of neighbours that hold a type of the
                    // same colour (type % 9), with the count at index 8, which GameState.hasMatch
                    // reads.
                    GameState.ballTypes[GameState.targetSlot] = GameState.aimIndex;
                    GameState.ballStates[GameState.targetSlot] = 1;
                    for (int i = 0; i < GameState.ballCount; i++) {
                        for (int k = 0; k < 8; k++) {
                            GameState.matchLinks[i][k] = -1;
                            GameState.matchLinks[i][8] = 0;
                        }
                        if (GameState.ballStates[i] == 1) {
                            for (int k = 0; k < neighbors[i][8]; k++) {
                                if (GameState.ballTypes[neighbors[i][k]] % 9 == GameState.ballTypes[i] % 9
                                        && linkedNeighbor(i, k) != -1) {
                                    GameState.matchLinks[i][GameState.matchLinks[i][8]] = linkedNeighbor(i, k);
                                    GameState.matchLinks[i][8]++;
                                }
                            }
                        }
                    }
                    if (GameState.hasMatch(GameState.targetSlot)) {
                        resolveBursts();
                        GameState.burstPhase = 1;
                    } else {
                        nextState = 0;
                        result = 1;
                        for (int i = 0; i <= rowEnd(0); i++) {
                            if (GameState.ballStates[i] == 1) {
                                nextState = 2;
                                result = 1;
                            }
                        }
                    }
                }
                break;
            }
            case 2:
                pointerActive = false;
                switch (key) {
                    case -7:
                    case -5:
                        result = 202;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                countdown++;
                pointerActive = false;
                touchX = -1;
                switch (key) {
                    case -7:
                    case -5:
                        countdown = 43;
                        break;
                    default:
                        break;
                }
                if (countdown > 42) {
                    countdown = 0;
                    nextState = 0;
                    result = 1;
                }
                break;
            default:
                break;
        }
        // Effects age once per tick. The list is drained into a fresh one, and each triple is
        // popped as kind, age, slot and pushed back in the same order unless it expired.
        // Multipliers are rebuilt from 1 each tick: the first live multiplier sets its factor and
        // later ones add theirs, so x4 and x2 together give 6.
        if (!GameState.isEmpty(effects)) {
            int[] remaining = GameState.newList();
            GameState.multiplier = 1;
            GameState.multiplierBonus = 0;
            while (!GameState.isEmpty(effects)) {
                int kind = GameState.pop(effects);
                int age = GameState.pop(effects);
                int slot = GameState.pop(effects);
                boolean keep = true;
                switch (kind) {
                    // Kind 27 pops every ball in the triggering slot's ring on its first tick,
                    // adding to the current chain counters through keepCounters. The entry stays
                    // for ages 0 to 14 so drawText can show its label.
                    case 27: {
                        if (age == 0) {
                            int first = rowStart(rowOf(slot));
                            int last = rowEnd(rowOf(slot));
                            for (int i = first; i <= last; i++) {
                                if (GameState.ballStates[i] == 1 && !GameState.containsIn(i, GameState.burstQueue)) {
                                    GameState.burstQueue = GameState.push(i, GameState.burstQueue);
                                }
                            }
                            keepCounters = true;
                            resolveBursts();
                            boolean cleared = true;
                            for (int i = 0; i < GameState.ballCount; i++) {
                                if (GameState.ballStates[i] == 1) {
                                    cleared = false;
                                }
                            }
                            if (cleared) {
                                boardCleared = true;
                            }
                        }
                        if (++age > 14) {
                            keep = false;
                        }
                        break;
                    }
                    // Kind 36 pops every ball positioned closer than three ball widths to the
                    // triggering slot. With ballWidth 12 that is any squared distance below 1296.
                    case 36: {
                        if (age == 0) {
                            int range = 3 * GameState.ballWidth;
                            int rangeSq = range * range;
                            for (int i = 0; i < GameState.ballCount; i++) {
                                if (GameState.ballStates[i] == 1 && !GameState.containsIn(i, GameState.burstQueue)
                                        && (GameState.ballPos[i][0] - GameState.ballPos[slot][0])
                                                * (GameState.ballPos[i][0] - GameState.ballPos[slot][0])
                                                + (GameState.ballPos[i][1] - GameState.ballPos[slot][1])
                                                        * (GameState.ballPos[i][1] - GameState.ballPos[slot][1]) < rangeSq) {
                                    GameState.burstQueue = GameState.push(i, GameState.burstQueue);
                                }
                            }
                            keepCounters = true;
                            resolveBursts();
                            boolean cleared = true;
                            for (int i = 0; i < GameState.ballCount; i++) {
                                if (GameState.ballStates[i] == 1) {
                                    cleared = false;
                                }
                            }
                            if (cleared) {
                                boardCleared = true;
                            }
                        }
                        if (++age > 14) {
                            keep = false;
                        }
                        break;
                    }
                    // Kind 45 keeps slowWaves on until its age passes 210, then clears it as the
                    // entry is dropped.
                    case 45:
                        slowWaves = true;
                        if (++age > 210) {
                            keep = false;
                            slowWaves = false;
                        }
                        break;
                    // Kinds 54, 63 and 72 give x4, x3 and x2 while their age stays at or below
                    // 280, and are counted in multiplierCount while alive. From age 42,
                    // multiplierBonus also collects each factor per tick.
                    case 54:
                        if (age == 0) {
                            multiplierCount++;
                        }
                        if (++age > 280) {
                            keep = false;
                            multiplierCount--;
                            break;
                        }
                        if (age >= 42) {
                            GameState.multiplierBonus += 4;
                        }
                        if (GameState.multiplier == 1) {
                            GameState.multiplier = 4;
                            break;
                        }
                        GameState.multiplier += 4;
                        break;
                    case 63:
                        if (age == 0) {
                            multiplierCount++;
                        }
                        if (++age > 280) {
                            keep = false;
                            multiplierCount--;
                            break;
                        }
                        if (age >= 42) {
                            GameState.multiplierBonus += 3;
                        }
                        if (GameState.multiplier == 1) {
                            GameState.multiplier = 3;
                            break;
                        }
                        GameState.multiplier += 3;
                        break;
                    case 72:
                        if (age == 0) {
                            multiplierCount++;
                        }
                        if (++age > 280) {
                            keep = false;
                            multiplierCount--;
                            break;
                        }
                        if (age >= 42) {
                            GameState.multiplierBonus += 2;
                        }
                        if (GameState.multiplier == 1) {
                            GameState.multiplier = 2;
                            break;
                        }
                        GameState.multiplier += 2;
                        break;
                    // The remaining kinds hold a flag until their age passes a limit: long aim
                    // 420, fast waves 210, reversed controls 140, blinking 210 and hidden colours
                    // 70.
                    case 81:
                        longAim = true;
                        if (++age > 420) {
                            keep = false;
                            longAim = false;
                        }
                        break;
                    case 90:
                        fastWaves = true;
                        if (++age > 210) {
                            keep = false;
                            fastWaves = false;
                        }
                        break;
                    case 99:
                        reversed = true;
                        if (++age > 140) {
                            keep = false;
                            reversed = false;
                        }
                        break;
                    case 108:
                        blinking = true;
                        if (++age > 210) {
                            keep = false;
                            blinking = false;
                        }
                        break;
                    case 117:
                        hiddenColors = true;
                        if (++age > 70) {
                            keep = false;
                            hiddenColors = false;
                        }
                        break;
                    // Auto-aim also starts a fresh autoVisited list and a first delay of 5 to 15
                    // ticks on its first tick; quick wave cuts waveDelay to 5 on its first tick
                    // only.
                    case 126:
                        autoAim = true;
                        if (age == 0) {
                            autoVisited = GameState.newList();
                            autoDelay = GameUtils.randomBetween(5, 15);
                        }
                        if (++age > 140) {
                            keep = false;
                            autoAim = false;
                            autoVisited = null;
                        }
                        break;
                    case 135:
                        if (age == 0) {
                            quickWave = true;
                            waveDelay = 5;
                        }
                        if (++age > 14) {
                            keep = false;
                        }
                        break;
                    default:
                        break;
                }
                if (keep) {
                    remaining = GameState.push(slot, GameState.push(age, GameState.push(kind, remaining)));
                }
            }
            effects = remaining;
        }
        GameState.updateTick();
        // Refreshes boardBalls and flyingCount for the next tick's win check and the count text.
        countBalls();
        // Pause from command 1 or key -6 or 6001 clears input and leaves pauseRequested set;
        // result 25 replaces whatever was decided above.
        if (pauseRequested || key == -6 || key == 6001) {
            Input.clear();
            pauseRequested = true;
            result = 25;
        }
        return result;
    }

    @Override
    public final void renderPrep(Graphics g) {
    }

    /**
     * Draws back to front: tiled background, starfield, ring image, any shifting balls, the
     * state's board view, incoming shots, effect labels, score and ball count, the HUD image, then
     * the burst popup. It also advances the stars and the popup timer, so both move per rendered
     * frame rather than per tick.
     */
    @Override
    public final void render(Graphics g) {
        for (int y = 0; y < screenHeight; y += tileHeight) {
            for (int x = 0; x < screenWidth; x += tileWidth) {
                GameUtils.drawImage(g, tileImage, x, y);
            }
        }
        // Each star moves 3 closer per frame and wraps to 127 at or below 0. It is projected as
        // offset * 128 / depth, so x -60 at depth 64 lands 120 left of the centre. At depth 32 it
        // is a plus sign with arms of 3 in grey 206; stars too far for size 1 are single points.
        for (int star = 0; star < starCount; star++) {
            if ((stars[star][STAR_Z] -= 3) <= 0) {
                stars[star][STAR_Z] = 127;
            }
            int x = stars[star][0];
            int y = stars[star][STAR_Y];
            int z = stars[star][STAR_Z];
            int screenX = (x << 7) / z + starCenterX;
            int screenY = (y << 7) / z + starCenterY;
            int size = (128 - z) / 32;
            int shade = 64 + ((127 - z) * 3 >> 1);
            Colors.setColor(g, shade, shade, shade);
            if (size > 0) {
                GameUtils.drawLine(g, screenX, screenY - size, screenX, screenY + size);
                GameUtils.drawLine(g, screenX - size, screenY, screenX + size, screenY);
            } else {
                GameUtils.drawLine(g, screenX, screenY, screenX, screenY);
            }
        }
        GameUtils.drawImageAnchored(g, ringImage, ringX, ringY, 3, 0);
        // During a ring shift each moving ball is drawn at its current interpolated point; hidden
        // colours mask any real type as 8.
        if (shiftStep != -1) {
            for (int i = 0; i < shiftBalls.length; i++) {
                GameState.drawBubble(g, shiftPaths[i][shiftStep][0], shiftPaths[i][shiftStep][1],
                        hiddenColors && shiftBalls[i][0] != -1 ? 8 : shiftBalls[i][0], 1, 4);
            }
        }
        // Aiming draws the player's ball at the screen centre and flight draws it at its current
        // anchor point. Game over shows scrolling text 71 after a win and 70 otherwise.
        switch (state) {
            case 0:
                drawAimer(g);
                drawBalls(g);
                drawCenter(g);
                drawTimer(g);
                GameState.drawBubble(g, (screenWidth >> 1) - (GameState.ballWidth >> 1),
                        (screenHeight >> 1) - (GameState.ballHeight >> 1), GameState.aimIndex, 1, 4);
                break;
            case 1:
                drawAimer(g);
                drawBalls(g);
                drawCenter(g);
                drawTimer(g);
                GameState.drawBubble(g, GameState.anchors[GameState.anchorIdx] - (GameState.ballWidth >> 1),
                        GameState.anchors[GameState.anchorIdx + 1] - (GameState.ballHeight >> 1), GameState.aimIndex, 1, 4);
                break;
            case 2: {
                drawBalls(g);
                drawCenter(g);
                GameUtils.marginRight();
                int tX = 4 + GameUtils.marginLeft();
                int tY = screenHeight - (GameUtils.marginBottom() + GameUtils.marginTop() + text.lineHeight()) / 2;
                if (won) {
                    Text shared = GameUtils.newText();
                    GameUtils.newText();
                    shared.drawScrolling(g, Text.lookup(71), tX, tY, screenWidth - (tX << 1), text.lineHeight(),
                            GameUtils.newText().stringWidth("    "), Clock.ticks % 100, 100, true);
                    break;
                }
                Text shared = GameUtils.newText();
                GameUtils.newText();
                shared.drawScrolling(g, Text.lookup(70), tX, tY, screenWidth - (tX << 1), text.lineHeight(),
                        GameUtils.newText().stringWidth("    "), Clock.ticks % 100, 100, true);
                break;
            }
            case 3: {
                drawAimer(g);
                drawBalls(g);
                drawCenter(g);
                drawTimer(g);
                GameState.countdownView.draw(g);
                // As countdown runs 0-13, 14-27 and 28-41, this shows 3, 2 and 1; 42 shows 0 for
                // its last frame.
                int secondsLeft = 3 - countdown * 3 / 42;
                GameUtils.drawText(g, "" + secondsLeft, "0123456789x!", GameState.bigFont, countdownX, countdownY);
                break;
            }
            default:
                break;
        }
        // drawShots draws all shots itself, so it runs once for each active shot row.
        for (int i = 0; i < shots.length; i++) {
            if (shots[i][0] != -1) {
                drawShots(g);
            }
        }
        drawText(g);
        GameUtils.drawText(g, GameUtils.formatNumber(GameState.getScore(), 6), "0123456789:/", GameState.smallFont, 0,
                hudTextY);
        GameUtils.drawText(g, remainingText, "0123456789:/", GameState.smallFont, remainingX, hudTextY);
        GameUtils.drawImageAnchored(g, hudImage, screenWidth, 0, 24, 0);
        // The popup shows the chain count at the burst point for frames 0 to 20. It then rises for
        // frames 21 to 28 by up to one line height, 3/7 of it at frame 24, and hides after frame
        // 28.
        if (popupTimer >= 0) {
            String popup = burstCount + "!";
            text.stringWidth(popup);
            int popupHeight = text.lineHeight();
            if (popupTimer < 21) {
                GameUtils.drawText(g, popup, "0123456789x!", GameState.bigFont,
                        popupX - (GameState.ballWidth >> 1) + 10, popupY - (GameState.ballHeight >> 1) + 10);
            } else {
                int rise = (popupTimer - 21) * popupHeight / 7;
                GameState.drawFloating(g, popup, "0123456789x!", GameState.bigFont,
                        popupX - (GameState.ballWidth >> 1) + 10, popupY - (GameState.ballHeight >> 1) + 10, rise);
            }
            popupTimer++;
            if (popupTimer > 28) {
                popupTimer = -1;
            }
        }
    }

    /**
     * Commits nextState. Leaving the countdown first creates the soft key sprite and binds soft
     * key 0 to 6000, a fire code updateState accepts. The one-shot resuming and soundStarted flags
     * are cleared on every call.
     */
    @Override
    public final void applyState() {
        if (state == 3) {
            softKeySprite = new Sprite(13, 32, 11);
            GameUtils.addSprite(softKeySprite);
            int softKeyX = screenWidth - GameUtils.marginLeft() - GameUtils.marginRight();
            int softKeyY = screenHeight - (GameUtils.marginTop() << 1);
            GameUtils.marginBottom();
            GameUtils.setSoftKeyPosition(0, softKeyX, softKeyY - 4);
            GameUtils.setSoftKey(0, 0, 6000);
        }
        state = nextState;
        resuming = false;
        soundStarted = false;
    }

    /**
     * On game over, clears screen slot 2 and builds the result text. A win reports score, popped
     * balls and play ticks, with a record line when Session.isHighScore accepts the score; a loss
     * reports popped balls and ticks. It then assigns the next screens, clears background and soft
     * key, and drops the image references.
     */
    @Override
    public final void unload() {
        if (state == 2) {
            Session.screens[2] = -1;
            String[] lines;
            int[] values;
            if (won) {
                boolean record = Session.isHighScore(2, GameState.getScore(), GameState.levelIndex);
                lines = record ? new String[3] : new String[2];
                values = new int[3];
                GameState.resultText = Text.lookup(40);
                lines[0] = text.getString(71);
                lines[1] = text.getString(33);
                if (record) {
                    lines[2] = text.getString(47);
                }
                values[0] = GameState.getScore();
                values[1] = totalPopped;
                values[2] = playTicks;
            } else {
                lines = new String[1];
                values = new int[2];
                GameState.resultText = Text.lookup(43);
                lines[0] = text.getString(46);
                values[0] = totalPopped;
                values[1] = playTicks;
            }
            GameState.resultText = GameState.formatResult(text, GameState.resultText, values, 0, lines, null);
            GameUtils.assignSlot(0, previousScreen);
        } else {
            GameUtils.assignSlot(2, previousScreen);
        }
        GameUtils.assignSlot(1, Session.MAIN);
        pauseRequested = false;
        GameUtils.setBackground((Image) null, 0);
        GameUtils.setSoftKey(0, -1, 6000);
        trailImages = null;
        ringImage = null;
        hudImage = null;
        centerImage = null;
        tileImage = null;
        softKeySprite = null;
    }

    // Traces the aim line from (x, y) and stores where the ball would stop.
    private void placeAt(int path, int x, int y, int angle) {
        GameState.hitFlag = false;
        GameState.pathIdx[path] = 0;
        GameState.launchPaths[path] = new int[1][5];
        GameState.launchPaths[path][GameState.pathIdx[path]][0] = x;
        GameState.launchPaths[path][GameState.pathIdx[path]][1] = y;
        GameState.launchPaths[path][GameState.pathIdx[path]][2] = angle;
        scanQueue = GameState.newList();
        int startX = GameState.launchPaths[path][GameState.pathIdx[path]][0];
        int startY = GameState.launchPaths[path][GameState.pathIdx[path]][1];
        int direction = GameState.launchPaths[path][GameState.pathIdx[path]][2];
        int endX = startX + GameState.ballHeight * 13 * -GameUtils.cos(direction) / 65670;
        int endY = startY + GameState.ballHeight * 13 * -GameUtils.sin(direction) / 65670;
        int step = GameState.ballWidth / 3;
        int curX = startX;
        int curY = startY;
        int spanX = endX > startX ? endX - startX : startX - endX;
        int spanY = endY > startY ? endY - startY : startY - endY;
        int stepX = endX > startX ? step : -step;
        int stepY = endY > startY ? step : -step;
        int error = spanX - spanY;
        int steps = spanX / step;
        int stepsY = spanY / step;
        if (steps < stepsY) {
            steps = stepsY;
        }
        for (int i = 0; i < steps; i++) {
            int slot = slotAt(curX, curY);
            if (slot != -1 && !GameState.containsIn(slot, scanQueue)) {
                scanQueue = GameState.push(slot, scanQueue);
                int[] near = getNeighbors(slot);
                for (int k = 0; k < near[8]; k++) {
                    if (near[k] != -1 && !GameState.containsIn(near[k], scanQueue)) {
                        scanQueue = GameState.push(near[k], scanQueue);
                    }
                }
            }
            int doubled = error << 1;
            if (doubled > -spanY) {
                error -= spanY;
                curX += stepX;
            }
            if (doubled < spanX) {
                error += spanX;
                curY += stepY;
            }
        }
        // The second stage takes queued slots in turn and stops at the first occupied one that
        // GameState.testHit accepts for this path. An empty queue means a miss.
        boolean hit;
        while (true) {
            if (GameState.isEmpty(scanQueue)) {
                hit = false;
                break;
            }
            int slot = GameState.pop(scanQueue);
            boolean reached = GameState.testHit(GameState.ballPos[slot][0] + GameState.ballWidth / 2,
                    GameState.ballPos[slot][1] + GameState.ballWidth / 2, path);
            if (slot == -1 || GameState.ballStates[slot] != 1 || !reached) {
                continue;
            }
            // Among that ball's neighbours, the first listed one seeds the choice. It is replaced
            // by any empty neighbour in the same ring or the next inner one whose hit distance is
            // smaller.
            int[] near = getNeighbors(slot);
            int row = rowOf(slot);
            int originX = GameState.launchPaths[path][GameState.pathIdx[path]][0];
            int originY = GameState.launchPaths[path][GameState.pathIdx[path]][1];
            int lineAngle = GameState.launchPaths[path][GameState.pathIdx[path]][2];
            int sin = GameUtils.sin(lineAngle);
            int cos = GameUtils.cos(lineAngle);
            int length = screenHeight;
            int farX = originX + length * cos / 65670;
            int farY = originY + length * sin / 65670;
            lineX1 = originX;
            lineY1 = originY;
            lineX2 = farX;
            lineY2 = farY;
            int best = -1;
            long bestDistance = -1L;
            int k = 0;
            do {
                if (bestDistance != -1L || near[k] == -1) {
                    if (near[k] != -1 && GameState.ballStates[near[k]] != 1) {
                        GameState.testHit(GameState.ballPos[near[k]][0] + GameState.ballWidth / 2,
                                GameState.ballPos[near[k]][1] + GameState.ballWidth / 2, path);
                        int nearRow = rowOf(near[k]);
                        if (GameState.hitDistance < bestDistance && (nearRow == row || nearRow == row - 1)) {
                            best = near[k];
                            bestDistance = GameState.lastDistance;
                        }
                    }
                } else {
                    best = near[k];
                    bestDistance = GameState.lastDistance;
                }
                k++;
            } while (k < near[8]);
            // The stop point is the foot of the perpendicular from the chosen slot's centre onto
            // the aim line. The slope is scaled by 4096, the normal slope is -(4096 * 4096) /
            // slope in the same scale, and the two lines are intersected. Vertical and horizontal
            // lines are handled separately because one of the slopes would need a division by
            // zero.
            if (lineX2 - lineX1 != 0 && lineY2 - lineY1 != 0) {
                int centerX = GameState.ballPos[best][0] + GameState.ballWidth / 2;
                int centerY = GameState.ballPos[best][1] + GameState.ballWidth / 2;
                int slope = (lineY2 - lineY1 << 12) / (lineX2 - lineX1);
                int intercept = (lineY1 << 12) - slope * lineX1;
                int normal = -(16777216 / slope);
                GameState.hitX = (-intercept + ((centerY << 12) - normal * centerX)) / (slope - normal);
                GameState.hitY = (slope * GameState.hitX + intercept) / 4096;
            } else if (lineX2 - lineX1 == 0) {
                GameState.hitX = originX;
                if (lineAngle == 90) {
                    GameState.hitY = GameState.ballPos[best][1] - GameState.ballWidth;
                } else {
                    GameState.hitY = GameState.ballPos[best][1] + GameState.ballWidth;
                }
            } else if (lineY2 - lineY1 == 0) {
                GameState.hitY = originY;
                GameState.hitX = GameState.ballPos[best][0];
            }
            // For the fired path, the target is the chosen slot if empty, otherwise the empty slot
            // under the stop point; if neither applies, targetSlot keeps its previous value.
            if (path == 0) {
                if (GameState.ballStates[best] != 1) {
                    GameState.targetSlot = best;
                } else if (slotAt(GameState.hitX, GameState.hitY) != -1 && GameState.ballStates[slotAt(GameState.hitX, GameState.hitY)] != 1) {
                    GameState.targetSlot = slotAt(GameState.hitX, GameState.hitY);
                }
            }
            hit = true;
            break;
        }
        GameState.hitFlag = hit;
        int stopX;
        int stopY;
        // A miss ends the path (screenWidth / 2 + screenHeight) / 2 away, because + binds before
        // >>; that is 220 on a 240x320 screen, in the same direction the scan walked.
        if (hit) {
            stopX = GameState.hitX;
            stopY = GameState.hitY;
        } else {
            int reach = screenWidth / 2 + screenHeight >> 1;
            stopX = GameState.launchPaths[path][GameState.pathIdx[path]][0]
                    + reach * -GameUtils.cos(GameState.launchPaths[path][GameState.pathIdx[path]][2]) / 65670;
            stopY = GameState.launchPaths[path][GameState.pathIdx[path]][1]
                    + reach * -GameUtils.sin(GameState.launchPaths[path][GameState.pathIdx[path]][2]) / 65670;
        }
        GameState.launchPaths[path][GameState.pathIdx[path]][3] = stopX;
        GameState.launchPaths[path][GameState.pathIdx[path]][4] = stopY;
        GameState.pathIdx[path]++;
        GameState.pathIdx[path] = 0;
        int fromX = GameState.launchPaths[path][0][0];
        int fromY = GameState.launchPaths[path][0][1];
        int toX = GameState.launchPaths[path][0][3];
        int toY = GameState.launchPaths[path][0][4];
        // Only path 0 becomes the trajectory the flying ball follows; path 1 is only drawn by
        // drawAimer.
        if (path == 0) {
            GameState.setTrajectory(fromX, fromY, toX, toY);
        }
    }

    /**
     * Adds delta and wraps into 0..359: a sum of 0 gives 360 % 360 = 0, -5 gives 355 and 365 gives
     * 5.
     */
    private static void rotateBy(int delta) {
        GameState.setAngle((GameState.aimAngle + delta > 0 ? GameState.aimAngle + delta
                : GameState.aimAngle + delta + 360) % 360);
    }

    /**
     * Returns the first slot whose ball box contains the point, edges included, or -1 when none
     * does; a linear scan over all slots.
     */
    private static int slotAt(int x, int y) {
        int count = GameState.ballCount;
        for (int i = 0; i < count; i++) {
            if (GameState.ballPos[i][0] <= x && GameState.ballPos[i][0] + GameState.ballWidth >= x
                    && GameState.ballPos[i][1] <= y && GameState.ballPos[i][1] + GameState.ballHeight >= y) {
                return i;
            }
        }
        return -1;
    }

    // Returns up to 8 neighbouring slots; index 8 holds the count.
    private static int[] getNeighbors(int slot) {
        // Neighbours are the other slots whose top-left corners lie closer than 1.5 ball widths, a
        // squared distance below 324 for ballWidth 12. They are listed in slot order with the
        // count at index 8 and unused entries left at -1.
        int[] result = new int[9];
        int reach = GameState.ballWidth * 3 / 2;
        int reachSq = reach * reach;
        int x = GameState.ballPos[slot][0];
        int y = GameState.ballPos[slot][1];
        for (int i = 0; i < 8; i++) {
            result[i] = -1;
            result[8] = 0;
        }
        for (int i = 0; i < GameState.ballCount; i++) {
            if (i != slot) {
                int otherX = GameState.ballPos[i][0];
                int otherY = GameState.ballPos[i][1];
                if (reachSq > (x - otherX) * (x - otherX) + (y - otherY) * (y - otherY)) {
                    result[result[8]] = i;
                    result[8]++;
                }
            }
        }
        return result;
    }

    /**
     * Returns the neighbour at this index of the slot's list when it holds a ball type, else -1.
     */
    private int linkedNeighbor(int slot, int index) {
        int result = -1;
        if (neighbors[slot][index] >= 0 && GameState.ballTypes[neighbors[slot][index]] != -1) {
            result = neighbors[slot][index];
        }
        return result;
    }

    /**
     * Pops every queued slot, marks it bursting (10), counts it as bonus when its type exceeds 9,
     * and queues its effect kind with age 0 when it carries one. The counts then go to the score,
     * capped at 999999. It returns false and leaves the chain open if it pops -1, otherwise true.
     */
    private boolean resolveBursts() {
        if (burstReady) {
            if (!keepCounters) {
                burstCount = 0;
                bonusBalls = 0;
                plainBalls = 0;
            } else {
                keepCounters = false;
            }
            burstReady = false;
        }
        while (!GameState.isEmpty(GameState.burstQueue)) {
            int slot = GameState.pop(GameState.burstQueue);
            if (slot == -1) {
                return false;
            }
            int effect = GameState.ballTypes[slot] / 9 * 9;
            if (effect != 0) {
                effects = GameState.push(effect, effects);
                effects = GameState.push(0, effects);
                effects = GameState.push(slot, effects);
            }
            GameState.ballStates[slot] = 10;
            burstCount++;
            if (GameState.ballTypes[slot] > 9) {
                bonusBalls++;
                continue;
            }
            plainBalls++;
        }
        totalPopped += plainBalls + bonusBalls;
        GameState.addScore(bonusBalls, plainBalls);
        if (GameState.getScore() > 999999) {
            GameState.setScore(999999);
        }
        burstReady = true;
        return true;
    }

    // Puts a ball into a slot, pushing the balls of that ring aside if it is taken.
    private void placeBall(int type, int slot) {
        // An empty slot simply takes the ball.
        if (GameState.ballStates[slot] == 0) {
            GameState.ballTypes[slot] = type;
            GameState.ballStates[slot] = 1;
            return;
        }
        int row = rowOf(slot);
        int first = rowStart(row);
        int last = rowEnd(row);
        int forward = slot;
        int backward = slot;
        int free = 0;
        int carriedType = GameState.ballTypes[slot];
        int carriedState = GameState.ballStates[slot];
        for (int i = first; i <= last; i++) {
            if (GameState.ballStates[i] == 0) {
                free++;
            }
        }
        // With a free slot in the ring, two cursors walk outward both ways from the target,
        // wrapping at the ring ends, until one reaches a slot that is neither occupied nor
        // reserved. Balls then shift toward that side, forward on ties. In ring 10..19 with only
        // 14 free, inserting at 12 moves the balls at 12 and 13 to 13 and 14.
        if (free != 0) {
            while ((GameState.ballStates[forward] == 1 || GameState.ballStates[forward] == 2)
                    && (GameState.ballStates[backward] == 1 || GameState.ballStates[backward] == 2)) {
                if (backward == first) {
                    backward = last;
                } else {
                    backward--;
                }
                if (forward == last) {
                    forward = first;
                } else {
                    forward++;
                }
            }
            int direction;
            if (GameState.ballStates[forward] == 0) {
                direction = 1;
            } else {
                direction = -1;
            }
            GameState.ballTypes[slot] = type;
            GameState.ballStates[slot] = 1;
            int current;
            if (direction == -1) {
                if (slot == rowStart(row)) {
                    current = rowEnd(row);
                } else {
                    current = slot - 1;
                }
            } else if (slot == rowEnd(row)) {
                current = rowStart(row);
            } else {
                current = slot + 1;
            }
            while (free != 0 && GameState.ballStates[current] != 0) {
                int swapType = GameState.ballTypes[current];
                int swapState = GameState.ballStates[current];
                GameState.ballTypes[current] = carriedType;
                GameState.ballStates[current] = carriedState;
                carriedType = swapType;
                carriedState = swapState;
                if (current == rowStart(row) && direction == -1) {
                    current = rowEnd(row);
                    continue;
                }
                if (current == rowEnd(row) && direction == 1) {
                    current = rowStart(row);
                    continue;
                }
                current += direction;
            }
            GameState.ballTypes[current] = carriedType;
            GameState.ballStates[current] = carriedState;
            return;
        }
        // In a ring with no free slot the board stays unchanged and the ball is not stored.
        countBalls();
    }

    /**
     * Recounts occupied slots into boardBalls and active shot rows into flyingCount.
     */
    private void countBalls() {
        int onBoard = 0;
        for (int i = 0; i < GameState.ballCount; i++) {
            if (GameState.ballStates[i] == 1) {
                onBoard++;
            }
        }
        flyingCount = 0;
        for (int i = 0; i < shots.length; i++) {
            if (shots[i][0] != -1) {
                flyingCount++;
            }
        }
        boardBalls = onBoard;
    }

    // Moves the balls of the current ring one ring inwards; true when the inner ring is reached.
    private boolean spawnWave() {
        // Each call advances the inward shift by one animation step. It starts at ring 1 and moves
        // ring by ring to the outermost, six calls per ring.
        if (shiftRow == -1) {
            shiftRow = 1;
        }
        if (shiftStep == -1) {
            shiftPaths = new int[laneSizes[shiftRow]][7][2];
            shiftBalls = new int[laneSizes[shiftRow]][2];
            for (int i = 0; i < shiftBalls.length; i++) {
                shiftBalls[i][0] = -1;
                shiftBalls[i][1] = 0;
            }
            int row = shiftRow;
            // Balls of this ring move into free slots of the ring inside it. extra is the number
            // that cannot fit, and that many are chosen at random to stay. With an inner ring of
            // 10 holding 7 balls and an outer ring of 12 holding 4, 12 - 10 + 7 - 8 = 1 stays and
            // 3 move.
            if (row != 0) {
                int first = rowStart(row);
                int last = rowEnd(row);
                int prevFirst = rowStart(row - 1);
                int prevLast = rowEnd(row - 1);
                int[] occupied = new int[laneSizes[row - 1]];
                int occupiedCount = 0;
                int freeCount = 0;
                for (int i = prevFirst; i <= prevLast; i++) {
                    occupied[occupiedCount] = -1;
                    if (GameState.ballStates[i] != 0 && GameState.ballStates[i] != 2) {
                        occupied[occupiedCount] = i;
                        occupiedCount++;
                    }
                }
                for (int i = first; i <= last; i++) {
                    if (GameState.ballStates[i] == 0 || GameState.ballStates[i] == 2) {
                        freeCount++;
                    }
                }
                int slot = first;
                int extra = laneSizes[row] - laneSizes[row - 1] + occupiedCount - freeCount;
                int keptCount = extra < 0 ? 0 : extra;
                int[] kept = new int[keptCount];
                for (int i = 0; i < keptCount; i++) {
                    kept[i] = -1;
                }
                int picked = 0;
                while (picked < keptCount) {
                    int candidate = GameUtils.randomBetween(first, last);
                    if (!contains(candidate, kept) && GameState.ballStates[candidate] != 0
                            && GameState.ballStates[candidate] != 2) {
                        kept[picked] = candidate;
                        picked++;
                    }
                }
                int index = 0;
                int offset = 0;
                while (slot <= last) {
                    if (!contains(slot, kept) && GameState.ballStates[slot] != 0 && GameState.ballStates[slot] != 2) {
                        // The destination keeps the ball's angular position: offset 6 of 12 maps
                        // to 10 * 6 / 12 = 5 in a ring of 10. Each moved ball's source slot is
                        // emptied and reserved (2) during the animation, and frames 1 to 5 are
                        // linear points between start and end.
                        int dest = laneSizes[row - 1] * offset / laneSizes[row] + prevFirst;
                        if (dest < prevFirst) {
                            dest += laneSizes[row - 1] + prevFirst;
                        } else if (dest > prevLast) {
                            dest -= laneSizes[row - 1];
                        }
                        shiftPaths[index][0][0] = GameState.ballPos[slot][0];
                        shiftPaths[index][0][1] = GameState.ballPos[slot][1];
                        shiftPaths[index][6][0] = GameState.ballPos[dest][0];
                        shiftPaths[index][6][1] = GameState.ballPos[dest][1];
                        shiftBalls[index][0] = GameState.ballTypes[slot];
                        shiftBalls[index][1] = dest;
                        for (int frame = 1; frame < 6; frame++) {
                            shiftPaths[index][frame][0] = shiftPaths[index][0][0]
                                    + (shiftPaths[index][6][0] - shiftPaths[index][0][0]) * frame / 7;
                            shiftPaths[index][frame][1] = shiftPaths[index][0][1]
                                    + (shiftPaths[index][6][1] - shiftPaths[index][0][1]) * frame / 7;
                        }
                        GameState.ballTypes[slot] = -1;
                        GameState.ballStates[slot] = 2;
                    }
                    index++;
                    slot++;
                    offset++;
                }
            }
            shiftStep = 0;
        }
        shiftStep++;
        // After the sixth step the moved balls are placed with placeBall, which pushes aside any
        // ball already there. Path 0 is re-traced, shotHits refreshed and the next ring prepared.
        if (shiftStep == 6) {
            shiftRow++;
            shiftStep = -1;
            for (int i = 0; i < shiftBalls.length; i++) {
                if (shiftBalls[i][0] != -1) {
                    placeBall(shiftBalls[i][0], shiftBalls[i][1]);
                    placeAt(0, GameState.anchors[GameState.anchorIdx], GameState.anchors[GameState.anchorIdx + 1],
                            GameState.launchPaths[0][GameState.pathIdx[0]][2]);
                    shotHits = GameState.hitFlag;
                }
            }
            if (shiftRow < laneCount) {
                shiftPaths = new int[laneSizes[shiftRow]][7][2];
                shiftBalls = new int[laneSizes[shiftRow]][2];
            }
        }
        // When every ring has moved, the shift ends, the ring-shift timer restarts and an overflow
        // shift is marked done. The game is lost (true) if any of slots 0 through laneSizes[0] - 2
        // holds a ball.
        if (shiftRow == laneCount) {
            shiftRow = -1;
            GameState.timeCounter = 0;
            if (overflowPending) {
                overflowDone = true;
            }
            for (int i = 0; i < laneSizes[0] - 1; i++) {
                if (GameState.ballStates[i] == 1) {
                    return true;
                }
            }
        }
        // Every reservation on the board is released after each call that does not end the game,
        // including those made for incoming shots.
        for (int i = 0; i < GameState.ballStates.length; i++) {
            if (GameState.ballStates[i] == 2) {
                GameState.ballStates[i] = 0;
            }
        }
        return false;
    }

    /**
     * Walks the running end of each ring: with rings of 10 and 16, slot 11 is not below 10 but is
     * below 26, giving ring 1. Slots past the last ring give -1.
     */
    private int rowOf(int slot) {
        int end = 0;
        for (int row = 0; row <= GameState.laneTotal; row++) {
            if (slot < end) {
                return row - 1;
            }
            if (row != GameState.laneTotal) {
                end += laneSizes[row];
            }
        }
        return -1;
    }

    /**
     * Prefix sum of ring sizes; rowStart(laneTotal) is the total slot count, which rowEnd relies
     * on for the last ring.
     */
    private int rowStart(int row) {
        int start = 0;
        for (int i = 0; i < row; i++) {
            start += laneSizes[i];
        }
        return start;
    }

    private int rowEnd(int row) {
        return rowStart(row + 1) - 1;
    }

    /**
     * Linear membership test used when picking which balls stay in spawnWave.
     */
    private static boolean contains(int value, int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    // Finds the slot an incoming shot will land in, searching from the outer ring inwards.
    private int findTarget(int shot) {
        // Scans rings from the outermost inward, stopping before ring 3, and in each takes the
        // first slot whose centre lies within about a ball height of the shot's line and closer to
        // its start than spawnRadius.
        search: while (true) {
            int slope = shots[shot][3];
            int intercept = shots[shot][4];
            int found = -1;
            for (int row = laneCount - 1; row > 2; row--) {
                for (int slot = rowStart(row); slot <= rowEnd(row); slot++) {
                    int centerX = GameState.ballPos[slot][0] + GameState.ballWidth / 2;
                    int centerY = GameState.ballPos[slot][1] + GameState.ballHeight / 2;
                    // Squared perpendicular distance to the line y = slope * x / 4096 + intercept
                    // / 4096: the residue is rescaled from 4096ths, squared and divided by 1 +
                    // slope^2 / 4096^2.
                    int offset = (slope * centerX - (centerY << 12) + intercept) / 4096;
                    int distance = offset * offset / (1 + slope * slope / 16777216);
                    int lineDistance = distance < 0 ? -distance : distance;
                    int startDistance = (shots[shot][1] - centerX) * (shots[shot][1] - centerX)
                            + (shots[shot][2] - centerY) * (shots[shot][2] - centerY);
                    if (lineDistance <= GameState.ballHeight * GameState.ballHeight + 2
                            && startDistance < spawnRadius * spawnRadius) {
                        found = slot;
                        break;
                    }
                }
                // An occupied or reserved hit in the full outer ring forces a ring shift and a new
                // search, or returns 0 with nextState 2 if the shift ended the game. In another
                // full ring the next ring outward is tried for a line match; otherwise that slot
                // is returned.
                if (GameState.ballStates[found] == 1 || GameState.ballStates[found] == 2) {
                    if (row == laneCount - 1 && isRowFull(laneCount - 1)) {
                        if (spawnWave()) {
                            nextState = 2;
                            return 0;
                        }
                        delayShots = true;
                        overflowPending = true;
                        overflowDone = true;
                        continue search;
                    }
                    if (row != laneCount - 1 && isRowFull(row)) {
                        row++;
                        for (int slot = rowStart(row); slot <= rowEnd(row); slot++) {
                            int centerX = GameState.ballPos[slot][0] + GameState.ballWidth / 2;
                            int centerY = GameState.ballPos[slot][1] + GameState.ballHeight / 2;
                            int offset = (slope * centerX - (centerY << 12) + intercept) / 4096;
                            int distance = offset * offset / (1 + slope * slope / 16777216);
                            int lineDistance = distance < 0 ? -distance : distance;
                            int startDistance = (shots[shot][1] - centerX) * (shots[shot][1] - centerX)
                                    + (shots[shot][2] - centerY) * (shots[shot][2] - centerY);
                            if (lineDistance <= GameState.ballHeight * GameState.ballHeight + 2
                                    && startDistance < spawnRadius * spawnRadius) {
                                return slot;
                            }
                        }
                        return found;
                    }
                    return found;
                }
                // An empty hit is accepted once the ring inside it is full; otherwise the search
                // moves one ring inward.
                if (GameState.ballStates[found] == 0 && isRowFull(row - 1)) {
                    return found;
                }
            }
            return found;
        }
    }

    /**
     * Builds steps points from the start to the target slot's top-left, where steps is shotSpeed
     * times the path length over the board diagonal, so each tick covers about one fifteenth of
     * the diagonal whatever the distance. A length of 400 on a diagonal of 200 gives 30 points, 60
     * ints.
     */
    private void computePath(int shot) {
        int startX = shots[shot][1];
        int startY = shots[shot][2];
        int endX = GameState.ballPos[shots[shot][5]][0];
        int endY = GameState.ballPos[shots[shot][5]][1];
        int spanX = startX > endX ? startX - endX : endX - startX;
        int spanY = startY > endY ? startY - endY : endY - startY;
        int boardSize = GameUtils.hypot(GameState.boardW, GameState.boardH);
        int length = GameUtils.hypot(spanX, spanY);
        int steps = GameState.shotSpeed * length / boardSize;
        shotPaths[shot] = new int[steps << 1];
        // Middle points are linear steps toward the target; the first and last points are set
        // exactly afterwards.
        for (int i = 1; i < steps - 1; i++) {
            shotPaths[shot][i << 1] = startX > endX ? startX - i * spanX / steps : startX + i * spanX / steps;
            shotPaths[shot][(i << 1) + 1] = startY > endY ? startY - i * spanY / steps : startY + i * spanY / steps;
        }
        shotPaths[shot][0] = startX;
        shotPaths[shot][1] = startY;
        shotPaths[shot][(steps << 1) - 2] = endX;
        shotPaths[shot][(steps << 1) - 1] = endY;
    }

    /**
     * A ring counts as full when no slot is empty (0); reserved and bursting slots count as taken.
     */
    private boolean isRowFull(int row) {
        boolean full = true;
        for (int slot = rowStart(row); slot <= rowEnd(row); slot++) {
            if (GameState.ballStates[slot] == 0) {
                full = false;
            }
        }
        return full;
    }

    /**
     * Draws every non-empty slot with its state. Hidden colours, or blinking on ticks whose low
     * three bits are 4 to 7, draw type 8 instead of the real colour.
     */
    private void drawBalls(Graphics g) {
        int count = GameState.ballPos.length;
        for (int i = 0; i < count; i++) {
            if (GameState.ballStates[i] != 0) {
                int type = GameState.ballTypes[i];
                if (hiddenColors || blinking && (Clock.ticks & 7) > 3) {
                    type = 8;
                }
                GameState.drawBubble(g, GameState.ballPos[i][0], GameState.ballPos[i][1], type, GameState.ballStates[i], 4);
            }
        }
    }

    /**
     * Draws only shots whose current point lies strictly inside the screen. The trail images sit
     * one, two and three points back and appear only once those points exist: at indexes above 4,
     * 6 and 8.
     */
    private void drawShots(Graphics g) {
        for (int i = 0; i < shots.length; i++) {
            if (shots[i][0] != -1 && shots[i][6] >= 0 && shotPaths[i][shots[i][6]] > 0
                    && shotPaths[i][shots[i][6]] < screenWidth && shotPaths[i][shots[i][6] + 1] > 0
                    && shotPaths[i][shots[i][6] + 1] < screenHeight) {
                if (shots[i][6] > 8) {
                    GameUtils.drawImage(g, trailImages[shots[i][0] % 9][2], shotPaths[i][shots[i][6] - 6],
                            shotPaths[i][shots[i][6] - 6 + 1]);
                }
                if (shots[i][6] > 6) {
                    GameUtils.drawImage(g, trailImages[shots[i][0] % 9][1], shotPaths[i][shots[i][6] - 4],
                            shotPaths[i][shots[i][6] - 4 + 1]);
                }
                if (shots[i][6] > 4) {
                    GameUtils.drawImage(g, trailImages[shots[i][0] % 9][0], shotPaths[i][shots[i][6] - 2],
                            shotPaths[i][shots[i][6] - 2 + 1]);
                }
                GameState.drawBubble(g, shotPaths[i][shots[i][6]], shotPaths[i][shots[i][6] + 1], shots[i][0], 1, 4);
            }
        }
    }

    /**
     * Centres the centre image on the screen, where the aimer starts.
     */
    private void drawCenter(Graphics g) {
        GameUtils.drawImageAnchored(g, centerImage, screenWidth >> 1, screenHeight >> 1, 3, 0);
    }

    /**
     * Reads effects directly: element 0 is the index of the first entry, element 1 the number of
     * elements, and reading wraps to index 2 at the end. Effects younger than 14 ticks are
     * gathered as kind and label pairs.
     */
    private void drawText(Graphics g) {
        if (!GameState.isEmpty(effects)) {
            int index = effects[0];
            int read = 0;
            int[] labels = GameState.newList();
            int offsetY = GameUtils.heightOf(GameState.bigFont);
            do {
                int factor = -1;
                int kind = effects[index];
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
                int labelId = 461651651;
                boolean fresh = false;
                if (age < 14) {
                    fresh = true;
                }
                switch (kind) {
                    case 27:
                        labelId = 113;
                        break;
                    case 36:
                        labelId = 118;
                        break;
                    case 45:
                        labelId = 117;
                        break;
                    // Multipliers share one label and draw "xN" at the left. Entries stack below
                    // multiplierY and, when more than one is alive, slide up by up to a line
                    // height between ages 14 and 42, half a line at age 28; after age 42 the
                    // combined multiplierBonus is shown.
                    case 72:
                        factor = 2;
                    case 63:
                        if (factor == -1) {
                            factor = 3;
                        }
                    case 54:
                        if (factor == -1) {
                            factor = 4;
                        }
                        labelId = 112;
                        if (age < 42) {
                            GameUtils.textWidth("x" + factor, "0123456789x!", GameState.bigFont);
                            int lineHeight = GameUtils.heightOf(GameState.bigFont);
                            int slide = 0;
                            if (offsetY != 0 && age > 14 && multiplierCount != 1) {
                                slide = (age - 14) * lineHeight / 28;
                                GameUtils.drawText(g, "x" + factor, "0123456789x!", GameState.bigFont, 0,
                                        multiplierY + offsetY - slide);
                            } else if (multiplierCount == 1) {
                                GameUtils.drawText(g, "x" + factor, "0123456789x!", GameState.bigFont, 0, multiplierY);
                            } else {
                                GameUtils.drawText(g, "x" + factor, "0123456789x!", GameState.bigFont, 0,
                                        multiplierY + offsetY);
                            }
                            offsetY += lineHeight - slide;
                        } else {
                            GameUtils.drawText(g, "x" + GameState.multiplierBonus, "0123456789x!", GameState.bigFont, 0,
                                    multiplierY);
                        }
                        break;
                    case 81:
                        labelId = 116;
                        break;
                    case 90:
                        labelId = 119;
                        break;
                    case 99:
                        labelId = 123;
                        break;
                    case 108:
                        labelId = 121;
                        break;
                    case 117:
                        labelId = 122;
                        break;
                    case 126:
                        labelId = 124;
                        break;
                    case 135:
                        labelId = 120;
                        break;
                    default:
                        break;
                }
                if (fresh) {
                    labels = GameState.push(labelId, GameState.push(kind, labels));
                }
            } while (read != effects[1]);
            // Two or more fresh effects show a centred row of icons only, using cellSprite frame
            // kind / 9 - 1. A single fresh effect shows its text label followed by its icon on a
            // panel.
            if (GameState.sizeOf(labels) > 2) {
                int iconCount = GameState.sizeOf(labels) / 2;
                int column = 0;
                int panelX = (screenWidth - GameState.cellSprite.width * iconCount) / 2;
                int panelY = (screenHeight - GameState.cellSprite.height) / 2;
                GameState.drawPanel(g, GameState.panelImage, panelX, panelY, GameState.cellSprite.width * iconCount,
                        GameState.cellSprite.height);
                while (!GameState.isEmpty(labels)) {
                    int kind = GameState.pop(labels);
                    GameState.pop(labels);
                    int frame = kind / 9;
                    int cellX = panelX + GameState.cellSprite.width * column;
                    GameState.cellSprite.drawFrame(g, frame - 1, cellX, panelY);
                    column++;
                }
                return;
            }
            if (!GameState.isEmpty(labels)) {
                int kind = GameState.pop(labels);
                int labelId = GameState.pop(labels);
                int frame = kind / 9;
                int labelWidth = GameUtils.newText().textWidth(labelId);
                int panelX = (screenWidth - GameState.cellSprite.width - labelWidth) / 2;
                int panelY = (screenHeight - GameState.cellSprite.height) / 2;
                GameState.drawPanel(g, GameState.panelImage, panelX, panelY, GameState.cellSprite.width + labelWidth,
                        GameState.cellSprite.height);
                GameUtils.newText().drawText(g, labelId, panelX, panelY, labelWidth, GameUtils.newText().lineHeight(), 0,
                        false);
                GameState.cellSprite.drawFrame(g, frame - 1, panelX + labelWidth, panelY);
            }
        }
    }

    /**
     * Draws dots 9 pixels apart along aimer path 1, starting at the centre image's edge. There are
     * up to 5 dots, or 100 with long aim, and drawing stops past the traced stop point; each dot
     * is a white disc of radius 3 with the aim colour inside.
     */
    private void drawAimer(Graphics g) {
        int dots = longAim ? 100 : 5;
        int distance = centerWidth >> 1;
        int angle = GameState.launchPaths[1][0][2];
        int startX = GameState.launchPaths[1][0][0];
        int startY = GameState.launchPaths[1][0][1];
        int maxDistance = GameState.distance(startX, startY, GameState.launchPaths[1][0][3],
                GameState.launchPaths[1][0][4]);
        for (int i = 0; i < dots; i++) {
            int x = startX + distance * -GameUtils.cos(angle) / 65670;
            int y = startY + distance * -GameUtils.sin(angle) / 65670;
            GameState.fillBall(g, x, y, 3, 16777215);
            GameState.fillBall(g, x, y, 2, GameState.colorTable[GameState.aimIndex]);
            distance += 9;
            if (distance > maxDistance) {
                break;
            }
        }
    }

    /**
     * Draws the play time at the bottom-left, dropping the first three characters of
     * GameUtils.timeString's result.
     */
    private void drawTimer(Graphics g) {
        String time = GameUtils.timeString(playTicks);
        GameUtils.drawText(g, time.substring(3, time.length()), "0123456789:/", GameState.smallFont, timerX,
                screenHeight - GameUtils.heightOf(GameState.smallFont));
    }
}
