import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen Canvas the MIDlet shows. Each paint first ends the MIDlet once quitting is set,
 * then applies a queued screen change and draws the current screen; raw keys become the codes the
 * screens read, and pointer events go to gs60cpd's touch handling.
 */
final class GameCanvas extends Canvas {

    private final gs60cpd game;

    GameCanvas(gs60cpd game) {
        this.game = game;
    }

    protected final void paint(Graphics g) {
        game.graphics = g;
        if (game.checkExit()) {
            return;
        }
        game.processScreenChange(true);
        gs60cpd.paintScreen(game, game.currentScreen);
        // A screen that moved on during its paint gets the next frame, which shows its successor.
        if (game.nextScreen != null) {
            game.scheduleFrame(0L, true);
        }
        // screenState counts down the frames that still ignore input after a screen change.
        if (game.screenState > 0) {
            game.screenState--;
        }
    }

    protected final void keyPressed(int keyCode) {
        game.notifyPress(toCode(keyCode));
        // Keys give a list its highlight; the first press starts from the edge of the visible rows.
        if (game.currentScreen instanceof MenuList) {
            ((MenuList) game.currentScreen).focused = true;
        }
    }

    protected final void keyReleased(int keyCode) {
        game.notifyRelease(toCode(keyCode));
    }

    protected final void pointerPressed(int x, int y) {
        gs60cpd.pointerPressed(game, x, y);
    }

    protected final void pointerDragged(int x, int y) {
        gs60cpd.pointerDragged(game, x, y);
    }

    protected final void pointerReleased(int x, int y) {
        gs60cpd.pointerReleased(game, x, y);
    }

    protected final void hideNotify() {
        game.pause();
    }

    protected final void showNotify() {
        game.exitGame();
    }

    /**
     * Digits, '*' and '#' keep their codes. The soft keys give 3 (left) and 4 (right), the clear
     * key 2 (back), and the game actions 10 to 13 (up, down, left, right) and 1 (fire).
     */
    final int toCode(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        }
        switch (keyCode) {
            case -6:
                return 3;
            case -7:
                return 4;
            case -8:
                return 2;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 10;
            case DOWN:
                return 11;
            case LEFT:
                return 12;
            case RIGHT:
                return 13;
            case FIRE:
                return 1;
            default:
                return 0;
        }
    }
}
