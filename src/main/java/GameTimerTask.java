import java.util.TimerTask;

/**
 * Game clock for BullRunCanvas: each run adds one time unit to the canvas's timeElapsed.
 */
public final class GameTimerTask extends TimerTask {
    private BullRunCanvas canvas;

    public GameTimerTask(BullRunCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        ++this.canvas.timeElapsed;
    }
}
