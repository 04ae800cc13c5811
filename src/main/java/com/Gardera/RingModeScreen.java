package com.Gardera;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gameplay screen: loading, ticking, input, saving and drawing.
 */
public final class RingModeScreen implements Screen {

    // Three shades per bubble colour, one for each of the three image sizes
    private static final int[][] COLOR_TABLE = {
            {7648740, 5604776, 3560554}, {12171520, 8355584, 5329152},
            {11745321, 8398877, 5051664}, {1813819, 1276971, 740634},
            {11359416, 7945089, 5449816}, {3883433, 2830201, 1908818},
            {8684676, 5789784, 3421236}};

    // Text ids of the tips shown while loading
    private static final int[] tipTextIds = {107, 108, 109, 110};

    // Per difficulty: starting bubbles, colour count, wave interval, shift interval, wave size
    private static final int[] startBubbleCounts = {30, 45, 60};
    /**
     * The value becomes BubbleGame.colorCount, which bounds the colour-cycling keys in tick and
     * the wrap from colorCount − 1 back to 0.
     */
    private static final int[] colorCountsPerDifficulty = {5, 6, 7};
    /**
     * Seconds; loadResources multiplies by 14, so difficulty 0 waits 25 × 14 = 350 ticks between waves.
     */
    private static final int[] waveIntervalSeconds = {25, 20, 15};
    /**
     * Multiplied by 14 into BubbleGame.shiftInterval, so difficulty 0 starts a timed ring shift
     * after 120 × 14 = 1680 phase-0 ticks without pops.
     */
    private static final int[] shiftIntervalSeconds = {120, 90, 60};
    private static final int[] waveSizeLimits = {6, 8, 10};

    /**
     * Odds against a roll of 1 to 100. Below the chance gives power-up 3 to 9; the next
     * highSpecialChances values give 10 to 15. On difficulty 0 these are rolls 1 to 14 and 15 to 19.
     */
    private static final int[] specialChances = {15, 10, 5};
    /**
     * Worked for difficulty 2: with chance 5 and high chance 10, rolls 1 to 4 give power-up 3 to
     * 9, rolls 5 to 14 give 10 to 15, and rolls 15 to 100 give a plain bubble.
     */
    private static final int[] highSpecialChances = {5, 8, 10};
    /**
     * Number of adjacent pairs placed first while building the board; each pair uses two of
     * startBubbleCounts. Difficulty 0 places 7 pairs (14 bubbles), and the other 16 of its 30 are
     * placed singly.
     */
    private static final int[] startPairCounts = {7, 5, 3};
    /**
     * Total bubbles for the game. The count still to launch is a random total in this range minus
     * the starting bubbles, so difficulty 0 gets 80 − 30 = 50 to 100 − 30 = 70 incoming shots.
     */
    private static final int[][] totalBubbleRanges = {{80, 100}, {120, 160}, {180, 240}};
    /**
     * Only the first and last entry of each row are read, as the inner and outer ring of the span
     * that starting bubbles may fill, so {3, 4, 5} covers rings 3 to 5.
     */
    private static final int[][] startRings = {{3, 4}, {3, 4},
            {3, 4, 5}};

    /**
     * Indexed [colour][size], with diameters bubbleGap − 2, − 4 and − 6, built in load step 4 from
     * COLOR_TABLE.
     */
    private Image[][] bubbleImages;

    /**
     * Copied from BubbleGame.selectedGroup and used as the index into every per-difficulty table
     * above; save writes it as a byte, and load puts it back through selectedGroup.
     */
    private int difficulty;
    /**
     * Counts phase-3 ticks; tick ends the countdown once it passes 42, and paintFrame turns it
     * into the digit shown.
     */
    private int countdownTicks;

    /**
     * Pixel position of the countdown digit, set by layout only while phase is 3.
     */
    private int countdownX;
    private int countdownY;
    /**
     * Colour kept across phases. During flight the colour keys change only this field, and enter
     * copies it into BubbleGame.currentColor when phase 0 begins again.
     */
    private int selectedColor;
    /**
     * traceShot overwrites BubbleGame.targetFound on both routes, so tick keeps the route-0 result
     * here at fire time; later route-1 traces while aiming in flight would otherwise change it.
     */
    private boolean targetFound;

    /**
     * Drawn centred on the board; load step 6 takes half its width as innerRadius.
     */
    private Image background;
    /**
     * Board centre in pixels, the same point layout stores in BubbleGame.centerX and centerY.
     */
    private int centerX;
    private int centerY;
    private int bgWidth;
    private BitmapFont font;

    private int screenW;
    private int screenH;

    /**
     * Phase 0 aims, 1 flies or pops, 2 shows the result and 3 counts down. nextPhase is only
     * staged by tick and takes effect in applyNextState.
     */
    private int phase;
    private int nextPhase;

    /**
     * True from loadResources(1) until applyNextState; it skips the game reset and board build in
     * the load steps.
     */
    private boolean resumed;
    /**
     * Set by onSuspendResume or the pause keys; tick then returns 25, and dispose clears it.
     */
    private boolean pauseRequested;

    /**
     * Load step counter, 0 to 20; each loadResources call runs at most one numbered case.
     */
    private int loadStep;
    private int playerSlot;
    private int keyCode;
    private int lastCode;
    private int lastTick;
    /**
     * Set by onKeyPressed when the same key repeats within 4 frames; tick then rotates the aim 10
     * degrees instead of 5.
     */
    private boolean doubleTap;

    /**
     * Drawn at the screen centre over the board; half its width is the distance of the first aim
     * dot from the centre.
     */
    private Image overlayImage;
    private int overlayWidth;
    /**
     * Queue of candidate cells filled and drained inside traceShot; nothing else reads it.
     */
    private int[] pathCells;

    /**
     * Radius of ring 0, half the background width. ringRadius is a working value that layout grows
     * per ring and resets to this.
     */
    private int innerRadius;
    private int ringRadius;

    /**
     * Fixed at 6 in load step 0, and the row count of every per-ring array.
     */
    private int ringCount;
    /**
     * Cell count of each ring; rowStart, rowEnd and rowOf derive every cell index range from it,
     * and BubbleGame.rowLimits points at the same array.
     */
    private int[] ringSizes;
    private int[] rowAngles;
    /**
     * Gap in pixels between rings, set to the bubble frame height so neighbouring rings sit one
     * bubble apart.
     */
    private int ringSpacing;
    /**
     * Per-cell neighbour lists in neighborsOf format (cell numbers in slots 0 to 7, count in slot
     * 8), built once with the board in load step 8.
     */
    private int[][] neighbors;

    // ---- Pop counting and popup state ----
    private int poppedCount;
    /**
     * −1 hides the score popup; 0 to 28 counts its frames in paintFrame.
     */
    private int popupTimer;

    /**
     * Pixel of the cell the last matched bubble landed in, where the popup is drawn.
     */
    private int shotX;
    private int shotY;
    /**
     * Bubbles popped in the current pop sequence, split into power-up and plain, and passed to
     * BubbleGame.addScore.
     */
    private int specialPopCount;
    private int plainPopCount;
    /**
     * Running total of popped bubbles for the whole game, shown in the result text.
     */
    private int totalPopped;

    /**
     * Start and far end of the aim ray, set by traceShot when a candidate cell is hit and used for
     * the perpendicular-foot calculation.
     */
    private int rayStartX;
    private int rayStartY;
    private int rayEndX;
    private int rayEndY;

    private boolean hasAim;
    /**
     * True when the next popMatches call begins a new sequence and so may zero the pop counts.
     */
    private boolean startNewSequence;

    // ---- Incoming shots ----
    private int[][] shots;
    /**
     * Each shots row holds [0] bubble value or −1 for a free slot, [1] and [2] the start pixel,
     * [3] slope and [4] intercept in 12-bit fixed point, [5] the target cell and [6] an even index
     * into shotPaths[i], negative while delayed. shotPaths[i] is a flat x, y list from
     * computeShotPath.
     */
    private int[][] shotPaths;
    private boolean timerActive;
    /**
     * Counts phase-0 ticks while no pop animation runs; a wave or a timed ring drop starts once it
     * reaches the wave interval.
     */
    private int waveTimer;
    /**
     * Ticks between waves, reset to the difficulty value after each wave; power-up 135 lowers it
     * to 5.
     */
    private int waveInterval;
    /**
     * −1 when no shift runs; otherwise the ring being moved inward, counting from 1 up to
     * ringCount.
     */
    private int shiftRow;
    /**
     * [moving bubble][keyframe 0 to 6][x, y] for the ring shift; shiftMoves holds each bubble value
     * (-1 for none) and its destination cell.
     */
    private int[][][] shiftPaths;
    private int[][] shiftMoves;
    /**
     * −1 when no shift animation runs; otherwise the keyframe of shiftPaths drawn by paintFrame, 0
     * to 6.
     */
    private int shiftFrame;

    /**
     * rowDropped marks a shift started by the wave timer; when that shift ends, advanceRow sets
     * rowPending, and the pair makes tick start a new wave at once.
     */
    private boolean rowDropped;
    private boolean rowPending;
    /**
     * When set, the next launch moves every shot still at path index 0 to −10, so it waits 5 ticks
     * (index steps of 2) before moving or being drawn.
     */
    private boolean delayNewShots;
    /**
     * Half the screen width plus half the screen height, so a shot starting this far from the
     * board centre begins off-screen.
     */
    private int spawnRadius;
    /**
     * Active power-ups as triples of type, age in ticks and trigger cell; tick re-queues the
     * survivors each frame.
     */
    private int[] effectQueue;
    private boolean longAim;
    private boolean fastWaves;
    private boolean slowWaves;
    private boolean autoAim;
    private boolean reverse;
    /**
     * Ticks until auto-aim may fire again, drawn from 5 to 15 after each shot.
     */
    private int autoFireDelay;
    private boolean forceWave;
    /**
     * Set by the row and area power-ups before their popMatches call, so that call adds to the
     * running counts instead of zeroing them.
     */
    private boolean keepCounts;
    private boolean blinkColors;
    private boolean hiddenColors;

    private int hudOffset;
    /**
     * Top of the stacked multiplier labels, directly under the score digits.
     */
    private int hudY;
    /**
     * Number of multiplier power-ups (types 54, 63, 72) in effectQueue; drawEffects uses it to lay
     * out their labels.
     */
    private int activeMultiplierCount;
    /**
     * Queue of angles auto-aim has already fired at; tick skips any angle within 5 degrees of one
     * of them.
     */
    private int[] recentAngles;
    private Image hudImage;
    private int hudWidth;
    /**
     * Bubbles not yet launched; a launch lowers it, and a shot knocked out by the flying bubble
     * raises it again.
     */
    private int remaining;
    /**
     * Occupied shot slots, recounted by updateCounts; the win test needs it at 0.
     */
    private int floatingShots;
    /**
     * Occupied board cells, recounted by updateCounts.
     */
    private int bubbleTotal;
    /**
     * −1 when no wave is launching; otherwise how many shots of the current wave have launched.
     */
    private int waveIndex;
    private int waveSize;
    /**
     * Set when a pop leaves no occupied cell; the next wave then starts at once with double size.
     */
    private boolean boardCleared;

    /**
     * Three-digit count of bubbles left in play, drawn at remainingX.
     */
    private String hudText;
    private int remainingX;
    private int scoreY;
    /**
     * True after the win test in tick; selects the high-score result in dispose and text 71 in
     * paintFrame.
     */
    private boolean won;
    private boolean skipInput;
    private int pendingKey;
    private int timerX;
    /**
     * Ticks spent in phases 0 and 1, saved with the game and shown by drawTime and in the result
     * text.
     */
    private int elapsed;

    public RingModeScreen() {
    }

    /**
     * Two presses of one code count as a double tap when fewer than 4 frames apart: presses at
     * frames 100 and 103 set doubleTap, and presses at 100 and 104 clear it.
     */
    public final void onKeyPressed(int keyCode) {
        if (this.lastCode == keyCode && MainCanvas.frameCounter - lastTick < 4) {
            doubleTap = true;
        } else {
            doubleTap = false;
        }
        this.lastCode = keyCode;
        this.lastTick = MainCanvas.frameCounter;
    }

    public final void onKeyReleased(int keyCode) {
    }

