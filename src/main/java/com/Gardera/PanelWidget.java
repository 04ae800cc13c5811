/*
 * Draws a framed panel around up to three kinds of content: an option list, a text layout and a
 * tile grid. setBounds stores the outer rectangle, derives an inner area one pixel inside it and
 * hands that area to each content present; a tile grid may change the area, and the frame then
 * moves to wrap it. handleKey sends a key only to the first content present, in the order option
 * list, text, tile grid, while paint draws every content present after the fill, outline and
 * border. The text's scroll state is worked out in handleKey and read in paint to decide whether a
 * scrollbar is drawn.
 */
package com.Gardera;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Framed panel hosting an option list, a scrolling text layout or a tile
 * grid; forwards layout, key handling and painting to its content.
 */

public final class PanelWidget 
{
    private int outerX, outerY, outerW, outerH;
    private int innerX, innerY, innerW, innerH;
    private SpriteSheet borderTiles;
    private int outlineColor;
    private boolean hasOutline;
    private TextLayout textLayout;     //text (TextLayout)
    private TileGrid tileGrid;            //Base tile grid
    private OptionList optionList;    //Sub-widget
    private boolean filled;
    private int fillColor;
    private int anchorX, anchorY, anchorZ;
    private Image background;
    private boolean bgEnabled;
    private boolean visible;

    /**
     * Both colours get values here, but their flags stay off, so nothing is filled or outlined
     * until setFillColor or setOutlineColor is called. The inner fields keep their default of zero
     * until setBounds runs.
     */
    public PanelWidget() {
        borderTiles = null;
        hasOutline = false;
        outlineColor = 0xFF00FF;
        anchorX = anchorY = anchorZ = 0;
        filled = false;
        fillColor = 0xFF0000;
        bgEnabled = false;
        background = null;
        visible = true;
        outerX = outerY = outerW = outerH = 0;
    }

    /**
     * Set all geometry: compute inner bounds; propagate to child widgets; update root.
     */
    public final void setBounds(final int x, final int y, final int w, final int h) {
        this.outerX = x;
        this.outerY = y;
        this.outerW = w;
        this.outerH = h;
        // The inner area is inset one pixel on each side: outer (10, 20, 100, 50) gives inner (11,
        // 21, 98, 48).
        this.innerX = this.outerX + 1;
        this.innerY = this.outerY + 1;
        this.innerW = this.outerW - 2;
        this.innerH = this.outerH - 2;

        //Update scroll list view geometry
        // Lays the text out again with the new inner bounds. This uses the inner area before any
        // tile-grid adjustment below.
        this.setTextLayout(textLayout);

        //Propagate to child widget
        if (this.optionList != null) {
        	this.optionList.setBounds(this.innerX, this.innerY, this.innerW, this.innerH);
        }

        //Propagate to tile grid
        if (this.tileGrid != null) {
        	// setArea may shrink or move the area it is given. The panel then takes the grid's
        	// area as its inner area and rebuilds the outer rectangle one pixel outside it, so
        	// fill, outline and border surround the grid exactly.
        	this.tileGrid.setArea(this.innerX, this.innerY, this.innerW, this.innerH);
            this.innerX = this.tileGrid.left;
            this.innerY = this.tileGrid.top;
            this.innerW = this.tileGrid.areaWidth;
            this.innerH = this.tileGrid.areaHeight;
            this.outerX = this.innerX - 1;
            this.outerY = this.innerY - 1;
            this.outerW = this.innerW + 2;
            this.outerH = this.innerH + 2;
        }
    }

    /**
     * Set the colour of the filled inner area; 0x666666 turns the fill off.
     */
    public final void setFillColor(final int color) {
        // 0x666666 works as the "no fill" value; any other colour, black included, turns the fill
        // on.
        this.filled = (color != 0x666666);
        this.fillColor = color;
    }

    /** Sets the 8 border tiles, clockwise from the top-left corner, drawn inside the outer rectangle. */
    public final void setBorder(final SpriteSheet border) {
        this.borderTiles = border;
    }

