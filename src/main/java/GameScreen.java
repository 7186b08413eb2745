import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

// Main game canvas: runs the game loop, queues key input and dispatches each
// queued key according to the current game state.
public class GameScreen extends BaseScreen {

    public boolean leftSoftPressed;
    public int lastState = -99;
    public int barMargin = 19;
    public int cursor;

    public GameScreen(Midlet midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        this.random = new Random();
        this.screenClass = this.getClass();
        this.display.setCurrent(this);
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    /**
     * Coming back from a pause clears keys queued before the pause; play (state 5) returns through
     * the pause menu (state 13) rather than resuming directly.
     */
    public void showNotify() {
        if (this.paused) {
            this.keyHead = 0;
            this.keyTail = 0;
            if (this.state == 5) {
                this.selection = 0;
                this.setState(13);
            } else {
                if (this.state == 1) {
                    this.showMessage(9);
                }

                this.repaint();
                this.serviceRepaints();
            }

            // paused is cleared last, so the game loop keeps sleeping until the screen has been
            // repainted.
            if (this.paused) {
                this.paused = false;
            }
        }

    }


    /**
     * The guard stops repeated hide events from calling pauseGame more than once.
     */
    public void hideNotify() {
        if (!this.paused) {
            this.paused = true;
            this.pauseGame();
        }


    }

    private void exitApp() {

        this.midlet.notifyDestroyed();
    }

    public void run() {
        this.getHeight();
        this.height = this.getHeight();
        this.width = this.getWidth();
        this.bufferImage = Image.createImage(this.width, this.height);
        this.bufferGraphics = this.bufferImage.getGraphics();
        this.backImage = Image.createImage(this.width, this.height);
        this.backGraphics = this.backImage.getGraphics();
        this.centerX = this.width / 2;
        this.centerY = this.height / 2;
        this.boxWidth = this.scaleToFit(this.width, 120);
        this.boxHeight = this.scaleToFit(this.height, 120);
        this.boxLeft = this.centerX - this.boxWidth / 2;
        this.boxRight = this.boxLeft + this.boxWidth - 1;
        this.boxTop = this.centerY - this.boxHeight / 2;
        this.boxBottom = this.boxTop + this.boxHeight - 1;
        // Row count for the layout, capped at 2.
        this.maxVisibleRows = (this.height - 8) / 6 - this.x + 1;
        if (this.maxVisibleRows > 2) {
            this.maxVisibleRows = 2;
        }

        this.logoImage = this.loadImage("/com2us.png");
        this.loadAssets();
        this.setViewport(-1, -1);
        this.gridIndex = 0;

        // Fills all 10 stageQueue slots with 7, the value state 4 treats as an empty slot.
        while (this.gridIndex < 10) {
            this.stageQueue[this.gridIndex] = 7;
            ++this.gridIndex;
        }

        this.queueHead = 0;
        this.readRecord(this.seedData);
        // Seeds the generator from two stored bytes, so the same saved record gives the same
        // sequence.
        this.random.setSeed(this.seedData[1] + this.seedData[2]);
        this.selection = 0;
        this.verifySave(this.saveData, this.saveData.length, "c2sgp");
        // Only when bit 0x10 of saveData[7] is clear is a resume record read; it triggers the
        // prompt only for state 4 or 16 with a stage from 30 to 55.
        if ((this.saveData[7] & 0x10) == 0) {
            this.readRecord(this.resumeData);
            this.resumeState = this.resumeData[0];
            this.resumeStage = this.resumeData[1];
            if ((this.resumeData[0] == 4 || this.resumeData[0] == 16) && this.resumeData[1] >= 30 && this.resumeData[1] <= 55) {
                this.pendingState = 0;
                this.pendingMode = 4;
                this.setState(19);
            }
        }

        // setState(0) is skipped only when the resume prompt set pendingMode to 4.
        if (this.pendingMode != 4) {
            this.setState(0);
        }

        while (true) {
            try {
                // The inner loop runs until an exception escapes it; the outer loop then restarts
                // it, so an exception ends only the current frame and never the thread.
                while (true) {
                    this.waitForFrame();
                    if (this.paused) {
                        this.sleep(200);
                    } else {
                        this.update();

                        // Drains every key queued since the last frame; keyTail wraps at 10 to
                        // match the ring size used by KEYPRESSED.
                        while (this.keyTail != this.keyHead) {
                            this.currentKey = this.keyQueue[this.keyTail++];
                            this.processCommand();
                            // The wrap check comes after the read, so keyTail is always between 0
                            // and 9 when it indexes keyQueue.
                            if (this.keyTail >= 10) {
                                this.keyTail = 0;
                            }
                        }

                        // frame delay depends on the speed setting; lower settings fall through to longer waits
                        switch (saveData[9]) {

                        // Without a break each case falls through: setting 0 sleeps 50+47+45 ms,
                        // setting 1 sleeps 47+45 ms, setting 2 sleeps 45 ms, and any other value
                        // only yields.
                        case 0:
                            this.sleep(50);
                        case 1:
                            this.sleep(47);

                        case 2:
                            this.sleep(45);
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

    public void KEYPRESSED(int keyCode) {
        // Records the raw key code before any mapping.
        this.lastState = keyCode;
        // States 999 and 998 bypass the queue: 999 handles the key right away and 998 drops it.
        if (this.state == 999) {
            this.selectItem(keyCode);
        } else if (this.state != 998) {
            // Digit keys, '*' (42), '#' (35) and the soft keys -6/-7 keep their raw code; any
            // other key is replaced by its game action when it has one, so arrow keys and the
            // 2/4/6/8/5 keypad digits reach the same cases.
            if ((keyCode < 48 || keyCode > 57) && keyCode != 42 && keyCode != 35 && keyCode != -6 && keyCode != -7) {
                keyCode = this.getGameAction(keyCode) != 0 ? this.getGameAction(keyCode) : keyCode;
            }

            switch(keyCode) {
            case -7:
                this.currentKey = -7;
                break;
            case -6:
                this.leftSoftPressed = true;
                this.currentKey = -6;
                break;
            case 1:
            case 50:
                this.currentKey = -1;
                break;
            case 2:
            case 52:
                this.currentKey = -3;
                break;
            case 5:
            case 54:
                this.currentKey = -4;
                break;
            case 6:
            case 56:
                this.currentKey = -2;
                break;
            case 8:
            case 53:
                this.currentKey = -5;
                break;
            // In state 1 an unmapped key still goes into the queue, carrying whatever currentKey
            // held before; in every other state it is ignored.
            default:
                if (this.state != 1) {
                    return;
                }
            }

            // ring buffer of 10 keys; the key is dropped when the buffer is full
            int saved = this.keyHead++;
            if (this.keyHead >= 10) {
                this.keyHead = 0;
            }

            if (this.keyHead != this.keyTail) {
                this.keyQueue[saved] = this.currentKey;
            } else {
                // When full, keyHead rolls back and the new key is dropped; queued keys are kept.
                this.keyHead = saved;
            }
        }

    }



    public void processCommand() {
        switch (this.state) {
        case 0:
            this.setState(12);
            break;
        case 1:
            this.pauseGame();
            this.showMessage(5);
            this.setState(2);
            break;
        case 2:
        case 13:
            switch (this.currentKey) {
            case -7:
                if (this.state == 13) {
                    this.setState(5);
                }
                break;
            case -6:
            case -5:
                this.showMessage(5);
                // Menu entries 0 to 5; entry 0 and entry 5 lead to different states depending on
                // whether the menu was opened from play (13) or from the title (2).
                switch (this.selection) {
                case 0:
                    if (this.state == 13) {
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
                    if (this.state == 13) {
                        this.setState(26);
                    } else {
                        this.setState(25);
                    }
                }

                return;
            // Down and up wrap over the 6 menu entries: 5 goes to 0 on down and 0 goes to 5 on up.
            case -2:
                ++this.selection;
                if (this.selection >= 6) {
                    this.selection = 0;
                }

                this.scrollDir = -2;
                return;
            case -1:
                --this.selection;
                if (this.selection < 0) {
                    this.selection = 5;
                }

                this.scrollDir = -2;
                return;
            default:
                break;
            }
            break;
        case 3:
            switch (this.currentKey) {
            case -7:
                this.selection = 0;
                this.setState(2);
                break;
            case -6:
            case -5:
                this.showMessage(5);
                this.setState(4);
                break;
            // Right and left wrap over itemCount entries and reload the stage preview; state 4
            // moves the same way without reloading.
            case -4:
                ++this.selection;
                if (this.selection >= this.itemCount) {
                    this.selection = 0;
                }

                this.frame = 0;
                this.loadStage();
                break;
            case -3:
                --this.selection;
                if (this.selection < 0) {
                    this.selection = this.itemCount - 1;
                }

                this.frame = 0;
                this.loadStage();
            }
            break;
        case 4:
            switch (this.currentKey) {
            case -7:
                this.setState(3);
                break;
            case -6:
            case -5:
                this.slot = this.seedData[this.selection];
                // A stage can be picked only when bit slot of saveData[7] is set, and amount is
                // slot times 25, so slot 3 gives 75.
                if ((this.saveData[7] & 1 << this.slot) != 0) {
                    this.amount = this.slot * 25;
                    this.prepareStage();
                    this.setState(5);
                    // Played stages are logged in the 10-slot stageQueue only when bit 4 is clear
                    // and bit 128 is set; once no slot still holds 7, the prompt in state 19 is
                    // shown with state 5 pending.
                    if ((this.saveData[7] & 4) == 0 && (this.saveData[7] & 128) != 0) {
                        this.stageQueue[this.queueHead] = this.slot;
                        ++this.queueHead;
                        if (this.queueHead >= 10) {
                            this.queueHead = 0;
                        }

                        this.gridIndex = 0;

                        while (this.gridIndex < 10 && this.stageQueue[this.gridIndex] != 7) {
                            ++this.gridIndex;
                        }

                        if (this.gridIndex >= 10) {
                            this.pendingState = 5;
                            this.pendingMode = 2;
                            this.setState(19);
                        }
                    }
                } else {
                    this.showMessage(-1);
                }
                break;
            case -4:
                ++this.selection;
                if (this.selection >= this.itemCount) {
                    this.selection = 0;
                }

                this.frame = 0;
                break;
            case -3:
                --this.selection;
                if (this.selection < 0) {
                    this.selection = this.itemCount - 1;
                }

                this.frame = 0;
            }
            break;
        case 5:
            switch (this.currentKey) {
            case -6:
                this.selection = 0;
                this.setState(13);
                break;
            case -5:
                switch (this.subState) {
                case 0:
                    // While stats[10] is 0 or less, it is set to 1 and stats[9] goes up by one.
                    if (this.stats[10] <= 0) {
                        this.showMessage(21);
                        this.stats[10] = 1;
                        ++this.stats[9];
                    }
                    break;
                case 1:
                    // Triggers only when energy equals stats[10] times 4; for example stats[10] =
                    // 3 needs energy 12.
                    if (this.energy == this.stats[10] << 2) {
                        this.stats[11] = this.stats[12];
                        this.stats[8] = 0;
                        this.stats[9] = 0;
                        this.energy -= this.stats[11];
                        this.showMessage(12);
                    }
                    break;
                case 2:
                    // gridIndex is reused here as a scratch value, stats[6] times 4.
                    this.gridIndex = this.stats[6] << 2;
                    // With energy below that target, the action still goes through by spending 2
                    // from stats[4].
                    if (this.energy == this.gridIndex || this.stats[4] >= 2) {
                        if (this.energy < this.gridIndex) {
                            this.stats[4] -= 2;
                        }

                        this.stats[0] = this.stats[1];
                        this.energy += this.stats[0];
                        ++this.stats[2];
                        this.showMessage(16);
                    }
                    break;
                case 3:
                    if (this.stats[26] > 0) {
                        this.stats[26] = 0;
                        this.energy = this.boxBottom - 16;
                    } else {
                        this.stats[0] = this.stats[0] == 0 ? 1 : 0;
                    }
                    break;
                case 4:
                    this.stats[5] = this.stats[5] == 0 ? 1 : 0;
                    break;
                case 5:
                    this.stats[0] = this.stats[0] == 0 ? 1 : 0;
                    break;
                case 6:
                    // Values below 64 are replaced by 128 minus stats[3]; otherwise by stats[3].
                    this.stats[1] = this.stats[1] < 64 ? 128 - this.stats[3] : this.stats[3];
                    break;
                default:
                    break;
                }
            }
            break;
        case 6:
        case 7:
            // Any key once frame is at least 4 moves frame to 100.
            if (this.frame >= 4) {
                this.frame = 100;
            }
            break;
        case 8:
            switch (this.currentKey) {
            case -7:
            case -5:
                // Looks at the newest entry of the 8-entry keyHistory ring; adding 8 before the
                // modulo keeps the index at 0 or above when historyHead is 0.
                if (this.keyHistory[(this.historyHead + 8 - 1) % 8] == 2 || this.state == 13) {
                    this.selection = 3;
                }

                this.setState(-1);
                break;
            case -2:
                // Moves one step down only while the new offset stays below scrollLimit.
                if (this.scrollOffset + this.scrollStep < this.scrollLimit) {
                    this.scrollOffset += this.scrollStep;
                }
                break;
            case -1:
                if (this.scrollOffset > 0) {
                    this.scrollOffset -= this.scrollStep;
                }
            }
            break;
        case 9:
            switch (this.currentKey) {
            case -7:
                this.resetCursor();
                this.selection = 2;
                // 2 - 3 evaluates to -1, the same value the other screens pass to setState for
                // going back.
                this.setState(2 - 3);
                break;
            case -6:
            case -5:
                this.scrollDir = -2;
                if (this.selection != 0) {
                    this.showMessage(5);
                }

                switch (this.selection) {
                case 0:
                    this.saveData[8] = (byte)(this.saveData[8] + 1);
                    // Toggles saveData[8] between 0 and 1.
                    this.saveData[8] = (byte)(this.saveData[8] % 2);
                    this.setOption(this.saveData[8]);
                    this.showMessage(5);
                    break;
                case 1:
                    // Cycles the speed setting 0, 1, 2, the value read by the frame delay in run.
                    this.saveData[9] = (byte)((this.saveData[9] + 1) % 3);
                    break;
                case 2:
                    this.setState(15);
                }
                break;
            case -1:
                // When the newest history entry is 13, up and down reset the selection to 0 rather
                // than moving it.
                if (this.keyHistory[(this.historyHead + 8 - 1) % 8] == 13) {
                    this.selection = 0;
                } else {
                    --this.selection;
                    if (this.selection < 0) {
                        this.selection = 2;
                    }
                }

                this.scrollDir = -2;
                break;
            case -2:
                if (this.keyHistory[(this.historyHead + 8 - 1) % 8] == 13) {
                    this.selection = 0;
                } else {
                    ++this.selection;
                    if (this.selection >= 3) {
                        this.selection = 0;
                    }
                }

                this.scrollDir = -2;
            }
            break;
        case 10:
            switch (this.currentKey) {
            case -7:
            case -5:
                this.setState(-1);
            }
            break;
        case 11:
            switch (this.currentKey) {
            case -7:
            case -5:
                this.selection = 1;
                // Goes straight back when opened from play or when bit 0 of saveData[7] is set;
                // otherwise it passes through the prompt in state 19 with state 2 pending.
                if (this.state == 13 || (this.saveData[7] & 1) != 0) {
                    this.setState(-1);
                } else {
                    this.pendingState = 2;
                    this.pendingMode = 0;
                    this.setState(19);
                }
            }
            break;
        case 12:
            switch (this.currentKey) {
            case -7:
                this.saveData[8] = 0;
                this.setState(1);
                break;
            case -6:
            case -5:
                this.saveData[8] = 1;
                this.setState(1);
            }
            break;
        case 14:
            switch (this.currentKey) {
            case -7:
                this.setState(3);
                break;
            case -6:
                this.prepareStage();
                this.setState(5);
            }
            break;
        case 15:
            switch (this.currentKey) {
            case -7:
                this.setState(2 - 3);
                this.selection = 2;
                break;
            case -6:
                this.saveGame();
                this.setState(1);
            }
            break;
        case 19:
            switch (this.currentKey) {
            case -6:
            case -5:
                this.setState(this.pendingState);
            }
            break;
        case 25:
        case 26:
            switch (this.currentKey) {
            case -7:
                this.setState(-1);
                this.selection = 5;
                break;
            case -6:
                // State 25 exits the application; state 26 returns to the menu in state 2 instead.
                if (this.state == 25) {
                    this.exitApp();
                    return;
                }

                this.selection = 0;
                this.setState(2);
            }
            break;
        default:
            break;
        }
    }
}