    /**
     * Centres the board and recomputes every cell position, then re-aims both routes to match.
     * Also called from loadResources, so halfWidth, stepSize and ringCount must already be set.
     */
    public final void layout(int screenWidth, int screenHeight, int margin) {
        // Runs again at the end of loading with all images known, and also from loadResources step
        // 8 before neighbours are built, because neighbour search depends on the cell positions
        // computed here.
        this.screenW = screenWidth;
        this.screenH = screenHeight;

        int left = GameUtil.getLeftMargin();
        GameUtil.getRightMargin();
        timerX = left + 2;

        GameUtil.getTopMargin();
        GameUtil.getBottomMargin();
        GameUtil.getTopMargin();
        GameUtil.getBottomMargin();
        GameUtil.imageHeight(BubbleGame.scoreDigitsImage);

        int oldPivotX = BubbleGame.pivotX;
        int oldPivotY = BubbleGame.pivotY;
        // The board is a square with side innerRadius + (ringCount − 1) × ringSpacing; with
        // innerRadius 40, spacing 16 and 6 rings that is 40 + 80 = 120 pixels.
        BubbleGame.boardHeight = innerRadius + (ringCount - 1) * ringSpacing;
        BubbleGame.boardWidth = innerRadius + (ringCount - 1) * ringSpacing;

        // Centres that square on the screen; on a 240 × 320 screen a 120 board gets its corner at
        // (60, 100).
        BubbleGame.pivotX = (screenWidth - BubbleGame.boardWidth) / 2;
        BubbleGame.pivotY = (screenHeight - BubbleGame.boardHeight) / 2;
        // buildPath and checkHit read the board rectangle as areaX/areaY/areaW/areaH.
        BubbleGame.areaX = BubbleGame.pivotX;
        BubbleGame.areaY = BubbleGame.pivotY;
        BubbleGame.areaW = BubbleGame.boardWidth;
        BubbleGame.areaH = BubbleGame.boardHeight;

        centerX = BubbleGame.pivotX + BubbleGame.boardWidth / 2;
        centerY = BubbleGame.pivotY + BubbleGame.boardHeight / 2;

        // Measured from the board centre, this keeps every incoming shot start outside the visible
        // screen.
        spawnRadius = screenH / 2 + screenW / 2;

        // scoreDigitsImage is a strip of the 12 glyphs in this string, so one glyph is a twelfth of its
        // width.
        int digitWidth = GameUtil.imageWidth(BubbleGame.scoreDigitsImage) / "0123456789:/".length();

        // Centres the score digits vertically in hudImage; hudY lies just below them, where
        // drawEffects stacks the multiplier labels.
        scoreY = (GameUtil.imageHeight(hudImage) - GameUtil.imageHeight(BubbleGame.scoreDigitsImage)) / 2;
        hudY = scoreY + GameUtil.imageHeight(BubbleGame.scoreDigitsImage);
        // Leaves room for three digit glyphs left of hudImage at the right edge, matching the
        // three-digit hudText.
        remainingX = screenW - hudWidth - digitWidth * 3;

        hudOffset = 0;
        BubbleGame.centerX = BubbleGame.pivotX + BubbleGame.boardWidth / 2;
        BubbleGame.centerY = BubbleGame.pivotY + BubbleGame.boardHeight / 2;

        // Cells are numbered ring by ring in the order these loops visit them, which is the
        // numbering rowStart, rowEnd and rowOf assume.
        int cellIndex = 0;

        for (int row = 0; row < BubbleGame.gridHeight; row++) {
            // 360 degrees in 1/1024 steps, split over the cells of the ring
            int angleIncr = 368640 / BubbleGame.getRowLimit(row);

            // Worked example: a ring of 20 cells gets angleIncr 368640 / 20 = 18432, so cell col
            // sits at (col + 1) × 18 degrees after the division by 1024.
            for (int col = 0; col < BubbleGame.getRowLimit(row); col++) {
                // cos and sin results are divided by 65670 throughout this class to turn them into
                // pixel offsets. Subtracting half the bubble box makes the stored value the
                // top-left corner, which cellAt and the drawing code expect, and sin is subtracted
                // because screen y grows downward.
                BubbleGame.cellPositions[cellIndex][0] = BubbleGame.centerX - BubbleGame.bubbleGap / 2 + GameUtil.cos((angleIncr * (col + 1) + rowAngles[row]) / 1024) * ringRadius / 65670;
                BubbleGame.cellPositions[cellIndex][1] = BubbleGame.centerY - BubbleGame.bubbleSpan / 2 - GameUtil.sin((angleIncr * (col + 1) + rowAngles[row]) / 1024) * ringRadius / 65670;
                cellIndex++;
            }

            // Each ring lies ringSpacing further out; ringRadius is put back to innerRadius
            // afterwards so the next layout call starts from ring 0 again.
            ringRadius += ringSpacing;
        }

        ringRadius = innerRadius;

        // Cell positions have just moved, so every incoming shot's straight path to its target
        // cell is rebuilt.
        for (int i = 0; i < shots.length; i++) {
            if (shots[i][0] != -1) {
                computeShotPath(i);
            }
        }

        switch (phase) {
        // Phase 0, and phase 3 after its panel setup, fall through to re-aim both routes from the
        // new centre below.
        case 0:
            break;
        case 1:
            // In flight, route 0 is rebuilt from the bubble's current point shifted by the pivot
            // move and keeps its angle, so the flight continues from the same board-relative spot;
            // the new path starts there, hence pathIndex 0.
            traceShot(0, BubbleGame.pathCoords[BubbleGame.pathIndex] + (BubbleGame.pivotX - oldPivotX), BubbleGame.pathCoords[BubbleGame.pathIndex + 1] + (BubbleGame.pivotY - oldPivotY), BubbleGame.aimRoutes[0][BubbleGame.routeSegment[0]][2]);
            traceShot(1, BubbleGame.centerX, BubbleGame.centerY, BubbleGame.aimAngle);
            BubbleGame.pathIndex = 0;
            return;
        case 3: {
            // The countdown panel is a square of 25 % of the shorter screen side; a 240 × 320
            // screen gives 60 pixels.
            int size = (screenW > screenH ? screenH : screenW) * 25 / 100;
            countdownX = (screenW - GameUtil.textImageWidth("0", "0123456789x!", BubbleGame.bonusDigitsImage)) / 2;
            countdownY = (screenH - GameUtil.imageHeight(BubbleGame.bonusDigitsImage)) / 2;
            BubbleGame.createPanel((screenW - size) / 2, (screenH - size) / 2, size, size, false);
            break;
        }
        // The result phase and any other value leave both routes untouched.
        default:
            return;
        }

        traceShot(0, BubbleGame.centerX, BubbleGame.centerY, BubbleGame.aimAngle);
        traceShot(1, BubbleGame.centerX, BubbleGame.centerY, BubbleGame.aimAngle);
        BubbleGame.pathIndex = 0;
    }

    public final void onSuspendResume(int event) {
        // Event 1 only raises the flag; the next tick stops the sound and returns 25.
        if (event == 1) {
            pauseRequested = true;
        }
    }

    public final int getRecordId() {
        return 14;
    }

