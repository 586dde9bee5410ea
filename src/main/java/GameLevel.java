/*
 * Runs one play session of a launcher game: loadStage builds the map, actors, marker sprites and a
 * seven-slot queue of piece types in numbered steps, then update and onKey drive launches and
 * timers while paint draws the scene and HUD. Steps must run in order, because step 5 reads the
 * map made in step 4 and step 6 calls pickBestTrack, which reads the actors made in step 5. Pieces
 * in flight live in parallel arrays indexed together, and each piece points back at the queue slot
 * it came from through trackOwners. Commands queued in the static nextCommand open message
 * dialogs, and confirming a dialog either queues the next command or makes update return a code to
 * the caller. Score, unlock bits, seen-scene flags and per-level records are static, so they are
 * shared by every instance and by the static helpers.
 */
import javax.microedition.lcdui.Graphics;

public final class GameLevel {
    /**
     * Launch tuning in fixed point, scaled by MathUtil.fixedOne(); loadStage(0) restores these
     * values.
     */
    private static int bonusDelay = 0 * MathUtil.fixedOne();
    private static int bonusSpeedX = -300 * MathUtil.fixedOne();
    private static int bonusSpeedY = 60 * MathUtil.fixedOne();
    private static int bonusSpeedZ = -280 * MathUtil.fixedOne();
    private static int bonusSpeedAlt = -1000 * MathUtil.fixedOne();
    /**
     * Per-piece x velocity, y velocity and x offset for up to three pieces launched together,
     * where index 0 is the single piece. The arrays copy the scalar values once when the class
     * initializes, so later assignments to bonusDelay or bonusSpeedY do not change them.
     */
    private static final int[] bonusOffsetsX = {bonusDelay, bonusSpeedY, -bonusSpeedY};
    private static final int[] bonusOffsetsY = {bonusSpeedX, bonusSpeedZ, bonusSpeedZ};
    private static final int[] bonusOffsetsRow = {0, 5, -5};
    /**
     * Actor speeds: the starting speed, the cap, and the amount added each phase in mode 1. Each
     * is fixedOne() times a constant, shifted right 12 bits.
     */
    private static int scrollSpeedA = 30 * MathUtil.fixedOne() >> 12;
    private static int scrollSpeedMax = 80 * MathUtil.fixedOne() >> 12;
    private static int scrollStep = 10 * MathUtil.fixedOne() >> 12;
    /**
     * In mode 1, after this many milliseconds of play every actor's speed rises by scrollStep, up
     * to scrollSpeedMax.
     */
    private static int phaseLimit = 60000;
    /**
     * Milliseconds of play since the last mode 1 speed-up; update resets it to 0 whenever it
     * passes phaseLimit.
     */
    private int phaseTimer;
    /**
     * Set in loadStage step 5 when level % Dialog.groupSize equals 5. It limits launches to 20 and
     * ends the round after a grace period.
     */
    public boolean bonusMode;
    /**
     * Launches made in bonus mode; once it reaches 20, onKey refuses to launch again.
     */
    private int comboCount;
    private int idleTime;
    /**
     * Bonus-mode countdown in milliseconds, started at 1000 once all 20 launches have landed; the
     * round is won when it reaches zero.
     */
    private int graceTimer;
    /**
     * Bits for held keys, set on press and cleared on release: 1 scrolls the map along y, 2
     * scrolls along x, and 16 skips the dialog intro. clearInput zeroes every bit.
     */
    private int inputFlags;
    /**
     * A key code taken from a release event, or -1 for none; update treats code 9 as a request to
     * leave and returns 1.
     */
    private int pendingKey = -1;
    /**
     * The last command update applied. The dialog confirmation logic reads it to choose what
     * follows.
     */
    private int currentState;
    /**
     * The command update will apply next, or -1 for none; it is static so finishRound, requestFlag
     * and setLevelStatic can all queue one.
     */
    private static int nextCommand;
    /**
     * Milliseconds gathered since the last simulation step; update does nothing until it reaches
     * 16.
     */
    private int frameAccumulator;
    public Dialog dialog;
    /**
     * Dialog grow-in progress from 0 to 500. The box is drawn scaled by progress/500, and keys
     * reach the dialog only at 500.
     */
    private int introProgress;
    /**
     * Set by showStatus and onPause. While set, paint draws the world behind an open dialog.
     */
    private boolean resetPending;
    private boolean keysEnabled;
    /**
     * Result of Dialog.recordResult after a mode 0 win. When true, confirming the summary leads to
     * command 8.
     */
    private boolean hasTrackHint;
    private boolean pendingRefresh;
    public static int gameMode;
    /**
     * Mode 2 round bookkeeping: finishRound stores score in roundScores[lastStep], then sets
     * lastStep to maxStep. When they are equal after the summary, the end command 5 follows
     * instead of another round.
     */
    private int maxStep;
    private int lastStep;
    /**
     * Mode 2 round length and time used, both in milliseconds; the paint time bar assumes a 180000
     * ms length.
     */
    private int timeLimit;
    private int elapsedTime;
    /**
     * Mode 2 scores per round, indexed by lastStep; setMode(2, …) zeroes them.
     */
    private int[] roundScores = new int[4];
    /**
     * Static bitmask of unlocks, read by hasFlag and set by requestFlag or setFlags.
     */
    private static int unlockFlags;
    private static String pendingMessage;
    /**
     * When requestFlag is called while a dialog is open, the flag is stored here and applied by
     * update on the next dialog-free step. Only the most recent value is kept.
     */
    private static boolean deferredFlag;
    private static int deferredFlagValue;
    private static boolean dialogOpen;
    /**
     * One byte per scene id from 0 to 12, where 1 means seen; markSeen sets a byte and clearSeen
     * zeroes all of them.
     */
    private static byte[] seenFlags = new byte[13];
    private int streakTimer;
    public int streakCount;
    public int resetCount;
    private static byte[] recordedSeenA;
    private static byte[] recordedSeenB;
    private byte histSize;
    /**
     * Stack of scene ids that markSeen has pushed, newest at index 0 and -1 for empty; command 9
     * pops the front. reset fills it with -1.
     */
    private short[] history;
    private String titleText;
    /**
     * Time when setTimeText ran. paint hides the blinking title 2000 ms after it.
     */
    private long startTime;
    private int blinkTimer;
    private int animTimer;
    private boolean blinkOn;
    private boolean showAlt;
    private boolean titleVisible;
    private int titleX;
    private int titleY;
    public MapData map;
    private Actor[] actors;
    private SceneSet sceneSet;
    /**
     * Pieces in flight: position and velocity with 12 fractional bits, a dead mark, and the queue
     * slot the piece came from. Entries 0 to trackCount-1 are live, up to 15.
     */
    private int[] trackX;
    private int[] trackY;
    private int[] trackVx;
    private int[] trackVy;
    private boolean[] trackDead;
    private int trackCount;
    /**
     * Queue of seven piece types. Values of 0 or more are actor-chosen types, and -1, -2, -3, -4
     * and -5 are special kinds drawn with fixed frames.
     */
    private int[] trackTypes;
    private int[] trackOwners;
    /**
     * Index of the queue slot the next launch uses. Launching advances it, and removeTrack pulls
     * it back when a launched slot is dropped.
     */
    private int trackCursor;
    /**
     * Milliseconds until the next launch is allowed; each launch sets it to 400, and the ghost
     * piece shows only once it is 0 or less.
     */
    private int spawnCooldown;
    /**
     * Renderer handles: pieceA shows the queue preview at the map origin, and pieceB is created
     * with id -1.
     */
    private int pieceA;
    private int pieceB;
    private int level;
    private static int score;
    private int backColor;
    private String levelLabel;
    private String scoreLabel;
    /**
     * Per-slot values for the optional Marker sprites. A Marker is built in step 4 only where
     * noFlags is true and the level reaches spriteLevels.
     */
    private static final int[] noTrack = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private static final boolean[] noFlags = {false, false, false, false, false, false, false, false, false};
    private Marker[] sprites;
    /**
     * Ascending level thresholds for each marker slot; pickAttack only picks slots whose threshold
     * its argument reaches.
     */
    private static final int[] spriteLevels = {1, 3, 4, 7, 8, 10, 11, 14, 16};
    /**
     * Chance out of 1000, per level group, that pickAttack picks a marker at all.
     */
    private static final int[] attackDelays = {30, 45, 60, 60};
    /**
     * While leftDelay is positive, pieces move twice as far per step.
     */
    private int leftDelay;
    /**
     * While positive, a launch fires three pieces; each launch decrements it, so it can go below
     * zero.
     */
    private int bonusLeft;
    /**
     * Set to 10000 ms when a type -2 piece is launched with this timer expired.
     */
    private int hitTimer;
    /**
     * While positive, launches become type -3 pieces with the alternate velocity, and the ghost,
     * in-flight pieces and preview are not drawn.
     */
    private int stunTimer;
    private TextRenderer font;
    private TextRenderer icon;
    private int cursorSprite;
    private int waitTicks;
    private int waitLimit;
    public int piecesMade;
    private int maxCombo;
    private int roundsDone;
    private int playTime;
    public static boolean messageShown;

