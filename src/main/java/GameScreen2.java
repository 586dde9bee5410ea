/*
 * Runs one play session: mode-dependent setup in numbered phases, a fixed-step update that moves
 * launched entries and advances units, board and pool, and a growing message box whose dismissal
 * chains the next message through pendingAction. A key press launches one or three entries from
 * the board centre, taking their kind from the slots queue at slotCount; removeUnit compacts out
 * entries that hit a unit or leave the 176x204 area. Score, achievement bits, award table and
 * pending action are static, so they outlive an instance. runPhase must run phases 2, 4, 5 and 6
 * in that order before update or paint, since each builds what the next reads.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 {
	/**
	 * These speeds are scaled by Rand.fixedOne() and are assigned again in runPhase(0); zeroSpeed
	 * and fallSpeed are read directly when a paused launch is turned into a single falling entry.
	 */
	private static int zeroSpeed = 0 * Rand.fixedOne();

	private static int downSpeed = -300 * Rand.fixedOne();

	private static int upSpeed = 60 * Rand.fixedOne();

	private static int sideSpeed = -280 * Rand.fixedOne();

	private static int fallSpeed = -1000 * Rand.fixedOne();

	/**
	 * Per-lane launch velocity for up to three entries fired at once: lane 0 goes straight and
	 * lanes 1 and 2 mirror each other in x. The arrays copy the scalar values at class load, and
	 * runPhase(0) reassigns only the scalars.
	 */
	private static final int[] xOffsets = { zeroSpeed, upSpeed, -upSpeed };

	private static final int[] yOffsets = { downSpeed, sideSpeed, sideSpeed };

	/**
	 * Pixel x offset of each lane from the board centre, used both for launch positions and for
	 * the preview drawn in paint.
	 */
	private static final int[] laneOffsets = { 0, +5, -5 };

	/**
	 * dragFactor goes to every Unit built in phase 5, while minDrag and maxDrag bound the speed
	 * given to units on each mode 1 automatic tick.
	 */
	private static int dragFactor = 30 * Rand.fixedOne() >> 12;

	private static int maxDrag = 80 * Rand.fixedOne() >> 12;

	private static int minDrag = 10 * Rand.fixedOne() >> 12;

	/**
	 * In mode 1, each time tickAccum passes this many milliseconds of step time, every unit's
	 * speed is recomputed.
	 */
	private static int autoTickMs = 60000;

	private int tickAccum;

	public boolean isTimed;

	private int streak;

	private int waitTime;

	private int bonusTimer;

	private int inputFlags;

	/**
	 * -1 means no key is waiting; update consumes it once and returns 1 when it is key 9.
	 */
	private int pendingKey = -1;

	private int lastAction;

	/**
	 * Action number that the next update turns into a message box, -1 for none. As a static int it
	 * starts at 0, so the first update builds action 0 unless something set it before.
	 */
	private static int pendingAction;

	private int frameAccum;

	public LevelData menu;

	/**
	 * Grows from 0 to 500 while the box opens; paint scales the box by menuSlide/500, and keys go
	 * to the menu only once it reaches 500.
	 */
	private int menuSlide;

	private boolean needsRepaint;

	private boolean inputEnabled;

	private boolean canRetry;

	private boolean refreshPending;

	/**
	 * 0, 1 or 2; chooses unit origins in phase 5, the per-step timers in update, the end-of-round
	 * rules and the menu chain.
	 */
	public static int mode;

	private int speedFactor;

	private int selectedSlot;

	private int roundTimeMs;

	private int elapsed;

	/**
	 * Mode 2 keeps one score per selectedSlot; setState(2) clears it.
	 */
	private int[] scoreHistory = new int[4];

	private static int flagBits;

	private static String message;

	private static boolean deferredFlag;

	private static int deferredBit;

	private static boolean menuOpen;

	/**
	 * One byte per award id 0 to 12, set to 1 by markUsed; reset clears all 13.
	 */
	private static byte[] usedFlags = new byte[13];

	private int noClickCount;

	public int lostCount;

	public int winCount;

	private static byte[] seenLevels;

	private static byte[] clearedLevels;

	/**
	 * keyHistory holds award ids from markUsed, newest first, with -1 for empty; action 9 shows
	 * and removes the front entry.
	 */
	private byte historySize = 16;

	private short[] keyHistory = new short[historySize];

	private String title;

	private long messageStart;

	private int blinkTimer;

	private int animTimer;

	private boolean blinkOn;

	private boolean animOn;

	private boolean messageVisible;

	private int msgX;

	private int msgY;

	public Board board;

	private Unit[] units;

	private Replay replay;

	// Positions and velocities are fixed point with 12 fractional bits.
	private int[] xPos;

	private int[] yPos;

	private int[] xVel;

	private int[] yVel;

	private boolean[] dead;

	private int unitCount;

	/**
	 * Queue of kinds to launch: slots[slotCount] is the next one and slots[slotCount + 1] can be
	 * swapped with it. Negative values -1, -2, -4 and -5 draw meter sprites 9, 7, 5 and 2, and -3
	 * draws nothing.
	 */
	private int[] slots;

	/**
	 * For each live entry, the queue index it was launched from; removeUnit renumbers these when a
	 * queue entry is removed.
	 */
	private int[] slotOf;

	private int slotCount;

	private int spawnCooldown;

	private int towerIndex;

	private int bonusIndex;

	private int level;

	private static int score;

	private int bgImage;

	private String levelName;

	private String scoreText;

	/**
	 * Indexed like meters; -1 ids are never built. meterOn and meterLevels cover indices 0 to 8,
	 * and index 9 is built in phase 4 once the level reaches meterLevels[0].
	 */
	private static final int[] meterIds = { 327698, 327699, -1, -1, 327700, -1, -1, -1, -1, 327701 };

	private static final boolean[] meterOn = { true, true, false, false, true, false, false, false, false };

	private Meter[] meters;

	/**
	 * Level from which meter index i can be built and chosen by pickSpawnType.
	 */
	private static final int[] meterLevels = { 1, 3, 4, 7, 8, 10, 11, 14, 16 };

	/**
	 * Chance out of 1000, per level group, that pickSpawnType returns a meter.
	 */
	private static final int[] spawnRates = { 30, 45, 60, 60 };

	/**
	 * While clearTimer is positive entries move twice as far per step; bossTimer and pauseTimer
	 * also count down only when no menu is open.
	 */
	private int clearTimer;

	private int pendingSpawns;

	private int bossTimer;

	private int pauseTimer;

	private Font font;

	private Font smallFont;

	/**
	 * Meter index of the active command for the blinking indicator in paint, -1 when none;
	 * onCommand stores the command number itself here.
	 */
	private int actionSlot;

	private int waveCount;

	private int waveTotal;

	public int combo;

	private int maxCombo;

	private int kills;

	private int elapsedSec;

	public static boolean gameOver;

	/**
	 * Allocates the static seenLevels and clearedLevels again, and reset then zeroes them and the
	 * static award table, so building a new instance wipes that progress for every caller.
	 */
	public GameScreen2(Font font, Font smallFont) {
		this.font = font;
		this.smallFont = smallFont;
		seenLevels = new byte[10];
		clearedLevels = new byte[10];
		reset();
	}

	/**
	 * Closes any open box first; modes 0 to 2 all select the level, and mode 2 also resets the
	 * slot index and score history. Other mode values only set mode.
	 */
	public final void setState(int newMode, int level) {
		clearMenu();
		mode = newMode;
		if (newMode == 0) {
			setLevel(level);
			return;
		} if (mode == 1) {
			setLevel(level);
			return;
		} if (mode == 2) {
			setLevel(level);
			selectedSlot = 0;
			for (int i = 0; i < scoreHistory.length; i++) {
				scoreHistory[i] = 0;
			}
		}
	}

	/**
	 * The 180000 ms limit is what update compares with elapsed in mode 2.
	 */
	public final void beginRound() {
		speedFactor = 1;
		roundTimeMs = 180 * 1000;
	}

	public final void setLevel(int level) {
		this.level = level;
		LevelData.select(level);
	}

	public final int getLevel() {
		return level;
	}

	/**
	 * Clears the three effect timers and refills any negative queue entries from slotCount on with
	 * pickTarget, leaving already launched entries alone; it needs units to exist, because
	 * pickTarget reads them.
	 */
	private void resetRound() {
		clearTimer = 0;
		pendingSpawns = 0;
		bossTimer = 0;
		if (slots != null) {
			for (int i = slotCount; i < slots.length; i++) {
				if (slots[i] < 0) {
					slots[i] = pickTarget();
				}
			}
		}
		pauseTimer = 0;
		if (units != null) {
			for (int i = 0; i < units.length; i++) {
				units[i].resetTimer();
			}
		}
	}

	/**
	 * Setup in steps, each building state the later ones read: phase 2 the replay, 4 the board and
	 * meters, 5 the units, 6 the entry arrays and queue, 7 pool objects. Phase 0 resets the tuning
	 * values and sets menuOpen, so grants made during setup are deferred.
	 */
	public final void runPhase(int phase) {
		if (phase == 0) {
			dragFactor = 30 * Rand.fixedOne() >> 12;
			maxDrag = 80 * Rand.fixedOne() >> 12;
			minDrag = 10 * Rand.fixedOne() >> 12;
			zeroSpeed = 0 * Rand.fixedOne();
			downSpeed = -300 * Rand.fixedOne();
			upSpeed = 60 * Rand.fixedOne();
			sideSpeed = -280 * Rand.fixedOne();
			fallSpeed = -1000 * Rand.fixedOne();
			menuOpen = true;
			return;
		}
		if (phase == 1) {
			return;
		}
		if (phase == 2) {
			replay = new Replay(this);
		} else if (phase == 3) {
			Replay.clearAll();
			Object placeholder = null;
			int[] initialSlots = { -1, -1, -1, -1, -1, -1 };
			Object placeholder2 = null;
			int count = 0;
			Object placeholder3 = null;
		} else if (phase == 4) {
			// levelName is one-based and two digits, so level 0 gives "01"; the board seed depends
			// only on the level, so a level gets the same seed each time.
			levelName = padNumber(level + 1, 2);
			board = new Board(replay, level);
			board.setSeed(65537 + level);
			bgImage = board.imageId();
			GameScreen2 game = this;
			meters = new Meter[meterIds.length];
			// A meter is built only when it is enabled and the level has reached its threshold;
			// for example level 3 builds indices 0 and 1 but not index 4, which needs level 8.
			for (int i = 0; i < game.meters.length - 1; i++) {
				if ((meterOn[i]) && (game.level >= meterLevels[i])) {
					game.meters[i] = new Meter(meterIds[i]);
				}
			}
			if (game.level >= meterLevels[0]) {
				game.meters[9] = new Meter(meterIds[9]);
			}
		} else if (phase == 5) {
			// First pass counts active cells so units can be sized exactly; the second builds one
			// Unit per active cell in the same order.
			int count = 0;
			for (int i = 0; i < board.cellCount(); i++) {
				Cell cell = board.cell(i);
				Object placeholder = null;
				if (cell.active) {
					count++;
				}
			}
			units = new Unit[count];
			isTimed = level % LevelData.groupSize == 5;
			count = 0;
			for (int i = 0; i < board.cellCount(); i++) {
				Cell cell = board.cell(i);
				Object placeholder = null;
				if (cell.active) {
					// In mode 0, non-timed levels pass the board origin to each unit; timed levels
					// and the other modes pass -1 for x.
					if (mode == 0) {
						units[count++] = new Unit(i, dragFactor, this, isTimed ? -1 : board.originX(), isTimed ? -1
								: board.originY());
					} else {
						units[count++] = new Unit(i, dragFactor, this, -1, board.originY());
					}
				}
			}
			// Timed levels flip the board and start the on-screen counter at 20 launches.
			if (isTimed) {
				board.flip();
				showHint(20);
			}
			// Each mode grants its own achievement bit once; while menuOpen is set the grant is
			// deferred until update runs with no box open.
			if ((mode == 2) && (!hasFlag(524288))) {
				grantAchievement(524288);
			}
			if ((mode == 1) && (!hasFlag(262144))) {
				grantAchievement(262144);
			}
			if ((mode == 0) && (!hasFlag(1048576))) {
				grantAchievement(1048576);
			}
		} else if (phase == 6) {
			// Only the indices of the spawned objects are kept; paint looks the tower sprite up
			// again through towerIndex.
			towerIndex = Pool.get().spawn(327716, board.centerX(), board.centerY());
			Pool.get().release(towerIndex);
			bonusIndex = Pool.get().spawn(-1, board.centerX(), board.centerY());
			Pool.get().release(bonusIndex);
			GameScreen2 game = this;
			// The entry arrays hold 15 entries and the queue 7 kinds; launches write at unitCount
			// + j and swaps read slotCount + 1, so both counts must stay inside these sizes.
			xPos = new int[15];
			game.yPos = new int[15];
			game.unitCount = 0;
			game.slots = new int[7];
			game.xVel = new int[15];
			game.yVel = new int[15];
			game.dead = new boolean[15];
			game.slotOf = new int[15];
			game.slotCount = 0;
			// fillTargets reads units, so phase 5 must already have run.
			game.fillTargets();
			resetRound();
			actionSlot = -1;
		} else if (phase == 7) {
			Pool pool = Pool.get();
			// Pairs of id and count; a pair whose id is -1 is skipped, and each other pair spawns
			// and releases that many objects before loading finishes.
			int[] steps = { -1, 16, 327717, 8 };
			for (int i = 0; i < steps.length; i += 2) {
				if (steps[i] != -1) {
					for (int j = 0; j < steps[i + 1]; j++) {
						pool.release(pool.spawn(steps[i], 0, 0));
					}
				}
			}
			Pool.get().finishLoading();
		}
	}

	/**
	 * Sets the top-right text to the number padded to two digits, for example 7 gives "07"; -1
	 * leaves the text unchanged.
	 */
	private void showHint(int id) {
		if (id == -1) {
			return;
		}
		scoreText = padNumber(id, 2);
	}

	/**
	 * Returns kind() of the unit with the largest positive power, keeping the first on ties, or 0
	 * when no unit has positive power.
	 */
	private int pickTarget() {
		int best = 0;
		int bestIndex = 0;
		for (int i = 0; i < units.length; i++) {
			if (best < units[i].power()) {
				best = units[i].power();
				bestIndex = i;
			}
		}
		if (best > 0) {
			return units[bestIndex].kind();
		}
		return 0;
	}

	/**
	 * Shifts all per-entry arrays down over the removed index. The queue entry it came from is
	 * dropped only when no remaining entry shares it, so the three entries of a triple launch keep
	 * their slot until the last one goes. Dropping shifts later slots down, appends a fresh
	 * pickTarget at the end and lowers slotCount and every larger slotOf by one.
	 */
	private void removeUnit(int index) {
		int kind = slotOf[index];
		index++;
		for (; index < unitCount; index++) {
			dead[index - 1] = dead[index];
			xVel[index - 1] = xVel[index];
			yVel[index - 1] = yVel[index];
			xPos[index - 1] = xPos[index];
			yPos[index - 1] = yPos[index];
			slotOf[index - 1] = slotOf[index];
		}
		unitCount -= 1;
		int found = 0;
		for (int i = 0; i < unitCount; i++) {
			if (slotOf[i] == kind) {
				found = 1;
				break;
			}
		}
		if (found == 0) {
			for (int i = kind + 1; i < slots.length; i++) {
				slots[i - 1] = slots[i];
			}
			slots[(slots.length - 1)] = pickTarget();
			slotCount -= 1;
			for (int i = 0; i < unitCount; i++) {
				if (slotOf[i] > kind) {
					slotOf[i] -= 1;
				}
			}
		}
		if (unitCount < 0) {
			unitCount = 0;
		}
	}

	private void updateUnits(int dt) {
		// Walks backwards so that removeUnit, which shifts later entries down, never skips one.
		for (int idx = unitCount - 1; idx >= 0; idx--) {
			int x = xPos[idx];
			int y = yPos[idx];
			// Velocity times milliseconds, shifted by 10; for example a 16 ms step moves
			// v*16/1024, which is v/64, or twice that while clearTimer is positive.
			int dx = xVel[idx] * dt >> 10;
			int dy = yVel[idx] * dt >> 10;
			int shift = 0;
			if (clearTimer > 0) {
				shift = 1;
			}
			xPos[idx] += (dx << shift);
			yPos[idx] += (dy << shift);

			// Kind -1 is tested as kind 0 with the special flag; dead entries and kinds -2 to -5
			// skip both the hit test and removal, so they stay in the list.
			int kindValue = slots[slotOf[idx]];
			boolean special = kindValue == -1;
			int sprite = kindValue;
			if ((sprite < 0) && (sprite != -3)) {
				sprite = 0;
			}
			if (sprite != -3) {
				Unit.spriteSize(sprite);
			}
			if (unitCount == unitCount) {
				switch (dead[idx] ? -2 : kindValue) {
				case -5:
				case -4:
				case -3:
				case -2:
					continue;
				case -1:
					kindValue = 0;

					break;

				default:
					break;
				}

				boolean hit = false;
				for (int i = 0; i < units.length; i++) {
					// advance gets the position before and after this step; the loop stops at the
					// first unit that reports a hit.
					if (hit = units[i].advance(x, y, xPos[idx], yPos[idx], kindValue, special)) {
						break;
					}
				}
				// Keep the unit while it is still on screen and hit nothing.
				if ((!hit) && (yPos[idx] >= -Unit.spriteSize(kindValue)) && (xPos[idx] >= -Unit.spriteSize(kindValue))
						&& (yPos[idx] <= 204 * 4096 + Unit.spriteSize(kindValue))
						&& (xPos[idx] <= 176 * 4096 + Unit.spriteSize(kindValue))) {
					continue;
				}
				removeUnit(idx);
			}
		}
	}

	/**
	 * Starts two past slotCount, so the next kind and the one that can be swapped with it never
	 * change under the player; any later kind that no unit accepts is replaced with pickTarget.
	 */
	public final void refreshTargets() {
		int start = slotCount + 2;
		int found = 0;
		for (int i = start; i < slots.length; i++) {
			if (slots[i] >= 0) {
				boolean accepted = false;
				for (int j = 0; j < units.length; j++) {
					if (accepted = units[j].canAccept(slots[i])) {
						break;
					}
				}
				if (!accepted)
					slots[i] = pickTarget();
			}
		}
	}

	public final void fillTargets() {
		for (int i = 0; i < slots.length; i++) {
			slots[i] = pickTarget();
		}
	}

	public static void setPendingAction(int action) {
		pendingAction = action;
	}

	/**
	 * Returns 0 to keep running; 1 when key 9 was pressed, and 2, 3 or 4 from the menu chain
	 * below. A waiting action is handled alone: it builds its box and the call returns without
	 * advancing the game.
	 */
	public final int update(int delta) {
		if (pendingAction != -1) {
			GameScreen2 game = this;
			int i = 0;
			switch (pendingAction) {
			case 0:
				game.clearMenu();

				break;

			case 1:
				String text;
				// On a timed level the first intro uses text 67 and later ones text 77 with 20;
				// bit 65536 is set directly, so no achievement box is queued.
				if (game.isTimed) {
					if (hasFlag(65536)) {
						text = Text.format(Text.text(77), new String[] { Integer.toString(20) });
					} else {
						text = Text.text(67);
					}
					flagBits = (flagBits | 65536);
				} else {
					text = Text.format(Text.text(76), new String[] { game.levelName });
				}
				game.buildMenu(text, 0);

				break;
			case 2:
				Text.clear();
				game.buildMenu(Text.text(78), 0);
				gameOver = true;

				break;
			case 3:
				Text.clear();
				game.buildMenu(Text.text(79), 0);
				if (mode == 0) {
					// A mode 0 win records whether progress qualifies for the award screen and
					// unlocks the next level if its state is 0.
					game.canRetry = LevelData.qualifies(game.level, game.computeProgress());
					if ((game.level + 1 < 10) && (LevelData.levelState[(game.level + 1)] == 0)) {
						LevelData.unlock(game.level + 1);
					}
				}
				gameOver = true;

				break;
			case 4:
				game.buildMenu(Text.format(Text.text(86), new String[] { Integer.toString(180) }), 0);
				Text.request(mode == 0 ? 131072 : 196608, -1);

				break;
			case 5:
				game.buildMenu(Text.text(80), 0);

				break;
			case 6:
				// elapsedSec is milliseconds until here and is replaced by seconds; for example
				// 125000 becomes 125, shown as "02:05".
				game.elapsedSec /= 1000;
				int minutes = game.elapsedSec / 60;
				int seconds = game.elapsedSec % 60;
				String time = minutes > 9 ? Integer.toString(minutes) : new StringBuffer().append("0").append(minutes)
						.toString();
				time = new StringBuffer().append(time).append(":").toString();
				time = new StringBuffer().append(time).append(seconds > 9 ? Integer.toString(seconds) : new StringBuffer()
						.append("0").append(seconds).toString()).toString();

				game.buildMenu(Text.format(Text.text(84), new String[] { Integer.toString(game.level + 1), Text.text(71),
						Integer.toString(game.combo), Text.text(72), Integer.toString(game.maxCombo), Text.text(73),
						Integer.toString(game.kills), Text.text(75), time }), 2);

				break;
			case 7:
				game.buildMenu(Text.format(Text.text(81), new String[] { Integer.toString(score) }), 0);

				break;
			case 8:
				game.buildMenu(Text.format(Text.text(82), new String[] { " " }), 0);
				boolean unlocked = false;
				// Award 3 needs progress above 99; award 4 needs every one of the 10 levels to
				// have a nonzero state and no level in state 1 with a score under 100. gameOver is
				// true only if one of them was awarded now.
				if ((!isUsed(3)) && (game.computeProgress() > 99)) {
					markUsed(3);
					unlocked = true;
				}
				if (!isUsed(4)) {
					int all = 1;
					for (int j = 0; j < 10; j++) {
						if ((LevelData.levelState[j] == 0)
								|| ((LevelData.levelState[j] == 1) && (LevelData.levelScores[j] < 100))) {
							all = 0;
							break;
						}
					}
					if (all != 0) {
						markUsed(4);
						unlocked = true;
					}
				}
				gameOver = unlocked;

				break;
			case 9:
				GameScreen2 game1 = game;
				// Removes the front award id by shifting the rest left and putting -1 at the end.
				// ids holds 13 titles followed by 13 descriptions, so id j uses ids[j] and ids[13
				// + j]; an empty front or an id of 13 or more leaves the body empty.
				short first = game.keyHistory[0];
				if (game1.keyHistory[0] != -1) {
					for (int j = 0; j < game1.historySize - 1; j++) {
						game1.keyHistory[j] = game1.keyHistory[(j + 1)];
					}
				}
				game1.keyHistory[(game1.historySize - 1)] = -1;
				String body = "";
				int[] ids = { -2, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, -2,
						106, 107, 108, 109, 110 };
				for (int j = 0; j < 13; j++) {
					if (first == j) {
						body = Text.format(Text.text(85), new String[] { Text.text(127), Text.text(ids[j]),
								Text.text(ids[((ids.length >> 1) + j)]) });

						break;
					}
				}
				game.buildMenu(body, 3);

				break;
			case 10:
				game.buildMenu(Text.text(83), 0);

				break;
			case 11:
				game.buildMenu(message, 1);
				gameOver = true;

				break;
			case 12:
				game.buildMenu("", 4);

				break;
			}

			// Inputs are cleared so a key held while the box opened does not act afterwards;
			// action 0 closes the box, so its transition runs at once.
			game.lastAction = pendingAction;
			pendingAction = -1;
			game.clearCommand();
			if (game.lastAction == 0) {
				game.showMenuTransition();
			}
			return 0;
		}
		if (refreshPending) {
			showMenuTransition();
			refreshPending = false;
		}
		if (pendingKey != -1) {
			int key = pendingKey;
			clearCommand();
			if (key == 9) {
				return 1;
			}
		}
		// Steps shorter than 16 ms are pooled, and a long stall counts as at most 333 ms; for
		// example a 500 ms gap advances by 333.
		frameAccum += delta;
		if (frameAccum < 16) {
			return 0;
		}
		int step;
		if ((step = frameAccum) > 333) {
			step = 333;
		}
		frameAccum = 0;
		int amount = step;
		GameScreen2 game = this;
		game.spawnCooldown -= amount;
		// Effect timers stop while a box is open; the launch cooldown, entry movement and pool
		// keep running.
		if (game.menu == null) {
			game.clearTimer -= amount;
			game.bossTimer -= amount;
			game.pauseTimer -= amount;
		}
		updateUnits(step);
		Pool.get().tick(step);
		if (menu == null) {
			game.elapsedSec += step;
			// Bit 1 wins when both bits 1 and 2 are held, so only one board tick runs per step.
			if ((game.inputFlags & 0x1) != 0) {
				board.tickA(step);
			} else if ((game.inputFlags & 0x2) != 0) {
				board.tickB(step);
			}
			for (int i = 0; i < game.units.length; i++) {
				game.units[i].tick(step);
			}
			if (messageVisible) {
				blinkTimer += step;
			}
			animTimer += step;
			if (mode == 2) {
				elapsed += step;
				if (elapsed > roundTimeMs) {
					// Runs on every step while elapsed is past the limit, until the box it queues
					// opens and this branch stops.
					endRound(true);
				}
			} else if (mode == 1) {
				tickAccum += step;
				if (tickAccum > autoTickMs) {
					tickAccum = 0;
					for (int i = 0; i < game.units.length; i++) {
						int speed;
						// Unit level plus minDrag, capped at maxDrag.
						int capped = (speed = game.units[i].level() + minDrag) > maxDrag ? maxDrag : speed;
						game.units[i].setSpeed(capped);
					}
				}
			}
			if (game.isTimed) {
				if (game.bonusTimer > 0) {
					game.bonusTimer -= step;
					if (game.bonusTimer <= 0) {
						endRound(true);
					}
				} else {
					game.waitTime += step;
					// After 20 launches, once all launched entries are gone, a 1000 ms countdown
					// starts and then the round is won.
					if ((game.streak >= 20) && (game.unitCount == 0)) {
						game.bonusTimer = 1000;
					}
				}
			}
			// A grant deferred while a box was open is applied here, on the first step with no
			// box.
			if (game.deferredFlag) {
				game.deferredFlag = false;
				grantAchievement(deferredBit);
			}
		} else {
			// While the box grows, key 5 (bit 16) jumps it to full size; the transition runs once,
			// on the step it first reaches 500.
			int prevSlide = menuSlide;
			menuSlide += step;
			Engine.redraw = true;
			if ((game.inputFlags & 0x10) != 0) {
				menuSlide = 500;
			}
			if (menuSlide >= 500) {
				menuSlide = 500;
				if (prevSlide < 500) {
					showMenuTransition();
				}
				int[] status;
				if ((status = menu.update(step)) != null) {
					// A finished box picks what comes next from lastAction: 1 and 4 go to 12, 11
					// and 12 close, 3 goes to 6, 2 goes to 5 in mode 0 and to 6 otherwise, 7 goes
					// to 5, and 6, 8, 9 and 10 either queue 5, 8 or 10 or return 2 or 4 to the
					// caller.
					if (status[0] == 0) {

						if ((lastAction != 1) && (lastAction != 4)) {
							if ((lastAction != 12) && (lastAction != 11)) {
								if (lastAction == 3) {
									pendingAction = 6;
								} else if (lastAction == 2) {
									if (mode == 0) {
										pendingAction = 5;
									} else {
										pendingAction = 6;
									}
								} else if (lastAction == 6) {
									if (mode == 1) {
										if (isTimed) {
											return 2;
										}
										return 4;
									}
									if (mode == 0) {
										if (canRetry) {
											pendingAction = 8;
										} else {
											if (level != 9) {
												return 2;
											}
											pendingAction = 10;
										}
									} else {
										if (isTimed) {
											return 2;
										}
										if (selectedSlot == speedFactor) {
											pendingAction = 5;
										} else {
											restartGame();
										}
									}
								} else if (lastAction == 8) {
									if (level != 9) {
										return 2;
									}
									pendingAction = 10;
								} else if (lastAction == 10) {
									return 2;
								} else if (lastAction == 7) {
									pendingAction = 5;
								} else if (lastAction == 9) {
									if (mode == 0) {
										if (level != 9) {
											return 2;
										}
										pendingAction = 10;
									} else {
										pendingAction = 5;
									}
								} else if (lastAction == 5) {
									// After box 5, choice 2 restarts the same mode and level; any
									// other choice returns 3.
									if (status[1] != 2) {
										return 3;
									}
									GameScreen2 game1 = this;
									Text.request(mode == 0 ? 131072 : 196608, -1);
									game1.setState(game1.mode, game1.level);
									game1.restartGame();
								}
							} else {
								pendingAction = 0;
							}
						} else {
							pendingAction = 12;
						}
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Draws the board, units and pool when no box is open, or when needsRepaint keeps the scene
	 * under the box; then the launcher preview, live entries and tower, then the box, the blinking
	 * message, score text and command indicator.
	 */
	public final void paint(Graphics graphics) {
		Painter painter;
		(painter = Text.painter()).setColor(bgImage);
		painter.fillRect(0, 0, 176, 204);
		if ((needsRepaint) || (menu == null)) {
			board.draw();
			for (int i = 0; i < units.length; i++) {
				units[i].redraw();
			}
			Pool.get().draw();
			if (pauseTimer <= 0) {
				GameScreen2 game = this;
				Text.painter();
				if (game.spawnCooldown <= 0) {
					// Previews the next kind in three lanes while triple launches remain,
					// otherwise in lane 0 only, and only once the cooldown has expired.
					int rows = game.pendingSpawns > 0 ? 3 : 1;
					int sx = 0;
					int sy = 0;
					for (int i = rows - 1; i >= 0; i--) {
						int x = game.board.centerX() + laneOffsets[i];
						int y = game.board.centerY() - Pool.get().sprite(game.towerIndex).height();
						int state;
						if ((state = game.slots[game.slotCount]) == -1) {
							game.setSpriteFrame(9, x, y, false);
						} else if (state == -2) {
							game.setSpriteFrame(7, x, y, false);
						} else if (state == -4) {
							game.setSpriteFrame(5, x, y, false);
						} else if (state == -5) {
							game.setSpriteFrame(2, x, y, false);
						} else if (state != -3) {
							Unit.draw(state, x, y);
						}

					}
				}
				int unitsCount = game.unitCount;
				int ux = 0;
				for (int i = unitsCount - 1; i >= 0; i--) {
					int kind = game.slots[game.slotOf[i]];
					int x = game.xPos[i];
					int y = 0;
					// Positions are stored with 12 fractional bits and drawn in whole pixels.
					int px = x >> 12;
					int py = game.yPos[i] >> 12;
					if (game.dead[i]) {
						Pool.get().sprite(0).setPosition(px, py);
					} else if (kind == -1) {
						game.setSpriteFrame(9, px, py, false);
					} else if (kind == -2) {
						game.setSpriteFrame(7, px, py, false);
					} else if (kind == -4) {
						game.setSpriteFrame(5, px, py, false);
					} else if (kind == -5) {
						game.setSpriteFrame(2, px, py, false);
					} else if (kind != -3) {
						Unit.draw(kind, px, py);
					}
				}
				Pool.get().sprite(game.towerIndex).setFrame(0);
				Pool.get().sprite(game.towerIndex).setPosition(game.board.centerX(), game.board.centerY());
				int frame;
				// The tower frame comes from slots[1]: the four special kinds get fixed frames,
				// and kind k uses frame k + 1.
				if ((frame = game.slots[1]) == -1) {
					frame = 16;
				} else if (frame == -2) {
					frame = 17;
				} else if (frame == -4) {
					frame = 13;
				} else if (frame == -5) {
					frame = 8;
				} else {
					frame++;
				}

				Pool.get().sprite(game.towerIndex).setFrame(frame);
				Pool.get().sprite(game.towerIndex).setPosition(game.board.centerX(), game.board.centerY());
			}
		}
		if (menu != null) {
			// The box scales with menuSlide and stays centred; for example a 140 wide box at slide
			// 250 is 70 wide at x (176 - 70) >> 1 = 53.
			int menuW = menu.width() * menuSlide / 500;
			int menuH = menu.height() * menuSlide / 500;
			int menuX = 176 - menuW >> 1;
			int menuY = 204 - menuH >> 1;
			int boxH = menuH;
			int boxW = menuW;
			int boxY = menuY;
			int boxX = menuX;
			GameScreen2 game = this;
			Painter overlay;
			(overlay = Text.painter()).setColor(0);
			overlay.drawRect(boxX - 1, boxY - 1, boxW + 1, boxH + 1);
			overlay.setColor(game.bgImage);
			overlay.fillRect(boxX, boxY, boxW, boxH);
			// For box 12 the cell outlines are drawn as dots inside an 11 pixel margin, using the
			// larger of the two integer span-to-area ratios as the scale, centring the other axis,
			// and plotting every 32nd point.
			if (lastAction == 12) {
				int dots = 0;
				if ((menuW > 22) && (menuH > 22)) {
					int areaH = menuH - 22;
					int areaW = menuW - 22;
					int dotY = menuY + 11;
					int dotX = menuX + 11;
					GameScreen2 game1 = this;
					if (board != null) {
						// Scale the board outline into the menu box.
						int minX = Integer.MAX_VALUE;
						int minY = Integer.MAX_VALUE;
						int maxX = Integer.MIN_VALUE;
						int maxY = Integer.MIN_VALUE;
						for (int i = 0; i < game1.board.cellCount(); i++) {
							Cell cell = game1.board.cell(i);
							Object placeholder = null;
							int[] xs = cell.xs;
							int[] ys = game1.board.cell(i).ys;
							for (int j = 0; j < xs.length; j++) {
								if (minX > xs[j]) {
									minX = xs[j];
								}
								if (maxX < xs[j]) {
									maxX = xs[j];
								}
								if (minY > ys[j]) {
									minY = ys[j];
								}
								if (maxY < ys[j]) {
									maxY = ys[j];
								}
							}
						}
						int spanX = maxX - minX;
						int spanY = maxY - minY;
						int ratioX = spanX / areaW;
						int ratioY = spanY / areaH;
						int scale;
						if (ratioX > ratioY) {
							scale = ratioX;
							dotY += (areaH - (spanY + 2048) / scale >> 1);
						} else {
							scale = ratioY;
							dotX += (areaW - (spanX + 2048) / scale >> 1);
						}
						Painter dotPainter = Text.painter();
						for (int i = 0; i < game1.board.cellCount(); i++) {
							Cell cell = game1.board.cell(i);
							Object placeholder = null;
							int[] xs = cell.xs;
							int[] ys = game1.board.cell(i).ys;
							for (int j = 0; j < xs.length; j += 32) {
								int px = (xs[j] - minX + 2048) / scale + dotX;
								int py = (ys[j] - minY + 2048) / scale + dotY;
								dotPainter.setColor(0);
								dotPainter.drawRect(px, py, 1, 1);
							}
						}
					}
				}
			}
			// The box content is drawn only once it has fully grown.
			if (menuSlide == 500) {
				menu.paint(graphics, menuX, menuY);
			}
			if (menuSlide == 500)

				if (lastAction != 9) {
					if (lastAction == 8) {
						int badgeX = 0;
						int badgeY = menuY + menuH - (smallFont.height() >> 2);
						int badgeW = 0;
						if (LevelData.badge != null) {
							badgeW = 3 * LevelData.badge.width() >> 2;
							badgeX = 176 - badgeW * 5 + (LevelData.badge.width() >> 1) >> 1;
						} else {
							badgeY -= (smallFont.height() >> 1);
						}
						LevelData.drawBadge(painter.graphics(), badgeX, badgeY, badgeW, level);
					}
				}
		}
		// blinkTimer advances in update only with no box open, toggling every 250 ms; the message
		// hides 2000 ms of wall time after showMessage.
		if (messageVisible) {
			if (blinkOn) {
				font.drawString(graphics, title, msgX, msgY, 17);
			}
			if (blinkTimer > 250) {
				blinkOn = (!blinkOn);
				blinkTimer = 0;
			}
			messageVisible = System.currentTimeMillis() - messageStart > 2000L ? false : messageVisible;
		}
		Painter painterRef = painter;
		GameScreen2 game = this;
		// Score is padded to five digits at the left; the hint text sits at the right, with a gap
		// of a quarter of its width.
		String scoreStr = padNumber(score, 5);
		int scoreWidth = game.font.width(game.scoreText);
		int offsetX = 0;
		int offsetY = 0;
		// The green part shrinks with elapsed time against a fixed 180000 ms; for example at 90000
		// ms it is 51 - 25 = 26 pixels wide.
		if ((mode == 2) && (game.menu == null)) {
			int barY = 191 - Text.lineHeight();
			painterRef.setColor(16711680);
			painterRef.fillRect(2, barY, 51, 12);
			painterRef.setColor(65280);
			painterRef.fillRect(2, barY, 51 - game.elapsed * 51 / 180000, 12);
			painterRef.setColor(0);
			painterRef.drawRect(2, barY, 50, 11);
		}
		game.font.drawString(painterRef.graphics(), scoreStr, 0, 0, 20);
		game.font.drawString(painterRef.graphics(), game.scoreText, 176 - scoreWidth - (scoreWidth >> 2), 0, 20);
		GameScreen2 game1 = game;
		// The active command's meter blinks every 150 ms while any of these effects or special
		// queue kinds is still in play.
		if (((game.actionSlot != -1)
				&& ((game1.pendingSpawns > 0)
						|| (game1.clearTimer > 0)
						|| (game1.pauseTimer > 0)
						|| ((game1.slots[game1.slotCount] == -2) && (game1.bossTimer > 0))
						|| (game1.units[0].hasPair()) || (game1.units[0].hasMatch())
						|| (game1.slots[game1.slotCount] == -1)
						|| (game1.slots[game1.slotCount] == -4) || (game1.slots[game1.slotCount] == -5)))) {

			if (game.animTimer > 150) {
				game.animOn = (!game.animOn);
				game.animTimer = 0;
			}
			if (game.animOn) {
				int textW;
				int x = (textW = game.font.width(scoreStr)) + (176 - textW - scoreWidth >> 1);
				game.meters[game.actionSlot].setFrame(1);
				int meterH = game.meters[game.actionSlot].height();
				game.setSpriteFrame(game.actionSlot, x, meterH, false);
			}
		}
	}

	/**
	 * Every call in this class passes false, which selects frame 1.
	 */
	public final void setSpriteFrame(int meterIndex, int x, int y, boolean visible) {
		Meter meter;
		(meter = meters[meterIndex]).setFrame(visible ? 0 : 1);
		meter.setPosition(x, y);
	}

	/**
	 * Returns a meter index or -1. With the level group's rate out of 1000, it finds the highest
	 * index the level has reached and draws Rand.nextInt(top + 1) until it lands on a built meter;
	 * the any check stops the loop from running forever. For example level 8 gives top 4, where
	 * indices 0, 1 and 4 can be built.
	 */
	public final int pickSpawnType(int level) {
		int rate = spawnRates[(level / LevelData.groupSize)];
		if ((level >= meterLevels[0]) && (Rand.nextInt(1000) < rate)) {
			int top;
			for (top = meterLevels.length - 1; (top >= 0) && (level < meterLevels[top]); top--) {
			}
			int any = 0;
			for (int i = 0; i <= top; i++) {
				if (meters[i] != null) {
					any = 1;
				}
			}
			if (any == 0) {
				return -1;
			}
			int pick;
			do {
				pick = Rand.nextInt(top + 1);
			} while (meters[pick] == null);
			return pick;
		}
		return -1;
	}

	public static void addScore(int amount) {
		score += amount;
	}

	public static int getScore() {
		return score;
	}

	/**
	 * A timed level with any score counts as 100. Otherwise the level's value is compared with the
	 * average of the first groupSize - 1 levels of its group, and the score is taken as a
	 * percentage of value*10*ratio + 1; for example a value equal to the average, 50, gives a
	 * limit of 501, so a score of 250 is 49%.
	 */
	private int computeProgress() {
		if ((isTimed) && (score > 0)) {
			return 100;
		}
		int sum = 0;
		int groupStart = level / LevelData.groupSize * LevelData.groupSize;
		for (int i = 0; i < LevelData.groupSize - 1; i++) {
			sum += Board.levelValues[(groupStart + i)];
		}
		int avg = sum / (LevelData.groupSize - 1);
		int ratio = (Board.levelValues[level] << 12) / avg;
		int target = Board.levelValues[level] * 10;
		int unused = 0;
		int limit = (target * ratio >> 12) + 1;
		int pct = score * 100 / limit;
		if (score > limit) {
			return 100;
		}
		return pct;
	}

	// Left-pads a number with zeros to the given digit count.
	private static String padNumber(int value, int digits) {
		// For 7 with 2 digits, width is 100, i starts at (100-7-1)/10 = 9, one zero is added, and
		// the result is "07"; for 42 with 5 digits it is "00042", and for 0 it is digits-1 zeros
		// followed by "0".
		String result = "";
		if (value > 0) {
			int width = 10;
			for (int i = 1; i < digits; i++) {
				width *= 10;
			}
			for (int i = (width - value - 1) / 10; i >= value; i /= 10) {
				result = new StringBuffer().append(result).append("0").toString();
			}
		} else {
			for (int width = 1; width < digits; width++) {
				result = new StringBuffer().append(result).append("0").toString();
			}
		}
		return new StringBuffer().append(result).append(Integer.toString(value)).toString();
	}

	/**
	 * Commands 0, 1 and 4 start an effect: each resets the round timers, records the command for
	 * the indicator and grants its achievement once; the other command numbers do nothing.
	 */
	public final void onCommand(int command, int[] args) {
		switch (command) {
		case 0: {
			Text.clear();
			showText(-2);
			GameScreen2 game;
			(game = this).resetRound();
			int end;
			// Marks up to the next three queue kinds as -1, stopping at the end of slots.
			for (int i = end = game.slotCount; (i < end + 3) && (i < game.slots.length); i++) {
				game.slots[i] = -1;
			}
			actionSlot = command;
			if (!hasFlag(2)) {
				grantAchievement(2);
			}
			return;
		}
		case 1: {
			Text.clear();
			GameScreen2 game;
			(game = this).resetRound();
			for (int i = 0; i < game.units.length; i++) {
				game.units[i].cancel();
			}
			showText(58);
			actionSlot = command;
			if (!hasFlag(32)) {
				grantAchievement(32);
			}
			return;
		}
		case 4: {
			Text.clear();
			GameScreen2 game;
			(game = this).resetRound();
			// The next launches fire three lanes for as long as pendingSpawns stays positive.
			game.pendingSpawns = 3;
			int end;
			for (int i = end = game.slotCount; (i < end + 3) && (i < game.slots.length); i++) {
				game.slots[i] = -1;
			}
			showText(57);
			actionSlot = command;
			if (!hasFlag(16)) {
				grantAchievement(16);
			}
			return;
		}
		case 6:
			return;
		case 5:
			return;
		case 2:
			return;
		case 3:
			return;
		case 9:
			return;
		case 7:
		case 8:
		}
	}

	private void showText(int id) {
		showMessage(Text.text(id));
	}

	/**
	 * Restarts the blink and the 2000 ms display window each time, centred on the 176 pixel width
	 * one font line down.
	 */
	private void showMessage(String text) {
		title = text;
		messageStart = System.currentTimeMillis();
		blinkTimer = 0;
		blinkOn = true;
		messageVisible = true;
		msgX = (176 / 2);
		msgY = font.height();
	}

	public final void onLevelReached(int reached) {
		// maxCombo keeps the highest value reported; award 2 is given only when 5 is reached.
		maxCombo = (maxCombo < reached ? reached : maxCombo);
		showMessage(new StringBuffer().append(Text.text(61)).append(reached).toString());
		Text.clear();
		if ((!isUsed(2)) && (reached == 5)) {
			markUsed(2);
		}
	}

	private void buildMenu(String text, int kind) {
		clearMenu();
		menuOpen = true;
		menuSlide = 0;
		menu = new LevelData();
		menu.setFonts(smallFont, smallFont, smallFont);
		menu.setPadding(1, 1, 3);
		menu.setStyle(2);
		menu.setTitle(text);
		int[] widths = { 140, 158, 158, 140, 140 };
		// kind selects the box width; the height from placeY, plus half a line for kinds other
		// than 4, is clamped between one line and the screen height minus two text lines, and kind
		// 4 always takes that maximum.
		int menuHeight = menu.placeY(widths[kind], 204 - (Text.lineHeight() << 1));
		int minH = smallFont.height();
		int maxH = 204 - (Text.lineHeight() << 1);
		if (kind == 4) {
			minH = 204 - (Text.lineHeight() << 1);
		} else {
			menuHeight += (minH >> 1);
		}
		int chosen;
		int y = (chosen = menuHeight > maxH ? maxH : menuHeight) < minH ? minH : chosen;
		menu.setPosition(widths[kind], y);
		Engine.display.refresh();
	}

	private void clearMenu() {
		if (menu != null) {
			menu.close();
			menu = null;
			menuOpen = false;
		}
	}

	public final void onKey(int key, int action) {
		// While a box is fully open every key goes to it, and only releasing key 9 (action 3) is
		// also recorded here.
		if ((menu != null) && (menuSlide == 500)) {
			menu.onKey(key, action);
			if ((action == 3) && (key == 9)) {
				pendingKey = key;
			}
			return;
		}
		// Action 0 sets the mapped bit and action 1 clears it; other key codes map to bit 0 and
		// change nothing.
		if ((action == 0) || (action == 1)) {
			int keyCode = Text.keyAction(key);
			int bit = 0;
			switch (keyCode) {

			case 50:
				bit = 4;
				break;

			case 56:
				bit = 8;
				break;

			case 54:
				bit = 2;
				break;

			case 52:
				bit = 1;
				break;

			case 53:
				bit = 16;
				break;
			}
			if (action == 0) {
				inputFlags |= bit;
			} else {
				inputFlags &= (bit ^ 0xFFFFFFFF);
			}
		} else if (action == 3) {
			pendingKey = key;
		}
		// After enableInput, key code 35 loses the round and 42 wins it, giving a zero score twice
		// the level's value times 10 first.
		if (inputEnabled) {
			if ((action == 0) && (Text.keyAction(key) == 35)) {
				endRound(false);
			}
			if ((action == 0) && (Text.keyAction(key) == 42)) {
				if (score <= 0) {
					score = (Board.levelValues[level] * 10 << 1);
				}
				endRound(true);
			}
		}
		// Key codes 50 and 56 swap the next queue kind with the one after it.
		if ((action == 0) && ((Text.keyAction(key) == 50) || (Text.keyAction(key) == 56))) {
			GameScreen2 game = this;
			int tmp = game.slots[game.slotCount];
			game.slots[game.slotCount] = game.slots[(game.slotCount + 1)];
			game.slots[(game.slotCount + 1)] = tmp;
		} else if ((action == 0) && (Text.keyAction(key) == 53)) {

			GameScreen2 game = this;
			// A launch needs no open box, fewer than 20 launches on a timed level, every unit
			// ready and an expired cooldown, which it then sets to 400 ms.
			if ((game.menu != null) || ((game.isTimed) && (20 == game.streak))) {
				return;
			}
			for (int i = 0; i < game.units.length; i++) {
				if (!game.units[i].isReady()) {
					return;
				}
			}
			if (game.spawnCooldown <= 0) {
				game.kills += 1;
				game.spawnCooldown = 400;
				if (game.isTimed) {
					game.streak += 1;

					game.showHint(20 - game.streak);
				}
				int count = game.pendingSpawns > 0 ? 3 : 1;
				game.pendingSpawns--;
				// Each lane starts at the board centre plus its offset, raised by the tower
				// height, in fixed point, and all lanes share the current queue slot.
				for (int j = 0; j < count; j++) {
					game.yVel[(game.unitCount + j)] = yOffsets[j];
					game.xVel[(game.unitCount + j)] = xOffsets[j];
					game.xPos[(game.unitCount + j)] = (game.board.centerX() + laneOffsets[j] << 12);
					game.yPos[(game.unitCount + j)] = (game.board.centerY() << 12);
					game.yPos[(game.unitCount + j)] -= (Pool.get().sprite(game.towerIndex).height() << 12);
					game.dead[(game.unitCount + j)] = false;
					game.slotOf[(game.unitCount + j)] = game.slotCount;
				}
				if ((game.slots[game.slotCount] == -2) && (game.bossTimer <= 0)) {
					game.bossTimer = 10000;
				}
				// While pauseTimer is positive the launch becomes a single kind -3 entry falling
				// straight down.
				if (game.pauseTimer > 0) {
					game.slots[game.slotCount] = -3;
					game.xVel[game.unitCount] = zeroSpeed;
					game.yVel[game.unitCount] = fallSpeed;
					Pool.get().play(0);
					count = 1;
				}

				game.unitCount += count;
				game.slotCount += 1;
			}
		}
	}

	public final void enableInput() {
		inputEnabled = true;
	}

	/**
	 * Asks the next update to rerun the box transition and keeps the scene painted under the box.
	 */
	public final void pause() {
		clearCommand();
		refreshPending = true;
		needsRepaint = true;
		if (menu != null) {
			menu.update(0);
		}
		Engine.display.refresh();
	}

	public final void restartGame() {
		refreshPending = true;
		// Queues the intro box, 4 in mode 2 and 1 otherwise, and zeroes all round counters; the
		// queue is refilled with kind 0.
		int firstMode = mode == 2 ? 4 : 1;
		int unused = 0;
		pendingAction = firstMode;
		unitCount = 0;
		slotCount = 0;
		spawnCooldown = 0;
		score = 0;
		elapsed = 0;
		streak = 0;
		waitTime = 0;
		tickAccum = 0;
		waveCount = 0;
		resetRound();
		if (slots != null) {
			for (int i = 0; i < slots.length; i++) {
				slots[i] = 0;
			}
		}
		combo = 0;
		maxCombo = 0;
		kills = 0;
		elapsedSec = 0;
		for (int i = 0; i < historySize; i++) {
			keyHistory[i] = -1;
		}
		while (unitCount > 0) {
			removeUnit(unitCount - 1);
		}
		if (replay != null) {
			Replay.rewind();
		}
		if (board != null) {
			board.reset();
		}
		if (units != null) {
			for (int i = 0; i < units.length; i++) {
				if (units[i] != null) {
					units[i].clear();
				}
			}
		}
		showHint(waveTotal);
	}

	public static int getMode() {
		return mode;
	}

	public final void setRoundLimit(int limit) {
		waveTotal = limit;
		showHint(limit);
	}

	/**
	 * Counts a wave, shows how many remain and loses the round when none remain.
	 */
	public final void tickRound() {
		waveCount += 1;
		showHint(waveTotal - waveCount);
		if (waveCount >= waveTotal) {
			endRound(false);
		}
	}

	/**
	 * Updates award counters, queues the win (3) or loss (2) box and lets every unit finish.
	 * Consecutive wins count toward award 5 and a loss resets them; mode 0 wins with no waves
	 * count toward award 6 at 10.
	 */
	public final void endRound(boolean won) {
		if ((won) && (waveTotal != -1) && (waveTotal - waveCount == 1) && (!isUsed(8))) {
			markUsed(8);
		}
		if (!won) {
			noClickCount = 0;
		} else {
			noClickCount += 1;
			if (noClickCount == 5) {
				if (!isUsed(5)) {
					markUsed(5);
				}
			}
			if ((waveCount == 0) && (mode == 0) && (!isTimed)) {
				lostCount += 1;
				if (lostCount == 10) {
					if (!isUsed(6)) {
						markUsed(6);
					}
				}
			}
		}
		if (mode == 0) {
			if ((won) && (level == 9) && (!isUsed(1))) {
				markUsed(1);
			}
			pendingAction = (won ? 3 : 2);
		} else if (mode == 1) {
			if (score > 0) {
				seenLevels[level] = 1;
			}
			// Award 10 is given once every level whose type is not 2 or 3 has been seen with a
			// score; the first such level not yet seen stops the check.
			if (!isUsed(10)) {

				int i = 0;

				for (;;) {
					if (i >= 10) {
						markUsed(10);
						break;
					}

					int k = i % LevelData.levelTypes.length;
					if ((LevelData.levelTypes[k] == 2) || (LevelData.levelTypes[k] == 3) || (seenLevels[i] != 0)) {
						i++;
					} else {

						int done = 0;
						if (done != 0) {
							markUsed(10);
						}
						break;
					}
				}
			}
			pendingAction = (won ? 3 : 2);
		} else if (mode == 2) {

			if (won) {
				clearedLevels[level] = 1;
			}
			if (!isUsed(9)) {
				int i = 0;
				for (;;) {
					if (i >= 10) {
						markUsed(9);
						break;
					}
					int k = i % LevelData.levelTypes.length;
					if ((LevelData.levelTypes[k] == 2) || (LevelData.levelTypes[k] == 3) || (clearedLevels[i] != 0)) {
						i++;
					} else {

						int done = 0;
						if (done != 0) {
							markUsed(9);
						}
						break;
					}
				}
			}
			// Stores the score under the current slot before moving the slot to speedFactor.
			scoreHistory[selectedSlot] = score;
			selectedSlot = speedFactor;
			pendingAction = (won ? 3 : 2);
		}
		// Award 11 follows once awards 9 and 10 are both held.
		if ((!isUsed(11)) && (isUsed(9)) && (isUsed(10))) {
			markUsed(11);
		}
		GameScreen2 game = this;
		if (units != null) {
			for (int i = 0; i < game.units.length; i++) {
				game.units[i].finish();
			}
		}
	}

	private void clearCommand() {
		pendingKey = -1;
		inputFlags = 0;
	}

	/**
	 * Box 5 and the default set items and show the box; boxes 1 and 12 still growing, and box 0,
	 * call Text.show(9, 0) instead, and fully grown boxes 1 and 12 fall through to the default.
	 */
	private void showMenuTransition() {
		Text.flush();
		switch (lastAction) {
		case 5:
			menu.setItem(2, 0);
			menu.setItem(7, 1);
			menu.show();

			break;
		case 1:
		case 12:
			if (menuSlide != 500) {
				Text.show(9, 0);

				break;
			}

		default:
			menu.setItem(9, 1);
			menu.setItem(1, 0);
			menu.show();

			break;
		case 0:
			Text.show(9, 0);
			break;
		}

		needsRepaint = true;
	}

	/**
	 * Expects units to exist, since it loops over them without a null check.
	 */
	public final void release() {
		if (board != null) {
			board.destroy();
			board = null;
		}
		for (int i = 0; i < units.length; i++) {
			units[i].release();
			units[i] = null;
		}
		units = null;
		if (replay != null) {
			replay = null;
		}
		if (meters != null) {
			for (int i = 0; i < meters.length; i++) {
				if (meters[i] != null) {
					meters[i].dispose();
					meters[i] = null;
				}
			}
			meters = null;
		}
		Pool.get().clear();
		xPos = null;
		yPos = null;
		xVel = null;
		yVel = null;
		slots = null;
		slotOf = null;
	}

	public static boolean hasFlag(int flag) {
		if ((flagBits & flag) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Outside a box, sets the bit, queues box 11 and picks its text by bit position; for example
	 * 32 is 1 << 5 and uses ids[5]. A bit past position 20 leaves the previous message.
	 */
	public static void grantAchievement(int flag) {

		if (menuOpen) {
			// Granted later, once no menu is open.
			deferredFlag = true;
			deferredBit = flag;
		} else {
			flagBits = (flagBits | flag);
			pendingAction = 11;
			int[] ids = { -2, 62, -2, -2, 63, 64, -2, -2, -2, -2, -2, -2, -2, -2, 65, 66, 67, -2, 68, 69, 70 };

			for (int i = 0; i < ids.length; i++) {
				if (flag == 1 << i) {
					message = Text.text(ids[i]);
					break;
				}
			}
		}
	}

	public static int getFlags() {
		return flagBits;
	}

	public static void setFlags(int flags) {
		flagBits = flags;
	}

	/**
	 * Pushes the id onto the front of the history, dropping the oldest of 16; when the front is
	 * empty it is written without shifting.
	 */
	public final void markUsed(int id) {
		if (keyHistory[0] != -1) {
			for (int i = historySize - 1; i > 0; i--) {
				keyHistory[i] = keyHistory[(i - 1)];
			}
		}
		keyHistory[0] = (short) id;
		usedFlags[id] = 1;
	}

	public static byte[] getUsedArray() {
		return usedFlags;
	}

	public static boolean isUsed(int id) {
		if (usedFlags[id] == 1) {
			return true;
		}
		return false;
	}

	public final void reset() {
		noClickCount = 0;
		lostCount = 0;
		winCount = 0;

		for (int i = 0; i < seenLevels.length; i++) {
			seenLevels[i] = 0;
		}
		for (int i = 0; i < clearedLevels.length; i++) {
			clearedLevels[i] = 0;
		}

		for (int i = 0; i < 13; i++) {
			usedFlags[i] = 0;
		}
	}

	/**
	 * These return the static arrays themselves, so writes by the caller change the state used
	 * here.
	 */
	public static byte[] getSeenLevels() {
		return seenLevels;
	}

	public static byte[] getClearedLevels() {
		return clearedLevels;
	}
}
