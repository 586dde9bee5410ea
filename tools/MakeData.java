/*
 * Builds two binary archives from code alone and writes them to one folder: r1, holding the menu
 * script, ten copies of one map, tones, animation sequences, a soft-key table and solid-colour
 * PNGs, and l0_0, holding a character table and the texts. main fills a byte[][] whose index is a
 * resource id minus R, or a text id for l0_0. It passes that array to write, which adds the offset
 * header. Every record is built with DataOutputStream, so all multi-byte fields are big-endian,
 * and writeByte keeps only the low 8 bits, so -1 is stored as 255.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data archives, r1 (script, maps, animations, sounds, soft keys) and l0_0 (texts),
 * in their plainest working form: flat-colour placeholder art, one placeholder tone, one spiral
 * map for every level. Run: java tools/MakeData.java [output folder, default src/main/resources]
 */
public class MakeData {
    /**
     * Base of the resource ids: an entry's index in r1 is its id minus R, so the splash id 65558
     * lands at index 22.
     */
    static final int R = 65536;
    static final int BALL = 10;
    /**
     * Used as the sequence origin y and as every frame's point y in cannonSequence.
     */
    static final int CANNON_HEAD = 12;

    // Placeholder images, free ids after the ones the code fixes.
    static final int IMG_BALL = 65630;      // three colours, then their specials
    /**
     * The six ball images take 65630 to 65635 (IMG_BALL + colour, then IMG_BALL + 3 + colour), so
     * the cannon comes right after them.
     */
    static final int IMG_CANNON = 65636;
    static final int IMG_SPLASH = 65637;
    static final int IMG_ARROW = 65638;
    static final int IMG_STAR = 65639;      // full, half, empty
    /**
     * One past the last star id (IMG_STAR + 2 = 65641), giving 106 slots, indices 0 to 105.
     */
    static final int ENTRIES = 65642 - R;

    /**
     * Indexed by colour 0 to 2, in the same order as the ball image ids; SPECIAL_COLOURS feeds the
     * ids three higher.
     */
    static final int[] BALL_COLOURS = {0xE03030, 0x30C040, 0x3060F0};
    static final int[] SPECIAL_COLOURS = {0xFF9090, 0x90FF90, 0x90B0FF};

    // Action indices of the script and the node each one leads to (-1: no jump).
    static final int TO_MENU = 0, TO_MODES = 1, TO_SCORES = 2, ADVENTURE = 3, ENDLESS = 4, TIME_ATTACK = 5,
            ROUND = 6, ENDLESS_SCORES = 8, RESUME = 10, PAUSE_SOUND = 11, WIPE = 12, TO_ACHIEVEMENTS = 15,
            OPTIONS_SOUND = 16, SOUND_ON = 22, SOUND_OFF = 23, TO_OPTIONS = 25, TO_HELP = 26, TO_ABOUT = 27,
            TO_QUIT = 28, TO_EXIT = 29, TO_RESET = 30, TO_INTRO = 31, TO_TITLE = 32, TO_TITLE2 = 33;
    /**
     * Pairs of {action index, target node}. script turns them into a dense table of ACTION_COUNT
     * shorts, where any index not listed keeps -1. This includes PAUSE_SOUND (11) and
     * OPTIONS_SOUND (16), so choosing those never jumps.
     */
    static final int[][] ACTIONS = {{TO_MENU, 0}, {TO_MODES, 15}, {TO_SCORES, 20}, {ADVENTURE, 16},
            {ENDLESS, 16}, {TIME_ATTACK, 16}, {ROUND, 26}, {7, 10}, {ENDLESS_SCORES, 27}, {9, 16}, {RESUME, 26},
            {WIPE, 4}, {TO_ACHIEVEMENTS, 17}, {SOUND_ON, 18}, {SOUND_OFF, 18}, {TO_OPTIONS, 4}, {TO_HELP, 1},
            {TO_ABOUT, 7}, {TO_QUIT, 9}, {TO_EXIT, 34}, {TO_RESET, 13}, {TO_INTRO, 19}, {TO_TITLE, 35},
            {TO_TITLE2, 36}};
    /**
     * One past the highest action index used (33); a pair with an index of 34 or more would make
     * script throw ArrayIndexOutOfBoundsException.
     */
    static final int ACTION_COUNT = 34;

