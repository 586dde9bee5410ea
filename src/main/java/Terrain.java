/*
 * Runs a chain of coloured balls that slides along linked track curves, and also loads, rotates
 * and draws those curves and wraps stream reads. A chain lives in an Object[] whose slots hold
 * parallel per-ball arrays, an int[18] of scalars in slot 15 and the game array in slot 16;
 * game[20] holds the path state that every curve lookup goes through. initPlayer builds a chain,
 * advance then moves it once per frame and draw renders it. insertShot adds fired balls, and
 * checkMatch marks runs of three or more. A path is built by initPath then loadPath, after which
 * rotate or rotateBack recompute the rotated points of every curve.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Layout methods return null arrays and a zero point count, so rotatePoints loops zero times
 * when handed a Terrain; all real work is in static methods over Object[] state.
 */
public final class Terrain implements Layout {
	private static int[] slots;
	/**
	 * Half the frame width of the colour-0 ball sprite, set in initPlayer and used by draw as the
	 * margin for the on-screen test.
	 */
	private static int ballRadius;
	/**
	 * One sprite per colour, indexed by colour number, shared by every chain; built once by
	 * initSprites and emptied by release. Entries at or past the level's colour count stay null.
	 */
	private static Object[][] ballSprites;
	private static int[] tileIds;
	/**
	 * The same array object as tileIds; its length (3) caps the colour count and sizes
	 * ballSprites.
	 */
	private static int[] altTileIds;
	/**
	 * Forty targets, so only levels 0 to 39 are valid; loadPath copies levelTargets[level] into
	 * path slot 10, which getBallCount returns.
	 */
	public static final int[] levelTargets;

	static {
		levelTargets = new int [] { 30, 80, 90, 70, 90, 60, 70, 70, 80, 80, 90, 100,
				100, 110, 120, 60, 130, 120, 150, 160, 140, 140, 165, 170,
				170, 60, 175, 175, 180, 165, 180, 160, 180,
				160, 160, 60, 170, 170,
				170, 160 };
		tileIds = new int [] { 65571, 65572, 65573 };
		altTileIds = tileIds;

		Engine.scaleFactor();
		// Nine entries that clearSlots sets to -1.
		slots = new int [9];
	}

	public Terrain() {
		this(null);
	}

	public Terrain(Object[] $this) {
	}

	public static void warmUp() {
		Engine.scaleFactor();
	}

	public static void clearSlots() {
		for (int i = 0; i < slots.length; i++) {
			slots[i] = -1;
		}
	}

	/**
	 * These return null and getPointCount returns 0, so rotatePoints never reaches these arrays
	 * for a Terrain.
	 */
	public final int[] getRotatedXs()
	{
		return null; }

	public final int[] getRotatedYs() {
		return null;
	}

	public final int[] getXCoords() {
		return null; }

	public final int[] getYCoords() {
		return null;
	}

	public final int getPointCount() {
		return 0;
	}

	/**
	 * Builds a chain state. The order is required: slot 15 must exist before initSprites and
	 * pickNext read it, and the per-ball arrays must exist before fillStart inserts balls.
	 * Example: level 5 gives difficulty 20 + 5*80/10 = 60 and colour count (3-1-2)*60/100 + 2 = 2;
	 * level 6 gives 68, above 60, so all 3 colours.
	 */
	public static void initPlayer(Object[] $this, int startCurve,
			int speed, Object[] game,
			int maxBalls, int goal) {
		// [0] is the start curve index; [1] is set by resetBall so draw shows effect 8 on the
		// first visible ball instead of at the track start.
		$this[3] = new byte [2];
		// Scalars: 0 difficulty, 1 colour repeat countdown, 2 colour count, 3 current colour, 4
		// speed in 12-bit fixed point, 5 total balls, 6 balls in the main chain, 7 and 8 effect
		// handles, 9 last push, 10 and 11 next colour and bonus, 12 phase, 13 and 14 the slow and
		// pending timers, 15 balls spawned, 16 max balls (-1 for no limit), 17 goal (-1 for none).
		$this[15] = new int [18];

		((int[])$this[15])[0] = (20
				+ Engine.getLevel(game) * 80 / 10);

		((int[])$this[15])[2] = ((altTileIds.length - 1 - 2)
				* ((int[])$this[15])[0] / 100);
		((int[])$this[15])[2] += 2;
		if (((int[])$this[15])[0] > 60) {
			((int[])$this[15])[2] = altTileIds.length;
		}
		((byte[])$this[3])[0] = (byte) startCurve;
		// Slot 0 keeps the start curve; game[20] is the path state that getCurve indexes.
		$this[0] = getCurve((Object[]) game[20],
				startCurve);
		((int[])$this[15])[4] = (speed << 12);

		// Slot 16 is the game array; advance reads game[0][1], game[9] counters, game[11] and
		// game[20] from it.
		$this[16] = game;

		((int[])$this[15])[16] = maxBalls;
		((int[])$this[15])[17] = goal;
		Engine.setShotLimit((Object[])$this[16],
				((int[])$this[15])[17]);
		// Must follow the colour count calculation, which it uses as its loop bound. Because
		// ballSprites is built only once, a later chain with more colours reuses the smaller set
		// until release clears it.
		initSprites(((int [])$this[15]));
		// Slot 1 starts at 0, so this first call drops it to -1 and draws a fresh countdown and
		// colour. Slot 6 is still 0, so pickNext skips reading slot 11, which does not exist yet.
		pickNext($this);

		// Per-ball arrays, 256 entries each: slot 6 colour, 7 state, 8 effect handle or -1, 9
		// launch x or timer or run size, 10 launch y, 11 bonus kind (-1 none, 9 joker), 12 gap
		// mark, 13 combo, 14 position along the curve in 12-bit fixed point (negative while
		// queued). shiftUp writes one past the top, so the total must stay below 256.
		$this[6] = new int [256];
		$this[7] = new int [256];
		$this[8] = new int [256];
		$this[9] = new int [256];
		$this[10] = new int [256];
		$this[11] = new int [256];
		$this[12] = new int [256];
		$this[13] = new int [256];
		$this[14] = new int [256];
		// Curve index of each ball, changed by move as a ball crosses from one curve to the next.
		$this[2] = new byte [256];
		// Screen x and y of each visible ball, filled by draw's first pass and read by its second.
		$this[4] = new short [256];
		$this[5] = new short [256];

		// Frame 0 is selected before measuring so the width is that of a plain ball, not a bonus
		// frame.
		MenuScreen.reset(ballSprites[0], 0);
		ballRadius = (MenuScreen.getFramePointX(ballSprites[0]) >> 1);

		// Queues ten balls at index 0 with position -1, hidden until advance releases them one at
		// a time.
		fillStart($this);

		// Sets every entry, used or not, to the start curve, so any ball later placed by shiftUp
		// or resetBall begins on a valid curve index.
		for (int i = 0; i < ((byte[])$this[2]).length; i++) {
			((byte[])$this[2])[i] = (byte) startCurve;
		}
		// Slot 1 caches the last looked-up curve; move, rotatedX and baseX overwrite it on every
		// call.
		$this[1] = getCurve((Object[]) ((Object[]) $this[16])[20],
				((byte[])$this[2])[0]);
		((int[]) $this[15])[7] = Engine.createEffect(
				Engine.getEffects(), 65570);

		((int[])$this[15])[8]
				= Engine.createEffect(Engine.getEffects(),
				65569);
	}

	// Loads the ball sprites once, as many kinds as the current level allows.
	private static void initSprites(int[] state) {
		// Only the first call builds sprites, and only indices below state[2]; with two colours
		// index 2 stays null.
		if (Terrain.ballSprites == null) {
			Terrain.ballSprites = new Object[Terrain.altTileIds.length][];
			for (int i = 0; i < state[2]; i++) {
				Object[] sprite = new Object[4];
				MenuScreen.createPlayer(sprite, Terrain.altTileIds[i]);
				Terrain.ballSprites[i] = sprite;
			}
		}
	}

	/**
	 * Restarts a chain in place. Zeroing slots 5 and 6 first discards every old ball without
	 * clearing the arrays; fillStart then queues ten fresh balls.
	 */
	public static final void update(Object[] $this) {
		((int[])$this[15])[15] = 0;
		((int[])$this[15])[5] = 0;
		((int[])$this[15])[6] = 0;

		fillStart($this);
		clearTimers($this);
		pickNext($this);

		Engine.fillQueue((Object[])$this[16]);
	}

	/**
	 * Sets phase 0, then ten times counts a spawn, inserts the queued colour and bonus at index 0
	 * and picks the next one. insertHead's resetBall places the ball at position 0, and the -1
	 * written right after hides it again.
	 */
	private static void fillStart(Object[] $this) {
		((int[])$this[15])[12] = 0;
		for (int i = 0; i < 10; i++) {
			((int[])$this[15])[15] += 1;
			insertHead($this,
					((int[])$this[15])[10],
					((int[])$this[15])[11]);

			pickNext($this);
			((int[])$this[14])[0] = -1;
		}
	}

	/**
	 * Writes slot 4, the speed advance scales each frame, as value in 12-bit fixed point;
	 * getPosition returns its whole part, so 3 becomes 12288 and reads back as 3.
	 */
	public static final void setPosition(Object[] $this, int value) {
		((int[])$this[15])[4] = (value << 12);
	}

	public static final int getPosition(Object[] $this) {
		return ((int[])$this[15])[4] >> 12;
	}

	/**
	 * Drops the per-ball arrays but keeps slots 3, 15 and 16. The ball sprites are static, so
	 * releasing one chain frees them for every chain until initPlayer rebuilds them.
	 */
	public static final void release(Object[] $this) {

		$this[4] = null;
		$this[5] = null;
		$this[6] = null;
		$this[7] = null;
		$this[8] = null;
		$this[9] = null;
		$this[10] = null;
		$this[11] = null;
		$this[12] = null;
		$this[13] = null;
		$this[14] = null;
		$this[2] = null;
		if (ballSprites != null) {
			for (int i = 0; i < ballSprites.length; i++) {
				if (ballSprites[i] != null) {
					MenuScreen.release(ballSprites[i]);
					ballSprites[i] = null;
				}
			}
			ballSprites = null;
		}
	}

