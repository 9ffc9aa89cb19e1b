/*
 * Holds the whole game state in static fields and draws it on a MIDP Canvas. paint draws at most
 * once per raised frameReady flag and hands off to one drawing method chosen by screenId; drawHud
 * repaints only the HUD strips whose bits are set in dirtyFlags, bits that addScore and formatTime
 * set. computeSpeed derives the current speed from timeLeft, from the bounds that
 * updateSpeedLimits sets and from the decaying pendingDelta boost. loadRecord and saveRecord move
 * progress through one shared byte buffer and one RMS record with little-endian helpers, so both
 * must list the fields in the same order.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameState extends Canvas implements Runnable, LifecycleListener
{
	static boolean flagA = false;
	static int cacheA = 0;
	static int rampSpeed = 0;
	static boolean useFixedTimer = true;
	static long lastSaveTime = 0L;
	static int pendingDelta = 0;
	static int[] costTable = {
	 56, 56, 56, 56, 58, 60};
	static long elapsedMs;
	static int hintA;
	static int hintB;
	static int timerCount = 0;
	static byte soundFlag = 0;
	static byte[]   blobData;
	static boolean[] unlockedFlags;
	static boolean[] flagsB;
	static boolean[] flagsC;
	static Random rng = new Random();
	static int lastScore;
	static boolean bonusEnabled = false;
	static int lastBonusA = 0;
	static int lastBonusB = 0;
	static int dialogId;
	static int speedScale = 1;
	static int saveVersion = 0;
	static int difficulty = 0;
	static int speedLevel;
	static int progress;
	static boolean recordLoaded = false;
	static Layer[] layers = new Layer[4];
	static BitmapFont[] sprites;
	static int screenOffset = 0;
	static long startTime;
	static Walker[] actors;
	static byte lives;
	static byte storedVersion;
	static byte gameMode;
	static boolean recordReady = true;
	static long totalScore = 0L;
	static long scoreValue = 0L;
	static boolean paused = false;
	/**
	 * Remaining play time in milliseconds; computeSpeed measures elapsed time against the same
	 * 180000 start value.
	 */
	static long timeLeft = 180000L;
	static byte sessionFlag = 1;
	static byte saveFormat = 1;
	static Image background;
	static int pendingRetries = 0;
	static int[] choiceRows;
	static int cursor;
	static byte[][] byteTables;
	static int tickCount;
	/**
	 * Pairs of colours, indexed by levelData[levelIndex][4], passed as the two colours of each
	 * drawBand call in drawHud.
	 */
	static int[][] palette = {{3414901, 7416742}, {15876608, 16744474}, {3945378, 5655485}, {2713139, 6000442},
			{7542393, 10888604}, {1654334, 3114305}, {9450496, 13269760}, {7542393, 10888604}, {3414901, 7416742}};
	/**
	 * Bit mask of HUD regions that need redrawing: formatTime sets 0x8 when the displayed second
	 * changes and addScore sets 0x4.
	 */
	static int dirtyFlags = 1;
	static int pendingAction;
	static int scoreFlash;
	static int countA;
	static int hoverIndex2;
	static int frameTick;
	/**
	 * maxWidth is the upper speed bound and maxHeight the base speed; updateSpeedLimits recomputes
	 * both.
	 */
	static int maxWidth = 2048;
	static int maxHeight = 1408;
	/**
	 * Ten settings; each is saved as a single byte, so only values in the byte range survive a
	 * save and reload.
	 */
	static short[] settings = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
	static byte[] levelProgress;
	static byte dataBuffer[] = null;
	public static boolean gamePaused = false;
	static short charWidths[];
	static public byte arcTable[];
	/**
	 * 57 long slots, serialized as 57 * 8 bytes; addScore adds every score gain into slot 14.
	 */
	static long bestTimes[] = new long[57];
	static int special_a;
	static int special_b;
	static long special_x;
	static int bestLapCount;
	static int bestLapScore;
	static long bestPenalty;
	static long nowTime = 0L;
	static long frameDelta = 0L;
	/**
	 * paint returns at once unless this is set and clears it when it draws, so each time it is set
	 * yields at most one frame.
	 */
	static boolean frameReady;
	static int hitTotal = 0;
	static int ticksElapsed;
	static int cooldown = 0;
	static int killCount2;
	static int screenId;
	static byte difficulty3;
	static boolean[] dialogShown;
	static boolean hasSaved = false;
	static int levelIndex = 0;
	static int bonusCount;
	static int levelData[][];
	static boolean leftLocked;
	static boolean optionB;
	static int buttonX;
	static int cursorX2;
	static int lastTouchX;
	static int lastTouchY;
	static boolean exitRequested2 = false;

	public final synchronized void paint(Graphics g)
	{
		if(!frameReady)
			return;
		frameReady = false;
		try
		{
			// Screens 3 and 24 share paintInfo; any id without a case draws nothing, and the catch
			// below drops any exception a screen throws.
			switch(screenId)
			{
			case 0:
				paintSplash(g);
				break;

			case 1:
				paintLoading(g);
				break;

			case 2:
				paintSplash2(g);
				break;

			case 3:
			case 24:
				paintInfo(g);
				break;

			case 6:
				drawScreen(g);
				break;

			case 11:
				drawPopup(g);
				break;

			case 13:
				drawOverlay(g);
				break;

			case 14:
				renderFrame(g);
				break;

			case 15:
				drawGame2(g);
				break;

			case 16:
				drawMenu(g);
				break;

			case 17:
				paintGame3(g);
				break;

			case 18:
				paintGame(g);
				break;

			case 19:
				paintUnused(g);
				break;

			case 20:
				drawGame(g);
				break;

			case 21:
				paintHighScores(g);
				break;

			case 26:
				paintMenu(g);
				break;

			case 27:
				paintPopup(g);
				break;

			case 28:
				renderMenu(g);
				break;

			case 29:
				paintPage(g);
				break;

			default:
				break;
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Caches the ones digit of the remaining seconds and the lives count, flags a changed touch
	 * position with bit 0x10 in pendingAction, and counts cooldown down toward zero without going
	 * below it.
	 */
	private static final void tickHud() {
	// Example: timeLeft 47300 gives 47 whole seconds and a ones digit of 7.
	int sec = ((int)timeLeft / 1000) % 10;
	if(countA != sec)
		countA = sec;
	if(hoverIndex2 != lives)
		hoverIndex2 = lives;
	// The last touch position is stored, so the 0x10 request is raised only once per move.
	if(lastTouchX != buttonX || lastTouchY != cursorX2)
	{
		pendingAction |= 0x10;
		lastTouchX = buttonX;
		lastTouchY = cursorX2;
	}
	if(cooldown > 0)
		cooldown--;
	}
	/**
	 * Sets fonts 2 and 3 to the palette in column 3 of the current level row.
	 */
	private static final void refreshSprites() {
	sprites[3-1].setPalette(levelData[levelIndex][3]);
	sprites[3-1].setPalette(levelData[levelIndex][3]);
	sprites[3].setPalette(levelData[levelIndex][3]);
	}
	/**
	 * Repaints the HUD strip at the top of the 240x320 screen. For each dirtyFlags bit it clips to
	 * that bit's region and repaints the 240x20 band background before drawing the text, so only
	 * that region changes.
	 */
	private static final void drawHud(Graphics g) {
		// Built only in modes 9 and 3; formatTime may set dirty bit 0x8 here, which the 0x8 check
		// further down then reads in the same call.
		String ct = ( ((int)gameMode == 9 || (int)gameMode == 3 ) ? formatTime(timeLeft, true) : "");
		// 0x40 + 0x10 = 0x50, so both bits are raised in pendingAction on every HUD draw.
		pendingAction |= ((int) 0x00000040L) + ((int) 0x00000010L);
		refreshSprites();
		sprites[66].setPalette(levelData[levelIndex][4]);
		g.setClip(0, 0, 240, 320);
		BitmapFont.setGraphics(g);
		System.out.println("_flagsBB--------" +dirtyFlags);

	if((dirtyFlags & 0x20) != 0)
	{
		drawBand(0, 0, 240, 20, palette[levelData[levelIndex][4]][0], palette[levelData[levelIndex][4]][1], g);
		sprites[66].drawFrame(0, 36, 2, 0);
	}

	if((dirtyFlags & 0x00000002) != 0 && gameMode != 3)
	{
		g.setClip(0, 0, 34, 18+1);
		drawBand(0, 0, 240, 20, palette[levelData[levelIndex][4]][0], palette[levelData[levelIndex][4]][1], g);
		drawLivesHud(g);
	}
	// The score region is left out in modes 2 and 5 and while bonusEnabled is set.
	if((dirtyFlags & 0x00000004) != 0 && gameMode != 2 && !bonusEnabled && gameMode != 5)
	{
		g.setClip(48+1, 12+1, 52+1, 5+1);
		drawBand(0, 0, 240, 20, palette[levelData[levelIndex][4]][0], palette[levelData[levelIndex][4]][1], g);
		g.setClip(45, 13, 71-1, 7-1);
			drawTimeHud(g);
	}
	if((dirtyFlags & 0x00000008) != 0 && ((int)gameMode == 9 || (int)gameMode == 3))
	{
		g.setClip(130, 0, 79-1, 20-1);
		drawBand(0, 0, 240, 20, palette[levelData[levelIndex][4]][0], palette[levelData[levelIndex][4]][1], g);
		sprites[3].setPalette(levelData[levelIndex][4]);
		sprites[66].drawFrame(2, 240, 0, 0);
		sprites[3].drawString(ct, 180, 1, 17);
	}
	// Restores the full clip so that the region clips above do not limit the drawing that follows.
	g.setClip(0, 0, 240, 320);
	// Modes 5, 0, 3, 1 and 8 show bonusCount, while mode 2 shows killCount2 in the same area.
	if((int)gameMode == 5 || (int)gameMode == 0 || (int)gameMode == 3 || (int)gameMode == 1 || (int)gameMode == 8)
	{

		if((dirtyFlags & (int) 0x00000100L) != 0)
			{
			drawBand(0, 0,  240, 20, palette[levelData[levelIndex][4]][0], palette[levelData[levelIndex][4]][1], g);
			sprites[3-1].drawString(""+lastBonusB+" : "+lastBonusA, 120, 20+1, 3);
			}

		if((dirtyFlags & (int) 0x00000040L) != 0)
			{
			g.setClip(130, 0, 79-1, 20-1);
			drawBand(0, 0, 240, 20, palette[levelData[levelIndex][4]][0], palette[levelData[levelIndex][4]][1], g);
			try
				{
					// The label text is chunk 100 decoded as UTF-8; if it can't be read the label
					// is skipped and the count is still drawn.
					sprites[3-1].drawString(new String(getChunkBytes(100),"UTF-8"), 180, 0-8, 17);
				}
				catch(Exception e) {}
			sprites[3].drawString(""+bonusCount, 180, 1, 17);
			}

	}
	else if((int)gameMode == 2)
	{
		if((dirtyFlags & (int) 0x00000080L) != 0)
		{
			g.setClip(130, 0, 78, 20-1);
			drawBand(0, 0, 240, 20, palette[levelData[levelIndex][4]][0], palette[levelData[levelIndex][4]][1], g);
			try {
			sprites[2].drawString(new String(getChunkBytes(607),"UTF-8"), 180, 0-8, 17);
			}	catch(Exception e){}
			sprites[3].drawString("" + killCount2, 180, 1, 17);
		}
	}
	// The touch pointer is drawn only on screen 14.
	if(screenId == 14)
		drawPointer(g, buttonX, cursorX2);
	}
	/**
	 * Splits the milliseconds into two-digit hour, minute and second fields. Example: 3725000
	 * gives "01:02:05", 65000 gives "01:05", and 45000 gives "0:45" with shortForm or "00:45"
	 * without it.
	 */
	private static final String formatTime(long millis, boolean shortForm) {
		int seconds = (int) millis / 1000;
		// Side effect: raises dirty bit 0x8 once per new whole second, so the time region is
		// redrawn only when its text changes.
		if (seconds != frameTick) {
			frameTick = seconds;
			dirtyFlags |= 0x00000008;
		}
		int hours = seconds / 3600;
		int minutes = (seconds - hours * 3600) / 60;
		int secs = seconds % 60;
		int hoursTens = hours / 10 % 10;
		hours = hours % 10;
		int minutesTens = minutes / 10 % 10;
		minutes = minutes % 10;
		int secsTens = secs / 10 % 10;
		secs = secs % 10;
		if (minutesTens + minutes == 0 && hoursTens + hours == 0 && shortForm)
			return "0:" + secsTens + secs;
		if (hoursTens + hours == 0)
			return "" + minutesTens + minutes + ":" + secsTens + secs;
		else
			return "" + hoursTens + hours + ":" + minutesTens + minutes + ":" + secsTens + secs;
	}
	private static final String formatScore(long value) {
		return formatScoreLevel(value, true);
	}
	private static final String formatScoreLevel(long value, boolean abbreviate) {
		return formatCompact(value, abbreviate, 0);
	}
	/**
	 * Writes value with thousands separators and, with abbreviate, drops whole groups of three
	 * digits for a K/M/B/T suffix; extraDigits raises every threshold. Example: 12345678 has 8
	 * digits, and 8 > 7 gives suffix 1, so it shows "12", separator, "345K".
	 */
	private static final String formatCompact(long value, boolean abbreviate, int extraDigits) {
		byte suffixIndex = 0;
		if (value > 0L) {
			StringBuffer digits = new StringBuffer(String.valueOf(value));
			// The number of separators for the full number: 6 digits give 2 - 1 = 1 and 7 digits
			// give 2 - 0 = 2.
			int groups = (digits.length() / 3) - (digits.length() % 3 != 0 ? 0 : 1);
			if (abbreviate) {
				if (digits.length() > 16 + extraDigits)
					suffixIndex = 4;
				else if (digits.length() > 13 + extraDigits)
					suffixIndex = 3;
				else if (digits.length() > 10 + extraDigits)
					suffixIndex = 2;
				else if (digits.length() > 7 + extraDigits)
					suffixIndex = 1;
			}
			// The digits are reversed so that dropping the low groups and inserting the separators
			// work from index 0; the second reverse restores the order.
			digits.reverse();
			StringBuffer grouped = digits.delete(0, 3 * suffixIndex);
			// insert the thousands separator between each group of three digits
			for (int k = 0; k < groups - suffixIndex; k++)
				try {
					// The + k steps past the k separators already inserted, counting each as one
					// character.
					grouped.insert((k * 3) + k + 3,
							new String(getChunkBytes(329), "UTF-8"));
				} catch (Exception e) {
				}
			grouped.reverse();
			if (suffixIndex == 2)
				grouped = grouped.append("M");
			else if (suffixIndex == 1)
				grouped = grouped.append("K");
			else if (suffixIndex == 3)
				grouped = grouped.append("B");
			else if (suffixIndex == 4)
				grouped = grouped.append("T");
			return grouped.toString();
		} else {
			// Zero and negative values both give "0".
			return "0";
		}
	}
	/**
	 * Draws HUD icon frame 1 with the lives count beside it.
	 */
	private static final void drawLivesHud(Graphics g) {
		sprites[66].drawFrame(1, 2, 6-1, 0);
		sprites[3].drawString("" + (int)lives, 18 + 6, 2+1, 17);
	}
	/**
	 * Draws the formatted, abbreviated score at (54, 15) with the palette from column 3 of the
	 * current level row.
	 */
	private static final void drawTimeHud(Graphics g) {
		int fontIndex;
		if (scoreFlash > 0) {
			fontIndex = 2;
		} else {
			fontIndex = 2;
		}
		sprites[fontIndex].setPalette(levelData[levelIndex][3]);
		sprites[fontIndex].drawString("" + formatScore(scoreValue), 54, 15, 6);
	}

	/**
	 * Adds to the score with a 13-digit cap and raises scoreFlash by 10, up to 30. bestTimes[14]
	 * gets the uncapped amount. pendingAction bits 1 | 2 | 4 and dirty bit 0x4 ask for the score
	 * to be redrawn.
	 */
	static final void addScore(long amount) {
		scoreValue += amount;
		scoreFlash += 10;
		if (scoreFlash > 30) {
			scoreFlash = 30;
		}
		if (scoreValue > 9999999999999L) {
			scoreValue = 9999999999999L;
		}
		bestTimes[14] += amount;
		pendingAction |= 7;
		dirtyFlags |= 4;
	}

	/**
	 * Takes amount from the score and from special_a and special_b, clamping each at zero; it sets
	 * no redraw bits.
	 */
	private static final void subtractScore(long amount) {
		scoreValue -= amount;
		special_a = (int) (special_a - amount);
		special_b = (int) (special_b - amount);
		if (scoreValue < 0L) {
			scoreValue = 0L;
		}
		if (special_a < 0) {
			special_a = 0;
		}
		if (special_b < 0) {
			special_b = 0;
		}
	}

	/**
	 * Returns the current speed. Outside modes 9, 10 and 7 it is base plus time bonus plus any
	 * boost. In those modes it steers toward a target set by the hit ratio, rising gradually. With
	 * bonusEnabled it starts from a fixed 1920.
	 */
	static final int computeSpeed() {
		int unused = 0;
		int baseSpeed = maxHeight;
		// speed bonus grows as the remaining time runs out
		int timeBonus = (int) ((180000L - timeLeft) * 768L / 180000L);
		if (timeBonus < 0) {
			timeBonus = 0;
		}
		if (timeBonus > 768) {
			timeBonus = 768;
		}
		int speed = baseSpeed + timeBonus;
		// pendingDelta adds 256 per unit and moves one step toward zero on each call, so a boost
		// fades. Example: 1408 + 384 + 2 * 256 = 2304, capped to 2048, and pendingDelta drops to
		// 1.
		if (gameMode != 9 && gameMode != 10 && gameMode != 7) {
			if (pendingDelta != 0) {
				speed += pendingDelta * 256;
				if (speed > maxWidth) {
					speed = maxWidth;
				}
				if (pendingDelta > 0) {
					pendingDelta--;
				} else {
					pendingDelta++;
				}
			}
			return speed;
		}
		// Returning here while hitTotal is 0 also keeps the divisions by hitTotal below from
		// running with zero.
		if (hitTotal == 0 && !bonusEnabled) {
			return speed;
		}
		if (!bonusEnabled) {
			int weighted = ticksElapsed - (hitTotal - ticksElapsed) * 4 / 5;
			// Example: hitTotal 10 and ticksElapsed 5 give weighted 5 - 4 = 1; with maxWidth 2048,
			// speed 1792 and timeBonus 384 the span is 640, so target = 2048 - 64 = 1984.
			int target = maxWidth - (maxWidth - speed + timeBonus) * weighted / hitTotal;
			if (target > maxWidth) {
				target = maxWidth;
			}
			if (useFixedTimer) {
				// Limits each rise above the cached value to span / hitTotal, which is 64 in the
				// example above.
				if (target - cacheA > (maxWidth - speed + timeBonus) / hitTotal) {
					target = cacheA + (maxWidth - speed + timeBonus) / hitTotal;
				}
				// The target and any boost are applied at most once every 500 ms; between updates
				// the cached value is returned, never lower than the base speed.
				if (nowTime - lastSaveTime > 500L) {
					lastSaveTime = nowTime;
					if (pendingDelta != 0) {
						target += pendingDelta * 256;
						if (target < speed) {
							target = speed;
						}
						if (target > maxWidth) {
							target = maxWidth;
						}
						if (pendingDelta > 0) {
							pendingDelta--;
						} else {
							pendingDelta++;
						}
					}
					cacheA = target;
					return target;
				}
				if (cacheA < speed) {
					cacheA = speed;
				}
				return cacheA;
			}
			// Without useFixedTimer the speed ramps linearly from maxHeight to target over 25
			// seconds after lastSaveTime, then switches to the timed mode. Example: (1984 - 1408)
			// / 25 = 23, and 23 * 10 + 1408 = 1638 after 10 seconds.
			if (lastSaveTime == 0L) {
				return speed;
			}
			int elapsedSeconds = (int) ((nowTime - lastSaveTime) / 1000L);
			if (elapsedSeconds <= 25) {
				rampSpeed = (target - maxHeight) / 25 * elapsedSeconds + maxHeight;
				cacheA = rampSpeed;
			} else {
				useFixedTimer = true;
				lastSaveTime = nowTime;
			}
			return rampSpeed;
		}
		// In bonus play the speed starts at 1920, and a boost stays between the base speed and
		// maxWidth.
		int bonusSpeed = 1920;
		int offset = screenOffset;
		if (pendingDelta != 0) {
			bonusSpeed += pendingDelta * 256;
			if (bonusSpeed < speed) {
				bonusSpeed = speed;
			}
			if (bonusSpeed > maxWidth) {
				bonusSpeed = maxWidth;
			}
			if (pendingDelta > 0) {
				pendingDelta--;
			} else {
				pendingDelta++;
			}
		}
		return bonusSpeed;
	}

	/**
	 * Scales a value given per 66 ms frame by the measured frameDelta; example: 100 with
	 * frameDelta 33 gives 50.
	 */
	static final int scaleByFrame(int value) {
		return (int) (value * frameDelta / 66L);
	}

	/**
	 * Resets the speed bounds and widens them by 256 for every 32 bonuses (or speed levels in
	 * modes 9, 10 and 7). Mode 5 uses fixed bounds and mode 6 keeps the defaults. Example:
	 * bonusCount 64 adds 512, giving 2560 and 1920; both bounds are capped at 2560.
	 */
	private static final void updateSpeedLimits() {
		maxWidth = 2048;
		maxHeight = 1408;
		if (gameMode != 9 && gameMode != 10 && gameMode != 7) {
			if (gameMode == 5) {
				maxWidth = 2560;
				maxHeight = 1920;
			} else if (gameMode != 6) {
				maxWidth = 2048 + (bonusCount << 8) / 32;
				maxHeight = 1408 + (bonusCount << 8) / 32;
			}
		} else {
			maxWidth = 2048 + 256 * speedLevel / 32;
			maxHeight = 1408 + 256 * speedLevel / 32;
		}
		if (maxHeight > 2560) {
			maxHeight = 2560;
		}
		if (maxWidth > 2560) {
			maxWidth = 2560;
		}
	}

	/**
	 * Reads record 1 into the shared 900-byte buffer in exactly the order saveRecord writes it.
	 * levelProgress, unlockedFlags, flagsB and dialogShown must already exist, with the lengths
	 * they had when saved, since their lengths set how many bytes are read.
	 */
	private static final void loadRecord() {
		if (dataBuffer == null) {
			dataBuffer = new byte[900];
		}
		byte[] data = dataBuffer;
		try {
			RecordStore store = RecordStore.openRecordStore("BBD2", true);
			if (store.getNumRecords() > 0) {
				store.getRecord(1, data, 0);
				int pos = 0;
				// an unknown save format version discards the saved data
				if (data[pos++] != 8) {
					store.closeRecordStore();
					resetRecord();
					gamePaused = true;
					return;
				}
				progress = data[pos++];
				for (int i = 0; i < settings.length; i++) {
					// Settings come back as signed bytes widened to short.
					settings[i] = (short) data[pos++];
				}
				for (int i = 0; i < levelProgress.length; i++) {
					levelProgress[i] = data[pos++];
				}
				saveFormat = 1;
				totalScore = readLong(data, pos);
				pos += 8;
				for (int i = 0; i < unlockedFlags.length; i++) {
					unlockedFlags[i] = data[pos++] != 0;
				}
				for (int i = 0; i < flagsB.length; i++) {
					flagsB[i] = data[pos++] != 0;
				}
				storedVersion = data[pos++];
				for (int i = 0; i < 57; i++) {
					bestTimes[i] = readLong(data, pos);
					pos += 8;
				}
				soundFlag = data[pos++];
				leftLocked = data[pos++] != 0;
				optionB = data[pos++] != 0;
				for (int i = 0; i < 59; i++) {
					dialogShown[i] = data[pos++] != 0;
				}
				hasSaved = data[pos++] != 0;
				recordReady = data[pos++] != 0;
				bestLapCount = readInt(data, pos);
				pos += 4;
				bestLapScore = readInt(data, pos);
				pos += 4;
				special_x = readLong(data, pos);
				pos += 8;
				bestPenalty = readLong(data, pos);
				pos += 8;
				int survivalUnlocked = readInt(data, pos);
				pos += 4;
				// A stored 1 sets exitRequested2; any other value leaves it as it was.
				if (survivalUnlocked == 1) {
					exitRequested2 = true;
				}
				System.out.println(" unlockSurvial ======" + survivalUnlocked);
			} else {
				gamePaused = true;
			}
			store.closeRecordStore();
		} catch (Exception e) {
			gamePaused = true;
		}
		// Runs on every path, so each level's state matches the loaded or default progress.
		for (int i = 0; i < levelProgress.length; i++) {
			updateLevelState(i);
		}
	}

	/**
	 * Writes the layout loadRecord expects, starting with format marker 8. The size is the offset
	 * after the last field, so only the used part of the 900-byte buffer is stored. The first save
	 * adds the record and later saves overwrite record 1; any exception is dropped and nothing is
	 * saved.
	 */
	private static final void saveRecord() {
		if (dataBuffer == null) {
			dataBuffer = new byte[900];
		}
		byte[] data = dataBuffer;
		int pos = 0;
		data[pos++] = 8;
		try {
			RecordStore store = RecordStore.openRecordStore("BBD2", true);
			data[pos++] = (byte) progress;
			for (int i = 0; i < settings.length; i++) {
				data[pos++] = (byte) settings[i];
			}
			for (int i = 0; i < levelProgress.length; i++) {
				data[pos++] = levelProgress[i];
			}
			int offset = writeLong(data, pos, totalScore);
			for (int i = 0; i < unlockedFlags.length; i++) {
				data[offset++] = (byte) (unlockedFlags[i] ? 1 : 0);
			}
			for (int i = 0; i < flagsB.length; i++) {
				data[offset++] = (byte) (flagsB[i] ? 1 : 0);
			}
			data[offset++] = storedVersion;
			for (int i = 0; i < 57; i++) {
				offset = writeLong(data, offset, bestTimes[i]);
			}
			data[offset++] = soundFlag;
			data[offset++] = (byte) (leftLocked ? 1 : 0);
			data[offset++] = (byte) (optionB ? 1 : 0);
			for (int i = 0; i < 59; i++) {
				data[offset++] = (byte) (dialogShown[i] ? 1 : 0);
			}
			data[offset++] = (byte) (hasSaved ? 1 : 0);
			data[offset++] = (byte) (recordReady ? 1 : 0);
			// Nested writes, innermost first: bestLapCount, bestLapScore, special_x, then
			// bestPenalty, each returning the offset for the next.
			int tail = writeLong(data, writeLong(data, writeInt(data, writeInt(data, offset, bestLapCount), bestLapScore), special_x), bestPenalty);
			System.out.println("isPaintUnlockSurVival==========" + exitRequested2);
			int size;
			// The survival flag is stored as a four-byte 0 or 1, which loadRecord compares with 1.
			if (!exitRequested2) {
				size = writeInt(data, tail, 0);
			} else {
				size = writeInt(data, tail, 1);
			}
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, size);
			} else {
				store.setRecord(1, data, 0, size);
			}
			store.closeRecordStore();
		} catch (Exception e) {}
	}

	/**
	 * Deletes the save store and restores default progress, settings and flags in memory.
	 * levelProgress is reallocated with 18 entries, which fixes how many level bytes the next save
	 * writes.
	 */
	private static final void resetRecord() {
		try {
			RecordStore.deleteRecordStore("BBD2");
			clearProgress();
			progress = 0;
			speedLevel = 0;
			settings = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
			levelProgress = new byte[18];
			for (int i = 0; i < levelProgress.length; i++) {
				levelProgress[i] = 0;
			}
			difficulty3 = 0;
			saveFormat = 1;
			sessionFlag = 1;
			totalScore = 0L;
			bestLapCount = 0;
			bestLapScore = 0;
			special_x = 0L;
			bestPenalty = 0L;
			storedVersion = 3;
			for (int i = 0; i < unlockedFlags.length; i++) {
				unlockedFlags[i] = false;
			}
			for (int i = 0; i < flagsB.length; i++) {
				flagsB[i] = false;
			}
			for (int i = 0; i < 59; i++) {
				dialogShown[i] = false;
			}
			soundFlag = 0;
			hasSaved = false;
			for (int i = 0; i < levelProgress.length; i++) {
				updateLevelState(i);
			}
		} catch (Exception e) {}
	}

	// little-endian integer write, returns the next offset
	private static final int writeInt(byte[] data, int pos, int value) {
		data[pos++] = (byte) (value & 0xff);
		data[pos++] = (byte) (value >>> 8 & 0xff);
		data[pos++] = (byte) (value >>> 16 & 0xff);
		data[pos++] = (byte) (value >>> 24 & 0xff);
		return pos;
	}

	// little-endian long write, returns the next offset
	private static final int writeLong(byte[] data, int pos, long value) {
		data[pos++] = (byte) (int) (value & 0xffL);
		data[pos++] = (byte) (int) (value >>> 8 & 0xffL);
		data[pos++] = (byte) (int) (value >>> 16 & 0xffL);
		data[pos++] = (byte) (int) (value >>> 24 & 0xffL);
		data[pos++] = (byte) (int) (value >>> 32 & 0xffL);
		data[pos++] = (byte) (int) (value >>> 40 & 0xffL);
		data[pos++] = (byte) (int) (value >>> 48 & 0xffL);
		data[pos++] = (byte) (int) (value >>> 56 & 0xffL);
		return pos;
	}

	/**
	 * Inverse of writeInt; example: bytes 0x34, 0x12, 0, 0 give 0x1234.
	 */
	private static final int readInt(byte[] data, int pos) {
		return data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 24;
	}

	/**
	 * Each byte is widened to long before shifting, because a shift of an int by 32 or more would
	 * wrap.
	 */
	private static final long readLong(byte[] data, int pos) {
		return (long) (data[pos++] & 0xff) | (long) (data[pos++] & 0xff) << 8 | (long) (data[pos++] & 0xff) << 16
				| (long) (data[pos++] & 0xff) << 24 | (long) (data[pos++] & 0xff) << 32 | (long) (data[pos++] & 0xff) << 40
				| (long) (data[pos++] & 0xff) << 48 | (long) (data[pos++] & 0xff) << 56;
	}

	/**
	 * Both resources skip a 4-byte header. Widths are little-endian 16-bit pairs, so an odd
	 * trailing byte is ignored; the arc table copies the remaining bytes as they are.
	 */
	public static final void loadTables() {
		byte[] widthData = readResource(13, false);
		int pos = 4;
		int count = (widthData.length - 4) / 2;
		charWidths = new short[count];
		for (int i = 0; i < count; i++) {
			charWidths[i] = (short) ((widthData[pos++] & 0xff) + ((widthData[pos++] & 0xff) << 8));
		}
		byte[] arcData = readResource(14, false);
		int arcPos = 4;
		int arcCount = arcData.length - 4;
		arcTable = new byte[arcCount];
		for (int i = 0; i < arcCount; i++) {
			arcTable[i] = arcData[arcPos++];
		}
	}

	/**
	 * nextInt % bound can be negative, so abs folds it into 0 to bound - 1; a bound of 0 throws
	 * ArithmeticException.
	 */
	static final int randomInt(int bound) {
		return Math.abs(rng.nextInt() % bound);
	}
}
