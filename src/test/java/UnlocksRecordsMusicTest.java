/*
 * Covers unlocks, the "c2sgp" record store and music on the shared screen. stored() re-reads all
 * thirteen saved values, so a check sees what reached the store and not only gameData. Most steps
 * run inside Emu.frozen so that fields set by hand are not changed by frames during a check.
 * queueMusic's test lets the main menu's loop run between frozen parts to count a timeout down.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 20 to 22: unlocks, the record store and the music; and the stall check. */
public class UnlocksRecordsMusicTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Emu.start();
    }

    private static int stored(int index) {
        // A fresh array each call keeps one read from hiding another.
        int[] values = new int[13];
        screen.loadRecord(values, 13, "c2sgp");
        return values[index];
    }

    @Test
    public void firstRecordsVisitFromMainMenuUnlocksCharacterZero() throws Exception {
        screen.gameData[7] = 2;
        // These bests sum to 280, which Records shows as the total. The first visit raises a popup
        // for character 0; the second raises none, and the mask is then 3.
        int[] bests = {10, 20, 30, 40, 50, 60, 70};
        System.arraycopy(bests, 0, screen.gameData, 0, 7);
        for (int visit = 0; visit < 2; visit++) {
            Emu.mainMenu();
            Emu.open(1, 11);
            // read between frames: each frame counts the total up from 0
            Emu.frozen(() -> assertEquals(280, screen.total));
            Emu.press(Emu.RIGHT_SOFT);
            if (visit == 0) {
                Emu.awaitState(19);
                assertEquals(0, screen.unlockedIndex);
                Emu.press(Emu.LEFT_SOFT);
            }
            Emu.awaitState(2);
            assertEquals(3, stored(7));
        }
    }

    @Test
    public void gameEndShowsEachUnlockInTurnThenTheResults() throws Exception {
        Emu.frozen(() -> {
            screen.gameData[7] = 2;
            screen.gameData[10] = 9990;
            screen.gameData[12] = 0;
            screen.gameMode = 0;
            screen.character = 1;
            screen.initGame();
            screen.setState(5);
            for (int hit = 0; hit < 10; hit++) {
                // Ten hits of type 101 give a streak of 10 and, by the rule checked in GamesTest,
                // a score of 1 + 2 + … + 10 = 55.
                screen.hitTarget(101);
            }
            screen.setState(6);
        });
        // a total of 10000 unlocks character 8, then the combo of 10 character 7
        Emu.awaitState(19);
        assertEquals(8, screen.unlockedIndex);
        assertEquals(20, screen.pendingState);
        Emu.press(Emu.LEFT_SOFT);
        Emu.awaitState(19);
        assertEquals(7, screen.unlockedIndex);
        Emu.press(Emu.LEFT_SOFT);
        Emu.awaitState(14);
        // the score goes into the running total once, not again after each popup
        assertEquals(9990 + screen.score, screen.gameData[10]);
        // Each unlock sets bit 1 << character: 128 for character 7 and 256 for character 8, as 16
        // stands for character 4 at the start.
        assertEquals(2 | 128 | 256, screen.gameData[7]);
        assertEquals(2 | 128 | 256, stored(7));
    }

    @Test
    public void freshStoreGetsDefaultsAndSavedValuesComeBackAsSixteenBits() throws Exception {
        Emu.frozen(() -> {
            try {
                // With the store deleted, loadRecord must write defaults. Sound is set to 0 first
                // so the default of 1 can be seen replacing it.
                RecordStore.deleteRecordStore("c2sgp");
                screen.gameData[8] = 0;
                screen.loadRecord(screen.gameData, 13, "c2sgp");
                assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 0, 2, 1, 0, 0, 0, 0}, screen.gameData);
                screen.gameData[3] = 1234;
                screen.gameData[10] = 40000;
                screen.saveSettings();
                RecordStore store = RecordStore.openRecordStore("c2sgp", false);
                byte[] data = store.getRecord(1);
                store.closeRecordStore();
                // The record is 13 values of two bytes each, low byte first: 1234 is 0x04d2,
                // stored at bytes 6 and 7.
                assertEquals(26, data.length);
                assertArrayEquals(new byte[] {(byte) 0xd2, 0x04}, new byte[] {data[6], data[7]});
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            assertEquals(1234, stored(3));
            // 40000 does not fit in a signed sixteen-bit value, so it comes back as 40000 − 65536
            // = −25536.
            assertEquals(40000 - 65536, stored(10));
            // The total is cleared so later tests do not start from it.
            screen.gameData[10] = 0;
        });
    }

    @Test
    public void queueMusicPlaysByPriorityOrOnceTheLoopRunsTheTimeoutOutAndNeverWithSoundOff() throws Exception {
        Emu.mainMenu();
        Emu.frozen(() -> {
            screen.gameData[8] = 1;
            // With sound on, track 3 plays at priority 0 with a timeout of 33. Track 5, queued
            // while that timeout runs, is not played.
            screen.queueMusic(3);
            screen.queueMusic(5);
            assertArrayEquals(new int[] {3, 0, 33}, new int[] {screen.currentTrack, screen.nextMusicPriority, screen.musicTimeout});
        });
        // the main menu queues no music; its game loop counts track 3's timeout down
        Emu.until(() -> screen.musicTimeout == 0, 20000);
        Emu.frozen(() -> {
            assertEquals(3, screen.currentTrack);
            screen.queueMusic(5);
            // Once the timeout is over, track 5 plays at priority 1 with a timeout of 8. Queuing
            // 12 or -1, playing -1, or queuing 5 again leaves that state unchanged.
            assertArrayEquals(new int[] {5, 1, 8}, new int[] {screen.currentTrack, screen.nextMusicPriority, screen.musicTimeout});
            screen.queueMusic(12);
            screen.queueMusic(-1);
            screen.playMusic(-1);
            assertEquals(5, screen.currentTrack);
            screen.queueMusic(5);
            assertArrayEquals(new int[] {5, 1, 8}, new int[] {screen.currentTrack, screen.nextMusicPriority, screen.musicTimeout});
            screen.gameData[8] = 0;
            // With sound off, queuing changes nothing; only stopMusic clears the track.
            screen.queueMusic(3);
            assertEquals(5, screen.currentTrack);
            screen.stopMusic();
            assertEquals(-1, screen.currentTrack);
        });
    }

    @Test
    public void stallOfOverASecondInPlayBringsThePauseMenu() throws Exception {
        Emu.frozen(() -> {
            screen.gameMode = 0;
            screen.initGame();
            screen.setState(5);
        });
        Emu.until(() -> {
            // lastTickTime is pushed 1.5 s back on every poll so the loop sees a gap of over a
            // second, whichever frame checks it.
            BaseScreen.lastTickTime = System.currentTimeMillis() - 1500;
            return screen.gameState == 13;
        }, 5000);
    }
}
