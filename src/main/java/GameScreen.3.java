import javax.microedition.lcdui.Graphics;

/**
 * Screen controller that maps numeric states to softkeys, per-state setup and per-mode round
 * setup; state 998 is the loading screen and 999 a full-screen view.
 */
public class GameScreen extends GameBase {
  public int barMargin = 19;
  public int cursor;

  public void paint(Graphics g) {
    // A negative state paints nothing, so callers can blank the screen by setting state below
    // zero.
    if (!this.hidden && this.state >= 0) {
      if (this.state == 999) {
        drawFullScreen(g);
        return;
      }
      if (this.state != 998) {
        // Anchor 20 is TOP|LEFT, so the back buffer is copied with its corner at the origin.
        g.drawImage(this.buffer, 0, 0, 20);
      } else {
        g.setFont(this.font);
        g.setColor(16777215);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // Anchor 3 is HCENTER|VCENTER, so the logo is centred on the screen centre.
        g.drawImage(this.logoImage, this.centerX, this.centerY, 3);
        g.setColor(0);
        if (GameBase.texts[0] != null) {
          g.drawString(GameBase.texts[0], this.screenWidth / 10, (this.screenHeight - (this.fontHeight * 3)) - 10, 0);
          g.setColor(7820578);
          // The outer frame is one pixel larger on every side than the inner one, so the two read
          // as a double border.
          g.drawRect(this.barMargin - 2, (this.screenHeight - (this.barMargin * 2)) - 1, (this.screenWidth - (this.barMargin * 2)) + 2, (this.barMargin / 2) + 2);
          g.setColor(0);
          g.drawRect(this.barMargin - 1, this.screenHeight - (this.barMargin * 2), this.screenWidth - (this.barMargin * 2), this.barMargin / 2);
          // Progress advances once per paint, so the bar grows with repaint count rather than with
          // actual loading work.
          this.loadProgress++;
          g.setColor(16711680);
          // Bar width is loadProgress*4/6; for example, 30 paints give a 20 pixel wide bar.
          // Nothing here caps it at the frame width.
          g.fillRect(this.barMargin, ((this.screenHeight - (this.barMargin * 2)) + 1) + 0, ((this.loadProgress << 2) / 6) + 0, (this.barMargin / 2) - 1);
        }
      }
      // The loading screen and state 1 draw no softkeys; setState skips updating them for the same
      // two states.
      if (!(this.state == 998 || this.state == 1)) {
        drawSoftkeys(g, 0);
      }
    }
  }

  public void paintScreen() {
    this.bufferGraphics.drawImage(this.buffer, 0, 0, 20);
  }

  public void refresh() {
    repaint();
  }

  /**
   * Chooses the left and right softkey labels for a state; any state not listed gets two empty
   * labels.
   */
  public void updateSoftkeys(int i) {
    switch (i) {
      case 2:
        setSoftkeys(this.selectLabel, this.emptyLabel);
        return;
      case 5:
        setSoftkeys(this.menuLabel, this.emptyLabel);
        return;
      case 6:
      case 7:
        setSoftkeys(this.emptyLabel, this.emptyLabel);
        return;
      case 8:
      case 10:
      case 11:
        setSoftkeys(this.emptyLabel, this.backLabel);
        return;
      case 3:
      case 4:
      case 9:
      case 13:
        setSoftkeys(this.selectLabel, this.backLabel);
        return;
      case 12:
      case 14:
      case 15:
      case 25:
      case 26:
        setSoftkeys(this.okLabel, this.cancelLabel);
        return;
      case 19:
        setSoftkeys(this.nextLabel, this.emptyLabel);
        return;
      default:
        setSoftkeys(this.emptyLabel, this.emptyLabel);
        return;
    }
  }

