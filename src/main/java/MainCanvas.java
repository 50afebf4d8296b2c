import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The game's full-screen canvas: hands keys to the menu, draws it and runs it on its own thread.
 */
public final class MainCanvas extends GameCanvas implements Runnable {

    static String[][] texts;
    static int maxLevel = 10;
    static int musicTrack = 0;
    static int bottomInset;
    static boolean dataLoaded;
    static int pendingState;
    static int stageCounter;
    static int totalCounter;
    static boolean cheat7Enabled;
    static boolean cheat8Enabled;
    static boolean cheat9Enabled;
    static MIDlet midlet;
    boolean running = true;
    boolean gameActive;
    boolean repaintRequested;
    boolean needsInit;
    boolean keyHit;
    Image[] spriteSheets = new Image[1];
    int[][] spriteRects;
    GameScreen menu;

    MainCanvas(MIDlet owner) {
        super(false);
        midlet = owner;
        setFullScreenMode(true);
    }

    /**
     * Game actions UP, LEFT, RIGHT and DOWN keep their codes 1, 2, 5 and 6; FIRE becomes 20, the
     * left soft key 21 and the right one 22. Digit and '#' keys keep their key codes.
     */
    protected void keyPressed(int keyCode) {
        keyHit = true;
        int code = keyCode;
        // The soft keys are matched by code first. Any other negative code goes through
        // getGameAction, which gives 0 for a key with no game action. Positive codes pass
        // unchanged.
        if (keyCode == -6) code = 21;
        else if (keyCode == -7) code = 22;
        else if (keyCode < 0) {
            code = getGameAction(keyCode);
            if (code == FIRE) code = 20;
        }
        if (menu != null) menu.keyPressed(code);
    }

    protected void keyReleased(int keyCode) {
        if (menu != null) menu.keyReleased();
    }

    public void paint(Graphics g) {
        // While the level screen shows, this paints the buffer that render filled.
        if (gameActive) super.paint(g);
        else if (menu != null) menu.paint(g);
    }

    /**
     * Draws the title behind the open menu, or the level screen once the menu has closed.
     */
    final void render() {
        Graphics g = getGraphics();
        // menu must already exist, so render only works after run has made it.
        if (menu.active) {
            GameScreen.drawTitle(g);
            menu.paint(g);
        } else GameScreen.drawHeader(g, texts[1][1] + GameData.level, false);
        repaintRequested = false;
        flushGraphics();
    }

    /**
     * Loads what the game draws with: the texts (a line a row, items split at ';') and the
     * sprite sheet, whose one cell is frame 0.
     */
    final void initGame() {
        try {
            // With Integer.MAX_VALUE as the width, no line is ever too wide, so rows split only at
            // '\n'.
            String[] rows = GameData.wrapText(GameData.resources.readText("TEXTS"), GameScreen.textRenderer, Integer.MAX_VALUE, false);
            texts = new String[rows.length][];
            for (int row = 0; row < rows.length; row++) {
                Vector items = new Vector();
                // Two ';' in a row give an empty item, a trailing ';' adds none, and an empty row
                // gets no items.
                for (int start = 0, end; start < rows[row].length(); start = end + 1) {
                    if ((end = rows[row].indexOf(';', start)) < 0) end = rows[row].length();
                    items.addElement(rows[row].substring(start, end));
                }
                texts[row] = new String[items.size()];
                items.copyInto(texts[row]);
            }
            spriteSheets[0] = Image.createImage("/sprites.png");
            // The columns are x, y, width and height, one frame each, so frame 0 covers the whole
            // sheet.
            spriteRects = new int[][] {{0}, {0}, {spriteSheets[0].getWidth()}, {spriteSheets[0].getHeight()}};
        } catch (Exception ignored) { }
        // Cleared even after a failure, which leaves texts and the sheet as far as loading got.
        needsInit = false;
    }

    /**
     * Opens the menu, and again after each time it closes, until the game stops running.
     */
    public void run() {
        menu = new GameScreen(this);
        while (running) menu.run();
        stopSound();
        // The MIDlet ends itself once the menu loop stops.
        midlet.notifyDestroyed();
    }

    static void stopSound() {
        try {
            SoundPlayer.player.stop();
        } catch (Exception ignored) { }
    }

    /**
     * The game goes on at the chosen level: its screen shows until a key opens the menu again.
     */
    static void menuFinished() {
        MainCanvas game = GameScreen.game;
        game.gameActive = true;
        // Cleared first, so a key pressed before the level screen does not close it at once.
        game.keyHit = false;
        game.render();
        // Polls every 50 ms and returns on a key or when the game stops running.
        while (game.running && !game.keyHit) {
            try {
                Thread.sleep(50L);
            } catch (Exception ignored) { }
        }
    }

    /**
     * The logo's first two bytes are the picture's offset, high byte first.
     */
    static int pictureOffset(byte high, byte low) {
        // The masks undo Java's signed bytes. For example, 0x01 and 0x2C give 0x012C = 300, and
        // without the mask a low byte of 0xC8 would read as -56.
        return (high & 0xFF) << 8 | low & 0xFF;
    }
}
