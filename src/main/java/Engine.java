/*
 * Runs a small game on a full-screen 128x128 canvas. It buffers key events and hands them to the
 * host MIDlet once per tick. It paints two prioritised soft-key labels over whatever the MIDlet
 * draws, and it loads strings, images, sounds and binary data from packed resource archives. A
 * byte-coded menu script read by loadScript describes screens, list nodes and condition nodes;
 * updateScript moves between them, loading assets over several frames behind a progress ring drawn
 * by paintScript, while handleKey routes keys to the current screen. Round state lives in
 * loosely typed Object[] and int[] slots shared by these methods, and progress and high scores are
 * saved to record stores; setMidlet must run before initResources and before any resource, key or
 * paint call, because they all go through the static canvas.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All state is static. The one instance made by setMidlet exists to receive the canvas callbacks
 * and to act as listener on every Sound. Making a second instance resets the shared key buffers in
 * its constructor.
 */
public final class Engine extends FullCanvas implements SoundListener {

    /**
     * Soft key table slot: label text.
     **/
    private static final int ITEM_LABEL = 0x01000000;

    /**
     * Soft key table slot: label image.
     **/
    private static final int ITEM_IMAGE = 0x02000000;

    /**
     * Soft key table slot: priority value.
     **/
    private static final int ITEM_VALUE = 0x03000000;

    /**
     * The host MIDlet. It receives every key event from flushInput and clearKeys, paints each
     * frame before the soft keys, and is paused and resumed from hideNotify and showNotify. It is
     * null until setMidlet runs.
     */
    private static GameMidlet midlet;

    /** When true, suppresses the show-listener callback once. **/
    private static boolean skipShowNotify;

    /**
     * Soft key id shown on the left, or {@code -1}.
     **/
    private static int leftIndex;

    /**
     * String label shown as the left soft key.
     **/
    private static String leftText;

    /**
     * Image shown as the left soft key.
     **/
    private static Image leftImage;

    /**
     * Priority value of the left soft key.
     **/
    private static int leftLevel;

    /**
     * Soft key id shown on the right, or {@code -1}.
     **/
    private static int rightIndex;

    /**
     * String label shown as the right soft key.
     **/
    private static String rightText;

    /**
     * Image shown as the right soft key.
     **/
    private static Image rightImage;

    /**
     * Priority value of the right soft key.
     **/
    private static int rightLevel;

    /**
     * Registered soft keys, keyed by slot type | soft key id.
     **/
    private static Hashtable softKeys;

    /**
     * Small bold monospace font used only for the soft key labels; its height fixes lineHeight.
     */
    private static Font font;

    /**
     * {@code true} while a synchronous {@link #repaintNow()} is in progress.
     **/
    private static boolean repainting;

    /**
     * The single Engine instance created by setMidlet. Resource streams are opened through its
     * class, every Sound reports to it and mapKey asks it for game actions, so all of these throw
     * NullPointerException before setMidlet has run.
     */
    private static Engine canvas;

    /**
     * Keys currently held down. Grown dynamically when full.
     **/
    private static int[] keyQueue;

    /**
     * Index of the last held key in {@link #keyQueue}. {@code -1} = empty.
     **/
    private static int keyQueueCount;

    /**
     * Pressed-key codes buffered for the current frame.
     **/
    private static int[] pressedKeys;

    /**
     * Index of the most recently buffered pressed key.
     **/
    private static int pressedCount;

    /**
     * Released-key codes buffered for the current frame.
     **/
    private static int[] releasedKeys;

    /**
     * Index of the most recently buffered released key.
     **/
    private static int releasedCount;

    /**
     * Repeated-key codes buffered for the current frame.
     **/
    private static int[] repeatedKeys;

    /**
     * Index of the most recently buffered repeated key.
     **/
    private static int repeatedCount;

    /**
     * {@code true} if press events are waiting.
     **/
    private static boolean pressPending;

    /**
     * {@code true} if release events are waiting.
     **/
    private static boolean releasePending;

    /**
     * {@code true} if repeat events are waiting.
     **/
    private static boolean repeatPending;

    /**
     * Height of the soft key bar: font height plus padding.
     **/
    private static int lineHeight;

    /**
     * Cached {@link Sound} objects keyed by resource id.
     **/
    private static Hashtable soundCache;

    /**
     * Currently playing sound effect.
     **/
    private static Sound effectSound;

    /**
     * Currently playing background music.
     **/
    private static Sound musicSound;

    /**
     * Sound effects level: {@code 0} = off, {@code 3} = on.
     **/
    private static int effectsOn;

    /**
     * Music level: {@code 0} = off, {@code 3} = on.
     **/
    private static int musicOn;

    /**
     * {@code true} if the backlight should be switched on.
     **/
    private static boolean lightsOn;

    /**
     * Filename of the most recently loaded resource archive.
     **/
    private static String loadedResName;

    /**
     * Raw bytes of the currently loaded resource archive.
     **/
    private static byte[] resourceBytes;

    /**
     * Settings read from the {@code p} resource and the application properties.
     **/
    private static String[] stringTable;

    /**
     * Character table used to decode localized strings.
     **/
    private static char[] charTable;

    /**
     * Prefix added to all resource file names.
     **/
    private static String resourcePrefix;

    /**
     * Reusable graphics holder: slot 0 is the {@link Graphics}, slot 1 the drawing origin.
     **/
    private static Object[] graphicsState;

    /**
     * Key sequence that opens the cheat menu.
     **/
    private static int[] cheatCode;

    /**
     * Key sequence used while the cheat menu is active.
     **/
    private static int[] cheatCodeAlt;

    /**
     * Text ids describing each achievement.
     **/
    private static int[] achievementTexts;

    /**
     * Shot velocities are 12-bit fixed point per 1024 ms: moveSprites adds v * dt >> 10 to
     * positions held << 12. Example: centerShotVy = -300 * 2184 = -655200, which moves a shot up
     * about 160 pixels per 1024 ms. powerShotVy replaces the centre shot while st[30] is positive.
     */
    private static int centerShotVx;
    private static int centerShotVy;
    private static int sideShotVx;
    private static int sideShotVy;
    private static int powerShotVy;
    /**
     * Entry 0 is the single shot fired without a triple bonus. Entries 1 and 2 add shots angled
     * right and left, started 5 pixels to each side of the cannon.
     */
    private static int[] shotVx;
    private static int[] shotVy;
    private static int[] shotOffsetX;

    /**
     * Starting speed of a player.
     **/
    private static int baseSpeed;

    /**
     * Highest speed a player can reach.
     **/
    private static int maxSpeed;

    /**
     * Speed added at each speed-up.
     **/
    private static int speedStep;

    /**
     * Time in milliseconds between speed-ups.
     **/
    private static int speedUpInterval;

    /**
     * Banner to show next, or {@code -1}.
     **/
    private static int pendingBanner;

    /**
     * Current game mode.
     **/
    private static int playMode;

    /**
     * Bit set of unlocks, saved with the game. unlockFlagDeferred sets the bits and hasFlag tests
     * them; for example, bit 16 (65536) selects which bonus-level start text is shown.
     */
    private static int unlockFlags;

    /**
     * Text of the last unlock message.
     **/
    private static String message;

    /**
     * {@code true} if an unlock waits for the banner to close.
     **/
    private static boolean unlockDeferred;

    /**
     * Only one unlock can wait. A second unlockFlagDeferred call while a banner is open overwrites
     * this value.
     */
    private static int deferredFlag;

    /**
     * {@code true} while a banner is open.
     **/
    private static boolean dialogOpen;

    /**
     * One byte per achievement (13 entries), 1 once unlocked. It is saved and restored together
     * with levelsScored and levelsWon in the gamedata record.
     */
    private static byte[] achievements;
    /**
     * One entry per level (10 in all), set to 1 when a mode 1 round ends with a positive score.
     * finishRound grants achievement 10 once every level whose kind is not 2 or 3 has this flag.
     */
    private static byte[] levelsScored;
    /**
     * One entry per level, set to 1 when a mode 2 round is won; it drives achievement 9 the same
     * way levelsScored drives achievement 10.
     */
    private static byte[] levelsWon;

    /**
     * Score of the current round. resetRound sets it to zero, addScore adds to it, and the game
     * screen shows it with five digits.
     */
    private static int score;

    /**
     * Sprite ids of the bonus items.
     **/
    private static int[] bonusSprites;

    /**
     * Which bonus items are used.
     **/
    private static boolean[] bonusUsed;

    /**
     * First level at which each bonus item appears.
     **/
    private static int[] bonusLevels;

    /**
     * Chance per thousand of a bonus item in each world.
     **/
    private static int[] bonusChances;

    /**
     * {@code true} if the saved game must be written.
     **/
    private static boolean stateDirty;

    /**
     * High score tables; entry 0 of each row is the table name.
     **/
    private static String[][] highScores;

    /**
     * High scores: {@code int[tables][rank][value]}.
     **/
    private static int[][][] highScoreValues;

    /**
     * High score menu state: table count, value count, selected table, page, last rank.
     **/
    private static int[] highScoreMenu;

    /**
     * Shared zero-length array given to list nodes that have no links, so readLinks never stores
     * null.
     */
    private static int[] emptyInts;

    /**
     * The single generator behind random(int).
     */
    private static Random random;

    /**
     * Filled by buildSineTable: 512 entries per full turn, with 16384 meaning 1.0.
     */
    public static short[] sinTable;

    /**
     * Sprite pool: sprites, ids, x, y, flags, timers, next free slot.
     **/
    private static Object[] spritePool;

    /**
     * Built on first use of sine. It has 256 entries per turn, 32768 means 1.0, and index 64 is a
     * quarter turn.
     */
    private static int[] waveTable;

    static {
        // Sprite pool with 128 slots. Slot 0 holds the sprite objects, 1 their kind, 2 and 3 their
        // positions, 4 flag bits and 5 timers; slot 6 is a one-element cursor to the next empty
        // slot, starting at 0.
        Object[] pool = new Object[7];
        pool[6] = new int[1];
        pool[0] = new Object[128][];
        pool[1] = new int[128];
        pool[2] = new int[128];
        pool[3] = new int[128];
        pool[4] = new int[128];
        pool[5] = new int[128];
        spritePool = pool;
        random = new Random();
        emptyInts = new int[0];
        // These fixed-point values are computed here and again when a world loads (group 2, step 0
        // in updateScript). With scaleFactor() = 2184 this gives baseSpeed = 30 * 2184 >> 12 = 15,
        // maxSpeed = 42 and speedStep = 5.
        centerShotVx = 0 * scaleFactor();
        centerShotVy = -300 * scaleFactor();
        sideShotVx = 60 * scaleFactor();
        sideShotVy = -280 * scaleFactor();
        powerShotVy = -1000 * scaleFactor();
        shotVx = new int[]{centerShotVx, sideShotVx, -sideShotVx};
        shotVy = new int[]{centerShotVy, sideShotVy, sideShotVy};
        shotOffsetX = new int[]{0, 5, -5};
        baseSpeed = 30 * scaleFactor() >> 12;
        maxSpeed = 80 * scaleFactor() >> 12;
        speedStep = 10 * scaleFactor() >> 12;
        // One minute between speed-ups in mode 1.
        speedUpInterval = 60000;
        achievements = new byte[13];
        bonusSprites = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        bonusUsed = new boolean[]{false, false, false, false, false, false, false, false, false};
        // bonusLevels holds the first level for each bonus slot, in rising order as pickBonus
        // needs. bonusChances is indexed by world (level / pageTypeCount), in chances per
        // thousand.
        bonusLevels = new int[]{1, 3, 4, 7, 8, 10, 11, 14, 16};
        bonusChances = new int[]{30, 45, 60, 60};
        // Compared with the last three mapped key codes pressed on screen 0. cheatCodeAlt takes
        // over once cheat mode (game[13][3]) is on.
        cheatCode = new int[]{49, 49, 50};
        cheatCodeAlt = new int[]{57, 57, 55};
        // Description text per achievement, shown in the popup on screen 17. Entry 7 is -2, which
        // getString turns into the empty string.
        achievementTexts = new int[]{87, 88, 89, 90, 91, 92, 93, -2, 94, 95, 96, 97, 98};
        pressPending = false;
        releasePending = false;
        repeatPending = false;
        lightsOn = true;
        resourcePrefix = "";
    }

    /**
     * The held-key list starts with room for five keys and keyPressed grows it as needed. The
     * three per-tick event buffers stay at five entries. All counters start at -1, meaning empty.
     */
    public Engine() {
        keyQueue = new int[5];
        pressedKeys = new int[5];
        releasedKeys = new int[5];
        repeatedKeys = new int[5];
        keyQueueCount = -1;
        pressedCount = -1;
        releasedCount = -1;
        repeatedCount = -1;
    }

    /**
     * Stops the background music without releasing it.
     **/
    public static void stopMusic() {
        // Only stops the track. musicSound is kept, so setSoundFlag can resume it later.
        if (musicSound != null) {
            try {
                musicSound.stop();
            } catch (Exception e) {
                // silently ignore native sound errors
            }
        }
    }

    /**
     * Creates a sound and stores it in the cache.
     *
     * @param resourceId resource identifier of the sound
     **/
    private static void loadSound(int resourceId) {
        // Preloads into soundCache so playSound reuses the object. An id of -1 is skipped. On
        // failure the entry is simply missing, and playSound then builds a fresh Sound each time.
        if (resourceId != -1) {
            try {
                Sound sound = createSound(resourceId);
                soundCache.put(new Integer(resourceId), sound);
            } catch (Exception e) {
                // ignore loading errors
            }
        }
    }

    /**
     * Called by the framework when a key is released.
     *
     * @param keyCode platform key code
     */
    protected final void keyReleased(int keyCode) {
        // shift counts the entries equal to keyCode met so far, and each position is overwritten
        // by the entry shift places further on, moving the remaining held keys down. keyQueueCount
        // then drops by the number of matches.
        int shift = 0;
        for (int i = 0; i <= keyQueueCount; i++) {
            if (keyQueue[i] == keyCode) {
                shift++;
            }
            if (i + shift <= keyQueueCount) {
                keyQueue[i] = keyQueue[i + shift];
            }
        }
        keyQueueCount -= shift;
        // At most five releases are buffered per tick. Later ones are dropped from the buffer, but
        // releasePending still triggers the flush.
        if (releasedCount < 4) {
            releasedKeys[++releasedCount] = keyCode;
        }
        releasePending = true;
    }

    /**
     * Called by the framework when the display is hidden (e.g. incoming call).
     */
    protected final void hideNotify() {
        // Any Throwable from the MIDlet is swallowed, so a failing pause cannot escape the system
        // callback.
        try {
            midlet.pauseApp();
        } catch (Throwable t) {
            // avoid crashes in MIDlet
        }
    }

    /**
     * Loads a sub-resource from within a compound archive file.
     *
     * @param resourceId combined ID: {@code (archiveIndex << 16) | subIndex}
     * @return raw bytes of the sub-resource, or {@code null} for {@code -1}
     **/
    public static byte[] loadResource(int resourceId) {
        byte[] data = null;
        // Example: id (2 << 16) | 5 = 131077 loads archive "r2", reusing it if it is already
        // loaded, and returns a copy of entry 5. Only one archive is cached, so lookups that
        // alternate between archives read each archive again.
        if (resourceId != -1) {
            int archiveIndex = resourceId >>> 16;
            int subIndex = resourceId & 0xFFFF;
            loadArchive("r" + archiveIndex);
            data = readResource(subIndex);
        }
        return data;
    }

    /**
     * Called by the framework for repeat events (held key).
     *
     * @param keyCode platform key code
     */
    protected final void keyRepeated(int keyCode) {
        // Soft keys (-6 left, -7 right) never produce repeat events. Other codes are buffered, up
        // to five per tick.
        if (keyCode != -6 && keyCode != -7) {
            if (repeatedCount < 4) {
                repeatedKeys[++repeatedCount] = keyCode;
            }
            repeatPending = true;
        }
    }

    /**
     * Loads a resource archive by filename, caching the result to avoid redundant reads.
     * <p>
     * The archive begins with a 4-byte big-endian total size.
     *
     * @param fileName archive filename, e.g. {@code "r0"}, {@code "l0_1"}
     * @return true if the archive was loaded (or was already cached), false on failure
     **/
    private static boolean loadArchive(String fileName) {
        boolean ok = false;
        // Only one archive is held in memory. Asking for the same name again returns true at once
        // without reading.
        if (fileName.equals(loadedResName)) {
            ok = true;
        } else {
            // The name is cleared before reading, so a failed load leaves no stale name that would
            // make the next request look cached.
            loadedResName = null;
            resourceBytes = null;

            try {
                // The first four bytes give the whole file size, including themselves. The new
                // array keeps file offsets, so its first four bytes stay zero and the entry
                // offsets read later by readInt are absolute positions in the file.
                resourceBytes = new byte[4];
                InputStream is = canvas.getClass().getResourceAsStream(resourcePrefix + fileName);
                // A missing resource returns false and leaves resourceBytes as the 4-byte header
                // buffer.
                if (is != null) {
                    is.read(resourceBytes, 0, 4);
                    int actualSize = readInt(0);
                    int offset = 4;
                    resourceBytes = new byte[actualSize];
                    // InputStream.read may return fewer bytes than asked for, so reading repeats
                    // until the declared size is filled.
                    while (offset < actualSize) {
                        offset += is.read(resourceBytes, offset, actualSize - offset);
                    }
                    is.close();
                    loadedResName = fileName;
                    ok = true;
                }
            } catch (Exception e) {
                // ignore loading errors
            }
        }
        return ok;
    }

    /**
     * Returns the priority value stored for a soft key.
     *
     * @param rawKey soft key id
     * @return stored priority value
     **/
    private static int getSlotValue(int rawKey) {
        // Throws NullPointerException when the id was never registered with registerSoftKey, because
        // the table then has no priority entry.
        return ((Integer) softKeys.get(new Integer(ITEM_VALUE | rawKey))).intValue();
    }

    public static void clearEffect() {
        // Stops and forgets the current effect, so the next playEffect call is not refused.
        stopSound(effectSound);
        effectSound = null;
    }

    /**
     * Shows the canvas again, skipping the next show notification.
     **/
    public static void showCanvas(boolean paused) {
        // The parameter is not read. The flag makes the next showNotify skip midlet.startApp, so
        // showing the canvas here does not call startApp.
        skipShowNotify = true;
        Display.getDisplay(GameMidlet.instance).setCurrent(canvas);
    }

    /**
     * Binds the MIDlet reference and creates the canvas on first call.
     *
     * @param midlet MIDlet instance that is the host application
     **/
    public static void setMidlet(GameMidlet midlet) {
        // Calling this again keeps the existing canvas and its key buffers, and only swaps the
        // MIDlet reference.
        if (canvas == null) {
            canvas = new Engine();
        }
        Engine.midlet = midlet;
    }

    /**
     * Initializes settings, the soft key table, the font and the sound cache.
     * <p>
     * Reads id/value pairs from the {@code p} resource; {@code DCHOC-n} application properties
     * override them.
     */
    public static void initResources() {
        // 25 setting slots, indexed by setting id minus one.
        stringTable = new String[25];
        if (!"null".equals("null")) {
            resourcePrefix = "null";
        }

        try {
            // The p resource is a sequence of pairs: a one-byte id (1 to 25) and a UTF string,
            // read until end of file. An id outside that range throws, is caught below, and stops
            // reading at that point while keeping the entries already read.
            InputStream is = canvas.getClass().getResourceAsStream(resourcePrefix + "p");
            if (is != null) {
                DataInputStream dis = new DataInputStream(is);
                byte id;
                try {
                    for (; ; ) {
                        id = dis.readByte();
                        stringTable[id - 1] = dis.readUTF();
                    }
                } catch (EOFException e) {
                    dis.close();
                }
            }
        } catch (Exception e) {
            // ignore resource loading errors
        }

        // Application properties DCHOC-1 to DCHOC-25 replace the matching entries, so a setting
        // can be overridden from the application descriptor.
        for (int i = 1; i <= 25; i++) {
            String s = GameMidlet.instance.getAppProperty("DCHOC-" + i);
            if (s != null) {
                stringTable[i - 1] = s;
            }
        }

        (new String[1])[0] = getString(2);
        // The soft key table starts empty, with no key shown on either side.
        softKeys = new Hashtable();
        leftIndex = -1;
        rightIndex = -1;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // The soft key bar is the label font height plus 6 pixels of padding. Dialogs and banners
        // subtract this from the 128-pixel screen.
        lineHeight = font.getHeight() + 2 + 2 + 2;
        soundCache = new Hashtable();
    }

    /**
     * Creates a new {@link Sound} object from raw audio data.
     *
     * @param resourceId sound resource identifier
     * @return the created {@link Sound} object
     **/
    private static Sound createSound(int resourceId) {
        // Format code 1 is passed unchanged to the Sound constructor. The canvas is registered as
        // listener, but its soundStateChanged ignores every event.
        Sound sound = new Sound(loadResource(resourceId), 1);
        sound.setSoundListener(canvas);
        return sound;
    }

    /**
     * Called by the framework when a key is pressed.
     *
     * @param keyCode platform key code
     */
    protected final void keyPressed(int keyCode) {
        // The held-key list grows by one slot whenever it is full, so any number of held keys is
        // kept. The per-tick press buffer keeps only the first five.
        if (++keyQueueCount >= keyQueue.length) {
            int[] oldBuffer = keyQueue;
            keyQueue = new int[oldBuffer.length + 1];
            System.arraycopy(oldBuffer, 0, keyQueue, 0, oldBuffer.length);
        }
        keyQueue[keyQueueCount] = keyCode;
        // The press buffer holds indexes 0 to 4; once it is full, further presses in the same tick
        // are not delivered as events but still count as held.
        if (pressedCount < 4) {
            pressedKeys[++pressedCount] = keyCode;
        }
        pressPending = true;
    }

    /**
     * Passes all buffered key events to the MIDlet.
     * <p>
     * Called once per game tick. Event types: 0 = press, 1 = release, 2 = repeat,
     * 3 = soft key. The soft keys report the id of the soft key shown on that side.
     **/
    public static void flushInput() {
        int j;
        // Presses are delivered first, then releases, then repeats, each in arrival order. A key
        // pressed and released within one tick therefore still reaches the MIDlet as a press
        // followed by a release.
        if (pressPending) {
            for (int i = 0; i <= pressedCount; i++) {
                clearKeys(3);
                // -6 and -7 are the left and right soft keys. They are reported as event 3
                // carrying the id of the soft key currently shown on that side, and dropped when
                // that side is empty.
                if ((j = pressedKeys[i]) == -6) {
                    if (leftIndex != -1) {
                        midlet.handleKey(leftIndex, 3);
                    }
                } else if (j == -7) {
                    if (rightIndex != -1) {
                        midlet.handleKey(rightIndex, 3);
                    }
                } else {
                    midlet.handleKey(j, 0);
                }
            }
            pressPending = false;
            pressedCount = -1;
        }

        if (releasePending) {
            // Each buffered release runs the same held-key compaction as keyReleased, using the
            // same shifting scheme.
            for (int i = 0; i <= releasedCount; i++) {
                j = releasedKeys[i];
                int shift = 0;
                for (int q = 0; q <= keyQueueCount; q++) {
                    if (keyQueue[q] == j) {
                        shift++;
                    }
                    if (q + shift <= keyQueueCount) {
                        keyQueue[q] = keyQueue[q + shift];
                    }
                }
                keyQueueCount -= shift;
                // Soft key releases are not forwarded; only their presses matter.
                if (j != -6 && j != -7) {
                    midlet.handleKey(j, 1);
                }
            }
            releasePending = false;
            releasedCount = -1;
        }

        // Repeats are passed on as event 2. Soft keys were already filtered out in keyRepeated.
        if (repeatPending) {
            for (int i = 0; i <= repeatedCount; i++) {
                j = repeatedKeys[i];
                midlet.handleKey(j, 2);
            }
            repeatPending = false;
            repeatedCount = -1;
        }
    }

    /**
     * Replaces tokens in the template with the given args.
     *
     * @param text template with %U, %0U, %1U, etc.
     * @param args values to insert
     * @return string with tokens replaced
     **/
    private static String formatMessage(String text, String[] args) {
        try {
            // With one argument the plain token %U is used; with more, argument i fills %iU.
            // Example: "A %0U B %1U" with {"x", "y"} gives "A x B y". Only the first occurrence of
            // each token is replaced, and a null args array is caught and returns the text
            // unchanged.
            if (args.length == 1) {
                text = replace(text, "%U", args[0]);
            } else {
                for (int i = 0; i < args.length; i++) {
                    text = replace(text, "%" + i + "U", args[i]);
                }
            }
        } catch (Exception ex) {
        }
        return text;
    }

    public static int getLineHeight() {
        return lineHeight;
    }

