/*
 * Defines a Canvas that also implements Runnable and keeps all of its game state in static fields,
 * so the single instance and the static methods share one world. loadLevel rebuilds that world
 * from the record bytes in levelData2. It turns each record into a sprite, a draw entry or a
 * rectangle slot, and may then overlay state saved in extraData. A second pass resolves references
 * between sprites, which needs every record loaded first. Finally it buckets the draw entries into
 * a grid of 48-pixel cells, stored in cellStarts and cellItems.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so anything loadLevel resets or fills is visible to all other code at
 * once, and a second load replaces the previous level entirely.
 */
public final class FontStyle extends Canvas implements Runnable {
	private static byte[][] frameData = new byte[10][];
	private static int x;
	static BitmapFont[] sprites;
	public static BitmapFont companionSprite;
	private static int scrollOffset;
	private static boolean paused2;
	private static String versionString = "x.x.x";
	private static FontStyle instance;
	private static boolean paused3;
	private static long frameStart;
	static int frameDelta = 0;
	private static long elapsed = 0L;
	private static Graphics offscreenGraphics;
	private static int[] keyCodeTable = { 40, 1, 131074, 50, 41, 3, 9, 4, 5, 40, 35 };
	private static int[] keyCodeList = { 40, 51, 52, 53, 54, 55, 56, 34, 35 };
	private static int[] gameKeyCodes = { 40, 20, 30, 6, 9, 0, 5, 34, 35 };
	private static int[] activeKeyCodes;
	private static byte gameState2 = 0;
	private static boolean dirty;
	static int lastKey2 = -1;
	private static int[] slotIndices;
	private static byte[] dataBytes;
	private static int[] workValues;
	private static int[] tempValues;
	private static Sprite spareSprite;
	private static short[] shortBuffer = new short[128];
	private static Sprite selectedSprite;
	static long timestamp;
	static Sprite cameraFocus;
	static byte cameraMode;
	static boolean aiming;
	static int aimX;
	static int aimY;
	static int stageIndex;
	static int detailLevel;
	private static Sprite player;
	private static Sprite markerSprite;
	static boolean secondaryFlag;
	static boolean tertiaryFlag;
	static int currentIndex;
	static final int[] ammoCapacities;
	/**
	 * Record stream parsed by loadLevel; every multi-byte value in it is a 16-bit little-endian
	 * short, low byte first.
	 */
	private static byte[] levelData2;
	static int mapWidth;
	static int mapHeight;
	private static boolean hasPatches;
	private static boolean cheatEnabled;
	private static boolean inventoryOpen;
	/**
	 * Reset per load, then incremented once per type 3 record and by values[18] of each type 7
	 * sprite.
	 */
	private static int inputBuffer;
	/**
	 * Largest value of rawX plus offsetX2 seen across all records of the current load.
	 */
	private static int inputLength;
	/**
	 * Added to every record's rawX; loadLevel sets it to 0 before parsing, so within a load frameX
	 * equals rawX.
	 */
	static int offsetX2;
	static Sprite[] projectiles;
	static Sprite[] bulletSprites;
	static Sprite[] itemSprites;
	static Sprite[] projectileSprites;
	static Sprite[] doors;
	static Sprite[] platformSprites;
	static Sprite[] decorSprites;
	static Sprite focusedSprite;
	static Sprite[] activeSprites;
	static int activeCount2;
	static Sprite[] extraSprites;
	static int extraSpriteCount;
	private static int decorationCount;
	private static Sprite[] eventSprites;
	static Sprite[] spriteRegistry;
	/**
	 * Number of used entries in the parallel arrays animFrames, animDurations, animFlags, offsetX,
	 * offsetY and animDone, which share one index and hold at most 200 entries.
	 */
	private static int drawCount;
	private static int extraCount;
	/**
	 * Per draw entry: a non-negative value indexes sprites; -1 means animDurations holds an index
	 * into animSprites instead of a duration.
	 */
	private static byte[] animFrames;
	private static short[] animDurations;
	private static byte[] animFlags;
	private static short[] offsetX;
	private static short[] offsetY;
	private static boolean[] animDone;
	private static Sprite[] animSprites;
	/**
	 * Flattened grid index: the draw entries of cell c are cellItems[cellStarts[c]] up to
	 * cellItems[cellStarts[c + 1] - 1].
	 */
	private static short[] cellItems;
	private static short[] cellStarts;
	private static int[] channelVolumes;
	/**
	 * Set to -1 at the end of each load so no cell counts as cached for the new grid.
	 */
	private static int cacheCol;
	private static int cacheRow;
	private static int gridCols;
	private static int gridRows;
	/**
	 * Saved sprite state applied by loadLevel only while cheatEnabled is set; each record is a
	 * 16-bit id, a kind byte, then as many bytes as readState consumes.
	 */
	private static byte[] extraData;
	static short bonus;
	static short combo;
	private static short checkpoint;
	private static short logoY;

