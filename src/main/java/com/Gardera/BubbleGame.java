package com.Gardera;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BubbleGame
{
	public static final int[] SOUND_IDS = { 1, 2, 3, 4 };

	public final static int[] COLORS =
	{
		0x28FEE1,
		0xE2E214,
		0xFF0000,
		0x0AE11B,
		0xD261DF,
		0x0631C2,
		0x474747,
		0xffffff,
		0xffffff,
	};

	public static final int[] SCORES = { 0xa, 0x19, 0xf };

	private static final int[] OVERLAY_BLINK_PHASES =
	{
		0, 0, 0,
		1, 1, 1,
		0, 0, 0,
		1, 1, 1,
		0, 0, 0,
		1, 1, 1,
		0, 0, 0,
		2, 2, 2,
		0, 0, 0,
		2, 2, 2,
		0, 0, 0,
		2, 2, 2,
	};

	public static PanelWidget panel;
	private static TextLayout messageText;
	public static Image panelTile;
	public static char[] resultText;
	public static int time;
	public static int bubble_bullet;
	public static int bubble_speed;
	public static int levelbg;
	public static Image scoreDigitsImage;
	public static Image bonusDigitsImage;
	public static int[] cellValues;
	public static int [] colorCounts;   //number of bubbles per color
	public static int cols;
	public static int rows;
	public static int cellCount;
	public static int colorCount;
	public static int pathIndex;
	public static int level;
	public static int[] pathCoords; //x/y pairs of the current path
	public static int []routeSegment;
	public static boolean gameOver;
	public static boolean bPaused;
	public static int level_bonus;
	public static int levelendSat;
	public static int timeRemain;
	public static int[][][] aimRoutes;
	public static int Maxlevel;
	public static int areaX;
	public static int areaY;
	public static int areaW;
	public static int areaH;
	public static int [][] cellPositions;
	public static int rowLimits[]; //per-row column limit, null means every row uses cols
	public static int intOffsetX;
	public static int level_Clear;
	public static int [][] grid;
	public static int pathStepCount;
	public static int [][] sameColorNeighbors;
	public static int[] cellStates;
	public static SpriteSheet bubbles;
	public static SpriteSheet bubbles2;
	public static SpriteSheet bubbles3;
	public static SpriteSheet bubbles4;
	public static SpriteSheet bubbles5;
	private static SpriteSheet bubbles6;
	private static SpriteSheet popSprite;
	public static SpriteSheet powerUpIcons;
	public static int w_bubbles;
	public static int w_bubbles2;
	public static int w_bubbles3;
	public static int w_bubbles4;
	public static int h_bubbles;
	public static int h_bubbles2;
	public static int h_bubbles3;
	public static int h_bubbles4;
	private static int w_bubbles5;
	private static int w_bubbles6;
	public static int bubbleW;
	public static int bubbleH;
	public static int timeOver;
	public static int aimSpeedFactor = 1;
	public static int insanity;
	public static int hitTolerance;
	public static int [] burstQueue;
	public static int nav;
	public static int pc;
	public static int nd = -1;
	public static long lastDistance;
	public static long route0Distance;
	public static int aimAngle;
	public static int maxcol;
	public static int pathCount;
	public static int selectedGroup; //menu choice: game mode of the level mode, difficulty of the ring mode
	public static int selectedLevel; //absolute level index across the groups of the level mode
	public static int[] levelCounts = { 6, 6, 6 }; //levels per group of the level mode
	private static int score;
	public static int scoreMultiplier = 1;
	public static int bonusMultiplier; //shown on the HUD only
	public static int currentColor;
	public static int targetIndex;
	public static int hitX;
	public static int hitY;
	public static boolean targetFound;
	public static boolean bouncing;
	public static int popTimer;
	public static int shiftInterval;
	public static int shiftTimer;
	public static int[][] nextRow;
	public static int centerX;
	public static int centerY;
	public static int bubbleRadius;
	public static int cannonX;
	public static int cannonY;
	public static int boardX;
	public static int boardY;
	public static int pivotX;
	public static int pivotY;
	public static int gridWidth;
	public static int gridHeight; //ring count in the ring mode, pixels in the level mode
	public static int boardWidth; //board in the ring and arcade modes, one cell in the level mode
	public static int boardHeight;
	public static int bubbleGap;
	public static int bubbleSpan;

	/**
	 * The panel is never focused here. createPanel must run before setTextLayout because it
	 * replaces panel with a new panel.
	 */
	public static void showMessage( char[] msg, int x, int y, int width, int height, boolean closeButton )
	{
		messageText = new TextLayout( GameUtil.getFont(), msg, x, y, width, height, 4 );
		messageText.setScrollbarStyle( true, 4, 2, 0xffffff, 0xa4d0eb );
		createPanel(x, y, width, height, false);
		panel.setTextLayout( messageText );
	}

	public static void createPanel( int x, int y, int width, int height, boolean focused )
	{
		panel = new PanelWidget();
		panel.setBounds(x, y, width, height);
		if( focused ) panel.setFillColor( 0x8000ff );
			else panel.setFillColor( 0x5b6a7a );
		panel.setOutlineColor( 0xccd6e4 );
	}

	/**
	 * Replaces two-character codes "[x": a is a plain int, b a signed int, c six digits, d signed
	 * six digits, g a formatted time, h characters 3 to 7 of it, z a string. Each int code takes
	 * the next entry of integers; once that runs out, the last value repeats.
	 */
	public static char[] formatText( BitmapFont font, char[] text, int[] integers, int integer, String[] stringArray, String string )
	{
		StringBuffer flag = new StringBuffer( font.toText( text ) );
		String string2 = null;
		int intValue2 = 0;
		int idx = 0;
		for( int i = 0; i < flag.length(); i++ )
	   	{
	   		char cSymbol;
	   		if( (cSymbol = flag.charAt( i )) == '[' )
	   		{
				if( integers != null && intValue2 < integers.length ) integer = integers[ intValue2 ];
				if( stringArray != null && idx < stringArray.length ) string = stringArray[ idx ];
				// A '[' as the last character makes this read past the end and throw.
				char symbol = flag.charAt( i+1 );
				StringBuffer buffer = new StringBuffer( 255 );
	    		switch( symbol )
	    		{
					case 'a':
						buffer.append( "" + integer );
						intValue2++;
					break;
					case 'b':
						if( integer >= 0 ) buffer.append( "+" );
						buffer.append( "" + integer );
						intValue2++;
					break;
					case 'c':
						buffer.append( GameUtil.formatNumber( integer, 6 ) );
						intValue2++;
					break;
					case 'd':
						// For negatives, integer - (integer << 1) is -integer, so -42 prints "-"
						// and then 42 in six digits.
						if( integer >= 0 ) buffer.append( "+" ).append( GameUtil.formatNumber( integer, 6 ) );
							else buffer.append( "-" ).append( GameUtil.formatNumber( integer - (integer << 1), 6 ) );
						intValue2++;
					break;
					case 'g':
						buffer.append( GameUtil.formatTime( integer ) );
						intValue2++;
					break;
					case 'h':
						string2 = GameUtil.formatTime( integer );
						buffer.append( string2.substring( 3, 8 ) );
						intValue2++;
					break;
					case 'z':
						buffer.append( string );
						idx++;
					break;
	    		}
	    		// An unknown code leaves buffer empty, so the marker stays in the text unchanged.
	    		if( buffer.length() != 0 )
	    		{
	    			// Both deletes use index i: the first removes '[', then the code letter shifts
	    			// into i.
	    			flag.deleteCharAt( i );
	    			flag.deleteCharAt( i );
	    			flag.insert( i, buffer );
	    			i += buffer.toString().length() - 1;
	    		} //if
	   		} //if
	    } //for
	    return font.toChars(flag.toString());
	}

	public static int getScore()
	{
		return score;
	}

	public static void setScore( int value )
	{
		score = value;
	}

	/**
	 * Scores one pop sequence: special counts the popped cells that carry an overlay (value
	 * 9 or above) and pay SCORES[1], plain the others, which pay SCORES[0]. SCORES[2] is the extra
	 * of a special cell over a plain one.
	 */
	public static void addScore( int special, int plain )
	{
		score += ( special * SCORES[1] + plain * SCORES[0] ) * scoreMultiplier;
		if( score > 999999 ) score = 999999;
	}

	public static void resetScores()
	{

	}

	public static void resetBoard()
	{

	}

	public static void resetPaths()
	{

	}

	public static void setAimAngle( int angle )
	{
		aimAngle = angle;
	}

	public static int getAimAngle()
	{
		return aimAngle;
	}

	public static void addAimDelta( int x, int y )
	{
		// Worked numbers with bonus 1: x=1, y=0 gives thickness 8333 and angle 8, adding 6. x=0,
		// y=1 gives 7500 and 18, adding 13.
		int thickness=7500+833*x;
	    int angle = (thickness * (10*x+25*y) / 10000);
	   	aimAngle += (thickness * angle/10000)*aimSpeedFactor;
	}

	public static void loadLevel( int StageIndex )
	{
		// Byte 1 is the column count and byte 2 the row count. Stage records start at byte 3, each
		// led by its length byte.
		byte[] LevelData = ImageLoader.readBytes( 72, 20 );
		int idx = 0;
		idx++;
		idx++;
		int cl = LevelData[ 1 ] & 0xff;
		idx++;
		int rl = LevelData[ 2 ] & 0xff;

		// Skips StageIndex records by their length bytes.
		for( int i = 0; i < StageIndex; i++ )
		{
			int l = LevelData[ idx++ ] & 0xff;
			idx = idx+l;
		}

		int l = LevelData[ idx++ ] & 0xff;
		cellCount = rl * cl;
		rows = rl;
		cols = cl;
		cellStates = new int[ cellCount ];


		cellPositions = new int[ cellCount ][2];
		sameColorNeighbors = new int[ cellCount ][9];
		rowLimits = null;
		cellValues = new int[ rl * cl ];
		aimSpeedFactor = 1;
		int j = 0;

		//level data is run-length encoded: -1 followed by a count means that many empty cells
		for(int i = idx; i < idx + l; i++ )
		{
			// A -1 byte also consumes the count byte after it. Decoded cells must not exceed
			// rows*cols or the array write throws.
			byte entry = LevelData[i];
			if( entry == -1 ){
			    i++;
		        int len = LevelData[ i ] & 0xff;
		        for( int k = 0; k < len; k++ )
		            cellValues[j++] = -1;
		    } else
		        cellValues[j++] = entry & 0xff;
		}

		for( int i = 0; i < cellCount; i++ )
		{
		    if( cellValues[ i ] != -1 )
		    {
		        cellStates[ i ] = 1;
		        // colorCounts is only added to here, never cleared, and must already exist from
		        // loadSprites(false). The value modulo 9 picks the slot.
		        colorCounts[ cellValues[ i ] % 9 ]++;
		    } else
		        cellStates[ i ] = 0;
		}
	}

	public static void generateBoard( int rowCount, int columnCount, int filledCells )
	{

		// Fixed 9 by 13 board: the first three rows (27 cells) get random colours and the other 90
		// start empty.
		cols = 9;
		rows = 13;
		cellCount = 117;
		cellValues = new int[ cellCount ];
		cellStates = new int[ cellCount ];
		cellPositions = new int[ cellCount ][2];
		sameColorNeighbors = new int[ cellCount ][9];
		rowLimits = null;
		aimSpeedFactor = 1;

		for( int i = 0; i < cellCount; i++ )
		{
			if( i < cols*3 )
			{
				cellValues[ i ] = randomColor();
				cellStates[ i ] = 1;
				// Counts add to whatever colorCounts already holds.
				colorCounts[ cellValues[ i ] ]++;
			} else
			{
				cellValues[ i ] = -1;
				cellStates[ i ] = 0;
			}
		}
	}

	public static int getRowLimit( int row )
	{
		if( rowLimits != null ) return rowLimits[ row ];
		return cols;
	}

	public static int randomColor()
	{
		return GameUtil.randomInt( 0, colorCount-1 );
	}

	public static void buildPath( int x1, int y1, int x2, int y2 )
	{
		int xDiff =  absDiff( x1, x2 );
		int yDiff =  absDiff( y1, y2 );
		// dMax must not be 0 or the division throws. intPathSize scales pathStepCount by this
		// segment's share of dMax, and is never below 2.
		int dMax = GameUtil.approxDistance( areaW, areaH );
		int dCur = GameUtil.approxDistance( xDiff, yDiff );
		int intPathSize = pathStepCount * dCur / dMax;
		if( intPathSize < 2 ) intPathSize = 2;
		pathCoords = new int[ intPathSize << 1 ];
		// Example with x1=0, x2=100 and size 10: interior points are 11 to 88, and the last pair
		// is set to 100 below.
		for( int i = 1; i < intPathSize - 1; i++ )
		{
			pathCoords[ i << 1 ] = x1 > x2 ? x1 - i * xDiff / ( intPathSize - 1 ) : x1 + i * xDiff / ( intPathSize - 1 );
			pathCoords[ ( i << 1 ) + 1 ] = y1 > y2 ? y1 - i * yDiff / ( intPathSize - 1 ) : y1 + i * yDiff / ( intPathSize - 1 );
		}

		// Endpoints are written last, so they are exact whatever the integer division gave.
		pathCoords[ 0 ] = x1;
		pathCoords[ 1 ] = y1;
		pathCoords[ ( intPathSize << 1 ) - 2 ] = x2;
		pathCoords[ ( intPathSize << 1 ) - 1 ] = y2;
	}

	public static boolean advancePath()
	{
		boolean bEnd = false;
		// pathIndex is the x index of the current pair, so it moves by 2.
		if( pathIndex + 2 < pathCoords.length )
		{
			pathIndex += 2;
		} else
		{
			// Route entries hold start x,y at 0,1, the angle at 2 and end x,y at 3,4. The next
			// segment resumes at pair 1.
			if( routeSegment[0] < aimRoutes[0].length-1 )
			{
				pathIndex = 2;
				routeSegment[0]++;
				buildPath( aimRoutes[0][routeSegment[0]][0], aimRoutes[0][routeSegment[0]][1], aimRoutes[0][routeSegment[0]][3], aimRoutes[0][routeSegment[0]][4] );
			} else
			{
				// Returns true after the last segment and rewinds to segment 0. pathCoords keeps the
				// last segment's points.
				pathIndex = 0;
				routeSegment[0] = 0;
				bEnd = true;
			}
		}
		return bEnd;
	}

	public static void setTimeLimit( int timeBP )
	{
		timeRemain = timeBP;
	}

	/**
	 * Breadth-first walk from startCell over sameColorNeighbors, where [8] is the count and [0..7] are the
	 * cells. burstQueue gets a -1 between rings that are each bubbleW wider, measured from startCell.
	 * Returns true when at least 3 cells, startCell included, were reached.
	 */
	public static boolean collectMatchGroup( int startCell )
	{
		boolean end = false;
		int [] pathq;
		int at = startCell;
		int count = 0;
		burstQueue = createQueue();
		// pushQueue can return a new, larger array, so its result is always stored back.
		pathq = pushQueue( startCell, createQueue() );

		int rd = 0 + bubbleW;
		while( !end )
		{
			int n = popQueue( pathq );
			int dist = cellDistance( cellPositions[n][0], cellPositions[n][1], cellPositions[at][0], cellPositions[at][1] );
			if( dist > rd )
			{
				burstQueue = pushQueue( -1, burstQueue );
				rd += bubbleW;
			}
			burstQueue = pushQueue( n, burstQueue );
			count++;
			for( int i = 0; i < sameColorNeighbors[ n ][8]; i++ )
			{
				// Checking both queues keeps each cell from being queued twice.
				if( !queueContains( sameColorNeighbors[n][i], burstQueue ) &&  ! queueContains( sameColorNeighbors[n][i], pathq ) )
				{
					pathq = pushQueue( sameColorNeighbors[n][i], pathq );
				}
			}
			if( isQueueEmpty( pathq ) )
			{
				end = true;
			}
		}
		if( count >= 3 ) return true;
		else return false;
	}

	/**
	 * cellStates states: 0 is empty, 1 is shown, 10-12 pop over 3 ticks and 13-18 blink over 6
	 * ticks. Both animations end by clearing the cell.
	 */
	public static void updateBubbles()
	{
		for( int i = 0; i < cellCount; i++ )
   		{
			if( 10 <= cellStates[i] && cellStates[i] < 13 )
	   		{
				cellStates[i]++;
	   			if( cellStates[i] == 13 )
	   			{
	   				// Resetting to 0 here keeps the next block from also picking up the value 13
	   				// in the same pass.
	   				cellValues[i] = -1;
	   				cellStates[i] = 0;
	   			}
	   		}

			if( 13 <= cellStates[i] && cellStates[i] < 19 )
	   		{
				cellStates[i]++;
	   			if( cellStates[i] == 19 )
	   			{
					cellValues[i] = -1;
					cellStates[i] = 0;
				}
			}
		}
	}

	public static void loadSprites( boolean resuming )
	{
		bubbles = new SpriteSheet( 24, 15, 1, 9);
		bubbles2 = new SpriteSheet( 25, 15, 1, 9);
		bubbles3 = new SpriteSheet( 26, 15, 1, 9);
		bubbles4 = new SpriteSheet( 27, 15, 1, 9);
		bubbles5 = new SpriteSheet( 28, 15, 1, 9);
		bubbles6 = new SpriteSheet( 29, 15, 1, 9);
		popSprite = new SpriteSheet( 23, 15, 3, 1);
		powerUpIcons = new SpriteSheet( 20, 30, 15 );
		scoreDigitsImage = GameUtil.getImage( 22, 15 );
		bonusDigitsImage = GameUtil.getImage( 21, 15 );
		panelTile = GameUtil.getImage( 16, 11 );
		// The cell size for every skin comes from the third skin's first frame.
		bubbleW = bubbles3.frameWidth( 0 );
		bubbleH = bubbles3.frameHeight( 0 );

		// Only the false path reallocates these, which also zeroes the colour counts. colorCounts has 9
		// slots to match the modulo 9 in loadLevel.
		if( !resuming )
		{
			aimRoutes = new int[2][][];
			routeSegment = new int[2];
			colorCounts = new int[9];
		}
		w_bubbles = bubbles.width;
		w_bubbles2 = bubbles2.width;
		w_bubbles3 = bubbles3.width;
		w_bubbles4 = bubbles4.width;
		h_bubbles = bubbles.height;
		h_bubbles2 = bubbles2.height;
		h_bubbles3 = bubbles3.height;
		h_bubbles4 = bubbles4.height;
		w_bubbles5 = bubbles5.width;
		w_bubbles6 = bubbles6.width;
		
	}

	/**
	 * Midpoint circle with the decision value scaled by 4 to stay in integers. Each step draws
	 * four mirrored horizontal spans, so the disc is filled.
	 */
	public static void fillCircle( Graphics g, int x0, int y0, int radius, int color )
	{
		int x = 0;
		int y = radius;
		int p = 5 - radius * 4;
		while( x <= y )
		{
			GameUtil.drawColoredLine(g, x + x0, y + y0, -x + x0, y + y0, color );
			GameUtil.drawColoredLine(g, y + x0,  x + y0, -y + x0, x + y0, color );
			GameUtil.drawColoredLine(g, x + x0, -y + y0, -x + x0, -y + y0, color );
			GameUtil.drawColoredLine(g, y + x0, -x + y0, -y + x0, -x + y0, color );
			if( p > 0 )
			{
				y--;
				p -= y * 8;
			}
	
			x++;
			p += x * 8 + 4;
		}
	}
	public static void drawCell( Graphics g, int x, int y, int cellValue, int state, int spriteSet )
	{
		// A cell value is overlay*9 + sprite frame. For example, 23 gives frame 5 and overlay 2,
		// drawn as powerUpIcons frame 1. For -1 the division gives 0 in Java, so empty cells skip the
		// overlay.
		int intBubbleColor = cellValue / 9;
		if( cellValue == 8 ) intBubbleColor = 0;
		// State 1 always draws; blink states 13-18 draw only on even frames.
		if( state == 1 || ( MainCanvas.frameCounter % 2 == 0 && (13 <= state && state < 19) ) )
		{
			if( cellValue == -1 ) return;
			int intBubbleType = cellValue % 9;
			// spriteSet 0-5 selects the skin; any other value draws no bubble.
			switch (spriteSet)
			{
				case 0:
					bubbles.drawFrame( g, intBubbleType, x, y );
				break;

				case 1:
					bubbles2.drawFrame( g, intBubbleType, x, y );
				break;

				case 2:
					bubbles3.drawFrame( g, intBubbleType, x, y );
				break;

				case 3:
					bubbles4.drawFrame( g, intBubbleType, x, y );
				break;

				case 4:
					bubbles5.drawFrame( g, intBubbleType, x, y );
				break;

				case 5:
					bubbles6.drawFrame( g, intBubbleType, x, y );
				break;
			}
		}

		if( intBubbleColor != 0 && state == 1 )
		{
			int w = 0;
			switch (spriteSet)
			{
	    		case 0:
					w = w_bubbles;
	    		break;

	    		case 1:
					w = w_bubbles2;
	    		break;

	    		case 2:
					w = w_bubbles3;
	    		break;

	    		case 3:
					w = w_bubbles4;
	    		break;

	    		case 4:
					w = w_bubbles5;
	    		break;

	    		case 5:
					w = w_bubbles6;
	    		break;
			} //switch

			// Table entries of 0 draw every overlay, 1 only overlays up to 9, and 2 only those
			// above 9. The two groups therefore blink in different parts of the 36-frame cycle.
			if( intBubbleColor <= 9 && OVERLAY_BLINK_PHASES[ MainCanvas.frameCounter % OVERLAY_BLINK_PHASES.length ] == 1 )
			{
				// Width is used for the vertical centring too.
				powerUpIcons.drawFrame( g, intBubbleColor - 1, x - 1 + (w - powerUpIcons.width)/2, y - 1 + (w - powerUpIcons.height)/2 );
			} else if( intBubbleColor > 9 && OVERLAY_BLINK_PHASES[ MainCanvas.frameCounter % OVERLAY_BLINK_PHASES.length ] == 2 )
			{
				powerUpIcons.drawFrame( g, intBubbleColor - 1, x - 1 +(w - powerUpIcons.width)/2, y - 1 + (w - powerUpIcons.height)/2  );
			} else if( OVERLAY_BLINK_PHASES[ MainCanvas.frameCounter % OVERLAY_BLINK_PHASES.length ] == 0 )
			{
				powerUpIcons.drawFrame( g, intBubbleColor - 1, x - 1 +(w - powerUpIcons.width)/2, y - 1 + (w - powerUpIcons.height)/2  );
			}
		} //if


		if( 10 <= state && state < 13 )
		{
			int w = 0;
			switch (spriteSet) {
	    		case 0:
					w = w_bubbles;
	    		break;

	    		case 1:
					w = w_bubbles2;
	    		break;

	    		case 2:
					w = w_bubbles3;
	    		break;

	    		case 3:
					w = w_bubbles4;
	    		break;

	    		case 4:
					w = w_bubbles5;
	    		break;

	    		case 5:
					w = w_bubbles6;
	    		break;
			}

	    	// (cellStates - 10) runs 0 to 2 and is scaled over count. With 3 frames, states
	    	// 10, 11 and 12 show frames 0, 1 and 2.
	    	popSprite.drawFrame( g, ( state - 10 )*((popSprite.count - 1) + 1) / 3, x +(w - popSprite.width)/2, y +(w - popSprite.height)/2 );
	   }
	}

	public static void drawLabel( Graphics g, String text, String charset, Image img, int x, int y, int trim )
	{
		int TextW = GameUtil.textImageWidth( text, charset, img );
		int TextH = GameUtil.imageHeight( img );
		GameUtil.pushClip( g );
		// Trims dy/2 rows off the top and the rest off the bottom. For example, dy 4 with height
		// 20 keeps rows 2 to 17.
		GameUtil.setClipRect( g, x, y + trim / 2, TextW, TextH - trim );
		GameUtil.drawTextImage( g, text, charset, img, x, y );
		GameUtil.popClip( g );
	}

	//circular queue: q[0] is the head index, q[1] the element count, elements start at index 2
	public static int[] pushQueue( int value, int[] queue )
    {
        // The queue is full when count reaches length-2. The default 12-int queue holds 10, and
        // the 11th push grows it by 5.
        if( queue[1] > queue.length - 2 - 1 )
        {
            int[] tmp = queue;
            int min_increase_ = 5;
            queue = new int[queue.length + min_increase_];
            // Unwrapped contents keep their positions in the larger array.
            if( tmp[0]  + tmp[1] == tmp.length)
            {
                System.arraycopy(tmp, 0, queue, 0,tmp.length);
            } else
            {
                 //compute tail position
                int tail = tmp[0] + tmp[1];

               // Wraps past the end back to slot 2. For example, length 12, head 5 and count 10
               // give 5.
               if( tail >= tmp.length ) tail = tail % tmp.length + 2;

              // Copies the header and the wrapped part at the front, then moves the head run up by
              // 5 to the new end.
              System.arraycopy( tmp, 0, queue, 0, tail );

               System.arraycopy(tmp, tmp[0], queue, tmp[0] + min_increase_, tmp.length - tmp[0]);
               queue[0] += min_increase_;
            }
        }
        int tail = queue[0] + queue[1];

        if( tail >= queue.length ) tail = tail % queue.length + 2;
        queue[tail] = value;
        queue[1]++;
        return queue;
     }

	public static int popQueue( int[] q )
    {
        // -1 is also stored as a value (ring separators, removed entries), so use isQueueEmpty
        // rather than this result.
        if( q[1] == 0) return -1;
        int s = q[ q[ 0 ] ];
        // The head wraps from the last slot back to 2.
        if( q[ 0 ] == q.length - 1 )
        {
        	 q[0] = 0;
        	 q[1]--;
        	 q[0] += 2;
           return s;
        }
        q[ 0 ]++;
        q[ 1 ]--;
        return s;
     }

   public static int[] createQueue()//only init it with capacity
    {
        // 10 data slots follow the two header ints; the head starts at 2.
        int [] tmp =  new int[10+2];
        tmp[0] = 0;
        tmp[0] += 2;
        tmp[1] = 0;
        return tmp;
    }

   public static boolean  queueContains( int value, int[] queue )
    {
        int c = queue[ 0 ];
        for( int i = 0; i != queue[ 1 ]; i++ )
        {
           if( queue[c] == value ) return true;
           c++;
           if( c == queue.length ) c = 2;
        }
        return false;
     }

	public static boolean isQueueEmpty( int[] q )
    {
       if( q[ 1 ] == 0 ) return true;
       else return false;
     }

	public static int getQueueSize( int[] q )
	{
		return q[1];
	}

	public static void removeFromQueue( int value, int replacement, int[] queue )
	{
		int idx = queue[0];
		// Every match is overwritten with -1, not removed, so the count stays the same.
		for( int i = 0; i != queue[1]; i++ )
		{
			if( queue[idx] == value )
			{
				queue[idx] = -1; //remove at the point value occurs in queue
			}
	    	idx++;
	    	if( idx == queue.length ) idx = 2;
		}
	}

	public static boolean checkHit( int x, int y, int route )
	{
		int c_x = aimRoutes[route][routeSegment[route]][0] ;
		int c_y = aimRoutes[route][routeSegment[route]][1];

		int angle = aimRoutes[route][routeSegment[route]][2];

		int offst_x = c_x-areaX ;
		// Angles above 90 measure the offset from the right edge of the area.
		if(angle > 90)
			offst_x -= areaW;

		int p_x = c_x + -GameUtil.cos(angle) * (offst_x < 0 ? -offst_x:offst_x) / 65670;
		int p_y = c_y + -GameUtil.sin(angle) * (offst_x < 0 ? -offst_x:offst_x) / 65670;

		int dx2 = p_x - c_x;
		int dy2 = p_y - c_y;

		// cur_col is the cross product of (p-c) and (b-c).
		long cur_col = (dx2*(y-c_y) - dy2* (x-c_x) ); //current collision

		//squared distance of the point from the line through c and p
		lastDistance = ((cur_col*cur_col)<<4)/( dx2*dx2 + dy2*dy2 );
		lastDistance = lastDistance>>4;

		lastDistance = lastDistance<0 ? -lastDistance : lastDistance;
		// Only route 0 records its distance.
		if(route == 0) route0Distance = lastDistance;
		// hitTolerance is a percentage of bubbleW squared. For example, bubbleW 20 and hitTolerance 50 hit
		// below 200, about 14 pixels.
		if( lastDistance < bubbleW*bubbleW * (hitTolerance)/100 ){
			return true;
		} else {
			return false;
		}
	}

	public static void growRoutes( int route )
	{
		// Copies both routes; only route gets one extra zero-filled entry at the end. A route
		// outside 0..1 grows neither.
		int[][][] tmp = new int[2][][];
		for( int i = 0; i < 2; i++ )
		{
			if( route == i )
				tmp[i] = new int[aimRoutes[i].length+1][5];
			else
				tmp[i] = new int[aimRoutes[i].length][5];

			for( int j = 0; j < aimRoutes[i].length; j++ )
			{
				tmp[i][j][0] = aimRoutes[i][j][0];
				tmp[i][j][1] = aimRoutes[i][j][1];
				tmp[i][j][2] = aimRoutes[i][j][2];
				tmp[i][j][3] = aimRoutes[i][j][3];
				tmp[i][j][4] = aimRoutes[i][j][4];
			}
		}
		aimRoutes = tmp;
	}

	public static int cellDistance( int ax, int ay, int bx, int by )
   	{
        return GameUtil.approxDistance(absDiff(ax,bx), absDiff(ay,by));
   	}

	public static int absDiff( int val1, int val2 )
	{
		if( val1 > val2 ) return val1-val2;
		else return val2-val1;
	}

   	/**
   	 * Newton steps from a guess of 10 times (digit count + 1); for 100 the values are 40, 21, 12,
   	 * 10, 10. The x != 0 check stops before dividing by zero, so 0 returns 0.
   	 */
   	public static int integerSqrt( int value )
	{
		int x;
		int digits = 1;
		int n = value;
		do
		{
			n /=10;
			digits++;
		}while( n > 0 );

		x=digits*10; //initial guess
		int y=0;
		for( int i=0; i<6 && x!=0; i++ )// '6' is the number of iterations to run the algorithm(precision)
		{
			y=(x*x+value)/(x<<1);
			x=y;
		}
		return x;
	}

	public static void fillTiled( Graphics g, Image img,
									int x, int y,
									int width, int height )
	{
		GameUtil.pushClip( g );
		GameUtil.setClipRect( g, x, y, width, height );

		int imgWidth = GameUtil.imageWidth( img );
		int imgHeight = GameUtil.imageHeight( img );
		// Image width and height must be positive or the loops never end. The clip cuts off the
		// last partial tiles.
		for (int dx = 0; dx < width; dx += imgWidth)
		{
			for( int dy = 0; dy < height; dy += imgHeight)
				GameUtil.drawImage( g, img, x + dx, y + dy );
		}
		GameUtil.popClip( g );
	}


  }
