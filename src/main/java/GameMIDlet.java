import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: sets up the text resources, shows the game's canvas and runs its thread.
 */
public final class GameMIDlet extends MIDlet {

    MainCanvas canvas;

    protected void startApp() {
        // startApp comes again after a pause; the running canvas is kept
        if (canvas != null) return;
        // Set up before the canvas is made.
        GameScreen.initResources();
        canvas = new MainCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        // The canvas's run loops over the menu on this thread until the game stops running.
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // stopSound swallows every failure, so this holds even when no tune was loaded.
        MainCanvas.stopSound();
    }
}
