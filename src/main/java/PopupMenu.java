/*
 * Shows text in a modal box drawn through display, splitting it into pages with display.wrapText.
 * The first paint sets startTime and lays out the text. handleKey ignores keys until 100 ms after
 * that, then turns keypad 2, 8 and 5 into page-up and page-down requests that the next paint
 * applies. An unlocked popup closes by removing the first entry of display.events, on key 2 or 3
 * at any time or on 1 or 4 from the last page. A nonzero timeout closes it too.
 */
import javax.microedition.lcdui.Canvas;

final class PopupMenu {

   private gs60cpd display;

   private String text;

   /**
    * When set, keys never close the popup; only the timeout can.
    */
   private boolean locked;

   /**
    * 0 means no timeout.
    */
   private long timeoutMs;

   private int style;

   public Loader painter;

   public long startTime;

   private boolean scrollUp;

   private boolean scrollDown;

   /**
    * Text offset at which each page starts; a negative entry ends the list.
    */
   private int[] pageStart = new int[64];

   /**
    * Sum of display.lineBreaks over all pages, taken from the last layoutPages run.
    */
   private int wrapCuts;

   private int lineTotal;

   private int pageCount;

   private int page;

   private boolean paged;

   private int arrowsY;

   private int arrowsHeight;

   private int originX;

   private int originY;

   private int boxWidth;

   private int boxHeight;

   private int colorInk;

   private int colorShadow;

   private int colorBorder;

   private int colorFill;

   private int colorText;

   private int colorDim;

   private int colorSel;

   private int colorSelText;

   private int frameCounter;

   public PopupMenu(gs60cpd game, String text, int menuStyle, boolean flag, long delay) {
      super();
      this.display = game;
      this.text = text;
      this.locked = flag;
      this.timeoutMs = delay;
      this.startTime = 0L;
      this.pageStart[0] = 0;
      this.page = -1;
      this.scrollUp = false;
      this.scrollDown = false;
      this.style = menuStyle;
      this.frameCounter = 0;
      this.colorInk = 16777215;
      this.colorShadow = 5263440;
      this.colorBorder = 1579032;
      this.colorFill = 3289650;
      this.colorDim = 11842740;
      this.colorText = 16777215;
      this.colorSelText = 16777215;
      this.colorSel = 11842740;
      this.painter = this.display.fontMain;
   }

   /**
    * Returns 1 only when the popup was closed; paging keys return 0. Before the first paint
    * startTime is 0, so every key is ignored.
    */
   public final int handleKey(int key) {
      int consumed = 0;
      if(this.startTime != 0L && System.currentTimeMillis() - this.startTime >= 100L) {
         if(key == Canvas.KEY_NUM5) {
            key = 1;
         }

         // KEY_NUM8 maps to 11 and then to 1, so it pages down just like KEY_NUM5.
         if(key == Canvas.KEY_NUM8) {
            key = 11;
         }

         if(key == Canvas.KEY_NUM2) {
            key = 10;
         }

         if(key == 11) {
            key = 1;
         }

         if(key == 10) {
            this.scrollUp = true;
            return consumed;
         }

         // Keys 1 and 4 page down while a later page exists; only on the last page can they close
         // the popup.
         if(this.page < this.pageCount - 1 && (key == 1 || key == 4)) {
            this.scrollDown = true;
            return consumed;
         }

         if(!this.locked && (key == 1 || key == 2 || key == 4 || key == 3)) {
            this.display.events.removeElementAt(0);
            ++consumed;
         }
      }

      return consumed;
   }

   /**
    * Lays out page index from the text offset in pageStart[index], or from the start when
    * fromStart is set. The next page's offset is stored in pageStart[index + 1], and a negative
    * value ends the text.
    */
   private void layoutPage(int index, boolean draw, boolean fromStart) {
      // Leaves a 3-pixel margin on each side.
      int textWidth = this.boxWidth - 6;
      if(this.paged) {
         textWidth -= 6;
      }

      this.display.needsFlush = true;
      int indent = 0;
      // Style 17 starts the text at the middle of the text area.
      if(this.style == 17) {
         indent = textWidth >> 1;
      }

      // With fromStart set, -1 is passed in place of the stored offset.
      this.pageStart[index + 1] = this.display.wrapText(draw, this.text, this.originX + 3 + indent, this.originY + 3, textWidth, this.boxHeight - 6, 0, 0, 4, 0, this.style, fromStart?-1:this.pageStart[index]);
   }

