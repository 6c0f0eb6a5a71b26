/*
 * Runs a menu-driven game screen on a MIDP Canvas. paint hands the current screen id to one
 * drawing routine. The menu helpers lay out, draw and move through arrays of packed command codes.
 * In each menu array, index 0 is a title code, indices 1 to length-3 are entries, and the last two
 * slots hold the right and left soft-key commands. The low 16 bits of a code pick its text and
 * command, and the high bits carry flags. A stack made of stackTop, screenStack, menuStack and
 * cursorStack saves the screen, menu and cursor so popState can restore them. handleMenuKeys reads a
 * key bit mask from keyState and moves the cursor or calls executeCommand, which changes screens,
 * settings and saved progress.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	public static final int dataLength = GameCanvas.textData.length;
	/**
	 * Input and command handling set this to -1 whenever what is shown changes.
	 */
	public static int redrawFlags;
	public static int frameCounter;
	public static Sprite[] sprites;
	public static Sprite textFont;
	public static Sprite secondFont;
	public static int tickCount;
	public static GameCanvas instance;
	public static int lastState = -1;
	public static boolean exitRequested = false;
	public static boolean frameReady;
	public static int frameDelta = 0;
	private static long lastFrameTime = 0L;
	private static long startTime = -1L;
	public static Graphics screenGraphics;
	public static Graphics bufferGraphics;
	public static int animTick;
	public static int phase;
	public static int currentScreen;
	/**
	 * Main menu layout. 131074 is 0x20002: command 2 with the hidden flag already set. The final
	 * 60 and 54 are the soft-key commands, and a 60 soft key is neither drawn nor run.
	 */
	public static int[] mainMenu = {60, 1, 131074, 77, 61, 3, 59, 15, 4, 5, 60, 54};
	/**
	 * Code 77 is the title and 78..86 are the entries. executeCommand maps each entry to
	 * menuCommandMap[code - 78], and case 77 hides the entries above the current unlockedLevels.
	 */
	public static int[] levelMenu = {77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 53, 54};
	public static int[] optionsMenu = {3, 7, 11, 14, 53, 54};
	public static int[] pauseMenu = {60, 30, 40, 7, 15, 0, 5, 53, 54};
	public static int followOffsetX;
	public static int[] skillMenu;
	public static int[] activeCodes;
	/**
	 * Index into activeCodes; navigation keeps it between 1 and length-3.
	 */
	public static int cursorIndex;
	/**
	 * extraLines[k] is the running total of extra wrapped lines for entries 1..k, with
	 * extraLines[0] always 0.
	 */
	public static byte[] extraLines;
	/**
	 * Set to the running extra-line total at the last entry that is visible and not
	 * cursor-skipped; the height calculations use it.
	 */
	public static byte visibleExtraLines;
	public static int firstVisibleRow;
	public static int maxVisibleRows;
	/**
	 * Number of entries without the hidden flag; beyond maxVisibleRows the list scrolls.
	 */
	public static int visibleEntries;
	/**
	 * Number of entries that are visible and not cursor-skipped; when zero, no cursor is drawn and
	 * no entry can be chosen.
	 */
	public static int selectableEntries;
	public static int highlightCount;
	/**
	 * screenStack, menuStack and cursorStack are the parallel save slots used by pushState and
	 * popState.
	 */
	public static int[] screenStack;
	public static int[][] menuStack;
	public static int[] cursorStack;
	/**
	 * Index of the top stack slot; clearStack sets it to -1 for an empty stack.
	 */
	public static int stackTop;
	public static boolean inGame;
	public static int promoMarkerY;
	public static boolean hasSave;
	/**
	 * cameraOffsetY holds the right soft-key command and viewHeight the left one, both read from a
	 * menu's last two slots.
	 */
	public static int cameraOffsetY;
	public static int viewHeight;
	public static boolean finished;
	public static int menuTimer;
	public static int menuStep;
	public static int fadeStep;
	public static int fadeTarget;
	public static int loadProgress;
	public static int loadTotal;
	public static GameObject[] actorList;
	public static GameObject hero;
	public static int kills;
	public static short[] seenScripts;
	public static final int[] levelCodes;
	public static int currentLevel;
	public static int score;
	public static int skillLevel;
	public static int languageOffset;
	public static int unlockedLevels;
	public static int levelIndex;
	public static int menuFrame;
	public static int bgColor;
	public static int bonusTotal;
	public static final int[] comboKeys;
	public static int comboIndex;
	public static int comboTimer;
	public static int panelTop;
	public static int panelHeight;
	public static final int[] menuCommandMap;
	public static boolean needReload;
	public static boolean needSave;
	public static int selectedMenuCommand;
	public static int highlightIndex;
	public static boolean abilityReady;
	public static boolean confirmMode;
	public static int selectedLevel;
	public static final int[][] itemTable;
	public static byte[] levelLocked;
	public static int selectionStep;
	public static byte savedLevel;
	public static boolean soundEnabled;
	public static int keyState;
	public static int money;
	public static short retryCount;

	/**
	 * Draws only when frameReady has been set since the last paint and clears it, so an extra
	 * repaint draws nothing. Any exception from a screen routine is caught here, so a failing
	 * frame does not end the call.
	 */
	public final synchronized void paint(Graphics graphics) {
		if (!frameReady) return;
		frameReady = false;
		bufferGraphics = graphics;

		try {
			switch (getScreen()) {
				case 0:
					paintLoading(graphics);
					break;
				case 1:
					paintSplash(graphics);
					break;
				case 12:
					drawLogo(graphics);
					break;
				case 24:
					drawMessageScreen(graphics);
					break;
				case 101:
					paintBuffer(graphics);
					break;
				case 100:
					showMoonMenu(graphics);
					break;
				case 11:
					drawStageSelect(graphics);
					break;
				case 25:
					drawResults(graphics);
					break;
				case 10:
					drawStageInfo(graphics);
					break;
				case 2:
				case 6:
				case 14:
					paintFrame(graphics);
					break;
				case 4:
					paintScene2(graphics);
					break;
				case 5:
					paintSelection(graphics);
					break;
				case 23:
					paintInfo(graphics);
					break;
				case 21:
					DialogBox.draw(graphics);
					break;
				case 13:
					paintScreen(graphics);
					break;
			}
		} catch (Exception e) {
		}
		// bufferGraphics points at the paint Graphics only while paint is running.
		bufferGraphics = null;
	}

	private static void setScreen(int screen) {
		currentScreen = screen;
		phase = -1;
	}

	private static int getScreen() {
		return currentScreen;
	}

	/**
	 * Saves the current screen, menu and cursor one slot higher and resets the cursor to 1. A
	 * layoutMenu or setScreen call is expected afterwards.
	 */
	private static void pushState() {
		stackTop++;
		screenStack[stackTop] = currentScreen;
		menuStack[stackTop] = activeCodes;
		cursorStack[stackTop] = cursorIndex;
		cursorIndex = 1;
		phase = 0;
	}

	private static void popState() {
		currentScreen = screenStack[stackTop];
		// The saved menu is laid out again, not just reassigned, so its flag bits and line counts
		// are rebuilt. stackTop drops only afterwards, so layoutMenu's inGame scan still sees the
		// slot being popped.
		layoutMenu(menuStack[stackTop], cursorStack[stackTop]);
		stackTop--;
		phase = 0;
	}

	private static void clearStack() {
		stackTop = -1;
		phase = 0;
	}

	private static void openMenu(int items[]) {
		pushState();
		layoutMenu(items, 1);
	}

	/**
	 * Looks only at entry slots 1..length-3 and compares the low 16 bits, ignoring flags. Example:
	 * mainMenu[2] is 0x20002, so searching it for 2 returns 2.
	 */
	private static int findCommandIndex(int[] items, int value) {
		for (int i = 1; i < items.length - 2; i++)
			if ((items[i] & 0xffff) == value) return i;
		return -1;
	}

	// Entry flags: 0x20000 hides an entry, 0x10000 disables it, 0x80000 keeps the cursor off it.
	private static void layoutMenu(int[] items, int selected) {
		comboIndex = 0;
		comboTimer = 0;
		inGame = false;
		// The menu counts as in-game when any saved screen on the stack is screen 4; drawing then
		// centres it on panelTop and panelHeight.
		for (int k2 = 0; k2 <= stackTop; k2++) {
			if (screenStack[k2] == 4) {
				inGame = true;
				finished = true;
				break;
			}
		}
		int k0;
		if (items == optionsMenu) {
			// 0x90000 is the disable flag plus the cursor-skip flag, so while unlockedLevels is below
			// 2 command 14 is greyed and the cursor cannot land on it.
			if ((k0 = findCommandIndex(items, 14)) != -1 && unlockedLevels < 2) {
				items[k0] |= 0x90000;
			} else {
				items[k0] &= ~0x90000;
			}
		}
		if (items == mainMenu) {
			// Command 2 stays hidden while savedLevel is -1. Otherwise it is shown and becomes the
			// default cursor when the caller asked for entry 1.
			if ((k0 = findCommandIndex(items, 2)) != -1) {
				if (savedLevel == -1) {
					items[k0] |= 0x20000;
				} else {
					items[k0] &= ~0x20000;
					if (selected == 1) {
						selected = k0;
					}
				}
			}
			if ((k0 = findCommandIndex(items, 77)) != -1) {
				if (unlockedLevels < 2) {
					items[k0] |= 0x90000;
				} else {
					items[k0] &= ~0x90000;
				}
			}
			// Command 59 is hidden only when savedLevel is -1 and unlockedLevels is exactly 1.
			if ((k0 = findCommandIndex(items, 59)) != -1) {
				if ((savedLevel != -1) || (unlockedLevels != 1)) {
					items[k0] &= ~0x20000;
					if (selected == 1) {
						selected = k0;
					}
				} else {
					items[k0] |= 0x20000;
				}
			}
		}
		int k1;
		for (k1 = 0; k1 < extraLines.length; k1++) {
			extraLines[k1] = 0;
		}
		visibleExtraLines = 0;
		int params[] = new int[20 * 2];
		activeCodes = items;
		cursorIndex = selected;
		visibleEntries = 0;
		selectableEntries = 0;

		// wrapText's return value is taken as the line count, and each entry adds lines minus one.
		// Example: labels of 1, 2 and 1 lines give extraLines 0,0,1,1. An entry that is both
		// hidden and command 61 is skipped and leaves its slot at 0.
		for (k1 = 1; k1 <= activeCodes.length - 3; k1++) {
			int val = activeCodes[k1];
			if (!((activeCodes[k1] & 0x20000) == 0) && ((val & 0xffff) == 61)) continue;
			byte b[] = getCommandLabel((val & 0xffff));
			extraLines[k1] = (byte) (extraLines[k1 - 1] + (Sprite.wrapText(b, 0, b.length, 5 << 1, params) - 1));
			if ((activeCodes[k1] & 0x20000) == 0) {
				visibleEntries++;
				if (!((activeCodes[k1] & 0x80000) == 0)) continue;
				selectableEntries++;
				visibleExtraLines = extraLines[k1];
			}
		}
		if (selectableEntries > 0) {
			// 0xa0000 is hidden plus cursor-skip. The cursor steps forward with wrap-around to the
			// first entry it may sit on. selectableEntries > 0 guarantees one exists, so the loop ends.
			while ((activeCodes[cursorIndex] & 0xa0000) != 0) {
				cursorIndex++;
				if (cursorIndex > activeCodes.length - 3) {
					cursorIndex = 1;
				}
			}
		}
		// At most 12 rows are shown at once; updateScroll picks which ones.
		maxVisibleRows = 12;
		updateScroll();

		cameraOffsetY = activeCodes[activeCodes.length - 2];
		viewHeight = activeCodes[activeCodes.length - 1];
	}

	private static void drawStatusBar(Graphics graphics) {
		// Clips to the bottom 30 pixels of the 240x300 area used throughout.
		graphics.setClip(0, 270, 240, 30);
		if (inGame) {
			graphics.setColor(bgColor);
			graphics.fillRect(0, 300, 240, 0);
		} else {
			sprites[42].setFrame(0);
			sprites[42].drawFrame(graphics, 0, 120, 150, 0);
			textFont.setFrame(0);
			textFont.drawText(screenGraphics, getPackedBlob(75), 120, 284, 33);
		}
	}

	// The first id is drawn on the right soft key, the second on the left one.
	private static void drawSoftKeys(Graphics graphics, int rightId, int leftId) {
		// Command 60 means no soft key. Each key is a 74x14 rounded button whose label is centred
		// at x 38 on the left, or 240 - 38 = 202 on the right.
		if (leftId != 60) {
			secondFont.setFrame(0);
			graphics.setColor(0xd22700);
			graphics.fillRoundRect(1, 285, 74, 14, 8, 8);
			graphics.setColor(0xffffff);
			graphics.drawRoundRect(1, 285, 74, 14, 8, 8);
			secondFont.drawText(graphics, getPackedBlob(leftId), (74 + 2) / 2, 297, 33);
		}
		if (rightId != 60) {
			secondFont.setFrame(0);
			graphics.setColor(0xd22700);
			graphics.fillRoundRect(240 - 75, 285, 74, 14, 8, 8);
			graphics.setColor(0xffffff);
			graphics.drawRoundRect(240 - 75, 285, 74, 14, 8, 8);
			secondFont.drawText(graphics, getPackedBlob(rightId), 240 - (74 + 2) / 2, 297, 33);
		}
	}

	private static void drawMenuItems(Graphics graphics) {
		if (activeCodes == mainMenu) {
			sprites[8].drawFrame(graphics, 17, 240 / 2, 150, 0);
		}
		textFont.lineHeight = 1;
		// Block height is 16 per visible entry after the first, plus extra wrapped lines times the
		// font's line step. Example: 5 single-line entries give 64, so y = 173 - 32 - 16 = 125.
		int height = (visibleEntries - 1) * 16 + visibleExtraLines * (textFont.lineHeight + (textFont.advances[0] & 0xff));
		if (visibleEntries > maxVisibleRows) {
			// When scrolling, the block height is fixed at 11 * 16 = 176.
			height = (((maxVisibleRows) - 1) * 16);
		}
		int y = 173 - height / 2 - 16;
		if (inGame) {
			y = panelTop + panelHeight / 2 - height / 2 - 16;
		}
		// The main menu and pauseMenu are drawn without a panel. A title bar appears above the panel
		// only when slot 0 is not 60.
		if ((activeCodes != mainMenu) && (activeCodes != pauseMenu)) {
			if ((activeCodes[0] & 0xffff) != 60) {
				drawPanel(graphics, y - 32, 30, -3004672, -181746, 0xffffff);
				textFont.setFrame(0);
				byte[] data = getPackedBlob(activeCodes[0] & 0xffff);
				short[] vw = textFont.getWidths(data, 210);
				textFont.drawWidths(data, vw, 240 / 2, y - 16, 0, -1, 3);
			}
			drawPanel(graphics, y, height + 32, -847151431, -843467302, 0xffffff);
		}
		int f = 1;
		int p = activeCodes.length - 3;
		// Arrows mark a scrolling list, and only entries from firstVisibleRow onward are drawn.
		// promoMarkerY is reset here and is set again only if an entry 61 appears.
		if (visibleEntries > maxVisibleRows) {
			sprites[10].drawFrame(graphics, 59, 240 / 2, y + 16 - 3, 0);
			sprites[10].drawFrame(graphics, 60, 240 / 2, y + 16 + height + 3, 0);
			promoMarkerY = -1;
			f = firstVisibleRow;
			p = f + maxVisibleRows - 1;
		}
		int i = 1;
		for (int k = f; k <= p; k++) {
			int j;
			if (((j = activeCodes[k]) & 0x20000) != 0) {
				if (visibleEntries > maxVisibleRows) {
					// A hidden entry inside the window extends its end, so the window still shows
					// maxVisibleRows visible entries.
					p++;
				}
			} else if ((j & 0x20000) == 0) {
				int m;
				// Frame 2 is used for disabled entries, 3 for command 61 and 0 for the rest.
				// drawCursor redraws the selected entry over this with frame 1 or 2.
				if ((j & 0x10000) != 0) {
					m = 2;
				} else if ((j & 0xffff) == 61) {
					m = 3;
				} else {
					m = 0;
				}
				textFont.setFrame(m);

				int lines;
				// With no extra lines, the label is drawn at its row. A wrapped label is drawn
				// aligned on the middle of its extra lines.
				if ((lines = extraLines[k] - extraLines[k - 1]) == 0) {
					textFont.drawText(graphics, getCommandLabel(j & 0xffff), 240 / 2, y + i * (16) + extraLines[k]
							* (textFont.lineHeight + textFont.advances[0] & 0xff), 3);
					graphics.setClip(0, 0, 240, 300);
				} else {
					textFont.drawTextAligned(graphics, getCommandLabel(j & 0xffff), 240 / 2, y + i * (16) + extraLines[k - 1]
							* (textFont.lineHeight + textFont.advances[0] & 0xff) + lines * (textFont.lineHeight + textFont.advances[0] & 0xff) / 2, 3);
				}
				// Only a bare 61 with no flag bits records its y position; drawCursor uses it to
				// place sprite 45.
				if (j == 61) {
					promoMarkerY = y + i * (16) + extraLines[k - 1] * (textFont.lineHeight + textFont.advances[0] & 0xff) + lines * (textFont.lineHeight + textFont.advances[0] & 0xff) / 2;
				}
				i++;
			}
		}
	}

	private static void drawCursor(Graphics graphics) {
		if (selectableEntries <= 0) return;
		textFont.lineHeight = 1;
		// Repeats drawMenuItems' origin calculation so the highlight lands exactly on the drawn
		// row. The two must change together.
		int height = (visibleEntries - 1) * 16 + visibleExtraLines * (textFont.lineHeight + textFont.advances[0] & 0xff);
		if (visibleEntries > maxVisibleRows) height = ((maxVisibleRows) - 1) * 16;
		int k = 173 - height / 2 - 16;
		if (inGame) k = panelTop + panelHeight / 2 - height / 2 - 16;
		int m = activeCodes[cursorIndex];
		int l = cursorIndex;

		int i1 = extraLines[l] - extraLines[l - 1];
		// Converts the cursor index to a screen row by dropping hidden entries above it and the
		// scroll offset. Example: firstVisibleRow 1, cursor 4 and entry 2 hidden give row 3.
		for (int j = firstVisibleRow; j < cursorIndex; j++)
			if ((activeCodes[j] & 0x20000) != 0) l--;
		l -= firstVisibleRow - 1;
		int i;
		if (i1 > 0) {
			i = k + l * (16) + extraLines[cursorIndex - 1] * (textFont.lineHeight + textFont.advances[0] & 0xff)
					+ i1 * (textFont.lineHeight + textFont.advances[0] & 0xff) / 2;
		} else {
			i = k + l * (16) + extraLines[cursorIndex] * (textFont.lineHeight + textFont.advances[0] & 0xff);
		}
		byte[] data = getCommandLabel(m & 0xffff);
		textFont.setData(data);
		int sec;
		// Frame 2 is used when highlightCount is positive or the entry is disabled, except for 61.
		// Otherwise frame 1 is used.
		if (highlightCount > 0) {
			sec = 2;
		} else if ((m & 0xffff) == 61 || (m & 0x10000) == 0) {
			sec = 1;
		} else {
			sec = 2;
		}
		textFont.setFrame(sec);
		if (i1 > 0) {
			textFont.drawTextAligned(graphics, data, 240 / 2, i, 3);
		} else {
			textFont.drawText(graphics, data, 240 / 2, i, 3);
		}
		if (activeCodes == mainMenu) {
			// The sprite beside entry 61 shows on 4 of every 8 animTick values, which makes it
			// blink.
			if ((animTick % 8) < 4) {
				if (promoMarkerY != -1) {
					if (!hasSave) {
						if (DialogBox.isOpen()) {
							textFont.setData(getCommandLabel(61));
							sprites[45].drawFrame(graphics, 0, 240 / 2 + Sprite.width / 2, promoMarkerY, 0);
						}
					}
				}
			}
		}
		// In the skill menu, a text line for the current entry, blob 426 + cursorIndex - 1, scrolls
		// left 3 pixels per call. It restarts at 250 after passing -480, and cursor moves also
		// reset it to 250.
		if (activeCodes == skillMenu) {
			drawPanel(graphics, 240, 20, -847151431, -843467302, 0xffffff);
			textFont.setFrame(0);
			textFont.drawText(graphics, getPackedBlob(426 + cursorIndex - 1), followOffsetX, 250, 6);
			followOffsetX -= 3;
			if (followOffsetX < -480) followOffsetX = 250;
		}
	}

	private static byte[] getCommandLabel(int i1) {
		byte data[];
		// Some commands pick their text from state. 7 shows blob 7 or 8 depending on
		// soundEnabled, 61 follows DialogBox's state, 11 adds skillLevel (blobs 11..13), and
		// 47 adds languageOffset.
		if (i1 == 7) {
			if (soundEnabled) {
				data = getPackedBlob(i1);
			} else {
				data = getPackedBlob(i1 + 1);
			}
		} else if (i1 == 61) {
			int k1;
			if ((k1 = DialogBox.getState()) == 2) {
				data = getPackedBlob(61);
			} else if (k1 == 1) {
				data = getPackedBlob(527);
			} else {
				data = getPackedBlob(526);
			}
		} else if (i1 == 11) {
			data = getPackedBlob(i1 + skillLevel);
		} else if (i1 == 47) {
			data = getPackedBlob(i1 + languageOffset);
		} else {
			data = getPackedBlob(i1);
		}
		return data;
	}

	private static void drawScreenContent(Graphics graphics) {
		cameraOffsetY = activeCodes[activeCodes.length - 2];
		viewHeight = activeCodes[activeCodes.length - 1];
		// When the selected entry is disabled, a soft key bound to 54 becomes 60. That hides the
		// key, and because handleMenuKeys ignores 60 it also stops it from running.
		if ((activeCodes[cursorIndex] & 0x10000) != 0) {
			if (cameraOffsetY == 54) cameraOffsetY = 60;
			if (viewHeight == 54) viewHeight = 60;
		}
		drawStatusBar(graphics);
		drawSoftKeys(graphics, cameraOffsetY, viewHeight);
	}

	private static void updateScroll() {

		// Tries to keep the cursor centred. It counts up to half the window of visible entries
		// above the cursor, then as many below. If fewer are below, the window start moves up by
		// the shortfall. Example: 20 visible entries with the cursor on 20 give a start of 14 - (6
		// - 1) = 9, so entries 9..20 show.
		if (visibleEntries > maxVisibleRows) {
			int k = maxVisibleRows >> 1;
			int l = cursorIndex - 1, i = 0;
			while ((l > 0) && (i < k)) {
				if ((activeCodes[l] & 0x20000) == 0) i++;
				l--;
			}
			l++;
			int j = 0;
			for (int k1 = maxVisibleRows % 2; (cursorIndex + k1 <= activeCodes.length - 3) && (j < k); k1++) {
				if ((activeCodes[cursorIndex + k1] & 0x20000) == 0) j++;
			}
			if (l - (k - j) != firstVisibleRow) {
				firstVisibleRow = l - (k - j);
				// frameCounter is set to 1 only when the window actually moves.
				frameCounter = 1;
			}
		} else {
			firstVisibleRow = 1;
		}
	}

	private static void handleMenuKeys() {
		// entering the whole comboKeys sequence unlocks all items and adds gold
		if ((keyState & comboKeys[comboIndex]) != 0) {
			comboIndex++;
			if (comboIndex == comboKeys.length) {
				comboTimer = 20;
				comboIndex = 0;

				unlockedLevels = 15;
				money = 100000;

				for (int l = 0; l < itemTable.length; l++)
					levelLocked[l] = 1;
				savedLevel = 0;
				layoutMenu(activeCodes, cursorIndex);
				redrawFlags = -1;
				frameCounter = -1;
			}
			comboTimer = 20;
			return;
		}
		// After 20 calls with no matching key, the sequence starts over.
		comboTimer--;
		if (comboTimer <= 0) {
			comboTimer = 20;
			comboIndex = 0;
		}
		if (selectableEntries > 0) {
			// 0x404 steps up and 0x900 steps down, with wrap-around, skipping hidden and
			// cursor-skip entries. The loop ends because selectableEntries > 0 means at least one entry
			// can take the cursor.
			if ((keyState & 0x404) != 0) {
				playSfx(13);
				redrawFlags = -1;
				do {
					followOffsetX = 250;
					cursorIndex--;
					if (cursorIndex <= 0) {
						cursorIndex = activeCodes.length - 3;
					}
				} while ((activeCodes[cursorIndex] & 0xa0000) != 0);
				updateScroll();
			} else if ((keyState & 0x900) != 0) {
				playSfx(13);
				redrawFlags = -1;
				do {
					followOffsetX = 250;
					cursorIndex++;
					if (cursorIndex > activeCodes.length - 3) {
						cursorIndex = 1;
					}
				} while ((activeCodes[cursorIndex] & 0xa0000) != 0);
				updateScroll();
			}
		}
		// The first mask runs the right soft-key command and the second the left one. 0x4020 runs
		// the selected entry if it is enabled and something is selectable.
		if ((keyState & 0x408000) != 0) {
			redrawFlags = -1;
			if (cameraOffsetY != 60) {
				executeCommand(cameraOffsetY);
			}
		} else if ((keyState & 0x810000) != 0) {
			redrawFlags = -1;
			if (viewHeight != 60) {
				playSfx(3);
				executeCommand(viewHeight);
			}
		} else if ((keyState & 0x4020) != 0) {
			redrawFlags = -1;
			if (((activeCodes[cursorIndex] & 0x10000) == 0) && (selectableEntries > 0)) {
				executeCommand(activeCodes[cursorIndex]);
				playSfx(3);
			}
		}
	}

	private static void executeCommand(int i) {
		// Codes with the disable flag are ignored. This also covers recursive calls from case 54
		// and the soft keys.
		if (!(((i & 0x10000)) == 0)) return;
		// Entries 78..86 select menuCommandMap[code - 78]; for example, 80 selects
		// menuCommandMap[2].
		if (((i & 0xffff) >= 78) && ((i & 0xffff) <= 86)) {
			int p = (i & 0xffff) - 78;
			selectedMenuCommand = menuCommandMap[p];
			if (savedLevel == -1) {
				loadStage(menuCommandMap[p]);
				resetStats();
			} else {
				// When savedLevel is set, the choice is stored. Command 28 later loads
				// selectedMenuCommand, and command 29 pops back.
				openConfirm(27, 29, 28);
			}
			return;
		}
		switch (i & 0xffff) {
			case 0:
			case 55:
				openConfirm(34, 36, 35);
				break;
			case 1:
				if (savedLevel == -1) {
					pushState();
					layoutMenu(skillMenu, skillLevel + 1);
					followOffsetX = 250;
					setScreen(14);
				} else {
					openConfirm(24, 26, 25);
				}
				break;
			case 2:
				pushState();
				levelIndex = savedLevel;
				needReload = true;
				needSave = false;
				loadTitleImage();
				highlightIndex = -1;
				setScreen(10);
				redrawFlags = -1;
				frameCounter = -1;
				break;
			case 3:
				openMenu(optionsMenu);
				break;
			case 4:
				startStage(1, 0, 4);
				break;
			case 5:
				stopPlayback();
				openConfirm(31, 33, 32);
				break;
			case 7:
				soundEnabled = !soundEnabled;
				if (soundEnabled) {
					if (activeCodes == optionsMenu) {
						playSfx(22);
					} else {
						playSfx(3);
					}
				} else {
					stopPlayback();
				}
				phase = 0;
				break;
			case 11:
				skillLevel++;
				// Cycles through the language indices 0, 1 and 2.
				if (skillLevel > 2) skillLevel = 0;
				phase = 0;
				applySetting(true);
				break;
			case 14:
				stopPlayback();
				openConfirm(20, 22, 21);
				break;
			case 15:
				startStage(0, levelCodes.length, 15);
				break;
			case 17:
				skillLevel = 0;
				resetGame();
				break;
			case 18:
				skillLevel = 1;
				resetGame();
				break;
			case 19:
				skillLevel = 2;
				resetGame();
				break;
			case 21:
				// Resets progress: unlockedLevels 1, savedLevel -1, and clears seenScripts, money and
				// levelLocked before saving the setting and popping back.
				unlockedLevels = 1;
				savedLevel = -1;
				for (int p = 0; p < seenScripts.length; p++) {
					seenScripts[p] = 0;
				}
				money = 0;
				for (int p = 0; p < levelLocked.length; p++) {
					levelLocked[p] = 0;
				}
				applySetting(true);
				resetInput(10);
				popState();
				switchScreen(23, true);
				break;
			case 22:
			case 33:
			case 53:
				if (activeCodes == optionsMenu) applySetting(true);
				resetInput(2);
				popState();
				redrawFlags = -1;
				frameCounter = -1;
				break;
			case 25:
				unlockedLevels = 1;
				savedLevel = -1;
				for (int p = 0; p < seenScripts.length; p++) {
					seenScripts[p] = 0;
				}
				money = 0;
				for (int p = 0; p < levelLocked.length; p++) {
					levelLocked[p] = 0;
				}
				applySetting(true);
				layoutMenu(skillMenu, skillLevel + 1);
				followOffsetX = 250;
				setScreen(14);
				break;
			case 26:
			case 29:
			case 36:
			case 43:
				popState();
				redrawFlags = -1;
				frameCounter = -1;
				resetInput(0);
				break;
			case 28:
				loadStage(selectedMenuCommand);
				resetStats();
				break;
			case 30:
				resetInput(0);
				popState();
				redrawFlags = -1;
				frameCounter = -1;
				break;
			case 32:
				exitRequested = true;
				break;
			case 35:
				clearAll();
				setScreen(11);
				pushState();
				break;
			case 38:
				soundEnabled = true;
				applySetting(true);
				clearStack();
				setScreen(1);
				break;
			case 39:
				soundEnabled = false;
				applySetting(true);
				clearStack();
				setScreen(1);
				break;
			case 40:
				openConfirm(41, 43, 42);
				break;
			case 42:
				popState();
				// Pops two levels, then opens screen 10 with the next retryCount.
				popState();
				retryCount++;
				needReload = true;
				needSave = false;
				loadTitleImage();
				highlightIndex = -1;
				setScreen(10);
				phase = 0;
				redrawFlags = -1;
				frameCounter = -1;
				break;
			case 54:
				if (selectableEntries > 0) {
					// Runs the highlighted entry; a disabled one is rejected by the check at the
					// top.
					i = activeCodes[cursorIndex];
					executeCommand(i);
				}
				break;
			case 59:
				levelIndex = savedLevel;
				if (levelIndex == -1) {
					levelIndex = 3;
				}
				loadTitleImage();
				confirmMode = true;
				setScreen(12);
				break;
			case 61: {
				stopPlayback();
				pushState();
				setScreen(21);
				redrawFlags = -1;
				frameCounter = -1;
				byte text[] = getPackedBlob(70);
				if ((i & 0xffff) == 61) {
					hasSave = true;
					applySetting(true);
					DialogBox.open(bytesToString(text, 0, text.length), 0);
				}
				break;
			}
			case 77:
				// Shows entry p only when p <= unlockedLevels. Example: unlockedLevels 3 shows 78, 79 and
				// 80 and hides 81..86.
				for (int p = 1; p < levelMenu.length - 2; p++) {
					if (p < unlockedLevels + 1) {
						levelMenu[p] &= ~0x20000;
					} else {
						levelMenu[p] |= 0x20000;
					}
				}
				openMenu(levelMenu);
				break;
			case 384:
				// Column 10 of the selected row is the price. Without enough money nothing is
				// bought, but the menu still pops and the charge state still resets.
				if ((money >= itemTable[selectedLevel][10])) {
					money -= itemTable[selectedLevel][10];
					levelLocked[selectedLevel]++;
					if ((selectedLevel == 0) || (selectedLevel == 4)) {
						// shownCoins is set along with coins so the display matches the new count
						// at once.
						GameObject.coins += 15;
						GameObject.shownCoins = GameObject.coins;
					}
					if ((selectedLevel == 1) || (selectedLevel == 8)) {
						GameObject.energy += 10;
					}
					if ((selectedLevel == 2) && (GameObject.lives < 1)) {
						GameObject.lives = 1;
					}
					saveState();
					applySetting(true);
				}
				popState();
				selectionStep = 0;
				abilityReady = false;
				break;
			case 385:
				popState();
				selectionStep = 0;
				abilityReady = false;
				break;
			default:
				break;
		}
	}

}