	/**
	 * One frame step for a time delta dt. The spawn block moves the main chain (indices below slot
	 * 6) and may release or insert a ball at the start. The next loop handles balls outside the
	 * main chain (slot 6 up to slot 5). The backward loop finishes matches and removes popped
	 * balls, and the last check ends the round when the chain is empty and every ball has spawned.
	 */
	public static final void advance(Object[] $this, int dt) {
		// Both timers count down only while game[11] is null.
		if (((Object[])$this[16])[11] == null) {
			((int[])$this[15])[13] -= dt;
			((int[])$this[15])[14] -= dt;
		}
		// With every main-chain ball still queued there is nothing to wait for, so the pending
		// timer is cleared.
		if (firstVisible($this) == ((int[])$this[15])[6]) {
			((int[])$this[15])[14] = 0;
		}
		spawn: {
			// The chain moves only after the pending timer has run out.
			if (((int[])$this[15])[14] <= 0) {
				int first;
				// first is the rearmost visible ball; index 0 is the newest ball at the track
				// start, and higher indices are further along.
				if ((first = firstVisible($this)) != ((int[])$this[15])[6]) {
					int speed = ((int[])$this[15])[4];
					// With game[0][1] set, speed is multiplied by 8, unless the last chain ball
					// has reached nine tenths of its curve and no gap mark exists, which stops the
					// chain. Example: curve length 409600, position 368640 gives 3686400 / 409600
					// = 9.
					if (((byte[])((Object[])$this[16])[0])[1] != 0) {
						if (((int[])$this[15])[6] != 0) {
							int progress = (10
									* ((int[])$this[14])[((int[])$this[15])[6] - 1]);
							MenuScreen lastCurve = getCurve(
									(Object[]) ((Object[])$this[16])[20],
									((byte[])$this[2])[((int[])$this[15])[6] - 1]);
							if ((progress / lastCurve.length) >= 9) {
								boolean linked = false;
								for (int i = 0; i < ((int[])$this[15])[6]; i++) {
									if (((int[])$this[12])[i] > 0) {
										linked = true;
										break;
									}
								}
								if (!linked) {
									speed = 0;
								} else {
									speed <<= 3;
								}
							} else {
								speed <<= 3;
							}
						} else {
							speed <<= 3;
						}
					}
					// Level scaling: below pageTypeCount halve, below twice that take 3/4, levels
					// 34 to 38 take 2/3, 39 and up take 3/4. Example speed 4096: 2048, 3072, 2730,
					// 3072.
					if (Engine.getLevel((Object[]) $this[16]) < MenuScreen.pageTypeCount) {
						speed >>= 1;
					} else if (Engine.getLevel((Object[]) $this[16]) < (MenuScreen.pageTypeCount << 1)) {
						speed = (speed * 3 >> 2);
					} else if ((Engine.getLevel((Object[]) $this[16]) > 33)
							&& (Engine.getLevel((Object[]) $this[16]) < 39)) {
						speed = (speed << 1) / 3;
					} else if (Engine.getLevel((Object[]) $this[16]) >= 39) {
						speed = (speed * 3 >> 2);
					}

					// Speed up while the front part of the chain is short.
					int gap = 1;
					// gap counts balls from the rear up to the first gap mark, that is, the length
					// of the rear segment.
					for (int i = first + 1; i < ((int[])$this[15])[6]
							&& ((int[])$this[12])[i] <= 0; i++) {
						gap++;
					}
					if (gap < 32) {
						// Example: speed 2048 and gap 8 give 2048 + 4096*24/32 = 5120. Once all
						// balls have spawned the other formula gives 2048 + 4096*8/32 = 3072, and
						// the smaller value is kept.
						int boosted = speed + (speed << 1) * (32 - gap) / 32;
						if (((int[])$this[15])[15] >= ((int[])$this[15])[16]) {
							int other = speed + (speed << 1) * gap / 32;
							boosted = other > boosted ? boosted : other;
						}
						speed = boosted;
					}
					int half = speed >> 1;
					// At each gap mark, if a joker sits on either side or the colours across the
					// gap match, the segment ahead is pulled backward so the two segments rejoin;
					// otherwise that ball's combo is cleared.
					for (int i = firstVisible($this) + 1; i < ((int[])$this[15])[6]; i++) {
						if (((int[])$this[12])[i] > 0) {
							int prev = i - 1;
							if (((int[])$this[11])[i] == 9 || ((int[])$this[11])[prev] == 9
									|| ((int[])$this[6])[i] == ((int[])$this[6])[prev]) {
								pullBack($this, i, dt);
								for (int j = i + 1; j < ((int[])$this[15])[6] && ((int[])$this[12])[j] == 0; j++) {
									pullBack($this, j, dt);
								}
							} else {
								((int[])$this[13])[i] = 0;
							}
						}
					}
					// Half the speed times dt, shifted down by 10. Example: speed 4096, dt 64
					// gives 2048*64 >> 10 = 128. The result is halved again while the slow timer
					// runs.
					int step = (half * dt >> 10);
					if (((int[])$this[15])[13] > 0) {
						step >>= 1;
					}
					// Only the rear ball is moved directly; resolveCollision then pushes each ball
					// ahead of it.
					move($this, first, step);
					// If the rear ball fell off the end, insertPoint has already removed the whole
					// chain from first on, so nothing is left to push.
					if (!insertPoint($this, first)) {
						updateEffectPos($this, first);
						tickTimer($this, first, dt);

						((int[])$this[15])[9] = step;
						// A push that closes a gap mark on a ball with a combo re-checks matches
						// there; the mark is then cleared because the segments touch. The loop
						// stops if a ball falls off the end, because the rest were removed.
						for (int i = first + 1; i < ((int[])$this[15])[6]; i++) {
							if (resolveCollision($this, i, dt)) {
								if (((int[])$this[13])[i] > 0 && !isPopping($this, i)) {
									checkMatch($this, i);
								}
								((int[])$this[12])[i] = 0;
							}
							if (insertPoint($this, i)) {
								break;
							}
							updateEffectPos($this, i);
							tickTimer($this, i, dt);
						}
					}
				}
				// No new balls once finish has set phase 2. The colour and bonus come from the
				// last queued ball, or from the pending pick when none is queued.
				if (((int[])$this[15])[12] != 2) {
					int visible = firstVisible($this);
					int color = (visible > 0) ? ((int[])$this[6])[visible - 1] : ((int[])$this[15])[10];
					int special = (visible > 0) ? ((int[])$this[11])[visible - 1] : ((int[])$this[15])[11];
					// With a ball already on the track, the new one may appear only if it would
					// not overlap the rearmost ball at the start point, measured in unrotated
					// coordinates.
					if (((int[])$this[15])[6] != visible) {
						int head = firstVisible($this);
						int headX = baseX($this, head);
						int headY = baseY($this, head);
						int headSize = ballSize($this, head);
						int startX = ((MenuScreen)$this[0]).xCoords[0];
						int startY = ((MenuScreen)$this[0]).yCoords[0];
						// Frame 1 is used for a bonus ball, so its width is measured from that
						// frame.
						MenuScreen.reset(ballSprites[color], special == -1 ? 0 : 1);
						int newSize = MenuScreen.getFramePointX(ballSprites[color]);
						// No room at the start of the track yet.
						if (Engine.circlesOverlap(headX, headY, headSize, startX, startY,
								newSize << 12)) {
							break spawn;
						}
					}

					// A queued ball is released by resetting it to position 0. Otherwise a new
					// ball is inserted while the limit is -1 or spawns are below it.
					if (visible > 0) {
						resetBall($this, visible - 1);
					} else if ((((int[])$this[15])[16] == -1)
							|| (((int[])$this[15])[15] < ((int[])$this[15])[16])) {
						((int[])$this[15])[15] += 1;
						insertHead($this,
								((int[])$this[15])[10],
								((int[])$this[15])[11]);

						pickNext($this);
					}
				}
			}
		}
		// Balls outside the main chain. A flying ball (state 1 or 5) pushes each ball ahead of it
		// forward out of overlap, bisects back to touching, caps the push at 3*speed*dt >> 10, and
		// stops at the first ball that cannot move.
		for (int i = ((int[])$this[15])[6]; i < ((int[])$this[15])[5]; i++) {
			if ((((int[])$this[7])[i] == 1)
					|| (((int[])$this[7])[i] == 5)) {
				for (int j = i + 1; j < ((int[])$this[15])[5]; j++) {
					int prev = j - 1;
					boolean moved = true;
					int pushed = 0;
					while (moved && overlaps($this, j, prev)) {
						moved = move($this, j, 131072);
						pushed += 131072;
					}
					if (pushed != 0) {
						int delta = 131072;
						// Bisection: each pass tries moving back by half; if that still overlaps,
						// the move is undone and the interval halves, otherwise the move is kept.
						// Starting from 131072, it ends within one fixed-point unit of touching
						// after about 17 passes.
						while (delta > 1) {
							int half = delta >> 1;
							if (move($this, j, -half) && overlaps($this, j, prev)) {
								move($this, j, half);
								delta = half;
								continue;
							}
							delta -= half;
							pushed -= half;
						}
						int limit = 3 * ((int[])$this[15])[4] * dt >> 10;
						if (pushed > limit) {
							move($this, j, limit - pushed);
						}
					}
					// A move of 0 changes nothing but reports whether the ball is past the end of
					// a curve with no successor.
					if (!(move($this, j, 0))) {
						break;
					}
				}
			}
			boolean removed;
			// Ball i is past the end of its track: the run of following balls on the same curve is
			// found, their effects are hidden, and the later entries are shifted down over the
			// run.
			if (!(move($this, i, 0))) {
				int end;
				for (end = i; (end < ((int[])$this[15])[5] - 1)
						&& (((byte[])$this[2])[end] == ((byte[])$this[2])[i]);
				end++) {}

				for (int j = i; j <= end; j++) {
					if (((int[])$this[8])[j] != -1) {
						Engine.hideSprite(Engine.getEffects(),
								((int[])$this[8])[j]);
					}
				}

				int from = end + 1;
				int count = from - i;
				for (int j = 0; (j < count) || (from + j < ((int[])$this[15])[5]); j++) {
					((int[])$this[14])[i + j] = ((int[])$this[14])[from + j];
					((byte[])$this[2])[i + j] = ((byte[])$this[2])[from + j];
					((int[])$this[6])[i + j] = ((int[])$this[6])[from + j];
					((int[])$this[7])[i + j] = ((int[])$this[7])[from + j];
					((int[])$this[8])[i + j] = ((int[])$this[8])[from + j];
					((int[])$this[9])[i + j] = ((int[])$this[9])[from + j];
					((int[])$this[10])[i + j] = ((int[])$this[10])[from + j];
					((int[])$this[11])[i + j] = ((int[])$this[11])[from + j];
					((int[])$this[12])[i + j] = ((int[])$this[12])[from + j];
					((int[])$this[13])[i + j] = ((int[])$this[13])[from + j];
				}

				((int[])$this[15])[5] -= count;

				// Engine is told after the arrays and count are consistent again.
				Engine.onChainChanged((Object[])$this[16]);

				removed = true;
			} else {
				removed = false;
			}
			// A ball that stays has its effect sprite moved with it and its pop timer advanced.
			if (!removed) {
				updateEffectPos($this, i);
				tickTimer($this, i, dt);
			}
		}
		// Walks backward so that a removal only shifts entries already visited. A ball is ready
		// when its state-2 timer has run out, or for states 1, 3, 4 and 5 when it has no effect or
		// its effect has finished; state 0 is never ready.
		int visible = firstVisible($this);
		for (int i = ((int[])$this[15])[5] - 1; i >= visible; i--) {
			int type = ((int[])$this[7])[i];
			boolean ready = type == 0 ? false
					: type == 2 ? ((int[])$this[9])[i] <= 0
					: ((int[])$this[8])[i] == -1 ? true
					: Engine.isEffectDone(Engine.getEffects(), ((int[])$this[8])[i]);
			if (ready) {
				switch (((int[])$this[7])[i]) {
				// Cases 1, 2 and 5 continue without removing the ball: a landed shot is checked
				// for a match, a timed pop becomes state 3 to be removed on a later pass, and
				// state 5 returns to idle. Cases 3 and 4 fall through to removal.
				case 1:
					checkMatch($this, i);
					continue;
				case 2:
					((int[])$this[7])[i] = 3;
					continue;
				case 3:
					break;
				case 4: {
					// Run size minus two, times ten, times the combo when there is one. Example: a
					// run of 5 with combo 2 scores (5-2)*10*2 = 60.
					int score = (((int[])$this[9])[i] - 2) * 10;
					if (((int[])$this[13])[i] > 0) {
						score *= ((int[])$this[13])[i];
						Engine.showCombo((Object[])$this[16],
								52,
								((int[])$this[13])[i]);
						if (!Engine.hasFlag(32768)) {
							Engine.unlockFlagDeferred(32768);
						}
					}

					Engine.addScore(score);
					Engine.playEffect(65551);
					break;
				}
				case 5:
					clearState($this, i);
					continue;
				default:
					continue;
				}
				screenX($this, i);
				screenY($this, i);
				// Combo and colour are read before removeAt shifts the arrays.
				int combo = ((int[])$this[13])[i];
				int oldCombo = combo;
				int color = ((int[])$this[6])[i];

				removeAt($this, i);

				Engine.onChainChanged((Object[])$this[16]);
				((int[])((Object[])$this[16])[9])[34] += 1;
				((int[])((Object[])$this[16])[9])[15] += 1;
				if ((((int[])((Object[])$this[16])[9])[15] == 1000)
						&& (!Engine.isFlagSet(12))) {
					Engine.unlockFlag((Object[])$this[16],
							12);
				}
				// After removal, index i holds the ball that was ahead. Inside the chain and not
				// at index 0, it gets a gap mark and a raised combo (0 becomes 2, else plus one)
				// unless it is popping already.
				int index = i;
				if (index < ((int[])$this[15])[6] && index > 0) {
					if (!(isPopping($this, index))) {
						((int[])$this[12])[index] = 2;
						combo = combo == 0 ? 2 : combo + 1;
					}
					((int[])$this[13])[index] = combo;
				}
				// The ball behind the hole is also removed when it has the same colour and is not
				// popping: it becomes state 3, keeps the old combo and scores 10, or combo*10 (30
				// for combo 3). The backward loop reaches it next.
				if (index > firstVisible($this)) {
					index--;
					if ((color == ((int[])$this[6])[index])
							&& (!(isPopping($this, index)))) {
						((int[])$this[7])[index] = 3;
						((int[])$this[13])[index] = oldCombo;
						int bonus = 10;
						if (oldCombo > 0) {
							bonus = oldCombo * 10;
						}
						Engine.addScore(bonus);
					}
				}
			}
		}
		// The round ends won only with no main-chain balls, not finished, a spawn limit set and
		// all balls spawned.
		if ((((int[])$this[15])[6] == 0)
				&& (((int[])$this[15])[12] != 2)
				&& (((int[])$this[15])[16] != -1)
				&& (((int[])$this[15])[15] >= ((int[])$this[15])[16])) {
			Engine.finishRound((Object[])$this[16], true);
		}
	}