    /**
     * Allocates the 16-entry history and the static ten-entry per-level records, then clears them.
     * clearSeen iterates the record arrays, so they must exist first. History starts all zero
     * until reset fills it with -1.
     */
    public GameLevel(TextRenderer font, TextRenderer icon) {
        this.history = new short[this.histSize = (byte)16];
        this.font = font;
        this.icon = icon;
        recordedSeenA = new byte[10];
        recordedSeenB = new byte[10];
        this.clearSeen();
    }

    /**
     * Closes any open dialog and stores the mode. Modes 0, 1 and 2 all select the level, and mode
     * 2 also restarts its round index and round scores. Any other value only changes gameMode.
     */
    public final void setMode(int mode, int levelIndex) {
        this.dismissDialog();
        gameMode = mode;
        if (gameMode == 0) {
            this.setLevel(levelIndex);
        } else if (gameMode == 1) {
            this.setLevel(levelIndex);
        } else if (gameMode == 2) {
            this.setLevel(levelIndex);
            this.lastStep = 0;
            for(int i=0; i<roundScores.length; ++i)
                this.roundScores[i] = 0;
        }
    }

    /**
     * Sets up mode 2 as one round lasting 180 seconds.
     */
    public final void startTimer() {
        this.maxStep = 1;
        this.timeLimit = 180 * 1000;
    }

    /**
     * Stores the level and passes it to Dialog.selectLevel.
     */
    public final void setLevel(int level) {
        this.level = level;
        Dialog.selectLevel(level);
    }

    public final int getLevel() {
        return this.level;
    }

    /**
     * Clears the power-up timers and resets every actor. Queue slots from the cursor onward
     * holding a special (negative) type are replaced by a fresh pick, while slots already launched
     * keep their types. The trackTypes null check lets reset run before loadStage step 6.
     */
    private void resetTracks() {
        this.leftDelay = 0;
        this.bonusLeft = 0;
        this.hitTimer = 0;
        int i;
        if (this.trackTypes != null) {
            for(i = this.trackCursor; i < this.trackTypes.length; ++i) {
                if (this.trackTypes[i] < 0) {
                    this.trackTypes[i] = this.pickBestTrack();
                }
            }
        }

        this.stunTimer = 0;
        if (this.actors != null) {
            for(i = 0; i < this.actors.length; ++i) {
                this.actors[i].resetState();
            }
        }

    }

    /**
     * Runs one numbered loading step per call, and the caller is expected to run steps 0 to 7 in
     * order. Step 0 restores tuning values and marks a dialog open, so unlock messages requested
     * during loading are deferred. Step 1 does nothing, step 2 builds the scene set and step 3
     * initializes it. Step 4 builds the map, theme and markers, step 5 builds actors, step 6
     * creates the preview sprites and track arrays and fills the queue, and step 7 creates the
     * pooled renderer sprites.
     */
    public final void loadStage(int nextStage) {
        if (nextStage == 0) {
            scrollSpeedA = 30 * MathUtil.fixedOne() >> 12;
            scrollSpeedMax = 80 * MathUtil.fixedOne() >> 12;
            scrollStep = 10 * MathUtil.fixedOne() >> 12;
            bonusDelay = 0 * MathUtil.fixedOne();
            bonusSpeedX = -300 * MathUtil.fixedOne();
            bonusSpeedY = 60 * MathUtil.fixedOne();
            bonusSpeedZ = -280 * MathUtil.fixedOne();
            bonusSpeedAlt = -1000 * MathUtil.fixedOne();
            dialogOpen = true;
        } else if (nextStage == 1) {
        } else if (nextStage == 2) {
            this.sceneSet = new SceneSet(this);
        } else {
            if (nextStage == 3) {
                SceneSet.init();
            } else if (nextStage == 4) {
                // Two-digit level label, so level index 0 shows as "01".
                this.levelLabel = padNumber(this.level + 1, 2);
                this.map = new MapData(this.sceneSet, this.level);
                this.map.setTheme(65537 + this.level);
                this.backColor = this.map.getTheme();
                this.sprites = new Marker[noTrack.length];

                for(int i = 0; i < this.sprites.length - 1; ++i) {
                    // The loop stops one short of sprites.length, so the last slot is never filled
                    // here.
                    if (noFlags[i] && this.level >= spriteLevels[i]) {
                        this.sprites[i] = new Marker(noTrack[i]);
                    }
                }
            } else {

                int i;
                if (nextStage == 5) {
                    // Counts usable tiles to size the actor array. Actors are stored under their
                    // tile index.
                    int count = 0;

                    for(i = 0; i < this.map.getCount(); ++i) {
                        Tile tile = this.map.getTile(i);
                        if (tile.usable) {
                            ++count;
                        }
                    }

                    this.actors = new Actor[count];
                    this.bonusMode = this.level % Dialog.groupSize == 5;

                    for(i = 0; i < this.map.getCount(); ++i) {
                        Tile tile = this.map.getTile(i);
                        if (tile.usable) {
                            // In mode 0 a normal level places actors at the map start point; bonus
                            // levels, and every other mode's x coordinate, pass -1.
                            if (gameMode == 0) {
                                this.actors[i] = new Actor(i, scrollSpeedA, this, this.bonusMode ? -1 : this.map.getStartX(), this.bonusMode ? -1 : this.map.getStartY());
                            } else {
                                this.actors[i] = new Actor(i, scrollSpeedA, this, -1, this.map.getStartY());
                            }
                        }
                    }

                    if (this.bonusMode) {
                        this.map.reset();
                        this.showHint(20);
                    }

                    // Each mode requests its own unlock bit the first time it is played; hasFlag
                    // keeps it to one request.
                    if (gameMode == 2 && !hasFlag(524288)) {
                        requestFlag(524288);
                    }

                    if (gameMode == 1 && !hasFlag(262144)) {
                        requestFlag(262144);
                    }

                    if (gameMode == 0 && !hasFlag(1048576)) {
                        requestFlag(1048576);
                    }
                } else {
                    if (nextStage == 6) {
                        // pieceA is the queue preview placed at the map origin; paint re-frames it
                        // every frame.
                        this.pieceA = Renderer.get().createSprite(196672, this.map.getX(), this.map.getY());
                        Renderer.get().addSprite(this.pieceA);
                        this.pieceB = Renderer.get().createSprite(-1, this.map.getX(), this.map.getY());
                        Renderer.get().addSprite(this.pieceB);
                        // Fifteen track slots; a launch writes up to three entries at trackCount
                        // and does not check this bound.
                        this.trackX = new int[15];
                        this.trackY = new int[15];
                        this.trackCount = 0;
                        this.trackTypes = new int[7];
                        this.trackVx = new int[15];
                        this.trackVy = new int[15];
                        this.trackDead = new boolean[15];
                        this.trackOwners = new int[15];
                        this.trackCursor = 0;
                        // fillTracks picks every queue slot through pickBestTrack, which reads the
                        // actors, so this step needs step 5 done.
                        this.fillTracks();
                        this.resetTracks();
                        this.cursorSprite = -1;
                    } else if (nextStage == 7) {
                        // Creates 16 sprites of the first id and 8 of the second from the id/count
                        // pairs, then commits them to the renderer.
                        Renderer renderer = Renderer.get();
                        // pairs of sprite id and instance count
                        int[] combos = new int[]{196673, 16, 196674, 8};
                        for(i = 0; i < combos.length; i += 2) {
                            for( int j = 0; j < combos[i+1]; ++j ) {
                                renderer.addSprite( renderer.createSprite(combos[i], 0, 0) );
                            }
                        }
                        Renderer.get().commit();
                    }
                }
            }
        }
    }