    // Soft keys the code acts on.
    static final int SELECT = 0, OK = 1, RETRY = 2, BACK = 5, QUIT = 7, MENU = 9, NONE = -1;

    /**
     * Index 0 stays null and is skipped everywhere, because l0_0 entry 0 holds the character
     * table; text id n is therefore archive entry n.
     */
    static final String[] TEXTS = new String[123];

    static {
        TEXTS[1] = "Yes";
        TEXTS[2] = "Bubble chain";
        TEXTS[3] = "No";
        TEXTS[4] = "Sound?";
        TEXTS[5] = "Play";
        TEXTS[6] = "Achievements";
        TEXTS[7] = "Options";
        TEXTS[8] = "Help";
        TEXTS[9] = "About";
        TEXTS[10] = "Exit";
        TEXTS[11] = "Game mode";
        TEXTS[12] = "Adventure";
        TEXTS[13] = "Endless";
        TEXTS[14] = "Time attack";
        TEXTS[15] = "Endless scores";
        TEXTS[16] = "Select level";
        TEXTS[17] = "Paused";
        TEXTS[18] = "Resume";
        TEXTS[19] = "Cheats on";
        TEXTS[20] = "Sound";
        TEXTS[21] = "Restart level";
        TEXTS[22] = "Quit";
        TEXTS[23] = "Off";
        TEXTS[24] = "On";
        TEXTS[25] = "Reset progress";
        TEXTS[26] = "Reset all progress?";
        TEXTS[27] = "Quit the game?";
        TEXTS[28] = "Select";
        TEXTS[29] = "OK";
        TEXTS[30] = "Retry";
        TEXTS[31] = "Back";
        TEXTS[32] = "Menu";
        TEXTS[33] = "Rotate the board with 4 and 6.";
        TEXTS[34] = "5 fires the ball on the cannon.";
        TEXTS[35] = "2 and 8 swap it with the next one.";
        TEXTS[36] = "Three of a colour pop.";
        TEXTS[37] = "Keep the chain out of the hole.";
        TEXTS[38] = "A bubble shooter on a turning board. Placeholder art and sound.";
        TEXTS[39] = "High scores";
        TEXTS[40] = "Version 1.0";
        TEXTS[41] = "Locked";
        TEXTS[42] = "Loading";
        TEXTS[43] = "Help";
        TEXTS[44] = "About";
        // In Java source "\\n" is a backslash followed by n, so these strings store those two
        // characters rather than a line break.
        TEXTS[45] = "The chain rolls towards the hole.\\nShoot to make three of a colour\\nand clear it before it gets there.";
        TEXTS[46] = "Endless";
        TEXTS[47] = "Level";
        TEXTS[52] = "Combo x";
        TEXTS[53] = "A ball reached the hole: you lose a life.";
        TEXTS[54] = "Close a gap to pop more: combos multiply the points.";
        TEXTS[55] = "Bonus level! You have 20 shots and there is no hole.";
        TEXTS[56] = "Endless: no ball limit, and the chain speeds up every minute.";
        TEXTS[57] = "Time attack: hold out for 3 minutes.";
        TEXTS[58] = "Make 3 of a colour to pop them. Clear the chain to win.";
        TEXTS[59] = "Balls:";
        TEXTS[60] = "Best combo:";
        TEXTS[61] = "Shots:";
        TEXTS[63] = "Time:";
        TEXTS[64] = "Level %U";
        TEXTS[65] = "Bonus level: %U shots.";
        TEXTS[66] = "Level failed";
        TEXTS[67] = "Level complete!";
        TEXTS[68] = "Game over. Play again?";
        TEXTS[69] = "New high score: %U";
        TEXTS[70] = "New best!%U\\n\\n";
        TEXTS[71] = "You finished every level!";
        TEXTS[72] = "Level %0U\\n%1U %2U\\n%3U %4U\\n%5U %6U\\n%7U %8U";
        TEXTS[73] = "%0U\\n%1U\\n%2U";
        TEXTS[74] = "Time attack: %U seconds!";
        // Twelve names go to ids 75 to 86; the null slot at index 6 becomes "Secret".
        String[] names = {"Champion", "Five in one", "Perfectionist", "Completionist", "On a roll", "Untouchable",
                null, "Close call", "Against the clock", "Marathon", "All rounder", "Popper"};
        for (int i = 0; i < names.length; i++) {
            TEXTS[75 + i] = names[i] == null ? "Secret" : names[i];
        }
        // Stored at 87 + i, so the description for the name at 75 + i is always twelve ids further
        // on; for example "Popper" (86) pairs with "Pop 1000 balls." (98).
        String[] descriptions = {"Never given.", "Win level 10 in Adventure.", "Make a combo of exactly 5.",
                "Score a best of over 99 %.", "Open every level with none below 100.", "Win five levels in a row.",
                "Win ten Adventure levels without losing a shot.", "Win with one life left.",
                "Win every normal level in Time attack.", "Score in Endless on every normal level.",
                "Get both Against the clock and Marathon.", "Pop 1000 balls."};
        for (int i = 0; i < descriptions.length; i++) {
            TEXTS[87 + i] = descriptions[i];
        }
        TEXTS[115] = "Achievement unlocked";
        // Fills every unset id with "" so that getBytes in main never meets null; the loop starts
        // at 1, so index 0 keeps its null.
        for (int i = 1; i < TEXTS.length; i++) {
            if (TEXTS[i] == null) {
                TEXTS[i] = "";
            }
        }
    }