	/**
	 * True while the phase is 0, as fillStart sets it; false after finish sets 2.
	 */
	public static final boolean isDone(Object[] $this) {
		return ((int[])$this[15])[12] == 0;
	}

	public static final void finish(Object[] $this) {
		// Each removeAt(0) lowers the total, and the chain count as well while balls remain in the
		// main chain.
		while (((int[])$this[15])[5] > 0) {
			removeAt($this, 0);
		}
		((int[])$this[15])[12] = 2;
	}

	/**
	 * Moves a ball back by speed*dt >> 6, 32 times the unscaled forward step; example speed 4096,
	 * dt 64 moves back 4096. resolveCollision then keeps it from sinking into the ball behind.
	 */
	private static void pullBack(Object[] $this, int index, int dt) {
		move($this,
				index,
				-(((int[])$this[15])[4]
				                      * dt >> 6));

		resolveCollision($this, index, dt);
	}

	/**
	 * Returns the index of the first main-chain ball with a position of 0 or more, or slot 6 when
	 * every ball is still queued.
	 */
	private static int firstVisible(Object[] $this) {
		int i;
		for (i = 0; (i < ((int[])$this[15])[6]) && (((int[])$this[14])[i] < 0);
		i++) { }
		return i;
	}

	/**
	 * When the ball at index is past the end of its track, every ball from index to the end of the
	 * main chain falls in. Their effects are hidden, entries outside the chain are shifted down
	 * over them, and both counts drop. A shot is used unless the goal is -1 or that ball's colour
	 * is 6. Returns true only when something was removed.
	 */
	private static boolean insertPoint(Object[] $this, int index) {
		if (!(move($this,
				index,
				0))) {
			for (int i = index; i < ((int[])$this[15])[6]; i++) {
				if (((int[])$this[8])[i] != -1) {
					Engine.hideSprite(Engine.getEffects(),
							((int[])$this[8])[i]);
				}
			}
			Engine.restartEffect(Engine.getEffects(), 0);
			boolean special = ((int[])$this[6])[index] == 6 ? true
					: false;
			int count = ((int[])$this[15])[6] - index;
			for (int i = 0; (i < count)
					|| (((int[])$this[15])[6] + i < ((int[])$this[15])[5]); i++) {
				((int[])$this[14])[index + i] = ((int[])$this[14])[((int[])$this[15])[6] + i];
				((byte[])$this[2])[index + i] = ((byte[])$this[2])[((int[])$this[15])[6] + i];
				((int[])$this[6])[index + i] = ((int[])$this[6])[((int[])$this[15])[6] + i];
				((int[])$this[7])[index + i] = ((int[])$this[7])[((int[])$this[15])[6] + i];
				((int[])$this[8])[index + i] = ((int[])$this[8])[((int[])$this[15])[6] + i];
				((int[])$this[9])[index + i] = ((int[])$this[9])[((int[])$this[15])[6] + i];
				((int[])$this[10])[index + i] = ((int[])$this[10])[((int[])$this[15])[6] + i];
				((int[])$this[11])[index + i] = ((int[])$this[11])[((int[])$this[15])[6] + i];
				((int[])$this[12])[index + i] = ((int[])$this[12])[((int[])$this[15])[6] + i];
				((int[])$this[13])[index + i] = ((int[])$this[13])[((int[])$this[15])[6] + i];
			}
			((int[])$this[15])[6] -= count;

			((int[])$this[15])[5] -= count;

			Engine.onChainChanged((Object[])$this[16]);
			if ((!Engine.hasFlag(16384))
					&& (((byte[])((Object[])$this[16])[0])[1] == 0)) {
				Engine.unlockFlagDeferred(16384);
			}
			if ((((int[])$this[15])[17] != -1)
					&& (!special)) {
				Engine.useShot((Object[])$this[16]);
			}
			return true;
		}
		return false;
	}

	/**
	 * Only state 2 counts down, in slot 9, which checkMatch set to 100 per index of distance.
	 */
	private static void tickTimer(Object[] $this, int index, int dt) {
		if (((int[])$this[7])[index] == 2) {
			((int[])$this[9])[index] -= dt;
		}
	}