    /**
     * Reads exactly the sequence save writes, field by field and with the same widths; any
     * exception returns false, leaving the fields read so far changed.
     */
    public final boolean load(DataInputStream stream) {
        try {
            this.phase = stream.readByte();
            this.nextPhase = stream.readByte();
            plainPopCount = stream.readShort();
            specialPopCount = stream.readShort();
            poppedCount = stream.readShort();
            popupTimer = stream.readShort();
            elapsed = stream.readShort();

            short scriptLength;
            // A stored length of 0 leaves effectQueue as it was instead of installing an empty
            // queue.
            if ((scriptLength = stream.readShort()) != 0) {
                effectQueue = new int[scriptLength];
                for (int i1 = 0; i1 < effectQueue.length; i1++) {
                    effectQueue[i1] = stream.readShort();
                }
            }

            longAim = stream.readBoolean();
            fastWaves = stream.readBoolean();
            slowWaves = stream.readBoolean();
            autoAim = stream.readBoolean();

            short magnetLength;
            // Same rule as effectQueue: length 0 keeps the current recentAngles.
            if ((magnetLength = stream.readShort()) > 0) {
                recentAngles = new int[magnetLength];
                for (int i1 = 0; i1 < magnetLength; i1++) {
                    recentAngles[i1] = stream.readShort();
                }
            }

            reverse = stream.readBoolean();
            forceWave = stream.readBoolean();
            hiddenColors = stream.readBoolean();
            blinkColors = stream.readBoolean();

            // cellCount comes from the stream, so cellValues and cellStates must
            // already be at least that long.
            BubbleGame.cellCount = stream.readShort();
            for (int i1 = 0; i1 < BubbleGame.cellCount; i1++) {
                BubbleGame.cellValues[i1] = stream.readShort();
                BubbleGame.cellStates[i1] = stream.readByte();
            }

            BubbleGame.setScore(stream.readInt());
            BubbleGame.scoreMultiplier = stream.readShort();
            BubbleGame.bonusMultiplier = stream.readShort();
            BubbleGame.shiftInterval = stream.readShort();
            BubbleGame.shiftTimer = stream.readShort();
            BubbleGame.popTimer = stream.readShort();
            BubbleGame.aimAngle = stream.readShort();
            BubbleGame.currentColor = stream.readShort();
            BubbleGame.selectedGroup = stream.readByte();
            // The difficulty byte was written from this.difficulty and is restored through
            // selectedGroup, which the per-difficulty tables are read with.
            this.difficulty = BubbleGame.selectedGroup;
            BubbleGame.colorCount = stream.readByte();

            // Java evaluates arguments left to right, so the three reads take the flight x, flight
            // y and route-0 angle in the order save wrote them, and traceShot rebuilds route 0 and
            // its flight path from that point.
            traceShot(0, stream.readShort(), stream.readShort(), stream.readShort());
            traceShot(1, BubbleGame.centerX, BubbleGame.centerY, BubbleGame.aimAngle);

            // shotPaths is always reallocated with 20 slots, while shots is replaced only when the
            // stored count is not zero.
            byte shotCount = stream.readByte();
            shotPaths = new int[20][];
            if (shotCount != 0) {
                shots = new int[shotCount][7];
                for (int i1 = 0; i1 < shots.length; i1++) {
                    shots[i1][0] = stream.readByte();
                    shots[i1][1] = stream.readShort();
                    shots[i1][2] = stream.readShort();
                    shots[i1][3] = stream.readInt();
                    shots[i1][4] = stream.readInt();
                    shots[i1][5] = stream.readShort();
                    shots[i1][6] = stream.readByte();
                    // Paths are not stored; each live shot's path is rebuilt from its start and
                    // target cell.
                    if (shots[i1][0] != -1) {
                        computeShotPath(i1);
                    }
                }
            }

            delayNewShots = stream.readBoolean();
            totalPopped = stream.readShort();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public final boolean save(DataOutputStream stream) {
        try {
            // A game saved during the countdown is stored as phase 0, and the live phase changes
            // too, so the countdown ends here as well.
            if (phase == 3) {
                phase = 0;
            }

            // The order and widths below must match load exactly; changing one side without the
            // other misreads every later field.
            stream.writeByte(phase);
            stream.writeByte(nextPhase);
            stream.writeShort(plainPopCount);
            stream.writeShort(specialPopCount);
            stream.writeShort(poppedCount);
            stream.writeShort(popupTimer);
            stream.writeShort(elapsed);
            // A missing queue is written as length 0, which load reads as keep the current value.
            if (effectQueue == null) {
                stream.writeShort(0);
            } else {
                stream.writeShort(effectQueue.length);

                for (int i1 = 0; i1 < effectQueue.length; i1++) {
                    stream.writeShort(effectQueue[i1]);
                }
            }

            stream.writeBoolean(longAim);
            stream.writeBoolean(fastWaves);
            stream.writeBoolean(slowWaves);
            stream.writeBoolean(autoAim);
            if (recentAngles == null) {
                stream.writeShort(0);
            } else {
                stream.writeShort(recentAngles.length);

                for (int i1 = 0; i1 < recentAngles.length; i1++) {
                    stream.writeShort(recentAngles[i1]);
                }
            }

            stream.writeBoolean(this.reverse);
            stream.writeBoolean(forceWave);
            stream.writeBoolean(hiddenColors);
            stream.writeBoolean(blinkColors);
            stream.writeShort(BubbleGame.cellCount);

            for (int i1 = 0; i1 < BubbleGame.cellCount; i1++) {
                stream.writeShort(BubbleGame.cellValues[i1]);
                stream.writeByte(BubbleGame.cellStates[i1]);
            }

            stream.writeInt(BubbleGame.getScore());
            stream.writeShort(BubbleGame.scoreMultiplier);
            stream.writeShort(BubbleGame.bonusMultiplier);
            stream.writeShort(BubbleGame.shiftInterval);
            stream.writeShort(BubbleGame.shiftTimer);
            stream.writeShort(BubbleGame.popTimer);
            stream.writeShort(BubbleGame.aimAngle);
            stream.writeShort(BubbleGame.currentColor);
            stream.writeByte(this.difficulty);
            stream.writeByte(BubbleGame.colorCount);

            // The flight point and the route 0 angle are stored so load can rebuild route 0 with
            // traceShot.
            stream.writeShort(BubbleGame.pathCoords[BubbleGame.pathIndex]);
            stream.writeShort(BubbleGame.pathCoords[BubbleGame.pathIndex + 1]);
            stream.writeShort(BubbleGame.aimRoutes[0][BubbleGame.routeSegment[0]][2]);
            if (shots == null) {
                stream.writeByte(0);
            } else {
                stream.writeByte(shots.length);

                // Seven fields per shot; slope and intercept are written as ints because they
                // carry 12 fractional bits and exceed the short range.
                for (int i1 = 0; i1 < shots.length; i1++) {
                    stream.writeByte(shots[i1][0]);
                    stream.writeShort(shots[i1][1]);
                    stream.writeShort(shots[i1][2]);
                    stream.writeInt(shots[i1][3]);
                    stream.writeInt(shots[i1][4]);
                    stream.writeShort(shots[i1][5]);
                    stream.writeByte(shots[i1][6]);
                }
            }

            stream.writeBoolean(delayNewShots);
            stream.writeShort(totalPopped);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Staged loader. Each call runs the step for the current loadStep, advances it and returns
     * 2. The call that finds state 20 resets it to 0 and returns 3. Unlisted states do nothing but
     * still take a call. mode 1 resumes the paused game, which skips the game reset and the board build.
     */
    public final int loadResources(int mode) {
        // Modes other than 1 build a fresh game; mode 3 additionally loads the player's saved
        // record in step 16.
        resumed = mode == 1;

        switch (loadStep) {
            case 0: {
                // tipTextIds has four entries, indexed 0 to 3 here.
                GameFlow.showMessage(1, 20, BitmapFont.getText(tipTextIds[GameUtil.randomInt(0, 3)]));
                GameUtil.useRootViewport(0);
                this.font = GameUtil.getFont();
                HighScores.activeScene = this;
                HighScores.savedGamePlayer[2] = HighScores.currentPlayer;
                this.playerSlot = HighScores.currentPlayer;
                // pathStepCount is the point count computeShotPath gives a shot crossing a full
                // board diagonal.
                BubbleGame.pathStepCount = 15;
                BubbleGame.hitTolerance = 100;
                BubbleGame.bubbleRadius = 16;
                this.pauseRequested = false;
                this.ringCount = 6;
                // Per-ring angle offsets used in layout. All zero, so every ring starts at
                // the same angle.
                this.rowAngles = new int[this.ringCount];

                for (int i = 0; i < this.rowAngles.length; i++) {
                    this.rowAngles[i] = 0;
                }

                // A fresh game resets scores, timers and flags; -1 in popupTimer, pendingKey,
                // shiftFrame, waveIndex and shiftRow means idle.
                if (!resumed) {
                    this.rowDropped = false;
                    this.rowPending = false;
                    this.delayNewShots = false;
                    BubbleGame.setScore(0);
                    this.totalPopped = 0;
                    BubbleGame.setAimAngle(90);
                    this.floatingShots = 0;
                    this.selectedColor = 0;
                    this.countdownTicks = 0;
                    BubbleGame.shiftTimer = 0;
                    this.won = false;
                    this.elapsed = 0;
                    this.popupTimer = -1;
                    this.pendingKey = -1;
                    this.shiftFrame = -1;
                    this.waveIndex = -1;
                    this.waveSize = 0;
                    this.shiftRow = -1;
                    this.hasAim = false;
                    this.timerActive = true;
                    this.difficulty = BubbleGame.selectedGroup;
                    BubbleGame.colorCount = colorCountsPerDifficulty[this.difficulty];
                    // Interval tables hold seconds, and multiplying by 14 turns them into ticks.
                    BubbleGame.shiftInterval = shiftIntervalSeconds[this.difficulty] * 14;
                    this.effectQueue = BubbleGame.createQueue();
                    BubbleGame.scoreMultiplier = 1;
                    BubbleGame.bonusMultiplier = 0;
                    this.longAim = false;
                    this.fastWaves = false;
                    this.slowWaves = false;
                    this.autoAim = false;
                    this.reverse = false;
                    this.forceWave = false;
                    this.keepCounts = false;
                    this.blinkColors = false;
                    this.hiddenColors = false;
                    this.activeMultiplierCount = 0;
                    // Makes the first popMatches call of the game start a new count.
                    this.startNewSequence = true;
                    this.waveInterval = waveIntervalSeconds[this.difficulty] * 14;
                    // Twenty shot slots, every field −1, so each slot reads as free.
                    this.shotPaths = new int[20][];
                    this.shots = new int[20][7];

                    for (int i = 0; i < this.shots.length; i++) {
                        this.shots[i][0] = -1;
                        this.shots[i][1] = -1;
                        this.shots[i][2] = -1;
                        this.shots[i][3] = -1;
                        this.shots[i][4] = -1;
                        this.shots[i][5] = -1;
                        this.shots[i][6] = -1;
                    }
                }
                break;
            }
            case 2: {
                // bubbleGap and bubbleSpan come from frame 0 of the loaded bubble sprites and size
                // every later cell, ring and neighbour test.
                BubbleGame.loadSprites(resumed);
                BubbleGame.bubbleGap = BubbleGame.bubbles3.frameWidth(0);
                BubbleGame.bubbleSpan = BubbleGame.bubbles3.frameHeight(0);
                this.ringSpacing = BubbleGame.bubbleSpan;
                break;
            }
            case 4: {
                // With bubbleGap 16 the three bubble images are 14, 12 and 10 pixels wide, with
                // radii 7, 6 and 5.
                int ballSize = BubbleGame.bubbleGap - 2;
                int ballR = ballSize >> 1;
                int ballSizeL = BubbleGame.bubbleGap - 4;
                int ballRL = ballSizeL >> 1;
                int ballSizeS = BubbleGame.bubbleGap - 6;
                int ballRS = ballSizeS >> 1;
                this.bubbleImages = new Image[COLOR_TABLE.length][3];

                // Draw each bubble on white and turn the white into transparency
                for (int i = 0; i < this.bubbleImages.length; ++i) {
                    // Each size is drawn on a fresh mutable image, read back as ARGB pixels, and
                    // rebuilt as an RGB image with alpha processing.
                    this.bubbleImages[i][0] = Image.createImage(ballSize, ballSize);
                    this.bubbleImages[i][1] = Image.createImage(ballSizeL, ballSizeL);
                    this.bubbleImages[i][2] = Image.createImage(ballSizeS, ballSizeS);
                    Graphics g = this.bubbleImages[i][0].getGraphics();
                    GameUtil.fillScreen(g, 16777215);
                    BubbleGame.fillCircle(g, ballR, ballR, ballR, COLOR_TABLE[i][0]);
                    int[] pixels = new int[ballSize * ballSize];
                    this.bubbleImages[i][0].getRGB(pixels, 0, ballSize, 0, 0, ballSize, ballSize);

                    for (int p = 0; p < pixels.length; ++p) {
                        // getRGB returns ARGB ints; pixels still equal to −1 are the fill the
                        // circle left untouched, and they get the replacement value before
                        // createRGBImage honours alpha.
                        if (pixels[p] == -1) {
                            pixels[p] = 16711935;
                        }
                    }

                    // Replaces the mutable image with the processed one; the Graphics taken from
                    // the old image is not used again.
                    this.bubbleImages[i][0] = Image.createRGBImage(pixels, ballSize, ballSize, true);
                    g = this.bubbleImages[i][1].getGraphics();
                    GameUtil.fillScreen(g, 16777215);
                    BubbleGame.fillCircle(g, ballRL, ballRL, ballRL, COLOR_TABLE[i][1]);
                    pixels = new int[ballSizeL * ballSizeL];
                    this.bubbleImages[i][1].getRGB(pixels, 0, ballSizeL, 0, 0, ballSizeL, ballSizeL);

                    for (int p = 0; p < pixels.length; ++p) {
                        if (pixels[p] == -1) {
                            pixels[p] = 16711935;
                        }
                    }

                    this.bubbleImages[i][1] = Image.createRGBImage(pixels, ballSizeL, ballSizeL, true);
                    g = this.bubbleImages[i][2].getGraphics();
                    GameUtil.fillScreen(g, 16777215);
                    BubbleGame.fillCircle(g, ballRS, ballRS, ballRS, COLOR_TABLE[i][2]);
                    pixels = new int[ballSizeS * ballSizeS];
                    this.bubbleImages[i][2].getRGB(pixels, 0, ballSizeS, 0, 0, ballSizeS, ballSizeS);

                    for (int p = 0; p < pixels.length; ++p) {
                        if (pixels[p] == -1) {
                            pixels[p] = 16711935;
                        }
                    }

                    this.bubbleImages[i][2] = Image.createRGBImage(pixels, ballSizeS, ballSizeS, true);
                }
                break;
            }
            case 6:
                background = GameUtil.getImage(125, 25);
                GameUtil.imageHeight(background);
                bgWidth = GameUtil.imageWidth(background);
                // Ring 0 sits at half the background width, so the background image sets the board
                // scale.
                innerRadius = bgWidth >> 1;
                ringRadius = innerRadius;
                break;
            case 8:
                hudImage = GameUtil.getImage(127, 25);
                hudWidth = GameUtil.imageWidth(hudImage);
                GameUtil.imageHeight(hudImage);
                // A resumed game keeps the board that load read, so ring sizes and cells are built
                // only for a fresh game.
                if (!resumed) {
                    this.ringSizes = new int[ringCount];

                    // The ratio 6283184 / 1000000 acts as 2π: with innerRadius 40 and bubbleGap
                    // 16, ring 0 gets 6283184 × 40 / 16000000 = 15 cells after truncation.
                    for (int i = 0; i < ringCount; i++) {
                        // Cells that fit on the ring's circumference
                        this.ringSizes[i] = 6283184 * (innerRadius + i * ringSpacing) / (BubbleGame.bubbleGap * 1000000);
                    }

                    // rowLengths, ringSizes and BubbleGame.rowLimits are one array, so layout's
                    // getRowLimit reads the same ring sizes used here.
                    int[] rowLengths = this.ringSizes;
                    int bubblesLeft = startBubbleCounts[difficulty];
                    BubbleGame.cellCount = 0;
                    BubbleGame.rowLimits = rowLengths;
                    BubbleGame.gridHeight = rowLengths.length;

                    for (int i1 = 0; i1 < BubbleGame.gridHeight; i1++) {
                        BubbleGame.cellCount += rowLengths[i1];
                    }

                    // Every cell starts with value −1 and state 0, empty.
                    BubbleGame.cellValues = new int[BubbleGame.cellCount];
                    BubbleGame.cellStates = new int[BubbleGame.cellCount];

                    for (int i1 = 0; i1 < BubbleGame.cellCount; i1++) {
                        BubbleGame.cellValues[i1] = -1;
                        BubbleGame.cellStates[i1] = 0;
                    }

                    BubbleGame.cellPositions = new int[BubbleGame.cellCount][2];
                    BubbleGame.sameColorNeighbors = new int[BubbleGame.cellCount][9];
                    // Positions must exist before neighbours are found, since neighborsOf compares
                    // cell positions.
                    layout(GameUtil.getScreenWidth(), GameUtil.getScreenHeight(), GameUtil.getRootMargin());
                    neighbors = new int[BubbleGame.cellCount][9];

                    for (int i1 = 0; i1 < neighbors.length; i1++) {
                        neighbors[i1] = neighborsOf(i1);
                    }

                    // Starting bubbles go only into the rings named by startRings for this
                    // difficulty.
                    int firstCell = rowStart(startRings[difficulty][0]);
                    // Random cells are drawn between firstCell and lastCell inclusive, so all
                    // starting bubbles stay within the startRings span.
                    int lastCell = rowEnd(startRings[difficulty][startRings[difficulty].length - 1]);

                    // Place neighbouring pairs first
                    for (int pairs = startPairCounts[difficulty]; pairs > 0; pairs--) {
                        // The cell draw repeats until it finds an empty cell, and the partner draw
                        // repeats until it picks a neighbour that is empty and inside the span.
                        int color = BubbleGame.randomColor();
                        int rand1 = GameUtil.randomInt(1, 100);
                        int rand2 = GameUtil.randomInt(1, 100);
                        int special1 = 0;
                        int special2 = 0;
                        if (rand1 < specialChances[difficulty]) {
                            special1 = GameUtil.randomInt(3, 9);
                        } else if (rand1 >= specialChances[difficulty] && rand1 < specialChances[difficulty] + highSpecialChances[difficulty]) {
                            special1 = GameUtil.randomInt(10, 15);
                        }

                        if (rand2 < specialChances[difficulty]) {
                            special2 = GameUtil.randomInt(3, 9);
                        } else if (rand2 >= specialChances[difficulty] && rand2 < specialChances[difficulty] + highSpecialChances[difficulty]) {
                            special2 = GameUtil.randomInt(10, 15);
                        }

                        int cell;
                        do {
                            cell = GameUtil.randomInt(firstCell, lastCell);
                        } while (BubbleGame.cellStates[cell] != 0);

                        int[] near = neighborsOf(cell);
                        int pick;
                        do {
                            pick = GameUtil.randomInt(0, near.length - 1);
                        } while (near[pick] == -1 || near[pick] < firstCell || near[pick] > lastCell || BubbleGame.cellStates[near[pick]] != 0);

                        // Values pack colour + power-up × 9; colour 2 with power-up 6 gives 56,
                        // whose colour is 56 % 9 = 2 and whose effect type is 56 / 9 × 9 = 54.
                        BubbleGame.cellValues[cell] = color + special1 * 9;
                        BubbleGame.cellValues[near[pick]] = color + special2 * 9;
                        BubbleGame.cellStates[cell] = 1;
                        BubbleGame.cellStates[near[pick]] = 1;
                        bubblesLeft -= 2;
                    }

                    // Fills single cells until the start count is reached; difficulty 0 adds 30 −
                    // 14 = 16 here.
                    do {
                        int cell = GameUtil.randomInt(firstCell, lastCell);
                        if (BubbleGame.cellStates[cell] == 0) {
                            int color = BubbleGame.randomColor();
                            int roll = GameUtil.randomInt(1, 100);
                            int special = 0;
                            if (roll < specialChances[difficulty]) {
                                special = GameUtil.randomInt(3, 9);
                            } else if (roll >= specialChances[difficulty] && roll < specialChances[difficulty] + highSpecialChances[difficulty]) {
                                special = GameUtil.randomInt(10, 15);
                            }

                            BubbleGame.cellValues[cell] = color + special * 9;
                            BubbleGame.cellStates[cell] = 1;
                            bubblesLeft--;
                        }
                    } while (bubblesLeft > 0);

                    // A fresh game begins with the countdown, and nextPhase matches it so
                    // applyNextState keeps phase 3.
                    if (!resumed) {
                        this.phase = 3;
                        this.nextPhase = this.phase;
                    }

                    this.bubbleTotal = startBubbleCounts[this.difficulty];
                    // Difficulty 0 with a draw of 90 leaves 90 − 30 = 60 bubbles to arrive as
                    // incoming shots.
                    this.remaining = GameUtil.randomInt(totalBubbleRanges[this.difficulty][0], totalBubbleRanges[this.difficulty][1]) - this.bubbleTotal;
                }
                break;
            case 10:
                overlayImage = GameUtil.getImage(126, 25);
                overlayWidth = GameUtil.imageWidth(overlayImage);
                GameUtil.imageHeight(overlayImage);
                break;
            case 16:
                if (mode == 3) {
                    // Only mode 3 restores the player's saved record at this step.
                    GameUtil.loadRecord(2, playerSlot);
                }
                break;
            // Steps with no case still take a call, so loading always takes 21 calls from step 0
            // to the call that finds step 20.
            default:
                break;
        }

        // The final step repeats layout now that the HUD and overlay sizes are known, starts the
        // sound and reports completion with 3.
        if (loadStep == 20) {
            loadStep = 0;
            SoundPlayer.playSound(3, -1);
            layout(GameUtil.getScreenWidth(), GameUtil.getScreenHeight(), GameUtil.getRootMargin());
            skipInput = false;
            pendingKey = -1;
            return 3;
        }

        ++this.loadStep;
        return 2;
    }

    /**
     * Sets the soft keys for the phase being entered; entering phase 0 takes the colour chosen
     * during flight into currentColor. Always returns 5.
     */
    public final int enter() {
        switch (phase) {
            case 0:
                BubbleGame.currentColor = selectedColor;
                GameUtil.setSoftKeys(2, 4);
                break;
            case 1:
                GameUtil.setSoftKeys(2, 4);
                break;
            case 2:
                GameUtil.setSoftKeys(2, 0);
                break;
            case 3:
                selectedColor = 0;
                BubbleGame.currentColor = selectedColor;
                GameUtil.setSoftKeys(2, 0);
                break;
            default:
                break;
        }

        return 5;
    }

    public final int tick() {
        // One key code per tick; auto-aim and the ring shift may overwrite it below before the
        // phase code reads it.
        keyCode = GameUtil.getKeyCode();
        int returnValue = 0;
        // Counts bubbles still in play: with 40 to launch and 25 on the board, hudText shows 65,
        // or 66 while a fired bubble is in the air.
        if (phase == 1) {
            hudText = GameUtil.formatNumber(remaining + bubbleTotal + 1, 3);
        } else {
            hudText = GameUtil.formatNumber(remaining + bubbleTotal, 3);
        }

        // Advance incoming shots; those at the end of their path settle into the board
        for (int i = 0; i < shots.length; i++) {
            if (shots[i][0] != -1) {
                // Path arrays have even length and the index moves by 2, so index ≥ length − 3
                // means the last point; a 10-point path (length 20) settles when the index reaches
                // 18.
                if (shots[i][6] >= shotPaths[i].length - 3) {
                    // Returns the lowest-index cell in state 2 to empty before inserting the
                    // arriving bubble.
                    for (int c = 0; c < BubbleGame.cellStates.length; c++) {
                        if (BubbleGame.cellStates[c] == 2) {
                            BubbleGame.cellStates[c] = 0;
                            break;
                        }
                    }

                    // The arriving bubble takes its target cell, pushing neighbours round the ring
                    // if that cell is taken.
                    insertBubble(shots[i][0], shots[i][5]);
                    shots[i][0] = -1;
                    shots[i][1] = -1;
                    shots[i][2] = -1;
                    shots[i][3] = -1;
                    shots[i][4] = -1;
                    shots[i][5] = -1;
                    shots[i][6] = -1;
                } else {
                    // Advances one x, y point per tick; a delayed shot climbs from −10 to 0 before
                    // it starts.
                    shots[i][6] += 2;
                }
            }
        }

        // Auto-aim replaces every key except pause with −2, turning the aim 5 degrees per tick,
        // and picks a random colour each tick.
        if (autoAim) {
            int angle = BubbleGame.aimRoutes[1][BubbleGame.routeSegment[1]][2];
            if (keyCode != -21) {
                keyCode = -2;
                if (phase == 0) {
                    BubbleGame.currentColor = BubbleGame.randomColor();
                    selectedColor = BubbleGame.currentColor;
                } else if (phase == 1) {
                    selectedColor = BubbleGame.randomColor();
                }

                // Fires by injecting key −20 once the delay has run out in phase 0, unless an
                // angle within 5 degrees either side was already fired at.
                if (autoFireDelay < 0 && phase == 0) {
                    boolean visited = false;
                    for (int a = angle - 5; a <= angle + 5; a++) {
                        if (BubbleGame.queueContains(a, recentAngles)) {
                            visited = true;
                            break;
                        }
                    }

                    if (!visited) {
                        BubbleGame.pushQueue(angle, recentAngles);
                        keyCode = -20;
                        autoFireDelay = GameUtil.randomInt(5, 15);
                    }
                }

                --autoFireDelay;
            }
        }

        // Aim turns in phases 0 and 1; −5 and −2 turn opposite ways, reverse swaps them, and only
        // route 1, the guide, is re-traced, so a bubble in flight keeps its route.
        if (phase == 0 || phase == 1) {
            switch (keyCode) {
                case -5: {
                    int step = doubleTap ? 10 : 5;
                    rotateAim(reverse ? -step : step);
                    traceShot(1, BubbleGame.centerX, BubbleGame.centerY, BubbleGame.aimAngle);
                    break;
                }
                case -2: {
                    int step = doubleTap ? 10 : 5;
                    rotateAim(reverse ? step : -step);
                    traceShot(1, BubbleGame.centerX, BubbleGame.centerY, BubbleGame.aimAngle);
                    break;
                }
                default:
                    break;
            }

            if (pendingKey != -1) {
                pendingKey = -1;
            }
        }

        // Setting won here selects the high-score path in dispose and text 71 in paintFrame.
        if (bubbleTotal <= 0 && remaining <= 0 && phase != 2 && floatingShots == 0 && shiftRow == -1) {
            // The game is won when the board is empty, none remain to launch, no shot is in the
            // air and no ring shift is running.
            won = true;
            nextPhase = 2;
            returnValue = 1;
        }

        switch (phase) {
            case 0: {
                ++elapsed;
                // The shift clock counts only while no pop animation runs; at shiftInterval a
                // shift starts, and advanceRow returning true means ring 0 holds a bubble, which
                // ends the game.
                if (timerActive && BubbleGame.popTimer == 0) {
                    int timer = BubbleGame.shiftTimer + 1;
                    BubbleGame.shiftTimer = timer;
                    if (timer >= BubbleGame.shiftInterval) {
                        // Clears the key so the player cannot fire on the tick a shift begins.
                        keyCode = 0;
                        if (advanceRow()) {
                            nextPhase = 2;
                            returnValue = 1;
                        }

                        // Cells just moved, so route 0 is rebuilt from its current point at the
                        // same angle and its path restarts there.
                        traceShot(0, BubbleGame.pathCoords[BubbleGame.pathIndex], BubbleGame.pathCoords[BubbleGame.pathIndex + 1], BubbleGame.aimRoutes[0][BubbleGame.routeSegment[0]][2]);
                        BubbleGame.pathIndex = 0;
                    }

                    ++waveTimer;
                }

                // Runs one keyframe of any shift in progress each tick until advanceRow sets
                // shiftRow back to −1.
                if ((shiftFrame != -1 || shiftRow != -1) && advanceRow()) {
                    nextPhase = 2;
                    returnValue = 1;
                }

                int interval = waveInterval;
                // With waveInterval 350, slowWaves waits 700 ticks and fastWaves 175.
                if (slowWaves) {
                    interval <<= 1;
                } else if (fastWaves) {
                    interval >>= 1;
                }

                // A wave starts when the interval passes and the outer ring still has a free cell,
                // right after a board clear, or once a timed ring drop has finished; each case
                // needs bubbles left to launch.
                if (waveTimer >= interval && !isRowFull(ringCount - 1) && remaining > 0 || boardCleared && remaining > 0 || rowDropped && rowPending && remaining > 0) {
                    // Find the outermost ring that still holds bubbles
                    int row = ringCount - 1;
                    // Steps inward from the outer ring past empty rings, but never below ring 3.
                    while (true) {
                        boolean empty = true;
                        for (int c = rowStart(row); c <= rowEnd(row); c++) {
                            if (BubbleGame.cellStates[c] == 1) {
                                empty = false;
                            }
                        }

                        if (!empty || row <= 3) {
                            break;
                        }

                        row--;
                    }

                    // Empty cells of that ring add to waveSize, which a forceWave wave keeps as its
                    // size.
                    for (int c = rowStart(row); c <= rowEnd(row); c++) {
                        // isRowFull and this count treat only state 0 as free, so reserved cells
                        // are not counted.
                        if (BubbleGame.cellStates[c] == 0) {
                            ++waveSize;
                        }
                    }

                    // Without forceWave a new wave starts only when none is launching, after a
                    // clear, or after a timed drop; the drop flags are consumed here.
                    if (!forceWave && (waveIndex == -1 || boardCleared || rowDropped && rowPending)) {
                        if (rowDropped && rowPending) {
                            rowDropped = false;
                            rowPending = false;
                        }

                        // A new wave has waveSizeLimits − 1 shots, doubled after a clear and capped by
                        // remaining. Difficulty 0 gives 5, or 10 after a clear.
                        waveSize = waveSizeLimits[difficulty] - 1;
                        // Difficulty 1 gives 8 − 1 = 7 shots, 14 after a clear, then capped by
                        // remaining.
                        waveSize = boardCleared ? waveSize << 1 : waveSize;
                        boardCleared = false;
                        waveSize = waveSize > remaining ? remaining : waveSize;
                        waveIndex = 0;
                    } else if (forceWave) {
                        forceWave = false;
                        // A forced wave keeps the empty-cell count added above, capped by
                        // remaining, and restarts at index 0.
                        waveSize = waveSize > remaining ? remaining : waveSize;
                        waveIndex = 0;
                    }

                    // Restoring the difficulty interval also undoes the short interval set by
                    // power-up 135.
                    waveTimer = 0;
                    waveInterval = waveIntervalSeconds[difficulty] * 14;
                } else if (waveTimer >= waveInterval && remaining > 0) {
                    rowDropped = true;
                    if (advanceRow()) {
                        nextPhase = 2;
                        returnValue = 1;
                    }

                    delayNewShots = true;
                    waveTimer = 0;
                    waveInterval = waveIntervalSeconds[difficulty] * 14;
                }

                // Launches one shot per tick while a wave runs.
                if (waveIndex != -1 && remaining > 0) {
                    // Launch a new shot from a random direction, avoiding near-vertical angles
                    int angle;
                    // Rejects angles 86 to 94 and 266 to 274, keeping the shot's line away from
                    // vertical, where startX − originX, the divisor of the slope, would be zero or
                    // tiny.
                    while ((angle = GameUtil.randomInt(0, 359)) > 85 && angle < 95 || angle > 265 && angle < 275) {
                    }

                    // The shot's line runs through route 0's start point and the off-screen start.
                    int originX = BubbleGame.aimRoutes[0][BubbleGame.routeSegment[0]][0];
                    int originY = BubbleGame.aimRoutes[0][BubbleGame.routeSegment[0]][1];
                    int startX = originX + spawnRadius * GameUtil.cos(angle) / 65670;
                    int startY = originY + spawnRadius * GameUtil.sin(angle) / 65670;
                    // The line is y × 4096 = slope × x + intercept; origin (100, 100) and start
                    // (300, 200) give slope 2048 (0.5) and intercept 204800, and x = 100 then
                    // yields y = 409600 / 4096 = 100.
                    int slope = (startY - originY << 12) / (startX - originX);
                    int intercept = (startY << 12) - slope * startX;

                    // The shot takes the first free slot; remaining and waveIndex still advance
                    // below even when no slot is free.
                    for (int i = 0; i < shots.length; i++) {
                        if (shots[i][0] == -1) {
                            int roll = GameUtil.randomInt(1, 100);
                            int special = 0;
                            if (roll < specialChances[difficulty]) {
                                // Rerolls a 9, so incoming shots never carry type 81.
                                while ((special = GameUtil.randomInt(3, 9)) == 9 || special == 18) {
                                }
                            } else if (roll >= specialChances[difficulty] && roll < specialChances[difficulty] + highSpecialChances[difficulty]) {
                                special = GameUtil.randomInt(10, 15);
                            }

                            shots[i][0] = BubbleGame.randomColor() + special * 9;
                            shots[i][1] = startX;
                            shots[i][2] = startY;
                            shots[i][3] = slope;
                            shots[i][4] = intercept;
                            // findTarget may itself run a ring shift and set the delay and drop
                            // flags.
                            shots[i][5] = findTarget(i);
                            int first = rowStart(rowOf(shots[i][5]));
                            int last = rowEnd(rowOf(shots[i][5]));

                            // Reserves the first empty cell of the target's ring as state 2, so
                            // isRowFull counts it and later shots look elsewhere.
                            for (int c = first; c <= last; c++) {
                                if (BubbleGame.cellStates[c] == 0) {
                                    BubbleGame.cellStates[c] = 2;
                                    break;
                                }
                            }

                            shots[i][6] = 0;
                            computeShotPath(i);
                            break;
                        }
                    }

                    // Shots sitting at index 0, the new one included, are pushed back to −10 so
                    // they wait five ticks.
                    if (delayNewShots) {
                        for (int i = 0; i < shots.length; i++) {
                            if (shots[i][6] == 0) {
                                shots[i][6] = -10;
                            }
                        }

                        delayNewShots = false;
                    }

                    --remaining;
                    ++waveIndex;
                    if (waveIndex == waveSize) {
                        waveIndex = -1;
                    }
                }

                // Colour keys cycle currentColor through 0 to colorCount − 1 with wrap-around,
                // except under auto-aim.
                switch (keyCode) {
                    case -22:
                    case -1:
                        if (!autoAim) {
                            if (BubbleGame.currentColor < BubbleGame.colorCount - 1) {
                                ++BubbleGame.currentColor;
                            } else {
                                BubbleGame.currentColor = 0;
                            }

                            selectedColor = BubbleGame.currentColor;
                        }
                        break;
                    // Firing is refused during a ring shift; otherwise route 0 is traced along the
                    // current aim to fix the target and flight path.
                    case -20:
                        if (shiftRow == -1) {
                            traceShot(0, BubbleGame.centerX, BubbleGame.centerY, BubbleGame.aimAngle);
                            // targetFound records whether route 0 found a target. Without one, the
                            // flight ends without placing the bubble.
                            targetFound = BubbleGame.targetFound;
                            nextPhase = 1;
                            returnValue = 1;
                        }
                        break;
                    case -6:
                        if (!autoAim) {
                            if (BubbleGame.currentColor > 0) {
                                --BubbleGame.currentColor;
                            } else {
                                BubbleGame.currentColor = BubbleGame.colorCount - 1;
                            }

                            selectedColor = BubbleGame.currentColor;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 1: {
                ++elapsed;
                skipInput = false;
                // During flight the colour keys change only selectedColor, which enter applies
                // when phase 0 returns; −6 here has no auto-aim guard.
                switch (keyCode) {
                    case -22:
                    case -1:
                        if (!autoAim) {
                            if (selectedColor < BubbleGame.colorCount - 1) {
                                ++selectedColor;
                            } else {
                                selectedColor = 0;
                            }
                        }
                        break;
                    case -6:
                        if (selectedColor > 0) {
                            --selectedColor;
                        } else {
                            selectedColor = BubbleGame.colorCount - 1;
                        }
                        break;
                    default:
                        break;
                }

                // popTimer counts pop animation ticks. The bubbles are committed on the third
                // tick; if popMatches returns false the count restarts at 1.
                if (BubbleGame.popTimer > 0) {
                    // The third count commits the pop; a false result from popMatches drops the
                    // count back to 1 and the pop is retried.
                    if (++BubbleGame.popTimer > 2) {
                        if (popMatches()) {
                            popupTimer = 0;
                            boolean cleared = true;

                            for (int i = 0; i < BubbleGame.cellCount; i++) {
                                if (BubbleGame.cellStates[i] == 1) {
                                    cleared = false;
                                }
                            }

                            if (cleared) {
                                boardCleared = true;
                            }

                            // The popup is anchored at the cell the fired bubble landed in.
                            shotX = BubbleGame.cellPositions[BubbleGame.targetIndex][0];
                            shotY = BubbleGame.cellPositions[BubbleGame.targetIndex][1];
                            BubbleGame.popTimer = 0;
                            nextPhase = 0;
                            returnValue = 1;
                            break;
                        }

                        BubbleGame.popTimer = 1;
                    }

                    break;
                }

                // Has the flying bubble hit an incoming shot?
                int hitShot = -1;
                // Only live shots whose path index has reached 0 take part in the collision test.
                if (shotPaths != null && shotPaths[0] != null && shots != null) {
                    int px = BubbleGame.pathCoords[BubbleGame.pathIndex];
                    int py = BubbleGame.pathCoords[BubbleGame.pathIndex + 1];

                    for (int i = 0; i < shots.length; ++i) {
                        if (shots[i][0] != -1 && shots[i][6] >= 0) {
                            int sx = shotPaths[i][shots[i][6]];
                            int sy = shotPaths[i][shots[i][6] + 1];
                            BubbleGame.cellDistance(px, py, sx, sy);
                            // A shot closer than one bubble width to the flying bubble collides;
                            // the shot's slot is freed and remaining goes up so it launches again,
                            // and the fired bubble is discarded as phase 0 returns.
                            if (BubbleGame.cellDistance(px, py, sx, sy) < BubbleGame.bubbleGap) {
                                hitShot = i;
                                break;
                            }
                        }
                    }
                }

                // Moves the flying bubble one step along route 0's path before the results are
                // applied; true means the end was reached.
                boolean arrived = BubbleGame.advancePath();
                if (hitShot >= 0) {
                    nextPhase = 0;
                    shots[hitShot][0] = -1;
                    shots[hitShot][1] = -1;
                    shots[hitShot][2] = -1;
                    shots[hitShot][3] = -1;
                    shots[hitShot][4] = -1;
                    shots[hitShot][5] = -1;
                    shots[hitShot][6] = -1;
                    BubbleGame.pathIndex = 0;
                    ++remaining;
                    nextPhase = 0;
                    returnValue = 1;
                    break;
                }

                if (arrived) {
                    if (!targetFound) {
                        nextPhase = 0;
                        returnValue = 1;
                        break;
                    }

                    // The fired bubble lands as a plain colour, never with a power-up.
                    BubbleGame.cellValues[BubbleGame.targetIndex] = BubbleGame.currentColor;
                    BubbleGame.cellStates[BubbleGame.targetIndex] = 1;

                    // Rebuild the same-colour links between neighbouring cells
                    for (int cell = 0; cell < BubbleGame.cellCount; ++cell) {
                        // Clears slots 0 to 7 and the count in slot 8 for every cell before
                        // rebuilding.
                        for (int k = 0; k < 8; ++k) {
                            BubbleGame.sameColorNeighbors[cell][k] = -1;
                            BubbleGame.sameColorNeighbors[cell][8] = 0;
                        }

                        if (BubbleGame.cellStates[cell] == 1) {
                            for (int k = 0; k < neighbors[cell][8]; k++) {
                                // Matches compare value % 9, so power-up bubbles link by colour;
                                // empty neighbours have value −1, whose % 9 is −1 in Java and
                                // never equals a colour, and neighborIndex rejects them too.
                                if (BubbleGame.cellValues[neighbors[cell][k]] % 9 == BubbleGame.cellValues[cell] % 9 && neighborIndex(cell, k) != -1) {
                                    BubbleGame.sameColorNeighbors[cell][BubbleGame.sameColorNeighbors[cell][8]] = neighborIndex(cell, k);
                                    BubbleGame.sameColorNeighbors[cell][8]++;
                                }
                            }
                        }
                    }

                    // When collectMatchGroup returns true, popMatches pops whatever burstQueue
                    // holds, and popTimer 1 starts the count handled at the top of this phase.
                    if (BubbleGame.collectMatchGroup(BubbleGame.targetIndex)) {
                        popMatches();
                        BubbleGame.popTimer = 1;
                    } else {
                        nextPhase = 0;
                        returnValue = 1;

                        // A miss that leaves any bubble in the innermost ring ends the game with
                        // won false, so dispose takes the other result path.
                        for (int c = 0; c <= rowEnd(0); ++c) {
                            // Cells 0 to rowEnd(0) form the innermost ring.
                            if (BubbleGame.cellStates[c] == 1) {
                                nextPhase = 2;
                                returnValue = 1;
                            }
                        }
                    }
                }
                break;
            }
            case 2:
                // Confirm keys return 202 from the result screen.
                skipInput = false;
                switch (keyCode) {
                    case -22:
                    case -20:
                        returnValue = 202;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                ++this.countdownTicks;
                this.skipInput = false;
                this.pendingKey = -1;
                switch (keyCode) {
                    case -22:
                    case -20:
                        // Confirm skips the countdown by jumping past 42, so the check below ends
                        // it on this tick.
                        this.countdownTicks = 43;
                        break;
                    default:
                        break;
                }

                if (this.countdownTicks > 42) {
                    this.countdownTicks = 0;
                    this.nextPhase = 0;
                    returnValue = 1;
                }
                break;
            default:
                break;
        }

        // Run active power-ups; each entry is (type, age, cell)
        if (!BubbleGame.isQueueEmpty(effectQueue)) {
            // Multipliers are reset each tick and re-summed from the active entries; entries
            // marked not kept are left out of the rebuilt queue and end.
            int[] kept = BubbleGame.createQueue();
            BubbleGame.scoreMultiplier = 1;
            BubbleGame.bonusMultiplier = 0;

            while (!BubbleGame.isQueueEmpty(effectQueue)) {
                int type = BubbleGame.popQueue(effectQueue);
                int age = BubbleGame.popQueue(effectQueue);
                int cell = BubbleGame.popQueue(effectQueue);
                boolean keep = true;
                switch (type) {
                // Type 27 pops every occupied cell in the trigger cell's ring on its first tick.
                case 27:
                    if (age == 0) {
                        int first = rowStart(rowOf(cell));
                        int last = rowEnd(rowOf(cell));

                        for (; first <= last; first++) {
                            if (BubbleGame.cellStates[first] == 1 && !BubbleGame.queueContains(first, BubbleGame.burstQueue)) {
                                BubbleGame.burstQueue = BubbleGame.pushQueue(first, BubbleGame.burstQueue);
                            }
                        }

                        // keepCounts stops popMatches from zeroing the pop counts of the sequence
                        // already running.
                        keepCounts = true;
                        popMatches();
                        boolean cleared = true;

                        for (int i = 0; i < BubbleGame.cellCount; i++) {
                            if (BubbleGame.cellStates[i] == 1) {
                                cleared = false;
                            }
                        }

                        if (cleared) {
                            boardCleared = true;
                        }
                    }

                    // Age grows before the test, so an entry is kept with ages 1 to 14 and lives
                    // 15 ticks in all.
                    if (++age > 14) {
                        keep = false;
                    }
                    break;
                case 36:
                    if (age == 0) {
                        // Type 36 pops cells whose top-left corner lies within 3 bubble widths of
                        // the trigger cell's; bubbleGap 16 gives radius 48 and radiusSq 2304.
                        int radius = 3 * BubbleGame.bubbleGap;
                        int radiusSq = radius * radius;

                        for (int i = 0; i < BubbleGame.cellCount; ++i) {
                            if (BubbleGame.cellStates[i] == 1 && !BubbleGame.queueContains(i, BubbleGame.burstQueue)
                                    && (BubbleGame.cellPositions[i][0] - BubbleGame.cellPositions[cell][0]) * (BubbleGame.cellPositions[i][0] - BubbleGame.cellPositions[cell][0])
                                    + (BubbleGame.cellPositions[i][1] - BubbleGame.cellPositions[cell][1]) * (BubbleGame.cellPositions[i][1] - BubbleGame.cellPositions[cell][1]) < radiusSq) {
                                BubbleGame.burstQueue = BubbleGame.pushQueue(i, BubbleGame.burstQueue);
                            }
                        }

                        keepCounts = true;
                        popMatches();
                        boolean cleared = true;

                        for (int i = 0; i < BubbleGame.cellCount; i++) {
                            if (BubbleGame.cellStates[i] == 1) {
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
                case 45:
                    // Type 45 doubles the wave interval for 210 ticks, 15 seconds at the 14 ticks
                    // per second the interval tables use.
                    slowWaves = true;
                    if (++age > 210) {
                        keep = false;
                        slowWaves = false;
                    }
                    break;
                // Types 54, 63 and 72 add 4, 3 and 2. The first active one replaces the base 1 and
                // later ones add, so 54 and 72 together give 4 + 2 = 6. bonusMultiplier only
                // builds after 42 ticks, and activeMultiplierCount counts the active multipliers for
                // drawEffects.
                case 54:
                    // The first tick of each multiplier raises the active count, and expiry lowers
                    // it, so drawEffects knows how many labels to stack.
                    if (age == 0) {
                        activeMultiplierCount++;
                    }

                    if (++age > 280) {
                        keep = false;
                        activeMultiplierCount--;
                        break;
                    }

                    if (age >= 42) {
                        BubbleGame.bonusMultiplier += 4;
                    }

                    if (BubbleGame.scoreMultiplier == 1) {
                        BubbleGame.scoreMultiplier = 4;
                        break;
                    }

                    BubbleGame.scoreMultiplier += 4;
                    break;
                case 63:
                    if (age == 0) {
                        activeMultiplierCount++;
                    }

                    if (++age > 280) {
                        keep = false;
                        activeMultiplierCount--;
                        break;
                    }

                    if (age >= 42) {
                        BubbleGame.bonusMultiplier += 3;
                    }

                    if (BubbleGame.scoreMultiplier == 1) {
                        BubbleGame.scoreMultiplier = 3;
                        break;
                    }

                    BubbleGame.scoreMultiplier += 3;
                    break;
                case 72:
                    if (age == 0) {
                        activeMultiplierCount++;
                    }

                    if (++age > 280) {
                        keep = false;
                        activeMultiplierCount--;
                        break;
                    }

                    if (age >= 42) {
                        BubbleGame.bonusMultiplier += 2;
                    }

                    if (BubbleGame.scoreMultiplier == 1) {
                        BubbleGame.scoreMultiplier = 2;
                        break;
                    }

                    BubbleGame.scoreMultiplier += 2;
                    break;
                case 81:
                    // Types 81 to 126 hold a flag for a fixed life: 420 ticks for long aim, 210
                    // for fast waves and blinking, 140 for reverse and auto-aim, and 70 for hidden
                    // colours.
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
                    reverse = true;
                    if (++age > 140) {
                        keep = false;
                        reverse = false;
                    }
                    break;
                case 108:
                    blinkColors = true;
                    if (++age > 210) {
                        keep = false;
                        blinkColors = false;
                    }
                    break;
                case 117:
                    hiddenColors = true;
                    if (++age > 70) {
                        keep = false;
                        hiddenColors = false;
                    }
                    break;
                case 126:
                    autoAim = true;
                    // Auto-aim starts with an empty angle history and a fresh fire delay.
                    if (age == 0) {
                        recentAngles = BubbleGame.createQueue();
                        autoFireDelay = GameUtil.randomInt(5, 15);
                    }

                    if (++age > 140) {
                        keep = false;
                        autoAim = false;
                        recentAngles = null;
                    }
                    break;
                case 135:
                    if (age == 0) {
                        // Power-up 135 forces a wave: waveInterval 5 lets the wave branch fire
                        // within five ticks, and forceWave keeps the empty-cell count as its size.
                        forceWave = true;
                        waveInterval = 5;
                    }

                    if (++age > 14) {
                        keep = false;
                    }
                    break;
                default:
                    break;
                }

                if (keep) {
                    // Pushes type, age, then cell, keeping the triple order the pops at the top of
                    // this loop expect.
                    kept = BubbleGame.pushQueue(cell, BubbleGame.pushQueue(age, BubbleGame.pushQueue(type, kept)));
                }
            }

            effectQueue = kept;
        }

        // Counts are refreshed after every tick so next tick's win test sees current totals.
        BubbleGame.updateBubbles();
        updateCounts();
        // Pause returns 25 and overrides any other result of this tick.
        if (pauseRequested || keyCode == -21 || keyCode == 6001) {
            SoundPlayer.stop();
            pauseRequested = true;
            returnValue = 25;
        }

        return returnValue;
    }

    public final void paintTransition(Graphics graphics) {
    }

    /**
     * Draws the background, shift animation, phase-specific board and bubble, incoming shots,
     * power-up labels, HUD, and the score popup, in that order.
     */
    public final void paintFrame(Graphics g) {
        GameUtil.fillScreen(g, 0);
        GameUtil.drawImageRotated(g, background, centerX, centerY, 3, 0);
        // During a ring shift the moving bubbles are drawn at the current keyframe. hiddenColors draws
        // them all as colour 8.
        if (shiftFrame != -1) {
            for (int row = 0; row < shiftMoves.length; row++) {
                BubbleGame.drawCell(g, shiftPaths[row][shiftFrame][0], shiftPaths[row][shiftFrame][1], hiddenColors && shiftMoves[row][0] != -1 ? 8 : shiftMoves[row][0], 1, 4);
            }
        }

        switch (phase) {
            case 0:
                drawAimDots(g);
                drawBubbles(g);
                drawCenter(g);
                drawTime(g);
                // In phase 0 the bubble to fire sits at the screen centre.
                BubbleGame.drawCell(g, (screenW >> 1) - (BubbleGame.bubbleGap >> 1), (screenH >> 1) - (BubbleGame.bubbleSpan >> 1), BubbleGame.currentColor, 1, 4);
                break;
            case 1:
                drawAimDots(g);
                drawBubbles(g);
                drawCenter(g);
                drawTime(g);
                // In phase 1 it is drawn at its current point on route 0's path.
                BubbleGame.drawCell(g, BubbleGame.pathCoords[BubbleGame.pathIndex] - (BubbleGame.bubbleGap >> 1), BubbleGame.pathCoords[BubbleGame.pathIndex + 1] - (BubbleGame.bubbleSpan >> 1), BubbleGame.currentColor, 1, 4);
                break;
            case 2: {
                drawBubbles(g);
                drawCenter(g);

                GameUtil.getRightMargin();
                final int x = 2 + GameUtil.getLeftMargin();
                final int y = screenH - (GameUtil.getBottomMargin() + GameUtil.getTopMargin() + font.getHeight()) / 2;

                // Text 71 after a win, 70 otherwise.
                if (won) {
                    // The result line scrolls, its offset cycling through 100 frames.
                    font.drawScrollingText(g, BitmapFont.getText(71), x, y, screenW - (x << 1), font.getHeight(), GameUtil.getFont().stringWidth("    "), MainCanvas.frameCounter % 100, 100, true);
                    break;
                }

                font.drawScrollingText(g, BitmapFont.getText(70), x, y, screenW - (x << 1), font.getHeight(), GameUtil.getFont().stringWidth("    "), MainCanvas.frameCounter % 100, 100, true);
                break;
            }
            case 3: {
                drawAimDots(g);
                drawBubbles(g);
                drawCenter(g);
                drawTime(g);
                BubbleGame.panel.paint(g);
                // Ticks 0 to 13 show 3, 14 to 27 show 2, 28 to 41 show 1, and tick 42 shows 0.
                int digit = 3 - countdownTicks * 3 / 42;
                GameUtil.drawTextImage(g, "" + digit, "0123456789x!", BubbleGame.bonusDigitsImage, countdownX, countdownY);
                break;
            }
            default:
                break;
        }

        for (int row = 0; row < shots.length; row++) {
            if (shots[row][0] != -1) {
                drawShots(g);
            }
        }

        drawEffects(g);
        // Six-digit score, which popMatches caps at 999999.
        GameUtil.drawTextImage(g, GameUtil.formatNumber(BubbleGame.getScore(), 6), "0123456789:/", BubbleGame.scoreDigitsImage, 0, scoreY);
        GameUtil.drawTextImage(g, hudText, "0123456789:/", BubbleGame.scoreDigitsImage, remainingX, scoreY);
        GameUtil.drawImageRotated(g, hudImage, screenW, 0, 24, 0);
        // The popup lives 29 paintFrame calls: drawn plainly for 21, then through drawLabel with
        // the fade growing by lineHeight / 7 per call, then switched off with -1. It advances in
        // paintFrame, not in tick.
        if (popupTimer >= 0) {
            String text = new StringBuffer().append(poppedCount).append("!").toString();
            font.stringWidth(text);
            final int lineHeight = font.getHeight();
            if (popupTimer < 21) {
                GameUtil.drawTextImage(g, text, "0123456789x!", BubbleGame.bonusDigitsImage, shotX - (BubbleGame.bubbleGap >> 1) + 10, shotY - (BubbleGame.bubbleSpan >> 1) + 10);
            } else {
                // With lineHeight 14 the fade reaches (28 − 21) × 14 / 7 = 14 on the last frame.
                int fade = (popupTimer - 21) * lineHeight / 7;
                BubbleGame.drawLabel(g, text, "0123456789x!", BubbleGame.bonusDigitsImage, shotX - (BubbleGame.bubbleGap >> 1) + 10, shotY - (BubbleGame.bubbleSpan >> 1) + 10, fade);
            }

            ++popupTimer;
            if (popupTimer > 28) {
                popupTimer = -1;
            }
        }
    }

    /**
     * Commits the phase tick staged; the resumed flag ends here.
     */
    public final void applyNextState() {
        phase = nextPhase;
        resumed = false;
    }

    /**
     * In phase 2, builds the result text. With won the score goes into the table, and a third
     * line is added for a new high. Images are released in every case.
     */
    public final void dispose() {
        if (phase == 2) {
            // Slot 2 of savedGamePlayer is cleared once the game is over.
            HighScores.savedGamePlayer[2] = -1;

            String[] lines;
            int[] values;

            if (won) {
                boolean newHigh = HighScores.insertScore(2, BubbleGame.getScore(), BubbleGame.selectedGroup);
                if (newHigh) {
                    lines = new String[3];
                } else {
                    lines = new String[] { null, null, "  " };
                }

                // values holds score, totalPopped and elapsed; the other branch passes totalPopped
                // and elapsed.
                values = new int[3];

                // The winning result shows score, total popped and elapsed ticks, and a third line
                // when the score is a new high.
                BubbleGame.resultText = BitmapFont.getText(40);
                lines[0] = font.getString(71);
                lines[1] = font.getString(33);

                if (newHigh) {
                    lines[2] = font.getString(47);
                }

                values[0] = BubbleGame.getScore();
                values[1] = totalPopped;
                values[2] = elapsed;
            } else {
                // The losing result passes only total popped and elapsed ticks.
                lines = new String[1];
                values = new int[2];
                BubbleGame.resultText = BitmapFont.getText(43);
                lines[0] = font.getString(46);
                values[0] = totalPopped;
                values[1] = elapsed;
            }

            BubbleGame.resultText = BubbleGame.formatText(font, BubbleGame.resultText, values, 0, lines, null);
            // A finished game saves record 0, while an unfinished one saves record 2 for the
            // player slot, the same record step 16 loads with mode 3.
            GameUtil.saveRecord(0, 0);
        } else {
            GameUtil.saveRecord(2, playerSlot);
        }

        GameUtil.saveRecord(1, HighScores.currentPlayer);
        pauseRequested = false;
        // Images are dropped and the collector is asked to run, so loadResources must rebuild them
        // before the screen draws again.
        bubbleImages = null;
        background = null;
        hudImage = null;
        overlayImage = null;
        System.gc();
    }

    /**
     * Casts an aim ray from (x, y) at the given angle and stores its end point
     * for the given route; route 0 also picks the target cell and builds the flight path.
     */
    private void traceShot(int route, int x, int y, int angle) {
        // Each trace rebuilds its route as a single segment from (x, y) at the given angle and
        // clears the shared found flag first.
        BubbleGame.targetFound = false;
        BubbleGame.routeSegment[route] = 0;
        BubbleGame.aimRoutes[route] = new int[1][5];
        BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][0] = x;
        BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][1] = y;
        BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][2] = angle;
        pathCells = BubbleGame.createQueue();

        int sx = BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][0];
        int sy = BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][1];
        int sa = BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][2];

        // The probe end lies 13 bubble heights away along −cos, −sin, the same direction
        // drawAimDots follows.
        int tx = sx + BubbleGame.bubbleSpan * 13 * -GameUtil.cos(sa) / 65670;
        int ty = sy + BubbleGame.bubbleSpan * 13 * -GameUtil.sin(sa) / 65670;

        // Walks the line in steps of a third of a bubble width; bubbleSpan 16 gives a probe of 208
        // pixels, and bubbleGap 16 gives steps of 5, so a horizontal probe takes 41 steps.
        int rayStep = BubbleGame.bubbleGap / 3;
        int rayX = sx;
        int rayY = sy;
        int dirX = (tx > sx) ? tx - sx : sx - tx;
        int dirY = (ty > sy) ? ty - sy : sy - ty;
        int stepX = (tx > sx) ? rayStep : -rayStep;
        int stepY = (ty > sy) ? rayStep : -rayStep;
        int errA = dirX - dirY;

        int stepCount = dirX / rayStep;
        int stepCountY = dirY / rayStep;

        if (stepCount < stepCountY) {
            stepCount = stepCountY;
        }

        // Walk the ray and collect every cell it passes plus their neighbours
        for (int index = 0; index < stepCount; index++) {
            // Each cell under the ray and its neighbours are queued once, in the order met, so
            // cells nearer the start are tested first below.
            int b;
            if ((b = cellAt(rayX, rayY)) != -1 && !BubbleGame.queueContains(b, pathCells)) {
                pathCells = BubbleGame.pushQueue(b, pathCells);
                int[] n = neighborsOf(b);

                for (int j = 0; j < n[8]; j++) {
                    if (n[j] != -1 && !BubbleGame.queueContains(n[j], pathCells)) {
                        pathCells = BubbleGame.pushQueue(n[j], pathCells);
                    }
                }
            }

            // Error-term update moves x, y or both by one step, following the steeper axis.
            int errB;
            if ((errB = errA << 1) > -dirY) {
                errA -= dirY;
                rayX += stepX;
            }

            if (errB < dirX) {
                errA += dirX;
                rayY += stepY;
            }
        }

        boolean hit;
        // Pops candidates in queue order; the first occupied one accepted by checkHit for this
        // route becomes the hit, and an empty queue means no hit.
        while (true) {
            if (BubbleGame.isQueueEmpty(pathCells)) {
                hit = false;
                break;
            }

            int b = BubbleGame.popQueue(pathCells);
            // checkHit runs before the state test, so it is called for every candidate, empty ones
            // included.
            boolean inReach = BubbleGame.checkHit(BubbleGame.cellPositions[b][0] + BubbleGame.bubbleGap / 2, BubbleGame.cellPositions[b][1] + BubbleGame.bubbleGap / 2, route);
            if (b == -1 || BubbleGame.cellStates[b] != 1 || !inReach) {
                continue;
            }

            int[] n = neighborsOf(b);
            int targetRow = rowOf(b);
            int ox = BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][0];
            int oy = BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][1];
            int oa = BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][2];
            int sin = GameUtil.sin(oa);
            int cos = GameUtil.cos(oa);
            // The ray's far end lies screenH pixels from the route start.
            int reach = screenH;
            int ex = ox + reach * cos / 65670;
            int ey = oy + reach * sin / 65670;
            rayStartX = ox;
            rayStartY = oy;
            rayEndX = ex;
            rayEndY = ey;

            // Pick the free neighbour closest to the ray
            int bestNeighbor = -1;
            long bestPathCost = -1L;
            int ni = 0;
            // The first non-empty slot seeds the best choice. A later neighbour replaces it only
            // if it is free, lies in the same ring or one ring further in, and
            // BubbleGame.newDis after checkHit is below the stored cost.
            do {
                // The comparison reads BubbleGame.lastDistance while the stored cost is taken from
                // BubbleGame.route0Distance, both read right after the checkHit call.
                if (bestPathCost != -1L || n[ni] == -1) {
                    if (n[ni] != -1 && BubbleGame.cellStates[n[ni]] != 1) {
                        BubbleGame.checkHit(BubbleGame.cellPositions[n[ni]][0] + BubbleGame.bubbleGap / 2, BubbleGame.cellPositions[n[ni]][1] + BubbleGame.bubbleGap / 2, route);
                        int row = rowOf(n[ni]);
                        if (BubbleGame.lastDistance < bestPathCost && (row == targetRow || row == targetRow - 1)) {
                            bestNeighbor = n[ni];
                            bestPathCost = BubbleGame.route0Distance;
                        }
                    }
                } else {
                    bestNeighbor = n[ni];
                    bestPathCost = BubbleGame.route0Distance;
                }

                ni++;
            } while (ni < n[8]);

            if (rayEndX - rayStartX != 0 && rayEndY - rayStartY != 0) {
                // Foot of the perpendicular from the chosen cell onto the ray (fixed point 12 bits)
                int bx = BubbleGame.cellPositions[bestNeighbor][0] + BubbleGame.bubbleGap / 2;
                // The normal slope is −4096² / slope in the same 12-bit format; slope 4096 (45
                // degrees) gives −4096, and solving both lines gives hitX = (by × 4096 − normal ×
                // bx − intercept) / (slope − normal).
                int by = BubbleGame.cellPositions[bestNeighbor][1] + BubbleGame.bubbleGap / 2;
                int slope = (rayEndY - rayStartY << 12) / (rayEndX - rayStartX);
                int intercept = (rayStartY << 12) - slope * rayStartX;
                int normal = -(16777216 / slope);
                BubbleGame.hitX = (-intercept + ((by << 12) - normal * bx)) / (slope - normal);
                BubbleGame.hitY = (slope * BubbleGame.hitX + intercept) / 4096;
            } else if (rayEndX - rayStartX == 0) {
                // A vertical ray puts the hit one bubble above the chosen cell when the angle is
                // exactly 90, otherwise one bubble below.
                BubbleGame.hitX = ox;
                if (oa == 90) {
                    BubbleGame.hitY = BubbleGame.cellPositions[bestNeighbor][1] - BubbleGame.bubbleGap;
                } else {
                    BubbleGame.hitY = BubbleGame.cellPositions[bestNeighbor][1] + BubbleGame.bubbleGap;
                }
            } else if (rayEndY - rayStartY == 0) {
                // A horizontal ray keeps its y and takes the chosen cell's left edge as x.
                BubbleGame.hitY = oy;
                BubbleGame.hitX = BubbleGame.cellPositions[bestNeighbor][0];
            }

            // Only route 0 sets targetIndex: the chosen neighbour if it is free, else a free cell
            // under the hit point; otherwise targetIndex keeps its previous value.
            if (route == 0) {
                if (BubbleGame.cellStates[bestNeighbor] != 1) {
                    BubbleGame.targetIndex = bestNeighbor;
                } else if (cellAt(BubbleGame.hitX, BubbleGame.hitY) != -1 && BubbleGame.cellStates[cellAt(BubbleGame.hitX, BubbleGame.hitY)] != 1) {
                    BubbleGame.targetIndex = cellAt(BubbleGame.hitX, BubbleGame.hitY);
                }
            }

            hit = true;
            break;
        }

        BubbleGame.targetFound = hit;
        int endX;
        int endY;
        if (hit) {
            endX = BubbleGame.hitX;
            endY = BubbleGame.hitY;
        } else {
            // With no hit the route ends along the aim at (screenW / 2 + screenH) >> 1; a 240 ×
            // 320 screen gives (120 + 320) >> 1 = 220 pixels.
            int backupLen = screenW / 2 + screenH >> 1;
            endX = BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][0] + backupLen * -GameUtil.cos(BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][2]) / 65670;
            endY = BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][1] + backupLen * -GameUtil.sin(BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][2]) / 65670;
        }

        // The end point completes the single segment, and the segment counter is set back to 0.
        BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][3] = endX;
        BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][4] = endY;
        BubbleGame.routeSegment[route]++;
        BubbleGame.routeSegment[route] = 0;
        int fromX = BubbleGame.aimRoutes[route][0][0];
        int fromY = BubbleGame.aimRoutes[route][0][1];
        int toX = BubbleGame.aimRoutes[route][0][3];
        int toY = BubbleGame.aimRoutes[route][0][4];
        // Only route 0 gets a flight path; route 1 serves the aim dots and the auto-aim angle.
        if (route == 0) {
            BubbleGame.buildPath(fromX, fromY, toX, toY);
        }
    }

    /**
     * Wraps into 0 to 359: 3 − 5 gives −2, then 358, and 357 + 5 gives 362, then 2.
     */
    private static void rotateAim(int ang) {
        BubbleGame.setAimAngle((BubbleGame.aimAngle + ang > 0 ? BubbleGame.aimAngle + ang : BubbleGame.aimAngle + ang + 360) % 360);
    }

    /**
     * Returns the first cell, by index, whose box from its top-left corner across bubbleGap by
     * bubbleSpan, edges included, contains the point, or −1.
     */
    private static int cellAt(int x, int y) {
        int count = BubbleGame.cellCount;

        for (int i = 0; i < count; i++) {
            if (BubbleGame.cellPositions[i][0] <= x && BubbleGame.cellPositions[i][0] + BubbleGame.bubbleGap >= x && BubbleGame.cellPositions[i][1] <= y && BubbleGame.cellPositions[i][1] + BubbleGame.bubbleSpan >= y) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Cells within 1.5 bubble widths of the given cell; slot 8 holds the count.
     */
    private static int[] neighborsOf(int cell) {
        // Compares top-left corners against (1.5 × bubbleGap)², strictly less; bubbleGap 16 gives
        // a limit of 24² = 576. Matches fill slots in index order with the count in slot 8.
        int[] neighbors = new int[9];
        int r22 = BubbleGame.bubbleGap * 3 / 2;
        int radius = r22 * r22;
        int x1 = BubbleGame.cellPositions[cell][0];
        int y1 = BubbleGame.cellPositions[cell][1];

        for (int i = 0; i < 8; i++) {
            neighbors[i] = -1;
            neighbors[8] = 0;
        }

        for (int i = 0; i < BubbleGame.cellCount; i++) {
            if (i != cell) {
                int x2 = BubbleGame.cellPositions[i][0];
                int y2 = BubbleGame.cellPositions[i][1];
                if (radius > (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) {
                    neighbors[neighbors[8]] = i;
                    neighbors[8]++;
                }
            }
        }

        return neighbors;
    }

    /**
     * Returns slot r of the cell's neighbour list only when that slot holds a cell whose value is
     * not −1, else −1.
     */
    private int neighborIndex(int cell, int r) {
        int neighbor = -1;
        if (neighbors[cell][r] >= 0 && BubbleGame.cellValues[neighbors[cell][r]] != -1) {
            neighbor = neighbors[cell][r];
        }

        return neighbor;
    }

    /**
     * Pops every cell queued in the pop queue, queues the power-ups they carry
     * and adds the score. Returns false if the queue yields no cell.
     */
    private boolean popMatches() {
        // Counts are zeroed at the start of a sequence unless keepCounts is set; keepCounts is
        // consumed either way.
        if (startNewSequence) {
            if (!keepCounts) {
                poppedCount = 0;
                specialPopCount = 0;
                plainPopCount = 0;
            } else {
                keepCounts = false;
            }
            startNewSequence = false;
        }

        while (!BubbleGame.isQueueEmpty(BubbleGame.burstQueue)) {
            int bubbleIndex;
            if ((bubbleIndex = BubbleGame.popQueue(BubbleGame.burstQueue)) == -1) {
                return false;
            }

            int special;
            // value / 9 × 9 keeps only the power-up part; 56 gives 54, and plain colours 0 to 8
            // give 0, so they queue no effect.
            if ((special = BubbleGame.cellValues[bubbleIndex] / 9 * 9) != 0) {
                effectQueue = BubbleGame.pushQueue(special, effectQueue);
                effectQueue = BubbleGame.pushQueue(0, effectQueue);
                effectQueue = BubbleGame.pushQueue(bubbleIndex, effectQueue);
            }

            // State 10 marks the cell as popped for the drawing code.
            BubbleGame.cellStates[bubbleIndex] = 10;
            ++poppedCount;
            // Values above 9 count into specialPopCount, the rest into plainPopCount.
            if (BubbleGame.cellValues[bubbleIndex] > 9) {
                ++specialPopCount;
                continue;
            }

            ++plainPopCount;
        }

        // The whole sequence's counts are added, then the score is capped at six digits.
        totalPopped += plainPopCount + specialPopCount;
        BubbleGame.addScore(specialPopCount, plainPopCount);
        if (BubbleGame.getScore() > 999999) {
            BubbleGame.setScore(999999);
        }
        // The next call starts a new sequence.
        startNewSequence = true;
        return true;
    }

    /**
     * Place a bubble into a cell; if the cell is taken, push the bubbles of its
     * ring towards the nearest free cell.
     */
    private void insertBubble(int bubbleIdx, int cellIndex) {
        // A free target cell simply takes the bubble.
        if (BubbleGame.cellStates[cellIndex] == 0) {
            BubbleGame.cellValues[cellIndex] = bubbleIdx;
            BubbleGame.cellStates[cellIndex] = 1;
            return;
        }

        // A taken cell makes room by shifting bubbles within its own ring toward an empty cell.
        int row = rowOf(cellIndex);
        int start = rowStart(row);
        int end = rowEnd(row);
        int rightIdx = cellIndex;
        int leftIdx = cellIndex;
        int hasSpace = 0;
        int carried = BubbleGame.cellValues[cellIndex];
        int carriedState = BubbleGame.cellStates[cellIndex];

        for (int cur = start; cur <= end; ++cur) {
            if (BubbleGame.cellStates[cur] == 0) {
                ++hasSpace;
            }
        }

        if (hasSpace != 0) {
            // Walks left and right in step round the ring, wrapping at both ends, until either
            // side reaches a cell that is neither occupied nor reserved.
            while ((BubbleGame.cellStates[rightIdx] == 1 || BubbleGame.cellStates[rightIdx] == 2) && (BubbleGame.cellStates[leftIdx] == 1 || BubbleGame.cellStates[leftIdx] == 2)) {
                leftIdx = leftIdx == start ? end : leftIdx - 1;
                rightIdx = rightIdx == end ? start : rightIdx + 1;
            }

            // Shifts toward the right when the right probe found an empty cell, otherwise toward
            // the left.
            int step;
            if (BubbleGame.cellStates[rightIdx] == 0) {
                step = 1;
            } else {
                step = -1;
            }

            // Worked example: inserting at cell 11 with cell 12 empty puts the new bubble in 11,
            // finds 12 free at once, and moves 11's old bubble into 12.
            BubbleGame.cellValues[cellIndex] = bubbleIdx;
            BubbleGame.cellStates[cellIndex] = 1;
            int pos;
            if (step == -1) {
                if (cellIndex == rowStart(row)) {
                    pos = rowEnd(row);
                } else {
                    pos = cellIndex - 1;
                }
            } else if (cellIndex == rowEnd(row)) {
                pos = rowStart(row);
            } else {
                pos = cellIndex + 1;
            }

            // Each occupied cell in the chosen direction passes its content one cell on and picks
            // up the next, until an empty cell receives the last carried bubble.
            while (hasSpace != 0 && BubbleGame.cellStates[pos] != 0) {
                int nextColor = BubbleGame.cellValues[pos];
                int nextState = BubbleGame.cellStates[pos];
                BubbleGame.cellValues[pos] = carried;
                BubbleGame.cellStates[pos] = carriedState;
                carried = nextColor;
                carriedState = nextState;
                if (pos == rowStart(row) && step == -1) {
                    pos = rowEnd(row);
                    continue;
                }

                if (pos == rowEnd(row) && step == 1) {
                    pos = rowStart(row);
                    continue;
                }

                pos += step;
            }

            BubbleGame.cellValues[pos] = carried;
            BubbleGame.cellStates[pos] = carriedState;
            return;
        }

        // With no empty cell in the ring the bubble is not placed, and only the counts are
        // refreshed.
        updateCounts();
    }

    /**
     * Recompute the in-flight shot count and bubbleTotal after any cell change.
     */
    private void updateCounts() {
        // Counts occupied cells for bubbleTotal and live slots for floatingShots.
        int active = 0;

        for (int i = 0; i < BubbleGame.cellCount; i++) {
            if (BubbleGame.cellStates[i] == 1) {
                active++;
            }
        }

        floatingShots = 0;
        for (int i = 0; i < this.shots.length; i++) {
            if (this.shots[i][0] != -1) {
                floatingShots++;
            }
        }

        this.bubbleTotal = active;
    }

    /**
     * Animates the rings moving one step inwards; returns true when a bubble
     * is left in the innermost ring once the shift has finished.
     */
    private boolean advanceRow() {
        // A shift starts at ring 1, since ring 0 has no ring inside it.
        if (shiftRow == -1) {
            shiftRow = 1;
        }

        // Frame −1 means this ring's moves are not planned yet; the plan picks which bubbles drop
        // into ring row − 1 and where.
        if (shiftFrame == -1) {
            shiftPaths = new int[ringSizes[shiftRow]][7][2];
            shiftMoves = new int[ringSizes[shiftRow]][2];

            for (int i = 0; i < shiftMoves.length; i++) {
                shiftMoves[i][0] = -1;
                shiftMoves[i][1] = 0;
            }

            int row = shiftRow;
            if (row != 0) {
                int startNew = rowStart(row);
                int endNew = rowEnd(row);
                int startPrev = rowStart(row - 1);
                int endPrev = rowEnd(row - 1);
                // Lists the occupied cells of the inner ring; filledCount is how many there are.
                int[] boundRows = new int[ringSizes[row - 1]];
                int filledCount = 0;
                int gapCount = 0;
                for (int i = startPrev; i <= endPrev; i++) {
                    boundRows[filledCount] = -1;
                    if (BubbleGame.cellStates[i] != 0 && BubbleGame.cellStates[i] != 2) {
                        boundRows[filledCount] = i;
                        filledCount++;
                    }
                }

                // gapCount counts empty or reserved cells of the outer ring.
                for (int i = startNew; i <= endNew; i++) {
                    if (BubbleGame.cellStates[i] == 0 || BubbleGame.cellStates[i] == 2) {
                        gapCount++;
                    }
                }

                // Bubbles that cannot fit into the inner ring stay where they are
                int newCount = ringSizes[row] - ringSizes[row - 1] + filledCount - gapCount;
                // The number of outer bubbles that stay put: outer 20, inner 15, 10 filled inside
                // and 8 gaps outside give 20 − 15 + 10 − 8 = 7, so 12 − 7 = 5 bubbles move, one
                // per free inner cell.
                if (newCount < 0) {
                    newCount = 0;
                }

                int[] newRows = new int[newCount];
                for (int i = 0; i < newCount; i++) {
                    newRows[i] = -1;
                }

                int picked = 0;
                // Random occupied outer cells are picked, without repeats, until that many are
                // chosen to stay.
                while (picked < newCount) {
                    int col;
                    if (!containsIndex(col = GameUtil.randomInt(startNew, endNew), newRows) && BubbleGame.cellStates[col] != 0 && BubbleGame.cellStates[col] != 2) {
                        newRows[picked] = col;
                        picked++;
                    }
                }

                int j = 0;
                int fillCol = 0;
                // Every other occupied outer cell moves to the proportional inner position:
                // position 10 of 20 onto a ring of 15 gives inner index 15 × 10 / 20 = 7.
                for (int oldCol = startNew; oldCol <= endNew; oldCol++) {
                    if (!containsIndex(oldCol, newRows) && BubbleGame.cellStates[oldCol] != 0 && BubbleGame.cellStates[oldCol] != 2) {
                        int col = ringSizes[row - 1] * fillCol / ringSizes[row] + startPrev;
                        if (col < startPrev) {
                            col += ringSizes[row - 1] + startPrev;
                        } else if (col > endPrev) {
                            col -= ringSizes[row - 1];
                        }

                        // Keyframes 0 and 6 are the old and new cell positions, and frames 1 to 5
                        // lie at k / 7 of the way.
                        shiftPaths[j][0][0] = BubbleGame.cellPositions[oldCol][0];
                        shiftPaths[j][0][1] = BubbleGame.cellPositions[oldCol][1];
                        shiftPaths[j][6][0] = BubbleGame.cellPositions[col][0];
                        shiftPaths[j][6][1] = BubbleGame.cellPositions[col][1];
                        shiftMoves[j][0] = BubbleGame.cellValues[oldCol];
                        shiftMoves[j][1] = col;
                        for (int k = 1; k < 6; k++) {
                            shiftPaths[j][k][0] = shiftPaths[j][0][0] + (shiftPaths[j][6][0] - shiftPaths[j][0][0]) * k / 7;
                            shiftPaths[j][k][1] = shiftPaths[j][0][1] + (shiftPaths[j][6][1] - shiftPaths[j][0][1]) * k / 7;
                        }

                        // The source cell is emptied and marked 2 while its bubble is in transit.
                        BubbleGame.cellValues[oldCol] = -1;
                        BubbleGame.cellStates[oldCol] = 2;
                    }

                    j++;
                    fillCol++;
                }
            }

            shiftFrame = 0;
        }

        // One keyframe per call; paintFrame draws shiftPaths at the current frame.
        shiftFrame++;

        // At frame 6 the moved bubbles are inserted at their destinations, route 0 is re-traced
        // after each, and the next ring outward is prepared.
        if (shiftFrame == 6) {
            shiftRow++;
            shiftFrame = -1;
            for (int k = 0; k < shiftMoves.length; k++) {
                if (shiftMoves[k][0] != -1) {
                    insertBubble(shiftMoves[k][0], shiftMoves[k][1]);
                    traceShot(0, BubbleGame.pathCoords[BubbleGame.pathIndex], BubbleGame.pathCoords[BubbleGame.pathIndex + 1], BubbleGame.aimRoutes[0][BubbleGame.routeSegment[0]][2]);
                    targetFound = BubbleGame.targetFound;
                }
            }

            if (shiftRow < ringCount) {
                shiftPaths = new int[ringSizes[shiftRow]][7][2];
                shiftMoves = new int[ringSizes[shiftRow]][2];
            }
        }

        // After the outer ring the shift ends: the shift clock restarts, a timed drop sets
        // rowPending, and an occupied cell among ring 0's cells 0 to ringSizes[0] − 2 returns
        // true.
        if (shiftRow == ringCount) {
            shiftRow = -1;
            BubbleGame.shiftTimer = 0;
            if (rowDropped) {
                rowPending = true;
            }

            for (int k = 0; k < ringSizes[0] - 1; k++) {
                if (BubbleGame.cellStates[k] == 1) {
                    return true;
                }
            }
        }

        // Each call that does not return true finishes by turning every state-2 cell back to 0,
        // which also drops the reservations made for incoming shots.
        for (int i = 0; i < BubbleGame.cellStates.length; i++) {
            if (BubbleGame.cellStates[i] == 2) {
                BubbleGame.cellStates[i] = 0;
            }
        }

        return false;
    }

    /**
     * Walks cumulative ring sizes: with sizes 15 and 21, cell 20 is not below 15 but is below 36,
     * so it returns ring 1; a cell past the last ring gives −1.
     */
    private int rowOf(int cell) {
        int total = 0;

        for (int row = 0; row <= BubbleGame.gridHeight; row++) {
            if (cell < total) {
                return row - 1;
            }

            if (row != BubbleGame.gridHeight) {
                total += ringSizes[row];
            }
        }

        return -1;
    }

    /**
     * Sum of the sizes of all inner rings; sizes 15 and 21 make ring 1 start at 15 and ring 2 at
     * 36.
     */
    private int rowStart(int row) {
        int idx = 0;
        for (int i = 0; i < row; i++) {
            idx += ringSizes[i];
        }
        return idx;
    }

    /**
     * Last cell of the ring, one before the next ring's first; ring 1 above ends at 35.
     */
    private int rowEnd(int row) {
        return rowStart(row + 1) - 1;
    }

    private static boolean containsIndex(int key, int[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == key) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the cell an incoming shot will land in, scanning rings from the outside in.
     */
    private int findTarget(int shotIndex) {
        // Retries from scratch after a shift frees the outer ring, reading the shot's line each
        // time.
        retry:
        while (true) {
            int slope = shots[shotIndex][3];
            int intercept = shots[shotIndex][4];
            int targetCol = -1;

            for (int row = ringCount - 1; row > 2; row--) {
                // First cell of the ring close enough to the shot's line
                for (int col = rowStart(row); col <= rowEnd(row); col++) {
                    int bx = BubbleGame.cellPositions[col][0] + BubbleGame.bubbleGap / 2;
                    int by = BubbleGame.cellPositions[col][1] + BubbleGame.bubbleSpan / 2;
                    // Uses the point-to-line distance² (m × bx − by + c)² / (1 + m²), with 4096²
                    // as the fixed-point scale; slope 2048 (m = 0.5) truncates the divisor to 1,
                    // and slope 8192 (m = 2) gives 5.
                    int numerator = (slope * bx - (by << 12) + intercept) / 4096;
                    int colLen = numerator * numerator / (1 + slope * slope / 16777216);
                    if (colLen < 0) {
                        colLen = -colLen;
                    }

                    int distSq = (shots[shotIndex][1] - bx) * (shots[shotIndex][1] - bx) + (shots[shotIndex][2] - by) * (shots[shotIndex][2] - by);
                    // The cell must lie within about a bubble height of the line and within
                    // spawnRadius of the shot start. That keeps out cells on the far side of the
                    // centre.
                    if (colLen <= BubbleGame.bubbleSpan * BubbleGame.bubbleSpan + 2 && distSq < spawnRadius * spawnRadius) {
                        // The first close cell in index order becomes this ring's candidate.
                        targetCol = col;
                        break;
                    }
                }

                // A taken or reserved candidate in a full outer ring forces a shift and a retry;
                // in a full inner ring the shot looks one ring further out; otherwise the
                // candidate is returned as it is.
                if (BubbleGame.cellStates[targetCol] == 1 || BubbleGame.cellStates[targetCol] == 2) {
                    if (row == ringCount - 1 && isRowFull(ringCount - 1)) {
                        // Outer ring is full: shift the rings and try again
                        if (advanceRow()) {
                            nextPhase = 2;
                            return 0;
                        }
                        // After a forced shift the next launch is delayed, and the drop flags
                        // start a wave once the shift ends.
                        delayNewShots = true;
                        rowDropped = true;
                        rowPending = true;
                        continue retry;
                    }

                    if (row != ringCount - 1 && isRowFull(row)) {
                        row++;
                        for (int col = rowStart(row); col <= rowEnd(row); col++) {
                            int bx = BubbleGame.cellPositions[col][0] + BubbleGame.bubbleGap / 2;
                            int by = BubbleGame.cellPositions[col][1] + BubbleGame.bubbleSpan / 2;
                            int numerator = (slope * bx - (by << 12) + intercept) / 4096;
                            int colLen = numerator * numerator / (1 + slope * slope / 16777216);
                            if (colLen < 0) {
                                colLen = -colLen;
                            }

                            int distSq = (shots[shotIndex][1] - bx) * (shots[shotIndex][1] - bx) + (shots[shotIndex][2] - by) * (shots[shotIndex][2] - by);
                            if (colLen <= BubbleGame.bubbleSpan * BubbleGame.bubbleSpan + 2 && distSq < spawnRadius * spawnRadius) {
                                return col;
                            }
                        }
                        return targetCol;
                    }

                    return targetCol;
                }

                // An empty candidate is accepted when the ring inside it is full; otherwise the
                // scan goes one ring deeper so shots settle as far in as they can.
                if (BubbleGame.cellStates[targetCol] == 0 && isRowFull(row - 1)) {
                    return targetCol;
                }
            }

            return targetCol;
        }
    }

    /**
     * Builds the straight path of an incoming shot from its start to its target cell.
     */
    private void computeShotPath(int shotIndex) {
        // The path runs from the shot's start to the top-left corner of its target cell.
        int startX = shots[shotIndex][1];
        int startY = shots[shotIndex][2];
        int endX = BubbleGame.cellPositions[shots[shotIndex][5]][0];
        int endY = BubbleGame.cellPositions[shotIndex >= 0 ? shots[shotIndex][5] : 0][1];
        int dx = startX > endX ? startX - endX : endX - startX;
        int dy = startY > endY ? startY - endY : endY - startY;
        int diagRef = GameUtil.approxDistance(BubbleGame.boardWidth, BubbleGame.boardHeight);
        int dist = GameUtil.approxDistance(dx, dy);
        // The point count scales with distance. pathStepCount 15 over a full board diagonal gives
        // 15 points; half the diagonal gives 7.
        int points = BubbleGame.pathStepCount * dist / diagRef;
        // Two ints per point; the first and last pairs are the exact start and end, and the
        // interior points are spaced i / points along the way.
        shotPaths[shotIndex] = new int[points << 1];

        for (int i = 1; i < points - 1; i++) {
            shotPaths[shotIndex][i << 1] = startX > endX ? startX - i * dx / points : startX + i * dx / points;
            shotPaths[shotIndex][(i << 1) + 1] = startY > endY ? startY - i * dy / points : startY + i * dy / points;
        }

        shotPaths[shotIndex][0] = startX;
        shotPaths[shotIndex][1] = startY;
        shotPaths[shotIndex][(points << 1) - 2] = endX;
        shotPaths[shotIndex][(points << 1) - 1] = endY;
    }

    /**
     * Check if no cell of a ring is empty.
     */
    private boolean isRowFull(int row) {
        // Only state 0 counts as free, so reserved and popped cells make a ring count as full.
        boolean full = true;

        for (int col = rowStart(row); col <= rowEnd(row); col++) {
            if (BubbleGame.cellStates[col] == 0) {
                full = false;
            }
        }

        return full;
    }

    /**
     * Every non-empty cell is drawn with its state passed on, so reserved and popped cells get
     * drawCell's treatment for those states.
     */
    private void drawBubbles(Graphics g) {
        int cnt = BubbleGame.cellPositions.length;

        for (int i = 0; i < cnt; i++) {
            if (BubbleGame.cellStates[i] != 0) {
                int color = BubbleGame.cellValues[i];
                // blinkColors draws colour 8 on frames 4 to 7 of every 8.
                if (hiddenColors || blinkColors && (MainCanvas.frameCounter & 7) > 3) {
                    // Colour 8 replaces the real colour while colours are hidden or during the
                    // blink half of the cycle.
                    color = 8;
                }

                BubbleGame.drawCell(g, BubbleGame.cellPositions[i][0], BubbleGame.cellPositions[i][1], color, BubbleGame.cellStates[i], 4);
            }
        }
    }

    private void drawShots(Graphics g) {
        // A shot is drawn only once its path index reaches 0 and its point lies strictly inside
        // the screen.
        for (int i = 0; i < shots.length; i++) {
            if (shots[i][0] != -1 && shots[i][6] >= 0 && shotPaths[i][shots[i][6]] > 0 && shotPaths[i][shots[i][6]] < screenW && shotPaths[i][shots[i][6] + 1] > 0 && shotPaths[i][shots[i][6] + 1] < screenH) {
                BubbleGame.drawCell(g, shotPaths[i][shots[i][6]], shotPaths[i][shots[i][6] + 1], shots[i][0], 1, 4);
            }
        }
    }

    private void drawCenter(Graphics g) {
        GameUtil.drawImageRotated(g, overlayImage, screenW >> 1, screenH >> 1, 3, 0);
    }

    /**
     * Draws the multiplier labels and the icons of freshly started power-ups.
     */
    private void drawEffects(Graphics g) {
        // Reads effectQueue in place as a ring buffer, with the head index in slot 0, the entry
        // count in slot 1 and data wrapping back to slot 2, so the queue is left unchanged.
        if (!BubbleGame.isQueueEmpty(this.effectQueue)) {
            int pos = this.effectQueue[0];
            int read = 0;
            int[] icons = BubbleGame.createQueue();
            int offsetY = GameUtil.imageHeight(BubbleGame.bonusDigitsImage);

            do {
                int multiplier = -1;
                int type = this.effectQueue[pos];
                pos++;
                read++;
                if (pos == this.effectQueue.length) {
                    pos = 2;
                }

                int age = this.effectQueue[pos];
                pos++;
                read++;
                if (pos == this.effectQueue.length) {
                    pos = 2;
                }

                // The third value of each triple, the cell, is skipped.
                pos++;
                read++;
                if (pos == this.effectQueue.length) {
                    pos = 2;
                }

                int icon = 461651651;
                // A power-up's icon shows only for its first 14 ticks.
                boolean show = age < 14;

                switch (type) {
                    case 27:
                        icon = 113;
                        break;
                    case 36:
                        icon = 118;
                        break;
                    case 45:
                        icon = 117;
                        break;
                    // Falls through so 72, 63 and 54 set 2, 3 and 4 and share the label code.
                    case 72:
                        multiplier = 2;
                    case 63:
                        if (multiplier == -1) {
                            multiplier = 3;
                        }
                    case 54:
                        if (multiplier == -1) {
                            multiplier = 4;
                        }
                        icon = 112;
                        // For their first 42 ticks multipliers show separate x-labels stacked
                        // under hudY; with more than one active, each label slides up by (age −
                        // 14) × lineHeight / 28, which is 7 pixels at age 28 with lineHeight 14.
                        if (age < 42) {
                            GameUtil.textImageWidth("x" + multiplier, "0123456789x!", BubbleGame.bonusDigitsImage);
                            int lineHeight = GameUtil.imageHeight(BubbleGame.bonusDigitsImage);
                            int shift = 0;
                            if (offsetY != 0 && age > 14 && activeMultiplierCount != 1) {
                                shift = (age - 14) * lineHeight / 28;
                                GameUtil.drawTextImage(g, "x" + multiplier, "0123456789x!", BubbleGame.bonusDigitsImage, 0, hudY + offsetY - shift);
                            } else if (activeMultiplierCount == 1) {
                                GameUtil.drawTextImage(g, "x" + multiplier, "0123456789x!", BubbleGame.bonusDigitsImage, 0, hudY);
                            } else {
                                GameUtil.drawTextImage(g, "x" + multiplier, "0123456789x!", BubbleGame.bonusDigitsImage, 0, hudY + offsetY);
                            }

                            offsetY += lineHeight - shift;
                        } else {
                            // From tick 42 on, the combined bonusMultiplier label is drawn at hudY
                            // instead.
                            GameUtil.drawTextImage(g, "x" + BubbleGame.bonusMultiplier, "0123456789x!", BubbleGame.bonusDigitsImage, 0, hudY);
                        }
                        break;
                    case 81:
                        icon = 116;
                        break;
                    case 90:
                        icon = 119;
                        break;
                    case 99:
                        icon = 123;
                        break;
                    case 108:
                        icon = 121;
                        break;
                    case 117:
                        icon = 122;
                        break;
                    case 126:
                        icon = 124;
                        break;
                    case 135:
                        icon = 120;
                        break;
                    default:
                        break;
                }

                if (show) {
                    // Stores pairs of type and text id; the frame drawn is type / 9 − 1, so type
                    // 54 uses frame 5.
                    icons = BubbleGame.pushQueue(icon, BubbleGame.pushQueue(type, icons));
                }
            } while (read != this.effectQueue[1]);

            // More than one fresh power-up draws a centred row of icons on a tiled strip; a single
            // one draws its text label beside its icon.
            if (BubbleGame.getQueueSize(icons) > 2) {
                int count = BubbleGame.getQueueSize(icons) / 2;
                int n = 0;
                int left = (screenW - BubbleGame.powerUpIcons.width * count) / 2;
                int top = (screenH - BubbleGame.powerUpIcons.height) / 2;
                BubbleGame.fillTiled(g, BubbleGame.panelTile, left, top, BubbleGame.powerUpIcons.width * count, BubbleGame.powerUpIcons.height);

                while (!BubbleGame.isQueueEmpty(icons)) {
                    int type = BubbleGame.popQueue(icons);
                    BubbleGame.popQueue(icons);
                    int frame = type / 9;
                    int x = left + BubbleGame.powerUpIcons.width * n;
                    BubbleGame.powerUpIcons.drawFrame(g, frame - 1, x, top);
                    n++;
                }
                return;
            }

            if (!BubbleGame.isQueueEmpty(icons)) {
                int type = BubbleGame.popQueue(icons);
                int textId = BubbleGame.popQueue(icons);
                int frame = type / 9;
                int textW = GameUtil.getFont().getTextWidth(textId);
                int left = (screenW - BubbleGame.powerUpIcons.width - textW) / 2;
                int top = (screenH - BubbleGame.powerUpIcons.height) / 2;
                BubbleGame.fillTiled(g, BubbleGame.panelTile, left, top, BubbleGame.powerUpIcons.width + textW, BubbleGame.powerUpIcons.height);
                GameUtil.getFont().drawText(g, textId, left, top, textW, GameUtil.getFont().getHeight(), 0, false);
                BubbleGame.powerUpIcons.drawFrame(g, frame - 1, left + textW, top);
            }
        }
    }

    private void drawAimDots(Graphics g) {
        // longAim lengthens the guide to as many as 100 dots.
        int dotCount = longAim ? 100 : 5;
        // Dots start half the overlay width from the route start and sit 6 pixels apart, stopping
        // past route 1's end; overlayWidth 40 puts the five default dots at 20 to 44 pixels.
        int k = overlayWidth >> 1;
        int angle = BubbleGame.aimRoutes[1][0][2];
        int ax = BubbleGame.aimRoutes[1][0][0];
        int ay = BubbleGame.aimRoutes[1][0][1];
        int maxDistance = BubbleGame.cellDistance(ax, ay, BubbleGame.aimRoutes[1][0][3], BubbleGame.aimRoutes[1][0][4]);

        for (int i = 0; i < dotCount; ++i) {
            int px = ax + k * -GameUtil.cos(angle) / 65670;
            int py = ay + k * -GameUtil.sin(angle) / 65670;
            BubbleGame.fillCircle(g, px, py, 2, 16777215);
            BubbleGame.fillCircle(g, px, py, 1, BubbleGame.COLORS[BubbleGame.currentColor]);
            k += 6;
            if (k > maxDistance) {
                break;
            }
        }
    }

    /**
     * Draws the elapsed tick count as formatted by formatTime, from its fourth character on, at
     * the bottom-left corner.
     */
    private void drawTime(Graphics g) {
        String timeStr;
        GameUtil.drawTextImage(g, (timeStr = GameUtil.formatTime(elapsed)).substring(3, timeStr.length()), "0123456789:/", BubbleGame.scoreDigitsImage, timerX, screenH - GameUtil.imageHeight(BubbleGame.scoreDigitsImage));
    }
}
