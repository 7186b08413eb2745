/*
 * Runs a MIDP game canvas for seven small game modes. The constructor starts a thread that builds
 * two full-screen images, loads assets and saved data, then loops: it calls update and drains a
 * 10-slot key ring that keyPressed fills on the event thread. gameState chooses how processCommand
 * handles keys and what update does each tick, and setState keeps an 8-entry history so a negative
 * argument returns to an earlier screen. The modes share gameVars, objectTable, posXTable,
 * posYTable and angleTable as scratch storage; each mode gives them its own layout, set by
 * selectGame for the preview and by initGame and startRound for play. paintScreen draws a state's
 * static scene and copies it to the back buffer, drawScreen redraws the moving parts over that
 * copy every frame, and paint shows bufferImage.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: runs the game loop, queues key input and dispatches each
// queued key according to the current game state.
public class GameScreen extends BaseScreen {

    /**
     * Set when the left soft key (-6) reaches keyPressed.
     */
    public boolean leftSoftPressed;
    /**
     * Holds the raw code of the latest key press, stored before any translation or state
     * filtering; -99 until the first press.
     */
    public int lastKeyCode = -99;
    /**
     * Inset in pixels of the loading bar from the screen edges, shared by the loader in update and
     * the 998 screen in paint.
     */
    public int barMargin = 19;
    public int cursor;
    /**
     * currentKey holds the translated key being handled: -1 up, -2 down, -3 left, -4 right, -5
     * fire, -6 and -7 the soft keys. playedIndex is the next slot of the playedCharacters ring.
     * maxVisibleRows is set once in run and capped at 2.
     */
    public int currentKey, playedIndex, maxVisibleRows;
    /**
     * A centred play area at most 120 by 120 pixels, set up in run; boxRight and boxBottom are
     * inclusive edges, so boxRight - boxLeft is boxWidth - 1.
     */
    public int boxWidth, boxHeight, boxLeft, boxRight, boxTop, boxBottom;
    /**
     * bufferImage is the frame that paint shows; update and paintScreen draw into it through
     * graphics.
     */
    public Image bufferImage, logoImage;
    /**
     * Filled by readClock; run reads index 0 as the hour and index 1 as the minute.
     */
    public int[] startClock = new int[4];
    /**
     * pendingState is the state entered when the unlock popup (state 19) is closed; unlockedIndex
     * is the bit of gameData[7] that setState(19) sets.
     */
    public int startHour, startMinute, pendingState, unlockedIndex;
    /**
     * selection is the highlighted row or slot of the current menu, frameBase is character times
     * 25, and gameMode is 0 to 6; subState means something different in each mode.
     */
    public int selection, frameBase, gameMode, subState;
    /**
     * Scratch values that update reuses in every mode and state; nothing in them is meant to
     * survive from one tick to the next except drawProgress, which counts loader steps.
     */
    public int drawProgress, coordX, coordY, index, value, temp, flag;
    /**
     * bonusState 1 lets one bonus item (id 104) spawn, which resets it to 0; hitTarget sets 2 when
     * that item is collected, and state 20 then unlocks character 6. popupOffset and popupTimer
     * animate the unlock popup.
     */
    public int bonusState, introTicks, score, bestScore, popupOffset, popupTimer;
    /**
     * skipFrame is true after update skipped drawing a frame; newRecord is set in state 7 when the
     * game's best beat the stored score.
     */
    public boolean skipFrame, newRecord;
    /**
     * bestCombo is the longest comboStreak seen; lastHitType is the target type that later hits
     * are compared with, -1 at round start.
     */
    public int bestCombo, lastHitType;
    /**
     * total is the sum of the seven stored best scores, computed on the high score screen; colX,
     * rowY and stripX are loop positions of the tiling helpers.
     */
    public int total, colX, rowY, stripX;

    public GameScreen(Midlet midlet) {
        // The constructor only stores references and starts the thread; all sizes and images are
        // set up in run once the canvas reports its size.
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        this.random = new Random();
        this.ownerClass = this.getClass();
        // gameThread is a field of the base class; the null check keeps a second loop from
        // starting when one already exists.
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    public void showNotify() {
        // Only the first show after a hide does anything, because hideNotify is what sets paused.
        if (this.paused) {
            // Both ring indices go to 0, so keys queued before the hide are dropped rather than
            // replayed.
            this.keyWriteIndex = 0;
            this.keyReadIndex = 0;
            // A game in progress (state 5) comes back into the pause menu (state 13) instead of
            // resuming at once.
            if (this.gameState == 5) {
                this.selection = 0;
                this.setState(13);
            } else {
                if (this.gameState == 1) {
                    // The title screen restarts its tune, since hideNotify stopped the music.
                    this.queueMusic(9);
                }

                this.repaint();
                this.serviceRepaints();
            }

            if (this.paused) {
                this.paused = false;
            }
        }

    }


    /**
     * The guard stops repeated hide events from calling stopMusic more than once.
     */
    public void hideNotify() {
        if (!this.paused) {
            // While paused the run loop only calls checkResume and sleeps 200 ms, so no update,
            // key handling or drawing happens until showNotify clears the flag.
            this.paused = true;
            this.stopMusic();
        }


    }

    private void exitApp() {

        // Used only by the exit confirmation (state 25); the MIDlet is told it is destroyed
        // without any further saving here.
        this.midlet.notifyDestroyed();
    }

    /**
     * With two or more language files the language menu (state 999) waits for a key that picks
     * one; then the sprites are loaded.
     */
    public void loadAssets() {
        // detectLanguages sets langCount, which decides whether the language menu is needed.
        this.detectLanguages();
        if (this.langCount > 1) {
            this.gameState = 999;
            this.repaint();
            // Busy-waits in 100 ms steps on the game thread; selectLanguageByKey, running on the
            // event thread, leaves the loop by setting gameState to 998.
            while (this.gameState == 999) {
                this.sleepMillis(100);
            }
        }

        // Runs after the wait, so resources load with the language that was chosen; paint shows
        // the 998 loading screen meanwhile.
        this.initResources(this.screenWidth, this.screenHeight);
    }

    // Turning the sound off stops the music that plays.
    public void setOption(int sound) {
        // A non-zero value leaves playback alone; nothing here starts music.
        if (sound == 0) {
            this.stopMusic();
        }
    }

    public void run() {
        // Reading the size here, on the game thread, means every layout field below comes from the
        // canvas as shown.
        this.screenHeight = this.getHeight();
        this.screenWidth = this.getWidth();
        // bufferImage receives every frame and is what paint shows; backBufferImage keeps the
        // static background that drawBackground copies in, so drawScreen can start each frame from
        // it.
        this.bufferImage = Image.createImage(this.screenWidth, this.screenHeight);
        this.graphics = this.bufferImage.getGraphics();
        this.backBufferImage = Image.createImage(this.screenWidth, this.screenHeight);
        this.offscreenGraphics = this.backBufferImage.getGraphics();
        // pivotX and pivotY are the screen centre and anchor most layout.
        this.pivotX = this.screenWidth / 2;
        this.pivotY = this.screenHeight / 2;
        // Example: a 176 by 208 screen gives boxLeft 28, boxRight 147, boxTop 44 and boxBottom
        // 163; a screen narrower than 120 gets a box as wide as itself.
        this.boxWidth = this.minValue(this.screenWidth, 120);
        this.boxHeight = this.minValue(this.screenHeight, 120);
        this.boxLeft = this.pivotX - this.boxWidth / 2;
        this.boxRight = this.boxLeft + this.boxWidth - 1;
        this.boxTop = this.pivotY - this.boxHeight / 2;
        this.boxBottom = this.boxTop + this.boxHeight - 1;
        // Rows are counted in 6-pixel steps after an 8-pixel margin, less padX, then capped at 2.
        this.maxVisibleRows = (this.screenHeight - 8) / 6 - this.padX + 1;
        if (this.maxVisibleRows > 2) {
            this.maxVisibleRows = 2;
        }

        // The logo is drawn by the loader in update and by the 998 screen in paint.
        this.logoImage = this.loadImage("/com2us.png");
        // Blocks until a language is picked when more than one is available.
        this.loadAssets();
        this.setSoftKeys(-1, -1);
        this.loopIndex = 0;

        // Fills all 10 playedCharacters slots with 7, the value state 4 treats as an empty slot.
        while (this.loopIndex < 10) {
            this.playedCharacters[this.loopIndex] = 7;
            ++this.loopIndex;
        }

        this.playedIndex = 0;
        // objectTable is only borrowed here as the clock buffer; setState(1) clears it before the
        // title uses it.
        this.readClock(this.objectTable);
        // Seeds the generator from the clock's minute and second fields.
        this.random.setSeed(this.objectTable[1] + this.objectTable[2]);
        this.selection = 0;
        // Saved data replaces gameData before any unlock bit, option or best score is read below.
        this.loadRecord(this.gameData, this.gameData.length, "c2sgp");
        // Only when bit 0x10 of gameData[7] is clear is the clock read again; it unlocks
        // character 4 only at hour 4 or 16 with a minute field from 30 to 55.
        if ((this.gameData[7] & 0x10) == 0) {
            this.readClock(this.startClock);
            this.startHour = this.startClock[0];
            this.startMinute = this.startClock[1];
            if ((this.startClock[0] == 4 || this.startClock[0] == 16) && this.startClock[1] >= 30 && this.startClock[1] <= 55) {
                // pendingState 0 makes the popup return to the loader state when it is closed.
                this.pendingState = 0;
                this.unlockedIndex = 4;
                this.setState(19);
            }
        }

        // setState(0) is skipped only when the unlock popup set unlockedIndex to 4.
        if (this.unlockedIndex != 4) {
            this.setState(0);
        }

        // The outer loop with its catch swallows any exception thrown during a frame and re-enters
        // the inner loop, so the game thread keeps running.
        while (true) {
            try {
                while (true) {
                    // checkResume is called on every pass, paused or not.
                    this.checkResume();
                    if (this.paused) {
                        this.sleepMillis(200);
                    } else {
                        // update advances the current state by one tick and usually draws the
                        // frame; keys are handled after it.
                        this.update();

                        // Drains every key queued since the last frame; keyReadIndex wraps at 10 to
                        // match the ring size used by keyPressed.
                        while (this.keyReadIndex != this.keyWriteIndex) {
                            this.currentKey = this.keyBuffer[this.keyReadIndex++];
                            this.processCommand();
                            // The wrap check comes after the read, so keyReadIndex is always between 0
                            // and 9 when it indexes keyBuffer.
                            if (this.keyReadIndex >= this.keyBuffer.length) {
                                this.keyReadIndex = 0;
                            }
                        }

                        // frame delay depends on the speed setting; lower settings fall through to longer waits
                        switch (gameData[9]) {

                        // Example: setting 0 sleeps 50 + 47 + 45 = 142 ms and then yields, setting
                        // 1 sleeps 92 ms, setting 2 sleeps 45 ms, and any other value only yields.
                        case 0:
                            this.sleepMillis(50);
                        case 1:
                            this.sleepMillis(47);

                        case 2:
                            this.sleepMillis(45);
                        default:
                            try {
                                Thread.yield();
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public void keyPressed(int keyCode) {
        // Stored before the state checks, so it changes even on the language menu and the loading
        // screen.
        this.lastKeyCode = keyCode;
        if (this.gameState == 999) {
            // On the language menu keys bypass the ring and are handled at once on the event
            // thread.
            this.selectLanguageByKey(keyCode);
        } else if (this.gameState != 998) {
            // Digit keys, '*', '#' and the soft keys -6/-7 keep their raw code; any
            // other key is replaced by its game action when it has one, so arrow keys and the
            // 2/4/6/8/5 keypad digits reach the same cases.
            if ((keyCode < KEY_NUM0 || keyCode > KEY_NUM9) && keyCode != KEY_STAR && keyCode != KEY_POUND && keyCode != -6 && keyCode != -7) {
                keyCode = this.getGameAction(keyCode) != 0 ? this.getGameAction(keyCode) : keyCode;
            }

            // Translation to the internal codes -1 to -7, so processCommand never sees platform
            // key codes.
            switch(keyCode) {
            case -7:
                this.currentKey = -7;
                break;
            case -6:
                this.leftSoftPressed = true;
                this.currentKey = -6;
                break;
            case UP:
            case KEY_NUM2:
                this.currentKey = -1;
                break;
            case LEFT:
            case KEY_NUM4:
                this.currentKey = -3;
                break;
            case RIGHT:
            case KEY_NUM6:
                this.currentKey = -4;
                break;
            case DOWN:
            case KEY_NUM8:
                this.currentKey = -2;
                break;
            case FIRE:
            case KEY_NUM5:
                this.currentKey = -5;
                break;
            default:
                // Unmatched keys are dropped, except on the title screen, where the key is queued
                // with whatever currentKey last held; state 1 reacts to any key without reading
                // its value.
                if (this.gameState != 1) {
                    return;
                }
            }

            // ring buffer of 10 keys; the key is dropped when the buffer is full
            int next = this.keyWriteIndex + 1;
            if (next >= this.keyBuffer.length) {
                next = 0;
            }

            // The slot is written before keyWriteIndex moves on, so the game thread never reads it unset.
            // When full, the new key is dropped; queued keys are kept.
            if (next != this.keyReadIndex) {
                this.keyBuffer[this.keyWriteIndex] = this.currentKey;
                this.keyWriteIndex = next;
            }
        }

    }



    /**
     * Acts on one queued key (currentKey) for the current gameState; it runs on the game thread
     * from the drain loop in run, so it may call setState and paintScreen directly.
     */
    public void processCommand() {
        switch (this.gameState) {
        case 0:
            // Any key skips the loader and goes to the sound question (state 12).
            this.setState(12);
            break;
        case 1:
            // Any key on the title screen plays sound 5 and opens the main menu.
            this.stopMusic();
            this.queueMusic(5);
            this.setState(2);
            break;
        case 2:
        case 13:
            // States 2 (main menu) and 13 (pause menu) share six rows; only the pause menu reacts
            // to -7, which resumes play.
            switch (this.currentKey) {
            case -7:
                if (this.gameState == 13) {
                    this.setState(5);
                }
                break;
            case -6:
            case -5:
                this.queueMusic(5);
                // Row actions: 0 mode select (or resume in 13), 1 high scores, 2 options, 3 help,
                // 4 about, 5 exit confirmation 25 (or leave-game confirmation 26 in 13).
                switch (this.selection) {
                case 0:
                    if (this.gameState == 13) {
                        this.setState(5);
                    } else {
                        this.setState(3);
                    }

                    return;
                case 1:
                    this.setState(11);
                    return;
                case 2:
                    this.setState(9);
                    return;
                case 3:
                    this.setState(8);
                    return;
                case 4:
                    this.setState(10);
                    return;
                case 5:
                    if (this.gameState == 13) {
                        this.setState(26);
                    } else {
                        this.setState(25);
                    }
                }

                return;
            case -2:
                ++this.selection;
                if (this.selection >= 6) {
                    this.selection = 0;
                }

                // -2 hides the selection arrow: update raises cursorPos by one per tick in states
                // 2, 9 and 13, and the arrow is drawn only from 0, so it reappears two ticks
                // later.
                this.cursorPos = -2;
                return;
            case -1:
                --this.selection;
                if (this.selection < 0) {
                    this.selection = 5;
                }

                this.cursorPos = -2;
                return;
            default:
                break;
            }
            break;
        case 3:
            switch (this.currentKey) {
            case -7:
                // selection 0 puts the main menu cursor back on its first row.
                this.selection = 0;
                this.setState(2);
                break;
            case -6:
            case -5:
                this.queueMusic(5);
                this.setState(4);
                break;
            // Right and left wrap over posCount entries and reload the stage preview; state 4
            // moves the same way without reloading.
            case -4:
                ++this.selection;
                if (this.selection >= this.posCount) {
                    this.selection = 0;
                }

                this.stateTick = 0;
                // selectGame sets gameMode from objectTable[selection] and resets that mode's
                // preview values.
                this.selectGame();
                break;
            case -3:
                --this.selection;
                if (this.selection < 0) {
                    this.selection = this.posCount - 1;
                }

                this.stateTick = 0;
                this.selectGame();
            }
            break;
        case 4:
            switch (this.currentKey) {
            case -7:
                this.setState(3);
                break;
            case -6:
            case -5:
                // objectTable holds the nine character ids that setState(4) wrote, so selection
                // indexes it directly.
                this.character = this.objectTable[this.selection];
                // A character can be picked only when its bit in gameData[7] is set, and
                // frameBase is character times 25, so character 3 gives 75.
                if ((this.gameData[7] & 1 << this.character) != 0) {
                    this.frameBase = this.character * 25;
                    // initGame runs before setState(5) so the round is built before the first play
                    // tick.
                    this.initGame();
                    this.setState(5);
                    // Played characters are logged in the 10-slot playedCharacters only when bit 4
                    // is clear and bit 128 is set; once no slot still holds 7, the prompt in state
                    // 19 is shown with state 5 pending.
                    if ((this.gameData[7] & 4) == 0 && (this.gameData[7] & 128) != 0) {
                        this.playedCharacters[this.playedIndex] = this.character;
                        ++this.playedIndex;
                        if (this.playedIndex >= 10) {
                            this.playedIndex = 0;
                        }

                        this.loopIndex = 0;

                        while (this.loopIndex < 10 && this.playedCharacters[this.loopIndex] != 7) {
                            ++this.loopIndex;
                        }

                        if (this.loopIndex >= 10) {
                            this.pendingState = 5;
                            this.unlockedIndex = 2;
                            this.setState(19);
                        }
                    }
                } else {
                    // A locked character only gets sound -1; the screen and selection stay as they
                    // are.
                    this.queueMusic(-1);
                }
                break;
            case -4:
                ++this.selection;
                if (this.selection >= this.posCount) {
                    this.selection = 0;
                }

                this.stateTick = 0;
                break;
            case -3:
                --this.selection;
                if (this.selection < 0) {
                    this.selection = this.posCount - 1;
                }

                this.stateTick = 0;
            }
            break;
        case 5:
            switch (this.currentKey) {
            case -6:
                // Left soft key pauses: the pause menu opens with its first row selected.
                this.selection = 0;
                this.setState(13);
                break;
            case -5:
                // Fire is the only action key during play; what it does depends on gameMode.
                switch (this.gameMode) {
                case 0:
                    // While gameVars[10] is 0 or less, it is set to 1 and gameVars[9] goes up by one.
                    if (this.gameVars[10] <= 0) {
                        this.queueMusic(21);
                        this.gameVars[10] = 1;
                        // gameVars[9] counts accepted presses; update reads it when the height
                        // target is reached.
                        ++this.gameVars[9];
                    }
                    break;
                case 1:
                    // Triggers only when playerY equals gameVars[10] times 4; for example gameVars[10] =
                    // 3 needs playerY 12.
                    if (this.playerY == this.gameVars[10] << 2) {
                        // gameVars[12] is the character's jump speed from startRound; playerY is
                        // lowered by it at once so the next update sees the player in the air and
                        // applies gravity.
                        this.gameVars[11] = this.gameVars[12];
                        this.gameVars[8] = 0;
                        this.gameVars[9] = 0;
                        this.playerY -= this.gameVars[11];
                        this.queueMusic(12);
                    }
                    break;
                case 2:
                    // loopIndex is reused here as a scratch value, gameVars[6] times 4.
                    this.loopIndex = this.gameVars[6] << 2;
                    // With playerY below that target, the action still goes through by spending 2
                    // from gameVars[4].
                    if (this.playerY == this.loopIndex || this.gameVars[4] >= 2) {
                        if (this.playerY < this.loopIndex) {
                            this.gameVars[4] -= 2;
                        }

                        // gameVars[1] holds the negated jump speed from startRound, so playerY,
                        // kept at 4x scale with larger values lower, moves upward; gameVars[2]
                        // counts jumps made before landing.
                        this.gameVars[0] = this.gameVars[1];
                        this.playerY += this.gameVars[0];
                        ++this.gameVars[2];
                        this.queueMusic(16);
                    }
                    break;
                case 3:
                    // gameVars[26] is the serve countdown; fire ends it and drops the player to
                    // the bottom line, otherwise fire reverses the direction in gameVars[0].
                    if (this.gameVars[26] > 0) {
                        this.gameVars[26] = 0;
                        this.playerY = this.boxBottom - 16;
                    } else {
                        this.gameVars[0] = this.gameVars[0] == 0 ? 1 : 0;
                    }
                    break;
                case 4:
                    // gameVars[5] is the walking direction of mode 4; update moves left while it
                    // is 0.
                    this.gameVars[5] = this.gameVars[5] == 0 ? 1 : 0;
                    break;
                case 5:
                    // gameVars[0] is the steering direction of mode 5; update pushes left while it
                    // is 0.
                    this.gameVars[0] = this.gameVars[0] == 0 ? 1 : 0;
                    break;
                // Adding 128 - gameVars[3] to the 0 to 127 angle equals subtracting gameVars[3],
                // so each press reverses the turn; with gameVars[3] = 8 the rate swaps between 8
                // and 120.
                case 6:
                    // Values below 64 are replaced by 128 minus gameVars[3]; otherwise by gameVars[3].
                    this.gameVars[1] = this.gameVars[1] < 64 ? 128 - this.gameVars[3] : this.gameVars[3];
                    break;
                default:
                    break;
                }
            }
            break;
        case 6:
        case 7:
            // Any key once stateTick is at least 4 moves stateTick to 100.
            if (this.stateTick >= 4) {
                this.stateTick = 100;
            }
            break;
        case 8:
            switch (this.currentKey) {
            case -7:
            case -5:
                // Looks at the newest entry of the 8-entry stateHistory ring; adding 8 before the
                // modulo keeps the index at 0 or above when historyIndex is 0.
                if (this.stateHistory[(this.historyIndex + 8 - 1) % 8] == 2 || this.gameState == 13) {
                    // selection 3 puts the cursor back on the help row when returning to the main
                    // menu.
                    this.selection = 3;
                }

                this.setState(-1);
                break;
            case -2:
                // Moves one step down only while the new offset stays below menuLines.
                if (this.menuSel + this.linesPerPage < this.menuLines) {
                    this.menuSel += this.linesPerPage;
                }
                break;
            case -1:
                // menuSel moves back a page only while above 0; it moves in whole pages from 0, so
                // it cannot go negative.
                if (this.menuSel > 0) {
                    this.menuSel -= this.linesPerPage;
                }
            }
            break;
        case 9:
            switch (this.currentKey) {
            case -7:
                // Leaving the options saves them; selection 2 restores the options row of the
                // menu.
                this.saveSettings();
                this.selection = 2;
                this.setState(-1);
                break;
            case -6:
            case -5:
                this.cursorPos = -2;
                if (this.selection != 0) {
                    // Row 0 plays its own sound after the toggle, so the shared sound is skipped
                    // for it.
                    this.queueMusic(5);
                }

                switch (this.selection) {
                case 0:
                    // Toggles gameData[8] between 0 and 1.
                    this.gameData[8] = (this.gameData[8] + 1) % 2;
                    this.setOption(this.gameData[8]);
                    this.queueMusic(5);
                    break;
                case 1:
                    // The speed setting cycles 0, 1, 2; run picks the frame delay from it and
                    // update draws one frame in gameData[9] + 1.
                    this.gameData[9] = (this.gameData[9] + 1) % 3;
                    break;
                case 2:
                    // Row 2 opens the reset confirmation (state 15).
                    this.setState(15);
                }
                break;
            case -1:
                // Opened from the pause menu, only row 0 (sound) is offered, so up and down keep
                // selection at 0; drawScreen shows just that row in the same case.
                if (this.stateHistory[(this.historyIndex + 8 - 1) % 8] == 13) {
                    this.selection = 0;
                } else {
                    --this.selection;
                    if (this.selection < 0) {
                        this.selection = 2;
                    }
                }

                this.cursorPos = -2;
                break;
            case -2:
                if (this.stateHistory[(this.historyIndex + 8 - 1) % 8] == 13) {
                    this.selection = 0;
                } else {
                    ++this.selection;
                    if (this.selection >= 3) {
                        this.selection = 0;
                    }
                }

                this.cursorPos = -2;
            }
            break;
        case 10:
            switch (this.currentKey) {
            case -7:
            case -5:
                // Both keys go back to whichever screen opened the about screen.
                this.setState(-1);
            }
            break;
        case 11:
            switch (this.currentKey) {
            case -7:
            case -5:
                // selection 1 puts the cursor back on the high score row.
                this.selection = 1;
                // Goes straight back when opened from play or when bit 0 of gameData[7] is set;
                // otherwise it passes through the prompt in state 19 with state 2 pending.
                if (this.stateHistory[(this.historyIndex + 8 - 1) % 8] == 13 || (this.gameData[7] & 1) != 0) {
                    this.setState(-1);
                } else {
                    this.pendingState = 2;
                    // setState(19) sets bit 1 << unlockedIndex, so closing this screen the first
                    // time sets bit 0 and later visits skip the popup.
                    this.unlockedIndex = 0;
                    this.setState(19);
                }
            }
            break;
        case 12:
            switch (this.currentKey) {
            case -7:
                // Right soft key means sound off, left soft key or fire means sound on; either way
                // the title follows.
                this.gameData[8] = 0;
                this.setState(1);
                break;
            case -6:
            case -5:
                this.gameData[8] = 1;
                this.setState(1);
            }
            break;
        case 14:
            // State 14 follows the result screen: right soft goes back to mode select, left soft
            // replays the same mode and character.
            switch (this.currentKey) {
            case -7:
                this.setState(3);
                break;
            case -6:
                this.initGame();
                this.setState(5);
            }
            break;
        case 15:
            switch (this.currentKey) {
            case -7:
                this.setState(-1);
                this.selection = 2;
                break;
            case -6:
                // resetGame runs before the title is shown again.
                this.resetGame();
                this.setState(1);
            }
            break;
        case 19:
            switch (this.currentKey) {
            case -6:
            case -5:
                // Only left soft or fire close the popup, which then goes to pendingState.
                this.setState(this.pendingState);
            }
            break;
        case 25:
        case 26:
            switch (this.currentKey) {
            case -7:
                // -7 returns to the menu that opened the confirmation with the cursor on its last
                // row.
                this.setState(-1);
                this.selection = 5;
                break;
            case -6:
                if (this.gameState == 25) {
                    // Only the exit confirmation quits the application.
                    this.exitApp();
                    return;
                }

                // The leave-game confirmation drops the round and returns to the main menu.
                this.selection = 0;
                this.setState(2);
            }
            break;
        default:
            break;
        }
    }

	public void update() {
		// stateTick wraps from 1000 back to 100, not 0, so checks such as stateTick == 5 or
		// stateTick < 10 that mark the start of a screen do not fire again later.
		if (musicTimeout > 0) { musicTimeout--; } stateTick++; if (stateTick >= 1000) { stateTick = 100; }
		switch (gameState) {
			case 0: // Initial loader
				// The loader ends once the bar is full and loadProgress has reached 99.
				if (drawProgress >= 206 && loadProgress == 99) {
					setState(12);
				} else {
					// This loop holds the game thread, drawing a step and sleeping 50 ms each
					// pass, about 10 seconds for 207 steps; keys are not handled meanwhile. Once
					// drawProgress is past 206 the loop is skipped and later ticks only wait for
					// loadProgress.
					while (drawProgress <= 206) {
						graphics.setColor(0xffffff);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						graphics.drawImage(logoImage, pivotX, pivotY, Graphics.HCENTER | Graphics.VCENTER);
						graphics.setColor(0x000000);
						graphics.drawString(strings[0], screenWidth / 10, screenHeight - largeFontHeight * 3 - 10, 0);
						
						graphics.setColor(0x775522);
						graphics.drawRect(barMargin - 2, screenHeight - barMargin * 2 - 1, screenWidth - barMargin * 2 + 2, barMargin / 2 + 2);
						graphics.setColor(0x000000);
						graphics.drawRect(barMargin - 1, screenHeight - barMargin * 2, screenWidth - barMargin * 2, barMargin / 2);
						graphics.setColor(0xff0000);
						// Fill width is drawProgress times 4 / 6; for example 150 gives 100 pixels
						// and 206 gives 137.
						graphics.fillRect(barMargin, screenHeight - barMargin * 2 + 1, (drawProgress << 2) / 6, (barMargin / 2) - 1);
						
						drawProgress++; sleepMillis(50); repaint();
					}
				}
				break;
			case 1:
				// Every other tick the time since the clock in posXTable is computed; setState(1)
				// stores that clock one minute back, so the title tune is queued almost at once
				// and then again every 12 seconds or so.
				if (stateTick % 2 == 0) {
					readClock(posYTable);
					// Borrowing handles clock rollover. With posYTable 10:05 and posXTable 09:58, the
					// seconds field becomes 65 and the minutes 9, so the elapsed time is 7
					// seconds.
					if (posYTable[2] < posXTable[2]) { posYTable[2] += 60; posYTable[1]--; }
					if (posYTable[1] < posXTable[1]) { posYTable[1] += 60; posYTable[0]--; }
					// Only minutes and seconds enter the count; the borrowed hour is not used.
					index = (posYTable[1] - posXTable[1]) * 60 + posYTable[2] - posXTable[2];
					if (index > 11) { queueMusic(9); readClock(posXTable); }
				}
				// objectTable[0] and [1] are the title character's offsets and objectTable[2] its
				// phase. setState(1) starts x at -1000, so the first tick wraps it to 80 and moves
				// to the next character. It walks left 4 pixels per tick, stops at the centre for
				// phases 1 to 10, then walks on until it passes -80.
				if (objectTable[2] == 0) {
					objectTable[0] -= 4; if (absValue(objectTable[0]) < 4) {objectTable[2] = 1;}
					if (objectTable[0] < -80) { objectTable[0] = 80; objectTable[1] = 36; character = (character+1) % 9; frameBase = character * 25; }
				} else {
					objectTable[2]++;
					if (objectTable[2] > 10) { objectTable[2] = 0; objectTable[0] -= 4; }
				}
				
				break;
	    	case 2: case 9: case 13:
	    		// cursorPos climbs to 3 and stops; the arrow in drawScreen shows once it reaches
	    		// 0.
	    		if (cursorPos < 3) { cursorPos++; }
				break;
	    	case 3:
	    		frameCount++; if (frameCount >= 1000) { frameCount = 0; }
	    		// Mode select shows a small preview of the chosen mode that plays itself, using
	    		// the same fields as the real mode.
	    		switch (gameMode) {
		    		case 0:
		    			// gameVars[5] is the vertical speed with upward positive and playerY the
		    			// height; above 120 the speed is halved each tick.
		    			if (playerY > 120 && gameVars[5] > 0) { gameVars[5] /= 2; } coordY = playerY;
		    			// The preview presses the button by itself when the player is near the
		    			// rope and the press counter is idle.
		    			if (gameVars[10] == 0 && coordY < 2) { gameVars[10] = 1; queueMusic(21); }
		    			index = gameVars[10];
		    			if (index > 0) {
		    				// At step 6 of the press counter, a player on or below the rope gets 3
		    				// plus one sixth of the depth; for example coordY -12 adds 5.
		    				if (index == 6 && coordY <= 0) { gameVars[5] += 3 + -coordY / 6; }
		    				index++;
		    				if (index > 10) { index = 0; }
		    				gameVars[10] = index;
		    			}
		    			// At or below the rope the rope acts as a spring. A falling player loses
		    			// one fifth of the depth in downward speed and a rising one gains one
		    			// sixteenth; above the rope gravity takes 4 per tick. Example: depth -20
		    			// and speed -8 give speed -4.
		    			if (coordY <= 0) {
		    				if (gameVars[5] < 0) { gameVars[5] -= coordY / 5; } else { gameVars[5] += -coordY / 16; }
		    				playerY += gameVars[5];
		    			} else {
		    				playerY += gameVars[5]; gameVars[5] -= 4;
		    			}
		    			break;
		    		case 1:
		    			index = gameVars[0]; value = gameVars[1]; temp = gameVars[4];
		    			// gameVars[0] is a phase out of 3600 advanced by speed gameVars[1]. After
		    			// the half-way point the speed grows by gameVars[4] up to 400; before it,
		    			// the speed drops by at most 60 while above 200. Example: phase 1000,
		    			// speed 240, gameVars[4] 32 give speed 208 and phase 1208.
		    			if (index > 1800) {
		    				if (value < 400) { value += temp; }
		    			} else {
		    				if (value > 200) { value -= minValue(temp, 60); }
		    			}
		    			index += value; coordY = playerY >> 2; flag = 0;
		    			// A completed cycle queues sound -1; crossing 1800 picks the next
		    			// acceleration between gameVars[6] and gameVars[7].
		    			if (index >= 3600) {
		    				queueMusic(-1);
		    			} else if (index >= 1800 && gameVars[0] < 1800) {
		    				temp = randomRange(gameVars[6], gameVars[7]);
		    			}
		    			index %= 3600;
						// The jump triggers when the phase crosses 2700, but only while the player
						// is standing on the ground (playerY equals gameVars[10] scaled by 4).
						if (index >= 2700 && gameVars[0] < 2700 && playerY == gameVars[10] << 2) {
							gameVars[11] = 12; gameVars[8] = 0; gameVars[9] = 0;
							playerY -= gameVars[11]; queueMusic(12);
						}
						// The ground is gameVars[10] at 4x scale. In the air gameVars[11] is the
						// upward speed and loses 4 per tick; landing snaps to the ground and
						// zeroes it. On the ground it climbs back by one per tick up to 8, which
						// drawScreen uses for the landing pose.
						coordY = gameVars[10] << 2;
		    			if (playerY < coordY) { // in mid-air
		    				gameVars[11] -= 4; gameVars[9]++; playerY -= gameVars[11];
		    				if (playerY >= coordY) { queueMusic(-1); playerY = coordY; gameVars[11] = 0; }
		    			} else if (gameVars[11] < 8)   { gameVars[11]++; }
		    			gameVars[0] = index; gameVars[1] = value; gameVars[4] = temp;
		    			break;
		    		case 2: {
		    		    // The preview jumps by itself once the other runner is closer than 30
		    		    // pixels, or 50 after a double jump; subState toggles on each double jump.
		    		    if (playerX > (posXTable[0] >> 2) - 30 - 20 * subState) {
		    		    	index = gameVars[6] << 2;
		    		    	// A second jump needs at least 2 energy and a falling player
		    		    	// (gameVars[0] at least 2); it costs 2 energy.
		    		    	if (playerY == index || (gameVars[4] >= 2 && gameVars[0] >= 2)) {
		    		    		if (playerY < index) { gameVars[4] -= 2; subState = subState ^ 1; }
		    				    gameVars[11] = 1;
		    				    gameVars[0] = -22; playerY += gameVars[0]; gameVars[2]++;
		    				    queueMusic(16);
		    		    	}
		    		    }
		    		    int groundY = gameVars[6] << 2;
		    			// Gravity adds 4 per tick. Landing adds gameVars[15], the runners passed
		    			// under while airborne, back to the energy and clears the jump state.
		    			if (playerY < groundY) { // in mid-air
		    				gameVars[0] += 4; playerY += gameVars[0]; gameVars[11]++;
		    				if (playerY >= groundY) {
		    					playerY = groundY; gameVars[4] += gameVars[15];
		    					gameVars[10] = 0; gameVars[0] = 0; gameVars[2] = 0; gameVars[15] = 0; gameVars[11] = 0;
		    				}
		    			} else {
		    				if (stateTick % 2 == 0) { queueMusic(-1); }
		    			}
		    			int startX = playerX;
		    			int startY = playerY >> 2;
		    			// The runner moves by gameVars[3] + posXTable[3] quarter pixels per tick;
		    			// -16 and -4 give 5 pixels to the left. temp keeps its old pixel x for the
		    			// passing test.
		    			temp = posXTable[0] >> 2; posXTable[0] += gameVars[3] + posXTable[3]; coordX = posXTable[0] >> 2;
						// Types below 50 get vertical motion with posXTable[7] as speed and
						// posXTable[8] as gravity, stopping at the ground; the preview sets both
						// to 0.
						if (posXTable[5] < 50) {
							posXTable[1] += posXTable[7];
							if (posXTable[1] >= gameVars[6] << 2) {
								posXTable[1] = gameVars[6] << 2;
								posXTable[7] = 0;
							} else {
								posXTable[7] += posXTable[8];
							}
						}
						coordY = posXTable[1] >> 2;
						// Landing on the runner needs under 6 pixels apart horizontally and 12
						// vertically, a falling player, and feet above the runner before the move.
						// The new playerY mirrors the player about coordY - 12: coordY 100 and
						// startY 92 give 84, stored as 336.
						if (absValue(startX - coordX) < 6
						&& absValue(startY - coordY) < 12
						&& gameVars[0] > 0
						&& startY - (gameVars[0] >> 2) < coordY) {
							gameVars[0] = -14; playerY = 2 * (coordY - 12) - startY << 2;
							queueMusic(-1); // bouncing on top
						}
		    			// The runner crossed the player's x this tick: gameVars[8] counts passes
		    			// and gameVars[15] those passed while the player was above it.
		    			if (coordX <= startX && temp > startX) {
							gameVars[8] += 1; if (startY < coordY) { gameVars[15] += 1; }
		    			}
		    			// A runner past the left edge re-enters at boxRight.
		    			if (coordX < boxLeft) { posXTable[0] = boxRight << 2; }
		    			break;
		    		}
		    		case 3:
		    			// Sound -1 is queued every other tick during this preview.
		    			if (stateTick % 2 == 0) { queueMusic(-1); }
		    			// gameVars[5] to [7] are the monster's x and y at 4x scale and its
		    			// heading, an index into the 32-step waveOffsets table.
		    			coordX = gameVars[5] >> 2;
		    			// For headings 8 to 24 the player turns around once the monster is more
		    			// than 4 pixels past it; subState then counts ticks since the turn, which
		    			// drawScreen shows as the button press.
		    			if (absValue(gameVars[7] - 16) <= 8 && (playerX < coordX-4 && gameVars[0] == 0 || playerX > coordX+4 && gameVars[0] == 1)) { gameVars[0] = gameVars[0] ^ 1; subState = 1; }
		    			if (subState > 0) { subState++; }
		    			playerX += gameVars[0] == 0 ? -4 : 4;
		    			if (playerY > pivotY + 36) { playerY--; }
		    			gameVars[5] += waveOffsets[gameVars[7]];
		    			// waveOffsets has 32 steps. Adding 24 (a three-quarter turn) and masking
		    			// with 31 gives the cosine component of the same angle.
		    			gameVars[6] += waveOffsets[(gameVars[7] + 24) & 31];
		    			coordX = gameVars[5] >> 2; coordY = gameVars[6] >> 2;
		    			// Near the preview centre the monster may bounce off the player; once it
		    			// leaves that area it is respawned near the centre with a random heading.
		    			if (absValue(coordX - pivotX) <= 24 && absValue(coordY - pivotY - 16) <= 24) {
		    				if (gameVars[7] >= 8 && gameVars[7] <= 24 && approxDistance(playerX, playerY, coordX, coordY) < 10) {
		    					temp = gameVars[7];
		    					// The new heading depends on where the monster hit, at most 5
		    					// steps from index 0 or 32. Example: 2 pixels left of the player
		    					// and 4 above gives (2 - 4 + 10) / 3 = 2, so heading 28.
		    					if (coordX < playerX) { gameVars[7] = 30 - minValue(5, (playerX - coordX + coordY - playerY + 10) / 3); } else { gameVars[7] = 2 + minValue(5, (coordX - playerX + coordY - playerY + 10) / 3); }
		    					// The player is pushed by half of the incoming heading's step.
		    					playerX += waveOffsets[temp] / 2;
		    					playerY += waveOffsets[(temp + 24) & 31] / 2;
		    					if (gameVars[7] >= 7 && gameVars[7] < 16) { gameVars[7] = 6; } else if (gameVars[7] > 16 && gameVars[7] <= 25) { gameVars[7] = 26; }
		    					queueMusic(2);
		    				}
		    			} else {
		    				gameVars[5] = pivotX + randomRange(-20, 20) << 2;
		    				gameVars[6] = pivotY << 2;
		    				gameVars[7] = randomRange(14, 19);
		    			}
		    			break;
		    		case 4:
		    			if (stateTick % 2 == 0) { queueMusic(-1); }
		    			gameVars[0] += 8;
		    			if (gameVars[0] > 40) { gameVars[0] -= 40; playerY++; }
		    			// Example: playerY 1 and gameVars[0] 20 are halfway from angleTable[1]
		    			// (-20) to angleTable[2] (0), so the track centre is pivotX - 10, stored
		    			// at 4x scale.
		    			coordX = pivotX + angleTable[playerY % 4] + (angleTable[(playerY + 1) % 4] - angleTable[playerY % 4]) * gameVars[0] / 40 << 2;
		    			// The player turns around more than 12 quarter pixels (3 pixels) past the
		    			// track centre and then moves 2 pixels per tick.
		    			if (playerX < coordX - 12 && gameVars[5] == 0 || playerX > coordX + 12 && gameVars[5] == 1) { gameVars[5] = gameVars[5] ^ 1; subState = 1; }
		    			if (subState > 0) { subState++; }
		    			playerX += gameVars[5] == 0 ? -8 : 8;
		    			break;
		    		case 5:
		    			if (stateTick % 2 == 0) { queueMusic(-1); }
		    			coordX = playerX >> 2;
		    			// On each turn one of the two falling objects is reset to pivotY - 12:
		    			// entry 1 when the player is left of centre, entry 3 when right.
		    			if (coordX < pivotX - 16 && gameVars[0] == 0 || (coordX > pivotX + 16 && gameVars[0] == 1)) { gameVars[0] = gameVars[0] ^ 1; subState = 1; posXTable[coordX < pivotX ? 1:3] = pivotY - 12; }
		    			if (subState > 0) { subState++; }
		    			// Speed changes by 4 per tick toward the chosen side and is clamped to
		    			// plus or minus 16 quarter pixels.
		    			if (gameVars[0] == 0) { gameVars[1] -= 4; } else { gameVars[1] += 4; }
		    			gameVars[1] = minValue(16, maxValue(-16, gameVars[1]));
		    			playerX += gameVars[1];
		    			// The player's horizontal position wraps around between boxLeft and
		    			// boxRight, scaled by 4.
		    			if (playerX < boxLeft << 2) { playerX += (boxRight - boxLeft) << 2; } else if (playerX > boxRight << 2) { playerX -= (boxRight - boxLeft) << 2; }
		    			// Visits indices 1 and 3, the y values of the two objects, which fall 4
		    			// pixels per tick.
		    			for (index = 1; index < 4; index += 2) { posXTable[index] += 4; }
		    			break;
		    		case 6:
		    			if (stateTick % 2 == 0) { queueMusic(-1); }
		    			// gameVars[7] turns the catcher's facing one step per tick through 0 to
		    			// 31.
		    			gameVars[7] = (gameVars[7] + 1) & 31;
		    			// When the snake head, the trail entry at posIndex, comes within 12 of the
		    			// catcher, the catcher jumps to the other side of the centre.
		    			if (approxDistance(posXTable[posIndex], posYTable[posIndex], gameVars[5], gameVars[6]) < 12) {
		    				queueMusic(5);
		    				// 3 - subState swaps 1 and 2; drawScreen draws the catcher differently
		    				// for each.
		    				subState = 3 - subState;
		    				gameVars[5] = pivotX + (subState == 1 ? 24 : -24);
		    				gameVars[9] = 0; gameVars[10] = randomRange(6, 12);
		    			}
		    			// The angle returns to 0 once per 16 ticks with a rate of 8 or 120; then
		    			// the turn reverses and the head restarts below the centre.
		    			if (gameVars[0] == 0) {
		    				gameVars[1] = gameVars[1] < 64 ? 128 - gameVars[3] : gameVars[3];
		    				playerX = pivotX << 2;
		    				playerY = pivotY + 30 << 2;
		    				angleTable[0] = 1;
		    			}
		    			// angleTable[0] counts ticks since the restart; drawScreen uses it as the
		    			// button press value, shown pressed from 1 to 3.
		    			if (angleTable[0] > 0) { angleTable[0]++; }
		    			gameVars[0] = (gameVars[0] + gameVars[1]) & 127;
		    			// The 0 to 127 angle shifted right by 2 indexes the 32-step table, and the
		    			// step is scaled by gameVars[2] / 64.
		    			temp = gameVars[0] >> 2; // angle
		    			playerX += waveOffsets[temp] * gameVars[2] >> 6;
		    			playerY += waveOffsets[(temp + 24) & 31] * gameVars[2] >> 6;
						// This uses the same backwards ring of 255 trail entries as the later
						// trail mode. The distance check above reads the posIndex entry written on the
						// previous frame.
						posIndex--;
						if (posIndex < 0) { posIndex += 255; }
		    			posXTable[posIndex] = playerX >> 2;
		    			posYTable[posIndex] = playerY >> 2;
		    			angleTable[posIndex] = temp;
		    			break;
	    		}
	    		break;
	    	case 4:
	    		frameCount++; if (frameCount >= 1000) { frameCount = 0; }
	    		// posIndex counts down to 0 while the character select screen is shown.
	    		if (posIndex > 0) { posIndex--; }
	    		break;
	    	case 5:
	    		frameCount++; if (frameCount >= 1000) { frameCount = 0; }
	    		// flashTimer runs the combo popup down from 10, set by hitTarget, while comboPos
	    		// drifts one pixel right and one up per tick.
	    		if (flashTimer > 0) {
	    			flashTimer--; comboPos[0]++; comboPos[1]--;
	    		}
	    		switch (gameMode) {
	    			case 0:
						coordY = playerY;
						// gameVars[13] counts down from 6, set at each apex that keeps the stage
						// going; drawScreen draws the marker from it.
						if (gameVars[13] > 0) { gameVars[13]--; }
						index = gameVars[10];
		    			if (index > 0) {
		    				// Same push as the preview, but the fixed 3 is replaced by the
		    				// character's gameVars[6] from startRound.
		    				if (index == 6 && coordY <= 0) { gameVars[5] += gameVars[6] + -coordY / 6; }
		    				index++;
		    				if (index > 10) { index = 0; }
		    				gameVars[10] = index;
		    			}
		    			flag = 0;
		    			if (coordY > 0) { // in mid-air
							playerY += gameVars[5]; value = gameVars[5]; gameVars[5] -= 4;
		    				if (gameVars[1] >= 8000) {
		    					// Reaching 8000 (which is 2000 after scaling) ends the run. The
		    					// final value adds a bonus of 10 for each frame that gameVars[9]
		    					// stayed under 100.
		    					value = 2000 + maxValue(0, 100 - gameVars[9]) * 10;
		    					gameVars[1] = value << 2;
		    					setState(20);
		    				}
		    				// This is the apex of the jump: upward speed has just run out. The
		    				// height is recorded, and gameVars[11] counts down the bounces allowed
		    				// without beating the record. When it reaches 0, flag is set to end
		    				// the stage.
		    				if (value > 0 && gameVars[5] <= 0) {
		    					gameVars[8] = 0;
		    					// gameVars[2] keeps the last apex and gameVars[1] the best, both
		    					// at 4x scale plus 48; an apex at playerY 352 stores 400, a score
		    					// of 100.
		    					gameVars[2] = playerY + 48;
		    					if (gameVars[1] < playerY + 48) {
		    						gameVars[1] = playerY + 48; value = gameVars[1] >> 2; gameVars[11] = 5;
		    					} else if (--gameVars[11] <= 0) {
		    						flag = 1;
		    					}
		    					if (flag != 1) { gameVars[13] = 6; }
		    					// gameVars[12] makes the hearts flicker for 6 ticks after every
		    					// apex.
		    					gameVars[12] = 6;
		    				}
		    			} else {
		    				// Same spring as the preview: a falling player is braked by one fifth
		    				// of the depth, a rising one pushed by one sixteenth.
		    				if (gameVars[5] < 0) { gameVars[5] -= coordY / 5; } else { gameVars[5] += -coordY / 16; }
		    				playerY += gameVars[5];
		    			}
		    			// posIndex is 10 after initGame, so entries 3 to 9 are blink timers for
		    			// the clouds; drawScreen shows cloud i only while its timer is positive.
		    			for (index = 0; index < posIndex; index++) {
		    				if (index >= 3) {
			    				posXTable[index]--;
			    				if (posXTable[index] < 0) { posXTable[index] = randomRange(16, 32); }
		    				}
		    			}
		    			value = 0; index = 0;
		    			while (index < 16) {
		    				// The first eight records scroll at speeds from 1 to 2 by pair index.
		    				// Later records alternate between -6 and +6 per step. Both kinds wrap
		    				// by boxWidth+40 at the bounds.
		    				coordX = objectTable[index + 0] + index / 2 / 4 + 1;
		    				if (coordX > boxRight + 20) { coordX -= boxWidth + 40; }
		    				objectTable[index + 0] = coordX;
		    				value++; index += 2;
		    			}
		    			while (index < posCount << 1) {
		    				coordX = objectTable[index + 0] - 6 + value % 2 * 12;
		    				if (coordX > boxRight + 20) { coordX -= boxWidth + 40; }
		    				if (coordX < boxLeft - 20) { coordX += boxWidth + 40; }
		    				objectTable[index + 0] = coordX;
		    				value++; index += 2;
		    			}
		    			// subState 0 counts posYTable[2] down; at 0 an effect starts at a random
		    			// point of the box and for the next ticks moves one fifth of
		    			// cosDegrees(152) and sinDegrees(152) per tick, then a new wait of 4 to 12
		    			// ticks begins.
		    			if (subState == 0) {
		    				posYTable[2]--;
		    				if (posYTable[2] <= 0) {
		    					subState = 1;
		    					posYTable[0] = randomRange(boxLeft, boxRight);
		    					posYTable[1] = randomRange(boxTop, boxBottom);
		    				}
		    			} else {
		    				posYTable[2]++;
		    				if (posYTable[2] < 7) {
		    					posYTable[0] += cosDegrees(152) / 5;
		    					posYTable[1] += sinDegrees(152) / 5;
		    				} else {
		    					subState = 0;
		    					posYTable[2] = randomRange(4, 12);
		    				}
		    			}
		    			if (gameVars[12] > 0) { gameVars[12]--; }
		    			// coordY is the player's screen y. When it is closer than 40 to boxTop,
		    			// gameVars[3] scrolls the view by the overshoot less a lead of up to 4
		    			// from the speed; closer than 32 to boxBottom it scrolls the other way.
		    			// Example: boxTop 44 and coordY 70 give 14 minus the lead.
		    			coordY = pivotY - (playerY >> 2); // look camera
		    			if (coordY < boxTop + 40) { gameVars[3] = boxTop + 40 - coordY - maxValue(-4, minValue(4, gameVars[5] / 4)); }
		    			else if (coordY > boxBottom - 32) { gameVars[3] = boxBottom - 32 - coordY; } else { gameVars[3] = 0; }
		    			// The score is the best height at 1x scale.
		    			score = gameVars[1] >> 2;
		    			if (flag == 1) { setState(6); }
		    			break;
		    		case 1:
		    			// gameVars[14] flags an orbiting item. While it is off, gameVars[18]
		    			// counts down; then the item appears with type 0 to 3 in gameVars[17], or
		    			// 4 once when the bonus is available.
		    			if (gameVars[14] <= 0) {
		    				gameVars[18]--;
		    				if (gameVars[18] < 0) {
		    					gameVars[14] = 1; gameVars[18] = 220;
		    					if (randomRange(0, 5) == 0 && bonusState == 1) {
		    						bonusState = 0; gameVars[17] = 4;
		    					} else {
		    						gameVars[17] = randomRange(0, 4);
		    					}
		    				}
		    			}
		    			if (gameVars[14] > 0) {
		    				// The item's angle climbs 4 per tick from 220 until past 320, about 25
		    				// ticks, on a circle around pivotX and gameVars[10] + 84.
		    				gameVars[18] += 4;
		    				gameVars[15] = pivotX + cosDegrees(gameVars[18]);
		    				gameVars[16] = gameVars[10] + 84 + sinDegrees(gameVars[18]);
		    				if (gameVars[18] > 320) {
		    					gameVars[14] = 0; gameVars[18] = randomRange(4, 8);
		    				} else if (absValue((playerY >> 2) - 6 - gameVars[16]) < 8 // collision
		    				&& absValue(gameVars[15] - pivotX) < 8) {
		    					gameVars[14] = 0; gameVars[18] = randomRange(4, 8);
		    					// Touching the item scores it as id 100 + type and places the
		    					// combo popup at the item.
		    					hitTarget(gameVars[17] + 100);
				    			comboPos[0] = gameVars[15];
				    			comboPos[1] = gameVars[16] - 6;
		    				}
		    			}
		    			index = gameVars[0]; value = gameVars[1]; temp = gameVars[4];
		    			if (index > 1800) {
		    				if (value < 400) { value += temp; }
		    			} else {
		    				if (value > 200) { value -= minValue(temp, 60); }
		    			}
		    			index += value; coordY = playerY >> 2; flag = 0;
		    			// At the end of a cycle a player not above the ground line gameVars[2]
		    			// fails; otherwise gameVars[13] and the score each gain one.
		    			if (index >= 3600) {
							if (gameVars[2] <= coordY) { flag = 1; } else { gameVars[13]++; score++; queueMusic(-1); }
		    			} else if (index >= 1800 && gameVars[0] < 1800) {
		    				// At the half-way crossing a player within 6 pixels of ground - 13 is
		    				// caught; otherwise a new acceleration is drawn and its upper bound
		    				// gameVars[7] grows by 4 per cycle up to 160.
		    				if (absValue(gameVars[2] + 6 - 19 - coordY) < 6) {
		    					flag = 1;
		    				} else {
		    					temp = randomRange(gameVars[6], gameVars[7]);
		    					if (gameVars[7] < 160) { gameVars[7] += 4; }
		    				}
		    			}
		    			index %= 3600;
		    			coordY = gameVars[10] << 2;
		    			if (playerY < coordY) { // in mid-air
		    				gameVars[11] -= 4; gameVars[9]++; playerY -= gameVars[11];
		    				if (playerY >= coordY) { queueMusic(-1); playerY = coordY; gameVars[11] = 0; }
		    			} else if (gameVars[11] < 8) {  gameVars[11]++; }
		    			gameVars[0] = index; gameVars[1] = value; gameVars[4] = temp;
		    			// A failed round goes to state 6, where a spare life in gameVars[19] can
		    			// restart it.
		    			if (flag == 1) { setState(6); }
		    			break;
		    		case 2: {
		    			// subState scrolls the cloud row 4 pixels per tick; drawScreen places
		    			// clouds 32 pixels apart starting at boxLeft - subState, so 96 covers
		    			// three sprites.
		    			subState = (subState + 4) % 96;
		    			int groundY = gameVars[6] << 2;
		    			if (playerY < groundY) { // in mid-air
		    				gameVars[0] += 4; playerY += gameVars[0];
		    				if (playerY >= groundY) {
		    					// Landing restores energy by the runners passed while airborne,
		    					// capped at the character's maximum gameVars[5], and adds the same
		    					// number to the score.
		    					playerY = groundY; gameVars[4] = minValue(gameVars[5], gameVars[4] + gameVars[15]);
		    					gameVars[10] = 0; gameVars[0] = 0; gameVars[2] = 0;
		    					score += gameVars[15]; gameVars[15] = 0;
		    				}
		    			} else {
		    				if (stateTick % 2 == 0) { queueMusic(-1); }
		    			}
		    			gameVars[11]--;
		    			// gameVars[11] is the delay to the next runner; when the queue in
		    			// posXTable is empty a batch of 11 is built first.
		    			if (gameVars[11] <= 0) {
		    				if (posIndex <= 0) {
		    					// Types are 0 to 8 plus two random ones; delays sit at
		    					// posXTable[100] onward, half of gameVars[12] for the first four
		    					// and the full value after, each plus up to 3.
		    					for (index = 0; index < 11; index++) { posXTable[index] = index < 9 ? index : randomRange(0, 9); }
		    					for (index = 0; index < 11; index++) { posXTable[100 + index] = gameVars[12] / (index < 4 ? 2:1) + randomRange(0, 4); }
		    					for (temp = 11; temp > 0; ) { // shuffle
		    						temp--;
		    						index = randomRange(0, temp); value = posXTable[index]; posXTable[index] = posXTable[temp]; posXTable[temp] = value;
		    						index = 100 + randomRange(0, temp); value = posXTable[index]; posXTable[index] = posXTable[100+temp]; posXTable[100+temp] = value;
		    						// Each entry packs its runner type in the low 4 bits and the
		    						// delay before the next spawn above them; type 3 with delay 14
		    						// gives 227.
		    						posXTable[temp] = posXTable[temp] | (value << 4);
		    					}
		    					// The base delay loses one per batch down to 8, so runners come
		    					// more often.
		    					posIndex = 11; if (gameVars[12] > 8) { gameVars[12]--; }
		    				}
		    				posIndex--;
		    				// Runner records are nine ints: 0 x and 1 y at 4x scale, 2 sprite base
		    				// (type times 25), 3 horizontal speed, 4 a per-type counter, 5 type, 7
		    				// vertical speed and 8 gravity.
		    				index = posCount * 9;
		    				objectTable[index + 0] = boxRight << 2;
		    				objectTable[index + 1] = (gameVars[6] + randomRange(-20, 1)) << 2;
		    				objectTable[index + 5] = posXTable[posIndex] & 15;
		    				objectTable[index + 2] = objectTable[index + 5] * 25;
		    				// Speed is drawn between max(-24, -gameVars[8] / 2) and 1, so passing
		    				// more runners makes new ones faster; 20 passes give -10 to 0.
		    				objectTable[index + 3] = randomRange(maxValue(-24, gameVars[8] / -2), 1);
		    				objectTable[index + 8] = randomRange(4, 6);
		    				objectTable[index + 7] = 0;
		    				objectTable[index + 4] = 0;
		    				posCount++;
		    				gameVars[11] = posXTable[posIndex] >> 4;
		    			}
		    			gameVars[14]--;
		    			// gameVars[14] times a type 80 record on the ground with a sprite value of
		    			// 10 to 12; drawScreen draws these first, under the runners.
		    			if (gameVars[14] <= 0) {
		    				index = posCount * 9;
		    				objectTable[index + 0] = boxRight << 2;
		    				objectTable[index + 1] = gameVars[6] << 2;
		    				objectTable[index + 3] = 0;
		    				objectTable[index + 2] = randomRange(10, 12);
		    				objectTable[index + 6] = 0;
		    				objectTable[index + 8] = randomRange(4, 6);
		    				objectTable[index + 7] = 0;
		    				objectTable[index + 5] = 80;
		    				posCount++;
		    				gameVars[14] = randomRange(8, 16);
		    			}
		    			gameVars[13]--;
		    			// gameVars[13] times an item 16 to 40 pixels above the ground: the bonus
		    			// 104 once, otherwise type 81 one time in five, else a target 100 to 103.
		    			if (gameVars[13] <= 0) {
		    				gameVars[13] = randomRange(18, 30);
		    				index = posCount * 9;
		    				objectTable[index + 0] = boxRight << 2;
		    				objectTable[index + 1] = gameVars[6] - randomRange(16, 40) << 2;
		    				objectTable[index + 3] = 0;
		    				objectTable[index + 6] = 0;
		    				if (randomRange(0, 5) == 0 && bonusState == 1) {
		    					bonusState = 0; objectTable[index + 5] = 104;
		    				} else {
		    					objectTable[index + 5] = randomRange(0, 5) == 0 ? 81:100+randomRange(0, 4);
		    				}
		    				posCount++;
		    			}
		    			int startX = playerX; int startY = playerY >> 2; flag = 0; // scan obstacles
		    			for (index = 0; index < posCount * 9; index += 9) {
			    			// temp keeps the old pixel x so the passing test below can see a
			    			// crossing.
			    			temp = objectTable[index + 0] >> 2; objectTable[index + 0] += gameVars[3] + objectTable[index + 3]; coordX = objectTable[index + 0] >> 2;
							// A runner standing at or below the ground with no vertical speed
							// creeps up 2 per tick back to it, after a stomp pushed it 12 down;
							// otherwise gravity applies. On landing type 2 hops with speed -12 and
							// type 4 with -26.
							if (objectTable[index + 5] < 50) {
								if (objectTable[index + 7] == 0 && objectTable[index + 1] >= gameVars[6] << 2) {
									if (objectTable[index + 1] > gameVars[6] << 2) { objectTable[index + 1] -= 2; }
								} else {
									objectTable[index + 1] += objectTable[index + 7];
									objectTable[index + 7] += objectTable[index + 8];
									if (objectTable[index + 1] >= gameVars[6] << 2) {
										objectTable[index + 1] = gameVars[6] << 2; objectTable[index + 7] = 0;
										if (objectTable[index + 5] == 2) { objectTable[index + 7] = -12; }
										else if (objectTable[index + 5] == 4) { objectTable[index + 7] = -26; }
									}
								}
							}
							coordY = objectTable[index + 1] >> 2;
							// Type 0 jumps on crossing boxLeft + 44 while moving left; type 1
							// gains +1 speed per tick; type 3 speeds up by 2 left of boxLeft + 90;
							// type 5 swaps between a leftward and rightward speed each time its
							// counter passes 5 or falls to 0; type 6 may start a stop counter left
							// of boxLeft + 72, halting at 5; type 7 jumps near boxLeft + 60 four
							// times in five.
							switch (objectTable[index + 5]) { // behaviors
								case 0:
									if (objectTable[index + 3] < 0 && temp > boxLeft + 44 && coordX <= boxLeft + 44) { objectTable[index + 7] = -24; }
									break;
								case 1:
									objectTable[index + 3]++;
									break;
								case 3:
									if (coordX < boxLeft + 90) { objectTable[index + 3] -= 2; }
									break;
								case 5:
									if (objectTable[index + 3] >= 0) {
										objectTable[index + 4]++;
										if (objectTable[index + 4] > 5) { objectTable[index + 3] = randomRange(-12, -8); }
									} else {
										objectTable[index + 4]--;
										if (objectTable[index + 4] <= 0) { objectTable[index + 3] = randomRange(8, 12); }
									}
									break;
								case 6:
									if (objectTable[index + 4] > 0) {
										if (objectTable[index + 4] < 10) { objectTable[index + 4]++; }
										if (objectTable[index + 4] == 5) { objectTable[index + 3] = 0; }
									} else if (objectTable[index + 3] < 0 && coordX < boxLeft + 72) {
										if (objectTable[index + 4] == 0 && randomRange(0, 4) == 0) { objectTable[index + 4] = 1; }
									}
									break;
								case 7:
									if (absValue(coordX - boxLeft - 60) < 4) {
										if (randomRange(0, 5) != 0) { objectTable[index + 7] = -30; }
									}
									break;
							}
			    			if (objectTable[index + 5] < 50) {
				    			if (absValue(startX - coordX) < 6 // player landing
								&& absValue(startY - coordY) < 12
								&& gameVars[0] > 0
								&& startY - (gameVars[0] >> 2) < coordY) {
									// A stomp bounces the player upward by two thirds of gameVars[1].
									// The scoring streak grows by one with each landing.
									gameVars[0] = gameVars[1] * 2 / 3; playerY = 2 * (coordY - 12) - startY << 2;
									objectTable[index + 1] += 12;
									queueMusic(-1); score += ++gameVars[10];
				    			} else if (approxDistance(startX, startY, coordX, coordY) < 8) { flag = 1; }
			    			} else if (objectTable[index + 5] == 81) {
			    				// Item 81 turns every live runner into a target 100 to 103 that
			    				// stands still.
			    				if (approxDistance(startX, startY - 6, coordX, coordY) < 10) {
			    					queueMusic(5); score++; objectTable[index + 5] = -1;
				    				for (value = 0; value < posCount * 9; value += 9) {
				    					if (objectTable[value + 5] >= 0 && objectTable[value + 5] < 9) {
				    						objectTable[value + 5] = 100+randomRange(0, 4); objectTable[value + 3] = 0;
				    					}
				    				}
			    				}
			    			} else if (objectTable[index + 5] >= 100) {
			    				// Targets are scored by hitTarget, which also sets the popup
			    				// timer; the record is then marked for removal.
			    				if (approxDistance(startX, startY - 6, coordX, coordY) < 10) { hitTarget(objectTable[index + 5]); comboPos[0] = coordX; comboPos[1] = coordY - 16; objectTable[index + 5] = -1;
			    				}
							}
		    				if (coordX <= startX && temp > startX && objectTable[index + 5] < 50) { gameVars[8] += 1; if (startY < coordY) { gameVars[15] += 1; } }
		    				// Records outside the box are marked -1 and removed by the compaction
		    				// below.
		    				if (coordX < boxLeft || coordX > boxRight) { objectTable[index + 5] = -1; }
		    			}
		    			// Live records (type field at offset 5 not negative) are compacted in
		    			// place, nine ints each, keeping their order. temp counts the ints kept,
		    			// so posCount becomes temp/9. Records marked -1 during the scan are
		    			// dropped here.
		    			for (temp = 0, index = 0; index < posCount * 9; index += 9) { // delete expired
		    				if (objectTable[index + 5] >= 0) {
		    					if (temp < index) {
			    					for (value = 0; value < 9; value++) { objectTable[temp + value] = objectTable[index + value]; }
		    					}
		    					temp += 9;
		    				}
		    			}
		    			posCount = temp / 9;
		    			if (flag == 1) { setState(6); } // collision
		    			break;
		    		}
		    		// Mode 3 layout: gameVars[0] paddle direction, [1] edge margin, [2] paddle
		    		// speed, [3] miss line offset, [4] monster count, from [5] three ints per
		    		// monster (x and y at 4x scale, heading), [14] monster speed in tenths, [15]
		    		// and [16] power flag and its timer, [21] layout, [22] loops, [24] stage item
		    		// timer, [25] bricks left, [26] serve countdown, [27] spare lives, [28] to
		    		// [30] extra life points.
		    		case 3:
		    			if (stateTick % 2 == 0) { queueMusic(-1); }
		    			if (gameVars[26] > 0) { gameVars[26]--; }
		    			if (gameVars[26] <= 0) { // player movement
		    				if (gameVars[0] == 0) {
		    					// The paddle moves gameVars[2] pixels per tick and stays
		    					// gameVars[1] pixels inside the box edges.
		    					playerX = maxValue(boxLeft + gameVars[1], playerX - gameVars[2]);
		    				} else {
		    					playerX = minValue(boxRight - gameVars[1], playerX + gameVars[2]);
		    				}
		    				if (playerY > boxBottom - 16) { playerY--; }
		    			}
		    			if (gameVars[16] > 0) {
		    				// The power of item 4 lasts until gameVars[16] runs out.
		    				gameVars[16]--; if (gameVars[16] <= 0) { gameVars[15] = 0; }
		    			}
		    			if (gameVars[24] > 0) {
		    				gameVars[24]--;
		    				// When gameVars[24] runs out a type 3 item appears at the centre;
		    				// catching it sets gameVars[25] to 0, which ends the stage.
		    				if (gameVars[24] <= 0) {
					    		// This mode uses four-int records, so the index is
					    		// posCount<<2.
					    		temp = posCount << 2;
					    		objectTable[temp + 0] = pivotX; objectTable[temp + 1] = pivotY; objectTable[temp + 2] = 3; objectTable[temp + 3] = 0; posCount++;
		    				}
		    			}
		    			if (gameVars[26] <= 0) {
		    				flag = 0;
		    				while (flag < gameVars[4] * 3) {
		    					coordX = gameVars[5+flag] >> 2; coordY = gameVars[6+flag] >> 2; // monster position
		    					// Each tick the stored position moves by the heading's step times
		    					// gameVars[14] / 10; speed 8 moves eight tenths of the step.
		    					gameVars[5+flag] += waveOffsets[gameVars[7+flag]] * gameVars[14] / 10; // monster motion
		    					gameVars[6+flag] += waveOffsets[(gameVars[7+flag]+24) & 31] * gameVars[14] / 10;
		    					int deltaX = (gameVars[5+flag] >> 2) - coordX;
		    					int deltaY = (gameVars[6+flag] >> 2) - coordY;
								int stepX = deltaX > 0 ? 1:-1;
								int stepY = deltaY > 0 ? 1:-1;
							    int spanX = absValue(deltaX);
							    int spanY = absValue(deltaY);
								// edgeX and edgeY are the pixel inside a 12 by 8 cell at which the
								// path enters the next cell: the first pixel when moving right or
								// down, the last when moving left or up.
								int edgeX = stepX > 0 ? 0:11;
								int edgeY = stepY > 0 ? 0:7;
								// Cell indices count from the box corner; index = row * 10 +
								// column selects the brick in angleTable.
								int cellX = (coordX - boxLeft) / 12;
								int cellY = (coordY - boxTop) / 8;
							    temp = 0;
							    // walk the path pixel by pixel, bouncing off filled cells and walls
							    if (spanX >= spanY) {
									int twice = spanY << 1;
									int errorStep = twice - (spanX << 1);
									int error = twice - spanX;
									// Bresenham stepping along x: error decides when y also moves,
									// and each pixel is tested for cell crossings.
									for (; spanX >= 0; spanX--) {
										if (error > 0) {
											coordX += stepX;
											coordY += stepY;
											error += errorStep;
											// Adding 8 before the modulo keeps the remainder
											// non-negative for positions up to one cell above
											// boxTop.
											if ((coordY - boxTop + 8) % 8 == edgeY) {
												cellY += stepY;
												index = cellY * 10 + cellX;
												// Above the top row the heading is mirrored
												// vertically; both branches give 16 - h kept in 0 to
												// 31, so 4 becomes 12 and 20 becomes 28.
												if (cellY < 0) {
													coordY -= stepY;
													cellY -= stepY;
													edgeY = (stepY = -stepY) > 0 ? 0:7;
													if (gameVars[7+flag] < 16) {
														gameVars[7+flag] = 16 - gameVars[7+flag];
													} else {
														gameVars[7+flag] = 48 - gameVars[7+flag];
													}
													temp = 1;
												} else if (index >= 0 && index < 80 && angleTable[index] > 0) {
													breakBrick(index);
													if (gameVars[15] == 0) {
														coordY -= stepY;
														cellY -= stepY;
														edgeY = (stepY = -stepY) > 0 ? 0:7;
														if (gameVars[7+flag] < 16) {
															gameVars[7+flag] = 16 - gameVars[7+flag];
														} else {
															gameVars[7+flag] = 48 - gameVars[7+flag];
														}
														temp = 1;
													}
												}
											}
										} else {
											coordX += stepX;
											error += twice;
										}
										// Leaving columns 0 to 9 bounces off the side wall; 32 - h
										// mirrors the horizontal part, so 6 becomes 26.
										if ((coordX - boxLeft + 12) % 12 == edgeX) {
											cellX += stepX;
											index = cellY * 10 + cellX;
											if (cellX >= 0 && cellX < 10) {
												if (index >= 0 && index < 80 && angleTable[index] > 0) {
													breakBrick(index);
													if (gameVars[15] == 0) {
														coordX -= stepX;
														cellX -= stepX;
														edgeX = (stepX = -stepX) > 0 ? 0:11;
														gameVars[7+flag] = 32 - gameVars[7+flag];
														temp = 1;
													}
												}
											} else {
												coordX -= stepX;
												cellX -= stepX;
												edgeX = (stepX = -stepX) > 0 ? 0:11;
												gameVars[7+flag] = 32 - gameVars[7+flag];
												temp = 1;
											}
										}
									}
								} else {
									int twice = spanX << 1;
									int errorStep = twice - (spanY << 1);
									int error = twice - spanY;
									for (; spanY >= 0; spanY--)	{
										if (error > 0) {
											coordX += stepX;
											coordY += stepY;
											error += errorStep;
		                                    if ((coordX - boxLeft + 12) % 12 == edgeX) {
												cellX += stepX;
												index = cellY * 10 + cellX;
												if (cellX >= 0 && cellX < 10) {
													if (index >= 0 && index < 80 && angleTable[index] > 0) {
														breakBrick(index);
														if (gameVars[15] == 0) {
															coordX -= stepX;
															cellX -= stepX;
															edgeX = (stepX = (stepX > 0 ? -1:1)) > 0 ? 0:11;
															gameVars[7+flag] = 32 - gameVars[7+flag];
															temp = 1;
														}
													}
												} else {
													coordX -= stepX;
													cellX -= stepX;
													edgeX = (stepX = (stepX > 0 ? -1:1)) > 0 ? 0:11;
													gameVars[7+flag] = 32 - gameVars[7+flag];
													temp = 1;
												}
											}
		                                } else {
		                                	coordY += stepY;
		                                	error += twice;
		                                }
		                                if ((coordY - boxTop + 8) % 8 == edgeY) {
											cellY += stepY;
											index = cellY * 10 + cellX;
											if (cellY < 0) {
												coordY -= stepY;
												cellY -= stepY;
												edgeY = (stepY = stepY > 0 ? -1:1) > 0 ? 0:7;
												if (gameVars[7+flag] < 16) {
													gameVars[7+flag] = 16 - gameVars[7+flag];
												} else {
													gameVars[7+flag] = 48 - gameVars[7+flag];
												}
												temp = 1;
											} else if (index >= 0 && index < 80 && angleTable[index] > 0) {
												breakBrick(index);
												if (gameVars[15] == 0) {
													coordY -= stepY;
													cellY -= stepY;
													edgeY = (stepY = stepY > 0 ? -1:1) > 0 ? 0:7;
													if (gameVars[7+flag] < 16) {
														gameVars[7+flag] = 16 - gameVars[7+flag];
													} else {
														gameVars[7+flag] = 48 - gameVars[7+flag];
													}
													temp = 1;
												}
											}
										}
									}
								}
		    					// After a bounce the stored position snaps to the pixel where it
		    					// happened.
		    					if (temp == 1) {
									gameVars[5+flag] = coordX << 2;
									gameVars[6+flag] = coordY << 2;
								}
		    					if (gameVars[7+flag] >= 8 && gameVars[7+flag] <= 24 && approxDistance(playerX, playerY, coordX, coordY) < 10) {
		    						// Each paddle hit adds one to the speed, up to gameVars[22] +
		    						// 16.
		    						if (gameVars[14] < gameVars[22] + 16) { gameVars[14]++; }
		    						temp = gameVars[7+flag];
		    						if (coordX < playerX) { gameVars[7+flag] = 30 - minValue(5, (playerX - coordX + coordY - playerY + 10) / 3); } else { gameVars[7+flag] = 2 + minValue(5, (coordX - playerX + coordY - playerY + 10) / 3); }
		    						playerX += waveOffsets[temp] / 2;
		    						// The player nudge is clamped to the same bounds as paddle
		    						// movement.
		    						playerX = maxValue(boxLeft + gameVars[1], minValue(boxRight - gameVars[1], playerX));
		    						playerY += waveOffsets[(temp + 24) & 31] / 2;
		    						if (gameVars[7+flag] >= 7 && gameVars[7+flag] < 16) { gameVars[7+flag] = 6; } else if (gameVars[7+flag] > 16 && gameVars[7+flag] <= 25) { gameVars[7+flag] = 26; }
		    						queueMusic(2);
		    					} else if (gameVars[7+flag] >= 8 && gameVars[7+flag] <= 24 && coordY > boxBottom - gameVars[3]) { gameVars[7+flag] = -1; }
		    					flag += 3;
		    				}
		    			} else {
		    				// While gameVars[26] counts down, the first monster is held on a small arc
		    				// above the paddle at the bottom.
		    				gameVars[7] = sinDegrees(gameVars[26] * 20) / 15 & 31;
		    				gameVars[5] = (pivotX << 2) + (waveOffsets[gameVars[7]] << 1);
		    				gameVars[6] = ((boxBottom - 16) << 2) + (waveOffsets[(gameVars[7] + 24) & 31] << 1);
		    			}
		    			// Records here are four ints: x, y in pixels, type and counter. Type 0
		    			// rises for 6 ticks, type 1 lasts 4 ticks and fills its 12 by 8 cell in
		    			// colour 0 while flag is positive, and other types fall 3 pixels per tick.
		    			for (index = 0; index < posCount << 2; index += 4) {
		    				switch (objectTable[index + 2]) {
		    					case 0:
		    						objectTable[index + 3]++; if (objectTable[index + 3] > 6) {objectTable[index + 2] = -1;}
		    						objectTable[index + 1]--; break;
		    					case 1:
		    						objectTable[index + 3]++;
		    						if (objectTable[index + 3] <= 4) {
							    		if (flag > 0) {
							    			coordX = objectTable[index + 0]; coordY = objectTable[index + 1];
							    			setColorIndex(0); fillRectNormalized(coordX, coordY, coordX + 12 - 1, coordY + 8 - 1);
							    		}
		    						} else { objectTable[index + 2] = -1; } break;
		    					default:
		    						objectTable[index + 1] += 3;
		    						if (objectTable[index + 1] > boxBottom) {
		    							objectTable[index + 2] = -1; break;
		    						} else if (approxDistance(playerX, playerY, objectTable[index + 0], objectTable[index + 1]) < 10) { // pickup collect
		    							value = objectTable[index + 2];
		    							if (value != 3) { queueMusic(5); }
		    							// Effects: 2 sets speed 8, 3 clears the stage, 4 gives the
		    							// power for 120 ticks, 5 adds a life, 6 adds monsters up
		    							// to three at the first monster's position; other types
		    							// are targets, whose score-- offsets the score++ below.
		    							switch (value) {
			    							case 2: gameVars[14] = 8; break;
			    							case 3: gameVars[25] = 0; break;
			    							case 4: gameVars[15] = 1; gameVars[16] = 120; break;
			    							case 5: gameVars[27]++; break;
			    							case 6:
			    								value = gameVars[4] * 3;
			    								while (value < 9) {
								    				gameVars[5+value] = gameVars[5];
								    				gameVars[6+value] = gameVars[6];
			    									// Copies get headings 10 and 20 steps past the
			    									// first; a multiple of 8 steps back one. Example:
			    									// heading 4 gives 14 and 24, which becomes 23.
			    									temp = gameVars[7] + value / 3 * 10 & 31;
			    									if (temp % 8 == 0) {temp = temp + 31 & 31;}
								    				gameVars[7+value] = temp;
								    				value += 3;
			    								}
			    								gameVars[4] = 3;
			    								break;
			    							default:
			    								hitTarget(objectTable[index + 2]); comboPos[0] = objectTable[index + 0]; comboPos[1] = objectTable[index + 1] - 6;
			    								score--;
			    								break;
		    							}
		    							objectTable[index + 2] = -1; score++;
		    						}
		    						break;
		    				}
		    			}
		    			// Same in-place compaction as mode 2, with four ints per record.
		    			for (temp = 0, index = 0; index < posCount << 2; index += 4) { // delete expired
		    				if (objectTable[index + 2] >= 0) {
		    					if (temp < index) {
			    					for (value = 0; value < 4; value++) { objectTable[temp + value] = objectTable[index + value]; }
		    					}
		    					temp += 4;
		    				}
		    			}
		    			posCount = temp / 4;
		    			// Monsters are packed three ints each from gameVars[5]. A direction of -1, set
		    			// when a monster falls past the bottom, removes it. When none remain the
		    			// stage ends through state 6.
		    			for (temp = 0, index = 0; index < gameVars[4] * 3; index += 3) { // delete monsters
		    				if (gameVars[index + 7] >= 0) {
		    					if (temp < index) {
			    					for (value = 0; value < 3; value++) { gameVars[5+temp+value] = gameVars[5+index+value]; }
		    					}
		    					temp += 3;
		    				}
		    			}
		    			gameVars[4] = temp / 3; // Monster count
		    			if (temp == 0) { setState(6); }
		    			// Five bricks or fewer arms the stage item timer once; it stays armed
		    			// while non-zero.
		    			if (
    				    	gameVars[25] <= 5
    	    				&& gameVars[24] == 0) {
    				    	gameVars[24] = 100;
    				    }
		    			if (gameVars[25] <= 0) { // stage progress
		    				gameVars[21]++;
		    				// Every 20 stages gameVars[22] increases, and that raises the monster
		    				// speed cap checked at the paddle hit.
		    				if (gameVars[21] >= 20) { gameVars[21] = 0; gameVars[22]++; }
		    				// loadBricks recounts the next layout, startRound serves again, and
		    				// paintScreen draws the new bricks into the background.
		    				loadBricks(); startRound(); paintScreen();
		    			}
		    			// Points made this tick feed gameVars[28], which breakBrick spends on
		    			// extra life drops.
		    			gameVars[28] += score - gameVars[29];
		    			gameVars[29] = score;
		    			break;
		    		case 4:
		    			// Mode 4 layout: gameVars[0] progress out of 40 through a row, [1] speed
		    			// rising to [2], [3] drawn height, [4] jump counter, [5] direction, [7] to
		    			// [9] next item row, offset and type, [10] view angle, [11] its rate, [12]
		    			// rate timer, [13] and [14] track half width and its change.
		    			if (stateTick % 2 == 0 && gameVars[4] == 0) { queueMusic(-1); }
		    			if (gameVars[1] < gameVars[2]) { gameVars[1]++; }
		    			gameVars[12]--;
		    			if (gameVars[12] <= 0) {
		    				// Every 20 to 60 ticks, once 40 rows are passed, a new rotation rate
		    				// within plus or minus min(4, rows / 40) is drawn.
		    				gameVars[12] = randomRange(20, 60);
		    				if (playerY >= 40) {
			    				temp = minValue(4, playerY / 40);
			    				gameVars[11] = randomRange(-temp, temp + 1);
		    				}
		    			}
		    			// Adding 360 keeps the remainder positive when the rate is negative.
		    			gameVars[10] = (gameVars[10] + 360 + gameVars[11]) % 360;
		    			// A quarter of the speed is added per tick; speed 12 adds 3, so a row
		    			// passes about every 14 ticks.
		    			gameVars[0] += gameVars[1] >> 2;
		    			if (gameVars[0] > 40) {
		    				gameVars[0] -= 40;
		    				playerY++;
		    				if (gameVars[4] > 0) { gameVars[7]++; }
			    			// Each row scores 1, or 2 while a jump is running.
			    			score += gameVars[4] > 0 ? 2:1;
		    				if (playerY % 10 == 0) { // track
				    			// angleTable holds the track as a ring of two 10-entry rows. Every 10 units of
				    			// playerY a random row from curveOffsets refills the slot playerY no
				    			// longer uses. Harder rows become possible as playerY grows.
				    			temp = (playerY - 10) / 10 * 10 % 20;
		    					// Example: at playerY 30 the slot is 0, so rows 0 to 9 are
		    					// refilled while rows 10 and 11 are in use.
		    					value = randomRange(0, 4 + minValue(8, playerY / 20)) * 10; for (index = 0; index < 10; index++) { angleTable[temp + index] = curveOffsets[value++]; }
		    				}
		    			}
		    			// Once the player passes the item row, a new item is placed 5 to 7 rows
		    			// ahead, 10 to 24 pixels left or right: the bonus once, a jump item (type
		    			// 0) one time in five, else a target.
		    			if (gameVars[7] < playerY - 1) {
		    				gameVars[7] += randomRange(5, 8);
		    				gameVars[8] = randomRange(10, 25) * (randomRange(0, 2) == 0 ? 1:-1);
		    				if (randomRange(0, 5) == 0 && bonusState == 1) {
		    					bonusState = 0; gameVars[9] = 104;
		    				} else {
		    					gameVars[9] = randomRange(0, 5) == 0 ? 0:100+randomRange(0, 4);
		    				}
		    			}
		    			// An item is taken only when not jumping, on its row, in the first half of
		    			// the row, and within 12 pixels; gameVars[9] = 1 then hides it.
		    			if (gameVars[4] == 0 && playerY == gameVars[7] && gameVars[0] < 20 && absValue(pivotX + angleTable[playerY % 20] + gameVars[8] - (playerX >> 2)) < 12) { // pickup
		    				if (gameVars[9] >= 100) { hitTarget(gameVars[9]);
		    			    	rotatePoint(playerX >> 2, pivotY + 40, gameVars[10]);
				    			comboPos[0] = rotatedX;
				    			comboPos[1] = rotatedY - 20;
		    				} else if (gameVars[9] == 0) {
		    					gameVars[4] = 1; queueMusic(10);
		    				}
		    				gameVars[9] = 1;
		    			}
		    			index = gameVars[1] >> 2;
		    			playerX += gameVars[5] == 0 ? -index : index;
		    			// On odd rows gameVars[14] steps up to 8 and restarts at -8 or -10; the
		    			// width shrinks while it is negative and grows while it is positive.
		    			if (playerY % 2 == 1) {
		    				gameVars[14]++; if (gameVars[14] > 8) { gameVars[14] = gameVars[13] > 16 ? -10:-8; }
		    				if (gameVars[14] < 0) { gameVars[13]--; } else { gameVars[13]++; }
		    			}
		    			if (gameVars[4] > 0) {
		    				// During a jump stepCurve gives the drawn height and the player is
		    				// held on the track centre; after 20 steps the height returns to 10.
		    				gameVars[3] = stepCurve[gameVars[4]];
			    			// Positions between track points are interpolated linearly by gameVars[0]
			    			// out of 40, then scaled by 4.
			    			playerX = pivotX + angleTable[playerY % 20] + (angleTable[(playerY + 1) % 20] - angleTable[playerY % 20]) * gameVars[0] / 40 << 2;
		    				gameVars[4]++; if (gameVars[4] >= 20) { gameVars[4] = 0; gameVars[3] = 10; }
		    			} else {
		    				// The run ends when the player drifts from the track centre by more
		    				// than gameVars[13], the current width.
		    				if (absValue(pivotX + angleTable[playerY % 20] + (angleTable[(playerY + 1) % 20] - angleTable[playerY % 20]) * gameVars[0] / 40 - (playerX >> 2)) > gameVars[13]) { setState(6); }
		    			}
		    			break;
		    		// Mode 5 records are six ints: x and y at 4x scale, speed, heading, type and
		    		// counter; types below 9 are hazards, 80 converts them and 100 and up are
		    		// targets.
		    		case 5: {
		    			if (stateTick % 2 == 0) { queueMusic(-1); }
		    			flag = 0;
		    			if (gameVars[0] == 0) {
		    				gameVars[1] -= gameVars[2];
		    			} else {
		    				gameVars[1] += gameVars[2];
		    			}
		    			gameVars[1] = minValue(gameVars[3], maxValue(-gameVars[3], gameVars[1]));
		    			playerX += gameVars[1];
		    			if (playerX < boxLeft << 2) { playerX += (boxRight - boxLeft) << 2; } else if (playerX > boxRight << 2) { playerX -= (boxRight - boxLeft) << 2; }
		    			for (index = 0; index < posCount * 6; index += 6) { // update projectiles
		    				switch (objectTable[index + 4]) {
		    					case 1: case 3:
		    						objectTable[index + 0] += waveOffsets[objectTable[index + 3]] * objectTable[index + 2] / 10;
		    						objectTable[index + 1] += waveOffsets[(objectTable[index + 3] + 24) & 31] * objectTable[index + 2] / 10;
		    						break;
		    					case 2:
		    						objectTable[index + 5]++;
		    						if (objectTable[index + 5] >= 16) { objectTable[index + 5] = 0; }
		    						if (objectTable[index + 5] < 10) {
			    						objectTable[index + 0] += waveOffsets[objectTable[index + 3]] * objectTable[index + 2] / 10;
			    						objectTable[index + 1] += waveOffsets[(objectTable[index + 3] + 24) & 31] * objectTable[index + 2] / 10;
		    						}
		    						break;
		    					case 4:
		    						temp = objectTable[index + 5]++;
		    						// The sideways motion is the difference between consecutive
		    						// sine entries, so the path is a wave whose amplitude grows
		    						// with gameVars[8], capped at 6.
		    						objectTable[index + 0] += (waveOffsets[(temp+1) & 31] - waveOffsets[temp & 31]) * minValue(6, 3 + gameVars[8]);
		    						objectTable[index + 1] += objectTable[index + 2] << 1;
		    						break;
		    					case 5:
		    						objectTable[index + 5]++; if (objectTable[index + 5] >= 32) { objectTable[index + 5] = 0; }
		    						switch (objectTable[index + 5] / 8) { // phases
		    							case 0: case 2: objectTable[index + 1] += objectTable[index + 2] << 1; break;
		    							case 1: objectTable[index + 0] += objectTable[index + 2] * minValue(8, gameVars[8] + 2) / 4; break;
		    							case 3: objectTable[index + 0] -= objectTable[index + 2] * minValue(8, gameVars[8] + 2) / 4; break;
		    						}
		    						break;
		    					default: // straight
		    						objectTable[index + 1] += objectTable[index + 2] << 1; break;
		    				}
			    			value = objectTable[index + 0] >> 2; // screen wrapping
			    			temp = objectTable[index + 1] >> 2;
			    			// An object past boxBottom + 12 is removed, scoring one point if it
			    			// was a hazard.
			    			if (temp > boxBottom + 12) {
		    					objectTable[index + 2] = -1; if (objectTable[index + 4] < 9) { score++; }
		    				} else {
		    			    	if (value < boxLeft) { objectTable[index + 0] = value + boxRight - boxLeft << 2; }
		    			    	else if (value > boxRight) { objectTable[index + 0] = value + boxLeft - boxRight << 2; }
		    			    	int hitDistance;
		    			    	// Targets within 12 pixels are collected, item 80 turns every
		    			    	// hazard into a target, and a hazard closer than 9 ends the round.
		    			    	if ((hitDistance = approxDistance(playerX >> 2, playerY, value, temp)) < 12) { // collision
			    					temp = objectTable[index + 4];
			    					if (temp >= 100) { hitTarget(temp);
			    						objectTable[index + 2] = -1;
	    					    		comboPos[0] = value;
	    					    		comboPos[1] = (objectTable[index + 1] >> 2) - 20;
			    					} else if (temp == 80) {
			    						queueMusic(5);
			    						objectTable[index + 2] = -1;
					    				for (value = 0; value < posCount * 6; value += 6) {
					    					if (objectTable[value + 2] >= 0 && objectTable[value + 4] < 9) {
					    						objectTable[value + 4] = 100 + randomRange(0, 4);
					    						objectTable[value + 2] = randomRange(6, 12);
					    					}
					    				}
					    				score++;
			    					} else if (hitDistance < 9) { flag = 1; }
		    			    	}
		    				}
		    			}
		    			if (flag == 1) { setState(6); }
		    			// gameVars[4] delays the next spawn, shorter as gameVars[8] grows: loop 0
		    			// gives 5 to 10 ticks, loop 3 gives 2 to 7.
		    			if (--gameVars[4] < 0) {
		    				gameVars[4] = randomRange(maxValue(2, 5 - gameVars[8]), maxValue(5, 10 - gameVars[8]));
		    				if (gameVars[6] <= 0) { // read the next patternData entries
			    				// Script entries are pairs of count and type, ended by 0. A
			    				// negative entry restarts from the beginning and raises gameVars[8].
			    				// The collected types are then shuffled and spent from the end.
			    				for (flag = gameVars[7]; (temp = patternData[flag++]) != 0; ) {
			    					if (temp < 0) { flag = 0; temp = patternData[flag++]; gameVars[8]++; }
			    					for (index = 0; index < temp; index++) { angleTable[gameVars[6]++] = patternData[flag]; }
			    					flag++;
			    				}
			    				gameVars[7] = flag;
			    				// Fisher-Yates shuffle of the queued types.
			    				for (index = gameVars[6]; index > 0; index--) {
			    		    		temp = randomRange(0, index);
			    		    		value = angleTable[temp]; angleTable[temp] = angleTable[index - 1]; angleTable[index - 1] = value;
			    		    	}
		    				} else {
		    					// Spawns at the top at a random x with speed from 8 up to min(20,
		    					// 12 + gameVars[8]), taking the last queued type.
		    					index = posCount * 6;
								objectTable[index + 0] = randomRange(boxLeft, boxRight) << 2;
								objectTable[index + 1] = boxTop << 2;
								objectTable[index + 2] = randomRange(8, minValue(20, 12 + gameVars[8]));
								objectTable[index + 4] = temp = angleTable[--gameVars[6]];
								// Types 1 and 2 get headings 14 to 18, type 3 heading 13 or 19,
								// and types 4 and 5 a random start counter.
								switch (temp) {
									case 1: objectTable[index + 3] = randomRange(14, 19); break;
									case 2: objectTable[index + 3] = randomRange(14, 19); objectTable[index + 5] = randomRange(0, 16); break;
									case 3: objectTable[index + 3] = randomRange(0, 2) == 0 ? 13 : 19; break;
									case 4: objectTable[index + 5] = randomRange(0, 64); break;
									case 5: objectTable[index + 5] = randomRange(0, 32); break;
								}
								posCount++;
								// The last queued type adds a pause of 10 to 30 ticks.
								if (gameVars[6] <= 0) { gameVars[4] += randomRange(10, 30); }
		    				}
		    			}
		    			gameVars[5]--;
		    			// Every 20 to 30 ticks a slower item falls: the bonus once, type 80 one
		    			// time in five, else a target.
		    			if (gameVars[5] < 0) { // pickups
		    				gameVars[5] = randomRange(20, 30);
		    				index = posCount * 6;
		    				objectTable[index + 0] = randomRange(boxLeft + 12, boxRight - 12) << 2;
		    				objectTable[index + 1] = boxTop << 2;
		    				objectTable[index + 3] = randomRange(14, 19);
		    				objectTable[index + 2] = randomRange(6, 12);
		    				if (randomRange(0, 5) == 0 && bonusState == 1) {
		    					bonusState = 0; objectTable[index + 4] = 104;
		    				} else {
		    					objectTable[index + 4] = randomRange(0, 5) == 0 ? 80:100+randomRange(0, 4);
		    				}
		    				posCount++;
		    			}
		    			// Same in-place compaction with six ints per record.
		    			for (temp = 0, index = 0; index < posCount * 6; index += 6) { // delete expired
		    				if (objectTable[index + 2] >= 0) {
		    					if (temp < index) {
			    					for (value = 0; value < 6; value++) { objectTable[temp + value] = objectTable[index + value]; }
		    					}
		    					temp += 6;
		    				}
		    			}
		    			posCount = temp / 6; // Projectile count
		    			break;
		    		}
		    		// Mode 6 layout: the snake head moves as in the preview and every fourth trail
		    		// entry is a body segment. gameVars[4] to [10] describe the item to collect,
		    		// and gameVars[11] to [17] a target that appears after a delay.
		    		case 6: {
		    			if (stateTick % 2 == 0) { queueMusic(-1); }
		    			// gameVars[14] counts targets still to show; each appears 10 to 30 ticks
		    			// after the last one ended.
		    			if (gameVars[14] > 0 && gameVars[11] <= 0 && gameVars[15] <= 0) {
		    				gameVars[14]--; gameVars[15] = randomRange(10, 30);
		    			}
		    			if (gameVars[15] > 0) {
		    				gameVars[15]--; if (gameVars[15] <= 0) { gameVars[11] = 1;
				    			placeTarget();
				    			gameVars[12] = rotatedX;
				    			gameVars[13] = rotatedY;
								if (randomRange(0, 5) == 0 && bonusState == 1) {
									bonusState = 0; gameVars[17] = 104;
								} else {
									gameVars[17] = randomRange(0, 5) == 0 ? 0:100+randomRange(0, 4);
								}
				    			gameVars[16] = randomRange(60, 70);
		    				}
		    			}
		    			if (gameVars[11] > 0 && approxDistance(posXTable[posIndex], posYTable[posIndex], gameVars[12], gameVars[13]) < 12) { // pickup
		    				temp = gameVars[17];
		    				if (temp >= 100) { hitTarget(temp);
		    			    	comboPos[0] = gameVars[12];
		    			    	comboPos[1] = gameVars[13] - 20;
		    				} else if (posCount > 1) {
		    					score++;
		    					queueMusic(5);
			    				posCount--;
		    				}
		    				gameVars[11] = 0;
		    			}
		    			if (gameVars[11] > 0 && --gameVars[16] <= 0) { gameVars[11] = 0; }
		    			if (gameVars[4] > 0) {
		    				// Once the snake is longer than 10, the item switches between turning
		    				// on the spot and walking every 12 to 24 ticks, clamped inside the
		    				// box.
		    				if (posCount > 10 && --gameVars[10] <= 0) {
		    					gameVars[9] = (gameVars[9] + 1) % 2;
		    					gameVars[10] = randomRange(12, 24);
		    				}
		    				if (gameVars[9] == 0) {
		    					gameVars[7] = gameVars[7] + 1 & 31;
		    				} else {
		    					gameVars[5] += waveOffsets[gameVars[7]] * 3 / 5;
		    					gameVars[6] += waveOffsets[(gameVars[7] + 24) & 31] * 3 / 5;
		    					gameVars[5] = maxValue((boxLeft + 6) << 2, minValue((boxRight - 6) << 2, gameVars[5]));
		    					gameVars[6] = maxValue((boxTop + 12) << 2, minValue(boxBottom << 2, gameVars[6]));
		    				}
		    			}
		    			if (gameVars[4] > 0 && approxDistance(posXTable[posIndex], posYTable[posIndex], gameVars[5] >> 2, gameVars[6] >> 2) < 12) { // collect
		    				queueMusic(5);
		    				// The collected value is appended to objectTable. posCount here
		    				// counts body segments, and the first segment is the head.
		    				objectTable[posCount] = gameVars[8];
		    				posCount++;
		    				gameVars[4] = 0;
		    				// The score grows by the new length minus one; growing to 5 adds 4.
		    				score += posCount - 1;
			    			gameVars[14] += posCount;
		    			}
		    			if (gameVars[4] <= 0) {
							placeTarget();
		    				gameVars[5] = rotatedX << 2;
		    				gameVars[6] = rotatedY << 2;
		    				gameVars[7] = randomRange(0, 32);
		    				// The new item value is drawn from 8 choices starting at cursor. The
		    				// current character is skipped by shifting values at or above it up by
		    				// one.
		    				temp = randomRange(cursor, cursor + 9 - 3);
		    				if (temp >= character) { temp++; }
		    				gameVars[8] = temp * 25;
		    				gameVars[4] = 1;
		    				gameVars[9] = 0; gameVars[10] = randomRange(6, 12);
		    			}
		    			gameVars[0] = (gameVars[0] + gameVars[1]) & 127;
		    			temp = gameVars[0] >> 2; // angle
		    			playerX += waveOffsets[temp] * gameVars[2] >> 6;
		    			playerY += waveOffsets[(temp + 24) & 31] * gameVars[2] >> 6;
						// The trail is a ring of 255 entries in posXTable, posYTable and angleTable that is
						// written backwards. Decrementing posIndex and wrapping to 254 keeps older
						// positions at increasing indices from posIndex.
						posIndex--;
						if (posIndex < 0) { posIndex += 255; }
		    			// The head's pixel position is written to the new trail slot.
		    			int headX = posXTable[posIndex] = playerX >> 2;
		    			int headY = posYTable[posIndex] = playerY >> 2;
		    			angleTable[posIndex] = temp;
		    			if (headY < boxTop + 6
		    			|| headY > boxBottom + 6
		    			|| headX < boxLeft
		    			|| headX > boxRight) {
		    				setState(6);
		    			}
		    			// Segments sit 4 trail entries apart; flag starts at 1 so the head is not
		    			// tested against itself.
		    			for (index = posIndex, flag = 1; flag < posCount; flag++) { // look for collisions
		    				index += 4;
		    				if (index >= 255) { index -= 255; }
		    				if (approxDistance(headX, headY, posXTable[index], posYTable[index]) < 9) { setState(6); break; }
		    			}
		    			break;
		    		}
	    		}
				// Keeps the best counter rising with the score while a record is being beaten.
				bestScore = maxValue(score, bestScore);
	    		break;
	    	case 6: // Level end
				// At tick 5 sound -1 is queued, unless a spare life of mode 1 is about to be used.
				if (stateTick == 5) {
					if (gameMode != 1 || gameVars[19] <= 0) { queueMusic(-1); }
					switch (gameMode) {
						// Mode 6 clears angleTable from index 16 to its end.
						case 6: fillArray(angleTable, 16, angleTable.length, 0); break;
					}
				}
				if (stateTick > 20) {
		    		// A stage in modes 3 or 1 with spare lives (gameVars[27], gameVars[19]) restarts with
		    		// one life fewer. Otherwise play goes to state 20.
		    		if (gameMode == 3 && gameVars[27] > 0) {
		    			gameVars[27]--;
		    			startRound(); setState(5);
		    		} else if (gameMode == 1 && gameVars[19] > 0) {
		    			gameVars[19]--;
		    			startRound(); setState(5);
		    		} else {
		    			setState(20);
		    		}
				}
	    		break;
	    	case 7:
	    		// The result screen gives way to the replay prompt (state 14) after 30 ticks.
	    		if (stateTick > 30) { setState(14); }
	    		break;
	    	case 19:
		    	// setState(19) starts popupOffset at -10 and popupTimer at 10, so the slide ends
		    	// after 5 ticks.
		    	if (popupOffset < 0 || popupTimer < 8) {
	    			popupOffset += 2; popupTimer += subState;
		    	}
	    		break;
		}
		// Rendering is skipped unless the frame counter is a multiple of gameData[9]+1 or the
		// previous frame was skipped, so at most one frame in a row goes undrawn. With gameData[9]
		// = 2, frames 99 and 102 draw, 100 is skipped, 101 draws because of the skip flag. A
		// skipped frame also advances frameCount.
		if (!(stateTick % (gameData[9]+1) == 0 || skipFrame)) {
			frameCount++; skipFrame = true; return;
		}
		// drawScreen starts from backBufferImage, so the previous frame's moving parts are erased;
		// refresh then asks for paint.
		drawScreen(gameState); refresh(); skipFrame = false; // Render
	}

    /**
     * Shows the front image and the soft keys; state 998 is the loading screen and 999 the
     * language menu.
     */
  public void paint(Graphics g) {
    // Nothing is drawn while paused or in a negative state.
    if (!this.paused && this.gameState >= 0) {
      if (this.gameState == 999) {
        drawLanguageMenu(g);
        return;
      }
      if (this.gameState != 998) {
        // Normal states show bufferImage as built by the game thread.
        g.drawImage(this.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      } else {
        g.setFont(this.currentFont);
        g.setColor(16777215);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.logoImage, this.pivotX, this.pivotY, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0);
        if (BaseScreen.strings[0] != null) {
          g.drawString(BaseScreen.strings[0], this.screenWidth / 10, (this.screenHeight - (this.largeFontHeight * 3)) - 10, 0);
          g.setColor(7820578);
          g.drawRect(this.barMargin - 2, (this.screenHeight - (this.barMargin * 2)) - 1, (this.screenWidth - (this.barMargin * 2)) + 2, (this.barMargin / 2) + 2);
          g.setColor(0);
          g.drawRect(this.barMargin - 1, this.screenHeight - (this.barMargin * 2), this.screenWidth - (this.barMargin * 2), this.barMargin / 2);
          // Each repaint of the loading screen adds one to loadProgress; the loader state 0 waits
          // for it to reach 99.
          this.loadProgress++;
          g.setColor(16711680);
          g.fillRect(this.barMargin, (this.screenHeight - (this.barMargin * 2)) + 1, (this.loadProgress << 2) / 6, (this.barMargin / 2) - 1);
        }
      }
      // The soft key bar is drawn in every state except the loading screen and the title.
      if (!(this.gameState == 998 || this.gameState == 1)) {
        drawSoftKeyBar(g, 0);
      }
    }
  }

  public void drawBackground() {
    // Copies the finished static scene into the back buffer; drawScreen starts every frame from
    // that copy.
    this.offscreenGraphics.drawImage(this.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  public void refresh() {
    // Only requests a repaint; paint runs later on the event thread.
    repaint();
  }

  public void updateSoftkeys(int state) {
    // Passes the two soft key labels for each state; states not listed get noKey for both.
    switch (state) {
      case 2:
        setSoftKeys(this.keyUp, this.noKey);
        return;
      case 5:
        setSoftKeys(this.keyMenu, this.noKey);
        return;
      case 6:
      case 7:
        setSoftKeys(this.noKey, this.noKey);
        return;
      case 8:
      case 10:
      case 11:
        setSoftKeys(this.noKey, this.keyBack);
        return;
      case 3:
      case 4:
      case 9:
      case 13:
        setSoftKeys(this.keyUp, this.keyBack);
        return;
      case 12:
      case 14:
      case 15:
      case 25:
      case 26:
        setSoftKeys(this.keyDown, this.keyRight);
        return;
      case 19:
        setSoftKeys(this.keyLeft, this.noKey);
        return;
      default:
        setSoftKeys(this.noKey, this.noKey);
        return;
    }
  }

  public void setState(int state) {
    // A state of 0 or more is pushed into the 8-entry history; a negative state steps back that
    // many entries without pushing. Example: historyIndex 0 and -1 give (−1 + 8 + 0) % 8 = 7.
    if (state >= 0) {
      this.historyIndex = (this.historyIndex + 1) % 8;
      this.stateHistory[this.historyIndex] = state;
      this.gameState = state;
    } else {
      this.historyIndex = (state + 8 + this.historyIndex) % 8;
      this.gameState = this.stateHistory[this.historyIndex];
    }
    // Soft keys are not set for the loading screen and the title.
    if (!(this.gameState == 998 || this.gameState == 1)) {
      updateSoftkeys(this.gameState);
    }
    // stateTick restarts, so timed checks such as stateTick > 20 count from entering the state.
    this.stateTick = 0;
    switch (this.gameState) {
      case 1:
        // Clears the title animation; x -1000 makes the first update wrap it to 80 and advance the
        // character.
        fillArray(this.objectTable, 0, this.objectTable.length, 0);
        this.objectTable[0] = -1000;
        readClock(this.posXTable);
        // The stored minute is one back, so the first elapsed time check in update passes at once.
        this.posXTable[1] = (this.posXTable[1] + 59) % 60;
        break;
      case 9:
      case 12:
      case 14:
        // Falls through to case 2 on purpose, so these states also reset cursorPos.
        this.selection = 0;
      case 2:
        this.cursorPos = -2;
        break;
      case 3:
        this.posCount = 0;
        this.selection = 0;
        // Lists all seven game modes and preselects the current one. selectGame must run after
        // this because it reads objectTable[selection].
        for (int modeIndex = 0; modeIndex < 7; modeIndex++) {
          if (this.gameMode == modeIndex) {
            this.selection = this.posCount;
          }
          this.objectTable[this.posCount++] = modeIndex;
        }
        selectGame();
        break;
      case 4:
        this.posCount = 0;
        // Lists all nine characters and preselects the current one.
        for (int heroIndex = 0; heroIndex < 9; heroIndex++) {
          if (this.character == heroIndex) {
            this.selection = this.posCount;
          }
          this.objectTable[this.posCount++] = heroIndex;
        }
        // Bit n of gameData[7] marks character n as available. If the preselected character lacks
        // its bit, the first character that has one is chosen; if none does, the selection is left unchanged.
        if ((this.gameData[7] & (1 << this.objectTable[this.selection])) == 0) {
          for (int pos = 0; pos < 9; pos++) {
            if ((this.gameData[7] & (1 << this.objectTable[pos])) != 0) {
              this.selection = pos;
              break;
            }
          }
        }
        break;
      case 6:
        // bestScore takes the final score before the music stops.
        this.bestScore = maxValue(this.score, this.bestScore);
        stopMusic();
        break;
      case 7:
        this.newRecord = false;
        // The stored best for the mode is replaced by bestScore, higher or not; sound 4 plays for
        // a new record and sound 8 otherwise.
        if (this.gameData[this.gameMode] < this.bestScore) {
          this.newRecord = true;
        }
        this.gameData[this.gameMode] = this.bestScore;
        queueMusic(!this.newRecord ? 8 : 4);
        saveSettings();
        break;
      case 8:
        this.selection = 0;
        this.menuSel = 0;
        break;
      case 13:
        stopMusic();
        this.selection = 0;
        this.cursorPos = -2;
        break;
      case 15:
      case 25:
      case 26:
        this.selection = 0;
        break;
      case 19:
        // The unlock bit is set and saved as the popup opens.
        this.gameData[7] |= 1 << this.unlockedIndex;
        saveSettings();
        this.popupTimer = 10;
        this.popupOffset = -10;
        break;
      case 20:
        // The total stops growing once it reaches 20000. One score may still push it past that
        // value. Coming back from an unlock popup (state 19), the score is already counted.
        if (this.gameData[10] < 20000 && this.stateHistory[(this.historyIndex + 8 - 1) % 8] != 19) {
          this.gameData[10] += this.score;
        }
        this.pendingState = 20;
        // Unlock checks are tried in this order, and at most one unlock is granted per game end.
        // Each check returns early so paintScreen runs only once, inside the nested setState.
        if ((this.gameData[7] & 32) == 0 && this.gameData[12] >= 777) {
          this.unlockedIndex = 5;
          setState(19);
          return;
        } else if (this.bonusState == 2) {
          this.bonusState = 0;
          this.unlockedIndex = 6;
          setState(19);
          return;
        } else if ((this.gameData[7] & 256) == 0 && this.gameData[10] >= 10000) {
          this.unlockedIndex = 8;
          setState(19);
          return;
        } else if ((this.gameData[7] & 128) == 0 && this.bestCombo >= 10) {
          this.unlockedIndex = 7;
          setState(19);
          return;
        } else if ((this.gameData[7] & 8) == 0 && this.gameMode == 1 && this.score == 50) {
          this.unlockedIndex = 3;
          setState(19);
          return;
        } else {
          setState(7);
          return;
        }
      default:
        break;
    }
    paintScreen();
  }

  public void startRound() {
    // comboStreak, lastHitType and flashTimer reset every round, including restarts after a lost
    // life and each new mode 3 stage; values set by initGame, such as spare lives, are kept.
    this.comboStreak = 0;
    this.lastHitType = -1;
    this.flashTimer = 0;
    switch (this.gameMode) {
      case 0:
        // characterParams holds nine entries per parameter at fixed offsets 0, 9, 18 and so on,
        // indexed by character 0 to 8.
        this.gameVars[6] = readByte(this.characterParams, this.character + 81);
        // gameVars[1], the best height, is 0 after initGame cleared gameVars.
        this.playerY = this.gameVars[1];
        this.gameVars[10] = 0;
        // Five apexes without a new record end the stage.
        this.gameVars[11] = 5;
        queueMusic(22);
        break;
      case 1:
        this.gameVars[1] = 200;
        // gameVars[2], the ground line for the fail test, starts equal to the rope line
        // gameVars[10].
        this.gameVars[2] = this.gameVars[10];
        this.playerY = this.gameVars[10] << 2;
        this.playerX = this.pivotX;
        this.gameVars[11] = 0;
        this.gameVars[12] = readByte(this.characterParams, this.character + 72);
        this.gameVars[4] = 32;
        this.gameVars[5] = 1;
        this.gameVars[14] = 0;
        // The first orbiting item waits 8 to 12 ticks.
        this.gameVars[18] = randomRange(8, 12);
        queueMusic(14);
        return;
      case 2:
        this.posCount = 0;
        this.playerX = this.boxLeft + 20;
        this.playerY = this.gameVars[6] << 2;
        // Energy 4 shows two full icons; gameVars[5] is the character's maximum.
        this.gameVars[4] = 4;
        this.gameVars[5] = readByte(this.characterParams, this.character + 18);
        this.gameVars[1] = -readByte(this.characterParams, this.character + 9);
        queueMusic(18);
        return;
      case 3:
        this.gameVars[4] = 1;
        this.gameVars[5] = this.pivotX << 2;
        this.gameVars[6] = this.boxBottom - 24 << 2;
        int heading = randomRange(2, 10);
        // Values 5 to 9 are mirrored into the range 26 to 30, so only 2 to 4 or 26 to 30 reach
        // gameVars[7].
        if (heading >= 5) {
          // Example: 7 becomes 28.
          heading = 32 - heading + 3;
        }
        this.gameVars[7] = heading;
        this.playerX = this.pivotX;
        this.playerY = this.boxBottom - 16;
        this.gameVars[0] = 0;
        this.gameVars[1] = 6;
        this.gameVars[2] = readByte(this.characterParams, this.character + 63);
        this.gameVars[3] = 2;
        // Monster speed restarts at 8 plus the loop count, losing earlier paddle hit increases.
        this.gameVars[14] = this.gameVars[22] + 8;
        this.gameVars[15] = 0;
        this.posCount = 0;
        this.gameVars[24] = 0;
        // 30 ticks of serve countdown hold the monster above the paddle.
        this.gameVars[26] = 30;
        this.posIndex = 0;
        queueMusic(3);
        return;
      case 4:
        // Interpolates linearly between two neighbouring terrain cells, using gameVars[0] out of 40 as
        // the fraction, then converts to quarter pixels.
        this.playerX = ((this.angleTable[this.playerY % 20] + (((this.angleTable[(this.playerY + 1) % 20] - this.angleTable[this.playerY % 20]) * this.gameVars[0]) / 40)) + this.pivotX) << 2;
        this.gameVars[1] = 0;
        this.gameVars[2] = readByte(this.characterParams, this.character + 0) << 2;
        this.gameVars[3] = 10;
        this.gameVars[4] = 0;
        queueMusic(11);
        return;
      case 5:
        this.posCount = 0;
        this.playerX = this.pivotX << 2;
        this.playerY = this.boxBottom - 6;
        this.gameVars[1] = 0;
        this.gameVars[3] = readByte(this.characterParams, this.character + 45);
        this.gameVars[2] = readByte(this.characterParams, this.character + 54);
        this.gameVars[4] = randomRange(10, 20);
        this.gameVars[5] = randomRange(20, 30);
        queueMusic(15);
        return;
      case 6:
        this.gameVars[3] = readByte(this.characterParams, this.character + 36);
        this.gameVars[1] = 128 - this.gameVars[3];
        this.playerX = this.pivotX << 2;
        this.playerY = this.pivotY << 2;
        this.gameVars[0] = 0;
        this.gameVars[2] = readByte(this.characterParams, this.character + 27);
        int tx = this.playerX >> 2;
        int ty = this.playerY;
        // The first four trail points are spaced by gameVars[2]*waveOffsets[8]/64. The remaining points
        // up to index 253 all repeat the last position.
        for (this.posIndex = 0; this.posIndex < 4; this.posIndex++) {
          this.posXTable[this.posIndex] = tx;
          this.posYTable[this.posIndex] = ty >> 2;
          this.angleTable[this.posIndex] = 0;
          ty += (this.gameVars[2] * BaseScreen.waveOffsets[8]) >> 6;
        }
        int ty2 = ty >> 2;
        while (true) {
          if (this.posIndex >= 254) {
            this.posIndex = 0;
            // objectTable[0] is the head's sprite base; collected segments are appended after it.
            this.objectTable[0] = this.character * 25;
            this.gameVars[4] = 0;
            this.gameVars[11] = 0;
            // cursor picks the start of the range from which item sprites are drawn.
            this.cursor = randomRange(0, 3);
            queueMusic(20);
            return;
          }
          this.posXTable[this.posIndex] = tx;
          this.posYTable[this.posIndex] = ty2;
          this.angleTable[this.posIndex] = 0;
          this.posIndex++;
        }
      default:
        break;
    }
  }

  /**
   * Prepares the preview of the mode at objectTable[selection] and starts a 25-tick intro.
   */
  public void selectGame() {
    // objectTable holds the mode ids that setState(3) wrote.
    this.gameMode = this.objectTable[this.selection];
    this.introTicks = 25;
    switch (this.gameMode) {
      case 0:
        this.playerY = 0;
        this.gameVars[5] = 0;
        this.gameVars[10] = 0;
        return;
      case 1:
        this.gameVars[2] = this.gameVars[10] = this.pivotY + 32;
        this.playerY = this.gameVars[10] << 2;
        this.gameVars[0] = 0;
        this.gameVars[1] = 240;
        this.gameVars[4] = 32;
        this.gameVars[6] = 30;
        this.gameVars[7] = 40;
        this.gameVars[11] = 0;
        return;
      case 2:
        this.gameVars[6] = this.pivotY + 40;
        this.gameVars[3] = -16;
        this.playerX = this.boxLeft + 20;
        this.playerY = this.gameVars[6] << 2;
        this.gameVars[4] = 1;
        this.gameVars[15] = 0;
        this.subState = 0;
        this.gameVars[11] = 0;
        // posXTable is the preview runner: x, y, sprite base 200, speed -4 and type 8, below 50 so
        // it gets ground physics.
        this.posXTable[0] = this.boxRight << 2;
        this.posXTable[1] = this.gameVars[6] << 2;
        this.posXTable[5] = 8;
        this.posXTable[2] = 200;
        this.posXTable[3] = -4;
        this.posXTable[8] = 0;
        this.posXTable[7] = 0;
        this.posXTable[4] = 0;
        return;
      case 3:
        this.stateTick = 0;
        this.gameVars[0] = 0;
        this.playerX = this.pivotX;
        this.playerY = this.pivotY + 36;
        this.gameVars[5] = (this.pivotX + 20) << 2;
        this.gameVars[6] = (this.pivotY + 2) << 2;
        this.gameVars[7] = 20;
        this.subState = 0;
        return;
      case 4:
        this.playerX = this.pivotX << 2;
        this.gameVars[5] = 0;
        this.playerY = 0;
        this.gameVars[0] = 0;
        this.gameVars[10] = 0;
        this.gameVars[3] = 10;
        // A four-point preview track alternating 0, -20, 0 and 20 pixels from the centre.
        this.angleTable[0] = 0;
        this.angleTable[1] = -20;
        this.angleTable[2] = 0;
        this.angleTable[3] = 20;
        return;
      case 5:
        this.playerX = this.pivotX << 2;
        this.playerY = this.pivotY + 40;
        this.gameVars[0] = 0;
        this.gameVars[1] = 0;
        // Two falling objects as x, y pairs; update resets their y when the player turns.
        this.posXTable[0] = this.pivotX - 26;
        this.posXTable[1] = this.boxBottom + 4;
        this.posXTable[2] = this.pivotX + 26;
        this.posXTable[3] = this.pivotY + 24;
        return;
      case 6:
        this.gameVars[3] = 8;
        this.gameVars[1] = 128 - this.gameVars[3];
        this.playerX = this.pivotX << 2;
        this.playerY = (this.pivotY + 30) << 2;
        this.gameVars[0] = 0;
        this.gameVars[2] = readByte(this.characterParams, this.character + 27);
        this.coordX = this.playerX >> 2;
        this.coordY = this.playerY;
        for (this.posIndex = 0; this.posIndex < 4; this.posIndex++) {
          this.posXTable[this.posIndex] = this.coordX;
          this.posYTable[this.posIndex] = this.coordY >> 2;
          this.angleTable[this.posIndex] = 0;
          this.coordY += (this.gameVars[2] * BaseScreen.waveOffsets[8]) >> 6;
        }
        this.coordY >>= 2;
        while (this.posIndex < 254) {
          this.posXTable[this.posIndex] = this.coordX;
          this.posYTable[this.posIndex] = this.coordY;
          this.angleTable[this.posIndex] = 0;
          this.posIndex++;
        }
        this.gameVars[5] = this.pivotX + 24;
        this.gameVars[6] = this.pivotY + 30;
        this.gameVars[7] = 0;
        this.posIndex = 0;
        this.subState = 1;
        // A value of 6 starts the button display outside the pressed range 1 to 3.
        this.angleTable[0] = 6;
        break;
      default:
        break;
    }
  }

  public void initGame() {
    // Every gameVars slot starts at 0, so values the modes do not set read as 0.
    fillArray(this.gameVars, 0, this.gameVars.length, 0);
    this.playerX = 0;
    this.playerY = 0;
    this.posCount = 0;
    this.posIndex = 0;
    this.subState = 0;
    // Once the total reaches 18000 and character 6 is still locked, 1000 points of it are spent to
    // allow one bonus item this game; 18500 becomes 17500.
    if ((this.gameData[7] & 64) != 0 || this.gameData[10] < 18000) {
      this.bonusState = 0;
    } else {
      this.gameData[10] -= 1000;
      this.bonusState = 1;
    }
    this.score = 0;
    // bestScore starts at the stored best for the mode, so the counter shows it until beaten.
    this.bestScore = this.gameData[this.gameMode];
    switch (this.gameMode) {
      case 0: {
        int cnt = 0;
        this.posCount = 0;
        while (this.posCount < 8) {
          // Eight blocks as x, y pairs: posCount % 4 picks one of four rows half a box apart and
          // each record gets up to a third of the box added at random.
          this.objectTable[cnt + 0] = this.boxLeft + (this.posCount / 4) * this.boxWidth / 2 + randomRange(0, this.boxWidth / 3) + (this.posCount % 2 == 1 ? this.boxWidth / 2 : 0);
          this.objectTable[cnt + 1] = this.boxTop + (this.posCount % 4) * this.boxHeight / 2 + randomRange(0, this.boxHeight / 3);
          cnt += 2;
          this.posCount++;
        }
        while (this.posCount < 12) {
          this.objectTable[cnt + 0] = randomRange(0, this.boxWidth);
          // Four more blocks, each row half a box lower than the last.
          this.objectTable[cnt + 1] = this.boxTop + ((this.boxHeight / 2) * (this.posCount - 8)) + randomRange(0, this.boxHeight / 3);
          cnt += 2;
          this.posCount++;
        }
        // posIndex ends at 10, the bound of the cloud timer loop in update.
        this.posIndex = 3;
        while (this.posIndex < 10) {
          // Writes to the same posXTable[cnt] entry on every pass, because cnt does not change inside
          // this loop.
          this.posXTable[cnt] = randomRange(3, 8);
          this.posIndex++;
        }
        this.subState = 0;
        this.posYTable[2] = 0;
        break;
      }
      case 1:
        // The rope line is 24 pixels below centre, new accelerations come from 28 to 40, and
        // character 8 gets one spare life.
        this.gameVars[10] = this.pivotY + 24;
        this.gameVars[6] = 28;
        this.gameVars[7] = 40;
        this.gameVars[19] = this.character == 8 ? 1 : 0;
        break;
      case 2:
        // The ground is 20 pixels above the box bottom; runners come every 24 ticks or so at
        // first.
        this.gameVars[6] = this.boxBottom - 20;
        this.gameVars[3] = -16;
        this.gameVars[12] = 24;
        this.gameVars[13] = randomRange(20, 40);
        this.gameVars[14] = randomRange(0, 8);
        this.subState = 0;
        break;
      case 3:
        loadBricks();
        // Two spare lives; the first extra life drop needs 20 points.
        this.gameVars[27] = 2;
        this.gameVars[30] = 20;
        break;
      case 4:
        // Track half width 40, first item at row 3 with a random target type.
        this.gameVars[13] = 40;
        this.gameVars[14] = -10;
        this.gameVars[6] = 1;
        this.gameVars[7] = 3;
        this.gameVars[9] = randomRange(0, 4) + 100;
        int rowOffset = 0;
        for (int cellIndex = 0; cellIndex < 20; cellIndex++) {
          // Every 10 cells, a new random 10-entry terrain pattern is chosen; higher playerY values
          // allow more patterns, up to 12.
          if (cellIndex % 10 == 0) {
            rowOffset = randomRange(0, minValue(8, this.playerY / 20) + 4) * 10;
          }
          this.angleTable[cellIndex] = BaseScreen.curveOffsets[rowOffset++];
        }
        break;
      case 6:
        // The snake starts as the head alone.
        this.posCount = 1;
        break;
      default:
        break;
    }
    startRound();
  }

  public void hitTarget(int id) {
    // id is 100 plus the target type; each hit plays sound 5.
    queueMusic(5);
    int hitType = id - 100;
    // Type 4 is the bonus item: it only marks bonusState and scores nothing.
    if (hitType == 4) {
      this.bonusState = 2;
      return;
    }
    // A streak grows on the same type as before or when type 3 is involved on either side.
    // Example: types 0, 0, 3, 1 give streaks 1, 2, 3, 1 and add 7 points.
    if (hitType == this.lastHitType || this.lastHitType == 3 || hitType == 3) {
      this.comboStreak++;
      this.bestCombo = maxValue(this.comboStreak, this.bestCombo);
    } else {
      this.comboStreak = 1;
    }
    // Type 3 never becomes lastHitType unless it is the first hit of the round.
    if (this.lastHitType < 0 || hitType < 3) {
      this.lastHitType = hitType;
    }
    this.score += this.comboStreak;
    // The hit total is capped at 20000; state 20 checks it for the 777 unlock.
    if (this.gameData[12] < 20000) {
      this.gameData[12]++;
    }
    // Shows the combo popup for 10 ticks.
    this.flashTimer = 10;
  }

  /**
   * Copies the 80-cell layout chosen by gameVars[21] into angleTable and counts the bricks that must be
   * broken. Type 7 is not counted, so it is never required to clear the layout.
   */
  public void loadBricks() {
    this.gameVars[25] = 0;
    for (int i = 0; i < 80; i++) {
      int brick = readByte(this.brickLayouts[this.gameVars[21]], i);
      // The low 4 bits are the brick kind; 0 is an empty cell.
      if (brick > 0 && (brick & 15) != 7) {
        this.gameVars[25]++;
      }
      // Kind 6 gets shield bit 32 and kind 7 gets bits 32 and 64, the bits breakBrick tests.
      if ((brick & 15) == 6) {
        brick += 32;
      } else if ((brick & 15) == 7) {
        brick += 96;
      }
      this.angleTable[i] = brick;
    }
  }

  /**
   * Breaks the brick at startCell on a 10x8 grid. startCell / 10 is the row and startCell % 10 is
   * the column.
   */
  public void breakBrick(int startCell) {
    // Each stack entry packs row << 8, column << 4 and the next neighbour case to try; the array
    // has 3 entries.
    int[] stack = new int[3];
    int depth = 0;
    int cx = startCell % 10;
    int cy = startCell / 10;
    // A protected brick (bit 32 or 64) breaks only while gameVars[15] is set; otherwise it just loses
    // bit 32 at the end.
    if (this.gameVars[15] != 0 || (this.angleTable[startCell] & 96) == 0) {
      queueMusic(2);
      // Clears connected bricks; each stack entry keeps row, column and the next neighbour to try.
      int dir = 0;
      while (true) {
        switch (dir) {
          case 0: {
            int cell = cy * 10 + cx;
            // An empty cell pops the stack and resumes at the saved case; with an empty stack the
            // call ends.
            if (this.angleTable[cell] == 0) {
              if (depth != 0) {
                depth--;
                cy = stack[depth] >> 8;
                cx = (stack[depth] >> 4) & 15;
                dir = stack[depth] & 15;
                continue;
              }
              return;
            }
            // posXTable logs the cell as row << 8 | column so drawScreen can repaint it from the
            // background; posIndex counts the logged cells.
            this.posXTable[this.posIndex++] = (cy << 8) | cx;
            // A fragment record (type 0) at the cell centre.
            int p = this.posCount << 2;
            this.objectTable[p + 0] = this.boxLeft + cx * 12 + 6;
            this.objectTable[p + 1] = this.boxTop + (cy << 3) + 4;
            this.objectTable[p + 2] = 0;
            this.objectTable[p + 3] = 0;
            this.posCount++;
            // A cell with bit 16 drops a power-up: an extra life when gameVars[28] reached
            // gameVars[30], which then rises by 10; otherwise one draw under 10 gives type 6, then
            // a second under 30 gives 4, else 2.
            if ((this.angleTable[cell] & 16) != 0) {
              int q = this.posCount << 2;
              this.objectTable[q + 0] = this.boxLeft + cx * 12 + 6;
              this.objectTable[q + 1] = this.boxTop + (cy << 3) + 4;
              if (this.gameVars[28] >= this.gameVars[30]) {
                this.gameVars[28] -= this.gameVars[30];
                this.gameVars[30] += 10;
                this.objectTable[q + 2] = 5;
              } else {
                this.objectTable[q + 2] = randomRange(0, 100) < 10 ? 6 : randomRange(0, 100) < 30 ? 4 : 2;
              }
              this.objectTable[q + 3] = 0;
              this.posCount++;
            } else if (randomRange(0, 40) < 17) {
              int q = this.posCount << 2;
              this.objectTable[q + 0] = this.boxLeft + cx * 12 + 6;
              this.objectTable[q + 1] = this.boxTop + (cy << 3) + 4;
              if (randomRange(0, 5) == 0 && this.bonusState == 1) {
                this.bonusState = 0;
                this.objectTable[q + 2] = 104;
              } else {
                this.objectTable[q + 2] = 100 + randomRange(0, 4);
              }
              this.objectTable[q + 3] = 0;
              this.posCount++;
            }
            int kind = this.angleTable[cell] & 15;
            this.angleTable[cell] = 0;
            this.score++;
            // Kind 7 was not counted by loadBricks, so it is not taken off the remaining count.
            if (kind != 7) {
              this.gameVars[25]--;
            }
            if (kind != 8) {
              if (depth != 0) {
                depth--;
                cy = stack[depth] >> 8;
                cx = (stack[depth] >> 4) & 15;
                dir = stack[depth] & 15;
                continue;
              }
              return;
            }
            // Only kind 8 spreads. Cases 0 to 7 visit up-left, up, up-right, left, right,
            // down-left, down and down-right, falling through past neighbours outside the 10 by 8
            // grid.
            if (cx > 0 && cy > 0) {
              stack[depth] = (cy << 8) | (cx << 4) | 1;
              depth++;
              cx--;
              cy--;
              dir = 0;
              continue;
            }
          }
          case 1:
            if (cy > 0) {
              stack[depth] = (cy << 8) | (cx << 4) | 2;
              depth++;
              cy--;
              dir = 0;
              continue;
            }
          case 2:
            if (cx < 9 && cy > 0) {
              stack[depth] = (cy << 8) | (cx << 4) | 3;
              depth++;
              cx++;
              cy--;
              dir = 0;
              continue;
            }
          case 3:
            if (cx > 0) {
              stack[depth] = (cy << 8) | (cx << 4) | 4;
              depth++;
              cx--;
              dir = 0;
              continue;
            }
          case 4:
            if (cx < 9) {
              stack[depth] = (cy << 8) | (cx << 4) | 5;
              depth++;
              cx++;
              dir = 0;
              continue;
            }
          case 5:
            if (cx > 0 && cy < 7) {
              stack[depth] = (cy << 8) | (cx << 4) | 6;
              depth++;
              cx--;
              cy++;
              dir = 0;
              continue;
            }
          case 6:
            if (cy < 7) {
              stack[depth] = (cy << 8) | (cx << 4) | 7;
              depth++;
              cy++;
              dir = 0;
              continue;
            }
          case 7:
            if (cx < 9 && cy < 7) {
              // The last neighbour saves case 0, so after it the original cell is visited again;
              // it is empty by then and pops further.
              stack[depth] = (cy << 8) | (cx << 4);
              depth++;
              cx++;
              cy++;
            }
            dir = 0;
            break;
          default:
            break;
        }
      }
    }
    // Shield path: 65503 clears only bit 32, so kind 6 breaks on its next hit while kind 7 keeps
    // bit 64; a type 1 flash record is added at the cell corner.
    this.angleTable[startCell] &= 65503;
    int i = this.posCount * 4;
    this.objectTable[i + 0] = this.boxLeft + (cx * 12);
    this.objectTable[i + 1] = this.boxTop + (cy * 8);
    this.objectTable[i + 2] = 1;
    this.objectTable[i + 3] = 0;
    this.posCount++;
    queueMusic(2);
  }

  public void drawProjectedLine(int x1, int y1, int x2, int y2) {
    // Both ends are turned by the view angle gameVars[10] before the line is drawn.
    rotatePoint(x1, y1, this.gameVars[10]);
    int tx1 = this.rotatedX;
    int ty1 = this.rotatedY;
    rotatePoint(x2, y2, this.gameVars[10]);
    drawLine(tx1, ty1, this.rotatedX, this.rotatedY);
  }

  public void placeTarget() {
    // Retries random points inside the box, 10 pixels in, until one is more than 32 from the snake
    // head at posIndex.
    do {
      this.rotatedX = randomRange(this.boxLeft + 10, (this.boxRight - 10) + 1);
      this.rotatedY = randomRange(this.boxTop + 10, (this.boxBottom - 10) + 1);
    } while (approxDistance(this.rotatedX, this.rotatedY, this.posXTable[this.posIndex], this.posYTable[this.posIndex]) <= 32);
  }

  public void selectLanguageByKey(int key) {
    // Key codes from KEY_NUM1 upward index availableLangs. A negative availableLangs entry means the key has no
    // resource.
    if (key >= KEY_NUM1 && key < BaseScreen.langFiles.length + KEY_NUM1 && this.availableLangs[key - KEY_NUM1] >= 0) {
      loadStrings(BaseScreen.langFiles[this.availableLangs[key - KEY_NUM1]]);
      this.langIndex = this.availableLangs[key - KEY_NUM1];
      setLanguageSuffix(this.langIndex);
      // Setting 998 ends the wait loop in loadAssets and makes paint show the loading screen.
      enterMainMenu();
      this.gameState = 998;
    }
  }

	// draw things in the current state
	public void drawScreen(int state) {
		graphics.setFont(currentFont);
		int buttonPress = 0;

		// draw back view
		graphics.drawImage(backBufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		//
		// draw the components of the current state
		//
		switch(state) {

		case 0:
			fillScreen(0xffffff);
			graphics.drawImage(logoImage, pivotX, pivotY, Graphics.HCENTER | Graphics.VCENTER);
			break;

		case 1: {
			// draw title
			int centerY2 = pivotY + (boxHeight - screenHeight) / 4;
			// Title logo sprite sits above the centre, moved up more on taller screens.
			drawSprite(pivotX, centerY2 - 14, 296);
			int centerY = pivotY + (screenHeight - 120) / 12;

			// jump
			if (objectTable[2] == 0) {
				if (absValue(objectTable[0]) < 68) {
					setCursor(frameBase + 3);
					drawSpriteShaded(pivotX + objectTable[0], centerY + objectTable[1], cursorPos, 1);
				}
			} 

			// move on a circle
			else if (objectTable[2] <= 6) {
				
				// this will pick the correct frame
				int turn = objectTable[2] < 4 ? objectTable[2] - 1 : 6 - objectTable[2];

				drawSprite(pivotX + objectTable[0], centerY + objectTable[1], 
						135 + (3 * character + turn));
			} 

			// stand still
			else {
				setCursor(frameBase + 4);
				drawSprite(pivotX + objectTable[0], centerY + objectTable[1], cursorPos);
			}

			// show blinking message
			setFontColor(51, 1);
			// The prompt shows for 3 ticks out of every 6.
			if (stateTick % 6 > 2) {
				drawText(pivotX, screenHeight - spriteImages[295].getHeight() - lineHeight - 6, strings[16]);
			}
			break;
		}

		// show menu
		case 2:
			
		case 13: {

			int menuX = boxLeft + 38;
			// Menu block of six rows, each lineHeight + rowHeight tall, centred vertically; the
			// selected row is offset by selection rows.
			int menuY = 4 + (screenHeight - 6 * (lineHeight + rowHeight) - rowHeight) / 2 + selection * (lineHeight + rowHeight);

			// draw arrow pointing to the selection
			if (cursorPos >= 0) {
				drawSprite(menuX - 10, menuY + lineHeight / 2, 297);
			}

			// draw the selected element of the menu
			setFontColor(3, 0);
			// State 13 reuses this menu with other texts for the first and last entries.
			if (gameState == 13 && selection == 0) {
				drawText(menuX, menuY, strings[8]);
			} else if (gameState == 13 && selection == 5) {
				drawText(menuX, menuY, strings[15]);
			} else {    
				drawText(menuX, menuY, strings[9 + selection]);
			}
			break;
		}

			// show select world
		case 3: {

			setFontColor(113, 1);

			// update selected world
			gameMode = objectTable[selection];

			// show information about the selected world
			int x2 = boxLeft + 12 + 15 * selection;
			int y2 = boxTop + 36;
			drawSprite(x2, y2, 299 + (stateTick % 4 < 2 ? 1 : 0));
			drawClipped(spriteImages[298], x2 - 5, y2 - 5, gameMode * 10, 0, 10, 10);
			drawText(pivotX, (y2 - 5 + 8 + 6 + pivotY - lineHeight) / 2, strings[29 + gameMode]);
			// Clips the preview to a 96 by 42 window below the centre.
			setClipRect(pivotX - 48, pivotY + 2, pivotX + 48, pivotY + 40 + 4);

			// show preview for each world
			switch(gameMode) {

			case 0: {
				setColorIndex(51);

				// draw player character
				int heroHeight = playerY >> 2;
	
				int baseY2 = pivotY + 30;
				int tilt = gameVars[10];

				// this will pick the correct frame
				setCursor(frameBase + 4);
				drawSprite(pivotX, baseY2 - (playerY >> 2), 
						tilt != 0 && tilt <= 7 ?
								135 + (3 + minValue(2, 3 - absValue(tilt - 4))) :
									cursorPos);

				// show ropes
				if (heroHeight < 0) {
					drawLine(boxLeft + 4 + 12, baseY2, pivotX - 6, baseY2 - heroHeight);
					drawLine(pivotX + 6, baseY2 - heroHeight, boxRight - 4 - 12, baseY2);
					drawHLine(pivotX - 6, pivotX + 6, baseY2 - heroHeight);
				} else {
					drawHLine(boxLeft + 4 + 12, boxRight - 4 - 12, baseY2);
				}
				// buttonPress drives the button picture at the end; values 1 to 3 show it pressed.
				buttonPress = gameVars[10];
				break;
			}
				
			case 1: {
				setColorIndex(2);

				// The shadow's half width shrinks by one pixel per 5 pixels of height, from 4 to
				// 0.
				int shadowWidth = 4 - minValue(4, (gameVars[10] - (playerY >> 2)) / 5);
				drawHLine(pivotX - shadowWidth, 
						pivotX + shadowWidth,
						gameVars[10] + 1);

				// The phase in steps of 113 gives 0 to 31, folded to 0 to 16 and halved for
				// sprites 211 to 219; phase 1800 gives 16 and sprite 219.
				int spin  = (gameVars[0] + 56) % 3600 / 113;
				if (spin > 16) {
					spin = 31 - spin;
				}

				// draw ball behind the character
				if (gameVars[0] < 1800) {
					drawSprite(
							pivotX - 20, gameVars[2] - 9, 
							211 + spin / 2);
				}

				// draw player character
				int heroY = playerY >> 2;
	
				int heroFrame = 4;
				// On the ground gameVars[11] of 2 or more picks landing frames 25 to 27; 2 gives
				// 25 and 6 gives 27.
				if (heroY == gameVars[10]) {
					int heelTilt = minValue(27, 24 + absValue(gameVars[11]) / 2);
					if (heelTilt > 24) {
						heroFrame = heelTilt;
					}
				}

				setCursor(frameBase + heroFrame);
				drawSprite(pivotX, heroY, 
						heroFrame < 25 ? cursorPos : 135 + (3 + heroFrame - 25));

				// draw ball in front of the character
				if (gameVars[0] >= 1800) {
					drawSprite(
							pivotX - 20, gameVars[2] - 9, 
							211 + spin / 2);
				}
				buttonPress = gameVars[9];
				break;
			}
				
			case 2: {

				// draw player character
				int baseY4 = playerY >> 2;

				// On the ground the walk frames cycle with frameCount; in the air frame +5 is
				// used.
				setCursor(frameBase + 3 + (baseY4 == gameVars[6] ? 5 + frameCount % 4 * 5 : 5));
				drawSprite(playerX, baseY4, cursorPos);

				// draw floor at the feet
				setColorIndex(2);
				int shadowWidth = 4 - minValue(4, (gameVars[6] - baseY4) / 5);
				drawHLine(playerX - shadowWidth, 
						playerX + shadowWidth, 
						gameVars[6]);

				// draw other character
				int x4 = posXTable[0] >> 2;
				int y4 = posXTable[1] >> 2;

				// draw floor at the feet
				shadowWidth = 4 - minValue(4, (gameVars[6] - y4) / 5);
				drawHLine(x4 - shadowWidth, 
						x4 + shadowWidth, 
						gameVars[6]);
				setCursor(posXTable[2] + 3 + (posXTable[3] == 0 ? 0 : 
					(gameVars[6] == y4) ? 5 + frameCount % 4 * 5 : 5));
				drawSpriteShaded(x4, 
						y4, 
						cursorPos, 
						posXTable[3] < 0 ? 1 : 0);

				// draw energy bar (upper left corner)
				int lifeX = boxLeft + 40;
				int lifeY = pivotY + 4;
				// Three empty icons are drawn first and the full ones over them.
				for (int i = 0; i < 3; i++) {
					drawSprite(lifeX, lifeY, 225);
					lifeX += 14;
				}

				// full bars
				lifeX = boxLeft + 40;
				// gameVars[4] counts half units; e.g. 5 draws two full icons and then a half
				// icon clipped to 7 px.
				for (int i = 0; i < gameVars[4] / 2; i++) {
					drawSprite(lifeX, lifeY, 224);
					lifeX += 14;
				}

				// half bar
				if ((gameVars[4] & 1) != 0) {
					graphics.setClip(lifeX, lifeY, 7, 11);
					drawSprite(lifeX, lifeY, 224);
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
				buttonPress = gameVars[11];
				break;
			}
				
			case 3:

				// draw player character
				setCursor(frameBase + 3 + frameCount % 4 * 5);
				drawSpriteShaded(
						playerX, playerY + 6, 
						cursorPos, 
						gameVars[0] == 0 ? 1 : 0);

				drawSprite(
						gameVars[5] >> 2,
						gameVars[6] >> 2, 
						236);

				buttonPress = subState;
				break;

			case 4: {

				// draw waves
				setColorIndex(51);
				int y = pivotY + 40 + gameVars[0];
				int piece = 20;
				// Track rows are 40 pixels apart, drawn from the bottom up and shifted by the
				// progress gameVars[0].
				for (int i = playerY; y >= pivotY - 30;) {
					int x5 = pivotX + angleTable[i % 4];
					int x6 = pivotX + angleTable[(i + 1) % 4];

					drawProjectedLine(x5 - piece, y, x6 - piece, y - 40);
					drawProjectedLine(x5 + piece, y, x6 + piece, y - 40);

					y -= 40;
					++i;
				}

				rotatePoint(playerX >> 2, pivotY + 40, 0);

				// draw player character
				int heading = 0;
				// The direction gives heading 7 or 1; headings above 4 use the mirrored frame.
				heading += gameVars[5] == 0 ? 7 : 1;
				boolean flip = false;
				heading = heading & 7;
				if (heading > 4) {
					heading = 8 - heading;
					flip = true;
				}
				
				setColorIndex(2);
				fillCircle(rotatedX, rotatedY - 1, 5, 3);
				setCursor(frameBase + heading + 5 + frameCount % 4 * 5);
				drawSpriteShaded(rotatedX, rotatedY, cursorPos, flip ? 1 : 0);

				buttonPress = subState;
				break;
			}

			case 5: {
				
				for (int i = 0; i < 4; i += 2) {
					drawSprite(posXTable[i], 
							posXTable[i + 1],
							19);
				}

				// draw player character
				int facing = gameVars[0] == 0 && 
				gameVars[1] > 0 ||
				gameVars[0] != 0 && 
				gameVars[1] < 0 ? 3 : 2;
				setCursor(frameBase + facing + frameCount % 4 * 5);
				drawSpriteShaded(
						playerX >> 2, playerY, 
						cursorPos, 
						gameVars[0] == 0 ? 1 : 0);

				buttonPress = subState;
				break;
			}

			case 6: {

				// draw waving characters
				int t = posIndex;
				// subState segments are drawn, one every fourth trail entry from the head.
				for (int i = 0; i < subState; i++) {
					int dir = angleTable[t] / 4;
					boolean flip = false;
					if (dir > 4) {
						dir = 8 - dir;
						flip = true;
					}
					setCursor(frameBase + dir);
					drawSpriteShaded(
							posXTable[t], 
							posYTable[t], 
							cursorPos, 
							flip ? 1 : 0);
					
					t += 4;
					// Same 255-slot ring as gameMode 6 gameplay, wrapped by subtraction; this needs t
					// + 4 < 510.
					if (t >= 255) {
						t -= 255;
					}
				}

				// draw the catcher
				int heading = gameVars[7] / 4;
				boolean flip = false;
				if (heading > 4) {
					heading = 8 - heading;
					flip = true;
				}
				int cX = gameVars[5];
				int cY = gameVars[6];
				// subState 1 shows the character with overlay 269, otherwise sprite 268 alone.
				if (subState == 1) {
					setCursor(frameBase + heading);
					drawSpriteShaded(cX, cY, cursorPos, flip ? 1 : 0);
					drawSprite(cX, cY, 269);
				} else {
					drawSprite(cX, cY, 268);
				}

				buttonPress = angleTable[0];
				break;
			}

			default:
				break;
			}
			resetClip();

			// draw controls for changing the stage
			x2 = pivotX + 42;
			y2 = pivotY + 42;
			// The stage buttons look pressed while buttonPress is 1 to 3; the stored best for the
			// mode is drawn beside its icon.
			int pressedLook = buttonPress > 0 && buttonPress < 4 ? 1 : 0;
			drawSprite(x2, y2, 290 + pressedLook);
			drawSprite(x2, y2, 293 + pressedLook);
			if (pressedLook == 1) {
				drawSprite(x2, y2, 292);
			}
			drawClipped(spriteImages[301], pivotX - 46, pivotY + 3, 0, 0, 12, 9);
			formatInt(byteBuffer, gameData[gameMode]);
			drawNumber(pivotX - 46 + 12 + 2, pivotY + 3, 1);

			break;
		}

			// select hero
		case 4: {
			setFontColor(113, 1);

			// update selection
			character = objectTable[selection];

			// draw box with options
			int step = 16;
			// Slot width is screenWidth / 9 capped at 16, and the nine slots
			// are centred on pivotX.
			int slotWidth = minValue(step, screenWidth / 9);
			int x3 = pivotX - slotWidth * 9 / 2 + 6;
			int y3 = boxTop + 36 + 6;
			for (int i = 0; i < posCount; i++) {
				if (i != selection) {
					int frm = objectTable[i] * 15 + 4;
					// Bit n of gameData[7] marks hero n as unlocked; locked heroes get a silhouette
					// frame.
					if ((gameData[7] & (1 << objectTable[i])) != 0) {
						drawSprite(x3, y3, frm);
					} else {
						// Locked characters use silhouettes at 166 + 3 * (n - 1); characters 0 and
						// 1 both start at 166.
						drawSprite(x3, y3, 166 + (objectTable[i] == 0 ? 0 : (objectTable[i] - 1) * 3));
					}
				}
				x3 += slotWidth;
			}

			// draw the selected option and update 'cursorPos'
			x3 = pivotX - (slotWidth * 9) / 2 + 6 + slotWidth * selection;
			// Also sets cursorPos for later drawing; frameCount % 2 alternates two 5-frame sets to
			// animate the selected hero.
			cursorPos = objectTable[selection] * 15 + (frameCount % 2) * 5 + 9;
			if ((gameData[7] & (1 << objectTable[selection])) != 0) {
				drawSprite(x3, y3, cursorPos);
			} else {
				drawSprite(x3, y3, 166 + (objectTable[selection] == 0 ? 0 : (objectTable[selection] - 1) * 3) + frameCount % 2 + 1);
			}

			// draw cursor
			if (stateTick % 4 < 2) {
				setColorIndex(51);
				drawHLine(
						x3 - 6, 
						x3 + 6, 
						y3 + 2);
			}

			// show the name of the hero or the locked message
			int flag;

			// Story entry is flag - 16: unlocked texts are entries 0 to 8, locked ones 9 to 17, so
			// character 2 uses entry 2 or 11.
			if ((gameData[7] & (1 << character)) != 0) {
				drawText(pivotX, y3 + 4, strings[36 + character]);
				flag = 16 + character;
			} else {
				drawText(pivotX, y3 + 4, strings[20]);
				flag = 25 + character;
			}

			// show description of the selected hero
			setFontColor(51, 0);
			setColorIndex(51);
			step = (screenHeight - (y3 + 4)) / 5;
			if (step > rowHeight) {
				step = rowHeight;
			}
			int sep = 12;
			if (flag >= 0) {
				// The locked and unlocked texts are indexed by flag (16.. or 25..), offset by 29 -
				// 45 into story.
				for (int i = 0; i < story[29 + flag - 45].length; i++) {
					graphics.setFont(smallFont);
					drawText(4, y3 + 8 + sep + sep * i, story[29 + flag - 45][i]);
				}
			}
			break;
		}
			
		case 5: {
			// In mode 3 the popup waits until the logged brick cells are repainted.
			if ((gameMode != 3 || posIndex <= 0) && flashTimer > 0) {
				formatInt(byteBuffer, comboStreak);

				int popupX = comboPos[0];
				int popupY = comboPos[1];
				// drawNumber draws the digits formatInt put in byteBuffer and returns their width,
				// used to place the x sign.
				int w = drawNumber(popupX, 
						popupY,
						1);

				// if more than one, add symbol 'x' to draw the amount
				if (comboStreak > 1) {
					drawClipped(spriteImages[301], popupX + w, popupY - 2, 36, 0, 22, 9);
				}
			}

			switch(gameMode) {

			case 0: {
				setClipRect(
						boxLeft + 3,
						boxTop + 7,
						boxRight - 2,
						boxBottom - 6);

				int wInt;
				int balloonY;
				int heartY;
				// playerY is held at 4x scale; above 240 px the view shows the sky scene instead
				// of the block tower.
				if ((wInt = playerY >> 2) > 240) {
					int offset = 0;
					// draw clouds

					for (int i = 0; i < 10; i++) {
						int x10 = cloudPositions[offset];
						int y10 = cloudPositions[offset + 1];

						// The first three clouds always show; the rest only while their blink
						// timer is positive.
						if (i < 3 || posXTable[i] > 0) {
							drawSprite(
									boxLeft + x10, boxTop + y10, 
									190 + minValue(5, 2 + i));
						}
						offset += 2;
					}

					if (subState > 0) {
						// Effect frames run from max(6, t + 3) to min(t + 7, 10) - 1 with t =
						// posYTable[2]; t = 2 draws 6, 7 and 8.
						for (int i = maxValue(6, posYTable[2] + 3); i < minValue(posYTable[2] + 7, 10); i++) {
							drawSprite(posYTable[0], posYTable[1], 
									190 + i);
						}
					}

					drawSprite(pivotX, boxBottom - 10, 
							190);

					// In the sky scene the marker rises one pixel per 20 pixels of height.
					drawSprite(pivotX, boxBottom - 13 - wInt / 20, 
							191);

					drawSprite(pivotX, boxBottom - 13 - wInt / 20, 
							202);

					balloonY = boxBottom - 13 - (gameVars[2] >> 2) / 20;
					heartY = boxBottom - 13 - (gameVars[1] >> 2) / 20;
				} else {

					final int width = 17 + 13;
					final int step = 4;
					final int size = 22 - 5;
					int x13 = 0;
					int y13 = 0;
					setColorIndex(51);
					wInt = playerY >> 2;

					int scrollOffset = gameVars[3];

					// draw the first blocks, only above the top line
					int i = 0; 
					// A stride of 4 ints visits every other two-int record of the first eight.
					for (; i < 16; i += step) {

						x13 = objectTable[i + 0];
						// Block rows wrap over twice the map height, scrolled by scrollOffset.
						y13 = boxTop + ((objectTable[i + 1] + scrollOffset) % (boxHeight << 1));

						if (y13 - scrollOffset < pivotY) {
							drawSprite(x13 + width, y13 + size, 
									223);
						}
					}

					// draw the other blocks
					for (; i < posCount << 1; i += step) {

						x13 = objectTable[i + 0];
						y13 = boxTop + ((objectTable[i + 1] + scrollOffset) % (boxHeight << 1));

						// Blocks above the scrolled top use sprite 203, the rest sprite 204.
						if (y13 - scrollOffset < 0) {
							drawSprite(x13, y13,
									203);
						} else {
							drawSprite(x13, y13,
									204);
						}
					}

					// draw floor
					if (scrollOffset < boxHeight) {
						drawSprite(pivotX, pivotY + scrollOffset, 235);
					}

					// draw player character
					y13 = pivotY + gameVars[3];
					int tilt = gameVars[10];

					// this will pick the correct frame
					setCursor(frameBase + 4);
					drawSprite(
							pivotX, 
							pivotY - (playerY >> 2) + gameVars[3], 
							tilt != 0 && tilt <= 7 ? 
									135 + (3 * character + minValue(2, 3 - absValue(tilt - 4))) :
										cursorPos);

					// show ropes
					if (wInt < 0) {
						drawLine(boxLeft, y13, pivotX - 6, y13 - wInt);
						drawLine(pivotX + 6, y13 - wInt, boxRight, y13);
						drawHLine(pivotX - 6, pivotX + 6, y13 - wInt);
					} else {
						drawHLine(boxLeft, boxRight, y13);
					}

					balloonY = y13 - (gameVars[2] >> 2);
					heartY = y13 - (gameVars[1] >> 2);
				}

				// draw difficulty
				setColorIndex(51);
				// The marker reaches left of centre while gameVars[13] is 6 and right of it from 4
				// down.
				int limit = pivotX - 6 + 6 * minValue(2, 6 - gameVars[13]);

				drawHLine(pivotX - 2 * 3, limit, balloonY);

				if (gameVars[13] > 0) {
					drawSprite(limit, balloonY, 205);
				}

				drawSprite(pivotX - 8 - 8 + 8 / 4, heartY - 4 + 5, 245);

				resetClip();

				// draw lives
				int rowY = boxBottom + (screenHeight >= 140 ? 0 : -14);
				int heartRowY = 0;
				int l = 0;
				int heartX = pivotX - 59;
				// While gameVars[12] is set and fewer than 5 lives remain, the hearts flicker on
				// odd ticks and an extra one shows on those ticks.
				for (l = 0; l < gameVars[11]; l++) {
					heartRowY = rowY + (l % 2) * -2 - 3;
					if (gameVars[12] == 0 ||
							gameVars[11] < 5 ||
							(stateTick & 1) == 0) {
						drawSprite(heartX, heartRowY + 4, 201);
					}
					heartX += 7;
				}
				// draw blinking heart
				heartRowY = rowY + (l % 2) * -2 - 3;
				if (gameVars[12] > 0 && 
						gameVars[11] < 5 && 
						(stateTick & 1) != 0) {
					drawSprite(heartX, heartRowY + 4, 201);
				}

				// show blinking message
				if (gameVars[1] >= 8000) {
					setFontColor(
							(stateTick & 1) == 0 ? 109 : 0, 
							1);
					drawText(pivotX, pivotY + 28, strings[23]);
					drawText(pivotX, 
							pivotY + 42, 
							strings[21] + " " +  ((gameVars[1] >> 2) - 2000));
				}
				break;
			}

			case 1: {
				setColorIndex(2);

				int shadowWidth = 4 - minValue(4, (gameVars[10] - (playerY >> 2)) / 5);
				drawHLine(playerX - shadowWidth, 
						playerX + shadowWidth, 
						gameVars[10] + 1);

				int spin  = (gameVars[0] + 56) % 3600 / 113;
				if (spin > 16) {
					spin = 31 - spin;
				}

				// draw ball behind the character
				if (gameVars[0] < 1800) {
					drawSprite(
							playerX - 20, gameVars[2] - 9, 
							211 + spin / 2);
				}

				// draw player character
				int heroY = playerY >> 2;
	
				int heroFrame = 4;
				if (heroY == gameVars[10]) {
					int heelTilt = minValue(27, 24 + absValue(gameVars[11]) / 2);
					if (heelTilt > 24) {
						heroFrame = heelTilt;
					}
				}

				setCursor(frameBase + heroFrame);
				drawSprite(playerX, heroY, heroFrame < 25 ? cursorPos : 135 + (character * 3 + heroFrame - 25));

				// draw effect
				if (gameVars[14] > 0) {
					// The orbiting item is clipped to the box.
					setClipRect(
							boxLeft + 3, boxTop + 7, 
							boxRight - 2, boxBottom - 6);
					drawSprite(
							gameVars[15], gameVars[16], 
							312 + gameVars[17]);
					resetClip();
				}
				
				// draw ball in front of the character
				if (gameVars[0] >= 1800) {
					drawSprite(
							playerX - 20, gameVars[2] - 9, 
							211 + spin / 2);
				}
				break;
			}

			case 2: {

				// draw clouds
				setClipRect(
						boxLeft + 3, boxTop + 7, 
						boxRight - 2, boxBottom - 6);
				int x = boxLeft - subState;
				int cloudFrame = 0;
				while(x < boxRight) {
					drawSprite(x, gameVars[6], 
							228 + cloudFrame);
					cloudFrame = (cloudFrame + 1) % 3;
					x += 16 * 2;
				}
				
				// draw wings
				for (int i = 0; i < posCount * 9; i += 9) {

					// Ground items are drawn first so runners and targets cover them.
					if (objectTable[i + 5] == 80) {
						drawSprite(
								objectTable[i + 0] >> 2, 
								objectTable[i + 1] >> 2, 
								222 + objectTable[i + 2] - 1 - 5);
					}
				}

				int wInt = playerY >> 2;

				setCursor(frameBase + 3 + (wInt == gameVars[6] ? 5 + frameCount % 4 * 5 : 5));
				drawSprite(playerX, wInt, cursorPos);

				setColorIndex(2);
				int shadowWidth = 4 - minValue(4, (gameVars[6] - wInt) / 5);
				drawHLine(playerX - shadowWidth, 
						playerX + shadowWidth, 
						gameVars[6]);

				for (int i = 0; i < posCount * 9; i += 9) {
					int x13 = objectTable[i + 0] >> 2;
					int y13 = objectTable[i + 1] >> 2;

					if (objectTable[i + 5] >= 100) {
						drawSprite(x13, y13 - 5, 
								312 + objectTable[i + 5] - 100);
					} 

					else if (objectTable[i + 5] == 81) {
						int bounce = frameCount % 4;
						drawSprite(
								x13, y13 + (bounce == 3 ? 1 : bounce), 
								259);
					} 

					// wings are already drawn
					else if (objectTable[i + 5] == 80) {
						continue;
					} 

					// other block
					else {

						// draw floor at the feet
						shadowWidth = 4 - minValue(4, (gameVars[6] - y13) / 5);
						drawHLine(x13 - shadowWidth, 
								x13 + shadowWidth, 
								gameVars[6]);

						// Type 6 shows frames 162 to 165 while its stop counter is 1 to 11.
						if (objectTable[i + 5] == 6 && 
								objectTable[i + 4] > 0 && objectTable[i + 4] < 12) {
							drawSprite(
									x13, y13, 
									135 + (27 + minValue((objectTable[i + 4] - 1) / 2, 3)));
						} else {

							// Runners stand still at speed 0, walk on the ground and use frame +5
							// in the air; a leftward speed mirrors them.
							setCursor(objectTable[i + 2] + 3 + 
									(objectTable[i + 3] == 0 ? 0 : (gameVars[6] == y13) ? 5 + frameCount % 4 * 5 : 5));
							drawSpriteShaded(x13, y13, cursorPos, 
									objectTable[i + 3] < 0 ? 1 : 0);
						}
					}
				}
				resetClip();

				// draw energy bar
				int lifeX = boxLeft + 7;
				int lifeY = boxBottom - 2 - 10;
				for (int i = 0; i < gameVars[4] / 2; i++) {
					drawSprite(lifeX, lifeY, 224);
					lifeX += 14;
				}

				// half tile
				if ((gameVars[4] & 1) != 0) {
					graphics.setClip(lifeX, lifeY, 7, 11);
					drawSprite(lifeX, lifeY, 224);
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
				break;
			}

			case 3: {
				if (posIndex > 0) {
					// restore the pieces of the background that were marked
					for (int i = 0; i < posIndex; i++) {
						// Each marked cell packs its row in the high byte and its column in the
						// low byte; e.g. 0x0305 is row 3, column 5 at boxLeft + 60, boxTop +
						// 24.
						int packedCell = posXTable[i];
						int cellRow = packedCell >> 8;
						int cellCol = packedCell & 0xff;
						int x12 = boxLeft + cellCol * 12;
						int y12 = boxTop + (cellRow << 3);
						graphics.setClip(x12, y12, 12, 8);
						graphics.drawImage(spriteImages[279], x12 - (cellCol % 2) * 12, y12 - ((cellRow % 2) << 3), 0);
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}
					// Marks are consumed once; clearing posIndex also re-enables the achievement
					// icon, which is hidden while posIndex > 0 in gameMode 3.
					posIndex = 0;
					// The back buffer is refreshed, so the erased cells stay empty in later
					// frames.
					drawBackground();
				}

				// draw player character
				setCursor(frameBase + 3 + frameCount % 4 * 5);
				drawSpriteShaded(playerX, playerY + 6, 
						cursorPos, 
						gameVars[0] == 0 ? 1 : 0);

				// draw items
				for (int i = 0; i < gameVars[4] * 3; i += 3) {
					// Monsters use sprite 236 plus the power flag, so power changes their look.
					drawSprite(
							gameVars[5 + i] >> 2,
							gameVars[6 + i] >> 2, 
							231 + gameVars[15] + 6 - 1);
				}

				// draw packages
				for (int i = 0; i < posCount << 2; i += 4) {
					int type = objectTable[i + 2];

					int k = objectTable[i + 0];
					int l = objectTable[i + 1];

					// Fragments step frames every 2 ticks, flashes show frames 247 onward, pickups
					// 242 onward and targets 312 onward.
					if (type == 0) {
						drawSprite(k, l, 238 + objectTable[i + 3] / 2);
					} else if (type == 1) {
						try {
							drawSprite(k, l, 247 + (objectTable[i + 3] - 1));
						} catch (Exception e) {
						}
					} else {
						drawSprite(
								k, 
								l, 
								type >= 100 ? 
										312 + type - 100 :
											242 + (type - 2));
					}
				}

				// draw lives
				int lifeX = boxRight - 11;
				int lifeY = screenHeight >= 140 ? boxBottom - 8 : boxTop + 2;
				// Up to three lives show as icons; more show one icon and a number.
				if (gameVars[27] <= 3) {
					for (int i = 0; i < gameVars[27]; i++) {
						drawSprite(lifeX + 2, lifeY + 5, 
								245);
						lifeX -= 10;
					}
				} else {
					drawSprite(lifeX - 14 + 2, lifeY + 5, 
							245);
					formatInt(byteBuffer, gameVars[27]);
					drawNumber(lifeX - 4, lifeY, 1);
				}
				break;
			}

			case 4: {
				setColorIndex(51);
				int y = pivotY + 40 + gameVars[0];
				int piece = gameVars[13];

				setFontColor(3, 1);

				setClipRect(
						boxLeft + 3,
						boxTop + 7,
						boxRight - 2,
						boxBottom - 6);

				// draw segments
				int t = playerY;
				for (; y >= boxTop;) {
					int x10 = pivotX + angleTable[t % 20];
					int x11 = pivotX + angleTable[(t + 1) % 20];

					drawProjectedLine(x10 - piece, y, x11 - piece, y - 40);
					drawProjectedLine(x10 + piece, y, x11 + piece, y - 40);

					// Every fifth row prints its row number.
					if (t % 5 == 0) {
						rotatePoint(x10, y, gameVars[10]);
						drawText(rotatedX, rotatedY, "" + t);
					}

					if (gameVars[6] > 0 && 
							gameVars[7] == t) {
						// The item offset is clamped to 6 pixels inside the track and written
						// back, so the pickup test uses the drawn spot.
						gameVars[8] = minValue(piece - 6, maxValue(6 - piece, gameVars[8]));
						rotatePoint(x10 + gameVars[8], y - 10, gameVars[10]);

						if (gameVars[9] >= 100) {
							drawSprite(rotatedX, rotatedY, 
									312 + (gameVars[9] - 100));
						} else if (gameVars[9] == 0) {
							drawSprite(rotatedX, rotatedY, 
									260);
						}
					}
					y -= 40;
					++t;
				}
				rotatePoint(playerX >> 2, pivotY + 40, gameVars[10]);
				int heading = gameVars[10] + 22;
				// The view angle plus 22 is rounded to 45 degree steps, then turned by the walking
				// direction.
				heading = heading / 45;
				heading += (gameVars[5] == 0 ? 7 : 1);
				boolean flip2 = false;
				heading = heading & 7;
				if (heading > 4) {
					heading = 8 - heading;
					flip2 = true;
				}
				setColorIndex(2);
				// The shadow grows with gameVars[3], and the hero sinks 3 px per unit, landing
				// at rotatedY when the value is 10; the walk cycle also plays only at 10.
				fillCircle(rotatedX, rotatedY - 1, 5 * gameVars[3] / 10, 
						3 * gameVars[3] / 10);
				setCursor(frameBase + heading + 5 + (gameVars[3] == 10 ? frameCount % 4 * 5 : 0));
				drawSpriteShaded(rotatedX, rotatedY - 30 + gameVars[3] * 3, cursorPos, flip2 ? 1 : 0);
				resetClip();
				break;
			}

			case 5: {
				setClipRect(
						boxLeft + 3,
						boxTop + 7,
						boxRight - 2,
						boxBottom - 6);
				for (int i = 0; i < posCount * 6; i += 6) {

					int x12 = objectTable[i + 0] >> 2;
					int y12 = objectTable[i + 1] >> 2;
					int type = objectTable[i + 4];

					if (type >= 100) {
						drawSprite(
								x12, 
								y12, 
								312 + type - 100);
					} 

					else if (type == 80) {
						int bounce = frameCount % 4;
						drawSprite(
								x12, y12 + (bounce == 3 ? 1 : bounce), 
								259);
					}

					// item
					else {
						drawSprite(
								x12, 
								y12, 
								type * 15 + 4);
					}
				}

				// draw player character
				int facing = gameVars[0] == 0 && 
				gameVars[1] > 0 ||
				gameVars[0] != 0 && 
				gameVars[1] < 0 ? 3 : 2;
				setCursor(frameBase + facing + frameCount % 4 * 5);
				drawSpriteShaded(
						playerX >> 2,
						playerY, 
						cursorPos, 
						gameVars[0] == 0 ? 1 : 0);

				resetClip();
				break;
			}

			case 6: {
				setColorIndex(0);

				// draw the border one side at a time
				if (stateTick > 0 && stateTick <= 8) {
					int tickMinus = stateTick - 1;
					int width = 3;
					int firstSide = tickMinus - width;
					int lastSide = tickMinus;
					if (firstSide <= 0 && 0 <= lastSide) {
						drawVLine(boxLeft, boxTop, boxBottom);
					}
					if (firstSide <= 1 && 1 <= lastSide) {
						drawHLine(boxLeft, boxRight, boxTop);
					}
					if (firstSide <= 2 && 2 <= lastSide) {
						drawVLine(boxRight, boxTop, boxBottom);
					}
					if (firstSide <= 3 && 3 <= lastSide) {
						drawHLine(boxLeft, boxRight, boxBottom);
					}
				}

				int t = posIndex;
				for (int i = 0; i < posCount; i++) {
					int dir = angleTable[t] / 4;
					boolean fl = false;
					if (dir > 4) {
						dir = 8 - dir;
						fl = true;
					}
					// Each segment uses its own sprite base from objectTable.
					setCursor(objectTable[i] + dir);
					drawSpriteShaded(
							posXTable[t], 
							posYTable[t], 
							cursorPos, 
							fl ? 1 : 0);
					t += 4;
					t = t % 255;
				}

				// draw the player character
				if (gameVars[4] > 0) {
					int dir = gameVars[7] / 4;
					boolean fl = false;
					if (dir > 4) {
						dir = 8 - dir;
						fl = true;
					}
					int cX = gameVars[5] >> 2;
					int cY = gameVars[6] >> 2;
					setCursor(gameVars[8] + dir);
					drawSpriteShaded(cX, cY, cursorPos, fl ? 1 : 0);
					drawSprite(cX, cY, 269);
				}

				if (gameVars[11] > 0) {
					int type = gameVars[17];
					drawSprite(
							gameVars[12], gameVars[13], 
							type >= 100 ? 
									312 + type - 100 :
										268);
				}
				break;
			}

			default:
				break;
			}

			// draw the counters
			int labelX = boxLeft + 2 + 18 + 10;
			// The counter row moves with screen height and with gameMode, since games 3 and 6 use
			// the top area differently.
			int iconY2 = boxTop + (screenHeight >= 140 ? (gameMode != 6 && gameMode != 3 ? -5 : -10) : (gameMode == 3 ? 0 : 9));
			formatInt(byteBuffer, score);
			drawNumber(labelX, iconY2, 1);
			labelX += 46;
			formatInt(byteBuffer, bestScore);
			drawNumber(labelX, iconY2, 1);
			int regionX = boxLeft + 4;
			// Score and best labels are clipped from sprite 301.
			drawClipped(spriteImages[301], regionX, iconY2, 12, 0, 24, 9);
			regionX += 54;
			drawClipped(spriteImages[301], regionX, iconY2, 0, 0, 12, 9);
			break;
		}

		case 6:
			// While a spare life of mode 1 is pending the game over sprite is skipped; otherwise
			// it shakes 2 pixels for the first 5 ticks.
			if (gameMode == 1 && gameVars[19] > 0) {
			} else if (stateTick < 5) { 
				drawSprite(pivotX + ((stateTick & 1) == 0? -2 : 2), pivotY, 270);
			} else {
				drawSprite(pivotX, pivotY, 270);
			}

			if (gameMode == 1) {
				// The rope holders switch from frame 123 to 124 at tick 5, and the explosion shows
				// when a spare life is being used.
				int idx = stateTick < 5 ? 123 : 124;
				drawSprite(pivotX - 27, gameVars[10], idx);
				drawSpriteShaded(pivotX + 27, gameVars[10], idx, 
						idx == 124 ? 0 : 1);

				// draw explosion
				if (gameVars[19] > 0 && stateTick > 5) {
					int y3 = gameVars[10] - 30;
					drawSprite(pivotX, y3, 220);
					drawSprite(pivotX, y3, 221);
				}
			}

			// blink screen
			if (gameMode == 6 && stateTick < 10 && 
					(stateTick & 2) != 0) {
				setColorIndex(0);
				fillRectNormalized(boxLeft, boxTop, 
						boxRight, boxBottom);
			}
			break;

		case 7: {

			// newRecord picks frame 271, else 272, and the matching badge frame 274 or 275 after stateTick
			// 10.
			int badge = newRecord ? 1 : 2;
			drawSprite(pivotX, pivotY, 270 + badge);

			int x8 = pivotX + 30;
			int y8 = pivotY - 30;
			if (stateTick > 5 && stateTick < 10) {
				drawSprite(x8, y8, 273);
			} else if (stateTick >= 10) {
				drawSprite(x8, y8, 273 + badge);

			}
			break;
		}

		case 8:   	 

			setFontColor(51, 0);
			// Stops at menuLines too, so a partly filled last page never reads past helpText.
			for (int i = menuSel; i < menuSel + linesPerPage && i < menuLines; i++) {
				drawText(4, lineHeight + 16 + rowHeight * (i - menuSel), helpText[i]);
			}

			// draw scroller
			if (menuLines > linesPerPage) {
				setColorIndex(51);
				int x = screenWidth - 4;
				int y = lineHeight + 16;
				int h = linesPerPage * rowHeight - 6;
				fillRectNormalized(x - 1, y, x + 1, y + h);

				int y0 = y;
				int y1 = y0;
				if (menuSel + linesPerPage >= menuLines) {
					y0 = y + h * 9 / 10;
					y1 = y0 + h / 10;
				} else {
					// Thumb position scales menuSel against menuLines into the top 90% of the
					// track; e.g. h = 100, menuSel = 5, menuLines = 20 gives y0 = y + 22.
					y0 = y + h * 9 / 10 * menuSel / menuLines;
					y1 = y0 + h / 10;
				}
				drawVLine(x, y0, y1);
			}
			break;

		case 9: {

			// Menu starts half its height above pivotY; from four rows of lineHeight + 2, less one
			// lineHeight so the last row sits on its baseline.
			int y4 = pivotY - (4 * (lineHeight + 2) + 2 - lineHeight) / 2;

			// draw the elements in the menu
			for (int i = 0; i < 3; i ++) {
				// When the previous screen in the 8-slot stateHistory ring was state 13, only row 0
				// is drawn, centred on pivotY; adding 8 before the modulo keeps the index
				// non-negative when historyIndex is 0.
				if (stateHistory[(historyIndex + 8 - 1) % 8] == 13) {
					y4 = pivotY - lineHeight / 2;
					if (i != 0) {
						continue;
					}
				}

				int x4 = boxLeft + 32;
				if (selection == i && cursorPos >= 0) {
					drawSprite(x4 - 10, y4 + lineHeight / 2, 297);
				}

				setFontColor(selection == i ? 3 : 51, 0);
				drawText(x4, y4, strings[26 + i]);
				x4 += currentFont.stringWidth(strings[26 + i]) + 4;

				int soundLabel = -1;
				// Row 0 shows the on or off label from gameData[8].
				if (i == 0) {
					if (gameData[8] == 0) {
						soundLabel = 0;
					} else {
						soundLabel = 1;
					}
				}

				// volume boxes
				if (i == 1) {
					for (int j = 0; j <= 2; j++) {
						graphics.drawRect(x4 + j * 7, y4 + 2, 6, 8);
					} 
					// Fills gameData[9] + 1 boxes, so gameData[9] is expected in 0..2; a larger value
					// draws past the three outlined boxes.
					for (int j = 0; j <= gameData[9]; j++) {
						setColorIndex(109);
						graphics.fillRect(x4 + j * 7, y4 + 2, 6, 8);
					}
				}

				setFontColor(selection == i ? 3 : 51, 0);
				if (soundLabel >= 0) {
					drawText(x4, y4, strings[24 + soundLabel]);
				}
				drawSeparator(y4);
				y4 += lineHeight + 2;
			}
			break;
		}

		case 14:
			if (stateTick > 3) {
				setFontColor(51, 1);
				// Centres one text line of a two-line block on the screen.
				int textY = pivotY - ((lineHeight << 1) + 8) / 2 + 4;
				drawText(pivotX, textY, strings[19]);
			}
			break;

		case 15:
		case 25:
		case 26: {
			setFontColor(51, 1);
			break;
		}

		case 19:
			if (stateTick > 2) {
				// The popup shows the unlocked character and its story entry unlockedIndex + 18;
				// index 5 uses entry 23.
				drawSprite(pivotX, pivotY - 24 + 18, unlockedIndex * 15 + 4);
				if (stateTick > 5) {
					setFontColor(51, 1);
					for (int i = 0; i < story[63 + unlockedIndex - 45].length; i++) {
						drawText(pivotX, pivotY + rowHeight * i, story[63 + unlockedIndex - 45][i]);
					}
				}
			}
			break;

		default:
			break;
		}
	}

	public void paintScreen() {
		// Draws the static scene of the current state into bufferImage, then copies it to the back
		// buffer and draws the moving parts once; setState and mode 3 stage changes call it.
		graphics.setFont(currentFont);
		switch (gameState) {

		case 1:
			// Title background tiles sprite 276 every 15 by 14 pixels.
			for (int y = 0; y < screenHeight; y += 14) {
				for (int x = 0; x < screenWidth; x += 15) {
					drawSprite(x, y, 276);
				}
			}
			setColorIndex(0x3);
			fillRectNormalized(0, 0, screenWidth-1, 1);
			for (int x = 6; x < screenWidth-6; x += 8) {
				drawSprite(x, 0, 284);
			}
			drawSprite(pivotX, screenHeight-spriteImages[295].getHeight() - 2, 295);
			break;

		case 2:
		case 13: {
			drawMenuBackground();

			// Centres six rows of height lineHeight+rowHeight vertically, with 4 px added at the top.
			int rowY = 4 + (screenHeight - 6*(lineHeight + rowHeight) - rowHeight) / 2;
			setFontColor(51, 0);
			for (int item = 0; item < 6; item++){
				int colX = boxLeft + 38;
				if (gameState == 13 && item==0)
					drawText(colX, rowY, strings[8]);
				else if (gameState == 13 && item==5)
					drawText(colX, rowY, strings[15]);
				else
					drawText(colX, rowY, strings[9+item]);
				drawSeparator(rowY);
				rowY += lineHeight + rowHeight;
			}

			// Decoration at the box's bottom edge under the menu rows.
			drawSprite(boxLeft + 88, boxBottom, 286);
			break;
		}

		case 3: {
			drawMenuBackground();

			int rowY = 8;
			setFontColor(51, 0);
			drawSprite(boxLeft + 90, rowY, 288);
			drawText(boxLeft + 2, 7, strings[18]);
			int colX = boxLeft + 12;
			int colY = boxTop + 36;
			for (int i=0; i<posCount; i++) {
				drawSprite(colX, colY, 299);
				drawClipped(spriteImages[298], colX - 5, colY - 5, i*10, 0, 10, 10);
				colX += 15;
			}
			// dashed frame, alternate dashes offset by one pixel
			int oddEven = 1;
			for (int x = pivotX - 50; x < pivotX + 50; x+=4) {
				drawSprite(x, pivotY + oddEven, 317);
				drawSprite(x, pivotY + 46 - oddEven, 317);
				oddEven=oddEven^1;
			}
			int evenOdd = 1;
			for (int y = pivotY; y < pivotY + 46; y+=4) {
				drawSprite(pivotX - 50 + evenOdd, y, 318);
				drawSprite(pivotX + 50 - evenOdd, y, 318);
				evenOdd=evenOdd^1;
			}
			break;
		}

		case 4:
			drawMenuBackground();

			drawSprite(boxLeft + 110, 8, 289);
			setFontColor(51, 0);

			graphics.setFont(smallFont);
			drawText(boxLeft + 2, 7, strings[17]);
			break;

		case 5:
		case 6:
		case 7: {
			// The tile step comes from the sprite used for the current game, so each
			// background tiles at its own size.
			int stepRows = imageHeight(276 + gameMode);
			int stepCols = imageWidth(276 + gameMode);
			for (int y = 0; y < screenHeight; y += stepRows) {
				for (int x = 0; x < screenWidth; x += stepCols) {
					try {
						drawSprite(x, y, 276 + gameMode);
					} catch (Exception e) {
					}
				}
			}
			drawTopBorder();

			int halfHeight;
			int halfWidth;
			// Frame half-sizes depend on the game: 62x62 for 3, 60x60 for 6, otherwise 58
			// wide and 54 high; e.g. 58 gives dashes from pivotX-58 up to pivotX+54.
			if (gameMode == 3) {
				halfHeight = 62;
				halfWidth = 62;
			} else if (gameMode == 6) {
				halfHeight = 60;
				halfWidth = 60;
			} else {
				halfWidth = 58;
				halfHeight = 54;
			}
			int frameTop = pivotY - halfHeight;
			for (int x = pivotX - halfWidth; x < pivotX + halfWidth; x+=4) {
				drawSprite(x, frameTop, 317);
				drawSprite(x, frameTop + (halfHeight<<1) - 1, 317);
			}
			int frameLeft = pivotX - halfWidth;
			for (int y = pivotY - halfHeight; y < pivotY + halfHeight; y+=4) {
				drawSprite(frameLeft, y, 318);
				drawSprite(frameLeft + (halfWidth<<1) - 1, y, 318);
			}
			// Game 2 never gets this sprite; game 3 gets it only on screens at least 140
			// high.
			if (gameMode != 2 && (gameMode != 3 || screenHeight >= 140))
				drawSprite(pivotX, pivotY + (screenHeight >= 140 ? 10 : 8) + (gameMode != 3 && gameMode != 6 ? 0 : 5), 319);
			switch (gameMode) {
			case 0: {
				int faceY = boxBottom + (screenHeight >= 140 ? 0 : -14) - 3;
				int faceX = pivotX - 58;
				// Five background hearts sit under the lives row, offset like the live hearts
				// drawn over them.
				for (int i=0; i<5; i++){
					drawSprite(faceX, faceY + i % 2 * -2 + 4, 200);
					faceX += 7;
				}
				break;
			}

			case 1: {
				drawSprite(boxLeft + 71 + 42, boxTop + 18 + 37, 222);
				drawSprite(boxLeft + 13, boxTop + 41, 206);

				drawSprite(boxLeft + 80 - 43, boxTop + 52 + 9, 207);
				drawSprite(boxLeft + 94 - 21, boxTop + 58 - 7, 208);

				drawSprite(boxLeft + 14, boxTop + 82, 209);

				drawSprite(boxLeft + 82, boxTop + 86, 210);

				// The clock is read again and the random generator reseeded with its minute and
				// second, as run does.
				readClock(objectTable);
				random.setSeed(objectTable[1] + objectTable[2]);
				// The result screen uses frame 124 and play frame 123; state 6 draws no holders
				// here since drawScreen animates them.
				int sprite = -1;
				if (gameState == 7)
					sprite = 124;
				else if (gameState != 6)
					sprite = 123;
				if (sprite > 0) {
					drawSprite(pivotX-27, gameVars[10], sprite);
					drawSpriteShaded(pivotX+27, gameVars[10], sprite, (sprite==124 ? 0 : 1));
				}
				break;
			}

			case 2: {
				for (int i = 0; i < 2; i++) {
					drawSprite(pivotX, pivotY, 222+i);
				}
				int colX = boxLeft + 7;
				int colY = boxBottom - 2 - 10;
				// Draws one sprite per two units of gameVars[5]; an odd value drops the remainder.
				for (int i=0; i<gameVars[5]/2; i++) {
					drawSprite(colX, colY, 225);
					colX += 14;
				}
				break;
			}

			case 3: {
				for (int i = 1; i < 6; i++) {
					drawSprite(pivotX, pivotY, 231+i-1);
				}
				int rowY = boxTop;
				int cell = 0;
				// Bricks are 12 by 8 pixels in a 10 by 8 grid, each sprite chosen by the low 4
				// bits of its cell.
				for (int gridRow=0; gridRow<8; gridRow++) {
					int colX = boxLeft;
					for (int gridCol=0; gridCol<10; gridCol++) {
						if (angleTable[cell]>0)
							drawSprite(colX, rowY, 251 + ((angleTable[cell]&0xf)-1));
						colX += 12;
						cell++;
					}
					rowY += 8;
				}
				break;
			}

			case 5:
				drawSprite(boxLeft+6, boxBottom - 28, 261);
				drawSprite(boxRight-13, boxBottom - 34, 262);
				drawSprite(boxRight - 48,  boxBottom - 13, 263);
				drawSprite(boxLeft + 28, boxTop + 74, 264);
				drawSprite(boxLeft + 86, boxTop + 79, 264);
				drawSprite(boxLeft+61, boxTop + 27, 265);
				drawSprite(boxLeft+101, boxTop + 33, 265);
				drawSprite(boxLeft+22, boxTop + 69, 265);
				drawSprite(boxLeft+68, boxTop + 81, 265);

				break;

			case 6:
				drawSprite(boxLeft + 4, boxTop + 19, 266);
				drawSprite(boxLeft + 11, boxTop + 15, 267);
				drawSprite(boxRight - 12, boxBottom - 19, 266);
				drawSprite(boxRight - 7, boxBottom - 18, 266);
				drawSprite(boxRight - 9, boxBottom - 15, 266);
				break;

			default:
				break;
			}
			drawSprite(screenWidth, screenHeight - softKeyHeight, 287);

			switch (gameState) {
			case 6:
			case 7:
				// screen 5 is drawn first, then the current one over it
				drawBackground();
				drawScreen(5);
				drawBackground();
				drawScreen(gameState);
				refresh();
				return;
			default:
				drawBackground();
				drawScreen(gameState);
				refresh();
				return;
			}
		}

		case 8:
			drawMenuBackground();
			setFontColor(51, 1);
			drawText(pivotX, 7, strings[12]);
			break;

		case 9:
			drawMenuBackground();
			setFontColor(51, 1);
			drawText(pivotX, 7, strings[11]);
			break;

		case 10: {
			drawMenuBackground();

			setFontColor(51, 1);
			drawText(pivotX, 7, strings[13]);

			// The about image is loaded on first use and kept.
			if (aboutImage==null) {
				aboutImage = loadImage("/about.png");
			}
			int colY = pivotY + lineHeight/2 - smallFontHeight/2 - aboutImage.getHeight() / 2 + 4;
			graphics.setFont(smallFont);
			graphics.setColor(0);
			// Name and version come from the application properties.
			graphics.drawString(" " + midlet.getAppProperty("MIDlet-Name"), pivotX, colY-lineHeight, Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("V " + midlet.getAppProperty("MIDlet-Version"), pivotX, colY, Graphics.HCENTER | Graphics.TOP);
			graphics.setFont(currentFont);
			if (aboutImage!=null) graphics.drawImage(aboutImage, pivotX, colY + smallFontHeight + 2, Graphics.HCENTER | Graphics.TOP);
			break;
		}

		case 11: {
			drawMenuBackground();

			setFontColor(51, 1);
			drawText(pivotX, 7, strings[10]);

			int slot = 0;
			// total sums the seven stored bests.
			total = 0;
			for (int i = 0; i < 7; i++){
				int colX = boxLeft + 4 + slot % 3 * 38;
				// Three entries per row, 38 pixels apart, with rows 20 pixels apart.
				int colY = pivotY - (60-lineHeight) / 2 + slot / 3 * 20;
				drawSprite(colX + 6, colY + 6, 299);
				drawClipped(spriteImages[298], colX + 1, colY + 1, i*10, 0, 10, 10);
				int score = gameData[i];
				total += score;
				formatInt(byteBuffer, score);
				drawNumber(colX + 14, colY, 1);
				slot++;
				if (i == 6) {
					setFontColor(51, 0);
					drawText(pivotX - 18, colY, strings[22] + " " + total);
				}
			}
			break;
		}

		case 12:
			for (int y = 0; y < screenHeight; y += 15) {
				for (int x = 0; x < screenWidth; x += 9) {
					drawSprite(x, y, 283);
				}
			}
			setColorIndex(3);
			fillRectNormalized(0, 0, screenWidth-1, 1);
			for (int x = 6; x < screenWidth-6; x += 8) {
				drawSprite(x, 0, 284);
			}
			setFontColor(51, 1);
			// This prompt is a fixed string, not from the loaded texts.
			drawText(pivotX, pivotY - 8, "Sound On?");
			break;

		case 14:
			setCursor(0);
			drawMenuBackground();
			break;

		case 15:
			drawMenuBackground();
			setFontColor(51, 1);
			drawText(pivotX, 7, strings[28]);

			for (int i = 0; i<resetText.length; i++)
				drawText(pivotX, pivotY - lineHeight * resetText.length / 2 + lineHeight * i, resetText[i]);

			break;

		case 19:
			setCursor(0);
			drawMenuBackground();
			break;

		case 25:
		case 26:
			drawMenuBackground();
			setFontColor(51, 1);
			if (gameState==25)
				drawText(pivotX, 7, strings[14]);
			else
				drawText(pivotX, 7, strings[15]);
			graphics.setFont(textFont);
			graphics.setColor(0);
			// The exit confirmation shows two text lines, the leave-game one shows one.
			if (gameState==25){
				graphics.drawString(strings[74], screenWidth/2, screenHeight/2 - largeFontHeight * 3 / 2, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString(strings[75], screenWidth/2, screenHeight/2 - largeFontHeight / 2, Graphics.HCENTER | Graphics.TOP);
			} else {
				graphics.drawString(strings[76], screenWidth/2, screenHeight/2 - largeFontHeight * 3 / 2, Graphics.HCENTER | Graphics.TOP);
			}
			graphics.setFont(currentFont);
			break;

		default:
			break;
		}

		drawBackground();
		drawScreen(gameState);

		refresh();

	}

	/**
	 * Draws the top line and strip unless a game screen in states 5 to 7 is shorter than 160 and
	 * either below 120 or in game 3 or 6.
	 */
	public void drawTopBorder() {
		if (screenHeight >= 160 || gameState != 5 && gameState != 6 && gameState != 7
			|| screenHeight >= 120 && gameMode != 3 && gameMode != 6)
		{
			setColorIndex(3);
			fillRectNormalized(0, 0, screenWidth-1, 1);
			for (stripX = 6; stripX < screenWidth-6; stripX += 8) {
				drawSprite(stripX, 0, 284);
			}
			return;
		}
	}

	public void drawMenuBackground() {
		// Tiles sprite 283 every 9 by 15 pixels over the whole screen.
		for (rowY = 0; rowY < screenHeight; rowY += 15) {
			for (colX = 0; colX < screenWidth; colX += 9) {
				drawSprite(colX, rowY, 283);
			}
		}
		drawTopBorder();
		// Menus other than 2 and 13 get a dotted line under the title.
		if (gameState != 2 && gameState != 13) {
			for (rowY = lineHeight + 4 + 4, colX = 10; colX < screenWidth - 10; colX += 8) {
				drawSprite(colX, rowY, 285);
			}
		}
		// The soft key strip is drawn only when soft keys take space.
		if (softKeyHeight != 0) {
			drawSprite(screenWidth, screenHeight - softKeyHeight, 287);
		}
	}

	public void drawSeparator(int y) {
		// The separator sits one pixel below the text row starting at y.
		y = y + (lineHeight - 1 + 2);
		setColorIndex(0x7A);
		// Dashes are 3 pixels long every 5 pixels, 16 pixels inside the box edges.
		for (int x = boxLeft + 16; x < boxRight - 16; x += 5) {
			drawHLine(x, x+2, y);
		}
	}
}
