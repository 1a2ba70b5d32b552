/**
 * On-screen keyboard that edits a bounded text buffer and hands it to a ScreenState listener.
 * Every paint lays out a 10-key-wide grid from the font ascent, draws the text box and keys, and
 * hit-tests the last touch while drawing. onDrag only records the touch, and the drawKey call
 * whose rectangle holds the touch acts on it during the next paint. Keys that leave the screen are
 * queued as flags and run through onKey only after every key is drawn. Layout is computed in a
 * rotated frame, and the rotateX, rotateY, cellX and cellY methods map each rectangle into the
 * 360×640 display.
 */
final class KeypadScreen extends Screen
{
   private MenuItem textItem;
   private StringBuffer text;
   private int maxChars;
   private int resultCode;
   private int actionCode;
   private String allowedChars;
   private char separator;
   private int mode;
   private int keyPadding;
   private int keyWidth;
   private int keyHeight;
   private int originX;
   private int originY;
   private int textWidth;
   private int textX;
   private boolean upperCase;
   private boolean symbolMode;
   private boolean upperLocked;
   private boolean symbolLocked;
   private int lineHeight;
   private int touchX;
   private int touchY;
   /**
    * Picks one of four screen orientations; it is fixed at 1, so screenWidth and screenHeight in
    * paint come out as 640 and 360.
    */
   private int layoutIndex;
   private boolean cursorVisible;
   private long lastDeleteTime;
   private int repeatDelay;
   private int flags;
   private boolean touchDown;
   private boolean touchPressed;
   /**
    * Set by the Back/Clr and Done keys during drawing and run at the end of paint.
    */
   private boolean pendingBackspace;
   private boolean pendingDone;
   private ScreenState listener;
   
   public KeypadScreen(gs60cpd game, ScreenState screenState, String label,
           String initialText, int resultCode, int secondaryCode, int actionCode,
           int extraValue, int maxChars, String allowedChars, char separator,
           int flags)
   {
      super(game);
      this.flags = flags;
      this.listener = screenState;
      this.textItem = new MenuItem(null, label, 0, 0, 0, this.flags | 0x1000);
      this.text = new StringBuffer(maxChars);
      this.text.append(initialText);
      this.resultCode = resultCode;
      this.keyPadding = 5;
      this.actionCode = actionCode;
      this.mode = 3;
      this.maxChars = maxChars;
      this.allowedChars = allowedChars;
      this.separator = separator;
      lastDeleteTime = System.currentTimeMillis() - 1200L - 1L;
      this.cursorVisible = false;
      this.repeatDelay = Integer.MAX_VALUE;
      this.textWidth = 0;
      this.upperCase = false;
      // Flag 0x10 opens the keyboard on the digits-and-symbols page.
      this.symbolLocked = this.symbolMode = (this.flags & 0x10) != 0;
      this.upperLocked = false;
      this.touchDown = false;
      this.touchPressed = false;
      this.pendingBackspace = false;
      this.pendingDone = false;
      this.layoutIndex = 1;
   }
   
   public final void onShow(int id)
   {
   }
   
   public final void onKey(int keyCode)
   {
      // A key press restarts the cursor blink from hidden.
      this.cursorVisible = false;
      // Key 12 deletes a character while text remains, and does nothing once the text is empty.
      if(keyCode == 12 && this.text.length() > 0)
      {
         keyCode = 2;
      }
      if(keyCode == 2 || keyCode == 3)
      {
         if(this.text.length() > 0)
         {
            this.text.deleteCharAt(this.text.length() - 1);
            this.lastDeleteTime = System.currentTimeMillis() - 1200L - 1L;
         }
         else
         {
            // A delete on empty text leaves the screen only if a back state was given; resultCode
            // 0 makes the delete a no-op.
            if(this.resultCode == 0)
            {
               return;
            }
            this.listener.pendingSound = true;
            this.listener.setState(this.resultCode);
         }
      }
      else
      {
         // Only keys 1 and 4 confirm; every other code is ignored.
         if(keyCode != 1 && keyCode != 4)
         {
            return;
         }
         // The text is passed against the listener's current state before the state moves to
         // actionCode.
         this.listener.acceptText(this.listener.state, this.text);
         this.listener.setState(this.actionCode);
         this.display.sounds.play(this.display.hitSound, 50, 0L);
      }
   }
   