    public static void main(String[] args) throws IOException {
        // Relative to the working directory unless a folder is given as the first argument.
        String dir = args.length > 0 ? args[0] : "src/main/resources";
        new java.io.File(dir).mkdirs();
        // Slots left null stay null and are written as zero-length entries.
        byte[][] r1 = new byte[ENTRIES][];
        r1[0] = script();
        // The same array object fills entries 1 to 10; write copies its bytes once per entry, so
        // each level's data is stored separately in the file.
        byte[] map = map();
        for (int level = 0; level < 10; level++) {
            r1[1 + level] = map;
        }
        int[] tones = {65547, 65548, 65549, 65551, 65552, 65553, 65554, 65555, 65556, 65557};
        // Id i of the list gets pitch i, so each id has a different pitch byte, from 0 to 9.
        for (int i = 0; i < tones.length; i++) {
            r1[tones[i] - R] = tone(i);
        }
        // One frame lasting 1500 ms that draws the 40 px image centred, inside a 40 by 40 box
        // (BALL * 4).
        r1[65558 - R] = sequence(false, 1500, BALL * 4, BALL * 4, new int[][][] {{image(IMG_SPLASH, 40)}});
        for (int i = 0; i < 3; i++) {
            // Two sets of three identical arrow sequences, at 65559 to 65561 and 65562 to 65564;
            // image(IMG_ARROW, 7, 4) yields offsets -3 and -2.
            r1[65559 + i - R] = sequence(false, 0, 7, 4, new int[][][] {{image(IMG_ARROW, 7, 4)}});
            r1[65562 + i - R] = sequence(false, 0, 7, 4, new int[][][] {{image(IMG_ARROW, 7, 4)}});
        }
        // A single frame with no draw commands that lasts 500 ms.
        r1[65569 - R] = sequence(false, 500, 0, 0, new int[][][] {{}});
        r1[65570 - R] = sequence(false, 500, 0, 0, new int[][][] {{}});
        for (int colour = 0; colour < 3; colour++) {
            // Frame 0 draws the plain ball and frame 1 the special one of the same colour, for ids
            // 65571 to 65573.
            r1[65571 + colour - R] = sequence(false, 0, BALL, BALL, new int[][][] {
                    {image(IMG_BALL + colour, BALL)}, {image(IMG_BALL + 3 + colour, BALL)}});
        }
        r1[65574 - R] = sequence(false, 0, 9, 9, new int[][][] {
                {image(IMG_STAR, 9)}, {image(IMG_STAR + 1, 9)}, {image(IMG_STAR + 2, 9)}});
        int[][][] cannon = new int[18][][];
        // Frames 1 to 3 add a ball of colour frame - 1 on top of the body (frame 2 draws IMG_BALL
        // + 1, the green one); all other frames draw the body only.
        for (int frame = 0; frame < 18; frame++) {
            int[] body = image(IMG_CANNON, 14);
            cannon[frame] = frame >= 1 && frame <= 3
                    ? new int[][] {body, image(IMG_BALL + frame - 1, BALL)}
                    : new int[][] {body};
        }
        r1[65575 - R] = cannonSequence(cannon);
        r1[65576 - R] = sequence(false, 200, 0, 0, new int[][][] {{}});
        // Written the same way a null slot is: an entry of length zero.
        r1[65621 - R] = new byte[0];
        r1[65623 - R] = softKeys();
        for (int colour = 0; colour < 3; colour++) {
            r1[IMG_BALL + colour - R] = png(BALL, BALL, BALL_COLOURS[colour]);
            r1[IMG_BALL + 3 + colour - R] = png(BALL, BALL, SPECIAL_COLOURS[colour]);
        }
        r1[IMG_CANNON - R] = png(14, 14, 0xC0C0C0);
        r1[IMG_SPLASH - R] = png(40, 40, 0xF0A020);
        r1[IMG_ARROW - R] = png(7, 4, 0xFFFFFF);
        r1[IMG_STAR - R] = png(9, 9, 0xFFD700);
        r1[IMG_STAR + 1 - R] = png(9, 9, 0xB09040);
        r1[IMG_STAR + 2 - R] = png(9, 9, 0x606060);
        write(dir + "/r1", r1);

        // Same length as TEXTS, so text id i and l0_0 entry i match.
        byte[][] l0 = new byte[TEXTS.length][];
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(table);
        // The short 0 comes first, then writeUTF, which adds its own 2-byte length. In modified
        // UTF-8, char 0 and chars 128 to 255 take two bytes each and chars 1 to 127 take one, so
        // the string body is 2 + 127 + 256 = 385 bytes.
        out.writeShort(0);
        StringBuffer chars = new StringBuffer();
        for (int c = 0; c < 256; c++) {
            chars.append((char) c);
        }
        out.writeUTF(chars.toString());
        l0[0] = table.toByteArray();
        for (int i = 1; i < TEXTS.length; i++) {
            // ISO-8859-1 encodes each char as one byte, so for these ASCII texts the entry length
            // equals the string length; "" gives an empty entry.
            l0[i] = TEXTS[i].getBytes("ISO-8859-1");
        }
        write(dir + "/l0_0", l0);
    }

