/*
 * Runs the game's menus and its level-completion check on a MIDP Canvas, keeping all state in
 * static fields. A menu is an int array of item ids with flag bits in the high half. setMenu
 * applies the flag rules and computes the layout. drawMenuItems, drawSelectedItem and
 * drawSoftKeyBar paint the menu from that layout. handleMenuInput moves the selection and passes
 * chosen ids to selectItem, which opens submenus, confirmation dialogs, the promotion screen or
 * level loading. Nested menus live on an eight-slot stack through pushMenu and popMenu, while
 * checkLevelComplete tests the current level goal and then spawns bonus objects and shows a
 * message.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class FontStyle extends Canvas implements Runnable {
	private static byte[][] spriteFrames = new byte[10][];
	static int width;
	private static int face;
	static BitmapFont[] sprites;
	private static BitmapFont font;
	public static BitmapFont renderer;
	private static int palette;
	private static String versionString = "x.x.x";
	private static String VERSION_KEY = "MIDlet-Version";
	private static int activeIndex = -1;
	private static boolean initialized = false;
	private static boolean suspended;
	private static long frameStart;
	private static boolean keyTyped;
	private static Image offscreenImage;
	private static int intentIndex;
	private static int counter;
	private static int gameState;
	// Menu lists: element 0 is unused, the last two are the soft key labels.
	// Item flags: 0x10000 greyed out, 0x20000 hidden, 0x80000 not selectable.
	private static int[] keys = {40, 1, 131074, 50, 41, 3, 9, 4, 5, 40, 35};
	/**
	 * Level-select list: ids 51 to 56 map through levelIds[id - 51], and the soft keys are 34 and
	 * 35.
	 */
	private static int[] settingsList = {40, 51, 52, 53, 54, 55, 56, 34, 35};
	/**
	 * Its items are 6 (sound toggle) and 8; item 8 is greyed while fewer than two levels are
	 * unlocked.
	 */
	private static int[] backKeys = {3, 6, 8, 34, 35};
	private static int[] menuKeys;
	private static int currentItem;
	/**
	 * labelOffsets[i] is the running count of extra wrapped lines for items up to i; totalHeight
	 * is the final count.
	 */
	private static byte[] labelOffsets = new byte[40];
	private static byte totalHeight = 0;
	private static int itemCount;
	private static int rowCount;
	/**
	 * The three stacks share stackDepth, which is -1 when empty; eight slots allow at most eight
	 * nested pushes.
	 */
	private static int[] stateStack = new int[8];
	private static int[][] keysStack = new int[8][];
	private static int[] indicesStack = new int[8];
	private static int stackDepth = -1;
	private static boolean darkMode;
	private static int itemWidth;
	private static boolean promoOpened;
	private static int leftSoftKey;
	private static int rightSoftKey;
	private static boolean settingsChanged;
	private static int confirmTitle;
	private static int confirmYes;
	private static int confirmNo;
	private static boolean fireRequested = false;
	private static int pendingSelection = -1;
	public static boolean messageShowing;
	private static int pendingMessage = -1;
	private static short[] tile;
	private static byte[] asciiLens;
	private static int[] Y;
	private static int[] _yOffsets;
	private static int[] _rectW;
	private static boolean hideBottomMessage;
	private static short[] savedProgress = new short[128];
	private static int[] textPages = {206, 206, 219};
	static Entity levelGoal;
	static Entity messageEntity;
	static long messageTimer;
	static Entity focused;
	static int extraAlpha;
	/**
	 * The cheat sequence raises this to 15, and menus grey or hide entries while it is below 2.
	 */
	private static int unlockedLevels;
	static int levelToLoad;
	private static Entity camera;
	private static int backgroundColor;
	/**
	 * Key bit masks that must be matched in order against keysPressed.
	 */
	private static int[] cheatSequence;
	private static int cheatProgress;
	private static int cheatTimeout;
	static boolean stateChanged;
	static int panelY;
	static int panelHeight;
	private static int pendingState;
	private static boolean introPending;
	private static int[] levelIds;
	private static boolean resetOnLoad;
	private static boolean keepOnLoad;
	private static int selectedLevel;
	private static int loadStep;
	static Entity[] enemies;
	static Entity[] pickups;
	static Entity[] spawnedObjects;
	static Entity boss;
	static Entity[] zones;
	static int zoneCount;
	/**
	 * A value of -1 means there is no saved game, which hides Continue.
	 */
	private static byte savedLevel;
	private static boolean soundEnabled;
	static int keysPressed;
	private static int progressCount;

	/**
	 * Sets the new state and flags the change; counter restarts at -1, whereas menu push and pop
	 * set it to 0.
	 */
	private static void setState(int state) {
		stateChanged = true;
		gameState = state;
		counter = -1;
	}

	/**
	 * Stores state, item array and selection in the next slot and resets the selection to 1;
	 * callers install the new menu afterwards, as openMenu does. A ninth nested push throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void pushMenu() {
		stackDepth++;
		stateStack[stackDepth] = gameState;
		keysStack[stackDepth] = menuKeys;
		indicesStack[stackDepth] = currentItem;
		currentItem = 1;
		counter = 0;
	}

	/**
	 * Needs a prior push. setMenu runs before the depth drops, so the entry being popped still
	 * counts when darkMode is computed.
	 */
	private static void popMenu() {
		gameState = stateStack[stackDepth];
		setMenu(keysStack[stackDepth], indicesStack[stackDepth]);
		stackDepth--;
		counter = 0;
	}

	private static void clearMenuStack() {
		stackDepth = -1;
		counter = 0;
	}

	private static void openMenu(int[] items) {
		pushMenu();
		setMenu(items, 1);
	}

	/**
	 * Checks only item slots, between element 0 and the two soft key labels, and compares the low
	 * 16 bits so flag bits are ignored.
	 */
	private static int indexOfItem(int[] items, int id) {
		for (int i = 1; i < items.length - 2; i++) {
			if ((items[i] & 0xffff) == id) {
				return i;
			}
		}
		return -1;
	}

	private static void setMenu(int[] items, int selected) {
		cheatProgress = 0;
		cheatTimeout = 0;
		darkMode = false;
		// darkMode centres the menu on the panel instead of the screen whenever state 4 is on the
		// stack.
		for (int i = 0; i <= stackDepth; i++) {
			if (stateStack[i] == 4) {
				darkMode = true;
				break;
			}
		}
		if (items == backKeys) {
			int index;
			// 0x90000 sets both the greyed bit and the unselectable bit.
			if ((index = indexOfItem(items, 8)) != -1 && unlockedLevels < 2) {
				items[index] |= 0x90000;
			} else {
				items[index] &= ~0x90000;
			}
		}
		if (items == keys) {
			int continueIndex;
			// Continue (id 2) is hidden without a save; when it is shown it replaces item 1 as the
			// default selection.
			if ((continueIndex = indexOfItem(items, 2)) != -1) {
				if (savedLevel == -1) {
					items[continueIndex] |= 0x20000;
				} else {
					items[continueIndex] &= ~0x20000;
					if (selected == 1) {
						selected = continueIndex;
					}
				}
			}
			int levelsIndex;
			if ((levelsIndex = indexOfItem(items, 50)) != -1) {
				if (unlockedLevels < 2) {
					items[levelsIndex] |= 0x90000;
				} else {
					items[levelsIndex] &= ~0x90000;
				}
			}
		}
		// Neighbouring offsets differ by an item's extra lines; for example, labels of one, two
		// and one lines give 0, 1, 1 and totalHeight 1.
		for (int i = 0; i < labelOffsets.length; i++) {
			labelOffsets[i] = 0;
		}
		totalHeight = 0;
		int[] lineBuffer = new int[40];
		menuKeys = items;
		currentItem = selected;
		itemCount = 0;
		rowCount = 0;
		// itemCount counts visible rows; rowCount counts rows that are also selectable, and it is
		// exactly what the selection loops accept, so rowCount > 0 guarantees they end.
		for (int i = 1; i <= menuKeys.length - 3; i++) {
			if ((menuKeys[i] & 0x20000) == 0) {
				itemCount++;
				if ((menuKeys[i] & 0x80000) == 0) {
					rowCount++;
					String label = getItemLabel(menuKeys[i] & 0xffff);
					labelOffsets[i] = (byte) (labelOffsets[i - 1] + (BitmapFont.wrapText(label, 0, label.length(), lineBuffer) - 1));
					totalHeight = labelOffsets[i];
				}
			}
		}
		if (rowCount > 0) {
			// Move the selection off hidden and unselectable items.
			while ((menuKeys[currentItem] & 0xa0000) != 0) {
				if (++currentItem > menuKeys.length - 3) {
					currentItem = 1;
				}
			}
		}
		// Soft key labels are the last two elements; drawSoftKeyBar reads them again every frame.
		leftSoftKey = menuKeys[menuKeys.length - 2];
		rightSoftKey = menuKeys[menuKeys.length - 1];
	}

	/**
	 * Label 40 means draw nothing. The first label argument is anchored BOTTOM|RIGHT at x 125 and
	 * the second BOTTOM|LEFT at x 3.
	 */
	private static void drawSoftKeys(Graphics graphics, int rightLabel, int leftLabel) {
		if (leftLabel != 40) {
			renderer.setPalette(0);
			renderer.drawString(graphics, getText(leftLabel), 3, 157, 36);
		}
		if (rightLabel != 40) {
			renderer.setPalette(0);
			renderer.drawString(graphics, getText(rightLabel), 125, 157, 40);
		}
	}

	/**
	 * Rows are 9 pixels apart plus one line height per extra wrapped line, centred on y 96 or on
	 * the panel. For example, seven one-line items give height 54 and top 96 - 27 - 9 = 60, so
	 * rows fall at y 69 to 123.
	 */
	private static void drawMenuItems(Graphics graphics) {
		font.lineSpacing = 4;
		int menuHeight = (itemCount - 1) * 9 + totalHeight * (font.lineSpacing + 1 + (font.metrics[0] & 0xff));
		int top = 96 - menuHeight / 2 - 9;
		if (darkMode) {
			top = panelY + panelHeight / 2 - menuHeight / 2 - 9;
		}
		int last = menuKeys.length - 3;
		int row = 1;
		for (int i = 1; i <= last; i++) {
			int item;
			if (((item = menuKeys[i]) & 0x20000) == 0) {
				int color;
				// Palette 2 marks greyed items, 3 the promotion item and 0 the rest;
				// drawSelectedItem then repaints the selection over this.
				if ((item & 0x10000) != 0) {
					color = 2;
				} else if ((item & 0xffff) == 41) {
					color = 3;
				} else {
					color = 0;
				}
				font.setPalette(color);
				int lines;
				// One-line items sit below all earlier extra lines; wrapped items are centred
				// across their own lines.
				if ((lines = labelOffsets[i] - labelOffsets[i - 1]) == 0) {
					font.drawString(graphics, getItemLabel(item & 0xffff), 64,
							top + row * 9 + labelOffsets[i] * ((font.lineSpacing + 1 + font.metrics[0]) & 0xff), 3);
				} else {
					font.drawWrapped(graphics, getItemLabel(item & 0xffff), 64,
							top + row * 9 + labelOffsets[i - 1] * ((font.lineSpacing + 1 + font.metrics[0]) & 0xff)
							+ lines * ((font.lineSpacing + 1 + font.metrics[0]) & 0xff) / 2, 3);
				}
				// The y of the promotion item, when it has no flag bits, is kept in itemWidth and
				// serves as the marker position.
				if (item == 41) {
					itemWidth = top + row * 9 + labelOffsets[i - 1] * ((font.lineSpacing + 1 + font.metrics[0]) & 0xff)
							+ lines * ((font.lineSpacing + 1 + font.metrics[0]) & 0xff) / 2;
				}
				row++;
			}
		}
	}

	/**
	 * Repeats the drawMenuItems layout for the selected item alone and repaints it in palette 1,
	 * or 2 when greyed unless it is the promotion item.
	 */
	private static void drawSelectedItem(Graphics graphics) {
		if (rowCount <= 0) {
			return;
		}
		font.lineSpacing = 4;
		int menuHeight = (itemCount - 1) * 9 + totalHeight * ((font.lineSpacing + 1 + font.metrics[0]) & 0xff);
		int top = 96 - menuHeight / 2 - 9;
		if (darkMode) {
			top = panelY + panelHeight / 2 - menuHeight / 2 - 9;
		}
		int item = menuKeys[currentItem];
		// Subtracts the hidden items before the selection so the row matches the row counter in
		// drawMenuItems.
		int row = currentItem;
		for (int i = 1; i < currentItem; i++) {
			if ((menuKeys[i] & 0x20000) != 0) {
				row--;
			}
		}
		int lines = labelOffsets[currentItem] - labelOffsets[currentItem - 1];
		int y;
		if (lines > 0) {
			y = top + row * 9 + labelOffsets[currentItem - 1] * ((font.lineSpacing + 1 + font.metrics[0]) & 0xff)
					+ lines * ((font.lineSpacing + 1 + font.metrics[0]) & 0xff) / 2;
		} else {
			y = top + row * 9 + labelOffsets[currentItem] * ((font.lineSpacing + 1 + font.metrics[0]) & 0xff);
		}
		String label = getItemLabel(item & 0xffff);
		font.layoutText(label);
		int color;
		if ((item & 0xffff) != 41 && (item & 0x10000) != 0) {
			color = 2;
		} else {
			color = 1;
		}
		font.setPalette(color);
		if (lines > 0) {
			font.drawWrapped(graphics, label, 64, y, 3);
		} else {
			font.drawString(graphics, label, 64, y, 3);
		}
		// Blinking marker next to the promotion item.
		if (menuKeys == keys && intentIndex % 8 < 4 && !promoOpened && InGamePromo.hasNewContent()) {
			font.layoutText(getText(41));
			sprites[47].drawFrame(graphics, 0, 105, itemWidth, 0);
		}
	}

	/**
	 * Item 6 reads text 6 with sound on and 7 with sound off; item 41 uses text 41, 289 or 288 for
	 * label type 2, 1 or anything else.
	 */
	private static String getItemLabel(int id) {
		if (id == 6) {
			return getText(soundEnabled ? id : id + 1);
		}
		if (id == 41) {
			int labelType;
			if ((labelType = InGamePromo.getMenuLabelType()) == 2) {
				return getText(41);
			}
			if (labelType == 1) {
				return getText(289);
			}
			return getText(288);
		}
		return getText(id);
	}

	private static void drawSoftKeyBar(Graphics graphics) {
		leftSoftKey = menuKeys[menuKeys.length - 2];
		rightSoftKey = menuKeys[menuKeys.length - 1];
		// A greyed selection turns the select label 35 into 40, so it is neither drawn nor
		// triggered by handleMenuInput.
		if ((menuKeys[currentItem] & 0x10000) != 0) {
			if (leftSoftKey == 35) {
				leftSoftKey = 40;
			}
			if (rightSoftKey == 35) {
				rightSoftKey = 40;
			}
		}
		// The clip limits drawing to the 10-pixel strip starting at y 150.
		graphics.setClip(0, 150, 128, 10);
		if (darkMode) {
			graphics.setColor(backgroundColor);
			graphics.fillRect(0, 160, 128, 0);
		} else {
			drawBackground(graphics, 0);
			sprites[44].drawFrame(graphics, 0, 64, 94, 0);
		}
		drawSoftKeys(graphics, leftSoftKey, rightSoftKey);
	}

	private static void handleMenuInput() {
		// A completed key sequence unlocks all levels.
		if ((keysPressed & cheatSequence[cheatProgress]) != 0) {
			// A matching key advances the sequence and consumes the input, so it does not also
			// move the selection. Completion unlocks levels and rebuilds the menu so the greying
			// is lifted.
			if (++cheatProgress == cheatSequence.length) {
				cheatTimeout = 20;
				cheatProgress = 0;
				unlockedLevels = 15;
				setMenu(menuKeys, currentItem);
				width = -1;
				face = -1;
			}
			cheatTimeout = 20;
			return;
		}
		// Calls without a matching key count down, and after 20 of them a partial sequence is
		// discarded.
		if (--cheatTimeout <= 0) {
			cheatTimeout = 20;
			cheatProgress = 0;
		}
		if (rowCount > 0) {
			// Up (0x404) and down (0x900) wrap at both ends and skip hidden or unselectable items.
			if ((keysPressed & 0x404) != 0) {
				do {
					if (--currentItem <= 0) {
						currentItem = menuKeys.length - 3;
					}
				} while ((menuKeys[currentItem] & 0xa0000) != 0);
			} else if ((keysPressed & 0x900) != 0) {
				do {
					if (++currentItem > menuKeys.length - 3) {
						currentItem = 1;
					}
				} while ((menuKeys[currentItem] & 0xa0000) != 0);
			}
		}
		// Soft keys pass their label ids to selectItem; fire (0x4020) selects the current item
		// unless it is greyed.
		if ((keysPressed & 0x408000) != 0) {
			if (leftSoftKey != 40) {
				selectItem(leftSoftKey);
				return;
			}
		} else if ((keysPressed & 0x810000) != 0) {
			if (rightSoftKey != 40) {
				selectItem(rightSoftKey);
				return;
			}
		} else if ((keysPressed & 0x4020) != 0 && (menuKeys[currentItem] & 0x10000) == 0 && rowCount > 0) {
			selectItem(menuKeys[currentItem]);
		}
	}

	/**
	 * Dialogs open with (title, no, yes) text ids, and the answers return here as items; for
	 * example, with 17/19/18, answer 18 starts selectedLevel and 19 pops back.
	 */
	private static void selectItem(int item) {
		if ((item & 0x10000) != 0) {
			return;
		}
		int id;
		// Level entries start at once when there is no save; otherwise the player first confirms
		// discarding it.
		if ((id = item & 0xffff) >= 51 && id <= 57) {
			selectedLevel = levelIds[id - 51];
			if (savedLevel == -1) {
				setLevel(levelIds[id - 51]);
				startLevel();
				return;
			}
			openConfirm(17, 19, 18);
			return;
		}
		switch (id) {
			case 0:
			case 36:
				openConfirm(24, 26, 25);
				return;
			case 1:
				// The overwrite prompt is skipped only when there is no save and at most one level
				// is unlocked.
				if (savedLevel == -1 && unlockedLevels < 2) {
					pushMenu();
					startNewGame();
					return;
				}
				openConfirm(14, 16, 15);
				return;
			case 2:
				pushMenu();
				// Loading uses savedLevel with resetOnLoad set; loadStep -1 and state 10 begin the
				// loading sequence.
				levelToLoad = savedLevel;
				resetOnLoad = true;
				keepOnLoad = false;
				beginLoading();
				loadStep = -1;
				setState(10);
				width = -1;
				face = -1;
				return;
			case 3:
				openMenu(backKeys);
				return;
			case 4:
				openTextScreen(1, 0, 4);
				return;
			case 5:
				openConfirm(21, 23, 22);
				return;
			case 6:
				// Sound toggles in place and the menu stays open; getItemLabel switches the text.
				if (soundEnabled = !soundEnabled) {
					playSound(7, 1);
				} else {
					stopSound();
				}
				counter = 0;
				return;
			case 8:
				openConfirm(10, 12, 11);
				return;
			case 9:
				openTextScreen(0, textPages.length, 9);
				return;
			case 11:
				{
					// On confirmed erase, the code wipes unlocks, save and progress, saves,
					// replaces the top stack entry, and enters state 24 with pendingState 13 and
					// introPending set.
					unlockedLevels = 1;
					savedLevel = -1;
					for (int i = 0; i < savedProgress.length; i++) {
						savedProgress[i] = 0;
					}
					progressCount = 0;
					saveGame(true);
					setMenuMode(10);
					popMenu();
					pushMenu();
					pendingState = 13;
					introPending = true;
					setState(24);
					face = -1;
					return;
				}
			case 12:
			case 23:
			case 34:
				// Back and these answers pop one level; the options list saves its settings before
				// closing.
				if (menuKeys == backKeys) {
					saveGame(true);
				}
				setMenuMode(2);
				popMenu();
				width = -1;
				face = -1;
				stateChanged = true;
				return;
			case 15:
				{
					unlockedLevels = 1;
					savedLevel = -1;
					for (int i = 0; i < savedProgress.length; i++) {
						savedProgress[i] = 0;
					}
					progressCount = 0;
					saveGame(true);
					startNewGame();
					return;
				}
			case 16:
			case 19:
			case 26:
			case 33:
				// The no answers of the remaining dialogs only pop back to the calling menu.
				popMenu();
				width = -1;
				face = -1;
				setMenuMode(0);
				return;
			case 18:
				setLevel(selectedLevel);
				startLevel();
				return;
			case 20:
				setMenuMode(0);
				popMenu();
				width = -1;
				face = -1;
				stateChanged = true;
				return;
			case 22:
				initialized = true;
				return;
			case 25:
				resetGame();
				setState(11);
				pushMenu();
				return;
			case 28:
				soundEnabled = true;
				saveGame(true);
				clearMenuStack();
				setState(1);
				return;
			case 29:
				soundEnabled = false;
				saveGame(true);
				clearMenuStack();
				setState(1);
				break;
			case 30:
				openConfirm(31, 33, 32);
				return;
			case 32:
				// Two pops remove the dialog and the menu that opened it; reloading keeps the
				// existing levelToLoad.
				popMenu();
				popMenu();
				resetOnLoad = true;
				keepOnLoad = false;
				beginLoading();
				loadStep = -1;
				setState(10);
				counter = 0;
				width = -1;
				face = -1;
				return;
			case 35:
				// The select soft key acts on the current item, and the recursive call checks the
				// greyed bit again.
				if (rowCount > 0) {
					selectItem(menuKeys[currentItem]);
					return;
				}
				break;
			case 41:
				{
					// Enters state 21 with sound stopped and sets promoOpened, which ends the
					// blinking marker, then saves.
					pushMenu();
					setState(21);
					stopSound();
					width = -1;
					face = -1;
					String title = getText(44);
					if (id == 41) {
						promoOpened = true;
						saveGame(true);
						int page = 0;
						if (page >= 0 && page < InGamePromo.entries.length) {
							InGamePromo.currentPage = page <= InGamePromo.entries.length ? page : 0;
							InGamePromo.title = title;
							InGamePromo.highlightColor = 16711680;
							InGamePromo.selectedIndex = -1;
							InGamePromo.scrollOffset = 0;
							InGamePromo.state = 0;
							InGamePromo.animFrame = 0;
							InGamePromo.animTimer = 0;
							InGamePromo.itemFlags = new int[10];
							InGamePromo.active = true;
							InGamePromo.font = Font.getFont(0, 0, 8);
							if (DeviceConfig.loadMode == 2) {
								new Thread(new InGamePromo()).start();
							}
						}
						InGamePromo.itemTotal = 4 + InGamePromo.baseItems + 1 + 1 + 1 + 1 + 1 + 1 + 1;
						// Make sure the promotion record store exists.
						RecordStore store = null;
						// Opening without create fails when the store is absent, so the second
						// attempt creates it; the store is closed at once and all failures are
						// ignored.
						try {
							store = RecordStore.openRecordStore("igp19", false);
						} catch (Exception e1) {
							try {
								store = RecordStore.openRecordStore("igp19", true);
							} catch (Exception e2) {}
						}
						try {
							if (store != null) {
								store.closeRecordStore();
							}
						} catch (Exception e1) {}
						InGamePromo.state = InGamePromo.loadState();
						if (InGamePromo.usesCommands) {
							((Displayable) InGamePromo.screen).setCommandListener(InGamePromo.commandListener);
						}
						return;
					}
					break;
				}
			case 50:
				// Shows level entries 1 to unlockedLevels and hides the rest; for example, with 3
				// unlocked, ids 51 to 53 appear.
				for (int i = 1; i < settingsList.length - 2; i++) {
					if (i < unlockedLevels + 1) {
						settingsList[i] &= ~0x20000;
					} else {
						settingsList[i] |= 0x20000;
					}
				}
				openMenu(settingsList);
				return;
			default:
				break;
		}
	}

	/**
	 * Saves the answer ids for the dialog state 5 and pushes the current menu so either answer can
	 * pop back to it.
	 */
	private static void openConfirm(int title, int no, int yes) {
		confirmYes = yes;
		confirmNo = no;
		confirmTitle = title;
		pushMenu();
		setState(5);
		width = -1;
		face = -1;
	}

	/**
	 * Draws nothing for a negative value, and max must be non-zero. The fill is 110*value/max
	 * capped at 110; for example, 3 of 4 gives 82 pixels.
	 */
	private static void drawProgressBar(Graphics graphics, int y, int value, int max) {
		if (value < 0) {
			return;
		}
		graphics.setColor(-16777216);
		graphics.fillRect(8, y - 1, 112, 6);
		graphics.setColor(-3004672);
		graphics.drawRect(7, y - 2, 113, 7);
		int barWidth;
		if ((barWidth = 110 * value / max) > 110) {
			barWidth = 110;
		}
		graphics.setColor(-1);
		graphics.fillRect(9, y, barWidth, 4);
	}

	static void checkLevelComplete() {
		if (levelGoal != null) {
			// Goal type 0 completes when no flagged type-102 zone overlaps the goal, no live
			// type-3 enemy remains other than params[0] 3, 21 or 4, and no type-6 pickup has a
			// non-zero params[0].
			if (levelGoal.params[2] == 0) {
				for (int i = 0; i < zoneCount; i++) {
					Entity zone;
					if ((zone = zones[i]) != null && zone.type == 102 && (zone.flags & 0x1000) != 0
							&& Entity.intersects(levelGoal.getBounds(), zone.getBounds())) {
						return;
					}
				}
				boolean enemyLeft = false;
				for (int i = 0; i < enemies.length; i++) {
					Entity enemy;
					if ((enemy = enemies[i]) != null && (enemy.flags & 0x40000) == 0 && (enemy.flags & 0x80000) == 0
							&& enemy.type == 3 && enemy.params[0] != 3 && enemy.params[0] != 21 && enemy.params[0] != 4) {
						enemyLeft = true;
						break;
					}
				}
				if (enemyLeft) {
					return;
				}
				for (int i = 0; i < pickups.length; i++) {
					Entity pickup;
					if ((pickup = pickups[i]) != null && pickup.type == 6 && pickup.params[0] != 0) {
						return;
					}
				}
				spawnBonusObjects();
				// params[5] is read before clearing the goal, and clearing it makes completion
				// fire once. A value of -1 plays animation 36 for 3000; otherwise the text shows
				// now, or is queued while a message is up.
				int nextMessage = levelGoal.params[5];
				levelGoal = null;
				if (nextMessage != -1) {
					if (messageShowing) {
						pendingMessage = nextMessage;
						return;
					}
					showText(nextMessage);
					return;
				}
				messageTimer = 3000L;
				messageEntity.setAnimation(36);
				return;
			}
			// Goal type 8 waits until the boss is absent, has type 0 or has flag 0x40000, then
			// marks the remaining enemies 21 so the type-0 test would skip them.
			if (levelGoal.params[2] == 8) {
				if (boss != null && boss.type != 0 && (boss.flags & 0x40000) == 0) {
					return;
				}
				spawnBonusObjects();
				levelGoal = null;
				messageTimer = 3000L;
				messageEntity.setAnimation(36);
				for (int i = 0; i < enemies.length; i++) {
					Entity enemy;
					if ((enemy = enemies[i]) != null && (enemy.flags & 0x40000) == 0 && (enemy.flags & 0x80000) == 0
							&& enemy.type == 3 && enemy.params[0] != 3 && enemy.params[0] != 21 && enemy.params[0] != 4) {
						enemy.params[0] = 21;
					}
				}
				showText(365);
			}
		}
	}

	/**
	 * Spawns levelGoal.params[4] objects; camera.posX carries 8 fractional bits, so left is the
	 * view's left edge in pixels.
	 */
	private static void spawnBonusObjects() {
		if (levelGoal.params[4] != 0) {
			int[] params = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			for (int n = 0; n < levelGoal.params[4]; n++) {
				int left = -(camera.posX >> 8);
				int x = left + randomInt(128);
				int y = 120 + randomInt(60);
				// x + (camera.posX >> 8) is just the random offset, so draws within 25 pixels of
				// the left edge, or with y of 180 or more, are rejected and n-- repeats them.
				if (x + (camera.posX >> 8) > 25 && y - 180 < 0) {
					for (int i = 0; i < zoneCount; i++) {
						Entity zone;
						if ((zone = zones[i]) != null && zone.type == 103 && (zone.flags & 0x1000) != 0
								&& Entity.contains(x, y, zone.getBounds())) {
							n--;
						}
					}
					// Each object gets a fresh id from Entity.nextId and action 6, and joins
					// spawnedObjects.
					Entity bonus = new Entity((byte) 4, params, 12, x, y, ++Entity.nextId);
					setAction(bonus, (byte) 6);
					addToList(bonus, spawnedObjects);
				} else {
					n--;
				}
			}
		}
	}
}