   public final void paint()
   {
      this.display.entryCount = 0;
      // The gradient direction follows the orientation, so in the rotated frame it runs the same
      // way for each layoutIndex.
      switch(layoutIndex)
      {
         case 0:
            this.display.fillGradientH(0, 0, 360, 640, 0x4E4E4E, 0x1B1B1B);
            break;
         case 1:
            this.display.fillGradientV(0, 0, 360, 640, 0x1B1B1B, 0x4E4E4E);
            break;
         case 2:
            this.display.fillGradientH(0, 0, 360, 640, 0x1B1B1B, 0x4E4E4E);
            break;
         default:
            this.display.fillGradientV(0, 0, 360, 640, 0x4E4E4E, 0x1B1B1B);
            break;
      }
      this.display.fontMain.setColorIndex(3947580, 0xFFFFFF);
      this.display.setColor(0xFFFFFF);
      int screenWidth = this.cellX(360, 640);
      int screenHeight = this.cellY(360, 640);
      int ascent = this.display.font.ascent;
      this.lineHeight = ascent;
      int boxHeight = ascent + 6;
      // Ten key widths across, with 3 pixels spare; at 640 wide that is 63 per key and originX =
      // (640 − 630) / 2 = 5.
      this.keyWidth = (screenWidth - 3) / 10;
      this.originX = (screenWidth - this.keyWidth * 10) >> 1;
      this.keyHeight = this.keyWidth + 1;
      int gap;
      // shrink the keys until the label and text box fit above them
      do
      {
         // keyHeight starts one above keyWidth, so the first pass gives square keys. The four rows
         // sit at the bottom, and rows shrink until the three gaps above them are each at least 5.
         // With ascent 20 and height 360, the first try gives originY = 108 and gap = (108 − 46) /
         // 3 = 20, so it stops there.
         --this.keyHeight;
         this.originY = screenHeight - 4 * this.keyHeight;
      } while((gap = (this.originY - ascent - boxHeight) / 3) < 5);
      this.display.drawStringAt(this.textItem.label, this.rotateX(screenWidth >> 1, gap, 0, 0), this.rotateY(screenWidth >> 1, gap, 0, 0), 17);
      // The label sits one gap from the top and the text box one gap below the label.
      int textY = ascent + gap * 2;
      String value = this.text.toString();
      int start = -1;
      int end = 1 + value.length();
      int measured;
      do
      {
         // Each pass moves start up and end down by one until the measured width fits within
         // screenWidth − 6. The last measurement also places the cursor.
         start++;
         end--;
         this.textWidth = measured = this.display.measureChars(value, start, end);
      } while(this.textWidth > screenWidth - 6);
      if(this.textWidth < screenWidth >> 2)
      {
         this.textWidth = screenWidth >> 2;
      }
      this.textX = screenWidth - this.textWidth >> 1;
      this.display.drawString(value, start, end, this.rotateX(this.textX, textY + 2 + 1, 0, 0), this.rotateY(this.textX, textY + 2 + 1, 0, 0), 20);
      if(this.cursorVisible)
      {
         this.display.fillRect(this.rotateX(this.textX + measured, textY + 2 + 1, 1, this.lineHeight), this.rotateY(this.textX + measured, textY + 2 + 1, 1, this.lineHeight), this.cellX(1, this.lineHeight), this.cellY(1, this.lineHeight));
      }
      // paint reschedules itself every 100 ms, so toggling here makes the cursor blink at that
      // rate.
      this.cursorVisible = !this.cursorVisible;
      this.drawBorder(this.rotateX(this.textX - 3 - 2, textY, this.textWidth - 1 + 12, boxHeight), this.rotateY(this.textX - 3 - 2, textY, this.textWidth - 1 + 12, boxHeight), this.cellX(this.textWidth - 1 + 12, boxHeight), this.cellY(this.textWidth - 1 + 12, boxHeight), 2, 0x4A3810, 0x947D29);
      if(this.symbolMode)
      {
         // Columns are in half-key units and span is in whole keys, so 0, 2, 4 … place keys edge
         // to edge. The opts bits choose the action: 1 inserts the label's first character, 2
         // inserts a space, 4 toggles the upper-case lock, 8 toggles the symbol page, 0x10
         // confirms and 0x20 deletes.
         this.drawKey(0, 0, 1, "1", 1);
         this.drawKey(2, 0, 1, "2", 1);
         this.drawKey(4, 0, 1, "3", 1);
         this.drawKey(6, 0, 1, "4", 1);
         this.drawKey(8, 0, 1, "5", 1);
         this.drawKey(10, 0, 1, "6", 1);
         this.drawKey(12, 0, 1, "7", 1);
         this.drawKey(14, 0, 1, "8", 1);
         this.drawKey(16, 0, 1, "9", 1);
         this.drawKey(18, 0, 1, "0", 1);
         this.drawKey(4, 1, 1, "@", 1);
         this.drawKey(6, 1, 1, "&", 1);
         this.drawKey(8, 1, 1, "%", 1);
         this.drawKey(10, 1, 1, "?", 1);
         this.drawKey(12, 1, 1, ".", 1);
         this.drawKey(14, 1, 1, "=", 1);
         this.drawKey(5, 2, 1, "_", 1);
         this.drawKey(7, 2, 1, ":", 1);
         this.drawKey(9, 2, 1, "/", 1);
         this.drawKey(11, 2, 1, "-", 1);
         this.drawKey(13, 2, 1, "+", 1);
         this.drawKey(4, 3, 2, "ABC", 8);
         // The label matches onKey: with empty text and a back state, this key leaves the screen
         // instead of deleting.
         if(this.text.length() <= 0 && this.resultCode != 0)
         {
            this.drawKey(12, 3, 2, "Back", 32);
         }
         else
         {
            this.drawKey(12, 3, 2, "Clr ", 32);
         }
         this.drawKey(16, 3, 2, "Done", 16);
      }
      else
      {
         this.drawKey(0, 0, 1, this.upperCase ? "Q" : "q", 1);
         this.drawKey(2, 0, 1, this.upperCase ? "W" : "w", 1);
         this.drawKey(4, 0, 1, this.upperCase ? "E" : "e", 1);
         this.drawKey(6, 0, 1, this.upperCase ? "R" : "r", 1);
         this.drawKey(8, 0, 1, this.upperCase ? "T" : "t", 1);
         this.drawKey(10, 0, 1, this.upperCase ? "Y" : "y", 1);
         this.drawKey(12, 0, 1, this.upperCase ? "U" : "u", 1);
         this.drawKey(14, 0, 1, this.upperCase ? "I" : "i", 1);
         this.drawKey(16, 0, 1, this.upperCase ? "O" : "o", 1);
         this.drawKey(18, 0, 1, this.upperCase ? "P" : "p", 1);
         // The second letter row starts at column 1, half a key in, which gives the staggered
         // keyboard look.
         this.drawKey(1, 1, 1, this.upperCase ? "A" : "a", 1);
         this.drawKey(3, 1, 1, this.upperCase ? "S" : "s", 1);
         this.drawKey(5, 1, 1, this.upperCase ? "D" : "d", 1);
         this.drawKey(7, 1, 1, this.upperCase ? "F" : "f", 1);
         this.drawKey(9, 1, 1, this.upperCase ? "G" : "g", 1);
         this.drawKey(11, 1, 1, this.upperCase ? "H" : "h", 1);
         this.drawKey(13, 1, 1, this.upperCase ? "J" : "j", 1);
         this.drawKey(15, 1, 1, this.upperCase ? "K" : "k", 1);
         this.drawKey(17, 1, 1, this.upperCase ? "L" : "l", 1);
         this.drawKey(3, 2, 1, this.upperCase ? "Z" : "z", 1);
         this.drawKey(5, 2, 1, this.upperCase ? "X" : "x", 1);
         this.drawKey(7, 2, 1, this.upperCase ? "C" : "c", 1);
         this.drawKey(9, 2, 1, this.upperCase ? "V" : "v", 1);
         this.drawKey(11, 2, 1, this.upperCase ? "B" : "b", 1);
         this.drawKey(13, 2, 1, this.upperCase ? "N" : "n", 1);
         this.drawKey(15, 2, 1, this.upperCase ? "M" : "m", 1);
         this.drawKey(0, 3, 2, "aA", 4);
         this.drawKey(4, 3, 2, "@123", 8);
         this.drawKey(8, 3, 2, "Space", 2);
         if(this.text.length() <= 0 && this.resultCode != 0)
         {
            this.drawKey(12, 3, 2, "Back", 32);
         }
         else
         {
            this.drawKey(12, 3, 2, "Clr ", 32);
         }
         this.drawKey(16, 3, 2, "Done", 16);
      }
      // The mode flags pick up lock toggles made by drawKey in this frame only here, after every
      // key is drawn, so the page does not switch halfway through.
      this.upperCase = this.upperLocked;
      this.symbolMode = this.symbolLocked;
      // Deferred until the keyboard is fully drawn, because onKey can delete text or move the
      // listener to another state.
      if(this.pendingBackspace)
      {
         this.pendingBackspace = false;
         this.onKey(2);
      }
      if(this.pendingDone)
      {
         this.pendingDone = false;
         this.onKey(1);
      }
      // A release is consumed by at most one frame, even when no key lay under it.
      this.touchPressed = false;
      this.display.scheduleFrame(100L, true);
   }
   
