import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 1 to 3: the start, the language menu, "Sound On?" and the title; the clock's unlock. */
public class StartTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Emu.start();
    }

    @Test
    public void startShowsLanguageMenuLoadsAndWaitsOnSoundPrompt() {
        assertEquals(999, (int) Emu.startStates.get(0));
        assertEquals(2, screen.langCount);
        assertEquals(999, Emu.stateAfterUnknownLanguageKey);
        assertEquals(0, screen.langIndex);
        assertEquals("Select", BaseScreen.strings[1]);
        assertTrue(Emu.startStates.containsAll(Arrays.asList(998, 0)));
        // the start ends on "Sound On?" (Emu.start waits for it) once the loader has the sprites
        assertEquals(99, screen.loadProgress);
    }

    @Test
    public void clockUnlocksCharacterFourOnlyInItsWindowBeforeTheLoader() {
        int[] clock = screen.startClock;
        boolean window = (clock[0] == 4 || clock[0] == 16) && clock[1] >= 30 && clock[1] <= 55;
        assertEquals(window, Emu.startStates.contains(19));
        assertEquals(window, (screen.gameData[7] & 16) != 0);
        int[] stored = new int[13];
        screen.loadRecord(stored, 13, "c2sgp");
        assertEquals(window, (stored[7] & 16) != 0);
        if (window) {
            assertTrue(Emu.startStates.indexOf(19) < Emu.startStates.indexOf(0));
        }
        // the clock is the time of day 3 hours 18 minutes ahead of UTC, minutes carried into the hour
        // (the tests' fake clock starts at 01:50 UTC, where the minutes carry)
        int[] now = new int[4];
        screen.readClock(now);
        LocalTime time = LocalTime.now(ZoneOffset.ofHoursMinutes(3, 18));
        assertArrayEquals(new int[] {time.getHour(), time.getMinute()}, new int[] {now[0], now[1]});
    }

    @Test
    public void soundPromptLeftSoftTurnsSoundOnRightSoftOff() throws Exception {
        Emu.frozen(() -> screen.setState(12));
        Emu.press(Emu.RIGHT_SOFT);
        Emu.awaitState(1);
        assertEquals(0, screen.gameData[8]);
        Emu.frozen(() -> screen.setState(12));
        Emu.press(Emu.LEFT_SOFT);
        Emu.awaitState(1);
        assertEquals(1, screen.gameData[8]);
    }

    @Test
    public void titleGoesToMainMenuOnAnyKey() throws Exception {
        Emu.frozen(() -> screen.setState(1));
        Emu.press('*');
        Emu.awaitState(2);
    }
}
