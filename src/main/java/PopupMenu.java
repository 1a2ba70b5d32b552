/**
 * Message box for the head of display.events. The text is split into pages, and dismissing the box
 * removes that event.
 */
final class PopupMenu {

   private gs60cpd display;

   private String title;

   private boolean locked;

   private long timeoutMs;

   private int style;

   public Loader painter;

   public long startTime;

   private boolean scrollUp;

   private boolean scrollDown;

   private int[] itemY = new int[64];

   private int sumX;

   private int sumY;

   private int itemCount;

   private int selected;

   private boolean twoColumn;

   private int hintX;

   private int hintY;

   private int originX;

   private int originY;

   private int boxWidth;

   private int boxHeight;

   private int colorBg;

   private int colorShadow;

   private int colorBorder;

   private int colorHighlight;

   private int colorText;

   private int colorDim;

   private int colorSel;

   private int colorSelText;

   private int frameCounter;

   public PopupMenu(gs60cpd game, String text, int menuStyle, boolean flag, long delay) {
      super();
      this.display = game;
      this.title = text;
      this.locked = flag;
      this.timeoutMs = delay;
      this.startTime = 0L;
      this.itemY[0] = 0;
      this.selected = -1;
      this.scrollUp = false;
      this.scrollDown = false;
      this.style = menuStyle;
      this.frameCounter = 0;
      this.colorBg = 16777215;
      this.colorShadow = 5263440;
      this.colorBorder = 1579032;
      this.colorHighlight = 3289650;
      this.colorDim = 11842740;
      this.colorText = 16777215;
      this.colorSelText = 16777215;
      this.colorSel = 11842740;
      this.painter = this.display.fontMain;
   }

   public final int handleKey(int key) {
      int consumed = 0;
      // Keys are ignored until the first paint sets startTime, and then for another 100 ms.
      if(this.startTime != 0L && System.currentTimeMillis() - this.startTime >= 100L) {
         // The order matters. '8' maps to 11 and then to 1, so '5' and '8' both advance, while '2'
         // (10) goes back a page.
         if(key == 53) {
            key = 1;
         }

         if(key == 56) {
            key = 11;
         }

         if(key == 50) {
            key = 10;
         }

         if(key == 11) {
            key = 1;
         }

         if(key == 10) {
            this.scrollUp = true;
            return consumed;
         }

         // Advance keys page forward until the last page. Only there do they dismiss.
         if(this.selected < this.itemCount - 1 && (key == 1 || key == 4)) {
            this.scrollDown = true;
            return consumed;
         }

         // A locked box cannot be dismissed by keys.
         if(!this.locked && (key == 1 || key == 2 || key == 4 || key == 3)) {
            gs60cpd game;
            (game = this.display).events.removeElementAt(0);
            ++consumed;
            if((key == 2 || key == 3) && game.events.size() != 0) {
               game.events.firstElement();
               return consumed;
            }
         }
      }

      return consumed;
   }

   /**
    * Lays out page index from the text offset in itemY[index], or from the start when fromStart is
    * set. The next page's offset is stored in itemY[index + 1], and a negative value ends the
    * text.
    */
   private void layoutItem(int index, boolean draw, boolean fromStart) {
      int textWidth = this.boxWidth - 6;
      if(this.twoColumn) {
         textWidth -= 6;
      }

      this.display.needsFlush = true;
      int indent = 0;
      if(this.style == 17) {
         indent = textWidth >> 1;
      }

      this.itemY[index + 1] = this.display.wrapText(draw, this.title, this.originX + 3 + indent, this.originY + 3, textWidth, this.boxHeight - 6, 0, 0, 4, 0, this.style, fromStart?-1:this.itemY[index]);
   }

   /**
    * Re-paginates and totals the line breaks and lines over all pages. itemY holds 64 offsets, so
    * at most 63 pages fit.
    */
   private void layoutItems() {
      this.sumX = this.sumY = this.itemCount = 0;

      do {
         this.layoutItem(this.itemCount++, false, false);
         this.sumX += this.display.lineBreaks;
         this.sumY += this.display.lineCount;
      } while(this.itemY[this.itemCount] >= 0);

   }

