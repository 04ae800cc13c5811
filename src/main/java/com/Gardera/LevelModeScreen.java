/*
 * Runs one bubble-shooter level. loadResources builds sprites and state one step per call and
 * finishes by calling layout. After that, tick drives a four-phase state machine (countdown,
 * aiming, shot in flight with popping, end message), and paintFrame draws the board and steps its
 * own animation counters. The board, score, aim routes and flying-bubble path live in static
 * BubbleGame fields that every method here reads and writes. tick only records a new phase in
 * nextPhase and returns 1; applyNextState copies it into phase. traceShot turns an angle into
 * route segments, popMatches and tick's effect queue remove bubbles, save and load share one field
 * order, and dispose stores the round as a result or as a resumable record.
 */
package com.Gardera;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that drives the shared BubbleGame board. Phase 3 counts down, 0 aims, 1 flies the shot
 * and pops matches, and 2 shows the round's end message. tick changes phase only through
 * nextPhase, which applyNextState() applies.
 */
public final class LevelModeScreen implements Screen {

    /**
     * Loading tip text ids. Step 0 of loadResources shows one of them, chosen with
     * GameUtil.randomInt(0, 3).
     */
    private static final int[] tipTextIds = {103, 104, 105, 106};
    /**
     * Scroll period in ticks, indexed by selectedGroup, which must be 0..2.
     */
    private static final int[] scrollPeriods = {322, 322, 322};
    /**
     * Pixels the whole grid has moved down so far. tick adds each descent step to it, layoutGrid
     * adds it to pivotY when cells are placed again, and traceShot subtracts it when it measures
     * the room above a start point for a wall bounce.
     */
    private int scrollY;
    /**
     * Color waiting in the launcher. enter promotes it to BubbleGame.currentColor on a return to
     * phase 0 and draws a replacement, and paintFrame draws it beside the launcher.
     */
    private int nextColor;
    /**
     * Ticks into the current descent window, 1 to 42, or 0 outside it. Slow and fast scroll change
     * speed only while it is exactly 0, and paintFrame uses it, clamped at 0, to animate the chain
     * and the ceiling.
     */
    private int scrollOffset;
    private boolean ready;
    private SpriteSheet hudLabel;
    private int labelX;
    private int labelY;
    /**
     * Wall-flash counter. paintFrame sets it to 1 when phase 1 begins and counts it up to 14, then
     * parks it at -1 until phase 1 ends, so it plays once per shot. The HUD label is hidden while
     * it is 3 to 13.
     */
    private int blinkState;
    private SpriteSheet ceilingSprite;
    private SpriteSheet chainSprite;
    private SpriteSheet reloadSprite;
    private SpriteSheet launcherSprite;
    /**
     * Multiplier on reloadFrame in the launcher-frame formula; load step 14 sets it to 1.
     */
    private int frameStep;
    private int launcherX;
    private int launcherY;
    /**
     * Launcher anchor offsets for the waiting bubble. The anchor 8 pair is its resting spot, and
     * the anchor 7 pair is used when the launcher frame is 6.
     */
    private int nextBubbleEndX;
    private int nextBubbleEndY;
    private int nextBubbleX;
    private int nextBubbleY;
    private SpriteSheet launcherLayout;
    private SpriteSheet pointerSprite;
    private SpriteSheet mascotSprite;
    private SpriteSheet cheerSprite;
    /**
     * Start point of every route traced from the cannon. layout sets it from cannonX/Y plus
     * launcher layout anchor 3.
     */
    private int shooterX;
    private int shooterY;
    private int mascotX;
    private int mascotY;
    private int cheerX;
    private int cheerY;
    /**
     * Color-swap animation counter. enter sets it to 1 when the promoted color has left the board,
     * and paintFrame counts it up to 8 and then hands over to the reload.
     */
    private int colorSwapTimer;
    /**
     * Seven points the current bubble moves through during the firing recoil, indexed by
     * blinkFrame 0 to 6 and built at load step 18.
     */
    private int[][] slotPositions;
    private SpriteSheet popSprite;
    /**
     * Counts ticks in phase 2. paintFrame uses it to time the losing cascade row by row.
     */
    private int animFrame;
    /**
     * Reload animation frame: 0 when idle, 1 to 6 while playing. Firing in phase 0 needs it at 0
     * and reloadRequested false.
     */
    private int reloadFrame;
    /**
     * tick sets it when a shot is finished. The next paintFrame reads it to start the reload and
     * then clears it.
     */
    private boolean reloadRequested;
    /**
     * Highest pointer frame index. Angles 30 to 150 map linearly onto 0 to pointerSpan through
     * (angle - 30) * pointerSpan / 120.
     */
    private int pointerSpan;
    private int pointerFrame;
    private int pointerX;
    private int pointerY;
    /**
     * Recoil shake distance in pixels: one hundredth of the longer screen side.
     */
    private int shakeRange;
    /**
     * Recoil frame: 0 when idle, 1 to 6 after a shot. It selects the mascot frame, the pointer
     * shake and the slotPositions entry.
     */
    private int blinkFrame;
    /**
     * enter sets it on phase 1 so the next paintFrame starts the recoil; that paint clears it at
     * its end.
     */
    private boolean blinkRequested;
    private Image[] images;
    private SpriteSheet frameSprite;
    private int frameOffsetX;
    private int frameOffsetY;
    private int gridOffsetX;
    private int gridOffsetY;
    private BitmapFont font;
    private int screenWidth;
    private int screenHeight;
    /**
     * Current phase: 3 countdown, 0 aiming, 1 shot flying and popping, 2 end message.
     * loadResources, load and applyNextState write it; tick only sets nextPhase.
     */
    private int phase;
    private int nextPhase;
    /**
     * True when loadResources ran with mode 1, so restored state is kept. applyNextState clears
     * it, which lets later color promotions in enter run.
     */
    private boolean resumed;
    private boolean pauseRequested;
    /**
     * Next loadResources step, 0 to 32.
     */
    private int loadStep;
    /**
     * Cells to test for losing their link to the top row during a pop sequence. It is null between
     * sequences, and popMatches treats null as the start of a new sequence.
     */
    private int[] checkQueue;
    /**
     * Player whose resumable record is read at load step 30 and written by dispose.
     */
    private int playerSlot;
    /**
     * Set when step 30 read the stored record. It keeps enter from replacing the restored colors
     * until applyNextState clears it.
     */
    private boolean recordLoaded;
    /**
     * Key read at the start of each tick; auto-aim may zero it.
     */
    private int keyCode;
    /**
     * Previous key and the frame it arrived on, used by onKeyPressed's repeat test.
     */
    private int lastKey;
    private int lastKeyTime;
    private boolean keyRepeating;
    private boolean hintShown;
    private int lastAction;
    /**
     * Countdown ticks in phase 3. When it passes 42, the countdown ends.
     */
    private int countdownTicks;
    private int countdownX;
    private int countdownY;
    /**
     * roundOver with won false is a loss, and paintFrame then shakes and pops the remaining
     * bubbles.
     */
    private boolean roundOver;
    private boolean won;
    /**
     * Index of the last occupied cell, found on each phase 0 tick. Its row, lowestCell / 11,
     * orders the losing cascade.
     */
    private int lowestCell;
    /**
     * Cells collected along the segment being traced, created again for each pass of traceShot's
     * loop.
     */
    private int[] searchQueue;
    /**
     * Level counter position, taken from GameUtil margins in layout.
     */
    private int levelX;
    private int levelY;
    /**
     * Bubbles removed in the current pop sequence, split by value: below 9 counts as plain, 9 or
     * more as special. Both counts go to BubbleGame.addScore and to the combo label.
     */
    private int plainPopCount;
    /**
     * Every bubble removed in the round, reported in the result text.
     */
    private int totalCleared;
    private int specialPopCount;
    /**
     * Combo label frame: -1 when hidden, 0 to 28 while it shows. paintFrame advances it.
     */
    private int popAnim;
    private int popX;
    private int popY;
    /**
     * Left edge of the six score digits at the top right.
     */
    private int hudX;
    private int hudY;
    private int timeX;
    /**
     * Ticks spent in phases 0 and 1, drawn as a time and reported in the result.
     */
    private int tickCount;
    /**
     * Right edge and top of the multiplier labels under the score.
     */
    private int scoreRightX;
    private int scoreTopY;
    // entries are (effect, elapsed ticks, cell) triples
    private int[] effectQueue;
    /**
     * Power-up flags. Each is set while its entry is in effectQueue and cleared when that entry
     * expires: long aim line, fast or slow descent, auto-aim, swapped turn keys, blinking or
     * hidden bubble colors.
     */
    private boolean longAim;
    private boolean fastScroll;
    private boolean slowScroll;
    private boolean autoAim;
    private boolean reversedControls;
    private boolean blinkColors;
    private boolean hiddenColors;
    /**
     * While above 0, tick forces shiftTimer into the descent window at this offset and counts it
     * up, so the grid drops a row at once.
     */
    private int forcedScrollTimer;
    /**
     * Auto-aim sweep direction, +1 or -1 degree per tick.
     */
    private int autoAimStep;
    /**
     * Angles auto-fire has used since auto-aim began, with -1 in empty slots. Auto-fire skips
     * these angles, and recentAngleCount is the next free slot.
     */
    private int[] recentAngles;
    private int recentAngleCount;
    /**
     * Gates the grid descent in tick; it is set true at construction.
     */
    private boolean running = true;

    /**
     * The same key again within 4 frames counts as repeating; tick then doubles the turn step.
     */
    public final void onKeyPressed(int key) {
        // The gap is counted in MainCanvas frames. A press at frame 100 and the same key at frame
        // 103 gives 3, so keyRepeating becomes true and tick turns 6 degrees instead of 3. Another
        // key, or a gap of 4 or more, clears it.
        if (this.lastKey == key && MainCanvas.frameCounter - this.lastKeyTime < 4) {
            this.keyRepeating = true;
        } else {
            this.keyRepeating = false;
        }
        this.lastKey = key;
        this.lastKeyTime = MainCanvas.frameCounter;
    }

    public final void onKeyReleased(int key) {
    }