  /**
   * A state of zero or more is pushed onto an 8-entry circular history. A negative value steps
   * back that many entries, so -1 returns to the previous state.
   */
  public void setState(int i) {
    if (i >= 0) {
      // For example, index 7 wraps to 0, so only the last eight states can be revisited.
      this.historyIndex = (this.historyIndex + 1) % 8;
      this.stateHistory[this.historyIndex] = i;
      this.state = i;
    } else {
      // Adding 8 keeps the operand non-negative for offsets down to -8, because Java's % keeps the
      // sign of the dividend.
      this.historyIndex = (i + 8 + this.historyIndex) % 8;
      this.state = this.stateHistory[this.historyIndex];
    }
    if (!(this.state == 998 || this.state == 1)) {
      updateSoftkeys(this.state);
    }
    // Every transition restarts the per-state tick counter, including the recursive transitions
    // made from state 20.
    this.stateTicks = 0;
    switch (this.state) {
      case 1:
        // Clears slot entries 0 to 254 before slot 0 is set to a sentinel value.
        fillArray(this.slots, 0, 255, 0);
        this.slots[0] = -1000;
        initValues(this.trailX);
        // Adding 59 modulo 60 steps the value back by one and wraps 0 to 59.
        this.trailX[1] = (this.trailX[1] + 59) % 60;
        break;
      case 9:
      case 12:
      case 14:
        // Falls through to case 2 on purpose, so these states also reset menuOffset.
        this.selection = 0;
      case 2:
        this.menuOffset = -2;
        break;
      case 3:
        this.count = 0;
        this.selection = 0;
        // Lists all seven game modes and preselects the current one. selectGame must run after
        // this because it reads slots[selection].
        for (int i2 = 0; i2 < 7; i2++) {
          if (this.gameMode == i2) {
            this.selection = this.count;
          }
          int[] iArr = this.slots;
          int i3 = this.count;
          this.count = i3 + 1;
          iArr[i3] = i2;
        }
        selectGame();
        break;
      case 4:
        this.count = 0;
        // Lists all nine levels and preselects the current one.
        for (int i4 = 0; i4 < 9; i4++) {
          if (this.level == i4) {
            this.selection = this.count;
          }
          int[] iArr2 = this.slots;
          int i5 = this.count;
          this.count = i5 + 1;
          iArr2[i5] = i4;
        }
        // Bit n of records[7] marks level n as available. If the preselected level lacks its bit,
        // the first level that has one is chosen; if none does, the selection is left unchanged.
        if ((this.records[7] & (1 << this.slots[this.selection])) == 0) {
          for (int i6 = 0; i6 < 9; i6++) {
            if ((this.records[7] & (1 << this.slots[i6])) != 0) {
              this.selection = i6;
              break;
            }
          }
        }
        break;
      case 6:
        this.bestScore = max(this.score, this.bestScore);
        stopGame();
        break;
      case 7:
        this.newRecord = false;
        // Only a strictly higher best score counts as a new record, but the stored value is
        // overwritten either way.
        if (this.records[this.gameMode + 0] < this.bestScore) {
          this.newRecord = true;
        }
        this.records[this.gameMode + 0] = this.bestScore;
        playSound(!this.newRecord ? 8 : 4);
        saveRecords();
        break;
      case 8:
        this.selection = 0;
        this.listTop = 0;
        break;
      case 13:
        stopGame();
        this.selection = 0;
        this.menuOffset = -2;
        break;
      case 15:
      case 25:
      case 26:
        this.selection = 0;
        break;
      case 19:
        // Sets the bit chosen by the caller before it moved to state 19, then saves it at once.
        this.records[7] = this.records[7] | (1 << this.unlockedIndex);
        saveRecords();
        this.popupTimer = 10;
        this.popupOffset = -10;
        break;
      case 20:
        // The total stops growing once it reaches 20000. One score may still push it past that
        // value.
        if (this.records[10] < 20000) {
          int[] iArr3 = this.records;
          iArr3[10] = iArr3[10] + this.score;
        }
        this.waitTicks = 20;
        // Unlock checks are tried in this order, and at most one unlock is granted per game end.
        // Each check returns early so redraw runs only once, inside the nested setState.
        if ((this.records[7] & 32) == 0 && this.records[12] >= 777) {
          this.unlockedIndex = 5;
          setState(19);
          return;
        } else if (this.bonusState == 2) {
          this.bonusState = 0;
          this.unlockedIndex = 6;
          setState(19);
          return;
        } else if ((this.records[7] & 256) == 0 && this.records[10] >= 10000) {
          this.unlockedIndex = 8;
          setState(19);
          return;
        } else if ((this.records[7] & 128) == 0 && this.bestCombo >= 10) {
          this.unlockedIndex = 7;
          setState(19);
          return;
        } else if ((this.records[7] & 8) == 0 && this.gameMode == 1 && this.score == 50) {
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
    redraw();
  }

  /**
   * Resets combo tracking and then sets up one round of the current mode; initGame calls this
   * after its own setup.
   */
  public void startRound() {
    this.combo = 0;
    this.lastHitType = -1;
    this.hitFlash = 0;
    switch (this.gameMode) {
      case 0:
        // levelTable holds nine entries per parameter at fixed offsets 0, 9, 18 and so on, indexed
        // by level 0 to 8.
        this.vars[6] = tableValue(this.levelTable, this.level + 81);
        this.objY = this.vars[1];
        this.vars[10] = 0;
        this.vars[11] = 5;
        playSound(22);
        break;
      case 1:
        this.vars[1] = 200;
        this.vars[2] = this.vars[10];
        // Positions marked with << 2 are in quarter pixels, with two fractional bits.
        this.objY = this.vars[10] << 2;
        this.objX = this.centerX;
        this.vars[11] = 0;
        this.vars[12] = tableValue(this.levelTable, this.level + 72);
        this.vars[4] = 32;
        this.vars[5] = 1;
        this.vars[14] = 0;
        this.vars[18] = random(8, 12);
        playSound(14);
        return;
      case 2:
        this.count = 0;
        this.objX = this.fieldLeft + 20;
        this.objY = this.vars[6] << 2;
        this.vars[4] = 4;
        this.vars[5] = tableValue(this.levelTable, this.level + 18);
        this.vars[1] = -tableValue(this.levelTable, this.level + 9);
        playSound(18);
        return;
      case 3:
        this.vars[4] = 1;
        this.vars[5] = this.centerX << 2;
        this.vars[6] = this.fieldBottom - 24 << 2;
        int v = random(2, 10);
        // Values 5 to 9 are mirrored into the range 26 to 30, so only 2 to 4 or 26 to 30 reach
        // vars[7].
        if (v >= 5) {
          v = 32 - v + 3;
        }
        this.vars[7] = v;
        this.objX = this.centerX;
        this.objY = this.fieldBottom - 16;
        this.vars[0] = 0;
        this.vars[1] = 6;
        this.vars[2] = tableValue(this.levelTable, this.level + 63);
        this.vars[3] = 2;
        this.vars[14] = this.vars[22] + 8;
        this.vars[15] = 0;
        this.count = 0;
        this.vars[24] = 0;
        this.vars[26] = 30;
        this.trailIndex = 0;
        playSound(3);
        return;
      case 4:
        // Interpolates linearly between two neighbouring terrain cells, using vars[0] out of 40 as
        // the fraction, then converts to quarter pixels.
        this.objX = ((this.cells[this.objY % 20] + (((this.cells[(this.objY + 1) % 20] - this.cells[this.objY % 20]) * this.vars[0]) / 40)) + this.centerX) << 2;
        this.vars[1] = 0;
        this.vars[2] = tableValue(this.levelTable, this.level + 0) << 2;
        this.vars[3] = 10;
        this.vars[4] = 0;
        playSound(11);
        return;
      case 5:
        this.count = 0;
        this.objX = this.centerX << 2;
        this.objY = this.fieldBottom - 6;
        this.vars[1] = 0;
        this.vars[3] = tableValue(this.levelTable, this.level + 45);
        this.vars[2] = tableValue(this.levelTable, this.level + 54);
        this.vars[4] = random(10, 20);
        this.vars[5] = random(20, 30);
        playSound(15);
        return;
      case 6:
        this.vars[3] = tableValue(this.levelTable, this.level + 36);
        this.vars[1] = 128 - this.vars[3];
        this.objX = this.centerX << 2;
        this.objY = this.centerY << 2;
        this.vars[0] = 0;
        this.vars[2] = tableValue(this.levelTable, this.level + 27);
        int tx = this.objX >> 2;
        int ty = this.objY;
        // The first four trail points are spaced by vars[2]*stepTable[8]/64. The remaining points
        // up to index 253 all repeat the last position.
        for (this.trailIndex = 0; this.trailIndex < 4; this.trailIndex++) {
          this.trailX[this.trailIndex] = tx;
          this.trailY[this.trailIndex] = ty >> 2;
          this.cells[this.trailIndex] = 0;
          ty += (this.vars[2] * GameBase.stepTable[8]) >> 6;
        }
        int ty2 = ty >> 2;
        while (true) {
          int ty3 = ty2;
          if (this.trailIndex >= 254) {
            this.trailIndex = 0;
            this.slots[0] = this.level * 25;
            this.vars[4] = 0;
            this.vars[11] = 0;
            this.cursor = random(0, 3);
            playSound(20);
            return;
          }
          this.trailX[this.trailIndex] = tx;
          this.trailY[this.trailIndex] = ty3;
          this.cells[this.trailIndex] = 0;
          this.trailIndex++;
          ty2 = ty3;
        }
      default:
        break;
    }
  }

  /**
   * Prepares the preview of the mode at slots[selection] and starts a 25-tick intro.
   */
  public void selectGame() {
    this.gameMode = this.slots[this.selection];
    this.introTicks = 25;
    switch (this.gameMode) {
      case 0:
        this.objY = 0;
        this.vars[5] = 0;
        this.vars[10] = 0;
        return;
      case 1:
        int[] iArr = this.vars;
        int[] iArr2 = this.vars;
        int top = this.centerY + 32;
        iArr2[10] = top;
        iArr[2] = top;
        this.objY = this.vars[10] << 2;
        this.vars[0] = 0;
        this.vars[1] = 240;
        this.vars[4] = 32;
        this.vars[6] = 30;
        this.vars[7] = 40;
        this.vars[11] = 0;
        return;
      case 2:
        this.vars[6] = this.centerY + 40;
        this.vars[3] = -16;
        this.objX = this.fieldLeft + 20;
        this.objY = this.vars[6] << 2;
        this.vars[4] = 1;
        this.vars[15] = 0;
        this.subState = 0;
        this.vars[11] = 0;
        this.trailX[0] = this.fieldRight << 2;
        this.trailX[1] = this.vars[6] << 2;
        this.trailX[5] = 8;
        this.trailX[2] = 200;
        this.trailX[3] = -4;
        this.trailX[8] = 0;
        this.trailX[7] = 0;
        this.trailX[4] = 0;
        return;
      case 3:
        this.stateTicks = 0;
        this.vars[0] = 0;
        this.objX = this.centerX;
        this.objY = this.centerY + 36;
        this.vars[5] = (this.centerX + 20) << 2;
        this.vars[6] = (this.centerY + 2) << 2;
        this.vars[7] = 20;
        this.subState = 0;
        return;
      case 4:
        this.objX = this.centerX << 2;
        this.vars[5] = 0;
        this.objY = 0;
        this.vars[0] = 0;
        this.vars[10] = 0;
        this.vars[3] = 10;
        this.cells[0] = 0;
        this.cells[1] = -20;
        this.cells[2] = 0;
        this.cells[3] = 20;
        return;
      case 5:
        this.objX = this.centerX << 2;
        this.objY = this.centerY + 40;
        this.vars[0] = 0;
        this.vars[1] = 0;
        this.trailX[0] = this.centerX - 26;
        this.trailX[1] = this.fieldBottom + 4;
        this.trailX[2] = this.centerX + 26;
        this.trailX[3] = this.centerY + 24;
        return;
      case 6:
        this.vars[3] = 8;
        this.vars[1] = 128 - this.vars[3];
        this.objX = this.centerX << 2;
        this.objY = (this.centerY + 30) << 2;
        this.vars[0] = 0;
        this.vars[2] = tableValue(this.levelTable, this.level + 27);
        this.tempX = this.objX >> 2;
        this.tempY = this.objY;
        for (this.trailIndex = 0; this.trailIndex < 4; this.trailIndex++) {
          this.trailX[this.trailIndex] = this.tempX;
          this.trailY[this.trailIndex] = this.tempY >> 2;
          this.cells[this.trailIndex] = 0;
          this.tempY += (this.vars[2] * GameBase.stepTable[8]) >> 6;
        }
        this.tempY >>= 2;
        // Fills the trail up to index 253 with the final position. This matches startRound's loop
        // for mode 6.
        while (this.trailIndex < 254) {
          this.trailX[this.trailIndex] = this.tempX;
          this.trailY[this.trailIndex] = this.tempY;
          this.cells[this.trailIndex] = 0;
          this.trailIndex++;
        }
        this.vars[5] = this.centerX + 24;
        this.vars[6] = this.centerY + 30;
        this.vars[7] = 0;
        this.trailIndex = 0;
        this.subState = 1;
        this.cells[0] = 6;
        break;
      default:
        break;
    }
  }

  /**
   * Clears mode variables, may spend 1000 of the stored total to arm a bonus, loads the best score
   * for the mode, runs mode setup, and then starts the first round.
   */
  public void initGame() {
    fillArray(this.vars, 0, 255, 0);
    this.objX = 0;
    this.objY = 0;
    this.count = 0;
    this.trailIndex = 0;
    this.subState = 0;
    // The bonus is armed only while unlock bit 64 is clear and the total is at least 18000.
    if ((this.records[7] & 64) != 0 || this.records[10] < 18000) {
      this.bonusState = 0;
    } else {
      int[] iArr = this.records;
      iArr[10] = iArr[10] - 1000;
      this.bonusState = 1;
    }
    this.score = 0;
    this.bestScore = this.records[this.gameMode + 0];
    switch (this.gameMode) {
      case 0: {
        int cnt = 0;
        this.count = 0;
        while (this.count < 8) {
          // Scatters eight points over a 2x4 grid of the field, with random jitter added to each.
          this.slots[cnt + 0] = this.fieldLeft + (this.count / 4) * this.fieldWidth / 2 + random(0, this.fieldWidth / 3) + (this.count % 2 == 1 ? this.fieldWidth / 2 : 0);
          this.slots[cnt + 1] = this.fieldTop + (this.count % 4) * this.fieldHeight / 2 + random(0, this.fieldHeight / 3);
          cnt += 2;
          this.count++;
        }
        while (this.count < 12) {
          this.slots[cnt + 0] = random(0, this.fieldWidth);
          this.slots[cnt + 1] = this.fieldTop + ((this.fieldHeight / 2) * (this.count - 8)) + random(0, this.fieldHeight / 3);
          cnt += 2;
          this.count++;
        }
        this.trailIndex = 3;
        while (this.trailIndex < 10) {
          // Writes to the same trailX[cnt] entry on every pass, because cnt does not change inside
          // this loop.
          this.trailX[cnt] = random(3, 8);
          this.trailIndex++;
        }
        this.subState = 0;
        this.trailY[2] = 0;
        break;
      }
      case 1:
        this.vars[10] = this.centerY + 24;
        this.vars[6] = 28;
        this.vars[7] = 40;
        this.vars[19] = this.level == 8 ? 1 : 0;
        break;
      case 2:
        this.vars[6] = this.fieldBottom - 20;
        this.vars[3] = -16;
        this.vars[12] = 24;
        this.vars[13] = random(20, 40);
        this.vars[14] = random(0, 8);
        this.subState = 0;
        break;
      case 3:
        loadBricks();
        this.vars[27] = 2;
        this.vars[30] = 20;
        break;
      case 4:
        this.vars[13] = 40;
        this.vars[14] = -10;
        this.vars[6] = 1;
        this.vars[7] = 3;
        this.vars[9] = random(0, 4) + 100;
        int i = 0;
        for (int i2 = 0; i2 < 20; i2++) {
          // Every 10 cells, a new random 10-entry terrain pattern is chosen; higher objY values
          // allow more patterns, up to 12.
          if (i2 % 10 == 0) {
            i = random(0, min(8, this.objY / 20) + 4) * 10;
          }
          int[] iArr2 = this.cells;
          int i3 = i;
          i++;
          iArr2[i2] = GameBase.terrainPattern[i3];
        }
        break;
      case 6:
        this.count = 1;
        break;
      default:
        break;
    }
    startRound();
  }

  /**
   * Hit ids are 100 plus a type. Type 4 only arms the bonus and scores nothing. Type 3 acts as a
   * wildcard that keeps the combo going.
   */
  public void hitTarget(int i) {
    playSound(5);
    int hitType = i - 100;
    if (hitType == 4) {
      this.bonusState = 2;
      return;
    }
    if (hitType == this.lastHitType || this.lastHitType == 3 || hitType == 3) {
      this.combo++;
      this.bestCombo = max(this.combo, this.bestCombo);
    } else {
      this.combo = 1;
    }
    // A wildcard hit never becomes the remembered type, except on the very first hit.
    if (this.lastHitType < 0 || hitType < 3) {
      this.lastHitType = hitType;
    }
    this.score += this.combo;
    if (this.records[12] < 20000) {
      this.records[12] = this.records[12] + 1;
    }
    this.hitFlash = 10;
  }

  /**
   * Copies the 80-cell layout chosen by vars[21] into cells and counts the bricks that must be
   * broken. Type 7 is not counted, so it is never required to clear the layout.
   */
  public void loadBricks() {
    this.vars[25] = 0;
    for (int i = 0; i < 80; i++) {
      int brick = tableValue(this.brickLayouts[this.vars[21]], i);
      if (brick > 0 && (brick & 15) != 7) {
        this.vars[25] = this.vars[25] + 1;
      }
      // Adds protection bits: 32 for type 6, and 96 for type 7, which also adds 1 to the bits
      // above the low nibble.
      if ((brick & 15) == 6) {
        brick += 32;
      } else if ((brick & 15) == 7) {
        brick += 96;
      }
      this.cells[i] = brick;
    }
  }

  /**
   * Breaks the brick at cell tp on a 10x8 grid. tp / 10 is the row and tp % 10 is the column.
   */
  public void breakBrick(int tp) {
    int[] stack = new int[3];
    int depth = 0;
    int cx = tp % 10;
    int cy = tp / 10;
    // A protected brick (bit 32 or 64) breaks only while vars[15] is set; otherwise it just loses
    // bit 32 at the end.
    if (this.vars[15] != 0 || (this.cells[tp] & 96) == 0) {
      playSound(2);
      // Clears connected bricks; each stack entry keeps row, column and the next neighbour to try.
      int dir = 0;
      while (true) {
        switch (dir) {
          case 0: {
            int cell = cy * 10 + cx;
            if (this.cells[cell] == 0) {
              if (depth != 0) {
                depth--;
                // Stack entries pack the row in bits 8 and up, the column in bits 4 to 7, and the
                // next direction in bits 0 to 3.
                cy = stack[depth] >> 8;
                cx = (stack[depth] >> 4) & 15;
                dir = stack[depth] & 15;
                continue;
              }
              return;
            }
            this.trailX[this.trailIndex++] = (cy << 8) | cx;
            // Each effect record takes four slots: x, y, kind and one more value.
            int p = this.count << 2;
            this.slots[p + 0] = this.fieldLeft + cx * 12 + 6;
            this.slots[p + 1] = this.fieldTop + (cy << 3) + 4;
            this.slots[p + 2] = 0;
            this.slots[p + 3] = 0;
            this.count++;
            if ((this.cells[cell] & 16) != 0) {
              int q = this.count << 2;
              this.slots[q + 0] = this.fieldLeft + cx * 12 + 6;
              this.slots[q + 1] = this.fieldTop + (cy << 3) + 4;
              if (this.vars[28] >= this.vars[30]) {
                this.vars[28] -= this.vars[30];
                this.vars[30] += 10;
                this.slots[q + 2] = 5;
              } else {
                this.slots[q + 2] = random(0, 100) < 10 ? 6 : random(0, 100) < 30 ? 4 : 2;
              }
              this.slots[q + 3] = 0;
              this.count++;
            } else if (random(0, 40) < 17) {
              int q = this.count << 2;
              this.slots[q + 0] = this.fieldLeft + cx * 12 + 6;
              this.slots[q + 1] = this.fieldTop + (cy << 3) + 4;
              if (random(0, 5) == 0 && this.bonusState == 1) {
                this.bonusState = 0;
                this.slots[q + 2] = 104;
              } else {
                this.slots[q + 2] = 100 + random(0, 4);
              }
              this.slots[q + 3] = 0;
              this.count++;
            }
            int kind = this.cells[cell] & 15;
            this.cells[cell] = 0;
            this.score++;
            if (kind != 7) {
              this.vars[25]--;
            }
            // Only type 8 bricks spread the break to their eight neighbours; any other type stops
            // the walk here.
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
            if (cx > 0 && cy > 0) {
              stack[depth] = (cy << 8) | (cx << 4) | 1;
              depth++;
              cx--;
              cy--;
              dir = 0;
              continue;
            }
          }
          // The cases fall through on purpose: when a neighbour is off the grid, the next
          // direction is tried.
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
    int[] iArr = this.cells;
    // The mask 65503 clears bit 32, so a brick with only bit 32 becomes breakable on the next hit.
    iArr[tp] = iArr[tp] & 65503;
    int[] iArr2 = this.slots;
    int i = this.count * 4;
    iArr2[i + 0] = this.fieldLeft + (cx * 12);
    iArr2[i + 1] = this.fieldTop + (cy * 8);
    iArr2[i + 2] = 1;
    iArr2[i + 3] = 0;
    this.count++;
    playSound(2);
  }

  public void drawProjectedLine(int x1, int y1, int x2, int y2) {
    project(x1, y1, this.vars[10]);
    int tx1 = this.projX;
    int ty1 = this.projY;
    project(x2, y2, this.vars[10]);
    drawLine(tx1, ty1, this.projX, this.projY);
  }

  /**
   * Repeats random picks until the point lies more than 32 from the current trail point, keeping
   * at least 10 pixels from each field edge.
   */
  public void placeTarget() {
    do {
      this.projX = random(this.fieldLeft + 10, (this.fieldRight - 10) + 1);
      this.projY = random(this.fieldTop + 10, (this.fieldBottom - 10) + 1);
    } while (distance(this.projX, this.projY, this.trailX[this.trailIndex], this.trailY[this.trailIndex]) <= 32);
  }

  public void selectResourceByKey(int key) {
    // Key codes from 49 upward index keyMap. A negative keyMap entry means the key has no
    // resource.
    if (key >= 49 && key < GameBase.resourceNames.length + 49 && this.keyMap[key - 49] >= 0) {
      loadResource(GameBase.resourceNames[this.keyMap[key - 49]]);
      this.resourceIndex = this.keyMap[key - 49];
      applyResource(this.resourceIndex);
      startLoading();
      this.state = 998;
    }
  }
}
