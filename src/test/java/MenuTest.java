/*
 * Walks the menus and screens with Emu's key presses on the shared screen, checking gameState,
 * selection and the saved record after each step. A @Before sets the unlock mask, sound and speed
 * in gameData and goes back to the main menu. The remaining tests freeze the game loop and call
 * setState, updateSoftkeys, keyPressed, wrapText and formatInt directly, comparing what they
 * return or leave.
 */
import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 4 to 6 and 14 to 18: the menus and screens, and the rules they rest on. */
public class MenuTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Emu.start();
    }

    @Before
    public void mainMenu() throws Exception {
        // characters 0 and 1 unlocked, sound on, slowest speed
        screen.gameData[7] = 3;
        screen.gameData[8] = 1;
        screen.gameData[9] = 0;
        Emu.mainMenu();
    }

    @Test
    public void mainMenuWrapsOverSixEntriesAndOpensEach() throws Exception {
        // UP from entry 0 wraps to entry 5. The six entries open states 3, 11, 9, 8, 10 and 25.
        Emu.press(Emu.UP);
        assertEquals(5, screen.selection);
        Emu.press(Emu.DOWN);
        assertEquals(0, screen.selection);
        int[] screens = {3, 11, 9, 8, 10, 25};
        for (int entry = 0; entry < 6; entry++) {
            // Each entry starts from a fresh main menu because open counts its DOWN presses from
            // selection 0.
            Emu.mainMenu();
            Emu.open(entry, screens[entry]);
        }
    }

    @Test
    public void gameSelectMovesOverSevenGamesAndGoesBack() throws Exception {
        screen.gameMode = 0;
        Emu.open(0, 3);
        // LEFT from game 0 wraps to game 6, and two RIGHTs go 6, 0, 1, with selection following
        // gameMode.
        Emu.press(Emu.LEFT);
        assertEquals(6, screen.gameMode);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.RIGHT);
        assertEquals(1, screen.selection);
        assertEquals(1, screen.gameMode);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.awaitState(2);
    }

    @Test
    public void characterSelectRefusesLockedAndStartsUnlocked() throws Exception {
        screen.character = 0;
        Emu.open(0, 3);
        Emu.press(Emu.FIRE);
        Emu.awaitState(4);
        assertEquals(0, screen.selection);
        // Three RIGHTs reach character 3, which is locked under mask 3 (bits 0 and 1). FIRE there
        // leaves the game in state 4, and two LEFTs return to the unlocked character 1.
        for (int i = 0; i < 3; i++) {
            Emu.press(Emu.RIGHT);
        }
        Emu.press(Emu.FIRE);
        assertEquals(4, screen.gameState);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        Emu.awaitState(5);
        assertEquals(1, screen.character);
        assertEquals(25, screen.frameBase);
    }

    private static void playGameZero() throws InterruptedException {
        // game 0 waits for fire before it can end
        screen.gameMode = 0;
        Emu.open(0, 3);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        Emu.awaitState(5);
    }

    @Test
    public void pauseMenuContinuesOpensRecordsAndQuitsThroughItsPrompt() throws Exception {
        // Mask 2 leaves character 0 locked. A Records visit from the main menu would unlock it, so
        // the later check that the mask is still 2 shows that the pause menu's Records does not.
        screen.gameData[7] = 2;
        playGameZero();
        Emu.press(Emu.LEFT_SOFT);
        Emu.awaitState(13);
        Emu.press(Emu.FIRE);
        Emu.awaitState(5);
        Emu.press(Emu.LEFT_SOFT);
        Emu.awaitState(13);
        // Records from the pause menu go straight back to it, with no unlock
        Emu.open(1, 11);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.awaitState(13);
        assertEquals(2, screen.gameData[7]);
        // UP then FIRE opens the quit prompt, state 26. Right soft returns to the pause menu with
        // the cursor still there, as the next FIRE shows, and left soft quits to the main menu.
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.awaitState(26);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.awaitState(13);
        Emu.press(Emu.FIRE);
        Emu.awaitState(26);
        Emu.press(Emu.LEFT_SOFT);
        Emu.awaitState(2);
    }

    @Test
    public void hidingTheScreenInPlayPausesOnThePauseMenu() throws Exception {
        playGameZero();
        // Hiding only sets paused. Showing the screen again resumes into the pause menu, 13, not
        // into play.
        Emu.midlet.pauseApp();
        assertTrue(screen.paused);
        screen.showNotify();
        Emu.awaitState(13);
        assertFalse(screen.paused);
    }

    @Test
    public void optionsSwitchSoundCycleSpeedAndResetThroughPrompt() throws Exception {
        // Track 9 is started first so that switching sound off can be seen stopping it
        // (currentTrack -1).
        Emu.frozen(() -> screen.playMusic(9));
        Emu.open(2, 9);
        Emu.press(Emu.FIRE);
        assertEquals(0, screen.gameData[8]);
        assertEquals(-1, screen.currentTrack);
        // The second entry cycles the speed 0, 1, 2 and back to 0 on each FIRE.
        Emu.press(Emu.DOWN);
        for (int speed : new int[] {1, 2, 0}) {
            Emu.press(Emu.FIRE);
            assertEquals(speed, screen.gameData[9]);
        }
        Emu.press(Emu.RIGHT_SOFT);
        Emu.awaitState(2);
        // Leaving options with right soft saves them, so the stored sound flag is now 0.
        int[] stored = new int[13];
        screen.loadRecord(stored, 13, "c2sgp");
        assertEquals(0, stored[8]);
        // A nonzero best is set here so the reset can be seen clearing it.
        screen.gameData[3] = 500;
        Emu.mainMenu();
        Emu.open(2, 9);
        Emu.open(2, 15);
        // Right soft on the reset prompt returns to options with the cursor kept, so FIRE reopens
        // the prompt. Left soft confirms and goes to the title, state 1, leaving the store at its
        // defaults: all zero except mask 2 and sound 1.
        Emu.press(Emu.RIGHT_SOFT);
        Emu.awaitState(9);
        Emu.press(Emu.FIRE);
        Emu.awaitState(15);
        Emu.press(Emu.LEFT_SOFT);
        Emu.awaitState(1);
        screen.loadRecord(stored, 13, "c2sgp");
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 0, 2, 1, 0, 0, 0, 0}, stored);
        assertEquals(0, screen.gameData[3]);
    }

    @Test
    public void helpPagesDownToTheLastPageAndBack() throws Exception {
        Emu.open(3, 8);
        int page = screen.linesPerPage;
        assertTrue(screen.menuLines > page);
        int before;
        // menuSel is the top line shown, and DOWN advances a page until it stops moving on the
        // last page.
        do {
            before = screen.menuSel;
            Emu.press(Emu.DOWN);
        } while (screen.menuSel != before);
        assertTrue(screen.menuSel + page >= screen.menuLines);
        assertTrue(screen.menuSel < screen.menuLines);
        Emu.press(Emu.UP);
        // UP goes back exactly one page.
        assertEquals(before - page, screen.menuSel);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.awaitState(2);
        assertEquals(3, screen.selection);
    }

    @Test
    public void aboutShowsNameAndVersionFromTheDescriptor() throws Exception {
        Emu.open(4, 10);
        // Only the descriptor properties from game.jad, which Emu passes to the emulator, are
        // checked here; the drawn text is not.
        assertEquals("Seven Minigames", Emu.midlet.getAppProperty("MIDlet-Name"));
        assertEquals("1.0.0", Emu.midlet.getAppProperty("MIDlet-Version"));
        Emu.press(Emu.RIGHT_SOFT);
        Emu.awaitState(2);
    }

    @Test
    public void setStateKeepsEightStatesAndGoesBackWithNegativeSteps() throws Exception {
        Emu.frozen(() -> {
            for (int state : new int[] {8, 9, 10, 11, 12, 13, 15, 25, 26}) {
                screen.setState(state);
            }
            // Nine states overflow the eight that are kept. -1 steps back one to 25, and -7 from
            // there lands on 26, seven slots back in a ring of eight.
            screen.setState(-1);
            assertEquals(25, screen.gameState);
            screen.setState(-7);
            assertEquals(26, screen.gameState);
            screen.setState(2);
        });
    }

    @Test
    public void softKeyLabelsFollowTheState() throws Exception {
        Emu.frozen(() -> {
            // Each row gives a state and the expected left and right label indexes, with -1
            // meaning no label.
            int[][] labels = {{2, 1, -1}, {5, 6, -1}, {10, -1, 5}, {9, 1, 5}, {12, 2, 4}, {19, 3, -1}, {6, -1, -1}};
            for (int[] expected : labels) {
                screen.updateSoftkeys(expected[0]);
                assertEquals(expected[1], screen.softKeyLeft);
                assertEquals(expected[2], screen.softKeyRight);
            }
            screen.setState(9);
            // setState applies the new state's labels itself, so state 1 shows 1 and 5 with no
            // updateSoftkeys call.
            screen.setState(1);
            assertEquals(1, screen.softKeyLeft);
            assertEquals(5, screen.softKeyRight);
            screen.setState(2);
        });
    }

    @Test
    public void keyRingMapsKeysAndDropsTheTenth() throws Exception {
        Emu.frozen(() -> {
            screen.keyWriteIndex = 0;
            screen.keyReadIndex = 0;
            // Digits 2, 4, 6, 8 and 5 map to -1, -3, -4, -2 and -5, soft keys keep their codes,
            // and '#' is not stored, so seven keys are written.
            for (int key : new int[] {'2', '4', '6', '8', '5', -6, -7, '#'}) {
                screen.keyPressed(key);
            }
            assertEquals(7, screen.keyWriteIndex);
            int[] taken = new int[7];
            System.arraycopy(screen.keyBuffer, 0, taken, 0, 7);
            assertArrayEquals(new int[] {-1, -3, -4, -2, -5, -6, -7}, taken);
            screen.keyPressed('2');
            screen.keyPressed('2');
            assertEquals(9, screen.keyWriteIndex);
            // With readIndex at 0, writing stops at 9, so a tenth key is dropped and slot 8 keeps
            // the earlier -1.
            screen.keyPressed('8');
            assertEquals(9, screen.keyWriteIndex);
            assertEquals(-1, screen.keyBuffer[8]);
            // Both indexes are reset so the loop has no queued keys to act on once it runs again.
            screen.keyWriteIndex = 0;
            screen.keyReadIndex = 0;
        });
    }

    @Test
    public void wrapTextBreaksAtAmpersandAndCutsWideWords() {
        Font font = screen.currentFont;
        // '&' starts a new line and '~' is removed. A word wider than 60 is cut into pieces that
        // each fit and that join back to the whole word.
        assertArrayEquals(new String[] {"one two", "three"}, screen.wrapText(font, "one two&three", 200));
        assertArrayEquals(new String[] {"onetwo"}, screen.wrapText(font, "one~two", 200));
        String word = "abcdefghijklmnopqrstuvwxyz";
        String[] lines = screen.wrapText(font, word, 60);
        assertTrue(lines.length > 1);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            assertTrue(font.stringWidth(line) <= 60);
            joined.append(line);
        }
        assertEquals(word, joined.toString());
    }

    @Test
    public void formatIntWritesDigitsSignAndTerminator() {
        // Eleven characters of sign and digits plus the 0 terminator are what the 12-byte buffer
        // can hold.
        int[] values = {0, -305, 1000000000, 2147483647};
        String[] texts = {"0", "-305", "1000000000", "2147483647"};
        byte[] buffer = new byte[12];
        for (int i = 0; i < values.length; i++) {
            screen.formatInt(buffer, values[i]);
            assertEquals(texts[i], new String(buffer, 0, texts[i].length()));
            assertEquals(0, buffer[texts[i].length()]);
        }
    }
}