    /**
     * Shows a number as the two-digit right-hand label, for example 7 as "07". An id of -1 leaves
     * the label unchanged.
     */
    private void showHint(int msgID) {
        if (msgID != -1) {
            this.scoreLabel = padNumber(msgID, 2);
        }
    }

    /**
     * Picks the next queue type from the actor with the largest getSize. Because the comparison is
     * strict, ties go to the lowest index. If no actor has a size above 0 it returns type 0.
     */
    private int pickBestTrack() {
        int best = 0;
        int index = 0;
        for(int i = 0; i < actors.length; ++i) {
            if (best < this.actors[i].getSize()) {
                best = this.actors[i].getSize();
                index = i;
            }
        }
        if (best > 0) {
            return this.actors[index].pickTrack();
        } else {
            return 0;
        }
    }

    /**
     * Deletes a piece by shifting later entries down one place. If no remaining piece still
     * belongs to the same queue slot, it also drops that slot from the queue, appends a new pick
     * at the end and steps the cursor back. Example: owners [2, 2, 3]; removing entry 0 leaves [2,
     * 3] and the queue unchanged, then removing entry 0 again deletes slot 2, so slot 3 becomes
     * slot 2 and the remaining owner 3 becomes 2.
     */
    private void removeTrack(int index) {
        int gem = this.trackOwners[index];

        int now = index + 1;
        for(; now < this.trackCount; ++now) {
            this.trackDead[now - 1] = this.trackDead[now];
            this.trackVx[now - 1] = this.trackVx[now];
            this.trackVy[now - 1] = this.trackVy[now];
            this.trackX[now - 1] = this.trackX[now];
            this.trackY[now - 1] = this.trackY[now];
            this.trackOwners[now - 1] = this.trackOwners[now];

        }

        --this.trackCount;
        // A slot stays in the queue while any piece fired from it, for example one of three bonus
        // pieces, is still in flight.
        boolean stillUsed = false;
        for(int i = 0; i < this.trackCount; ++i) {
            if (this.trackOwners[i] == gem) {
                stillUsed = true;
                break;
            }
        }

        if (!stillUsed) {
            for(now = gem + 1; now < this.trackTypes.length; ++now) {
                this.trackTypes[now - 1] = this.trackTypes[now];
            }

            this.trackTypes[this.trackTypes.length - 1] = this.pickBestTrack();
            --this.trackCursor;

            // Owners above the dropped slot move down one place to match the shifted queue.
            for(now = 0; now < this.trackCount; ++now) {
                if (this.trackOwners[now] > gem) {
                    --this.trackOwners[now];
                }
            }
        }
        if (this.trackCount < 0) {
            this.trackCount = 0;
        }

    }

    /**
     * Moves every piece and removes those that hit an actor or leave the screen. It walks from the
     * end, so removeTrack's shifting never skips an entry that has not been visited yet.
     */
    private void updateTracks(int dt) {
        int i;
        boolean track;
        for(i = this.trackCount - 1; i >= 0; --i) {
            int xNow = this.trackX[i];
            int yNow = this.trackY[i];
            // Velocity times step, shifted right 10 bits. Example: velocity 2048 and step 16 gives
            // 2048*16 >> 10 = 32 fractional units. While leftDelay is positive the move is shifted
            // left one more bit, which doubles it.
            int dX = this.trackVx[i] * dt >> 10;
            int dY = this.trackVy[i] * dt >> 10;
            int b = 0;
            if (this.leftDelay > 0) {
                b = 1;
            }

            this.trackX[i] += dX << b;
            this.trackY[i] += dY << b;
            // The piece's type comes from its owning queue slot, not from per-piece data.
            int tt = this.trackTypes[this.trackOwners[i]];
            track = tt == -1;
            int sizeType = tt;
            if (tt < 0 && sizeType != -3) {
                sizeType = 0;
            }

            if (sizeType != -3) {
                Actor.sizeOf(sizeType);
            }

            if (this.trackCount == this.trackCount) {
                // Dead pieces and types -2 to -5 are moved but skip hit and bounds checks here.
                // Type -1 is tested with type 0's size, and the track flag is set to true.
                switch(this.trackDead[i] ? -2 : tt) {
                    case -5:
                    case -4:
                    case -3:
                    case -2:
                        continue;
                    case -1:
                        tt = 0;
                        break;
                    default:
                        break;
                }

                boolean bl2 = false;

                // Tests actors in order and stops at the first one that reports a hit.
                for(int j = 0; j < this.actors.length && !(bl2 = this.actors[j].hit(xNow, yNow, this.trackX[i], this.trackY[i], tt, track)); ++j) {
                }

                // Screen size is shifted left 12 bits to match fixed-point positions, and a piece
                // is removed only once it is a full piece size beyond an edge.
                if (bl2 || this.trackY[i] < -Actor.sizeOf(tt) || this.trackX[i] < -Actor.sizeOf(tt) || this.trackY[i] > (Text.screenHeight() << 12) + Actor.sizeOf(tt) || this.trackX[i] > (Text.screenWidth() << 12) + Actor.sizeOf(tt)) {
                    this.removeTrack(i);
                }
            }
        }

    }

    /**
     * Re-picks queued non-negative types that no actor accepts any longer. It starts two slots
     * past the cursor, so the current piece and the previewed piece never change under the player.
     */
    public final void refillTracks() {
        for(int i = this.trackCursor + 2; i < this.trackTypes.length; ++i) {
            if (this.trackTypes[i] >= 0) {
                boolean bl2 = false;
                int j = 0;
                while(j < this.actors.length && !(bl2 = this.actors[j].accepts(this.trackTypes[i]))) {
                    ++j;
                }

                if (!bl2) {
                    this.trackTypes[i] = this.pickBestTrack();
                }
            }
        }

    }

    /**
     * Overwrites every queue slot with a fresh pick.
     */
    public final void fillTracks() {
        for(int i = 0; i < this.trackTypes.length; ++i) {
            this.trackTypes[i] = this.pickBestTrack();
        }

    }

    /**
     * Despite its name, this queues a command for the next update, not a level.
     */
    public static void setLevelStatic(int state) {
        nextCommand = state;
    }