   private void drawBorder(int x, int y, int w, int h, int borderWidth, int darkColor, int lightColor)
   {
      for(int i = 0; i < 2; i++)
      {
         this.display.setColor(darkColor);
         // Draws two nested one-pixel rings: dark on the top and left edges, light on the bottom
         // and right. A pressed key swaps the two colours so it looks sunken.
         this.display.fillRect(x, y + i, w - i, 1);
         this.display.fillRect(x + i, y, 1, h - i - 1);
         this.display.setColor(lightColor);
         this.display.fillRect(x + i, y + h - i - 1, w - i - 1, 1);
         this.display.fillRect(x + w - i - 1, y + i, 1, h - i);
      }
   }
   
   private void drawKey(int col, int row, int span, String lab, int opts)
   {
      // col is in half-key units, so col 3 with keyWidth 63 starts at originX + 94. The 3 pixels
      // trimmed from width and height leave a gutter between keys.
      int x = this.originX + (col * this.keyWidth >> 1);
      int w = span * this.keyWidth - 3;
      int y = this.originY + row * this.keyHeight;
      int h = this.keyHeight - 3;
      int dx = this.rotateX(x, y, w, h);
      int dy = this.rotateY(x, y, w, h);
      int dw = this.cellX(w, h);
      int dh = this.cellY(w, h);
      // The touch point is in display coordinates, so the test uses the rotated rectangle dx, dy,
      // dw, dh rather than the layout one.
      boolean isPressed = (this.touchDown || this.touchPressed)
            && this.touchX >= dx && this.touchX < dx + dw
            && this.touchY >= dy && this.touchY < dy + dh;
      this.drawBorder(dx, dy, dw, dh, 2,
            isPressed ? 0x947D29 : 0x4A3810,
            isPressed ? 0x4A3810 : 0x947D29);
      int lx = x + (w >> 1);
      // Centres the label vertically in the key row, using the font ascent stored in lineHeight.
      int ly = y + (this.keyHeight - this.lineHeight >> 1);
      this.display.drawStringAt(lab, this.rotateX(lx, ly, 0, 0), this.rotateY(lx, ly, 0, 0), 17);
      if(isPressed)
      {
         this.display.setColor(0xFFFFFF);
         if(this.touchPressed)
         {
            // Cleared at once so that a single release acts on a single key.
            this.touchPressed = false;
            // The Space key is handled as an ordinary character key with a blank label.
            if((opts & 2) != 0)
            {
               opts = 1;
               lab = " ";
            }
            if(this.text.length() < this.maxChars && (opts & 1) != 0)
            {
               char ch = lab.charAt(0);
               // A character is appended only if room remains, it differs from the separator and
               // it appears in allowedChars.
               if(this.text.length() < this.maxChars && ch != this.separator)
               {
                  for(int i = this.allowedChars.length() - 1; i >= 0; --i)
                  {
                     if(ch == this.allowedChars.charAt(i))
                     {
                        this.text.append(ch);
                        break;
                     }
                  }
               }
            }
            if((opts & 8) != 0)
            {
               this.symbolLocked = !this.symbolLocked;
            }
            if((opts & 4) != 0)
            {
               this.upperLocked = !this.upperLocked;
            }
            if((opts & 0x10) != 0)
            {
               this.pendingDone = true;
            }
            if((opts & 0x20) != 0)
            {
               this.pendingBackspace = true;
            }
         }
      }
   }
   
