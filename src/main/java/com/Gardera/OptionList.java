/*
 * Draws a column of rows, each from a label string or a text id through a BitmapFont, with an
 * optional sprite frame pinned to the row's right edge. init (or setItems) sizes the per-row
 * arrays and calls recalcLayout, which turns contentHeight into a rowHeight and the number of rows
 * that fit; setBounds reruns it after a move or resize. handleKey is meant to be called once per
 * tick: it moves focusIndex, drives the press countdown and keeps scrollOffset and the arrow bits
 * in step, and paintList reads those to draw the visible slice.
 */
package com.Gardera;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Vertical list of text rows with optional right-aligned icons, a focus row, a scroll window and a
 * short press animation. contentTop and contentHeight hold the vertical start and extent of the
 * rows, not horizontal ones.
 */
public final class OptionList
{
   public int left, top, width, height;
   private int contentTop, contentHeight, itemCount;
   /**
    * Per row: 1 for text only, 2 once setItemRenderer attaches a sprite sheet, which makes
    * paintList draw an icon frame for that row.
    */
   private int[] itemStates;
   private SpriteSheet[] itemRenderers;
   public int[] itemIconIds;
   private int visibleCount, visibleRows;
   public int focusIndex;
   /**
    * layoutMode 1 splits contentHeight evenly over the rows, 2 uses fontHeight + 1 per row, any
    * other value keeps the previous rowHeight.
    */
   private int layoutMode, rowHeight, minRowHeight, maxRowHeight;
   /**
    * pressTimer is -1 when idle; a select key sets it to 0 and each handleKey call then adds one
    * until it reaches 5.
    */
   private int scrollOffset, pressTimer;
   private BitmapFont textRenderer;
   private int fontHeight, textAlign;
   private int[] itemIds;
   public String[] itemLabels;
   public boolean useLabels;
   /**
    * A value of 1 draws the row disabled and suppresses its pressed look.
    */
   private int[] itemFlags;
   /**
    * Bit 1 asks for the upper arrow and bit 2 for the lower one; 0 when every row fits.
    */
   private int scrollArrows;
   private boolean interactive, circular;
   public boolean showArrows;
   public Image arrowIcon;
   
   public OptionList()
   {
      left = 0;
      top = 0;
      width = 0;
      height = 0;
      contentTop = 0;
      contentHeight = 0;
   }
   
   /**
    * Always passes textAlign 4, layoutMode 1, interactive and non-circular to init; those
    * arguments here are not used.
    */
   public final void setItems(BitmapFont font, int[] itemIds,
          int x, int y, int width, int height, int textStyle, int layoutMode, boolean interactive, boolean circular) {
       this.itemIds = itemIds;
       useLabels = false;
       init(font, itemIds.length, x, y, width, height, 4, 1, true, false, 0);
   }
   
   public void init(BitmapFont font, int itemCount,
          int x, int y, int width, int height, int textStyle, int layoutMode, boolean interactive, boolean circular, int unused) {
       // setBounds runs recalcLayout with the old layoutMode and counts; the recalcLayout call at
       // the end of init replaces that result.
       setBounds(x, y, width, height);
       textRenderer = font;
       fontHeight = font.getHeight();
       focusIndex = 0;
       this.layoutMode = layoutMode;
       this.itemCount = itemCount;
       itemStates = new int[itemCount];
       itemRenderers = new SpriteSheet[itemCount];
       itemIconIds = new int[itemCount];
       itemFlags = new int[itemCount];
       this.textAlign = textStyle;
       this.interactive = interactive;
       this.circular = circular;
       scrollArrows = 0;
       scrollOffset = 0;
       visibleCount = itemCount;
       pressTimer = -1;
       for (int index = 0; index < itemCount; index++) {
           itemStates[index] = 1;
           itemFlags[index] = 0;
       }
       setMinRowHeight(0, -1);
       // Both sides of the comparison hold the same value here, so visibleCount ends up equal to
       // itemCount.
       visibleCount = this.itemCount > itemCount ? itemCount : this.itemCount;
       recalcLayout();
   }
   