    /** Sets and enables the outline colour of the outer rectangle. */
    public final void setOutlineColor(final int color) {
        this.outlineColor = color;
        this.hasOutline = true;
        if (this.textLayout != null) {
            // Re-applies the same text offset that setTextLayout sets.
            this.textLayout.setScrollbarLayout(4, 3, 4, 3);
        }
    }

    /**
     * Install a text panel as inner content; immediately updates its view geometry.
     */
    public final void setTextLayout(final TextLayout scrollList) {
        // Passing null removes the text content. setBounds calls this with the field itself to lay
        // the text out again in the new inner area.
        this.textLayout = scrollList;
        if (this.textLayout != null) {
            this.textLayout.setBounds(this.innerX, this.innerY, this.innerW, this.innerH);
        }
        if (scrollList != null) {
            scrollList.setScrollbarLayout(4, 3, 4, 3);
        }
    }

    /**
     * Handle key event; route to child widget → text scrolling → tile grid.
     * For text, returns the scroll position state (0 = nothing to scroll,
     * 1 = at end, 2 = at start, 3 = in between).
     */
    public final int handleKey(final int keyCode) {
        // An invisible panel, or one with no content, returns -1.
        if (this.visible) {
            if (this.optionList != null) {
                return this.optionList.handleKey(keyCode);
            }
            if (this.textLayout != null) {
                int hit = keyCode;
                TextLayout focusTextList = this.textLayout;
                // n is the largest scroll offset; zero or less means all the text fits in the
                // viewport.
                int n = focusTextList.totalHeight - focusTextList.viewportHeight;
                // Paged mode: key -5 moves down one page and key -2 moves up one, a page being the
                // viewport height rounded down to whole lines (viewport 100, font 16 gives 96).
                if (focusTextList.scrollMode == 2) {
                    if (hit == -5) {
                        if (focusTextList.scrollY < focusTextList.totalHeight - focusTextList.viewportHeight) {
                            focusTextList.scrollY += focusTextList.viewportHeight / focusTextList.font.getHeight() * focusTextList.font.getHeight();
                        }
                    }
                    else if (hit == -2) {
                        if (focusTextList.scrollY > 0) {
                            focusTextList.scrollY -= focusTextList.viewportHeight / focusTextList.font.getHeight() * focusTextList.font.getHeight();
                        }
                        if (focusTextList.scrollY < 0) {
                            focusTextList.scrollY = 0;
                        }
                    }
                }
                else {
                    // Smooth mode: keys -6 and -1 push the speed one way or the other, and any
                    // other key only lets the motion already under way continue.
                    if (n > 0) {
                        if (hit == -6) {
                            // scrollSpeed is a scroll speed in 1/16 px. A press adds 256 only while
                            // the speed is below 256, so it stays under 512.
                            if (focusTextList.scrollSpeed < 256) {
                                focusTextList.scrollSpeed += 256;
                            }
                        }
                        else if (hit == -1 && focusTextList.scrollSpeed > -256) {
                            focusTextList.scrollSpeed -= 256;
                        }
                    }
                    else {
                        // Text that fits cannot scroll, so both position and speed go back to
                        // zero.
                        focusTextList.scrollSpeed = 0;
                        focusTextList.scrollY = 0;
                    }
                    if (n > 0) {
                        // Each call moves the text by speed / 16 pixels, then lowers the speed's
                        // size by 64. From a speed of 256 the moves are 16, 12, 8 and 4 pixels, 40
                        // in all, over four calls.
                        focusTextList.scrollY += focusTextList.scrollSpeed >> 4;
                        if (focusTextList.scrollSpeed > 0) {
                            focusTextList.scrollSpeed -= 64;
                        }
                        else if (focusTextList.scrollSpeed < 0) {
                            focusTextList.scrollSpeed += 64;
                        }
                        else {
                            focusTextList.scrollSpeed = 0;
                        }
                        // Hitting either end stops the motion, so the text does not bounce or keep
                        // pushing against the limit.
                        if (focusTextList.scrollY < 0) {
                            focusTextList.scrollY = 0;
                            focusTextList.scrollSpeed = 0;
                        }
                        else if (focusTextList.scrollY > n) {
                            focusTextList.scrollY = n;
                            focusTextList.scrollSpeed = 0;
                        }
                    }
                }
                // This check comes first, so when n is zero or less the result is at first 2; the
                // check below then replaces it with 0.
                if (focusTextList.scrollY <= 0) {
                    hit = 2;
                }
                else if (focusTextList.scrollY > 0 && focusTextList.scrollY < n) {
                    hit = 3;
                }
                else {
                    hit = 1;
                }
                if (focusTextList.totalHeight - focusTextList.viewportHeight <= 0) {
                    hit = 0;
                }
                // paint reads this stored value and draws no scrollbar when it is 0.
                focusTextList.scrollState = hit;
                return hit;
            }
            else if (this.tileGrid != null) {          
                return this.tileGrid.moveCursor(keyCode);
            }
        }
        return -1;
    }