    /**
     * Drives one frame. A queued command opens its message dialog and returns 0 without simulating
     * that frame. Otherwise a pending key 9 returns 1, then the game simulates in steps of at
     * least 16 ms, or advances the dialog when one is open. Confirming a dialog queues a follow-up
     * command or returns 2, 3 or 4 so the caller can leave, replay or change screens.
     */
    public final int update(int dt) {
        int step;
        // Each case builds the text and placement for the dialog matching the command number.
        // Commands 2, 3, 11 and sometimes 8 also set messageShown.
        if (nextCommand != -1) {
            String text = "";
            switch (nextCommand) {
                case 0:
                    this.dismissDialog();
                    break;
                case 1:
                    if (this.bonusMode) {
                        if (hasFlag(65536)) {
                            text = Text.format(Text.getText(73), new String[]{Integer.toString(20)});
                        } else {
                            text = Text.getText(63);
                        }

                        unlockFlags |= 65536;
                    } else {
                        text = Text.format(Text.getText(72), new String[]{this.levelLabel});
                    }

                    // In bonus mode the first completion shows one text and later ones show
                    // another, because bit 65536 is set right after the check.
                    this.showMessage(text, 0);
                    break;
                case 2:
                    Text.clearScreen();
                    this.showMessage(Text.getText(74), 0);
                    messageShown = true;
                    break;
                case 3:
                    Text.clearScreen();
                    this.showMessage(Text.getText(75), 0);
                    if (gameMode == 0) {
                        this.hasTrackHint = Dialog.recordResult(this.level, this.computeProgress());
                        if (this.level + 1 < 10 && Dialog.levelDone[this.level + 1] == 0) {
                            Dialog.unlockLevel(this.level + 1);
                        }
                    }

                    messageShown = true;
                    break;
                case 4:
                    this.showMessage(Text.format(Text.getText(82), new String[]{Integer.toString(180)}), 0);
                    Text.openScreen(gameMode == 0 ? 131078 : 196608, -1);
                    break;
                case 5:
                    this.showMessage(Text.getText(76), 0);
                    break;
                case 6:
                    // Turns the stored milliseconds into seconds in place, then formats them as
                    // mm:ss. Example: 125400 ms becomes 125 s, then "02:05". Minutes above 99 show
                    // in full.
                    this.playTime /= 1000;
                    int div = this.playTime / 60;
                    int mod = this.playTime % 60;
                    String playTimeString = "";
                    if (div > 9) {
                        playTimeString = playTimeString + Integer.toString(div);
                    } else {
                        playTimeString = playTimeString + "0" + div;
                    }

                    playTimeString = playTimeString + ":";
                    if (mod > 9) {
                        playTimeString = playTimeString + Integer.toString(mod);
                    } else {
                        playTimeString = playTimeString + "0" + mod;
                    }

                    this.showMessage(Text.format(Text.getText(80), new String[]{Integer.toString(this.level + 1), Text.getText(67), Integer.toString(this.piecesMade), Text.getText(68), Integer.toString(this.maxCombo), Text.getText(69), Integer.toString(this.roundsDone), Text.getText(71), playTimeString}), 2);
                    break;
                case 7:
                    this.showMessage(Text.format(Text.getText(77), new String[]{Integer.toString(score)}), 0);
                    break;
                case 8:
                    this.showMessage(Text.format(Text.getText(78), new String[]{" "}), 0);
                    boolean ok = false;
                    int j;
                    // A level counts for scene 4 when it has a nonzero done state and, if that
                    // state is 1, a best of at least 100. messageShown reports whether this
                    // command marked any new scene.
                    if (!isSeen(3) && this.computeProgress() > 99) {
                        this.markSeen(3);
                        ok = true;
                    }
                    if (!isSeen(4)) {
                        boolean ok2 = true;

                        for(j = 0; j < 10; ++j) {
                            if (Dialog.levelDone[j] == 0 || Dialog.levelDone[j] == 1 && Dialog.levelBest[j] < 100) {
                                ok2 = false;
                                break;
                            }
                        }

                        if (ok2) {
                            this.markSeen(4);
                            ok = true;
                        }
                    }
                    messageShown = ok;
                    break;
                case 9:
                    // Pops the newest scene id from the history by shifting everything left and
                    // putting -1 at the end. The phrase table holds 26 entries, and scene id i
                    // uses entries i and 13+i. An id of -1 or 13 and above leaves the text empty.
                    short tmp = this.history[0];
                    if (this.history[0] != -1) {
                        for(int i=0; i < this.histSize - 1; ++i)
                            this.history[i] = this.history[i + 1];
                    }
                    this.history[this.histSize - 1] = -1;
                    text = "";
                    int[] phrases = {-2, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, -2, 102, 103, 104, 105, 106};

                    for(int i = 0; i < 13; ++i) {
                        if (tmp == i) {
                            text = Text.format( Text.getText(81), new String[]{Text.getText(123), Text.getText(phrases[i]), Text.getText(phrases[(phrases.length >> 1) + i])} );
                            break;
                        }
                    }

                    this.showMessage(text, 3);
                    break;
                case 10:
                    this.showMessage(Text.getText(79), 0);
                    break;
                case 11:
                    this.showMessage(pendingMessage, 1);
                    messageShown = true;
                    break;
                case 12:
                    this.showMessage("", 4);
            }

            // The command becomes the current state and input is cleared, so keys held before the
            // dialog do not carry into it.
            this.currentState = nextCommand;
            nextCommand = -1;
            this.clearInput();
            if (this.currentState == 0) {
                this.showStatus();
            }

            return 0;
        } else {
            if (this.pendingRefresh) {
                this.showStatus();
                this.pendingRefresh = false;
            }

            // A release of key 9 outside a command frame asks the caller to leave, which update
            // signals by returning 1.
            if (this.pendingKey != -1) {
                int key = this.pendingKey;
                this.clearInput();
                if (key == 9) {
                    return 1;
                }
            }

            this.frameAccumulator += dt;
            if (this.frameAccumulator < 16) {
                return 0;
            } else {
                // clamp the simulated step to 333 ms
                if ((step = this.frameAccumulator) > 333) {
                    // Anything above 333 ms is dropped rather than carried over, because the
                    // accumulator is reset to 0. Example: 500 ms gathered during a stall simulates
                    // one 333 ms step.
                    step = 333;
                }

                this.frameAccumulator = 0;
                this.spawnCooldown -= step;
                // Power-up timers and play time stand still while a dialog is open, but pieces and
                // renderer animation keep moving.
                if (this.dialog == null) {
                    this.leftDelay -= step;
                    this.hitTimer -= step;
                    this.stunTimer -= step;
                }

                this.updateTracks(step);
                Renderer.get().advance(step);
                if (this.dialog == null) {
                    this.playTime += step;
                    int key2;
                    int i;

                    // Bit 1 takes priority, so the map scrolls along only one axis per step.
                    if ((this.inputFlags & 1) != 0) {
                        this.map.scrollY(step);
                    } else if ((this.inputFlags & 2) != 0) {
                        this.map.scrollX(step);
                    }

                    for(i = 0; i < this.actors.length; ++i) {
                        this.actors[i].tick(step);
                    }

                    if (this.titleVisible) {
                        this.blinkTimer += step;
                    }
                    this.animTimer += step;
                    // Mode 2 counts down to timeLimit and ends the round as won; mode 1 raises
                    // actor speeds every phaseLimit milliseconds. Example: speed 30, step 10, cap
                    // 80 gives 40, 50, … until the speed stays at 80.
                    if (gameMode == 2) {
                        this.elapsedTime += step;
                        if (this.elapsedTime > this.timeLimit) {
                            this.finishRound(true);
                        }
                    } else if (gameMode == 1) {
                        this.phaseTimer += step;
                        if (this.phaseTimer > phaseLimit) {
                            this.phaseTimer = 0;

                            for(i = 0; i < this.actors.length; ++i) {
                                key2 = this.actors[i].getSpeed() + scrollStep;
                                key2 = key2 > scrollSpeedMax ? scrollSpeedMax : key2;
                                this.actors[i].setSpeed(key2);
                            }
                        }
                    }

                    // In bonus mode, once all 20 launches have landed with no piece left in
                    // flight, a one-second grace timer starts and then wins the round.
                    if (this.bonusMode) {
                        if (this.graceTimer > 0) {
                            this.graceTimer -= step;
                            if (this.graceTimer <= 0) {
                                this.finishRound(true);
                            }
                        } else {
                            this.idleTime += step;
                            if (this.comboCount >= 20 && this.trackCount == 0) {
                                this.graceTimer = 1000;
                            }
                        }
                    }

                    // Applies an unlock that arrived while a dialog was open; requestFlag then
                    // queues command 11 if no dialog is open any longer.
                    if (deferredFlag) {
                        deferredFlag = false;
                        requestFlag(deferredFlagValue);
                    }
                } else {

                    // Grows the dialog over 500 ms, redrawing each step; holding input bit 16
                    // jumps straight to full size. showStatus runs once, on the step the intro
                    // completes.
                    int progress = this.introProgress;
                    this.introProgress += step;
                    Platform.dirty = true;
                    if ((this.inputFlags & 16) != 0) {
                        this.introProgress = 500;
                    }

                    if (this.introProgress >= 500) {
                        this.introProgress = 500;
                        if (progress < 500) {
                            this.showStatus();
                        }

                        int[] key;
                        // Acts only on a confirmation (key[0] == 0). States 1 and 4 lead to 12,
                        // and 12 and 11 return to play through 0. Win 3 and loss 2 lead to the
                        // summary 6 (a mode 0 loss goes to 5). The summary then returns a code,
                        // shows achievements (8), moves to the final message (10), or starts the
                        // next mode 2 round.
                        if ((key = this.dialog.update(step)) != null && key[0] == 0) {
                            if (this.currentState != 1 && this.currentState != 4) {
                                if (this.currentState != 12 && this.currentState != 11) {
                                    if (this.currentState == 3) {
                                        nextCommand = 6;
                                    } else if (this.currentState == 2) {
                                        if (gameMode == 0) {
                                            nextCommand = 5;
                                        } else {
                                            nextCommand = 6;
                                        }
                                    } else if (this.currentState == 6) {
                                        if (gameMode == 1) {
                                            if (this.bonusMode) {
                                                return 2;
                                            }

                                            return 4;
                                        }

                                        if (gameMode == 0) {
                                            if (this.hasTrackHint) {
                                                nextCommand = 8;
                                            } else {
                                                if (this.level != 9) {
                                                    return 2;
                                                }

                                                nextCommand = 10;
                                            }
                                        } else {
                                            if (this.bonusMode) {
                                                return 2;
                                            }

                                            if (this.lastStep == this.maxStep) {
                                                nextCommand = 5;
                                            } else {
                                                this.reset();
                                            }
                                        }
                                    } else if (this.currentState == 8) {
                                        if (this.level != 9) {
                                            return 2;
                                        }

                                        nextCommand = 10;
                                    } else if (this.currentState == 10) {
                                        return 2;
                                    } else if (this.currentState == 7) {
                                        nextCommand = 5;
                                    } else if (this.currentState == 9) {
                                        if (gameMode == 0) {
                                            if (this.level != 9) {
                                                return 2;
                                            }

                                            nextCommand = 10;
                                        } else {
                                            nextCommand = 5;
                                        }
                                    } else if (this.currentState == 5) {
                                        // Command 5 ends play: answering with 2 reopens the screen
                                        // and restarts the same level, and any other answer
                                        // returns 3.
                                        if (key[1] != 2) {
                                            return 3;
                                        }
                                        Text.openScreen(gameMode == 0 ? 131078 : 196608, -1);
                                        this.setMode(gameMode, this.level);
                                        this.reset();
                                    }
                                } else {
                                    nextCommand = 0;
                                }
                            } else {
                                nextCommand = 12;
                            }
                        }
                    }
                }
                return 0;
            }
        }
    }

