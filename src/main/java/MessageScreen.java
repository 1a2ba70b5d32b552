/*
 * Presents a title panel above text that can span several pages, and turns key presses into state
 * changes on a ScreenState listener. The first paint lays out every page with drawPage to fill
 * pageStart and count the pages. Later paints draw only the current page. onKey does not move
 * pages itself: it sets a pending scroll flag and asks for an immediate frame, and the next paint
 * applies the flag within the page bounds. paint always schedules another frame after 50 ms.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Shows text split into pages by wrapText under a title. pageStart[i] holds the offset where page
 * i starts and is negative after the last page.
 */
final class MessageScreen extends Screen {
    private MenuItem     item        = null;
    private ScreenState  listener    = null;
    private String       text        = null;
    /**
     * Page start offsets are written as each page is laid out, so pageStart[index] must be set
     * before drawPage(index) runs.
     */
    private int[]        pageStart   = new int[64];
    /**
     * -1 until the first paint has measured the pages.
     */
    private int page;
    /**
     * A value of -1 hides that soft key and makes onKey ignore it.
     */
    private int rightKey;
    private int leftKey;
    private int leftCommand;
    private int rightCommand;
    /**
     * Counts paints so that onKey can ignore keys until layout has run.
     */
    private int paintCount;
    private int headerHeight;
    private int pageCount;
    private int flags;
    private boolean scrollUpPending;
    private boolean scrollDownPending;

    public final void onKeyRepeat(int key) {
    }

    public MessageScreen(gs60cpd game,
            ScreenState listener,
            String title,
            String text,
            int leftCommand,
            int leftKey,
            int rightCommand,
            int rightKey,
            int flags) {
        super(game);
        this.flags = flags;
        this.listener = listener;
        this.item = new MenuItem(null, title, 0, 0, 0, this.flags | 0x1000);
        this.text = text;
        this.leftCommand = leftCommand;
        this.pageStart[0] = 0;
        this.page = -1;
        this.scrollUpPending = false;
        this.scrollDownPending = false;
        this.rightCommand = rightCommand;
        this.rightKey = rightKey;
        this.leftKey = leftKey;
        this.paintCount = 0;
    }

    public final void onKey(int key) {
        // Keys are ignored until the second paint. This also guarantees page is at least 0 for
        // the lookups below.
        if (this.paintCount < 2)
            return;

        int action = key;

        // number keys 8, 2, 5, 4 and 6 act as down, up, select, left and right
        if (key == Canvas.KEY_NUM8)
            action = 11;

        if (action == Canvas.KEY_NUM2)
            action = 10;

        if (action == Canvas.KEY_NUM5)
            action = 1;

        if (action == Canvas.KEY_NUM4)
            action = 12;

        if (action == Canvas.KEY_NUM6)
            action = 13;

        // Action 4 is the right soft key and becomes select; action 3 is the left soft key and
        // becomes back.
        if (action == 4) {
            if (this.rightKey == -1)
                return;

            action = 1;
        } else if (action == 3) {
            if (this.leftKey == -1)
                return;

            action = 2;
        }

        // selecting scrolls down while more items follow
        if (action == 1 && this.pageStart[this.page + 1] >= 0)
            action = 11;

        // Example: on page 0 of 3, select only scrolls down; on the last page pageStart[page + 1]
        // is negative, so rightCommand runs.
        if (action == 2) {
            if (this.leftCommand != 0) {
                // pendingSound is set before setState so the state change plays it.
                this.listener.pendingSound = true;
                this.listener.setState(this.leftCommand);
            }
        } else if (action == 1) {
            if (this.rightCommand != 0) {
                this.listener.setState(this.rightCommand);
                this.display.sounds.play(this.display.hitSound, 50, 0L);
            }
        } else if (action == 12) {
            // Left and right navigation uses the states set through setNavigation; 0 means no
            // target.
            if (this.item.leftState != 0) {
                this.listener.setState(this.item.leftState);
                this.display.sounds.play(this.display.hitSound, 50, 0L);
            }
        } else if (action == 13) {
            if (this.item.rightState != 0) {
                this.listener.setState(this.item.rightState);
                this.display.sounds.play(this.display.hitSound, 50, 0L);
            }
        } else if (action == 10) {
            // The page moves on the next paint, so several presses before a frame count as one
            // step.
            this.scrollUpPending = true;
            this.display.scheduleFrame(0L, true);
        } else if (action == 11) {
            this.scrollDownPending = true;
            this.display.scheduleFrame(0L, true);
        }
    }