    /**
     * Recomputes every screen position from the screen size and sprite anchors, moves the grid
     * pivot, places all cells again and retraces the routes that depend on them. It runs at the
     * last load step; the margin argument is not read here.
     */
    public final void layout(int screenWidth, int screenHeight, int margin) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // For a 240 by 320 screen the longer side is 320, so shakeRange is 3 pixels.
        this.shakeRange = (this.screenWidth > this.screenHeight ? this.screenWidth : this.screenHeight) / 100;
        this.frameOffsetX = (this.screenWidth - this.frameSprite.width) / 2;
        this.frameOffsetY = (this.screenHeight - this.frameSprite.height) / 2;
        // The frame sprite is centred. If that would put its anchor 11 above the screen top, the
        // frame moves down so the anchor sits at y 0.
        if (this.frameOffsetY + this.frameSprite.anchors[11][5] < 0) {
            this.frameOffsetY = -this.frameSprite.anchors[11][5];
        }
        this.levelX = GameUtil.getTopMargin();
        this.levelY = GameUtil.getRightMargin();
        // Room for six score digits, matching formatNumber(score, 6) in paintFrame.
        this.hudX = this.screenWidth - GameUtil.getRightMargin() - 6 * GameUtil.textImageWidth("0", "0123456789:/", BubbleGame.scoreDigitsImage);
        this.hudY = GameUtil.getTopMargin();
        this.scoreRightX = this.screenWidth - GameUtil.getRightMargin();
        int fontHeight = GameUtil.imageHeight(BubbleGame.scoreDigitsImage);
        GameUtil.getTopMargin();
        this.scoreTopY = fontHeight + 2;
        int leftMargin = GameUtil.getLeftMargin();
        GameUtil.getRightMargin();
        this.timeX = leftMargin + 2;
        GameUtil.getTopMargin();
        GameUtil.imageHeight(BubbleGame.scoreDigitsImage);
        // The cannon position is frame anchor 6 in screen coordinates.
        BubbleGame.cannonX = this.frameSprite.anchors[6][4] + this.frameOffsetX;
        BubbleGame.cannonY = this.frameSprite.anchors[6][5] + this.frameOffsetY;
        // The previous pivot is kept so the phase 1 case below can move a bubble in flight by the
        // same amount as the grid.
        int oldPivotX = BubbleGame.pivotX;
        int oldPivotY = BubbleGame.pivotY;
        BubbleGame.pivotX = this.frameOffsetX + this.gridOffsetX;
        BubbleGame.pivotY = this.frameOffsetY + this.gridOffsetY;
        // checkHit measures wall distances from areaX, and from areaX + areaW above 90 degrees.
        BubbleGame.areaX = BubbleGame.pivotX;
        BubbleGame.areaY = BubbleGame.pivotY;
        // The shot starts at launcher layout anchor 3 relative to the cannon. It is shifted right
        // by half a bubble width and down by a full bubble width; boardWidth is used for both.
        this.shooterX = BubbleGame.cannonX + this.launcherLayout.anchors[3][4] + BubbleGame.boardWidth / 2;
        this.shooterY = BubbleGame.cannonY + this.launcherLayout.anchors[3][5] + BubbleGame.boardWidth;
        // layoutGrid works from the new pivot plus scrollY, so cells keep the rows they have
        // already descended.
        this.layoutGrid();
        // Phase 1 retraces route 0 from the flying bubble's current path point, shifted by the
        // pivot change, and route 1 from the shooter, then falls into default and returns. Phase 2
        // also returns without tracing. Phases 0 and 3 reach the two traces after the switch.
        switch (this.phase) {
            case 0:
                break;
            case 1:
                this.traceShot(0, BubbleGame.pathCoords[BubbleGame.pathIndex] + (BubbleGame.pivotX - oldPivotX), BubbleGame.pathCoords[BubbleGame.pathIndex + 1] + (BubbleGame.pivotY - oldPivotY), BubbleGame.aimRoutes[0][BubbleGame.routeSegment[0]][2]);
                this.traceShot(1, this.shooterX, this.shooterY, BubbleGame.aimAngle);
                BubbleGame.pathIndex = 0;
            default:
                return;
            case 3: {
                // The countdown panel is a square whose side is a quarter of the shorter screen
                // side, 60 pixels on a 240 by 320 screen, centred on the screen.
                int size = (this.screenWidth > this.screenHeight ? this.screenHeight : this.screenWidth) * 25 / 100;
                // The digit is centred using the width of a single "0", since the countdown shows
                // one digit.
                this.countdownX = (this.screenWidth - GameUtil.textImageWidth("0", "0123456789x!", BubbleGame.bonusDigitsImage)) / 2;
                this.countdownY = (this.screenHeight - GameUtil.imageHeight(BubbleGame.bonusDigitsImage)) / 2;
                BubbleGame.createPanel((this.screenWidth - size) / 2, (this.screenHeight - size) / 2, size, size, false);
                break;
            }
        }
        // Both routes start at the shooter here because no bubble is flying in phase 0 or 3.
        // pathIndex returns to the start of the path that buildPath made for route 0.
        this.traceShot(0, this.shooterX, this.shooterY, BubbleGame.aimAngle);
        this.traceShot(1, this.shooterX, this.shooterY, BubbleGame.aimAngle);
        BubbleGame.pathIndex = 0;
    }

    /**
     * Event 1 only sets pauseRequested. The next tick sees it, stops the sound and returns 25.
     */
    public final void onSuspendResume(int event) {
        if (event == 1) {
            this.pauseRequested = true;
        }
    }

    public final int getRecordId() {
        return 13;
    }

    /**
     * Reads fields in exactly the order save writes them, so a field added to one must be added to
     * the other at the same place. Array lengths are single signed bytes. A count of 0 leaves the
     * current array unchanged. A count above 127 reads back negative, so the allocation throws and
     * load returns false. On any exception, the fields read before it keep their new values.
     */
    public final boolean load(DataInputStream stream) {
        try {
            this.scrollY = stream.readShort();
            this.nextColor = stream.readShort();
            this.scrollOffset = stream.readShort();
            this.ready = stream.readBoolean();
            this.blinkState = stream.readShort();
            this.reloadFrame = stream.readShort();
            this.reloadRequested = stream.readBoolean();
            this.pointerFrame = stream.readShort();
            this.blinkFrame = stream.readShort();
            this.phase = stream.readShort();
            this.nextPhase = stream.readShort();
            byte byteLen;
            if ((byteLen = stream.readByte()) != 0) {
                this.checkQueue = new int[byteLen];
                for (int i = 0; i < this.checkQueue.length; ++i) {
                    this.checkQueue[i] = stream.readShort();
                }
            }
            this.plainPopCount = stream.readShort();
            this.totalCleared = stream.readShort();
            this.specialPopCount = stream.readShort();
            this.tickCount = stream.readShort();
            byte readByte2;
            if ((readByte2 = stream.readByte()) != 0) {
                this.effectQueue = new int[readByte2];
                for (int i2 = 0; i2 < this.effectQueue.length; ++i2) {
                    this.effectQueue[i2] = stream.readShort();
                }
            }
            this.longAim = stream.readBoolean();
            this.fastScroll = stream.readBoolean();
            this.slowScroll = stream.readBoolean();
            this.autoAim = stream.readBoolean();
            this.reversedControls = stream.readBoolean();
            this.blinkColors = stream.readBoolean();
            this.hiddenColors = stream.readBoolean();
            this.forcedScrollTimer = stream.readShort();
            this.autoAimStep = stream.readShort();
            byte readByte3;
            if ((readByte3 = stream.readByte()) != 0) {
                this.recentAngles = new int[readByte3];
                for (int i3 = 0; i3 < this.recentAngles.length; ++i3) {
                    this.recentAngles[i3] = stream.readShort();
                }
            }
            this.recentAngleCount = stream.readShort();
            // Each cell is stored as a short value and a byte state. They fill the first cellCount
            // entries of the existing BubbleGame arrays.
            BubbleGame.cellCount = stream.readByte();
            for (int i4 = 0; i4 < BubbleGame.cellCount; ++i4) {
                BubbleGame.cellValues[i4] = stream.readShort();
                BubbleGame.cellStates[i4] = stream.readByte();
            }
            byte readByte4;
            if ((readByte4 = stream.readByte()) != 0) {
                BubbleGame.colorCounts = new int[readByte4];
                for (int i5 = 0; i5 < BubbleGame.colorCounts.length; ++i5) {
                    BubbleGame.colorCounts[i5] = stream.readByte();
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
            // Only column 0 of each nextRow pair is stored, so column 1 comes back as 0.
            byte readByte5;
            if ((readByte5 = stream.readByte()) != 0) {
                BubbleGame.nextRow = new int[readByte5][2];
                for (int i6 = 0; i6 < BubbleGame.nextRow.length; ++i6) {
                    BubbleGame.nextRow[i6][0] = stream.readByte();
                }
            }
            // These three shorts are the flying bubble's path point and route 0's segment angle as
            // save wrote them. Route 0 is rebuilt from them so a resumed shot continues from where
            // it was.
            short readShort = stream.readShort();
            short readShort2 = stream.readShort();
            short readShort3 = stream.readShort();
            // The aim preview starts from boardX/boardY, set by layout; the shot route uses
            // the point and angle save() wrote last.
            this.traceShot(1, this.shooterX, this.shooterY, BubbleGame.aimAngle);
            this.traceShot(0, readShort, readShort2, readShort3);
            // The pointer follows the restored angle: with pointerSpan 26, angle 90 gives 60 * 26
            // / 120 = 13.
            this.pointerFrame = (BubbleGame.aimAngle - 30) * this.pointerSpan / 120;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Writes each int field as a 16-bit short, so only values from -32768 to 32767 come back
     * unchanged; the score alone is a full int. Null arrays are written as length 0. Returns false
     * if any write or index throws.
     */
    public final boolean save(DataOutputStream ds) {
        try {
            ds.writeShort(this.scrollY);
            ds.writeShort(this.nextColor);
            ds.writeShort(this.scrollOffset);
            ds.writeBoolean(this.ready);
            ds.writeShort(this.blinkState);
            ds.writeShort(this.reloadFrame);
            ds.writeBoolean(this.reloadRequested);
            ds.writeShort(this.pointerFrame);
            ds.writeShort(this.blinkFrame);
            ds.writeShort(this.phase);
            ds.writeShort(this.nextPhase);
            // The length byte keeps only the low 8 bits of the array length, and load reads it
            // back as a signed value.
            if (this.checkQueue == null) {
                ds.writeByte(0);
            } else {
                ds.writeByte(this.checkQueue.length);
                for (int i = 0; i < this.checkQueue.length; ++i) {
                    ds.writeShort(this.checkQueue[i]);
                }
            }
            ds.writeShort(this.plainPopCount);
            ds.writeShort(this.totalCleared);
            ds.writeShort(this.specialPopCount);
            ds.writeShort(this.tickCount);
            if (this.effectQueue == null) {
                ds.writeByte(0);
            } else {
                ds.writeByte(this.effectQueue.length);
                for (int j = 0; j < this.effectQueue.length; ++j) {
                    ds.writeShort(this.effectQueue[j]);
                }
            }
            ds.writeBoolean(this.longAim);
            ds.writeBoolean(this.fastScroll);
            ds.writeBoolean(this.slowScroll);
            ds.writeBoolean(this.autoAim);
            ds.writeBoolean(this.reversedControls);
            ds.writeBoolean(this.blinkColors);
            ds.writeBoolean(this.hiddenColors);
            ds.writeShort(this.forcedScrollTimer);
            ds.writeShort(this.autoAimStep);
            if (this.recentAngles == null) {
                ds.writeByte(0);
            } else {
                ds.writeByte(this.recentAngles.length);
                for (int k = 0; k < this.recentAngles.length; ++k) {
                    ds.writeShort(this.recentAngles[k]);
                }
            }
            ds.writeShort(this.recentAngleCount);
            // cellCount is written as one byte, followed by a short value and a byte state for
            // each cell.
            ds.writeByte(BubbleGame.cellCount);
            for (int l = 0; l < BubbleGame.cellCount; ++l) {
                ds.writeShort(BubbleGame.cellValues[l]);
                ds.writeByte(BubbleGame.cellStates[l]);
            }
            if (BubbleGame.colorCounts == null) {
                ds.writeByte(0);
            } else {
                ds.writeByte(BubbleGame.colorCounts.length);
                for (int index = 0; index < BubbleGame.colorCounts.length; ++index) {
                    ds.writeByte(BubbleGame.colorCounts[index]);
                }
            }
            ds.writeInt(BubbleGame.getScore());
            ds.writeShort(BubbleGame.scoreMultiplier);
            ds.writeShort(BubbleGame.bonusMultiplier);
            ds.writeShort(BubbleGame.shiftInterval);
            ds.writeShort(BubbleGame.shiftTimer);
            ds.writeShort(BubbleGame.popTimer);
            ds.writeShort(BubbleGame.aimAngle);
            ds.writeShort(BubbleGame.currentColor);
            if (BubbleGame.nextRow == null) {
                ds.writeByte(0);
            } else {
                ds.writeByte(BubbleGame.nextRow.length);
                for (int n2 = 0; n2 < BubbleGame.nextRow.length; ++n2) {
                    ds.writeByte(BubbleGame.nextRow[n2][0]);
                }
            }
            // Stores the flying bubble's current path point and the angle of route 0's current
            // segment, which is all load needs to trace route 0 again.
            int pathX = BubbleGame.pathCoords[BubbleGame.pathIndex];
            int pathY = BubbleGame.pathCoords[BubbleGame.pathIndex + 1];
            int angle = BubbleGame.aimRoutes[0][BubbleGame.routeSegment[0]][2];
            ds.writeShort(pathX);
            ds.writeShort(pathY);
            ds.writeShort(angle);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Loads one step per call and returns 2 until step 32, then returns 3 and resets loadStep so
     * the next entry starts over. Only even steps do work. Later steps read sprites made earlier:
     * frameSprite (8) before 12 and 14, launcherLayout (18) before 20, 22 and 26, pointerSprite (24)
     * before 26. Mode 1 keeps restored state; mode 3 reads the stored record at step 30.
     */
    public final int loadResources(int mode) {
        GameUtil.useRootViewport(0);
        // resumed also skips the level load at step 2 and the pointer reset at step 26.
        this.resumed = mode == 1;
        switch (this.loadStep) {
            case 0: {
                GameFlow.showMessage(1, 32, BitmapFont.getText(tipTextIds[GameUtil.randomInt(0, 3)]));
                // Default hit tolerance for checkHit. traceShot lowers and raises it during its
                // searches and always puts it back to 100.
                BubbleGame.hitTolerance = 100;
                this.font = GameUtil.getFont();
                this.pauseRequested = false;
                BubbleGame.pathStepCount = 15;
                this.lastAction = -1;
                this.lowestCell = 88;
                // This screen becomes the active scene, and the current player is recorded in
                // savedGamePlayer[1]. dispose sets that entry to -1 when the round ends.
                HighScores.activeScene = this;
                HighScores.savedGamePlayer[1] = HighScores.currentPlayer;
                this.playerSlot = HighScores.currentPlayer;
                // A fresh start resets scoring, effects, timers and flags; a resumed game keeps
                // the values load restored.
                if (!this.resumed) {
                    this.scrollY = 0;
                    this.animFrame = 0;
                    // effectQueue starts as an empty queue. popMatches later pushes (effect,
                    // elapsed, cell) triples into it.
                    this.effectQueue = BubbleGame.createQueue();
                    BubbleGame.scoreMultiplier = 1;
                    BubbleGame.bonusMultiplier = 0;
                    this.longAim = false;
                    this.fastScroll = false;
                    this.slowScroll = false;
                    this.autoAim = false;
                    this.reversedControls = false;
                    this.blinkColors = false;
                    this.hiddenColors = false;
                    // scrollPeriods gives 322 ticks between descents, read through selectedGroup.
                    BubbleGame.shiftInterval = scrollPeriods[BubbleGame.selectedGroup];
                    this.totalCleared = 0;
                    BubbleGame.shiftTimer = 0;
                    this.popAnim = -1;
                    BubbleGame.setScore(0);
                    // Starting in phase 3 with nextPhase equal to it means the first
                    // applyNextState keeps the countdown.
                    this.phase = 3;
                    this.countdownTicks = 0;
                    this.nextPhase = this.phase;
                    BubbleGame.colorCount = 7;
                    this.tickCount = 0;
                    this.ready = true;
                    this.reloadFrame = 0;
                    this.blinkFrame = 0;
                    this.reloadRequested = false;
                    this.blinkRequested = false;
                    this.forcedScrollTimer = 0;
                    this.autoAimStep = 1;
                    // recentAngles has ten slots, all set to -1 by the loop below, so auto-fire
                    // can use up to ten distinct angles per auto-aim effect.
                    this.recentAngles = new int[10];
                    this.recentAngleCount = 0;
                    this.blinkState = 0;
                    this.roundOver = false;
                    this.won = false;
                    // Mode 2 starts scrollOffset one period below zero. paintFrame treats it as 0, and
                    // speed effects stay off until the first period ends.
                    if (BubbleGame.selectedGroup == 2) {
                        this.scrollOffset = -scrollPeriods[BubbleGame.selectedGroup];
                    } else {
                        this.scrollOffset = 0;
                    }
                    for (int i = 0; i < this.recentAngles.length; i++) {
                        this.recentAngles[i] = -1;
                    }
                    // 90 degrees aims straight up.
                    BubbleGame.setAimAngle(90);
                }
                break;
            }
            case 2:
                BubbleGame.loadSprites(this.resumed);
                // Bubble size comes from frame 0 of bubbles3. boardWidth and boardHeight then
                // scale the grid, the routes and the hit tests.
                BubbleGame.boardWidth = BubbleGame.bubbles3.frameWidth(0);
                BubbleGame.boardHeight = BubbleGame.bubbles3.frameHeight(0);
                if (!this.resumed) {
                    // Only a fresh start loads the level layout; a resumed game keeps the restored
                    // cells.
                    BubbleGame.loadLevel(BubbleGame.selectedLevel);
                }
                // The pivot may not be set yet at this point. layout at step 32 places the cells
                // again from the real pivot.
                this.layoutGrid();
                // The grid is 8 rows of 11 bubbles.
                BubbleGame.gridHeight = 8 * BubbleGame.boardHeight;
                BubbleGame.gridWidth = 11 * BubbleGame.boardWidth;
                // buildPath scales the path length by this area, so it is set before load() traces.
                BubbleGame.areaW = BubbleGame.gridWidth;
                BubbleGame.areaH = BubbleGame.gridHeight;
                if (!this.resumed) {
                    // Draws the current and next colors together, up to 50 times, until both
                    // colors still have bubbles on the board. After 50 tries the last pair is kept
                    // even if one of its colors is absent.
                    int tries = 0;
                    do {
                        BubbleGame.currentColor = BubbleGame.randomColor();
                        this.nextColor = BubbleGame.randomColor();
                        tries++;
                    } while ((BubbleGame.colorCounts[this.nextColor] == 0 || BubbleGame.colorCounts[BubbleGame.currentColor] == 0) && tries < 50);
                }
                break;
            case 4:
                // Six image slots. Steps 4, 6 and 8 fill slots 0, 1 and 5, and frameSprite takes
                // the array at step 8.
                this.images = new Image[6];
                this.images[0] = GameUtil.getImage(82, 20);
                break;
            case 6:
                this.images[1] = GameUtil.getImage(83, 20);
                break;
            case 8:
                this.images[5] = GameUtil.getImage(84, 20);
                this.frameSprite = new SpriteSheet(73, 20);
                this.frameSprite.images = this.images;
                // The grid is centred on frame anchor 8. With that anchor at x 120 and a 16-pixel
                // bubble, gridWidth is 176 and gridOffsetX is 120 - 88 = 32.
                this.gridOffsetX = this.frameSprite.anchors[8][4] - BubbleGame.gridWidth / 2;
                this.gridOffsetY = this.frameSprite.anchors[8][5];
                break;
            case 12:
                this.hudLabel = new SpriteSheet(75, new int[]{86}, 20, true);
                // The label position is relative to the frame; paintFrame adds frameOffsetX/Y.
                this.labelX = this.frameSprite.anchors[7][4];
                this.labelY = this.frameSprite.anchors[7][5];
                break;
            case 14: {
                int[] arrowFrames = {95, 96};
                this.launcherSprite = new SpriteSheet(78, arrowFrames, 20, true);
                this.frameStep = 1;
                // The launcher position is a frame anchor, while the waiting-bubble offsets below
                // are launcher anchors, so paintFrame adds all three.
                this.launcherX = this.frameSprite.anchors[9][4];
                this.launcherY = this.frameSprite.anchors[9][5];
                this.nextBubbleEndX = this.launcherSprite.anchors[7][4];
                this.nextBubbleEndY = this.launcherSprite.anchors[7][5];
                this.nextBubbleX = this.launcherSprite.anchors[8][4];
                this.nextBubbleY = this.launcherSprite.anchors[8][5];
                this.reloadSprite = new SpriteSheet(79, 20);
                break;
            }
            case 16:
                this.ceilingSprite = new SpriteSheet(80, 91, 20);
                this.chainSprite = new SpriteSheet(81, new int[]{92, 93, 94}, 20, true);
                break;
            case 18:
                this.launcherLayout = new SpriteSheet(74, 20);
                this.slotPositions = new int[7][2];
                // Slots 0 and 6 are launcher layout anchors 3 and 1, and slots 1 to 5 lie on the
                // line between them at k/7 of the way. With anchor 3 at x 0 and anchor 1 at x 70,
                // slots 1 to 5 sit at 10, 20, 30, 40 and 50, and slot 6 at 70.
                this.slotPositions[0][0] = this.launcherLayout.anchors[3][4];
                this.slotPositions[0][1] = this.launcherLayout.anchors[3][5];
                this.slotPositions[6][0] = this.launcherLayout.anchors[1][4];
                this.slotPositions[6][1] = this.launcherLayout.anchors[1][5];
                for (int curSlot = 1; curSlot < 6; ++curSlot) {
                    this.slotPositions[curSlot][0] = this.slotPositions[0][0] + (this.slotPositions[6][0] - this.slotPositions[0][0]) * curSlot / 7;
                    this.slotPositions[curSlot][1] = this.slotPositions[0][1] + (this.slotPositions[6][1] - this.slotPositions[0][1]) * curSlot / 7;
                }
                break;
            case 20:
                this.mascotSprite = new SpriteSheet(77, new int[]{87, 88, 89}, 20, true);
                // Mascot and cheer positions are launcher layout anchors, relative to the cannon.
                this.mascotX = this.launcherLayout.anchors[2][4];
                this.mascotY = this.launcherLayout.anchors[2][5];
                break;
            case 22:
                this.cheerSprite = new SpriteSheet(76, 90, 20);
                this.cheerX = this.launcherLayout.anchors[4][4];
                this.cheerY = this.launcherLayout.anchors[4][5];
                break;
            case 24: {
                int[] pointerFrames = {98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115,
                        116, 117, 118, 119, 120, 121, 122, 123, 124};
                // 27 frame ids for the aim pointer, loaded in two calls at steps 24 and 26.
                this.pointerSprite = new SpriteSheet(97, pointerFrames, 21, false);
                this.pointerSprite.loadImages(15);
                break;
            }
            case 26:
                this.pointerSprite.loadImages(15);
                // pointerSpan is the last frame index. A fresh start shows the middle frame, which
                // is the frame that angle 90 maps to.
                this.pointerSpan = this.pointerSprite.count - 1;
                this.pointerX = this.launcherLayout.anchors[0][4];
                this.pointerY = this.launcherLayout.anchors[0][5];
                if (!this.resumed) {
                    this.pointerFrame = this.pointerSpan / 2;
                }
                break;
            case 28:
                this.popSprite = new SpriteSheet(85, 20, 3, 1);
                break;
            case 30:
                // Mode 3 reads resumable record 2 for this player, the record dispose writes when
                // the round is left unfinished.
                if (mode == 3) {
                    GameUtil.loadRecord(2, this.playerSlot);
                    this.recordLoaded = true;
                }
                break;
            default:
                break;
        }
        // The last step resets loadStep for the next entry, starts the sound and runs layout with
        // the real screen size, which places the grid and traces both routes.
        if (this.loadStep == 32) {
            this.loadStep = 0;
            SoundPlayer.playSound(2, -1);
            this.layout(GameUtil.getScreenWidth(), GameUtil.getScreenHeight(), GameUtil.getRootMargin());
            GameUtil.imageWidth(null);
            GameUtil.imageHeight(null);
            BubbleGame.resetScores();
            this.hintShown = false;
            this.lastAction = -1;
            return 3;
        }
        this.loadStep++;
        return 2;
    }

    /**
     * Prepares the phase that applyNextState just set, and always returns 5. In phase 0 it
     * promotes the waiting color to the current one and draws a new waiting color. This is skipped
     * while tickCount is 0, which is the first aim after the countdown because phase 3 does not
     * count ticks. It is also skipped right after a resume or a record load, so restored colors
     * stay.
     */
    public final int enter() {
        switch (this.phase) {
            case 0:
                if (this.tickCount != 0 && !this.resumed && !this.recordLoaded) {
                    BubbleGame.currentColor = this.nextColor;
                    int n = 0;
                    int previousColor = this.nextColor;
                    // If the promoted color has no bubbles left, the 8-frame color swap starts and
                    // up to 30 random draws look for a color still on the board.
                    if (BubbleGame.colorCounts[BubbleGame.currentColor] == 0) {
                        this.colorSwapTimer = 1;
                        do {
                            BubbleGame.currentColor = BubbleGame.randomColor();
                            n++;
                        } while (BubbleGame.colorCounts[BubbleGame.currentColor] == 0 && n < 30);
                    }
                    // Up to 30 draws for a waiting color that is still on the board.
                    int attempts = 0;
                    this.nextColor = -1;
                    do {
                        this.nextColor = BubbleGame.randomColor();
                        attempts++;
                    } while (BubbleGame.colorCounts[this.nextColor] == 0 && attempts < 30);
                    // After 30 draws the scan takes the highest color index from 0 to 6 that has
                    // bubbles left, even when the last draw had found one.
                    if (attempts == 30) {
                        this.nextColor = -1;
                        for (int i = 0; i < 7; i++) {
                            if (BubbleGame.colorCounts[i] != 0) {
                                this.nextColor = i;
                            }
                        }
                    }
                    // If no color is left on the board, both colors fall back to the previous
                    // waiting color.
                    if (this.nextColor == -1) {
                        this.nextColor = previousColor;
                        BubbleGame.currentColor = previousColor;
                    }
                }
                break;
            case 1:
                // Phase 1 asks paintFrame for the firing recoil.
                this.blinkRequested = true;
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
     * Returns 0 to stay and 1 after setting nextPhase, which applyNextState() copies into phase. It returns
     * 102 when fire is pressed on the result message and 25 to leave.
     */
    public final int tick() {
        this.keyCode = GameUtil.getKeyCode();
        int n = 0;
        // Turning also works in phase 1. Only route 1, the preview, is retraced, so the flying
        // shot's route 0 does not change.
        if (this.phase == 0 || this.phase == 1) {
            // Auto-aim swallows the turn and fire keys and sweeps the angle one degree per tick
            // between 30 and 150. The turn-around tests exact equality, so autoAimStep must stay at
            // ±1.
            if (this.autoAim) {
                // Codes -5 and -2 turn the aim, and -22 and -20 fire, as the switches below show.
                if (this.keyCode == -5 || this.keyCode == -2 || this.keyCode == -22 || this.keyCode == -20) {
                    this.keyCode = 0;
                }
                // For example, from 148 with step +1 the sweep reaches 149, then 150 flips the
                // step to -1. On reaching 30 it flips back to +1.
                if ((BubbleGame.aimAngle += this.autoAimStep) == 150) {
                    this.autoAimStep = -1;
                }
                if (BubbleGame.aimAngle == 30) {
                    this.autoAimStep = 1;
                }
                this.pointerFrame = (BubbleGame.aimAngle - 30) * this.pointerSpan / 120;
                this.traceShot(1, this.shooterX, this.shooterY, BubbleGame.aimAngle);
            } else if (this.lastAction != -1) {
                this.lastAction = -1;
            }
            switch (this.keyCode) {
                case -5: {
                    // Each press turns 3 degrees, or 6 while repeating, and reversedControls swaps
                    // the direction. rotateAim refuses a turn that would reach 30 or 150, so at
                    // 147 a 3-degree turn toward 150 leaves the angle at 147.
                    int step = this.keyRepeating ? 6 : 3;
                    this.rotateAim(this.reversedControls ? -step : step);
                    this.traceShot(1, this.shooterX, this.shooterY, BubbleGame.aimAngle);
                    break;
                }
                case -2: {
                    int step = this.keyRepeating ? 6 : 3;
                    this.rotateAim(this.reversedControls ? step : -step);
                    this.traceShot(1, this.shooterX, this.shooterY, BubbleGame.aimAngle);
                    break;
                }
                default:
                    break;
            }
        }
        switch (this.phase) {
            case 0:
                // The soft keys show whether a shot is possible right now.
                if (this.reloadFrame == 0 && !this.reloadRequested) {
                    GameUtil.setSoftKeys(2, 0);
                } else {
                    GameUtil.setSoftKeys(2, -1);
                }
                this.tickCount++;
                // Auto-fire needs a roll above 65 and an angle not yet in recentAngles. After 10 shots
                // the list is full and auto-fire stops until the effect starts again.
                if (this.autoAim) {
                    // Rolls above 65 pass. A shot also needs the reload to be idle and the current
                    // angle not yet used.
                    int randomInt = GameUtil.randomInt(0, 99);
                    int used = 0;
                    for (int k = 0; k < this.recentAngles.length; k++) {
                        if (this.recentAngles[k] == BubbleGame.aimAngle) {
                            used = 1;
                        }
                    }
                    if (randomInt > 65 && this.reloadFrame == 0 && !this.reloadRequested && used == 0 && this.recentAngleCount < this.recentAngles.length) {
                        this.recentAngles[this.recentAngleCount] = BubbleGame.aimAngle;
                        this.recentAngleCount++;
                        // Route 0 is traced at the moment of firing, so the shot follows the route
                        // shown at that angle.
                        this.traceShot(0, this.shooterX, this.shooterY, BubbleGame.aimAngle);
                        this.nextPhase = 1;
                        n = 1;
                    }
                }
                switch (this.keyCode) {
                    case -22:
                    case -20:
                        // Route 0 is retraced on every fire press, but the phase changes only when
                        // the reload is idle. A refused press leaves only a rebuilt route.
                        this.traceShot(0, this.shooterX, this.shooterY, BubbleGame.aimAngle);
                        if (this.reloadFrame == 0 && this.reloadFrame == 0 && !this.reloadRequested) {
                            this.nextPhase = 1;
                            n = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                this.tickCount++;
                this.hintShown = false;
                // popTimer 2 waits and 3 runs popMatches. An unfinished result resets it to 1, so
                // popMatches runs every second frame.
                if (BubbleGame.popTimer > 0) {
                    // The landing sets popTimer to 1. The next tick makes it 2 and waits; the tick
                    // after makes it 3 and calls popMatches. A false result means burst cells were
                    // still being removed, often cells added by effects at the end of the previous
                    // tick, so the count restarts at 1. A true result ends the sequence and shows
                    // the combo label at the landing cell.
                    if (++BubbleGame.popTimer <= 2) {
                        break;
                    }
                    if (!this.popMatches()) {
                        BubbleGame.popTimer = 1;
                        break;
                    }
                    this.popAnim = 0;
                    this.popX = BubbleGame.cellPositions[BubbleGame.targetIndex][0];
                    this.popY = BubbleGame.cellPositions[BubbleGame.targetIndex][1];
                    BubbleGame.popTimer = 0;
                } else {
                    boolean advanced;
                    // The bubble lands only when advancePath returns true and traceShot found a
                    // target for route 0. Otherwise the tick ends here and phase 1 continues.
                    if (!(advanced = BubbleGame.advancePath()) || !BubbleGame.targetFound) {
                        break;
                    }
                    // The bubble becomes a state 1 cell of currentColor, and that color's count
                    // goes up.
                    BubbleGame.cellValues[BubbleGame.targetIndex] = BubbleGame.currentColor;
                    BubbleGame.cellStates[BubbleGame.targetIndex] = 1;
                    BubbleGame.colorCounts[BubbleGame.currentColor]++;
                    // Rebuilds each cell's same-color neighbour list: slots 0 to 3 hold neighbour
                    // indices and slot 8 holds the count. Colors compare modulo 9, so a special
                    // value 12 matches plain color 3. neighborOf(false, ...) returns only state 1
                    // neighbours.
                    for (int i = 0; i < BubbleGame.cellCount; i++) {
                        for (int j = 0; j < 4; j++) {
                            BubbleGame.sameColorNeighbors[i][j] = -1;
                            BubbleGame.sameColorNeighbors[i][8] = 0;
                        }
                        if (BubbleGame.cellStates[i] == 1) {
                            int above = neighborOf(false, i, 2);
                            int below = neighborOf(false, i, 3);
                            int left = neighborOf(false, i, 1);
                            int right = neighborOf(false, i, 0);
                            if (above != -1 && BubbleGame.cellValues[above] % 9 == BubbleGame.cellValues[i] % 9) {
                                BubbleGame.sameColorNeighbors[i][BubbleGame.sameColorNeighbors[i][8]] = above;
                                BubbleGame.sameColorNeighbors[i][8]++;
                            }
                            if (below != -1 && BubbleGame.cellValues[below] % 9 == BubbleGame.cellValues[i] % 9) {
                                BubbleGame.sameColorNeighbors[i][BubbleGame.sameColorNeighbors[i][8]] = below;
                                BubbleGame.sameColorNeighbors[i][8]++;
                            }
                            if (left != -1 && BubbleGame.cellValues[left] % 9 == BubbleGame.cellValues[i] % 9) {
                                BubbleGame.sameColorNeighbors[i][BubbleGame.sameColorNeighbors[i][8]] = left;
                                BubbleGame.sameColorNeighbors[i][8]++;
                            }
                            if (right != -1 && BubbleGame.cellValues[right] % 9 == BubbleGame.cellValues[i] % 9) {
                                BubbleGame.sameColorNeighbors[i][BubbleGame.sameColorNeighbors[i][8]] = right;
                                BubbleGame.sameColorNeighbors[i][8]++;
                            }
                        }
                    }
                    // On a match, popMatches runs at once to remove the burst cells, and popTimer
                    // 1 starts the wait before the detachment check.
                    if (BubbleGame.collectMatchGroup(BubbleGame.targetIndex)) {
                        this.popMatches();
                        BubbleGame.popTimer = 1;
                        break;
                    }
                }
                // Reached when the shot stuck without a match or a pop sequence finished; reloadRequested
                // makes paintFrame play the reload.
                this.nextPhase = 0;
                n = 1;
                this.reloadRequested = true;
                break;
            case 2:
                this.hintShown = false;
                // animFrame advances by one per tick while the result shows.
                this.animFrame++;
                switch (this.keyCode) {
                    case -22:
                    case -20:
                        // 102 tells the caller that fire was pressed on the result message.
                        n = 102;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                this.countdownTicks++;
                this.hintShown = false;
                this.lastAction = -1;
                switch (this.keyCode) {
                    case -22:
                    case -20:
                        // Fire skips the countdown by jumping past 42.
                        this.countdownTicks = 43;
                        break;
                    default:
                        break;
                }
                if (this.countdownTicks > 42) {
                    this.countdownTicks = 0;
                    this.nextPhase = 0;
                    n = 1;
                }
                break;
            default:
                break;
        }
        // The grid descends only in phases 0 and 1 and never during a pop sequence. Slow scroll
        // uses step frameCounter % 2, so the timer advances on every other frame. Fast scroll uses
        // step 2 and wins when both are active. Neither applies inside the descent window, where
        // scrollOffset is not 0.
        if (this.running && this.phase != 2 && this.phase != 3 && BubbleGame.popTimer == 0) {
            int step = 1;
            if (this.slowScroll && this.scrollOffset == 0) {
                step = MainCanvas.frameCounter % 2;
            }
            if (this.fastScroll && this.scrollOffset == 0) {
                step = 2;
            }
            BubbleGame.shiftTimer += step;
            // A forced descent jumps shiftTimer to 42 ticks before the period end, plus the timer.
            // With interval 322 and timer 1 it becomes 281, so scrollOffset is 1 now and the drop
            // finishes 41 ticks later.
            if (this.forcedScrollTimer > 0) {
                BubbleGame.shiftTimer = BubbleGame.shiftInterval - 42 + this.forcedScrollTimer;
                this.forcedScrollTimer++;
            }
            // The last 42 ticks of each period form the descent window: shiftTimer 300 of 322
            // gives scrollOffset 20.
            if (BubbleGame.shiftInterval - BubbleGame.shiftTimer <= 42) {
                this.scrollOffset = BubbleGame.shiftTimer - BubbleGame.shiftInterval + 42;
            }
            if (this.scrollOffset > 0) {
                int length = BubbleGame.cellPositions.length;
                int shift;
                // Each tick moves the cells by the difference of two floored fractions of the
                // bubble height, so 42 steps add up to exactly one height. With height 16 and
                // offset 21, 21 * 16 / 42 = 8 and 20 * 16 / 42 = 7, a 1-pixel move.
                if ((shift = this.scrollOffset * BubbleGame.boardHeight / 42 - (this.scrollOffset - 1) * BubbleGame.boardHeight / 42) > 0) {
                    this.scrollY += shift;
                    for (int l = 0; l < length; l++) {
                        BubbleGame.cellPositions[l][1] += shift;
                    }
                }
            }
            // At the end of the period the window closes and both routes are retraced because the
            // cells have moved: route 0 from the flying bubble's point, route 1 from the shooter.
            // pathIndex restarts on the new path.
            if (BubbleGame.shiftTimer >= BubbleGame.shiftInterval) {
                this.scrollOffset = 0;
                BubbleGame.shiftTimer = 0;
                this.ready = true;
                BubbleGame.shiftInterval = scrollPeriods[BubbleGame.selectedGroup];
                this.forcedScrollTimer = 0;
                this.traceShot(0, BubbleGame.pathCoords[BubbleGame.pathIndex], BubbleGame.pathCoords[BubbleGame.pathIndex + 1], BubbleGame.aimRoutes[0][BubbleGame.routeSegment[0]][2]);
                this.traceShot(1, this.shooterX, this.shooterY, BubbleGame.aimAngle);
                BubbleGame.pathIndex = 0;
            }
        }
        // Each tick drains effectQueue one triple at a time into a new queue, putting back every
        // triple that has not expired with elapsed raised by 1. The multipliers are first set back
        // to their base and then summed again from the active multiplier effects.
        if (!BubbleGame.isQueueEmpty(this.effectQueue)) {
            int[] queue = BubbleGame.createQueue();
            BubbleGame.scoreMultiplier = 1;
            BubbleGame.bonusMultiplier = 0;
            while (!BubbleGame.isQueueEmpty(this.effectQueue)) {
                int effect = BubbleGame.popQueue(this.effectQueue);
                int elapsed = BubbleGame.popQueue(this.effectQueue);
                int cell = BubbleGame.popQueue(this.effectQueue);
                int keep = 1;
                switch (effect) {
                    // Effect codes are multiples of 9 taken from the popped cell's value. On its
                    // first tick, effect 9 queues for bursting every state 1 cell along both the
                    // up-right and down-left diagonals to the grid edge. It passes over empty
                    // cells and skips value 7 and cells already queued. Each queued cell is taken
                    // out of checkQueue, since it will burst.
                    case 9:
                        if (elapsed == 0) {
                            for (int c = neighborOf(true, cell, 97); c != -1; c = neighborOf(true, c, 97)) {
                                if (BubbleGame.cellStates[c] == 1 && BubbleGame.cellValues[c] != 7 && !BubbleGame.queueContains(c, BubbleGame.burstQueue)) {
                                    BubbleGame.burstQueue = BubbleGame.pushQueue(c, BubbleGame.burstQueue);
                                    if (BubbleGame.queueContains(c, this.checkQueue)) {
                                        BubbleGame.removeFromQueue(c, -1, this.checkQueue);
                                    }
                                }
                            }
                            for (int c = neighborOf(true, cell, 98); c != -1; c = neighborOf(true, c, 98)) {
                                if (BubbleGame.cellStates[c] == 1 && BubbleGame.cellValues[c] != 7 && !BubbleGame.queueContains(c, BubbleGame.burstQueue)) {
                                    BubbleGame.burstQueue = BubbleGame.pushQueue(c, BubbleGame.burstQueue);
                                    if (BubbleGame.queueContains(c, this.checkQueue)) {
                                        BubbleGame.removeFromQueue(c, -1, this.checkQueue);
                                    }
                                }
                            }
                        }
                        // A one-shot effect stays for 15 ticks: it is dropped when elapsed reaches
                        // 15. That is long enough for drawEffects, which shows a banner while
                        // elapsed is below 14.
                        if (++elapsed > 14) {
                            keep = 0;
                        }
                        break;
                    // Effect 18 does the same along the up-left and down-right diagonals.
                    case 18:
                        if (elapsed == 0) {
                            for (int c = neighborOf(true, cell, 96); c != -1; c = neighborOf(true, c, 96)) {
                                if (BubbleGame.cellStates[c] == 1 && BubbleGame.cellValues[c] != 7 && !BubbleGame.queueContains(c, BubbleGame.burstQueue)) {
                                    BubbleGame.burstQueue = BubbleGame.pushQueue(c, BubbleGame.burstQueue);
                                    if (BubbleGame.queueContains(c, this.checkQueue)) {
                                        BubbleGame.removeFromQueue(c, -1, this.checkQueue);
                                    }
                                }
                            }
                            for (int c = neighborOf(true, cell, 99); c != -1; c = neighborOf(true, c, 99)) {
                                if (BubbleGame.cellStates[c] == 1 && BubbleGame.cellValues[c] != 7 && !BubbleGame.queueContains(c, BubbleGame.burstQueue)) {
                                    BubbleGame.burstQueue = BubbleGame.pushQueue(c, BubbleGame.burstQueue);
                                    if (BubbleGame.queueContains(c, this.checkQueue)) {
                                        BubbleGame.removeFromQueue(c, -1, this.checkQueue);
                                    }
                                }
                            }
                        }
                        if (++elapsed > 14) {
                            keep = 0;
                        }
                        break;
                    // Effect 27 does the same along the row, first to the right and then to the
                    // left.
                    case 27:
                        if (elapsed == 0) {
                            for (int c = neighborOf(true, cell, 0); c != -1; c = neighborOf(true, c, 0)) {
                                if (BubbleGame.cellStates[c] == 1 && BubbleGame.cellValues[c] != 7 && !BubbleGame.queueContains(c, BubbleGame.burstQueue)) {
                                    BubbleGame.burstQueue = BubbleGame.pushQueue(c, BubbleGame.burstQueue);
                                    if (BubbleGame.queueContains(c, this.checkQueue)) {
                                        BubbleGame.removeFromQueue(c, -1, this.checkQueue);
                                    }
                                }
                            }
                            for (int c = neighborOf(true, cell, 1); c != -1; c = neighborOf(true, c, 1)) {
                                if (BubbleGame.cellStates[c] == 1 && BubbleGame.cellValues[c] != 7 && !BubbleGame.queueContains(c, BubbleGame.burstQueue)) {
                                    BubbleGame.burstQueue = BubbleGame.pushQueue(c, BubbleGame.burstQueue);
                                    if (BubbleGame.queueContains(c, this.checkQueue)) {
                                        BubbleGame.removeFromQueue(c, -1, this.checkQueue);
                                    }
                                }
                            }
                        }
                        if (++elapsed > 14) {
                            keep = 0;
                        }
                        break;
                    // Effect 36 bursts the four orthogonal neighbours and, through each occupied
                    // one, that neighbour's own four neighbours. Cells two steps away are
                    // therefore reached only through a bubble that bursts.
                    case 36:
                        if (elapsed == 0) {
                            for (int dir = 0; dir < 4; dir++) {
                                int near;
                                if ((near = neighborOf(true, cell, dir)) != -1 && BubbleGame.cellStates[near] == 1 && BubbleGame.cellValues[near] != 7
                                        && !BubbleGame.queueContains(near, BubbleGame.burstQueue)) {
                                    BubbleGame.burstQueue = BubbleGame.pushQueue(near, BubbleGame.burstQueue);
                                    if (BubbleGame.queueContains(near, this.checkQueue)) {
                                        BubbleGame.removeFromQueue(near, -1, this.checkQueue);
                                    }
                                    for (int dir2 = 0; dir2 < 4; dir2++) {
                                        int far;
                                        if ((far = neighborOf(true, near, dir2)) != -1 && BubbleGame.cellStates[far] == 1 && BubbleGame.cellValues[far] != 7
                                                && !BubbleGame.queueContains(far, BubbleGame.burstQueue)) {
                                            BubbleGame.burstQueue = BubbleGame.pushQueue(far, BubbleGame.burstQueue);
                                            if (BubbleGame.queueContains(far, this.checkQueue)) {
                                                BubbleGame.removeFromQueue(far, -1, this.checkQueue);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (++elapsed > 14) {
                            keep = 0;
                        }
                        break;
                    // Slow descent for 210 ticks.
                    case 45:
                        this.slowScroll = true;
                        if (++elapsed > 210) {
                            keep = 0;
                            this.slowScroll = false;
                        }
                        break;
                    case 54:
                        if (++elapsed > 280) {
                            keep = 0;
                            break;
                        }
                        // Multiplier effects expire after 280 ticks. Example: an x4 past tick 42
                        // together with an x3 at tick 10 gives scoreMultiplier 7 but
                        // bonusMultiplier 4.
                        if (elapsed >= 42) {
                            BubbleGame.bonusMultiplier += 4;
                        }
                        // Multipliers add up: the first active one replaces the base 1 and later
                        // ones add, so x4 and x2 together give 6. bonusMultiplier counts only
                        // effects past their first 42 ticks.
                        if (BubbleGame.scoreMultiplier == 1) {
                            BubbleGame.scoreMultiplier = 4;
                            break;
                        }
                        BubbleGame.scoreMultiplier += 4;
                        break;
                    case 63:
                        if (++elapsed > 280) {
                            keep = 0;
                            break;
                        }
                        if (elapsed >= 42) {
                            BubbleGame.bonusMultiplier += 3;
                        }
                        if (BubbleGame.scoreMultiplier == 1) {
                            BubbleGame.scoreMultiplier = 3;
                            break;
                        }
                        BubbleGame.scoreMultiplier += 3;
                        break;
                    case 72:
                        if (++elapsed > 280) {
                            keep = 0;
                            break;
                        }
                        if (elapsed >= 42) {
                            BubbleGame.bonusMultiplier += 2;
                        }
                        if (BubbleGame.scoreMultiplier == 1) {
                            BubbleGame.scoreMultiplier = 2;
                            break;
                        }
                        BubbleGame.scoreMultiplier += 2;
                        break;
                    // Long aim for 420 ticks. paintFrame then draws every route segment in full
                    // instead of one short stub.
                    case 81:
                        this.longAim = true;
                        if (++elapsed > 420) {
                            keep = 0;
                            this.longAim = false;
                        }
                        break;
                    // Fast descent for 210 ticks.
                    case 90:
                        this.fastScroll = true;
                        if (++elapsed > 210) {
                            keep = 0;
                            this.fastScroll = false;
                        }
                        break;
                    // Swapped turn keys for 140 ticks.
                    case 99:
                        this.reversedControls = true;
                        if (++elapsed > 140) {
                            keep = 0;
                            this.reversedControls = false;
                        }
                        break;
                    // Blinking bubble colors for 210 ticks.
                    case 108:
                        this.blinkColors = true;
                        if (++elapsed > 210) {
                            keep = 0;
                            this.blinkColors = false;
                        }
                        break;
                    // Hidden bubble colors for 70 ticks.
                    case 117:
                        this.hiddenColors = true;
                        if (++elapsed > 70) {
                            keep = 0;
                            this.hiddenColors = false;
                        }
                        break;
                    // Auto-aim lasts 140 ticks. Its first tick empties recentAngles, so up to ten
                    // new angles can be fired.
                    case 126:
                        if (elapsed == 0) {
                            this.recentAngleCount = 0;
                            for (int r = 0; r < this.recentAngles.length; r++) {
                                this.recentAngles[r] = -1;
                            }
                        }
                        this.autoAim = true;
                        if (++elapsed > 140) {
                            keep = 0;
                            this.autoAim = false;
                        }
                        break;
                    case 135:
                        // The scroll code ran earlier in this tick, so forcedScrollTimer takes effect
                        // on the next tick.
                        if (elapsed == 0) {
                            this.forcedScrollTimer = 1;
                        }
                        if (++elapsed > 14) {
                            keep = 0;
                        }
                        break;
                    default:
                        break;
                }
                // The triple is pushed back as effect, elapsed, cell, the same order in which it
                // is popped.
                if (keep != 0) {
                    queue = BubbleGame.pushQueue(cell, BubbleGame.pushQueue(elapsed, BubbleGame.pushQueue(effect, queue)));
                }
            }
            this.effectQueue = queue;
        }
        // BubbleGame.updateBubbles runs on every tick, whatever the phase.
        BubbleGame.updateBubbles();
        // The end test runs only while aiming. The highest-index occupied cell is the lowest
        // bubble. With none left the board is clear (outcome 1, won). A bubble whose top
        // plus two widths passes half a width above cannonY ends the round as outcome -1.
        if (this.phase == 0) {
            // Scans down from the last cell. lowestCell stops at 0 if nothing above is occupied,
            // and cell 0 then decides between a clear board and a live one.
            this.lowestCell = BubbleGame.cellCount - 1;
            while (this.lowestCell > 0 && BubbleGame.cellStates[this.lowestCell] != 1) {
                this.lowestCell--;
            }
            int outcome;
            if (this.lowestCell == 0 && BubbleGame.cellStates[this.lowestCell] != 1) {
                outcome = 1;
            } else if (BubbleGame.cellPositions[this.lowestCell][1] + (BubbleGame.boardWidth << 1) > BubbleGame.cannonY - BubbleGame.boardWidth / 2) {
                outcome = -1;
            } else {
                outcome = 0;
            }
            // Either end sets nextPhase 2 and returns 1, so dispose later sees phase 2 and builds
            // the summary.
            if (outcome == 1) {
                this.roundOver = true;
                this.won = true;
                this.nextPhase = 2;
                n = 1;
            } else if (outcome == -1) {
                this.roundOver = true;
                this.won = false;
                this.nextPhase = 2;
                n = 1;
            }
        }
        // pauseRequested stays set until dispose() clears it.
        if (this.pauseRequested || this.keyCode == -21 || this.keyCode == 6001) {
            SoundPlayer.stop();
            this.pauseRequested = true;
            n = 25;
        }
        return n;
    }

    public final void paintTransition(Graphics graphics) {
    }

    /**
     * paintFrame advances animations itself (reloadFrame, colorSwapTimer, blinkState, blinkFrame, popAnim) and
     * marks dropping cells as popped. Their pace follows the paint rate.
     */
    public final void paintFrame(Graphics graphics) {
        // The whole screen is filled with one fixed color on every frame.
        GameUtil.fillScreen(graphics, 98504);
        // A finished shot starts the 7-frame reload at reloadFrame 1; reloadRequested is cleared at the end of
        // this paint.
        if (this.reloadRequested) {
            this.reloadFrame = 1;
        }
        // The color swap runs 8 frames with reloadFrame held at 0, then starts the reload.
        if (this.colorSwapTimer > 0) {
            this.colorSwapTimer++;
            this.reloadFrame = 0;
            if (this.colorSwapTimer > 8) {
                this.colorSwapTimer = 0;
                this.reloadFrame = 1;
            }
        }
        // The result phase cancels any swap or reload, so the launcher shows its idle frame.
        if (this.phase == 2) {
            this.colorSwapTimer = 0;
            this.reloadFrame = 0;
        }
        if (this.blinkState == 0 && this.phase == 1) {
            this.blinkState = 1;
        }
        if (this.blinkState == -1 && this.phase != 1) {
            this.blinkState = 0;
        }
        this.frameSprite.drawFrame(graphics, 0, this.frameOffsetX, this.frameOffsetY);
        this.frameSprite.drawFrame(graphics, 1, this.frameOffsetX, this.frameOffsetY);

        // Chains hang from the frame top at anchor 3 down to just above the ceiling. The ceiling
        // sits one ceiling height above the top cell row, so it moves down as the grid descends.
        // Chain segments are spaced at 70% of the chain sprite's height, so they overlap.
        int wallTop = this.frameOffsetY + this.frameSprite.anchors[3][5];
        int wallBottom = BubbleGame.cellPositions[0][1] - this.ceilingSprite.height;
        int segmentHeight = this.chainSprite.height * 70 / 100;
        int segments = (wallBottom - wallTop) / segmentHeight;
        // Chain and ceiling frames change only during the descent window: chains every 2 ticks of
        // scrollOffset, the ceiling every 5. A negative offset counts as 0.
        int scroll = this.scrollOffset < 0 ? 0 : this.scrollOffset;
        if (segments * segmentHeight > wallBottom - wallTop) {
            segments--;
        }
        // At least one segment is drawn even when the ceiling is close to the frame top.
        if (segments <= 0) {
            segments = 1;
        }
        // The two chain ends hang at the x of frame anchors 3 and 4, on top of the ceiling.
        this.chainSprite.drawFrame(graphics, scroll / 2 % (this.chainSprite.count - 1 + 1), this.frameOffsetX + this.frameSprite.anchors[3][4],
                wallBottom - this.chainSprite.height + this.ceilingSprite.height / 2);
        this.chainSprite.drawFrame(graphics, scroll / 2 % (this.chainSprite.count - 1 + 1), this.frameOffsetX + this.frameSprite.anchors[4][4],
                wallBottom - this.chainSprite.height + this.ceilingSprite.height / 2);
        for (int i = segments - 1; i >= 0; i--) {
            int flip = 0;
            // Even segments are drawn with flip 2, so neighbouring links alternate.
            if (i % 2 == 0) {
                flip = 2;
            }
            this.chainSprite.drawFrame(graphics, scroll / 2 % (this.chainSprite.count - 1 + 1), this.frameOffsetX + this.frameSprite.anchors[3][4], wallTop + i * segmentHeight,
                    20, flip);
            this.chainSprite.drawFrame(graphics, scroll / 2 % (this.chainSprite.count - 1 + 1), this.frameOffsetX + this.frameSprite.anchors[4][4], wallTop + i * segmentHeight,
                    20, flip);
        }
        this.ceilingSprite.drawFrame(graphics, scroll / 5 % (this.ceilingSprite.count - 1 + 1), this.frameOffsetX + this.frameSprite.anchors[2][4], wallBottom);
        this.frameSprite.drawFrame(graphics, 5, this.frameOffsetX, this.frameOffsetY);

        // The launcher frame is 0 when idle. During a reload it is reloadFrame * frameStep / 7 +
        // 1, so reloadFrame 3 with frameStep 1 gives 3 / 7 + 1 = 1. The waiting bubble is drawn
        // only for frames 0 and 6.
        int arrowFrame = 0;
        int bubbleX = this.frameOffsetX + this.launcherX + this.nextBubbleX;
        int bubbleY = this.frameOffsetY + this.launcherY + this.nextBubbleY;
        int bubbleColor = this.nextColor;
        if (this.reloadFrame > 0 && (arrowFrame = this.reloadFrame * this.frameStep / 7 + 1) == 6) {
            bubbleX = this.frameOffsetX + this.launcherX + this.nextBubbleEndX;
            bubbleY = this.frameOffsetY + this.launcherY + this.nextBubbleEndY;
        }
        this.launcherSprite.drawFrame(graphics, arrowFrame, this.frameOffsetX + this.launcherX, this.frameOffsetY + this.launcherY);
        if (arrowFrame == 0 || arrowFrame == 6) {
            int currentState = 1;
            // During a color swap, the launcher spot shows the current color in state 10 plus the
            // swap timer instead of the waiting color.
            if (this.colorSwapTimer > 0) {
                bubbleColor = BubbleGame.currentColor;
                currentState = 10 + this.colorSwapTimer;
            }
            BubbleGame.drawCell(graphics, bubbleX, bubbleY, bubbleColor, currentState, 4);
        }
        // The reload plays on paint frames 1 to 6 and ends when it reaches 7.
        if (this.reloadFrame > 0) {
            this.reloadFrame++;
            if (this.reloadFrame >= 7) {
                this.reloadFrame = 0;
            }
        }
        // blinkState counts from 1 to 13. At 14 it parks at -1 while the shot still flies, so it
        // does not restart within the same shot; otherwise it drops to 0.
        if (this.blinkState > 0 && this.blinkState != -1) {
            this.blinkState++;
            if (this.blinkState >= 14) {
                if (this.phase == 1) {
                    this.blinkState = -1;
                } else {
                    this.blinkState = 0;
                }
            }
        }
        // Cleared after use, so each finished shot starts the reload once.
        this.reloadRequested = false;
        if (this.phase != 2) {
            // dotted aim line along the traced route
            int limit = 30 + this.launcherLayout.anchors[3][5] + 4 + BubbleGame.boardWidth;
            int segment = 0;
            int segmentLength;
            for (int drawn = 0; segment < BubbleGame.aimRoutes[1].length && (drawn < limit || this.longAim); drawn += segmentLength, segment++) {
                int angle = BubbleGame.aimRoutes[1][segment][2];
                int startX = BubbleGame.aimRoutes[1][segment][0];
                int startY = BubbleGame.aimRoutes[1][segment][1];
                int remaining = segmentLength = GameUtil.approxDistance(startX - BubbleGame.aimRoutes[1][segment][3], startY - BubbleGame.aimRoutes[1][segment][4]);
                if (this.longAim) {
                    remaining = 100000;
                } else {
                    segmentLength = limit;
                }
                int endX = startX + segmentLength * -GameUtil.cos(angle) / 65670;
                int endY = startY + segmentLength * -GameUtil.sin(angle) / 65670;
                int dx = BubbleGame.absDiff(startX, endX);
                int dy = BubbleGame.absDiff(startY, endY);
                // Dots are about 6 pixels apart: steps is the approximate segment length divided
                // by 6, and dot j sits j / steps of the way along.
                int steps = GameUtil.approxDistance(dx, dy) / 6;
                for (int j = 0; j < steps && 2 * (j + 1) << 1 < remaining; j++) {
                    int dotX = startX > endX ? startX - j * dx / steps : startX + j * dx / steps;
                    int dotY = startY > endY ? startY - j * dy / steps : startY + j * dy / steps;
                    // Each dot is a white disc of radius 2 with a core of radius 1 in the current
                    // bubble's color.
                    BubbleGame.fillCircle(graphics, dotX, dotY, 2, 16777215);
                    BubbleGame.fillCircle(graphics, dotX, dotY, 1, BubbleGame.COLORS[BubbleGame.currentColor]);
                }
            }
        }
        // The flying bubble is drawn inside the cell loop, just before the first cell whose top
        // lies below the bubble's top. Rows above it are drawn under it and rows below over it. If
        // no such cell exists, it is drawn after the loop. It is drawn only in phase 1.
        int length = BubbleGame.cellPositions.length;
        int cursorPending = 1;
        int cursorY = 0;
        if (this.phase != 1) {
            cursorPending = 0;
        }
        if (BubbleGame.pathCoords.length > BubbleGame.pathIndex) {
            cursorY = BubbleGame.pathCoords[BubbleGame.pathIndex + 1] - (BubbleGame.boardHeight >> 1);
        } else {
            cursorPending = 0;
        }
        for (int k = 0; k < length; k++) {
            if (cursorPending != 0 && cursorY < BubbleGame.cellPositions[k][1]) {
                drawFlyingBubble(graphics);
                cursorPending = 0;
            }
            if (BubbleGame.cellStates[k] != 0) {
                int cellType = BubbleGame.cellValues[k];
                // Hidden colors draw every bubble as type 8. Blinking does the same on frames
                // where frameCounter & 7 is 4 to 7, which is half of every 8 frames.
                if (this.hiddenColors || this.blinkColors && (MainCanvas.frameCounter & 7) > 3) {
                    cellType = 8;
                }
                int shakeX = 0;
                int shakeY = 0;
                // After a loss, every bubble jitters by randomInt(0, 2) - 1 pixels on each axis,
                // chosen afresh on each frame.
                if (!this.won && this.roundOver) {
                    shakeX = GameUtil.randomInt(0, 2) - 1;
                    shakeY = GameUtil.randomInt(0, 2) - 1;
                }
                BubbleGame.drawCell(graphics, BubbleGame.cellPositions[k][0] + shakeX, BubbleGame.cellPositions[k][1] + shakeY, cellType, BubbleGame.cellStates[k], 3);
                // Losing cascade by row, with 11 cells per row. A cell r rows above the lowest row
                // shows the pop sprite once animFrame exceeds 2r, and turns into state 10 once
                // animFrame - 8 exceeds 3r. With lowestCell 60 (row 5) and a cell in row 2, r is
                // 3: the sprite starts at animFrame 7 and the cell changes at animFrame 18.
                if (!this.won && this.roundOver && BubbleGame.cellStates[k] == 1 && this.animFrame > this.lowestCell / 11 - k / 11 << 1) {
                    this.popSprite.drawFrame(graphics, this.animFrame % this.popSprite.count, BubbleGame.cellPositions[k][0] + shakeX - (this.popSprite.width - BubbleGame.boardWidth) / 2,
                            BubbleGame.cellPositions[k][1] + shakeY - (this.popSprite.height - BubbleGame.boardHeight) / 2);
                }
                if (!this.won && this.roundOver && BubbleGame.cellStates[k] == 1 && this.animFrame - 8 > (this.lowestCell / 11 - k / 11) * 3) {
                    BubbleGame.cellStates[k] = 10;
                }
            }
        }
        if (cursorPending != 0) {
            drawFlyingBubble(graphics);
        }
        int shakeX = 0;
        int shakeY = 0;
        int mascotFrame = 0;
        // The recoil plays on paint frames 1 to 6, and the mascot frame grows with it: with 3
        // mascot frames, blinkFrame 1 to 3 gives frame 1 and 4 to 6 gives frame 2. The pointer
        // dips by shakeRange and moves sideways away from the aim: left above 100 degrees, right
        // below 80.
        if (this.blinkRequested) {
            this.blinkFrame = 1;
        }
        if (this.blinkFrame > 0) {
            mascotFrame = this.blinkFrame * (this.mascotSprite.count - 1) / 7 + 1;
            shakeY = this.shakeRange;
            if (BubbleGame.aimAngle > 100) {
                shakeX = -this.shakeRange;
            } else if (BubbleGame.aimAngle < 80) {
                shakeX = this.shakeRange;
            }
        }
        this.pointerSprite.drawFrame(graphics, this.pointerFrame, BubbleGame.cannonX + this.pointerX + shakeX, BubbleGame.cannonY + this.pointerY + shakeY);
        this.mascotSprite.drawFrame(graphics, mascotFrame, BubbleGame.cannonX + this.mascotX, BubbleGame.cannonY + this.mascotY);
        // The current bubble sits in the cannon at slotPositions[blinkFrame], so the recoil moves
        // it along the slots. It is not drawn while a shot flies, while a color swap runs, or
        // while the reload bubble is between its first and last positions.
        if ((1 >= this.reloadFrame || this.reloadFrame >= this.reloadSprite.count - 1 << 1) && this.phase != 1 && this.colorSwapTimer == 0) {
            BubbleGame.drawCell(graphics, BubbleGame.cannonX + this.slotPositions[this.blinkFrame][0], BubbleGame.cannonY + this.slotPositions[this.blinkFrame][1],
                    BubbleGame.currentColor, 1, 3);
        }
        this.cheerSprite.drawFrame(graphics, mascotFrame, BubbleGame.cannonX + this.cheerX, BubbleGame.cannonY + this.cheerY);
        if (this.blinkFrame > 0) {
            this.blinkFrame++;
            if (this.blinkFrame >= 7) {
                this.blinkFrame = 0;
            }
        }
        // The subtraction binds before the shift, so the bound is (count-1)*2. The bubble uses
        // reloadSprite anchor reloadFrame/2 - 1, so reloadFrame 4 gives anchor 1.
        if (1 < this.reloadFrame && this.reloadFrame < this.reloadSprite.count - 1 << 1) {
            int step = this.reloadFrame / 2 - 1;
            // The reload bubble's position is a reloadSprite anchor, offset by frame anchor 10 and
            // the frame offset.
            int reloadX = this.frameOffsetX + this.reloadSprite.anchors[step][4] + this.frameSprite.anchors[10][4];
            int reloadY = this.frameOffsetY + this.reloadSprite.anchors[step][5] + this.frameSprite.anchors[10][5];
            int anchor = 5;
            if (step == 3 || step == 4) {
                anchor = 4;
            }
            BubbleGame.drawCell(graphics, reloadX, reloadY, BubbleGame.currentColor, 1, anchor);
        }
        this.blinkRequested = false;
        // The HUD label flips on even frames. It is hidden while blinkState is 3 or more and after
        // a win.
        int labelFlip = 0;
        if (MainCanvas.frameCounter % 2 == 0) {
            labelFlip = 2;
        }
        if (this.blinkState < 3 && !this.won) {
            this.hudLabel.drawFrame(graphics, 0, this.frameOffsetX + this.labelX, this.frameOffsetY + this.labelY, 20, labelFlip);
        }
        // The score is drawn as six digits at hudX/hudY.
        GameUtil.drawTextImage(graphics, GameUtil.formatNumber(BubbleGame.getScore(), 6), "0123456789:/", BubbleGame.scoreDigitsImage, this.hudX, this.hudY);
        if (this.phase != 2) {
            String formatTime;
            // The formatted time is drawn without its first three characters, at the bottom left.
            GameUtil.drawTextImage(graphics, (formatTime = GameUtil.formatTime(this.tickCount)).substring(3, formatTime.length()), "0123456789:/",
                    BubbleGame.scoreDigitsImage, this.timeX, this.screenHeight - GameUtil.imageHeight(BubbleGame.scoreDigitsImage));
        }
        // Combo label: the total popped count followed by "!" at the landing cell. It stays still
        // for popAnim 0 to 20, then rises over frames 21 to 28 by textHeight / 7 per frame, up to
        // one full text height; with a 14-pixel font, popAnim 24 rises 6 pixels. At 29 it is
        // hidden again.
        if (this.popAnim >= 0) {
            String text;
            GameUtil.textImageWidth(text = new StringBuffer().append(this.plainPopCount + this.specialPopCount).append("!").toString(), "0123456789x!", BubbleGame.bonusDigitsImage);
            int textHeight = GameUtil.imageHeight(BubbleGame.bonusDigitsImage);
            GameUtil.imageHeight(BubbleGame.bonusDigitsImage);
            if (this.popAnim < 21) {
                GameUtil.drawTextImage(graphics, text, "0123456789x!", BubbleGame.bonusDigitsImage, this.popX - (BubbleGame.boardWidth >> 1) + 10,
                        this.popY - (BubbleGame.boardHeight >> 1) + 10);
            } else {
                int rise = (this.popAnim - 21) * textHeight / 7;
                BubbleGame.drawLabel(graphics, text, "0123456789x!", BubbleGame.bonusDigitsImage, this.popX - (BubbleGame.boardWidth >> 1) + 10,
                        this.popY - (BubbleGame.boardHeight >> 1) + 10, rise);
            }
            this.popAnim++;
            if (this.popAnim > 28) {
                this.popAnim = -1;
            }
        }
        // selectedLevel counts across modes. Subtract the earlier modes' levels and add one: with 20
        // levels per mode, mode 1 and selectedLevel 25 show 6/20.
        int level = BubbleGame.selectedLevel;
        if (BubbleGame.selectedGroup == 1) {
            level -= BubbleGame.levelCounts[0];
        }
        if (BubbleGame.selectedGroup == 2) {
            level -= BubbleGame.levelCounts[0] + BubbleGame.levelCounts[1];
        }
        level++;
        GameUtil.drawTextImage(graphics, new StringBuffer().append(level).append("/").append(BubbleGame.levelCounts[BubbleGame.selectedGroup]).toString(), "0123456789:/",
                BubbleGame.scoreDigitsImage, this.levelX, this.levelY);
        // Effect banners and multiplier labels are not drawn on the result screen.
        if (this.phase != 2) {
            drawEffects(graphics);
        }
        switch (this.phase) {
            case 0:
                return;
            case 1:
                return;
            case 2: {
                GameUtil.getRightMargin();
                int textX = 2 + GameUtil.getLeftMargin();
                // The result message scrolls in a band near the bottom, inset 2 pixels past the
                // left margin on both sides. It uses text 71 after a win and 70 after a loss.
                int textY = this.screenHeight - (GameUtil.getTopMargin() + GameUtil.getBottomMargin() + this.font.getHeight()) / 2;
                int textId = this.won ? 71 : 70;
                this.font.drawScrollingText(graphics, BitmapFont.getText(textId), textX, textY, this.screenWidth - (textX << 1), this.font.getHeight(),
                        GameUtil.getFont().stringWidth("    "), MainCanvas.frameCounter % 100, 100, true);
                break;
            }
            case 3: {
                // The countdown draws the panel built in layout, then the digit centred over it.
                BubbleGame.panel.paint(graphics);
                // Shows 3 for countdownTicks 0..13, 2 for 14..27 and 1 for 28..41. tick leaves
                // phase 3 after 42, or at once when fire sets 43.
                int countdown = 3 - this.countdownTicks * 3 / 42;
                GameUtil.drawTextImage(graphics, new StringBuffer().append("").append(countdown).toString(), "0123456789x!", BubbleGame.bonusDigitsImage,
                        this.countdownX, this.countdownY);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Copies nextPhase into phase and clears both resume flags, so enter's next color promotion
     * runs normally.
     */
    public final void applyNextState() {
        this.resumed = false;
        this.recordLoaded = false;
        this.phase = this.nextPhase;
    }

    /**
     * In phase 2 the round is over: clear savedGamePlayer[1] and build the summary, either a win (level
     * marked completed, score entered) or a loss. Leaving in another phase saves record 2 for the player
     * slot, the one loadResources reads at step 30 under mode 3.
     */
    public final void dispose() {
        if (this.phase == 2) {
            HighScores.savedGamePlayer[1] = -1;
            if (this.won) {
                // completedLevels is indexed by the global selectedLevel, the same number the
                // level counter in paintFrame starts from.
                HighScores.completedLevels[BubbleGame.selectedLevel] = true;
                // insertScore reports a new high score; labels[2] then holds text 47, otherwise
                // two spaces. The values are passed as score, cleared bubbles and ticks.
                boolean newRecord = HighScores.insertScore(1, BubbleGame.getScore(), BubbleGame.selectedGroup);
                String[] labels = new String[3];
                int[] values = new int[3];
                BubbleGame.resultText = BitmapFont.getText(39);
                if (newRecord) {
                    labels[2] = this.font.getString(47);
                } else {
                    labels[2] = "  ";
                }
                labels[0] = this.font.getString(71);
                labels[1] = this.font.getString(32);
                values[0] = BubbleGame.getScore();
                values[1] = this.totalCleared;
                values[2] = this.tickCount;
                BubbleGame.resultText = BubbleGame.formatText(this.font, BubbleGame.resultText, values, 0, labels, null);
            } else {
                // A loss reports only the cleared bubbles and the ticks.
                int[] values = new int[2];
                BubbleGame.resultText = BitmapFont.getText(42);
                values[0] = this.totalCleared;
                values[1] = this.tickCount;
                BubbleGame.resultText = BubbleGame.formatText(this.font, BubbleGame.resultText, values, 0, null, this.font.getString(46));
            }
            // A finished round saves record 0 with slot 0; an unfinished one saves record 2 for
            // the player slot.
            GameUtil.saveRecord(0, 0);
        } else {
            GameUtil.saveRecord(2, this.playerSlot);
        }
        // Record 1 for the current player is saved on every exit. Clearing pauseRequested lets a
        // later tick stop returning 25.
        GameUtil.saveRecord(1, HighScores.currentPlayer);
        this.pauseRequested = false;
    }

    /**
     * Rebuilds route 0 (the shot that will fly) or route 1 (the aim preview drawn by paintFrame) as
     * segments of {startX, startY, angle, endX, endY}. A segment ends at a bubble, a side wall or
     * the top row. A wall adds a mirrored segment and the loop goes on, up to 50 segments. At
     * angle 90 the line heads straight up; below 90 x falls and above 90 it rises, since x moves
     * by -cos. Only route 0 writes targetIndex and feeds buildPath, so tracing route 1 never
     * changes the real shot.
     */
    private void traceShot(int route, int x, int y, int angle) {
        // targetFound and bouncing start over for this trace. The loop runs again only when a wall
        // bounce has just added a segment, at most 50 times.
        BubbleGame.targetFound = false;
        BubbleGame.bouncing = true;
        BubbleGame.routeSegment[route] = 0;
        // A fresh one-segment route; growRoutes adds a segment at each bounce.
        BubbleGame.aimRoutes[route] = new int[1][5];
        BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][0] = x;
        BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][1] = y;
        BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][2] = angle;
        int n = 0;
        while (BubbleGame.bouncing && n < 50) {
            n++;
            // step along the segment and collect the cells it crosses
            this.searchQueue = BubbleGame.createQueue();
            int startX = BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][0];
            int startY = BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][1];
            int direction = BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][2];
            int reach = this.screenHeight << 1;
            int endX = startX + reach * -GameUtil.cos(direction) / 65670;
            int endY = startY + reach * -GameUtil.sin(direction) / 65670;
            // The walk follows Bresenham's line algorithm in strides of a third of a bubble width.
            // With an 18-pixel bubble, dx 120 and dy 400, the stride is 6 and the step count is
            // max(20, 66) = 66.
            int stepSize = BubbleGame.boardWidth / 3;
            int px = startX;
            int py = startY;
            int dx = endX > startX ? endX - startX : startX - endX;
            int dy = endY > startY ? endY - startY : startY - endY;
            int stepX = endX > startX ? stepSize : -stepSize;
            int stepY = endY > startY ? stepSize : -stepSize;
            int error = dx - dy;
            int i = 0;
            int steps = dx / stepSize;
            int stepsY = dy / stepSize;
            if (steps < stepsY) {
                steps = stepsY;
            }
            for (; i < steps; i++) {
                int cell;
                // At each point the cell under it is collected, plus one neighbour across the
                // line. A flat line adds the cell above or below; a steep one adds the cell left
                // or right; either way it is the one on the side of the cell the point is in. A
                // point on no cell collects the cells half a bubble to either side, so the probe
                // covers a band about a bubble wide.
                if ((cell = cellAt(px, py)) != -1 && !BubbleGame.queueContains(cell, this.searchQueue)) {
                    this.searchQueue = BubbleGame.pushQueue(cell, this.searchQueue);
                    if (dx > dy) {
                        int other;
                        if (py - (BubbleGame.cellPositions[cell][1] + BubbleGame.boardHeight / 2) >= 0) {
                            other = cellAt(px, py + BubbleGame.boardHeight / 2);
                        } else {
                            other = cellAt(px, py - BubbleGame.boardHeight / 2);
                        }
                        if (other != -1 && !BubbleGame.queueContains(other, this.searchQueue)) {
                            this.searchQueue = BubbleGame.pushQueue(other, this.searchQueue);
                        }
                    } else {
                        int other;
                        if (px - (BubbleGame.cellPositions[cell][0] + BubbleGame.boardWidth / 2) >= 0) {
                            other = cellAt(px + BubbleGame.boardWidth / 2, py);
                        } else {
                            other = cellAt(px - BubbleGame.boardWidth / 2, py);
                        }
                        if (other != -1 && !BubbleGame.queueContains(other, this.searchQueue)) {
                            this.searchQueue = BubbleGame.pushQueue(other, this.searchQueue);
                        }
                    }
                } else if (dx > dy) {
                    int lower;
                    if ((lower = cellAt(px, py + BubbleGame.boardHeight / 2)) != -1 && !BubbleGame.queueContains(lower, this.searchQueue)) {
                        this.searchQueue = BubbleGame.pushQueue(lower, this.searchQueue);
                    }
                    int upper;
                    if ((upper = cellAt(px, py - BubbleGame.boardHeight / 2)) != -1 && !BubbleGame.queueContains(upper, this.searchQueue)) {
                        this.searchQueue = BubbleGame.pushQueue(upper, this.searchQueue);
                    }
                } else {
                    int right;
                    if ((right = cellAt(px + BubbleGame.boardWidth / 2, py)) != -1 && !BubbleGame.queueContains(right, this.searchQueue)) {
                        this.searchQueue = BubbleGame.pushQueue(right, this.searchQueue);
                    }
                    int left;
                    if ((left = cellAt(px - BubbleGame.boardWidth / 2, py)) != -1 && !BubbleGame.queueContains(left, this.searchQueue)) {
                        this.searchQueue = BubbleGame.pushQueue(left, this.searchQueue);
                    }
                }
                int doubled;
                // Error-term update: x moves when 2 * error > -dy and y moves when 2 * error < dx,
                // so a steep line advances mostly in y.
                if ((doubled = error << 1) > -dy) {
                    error -= dy;
                    px += stepX;
                }
                if (doubled < dx) {
                    error += dx;
                    py += stepY;
                }
            }
            boolean hit;
            while (true) {
                if (BubbleGame.isQueueEmpty(this.searchQueue)) {
                    hit = false;
                    break;
                }
                int cell = BubbleGame.popQueue(this.searchQueue);
                // A candidate must be occupied (state 1 or 2) and accepted by checkHit for this
                // route; any other cell is skipped.
                if (BubbleGame.cellStates[cell] != 1 && BubbleGame.cellStates[cell] != 2
                        || !BubbleGame.checkHit(BubbleGame.cellPositions[cell][0] + BubbleGame.boardWidth / 2, BubbleGame.cellPositions[cell][1] + BubbleGame.boardWidth / 2, route)) {
                    continue;
                }
                // neighbour search orders, chosen by where the shot meets the hit bubble
                int[] leftNear = {1, 3, 2};
                int[] leftFar = {3, 1, 0};
                int[] rightFar = {3, 0, 1};
                int[] rightNear = {0, 3, 2};
                int[] closeFromRight = {3, 0, 1};
                int[] closeFromLeft = {3, 0, 1};
                int[] fallbackFromRight = {3, 0, 1, 2};
                int[] fallbackFromLeft = {3, 0, 1, 2};
                int originX = BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][0];
                int originY = BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][1];
                int dir;
                int sin = GameUtil.sin(dir = BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][2]);
                int cos = GameUtil.cos(dir);
                // The line is kept in 12-bit fixed point: slope is (dy << 12) / dx and intercept
                // is (y << 12) - slope * x. A vertical line uses 1000000 as its slope.
                int distance = this.screenHeight << 1;
                int farX = originX + distance * -cos / 65670;
                int farY = originY + distance * -sin / 65670;
                int cellX = BubbleGame.cellPositions[cell][0] + BubbleGame.boardWidth / 2;
                int cellY = BubbleGame.cellPositions[cell][1] + BubbleGame.boardWidth / 2;
                int slope;
                if (farX - originX == 0) {
                    slope = 1000000;
                } else {
                    slope = (farY - originY << 12) / (farX - originX);
                }
                int intercept = (originY << 12) - slope * originX;
                // crossX is where the line meets the height two thirds of a width below the cell
                // centre. Example: the line y = 2x + 100 has slope 8192 and intercept 409600; at
                // height 200 this gives (819200 - 409600) / 8192 = 50.
                int crossX = ((cellY + (BubbleGame.boardWidth << 1) / 3 << 12) - intercept) / slope;
                int[] order;
                // Within 1.75 bubble widths horizontally, a close order is used. Further away, the
                // crossing side picks left or right, and a start less than a width below the cell
                // centre picks the near order.
                if (BubbleGame.absDiff(originX, cellX) < BubbleGame.boardWidth * 175 / 100) {
                    if (originX < cellX) {
                        order = closeFromLeft;
                    } else {
                        order = closeFromRight;
                    }
                } else if (crossX < cellX) {
                    if (originY - cellY < BubbleGame.boardWidth) {
                        order = leftNear;
                    } else {
                        order = leftFar;
                    }
                } else if (originY - cellY < BubbleGame.boardWidth) {
                    order = rightNear;
                } else {
                    order = rightFar;
                }
                int target = -1;
                // The first search uses the tighter tolerance 50, the fallback uses the looser
                // 110, and the tolerance then returns to 100.
                BubbleGame.hitTolerance = 50;
                for (int k = 0; k < order.length && target == -1; k++) {
                    int neighbor;
                    // A settle spot must be an empty cell that checkHit accepts on this route.
                    if ((neighbor = neighborOf(true, cell, order[k])) != -1 && BubbleGame.cellStates[neighbor] != 1 && BubbleGame.cellStates[neighbor] != 2
                            && BubbleGame.checkHit(BubbleGame.cellPositions[neighbor][0] + BubbleGame.boardWidth / 2, BubbleGame.cellPositions[neighbor][1] + BubbleGame.boardWidth / 2, route)) {
                        target = neighbor;
                    }
                }
                BubbleGame.hitTolerance = 110;
                if (target == -1) {
                    int[] fallback;
                    if (originX < cellX) {
                        fallback = fallbackFromLeft;
                    } else {
                        fallback = fallbackFromRight;
                    }
                    for (int k = 0; k < fallback.length && target == -1; k++) {
                        int neighbor;
                        if ((neighbor = neighborOf(true, cell, fallback[k])) != -1 && BubbleGame.cellStates[neighbor] != 1 && BubbleGame.cellStates[neighbor] != 2
                                && BubbleGame.checkHit(BubbleGame.cellPositions[neighbor][0] + BubbleGame.boardWidth / 2, BubbleGame.cellPositions[neighbor][1] + BubbleGame.boardWidth / 2, route)) {
                            target = neighbor;
                        }
                    }
                }
                BubbleGame.hitTolerance = 100;
                if (target == -1) {
                    // A hit bubble with no free neighbour on the line is passed over, and the next
                    // candidate is tried.
                    continue;
                }
                if (route == 0) {
                    BubbleGame.targetIndex = target;
                }
                // The segment ends one width below the target's top, with x read off the line at
                // that height; a vertical line keeps its x.
                BubbleGame.hitY = BubbleGame.cellPositions[target][1] + BubbleGame.boardWidth;
                if (farX - originX == 0) {
                    BubbleGame.hitX = farX;
                } else {
                    BubbleGame.hitX = ((BubbleGame.hitY << 12) - intercept) / slope;
                }
                hit = true;
                break;
            }
            BubbleGame.targetFound = hit;
            boolean bounce;
            // No bubble was hit, so a side wall is tested. wallDistance is the horizontal distance
            // from the start to the left edge at pivotX, or, above 90 degrees, to the right edge
            // at pivotX + gridWidth. rise, |wallDistance * sin / cos|, is the height gained on the
            // way. A bounce counts when rise is positive and less than the room between the start
            // and the grid top shifted down by scrollY.
            if (!BubbleGame.targetFound) {
                int dir;
                int sin = GameUtil.sin(dir = BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][2]);
                int cos = GameUtil.cos(dir);
                int wallDistance = BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][0] - BubbleGame.pivotX;
                int originY = BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][1];
                if (dir > 90) {
                    wallDistance -= BubbleGame.gridWidth;
                }
                int rise;
                if ((rise = (wallDistance < 0 ? -wallDistance : wallDistance) * sin / cos) < 0) {
                    rise = -rise;
                }
                int space = originY - BubbleGame.pivotY - this.scrollY;
                if (rise > 0 && rise < space) {
                    // The bounce point sits half a bubble inside the wall it hits.
                    if (dir < 90) {
                        BubbleGame.hitX = BubbleGame.pivotX + BubbleGame.boardWidth / 2;
                    } else {
                        BubbleGame.hitX = BubbleGame.pivotX + BubbleGame.gridWidth - BubbleGame.boardWidth / 2;
                    }
                    // A bounce point above pivotY ends the route instead of bouncing.
                    if ((BubbleGame.hitY = BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][1] - rise) >= BubbleGame.pivotY) {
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
            int segmentEndX;
            int segmentEndY;
            if (BubbleGame.targetFound) {
                segmentEndX = BubbleGame.hitX;
                segmentEndY = BubbleGame.hitY;
            } else if (BubbleGame.bouncing) {
                segmentEndX = BubbleGame.hitX;
                segmentEndY = BubbleGame.hitY;
                BubbleGame.growRoutes(route);
                // The mirrored segment starts at the bounce point with angle 180 - a, so 60
                // becomes 120.
                BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route] + 1][2] = 180 - BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][2];
                BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route] + 1][0] = segmentEndX;
                BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route] + 1][1] = segmentEndY;
            } else {
                // no hit and no wall: look for a free cell in the top row
                segmentEndX = 0;
                segmentEndY = 0;
                int found = -1;
                // With neither a hit nor a wall, the top row's 11 cells are tested with tolerance
                // 60. The scan runs from the left end for angles up to 90 and from the right end
                // above 90. The first cell that is not in state 1 and that checkHit accepts
                // becomes the target.
                BubbleGame.hitTolerance = 60;
                for (int k = 0; k < 11 && found == -1; k++) {
                    int cell = k;
                    if (BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][2] > 90) {
                        cell = 10 - k;
                    }
                    if (BubbleGame.checkHit(BubbleGame.cellPositions[cell][0] + BubbleGame.boardWidth / 2, BubbleGame.cellPositions[cell][1] + BubbleGame.boardWidth / 2, route)
                            && BubbleGame.cellStates[cell] != 1) {
                        BubbleGame.targetFound = true;
                        BubbleGame.bouncing = false;
                        found = cell;
                        segmentEndX = BubbleGame.cellPositions[found][0] + BubbleGame.boardWidth;
                        segmentEndY = BubbleGame.cellPositions[found][1] + BubbleGame.boardWidth;
                        int originX = BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][0];
                        int originY = BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][1];
                        int dir;
                        int sin = GameUtil.sin(dir = BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][2]);
                        int cos = GameUtil.cos(dir);
                        int distance = this.screenHeight << 1;
                        int farX = originX + distance * -cos / 65670;
                        int farY = originY + distance * -sin / 65670;
                        // The end x is read off the line at the chosen cell's top plus one width.
                        // A vertical line keeps the cell's x plus one width.
                        if (farX - originX != 0) {
                            int slope = (farY - originY << 12) / (farX - originX);
                            segmentEndX = ((segmentEndY << 12) - ((originY << 12) - slope * originX)) / slope;
                        }
                        if (route == 0) {
                            BubbleGame.targetIndex = found;
                        }
                    }
                }
                BubbleGame.hitTolerance = 100;
            }
            // The segment's end is stored, and the next segment, if a bounce added one, is traced
            // on the next pass.
            BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][3] = segmentEndX;
            BubbleGame.aimRoutes[route][BubbleGame.routeSegment[route]][4] = segmentEndY;
            BubbleGame.routeSegment[route]++;
        }
        // Readers start from segment 0. buildPath receives only the first segment's start and end,
        // and only for route 0.
        BubbleGame.routeSegment[route] = 0;
        int pathStartX = BubbleGame.aimRoutes[route][0][0];
        int pathStartY = BubbleGame.aimRoutes[route][0][1];
        int pathEndX = BubbleGame.aimRoutes[route][0][3];
        int pathEndY = BubbleGame.aimRoutes[route][0][4];
        if (route == 0) {
            BubbleGame.buildPath(pathStartX, pathStartY, pathEndX, pathEndY);
        }
    }

    /**
     * Applies the turn only when the result stays strictly between 30 and 150, then moves the
     * pointer frame to the new angle. From 90 with 3-degree turns, the reachable angles run from
     * 33 to 147.
     */
    private void rotateAim(int n) {
        if (BubbleGame.aimAngle + n > 30 && BubbleGame.aimAngle + n < 150) {
            BubbleGame.setAimAngle(BubbleGame.aimAngle + n);
            this.pointerFrame = (BubbleGame.aimAngle - 30) * this.pointerSpan / 120;
        }
    }

    /**
     * Places rows*cols cells row by row from the pivot, moved down by scrollY, at index
     * row*cols + col. Every row starts at pivotX.
     */
    private void layoutGrid() {
        int x = BubbleGame.pivotX;
        // Adding scrollY keeps descended rows where the descent put them.
        int y = BubbleGame.pivotY + this.scrollY;
        for (int row = 0; row < BubbleGame.rows; row++) {
            for (int col = 0; col < BubbleGame.cols; col++) {
                BubbleGame.cellPositions[row * BubbleGame.cols + col][0] = x;
                BubbleGame.cellPositions[row * BubbleGame.cols + col][1] = y;
                x += BubbleGame.boardWidth;
            }
            x = BubbleGame.pivotX;
            y += BubbleGame.boardHeight;
        }
    }

    /**
     * Finds the row whose vertical span holds y, then the column in that row whose span holds x.
     * Both spans include their ends, so a y on a row boundary matches both rows and the later row
     * is kept, while an x on a column boundary returns the left column. A point outside the grid
     * gives -1.
     */
    private static int cellAt(int x, int y) {
        int rowStart = -1;
        for (int i = 0; i < BubbleGame.cellCount; i += BubbleGame.cols) {
            if (BubbleGame.cellPositions[i][1] <= y && y <= BubbleGame.cellPositions[i][1] + BubbleGame.boardHeight) {
                rowStart = i;
            }
        }
        if (rowStart == -1) {
            return -1;
        }
        for (int j = rowStart; j < BubbleGame.cols + rowStart; j++) {
            if (BubbleGame.cellPositions[j][0] <= x && x <= BubbleGame.cellPositions[j][0] + BubbleGame.boardWidth) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Direction codes: 0 right, 1 left, 2 up, 3 down, 96 up-left, 97 up-right, 98 down-left, 99
     * down-right. The grid edge gives -1, with no wrap across rows, and so does any other code.
     * With anyState false, a neighbour not in state 1 also gives -1.
     */
    private static int neighborOf(boolean anyState, int cell, int direction) {
        int neighbor = -1;
        // Row and column come from the index, so an edge cell gets no neighbour past the edge.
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
                    neighbor = cell - BubbleGame.cols;
                }
                break;
            case 3:
                if (row < BubbleGame.rows - 1) {
                    neighbor = cell + BubbleGame.cols;
                }
                break;
            case 96:
                if (row > 0 && cell % BubbleGame.cols > 0) {
                    neighbor = cell - BubbleGame.cols - 1;
                }
                break;
            case 97:
                if (row > 0 && cell % BubbleGame.cols < BubbleGame.cols - 1) {
                    neighbor = cell - BubbleGame.cols + 1;
                }
                break;
            case 98:
                if (row < BubbleGame.rows - 1 && cell % BubbleGame.cols > 0) {
                    neighbor = cell + BubbleGame.cols - 1;
                }
                break;
            case 99:
                if (row < BubbleGame.rows - 1 && cell % BubbleGame.cols < BubbleGame.cols - 1) {
                    neighbor = cell + BubbleGame.cols + 1;
                }
                break;
            default:
                break;
        }
        if (neighbor != -1 && BubbleGame.cellStates[neighbor] != 1 && !anyState) {
            neighbor = -1;
        }
        return neighbor;
    }

    /**
     * Runs a pop sequence in two stages across calls. While burstQueue holds cells, one call
     * removes them all (state 10), counts them, queues effects for special values and adds their
     * occupied neighbours to checkQueue, then returns false. Once burstQueue is empty, the next
     * call drops every checked cell that can no longer reach the top row (state 13), scores the
     * sequence and returns true.
     */
    private boolean popMatches() {
        // A null checkQueue marks a new sequence. The counters reset only here, so the combo label
        // counts the whole sequence.
        if (this.checkQueue == null) {
            this.checkQueue = BubbleGame.createQueue();
            this.specialPopCount = 0;
            this.plainPopCount = 0;
        }
        if (BubbleGame.isQueueEmpty(BubbleGame.burstQueue)) {
            // drop every checked bubble that is no longer connected to the top row
            while (!BubbleGame.isQueueEmpty(this.checkQueue)) {
                int cell;
                // Entries equal to -1 are skipped.
                if ((cell = BubbleGame.popQueue(this.checkQueue)) != -1) {
                    int[] start = BubbleGame.createQueue();
                    int[] visited = BubbleGame.createQueue();
                    // A search over occupied cells (state 1 or 2) using the visited and pending
                    // queues; reaching any top-row index ends it as anchored.
                    int[] pending = BubbleGame.pushQueue(cell, start);
                    // Search through occupied cells (state 1 or 2); reaching any index below
                    // cols, the top row, anchors the start cell.
                    while (true) {
                        int current = BubbleGame.popQueue(pending);
                        int anchored;
                        if (current >= 0 && current < BubbleGame.cols) {
                            anchored = 1;
                        } else {
                            visited = BubbleGame.pushQueue(current, visited);
                            for (int i = 0; i < 4; i++) {
                                int neighbor;
                                if ((neighbor = neighborOf(true, current, i)) != -1 && (BubbleGame.cellStates[neighbor] == 1 || BubbleGame.cellStates[neighbor] == 2)
                                        && !BubbleGame.queueContains(neighbor, visited) && !BubbleGame.queueContains(neighbor, pending)) {
                                    pending = BubbleGame.pushQueue(neighbor, pending);
                                }
                            }
                            if (!BubbleGame.isQueueEmpty(pending)) {
                                continue;
                            }
                            anchored = 0;
                        }
                        if (anchored == 0) {
                            // A cell with no path to the top row falls. Its state becomes 13, its
                            // color count drops, and its occupied neighbours are queued for the
                            // same test, so a whole hanging cluster is removed.
                            BubbleGame.cellStates[cell] = 13;
                            if (BubbleGame.cellValues[cell] >= 0) {
                                BubbleGame.colorCounts[BubbleGame.cellValues[cell] % 9]--;
                            }
                            if (BubbleGame.cellValues[cell] >= 9) {
                                this.specialPopCount++;
                            } else {
                                this.plainPopCount++;
                            }
                            for (int i = 0; i < 4; i++) {
                                int neighbor;
                                if ((neighbor = neighborOf(false, cell, i)) != -1 && !BubbleGame.queueContains(neighbor, this.checkQueue)) {
                                    this.checkQueue = BubbleGame.pushQueue(neighbor, this.checkQueue);
                                }
                            }
                        }
                        break;
                    }
                }
            }
            this.checkQueue = null;
            // Both counts are added to totalCleared and passed to BubbleGame.addScore, special
            // count first.
            this.totalCleared += this.plainPopCount + this.specialPopCount;
            BubbleGame.addScore(this.specialPopCount, this.plainPopCount);
            return true;
        }
        while (!BubbleGame.isQueueEmpty(BubbleGame.burstQueue)) {
            int cell;
            // A -1 entry ends this stage and returns false, with any remaining cells still queued.
            if ((cell = BubbleGame.popQueue(BubbleGame.burstQueue)) == -1) {
                return false;
            }
            BubbleGame.cellStates[cell] = 10;
            if (BubbleGame.cellValues[cell] >= 0) {
                BubbleGame.colorCounts[BubbleGame.cellValues[cell] % 9]--;
            }
            if (BubbleGame.cellValues[cell] >= 9) {
                this.specialPopCount++;
            } else {
                this.plainPopCount++;
            }
            int effect;
            // The effect code is the value rounded down to a multiple of 9: value 23 gives effect
            // 18 and color 23 % 9 = 5, while values below 9 carry no effect. Each effect enters
            // the queue with elapsed 0, and tick's effect loop then applies it.
            if ((effect = BubbleGame.cellValues[cell] / 9 * 9) != 0) {
                this.effectQueue = BubbleGame.pushQueue(effect, this.effectQueue);
                this.effectQueue = BubbleGame.pushQueue(0, this.effectQueue);
                this.effectQueue = BubbleGame.pushQueue(cell, this.effectQueue);
            }
            for (int i = 0; i < 4; i++) {
                int neighbor;
                // Neighbours that are already bursting or already queued are not added again.
                if ((neighbor = neighborOf(false, cell, i)) != -1 && !BubbleGame.queueContains(neighbor, BubbleGame.burstQueue)
                        && !BubbleGame.queueContains(neighbor, this.checkQueue)) {
                    this.checkQueue = BubbleGame.pushQueue(neighbor, this.checkQueue);
                }
            }
        }
        return false;
    }

    /**
     * Draws multiplier labels under the score and banners for effects in their first 14 ticks. It
     * reads effectQueue directly as a ring: slot 0 holds the head index, slot 1 the number of
     * stored values, and entries start at slot 2, wrapping back to 2 at the end. The loop reads
     * triples until it has read slot 1's count.
     */
    private void drawEffects(Graphics g) {
        if (!BubbleGame.isQueueEmpty(this.effectQueue)) {
            int offset = GameUtil.imageHeight(BubbleGame.bonusDigitsImage);
            int index = this.effectQueue[0];
            int read = 0;
            int[] queue = BubbleGame.createQueue();
            // When a combined total is shown at scoreTopY, the individual multiplier labels start
            // one line lower to leave it room.
            if (BubbleGame.bonusMultiplier == 0) {
                offset = 0;
            }
            do {
                int multiplier = -1;
                int effect = this.effectQueue[index];
                index++;
                read++;
                if (index == this.effectQueue.length) {
                    index = 2;
                }
                int elapsed = this.effectQueue[index];
                index++;
                read++;
                if (index == this.effectQueue.length) {
                    index = 2;
                }
                // The cell value is skipped.
                index++;
                read++;
                if (index == this.effectQueue.length) {
                    index = 2;
                }
                int textId = 461651651;
                int fresh = 0;
                // An effect is fresh, and gets a banner, while elapsed is below 14.
                if (elapsed < 14) {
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
                    // Effects 72, 63 and 54 fall through to shared drawing with multipliers 2, 3
                    // and 4. Each case sets the multiplier only if an earlier case has not.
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
                        textId = 112;
                        // In its first 42 ticks each multiplier shows its own "xN" under the
                        // score. After tick 14 it rises toward the total line, but only when a
                        // total is shown. Later only the combined bonusMultiplier is drawn, at
                        // scoreTopY.
                        if (elapsed < 42) {
                            GameUtil.textImageWidth(new StringBuffer().append("x").append(multiplier).toString(), "0123456789x!", BubbleGame.bonusDigitsImage);
                            int lineHeight = GameUtil.imageHeight(BubbleGame.bonusDigitsImage);
                            int rise = 0;
                            if (offset != 0 && elapsed > 14) {
                                rise = (elapsed - 14) * lineHeight / 28;
                                // Labels are right-aligned to the width of "x3", so single-digit
                                // labels share a left edge. With a 14-pixel font, elapsed 28 rises
                                // (28 - 14) * 14 / 28 = 7 pixels.
                                GameUtil.drawTextImage(g, new StringBuffer().append("x").append(multiplier).toString(), "0123456789x!",
                                        BubbleGame.bonusDigitsImage, this.scoreRightX - GameUtil.textImageWidth("x3", "0123456789x!", BubbleGame.bonusDigitsImage), this.scoreTopY + offset - rise);
                            } else {
                                GameUtil.drawTextImage(g, new StringBuffer().append("x").append(multiplier).toString(), "0123456789x!",
                                        BubbleGame.bonusDigitsImage, this.scoreRightX - GameUtil.textImageWidth("x3", "0123456789x!", BubbleGame.bonusDigitsImage), this.scoreTopY + offset);
                            }
                            // Each label pushes the next one down by its line height minus its
                            // rise.
                            offset += lineHeight - rise;
                        } else {
                            // Past tick 42, the combined bonusMultiplier is drawn right-aligned at
                            // scoreTopY; several older multipliers draw the same text at the same
                            // spot.
                            GameUtil.drawTextImage(g, new StringBuffer().append("x").append(BubbleGame.bonusMultiplier).toString(), "0123456789x!", BubbleGame.bonusDigitsImage,
                                    this.scoreRightX
                                    - GameUtil.textImageWidth(new StringBuffer().append("x").append(BubbleGame.bonusMultiplier).toString(), "0123456789x!", BubbleGame.bonusDigitsImage),
                                    this.scoreTopY);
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
                    queue = BubbleGame.pushQueue(textId, BubbleGame.pushQueue(effect, queue));
                }
            } while (read != this.effectQueue[1]);
            // Two or more fresh effects show only their icons, in a centred row on a tiled panel.
            // The icon frame is effect / 9 - 1, so effect 9 uses frame 0 and effect 135 uses frame
            // 14.
            if (BubbleGame.getQueueSize(queue) > 2) {
                int iconCount = BubbleGame.getQueueSize(queue) / 2;
                int slot = 0;
                int left = (this.screenWidth - BubbleGame.powerUpIcons.width * iconCount) / 2;
                int top = (this.screenHeight - BubbleGame.powerUpIcons.height) / 2;
                BubbleGame.fillTiled(g, BubbleGame.panelTile, left, top, BubbleGame.powerUpIcons.width * iconCount, BubbleGame.powerUpIcons.height);
                while (!BubbleGame.isQueueEmpty(queue)) {
                    int effect = BubbleGame.popQueue(queue);
                    BubbleGame.popQueue(queue);
                    int frame = effect / 9;
                    int iconX = left + BubbleGame.powerUpIcons.width * slot;
                    BubbleGame.powerUpIcons.drawFrame(g, frame - 1, iconX, top);
                    slot++;
                }
                return;
            }
            // A single fresh effect shows its text with its icon to the right, both centred
            // together.
            if (!BubbleGame.isQueueEmpty(queue)) {
                int effect = BubbleGame.popQueue(queue);
                int textId = BubbleGame.popQueue(queue);
                int frame = effect / 9;
                int labelWidth = GameUtil.getFont().getTextWidth(textId);
                int left = (this.screenWidth - BubbleGame.powerUpIcons.width - labelWidth) / 2;
                int top = (this.screenHeight - BubbleGame.powerUpIcons.height) / 2;
                BubbleGame.fillTiled(g, BubbleGame.panelTile, left, top, BubbleGame.powerUpIcons.width + labelWidth, BubbleGame.powerUpIcons.height);
                GameUtil.getFont().drawText(g, textId, left, top, labelWidth, GameUtil.getFont().getHeight(), 0, false);
                BubbleGame.powerUpIcons.drawFrame(g, frame - 1, left + labelWidth, top);
            }
        }
    }

    /**
     * Draws the current color centred on the path point at pathIndex, and only while no pop
     * sequence is pending.
     */
    private static void drawFlyingBubble(Graphics g) {
        if (BubbleGame.popTimer == 0 && BubbleGame.pathCoords.length > BubbleGame.pathIndex) {
            BubbleGame.drawCell(g, BubbleGame.pathCoords[BubbleGame.pathIndex] - BubbleGame.boardWidth / 2, BubbleGame.pathCoords[BubbleGame.pathIndex + 1] - BubbleGame.boardHeight / 2,
                    BubbleGame.currentColor, 1, 3);
        }
    }
}
