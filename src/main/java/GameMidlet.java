/*
 * Base MIDlet that runs the game loop as a callSerially task: each run call does one frame and
 * requeues itself while neither paused nor suspended. The first run resets timing, loads engine
 * resources and sends changeState(2). Later runs pass a smoothed frame time to update, then
 * repaint. pauseApp, startApp and destroyApp set flags and send state codes: 0 on pause, 1 on
 * resume, 3 on exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {
    static GameMidlet instance;
    /**
     * Ring buffer of the last 8 raw frame durations; accumulated holds the sum of their values
     * capped at 500.
     */
    private int[] frameTimes;
    private int frameIndex;
    private long lastTime;
    private int accumulated;
    private boolean loaded;
    private boolean initialized;
    private boolean resumePending;
    protected boolean paused;
    private boolean suspended;
    private boolean exiting;

    protected GameMidlet() {
        instance = this;
        Engine.setMidlet(this);
    }

    public void run() {
        try {
            if (!loaded) {
                frameTimes = new int[8];
                reset();
                Engine.initResources();
                changeState(2);
                loaded = true;
            }

            // Set by startApp after a pause; notifies the subclass with state 1 and repaints
            // before the frame runs.
            if (resumePending) {
                changeState(1);
                Engine.clearKeys(1);
                suspended = false;
                resumePending = false;
                Engine.repaintNow();
            }

            if (!suspended && !paused) {
                long now;
                int diff = (int) ((now = System.currentTimeMillis()) - lastTime);
                lastTime = now;

                // Rolling sum over the last 8 frame durations, each capped at 500 ms
                accumulated -= Math.min(frameTimes[frameIndex], 500);
                accumulated += Math.min(diff, 500);

                frameTimes[frameIndex] = diff;
                // Parses as (frameIndex + 1) & 7, wrapping 7 back to 0.
                frameIndex = frameIndex + 1 & 7;

                // Divides by 8 even right after reset, so early deltas are small: one 40 ms frame
                // gives 40 >> 3 = 5, eight give 320 >> 3 = 40.
                int frameTime = accumulated >> 3;

                Engine.flushInput();
                update(frameTime);
                Engine.clearKeys(2);
                Engine.repaintNow();
                Engine.flashLights();
            }

            Thread.sleep(20);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Pausing or suspending ends the chain until startApp queues run again.
            if (!paused && !suspended) {
                Display.getDisplay(this).callSerially(this);
            }
        }

        // After destroyApp(false) sets paused without exiting, the queued run stops sound, sends
        // state 3 and ends the MIDlet itself.
        if (paused && !exiting) {
            Engine.clearEffect();
            Engine.clearMusic();
            changeState(3);
            notifyDestroyed();
        }
    }

    public abstract void paint(Graphics g);

    public abstract void update(int delta);

    public abstract void handleKey(int keyCode, int event);

    public abstract void changeState(int state);

    public abstract String[][] getTexts();

    public abstract String formatValue(int value);

    protected void destroyApp(boolean unconditional) {
        Engine.clearEffect();
        Engine.clearMusic();
        exiting = unconditional;
        paused = true;
        if (unconditional) {
            changeState(3);
        }
    }

    protected void pauseApp() {
        // The guard keeps a repeated pause from sending state 0 twice.
        if (!suspended) {
            Engine.stopMusic();
            Engine.clearEffect();
            changeState(0);
            Engine.clearKeys(0);
            suspended = true;
        }
    }

    protected void startApp() {
        if (initialized && suspended) {
            // Restarting the clock keeps the paused gap out of the first measured frame.
            lastTime = System.currentTimeMillis();
            resumePending = true;
            if (suspended) {
                Display.getDisplay(this).callSerially(this);
            }
        } else if (!initialized) {
            // First start: shows the canvas and queues the first run.
            Engine.showCanvas(true);
            Display.getDisplay(this).callSerially(this);
            initialized = true;
        }
    }

    /**
     * Called on first load and by DCBubble after loading; zeroes the history so the average starts
     * again from this moment.
     */
    public final void reset() {
        lastTime = System.currentTimeMillis();
        frameIndex = 0;
        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 0;
        }
        accumulated = 0;
    }
}
