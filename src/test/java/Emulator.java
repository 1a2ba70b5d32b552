import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the MIDlet gs60cpd in MicroEmulator, headless with record stores in memory, and drives it
 * with raw key codes and taps on the event thread, as the handset would deliver them.
 */
final class Emulator {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int KEY_POUND = 35;

    private static RecordStoreManager records;

    private Emulator() {
    }

    /** Starts the MIDlet anew; keepRecords carries the record stores over, as a restart does. */
    static gs60cpd start(boolean keepRecords) throws Exception {
        stop();
        Headless headless = new Headless();
        Common common = (Common) field(headless, "emulator");
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "360", "640", "gs60cpd"));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        if (keepRecords && records != null) {
            common.setRecordStoreManager(records);
        }
        records = common.getRecordStoreManager();
        gs60cpd before = gs60cpd.instance;
        common.initMIDlet(true);
        waitFor("the MIDlet to start", () -> gs60cpd.instance != before && gs60cpd.instance != null
                && gs60cpd.instance.hud != null);
        return gs60cpd.instance;
    }

    /** Ends a running MIDlet the way the handset does. */
    static void stop() {
        gs60cpd game = gs60cpd.instance;
        if (game != null && game.hud != null) {
            game.destroyApp(true);
        }
    }

    /** Starts with fresh records and answers the splash, title and sound question by keys. */
    static gs60cpd toMainMenu(boolean soundOn) throws Exception {
        gs60cpd game = start(false);
        skipToSoundQuestion();
        key(DOWN);
        if (!soundOn) {
            key(DOWN);
        }
        key(FIRE);
        waitState(6);
        return game;
    }

    static void skipToSoundQuestion() throws Exception {
        waitState(1);
        key(FIRE);
        waitState(3);
        key(FIRE);
        waitState(23);
    }

    static gs60cpd game() {
        return gs60cpd.instance;
    }

    static void onEventThread(Runnable action) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(game()).callSerially(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread blocked");
        }
    }

    /** Picks a row of the list on screen: the first down shows the highlight on row 0. */
    static void pickRow(int row) throws Exception {
        key(DOWN);
        for (int i = 0; i < row; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Taps a row of the list on screen. */
    static void tapRow(int row) throws Exception {
        Object list = game().currentScreen;
        int rowHeight = (Integer) field(list, "rowHeight");
        int top = (Integer) field(list, "listTop") + (row - (Integer) field(list, "firstVisible")) * rowHeight;
        tap(180, top + rowHeight / 2);
    }

    /** Waits until the screen takes input, then presses and releases a raw key. */
    static void key(int raw) throws Exception {
        press(raw);
        release(raw);
    }

    static void press(int raw) throws Exception {
        waitReady();
        onEventThread(() -> game().canvas.keyPressed(raw));
    }

    static void release(int raw) throws Exception {
        onEventThread(() -> game().canvas.keyReleased(raw));
        Thread.sleep(120);
    }

    static void tap(int x, int y) throws Exception {
        waitReady();
        onEventThread(() -> {
            game().canvas.pointerPressed(x, y);
            game().canvas.pointerReleased(x, y);
        });
        Thread.sleep(120);
    }

    /** Input reaches a screen once it is shown, no change is queued and screenState is back at 0. */
    static void waitReady() throws Exception {
        waitFor("the screen to take input", () -> game().screenState == 0 && game().nextScreen == null
                && game().currentScreen != null);
        Thread.sleep(60);
    }

    static void waitState(int state) throws Exception {
        waitFor("menu state " + state, () -> game().hud.state == state && game().nextScreen == null);
        waitReady();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                gs60cpd game = game();
                throw new AssertionError("timed out waiting for " + what + (game == null || game.hud == null ? ""
                        : " (state " + game.hud.state + ", screen " + game.currentScreen + ")"));
            }
            Thread.sleep(20);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** The texts of the rows of the MenuList on screen. */
    static List<String> rows() throws Exception {
        List<String> labels = new ArrayList<>();
        for (Object item : (java.util.Vector<?>) field(game().currentScreen, "items")) {
            labels.add(((MenuItem) item).label);
        }
        return labels;
    }

    /** The page text of the MessageScreen on screen. */
    static String message() throws Exception {
        return (String) field(game().currentScreen, "text");
    }

    static String title() throws Exception {
        Object screen = game().currentScreen;
        String name = screen instanceof MenuList ? "titleItem" : screen instanceof KeypadScreen ? "textItem" : "item";
        return ((MenuItem) field(screen, name)).label;
    }

    static String text(int id) {
        return game().strings.readString(0, id);
    }

    /** The play screen's state machine state. */
    static int playState() throws Exception {
        return (Integer) field(game().progress, "state");
    }

    /** How a test throws a dart once the play screen waits for it (state 20). */
    interface Thrower {
        void dart() throws Exception;
    }

    /** A quick throw: the dart flies off at full scatter. */
    static final Thrower WILD = () -> key(FIRE);

    /**
     * Plays on as a user does until the condition holds: fire dismisses messages and hints, skips
     * camera moves and waits, keeps a golf result when asked, and the thrower throws each dart.
     */
    static void playUntil(Condition until, Thrower thrower) throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (!until.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not end, play state " + playState());
            }
            if (!(game().currentScreen instanceof GameScreen)) {
                Thread.sleep(20);
                continue;
            }
            int state = playState();
            boolean waiting = ((Integer) field(game().progress, "nextState")) == state;
            boolean popup = ((StringBuffer) field(game().progress, "popupBody")).length() != 0;
            if (!waiting) {
                Thread.sleep(10);
            } else if (popup) {
                key(FIRE);
            } else if (state == 20) {
                thrower.dart();
            } else if (state == 2 || state == 4 || state == 14 || state == 15 || state == 29 || state == 30
                    || state == 31 || state == 35 || state == 40 || state == 55) {
                Thread.sleep(10);
            } else {
                key(FIRE);
            }
        }
    }

    /**
     * Moves the aim (the camera centre, in Q14 world pixels) to x, y with the direction keys:
     * held until near, then one-pixel presses, watching the reticle as a user does.
     */
    static void aimAt(int x, int y) throws Exception {
        GameScreen screen = game().progress;
        for (int axis = 0; axis < 2; axis++) {
            String name = axis == 0 ? "camX" : "camY";
            int goal = axis == 0 ? x : y;
            int less = axis == 0 ? LEFT : UP;
            int more = axis == 0 ? RIGHT : DOWN;
            if (Math.abs(goal - (Integer) field(screen, name)) > 12 << 14) {
                boolean up = goal > (Integer) field(screen, name);
                press(up ? more : less);
                long end = System.currentTimeMillis() + 5000;
                while ((up ? (Integer) field(screen, name) < goal - (10 << 14)
                        : (Integer) field(screen, name) > goal + (10 << 14)) && System.currentTimeMillis() < end) {
                    Thread.sleep(1);
                }
                release(up ? more : less);
            }
            for (int i = 0; i < 40 && Math.abs(goal - (Integer) field(screen, name)) >= 1 << 14; i++) {
                int before = (Integer) field(screen, name);
                key(goal > before ? more : less);
                waitFor("a one-pixel step", () -> (Integer) field(screen, name) != before);
            }
        }
    }

    /** Holds fire and lets go when the scatter circle is at its smallest. */
    static final Thrower STEADY = () -> {
        GameScreen screen = game().progress;
        press(FIRE);
        waitFor("the charge to start", () -> (Integer) field(screen, "chargeState") == 1);
        // The circle changes once a frame, so it may skip past its smallest size: then the first
        // frame on which it grows again is the moment to let go.
        int shown = Integer.MAX_VALUE;
        while ((Integer) field(screen, "chargeState") == 1) {
            int speed = (Integer) field(screen, "speed");
            if (speed < 3 << 14 || speed > shown && speed < 12 << 14) {
                break;
            }
            shown = speed;
            Thread.sleep(1);
        }
        onEventThread(() -> game().canvas.keyReleased(FIRE));
        waitFor("the throw", () -> playState() != 20);
    };

    /** Asks for the hint (#), aims where it points and throws steadily. */
    static final Thrower HINTED = () -> {
        DartGame board = game().progress.game;
        key(KEY_POUND);
        waitFor("the hint", () -> playState() == 90);
        key(FIRE);
        waitFor("aiming again", () -> playState() == 20);
        aimAt(board.hitX, board.hitY);
        STEADY.dart();
    };

    /** Taps the key at half-key column col and row of the on-screen keyboard on display. */
    static void tapKey(int col, int row, int span) throws Exception {
        Object pad = game().currentScreen;
        int keyWidth = (Integer) field(pad, "keyWidth");
        int keyHeight = (Integer) field(pad, "keyHeight");
        int x = (Integer) field(pad, "originX") + (col * keyWidth >> 1);
        int y = (Integer) field(pad, "originY") + row * keyHeight;
        int w = span * keyWidth - 3;
        int h = keyHeight - 3;
        // The keyboard is laid out 640 wide and turned a quarter onto the 360x640 display.
        tap(360 - y - h + h / 2, x + w / 2);
        Thread.sleep(250);
    }

    /**
     * Types letters and digits on the on-screen keyboard, switching case and the digit page as a
     * user does, then taps Done.
     */
    static void type(String text) throws Exception {
        String[] rows = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};
        int[] firstColumn = {0, 1, 3};
        boolean upper = false;
        boolean digits = false;
        for (char c : text.toCharArray()) {
            boolean digit = Character.isDigit(c);
            if (digit != digits) {
                tapKey(4, 3, 2);
                digits = digit;
            }
            if (digit) {
                tapKey(c == '0' ? 18 : 2 * (c - '1'), 0, 1);
                continue;
            }
            if (Character.isUpperCase(c) != upper) {
                tapKey(0, 3, 2);
                upper = !upper;
            }
            for (int row = 0; row < 3; row++) {
                int index = rows[row].indexOf(Character.toLowerCase(c));
                if (index >= 0) {
                    tapKey(firstColumn[row] + 2 * index, row, 1);
                }
            }
        }
        tapKey(16, 3, 2);
    }
}
