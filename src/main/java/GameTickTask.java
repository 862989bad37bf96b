import java.util.TimerTask;

/**
 * Game clock for GameScreen: each run adds one time unit to the screen's ticks.
 */
public final class GameTickTask extends TimerTask {
    private GameScreen screen;

    public GameTickTask(GameScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        ++this.screen.ticks;
    }
}
