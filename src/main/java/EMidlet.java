import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: builds the game canvas, shows it and starts its thread.
 */
public final class EMidlet extends MIDlet {
    private GameScreen screen = null;        // the game canvas, built once

    /** Runs at start and again on every resume, so the canvas is built only once. */
    public final void startApp() {
        if (this.screen == null) {
            this.screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(this.screen);
            this.screen.startThread();
        }
    }

    public final void pauseApp() {}

    /** Called by the canvases before notifyDestroyed; they save the game themselves. */
    public final void destroyApp(boolean unconditional) {}
}