    /** Archive: u32 file size, u32 entry count, u32 absolute offset per entry, then the entries. */
    static void write(String path, byte[][] entries) throws IOException {
        // The header is 8 bytes plus one 4-byte offset per entry, so for r1's 106 entries the
        // first entry starts at 432.
        int offset = 8 + 4 * entries.length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The total file length including the header, written first as the u32 size.
        int size = offset;
        for (int i = 0; i < entries.length; i++) {
            size += entries[i] == null ? 0 : entries[i].length;
        }
        out.writeInt(size);
        out.writeInt(entries.length);
        for (int i = 0; i < entries.length; i++) {
            // A null or empty entry gets the same offset as the next entry. An entry's length is
            // therefore the gap to the next offset, or to the file size for the last entry.
            out.writeInt(offset);
            offset += entries[i] == null ? 0 : entries[i].length;
        }
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null) {
                out.write(entries[i]);
            }
        }
        FileOutputStream file = new FileOutputStream(path);
        file.write(bytes.toByteArray());
        file.close();
    }

    /** A short placeholder ringing tone; the stand-in player only keeps the bytes. */
    static byte[] tone(int pitch) {
        // Only the fifth byte varies: 0x80 + pitch gives 128 to 137 for pitches 0 to 9, which the
        // byte cast stores as negative values.
        return new byte[] {2, 74, 58, 64, (byte) (0x80 + pitch), 0, 0};
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha channel, so every pixel is opaque in the given colour.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** An image command centred on the player's position: {image id, x, y}. */
    static int[] image(int id, int size) {
        return image(id, size, size);
    }

    static int[] image(int id, int width, int height) {
        // Integer division truncates toward zero: a width of 7 gives -3 and a size of 10 gives -5.
        // The result order is {id, x, y}, but sequence writes x and y before the id.
        return new int[] {id, -width / 2, -height / 2};
    }

    /** One sequence: every frame lasts duration ms (0 = forever); no loop. */
    static byte[] sequence(boolean loop, int duration, int width, int height, int[][][] frames) throws IOException {
        // Passes origin y 0 and sets the frame point to the box's width and height.
        return sequence(loop, duration, 0, width, height, width, height, frames);
    }

    /**
     * The cannon: the ball to fire sits CANNON_HEAD px above it (origin y and every frame's point y).
     * MenuScreen.drawSprite picks a frame by its start time, so the frames last 100 ms and not forever.
     */
    static byte[] cannonSequence(int[][][] frames) throws IOException {
        // The box is 14 by 14 and the point is (0, CANNON_HEAD) for every frame.
        return sequence(false, 100, CANNON_HEAD, 14, 14, 0, CANNON_HEAD, frames);
    }

    static byte[] sequence(boolean loop, int duration, int originY, int width, int height, int pointX, int pointY,
            int[][][] frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        // Frame count, origin y, size and point are single bytes, so values above 255 would wrap
        // and negative image offsets such as -5 are stored as 251.
        out.writeByte(frames.length);
        out.writeByte(loop ? 1 : 0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(originY);
        out.writeByte(width);
        out.writeByte(height);
        out.writeByte(0);
        // One 255 byte per frame, then one u16 duration per frame, so every frame in a sequence
        // shares the same duration.
        for (int i = 0; i < frames.length; i++) {
            out.writeByte(255);
        }
        for (int i = 0; i < frames.length; i++) {
            out.writeShort(duration);
        }
        out.writeByte(0);
        // Per frame: point x, point y, a zero byte, and a u16 command count. Each command then
        // takes 9 bytes: 1, x, y, 0, the s32 image id, then 253.
        for (int i = 0; i < frames.length; i++) {
            out.writeByte(pointX);
            out.writeByte(pointY);
            out.writeByte(0);
            out.writeShort(frames[i].length);
            for (int c = 0; c < frames[i].length; c++) {
                out.writeByte(1);
                out.writeByte(frames[i][c][1]);
                out.writeByte(frames[i][c][2]);
                out.writeByte(0);
                out.writeInt(frames[i][c][0]);
                out.writeByte(253);
            }
        }
        return bytes.toByteArray();
    }

    /** Soft keys: u8 id, s32 text, u8 cached, s32 image, u8 priority (2 = back). */
    static byte[] softKeys() throws IOException {
        // Rows are {key id, text id, priority}; BACK, QUIT and MENU get 2. Each record is 11
        // bytes, so the table is 66 bytes.
        int[][] keys = {{SELECT, 28, 0}, {OK, 29, 0}, {RETRY, 30, 0}, {BACK, 31, 2}, {QUIT, 10, 2}, {MENU, 32, 2}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < keys.length; i++) {
            out.writeByte(keys[i][0]);
            out.writeInt(keys[i][1]);
            out.writeByte(0);
            // -1 as the s32 image field.
            out.writeInt(-1);
            out.writeByte(keys[i][2]);
        }
        return bytes.toByteArray();
    }

    /**
     * One curve: a clockwise spiral around the cannon at (64, 64), from radius 58 down to 28 px in five
     * quarter turns. Each quarter turn is a cubic bezier; the file's centre (64, 64) lands on the pivot (64, 64).
     */
    static byte[] map() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: centre x and y as u16, two single bytes of 50, the s32 colour, a count byte of
        // 1, then the number of quarter segments.
        out.writeShort(64);
        out.writeShort(64);
        out.writeByte(50);
        out.writeByte(50);
        out.writeInt(0x505050);
        out.writeByte(1);
        int quarters = 5;
        out.writeByte(quarters);
        // 0.5523 is the usual cubic-bezier handle ratio that makes four segments approximate a
        // circle; here the radius shrinks along the way.
        double k = 0.5523;
        for (int q = 0; q < quarters; q++) {
            // Radii step down by 6 per quarter (58, 52, 46, 40, 34, 28), and each segment's end
            // point equals the next segment's start, so the segments join.
            double r0 = 58 - 6.0 * q;
            double r1 = 58 - 6.0 * (q + 1);
            // Starts at angle pi, the point (6, 64) left of centre. The first handle points toward
            // angle 3pi/2, which lowers y and goes up on a y-down screen, so the path turns
            // clockwise.
            double a0 = Math.PI + q * Math.PI / 2;
            double a1 = a0 + Math.PI / 2;
            // Each segment is a zero u16, then start, handle, handle, end; the end handles point
            // back along the tangent at a1 - pi/2.
            out.writeShort(0);
            point(out, r0, a0, 0, 0);
            point(out, r0, a0, k * r0, a0 + Math.PI / 2);
            point(out, r1, a1, k * r1, a1 - Math.PI / 2);
            point(out, r1, a1, 0, 0);
        }
        out.writeByte(0);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    static void point(DataOutputStream out, double radius, double angle, double reach, double towards)
            throws IOException {
        // The game scales file points by 2184 / 4096 (maps are drawn for a larger screen).
        double scale = 4096.0 / 2184;
        out.writeShort((int) Math.round(scale * (64 + radius * Math.cos(angle) + reach * Math.cos(towards))));
        out.writeShort((int) Math.round(scale * (64 + radius * Math.sin(angle) + reach * Math.sin(towards))));
    }

    /**
     * The menu script: 18 screens (nodes 0..17), 19 list nodes (18..36), no condition nodes, 5 groups.
     */
    static byte[] script() throws IOException {
        // Node numbers 0 to 17 are screens and 18 to 36 are lists; every node starts with an empty
        // block and group -1, which is written as the byte 255.
        int screens = 18;
        int lists = 19;
        byte[][] blocks = new byte[screens + lists][];
        int[] groups = new int[screens + lists];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = -1;
            blocks[i] = new byte[0];
        }
        blocks[11] = screen(0, 1, 4, 4, SELECT, -1, NONE, -1, new Object[] {item(1, SOUND_ON), item(3, SOUND_OFF)});
        groups[11] = 4;
        // Null slots are written by screen as a single 255 byte; the main menu's Play item sits in
        // slot 2.
        Object[] main = new Object[13];
        main[2] = item(5, TO_MODES);
        main[3] = item(39, TO_SCORES);
        main[5] = item(6, TO_ACHIEVEMENTS);
        main[6] = item(7, TO_OPTIONS);
        main[9] = item(8, TO_HELP);
        main[10] = item(9, TO_ABOUT);
        main[12] = item(10, TO_QUIT);
        blocks[0] = screen(0, 1, 4, 2, SELECT, -1, QUIT, TO_QUIT, main);
        groups[0] = 0;
        blocks[15] = screen(0, 1, 4, 11, SELECT, -1, BACK, -1, new Object[] {item(12, ADVENTURE),
                item(13, ENDLESS), item(14, TIME_ATTACK), item(15, TO_SCORES)});
        groups[15] = 0;
        blocks[16] = screen(100, 1, 1, 16, SELECT, -1, BACK, -1, new Object[] {item(16, ROUND)});
        groups[16] = 0;
        Object[] pause = new Object[8];
        pause[0] = item(18, RESUME);
        pause[1] = option(20, PAUSE_SOUND);
        pause[5] = item(21, ROUND);
        pause[6] = item(8, TO_HELP);
        pause[7] = item(22, TO_MENU);
        // The right key BACK runs RESUME here, where other screens pass -1; -1 is stored as 255
        // through & 0xFF.
        blocks[10] = screen(0, 1, 4, 17, SELECT, -1, BACK, RESUME, pause);
        groups[10] = 2;
        blocks[1] = screen(1, 1, 1, 43, NONE, -1, BACK, -1, new Object[] {text(33), text(34), text(35),
                text(36), text(37)});
        groups[1] = 1;
        blocks[7] = screen(1, 1, 1, 44, NONE, -1, BACK, -1, new Object[] {text(2), text(40), text(38)});
        groups[7] = 0;
        Object[] options = new Object[6];
        options[0] = option(20, OPTIONS_SOUND);
        options[5] = item(25, TO_RESET);
        blocks[4] = screen(0, 1, 4, 7, SELECT, -1, BACK, -1, options);
        groups[4] = 0;
        blocks[13] = screen(0, 1, 4, 26, SELECT, -1, BACK, -1, new Object[] {item(1, WIPE), item(3, TO_OPTIONS)});
        groups[13] = 0;
        blocks[17] = screen(0, 1, 1, 6, SELECT, -1, BACK, -1, new Object[0]);
        groups[17] = 0;
        blocks[9] = screen(0, 1, 4, 27, SELECT, -1, BACK, -1, new Object[] {item(1, TO_EXIT), item(3, TO_MENU)});
        groups[9] = 0;
        // Every list node defaults to the single byte 0; the five set just after become {1,
        // action}.
        for (int node = screens; node < screens + lists; node++) {
            blocks[node] = new byte[] {0};
        }
        // Start-up chain: node 18 runs TO_INTRO, whose target is 19, and node 19 runs TO_TITLE,
        // whose target is 35. Node 35 leads to 36 and node 36 to the main menu, node 0. Both
        // answers on the sound screen, node 11, lead to node 18.
        blocks[18] = links(TO_INTRO);
        blocks[19] = links(TO_TITLE);
        blocks[35] = links(TO_TITLE2);
        blocks[36] = links(TO_MENU);
        blocks[27] = links(TO_MODES);
        groups[18] = groups[19] = groups[35] = groups[36] = 4;
        groups[26] = 2;
        groups[20] = groups[27] = 3;
        groups[34] = 0;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        short[] targets = new short[ACTION_COUNT];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = -1;
        }
        for (int i = 0; i < ACTIONS.length; i++) {
            targets[ACTIONS[i][0]] = (short) ACTIONS[i][1];
        }
        // Script header: action count, a zero byte, the targets as shorts, then the group count 5,
        // the screen and list counts, and 0 condition nodes.
        out.writeByte(ACTION_COUNT);
        out.writeByte(0);
        for (int i = 0; i < targets.length; i++) {
            out.writeShort(targets[i]);
        }
        out.writeByte(5);
        out.writeByte(screens);
        out.writeByte(lists);
        out.writeByte(0);
        for (int i = 0; i < groups.length; i++) {
            out.writeByte(groups[i]);
        }
        // Absolute offset of the first block: the bytes written so far, plus the 2-byte offset
        // table per block, plus the byte 11 written after the table. Here 111 + 74 + 1 = 186.
        int offset = out.size() + 2 * blocks.length + 1;
        for (int i = 0; i < blocks.length; i++) {
            // Empty blocks share their offset with the next block; writeShort keeps only the low
            // 16 bits of the offset.
            out.writeShort(offset);
            offset += blocks[i].length;
        }
        out.writeByte(11);
        for (int i = 0; i < blocks.length; i++) {
            out.write(blocks[i]);
        }
        return bytes.toByteArray();
    }

    static byte[] links(int action) {
        return new byte[] {1, (byte) action};
    }

    /** Item kind 0: u8 0, s32 text, 15 skipped, u8 action. */
    static byte[] item(int text, int action) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeInt(text);
        // The record is 21 bytes: kind 0, the text id, 15 zero bytes, then the action.
        out.write(new byte[15]);
        out.writeByte(action);
        return bytes.toByteArray();
    }

    /** Item kind 1, the Off/On choice: u8 1, s32 text, 20 skipped, u8 n, n x s32, 5n skipped, u8 action. */
    static byte[] option(int text, int action) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeInt(text);
        out.write(new byte[20]);
        // Two choices, text 23 then 24, followed by 5 zero bytes for each of them (10), for 45
        // bytes in all.
        out.writeByte(2);
        out.writeInt(23);
        out.writeInt(24);
        out.write(new byte[10]);
        out.writeByte(action);
        return bytes.toByteArray();
    }

    /** Item kind 4, a line of text: u8 4, s32 text, 5 skipped. */
    static byte[] text(int text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(4);
        out.writeInt(text);
        out.write(new byte[5]);
        return bytes.toByteArray();
    }

    /** A screen record; a null item is an empty slot. */
    static byte[] screen(int listType, int flags, int layout, int title, int leftKey, int leftAction,
            int rightKey, int rightAction, Object[] items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The item count covers the null slots too, since each null is still written as one 255
        // byte.
        out.writeByte(items.length);
        out.writeByte(listType);
        out.writeByte(flags);
        out.writeByte(layout);
        out.writeInt(title);
        out.write(new byte[5]);
        out.writeByte(0);
        out.writeByte(leftKey);
        // Both actions are masked to a byte, so -1 (no action) is stored as 255; NONE is stored as
        // 255 for the same reason.
        out.writeByte(leftAction & 0xFF);
        out.writeByte(rightKey);
        out.writeByte(rightAction & 0xFF);
        for (int i = 0; i < items.length; i++) {
            out.write(items[i] == null ? new byte[] {(byte) 255} : (byte[]) items[i]);
        }
        return bytes.toByteArray();
    }
}