   /**
    * Re-paginates and totals the line breaks and lines over all pages. pageStart holds 64
    * offsets, so at most 63 pages fit.
    */
   private void layoutPages() {
      // The do-while lays out at least one page, even when the first layout already ends the text.
      this.wrapCuts = this.lineTotal = this.pageCount = 0;

      do {
         this.layoutPage(this.pageCount++, false, false);
         this.wrapCuts += this.display.lineBreaks;
         this.lineTotal += this.display.lineCount;
      } while(this.pageStart[this.pageCount] >= 0);

   }

   public final void paint() {
      this.painter.setColorIndex(this.colorFill, this.colorInk);
      // page is -1 only before the first paint, which does the layout.
      if(this.page < 0) {
         this.startTime = System.currentTimeMillis();
         this.display.screenState = 4;
         this.page = 0;
         this.paged = false;
         this.originX = 12;
         this.originY = 40;
         this.boxWidth = 336;
         this.boxHeight = 560;
         this.layoutPages();
         // If any page needed line breaks, the box widens to nearly the full screen and the pages
         // are laid out again.
         if(this.wrapCuts > 0) {
            this.originX = 3;
            this.boxWidth = 354;
            this.layoutPages();
         }

         // With several pages, text narrows by 6 more pixels to leave room for the page indicator.
         // A single page shrinks the box to its text and centres it. For example, pageStart[1] = 100
         // gives height 106 and originY 267.
         if(this.pageCount > 1) {
            this.paged = true;
            this.arrowsY = this.originY + 2;
            this.arrowsHeight = this.boxHeight - 4;
            this.layoutPages();
         } else {
            this.layoutPage(0, false, true);
            this.boxHeight = this.pageStart[1] + 6;
            this.originY = 640 - this.boxHeight >> 1;
         }

         // 0x2BADBABA is resolved after layout: more than three lines give style 20, otherwise 17.
         if(this.style == 0x2BADBABA) {
            this.style = this.lineTotal > 3?20:17;
         }
      } else {
         // Scroll requests from handleKey take effect here, kept within the valid pages.
         if(this.scrollUp) {
            if(this.page > 0) {
               --this.page;
            }

            this.scrollUp = false;
         }

         if(this.scrollDown) {
            if(this.page < this.pageCount - 1) {
               ++this.page;
            }

            this.scrollDown = false;
         }
      }

      if(System.currentTimeMillis() - this.startTime >= 0L) {
         this.display.setColor(0);

         // Two black 1-pixel lines offset right and down form the drop shadow.
         for(int shadow = 0; shadow < 2; ++shadow) {
            this.display.fillRect(this.originX + this.boxWidth + shadow, this.originY + 1 + shadow, 1, this.boxHeight);
            this.display.fillRect(this.originX + 1 + shadow, this.originY + this.boxHeight + shadow, this.boxWidth, 1);
         }

         this.display.setColor(this.colorFill);
         this.display.fillRect(this.originX, this.originY, this.boxWidth, this.boxHeight);
         this.display.setColor(this.colorShadow);

         // Two-pixel bevel: colorShadow along the top and left, colorBorder along the bottom and
         // right.
         int edge;
         for(edge = 0; edge < 2; ++edge) {
            this.display.fillRect(this.originX + edge, this.originY + edge, this.boxWidth - (edge << 1), 1);
            this.display.fillRect(this.originX + edge, this.originY + edge, 1, this.boxHeight - (edge << 1));
         }

         this.display.setColor(this.colorBorder);

         for(edge = 0; edge < 2; ++edge) {
            this.display.fillRect(this.originX + 1 + edge, this.originY + this.boxHeight - 1 - edge, this.boxWidth - 1 - (edge << 1), 1);
            this.display.fillRect(this.originX + this.boxWidth - 1 - edge, this.originY + 1 + edge, 1, this.boxHeight - 1 - (edge << 1));
         }

         this.painter.setColorIndex(this.colorFill, this.colorInk);
         this.layoutPage(this.page, true, false);
         this.display.drawScrollArrows(this.pageCount, this.page, 1, 180, this.arrowsY, this.arrowsHeight, this.colorSelText, 0);
         // The timeout closes the popup whether it is locked or not.
         if(this.timeoutMs != 0L && System.currentTimeMillis() - this.startTime > this.timeoutMs) {
            this.display.events.removeElementAt(0);
         }
      }

      this.display.addHitArea(0, 0, 360, 640, 1, 24);
   }
}
