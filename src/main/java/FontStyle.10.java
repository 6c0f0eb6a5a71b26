/*
 * Holds the game's shared static state on a Canvas: key input turned into bit masks and a 32-entry
 * ring buffer, one little-endian save record in RMS, offset-indexed resource packs read from a jar
 * resource, and drawing of camera-relative entries with culling. The key callbacks only gather
 * bits, and setInputLock clears them all and starts a cooldown. persistState writes and reads
 * fields in the same order, so both branches must change together. loadResources stores the header
 * that readResource later uses, so it must be called first.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class FontStyle extends Canvas implements Runnable {
	static BitmapFont sprites[];
	
	private static String chukTag = "Chuk";
	
	private static FontStyle instance;
	private static int pendingIndex = -1;
	private static long frameStart;
	private static int frameCount;
	private static Image offscreenImage;
	
	static Graphics screenGraphics;
	private static int[] keyCodeTable = new int[] {
		40, 1, 131074, 50, 41, 3, 9, 4, 5, 40, 35
	};
	
	private static int[] keyCodeList = new int[] {
		40, 51, 52, 53, 54, 55, 56, 34, 35
	};
	
	private static boolean optionFlag;
	static int gameState;
	
	private static short[] flags = new short[128];
	private static int level;
	private static Sprite camera;

	static int hudY;
	
	private static byte[] animFrames;
	private static short[] animDurations;
	private static short[] offsetX, offsetY;
	
	private static Sprite[] animSprites;
	
	private static int baseSize;
	static boolean musicOn;

	private static byte[] extraData;
	
	private static byte nextScreen;
	private static Random random;
	private static int cooldownTimer;
	static int inputState, gameFlags, keyState;
	private static int keyHoldTime;
	private static int keysDown;
	
	
	/**
	 * Adds the camera position, with its 8 fraction bits shifted out, to the entry offset and
	 * hudY, and skips the entry outside x -40..168 or y -40..200. A non-negative animFrames value
	 * picks a font whose glyph is animDurations[q]. A negative value makes animDurations[q] an
	 * index into animSprites, drawn only when its state is above 2.
	 */
	private static void drawSprite(Graphics g, int q) {
		Sprite obj;
		int drawX = (camera.posX >> 8) + offsetX[q];
		int drawY = (camera.posY >> 8) + offsetY[q] + hudY;

		if (drawX < -40 || drawX > 168 || drawY < -40 || drawY > 200) {
			return;
		}

		if (animFrames[q] >= 0) {
			sprites[animFrames[q]].drawChar(g, animDurations[q], drawX, drawY, 0);
			return;
		}

		obj = animSprites[animDurations[q]];

		if (obj.state > 2) {
			obj.draw(g);
		}
	}

	
	/**
	 * Stores the low byte first and returns the index after the value, so calls chain: 0x1234 at
	 * index 5 writes 0x34 then 0x12 and returns 7.
	 */
	static int writeShort(byte[] data, int index, short value) {
		data[index++] = (byte)value;
		data[index++] = (byte)(value >>> 8);
		return index;
	}

	static int writeInt(byte[] data, int index, int value) {
		data[index++] = (byte)value;
		data[index++] = (byte)(value >>> 8);
		data[index++] = (byte)(value >>> 16);
		data[index++] = (byte)(value >>> 24);
		return index;
	}

	/**
	 * Leaves the caller's index alone, so callers add 2 or 4 themselves; the short keeps its sign,
	 * so bytes FF FF read as -1.
	 */
	static short readShort(byte[] data, int index) {
		return (short)((data[index++] & 0xFF) | (data[index] & 0xFF) << 8);
	}
	static int readInt(byte[] data, int index) {
		return (data[index++] & 0xFF) | (data[index++] & 0xFF) << 8 | (data[index++] & 0xFF) << 16 | (data[index] & 0xFF) << 24;
	}

	/**
	 * Record layout: version, level, option byte, 128 flag shorts, nextScreen, and when nextScreen
	 * is not -1 a length-prefixed block, then cameraY, elapsedMs, checkpoint, logoY and
	 * Sprite.savedValue. Any exception is swallowed, so a failed save or load leaves no sign apart
	 * from partly set fields.
	 */
	static void persistState(boolean save) {
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore(chukTag, true);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
			int i;

			if (save) {
				int size = baseSize+256+1;

				if (nextScreen != -1) {
					size += 2;

					if (extraData != null) {
						size += extraData.length;
					}
				}

				byte[] data = new byte[size];

				i = 0;
				data[i++] = 2; // Set save record version. Used when loading.
				data[i++] = (byte)level;

				if (optionFlag) {
					data[i++] = 1;
				} else {
					data[i++] = 0;
				}

				for (int m = 0; m < 128; m++) {
					i = writeShort(data, i, flags[m]);
				}

				data[i++] = nextScreen;

				if (nextScreen != -1) {
					// Length-prefixed extra block; a zero length means no data.
					if (extraData == null) {
						i = writeShort(data, i, (short)0);
					}
					else {
						size = extraData.length;
						i = writeShort(data, i, (short)size);
						System.arraycopy(extraData, 0, data, i, size);
						i += size;
					}
				}

				i = writeInt(data, i, cameraY);
				i = writeInt(data, i, elapsedMs);
				i = writeShort(data, i, checkpoint);
				i = writeShort(data, i, logoY);
				writeShort(data, i, Sprite.savedValue);

				// Overwrites the first record if one exists, so the store keeps a single save.
				if (enumeration.hasNextElement()) {
					recordStore.setRecord(enumeration.nextRecordId(), data, 0, data.length);
				}
				else {
					recordStore.addRecord(data, 0, data.length);
				}
			}
			else {
				// With no record, musicOn ends true. If reading throws, the catch skips the later
				// assignment and musicOn stays false.
				musicOn = true;
				if (enumeration.hasNextElement()) {
					musicOn = false;
					byte[] data = recordStore.getRecord(enumeration.nextRecordId());

					i = 0;
					byte savedVersion = data[i++];

					// A record with any other version is skipped, and every field keeps its
					// current value.
					if (savedVersion == 2) {
						level = data[i++];
						optionFlag = data[i++] == 1;

						for (int m = 0; m < 128; m++) {
							flags[m] = readShort(data, i);
							i += 2;
						}

						nextScreen = data[i++];

						if (nextScreen != -1) {
							short size = readShort(data, i);
							if (size == 0) {
								extraData = null;
							}
							else {
								extraData = new byte[size];
								System.arraycopy(data, i + 2, extraData, 0, size);
							}

							i += 2;

							if (extraData != null) {
								i += extraData.length;
							}
						}

						cameraY = readInt(data, i);
						i += 4;

						elapsedMs = readInt(data, i);
						i += 4;

						checkpoint = readShort(data, i);
						i += 2;

						logoY = readShort(data, i);
						i += 2;

						Sprite.savedValue = readShort(data, i);
						// Moves the timer base back by the saved time so the clock resumes: with
						// 5000 ms saved at time T, elapsedBase becomes T-5000.
						elapsedBase = pauseStart = System.currentTimeMillis();
						elapsedBase -= elapsedMs;
					}

					musicOn = true;
				}
			}

			enumeration.destroy();
		}
		catch (Exception ignored) {
			
		}

		// Closes in its own try so the store is closed even when the block above threw.
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		}
		catch (Exception ignored) {
			
		}
	}

	private static short checkpoint;
	private static short logoY;
	private static long pauseStart;
	private static long elapsedBase;
	private static int elapsedMs, cameraY;
	
	private static void resetScores() {
		elapsedMs = 0;
		score = 0;
		bonus = 0;
	}
	
	static short score, bonus;
	
	/**
	 * Returns a value below max, so max must not be zero (zero throws ArithmeticException).
	 */
	public static final int randomInt(int max) {
		return Math.abs(random.nextInt())%max;
	}
	
	/**
	 * Clears every key mask, the ring buffer head and count, and the pending flag. keyPressed and
	 * keyRepeated ignore keys while cooldownTimer is positive.
	 */
	static void setInputLock(int seconds) {
		cooldownTimer = seconds;
		inputState = 0;
		gameFlags = 0;
		keyState = 0;
		keysDown = 0;
		keysReleased = 0;
		lastKey = -1;
		inputFrames = 0;
		keyHead = 0;
		inputPending = false;
	}
	
	private static int lastKey;
	static boolean inputPending;
	
	/**
	 * The count stops at 32, so once the buffer is full the head overwrites the oldest press; the
	 * head wraps from 31 back to 0.
	 */
	protected final void keyPressed(int keyCode) {
		if (cooldownTimer > 0) {
			return;
		}
		
		keyCode = mapKeyCode(keyCode);
		keysDown |= keyCode;
		// Ring buffer of the last 32 key presses.
		inputBuffer[keyHead] = keyCode;
		keyHead = ((keyHead+1)&31);
		if (inputFrames < 32) ++inputFrames;
	}
	
	protected final void keyRepeated(int keyCode) {
		if (cooldownTimer > 0) {
			return;
		}
		keyCode = mapKeyCode(keyCode);
		keysDown |= keyCode;
	}
	
	/**
	 * Not gated by the cooldown, so releases are still recorded during a lock. Each one resets
	 * keyHoldTime.
	 */
	protected final void keyReleased(int keyCode) {
		keyCode = mapKeyCode(keyCode);
		keysReleased |= keyCode;
		keyHoldTime = 0;
	}
	
	// Maps a key code to its bit in the key masks.
	private static int mapKeyCode(int keyCode) {
		// Negative device codes are negated first, so -5 maps like 5 to 16384. An unknown code
		// returns 0 and sets no bit.
		if (keyCode < 0) {
			keyCode = -keyCode;
		}

		switch (keyCode) {
		case -11:
			return 4194304;
		case -8:
			return 8388608;
		case 1:
			return 1024;
		case 2:
			return 2048;
		case 3:
			return 4096;
		case 4:
			return 8192;
		case 5:
			return 16384;
		case 6:
			return 65536;
		case 7:
			return 32768;
		case 10:
			return 1048576;
		case 11:
			return 2097152;

			// #
		case 35:
			return 524288;

			// *
		case 42:
			return 262144;

			// 0
		case 48:
			return 1;

			// 1
		case 49:
			return 2;

			// 2
		case 50:
			return 4;

			// 3
		case 51:
			return 8;

			// 4
		case 52:
			return 16;

			// 5
		case 53:
			return 32;

			// 6
		case 54:
			return 64;
			
			// 7
		case 55:
			return 128;
			
			// 8
		case 56:
			return 256;
			
			// 9
		case 57:
			return 512;

		case 255:
			return 131072;

		default:
			return 0;
		}
	}
	
	private static int keysReleased;
	private static int[] inputBuffer;
	private static int keyHead, inputFrames;
	
	/**
	 * Decodes a levelData entry as UTF-8 and upper-cases it. Any exception, including a null table
	 * or a bad index, gives "XX".
	 */
	static String decodeString(int i) {
		String ret;
		try {
			ret = new String(levelData[i], "UTF-8");
		}
		catch (Exception e) {
			ret = "XX";
		}
		
		return ret.toUpperCase();
	}
	
	static private byte[][] levelData;
	
	/**
	 * x and w are ignored; the text is always drawn at x 64.
	 */
	private static void drawText(BitmapFont font, Graphics g, int index, int x, int y, int w) {
		font.drawString(g, decodeString(index), 64, y, 3);
	}
	
	/** File path. */
	private static String menuTitle;
	private static int[] menuOrder;
	private static int menuFocus;
	private static byte[][] resourceCache;

	/**
	 * Reads a little-endian 2-byte entry count, then that many 4-byte offsets; each entry spans
	 * from its offset to the next, so the last offset only marks the end. The old resources are
	 * cleared even when loading fails. Any exception, such as a null stream for a missing path,
	 * returns false.
	 */
	private static boolean loadResources(String path, boolean preload) {
		clearResources();
		menuTitle = path;

		try {
			System.gc();
			InputStream stream = "a".getClass().getResourceAsStream(path);


			System.gc();
			menuFocus = stream.read()&0xFF;
			menuFocus+= (stream.read()&0xFF) << 8;

			menuOrder = new int[menuFocus];

			for (int j0 = 0; j0 < menuFocus; j0++) {
				int r = 0;
				r = stream.read()&0xFF;
				r += (stream.read()&0xFF) << 8;
				r += (stream.read()&0xFF) << 16;
				r += (stream.read()&0xFF) << 24;
				menuOrder[j0] = r;
			}

			if (preload) {
				resourceCache = new byte[menuFocus][];

				// Offsets 0, 10, 10, 25 give entries of 10 bytes, none, and 15 bytes; empty
				// entries stay null.
				for (int j1 = 0; j1 < menuFocus-1; j1++) {
					int o = menuOrder[j1+1] - menuOrder[j1];
					if (o > 0) {
						resourceCache[j1] = new byte[o];
						stream.read(resourceCache[j1], 0, resourceCache[j1].length);
					}
				}
			}

			stream.close();
			System.gc();
			return true;

		} catch (Exception e) {

			e.printStackTrace();
		}

		return false;

	}

	private static void clearResources() {
		menuTitle = null;
		menuOrder = null;
		resourceCache = null;
		menuFocus = 0;
		System.gc();
	}

	/**
	 * Only indices 0 to count-2 are valid, and zero-length entries return null. It reads from the
	 * preloaded cache when there is one, and otherwise reopens the file.
	 */
	private static byte[] readResource(int j) {

		if (j < 0 || j >= menuFocus-1) {
			return null;
		}

		byte[] o = null;
		int x = menuOrder[j+1] - menuOrder[j];

		if (x == 0) {
			return null;
		}

		if (resourceCache != null) {
			o = resourceCache[j];
		}

		else {
			try {
				InputStream isi = null;

				// Skip the header (count and offset table) and the preceding entries.
				InputStream isstream = isi = "a".getClass().getResourceAsStream(menuTitle);
				// With 4 entries and offset[j] at 10, this skips 2+16+10 = 28 bytes.
				isstream.skip(2 + 4*menuFocus + menuOrder[j]);
				o = new byte[x];
				isi.read(o, 0, o.length);
				isi.close();

			}
			catch (Exception e) {

				e.printStackTrace();
			}

			System.gc();
		}

		return o;
	}
}
