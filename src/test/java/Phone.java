import java.lang.reflect.Field;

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

    /** On the level picker, moves to level and starts its round. */
    static void pickLevel(int level) throws Exception {
        waitNode(16);
        for (int i = 0; i < 10 && MenuScreen.getCurrentLevel() != level; i++) {
            press(MenuScreen.getCurrentLevel() < level ? ROTATE_RIGHT : ROTATE_LEFT);
        }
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

    /** Closes banners with their left soft key until the script leaves the round for node. */
    static void closeUntil(int node) throws Exception {
        waitFor("node " + node, () -> {
            if (node() == 26 && banner() != null && pending() == -1 && st()[8] == 500) {
                press(LEFT_SOFT);
            }
            return node() == node && transition() == 0;
        });
    }

    /** On the main menu, keys 1-1-2 (with setting 16 present) open every level and the text browser. */
    static void cheat() throws Exception {
        press('1');
        press('1');
        press('2');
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
        return (Integer) get(Engine.class, "pendingValue");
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