    /**
     * Loads a localized string.
     * <p>
     * On first call, loads the character table from entry 0 of archive {@code l0_0}.
     *
     * @param index packed index: {@code (archiveIndex << 16) | entryIndex}; {@code -1} gives
     *              {@code null}, {@code -2} the empty string
     * @return decoded string, or {@code null} on failure
     **/
    public static String getString(int index) {
        String result = null;
        // -1 and -2 are answered without touching any archive.
        if (index == -1) {
            return null;
        }
        if (index == -2) {
            return "";
        }

        try {
            // The character table is read once. Entry 0 of archive l0_0 starts with two skipped
            // bytes and then a UTF string whose characters form the lookup table.
            if (charTable == null) {
                int archiveIndex = 0;
                int entryIndex = 0;
                loadArchive("l" + archiveIndex + "_" + entryIndex);
                byte[] entryBytes = readResource(0);
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(entryBytes));
                dataInputStream.readByte();
                dataInputStream.readByte();
                String charString = dataInputStream.readUTF();
                dataInputStream.close();
                charTable = charString.toCharArray();
            }
            // Example: index (1 << 16) | 7 loads archive l0_1 and decodes entry 7. Each byte of
            // the entry, read as 0 to 255, indexes charTable.
            int archiveIndex = index >>> 16;
            int entryIndex = index & 0xFFFF;
            // This replaces the cached r archive, so a following loadResource reads its archive
            // again.
            loadArchive("l" + 0 + "_" + archiveIndex);
            byte[] entryBytes = readResource(entryIndex);
            StringBuffer sb = new StringBuffer(entryBytes.length);
            for (int i = 0; i < entryBytes.length; i++) {
                sb.append(charTable[entryBytes[i] & 0xFF]);
            }
            result = sb.toString();
        } catch (Exception e) {
        }
        // Any failure, such as a missing archive or a byte past the end of charTable, leaves
        // result null.
        return result;
    }

    /**
     * Plays a sound, taking it from the cache when possible.
     *
     * @param resourceId resource identifier of the sound to play
     * @param loops      loop count passed to {@link Sound#play(int)}
     * @return the played {@link Sound} object
     */
    private static Sound playSound(int resourceId, int loops) {
        Sound sound = null;
        try {
            // A sound preloaded by loadSound is reused. Otherwise a fresh Sound is built for this
            // call and not cached.
            sound = (Sound) soundCache.get(new Integer(resourceId));
            if (sound == null) {
                sound = createSound(resourceId);
            }
            // Every sound plays at the same fixed gain of 40.
            sound.setGain(40);
            if (loops == 0) {
                loops = 0;
            }
            // Exceptions are swallowed and the sound is still returned. If creation failed it is
            // null, and callers then store null.
            sound.play(loops);
        } catch (Exception e) {
            // ignore playback errors
        }
        return sound;
    }

    /**
     * Plays a one-shot sound effect unless one is still playing.
     *
     * @param resourceId resource identifier of the sound to play
     **/
    public static void playEffect(int resourceId) {
        // Effects never interrupt each other: while one is playing, a new request is dropped
        // rather than queued. Effects switched off (level 0) and id -1 do nothing.
        if (effectsOn != 0 && resourceId != -1) {
            if (effectSound != null && effectSound.getState() == Sound.SOUND_PLAYING) {
                return;
            }
            clearEffect();
            effectSound = playSound(resourceId, 1);
        }
    }

    /**
     * Deletes any existing record store with the given name and saves new data.
     *
     * @param name name of the record store
     * @param data raw bytes to persist, or {@code null} to simply delete
     */
    private static void saveRecord(String name, byte[] data) {
        try {
            // The store is deleted first so it always holds exactly one record, which readRecord
            // fetches as record id 1. Passing null only deletes the store.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // suppress delete error if store doesn't exist
        }
        if (data != null) {
            try {
                RecordStore rs = RecordStore.openRecordStore(name, true);
                try {
                    rs.addRecord(data, 0, data.length);
                } finally {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                // ignore write error
            }
        }
    }

    /**
     * Shows a registered soft key on the left or right side.
     * <p>
     * With {@code phase} 0 the side follows the key's priority: values 0 and 1 go left, others
     * right; a key of higher priority moves the one already shown to the other side.
     * Phase 1 forces the left side, any other phase the right side.
     *
     * @param slotIndex soft key id
     * @param phase     placement mode
     **/
    public static void showSoftKey(int slotIndex, int phase) {
        // A missing label or image is simply null, but an unregistered id throws on the priority
        // lookup.
        String text = (String) softKeys.get(new Integer(ITEM_LABEL | slotIndex));
        Image image = (Image) softKeys.get(new Integer(ITEM_IMAGE | slotIndex));
        int value = ((Integer) softKeys.get(new Integer(ITEM_VALUE | slotIndex))).intValue();
        boolean useLeft = true;
        int displacedIndex = -1;
        // Example for phase 0 with value 2 or more: if the right side is empty the key goes right;
        // if the right key has a lower priority that key is displaced to the left; otherwise the
        // new key goes left.
        if (phase == 0) {
            if (value != 0 && value != 1) {
                if (rightIndex == -1) {
                    useLeft = false;
                } else if (value > rightLevel) {
                    displacedIndex = rightIndex;
                    useLeft = false;
                }
            } else if (leftIndex != -1) {
                // Example for value 0 or 1: with the left side showing priority 1, a new key with
                // value 0 takes the left and the old key moves right; a new key with value 1 goes
                // right instead.
                if (value < leftLevel) {
                    displacedIndex = leftIndex;
                } else {
                    useLeft = false;
                }
            }
            if (displacedIndex != -1) {
                // Both sides are cleared before the displaced key is re-placed, so whatever the
                // other side showed is dropped, not just moved.
                clearSoftKeys();
                if (useLeft) {
                    showSoftKey(displacedIndex, 3);
                } else {
                    showSoftKey(displacedIndex, 1);
                }
            }
        } else if (phase != 1) {
            useLeft = false;
        }
        if (useLeft) {
            leftIndex = slotIndex;
            leftImage = image;
            leftText = text;
            leftLevel = value;
            return;
        }
        rightIndex = slotIndex;
        rightImage = image;
        rightText = text;
        rightLevel = value;
    }

    /**
     * Stops the given sound object if it is not null.
     *
     * @param sound sound object to stop
     */
    private static void stopSound(Sound sound) {
        if (sound != null) {
            try {
                sound.stop();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public static void clearMusic() {
        stopSound(musicSound);
        musicSound = null;
    }

    /**
     * With {@code mode == 0}, sends a release event for every held key and empties the list
     * of held keys.
     *
     * @param mode 0 = release all held keys, other = no effect
     **/
    public static void clearKeys(int mode) {
        // Each held key gets a release event (type 1) in list order, and then the list is emptied.
        // The per-tick release buffer is left alone, so buffered releases still arrive on the next
        // flush.
        if (mode == 0) {
            for (int i = 0; i <= keyQueueCount; i++) {
                midlet.handleKey(keyQueue[i], 1);
            }
            keyQueueCount = -1;
        }
    }

    /**
     * Opens a sub-resource as a data chunk: stream, size and a flag.
     *
     * @param resourceId combined ID: {@code (archiveIndex << 16) | subIndex}
     * @return three-element {@code Object[]}, or {@code null} for {@code -1}
     */
    public static Object[] openResource(int resourceId) {
        Object[] dataChunks = null;
        if (resourceId != -1) {
            int archiveIndex = resourceId >>> 16;
            int subIndex = resourceId & 0xFFFF;
            loadArchive("r" + archiveIndex);
            // The entry size is worked out as in readResource: up to the next entry's offset, or
            // to the end of the archive for the last entry.
            int archiveSize = resourceBytes.length;
            int entryCount = readInt(4);
            int startOffset = readInt(8 + (subIndex << 2));
            int entrySize;
            if (subIndex == entryCount - 1) {
                entrySize = archiveSize - startOffset;
            } else {
                entrySize = readInt(8 + (subIndex << 2) + 4) - startOffset;
            }
            byte[] bytes = resourceBytes;
            Object[] chunk = new Object[3];
            // Terrain.initReader prepares the holder. The code below casts slot 1 to int[] and
            // stores the size there, and casts slot 2 to boolean[] and sets it to true.
            Terrain.initReader(chunk);
            // The stream reads straight from the archive array without copying. It keeps its own
            // reference, so it stays valid even after another archive replaces resourceBytes.
            chunk[0] = new DataInputStream(new ByteArrayInputStream(bytes, startOffset, entrySize));
            ((int[]) chunk[1])[0] = entrySize;
            ((boolean[]) chunk[2])[0] = true;
            dataChunks = chunk;
        }
        return dataChunks;
    }

    /**
     * Clears both the left and right soft key slots.
     */
    public static void clearSoftKeys() {
        // Only the visible sides are cleared. Registrations in softKeys remain, so keys can be
        // shown again with showSoftKey.
        leftIndex = -1;
        leftImage = null;
        leftText = null;
        rightIndex = -1;
        rightImage = null;
        rightText = null;
    }

    /**
     * Opens a {@link DataInputStream} backed by the resource bytes for the given resource ID.
     *
     * @param resourceId resource ID
     * @return data stream, or {@code null} for {@code -1}
     **/
    public static DataInputStream openStream(int resourceId) {
        if (resourceId != -1) {
            // The bytes are a private copy from readResource, so reading this stream never touches
            // the cached archive.
            return new DataInputStream(new ByteArrayInputStream(loadResource(resourceId)));
        }
        return null;
    }

    /**
     * Plays background music, stopping any existing track.
     *
     * @param resourceId resource identifier of the music to play
     * @param loops      loop count passed to {@link Sound#play(int)}
     */
    private static void playMusic(int resourceId, int loops) {
        // An id of -1, or music switched off, does nothing and leaves the current track playing.
        // Otherwise the track is replaced even if the same one is playing; playScreenMusic
        // compares ids first to avoid restarts.
        if (musicOn != 0 && resourceId != -1) {
            clearMusic();
            musicSound = playSound(resourceId, loops);
        }
    }

    /**
     * Reads a 32-bit big-endian integer from {@link #resourceBytes} at the given offset.
     *
     * @param offset byte offset in {@link #resourceBytes}
     * @return decoded 32-bit signed integer
     **/
    private static int readInt(int offset) {
        // Example: bytes 00 00 01 2C at the offset give 300. Reading past the end of resourceBytes
        // throws ArrayIndexOutOfBoundsException.
        return ((resourceBytes[offset] & 0xFF) << 24) | ((resourceBytes[offset + 1] & 0xFF) << 16)
                | ((resourceBytes[offset + 2] & 0xFF) << 8) | (resourceBytes[offset + 3] & 0xFF);
    }

    /**
     * Translates a raw key code to the game's keypad codes.
     * <p>
     * Digits, {@code *} and {@code #} are returned unchanged; game actions map to 5 (fire),
     * 2 (up), 8 (down), 4 (left) and 6 (right). Anything else gives 0.
     *
     * @param key raw platform key code
     * @return translated key code, or 0
     **/
    public static int mapKey(int key) {
        // 48 to 57 are the digit key codes, and 42 and 35 are * and #; they pass through
        // unchanged, and the rest of the code works with these codes.
        if (key >= 48 && key <= 57 || key == 42 || key == 35) {
            return key;
        }
        int action = 0;
        try {
            if (key != -11111) {
                action = canvas.getGameAction(key);
            }
        } catch (Exception e) {
            // getGameAction throws on some devices for unsupported keys
        }
        // Canvas game actions FIRE, UP, DOWN, LEFT and RIGHT (8, 1, 6, 2, 5) become the codes of
        // keys 5, 2, 8, 4 and 6, so callers treat a direction pad and the number pad alike. Other
        // actions give 0.
        if (action != 0) {
            int keyValue;
            if (action == 8) {
                keyValue = 53;
            } else if (action == 1) {
                keyValue = 50;
            } else if (action == 6) {
                keyValue = 56;
            } else if (action == 2) {
                keyValue = 52;
            } else if (action == 5) {
                keyValue = 54;
            } else {
                keyValue = 0;
            }
            return keyValue;
        }
        return 0;
    }

    /**
     * Synchronously repaints the canvas and waits for the paint to complete.
     **/
    public static void repaintNow() {
        // paint draws only while this flag is set, so repaints the system requests outside this
        // call draw nothing. serviceRepaints blocks until paint has run, which is why the flag can
        // be cleared straight after.
        repainting = true;
        canvas.repaint();
        canvas.serviceRepaints();
        repainting = false;
    }

    /**
     * Sound events are ignored; playEffect polls getState instead.
     */
    public final void soundStateChanged(Sound sound, int event) {
    }

    /**
     * Switches the backlight on when enabled.
     */
    public static void flashLights() {
        if (lightsOn) {
            // Light 0 is set to level 100, but only while lightsOn is true.
            DeviceControl.setLights(0, 100);
        }
    }

    /**
     * Reads the first record of a named record store.
     *
     * @param name name of the record store
     * @return raw bytes of record 1, or {@code null} on failure
     **/
    private static byte[] readRecord(String name) {
        byte[] data = null;
        try {
            // Opening with create set to false throws when the store does not exist; that case,
            // like a missing record 1, returns null.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            data = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
            // ignore read error
        }
        return data;
    }

    /**
     * Registers a soft key.
     *
     * @param item   soft key id
     * @param textId id of the label text
     * @param image  label image, or {@code null}
     * @param type   priority value used for placement
     **/
    public static void registerSoftKey(int item, int textId, Image image, int type) {
        // Four entries per soft key, each keyed by slot | id: the raw text id (slot 0), the
        // resolved label, the image when one is given, and the priority used by showSoftKey and
        // getSlotValue.
        softKeys.put(new Integer(0 | item), new Integer(textId));
        softKeys.put(new Integer(ITEM_LABEL | item), getString(textId));
        if (image != null) {
            softKeys.put(new Integer(ITEM_IMAGE | item), image);
        }
        // Registering an id again without an image keeps any image stored earlier, because that
        // entry is not removed.
        softKeys.put(new Integer(ITEM_VALUE | item), new Integer(type));
    }

    /**
     * Returns entry {@code index} of the loaded archive.
     *
     * @param index entry index
     * @return copy of the entry bytes
     **/
    private static byte[] readResource(int index) {
        // Archive layout: bytes 4 to 7 hold the entry count, and from byte 8 there is one 4-byte
        // start offset per entry. An entry ends where the next one starts; the last ends at the
        // end of the archive. Example: count 3 and offsets 20, 50, 90 in a 120-byte archive give
        // sizes 30, 40 and 30.
        int archiveSize = resourceBytes.length;
        int entryCount = readInt(4);
        int startOffset = readInt(8 + (index << 2));
        int entrySize;
        if (index == entryCount - 1) {
            entrySize = archiveSize - startOffset;
        } else {
            entrySize = readInt(8 + (index << 2) + 4) - startOffset;
        }
        // The entry is copied, so the caller may keep it after another archive is loaded.
        byte[] data = new byte[entrySize];
        System.arraycopy(resourceBytes, startOffset, data, 0, entrySize);
        return data;
    }

    public final void paint(Graphics g) {
        // Only synchronous repaints from repaintNow draw; the MIDlet paints the frame first and
        // the soft keys go on top.
        if (repainting) {
            midlet.paint(g);
            // The clip is widened to the full 128x128 area so the labels are not cut by a clip the
            // MIDlet left behind.
            g.setClip(0, 0, 128, 128);
            g.setFont(font);

            // The left key sits 2 pixels from the left edge, with its bottom at y 126.
            if (leftIndex != -1) {
                if (leftImage != null) {
                    g.drawImage(leftImage, 2, 126 - leftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    // outlined text
                    g.setColor(0);
                    // Black copies one pixel left, up, right and down of the final position (3,
                    // 125) form an outline, and the white copy drawn last sits on top.
                    g.drawString(leftText, 2, 125, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(leftText, 3, 124, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(leftText, 4, 125, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(leftText, 3, 126, Graphics.BOTTOM | Graphics.LEFT);
                    g.setColor(16777215);
                    g.drawString(leftText, 3, 125, Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            if (rightIndex != -1) {
                if (rightImage != null) {
                    g.drawImage(rightImage, 126 - rightImage.getWidth(), 126 - rightImage.getHeight(),
                            Graphics.TOP | Graphics.LEFT);
                    return;
                }
                // The right label is anchored by its right edge at x 126 and uses the same four
                // black copies under a white one.
                g.setColor(0);
                g.drawString(rightText, 125, 125, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightText, 126, 124, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightText, 127, 125, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightText, 126, 126, Graphics.BOTTOM | Graphics.RIGHT);
                g.setColor(16777215);
                g.drawString(rightText, 126, 125, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    public static Image loadImage(int resourceId) {
        Image img = null;
        if (resourceId != -1) {
            byte[] b = loadResource(resourceId);
            // Only id -1 gives null. Loading or decoding failures surface as exceptions to the
            // caller.
            img = Image.createImage(b, 0, b.length);
        }
        return img;
    }

    /**
     * Replaces the first occurrence of {@code old} with {@code rep} in {@code s}.
     *
     * @param s   text to search within
     * @param old token to find e.g. {@code "%U"}
     * @param rep replacement string
     * @return result with the first occurrence replaced, or {@code s} if not found
     */
    private static String replace(String s, String old, String rep) {
        // Only the first occurrence is replaced; formatMessage relies on this for numbered tokens.
        int i = s.indexOf(old);
        if (i >= 0) {
            return s.substring(0, i) + rep + s.substring(i + old.length());
        }
        return s;
    }

    /**
     * Called when the canvas is shown. Resumes the game unless the skip flag is set.
     */
    protected final void showNotify() {
        try {
            // The skip flag is consumed once, so only the show that follows showCanvas avoids
            // calling startApp.
            if (skipShowNotify) {
                skipShowNotify = false;
                return;
            }
            midlet.startApp();
        } catch (Throwable t) {
            // avoid crashes
        }
    }

    /**
     * Returns the reusable graphics holder, created on first call.
     *
     * @return the cached graphics holder
     **/
    public static Object[] getGraphicsState() {
        // The same array is handed out every time. paintScript stores the frame's Graphics in slot
        // 0, and the draw helpers add slot 1's origin, which starts at (0, 0) and changes only
        // through setTranslation.
        if (graphicsState == null) {
            graphicsState = new Object[2];
            graphicsState[1] = new int[2];
        }
        return graphicsState;
    }

    /**
     * Creates the game state, loads the high scores and the saved game.
     *
     * @param game      main game state
     * @param font      font used for texts
     * @param titleFont font used for banners
     **/
    public static void initGame(Object[] game, Object[] font, Object[] titleFont) {
        // game[9] holds menu-level ints: [0] is the 5000 ms budget of screen 19, [1] the id of the
        // music playing (-1 for none), [4] a list selection to restore (-1 for none). game[13]
        // holds six flags used by navigation and loading.
        game[9] = new int[9];
        game[13] = new boolean[6];
        ((int[]) game[9])[0] = 5000;
        ((int[]) game[9])[1] = -1;
        ((int[]) game[9])[4] = -1;

        // Stage state: [0] byte flags, [9] the 38 ints read as st elsewhere, [10] the combo
        // timestamp, [2] per-round scores in mode 2, [17] the achievement queue whose length is
        // [0][0] = 16, [12] and [13] the text and banner fonts. st[5] = -1 means no soft key is
        // waiting.
        Object[] stage = new Object[22];
        stage[0] = new byte[11];
        stage[9] = new int[38];
        stage[10] = new long[1];
        ((int[]) stage[9])[5] = -1;
        stage[2] = new int[4];
        ((byte[]) stage[0])[0] = 16;
        stage[17] = new short[((byte[]) stage[0])[0]];
        stage[12] = font;
        stage[13] = titleFont;
        // Both per-level flag arrays must exist before clearAchievements, which also zeroes the
        // streak counters and the achievements.
        levelsScored = new byte[10];
        levelsWon = new byte[10];
        clearAchievements(stage);
        game[4] = stage;
        game[1] = font;

        // High score menu state: [0] the two lists built lazily by buildMenus, [1] their back
        // targets, [2] the list in use, [3] a one-element flag set by setMenuMode when scores were
        // just submitted.
        Object[] menu = new Object[4];
        menu[3] = new boolean[1];
        highScoreMenu = new int[5];
        // One table per row of getTexts, with one value per rank. Six ranks are allocated so that
        // an insertion can push the fifth entry down before saveHighScores drops it.
        String[][] texts = GameMidlet.instance.getTexts();
        highScoreMenu[0] = texts.length;
        highScoreMenu[1] = 1;
        highScoreValues = new int[highScoreMenu[0]][6][highScoreMenu[1]];
        readHighScores();
        game[3] = menu;
        // setMenuMode with mode 2 returns false, so game[13][4] starts false.
        boolean single = setMenuMode((Object[]) game[3], 2);
        ((boolean[]) game[13])[4] = single;

        try {
            // An IOException from MenuScreen.initFont leaves game[0] null.
            Object[] smallFont = new Object[3];
            MenuScreen.initFont(smallFont, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
            game[0] = smallFont;
        } catch (IOException e) {
        }

        MenuScreen.setCursorBox(game);

        // The gamedata record is read in exactly the order handleNavigation writes it: a state
        // byte and a score byte per level, the unlock bits, 13 achievement bytes, the two 10-byte
        // flag arrays, and one byte for st[14]. Any exception while reading wipes all progress
        // through resetGame.
        byte[] d = readRecord("gamedata");
        if (d != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(d);
                DataInputStream dis = new DataInputStream(bais);
                for (int k = 0; k < MenuScreen.pageStates.length; k++) {
                    MenuScreen.pageStates[k] = (byte) dis.read();
                    MenuScreen.pageScores[k] = (byte) dis.read();
                }
                unlockFlags = dis.readInt();
                dis.read(achievements);
                dis.read(levelsScored);
                dis.read(levelsWon);
                ((int[]) ((Object[]) game[4])[9])[14] = dis.read();
            } catch (Exception e) {
                resetGame(game);
            }
        } else {
            // Without a save, every level is locked except level 0.
            for (int k = 0; k < MenuScreen.pageStates.length; k++) {
                MenuScreen.pageStates[k] = 0;
            }
            MenuScreen.unlockLevel(0);
        }
        ((int[]) game[9])[1] = -1;
        // Caption drawn under the loading ring by paintScript.
        game[2] = getString(42);
    }

    private static void closeDialog(Object[] game) {
        // Resetting game[9][2] restarts both the text browser index and the cheat key counter,
        // which share that slot.
        if (game[12] != null) {
            ((int[]) game[9])[2] = 0;
            MenuScreen.dispose((Object[]) game[12]);
            game[12] = null;
        }
    }

    /**
     * Opens the info dialog, or in cheat mode the text browser.
     *
     * @param game main game state
     **/
    private static void showScoreDialog(Object[] game) {
        // The dialog is 96 pixels high minus a soft key bar and centred vertically: with
        // lineHeight 14, h = 82 and y = (128 - 82) >> 1 = 23.
        int h = 96 - lineHeight;
        int y = 128 - h >> 1;

        // In cheat mode with the dialog open, the dialog becomes a browser over string ids. An
        // index below 0 wraps to 122 and one past 122 to 0, the text is "id / 123" followed by
        // that string, and the timer is set to Integer.MAX_VALUE so the dialog stays until key 5
        // closes it.
        if (((boolean[]) game[13])[3] && game[12] != null) {
            int cnt = ((int[]) game[9])[2] < 0 ? 122 : ((int[]) game[9])[2] % 123;
            ((int[]) game[9])[2] = cnt;
            MenuScreen.setItem((Object[]) game[12], 0, 1,
                    ((int[]) game[9])[2] + " / " + 123 + "\\n\\n" + getString(((int[]) game[9])[2]), -1);
            ((int[]) game[9])[3] = Integer.MAX_VALUE;
            MenuScreen.setBounds((Object[]) game[12], 0, 0, 128, 128);
            return;
        }
        ((int[]) game[9])[3] = 2000;
        // Otherwise a new dialog shows text 19 for 2000 ms, counted down at the end of
        // handleNavigation. In cheat mode the recursive call fills it as the browser instead.
        Object[] newArr = new Object[24];
        MenuScreen.initDefaults(newArr);
        game[12] = newArr;
        MenuScreen.configure((Object[]) game[12], 1, 1, 3);
        MenuScreen.setSoftKey((Object[]) game[12], 1, 0);
        MenuScreen.setLayout((Object[]) game[12], 4);
        if (((boolean[]) game[13])[3]) {
            showScoreDialog(game);
            return;
        }
        MenuScreen.setItem((Object[]) game[12], 0, 1, getString(19), -1);
        MenuScreen.setBounds((Object[]) game[12], 16, y, 96, h);
    }

    /**
     * Updates the current screen.
     *
     * @param game   main game state
     * @param type   current screen id
     * @param dt     elapsed time in milliseconds
     * @return action to perform: -1 = none, -2 = back, -3 = return, other = action id
     */
    private static int handleNavigation(Object[] game, int type, int dt) {
        // game[13][2], set by cancelScript, is consumed here. On screen 26 the call returns action
        // 7 at once; elsewhere the screen's music is chosen again, because cancelScript also
        // cleared the stored music id.
        if (((boolean[]) game[13])[2]) {
            ((boolean[]) game[13])[2] = false;
            if (type == 26) {
                return 7;
            }
            playScreenMusic(game, type);
        }

        // game[9][7] is the timer that ends a direction animation in drawHelper. It runs only
        // while game[9][6] is non-zero.
        if (((int[]) game[9])[6] != 0) {
            ((int[]) game[9])[7] -= dt;
        }

        switch (type) {
            // While the achievement popup is open it receives the ticks, and nothing else on the
            // screen updates.
            case 17:
                if (game[11] != null) {
                    MenuScreen.tick((Object[]) game[11], dt);
                    return -1;
                }
                break;
            // These screens end when their animation finishes or when select set game[13][1]. The
            // flag is cleared, and -2 follows the first link of the screen.
            case 18:
            case 35:
            case 36:
                if (!((boolean[]) game[13])[1] && !MenuScreen.isFinished((Object[]) game[6])) {
                    MenuScreen.advance((Object[]) game[6], dt);
                    break;
                }
                ((boolean[]) game[13])[1] = false;
                return -2;
            // The 5000 ms budget is set only in initGame, so it is shared by every visit to this
            // screen.
            case 19:
                if (((boolean[]) game[13])[1]) {
                    return -2;
                }
                ((int[]) game[9])[0] -= dt;
                if (((int[]) game[9])[0] < 0) {
                    return -2;
                }
                break;
            // Returns -3 (back) once updateHighScores reports that the high score menu has closed.
            case 20:
                if (updateHighScores((Object[]) game[3], dt) != 0) {
                    return -3;
                }
                break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 28:
            // Game screens. The labelled block sets result to 0 to stay, 1 to leave with action 7,
            // 2 or 3 to leave with action 9, or 4 when a mode 1 run has ended. Saving and the
            // mapping of result to an action follow after it.
            case 29: {
                Object[] stage = (Object[]) game[4];
                int[] st = (int[]) stage[9];
                int result;
                update:
                {
                    // A queued banner opens first, and nothing else moves this tick. Its id is
                    // kept in st[6] so the close logic below knows which banner ended.
                    if (pendingBanner != -1) {
                        switch (pendingBanner) {
                            // Banner 0 closes the current banner and returns to play;
                            // updateBannerKeys below shows soft key 9 again.
                            case 0:
                                closeBanner(stage);
                                break;
                            // Round start. On a bonus level the first time shows text 55 and sets
                            // unlock bit 16 (65536); later bonus levels show text 65 with the
                            // number 20. Normal levels show the level label from stage[15].
                            case 1: {
                                String text;
                                if (((byte[]) stage[0])[1] != 0) {
                                    text = hasFlag(65536)
                                            ? formatMessage(getString(65), new String[]{Integer.toString(20)})
                                            : getString(55);
                                    unlockFlags |= 0x10000;
                                } else {
                                    text = formatMessage(getString(64), new String[]{(String) stage[15]});
                                }
                                showBanner(stage, text, 0);
                                playEffect(65555);
                                break;
                            }
                            // Lost round. Effects are cut first so the jingle is not refused by
                            // playEffect, and the save is marked dirty.
                            case 2:
                                clearEffect();
                                showBanner(stage, getString(66), 0);
                                playEffect(65557);
                                stateDirty = true;
                                break;
                            // Won round. In mode 0 the score is submitted for the level,
                            // stage[0][4] records whether it was a best, and the next level (if
                            // below 10) is unlocked when still locked.
                            case 3:
                                clearEffect();
                                showBanner(stage, getString(67), 0);
                                playEffect(65556);
                                if (Engine.playMode == 0) {
                                    int best = MenuScreen.setBestScore(st[25], computeProgress(stage)) ? 1 : 0;
                                    ((byte[]) stage[0])[4] = (byte) best;
                                    if (st[25] + 1 < 10 && MenuScreen.pageStates[st[25] + 1] == 0) {
                                        MenuScreen.unlockLevel(st[25] + 1);
                                    }
                                }
                                stateDirty = true;
                                break;
                            // Start of mode 2. The banner names 180, matching st[11] = 180 * 1000
                            // ms set when node 15 is entered.
                            case 4:
                                showBanner(stage, formatMessage(getString(74), new String[]{Integer.toString(180)}), 0);
                                playMusic(-1, 0);
                                playEffect(65555);
                                break;
                            case 5:
                                showBanner(stage, getString(68), 0);
                                break;
                            // Stats banner. st[37] holds the play time in ms and is turned into
                            // seconds in place. Example: 125000 ms gives 125 s, that is 2 minutes
                            // and 5 seconds, shown as "02:05". The nine arguments fill %0U to %8U.
                            case 6: {
                                st[37] = st[37] / 1000;
                                int minutes = st[37] / 60;
                                int seconds = st[37] % 60;
                                String time = (minutes > 9 ? Integer.toString(minutes) : "0" + minutes) + ":"
                                        + (seconds > 9 ? Integer.toString(seconds) : "0" + seconds);
                                showBanner(stage, formatMessage(getString(72), new String[]{
                                        Integer.toString(st[25] + 1), getString(59),
                                        Integer.toString(st[34]), getString(60),
                                        Integer.toString(st[35]), getString(61),
                                        Integer.toString(st[36]), getString(63), time}), 2);
                                break;
                            }
                            case 7:
                                showBanner(stage, formatMessage(getString(69), new String[]{Integer.toString(score)}), 0);
                                break;
                            // After a best score, achievement 3 is granted for more than 99
                            // percent. Achievement 4 is granted once every level is unlocked and
                            // no level in state 1 scores below 100. The save is written only when
                            // one of these was granted.
                            case 8: {
                                showBanner(stage, formatMessage(getString(70), new String[]{" "}), 0);
                                boolean unlocked = false;
                                if (!isFlagSet(3) && computeProgress(stage) > 99) {
                                    unlockFlag(stage, 3);
                                    unlocked = true;
                                }
                                if (!isFlagSet(4)) {
                                    boolean all = true;
                                    for (int k = 0; k < 10; k++) {
                                        if (MenuScreen.pageStates[k] == 0
                                                || MenuScreen.pageStates[k] == 1 && MenuScreen.pageScores[k] < 100) {
                                            all = false;
                                            break;
                                        }
                                    }
                                    if (all) {
                                        unlockFlag(stage, 4);
                                        unlocked = true;
                                    }
                                }
                                stateDirty = unlocked;
                                break;
                            }
                            // Takes the achievement at the front of stage[17], shifts the rest
                            // forward and marks the last slot empty. texts holds 13 names followed
                            // by 13 descriptions, so achievement k uses texts[k] and texts[13 +
                            // k]; for example, k = 2 gives ids 76 and 89.
                            case 9: {
                                short achievement = ((short[]) stage[17])[0];
                                if (((short[]) stage[17])[0] != -1) {
                                    for (int k = 0; k < ((byte[]) stage[0])[0] - 1; k++) {
                                        ((short[]) stage[17])[k] = ((short[]) stage[17])[k + 1];
                                    }
                                }
                                ((short[]) stage[17])[((byte[]) stage[0])[0] - 1] = -1;
                                String text = "";
                                int[] texts = {-2, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90,
                                        91, 92, 93, -2, 94, 95, 96, 97, 98};
                                for (int k = 0; k < 13; k++) {
                                    if (achievement == k) {
                                        text = formatMessage(getString(73), new String[]{getString(115),
                                                getString(texts[k]), getString(texts[(texts.length >> 1) + k])});
                                        break;
                                    }
                                }
                                showBanner(stage, text, 3);
                                break;
                            }
                            case 10:
                                showBanner(stage, getString(71), 0);
                                break;
                            case 11:
                                // The unlock message was prepared by unlockFlagDeferred; the new
                                // bits are saved.
                                showBanner(stage, message, 1);
                                stateDirty = true;
                                break;
                            // Empty full-height banner; paintScript draws the level overview map
                            // inside it.
                            case 12:
                                showBanner(stage, "", 4);
                                break;
                            default:
                                break;
                        }
                        // Opening a banner clears pending input, so a key pressed before it cannot
                        // act on it at once.
                        st[6] = pendingBanner;
                        pendingBanner = -1;
                        clearInput(stage);
                        // Only banner 0 restores the play soft keys now. Other banners set their
                        // keys once fully open.
                        if (st[6] == 0) {
                            updateBannerKeys(stage);
                        }
                        result = 0;
                    } else {
                        // stage[0][5] asks once for the soft keys to be refreshed. resetRound and
                        // action 10 set it.
                        if (((byte[]) stage[0])[5] != 0) {
                            updateBannerKeys(stage);
                            ((byte[]) stage[0])[5] = 0;
                        }
                        // Soft key 9 pressed during play (stored by handleKey) leaves the
                        // game screen with result 1.
                        if (st[5] != -1) {
                            int key = st[5];
                            clearInput(stage);
                            if (key == 9) {
                                result = 1;
                                break update;
                            }
                        }
                        // Time accumulates until there are at least 16 ms, and one step is capped
                        // at 333 ms. Example: 10 ms ticks update every second tick with a step of
                        // 20; a 700 ms stall gives one step of 333 and the rest is dropped.
                        st[7] += dt;
                        if (st[7] >= 16) {
                            int step = st[7];
                            if (step > 333) {
                                step = 333;
                            }
                            st[7] = 0;
                            // st[22] is the fire cooldown. The timers below run only while no
                            // banner is open, so a banner pauses the round.
                            st[22] -= step;
                            if (stage[11] == null) {
                                st[27] -= step;
                                st[29] -= step;
                                st[30] -= step;
                            }
                            // Flying items and pooled sprites keep moving even under a banner.
                            moveSprites(stage, step);
                            updateSprites(spritePool, step);
                            if (stage[11] == null) {
                                st[37] += step;
                                // Direction bit 1 moves the map left and bit 2 moves it right;
                                // left wins when both are held.
                                if ((st[4] & 1) != 0) {
                                    Terrain.rotateBack((Object[]) stage[20], step);
                                } else if ((st[4] & 2) != 0) {
                                    Terrain.rotate((Object[]) stage[20], step);
                                }
                                for (int k = 0; k < ((Object[][]) stage[1]).length; k++) {
                                    Terrain.advance(((Object[][]) stage[1])[k], step);
                                }
                                // st[16] times the blinking of the combo text while it is shown.
                                if (((byte[]) stage[0])[8] != 0) {
                                    st[16] += step;
                                }
                                st[17] += step;
                                // Mode 2 ends as a win once the elapsed time st[12] passes the
                                // limit st[11].
                                if (Engine.playMode == 2) {
                                    st[12] += step;
                                    if (st[12] > st[11]) {
                                        finishRound(stage, true);
                                    }
                                } else if (Engine.playMode == 1) {
                                    st[0] += step;
                                    if (st[0] > speedUpInterval) {
                                        st[0] = 0;
                                        for (int k = 0; k < ((Object[][]) stage[1]).length; k++) {
                                            int speed = Terrain.getPosition(((Object[][]) stage[1])[k]) + speedStep;
                                            Terrain.setPosition(((Object[][]) stage[1])[k], speed > maxSpeed ? maxSpeed : speed);
                                        }
                                    }
                                }
                                // Bonus level: once 20 shots are used and none is in flight, a
                                // 1000 ms countdown runs and the round then ends as won.
                                if (((byte[]) stage[0])[1] != 0) {
                                    if (st[3] > 0) {
                                        st[3] -= step;
                                        if (st[3] <= 0) {
                                            finishRound(stage, true);
                                        }
                                    } else {
                                        st[2] += step;
                                        if (st[1] >= 20 && st[20] == 0) {
                                            st[3] = 1000;
                                        }
                                    }
                                }
                                // An unlock that arrived while a banner was open is applied on the
                                // first play step after the banners close.
                                if (unlockDeferred) {
                                    unlockDeferred = false;
                                    unlockFlagDeferred(deferredFlag);
                                }
                            } else {
                                // With a banner open, st[8] grows to 500 over 500 ms as its
                                // opening animation (paintScript scales the box by st[8] / 500);
                                // direction bit 16 skips it. The banner's soft keys are set once,
                                // when st[8] first reaches 500.
                                int previous = st[8];
                                st[8] += step;
                                if ((st[4] & 0x10) != 0) {
                                    st[8] = 500;
                                }
                                if (st[8] >= 500) {
                                    st[8] = 500;
                                    if (previous < 500) {
                                        updateBannerKeys(stage);
                                    }
                                    int[] resp = MenuScreen.tick((Object[]) stage[11], step);
                                    // resp[0] == 0 means a soft key closed the banner, and the
                                    // chain below picks the next banner or a result. Example in
                                    // mode 0 after a win: 3, then 6 (stats), then 8 if it was a
                                    // best score, then 9 while achievements are queued, then 10
                                    // after the last level (index 9); otherwise result 2.
                                    if (resp != null && resp[0] == 0) {
                                        int banner = st[6];
                                        if (banner == 1 || banner == 4) {
                                            pendingBanner = 12;
                                        } else if (banner == 12 || banner == 11) {
                                            pendingBanner = 0;
                                        } else if (banner == 3) {
                                            pendingBanner = 6;
                                        } else if (banner == 2) {
                                            pendingBanner = Engine.playMode == 0 ? 5 : 6;
                                        } else if (banner == 6) {
                                            // Mode 1 has no stats chain after banner 6: result 4
                                            // on normal levels, which leads to the high score
                                            // handling below, and result 2 on a bonus level.
                                            if (Engine.playMode == 1) {
                                                result = ((byte[]) stage[0])[1] != 0 ? 2 : 4;
                                                break update;
                                            }
                                            if (Engine.playMode == 0) {
                                                if (((byte[]) stage[0])[4] != 0) {
                                                    pendingBanner = 8;
                                                } else if (hasPending(stage)) {
                                                    pendingBanner = 9;
                                                } else {
                                                    if (st[25] != 9) {
                                                        result = 2;
                                                        break update;
                                                    }
                                                    pendingBanner = 10;
                                                }
                                            } else {
                                                // Mode 2 leaves on a bonus level. Otherwise it shows
                                                // queued achievements, then banner 5 once the round
                                                // counter st[10] equals st[9], and in any other case
                                                // starts the next round.
                                                if (((byte[]) stage[0])[1] != 0) {
                                                    result = 2;
                                                    break update;
                                                }
                                                if (hasPending(stage)) {
                                                    pendingBanner = 9;
                                                } else if (st[10] == st[9]) {
                                                    pendingBanner = 5;
                                                } else {
                                                    resetRound(stage);
                                                }
                                            }
                                        } else if (banner == 8) {
                                            if (hasPending(stage)) {
                                                pendingBanner = 9;
                                            } else {
                                                if (st[25] != 9) {
                                                    result = 2;
                                                    break update;
                                                }
                                                pendingBanner = 10;
                                            }
                                        } else if (banner == 10) {
                                            result = 2;
                                            break update;
                                        } else if (banner == 7) {
                                            if (hasPending(stage)) {
                                                pendingBanner = 9;
                                            } else {
                                                pendingBanner = 5;
                                            }
                                        } else if (banner == 9) {
                                            if (hasPending(stage)) {
                                                pendingBanner = 9;
                                            } else if (Engine.playMode == 0) {
                                                if (st[25] != 9) {
                                                    result = 2;
                                                    break update;
                                                }
                                                pendingBanner = 10;
                                            } else {
                                                pendingBanner = 5;
                                            }
                                        } else if (banner == 5) {
                                            // Banner 5 offers two soft keys. Key 2 restarts the
                                            // same level in the same mode; any other key leaves
                                            // with result 3.
                                            if (resp[1] != 2) {
                                                result = 3;
                                                break update;
                                            }
                                            playMusic(-1, 0);
                                            setPlayMode(stage, Engine.playMode, st[25]);
                                            resetRound(stage);
                                        }
                                    }
                                }
                            }
                        }
                        result = 0;
                    }
                }
                // Progress is written at most once per tick and never in cheat mode. The byte
                // layout must match the reader in initGame.
                if (stateDirty) {
                    if (!((boolean[]) game[13])[3]) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        try {
                            for (int i = 0; i < MenuScreen.pageStates.length; i++) {
                                dos.write(MenuScreen.pageStates[i]);
                                dos.write(MenuScreen.pageScores[i]);
                            }
                            dos.writeInt(unlockFlags);
                            dos.write(achievements);
                            dos.write(levelsScored);
                            dos.write(levelsWon);
                            dos.write((byte) ((int[]) ((Object[]) game[4])[9])[14]);
                            dos.close();
                            saveRecord("gamedata", baos.toByteArray());
                        } catch (IOException ex) {
                        }
                    }
                    stateDirty = false;
                }
                if (result == 1) {
                    return 7;
                }
                if (result == 2) {
                    return 9;
                }
                // A mode 1 run has ended. The score is inserted into table 0 by walking up from
                // the fifth row.
                if (result == 4) {
                    if (Engine.playMode == 1) {
                        int[] scores = {score};
                        highScoreMenu[2] = 0;
                        int[] entry = new int[1];
                        for (int i = 0; i < scores.length; i++) {
                            entry[i] = scores[i];
                        }
                        int rank;
                        // Example: with a table of 500, 400, 300, 200, 100 and a score of 350,
                        // rows 100, 200 and 300 each move down, rank goes from 6 to 3, and the
                        // score lands in row 2. A score not above 100 gets rank -1 and nothing is
                        // saved.
                        if (entry[0] > highScoreValues[0][4][0]) {
                            rank = 6;
                            for (int k = 4; k >= 0; k--) {
                                if (entry[0] > highScoreValues[0][k][0]) {
                                    highScoreValues[0][k + 1] = highScoreValues[0][k];
                                    rank--;
                                    if (k == 0) {
                                        highScoreValues[0][k] = entry;
                                        break;
                                    }
                                }
                                if (entry[0] <= highScoreValues[0][k][0]) {
                                    highScoreValues[0][k + 1] = entry;
                                    break;
                                }
                            }
                            saveHighScores();
                        } else {
                            rank = -1;
                        }
                        highScoreMenu[4] = rank;
                        int newRank = highScoreMenu[4];
                        // setMenuMode with mode 1 marks the scores as just submitted, so the menu
                        // opens on the score list.
                        if (setMenuMode((Object[]) game[3], 1)) {
                            return 8;
                        }
                        if (newRank != -1) {
                            pendingBanner = 7;
                            // break returns -1 from this call, so the queued banner opens on the
                            // next tick.
                            break;
                        }
                        if (hasPending((Object[]) game[4])) {
                            pendingBanner = 9;
                            break;
                        }
                        pendingBanner = 5;
                    }
                    break;
                }
                if (result == 3) {
                    return 9;
                }
                break;
            }
            case 27:
                if (updateHighScores((Object[]) game[3], dt) != 0) {
                    return -2;
                }
                break;
            default:
                break;
        }
        // The info dialog from showScoreDialog counts down on every screen and closes when the
        // timer reaches zero.
        if (((int[]) game[9])[3] > 0) {
            ((int[]) game[9])[3] -= dt;
            if (game[12] != null) {
                MenuScreen.tick((Object[]) game[12], dt);
            }
            if (((int[]) game[9])[3] <= 0) {
                closeDialog(game);
            }
        }
        return -1;
    }

    /**
     * Fills the whole screen with the menu background colour 896739.
     */
    private static void clearScreen(Object[] gs) {
        setColor(gs, 896739);
        fillRect(gs, 0, 0, 128, 128);
    }

    /**
     * Returns the text for a menu title or item, or {@code null} for an empty text.
     *
     * @param game   main game state
     * @param screen screen id
     * @param textId text id
     * @param item   item index, {@code -1} for the title
     * @return text to show
     **/
    private static String measureAndWrap(Object[] game, int screen, int textId, int item) {
        // The condition is false only for screen 0, item 3, which always shows text 39 whatever
        // textId says. Every other text is looked up, and an empty string becomes null.
        if (screen == 3 || screen != 0 || item == 0 || item == 11 || item != 3) {
            String str;
            if ((str = getString(textId)) != null && str.length() == 0) {
                return null;
            }
            // Items 3 to 15 of screen 1 start with the same backslash-n sequence that separates
            // high score rows.
            if (screen == 1) {
                switch (item) {
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        return "\\n" + str;
                    default:
                        break;
                }
            }
            return str;
        }
        return getString(39);
    }

    /**
     * Screen specific list setup: phase 1 sets fonts, phase 2 sets the option values.
     **/
    private static void addMenuItems(Object[] game, int screen, Object[] list, int phase) {
        // Phases 0 and 3 do nothing. Phase 1 runs once after the items are read, and phase 2 every
        // time the screen opens. Phase 2 shows the current sound setting (1 when music is on) in
        // option 0 on screen 4 and in option 1 on screen 10.
        if (phase != 0) {
            if (phase == 1) {
                switch (screen) {
                    case 7:
                    case 8:
                        MenuScreen.bindFonts(list, null, (Object[]) game[0], (Object[]) game[0]);
                        break;
                    default:
                        break;
                }
                return;
            }
            if (phase == 2) {
                int enabled;
                if (musicOn == 0) {
                    enabled = 0;
                } else {
                    enabled = 1;
                }
                switch (screen) {
                    case 4:
                        MenuScreen.setOption(list, 0, enabled);
                        break;
                    case 10:
                        MenuScreen.setOption(list, 1, enabled);
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Group 1 counts as compatible with every group, so moving to or from it never unloads groups
     * or plans group loading steps.
     */
    private static boolean matchesPair(int a, int b) {
        if (b != 1 && a != 1) {
            return false;
        }
        return true;
    }

    /**
     * true when loading starts: all sound stops and the music id is forgotten, so the music starts
     * again afterwards. false when a screen opens: the MIDlet is asked to redraw.
     */
    private static void onLoading(Object[] game, boolean starting) {
        if (starting) {
            clearMusic();
            clearEffect();
            ((int[]) game[9])[1] = -1;
            return;
        }
        GameMidlet.instance.reset();
    }

    /**
     * Effects and music share one switch: level 3 means on and 0 means off. Switching on stops and
     * then resumes any kept music object.
     */
    private static void setSoundFlag(boolean sound) {
        int level;
        if (sound) {
            level = 3;
        } else {
            level = 0;
        }
        effectsOn = level;
        if (level == 0) {
            clearEffect();
        }
        musicOn = level;
        if (level == 0) {
            clearMusic();
            return;
        }
        stopSound(musicSound);
        if (musicOn != 0 && musicSound != null) {
            try {
                musicSound.resume();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts or stops the menu music for the given screen.
     **/
    private static void playScreenMusic(Object[] game, int idx) {
        // The listed screens and screen 26 are silent; every other screen plays the same menu
        // track.
        int music;
        if (idx != 7 && idx != 18 && idx != 10 && idx != 11 && idx != 6 && idx != 4 && idx != 9 && idx != 22
                && idx != 12 && idx != 23 && idx != 28 && idx != 29 && idx != 24 && idx != 25) {
            if (idx == 26) {
                music = -1;
            } else {
                music = 65547;
            }
        } else {
            music = -1;
        }

        // Keeping the id in game[9][1] stops the track from restarting when moving between screens
        // that share it; -1 stops the music.
        if (music == -1) {
            clearMusic();
        } else if (music != ((int[]) game[9])[1]) {
            playMusic(music, 0);
        }
        ((int[]) game[9])[1] = music;
    }

    /**
     * Wipes the level states and scores, every high score (saved at once), the unlock bits, the
     * per-level flags and the achievements, and deletes the gamedata record. game[13][0] makes
     * screen 17 drop its list the next time it opens.
     */
    private static void resetGame(Object[] game) {
        for (int i = 0; i < MenuScreen.pageStates.length; i++) {
            MenuScreen.pageStates[i] = 0;
            MenuScreen.pageScores[i] = 0;
        }
        for (int s = 0; s < highScoreMenu[0]; s++) {
            for (int l = 0; l < 5; l++) {
                for (int v = 0; v < highScoreMenu[1]; v++) {
                    highScoreValues[s][l][v] = 0;
                }
            }
        }
        saveHighScores();
        MenuScreen.selectLevel(0);
        MenuScreen.unlockLevel(0);
        unlockFlags = 0;
        clearAchievements((Object[]) game[4]);
        setStageIndex((Object[]) game[4], 0);
        MenuScreen.setCursor(0);
        ((boolean[]) game[13])[0] = true;
        ((int[]) ((Object[]) game[4])[9])[14] = 0;
        saveRecord("gamedata", null);
    }

    /**
     * Returns {@code true} if the list uses layout 4 or 5.
     *
     * @param list list to test
     * @return {@code true} for layout 4 or 5
     */
    private static boolean isSelectableState(Object[] list) {
        // Lists with layout 4 or 5 are measured and centred; other layouts fill the whole screen.
        if (MenuScreen.getLayout(list) != 4 && MenuScreen.getLayout(list) != 5) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether an item of a screen is shown.
     *
     * @param state screen id
     * @param item  item index
     * @return {@code true} if the item is shown
     */
    private static boolean isAllowed(int state, int item) {
        // Screen 0 hides items 0, 1, 4, 7, 8 and 11, and shows item 3 only when text 39 exists.
        // Screen 4 keeps item 0 and hides items 1 to 4. Screen 10 keeps item 1 and hides items 2
        // to 4. Everything else is shown.
        switch (state) {
            case 0:
                if (item == 8) {
                    return false;
                }
                if (item == 1) {
                    return false;
                }
                if (item == 7) {
                    return false;
                }
                if (item == 3) {
                    if (getString(39) != null) {
                        return true;
                    }
                    return false;
                }
                if (item == 0) {
                    return false;
                }
                if (item == 11) {
                    return false;
                }
                if (item == 4) {
                    return false;
                }
                break;
            case 4:
                if (item == 0) {
                    return true;
                }
                if (item == 1) {
                    return false;
                }
                if (item == 2) {
                    return false;
                }
                if (item == 4) {
                    return false;
                }
                if (item == 3) {
                    return false;
                }
                break;
            case 10:
                if (item == 1) {
                    return true;
                }
                if (item == 2) {
                    return false;
                }
                if (item == 3) {
                    return false;
                }
                if (item == 4) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Sets up a list; screen 17 is filled with the unlocked achievements.
     *
     * @param game   main game state
     * @param state  screen id
     * @param list   list being built
     * @param type   list type
     * @param count  item count
     * @param flags  list flags
     */
    private static void addItemsForState(Object[] game, int state, Object[] list, int type, int count, int flags) {
        // Screen 17 ignores the scripted item count. The list is reconfigured with one entry per
        // unlocked achievement (achievement 0 not counted) and labelled from flagLabels in
        // achievement order.
        if (state == 17) {
            int numFlags = 0;
            for (int i = 0; i < 13; i++) {
                if (isFlagSet(i) && i != 0) {
                    numFlags++;
                }
            }
            MenuScreen.dispose(list);
            MenuScreen.configure(list, type, numFlags, 0);
            int[] flagLabels = new int[]{-2, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86};
            int v = 0;
            for (int i = 0; i < 13; i++) {
                if (isFlagSet(i)) {
                    MenuScreen.setItem(list, v++, 0, getString(flagLabels[i]), -1);
                }
            }
            return;
        }
        MenuScreen.configure(list, type, count, flags);
    }

    /**
     * Adds an item to a list if it is shown on that screen.
     *
     * @param state screen id
     * @param list  the list being built
     * @param item  item index
     * @param type  item type
     * @param text  item text
     * @param value item value
     */
    private static void addAllowedItem(int state, Object[] list, int item, int type, String text, int value) {
        // Hidden items are simply left unset in the list.
        if (isAllowed(state, item)) {
            MenuScreen.setItem(list, item, type, text, value);
        }
    }

    /**
     * These screens are not pushed on the back stack when left, so going back never returns to
     * them.
     */
    private static boolean isSelectable(int state) {
        switch (state) {
            case 7:
            case 8:
            case 18:
            case 19:
                return false;
            default:
                return true;
        }
    }

    /**
     * Draws the sprite in slot 7 with the animation of the current direction.
     *
     * @param game     state holding the sprite
     * @param graphics the graphics context to draw into
     * @param unused   not used
     */
    public static final void drawHelper(Object[] game, Graphics graphics, int unused) {
        // game[9][8] holds the last direction bit from handleKey: 1 left, 2 right, 4 up,
        // 8 down, 16 select, mapped to animations 2, 3, 4, 5 and 1. Once the timer game[9][7]
        // drops below zero the bit is cleared, and the idle animation 0 follows. The sprite is
        // drawn at (64, 128).
        Object[] state = (Object[]) game[7];
        if (((int[]) game[9])[8] != 0) {
            switch (((int[]) game[9])[8]) {
                case 1:
                    MenuScreen.reset(state, 2);
                    break;
                case 2:
                    MenuScreen.reset(state, 3);
                    break;
                case 4:
                    MenuScreen.reset(state, 4);
                    break;
                case 8:
                    MenuScreen.reset(state, 5);
                    break;
                case 16:
                    MenuScreen.reset(state, 1);
                    break;
                default:
                    break;
            }
            if (((int[]) game[9])[7] < 0) {
                ((int[]) game[9])[8] = 0;
            }
        } else {
            MenuScreen.reset(state, 0);
        }
        getGraphicsState();
        MenuScreen.draw(state, graphics, 64, 128);
    }

    /**
     * Sets the game mode and the level to play.
     *
     * @param game      stage state
     * @param mode      game mode
     * @param itemIndex level index
     */
    private static void setPlayMode(Object[] game, int mode, int itemIndex) {
        // Any open banner is closed first. Every mode sets the level; mode 2 also restarts the
        // round counter and clears the stored round scores.
        closeBanner(game);
        playMode = mode;
        if (mode == 0) {
            setStageIndex(game, itemIndex);
            return;
        }
        if (playMode == 1) {
            setStageIndex(game, itemIndex);
            return;
        }
        if (playMode == 2) {
            setStageIndex(game, itemIndex);
            ((int[]) game[9])[10] = 0;
            for (int i = 0; i < ((int[]) game[2]).length; i++) {
                ((int[]) game[2])[i] = 0;
            }
        }
    }

    /**
     * st[25] and MenuScreen's selected level are kept in step.
     */
    private static void setStageIndex(Object[] game, int index) {
        ((int[]) game[9])[25] = index;
        MenuScreen.selectLevel(index);
    }

    public static final int getLevel(Object[] game) {
        return ((int[]) game[9])[25];
    }

    /**
     * Resets the bonus timers, replaces placeholder items in the queue and resets the players.
     *
     * @param game stage state
     **/
    private static void resetSprites(Object[] game) {
        ((int[]) game[9])[27] = 0;
        ((int[]) game[9])[28] = 0;
        ((int[]) game[9])[29] = 0;
        // The bonus timers st[27] to st[30] are zeroed. From the current queue position on,
        // entries holding a negative bonus marker become a normal item from pickSprite, and every
        // player's effects are cleared.
        if (game[7] != null) {
            for (int i = ((int[]) game[9])[21]; i < ((int[]) game[7]).length; i++) {
                if (((int[]) game[7])[i] < 0) {
                    ((int[]) game[7])[i] = pickSprite(game);
                }
            }
        }
        ((int[]) game[9])[30] = 0;
        if (game[1] != null) {
            for (int i = 0; i < ((Object[][]) game[1]).length; i++) {
                Terrain.clearTimers(((Object[][]) game[1])[i]);
            }
        }
    }

    /**
     * Two digits, so 5 becomes "05"; -1 keeps the text already shown.
     */
    private static void setHintText(Object[] game, int index) {
        if (index == -1) {
            return;
        }
        game[16] = formatNumber(index, 2);
    }

    /**
     * Returns the item wanted by the player who needs the most, or {@code 0}.
     *
     * @param game stage state
     * @return item id, or {@code 0}
     **/
    private static int pickSprite(Object[] game) {
        // retId first holds the largest need count found, and ties keep the earlier player.
        // Example: needs 0, 3, 3 return player 1's item; all zero returns 0.
        int retId = 0;
        int bestIndex = 0;
        for (int i = 0; i < ((Object[][]) game[1]).length; i++) {
            if (retId < Terrain.getNeedCount(((Object[][]) game[1])[i])) {
                retId = Terrain.getNeedCount(((Object[][]) game[1])[i]);
                bestIndex = i;
            }
        }
        if (retId > 0) {
            return Terrain.randomColor(((Object[][]) game[1])[bestIndex]);
        }
        return 0;
    }

    /**
     * Removes a flying item; drops its queue entry when no other shot uses it.
     **/
    private static void removeSprite(Object[] game, int index) {
        // The parallel shot arrays (fired flag, velocity, position, queue index) are shifted down
        // over the removed shot.
        int sprId = ((int[]) game[8])[index];
        for (int k = index + 1; k < ((int[]) game[9])[20]; k++) {
            ((boolean[]) game[21])[k - 1] = ((boolean[]) game[21])[k];
            ((int[]) game[5])[k - 1] = ((int[]) game[5])[k];
            ((int[]) game[6])[k - 1] = ((int[]) game[6])[k];
            ((int[]) game[3])[k - 1] = ((int[]) game[3])[k];
            ((int[]) game[4])[k - 1] = ((int[]) game[4])[k];
            ((int[]) game[8])[k - 1] = ((int[]) game[8])[k];
        }
        ((int[]) game[9])[20]--;
        // Shots from one trigger pull share a queue index, so their queue entry is removed only
        // together with the last of them.
        boolean others = false;
        for (int k = 0; k < ((int[]) game[9])[20]; k++) {
            if (((int[]) game[8])[k] == sprId) {
                others = true;
                break;
            }
        }
        // Later queue entries move forward and a fresh pickSprite item fills the end. st[21] steps
        // back, and shot references above the removed entry drop by one.
        if (!others) {
            for (int k = sprId + 1; k < ((int[]) game[7]).length; k++) {
                ((int[]) game[7])[k - 1] = ((int[]) game[7])[k];
            }
            ((int[]) game[7])[((int[]) game[7]).length - 1] = pickSprite(game);
            ((int[]) game[9])[21]--;
            for (int k = 0; k < ((int[]) game[9])[20]; k++) {
                if (((int[]) game[8])[k] > sprId) {
                    ((int[]) game[8])[k]--;
                }
            }
        }

        // Keeps the shot count from going below zero.
        if (((int[]) game[9])[20] < 0) {
            ((int[]) game[9])[20] = 0;
        }
    }

    /**
     * Moves the flying items and removes those that hit a player or leave the screen.
     **/
    private static void moveSprites(Object[] game, int dt) {
        // Walks from the last shot down, so removeSprite, which shifts later entries, never skips
        // a shot not yet visited.
        for (int i = ((int[]) game[9])[20] - 1; i >= 0; i--) {
            int sx = ((int[]) game[3])[i];
            int sy = ((int[]) game[4])[i];
            // Positions are 12-bit fixed point and velocities are per 1024 ms. Example: vy =
            // -655200 over 16 ms gives -10237, about 2.5 pixels.
            int vx = ((int[]) game[5])[i] * dt >> 10;
            int vy = ((int[]) game[6])[i] * dt >> 10;
            int shift = 0;
            // The movement doubles while the bonus timer st[27] is positive.
            if (((int[]) game[9])[27] > 0) {
                shift = 1;
            }
            ((int[]) game[3])[i] += vx << shift;
            ((int[]) game[4])[i] += vy << shift;
            // -1 is a wild item that collides as item 0 with the wild flag. Fired-flag shots and
            // items -2 to -5 are skipped entirely here, so this loop neither collides nor removes
            // them.
            int item = ((int[]) game[7])[((int[]) game[8])[i]];
            boolean wild = item == -1;
            int shown = item;
            if (item < 0 && shown != -3) {
                shown = 0;
            }
            if (shown != -3) {
                Terrain.getRadius(shown);
            }
            if (((int[]) game[9])[20] == ((int[]) game[9])[20]) {
                switch (((boolean[]) game[21])[i] ? -2 : item) {
                    case -5:
                    case -4:
                    case -3:
                    case -2:
                        continue;
                    case -1:
                        item = 0;
                        break;
                    default:
                        break;
                }
                boolean hit = false;
                // Stops at the first player that reports a collision.
                for (int k = 0; k < ((Object[][]) game[1]).length && !(hit = Terrain.insertShot(((Object[][]) game[1])[k],
                        sx, sy, ((int[]) game[3])[i], ((int[]) game[4])[i], item, wild)); k++) {
                }
                // The screen edges in fixed point are 0 and 128 << 12, widened by the item's
                // radius; a shot beyond them is removed.
                if (hit || ((int[]) game[4])[i] < -Terrain.getRadius(item) || ((int[]) game[3])[i] < -Terrain.getRadius(item)
                        || ((int[]) game[4])[i] > (128 << 12) + Terrain.getRadius(item)
                        || ((int[]) game[3])[i] > (128 << 12) + Terrain.getRadius(item)) {
                    removeSprite(game, i);
                }
            }
        }
    }

    /**
     * Replaces queued items that no player accepts.
     **/
    public static final void onChainChanged(Object[] game) {
        // The current item and the next one (shown on the cannon) are kept. From two ahead on, any
        // normal item that no player accepts is swapped for pickSprite's choice, while negative
        // bonus markers stay.
        int first = ((int[]) game[9])[21] + 2;
        for (int i = first; i < ((int[]) game[7]).length; i++) {
            if (((int[]) game[7])[i] >= 0) {
                boolean ok = false;
                for (int k = 0; k < ((Object[][]) game[1]).length
                        && !(ok = Terrain.hasColor(((Object[][]) game[1])[k], ((int[]) game[7])[i])); k++) {
                }
                if (!ok) {
                    ((int[]) game[7])[i] = pickSprite(game);
                }
            }
        }
    }

    /**
     * Fills the whole queue with items wanted by the player who needs the most.
     */
    public static final void fillQueue(Object[] game) {
        for (int i = 0; i < ((int[]) game[7]).length; i++) {
            ((int[]) game[7])[i] = pickSprite(game);
        }
    }

    /**
     * Animation 0 when active and 1 otherwise, drawn at (x, y).
     */
    public static final void drawBonus(Object[] game, int index, int x, int y, boolean active) {
        Object[] sp = ((Object[][]) game[19])[index];
        MenuScreen.reset(sp, active ? 0 : 1);
        MenuScreen.drawSprite(sp, x, y);
    }

    /**
     * Randomly picks a bonus item for the level, or {@code -1}.
     **/
    public static final int pickBonus(Object[] game, int level) {
        // Example: level 5 in world 0 has a 30 in 1000 chance. If it succeeds, last becomes 2
        // (threshold 4 is at most 5, threshold 7 is above it), and a random loaded slot from 0 to
        // 2 is returned.
        int chance = bonusChances[level / MenuScreen.pageTypeCount];
        if (level >= bonusLevels[0] && random(1000) < chance) {
            int last;
            // last ends at the highest bonus slot whose threshold the level has reached, or -1
            // when none has.
            for (last = bonusLevels.length - 1; last >= 0 && level < bonusLevels[last]; last--) {
            }
            boolean ok = false;
            for (int k = 0; k <= last; k++) {
                if (((Object[][]) game[19])[k] != null) {
                    ok = true;
                }
            }
            if (!ok) {
                return -1;
            }
            int which;
            do {
                which = random(last + 1);
            } while (((Object[][]) game[19])[which] == null);
            return which;
        }
        return -1;
    }

    public static void addScore(int deltaScore) {
        score += deltaScore;
    }

    /**
     * Returns the score as a percentage of the level target.
     **/
    private static int computeProgress(Object[] game) {
        // A bonus level with any score counts as complete.
        if (((byte[]) game[0])[1] != 0 && score > 0) {
            return 100;
        }
        int length = 0;
        // The target is scaled by how this level compares with the average of the first
        // pageTypeCount - 1 levels of its world. Example: all targets 40 give a factor of 4096
        // (1.0), needed = 400 * 4096 >> 12 + 1 = 401, and a score of 200 gives 49 percent.
        int levelSlot = ((int[]) game[9])[25] / MenuScreen.pageTypeCount * MenuScreen.pageTypeCount;
        for (int i = 0; i < MenuScreen.pageTypeCount - 1; i++) {
            length += Terrain.levelTargets[levelSlot + i];
        }
        int average = length / (MenuScreen.pageTypeCount - 1);
        int speedFactor = (Terrain.levelTargets[((int[]) game[9])[25]] << 12) / average;
        int n = Terrain.levelTargets[((int[]) game[9])[25]] * 10;
        int needed = (n * speedFactor >> 12) + 1;
        int progress = score * 100 / needed;
        if (score > needed) {
            return 100;
        }
        return progress;
    }

    /**
     * Formats an integer as a zero-padded decimal string.
     * <p>
     * Example: {@code formatNumber(7, 2)} -> {@code "07"}.
     *
     * @param num    the integer value to format
     * @param digits desired output width in digits
     * @return zero-padded decimal string
     **/
    private static String formatNumber(int num, int digits) {
        // Example: formatNumber(123, 5) uses d = 100000, and the loop adds zeros for i = 9987 and
        // i = 998 and then stops at 99, giving "00123". A zero gets digits - 1 leading zeros, so
        // "00000". Longer numbers are returned in full.
        String s = "";
        if (num > 0) {
            int d = 10;
            for (int i = 1; i < digits; i++) {
                d *= 10;
            }
            for (int i = (d - num - 1) / 10; i >= num; i /= 10) {
                s = s + "0";
            }
        } else {
            for (int i = 1; i < digits; i++) {
                s = s + "0";
            }
        }
        return s + Integer.toString(num);
    }

    /**
     * Shows the combo text for {@code count} hits.
     **/
    public static final void showCombo(Object[] game, int unused, int count) {
        ((int[]) game[9])[35] = ((int[]) game[9])[35] < count ? count : ((int[]) game[9])[35];
        // st[35] keeps the best combo of the round. The text is shown at x 64, one line down, for
        // 2000 ms with blinking, and the effect is cut first so this sound always starts.
        String text = getString(52) + count;
        game[14] = text;
        ((long[]) game[10])[0] = System.currentTimeMillis();
        ((int[]) game[9])[16] = 0;
        ((byte[]) game[0])[6] = 1;
        ((byte[]) game[0])[8] = 1;
        ((int[]) game[9])[18] = 64;
        ((int[]) game[9])[19] = MenuScreen.getLineHeight((Object[]) game[12]);
        clearEffect();
        playEffect(65553);

        // Achievement 2 needs a combo of exactly 5.
        if (!isFlagSet(2) && count == 5) {
            unlockFlag(game, 2);
        }
    }

    /**
     * Opens a banner with the given text; {@code type} selects the width.
     **/
    private static void showBanner(Object[] game, String text, int type) {
        // Closed first, so only one banner exists. dialogOpen makes unlock messages wait, and
        // st[8] = 0 restarts the opening animation.
        closeBanner(game);
        dialogOpen = true;
        ((int[]) game[9])[8] = 0;
        Object[] f = new Object[24];
        MenuScreen.initDefaults(f);
        game[11] = f;
        MenuScreen.bindFonts((Object[]) game[11], (Object[]) game[13], (Object[]) game[13], (Object[]) game[13]);
        MenuScreen.configure((Object[]) game[11], 1, 1, 3);
        MenuScreen.setLayout((Object[]) game[11], 2);
        MenuScreen.addItem((Object[]) game[11], text);
        // Width by banner type: types 1 and 2 use 115 pixels, the rest 102.
        int[] widths = {102, 115, 115, 102, 102};
        // The height is the measured text plus half a banner line, clamped between one banner line
        // and the screen minus two soft key bars; type 4 always takes that full height. Example:
        // with lineHeight 14 the limit is 100, so a 40-pixel text with 12-pixel lines becomes 46.
        int h = MenuScreen.measureHeight((Object[]) game[11], widths[type], 128 - (lineHeight << 1));
        int minHeight = MenuScreen.getLineHeight((Object[]) game[13]);
        int maxHeight = 128 - (lineHeight << 1);
        if (type == 4) {
            minHeight = 128 - (lineHeight << 1);
        } else {
            h += minHeight >> 1;
        }
        int clamped = h > maxHeight ? maxHeight : h;
        MenuScreen.setSize((Object[]) game[11], widths[type], clamped < minHeight ? minHeight : clamped);
        GameMidlet.instance.reset();
    }

    /**
     * Closes the banner if one is open.
     **/
    private static void closeBanner(Object[] game) {
        // dialogOpen is cleared only when a banner was actually open.
        if (game[11] != null) {
            MenuScreen.dispose((Object[]) game[11]);
            game[11] = null;
            dialogOpen = false;
        }
    }

    /**
     * Resets all per-round state before a level starts.
     *
     * @param game stage state
     */
    private static void resetRound(Object[] game) {
        ((byte[]) game[0])[5] = 1;
        // The round opens with banner 4 in mode 2 and banner 1 otherwise, on the next game tick.
        int pv = playMode == 2 ? 4 : 1;
        pendingBanner = pv;
        ((int[]) game[9])[20] = 0;
        ((int[]) game[9])[21] = 0;
        ((int[]) game[9])[22] = 0;
        score = 0;
        ((int[]) game[9])[12] = 0;
        ((int[]) game[9])[1] = 0;
        ((int[]) game[9])[2] = 0;
        ((int[]) game[9])[0] = 0;
        ((int[]) game[9])[32] = 0;
        resetSprites(game);
        if (game[7] != null) {
            for (int i = 0; i < ((int[]) game[7]).length; i++) {
                ((int[]) game[7])[i] = 0;
            }
        }
        ((int[]) game[9])[34] = 0;
        ((int[]) game[9])[35] = 0;
        ((int[]) game[9])[36] = 0;
        ((int[]) game[9])[37] = 0;
        // Empties the achievement queue; -1 marks an empty slot.
        for (int i = 0; i < ((byte[]) game[0])[0]; i++) {
            ((short[]) game[17])[i] = -1;
        }
        // Remaining flying shots are removed from the end one by one, which also replaces their
        // queue entries.
        while (((int[]) game[9])[20] > 0) {
            removeSprite(game, ((int[]) game[9])[20] - 1);
        }
        // Map and players are restarted only if they were created by the world load steps.
        if ((Terrain) game[18] != null) {
            Terrain.clearSlots();
        }
        if (game[20] != null) {
            Terrain.resetRotation((Object[]) game[20]);
        }
        if (game[1] != null) {
            for (int i = 0; i < ((Object[][]) game[1]).length; i++) {
                if (((Object[][]) game[1])[i] != null) {
                    Terrain.update(((Object[][]) game[1])[i]);
                }
            }
        }
        // Shows the shot limit, or keeps the old hint when there is no limit (-1).
        setHintText(game, ((int[]) game[9])[33]);
    }

    /**
     * 0, 1 or 2, as set by setPlayMode.
     */
    public static int getPlayMode() {
        return playMode;
    }

    /**
     * -1 means no limit; otherwise the hint shows the shots left.
     */
    public static final void setShotLimit(Object[] game, int limit) {
        ((int[]) game[9])[33] = limit;
        setHintText(game, limit);
    }

    /**
     * Example: with a limit of 5, the third shot shows "02" and the fifth shot ends the round as
     * lost at once.
     */
    public static final void useShot(Object[] game) {
        ((int[]) game[9])[32]++;
        setHintText(game, ((int[]) game[9])[33] - ((int[]) game[9])[32]);
        playEffect(65552);
        // Reaching the limit counts as a loss at the moment of firing.
        if (((int[]) game[9])[32] >= ((int[]) game[9])[33]) {
            finishRound(game, false);
        }
    }

    public static final void finishRound(Object[] game, boolean won) {
        // Achievement 8: winning with exactly one shot of a limit left.
        if (won && ((int[]) game[9])[33] != -1 && ((int[]) game[9])[33] - ((int[]) game[9])[32] == 1 && !isFlagSet(8)) {
            unlockFlag(game, 8);
        }
        // st[13] counts consecutive wins, with achievement 5 at 5. st[14], saved with the game,
        // counts mode 0 wins on non-bonus levels with no shot used, with achievement 6 at 10.
        if (!won) {
            ((int[]) game[9])[13] = 0;
        } else {
            ((int[]) game[9])[13]++;
            if (((int[]) game[9])[13] == 5 && !isFlagSet(5)) {
                unlockFlag(game, 5);
            }
            if (((int[]) game[9])[32] == 0 && playMode == 0 && ((byte[]) game[0])[1] == 0) {
                ((int[]) game[9])[14]++;
                if (((int[]) game[9])[14] == 10 && !isFlagSet(6)) {
                    unlockFlag(game, 6);
                }
            }
        }

        // Mode 0 grants achievement 1 for winning level index 9. Every mode then queues banner 3
        // for a win or 2 for a loss.
        if (playMode == 0) {
            if (won && ((int[]) game[9])[25] == 9 && !isFlagSet(1)) {
                unlockFlag(game, 1);
            }
            pendingBanner = won ? 3 : 2;
        } else if (playMode == 1) {
            // In mode 1 any positive score marks the level, even when the round is lost.
            if (score > 0) {
                levelsScored[((int[]) game[9])[25]] = 1;
            }
            if (!isFlagSet(10)) {
                boolean all = true;
                for (int v = 0; v < 10; v++) {
                    // pageTypes is indexed cyclically by level, and levels of kind 2 or 3 are not
                    // required for the achievement.
                    int i = v % MenuScreen.pageTypes.length;
                    if (MenuScreen.pageTypes[i] == 2 || MenuScreen.pageTypes[i] == 3 || levelsScored[v] != 0) {
                        continue;
                    }
                    all = false;
                    break;
                }
                if (all) {
                    unlockFlag(game, 10);
                }
            }
            pendingBanner = won ? 3 : 2;
        } else if (playMode == 2) {
            // In mode 2 only wins mark the level. The round score is then stored at st[10], and
            // st[10] is set to st[9].
            if (won) {
                levelsWon[((int[]) game[9])[25]] = 1;
            }
            if (!isFlagSet(9)) {
                boolean all = true;
                for (int v = 0; v < 10; v++) {
                    int i = v % MenuScreen.pageTypes.length;
                    if (MenuScreen.pageTypes[i] == 2 || MenuScreen.pageTypes[i] == 3 || levelsWon[v] != 0) {
                        continue;
                    }
                    all = false;
                    break;
                }
                if (all) {
                    unlockFlag(game, 9);
                }
            }
            ((int[]) game[2])[((int[]) game[9])[10]] = score;
            ((int[]) game[9])[10] = ((int[]) game[9])[9];
            pendingBanner = won ? 3 : 2;
        }
        // Achievement 11 follows once both achievements 9 and 10 are unlocked.
        if (!isFlagSet(11) && isFlagSet(9) && isFlagSet(10)) {
            unlockFlag(game, 11);
        }
        // Players are told the round ended even when it ended by time or by the shot limit.
        if (game[1] != null) {
            for (int i = 0; i < ((Object[][]) game[1]).length; i++) {
                Terrain.finish(((Object[][]) game[1])[i]);
            }
        }
    }

    /**
     * Forgets the waiting soft key and all held direction bits.
     */
    private static void clearInput(Object[] game) {
        ((int[]) game[9])[5] = -1;
        ((int[]) game[9])[4] = 0;
    }

    /**
     * Sets the soft keys for the banner that is shown.
     **/
    private static void updateBannerKeys(Object[] game) {
        // The soft keys depend on the banner in st[6]. During play and for closing banner 0, soft
        // key 9 is shown on the canvas bar.
        clearSoftKeys();
        switch (((int[]) game[9])[6]) {
            case 0:
                showSoftKey(9, 0);
                break;
            case 1:
            case 12:
                // Banners 1 and 12 show soft key 9 until fully open; after that they fall through
                // to default, which follows them in the switch.
                if (((int[]) game[9])[8] != 500) {
                    showSoftKey(9, 0);
                    break;
                }
            default:
                MenuScreen.setSoftKey((Object[]) game[11], 9, 1);
                MenuScreen.setSoftKey((Object[]) game[11], 1, 0);
                MenuScreen.activate((Object[]) game[11]);
                break;
            // Banner 5 offers keys 2 and 7; every other open banner gets key 1 on the left and 9
            // on the right.
            case 5:
                MenuScreen.setSoftKey((Object[]) game[11], 2, 0);
                MenuScreen.setSoftKey((Object[]) game[11], 7, 1);
                MenuScreen.activate((Object[]) game[11]);
                break;
        }
        ((byte[]) game[0])[2] = 1;
    }

    /**
     * Tests bits, so a mask of several bits is true if any of them is set.
     */
    public static boolean hasFlag(int flag) {
        if ((unlockFlags & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets an unlock flag and queues its message; waits while a banner is open.
     **/
    public static void unlockFlagDeferred(int flag) {
        // While a banner is open the flag only waits and is applied after the banners close (see
        // handleNavigation). Otherwise the bit is set and banner 11 is queued.
        if (dialogOpen) {
            unlockDeferred = true;
            deferredFlag = flag;
            return;
        }
        unlockFlags |= flag;
        pendingBanner = 11;
        // Indexed by bit number. Only bits 14 to 16 and 18 to 20 have message texts; for example,
        // 1 << 18 (262144) gives text 56. A mask that is not a single bit leaves message as it
        // was.
        int[] texts = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, 53, 54, 55, -2, 56, 57, 58};
        for (int i = 0; i < texts.length; i++) {
            if (flag == 1 << i) {
                message = getString(texts[i]);
                return;
            }
        }
    }

    /**
     * Unlocks an achievement and queues it for display.
     **/
    public static final void unlockFlag(Object[] game, int idx) {
        // The newest achievement goes to the front and older ones shift back, so banners show the
        // newest first. With 16 slots, the entry in the last slot is dropped when the queue is
        // full.
        if (((short[]) game[17])[0] != -1) {
            for (int i = ((byte[]) game[0])[0] - 1; i > 0; i--) {
                ((short[]) game[17])[i] = ((short[]) game[17])[i - 1];
            }
        }
        ((short[]) game[17])[0] = (short) idx;
        // Marks the achievement unlocked right away; the queue only controls what is shown.
        achievements[idx] = 1;
    }

    private static boolean hasPending(Object[] game) {
        // The queue is filled from the front, so an empty front slot means an empty queue.
        if (((short[]) game[17])[0] != -1) {
            return true;
        }
        return false;
    }

    public static boolean isFlagSet(int achievement) {
        // Only the value 1 counts as unlocked.
        if (achievements[achievement] == 1) {
            return true;
        }
        return false;
    }

    private static void clearAchievements(Object[] game) {
        ((int[]) game[9])[13] = 0;
        ((int[]) game[9])[14] = 0;
        ((int[]) game[9])[15] = 0;
        // Also clears the win streak, the no-shot win counter and st[15].
        for (int i = 0; i < levelsScored.length; i++) {
            levelsScored[i] = 0;
        }
        for (int i = 0; i < levelsWon.length; i++) {
            levelsWon[i] = 0;
        }
        for (int i = 0; i < 13; i++) {
            achievements[i] = 0;
        }
    }

    private static boolean setMenuMode(Object[] game, int mode) {
        ((boolean[]) game[3])[0] = mode == 1;
        // highScoreMenu[3] selects list 0 (table choice) only when there are several tables and
        // scores were not just submitted; otherwise it selects list 1 (scores). Modes other than 1
        // and 2 return true.
        if (highScoreMenu[0] != 1 && !((boolean[]) game[3])[0]) {
            highScoreMenu[3] = 0;
        } else {
            highScoreMenu[3] = 1;
        }
        if (mode != 2 && mode != 1) {
            return true;
        }
        return false;
    }

    /**
     * Updates the high score menu.
     *
     * @return 1 when the menu was closed, else 0
     **/
    private static int updateHighScores(Object[] game, int dt) {
        // The lists are built on first use. When the wanted list (highScoreMenu[3]) differs from
        // the one shown, this tick only switches and opens it, and later ticks pass the time to
        // it.
        int closeSection = 0;
        if (game[0] == null) {
            buildMenus(game);
        }
        if (game[2] != ((Object[][]) game[0])[highScoreMenu[3]]) {
            game[2] = ((Object[][]) game[0])[highScoreMenu[3]];
            if (highScoreMenu[3] == 1) {
                // From the score list, back leads to the table list when there are several tables
                // and scores were not just submitted; otherwise -7 closes the menu.
                if (!((boolean[]) game[3])[0] && highScoreMenu[0] > 1) {
                    ((int[]) game[1])[1] = 0;
                } else {
                    ((int[]) game[1])[1] = -7;
                }
                MenuScreen.setTitle((Object[]) game[2], highScores[highScoreMenu[2]][0], null, 1);
                String str = "";
                // Five rows, ranks 1 to 5, joined by the backslash-n separator.
                for (int h = 1; h <= 5; h++) {
                    str = str + menuLabel(highScoreMenu[2], h);
                    if (h < 5) {
                        str = str + "\\n";
                    }
                }
                MenuScreen.setItem((Object[]) game[2], 0, 1, str, -1);
                MenuScreen.setSize((Object[]) game[2], 128, 128);
            }
            MenuScreen.activate((Object[]) game[2]);
        } else {
            int[] r;
            if ((r = MenuScreen.tick((Object[]) game[2], dt)) != null) {
                closeSection = 0;
                if (r[0] == 0) {
                    // Soft key 5 follows the back target of the list shown. -7 closes the menu and
                    // drops both lists, so they are rebuilt next time.
                    if (r[1] == 5) {
                        highScoreMenu[3] = ((int[]) game[1])[highScoreMenu[3]];
                        if (highScoreMenu[3] == -7) {
                            closeSection = 1;
                            game[2] = null;
                            game[0] = null;
                        }
                    }
                } else if (r[0] == 1 && highScoreMenu[3] == 0) {
                    // Choosing table r[1] in the table list opens its scores.
                    highScoreMenu[2] = r[1];
                    highScoreMenu[3] = 1;
                }
            }
        }
        return closeSection;
    }

    /**
     * Returns the text of one high score row.
     *
     * @param table high score table
     * @param slot  rank, starting at 1
     * @return formatted row
     **/
    private static String menuLabel(int table, int slot) {
        // Example: rank 1 with a score of 1200 gives "1. " followed by formatValue(1200) and a
        // trailing space. The row always comes from the selected table highScoreMenu[2].
        String str = slot + ". ";
        for (int i = 0; i < 1; i++) {
            str = str + GameMidlet.instance.formatValue(highScoreValues[highScoreMenu[2]][slot - 1][0]);
            if (slot != 0) {
                str = str + " ";
            }
        }
        return str;
    }

    /**
     * Writes {@link #highScoreValues} to the {@code hs} record store.
     *
     * @see #readHighScores()
     **/
    private static void saveHighScores() {
        // Only ranks 0 to 4 are written, one int per value: tables x 5 x values ints of 4 bytes
        // each. Rank 5 exists only for insertion.
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bo);
            // The loop order (table, rank, value) must match readHighScores.
            for (int i = 0; i < highScoreMenu[0]; i++) {
                for (int j = 0; j < 5; j++) {
                    for (int k = 0; k < highScoreMenu[1]; k++) {
                        dout.writeInt(highScoreValues[i][j][k]);
                    }
                }
            }
            byte[] data = bo.toByteArray();
            saveRecord("hs", data);
            dout.close();
            bo.close();
        } catch (Exception ex) {
            // suppress high score write error
        }
    }

    /**
     * Restores {@link #highScoreValues} from the record written by {@link #saveHighScores()}.
     *
     * @see #saveHighScores()
     **/
    private static void readHighScores() {
        // A shorter record throws EOFException partway through, which keeps the values read so far
        // and leaves the rest unchanged.
        try {
            byte[] data = readRecord("hs");
            if (data != null) {
                ByteArrayInputStream bi = new ByteArrayInputStream(data);
                DataInputStream din = new DataInputStream(bi);
                // Reads in the same table, rank, value order as saveHighScores.
                for (int i = 0; i < highScoreMenu[0]; i++) {
                    for (int j = 0; j < 5; j++) {
                        for (int k = 0; k < highScoreMenu[1]; k++) {
                            highScoreValues[i][j][k] = din.readInt();
                        }
                    }
                }
                din.close();
                bi.close();
            }
        } catch (Exception e) {
            // suppress high score read error
        }
    }

    /**
     * Builds the table selection list (when there are several tables) and the score list.
     *
     * @param game high score menu state
     **/
    private static void buildMenus(Object[] game) {
        // Table names are the first entry of each getTexts row.
        highScores = GameMidlet.instance.getTexts();
        game[0] = new Object[2][];
        game[1] = new int[2];

        // The table selection list exists only with more than one table; its back target -7 closes
        // the menu.
        if (highScoreMenu[0] != 1) {
            Object[] list = new Object[24];
            MenuScreen.initDefaults(list);
            ((Object[][]) game[0])[0] = list;
            ((int[]) game[1])[0] = -7;
            MenuScreen.configure(((Object[][]) game[0])[0], 0, highScoreMenu[0], 0);
            MenuScreen.setTitle(((Object[][]) game[0])[0], getString(39), null, 1);
            for (int h = 0; h < highScoreMenu[0]; h++) {
                MenuScreen.setItem(((Object[][]) game[0])[0], h, 0, highScores[h][0], h);
            }
            MenuScreen.setSoftKey(((Object[][]) game[0])[0], 0, 0);
            MenuScreen.setSoftKey(((Object[][]) game[0])[0], 5, 1);
            MenuScreen.setSize(((Object[][]) game[0])[0], 128, 128);
        }
        // The score list is built empty here and filled by updateHighScores when it is shown.
        Object[] list = new Object[24];
        MenuScreen.initDefaults(list);
        ((Object[][]) game[0])[1] = list;
        MenuScreen.configure(((Object[][]) game[0])[1], 1, 1, 0);
        MenuScreen.setSoftKey(((Object[][]) game[0])[1], 5, 1);
    }

    /**
     * Loads the menu script.
     * <p>
     * Layout: action count, one unused byte, action targets (shorts), group count,
     * screen count, list count, link count, group of each node, offset of each node (shorts),
     * first node.
     *
     * @param game    script state
     * @param index   resource id of the script
     * @param owner   main game state
     **/
    public static void loadScript(Object[] game, int index, Object[] owner) {
        // Script state: [2] the raw bytes, [3] the group of each node, [4] saved selections, [5]
        // built screen lists, [6] soft key target pairs, [7] action targets, [8] node offsets, [9]
        // the back stack, [10] screens to build, [11] loaded-group flags, [12] and [13] the
        // current list-node links and condition pair, [14] ints, [15] a timestamp, [16] the owner,
        // [17] flags, [18] the current list.
        game[14] = new int[15];
        game[15] = new long[1];
        game[17] = new boolean[4];
        ((int[]) game[14])[0] = -1;
        ((int[]) game[14])[1] = -1;
        try {
            game[16] = owner;
            game[2] = loadResource(index);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[]) game[2]));
            // The action count fits in one byte, so a script holds at most 255 actions.
            int total = dis.read();
            dis.read();
            game[7] = new short[total];
            for (int i = 0; i < total; i++) {
                ((short[]) game[7])[i] = dis.readShort();
            }
            // One loaded flag per group. Group numbers from the node bytes index this array
            // directly.
            game[11] = new boolean[dis.read()];
            ((int[]) game[14])[2] = dis.read();
            ((int[]) game[14])[3] = ((int[]) game[14])[2];
            ((int[]) game[14])[4] = dis.read();
            ((int[]) game[14])[5] = ((int[]) game[14])[3] + ((int[]) game[14])[4];
            // Nodes are numbered with screens from 0 to sc[2] - 1, then sc[4] list nodes, then
            // linkCount condition nodes. The group byte and stream offset of node n sit at index
            // n.
            int linkCount = dis.read();
            int nodeCount = ((int[]) game[14])[2] + ((int[]) game[14])[4] + linkCount;
            game[3] = new byte[nodeCount];
            for (int i = 0; i < nodeCount; i++) {
                ((byte[]) game[3])[i] = dis.readByte();
            }
            game[8] = new short[nodeCount];
            for (int i = 0; i < nodeCount; i++) {
                ((short[]) game[8])[i] = dis.readShort();
            }
            ((int[]) game[14])[1] = dis.read();
            // Per-screen arrays are sized by the screen count, so only screen nodes have lists,
            // pairs and saved selections.
            game[5] = new Object[((int[]) game[14])[2]][];
            game[6] = new short[((int[]) game[14])[2]][];
            game[0] = new int[((int[]) game[14])[4]][];
            game[1] = new int[linkCount][];
            game[4] = new byte[((int[]) game[14])[2]];

            // Each list node holds a count and that many ids, where 255 means -1.
            int node = ((int[]) game[14])[2];
            for (int i = 0; i < ((int[]) game[14])[4]; i++) {
                readLinks(game, node);
                node++;
            }
            // Each condition node holds two ids: the actions taken when its test is true and when
            // it is false.
            for (int i = 0; i < linkCount; i++) {
                short pos = ((short[]) game[8])[((int[]) game[14])[2] + ((int[]) game[14])[4] + (node - ((int[]) game[14])[5])];
                DataInputStream dos = new DataInputStream(new ByteArrayInputStream((byte[]) game[2], pos,
                        ((byte[]) game[2]).length - pos));
                int[] v = new int[2];
                v[0] = readId(dos);
                v[1] = readId(dos);
                ((int[][]) game[1])[node - ((int[]) game[14])[5]] = v;
                node++;
            }
            ((int[]) game[14])[6] = linkCount;
            // The back stack can hold every node once; sc[7], its depth, starts at 0.
            game[9] = new short[((int[]) game[14])[2] + linkCount + ((int[]) game[14])[4]];
            ((int[]) game[14])[7] = 0;
            ((boolean[]) game[17])[1] = false;
        } catch (IOException e) {
        }
    }

    /**
     * Runs the menu script: loads the next screen step by step (at most 50 ms per call),
     * then updates the current screen and performs its actions.
     *
     * @param args script state
     * @param dt   elapsed time in milliseconds
     **/
    public static final void updateScript(Object[] args, int dt) {
        // sc[13] is the transition phase: 0 when idle, 3 while loading, and between 1 and 5 inside
        // advanceTransition.
        int[] sc = (int[]) args[14];
        // While loading, steps run until sc[9] reaches sc[8], for about 50 ms per call, so the
        // loading ring keeps being painted.
        if (sc[13] != 0) {
            if (sc[13] == 3) {
                if (sc[9] < sc[8]) {
                    long then = System.currentTimeMillis();
                    int elapsed;
                    do {
                        // Second pass: one queued MenuScreen load per step.
                        if (((boolean[]) args[17])[2]) {
                            MenuScreen.loadNextPending();
                        } else {
                            int step = sc[9];
                            // First pass, part one: the asset steps of the group of the node being
                            // opened.
                            if (step < sc[10]) {
                                byte group = ((byte[]) args[3])[sc[1]];
                                Object[] game = (Object[]) args[16];
                                // Groups 5 and 0 load sprite -1 into game[7]; group 0 does it only
                                // while game[13][5] says it is not loaded.
                                switch ((int) group) {
                                    case -256:
                                    case 5: {
                                        Object[] anim = new Object[4];
                                        MenuScreen.createPlayer(anim, -1);
                                        game[7] = anim;
                                        break;
                                    }
                                    // Group 0 loads it only once, until unloading group 0 clears
                                    // game[13][5].
                                    case 0:
                                        if (step == 0 && !((boolean[]) game[13])[5]) {
                                            Object[] anim = new Object[4];
                                            MenuScreen.createPlayer(anim, -1);
                                            game[7] = anim;
                                            ((boolean[]) game[13])[5] = true;
                                        }
                                        break;
                                    // Group 2, the game world, takes ten steps: 0 recomputes the
                                    // fixed-point speeds, 2 builds the Terrain, 3 loads its
                                    // assets, 4 the map and bonus sprites, 5 the players, 6 the
                                    // cannon and shot arrays, 7 preloads pooled sprites and 9
                                    // loads sounds.
                                    case 2: {
                                        Object[] s = (Object[]) game[4];
                                        if (step == 0) {
                                            baseSpeed = 30 * scaleFactor() >> 12;
                                            maxSpeed = 80 * scaleFactor() >> 12;
                                            speedStep = 10 * scaleFactor() >> 12;
                                            centerShotVx = 0 * scaleFactor();
                                            centerShotVy = -300 * scaleFactor();
                                            sideShotVx = 60 * scaleFactor();
                                            sideShotVy = -280 * scaleFactor();
                                            powerShotVy = -1000 * scaleFactor();
                                            // dialogOpen stays set until a banner closes, so
                                            // unlocks found while loading wait until then.
                                            dialogOpen = true;
                                            break;
                                        }
                                        if (step != 1) {
                                            if (step == 2) {
                                                s[18] = new Terrain(s);
                                                break;
                                            }
                                            if (step == 3) {
                                                Terrain.warmUp();
                                                break;
                                            }
                                            if (step == 4) {
                                                // Level label in two digits: level index 0 shows
                                                // "01".
                                                s[15] = formatNumber(((int[]) s[9])[25] + 1, 2);
                                                Object[] map = new Object[5];
                                                Terrain.initPath(map, (Terrain) s[18], ((int[]) s[9])[25]);
                                                s[20] = map;
                                                // The map of level n is resource 65537 + n, that is
                                                // archive r1, entry n + 1.
                                                Terrain.loadPath((Object[]) s[20], 65537 + ((int[]) s[9])[25]);
                                                ((int[]) s[9])[26] = Terrain.getBackgroundColor((Object[]) s[20]);
                                                s[19] = new Object[bonusSprites.length][];
                                                // Bonus sprite h is loaded only when enabled and
                                                // when the level has reached its threshold; the last
                                                // slot is never loaded here.
                                                for (int h = 0; h < ((Object[][]) s[19]).length - 1; h++) {
                                                    if (bonusUsed[h] && ((int[]) s[9])[25] >= bonusLevels[h]) {
                                                        Object[] bonus = new Object[4];
                                                        MenuScreen.createPlayer(bonus, bonusSprites[h]);
                                                        ((Object[][]) s[19])[h] = bonus;
                                                    }
                                                }
                                                break;
                                            }
                                            if (step == 5) {
                                                // Players are counted first, so the player array can
                                                // be sized by the number of segments marked
                                                // closed.
                                                int players = 0;
                                                for (int h = 0; h < Terrain.getSegmentCount((Object[]) s[20]); h++) {
                                                    MenuScreen segment = Terrain.getCurve((Object[]) s[20], h);
                                                    if (segment.closed) {
                                                        players++;
                                                    }
                                                }
                                                s[1] = new Object[players][];
                                                // A level whose index within its world is 5 is a
                                                // bonus level, recorded in stage[0][1].
                                                int bonusLevel = ((int[]) s[9])[25] % MenuScreen.pageTypeCount == 5 ? 1 : 0;
                                                ((byte[]) s[0])[1] = (byte) bonusLevel;
                                                players = 0;
                                                for (int h = 0; h < Terrain.getSegmentCount((Object[]) s[20]); h++) {
                                                    MenuScreen segment = Terrain.getCurve((Object[]) s[20], h);
                                                    if (segment.closed) {
                                                        // Mode 0 starts players at the map start position,
                                                        // except on bonus levels where x and y are -1. Other
                                                        // modes pass x = -1 and the map's start y.
                                                        if (playMode == 0) {
                                                            Object[] player = new Object[17];
                                                            Terrain.initPlayer(player, h, baseSpeed, s,
                                                                    ((byte[]) s[0])[1] != 0 ? -1 : Terrain.getBallCount((Object[]) s[20]),
                                                                    ((byte[]) s[0])[1] != 0 ? -1 : Terrain.getLives((Object[]) s[20]));
                                                            ((Object[][]) s[1])[players++] = player;
                                                        } else {
                                                            Object[] player = new Object[17];
                                                            Terrain.initPlayer(player, h, baseSpeed, s, -1, Terrain.getLives((Object[]) s[20]));
                                                            ((Object[][]) s[1])[players++] = player;
                                                        }
                                                    }
                                                }
                                                // Bonus levels switch the map to bonus mode and show
                                                // 20 as the shot count.
                                                if (((byte[]) s[0])[1] != 0) {
                                                    Terrain.hideEnd((Object[]) s[20]);
                                                    setHintText(s, 20);
                                                }
                                                // The first play in each mode sets unlock bit 19, 18
                                                // or 20 (modes 2, 1, 0). dialogOpen holds their
                                                // messages until the first banner closes.
                                                if (playMode == 2 && !hasFlag(524288)) {
                                                    unlockFlagDeferred(524288);
                                                }
                                                if (playMode == 1 && !hasFlag(262144)) {
                                                    unlockFlagDeferred(262144);
                                                }
                                                if (playMode == 0 && !hasFlag(1048576)) {
                                                    unlockFlagDeferred(1048576);
                                                }
                                                break;
                                            }
                                            // Two cannon sprites are spawned at the cannon and
                                            // hidden from the pool pass (bit 2), so paintScript
                                            // draws them itself. The shot arrays hold 15 flying
                                            // shots and the queue holds 7 items.
                                            if (step == 6) {
                                                ((int[]) s[9])[23] = spawnSprite(spritePool, 65575,
                                                        Terrain.getCenterX((Object[]) s[20]), Terrain.getCenterY((Object[]) s[20]));
                                                hideSprite(spritePool, ((int[]) s[9])[23]);
                                                ((int[]) s[9])[24] = spawnSprite(spritePool, -1,
                                                        Terrain.getCenterX((Object[]) s[20]), Terrain.getCenterY((Object[]) s[20]));
                                                hideSprite(spritePool, ((int[]) s[9])[24]);
                                                s[3] = new int[15];
                                                s[4] = new int[15];
                                                ((int[]) s[9])[20] = 0;
                                                s[7] = new int[7];
                                                s[5] = new int[15];
                                                s[6] = new int[15];
                                                s[21] = new boolean[15];
                                                s[8] = new int[15];
                                                ((int[]) s[9])[21] = 0;
                                                fillQueue(s);
                                                resetSprites(s);
                                                ((int[]) s[9])[31] = -1;
                                                break;
                                            }
                                            if (step == 7) {
                                                // Preloaded copies are hidden, and resetAllSprites
                                                // runs them to their end so spawnSprite can reuse
                                                // them without loading again.
                                                Object[] pool = spritePool;
                                                // pairs of sprite id and instance count
                                                int[] preload = {-1, 16, 65576, 8};
                                                for (int h = 0; h < preload.length; h += 2) {
                                                    if (preload[h] != -1) {
                                                        for (int n = 0; n < preload[h + 1]; n++) {
                                                            hideSprite(pool, spawnSprite(pool, preload[h], 0, 0));
                                                        }
                                                    }
                                                }
                                                resetAllSprites(spritePool);
                                                break;
                                            }
                                            // Sounds load once per stage object, and the extra one
                                            // loads only from the first bonus threshold on;
                                            // stage[0][9] and [0][10] record what was done.
                                            if (step != 8 && step == 9) {
                                                if (((byte[]) s[0])[9] == 0) {
                                                    ((byte[]) s[0])[9] = 1;
                                                    loadSound(65551);
                                                    loadSound(65549);
                                                    loadSound(65552);
                                                    loadSound(65553);
                                                    loadSound(65555);
                                                    loadSound(65556);
                                                    loadSound(65557);
                                                }
                                                if (((int[]) s[9])[25] >= bonusLevels[0] && ((byte[]) s[0])[10] == 0) {
                                                    loadSound(65554);
                                                    ((byte[]) s[0])[10] = 1;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    // Group 3 builds the high score menus early only when
                                    // game[13][4] is set.
                                    case 3:
                                        if (step == 1 && ((boolean[]) game[13])[4]) {
                                            buildMenus((Object[]) game[3]);
                                        }
                                        break;
                                    // Group 4: step 0 loads the animation of the animated screens,
                                    // step 1 wraps text 45 to 122 pixels for screen 19, and step 2
                                    // preloads two menu sounds.
                                    case 4:
                                        if (step == 0) {
                                            Object[] anim = new Object[4];
                                            MenuScreen.createPlayer(anim, 65558);
                                            game[6] = anim;
                                            break;
                                        }
                                        if (step == 1) {
                                            game[5] = MenuScreen.wrapText(getString(45), (Object[]) game[1], 122);
                                            break;
                                        }
                                        if (step == 2) {
                                            loadSound(65547);
                                            loadSound(65548);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // Part two: extra steps planned by beginTransition. For nodes 20
                                // to 22, the second extra step builds the high score menus; the
                                // other extra steps only count towards the total.
                                int extra;
                                if ((extra = step - sc[10]) < sc[11]) {
                                    Object[] game = (Object[]) args[16];
                                    switch (sc[1]) {
                                        case 20:
                                        case 21:
                                        case 22:
                                            if (extra == 1) {
                                                setMenuMode((Object[]) game[3], 0);
                                                MenuScreen.autoScroll = true;
                                                buildMenus((Object[]) game[3]);
                                                MenuScreen.autoScroll = false;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // Part three builds one screen per step from its script
                                    // record: item count, list type, flags, layout, title text id,
                                    // one skipped 5-byte entry, title flags, left soft key and
                                    // target, right soft key and target, then the items.
                                    int index = extra - sc[11];
                                    short screen = ((short[]) args[10])[index];
                                    try {
                                        short offset = ((short[]) args[8])[screen];
                                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream((byte[]) args[2],
                                                offset, ((byte[]) args[2]).length - offset));
                                        // read() returns -1 at the end of the data, so a truncated
                                        // record gives -1 fields instead of throwing.
                                        int itemCount = stream.read();
                                        Vector links = new Vector();
                                        Image[][] images = new Image[1][];
                                        Object[][] extras = new Object[1][];
                                        int listType = stream.read();
                                        int listFlags = stream.read();
                                        Object[] list = new Object[24];
                                        MenuScreen.initDefaults(list);
                                        addMenuItems((Object[]) args[16], screen, list, 0);
                                        addItemsForState((Object[]) args[16], screen, list, listType, itemCount, listFlags);
                                        int layout = stream.read();
                                        MenuScreen.setLayout(list, layout);
                                        int titleId = stream.readInt();
                                        String title = measureAndWrap((Object[]) args[16], screen, titleId, -1);
                                        skipEntries(stream, 1);
                                        Image image = images[0] == null ? null : images[0][0];
                                        Object[] extraData = extras[0];
                                        int titleFlags = stream.read();
                                        if (title != null || extraData != null || image != null) {
                                            MenuScreen.setTitle(list, image == null ? title : null, image, titleFlags);
                                        }
                                        byte leftKey = stream.readByte();
                                        int leftTarget;
                                        // A target of 255 means the soft key has no scripted
                                        // action; otherwise the key and target pair is stored for
                                        // updateScript.
                                        if ((leftTarget = stream.read()) != 255) {
                                            links.addElement(new Integer(leftKey));
                                            links.addElement(new Integer(leftTarget));
                                        }
                                        MenuScreen.setSoftKey(list, leftKey, 0);
                                        byte rightKey = stream.readByte();
                                        int rightTarget;
                                        if ((rightTarget = stream.read()) != 255) {
                                            links.addElement(new Integer(rightKey));
                                            links.addElement(new Integer(rightTarget));
                                        }
                                        MenuScreen.setSoftKey(list, rightKey, 1);
                                        for (int item = 0; item < itemCount; item++) {
                                            int kind;
                                            // Item kinds: 0 is an item with a following id, 1 a
                                            // choice with its options, and 4 an item without a
                                            // value. Kinds 2 and 3 are skipped by fixed sizes.
                                            // skipEntries passes over 5 bytes per entry.
                                            switch (kind = stream.read()) {
                                                case 0: {
                                                    int textId = stream.readInt();
                                                    String text = measureAndWrap((Object[]) args[16], screen, textId, item);
                                                    skipEntries(stream, 3);
                                                    addAllowedItem(screen, list, item, kind, text, readId(stream));
                                                    break;
                                                }
                                                case 1: {
                                                    int textId = stream.readInt();
                                                    String text = measureAndWrap((Object[]) args[16], screen, textId, item);
                                                    skipEntries(stream, 4);
                                                    int choiceCount;
                                                    // Each choice text id is followed by its own 5-byte
                                                    // entry, skipped after all the texts.
                                                    String[] choices = new String[choiceCount = stream.read()];
                                                    for (int c = 0; c < choiceCount; c++) {
                                                        int choiceId = stream.readInt();
                                                        choices[c] = measureAndWrap((Object[]) args[16], screen, choiceId, item);
                                                    }
                                                    skipEntries(stream, choiceCount);
                                                    int value = readId(stream);
                                                    if (isAllowed(screen, item)) {
                                                        MenuScreen.setOptions(list, item, text, choices, value);
                                                    }
                                                    break;
                                                }
                                                case 2:
                                                    stream.skip(27L);
                                                    break;
                                                case 3:
                                                    stream.skip(26L);
                                                    break;
                                                case 4: {
                                                    int textId = stream.readInt();
                                                    String text = measureAndWrap((Object[]) args[16], screen, textId, item);
                                                    skipEntries(stream, 1);
                                                    addAllowedItem(screen, list, item, 1, text, -1);
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        }
                                        // Fonts are set only after all items exist.
                                        addMenuItems((Object[]) args[16], screen, list, 1);
                                        int width = 128;
                                        int height = 128;
                                        int x = 0;
                                        int y = 0;
                                        // Layouts 4 and 5 are measured and centred above the soft
                                        // key bar. Example: a 100x60 list with lineHeight 14 sits
                                        // at x = (128 - 100) >> 1 = 14 and y = (114 - 60) >> 1 =
                                        // 27.
                                        if (isSelectableState(list)) {
                                            int maxHeight = 128 - lineHeight;
                                            width = MenuScreen.getPreferredWidth(list, 128);
                                            height = MenuScreen.measureHeight(list, width, maxHeight);
                                            x = 128 - width >> 1;
                                            y = maxHeight - height >> 1;
                                        }
                                        MenuScreen.setBounds(list, x, y, width, height);
                                        MenuScreen.setSelected(list, 0);
                                        ((Object[][]) args[5])[screen] = list;
                                        // Pairs are flattened as key, target, key, target for the
                                        // lookup in updateScript.
                                        if (links.size() > 0) {
                                            short[] pairs = new short[links.size()];
                                            for (int k = 0; k < links.size(); k++) {
                                                pairs[k] = (short) ((Integer) links.elementAt(k)).intValue();
                                            }
                                            ((short[][]) args[6])[screen] = pairs;
                                        }
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        }
                        // Each pass runs at least one step, so a step that takes longer than 50 ms
                        // still makes progress on every call.
                        sc[9]++;
                        elapsed = (int) (System.currentTimeMillis() - then);
                    } while (sc[9] < sc[8] && elapsed < 50);
                    return;
                }
                int pending;
                // When the first pass ends, MenuScreen's queued loads start a second pass with
                // their own count.
                if (!((boolean[]) args[17])[2] && (pending = MenuScreen.getPendingCount()) > 0) {
                    sc[9] = 0;
                    sc[8] = pending;
                    ((boolean[]) args[17])[2] = true;
                    return;
                }
                // With both passes done, [17][3] marks the minimum wait, and getLoadProgress
                // reports 100 during it.
                long now = System.currentTimeMillis();
                if (!((boolean[]) args[17])[3]) {
                    ((boolean[]) args[17])[3] = true;
                    ((long[]) args[15])[0] = now;
                }
                // keep the loading screen visible for at least 150 ms
                int waited = (int) (now - ((long[]) args[15])[0]);
                boolean done;
                if (waited < 150) {
                    done = false;
                } else {
                    ((boolean[]) args[17])[3] = false;
                    done = true;
                }
                if (done) {
                    advanceTransition(args);
                }
                return;
            }
        } else if (sc[1] != -1) {
            // A pending target node starts a transition, and the current screen does not update
            // this tick.
            beginTransition(args);
            return;
        }
        // When idle, the screen's own logic runs first, then its list. A list item reports (1,
        // action) and a soft key reports (0, key).
        performAction(args, handleNavigation((Object[]) args[16], sc[0], dt));
        if (args[18] != null) {
            // The selection is saved every tick, so going back restores it.
            int[] result = MenuScreen.tick((Object[]) args[18], dt);
            ((byte[]) args[4])[sc[0]] = (byte) MenuScreen.getSelected((Object[]) args[18]);
            if (result != null) {
                if (result[0] == 1) {
                    performAction(args, result[1]);
                    return;
                }
                if (result[0] == 0) {
                    boolean typeHandled = false;
                    short[] pairs;
                    // Scripted soft key pairs are checked first.
                    if ((pairs = ((short[][]) args[6])[sc[0]]) != null) {
                        int i = 0;
                        while (i < pairs.length) {
                            short key = pairs[i++];
                            short target = pairs[i++];
                            if (key == result[1]) {
                                performAction(args, target);
                                typeHandled = true;
                            }
                        }
                    }
                    // A soft key with no scripted pair but priority 2 acts as back.
                    if (!typeHandled) {
                        int key = result[1];
                        if (key != -1 && getSlotValue(key) == 2) {
                            performAction(args, -3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Paints the loading indicator or the current screen.
     **/
    public static final void paintScript(Object[] script, Graphics graphics) {
        // While loading, a ring of ten dots shows progress. Example: progress 50 gives 180
        // degrees, so the five dots at 0 to 144 degrees are drawn large (6 pixels) and the rest
        // small (3 pixels), on a radius of 128 / 5 = 25.
        if (isLoading(script)) {
            Object[] game = (Object[]) script[16];
            int progress = getLoadProgress(script);
            Object[] gs;
            setColor(gs = getGraphicsState(), 896739);
            fillRect(gs, 0, 0, 128, 128);
            setColor(gs, 16777215);
            int radius = Math.min(128, 128) / 5;
            // Progress runs from 0 to 100 and is mapped onto 360 degrees.
            int filled = progress * 360 / 100;
            int bottom = Integer.MIN_VALUE;
            for (int angle = 0; angle < 360; angle += 36) {
                int phase = (angle << 16) / 360;
                // sine(phase + 16384) is the cosine. Both values are scaled by 32768, so >> 15
                // leaves pixels.
                int dx = sine(phase + 16384) * radius >> 15;
                int dy = sine(phase) * radius >> 15;
                int size = radius >> 2;
                int half = size >> 1;
                if (filled > angle) {
                    fillCircle(gs, dx + 64 - half, dy + 64 - half, size, size);
                } else {
                    fillCircle(gs, dx + 64 - (half >> 1), dy + 64 - (half >> 1), half, half);
                }
                bottom = bottom < dy + 64 ? dy + 64 : bottom;
            }
            // The caption is centred (anchor 17 is HCENTER | TOP) half a line below the lowest
            // dot.
            MenuScreen.drawString((Object[]) game[1], (Graphics) gs[0], (String) game[2], 64,
                    bottom + (MenuScreen.getLineHeight((Object[]) game[1]) >> 1), 17);
            return;
        }
        Object[] game = (Object[]) script[16];
        int screen = ((int[]) script[14])[0];
        Object[] gs;
        (gs = getGraphicsState())[0] = graphics;
        // The background depends on the screen; the current list, if any, is drawn over it
        // afterwards.
        switch (screen) {
            case 18:
            case 23:
            case 24:
            case 25:
            case 28:
            case 29:
            case 35:
            case 36:
                // Animated screens use a white background with their animation centred.
                setColor(gs, 16777215);
                fillRect(gs, 0, 0, 128, 128);
                MenuScreen.drawSprite((Object[]) game[6], 64, 64);
                break;
            case 19: {
                clearScreen(getGraphicsState());
                // Lines are centred as a block. Example: 4 lines with lh 12 start at (128 - 48) >>
                // 1 = 40 and step by 13 pixels.
                int lh = MenuScreen.getLineHeight((Object[]) game[1]);
                for (int i = 0; i < ((String[]) game[5]).length; i++) {
                    MenuScreen.drawString((Object[]) game[1], graphics, ((String[]) game[5])[i], 64,
                            (128 - ((String[]) game[5]).length * lh >> 1) + i * (lh + 1), 17);
                }
                break;
            }
            case 20:
            case 27:
            case 30: {
                // The high score list is drawn at the origin when it exists.
                clearScreen(getGraphicsState());
                Object[] menu = (Object[]) game[3];
                if (menu[2] != null) {
                    MenuScreen.paintAt((Object[]) menu[2], graphics, 0, 0);
                }
                break;
            }
            case 21:
            case 22:
            case 31:
            case 32:
            case 33:
            case 34:
                // These screens are plain black.
                setColor(gs, 0);
                fillRect(gs, 0, 0, 128, 128);
                break;
            case 26: {
                Object[] stage = (Object[]) game[4];
                int[] st = (int[]) stage[9];
                Object[] stageGs;
                // The game screen is cleared with the level's background colour from the map.
                setColor(stageGs = getGraphicsState(), st[26]);
                fillRect(stageGs, 0, 0, 128, 128);
                // The world is drawn when no banner is shown, or under a banner once stage[0][2]
                // asks for it.
                if (((byte[]) stage[0])[2] != 0 || stage[11] == null) {
                    Terrain.drawCurves((Object[]) stage[20]);
                    for (int i = 0; i < ((Object[][]) stage[1]).length; i++) {
                        Terrain.draw(((Object[][]) stage[1])[i]);
                    }
                    Object[] pool = spritePool;
                    // Pool sprites are drawn unless hidden (bit 2), excluded (bit 0x20) or
                    // finished.
                    for (int i = 0; i < 128; i++) {
                        if (((Object[][]) pool[0])[i] != null) {
                            if ((((int[]) pool[4])[i] & 2) == 0 && (((int[]) pool[4])[i] & 0x20) == 0
                                    && !MenuScreen.isFinished(((Object[][]) pool[0])[i])) {
                                MenuScreen.drawSprite(((Object[][]) pool[0])[i], ((int[]) pool[2])[i], ((int[]) pool[3])[i]);
                            }
                        }
                    }
                    // The cannon and its items are not drawn while st[30] is positive.
                    if (st[30] <= 0) {
                        getGraphicsState();
                        if (st[22] <= 0) {
                            // The item ready to fire shows on the cannon only after the cooldown.
                            // With triple shots (st[28] > 0) three copies appear at offsets 0, +5
                            // and -5.
                            int shots = st[28] > 0 ? 3 : 1;
                            for (int i = shots - 1; i >= 0; i--) {
                                int x = Terrain.getCenterX((Object[]) stage[20]) + shotOffsetX[i];
                                int y = Terrain.getCenterY((Object[]) stage[20])
                                        - MenuScreen.getOriginY(getSprite(spritePool, st[23]));
                                int item;
                                // Markers -1, -2, -4 and -5 draw bonus sprites 9, 7, 5 and 2; -3
                                // draws nothing.
                                if ((item = ((int[]) stage[7])[st[21]]) == -1) {
                                    drawBonus(stage, 9, x, y, false);
                                } else if (item == -2) {
                                    drawBonus(stage, 7, x, y, false);
                                } else if (item == -4) {
                                    drawBonus(stage, 5, x, y, false);
                                } else if (item == -5) {
                                    drawBonus(stage, 2, x, y, false);
                                } else if (item != -3) {
                                    Terrain.drawBall(item, x, y);
                                }
                            }
                        }
                        int count = st[20];
                        // Flying shots are drawn at their fixed-point position >> 12. A fired-flag
                        // shot uses pool sprite 0.
                        for (int i = count - 1; i >= 0; i--) {
                            int item = ((int[]) stage[7])[((int[]) stage[8])[i]];
                            int x = ((int[]) stage[3])[i] >> 12;
                            int y = ((int[]) stage[4])[i] >> 12;
                            if (((boolean[]) stage[21])[i]) {
                                MenuScreen.drawSprite(getSprite(spritePool, 0), x, y);
                            } else if (item == -1) {
                                drawBonus(stage, 9, x, y, false);
                            } else if (item == -2) {
                                drawBonus(stage, 7, x, y, false);
                            } else if (item == -4) {
                                drawBonus(stage, 5, x, y, false);
                            } else if (item == -5) {
                                drawBonus(stage, 2, x, y, false);
                            } else if (item != -3) {
                                Terrain.drawBall(item, x, y);
                            }
                        }
                        // The cannon is drawn twice: its base animation 0, then an animation
                        // showing the next queue item.
                        MenuScreen.reset(getSprite(spritePool, st[23]), 0);
                        MenuScreen.drawSprite(getSprite(spritePool, st[23]),
                                Terrain.getCenterX((Object[]) stage[20]), Terrain.getCenterY((Object[]) stage[20]));
                        // The next item maps to an animation: -1 to 16, -2 to 17, -4 to 13, -5 to
                        // 8, and a normal item n to n + 1.
                        int next;
                        if ((next = ((int[]) stage[7])[st[21] + 1]) == -1) {
                            next = 16;
                        } else if (next == -2) {
                            next = 17;
                        } else if (next == -4) {
                            next = 13;
                        } else if (next == -5) {
                            next = 8;
                        } else {
                            next++;
                        }
                        MenuScreen.reset(getSprite(spritePool, st[23]), next);
                        MenuScreen.drawSprite(getSprite(spritePool, st[23]),
                                Terrain.getCenterX((Object[]) stage[20]), Terrain.getCenterY((Object[]) stage[20]));
                    }
                }
                if (stage[11] != null) {
                    // Example: a 102x60 banner half open (st[8] = 250) is drawn 51x30 at (38, 49)
                    // inside a 1-pixel frame.
                    int w = MenuScreen.getWidth((Object[]) stage[11]) * st[8] / 500;
                    int h = MenuScreen.getHeight((Object[]) stage[11]) * st[8] / 500;
                    int x = 128 - w >> 1;
                    int y = 128 - h >> 1;
                    Object[] frameGs;
                    setColor(frameGs = getGraphicsState(), 0);
                    outlineBox(frameGs, x - 1, y - 1, w + 1, h + 1);
                    setColor(frameGs, st[26]);
                    fillRect(frameGs, x, y, w, h);
                    // For banner 12, every segment point sets the map bounds. The larger of the
                    // two spans per pixel gives one scale and the other axis is centred.
                    if (st[6] == 12) {
                        // level overview map
                        if (w > 16 && h > 16) {
                            int mapH = h - 16;
                            int mapW = w - 16;
                            int top = y + 8;
                            int left = x + 8;
                            if (stage[20] != null) {
                                int minX = Integer.MAX_VALUE;
                                int minY = Integer.MAX_VALUE;
                                int maxX = Integer.MIN_VALUE;
                                int maxY = Integer.MIN_VALUE;
                                for (int i = 0; i < Terrain.getSegmentCount((Object[]) stage[20]); i++) {
                                    MenuScreen segment = Terrain.getCurve((Object[]) stage[20], i);
                                    int[] pointsX = segment.xCoords;
                                    int[] pointsY = Terrain.getCurve((Object[]) stage[20], i).yCoords;
                                    for (int p = 0; p < pointsX.length; p++) {
                                        if (minX > pointsX[p]) {
                                            minX = pointsX[p];
                                        }
                                        if (maxX < pointsX[p]) {
                                            maxX = pointsX[p];
                                        }
                                        if (minY > pointsY[p]) {
                                            minY = pointsY[p];
                                        }
                                        if (maxY < pointsY[p]) {
                                            maxY = pointsY[p];
                                        }
                                    }
                                }
                                int spanX = maxX - minX;
                                int spanY = maxY - minY;
                                // Example: spans of 40960 and 8192 in an 80x40 area give scale
                                // 512, and the map is centred by (40 - (8192 + 2048) / 512) >> 1 =
                                // 10 pixels.
                                int scaleX = spanX / mapW;
                                int scaleY = spanY / mapH;
                                int scale;
                                if (scaleX > scaleY) {
                                    scale = scaleX;
                                    top += mapH - (spanY + 2048) / scale >> 1;
                                } else {
                                    scale = scaleY;
                                    left += mapW - (spanX + 2048) / scale >> 1;
                                }
                                Object[] dotGs = getGraphicsState();
                                for (int i = 0; i < Terrain.getSegmentCount((Object[]) stage[20]); i++) {
                                    MenuScreen segment = Terrain.getCurve((Object[]) stage[20], i);
                                    int[] pointsX = segment.xCoords;
                                    int[] pointsY = Terrain.getCurve((Object[]) stage[20], i).yCoords;
                                    // Only every 32nd point is plotted, as a one-pixel box.
                                    for (int p = 0; p < pointsX.length; p += 32) {
                                        int px = (pointsX[p] - minX + 2048) / scale + left;
                                        int py = (pointsY[p] - minY + 2048) / scale + top;
                                        setColor(dotGs, 0);
                                        outlineBox(dotGs, px, py, 1, 1);
                                    }
                                }
                            }
                        }
                    }
                    // The banner's contents appear only when it is fully open.
                    if (st[8] == 500) {
                        MenuScreen.paintAt((Object[]) stage[11], graphics, x, y);
                        // Banner 8 adds a rating for level st[25] at its bottom.
                        if (st[6] != 9 && st[6] == 8) {
                            int starX = 0;
                            int starY = y + h - (MenuScreen.getLineHeight((Object[]) stage[13]) >> 2);
                            int spacing = 0;
                            if (MenuScreen.starAnimation != null) {
                                spacing = 3 * MenuScreen.getFrameWidth(MenuScreen.starAnimation) >> 2;
                                starX = 128 - spacing * 5 + (MenuScreen.getFrameWidth(MenuScreen.starAnimation) >> 1) >> 1;
                            } else {
                                starY -= MenuScreen.getLineHeight((Object[]) stage[13]) >> 1;
                            }
                            MenuScreen.drawRating((Graphics) stageGs[0], starX, starY, spacing, st[25]);
                        }
                    }
                }
                // stage[0][8] keeps the combo text up for 2000 ms after showCombo, and stage[0][6]
                // toggles every 250 ms so it blinks.
                if (((byte[]) stage[0])[8] != 0) {
                    if (((byte[]) stage[0])[6] != 0) {
                        MenuScreen.drawString((Object[]) stage[12], graphics, (String) stage[14], st[18], st[19], 17);
                    }
                    if (st[16] > 250) {
                        ((byte[]) stage[0])[6] = (byte) (((byte[]) stage[0])[6] == 0 ? 1 : 0);
                        st[16] = 0;
                    }
                    ((byte[]) stage[0])[8] = System.currentTimeMillis() - ((long[]) stage[10])[0] > 2000L ? (byte) 0
                            : ((byte[]) stage[0])[8];
                }
                // The score uses five digits at top left. The hint sits at the right, a quarter of
                // its width in from the edge.
                String scoreText = formatNumber(score, 5);
                int hintWidth = MenuScreen.getStringWidth((Object[]) stage[12], (String) stage[16]);
                // Time bar for mode 2, hidden under banners.
                if (playMode == 2 && stage[11] == null) {
                    // time bar
                    int barY = 120 - lineHeight;
                    setColor(stageGs, 16711680);
                    fillRect(stageGs, 2, barY, 32, 8);
                    setColor(stageGs, 65280);
                    // The green part is what is left of 180000 ms. Example: st[12] = 90000 leaves
                    // 32 - 16 = 16 green pixels.
                    fillRect(stageGs, 2, barY, 32 - (st[12] << 5) / 180000, 8);
                    setColor(stageGs, 0);
                    outlineBox(stageGs, 2, barY, 31, 7);
                }
                MenuScreen.drawString((Object[]) stage[12], (Graphics) stageGs[0], scoreText, 0, 0, 20);
                MenuScreen.drawString((Object[]) stage[12], (Graphics) stageGs[0], (String) stage[16],
                        128 - hintWidth - (hintWidth >> 2), 0, 20);
                // While any bonus is active, the bonus icon st[31] blinks every 150 ms between the
                // score and the hint.
                if (st[31] != -1 && (st[28] > 0 || st[27] > 0 || st[30] > 0
                        || ((int[]) stage[7])[st[21]] == -2 && st[29] > 0
                        || Terrain.isSlowed(((Object[][]) stage[1])[0]) || Terrain.hasPending(((Object[][]) stage[1])[0])
                        || ((int[]) stage[7])[st[21]] == -1
                        || ((int[]) stage[7])[st[21]] == -4
                        || ((int[]) stage[7])[st[21]] == -5)) {
                    if (st[17] > 150) {
                        ((byte[]) stage[0])[7] = (byte) (((byte[]) stage[0])[7] == 0 ? 1 : 0);
                        st[17] = 0;
                    }
                    if (((byte[]) stage[0])[7] != 0) {
                        int scoreWidth;
                        int bonusX = (scoreWidth = MenuScreen.getStringWidth((Object[]) stage[12], scoreText))
                                + (128 - scoreWidth - hintWidth >> 1);
                        MenuScreen.reset(((Object[][]) stage[19])[st[31]], 1);
                        int bonusY = MenuScreen.getFramePointY(((Object[][]) stage[19])[st[31]]);
                        drawBonus(stage, st[31], bonusX, bonusY, false);
                    }
                }
                break;
            }
            default:
                break;
        }
        // A list screen covers the background, white for centred layouts; popups of screens 17 and
        // 0 are drawn on top.
        if (script[18] != null) {
            Object[] list = (Object[]) script[18];
            if (isSelectableState(list)) {
                Object[] listGs;
                setColor(listGs = getGraphicsState(), 16777215);
                fillRect(listGs, 0, 0, 128, 128);
            } else {
                clearScreen(getGraphicsState());
            }
            MenuScreen.paint(list, graphics);
            if (screen == 17 && game[11] != null) {
                MenuScreen.paint((Object[]) game[11], graphics);
            }
            if (screen == 0 && game[12] != null) {
                MenuScreen.paint((Object[]) game[12], graphics);
            }
        }
    }

    /**
     * Passes a key event to the current screen.
     *
     * @param script  script state
     * @param keyCode key code, or soft key id for event 3
     * @param event   0 = press, 1 = release, 2 = repeat, 3 = soft key
     **/
    public static final void handleKey(Object[] script, int keyCode, int event) {
        // Keys are ignored while a transition is pending or in progress (phase other than 0 or 5).
        if (((int[]) script[14])[1] != -1 || ((int[]) script[14])[13] != 0 && ((int[]) script[14])[13] != 5) {
            return;
        }
        // The current list always sees the key first.
        if (script[18] != null) {
            MenuScreen.handleKey((Object[]) script[18], keyCode, event);
        }
        if (script[16] != null) {
            Object[] game = (Object[]) script[16];
            int screen = ((int[]) script[14])[0];
            int key = mapKey(keyCode);
            // Select is key 5 pressed, or a soft key whose priority is 0.
            boolean select = event == 0 && key == 53 || event == 3 && getSlotValue(keyCode) == 0;
            if (event == 3) {
                getSlotValue(keyCode);
            }
            // On screens with an animated helper, direction keys set game[9][8] for drawHelper
            // with a 100 ms timer. Up and down count only in states 3 and 4.
            if (((int[]) game[9])[6] != 0 && game[10] != null) {
                if (event == 0 && key == 50) {
                    if (((int[]) game[9])[6] == 3 || ((int[]) game[9])[6] == 4) {
                        ((int[]) game[9])[8] = 4;
                        ((int[]) game[9])[7] = 100;
                    }
                } else if (event == 0 && key == 56) {
                    if (((int[]) game[9])[6] == 3 || ((int[]) game[9])[6] == 4) {
                        ((int[]) game[9])[8] = 8;
                        ((int[]) game[9])[7] = 100;
                    }
                } else if (event == 0 && key == 52) {
                    ((int[]) game[9])[8] = 1;
                    ((int[]) game[9])[7] = 100;
                } else if (event == 0 && key == 54) {
                    ((int[]) game[9])[8] = 2;
                    ((int[]) game[9])[7] = 100;
                } else if (select) {
                    ((int[]) game[9])[8] = 16;
                    ((int[]) game[9])[7] = 100;
                }
            }

            switch (screen) {
                case 0:
                    if (game[12] != null) {
                        MenuScreen.handleKey((Object[]) game[12], keyCode, event);
                    }
                    // Screen 0 takes cheat input only while setting 16 (stringTable[15]) is
                    // present.
                    if (event == 0 && stringTable[15] != null) {
                        // In cheat mode, keys 4 and 6 step through string ids, and 5 closes the
                        // browser.
                        if (((boolean[]) game[13])[3] && game[12] != null) {
                            if (key == 52) {
                                ((int[]) game[9])[2]--;
                                showScoreDialog(game);
                                return;
                            }
                            if (key == 54) {
                                ((int[]) game[9])[2]++;
                                showScoreDialog(game);
                                return;
                            }
                            if (key == 53) {
                                closeDialog(game);
                            }
                            return;
                        }
                        // remember the last keys and compare them with the cheat sequence
                        if (game[8] == null) {
                            // The last keys go into a ring buffer at counter % 3.
                            game[8] = new int[cheatCode.length];
                        }
                        ((int[]) game[8])[((int[]) game[9])[2] % cheatCode.length] = key;
                        boolean mismatch = false;
                        for (int i = 0; i < cheatCode.length && !mismatch; i++) {
                            // Keys are compared oldest first. With counter 5 the newest key went
                            // to slot 2, and the check reads slots 0, 1, 2, the keys of counts 3,
                            // 4 and 5.
                            int entered = ((int[]) game[8])[(((int[]) game[9])[2] + i + 1) % cheatCode.length];
                            if (!((boolean[]) game[13])[3] && entered != cheatCode[i]
                                    || ((boolean[]) game[13])[3] && entered != cheatCodeAlt[i]) {
                                mismatch = true;
                            }
                        }
                        // A match sets stage[0][3], which enables the * and # round shortcuts on
                        // game screens, unlocks all levels and opens the string browser.
                        if (!mismatch) {
                            ((byte[]) ((Object[]) game[4])[0])[3] = 1;
                            MenuScreen.unlockAllPages();
                            showScoreDialog(game);
                            ((boolean[]) game[13])[3] = true;
                        }
                        ((int[]) game[9])[2]++;
                    }
                    break;
                // These screens pass keys to the high score list when it exists.
                case 8:
                case 20:
                case 23:
                case 24:
                case 25:
                case 27:
                case 28:
                case 29:
                case 30: {
                    Object[] menu = (Object[]) game[3];
                    if (menu[2] != null) {
                        MenuScreen.handleKey((Object[]) menu[2], keyCode, event);
                    }
                    return;
                }
                // While the popup is open, soft key 5 closes it and re-enables the list.
                case 17:
                    if (game[11] != null) {
                        MenuScreen.handleKey((Object[]) game[11], keyCode, event);
                        if (event == 3 && keyCode == 5) {
                            if (game[11] != null) {
                                MenuScreen.dispose((Object[]) game[11]);
                                game[11] = null;
                                MenuScreen.onShow((Object[]) game[10], true);
                            }
                            return;
                        }
                        break;
                    }
                    // Finds the selected entry among unlocked achievements. Example: with 1, 4 and
                    // 6 unlocked and selection 1, achievement becomes 4.
                    if (select) {
                        int selected = MenuScreen.getSelected((Object[]) game[10]);
                        int achievement = 0;
                        int locked = 0;
                        for (int i = 0; i < achievementTexts.length; i++) {
                            if (isFlagSet(i)) {
                                if (achievement++ == selected) {
                                    achievement = i;
                                    break;
                                }
                            } else {
                                locked++;
                            }
                        }
                        // No popup when all 13 are locked.
                        if (locked != 13) {
                            int maxHeight = 96 - lineHeight;
                            Object[] popup = new Object[24];
                            MenuScreen.initDefaults(popup);
                            game[11] = popup;
                            MenuScreen.configure((Object[]) game[11], 1, 1, 3);
                            MenuScreen.setSoftKey((Object[]) game[11], 5, 1);
                            MenuScreen.setLayout((Object[]) game[11], 4);
                            MenuScreen.setItem((Object[]) game[11], 0, 1, getString(achievementTexts[achievement]), -1);
                            MenuScreen.activate((Object[]) game[11]);
                            int height = MenuScreen.measureHeight((Object[]) game[11], 96, maxHeight);
                            MenuScreen.setBounds((Object[]) game[11], 16, 128 - height >> 1, 96, height);
                        }
                        return;
                    }
                    break;
                // Select skips the animated or timed screen.
                case 18:
                case 19:
                    if (select) {
                        ((boolean[]) game[13])[1] = true;
                        return;
                    }
                    break;
                // Game screen input.
                case 21:
                case 22:
                case 26:
                case 31:
                case 32:
                case 33: {
                    Object[] scores = (Object[]) game[4];
                    int[] st = (int[]) scores[9];
                    // A fully open banner takes the keys, and soft key 9 is stored for
                    // handleNavigation.
                    if (scores[11] != null && st[8] == 500) {
                        MenuScreen.handleKey((Object[]) scores[11], keyCode, event);
                        if (event == 3 && keyCode == 9) {
                            st[5] = keyCode;
                        }
                        return;
                    }
                    // During play, soft keys are stored in st[5], and repeats are ignored.
                    if (event != 0 && event != 1) {
                        if (event == 3) {
                            st[5] = keyCode;
                        }
                    } else {
                        int direction = 0;
                        // Keys 2, 4, 5, 6 and 8 map to direction bits 4, 1, 16, 2 and 8.
                        switch (mapKey(keyCode)) {
                            case 50:
                                direction = 4;
                                break;
                            case 52:
                                direction = 1;
                                break;
                            case 53:
                                direction = 16;
                                break;
                            case 54:
                                direction = 2;
                                break;
                            case 56:
                                direction = 8;
                                break;
                            default:
                                break;
                        }
                        // A press sets the bit and a release clears it, so several directions can
                        // be held together.
                        if (event == 0) {
                            st[4] |= direction;
                        } else {
                            st[4] &= ~direction;
                        }
                    }
                    // With stage[0][3] set, # loses the round and * wins it, first setting a zero
                    // score to twice the level target times 10.
                    if (((byte[]) scores[0])[3] != 0 && event == 0) {
                        if (mapKey(keyCode) == 35) {
                            finishRound(scores, false);
                        }
                        if (mapKey(keyCode) == 42) {
                            if (score <= 0) {
                                score = Terrain.levelTargets[st[25]] * 10 << 1;
                            }
                            finishRound(scores, true);
                        }
                    }
                    // Up and down swap the current and next queue items; nothing fires.
                    if (event == 0 && (mapKey(keyCode) == 50 || mapKey(keyCode) == 56)) {
                        int buf = ((int[]) scores[7])[st[21]];
                        ((int[]) scores[7])[st[21]] = ((int[]) scores[7])[st[21] + 1];
                        ((int[]) scores[7])[st[21] + 1] = buf;
                        return;
                    }
                    // Fire needs no open banner, bonus shots left on a bonus level, every player
                    // able to shoot and the cooldown expired.
                    if (event == 0 && mapKey(keyCode) == 53) {
                        fire:
                        {
                            // On a bonus level firing stops after 20 shots.
                            if (scores[11] == null && (((byte[]) scores[0])[1] == 0 || 20 != st[1])) {
                                for (int i = 0; i < ((Object[][]) scores[1]).length; i++) {
                                    if (!Terrain.isDone(((Object[][]) scores[1])[i])) {
                                        break fire;
                                    }
                                }
                                // Each fire counts in st[36] and sets a 400 ms cooldown.
                                if (st[22] <= 0) {
                                    st[36]++;
                                    st[22] = 400;
                                    if (((byte[]) scores[0])[1] != 0) {
                                        st[1]++;
                                        setHintText(scores, 20 - st[1]);
                                    }
                                    // Three shots while triple shots remain (st[28] > 0). The
                                    // counter is decremented on every fire.
                                    int spawn = st[28] > 0 ? 3 : 1;
                                    st[28]--;
                                    for (int i = 0; i < spawn; i++) {
                                        int pos = st[20] + i;
                                        ((int[]) scores[5])[pos] = shotVx[i];
                                        ((int[]) scores[6])[pos] = shotVy[i];
                                        ((int[]) scores[3])[pos] = Terrain.getCenterX((Object[]) scores[20]) + shotOffsetX[i] << 12;
                                        ((int[]) scores[4])[pos] = Terrain.getCenterY((Object[]) scores[20]) << 12;
                                        ((int[]) scores[4])[pos] -= MenuScreen.getOriginY(getSprite(spritePool, st[23])) << 12;
                                        ((boolean[]) scores[21])[pos] = false;
                                        ((int[]) scores[8])[pos] = st[21];
                                    }
                                    // A -2 item with st[29] expired starts a 10000 ms timer.
                                    if (((int[]) scores[7])[st[21]] == -2 && st[29] <= 0) {
                                        st[29] = 10000;
                                    }
                                    // While st[30] is positive only the centre shot flies, as item
                                    // -3 at powerShotVy.
                                    if (st[30] > 0) {
                                        ((int[]) scores[7])[st[21]] = -3;
                                        ((int[]) scores[5])[st[20]] = centerShotVx;
                                        ((int[]) scores[6])[st[20]] = powerShotVy;
                                        restartEffect(spritePool, 0);
                                        spawn = 1;
                                    }
                                    // All shots of one pull share queue index st[21], which then
                                    // advances.
                                    st[20] += spawn;
                                    st[21]++;
                                }
                            }
                        }
                        // The fire sound plays on every fire key press, even when nothing was
                        // fired.
                        playEffect(65549);
                    }
                    return;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Phases 2 to 4 count as loading.
     */
    private static boolean isLoading(Object[] game) {
        if (((int[]) game[14])[13] >= 2 && ((int[]) game[14])[13] <= 4) {
            return true;
        }
        return false;
    }

    /**
     * Cancels the current list and sets game[13][2] so handleNavigation handles the screen again.
     * Music is forgotten so it restarts.
     */
    public static final void cancelScript(Object[] game) {
        if (!isLoading(game)) {
            if (game[18] != null) {
                MenuScreen.resetCursor((Object[]) game[18]);
            }
            Object[] owner = (Object[]) game[16];
            ((boolean[]) owner[13])[2] = true;
            ((int[]) owner[9])[1] = -1;
        }
    }

    /**
     * Steps through the transition phases: 1 unloads what the next screen does not need,
     * 3 loads (stops here while loads are pending), 4 opens the next screen, 5 finishes.
     **/
    private static void advanceTransition(Object[] game) {
        // Phases: 1 unloads, 3 loads (the loop stops there while steps are planned), 4 opens the
        // new node, 5 ends with phase 0. Loading resumes here in phase 3 from updateScript.
        int phase = ((int[]) game[14])[13];
        do {
            switch (phase) {
                case 1:
                    if (((int[]) game[14])[0] != -1) {
                        byte opcode2 = ((byte[]) game[3])[((int[]) game[14])[1]];
                        byte opcode1;
                        if ((opcode1 = ((int[]) game[14])[0] != -1 ? ((byte[]) game[3])[((int[]) game[14])[0]] : (byte) -1)
                                != -1) {
                            // Groups are released only when the group changes and neither side is
                            // group 1. Every loaded group except the next one is released.
                            if (opcode1 != opcode2 && !matchesPair(opcode1, opcode2)) {
                                int j = ((boolean[]) game[11]).length;
                                while (--j >= 0) {
                                    if (((boolean[]) game[11])[j] && j != opcode2) {
                                        // Group-specific release: sprite anim for groups 0 and 5,
                                        // the whole world for group 2, the screen animation for
                                        // group 4.
                                        Object[] dialog = (Object[]) game[16];
                                        switch (j) {
                                            case -256:
                                                MenuScreen.release((Object[]) dialog[7]);
                                                break;
                                            case 0:
                                                MenuScreen.release((Object[]) dialog[7]);
                                                ((boolean[]) dialog[13])[5] = false;
                                                break;
                                            // Group 2 disposes the map, players, Terrain and bonus
                                            // sprites, empties the sprite pool and resets its
                                            // cursor to 0, and drops the shot arrays.
                                            case 2: {
                                                Object[] s;
                                                if ((Object[]) (s = (Object[]) dialog[4])[20] != null) {
                                                    Terrain.releasePath((Object[]) s[20]);
                                                    s[20] = null;
                                                }
                                                for (int i = 0; i < ((Object[][]) s[1]).length; i++) {
                                                    Terrain.release(((Object[][]) s[1])[i]);
                                                    ((Object[][]) s[1])[i] = null;
                                                }
                                                s[1] = null;
                                                if ((Terrain) s[18] != null) {
                                                    s[18] = null;
                                                }
                                                if (s[19] != null) {
                                                    for (int i = 0; i < ((Object[][]) s[19]).length; i++) {
                                                        if (((Object[][]) s[19])[i] != null) {
                                                            MenuScreen.release(((Object[][]) s[19])[i]);
                                                            ((Object[][]) s[19])[i] = null;
                                                        }
                                                    }
                                                    s[19] = null;
                                                }
                                                Object[] gs;
                                                // Sprites run to their end first, then every pool
                                                // slot is released and marked free.
                                                resetAllSprites(gs = spritePool);
                                                for (int i = 0; i < ((Object[][]) gs[0]).length; i++) {
                                                    if (((Object[][]) gs[0])[i] != null) {
                                                        MenuScreen.release(((Object[][]) gs[0])[i]);
                                                        ((Object[][]) gs[0])[i] = null;
                                                        ((int[]) gs[5])[i] = -1;
                                                        ((int[]) gs[1])[i] = -1;
                                                    }
                                                }
                                                ((int[]) gs[6])[0] = 0;
                                                s[3] = null;
                                                s[4] = null;
                                                s[5] = null;
                                                s[6] = null;
                                                s[7] = null;
                                                s[8] = null;
                                                break;
                                            }
                                            case 4:
                                                MenuScreen.release((Object[]) dialog[6]);
                                                dialog[6] = null;
                                                dialog[5] = null;
                                                break;
                                            default:
                                                break;
                                        }
                                        // Every built screen in the released group is unloaded.
                                        int i = ((byte[]) game[3]).length;
                                        while (--i >= 0) {
                                            if (((byte[]) game[3])[i] == j && isScreen(game, i)) {
                                                unloadScreen(game, i);
                                            }
                                        }
                                        ((boolean[]) game[11])[j] = false;
                                    }
                                }
                            }
                        } else if (isScreen(game, ((int[]) game[14])[0])) {
                            unloadScreen(game, ((int[]) game[14])[0]);
                        }
                        // Leaving node 15 sets up a round of the chosen mode (game[9][5]): the
                        // cursor goes to level 10 unless the last level is unlocked, mode 2 gets
                        // one 180 s round, and setPlayMode applies it. Node 16 only sets the level.
                        Object[] dialog = (Object[]) game[16];
                        switch (((int[]) game[14])[0]) {
                            case 15: {
                                MenuScreen.setCursor(MenuScreen.pageStates[MenuScreen.pageStates.length - 1] == 0
                                        ? 10 : MenuScreen.getCurrentLevel());
                                Object[] s;
                                ((int[]) (s = (Object[]) dialog[4])[9])[9] = 1;
                                ((int[]) s[9])[11] = 180 * 1000;
                                setPlayMode((Object[]) dialog[4], ((int[]) dialog[9])[5], MenuScreen.getCurrentLevel());
                                break;
                            }
                            case 16:
                                setStageIndex((Object[]) dialog[4], MenuScreen.getCurrentLevel());
                                break;
                            default:
                                break;
                        }
                        // The current list, links and condition are forgotten, and the soft keys
                        // cleared.
                        game[18] = null;
                        game[12] = null;
                        game[13] = null;
                        clearSoftKeys();
                    }
                    break;
                // Phase 4 marks the next group loaded and makes the next node current.
                case 4: {
                    byte opcode3;
                    if ((opcode3 = ((byte[]) game[3])[((int[]) game[14])[1]]) != -1) {
                        ((boolean[]) game[11])[opcode3] = true;
                    }
                    onLoading((Object[]) game[16], false);
                    ((int[]) game[14])[0] = ((int[]) game[14])[1];
                    ((int[]) game[14])[1] = -1;
                    // If the node is already on the back stack, the stack is cut back to below it,
                    // so revisiting a screen does not grow the stack.
                    int depth = ((int[]) game[14])[7];
                    while (--depth >= 0) {
                        if (((short[]) game[9])[depth] == ((int[]) game[14])[0]) {
                            ((int[]) game[14])[7] = depth;
                            break;
                        }
                    }
                    // A screen gets its list; a list node gets its links in game[12]; a condition
                    // node gets its pair.
                    int node = ((int[]) game[14])[0];
                    if (isScreen(game, node)) {
                        game[18] = ((Object[][]) game[5])[node];
                        // Going forward selects the first item; going back restores the saved
                        // selection.
                        if (((boolean[]) game[17])[0]) {
                            MenuScreen.setSelected((Object[]) game[18], 0);
                        } else {
                            MenuScreen.setSelected((Object[]) game[18], ((byte[]) game[4])[((int[]) game[14])[0]] & 0xFF);
                        }
                        addMenuItems((Object[]) game[16], node, (Object[]) game[18], 2);
                        MenuScreen.activate((Object[]) game[18]);
                        addMenuItems((Object[]) game[16], node, (Object[]) game[18], 3);
                        ((boolean[]) game[17])[1] = isSelectable(node);
                    } else if (node >= ((int[]) game[14])[3] && node < ((int[]) game[14])[3] + ((int[]) game[14])[4]) {
                        // List nodes store their link ids for action -2.
                        game[12] = ((int[][]) game[0])[node - ((int[]) game[14])[3]];
                        ((boolean[]) game[17])[1] = isSelectable(node);
                    } else {
                        // Condition nodes are normally resolved by beginTransition.
                        enterNode(game, node);
                    }
                    Object[] owner = (Object[]) game[16];
                    int screen = ((int[]) game[14])[0];
                    Object[] list = (Object[]) game[18];
                    ((int[]) owner[9])[8] = 0;
                    ((int[]) owner[9])[6] = 0;
                    // A list of kind 101 enables the direction animations by setting game[9][6] to
                    // 5.
                    if (list != null && MenuScreen.getMode(list) == 101) {
                        ((int[]) owner[9])[6] = 5;
                    }
                    // Screens 0 and 36 reset the mode and restore a saved selection. Screen 15
                    // selects the mode item. Screen 17 shows soft key 5 when nothing is unlocked.
                    // Screen 34 requests exit.
                    switch (screen) {
                        case 0:
                        case 36:
                            ((int[]) owner[9])[5] = 0;
                            if (((int[]) owner[9])[4] != -1 && ((int[]) owner[9])[4] != -1) {
                                MenuScreen.setSelected(list, ((int[]) owner[9])[4]);
                                ((int[]) owner[9])[4] = -1;
                            }
                            break;
                        case 15:
                            MenuScreen.setSelected(list, ((int[]) owner[9])[5]);
                            break;
                        case 17: {
                            boolean none = true;
                            for (int flagIdx = 0; flagIdx < 13; flagIdx++) {
                                if (isFlagSet(flagIdx)) {
                                    none = false;
                                }
                            }
                            if (none) {
                                clearSoftKeys();
                                showSoftKey(5, 0);
                            }
                            if (((boolean[]) owner[13])[0]) {
                                ((boolean[]) owner[13])[0] = false;
                                MenuScreen.dispose(list);
                            }
                            break;
                        }
                        case 34:
                            GameMidlet.instance.paused = true;
                            break;
                        default:
                            break;
                    }
                    // Music follows the new screen.
                    playScreenMusic(owner, screen);
                    owner[10] = list;
                    // A call with dt 0 gives the new screen one update at once.
                    handleNavigation((Object[]) game[16], ((int[]) game[14])[0], 0);
                    break;
                }
                // Back to idle.
                case 5:
                    ((int[]) game[14])[13] = 0;
                    return;
                default:
                    break;
            }
            phase++;
        } while (!(phase == 3 && ((int[]) game[14])[8] > 0));
        // Loading starts: sound stops, the counters reset and the soft keys clear.
        switch (phase) {
            case 3:
                onLoading((Object[]) game[16], true);
                ((int[]) game[14])[9] = 0;
                ((boolean[]) game[17])[2] = false;
                clearSoftKeys();
                break;
            default:
                break;
        }
        ((int[]) game[14])[13] = phase;
    }

    /**
     * Follows condition nodes to the next screen and plans the loading steps.
     **/
    private static void beginTransition(Object[] game) {
        ((int[]) game[14])[14] = ((int[]) game[14])[0];
        // Follows condition nodes until the target is something else. Each condition picks action
        // pair[0] when its test is true and pair[1] otherwise, and performAction moves sc[1] on.
        while (true) {
            int node = ((int[]) game[14])[1];
            int linkStart = ((int[]) game[14])[3] + ((int[]) game[14])[4];
            if (!(node >= linkStart && node < linkStart + ((int[]) game[14])[6])) {
                break;
            }
            ((int[]) game[14])[0] = ((int[]) game[14])[1];
            enterNode(game, ((int[]) game[14])[1]);
            Object[] owner = (Object[]) game[16];
            boolean flag;
            // Only node 39 and node 45 test true. Node 40 follows game[13][4]; all others test
            // false.
            switch (((int[]) game[14])[1]) {
                case 37:
                    flag = false;
                    break;
                case 38:
                    flag = false;
                    break;
                case 39:
                    flag = true;
                    break;
                case 40:
                    flag = ((boolean[]) owner[13])[4];
                    break;
                case 42:
                    flag = false;
                    break;
                case 43:
                    flag = false;
                    break;
                case 44:
                    flag = false;
                    break;
                case 45:
                    flag = true;
                    break;
                case 46:
                case 47:
                case 48:
                    flag = false;
                    break;
                default:
                    flag = false;
                    break;
            }
            // continue re-checks the new target.
            if (flag) {
                performAction(game, ((int[]) game[13])[0]);
                continue;
            }
            performAction(game, ((int[]) game[13])[1]);
        }
        ((int[]) game[14])[0] = ((int[]) game[14])[14];
        ((int[]) game[14])[10] = 0;
        // Groups of the target and of the current node decide what must load.
        byte next = ((byte[]) game[3])[((int[]) game[14])[1]];
        byte current = -1;
        if (((int[]) game[14])[0] != -1) {
            current = ((byte[]) game[3])[((int[]) game[14])[0]];
        }
        // Different groups, unless one is group 1, plan asset steps: 1 for group 0 not yet loaded,
        // 10 for group 2, 3 for group 3, 20 for group 4.
        if (next != -1 && next != current) {
            if (!matchesPair(next, current)) {
                Object[] owner = (Object[]) game[16];
                int steps;
                // Group 0 falls through to default when its sprite is already loaded.
                switch ((int) next) {
                    case -256:
                        steps = 1;
                        break;
                    case 0:
                        if (!((boolean[]) owner[13])[5]) {
                            steps = 1;
                            break;
                        }
                    default:
                        steps = 0;
                        break;
                    case 2:
                        steps = 10;
                        break;
                    case 3:
                        steps = 3;
                        break;
                    case 4:
                        steps = 20;
                        break;
                    case 5:
                        steps = 0;
                        break;
                }
                ((int[]) game[14])[10] = steps;
            }
            // Every unbuilt screen of the target group is queued, except screen 9.
            Vector screens = new Vector();
            for (int i = 0; i < ((byte[]) game[3]).length; i++) {
                if (((byte[]) game[3])[i] == next && isScreen(game, i) && ((Object[][]) game[5])[i] == null) {
                    boolean load;
                    switch (i) {
                        case 9:
                            load = false;
                            break;
                        default:
                            load = true;
                            break;
                    }
                    if (load) {
                        screens.addElement(new Short((short) i));
                    }
                }
            }
            int size = screens.size();
            game[10] = new short[size];
            for (int i = 0; i < size; i++) {
                ((short[]) game[10])[i] = ((Short) screens.elementAt(i)).shortValue();
            }
        } else {
            // Same group: only the target screen is queued, if it is not built yet.
            int node = ((int[]) game[14])[1];
            if (isScreen(game, node) && ((Object[][]) game[5])[node] == null) {
                game[10] = new short[]{(short) node};
            } else {
                game[10] = new short[0];
            }
        }
        int extraSteps;
        // These targets add 100 extra steps that the progress total includes.
        switch (((int[]) game[14])[1]) {
            case 20:
            case 21:
            case 22:
            case 25:
            case 33:
                extraSteps = 100;
                break;
            default:
                extraSteps = 0;
                break;
        }
        ((int[]) game[14])[11] = extraSteps;
        ((int[]) game[14])[8] = ((int[]) game[14])[10] + ((int[]) game[14])[11] + ((short[]) game[10]).length;
        ((int[]) game[14])[12] = 75;
        // Starts the phases; they stop at 3 while there is something to load.
        advanceTransition(game);
    }

    /**
     * Node numbers below the screen count are screens.
     */
    private static boolean isScreen(Object[] game, int sel) {
        if (sel < ((int[]) game[14])[2]) {
            return true;
        }
        return false;
    }

    /**
     * Condition node n's pair is at index n - sc[5].
     */
    private static void enterNode(Object[] game, int sel) {
        game[13] = ((int[][]) game[1])[sel - ((int[]) game[14])[5]];
        ((boolean[]) game[17])[1] = false;
    }

    /**
     * Each skipped entry is 5 bytes.
     */
    private static void skipEntries(DataInputStream dis, int count) throws IOException {
        dis.skip(count * 5);
    }

    /**
     * The list node's offset is at index sel, as sc[3] equals sc[2].
     */
    private static void readLinks(Object[] game, int sel) throws IOException {
        int[] subs = emptyInts;
        short offset = ((short[]) game[8])[((int[]) game[14])[2] + (sel - ((int[]) game[14])[3])];
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[]) game[2], offset,
                ((byte[]) game[2]).length - offset));
        int count;
        // A count of 0 keeps the shared empty array.
        if ((count = dis.read()) > 0) {
            subs = new int[count];
            for (int i = 0; i < count; i++) {
                subs[i] = readId(dis);
            }
        }
        ((int[][]) game[0])[sel - ((int[]) game[14])[3]] = subs;
    }

    /**
     * 255 means -1 (no target).
     */
    private static int readId(DataInputStream dis) throws IOException {
        int id;
        if ((id = dis.read()) == 255) {
            return -1;
        }
        return id;
    }

    /**
     * Performs a script action: -2 = first link of the current node, -3 = back,
     * other values jump to their target and run the action's effect.
     **/
    private static void performAction(Object[] game, int index) {
        // previous is the top of the back stack, or -1 when it is empty.
        short previous = -1;
        // sc[7] is the stack depth, so the top entry is at sc[7] - 1.
        if (((int[]) game[14])[7] > 0) {
            previous = ((short[]) game[9])[((int[]) game[14])[7] - 1];
        }
        if (index != -1) {
            // -2 follows the first link of the current list node; without links it does nothing.
            if (index == -2) {
                if (game[12] != null && ((int[]) game[12]).length > 0) {
                    performAction(game, ((int[]) game[12])[0]);
                    return;
                }
            } else {
                // -3 goes back to the top of the stack and pops it.
                if (index == -3) {
                    ((boolean[]) game[17])[0] = false;
                    ((int[]) game[14])[1] = previous;
                    ((int[]) game[14])[7]--;
                    return;
                }
                // Effects below run for every action index, whether or not it has a target.
                if (index >= 0) {
                    short target;
                    // Saving the selection before leaving lets going back restore it.
                    if ((target = ((short[]) game[7])[index]) != -1) {
                        ((boolean[]) game[17])[0] = true;
                        ((int[]) game[14])[1] = target;
                        if (isScreen(game, ((int[]) game[14])[0])) {
                            ((byte[]) game[4])[((int[]) game[14])[0]] = (byte) MenuScreen.getSelected((Object[]) game[18]);
                        }
                        // Jumping to the screen on top of the stack counts as back, so it is
                        // popped instead of pushed.
                        if (previous == target) {
                            ((boolean[]) game[17])[0] = false;
                            ((int[]) game[14])[7]--;
                        } else if (((boolean[]) game[17])[1]) {
                            ((short[]) game[9])[((int[]) game[14])[7]++] = (short) ((int[]) game[14])[0];
                        }
                    }
                    Object[] g = (Object[]) game[16];
                    // Actions 3, 4 and 5 choose mode 0, 1 or 2. Action 6 remembers the selection
                    // and restarts the round. Action 10 refreshes an interrupted round.
                    switch (index) {
                        case 3:
                            ((int[]) g[9])[5] = 0;
                            return;
                        case 4:
                            ((int[]) g[9])[5] = 1;
                            return;
                        case 5:
                            ((int[]) g[9])[5] = 2;
                            return;
                        case 6:
                            ((int[]) g[9])[4] = MenuScreen.getSelected((Object[]) g[10]);
                            resetRound((Object[]) g[4]);
                            break;
                        case 10: {
                            Object[] stage;
                            clearInput(stage = (Object[]) g[4]);
                            ((byte[]) stage[0])[5] = 1;
                            ((byte[]) stage[0])[2] = 1;
                            if (stage[11] != null) {
                                MenuScreen.tick((Object[]) stage[11], 0);
                            }
                            GameMidlet.instance.reset();
                            return;
                        }
                        // Action 16 reads option 0 and action 11 option 1; the sound setting
                        // follows it, with a confirmation sound.
                        case 11:
                        case 16: {
                            int option = index == 16 ? 0 : 1;
                            setSoundFlag(MenuScreen.getOption((Object[]) g[10], option) != 0);
                            playMusic(65548, 1);
                            ((int[]) g[9])[1] = -1;
                            return;
                        }
                        // These actions wipe all progress.
                        case 12:
                        case 13:
                        case 14:
                        case 17:
                        case 18:
                        case 19:
                        case 21:
                            resetGame(g);
                            return;
                        case 20:
                        case 22:
                        case 24:
                            setSoundFlag(true);
                            return;
                        case 23:
                            setSoundFlag(false);
                            return;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Screens not yet built are skipped.
     */
    private static void unloadScreen(Object[] game, int sel) {
        if (((Object[][]) game[5])[sel] != null) {
            MenuScreen.dispose(((Object[][]) game[5])[sel]);
            ((Object[][]) game[5])[sel] = null;
        }
    }

    /**
     * First pass: 0 to 25 percent; second pass: 25 to 100. Example: 10 of 20 steps gives 12, then
     * 4 of 8 queued loads gives 25 + 37 = 62.
     */
    public static final int getLoadProgress(Object[] game) {
        int percent = -1;
        if (((int[]) game[14])[13] == 3) {
            if (((boolean[]) game[17])[3]) {
                return 100;
            }
            // sc[12] is the share kept for the second pass (75).
            int afterProgress = 100 - ((int[]) game[14])[12];
            if (((boolean[]) game[17])[2]) {
                percent = afterProgress + ((int[]) game[14])[9] * ((int[]) game[14])[12] / ((int[]) game[14])[8];
            } else {
                percent = ((int[]) game[14])[9] * afterProgress / ((int[]) game[14])[8];
            }
        }
        return percent;
    }

    /**
     * range must be positive; 0 throws ArithmeticException.
     */
    public static int random(int range) {
        return Math.abs(random.nextInt()) % range;
    }

    /**
     * Sizes act as diameters. Example: sizes 10 and 6 give a threshold of 8, so centres 5 apart
     * overlap. long arithmetic keeps the squares from overflowing.
     */
    public static boolean circlesOverlap(int aX, int aY, int aSize, int bX, int bY, int bSize) {
        long dx = bX - aX;
        long dy = bY - aY;
        long distSq = dx * dx + dy * dy;
        long threshold = aSize + bSize >> 1;
        if (distSq < threshold * threshold) {
            return true;
        }
        return false;
    }

    /**
     * True when the box of half size `size` around (x, y) touches the 128x128 screen.
     */
    public static boolean isOnScreen(int x, int y, int size) {
        int left = x - size;
        int width = size << 1;
        int height = size << 1;
        int top = y - size;
        if (left + height >= 0 && top + width >= 0 && left <= 128 && top <= 128) {
            return true;
        }
        return false;
    }

    /**
     * Builds a 512-entry sine table with 16384 as 1.0.
     **/
    public static short[] buildSineTable(int unused, boolean unusedFlag) {
        // 128 entries make a quarter turn. Indexes 128 to 255 are filled by a recurrence and
        // mirrored into the other quadrants.
        short[] t = new short[512];
        int previous = 1073741824;
        int current = 1073660973;
        t[128] = 16384;
        t[129] = 16382;
        // next is about 2cos(2pi/512) * current - previous, computed in 30-bit fixed point and
        // split to avoid overflow; >> 16 leaves the 14-bit scale.
        for (int i = 2; i < 128; i++) {
            int next = (current >> 15) * 65531 + ((current >> 15) * 2138 + (current & 0x7fff) * 65531 >> 15) - previous;
            t[i + 128 & 0x1ff] = (short) (next >> 16);
            previous = current;
            current = next;
        }
        // Indexes 257 to 384 are the negated mirror; the loop below fills the rest from them.
        for (int i = 127; i >= 0; i--) {
            t[384 - i & 0x1ff] = (short) -t[i + 128 & 0x1ff];
        }
        for (int i = 255; i > 0; i--) {
            t[i + 384 & 0x1ff] = (short) -t[i + 128 & 0x1ff];
        }
        sinTable = t;
        return t;
    }

    /**
     * Approximates the length of the vector ({@code x}, {@code y}) without a square root.
     **/
    public static long distance(long x, long y) {
        // Example: (3, 4) gives min 3 and max 4, d = 4028 + 1323 = 5351, minus 160 because 4 < 48,
        // so 5191, and (5191 + 512) >> 10 = 5.
        long dy = y;
        long dx = x;
        if (x < 0L) {
            dx = -dx;
        }
        if (dy < 0L) {
            dy = -dy;
        }
        long min;
        long max;
        if (dx < dy) {
            min = dx;
            max = dy;
        } else {
            min = dy;
            max = dx;
        }
        // Weights are out of 1024; the correction applies when max is less than 16 times min.
        long d = max * 1007L + min * 441L;
        if (max < min << 4) {
            d -= max * 40L;
        }
        return d + 512L >> 10;
    }

    /**
     * 128/240 in 12-bit fixed point: 4096 * 128 / 240 = 2184.
     */
    public static int scaleFactor() {
        return 4096 * Math.min(128, 128) / 240;
    }

    /**
     * The sprite pool shared by the game screen.
     */
    public static Object[] getEffects() {
        return spritePool;
    }

    /**
     * Places a sprite in the pool and returns its slot.
     * <p>
     * A finished sprite of the same kind is reused; otherwise the next free slot is filled,
     * copying an existing sprite of that kind when there is one.
     *
     * @param game      sprite pool
     * @param spriteIdx sprite kind
     * @param xPos      x position
     * @param yPos      y position
     * @return slot index, or -1 if the pool is full
     */
    public static final int spawnSprite(Object[] game, int spriteIdx, int xPos, int yPos) {
        // Example: a finished kind-65576 sprite whose timer has gone negative is restarted in
        // place, before any new slot is used.
        int freeSlot;
        int i = 0;
        while (true) {
            if (i >= 128) {
                freeSlot = -1;
                break;
            }
            // Reuse needs the same kind, an existing finished sprite and a negative timer.
            if (((int[]) game[1])[i] != spriteIdx || ((Object[][]) game[0])[i] == null
                    || !MenuScreen.isFinished(((Object[][]) game[0])[i]) || ((int[]) game[5])[i] >= 0) {
                i++;
                continue;
            }
            MenuScreen.setTime(((Object[][]) game[0])[i], 0);
            ((int[]) game[2])[i] = xPos;
            ((int[]) game[3])[i] = yPos;
            ((int[]) game[5])[i] = MenuScreen.getDuration(((Object[][]) game[0])[i]) + 500;
            ((int[]) game[4])[i] &= ~2;
            freeSlot = i;
            break;
        }
        if (freeSlot != -1) {
            return freeSlot;
        }
        // -1 cursor: the pool is full.
        if (((int[]) game[6])[0] == -1) {
            return -1;
        }
        int nextSlot = ((int[]) game[6])[0];
        int prevSlot = -1;
        // An existing sprite of the same kind is copied rather than loaded again.
        for (i = 0; i < 128; i++) {
            if (((int[]) game[1])[i] == spriteIdx && ((Object[][]) game[0])[i] != null) {
                prevSlot = i;
                break;
            }
        }
        if (prevSlot == -1) {
            Object[] sprite = new Object[4];
            MenuScreen.createPlayer(sprite, spriteIdx);
            ((Object[][]) game[0])[nextSlot] = sprite;
        } else {
            ((Object[][]) game[0])[nextSlot] = MenuScreen.copyPlayer(((Object[][]) game[0])[prevSlot]);
        }
        ((int[]) game[1])[nextSlot] = spriteIdx;
        ((int[]) game[2])[nextSlot] = xPos;
        ((int[]) game[3])[nextSlot] = yPos;
        ((int[]) game[4])[nextSlot] = 4;
        ((int[]) game[5])[nextSlot] = MenuScreen.getDuration(((Object[][]) game[0])[nextSlot]) + 500;

        // find the next empty slot
        int scan = ((int[]) game[6])[0];
        // Scans forward, wrapping at 128, for the next empty slot; after 128 steps the cursor
        // becomes -1.
        int wrapCount = 0;
        boolean empty;
        do {
            scan++;
            scan %= 128;
            empty = ((Object[][]) game[0])[scan] == null;
            if (wrapCount++ >= 128) {
                scan = -1;
            }
        } while (!empty && scan != -1);
        ((int[]) game[6])[0] = scan;
        return nextSlot;
    }

    /**
     * Spawns at (0, 0), hidden from the pool pass; the caller positions and draws it.
     */
    public static final int createEffect(Object[] s, int spriteIdx) {
        int idx = spawnSprite(s, spriteIdx, 0, 0);
        hideSprite(s, idx);
        return idx;
    }

    /**
     * Moves every sprite to the end of its animation and clears its timer.
     *
     * @param game sprite pool
     **/
    private static void resetAllSprites(Object[] game) {
        // Sprites are run to their end with timer -1, so spawnSprite treats them as free for
        // reuse.
        for (int i = 0; i < 128; i++) {
            if (((Object[][]) game[0])[i] != null) {
                MenuScreen.setTime(((Object[][]) game[0])[i], MenuScreen.getDuration(((Object[][]) game[0])[i]));
                ((int[]) game[5])[i] = -1;
            }
        }
    }

    public static final Object[] getSprite(Object[] game, int s) {
        return ((Object[][]) game[0])[s];
    }

    /**
     * An empty slot counts as done.
     */
    public static final boolean isEffectDone(Object[] game, int s) {
        Object[] sp;
        if ((sp = ((Object[][]) game[0])[s]) != null) {
            return MenuScreen.isFinished(sp);
        }
        return true;
    }

    public static final void setSpritePos(Object[] game, int s, int x, int y) {
        ((int[]) game[2])[s] = x;
        ((int[]) game[3])[s] = y;
    }

    /**
     * Sets flag bit 2, which hides the sprite from the pool pass in paintScript; spawnSprite
     * clears it on reuse.
     */
    public static final void hideSprite(Object[] game, int s) {
        ((int[]) game[4])[s] |= 2;
    }

    /**
     * Restarts the sprite's animation at time 0.
     */
    public static final void restartEffect(Object[] game, int s) {
        MenuScreen.setTime(((Object[][]) game[0])[s], 0);
    }

    /**
     * Animates the pooled sprites and drops finished one-shot sprites.
     **/
    private static void updateSprites(Object[] game, int delta) {
        // Flag bit 1 marks one-shot sprites, dropped once finished; others advance their
        // animation. Every live slot's timer decreases.
        for (int i = 0; i < 128; i++) {
            if (((Object[][]) game[0])[i] != null && (((int[]) game[4])[i] & 0x20) == 0) {
                if ((((int[]) game[4])[i] & 1) != 0) {
                    if (MenuScreen.isFinished(((Object[][]) game[0])[i])) {
                        ((Object[][]) game[0])[i] = null;
                    }
                } else {
                    MenuScreen.advance(((Object[][]) game[0])[i], delta);
                }
                ((int[]) game[5])[i] -= delta;
            }
        }
    }

    /**
     * Returns the sine of an angle where 65536 is a full turn, scaled to 32768.
     **/
    private static int sine(int angle) {
        // The table comes from a rotation recurrence with step 804/32768, about 2pi/256, and is
        // mirrored into the other three quadrants.
        if (waveTable == null) {
            waveTable = new int[256];
            int value = 0;
            int velocity = 32768;
            int i;
            for (i = 0; i < 64; i++) {
                waveTable[i] = value;
                velocity -= value * 804 >> 15;
                value += velocity * 804 >> 15;
            }
            waveTable[i++] = 32768;
            for (; i <= 128; i++) {
                waveTable[i] = waveTable[64 - (i - 64)];
            }
            for (; i < 256; i++) {
                waveTable[i] = -waveTable[i - 128];
            }
        }
        // Linear interpolation over 256 steps per entry. Example: angle 16384 gives index 64 and
        // fraction 0, so 32768.
        int fraction = angle & 0xFF;
        int index = angle >> 8;
        return waveTable[index + 1 & 0xff] * fraction + waveTable[index & 0xff] * (256 - fraction) >> 8;
    }

    /**
     * Draws an image; mode bits: 1 = flip horizontally, 2 = flip vertically,
     * 4/8/16 = rotate 270/180/90 degrees.
     **/
    public static final void drawImage(Object[] game, Image[] image, int dstX, int dstY, int mode, int unused) {
        // The origin from slot 1 is added; mode 0 uses the plain drawImage.
        Image img = image[0];
        int x = dstX + ((int[]) game[1])[0];
        int y = dstY + ((int[]) game[1])[1];
        if (mode == 0) {
            ((Graphics) game[0]).drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int q = 0;
        if ((mode & 1) != 0) {
            q = DirectGraphics.FLIP_HORIZONTAL;
        }
        if ((mode & 2) != 0) {
            q |= DirectGraphics.FLIP_VERTICAL;
        }
        // Only one rotation is applied; 4 takes precedence over 8, which takes precedence over 16.
        if ((mode & 4) != 0) {
            q |= DirectGraphics.ROTATE_270;
        } else if ((mode & 8) != 0) {
            q |= DirectGraphics.ROTATE_180;
        } else if ((mode & 0x10) != 0) {
            q |= DirectGraphics.ROTATE_90;
        }
        DirectUtils.getDirectGraphics((Graphics) game[0]).drawImage(img, x, y, Graphics.TOP | Graphics.LEFT, q);
    }

    /**
     * Only sets the current drawing colour.
     */
    public static final void setColor(Object[] game, int color) {
        ((Graphics) game[0]).setColor(color);
    }

    public static final void setTranslation(Object[] game, int x, int y) {
        ((int[]) game[1])[0] = x;
        ((int[]) game[1])[1] = y;
    }

    /**
     * Fills a rectangle offset by the origin.
     */
    public static final void fillRect(Object[] game, int x, int y, int width, int height) {
        int left = x + ((int[]) game[1])[0];
        int top = y + ((int[]) game[1])[1];
        ((Graphics) game[0]).fillRect(left, top, width, height);
    }

    /**
     * Outlines a rectangle offset by the origin; drawRect covers width + 1 by height + 1 pixels.
     */
    public static final void outlineBox(Object[] game, int x, int y, int width, int height) {
        int left = x + ((int[]) game[1])[0];
        int top = y + ((int[]) game[1])[1];
        ((Graphics) game[0]).drawRect(left, top, width, height);
    }

    /**
     * Fills a full ellipse in the box, offset by the origin.
     */
    public static final void fillCircle(Object[] s, int x, int y, int width, int height) {
        int left = x + ((int[]) s[1])[0];
        int top = y + ((int[]) s[1])[1];
        ((Graphics) s[0]).fillArc(left, top, width, height, 0, 360);
    }
}