   public final void setMinRowHeight(int minRowHeight, int maxRowHeight)
   {
      this.minRowHeight = minRowHeight;
      // -1 means no cap on row height; every caller passes -1.
      this.maxRowHeight = maxRowHeight;
   }
   
   public final void setItemRenderer(int index, SpriteSheet dimension)
   {
      // The frame starts at 0; itemIconIds is public, so another frame can be chosen per row.
      itemStates[index] = 2;
      itemIconIds[index] = 0;
      itemRenderers[index] = dimension;
   }
   
   public final void setBounds(int x, int y, int w, int h)
   {
      this.left = x;
      this.top = y;
      this.width = w;
      this.height = h;
      if(arrowIcon != null && showArrows)
      {
         // Room for one arrow image is reserved above and below, so rows start under the upper
         // arrow and end above the lower one.
         contentTop = this.top + GameUtil.imageHeight(arrowIcon);
         contentHeight = h - 2 * GameUtil.imageHeight(arrowIcon);
      }else
      {
         contentTop = this.top;
         contentHeight = this.height;
      }
      recalcLayout();
   }
   
   private void recalcLayout()
   {
      visibleRows = visibleCount;
      if(visibleRows > 0)
      {
         switch(layoutMode)
         {
            case 1:
               // Example: contentHeight 120 and 5 rows give rowHeight 24, so all 5 fit.
               rowHeight = contentHeight / visibleRows;
               break;
   
            case 2:
               // Example: fontHeight 15 gives rowHeight 16; with contentHeight 120 only 7 rows
               // fit, so a 10-item list shows 7 at a time.
               rowHeight = fontHeight + 1;
               break;
   
            default:
               break;
         }
         if(rowHeight < minRowHeight)
         {
            rowHeight = minRowHeight;
         }
         if(rowHeight > maxRowHeight && maxRowHeight != -1)
         {
            rowHeight = maxRowHeight;
         }
      }
      // The rowHeight != 0 test keeps this division from running on a zero height.
      if(rowHeight != 0 && contentHeight / rowHeight < visibleRows)
      {
         visibleRows = contentHeight / rowHeight;
      }
      // Keeps the window full at the end of the list: 10 items, 7 visible rows and scrollOffset 5
      // become scrollOffset 3.
      if(scrollOffset + visibleRows > itemCount)
      {
         scrollOffset = itemCount -  visibleRows;
      }
   }
   
   public final int handleKey(int keyCode)
   {
      // Keys are ignored while the press countdown runs, so focus cannot move during the
      // animation.
      if(interactive && pressTimer == -1)
      {
          switch(keyCode) {
              case -22:
              case -20:
                  if(pressTimer == -1)
                  {
                      pressTimer = 0;
                  }
                  break;
              // -1 moves focus up and -6 down; a circular list wraps between the first and last
              // rows, otherwise focus stops at the ends.
              case -1:
                  if (!circular) {
                      if(focusIndex > 0)
                      {
                          focusIndex--;
                      }
                  }else
                  {
                      if(--focusIndex < 0)
                      {
                          focusIndex = itemCount - 1;
                      }
                  }
                  break;
              case -6:
                  if (!circular) {
                      if(focusIndex < itemCount - 1)
                      {
                          focusIndex++;
                      }
                  }else
                  {
                      if(++focusIndex > itemCount - 1)
                      {
                          focusIndex = 0;
                      }
                  }
                  break;
          }
      }
      // The select key's own call already advances the counter to 1, so 1 is returned on the fifth
      // call counting that one and the countdown resets; every other call returns -1.
      if(pressTimer != -1 && ++pressTimer == 5)
      {
          pressTimer = -1;
          return 1;
      }
      scrollArrows = 0;
      // Scrolls just enough to keep focus in view: focus 8 with 7 visible rows and scrollOffset 0
      // gives scrollOffset 2.
      if(scrollOffset > focusIndex)
      {
          scrollOffset = focusIndex;
      } else
      if(focusIndex > (scrollOffset + visibleRows) - 1)
      {
          scrollOffset = (focusIndex - visibleRows) + 1;
      }
      if(visibleRows != itemCount)
      {
          // At the top only the lower arrow is wanted (2), at the bottom only the upper one (1),
          // in between both (3).
          if(scrollOffset == 0)
          {
              scrollArrows = 2;
          } else
          if(scrollOffset == itemCount - visibleRows)
          {
              scrollArrows = 1;
          } else
          {
              scrollArrows = 3;
          }
      }
      return -1;
   }
   