    /**
     * Draws the background, then the world (unless a dialog covers it), the growing dialog with
     * its contents, the blinking title, the score HUD, the mode 2 time bar and the flashing cursor
     * marker. Sprite placement happens here, and Renderer.drawAll runs before the positions for
     * this frame are set.
     */
    public final void paint(Graphics graphics) {
        int w = Text.screenWidth();
        int h = Text.screenHeight();
        Canvas c = Text.getCanvas();
        c.setColor(this.backColor);
        c.fillRect(0, 0, w, h);
        // resetPending lets the world show behind a dialog once showStatus or onPause has run.
        if (this.resetPending || this.dialog == null) {
            this.map.draw();

            for(int i = 0; i < this.actors.length; ++i) {
                this.actors[i].paint();
            }

            Renderer.get().drawAll();
            if (this.stunTimer <= 0) {
                Text.getCanvas();
                if (this.spawnCooldown <= 0) {
                    // The ghost of the next launch is drawn at each launch offset, three copies
                    // while bonusLeft is positive. Each special type maps to a marker frame, and
                    // normal types use Actor.draw; type -3 draws nothing.
                    int count = this.bonusLeft > 0 ? 3 : 1;

                    for(int k = count - 1; k >= 0; --k) {
                        int ox = this.map.getX() + bonusOffsetsRow[k];
                        int oy = this.map.getY() - Renderer.get().getSprite(this.pieceA).getHeight();
                        int type = this.trackTypes[this.trackCursor];
                        if (type == -1) {
                            this.setSpriteFrame(9, ox, oy, false);
                        } else if (type == -2) {
                            this.setSpriteFrame(7, ox, oy, false);
                        } else if (type == -4) {
                            this.setSpriteFrame(5, ox, oy, false);
                        } else if (type == -5) {
                            this.setSpriteFrame(2, ox, oy, false);
                        } else if (type != -3) {
                            Actor.draw(type, ox, oy);
                        }
                    }
                }

                // Dead pieces move renderer sprite 0, while the others draw by the type of their
                // owning queue slot. Positions are converted from fixed point by dropping 12 bits.
                for(int track = this.trackCount - 1; track >= 0; --track) {
                    int type = this.trackTypes[this.trackOwners[track]];
                    int x0 = this.trackX[track] >> 12;
                    int y0 = this.trackY[track] >> 12;
                    if (this.trackDead[track]) {
                        Renderer.get().getSprite(0).setPosition(x0, y0);
                    } else if (type == -1) {
                        this.setSpriteFrame(9, x0, y0, false);
                    } else if (type == -2) {
                        this.setSpriteFrame(7, x0, y0, false);
                    } else if (type == -4) {
                        this.setSpriteFrame(5, x0, y0, false);
                    } else if (type == -5) {
                        this.setSpriteFrame(2, x0, y0, false);
                    } else if (type != -3) {
                        Actor.draw(type, x0, y0);
                    }
                }

                Renderer.get().getSprite(this.pieceA).setFrame(0);
                Renderer.get().getSprite(this.pieceA).setPosition(this.map.getX(), this.map.getY());
                // The preview shows the queue slot after the cursor.
                int frame = this.trackTypes[this.trackCursor + 1];
                // Preview frame for the next queued type: normal type t uses frame t+1, and each
                // special type has its own frame. Example: type 2 shows frame 3, and type -4 shows
                // frame 13.
                if (frame == -1) {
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

                Renderer.get().getSprite(this.pieceA).setFrame(frame);
                Renderer.get().getSprite(this.pieceA).setPosition(this.map.getX(), this.map.getY());
            }
        }

        if (this.dialog != null) {
            // Dialog box scaled by introProgress/500 and centered. Example: a 200-wide dialog at
            // progress 250 draws 100 wide.
            int width = this.dialog.getWidth() * this.introProgress / 500;
            int height = this.dialog.getHeight() * this.introProgress / 500;
            int x0 = w - width >> 1;
            int y0 = h - height >> 1;
            Canvas dC;
            (dC = Text.getCanvas()).setColor(0);
            dC.drawRect(x0 - 1, y0 - 1, width + 1, height + 1);
            dC.setColor(this.backColor);
            dC.fillRect(x0, y0, width, height);
            // State 12 draws a miniature map: it finds the bounds of every tile point, divides
            // spans by the inner box size using integer division, and uses the larger scale on
            // both axes.
            if (this.currentState == 12) {
                int padding = Text.screenWidth() >> 4;
                if (width > padding << 1 && height > padding << 1) {
                    int innerH = height - (padding << 1);
                    int innerW = width - (padding << 1);
                    int top = y0 + padding;
                    int left = x0 + padding;
                    if (this.map != null) {
                        int minX = Integer.MAX_VALUE;
                        int minY = Integer.MAX_VALUE;
                        int maxX = Integer.MIN_VALUE;
                        int maxY = Integer.MIN_VALUE;

                        for(int i = 0; i < this.map.getCount(); ++i) {
                            Tile tile = this.map.getTile(i);
                            int[] xP = tile.xs;
                            int[] yP = this.map.getTile(i).ys;

                            for(int j = 0; j < xP.length; ++j) {
                                if (minX > xP[j]) {
                                    minX = xP[j];
                                }

                                if (maxX < xP[j]) {
                                    maxX = xP[j];
                                }

                                if (minY > yP[j]) {
                                    minY = yP[j];
                                }

                                if (maxY < yP[j]) {
                                    maxY = yP[j];
                                }
                            }
                        }

                        int spanX = maxX - minX;
                        int spanY = maxY - minY;
                        int scaleX = spanX / innerW;
                        int scaleY = spanY / innerH;
                        int scale;
                        // fit the map by its larger scale and center along the other axis
                        if (scaleX > scaleY) {
                            // The axis with the smaller span is centered in the leftover space of
                            // the box.
                            scale = scaleX;
                            top += innerH - (spanY + 2048) / scale >> 1;
                        } else {
                            scale = scaleY;
                            left += innerW - (spanX + 2048) / scale >> 1;
                        }

                        Canvas mapCanvas = Text.getCanvas();

                        for(int i = 0; i < this.map.getCount(); ++i) {
                            Tile tile = this.map.getTile(i);
                            int[] xP = tile.xs;
                            int[] yP = this.map.getTile(i).ys;

                            // Only every 32nd tile point is plotted, as a 1-pixel black rectangle.
                            for(int j = 0; j < xP.length; j += 32) {
                                int rX = (xP[j] - minX + 2048) / scale + left;
                                int rY = (yP[j] - minY + 2048) / scale + top;
                                mapCanvas.setColor(0);
                                mapCanvas.drawRect(rX, rY, 1, 1);
                            }
                        }
                    }
                }
            }

            if (this.introProgress == 500) {
                this.dialog.draw(graphics, x0, y0);
                // Bonus icons are drawn only in state 8, centered across five icon spacings near
                // the bottom of the box.
                if (this.currentState != 9 && this.currentState == 8) {
                    int iconX = 0;
                    int iconY = y0 + height - (this.icon.getHeight() >> 2);
                    int spacing = 0;
                    if (Dialog.bonusIcon != null) {
                        spacing = 3 * Dialog.bonusIcon.getWidth() >> 2;
                        iconX = w - spacing * 5 + (Dialog.bonusIcon.getWidth() >> 1) >> 1;
                    } else {
                        iconY -= this.icon.getHeight() >> 1;
                    }

                    Dialog.drawBonus(c.getGraphics(), iconX, iconY, spacing, this.level);
                }
            }
        }

        // The title toggles every 250 ms and hides once more than 2000 ms have passed since
        // setTimeText. The timer only advances in update while the title is visible.
        if (this.titleVisible) {
            if (this.blinkOn) {
                this.font.drawString(graphics, this.titleText, this.titleX, this.titleY, 17);
            }
            if(this.blinkTimer > 250){
                this.blinkOn = !this.blinkOn;
                this.blinkTimer = 0;
            }
            this.titleVisible = System.currentTimeMillis() - this.startTime > 2000L ? false : this.titleVisible;
        }

        String scoreText = padNumber(score, 5);
        int w_score = this.font.stringWidth(this.scoreLabel);
        if (gameMode == 2 && this.dialog == null) {
            // remaining-time bar
            int barW = Text.screenHeight() >> 2;
            int barH = Text.screenHeight() >> 4;
            int barY = (60 * Text.screenHeight() >> 6) - Text.lineHeight();
            int barX = Text.screenWidth() >> 6;
            c.setColor(16711680);
            c.fillRect(barX, barY, barW, barH);
            c.setColor(65280);
            // Red background with a green part that shrinks as time is used. Example: bar 80 wide
            // at 90000 of 180000 ms leaves 40 green.
            c.fillRect(barX, barY, barW - this.elapsedTime * barW / 180000, barH);
            c.setColor(0);
            c.drawRect(barX, barY, barW - 1, barH - 1);
        }

        this.font.drawString(c.getGraphics(), scoreText, 0, 0, 20);
        // The label is right-aligned with a gap of a quarter of its own width.
        int labelX = Text.screenWidth() - w_score - (w_score >> 2);
        this.font.drawString(c.getGraphics(), this.scoreLabel, labelX, 0, 20);
        // The cursor marker flashes every 150 ms while any power-up timer runs, the first actor is
        // waiting or busy, or the current queue slot holds a special type. It sits midway between
        // the score and the label.
        if (this.cursorSprite != -1 && (this.bonusLeft > 0 || this.leftDelay > 0 || this.stunTimer > 0 || this.trackTypes[this.trackCursor] == -2 && this.hitTimer > 0 || this.actors[0].isWaiting() || this.actors[0].isBusy() || this.trackTypes[this.trackCursor] == -1 || this.trackTypes[this.trackCursor] == -4 || this.trackTypes[this.trackCursor] == -5)) {
            if (this.animTimer > 150) {
                this.showAlt = !this.showAlt;
                this.animTimer = 0;
            }

            if (this.showAlt) {
                int scoreWidth = this.font.stringWidth(scoreText);
                int cursorX = scoreWidth + (Text.screenWidth() - scoreWidth - w_score >> 1);
                this.sprites[this.cursorSprite].setFrame(1);
                int cursorY = this.sprites[this.cursorSprite].getY();
                this.setSpriteFrame(this.cursorSprite, cursorX, cursorY, false);
            }
        }
    }

    /**
     * Shows a marker sprite at a position, using frame 0 or frame 1.
     */
    public final void setSpriteFrame(int spriteID, int x, int y, boolean useFirstFrame) {
        Marker sprite;
        (sprite = this.sprites[spriteID]).setFrame(useFirstFrame ? 0 : 1);
        sprite.setPosition(x, y);
    }

    /**
     * Despite its name, dt is compared with level thresholds here. attackDelays gives the chance
     * for its group, and when the roll succeeds, a random existing marker among the slots the
     * value reaches is returned; otherwise -1. Example: with a value of 9, slots 0 to 4 qualify,
     * since 8 <= 9 < 10.
     */
    public final int pickAttack(int dt) {
        int chance = attackDelays[dt / Dialog.groupSize];
        if (dt >= spriteLevels[0] && MathUtil.nextInt(1000) < chance) {
            int maxIndex;
            // Finds the highest slot whose threshold the value reaches; thresholds ascend, so all
            // lower slots qualify too.
            for(maxIndex = spriteLevels.length - 1; maxIndex >= 0 && dt < spriteLevels[maxIndex]; --maxIndex) {
            }

            boolean hasAny = false;

            for(int i = 0; i <= maxIndex; ++i) {
                if (this.sprites[i] != null) {
                    hasAny = true;
                }
            }

            if (!hasAny) {
                return -1;
            } else {
                int choice;
                // Redraws until it lands on an existing marker, which terminates because hasAny
                // confirmed at least one.
                do {
                    choice = MathUtil.nextInt(maxIndex + 1);
                } while(this.sprites[choice] == null);

                return choice;
            }
        } else {
            return -1;
        }
    }

    /**
     * Adds to the static score shared by all instances.
     */
    public static void addScore(int gain) {
        score += gain;
    }

    public static int getScore() {
        return score;
    }

    /**
     * Percent of the level target reached, capped at 100. Bonus levels count as 100 once any score
     * exists. The target scales the level's size times 10 by its size relative to the group
     * average.
     */
    private int computeProgress() {
        if (this.bonusMode && score > 0) {
            return 100;
        } else {
            int sum = 0;
            // First level of the current group; the average uses the group's first groupSize-1
            // levels.
            int index = this.level / Dialog.groupSize * Dialog.groupSize;

            for(int i = 0; i < Dialog.groupSize - 1; ++i) {
                sum += MapData.levelSizes[index + i];
            }

            int avg = sum / (Dialog.groupSize - 1);
            // Ratio with 12 fractional bits. Example: size 30, average 20 gives 6144; base 300, so
            // threshold = (300*6144 >> 12) + 1 = 451, and a score of 226 yields 22600/451 = 50.
            int prog = (MapData.levelSizes[this.level] << 12) / avg;
            int base = MapData.levelSizes[this.level] * 10;
            int threshold = (base * prog >> 12) + 1;
            int pct = score * 100 / threshold;
            if (score > threshold) {
                return 100;
            }

            return pct;
        }
    }

    /**
     * Left-pads with zeros to the given width. Each zero is added while a shrinking all-nines
     * bound stays at or above the value. Example: 42 with width 5 starts at 99957/10 = 9995, then
     * 999 and 99, adding three zeros for "00042". Zero or negative values get width-1 zeros before
     * them.
     */
    private static String padNumber(int value, int targetLength) {
        String result = "";
        if (value > 0) {
            int pow = 10;

            int i;
            for(i = 1; i < targetLength; ++i) {
                pow *= 10;
            }

            for(i = (pow - value - 1) / 10; i >= value; i /= 10) {
                result = result + "0";
            }

            result = result + value;
        } else {
            for(int i = 1; i < targetLength; ++i) {
                result = result + "0";
            }

            result = result + value;
        }

        return result;
    }

    /**
     * Starts the blinking title showing text 60 followed by the count, records the highest count
     * in maxCombo, and marks scene 2 the first time the count is 5. The timeLeft argument is not
     * read.
     */
    public final void setTimeText(int timeLeft, int rounds) {
        this.maxCombo = this.maxCombo < rounds ? rounds : this.maxCombo;
        this.titleText = Text.getText(60) + rounds;
        this.startTime = System.currentTimeMillis();
        this.blinkTimer = 0;
        this.blinkOn = true;
        this.titleVisible = true;
        this.titleX = Text.screenWidth() >> 1;
        this.titleY = this.font.getHeight();
        Text.clearScreen();
        if (!isSeen(2) && rounds == 5) {
            this.markSeen(2);
        }

    }

    /**
     * Replaces any dialog with a new single-label dialog that restarts its grow-in at 0. The
     * position index picks a horizontal anchor: 0, 3 and 4 at 8/10 of the width, 1 and 2 at 9/10.
     * The vertical position is clamped between the icon height and two lines above the bottom.
     */
    private void showMessage(String text, int position) {
        this.dismissDialog();
        dialogOpen = true;
        this.introProgress = 0;
        this.dialog = new Dialog();
        this.dialog.setIcons(this.icon, this.icon, this.icon);
        this.dialog.setLayout(1, 1, 3);
        this.dialog.setKind(2);
        this.dialog.addLabel(0, 1, text, (Marker)null, 0);
        int[] xCoords = {(Text.screenWidth() << 3) / 10, Text.screenWidth() * 9 / 10, Text.screenWidth() * 9 / 10, (Text.screenWidth() << 3) / 10, (Text.screenWidth() << 3) / 10};
        int oy = this.dialog.layoutY(xCoords[position], Text.screenHeight() - (Text.lineHeight() << 1));
        int offsetX = this.icon.getHeight();
        int boundary = Text.screenHeight() - (Text.lineHeight() << 1);
        // Position 4 makes the lower clamp equal the upper one, so the dialog always sits exactly
        // two lines above the bottom.
        if (position == 4) {
            offsetX = Text.screenHeight() - (Text.lineHeight() << 1);
        } else {
            oy += offsetX >> 1;
        }

        int dialogY;
        dialogY = (dialogY = oy > boundary ? boundary : oy) < offsetX ? offsetX : dialogY;
        this.dialog.setPosition(xCoords[position], dialogY);
        Platform.screen.refresh();
    }

    /**
     * Closes and drops the dialog and clears dialogOpen, so requestFlag stops deferring.
     */
    private void dismissDialog() {
        if (this.dialog != null) {
            this.dialog.close();
            this.dialog = null;
            dialogOpen = false;
        }
    }

    /**
     * Once the dialog is fully grown, keys go to it and a release of key 9 is stored. Otherwise
     * presses and releases update held bits, and a release is stored for update. With keysEnabled,
     * actions 35 and 42 end the round. Actions 50 and 56 swap the current and next queue slots,
     * and action 53 launches.
     */
    public final void onKey(int keyCode, int state) {
        if (this.dialog != null && this.introProgress == 500) {
            this.dialog.onKey(keyCode, state);
            if (state == 3 && keyCode == 9) {
                this.pendingKey = keyCode;
            }

        } else {
            // State 0 is a press that sets the action's bit, and state 1 a release that clears it;
            // actions without a bit use mask 0 and change nothing.
            if (state == 0 || state == 1) {
                int mask = 0;
                int action = Text.keyAction(keyCode);
                switch (action) {
                    case 50:
                        mask = 4;
                        break;
                    case 52:
                        mask = 1;
                        break;
                    case 53:
                        mask = 16;
                        break;
                    case 54:
                        mask = 2;
                        break;
                    case 56:
                        mask = 8;
                }

                if (state == 0) {
                    this.inputFlags |= mask;
                } else {
                    this.inputFlags &= ~mask;
                }
            } else if (state == 3) {
                this.pendingKey = keyCode;
            }

            if (this.keysEnabled && state == 0) {
                if (Text.keyAction(keyCode) == 35) {
                    this.finishRound(false);
                }

                // Action 42 wins the round, first setting the score to twice the level's size
                // times 10 when it is not positive, so progress reaches its target.
                if (Text.keyAction(keyCode) == 42) {
                    if (score <= 0) {
                        score = MapData.levelSizes[this.level] * 10 << 1;
                    }

                    this.finishRound(true);
                }
            }

            // Swapping slots lets the player use the previewed piece first.
            if (state == 0 && (Text.keyAction(keyCode) == 50 || Text.keyAction(keyCode) == 56)) {
                int tmp = this.trackTypes[this.trackCursor];
                this.trackTypes[this.trackCursor] = this.trackTypes[this.trackCursor + 1];
                this.trackTypes[this.trackCursor + 1] = tmp;
            } else {
                // Launching needs no dialog, fewer than 20 bonus launches, every actor ready and
                // the cooldown expired.
                if (state == 0 && Text.keyAction(keyCode) == 53) {
                    if (this.dialog != null) {
                        return;
                    }

                    if (this.bonusMode && 20 == this.comboCount) {
                        return;
                    }

                    for(int i = 0; i < this.actors.length; ++i) {
                        if (!this.actors[i].isReady()) {
                            return;
                        }
                    }

                    if (this.spawnCooldown <= 0) {
                        ++this.roundsDone;
                        this.spawnCooldown = 400;
                        if (this.bonusMode) {
                            ++this.comboCount;
                            this.showHint(20 - this.comboCount);
                        }

                        // Three pieces while bonusLeft is positive, otherwise one; every launch
                        // decrements bonusLeft.
                        byte flakes = this.bonusLeft > 0 ? (byte)3 : 1;
                        --this.bonusLeft;

                        // positions are stored with 12 fractional bits
                        for(int j = 0; j < flakes; ++j) {
                            // Every piece of a launch starts above the preview sprite at its row
                            // offset and belongs to the same queue slot, so that slot stays queued
                            // until the last of them is removed.
                            this.trackVx[this.trackCount + j] = bonusOffsetsX[j];
                            this.trackVy[this.trackCount + j] = bonusOffsetsY[j];
                            this.trackX[this.trackCount + j] = this.map.getX() + bonusOffsetsRow[j] << 12;
                            this.trackY[this.trackCount + j] = this.map.getY() << 12;
                            this.trackY[this.trackCount + j] -= Renderer.get().getSprite(this.pieceA).getHeight() << 12;
                            this.trackDead[this.trackCount + j] = false;
                            this.trackOwners[this.trackCount + j] = this.trackCursor;
                        }

                        if (this.trackTypes[this.trackCursor] == -2 && this.hitTimer <= 0) {
                            this.hitTimer = 10000;
                        }

                        // While stunned, the launched slot becomes type -3 and its first piece
                        // gets the alternate velocity. Only one piece is counted, so the entries
                        // written for extra pieces are not kept.
                        if (this.stunTimer > 0) {
                            this.trackTypes[this.trackCursor] = -3;
                            this.trackVx[this.trackCount] = bonusDelay;
                            this.trackVy[this.trackCount] = bonusSpeedAlt;
                            Renderer.get().playSound(0);
                            flakes = 1;
                        }

                        // Advancing the cursor moves the preview into the current slot.
                        this.trackCount += flakes;
                        ++this.trackCursor;
                    }
                }

            }
        }
    }

    public final void enableKeys() {
        this.keysEnabled = true;
    }

    /**
     * Drops held input and marks the status and world for redraw, then nudges the dialog with a
     * zero step and asks the screen to refresh.
     */
    public final void onPause() {
        this.clearInput();
        this.pendingRefresh = true;
        this.resetPending = true;
        if (this.dialog != null) {
            this.dialog.update(0);
        }

        Platform.screen.refresh();
    }

    /**
     * Restarts the round: queues the intro command (4 in mode 2, otherwise 1), zeroes the score,
     * counters and stats, sets every queue slot to type 0, empties the history and resets the map
     * and actors. The label is then reset to the wait limit.
     */
    public final void reset() {
        this.pendingRefresh = true;
        // Mode 2 opens with the timed-round message, and every other mode with the level message.
        int toState = gameMode == 2 ? 4 : 1;
        nextCommand = toState;
        this.trackCount = 0;
        this.trackCursor = 0;
        this.spawnCooldown = 0;
        score = 0;
        this.elapsedTime = 0;
        this.comboCount = 0;
        this.idleTime = 0;
        this.phaseTimer = 0;
        this.waitTicks = 0;
        this.resetTracks();
        if (this.trackTypes != null) {
            for(int i = 0; i < this.trackTypes.length; ++i) {
                this.trackTypes[i] = 0;
            }
        }

        this.piecesMade = 0;
        this.maxCombo = 0;
        this.roundsDone = 0;
        this.playTime = 0;

        for(int i=0; i < this.histSize; ++i)
            this.history[i] = -1;

        while(this.trackCount > 0) {
            this.removeTrack(this.trackCount - 1);
        }

        if (this.sceneSet != null) {
            SceneSet.clear();
        }

        if (this.map != null) {
            this.map.clear();
        }

        if (this.actors != null) {
            for(int i = 0; i < this.actors.length; ++i) {
                if (this.actors[i] != null) {
                    this.actors[i].reset();
                }
            }
        }

        this.showHint(this.waitLimit);
    }

    public static int getMode() {
        return gameMode;
    }

    /**
     * Sets how many timer ticks the round allows and shows that number.
     */
    public final void setTimeLimit(int msgID) {
        this.waitLimit = msgID;
        this.showHint(this.waitLimit);
    }

    /**
     * Counts one tick and shows the ticks left. Example: with a limit of 10, the tenth tick shows
     * 0 and loses the round.
     */
    public final void tickTimer() {
        ++this.waitTicks;
        this.showHint(this.waitLimit - this.waitTicks);
        if (this.waitTicks >= this.waitLimit) {
            this.finishRound(false);
        }

    }

    /**
     * Ends the round, updating streaks and per-mode records and marking achievement scenes. It
     * then queues command 3 for a win or 2 for a loss in every mode and tells each actor the round
     * ended.
     */
    public final void finishRound(boolean won) {
        // Scene 8 marks a win with exactly one tick to spare.
        if (won && this.waitLimit != -1 && this.waitLimit - this.waitTicks == 1 && !isSeen(8)) {
            this.markSeen(8);
        }

        // streakTimer counts consecutive wins and a loss resets it; streakCount counts mode 0 wins
        // with no ticks used and is not reset here.
        if (!won) {
            this.streakTimer = 0;
        } else {
            ++this.streakTimer;
            if (this.streakTimer == 5 && !isSeen(5)) {
                this.markSeen(5);
            }

            if (this.waitTicks == 0 && gameMode == 0 && !this.bonusMode) {
                ++this.streakCount;
                if (this.streakCount == 10 && !isSeen(6)) {
                    this.markSeen(6);
                }
            }
        }

        if (gameMode == 0) {
            if (won && this.level == 9 && !isSeen(1)) {
                this.markSeen(1);
            }

            nextCommand = won ? 3 : 2;
        } else if (gameMode == 1) {
            // Mode 1 records a level as played when any score exists, even on a loss. Scene 10
            // needs a record for every level whose piece kind is not 2 or 3.
            if (score > 0) {
                recordedSeenA[this.level] = 1;
            }

            if (!isSeen(10)) {
                boolean ok = true;
                for(int i = 0; i < 10; ++i) {
                    int kind = i % Dialog.pieceKinds.length;
                    if (Dialog.pieceKinds[kind] != 2 && Dialog.pieceKinds[kind] != 3 && recordedSeenA[i] == 0) {
                        ok = false;
                        break;
                    }
                }

                if (ok) {
                    this.markSeen(10);
                }
            }

            nextCommand = won ? 3 : 2;
        } else if (gameMode == 2) {
            if (won) {
                recordedSeenB[this.level] = 1;
            }

            if (!isSeen(9)) {
                boolean ok = true;

                for(int i = 0; i < 10; ++i) {
                    int kind = i % Dialog.pieceKinds.length;
                    if (Dialog.pieceKinds[kind] != 2 && Dialog.pieceKinds[kind] != 3 && recordedSeenB[i] == 0) {
                        ok = false;
                        break;
                    }
                }

                if (ok) {
                    this.markSeen(9);
                }
            }

            // Mode 2 stores this round's score and moves the round index to maxStep, which the
            // summary compares to decide whether play ends.
            this.roundScores[this.lastStep] = score;
            this.lastStep = this.maxStep;
            nextCommand = won ? 3 : 2;
        }

        // Scene 11 follows once scenes 9 and 10 are both marked.
        if (!isSeen(11) && isSeen(9) && isSeen(10)) {
            this.markSeen(11);
        }

        if (this.actors != null) {
            for(int i = 0; i < this.actors.length; ++i) {
                this.actors[i].onRoundEnd();
            }
        }

    }

    private void clearInput() {
        this.pendingKey = -1;
        this.inputFlags = 0;
    }

    /**
     * Sets up the soft keys for the current state. Play (0) gets a single key, and states 1 and 12
     * do the same until their intro finishes. After that they fall through to the default
     * two-button dialog, while state 5 gets its own pair of buttons.
     */
    private void showStatus() {
        Text.flush();
        switch (this.currentState) {
            case 0:
                Text.setKey(9, 0);
                break;
            case 1:
            case 12:
                if (this.introProgress != 500) {
                    Text.setKey(9, 0);
                    break;
                }
            default:
                this.dialog.setButton(9, 1);
                this.dialog.setButton(1, 0);
                this.dialog.show();
                break;
            case 5:
                this.dialog.setButton(2, 0);
                this.dialog.setButton(7, 1);
                this.dialog.show();
        }

        this.resetPending = true;
    }

    /**
     * Frees the map, actors, markers and renderer sprites and drops the track arrays. It loops
     * over the actors without a null check, so it needs loadStage step 5 to have run.
     */
    public final void release() {
        if (this.map != null) {
            this.map.release();
            this.map = null;
        }

        int i;
        for(i = 0; i < this.actors.length; ++i) {
            this.actors[i].release();
            this.actors[i] = null;
        }

        this.actors = null;
        if (this.sceneSet != null) {
            this.sceneSet = null;
        }

        if (this.sprites != null) {
            for(i = 0; i < this.sprites.length; ++i) {
                if (this.sprites[i] != null) {
                    this.sprites[i].release();
                    this.sprites[i] = null;
                }
            }

            this.sprites = null;
        }

        Renderer.get().clear();
        this.trackX = null;
        this.trackY = null;
        this.trackVx = null;
        this.trackVy = null;
        this.trackTypes = null;
        this.trackOwners = null;
    }

    public static boolean hasFlag(int flag) {
        return (unlockFlags & flag) != 0;
    }

    /**
     * Sets an unlock bit and queues command 11, whose message is the name for that bit's position.
     * Example: flag 262144 is bit 18, giving text 64. While a dialog is open the flag waits in
     * deferredFlag instead. Values that are not a single listed bit leave pendingMessage as it
     * was.
     */
    public static void requestFlag(int flag) {
        if (dialogOpen) {
            deferredFlag = true;
            deferredFlagValue = flag;
        } else {
            unlockFlags |= flag;
            nextCommand = 11;
            // Indexed by bit position; only bits 14 to 20 have names apart from bit 17.
            int[] nameIDs = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, 61, 62, 63, -2, 64, 65, 66};

            for(int i = 0; i < nameIDs.length; ++i) {
                if (flag == 1 << i) {
                    pendingMessage = Text.getText(nameIDs[i]);
                    break;
                }
            }

        }
    }