    private void drawPage(int index, boolean selected, int top) {
        int x = 7;
        int y;
        int width;
        int height;
        // Flag 0x2000 fills the area below the panel top above the banner; otherwise the text sits
        // in a fixed box inside the menu frame.
        if ((this.flags & 0x2000) != 0) {
            x = 3;
            y = top + this.headerHeight + 2;
            width = 354;
            // Example: headerHeight 30, top 60 and bannerHeight 40 give 640 - 30 - 60 - 40 - 2 =
            // 508.
            height = 640 - this.headerHeight - top - this.display.bannerHeight - 2;
        } else {
            y = 72 + this.headerHeight;
            width = 346;
            height = 516 - this.headerHeight;
        }

        this.display.needsFlush = true;
        int anchor = 20;
        // Flag 0x8000 centres the text: x is half of the 360 wide screen and anchor 17 is HCENTER
        // | TOP instead of 20, TOP | LEFT.
        if ((this.flags & 0x8000) != 0) {
            x = 180;
            anchor = 17;
        }

        // wrapText starts at this page's offset and its result becomes the next page's start,
        // negative once the text is used up.
        this.pageStart[index + 1] = this.display.wrapText(selected,
                this.text,
                x,
                y,
                width,
                height,
                0,
                0,
                4,
                0,
                anchor,
                this.pageStart[index]);
    }

    public final void paint() {
        ++this.paintCount;
        int top = this.display.drawPanel(this.item, this.item.flags);
        if ((this.flags & 0x2000) != 0) {
            this.display.setColor(0);
            this.display.fillRect(0, 0, 360, 640);
            this.headerHeight = this.display.drawStatusBar(0, top, 360, 640 - top - this.display.bannerHeight);
        } else {
            this.display.drawMenu();
            this.headerHeight = this.display.drawStatusBar(4, 70, 352, 520);
        }

        this.display.fontMain.setColorIndex(0, 16777215);
        // Example: text filling three pages lays out pages 0 to 2, pageStart[3] is negative, and
        // pageCount ends at 3.
        if (this.page < 0) {
            // first paint: lay out every item to find their offsets
            this.pageCount = 0;
            do {
                // The layout pass passes false where the visible page passes true.
                this.drawPage(this.pageCount++, false, top);
            } while (this.pageStart[this.pageCount] >= 0);

            this.page = 0;
        } else {
            if (this.scrollUpPending) {
                if (this.page > 0)
                    this.page--;

                this.scrollUpPending = false;
            }

            if (this.scrollDownPending) {
                // A scroll down is applied only while a later page exists; scroll up stops at page
                // 0.
                if (this.pageStart[this.page + 1] >= 0)
                    this.page++;

                this.scrollDownPending = false;
            }
        }

        // The font colour is set again before the visible page is drawn, after the layout pass has
        // also drawn with this font.
        this.display.fontMain.setColorIndex(0, 16777215);
        this.drawPage(this.page, true, top);
        this.display.drawHud(0, this.leftKey, this.rightKey, 0);
        this.display.drawPanel(this.item, this.item.flags | 0x4000);

        int barTop;
        int barHeight;
        if ((this.flags & 0x2000) != 0) {
            barTop = top + 1;
            barHeight = 640 - this.display.bannerHeight - top - 2;
        } else {
            barTop = 71;
            barHeight = 518;
        }

        // The scroll bar runs below the status header, using the page count from the layout pass.
        this.display.drawScrollArrows(this.pageCount, this.page, 1, 180, barTop + this.headerHeight, barHeight - this.headerHeight, 15055664, 2958336);
        this.display.scheduleFrame(50L, true);
    }

    public final void setNavigation(int leftAction, int rightAction) {
        this.item.leftState = leftAction;
        this.item.rightState = rightAction;
    }
}
