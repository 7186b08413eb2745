/*
 * Plays each of the seven game modes twice through Emu's menu helpers with a fixed fire-pressing
 * strategy, then checks the best score in gameData and in the saved record. The other tests freeze
 * the game loop with Emu.frozen and call GameScreen's rule methods directly, checking the fields
 * those methods leave. Every test shares the one GameScreen from Emu.start, so each test resets
 * the fields it reads, and several end with setState(2) so the next test finds a plain main menu.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 7 to 13: the seven games played to their end, and the rules they rest on. */
public class GamesTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Emu.start();
    }

    /**
     * Presses fire through the game (in game 1 just before the ball passes under, five times) until
     * it ends, and goes on through any unlock to "Play again?".
     */
    private static int playToEnd(int mode) throws Exception {
        // The caller must be at the start of a fresh round: in play (state 5), in the given mode,
        // with a zero score.
        assertEquals(5, screen.gameState);
        assertEquals(mode, screen.gameMode);
        assertEquals(0, screen.score);
        // Each round gets three minutes, and fired limits fire presses to one every 150 ms.
        long end = System.currentTimeMillis() + 180000;
        long fired = 0;
        while (screen.gameState != 14) {
            assertTrue("game " + mode + " did not end", System.currentTimeMillis() < end);
            // In game 1 fire is held back until gameVars[0], moved three steps by gameVars[1],
            // reaches 3600; for example 3500 and 40 give 3620. Once the score reaches 5, no more
            // presses are sent.
            boolean ballComing = screen.gameVars[0] + 3 * screen.gameVars[1] >= 3600;
            if (screen.gameState == 5 && System.currentTimeMillis() - fired > 150 && (mode != 1 || ballComing && screen.score < 5)) {
                // keyPressed is called directly because Emu.press would block for 300 ms and lose
                // this timing.
                screen.keyPressed(Emu.FIRE);
                fired = System.currentTimeMillis();
            } else if (screen.gameState == 19) {
                // Any unlock popup (state 19) is dismissed so the round can reach the results
                // state 14.
                Emu.press(Emu.LEFT_SOFT);
            }
            Thread.sleep(10);
        }
        return screen.score;
    }

    private static void play(int mode) throws Exception {
        // Clearing this mode's best means the first round always sets it. gameData[9] is the speed
        // setting that updateSkipsDrawingFramesByTheSpeedSetting varies.
        screen.gameData[mode] = 0;
        screen.gameData[9] = 2;
        Emu.mainMenu();
        // Entry 0 opens game select (state 3), and RIGHT steps gameMode round until it matches.
        Emu.open(0, 3);
        while (screen.gameMode != mode) {
            Emu.press(Emu.RIGHT);
        }
        // The first FIRE opens character select (4) and the second starts play (5).
        Emu.press(Emu.FIRE);
        Emu.awaitState(4);
        Emu.press(Emu.FIRE);
        Emu.awaitState(5);
        long t = System.currentTimeMillis();
        int first = playToEnd(mode);
        // Left soft on the results starts the same game again.
        Emu.press(Emu.LEFT_SOFT);
        int second = playToEnd(mode);
        int best = Math.max(first, second);
        // newRecord describes the second round only: it is true when that round beat the first,
        // whose score was already stored as the best.
        assertEquals(second > first, screen.newRecord);
        System.out.println("game " + mode + " scores " + first + " " + second + " in " + (System.currentTimeMillis() - t));
        assertEquals(best, screen.gameData[mode]);
        int[] stored = new int[13];
        // Reading the "c2sgp" store back shows that the best was saved as well as held in
        // gameData.
        screen.loadRecord(stored, 13, "c2sgp");
        assertEquals(best, stored[mode]);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.awaitState(3);
        assertEquals(mode, screen.gameMode);
    }

    @Test
    public void gameZeroJumpsOnTheSwayingLine() throws Exception {
        play(0);
    }

    @Test
    public void gameOneSkipsTheSwingingBall() throws Exception {
        play(1);
    }

    @Test
    public void gameTwoJumpsOverTheCreatures() throws Exception {
        play(2);
    }

    @Test
    public void gameThreePlaysTheBallAgainstTheBricks() throws Exception {
        play(3);
    }

    @Test
    public void gameFourWalksTheWindingTrack() throws Exception {
        play(4);
    }

    @Test
    public void gameFiveDodgesTheFallingThings() throws Exception {
        play(5);
    }

    @Test
    public void gameSixLeadsTheGrowingLine() throws Exception {
        play(6);
    }

    @Test
    public void hitTargetKeepsTheComboForOneTypeOrTheWildcardAndTypeFourArmsTheBonus() throws Exception {
        Emu.frozen(() -> {
            screen.comboStreak = 0;
            screen.lastHitType = -1;
            screen.bestCombo = 0;
            screen.score = 0;
            screen.bonusState = 0;
            screen.gameData[12] = 0;
            // the wildcard 3 first is remembered and kept by 2; a 1 after the 2s starts again
            int[][] hits = {{103, 1, 1, 3}, {102, 2, 3, 2}, {102, 3, 6, 2}, {103, 4, 10, 2}, {101, 1, 11, 1}};
            // Each row holds hitTarget's argument and the expected streak, score and last type.
            // The score grows by the new streak each time: 1, 3, 6, 10, then 11 when type 1 resets
            // the streak to 1.
            for (int[] hit : hits) {
                screen.hitTarget(hit[0]);
                assertArrayEquals(new int[] {hit[1], hit[2], hit[3]},
                        new int[] {screen.comboStreak, screen.score, screen.lastHitType});
            }
            // Type 104 leaves the score at 11 and sets bonusState 2, while bestCombo keeps the
            // longest streak, 4.
            screen.hitTarget(104);
            assertEquals(2, screen.bonusState);
            assertEquals(11, screen.score);
            assertEquals(4, screen.bestCombo);
            assertEquals(5, screen.gameData[12]);
        });
    }

    @Test
    public void bricksLoadAndBreakOnTheTenByEightGrid() throws Exception {
        Emu.frozen(() -> {
            // gameVars[21] picks the layout that loadBricks writes into angleTable; gameVars[25]
            // receives the brick count, 10 for layout 7 and 50 for layout 8.
            screen.gameVars[21] = 7;
            screen.loadBricks();
            assertEquals(10, screen.gameVars[25]);
            assertEquals(7 + 96, screen.angleTable[31]);
            assertEquals(21, screen.angleTable[1]);
            screen.gameVars[21] = 8;
            screen.loadBricks();
            assertEquals(50, screen.gameVars[25]);
            assertEquals(6 + 32, screen.angleTable[0]);

            // The 80 cells of the ten-by-eight grid are cleared, and so are the counters
            // breakBrick touches, so each result below starts from zero.
            screen.fillArray(screen.angleTable, 0, 80, 0);
            screen.posCount = 0;
            screen.posIndex = 0;
            screen.score = 0;
            screen.gameVars[15] = 0;
            screen.gameVars[25] = 10;
            screen.angleTable[5] = 6 + 32;
            // A cell of 6 + 32 takes two hits. The first hit removes the 32 and leaves the count
            // at 10; the second clears the cell and lowers the count to 9.
            screen.breakBrick(5);
            assertEquals(6, screen.angleTable[5]);
            assertEquals(10, screen.gameVars[25]);
            screen.breakBrick(5);
            assertEquals(0, screen.angleTable[5]);
            assertEquals(9, screen.gameVars[25]);
            // type 8 in row 4, column 4 takes its neighbours; type 7 is not counted; 46 is no neighbour
            int[] cells = {44, 33, 55, 43, 46};
            int[] types = {8, 1, 2, 7, 1};
            for (int i = 0; i < cells.length; i++) {
                screen.angleTable[cells[i]] = types[i];
            }
            // The count drops from 9 to 6. The type 8 brick and its diagonal neighbours 33 and 55
            // (44 minus and plus 11 on a ten-column row) are counted. Cell 43 is cleared without
            // being counted, and 46, two columns away, stays.
            screen.breakBrick(44);
            assertArrayEquals(new int[] {0, 0, 0, 0, 1}, new int[] {screen.angleTable[44], screen.angleTable[33],
                    screen.angleTable[55], screen.angleTable[43], screen.angleTable[46]});
            assertEquals(6, screen.gameVars[25]);
            assertEquals(5, screen.score);
            screen.setState(2);
        });
    }

    @Test
    public void initGameSetsTheRoundFromTitleDataByCharacterAndArmsTheBonus() throws Exception {
        Emu.frozen(() -> {
            screen.gameData[7] = 2;
            screen.gameData[10] = 18500;
            screen.gameData[1] = 40;
            screen.gameMode = 1;
            screen.character = 3;
            screen.initGame();
            // characterParams is read in rows of nine, indexed by character + 9 × row. So
            // character 3 in row 8 reads index 75, and character 8 in rows 1 and 2 reads 17 and
            // 26.
            assertEquals(screen.characterParams[3 + 72], screen.gameVars[12]);
            assertEquals(0, screen.gameVars[19]);
            assertEquals(1, screen.bonusState);
            // With the bonus armed, the running total drops by 1000, from 18500 to 17500.
            // bestScore is taken from gameData[1], the best score of mode 1.
            assertEquals(17500, screen.gameData[10]);
            assertEquals(40, screen.bestScore);
            screen.character = 8;
            // With character 8 the bonus stays unarmed and gameVars[19] becomes 1.
            screen.initGame();
            assertEquals(1, screen.gameVars[19]);
            assertEquals(0, screen.bonusState);
            screen.gameMode = 2;
            screen.initGame();
            assertEquals(screen.characterParams[8 + 18], screen.gameVars[5]);
            assertEquals(-screen.characterParams[8 + 9], screen.gameVars[1]);
            screen.setState(2);
        });
    }

    @Test
    public void rotatePointTurnsAndScalesAroundThePivotAndDistanceIsApproximated() throws Exception {
        Emu.frozen(() -> {
            screen.pivotX = 0;
            screen.pivotY = 0;
            screen.gameVars[3] = 10;
            // gameVars[3] scales the result, with 10 meaning unchanged. (10, 0) turned 90 degrees
            // about the origin gives (0, 10), and a scale of 20 doubles it to (0, 20).
            screen.rotatePoint(10, 0, 90);
            assertArrayEquals(new int[] {0, 10}, new int[] {screen.rotatedX, screen.rotatedY});
            screen.gameVars[3] = 20;
            screen.rotatePoint(10, 0, 90);
            assertArrayEquals(new int[] {0, 20}, new int[] {screen.rotatedX, screen.rotatedY});
            screen.pivotX = 5;
            screen.pivotY = 5;
            screen.gameVars[3] = 10;
            // (15, 5) lies 10 to the right of the pivot (5, 5), so a half turn puts it 10 to the
            // left, at (-5, 5).
            screen.rotatePoint(15, 5, 180);
            assertArrayEquals(new int[] {-5, 5}, new int[] {screen.rotatedX, screen.rotatedY});
            // The approximation overshoots the true 50 for a 30-40 vector but is exact along an
            // axis and for equal points.
            assertEquals(51, screen.approxDistance(0, 0, 30, 40));
            assertEquals(10, screen.approxDistance(0, 0, -10, 0));
            assertEquals(0, screen.approxDistance(5, 5, 5, 5));
            // The pivot goes back to the screen centre so later drawing is not shifted.
            screen.pivotX = screen.screenWidth / 2;
            screen.pivotY = screen.screenHeight / 2;
        });
    }

    @Test
    public void updateSkipsDrawingFramesByTheSpeedSetting() throws Exception {
        Emu.frozen(() -> {
            screen.setState(2);
            int[] skipped = new int[3];
            for (int speed = 0; speed < 3; speed++) {
                screen.gameData[9] = speed;
                // Resetting stateTick and skipFrame gives each speed the same starting phase.
                screen.stateTick = 0;
                screen.skipFrame = false;
                int before = screen.frameCount;
                for (int frame = 0; frame < 6; frame++) {
                    screen.update();
                }
                skipped[speed] = screen.frameCount - before;
            }
            // Over six updates frameCount does not move at speed 0, moves 3 times at speed 1 and 2
            // times at speed 2.
            assertArrayEquals(new int[] {0, 3, 2}, skipped);
        });
    }
}
