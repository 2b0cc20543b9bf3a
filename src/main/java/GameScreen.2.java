import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable,
        CommandListener {

	private static short[][] tileData;
	private static boolean initialized = false;
	private static Image[] images = new Image[219];
	private static int loadedCount;
	private static int[] values;
	private static int soundId = 0;
	private static Player currentPlayer;
	private static int volume = 100;
	private static Object[] itemSlots;
	private static boolean active = false;
	private static Font bigFont = Font.getFont(64, 1, 8);
	private static Font fontBoldLeft = Font.getFont(64, 1, 0);
	private static Font boldFont = Font.getFont(64, 1, 16);
	private static Font smallFont = Font.getFont(0, 0, 8);
	private static int textOffset;
	// font style, frame and Graphics last passed to setFont
	private static int cachedFontStyle = -1;
	private static int cachedFontFrame = -1;
	private static Graphics screenGraphics = null;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private static int frameCount;
	private static int animTimer;
	private static int accumMs;
	private static int frameDelta;
	private static boolean blinkOn;
	private static int lastBlinkTime;
	private static boolean timingFlag;
	private static int currentTime;
	private static int previousTime;
	private static int sampleCount;
	private static int avgFrameMs;
	private static int startTime;
	private static int[] timeSamples = new int[4];
	private static byte[] saveData;
	private static byte[] glyphData;
	private static short[] dataTable;
	private static int[] blockOffsets;
	private static boolean loadingAnimOn;
	private static boolean shortLoadingCycle;
	private static boolean showLoadingBox;
	private static int dotPhase;
	private static DataInputStream resourceStream;
	private static String[] stringTable = new String[147];
	private static int[] keyLogCodes = new int[20];
	private static boolean[] keysHeld = new boolean[175];
	private static boolean[] keyLogPressed = new boolean[20];
	private static int keyLogCount = 0;
	private static boolean keyEventPending;
	private static Graphics graphics;
	private static boolean repaintRequested = false;
	private static boolean paintDone;
	private static boolean inGame;
	private static boolean loadingPaint;
	public static boolean isHidden;
	private static boolean justShown;
	private static MainMidlet audioController;
	public static Thread gameThread;
	private static GameScreen instance;
	private static int lastKeyMs;
	private static Object keyLock = new Object();
	private static boolean fadeOut;
	private static boolean pauseSuppressed;
	private static int selectedItem;
	private static int stageIndex;
	private static int lineCount;
	private static int animTick;
	private static int scrollPosition;
	private static int scrollOffset;
	private static int cellCount;
	private static int queuedCount;
	private static int rowCount;
	private static int tickCount;
	private static int valueCount;
	private static short[] cellCodes = new short[210];
	private static int pageCount;
	private static boolean dialogOpen = false;
	private static int messageTime;
	private static int messageIcon;
	private static int messageIndex;
	private static int messageY;
	private static String currentText;
	private static int popupFrame;
	// popup position in 16.16 fixed point
	private static int popupX;
	private static int popupY;
	private static int level;
	private static int gameState;
	private static boolean compactMode;
	private static int bannerY;
	private static byte animMode;
	private static int backgroundPhase;
	private static int gradientStart;
	private static int gradientMiddle;
	private static int gradientEnd;
	private static int outroState;
	private static int outroY;
	private static int fadeStep;
	private static int noticeY;
	private static int noticeTimer;
	private static int cellIndex;
	private static boolean leftIconHidden;
	private static boolean overlayFirst;
	private static int lastLoadingTick;
	private static int loadingFrame;

	// styles 3 and above are bitmap fonts; bit 0x400 adds a black outline
	private static void drawStyledText(int paramInt1, String paramString,
			int paramInt2, int paramInt3, int paramInt4) {
		// Styles 3 and above are shifted by hand to honour the anchor, because drawBitmapText
		// takes only a top-left point and ignores the anchor argument.
		if ((paramInt1 & 0x7F) >= 3) {
			paramInt2 -= anchorX(paramInt4, measureText(paramInt1, paramString));
			paramInt3 -= anchorY(paramInt4, fontHeight(paramInt1));
		}

		Graphics localGraphics = graphics;
		// Only the low seven bits select the style, so flags such as 0x400 never change the cached
		// font.
		int i = paramInt1 & 0x7F & 0x7F;
		// setFont runs only when the Graphics object, the frame number or the style differs from
		// the last call; paint resets cachedFontStyle to -1 so the first text of each paint always
		// sets the font.
		if ((screenGraphics != localGraphics) || (cachedFontFrame != frameCount)
				|| (cachedFontStyle != i)) {
			screenGraphics = localGraphics;
			cachedFontFrame = frameCount;
			cachedFontStyle = i;
			localGraphics.setFont(pickFont(i));
		}
		int j = graphics.getColor();
		graphics.setColor(0);
		// The outline is the same text drawn in black at the four neighbouring pixels before the
		// coloured copy goes on top; the colour in use is saved first and restored afterwards.
		if ((paramInt1 & 0x400) != 0) {
			if ((paramInt1 & 0x7F) >= 3)
				drawBitmapText(paramInt1 & 0x7F, paramString, paramInt2 - 1,
						paramInt3);
			else {
				graphics.drawString(paramString, paramInt2 - 1, paramInt3,
						paramInt4);
			}

			if ((paramInt1 & 0x7F) >= 3)
				drawBitmapText(paramInt1 & 0x7F, paramString, paramInt2,
						paramInt3 - 1);
			else {
				graphics.drawString(paramString, paramInt2, paramInt3 - 1,
						paramInt4);
			}

			if ((paramInt1 & 0x7F) >= 3)
				drawBitmapText(paramInt1 & 0x7F, paramString, paramInt2 + 1,
						paramInt3);
			else {
				graphics.drawString(paramString, paramInt2 + 1, paramInt3,
						paramInt4);
			}

			if ((paramInt1 & 0x7F) >= 3)
				drawBitmapText(paramInt1 & 0x7F, paramString, paramInt2,
						paramInt3 + 1);
			else
				graphics.drawString(paramString, paramInt2, paramInt3 + 1,
						paramInt4);
		}
		graphics.setColor(j);
		if ((paramInt1 & 0x7F) >= 3) {
			drawBitmapText(paramInt1 & 0x7F, paramString, paramInt2, paramInt3);
			return;
		}
		graphics.drawString(paramString, paramInt2, paramInt3, paramInt4);
	}

	private static int measureText(int paramInt, String paramString) {
		if ((paramInt & 0x7F) >= 3) {
			int i = 0;
			for (int j = 0; j < paramString.length(); j++) {
				int k = indexOfChar(paramInt & 0x7F, paramString.charAt(j));
				// Each glyph's width is read from a per-style block of glyphData whose start comes
				// from dataTable at 57 plus the style minus 3.
				i += glyphData[(0 + (dataTable[(57 + ((paramInt & 0x7F) - 3))] + k))];
			}

			return i;
		}

		Font localFont = pickFont(paramInt);
		// pickFont returns null for styles other than 0, 1, 2 and 16, so measuring such a style
		// through this path would throw.
		return localFont.stringWidth(paramString);
	}

	private static Font pickFont(int paramInt) {
		switch (paramInt & 0x7F) {
		case 0:
			return bigFont;
		case 1:
			return fontBoldLeft;
		case 2:
			return boldFont;
		case 16:
			return smallFont;
		default:
			return null;
		}
	}

	private static int fontHeight(int paramInt) {
		if ((paramInt & 0x7F) >= 3) {
			// Bitmap font heights are stored one byte per style in glyphData, starting at 774 for
			// style 3.
			return glyphData[(774 + ((paramInt & 0x7F) - 3))];
		}
		switch (paramInt & 0x7F) {
		case 0:
			return bigFont.getHeight();
		case 1:
			return fontBoldLeft.getHeight();
		case 2:
			return boldFont.getHeight();
		case 16:
			return smallFont.getHeight();
		default:
			return -1;
		}
	}

	private static void setClipRect(int paramInt1, int paramInt2,
			int paramInt3, int paramInt4) {
		clipX = paramInt1;
		clipY = paramInt2;
		clipW = paramInt3;
		clipH = paramInt4;
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	private static void drawVLine(int paramInt1, int paramInt2, int paramInt3) {
		if (paramInt3 < paramInt2) {
			int i = paramInt2;
			paramInt2 = paramInt3;
			paramInt3 = i;
		}
		// The endpoints may be passed in either order; the height is their difference, so the
		// pixel at the larger coordinate is not filled.
		graphics.fillRect(paramInt1, paramInt2, 1, paramInt3 - paramInt2);
	}

	private static void resetTiming() {
		frameCount = 0;
		sampleCount = 0;
		frameDelta = 0;
		accumMs = 0;
		timingFlag = false;
		// animTimer starts at the current elapsed time, so the first updateTiming produces a small
		// delta rather than the whole time since startTime.
		animTimer = (int) System.currentTimeMillis() - startTime;

		for (int i = 0; i < 4; i++) {
			timeSamples[i] = 0;
		}

		blinkOn = true;
		lastBlinkTime = 0;
	}

	// smooths the frame time over the last four samples
	private static void updateTiming() {
		frameCount += 1;
		previousTime = animTimer;
		currentTime = (int) System.currentTimeMillis() - startTime;
		int i = currentTime - previousTime;
		// timeSamples holds the last four timestamps, oldest first; each call shifts them left and
		// appends the newest.
		for (int j = 0; j < 3; j++) {
			timeSamples[j] = timeSamples[(j + 1)];
		}
		timeSamples[3] = currentTime;
		if (sampleCount < 4) {
			sampleCount += 1;
		}
		if (sampleCount > 1) {
			// The average spans the oldest valid sample, for example samples 100, 133, 166 and 200
			// give (200 - 100) / 3 = 33 ms.
			avgFrameMs = ((currentTime - timeSamples[(4 - sampleCount)]) / (sampleCount - 1));
		}

		else {
			avgFrameMs = 0;
		}
		frameDelta = animTimer;
		animTimer += avgFrameMs;
		// animTimer moves forward by the average, then closes a quarter of its gap to the real
		// time; a 40 ms lag adds 10 ms, so it follows the clock smoothly without jumping.
		animTimer += (currentTime - animTimer >> 2);
		frameDelta = (animTimer - frameDelta);
		// A gap of more than a second in either direction, after a pause or a clock change, is
		// replaced by a fixed 10 ms step so animations do not jump.
		if ((i < -1000) || (i > 1000)) {
			frameDelta = 10;
		}

		if (frameDelta < 0) {
			frameDelta = 0;
		}
		if (inGame) {
			accumMs += frameDelta;
		}
		// blinkOn toggles about every 300 ms of animation time.
		if (animTimer - lastBlinkTime > 300) {
			blinkOn = (!blinkOn);
			lastBlinkTime = animTimer;
		}
	}

	private static void saveOptions() {
		writeRecord("ropt", saveData);
	}

	private static void periodicUpdate(int paramInt1, int paramInt2) {
		if (!loadingAnimOn)
			return;
		updateTiming();
		// If the timer went backwards, the last tick is moved one second back so the next check
		// advances the frame at once.
		if (lastLoadingTick > animTimer) {
			lastLoadingTick = (animTimer - 1000);
		}
		// The loading animation moves forward every 500 ms, looping over 4 frames in the short
		// cycle and 6 otherwise.
		if (animTimer - lastLoadingTick > 500) {
			if (shortLoadingCycle) {
				loadingFrame += 1;
				if (loadingFrame > 3)
					loadingFrame = 0;
			} else {
				loadingFrame += 1;
				if (loadingFrame > 5) {
					loadingFrame = 0;
				}
			}

			syncFrame();
			lastLoadingTick = animTimer;
		}
	}

	public final void hideNotify() {
		if ((fadeOut) && (!pauseSuppressed)) {
			// Sends the key whose shifted code is dataTable[31], since keyPressed adds 50 back.
			instance.keyPressed(dataTable[31] - 50);
		}
		pauseAllSounds();
		if ((inGame) && (!dialogOpen)) {
			// Leaving the screen during play, without an open dialog, restarts the level.
			restartLevel();
		}
		isHidden = true;
	}

	public final void showNotify() {
		clearKeyLog();
		justShown = true;
		if ((fadeOut) && (!pauseSuppressed)) {
			instance.keyPressed(dataTable[31] - 50);
		}
		isHidden = false;
	}

	private static byte[] readRecord(String paramString) {
		RecordStore localRecordStore = null;
		byte[] arrayOfByte = null;
		try {
			localRecordStore = RecordStore.openRecordStore(paramString, false);
			// Every store holds one record, and its id is 1; any failure, including a missing
			// store, yields null.
			arrayOfByte = localRecordStore.getRecord(1);
		} catch (Exception localException) {
		}
		try {
			if (localRecordStore != null)
				localRecordStore.closeRecordStore();
		} catch (Exception localException1) {
		}
		return arrayOfByte;
	}

	private static boolean writeRecord(String paramString,
			byte[] paramArrayOfByte) {
		RecordStore localRecordStore = null;
		boolean bool = true;
		try {
			localRecordStore = RecordStore.openRecordStore(paramString, true);
			ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
			localByteArrayOutputStream.write(paramArrayOfByte, 0,
					paramArrayOfByte.length);
			byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
			// The first write adds record 1; later writes overwrite it so the store never grows
			// past one record.
			if (localRecordStore.getNumRecords() == 0)
				localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
			else
				localRecordStore.setRecord(1, arrayOfByte, 0,
						arrayOfByte.length);
		} catch (Exception localException) {
			bool = false;
		}
		try {
			if (localRecordStore != null)
				localRecordStore.closeRecordStore();
		} catch (Exception localException1) {
		}
		return bool;
	}

	private static void deleteAllRecords() {
		String[] arrayOfString = RecordStore.listRecordStores();
		for (int i = 0; i < arrayOfString.length; i++) {
			try {
				RecordStore.deleteRecordStore(arrayOfString[i]);
			} catch (Exception localException) {
			}
		}
		// Deleting the stores always ends the application, even when some deletions fail.
		quitApp();
	}

	private static void closeResource() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception localException) {
			}
			resourceStream = null;
		}
	}

	private static void openResource(String paramString, long paramLong) {
		try {
			periodicUpdate(4, (int) paramLong);
			closeResource();
			DataInputStream localDataInputStream = new DataInputStream(
					instance.getClass().getResourceAsStream(
							new StringBuffer().append("/")
									.append(paramString).toString()));
			// skip may skip fewer bytes than asked, so it is repeated until the whole offset is
			// consumed.
			for (; paramLong > 0L;) {
				paramLong -= localDataInputStream.skip(paramLong);
			}
			resourceStream = localDataInputStream;
		} catch (Exception localException) {
		}
	}

	private static void readFully(int paramInt1, int paramInt2,
			byte[] paramArrayOfByte) throws IOException {
		// read returning -1 at end of stream would move the counters the wrong way and never
		// finish, so the length must fit in the resource.
		while (paramInt2 > 0) {
			int i = resourceStream.read(paramArrayOfByte, paramInt1,
					paramInt2);
			paramInt1 += i;
			paramInt2 -= i;
		}
	}

	private static byte[] loadBlock(int paramInt1, int paramInt2,
			int paramInt3, byte[] paramArrayOfByte) {
		// The caller's buffer is reused when it is large enough; otherwise a new one of exactly
		// the requested size is made.
		if ((paramArrayOfByte == null) || (paramArrayOfByte.length < paramInt3))
			paramArrayOfByte = new byte[paramInt3];
		try {
			openResource(new StringBuffer().append("b").append(paramInt1)
					.toString(), paramInt2);
			readFully(0, paramInt3, paramArrayOfByte);
			closeResource();
		} catch (IOException localIOException) {
		}
		return paramArrayOfByte;
	}

	private static void clearStrings(int paramInt) {
		// dataTable from 323 gives the first string index of each group; group n covers indices up
		// to, not including, the start of group n + 1.
		for (int i = dataTable[(323 + paramInt)]; i < dataTable[(323
				+ (paramInt + 1))]; i++)
			stringTable[i] = null;
	}

	private static void loadStrings(int paramInt) {
		// A group counts as loaded when its first string is non-null, so clearStrings must clear
		// the whole range for a reload to happen.
		if (stringTable[dataTable[(323 + paramInt)]] != null)
			return;
		try {
			openResource("l", blockOffsets[(0 + paramInt)]);
			for (int i = dataTable[(323 + paramInt)]; i < dataTable[(323
					+ (paramInt + 1))]; i++)
				stringTable[i] = resourceStream.readUTF();
			closeResource();
		} catch (Exception localException) {
		}
	}

	private static String replacePlaceholder(String paramString1,
			String paramString2, int paramInt) {
		String str1 = new StringBuffer().append("%").append(paramInt)
				.toString();
		int i;
		// Only the first occurrence of %n is replaced.
		if ((i = paramString1.indexOf(str1)) == -1) {
			return paramString1;
		}
		String str2 = new StringBuffer()
				.append(paramString1.substring(0, i)).append(paramString2)
				.append(
						paramString1.substring(i + str1.length(), paramString1
								.length())).toString();
		paramString1 = str2;
		return paramString1;
	}

	private static void clearKeyLog() {
		keyLogCount = 0;
		for (int i = 0; i < 175; i++)
			keysHeld[i] = false;
	}

	// key codes are stored shifted by 50 so they index from zero
	public final void keyPressed(int paramInt) {
		lastKeyMs = (int) System.currentTimeMillis();
		int i;
		int j;
		synchronized (keyLock) {
			keyLock.notifyAll();
			// Codes are shifted by 50 to index keysHeld, so only codes from -50 to 124 are kept.
			i = paramInt + 50 >= 175 ? 1 : 0;
			j = paramInt < -50 ? 1 : 0;
		}
		if ((i | j) != 0) {
			return;
		}
		keyEventPending = true;
		// The log has 20 slots; when it holds 19 entries it is cleared and held keys are reset
		// before the new event is added, so events are dropped rather than overflowing.
		if (keyLogCount >= 19) {
			clearKeyLog();
		}
		paramInt += 50;
		keyLogCodes[keyLogCount] = paramInt;
		keyLogPressed[keyLogCount] = true;
		keyLogCount += 1;
	}

	public final void keyReleased(int paramInt) {
		if (((paramInt + 50 >= 175 ? 1 : 0) | (paramInt < -50 ? 1 : 0)) != 0) {
			return;
		}
		keyEventPending = true;
		if (keyLogCount >= 19) {
			clearKeyLog();
		}
		paramInt += 50;
		keyLogCodes[keyLogCount] = paramInt;
		keyLogPressed[keyLogCount] = false;
		keyLogCount += 1;
	}

	// values from 65536 up pack a count (high half) and a table offset (low half)
	private static boolean isKeyHeld(int paramInt) {
		if (paramInt < 65536) {
			if (paramInt < 175) {
				return keysHeld[paramInt];
			}
			return false;
		}

		// The count in the high half says how many dataTable entries to check, starting at the
		// offset in the low half; a value of 3 << 16 | 10 checks entries 10 to 12.
		for (int i = 0; i < paramInt >> 16; i++) {
			if ((dataTable[((paramInt & 0xFFFF) + i)] < 175)
					&& (keysHeld[dataTable[((paramInt & 0xFFFF) + i)]])) {
				return true;
			}

		}

		return false;
	}

	private static boolean containsKeyCode(int paramInt1, int paramInt2) {
		if (paramInt2 < 65536) {
			if (paramInt1 == paramInt2) {
				return true;
			}
			return false;
		}

		for (int i = 0; i < paramInt2 >> 16; i++) {
			if (dataTable[((paramInt2 & 0xFFFF) + i)] == paramInt1) {
				return true;
			}

		}

		return false;
	}

	private void requestRepaint() {
		paintDone = false;
		repaintRequested = true;
		repaint();
		// serviceRepaints blocks until paint has run, and paint draws only while repaintRequested
		// is set.
		serviceRepaints();
	}

	public final void paint(Graphics paramGraphics) {
		cachedFontStyle = -1;
		if (!repaintRequested)
			return;
		repaintRequested = false;
		graphics = paramGraphics;
		if (loadingPaint) {
			if (showLoadingBox) {
				String str1 = stringTable[18];
				for (int i = 0; i < 1 + dotPhase % 3; i++) {
					str1 = new StringBuffer().append(str1).append(".")
							.toString();
				}

				dotPhase += 1;

				// The box is sized for the text with three dots plus a quarter, so it stays still
				// while the dots cycle.
				int j = measureText(0, new StringBuffer()
						.append(stringTable[18]).append("...").toString());
				j += (j >> 2);
				int k = bigFont.getHeight();
				// The box is 2 text lines high and centred on y 120, with a one-pixel black shadow
				// offset below and left.
				int m = 120 - (k >> 1) - k;
				graphics.setColor(0);
				graphics.fillRect(160 - (j >> 1) - 1, m + 2, j, k << 1);
				graphics.setColor(1010612);
				graphics.fillRect(160 - (j >> 1), m, j, k << 1);
				graphics.setColor(16757760);
				graphics.drawRect(160 - (j >> 1), m, j, k << 1);
				drawStyledText(
						0,
						str1,
						160 - (measureText(0, new StringBuffer().append(
								stringTable[18]).append("...").toString()) >> 1),
						120, 36);
				showLoadingBox = false;
			} else {
				drawLoading();
			}
		} else if (inGame) {
			if (backgroundPhase == 0)
				pickPalette();
			fillGradientRect(96, 0, 128, 240, gradientStart, gradientMiddle, gradientEnd);
			drawPieces();
			drawBonusItems();
			drawStatusBar();
			drawCells();
			drawItems();
			if ((level != 60)
					|| (((gameState < 18) || (gameState > 23))
							&& (gameState != 27) && (animMode <= 0))) {
				if ((!leftIconHidden) && (!compactMode) && (15 != gameState))
					drawFrame(16, 2, 238, 36, 0);
				if ((15 != gameState) && (12 != gameState))
					drawFrame(17, 318, 238, 40, 0);
			}

			drawSideIcons();
			if (!compactMode) {
				drawBorder();
			}
			drawHud();
			if (overlayFirst)
				renderScreen();
			if ((gameState == 19) || (gameState == 20) || (gameState == 21)
					|| (gameState == 22)) {
				graphics.setColor(16777215);
				textOffset = 0;
				if ((popupFrame == 0) && (gameState == 22)) {
					// popupX and popupY are 16.16 fixed point, so shifting right by 16 gives whole
					// pixels.
					drawStyledText(3, currentText, popupX >> 16,
							popupY >> 16, 20);
				}
				if (popupFrame > 0)
					if (gameState == 20) {
						drawFrame(popupFrame, popupX >> 16,
								popupY >> 16, 36, 0);
						drawFrame(56,
								(popupX >> 16) - 14 - -3,
								(popupY >> 16)
										- fontHeight(3) / 2 + 6, 36,
								0);
					} else {
						drawFrame(popupFrame, popupX >> 16,
								popupY >> 16, 20, 0);
					}
			}
			drawPlayerIcons();
			drawParticles();
			if ((messageTime > 0) && (messageTime > 0)) {
				graphics.setColor(16777215);
				textOffset = 0;
				drawStyledText(1024, stringTable[(23 + messageIndex)], 160,
						messageY >> 11, 33);
				drawFrame(messageIcon, 160, messageY >> 11, 17, 0);
			}
			// The banner shows only when level and level - 1 fall in different ten-level groups of
			// the three-group cycle, for example level 11 against level 10.
			if ((gameState == 2)
					&& (((level - 1) / 10 % 3 + 1)
							% 3 != ((level - 2) / 10 % 3 + 1)
							% 3)) {
				graphics.setColor(16552455);
				textOffset = 0;
				drawStyledText(1024, stringTable[130], 160,
						bannerY >> 14, 33);
			}
			if ((gameState == 25) && (popupFrame != -1)) {
				drawTile(popupFrame, popupX >> 16, popupY >> 16);
			}
			if (outroState >= 3) {
				graphics.setColor(16777215);
				textOffset = 0;
				if (outroState != 4) {
					int i = outroY >> 11;
					int j = cellIndex;
					int k = i;
					int m = 0;
					int n = 1024;
					paintText(1024, 0, k, cellCodes[j]);
				}
				// Fade steps up to 3 draw a backdrop stage; beyond that the screen is filled with
				// black.
				if (fadeStep > 3) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 320, 240);
				} else {
					drawBackdrop(fadeStep - 1);
				}
			}
			if (noticeTimer > -1) {
				graphics.setColor(16777215);
				textOffset = 0;
				drawStyledText(1024, stringTable[146], 160, noticeY, 17);
			}
			drawHeaderFooter(-1, -1);
			if (!overlayFirst)
				renderScreen();
		} else {
			renderFrame();
		}
		paintDone = true;
	}

	// paints the loading screen and waits until paint has run
	private static void syncFrame() {
		if (!paintDone)
			return;
		justShown = false;
		loadingPaint = true;
		instance.requestRepaint();
		// Busy-waits with yield until paint sets paintDone, so callers see the loading frame on
		// screen before going on.
		do {
			try {
				Thread.yield();
			} catch (Exception localException) {
			}
		} while (!paintDone);
		loadingPaint = false;
	}

	public GameScreen() {
		super(false);
	}

	public GameScreen(MainMidlet paramA) {
		super(false);
		audioController = paramA;
		instance = this;
		setFullScreenMode(true);
		// The thread is only created here; starting it is left to the caller.
		gameThread = new Thread(this);
	}
}
