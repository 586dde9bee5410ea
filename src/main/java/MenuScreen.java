/*
 * Runs static helpers over plain Object[] records: a sprite animation player backed by a
 * reference-counted image cache, a scrolling menu widget, a ten-page level picker and outlined
 * text drawing. loadSequence parses sequence resources into frames whose image commands name cache
 * slots; those slots are filled at once or through a sorted queue that loadNextPending drains.
 * decodePng turns raw pixels into an in-memory PNG. A menu keeps ints in slot 20 and flags in slot
 * 23, and is driven by initDefaults, configure, item setup, setBounds or setSize, and activate,
 * then tick and paint per frame and handleKey per key. Arrow players, list font, image cache and
 * page tables are static and shared.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Layout
{
    int[] anchors;
    int[] pointYs;
    int[] segmentLengths;
    int segmentCount;
    int length;
    /**
     * The getters return these arrays themselves, so a caller that writes into a returned array
     * changes the instance's data.
     */
    int[] xCoords;
    int[] yCoords;
    int[] rotatedYs;
    int[] rotatedXs;
    int pointCount;
    boolean closed;
    short[] nextCurves;
    int kind;
    int nextCount;
    int prevCurve;

    /**
     * Animation time and speed are fixed point with fixedShift fraction bits. The static block
     * sets 10, so fixedOne is 1024 and stands for one tick, or for normal playback speed.
     */
    private static int fixedShift;
    private static int fixedOne;
    /**
     * Lookup table for crc32, filled on its first call.
     */
    private static int[] crcTable;
    /**
     * Deferred decode queue with five ints per record: cache slot, resource id, palette, flip,
     * scale. Records are kept sorted by resource id; pendingCount counts records and pendingIndex
     * is the next one loadNextPending decodes.
     */
    private static int[] pendingLoads;
    private static int pendingCount;
    private static int pendingIndex;
    /**
     * Image cache. Slot n holds an Image[] in the Vector (null until decoded or after eviction).
     * Index n of the parallel arrays holds its reference count, resource id, palette and scale
     * key. Id -1 marks a slot free for reuse. The arrays start at 44 entries and double when the
     * Vector fills them.
     */
    private static Vector imageCache;
    private static short[] imageRefCounts;
    private static int[] imageResourceIds;
    private static byte[] imagePaletteIds;
    private static short[] imageScales;
    /**
     * One ARGB table per palette resource, filled by loadPalettes; decodePng indexes it with the
     * palette byte of an image command.
     */
    private static int[][] palettes;
    /**
     * One-element zero table used as both the start-time table and the share table of the empty
     * sequence; the zero start makes its single frame begin at tick 0.
     */
    private static int[] singleFrameTable;
    /**
     * Duration table of the empty sequence: its only frame lasts Integer.MAX_VALUE ticks, a span
     * advance can never reach.
     */
    private static int[] infiniteDurations;
    /**
     * Frame list shared by every sequence loaded with resource id -1, created the first time one
     * is needed.
     */
    private static Object[][] emptySequenceFrames;
    /**
     * Shared zero-length command list for frames that draw nothing.
     */
    private static int[][] emptyCommands;
    /**
     * Scratch pair {cache slot, flip bits} written while an image command is read, then copied
     * into that command.
     */
    private static int[] slotResult;
    /**
     * When true, setLayout sets flag 2 for every style. The title is then measured on, and drawn
     * across, the full screen width at the screen origin rather than inside the menu box.
     */
    public static boolean autoScroll = true;
    /**
     * Scroll arrow players shared by all menus: bindLists sets them, activate rewinds them, tick
     * advances them and paintAt draws them.
     */
    private static Object[] upArrow;
    private static Object[] downArrow;
    private static int upArrowHeight;
    private static int downArrowHeight;
    /**
     * Fonts that configure gives to every menu. A font record is Object[3]: [0] the Font, [1] int
     * {text color, outline color}, [2] boolean {outlined}.
     */
    private static Object[] defaultTitleFont;
    private static Object[] defaultListFont;
    private static Object[] defaultOptionFont;
    /**
     * The list font is static. bindFonts replaces it for every menu at once, and layout, measuring
     * and drawing all read it from here.
     */
    private static Object[] listFont;
    /**
     * Font handed to wrapLines, which clears it after each call, so it must be set just before
     * each wrap.
     */
    private static Object[] fontRef;
    /**
     * Border inset copied from the int settings by layout and read while painting, so it follows
     * whichever menu was laid out last.
     */
    private static int borderSize;
    /**
     * Helper object drawn as the cursor in mode 101. While its slot 11 is non-null, handleKey
     * ignores keys in every mode except 1.
     */
    private static Object[] cursorBox;
    /**
     * Page picker state for ten pages. pageStates holds 0 until unlockLevel stores the page's type
     * there, and pageScores keeps best scores. refreshPages and resetPage rewrite pageOffsets and
     * unlockedPages.
     */
    private static int currentPage = 0;
    private static int[] pageOffsets = new int[10];
    public static byte[] pageStates = new byte[10];
    public static byte[] pageScores = new byte[10];
    private static int unlockedPages;
    private static String pageLabel;
    /**
     * Has eleven entries, but initPages copies only the first ten into pageTypes.
     */
    private static byte[] defaultPageTypes = {1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 3};
    public static byte[] pageTypes;
    public static int pageTypeCount;
    public static Object[] starAnimation;

    static
    {
        emptyCommands = new int[0][];
        slotResult = new int[2];
        singleFrameTable = new int[1];
        infiniteDurations = new int[]{Integer.MAX_VALUE};
        imageCache = new Vector(44, 44);
        imageRefCounts = new short[44];
        imageResourceIds = new int[44];
        imagePaletteIds = new byte[44];
        imageScales = new short[44];
        fixedShift = 10;
        fixedOne = 1 << fixedShift;
    }

    public MenuScreen(int kind)
    {
        this.kind = kind;
    }

    public final int[] getRotatedYs() {
        return rotatedYs;
    }

    public final int[] getRotatedXs() {
        return rotatedXs;
    }

    public final int getPointCount() {
        return pointCount;
    }

    public final int[] getXCoords() {
        return xCoords;
    }

    public final int[] getYCoords() {
        return yCoords;
    }

    /**
     * Fills a caller-allocated Object[4] player: [0] list of sequences or null, [1] int {frame,
     * fixed-point time within frame, loop setting, loops left, speed, loops completed}, [2]
     * current sequence, [3] boolean {drop leftover time, flag cleared by clearFlag}. The sequence
     * is loaded with its images queued rather than decoded. Loop setting -2 takes looping from the
     * sequence.
     */
    public static void createPlayer(Object[] player, int resourceId)
    {
        player[1] = new int[6];
        player[3] = new boolean[2];
        initPlayerSingle(player, loadSequence(resourceId, false));
    }

    /**
     * Loads one sequence per id, images queued; setSequence can later switch between them by
     * index.
     */
    public static void createPlayer(Object[] player, int[] resourceIds)
    {
        player[1] = new int[6];
        player[3] = new boolean[2];
        Object[][] sequences = new Object[resourceIds.length][];
        for(int i = 0; i < resourceIds.length; i++) {
            sequences[i] = loadSequence(resourceIds[i], false);
        }
        initPlayerMulti(player, sequences);
    }

    /**
     * A one-element list is stored in the single-sequence form, with slot 0 left null.
     * getSequenceCount then reports 1 and setSequence never swaps the sequence.
     */
    private static void initPlayerMulti(Object[] player, Object[][] sequences)
    {
        player[1] = new int[6];
        player[3] = new boolean[2];
        ((int[]) player[1])[4] = fixedOne;
        if(sequences.length == 1) {
            setSequences(player, null, sequences[0], -2);
            return;
        }
        setSequences(player, sequences, null, -2);
    }

    /**
     * Starts at normal speed (fixedOne) with loop setting -2.
     */
    private static void initPlayerSingle(Object[] player, Object[] sequence)
    {
        player[1] = new int[6];
        player[3] = new boolean[2];
        ((int[]) player[1])[4] = fixedOne;
        setSequences(player, null, sequence, -2);
    }

    /**
     * Builds a fresh player over the same sequence objects and adds its own references in the
     * image cache. Loop setting -2 is kept, -1 stays -1 and any other count becomes 1. Frame,
     * time, speed and current sequence are not carried over: the copy starts on sequence 0, frame
     * 0, at normal speed.
     */
    public static final Object[] copyPlayer(Object[] player)
    {
        if(((int[]) player[1])[2] == -2) {
            if(player[0] == null) {
                Object[] copy = new Object[4];
                initPlayerSingle(copy, (Object[]) player[2]);
                return copy;
            }
            Object[] copy = new Object[4];
            initPlayerMulti(copy, (Object[][]) player[0]);
            return copy;
        }
        int loop = ((int[]) player[1])[2] == -1 ? -1 : 1;
        Object[] copy = new Object[4];
        copy[1] = new int[6];
        copy[3] = new boolean[2];
        ((int[]) copy[1])[4] = fixedOne;
        if(player[0] == null) {
            setSequences(copy, null, (Object[]) player[2], loop);
            return copy;
        }
        Object[][] sequences = (Object[][]) player[0];
        if(sequences.length == 1) {
            setSequences(copy, null, sequences[0], loop);
            return copy;
        }
        setSequences(copy, sequences, null, loop);
        return copy;
    }

    /**
     * Drops the player's references to its old content before counting references for the new
     * content. The list branch goes through release, which also evicts images whose count reached
     * zero; the single branch only decrements. A fresh player has both slots null and releases
     * nothing.
     */
    private static void setSequences(Object[] player, Object[][] sequences, Object[] sequence, int loop)
    {
        if(player[0] != null) {
            release(player);
        } else if(player[2] != null) {
            updateUsage((Object[]) player[2], -1);
        }
        player[0] = sequences;
        if(sequences != null) {
            int i = sequences.length;
            while(--i >= 0) {
                updateUsage(sequences[i], 1);
            }
        } else {
            updateUsage(sequence, 1);
            player[2] = sequence;
        }
        // Always starts on the first sequence of a list.
        setSequence(player, 0, loop);
    }

    /**
     * Total ticks of the current sequence; Integer.MAX_VALUE when any frame had zero duration in
     * the resource.
     */
    public static final int getDuration(Object[] player)
    {
        return getLengthTotal((Object[]) player[2]);
    }

    //returns the current time inside the sequence, in ticks
    public static final int getCurrentValue(Object[] state)
    {
        // Adds the frame's start tick to the whole ticks of the fixed-point offset. Example: frame
        // 2 starting at 30 with offset 5*1024+512 gives 35.
        Object[] sequence = (Object[]) state[2];
        int frame = ((int[]) state[1])[0];
        return ((int[]) sequence[2])[frame] + (((int[]) state[1])[1] >> fixedShift);
    }

    /**
     * Seeks by rewinding and replaying t ticks at normal speed. Looping players wrap the time by
     * the total and store whole loops in slot 5; others clamp at the total. Example: total 100,
     * time 250, looping: advances 50 and records 2 loops.
     */
    public static final void setTime(Object[] player, int time)
    {
        int t = time;
        int total = getLengthTotal((Object[]) player[2]);
        // Read before reset, so it reflects the loops left at call time: forever (-1) or more than
        // one.
        boolean looping = ((int[]) player[1])[3] == -1 || ((int[]) player[1])[3] > 1;
        if(looping) {
            t %= total;
        } else if(t > total) {
            t = total;
        }
        reset(player, 0);
        // The drop flag is cleared during the replay so that leftover time carries across frame
        // boundaries and the seek lands on the exact tick. The flag and speed are restored
        // afterwards.
        boolean restart = ((boolean[]) player[3])[0];
        int speed = ((int[]) player[1])[4];
        ((boolean[]) player[3])[0] = false;
        ((int[]) player[1])[4] = fixedOne;
        advance(player, t);
        ((int[]) player[1])[4] = speed;
        ((boolean[]) player[3])[0] = restart;
        if(looping) {
            ((int[]) player[1])[5] = time / total;
        }
    }

    /**
     * Moves time forward by delta ticks, scaled by the speed into fixed point. A player with no
     * loops left ignores the call.
     */
    public static final void advance(Object[] state, int delta)
    {
        if(((int[]) state[1])[3] == 0)
            return;
        // A positive delta whose scaled product comes out 0 under positive speed is raised to 1,
        // so time still moves.
        if(delta > 0 && (delta *= ((int[]) state[1])[4]) == 0 && ((int[]) state[1])[4] > 0) {
            delta = 1;
        }
        int duration = getDuration((Object[]) state[2], ((int[]) state[1])[0]);
        ((int[]) state[1])[1] += delta;
        // Subtracting Integer.MIN_VALUE adds 2^31 modulo 2^32, which restores the true sum when a
        // large positive add wrapped negative.
        if(((int[]) state[1])[1] < 0) {
            ((int[]) state[1])[1] -= Integer.MIN_VALUE;
        }
        // Consumes whole frames while the offset covers the current frame, re-reading each new
        // frame's duration. Example: durations 3 and 5, offset 7*1024 on frame 0: moves to frame 1
        // with 4*1024 left. An infinite frame is never left, since the shifted offset cannot reach
        // Integer.MAX_VALUE.
        for(; ((int[]) state[1])[1] >> fixedShift >= duration; duration = getDuration((Object[]) state[2], ((int[]) state[1])[0])) {
            int span = duration << fixedShift;
            ((int[]) state[1])[1] -= span;
            // While the restart flag is set, time left over past a frame boundary is dropped
            // instead of carried into the next frame. setTime clears the flag so that it lands
            // exactly.
            if(((boolean[]) state[3])[0]) {
                ((int[]) state[1])[1] = 0;
            }
            Object[] sequence = (Object[]) state[2];
            int frameCount = ((Object[][]) sequence[0]).length;
            ((int[]) state[1])[0]++;
            // Past the last frame one loop is spent. Counts of -1 are not decremented, so such
            // players loop forever.
            if(((int[]) state[1])[0] >= frameCount) {
                if(((int[]) state[1])[3] > 0) {
                    ((int[]) state[1])[3]--;
                }
                // Out of loops: the player parks on the last frame with the offset one below the
                // frame span. getCurrentValue then reports the last tick (start + duration - 1)
                // and isFinished becomes true.
                if(((int[]) state[1])[3] == 0) {
                    ((int[]) state[1])[0] = frameCount - 1;
                    ((int[]) state[1])[1] = span - 1;
                    return;
                }
                ((int[]) state[1])[0] = 0;
                ((int[]) state[1])[5]++;
            }
        }
    }

    /**
     * Draws the current frame at x,y by moving the shared graphics translation and restoring it
     * afterwards. A frame whose only command is an image takes a short path using the current
     * frame index. Other frames are looked up again from the current time and their commands run
     * in order.
     */
    public static final void drawSprite(Object[] state, int x, int y)
    {
        Object[] sequence = (Object[]) state[2];
        Object[] current = getEntry(sequence, ((int[]) state[1])[0]);
        int[][] c = (int[][]) current[0];
        int count = c.length;
        if(count == 0) {
            return;
        }
        Object[] context = Engine.getGraphicsState();
        int pos = getCurrentValue(state);
        int offsetX = 0;
        int offsetY = 0;
        int flip = 0;
        boolean single = false;
        Image[] singleImages = null;
        // Image command layout: [0] type 1, [1] x, [2] y, [3] cache slot, [4] flags, of which only
        // the low two bits are kept as flip bits.
        if(count == 1 && c[0][0] == 1) {
            single = true;
            // Negated here and negated again at the draw call, so the image lands at the command's
            // own x,y.
            offsetX = -c[0][1];
            offsetY = -c[0][2];
            singleImages = getCachedImages(c[0][3]);
            int flags = c[0][4];
            if((flags & 1) != 0)
                flip = 1;
            if((flags & 2) != 0)
                flip |= 2;
        }
        if(!single) {
            int t = pos;
            // A time at or past the total wraps into the sequence; an infinite total practically
            // never wraps.
            int total = ((int[]) sequence[4])[4];
            if(t >= total) {
                t %= total;
            }
            int index = ((int[]) sequence[1]).length;
            int frameIndex;
            // Scans start times from the last frame back to the last frame starting at or before
            // t. Frame 0 starts at tick 0 and always matches, so the search ends on a frame.
            while(true) {
                if(--index < 0) {
                    frameIndex = -1;
                    break;
                }
                if(t >= ((int[]) sequence[2])[index]) {
                    frameIndex = index;
                    break;
                }
            }
            Object[] frame = ((Object[][]) sequence[0])[frameIndex];
            Object[] ctx = Engine.getGraphicsState();
            int savedX = ((int[]) ctx[1])[0];
            int savedY = ((int[]) ctx[1])[1];
            Engine.setTranslation(ctx, x, y);
            int commandCount = ((int[][]) frame[0]).length;
            for(int n = 0; n < commandCount; n++) {
                int command[];
                // Type 1 draws an image with anchor 20, top-left in MIDP terms. Any other type
                // only sets both the plain and the ARGB drawing color from command[1].
                if((command = ((int[][]) frame[0])[n])[0] == 1) {
                    int commandX = command[1];
                    int commandY = command[2];
                    Image[] images = getCachedImages(command[3]);
                    int commandFlags = command[4];
                    int commandFlip = 0;
                    if((commandFlags & 1) != 0)
                        commandFlip = 1;
                    if((commandFlags & 2) != 0)
                        commandFlip |= 2;
                    Engine.drawImage(ctx, images, commandX, commandY, commandFlip, 20);
                } else {
                    int color = command[1];
                    ((Graphics) ctx[0]).setColor(color);
                    DirectUtils.getDirectGraphics((Graphics) ctx[0]).setARGBColor(color);
                }
            }
            Engine.setTranslation(ctx, savedX, savedY);
            return;
        }
        int oldX = ((int[]) context[1])[0];
        int oldY = ((int[]) context[1])[1];
        Engine.setTranslation(context, x, y);
        Engine.drawImage(context, singleImages, -offsetX, -offsetY, flip, 20);
        Engine.setTranslation(context, oldX, oldY);
    }

    /**
     * Swaps g into slot 0 of the shared graphics state for one drawSprite call, then puts the
     * previous Graphics back.
     */
    public static final void draw(Object[] state, Graphics g, int x, int y)
    {
        Object[] g2 = Engine.getGraphicsState();
        Graphics g3 = (Graphics) g2[0];
        g2[0] = g;
        drawSprite(state, x, y);
        g2[0] = g3;
    }

    /**
     * Switches to sequence index only when the player has a list. It then sets the loop setting,
     * raises the drop-leftover flag and rewinds to frame 0.
     */
    private static void setSequence(Object[] state, int index, int loop)
    {
        if(state[0] != null) {
            state[2] = ((Object[][]) state[0])[index];
        }
        ((int[]) state[1])[2] = loop;
        ((boolean[]) state[3])[0] = true;
        reset(state, 0);
    }

    /**
     * Finds the current sequence by identity in the list; a single-sequence player reports 0.
     */
    private static int getSequenceIndex(Object[] state)
    {
        if(state[0] == null)
            return 0;
        int i;
        for(i = 0; state[2] != ((Object[][]) state[0])[i]; i++) { }
        return i;
    }

    private static int getSequenceCount(Object[] state)
    {
        if(state[0] == null) {
            if(state[2] != null) {
                return 1;
            }
            return 0;
        }
        return ((Object[][]) state[0]).length;
    }

    /**
     * Moves to frame and clears the offset and the loop counter. Loop setting -2 takes the count
     * from the sequence's loops flag: -1 (forever) if set, 1 otherwise. Any other setting is
     * copied as the count, so 0 leaves the player finished at once. drawRating uses the frame
     * argument to pick a star frame.
     */
    public static final void reset(Object[] state, int frame)
    {
        ((int[]) state[1])[0] = frame;
        ((int[]) state[1])[5] = 0;
        if(((int[]) state[1])[2] == -2) {
            if(((boolean[]) ((Object[]) state[2])[5])[0]) {
                ((int[]) state[1])[3] = -1;
            } else {
                ((int[]) state[1])[3] = 1;
            }
        } else {
            int loops = ((int[]) state[1])[2];
            ((int[]) state[1])[3] = loops;
        }
        ((int[]) state[1])[1] = 0;
    }

    /**
     * True only when no loops remain; a player counting -1 never finishes.
     */
    public static final boolean isFinished(Object[] state)
    {
        if(((int[]) state[1])[3] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Header values of the current sequence: origin x, origin y, width and height at [4][0..3].
     */
    private static int getOriginX(Object[] state)
    {
        return ((int[]) ((Object[]) state[2])[4])[0];
    }

    public static final int getOriginY(Object[] state)
    {
        return ((int[]) ((Object[]) state[2])[4])[1];
    }

    public static final int getFrameWidth(Object[] state)
    {
        return ((int[]) ((Object[]) state[2])[4])[2];
    }

    private static int getFrameHeight(Object[] state)
    {
        return ((int[]) ((Object[]) state[2])[4])[3];
    }

    /**
     * Per-frame point read from the resource, two unsigned bytes for each owned frame.
     */
    public static final int getFramePointX(Object[] state)
    {
        int frame = ((int[]) state[1])[0];
        return ((int[]) getEntry((Object[]) state[2], frame)[1])[0];
    }

    public static final int getFramePointY(Object[] state)
    {
        int frame = ((int[]) state[1])[0];
        return ((int[]) getEntry((Object[]) state[2], frame)[1])[1];
    }

    /**
     * Drops this player's image references, evicts images left unreferenced and detaches its
     * sequences. The player needs new content before it can draw again.
     */
    public static final void release(Object[] state)
    {
        if(state[0] != null) {
            int i = ((Object[][]) state[0]).length;
            while(--i >= 0) {
                updateUsage(((Object[][]) state[0])[i], -1);
            }
            evictUnused();
            state[0] = null;
        } else if(state[2] != null) {
            updateUsage((Object[]) state[2], -1);
            evictUnused();
        }
        state[2] = null;
    }

    public static final void clearFlag(Object[] state)
    {
        ((boolean[]) state[3])[1] = false;
    }

    /**
     * The list resource holds one four-byte palette resource id per entry, so the count is its
     * size divided by 4. Each palette resource holds RGB byte triples, stored as opaque ARGB. A
     * palette that fails to read leaves its entry null. Must run before decodePng handles indexed
     * images.
     */
    public static void loadPalettes()
    {
        Object[] list;
        int count;
        palettes = new int[count = Terrain.getStreamSize(list = Engine.openResource(65621)) >> 2][];
        for(int i = 0; i < count; i++) {
            try {
                if(false) {
                    throw (IOException) null;
                }
                int resourceId = Terrain.readInt(list);
                Object[] data;
                int colors = Terrain.getStreamSize(data = Engine.openResource(resourceId)) / 3;
                palettes[i] = new int[colors];
                for(int j = 0; j < colors; j++) {
                    int r = Terrain.readUnsignedByte(data);
                    int g = Terrain.readUnsignedByte(data);
                    int b = Terrain.readUnsignedByte(data);
                    palettes[i][j] = r << 16 | g << 8 | b | 0xff000000;
                }
                // Index 0 is set to 0; decodePng marks that index transparent in the images it
                // builds.
                palettes[i][0] = 0;
            } catch(IOException _ex) { }
        }
    }

    /**
     * Reads a sequence resource. Sequence layout: [0] frames {commands, point}, [1] durations, [2]
     * start times, [3] share table (only with more than one frame), [4] {origin x, origin y,
     * width, height, total}, [5] {loops}. With decodeNow false images are queued; with true they
     * are decoded at once. Any IOException returns null.
     */
    private static Object[] loadSequence(int resourceId, boolean decodeNow)
    {
        // Each queuing load rewinds the drain position to the start of the queue; loadNextPending
        // skips records whose slot already holds images.
        if(!decodeNow) {
            pendingIndex = 0;
        }
        Object[] result = null;
        try {
            if(false) {
                throw (IOException) null;
            }
            Object[] sequence = new Object[6];
            sequence[4] = new int[5];
            sequence[5] = new boolean[1];
            ((int[]) sequence[4])[4] = Integer.MAX_VALUE;
            // Id -1 builds the empty sequence: one frame without commands that lasts forever,
            // loops flag false, total left at Integer.MAX_VALUE.
            if(resourceId == -1) {
                if(emptySequenceFrames == null) {
                    emptySequenceFrames = new Object[1][];
                    Object[] frame = new Object[2];
                    initFrame(frame, true);
                    emptySequenceFrames[0] = frame;
                }
                sequence[0] = emptySequenceFrames;
                sequence[1] = infiniteDurations;
                sequence[3] = singleFrameTable;
                sequence[2] = singleFrameTable;
            } else {
                if(!decodeNow) {
                    pendingIndex = 0;
                }
                Object[] data = Engine.openResource(resourceId);
                // Header fields in order: a flags byte (bit value 2 selects 16-bit durations),
                // frame count, loops flag, one ignored flag, signed origin x and y, unsigned width
                // and height, and an ignored byte. Fields that are not stored are still read to
                // keep the stream in step.
                int header = Terrain.readUnsignedByte(data);
                boolean byteDurations = (header & 2) == 0;
                int frameCount = Terrain.readUnsignedByte(data);
                sequence[1] = new int[frameCount];
                sequence[2] = new int[frameCount];
                if(frameCount > 1) {
                    sequence[3] = new int[frameCount];
                }
                sequence[0] = new Object[frameCount][];
                boolean loops = Terrain.readFlag(data);
                ((boolean[]) sequence[5])[0] = loops;
                Terrain.readFlag(data);
                byte originX = Terrain.readByte(data);
                ((int[]) sequence[4])[0] = originX;
                byte originY = Terrain.readByte(data);
                ((int[]) sequence[4])[1] = originY;
                int width = Terrain.readUnsignedByte(data);
                ((int[]) sequence[4])[2] = width;
                int height = Terrain.readUnsignedByte(data);
                ((int[]) sequence[4])[3] = height;
                Terrain.readUnsignedByte(data);
                // One share byte per frame: 255 means the frame owns its data, and any other value
                // names the frame whose data it reuses. Shared frames are linked after all data is
                // read; only owning frames get a frame object now.
                for(int f = 0; f < frameCount; f++) {
                    int share = Terrain.readUnsignedByte(data);
                    if(frameCount > 1) {
                        ((int[]) sequence[3])[f] = share;
                    }
                    if(!isShared(sequence, f)) {
                        Object[] frame = new Object[2];
                        initFrame(frame, false);
                        ((Object[][]) sequence[0])[f] = frame;
                    }
                }

                //read frame animation ticks
                boolean infinite = false;
                int start = 0;
                for(int f = 0; f < frameCount; f++) {
                    int duration;
                    if(byteDurations) {
                        duration = Terrain.readUnsignedByte(data);
                    } else {
                        duration = Terrain.readShort(data) & 0xffff;
                    }
                    // A zero duration means the frame never ends, and the total then stays
                    // Integer.MAX_VALUE. Example: durations 4, 6, 2 give starts 0, 4, 10 and a
                    // total of 12.
                    if(duration == 0) {
                        duration = Integer.MAX_VALUE;
                        infinite = true;
                    }
                    ((int[]) sequence[1])[f] = duration;
                    ((int[]) sequence[2])[f] = start;
                    start += duration;
                }
                if(!infinite) {
                    int total = ((int[]) sequence[2])[frameCount - 1] + ((int[]) sequence[1])[frameCount - 1];
                    ((int[]) sequence[4])[4] = total;
                }
                Terrain.readFlag(data);
                // Owned frames only, in index order: point x and y, an ignored byte, a 16-bit
                // command count, then the commands.
                for(int n = 0; n < frameCount; n++) {
                    if(!isShared(sequence, n)) {
                        Object[] frame = ((Object[][]) sequence[0])[n];
                        int coordinate = Terrain.readUnsignedByte(data);
                        ((int[]) frame[1])[0] = coordinate;
                        coordinate = Terrain.readUnsignedByte(data);
                        ((int[]) frame[1])[1] = coordinate;
                        Terrain.readUnsignedByte(data);
                        short commandCount;
                        if((commandCount = Terrain.readShort(data)) == 0) {
                            frame[0] = emptyCommands;
                        } else {
                            frame[0] = new int[commandCount][];
                        }
                        for(int c = 0; c < commandCount; c++) {
                            int type;
                            int command[];
                            // Image command fields: signed x and y, then a packed byte whose high
                            // nibble is scale minus 1 and whose low nibble holds the flip bits,
                            // then a four-byte image id and a palette byte. Example: packed 0x12
                            // gives scale 2, flip 2 and scale key 256.
                            if((type = Terrain.readUnsignedByte(data)) == 1) {
                                (command = new int[5])[1] = Terrain.readByte(data);
                                command[2] = Terrain.readByte(data);
                                int packed;
                                int scale = ((packed = Terrain.readUnsignedByte(data)) >> 4) + 1;
                                int flip = packed & 0xf;
                                int imageId = Terrain.readInt(data);
                                int palette = Terrain.readUnsignedByte(data);
                                slotResult[1] = 0;
                                int scaleKey = scale - 1 << 8;
                                int slot;
                                // Slot search order: an existing slot with the same image, palette
                                // and scale key; otherwise a free slot (id -1); otherwise a new
                                // slot at the end of the Vector. The four parallel arrays are
                                // doubled first when they are full.
                                if((slot = findCacheSlot(imageId, palette, scaleKey)) == -1) {
                                    if((slot = findCacheSlot(-1, 0, 0)) == -1) {
                                        if((slot = imageCache.size()) == imageResourceIds.length) {
                                            int newIds[] = new int[slot << 1];
                                            byte newPalettes[] = new byte[slot << 1];
                                            short newRefCounts[] = new short[slot << 1];
                                            short newScales[] = new short[slot << 1];
                                            System.arraycopy(imageResourceIds, 0, newIds, 0, slot);
                                            System.arraycopy(imagePaletteIds, 0, newPalettes, 0, slot);
                                            System.arraycopy(imageRefCounts, 0, newRefCounts, 0, slot);
                                            System.arraycopy(imageScales, 0, newScales, 0, slot);
                                            imageResourceIds = newIds;
                                            imagePaletteIds = newPalettes;
                                            imageRefCounts = newRefCounts;
                                            imageScales = newScales;
                                        }
                                        // A new slot starts unreferenced; updateUsage adds
                                        // references once the sequence is attached to a player.
                                        imageRefCounts[slot] = 0;
                                    }
                                    imageResourceIds[slot] = imageId;
                                    imagePaletteIds[slot] = (byte) palette;
                                    imageScales[slot] = (short) scaleKey;
                                    // A new slot gets a null placeholder so that setElementAt
                                    // below has an index to write.
                                    if(slot == imageCache.size()) {
                                        imageCache.addElement(null);
                                    }
                                    // Decoded unflipped at scale<<10, where 1024 means one to one.
                                    // The command's flip bits are applied when drawing, so one
                                    // cached image serves every flip.
                                    if(decodeNow) {
                                        Image[] images = decodePng(imageId, palette, 0, scale << 10);
                                        imageCache.setElementAt(images, slot);
                                    } else {
                                        // queue the decode, kept sorted by resource id
                                        if(pendingLoads == null) {
                                            // Room for 44 records of five ints; doubled whenever
                                            // full.
                                            pendingLoads = new int[220];
                                        }
                                        int record;
                                        if((record = pendingCount * 5) == pendingLoads.length) {
                                            int grown[] = new int[pendingLoads.length << 1];
                                            System.arraycopy(pendingLoads, 0, grown, 0, record);
                                            pendingLoads = grown;
                                        }
                                        pendingLoads[record] = slot;
                                        pendingLoads[record + 1] = imageId;
                                        pendingLoads[record + 2] = palette;
                                        pendingLoads[record + 3] = 0;
                                        pendingLoads[record + 4] = scale;
                                        pendingCount++;
                                        // Insertion step: the new record moves toward the front,
                                        // swapping all five ints with the record before it, while
                                        // its resource id is smaller. Example: ids 7 and 9 queued,
                                        // then 8: one swap gives 7, 8, 9.
                                        for(; record > 0 && pendingLoads[record + 1] < pendingLoads[record + 1 - 5]; record -= 5) {
                                            int remaining = 5;
                                            int from = record - 5;
                                            int to = record;
                                            while(--remaining >= 0) {
                                                int swap = pendingLoads[to];
                                                pendingLoads[to] = pendingLoads[from];
                                                pendingLoads[from] = swap;
                                                to++;
                                                from++;
                                            }
                                        }
                                    }
                                    slotResult[0] = slot;
                                    slotResult[1] = flip;
                                } else {
                                    // Reusing a cached slot still takes the flip bits from this
                                    // command.
                                    slotResult[0] = slot;
                                    slotResult[1] = flip;
                                }
                                command[3] = slotResult[0];
                                command[4] = slotResult[1];
                            } else {
                                // Other command types: a four-byte color, then two signed and two
                                // unsigned bytes stored at [2..5]; drawSprite uses only the color.
                                int color = Terrain.readInt(data);
                                (command = new int[6])[2] = Terrain.readByte(data);
                                command[3] = Terrain.readByte(data);
                                command[4] = Terrain.readUnsignedByte(data);
                                command[5] = Terrain.readUnsignedByte(data);
                                command[1] = color;
                            }
                            command[0] = type;
                            ((int[][]) frame[0])[c] = command;
                        }
                    }
                }
                // Shared frames now point at their source frame's object, so they draw the same
                // commands and report the same point.
                if(frameCount > 1) {
                    for(int f = 0; f < frameCount; f++) {
                        int source = ((int[]) sequence[3])[f];
                        if(isShared(sequence, f)) {
                            ((Object[][]) sequence[0])[f] = ((Object[][]) sequence[0])[source];
                        }
                    }
                }
            }
            // Only set after the whole resource is read. An IOException returns null and leaves
            // any cache slots and queue records already created.
            result = sequence;
        }
        catch(IOException _ex) { }
        return result;
    }

    /**
     * A six-byte resource is a direct image reference (packed scale byte, four-byte image id,
     * palette byte), decoded now with no cache slot. Anything else loads as a sequence with
     * immediate decoding. The result is the images of the first image command in frame 0, or null
     * when it has none. Id -1 returns null.
     */
    public static Image[] loadFrames(int resourceId)
    {
        Image[] images = null;
        if(resourceId != -1) {
            Object[] data;
            if(Terrain.getStreamSize(data = Engine.openResource(resourceId)) == 6) {
                try {
                    if(false) {
                        throw (IOException) null;
                    }
                    int scale = (Terrain.readUnsignedByte(data) >> 4) + 1;
                    images = decodePng(Terrain.readInt(data), Terrain.readUnsignedByte(data), 0, scale << 10);
                }
                catch(IOException _ex) { }
            } else {
                // Decoded at once, so the cache already holds the images this method returns.
                Object[] state = loadSequence(resourceId, true);
                updateUsage(state, 1);
                Image[][] found = new Image[1][];
                Object[] frame = getEntry(state, 0);
                int imageCount = 0;
                int capacity = found.length;
                int commandCount = ((int[][]) frame[0]).length;
                for(int n = 0; n < commandCount; n++) {
                    int command[];
                    if((command = ((int[][]) frame[0])[n])[0] == 1) {
                        if(imageCount < capacity) {
                            found[imageCount] = getCachedImages(command[3]);
                        }
                        imageCount++;
                    }
                }
                images = found[0];
                // The sequence's references are taken and dropped at once. The image stays in its
                // cache slot until the next eviction, while the caller holds the returned array.
                updateUsage(state, -1);
            }
        }
        return images;
    }

    /**
     * Records queued since the queue was last drained; drops to 0 once loadNextPending decodes the
     * last one.
     */
    public static int getPendingCount()
    {
        return pendingCount;
    }

    /**
     * Decodes one queued record per call, so a loader can spread decoding over several frames.
     * Call only while getPendingCount() is positive, since the queue array is null otherwise.
     */
    public static void loadNextPending()
    {
        int record = pendingIndex * 5;
        int slot;
        // Several records may name one slot, or a slot may already be decoded; such records are
        // skipped.
        if(getCachedImages(slot = pendingLoads[record++]) == null) {
            Image[] images = decodePng(pendingLoads[record++], pendingLoads[record++], pendingLoads[record++], pendingLoads[record] << 10);
            imageCache.setElementAt(images, slot);
        }
        // After the last record the queue is discarded and both counters reset, ready for new
        // loads.
        if(++pendingIndex == pendingCount) {
            pendingLoads = null;
            pendingIndex = 0;
            pendingCount = 0;
        }
    }

    // Builds an in-memory PNG (stored deflate blocks) from raw pixel data and decodes it
    private static Image[] decodePng(int resourceId, int palette, int flip, int scale)
    {
        // Palette id 253 hands the entry to Terrain.loadImage without reading any pixel data.
        if(palette == 253) {
            Image[] images = new Image[1];
            Terrain.loadImage(images, resourceId);
            return images;
        }
        byte[] src;
        // Source data starts with two bytes of big-endian width, followed by pixel rows. Indexed
        // data (palettes below 253) has eight checksum bytes and pixels from byte 10, one byte
        // each. 254 means three bytes per pixel and 255 means four, both starting at byte 2.
        // Height comes from the length: width 16 and 266 indexed bytes give height 16.
        int srcWidth = (src = Engine.loadResource(resourceId))[0] << 8 | src[1] & 0xff;
        int[] colors = null;
        int format;
        int dataStart;
        int srcHeight;
        if(palette != 254 && palette != 255) {
            dataStart = 10;
            srcHeight = (src.length - 10) / srcWidth;
            colors = palettes[palette];
            format = -1;
        } else {
            format = palette;
            dataStart = 2;
            int columnBytes = (src.length - 2) / srcWidth;
            if(palette == 254) {
                srcHeight = columnBytes / 3;
            } else {
                srcHeight = columnBytes >> 2;
            }
        }
        boolean flipX = (flip & 1) != 0;
        boolean flipY = (flip & 2) != 0;
        boolean indexed = format == -1 && dataStart != 0;
        int bytesPerPixel = 4;
        int srcBytesPerPixel = 4;
        int paletteSize = 0;
        if(format == -1) {
            bytesPerPixel = 1;
            srcBytesPerPixel = 1;
            // Extra bytes for indexed output: the palette chunk (three per color plus 12 for
            // length, type and CRC) and the one-entry transparency chunk (13 bytes).
            paletteSize = 3 * colors.length + 4 + 4 + 4 + 1 + 4 + 4 + 4;
        } else if(format == 254) {
            srcBytesPerPixel = 3;
        }
        int srcStride = srcWidth;
        int scaled;
        // Scale is fixed point, with 1024 meaning one to one, and a result of 0 is raised to 1.
        // Example: width 20 at scale 1536 gives 30.
        int width = (scaled = srcWidth * scale >> 10) > 0 ? scaled : 1;
        int height = (scaled = srcHeight * scale >> 10) > 0 ? scaled : 1;
        // Stored deflate blocks hold at most 65535 bytes. The block size is the largest multiple
        // of one output row (pixels plus the filter byte) not above 65531, so rows never straddle
        // blocks. Example: indexed width 100 gives rows of 101 and blocks of 65448.
        int blockSize = 65531 - 65531 % (width * bytesPerPixel + 1);
        // Raw stream size: the pixel bytes plus one filter byte per row.
        int rawSize = width * height * bytesPerPixel + height;
        int blockCount = (rawSize - 1) / blockSize + 1;
        // Data chunk payload: the raw bytes, the two-byte zlib header, four bytes of Adler-32, and
        // five header bytes per stored block.
        int idatLength = rawSize + 6 + blockCount * 5;
        // 57 covers the 8-byte signature, the 25-byte header chunk, the 12 bytes around the data
        // chunk and the 12-byte end chunk.
        byte[] png = new byte[idatLength + 57 + paletteSize];
        // Signature, then the header chunk: length byte at 11, type at 12..15, 16-bit width and
        // height in the low bytes of their fields, bit depth 8, and color type 3 (palette) or 6
        // (RGBA). Bytes left zero give compression, filter and interlace 0.
        png[0] = -119;
        png[1] = 80;
        png[2] = 78;
        png[3] = 71;
        png[4] = 13;
        png[5] = 10;
        png[6] = 26;
        png[7] = 10;
        png[11] = 13;
        png[12] = 73;
        png[13] = 72;
        png[14] = 68;
        png[15] = 82;
        png[18] = (byte)(width >> 8);
        png[19] = (byte) width;
        png[22] = (byte)(height >> 8);
        png[23] = (byte) height;
        png[24] = 8;
        png[25] = (byte)(format == -1 ? 3 : 6);
        // The chunk CRC covers the four type bytes and 13 data bytes starting at offset 12.
        int crc = crc32(png, 12, 17);
        png[29] = (byte)(crc >> 24);
        png[30] = (byte)(crc >> 16);
        png[31] = (byte)(crc >> 8);
        png[32] = (byte) crc;
        int pos = 33;
        if(format == -1) {
            // Palette chunk at offset 33: two-byte length, type, one RGB triple per palette entry
            // with alpha dropped, then the CRC over type and data.
            int plteLength = colors.length * 3;
            png[35] = (byte)(plteLength >> 8);
            png[36] = (byte) plteLength;
            png[37] = 80;
            png[38] = 76;
            png[39] = 84;
            png[40] = 69;
            pos = 41;
            for(int i = 0; i < colors.length; i++) {
                png[pos++] = (byte)(colors[i] >> 16);
                png[pos++] = (byte)(colors[i] >> 8);
                png[pos++] = (byte) colors[i];
            }
            crc = crc32(png, pos - plteLength - 4, plteLength + 4);
            png[pos++] = (byte)(crc >> 24);
            png[pos++] = (byte)(crc >>> 16);
            png[pos++] = (byte)(crc >>> 8);
            png[pos++] = (byte) crc;
            // tRNS chunk: palette index 0 is transparent
            pos += 3;
            // The length's high three bytes were skipped and stay 0. The data byte skipped after
            // the type leaves alpha 0 for index 0.
            png[pos++] = 1;
            png[pos++] = 116;
            png[pos++] = 82;
            png[pos++] = 78;
            png[pos++] = 83;
            pos++;
            crc = crc32(png, pos - 5, 5);
            png[pos++] = (byte)(crc >> 24);
            png[pos++] = (byte)(crc >>> 16);
            png[pos++] = (byte)(crc >>> 8);
            png[pos++] = (byte) crc;
        }
        // Data chunk length and type, followed by the two zlib header bytes.
        png[pos++] = (byte)(idatLength >> 24);
        png[pos++] = (byte)(idatLength >> 16);
        png[pos++] = (byte)(idatLength >> 8);
        png[pos++] = (byte) idatLength;
        int idatStart = pos;
        png[pos++] = 73;
        png[pos++] = 68;
        png[pos++] = 65;
        png[pos++] = 84;
        png[pos++] = 120;
        png[pos++] = 1;
        int adler = 1;
        int blockLength = blockSize;
        int row = 0;
        // unscaled, unflipped indexed images carry precomputed checksums in their header
        boolean copyChecksum = scale == 1024 && flip == 0 && indexed;
        int rowBytes = bytesPerPixel * width;
        for(int block = 0; block < blockCount; block++) {
            // The last block sets the final-block bit and takes the remainder;
            // (rawSize-1)%blockSize+1 gives a full block when rawSize is an exact multiple. Other
            // blocks leave their header byte 0.
            if(block == blockCount - 1) {
                png[pos] = 1;
                blockLength = (rawSize - 1) % blockSize + 1;
            }
            pos++;
            // Stored block length in little-endian order, followed by its one's complement, as
            // deflate requires.
            png[pos++] = (byte) blockLength;
            png[pos++] = (byte)(blockLength >> 8);
            int inverted = blockLength ^ 0xffff;
            png[pos++] = (byte) inverted;
            png[pos++] = (byte)(inverted >> 8);
            // Each row opens with a zero filter byte, skipped by pos++ and counted into written.
            // Since the block size is a whole number of rows, every block ends exactly on a row
            // boundary.
            for(int written = 0; row < height && written < blockLength; written += rowBytes, row++) {
                written++;
                pos++;
                // Vertical flip reverses the output row order. Scaling maps each output row back
                // to a source row by nearest neighbor. Example: at scale 2048, output row 5 reads
                // source row 2.
                int srcRow = flipY ? height - row - 1 : row;
                if(scale != 1024) {
                    srcRow = (srcRow << 10) / scale;
                }
                int rowStart = srcRow * (srcStride * srcBytesPerPixel) + dataStart;
                // Unscaled indexed rows are copied byte for byte, in reverse when flipped
                // horizontally.
                if(format == -1 && scale == 1024) {
                    if(flipX) {
                        int s = rowStart + width - 1;
                        int n = width;
                        while(--n >= 0) {
                            png[pos++] = src[s--];
                        }
                    } else {
                        int s = rowStart;
                        int n = width;
                        while(--n >= 0) {
                            png[pos++] = src[s++];
                        }
                    }
                } else {
                    // Other cases pick source pixels by nearest neighbor. RGB sources get alpha
                    // 255 (byte -1); RGBA sources keep their own alpha.
                    for(int x = 0; x < width; x++) {
                        int srcX = flipX ? width - x - 1 : x;
                        if(scale != 1024) {
                            srcX = (srcX << 10) / scale;
                        }
                        int s = rowStart + srcX * srcBytesPerPixel;
                        png[pos++] = src[s];
                        if(format != -1) {
                            s++;
                            png[pos++] = src[s];
                            s++;
                            png[pos++] = src[s];
                            int alphaPos = pos++;
                            byte alpha;
                            if(format == 255) {
                                s++;
                                alpha = src[s];
                            } else {
                                alpha = -1;
                            }
                            png[alphaPos] = alpha;
                        }
                    }
                }
            }
            // With block and row boundaries aligned, the last blockLength bytes are exactly this
            // block's raw data, filter bytes included.
            if(!copyChecksum) {
                // Adler-32 over the bytes of this block
                int s2 = adler >>> 16;
                int s1 = adler & 0xffff;
                for(int p = pos - blockLength; p < pos; p++) {
                    s1 = (s1 + (png[p] & 0xff)) % 65521;
                    s2 = (s2 + s1) % 65521;
                }
                adler = (s2 << 16) + s1;
            }
        }
        // Verbatim copies make the stream depend only on the source, so the source's eight bytes
        // stand in for both the Adler-32 and the chunk CRC.
        if(copyChecksum) {
            png[pos++] = src[2];
            png[pos++] = src[3];
            png[pos++] = src[4];
            png[pos++] = src[5];
            png[pos++] = src[6];
            png[pos++] = src[7];
            png[pos++] = src[8];
            png[pos] = src[9];
        } else {
            png[pos++] = (byte)(adler >> 24);
            png[pos++] = (byte)(adler >>> 16);
            png[pos++] = (byte)(adler >>> 8);
            png[pos++] = (byte) adler;
            // CRC over the data chunk's type and payload.
            crc = crc32(png, idatStart, pos - idatStart);
            png[pos++] = (byte)(crc >> 24);
            png[pos++] = (byte)(crc >>> 16);
            png[pos++] = (byte)(crc >>> 8);
            png[pos] = (byte) crc;
        }
        // Steps past the CRC's last byte and the end chunk's zero length, then writes the end
        // chunk type and its fixed CRC.
        pos += 5;
        png[pos++] = 73;
        png[pos++] = 69;
        png[pos++] = 78;
        png[pos++] = 68;
        png[pos++] = -82;
        png[pos++] = 66;
        png[pos++] = 96;
        png[pos] = -126;
        Image[] aimg1 = new Image[1];
        Terrain.setImage(aimg1, Image.createImage(png, 0, png.length));
        return aimg1;
    }

    /**
     * Adds delta to the reference count of every image used by the sequence's own frames. Shared
     * frames are skipped, so each image is counted once per owning frame. Counts never go below
     * zero, and a null sequence does nothing.
     */
    private static void updateUsage(Object[] state, int delta) {
        if(state != null) {
            int frame = ((Object[][]) state[0]).length;
            while(--frame >= 0) {
                if(!isShared(state, frame)) {
                    int[][] commands;
                    int c = (commands = (int[][]) getEntry(state, frame)[0]).length;
                    while(--c >= 0) {
                        int command[];
                        if((command = commands[c])[0] == 1) {
                            int slot = command[3];
                            int refs;
                            if((refs = imageRefCounts[slot] + delta) < 0) {
                                refs = 0;
                            }
                            imageRefCounts[slot] = (short) refs;
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans slots from the top down and returns the highest match, or -1 when nothing matches. Id
     * -1 matches any free slot whatever its palette and scale. Other ids must also match the
     * palette (read unsigned) and the scale key.
     */
    private static int findCacheSlot(int resourceId, int palette, int scaleKey)
    {
        int slot;
        for(slot = imageCache.size(); --slot >= 0;) {
            if(imageResourceIds[slot] != resourceId || resourceId != -1 && (palette != (imagePaletteIds[slot] & 0xff) || scaleKey != imageScales[slot]))
                continue;
            return slot;
        }

        return -1;
    }

    /**
     * Standard reflected CRC-32 over length bytes from offset, the checksum PNG chunks carry. The
     * table is built on first use.
     */
    private static int crc32(byte data[], int offset, int length)
    {
        if(crcTable == null) {
            crcTable = new int[256];
            for(int n = 0; n < 256; n++) {
                int value = n;
                for(int bit = 0; bit < 8; bit++) {
                    if((value & 1) != 0)
                        value = 0xedb88320 ^ value >>> 1;
                    else
                        value >>>= 1;
                    crcTable[n] = value;
                }

            }
        }
        // Starts from all ones and inverts at the end, processing one byte per table lookup.
        int crc = -1;
        for(length += offset; offset < length;) {
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
        }
        return ~crc;
    }

    /**
     * Frees each unreferenced slot that holds images: the Vector entry becomes null and the id -1,
     * so findCacheSlot can reuse it. The Vector never shrinks, and queued slots not yet decoded
     * are not freed.
     */
    private static void evictUnused() {
        for(int i = imageCache.size(); --i >= 0;) {
            if(imageRefCounts[i] == 0 && getCachedImages(i) != null) {
                imageCache.setElementAt(null, i);
                imageResourceIds[i] = -1;
            }
        }
    }

    private static Image[] getCachedImages(int slot) {
        return (Image[]) imageCache.elementAt(slot);
    }

    private static int getLengthTotal(Object[] sequence) {
        return ((int[]) sequence[4])[4];
    }

    private static int getDuration(Object[] sequence, int frame) {
        return ((int[]) sequence[1])[frame];
    }

    private static Object[] getEntry(Object[] sequence, int frame) {
        return ((Object[][]) sequence[0])[frame];
    }

    /**
     * Single-frame sequences never share. With more frames, any share byte other than 255 marks a
     * frame as reusing another.
     */
    private static boolean isShared(Object[] sequence, int frame) {
        if(((Object[][]) sequence[0]).length > 1 && ((int[]) sequence[3])[frame] != 255) {
            return true;
        }
        return false;
    }

    /**
     * Owned frames get their command list from the resource; the empty frame takes the shared
     * empty list.
     */
    private static void initFrame(Object[] frame, boolean empty) {
        frame[1] = new int[2];
        if(empty)
            frame[0] = emptyCommands;
    }

    /**
     * A menu is an Object[] of at least 24 slots: [20] holds the int settings and layout results,
     * and [23] the boolean flags. Call this before configure.
     */
    public static void initDefaults(Object[] state)
    {
        state[20] = new int[54];
        state[23] = new boolean[9];

        // Slot 5 is the result pair {result, value} that tick returns, and slot 6 holds the
        // primary and secondary soft key ids. The int at [45] starts at 300, the cap tick applies
        // to it in mode 101.
        state[5] = new int[2];
        state[6] = new int[2];
        ((int[]) state[20])[45] = 300;
    }

    public static void setFonts(Object[] title, Object[] list, Object[] option)
    {
        defaultTitleFont = title;
        defaultListFont = list;
        defaultOptionFont = option;
    }

    /**
     * Each arrow's height is its tallest frame over all sequences plus 2. Each arrow is left
     * looping on its last sequence; activate puts it back on 0.
     */
    public static void bindLists(Object[] up, Object[] down) {
        upArrow = up;
        downArrow = down;
        upArrowHeight = 0;
        for(int i = 0; i < getSequenceCount(up); i++) {
            setSequence(up, i, -1);
            upArrowHeight = Math.max(upArrowHeight, getFrameHeight(up) + 2);
        }

        downArrowHeight = 0;
        for(int i = 0; i < getSequenceCount(down); i++) {
            setSequence(down, i, -1);
            downArrowHeight = Math.max(downArrowHeight, getFrameHeight(down) + 2);
        }

    }

    /**
     * Sets the mode, count item slots and alignment bits align, which the items and the title
     * share. The screen is taken as 128 by 128.
     */
    public static final void configure(Object[] state, int mode, int count, int align) {
        ((int[]) state[20])[24] = mode;
        ((int[]) state[20])[40] = -1;
        ((int[]) state[20])[1] = 0;
        ((int[]) state[20])[0] = 0;
        ((int[]) state[20])[39] = align;
        ((int[]) state[20])[30] = align;
        // Type -1 marks an empty slot. Types 0 and 5 are selectable, 5 being an option item.
        state[7] = new int[count];
        for (int item = 0; item < count; item++) {
            ((int[]) state[7])[item] = -1;
        }

        state[3] = new String[count];
        state[18] = new String[count][];
        state[13] = new int[count];
        state[12] = new int[count];
        ((int[]) state[20])[29] = count;
        ((boolean[]) state[23])[6] = false;
        ((int[]) state[6])[0] = -1;
        ((int[]) state[6])[1] = -1;
        // Fonts come from setFonts, so call it before configure; null defaults leave the fonts
        // unset.
        bindFonts(state, defaultTitleFont, defaultListFont, defaultOptionFont);
        // Style 2 is the default; call setLayout afterwards to change it.
        setLayout(state, 2);
        ((int[]) state[20])[21] = 128;
        ((int[]) state[20])[22] = 128;
        ((int[]) state[20])[23] = Engine.getLineHeight();
    }

    /**
     * Side 0 is the primary key, which confirms the selected item; side 1 is the secondary key,
     * which reports result 0.
     */
    public static final void setSoftKey(Object[] state, int keyId, int side)
    {
        ((int[]) state[6])[side] = keyId;
    }

    /**
     * Style presets. Flags at [23]: 0 box gradient, 1 framed border, 2 title across the screen, 3
     * title gradient, 4 reserve arrow space when three rows fit. Colors at [20]: 14-15 box
     * gradient, 16-17 title gradient, 18 selection highlight. Other style numbers change none of
     * these.
     */
    public static final void setLayout(Object[] state, int style)
    {
        switch(style)
        {
        case 1:
            ((boolean[]) state[23])[0] = true;
            ((int[]) state[20])[14] = 0x0daee3;
            ((int[]) state[20])[15] = 0x0daee3;
            ((boolean[]) state[23])[2] = false;
            ((boolean[]) state[23])[3] = false;
            ((int[]) state[20])[18] = 0x90c0d6;
            ((boolean[]) state[23])[1] = false;
            ((boolean[]) state[23])[4] = true;
            break;

        case 2:
            ((boolean[]) state[23])[0] = false;
            ((boolean[]) state[23])[2] = false;
            ((boolean[]) state[23])[3] = true;
            ((int[]) state[20])[16] = 0xccccff;
            ((int[]) state[20])[17] = 0x9999ff;
            ((int[]) state[20])[18] = 0x0e6b8e;
            ((boolean[]) state[23])[1] = false;
            ((boolean[]) state[23])[4] = true;
            break;

        case 3:
            ((boolean[]) state[23])[0] = true;
            ((int[]) state[20])[14] = 0xccffcc;
            ((int[]) state[20])[15] = 0x99ff99;
            ((boolean[]) state[23])[2] = false;
            ((boolean[]) state[23])[3] = true;
            ((int[]) state[20])[16] = 0xccccff;
            ((int[]) state[20])[17] = 0x9999ff;
            ((int[]) state[20])[18] = 0x0e6b8e;
            ((boolean[]) state[23])[1] = false;
            ((boolean[]) state[23])[4] = true;
            break;

        case 4:
            ((boolean[]) state[23])[0] = true;
            ((int[]) state[20])[14] = 0x0daee3;
            ((int[]) state[20])[15] = 0x0daee3;
            ((boolean[]) state[23])[2] = true;
            ((boolean[]) state[23])[3] = true;
            ((int[]) state[20])[16] = 0xccccff;
            ((int[]) state[20])[17] = 0x9999ff;
            ((int[]) state[20])[18] = 0x0e6b8e;
            ((boolean[]) state[23])[1] = true;
            ((boolean[]) state[23])[4] = false;
            break;

        case 5:
            ((boolean[]) state[23])[0] = true;
            ((int[]) state[20])[14] = 0xccffcc;
            ((int[]) state[20])[15] = 0x99ff99;
            ((boolean[]) state[23])[2] = false;
            ((boolean[]) state[23])[3] = true;
            ((int[]) state[20])[18] = 0x0e6b8e;
            ((boolean[]) state[23])[1] = true;
            ((boolean[]) state[23])[4] = false;
            break;

        case 9:
            ((boolean[]) state[23])[0] = false;
            ((boolean[]) state[23])[2] = false;
            ((boolean[]) state[23])[3] = false;
            ((int[]) state[20])[18] = 0x0e6b8e;
            ((boolean[]) state[23])[1] = false;
            ((boolean[]) state[23])[4] = false;
            break;

        default:
            break;
        }
        // Applied after the preset, so autoScroll overrides every style.
        if(MenuScreen.autoScroll) {
            ((boolean[]) state[23])[2] = true;
        }

        // Framed menus use a border and margin of 1, others 3.
        if(((boolean[]) state[23])[1]) {
            ((int[]) state[20])[19] = 1;
            ((int[]) state[20])[20] = 1;
        } else {
            ((int[]) state[20])[19] = 3;
            ((int[]) state[20])[20] = 3;
        }
        ((int[]) state[20])[13] = style;
    }

    public static final int getLayout(Object[] state)
    {
        return ((int[]) state[20])[13];
    }

    /**
     * Only whether img is null matters here, since the image is not stored. Bit 1 of align centers
     * the title.
     */
    public static final void setTitle(Object[] state, String title, Image img, int align) {
        ((boolean[]) state[23])[6] = title != null || img != null;
        state[0] = title;
        ((int[]) state[20])[30] = align;
    }

    /**
     * Replacing an occupied slot clears it first, so a selection on it moves away. id is the id
     * reported when the item is chosen.
     */
    public static final void setItem(Object[] state, int item, int type, String text, int id)
    {
        if(((int[]) state[7])[item] != -1)
            clearItem(state, item);
        ((int[]) state[7])[item] = type;
        ((int[]) state[13])[item] = id;
        ((String[]) state[3])[item] = text;
    }

    /**
     * Always writes slot 0 as a type 1 text item with id 0.
     */
    public static final void addItem(Object[] state, String text) {
        setItem(state, 0, 1, text, 0);
    }

    /**
     * Option arrays are created on first use with one entry per item slot, so configure must run
     * first. The option list must not be empty, since its length is the modulus when cycling.
     */
    public static final void setOptions(Object[] state, int item, String text, String options[], int id) {
        // Resets the shown option to 0 and records the count used as the modulus when cycling.
        MenuScreen.setItem(state, item, 5, text, id);
        if(state[16] == null) {
            state[16] = new int[((int[]) state[20])[29]];
            state[17] = new int[((int[]) state[20])[29]];
        }
        ((int[]) state[16])[item] = 0;
        ((int[]) state[17])[item] = options.length;
        if(state[19] == null) {
            state[19] = new String[((int[]) state[20])[29]][];
        }
        ((String[][]) state[19])[item] = options;
    }

    /**
     * When the cleared item is selected, the selection moves to the next selectable item. If that
     * search wrapped to an earlier index, it moves to the previous one instead. Example:
     * selectable 0, 2, 4, clearing 4: the next search wraps to 0, so 2 is chosen.
     */
    private static void clearItem(Object[] state, int item) {
        if(((int[]) state[7])[item] != -1 && ((int[]) state[20])[40] == item) {
            int next = MenuScreen.findNextSelectable(state, item);
            ((int[]) state[20])[40] = next;
            if(((int[]) state[20])[40] < item) {
                next = findPrevSelectable(state, item);
                ((int[]) state[20])[40] = next;
            }
        }
        ((String[]) state[3])[item] = null;
        ((String[][]) state[18])[item] = null;
        ((int[]) state[7])[item] = -1;
        if(state[19] != null) {
            ((String[][]) state[19])[item] = null;
        }
    }

    /**
     * Null arguments keep the current font. Line heights are cached at [20][10], [11] and [12].
     * The list font is static and applies to all menus.
     */
    public static final void bindFonts(Object[] state, Object[] title, Object[] list, Object[] option)
    {
        if(title != null) {
            state[21] = title;
            int height = getLineHeight(title);
            ((int[]) state[20])[10] = height;
        }
        if(list != null) {
            listFont = list;
            int height = getLineHeight(list);
            ((int[]) state[20])[11] = height;
        }
        if(option != null) {
            state[22] = option;
            int height = getLineHeight(option);
            ((int[]) state[20])[12] = height;
        }
    }

    /**
     * Runs a measuring layout at width 128 and unbounded height. The title width counts only when
     * the title is not drawn across the screen; items add twice the border to the widest one.
     * Example: border 3 and widest item 90 give 96, plus 8 when framed.
     */
    public static final int getPreferredWidth(Object[] state, int unused)
    {
        layout(state, 128, Integer.MAX_VALUE, true);
        int width = 0;
        if(!((boolean[]) state[23])[2]) {
            width = Math.max(0, ((int[]) state[20])[35]);
        }

        int widest = 0;
        for(int item = 0; item < ((int[]) state[20])[29]; item++) {
            widest = Math.max(widest, ((int[]) state[8])[(item << 2) + 2]);
        }

        width = Math.max(width, ((int[]) state[20])[27] - (((int[]) state[20])[37] - widest));
        if(((boolean[]) state[23])[1]) {
            width += 8;
        }
        return width;
    }

    /**
     * Measures at the given size, clamps the viewport to the content and rounds it down to whole
     * rows: list line height + 1 in mode 1, option row height in mode 0. Everything outside the
     * viewport is then added back. Example: mode 0, rows 14, viewport 60, content 100: 56, so the
     * result is 4 below the given height.
     */
    public static final int measureHeight(Object[] state, int width, int height)
    {
        layout(state, width, height, true);
        int i = Math.min(((int[]) state[20])[38], ((int[]) state[20])[3]);
        if(((int[]) state[20])[24] == 1) {
            i = (i / (((int[]) state[20])[11] + 1)) * (((int[]) state[20])[11] + 1);
        } else
        if(((int[]) state[20])[24] == 0) {
            i = (i / ((int[]) state[20])[42]) * ((int[]) state[20])[42];
        }
        i = ((int[]) state[20])[28] - (((int[]) state[20])[38] - i);
        if(((boolean[]) state[23])[1]) {
            i += 8;
        }
        return i;
    }

    public static final void setSize(Object[] state, int width, int height) {
        layout(state, width, height, false);
    }

    /**
     * Computes geometry into [20] and the per-item arrays. calcOnly measures without consuming
     * texts, trimming rows or moving the selection. Results: [27]/[28] size, [36] items top, [37]
     * inner width, [38] viewport height, [3] content height, and per item x, y, width and height
     * in slot 8.
     */
    private static void layout(Object[] state, int width, int height, boolean calcOnly)
    {
        // A frame takes 4 pixels on each side.
        if(((boolean[]) state[23])[1]) {
            width -= 8;
            height -= 8;
        }
        ((int[]) state[20])[27] = width;
        ((int[]) state[20])[28] = height;
        borderSize = ((int[]) state[20])[19];
        ((int[]) state[20])[37] = width - (((int[]) state[20])[19] << 1);
        // Title height is the title font's line height. The title is wrapped to the available
        // width minus 6, which is the screen width when flag 2 is set and the menu width
        // otherwise.
        if(((boolean[]) state[23])[6]) {
            ((int[]) state[20])[34] = Math.max(((int[]) state[20])[10], 0);
            int titleExtent = 0;
            int available = ((boolean[]) state[23])[2] ? ((int[]) state[20])[21] : ((int[]) state[20])[27];
            int wrapWidth = available - 6;
            if(state[0] != null) {
                state[2] = wrapText((String) state[0], (Object[]) state[21], wrapWidth);
            }
            int widest = 0;
            boolean hasLines = false;
            if(state[2] != null) {
                for(int n = 0; n < ((String[]) state[2]).length; n++) {
                    widest = Math.max(widest, getStringWidth((Object[]) state[21], ((String[]) state[2])[n]));
                }
                hasLines = true;
                // A real layout drops the source text and keeps the wrapped lines, so later
                // layouts reuse them without rewrapping.
                if(!calcOnly) {
                    state[0] = null;
                }
            }
            // Title width is the widest line, capped at the available width minus 6, plus 6 of
            // padding.
            if(hasLines) {
                ((int[]) state[20])[35] = Math.min(widest, available - 6) + 6;
                titleExtent = ((int[]) state[20])[35];
            } else {
                ((int[]) state[20])[35] = 0;
            }
            ((int[]) state[20])[33] = 0;
            // Bit 1 of the title alignment centers the title in the available width.
            if((((int[]) state[20])[30] & 1) != 0)
                ((int[]) state[20])[33] = available - titleExtent >> 1;
        } else {
            ((int[]) state[20])[34] = 0;
        }

        int top;
        // Items start below the title; the margin is added only for a title across the screen.
        // Without a title they start at the margin.
        if(((boolean[]) state[23])[6]) {
            top = ((int[]) state[20])[34];
            if(((boolean[]) state[23])[2]) {
                top += ((int[]) state[20])[20];
            }
        } else {
            top = ((int[]) state[20])[20];
        }
        ((int[]) state[20])[36] = top;
        // Items are kept above a strip of the engine's line height at the screen bottom.
        int screenBottom = ((int[]) state[20])[22] - ((int[]) state[20])[23];
        int h = ((int[]) state[20])[28];
        // plainHeight is the viewport height without arrows; arrowedHeight is the height with
        // room reserved for both arrows.
        int plainHeight = Math.min(h - ((int[]) state[20])[36] - ((int[]) state[20])[20], screenBottom - ((int[]) state[20])[36]);
        int arrowedHeight = Math.min(h - ((int[]) state[20])[20] - downArrowHeight, screenBottom) - ((int[]) state[20])[36] - upArrowHeight;
        boolean hasOptions = false;
        // Mode 100 reloads its texts and page data on every layout.
        if(((int[]) state[20])[24] == 100)
            refreshPages(state, true);
        if(((int[]) state[20])[24] == 0) {
            for(int item = 0; item < ((int[]) state[20])[29]; item++) {
                hasOptions |= ((int[]) state[7])[item] == 5;
            }
        }
        // Per-item layout arrays are rebuilt on every layout; slot 8 holds x, y, width and height
        // for each item.
        state[8] = new int[((int[]) state[20])[29] << 2];
        state[11] = new int[((int[]) state[20])[29]];
        state[10] = new int[((int[]) state[20])[29]];
        if(((int[]) state[20])[24] == 1) {
            state[9] = new int[((int[]) state[20])[29]];
        }
        if(hasOptions) {
            state[15] = new int[((int[]) state[20])[29]];
            state[14] = new int[((int[]) state[20])[29]];
        }
        // Mode 0 rows all take the option font's line height.
        if(((int[]) state[20])[24] == 0) {
            ((int[]) state[20])[42] = Math.max(0, ((int[]) state[20])[12]);
        }
        for(int item = 0; item < ((int[]) state[20])[29]; item++) {
            ((int[]) state[11])[item] = 0;
            int itemWidth = 0;
            // Option items reserve the widest option plus 6 on the right.
            if(((int[]) state[7])[item] == 5) {
                ((int[]) state[15])[item] = 0;
                int optionWidth = 0;
                if(((String[][]) state[19])[item] != null) {
                    for(int n = 0; n < ((String[][]) state[19])[item].length; n++) {
                        String option;
                        if((option = ((String[][]) state[19])[item][n]) != null) {
                            optionWidth = Math.max(optionWidth, getStringWidth((Object[]) state[22], option));
                        }
                    }
                    optionWidth += 6;
                }
                ((int[]) state[14])[item] = optionWidth;
                itemWidth = optionWidth;
            }
            if(((int[]) state[20])[24] == 1) {
                ((int[]) state[9])[item] = 0;
            }
            String lines[] = ((String[][]) state[18])[item];
            String text;
            // Text still present is wrapped to the inner width minus padding and the option
            // column. The option font is used in mode 0 and the list font otherwise.
            if((text = ((String[]) state[3])[item]) != null) {
                int maxWidth = ((int[]) state[20])[37] - 6 - itemWidth;
                fontRef = ((int[]) state[20])[24] == 0 ? (Object[]) state[22] : listFont;
                lines = wrapLines(text, maxWidth, 0, 0);
            }
            int itemHeight;
            if(lines != null) {
                int widest = 0;
                for(int n = 0; n < lines.length; n++) {
                    String line = lines[n];
                    int lineWidth;
                    if(((int[]) state[20])[24] == 0) {
                        lineWidth = getStringWidth((Object[]) state[22], line);
                    } else {
                        lineWidth = getStringWidth(listFont, line);
                    }
                    widest = Math.max(widest, lineWidth);
                }
                int textWidth = Math.min(widest, ((int[]) state[20])[37] - itemWidth - 6);
                ((int[]) state[10])[item] = textWidth + 6;
                itemWidth += ((int[]) state[10])[item];
                int lineHeight;
                if(((int[]) state[20])[24] == 0) {
                    lineHeight = ((int[]) state[20])[12];
                } else {
                    // Mode 1 items take one line height plus 1 pixel per line; mode 0 items take
                    // one row whatever their line count.
                    lineHeight = ((int[]) state[20])[11] * lines.length + 1 * lines.length;
                }
                itemHeight = Math.max(0, lineHeight);
                // As with the title, a real layout keeps only the wrapped lines.
                if(!calcOnly) {
                    ((String[]) state[3])[item] = null;
                }
                ((String[][]) state[18])[item] = lines;
            } else {
                itemHeight = 0;
            }
            // After a real layout, option items span the whole inner width, so their value column
            // sits at the right edge.
            if(!calcOnly && ((int[]) state[7])[item] == 5) {
                itemWidth = ((int[]) state[20])[37];
            }
            if(((int[]) state[20])[24] == 0 && itemHeight > 0) {
                itemHeight = ((int[]) state[20])[42];
            }
            ((int[]) state[8])[(item << 2) + 2] = itemWidth;
            ((int[]) state[8])[(item << 2) + 3] = itemHeight;
        }

        // Alignment bit 1 centers each item in the inner width.
        for(int item = 0; item < ((int[]) state[20])[29]; item++) {
            if((((int[]) state[20])[39] & 1) != 0)
                ((int[]) state[8])[item << 2] = ((int[]) state[20])[37] - ((int[]) state[8])[(item << 2) + 2] >> 1;
        }

        // second pass reserves room for the scroll arrows when the items do not fit
        boolean withArrows = false;
        // The first pass runs without arrows. A second pass with arrows runs when the content
        // overflows, or, with flag 4 set, when at least three rows fit with arrows. The second
        // pass always ends the loop.
        do {
            // Arrows get strips above and below the viewport; their centers are stored in [5] (x),
            // [6] and [7] (y).
            if(withArrows) {
                ((int[]) state[20])[36] = top + upArrowHeight;
                ((int[]) state[20])[38] = arrowedHeight;
                ((int[]) state[20])[5] = ((int[]) state[20])[27] >> 1;
                ((int[]) state[20])[6] = ((int[]) state[20])[36] - upArrowHeight + (upArrowHeight >> 1);
                ((int[]) state[20])[7] = ((int[]) state[20])[36] + ((int[]) state[20])[38] + (downArrowHeight >> 1);
            } else {
                ((int[]) state[20])[38] = plainHeight;
            }
            // Mode 1 trims the viewport to whole rows and shifts the top down by half the
            // remainder. Example: line height 11 gives rows of 12; a viewport of 100 becomes 96
            // and the top moves down 2.
            if(((int[]) state[20])[24] == 1) {
                if(!calcOnly) {
                    int rowHeight = ((int[]) state[20])[11] + 1;
                    ((int[]) state[20])[36] = ((int[]) state[20])[36] + (((int[]) state[20])[38] % rowHeight >> 1);
                    ((int[]) state[20])[38] = ((int[]) state[20])[38] / rowHeight * rowHeight;
                }
            }
            if(((int[]) state[20])[24] == 1) {
                ((int[]) state[20])[4] = ((int[]) state[20])[38] / (((int[]) state[20])[11] + 1) * (((int[]) state[20])[11] + 1);
            }
            // Items are stacked. In mode 1 the running total rounds up to a row multiple after
            // every item except type 6. Example: with rows of 12, y 30 becomes 36.
            int y = 0;
            for(int item = 0; item < ((int[]) state[20])[29]; item++) {
                ((int[]) state[8])[(item << 2) + 1] = y;
                y += ((int[]) state[8])[(item << 2) + 3];
                if(((int[]) state[20])[24] == 1 && y != 0 && ((int[]) state[7])[item] != 6) {
                    y = ((y - 1) / (((int[]) state[20])[11] + 1) + 1) * (((int[]) state[20])[11] + 1);
                }
            }
            // Content height is the bottom of the last item.
            if(((int[]) state[20])[29] > 0) {
                ((int[]) state[20])[3] = ((int[]) state[8])[(((int[]) state[20])[29] - 1 << 2) + 1]
                        + ((int[]) state[8])[(((int[]) state[20])[29] - 1 << 2) + 3];
            }
            if(withArrows) {
                withArrows = false;
            } else if(((int[]) state[20])[3] > ((int[]) state[20])[38]) {
                withArrows = true;
            } else if(!calcOnly && ((boolean[]) state[23])[4]) {
                if(((int[]) state[20])[24] == 0 && arrowedHeight / ((int[]) state[20])[42] >= 3) {
                    withArrows = true;
                } else if(((int[]) state[20])[24] == 1 && arrowedHeight / (((int[]) state[20])[11] + 1) >= 3) {
                    withArrows = true;
                }
            }
        } while(withArrows);

        if(calcOnly) {
            return;
        }

        // Mode 0 counts whole visible rows and, when scrolling, centers the leftover pixels.
        if(((int[]) state[20])[24] == 0) {
            ((int[]) state[20])[41] = ((int[]) state[20])[38] / ((int[]) state[20])[42];
            if(((int[]) state[20])[38] < ((int[]) state[20])[3]) {
                ((int[]) state[20])[36] = ((int[]) state[20])[36] + ((((int[]) state[20])[38] - ((int[]) state[20])[41] * ((int[]) state[20])[42]) >> 1);
            }
        } else
        if(((int[]) state[20])[24] == 1 && ((int[]) state[20])[38] < ((int[]) state[20])[3]) {
            ((int[]) state[20])[36] = ((int[]) state[20])[36] + ((((int[]) state[20])[38] - ((int[]) state[20])[4]) >> 1);
        }
        if(((int[]) state[20])[40] == -1)
            ((int[]) state[20])[40] = 0;

        // Searching forward and then back keeps a selectable selection in place. Otherwise the
        // selection moves to the nearest selectable item before it, wrapping. Example: selectable
        // 0 and 2, selection 1: forward finds 2, back finds 0.
        int selected = findNextSelectable(state, ((int[]) state[20])[40]);
        ((int[]) state[20])[40] = selected;
        if(((int[]) state[20])[40] != -1) {
            selected = findPrevSelectable(state, ((int[]) state[20])[40]);
            ((int[]) state[20])[40] = selected;
        }

        ((int[]) state[20])[1] = 0;
        ((int[]) state[20])[2] = 0;

        // The scroll offset and page index were just reset to 0; setSelected then scrolls the
        // selection into view.
        if(((int[]) state[20])[40] != -1) {
            setSelected(state, ((int[]) state[20])[40]);
        }

        // Mode 1 stores page start offsets in slot 4. From each start a page runs [4] pixels, and
        // the scan finds the first item that does not end before that point. The next page starts
        // at the page end, or at that item's top when the [9] test moves it back. A start that
        // would not move forward advances one full page instead.
        if(((int[]) state[20])[24] == 1) {

            Vector vector = new Vector();

            int offset = 0;
            for(int item = 0; offset < ((int[]) state[20])[3]; ) {
                vector.addElement(new Integer(offset));
                int pageEnd = offset + ((int[]) state[20])[4];
                for(; item < ((int[]) state[20])[29] && ((int[]) state[8])[(item << 2) + 1] + ((int[]) state[8])[(item << 2) + 3] < pageEnd; item++);
                if(item == ((int[]) state[20])[29])
                    break;
                int itemTop = ((int[]) state[8])[(item << 2) + 1];

                if(((int[]) state[7])[item] == 1 && (pageEnd - itemTop) / (((int[]) state[20])[11] + 1) < ((int[]) state[9])[item]) {
                    pageEnd = itemTop;
                }

                if(pageEnd <= offset)
                    offset += ((int[]) state[20])[4];
                else
                    offset = pageEnd;
            }
            state[4] = new int[vector.size()];
            for(int n = 0; n < ((int[]) state[4]).length; n++)
                ((int[]) state[4])[n] = ((Integer) vector.elementAt(n)).intValue();

        }
    }

    /**
     * Layout runs with a zero origin. The origin is stored afterwards and is used only by
     * paint.
     */
    public static final void setBounds(Object[] state, int x, int y, int width, int height)
    {
        ((int[]) state[20])[25] = 0;
        ((int[]) state[20])[26] = 0;
        layout(state, width, height, false);
        ((int[]) state[20])[25] = x;
        ((int[]) state[20])[26] = y;
    }

    public static final int getWidth(Object[] state)
    {
        return ((int[]) state[20])[27];
    }

    public static final int getHeight(Object[] state)
    {
        return ((int[]) state[20])[28];
    }

    public static final void activate(Object[] state)
    {
        onShow(state, true);
        ((int[]) state[20])[0] = 0;
        ((int[]) state[20])[31] = 2000;
        ((int[]) state[20])[32] = 0;
        setSequence(upArrow, 0, -1);
        setSequence(downArrow, 0, -1);
        if(((int[]) state[20])[24] == 101)
            ((int[]) state[20])[46] = 400;
    }

    /**
     * Per-frame update taking elapsed milliseconds. Returns the result pair once after handleKey
     * publishes one, and null otherwise.
     */
    public static final int[] tick(Object[] state, int elapsed)
    {
        // In mode 100 a held key bit in [52] turns pages, bit 1 back and bit 2 forward, but only
        // between transitions. Holding a key therefore turns one page each time the previous
        // transition ends.
        if(((int[]) state[20])[24] == 100) {
            if((((int[]) state[20])[52] & 1) != 0) {
                if(!((boolean[]) state[23])[8]) {
                    if(--currentPage < 0) {
                        currentPage = 0;
                    }
                    resetPage(state, 0, true);
                }
            } else
            if((((int[]) state[20])[52] & 2) != 0) {
                if(!((boolean[]) state[23])[8] && hasNextPage()) {
                    if(++currentPage >= 10) {
                        currentPage = 9;
                    }
                    resetPage(state, 0, true);
                }
            }
            // Transition progress grows by 12.5 per ms ((elapsed*12800)>>10) until it reaches
            // 4096, about 328 ms. Example: 40 ms adds 500.
            if(((boolean[]) state[23])[8]) {
                ((int[]) state[20])[53] += elapsed * 12800 >> 10;
                if(((int[]) state[20])[53] >= 4096)
                    ((boolean[]) state[23])[8] = false;
            }
        }
        // Mode 101: when the label needs scrolling, its offset moves one step each time more than
        // 40 ms have passed. The slide countdown falls to 0 and [45] climbs back to at most 300.
        if(((int[]) state[20])[24] == 101) {
            if(((boolean[]) state[23])[7]) {
                ((int[]) state[20])[51] += elapsed;
                if(((int[]) state[20])[51] > 40) {
                    ((int[]) state[20])[50] += ((int[]) state[20])[49];
                    ((int[]) state[20])[51] = 0;
                }
            }
            ((int[]) state[20])[46] -= elapsed;
            if(((int[]) state[20])[46] < 0)
                ((int[]) state[20])[46] = 0;
            ((int[]) state[20])[45] = Math.min(((int[]) state[20])[45] + elapsed, 300);
        }
        // Scroll requests set by handleKey (mode 1: 1 down, 2 up) move one page within slot 4 and
        // jump the offset to that page's start. They are ignored when the content fits.
        if(((int[]) state[20])[0] != 0 && ((int[]) state[20])[3] > ((int[]) state[20])[38]) {
            if(((int[]) state[20])[0] == 2) {
                ((int[]) state[20])[2] = Math.max(0, ((int[]) state[20])[2] - 1);
            } else
            if(((int[]) state[20])[0] == 1) {
                ((int[]) state[20])[2] = Math.min(((int[]) state[4]).length - 1, ((int[]) state[20])[2] + 1);
            }
            ((int[]) state[20])[1] = ((int[]) state[4])[((int[]) state[20])[2]];
            ((int[]) state[20])[0] = 0;
        }
        // Title and selected-item lines cycle every 2000 ms through tickAnim, which works on the
        // scratch pair [8]/[9]. Each owner's timer and line are copied in and back out.
        if(((boolean[]) state[23])[6]) {
            String titleLines[] = null;
            if(state[2] != null) {
                titleLines = (String[]) state[2];
            }
            if(titleLines != null) {
                ((int[]) state[20])[8] = ((int[]) state[20])[31];
                ((int[]) state[20])[9] = ((int[]) state[20])[32];
                tickAnim(state, elapsed, titleLines.length);
                ((int[]) state[20])[32] = ((int[]) state[20])[9];
                ((int[]) state[20])[31] = ((int[]) state[20])[8];
            }
        }

        for(int i = 0; i < ((int[]) state[20])[29]; i++) {
            if(i == ((int[]) state[20])[40] && ((String[][]) state[18])[i] != null) {
                ((int[]) state[20])[8] = ((int[]) state[20])[43];
                ((int[]) state[20])[9] = ((int[]) state[20])[44];
                tickAnim(state, elapsed, ((String[][]) state[18])[i].length);
                ((int[]) state[20])[44] = ((int[]) state[20])[9];
                ((int[]) state[20])[43] = ((int[]) state[20])[8];
            }
        }

        // The arrow players are shared, so every menu tick advances them.
        advance(upArrow, elapsed);
        advance(downArrow, elapsed);

        // Mode 1 shows arrow sequence 2 while a scroll in that direction is pending and 0
        // otherwise. It switches only on change, so the animation is not restarted every tick.
        if(((int[]) state[20])[24] == 1) {
            int upSequence;
            if((upSequence = ((int[]) state[20])[0] == 2 ? 2 : 0) != getSequenceIndex(upArrow))
                setSequence(upArrow, upSequence, -1);
            int downSequence;
            if((downSequence = ((int[]) state[20])[0] == 1 ? 2 : 0) != getSequenceIndex(downArrow))
                setSequence(downArrow, downSequence, -1);
        }

        // The same result array is returned every time; read it before the next key is handled.
        if(((boolean[]) state[23])[5]) {
            ((boolean[]) state[23])[5] = false;
            return ((int[]) state[5]);
        } else {
            return null;
        }
    }

    /**
     * Draws the menu with its box at x,y: title, background, frame, mode-specific content, then
     * the scroll arrows. The caller's clip is restored at the end.
     */
    public static final void paintAt(Object[] state, Graphics g, int x, int y) {

        if(((boolean[]) state[23])[1]) {
            x += 4;
            y += 4;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int titleLeft = 0;
        int titleTop = 0;
        int titleWidth = 0;
        int titleHeight = 0;
        int boxX = x;
        int boxY = y;
        int boxWidth = ((int[]) state[20])[27];
        int boxHeight = ((int[]) state[20])[28];
        // A title across the screen starts at the screen origin with the screen width. Otherwise
        // it sits at the menu origin with the menu width.
        if(((boolean[]) state[23])[6]) {
            if(((boolean[]) state[23])[2]) {
                titleLeft = 0;
                titleTop = 0;
                titleWidth = ((int[]) state[20])[21];
            } else {
                titleLeft = x;
                titleTop = y;
                titleWidth = ((int[]) state[20])[27];
            }
            titleHeight = ((int[]) state[20])[34];
        }
        if(((boolean[]) state[23])[6]) {
            // Mode 101 slides the title up by its height times countdown/400: fully hidden at 400
            // and in place at 0. Example: 200 remaining raises it by half its height.
            if(((int[]) state[20])[24] == 101)
                titleTop -= (((int[]) state[20])[34] * ((int[]) state[20])[46]) / 400;
            // A title gradient spans the screen width, and the box background then starts below
            // it.
            if(((boolean[]) state[23])[3]) {
                g.setClip(titleLeft, titleTop, titleWidth, titleHeight);
                g.setClip(0, 0, 128, 128);
                fillGradient(g, 0, titleTop, 128, titleHeight, ((int[]) state[20])[16], ((int[]) state[20])[17], 2);
                boxY += titleHeight;
                boxHeight -= titleHeight;
            }
        }
        if(((boolean[]) state[23])[0]) {
            g.setClip(boxX, boxY, boxWidth, boxHeight);
            fillGradient(g, boxX, boxY, boxWidth, boxHeight, ((int[]) state[20])[14], ((int[]) state[20])[15], 3);
        }
        // A framed menu draws four nested one-pixel rectangles in the 4-pixel margin: three in one
        // color and the inset-2 ring in the box's first gradient color. When the title sits inside
        // the box with its own gradient, the frame is extended to enclose the title.
        if(((boolean[]) state[23])[1]) {
            if(!((boolean[]) state[23])[2] && ((boolean[]) state[23])[3]) {
                boxY -= titleHeight;
                boxHeight += titleHeight;
            }
            boxX -= 4;
            boxY -= 4;
            boxWidth += 8;
            boxHeight += 8;
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipWidth = g.getClipWidth();
            int oldClipHeight = g.getClipHeight();
            g.setClip(boxX, boxY, boxWidth, boxHeight);
            g.setColor(255);
            g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
            g.drawRect(boxX + 1, boxY + 1, boxWidth - 3, boxHeight - 3);
            g.drawRect(boxX + 3, boxY + 3, boxWidth - 7, boxHeight - 7);
            g.setColor(((int[]) state[20])[14]);
            g.drawRect(boxX + 2, boxY + 2, boxWidth - 5, boxHeight - 5);
            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }
        int itemsTop = y;
        if(((boolean[]) state[23])[6]) {
            int titleX = titleLeft + ((int[]) state[20])[33];
            g.setClip(titleX, titleTop, titleWidth, ((int[]) state[20])[34]);
            drawItemRows(state, g, -2, titleX, titleTop, ((int[]) state[20])[35], titleHeight);
            itemsTop += ((int[]) state[20])[34];
        }
        g.setClip(x, itemsTop, ((int[]) state[20])[27], ((int[]) state[20])[28] - ((int[]) state[20])[34]);
        // Alignment bit 2 centers short content vertically in the viewport.
        if((((int[]) state[20])[39] & 2) != 0 && ((int[]) state[20])[3] < ((int[]) state[20])[38]) {
            y += (((int[]) state[20])[38] - ((int[]) state[20])[3]) >> 1;
        }
        // Mode 100 draws the page view over the whole screen: a centered row of five ratings, a
        // mark for each reachable neighboring page, the text in slot 1 for a page with state 0,
        // and a page label when no title lines exist.
        if(((int[]) state[20])[24] == 100) {
            g.setClip(0, 0, 128, 128);
            if(starAnimation != null) {
                int starWidth = getFrameWidth(starAnimation);
                // Example: stars 16 wide put the first star at x 8 + (128 - 80)/2 = 32, with the
                // next ones every 16 pixels.
                drawRating(g, (getFrameWidth(starAnimation) >> 1) + (128 - starWidth * 5 >> 1), ((int[]) state[20])[34] << 1, starWidth, currentPage);
            }
            g.setColor(0xffffff);
            int rowHeight = getLineHeight(listFont);
            int rightX = 128 - rowHeight;
            int leftX = rowHeight;
            if(hasNextPage())
                drawString(listFont, g, ">", rightX, rowHeight >> 1, 17);
            if(currentPage > 0)
                drawString(listFont, g, "<", leftX, rowHeight >> 1, 17);
            if(pageStates[currentPage] == 0)
                drawString(listFont, g, (String) state[1], 64, 64, 17);
            if(state[2] == null)
                drawString(listFont, g, (new StringBuffer()).append(pageLabel).append(" ").append(Integer.toString(currentPage + 1)).toString(), 64, 2, 17);
        }
        // Mode 101 shows the selected item's first line at the top once the slide has finished. It
        // is centered when it fits; otherwise it is clipped to x 3..125 and scrolled back and
        // forth, reversing at each end with an extra 80 ms pause.
        if(((int[]) state[20])[24] == 101) {
            if(((int[]) state[20])[40] != -1) {
                if(((String[][]) state[18])[((int[]) state[20])[40]] != null && ((int[]) state[20])[46] <= 0) {
                    if(((boolean[]) state[23])[7]) {
                        g.setClip(3, 0, 122, 128);
                        drawString((Object[]) state[21], g, ((String[][]) state[18])[((int[]) state[20])[40]][0], ((int[]) state[20])[48] + ((int[]) state[20])[50] + 3, 0, 17);
                        // A left-moving offset reverses once it passes the free width minus 3; a
                        // right-moving one reverses once it passes 0.
                        if(((int[]) state[20])[49] < 0 && ((int[]) state[20])[50] < ((int[]) state[20])[47] - 3) {
                            ((int[]) state[20])[49] = -((int[]) state[20])[49];
                            ((int[]) state[20])[50] = ((int[]) state[20])[47] - 3;
                            ((int[]) state[20])[51] -= 80;
                        } else
                        if(((int[]) state[20])[49] > 0 && ((int[]) state[20])[50] > 0) {
                            ((int[]) state[20])[49] = -((int[]) state[20])[49];
                            ((int[]) state[20])[50] = 0;
                            ((int[]) state[20])[51] -= 80;
                        }
                    } else {
                        g.setClip(0, 0, 128, 128);
                        drawString((Object[]) state[21], g, ((String[][]) state[18])[((int[]) state[20])[40]][0], 64, 0, 17);
                    }
                }
                Engine.drawHelper(cursorBox, g, 0);
            }
        } else
        if(((int[]) state[20])[24] == 0) {
            // Mode 0 draws only items lying wholly inside the viewport after the scroll offset is
            // subtracted.
            for(int item = 0; item < ((int[]) state[20])[29]; item++) {
                int itemX = x + borderSize + ((int[]) state[8])[item << 2];
                int itemTop = ((int[]) state[8])[(item << 2) + 1] - ((int[]) state[20])[1];
                int itemWidth = ((int[]) state[8])[(item << 2) + 2];
                int itemHeight = ((int[]) state[8])[(item << 2) + 3];
                if(itemTop >= 0 && itemTop + itemHeight <= ((int[]) state[20])[38]) {
                    int itemY = itemTop + (y + ((int[]) state[20])[36]);
                    g.setClip(x + borderSize, y + ((int[]) state[20])[36], ((int[]) state[20])[37], ((int[]) state[20])[38]);
                    drawItem(state, g, item, itemX, itemY, itemWidth, itemHeight, x);
                }
            }

        } else
        if(((int[]) state[20])[24] == 1) {
            // Mode 1 draws every item that overlaps the viewport at all, clipped to it.
            for(int item = 0; item < ((int[]) state[20])[29]; item++) {
                int itemX = borderSize + ((int[]) state[8])[item << 2];
                int itemY = ((int[]) state[20])[36] + ((int[]) state[8])[(item << 2) + 1] - ((int[]) state[20])[1];
                int itemWidth = ((int[]) state[8])[(item << 2) + 2];
                int itemHeight = ((int[]) state[8])[(item << 2) + 3];
                if(itemY + itemHeight >= ((int[]) state[20])[36] && itemY < ((int[]) state[20])[36] + ((int[]) state[20])[38]) {
                    g.setClip(x + borderSize, y + ((int[]) state[20])[36], ((int[]) state[20])[37], ((int[]) state[20])[38]);
                    drawItem(state, g, item, x + itemX, y + itemY, itemWidth, itemHeight, x);
                }
            }

        }

        // An arrow shows when content lies above or below the view, or while that arrow is on
        // sequence 1, set by handleKey. Each is centered on its stored position, with the sequence
        // origin added.
        if(((int[]) state[20])[24] != 101) {
            boolean showUp = ((int[]) state[20])[1] > 0;
            boolean showDown = ((int[]) state[20])[1] + ((int[]) state[20])[38] < ((int[]) state[20])[3];
            showUp |= getSequenceIndex(upArrow) == 1;
            showDown |= getSequenceIndex(downArrow) == 1;
            if(showUp) {
                int upX = x + ((int[]) state[20])[5];
                int upY = y + ((int[]) state[20])[6];
                int upLeft = upX - (getFrameWidth(upArrow) >> 1);
                int upTop = upY - (getFrameHeight(upArrow) >> 1);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                draw(upArrow, g, upLeft + getOriginX(upArrow), upTop + getOriginY(upArrow));
            }
            if(showDown) {
                int downX = x + ((int[]) state[20])[5];
                int downY = y + ((int[]) state[20])[7];
                int downLeft = downX - (getFrameWidth(downArrow) >> 1);
                int downTop = downY - (getFrameHeight(downArrow) >> 1);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                draw(downArrow, g, downLeft + getOriginX(downArrow), downTop + getOriginY(downArrow));
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void paint(Object[] state, Graphics g)
    {
        MenuScreen.paintAt(state, g, ((int[]) state[20])[25], ((int[]) state[20])[26]);
    }

    /**
     * Handles key events: type 0 press, 1 release, and 3 compared against the soft key ids.
     * Outcomes go to the result pair: 1 with the selected item's id, 0 with the key (or the
     * primary soft key id), and -1 for nothing.
     */
    public static final void handleKey(Object[] state, int key, int type) {
        if(cursorBox[11] != null && ((int[]) state[20])[24] != 1) {
            return;
        }
        byte result = -1;
        // While a result waits for tick to collect it, further keys are ignored.
        if(!((boolean[]) state[23])[5]) {
            switch(type)
            {
            case 0:
            {
                // Engine.mapKey turns the key into an action number. 52 and 54 step options or
                // pages down and up and move the selection in mode 101, 50 and 56 move it in other
                // modes, and 53 confirms.
                int action = Engine.mapKey(key);
                // In mode 0, a selected option item not flagged 1 in slot 12 cycles its value with
                // wrap-around, and a change gives result 1. Example: 3 options at 0 with action
                // 52: (-1 + 3) % 3 = 2.
                if(((int[]) state[20])[24] == 0 && ((int[]) state[20])[40] != -1
                        && ((int[]) state[7])[((int[]) state[20])[40]] == 5
                        && ((int[]) state[12])[((int[]) state[20])[40]] != 1) {
                    int oldOption = ((int[]) state[16])[((int[]) state[20])[40]];
                    if(action == 52) {
                        ((int[]) state[16])[((int[]) state[20])[40]]--;
                    } else
                    if(action == 54) {
                        ((int[]) state[16])[((int[]) state[20])[40]]++;
                    }
                    ((int[]) state[16])[((int[]) state[20])[40]] = (((int[]) state[16])[((int[]) state[20])[40]] + ((int[]) state[17])[((int[]) state[20])[40]]) % ((int[]) state[17])[((int[]) state[20])[40]];
                    if(((int[]) state[16])[((int[]) state[20])[40]] != oldOption) {
                        result = 1;
                    }
                }
                // Mode 100 ends here. 52 and 54 only set held bits, which tick turns into page
                // changes. 53 confirms an unlocked page, but pages in state 2 or 3 give nothing
                // when the play mode is not 0.
                if(((int[]) state[20])[24] == 100) {
                    if(action == 52) {
                        ((int[]) state[20])[52] |= 1;
                        break;
                    }
                    if(action == 54) {
                        ((int[]) state[20])[52] |= 2;
                        break;
                    }
                    if(action == 53 && pageStates[currentPage] != 0) {
                        result = 1;
                        if(Engine.getPlayMode() != 0 && (pageStates[currentPage] == 2 || pageStates[currentPage] == 3)) {
                            result = -1;
                        }
                    }
                    break;
                }
                // Confirm: modes other than 0 and 101 report result 0, with the primary soft key
                // id as the value. In modes 0 and 101 a type 0 item reports 1, and an option item
                // steps forward and reports 1.
                if(action == 53) {
                    if(((int[]) state[20])[24] != 0 && ((int[]) state[20])[24] != 101) {
                        result = 0;
                        key = ((int[]) state[6])[0];
                        break;
                    }
                    if(((int[]) state[20])[40] != -1 && ((int[]) state[12])[((int[]) state[20])[40]] != 1) {
                        if(((int[]) state[7])[((int[]) state[20])[40]] == 0) {
                            result = 1;
                            break;
                        }
                        if(((int[]) state[7])[((int[]) state[20])[40]] == 5) {
                            ((int[]) state[16])[((int[]) state[20])[40]] = (((int[]) state[16])[((int[]) state[20])[40]] + 1) % ((int[]) state[17])[((int[]) state[20])[40]];
                            result = 1;
                        }
                    }
                    break;
                }
                // Up is action 50, or 52 in mode 101. Mode 1 requests a page up for tick. Modes 0
                // and 101 select the previous selectable item, play the up arrow's sequence 1 once
                // if the view is still scrolled, and refresh the soft keys. initScroll then
                // recomputes the label scroll.
                if(action == 50 && ((int[]) state[20])[24] != 101 || ((int[]) state[20])[24] == 101 && action == 52) {
                    if(((int[]) state[20])[24] == 101) {
                        ((int[]) state[20])[45] = 0;
                    }
                    if(((int[]) state[20])[24] != 0 && ((int[]) state[20])[24] != 101) {
                        if(((int[]) state[20])[24] == 1) {
                            ((int[]) state[20])[0] = 2;
                        }
                    } else {
                        int target;
                        if((target = findPrevSelectable(state, ((int[]) state[20])[40])) != -1) {
                            setSelected(state, target);
                            if(((int[]) state[20])[1] > 0) {
                                setSequence(upArrow, 1, 1);
                            }
                            onShow(state, true);
                        }
                    }
                    initScroll(state);
                    break;
                }
                // Down mirrors up with action 56, or 54 in mode 101; the down arrow plays when
                // content remains below the view.
                if(action == 56 && ((int[]) state[20])[24] != 101 || ((int[]) state[20])[24] == 101 && action == 54) {
                    if(((int[]) state[20])[24] == 101) {
                        ((int[]) state[20])[45] = 0;
                    }
                    if(((int[]) state[20])[24] != 0 && ((int[]) state[20])[24] != 101) {
                        if(((int[]) state[20])[24] == 1) {
                            ((int[]) state[20])[0] = 1;
                        }
                    } else {
                        int target;
                        if((target = findNextSelectable(state, ((int[]) state[20])[40])) != -1) {
                            setSelected(state, target);
                            if(((int[]) state[20])[1] + ((int[]) state[20])[38] < ((int[]) state[20])[3]) {
                                setSequence(downArrow, 1, 1);
                            }
                            onShow(state, true);
                        }
                    }
                    initScroll(state);
                }
                break;
            }

            // A release only clears mode 100's held bits, which stops page turns.
            case 1:
                if(((int[]) state[20])[24] == 100) {
                    int action;
                    if((action = Engine.mapKey(key)) == 52) {
                        ((int[]) state[20])[52] &= ~1;
                        break;
                    }
                    if(action == 54) {
                        ((int[]) state[20])[52] &= ~2;
                    }
                }
                break;

            // Soft key events. In mode 100 the secondary key reports 0, and the primary key
            // confirms an unlocked page under the same play-mode rule as action 53. Modes other
            // than 0 and 101 report 0 for any key.
            case 3:
                if(((int[]) state[20])[24] == 100) {
                    if(key == ((int[]) state[6])[1]) {
                        result = 0;
                        break;
                    }
                    if(key == ((int[]) state[6])[0] && pageStates[currentPage] != 0) {
                        result = 1;
                        if(Engine.getPlayMode() != 0 && (pageStates[currentPage] == 2 || pageStates[currentPage] == 3)) {
                            result = -1;
                        }
                    }
                    break;
                }
                if(((int[]) state[20])[24] != 0 && ((int[]) state[20])[24] != 101) {
                    result = 0;
                    break;
                }
                // In modes 0 and 101 the secondary key reports 0. The primary key on a selected
                // item not flagged 1 steps an option item forward and reports 1; that result wins
                // if both ids are equal.
                if(key == ((int[]) state[6])[1]) {
                    result = 0;
                }
                if(((int[]) state[20])[40] != -1 && ((int[]) state[12])[((int[]) state[20])[40]] != 1
                        && key == ((int[]) state[6])[0]) {
                    if(((int[]) state[7])[((int[]) state[20])[40]] == 5) {
                        ((int[]) state[16])[((int[]) state[20])[40]] = (((int[]) state[16])[((int[]) state[20])[40]] + 1) % ((int[]) state[17])[((int[]) state[20])[40]];
                    }
                    result = 1;
                }
                break;

            default:
                break;
            }
        }
        // Result 1 carries the selected item's id from setItem; result 0 carries the key.
        if(result != -1) {
            ((boolean[]) state[23])[5] = true;
            ((int[]) state[5])[0] = result;
            if(result == 1) {
                ((int[]) state[5])[1] = ((int[]) state[13])[((int[]) state[20])[40]];
                return;
            }
            ((int[]) state[5])[1] = key;
        }
    }

    /**
     * Selects item, or the next selectable item after it. For scrolling content, the view is moved
     * in units of the option row height, based on item, with the top clamped between 0 and the
     * total minus the visible rows. Example: with 10 rows, 4 visible and the top at 0, choosing
     * row 6 puts the top at row 4.
     */
    public static final void setSelected(Object[] state, int item)
    {
        // Searching from item - 1 makes item itself the first candidate.
        int selected = findNextSelectable(state, item - 1);
        ((int[]) state[20])[40] = selected;
        if(((int[]) state[20])[40] == -1)
            return;
        ((int[]) state[20])[44] = 0;
        ((int[]) state[20])[43] = 2000;
        // Only scrolling content outside mode 101 moves the view; otherwise the offset resets to
        // 0.
        if(((int[]) state[20])[3] > ((int[]) state[20])[38] && ((int[]) state[20])[24] != 101) {
            int firstRow = ((int[]) state[20])[1] / ((int[]) state[20])[42];
            int rowCount = ((int[]) state[20])[3] / ((int[]) state[20])[42];
            int itemRow = ((int[]) state[8])[(item << 2) + 1] / ((int[]) state[20])[42];
            int topRow = Math.min(Math.max(Math.min(Math.max(firstRow, itemRow - (((int[]) state[20])[41] >> 1)), itemRow - (((int[]) state[20])[41] - 1 >> 1)), 0), rowCount - ((int[]) state[20])[41]);
            ((int[]) state[20])[1] = topRow * ((int[]) state[20])[42];
            return;
        }
        ((int[]) state[20])[1] = 0;
    }

    public static final int getSelected(Object[] state)
    {
        return ((int[]) state[20])[40];
    }

    public static final void setOption(Object[] state, int item, int option)
    {
        ((int[]) state[16])[item] = option;
    }

    public static final int getOption(Object[] state, int item)
    {
        return ((int[]) state[16])[item];
    }

    /**
     * Fills h rows in bands of step rows. Each band is colored by linear interpolation at its
     * first row, from the from color at row 0 to the to color at row h-1, and the last band is cut
     * to fit. Example: h 10, step 3: bands at rows 0, 3, 6, and a one-row band at 9 in the to
     * color.
     */
    private static void fillGradient(Graphics g, int x, int y, int w, int h, int from, int to, int step)
    {
        // Equal colors take one plain fill.
        if(from != to)
        {
            int fromRed = from >> 16 & 0xff;
            int fromGreen = from >> 8 & 0xff;
            int fromBlue = from & 0xff;
            int redRange = (to >> 16 & 0xff) - fromRed;
            int greenRange = (to >> 8 & 0xff) - fromGreen;
            int blueRange = (to & 0xff) - fromBlue;
            for(int row = 0; row < h; row += step)
            {
                if(row + step > h)
                    step = h - row;
                g.setColor(fromRed + (row * redRange) / (h - 1), fromGreen + (row * greenRange) / (h - 1), fromBlue + (row * blueRange) / (h - 1));
                g.fillRect(x, y + row, w, step);
            }

        } else
        {
            g.setColor(from);
            g.fillRect(x, y, w, h);
        }
    }

    /**
     * Wraps text to width with the given font; the font reference is cleared afterwards.
     */
    public static String[] wrapText(String text, Object[] font, int width)
    {
        fontRef = font;
        return wrapLines(text, width, 0, 0);
    }

    /**
     * Counts down the timer in [8] by time. Once it goes negative, the line index in [9] moves on,
     * wrapping at frames, and 2000 ms are added back. At most one line advances per call.
     */
    private static void tickAnim(Object[] state, int time, int frames)
    {
        ((int[]) state[20])[8] -= time;
        if(((int[]) state[20])[8] < 0)
        {
            ((int[]) state[20])[9]++;
            if(((int[]) state[20])[9] >= frames)
                ((int[]) state[20])[9] = 0;
            ((int[]) state[20])[8] += 2000;
        }
    }

    /**
     * Draws item idx: the selection highlight in mode 0, its text lines, then the option value
     * right-aligned in the option column.
     */
    private static void drawItem(Object[] state, Graphics g, int idx, int x, int y, int w, int h, int menuX)
    {
        // Mode 1 clips drawing to end at the next page's start offset, so the rest of an item that
        // straddles pages is not shown yet.
        if(((int[]) state[20])[24] == 1)
        {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int contentY = y + ((int[]) state[20])[1];
            int pageEnd = ((int[]) state[20])[3];
            if(((int[]) state[20])[2] < ((int[]) state[4]).length - 1)
                pageEnd = ((int[]) state[4])[((int[]) state[20])[2] + 1];
            g.setClip(clipX, clipY, clipWidth, Math.min(clipHeight, pageEnd - (contentY - y)));
        }
        int wi = ((int[]) state[10])[idx];
        int dx = ((int[]) state[11])[idx];
        // Mode 1 items with text drop the indent offset.
        if(((int[]) state[20])[24] == 1 && wi > 0)
        {
            dx = 0;
        } else
        if(((int[]) state[20])[24] == 0 && idx == ((int[]) state[20])[40])
        {
            // The selected mode 0 item gets a bar in the highlight color across the inner width.
            g.setColor(((int[]) state[20])[18]);
            g.fillRect(menuX + borderSize, y, ((int[]) state[20])[37], h);
        }

        drawItemRows(state, g, idx, x + dx, y, wi, h);
        if(((int[]) state[7])[idx] == 5)
        {
            int optionWidth = ((int[]) state[14])[idx];
            int optionPad = ((int[]) state[15])[idx];
            // Option text starts 3 pixels into the option column and is centered vertically on the
            // option line height.
            int ox = x + w - optionWidth - optionPad;
            int option = ((int[]) state[16])[idx];
            String str;
            if(((String[][]) state[19])[idx] != null && (str = ((String[][]) state[19])[idx][option]) != null)
            {
                int sx = ox + optionPad + 3;
                int sy = y + (h - ((int[]) state[20])[12] >> 1);
                drawString((Object[]) state[22], g, str, sx, sy, 20);
            }
        }
    }

    // row -2 draws the title lines
    private static void drawItemRows(Object[] state, Graphics g, int row, int x, int y, int w, int h)
    {
        // Row -2 draws the title; any other row draws that item's wrapped lines.
        String as[];
        if(row == -2) {
            as = (String[]) state[2];
            if(starAnimation != null) {
                // Title text is drawn from the top of the screen, raised by a third of the star
                // height in mode 100, and clipped to the screen width and the title height.
                y = ((int[]) state[20])[24] == 100 ? -getFrameHeight(starAnimation) / 3 : 0;
            } else {
                y = 0;
            }
            g.setClip(0, 0, ((int[]) state[20])[21], ((int[]) state[20])[34]);
        } else {
            as = ((String[][]) state[18])[row];
        }
        if(as != null) {
            x += 3;
            int lineHeight = ((int[]) state[20])[11];
            Object[] font = listFont;
            if(row == -2) {
                lineHeight = ((int[]) state[20])[10];
                font = (Object[]) state[21];
            } else if(((int[]) state[20])[24] == 0) {
                lineHeight = ((int[]) state[20])[12];
                font = (Object[]) state[22];
            }
            // Mode 1 item text draws every line that falls inside the clip. Example: with step 12
            // and the item starting 30 pixels above the clip, the first line drawn is index 2.
            if(row != -2 && ((int[]) state[20])[24] == 1) {
                int step = lineHeight + 1;
                int clipY = g.getClipY();
                int clipHeight = g.getClipHeight();
                int first = 0;
                if(y < clipY) {
                    first = (clipY - y) / step;
                }
                int rest;
                int last = Math.min(first + ((rest = clipY + clipHeight - (y + first * step)) == 0 ? 0 : (rest - 1) / step + 1),
                        ((String[][]) state[18])[row].length);
                int indent = 0;
                int indentLines = 0;
                if(((int[]) state[20])[24] == 1) {
                    indent = ((int[]) state[11])[row];
                    indentLines = ((int[]) state[9])[row];
                }
                for(; first < last; first++) {
                    String s = ((String[][]) state[18])[row][first];
                    int lx = x;
                    int ly = y + step * first;
                    // The first indentLines lines are shifted by the indent. Other lines are
                    // centered when alignment bit 1 is set, with 3 subtracted to cancel the
                    // padding added above.
                    if(first < indentLines) {
                        lx += indent;
                    } else if((((int[]) state[20])[39] & 1) != 0) {
                        lx += (w - getStringWidth(font, s) >> 1) - 3;
                    }
                    drawString(font, g, s, lx, ly, 20);
                }
            } else {
                int ly = y + (h - lineHeight >> 1);
                int line = 0;
                if(row == -2) {
                    line = ((int[]) state[20])[32];
                } else if(row == ((int[]) state[20])[40]) {
                    line = ((int[]) state[20])[44];
                }
                drawString(font, g, as[line], x, ly, 20);
            }
        }
    }

    /**
     * Rebuilds the soft keys: the primary unless the selected item is flagged 1 in slot 12, and
     * the secondary when set. Mode 1 returns to the first page. The selected-line animation waits
     * 2000 ms again, and mode 100 refreshes its pages and soft keys.
     */
    public static final void onShow(Object[] state, boolean flag)
    {
        Engine.clearSoftKeys();
        int i = 0;
        if(state[12] != null && ((int[]) state[20])[40] < ((int[]) state[12]).length && ((int[]) state[20])[40] != -1)
        {
            i = ((int[]) state[12])[((int[]) state[20])[40]];
        }
        if(((int[]) state[6])[0] != -1 && i != 1)
            Engine.showSoftKey(((int[]) state[6])[0], 0);
        if(((int[]) state[6])[1] != -1)
            Engine.showSoftKey(((int[]) state[6])[1], 0);
        if(((int[]) state[20])[24] == 1)
        {
            ((int[]) state[20])[1] = 0;
            ((int[]) state[20])[2] = 0;
        }
        ((int[]) state[20])[43] = 2000;
        if(((int[]) state[20])[24] == 100)
            refreshPages(state, false);
    }

    /**
     * Walks forward cyclically from the slot after item, testing every slot once with item itself
     * last; -1 starts the walk at 0. Example: 5 items from 3 tries 4, 0, 1, 2, 3. Returns -1 when
     * no slot is selectable.
     */
    private static int findNextSelectable(Object[] state, int item)
    {
        if(((int[]) state[20])[29] == 0)
            return -1;
        for(int remaining = ((int[]) state[20])[29]; remaining > 0; remaining--)
        {
            item = (item + 1) % ((int[]) state[20])[29];
            if(isSelectable(state, item))
                return item;
        }

        return -1;
    }

    /**
     * Walks backward cyclically, testing every slot once with item itself last. -1 is treated as
     * 0, so the walk starts at the last slot. Example: 5 items from 2 tries 1, 0, 4, 3, 2.
     */
    private static int findPrevSelectable(Object[] state, int item)
    {
        if(((int[]) state[20])[29] == 0)
            return -1;
        if(item == -1)
            item = 0;
        for(int remaining = ((int[]) state[20])[29]; remaining > 0; remaining--)
        {
            item = (item + ((int[]) state[20])[29] - 1) % ((int[]) state[20])[29];
            if(isSelectable(state, item))
                return item;
        }
        return -1;
    }

    /**
     * Only types 0 and 5 can be selected; empty slots (-1) and text items cannot.
     */
    private static boolean isSelectable(Object[] state, int item)
    {
        if(((int[]) state[7])[item] != 0 && ((int[]) state[7])[item] != 5)
            return false;
        return true;
    }

    /**
     * Splits text into lines that fit within `maxWidth` using the font
     * previously stored in fontRef.
     *
     * Wrapping rules:
     *  - Tracks the last space as a soft break point.
     *  - When a line would overflow, it breaks at the last space.
     *  - If no space exists, it breaks after a '.' or '/' if one is found.
     *  - Literal "\n" sequences (backslash followed by n) force a hard line break.
     *
     * @param text     the string to wrap
     * @param maxWidth available pixel width
     * @param flag     unused
     * @param ignored  unused
     * @return newly allocated array of wrapped lines
     */
    private static String[] wrapLines(String text, int maxWidth, int flag, int ignored)
    {
        // Characters that act as soft break points inside long words
        final char breaks[] = {'.', '/'};

        // Outlined fonts are two pixels wider
        int wrapWidth = maxWidth - (((boolean[]) fontRef[2])[0] ? 2 : 0);

        int textLen   = text.length();
        int lineStart = 0;   // index of start of current line
        int lineEnd   = 0;   // end of the current hard-break segment

        Vector result = new Vector();

        // Degenerate case: empty string → one empty line
        if(text.length() == 0)
            result.addElement(text);

        while(lineEnd < textLen)
        {
            // Find next hard newline ("\\n" sequence in the string)
            if((lineEnd = text.indexOf("\\n", lineStart)) == -1)
                lineEnd = textLen;  // no more newlines → fill to end

            boolean wrapped = false;  // true once the segment is fully emitted

            // Example with a space: 'ab cdef' at limit 20 with 6-pixel characters stops after 'c',
            // breaks before the space, emits 'ab' and resumes at 'c'.
            while(!wrapped)
            {
                // Walk forward accumulating pixel width and tracking last space
                int lastSpaceIdx = -1;
                int pixelW       = 0;
                int i            = lineStart;

                // The loop stops just after the character that crossed the limit, so i is one past
                // the overflow. Example: limit 20, 6-pixel characters, 'abcdef': it stops at i 4
                // with 24 pixels; the no-space branch steps back to 3 and emits 'abc'.
                while(pixelW <= wrapWidth && i < lineEnd)
                {
                    char c = text.charAt(i);
                    pixelW += ((Font) fontRef[0]).charWidth(c);
                    i++;
                    if(c == ' ')
                        lastSpaceIdx = i;
                }

                if(i == lineEnd && pixelW <= wrapWidth)
                {
                    // Rest of the segment fits
                    wrapped = true;

                } else
                if(lastSpaceIdx != -1)
                {
                    // Prefer breaking at the last space
                    i = lastSpaceIdx - 1;
                } else
                {
                    // No space in segment — find a soft-break char (. /)
                    i--;
                    boolean broke = false;
                    // Searches back for '.' or '/', no further than lineStart + 1, and breaks
                    // right after it; with neither present the line ends at i.
                    for(int k = i; k > lineStart && !broke; k--)
                    {
                        char c = text.charAt(k);
                        for(int j = breaks.length; --j >= 0 && !broke; )
                        {
                            if(c == breaks[j])
                            {
                                i     = k + 1;
                                broke = true;
                            }
                        }
                    }
                    // If no break char found either, fall back to character break at i
                }

                // Emit the line
                result.addElement(text.substring(lineStart, i));

                // Advance past the break
                if(wrapped && i < textLen)
                    lineStart = i + 2;  // skip the two-character "\n" marker
                else
                    if(lastSpaceIdx != -1)
                        lineStart = i + 1;  // move past the space (don't carry it to next line)
                    else
                        lineStart = i;
            }
        }

        // Convert Vector → String[]
        String lines[] = new String[result.size()];
        for(int k = 0; k < lines.length; k++)
            lines[k] = (String) result.elementAt(k);

        fontRef = null;   // release reference after use
        return lines;
    }

    /**
     * Clears every item slot, which also moves the selection off cleared items.
     */
    public static final void dispose(Object[] state)
    {
        if(state[7] != null)
        {
            for(int i = 0; i < ((int[]) state[20])[29]; i++)
                clearItem(state, i);
        }
    }

    /**
     * Prepares the mode 101 label for the selection. The free width is 128 minus the label width
     * minus 6; a negative value means the label must scroll. Example: a 150-pixel label leaves
     * -28, so the center starts at 78 + 3. The offset then runs 0 to -31, taking the right edge
     * from 156 to 125, the clip's right side.
     */
    private static void initScroll(Object[] state)
    {
        if(((int[]) state[20])[40] > -1 && state[18] != null && ((String[][]) state[18]).length > 0)
        {
            ((int[]) state[20])[47] = 128 - getStringWidth((Object[]) state[21], ((String[][]) state[18])[((int[]) state[20])[40]][0]) - 6;
            ((boolean[]) state[23])[7] = ((int[]) state[20])[47] < 0;
            int titleX = 64;
            if(((boolean[]) state[23])[7])
                titleX -= ((int[]) state[20])[47] >> 1;
            ((int[]) state[20])[48] = titleX;
            ((int[]) state[20])[49] = -1;
            ((int[]) state[20])[50] = 0;
            ((int[]) state[20])[51] = 0;
        }
    }

    public static void setCursorBox(Object[] box)
    {
        cursorBox = box;
    }

    public static final int getMode(Object[] state)
    {
        return ((int[]) state[20])[24];
    }

    /**
     * Drops any pending mode 1 page scroll.
     */
    public static final void resetCursor(Object[] state)
    {
        ((int[]) state[20])[0] = 0;
    }

    /**
     * Unlocks pages in order, so currentPage ends on the last page that was still locked.
     */
    public static void unlockAllPages()
    {
        for(int i = 0; i < 10; i++) {
            unlockLevel(i);
        }
    }

    /**
     * Must run before unlockLevel, drawRating or setBestScore, which read pageTypes. Also sets the
     * rating animation used by the page view.
     */
    public static void initPages(Object[] stars)
    {
        starAnimation = stars;
        pageTypes = new byte[10];
        for(int i = 0; i < pageTypes.length; i++) {
            pageTypes[i] = defaultPageTypes[i];
        }
        pageTypeCount = pageTypes.length;
    }

    /**
     * Pages 10 and above are ignored, and pages already unlocked stay as they are. A newly
     * unlocked page takes its type as its state, cycling pageTypes by pageTypeCount, and becomes
     * the current page.
     */
    public static void unlockLevel(int page)
    {
        if(page < 10) {
            if(pageStates[page] != 0) {
                return;
            }
            pageStates[page] = pageTypes[page % pageTypeCount];
            currentPage = page;
        }
    }

    /**
     * refreshPages recounts this value and resetPage replaces it.
     */
    public static void setCursor(int value)
    {
        unlockedPages = value;
    }

    public static int getCurrentLevel()
    {
        return currentPage;
    }

    public static void selectLevel(int page)
    {
        currentPage = page;
    }

    /**
     * With loadTexts, reloads the slot 1 text and the page label from engine strings. It then
     * counts unlocked pages, clamps the current page to that count minus 1, and resets the page;
     * soft keys are set only on calls from onShow. Example: 3 unlocked, current 5: becomes 2.
     */
    private static void refreshPages(Object[] state, boolean loadTexts)
    {
        if(loadTexts) {
            state[1] = Engine.getString(41);
            pageLabel = Engine.getString(47);
        }
        unlockedPages = 0;
        for(int i = 0; i < 10; i++) {
            pageOffsets[i] = 0;
            if(pageStates[i] != 0) {
                unlockedPages++;
            }
        }
        currentPage = currentPage < unlockedPages - 1 ? currentPage : unlockedPages - 1;
        resetPage(state, 0, !loadTexts);
    }

    /**
     * Type 1 pages only. Each of five stars takes 20 points for a full star (frame 0), else 10 for
     * a half star (frame 1), else stays empty (frame 2). Example: 55 gives full, full, half,
     * empty, empty. Without stars the score is printed with a percent sign.
     */
    public static void drawRating(Graphics g, int x, int y, int spacing, int page)
    {
        if(pageTypes[page % pageTypeCount] != 1) {
            return;
        }
        int score = pageScores[page];
        if(starAnimation != null) {
            for(int i = 0; i < 5; i++) {
                if(score >= 20) {
                    score -= 20;
                    reset(starAnimation, 0);
                } else if(score >= 10) {
                    score -= 10;
                    reset(starAnimation, 1);
                } else {
                    reset(starAnimation, 2);
                }
                draw(starAnimation, g, x + i * spacing, y);
            }
        } else {
            drawString(listFont, g, new StringBuffer().append(Integer.toString(score)).append("%").toString(), 64, y, 17);
        }
    }

    /**
     * True when the current page is below 9 and the next page is unlocked.
     */
    private static boolean hasNextPage()
    {
        if(currentPage < 9 && pageStates[currentPage + 1] == 0) {
            return false;
        }
        if(currentPage == 9) {
            return false;
        }
        return true;
    }

    /**
     * Starts a page transition, rewrites the first title line to the page label and number, and
     * recenters it on the screen width. Soft keys are optionally rebuilt: soft key 5 always; soft
     * key 0 on an unlocked page when the play mode is 0, and in other modes only for state 1.
     */
    private static void resetPage(Object[] state, int i, boolean updateSoftkeys)
    {
        ((boolean[]) state[23])[8] = true;
        ((int[]) state[20])[53] = 0;
        for(int j = 0; j < 10; j++) {
            pageOffsets[j] = pageOffsets[j];
        }
        if(state[2] != null) {
            ((String[]) state[2])[0] = new StringBuffer().append(pageLabel).append(" ").append(Integer.toString(currentPage + 1)).toString();
            ((int[]) state[20])[35] = getStringWidth((Object[]) state[21], ((String[]) state[2])[0]);
            ((int[]) state[20])[33] = ((int[]) state[20])[21] - ((int[]) state[20])[35] >> 1;
        }
        if(updateSoftkeys) {
            Engine.clearSoftKeys();
            Engine.showSoftKey(5, 0);
            if(pageStates[currentPage] != 0) {
                if(Engine.getPlayMode() == 0) {
                    Engine.showSoftKey(0, 0);
                } else if(pageStates[currentPage] == 1) {
                    Engine.showSoftKey(0, 0);
                }
            }
        }
        unlockedPages = currentPage;
    }

    /**
     * Type 1 pages only: stores the score, as a byte, when it is higher than the best, and returns
     * whether the best changed.
     */
    public static boolean setBestScore(int page, int score)
    {
        if(pageTypes[page % pageTypeCount] != 1) {
            return false;
        }
        if(score > pageScores[page]) {
            pageScores[page] = (byte) score;
            return true;
        }
        return false;
    }

    /**
     * Fills a font record; outline -1 means no outline.
     */
    public static void initFont(Object[] font, Font f, int color, int outline) throws IOException
    {
        font[1] = new int[2];
        font[2] = new boolean[1];
        font[0] = f;
        ((int[]) font[1])[0] = color;
        ((int[]) font[1])[1] = outline;
        ((boolean[]) font[2])[0] = outline != -1;
    }

    /**
     * Outlined fonts measure 2 pixels wider and taller to make room for the outline.
     */
    public static final int getStringWidth(Object[] font, String s)
    {
        return ((Font) font[0]).stringWidth(s) + (((boolean[]) font[2])[0] ? 2 : 0);
    }

    public static final int getLineHeight(Object[] font)
    {
        return ((Font) font[0]).getHeight() + (((boolean[]) font[2])[0] ? 2 : 0);
    }

    /**
     * Draws s with the font's colors and restores the caller's color afterwards. Outlined text is
     * first nudged one pixel in from its anchored edge (LEFT 4, RIGHT 8, TOP 16, BOTTOM 32), so
     * the outline stays inside the measured box. Four one-pixel offset copies then go under the
     * main text.
     */
    public static final void drawString(Object[] font, Graphics g, String s, int x, int y, int anchor)
    {
        g.setFont((Font) font[0]);
        int color = g.getColor();
        if(((boolean[]) font[2])[0]) {
            if((anchor & 4) != 0) {
                x++;
            } else if((anchor & 8) != 0) {
                x--;
            }
            if((anchor & 0x10) != 0) {
                y++;
            } else if((anchor & 0x20) != 0) {
                y--;
            }
            // outline drawn in the outline colour around the text
            g.setColor(((int[]) font[1])[1]);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(((int[]) font[1])[0]);
        g.drawString(s, x, y, anchor);
        g.setColor(color);
    }
}
