/*
 * Drives sound, settings, the help and credits pages and their hidden options by key presses in
 * one emulator session with sound on, checking fields, the player state and the saved data. The
 * tests run in name order and each starts where the previous one left the menu. screen paints the
 * menu into an offscreen Image so thumbTop and titleShows can test pixels; the wrapText test runs
 * without the menu.
 */
import static org.junit.Assert.*;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sound, settings, text pages and the credits page's hidden options, played in order in one
 * start of the game, with sound on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once; all tests share this game and its memory-only store.
        Phone.start();
    }

    @Test
    public void a_soundOnStartsTheTuneAndOpensTheMainMenuUnderTheIntroPage() throws Exception {
        // FIRE picks the sound question's first row: sound on, and the looping tune starts.
        Phone.press(Phone.FIRE);
        assertTrue(GameData.soundOn);
        assertEquals(Player.STARTED, SoundPlayer.player.getState());
        assertEquals(0, Phone.menu.menuType);
        assertEquals(2, Phone.menu.subState);
        Phone.press(Phone.FIRE);
        assertFalse(Phone.menu.textPageOpen);
    }

    @Test
    public void b_settingsToggleSoundAndVibrationAndSaveThem() throws Exception {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(2, Phone.menu.menuType);
        // FIRE on the settings page's first row toggles sound: off stops the player, the second
        // FIRE starts it again.
        Phone.press(Phone.FIRE);
        assertFalse(GameData.soundOn);
        assertTrue(SoundPlayer.player.getState() != Player.STARTED);
        Phone.press(Phone.FIRE);
        assertEquals(Player.STARTED, SoundPlayer.player.getState());
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue(GameData.vibrationOn);
        // Clearing the fields and reloading shows each toggle was saved when it was made.
        GameData.soundOn = false;
        GameData.vibrationOn = false;
        GameData.load();
        assertTrue(GameData.soundOn);
        assertTrue(GameData.vibrationOn);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(0, Phone.menu.menuType);
        assertEquals(3, Phone.menu.selectedIndex);
    }

    @Test
    public void c_helpPageScrollsBetweenItsFirstAndLastLineAndCloses() throws Exception {
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.menu.textPageOpen);
        assertEquals(0, Phone.menu.subState);
        assertTrue(titleShows());
        // Taken before scrolling so the later thumb position can be compared with it.
        int thumbAtTop = thumbTop();
        Phone.press(Phone.UP);
        assertEquals(1, Phone.menu.scrollOffset);
        // As many DOWNs as the page has lines is enough to reach the end; the offset stops short
        // of the line count, and '2' then steps back one like UP.
        for (int i = 0; i < Phone.menu.bodyText.length; i++) Phone.press(Phone.DOWN);
        int last = Phone.menu.scrollOffset;
        assertTrue(last > 1 && last < Phone.menu.bodyText.length);
        assertTrue(thumbTop() > thumbAtTop);
        Phone.press('2');
        assertEquals(last - 1, Phone.menu.scrollOffset);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Phone.menu.textPageOpen);
        assertEquals(0, Phone.menu.menuType);
        assertEquals(4, Phone.menu.selectedIndex);
    }

    @Test
    public void d_hashAndADigitOnTheCreditsPageSwitchOnHiddenOptions() throws Exception {
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(1, Phone.menu.subState);
        // A digit counts only right after '#': '8' follows '3', so cheat8Enabled stays off while
        // 7, 9 and the all-levels mode turn on.
        Phone.press(Phone.HASH, '2', Phone.HASH, '7', Phone.HASH, '3', '8', Phone.HASH, '9');
        assertTrue(Phone.menu.textPageOpen);
        assertTrue(GameScreen.allMode);
        // With the all-levels mode the level list holds maxLevel rows, not just the unlocked ones.
        Phone.press(Phone.FIRE, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(5, Phone.menu.menuType);
        assertEquals(MainCanvas.maxLevel, Phone.menu.menuItems.length);
        Phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
        assertEquals(4, Phone.menu.menuType);
        // In menuType 4 the arrows change GameData.level at once, here ending at 2, but
        // cheat7Enabled stays false until FIRE closes the menu; load does not touch the cheat
        // flags.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.UP);
        assertEquals(2, GameData.level);
        assertFalse(MainCanvas.cheat7Enabled);
        Phone.press(Phone.FIRE);
        assertFalse(Phone.menu.active);
        GameData.load();
        assertEquals(2, GameData.level);
        assertTrue(MainCanvas.cheat7Enabled);
        assertFalse(MainCanvas.cheat8Enabled);
        assertTrue(MainCanvas.cheat9Enabled);
        Phone.reopenMenu();
    }

    @Test
    public void e_theExitRowEndsTheGame() throws Exception {
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertTrue(Phone.gameEnded());
    }

    @Test
    public void f_pagesWrapAtLineBreaksAndBetweenWordsAndKeepTheirMarkers() {
        TextFont font = TextFont.getInstance();
        // The width fits exactly two three-letter words; the title line stays whole though wider,
        // the twelve-letter word stands alone, and the blank paragraph gives "".
        String[] lines = GameData.wrapText("Title aaa bbb ccc\naaa bbb ccc\n/aaa bbb\n\naaaaaaaaaaaa b", font, font.stringWidth("aaa bbb"), true);
        assertArrayEquals(new String[] {"Title aaa bbb ccc", "aaa bbb", "ccc", "/aaa", "bbb", "", "aaaaaaaaaaaa", "b"}, lines);
    }

    /** The screen as the menu paints it now. */
    private static int[] screen() {
        Image screen = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        // Painting the menu straight into the Image gives the current frame without the canvas
        // flushing.
        Phone.menu.paint(screen.getGraphics());
        int[] pixels = new int[GameScreen.screenWidth * GameScreen.screenHeight];
        screen.getRGB(pixels, 0, GameScreen.screenWidth, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        return pixels;
    }

    /** Where the scroll bar's thumb starts. */
    private static int thumbTop() {
        int[] pixels = screen();
        int y = 0;
        while ((pixels[y * GameScreen.screenWidth + GameScreen.screenWidth - 3] & 0xFFFFFF) != 0x007500) y++;
        return y;
    }

    /** Whether the page's title is drawn, in the text colour, in its tab on the title bar. */
    private static boolean titleShows() {
        int[] pixels = screen();
        // Searches the title's box, one text line high and as wide as bodyText[0], for any pixel
        // in textColor.
        for (int y = 0; y < GameScreen.textRenderer.getHeight(); y++)
            for (int x = 0; x < GameScreen.textRenderer.stringWidth(Phone.menu.bodyText[0]); x++)
                if ((pixels[y * GameScreen.screenWidth + x] & 0xFFFFFF) == GameScreen.textColor) return true;
        return false;
    }
}
