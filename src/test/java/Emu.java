import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real Midlet in MicroEmulator's headless host, once per test JVM, and drives the
 * GameScreen it creates with the key codes keyPressed takes.
 */
final class Emu {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = '5', UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6';
    static Midlet midlet;
    static GameScreen screen;
    /** The states the start went through, in order, and the state a key with no language left. */
    static final List<Integer> startStates = new ArrayList<>();
    static int stateAfterUnknownLanguageKey;

    static synchronized GameScreen start() throws Exception {
        if (screen != null) {
            return screen;
        }
        new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Midlet",
                "--propertiesjad", "game.jad"})).start();
        until(() -> MIDletBridge.getCurrentMIDlet() instanceof Midlet, 30000);
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        Field canvas = Midlet.class.getDeclaredField("canvas");
        canvas.setAccessible(true);
        long end = System.currentTimeMillis() + 60000;
        while (screen == null || screen.gameState != 12) {
            assertTrue("the start stalled in state " + (screen == null ? "none" : screen.gameState),
                    System.currentTimeMillis() < end);
            screen = (GameScreen) canvas.get(midlet);
            if (screen != null && screen.gameState != -999 && (startStates.isEmpty() || last() != screen.gameState)) {
                startStates.add(screen.gameState);
                if (screen.gameState == 999) {
                    screen.keyPressed('3');
                    stateAfterUnknownLanguageKey = screen.gameState;
                    screen.keyPressed('1');
                } else if (screen.gameState == 19) {
                    press(LEFT_SOFT);
                }
            }
            Thread.sleep(5);
        }
        return screen;
    }

    private static int last() {
        return startStates.get(startStates.size() - 1);
    }

    static void until(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Presses a key and waits until the game loop has taken it and run one more frame. */
    static void press(int key) throws InterruptedException {
        screen.keyPressed(key);
        until(() -> screen.keyWriteIndex == screen.keyReadIndex, 5000);
        Thread.sleep(300);
    }

    /** Moves down a menu by entry rows and selects, waiting for the screen it opens. */
    static void open(int entry, int state) throws InterruptedException {
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
        awaitState(state);
    }

    static void awaitState(int state) throws InterruptedException {
        until(() -> screen.gameState == state, 20000);
    }

    /** Runs the body while the game loop sleeps, as it does while the screen is hidden. */
    static void frozen(Runnable body) throws InterruptedException {
        screen.paused = true;
        Thread.sleep(500);
        try {
            body.run();
        } finally {
            screen.paused = false;
        }
    }

    /** Goes to the main menu from wherever the last test left the game. */
    static void mainMenu() throws InterruptedException {
        frozen(() -> {
            screen.selection = 0;
            screen.setState(2);
        });
    }
}
