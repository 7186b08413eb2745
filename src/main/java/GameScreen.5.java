import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Draws every game screen as a tile background, screen-specific sprites and text, then the shared
 * drawBackground/drawScreen pass; the state value picks the layout.
 */
public class GameScreen extends BaseScreen {

	public int lastState = -99;

	public void paintScreen() {
		graphics.setFont(font);
		int max = 0;
		int mid = 0;
		int rayx = 0;
		int mali = 0;
		switch (state) {

		case 1:
			for (int y = 0; y < height; y += 14) {
				for (int x = 0; x < width; x += 15) {
					drawSprite(x, y, 276);
				}
			}
			setColor(0x3);
			fillRect(0, 0, width-1, 1);
			for (int x = 6; x < width-6; x += 8) {
				drawSprite(x, 0, 284);
			}
			drawSprite(centerX, height-images[295].getHeight() - 2, 295);
			break;

		case 2:
		case 13: {
			drawBackground2();

			// Centres six rows of height row+rowHeight vertically, with 4 px added at the top.
			int rowY = 4 + (height - 6*(row + rowHeight) - rowHeight) / 2;
			setTextStyle(51, 0);
			for (int item = 0; item < 6; item++){
				int colX = left + 38;
				// State 13 swaps the first and last labels and keeps the middle four.
				if (state == 13 && item==0)
					drawText(colX, rowY, labels[8]);
				else if (state == 13 && item==5)
					drawText(colX, rowY, labels[15]);
				else
					drawText(colX, rowY, labels[9+item]);
				drawSeparator(rowY);
				rowY += row + rowHeight;
			}

			drawSprite(left + 88, bottom, 286);
			break;
		}

		case 3: {
			drawBackground2();

			int rowY = 8;
			setTextStyle(51, 0);
			drawSprite(left + 90, rowY, 288);
			drawText(left + 2, 7, labels[18]);
			int colX = left + 12;
			int colY = top + 36;
			for (int i=0; i<count; i++) {
				drawSprite(colX, colY, 299);
				drawRegion(images[298], colX - 5, colY - 5, i*10, 0, 10, 10);
				colX += 15;
			}
			// dashed frame, alternate dashes offset by one pixel
			int oddEven = 1;
			for (int x = centerX - 50; x < centerX + 50; x+=4) {
				drawSprite(x, centerY + oddEven, 317);
				drawSprite(x, centerY + 46 - oddEven, 317);
				oddEven=oddEven^1;
			}
			int evenOdd = 1;
			for (int y = centerY; y < centerY + 46; y+=4) {
				drawSprite(centerX - 50 + evenOdd, y, 318);
				drawSprite(centerX + 50 - evenOdd, y, 318);
				evenOdd=evenOdd^1;
			}
			break;
		}

		case 4:
			drawBackground2();

			drawSprite(left + 110, 8, 289);
			setTextStyle(51, 0);

			graphics.setFont(smallFont);
			drawText(left + 2, 7, labels[17]);
			break;

		case 5:
		case 6:
		case 7: {
			// The tile step comes from the sprite used for the current sub-state, so each
			// background tiles at its own size.
			int stepRows = stepX(276 + subState);
			int stepCols = stepY(276 + subState);
			for (int y = 0; y < height; y += stepRows) {
				for (int x = 0; x < width; x += stepCols) {
					// A failed tile draw is swallowed so the rest of the grid and the frame still
					// paint.
					try {
						drawSprite(x, y, 276 + subState);
					} catch (Exception e) {
					}
				}
			}
			drawTopBorder();

			int halfHeight;
			int halfWidth;
			// Frame half-sizes depend on the sub-state: 62x62 for 3, 60x60 for 6, otherwise 58
			// wide and 54 high; e.g. 58 gives dashes from centerX-58 up to centerX+54.
			if (subState == 3) {
				halfHeight = 62;
				halfWidth = 62;
			} else if (subState == 6) {
				halfHeight = 60;
				halfWidth = 60;
			} else {
				halfWidth = 58;
				halfHeight = 54;
			}
			int frameTop = centerY - halfHeight;
			for (int x = centerX - halfWidth; x < centerX + halfWidth; x+=4) {
				drawSprite(x, frameTop, 317);
				// The bottom edge sits at frameTop + 2*halfHeight - 1, the last row inside the
				// frame.
				drawSprite(x, frameTop + (halfHeight<<1) - 1, 317);
			}
			int frameLeft = centerX - halfWidth;
			for (int y = centerY - halfHeight; y < centerY + halfHeight; y+=4) {
				drawSprite(frameLeft, y, 318);
				drawSprite(frameLeft + (halfWidth<<1) - 1, y, 318);
			}
			// Sub-state 2 never gets this sprite; sub-state 3 gets it only on screens at least 140
			// high.
			if (subState != 2 && (subState != 3 || height >= 140))
				drawSprite(centerX, centerY + (height >= 140 ? 10 : 8) + (subState != 3 && subState != 6 ? 0 : 5), 319);
			switch (subState) {
			case 0: {
				int faceY = bottom + (height >= 140 ? 0 : -14) - 3;
				int faceX = centerX - 58;
				for (int i=0; i<5; i++){
					drawSprite(faceX, faceY + i % 2 * -2 + 4, 200);
					faceX += 7;
				}
				break;
			}

			case 1: {
				drawSprite(left + 71 + 42, top + 18 + 37, 222);
				drawSprite(left + 13, top + 41, 206);

				drawSprite(left + 80 - 43, top + 52 + 9, 207);
				drawSprite(left + 94 - 21, top + 58 - 7, 208);

				drawSprite(left + 14, top + 82, 209);

				drawSprite(left + 82, top + 86, 210);

				fillSeeds(seeds);
				// Reseeding from the seed sum keeps the random sequence the same for a given seed
				// pair on every repaint.
				random.setSeed(seeds[1] + seeds[2]);
				int sprite = -1;
				if (state == 7)
					sprite = 124;
				else if (state != 6)
					sprite = 123;
				if (sprite > 0) {
					drawSprite(centerX-27, values[10], 0 + sprite);
					drawMirrored(centerX+27, values[10], 0 + sprite, (sprite==124 ? 0 : 1));
				}
				break;
			}

			case 2: {
				for (int i = 0; i < 2; i++) {
					drawSprite(centerX, centerY, 222+i);
				}
				int colX = left + 7;
				int colY = bottom + (height >= 140 ? -2 : -2) - 10;
				// Draws one sprite per two units of values[5]; an odd value drops the remainder.
				for (int i=0; i<values[5]/2; i++) {
					drawSprite(colX, colY, 225);
					colX += 14;
				}
				break;
			}

			case 3: {
				for (int i = 1; i < 6; i++) {
					drawSprite(centerX, centerY, 231+i-1);
				}
				int rowY = top;
				int cell = 0;
				// Walks an 8 by 10 grid in row order, 12 px per column and 8 px per row; cell
				// indexes run 0 to 79.
				for (int gridRow=0; gridRow<8; gridRow++) {
					int colX = left;
					for (int gridCol=0; gridCol<10; gridCol++) {
						if (cells[cell]>0)
							drawSprite(colX, rowY, 251 + ((cells[cell]&0xf)-1));
						colX += 12;
						cell++;
					}
					rowY += 8;
				}
				break;
			}

			case 5:
				drawSprite(left+6, bottom - 28, 261);
				drawSprite(right-13, bottom - 34, 262);
				drawSprite(right - 48,  bottom - 13, 263);
				drawSprite(left + 28, top + 74, 264);
				drawSprite(left + 86, top + 79, 264);
				drawSprite(left+61, top + 27, 265);
				drawSprite(left+101, top + 33, 265);
				drawSprite(left+22, top + 69, 265);
				drawSprite(left+68, top + 81, 265);

				break;

			case 6:
				drawSprite(left + 4, top + 19, 266);
				drawSprite(left + 11, top + 15, 267);
				drawSprite(right - 12, bottom - 19, 266);
				drawSprite(right - 7, bottom - 18, 266);
				drawSprite(right - 9, bottom - 15, 266);
				break;

			default:
				break;
			}
			drawSprite(width, height - barHeight, 287);

			// States 5 to 7 return from here instead of falling to the shared pass at the end, so
			// that pass is never run twice for them.
			switch (state) {
			case 6:
			case 7:
				// screen 5 is drawn first, then the current one over it
				drawBackground();
				drawScreen(5);
				drawBackground();
				drawScreen(state);
				requestRedraw();
				return;
			default:
				drawBackground();
				drawScreen(state);
				requestRedraw();
				return;
			}
		}

		case 8:
			drawBackground2();
			setTextStyle(51, 1);
			drawText(centerX, 7, labels[12]);
			break;

		case 9:
			drawBackground2();
			setTextStyle(51, 1);
			drawText(centerX, 7, labels[11]);
			break;

		case 10: {
			drawBackground2();

			setTextStyle(51, 1);
			drawText(centerX, 7, labels[13]);

			// The about image is loaded on first display and kept for later repaints.
			if (aboutImage==null) {
				aboutImage = loadImage("/about.png");
			}
			// Places the version text so the name, version and image sit around the centre; the
			// name goes one row above colY.
			int colY = centerY + row/2 - imageHeight/2 - aboutImage.getHeight() / 2 + 4;
			graphics.setFont(smallFont);
			graphics.setColor(0);
			graphics.drawString(" " + ((MIDlet) midlet).getAppProperty("MIDlet-Name"), centerX, colY-row, Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("V " + ((MIDlet) midlet).getAppProperty("MIDlet-Version"), centerX, colY, Graphics.HCENTER | Graphics.TOP);
			graphics.setFont(font);
			if (aboutImage!=null) graphics.drawImage(aboutImage, centerX, colY + imageHeight + 2, Graphics.HCENTER | Graphics.TOP);
			break;
		}

		case 11: {
			drawBackground2();

			setTextStyle(51, 1);
			drawText(centerX, 7, labels[10]);

			int slot = 0;
			// The total is reset on each repaint so it is recomputed from the seven scores.
			total = 0;
			for (int i = 0; i < 7; i++){
				// Lays seven items out three per row, 38 px apart horizontally and 20 px
				// vertically.
				int colX = left + 4 + slot % 3 * 38;
				int colY = centerY - (60-row) / 2 + slot / 3 * 20;
				drawSprite(colX + 6, colY + 6, 299);
				drawRegion(images[298], colX + 1, colY + 1, i*10, 0, 10, 10);
				int score = scores[i];
				total += score;
				drawNumber(numberX, score);
				setOffset(colX + 14, colY, 1);
				slot++;
				// The total is drawn once, after the last score has been added.
				if (i == 6) {
					setTextStyle(51, 0);
					drawText(centerX - 18, colY, labels[22] + " " + total);
				}
			}
			break;
		}

		case 12:
			for (int y = 0; y < height; y += 15) {
				for (int x = 0; x < width; x += 9) {
					drawSprite(x, y, 283);
				}
			}
			setColor(3);
			fillRect(0, 0, width-1, 1);
			for (int x = 6; x < width-6; x += 8) {
				drawSprite(x, 0, 284);
			}
			setTextStyle(51, 1);
			drawText(centerX, centerY - 8, "Sound On?");
			break;

		case 14:
			setMenu(0);
			drawBackground2();
			break;

		case 15:
			drawBackground2();
			setTextStyle(51, 1);
			drawText(centerX, 7, labels[28]);

			for (int i = 0; i<menuItems.length; i++)
				drawText(centerX, centerY - lineHeight * menuItems.length / 2 + lineHeight * i, menuItems[i]);

			break;

		case 19:
			setMenu(0);
			drawBackground2();
			break;

		case 25:
		case 26:
			drawBackground2();
			setTextStyle(51, 1);
			if (state==25)
				drawText(centerX, 7, labels[14]);
			else
				drawText(centerX, 7, labels[15]);
			graphics.setFont(titleFont);
			graphics.setColor(0);
			if (state==25){
				graphics.drawString(labels[74], width/2, height/2 - fontHeight * 3 / 2, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString(labels[75], width/2, height/2 - fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
			} else {
				graphics.drawString(labels[76], width/2, height/2 - fontHeight * 3 / 2, Graphics.HCENTER | Graphics.TOP);
			}
			graphics.setFont(font);
			break;

		default:
			break;
		}

		drawBackground();
		drawScreen(state);

		requestRedraw();

	}

	/**
	 * Draws the top line and strip unless a game screen in states 5 to 7 is shorter than 160 and
	 * either below 120 or on sub-state 3 or 6.
	 */
	public void drawTopBorder() {
		if (height >= 160 || state != 5 && state != 6 && state != 7
			|| height >= 120 && subState != 3 && subState != 6)
		{
			setColor(3);
			fillRect(0, 0, width-1, 1);
			for (stripX = 6; stripX < width-6; stripX += 8) {
				drawSprite(stripX, 0, 284);
			}
			return;
		}
	}

	public void drawBackground2() {
		for (rowY = 0; rowY < height; rowY += 15) {
			for (colX = 0; colX < width; colX += 9) {
				drawSprite(colX, rowY, 283);
			}
		}
		drawTopBorder();
		// Menu screens 2 and 13 skip the title underline strip.
		if (state != 2 && state != 13) {
			for (rowY = row + 4 + 4, colX = 10; colX < width - 10; colX += 8) {
				drawSprite(colX, rowY, 285);
			}
		}
		// The bottom bar sprite is drawn only when a bar height is set.
		if (barHeight != 0) {
			drawSprite(width, height - barHeight, 287);
		}
	}

	public void drawSeparator(int y) {
		// Moves the separator below the text row; dashes are 3 px long, 5 px apart, and stop 16 px
		// in from each side.
		y = y + (row - 1 + 2);
		setColor(0x7A);
		for (int x = left + 16; x < right - 16; x += 5) {
			drawLine(x, x+2, y);
		}
	}

}
