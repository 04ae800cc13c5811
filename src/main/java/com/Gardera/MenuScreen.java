package com.Gardera;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Screen {


  // Transition table: one row per state. Cell 0 is the target for the back key,
  // the following cells are the targets for the chosen option.
  // Values of 100 and above are mapped to exit codes in tick().
  private int[][] stateTransitions = {
          /*00*/ {-1,  7, 112,   3,   1,  2,  4,   5},
          /*01*/ { 0,  1,   6},
          /*02*/ { 0, 21,  25,  31,  39},
          /*03*/ { 0, 24,  30,  38},
          /*04*/ { 0,  0},
          /*05*/ { 0,  100},
          /*06*/ { 1,  6,   6,   6,   6,   6},
          /*07*/ { 0,  101, 104, 107,  10},
          /*08*/ {10,  10,  10,  10},
          /*09*/ { 0,   7,   7,   7},
          /*10*/ { 7,   8,  12},
          /*11*/ {12,  12},
          /*12*/ {10,  11,  13},
          /*13*/ {12,  12},
          /*14*/ {110,110,  18,  20,  16,  15,  19},
          /*15*/ {14,  23,  26,  32,  40},
          /*16*/ {14,  16,  17},
          /*17*/ {16,  17,  17,  17,  17,  17},
          /*18*/ {14,  111},
          /*19*/ {14,  0},
          /*20*/ {14,  7},
          /*21*/ {2,   2},
          /*22*/ {0,   0},
          /*23*/ {15,  15},
          /*24*/ {3,   3},
          /*25*/ {2,   2},
          /*26*/ {15,  15},
          /*27*/ {7,   102, 28},
          /*28*/ {27,  103},
          /*29*/ {-1,  7},
          /*30*/ {3,   3},
          /*31*/ {2,   2},
          /*32*/ {15,  15},
          /*33*/ {7,   105, 34},
          /*34*/ {33,  36},
          /*35*/ {-1,  37},
          /*36*/ {7,   37, 37, 37},
          /*37*/ {36,  106},
          /*38*/ {3,   3},
          /*39*/ {2,   2},
          /*40*/ {15,  15},
          /*41*/ {7,   108, 42},
          /*42*/ {41,  44},
          /*43*/ {-1,  44},
          /*44*/ {7,   109, 109, 109}};


  // Main menu transitions used when GameUtil.getLevelCount() is 0.
  private int[] noLinkMainTransitions = {-1, 7, 1, 2, 3, 4, 5};

  // State metadata table. Indices match stateTransitions rows.
  // Fields:
  //   [0] rowType (0/1=text, 2=text+menu, 3=menu, 5=special, -1=use the row named in [1])
  //   [1] title text id
  //   [2]... text id / option count, option text ids, then the two soft key ids
  private int[][] stateInfo = {
          /*00*/ {3,  13,  7,   7,   6,  14,  8,  27,  10,  9,  -1, 0},
          /*01*/ {3,   8,  2,  69,  11,   3, 0},
          /*02*/ {3,  27,  4,  31,  21,  22, 23,   3, 0},
          /*03*/ {3,  14,  3,  15,  16,  17,  3, 0},
          /*04*/ {0,  10, 12,  -1, 0},
          /*05*/ {1,   9, 38,   1, 0},
          /*06*/ {3,  11, 5,   0,   1,   2,   3,   4, 3, 0},
          /*07*/ {3,   7, 4,  21,  22,  23,  60,   3, 0},
          /*08*/ {2,  60, 53,   3,  35,  36,  37,   3, 0},
          /*09*/ {-1,  8},
          /*10*/ {2,  60, 54,   2,  61,  58,   3, 0},
          /*11*/ {5,  62, 2,  56,  63,   3, 0},
          /*12*/ {2,  58, 55,   2,  62,  63,   3, 0},
          /*13*/ {1,  63, 67,   1, 0},
          /*14*/ {3,  59,  6,  18,  20,  19,   8,  27,  13, -1, 0},
          /*15*/ {-1,  2},
          /*16*/ {-1,  1},
          /*17*/ {-1,  6},
          /*18*/ {1,  20, 111,  1, 0},
          /*19*/ {1,  59, 64,   1, 0},
          /*20*/ {1,  59, 65,   1, 0},
          /*21*/ {0,  27, 34,  -1, 0},
          /*22*/ {5,  13, 63,  -1, 0},
          /*23*/ {-1, 21},
          /*24*/ {0,  15, 15,  -1, 0},
          /*25*/ {0,  21, 28,  -1, 0},
          /*26*/ {-1, 25},
          /*27*/ {2,  49, 51,   2,  57, 52,   3, 0},
          /*28*/ {1,  49, 66,   1, 0},
          /*29*/ {0,  21, 41,  -1, 0},
          /*30*/ {0,  16, 16,  -1, 0},
          /*31*/ {0,  22, 29,  -1, 0},
          /*32*/ {-1, 31},
          /*33*/ {2,  49, 51,   2,  57, 52,   3, 0},
          /*34*/ {1,  49, 66,   3, 0},
          /*35*/ {0,  22, 32,  -1, 0},
          /*36*/ {3,  22, 3,  24,  25,  26,  3, 0},
          /*37*/ {5,  22, 22,  3, 0},
          /*38*/ {0,  17, 17,  -1, 0},
          /*39*/ {0,  23, 30,  -1, 0},
          /*40*/ {-1, 39},
          /*41*/ {2,  49, 51,   2,  57, 52,   3, 0},
          /*42*/ {1,  49, 66,   3, 0},
          /*43*/ {0,  23, 33,  -1, 0},
          /*44*/ {3,  23, 3,  24,  25,  26,  3, 0}
  };

  // Main menu row used when GameUtil.getLevelCount() is 0.
  private static int[] noLinkMainInfo = {3, 13, 6, 7, 8, 27, 14, 10, 9, -1, 0};

  // Status flags.
  private static boolean firstRun = true;

  // Core rendering resources.
  private BitmapFont font;
  private int fontHeight;
  private Image editCursorImage;
  private Image glyphImage;
  private int lastKey;

  // Layout geometry.
  private int screenWidth;
  private int halfWidth;
  private int screenHeight;
  private int panelX;
  private int panelLeft;
  private int panelMidX;
  private int margin;
  private int topY;
  private int centerY;
  private int panelWidth;
  private int panelInnerWidth;
  private int innerWidth;
  private int contentHeight;
  private int gridAreaHeight;
  private int textPanelPercent;
  private int textPanelHeight;
  private int bottomY;
  private int bottomHeight;
  private int topBarHeight;
  private int titleWidth;
  private int topBarBottom;

  // FSM state and current transition rows.
  private int state;
  /**
   * Differs from state only for redirect rows.
   */
  private int currentRow;
  private int nextState;
  private int rowType;
  private int titleTextId;
  private int optionCount;
  private int optionOffset;
  private int textIndex;
  /**
   * A first soft key of -1 marks a row with no back action. The back key then leaves i at -1.
   */
  private int leftSoftKey;
  private int rightSoftKey;

  // Background image size.
  private int titleImageWidth;
  private int titleImageHeight;
  private int padding;

  // UI helpers.
  private int blinkTimer;
  private int selectedIndex;
  private int cursorPos;
  /**
   * Indexed by state rather than currentRow, so redirected rows keep their own focus. It is sized
   * from stateInfo to cover every state.
   */
  private int[] focusByState;

  // Images and menu.
  private Image titleImage;
  private OptionList menuList;
  private SpriteSheet optionIcons;
  private String editText;
  private char[] editChars;

  // Game board/grid state.
  private TileGrid levelGrid;
  private SpriteSheet cellSprite;
  private int[][] cellFrames;
  private int gridColumns = 10;
  private int gridRows = 7;
  private int cellWidth = 30;
  private int cellHeight = 30;
  private int arrowWidth = 20;
  private int arrowHeight = 20;
  private int rightArrowX;
  private int leftArrowX;
  private int arrowY;
  private int firstFreeIndex;

  // Level preview state.
  private Image[] levelImages;
  private int levelX;
  private int levelY;
  private int[][] levelCells;
  private int[] levelFlags;

  // Arrow sprites drawn beside the level grid.
  private SpriteSheet arrowSprite;

  public final void onKeyPressed(int keyCode) {
  }

  public final void onKeyReleased(int keyCode) {
  }

  /**
   * Reads the font height, so loadResources() must have run first.
   */
  public final void layout(int w, int h, int margin) {
    // Store screen size and cache half-width for centered layouts.
    this.screenWidth = w;
    this.halfWidth = this.screenWidth >> 1;

    // Store screen height and compute top bar height / thresholds.
    this.screenHeight = h;
    // With a height of 320, the top bar is 96, the gap i is 3, topY is 99 and contentHeight is 320
    // - 96 - 6 = 218.
    this.topBarHeight = (this.screenHeight * 30) / 100;
    this.topBarBottom = this.topBarHeight;
    int i = this.screenHeight / 100;

    // Panel geometry derives from scene split and the given margins.
    this.panelX = GameUtil.getSoftKeyWidth() / 2;
    this.panelWidth = this.screenWidth - GameUtil.getSoftKeyWidth();
    this.panelMidX = this.panelX + this.panelWidth / 2;
    this.panelWidth -= (this.screenWidth * 3) / 100;
    this.panelLeft = this.panelX;

    // Cache available widths for menu layouts.
    this.panelInnerWidth = this.panelWidth;
    this.topY = this.topBarHeight + i;
    this.contentHeight = (this.screenHeight - this.topBarHeight) - (i * 2);
    // With a width of 240, each side margin is 24 and innerWidth is 192.
    this.margin = (this.screenWidth * 10) / 100;
    this.innerWidth = this.screenWidth - (2 * this.margin);

    // Derive line height and vertical bands for rows.
    this.gridAreaHeight = this.contentHeight - this.font.getHeight();
    this.centerY = this.topY + this.contentHeight / 2;
    // textPanelPercent is set only for text+menu rows and the name editor, and otherwise keeps its last
    // value. With contentHeight 218 and 60 percent, rowHeight is 130, bottomY is topY + 130 and
    // bottomHeight is 88.
    this.textPanelHeight = (this.contentHeight * this.textPanelPercent) / 100;
    this.bottomY = this.topY + this.textPanelHeight;
    this.bottomHeight = this.contentHeight - this.textPanelHeight;

    // The splash screen uses percentage-based placement.
    if (this.state == 22) {
      this.levelX = (this.panelWidth * 40) / 100;
      this.levelY = (this.contentHeight * 25) / 100;
    }

    // Reposition menus and UI modules for the updated layout.
    int areaHeight = this.contentHeight;
    int areaY = this.topY;
    if (this.menuList != null) {
      if (this.rowType == 2 || this.state == 11) {
        areaHeight = this.bottomHeight;
        areaY = this.bottomY;
      }
      this.menuList.setBounds(this.panelLeft, areaY, this.panelInnerWidth, areaHeight);
    }
    if (BubbleGame.panel != null) {
      if (this.rowType == 2 || this.state == 11) {
        areaHeight = this.textPanelHeight;
      }
      BubbleGame.panel.setBounds(this.panelX, this.topY, this.panelWidth, areaHeight);
    }
    if (this.levelGrid != null && BubbleGame.panel != null && this.state == 37) {
      this.levelGrid.setArea(this.margin, this.topY, this.innerWidth, this.gridAreaHeight);
    }

    // Publish the screen size to the game.
    BubbleGame.areaW = w;
    BubbleGame.areaH = h;
    BubbleGame.areaX = 0;
    BubbleGame.areaY = 0;
  }

  public final void onSuspendResume(int event) {
  }

  public final int getRecordId() {
    return 10;
  }

  public final boolean load(DataInputStream datainputstream) {
    return true;
  }

  public final boolean save(DataOutputStream dataoutputstream) {
    return true;
  }

  public final int loadResources(int mode) {
    // Restore cached font and metrics.
    GameUtil.reset();
    this.font = GameUtil.getFont();
    this.fontHeight = this.font.getHeight();

    // Load the glyph strip used by the font.
    this.glyphImage = GameUtil.getImage(14, 11);
    // The cursor SpriteSheet in loadResources() derives its frame count from the length of this same literal:
    // (11 - 1) / 2 = 5. Changing one means changing the other.
    this.font.loadGlyphs(this.glyphImage, "[0102030405");

    // Load the name editor image and set the font colors.
    this.editCursorImage = ImageLoader.getImage(12, 11);
    this.font.setColors(11796996, 16580090);

    // Fill in default player names when no player is selected.
    if (HighScores.currentPlayer == -1) {
      HighScores.playerNames[0] = this.font.getString(35);
      HighScores.playerNames[1] = this.font.getString(36);
      HighScores.playerNames[2] = this.font.getString(37);
      // Default names are written only while no player is selected.
      HighScores.resetAll();
    }

    // Load the title artwork.
    this.titleImage = GameUtil.getImage(13, 11);
    this.titleImageWidth = GameUtil.imageWidth(this.titleImage);
    this.titleImageHeight = GameUtil.imageHeight(this.titleImage);

    // Save padding and marker geometry.
    this.padding = 8;
    this.cellSprite = new SpriteSheet(9, 17, 11);
    this.cellWidth = this.cellSprite.width;
    this.cellHeight = this.cellSprite.height;
    this.arrowSprite = new SpriteSheet(11, 11, 2, 1);

    // Use the short main menu when there are no levels.
    if (GameUtil.getWapLinkMode() == 0) {
      // Row 0 of both tables is swapped together, and each option must keep the same index in
      // both. The short rows map text 8 to 1, 27 to 2, 14 to 3, 10 to 4 and 9 to 5, and drop text
      // 6 with its target 112. The static info row is shared, not copied.
      this.stateTransitions[0] = this.noLinkMainTransitions;
      this.stateInfo[0] = noLinkMainInfo;
    }

    // Pick the entry state.
    switch (mode) {
      // Entry codes pick a start state: 102 and 202 show result texts, 24 goes to row 29 and 25 to
      // row 14.
      case 102:
        mode = 35;
        break;

      case 202:
        mode = 43;
        break;

      case 24:
        mode = 29;
        break;

      case 25:
        mode = 14;
        break;
      default:
        // firstRun is static, so the splash shows once per class load. Later plain entries open
        // the main menu with the second option focused.
        if (firstRun) {
          mode = 22;
          firstRun = false;
          break;
        }
        mode = 0;
        this.selectedIndex = 1;
    }
    this.state = mode;

    // Track the focused option per state to restore focus on navigation.
    this.focusByState = new int[this.stateInfo.length];

    // Cache navigation glyphs used for marker/selection rendering.
    this.optionIcons = new SpriteSheet(this.glyphImage, ("[0102030405".length() - 1) / 2, 1);

    // Load the current player's record if it is not loaded yet.
    if (HighScores.currentPlayer != -1)
      if (!HighScores.playerRecordLoaded) HighScores.playerRecordLoaded = GameUtil.loadRecord(1,
              HighScores.currentPlayer);

    // Continue processing the next state.
    return 3;
  }

  public final int enter() {
    // Clear pending input and commit the active screen.
    // Decode the current row configuration from the transition tables.
    this.lastKey = 0;
    this.currentRow = this.state;
    this.rowType = this.stateInfo[this.currentRow][0];

    // Follow chain rows that redirect layout decisions.
    if (this.rowType == -1) {
      // Only one redirect is followed, so a target row must not itself be -1. Layout comes from
      // the target row, while state keeps the original index for transitions and for the per-state
      // cases below.
      this.currentRow = this.stateInfo[this.currentRow][1];
      this.rowType = this.stateInfo[this.currentRow][0];
    }

    // Extract text id and option counts for the current row.
    this.titleTextId = this.stateInfo[this.currentRow][1];
    // Soft key ids follow the row's fields. Text rows keep them at index 3, so row 5 {1,9,38,1,0}
    // gives keys 1 and 0. Menu rows keep them after the options: full row 0 has 7 options, so k =
    // 10 and the keys are -1 and 0. Text+menu rows skip one more field: row 8 gives k = 3 + 3 + 1
    // = 7.
    int k = 3;

    // Interpret remaining fields based on row type.
    if (this.rowType == 2) {
      this.optionCount = this.stateInfo[this.currentRow][3];
      this.optionOffset = 4;
      this.textIndex = this.stateInfo[this.currentRow][2];
      k = (k + (this.optionCount + 1));
    } else {
      this.optionCount = this.stateInfo[this.currentRow][2];
      this.optionOffset = 3;
      this.textIndex = this.stateInfo[this.currentRow][2];
      if (this.rowType == 3 || this.currentRow == 11 || this.currentRow == 7) {
        k = (k + this.optionCount);
      }
    }

    // Capture next-state references embedded in the table row.
    this.leftSoftKey = this.stateInfo[this.currentRow][k];
    this.rightSoftKey = this.stateInfo[this.currentRow][k + 1];

    // Measure the title label and reset UI counters.
    this.titleWidth = this.font.getTextWidth(this.titleTextId);
    this.blinkTimer = 8;
    GameUtil.useRootViewport(0);

    // Reflow the text block for the active measurements.
    switch (this.rowType) {

      case 0:
      case 1: {
        char[] text;
        switch (this.state) {
          case 4:
            text = GameUtil.concatChars(this.font.toChars(new StringBuffer().append(GameUtil.getVersionInfo())
                    .append("\n\n").toString()), BitmapFont.getText(this.textIndex));
            break;

          case 21:
          case 23: {
            char[] template = MainCanvas.labels[this.textIndex].toCharArray();
            String[] args = new String[2];
            args[0] = this.font.getString(72);
            args[1] = this.font.getString(96);
            text = BubbleGame.formatText(this.font, template, null, 0, args, null);
            break;
          }

          case 24: {
            // All scores of the selected table in one text block.
            String[] lines = new String[9];
            int table = this.selectedIndex;
            lines[0] = "";
            // Slots fill in rank order and the first -1 score ends the list. An empty first slot
            // shows text 48 instead.
            for (int slot = 0; slot < 9; slot++) {
              int nameIndex = HighScores.scorePlayers[table][slot];
              int score = HighScores.scores[table][slot];
              if (slot == 0 && score == -1) {
                lines[0] = lines[0] + "" + this.font.getString(48);
                break;
              }
              if (score == -1) {
                break;
              }
              lines[0] = lines[0] + HighScores.playerNames[nameIndex] + " : " + score + "\n";
            }
            text = BubbleGame.formatText(this.font, BitmapFont.getText(44), null, 0, lines, null);
            break;
          }

          case 25:
          case 26:
          case 31:
          case 32: {
            char[] template = MainCanvas.labels[this.textIndex].toCharArray();
            String[] args = new String[2];
            args[0] = this.font.getString(80);
            args[1] = this.font.getString(96);
            text = BubbleGame.formatText(this.font, template, null, 0, args, null);
            break;
          }

          case 29:
          case 35:
          case 43:
            text = BubbleGame.resultText;
            break;

          case 30:
          case 38: {
            // Scores of the selected table, three per text block.
            String[] lines = new String[3];
            int table = this.selectedIndex;
            for (int row = 0; row < 3; row++) {
              lines[row] = "";
              // The condition reduces to col < 3, so line row covers slots row*3 to row*3 + 2.
              // Each line stops at its own first -1, and an empty first slot shows text 48.
              for (int col = 0; col + row * 3 < (row + 1) * 3; col++) {
                int nameIndex = HighScores.scorePlayers[table][col + row * 3];
                int score = HighScores.scores[table][col + row * 3];
                if (col == 0 && score == -1) {
                  lines[row] = "" + lines[row] + this.font.getString(48);
                  break;
                }
                if (score == -1) {
                  break;
                }
                lines[row] = "" + lines[row] + HighScores.playerNames[nameIndex] + " : " + score + "\n";
              }
            }
            text = BubbleGame.formatText(this.font, BitmapFont.getText(45), null, 0, lines, null);
            break;
          }

          case 39:
          case 40: {
            char[] template = MainCanvas.labels[this.textIndex].toCharArray();
            String[] args = new String[3];
            args[0] = this.font.getString(88);
            args[1] = this.font.getString(80);
            args[2] = this.font.getString(96);
            text = BubbleGame.formatText(this.font, template, null, 0, args, null);
            break;
          }

          default:
            text = BitmapFont.getText(this.textIndex);
            break;
        }
        this.showText(text);
        break;
      }

      case 2:
        switch (this.state) {

          case 8:
          case 9:
            this.textPanelPercent = 50;
            this.showText(BitmapFont.getText(this.textIndex));
            this.showMenu(HighScores.playerNames);
            break;

          default:
            this.textPanelPercent = 60;
            this.showText(BitmapFont.getText(this.textIndex));
            this.showMenu(null);
            break;
        }
        break;

      case 3:
        switch (this.state) {
          case 6:
          case 17:
            this.showMenu(null);
            // The current difficulty is drawn with the cursor glyph, frame 0, and gets the focus.
            this.menuList.itemIconIds[GameUtil.getLanguage()] = 0;
            this.menuList.setItemRenderer(GameUtil.getLanguage(), this.optionIcons);
            this.menuList.focusIndex = GameUtil.getLanguage();
            break;
          case 1:
          case 16:
            this.showMenu(null);
            this.menuList.setItemRenderer(0, this.optionIcons);
            // Frame 1 marks sound off and frame 0 marks sound on.
            if (!GameUtil.isSoundOn())
              this.menuList.itemIconIds[0] = 1;
            else
              this.menuList.itemIconIds[0] = 0;
            break;
          case 36:
          case 44:
            this.showMenu(null);
            this.menuList.focusIndex = BubbleGame.selectedGroup;
            // Entering the group menu clears the stored level selection, so the grid focuses from
            // its first cell.
            BubbleGame.selectedLevel = 0;
            break;
          default:
            this.showMenu(null);
            break;
        }
        break;

      case 5:
        switch (this.state) {
          case 11:
            this.textPanelPercent = 60;
            this.showText(BitmapFont.getText(56));
            this.cursorPos = 0;
            this.editText = HighScores.playerNames[HighScores.currentPlayer];
            break;
          case 37:
            // Level selection grid for the current group.
            int totalCols = BubbleGame.levelCounts[BubbleGame.selectedGroup];

            // Split the level count into columns and at most 8 rows.
            BubbleGame.createPanel(0, 0, 100, 100, false);
            // Keeps the largest divisor from 1 to 8 as the row count, so every row is full. 24
            // levels give 8 rows of 3, 7 levels give 7 rows of 1, and 11 levels give 1 row of 11.
            for (int i = 1; i < 9; ++i) {
              if (totalCols % i == 0) {
                gridRows = i;
                gridColumns = totalCols / i;
              }
            }

            final String textBuffer[] = new String[totalCols];
            final short cellCodeBuffer[] = new short[totalCols + 1];
            levelGrid = new TileGrid(0, gridColumns, gridRows, 0, 0, 50, 50, cellWidth, cellHeight);

            // The codes are shifted by one behind a leading -1, so the buffer holds one entry more
            // than the level count.
            cellCodeBuffer[0] = -1;
            cellFrames = new int[totalCols][1];

            // Offset of this group in the completed-level table.
            int offset = 0;
            // The completed-level table is flat over all groups, so this group's entries start after the
            // counts of the groups before it. Only groups 0 to 2 are handled.
            if (BubbleGame.selectedGroup == 1)
              offset = BubbleGame.levelCounts[0];
            if (BubbleGame.selectedGroup == 2)
              offset = BubbleGame.levelCounts[0] + BubbleGame.levelCounts[1];

            firstFreeIndex = -1;

            // Make the stored selection relative to this group.
            for (int i = 0; i < BubbleGame.selectedGroup; ++i) {
              // selectedLevel arrives as an absolute index and is made relative to this group. With
              // counts {20, 15}, selectedGroup 1 and selectedLevel 23, it becomes 3.
              BubbleGame.selectedLevel = BubbleGame.selectedLevel - BubbleGame.levelCounts[i];
            }

            for (int i = 0; i < totalCols; ++i) {

              // Cell labels are numbered from 1.
              textBuffer[i] = "" + (i + 1);

              cellCodeBuffer[i + 1] = (short) i;

              // Completed levels get the extra sprite 2 after the focus frame in slot 0. Other
              // levels keep only the focus slot.
              if (HighScores.completedLevels[offset++]) {
                cellFrames[i] = new int[] { 0, 2 };
              } else {
                cellFrames[i] = new int[] { 0 };

                // Focus the first unmarked level at or after the stored selection.
                if (firstFreeIndex == -1) {
                  // The focus moves to the first locked level at or after the stored selection. If
                  // none exists, the relative value stays as it is.
                  if (i >= BubbleGame.selectedLevel) {
                    firstFreeIndex = i;
                    BubbleGame.selectedLevel = i;
                  }
                }
              }

            }

            // A selection from an earlier group turns negative after the subtraction above, so it
            // falls back to the first cell.
            if (BubbleGame.selectedLevel < 0) {
              BubbleGame.selectedLevel = 0;
            }

            levelGrid.textRenderer = this.font;
            levelGrid.cellTexts = textBuffer;
            levelGrid.textAlign = 12;
            levelGrid.cellCodes = cellCodeBuffer;

            levelGrid.outlineColor = 0xFFFFFF;
            levelGrid.fillColor = 0x666666;
            levelGrid.focusOutlineColor = 0x00FF00;
            levelGrid.focusFillColor = 0x00FFFF;
            levelGrid.cellRenderer = cellSprite;
            levelGrid.cellFrames = cellFrames;
            levelGrid.setFocus(BubbleGame.selectedLevel);
            break;
        }
      default:
        break;
    }

    GameUtil.setSoftKeys(this.leftSoftKey, this.rightSoftKey);
    // Row 14 silences the music, and every other state restarts sound 0 when it is not playing.
    if (this.state == 14) SoundPlayer.stop();
    else if (!SoundPlayer.isPlaying(0)) SoundPlayer.playSound(0, -1);
    this.layout(GameUtil.getScreenWidth(), GameUtil.getScreenHeight(), GameUtil.getRootMargin());

    // Keep rendering and update loops running.
    return 5;
  }

  private void showMenu(String[] itemLabels) {
    // One list is built once and reused for every menu state.
    if (this.menuList == null) {
      // Create the reusable menu list helper.
      this.menuList = new OptionList();
      this.menuList.showArrows = true;
      this.menuList.arrowIcon = GameUtil.getImage(10, 11);
      this.menuList.setBounds(this.menuList.left, this.menuList.top,
              this.menuList.width, this.menuList.height);
    }
    if (itemLabels != null) {
      this.menuList.itemLabels = itemLabels;
      this.menuList.useLabels = true;
      this.menuList.init(this.font, itemLabels.length, this.panelLeft, this.topY, this.panelInnerWidth, this.contentHeight, 4, 1, true, false, 0);
    } else {
      int[] itemIds = new int[this.optionCount];
      System.arraycopy(this.stateInfo[this.currentRow], this.optionOffset,
              itemIds, 0, this.optionCount);
      if (this.rowType == 2)

        this.menuList.setItems(this.font, itemIds, this.panelLeft, this.bottomY,
                this.panelInnerWidth, this.bottomHeight, 4, 1, true, false);
      else
        this.menuList.setItems(this.font, itemIds, this.panelLeft, this.topY,
                this.panelInnerWidth, this.contentHeight, 4, 1, true, false);
    }
    // The remembered focus is restored here. The difficulty and group cases in enter() override it
    // afterwards.
    this.menuList.focusIndex = this.focusByState[this.state];
    this.menuList.setMinRowHeight(this.font.getHeight(), -1);

  }

  private void showText(char[] message) {
    // Reflow text inside the available width and optional constraints.
    if (this.rowType == 2) {
      BubbleGame.showMessage(message, this.panelX, this.topY, this.panelWidth, this.textPanelHeight, false);
      BubbleGame.panel.getTextLayout().scrollMode = 2;
    } else {
      BubbleGame.showMessage(message, this.panelX, this.topY, this.panelWidth, this.contentHeight, false);
      BubbleGame.panel.getTextLayout().scrollMode = 1;
    }
  }

  public final int tick() {
    // Baseline result falls back to "stay on this screen".
    int i = -1;
    this.lastKey = GameUtil.getKeyCode();

    // Process input based on the current row flavor.
    switch (this.rowType) {

      case 0:
      case 1: {

        BubbleGame.panel.handleKey(this.lastKey);

        if (-20 == this.lastKey || -22 == this.lastKey) {
          i = 1;
          switch (state) {
            case 13: {
              // Confirming row 13 resets the current player's record and saves it.
              HighScores.resetProgress();
              GameUtil.saveRecord(1, HighScores.currentPlayer);
              break;
            }
            default:
              break;
          }
        } else if (-21 == this.lastKey) {
          if (this.leftSoftKey != -1)
            i = 0;
        } else {
          if (6001 == this.lastKey) {
            // Text rows without a back target treat 6001 as choosing option 1.
            if (this.stateTransitions[this.state][0] != -1) {
              i = 0;
            } else {
              i = 1;
            }
          }
        }
        break;
      }

      case 2: {

        BubbleGame.panel.handleKey(this.lastKey);
        // Step the menu to update focus and detect a selection.
        int j = this.menuList.handleKey(this.lastKey);
        this.selectedIndex = this.menuList.focusIndex;
        this.focusByState[this.state] = this.selectedIndex;
        if (j == 1) {
          // Selection chosen; map to the fall-through transition index.
          i = this.selectedIndex + 1;
          switch (state) {
            case 8:
            case 9:
              if (HighScores.currentPlayer != -1)
                GameUtil.saveRecord(1, HighScores.currentPlayer);
              // The previous player's record is saved before currentPlayer changes. A failed load
              // resets the new player's record and saves it, so the record exists afterwards.
              HighScores.currentPlayer = this.selectedIndex;
              HighScores.playerRecordLoaded = GameUtil.loadRecord(1, HighScores.currentPlayer);
              if (!HighScores.playerRecordLoaded) {
                HighScores.resetProgress();
                GameUtil.saveRecord(1, HighScores.currentPlayer);
              }
              break;
            case 27:
            case 33:
            case 41:
              if (this.selectedIndex == 1) {
                GameUtil.saveRecord(1, HighScores.currentPlayer);
              }
              break;
            default:
              break;
          }
        } else if (-21 == this.lastKey || 6001 == this.lastKey) {
          // Back action uses the first transition number.
          if (this.leftSoftKey != -1)
            i = 0;
        }
        break;
      }

      case 3: {

        int j = this.menuList.handleKey(this.lastKey);
        this.selectedIndex = this.menuList.focusIndex;
        if (j == 1) {
          i = this.selectedIndex + 1;
          switch (state) {
            case 1:
            case 16:
              if (this.selectedIndex == 0) {
                // Turning sound off also stops playback at once.
                GameUtil.setSoundOn(!GameUtil.isSoundOn());
                if (!GameUtil.isSoundOn())
                  SoundPlayer.stop();
              }
              break;
            case 6:
            case 17:
              // The option index is the dictionary index, and the change is saved at once.
              GameUtil.loadDictionary(this.selectedIndex);
              GameUtil.saveRecord(0, 0);
              break;
            case 36:
            case 44:
              BubbleGame.selectedGroup = this.selectedIndex;
              break;
          }
          // The chosen option is remembered, while leaving by back clears it.
          this.focusByState[this.state] = this.selectedIndex;
        } else if (-21 == this.lastKey || 6001 == this.lastKey) {
          if (this.leftSoftKey != -1) {
            i = 0;
            // Reset the remembered focus when leaving via back.
            this.focusByState[this.state] = 0;
          }
          if (this.state == 0 && 6001 == this.lastKey) {
            // The 6001 key on the main menu takes the last entry. That entry is 5 in both the
            // 8-entry and the 7-entry row, so the exit prompt stays reachable even though row 0
            // has no back key.
            i = this.stateTransitions[0].length - 1;
          }
          // Row 14 has no back key, so only 6001 reaches cell 0, which maps to exit code 110.
          if (this.state == 14 && 6001 == this.lastKey) {
            i = 0;
          }
        }
        break;
      }

      case 5: {
        switch (this.state) {
          case 11:
            // Name editor: up/down change the character, left/right move the cursor.
            switch (this.lastKey) {

              case -6:
                adjustChar(cursorPos, 1);
                break;

              case -1:
                adjustChar(cursorPos, -1);
                break;

              case -2:
                if (cursorPos > 0)
                  cursorPos--;
                break;

              case -5:
                // The cursor stays between 0 and the last character of the edited name.
                if (cursorPos < editText.length() - 1)
                  cursorPos++;
                break;
              case -22:
              case -20:
                HighScores.playerNames[HighScores.currentPlayer] = editText;
                i = 1;
                break;

              case -21:
              case 6001:
                i = 0;
                break;
            }
          default:
            break;
          case 22:
            if (-20 == this.lastKey || -22 == this.lastKey)
              i = 1;
            break;
          case 37:
            // Place the arrow sprites beside the level grid.
            this.arrowWidth = arrowSprite.frameWidth(0);
            this.arrowHeight = arrowSprite.frameHeight(0);
            // The arrows are centered in the side margins. With margin 24, innerWidth 192 and an
            // 11-pixel frame, rightArrowX is 222 and leftArrowX is 6.
            this.rightArrowX = this.margin + this.innerWidth + (this.margin - this.arrowWidth) / 2;
            this.leftArrowX = (this.margin - this.arrowWidth) / 2;
            this.arrowY = this.topY + (this.gridAreaHeight - this.arrowHeight) / 2;

            // Move the focus, showing the highlight frame only on the focused cell.
            this.cellFrames[levelGrid.focusCell][0] = 0;
            final int keyResult = this.levelGrid.moveCursor(this.lastKey);
            this.cellFrames[levelGrid.focusCell][0] = 1;

            // Confirm: store the absolute level index.
            if ((-20) == this.lastKey || (-22) == this.lastKey || keyResult == (-20)) {
              i = 1;
              this.selectedIndex = this.levelGrid.focusCell;
              BubbleGame.selectedLevel = this.selectedIndex;
              for (int j = 0; j < BubbleGame.selectedGroup; ++j) {
                BubbleGame.selectedLevel = BubbleGame.selectedLevel + BubbleGame.levelCounts[j];
              }
              // Clearing the key here stops the switch below from writing the group-relative
              // selectedIndex back over the absolute index just computed.
              this.lastKey = 0;
            }

            if ((-21) == this.lastKey || (6001) == this.lastKey) {
              i = 0;
            }

            switch (this.lastKey) {
              case (-22):
              case (-20):
                BubbleGame.selectedLevel = this.selectedIndex;
                i = 1;
                this.lastKey = 0;
                break;

              case (-21):
              case (6001):
                i = 0;
                this.lastKey = 0;
                break;
              default:
                break;
            }

            break;
        }
        break;
      }
    }
    this.lastKey = 0;

    this.lastKey = 0;

    // Advance blink timer for menu cursors.
    if (this.blinkTimer > 0) {
      this.blinkTimer--;
    }

    // Map the chosen transition index into a concrete opcode.
    if (i != -1) {
      // i is 0 for back and selectedIndex + 1 for an option. Targets of 100 and above become
      // return codes, and 7, 101, 104 and 107 are redirected first.
      this.nextState = this.stateTransitions[this.state][i];
      switch (this.nextState) {
        case 7:
          // With no player chosen, the player selection row comes first.
          if (HighScores.currentPlayer == -1)
            nextState = 9;
          break;

        case 100:
          return 28;

        case 101:
          // An unset savedGamePlayer entry skips the continue prompt for that group. Groups 1 and 2 go
          // to the group menu instead.
          if (HighScores.savedGamePlayer[0] == -1) {
            return 22;
          } else {
            nextState = 27;
          }
          break;

        case 102:
          return 23;

        case 103:
          return 22;

        case 104:
          if (HighScores.savedGamePlayer[1] == -1) {
            nextState = 36;
          } else {
            nextState = 33;
          }
          break;

        case 105:
          return (101);

        case 106:
          return 100;

        case 107:
          if (HighScores.savedGamePlayer[2] == -1) {
            nextState = 44;
          } else {
            nextState = 41;
          }
          break;

        case 108:
          return 201;

        case 109:
          return 200;

        case 110:
          return 26;

        case 111:
          return 27;

        case 112:
          return 29;
      }
      // 1 means nextState is set. It takes effect only in applyNextState(); 0 means nothing was
      // chosen.
      return 1;
    }
    return 0;
  }

  private void adjustChar(int i, int j) {
    String s = " ABCDEFGHIJKLNMOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    int k = s.length() - 1;
    int l = s.indexOf(editText.charAt(i));
    // Wraps around the character set in both directions. A character missing from the set gives
    // indexOf -1, so +1 lands on the first entry and -1 wraps to the last.
    l += j;
    if (l < 0)
      l = k;
    else if (l > k)
      l = 0;
    editText = GameUtil.replaceChar(editText, cursorPos, s.charAt(l));
  }

  public final void paintTransition(Graphics g) {
  }

  public final void paintFrame(Graphics g) {
    GameUtil.useRootViewport(0);
    // Clear and paint the background behind the painted UI.
    GameUtil.fillScreen(g, 0x3F81);

    if (this.state != 22) {
      GameUtil.drawImage(g, this.titleImage, (this.screenWidth - this.titleImageWidth) / 2,
              (this.topBarHeight - this.titleImageHeight) / 2);
      if (HighScores.currentPlayer != -1) {
        GameUtil.setColor(g, 0x334253);
        GameUtil.fillRect(g, 0, 0, 48, 9);
        GameUtil.setColor(g, 0xADDAFF);
        GameUtil.drawRect(g, 0, 0, 48, 9);
        this.font.drawText(g, this.font.toChars(HighScores.playerNames[HighScores.currentPlayer]), 0, 0, 48, 9, 0x0000000C,
                false);
      }
    }

    switch (this.rowType) {

      case 0:
      case 1:
        BubbleGame.panel.paint(g);
        break;
      case 2:
        BubbleGame.panel.paint(g);
        this.menuList.paintList(g);
        break;
      case 3:
        this.menuList.paintList(g);
        break;
      case 5:
        switch (this.state) {
          case 11:
            BubbleGame.panel.paint(g);
            this.editChars = this.font.toChars(this.editText);
            int j = this.font.stringWidth(this.editChars);
            this.font.drawEdit(g, this.editCursorImage, this.editChars, halfWidth - j / 2,
                    this.bottomY + (this.bottomHeight - this.fontHeight) / 2, j, this.cursorPos);
            break;

          case 22:
            GameUtil.setClipRect(g, 0, 0, this.screenWidth, this.screenHeight);
            GameUtil.drawImage(g, this.titleImage, (this.screenWidth - this.titleImageWidth) / 2, (this.screenHeight - this.titleImageHeight) / 2);
            break;
          case 37:
            // Show the focused cell number and the cell count.
            String cellCount = "" + (levelGrid.focusCell + 1) + " / "
                    + (gridColumns * gridRows);
            this.font.drawText(g, cellCount, 0, this.topY + this.contentHeight - this.font.getHeight(),
                    this.screenWidth, this.font.getHeight(), 4, false);

            levelGrid.paintGrid(g);

            // Draw the arrows when the grid does not show all levels.
            if (levelGrid.areaWidth * levelGrid.areaHeight < cellSprite.frameWidth(1)
                    * cellSprite.frameHeight(1) * BubbleGame.levelCounts[BubbleGame.selectedGroup]) {
              this.arrowSprite.drawFrame(g, 1, rightArrowX, arrowY);
              this.arrowSprite.drawFrame(g, 0, leftArrowX, arrowY);
            }

            break;
          default:
            break;
        }
        break;
    }

    if (this.state != 22) {

      if (this.titleTextId != -1) {
        GameUtil.fillColoredRect(g, 0, this.topBarBottom - this.font.getHeight(), this.titleWidth + (this.padding << 1),
                this.font.getHeight(), 0xB40204);
        GameUtil.drawColoredRect(g, 0, this.topBarBottom - this.font.getHeight(), this.titleWidth + (this.padding << 1),
                this.font.getHeight(), 0);
        // blinkTimer starts at 8 in enter() and drops once per update. The title shows only on
        // even values, so it flickers for 8 updates and then stays drawn from 0 on.
        if ((this.blinkTimer & 1) == 0) {
          this.font.drawText(g, this.titleTextId, this.padding, this.topBarBottom - this.font.getHeight(), this.titleWidth, this.font.getHeight(),
                  0x00000009, false);
        }
      }
    }
  }

  public final void applyNextState() {
    // Only here does nextState take effect.
    this.state = this.nextState;
  }

  public final void dispose() {
    // Release image buffers and UI resources.
    this.titleImage = null;
    this.menuList = null;

    this.levelCells = null;
    this.levelImages = null;
    this.levelFlags = null;

    // -1 is the value stateInfo uses for an absent soft key.
    GameUtil.setSoftKeys(-1, -1);
    SoundPlayer.stop();

  }
}
