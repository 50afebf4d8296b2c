/*
 * Runs the menu and text-page front end of a game drawn on a MIDP canvas. run() plays a start-up
 * logo sequence once per process, then loops until active goes false: it turns the key state
 * stored by keyPressed/keyReleased into menu actions through updateInput and handleInput, and
 * redraws through refreshScreen. paint draws one of three things: a full-screen splash image, a
 * scrolling text page (paintText plus the closing curtain of paintSlide), or the list in menuItems
 * with its footer labels. loadItems builds menus from MainCanvas.texts[10 + type], or a level list
 * for type 5, and keeps the previous menu and row in savedMenuType/savedIndex for going back.
 * Options and progress go through GameData load/save round trips that keep the in-memory level.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    /**
     * Defaults only; the constructor calls initScreenSize, which replaces these with the canvas
     * size.
     */
    static int screenWidth = 128;
    static int screenHeight = 128;
    /**
     * Computed once at class load from the 128 defaults; initScreenSize recomputes all three
     * derived sizes.
     */
    static int halfWidth = screenWidth >> 1;
    static int halfHeight = screenHeight >> 1;
    static int quarterHeight = halfHeight >> 1;
    static MainCanvas game;
    /**
     * A negative value makes paint skip the background fill; loadText saves it and clearText
     * restores it.
     */
    int backColor;
    int savedBackColor;
    boolean active;
    /**
     * Bottom y of the last menu row, computed while layoutDirty is set; the type 3 layout in paint
     * may raise it to quarterHeight.
     */
    int menuHeight;
    static TextFont textRenderer;
    static Font font;
    static int textColor = 0;
    /**
     * When set before run(), the credits page (subState 1) opens right after the first menu is
     * built, and run() clears the flag.
     */
    static boolean creditsPending = false;
    boolean savedGameActive;
    /**
     * Caps the text page body height; loadText resets it to the full screen and halves it when the
     * intro image cannot be loaded.
     */
    int maxBodyHeight;
    int scrollTrackNormal;
    int scrollThumbMinH;
    Image introBgImage;
    boolean cheat7Requested;
    boolean cheat8Requested;
    boolean cheat9Requested;
    boolean actionPending;
    /**
     * Key code being handled, 0 for none: 1, 2, 50 and 52 move up, 5, 6, 54 and 56 move down, 20,
     * 21 and 53 select, and 22 and 35 go back.
     */
    int state;
    /**
     * Set once handleInput has seen the current key; keyReleased uses it to decide between
     * clearing state at once and deferring the clear.
     */
    boolean inputPending;
    boolean pendingReset;
    boolean skipFrameDelay;
    /**
     * True when the last body line of the text page fits on screen; paintText sets it each frame
     * and down-scrolling is allowed only while it is false.
     */
    boolean lastLineShown;
    boolean imageDirty;
    boolean textPageOpen;
    /**
     * Static, so the logo sequence in run() plays only on the first run of the process; later runs
     * play music instead.
     */
    static boolean firstRun = true;
    /**
     * Bottom y of the last header text line or sprite drawn, as set by drawHeader and drawSprite.
     */
    static int lastDrawY;
    /**
     * Indexed by subState: 0 is the help page, 1 the credits page and 2 the intro page.
     */
    private String[] menuKeys = {"HELP", "CREDITS", "INTRO", ""};
    Image introImage;
    int selectedIndex;
    int savedIndex;
    /**
     * Marker stored in visibleItems by paint when the selected row is the last visible one and a
     * later row is hidden; moving down then also scrolls.
     */
    int scrollLimit;
    String[] bodyText;
    String[] menuItems;
    /**
     * Set by loadItems and the constructor, both of which also set scrollPos to 0, so the width
     * and height pass in paint always measures the unscrolled list.
     */
    boolean layoutDirty;
    int itemWidth;
    /**
     * Chooses how keys act: 0 main menu, 2 sound/vibration toggles, 3 the sound on/off question, 4
     * level stepped with up/down, 5 level list, -1 reset-and-start confirmation.
     */
    int menuType;
    int savedMenuType;
    int subState = 0;
    /**
     * Position of the selected row among the rows paint drew: 0 when it is the top visible row,
     * scrollLimit when rows are hidden below it, -1 when it is not drawn.
     */
    int visibleItems;
    Image menuBgImage;
    /**
     * Number of 3 ms sleeps run() waits before handling a held key again; normalDelay gives
     * auto-repeat and slowDelay the first, longer gap.
     */
    long frameDelay;
    long slowDelay;
    long normalDelay;
    static boolean quitRequested = false;
    int introH;
    int scrollOffset;
    int itemPadding;
    int scrollPos;
    /**
     * When set, the level list covers maxLevel, main-menu row 0 opens the level stepper, and
     * resetData keeps the chosen level.
     */
    static boolean allMode = false;
    boolean textVisible;
    int scrollBarWidth;
    int scrollBarMargin;
    /**
     * Height of the black bands paintSlide draws over a newly opened text page; it shrinks by 16
     * each frame until it reaches 0.
     */
    int slideOffset;
    int scrollTrackExpanded;

    /**
     * Stores the canvas in the static game field, so every static helper draws with and reads from
     * the canvas of the most recently built screen.
     */
    public GameScreen(MainCanvas canvas) {
        textPageOpen = false;
        layoutDirty   = true;
        scrollLimit   = 100;
        visibleItems  = 0;
        scrollPos     = 0;
        textVisible   = false;
        backColor     = -1;
        itemWidth     = 10;
        slideOffset   = 0;
        scrollBarMargin = 1;
        introH        = 0;
        maxBodyHeight = screenHeight;
        scrollBarWidth = 4;
        itemPadding   = 4;
        scrollOffset  = 1;
        lastLineShown    = false;
        imageDirty    = true;
        scrollThumbMinH = 2;
        scrollTrackNormal = 100;
        scrollTrackExpanded = 100;
        cheat7Requested = false;
        cheat8Requested = false;
        cheat9Requested = false;
        actionPending = false;
        menuType      = 0;
        selectedIndex = 0;
        savedIndex    = 0;
        savedMenuType = 3;
        frameDelay    = 7L;
        slowDelay     = 70L;
        normalDelay   = 20L;
        active = false;
        inputPending = false;
        pendingReset = false;
        skipFrameDelay = false;
        game = canvas;
        initScreenSize();
    }

    /**
     * Ends the run() loop and reloads GameData from storage; with menuItems null, paint stops
     * drawing the list.
     */
    private final void closeMenu() {
        active = false;
        GameData.load();
        menuItems = null;
    }

    // Filled tab with up to three shrinking squares trailing on its open side
    private static void drawTabAligned(Graphics graphics, int color, int x, int y, int w, int h, boolean rightAligned, boolean centered) {
        // Any exception while drawing is swallowed, so a bad size only leaves the tab partly
        // drawn.
        try {
            graphics.setColor(color);
            if (centered) x -= w >> 1;
            if (rightAligned) x -= w;
            graphics.fillRect(x, y, w, h);
            int step;
            // Square size and vertical step come from the tab height. For h = 13, step = (11 / 3)
            // >> 1 = 1 and shrink = 2, so squares of 11, 9 and 7 pixels are drawn, each 1 px
            // lower. On the left side each square starts 2 px past the previous one; on the right
            // side the step uses the new size, so each square ends 2 px left of the previous one.
            if ((step = (h - 2) / 3 >> 1) < 1) step = 1;
            int shrink = step * 2;
            int size = h - shrink;
            int dotY = y + step;
            int dir = 1;
            int dotX = x + w + 2;
            if (rightAligned) {
                dotX = x - 2 - size;
                dir = -1;
            }
            for (int n = 0; size > 1 && n < 3; n++) {
                graphics.fillRect(dotX, dotY, size, size);
                if (!rightAligned) dotX += (size + 2) * dir;
                dotY += step;
                size -= shrink;
                if (rightAligned) dotX += (size + 2) * dir;
            }
        } catch (Exception ignored) {
        }
    }

    private final void drawTab(Graphics graphics, int color, int x, int y, int w, int h, boolean rightAligned) {
        drawTabAligned(graphics, color, x, y, w, h, rightAligned, false);
    }

    public static final void initResources() {
        textRenderer = TextFont.getInstance();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Clears inputPending so the press is handled once, zeroes frameDelay so run() does not wait,
     * and sets skipFrameDelay to break an ongoing wait and give the first repeat the slow gap.
     */
    protected final void keyPressed(int state) {
        this.state = state;
        inputPending = false;
        frameDelay  = 0L;
        skipFrameDelay   = true;
    }

    /**
     * If the press was already handled, the key is cleared at once. Otherwise state stays set so
     * run() still handles it once, and updateInput clears it through pendingReset.
     */
    protected final void keyReleased() {
        if (inputPending) state = 0;
        else pendingReset = true;
        frameDelay  = 0L;
        skipFrameDelay   = false;
    }

    /**
     * Marks input as consumed so keyReleased clears state directly instead of deferring the reset.
     */
    private void handleInput() {
        inputPending = true;
        if (textPageOpen) { updateTextPage(); return; }
        if (menuItems == null) return;
        switch (state) {
        case 1: case 2: case 50: case 52:
            // Up from the top visible row scrolls the list one row; up from row 0 wraps to the
            // last item.
            if (selectedIndex > 0) { selectedIndex--; if (visibleItems == 0) scrollPos--; }
            else selectedIndex = menuItems.length - 1;
            if (selectedIndex == 1 && menuType == 0 && !canAdvance()) selectedIndex--;
            // In the level stepper, up and down change GameData.level within 1..maxLevel instead
            // of only moving the row; the row index has already moved.
            if (menuType == 4 && GameData.level > 1) { GameData.level--; return; }
            break;
        case 5: case 6: case 54: case 56:
            if (selectedIndex < menuItems.length - 1) { selectedIndex++; if (visibleItems == scrollLimit) scrollPos++; }
            else selectedIndex = 0;
            if (selectedIndex == 1 && menuType == 0 && !canAdvance()) selectedIndex++;
            if (menuType == 4 && GameData.level < MainCanvas.maxLevel) { GameData.level++; return; }
            break;
        case 20: case 21: case 53:
            // Select. In menu types -1 and 4, progress is reset, selectedIndex becomes 1, and the
            // row switch below then closes the menu. The main menu (type 0) goes straight to that
            // switch.
            switch (menuType) {
            case -1: case 4:
                resetData();
                selectedIndex = 1;
                break;
            case 0:
                break;
            case 2:
                switch (selectedIndex) {
                case 0: GameData.soundOn = !GameData.soundOn;
                    saveOptions();
                    if (GameData.soundOn) { playMusic(); break; }
                    MainCanvas.stopSound();
                    break;
                case 1: GameData.vibrationOn = !GameData.vibrationOn; saveOptions(); break;
                // The settings row after the two toggles goes back: the current row is kept before
                // loadItems overwrites savedIndex, then restored.
                case 2: int row = savedIndex; loadItems(savedMenuType); selectedIndex = row; break;
                default: break;
                }
                return;
            case 3:
                switch (selectedIndex) {
                // Answer to the sound question on first start; either answer saves the options and
                // opens the main menu.
                case 0: GameData.soundOn = true; playMusic(); openMainMenu(); return;
                case 1: GameData.soundOn = false; MainCanvas.stopSound(); openMainMenu(); return;
                default: return;
                }
            case 5: {
                // Row 0 is level 1. allMode is forced on for resetData so the picked level
                // survives the reset, then the previous mode is restored.
                GameData.level = selectedIndex + 1;
                boolean savedAllMode = allMode;
                allMode = true;
                resetData();
                allMode = savedAllMode;
                closeMenu();
                return;
            }
            default: return;
            }
            // Main-menu rows: 0 new game (level stepper in allMode, otherwise the confirmation
            // menu), 1 close the menu, 2 level list, 3 settings, 4 and 5 help and credits pages, 6
            // quit both this loop and the game loop.
            switch (selectedIndex) {
            case 0:
                if (allMode) { loadItems(4); if (GameData.level < 1) GameData.level = 1; break; }
                loadItems(-1);
                break;
            case 1: closeMenu(); break;
            case 2: loadItems(5); break;
            case 3: loadItems(2); break;
            case 4: case 5: subState = selectedIndex - 4; loadText(); break;
            case 6: active = false; game.running = false; break;
            default: break;
            }
            return;
        case 22: case 35:
            // Back from any submenu returns to the saved menu and row; back on the main menu quits
            // both this loop and the game loop.
            if (menuType != 0) { int row = savedIndex; loadItems(savedMenuType); selectedIndex = row; return; }
            active = false;
            game.running = false;
            return;
        default: break;
        }
    }

    /**
     * Key states that act only once are cleared after handling; pendingReset from keyReleased also
     * clears the state here.
     */
    private final void updateInput() {
        handleInput();
        // Select and back keys are cleared after one handling so holding them does not repeat; up
        // and down stay set and auto-repeat through run()'s delay.
        switch (state) {
        case 20: case 21: case 22: case 35: case 53:
            state = 0; break;
        default: break;
        }
        if (pendingReset) { state = 0; pendingReset = false; frameDelay = 0L; }
    }

    private final void updateTextPage() {
        // on the credits page '#' followed by a digit switches on a hidden option
        if (subState == 1 && state != 0) {
            switch (state) {
            case 35: actionPending = true; break;
            // Codes 35 and 49–57 are the MIDP pound and digit key codes: after '#', 1 sets
            // quitRequested, 2 sets allMode, and 7–9 set the three requests. Any other key drops
            // the armed '#'.
            case 49: if (actionPending) quitRequested = true;
                actionPending = false; break;
            case 50: if (actionPending) allMode = true;
                actionPending = false; break;
            case 55: if (actionPending) cheat7Requested = true;
                actionPending = false; break;
            case 56: if (actionPending) cheat8Requested = true;
                actionPending = false; break;
            case 57: if (actionPending) cheat9Requested = true;
                actionPending = false; break;
            default: actionPending = false; break;
            }
        }
        switch (state) {
        // bodyText[0] is the page title drawn in the top bar, so scrollOffset never goes below 1.
        case 1:  case 50: if (scrollOffset > 1) { scrollOffset--; return; } break;
        // paintText clears lastLineShown while lines are left below the screen; only then
        // does the page scroll down.
        case 6: case 56: if (!lastLineShown) { scrollOffset++; return; } break;
        // On the credits page '#' only arms the hidden options. On other pages it falls through
        // and closes the page like the select and back keys.
        case 35: if (subState == 1) return;
        case 20: case 21: case 22: case 53:
            clearText();
            break;
        default: break;
        }
    }

    /**
     * saveOptions saves sound and vibration before the main menu is built.
     */
    private final void openMainMenu() {
        saveOptions();
        loadItems(0);
        // The intro page (subState 2) is opened on top of the freshly built main menu, so closing
        // it shows the menu.
        subState = 2;
        loadText();
        selectedIndex = 0;
        // Row 1 is preselected only when there is progress to continue; the main menu is then
        // recorded as the place to go back to.
        if (canAdvance()) selectedIndex = 1;
        savedMenuType = menuType;
        savedIndex = selectedIndex;
    }

    private final void loadItems(int type) {
        // Cleared here; paint recomputes the inset only for menu type 3.
        MainCanvas.bottomInset = 0;
        int selectedForAll = 0;
        // The menu being left is recorded even if the new menu turns out empty and nothing else
        // changes.
        savedMenuType  = menuType;
        savedIndex = selectedIndex;
        try {
            String[] sourceItems;
            if (type == 5) {
                int level;
                // With no level set in memory, the stored level is read through GameData.load and
                // the in-memory level is put back, so the list only preselects the stored level.
                if ((level = GameData.level) < 1) {
                    int bak = GameData.level;
                    GameData.load();
                    level = GameData.level;
                    GameData.level = bak;
                }
                if (level < 1) level = 1;
                int levelCount = GameData.levelsUnlocked;
                // Example: levelsUnlocked 3 and stored level 2 give three items, texts[14][0]
                // followed by "1", "2" and "3", with row 1 selected; in allMode maxLevel items are
                // listed.
                if (allMode) levelCount = MainCanvas.maxLevel;
                if (levelCount < 1) return;

                sourceItems = new String[levelCount];
                for (int i = 0; i < levelCount; i++)
                    sourceItems[i] = MainCanvas.texts[14][0] + String.valueOf(i + 1);
                selectedForAll = level - 1;
            } else sourceItems = MainCanvas.texts[10 + type];

            // A null or empty item list leaves the current menu shown.
            if (sourceItems == null) return;
            if (sourceItems.length < 1) return;

            menuItems  = sourceItems;
            menuType = type;
            selectedIndex = selectedForAll;
            scrollPos = 0;
            layoutDirty = true;

            // Only the sound question menu gets a background image; if it fails to load, the
            // exception is swallowed after the new menu is already set.
            if (menuType == 3) menuBgImage = Image.createImage("/nl.png");
            else menuBgImage = null;
        } catch (Exception ignored) {
        }
    }

    public static final void drawHeader(Graphics graphics, String text, boolean showTitle) {
        // Fills the whole screen first. With showTitle, a loaded /il0.png sets textY to -100,
        // which hides both text lines through the textY >= 0 check.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(54, 255, 64);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int lineHeight  = textRenderer.getHeight() + 3;
        int textY = 2;
        if (showTitle) {
            boolean fallback = true;
            try {
                Image iconImg = Image.createImage("/il0.png");
                graphics.setColor(38, 108, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(iconImg, halfWidth, halfHeight, 3);
                graphics.drawImage(Image.createImage("/or_f.png"), halfWidth, 2, 17);
                textY = -100;
                fallback = false;
            } catch (Exception ignored) { }
            if (fallback) {
                try {
                    Image iconImg;
                    if ((iconImg = Image.createImage("/or_f.png")).getHeight() < screenHeight / 3)
                        textY = screenHeight / 3 - iconImg.getHeight() >> 1;
                    graphics.drawImage(iconImg, halfWidth, textY, 17);
                    if ((textY += iconImg.getHeight() + 3) < halfHeight - lineHeight) textY = halfHeight - lineHeight;
                } catch (Exception ignored) { }
            }
        } else {
            // Without a title, text starts one line below the middle of the screen.
            textY = halfHeight + lineHeight;
        }
        graphics.setColor(textColor);
        graphics.setFont(font);
        // Two lines: the given text, then texts[1][1] followed by the level number (empty when the
        // level is below 1). The second line is drawn only with showTitle.
        for (int line = 0; line < 2; line++) {
            if (line == 1) {
                textY += lineHeight;
                text = MainCanvas.texts[1][1] + String.valueOf(GameData.level);
                if (GameData.level < 1) text = "";
            }
            // Shift applies to the difference, so the text is centred horizontally.
            int textX = screenWidth - textRenderer.stringWidth(text) >> 1;
            if ((showTitle || line < 1) && textY >= 0) textRenderer.drawString(graphics, text, textX, textY, 20);
        }
        lastDrawY = textY;
        if (!showTitle) {
            try {
                // spriteRects[3][0] is the height of frame 0, so the sprite's bottom sits 3 px
                // above the first text line at halfHeight + lineHeight.
                int barY = textY - (lineHeight + game.spriteRects[3][0] + 3);
                drawSprite(graphics, 0, halfWidth - 2, barY, true);
            } catch (Exception ignored) { }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    public static final void drawTitle(Graphics graphics) {
        drawHeader(graphics, MainCanvas.texts[1][0], true);
    }

    /**
     * The player is created from ResourceTable.musicData only the first time music is needed.
     */
    private static void playMusic() {
        if (GameData.soundOn) {
            if (SoundPlayer.player == null) SoundPlayer.load(ResourceTable.musicData);
            SoundPlayer.play(MainCanvas.musicTrack);
        }
    }

    /**
     * Stops the game and reloads stored data but keeps the current level, which is forced to 1
     * unless allMode is on. It then clears progress, score, counters and the records from index 10
     * up, and saves. Records 0–9 are kept.
     */
    private static void resetData() {
        game.gameActive = false;
        int level = GameData.level;
        GameData.load();
        GameData.level = level;
        if (!allMode || GameData.level < 1) GameData.level = 1;
        GameData.stageProgress = 0;
        GameData.score = 0;
        MainCanvas.stageCounter = 0;
        if (!allMode) MainCanvas.totalCounter = 0;
        for (int i = 10; i < GameData.recordCount; i++) GameData.records[i] = 0;
        GameData.save();
    }

    public final void paint(Graphics graphics) {
        try {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (backColor >= 0) {
                graphics.setColor(backColor);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            // The splash image owns the whole frame; nothing else is drawn while it is set.
            if (introImage != null) {
                graphics.drawImage(introImage, halfWidth, halfHeight, 3);
                return;
            }

            // Stays false during the start-up sequence, so only the background and splash appear.
            if (!textVisible) return;

            graphics.setFont(font);

            if (textPageOpen) {
                paintText(graphics);
                paintSlide(graphics);
                return;
            }

            if (menuItems == null) return;

            int rowHeight;
            // Rows are font height + 6 tall with 5 px gaps; the selected row is 4 px taller and
            // drawn 2 px higher.
            int baseRowHeight = rowHeight = textRenderer.getHeight() + 6;
            int rowY;
            // startY always comes out as 9, the top of the list area, while rowY is where row 0
            // sits after scrolling. Example: scrollPos 2 and a row height of 16 give rowY = 9 - 42
            // = -33.
            int startY = (rowY = 9 - scrollPos * (rowHeight + 5)) + scrollPos * (rowHeight + 5);
            int arrowHeight = startY - 4;
            // Scroll arrows appear only for lists of more than three items, and never on the sound
            // question menu.
            boolean hasArrows = menuType != 3 && menuItems.length > 3;

            // on/off labels for the two settings rows
            String[] infoTexts = null;
            if (menuType == 2) {
                infoTexts = new String[2];
                int sVal = 1;
                if (GameData.soundOn) sVal = 0;
                infoTexts[0] = MainCanvas.texts[8][sVal];
                int vVal = 1;
                if (GameData.vibrationOn) vVal = 0;
                infoTexts[1] = MainCanvas.texts[8][vVal];
            }

            if (layoutDirty) {
                int maxW = 1;
                int totalY = rowY;
                for (int i = 0; i < menuItems.length; i++) {
                    String row = menuItems[i];
                    // Widths include the on/off suffix, or the level number in the stepper, so the
                    // common button width fits the longest row drawn.
                    if (menuType == 2 && i < menuItems.length - 1) row = row + infoTexts[i];
                    if (menuType == 4) row = row + GameData.level;
                    int rowW = textRenderer.stringWidth(row) + 6;

                    if (menuType == 2) rowW += textRenderer.stringWidth("\u042B");
                    if (maxW < rowW) maxW = rowW;
                    totalY += rowHeight + 5;
                }
                menuHeight = totalY;
                itemWidth = maxW;
                layoutDirty = false;
            }

            // Places a band between menuTopY and clampedMax, blacks out above and below it with
            // drawBackground, and leaves the space under the band to MainCanvas.bottomInset.
            // Example: a 128 px screen, font height 10 and two rows give menuHeight 51 and
            // clampedMax 113; bottomInset is 15, minus 18, clamped to 0; the bands end at y 53 and
            // start at y 110.
            if (menuType == 3 && menuHeight < screenHeight) {
                int oldInset = MainCanvas.bottomInset;
                int footerNeed = textRenderer.getHeight() + 1 + 2;
                int maxY;
                int clampedMax = maxY = screenHeight - footerNeed - 2;
                int menuTopY;

                if ((menuTopY = menuHeight) < quarterHeight) menuHeight = quarterHeight;
                if (clampedMax > screenHeight - quarterHeight) clampedMax = screenHeight - quarterHeight;
                if (clampedMax - menuTopY < 80) clampedMax = menuTopY + 80;
                if (clampedMax > maxY) { clampedMax = maxY; menuTopY -= clampedMax - maxY; }
                if (menuTopY < menuHeight) menuTopY = menuHeight;
                MainCanvas.bottomInset = screenHeight - clampedMax;
                if (clampedMax - menuTopY < 80) MainCanvas.bottomInset -= 80 - (clampedMax - menuHeight);
                if (MainCanvas.bottomInset < 0) MainCanvas.bottomInset = 0;
                // The band area is cleared to black only when the inset changed from its previous
                // value.
                if (MainCanvas.bottomInset != oldInset) {
                    graphics.setColor(0);
                    graphics.fillRect(0, menuTopY, screenWidth, clampedMax - menuTopY);
                }
                drawBackground(graphics, menuTopY + 2, clampedMax - 3);
                // The background image goes in the bottom quarter, and only when at least a
                // quarter of the screen lies below the band.
                if (screenHeight - clampedMax >= quarterHeight && menuBgImage != null) {
                    graphics.drawImage(menuBgImage, halfWidth,
                                       screenHeight - quarterHeight + (quarterHeight >> 1), 3);
                }
                graphics.setColor(0);
            }

            // The up arrow is enabled once rows have scrolled off the top, which is when startY >
            // rowY.
            if (hasArrows)
                drawArrowButton(graphics, startY - 3, arrowHeight, startY > rowY, false);

            int rowBaseY = startY;
            int visCount = 0;
            visibleItems = -1;
            int btnW = itemWidth;
            int btnX = halfWidth - (btnW >> 1);

            for (int i = 0; i < menuItems.length; i++) {
                String currItem = menuItems[i];
                if (menuType == 2 && i < menuItems.length - 1)
                    currItem = currItem + infoTexts[i];
                if (menuType == 4)
                    currItem = currItem + GameData.level;
                int itemH = baseRowHeight;
                if (i == selectedIndex) itemH += 4;
                // Only rows lying fully on screen are drawn. A hidden selected row moves scrollPos
                // one step toward itself, so later frames bring it into view.
                if (rowY >= 0 && rowY < screenHeight - itemH) {
                    rowBaseY = rowY;

                    graphics.setColor(159, 255, 101);
                    // Row 1 of the main menu is drawn in another colour when canAdvance is false,
                    // matching the row that handleInput skips.
                    if (i == 1 && menuType == 0 && !canAdvance()) graphics.setColor(15000804);

                    int rowOffset = 0;
                    if (i == selectedIndex) {
                        graphics.setColor(255, 151, 255);
                        visibleItems = visCount;
                        rowOffset    = 2;
                    }
                    graphics.fillRect(btnX, rowY - rowOffset, btnW, itemH);
                    graphics.setColor(0);
                    graphics.drawRect(btnX, rowY - rowOffset, btnW - 1, itemH - 1);

                    graphics.setColor(textColor);

                    textRenderer.drawString(graphics, currItem, halfWidth, rowY + 3, 17);
                    visCount++;
                } else {
                    // Records that the selected row was the last drawn row before a hidden one.
                    if (visCount > 0 && visibleItems == visCount - 1) visibleItems = scrollLimit;
                    if (i == selectedIndex) {
                        if (rowY <= 0) scrollPos--;
                        else scrollPos++;
                    }
                }
                rowHeight = baseRowHeight;
                rowY += rowHeight + 5;
            }
            // The down arrow is enabled when the last row's top lies below the last row drawn.
            if (hasArrows)
                drawArrowButton(graphics,
                                rowBaseY + rowHeight + 3,
                                arrowHeight,
                                rowY - rowHeight - 5 > rowBaseY, true);

            // The left footer label is texts[11][0]. The right label is texts[11][1], or
            // texts[11][5] on the main menu, and is not shown on the sound question. Anchor 20 is
            // LEFT|TOP and 24 is RIGHT|TOP.
            int footerH = textRenderer.getHeight() + 1 + 2;
            int footerTextY = screenHeight - footerH + 1;
            graphics.setColor(255, 151, 255);
            boolean showRightLabel = menuType != 3;
            graphics.fillRect(0, screenHeight - footerH, textRenderer.stringWidth(MainCanvas.texts[11][0]) + 3, footerH);
            String br = MainCanvas.texts[11][1];
            if (menuType == 0) br = MainCanvas.texts[11][5];
            int brW = textRenderer.stringWidth(br) + 3;
            if (showRightLabel) {
                graphics.fillRect(screenWidth - brW, screenHeight - footerH, brW, footerH);
            }
            graphics.setColor(64, 0, 18);
            graphics.drawRect(0, screenHeight - footerH, textRenderer.stringWidth(MainCanvas.texts[11][0]) + 3 - 1, footerH - 1);
            if (showRightLabel) {
                graphics.drawRect(screenWidth - brW, screenHeight - footerH, brW - 1, footerH - 1);
            }

            graphics.setColor(textColor);

            textRenderer.drawString(graphics, MainCanvas.texts[11][0], 2, footerTextY, 20);
            if (showRightLabel)
                textRenderer.drawString(graphics, br, screenWidth - 1, footerTextY, 24);
        } catch (Exception ignored) {
        }
    }

    private final void paintText(Graphics graphics) {
        // The intro image is redrawn only while imageDirty is set, which happens after loadText
        // and after each curtain frame; a narrow image gets a solid fill behind it.
        if (introBgImage != null) {
            introH = introBgImage.getHeight();
            if (imageDirty) {
                if (introBgImage.getWidth() < screenWidth) {
                    graphics.setColor(6684514);
                    graphics.fillRect(0, 0, screenWidth, introH);
                }
                graphics.drawImage(introBgImage, halfWidth, 0, 17);
            }
            imageDirty = false;
        }

        // Moves the origin to (0, introH), so all body coordinates below are measured from the
        // bottom of the intro image.
        graphics.translate(-graphics.getTranslateX(), introH - graphics.getTranslateY());

        try {
            int visibleH;

            if ((visibleH = screenHeight - introH) > maxBodyHeight) visibleH = maxBodyHeight;

            int bodyBottom = visibleH;
            int bodyWidth = screenWidth;

            int textH;
            int barTextH;
            // Example with font height 10: lines are 11 px apart, the bars are 13 px tall, the
            // first line is drawn at y 15, and the scroll track is the body height minus 28.
            int textY = (barTextH = (textH = textRenderer.getHeight() + 1) + 2) + 2;
            int lastVisible = bodyBottom - textY;

            lastLineShown = true;
            int linesVisibleCount = 0;
            int maxLine = bodyText.length - 1;
            int trackInset = barTextH + 1;

            scrollTrackNormal = bodyBottom - trackInset - trackInset;
            scrollTrackExpanded = scrollTrackNormal;
            int barHeight = trackInset - 1;

            if (graphics != null) {
                graphics.setColor(82, 255, 82);
                graphics.fillRect(0, 0, screenWidth, bodyBottom);
                graphics.setColor(0, 170, 0);
                graphics.fillRect(0, 0, screenWidth, barHeight);
                graphics.fillRect(0, bodyBottom - barHeight, screenWidth, barHeight);
                graphics.setColor(255, 151, 255);
                int tabColor = graphics.getColor();
                int labelY = barHeight - textRenderer.getHeight() >> 1;
                drawTab(graphics, tabColor, 0, 0, 3 + textRenderer.stringWidth(bodyText[0]), barHeight - 1, false);
                graphics.setColor(textColor);
                textRenderer.drawString(graphics, bodyText[0], 1, labelY, 20);
                // The right footer label is texts[11][3], or texts[11][4] on the intro page.
                int rightLabel = 3;
                if (subState == 2) rightLabel++;
                int footerTextY = bodyBottom - barHeight + labelY + 1;
                int footerY = bodyBottom - barHeight + 1;
                // The left footer tab is drawn only when its label has more than one character.
                if (MainCanvas.texts[11][2].length() > 1) {
                    drawTab(graphics, tabColor, 0, footerY, 3 + textRenderer.stringWidth(MainCanvas.texts[11][2]), bodyBottom - footerY, false);
                }
                drawTab(graphics, tabColor, screenWidth, footerY, 3 + textRenderer.stringWidth(MainCanvas.texts[11][rightLabel]), bodyBottom - footerY, true);
                graphics.setColor(0, 16, 0);
                graphics.drawLine(0, barHeight - 1, screenWidth - 1, barHeight - 1);
                graphics.drawLine(0, bodyBottom - barHeight, screenWidth - 1, bodyBottom - barHeight);
                graphics.setColor(textColor);
                textRenderer.drawString(graphics, MainCanvas.texts[11][2], 1, footerTextY, 20);
                textRenderer.drawString(graphics, MainCanvas.texts[11][rightLabel], screenWidth - 1, footerTextY, 24);
            }

            int trackY = barHeight + 1;
            for (int i = scrollOffset; i < bodyText.length; i++) {
                int textX = itemPadding;
                if (graphics != null) {
                    // An empty line makes charAt throw, so the marker stays '\0' and the line is
                    // drawn plainly.
                    char marker = '\0';
                    try {
                        marker = bodyText[i].charAt(0);
                    } catch (Exception ignored) {}

                    // '/' right-aligns a line, '|' centres it; the marker is not drawn
                    int anchor = 4;
                    boolean plain = true;
                    switch (marker) {
                    case '/':
                        anchor = 8;
                        textX = bodyWidth - 1;
                        plain = false;
                        break;
                    case '|':
                        anchor = 1;
                        // Anchor 4 is LEFT, 8 is RIGHT and 1 is HCENTER; each is ORed with TOP
                        // (0x10) when drawn. Centred lines use the centre of the area right of the
                        // left padding.
                        textX = (bodyWidth - itemPadding >> 1) + itemPadding;
                        plain = false;
                        break;
                    default:
                        break;
                    }

                    if (plain) textRenderer.drawString(graphics, bodyText[i], textX, textY, 20);
                    else textRenderer.drawSubstring(graphics, bodyText[i], 1, bodyText[i].length() - 1, textX, textY, anchor | 0x10);
                }

                linesVisibleCount++;
                // Stops at the first line that would reach into the footer area and clears
                // lastLineShown, which lets the page scroll further down.
                if ((textY += textH) > lastVisible - textH) {
                    lastLineShown = false;
                    break;
                }
            }

            // When every remaining line fit, one more line of room is counted in the visible
            // count.
            if (textY <= lastVisible - textH) linesVisibleCount++;
            int firstLine = scrollOffset - 1;
            boolean fullThumb = false;
            if (maxLine <= 0) { maxLine = 1; fullThumb = true; }

            int thumbH;

            // The thumb's share of the track is visible lines over total lines. Example: a 72 px
            // track with 5 of 19 lines visible gives 72 * 5 / 19 = 18 px.
            if ((thumbH = scrollTrackNormal * linesVisibleCount / maxLine) < scrollThumbMinH) thumbH = scrollThumbMinH;
            if (thumbH > scrollTrackNormal) thumbH = scrollTrackNormal;

            int hiddenLines;
            if ((hiddenLines = maxLine - linesVisibleCount) <= 0) { hiddenLines = 1;
                                                                     fullThumb = true; }

            int scrollMax = scrollTrackExpanded - thumbH;
            // Continuing the example: 14 hidden lines at scrollOffset 8 give thumbY = (72 - 18) *
            // 7 / 14 = 27.
            int thumbY    = scrollMax * firstLine / hiddenLines;

            // When all lines fit, the thumb fills the whole track.
            if (fullThumb) { thumbH = scrollTrackNormal; thumbY = 0; }
            if (thumbY < 0) thumbY   = 0;
            if (thumbY > scrollMax) thumbY = scrollMax;

            graphics.setColor(0, 117, 0);

            graphics.fillRect(screenWidth - scrollBarWidth - scrollBarMargin, trackY + thumbY + 1, scrollBarWidth, thumbH - 2);
            graphics.setColor(0, 16, 0);
            graphics.drawRect(screenWidth - scrollBarWidth - scrollBarMargin, trackY, scrollBarWidth - 1, scrollTrackNormal - 1);
        } catch (Exception ignored) { }
        // Resets the translation so later drawing uses screen coordinates.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

    final void loadText() {
        boolean loadFailed = false;
        String rawText = null;
        try {
            // Reads the text named by menuKeys[subState]; a missing, empty or failing read leaves
            // the current screen unchanged.
            if ((rawText = GameData.resources.readText(menuKeys[subState])) == null) loadFailed = true;
            else if (rawText.length() < 1) loadFailed = true;
        } catch (Exception ignored) { loadFailed = true; }
        if (loadFailed) return;
        imageDirty   = true;
        // The wrap width leaves padding on both sides plus the scroll bar and 1 px; on a 128 px
        // screen that is 128 - 8 - 4 - 1 - 1 = 114.
        bodyText = GameData.wrapText(rawText, textRenderer, screenWidth - 2 * itemPadding - scrollBarWidth - scrollBarMargin - 1, true);
        scrollOffset = 1;
        textPageOpen  = true;
        state    = 0;
        // gameActive and backColor are saved for clearText. Clearing gameActive makes
        // refreshScreen repaint the canvas instead of rendering the game.
        savedGameActive = game.gameActive;
        savedBackColor  = backColor;
        game.gameActive = false;
        backColor = -1;
        introH = 0;
        maxBodyHeight = screenHeight;
        introBgImage = null;

        // The intro page shows /il.png above the text. If the image is missing, the body is
        // limited to the lower half and gameActive gets its saved value back.
        if (subState == 2) {
            introH = halfHeight;
            try {
                introBgImage = Image.createImage("/il.png");
                introH = introBgImage.getHeight();
            } catch (Exception ignored) {
                game.gameActive = savedGameActive;
                maxBodyHeight = halfHeight;
            }
        }

        // Starts the closing curtain at half the screen height for paintSlide.
        slideOffset = halfHeight;
    }

    private void clearText() {
        introBgImage = null;
        bodyText = null;
        textPageOpen  = false;
        state = 0;
        game.gameActive = savedGameActive;
        backColor = savedBackColor;
    }

    private final void drawArrowButton(Graphics graphics, int y, int size, boolean enabled, boolean down) {
        // Enabled and disabled arrows differ only in colour. An up arrow is moved up by its height
        // so it ends at y; its width is twice its height.
        if (enabled) graphics.setColor(10223442);
        else graphics.setColor(35346);
        if (!down) y -= size;
        drawTriangle(graphics, halfWidth, y, size << 1, size, down);
    }

    private final void paintSlide(Graphics graphics) {
        // Each frame draws black bands over the top and bottom slideOffset rows and shrinks them
        // by 16, which reveals the page from the middle outward. A 128 px screen takes four
        // frames: 64, 48, 32 and 16. imageDirty makes paintText redraw the intro image the bands
        // covered.
        if (slideOffset <= 0) return;
        if (slideOffset > halfHeight) slideOffset = halfHeight;
        drawBackground(graphics, slideOffset, screenHeight - slideOffset);
        slideOffset -= 16;
        imageDirty = true;
    }

    /**
     * Fills black above y b and from y b0 down. When a gap is left, it draws three stripes inside
     * each band: at b-4, b-3 and b-2, and at b0+1, b0+2 and b0+3, with the middle stripe in the
     * second colour.
     */
    private static void drawBackground(Graphics g, int b, int b0) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, b);
        g.fillRect(0, b0, screenWidth, screenHeight - b0);
        if (b < b0) {
            g.setColor(10977024);
            g.drawLine(0, b - 4, screenWidth - 1, b - 4);
            g.drawLine(0, b + 2 - 4, screenWidth - 1, b + 2 - 4);
            g.drawLine(0, b0 - 1 + 4, screenWidth - 1, b0 - 1 + 4);
            g.drawLine(0, b0 - 3 + 4, screenWidth - 1, b0 - 3 + 4);
            g.setColor(16761344);
            g.drawLine(0, b + 1 - 4, screenWidth - 1, b + 1 - 4);
            g.drawLine(0, b0 - 2 + 4, screenWidth - 1, b0 - 2 + 4);
        }
    }

    // Triangle drawn line by line; pointing down when invert is set
    private static void drawTriangle(Graphics graphics, int x, int y, int w, int h, boolean invert) {
        if (invert) x -= w >> 1;
        // Example from drawArrowButton with size 5: w 10 and h 5 give step 2 and half 1. The up
        // triangle grows 1, 3, 5, 7, 9 px wide while x moves left by 1 per row. The down triangle
        // starts 10 wide at x - 5 and shrinks by 2 per row.
        int step = w / h;
        if (step < 1) step = 1;
        int half = step >> 1;
        if (half < 1) half = 1;
        int dx = half * 2;
        int gap = -half;
        if (invert) {
            gap  = -gap;
            dx = -dx;
        } else w = 1;
        for (int row = y; row < y + h; row++) {
            graphics.drawLine(x, row, x + w - 1, row);
            x += gap;
            w += dx;
        }
    }

    /**
     * spriteRects rows 0 and 1 give a frame's position in the sheet, rows 2 and 3 its width and
     * height. Clipping to the frame while offsetting the sheet shows just that frame, and the clip
     * is restored even if drawing fails.
     */
    static final void drawSprite(Graphics g, int frame, int x, int y, boolean center) {
        try {
            if (center) x -= game.spriteRects[2][frame] >> 1;
            g.setClip(x, y, game.spriteRects[2][frame], game.spriteRects[3][frame]);
            g.drawImage(game.spriteSheets[0],
                        x - game.spriteRects[0][frame],
                        y - game.spriteRects[1][frame], 20);
            lastDrawY = y + game.spriteRects[3][frame];
        } catch (Exception ignored) { }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void refreshScreen() {
        if (game != null) {
            try {
                // While the game is inactive, the canvas is repainted and serviceRepaints waits
                // for paint; otherwise the flag is set and the game renders the frame.
                if (!game.gameActive) { game.repaint();
                                        game.serviceRepaints(); }
                else { game.repaintRequested = true;
                       game.render(); }
            } catch (Exception ignored) {
            }
        }
    }

    public final void run() {
        textVisible = false;
        boolean firstRunBak = firstRun;
        if (firstRun) {
            game.gameActive = false;
            try {
                backColor = 0;
                introImage = Image.createImage("/lp.png");
                refreshScreen();
                // The first splash shows for 1.5 s on a black background.
                Thread.sleep(1500L);
            } catch (Exception ignored) { }
            try {
                introImage = null;
                boolean failed = true;
                String imgName = "lz";
                while (failed) {
                    try {
                        byte[] header = GameData.resources.readPrefix(imgName, 3);
                        // Reads a 3-byte header from the named resource, then image bytes at an
                        // offset from MainCanvas.pictureOffset; the image itself starts 3 bytes
                        // into those bytes.
                        byte[] imgBytes = GameData.resources.readRange(imgName, 3 + MainCanvas.pictureOffset(header[0], header[1]), header[2] - 3);
                        introImage = Image.createImage(imgBytes, 3, imgBytes.length - 3);
                        failed = false;
                    } catch (Exception ignored) {
                        // The name is extended with "a" once; a second failure throws into the
                        // outer catch, which stops both the menu and the game loop.
                        if (imgName.length() < 3) { imgName = imgName + "a"; continue; }
                        // throws, ending the start-up when no logo could be read
                        textColor = screenWidth / 0;
                    }
                }
                // The loaded image is shown on white for 2.5 s.
                backColor = 0xFFFFFF;
                refreshScreen();
                Thread.sleep(2500L);
            } catch (Exception ignored) { active = false;
                game.running = false;
                return; }
            try {
                introImage = null;
                backColor = 0;
                // The last splash is composed off-screen: /or.png centred, then after 1 s
                // /or_f.png added bottom-centred.
                introImage   = Image.createImage(screenWidth, screenHeight);
                Graphics graphics = introImage.getGraphics();
                graphics.drawImage(Image.createImage("/or.png"), halfWidth, halfHeight, 3);
                refreshScreen();
                Thread.sleep(1000L);
                graphics.drawImage(Image.createImage("/or_f.png"), halfWidth, screenHeight, 33);
                refreshScreen();
                Thread.sleep(1000L);
            } catch (Exception ignored) { }
            game.gameActive = false;
            // Level 0 with sound off leads into the sound question menu shown below.
            GameData.level = 0;
            GameData.soundOn = false;
        } else playMusic();
        backColor = -1;
        introImage = null;
        firstRun   = false;
        // Starts the game behind the menu if it is not running, loading stored data first if
        // needed.
        if (!game.gameActive) {
            if (!MainCanvas.dataLoaded) GameData.load();
            game.gameActive = true;
            MainCanvas.pendingState = -1;
            game.needsInit = true;
            game.initGame();
        }
        // The first run opens the sound question; later runs open the main menu with row 1
        // preselected.
        int firstMenuType = 0;
        if (firstRunBak) firstMenuType = 3;
        loadItems(firstMenuType);
        savedMenuType = firstMenuType;
        if (!firstRunBak) selectedIndex = 1;
        state = 0;
        active = true;
        textVisible = true;
        if (creditsPending) {
            subState = 1;
            loadText();
            creditsPending = false;
        }
        long msBak = 0L;
        while (active) {
            try {
                if (state != 0) {
                    long ms = System.currentTimeMillis() - msBak;
                    // The time since the last handled key is taken off the wait. Example:
                    // frameDelay 20 (60 ms) with 30 ms passed leaves (60 - 30) / 3 = 10 ticks.
                    if (ms >= frameDelay * 3L) frameDelay = 0L;
                    else frameDelay = (frameDelay * 3L - ms) / 3L;
                    for (int i = 0; i < frameDelay; i++) {
                        try {
                            Thread.sleep(3L);
                        } catch (Exception ignored) { }
                        // A key handled elsewhere (state cleared) or a new press via keyPressed cuts
                        // the wait short.
                        if (state == 0 || skipFrameDelay) break;
                    }
                    if (state != 0) updateInput();
                    frameDelay = normalDelay;
                    // After keyPressed the next repeat waits slowDelay (70 × 3 ms) instead of
                    // normalDelay, giving a longer first auto-repeat gap.
                    if (skipFrameDelay) {
                        skipFrameDelay = false;
                        frameDelay = slowDelay;
                    }
                    msBak = System.currentTimeMillis();
                }
                refreshScreen();
                Thread.sleep(3L);
            } catch (Exception ignored) { }
        }
        // Hidden options armed on the credits page reach MainCanvas only once the menu loop ends.
        if (cheat7Requested) MainCanvas.cheat7Enabled = true;
        if (cheat8Requested) MainCanvas.cheat8Enabled = true;
        if (cheat9Requested) MainCanvas.cheat9Enabled = true;
        bodyText   = null;
        menuItems   = null;
        introImage = null;
        menuBgImage  = null;
        // Drops the menu's lists and images before handing control back to MainCanvas.
        MainCanvas.menuFinished();
    }

    /**
     * Reloads the stored record, overwrites only the three options with the in-memory values, and
     * saves. The in-memory level is then put back because load replaced it.
     */
    private static void saveOptions() {
        boolean soundOn = GameData.soundOn;
        boolean vibrationOn = GameData.vibrationOn;
        boolean extraOption = GameData.extraOption;
        int     levelBak = GameData.level;
        GameData.load();
        GameData.soundOn = soundOn;
        GameData.vibrationOn = vibrationOn;
        GameData.extraOption = extraOption;
        GameData.save();
        GameData.level = levelBak;
    }

    /**
     * Reads the canvas size and derives the half and quarter sizes that every layout here uses.
     */
    static void initScreenSize() {
        screenWidth = game.getWidth();
        screenHeight = game.getHeight();
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        quarterHeight = halfHeight >> 1;
    }

    private static boolean canAdvance() {
        // Returns false only at level 1 or below with no stage progress; the main menu then greys
        // out and skips row 1.
        if (GameData.level <= 1 && GameData.stageProgress == 0) {
            return false;
        }
        return true;
    }
}