   public final void paint() {
      PopupMenu menu = this;
      menu.painter.setColorIndex(menu.colorHighlight, menu.colorBg);
      // selected is -1 only before the first paint, which does the layout.
      if(menu.selected < 0) {
         menu.startTime = System.currentTimeMillis();
         menu.display.screenState = 4;
         menu.selected = 0;
         menu.twoColumn = false;
         menu.originX = 12;
         menu.originY = 40;
         menu.boxWidth = 336;
         menu.boxHeight = 560;
         menu.layoutItems();
         // If any line wrapped, the box is widened to nearly the full 360-pixel width and laid out
         // again.
         if(menu.sumX > 0) {
            menu.originX = 3;
            menu.boxWidth = 354;
            menu.layoutItems();
         }

         // With several pages, text narrows by 6 more pixels to leave room for the page indicator.
         // A single page shrinks the box to its text and centres it. For example, itemY[1] = 100
         // gives height 106 and originY 267.
         if(menu.itemCount > 1) {
            menu.twoColumn = true;
            menu.hintX = menu.originY + 2;
            menu.hintY = menu.boxHeight - 4;
            menu.layoutItems();
         } else {
            menu.layoutItem(0, false, true);
            menu.boxHeight = menu.itemY[1] + 6;
            menu.originY = 640 - menu.boxHeight >> 1;
         }

         if(menu.style == 732805818) {
            menu.style = menu.sumY > 3?20:17;
         }
      } else {
         if(menu.scrollUp) {
            if(menu.selected > 0) {
               --menu.selected;
            }

            menu.scrollUp = false;
         }

         if(menu.scrollDown) {
            if(menu.selected < menu.itemCount - 1) {
               ++menu.selected;
            }

            menu.scrollDown = false;
         }
      }

      if(System.currentTimeMillis() - menu.startTime >= 0L) {
         menu.display.setColor(0);

         for(int shadow = 0; shadow < 2; ++shadow) {
            menu.display.fillRect(menu.originX + menu.boxWidth + shadow, menu.originY + 1 + shadow, 1, menu.boxHeight);
            menu.display.fillRect(menu.originX + 1 + shadow, menu.originY + menu.boxHeight + shadow, menu.boxWidth, 1);
         }

         menu.display.setColor(menu.colorHighlight);
         menu.display.fillRect(menu.originX, menu.originY, menu.boxWidth, menu.boxHeight);
         menu.display.setColor(menu.colorShadow);

         int edge;
         for(edge = 0; edge < 2; ++edge) {
            menu.display.fillRect(menu.originX + edge, menu.originY + edge, menu.boxWidth - (edge << 1), 1);
            menu.display.fillRect(menu.originX + edge, menu.originY + edge, 1, menu.boxHeight - (edge << 1));
         }

         menu.display.setColor(menu.colorBorder);

         for(edge = 0; edge < 2; ++edge) {
            menu.display.fillRect(menu.originX + 1 + edge, menu.originY + menu.boxHeight - 1 - edge, menu.boxWidth - 1 - (edge << 1), 1);
            menu.display.fillRect(menu.originX + menu.boxWidth - 1 - edge, menu.originY + 1 + edge, 1, menu.boxHeight - 1 - (edge << 1));
         }

         menu.painter.setColorIndex(menu.colorHighlight, menu.colorBg);
         menu.layoutItem(menu.selected, true, false);
         menu.display.drawScrollArrows(menu.itemCount, menu.selected, 1, 180, menu.hintX, menu.hintY, menu.colorSelText, 0);
         if(menu.timeoutMs != 0L && System.currentTimeMillis() - menu.startTime > menu.timeoutMs) {
            menu.display.events.removeElementAt(0);
         }
      }

      // Claims the whole 360x640 screen for touch input.
      menu.display.addHitArea(0, 0, 360, 640, 1, 24);
   }
}
