import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator, headless in the test's JVM, and presses its keys.
 */
final class Phone {

    /**
     * Raw key codes. The negative ones are what keyPressed maps; HASH is '#'.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, HASH = 35;
    static MainCanvas canvas;
    static GameScreen menu;

    /** Starts the MIDlet and waits for the sound question that ends the start-up pictures. */
    static void start() throws Exception {
        // RMS kept in memory, so every start begins with nothing saved.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--quiet", "GameMIDlet"});
        // Waits at most 400 × 50 ms, 20 s, for the menu to become active.
        for (int i = 0; i < 400 && (menu == null || !menu.active); i++) {
            Thread.sleep(50);
            canvas = (MainCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            if (canvas != null) menu = canvas.menu;
        }
    }

    /** Presses and releases a key as the phone does, and waits until the menu has handled it. */
    static void press(int keyCode) throws Exception {
        // Called on the test's thread, straight into the canvas.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        // Waits up to 100 × 10 ms for the menu's state to return to 0, then 30 ms more.
        for (int i = 0; i < 100 && menu.state != 0; i++) Thread.sleep(10);
        Thread.sleep(30);
    }

    /** A key on the level screen opens the menu again. */
    static void reopenMenu() throws Exception {
        press(FIRE);
        for (int i = 0; i < 100 && !menu.active; i++) Thread.sleep(20);
        Thread.sleep(30);
    }

    /** Whether the game stopped running and its MIDlet was destroyed. */
    static boolean gameEnded() throws Exception {
        // Waits at most 100 × 20 ms, 2 s, for the MIDlet to go.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet; i++) Thread.sleep(20);
        return !canvas.running && !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }

    static void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) press(keyCode);
    }
}