	/**
	 * Expects levelData2, mapWidth, mapHeight and the pool arrays to be set up before the call. It
	 * clears all sprites and counters, then parses records. Cross-references are resolved only
	 * after every record exists, because an id can point to a later record, and the grid is built
	 * last from the finished draw entries.
	 */
	private static void loadLevel(boolean keepCamera, boolean keepFocus, int levelIndex, boolean keepState) {
		int pos = 0;
		inputBuffer = 0;
		int[] values = new int[22];
		int[] params = new int[60];
		clearAllSprites();
		inputLength = 0;
		offsetX2 = 0;
		Sprite.slot = 0;
		// Each record: field count, type, id, x, y, fields, then a count of parameter triples
		while (pos < levelData2.length) {
			// Counts 16-bit words after itself, excluding the parameter block: type, rawX, srcX
			// and srcY take four, so a count of 7 leaves 3 field values. A count above 26 would
			// overrun values.
			int count = levelData2[pos++] & 255;
			// Little-endian read: bytes 0x34 then 0x12 give 0x1234; the same pattern is used for
			// every short below.
			short type = (short) ((levelData2[pos++] & 255) + ((levelData2[pos++] & 255) << 8));
			short rawX;
			rawX = (short) ((levelData2[pos++] & 255) + ((levelData2[pos++] & 255) << 8));
			// Passed as the last constructor argument, the same position where generated sprites
			// get ++Sprite.nextId.
			short frameX = (short) ((rawX) + offsetX2);
			short srcX = (short) ((levelData2[pos++] & 255) + ((levelData2[pos++] & 255) << 8));
			short srcY = (short) ((levelData2[pos++] & 255) + ((levelData2[pos++] & 255) << 8));
			if (inputLength < frameX) {
				inputLength = frameX;
			}
			short spawnX = (short) (srcX);
			int i4;
			for (i4 = 0; i4 < count - 4; i4++) {
				values[i4] = (short) ((levelData2[pos++] & 255) + ((levelData2[pos++] & 255) << 8));
			}
			// values is reused for every record, so the tail is zeroed to keep fields from leaking
			// into a shorter record.
			while (i4 < 22) {
				values[i4++] = 0;
			}
			// The parameter triples must be consumed even when unused so pos stays aligned with
			// the next record; at most 20 triples fit in params.
			short paramCount = (short) ((levelData2[pos++] & 255) + ((levelData2[pos++] & 255) << 8));
			for (int p = 0; p < paramCount * 3; p++) {
				params[p] = (short) ((levelData2[pos++] & 255) + ((levelData2[pos++] & 255) << 8));
			}
			// The record type is not always the sprite kind: for example record 9 builds kind 8,
			// record 7 builds kind 6 and record 17 builds kind 18.
			switch (type) {
			case 0:
				// A plain draw entry is added only when values[2] is non-negative, and is dropped
				// silently once 200 entries exist.
				if (values[2] >= 0) {
					int v0 = values[0];
					int v1 = values[1];
					int v2 = values[2];
					short s8 = srcY;
					short s9 = (short) (spawnX);
					int i8 = v2;
					int i9 = v1;
					int i10 = v0;
					if (drawCount != 200) {
						animFrames[drawCount] = (byte) i9;
						animDurations[drawCount] = (short) i8;
						offsetX[drawCount] = (short) s9;
						offsetY[drawCount] = (short) s8;
						animFlags[drawCount] = (byte) i10;
						drawCount++;
					}
				}
				break;
			case 17:
				Sprite sprite18 = new Sprite((byte) 18, values, values[0], (short) (spawnX), srcY, frameX);
				addSortedSprite(sprite18, (byte) 6);
				break;
			case 11:
				Sprite sprite11 = new Sprite((byte) 11, values, -1, (short) (spawnX), srcY, frameX);
				// Beyond 20 event sprites further records of this type are dropped, though the
				// sprite was already constructed.
				if (decorationCount != 20) {
					eventSprites[decorationCount] = sprite11;
					decorationCount++;
				}
				break;
			case 4:
				Sprite sprite4 = new Sprite((byte) 4, values, 12, (short) (spawnX), srcY, frameX);
				addSortedSprite(sprite4, (byte) 6);
				addToPool(sprite4, doors);
				break;
			case 9:
				Sprite sprite8 = new Sprite((byte) 8, values, values[0], (short) (spawnX), srcY, frameX);
				addSortedSprite(sprite8, (byte) 6);
				break;
			case 3:
				Sprite sprite3 = new Sprite((byte) 3, values, values[2], (short) (spawnX), srcY, frameX);
				addToPool(sprite3, projectiles);
				// Overrides whatever field 0 the record supplied; it is set after addToPool and
				// before addSortedSprite.
				sprite3.values[0] = 5;
				addSortedSprite(sprite3, (byte) 6);
				inputBuffer++;
				break;
			case 7:
				Sprite sprite6 = new Sprite((byte) 6, values, values[2], (short) (spawnX), srcY, frameX);
				addToPool(sprite6, bulletSprites);
				addSortedSprite(sprite6, (byte) 6);
				// Reads values[18] from the constructed sprite, not from the record's values
				// array.
				inputBuffer += sprite6.values[18];
				break;
			case 105:
				Sprite sprite105 = new Sprite((byte) 105, values, -1, (short) (spawnX), srcY, frameX);
				addOverlaySprite(sprite105);
				break;
			case 100:
				Sprite sprite100 = new Sprite((byte) 100, values, -1, (short) (spawnX), srcY, frameX);
				addOverlaySprite(sprite100);
				break;
			case 101:
				Sprite sprite101 = new Sprite((byte) 101, values, -1, (short) (spawnX), srcY, frameX);
				addOverlaySprite(sprite101);
				break;
			case 102:
				Sprite sprite102 = new Sprite((byte) 102, values, -1, (short) (spawnX), srcY, frameX);
				addOverlaySprite(sprite102);
				break;
			case 103:
				Sprite sprite103 = new Sprite((byte) 103, values, -1, (short) (spawnX), srcY, frameX);
				addOverlaySprite(sprite103);
				break;
			case 104:
				Sprite sprite104 = new Sprite((byte) 104, values, -1, (short) (spawnX), srcY, frameX);
				addOverlaySprite(sprite104);
				break;
			case 106:
				Sprite sprite106 = new Sprite((byte) 106, values, -1, (short) (spawnX), srcY, frameX);
				addOverlaySprite(sprite106);
				break;
			case 19:
				Sprite sprite20 = new Sprite((byte) 20, values, 26, (short) (spawnX), srcY, frameX);
				addSortedSprite(sprite20, (byte) 6);
				break;
			case 21:
				Sprite sprite22 = new Sprite((byte) 22, values, values[0], (short) (spawnX), srcY, frameX);
				addSortedSprite(sprite22, (byte) 6);
				addToPool(sprite22, decorSprites);
				break;
			case 26:
				Sprite sprite27 = new Sprite((byte) 27, values, 41, (short) (spawnX), srcY, frameX);
				addSortedSprite(sprite27, (byte) 6);
				focusedSprite = sprite27;
				break;
			case 18:
				Sprite sprite19 = new Sprite((byte) 19, values, 26, (short) (spawnX), srcY, frameX);
				addSortedSprite(sprite19, (byte) 6);
				addToPool(sprite19, platformSprites);
				break;
			case 27:
				Sprite sprite28 = new Sprite((byte) 28, values, 41, (short) (spawnX), srcY, frameX);
				addSortedSprite(sprite28, (byte) 6);
				break;
			case 109:
				Sprite sprite109 = new Sprite((byte) 109, values, -1, (short) (spawnX), srcY, frameX);
				addOverlaySprite(sprite109);
				break;
			case 1:
				// Adds a draw entry that refers to a new sprite in animSprites; animDurations
				// stores the animSprites index and animFrames stores -1 as the marker. It needs
				// room in both the 200 draw entries and the 50 animated sprites.
				int[] fields = values;
				short s8 = frameX;
				short s9 = srcY;
				short s10 = (short) (spawnX);
				if (drawCount != 200) {
					if (extraCount != 50) {
						animSprites[extraCount] = new Sprite((byte) 1, new int[] { fields[2] }, fields[1], s10,
								s9, s8);
						animSprites[extraCount].state |= 65536;
						Sprite animSprite = animSprites[extraCount];
						int variant = fields[3];
						animSprite.variant = (byte) variant;
						// A zero in field 4 sets bit 262144 on the sprite's state.
						if (fields[4] == 0) {
							animSprites[extraCount].state |= 262144;
						}
						animFrames[drawCount] = -1;
						animDurations[drawCount] = (short) extraCount;
						offsetX[drawCount] = (short) s10;
						offsetY[drawCount] = (short) s9;
						// Field 0 picks kind and draw flag: 0 gives kind 6 with flag 0, 2 gives
						// kind 2 with flag 0, and 1 gives kind 7 with flag 1; any other value
						// keeps the constructed kind and leaves animFlags unset.
						switch (fields[0]) {
						case 0:
							animSprites[extraCount].kind = 6;
							animFlags[drawCount] = 0;
							break;
						case 2:
							animSprites[extraCount].kind = 2;
							animFlags[drawCount] = 0;
							break;
						case 1:
							animSprites[extraCount].kind = 7;
							animFlags[drawCount] = 1;
							break;
						}
						extraCount++;
						drawCount++;
					}
				}
				break;
			case 8:
				Sprite sprite7 = new Sprite((byte) 7, values, -1, (short) (spawnX), srcY, frameX);
				addSortedSprite(sprite7, (byte) 2);
				break;
			case 107:
				Sprite sprite107 = new Sprite((byte) 107, values, -1, (short) (spawnX), srcY, frameX);
				addOverlaySprite(sprite107);
				break;
			case 108:
				Sprite sprite108 = new Sprite((byte) 108, values, -1, (short) (spawnX), srcY, frameX);
				addOverlaySprite(sprite108);
				break;
			case 13:
				Sprite sprite14 = new Sprite((byte) 14, values, 26, (short) (spawnX), srcY, frameX);
				addSortedSprite(sprite14, (byte) 6);
				addToPool(sprite14, projectileSprites);
				break;
			case 2:
				// The value of ammoCapacities at detailLevel decides the start setup; only the
				// value 2 also spawns the kind 14 sprite that becomes Sprite.bossSprite and joins
				// projectileSprites.
				if (ammoCapacities[detailLevel] == 1) {
					player = new Sprite((byte) 2, new int[] { 0 }, 6, (short) 0, (short) 0, frameX);
					Sprite.bossSprite = null;
				} else if (ammoCapacities[detailLevel] == 2) {
					player = new Sprite((byte) 2, new int[] { 0 }, 6, (short) 0, (short) 0, frameX);
					Sprite boss = new Sprite((byte) 14, new int[] { 2, 0, -1, 50 }, 26,
							(short) (spawnX), srcY, ++Sprite.nextId);
					Sprite.bossSprite = boss;
					addSortedSprite(boss, (byte) 6);
					addToPool(Sprite.bossSprite, projectileSprites);
					Sprite.bossSprite.state |= 262144;
				} else if (ammoCapacities[detailLevel] == 0) {
					player = new Sprite((byte) 2, new int[] { 0 }, 6, (short) 0, (short) 0, frameX);
					Sprite.bossSprite = null;
				}
				Sprite.father = player;
				Sprite.baseOffset = Sprite.bossSprite;
				player.setState(0);
				addSortedSprite(player, (byte) 6);
				// Rebuilds the player's shared Sprite statics (packedFlags, parent links, marker)
				// so nothing from the previous level stays attached.
				Sprite.packedFlags = player.locate(0, 0, 1);
				Sprite.x = 0;
				player.parent = null;
				player.link = null;
				Sprite.parameters = null;
				Sprite.marker = null;
				Sprite rectSprite = new Sprite((byte) 17, new int[] { 11, 37, 7, 0 }, 11, (short) 0, (short) 0,
						++Sprite.nextId);
				Sprite.mRect = rectSprite;
				rectSprite.state |= 262144;
				addSortedSprite(Sprite.mRect, (byte) 7);
				// Positions are stored scaled by 256, so a spawn at x = 10 gives px = 2560.
				player.px = (short) (spawnX) << 8;
				player.py = srcY << 8;
				int layer = values[0];
				player.setLayer(layer);
				// Game mode 3 starts the player with facing 1; every other mode uses 0.
				if (Sprite.gameMode == 3) {
					player.facing = 1;
				} else {
					player.facing = 0;
				}
				centerCameraOn(player);
				break;
			case 12:
				Sprite sprite12 = new Sprite((byte) 12, values, values[0], (short) (spawnX), srcY, frameX);
				addSortedSprite(sprite12, (byte) 6);
				addToPool(sprite12, itemSprites);
				break;
			// Records a rectangle slot instead of a sprite: the origin and the far corner, origin
			// plus values[0] and values[1], are all scaled by 256. For example x = 10 with width 4
			// gives slotX 2560 and slotLeft 3584.
			case 5:
				Sprite.slotKinds[Sprite.slot] = frameX;
				Sprite.slotX[Sprite.slot] = (short) (spawnX) << 8;
				Sprite.slotY[Sprite.slot] = srcY << 8;
				Sprite.slotLeft[Sprite.slot] = (spawnX + values[0]) << 8;
				Sprite.slotTop[Sprite.slot] = (srcY + values[1]) << 8;
				Sprite.slot++;
				break;
			case 6:
				Sprite sprite5 = new Sprite((byte) 5, values, 11, (short) (spawnX), srcY, frameX);
				addSortedSprite(sprite5, (byte) 7);
				break;
			case 16:
				Sprite sprite17 = new Sprite((byte) 17, values, values[0], (short) (spawnX), srcY, frameX);
				// The draw layer comes from the record's field 2 rather than the fixed layer 6 or
				// 7.
				addSortedSprite(sprite17, (byte) values[2]);
			}
		}
		// Every active sprite except bossSprite and mRect is first marked by negating its type.
		// Sprites named in extraData flip back and read their saved state. Any still negative
		// afterwards are set to type 0, which removes those absent from the save.
		if (cheatEnabled) {
			byte[] extra;
			if ((extra = extraData) != null) {
				int offset = 0;
				for (int i4 = 0; i4 < activeCount2; i4++) {
					if (activeSprites[i4] != Sprite.bossSprite && activeSprites[i4] != Sprite.mRect) {
						activeSprites[i4].type = (byte) -activeSprites[i4].type;
					}
				}
				while (offset < extra.length) {
					short id = readShort(extra, offset);
					offset += 2;
					byte kind = extra[offset++];
					int found = 0;
					for (int i5 = 0; i5 < activeCount2; i5++) {
						if (activeSprites[i5].id == id) {
							activeSprites[i5].type = (byte) -activeSprites[i5].type;
							offset += activeSprites[i5].readState(extra, offset);
							found = 1;
							// Setting i5 to activeCount2 ends the search after the first matching
							// id.
							i5 = activeCount2;
						}
					}
					if (found == 0) {
						for (int i5 = 0; i5 < extraSpriteCount; i5++) {
							if (extraSprites[i5].id == id) {
								offset += extraSprites[i5].readState(extra, offset);
								found = 1;
								i5 = extraSpriteCount;
							}
						}
					}
					// An id matching no sprite still gets a throwaway sprite, so readState
					// advances offset past its bytes and the next record is read in step.
					if (found == 0) {
						int[] fields = new int[22];
						Sprite sprite;
						if (ammoCapacities[detailLevel] == 2) {
							sprite = new Sprite(kind, fields, 4, (short) 0, (short) 0, -1);
						} else {
							sprite = new Sprite(kind, fields, 4, (short) 0, (short) 0, -1);
						}
						offset += sprite.readState(extra, offset);
					}
				}
				for (int i4 = 0; i4 < activeCount2; i4++) {
					if (activeSprites[i4].type < 0) {
						if (activeSprites[i4] != Sprite.bossSprite && activeSprites[i4] != Sprite.mRect) {
							activeSprites[i4].type = 0;
						}
					}
				}
			}
			// The saved values in checkpoint and logoY become the current bonus and combo.
			hasPatches = false;
			bonus = checkpoint;
			combo = logoY;
		}
		// Runs once per sprite thanks to the ready flag. It turns stored ids into registry indices
		// with findSpriteSlot and links sprites to others found by position or by matching
		// rectangle.
		for (int i3 = 0; i3 < 400; i3++) {
			Sprite sprite;
			if ((sprite = spriteRegistry[i3]) != null) {
				Sprite sprite1 = sprite;
				if (!sprite1.ready) {
					switch (sprite1.type) {
					case 22:
						if (sprite1.values[4] != -1) {
							sprite1.values[4] = findSpriteSlot(sprite1.values[4]);
						}
						break;
					case 3:
						// Links to whatever sprite sits at the same position and copies that
						// sprite's values[12].
						sprite1.link = Sprite.findAt(sprite1.px, sprite1.py);
						if (sprite1.link != null) {
							sprite1.values[20] = sprite1.link.values[12];
						}
						if (sprite1.values[13] != -1) {
							sprite1.values[13] = findSpriteSlot(sprite1.values[13]);
							Sprite target;
							// When the referenced sprite is of type 19, this sprite takes its
							// position and sets values[0] to 25. Its frame is then chosen from
							// frameTable by the target's values[1], offset by facing.
							if ((target = spriteRegistry[sprite1.values[13]]).type == 19) {
								target.state |= 262144;
								sprite1.px = target.px;
								sprite1.py = target.py;
								int i4 = 25;
								sprite1.values[0] = i4;
								sprite1.setFrame(
										Sprite.frameTable[target.values[1]][0]
												+ sprite1.facing);
							}
						}
						break;
					case 4:
						sprite1.link = Sprite.findAt(sprite1.px, sprite1.py);
						if (sprite1.link != null) {
							sprite1.values[2] = sprite1.link.values[12];
						}
						break;
					case 5:
						sprite1.setAnim(0);
						break;
					case 18:
						sprite1.setAnim(5);
						break;
					case 19:
						if (sprite1.values[3] != -1) {
							sprite1.setAnim(3);
						}
						break;
					case 6:
						sprite1.setAnim(22);
						sprite1.link = Sprite.findAt(sprite1.px, sprite1.py);
						if (sprite1.link != null) {
							sprite1.values[23] = sprite1.link.values[12];
						}
						break;
					// Replaces the id in values[3] with that sprite's index in itemSprites, or
					// with -1 when no item sprite has that id.
					case 12: {
						int[] values2 = sprite1.values;
						int i4 = sprite1.values[3];
						int i5 = 0;
						int i6;
						for (;;) {
							if (i5 < itemSprites.length) {
								if (itemSprites[i5] == null || itemSprites[i5].id != i4) {
									i5++;
									continue;
								} else {
									i6 = i5;
									break;
								}
							} else {
								i6 = -1;
								break;
							}
						}
						values2[3] = i6;
						break;
					}
					case 100:
						sprite1.values[4] = findSpriteSlot(sprite1.values[2]);
						break;
					case 103:
					case 104:
					case 105: {
						// Bounds are scaled by 256, so shifting right by 8 gives pixels before
						// comparing with the candidates' rectangles.
						int[] bounds = sprite1.getBounds();
						int[] rect;
						(rect = new int[4])[0] = bounds[0] >> 8;
						rect[1] = bounds[1] >> 8;
						rect[2] = bounds[2] >> 8;
						rect[3] = bounds[3] >> 8;
						int[] rect2 = rect;
						int i4 = 0;
						Sprite found;
						for (;;) {
							if (i4 < itemSprites.length) {
								Sprite candidate;
								int[] candRect;
								if ((candidate = itemSprites[i4]) != null && candidate.type == 12
										&& candidate.values[4] != 0
										&& Sprite.isRect(candRect = candidate.getRect())) {
									if (Sprite.rectsMatch(rect2, candRect)) {
										found = candidate;
										break;
									}
								}
								i4++;
							} else {
								found = null;
								break;
							}
						}
						// The link is the first type 12 item sprite with a nonzero values[4] whose
						// rectangle matches, or null when none does.
						sprite1.link = found;
					}
					}
					sprite1.ready = true;
				}
			}
		}
		cacheCol = -1;
		cacheRow = -1;
		// Ceiling division of the map size in pixels, at 12 per tile, by the 48-pixel cell: a
		// mapWidth of 10 gives 120 pixels and (120 + 47) / 48 = 3 columns.
		gridCols = (mapWidth * 12 + 48 - 1) / 48;
		gridRows = (mapHeight * 12 + 48 - 1) / 48;
		// One extra entry so cellStarts[c + 1] also bounds the last cell.
		cellStarts = new short[gridCols * gridRows + 1];
		// Bucket the draw entries into a grid of 48-pixel cells as linked lists, then flatten them
		if (drawCount != 0) {
			int i3 = 0;
			short[] cellList = new short[gridCols * gridRows];
			int[] bounds = new int[4];
			int i4 = 0;
			// First pass only counts how many cell memberships the entries need, so cellNext can
			// be sized before any list is built.
			for (short s1 = 0; s1 < drawCount; s1++) {
				if (animFrames[s1] < 0) {
					animSprites[animDurations[s1]].getBounds();
				} else {
					sprites[animFrames[s1]].getFrameBounds(bounds, animDurations[s1], offsetX[s1], offsetY[s1], 0);
				}
				int i5 = bounds[0] / 48;
				int i6 = bounds[1] / 48;
				if (i5 < 0) {
					i5 = 0;
				}
				if (i6 < 0) {
					i6 = 0;
				}
				int i7 = bounds[2] / 48;
				int i8 = bounds[3] / 48;
				if (i7 >= gridCols) {
					i7 = gridCols - 1;
				}
				if (i8 >= gridRows) {
					i8 = gridRows - 1;
				}
				// An entry whose clamped column range is empty, such as one starting at column 5
				// on a 3-column grid, is not counted.
				if (i7 < i5) {
					if (animFrames[s1] < 0) {
					}
				} else {
					i4 += (i7 - i5 + 1) * (i8 - i6 + 1);
				}
			}
			// Each list node takes two shorts, the entry index and the next node. Node 0 marks the
			// end of a list, so allocation starts at 1.
			short[] cellNext = new short[(i4 << 1) + 300];
			short s1 = 1;
			System.currentTimeMillis();
			int i5 = 0;
			for (short s2 = 0; s2 < drawCount; s2++) {
				int i6;
				int i7;
				int i8;
				int i9;
				if (animFrames[s2] < 0) {
					int[] rect;
					// Animated sprite bounds are scaled by 256 and are shifted to pixels before
					// dividing by 48; frame bounds are already in pixels.
					i6 = ((rect = animSprites[animDurations[s2]].getBounds())[0] >> 8) / 48;
					i7 = (rect[1] >> 8) / 48;
					i8 = (rect[2] >> 8) / 48;
					i9 = (rect[3] >> 8) / 48;
				} else {
					sprites[animFrames[s2]].getFrameBounds(bounds, animDurations[s2], offsetX[s2], offsetY[s2], 0);
					i6 = bounds[0] / 48;
					i7 = bounds[1] / 48;
					i8 = bounds[2] / 48;
					i9 = bounds[3] / 48;
				}
				if (i6 < 0) {
					i6 = 0;
				}
				if (i7 < 0) {
					i7 = 0;
				}
				if (i8 >= gridCols) {
					i8 = gridCols - 1;
				}
				if (i9 >= gridRows) {
					i9 = gridRows - 1;
				}
				if (i8 >= i6) {
					for (int i10 = i7; i10 <= i9; i10++) {
						short s3 = (short) (i6 + i10 * gridCols);
						for (int i11 = i6; i11 <= i8; i11++) {
							// Pushes the node onto the front of the cell's list, so each list
							// holds its entries in reverse; the later per-cell sort decides the
							// final order.
							cellNext[s1] = s2;
							cellNext[s1 + 1] = cellList[s3];
							cellList[s3] = s1;
							s1 += 2;
							i5++;
							s3++;
						}
					}
				}
			}
			System.currentTimeMillis();
			short s2 = 0;
			short s3 = 0;
			// i5 counted every node placed, so cellItems holds exactly one slot per entry-cell
			// pair.
			cellItems = new short[i5];
			for (int i6 = 0; i6 < gridRows; i6++) {
				for (int i7 = 0; i7 < gridCols; i7++) {
					cellStarts[s3] = s2;
					for (short s4 = cellList[s3]; s4 != 0; s4 = cellNext[s4 + 1]) {
						short[] items = cellItems;
						short s5 = s2;
						s2++;
						items[s5] = cellNext[s4];
					}
					// Sorts just this cell's slice of cellItems, using offsetY and offsetX of the
					// entries as keys; an empty cell passes a range whose end is below its start.
					sortTileIndices(cellStarts[s3], s2 - 1, cellItems, offsetY, offsetX);
					s3++;
				}
			}
			System.currentTimeMillis();
			cellStarts[s3] = s2;
			// Resets the first three channelVolumes and the done flag of all 200 draw entry slots
			// for the new level.
			for (int i6 = 0; i6 < 3; i6++) {
				channelVolumes[i6] = 0;
			}
			for (int i6 = 0; i6 < 200; i6++) {
				animDone[i6] = false;
			}
		}
		// Cleared so saved state in extraData is applied to this load only.
		cheatEnabled = false;
		Sprite player1 = player;
		Sprite.paused = -1;
		Sprite.lastSprite = -1;
		Sprite.doorIndex = -1;
		// Clears bits 524288, 262144 and 1 of the player's state, whatever the records or saved
		// state set.
		player1.state &= ~(524288 | 262144 | 1);
		Sprite.targetIndex = -1;
		Sprite.exitIndex = -1;
		aiming = false;
		aimX = 0;
		aimY = 0;
		Sprite.flashDuration = 0;
		centerCameraOn(player);
		// packLevelData runs at most once per open, since the flag is cleared right after it.
		if (inventoryOpen) {
			packLevelData();
			inventoryOpen = false;
		}
		// The camera ends focused on the player in mode 0 even though centerCameraOn already
		// placed it.
		cameraFocus = player;
		cameraMode = 0;
	}
}
