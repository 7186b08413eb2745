import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseScreen{
	public int lastState = -99;
	
	public int cursor;
	
	// draw things in the current state
	public void drawScreen(int state) {
		graphics.setFont(font);
		int aux = 0;

		// draw back view
		graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

		//
		// draw the components of the current state
		//
		switch(state) {

		case 0:
			setColor(0xffffff);
			graphics.drawImage(spriteImage, centerX, topY, Graphics.HCENTER | Graphics.VCENTER);
			break;

		case 1: {
			int step2 = 11;

			// draw title
			int centerY2 = topY + (mapHeight - screenHeight) / 4;
			drawSprite(centerX, centerY2 - 14, 296);
			int centerY = topY + (screenHeight - 120) / 12;

			// jump
			if (entities[2] == 0) {
				if (measure(entities[0]) < 68) {
					setFrame(frameBase + 3);
					drawSpriteFlip(centerX + entities[0], centerY + entities[1], 0 + paletteHero, 1);
				}
			} 

			// move on a circle
			else if (entities[2] <= 6) {
				
				// this will pick the correct frame
				int turn = entities[2] < 4 ? entities[2] - 1 : 6 - entities[2];

				drawSprite(centerX + entities[0], centerY + entities[1], 
						135 + (3 * facing + turn));
			} 

			// stand still
			else {
				setFrame(frameBase + 4);
				drawSprite(centerX + entities[0], centerY + entities[1], 0 + paletteHero);
			}

			// show blinking message
			setFontStyle(51, 1);
			if (tick % 6 > 2) {
				drawTile(centerX, screenHeight - images[295].getHeight() - lineHeight - 6, texts[16]);
			}
			break;
		}

		// show menu
		case 2:
			
		case 13: {

			int menuX = boardLeft + 38;
			// Menu block of six rows, each lineHeight + itemHeight tall, centred vertically; the
			// selected row is offset by selection rows.
			int menuY = 4 + (screenHeight - 6 * (lineHeight + itemHeight) - itemHeight) / 2 + selection * (lineHeight + itemHeight);

			// draw arrow pointing to the selection
			if (cursorPos >= 0) {
				drawSprite(menuX - 10, menuY + lineHeight / 2, 297);
			}

			// draw the selected element of the menu
			setFontStyle(3, 0);
			// Command 13 reuses this menu with other texts for the first and last entries.
			if (command == 13 && selection == 0) {
				drawTile(menuX, menuY, texts[8]);
			} else if (command == 13 && selection == 5) {
				drawTile(menuX, menuY, texts[15]);
			} else {    
				drawTile(menuX, menuY, texts[9 + selection]);
			}
			break;
		}

			// show select world
		case 3: {

			setFontStyle(113, 1);

			// update selected world
			stage = entities[selection];

			// show information about the selected world
			int x2 = boardLeft + 12 + 15 * selection;
			int y2 = boardTop + 36;
			drawSprite(x2, y2, 299 + (tick % 4 < 2 ? 1 : 0));
			drawRegion(images[298], x2 - 5, y2 - 5, stage * 10, 0, 10, 10);
			drawTile(centerX, (y2 - 5 + 8 + 6 + topY - lineHeight) / 2, texts[29 + stage]);
			setClipArea(centerX - 48, topY + 2, centerX + 48, topY + 40 + 4);

			// show preview for each world
			switch(stage) {

			case 0: {
				setColorIndex(51);

				// draw player character
				int d2 = scrollY >> 2;
	
				int baseY2 = topY + 30;
				int tilt = stageState[10];

				// this will pick the correct frame
				setFrame(frameBase + 4);
				drawSprite(centerX, baseY2 - (scrollY >> 2), 
						tilt != 0 && tilt <= 7 ?
								135 + (3 + fitCount(2, 3 - measure(tilt - 4))) :
									0 + paletteHero);

				// show ropes
				if (d2 < 0) {
					drawLine(boardLeft + 4 + 12, baseY2, centerX - 6, baseY2 - d2);
					drawLine(centerX + 6, baseY2 - d2, boardRight - 4 - 12, baseY2);
					drawHLine(centerX - 6, centerX + 6, baseY2 - d2);
				} else {
					drawHLine(boardLeft + 4 + 12, boardRight - 4 - 12, baseY2);
				}
				aux = stageState[10];
				break;
			}
				
			case 1: {
				setColorIndex(2);

				// Floor shadow narrows by 1 px for every 5 px the hero rises, from 4 px down to 0.
				int aux2 = 4 - fitCount(4, (stageState[10] - (scrollY >> 2)) / 5);
				drawHLine(centerX - aux2, 
						centerX + aux2,
						stageState[10] + 1);

				// The angle is offset by 56 and bucketed in steps of 113 over 3600 (about 32
				// buckets); buckets above 16 are folded back so the rotation frames mirror.
				int aux5  = (stageState[0] + 56) % 3600 / 113;
				if (aux5 > 16) {
					aux5 = 31 - aux5;
				}

				// draw ball behind the character
				if (stageState[0] < 1800) {
					drawSprite(
							centerX - 20, stageState[2] - 9, 
							211 + aux5 / 2);
				}

				// draw player character
				int d4 = scrollY >> 2;
	
				int heroFrame = 4;
				if (d4 == stageState[10]) {
					// Heel tilt maps to frames 25..27 only when the hero stands at floor level; 24
					// or below keeps the standing frame.
					int aux6 = fitCount(27, 24 + measure(stageState[11]) / 2);
					if (aux6 > 24) {
						heroFrame = aux6;
					}
				}

				setFrame(frameBase + heroFrame);
				drawSprite(centerX, d4, 
						heroFrame < 25 ? 0 + paletteHero : 135 + (3 + heroFrame - 25));

				// draw ball in front of the character
				if (stageState[0] >= 1800) {
					drawSprite(
							centerX - 20, stageState[2] - 9, 
							211 + aux5 / 2);
				}
				aux = stageState[9];
				break;
			}
				
			case 2: {

				// draw player character
				int baseY4 = scrollY >> 2;

				setFrame(frameBase + 3 + (baseY4 == stageState[6] ? 5 + frame % 4 * 5 : 5));
				drawSprite(boardCenterX, baseY4, 0 + paletteHero);

				// draw floor at the feet
				setColorIndex(2);
				int aux2 = 4 - fitCount(4, (stageState[6] - baseY4) / 5);
				drawHLine(boardCenterX - aux2, 
						boardCenterX + aux2, 
						stageState[6]);

				// draw other character
				int x4 = xsCoords[0] >> 2;
				int y4 = xsCoords[1] >> 2;

				// draw floor at the feet
				aux2 = 4 - fitCount(4, (stageState[6] - y4) / 5);
				drawHLine(x4 - aux2, 
						x4 + aux2, 
						stageState[6]);
				setFrame(xsCoords[2] + 3 + (xsCoords[3] == 0 ? 0 : 
					(stageState[6] == y4) ? 5 + frame % 4 * 5 : 5));
				drawSpriteFlip(x4, 
						y4, 
						0 + paletteHero, 
						xsCoords[3] < 0 ? 1 : 0);

				// draw energy bar (upper left corner)
				int lifeX = boardLeft + 40;
				int lifeY = topY + 4;
				for (int i = 0; i < 3; i++) {
					drawSprite(lifeX, lifeY, 225);
					lifeX += 14;
				}

				// full bars
				lifeX = boardLeft + 40;
				// stageState[4] counts half units; e.g. 5 draws two full icons and then a half
				// icon clipped to 7 px.
				for (int i = 0; i < stageState[4] / 2; i++) {
					drawSprite(lifeX, lifeY, 224);
					lifeX += 14;
				}

				// half bar
				if ((stageState[4] & 1) != 0) {
					graphics.setClip(lifeX, lifeY, 7, 11);
					drawSprite(lifeX, lifeY, 224);
					// The clip must be restored to the full screen or later drawing would be cut
					// to the 7 x 11 box.
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
				aux = stageState[11];
				break;
			}
				
			case 3:

				// draw player character
				setFrame(frameBase + 3 + frame % 4 * 5);
				drawSpriteFlip(
						boardCenterX, scrollY + 6, 
						0 + paletteHero, 
						stageState[0] == 0 ? 1 : 0);

				drawSprite(
						stageState[5] >> 2,
						stageState[6] >> 2, 
						236);

				aux = count;
				break;

			case 4: {

				// draw waves
				setColorIndex(51);
				int y = topY + 40 + stageState[0];
				int piece = 20;
				for (int i = scrollY; y >= topY - 30;) {
					int x5 = centerX + angles[i % 4];
					int x6 = centerX + angles[(i + 1) % 4];

					drawSegment(x5 - piece, y, x6 - piece, y - 40);
					drawSegment(x5 + piece, y, x6 + piece, y - 40);

					y -= 40;
					++i;
				}

				drawSpot(boardCenterX >> 2, topY + 40, 0);

				// draw player character
				int aux5 = 0;
				aux5 += stageState[5] == 0 ? 7 : 1;
				boolean flip = false;
				aux5 = aux5 & 7;
				if (aux5 <= 4) {
				} else {
					aux5 = 8 - aux5;
					flip = true;
				}
				
				setColorIndex(2);
				drawBar(ballX, ballY - 1, 5, 3);
				setFrame(frameBase + aux5 + 5 + frame % 4 * 5);
				drawSpriteFlip(ballX, ballY, 0 + paletteHero, flip ? 1 : 0);

				aux = count;
				break;
			}

			case 5: {
				
				for (int i = 0; i < 4; i += 2) {
					drawSprite(xsCoords[i], 
							xsCoords[i + 1],
							19);
				}

				// draw player character
				int k2 = stageState[0] == 0 && 
				stageState[1] > 0 ||
				stageState[0] != 0 && 
				stageState[1] < 0 ? 3 : 2;
				setFrame(frameBase + k2 + frame % 4 * 5);
				drawSpriteFlip(
						boardCenterX >> 2, scrollY, 
						0 + paletteHero, 
						stageState[0] == 0 ? 1 : 0);

				aux = count;
				break;
			}

			case 6: {

				// draw waving characters
				int t = index;
				for (int i = 0; i < count; i++) {
					int dir = angles[t] / 4;
					boolean flip = false;
					if (dir <= 4) {
					} else {
						dir = 8 - dir;
						flip = true;
					}
					setFrame(frameBase + dir);
					drawSpriteFlip(
							xsCoords[t], 
							ysCoords[t], 
							0 + paletteHero, 
							flip ? 1 : 0);
					
					t += 4;
					// Same 255-slot ring as stage 6 gameplay, wrapped by subtraction; this needs t
					// + 4 < 510.
					if (t >= 255) {
						t -= 255;
					}
				}

				// draw the catcher
				int aux5 = stageState[7] / 4;
				boolean flip = false;
				if (aux5 <= 4) {
				} else {
					aux5 = 8 - aux5;
					flip = true;
				}
				int cX = stageState[5];
				int cY = stageState[6];
				if (count == 1) {
					setFrame(frameBase + aux5);
					drawSpriteFlip(cX, cY, 0 + paletteHero, flip ? 1 : 0);
					drawSprite(cX, cY, 269);
				} else {
					drawSprite(cX, cY, 268);
				}

				aux = angles[0];
				break;
			}

			default:
				break;
			}
			resetClip();

			// draw controls for changing the stage
			x2 = centerX + 42;
			y2 = topY + 42;
			// Controls switch to the alternate look only while the stage preview value is 1..3.
			int aux3 = aux > 0 && aux < 4 ? 1 : 0;
			drawSprite(x2, y2, 290 + aux3);
			drawSprite(x2, y2, 293 + aux3);
			if (aux3 == 1) {
				drawSprite(x2, y2, 292);
			}
			drawRegion(images[301], centerX - 46, topY + 3, 0, 0, 12, 9);
			drawIcon(iconX, flags[0 + stage]);
			drawLabel(centerX - 46 + 12 + 2, topY + 3, 1);

			break;
		}

			// select hero
		case 4: {
			setFontStyle(113, 1);

			// update selection
			facing = entities[selection];

			// draw box with options
			int step = 16;
			// Slot width is screenWidth / 9 capped at 16 (if fitCount is min), and the nine slots
			// are centred on centerX.
			int a5 = fitCount(step, screenWidth / 9);
			int x3 = centerX - a5 * 9 / 2 + 6;
			int y3 = boardTop + 36 + 6;
			for (int i = 0; i < itemCount; i++) {
				if (i != selection) {
					int frm = entities[i] * 15 + 4;
					// Bit n of flags[7] marks hero n as unlocked; locked heroes get a silhouette
					// frame.
					if ((flags[7] & (1 << entities[i])) != 0) {
						drawSprite(x3, y3, 0 + frm);
					} else {
						drawSprite(x3, y3, 166 + (entities[i] == 0 ? 0 : (entities[i] - 1) * 3));
					}
				}
				x3 += a5;
			}

			// draw the selected option and update 'paletteHero'
			x3 = centerX - (a5 * 9) / 2 + 6 + a5 * selection;
			// Also sets paletteHero for later drawing; frame % 2 alternates two 5-frame sets to
			// animate the selected hero.
			paletteHero = entities[selection] * 15 + (frame % 2) * 5 + 9;
			if ((flags[7] & (1 << entities[selection])) != 0) {
				drawSprite(x3, y3, 0 + paletteHero);
			} else {
				drawSprite(x3, y3, 166 + (entities[selection] == 0 ? 0 : (entities[selection] - 1) * 3) + frame % 2 + 1);
			}

			// draw cursor
			if (tick % 4 < 2) {
				setColorIndex(51);
				drawHLine(
						x3 - 6, 
						x3 + 6, 
						y3 + 2);
			}

			// show the name of the hero or the locked message
			int flag;

			if ((flags[7] & (1 << facing)) != 0) {
				drawTile(centerX, y3 + 4, texts[36 + facing]);
				flag = 16 + facing;
			} else {
				drawTile(centerX, y3 + 4, texts[20]);
				flag = 25 + facing;
			}

			// show description of the selected hero
			setFontStyle(51, 0);
			setColorIndex(51);
			// Description line spacing fits five rows below the name, but never more than
			// rowHeight.
			step = (screenHeight - (y3 + 4)) / 5;
			if (step > rowHeight) {
				step = rowHeight;
			}
			int sep = 12;
			if (flag >= 0) {
				// The locked and unlocked texts are indexed by flag (16.. or 25..), offset by 29 -
				// 45 into lines.
				for (int i = 0; i < lines[29 + flag - 45].length; i++) {
					graphics.setFont(smallFont);
					drawTile(4, y3 + 8 + sep + sep * i, lines[29 + flag - 45][i]);
				}
			}
			break;
		}
			
		case 5: {
			if ((stage != 3 || index <= 0) && pending > 0) {
				drawIcon(iconX, achievement);

				int a4 = pointer[0];
				int b4 = pointer[1];
				int w = drawLabel(a4, 
						b4,
						1);

				// if more than one, add symbol 'x' to draw the amount
				if (achievement > 1) {
					drawRegion(images[301], a4 + w, b4 - 2, 36, 0, 22, 9);
				}
			}

			switch(stage) {

			case 0: {
				setClipArea(
						boardLeft + 3,
						boardTop + 7,
						boardRight - 2,
						boardBottom - 6);

				int wInt;
				int balloonY;
				int heartY;
				// scrollY is held at 4x scale; above 240 px the view shows the sky scene instead
				// of the block tower.
				if ((wInt = scrollY >> 2) > 240) {
					int offset = 0;
					// draw clouds

					for (int i = 0; i < 10; i++) {
						int x10 = offsets[offset];
						int y10 = offsets[offset + 1];

						if (i < 3 || xsCoords[i] > 0) {
							drawSprite(
									boardLeft + x10, boardTop + y10, 
									190 + fitCount(5, 2 + i));
						}
						offset += 2;
					}

					if (count > 0) {
						for (int i = measureIndex(6, ysCoords[2] + 3); i < fitCount(ysCoords[2] + 7, 10); i++) {
							drawSprite(ysCoords[0], ysCoords[1], 
									190 + i);
						}
					}

					drawSprite(centerX, boardBottom - 10, 
							190);

					drawSprite(centerX, boardBottom - 13 - wInt / 20, 
							191);

					drawSprite(centerX, boardBottom - 13 - wInt / 20, 
							202);

					balloonY = boardBottom - 13 - (stageState[2] >> 2) / 20;
					heartY = boardBottom - 13 - (stageState[1] >> 2) / 20;
				} else {

					final int width = 17 + 13;
					final int step = 4;
					final int size = 22 - 5;
					int x13 = 0;
					int y13 = 0;
					setColorIndex(51);
					wInt = scrollY >> 2;

					int c3 = stageState[3];

					// draw the first blocks, only above the top line
					int i = 0; 
					// The first four blocks (16 values, 4 per block) are drawn only while above
					// the top line.
					for (; i < 16; i += step) {

						x13 = entities[i + 0];
						// Block rows wrap over twice the map height, scrolled by c3.
						y13 = boardTop + ((entities[i + 1] + c3) % (mapHeight << 1));

						if (y13 - c3 < topY) {
							drawSprite(x13 + width, y13 + size, 
									223);
						}
					}

					// draw the other blocks
					for (; i < itemCount << 1; i += step) {

						x13 = entities[i + 0];
						y13 = boardTop + ((entities[i + 1] + c3) % (mapHeight << 1));

						if (y13 - c3 < 0) {
							drawSprite(x13, y13,
									203);
						} else {
							drawSprite(x13, y13,
									204);
						}
					}

					// draw floor
					if (c3 < mapHeight) {
						drawSprite(centerX, topY + c3, 235);
					}

					// draw player character
					y13 = topY + stageState[3];
					int u = stageState[10];

					// this will pick the correct frame
					setFrame(frameBase + 4);
					drawSprite(
							centerX, 
							topY - (scrollY >> 2) + stageState[3], 
							u != 0 && u <= 7 ? 
									135 + (3 * facing + fitCount(2, 3 - measure(u - 4))) :
										0 + paletteHero);

					// show ropes
					if (wInt < 0) {
						drawLine(boardLeft, y13, centerX - 6, y13 - wInt);
						drawLine(centerX + 6, y13 - wInt, boardRight, y13);
						drawHLine(centerX - 6, centerX + 6, y13 - wInt);
					} else {
						drawHLine(boardLeft, boardRight, y13);
					}

					balloonY = y13 - (stageState[2] >> 2);
					heartY = y13 - (stageState[1] >> 2);
				}

				// draw difficulty
				setColorIndex(51);
				int limit = centerX - 6 + 6 * fitCount(2, 6 - stageState[13]);

				drawHLine(centerX - 2 * 3, limit, balloonY);

				if (stageState[13] > 0) {
					drawSprite(limit, balloonY, 205);
				}

				drawSprite(centerX - 8 - 8 + 8 / 4, heartY - 4 + 5, 245);

				resetClip();

				// draw lives
				int rowY = boardBottom + (screenHeight >= 140 ? 0 : -14);
				int heartRowY = 0;
				int l = 0;
				int l5 = centerX - 59;
				// While stageState[12] is set and fewer than 5 lives remain, the hearts flicker on
				// odd ticks and an extra one shows on those ticks.
				for (l = 0; l < stageState[11]; l++) {
					heartRowY = rowY + (l % 2) * -2 - 3;
					if (stageState[12] == 0 ||
							stageState[11] < 5 ||
							(tick & 1) == 0) {
						drawSprite(l5, heartRowY + 4, 201);
					}
					l5 += 7;
				}
				// draw blinking heart
				heartRowY = rowY + (l % 2) * -2 - 3;
				if (stageState[12] > 0 && 
						stageState[11] < 5 && 
						(tick & 1) != 0) {
					drawSprite(l5, heartRowY + 4, 201);
				}

				// show blinking message
				if (stageState[1] >= 8000) {
					setFontStyle(
							(tick & 1) == 0 ? 109 : 0, 
							1);
					drawTile(centerX, topY + 28, texts[23]);
					drawTile(centerX, 
							topY + 42, 
							texts[21] + " " +  ((stageState[1] >> 2) - 2000));
				}
				break;
			}

			case 1: {
				setColorIndex(2);

				int aux2 = 4 - fitCount(4, (stageState[10] - (scrollY >> 2)) / 5);
				drawHLine(boardCenterX - aux2, 
						boardCenterX + aux2, 
						stageState[10] + 1);

				int aux5  = (stageState[0] + 56) % 3600 / 113;
				if (aux5 > 16) {
					aux5 = 31 - aux5;
				}

				// draw ball behind the character
				if (stageState[0] < 1800) {
					drawSprite(
							boardCenterX - 20, stageState[2] - 9, 
							211 + aux5 / 2);
				}

				// draw player character
				int d4 = scrollY >> 2;
	
				int heroFrame = 4;
				if (d4 == stageState[10]) {
					int aux6 = fitCount(27, 24 + measure(stageState[11]) / 2);
					if (aux6 > 24) {
						heroFrame = aux6;
					}
				}

				setFrame(frameBase + heroFrame);
				drawSprite(boardCenterX, d4, heroFrame < 25 ? 0 + paletteHero : 135 + (facing * 3 + heroFrame - 25));

				// draw effect
				if (stageState[14] > 0) {
					setClipArea(
							boardLeft + 3, boardTop + 7, 
							boardRight - 2, boardBottom - 6);
					drawSprite(
							stageState[15], stageState[16], 
							312 + stageState[17]);
					resetClip();
				}
				
				// draw ball in front of the character
				if (stageState[0] >= 1800) {
					drawSprite(
							boardCenterX - 20, stageState[2] - 9, 
							211 + aux5 / 2);
				}
				break;
			}

			case 2: {

				// draw clouds
				setClipArea(
						boardLeft + 3, boardTop + 7, 
						boardRight - 2, boardBottom - 6);
				int x = boardLeft - count;
				int cloudFrame = 0;
				while(x < boardRight) {
					drawSprite(x, stageState[6], 
							228 + cloudFrame);
					cloudFrame = (cloudFrame + 1) % 3;
					x += 16 * 2;
				}
				
				// draw wings
				for (int i = 0; i < itemCount * 9; i += 9) {

					if (entities[i + 5] == 80) {
						drawSprite(
								entities[i + 0] >> 2, 
								entities[i + 1] >> 2, 
								222 + entities[i + 2] - 1 - 5);
					}
				}

				int wInt = scrollY >> 2;

				setFrame(frameBase + 3 + (wInt == stageState[6] ? 5 + frame % 4 * 5 : 5));
				drawSprite(boardCenterX, wInt, 0 + paletteHero);

				setColorIndex(2);
				int aux2 = 4 - fitCount(4, (stageState[6] - wInt) / 5);
				drawHLine(boardCenterX - aux2, 
						boardCenterX + aux2, 
						stageState[6]);

				for (int i = 0; i < itemCount * 9; i += 9) {
					int x13 = entities[i + 0] >> 2;
					int y13 = entities[i + 1] >> 2;

					if (entities[i + 5] >= 100) {
						drawSprite(x13, y13 - 5, 
								312 + entities[i + 5] - 100);
					} 

					else if (entities[i + 5] == 81) {
						int bounce = frame % 4;
						drawSprite(
								x13, y13 + (bounce == 3 ? 1 : bounce), 
								259);
					} 

					// wings are already drawn
					else if (entities[i + 5] == 80) {
						continue;
					} 

					// other block
					else {

						// draw floor at the feet
						aux2 = 4 - fitCount(4, (stageState[6] - y13) / 5);
						drawHLine(x13 - aux2, 
								x13 + aux2, 
								stageState[6]);

						if (entities[i + 5] == 6 && 
								entities[i + 4] > 0 && entities[i + 4] < 12) {
							drawSprite(
									x13, y13, 
									135 + (27 + fitCount((entities[i + 4] - 1) / 2, 3)));
						} else {

							setFrame(entities[i + 2] + 3 + 
									(entities[i + 3] == 0 ? 0 : (stageState[6] == y13) ? 5 + frame % 4 * 5 : 5));
							drawSpriteFlip(x13, y13, 0 + paletteHero, 
									entities[i + 3] < 0 ? 1 : 0);
						}
					}
				}
				resetClip();

				// draw energy bar
				int lifeX = boardLeft + 7;
				int lifeY = boardBottom + (screenHeight >= 140 ? -2 : -2) - 10;
				for (int i = 0; i < stageState[4] / 2; i++) {
					drawSprite(lifeX, lifeY, 224);
					lifeX += 14;
				}

				// half tile
				if ((stageState[4] & 1) != 0) {
					graphics.setClip(lifeX, lifeY, 7, 11);
					drawSprite(lifeX, lifeY, 224);
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
				break;
			}

			case 3: {
				if (index > 0) {
					// restore the pieces of the background that were marked
					for (int i = 0; i < index; i++) {
						// Each marked cell packs its row in the high byte and its column in the
						// low byte; e.g. 0x0305 is row 3, column 5 at boardLeft + 60, boardTop +
						// 24.
						int n9 = xsCoords[i];
						int m9 = n9 >> 8;
						int l9 = n9 & 0xff;
						int x12 = boardLeft + l9 * 12;
						int y12 = boardTop + (m9 << 3);
						graphics.setClip(x12, y12, 12, 8);
						// The background image covers a 2 x 2 block of cells, so odd rows and
						// columns shift it back one cell to show its right or lower half.
						graphics.drawImage(images[279], x12 - (l9 % 2) * 12, y12 - ((m9 % 2) << 3), 0);
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}
					// Marks are consumed once; clearing index also re-enables the achievement
					// icon, which is hidden while index > 0 in stage 3.
					index = 0;
					drawBackground();
					int labelX = boardLeft + 2 + 18 + 10;
					int labelY = boardBottom - 8;
				}

				// draw player character
				setFrame(frameBase + 3 + frame % 4 * 5);
				drawSpriteFlip(boardCenterX, scrollY + 6, 
						0 + paletteHero, 
						stageState[0] == 0 ? 1 : 0);

				// draw items
				for (int i = 0; i < stageState[4] * 3; i += 3) {
					drawSprite(
							stageState[5 + i] >> 2,
							stageState[6 + i] >> 2, 
							231 + stageState[15] + 6 - 1);
				}

				// draw packages
				for (int i = 0; i < itemCount << 2; i += 4) {
					int type = entities[i + 2];

					int k = entities[i + 0];
					int l = entities[i + 1];

					if (type == 0) {
						drawSprite(k, l, 238 + entities[i + 3] / 2);
					} else if (type == 1) {
						// Any exception from drawing a type-1 package is swallowed so that one bad
						// frame value does not stop the rest of the loop.
						try {
							drawSprite(k, l, 247 + (entities[i + 3] - 1));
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
				int lifeX = boardRight - 11;
				int lifeY = screenHeight >= 140 ? boardBottom - 8 : boardTop + 2;
				if (stageState[27] <= 3) {
					for (int i = 0; i < stageState[27]; i++) {
						drawSprite(lifeX + 2, lifeY + 5, 
								245);
						lifeX -= 10;
					}
				} else {
					drawSprite(lifeX - 14 + 2, lifeY + 5, 
							245);
					drawIcon(iconX, stageState[27]);
					drawLabel(lifeX - 4, lifeY, 1);
				}
				break;
			}

			case 4: {
				setColorIndex(51);
				int y = topY + 40 + stageState[0];
				int piece = stageState[13];

				setFontStyle(3, 1);

				setClipArea(
						boardLeft + 3,
						boardTop + 7,
						boardRight - 2,
						boardBottom - 6);

				// draw segments
				int t = scrollY;
				for (; y >= boardTop;) {
					int x10 = centerX + angles[t % 20];
					int x11 = centerX + angles[(t + 1) % 20];

					drawSegment(x10 - piece, y, x11 - piece, y - 40);
					drawSegment(x10 + piece, y, x11 + piece, y - 40);

					if (t % 5 == 0) {
						drawSpot(x10, y, stageState[10]);
						drawTile(ballX, ballY, "" + t);
					}

					if (stageState[6] > 0 && 
							stageState[7] == t) {
						// Clamps the side offset into the track width, between 6 - piece and piece
						// - 6.
						stageState[8] = fitCount(piece - 6, measureIndex(6 - piece, stageState[8]));
						drawSpot(x10 + stageState[8], y - 10, stageState[10]);

						if (stageState[9] >= 100) {
							drawSprite(ballX, ballY, 
									312 + (stageState[9] - 100));
						} else if (stageState[9] == 0) {
							drawSprite(ballX, ballY, 
									260);
						}
					}
					y -= 40;
					++t;
				}
				drawSpot(boardCenterX >> 2, topY + 40, stageState[10]);
				// Adding 22 before dividing by 45 rounds the angle to the nearest of eight
				// 45-degree directions; e.g. 80 gives (80 + 22) / 45 = 2.
				int aux5 = stageState[10] + 22;
				aux5 = aux5 / 45;
				aux5 += (stageState[5] == 0 ? 7 : 1);
				boolean flip2 = false;
				// The mask keeps the direction in 0..7 after the 7 or 1 offset, which rotates it
				// by one step either way.
				aux5 = aux5 & 7;
				if (aux5 <= 4) {
				} else {
					aux5 = 8 - aux5;
					flip2 = true;
				}
				setColorIndex(2);
				// The shadow grows with stageState[3], and the hero sinks 3 px per unit, landing
				// at ballY when the value is 10; the walk cycle also plays only at 10.
				drawBar(ballX, ballY - 1, 5 * stageState[3] / 10, 
						3 * stageState[3] / 10);
				setFrame(frameBase + aux5 + 5 + (stageState[3] == 10 ? frame % 4 * 5 : 0));
				drawSpriteFlip(ballX, ballY - 30 + stageState[3] * 3, 0 + paletteHero, flip2 ? 1 : 0);
				resetClip();
				break;
			}

			case 5: {
				setClipArea(
						boardLeft + 3,
						boardTop + 7,
						boardRight - 2,
						boardBottom - 6);
				for (int i = 0; i < itemCount * 6; i += 6) {

					int x12 = entities[i + 0] >> 2;
					int y12 = entities[i + 1] >> 2;
					int type = entities[i + 4];

					if (type >= 100) {
						drawSprite(
								x12, 
								y12, 
								312 + type - 100);
					} 

					else if (type == 80) {
						int bounce = frame % 4;
						drawSprite(
								x12, y12 + (bounce == 3 ? 1 : bounce), 
								259);
					}

					// item
					else {
						drawSprite(
								x12, 
								y12, 
								0 + type * 15 + 4);
					}
				}

				// draw player character
				int k2 = stageState[0] == 0 && 
				stageState[1] > 0 ||
				stageState[0] != 0 && 
				stageState[1] < 0 ? 3 : 2;
				setFrame(frameBase + k2 + frame % 4 * 5);
				drawSpriteFlip(
						boardCenterX >> 2,
						scrollY, 
						0 + paletteHero, 
						stageState[0] == 0 ? 1 : 0);

				resetClip();
				break;
			}

			case 6: {
				setColorIndex(0);

				// draw the border one side at a time
				if (tick > 0 && tick <= 8) {
					int tickMinus = tick - 1;
					int width = 3;
					int A = tickMinus - width;
					int B = tickMinus;
					if (A <= 0 && 0 <= B) {
						drawVLine(boardLeft, boardTop, boardBottom);
					}
					if (A <= 1 && 1 <= B) {
						drawHLine(boardLeft, boardRight, boardTop);
					}
					if (A <= 2 && 2 <= B) {
						drawVLine(boardRight, boardTop, boardBottom);
					}
					if (A <= 3 && 3 <= B) {
						drawHLine(boardLeft, boardRight, boardBottom);
					}
				}

				int t = index;
				for (int i = 0; i < itemCount; i++) {
					// Angles are divided by 4 into eight directions; directions 5..7 are mirrored
					// to 3..1 with a flip, so only frames 0..4 are needed.
					int dir = angles[t] / 4;
					boolean fl = false;
					if (dir <= 4) {
					} else {
						dir = 8 - dir;
						fl = true;
					}
					setFrame(entities[i] + dir);
					drawSpriteFlip(
							xsCoords[t], 
							ysCoords[t], 
							0 + paletteHero, 
							fl ? 1 : 0);
					t += 4;
					// Positions live in a ring of 255 slots, and each drawn figure is 4 slots
					// apart along it.
					t = t % 255;
				}

				// draw the player character
				if (stageState[4] > 0) {
					int dir = stageState[7] / 4;
					boolean fl = false;
					if (dir <= 4) {
					} else {
						dir = 8 - dir;
						fl = true;
					}
					int cX = stageState[5] >> 2;
					int cY = stageState[6] >> 2;
					setFrame(stageState[8] + dir);
					drawSpriteFlip(cX, cY, 0 + paletteHero, fl ? 1 : 0);
					drawSprite(cX, cY, 269);
				}

				if (stageState[11] > 0) {
					int type = stageState[17];
					drawSprite(
							stageState[12], stageState[13], 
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
			int labelX = boardLeft + 2 + 18 + 10;
			// The counter row moves with screen height and with stage, since stages 3 and 6 use
			// the top area differently.
			int iconY2 = boardTop + (screenHeight >= 140 ? (stage != 6 && stage != 3 ? -5 : -10) : (stage == 3 ? 0 : 9));
			drawIcon(iconX, iconA);
			drawLabel(labelX, iconY2, 1);
			labelX += 46;
			drawIcon(iconX, iconB);
			drawLabel(labelX, iconY2, 1);
			int regionX = boardLeft + 4;
			drawRegion(images[301], regionX, iconY2, 12, 0, 24, 9);
			regionX += 54;
			drawRegion(images[301], regionX, iconY2, 0, 0, 12, 9);
			break;
		}

		case 6:
			if (stage == 1 && stageState[19] > 0) {
			} else if (tick < 5) { 
				drawSprite(centerX + ((tick & 1) == 0? -2 : 2), topY, 270);
			} else {
				drawSprite(centerX, topY, 270);
			}

			if (stage == 1) {
				int idx = tick < 5 ? 123 : 124;
				drawSprite(centerX - 27, stageState[10], 0 + idx);
				drawSpriteFlip(centerX + 27, stageState[10], 0 + idx, 
						idx == 124 ? 0 : 1);

				// draw explosion
				if (stageState[19] > 0 && tick > 5) {
					int y3 = stageState[10] - 30;
					drawSprite(centerX, y3, 220);
					drawSprite(centerX, y3, 221);
				}
			}

			// blink screen
			if (stage == 6 && tick < 10 && 
					(tick & 2) != 0) {
				setColorIndex(0);
				fillArea(boardLeft, boardTop, 
						boardRight, boardBottom);
			}
			break;

		case 7: {

			// flagOn picks frame 271, else 272, and the matching badge frame 274 or 275 after tick
			// 10.
			int v = flagOn ? 1 : 2;
			drawSprite(centerX, topY, 270 + v);

			int x8 = centerX + 30;
			int y8 = topY - 30;
			if (tick > 5 && tick < 10) {
				drawSprite(x8, y8, 273);
			} else if (tick >= 10) {
				drawSprite(x8, y8, 273 + v);

			}
			break;
		}

		case 8:   	 

			setFontStyle(51, 0);
			// Stops at rowCount too, so a partly filled last page never reads past names.
			for (int i = scrollStart; i < scrollStart + visibleRows && i < rowCount; i++) {
				drawTile(4, lineHeight + 16 + rowHeight * (i - scrollStart), names[i]);
			}

			// draw scroller
			if (rowCount > visibleRows) {
				setColorIndex(51);
				int x = screenWidth - 4;
				int y = lineHeight + 16;
				int h = visibleRows * rowHeight - 6;
				fillArea(x - 1, y, x + 1, y + h);

				int y0 = y;
				int y1 = y0;
				// At the last page the thumb is pinned to the bottom tenth so it always reaches
				// the end of the track.
				if (scrollStart + visibleRows >= rowCount) {
					y0 = y + h * 9 / 10;
					y1 = y0 + h / 10;
				} else {
					// Thumb position scales scrollStart against rowCount into the top 90% of the
					// track; e.g. h = 100, scrollStart = 5, rowCount = 20 gives y0 = y + 22.
					y0 = y + h * 9 / 10 * scrollStart / rowCount;
					y1 = y0 + h / 10;
				}
				drawVLine(x, y0, y1);
			}
			break;

		case 9: {

			// Menu starts half its height above topY; from four rows of lineHeight + 2, less one
			// lineHeight so the last row sits on its baseline.
			int y4 = topY - (4 * (lineHeight + 2) + 2 - lineHeight) / 2;

			// draw the elements in the menu
			for (int i = 0; i < 3; i ++) {
				// When the previous screen in the 8-slot history ring was command 13, only row 0
				// is drawn, centred on topY; adding 8 before the modulo keeps the index
				// non-negative when historyIndex is 0.
				if (history[(historyIndex + 8 - 1) % 8] == 13) {
					y4 = topY - lineHeight / 2;
					if (i != 0) {
						continue;
					}
				}

				int x4 = boardLeft + 32;
				if (selection == i && cursorPos >= 0) {
					drawSprite(x4 - 10, y4 + lineHeight / 2, 297);
				}

				setFontStyle(selection == i ? 3 : 51, 0);
				// Always true, since i runs only 0..2.
				if (i != 3) { 
					drawTile(x4, y4, texts[26 + i]);
					x4 += font.stringWidth(texts[26 + i]) + 4;
				}

				int k3 = -1;
				if (i == 0) {
					if (flags[8] == 0) {
						k3 = 0;
					} else {
						k3 = 1;
					}
				}

				// volume boxes
				if (i == 1) {
					for (int j = 0; j <= 2; j++) {
						graphics.drawRect(x4 + j * 7, y4 + 2, 6, 8);
					} 
					// Fills flags[9] + 1 boxes, so flags[9] is expected in 0..2; a larger value
					// draws past the three outlined boxes.
					for (int j = 0; j <= flags[9]; j++) {
						setColorIndex(109);
						graphics.fillRect(x4 + j * 7, y4 + 2, 6, 8);
					}
				}

				setFontStyle(selection == i ? 3 : 51, 0);
				if (k3 >= 0) {
					drawTile(x4, y4, texts[24 + k3]);
				}
				drawSeparator(y4);
				y4 += lineHeight + 2;
			}
			break;
		}

		case 14:
			if (tick > 3) {
				setFontStyle(51, 1);
				int textY = topY - ((lineHeight << 1) + 8) / 2 + 4;
				drawTile(centerX, textY, texts[19]);
			}
			break;

		case 15:
		case 25:
		case 26: {
			setFontStyle(51, 1);
			int textLimit = screenHeight - (lineHeight << 1) - 2;
			if (command == 15 && boardTop + 30 + rowHeight * infoLines.length > textLimit) {
				int textEnd = boardTop + 30 + rowHeight * infoLines.length + 4;
			}
			break;
		}

		case 19:
			if (tick > 2) {
				drawSprite(centerX, topY - 24 + 18, 0 + unlockedHero * 15 + 4);
				if (tick > 5) {
					setFontStyle(51, 1);
					for (int i = 0; i < lines[63 + unlockedHero - 45].length; i++) {
						drawTile(centerX, topY + rowHeight * i, lines[63 + unlockedHero - 45][i]);
					}
				}
			}
			break;

		default:
			break;
		}
	}
	
}
