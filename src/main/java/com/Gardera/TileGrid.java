/*
 * Lays out a grid of fixed-size cells inside an area, tracks a focused cell moved by direction
 * keys, and paints the visible cells with sprite frames, colour boxes and text. setArea fits whole
 * cells into the area and reapplies the focus through setFocus; moveCursor updates cursorX,
 * cursorY, the window origin and focusCell on each key; paintGrid reads that same origin and focus
 * to draw. layoutType 0 scrolls a columns-by-rows grid one row or column at a time, while
 * layoutType 1, which the constructor selects, splits the cells into pages of visibleColumns ×
 * visibleRows.
 */
package com.Gardera;

import javax.microedition.lcdui.Graphics;

public final class TileGrid
{
   int left, top;
   public int areaWidth, areaHeight;
   private int resizeMode, lastLayout;
   public int textAlign;
   private int layoutType;
   private boolean enabled;
   private int cellCount;
   int columns, rows;
   /**
    * firstColumn and firstRow are the top-left of the shown window. In layoutType 1 firstColumn
    * holds the index of the first cell of the shown page and cursorX is that page start plus the
    * column, so cursorY * visibleColumns + cursorX is the cell index.
    */
   private int cellHeight, cellWidth, visibleColumns, visibleRows, firstColumn, firstRow;
   /**
    * moveCursor reads only element 0.
    */
   public short[] cellCodes;
   public String[] cellTexts;
   public SpriteSheet cellRenderer;
   /**
    * Frame ids per cell, drawn in order by cellRenderer as stacked layers.
    */
   public int[][] cellFrames;
   public BitmapFont textRenderer;
   public int focusCell;
   private int cursorX, cursorY;
   public int outlineColor, fillColor, focusOutlineColor, focusFillColor;
       
   public TileGrid(int gridType, int columns, int rows,
           int style, int bgColor, int fgColor, int unused, int cellWidth, int cellHeight)
   {
       this.cellHeight = cellHeight;
       this.cellWidth = cellWidth;
       this.columns = columns;
       this.rows = rows;
       focusCell = 0;
       cursorY = 0;
       cursorX = 0;
       enabled = true;
       resizeMode = 0;
       cellCount = columns * rows;
       lastLayout = 0;
       // The value 6710886 set here acts as the marker for no colour: paintGrid skips any fill or
       // outline equal to it.
       outlineColor = 6710886;
       fillColor = 6710886;
       focusOutlineColor = 6710886;
       focusFillColor = 6710886;
       layoutType = 1;
       // With cellWidth or cellHeight 0, setArea returns at once, so this call only takes effect
       // when both cell sizes are non-zero.
       setArea(0, 0, 50, 50);
   }
   
   public final void setArea(int x, int y, int width, int height)
   {
      // With resizeMode 1 the cell sizes act as percentages of the area: 50 of a 200-pixel width
      // gives 100. The constructor sets resizeMode 0 and nothing here changes it, so the snapping
      // branch below is the one taken.
      if(resizeMode == 1)
      {
         areaWidth = width;
         areaHeight = height;
         left = x;
         top = y;
         cellHeight = (areaHeight * cellHeight) / 100;
         cellWidth = (areaWidth * cellWidth) / 100;
      } else
      {
         if(cellWidth == 0 || cellHeight == 0)
         {
            return;
         }
         // Snaps the area to whole cells and centres it: width 100 with cellWidth 30 gives
         // areaWidth 90, left x + 5 and 3 visible columns.
         areaWidth = (width / cellWidth) * cellWidth;
         areaHeight = (height / cellHeight) * cellHeight;
         left = x + (width - areaWidth) / 2;
         top = y + (height - areaHeight) / 2;
      }
      visibleColumns = areaWidth / cellWidth;
      visibleRows = areaHeight / cellHeight;
      if(visibleColumns == 0)
      {
          return;
      }
      // Re-derives the cursor and page from the kept focusCell under the new column count.
      setFocus(focusCell);
   }
   
   public final void setFocus(int cell)
   {
      // Only cells 1 to cellCount - 1 are accepted; any other value leaves focus and cursor as
      // they were.
      if(cell > 0 && cell < cellCount)
      {
         focusCell = cell;
         if(visibleColumns != 0)
         {
            cursorX = focusCell % visibleColumns;
            cursorY = focusCell / visibleColumns;
            if(layoutType == 1)
            {
               // Example with 3 visible columns and 2 rows (pages of 6): cell 10 gives firstColumn
               // 6, cursorX 4 % 3 + 6 = 7 and cursorY 1, and 1 * 3 + 7 gives back 10.
               firstColumn = (focusCell / (visibleColumns * visibleRows)) * (visibleColumns * visibleRows);
               cursorX = (focusCell - firstColumn) % visibleColumns + firstColumn;
               cursorY = (focusCell - firstColumn) / visibleColumns;
            }
         }
      }
   }
   