	private static void updateEffectPos(Object[] $this, int index) {
		if (((int[])$this[8])[index] != -1) {
			Engine.setSpritePos(Engine.getEffects(),
					((int[])$this[8])[index],
					screenX($this,
							index),
							screenY($this,
									index));
		}
	}

	/**
	 * Places ball index just ahead of ball index-1 without overlap and returns false when no push
	 * was needed. On the same curve it first snaps forward to the ball behind; on the curve before
	 * that ball's curve it takes the curve and position of the ball behind. Balls pushed onward
	 * have their push capped; a flying ball instead moves half the previous push and shoves the
	 * balls behind it back.
	 */
	private static boolean resolveCollision(Object[] $this, int index, int dt) {
		int prev = index - 1;
		// Both balls on one curve: a ball that is behind the one before it takes that ball's
		// position.
		if (((byte[])$this[2])[index] == ((byte[])$this[2])[prev]) {
			if (((int[])$this[14])[index] < ((int[])$this[14])[prev]) {
				((int[])$this[14])[index] = ((int[])$this[14])[prev];
			}
		} else {
			byte curveIndex = ((byte[])$this[2])[index];

			MenuScreen prevCurve = getCurve(
					(Object[]) ((Object[])$this[16])[20],
					((byte[])$this[2])[prev]);
			if (curveIndex == prevCurve.prevCurve) {
				((byte[])$this[2])[index] = ((byte[])$this[2])[prev];
				((int[])$this[14])[index] = ((int[])$this[14])[prev];
			}
		}
		boolean moved = true;
		int pushed = 0;
		// Forward probe in steps of 131072 until clear or until move reports the end of the track.
		while (moved && overlaps($this, index, prev)) {
			moved = move($this,
					index,
					131072);
			pushed += 131072;
		}
		if (pushed == 0) {
			return false;
		}
		// Binary search back to the point where the balls just touch.
		int delta = 131072;
		while (delta > 1) {
			int half = delta >> 1;
			if (move($this, index, -half) && overlaps($this, index, prev)) {
				move($this, index, half);
				delta = half;
				continue;
			}
			delta -= half;
			pushed -= half;
		}

		if (((int[])$this[7])[index] != 1 && ((int[])$this[7])[index] != 5) {
			// Cap for ordinary balls. Example: speed 4096, dt 64 gives 3*4096*64 >> 8 = 3072; a
			// larger push is cut back to 3072.
			int limit = 3 * ((int[])$this[15])[4] * dt >> 8;
			if (pushed > limit) {
				move($this,
						index,
						limit - pushed);

				pushed = limit;
			}
		} else {
			// A flying ball advances half of slot 9 instead of its measured push, and when that
			// succeeds the balls behind it are pushed back to make room.
			boolean ok = move($this,
					index,
					(((int[])$this[15])[9] >> 1) - pushed);
			pushed = ((int[])$this[15])[9] >> 1;

			if (ok) {
				int visible = firstVisible($this);
				// Stops at the first ball behind that no longer overlaps its neighbour; queued
				// balls with negative positions are never pushed back.
				for (int i = index - 1; i >= visible; i--) {
					if (!Engine.circlesOverlap(baseX($this, i + 1), baseY($this, i + 1), ballSize($this, i + 1),
							baseX($this, i), baseY($this, i), ballSize($this, i))) {
						break;
					}
					int next = i + 1;
					boolean pulled = false;
					int back = 0;
					while (((int[])$this[14])[i] >= 0 && overlaps($this, i, next)) {
						pulled = true;
						move($this, i, -131072);
						back += 131072;
					}
					if (pulled) {
						int step = 131072;
						while (step > 1) {
							int half = step >> 1;
							move($this, i, half);
							if (((int[])$this[14])[i] >= 0 && overlaps($this, i, next)) {
								move($this, i, -half);
								step = half;
								continue;
							}
							step -= half;
							back -= half;
						}
						// The push back is capped at 3*speed*dt >> 10, a quarter of the forward
						// cap.
						int limit = 3 * ((int[])$this[15])[4] * dt >> 10;
						if (back > limit) {
							move($this, i, -limit + back);
						}
					}
				}
			}
		}
		((int[])$this[15])[9] = pushed;

		return true;
	}

	/**
	 * Compares unrotated track coordinates and sprite widths, both in 12-bit fixed point.
	 */
	private static boolean overlaps(Object[] $this, int first, int second) {
		return Engine.circlesOverlap(baseX($this,
				first), baseY($this,
						first), ballSize($this,
								first), baseX($this,
										second), baseY($this,
												second), ballSize($this,
														second));
	}

	/**
	 * Finds the run of matching balls around index, where jokers match any colour. Inside the main
	 * chain the run spans from the ball before the first visible one to the chain end; outside it,
	 * only balls on the same curve among the non-chain entries count. A joker takes the colour
	 * ahead when the next two non-jokers agree, else the nearest non-joker behind, else 0. A run
	 * of three or more pops: index becomes state 4 holding the run size, the others become state 2
	 * with timers of 100 per index of distance, so a ball two away waits 200.
	 */
	private static void checkMatch(Object[] $this, int index) {
		int color = ((int[])$this[6])[index];
		int from;
		int to;
		if (index < ((int[])$this[15])[6]) {
			int visible = firstVisible($this);
			int low = visible > 0 ? visible - 1 : visible;
			if (((int[])$this[11])[index] == 9) {
				int next;
				for (next = index + 1; (next < ((int[])$this[15])[6])
						&& (((int[])$this[11])[next] == 9); next++) {}

				if ((next < ((int[])$this[15])[6] - 1)
						&& (((int[])$this[6])[next] == ((int[])$this[6])[next + 1])) {
					color = ((int[])$this[6])[next];
				} else {
					int prev;
					for (prev = index - 1; (prev >= low)
							&& (((int[])$this[11])[prev] == 9); prev--) {}

					color = prev < low ? 0 : ((int[])$this[6])[prev];
				}
			}
			for (from = index; (from > low) && (isColorMatch($this,
					from - 1, color));
			from--) {}

			for (to = index; (to < ((int[])$this[15])[6] - 1)
					&& (isColorMatch($this, to + 1, color));
			to++) { }
		} else {
			if (((int[])$this[11])[index] == 9) {
				int next;
				for (next = index + 1; (next < ((int[])$this[15])[5])
						&& (((byte[])$this[2])[next] == ((byte[])$this[2])[index]);
				next++) {}

				if ((next < ((int[])$this[15])[5] - 1)
						&& (((byte[])$this[2])[next] == ((byte[])$this[2])[index])
						&& (((byte[])$this[2])[next] == ((byte[])$this[2])[next + 1])
						&& (((int[])$this[6])[next] == ((int[])$this[6])[next + 1])) {
					color = ((int[])$this[6])[next];
				} else {
					int prev;
					for (prev = index - 1; (prev >= ((int[])$this[15])[6])
							&& (((byte[])$this[2])[prev] == ((byte[])$this[2])[index])
							&& (((int[])$this[11])[prev] == 9); prev--) {}
					if ((prev >= ((int[])$this[15])[6])
							&& (((byte[])$this[2])[prev] == ((byte[])$this[2])[index])) {
						color = ((int[])$this[6])[prev];
					} else {
						color = 0;
					}
				}
			}
			for (from = index;
					(from > ((int[])$this[15])[6])
					&& (((byte[])$this[2])[from - 1] == ((byte[])$this[2])[index])
					&& (isColorMatch($this,
							from - 1, color));
			from--) { }

			for (to = index;
					(to < ((int[])$this[15])[5] - 1)
					&& (((byte[])$this[2])[to + 1] == ((byte[])$this[2])[index])
					&& (isColorMatch($this,
							to + 1, color));
			to++) { }
		}
		int size;

		if ((size = to - from + 1) >= 3) {
			for (; from <= to; from++) {
				if (from == index) {
					((int[])$this[7])[from] = 4;
					((int[])$this[9])[from] = size;
				} else {
					((int[])$this[7])[from] = 2;
					((int[])$this[9])[from] = (100 * Math
							.abs(index - from));

					((int[])$this[13])[from] = ((int[])$this[13])[index];
				}
				((int[])$this[12])[from] = 0;
				if (((int[])$this[11])[from] == 9) {
					((int[])$this[6])[from] = color;
				}
			}
		} else {
			// No match: the combo is cleared, and a ball that just landed (state 1) becomes idle.
			if (((int[])$this[7])[index] == 1) {
				((int[])$this[13])[index] = 0;
				clearState($this, index);
				return;
			}
			((int[])$this[13])[index] = 0;
		}
	}

	/**
	 * A joker (kind 9) matches every colour.
	 */
	private static boolean isColorMatch(Object[] $this, int index, int color) {
		return (((int[])$this[6])[index] == color)
				|| (((int[])$this[11])[index] == 9);
	}

	/**
	 * Marks the ball idle with no effect handle; the effect itself is left as it is.
	 */
	private static void clearState(Object[] $this, int index) {
		((int[])$this[7])[index] = 0;
		((int[])$this[8])[index] = -1;
	}

	/**
	 * States 2, 3 and 4 are balls already on their way out.
	 */
	private static boolean isPopping(Object[] $this, int index) {
		return (((((int[])$this[7])[index] == 3) || (((int[])$this[7])[index] == 4)) || (((int[])$this[7])[index] == 2));
	}

