import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: runs DCBubble in MicroEmulator without a window (memory record stores), presses its
 * keys on the event thread and reads back what the game keeps. The one place that uses reflection.
 */
public class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, HASH = 35;
    static final int FIRE = '5', UP = '2', DOWN = '8', ROTATE_LEFT = '4', ROTATE_RIGHT = '6';

    /** Starts the MIDlet and waits for the first node of the script, the sound prompt. */
    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "DCBubble"});
        waitNode(11);
    }

    /** From the main menu, ends the MIDlet through Exit, Yes and starts it again in the same emulator. */
    static void restart() throws Exception {
        GameMidlet old = GameMidlet.instance;
        select(0, 12);
        select(9, 0);
        waitFor("the MIDlet to end", () -> destroyed());
        Method init = org.microemu.app.Common.class.getMethod("initMIDlet", boolean.class);
        init.invoke(get(org.microemu.app.Common.class, "instance"), true);
        waitFor("a new MIDlet", () -> GameMidlet.instance != old);
        waitNode(11);
    }

    /** Answers the sound prompt and skips splash and intro, up to the main menu. */
    static void toMenu(boolean sound) throws Exception {
        start();
        if (!sound) {
            press(DOWN);
        }
        press(FIRE);
        waitNode(18);
        press(FIRE);
        waitNode(19);
        press(FIRE);
        waitNode(0);
    }

    /** Main menu -> game mode -> level picker -> the round of the selected level. */
    static void startRound(int modeIndex, int level) throws Exception {
        select(0, 2);
        waitNode(15);
        select(15, modeIndex);
        pickLevel(level);
    }

    /**
     * On the level picker, moves to level and starts its round. A press during the page change of
     * the one before is not taken, so each is repeated until the level has changed.
     */
    static void pickLevel(int level) throws Exception {
        waitNode(16);
        waitFor("level " + level, () -> {
            int now = MenuScreen.getCurrentLevel();
            if (now != level) {
                press(now < level ? ROTATE_RIGHT : ROTATE_LEFT);
            }
            return MenuScreen.getCurrentLevel() == level;
        });
        press(FIRE);
        waitNode(26);
    }

    /** Moves the selection of the menu on screen node down to item index, then fires. */
    static void select(int node, int index) throws Exception {
        waitNode(node);
        for (int i = 0; i < 13 && selected() != index; i++) {
            press(DOWN);
        }
        if (selected() != index) {
            throw new AssertionError("item " + index + " not reachable on node " + node);
        }
        press(FIRE);
    }

    /** Waits for the next banner to be fully open and returns its text. */
    static String nextBanner() throws Exception {
        waitFor("a banner", () -> banner() != null && pending() == -1 && st()[8] == 500);
        return bannerText();
    }

    /** Closes the open banner with a soft key and waits until it is gone. */
    static void close(int softKey) throws Exception {
        Object[] open = banner();
        press(softKey);
        waitFor("the banner to close", () -> banner() != open);
    }

    /** Closes banners with their left soft key until play runs. */
    static void play() throws Exception {
        while (true) {
            waitFor("play or a banner", () -> pending() == -1 && (banner() == null || st()[8] == 500));
            if (banner() == null) {
                return;
            }
            close(LEFT_SOFT);
        }
    }

    /** Closes banners with their left soft key until one starting with prefix is open. */
    static void closeUntil(String prefix) throws Exception {
        waitFor("a banner " + prefix, () -> {
            String text = banner() == null ? null : nextBanner();
            if (text != null && !text.startsWith(prefix)) {
                close(LEFT_SOFT);
            }
            return text != null && text.startsWith(prefix);
        });
    }

    /** Closes banners with their left soft key until the script leaves the round for node. */
    static void closeUntil(int node) throws Exception {
        waitFor("node " + node, () -> {
            if (node() == 26 && banner() != null && pending() == -1 && st()[8] == 500) {
                press(LEFT_SOFT);
            }
            return node() == node && transition() == 0;
        });
    }

    /** Waits until the cannon may fire: cooldown over and no chain busy with a shot. */
    static void ready() throws Exception {
        waitFor("the cannon to be ready", () -> canFire());
    }

    static boolean canFire() throws Exception {
        for (Object[] chain : (Object[][]) stage()[1]) {
            if (!Terrain.isDone(chain)) {
                return false;
            }
        }
        return st()[22] <= 0;
    }

    /**
     * Plays the round until it is won or lost: turns the board until the first ball straight above
     * the cannon has the colour of the ball on the cannon (or of the next one, swapped in), then
     * fires. Other banners are closed on the way.
     */
    static void playToTheEnd() throws Exception {
        long end = System.currentTimeMillis() + 300000;
        int turns = 0;
        while (st()[6] != 2 && st()[6] != 3) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the round did not end");
            }
            if (banner() != null || pending() != -1) {
                if (banner() != null && pending() == -1 && st()[8] == 500 && st()[6] != 2 && st()[6] != 3) {
                    close(LEFT_SOFT);
                }
                Thread.sleep(30);
                continue;
            }
            int[][] aim = new int[1][];
            onEventThread(() -> aim[0] = ballAbove());
            int[] queue = (int[]) stage()[7];
            int next = st()[21];
            // A ball beside one of its colour pops with the shot; a lone one only after a while.
            boolean worth = aim[0][1] == 1 || turns > 40;
            if (aim[0][0] == -1 || !worth || !canFire()) {
                hold(ROTATE_LEFT, 60);
                turns++;
            } else if (aim[0][0] == queue[next]) {
                press(FIRE);
                turns = 0;
            } else if (aim[0][0] == queue[next + 1]) {
                press(UP);
                press(FIRE);
                turns = 0;
            } else {
                hold(ROTATE_LEFT, 60);
                turns++;
            }
        }
    }

    /**
     * The first chain ball a shot straight up from the cannon would meet: {colour, 1 when a
     * neighbour has the same colour}, or {-1, 0}.
     */
    static int[] ballAbove() {
        try {
            Object[] map = (Object[]) stage()[20];
            int x = Terrain.getCenterX(map) << 12;
            int y = Terrain.getCenterY(map) << 12;
            int[] ball = {-1, 0};
            int nearest = Integer.MIN_VALUE;
            for (Object[] chain : (Object[][]) stage()[1]) {
                int[] colours = (int[]) chain[6];
                int first = (Integer) call("firstVisible", chain);
                int count = ((int[]) chain[15])[6];
                for (int i = first; i < count; i++) {
                    int ballX = (Integer) call("rotatedX", chain, i);
                    int ballY = (Integer) call("rotatedY", chain, i);
                    int size = (Integer) call("ballSize", chain, i);
                    if (Math.abs(ballX - x) < size / 3 && ballY < y && ballY > nearest) {
                        nearest = ballY;
                        ball[0] = colours[i];
                        ball[1] = i > first && colours[i - 1] == colours[i]
                                || i + 1 < count && colours[i + 1] == colours[i] ? 1 : 0;
                    }
                }
            }
            return ball;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object call(String name, Object[] chain, int... index) throws Exception {
        Method method = index.length == 0 ? Terrain.class.getDeclaredMethod(name, Object[].class)
                : Terrain.class.getDeclaredMethod(name, Object[].class, int.class);
        method.setAccessible(true);
        return index.length == 0 ? method.invoke(null, (Object) chain) : method.invoke(null, chain, index[0]);
    }

    /** On the main menu, keys 1-1-2 (with setting 16 present) open every level and the text browser. */
    static void cheat() throws Exception {
        press('1');
        press('1');
        press('2');
    }

    /** The cheat, then waits for its text browser to close by itself. */
    static void openEveryLevel() throws Exception {
        cheat();
        waitFor("the text browser to close", () -> game()[12] == null);
    }

    static void press(int key) throws Exception {
        Engine canvas = canvas();
        onEventThread(() -> canvas.keyPressed(key));
        onEventThread(() -> canvas.keyReleased(key));
        Thread.sleep(120);
    }

    static void hold(int key, int ms) throws Exception {
        Engine canvas = canvas();
        onEventThread(() -> canvas.keyPressed(key));
        Thread.sleep(ms);
        onEventThread(() -> canvas.keyReleased(key));
        Thread.sleep(120);
    }

    static void onEventThread(Runnable r) throws Exception {
        Object done = new Object();
        synchronized (done) {
            Display.getDisplay(GameMidlet.instance).callSerially(() -> {
                r.run();
                synchronized (done) {
                    done.notify();
                }
            });
            done.wait(5000);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (node " + node() + ")");
            }
            Thread.sleep(30);
        }
    }

    static void waitNode(int node) throws Exception {
        waitFor("node " + node, () -> node() == node && transition() == 0);
    }

    /** True once the MIDlet has told the emulator that it is destroyed. */
    static boolean destroyed() {
        return org.microemu.MIDletBridge.getCurrentMIDlet() != GameMidlet.instance;
    }

    static Engine canvas() throws Exception {
        return (Engine) get(Engine.class, "canvas");
    }

    /** The script state that DCBubble drives. */
    static Object[] script() throws Exception {
        return (Object[]) field(DCBubble.class, "activeData").get(GameMidlet.instance);
    }

    static int node() throws Exception {
        Object[] script = script();
        return script == null || script[14] == null ? -1 : ((int[]) script[14])[0];
    }

    static int transition() throws Exception {
        return ((int[]) script()[14])[13] + ((int[]) script()[14])[1] + 1;
    }

    /** The main game state, and the round's state within it. */
    static Object[] game() throws Exception {
        return (Object[]) script()[16];
    }

    static Object[] stage() throws Exception {
        return (Object[]) game()[4];
    }

    static int[] st() throws Exception {
        return stage() == null ? null : (int[]) stage()[9];
    }

    static Object[] list() throws Exception {
        return (Object[]) script()[18];
    }

    static int selected() throws Exception {
        return MenuScreen.getSelected(list());
    }

    /** The text of item i of a menu, its wrapped lines joined by spaces; null for an empty slot. */
    static String text(Object[] menu, int i) {
        String[] lines = ((String[][]) menu[18])[i];
        if (lines == null) {
            return null;
        }
        StringBuffer text = new StringBuffer(lines[0]);
        for (int l = 1; l < lines.length; l++) {
            text.append(' ').append(lines[l]);
        }
        return text.toString();
    }

    static String item(int i) throws Exception {
        return text(list(), i);
    }

    static Object[] banner() throws Exception {
        return (Object[]) stage()[11];
    }

    static String bannerText() throws Exception {
        return banner() == null ? null : text(banner(), 0);
    }

    static int pending() throws Exception {
        return (Integer) get(Engine.class, "pendingBanner");
    }

    static int score() throws Exception {
        return (Integer) get(Engine.class, "score");
    }

    static Object get(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The first record of a record store, or null when it does not exist. */
    static byte[] record(String name) throws Exception {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                RecordStore store = RecordStore.openRecordStore(name, false);
                byte[] data = store.getRecord(1);
                store.closeRecordStore();
                return data;
            }
        }
        return null;
    }
}
