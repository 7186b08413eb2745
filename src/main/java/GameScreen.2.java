import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseScreen {

	public int cursor, lastState = -99, margin = 19;
	
	public void update() {
		// The frame counter wraps to 100 rather than 0, so it never returns to the low values that
		// state 6 tests for (exactly 5, above 20) and state 7 tests for (above 30); those checks
		// only see low counts after something else resets the counter.
		if (displayLock > 0) { displayLock--; } frameCounter++; if (frameCounter >= 1000) { frameCounter = 100; }
		switch (state) {
			case 0: // Initial loader
				// The game leaves the loader only once the bar is full and key 99 is pressed.
				if (drawProgress >= 206 && lastKey == 99) {
					setState(12);
				} else {
					// This loop blocks until drawProgress passes 206, redrawing the splash screen
					// and bar every 50 ms.
					while (drawProgress <= 206) {
						graphics.setColor(0xffffff);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						graphics.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
						graphics.setColor(0x000000);
						graphics.drawString(label[0], screenWidth / 10, screenHeight - lineSpacing * 3 - 10, 0);
						
						graphics.setColor(0x775522);
						graphics.drawRect(margin - 2, screenHeight - margin * 2 - 1, screenWidth - margin * 2 + 2, margin / 2 + 2);
						graphics.setColor(0x000000);
						graphics.drawRect(margin - 1, screenHeight - margin * 2, screenWidth - margin * 2, margin / 2);
						graphics.setColor(0xff0000);
						// The bar width is drawProgress*4/6, so at 206 it is 137 pixels.
						graphics.fillRect(margin, screenHeight - margin * 2 + 1, (drawProgress << 2) / 6, (margin / 2) - 1);
						
						drawProgress++; sleep(50); repaint();
					}
				}
				break;
			case 1:
				if (frameCounter % 2 == 0) {
					readClock(time);
					// Borrowing handles clock rollover. With time 10:05 and buffer 09:58, the
					// seconds field becomes 65 and the minutes 9, so the elapsed time is 7
					// seconds.
					if (time[2] < buffer[2]) { time[2] += 60; time[1]--; }
					if (time[1] < buffer[1]) { time[1] += 60; time[0]--; }
					index = (time[1] - buffer[1]) * 60 + time[2] - buffer[2];
					// The sound replays and the reference time resets after 12 or more elapsed
					// seconds.
					if (index > 11) { playSound(9); readClock(buffer); }
				}
				if (obstacles[2] == 0) {
					obstacles[0] -= 4; if (abs(obstacles[0]) < 4) {obstacles[2] = 1;}
					if (obstacles[0] < -80) { obstacles[0] = 80; obstacles[1] = 36; level = (level+1) % 9; offset = level * 25; }
				} else {
					obstacles[2]++;
					if (obstacles[2] > 10) { obstacles[2] = 0; obstacles[0] -= 4; }
				}
				
				break;
	    	case 2: case 9: case 13:
	    		if (fadeLevel < 3) { fadeLevel++; }
				break;
	    	case 3:
	    		tick++; if (tick >= 1000) { tick = 0; }
	    		switch (substate) {
		    		case 0:
		    			if (playerY > 120 && hero[5] > 0) { hero[5] /= 2; } coordY = playerY;
		    			if (hero[10] == 0 && coordY < 2) { hero[10] = 1; playSound(21); }
		    			index = hero[10];
		    			if (index > 0) {
		    				if (index == 6 && coordY <= 0) { hero[5] += 3 + -coordY / 6; }
		    				index++;
		    				if (index > 10) { index = 0; }
		    				hero[10] = index;
		    			}
		    			if (coordY <= 0) {
		    				if (hero[5] < 0) { hero[5] -= coordY / 5; } else { hero[5] += -coordY / 16; }
		    				playerY += hero[5];
		    			} else {
		    				playerY += hero[5]; hero[5] -= 4;
		    			}
		    			break;
		    		case 1:
		    			index = hero[0]; value = hero[1]; temp = hero[4];
		    			if (index > 1800) {
		    				if (value < 400) { value += temp; }
		    			} else {
		    				if (value > 200) { value -= min(temp, 60); }
		    			}
		    			index += value; coordY = playerY >> 2; flag = 0;
		    			// The phase runs in units out of 3600 per cycle. Crossing 3600 ends a
		    			// cycle, and crossing 1800 marks the half-cycle, where a new random speed
		    			// is drawn.
		    			if (index >= 3600) {
		    				playSound(-1);
		    			} else if (index >= 1800 && hero[0] < 1800) {
		    				temp = randomInt(hero[6], hero[7]);
		    			}
		    			index %= 3600;
						// The jump triggers when the phase crosses 2700, but only while the player
						// is standing on the ground (playerY equals hero[10] scaled by 4).
						if (index >= 2700 && hero[0] < 2700 && playerY == hero[10] << 2) {
							hero[11] = 12; hero[8] = 0; hero[9] = 0;
							playerY -= hero[11]; playSound(12);
						}
						coordY = hero[10] << 2;
		    			if (playerY < coordY) { // in mid-air
		    				hero[11] -= 4; hero[9]++; playerY -= hero[11];
		    				if (playerY >= coordY) { playSound(-1); playerY = coordY; hero[11] = 0; }
		    			} else if (hero[11] < 8)   { hero[11]++; }
		    			hero[0] = index; hero[1] = value; hero[4] = temp;
		    			break;
		    		case 2: {
		    		    if (playerX > (buffer[0] >> 2) - 30 - 20 * direction) {
		    		    	index = hero[6] << 2;
		    		    	if (playerY == index || (hero[4] >= 2 && hero[0] >= 2)) {
		    		    		if (playerY < index) { hero[4] -= 2; direction = direction ^ 1; }
		    				    hero[11] = 1;
		    				    hero[0] = -22; playerY += hero[0]; hero[2]++;
		    				    playSound(16);
		    		    	}
		    		    }
		    		    int groundY = hero[6] << 2;
		    			if (playerY < groundY) { // in mid-air
		    				hero[0] += 4; playerY += hero[0]; hero[11]++;
		    				if (playerY >= groundY) {
		    					playerY = groundY; hero[4] += hero[15];
		    					hero[10] = 0; hero[0] = 0; hero[2] = 0; hero[15] = 0; hero[11] = 0;
		    				}
		    			} else {
		    				if (frameCounter % 2 == 0) { playSound(frameCounter / 2 % 2 == 0 ? -1 : -1); }
		    			}
		    			int startX = playerX;
		    			int startY = playerY >> 2;
		    			temp = buffer[0] >> 2; buffer[0] += hero[3] + buffer[3]; coordX = buffer[0] >> 2;
						if (buffer[5] < 50) {
							buffer[1] += buffer[7];
							if (buffer[1] >= hero[6] << 2) {
								buffer[1] = hero[6] << 2;
								buffer[7] = 0;
							} else {
								buffer[7] += buffer[8];
							}
						}
						coordY = buffer[1] >> 2;
						if (abs(startX - coordX) < 6
						&& abs(startY - coordY) < 12
						&& hero[0] > 0
						&& startY - (hero[0] >> 2) < coordY) {
							// Landing on top mirrors the overshoot above the contact height
							// coordY-12. For example, startY 30 and coordY 40 give 2*28-30 = 26,
							// which is then scaled by 4.
							hero[0] = -14; playerY = 2 * (coordY - 12) - startY << 2;
							playSound(-1); // bouncing on top
						}
		    			// An object counts as passed on the frame its x crosses from right of the
		    			// player to at or left of it. It counts extra when the player was above it
		    			// at that moment.
		    			if (coordX <= startX && temp > startX) {
							hero[8] += 1; if (startY < coordY) { hero[15] += 1; }
		    			}
		    			if (coordX < leftBound) { buffer[0] = rightBound << 2; }
		    			break;
		    		}
		    		case 3:
		    			if (frameCounter % 2 == 0) { playSound(hero[0] == 0 ? -1 : -1); }
		    			coordX = hero[5] >> 2;
		    			if (abs(hero[7] - 16) <= 8 && (playerX < coordX-4 && hero[0] == 0 || playerX > coordX+4 && hero[0] == 1)) { hero[0] = hero[0] ^ 1; direction = 1; }
		    			if (direction > 0) { direction++; }
		    			playerX += hero[0] == 0 ? -4 : 4;
		    			if (playerY > centerY + 36) { playerY--; }
		    			hero[5] += sineTable[hero[7]];
		    			// sineTable has 32 steps. Adding 24 (a three-quarter turn) and masking
		    			// with 31 gives the cosine component of the same angle.
		    			hero[6] += sineTable[(hero[7] + 24) & 31];
		    			coordX = hero[5] >> 2; coordY = hero[6] >> 2;
		    			if (abs(coordX - centerX) <= 24 && abs(coordY - centerY - 16) <= 24) {
		    				if (hero[7] >= 8 && hero[7] <= 24 && distance(playerX, playerY, coordX, coordY) < 10) {
		    					temp = hero[7];
		    					// The bounce angle depends on the side and the offset of the hit.
		    					// Hitting left of the paddle gives 25..30, hitting right gives
		    					// 2..7, with the offset capped at 5. The clamps below then keep
		    					// the result out of the downward range 7..25.
		    					if (coordX < playerX) { hero[7] = 30 - min(5, (playerX - coordX + coordY - playerY + 10) / 3); } else { hero[7] = 2 + min(5, (coordX - playerX + coordY - playerY + 10) / 3); }
		    					playerX += sineTable[temp] / 2;
		    					playerY += sineTable[(temp + 24) & 31] / 2;
		    					if (hero[7] >= 7 && hero[7] < 16) { hero[7] = 6; } else if (hero[7] > 16 && hero[7] <= 25) { hero[7] = 26; }
		    					playSound(2);
		    				}
		    			} else {
		    				hero[5] = centerX + randomInt(-20, 20) << 2;
		    				hero[6] = centerY << 2;
		    				hero[7] = randomInt(14, 19);
		    			}
		    			break;
		    		case 4:
		    			if (frameCounter % 2 == 0) { playSound(hero[5] == 0 ? -1 : -1); }
		    			hero[0] += 8;
		    			if (hero[0] > 40) { hero[0] -= 40; playerY++; }
		    			coordX = centerX + track[playerY % 4] + (track[(playerY + 1) % 4] - track[playerY % 4]) * hero[0] / 40 << 2;
		    			if (playerX < coordX - 12 && hero[5] == 0 || playerX > coordX + 12 && hero[5] == 1) { hero[5] = hero[5] ^ 1; direction = 1; }
		    			if (direction > 0) { direction++; }
		    			playerX += hero[5] == 0 ? -8 : 8;
		    			break;
		    		case 5:
		    			if (frameCounter % 2 == 0) { playSound(hero[0] == 0 ? -1 : -1); }
		    			coordX = playerX >> 2;
		    			if (coordX < centerX - 16 && hero[0] == 0 || (coordX > centerX + 16 && hero[0] == 1)) { hero[0] = hero[0] ^ 1; direction = 1; buffer[coordX < centerX ? 1:3] = centerY - 12; }
		    			if (direction > 0) { direction++; }
		    			if (hero[0] == 0) { hero[1] -= 4; } else { hero[1] += 4; }
		    			hero[1] = min(16, max(-16, hero[1]));
		    			playerX += hero[1];
		    			// The player's horizontal position wraps around between leftBound and
		    			// rightBound, scaled by 4.
		    			if (playerX < leftBound << 2) { playerX += (rightBound - leftBound) << 2; } else if (playerX > rightBound << 2) { playerX -= (rightBound - leftBound) << 2; }
		    			for (index = 1; index < 4; index += 2) { buffer[index] += 4; }
		    			break;
		    		case 6:
		    			if (frameCounter % 2 == 0) { playSound(hero[1] < 64 ? -1 : -1); }
		    			hero[7] = (hero[7] + 1) & 31;
		    			if (distance(buffer[head], time[head], hero[5], hero[6]) < 12) {
		    				playSound(direction == 1 ? 5 : 5);
		    				direction = 3 - direction;
		    				hero[5] = centerX + (direction == 1 ? 24 : -24);
		    				hero[9] = 0; hero[10] = randomInt(6, 12);
		    			}
		    			if (hero[0] == 0) {
		    				hero[1] = hero[1] < 64 ? 128 - hero[3] : hero[3];
		    				playerX = centerX << 2;
		    				playerY = centerY + 30 << 2;
		    				track[0] = 1;
		    			}
		    			if (track[0] > 0) { track[0]++; }
		    			hero[0] = (hero[0] + hero[1]) & 127;
		    			temp = hero[0] >> 2; // angle
		    			playerX += sineTable[temp] * hero[2] >> 6;
		    			playerY += sineTable[(temp + 24) & 31] * hero[2] >> 6;
						// This uses the same backwards ring of 255 trail entries as the later
						// trail mode. The distance check above reads the head written on the
						// previous frame.
						head--;
						if (head < 0) { head += 255; }
		    			buffer[head] = playerX >> 2;
		    			time[head] = playerY >> 2;
		    			track[head] = temp;
		    			break;
	    		}
	    		break;
	    	case 4:
	    		tick++; if (tick >= 1000) { tick = 0; }
	    		if (head > 0) { head--; }
	    		break;
	    	case 5:
	    		tick++; if (tick >= 1000) { tick = 0; }
	    		if (flash > 0) {
	    			flash--; popup[0]++; popup[1]--;
	    		}
	    		switch (substate) {
	    			case 0:
						coordY = playerY;
						if (hero[13] > 0) { hero[13]--; }
						index = hero[10];
		    			if (index > 0) {
		    				if (index == 6 && coordY <= 0) { hero[5] += hero[6] + -coordY / 6; }
		    				index++;
		    				if (index > 10) { index = 0; }
		    				hero[10] = index;
		    			}
		    			flag = 0;
		    			if (coordY > 0) { // in mid-air
							playerY += hero[5]; value = hero[5]; hero[5] -= 4;
		    				if (hero[1] >= 8000) {
		    					// Reaching 8000 (which is 2000 after scaling) ends the run. The
		    					// final value adds a bonus of 10 for each frame that hero[9]
		    					// stayed under 100.
		    					value = 2000 + max(0, 100 - hero[9]) * 10;
		    					hero[1] = value << 2;
		    					setState(20);
		    				}
		    				// This is the apex of the jump: upward speed has just run out. The
		    				// height is recorded, and hero[11] counts down the bounces allowed
		    				// without beating the record. When it reaches 0, flag is set to end
		    				// the stage.
		    				if (value > 0 && hero[5] <= 0) {
		    					hero[8] = 0;
		    					hero[2] = playerY + 48;
		    					if (hero[1] < playerY + 48) {
		    						hero[1] = playerY + 48; value = hero[1] >> 2; hero[11] = 5;
		    					} else if (--hero[11] <= 0) {
		    						flag = 1;
		    					}
		    					if (flag != 1) { hero[13] = 6; }
		    					hero[12] = 6;
		    				}
		    			} else {
		    				if (hero[5] < 0) { hero[5] -= coordY / 5; } else { hero[5] += -coordY / 16; }
		    				playerY += hero[5];
		    			}
		    			for (index = 0; index < head; index++) {
		    				if (index >= 3) {
			    				buffer[index]--;
			    				if (buffer[index] < 0) { buffer[index] = randomInt(16, 32); }
		    				}
		    			}
		    			value = 0; index = 0;
		    			while (index < 16) {
		    				// The first eight records scroll at speeds from 1 to 2 by pair index.
		    				// Later records alternate between -6 and +6 per step. Both kinds wrap
		    				// by wrapHeight+40 at the bounds.
		    				coordX = obstacles[index + 0] + index / 2 / 4 + 1;
		    				if (coordX > rightBound + 20) { coordX -= wrapHeight + 40; }
		    				obstacles[index + 0] = coordX;
		    				value++; index += 2;
		    			}
		    			while (index < obstacleCount << 1) {
		    				coordX = obstacles[index + 0] - 6 + value % 2 * 12;
		    				if (coordX > rightBound + 20) { coordX -= wrapHeight + 40; }
		    				if (coordX < leftBound - 20) { coordX += wrapHeight + 40; }
		    				obstacles[index + 0] = coordX;
		    				value++; index += 2;
		    			}
		    			if (direction == 0) {
		    				time[2]--;
		    				if (time[2] <= 0) {
		    					direction = 1;
		    					time[0] = randomInt(leftBound, rightBound);
		    					time[1] = randomInt(topBound, bottomBound);
		    				}
		    			} else {
		    				time[2]++;
		    				if (time[2] < 7) {
		    					time[0] += cosine(152) / 5;
		    					time[1] += sine(152) / 5;
		    				} else {
		    					direction = 0;
		    					time[2] = randomInt(4, 12);
		    				}
		    			}
		    			if (hero[12] > 0) { hero[12]--; }
		    			coordY = centerY - (playerY >> 2); // look camera
		    			if (coordY < topBound + 40) { hero[3] = topBound + 40 - coordY - max(-4, min(4, hero[5] / 4)); }
		    			else if (coordY > bottomBound - 32) { hero[3] = bottomBound - 32 - coordY; } else { hero[3] = 0; }
		    			score = hero[1] >> 2;
		    			if (flag == 1) { setState(6); }
		    			break;
		    		case 1:
		    			if (hero[14] <= 0) {
		    				hero[18]--;
		    				if (hero[18] < 0) {
		    					hero[14] = 1; hero[18] = 220;
		    					if (randomInt(0, 5) == 0 && bossFlag == 1) {
		    						bossFlag = 0; hero[17] = 4;
		    					} else {
		    						hero[17] = randomInt(0, 4);
		    					}
		    				}
		    			}
		    			if (hero[14] > 0) {
		    				hero[18] += 4;
		    				hero[15] = centerX + cosine(hero[18]);
		    				hero[16] = hero[10] + 84 + sine(hero[18]);
		    				if (hero[18] > 320) {
		    					hero[14] = 0; hero[18] = randomInt(4, 8);
		    				} else if (abs((playerY >> 2) - 6 - hero[16]) < 8 // collision
		    				&& abs(hero[15] - centerX) < 8) {
		    					hero[14] = 0; hero[18] = randomInt(4, 8);
		    					onResult(hero[17] + 100);
				    			popup[0] = hero[15];
				    			popup[1] = hero[16] - 6;
		    				}
		    			}
		    			index = hero[0]; value = hero[1]; temp = hero[4];
		    			if (index > 1800) {
		    				if (value < 400) { value += temp; }
		    			} else {
		    				if (value > 200) { value -= min(temp, 60); }
		    			}
		    			index += value; coordY = playerY >> 2; flag = 0;
		    			if (index >= 3600) {
							if (hero[2] <= coordY) { flag = 1; } else { hero[13]++; score++; playSound(-1); }
		    			} else if (index >= 1800 && hero[0] < 1800) {
		    				if (abs(hero[2] + 6 - 19 - coordY) < 6) {
		    					flag = 1;
		    				} else {
		    					temp = randomInt(hero[6], hero[7]);
		    					if (hero[7] < 160) { hero[7] += 4; }
		    				}
		    			}
		    			index %= 3600;
		    			coordY = hero[10] << 2;
		    			if (playerY < coordY) { // in mid-air
		    				hero[11] -= 4; hero[9]++; playerY -= hero[11];
		    				if (playerY >= coordY) { playSound(-1); playerY = coordY; hero[11] = 0; }
		    			} else if (hero[11] < 8) {  hero[11]++; }
		    			hero[0] = index; hero[1] = value; hero[4] = temp;
		    			if (flag == 1) { setState(6); }
		    			break;
		    		case 2: {
		    			direction = (direction + 4) % 96;
		    			int groundY = hero[6] << 2;
		    			if (playerY < groundY) { // in mid-air
		    				hero[0] += 4; playerY += hero[0];
		    				if (playerY >= groundY) {
		    					playerY = groundY; hero[4] = min(hero[5], hero[4] + hero[15]);
		    					hero[10] = 0; hero[0] = 0; hero[2] = 0;
		    					score += hero[15]; hero[15] = 0;
		    				}
		    			} else {
		    				if (frameCounter % 2 == 0) { playSound(frameCounter / 2 % 2 == 0 ? -1 : -1); }
		    			}
		    			hero[11]--;
		    			if (hero[11] <= 0) {
		    				if (head <= 0) {
		    					// Eleven spawn slots are built: types 0..8 plus two random types,
		    					// each paired with a delay. The Fisher-Yates shuffle swaps both
		    					// arrays independently. The shuffled slot then packs its delay
		    					// into the high bits (value<<4), and the type is read back with
		    					// &15.
		    					for (index = 0; index < 11; index++) { buffer[index] = index < 9 ? index : randomInt(0, 9); }
		    					for (index = 0; index < 11; index++) { buffer[100 + index] = hero[12] / (index < 4 ? 2:1) + randomInt(0, 4); }
		    					for (temp = 11; temp > 0; ) { // shuffle
		    						temp--;
		    						index = randomInt(0, temp); value = buffer[index]; buffer[index] = buffer[temp]; buffer[temp] = value;
		    						index = 100 + randomInt(0, temp); value = buffer[index]; buffer[index] = buffer[100+temp]; buffer[100+temp] = value;
		    						buffer[temp] = buffer[temp] | (value << 4);
		    					}
		    					head = 11; if (hero[12] > 8) { hero[12]--; }
		    				}
		    				head--;
		    				// A new obstacle is appended as a nine-int record at the end of the
		    				// array. Its type lives at offset 5 and its speed at offset 3.
		    				index = obstacleCount * 9;
		    				obstacles[index + 0] = rightBound << 2;
		    				obstacles[index + 1] = (hero[6] + randomInt(-20, 1)) << 2;
		    				obstacles[index + 5] = buffer[head] & 15;
		    				obstacles[index + 2] = obstacles[index + 5] * 25;
		    				obstacles[index + 3] = randomInt(max(-24, hero[8] / -2), 1);
		    				obstacles[index + 8] = randomInt(4, 6);
		    				obstacles[index + 7] = 0;
		    				obstacles[index + 4] = 0;
		    				obstacleCount++;
		    				hero[11] = buffer[head] >> 4;
		    			}
		    			hero[14]--;
		    			if (hero[14] <= 0) {
		    				index = obstacleCount * 9;
		    				obstacles[index + 0] = rightBound << 2;
		    				obstacles[index + 1] = hero[6] << 2;
		    				obstacles[index + 3] = 0;
		    				obstacles[index + 2] = randomInt(10, 12);
		    				obstacles[index + 6] = 0;
		    				obstacles[index + 8] = randomInt(4, 6);
		    				obstacles[index + 7] = 0;
		    				obstacles[index + 5] = 80;
		    				obstacleCount++;
		    				hero[14] = randomInt(8, 16);
		    			}
		    			hero[13]--;
		    			if (hero[13] <= 0) {
		    				hero[13] = randomInt(18, 30);
		    				index = obstacleCount * 9;
		    				obstacles[index + 0] = rightBound << 2;
		    				obstacles[index + 1] = hero[6] - randomInt(16, 40) << 2;
		    				obstacles[index + 3] = 0;
		    				obstacles[index + 6] = 0;
		    				if (randomInt(0, 5) == 0 && bossFlag == 1) {
		    					bossFlag = 0; obstacles[index + 5] = 104;
		    				} else {
		    					obstacles[index + 5] = randomInt(0, 5) == 0 ? 81:100+randomInt(0, 4);
		    				}
		    				obstacleCount++;
		    			}
		    			int startX = playerX; int startY = playerY >> 2; flag = 0; // scan obstacles
		    			for (index = 0; index < obstacleCount * 9; index += 9) {
			    			// temp keeps the previous x before the move, for the pass test further
			    			// down.
			    			temp = obstacles[index + 0] >> 2; obstacles[index + 0] += hero[3] + obstacles[index + 3]; coordX = obstacles[index + 0] >> 2;
							if (obstacles[index + 5] < 50) {
								if (obstacles[index + 7] == 0 && obstacles[index + 1] >= hero[6] << 2) {
									if (obstacles[index + 1] > hero[6] << 2) { obstacles[index + 1] -= 2; }
								} else {
									obstacles[index + 1] += obstacles[index + 7];
									obstacles[index + 7] += obstacles[index + 8];
									if (obstacles[index + 1] >= hero[6] << 2) {
										obstacles[index + 1] = hero[6] << 2; obstacles[index + 7] = 0;
										if (obstacles[index + 5] == 2) { obstacles[index + 7] = -12; }
										else if (obstacles[index + 5] == 4) { obstacles[index + 7] = -26; }
									}
								}
							}
							coordY = obstacles[index + 1] >> 2;
							switch (obstacles[index + 5]) { // behaviors
								case 0:
									if (obstacles[index + 3] < 0 && temp > leftBound + 44 && coordX <= leftBound + 44) { obstacles[index + 7] = -24; }
									break;
								case 1:
									obstacles[index + 3]++;
									break;
								case 3:
									if (coordX < leftBound + 90) { obstacles[index + 3] -= 2; }
									break;
								case 5:
									if (obstacles[index + 3] >= 0) {
										obstacles[index + 4]++;
										if (obstacles[index + 4] > 5) { obstacles[index + 3] = randomInt(-12, -8); }
									} else {
										obstacles[index + 4]--;
										if (obstacles[index + 4] <= 0) { obstacles[index + 3] = randomInt(8, 12); }
									}
									break;
								case 6:
									if (obstacles[index + 4] > 0) {
										if (obstacles[index + 4] < 10) { obstacles[index + 4]++; }
										if (obstacles[index + 4] == 5) { obstacles[index + 3] = 0; }
									} else if (obstacles[index + 3] < 0 && coordX < leftBound + 72) {
										if (obstacles[index + 4] == 0 && randomInt(0, 4) == 0) { obstacles[index + 4] = 1; }
									}
									break;
								case 7:
									if (abs(coordX - leftBound - 60) < 4) {
										if (randomInt(0, 5) != 0) { obstacles[index + 7] = -30; }
									}
									break;
							}
			    			if (obstacles[index + 5] < 50) {
				    			if (abs(startX - coordX) < 6 // player landing
								&& abs(startY - coordY) < 12
								&& hero[0] > 0
								&& startY - (hero[0] >> 2) < coordY) {
									// A stomp bounces the player upward by two thirds of hero[1].
									// The scoring streak grows by one with each landing.
									hero[0] = hero[1] * 2 / 3; playerY = 2 * (coordY - 12) - startY << 2;
									obstacles[index + 1] += 12;
									playSound(-1); score += ++hero[10];
				    			} else if (distance(startX, startY, coordX, coordY) < 8) { flag = 1; }
			    			} else if (obstacles[index + 5] == 81) {
			    				if (distance(startX, startY - 6, coordX, coordY) < 10) {
			    					playSound(5); score++; obstacles[index + 5] = -1;
				    				// Taking the type-81 pickup turns every ordinary obstacle
				    				// (types 0..8) into a bonus item and stops it moving.
				    				for (value = 0; value < obstacleCount * 9; value += 9) {
				    					if (obstacles[value + 5] >= 0 && obstacles[value + 5] < 9) {
				    						obstacles[value + 5] = 100+randomInt(0, 4); obstacles[value + 3] = 0;
				    					}
				    				}
			    				}
			    			} else if (obstacles[index + 5] >= 100) {
			    				if (distance(startX, startY - 6, coordX, coordY) < 10) { onResult(obstacles[index + 5]); popup[0] = coordX; popup[1] = coordY - 16; obstacles[index + 5] = -1;
			    				}
							}
		    				if (coordX <= startX && temp > startX && obstacles[index + 5] < 50) { hero[8] += 1; if (startY < coordY) { hero[15] += 1; } }
		    				if (coordX < leftBound || coordX > rightBound) { obstacles[index + 5] = -1; }
		    			}
		    			// Live records (type field at offset 5 not negative) are compacted in
		    			// place, nine ints each, keeping their order. temp counts the ints kept,
		    			// so obstacleCount becomes temp/9. Records marked -1 during the scan are
		    			// dropped here.
		    			for (temp = 0, index = 0; index < obstacleCount * 9; index += 9) { // delete expired
		    				if (obstacles[index + 5] >= 0) {
		    					if (temp < index) {
			    					for (value = 0; value < 9; value++) { obstacles[temp + value] = obstacles[index + value]; }
		    					}
		    					temp += 9;
		    				}
		    			}
		    			obstacleCount = temp / 9;
		    			if (flag == 1) { setState(6); } // collision
		    			break;
		    		}
		    		case 3:
		    			if (frameCounter % 2 == 0) { playSound(hero[0] == 0 ? -1 : -1); }
		    			if (hero[26] > 0) { hero[26]--; }
		    			if (hero[26] <= 0) { // player movement
		    				if (hero[0] == 0) {
		    					playerX = max(leftBound + hero[1], playerX - hero[2]);
		    				} else {
		    					playerX = min(rightBound - hero[1], playerX + hero[2]);
		    				}
		    				if (playerY > bottomBound - 16) { playerY--; }
		    			}
		    			if (hero[16] > 0) {
		    				hero[16]--; if (hero[16] <= 0) { hero[15] = 0; }
		    			}
		    			if (hero[24] > 0) {
		    				hero[24]--;
		    				if (hero[24] <= 0) {
					    		// This mode uses four-int records, so the index is
					    		// obstacleCount<<2.
					    		temp = obstacleCount << 2;
					    		obstacles[temp + 0] = centerX; obstacles[temp + 1] = centerY; obstacles[temp + 2] = 3; obstacles[temp + 3] = 0; obstacleCount++;
		    				}
		    			}
		    			if (hero[26] <= 0) {
		    				flag = 0;
		    				while (flag < hero[4] * 3) {
		    					coordX = hero[5+flag] >> 2; coordY = hero[6+flag] >> 2; // monster position
		    					hero[5+flag] += sineTable[hero[7+flag]] * hero[14] / 10; // monster motion
		    					hero[6+flag] += sineTable[(hero[7+flag]+24) & 31] * hero[14] / 10;
		    					int deltaX = (hero[5+flag] >> 2) - coordX;
		    					int deltaY = (hero[6+flag] >> 2) - coordY;
								int stepX = deltaX > 0 ? 1:-1;
								int stepY = deltaY > 0 ? 1:-1;
							    int spanX = abs(deltaX);
							    int spanY = abs(deltaY);
								// edgeX and edgeY are the pixel offset within a cell at which the
								// next step enters a new cell. That is 0 when moving in the
								// positive direction, and 11 or 7 (the last pixel of the cell)
								// when moving in the negative direction.
								int edgeX = stepX > 0 ? 0:11;
								int edgeY = stepY > 0 ? 0:7;
								int cellX = (coordX - leftBound) / 12;
								int cellY = (coordY - topBound) / 8;
							    temp = 0;
							    // walk the path pixel by pixel, bouncing off filled cells and walls
							    if (spanX >= spanY) {
									int twice = spanY << 1;
									int errorStep = twice - (spanX << 1);
									int error = twice - spanX;
									for (; spanX >= 0; spanX--) {
										if (error > 0) {
											coordX += stepX;
											coordY += stepY;
											error += errorStep;
											// Adding 8 before the modulo keeps the remainder
											// non-negative for positions up to one cell above
											// topBound.
											if ((coordY - topBound + 8) % 8 == edgeY) {
												cellY += stepY;
												index = cellY * 10 + cellX;
												if (cellY < 0) {
													coordY -= stepY;
													cellY -= stepY;
													edgeY = (stepY = -stepY) > 0 ? 0:7;
													// Reflecting off a horizontal edge mirrors the angle
													// about the vertical: d becomes 16-d below 16 and
													// 48-d above. For example, 4 becomes 12 and 20
													// becomes 28. Vertical edges use 32-d instead.
													if (hero[7+flag] < 16) {
														hero[7+flag] = 16 - hero[7+flag];
													} else {
														hero[7+flag] = 48 - hero[7+flag];
													}
													temp = 1;
												} else if (index >= 0 && index < 80 && track[index] > 0) {
													fillPath(index);
													if (hero[15] == 0) {
														coordY -= stepY;
														cellY -= stepY;
														edgeY = (stepY = -stepY) > 0 ? 0:7;
														if (hero[7+flag] < 16) {
															hero[7+flag] = 16 - hero[7+flag];
														} else {
															hero[7+flag] = 48 - hero[7+flag];
														}
														temp = 1;
													}
												}
											}
										} else {
											coordX += stepX;
											error += twice;
										}
										if ((coordX - leftBound + 12) % 12 == edgeX) {
											cellX += stepX;
											index = cellY * 10 + cellX;
											if (cellX >= 0 && cellX < 10) {
												if (index >= 0 && index < 80 && track[index] > 0) {
													fillPath(index);
													if (hero[15] == 0) {
														coordX -= stepX;
														cellX -= stepX;
														edgeX = (stepX = -stepX) > 0 ? 0:11;
														hero[7+flag] = 32 - hero[7+flag];
														temp = 1;
													}
												}
											} else {
												coordX -= stepX;
												cellX -= stepX;
												edgeX = (stepX = -stepX) > 0 ? 0:11;
												hero[7+flag] = 32 - hero[7+flag];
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
		                                    if ((coordX - leftBound + 12) % 12 == edgeX) {
												cellX += stepX;
												index = cellY * 10 + cellX;
												if (cellX >= 0 && cellX < 10) {
													if (index >= 0 && index < 80 && track[index] > 0) {
														fillPath(index);
														if (hero[15] == 0) {
															coordX -= stepX;
															cellX -= stepX;
															edgeX = (stepX = (stepX > 0 ? -1:1)) > 0 ? 0:11;
															hero[7+flag] = 32 - hero[7+flag];
															temp = 1;
														}
													}
												} else {
													coordX -= stepX;
													cellX -= stepX;
													edgeX = (stepX = (stepX > 0 ? -1:1)) > 0 ? 0:11;
													hero[7+flag] = 32 - hero[7+flag];
													temp = 1;
												}
											}
		                                } else {
		                                	coordY += stepY;
		                                	error += twice;
		                                }
		                                if ((coordY - topBound + 8) % 8 == edgeY) {
											cellY += stepY;
											index = cellY * 10 + cellX;
											if (cellY < 0) {
												coordY -= stepY;
												cellY -= stepY;
												edgeY = (stepY = stepY > 0 ? -1:1) > 0 ? 0:7;
												if (hero[7+flag] < 16) {
													hero[7+flag] = 16 - hero[7+flag];
												} else {
													hero[7+flag] = 48 - hero[7+flag];
												}
												temp = 1;
											} else if (index >= 0 && index < 80 && track[index] > 0) {
												fillPath(index);
												if (hero[15] == 0) {
													coordY -= stepY;
													cellY -= stepY;
													edgeY = (stepY = stepY > 0 ? -1:1) > 0 ? 0:7;
													if (hero[7+flag] < 16) {
														hero[7+flag] = 16 - hero[7+flag];
													} else {
														hero[7+flag] = 48 - hero[7+flag];
													}
													temp = 1;
												}
											}
										}
									}
								}
		    					if (temp == 1) {
									hero[5+flag] = coordX << 2;
									hero[6+flag] = coordY << 2;
								}
		    					if (hero[7+flag] >= 8 && hero[7+flag] <= 24 && distance(playerX, playerY, coordX, coordY) < 10) {
		    						if (hero[14] < hero[22] + 16) { hero[14]++; }
		    						temp = hero[7+flag];
		    						if (coordX < playerX) { hero[7+flag] = 30 - min(5, (playerX - coordX + coordY - playerY + 10) / 3); } else { hero[7+flag] = 2 + min(5, (coordX - playerX + coordY - playerY + 10) / 3); }
		    						playerX += sineTable[temp] / 2;
		    						playerX = max(leftBound + hero[1], min(rightBound - hero[1], playerX));
		    						playerY += sineTable[(temp + 24) & 31] / 2;
		    						if (hero[7+flag] >= 7 && hero[7+flag] < 16) { hero[7+flag] = 6; } else if (hero[7+flag] > 16 && hero[7+flag] <= 25) { hero[7+flag] = 26; }
		    						playSound(2);
		    					} else if (hero[7+flag] >= 8 && hero[7+flag] <= 24 && coordY > bottomBound - hero[3]) { hero[7+flag] = -1; }
		    					flag += 3;
		    				}
		    			} else {
		    				// While hero[26] counts down, the first monster is held on a small arc
		    				// above the paddle at the bottom.
		    				hero[7] = sine(hero[26] * 20) / 15 & 31;
		    				hero[5] = (centerX << 2) + (sineTable[hero[7]] << 1);
		    				hero[6] = ((bottomBound - 16) << 2) + (sineTable[(hero[7] + 24) & 31] << 1);
		    			}
		    			for (index = 0; index < obstacleCount << 2; index += 4) {
		    				switch (obstacles[index + 2]) {
		    					case 0:
		    						obstacles[index + 3]++; if (obstacles[index + 3] > 6) {obstacles[index + 2] = -1;}
		    						obstacles[index + 1]--; break;
		    					case 1:
		    						obstacles[index + 3]++;
		    						if (obstacles[index + 3] <= 4) {
							    		if (flag > 0) {
							    			coordX = obstacles[index + 0]; coordY = obstacles[index + 1];
							    			selectLayer(0); drawRegion(coordX, coordY, coordX + 12 - 1, coordY + 8 - 1);
							    		}
		    						} else { obstacles[index + 2] = -1; } break;
		    					default:
		    						obstacles[index + 1] += 3;
		    						if (obstacles[index + 1] > bottomBound) {
		    							obstacles[index + 2] = -1; break;
		    						} else if (distance(playerX, playerY, obstacles[index + 0], obstacles[index + 1]) < 10) { // pickup collect
		    							value = obstacles[index + 2];
		    							if (value != 3) { playSound(5); }
		    							switch (value) {
			    							case 2: hero[14] = 8; break;
			    							case 3: hero[25] = 0; break;
			    							case 4: hero[15] = 1; hero[16] = 120; break;
			    							case 5: hero[27]++; break;
			    							case 6:
			    								value = hero[4] * 3;
			    								while (value < 9) {
								    				hero[5+value] = hero[5];
								    				hero[6+value] = hero[6];
			    									// Extra monsters copy the first one's position and
			    									// turn its direction by 10 steps per clone.
			    									// Directions divisible by 8 (axis-aligned) are
			    									// nudged one step back so the monster is never stuck
			    									// moving straight along an axis.
			    									temp = hero[7] + value / 3 * 10 & 31;
			    									if (temp % 8 == 0) {temp = temp + 31 & 31;}
								    				hero[7+value] = temp;
								    				value += 3;
			    								}
			    								hero[4] = 3;
			    								break;
			    							default:
			    								onResult(obstacles[index + 2]); popup[0] = obstacles[index + 0]; popup[1] = obstacles[index + 1] - 6;
			    								score--;
			    								break;
		    							}
		    							obstacles[index + 2] = -1; score++;
		    						}
		    						break;
		    				}
		    			}
		    			// Same compaction for the four-int records of this mode. The type field
		    			// here is at offset 2.
		    			for (temp = 0, index = 0; index < obstacleCount << 2; index += 4) { // delete expired
		    				if (obstacles[index + 2] >= 0) {
		    					if (temp < index) {
			    					for (value = 0; value < 4; value++) { obstacles[temp + value] = obstacles[index + value]; }
		    					}
		    					temp += 4;
		    				}
		    			}
		    			obstacleCount = temp / 4;
		    			// Monsters are packed three ints each from hero[5]. A direction of -1, set
		    			// when a monster falls past the bottom, removes it. When none remain the
		    			// stage ends through state 6.
		    			for (temp = 0, index = 0; index < hero[4] * 3; index += 3) { // delete monsters
		    				if (hero[index + 7] >= 0) {
		    					if (temp < index) {
			    					for (value = 0; value < 3; value++) { hero[5+temp+value] = hero[5+index+value]; }
		    					}
		    					temp += 3;
		    				}
		    			}
		    			hero[4] = temp / 3; // Monster count
		    			if (temp == 0) { setState(6); }
		    			if (
    				    	hero[25] <= 5
    	    				&& hero[24] == 0) {
    				    	hero[24] = 100;
    				    }
		    			if (hero[25] <= 0) { // stage progress
		    				hero[21]++;
		    				// Every 20 stages hero[22] increases, and that raises the monster
		    				// speed cap checked at the paddle hit.
		    				if (hero[21] >= 20) { hero[21] = 0; hero[22]++; }
		    				loadTiles(); initStage(); paintScreen();
		    			}
		    			hero[28] += score - hero[29];
		    			hero[29] = score;
		    			break;
		    		case 4:
		    			if (frameCounter % 2 == 0 && hero[4] == 0) { playSound(hero[5] == 0 ? -1 : -1); }
		    			if (hero[1] < hero[2]) { hero[1]++; }
		    			hero[12]--;
		    			if (hero[12] <= 0) {
		    				hero[12] = randomInt(20, 60);
		    				if (playerY >= 40) {
			    				temp = min(4, playerY / 40);
			    				hero[11] = randomInt(-temp, temp + 1);
		    				}
		    			}
		    			hero[10] = (hero[10] + 360 + hero[11]) % 360;
		    			hero[0] += hero[1] >> 2;
		    			if (hero[0] > 40) {
		    				hero[0] -= 40;
		    				playerY++;
		    				if (hero[4] > 0) { hero[7]++; }
			    			score += hero[4] > 0 ? 2:1;
		    				if (playerY % 10 == 0) { // track
				    			// The track is a ring of two 10-entry rows. Every 10 units of
				    			// playerY a random row from textTable refills the slot playerY no
				    			// longer uses. Harder rows become possible as playerY grows.
				    			temp = (playerY - 10) / 10 * 10 % 20;
		    					value = randomInt(0, 4 + min(8, playerY / 20)) * 10; for (index = 0; index < 10; index++) { track[temp + index] = textTable[value++]; }
		    				}
		    			}
		    			if (hero[7] < playerY - 1) {
		    				hero[7] += randomInt(5, 8);
		    				hero[8] = randomInt(10, 25) * (randomInt(0, 2) == 0 ? 1:-1);
		    				if (randomInt(0, 5) == 0 && bossFlag == 1) {
		    					bossFlag = 0; hero[9] = 104;
		    				} else {
		    					hero[9] = randomInt(0, 5) == 0 ? 0:100+randomInt(0, 4);
		    				}
		    			}
		    			if (hero[4] == 0 && playerY == hero[7] && hero[0] < 20 && abs(centerX + track[playerY % 20] + hero[8] - (playerX >> 2)) < 12) { // pickup
		    				if (hero[9] >= 100) { onResult(hero[9]);
		    			    	projectPoint(playerX >> 2, centerY + 40, hero[10]);
				    			popup[0] = pointX;
				    			popup[1] = pointY - 20;
		    				} else if (hero[9] == 0) {
		    					hero[4] = 1; playSound(10);
		    				}
		    				hero[9] = 1;
		    			}
		    			index = hero[1] >> 2;
		    			playerX += hero[5] == 0 ? -index : index;
		    			if (playerY % 2 == 1) {
		    				hero[14]++; if (hero[14] > 8) { hero[14] = hero[13] > 16 ? -10:-8; }
		    				if (hero[14] < 0) { hero[13]--; } else { hero[13]++; }
		    			}
		    			if (hero[4] > 0) {
		    				hero[3] = weights[hero[4]];
			    			// Positions between track points are interpolated linearly by hero[0]
			    			// out of 40, then scaled by 4.
			    			playerX = centerX + track[playerY % 20] + (track[(playerY + 1) % 20] - track[playerY % 20]) * hero[0] / 40 << 2;
		    				hero[4]++; if (hero[4] >= 20) { hero[4] = 0; hero[3] = 10; }
		    			} else {
		    				// The run ends when the player drifts from the track centre by more
		    				// than hero[13], the current width.
		    				if (abs(centerX + track[playerY % 20] + (track[(playerY + 1) % 20] - track[playerY % 20]) * hero[0] / 40 - (playerX >> 2)) > hero[13]) { setState(6); }
		    			}
		    			break;
		    		case 5: {
		    			if (frameCounter % 2 == 0) { playSound(hero[0] == 0 ? -1 : -1); }
		    			flag = 0;
		    			if (hero[0] == 0) {
		    				hero[1] -= hero[2];
		    			} else {
		    				hero[1] += hero[2];
		    			}
		    			hero[1] = min(hero[3], max(-hero[3], hero[1]));
		    			playerX += hero[1];
		    			if (playerX < leftBound << 2) { playerX += (rightBound - leftBound) << 2; } else if (playerX > rightBound << 2) { playerX -= (rightBound - leftBound) << 2; }
		    			for (index = 0; index < obstacleCount * 6; index += 6) { // update projectiles
		    				switch (obstacles[index + 4]) {
		    					case 1: case 3:
		    						obstacles[index + 0] += sineTable[obstacles[index + 3]] * obstacles[index + 2] / 10;
		    						obstacles[index + 1] += sineTable[(obstacles[index + 3] + 24) & 31] * obstacles[index + 2] / 10;
		    						break;
		    					case 2:
		    						obstacles[index + 5]++;
		    						if (obstacles[index + 5] >= 16) { obstacles[index + 5] = 0; }
		    						if (obstacles[index + 5] < 10) {
			    						obstacles[index + 0] += sineTable[obstacles[index + 3]] * obstacles[index + 2] / 10;
			    						obstacles[index + 1] += sineTable[(obstacles[index + 3] + 24) & 31] * obstacles[index + 2] / 10;
		    						}
		    						break;
		    					case 4:
		    						temp = obstacles[index + 5]++;
		    						// The sideways motion is the difference between consecutive
		    						// sine entries, so the path is a wave whose amplitude grows
		    						// with hero[8], capped at 6.
		    						obstacles[index + 0] += (sineTable[(temp+1) & 31] - sineTable[temp & 31]) * min(6, 3 + hero[8]);
		    						obstacles[index + 1] += obstacles[index + 2] << 1;
		    						break;
		    					case 5:
		    						obstacles[index + 5]++; if (obstacles[index + 5] >= 32) { obstacles[index + 5] = 0; }
		    						// A 32-frame cycle splits into four phases of 8 frames: down,
		    						// right, down, left.
		    						switch (obstacles[index + 5] / 8) { // phases
		    							case 0: case 2: obstacles[index + 1] += obstacles[index + 2] << 1; break;
		    							case 1: obstacles[index + 0] += obstacles[index + 2] * min(8, hero[8] + 2) / 4; break;
		    							case 3: obstacles[index + 0] -= obstacles[index + 2] * min(8, hero[8] + 2) / 4; break;
		    						}
		    						break;
		    					default: // straight
		    						obstacles[index + 1] += obstacles[index + 2] << 1; break;
		    				}
			    			value = obstacles[index + 0] >> 2; // screen wrapping
			    			temp = obstacles[index + 1] >> 2;
			    			if (temp > bottomBound + 12) {
		    					obstacles[index + 2] = -1; if (obstacles[index + 4] < 9) { score++; }
		    				} else {
		    			    	if (value < leftBound) { obstacles[index + 0] = value + rightBound - leftBound << 2; }
		    			    	else if (value > rightBound) { obstacles[index + 0] = value + leftBound - rightBound << 2; }
		    			    	int hitDistance;
		    			    	// Bonus and type-80 items are collected within distance 12.
		    			    	// Hazards only kill within distance 9.
		    			    	if ((hitDistance = distance(playerX >> 2, playerY, value, temp)) < 12) { // collision
			    					temp = obstacles[index + 4];
			    					if (temp >= 100) { onResult(temp);
			    						obstacles[index + 2] = -1;
	    					    		popup[0] = value;
	    					    		popup[1] = (obstacles[index + 1] >> 2) - 20;
			    					} else if (temp == 80) {
			    						playSound(5);
			    						obstacles[index + 2] = -1;
					    				for (value = 0; value < obstacleCount * 6; value += 6) {
					    					if (obstacles[value + 2] >= 0 && obstacles[value + 4] < 9) {
					    						obstacles[value + 4] = 100 + randomInt(0, 4);
					    						obstacles[value + 2] = randomInt(6, 12);
					    					}
					    				}
					    				score++;
			    					} else if (hitDistance < 9) { flag = 1; }
		    			    	}
		    				}
		    			}
		    			if (flag == 1) { setState(6); }
		    			if (--hero[4] < 0) {
		    				hero[4] = randomInt(max(2, 5 - hero[8]), max(5, 10 - hero[8]));
		    				if (hero[6] <= 0) { // read the next script entries
			    				// Script entries are pairs of count and type, ended by 0. A
			    				// negative entry restarts from the beginning and raises hero[8].
			    				// The collected types are then shuffled and spent from the end.
			    				for (flag = hero[7]; (temp = script[flag++]) != 0; ) {
			    					if (temp < 0) { flag = 0; temp = script[flag++]; hero[8]++; }
			    					for (index = 0; index < temp; index++) { track[hero[6]++] = script[flag]; }
			    					flag++;
			    				}
			    				hero[7] = flag;
			    				for (index = hero[6]; index > 0; index--) {
			    		    		temp = randomInt(0, index);
			    		    		value = track[temp]; track[temp] = track[index - 1]; track[index - 1] = value;
			    		    	}
		    				} else {
		    					index = obstacleCount * 6;
								obstacles[index + 0] = randomInt(leftBound, rightBound) << 2;
								obstacles[index + 1] = topBound << 2;
								obstacles[index + 2] = randomInt(8, min(20, 12 + hero[8]));
								obstacles[index + 4] = temp = track[--hero[6]];
								switch (temp) {
									case 1: obstacles[index + 3] = randomInt(14, 19); break;
									case 2: obstacles[index + 3] = randomInt(14, 19); obstacles[index + 5] = randomInt(0, 16); break;
									case 3: obstacles[index + 3] = randomInt(0, 2) == 0 ? 13 : 19; break;
									case 4: obstacles[index + 5] = randomInt(0, 64); break;
									case 5: obstacles[index + 5] = randomInt(0, 32); break;
								}
								obstacleCount++;
								if (hero[6] <= 0) { hero[4] += randomInt(10, 30); }
		    				}
		    			}
		    			hero[5]--;
		    			if (hero[5] < 0) { // pickups
		    				hero[5] = randomInt(20, 30);
		    				index = obstacleCount * 6;
		    				obstacles[index + 0] = randomInt(leftBound + 12, rightBound - 12) << 2;
		    				obstacles[index + 1] = topBound << 2;
		    				obstacles[index + 3] = randomInt(14, 19);
		    				obstacles[index + 2] = randomInt(6, 12);
		    				if (randomInt(0, 5) == 0 && bossFlag == 1) {
		    					bossFlag = 0; obstacles[index + 4] = 104;
		    				} else {
		    					obstacles[index + 4] = randomInt(0, 5) == 0 ? 80:100+randomInt(0, 4);
		    				}
		    				obstacleCount++;
		    			}
		    			// Same compaction for six-int projectile records. The speed field at
		    			// offset 2 being negative marks them expired.
		    			for (temp = 0, index = 0; index < obstacleCount * 6; index += 6) { // delete expired
		    				if (obstacles[index + 2] >= 0) {
		    					if (temp < index) {
			    					for (value = 0; value < 6; value++) { obstacles[temp + value] = obstacles[index + value]; }
		    					}
		    					temp += 6;
		    				}
		    			}
		    			obstacleCount = temp / 6; // Projectile count
		    			break;
		    		}
		    		case 6: {
		    			if (frameCounter % 2 == 0) { playSound(hero[1] < 64 ? -1 : -1); }
		    			if (hero[14] > 0 && hero[11] <= 0 && hero[15] <= 0) {
		    				hero[14]--; hero[15] = randomInt(10, 30);
		    			}
		    			if (hero[15] > 0) {
		    				hero[15]--; if (hero[15] <= 0) { hero[11] = 1;
				    			randomizePosition();
				    			hero[12] = pointX;
				    			hero[13] = pointY;
								if (randomInt(0, 5) == 0 && bossFlag == 1) {
									bossFlag = 0; hero[17] = 104;
								} else {
									hero[17] = randomInt(0, 5) == 0 ? 0:100+randomInt(0, 4);
								}
				    			hero[16] = randomInt(60, 70);
		    				}
		    			}
		    			if (hero[11] > 0 && distance(buffer[head], time[head], hero[12], hero[13]) < 12) { // pickup
		    				temp = hero[17];
		    				if (temp >= 100) { onResult(temp);
		    			    	popup[0] = hero[12];
		    			    	popup[1] = hero[13] - 20;
		    				} else if (obstacleCount > 1) {
		    					score++;
		    					playSound(5);
			    				obstacleCount--;
		    				}
		    				hero[11] = 0;
		    			}
		    			if (hero[11] > 0 && --hero[16] <= 0) { hero[11] = 0; }
		    			if (hero[4] > 0) {
		    				if (obstacleCount > 10 && --hero[10] <= 0) {
		    					hero[9] = (hero[9] + 1) % 2;
		    					hero[10] = randomInt(12, 24);
		    				}
		    				if (hero[9] == 0) {
		    					hero[7] = hero[7] + 1 & 31;
		    				} else {
		    					hero[5] += sineTable[hero[7]] * 3 / 5;
		    					hero[6] += sineTable[(hero[7] + 24) & 31] * 3 / 5;
		    					hero[5] = max((leftBound + 6) << 2, min((rightBound - 6) << 2, hero[5]));
		    					hero[6] = max((topBound + 12) << 2, min(bottomBound << 2, hero[6]));
		    				}
		    			}
		    			if (hero[4] > 0 && distance(buffer[head], time[head], hero[5] >> 2, hero[6] >> 2) < 12) { // collect
		    				playSound(5);
		    				// The collected value is appended to obstacles. obstacleCount here
		    				// counts body segments, and the first segment is the head.
		    				obstacles[obstacleCount] = hero[8];
		    				obstacleCount++;
		    				hero[4] = 0;
		    				score += obstacleCount - 1;
			    			hero[14] += obstacleCount;
		    			}
		    			if (hero[4] <= 0) {
							randomizePosition();
		    				hero[5] = pointX << 2;
		    				hero[6] = pointY << 2;
		    				hero[7] = randomInt(0, 32);
		    				// The new item value is drawn from 8 choices starting at cursor. The
		    				// current level is skipped by shifting values at or above it up by
		    				// one.
		    				temp = randomInt(cursor, cursor + 9 - 3);
		    				if (temp >= level) { temp++; }
		    				hero[8] = temp * 25;
		    				hero[4] = 1;
		    				hero[9] = 0; hero[10] = randomInt(6, 12);
		    			}
		    			hero[0] = (hero[0] + hero[1]) & 127;
		    			temp = hero[0] >> 2; // angle
		    			playerX += sineTable[temp] * hero[2] >> 6;
		    			playerY += sineTable[(temp + 24) & 31] * hero[2] >> 6;
						// The trail is a ring of 255 entries in buffer, time and track that is
						// written backwards. Decrementing head and wrapping to 254 keeps older
						// positions at increasing indices from head.
						head--;
						if (head < 0) { head += 255; }
		    			int headX = buffer[head] = playerX >> 2;
		    			int headY = time[head] = playerY >> 2;
		    			track[head] = temp;
		    			if (headY < topBound + 6
		    			|| headY > bottomBound + 6
		    			|| headX < leftBound
		    			|| headX > rightBound) {
		    				setState(6);
		    			}
		    			// Collisions are checked against every fourth trail entry behind the head,
		    			// one sample per body segment beyond the first. The index wraps at 255 to
		    			// match the ring buffer written above.
		    			for (index = head, flag = 1; flag < obstacleCount; flag++) { // look for collisions
		    				index += 4;
		    				if (index >= 255) { index -= 255; }
		    				if (distance(headX, headY, buffer[index], time[index]) < 9) { setState(6); break; }
		    			}
		    			break;
		    		}
	    		}
				highScore = max(score, highScore);
	    		break;
	    	case 6: // Level end
				// Because the counter wraps to 100, the value 5 is seen only once after the
				// counter is reset.
				if (frameCounter == 5) {
					if (substate != 1 || hero[19] <= 0) { playSound(-1); }
					switch (substate) {
						case 6: fillRandom(track, 16, 255, 0); break;
					}
				}
				if (frameCounter > 20) {
		    		// A stage in modes 3 or 1 with spare lives (hero[27], hero[19]) restarts with
		    		// one life fewer. Otherwise play goes to state 20.
		    		if (substate == 3 && hero[27] > 0) {
		    			hero[27]--;
		    			initStage(); setState(5);
		    		} else if (substate == 1 && hero[19] > 0) {
		    			hero[19]--;
		    			initStage(); setState(5);
		    		} else {
		    			setState(20);
		    		}
				}
	    		break;
	    	case 7:
	    		if (frameCounter > 30) { setState(14); }
	    		break;
	    	case 19:
		    	if (touchX < 0 || touchY < 8) {
	    			touchX += 2; touchY += direction;
		    	}
	    		break;
		}
		// Rendering is skipped unless the frame counter is a multiple of settings[9]+1 or the
		// previous frame was skipped, so at most one frame in a row goes undrawn. With settings[9]
		// = 2, frames 99 and 102 draw, 100 is skipped, 101 draws because of the skip flag. A
		// skipped frame also advances tick.
		if (!(frameCounter % (settings[9]+1) == 0 || skipFrame)) {
			tick++; skipFrame = true; return;
		}
		drawScreen(state); refreshScreen(); skipFrame = false; // Render
	}

}
