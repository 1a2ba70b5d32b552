/**
 * The loading worker. A screen that needs loading sets game.pendingCommand to its state and
 * waits; this thread runs hud.handleCommand for that state and then clears pendingCommand, until
 * timerStop.
 */
final class TimerRunnable implements Runnable {

    private final gs60cpd game;

    TimerRunnable(gs60cpd game) {
        this.game = game;
    }

    public final void run() {
        while (!game.timerStop) {
            int command = game.pendingCommand;
            if (command != 0) {
                game.hud.handleCommand(command);
                game.pendingCommand = 0;
            } else {
                try {
                    Thread.sleep(20L);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
