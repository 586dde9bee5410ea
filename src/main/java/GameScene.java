/*
 * Runs one playing session. update() advances launched units (positions in fixed point with 12
 * fractional bits) against the level's towers and enemy path, paint() draws the field, the HUD and
 * a growing dialog box, and onKey/onAction feed in input. Control passes through the static
 * pendingCommand: finish(), reset() and unlock() set it, and the next update() consumes it by
 * opening a dialog. Closing that dialog sets the next command or returns a nonzero code to the
 * caller. loadState must run stages 0 through 8 before update or paint, because those stages
 * create the towers, unit arrays, sprites and buttons that both rely on.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene {
    /**
     * Launch velocities and gravity, all multiplied by MathUtil.scale(); loadState(0) recomputes
     * these five statics, but offsetsX and offsetsY below copy the values present when the class
     * was initialised, and later assignments do not change those arrays.
     */
    private static int initialVelX = 0 * MathUtil.scale();
    private static int initialVelY = -300 * MathUtil.scale();
    private static int bounceX = 60 * MathUtil.scale();
    private static int bounceY = -280 * MathUtil.scale();
    private static int gravity = -1000 * MathUtil.scale();
    /**
     * Index 0 is a straight shot using the initial velocity, and indices 1 and 2 are the angled
     * side shots of a triple launch; entry i pairs with spreadOffsets[i], the horizontal pixel
     * offset used in onKey and in the launcher preview in paint.
     */
    private static final int[] offsetsX = {initialVelX, bounceX, -bounceX};
    private static final int[] offsetsY = {initialVelY, bounceY, bounceY};
    private static final int[] spreadOffsets = {0, 5, -5};

    /**
     * Tower ranges: multiplied by the scale and then shifted down 12 bits. nearRange is given to
     * every Tower in loadState(5). In mode 1, update grows each range by margin once per
     * frameLimit, capped at farRange.
     */
    private static int nearRange = 30 * MathUtil.scale() >> 12;
    private static int farRange = 80 * MathUtil.scale() >> 12;
    private static int margin = 10 * MathUtil.scale() >> 12;
    /**
     * Milliseconds of idleTimer in mode 1 between range increases; update adds the clamped frame
     * step, which is in milliseconds (command 6 divides elapsed by 1000 to get seconds).
     */
    private static int frameLimit = 60000;

    private int idleTimer;
    public boolean bonusMode;
    private int bonusCounter;
    private int bonusTimer;
    private int resetTimer;
    private int inputFlags;
    /**
     * Key code of the last release-type key event, or -1 for none; update() returns 1 when it
     * holds 9.
     */
    private int pendingKey = -1;
    private int lastCommand;
    /**
     * Command consumed by update(): values 0 to 12 each open or close a dialog, and -1 means
     * nothing is pending; static so that static unlock() can request command 11.
     */
    private static int pendingCommand;
    private int tickAccumulator;
    public Board dialog;
    private int dialogProgress;
    private boolean repaintNeeded;
    private boolean softKeysEnabled;
    private boolean retryAvailable;
    private boolean needsRefresh;
    public static int gameMode;
    private int defaultSpeed;
    private int speedIndex;
    private int timeLimit;
    private int modeTimer;
    /**
     * Scores stored by finish() in mode 2, indexed by speedIndex; setGameMode(2, …) zeroes all
     * four entries.
     */
    private int[] speedHistory = new int[4];
    private static int flagBits;
    private static String message;
    private static boolean pendingDialog;
    private static int pendingFlag;
    private static boolean dialogOpen;
    /**
     * One entry per achievement id, 1 meaning earned; markSlot sets an entry and isUnlocked reads
     * it, and ids 1 to 11 are used in this class.
     */
    private static byte[] unlockedFlags = new byte[13];
    private short selectedIndex;
    private int pressCount;
    public int successCount;
    public int clearCount;
    private int hitCount;
    /**
     * One byte per level (24 levels) for mode 1 and mode 2 respectively, set to 1 by finish() and
     * scanned there to award the whole-mode achievements.
     */
    private static byte[] starsMode1;
    private static byte[] starsMode2;
    /**
     * slotQueue holds achievement ids waiting to be announced, newest at index 0 and -1 for an
     * empty slot; markSlot pushes to the front and command 9 pops from the front.
     */
    private byte maxSlots = 16;
    private short[] slotQueue = new short[maxSlots];
    private String text;
    private long startTime;
    private int textTimer;
    private int animTimer;
    private boolean blinkOn;
    private boolean blinkOn2;
    private boolean textVisible;
    private int textX;
    private int textY;
    private Sprite pathGraphic;
    public Level levelMap;
    private Tower[] towers;
    private EnemyManager enemyManager;
    private Sprite[] buttons;
    /**
     * Parallel arrays for the live units, 15 entries each, with unitCount live entries packed at
     * the front; x, y and velocities are fixed point with 12 fractional bits, and unitFlags marks
     * units that markUnit has flagged.
     */
    private int[] unitX;
    private int[] unitY;
    private int[] unitDX;
    private int[] unitDY;
    private boolean[] unitFlags;
    private int unitCount;
    /**
     * Queue of shot types, 7 entries: a value of 0 or more is a tower kind, and -1, -2, -3, -4 and
     * -5 are special shots set by onAction. slotCursor indexes the shot about to be fired,
     * slotCursor + 1 the one shown on the cursor sprite, and slotIndex[u] names the entry unit u
     * was fired from.
     */
    private int[] slotTypes;
    private int[] slotIndex;
    private int slotCursor;
    private int spawnCooldown;
    private int cursorSprite;
    public int handSprite;
    private int sprite1;
    private int sprite2;
    private int sprite3;
    private int level;
    private static int score;
    private int background;
    private String levelName;
    private String statusText;
    /**
     * Sprite resources for the power-up icons. spriteEnabled covers only the first nine icons
     * (index 6 is off), and index 9 is created separately in loadState(4). levelThresholds gives
     * the lowest level at which each of the first nine icons appears.
     */
    private static final int[] spriteIds = {65628, 65629, 65630, 65631, 65632, 65633, -1, 65634, 65635, 65636};
    private static final boolean[] spriteEnabled = {true, true, true, true, true, true, false, true, true};
    private Sprite[] levelIcons;
    private static final int[] levelThresholds = {1, 3, 4, 7, 8, 10, 11, 14, 16};
    /**
     * Per-row chance out of 1000 that rollSpawn yields an icon; the row is kind / Board.columns,
     * so that quotient must stay below 4.
     */
    private static final int[] spawnRates = {30, 45, 60, 60};
    /**
     * Power-up timers and counters, cleared by resetSlots: stepA doubles unit displacement while
     * positive, stepB counts remaining triple launches, stepC is the millisecond window in which
     * -2 shots live, and stepD is the millisecond window (5000 when set) in which launches become
     * -3 shots.
     */
    private int stepA;
    private int stepB;
    private int stepC;
    private int stepD;
    private Font smallFont;
    private Font largeFont;
    private int pendingIcon;
    private int holdTimer;
    private int levelScore;
    public int killCount;
    private int maxKills;
    private int mistakes;
    private int elapsed;
    public static boolean showResult;

    /**
     * The star arrays are static but reallocated by every constructor call, and resetState must
     * run after that allocation because it loops over their lengths.
     */
    public GameScene(Font smallFont, Font largeFont) {
        this.smallFont = smallFont;
        this.largeFont = largeFont;
        starsMode1 = new byte[24];
        starsMode2 = new byte[24];
        resetState();
    }

    /**
     * Closes any open dialog before switching. Every mode selects the level, and mode 2 also
     * restarts the speed history at index 0.
     */
    public final void setGameMode(int mode, int level) {
        closeDialog();
        gameMode = mode;
        if (mode == 0) {
            setLevel(level);
            return;
        }
        if (gameMode == 1) {
            setLevel(level);
            return;
        }
        if (gameMode == 2) {
            setLevel(level);
            speedIndex = 0;
            for (int i = 0; i < speedHistory.length; i++) {
                speedHistory[i] = 0;
            }
        }
    }

    public final void initTimer() {
        defaultSpeed = 1;
        // 180 000 milliseconds, compared against modeTimer in mode 2; the intro dialog for command
        // 4 shows the matching figure 180.
        timeLimit = 180 * 1000;
    }

    public final void setLevel(int level) {
        this.level = level;
        Board.selectLevel(level);
    }

    public final int getLevel() {
        return level;
    }

    /**
     * Drops every unit by zeroing unitCount, without removeUnit, so the slot queue is not shifted.
     * It ends all power-up timers and turns any special (negative) slot from the cursor onward
     * back into the best tower type. Towers must already exist, because findBestSlot reads them.
     */
    private void resetSlots() {
        unitCount = 0;
        stepA = 0;
        stepB = 0;
        stepC = 0;
        if (slotTypes != null) {
            for (int i = slotCursor; i < slotTypes.length; i++) {
                if (slotTypes[i] < 0) {
                    slotTypes[i] = findBestSlot();
                }
            }
        }
        stepD = 0;
        if (towers != null) {
            for (int i = 0; i < towers.length; i++) {
                towers[i].reload();
            }
        }
    }

    /**
     * Loads the scene one stage per call; the caller must step through 0 to 8 in order, since
     * later stages read objects built earlier (levelMap from 4, towers from 5, buttons from 8).
     * Stage 1 does nothing.
     */
    public final void loadState(int stage) {
        if (stage == 0) {
            nearRange = 30 * MathUtil.scale() >> 12;
            farRange = 80 * MathUtil.scale() >> 12;
            margin = 10 * MathUtil.scale() >> 12;
            initialVelX = 0 * MathUtil.scale();
            initialVelY = -300 * MathUtil.scale();
            bounceX = 60 * MathUtil.scale();
            bounceY = -280 * MathUtil.scale();
            gravity = -1000 * MathUtil.scale();
            // Marks a dialog as open during loading so that unlock() calls made by stage 5 are
            // deferred and shown later by update() instead of overwriting the first command.
            dialogOpen = true;
            return;
        }
        if (stage != 1) {
            if (stage == 2) {
                enemyManager = new EnemyManager(this);
                pathGraphic = new Sprite(65603);
                return;
            }
            if (stage == 3) {
                EnemyManager.clearSpawns();
                Object placeholder = null;
                int[] ids;
                (ids = new int[4])[0] = 65604;
                ids[1] = 65605;
                ids[2] = 65606;
                ids[3] = 65607;
                int[] extra = {65608, 65609, 65610, 65611, 65612, 65613};
                int j = 0;
                // Later levels load more of the extra effect resources. For example level 0 gives
                // rowHeight 20 and level 23 gives 20 + 1840 / 24 = 96. If Tower.types.length were
                // 8, count1 would be 5 * 20 / 100 = 1 at level 0, so count2 = 3 and total = 7: the
                // four base ids plus extra[0..2]. count2 must not exceed the six entries in extra.
                int rowHeight = 20 + level * 80 / 24;
                int count1;
                int count2;
                int total = (count2 = (count1 = (Tower.types.length - 1 - 2) * rowHeight / 100) + 2) + 4;
                int[] merged = null;
                if (total > 0) {
                    merged = new int[total];
                    total = 0;
                }
                if (merged != null) {
                    int k = 0;
                    while (k < ids.length) {
                        merged[k] = ids[k];
                        k++;
                        total++;
                    }
                }
                int k = 0;
                while (k < count2) {
                    merged[total] = extra[k];
                    k++;
                    total++;
                }
                if (merged != null) {
                    EffectManager.getInstance().load(merged);
                    return;
                }
            } else {
                if (stage == 4) {
                    levelName = padNumber(level + 1, 2);
                    levelMap = new Level(enemyManager, level);
                    levelMap.setTitle(65537 + level);
                    background = levelMap.getBackground();
                    levelIcons = new Sprite[spriteIds.length];
                    for (int i = 0; i < levelIcons.length - 1; i++) {
                        if (spriteEnabled[i] && this.level >= levelThresholds[i]) {
                            levelIcons[i] = new Sprite(spriteIds[i]);
                        }
                    }
                    if (this.level >= levelThresholds[0]) {
                        levelIcons[9] = new Sprite(spriteIds[9]);
                    }
                    return;
                }
                if (stage == 5) {
                    int count = 0;
                    // Counts the playable cells to size the towers array, then creates a tower
                    // indexed by the cell's own index; in mode 0 outside bonus levels each tower
                    // gets the level's start point, otherwise -1 is passed for x.
                    for (int i = 0; i < levelMap.getCellCount(); i++) {
                        MapCell cell = levelMap.getCell(i);
                        Object placeholder = null;
                        if (cell.playable) {
                            count++;
                        }
                    }
                    towers = new Tower[count];
                    // A level is a bonus level when it falls in column 5 of its row on the board,
                    // for example level 5 when Board.columns is 6. Bonus levels start the status
                    // counter at 20 shots.
                    bonusMode = level % Board.columns == 5;
                    for (int i = 0; i < levelMap.getCellCount(); i++) {
                        MapCell cell = levelMap.getCell(i);
                        Object placeholder = null;
                        if (cell.playable) {
                            if (gameMode == 0) {
                                towers[i] = new Tower(i, nearRange, this, bonusMode ? -1 : levelMap.getX(), bonusMode ? -1 : levelMap.getY());
                            } else {
                                towers[i] = new Tower(i, nearRange, this, -1, levelMap.getY());
                            }
                        }
                    }
                    if (bonusMode) {
                        levelMap.setupBonus();
                        setStatusCode(20);
                    }
                    // First entry into each mode unlocks that mode's tutorial flag; the unlock is
                    // deferred because stage 0 set dialogOpen.
                    if (gameMode == 2 && !hasFlag(524288)) {
                        unlock(524288);
                    }
                    if (gameMode == 1 && !hasFlag(262144)) {
                        unlock(262144);
                    }
                    if (gameMode == 0 && !hasFlag(1048576)) {
                        unlock(1048576);
                        return;
                    }
                } else {
                    if (stage == 6) {
                        // Sprites for the launcher cursor, the hand and, from the level in
                        // levelThresholds[3] on, the two used by the -3 shot; sprite1, which draws
                        // flagged units, exists only when the enemy manager reports a wave.
                        cursorSprite = SpriteManager.getInstance().create(65670, levelMap.getCenterX(), levelMap.getCenterY());
                        SpriteManager.getInstance().register(cursorSprite);
                        if (level >= levelThresholds[3]) {
                            sprite2 = SpriteManager.getInstance().create(65671, levelMap.getCenterX(), levelMap.getCenterY());
                            SpriteManager.getInstance().register(sprite2);
                            sprite3 = SpriteManager.getInstance().create(65672, levelMap.getCenterX(), levelMap.getCenterY());
                            SpriteManager.getInstance().register(sprite3);
                        }
                        handSprite = SpriteManager.getInstance().create(65673, levelMap.getCenterX(), levelMap.getCenterY());
                        SpriteManager.getInstance().register(handSprite);
                        if (EnemyManager.peekWave() != -1) {
                            sprite1 = SpriteManager.getInstance().create(65674, 0, 0);
                            SpriteManager.getInstance().register(sprite1);
                        }
                        GameScene self = this;
                        // Unit arrays are allocated here before fillSlots, and fillSlots needs the
                        // towers from stage 5 because each slot is filled by findBestSlot.
                        unitX = new int[15];
                        self.unitY = new int[15];
                        self.unitCount = 0;
                        self.slotTypes = new int[7];
                        self.unitDX = new int[15];
                        self.unitDY = new int[15];
                        self.unitFlags = new boolean[15];
                        self.slotIndex = new int[15];
                        self.slotCursor = 0;
                        self.fillSlots();
                        resetSlots();
                        pendingIcon = -1;
                        return;
                    }
                    if (stage == 7) {
                        SpriteManager manager = SpriteManager.getInstance();
                        // Pairs of sprite resource id and count: 16 of the first and 8 of the
                        // second are created and registered, after which the manager is cleared.
                        int[] pairs = {65675, 16, 65676, 8};
                        for (int i = 0; i < pairs.length; i += 2) {
                            for (int j = 0; j < pairs[i + 1]; j++) {
                                manager.register(manager.create(pairs[i], 0, 0));
                            }
                        }
                        SpriteManager.getInstance().clear();
                        return;
                    }
                    if (stage == 8) {
                        // Button 0 sits at the top left, button 1 at the top right (its graphic
                        // differs on bonus levels), and mode 2 adds a third button for the timer.
                        buttons = new Sprite[gameMode == 2 ? 3 : 2];
                        buttons[0] = new Sprite(65677);
                        buttons[1] = new Sprite(bonusMode ? 65679 : 65678);
                        if (gameMode == 2) {
                            buttons[2] = new Sprite(65680);
                        }
                    }
                }
            }
        }
    }

    /**
     * -1 leaves the status text unchanged; any other code is shown as at least two digits, for
     * example 7 becomes "07".
     */
    private void setStatusCode(int code) {
        if (code == -1) {
            return;
        }
        statusText = padNumber(code, 2);
    }

    /**
     * Returns the type of the tower with the highest positive rank, keeping the first tower on
     * ties. If every rank is 0 or less, or there are no towers, it returns type 0.
     */
    private int findBestSlot() {
        int best = 0;
        int bestIndex = 0;
        for (int i = 0; i < towers.length; i++) {
            if (best < towers[i].getRank()) {
                best = towers[i].getRank();
                bestIndex = i;
            }
        }
        if (best > 0) {
            return towers[bestIndex].getType();
        }
        return 0;
    }

    /**
     * Removes unit index by shifting the later units down one place. Only when no remaining unit
     * came from the same slot is the slot itself removed: later slots move up, the last slot is
     * refilled with findBestSlot, the cursor steps back and higher slotIndex values drop by one.
     * For example, with the cursor at 3 and slot 1 freed, [a,b,c,d,...] becomes [a,c,d,...,best]
     * and the cursor becomes 2. The three units of a triple launch share one slot, so their slot
     * is removed only when the last of them goes.
     */
    private void removeUnit(int index) {
        int slot = slotIndex[index];
        index++;
        for (; index < unitCount; index++) {
            unitFlags[index - 1] = unitFlags[index];
            unitDX[index - 1] = unitDX[index];
            unitDY[index - 1] = unitDY[index];
            unitX[index - 1] = unitX[index];
            unitY[index - 1] = unitY[index];
            slotIndex[index - 1] = slotIndex[index];
        }
        unitCount--;
        int shared = 0;
        for (int i = 0; i < unitCount; i++) {
            if (slotIndex[i] == slot) {
                shared = 1;
                break;
            }
        }
        if (shared == 0) {
            for (int i = slot + 1; i < slotTypes.length; i++) {
                slotTypes[i - 1] = slotTypes[i];
            }
            slotTypes[slotTypes.length - 1] = findBestSlot();
            slotCursor--;
            for (int i = 0; i < unitCount; i++) {
                if (slotIndex[i] > slot) {
                    slotIndex[i]--;
                }
            }
        }
        if (unitCount < 0) {
            unitCount = 0;
        }
    }

    private void moveUnits(int dt) {
        // Walks units from the end so that removeUnit, which shifts later entries down, never
        // moves an unvisited unit into an index already passed.
        unitLoop:
        for (int u = unitCount - 1; u >= 0; u--) {
            int x = unitX[u];
            int y = unitY[u];
            // Velocity times the step in milliseconds, shifted by 10, so a speed of 1024 units per
            // tick moves 1 unit per millisecond; while stepA is positive the displacement is
            // doubled.
            int dx = unitDX[u] * dt >> 10;
            int dy = unitDY[u] * dt >> 10;
            int shift = 0;
            if (stepA > 0) {
                shift = 1;
            }
            unitX[u] += dx << shift;
            unitY[u] += dy << shift;
            int slotType;
            // wasNone records a -1 slot before the type is remapped. Special slots other than -3
            // use the range of tower kind 0, and -3 shots use the width of sprite3, converted to
            // fixed point.
            boolean wasNone = (slotType = slotTypes[slotIndex[u]]) == -1;
            int kind = slotType;
            if (slotType < 0 && kind != -3) {
                kind = 0;
            }
            int range = kind == -3 ? SpriteManager.getInstance().get(sprite3).getWidth() << 12 : Tower.rangeOf(kind);
            // steer receives the unit index. If unitCount changes during that call, the rest of
            // this unit's handling is skipped for this step.
            int countBefore = unitCount;
            enemyManager.steer(x, y, unitX[u], unitY[u], range, u);
            if (countBefore == unitCount) {
                int action;
                // A flagged unit always takes the -2 path, whatever its slot type.
                switch (action = unitFlags[u] ? -2 : slotType) {
                    case -5:
                    case -4:
                        {
                            // -1248 is the no-hit value from aim(). The first tower that reports a
                            // hit ends the search: a -4 shot places that tower's type on every
                            // tower at the unit's position and writes it into the slot after the
                            // cursor, and a -5 shot gives every tower the hit value as target. In
                            // both cases the unit is then removed below, because hit is no longer
                            // -1248.
                            int hit = -1248;
                            int t = 0;
                            while (t < towers.length) {
                                if ((hit = towers[t].aim(x, y, unitX[u], unitY[u], 0)) == -1248) {
                                    t++;
                                    continue;
                                }
                                if (action == -4) {
                                    int type = towers[t].getType();
                                    int px = unitX[u];
                                    int py = unitY[u];
                                    int pt = type;
                                    int pyy = py;
                                    int pxx = px;
                                    GameScene self = this;
                                    for (int i = 0; i < self.towers.length; i++) {
                                        self.towers[i].place(pxx, pyy, pt);
                                    }
                                    slotTypes[slotCursor + 1] = type;
                                } else {
                                    int hitType = hit;
                                    GameScene self = this;
                                    for (int i = 0; i < self.towers.length; i++) {
                                        self.towers[i].setTarget(hitType);
                                    }
                                }
                                break;
                            }
                            // A unit that missed survives while it is within the screen plus the
                            // range of kind 0 on every side, leaving an effect trail; a unit that
                            // hit or left that area is removed.
                            if (hit == -1248 && unitY[u] >= -Tower.rangeOf(0) && unitX[u] >= -Tower.rangeOf(0)
                                    && unitY[u] <= (Device.getHeight() << 12) + Tower.rangeOf(0) && unitX[u] <= (Device.getWidth() << 12) + Tower.rangeOf(0)) {
                                EffectManager.getInstance().spawn(unitX[u] >> 12, unitY[u] >> 12, 0, dt, 2);
                                continue;
                            }
                            removeUnit(u);
                            continue;
                        }
                    case -3:
                        {
                            // -3 shots exist only while the stepD window lasts. They live on while
                            // no tower's chase() reports contact and they stay within the extended
                            // screen bounds.
                            if (stepD <= 0) {
                                removeUnit(u);
                                continue;
                            }
                            boolean hitAny = false;
                            for (int t = 0; t < towers.length && !(hitAny = towers[t]
                                    .chase(unitDX[u], unitDY[u], x, y, unitX[u], unitY[u], SpriteManager.getInstance().get(sprite3).getWidth() << 12)); t++) {}
                            if (!hitAny && unitY[u] >= -Tower.rangeOf(0) && unitX[u] >= -Tower.rangeOf(0)
                                    && unitY[u] <= (Device.getHeight() << 12) + Tower.rangeOf(0) && unitX[u] <= (Device.getWidth() << 12) + Tower.rangeOf(0)) {
                                continue;
                            }
                            removeUnit(u);
                            continue;
                        }
                    case -2:
                        {
                            // Flagged units emit effect 4 every step and never expire by time,
                            // while unflagged -2 units end when the stepC window runs out. Each
                            // tower's route() may return a new velocity and position (in that
                            // order), which an unflagged unit adopts at once. Once every tower has
                            // been tried, the unit simply keeps moving.
                            if (unitFlags[u]) {
                                EffectManager.getInstance().spawn(unitX[u] >> 12, unitY[u] >> 12, 0, dt, 4);
                            } else if (stepC <= 0) {
                                removeUnit(u);
                                continue;
                            }
                            Object placeholder = null;
                            int t = 0;
                            while (true) {
                                if (t >= towers.length) {
                                    continue unitLoop;
                                }
                                int[] route = towers[t].route(unitDX[u], unitDY[u], x, y, unitX[u], unitY[u], Tower.rangeOf(0), unitFlags[u]);
                                if (unitY[u] < -Tower.rangeOf(0) || unitX[u] < -Tower.rangeOf(0) || unitY[u] > (Device.getHeight() << 12) + Tower.rangeOf(0)
                                        || unitX[u] > (Device.getWidth() << 12) + Tower.rangeOf(0)) {
                                    removeUnit(u);
                                    continue unitLoop;
                                }
                                if (route != null && !unitFlags[u]) {
                                    unitDX[u] = route[0];
                                    unitDY[u] = route[1];
                                    unitX[u] = route[2];
                                    unitY[u] = route[3];
                                    continue unitLoop;
                                }
                                t++;
                            }
                        }
                    case -1:
                        // A -1 shot fires as tower kind 0, and wasNone still tells fire() that it
                        // came from an empty slot.
                        action = 0;
                        break;
                    default:
                        break;
                }
                boolean hitAny = false;
                // The first tower whose fire() reports a hit stops the search, and that hit
                // consumes the unit; otherwise the unit stays only inside the extended screen
                // bounds for its own kind's range.
                for (int t = 0; t < towers.length && !(hitAny = towers[t].fire(x, y, unitX[u], unitY[u], action, wasNone)); t++) {}
                if (!hitAny && unitY[u] >= -Tower.rangeOf(action) && unitX[u] >= -Tower.rangeOf(action) && unitY[u] <= (Device.getHeight() << 12) + Tower.rangeOf(action)
                        && unitX[u] <= (Device.getWidth() << 12) + Tower.rangeOf(action)) {
                    EffectManager.getInstance().spawn(unitX[u] >> 12, unitY[u] >> 12, 0, dt, 2);
                } else {
                    removeUnit(u);
                }
            }
        }
    }

    /**
     * Leaves the current and next slots, which are already shown to the player, unchanged, and
     * replaces any later tower-type slot that no tower still accepts with the current best type;
     * special negative slots are kept.
     */
    public final void tickSlots() {
        int start = slotCursor + 2;
        int unused = 0;
        for (int i = start; i < slotTypes.length; i++) {
            if (slotTypes[i] >= 0) {
                boolean accepted = false;
                for (int t = 0; t < towers.length && !(accepted = towers[t].accepts(slotTypes[i])); t++) {}
                if (!accepted) {
                    slotTypes[i] = findBestSlot();
                }
            }
        }
    }

    /**
     * Overwrites every slot, special ones included, so it needs towers and slotTypes to exist.
     */
    public final void fillSlots() {
        for (int i = 0; i < slotTypes.length; i++) {
            slotTypes[i] = findBestSlot();
        }
    }

    public static void setCommand(int command) {
        pendingCommand = command;
    }

    /**
     * Returns 0 for a normal step and a code for the caller otherwise: 1 after key 9, and 2, 3 or
     * 4 when the dialog chain ends. A pending command is handled on its own and returns right
     * away, so no simulation runs in that call.
     */
    public final int update(int dt) {
        if (pendingCommand != -1) {
            GameScene self = this;
            int result = 0;
            switch (pendingCommand) {
                case 0:
                    self.closeDialog();
                    break;
                case 1:
                    {
                        String msg;
                        if (self.bonusMode) {
                            // On bonus levels the first intro shows one text and sets flag 0x10000
                            // directly, without an unlock dialog; later visits show the 20-shot
                            // message.
                            msg = hasFlag(65536) ? Device.format(Device.text(94), new String[]{Integer.toString(20)}) : Device.text(84);
                            flagBits |= 0x10000;
                        } else {
                            msg = Device.format(Device.text(93), new String[]{self.levelName});
                        }
                        self.showDialog(msg, 0);
                        break;
                    }
                case 2:
                    Device.flush();
                    self.showDialog(Device.text(95), 0);
                    showResult = true;
                    break;
                case 3:
                    Device.flush();
                    self.showDialog(Device.text(96), 0);
                    if (gameMode == 0) {
                        // Only mode 0 can offer a retry or open the next level; the next level is
                        // marked cleared when it is below 24 and Board.unlocked still holds 0 for
                        // it.
                        self.retryAvailable = Board.canRetry(self.level, self.getProgress());
                        if (self.level + 1 < 24 && Board.unlocked[self.level + 1] == 0) {
                            Board.markCleared(self.level + 1);
                        }
                    }
                    showResult = true;
                    break;
                case 4:
                    self.showDialog(Device.format(Device.text(103), new String[]{Integer.toString(180)}), 0);
                    Device.playTone(gameMode == 0 ? 65563 : 65564, -1);
                    break;
                case 5:
                    self.showDialog(Device.text(97), 0);
                    break;
                case 6:
                    {
                        // Converts the elapsed milliseconds to seconds in place and formats them
                        // as mm:ss. For example 125000 ms becomes 125 s, then "02:05". Minutes
                        // above 99 simply print in full.
                        self.elapsed /= 1000;
                        int minutes = self.elapsed / 60;
                        int seconds = self.elapsed % 60;
                        String mm = minutes > 9 ? Integer.toString(minutes) : new StringBuffer().append("0").append(minutes).toString();
                        String part = new StringBuffer().append(mm).append(":").toString();
                        String time = new StringBuffer().append(part)
                                .append(seconds > 9 ? Integer.toString(seconds)
                                : new StringBuffer().append("0").append(seconds).toString()).toString();
                        self.showDialog(Device.format(Device.text(101),
                                new String[]{Integer.toString(self.level + 1), Device.text(88), Integer.toString(self.killCount), Device.text(89),
                                Integer.toString(self.maxKills), Device.text(90), Integer.toString(self.mistakes), Device.text(92), time}), 2);
                        break;
                    }
                case 7:
                    self.showDialog(Device.format(Device.text(98), new String[]{Integer.toString(score)}), 0);
                    break;
                case 8:
                    {
                        self.showDialog(Device.format(Device.text(99), new String[]{" "}), 0);
                        boolean shown = false;
                        // Achievement 3 needs progress of 100 on this level. Achievement 4 needs
                        // every one of the 24 levels unlocked, and those in state 1 must also have
                        // progress of at least 100. showResult is true only if one of them was
                        // just earned.
                        if (!isUnlocked(3) && self.getProgress() > 99) {
                            self.markSlot(3);
                            shown = true;
                        }
                        if (!isUnlocked(4)) {
                            int all = 1;
                            for (int i = 0; i < 24; i++) {
                                if (Board.unlocked[i] == 0 || Board.unlocked[i] == 1 && Board.progress[i] < 100) {
                                    all = 0;
                                    break;
                                }
                            }
                            if (all != 0) {
                                self.markSlot(4);
                                shown = true;
                            }
                        }
                        showResult = shown;
                        break;
                    }
                case 9:
                    {
                        GameScene other = self;
                        // Pops the newest achievement id from the queue, shifting the rest forward
                        // and clearing the last slot. Its name text comes from codes[i] and its
                        // description from codes[13 + i], because the table holds 13 names
                        // followed by 13 descriptions. If the queue was empty, msg stays empty.
                        short first = self.slotQueue[0];
                        if (other.slotQueue[0] != -1) {
                            for (int i = 0; i < other.maxSlots - 1; i++) {
                                other.slotQueue[i] = other.slotQueue[i + 1];
                            }
                        }
                        other.slotQueue[other.maxSlots - 1] = -1;
                        GameScene other2 = self;
                        String msg = "";
                        int[] codes = {-2, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119,
                                120, 121, 122, 123, 124, 125, 126, 127, 128};
                        for (int i = 0; i < 13; i++) {
                            if (first == i) {
                                msg = Device.format(Device.text(102), new String[]{Device.text(145), Device.text(codes[i]), Device.text(codes[(codes.length >> 1) + i])});
                                other2.selectedIndex = (short) i;
                                break;
                            }
                        }
                        self.showDialog(msg, 3);
                        break;
                    }
                case 10:
                    self.showDialog(Device.text(100), 0);
                    break;
                case 11:
                    self.showDialog(message, 1);
                    showResult = true;
                    break;
                case 12:
                    self.showDialog("", 4);
                    break;
                default:
                    break;
            }
            // Every command records itself in lastCommand so that closing the dialog can choose
            // the next step; clearing the input drops keys pressed before the dialog opened.
            self.lastCommand = pendingCommand;
            pendingCommand = -1;
            self.clearKey();
            if (self.lastCommand == 0) {
                self.showCommand();
            }
            return 0;
        }
        if (needsRefresh) {
            showCommand();
            needsRefresh = false;
        }
        // A pending key is consumed even when it is not 9, so only a key 9 release leaves the
        // scene.
        if (pendingKey != -1) {
            int key = pendingKey;
            clearKey();
            if (key == 9) {
                return 1;
            }
        }
        // Waits for at least 16 ms of accumulated time, then advances by all of it but at most 333
        // ms and discards the rest. For example an accumulated 500 ms advances 333 ms and loses
        // 167.
        this.tickAccumulator += dt;
        if (this.tickAccumulator < 16) {
            return 0;
        }
        int step;
        if ((step = this.tickAccumulator) > 333) {
            step = 333;
        }
        this.tickAccumulator = 0;
        int ticks = step;
        GameScene self = this;
        // The spawn cooldown always counts down, but the power-up timers pause while a dialog is
        // open; units, effects, sprites and enemies keep moving either way.
        spawnCooldown -= ticks;
        if (self.dialog == null) {
            self.stepA -= ticks;
            self.stepC -= ticks;
            self.stepD -= ticks;
        }
        moveUnits(step);
        EffectManager.getInstance().tick(step);
        SpriteManager.getInstance().update(step);
        enemyManager.update(step);
        if (dialog == null) {
            elapsed += step;
            // Input bits 1 and 2, set while their keys are held, move the level map forward or
            // backward, with forward taking priority.
            if ((inputFlags & 1) != 0) {
                levelMap.forward(step);
            } else if ((inputFlags & 2) != 0) {
                levelMap.backward(step);
            }
            for (int i = 0; i < towers.length; i++) {
                towers[i].tick(step);
            }
            if (textVisible) {
                textTimer += step;
            }
            animTimer += step;
            if (gameMode == 2) {
                if (gameMode == 2) {
                    buttons[2].update(step);
                }
                modeTimer += step;
                // When the mode 2 time runs out, finish sets a command; the next update() opens
                // the result dialog, so this branch stops running after that.
                if (modeTimer > timeLimit) {
                    finish(true);
                }
            } else if (gameMode == 1) {
                idleTimer += step;
                if (idleTimer > frameLimit) {
                    idleTimer = 0;
                    for (int i = 0; i < towers.length; i++) {
                        int limit;
                        // Each tower's range becomes its power plus margin, but never more than
                        // farRange.
                        int raw = (limit = towers[i].getPower() + margin) > farRange ? farRange : limit;
                        towers[i].setRange(raw);
                    }
                }
            }
            if (bonusMode) {
                if (resetTimer > 0) {
                    resetTimer -= step;
                    if (resetTimer <= 0) {
                        finish(true);
                    }
                } else {
                    bonusTimer += step;
                    // After 20 bonus shots with no unit still flying, resetTimer starts at 1000
                    // ms, and when it reaches zero the level is won.
                    if (bonusCounter >= 20 && unitCount == 0) {
                        resetTimer = 1000;
                    }
                }
            }
            // Shows the one unlock that was deferred while a dialog was open; only the last flag
            // deferred that way is kept.
            if (pendingDialog) {
                pendingDialog = false;
                unlock(pendingFlag);
            }
        } else {
            int oldProgress = this.dialogProgress;
            // Grows the dialog box over 500 ms; input bit 16 jumps straight to full size. The
            // buttons are added once, on the step in which the box first reaches full size.
            this.dialogProgress += step;
            SoundPlayer.dirty = true;
            if ((inputFlags & 0x10) != 0) {
                this.dialogProgress = 500;
            }
            if (this.dialogProgress >= 500) {
                this.dialogProgress = 500;
                if (oldProgress < 500) {
                    showCommand();
                }
                int[] reply;
                // A reply whose first value is 0 closes the dialog and picks the next step from
                // the command that opened it. After 1 or 4 comes the map preview (12), and 11 or
                // 12 closes everything (0). A win (3) leads to the stats (6), and a loss (2) leads
                // to the retry prompt (5) in mode 0 and to the stats otherwise. After the stats,
                // pending achievements (9) come before the result of the level, and the last level
                // (23) adds the final dialog (10) before returning 2.
                if ((reply = dialog.update(step)) != null && reply[0] == 0) {
                    if (lastCommand != 1 && lastCommand != 4) {
                        if (lastCommand != 12 && lastCommand != 11) {
                            if (lastCommand == 3) {
                                pendingCommand = 6;
                            } else if (lastCommand == 2) {
                                if (gameMode == 0) {
                                    pendingCommand = 5;
                                } else {
                                    pendingCommand = 6;
                                }
                            } else if (lastCommand == 6) {
                                if (gameMode == 1) {
                                    if (bonusMode) {
                                        return 2;
                                    }
                                    return 4;
                                }
                                if (gameMode == 0) {
                                    if (retryAvailable) {
                                        pendingCommand = 8;
                                    } else if (hasQueue()) {
                                        pendingCommand = 9;
                                    } else {
                                        if (level != 23) {
                                            return 2;
                                        }
                                        pendingCommand = 10;
                                    }
                                } else {
                                    if (bonusMode) {
                                        return 2;
                                    }
                                    if (hasQueue()) {
                                        pendingCommand = 9;
                                    } else if (speedIndex == defaultSpeed) {
                                        pendingCommand = 5;
                                    } else {
                                        reset();
                                    }
                                }
                            } else if (lastCommand == 8) {
                                if (hasQueue()) {
                                    pendingCommand = 9;
                                } else {
                                    if (level != 23) {
                                        return 2;
                                    }
                                    pendingCommand = 10;
                                }
                            } else {
                                if (lastCommand == 10) {
                                    return 2;
                                }
                                if (lastCommand == 7) {
                                    if (hasQueue()) {
                                        pendingCommand = 9;
                                    } else {
                                        pendingCommand = 5;
                                    }
                                } else if (lastCommand == 9) {
                                    if (hasQueue()) {
                                        pendingCommand = 9;
                                    } else if (gameMode == 0) {
                                        if (level != 23) {
                                            return 2;
                                        }
                                        pendingCommand = 10;
                                    } else {
                                        pendingCommand = 5;
                                    }
                                } else if (lastCommand == 5) {
                                    // On the retry prompt only the second value 2 restarts the
                                    // same level and mode; any other answer returns 3 to the
                                    // caller.
                                    if (reply[1] != 2) {
                                        return 3;
                                    }
                                    GameScene other = this;
                                    Device.playTone(gameMode == 0 ? 65563 : 65564, -1);
                                    other.setGameMode(gameMode, other.level);
                                    other.reset();
                                }
                            }
                        } else {
                            pendingCommand = 0;
                        }
                    } else {
                        pendingCommand = 12;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Clears to the level background, then draws the playfield whenever no dialog is open or a
     * redraw was requested, then the dialog, the flashing message and the HUD on top.
     */
    public final void paint(Graphics graphics) {
        int screenW = Device.getWidth();
        int screenH = Device.getHeight();
        Painter painter;
        (painter = Device.getPainter()).setColor(background);
        painter.fillRect(0, 0, screenW, screenH);
        if (this.repaintNeeded || this.dialog == null) {
            levelMap.render();
            EffectManager.getInstance().render();
            for (int i = 0; i < towers.length; i++) {
                towers[i].draw();
            }
            SpriteManager.getInstance().render();
            // While the stepD window is open, sprite3 is placed at each unit and sprite2 at the
            // launcher, instead of drawing individual shots.
            if (stepD > 0) {
                GameScene self = this;
                for (int i = 0; i < self.unitCount; i++) {
                    int px = self.unitX[i];
                    int py = 0;
                    int cx = px >> 12;
                    int cy = self.unitY[i] >> 12;
                    SpriteManager.getInstance().get(self.sprite3).setPosition(cx, cy);
                }
                SpriteManager.getInstance().get(self.sprite2).setPosition(self.levelMap.getCenterX(), self.levelMap.getCenterY());
            } else {
                GameScene self = this;
                Device.getPainter();
                // After the cooldown, the shot about to be fired is drawn at the launcher, three
                // copies when a triple launch is pending. Special slots use the icons of the
                // power-ups that create them (9, 7, 5, 2), and -3 draws nothing.
                if (self.spawnCooldown <= 0) {
                    int rows = self.stepB > 0 ? 3 : 1;
                    int col = 0;
                    int row = 0;
                    for (int i = rows - 1; i >= 0; i--) {
                        int x = self.levelMap.getCenterX() + spreadOffsets[i];
                        int y = self.levelMap.getCenterY() - SpriteManager.getInstance().get(self.cursorSprite).getPivotY();
                        int t;
                        if ((t = self.slotTypes[self.slotCursor]) == -1) {
                            self.setButton(9, x, y, false);
                        } else if (t == -2) {
                            self.setButton(7, x, y, false);
                        } else if (t == -4) {
                            self.setButton(5, x, y, false);
                        } else if (t == -5) {
                            self.setButton(2, x, y, false);
                        } else if (t != -3) {
                            Tower.drawKind(t, x, y);
                        }
                    }
                }
                int n = self.unitCount;
                int drawnCount = 0;
                for (int i = n - 1; i >= 0; i--) {
                    int type = self.slotTypes[self.slotIndex[i]];
                    int ux = self.unitX[i];
                    int uy = 0;
                    int cx = ux >> 12;
                    int cy = self.unitY[i] >> 12;
                    if (self.unitFlags[i]) {
                        SpriteManager.getInstance().get(self.sprite1).setPosition(cx, cy);
                    } else if (type == -1) {
                        self.setButton(9, cx, cy, false);
                    } else if (type == -2) {
                        self.setButton(7, cx, cy, false);
                    } else if (type == -4) {
                        self.setButton(5, cx, cy, false);
                    } else if (type == -5) {
                        self.setButton(2, cx, cy, false);
                    } else if (type != -3) {
                        Tower.drawKind(type, cx, cy);
                    }
                }
                SpriteManager.getInstance().get(self.cursorSprite).setFrame(0);
                SpriteManager.getInstance().get(self.cursorSprite).setPosition(self.levelMap.getCenterX(), self.levelMap.getCenterY());
                int frame;
                // The cursor frame shows the next shot: -1 uses frame 16, -2 frame 17, -4 frame
                // 13, -5 frame 8, and tower kind k uses frame k + 1.
                if ((frame = self.slotTypes[self.slotCursor + 1]) == -1) {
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
                SpriteManager.getInstance().get(self.cursorSprite).setFrame(frame);
                SpriteManager.getInstance().get(self.cursorSprite).setPosition(self.levelMap.getCenterX(), self.levelMap.getCenterY());
            }
        }
        if (this.dialog != null) {
            // The box grows from the centre in proportion to dialogProgress. For example, text 200
            // wide at progress 250 gives a box 100 wide, starting 50 pixels left of centre.
            int w = this.dialog.getTextWidth() * dialogProgress / 500;
            int h = this.dialog.getTextHeight() * dialogProgress / 500;
            int x = screenW - w >> 1;
            int y = screenH - h >> 1;
            int boxH = h;
            int boxW = w;
            int boxY = y;
            int boxX = x;
            GameScene self = this;
            Painter painter2 = Device.getPainter();
            int ready;
            // With the path graphic, frame 0 draws the first row, frame 3 is repeated through the
            // middle (the last piece clipped to fit), and frame 6 draws the last row, each using
            // frames f, f+1 and f+2 for the left, middle and right pieces. Nothing is drawn until
            // the box is at least two edges wide and tall. Without the graphic, a plain outlined
            // rectangle is drawn.
            if (self.pathGraphic != null) {
                self.pathGraphic.setFrame(6);
                int topEdge = self.pathGraphic.getEdgeY();
                self.pathGraphic.setFrame(0);
                int bottomEdge = self.pathGraphic.getEdgeY();
                if (boxW >= self.pathGraphic.getEdgeX() << 1 && boxH >= bottomEdge << 1) {
                    self.drawPath(painter2, 0, boxX, boxY, boxW, self.pathGraphic.getEdgeY());
                    int midH = boxH - bottomEdge - topEdge;
                    int midY = boxY + bottomEdge;
                    self.pathGraphic.setFrame(3);
                    int stepH = self.pathGraphic.getEdgeY();
                    for (int off = 0; off < midH; off += stepH) {
                        self.drawPath(painter2, 3, boxX, midY + off, boxW, off + stepH > midH ? midH - off : stepH);
                    }
                    self.drawPath(painter2, 6, boxX, boxY + (midH + bottomEdge), boxW, topEdge);
                    painter2.setClip(0, 0, Device.getWidth(), Device.getHeight());
                    ready = 1;
                } else {
                    ready = 0;
                }
            } else {
                painter2.setColor(0);
                painter2.drawRect(boxX - 1, boxY - 1, boxW + 1, boxH + 1);
                painter2.setColor(self.background);
                painter2.fillRect(boxX, boxY, boxW, boxH);
                ready = 1;
            }
            int pad = 0;
            if (ready != 0 && lastCommand == 12) {
                // The map preview for command 12: the box is inset by 1/16 of the screen width,
                // the bounds of all cell points are found, and one integer divisor (the larger of
                // the two span/size ratios) is used for both axes.
                int inset = Device.getWidth() >> 4;
                if (w > inset << 1 && h > inset << 1) {
                    int innerH = h - (inset << 1);
                    int innerW = w - (inset << 1);
                    int innerY = y + inset;
                    int innerX = x + inset;
                    GameScene other = this;
                    if (levelMap != null) {
                        int minX = Integer.MAX_VALUE;
                        int minY = Integer.MAX_VALUE;
                        int maxX = Integer.MIN_VALUE;
                        int maxY = Integer.MIN_VALUE;
                        for (int i = 0; i < other.levelMap.getCellCount(); i++) {
                            MapCell cell = other.levelMap.getCell(i);
                            Object placeholder = null;
                            int[] xs = cell.xs;
                            int[] ys = other.levelMap.getCell(i).ys;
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
                        int scaleA = spanX / innerW;
                        int scaleB = spanY / innerH;
                        // Centres the map on the axis that does not fill the box. For example,
                        // spanX 400000 over 100 gives 4000 and spanY 200000 over 100 gives 2000;
                        // the divisor becomes 4000 and y moves down (100 - 202048 / 4000) / 2 =
                        // 25.
                        if (scaleA > scaleB) {
                            scaleB = scaleA;
                            innerY += innerH - (spanY + 2048) / scaleB >> 1;
                        } else {
                            innerX += innerW - (spanX + 2048) / scaleB >> 1;
                        }
                        Device.getPainter();
                        int pointSprite = 4;
                        for (int i = 0; i < other.levelMap.getCellCount(); i++) {
                            MapCell cell = other.levelMap.getCell(i);
                            Object placeholder = null;
                            int[] xs = cell.xs;
                            int[] ys = other.levelMap.getCell(i).ys;
                            // Plots every 32nd point of each cell; the very first point uses
                            // effect 4 and all others use effect 6.
                            for (int j = 0; j < xs.length; j += 32) {
                                int px = (xs[j] - minX + 2048) / scaleB + innerX;
                                int py = (ys[j] - minY + 2048) / scaleB + innerY;
                                EffectManager.getInstance().emit(px, py, pointSprite);
                                pointSprite = 6;
                            }
                        }
                    }
                }
            }
            // Text and icons appear only once the box is full size. Command 9 shows the announced
            // achievement's icon, and command 8 draws the hand widget under the text.
            if (dialogProgress == 500) {
                this.dialog.draw(graphics, x, y);
                if (lastCommand == 9) {
                    Board.icons[selectedIndex].setPosition(x + (Board.icons[selectedIndex].getWidth() >> 2), y);
                } else if (lastCommand == 8) {
                    int iconX = 0;
                    int iconY = y + h - (largeFont.getHeight() >> 2);
                    int iconW = 0;
                    if (Board.pointer != null) {
                        iconW = 3 * Board.pointer.getWidth() >> 2;
                        iconX = screenW - iconW * 5 + (Board.pointer.getWidth() >> 1) >> 1;
                    } else {
                        iconY -= largeFont.getHeight() >> 1;
                    }
                    Board.drawHand(painter.getGraphics(), iconX, iconY, iconW, level);
                }
            }
        }
        // The message blinks every 250 ms and disappears 2000 ms after showMessage set it.
        if (textVisible) {
            if (blinkOn) {
                smallFont.drawString(graphics, text, textX, textY, 17);
            }
            if (textTimer > 250) {
                blinkOn = !blinkOn;
                textTimer = 0;
            }
            textVisible = System.currentTimeMillis() - startTime > 2000L ? false : textVisible;
        }
        Painter painter3 = painter;
        GameScene self = this;
        // Score is padded to five digits and drawn at the left, and the status text is drawn at
        // the right, inset by a quarter of its own width.
        String scoreText = padNumber(score, 5);
        int scoreW = self.smallFont.stringWidth(self.statusText);
        buttons[0].setPosition(0, 0);
        buttons[1].setPosition(Device.getWidth() - buttons[1].getWidth(), 0);
        if (gameMode == 2 && self.dialog == null) {
            int bx = (Device.getWidth() >> 6) + (buttons[2].getWidth() >> 1);
            int by = (63 * Device.getHeight() >> 6) - (buttons[2].getHeight() >> 1) - Device.getLineHeight();
            buttons[2].setPosition(bx, by);
        }
        int sx = buttons[0].getWidth() >> 2;
        int sy = buttons[1].getHeight() - self.smallFont.getHeight() >> 1;
        self.smallFont.drawString(painter3.getGraphics(), scoreText, sx, sy, 20);
        int tx = Device.getWidth() - scoreW - (scoreW >> 2);
        self.smallFont.drawString(painter3.getGraphics(), self.statusText, tx, sy, 20);
        GameScene other = self;
        // The icon of the last power-up used blinks every 150 ms while its effect is still active:
        // any running timer, a tower blocked or charged, or a special shot still loaded at the
        // cursor.
        if ((other.pendingIcon != -1 && (other.stepB > 0 || other.stepA > 0 || other.stepD > 0 || other.slotTypes[other.slotCursor] == -2 && other.stepC > 0
                || other.towers[0].isBlocked() || other.towers[0].isCharged() || other.slotTypes[other.slotCursor] == -1 || other.slotTypes[other.slotCursor] == -4
                || other.slotTypes[other.slotCursor] == -5) ? 1 : 0) != 0) {
            if (self.animTimer > 150) {
                self.blinkOn2 = !self.blinkOn2;
                self.animTimer = 0;
            }
            if (self.blinkOn2) {
                int px = (Device.getWidth() - other.buttons[1].getWidth() - other.buttons[0].getWidth() >> 1) + other.buttons[0].getWidth();
                int py;
                // The icon is centred between the two top buttons; if half its height would reach
                // above the top of the screen, it is drawn lower, at three fifths of its height.
                int pyy = (py = sy + (other.buttons[1].getHeight() >> 1)) - (other.levelIcons[other.pendingIcon].getEdgeY() >> 1) < 0 ? 3 * other.levelIcons[other.pendingIcon].getEdgeY() / 5 : py;
                self.setButton(self.pendingIcon, px, pyy, false);
            }
        }
    }

    /**
     * Uses frame 0 for on and frame 1 for off on one of the level icons; the icon must have been
     * created in loadState(4) for that index.
     */
    public final void setButton(int index, int x, int y, boolean on) {
        Sprite button;
        (button = levelIcons[index]).setFrame(on ? 0 : 1);
        button.setPosition(x, y);
    }

    /**
     * Returns -1 unless kind is at least levelThresholds[0] and a draw of up to 1000 falls below
     * the row's chance. It then picks a random existing icon among those whose threshold is at
     * most kind. For example kind 7 gives upper = 3, so icons 0 to 3, whichever exist. The pick
     * loop ends only because the check above found at least one icon.
     */
    public final int rollSpawn(int kind) {
        int chance = spawnRates[kind / Board.columns];
        if (kind >= levelThresholds[0] && MathUtil.random(1000) < chance) {
            int upper;
            for (upper = levelThresholds.length - 1; upper >= 0 && kind < levelThresholds[upper]; upper--) {}
            int any = 0;
            for (int i = 0; i <= upper; i++) {
                if (levelIcons[i] != null) {
                    any = 1;
                }
            }
            if (any == 0) {
                return -1;
            }
            int pick;
            do {
                pick = MathUtil.random(upper + 1);
            } while (levelIcons[pick] == null);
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
     * Bonus levels count as complete with any score. Otherwise the target scales the level's
     * points by their ratio to the average of the row's first columns - 1 levels. For example,
     * points 20 and average 10 give rate 8192, target (200 * 8192 >> 12) + 1 = 401, and a score of
     * 200 gives 49 percent. Scores above the target return 100.
     */
    private int getProgress() {
        if (bonusMode && score > 0) {
            return 100;
        }
        int sum = 0;
        int first = level / Board.columns * Board.columns;
        for (int i = 0; i < Board.columns - 1; i++) {
            sum += Level.points[first + i];
        }
        int avg = sum / (Board.columns - 1);
        int rate = (Level.points[level] << 12) / avg;
        int base = Level.points[level] * 10;
        int unused = 0;
        int needed = (base * rate >> 12) + 1;
        int pct = score * 100 / needed;
        if (score > needed) {
            return 100;
        }
        return pct;
    }

    /**
     * Pads with leading zeros to the given number of digits. For example padNumber(5, 2): width
     * 100 and i = 94 / 10 = 9 >= 5, so one zero is added, giving "05". padNumber(500, 5) adds two
     * zeros, giving "00500". Zero or negative values get digits - 1 zeros, for example "00" for 0.
     */
    private static String padNumber(int value, int digits) {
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
            for (int i = 1; i < digits; i++) {
                result = new StringBuffer().append(result).append("0").toString();
            }
        }
        return new StringBuffer().append(result).append(Integer.toString(value)).toString();
    }

    /**
     * Applies power-up icon action. Each case first ends all running effects and units through
     * resetSlots, then loads its special shots or tower effect, shows its message and records the
     * icon for the HUD blink. The first use of each power-up raises its tutorial flag. Icons 6 and
     * 9 have no effect.
     */
    public final void onAction(int action, int[] args) {
        switch (action) {
            case 0:
                {
                    Device.flush();
                    showText(66);
                    GameScene self = this;
                    resetSlots();
                    int start;
                    // The next three slots, cut off at the end of the queue, become -1 shots.
                    for (int i = start = self.slotCursor; i < start + 3 && i < self.slotTypes.length; i++) {
                        self.slotTypes[i] = -1;
                    }
                    pendingIcon = action;
                    if (!hasFlag(2)) {
                        unlock(2);
                        return;
                    }
                    break;
                }
            case 1:
                {
                    Device.flush();
                    GameScene self = this;
                    resetSlots();
                    for (int i = 0; i < self.towers.length; i++) {
                        self.towers[i].stop();
                    }
                    showText(62);
                    pendingIcon = action;
                    if (!hasFlag(32)) {
                        unlock(32);
                        return;
                    }
                    break;
                }
            case 2:
                {
                    Device.flush();
                    GameScene self = this;
                    resetSlots();
                    self.slotTypes[self.slotCursor] = -5;
                    pendingIcon = action;
                    showText(59);
                    if (!hasFlag(8)) {
                        unlock(8);
                        return;
                    }
                    break;
                }
            case 3:
                {
                    Device.flush();
                    GameScene self = this;
                    resetSlots();
                    // Opens the 5000 ms window in which onKey turns every launch into a single -3
                    // shot.
                    self.stepD = 5000;
                    GameScene other = this;
                    for (int i = slotCursor; other.slotTypes[i] < 0; i++) {
                        other.slotTypes[i] = other.findBestSlot();
                    }
                    showText(61);
                    pendingIcon = action;
                    if (!hasFlag(1)) {
                        unlock(1);
                        return;
                    }
                    break;
                }
            case 4:
                {
                    Device.flush();
                    GameScene self = this;
                    resetSlots();
                    // Three launches with three units each; onKey decrements stepB on every
                    // launch.
                    self.stepB = 3;
                    int start;
                    for (int i = start = self.slotCursor; i < start + 3 && i < self.slotTypes.length; i++) {
                        self.slotTypes[i] = -1;
                    }
                    showText(60);
                    pendingIcon = action;
                    if (!hasFlag(16)) {
                        unlock(16);
                        return;
                    }
                    break;
                }
            case 5:
                {
                    Device.flush();
                    GameScene self = this;
                    resetSlots();
                    int start = self.slotCursor;
                    self.slotTypes[start] = -4;
                    pendingIcon = action;
                    showText(63);
                    if (!hasFlag(64)) {
                        unlock(64);
                        return;
                    }
                    break;
                }
            case 6:
                return;
            case 7:
                {
                    Device.flush();
                    GameScene self = this;
                    resetSlots();
                    int start = self.slotCursor;
                    // Three -2 shots; the first one fired starts their 10 s lifetime in onKey.
                    for (int i = 0; i < 3 && i + start < self.slotTypes.length; i++) {
                        self.slotTypes[start + i] = -2;
                    }
                    showText(65);
                    pendingIcon = action;
                    if (!hasFlag(256)) {
                        unlock(256);
                        return;
                    }
                    break;
                }
            case 8:
                {
                    Device.flush();
                    GameScene self = this;
                    resetSlots();
                    for (int i = 0; i < self.towers.length; i++) {
                        self.towers[i].charge();
                    }
                    showText(58);
                    pendingIcon = action;
                    if (!hasFlag(4)) {
                        unlock(4);
                    }
                    break;
                }
            case 9:
                return;
            default:
                break;
        }
    }

    /**
     * Flagged units are drawn with sprite1 and follow the -2 path in moveUnits; the 30th flag in a
     * session earns achievement 7.
     */
    public final void markUnit(int index) {
        unitFlags[index] = true;
        Device.flush();
        hitCount++;
        if (hitCount == 30 && !isUnlocked(7)) {
            markSlot(7);
        }
    }

    public final void notifyTowers(int x, int y) {
        for (int i = 0; i < towers.length; i++) {
            towers[i].notifyUnit(x, y);
        }
        Device.flush();
    }

    /**
     * A lost unit is worth 500 points and is removed at once, which shifts the indices of later
     * units.
     */
    public final void onUnitLost(int index) {
        addScore(500);
        removeUnit(index);
    }

    /**
     * Does nothing if any tower covers the cell. Otherwise the cell's phase advances cyclically,
     * for example phase 2 of 3 frames becomes 0, every tower is rearmed, and the unit is used up.
     */
    public final void upgradeTower(int index, int unitIndex) {
        MapCell cell = levelMap.getCell(index);
        GameScene self = this;
        int i = 0;
        int blocked;
        while (true) {
            if (i >= self.towers.length) {
                blocked = 0;
                break;
            }
            if (self.towers[i].covers(cell)) {
                blocked = 1;
                break;
            }
            i++;
        }
        if (blocked != 0) {
            return;
        }
        int frames = levelMap.getCell(index).frames;
        int phase = levelMap.getCell(index).phase;
        phase++;
        int next = phase % frames;
        levelMap.getCell(index).setPhase(next);
        for (int t = 0; t < towers.length; t++) {
            towers[t].rearm();
        }
        removeUnit(unitIndex);
        Device.flush();
    }

    /**
     * Reflects the unit's velocity off the path segment from point index to the next point. The
     * normal (dy, -dx) of that segment is flipped when it points along the velocity, so it always
     * faces the unit. long arithmetic keeps the products of fixed-point values from overflowing
     * int.
     */
    public final void steerUnit(int index, int unitIndex) {
        int x0 = enemyManager.getXs()[index];
        int y0 = enemyManager.getYs()[index];
        int x1 = enemyManager.getXs()[enemyManager.nextIndex(index)];
        long dy = enemyManager.getYs()[enemyManager.nextIndex(index)] - y0;
        long dx = -(x1 - x0);
        if (unitDX[unitIndex] * dy + unitDY[unitIndex] * dx > 0L) {
            dy = -dy;
            dx = -dx;
        }
        int[] dir = MathUtil.reflect(unitDX[unitIndex], unitDY[unitIndex], dy, dx);
        unitDX[unitIndex] = dir[0];
        unitDY[unitIndex] = dir[1];
    }

    public final void setPosition(int x, int y, int index) {
        unitX[index] = x;
        unitY[index] = y;
    }

    private void showText(int id) {
        showMessage(Device.text(id));
    }

    /**
     * Centres the message horizontally just below the top buttons, so buttons must exist
     * (loadState(8)); the small-font height assigned first is replaced by the button height.
     */
    public final void showMessage(String text) {
        this.text = text;
        startTime = System.currentTimeMillis();
        textTimer = 0;
        blinkOn = true;
        textVisible = true;
        textX = Device.getWidth() >> 1;
        textY = smallFont.getHeight();
        textY = buttons[1].getHeight();
    }

    /**
     * Keeps the largest value for the stats dialog. Values above 3 trigger an effect at the
     * message row, and a value of exactly 5 earns achievement 2.
     */
    public final void onKill(int value) {
        maxKills = maxKills < value ? value : maxKills;
        showMessage(new StringBuffer().append(Device.text(68)).append(value).toString());
        Device.flush();
        if (value > 3) {
            EffectManager.getInstance().play(textY);
        }
        if (!isUnlocked(2) && value == 5) {
            markSlot(2);
        }
    }

    private void showDialog(String msg, int kind) {
        closeDialog();
        dialogOpen = true;
        dialogProgress = 0;
        this.dialog = new Board();
        this.dialog.init(largeFont, largeFont, largeFont);
        this.dialog.addLine(1, 1, 3);
        this.dialog.setStyle(2);
        this.dialog.addText(0, 1, msg, (Sprite) null, 0);
        // Box widths per dialog kind: 80% of the screen for kinds 0, 3 and 4, and 90% for kinds 1
        // and 2.
        int[] widths = {(Device.getWidth() << 3) / 10, Device.getWidth() * 9 / 10, Device.getWidth() * 9 / 10, (Device.getWidth() << 3) / 10, (Device.getWidth() << 3) / 10};
        int rawH = this.dialog.layout(widths[kind], Device.getHeight() - (Device.getLineHeight() << 1));
        largeFont.getHeight();
        int pos = 0;
        int maxH = Device.getHeight() - (Device.getLineHeight() << 1);
        pathGraphic.setFrame(0);
        int edge = pathGraphic.getEdgeY() << 1;
        if (kind == 4) {
            edge = Device.getHeight() - (Device.getLineHeight() << 1);
        } else {
            rawH += edge >> 1;
        }
        int capH;
        int h = (capH = rawH > maxH ? maxH : rawH) < edge ? edge : capH;
        this.dialog.setPosition(widths[kind], h);
        SoundPlayer.player.stop();
    }

    /**
     * Clearing dialogOpen lets unlock() show its dialogs immediately again.
     */
    private void closeDialog() {
        if (dialog != null) {
            dialog.close();
            dialog = null;
            dialogOpen = false;
        }
    }

    /**
     * Uses frame f for the left corner, frame f+2 for the right one and frame f+1 repeated across
     * the inner width, which is clipped so the last tile does not overrun. The clip stays set, so
     * callers restore it afterwards.
     */
    private void drawPath(Painter painter, int frame, int x, int y, int w, int h) {
        pathGraphic.setFrame(frame);
        int edgeX = pathGraphic.getEdgeX();
        int innerW = w - (pathGraphic.getEdgeX() << 1);
        painter.setClip(x, y, w, h);
        pathGraphic.setPosition(x, y);
        pathGraphic.setFrame(frame + 2);
        pathGraphic.setPosition(x + w, y);
        int cornerX = x + edgeX;
        pathGraphic.setFrame(frame + 1);
        int midW = pathGraphic.getEdgeX();
        painter.setClip(cornerX, y, innerW, h);
        for (int i = 0; i < innerW; i += midW) {
            pathGraphic.setPosition(cornerX + i, y);
        }
    }

    public final void onKey(int key, int action) {
        // A full-size dialog takes all keys; only a key 9 release also reaches update(), which
        // then returns 1.
        if (dialog != null && dialogProgress == 500) {
            dialog.pressKey(key, action);
            if (action == 3 && key == 9) {
                pendingKey = key;
            }
            return;
        }
        // Action 0 is a press and 1 a release, setting and clearing the held-key bits that
        // update() reads; action 3 records the key for update().
        if (action != 0 && action != 1) {
            if (action == 3) {
                pendingKey = key;
            }
        } else {
            int code = Device.keyAction(key);
            int flag = 0;
            switch (code) {
                case 50:
                    flag = 4;
                    break;
                case 52:
                    flag = 1;
                    break;
                case 53:
                    flag = 16;
                    break;
                case 54:
                    flag = 2;
                    break;
                case 56:
                    flag = 8;
                    break;
                default:
                    break;
            }
            if (action == 0) {
                inputFlags |= flag;
            } else {
                inputFlags &= ~flag;
            }
        }
        // Shortcut keys for testing: a win with no score first gets a score of twice the target
        // base, so progress reaches 100.
        if (softKeysEnabled && action == 0) {
            if (Device.keyAction(key) == 35) {
                finish(false);
            }
            if (Device.keyAction(key) == 42) {
                if (score <= 0) {
                    score = Level.points[level] * 10 << 1;
                }
                finish(true);
            }
        }
        // These keys swap the current shot with the next one.
        if (action == 0 && (Device.keyAction(key) == 50 || Device.keyAction(key) == 56)) {
            GameScene self = this;
            int temp = slotTypes[self.slotCursor];
            self.slotTypes[self.slotCursor] = self.slotTypes[self.slotCursor + 1];
            self.slotTypes[self.slotCursor + 1] = temp;
            return;
        }
        if (action == 0 && Device.keyAction(key) == 53) {
            GameScene self = this;
            // A launch needs no dialog, an unfinished bonus allowance of 20 shots, every tower
            // idle and the 400 ms cooldown expired. Each launch counts as a mistake for the stats.
            if (dialog == null && (!self.bonusMode || 20 != self.bonusCounter)) {
                for (int i = 0; i < self.towers.length; i++) {
                    if (!self.towers[i].isIdle()) {
                        return;
                    }
                }
                if (self.spawnCooldown <= 0) {
                    self.mistakes++;
                    self.spawnCooldown = 400;
                    if (self.bonusMode) {
                        self.bonusCounter++;
                        self.setStatusCode(20 - self.bonusCounter);
                    }
                    // Fills one or three units from the launcher position (minus the cursor pivot)
                    // in fixed point, all tied to the current slot. The arrays hold 15 entries and
                    // nothing here checks that limit.
                    int count = self.stepB > 0 ? 3 : 1;
                    self.stepB--;
                    for (int i = 0; i < count; i++) {
                        self.unitDX[self.unitCount + i] = offsetsX[i];
                        self.unitDY[self.unitCount + i] = offsetsY[i];
                        self.unitX[self.unitCount + i] = self.levelMap.getCenterX() + spreadOffsets[i] << 12;
                        self.unitY[self.unitCount + i] = self.levelMap.getCenterY() << 12;
                        self.unitY[self.unitCount + i] -= SpriteManager.getInstance().get(self.cursorSprite).getPivotY() << 12;
                        self.unitFlags[self.unitCount + i] = false;
                        self.slotIndex[self.unitCount + i] = self.slotCursor;
                    }
                    if (self.slotTypes[self.slotCursor] == -2 && self.stepC <= 0) {
                        self.stepC = 10000;
                    }
                    // During the stepD window, the slot becomes -3 and only the first unit is
                    // kept, moving at the initial x speed with gravity as its vertical speed.
                    if (self.stepD > 0) {
                        self.slotTypes[self.slotCursor] = -3;
                        self.unitDX[self.unitCount] = initialVelX;
                        self.unitDY[self.unitCount] = gravity;
                        SpriteManager.getInstance().activate(self.sprite2);
                        count = 1;
                    }
                    self.unitCount += count;
                    self.slotCursor++;
                }
            }
        }
    }

    // Turns on the '#' (lose) and '*' (win) shortcut keys.
    public final void enableSoftKeys() {
        softKeysEnabled = true;
    }

    /**
     * Drops held keys and asks update() to rebuild the soft keys; the zero-length dialog update
     * keeps a dialog's state without advancing it.
     */
    public final void onPause() {
        clearKey();
        needsRefresh = true;
        repaintNeeded = true;
        if (dialog != null) {
            dialog.update(0);
        }
        SoundPlayer.player.stop();
    }

    /**
     * Restarts the current level and queues its intro dialog: command 4 in mode 2, and command 1
     * otherwise. All slots become tower kind 0, the achievement queue empties, and the status
     * shows the full tick limit.
     */
    public final void reset() {
        needsRefresh = true;
        int target = gameMode == 2 ? 4 : 1;
        int unused = 0;
        pendingCommand = target;
        unitCount = 0;
        slotCursor = 0;
        spawnCooldown = 0;
        score = 0;
        modeTimer = 0;
        bonusCounter = 0;
        bonusTimer = 0;
        idleTimer = 0;
        holdTimer = 0;
        resetSlots();
        if (slotTypes != null) {
            for (int i = 0; i < slotTypes.length; i++) {
                slotTypes[i] = 0;
            }
        }
        killCount = 0;
        maxKills = 0;
        mistakes = 0;
        elapsed = 0;
        for (int i = 0; i < maxSlots; i++) {
            slotQueue[i] = -1;
        }
        if (gameMode == 2 && buttons != null && buttons.length > 2) {
            buttons[2].setVisible(0);
        }
        EffectManager.getInstance().clear();
        while (unitCount > 0) {
            removeUnit(unitCount - 1);
        }
        if (enemyManager != null) {
            enemyManager.reset();
        }
        if (levelMap != null) {
            levelMap.reset();
        }
        if (towers != null) {
            for (int i = 0; i < towers.length; i++) {
                if (towers[i] != null) {
                    towers[i].clear();
                }
            }
        }
        setStatusCode(levelScore);
    }

    public static int getMode() {
        return gameMode;
    }

    public final void setLimit(int limit) {
        this.levelScore = limit;
        setStatusCode(limit);
    }

    /**
     * Counts one tick down from the limit set by setLimit, showing the remainder; the level is
     * lost when the count reaches the limit.
     */
    public final void onTick() {
        holdTimer++;
        setStatusCode(levelScore - holdTimer);
        if (holdTimer >= levelScore) {
            finish(false);
        }
    }

    public final void finish(boolean won) {
        // Achievement 8 is a win with exactly one tick left, for example holdTimer 9 with a limit
        // of 10.
        if (won && levelScore != -1 && levelScore - holdTimer == 1 && !isUnlocked(8)) {
            markSlot(8);
        }
        // pressCount is the current winning streak, with achievement 5 at five in a row.
        // successCount counts mode 0 wins with no ticks used, with achievement 6 at ten.
        if (!won) {
            pressCount = 0;
        } else {
            pressCount++;
            if (pressCount == 5 && !isUnlocked(5)) {
                markSlot(5);
            }
            if (holdTimer == 0 && gameMode == 0 && !bonusMode) {
                successCount++;
                if (successCount == 10 && !isUnlocked(6)) {
                    markSlot(6);
                }
            }
        }
        if (gameMode == 0) {
            if (won && level == 23 && !isUnlocked(1)) {
                markSlot(1);
            }
            pendingCommand = won ? 3 : 2;
        } else if (gameMode == 1) {
            if (score > 0) {
                starsMode1[level] = 1;
            }
            // Achievement 10 needs a mode 1 star on every one of the 24 levels whose kind in
            // Board.levelKinds is neither 2 nor 3; the scan stops at the first such level without
            // a star.
            if (!isUnlocked(10)) {
                int i = 0;
                while (true) {
                    int done;
                    if (i < 24) {
                        int idx = i % Board.levelKinds.length;
                        if (Board.levelKinds[idx] == 2 || Board.levelKinds[idx] == 3 || starsMode1[i] != 0) {
                            i++;
                            continue;
                        }
                        done = 0;
                    } else {
                        done = 1;
                    }
                    if (done != 0) {
                        markSlot(10);
                    }
                    break;
                }
            }
            pendingCommand = won ? 3 : 2;
        } else if (gameMode == 2) {
            if (won) {
                starsMode2[level] = 1;
            }
            if (!isUnlocked(9)) {
                int i = 0;
                while (true) {
                    int done;
                    if (i < 24) {
                        int idx = i % Board.levelKinds.length;
                        if (Board.levelKinds[idx] == 2 || Board.levelKinds[idx] == 3 || starsMode2[i] != 0) {
                            i++;
                            continue;
                        }
                        done = 0;
                    } else {
                        done = 1;
                    }
                    if (done != 0) {
                        markSlot(9);
                    }
                    break;
                }
            }
            // Stores the score under the current speed slot and then moves to defaultSpeed, which
            // the retry logic in update() compares against.
            speedHistory[speedIndex] = score;
            speedIndex = defaultSpeed;
            pendingCommand = won ? 3 : 2;
        }
        if (!isUnlocked(11) && isUnlocked(9) && isUnlocked(10)) {
            markSlot(11);
        }
        GameScene self = this;
        if (towers != null) {
            for (int i = 0; i < self.towers.length; i++) {
                self.towers[i].refresh();
            }
        }
    }

    private void clearKey() {
        pendingKey = -1;
        inputFlags = 0;
    }

    /**
     * Rebuilds the controls for the current dialog. The intro (1) and the map preview (12) show
     * only soft key 9 while the box is still growing, then fall through to the two standard
     * buttons. The retry prompt (5) gets its own pair.
     */
    private void showCommand() {
        Device.clearSoftKeys();
        switch (lastCommand) {
            case 0:
                Device.setSoftKey(9, 0);
                break;
            case 1:
            case 12:
                if (dialogProgress != 500) {
                    Device.setSoftKey(9, 0);
                    break;
                }
            default:
                dialog.addButton(9, 1);
                dialog.addButton(1, 0);
                dialog.show();
                break;
            case 5:
                dialog.addButton(2, 0);
                dialog.addButton(7, 1);
                dialog.show();
                break;
        }
        repaintNeeded = true;
    }

    /**
     * Releases every resource built by loadState; towers and buttons must exist, because their
     * loops do not check for null.
     */
    public final void dispose() {
        if (pathGraphic != null) {
            pathGraphic.dispose();
            pathGraphic = null;
        }
        if (levelMap != null) {
            levelMap.release();
            levelMap = null;
        }
        for (int i = 0; i < towers.length; i++) {
            towers[i].release();
            towers[i] = null;
        }
        towers = null;
        if (enemyManager != null) {
            enemyManager.disposeAll();
            enemyManager = null;
        }
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].dispose();
            buttons[i] = null;
        }
        if (levelIcons != null) {
            for (int i = 0; i < levelIcons.length; i++) {
                if (levelIcons[i] != null) {
                    levelIcons[i].dispose();
                    levelIcons[i] = null;
                }
            }
            levelIcons = null;
        }
        SpriteManager.getInstance().dispose();
        EffectManager.getInstance().dispose();
        unitX = null;
        unitY = null;
        unitDX = null;
        unitDY = null;
        slotTypes = null;
        slotIndex = null;
    }

    public static boolean hasFlag(int flag) {
        if ((flagBits & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * While a dialog is open, the flag is only remembered, and update() replays it later.
     * Otherwise the flag is set, command 11 is queued and the message is chosen from the table by
     * the flag's single bit position. A value with more than one bit set finds no entry and leaves
     * the previous message.
     */
    public static void unlock(int flag) {
        if (dialogOpen) {
            pendingDialog = true;
            pendingFlag = flag;
            return;
        }
        flagBits |= flag;
        pendingCommand = 11;
        int[] ids = {69, 70, 71, 72, 73, 74, 75, -2, 76, 77, 78, 79, 80, 81, 82, 83, 84, -2, 85, 86, 87};
        for (int i = 0; i < ids.length; i++) {
            if (flag == 1 << i) {
                message = Device.text(ids[i]);
                return;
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
     * Newest achievement first. For example, a queue [3, -1, ...] becomes [5, 3, ...] after
     * markSlot(5); when the queue is empty the id fills the front directly. The oldest entry is
     * dropped if all 16 slots are full.
     */
    public final void markSlot(int id) {
        if (slotQueue[0] != -1) {
            for (int i = maxSlots - 1; i > 0; i--) {
                slotQueue[i] = slotQueue[i - 1];
            }
        }
        slotQueue[0] = (short) id;
        unlockedFlags[id] = 1;
    }

    /**
     * Returns the array itself, so writes by the caller change the achievement state.
     */
    public static byte[] getUnlocked() {
        return unlockedFlags;
    }

    public final boolean hasQueue() {
        if (slotQueue[0] != -1) {
            return true;
        }
        return false;
    }

    public static boolean isUnlocked(int id) {
        if (unlockedFlags[id] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Clears session counters, stars and achievements, but not the tutorial flags in flagBits; the
     * star arrays must already be allocated.
     */
    public final void resetState() {
        pressCount = 0;
        successCount = 0;
        clearCount = 0;
        hitCount = 0;
        for (int i = 0; i < starsMode1.length; i++) {
            starsMode1[i] = 0;
        }
        for (int i = 0; i < starsMode2.length; i++) {
            starsMode2[i] = 0;
        }
        for (int i = 0; i < 13; i++) {
            unlockedFlags[i] = 0;
        }
    }

    public static byte[] getLevelStars() {
        return starsMode1;
    }

    public static byte[] getLevelStars2() {
        return starsMode2;
    }
}
