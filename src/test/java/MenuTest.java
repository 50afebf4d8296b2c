/*
 * Drives the menu through key presses in one emulator session with sound off, checking menu fields
 * and the saved data after each step. The tests run in name order and share state: each starts
 * where the one before left the cursor and the store, so reordering or skipping one breaks the
 * rest.
 */
import static org.junit.Assert.*;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu jobs, played in order in one start of the game, with sound off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class; every test below uses this one running game and its memory-only
        // store.
        Phone.start();
    }

    @Test
    public void a_soundOffOpensTheMainMenuSilentlyUnderTheIntroPage() throws Exception {
        // menuType 3 with two rows is the sound question; DOWN then FIRE picks its second row,
        // sound off.
        assertEquals(3, Phone.menu.menuType);
        assertEquals(2, Phone.menu.menuItems.length);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertFalse(GameData.soundOn);
        assertTrue(SoundPlayer.player == null || SoundPlayer.player.getState() != Player.STARTED);
        assertEquals(0, Phone.menu.menuType);
        assertTrue(Phone.menu.textPageOpen);
        assertEquals(2, Phone.menu.subState);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Phone.menu.textPageOpen);
        assertEquals(0, Phone.menu.menuType);
    }

    @Test
    public void b_upAndDownWrapAndSkipTheGreyedContinue() throws Exception {
        assertEquals(0, Phone.menu.selectedIndex);
        Phone.press(Phone.DOWN);
        // DOWN from row 0 lands on row 2, passing over row 1 while Continue is greyed.
        assertEquals(2, Phone.menu.selectedIndex);
        Phone.press(Phone.UP);
        assertEquals(0, Phone.menu.selectedIndex);
        Phone.press(Phone.UP);
        // UP on row 0 wraps to the last row, 6.
        assertEquals(6, Phone.menu.selectedIndex);
        // Digit keys move the cursor too: '8' wraps it from 6 to 0, and '6', '4', '2' bring it
        // back to 6.
        Phone.press('8');
        assertEquals(0, Phone.menu.selectedIndex);
        Phone.press('6', '4', '2');
        assertEquals(6, Phone.menu.selectedIndex);
        // Wraps the cursor back to row 0, where the next test presses FIRE for a new game.
        Phone.press(Phone.DOWN);
    }

    @Test
    public void c_newGameConfirmsThenStartsLevelOneWithProgressReset() throws Exception {
        // Seeds a save with progress so the test can see what a new game clears: records[9] is
        // kept, records[10] reset to 0.
        GameData.level = 3;
        GameData.stageProgress = 2;
        GameData.score = 50;
        GameData.records[9] = 8;
        GameData.records[10] = 9;
        GameData.save();
        Phone.press(Phone.FIRE);
        // menuType -1 is the confirmation; LEFT_SOFT accepts it and the menu closes.
        assertEquals(-1, Phone.menu.menuType);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(Phone.menu.active);
        // Re-reading the store shows the menu saved the new game, not just set the fields.
        GameData.load();
        assertEquals(1, GameData.level);
        assertEquals(0, GameData.stageProgress);
        assertEquals(0, GameData.score);
        assertEquals(8, GameData.records[9]);
        assertEquals(0, GameData.records[10]);
        Phone.reopenMenu();
        assertEquals(0, Phone.menu.menuType);
        assertEquals(1, Phone.menu.selectedIndex);
    }

    @Test
    public void d_continueGoesOnAtTheSavedLevel() throws Exception {
        GameData.level = 4;
        GameData.save();
        Phone.press(Phone.FIRE);
        assertFalse(Phone.menu.active);
        assertEquals(4, GameData.level);
        Phone.reopenMenu();
        assertEquals(1, Phone.menu.selectedIndex);
    }

    @Test
    public void e_selectLevelListsTheUnlockedLevelsAndStartsThePickedOne() throws Exception {
        GameData.levelsUnlocked = 5;
        GameData.save();
        // From row 1, DOWN reaches row 2; the list has one row per unlocked level and opens on row
        // 3, and DOWN then FIRE picks level 5.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(5, Phone.menu.menuType);
        assertEquals(5, Phone.menu.menuItems.length);
        assertEquals(MainCanvas.texts[14][0] + "5", Phone.menu.menuItems[4]);
        assertEquals(3, Phone.menu.selectedIndex);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertFalse(Phone.menu.active);
        GameData.load();
        assertEquals(5, GameData.level);
        Phone.reopenMenu();
    }

    @Test
    public void f_backReturnsToTheRowTheSubmenuWasOpenedFrom() throws Exception {
        // Two DOWNs from row 1 reach row 3, the settings page.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(2, Phone.menu.menuType);
        Phone.press(Phone.DOWN, Phone.RIGHT_SOFT);
        assertEquals(0, Phone.menu.menuType);
        assertEquals(3, Phone.menu.selectedIndex);
        // The settings page's third row also returns to the main menu on row 3, like the back key.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(0, Phone.menu.menuType);
        assertEquals(3, Phone.menu.selectedIndex);
    }

    @Test
    public void g_backOnTheMainMenuEndsTheGame() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.gameEnded());
    }
}