   public final int moveCursor(int direction)
   {
      if(enabled)
      {
          switch(direction) {
              // Select keys return -20 at once without moving; every other path returns
              // cellCodes[0] when cellCodes is set, otherwise 0, whichever cell ends up focused.
              case -22:
              case -20:
                  return -20;
              // -1 is up, -6 down, -2 left and -5 right; an up or down move that would land past
              // the last cell is undone.
              case -1:
                  cursorY--;
                  if(layoutType != 1 && layoutType != 2) {
                      break;
                  }
                  focusCell = cursorY * visibleColumns + cursorX;
                  if(focusCell >= columns * rows)
                  {
                      cursorY++;
                  }
                  break;
              case -2:
                  cursorX--;
                  break;
              case -6:
                  cursorY++;
                  if(layoutType != 1 && layoutType != 2) {
                      break;
                  }
                  focusCell = cursorY * visibleColumns + cursorX;
                  if(focusCell >= columns * rows)
                  {
                      cursorY--;
                  }
                  break;
              case -5:
                  cursorX++;
                  focusCell = cursorY * visibleColumns + cursorX;
                  if(cursorX < firstColumn + visibleColumns)
                  {
                      if(focusCell >= columns * rows)
                      {
                          // This leaves cursorX a non-zero multiple of visibleColumns at or beyond
                          // the cell total, which the layoutType 1 page step below turns into
                          // cursorX 0 and firstColumn 0 when its test holds.
                          cursorX = visibleColumns * columns * rows;
                      }
                  }
                  break;
          }
         int lastPageCells = (columns * rows) % (visibleColumns * visibleRows);
         int lastPageColumns = lastPageCells <= visibleColumns ? lastPageCells : visibleColumns;
         // layoutType 0 clamps the cursor to the grid bounds.
         if(layoutType == 0)
         {
            if(cursorX < 0)
            {
               cursorX = 0;
            } else if(cursorX >= columns)
            {
               cursorX = columns - 1;
            }
            if(cursorY < 0)
            {
               cursorY = 0;
            } else if(cursorY >= rows)
            {
               cursorY = rows - 1;
            }
         } else
         if(layoutType == 1)
         {
            // Left from the first column of the first page: 14 cells on pages of 6 give focusCell
            // 13, last page start 12, cursorX 13 and cursorY 0. With 12 cells the start 12 is
            // stepped back to 6, the last full page.
            if(cursorX < 0)
            {
               // Wrap back to the last page
               focusCell = cellCount + cursorX;
               cursorX = (cellCount / (visibleColumns * visibleRows)) * (visibleColumns * visibleRows);
               if(cellCount % (visibleColumns * visibleRows) == 0)
               {
                  cursorX -= visibleColumns * visibleRows;
               }
               firstColumn = cursorX;
               firstRow = 0;
               cursorX = firstColumn + (focusCell - cursorX) % visibleColumns;
               cursorY = (focusCell - cursorX) / visibleColumns;
            } else
            if(cursorX % visibleColumns == 0 && cursorX != 0)
            {
               // Right across a page edge: with pages of 6 and 3 columns, cursorX 2 → 3 takes
               // pageStep 3 and lands on 6, the next page. Reaching 6 by moving left from 7 fails
               // the test and stays put. Past the last cell it wraps to page 0, and a focus beyond
               // the last cell is pulled back to it.
               int pageStep = visibleColumns * visibleRows - visibleColumns;
               if(cursorX + pageStep >= firstColumn + visibleColumns * visibleRows)
               {
                  cursorX += pageStep;
                  if(cursorX >= columns * rows)
                  {
                     cursorX = 0;
                     firstColumn = 0;
                     firstRow = 0;
                  }
               }
               focusCell = cursorY * visibleColumns + cursorX;
               if(focusCell >= columns * rows)
               {
                  focusCell = columns * rows - 1;
                  cursorY = (focusCell - cursorX) / visibleColumns;
               }
            } else
            if((cursorX + 1) % visibleColumns == 0 && cursorX != 0)
            {
               // Left across a page edge: cursorX 6 → 5 lies below firstColumn 6, so it drops by 3
               // to 2, the last column of the previous page.
               int pageStep = visibleColumns * visibleRows - visibleColumns;
               if(cursorX < firstColumn)
               {
                  cursorX -= pageStep;
               }
            }
            focusCell = cursorY * visibleColumns + cursorX;
            // cursorY is kept within the rows of one page.
            if(cursorY < 0)
            {
               cursorY = 0;
            } else if(cursorY >= visibleRows)
            {
               cursorY = visibleRows - 1;
            }
            focusCell = cursorY * visibleColumns + cursorX;
         }
         if(layoutType == 0)
         {
            // layoutType 0 scrolls the window by one column or row when the cursor leaves it.
            if(cursorX < firstColumn)
            {
               firstColumn--;
            } else if(cursorX >= firstColumn + visibleColumns)
            {
               firstColumn++;
            }
            if(cursorY < firstRow)
            {
               firstRow--;
            } else if(cursorY >= firstRow + visibleRows)
            {
               firstRow++;
            }
         } else
         if(layoutType == 1)
         {
            // layoutType 1 moves the window a whole page at a time, keeping firstColumn on a page
            // start.
            if(cursorX < firstColumn)
            {
               firstColumn -= visibleColumns * visibleRows;
            } else if(cursorX >= firstColumn + visibleColumns * visibleRows)
            {
               firstColumn += visibleColumns * visibleRows;
            }
         }
         focusCell = cursorY * visibleColumns + cursorX;
         if(layoutType == 0)
         {
            // Cells are numbered row-major with columns per row in layoutType 0, and with
            // visibleColumns per row plus the page start held in cursorX in layoutType 1.
            focusCell = cursorY * columns + cursorX;
         }
         if(layoutType == 1 || layoutType == 2)
         {
            focusCell = cursorY * visibleColumns + cursorX;
         }
      }
      return cellCodes != null ? cellCodes[0] : 0;
   }
   