   public final void onDrag(int pointerState)
   {
      this.touchX = this.display.touchX;
      this.touchY = this.display.touchY;
      // Pointer state 2 is taken as a release: a valid tap there arms touchPressed for the next
      // paint. Any other state only sets the highlight through touchDown.
      if(pointerState == 2)
      {
         if(this.display.tapValid)
         {
            this.touchPressed = true;
         }
         this.touchDown = false;
      }
      else
      {
         if(this.display.tapValid)
         {
            this.touchDown = true;
         }
         else
         {
            this.touchDown = false;
         }
      }
   }
   
   /**
    * Returns the extent along the display's x axis. Orientations 1 and 3 are quarter turns, so
    * they swap width and height.
    */
   private int cellX(int w, int h)
   {
      switch(this.layoutIndex)
      {
         case 0 :
         case 2 :
         {
            return w;
         }
         default :
         {
            return h;
         }
      }
   }
   
   private int cellY(int w, int h)
   {
      switch(this.layoutIndex)
      {
         case 0 :
         case 2 :
         {
            return h;
         }
         default :
         {
            return w;
         }
      }
   }
   
   /**
    * Maps a layout rectangle's left edge into display space. For orientation 1, a rectangle at x
    * 10, y 20, w 50, h 30 lands at 360 − 20 − 30 = 310, with its y taken from rotateY as 10.
    */
   private int rotateX(int x, int y, int w, int h)
   {
      switch(this.layoutIndex)
      {
         case 0 :
         default :
         {
            return x;
         }
         case 1 :
         {
            return 360 - y - h;
         }
         case 2 :
         {
            return 360 - x - w;
         }
         case 3 :
         {
            return y;
         }
      }
   }
   
   private int rotateY(int x, int y, int w, int h)
   {
      switch(this.layoutIndex)
      {
         case 0 :
         default :
         {
            return y;
         }
         case 1 :
         {
            return x;
         }
         case 2 :
         {
            return 640 - y - h;
         }
         case 3 :
         {
            return 640 - x - w;
         }
      }
   }
}
