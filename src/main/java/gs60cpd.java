/*
 * Runs the game's MIDlet core: it starts up, routes pointer input, switches screens, provides
 * drawing and text helpers, and saves and loads progress. startApp picks a language from
 * application properties, creates the full-screen canvas, and starts a timer thread and a
 * frame-loop thread once each. During each paint, screens register touch rectangles through
 * addHitArea. The pointer callbacks then test the press point against those rectangles and either
 * fire a key command or pass the event to the current screen. Screen changes are queued in
 * nextScreen and applied by processScreenChange. All drawing goes through the shared graphics and
 * font fields on a fixed 360x640 layout, and state persists in a single record of the "cpd.sav"
 * record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class gs60cpd extends MIDlet {

    // quarter-wave sine, 129 samples from 0 to 90 degrees, scaled to 16384
    private static final short[] SINE_QUARTER = {
            0, 201, 402, 603, 804, 1005, 1205, 1406, 1606, 1806,
            2006, 2205, 2404, 2603, 2801, 2999, 3196, 3393, 3590, 3786,
            3981, 4176, 4370, 4563, 4756, 4948, 5139, 5330, 5520, 5708,
            5897, 6084, 6270, 6455, 6639, 6823, 7005, 7186, 7366, 7545,
            7723, 7900, 8076, 8250, 8423, 8595, 8765, 8935, 9102, 9269,
            9434, 9598, 9760, 9921, 10080, 10238, 10394, 10549, 10702, 10853,
            11003, 11151, 11297, 11442, 11585, 11727, 11866, 12004, 12140, 12274,
            12406, 12537, 12665, 12792, 12916, 13039, 13160, 13279, 13395, 13510,
            13623, 13733, 13842, 13949, 14053, 14155, 14256, 14354, 14449, 14543,
            14635, 14724, 14811, 14896, 14978, 15059, 15137, 15213, 15286, 15357,
            15426, 15493, 15557, 15619, 15679, 15736, 15791, 15843, 15893, 15941,
            15986, 16029, 16069, 16107, 16143, 16176, 16207, 16235, 16261, 16284,
            16305, 16324, 16340, 16353, 16364, 16373, 16379, 16383, 16384
    };

    /**
     * Working copy of SINE_QUARTER, filled in startApp; sin() reads this array, so it returns 0
     * for every angle until startApp has run.
     */
    private short[] sineTable = new short[129];

    // runtime hit-area list
    public int entryCount;
    /**
     * Parallel arrays that share one index per touch rectangle, with room for 32 entries.
     * paintScreen resets entryCount before each paint, so only rectangles registered during the
     * latest paint are hit-tested.
     */
    private int[] hitX = new int[32];
    private int[] hitY = new int[32];
    private int[] hitW = new int[32];
    private int[] hitH = new int[32];
    private int[] hitCommand = new int[32];
    /**
     * In dispatchHit the top byte selects the layer (0 to 8, tested in ascending order) and the
     * low bits 1, 2, 4, 8 and 0x10 decide which events the rectangle consumes.
     */
    private int[] hitFlags = new int[32];

    /**
     * Lookup table for crc32, built on its first call; crcReady records that it is filled.
     */
    private int[] crcTable = new int[256];
    private boolean crcReady;

    static gs60cpd instance;

    /**
     * Screen queued to become current at the next processScreenChange; currentScreen receives
     * input and paint calls.
     */
    public Screen nextScreen;
    public Screen currentScreen;

    private long lastFrameTime;

    public boolean repaintRequested;

    public boolean quitting;

    private boolean exiting;

    private boolean shutdownRequested;

    /**
     * Touch dispatch and notifyPress act only while this is 0; processScreenChange sets it to 2
     * and exitGame sets it to 4.
     */
    public int screenState;

    private boolean paused;

    /**
     * Touch state: pressX/pressY hold the press point used for hit tests and tap cancelling,
     * touchX/touchY the latest point, and swipeDirX/swipeDirY the -1/0/1 result computed on
     * release.
     */
    public boolean dragging;
    private int pressX;
    private int pressY;
    public int dragStartX;
    public int dragStartY;
    public int touchX;
    public int touchY;
    private long lastTouchTime;
    public boolean tapValid;
    public int swipeDirX;
    public int swipeDirY;

    /**
     * Triangle wave from 0 to 400 and back over 800 ms, updated by scheduleFrame and used as the
     * lerpColor step for pulsing arrows.
     */
    public int pulsePhase;

    // false = no banner images
    private boolean useImages;

    /**
     * Height of the bottom logo banner plus 4 pixels, or 0 when banner images are off.
     */
    public int bannerHeight;

    /**
     * Written by wrapText: lineBreaks counts words cut mid-word, lineCount counts emitted lines,
     * and textX, lineOffset and lastCharWidth describe where the last drawn line ended.
     */
    public int lineBreaks;
    public int lineCount;
    public int textX;
    public int lineOffset;
    public int lastCharWidth;
    public int fontHeight;
    private int textWidth;
    public boolean needsFlush;

    public MenuScreen hud;
    public StringTable strings = new StringTable();
    public Vector events = new Vector();
    public SoundBank sounds;

    private Thread loopThread = null;
    /**
     * Time at which the loop thread should produce the next frame, set by scheduleFrame.
     */
    long nextFrameDeadline;
    boolean loopStop = false;

    GameCanvas canvas;
    Graphics graphics;

    private boolean destroyed;

    private Thread timerThread = null;
    boolean timerStop = false;

    int frameCounter = 0;

    // State whose loading the timer thread runs; screens wait for it to return to 0.
    public volatile int pendingCommand;

    Loader font;

    public byte[] codeTree;
    public BitReader blobReader = new BitReader();

    public int scrollX;
    public int scrollY;

    public GameScreen progress;

    public boolean soundOn;

    private boolean loaded;

    public int score;
    public int randomSeed;

    public Image[] trophyImages = new Image[2];
    public int trophyIndex;

    private Image menuBackground;

    public Player throwSound;
    public Player hitSound;
    public Player missSound;
    public Player clapSmallSound;
    public Player clapLargeSound;

    private Player paintSound;
    private Player tomSound;
    private Player spitSound;

    public Player targetHitSound;
    public Player targetMissSound;
    public Player targetClickSound;

    public Loader fontMain = new Loader();
    public Loader fontSecondary = new Loader();

    public Image cachedImageA;
    public Image cachedImageB;

    /**
     * Appends one touch rectangle at entryCount. The command is what dispatchHit passes to
     * notifyKey when a tap on the rectangle completes.
     */
    public final void addHitArea(int x, int y, int w, int h, int command, int flags) {
        hitX[entryCount] = x;
        hitY[entryCount] = y;
        hitW[entryCount] = w;
        hitH[entryCount] = h;
        hitCommand[entryCount] = command;
        hitFlags[entryCount] = 24;
        entryCount++;
    }

    /**
     * Restarts the frame clock in lastFrameTime; scheduleFrame calls it before it sets the real
     * deadline.
     */
    private void resetTimer() {
        nextFrameDeadline = System.currentTimeMillis() + Long.MAX_VALUE;
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Sets the next frame deadline to delay milliseconds after the previous frame, clamped to at
     * least 16 ms (10 ms while quitting) and to at least 5 ms from now. Example: delay 33 with the
     * last frame 20 ms ago gives a deadline 13 ms away; with the last frame 40 ms ago the
     * remainder is -7, so it becomes 5. woken sets repaintRequested.
     */
    public final void scheduleFrame(long delay, boolean woken) {
        if (delay < 16L) {
            delay = 16L;
        }
        if (quitting) {
            delay = 10L;
        }
        if (woken) {
            repaintRequested = true;
        }

        long current = System.currentTimeMillis();
        long remaining = delay - (current - lastFrameTime);

        resetTimer();
        if (remaining < 5L) {
            remaining = 5L;
        }

        nextFrameDeadline = current + remaining;
        // Folds the clock modulo 800 into a 0 to 400 triangle; for example, 650 becomes 150.
        pulsePhase = (int) ((System.currentTimeMillis() & 0x7fffffffL) % 800L);
        if (pulsePhase >= 400) {
            pulsePhase = 800 - pulsePhase;
        }
    }

    /**
     * Initialises everything only while no shutdown has been requested. processScreenChange still
     * runs on every call so that a queued screen is shown.
     */
    public void startApp() {
        Thread.yield();

        if (!shutdownRequested) {
            instance = this;
            exiting = false;
            paused = false;

            useImages = true;

            // sin() reads sineTable, so this copy must happen before any drawing that uses angles.
            for (int i = 0; i < 129; i++) {
                sineTable[i] = SINE_QUARTER[i];
            }

            strings.attach(this);

            // Language choice: for each code in GS60_LangList, the property GS60_LangMap_<code>
            // lists the locales that map to it. The full locale is matched first, then its first
            // two characters. With no match the first listed code is used, and without a list the
            // language is "eng".
            String locale = System.getProperty("microedition.locale");
            String lang;
            select: {
                String langList;
                if ((langList = getAppProperty("GS60_LangList")) != null) {
                    if (locale != null) {
                        // The second pass repeats the search with the locale shortened to two
                        // characters, so "en-US" can match a map entry "en".
                        for (int attempt = 0; attempt < 2; attempt++) {
                            String code;
                            for (int j = 0; (code = nthToken(langList, ',', j)) != null; j++) {
                                String map;
                                if ((map = getAppProperty("GS60_LangMap_" + code)) != null) {
                                    String entry;
                                    for (int k = 0; (entry = nthToken(map, ',', k)) != null; k++) {
                                        if (locale.equals(entry)) {
                                            lang = code.toLowerCase();
                                            break select;
                                        }
                                    }
                                }
                            }
                            // try 2-letter code
                            locale = locale.substring(0, 2);
                        }
                    }
                    // return first language
                    lang = nthToken(langList, ',', 0);
                } else {
                    lang = "eng";
                }
            }

            // The language code becomes the suffix used to pick the string resources.
            strings.setSuffix(lang);

            canvas = new GameCanvas(this);
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);

            // Threads are created only when absent, so calling startApp again after a pause does
            // not start duplicates; the loop thread gets the higher priority, 4 against 3.
            if (timerThread == null) {
                timerThread = new Thread(new TimerRunnable(this));
                timerThread.setPriority(3);
                timerThread.start();
            }

            if (loopThread == null) {
                nextFrameDeadline = System.currentTimeMillis() + Long.MAX_VALUE;
                loopThread = new Thread(new LoopRunnable(this));
                loopThread.setPriority(4);
                loopThread.start();
            }

            sounds = new SoundBank(this);
            hud = new MenuScreen(this);

            // The banner icon is tried as PNG and then as JPEG, and bannerHeight comes from its
            // height plus 4.
            if (!useImages) {
                bannerHeight = 0;
            } else {
                try {
                    hud.icon = Image.createImage("/h_sb.png");
                } catch (Exception e) {
                }
                if (hud.icon == null) {
                    try {
                        hud.icon = Image.createImage("/h_sb.jpg");
                    } catch (Exception e) {
                    }
                }
                bannerHeight = hud.icon.getHeight() + 4;
            }

            fontMain.loadSystemFont(this, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

            // Seed taken from the clock with the sign bit cleared, so it is never negative.
            randomSeed = (int) (System.currentTimeMillis() & 0x7FFFFFFFL);

            hud.setState(1);
        }

        processScreenChange(true);
    }

    /**
     * Shutdown order: stop flags are raised and sounds stopped first, the current screen is hidden
     * with code 2, progress is saved once if a save was loaded, players and images are released,
     * and finally both threads are joined.
     */
    public void destroyApp(boolean unconditional) {
        try {
            loopStop = true;
            timerStop = true;
            sounds.stopAll();
            sounds.pauseAll();

            try {
                // The pause gives the loop and timer threads a chance to see the stop flags before
                // sounds are paused a second time.
                Thread.sleep(250L);
            } catch (Exception ignored) {
            }

            sounds.pauseAll();

            if (currentScreen != null) {
                currentScreen.onHide(2);
                currentScreen = null;
            }

            if (events != null) {
                events.removeAllElements();
                events = null;
            }
        } catch (Exception ignored) {
        }

        try {
            // The exiting flag ensures that a repeated call does not save a second time, and
            // loaded ensures that a save never overwrites data that was never read.
            if (!exiting) {
                if (loaded) {
                    saveGame(false);
                    loaded = false;
                }
            }

            exiting = true;

            hud = null;

            try {
                SoundBank.releaseSound(throwSound);
                SoundBank.releaseSound(hitSound);
                SoundBank.releaseSound(missSound);
                SoundBank.releaseSound(clapSmallSound);
                SoundBank.releaseSound(clapLargeSound);
                SoundBank.releaseSound(paintSound);
                SoundBank.releaseSound(tomSound);
                SoundBank.releaseSound(spitSound);
                SoundBank.releaseSound(targetHitSound);
                SoundBank.releaseSound(targetMissSound);
                SoundBank.releaseSound(targetClickSound);

                menuBackground = null;
                cachedImageA = null;
                cachedImageB = null;

                fontMain.release();
                fontSecondary.release();

                sounds.stopAll();

                if (progress != null) {
                    progress = null;
                }
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }

        // Joining waits for the run loops to return after they see loopStop and timerStop.
        if (loopThread != null) {
            loopStop = true;
            try {
                loopThread.join();
            } catch (Exception ignored) {
            }
            loopThread = null;
        }

        if (timerThread != null) {
            timerStop = true;
            try {
                timerThread.join();
            } catch (Exception ignored) {
            }
            timerThread = null;
        }
    }

    public void pauseApp() {
    }

    /**
     * Draws a one-pixel outline as four fillRects, with the right and bottom edges at x+w-1 and
     * y+h-1.
     */
    public final void drawFrame(int x, int y, int w, int h) {
        fillRect(x, y, w, 1);
        fillRect(x, y, 1, h);
        fillRect(x + w - 1, y, 1, h);
        fillRect(x, y + h - 1, w, 1);
    }

    /**
     * Fills the whole 360x640 screen with one-pixel rows whose color goes from a in the top row
     * toward b at the bottom.
     */
    public final void fillGradientH(int x, int y, int w, int h, int a, int b) {
        for (int i = 0; i < 640; i++) {
            setColor(lerpColor(b, a, i, 640));
            fillRect(0, i, 360, 1);
        }
    }

    /**
     * Fills the whole screen with one-pixel columns whose color goes from a at the left toward b
     * at the right.
     */
    public final void fillGradientV(int x, int y, int w, int h, int a, int b) {
        for (int i = 0; i < 360; i++) {
            setColor(lerpColor(b, a, i, 360));
            fillRect(i, 0, 1, 640);
        }
    }

    /**
     * Draws a circle ring about one pixel thick in 14-bit fixed point. For each row y it finds the
     * columns whose distance from the centre lies between r-0.5 and r+0.5, then mirrors that span
     * into all eight octants. When filled is set, the inside is painted with innerColor.
     */
    public final void drawCircle(int cx, int cy, int r, int color, int innerColor, boolean filled) {
        int innerExtent = 0;
        // The limits are r-0.5 and r+0.5 in 14-bit fixed point (8192 is half of 1<<14), and their
        // squares stay in the same scale after the >>14.
        int rFixed = r << 14;
        int outerLimitR = rFixed - 8192;
        int innerLimitR = rFixed + 8192;
        int outerLimitSq = (int) ((long) outerLimitR * outerLimitR >> 14);
        int innerLimitSq = (int) ((long) innerLimitR * innerLimitR >> 14);

        // The loop condition reads innerExtent as updated in the body, so it stops near 45
        // degrees, where the swapped-axis fills already cover the rest. Example, r = 10: rows 10
        // down to 6 are computed, row 6 gives innerExtent 7, and the loop ends.
        for (int y = r; y >= innerExtent; y--) {
            int yFixed = (int) ((long) (y << 14) * (y << 14) >> 14);

            // Adding 8192 before >>14 rounds to the nearest pixel. Example, r = 10, y = 10: the
            // inner limit 90.25 is below 100, so innerExtent is 0, and outerExtent is
            // round(sqrt(110.25-100)) = 3, which makes a 3-pixel cap.
            innerExtent = yFixed <= outerLimitSq ? isqrt(outerLimitSq - yFixed) + 8192 >> 14 : 0;

            int outerExtent = isqrt(innerLimitSq - yFixed) + 8192 >> 14;

            if (outerExtent < innerExtent) {
                innerExtent = outerExtent;
            }

            int width = outerExtent - innerExtent;

            setColor(color);

            // The first four calls draw the horizontal spans above and below the centre; the next
            // four swap x and y to draw the vertical spans at the sides.
            fillRect(cx + innerExtent, cy + y, width, 1);
            fillRect(cx - outerExtent + 1, cy + y, width, 1);
            fillRect(cx + innerExtent, cy - y, width, 1);
            fillRect(cx - outerExtent + 1, cy - y, width, 1);

            fillRect(cx + y, cy + innerExtent, 1, width);
            fillRect(cx + y, cy - outerExtent + 1, 1, width);
            fillRect(cx - y, cy + innerExtent, 1, width);
            fillRect(cx - y, cy - outerExtent + 1, 1, width);

            // The fill covers each row inside the inner edge and a central block of width 2y+1, so
            // together with the mirrored rows the disc has no gaps.
            if (filled) {
                setColor(innerColor);

                if (innerExtent > 0) {
                    fillRect(cx - innerExtent + 1, cy + y, (innerExtent << 1) - 1, 1);
                    fillRect(cx - innerExtent + 1, cy - y, (innerExtent << 1) - 1, 1);
                }
                fillRect(cx - y, cy - innerExtent + 1, (y << 1) + 1, (innerExtent << 1) - 1);
            }
        }
    }

    private void drawClippedText(boolean draw, String text, int start, int count, int x, int y, int anchor) {
        if (y >= textWidth) {
            textWidth = Integer.MAX_VALUE;
        }
        if (draw) {
            drawString(text, start, count, x, y, anchor);
        }
    }

    /**
     * Word-wraps text into a box and draws it when draw is set. A space breaks words, a backslash
     * forces a new line, and '}' puts the rest of the line right-aligned. With start < 0 the whole
     * text is laid out and the used height is returned. With start >= 0 it pages: it stops when
     * the box is full and returns the index to resume from, or -1 at the end.
     */
    public final int wrapText(boolean draw, String text, int x, int y, int width, int height, int scroll,
            int indent, int spacing, int flags, int anchor, int start) {
        lineBreaks = 0;
        lineCount = 0;

        // lastBreak is the latest space that still fitted, and lineStart is the first character of
        // the line being built.
        int lastBreak = start < 0 ? 0 : start;
        int lineStart = start < 0 ? 0 : start;
        int lineY = y - scroll;

        textWidth += lineY;
        textX = x;
        lineOffset = lineY;
        lastCharWidth = 0;

        int fits = 0;
        boolean rightAligned = false;

        int length = 0;
        if (text != null) {
            length = text.length();
        }
        // Every line advances by the font ascent; spacing is added only for extra consecutive
        // backslashes.
        fontHeight = font.ascent;
        int lineHeight = fontHeight;

        if (text != null && length != 0 && height > 0) {
            // The clip spans the full screen width but only the box rows, so lines moved by scroll
            // are cut off at the box edges.
            setClip(0, y, 360, height);

            // pos runs one past the end, and a virtual space there flushes the last line.
            for (int pos = start < 0 ? 0 : start; pos <= length; pos++) {
                char c;
                if (pos == length) {
                    c = ' ';
                } else {
                    c = text.charAt(pos);
                }

                // Example with width 100, "aa bb cc" and words 40 pixels wide: "aa bb" measures 90
                // and fits, so lastBreak becomes 5. At the end "aa bb cc" measures 140, so "aa bb"
                // is drawn, and the next pass draws "cc".
                if (c == ' ' || c == '\\' || c == '}') {
                    int wordWidth = measureText(text, lineStart, pos - lineStart);
                    // A plain space that still fits only records a break candidate; ends,
                    // backslashes, '}' and overflow emit a line.
                    if (wordWidth <= width && pos != length && c != '\\' && c != '}') {
                        fits = 1;
                    } else {
                        int drawStart = lineStart;
                        boolean newline = false;
                        boolean alignRight = false;
                        int drawCount;

                        // On overflow, pos steps back so that the breaking character is scanned
                        // again for the next line.
                        if (pos != length && c != '\\' && c != '}' || wordWidth > width) {
                            pos--;
                            if (fits == 0) {
                                // no break fits: cut the word, preferring a non-alphanumeric boundary
                                int cut;
                                // With no earlier fitting break the word is shortened one
                                // character at a time until it fits. The cut then moves back to
                                // just after the last character that is not a digit or ASCII
                                // letter, if one exists past lineStart.
                                for (cut = pos; measureText(text, lineStart, cut - lineStart) > width; cut--) {
                                }
                                for (int k = cut - 1; k > lineStart; k--) {
                                    char ch = text.charAt(k);
                                    if ((ch < '0' || ch > '9') && (ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z')) {
                                        cut = k + 1;
                                        break;
                                    }
                                }
                                drawCount = cut - lineStart;
                                lineStart = cut;
                                lineBreaks++;
                            } else {
                                // Otherwise the line ends at the last fitting space, and that
                                // space is skipped.
                                drawCount = lastBreak - lineStart;
                                lineStart = lastBreak + 1;
                            }
                        } else {
                            // The segment ending at a backslash, a '}' or the end of the text
                            // fits, so it is drawn whole and its break character is skipped.
                            drawCount = pos - lineStart;
                            lineStart = pos + 1;
                            if (c == '\\') {
                                newline = true;
                            }
                            if (c == '}') {
                                alignRight = true;
                            }
                        }

                        // After drawing, textX, lineOffset and lastCharWidth record where the line
                        // ended; a right-aligned line reports x+width-1.
                        if (drawCount > 0) {
                            if (rightAligned) {
                                drawClippedText(draw, text, drawStart, drawCount, x + width - 1, lineY, 24);
                            } else {
                                drawClippedText(draw, text, drawStart, drawCount, x, lineY, anchor);
                            }
                            lineOffset = lineY;
                            int advance;
                            if (rightAligned) {
                                advance = width - 1;
                            } else {
                                advance = measureText(text, drawStart, drawCount);
                            }
                            textX = x + advance;
                            lastCharWidth = measureText(text, drawStart + drawCount - 1, 1);
                        }
                        lineCount++;

                        // '}' puts the rest of the line right-aligned on the same row if it fits
                        if (alignRight) {
                            // The right part extends to the next backslash. It shares the row only
                            // if it and the left part, plus a 3-pixel gap, fit within width;
                            // otherwise pos is restored and rightAligned makes the next emitted
                            // line right-aligned on its own row.
                            int savedPos = pos;
                            for (; pos < length && text.charAt(pos) != '\\'; pos++) {
                            }
                            int rightWidth;
                            if ((rightWidth = measureText(text, lineStart, pos - lineStart)) + wordWidth + 3 < width) {
                                drawClippedText(draw, text, lineStart, pos - lineStart, x + width - 1, lineY, 24);
                                alignRight = false;
                                if (pos < length) {
                                    newline = true;
                                }
                                lineStart = pos + 1;
                            } else {
                                pos = savedPos;
                            }
                        }

                        lineY += lineHeight;
                        rightAligned = alignRight;
                        // Each further consecutive backslash skips one more character and adds
                        // spacing pixels of extra gap.
                        if (newline) {
                            while (pos + 1 < length && text.charAt(pos + 1) == '\\') {
                                pos++;
                                lineStart++;
                                lineY += spacing;
                            }
                        }

                        // In paging mode it stops at the end of the text, when the next line would
                        // start below the box, or, if needsFlush is set, when the next line would
                        // not fit completely.
                        if (start >= 0 && (pos == length || lineY >= y + height
                                || lineY + fontHeight > y + height && needsFlush)) {
                            resetClip();
                            needsFlush = false;
                            if (pos != length) {
                                lineOffset = -100;
                            }
                            // A line already below the box is not counted as shown, so paging
                            // resumes at that line's start; lineOffset -100 marks that text
                            // remains.
                            if (lineY > y + height) {
                                return drawStart;
                            }
                            if (pos == length) {
                                return -1;
                            }
                            return lineStart;
                        }
                        fits = 0;
                    }
                    lastBreak = pos;
                }
            }

            // Whole-text mode returns the height used; with scroll 0 and two lines of ascent 20
            // that is 40.
            resetClip();
            needsFlush = false;
            return lineY - y + scroll;
        }

        // With nothing to draw, paging mode gives back start for non-empty text and -1 for empty
        // text; whole-text mode gives 0 or one line height.
        needsFlush = false;
        if (text != null && length != 0) {
            if (start < 0) {
                return 0;
            }
            return start;
        }
        if (start < 0) {
            return lineHeight;
        }
        return -1;
    }

    /**
     * Draws one line of text if it fits maxWidth; otherwise draws the longest prefix that fits
     * together with "...".
     */
    public final void drawFittedText(String text, int x, int y, int maxWidth, int anchor) {
        int length = 0;
        if (text != null) {
            length = text.length();
        }
        int width = measureString(text);

        int split;
        // A '}' splits the text into left and right parts, measured the same way wrapText does,
        // with a 3-pixel gap.
        for (split = 0; split < length && text.charAt(split) != '}'; split++) {
        }

        if (split != length) {
            width = measureText(text, 0, split) + measureText(text, split + 1, length - split - 1) + 3;
        }

        // A text that fits is passed to wrapText with a box one line tall and start -1, so '}' and
        // backslash keep their meanings.
        if (width < maxWidth) {
            wrapText(true, text, x, y, maxWidth, font.ascent, 0, 0, 0, 0, anchor, -1);
            return;
        }

        int dotsWidth = measureString("...");
        int count;
        // The loop stops at the first prefix length that reaches the limit, and the decrement
        // turns it into the longest prefix strictly below maxWidth minus the dots width. If that
        // length is 0 or less, nothing is drawn.
        for (count = 0; measureChars(text, 0, count) < maxWidth - dotsWidth; count++) {
        }
        if (--count > 0) {
            int textW = measureChars(text, 0, count);
            // For centred text (anchor 17) the prefix and the dots are shifted together by half
            // their joint width and then drawn left-aligned.
            if (anchor == 17) {
                x -= textW + dotsWidth >> 1;
            }
            drawString(text, 0, count, x, y, 20);
            drawStringAt("...", x + textW, y, 20);
        }
    }

    /**
     * Blends each 8-bit channel as (a*step + b*(steps-step))/steps, so step 0 gives b and step =
     * steps gives a. Example: lerpColor(0xFF0000, 0, 1, 4) gives 0x3F0000.
     */
    public static int lerpColor(int a, int b, int step, int steps) {
        return (((a >> 16 & 0xff) * step + (b >> 16 & 0xff) * (steps - step)) / steps << 16)
                + (((a >> 8 & 0xff) * step + (b >> 8 & 0xff) * (steps - step)) / steps << 8)
                + ((a & 0xff) * step + (b & 0xff) * (steps - step)) / steps;
    }

    /**
     * The image's top-left corner is placed at (imageX, imageY) and only the part inside the clip
     * rectangle (x, y, w, h) shows, which is how frames of a strip are selected. Nothing is drawn
     * when the rectangle misses the 360x640 screen.
     */
    public final void drawImageClipped(Image image, int x, int y, int w, int h, int imageX, int imageY) {
        if (x < 360 && y < 640 && x + w > 0 && y + h > 0) {
            setClip(x, y, w, h);
            graphics.drawImage(image, imageX, imageY, 20);
            resetClip();
        }
    }

    /**
     * Draws the image top-left at (x, y), skipping images that lie wholly off screen.
     */
    public final void drawImageAt(Image image, int x, int y) {
        int w = image.getWidth();
        int h = image.getHeight();
        if (x < 360 && y < 640 && x + w > 0 && y + h > 0) {
            graphics.drawImage(image, x, y, 20);
        }
    }

    /**
     * Draws the left and right banner buttons from frames of the icon strip and registers them as
     * touch commands 3 and 4. A frame index below 0 hides that side. The icon is reloaded here if
     * it was released.
     */
    public final void drawHud(int style, int leftFrame, int rightFrame, int options) {
        if (useImages) {
            if (hud.icon == null) {
                try {
                    hud.icon = Image.createImage("/h_sb.png");
                } catch (Exception e) {
                }
                if (hud.icon == null) {
                    try {
                        hud.icon = Image.createImage("/h_sb.jpg");
                    } catch (Exception e) {
                    }
                }
            }

            setColor(0);

            // the logo strip holds 10 frames side by side
            int sliceW = hud.icon.getWidth() / 10;
            // Both slots overhang the screen by 11 pixels. Example: with a strip 500 pixels wide,
            // sliceW is 50 and rightX is 321; right frame 2 puts the image at 221, so strip
            // columns 100 to 149 appear at 321 to 370.
            int rightX = 371 - sliceW;
            int clipY = 640 - hud.icon.getHeight() - 1;

            if (leftFrame >= 0) {
                drawImageClipped(hud.icon, -11, clipY, sliceW, bannerHeight, -11 - sliceW * leftFrame, clipY);
                // Each touch rectangle extends 6 pixels beyond the visible slot on every side.
                addHitArea(-17, clipY - 6, sliceW + 12, bannerHeight + 12, 3, 24);
            }

            if (rightFrame >= 0) {
                drawImageClipped(hud.icon, rightX, clipY, sliceW, bannerHeight, rightX - sliceW * rightFrame, clipY);
                addHitArea(rightX - 6, clipY - 6, sliceW + 12, bannerHeight + 12, 4, 24);
            }
        }
    }

    /**
     * Clears the screen and draws a 60-pixel header built from slices of the menu background
     * image, then two vertical border lines down to the bottom edge.
     */
    public final void drawMenu() {
        setColor(0);
        fillRect(0, 0, 360, 640);

        scrollX = 0;
        scrollY = 0;

        setColor(0);
        fillRect(0, 0, 360, 640);

        if (menuBackground == null) {
            try {
                menuBackground = Image.createImage("/menu_bg_top.png");
            } catch (Exception e) {
            }
            if (menuBackground == null) {
                try {
                    menuBackground = Image.createImage("/menu_bg_top.jpg");
                } catch (Exception e) {
                }
            }
        }

        // the header is assembled from seven tiled segments of the source image
        int destX = 0;
        // srcX is where the whole image's left edge is placed, so screen column destX shows image
        // column destX - srcX. Example: part 4 places 8 tiles, each showing image columns 72 to
        // 95, and part 6 repeats columns 8 to 15.
        int srcX = 0;
        int tileW = 0;
        for (int part = 1; part <= 7; part++) {
            int tiles;
            if (part != 2 && part != 6) {
                if (part == 4) {
                    tiles = 8;
                } else {
                    tiles = 1;
                }
            } else {
                tiles = 5;
            }
            for (int t = 0; t < tiles; t++) {
                switch (part) {
                    case 1:
                        srcX = 0;
                        destX = 0;
                        tileW = 8;
                        break;
                    case 2:
                        destX = (t << 3) + 8;
                        srcX = t << 3;
                        tileW = 8;
                        break;
                    case 3:
                        destX = 42;
                        srcX = 26;
                        tileW = 48;
                        break;
                    case 4:
                        destX = 90 + t * 24;
                        srcX = destX - 72;
                        tileW = 24;
                        break;
                    case 5:
                        destX = 270;
                        srcX = 182;
                        tileW = 48;
                        break;
                    case 6:
                        destX = (t << 3) + 318;
                        srcX = destX - 8;
                        tileW = 8;
                        break;
                    case 7:
                        destX = 352;
                        srcX = 184;
                        tileW = 8;
                        break;
                    default:
                        break;
                }
                // Each tile is clipped to a tileW by 60 rectangle at destX.
                drawImageClipped(menuBackground, destX, 0, tileW, 60, srcX, 0);
            }
        }

        setColor(0x323232);
        drawLine(4, 60, 4, 640);
        drawLine(356, 60, 356, 640);
    }

    /**
     * Shows one line of a label. The line stays still for 1250 ms and then slides up by one line
     * height over 500 ms to the next wrapped line; after the last line the label returns to its
     * start. Example: with line height 20, 250 ms into the slide the offset is 10.
     */
    public final void drawScrollingLabel(MenuItem item, int x, int y, int w, int align) {
        long time = System.currentTimeMillis();
        long rest = time - item.scrollTime;

        int lineHeight = font.ascent;
        int scroll = 0;

        // A scrollTime of 0 means the label was never shown, so the first call only starts the
        // timer.
        if (item.scrollTime == 0L) {
            item.scrollTime = time;
        } else if (rest > 1250L) {
            // after a pause, scroll to the next part over 500 ms
            long elapsed = rest - 1250L;
            // A negative nextStart means the visible line was the last one, so after the wait the
            // label restarts from index 0.
            if (item.nextStart < 0) {
                if (elapsed > 500L) {
                    item.scrollStart = 0;
                    item.scrollTime = time;
                }
            } else if (elapsed >= 500L) {
                item.scrollStart = item.nextStart;
                item.scrollTime = time;
            } else {
                scroll = (int) (elapsed * lineHeight / 500L);
            }
        }

        // 22 pixels are kept free for the side arrows when either arrow is active.
        if (item.leftState != 0 || item.rightState != 0) {
            w -= 22;
        }

        if (item.label != null) {
            // The box is one line tall in paging mode, so the return value is the start of the
            // following line, or -1 at the end.
            item.nextStart = wrapText(true, item.label, x, y, w, lineHeight, scroll, 0, 0, 0, align, item.scrollStart);
        }
    }

    /**
     * Draws left and right triangle arrows for a menu item and registers them as touch commands 12
     * and 13. Flag 0x400000 suppresses them, and flag 0x2000 moves them to the screen edges,
     * centred vertically in height.
     */
    private void drawArrows(MenuItem item, int height) {
        if ((item.flags & 0x400000) == 0 && (item.leftState != 0 || item.rightState != 0)) {
            int ly;
            int lx;
            int rx;

            if ((item.flags & 0x2000) == 0) {
                ly = 44;
                lx = 91;
                rx = 269;
            } else {
                ly = (height - 6 >> 1) - 1;
                lx = 3;
                rx = 357;
            }

            addHitArea(lx - 12, ly - 9, 30, 18, 12, 24);
            addHitArea(rx - 18, ly - 9, 30, 18, 13, 24);

            // An active arrow pulses between the two colors with pulsePhase; an inactive arrow
            // uses the fixed second color.
            int active = lerpColor(15055664, 2958336, pulsePhase, 400);
            // Each step draws one column. The left arrow's columns shrink from 11 pixels high at
            // lx+5 to a 1-pixel tip at lx, and the right arrow mirrors this toward rx-1.
            for (int i = 0; i < 6; i++) {
                setColor(item.leftState != 0 ? active : 2958336);
                fillRect(lx + 6 - 1 - i, ly - (5 - i), 1, (6 - i << 1) - 1);
                setColor(item.rightState != 0 ? active : 2958336);
                fillRect(rx - 6 + i, ly - (5 - i), 1, (6 - i << 1) - 1);
            }
        }
    }

    /**
     * Draws a menu item's title and returns the height it occupies. Without flag 0x2000 the title
     * sits at a fixed place and 50 is returned. With 0x2000 it spans the top in a black bar, with
     * a 2-pixel black line under it, and the bar height (ascent + 2) is returned. The title is
     * drawn only when flag 0x4000 is set.
     */
    public final int drawPanel(MenuItem item, int flags) {
        if ((flags & 0x2000) == 0) {
            if ((flags & 0x4000) != 0) {
                fontMain.setColorIndex(0, 13740842);
                drawScrollingLabel(item, 180, 20, 176, 17);
                drawArrows(item, fontMain.ascent + 2);
            }
            return 50;
        }

        if ((flags & 0x4000) != 0) {
            setColor(0);
            fillRect(0, 0, 360, fontMain.ascent + 2 - 2);
            fontMain.setColorIndex(0, 13740842);
            drawScrollingLabel(item, 180, 0, 356, 17);
            drawArrows(item, fontMain.ascent + 2);
            setColor(0);
            fillRect(0, fontMain.ascent + 2 - 2, 360, 2);
        }

        return fontMain.ascent + 2;
    }

    /**
     * Draws up and down scroll arrows beside a list when only part of it fits, and registers them
     * as touch commands 10 and 11. Example: total 10, first 0, visible 4 draws only the down
     * arrow.
     */
    public final void drawScrollArrows(int total, int first, int visible, int x, int y, int h, int colorA, int colorB) {
        if (visible < total) {
            int color = lerpColor(colorA, colorB, pulsePhase, 400);
            int top;
            if ((top = y - 5) < 0) {
                top = 0;
            }
            x -= 4;
            int bottom;
            if ((bottom = y + h + 5) >= 640) {
                bottom = 639;
            }

            setColor(color);

            // The up arrow widens downward from its tip at top over 6 rows, up to 11 pixels; the
            // down arrow mirrors this upward from bottom.
            if (first != 0) {
                addHitArea(x - 8, top - 4, 26, 18, 10, 24);
                for (int i = 0; i <= 5; i++) {
                    fillRect(x + 5 - 1 - i, top + i, 1 + i * 2, 1);
                }
            }

            if (first + visible < total) {
                addHitArea(x - 8, bottom - 5 - 4, 26, 18, 11, 24);
                for (int i = 0; i <= 5; i++) {
                    fillRect(x + 5 - 1 - i, bottom - i, 1 + i * 2, 1);
                }
            }
        }
    }

    // angle: 0x4000 is a full turn; result scaled to 16384
    public final int sin(int angle) {
        // Reduces the angle to one turn of 16384 units and folds it into the first quarter: the
        // second quarter is mirrored, and the third and fourth are negated. Index >>5 maps 0 to
        // 4096 onto table entries 0 to 128. Examples: 6000 becomes 2192, entry 68, which is 12140;
        // 10000 becomes 1808, entry 56, which gives -10394.
        int key = angle & 0x3fff;
        int index = key;
        boolean negate = false;
        if (key >= 8192) {
            negate = true;
            if (key >= 12288) {
                index = 16384 - key;
            } else {
                index -= 8192;
            }
        } else if (key >= 4096) {
            index = 8192 - key;
        }

        short result = sineTable[index >> 5];
        if (negate) {
            return -result;
        }
        return result;
    }

    // fixed-point square root
    public static int isqrt(int value) {
        // Digit-by-digit square root that decides one result bit per round, from 2^22 downward,
        // over 16 rounds (9 and then 7). drawCircle reads the result in the same 14-bit
        // fixed-point scale as its input.
        int root = 0;
        int bit = 4194304;
        int square = 1073741824;
        int steps = 9;
        do {
            int trial;
            if ((trial = (root << steps) + square) <= value) {
                value -= trial;
                root += bit;
            }
            bit >>= 1;
            square >>= 2;
        } while (--steps != 0);

        // The later rounds shift root right instead of left, which keeps the trial value within
        // int range.
        int shift = 7;
        do {
            int trial;
            if ((trial = (root >> 7 - shift) + square) <= value) {
                value -= trial;
                root += bit;
            }
            bit >>= 1;
            square >>= 2;
        } while (--shift != 0);

        // After the last round bit has reached 64; adding it rounds the result toward the next
        // lower bit.
        return root + 64;
    }

    /**
     * Key presses reach the current screen only while screenState is 0; key releases are passed on
     * in any state.
     */
    public final void notifyPress(int i) {
        if (screenState == 0 && currentScreen != null) {
            currentScreen.onKey(i);
        }
    }

    public final void notifyRelease(int i) {
        if (currentScreen != null) {
            currentScreen.onKeyUp(i);
        }
    }

    /**
     * Sends a touch command as a full press and release of that key code.
     */
    public final void notifyKey(int i) {
        notifyPress(i);
        notifyRelease(i);
    }

    private static String nthToken(String s, char separator, int i) {
        int a = 0;
        // Returns token i of a separated list, trimmed, or null if there are fewer tokens.
        // Example: "eng, fre" with i = 1 gives "fre".
        for (int n = 0; n < i; n++) {
            // indexOf returns -1 when no separator is left, so the +1 gives 0 and there are fewer
            // tokens than asked for. Example: "eng, fre" with i = 2 returns null.
            if ((a = s.indexOf(separator, a) + 1) == 0) {
                return null;
            }
        }
        int b = s.indexOf(separator, a);
        if (b < 0) {
            b = s.length();
        }
        return s.substring(a, b).trim();
    }

    /**
     * Computes the reflected table-driven CRC-32 of data from start up to, but not including, end;
     * note that the end argument comes before start. The register starts at all ones and is
     * inverted at the end.
     */
    public final int crc32(byte[] data, int end, int start) {
        if (!crcReady) {
            for (int i = 0; i < 256; i++) {
                int c = i;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) != 0) {
                        // Masking after the signed shift clears the copied sign bit, so >> acts as
                        // an unsigned shift.
                        c = 0xedb88320 ^ c >> 1 & 0x7fffffff;
                    } else {
                        c = c >> 1 & 0x7fffffff;
                    }
                }
                crcTable[i] = c;
            }
            crcReady = true;
        }

        int crc = -1;
        int count = end - start;
        int blocks = count >> 4;
        int rem = count - (blocks << 4);

        // The leftover count%16 bytes are processed first so that the rest divides into full
        // 16-byte blocks. Example: 37 bytes give 5 single bytes and then 2 blocks.
        for (int i = rem - 1; i >= 0; i--) {
            crc = crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
        }

        // unrolled 16 bytes per block
        for (int i = blocks - 1; i >= 0; i--) {
            crc = crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
        }

        return ~crc;
    }

    /**
     * Returns the whole resource as a byte array sized to its length plus size extra bytes, or
     * null if reading fails. The first pass only measures the length by skipping through the
     * stream; the second pass, on a fresh stream, fills the array.
     */
    public final byte[] loadResource(String path, int size) {
        // measure the resource by skipping through it
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        int skipped;
        do {
            skipped = 0;
            try {
                skipped = in.skipBytes(9999999);
                size += skipped;
            } catch (Exception ignored) {
            }
        } while (skipped > 0);
        try {
            in.close();
        } catch (Exception ignored) {
        }

        DataInputStream in2 = new DataInputStream(getClass().getResourceAsStream(path));
        byte[] data = new byte[size];
        try {
            in2.readFully(data);
        } catch (Exception e) {
            // Returning null lets callers tell a read failure apart from an empty result.
            data = null;
        }
        try {
            in2.close();
        } catch (Exception ignored) {
        }
        return data;
    }

    /**
     * Reports whether the resource stream opens, closing it right away.
     */
    public final boolean resourceExists(String path) {
        boolean exists = false;
        InputStream stream;
        if ((stream = getClass().getResourceAsStream(path)) != null) {
            exists = true;
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
        return exists;
    }

    /**
     * Falls back to a JPEG of the same name: the last four characters are replaced, so "/a.png" is
     * checked as "/a.jpg". The image loaders in this class use the same PNG-then-JPEG order.
     */
    public final boolean imageExists(String path) {
        if (resourceExists(path)) {
            return true;
        }
        String alt = path;
        try {
            alt = alt.substring(0, alt.length() - 4) + ".jpg";
        } catch (Exception ignored) {
        }
        if (alt != null && resourceExists(alt)) {
            return true;
        }
        return false;
    }

    /**
     * Hit-tests the press point (not the current touch point) against rectangles layer by layer.
     * action is 0 for press, 1 for drag and 2 for release. A rectangle that consumes the event
     * ends the search; otherwise the event goes to the current screen's onDrag.
     */
    private void dispatchHit(int action) {
        if (screenState == 0) {
            for (int layer = 0; layer <= 8; layer++) {
                for (int j = 0; j < entryCount; j++) {
                    if (hitFlags[j] >> 24 == layer && pressX >= hitX[j] && pressY >= hitY[j]
                            && pressX < hitX[j] + hitW[j] && pressY < hitY[j] + hitH[j]) {
                        // A release while the tap is still valid fires the rectangle's command as
                        // a key press and release.
                        if (action == 2 && tapValid && (hitFlags[j] & 0x10) != 0) {
                            notifyKey(hitCommand[j]);
                            return;
                        }
                        // Flag 8 swallows every event while the tap is valid, so a tapped button
                        // does not also scroll the screen underneath.
                        if (tapValid && (hitFlags[j] & 8) != 0) {
                            return;
                        }
                        // Flags 1, 4 and 2 swallow press, drag and release events respectively,
                        // even after the tap has been cancelled.
                        if (action == 0 && (hitFlags[j] & 1) != 0) {
                            return;
                        }
                        if (action == 1 && (hitFlags[j] & 4) != 0) {
                            return;
                        }
                        if (action == 2 && (hitFlags[j] & 2) != 0) {
                            return;
                        }
                    }
                }
            }
            if (currentScreen != null) {
                currentScreen.onDrag(action);
            }
        }
    }

    /**
     * Records the latest touch point and cancels the tap once the finger has moved 250 pixels or
     * more along either axis from the press point. Example: a press at (100, 100) dragged to (100,
     * 360) gives dy 260, so tapValid becomes false.
     */
    private void updateTouch(int x, int y) {
        touchX = x;
        touchY = y;
        lastTouchTime = System.currentTimeMillis();

        int dx = x - pressX;
        int dy = y - pressY;

        if (dx >= 250 || dy >= 250 || dx <= -250 || dy <= -250) {
            tapValid = false;
        }
    }

    /**
     * Applies queued screen changes until none is left. The loop catches screens queued from
     * inside onHide or onShow, and a queued screen equal to the current one is just discarded.
     * When schedule is set, frame timing restarts and an immediate frame is requested after the
     * last change. Returns whether any change happened.
     */
    final boolean processScreenChange(boolean schedule) {
        boolean changed = false;

        while (nextScreen != null) {
            if (currentScreen != nextScreen) {
                screenState = 2;
                changed = true;

                if (currentScreen != null) {
                    // Show and hide codes seen in this class: 1 for a screen change, 0 for pause
                    // and resume, 2 for shutdown.
                    currentScreen.onHide(1);
                }

                currentScreen = nextScreen;
                nextScreen = null;

                currentScreen.onShow(1);

                if (nextScreen == null && schedule) {
                    resetTimer();
                    lastFrameTime = System.currentTimeMillis();
                    scheduleFrame(0L, true);
                }
                continue;
            }
            nextScreen = null;
        }

        return changed;
    }

    /**
     * Pauses only once: sounds stop, the frame timer resets and the screen gets onHide(0). It is
     * synchronized with exitGame's resume branch.
     */
    public final void pause() {
        synchronized (this) {
            if (!paused) {
                paused = true;
                sounds.pauseAll();
                resetTimer();
                if (currentScreen != null) {
                    currentScreen.onHide(0);
                }
            }
        }
    }

    /**
     * On a call after the first, a paused game resumes: the screen gets onShow(0), a frame is
     * scheduled and queued screens are applied. Every call then marks shutdown requested, which
     * makes startApp skip initialisation, and sets screenState to 4.
     */
    public final void exitGame() {
        if (shutdownRequested) {
            synchronized (this) {
                if (paused) {
                    paused = false;
                    if (currentScreen != null) {
                        currentScreen.onShow(0);
                    }
                    scheduleFrame(5L, true);
                    processScreenChange(true);
                }
            }
        }
        shutdownRequested = true;
        screenState = 4;
    }

    /**
     * Once quitting is set, the first call tears the MIDlet down and tells the platform; later
     * calls only return true.
     */
    final boolean checkExit() {
        if (quitting) {
            if (!destroyed) {
                destroyed = true;
                destroyApp(true);
                notifyDestroyed();
            }
            return true;
        }
        return false;
    }

    /**
     * Unlike setClip, these wrappers require graphics to be set before they are used.
     */
    final void setColor(int color) {
        graphics.setColor(color);
    }

    final void setClip(int x, int y, int w, int h) {
        if (graphics != null) {
            graphics.setClip(x, y, w, h);
        }
    }

    private void resetClip() {
        if (graphics != null) {
            graphics.setClip(0, 0, 360, 640);
        }
    }

    final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private int measureText(String text, int start, int count) {
        return font.stringWidth(text, start, count);
    }

    final int measureString(String text) {
        return font.stringWidth(text, 0, text.length());
    }

    final int measureChars(String text, int start, int count) {
        return font.stringWidth(text, start, count);
    }

    /**
     * Anchor 20 draws at x. Anchor 17 centres by moving left half the width, and any other anchor
     * right-aligns at x. Example: a width of 60 with anchor 17 at x = 180 draws from 150.
     */
    final void drawString(String text, int start, int count, int x, int y, int anchor) {
        if (anchor != 20) {
            int width = font.stringWidth(text, start, count);
            if (anchor == 17) {
                width >>= 1;
            }
            x -= width;
        }
        font.drawString(text, start, count, x, y, 0, 0);
    }

    final void drawStringAt(String text, int x, int y, int anchor) {
        drawString(text, 0, text.length(), x, y, anchor);
    }

    /**
     * These readers return 0 or false for a null stream or a failed read, so loading can continue
     * with defaults when no save exists.
     */
    public static int readUnsignedByte(DataInputStream dataIn) {
        if (dataIn != null) {
            try {
                return dataIn.readUnsignedByte();
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    public static byte readByteSafe(DataInputStream dataIn) {
        if (dataIn != null) {
            try {
                return dataIn.readByte();
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    public static int readUnsignedShort(DataInputStream dataIn) {
        if (dataIn != null) {
            try {
                return dataIn.readUnsignedShort();
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    public static short readShortSafe(DataInputStream dataIn) {
        if (dataIn != null) {
            try {
                return dataIn.readShort();
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    public static int readIntSafe(DataInputStream dataIn) {
        if (dataIn != null) {
            try {
                return dataIn.readInt();
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    public static boolean readBooleanSafe(DataInputStream dataIn) {
        if (dataIn != null) {
            try {
                return dataIn.readBoolean();
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Each position is zeroed first, so a null stream or a failed read leaves 0 there.
     */
    public static void readBytes(DataInputStream dataIn, byte[] out, int count) {
        for (int i = 0; i < 2065; i++) {
            out[i] = 0;
            if (dataIn != null) {
                try {
                    out[i] = dataIn.readByte();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Applies any change already queued, without scheduling a frame, and then queues screen for
     * the next processScreenChange.
     */
    public final void setScreen(Screen screen) {
        processScreenChange(false);
        nextScreen = screen;
    }

    /**
     * Compares two buffers character by character; a proper prefix sorts first, so "ab" against
     * "abc" gives -1.
     */
    public static int compareStrings(StringBuffer sb1, StringBuffer sb2) {
        int len1 = sb1.length();
        int len2 = sb2.length();

        for (int i = 0; i != len1 || i != len2; ++i) {
            if (i == len1) return -1;
            if (i == len2) return +1;

            char c1 = sb1.charAt(i);
            char c2 = sb2.charAt(i);

            if (c1 < c2) return -1;
            if (c1 > c2) return +1;
        }

        return 0;
    }

    /**
     * Loads the eleven players that destroyApp later releases.
     */
    public final void loadSounds() {
        throwSound = sounds.load("/d_throw");
        hitSound = sounds.load("/d_hit");
        missSound = sounds.load("/d_miss");
        clapSmallSound = sounds.load("/clap_sm");
        clapLargeSound = sounds.load("/clap_lg");

        paintSound = sounds.load("/pd_paint");
        tomSound = sounds.load("/pd_tom");
        spitSound = sounds.load("/pd_spit");

        targetHitSound = sounds.load("/tgt_hit");
        targetMissSound = sounds.load("/tgt_miss");
        targetClickSound = sounds.load("/tgt_clk");
    }

    /**
     * Draws the status block that matches hud.state inside the given area and returns the height
     * it used, which is 0 for states with no block.
     */
    public final int drawStatusBar(int x, int y, int w, int h) {
        switch (hud.state) {
            case 31:
            // Text entry 127 + selectedItem, centred half a line down, reserving two lines.
            case 99: {
                int cx = x + (w >> 1);
                fontMain.setColorIndex(0, 16777215);
                int lineHeight = font.ascent;
                hud.statusText.setLength(0);
                strings.readStringInto(hud.statusText, 0, 127 + hud.selectedItem);
                drawStringAt(hud.statusText.toString(), cx, y + (lineHeight >> 1), 17);
                return lineHeight << 1;
            }
            // Text entry 54 + location on one line, with the location drawing below it; the
            // returned height adds both.
            case 37:
            case 42:
            case 77:
            case 78: {
                int cx = x + (w >> 1);
                hud.statusText.setLength(0);
                strings.readStringInto(hud.statusText, 0, 54 + progress.location);
                fontMain.setColorIndex(0, 16777215);
                drawStringAt(hud.statusText.toString(), cx, y, 17);
                int lineHeight = font.ascent;
                return lineHeight + progress.drawLocation(cx, y + lineHeight);
            }
            case 61: {
                int lineHeight = fontMain.ascent;
                // Image index 1 is used when bit trophyIndex of slot value 16 is set; it loads
                // g_trophy01, and index 0 loads g_trophy02. Example: h = 300, image height 100,
                // ascent 20 gives top = (300-100-60)/2 = 70 and returns 170.
                int index = (progress.slots[progress.selectedSlot].get(16) & 1 << trophyIndex) != 0 ? 1 : 0;
                if (trophyImages[index] == null) {
                    try {
                        trophyImages[index] = Image.createImage("/g_trophy0" + (2 - index) + ".png");
                    } catch (Exception e) {
                    }
                    if (trophyImages[index] == null) {
                        try {
                            trophyImages[index] = Image.createImage("/g_trophy0" + (2 - index) + ".jpg");
                        } catch (Exception e) {
                        }
                    }
                }
                int height = trophyImages[index].getHeight();
                int top = h - height - lineHeight * 3 >> 1;
                drawImageAt(trophyImages[index], x + (w - trophyImages[index].getWidth() >> 1), y + top);
                return height + top;
            }
            // Text entry 127 + prize count for the current upgrade level, centred on the screen.
            case 81: {
                hud.statusText.setLength(0);
                strings.readStringInto(hud.statusText, 0, 127 + progress.prizeCounts[progress.upgradeLevel]);
                fontMain.setColorIndex(0, 16777215);
                int lineHeight = font.ascent;
                drawStringAt(hud.statusText.toString(), 180, y + (lineHeight >> 2), 17);
                return lineHeight * 3 / 2;
            }
            default:
                return 0;
        }
    }

    /**
     * Reads record 1 of "cpd.sav". If the store is missing, a read fails or the first byte is not
     * 20, dataIn stays null and every field falls back to its default: sound on and score 50.
     * Setting loaded afterwards permits destroyApp to save.
     */
    public final void loadSave() {
        DataInputStream dataIn = null;
        try {
            RecordStore recordIn = RecordStore.openRecordStore("cpd.sav", false);
            byte[] data = recordIn.getRecord(1);
            ByteArrayInputStream baisIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(baisIn);
            // The record bytes are copied into the stream's array first, so closing the store
            // before parsing is allowed.
            recordIn.closeRecordStore();

            // magic byte of the save format
            if (readUnsignedByte(dataIn) != 20) {
                try {
                    dataIn.close();
                } catch (Exception ignored) {
                }
                dataIn = null;
            }
        } catch (Exception ignored) {
            try {
                if (dataIn != null) {
                    dataIn.close();
                    dataIn = null;
                }
            } catch (Exception ignored2) {
                dataIn = null;
            }
        }

        // The stored boolean is the muted flag written by saveGame, hence the negation; a stored
        // score of 0 is read as 50.
        try {
            soundOn = !readBooleanSafe(dataIn);
            sounds.setMuted(!soundOn);
            score = readIntSafe(dataIn);
            if (score == 0) {
                score = 50;
            }
            hud.loadState(dataIn);
            progress.readState(dataIn);
        } catch (Exception ignored) {
        }

        if (dataIn != null) {
            try {
                dataIn.close();
            } catch (Exception ignored) {
            }
        }
        loaded = true;
    }

    /**
     * Writes the byte 20 first, then muted, score, hud state and progress state, in the order
     * loadSave reads them. Serialization errors are ignored, so the record holds whatever was
     * written before an error.
     */
    public final boolean saveGame(boolean wait) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(baos);

        try {
            dataOut.writeByte(20);
        } catch (Exception ignored) {
        }

        try {
            dataOut.writeBoolean(sounds.isMuted());
            dataOut.writeInt(score);
            hud.saveState(dataOut);
            progress.writeState(dataOut);
        } catch (Exception ignored) {
        }

        try {
            // Deleting and recreating the store means the single record is added to an empty
            // store, which is where loadSave expects record 1.
            try {
                RecordStore.deleteRecordStore("cpd.sav");
            } catch (Exception ignored) {
            }

            RecordStore recordOut = RecordStore.openRecordStore("cpd.sav", true);
            byte[] data = baos.toByteArray();
            try {
                recordOut.addRecord(data, 0, data.length);
            } catch (Exception ignored) {
            }
            recordOut.closeRecordStore();
        } catch (Exception ignored) {
        }

        try {
            dataOut.close();
        } catch (Exception ignored) {
        }

        return true;
    }

    /**
     * Appends the amount as "$" followed by its digits without separators. The first nonzero group
     * of three is unpadded and later groups are padded to three digits. Example: 1234567 gives
     * groups 1, 234, 567 and "$1234567", and 5 thousand and 7 gives "$5007"; 0 gives "$0".
     */
    public static void appendMoney(StringBuffer buffer, int money) {
        buffer.append("$");
        boolean leadingZeros = false;

        for (int magnitude = 1000000000; magnitude > 0; magnitude /= 1000) {
            int group = money / magnitude;

            money %= magnitude;

            if (leadingZeros) {
                if (group < 100) buffer.append("0");
                if (group < 10) buffer.append("0");
                buffer.append(group);
            } else if (group != 0) {
                buffer.append(group);
                leadingZeros = true;
            }
        }

        if (!leadingZeros) {
            buffer.append("0");
        }
    }

    /**
     * Starts a touch: press, drag start and latest point all take the same coordinates, the tap
     * becomes valid, and the press is hit-tested.
     */
    static void pointerPressed(gs60cpd game, int x, int y) {
        game.dragging = true;
        game.tapValid = true;
        game.touchX = x;
        game.dragStartX = x;
        game.pressX = x;
        game.touchY = y;
        game.dragStartY = y;
        game.pressY = y;
        game.lastTouchTime = System.currentTimeMillis();
        game.dispatchHit(0);
    }

    /**
     * Ends a touch, computes the swipe direction and hit-tests the release.
     */
    static void pointerReleased(gs60cpd game, int x, int y) {
        if (game.dragging) {
            game.updateTouch(x, y);
            int dx = x - game.pressX;
            int dy = y - game.pressY;
            int absX = dx < 0 ? -dx : dx;
            int absY = dy < 0 ? -dy : dy;
            game.swipeDirX = 0;
            game.swipeDirY = 0;
            // A swipe needs 250 pixels along one axis. The larger axis always gets a direction,
            // and the other axis gets one too if its distance exceeds half of the larger. Example:
            // dx 300, dy -200 gives (1, -1), while dx 300, dy 100 gives (1, 0).
            if (absX >= 250 || absY >= 250) {
                if (absX > absY) {
                    game.swipeDirX = dx > 0 ? 1 : -1;
                    if (absY * 100 > absX * 50) {
                        game.swipeDirY = dy > 0 ? 1 : -1;
                    }
                } else {
                    game.swipeDirY = dy > 0 ? 1 : -1;
                    if (absX * 100 > absY * 50) {
                        game.swipeDirX = dx > 0 ? 1 : -1;
                    }
                }
            }
            game.dispatchHit(2);
            game.dragging = false;
        }
    }

    /**
     * Drag moves only count while a press is active; each one updates the touch point and is
     * hit-tested with action 1.
     */
    static void pointerDragged(gs60cpd game, int x, int y) {
        if (game.dragging) {
            game.updateTouch(x, y);
            game.dispatchHit(1);
        }
    }

    /**
     * The hit list is emptied before painting, so the screen's paint call registers the current
     * frame's touch rectangles from scratch.
     */
    static void paintScreen(gs60cpd game, Screen screen) {
        if (screen != null) {
            game.entryCount = 0;
            screen.paint();
        }
    }

    static boolean isPaused(gs60cpd game) {
        return game.paused;
    }

    /**
     * Stores the frame time and returns it, so a caller can assign and use the value in one
     * expression.
     */
    static long setLastFrameTime(gs60cpd game, long time) {
        game.lastFrameTime = time;
        return time;
    }
}