   public final void paintGrid(Graphics g)
   {
       if(enabled)
       {
          try
          {
             int penX = left;
             int penY = top;
             int cell = 0;
             GameUtil.pushClip(g);
             // The cell < columns * rows - 1 test uses the index drawn on the previous pass, so
             // drawing stops right after the cell numbered columns * rows - 1.
             for(int row = firstRow; row < visibleRows + firstRow && cell < columns * rows - 1; row++)
             {
                for(int column = firstColumn; column < visibleColumns + firstColumn && cell < columns * rows - 1; column++)
                {
                   if(layoutType == 0)
                   {
                      cell = row * columns + column;
                   }
                   if(layoutType == 1 || layoutType == 2)
                   {
                      // With firstColumn 6 and 3 visible columns, row 0 draws cells 6 to 8 and row
                      // 1 cells 9 to 11, that is, one page.
                      cell = row * visibleColumns + column;
                   }
                   int x = penX;
                   int y = penY;
                   int width = cellWidth;
                   int height = cellHeight;
                   // Each cell is clipped to its own box so frames and text cannot spill into
                   // neighbours.
                   GameUtil.setClipRect(g, x, y, width, height);
                   if(cell == focusCell)
                   {
                      if(cellRenderer != null)
                      {
                         // A cellRenderer draws every layer of cellFrames for the cell, the same
                         // for the focused cell as for others; only the colour path uses the focus
                         // colours.
                         for(int layer = 0; layer < cellFrames[cell].length; layer++)
                         {
                            cellRenderer.drawFrame(g, cellFrames[cell][layer], x, y);
                         }
   
                      } else
                      {
                         if(focusFillColor != 6710886)
                         {
                            // Width and height minus 1 keep the box within the cell's clip.
                            GameUtil.fillColoredRect(g, x, y, width - 1, height - 1, focusFillColor);
                         }
                         if(focusOutlineColor != 6710886)
                         {
                            GameUtil.drawColoredRect(g, x, y, width - 1, height - 1, focusOutlineColor);
                         }
                      }
                   } else
                   if(cellRenderer != null)
                   {
                      for(int layer = 0; layer < cellFrames[cell].length; layer++)
                      {
                         cellRenderer.drawFrame(g, cellFrames[cell][layer], x, y);
                      }
   
                   } else
                   {
                      if(fillColor != 6710886)
                      {
                         GameUtil.fillColoredRect(g, x, y, width - 1, height - 1, fillColor);
                      }   
                      if(outlineColor != 6710886)
                      {
                         GameUtil.drawColoredRect(g, x, y, width - 1, height - 1, outlineColor);
                      }
                   }
                   if(cellTexts != null)
                   {
                      // Text is drawn over the cell's frames or boxes, within the same clip.
                      textRenderer.drawText(g, cellTexts[cell], x, y, width, height, textAlign, false);
                   }
                   penX += cellWidth;
                }
                penY += cellHeight;
                penX = left;
             }
   
             GameUtil.popClip(g);
          }
          catch(Exception _ex) { }
      }
   }
}