	/**
	 * Decrements the total, and the chain count only for an entry inside the chain.
	 */
	private static void removeAt(Object[] $this, int index) {
		if (index < ((int[])$this[15])[6]) {
			((int[])$this[15])[6] -= 1;
		}
		// Shifts every later entry down one; the old top entry is left behind as a stale copy
		// beyond the new total.
		for (index++; index < ((int[])$this[15])[5]; index++) {
			((int[])$this[14])[index - 1] = ((int[])$this[14])[index];
			((byte[])$this[2])[index - 1] = ((byte[])$this[2])[index];
			((int[])$this[6])[index - 1] = ((int[])$this[6])[index];
			((int[])$this[7])[index - 1] = ((int[])$this[7])[index];
			((int[])$this[8])[index - 1] = ((int[])$this[8])[index];
			((int[])$this[9])[index - 1] = ((int[])$this[9])[index];
			((int[])$this[10])[index - 1] = ((int[])$this[10])[index];
			((int[])$this[11])[index - 1] = ((int[])$this[11])[index];
			((int[])$this[12])[index - 1] = ((int[])$this[12])[index];
			((int[])$this[13])[index - 1] = ((int[])$this[13])[index];
		}

		((int[])$this[15])[5] -= 1;
	}

	/**
	 * Looks at visible balls in and outside the main chain, counting only balls without a bonus.
	 */
	public static final boolean hasColor(Object[] $this, int color) {
		boolean found = false;
		for (int i = firstVisible($this); i < ((int[])$this[15])[5]; i++) {
			if ((((int[])$this[11])[i] == -1)
					&& (color == ((int[])$this[6])[i])) {
				found = true;

				break;
			}
		}
		return found;
	}

	/**
	 * Puts a ball at position 0 of the start curve, idle, with no effect. When the two effect
	 * handles differ, effect 7 restarts while spawns remain, effect 8 restarts, and the flag set
	 * here makes draw show it on the rearmost ball.
	 */
	private static void resetBall(Object[] $this, int index) {
		((int[])$this[14])[index] = 0;
		((byte[])$this[2])[index] = ((byte[])$this[3])[0];

		((int[])$this[7])[index] = 0;
		if (((int[])$this[15])[7] != ((int[])$this[15])[8]) {
			if (((int[])$this[15])[15] < ((int[])$this[15])[16]) {
				Engine.restartEffect(Engine.getEffects(),
						((int[])$this[15])[7]);
			}
			((byte[])$this[3])[1] = 1;
			MenuScreen.clearFlag(Engine.getSprite(Engine.getEffects(),
					((int[])$this[15])[8]));
			Engine.restartEffect(Engine.getEffects(),
					((int[])$this[15])[8]);
		}
		((int[])$this[8])[index] = -1;
	}

	/**
	 * Colours repeat for a random run whose length shrinks with difficulty: at 60 the bound is 7 -
	 * 6*60/100 = 4. Each new colour differs from the last whenever more than one colour exists.
	 */
	private static void pickNext(Object[] $this) {
		if (--((int[])$this[15])[1] < 0) {
			((int[])$this[15])[1] = (7 - 6 * ((int[])$this[15])[0] / 100);
			((int[])$this[15])[1] = Engine.random(((int[])$this[15])[1]);
			int next = ((int[])$this[15])[3];
			while ((((int[])$this[15])[2] > 1) && (next == ((int[])$this[15])[3])) {
				next = Engine.random(((int[])$this[15])[2]);
			}
			((int[])$this[15])[3] = next;
		}
		((int[])$this[15])[10] = ((int[])$this[15])[3];

		// A bonus is drawn only when the chain is empty or its newest ball has none. It is kept
		// unless game[0][1] is set and the bonus is 1 or 8; otherwise the next ball gets -1.
		if ((((int[])$this[15])[6] <= 0)
				|| (((int[])$this[11])[0] == -1)) {
			((int[])$this[15])[11] = Engine.pickBonus((Object[])$this[16], Engine.getLevel((Object[])$this[16]));

			if ((((byte[])((Object[])$this[16])[0])[1] == 0)
					|| ((((int[])$this[15])[11] != 1) && (((int[])$this[15])[11] != 8))) {
				return;
			}
		}
		((int[])$this[15])[11] = -1;
	}

	/**
	 * Inserts at index 0, the rear of the chain at the track start, counting the ball as part of
	 * the main chain.
	 */
	private static void insertHead(Object[] $this, int color, int special) {
		shiftUp($this, 0, true);

		((int[])$this[6])[0] = color;
		resetBall($this, 0);

		((int[])$this[11])[0] = special;
		((int[])$this[12])[0] = 0;
		((int[])$this[13])[0] = 0;
	}

	/**
	 * Copies from the top down so no entry is overwritten before it moves; the total grows by one
	 * and, when inChain, the chain count too.
	 */
	private static void shiftUp(Object[] $this, int index, boolean inChain) {
		for (int i = ((int[])$this[15])[5] - 1; i >= index; i--) {
			((int[])$this[14])[i + 1] = ((int[])$this[14])[i];
			((byte[])$this[2])[i + 1] = ((byte[])$this[2])[i];
			((int[])$this[6])[i + 1] = ((int[])$this[6])[i];
			((int[])$this[7])[i + 1] = ((int[])$this[7])[i];
			((int[])$this[8])[i + 1] = ((int[])$this[8])[i];
			((int[])$this[9])[i + 1] = ((int[])$this[9])[i];
			((int[])$this[10])[i + 1] = ((int[])$this[10])[i];
			((int[])$this[11])[i + 1] = ((int[])$this[11])[i];
			((int[])$this[12])[i + 1] = ((int[])$this[12])[i];
			((int[])$this[13])[i + 1] = ((int[])$this[13])[i];
		}
		((int[])$this[15])[5] += 1;

		if (inChain) {
			((int[])$this[15])[6] += 1;
		}
	}

	/**
	 * The first pass caches screen positions and finds the visible ball nearest the path centre
	 * among those above it and within half a ball width sideways. The second pass draws balls,
	 * then the two start effects are drawn over them.
	 */
	public static final void draw(Object[] $this) {
		Object[] canvas = Engine.getGraphicsState();

		int best = Integer.MAX_VALUE;
		int range = MenuScreen.getFramePointX(ballSprites[0]) >> 1;
		short aimY = 0;
		for (int i = 0; i < ((int[])$this[15])[5]; i++) {
			if (isVisible($this, i)) {
				((short[])$this[4])[i] = (short) screenX($this,
						i);

				((short[])$this[5])[i] = (short) screenY($this,
						i);

				int dx;
				// Only balls above the centre and within range count; distance is the squared
				// pixel distance.
				if (((short[])$this[5])[i] < getCenterY((Object[])((Object[])$this[16])[20])
						&& (dx = Math.abs(((short[])$this[4])[i] - getCenterX((Object[])((Object[])$this[16])[20]))) < range) {
					int dy = Math.abs(((short[])$this[5])[i] - getCenterY((Object[])((Object[])$this[16])[20]));
					int distance;
					if ((distance = dx * dx + dy * dy) < best) {
						best = distance;
						aimY = ((short[])$this[5])[i];
					}
				}
			}
		}
		MenuScreen.reset(ballSprites[0], 0);

		// Aim line from the shooter to the nearest ball above it.
		if (aimY > 0) {
			Engine.setColor(canvas, 16711680);

			int fromX = getCenterX((Object[])((Object[])$this[16])[20]);
			int toX = getCenterX((Object[])((Object[])$this[16])[20]);
			int toY = getCenterY((Object[])((Object[])$this[16])[20]);
			((Graphics) canvas[0]).drawLine(fromX + ((int[]) canvas[1])[0], aimY + ((int[]) canvas[1])[1],
					toX + ((int[]) canvas[1])[0], toY + ((int[]) canvas[1])[1]);
		}

		for (int i = 0; i < ((int[])$this[15])[5]; i++) {
			if (isVisible($this, i)) {
				short x = ((short[])$this[4])[i];

				short y = ((short[])$this[5])[i];
				if (Engine.isOnScreen(x, y, ballRadius)) {
					int color = ((int[])$this[6])[i];
					// Jokers are drawn with the colour-0 sprite; the bonus kind picks frame 1 and
					// adds an overlay.
					if (((int[])$this[11])[i] == 9) {
						color = 0;
					}
					MenuScreen.reset(
							ballSprites[color],
							((int[])$this[11])[i] == -1 ? 0 : 1);
					MenuScreen.drawSprite(
							ballSprites[color],
							x, y);

					if (((int[])$this[11])[i] != -1) {
						Engine.drawBonus((Object[])$this[16], ((int[])$this[11])[i],
								x, y, true);
					}
				}
			}
		}
		int visible;
		// Effect 8 follows the rearmost ball once resetBall has flagged it, and otherwise sits at
		// the first rotated point of the start curve.
		if ((((int[])$this[15])[6] > 0)
				&& (!(Engine.isEffectDone(Engine.getEffects(),
						((int[])$this[15])[8])))
						&& ((visible = firstVisible($this)) < ((int[])$this[15])[6])) {
			if (((byte[])$this[3])[1] != 0) {
				int x = screenX($this,
						visible);

				int y = screenY($this,
						visible);

				MenuScreen.drawSprite(Engine.getSprite(Engine.getEffects(),
						((int[])$this[15])[8]), x, y);
			} else {
				MenuScreen startCurve = getCurve(
						(Object[]) ((Object[])$this[16])[20],
						((byte[])$this[3])[0]);

				int x = startCurve.rotatedXs[0] >> 12;

				int y = startCurve.rotatedYs[0] >> 12;

				MenuScreen.drawSprite(Engine.getSprite(Engine.getEffects(),
						((int[])$this[15])[8]), x, y);
			}
		}

		if (!Engine.isEffectDone(Engine.getEffects(),
				((int[])$this[15])[7])) {
			MenuScreen startCurve = getCurve(
					(Object[]) ((Object[])$this[16])[20],
					((byte[])$this[3])[0]);

			int x = startCurve.rotatedXs[0] >> 12;

			int y = startCurve.rotatedYs[0] >> 12;
			MenuScreen.drawSprite(Engine.getSprite(Engine.getEffects(),
					((int[])$this[15])[7]), x, y);
		}
	}