   public final void paintList(Graphics g)
   {
      GameUtil.pushClip(g);
      GameUtil.setClipRect(g, left, top, width, height);
      // Only rows scrollOffset through scrollOffset + visibleRows - 1 are drawn, starting at
      // contentTop.
      int endIndex = visibleRows + scrollOffset;
      int yOffset = contentTop;
      for(int i = scrollOffset; i < endIndex; i++)
      {
         if(useLabels)
         {
            if(pressTimer != -1 && i == focusIndex)
            {
                textRenderer.setPressed(true);
            }
            // Disabled overrides pressed, so a focused disabled row never shows the press.
            if(itemFlags[i] == 1)
            {
                textRenderer.setDisabled(true);
                textRenderer.setPressed(false);
            }
            // rowHeight - fontHeight >> 1 parses as (rowHeight - fontHeight) >> 1 and centres the
            // text: rowHeight 24 and fontHeight 15 give an offset of 4. The focus highlight is
            // passed only for an interactive list.
            textRenderer.drawText(g, itemLabels[i], left, yOffset + (rowHeight - fontHeight >> 1), width, contentHeight, textAlign, interactive ? i == focusIndex : false);
            // Both flags are reset after every row so they do not carry into the next one.
            textRenderer.setPressed(false);
            textRenderer.setDisabled(false);
         } else
         {
            if(pressTimer != -1 && i == focusIndex)
            {
                textRenderer.setPressed(true);
            }
            if(itemFlags[i] == 1)
            {
                textRenderer.setDisabled(true);
                textRenderer.setPressed(false);
            }
            textRenderer.drawText(g, itemIds[i], left, yOffset + (rowHeight - fontHeight >> 1), width, contentHeight, textAlign, interactive ? i == focusIndex : false);
            textRenderer.setPressed(false);
            textRenderer.setDisabled(false);
         }
         if(itemStates[i] == 2)
         {
             // The icon is right-aligned to the list and centred in the row the same way as the
             // text.
             itemRenderers[i].drawFrame(g, itemIconIds[i], (left + width) - itemRenderers[i].width, yOffset + (rowHeight - itemRenderers[i].height >> 1));
         }
         yOffset += rowHeight;
      }
      // Scroll arrows blink every few ticks
      if((MainCanvas.frameCounter & 7) <= 3 && showArrows && arrowIcon != null)
      {
         // frameCounter & 7 <= 3 shows the arrows for 4 ticks out of every 8.
         int arrowX = left + (width >> 1);
         int upperArrowY = top;
         // The lower arrow sits just below the row area, in the strip reserved by setBounds.
         int lowerArrowY = contentTop + contentHeight;
         if((scrollArrows & 1) == 1)
         {
            GameUtil.drawImageRotated(g, arrowIcon, arrowX, upperArrowY, Graphics.HCENTER | Graphics.TOP, 0);
         }
         if((scrollArrows & 2) == 2)
         {
            GameUtil.drawImageRotated(g, arrowIcon, arrowX, lowerArrowY, Graphics.HCENTER | Graphics.TOP, 3);
         }
      }
      GameUtil.popClip(g);
   }
}
