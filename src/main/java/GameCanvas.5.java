/*
 * Runs the per-frame logic of a MIDP canvas game from shared static state: scripted intro scenes
 * with sliding letterbox bars and an optional skip, dispatch of numbered script commands, paged
 * info and help screens, camera follow modes with clamping and shake, and entry into the pause
 * state. All world positions and camera values are 8.8 fixed point, and the camera holds the
 * negated world position of the view's top-left corner over a 240 x 300 pixel screen. During an
 * intro, updateIntro steps the scene each frame through stepScene and paintIntro draws the bars.
 * endIntro then restores the full view and hands play to game mode 0. updateCamera always removes
 * last frame's shake before it follows, clamps and adds the new shake.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Repaint flags tested as nonzero: bufferDirty rebuilds the back buffer and screenDirty copies
	 * it to the screen; -1 sets every bit, while runCommand only ORs in bit 4.
	 */
	public static int screenDirty;
	public static int bufferDirty;
	public static Sprite[] sprites;
	public static Sprite font;
	public static Sprite smallFont;
	public static int frameCounter;
	public static String version = "x.x.x";
	private static String versionKey = "MIDlet-Version";
	private static String appTitle = "Chuk";
	public static GameCanvas instance;
	public static boolean paused = false;
	public static int redrawFlags = -1;
	public static long lastFrameTime = 0L;
	public static long startTime = -1L;
	public static Image backBuffer;
	public static Graphics screenGraphics;
	public static int counter;
	public static int stepCount;
	public static int currentScreen;
	public static int[] pauseMenu = {60, 30, 40, 7, 15, 0, 5, 53, 54};
	public static int menuSelection;
	public static int menuOffset;
	public static int menuCount;
	/**
	 * Index stackTop holds the current state; openInfo pushes 23, tryPause pushes 6, and
	 * paintInfo changes its drawing target when the top is 6.
	 */
	public static int[] screenStack;
	public static int stackTop;
	public static int originX;
	public static int originY;
	public static int depth;
	public static int boundLeft;
	public static int boundTop;
	public static int boundRight;
	public static int boundBottom;
	/**
	 * Objects are stored group after group, so a group starts at the sum of the sizes of all
	 * groups before it; activeGroupStart and activeGroupSize select one such range.
	 */
	public static int groupCount;
	public static short[] groupIds;
	public static byte[] groupSizes;
	public static int objectCount;
	public static boolean[] objectActive;
	public static byte[] objectFlags;
	public static Actor[] objectSlots;
	public static Actor[] objects;
	public static int activeGroupSize;
	public static int activeGroupStart;
	public static boolean skippable;
	/**
	 * When non-null, stepScene pins the camera to this actor plus anchorOffsetX and anchorOffsetY
	 * on every step.
	 */
	public static Actor anchorActor;
	public static int anchorOffsetX;
	public static int anchorOffsetY;
	public static Actor introTarget;
	/**
	 * Grows by 2 per intro frame up to 22, and also serves as the letterbox bar height in pixels.
	 */
	public static int letterboxStep;
	public static boolean skipping;
	public static int page;
	public static int pageCount;
	public static int infoMode;
	/**
	 * Title text id for each help page, indexed by page; the page whose id is 355 gets the
	 * highlight frame drawn at highlightY.
	 */
	public static final int[] helpTextIds;
	/**
	 * False during the measuring pass of drawHelp, so layoutHelpPage only adds up heights and
	 * draws nothing.
	 */
	public static boolean drawEnabled;
	public static int highlightY;
	public static Actor currentRoom;
	public static Actor cameraTarget;
	/**
	 * Selects the follow routine in updateCamera: 0 followTarget, 1 followByScreen, 3
	 * followWithOffset, and 2 a single offset step that then switches back to 0 aimed at the
	 * player.
	 */
	public static byte cameraMode;
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	public static boolean cameraFollow;
	/**
	 * Screen position in whole pixels where followTarget eases the target to; it is shifted by 8
	 * before it is compared with fixed point values.
	 */
	public static int cameraAnchorX;
	public static int cameraAnchorY;
	/**
	 * Origin of the screen cell that followByScreen last saw; a change makes the camera jump
	 * straight to its goal instead of easing.
	 */
	public static int screenCellX;
	public static int screenCellY;
	public static int gameMode;
	public static int pendingMode;
	public static int levelIndex;
	public static Actor player;
	public static Actor camera;
	public static int backgroundColor;
	public static int fadeValue;
	public static int fadeTarget;
	public static int fadeStep;
	public static int fadeX;
	public static int fadeY;
	public static int promptDelay;
	public static int letterboxOffset;
	public static int cooldown;
	/**
	 * Frames of shake left on each axis; the amplitude is the count times 128, and the sign flips
	 * with the count's parity, so the motion alternates and dies down.
	 */
	public static byte shakeX;
	public static byte shakeY;
	/**
	 * Shake offset added this frame, taken back out at the start of the next updateCamera.
	 */
	public static int shakeOffsetX;
	public static int shakeOffsetY;
	public static int viewTop;
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * Per-level flag indexed by levelIndex; only a value of -1 turns on horizontal camera clamping
	 * to the map.
	 */
	public static final int[] levelScrollModes;
	public static int mapWidth;
	public static int mapHeight;
	public static Actor[] actors;
	public static int actorCount;
	public static Actor[] items;
	public static int itemCount;
	public static int effectCount;
	public static Actor[] effects;
	public static int keyState;

	// Steps every object of the active group; true once all of them are done
	private static boolean stepScene()
	{
		syncScene();
		boolean done = true;
		// Uses &= rather than &&, so every active object is still updated after one reports it is
		// not finished.
		for (int i = 0; i < activeGroupSize; i++)
		{
			if (objectActive[activeGroupStart + i])
			{
				done &= updateObject(activeGroupStart + i);
			}
		}
		if (anchorActor != null)
		{
			camera.x = -anchorActor.x - anchorOffsetX;
			camera.y = -anchorActor.y - anchorOffsetY;
		}
		// Actors advance on every step, including each pass of the skip loop in updateIntro.
		for (int i = 0; i < actorCount; i++)
		{
			actors[i].update();
		}
		return done;
	}

	/**
	 * An object whose updateObject returns true has finished; flag bit 2 restarts it through
	 * activateObject(i, true), otherwise it is deactivated. The && keeps inactive objects from
	 * being updated at all.
	 */
	private static void updateObjects()
	{
		for (int i = 0; i < objectCount; i++)
		{
			if (objectActive[i] && updateObject(i))
			{
				if ((objectFlags[i] & 2) != 0)
				{
					activateObject(i, true);
				}
				else
				{
					deactivateObject(i);
				}
			}
		}
	}

	private static void drawObjects(Graphics graphics)
	{
		for (int i = 0; i < objectCount; i++)
		{
			Actor object;
			// Slots up to objectCount may be null and are skipped.
			if ((object = objects[i]) != null)
			{
				object.draw(graphics);
			}
		}
	}

	private static void updateIntro()
	{
		skipping = false;
		if (skippable && (keyState & 1) != 0)
		{
			skipping = true;
			// Runs the whole script at once without drawing until every active object reports
			// done; the script is then completed, the intro closed, and phase 5 set.
			while (!stepScene())
			{
			}
			completeScript();
			endIntro();
			skipping = false;
			setPhase(5);
			return;
		}
		// letterbox bars slide in
		if (letterboxStep < 22)
		{
			// From 0, eleven frames bring the step to 22, giving viewTop 22 and viewHeight 256,
			// while the camera rises 2 pixels (512) a frame.
			letterboxStep += 2;
			letterboxOffset += 12;
			viewTop = 0 + letterboxStep;
			if (viewTop < 0)
			{
				viewTop = 0;
			}
			viewHeight = 300 - 2 * letterboxStep;
			camera.y -= 512;
		}
		// Reaching the end of the script does not close the intro here; endIntro is only called
		// from the skip path.
		if (stepScene())
		{
			completeScript();
		}
	}

	private static void drawWorld(Graphics graphics)
	{
		drawScene(graphics);
		postDraw();
	}

	private static void paintIntro(Graphics graphics)
	{
		drawBackground(graphics);
		// The bars above and below the view band are filled with the background colour, and the
		// world is clipped to the band between them.
		graphics.setClip(0, 0, 240, 300);
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, 240, viewTop);
		graphics.fillRect(0, viewTop + viewHeight, 240, 300 - viewTop - viewHeight);
		graphics.setClip(0, viewTop, 240, viewHeight);
		drawWorld(graphics);
		graphics.setClip(0, 0, 240, 300);
		// The skip prompt is only shown once promptDelay has run out, and it sits at a fixed 264
		// pixels below the top of the view.
		if (skippable && promptDelay <= 0)
		{
			graphics.setClip(0, 0, 240, 300);
			smallFont.setPalette(0);
			smallFont.drawText(graphics, getText(76), 120, viewTop + 264, 17);
		}
	}

	/**
	 * Negative commands change level, pause, restart or reset; 35 switches object groups; 110 to
	 * 113 start fades; 121 and 122 mark bit 4 of screenDirty; 200 ends the game with a message.
	 * Commands 10, 15, 16 and 120 do nothing.
	 */
	private static void runCommand(int command, int arg1, int arg2)
	{
		switch (command)
		{
		case -6:
			// Both arguments are cut to bytes, so only their low 8 bits select the level and the
			// entry point.
			loadLevel((byte) arg1);
			setEntryPoint((byte) arg2);
			return;
		case -4:
			openPauseMenu(false);
			return;
		case -3:
			restartLevel();
			return;
		case -1:
			resetGame(false, false, 0, true);
			return;
		case 10:
			return;
		case 15:
			return;
		case 16:
			return;
		case 35:
			// switch the active object group to the one with id arg1
			for (int i = 0; i < activeGroupSize; i++)
			{
				// The old group is deactivated before the new one is found, so if no id matches,
				// nothing is left active while start and size keep their old values.
				deactivateObject(activeGroupStart + i);
			}
			for (int group = 0; group < groupCount; group++)
			{
				if (groupIds[group] == arg1)
				{
					// Prefix sum of the earlier group sizes: with sizes {3, 5, 2} and a match at
					// index 2, start is 8 and size is 2. The loop does not stop at a match, so
					// with duplicate ids every match is activated and the last one becomes the
					// active group.
					int start = 0;
					for (int i = 0; i < group; i++)
					{
						start += groupSizes[i];
					}
					activeGroupStart = start;
					activeGroupSize = groupSizes[group];
					for (int i = 0; i < activeGroupSize; i++)
					{
						activateObject(activeGroupStart + i, false);
					}
				}
			}
			break;
		case 110:
			fadeValue = 0;
			fadeTarget = 4194304;
			fadeStep = 262144;
			return;
		case 111:
			// Same as 110 but with twice the step.
			fadeValue = 0;
			fadeTarget = 4194304;
			fadeStep = 524288;
			return;
		case 112:
			fadeValue = 0;
			fadeTarget = 0;
			fadeStep = 0;
			fadeX = -1;
			fadeY = -1;
			return;
		case 113:
			fadeValue = 0;
			fadeTarget = 4194304;
			fadeStep = 262144;
			// The fade centre is given in pixels and stored as 8.8; command 112 marks it unset
			// with -1.
			fadeX = arg1 << 8;
			fadeY = arg2 << 8;
			return;
		case 120:
			return;
		case 121:
			screenDirty |= 4;
			return;
		case 122:
			screenDirty |= 4;
			break;
		case 200:
			endGame();
			showMessage(getText(73), 20);
			return;
		default:
			break;
		}
	}

	private static void endIntro()
	{
		syncScene();
		// Puts back the full 300 pixel view, forces a full repaint, and hands the camera to
		// introTarget centred at once before play resumes in mode 0.
		letterboxStep = 0;
		letterboxOffset = 0;
		viewTop = 0;
		viewHeight = 300;
		camera.y -= 5632;
		screenDirty = -1;
		cameraTarget = introTarget;
		centerOn(introTarget);
		setGameMode(0);
	}

	private static void paintLetterboxed(Graphics graphics)
	{
		drawBackground(graphics);
		graphics.setClip(0, 0, 240, 300);
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, 240, viewTop);
		graphics.fillRect(0, viewTop + viewHeight, 240, 300 - viewTop - viewHeight);
		graphics.setClip(0, viewTop, 240, viewHeight);
		drawScene(graphics);
		postDraw();
	}

	/**
	 * Checks actors, then items, then effects, and only the first entry with a matching id gets
	 * the command; item entries are used without a null check, so the first itemCount of them must
	 * exist.
	 */
	private static void sendToActor(int id, int arg1, int arg2, int arg3)
	{
		for (int i = 0; i < actorCount; i++)
		{
			if (actors[i] != null && actors[i].id == id)
			{
				actors[i].applyCommand(arg1, arg2, arg3);
				return;
			}
		}
		for (int i = 0; i < itemCount; i++)
		{
			if (items[i].id == id)
			{
				items[i].applyCommand(arg1, arg2, arg3);
				return;
			}
		}
		for (int i = 0; i < effectCount; i++)
		{
			if (effects[i] != null && effects[i].id == id)
			{
				effects[i].applyCommand(arg1, arg2, arg3);
				return;
			}
		}
		for (int i = 0; i < Actor.storedIdCount; i++)
		{
			if (Actor.storedIds[i] == id)
			{
				return;
			}
		}
	}

	// Positions are 8.8 fixed point; range is in pixels
	private static boolean isNear(int x1, int y1, int x2, int y2, int range)
	{
		// Each axis is checked on its own with a strict bound, so the area is a square: with range
		// 10 the limit is 2560, and a gap of 2559 counts as near while 2560 does not.
		if (Math.abs(x1 - x2) < range << 8 && Math.abs(y1 - y2) < range << 8)
		{
			return true;
		}
		return false;
	}

	public static boolean actorsNear(Actor first, Actor second, int range)
	{
		return isNear(first.x, first.y, second.x, second.y, range);
	}

	/**
	 * For mode 1 the pages argument is replaced by a count taken from text entries 437 to 523: one
	 * page plus one for each separator line, so two separators give three pages.
	 */
	private static void openInfo(int mode, int pages, int unused)
	{
		clearKeys();
		screenDirty = -1;
		bufferDirty = -1;
		pushState(23);
		page = 0;
		pageCount = pages;
		infoMode = mode;
		if (mode == 1)
		{
			// each single '*' line starts a new page
			pageCount = 1;
			for (int i = 0; i < 87; i++)
			{
				byte[] line;
				if ((line = getText(437 + i)) != null && line.length == 1 && line[0] == 42)
				{
					pageCount++;
				}
			}
		}
	}

	private static void updateInfo()
	{
		// Back and forward keys wrap around the pages, and the close keys pop the state pushed by
		// openInfo. Each of them marks both layers for repainting.
		if ((keyState & 0x1010) != 0)
		{
			screenDirty = -1;
			bufferDirty = -1;
			page--;
			if (page < 0)
			{
				page = pageCount - 1;
			}
		}
		if ((keyState & 0x2040) != 0)
		{
			screenDirty = -1;
			bufferDirty = -1;
			page++;
			if (page >= pageCount)
			{
				page = 0;
			}
		}
		if ((keyState & 0x408000) != 0)
		{
			screenDirty = -1;
			bufferDirty = -1;
			popState();
		}
		// Help mode repaints the screen every frame so that the highlight frame, drawn only during
		// a screen pass, stays visible.
		if (infoMode == 0)
		{
			screenDirty = -1;
		}
	}

	private static void paintInfo(Graphics graphics)
	{
		if (bufferDirty != 0)
		{
			Graphics previous = screenGraphics;
			// When the top state is 6, the page is drawn straight into the given graphics and the
			// back buffer copy is skipped; the saved target is put back afterwards.
			if (screenStack[stackTop] == 6)
			{
				screenGraphics = graphics;
			}
			bufferDirty = 0;
			prepareBuffer();
			drawPanel(screenGraphics, 68, 31, -3004672, -181746, 16777215);
			font.setPalette(0);
			font.drawText(screenGraphics, getText(infoMode == 0 ? 15 : 4), 120, 84, 3);
			drawPanel(screenGraphics, 100, 185, -847151431, -843467302, 16777215);
			drawSoftkeys(screenGraphics, 53, 60);
			font.lineSpacing = 2;
			font.setPalette(0);
			switch (infoMode)
			{
			case 0:
				drawHelp();
				break;
			case 1:
			{
				font.lineSpacing = 3;
				int first = 0;
				int shown = 0;
				int separators = 0;
				if (page != 0)
				{
					for (int i = 0; i < 87; i++)
					{
						byte[] line;
						if ((line = getText(437 + i)) != null && line.length == 1 && line[0] == 42)
						{
							separators++;
							if (separators == page)
							{
								first = i + 1;
								break;
							}
						}
					}
				}
				int end = 87;
				for (int i = first + 1; i < 87; i++)
				{
					byte[] line;
					if ((line = getText(437 + i)) != null && line.length == 1 && line[0] == 42)
					{
						end = i;
						break;
					}
				}
				String text = "";
				byte[] bytes = "".getBytes();
				for (int i = first; i < end; i++)
				{
					byte[] line = append(bytes, getText(437 + i));
					version = version == null ? "1.0.0" : version;
					// The version string is added after the line at absolute index 2, which only
					// appears on the first page.
					if (i == 2)
					{
						line = appendString(line, version);
					}
					if (i != end - 1)
					{
						line = appendString(line, "\n");
					}
					// two trailing control bytes
					bytes = appendString(line, "  ");
					// The two placeholder spaces are overwritten in place, so every line in the
					// buffer ends with these two bytes.
					bytes[bytes.length - 2] = 1;
					bytes[bytes.length - 1] = 15;
				}
				short[] lines = font.wrapText(bytes, 210);
				font.drawWrappedText(bytes, lines, 120, 200, 0, -1, 3);
				break;
			}
			default:
				break;
			}
			sprites[8].drawFrame(screenGraphics, 15, 10, 200, 0);
			sprites[8].drawFrame(screenGraphics, 14, 230, 200, 0);
			if (screenStack[stackTop] == 6)
			{
				screenGraphics = previous;
			}
		}
		if (screenDirty != 0)
		{
			screenDirty = 0;
			if (screenStack[stackTop] != 6)
			{
				graphics.drawImage(backBuffer, 0, 0, 20);
			}
			// highlightY comes from layoutHelpPage case 5, so the frame is drawn only on the page
			// whose title id is 355.
			if (infoMode == 0 && helpTextIds[page] == 355)
			{
				sprites[10].drawFramePart(graphics, 19, 0, 120, highlightY, 0);
			}
		}
	}

	// Returns the height of the wrapped text; draws it only when drawing is enabled
	private static int drawParagraph(int textId, int y)
	{
		byte[] text = getText(textId);
		short[] lines = font.wrapText(text, 210);
		if (drawEnabled)
		{
			font.drawWrappedText(text, lines, 120, y, 0, -1, 17);
		}
		// lines[0] holds the wrapped line count; for 3 lines, with a line height of 12 and spacing
		// 2, the height is 3*12 + 2*2 = 40.
		return lines[0] * font.getLineHeight() + (lines[0] - 1) * font.lineSpacing;
	}

	/**
	 * Lays out one help page from y and returns the y below its last paragraph. Each icon row
	 * takes 11 pixels before its text, and paragraphs are separated by 12 pixels; drawing happens
	 * only when drawEnabled is set.
	 */
	private static int layoutHelpPage(int y)
	{
		switch (page)
		{
		case 0:
		{
			if (drawEnabled)
			{
				sprites[10].drawFrameToTarget(30, 75, y, 0);
				sprites[10].drawFrameToTarget(31, 105, y, 0);
				sprites[10].drawFrameToTarget(32, 135, y, 0);
				sprites[10].drawFrameToTarget(33, 165, y, 0);
			}
			y += 11;
			int y2 = y + drawParagraph(335, y);
			y2 += 12;
			if (drawEnabled)
			{
				sprites[10].drawFrameToTarget(65, 75, y2, 0);
				sprites[10].drawFrameToTarget(66, 105, y2, 0);
				sprites[10].drawFrameToTarget(67, 135, y2, 0);
				sprites[10].drawFrameToTarget(68, 165, y2, 0);
			}
			y2 += 11;
			int y3 = y2 + drawParagraph(336, y2);
			y3 += 12;
			if (drawEnabled)
			{
				sprites[10].drawFrameToTarget(34, 120, y3, 0);
			}
			y3 += 11;
			int y4 = y3 + drawParagraph(337, y3);
			y4 += 12;
			if (drawEnabled)
			{
				sprites[10].drawFrameToTarget(69, 120, y4, 0);
			}
			y4 += 11;
			y = y4 + drawParagraph(338, y4);
			break;
		}
		case 1:
		{
			int y2 = y + drawParagraph(340, y);
			y2 += 12;
			// The height of paragraph 341 is not added; the icon row at y2 + 6 shares its space,
			// and only 12 pixels are stepped before paragraph 342.
			drawParagraph(341, y2);
			if (drawEnabled)
			{
				sprites[10].drawFrameToTarget(32, 60, y2 + 6, 0);
				sprites[10].drawFrameToTarget(32, 90, y2 + 6, 0);
				sprites[10].drawFrameToTarget(33, 150, y2 + 6, 0);
				sprites[10].drawFrameToTarget(33, 180, y2 + 6, 0);
			}
			y2 += 12;
			y = y2 + drawParagraph(342, y2);
			break;
		}
		case 2:
		{
			int y2 = y + drawParagraph(348, y);
			y2 += 12;
			y = y2 + drawParagraph(349, y2);
			break;
		}
		case 3:
		{
			if (drawEnabled)
			{
				sprites[11].drawFrameToTarget(8, 120, y, 0);
			}
			y += 11;
			int y2 = y + drawParagraph(351, y);
			y2 += 24;
			if (drawEnabled)
			{
				sprites[11].drawFrameToTarget(0, 120, y2, 0);
			}
			y2 += 11;
			y = y2 + drawParagraph(352, y2);
			break;
		}
		case 4:
			if (drawEnabled)
			{
				sprites[10].drawFrameToTarget(69, 120, y, 0);
			}
			y += 11;
			y += drawParagraph(354, y);
			break;
		case 5:
			y += 22;
			// Records the row for the highlight frame that paintInfo draws over this page.
			highlightY = y;
			y += 11;
			y += drawParagraph(356, y);
			break;
		default:
			break;
		}
		return y;
	}

	private static void drawHelp()
	{
		font.lineSpacing = 2;
		font.setPalette(0);
		Sprite.setTarget(screenGraphics);
		font.drawTextToTarget(getText(helpTextIds[page]), 120, 106, 17);
		// measure the page first, then draw it centred
		drawEnabled = false;
		int height = layoutHelpPage(0);
		drawEnabled = true;
		// A page 120 pixels tall starts at 200 - 60 + 10 = 150 and ends at 270.
		layoutHelpPage(200 - height / 2 + 10);
	}

	// Coordinates are 8.8 fixed point: 30720 = 120 px, 38400 = 150 px, 5632 = 22 px
	private static void followTarget()
	{
		if (cameraTarget == null)
		{
			return;
		}
		if (!cameraFollow)
		{
			return;
		}
		// Current screen position of the target; 5632 moves the vertical reference down 22 pixels.
		int screenX = 30720 - (camera.x + cameraTarget.x);
		int screenY = 38400 - (camera.y + cameraTarget.y) + 5632;
		int push = 0;
		if (cameraTarget.type == 2 && player.linked != null && player.linked.type == 12 && player.linked.params[0] == 2)
		{
			push = player.linked.params[5];
		}
		if (screenX < cameraAnchorX << 8)
		{
			// The target moves 8 pixels (plus push) toward the anchor each frame without passing
			// it, unless blockDirection holds that way and push is zero. From 100 with the anchor
			// at 120 it goes 108, 116, then 120.
			if ((Actor.blockDirection != 2 || push != 0) && (screenX += 8 + push << 8) > cameraAnchorX << 8)
			{
				screenX = cameraAnchorX << 8;
			}
		}
		else if (screenX > cameraAnchorX << 8 && (Actor.blockDirection != 3 || push != 0) && (screenX -= 8 - push << 8) < cameraAnchorX << 8)
		{
			screenX = cameraAnchorX << 8;
		}
		if (screenY < cameraAnchorY << 8)
		{
			// Vertical easing is 8 pixels (2048) a frame and is blocked only by blockDirection,
			// with no push term.
			if (Actor.blockDirection != 0 && (screenY += 2048) > cameraAnchorY << 8)
			{
				screenY = cameraAnchorY << 8;
			}
		}
		else if (screenY > cameraAnchorY << 8 && Actor.blockDirection != 1 && (screenY -= 2048) < cameraAnchorY << 8)
		{
			screenY = cameraAnchorY << 8;
		}
		int wantedX = -cameraTarget.x + 30720 - screenX;
		if (cameraTarget == Actor.regionActor)
		{
			int region = Actor.regionOwner.params[3];
			int[] bounds = {Actor.regionLeft[region], Actor.regionTop[region], Actor.regionRight[region], Actor.regionBottom[region]};
			// Here -wantedX is the view's left edge and 61440 is the view's width. A move is
			// refused when it would put the left edge before bounds[0] while moving left, or the
			// right edge past bounds[2] while moving right; the camera then snaps to the right
			// edge if it is beyond it.
			if (-wantedX < bounds[0] && wantedX >= camera.x || -wantedX + 61440 > bounds[2] && wantedX <= camera.x)
			{
				if (-wantedX + 61440 >= bounds[2])
				{
					camera.x = 61440 - bounds[2];
				}
			}
			else
			{
				camera.x = wantedX;
			}
		}
		else if (currentRoom != null)
		{
			int[] bounds = currentRoom.getBounds();
			if (-wantedX < bounds[0] && wantedX >= camera.x || -wantedX + 61440 > bounds[2] && wantedX <= camera.x)
			{
				if (-wantedX + 61440 >= bounds[2])
				{
					camera.x = 61440 - bounds[2];
				}
				else if (-wantedX <= bounds[0] && wantedX > camera.x && currentRoom != null && currentRoom.params[2] == 7)
				{
					camera.x = -bounds[0];
				}
			}
			else
			{
				camera.x = wantedX;
			}
		}
		else if (camera.x > wantedX)
		{
			camera.x = wantedX;
		}
		camera.y = -cameraTarget.y + 38400 - screenY + 5632;
	}

	// Follows the target within screen-sized cells (264 x 220 px)
	private static void followByScreen()
	{
		if (cameraTarget == null)
		{
			return;
		}
		// The goal places the target at 120 by 172 pixels on screen. The cell is worked out from a
		// point 44 pixels above the target, in cells of 67584 by 56320.
		int goalX = -cameraTarget.x + 30720;
		int baseY = -cameraTarget.y + 38400;
		int goalY = baseY + 5632;
		int refX = -camera.x;
		int refY = -camera.y;
		if (cameraTarget != null)
		{
			refX = cameraTarget.x - 0;
			refY = cameraTarget.y - 11264;
		}
		int cellX = refX / 67584 * 67584;
		int cellY = refY / 56320 * 56320;
		if (screenCellX != cellX || screenCellY != cellY)
		{
			screenCellX = cellX;
			screenCellY = cellY;
			camera.x = goalX;
			camera.y = goalY;
		}
		// Eases 1/8 of the way to the goal per frame (1/4 in the faster mode): from -8000 toward
		// 0, the next value is (7*-8000)>>3 = -7000.
		if (Actor.speedMode == 0)
		{
			camera.x = 7 * camera.x + goalX >> 3;
			camera.y = 7 * camera.y + goalY >> 3;
		}
		else
		{
			camera.x = 3 * camera.x + goalX >> 2;
			camera.y = 3 * camera.y + goalY >> 2;
		}
		// Keeps the 240 pixel view inside the 264 pixel wide cell; the vertical position is not
		// clamped.
		if (-camera.x < cellX)
		{
			camera.x = -cellX;
		}
		if (-camera.x + 61440 > cellX + 67584)
		{
			camera.x = -cellX - 67584 + 61440;
		}
	}

	private static void followWithOffset()
	{
		int goalX;
		int goalY;
		if (cameraTarget == null)
		{
			// With no target, the goal puts world point (cameraOffsetX, cameraOffsetY) at screen
			// point 120 by 150.
			goalX = -cameraOffsetX + 120 << 8;
			goalY = -cameraOffsetY + 150 << 8;
		}
		else
		{
			int baseX = -cameraTarget.x + 30720;
			int baseY = -cameraTarget.y + 38400;
			goalX = baseX - (cameraOffsetX << 8);
			goalY = baseY - (cameraOffsetY << 8);
		}
		// Moves halfway each frame: from 0 toward 4096 it goes 2048, 3072, 3584 and so on.
		camera.x = goalX + camera.x >> 1;
		camera.y = goalY + camera.y >> 1;
	}

	private static void updateCamera()
	{
		// undo last frame's shake offset
		camera.x -= shakeOffsetX;
		shakeOffsetX = 0;
		camera.y -= shakeOffsetY;
		shakeOffsetY = 0;
		// Modes 110 and 111 skip following and clamping but still apply shake below.
		if (gameMode != 110 && gameMode != 111)
		{
			switch (cameraMode)
			{
			case 0:
				followTarget();
				break;
			case 1:
				followByScreen();
				break;
			case 2:
				cameraMode = 0;
				followWithOffset();
				cameraTarget = player;
				break;
			case 3:
				followWithOffset();
				break;
			default:
				break;
			}
			if (cooldown > 0)
			{
				cooldown--;
			}
			// Maps are in 22 pixel tiles: 30 tiles with a 240 pixel view give 660 - 240 = 420
			// pixels, so minX is -107520. Horizontal clamping depends on the level's scroll mode,
			// and vertical clamping always applies.
			int minX = -(mapWidth * 22 - viewWidth << 8);
			int minY = -(mapHeight * 22 - viewHeight << 8);
			if (levelScrollModes[levelIndex] == -1)
			{
				if (camera.x > 0)
				{
					camera.x = 0;
				}
				if (camera.x < minX)
				{
					camera.x = minX;
				}
			}
			if (camera.y > 0)
			{
				camera.y = 0;
			}
			if (camera.y < minY)
			{
				camera.y = minY;
			}
			// Shake is added after clamping, so it can briefly push the view past the map edge.
			// From 4 the offsets are +512, -384, +256, -128, and then none.
			if (shakeX > 0)
			{
				int right = shakeX << 7;
				int left = -(shakeX << 7);
				camera.x += shakeX % 2 == 0 ? right : left;
				shakeOffsetX = shakeX % 2 == 0 ? right : left;
				shakeX--;
			}
			if (shakeY > 0)
			{
				int down = shakeY << 7;
				int up = -(shakeY << 7);
				camera.y += shakeY % 2 == 0 ? down : up;
				shakeOffsetY = shakeY % 2 == 0 ? down : up;
				shakeY--;
			}
			return;
		}
		if (shakeX > 0)
		{
			camera.x += shakeX % 2 == 0 ? shakeX << 7 : -(shakeX << 7);
			shakeOffsetX = shakeX % 2 == 0 ? shakeX << 7 : -(shakeX << 7);
			shakeX--;
		}
		if (shakeY > 0)
		{
			camera.y += shakeY % 2 == 0 ? shakeY << 7 : -(shakeY << 7);
			shakeOffsetY = shakeY % 2 == 0 ? shakeY << 7 : -(shakeY << 7);
			shakeY--;
		}
	}

	private static void centerOn(Actor actor)
	{
		camera.x = -actor.x + 30720;
		// 44032 is 172 pixels, the same 150 + 22 pixel vertical reference that followTarget and
		// followByScreen use.
		camera.y = -actor.y + 44032;
	}

	private static void setGameMode(int mode)
	{
		gameMode = mode;
	}

	private static void setPendingMode(int mode)
	{
		pendingMode = mode;
	}

	/**
	 * Pausing is allowed only in game state 4, in game mode 0, once promptDelay has run out.
	 */
	private static boolean canPause()
	{
		if (currentScreen != 4)
		{
			return false;
		}
		if (gameMode != 110 && gameMode != 111 && gameMode != 11)
		{
			if (gameMode == 0 && promptDelay <= 0)
			{
				return true;
			}
			return false;
		}
		return false;
	}

	private static boolean tryPause()
	{
		if (!canPause())
		{
			return false;
		}
		// Sound is paused and the state stored before the keys are cleared and the pause key
		// layout installed; state 6 is pushed last, and that is what paintInfo checks for.
		pauseSound();
		storeState();
		clearKeys();
		setKeyLayout(pauseMenu, 1);
		pushState(6);
		return true;
	}
}