	private static boolean isVisible(Object[] $this, int index) {
		return ((int[])$this[14])[index] >= 0;
	}

	/**
	 * A flying ball (state 1 or 5) is interpolated from its launch point in slot 9 to its track
	 * point by the effect's progress. Example: launch 100, track 200, progress 1 of 4 gives 125.
	 * The result is whole pixels.
	 */
	private static int screenX(Object[] $this, int index) {
		int x;
		switch (((int[])$this[7])[index]) {
		case 1:
		case 5: {
			// Still flying: interpolate from the launch point.
			Object[] effect;
			int current = MenuScreen
					.getCurrentValue(
							effect = Engine.getSprite(Engine.getEffects(),
									((int[])$this[8])[index]));

			int total = MenuScreen
					.getDuration(effect);
			x = ((int[])$this[9])[index] + ((rotatedX($this,
					index) - ((int[])$this[9])[index]) * current / total);
			break;
		}
		default:
			x = rotatedX($this, index);
		}
		return x >> 12;
	}

	private static int screenY(Object[] $this, int index) {
		int y;
		switch (((int[])$this[7])[index]) {
		case 1:
		case 5: {
			Object[] effect;
			int current = MenuScreen
					.getCurrentValue(
							effect = Engine.getSprite(Engine.getEffects(),
									((int[])$this[8])[index]));

			int total = MenuScreen
					.getDuration(effect);
			y = ((int[])$this[10])[index] + ((rotatedY($this,
					index) - ((int[])$this[10])[index]) * current / total);
			break;
		}
		default:
			y = rotatedY($this, index);
		}
		return y >> 12;
	}