    /**
     * Full widget paint: inner fill → outer outline → child widget → clipped
     * text lines with scrollbar → tile grid.
     */
    public final void paint(final Graphics g) {
        // Drawing order matters: fill, outline and border go first, and each content is drawn on
        // top of them.
        if (this.visible) {
            if (this.filled) {
                GameUtil.fillColoredRect(g, this.innerX, this.innerY, this.innerW, this.innerH, this.fillColor);
            }
            if (this.hasOutline) {
                GameUtil.drawColoredRect(g, this.outerX, this.outerY, this.outerW - 1, this.outerH - 1, this.outlineColor);
            }
            if (this.borderTiles != null) {
                // right and bottom are the positions of the last tile column and row. Edge tiles
                // are placed one tile apart starting one tile in. With outerX 0, outerW 50 and 8
                // px tiles, right is 42 and the top edge gets tiles at 8 to 40. The tile at 40
                // overlaps the corner, and the corners are drawn afterwards so they cover it.
                final int right = this.outerX + this.outerW - this.borderTiles.width;
                final int bottom = this.outerY + this.outerH - this.borderTiles.height;
                for (int x = this.outerX + this.borderTiles.width; x < right; x += this.borderTiles.width) {
                    this.borderTiles.drawFrame(g, 1, x, this.outerY);
                    this.borderTiles.drawFrame(g, 5, x, bottom);
                }
                for (int y = this.outerY + this.borderTiles.height; y < bottom; y += this.borderTiles.height) {
                    this.borderTiles.drawFrame(g, 3, right, y);
                    this.borderTiles.drawFrame(g, 7, this.outerX, y);
                }
                this.borderTiles.drawFrame(g, 0, this.outerX, this.outerY);
                this.borderTiles.drawFrame(g, 2, right, this.outerY);
                this.borderTiles.drawFrame(g, 4, right, bottom);
                this.borderTiles.drawFrame(g, 6, this.outerX, bottom);
            }
            if (this.optionList != null) {
            	this.optionList.paintList(g);
            }
            if (this.textLayout != null) {
        		final TextLayout layout = this.textLayout;
        		if(layout.lines != null) {
        			int textY = layout.y;
        			// Text shorter than the viewport is centred vertically: a 60 px text in a 100
        			// px viewport starts 20 px lower.
        			if (layout.totalHeight - layout.viewportHeight < 0) {
                        textY += (layout.viewportHeight - layout.totalHeight) / 2;
                    }
        			// The clip is saved and narrowed to the viewport, and popClip restores it
        			// after the lines, before the scrollbar is drawn outside the viewport.
        			GameUtil.pushClip(g);
                    GameUtil.setClipRect(g, layout.x, textY, layout.viewportWidth, layout.viewportHeight);
        			// delta is the lowest line top still drawn. In paged mode it is raised by one
        			// font height less 2 px. With a 100 px viewport and a 16 px font it becomes
        			// 86, so a line starting at 96 is left for the next page and not shown cut
        			// off.
        			int delta = layout.viewportHeight;
                    if (layout.scrollMode == 2 && layout.totalHeight > layout.scrollY) {
                        delta -= layout.font.getHeight() - 2;
                    }
                    for (int i = 0; i < layout.lines.size(); ++i) {
                        final int lineTop = i * layout.font.getHeight();
                        final int y = lineTop - layout.scrollY;
                        // Only lines that reach into the window are drawn: the top must be below
                        // minus one line height and above delta.
                        if (-layout.font.getHeight() < y) {                           
                            if (y < delta) {
                                // each entry packs the start offset (high 16 bits) and length (low 16 bits)
                                final int intValue = (int)layout.lines.elementAt(i);
                                final int x = intValue >> 16;
                                int length = intValue & 0xFFFF;
                                // A textLength other than -1 caps how many characters show. The
                                // line that crosses the cap is cut short, and later lines get a
                                // length of zero or less and are skipped.
                                if (layout.textLength != -1 && x + length > layout.textLength) {
                                    length = layout.textLength - x;
                                }
                                if (length > 0) {
                                    // drawText takes a whole array, so the line's part of the text
                                    // is copied into its own array first.
                                    final char[] array = new char[length];
                                    System.arraycopy(layout.text, x, array, 0, length);
                                    layout.font.drawText(g, array, layout.x, textY + y, layout.viewportWidth, layout.viewportHeight, layout.textAlign, false);
                                }
                            }
                        }
                    }
                    GameUtil.popClip(g);
                    if (layout.scrollMode == 2) {
                    	if(layout.showScrollbar) {
                    		if(layout.scrollState != 0) {   	
        	                    int pageCount = 0;
                    			// The paging bar is horizontal and shrinks with the page count.
                    			// With pageHeight = 48 and 200 px of text: 5 pages, pageScale = 65536/5 = 13107, a
                    			// 100 px viewport gives width 19, and cursor 96 gives offset 39.
                    			final int pageHeight = layout.viewportHeight / layout.font.getHeight() * layout.font.getHeight();                           
        	                    int k = 0;
        	                    while (k < layout.totalHeight) {
        	                        ++pageCount;
        	                        k += pageHeight;
        	                    }
        	                    int pageScale = layout.viewportHeight << 16;
                    			pageScale /= layout.viewportHeight * pageCount;                    
        	                    final int thumbWidth = layout.viewportWidth * pageScale >> 16;
        	                    final int thumbX = (layout.scrollY * layout.viewportWidth / pageHeight * pageScale >> 16) + layout.x;
        	                    // The paging bar sits below the viewport, scrollbarGapY away. Its
        	                    // fill is inset one pixel inside its border.
        	                    final int barY = layout.y + layout.scrollbarGapY + layout.viewportHeight;                                                                               
                    			GameUtil.fillColoredRect(g, thumbX, barY + 1, thumbWidth, layout.scrollbarSize - 1, layout.scrollbarFillColor);
                    			GameUtil.drawColoredRect(g, thumbX, barY, thumbWidth, layout.scrollbarSize, layout.scrollbarBorderColor);
        	               }
                    	}
                    }
        			else if(layout.showScrollbar) {
        				if(layout.scrollState != 0) {
	                        // The vertical bar uses 16.16 fixed point. A 100 px viewport over 400
	                        // px gives barScale 16384, thumb 25 px, and cursor 200 puts it 50 px down.
	                        int barScale = layout.viewportHeight << 16;
	                        barScale /= layout.totalHeight;                     
	                        final int thumbHeight = layout.viewportHeight * barScale >> 16;
	                        final int thumbY = (layout.scrollY * barScale >> 16) + layout.y;
	                        // The vertical bar sits right of the viewport, scrollbarGapX away,
	                        // with the fill one pixel inside the border.
	                        GameUtil.fillColoredRect(g, layout.x + layout.scrollbarGapX + layout.viewportWidth + 1, thumbY, layout.scrollbarSize - 1, thumbHeight, layout.scrollbarFillColor);
	                        GameUtil.drawColoredRect(g, layout.x + layout.scrollbarGapX + layout.viewportWidth, thumbY, layout.scrollbarSize, thumbHeight, layout.scrollbarBorderColor);
	                    }
	                }                             
                }
            }
            // The tile grid is drawn last, on top of any other content.
            if (this.tileGrid != null) {
                this.tileGrid.paintGrid(g);
            }
        }
    }

    /** Getter accessors. */
    public final TextLayout getTextLayout() {
        // Returns null while no text content is installed.
        return this.textLayout;
    }
}