    public static int getFlags() {
        return unlockFlags;
    }

    public static void setFlags(int value) {
        unlockFlags = value;
    }

    /**
     * Pushes a scene id onto the history, dropping the oldest of the 16 entries, and marks it
     * seen. An empty front (-1) is overwritten without shifting.
     */
    public final void markSeen(int sceneID) {
        if (this.history[0] != -1) {
            for(int i = this.histSize - 1; i > 0; --i)
                this.history[i] = this.history[i - 1];
        }
        this.history[0] = (short)sceneID;
        seenFlags[sceneID] = 1;
    }

    /**
     * Returns the live static array, so changes made by the caller affect isSeen.
     */
    public static byte[] getSeenArray() {
        return seenFlags;
    }

    public static boolean isSeen(int sceneID) {
        return seenFlags[sceneID] == 1;
    }

    /**
     * Resets streak counters, both per-level records and all 13 seen flags. The history and unlock
     * bits are left as they are.
     */
    public final void clearSeen() {
        this.streakTimer = 0;
        this.streakCount = this.resetCount = 0;

        for(int i = 0; i < recordedSeenA.length; ++i) {
            recordedSeenA[i] = 0;
        }

        for(int i = 0; i < recordedSeenB.length; ++i) {
            recordedSeenB[i] = 0;
        }

        for(int i = 0; i < 13; ++i) {
            seenFlags[i] = 0;
        }

    }

    /**
     * Return the live per-level records filled by finishRound in modes 1 and 2.
     */
    public static byte[] getRecordA() {
        return recordedSeenA;
    }

    public static byte[] getRecordB() {
        return recordedSeenB;
    }
}
