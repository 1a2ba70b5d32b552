/*
 * Shows a vertical list of MenuItem rows under a title panel, with keyboard and touch navigation,
 * and passes item actions to a ScreenState listener. Items are added first; onShow(1) then
 * computes the row height, how many rows fit, and which row is selected and scrolled into view.
 * onKey and onDrag move selected and firstVisible and call the listener's chooseItem, adjustItem
 * and setState. paint draws the visible window from that shared state and asks for a new frame
 * every 50 ms, so scrolling labels and pulsing bars keep moving.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

final class MenuList extends Screen
{
  private ScreenState listener;
  private Vector items = new Vector();
  /**
   * State the back keys (codes 2 and 3) switch to; 0 disables them, and -1 also selects left soft
   * key 6.
   */
  private int backState;
  /** Title item drawn on the panel */
  private MenuItem titleItem;
  /** Layout mode; 1 draws a selection marker before each item */
  private int layoutMode;
  private int visibleCount;
  private int itemCount;
  private int listTop;
  private int listLeft;
  private boolean hasScroll;
  /**
   * Flags passed to the title item; 0x80000 chooses left soft key 6 and 0x10 forces right soft key
   * 3.
   */
  private int flags;
  private int selected;
  private int initialSelection;
  /**
   * Index of the top visible row; it is -1 until the first onShow(1), which then centers the
   * selection. It stays set afterward, so showing the list again keeps its scroll position.
   */
  private int firstVisible;
  private long lastScrollTime;
  /**
   * Row drawn with a filled marker; set by selectByGroup, and -1 when no item matches.
   */
  private int groupIndex;
  /**
   * rowHeight is the spacing between rows after spare height is spread; baseRowHeight is the
   * height before that, used for the highlight and for centering within a row.
   */
  private int rowHeight;
  private int baseRowHeight;
  private int scrollAmount;
  private int scrollPad;
  private int itemOffset;
  private int itemClip;
  private int widthMark;
  /**
   * Minimum width of an adjustable item's bar.
   */
  private int centerX;
  private int topInset;
  /**
   * Lets a drag show the highlight; cleared on release and on each whole-row drag scroll.
   */
  private boolean highlightAllowed;
  public boolean focused;
  private boolean drawHighlight;

  public MenuList(gs60cpd display, ScreenState listener, String title, int backState, int layoutMode, int extra)
  {
    super(display);
    this.flags = 8;
    this.listener = listener;
    this.backState = backState;
    this.layoutMode = layoutMode;
    this.groupIndex = 0;
    this.initialSelection = 0;
    this.firstVisible = -1;
    this.titleItem = new MenuItem(null, title, 0, 0, 0, this.flags | 0x1000);
    this.centerX = 180;
    this.highlightAllowed = false;
    this.focused = false;
  }

  public final void onShow(int mode)
  {
    long now = System.currentTimeMillis();
    if (mode == 1)
    {
      this.itemCount = this.items.size();
      this.display.drawPanel(this.titleItem, this.titleItem.flags);
      this.topInset = this.display.drawStatusBar(4, 70, 352, 520);
      // Rows fit in the 516 pixels left below the status bar inset. Example: ascent 20 gives
      // rowHeight 26, and with topInset 0, 516 / 26 = 19 rows fit.
      int availHeight = 516 - this.topInset;
      this.rowHeight = this.display.fontMain.ascent + 6;
      this.itemClip = this.rowHeight - 2;
      this.scrollPad = 0;
      this.scrollAmount = 0;
      if (this.scrollAmount > this.rowHeight - 2)
      {
        this.itemOffset = (this.scrollAmount - this.rowHeight >> 1) + 1;
        this.rowHeight = this.scrollAmount + 2;
        this.itemClip = this.scrollAmount;
      }
      else
      {
        this.itemOffset = 0;
      }
      if (this.scrollPad != 0)
      {
        this.scrollPad += 3;
      }

      this.visibleCount = availHeight / this.rowHeight;
      this.hasScroll = true;
      if (this.visibleCount >= this.itemCount)
      {
        this.visibleCount = this.itemCount;
        this.hasScroll = false;
      }

      this.baseRowHeight = this.rowHeight;
      // When not all items fit, the leftover height is shared among the gaps. Continuing with 30
      // items: 516 - 19 * 26 = 22 spare and 22 / 20 = 1, so rowHeight becomes 27 and the list
      // starts at 72 + (516 - 513) / 2 = 73.
      if (this.visibleCount < this.itemCount)
      {
        int spare = availHeight - this.visibleCount * this.rowHeight;
        this.rowHeight += spare / (this.visibleCount + 1);
      }

      this.listTop = 72 + (availHeight - this.visibleCount * this.rowHeight >> 1);
      this.listTop += this.topInset;
      this.listLeft = -1;
      this.selected = this.initialSelection;

      // Advances past items with flag 0x20000, which cannot be selected, wrapping at the end. The
      // list must be non-empty and hold at least one item without that flag.
      while ((((MenuItem) this.items.elementAt(this.selected)).flags & 0x20000) != 0)
      {
        this.selected = (this.selected + 1) % this.itemCount;
      }

      // Puts the selection in the middle of the window, then pulls the window back so it ends at
      // the last item. Example: 30 items, 19 visible and selected 25 give 16, then 11, so rows 11
      // to 29 show.
      if (this.firstVisible < 0)
      {
        this.firstVisible = this.selected - (this.visibleCount - 1 >> 1);
        while (this.firstVisible + this.visibleCount > this.itemCount)
        {
          --this.firstVisible;
        }
        if (this.firstVisible < 0)
        {
          this.firstVisible = 0;
        }
      }

      this.lastScrollTime = now;
    }

    // This tests backState, not the parameter mode. Flag 0x80000 makes paint show left key
    // 6 instead of 5.
    if (this.backState == -1)
    {
      this.flags |= 0x80000;
    }
  }

  public final void onKey(int key)
  {
    long now = System.currentTimeMillis();
    // Number keys 8, 2, 5, 4 and 6 become the list's own codes: 11 down, 10 up, 1 activate, 12
    // left and 13 right.
    if (key == Canvas.KEY_NUM8)
    {
      key = 11;
    }
    if (key == Canvas.KEY_NUM2)
    {
      key = 10;
    }
    if (key == Canvas.KEY_NUM5)
    {
      key = 1;
    }
    if (key == Canvas.KEY_NUM4)
    {
      key = 12;
    }
    if (key == Canvas.KEY_NUM6)
    {
      key = 13;
    }
    // Every key requests an immediate frame before it is handled.
    MenuItem item = (MenuItem) this.items.elementAt(this.selected);
    this.display.scheduleFrame(0L, true);
    if (key != 1 && key != 4)
    {
      // Left and right on an enabled adjustable item (flag 0x40000) change its value by -1 or +1
      // instead of switching state.
      if (key == 12 || key == 13 || key == 1 || key == 4)
      {
        if ((item.flags & 0x40000) != 0 && item.enabled)
        {
          this.listener.adjustItem(item, item.action, key == 12 ? -1 : key == 13 ? 1 : 0);
          this.display.sounds.play(this.display.hitSound, 50, 0L);
          return;
        }
      }

      // Codes 2 and 3 leave to backState whenever it is nonzero. pendingSound is set before the
      // state change.
      if (this.backState != 0 && (key == 2 || key == 3))
      {
        this.listener.pendingSound = true;
        this.listener.setState(this.backState);
      }
      else if (key == 12 && this.titleItem.leftState != 0)
      {
        this.listener.setState(this.titleItem.leftState);
        this.display.sounds.play(this.display.hitSound, 50, 0L);
      }
      else if (key == 13 && this.titleItem.rightState != 0)
      {
        this.listener.setState(this.titleItem.rightState);
        this.display.sounds.play(this.display.hitSound, 50, 0L);
      }
      else
      {
        // Up and down repeat until they land on a selectable item. When the list is not focused,
        // the move starts from the window's edge, so the press scrolls the window by one row.
        // Moving past either end wraps and jumps the window to that end.
        if (key == 10 || key == 11)
        {
          do
          {
            if (key == 10)
            {
              if (!this.focused)
              {
                this.selected = this.firstVisible;
              }
              --this.selected;
              if (this.selected < 0)
              {
                this.selected = this.itemCount - 1;
                this.firstVisible = this.itemCount - this.visibleCount;
              }
              else if (this.selected < this.firstVisible)
              {
                --this.firstVisible;
              }
            }
            else
            {
              if (!this.focused)
              {
                this.selected = this.firstVisible + this.visibleCount - 1;
              }
              ++this.selected;
              if (this.selected >= this.itemCount)
              {
                this.selected = 0;
                this.firstVisible = 0;
              }
              else if (this.selected >= this.firstVisible + this.visibleCount)
              {
                ++this.firstVisible;
              }
            }

          }
          while ((((MenuItem) this.items.elementAt(this.selected)).flags & 0x20000) != 0);
          // Restarts the 500 ms rest before the new selection's label scrolls.
          this.lastScrollTime = now;
          ((MenuItem) this.items.elementAt(this.selected)).scrollTime = 0L;
        }
      }
    }
    else if (item.enabled)
    {
      // Codes 1 and 4 activate: the listener gets the row index, action and id, then the item's
      // selectState if it is nonzero.
      this.listener.chooseItem(this.selected, item.action, item.id);
      if (item.selectState != 0)
      {
        this.listener.setState(item.selectState);
      }
      this.display.sounds.play(this.display.hitSound, 50, 0L);
    }
  }

  /**
   * Phase 0 selects the row under the drag start, phase 1 scrolls by whole rows as the touch
   * moves, and phase 2 acts on release.
   */
  public final void onDrag(int phase)
  {
    int hitIndex;
    this.highlightAllowed = phase != 2 && this.display.tapValid;
    // Integer division rounds toward zero, so a point up to one row above listTop would give row
    // 0; the separate negative check rejects it. Example: listTop 73, rowHeight 27 and y 130 give
    // row 2. Points outside x 4..356 or past the visible rows cancel the tap.
    if ((hitIndex = (this.display.dragStartY - this.listTop) / this.rowHeight) >= this.visibleCount || this.display.dragStartY - this.listTop < 0 || this.display.dragStartX < 4 || this.display.dragStartX > 356)
    {
      hitIndex = -1;
      this.display.tapValid = false;
    }
    if (phase == 0 && hitIndex >= 0)
    {
      this.selected = hitIndex + this.firstVisible;
    }
    if (phase == 2)
    {
      if (this.display.tapValid && hitIndex >= 0)
      {
        MenuItem item = (MenuItem) this.items.elementAt(this.selected);
        // paint sets minX and maxX for adjustable items. Taps beside the bar act as left and
        // right, and taps on it activate only plain selectable items.
        if (this.display.touchX < item.minX)
        {
          this.display.notifyKey(12);
        }
        else if (this.display.touchX > item.maxX)
        {
          this.display.notifyKey(13);
        }
        else if ((item.flags & 0x40000) == 0 && (item.flags & 0x20000) == 0)
        {
          this.display.notifyKey(1);
        }
      }
      else if (this.display.swipeDirY == 0 && this.display.swipeDirX != 0)
      {
        // A horizontal swipe without vertical movement acts as left (12) when swipeDirX is
        // positive and as right (13) otherwise.
        this.display.notifyKey(this.display.swipeDirX > 0 ? 12 : 13);
      }
    }
    if (phase == 1)
    {
      // Dragging down by a full row scrolls the window up one row and keeps the selection inside
      // it; at the top, it moves the selection down instead. Shifting dragStartY by one row means
      // the next step needs another full row of movement. Dragging up mirrors this.
      int dragDelta;
      if ((dragDelta = this.display.touchY - this.display.dragStartY) >= this.rowHeight)
      {
        if (this.firstVisible > 0)
        {
          --this.firstVisible;
          if (this.selected >= this.firstVisible + this.visibleCount)
          {
            --this.selected;
          }
        }
        else if (this.selected < this.itemCount - 1 && this.selected < this.firstVisible + this.visibleCount - 1)
        {
          ++this.selected;
        }
        this.display.dragStartY += this.rowHeight;
        this.highlightAllowed = false;
      }
      else if (dragDelta <= -this.rowHeight)
      {
        if (this.firstVisible < this.itemCount - this.visibleCount)
        {
          ++this.firstVisible;
          if (this.selected < this.firstVisible)
          {
            ++this.selected;
          }
        }
        else if (this.selected > 0 && this.selected > this.firstVisible)
        {
          --this.selected;
        }
        this.display.dragStartY -= this.rowHeight;
        this.highlightAllowed = false;
      }
    }
  }

  /**
   * Item widths are measured once, while listLeft is still -1 after onShow(1). Mode 1 draws text
   * after a circle marker. Other modes pass x 180 as the text position unless flag 0x20 moves it
   * to x 11.
   */
  public final void paint()
  {
    long now = System.currentTimeMillis();
    this.display.fontMain.setColorIndex(0, 0xFFFFFF);
    int ascentPad;
    if (this.layoutMode == 1)
    {
      // Mode 1 sizes the marker circle and the left margin from the font ascent.
      ascentPad = this.display.font.ascent - 2;
    }
    else
    {
      ascentPad = 0;
    }
    this.display.drawMenu();
    if (this.listLeft < 0)
    {
      this.widthMark = 0;
      int maxWidth = 0;
      for (int index = 0; index < this.itemCount; index++)
      {
        MenuItem item = (MenuItem) this.items.elementAt(index);
        int widthA;
        if ((widthA = this.display.measureString(item.label)) > maxWidth)
        {
          maxWidth = widthA;
        }
        int widthB;
        if ((widthB = this.display.measureString(item.subLabel)) > maxWidth)
        {
          maxWidth = widthB;
        }
        item.textWidth = widthB > widthA ? widthB : widthA;
      }
      if (this.layoutMode != 1)
      {
        this.listLeft = 3;
      }
      else
      {
        // Mode 1 centers the widest label plus the marker space, with the marker space as the
        // lower bound. Example: maxWidth 200 and ascentPad 18 give (352 - 200 + 6 + 18) / 2 = 88,
        // then 92 after the 4-pixel shift, and rightEdge 349 - 88 = 261.
        this.listLeft = 352 - maxWidth + 6 + ascentPad + this.scrollPad >> 1;
        if (this.listLeft < ascentPad + 6 + this.scrollPad)
        {
          this.listLeft = ascentPad + 6 + this.scrollPad;
        }
      }
      this.listLeft += 4;
    }
    this.display.drawStatusBar(4, 70, 352, 520);
    this.display.fontMain.setColorIndex(0, 0xFFFFFF);
    int rowY = this.listTop;
    int fgColor = 0;
    int markColor = 0;
    int rightEdge;
    if (this.layoutMode != 1)
    {
      rightEdge = 346;
    }
    else
    {
      rightEdge = 349 - (this.listLeft - 4);
    }
    for (int index = this.firstVisible; index < this.firstVisible + this.visibleCount; index++)
    {
      MenuItem item;
      if ((item = (MenuItem) this.items.elementAt(index)).textWidth < 0)
      {
        int widthA = this.display.measureString(item.label);
        int widthB = this.display.measureString(item.subLabel);
        item.textWidth = widthB > widthA ? widthB : widthA;
      }
      int lineHeight = 17;
      int textX = this.listLeft;
      int textRight = rightEdge;
      if (this.layoutMode != 1)
      {
        textX += rightEdge >> 1;
      }
      // The highlight shows when focused, or during a drag whose tap is still valid. It never
      // shows on unselectable rows, and on adjustable rows only when focused.
      this.drawHighlight = true;
      if (!this.focused && (!this.display.dragging || !this.display.tapValid || !this.highlightAllowed))
      {
        this.drawHighlight = false;
      }
      if ((item.flags & 0x20000) != 0)
      {
        this.drawHighlight = false;
      }
      if (!this.focused && (item.flags & 0x40000) != 0)
      {
        this.drawHighlight = false;
      }
      if (this.selected == index && this.drawHighlight)
      {
        this.display.setColor(12976642);
        this.display.fillRect(4, rowY, 352, this.baseRowHeight);
      }
      if (this.layoutMode != 1)
      {
        int labelX = textX - (item.textWidth >> 1) - this.scrollPad;
        // Flag 0x20 moves the label to x 11, with a 20-pixel line and a right bound of 344.
        if ((item.flags & 0x20) != 0)
        {
          labelX = 9;
        }
        if ((item.flags & 0x20) != 0)
        {
          lineHeight = 20;
          textRight = 344;
          textX = labelX + 2;
        }
      }
      if (this.selected == index && this.drawHighlight)
      {
        if (this.layoutMode != 0)
        {
          if (this.groupIndex == index)
          {
            fgColor = 0xFFFFFF;
            markColor = 0xFFFFFF;
          }
          else
          {
            fgColor = -1;
            markColor = 0xFFFFFF;
          }
        }
        this.display.fontMain.setColorIndex(item.highlightBackColor, item.highlightColor);
        // The selected label scrolls only after the selection has rested 500 ms. A scrollTime of
        // 0 means scrolling has not yet begun.
        if (now - this.lastScrollTime > 500L)
        {
          if (item.scrollTime == 0L)
          {
            item.scrollTime = now;
            item.scrollStart = 0;
          }
          if (this.layoutMode != 1)
          {
            this.display.drawScrollingLabel(item, textX, rowY + 3 + this.itemOffset, textRight, lineHeight);
          }
          else
          {
            this.display.drawScrollingLabel(item, this.listLeft, rowY + 3 + this.itemOffset, rightEdge, 20);
          }
        }
        else if (this.layoutMode != 1)
        {
          this.display.drawFittedText(item.label, textX, rowY + 3 + this.itemOffset, textRight, lineHeight);
        }
        else
        {
          this.display.drawFittedText(item.label, this.listLeft, rowY + 3 + this.itemOffset, rightEdge, 20);
        }
      }
      else
      {
        // The group row's marker is filled in white; other rows get -1, which draws it hollow.
        if (this.groupIndex == index)
        {
          fgColor = 0xFFFFFF;
          markColor = 0xFFFFFF;
        }
        else
        {
          fgColor = -1;
          markColor = 0xFFFFFF;
        }
        this.display.fontMain.setColorIndex(0, item.textColor);
        if (this.layoutMode != 1)
        {
          this.display.drawFittedText(item.label, textX, rowY + 3 + this.itemOffset, textRight, lineHeight);
        }
        else
        {
          this.display.drawFittedText(item.label, this.listLeft, rowY + 3 + this.itemOffset, rightEdge, 20);
        }
      }
      if (this.layoutMode == 1)
      {
        int iconX = this.listLeft - 3 - (ascentPad >> 1) - this.scrollPad;
        int iconY = rowY + (this.baseRowHeight >> 1);
        this.display.drawCircle(iconX, iconY, (ascentPad >> 1) - 1, markColor, fgColor, fgColor != -1);
      }
      // Adjustable items without flag 0x80000 get a bar whose color comes from gs60cpd.lerpColor,
      // driven by pulsePhase out of 400.
      if ((item.flags & 0x40000) != 0 && (item.flags & 0x80000) == 0)
      {
        int shadow = gs60cpd.lerpColor(12976642, item.highlightColor, 3, 4);
        int bar = gs60cpd.lerpColor(item.highlightColor, shadow, this.display.pulsePhase, 400);
        this.display.setColor(bar);
        int barWidth;
        // The bar width is the text width clamped between centerX and textRight. It is centered on
        // x 180, and its ends are stored in minX and maxX for the side taps in onDrag.
        if ((barWidth = item.textWidth) > textRight)
        {
          barWidth = textRight;
        }
        if (barWidth < this.centerX)
        {
          barWidth = this.centerX;
        }
        item.minX = 180 - (barWidth >> 1);
        item.maxX = 180 + (barWidth >> 1);
        if ((item.flags & 0x400000) == 0)
        {
          // Unless flag 0x400000 is set, draws an outward arrowhead at each end as six one-pixel
          // columns that are 11, 9, 7, 5, 3 and 1 pixels tall.
          for (int step = 0; step < 6; step++)
          {
            this.display.fillRect(180 - (barWidth >> 1) - 2 - 1 - step, rowY + (this.baseRowHeight >> 1) - (5 - step), 1, (6 - step << 1) - 1);
            this.display.fillRect(180 + (barWidth >> 1) + 2 + 1 + step, rowY + (this.baseRowHeight >> 1) - (5 - step), 1, (6 - step << 1) - 1);
          }
        }
      }
      rowY += this.rowHeight;
    }
    // The left soft key shows whenever backState is nonzero. The right one shows key 3 only when
    // focused and the selected item has a selectState, or always when flag 0x10 is set.
    int leftKey = -1;
    int rightKey = -1;
    if (this.backState != 0)
    {
      leftKey = (this.flags & 0x80000) != 0 ? 6 : 5;
    }
    if (((MenuItem) this.items.elementAt(this.selected)).selectState != 0)
    {
      rightKey = 3;
    }
    if (!this.focused)
    {
      rightKey = -1;
    }
    if ((this.flags & 0x10) != 0)
    {
      rightKey = 3;
    }
    this.display.drawHud(0, leftKey, rightKey, 0);
    this.display.drawPanel(this.titleItem, this.titleItem.flags | 0x4000);
    if (this.hasScroll)
    {
      this.display.drawScrollArrows(this.itemCount, this.firstVisible, this.visibleCount, 180, 71 + this.topInset, 518 - this.topInset, 15055664, 2958336);
    }
    // Asks for the next frame in 50 ms, so the list keeps repainting while shown.
    this.display.scheduleFrame(50L, true);
  }

  /**
   * Disables the last added item and sets its highlight and text colors to one fixed value.
   */
  public final void clearHighlight()
  {
    MenuItem item = (MenuItem) this.items.lastElement();
    item.enabled = false;
    item.highlightColor = 6579300;
    item.textColor = 6579300;
  }

  /**
   * Finds the first item whose id equals group; groupIndex ends at -1 when none matches.
   */
  public final void selectByGroup(int group)
  {
    this.groupIndex = 0;
    while (this.groupIndex < this.items.size())
    {
      if (((MenuItem) this.items.elementAt(this.groupIndex)).id == group)
      {
        return;
      }
      ++this.groupIndex;
    }
    this.groupIndex = -1;
  }

  public final void addItem(MenuItem item)
  {
    this.items.addElement(item);
  }

  /**
   * Takes effect at the next onShow(1), moved forward past unselectable items.
   */
  public final void setInitialSelection(int index)
  {
    this.initialSelection = index;
  }

  public final void onHide(int mode)
  {
  }
}