	/**
	 * Inputs use the same 12-bit fixed point as rotatedX. The path is sampled every half ball
	 * width, and the first ball it touches that is not popping gets the shot inserted beside it.
	 * Returns false for a zero-length shot or a miss.
	 */
	public static final boolean insertShot(Object[] $this, int fromX, int fromY, int toX, int toY,
			int color, boolean joker) {
		long distance;
		if ((distance = Engine.distance(toX - fromX,
				toY - fromY)) == 0L)

			return false;

		long step = getRadius(color) / 2;

		// Walk the shot path from its end back to its start, looking for a hit.
		for (int s = (int)(distance / step); s >= 0; s--) {
			// s counts down, so the first sample is at (fromX, fromY) and the last at (toX, toY).
			int x = (int)(toX + (fromX - toX) * s * step / distance);

			int y = (int)(toY + (fromY - toY) * s * step / distance);

			boolean hit = false;
			for (int i = firstVisible($this); i < ((int[])$this[15])[5]; i++) {
				int type;
				if (((type = ((int[])$this[7])[i]) != 3)
						&& (type != 4)
						&& (type != 2)) {
					int ballX = rotatedX($this, i);
					int ballY = rotatedY($this, i);
					int size = ballSize($this, i);
					MenuScreen.reset(ballSprites[color], 0);
					int newSize = MenuScreen.getFramePointX(ballSprites[color]);
					if (Engine.circlesOverlap(ballX, ballY, size, x, y, newSize << 12)) {
						int at = i;
						int position = ((int[])$this[14])[at];

						byte curve = ((byte[])$this[2])[at];
						boolean inChain;

						// Inside the main chain the shot goes just after the hit ball; outside it,
						// the shot goes at the hit ball's index. Either way it takes the hit
						// ball's position and curve.
						if (inChain = at < ((int[])$this[15])[6])
							at++;
						shiftUp($this, at, inChain);

						((int[])$this[14])[at] = position;

						((byte[])$this[2])[at] = curve;

						((int[])$this[6])[at] = color;

						((int[])$this[7])[at] = 1;

						((int[])$this[8])[at] = Engine
								.spawnSprite(Engine.getEffects(),
										65576, x, y);

						((int[])$this[9])[at] = x;

						((int[])$this[10])[at] = y;

						((int[])$this[12])[at] = 0;

						((int[])$this[13])[at] = 0;
						// State 1 with a fresh effect and its launch point lets screenX and
						// screenY glide the ball into place, and the advance pass checks for a
						// match once the effect ends.
						if (joker) {
							((int[])$this[11])[at] = 9;
						} else {
							((int[])$this[11])[at] = -1;
						}

						hit = true;

						break;
					}
				}
			}
			if (hit) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The whole part of the position picks a track point and the low 12 bits interpolate to the
	 * next one. Example: 0x2800 is halfway from point 2 to point 3. The position must stay below
	 * the curve length so the next point exists.
	 */
	private static int rotatedX(Object[] $this, int index) {
		$this[1] = getCurve((Object[]) ((Object[])$this[16])[20],
				((byte[])$this[2])[index]);

		int base = ((MenuScreen)$this[1]).rotatedXs[((int[])$this[14])[index] >> 12];

		int fraction = ((int[])$this[14])[index] & 0xFFF;

		return base + (((((MenuScreen)$this[1]).rotatedXs[(((int[])$this[14])[index] >> 12) + 1] - base) * fraction) >> 12);
	}

	private static int rotatedY(Object[] $this, int index) {
		$this[1] = getCurve((Object[]) ((Object[])$this[16])[20],
				((byte[])$this[2])[index]);

		int base = ((MenuScreen)$this[1]).rotatedYs[((int[])$this[14])[index] >> 12];

		int fraction = ((int[])$this[14])[index] & 0xFFF;

		return base + (((((MenuScreen)$this[1]).rotatedYs[(((int[])$this[14])[index] >> 12) + 1] - base) * fraction) >> 12);
	}

	/**
	 * Same interpolation over the unrotated coordinates, used for collisions so they do not depend
	 * on the path's rotation.
	 */
	private static int baseX(Object[] $this, int index) {
		$this[1] = getCurve((Object[]) ((Object[])$this[16])[20],
				((byte[])$this[2])[index]);

		int base = ((MenuScreen)$this[1]).xCoords[((int[])$this[14])[index] >> 12];

		int fraction = ((int[])$this[14])[index] & 0xFFF;

		return base + (((((MenuScreen)$this[1]).xCoords[(((int[])$this[14])[index] >> 12) + 1] - base) * fraction) >> 12);
	}

	private static int baseY(Object[] $this, int index) {
		$this[1] = getCurve((Object[]) ((Object[])$this[16])[20],
				((byte[])$this[2])[index]);

		int base = ((MenuScreen)$this[1]).yCoords[((int[])$this[14])[index] >> 12];

		int fraction = ((int[])$this[14])[index] & 0xFFF;

		return base + (((((MenuScreen)$this[1]).yCoords[(((int[])$this[14])[index] >> 12) + 1] - base) * fraction) >> 12);
	}

	/**
	 * Frame width for the ball's colour and bonus frame, in 12-bit fixed point.
	 */
	private static int ballSize(Object[] $this, int index) {
		MenuScreen.reset(ballSprites[((int[])$this[6])[index]],
				((int[])$this[11])[index] == -1 ? 0 : 1);

		return MenuScreen.getFramePointX(
				ballSprites[((int[])$this[6])[index]]) << 12;
	}

	/**
	 * An empty chain gives a random colour from the sprite count minus one. Otherwise the colour
	 * of one of the first ten entries is used, retrying up to ten times to avoid colour 6.
	 */
	public static final int randomColor(Object[] $this) {
		if (((int[])$this[15])[5] == 0) {
			return Engine.random(ballSprites.length - 1);
		}
		int limit;
		int pick = Engine.random(limit = ((int[])$this[15])[5] > 10 ? 10 : ((int[])$this[15])[5]);
		int tries = 10;
		for (; tries > 0 && ((int[])$this[6])[pick] == 6; pick = Engine.random(limit), tries--) {}
		if (((int[])$this[6])[pick] == 6) {
			return Engine.random(ballSprites.length - 1);
		}
		return ((int[])$this[6])[pick];
	}

	/**
	 * Returns the full frame-0 width of the colour's sprite in 12-bit fixed point.
	 */
	public static int getRadius(int color) {
		MenuScreen.reset(ballSprites[color], 0);
		return MenuScreen.getFramePointX(ballSprites[color]) << 12;
	}

	public static final boolean isSlowed(Object[] $this) {
		return ((int[])$this[15])[13] > 0;
	}

	public static final boolean hasPending(Object[] $this) {
		return ((int[])$this[15])[14] > 0;
	}

	public static final void clearTimers(Object[] $this) {
		((int[])$this[15])[13] = 0;
		((int[])$this[15])[14] = 0;
	}

	// Moves a ball along its curve, switching to the next or previous curve at the ends.
	private static boolean move(Object[] $this, int index, int delta) {
		$this[1] = getCurve((Object[]) ((Object[])$this[16])[20],
				((byte[])$this[2])[index]);
		((int[])$this[14])[index] += delta;
		if (((int[])$this[14])[index] >= ((MenuScreen)$this[1]).length) {
			if (((MenuScreen)$this[1]).nextCount != 0) {
				((int[])$this[14])[index] -= ((MenuScreen)$this[1]).length;
				((byte[])$this[2])[index] = (byte)
				((MenuScreen)$this[1]).nextCurves[0];
				return true;
			}
			return false;
		}
		if ((((int[])$this[14])[index] < 0)
				&& (!(((MenuScreen)$this[1]).closed))) {
			((byte[])$this[2])[index] = (byte)
			((MenuScreen)$this[1]).prevCurve;
			((int[])$this[14])[index] += getCurve(
					(Object[]) ((Object[])$this[16])[20],
					((byte[])$this[2])[index]).length;
		}

		return true;
	}

	public static final int getNeedCount(Object[] $this) {
		return ((int[])$this[15])[5];
	}

	public static void drawBall(int color, int x, int y) {
		MenuScreen.reset(ballSprites[color], 0);
		MenuScreen.drawSprite(ballSprites[color], x, y);
	}

	/**
	 * Path state: slot 1 is the Terrain given to rotatePoints, slot 3 an int[13] of scalars with
	 * the level at 12, and slot 4 the flag that drawCurves checks before drawing end holes.
	 * loadPath fills the rest.
	 */
	public static void initPath(Object[] $this, Terrain owner, int level) {
		$this[3] = new int [13];
		$this[4] = new boolean [1];
		((int[])$this[3])[12] = level;

		$this[1] = owner;
		((boolean[])$this[4])[0] = true;
		new Terrain();
	}

	public static final void hideEnd(Object[] $this) {
		((boolean[])$this[4])[0] = false;
	}

	public static final int getBallCount(Object[] $this) {
		return ((int[])$this[3])[10];
	}

	public static final int getLives(Object[] $this) {
		return ((int[])$this[3])[11];
	}

	/**
	 * Clears the arrays of every curve and drops the curve list, so getCurve fails until loadPath
	 * runs again.
	 */
	public static final void releasePath(Object[] $this) {
		if ((Terrain)$this[1] != null) {
			$this[1] = null;
		}
		if (((MenuScreen[])$this[2]) != null) {
			for (int i = 0; i < ((MenuScreen[])$this[2]).length; i++) {
				if (((MenuScreen[])$this[2])[i] != null) {
					MenuScreen curve = ((MenuScreen[])$this[2])[i];
					curve.anchors = null;
					curve.pointYs = null;
					curve.segmentLengths = null;
					curve.xCoords = null;
					curve.yCoords = null;
					curve.rotatedXs = null;
					curve.rotatedYs = null;
					curve.nextCurves = null;
				}
			}
			$this[2] = null;
		}
	}

	/**
	 * Zeros both angle slots, then recomputes every rotated point at angle 0.
	 */
	public static final void resetRotation(Object[] $this) {
		((int[])$this[3])[2] = 0;
		((int[])$this[3])[1] = 0;
		rotate($this, 0);
	}

	/**
	 * Fills the path scalars and builds every curve from resource resId. The sine table is built
	 * first because rotatePoints reads it. Each curve is read as control points, converted to arc
	 * length and resampled into evenly spaced track points. Curves whose start equals another
	 * curve's end are then linked.
	 */
	public static final void loadPath(Object[] $this, int resId) {
		Engine.buildSineTable(14, true);
		try {
			DataInputStream dataInputStream = Engine.openStream(resId);

			// The resource starts with the centre as two shorts and the pivot as two percentages
			// mapped to 0..128 (50 gives 64). Next come an int kept for getBackgroundColor and a curve
			// count byte. Slot 10 takes levelTargets[level], so the level must be below 40.
			int scale = Engine.scaleFactor();

			((int[])$this[3])[10] = levelTargets[((int[])$this[3])[12]];

			((int[])$this[3])[11] = 5;

			((int[])$this[3])[5] = dataInputStream.readShort() * scale >> 12;

			((int[])$this[3])[6] = dataInputStream.readShort() * scale >> 12;

			((int[])$this[3])[3] = 128 * dataInputStream.readByte() / 100;

			((int[])$this[3])[4] = 128 * dataInputStream.readByte() / 100;

			((int[])$this[3])[9] = dataInputStream.readInt();

			((int[])$this[3])[7] = ((int[])$this[3])[3];

			((int[])$this[3])[8] = ((int[])$this[3])[4];

			((int[])$this[3])[0] = dataInputStream.readByte();

			$this[2] = new MenuScreen [((int[])$this[3])[0]];
			for (int c = 0; c < ((int[])$this[3])[0]; c++) {

				((MenuScreen[])$this[2])[c] =
						new MenuScreen(c);

				// Each segment is a cubic with four control points of its own, stored in groups of
				// four; a short before every group is read into segmentLengths and replaced below
				// by the measured length.
				byte segments = dataInputStream.readByte();
				int pointTotal = segments << 2;
				int segment = 0;

				MenuScreen curve = ((MenuScreen[])$this[2])[c];
				curve.segmentCount = segments;
				curve.anchors = new int[curve.segmentCount << 2];
				curve.pointYs = new int[curve.segmentCount << 2];
				curve.segmentLengths = new int[curve.segmentCount];
				for (int p = 0; p < pointTotal; p++) {
					if (p % 4 == 0) {
						curve.segmentLengths[segment] = dataInputStream.readShort();
						segment++;
					}
					// Each point is moved from the file's centre to the pivot and then scaled by
					// scale >> 12.
					curve.anchors[p] = ((int[])$this[3])[3] + (dataInputStream.readShort() - ((int[])$this[3])[5]);
					curve.pointYs[p] = ((int[])$this[3])[4] + (dataInputStream.readShort() - ((int[])$this[3])[6]);
					curve.anchors[p] = (curve.anchors[p] * scale >> 12);

					curve.pointYs[p] = (curve.pointYs[p] * scale >> 12);
				}

				// Running arc length of each segment, sampled along the bezier.
				$this[0] = new int [1024] [segments];
				int total = 0;
				for (int s = 0; s < curve.segmentCount; s++) {
					int base = s << 2;
					int x0 = curve.anchors[base];
					int y0 = curve.pointYs[base];
					int x1 = curve.anchors[base + 1];
					int y1 = curve.pointYs[base + 1];
					int x2 = curve.anchors[base + 2];
					int y2 = curve.pointYs[base + 2];
					int x3 = curve.anchors[base + 3];
					int y3 = curve.pointYs[base + 3];
					int length = 0;
					int lastX = bezier(x0, x1, x2, x3, 0);
					int lastY = bezier(y0, y1, y2, y3, 0);
					int sample = 0;
					for (int t = 4; t < 4096; t += 4) {
						int x = bezier(x0, x1, x2, x3, t);
						int y = bezier(y0, y1, y2, y3, t);

						length = (int)(length
								+ Engine.distance(x - lastX, y - lastY));

						((int[][])$this[0])[sample][s] = length;

						lastX = x;
						lastY = y;
						sample++;
					}

					curve.segmentLengths[s] = length;

					total += curve.segmentLengths[s];
				}
				// Rounded down to a whole multiple of 4096, giving one track point per 4096 of
				// length plus the start. Example: total 0x2A7F3 becomes 0x2A000 with 43 points.
				int pathLength = total & ~0xFFF;

				curve.length = pathLength;
				curve.pointCount = ((pathLength >> 12) + 1);
				curve.xCoords = new int[curve.pointCount];
				curve.yCoords = new int[curve.pointCount];
				curve.rotatedXs = new int[curve.pointCount];
				curve.rotatedYs = new int[curve.pointCount];
				curve.closed = true;
				curve.nextCount = 0;
				curve.nextCurves = new short [2];
				for (int k = 0; k < 2; k++) {
					curve.nextCurves[k] = -1;
				}
				int[] point = new int [2];
				curve.xCoords[0] = curve.anchors[0];

				curve.yCoords[0] = curve.pointYs[0];
				for (int k = 1; k < curve.pointCount; k++) {
					curve.xCoords[k] = -1;
					curve.yCoords[k] = -1;
				}
				// One point for every whole unit of path length.
				int p = 0;
				while (p < curve.xCoords.length) {
					// For point p, the segment whose running total first reaches p*4096 is found,
					// then the first sample in it that reaches the target gives t. Point 0
					// therefore takes the sample at t = 4, replacing anchors[0]. If no sample
					// qualifies, the previous point is repeated.
					int target = p << 12;
					int walked = 0;
					int seg;
					find: {
						if (target >= curve.segmentLengths[0]) {
							int sum = 0;
							for (int s = 0; s < curve.segmentCount; s++) {
								if ((sum += curve.segmentLengths[s]) >= target) {
									seg = s;
									break find;
								}
							}
						}
						seg = 0;
					}
					for (int s = 0; s < seg; s++) {
						walked += curve.segmentLengths[s];
					}
					search: while (seg < curve.segmentCount) {
						int base = seg << 2;
						int x0 = curve.anchors[base];
						int y0 = curve.pointYs[base];
						int x1 = curve.anchors[base + 1];
						int y1 = curve.pointYs[base + 1];
						int x2 = curve.anchors[base + 2];
						int y2 = curve.pointYs[base + 2];
						int x3 = curve.anchors[base + 3];
						int y3 = curve.pointYs[base + 3];
						for (int t = 4, sample = 0; t < 4096; t += 4, sample++) {
							if (((int[][])$this[0])[sample][seg] + walked >= target) {
								point[0] = bezier(x0, x1, x2, x3, t);
								point[1] = bezier(y0, y1, y2, y3, t);
								break search;
							}
						}
						seg++;
					}
					curve.xCoords[p] = point[0];

					curve.yCoords[p] = point[1];

					curve.rotatedXs[p] = curve.xCoords[p];

					curve.rotatedYs[p] = curve.yCoords[p];

					p++;
				}

				// The sample table is only needed while building the track points.
				$this[0] = null;
			}

			// Skips a byte and a list of records the path does not keep, so the reads stay aligned
			// with the link data.
			dataInputStream.readByte();
			int pairs = dataInputStream.readByte() >> 1;
			for (int i = 0; i < pairs; i++) {
				dataInputStream.readShort();
				dataInputStream.readShort();
				dataInputStream.readShort();
				dataInputStream.readShort();
			}
			int rest = (0 - (pairs << 1));
			for (int i = 0; i < rest; i++) {
				dataInputStream.readShort();
				dataInputStream.readShort();
				dataInputStream.readByte();
			}
			// Link each curve to the curves that start where it ends.
			for (int c = 0; c < ((int[])$this[3])[0]; c++) {

				// The shift binds after the subtraction, so this is (segmentCount - 1) * 4, the
				// first point of the last segment; +3 is its end point.
				int last = ((MenuScreen[])$this[2])[c].segmentCount - 1 << 2;
				int endX = ((MenuScreen[])$this[2])[c].anchors[(last + 3)];
				int endY = ((MenuScreen[])$this[2])[c].pointYs[(last + 3)];

				boolean linked = false;
				for (int n = 0; n < ((int[])$this[3])[0]; n++) {

					if (n == c) {
						continue;
					}
					int startX = ((MenuScreen[])$this[2])[n].anchors[0];
					int startY = ((MenuScreen[])$this[2])[n].pointYs[0];

					// Only an exact coordinate match links two curves.
					if ((endX != startX)
							|| (endY != startY)) {
						continue;
					}
					MenuScreen curve = ((MenuScreen[])$this[2])[c];

					// At most two successors are recorded; move follows only nextCurves[0]. The
					// linked curve loses closed, so a ball moving backward off its start returns
					// to curve c.
					for (int k = 0; k < 2; k++) {
						if (curve.nextCurves[k] == -1) {
							curve.nextCount += 1;
							curve.nextCurves[k] = ((short) (n));
							break;
						}
					}
					((MenuScreen[])$this[2])[n].closed = false;

					((MenuScreen[])$this[2])[n].prevCurve = c;

					linked = true;
				}

			}

			return;
		}
		catch (IOException localIOException) {
			return;
		}
	}

	public static final int getBackgroundColor(Object[] $this)

	{return ((int[])$this[3])[9];
	}

	/**
	 * Returns the pivot x set by loadPath, in the 0 to 128 range.
	 */
	public static final int getCenterX(Object[] $this)

	{return ((int[])$this[3])[7];
	}

	public static final int getCenterY(Object[] $this)

	{return ((int[])$this[3])[8];
	}

	public static final int getSegmentCount(Object[] $this)

	{return ((int[])$this[3])[0];
	}

	public static final MenuScreen getCurve(Object[] $this, int index)

	{return ((MenuScreen[])$this[2])[index];
	}

	/**
	 * amount << 7 >> 10 is amount / 8 in angle steps; 80 gives 10. Slot 1 wraps to 0..511, slot 2
	 * keeps the running total scaled by 4096, and every curve plus the owner is recomputed.
	 */
	public static final void rotateBack(Object[] $this, int amount) {
		((int[])$this[3])[2] -= (amount << 7 >> 10 << 12);

		((int[])$this[3])[1] -= (amount << 7 >> 10);

		((int[])$this[3])[1] &= 0x1FF;

		for (int i = 0; i < ((int[])$this[3])[0]; i++) {
			rotatePoints($this, ((MenuScreen[])$this[2])[i],
					((int[])$this[3])[1]);
		}
		rotatePoints($this, (Terrain)$this[1], ((int[])$this[3])[1]);
	}

	public static final void rotate(Object[] $this, int amount) {
		((int[])$this[3])[2] += (amount << 7 >> 10 << 12);

		((int[])$this[3])[1] += (amount << 7 >> 10);

		((int[])$this[3])[1] &= 0x1FF;
		// Rotating before loadPath only updates the angle.
		if (((MenuScreen[])$this[2]) == null) {
			return;
		}
		for (int i = 0; i < ((int[])$this[3])[0]; i++) {
			rotatePoints($this, ((MenuScreen[])$this[2])[i],
					((int[])$this[3])[1]);
		}
		rotatePoints($this, (Terrain)$this[1], ((int[])$this[3])[1]);
	}

	// Rotates the points around the path centre; 512 steps make a full turn.
	private static void rotatePoints(Object[] $this, Layout points, int angle) {
		int sinIndex;
		// Adding a quarter of the 512-step table turns the sine index into a cosine index; the
		// sums below are the usual 2-D rotation, and >> 14 removes the table scale.
		int cosIndex = (sinIndex = angle & 0x1FF) + 128 & 0x1FF;
		for (int i = 0; i < points.getPointCount(); i++) {
			// getXCoords and getYCoords supply the unrotated x and y. getRotatedXs and getRotatedYs
			// receive the rotated ones. All are in 12-bit fixed point, measured around the pivot.
			int x = points.getXCoords()[i];

			long dx = x - (((int[])$this[3])[3]
					<< 12);

			long dy = points.getYCoords()[i]
					- (((int[])$this[3])[4] << 12);

			int rotatedX = (int)(dx * Engine.sinTable[cosIndex]
					- dy * Engine.sinTable[sinIndex] >> 14);

			int rotatedY = (int)(dx * Engine.sinTable[sinIndex]
					+ dy * Engine.sinTable[cosIndex] >> 14);

			points.getRotatedXs()[i] = rotatedX
					+ (((int[])$this[3])[3] << 12);

			points.getRotatedYs()[i] = rotatedY
					+ (((int[])$this[3])[4] << 12);
		}
	}

	// Cubic bezier with t in 0..4096.
	private static int bezier(int p0, int p1, int p2, int p3, int t) {
		// Weights are (4096 - t)^3, 3t(4096 - t)^2, 3t^2(4096 - t) and t^3, summing to 2^36; >> 24
		// leaves 2^12. The result is the curve point in 12-bit fixed point: t = 0 returns p0 <<
		// 12. Products are taken as long, so inputs up to about 2^15 fit.
		int inverse = 4096 - t;
		long inverse2 = inverse * inverse;
		long inverse3 = inverse2 * inverse;
		long t2 = t * t;
		long t3 = t2 * t;

		return (int)(inverse3 * p0 + t * 3 * inverse2 * p1 + 3L * t2 * inverse * p2
				+ t3 * p3 >> 24);
	}

	public static final void drawCurves(Object[] $this) {
		Object[] canvas = Engine.getGraphicsState();
		// Every spacing-th track point is drawn; at a scale of 4096 that is every 24th.
		int spacing = Engine.scaleFactor() * 24 >> 12;

		for (int c = 0; c < ((int[])$this[3])[0]; c++) {

			int pointCount = ((MenuScreen[])$this[2])[c].pointCount;

			for (int p = 0; p < pointCount; p++) {
				int x = ((MenuScreen[])$this[2])[c].rotatedXs[p] >> 12;
				int y = ((MenuScreen[])$this[2])[c].rotatedYs[p] >> 12;

				if (p % spacing == 0 && Engine.isOnScreen(x, y, 1)) {
					// A curve with a predecessor is dotted only when it is that predecessor's
					// first successor, matched through kind.
					if (!((MenuScreen[])$this[2])[c].closed) {
						int prev = ((MenuScreen[])$this[2])[c].prevCurve;
						if (((MenuScreen[])$this[2])[prev].nextCurves[0] != ((MenuScreen[])$this[2])[c].kind) {
							continue;
						}
					}
					// Shade falls from 255 at the curve's start toward 0 at its end.
					int shade = 255 - (p * 255 / pointCount);
					Engine.setColor(canvas,
							shade << 16 | shade << 8 | shade);

					Engine.fillRect(canvas,
							x - 1,
							y - 1, 2, 2);
				}
			}
			if (((boolean[])$this[4])[0]) {
				int endX = ((MenuScreen[])$this[2])[c].rotatedXs[(pointCount - 1)] >> 12;
				int endY = ((MenuScreen[])$this[2])[c].rotatedYs[(pointCount - 1)] >> 12;

				int size = getRadius(0) >> 12;

				// Mark the hole at the end of a track.
				if ((((MenuScreen[])$this[2])[c].nextCount == 0)
						&& Engine.isOnScreen(endX, endY, size)) {

					int left = endX - (size >> 1);
					int top = endY - (size >> 1);

					Engine.setColor(canvas, 16777215);
					Engine.fillCircle(canvas,
							left - 1, top - 1, size + 2,
							size + 2);

					Engine.setColor(canvas, 0);
					Engine.fillCircle(canvas, left, top,
							size, size);
				}
			}
		}
	}

	public static void setImage(Image[] images, Image image) {
		images[0] = image;
		if (image.isMutable()) {
			image.getGraphics();
		}
	}

	public static void loadImage(Image[] images, int resId) {
		setImage(images, Engine.loadImage(resId));
	}

	/**
	 * Reader state: slot 0 holds the DataInputStream, slot 1 a stored size, and slot 2 the flag
	 * choosing it in getStreamSize.
	 */
	public static void initReader(Object[] $this) {
		$this[1] = new int [1];
		$this[2] = new boolean [1];
	}

	public static final int getStreamSize(Object[] $this) {
		return ((boolean[])$this[2])[0]
				? ((int[])$this[1])[0]
						: ((ByteArrayOutputStream)null).size();
	}

	/**
	 * End of stream is passed on unchecked through rethrow; any other IOException returns false,
	 * so a failed read looks like a false value.
	 */
	public static final boolean readFlag(Object[] $this) {
		try {
			return ((DataInputStream) $this[0]).readBoolean();
		} catch (EOFException eof) {
			throw rethrow(eof);
		} catch (IOException io) {
			return false;
		}
	}

	public static final byte readByte(Object[] $this) {
		try {
			return ((DataInputStream) $this[0]).readByte();
		} catch (EOFException eof) {
			throw rethrow(eof);
		} catch (IOException io) {
			return 0;
		}
	}

	public static final int readUnsignedByte(Object[] $this) {
		try {
			return ((DataInputStream) $this[0]).readUnsignedByte();
		} catch (EOFException eof) {
			throw rethrow(eof);
		} catch (IOException io) {
			return 0;
		}
	}

	public static final short readShort(Object[] $this) {
		try {
			return ((DataInputStream) $this[0]).readShort();
		} catch (EOFException eof) {
			throw rethrow(eof);
		} catch (IOException io) {
			return 0;
		}
	}

	public static final int readInt(Object[] $this) {
		try {
			return ((DataInputStream) $this[0]).readInt();
		} catch (EOFException eof) {
			throw rethrow(eof);
		} catch (IOException io) {
			return 0;
		}
	}

	// Passes a checked exception on without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
