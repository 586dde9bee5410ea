/*
 * Runs a six-step loader one step per frame, then drives a loaded script through Engine. update
 * first arms the loader. It then runs one step per call: palettes and a player, fonts, two arrow
 * players, the game script, a soft-key table, and pending menu items. When every step has run, it
 * queues the script in nextData and calls reset(). paint draws a bar for 0–50 percent while
 * loading, then 50–100 percent from the script's load progress, and otherwise paints the script.
 * Key and state events are ignored while loading and go to the active script afterward.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCBubble extends GameMidlet {
    /**
     * Set once every load step has run; from then on update only drives the active script.
     */
    private boolean loadingDone;
    /**
     * True from the first update call until the last step finishes; paint, handleKey and
     * changeState all check it.
     */
    private boolean loading;
    private int stepCount;
    private int stepIndex;
    /**
     * Starts at 0, so the script's load progress is polled each frame; once it reads -1 polling
     * stops and paint switches from the bar to the script.
     */
    private int progressIndex;

    private Object[] normalFontData;
    private Object[] boldFontData;
    private Object[] menuData;
    private Object[] loadedScript;
    private Object[] activeData;
    /**
     * Script waiting to become active; the swap happens at the start of update, so a change takes
     * effect between frames.
     */
    private Object[] nextData;

    /**
     * Computed lazily by the first drawBar call, while barHeight is still 0.
     */
    private static int barY;
    private static int barHeight;

    public final void update(int delta) {
        if (loadingDone) {
            if (nextData != activeData) {
                activeData = nextData;
            }
            if (activeData != null) {
                Engine.updateScript(activeData, delta);
                if (progressIndex != -1) {
                    progressIndex = Engine.getLoadProgress(activeData);
                }
            }
            return;
        }
        // The first call only arms the loader and returns, so step 0 runs on the next frame while
        // paint already shows 0 percent.
        if (!loading) {
            stepCount = 6;
            stepIndex = 0;
            loading = true;
            return;
        }
        // reset() clears the averaged frame times gathered during loading. The swap to
        // loadedScript happens on the next update call.
        if (stepIndex >= stepCount) {
            loadingDone = true;
            loading = false;
            nextData = loadedScript;
            reset();
            return;
        }
        // Loading runs one step per frame so the progress bar can be drawn in between
        int step = stepIndex;
        if (step == 0) {
            MenuScreen.loadPalettes();
            Object[] starPlayer = new Object[4];
            MenuScreen.createPlayer(starPlayer, 65574);
            MenuScreen.initPages(starPlayer);
        } else {
            if (step == 1) {
                try {
                    Object[] normalData = new Object[3];
                    // If any initFont throws IOException, the rest of this block, including
                    // setFonts, is skipped and loading still moves on to step 2.
                    MenuScreen.initFont(normalData, Font.getFont(32, 0, 8), 16777215, -1);
                    normalFontData = normalData;
                    MenuScreen.initFont(new Object[3], Font.getFont(32, 0, 8), 16777215, -1);
                    Object[] boldThickData = new Object[3];
                    // Font style 1 is Font.STYLE_BOLD.
                    MenuScreen.initFont(boldThickData, Font.getFont(32, 1, 8), 16756513, 7033382);
                    boldFontData = boldThickData;
                    
                    Object[] boldThinData = new Object[3];
                    MenuScreen.initFont(boldThinData, Font.getFont(32, 1, 0), 16777215, 5340296);
                    menuData = boldThinData;
                    
                    MenuScreen.setFonts(menuData, normalFontData, boldFontData);
                } catch (IOException ex) {
                }
            } else if (step == 2) {
                Object[] upArrow = new Object[4];
                MenuScreen.createPlayer(upArrow, new int[] { 65559, 65561, 65560 });
                
                Object[] downArrow = new Object[4];
                MenuScreen.createPlayer(downArrow, new int[] { 65562, 65564, 65563 });
                MenuScreen.bindLists(upArrow, downArrow);
            } else if (step == 3) {
                Object[] script = new Object[19];
                Object[] game = new Object[14];
                // Uses menuData and boldFontData, so step 1 must have run first.
                Engine.initGame(game, menuData, boldFontData);
                Engine.loadScript(script, 65536, game);
                loadedScript = script;
            } else if (step == 4) {
                // Records are read until bytesRead reaches the table length; a trailing partial
                // record makes a read throw EOFException, an IOException caught below, which ends
                // the loop.
                byte[] tableData = Engine.loadResource(65623);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(tableData));
                int bytesRead = 0;
                int endOffset = tableData.length;
                try {
                    // Each record is 11 bytes: type, id, cached flag, image id, extra
                    while (bytesRead < endOffset) {
                        int type = in.read();
                        int id = in.readInt();
                        int cached = in.read();
                        int imageResId = in.readInt();
                        int extra = in.read();
                        // 1 + 4 + 1 + 4 + 1 bytes read above.
                        bytesRead += 11;
                        Image[] imgs = null;
                        // An image id of -1 means no image, and img stays null.
                        if (imageResId != -1) {
                            // When cached is 1, frames come from MenuScreen; otherwise a single
                            // image comes from Terrain. Only the first image is registered.
                            if (cached == 1) {
                                imgs = MenuScreen.loadFrames(imageResId);
                            } else {
                                Image[] arr = new Image[1];
                                Terrain.loadImage(arr, imageResId);
                                imgs = arr;
                            }
                        }
                        Image img = null;
                        if (imgs != null) {
                            img = imgs[0];
                        }
                        Engine.registerSoftKey(type, id, img, extra);
                    }
                } catch (IOException ex) {
                }
            } else if (step == 5) {
                // The bound is re-read on each pass.
                for (int i = 0; i < MenuScreen.getPendingCount(); i++) {
                    MenuScreen.loadNextPending();
                }
            }
        }
        // Steps 0 to 5 each advance the index; after the sixth, the stepIndex >= stepCount check
        // ends loading on the next call.
        stepIndex = stepIndex + 1;
    }

    public final void paint(Graphics g) {
        // Shares g through Engine's graphics state so drawBar and Engine drawing use the current
        // Graphics.
        Engine.getGraphicsState()[0] = g;
        if (loading) {
            // Maps steps onto the first half, e.g. stepIndex 3 of 6 gives 3 * 50 / 6 = 25.
            drawBar(stepIndex * 50 / stepCount);
        } else {
            if (activeData != null) {
                if (progressIndex != -1) {
                    // Halved progress fills the second half, e.g. progressIndex 40 gives 50 + 20 =
                    // 70.
                    drawBar(50 + (progressIndex >> 1));
                } else {
                    Engine.paintScript(activeData, g);
                }
            }
        }
    }

    public final void handleKey(int keyCode, int event) {
        // Key events are ignored while loading runs.
        if (loading) return;
        if (activeData != null) {
            Engine.handleKey(activeData, keyCode, event);
        }
    }

    public final void changeState(int state) {
        if (loading) return;
        if (activeData != null) {
            // Only state 1 cancels the script; GameMidlet sends it when resuming after a pause.
            if (state == 1) {
                Engine.cancelScript(activeData);
            }
        }
    }

    public final String[][] getTexts() {
        String[][] strings = new String[1][];
        String[] row = new String[1];
        row[0] = Engine.getString(46);
        strings[0] = row;
        return strings;
    }

    public final String formatValue(int value) {
        return String.valueOf(value);
    }

    /**
     * Clears a 128 by 128 area and draws a bar scaled to at most 60 pixels: 100 percent gives 60,
     * 50 gives 30.
     */
    private static void drawBar(int percentage) {
        Object[] context = Engine.getGraphicsState();
        int screenWidth = 128;
        int screenHeight = 128;
        ((Graphics) context[0]).setClip(0, 0, screenWidth, screenHeight);
        Engine.setColor(context, 896739);
        Engine.fillRect(context, 0, 0, screenWidth, screenHeight);
        if (barHeight == 0) {
            barHeight = 5;
            // Subtraction binds tighter than the shift: (128 - 5) >> 1 = 61.
            barY = screenHeight - barHeight >> 1;
        }
        int barWidth = percentage * 60 / 100;
        
        Engine.setColor(context, 0);
        Engine.outlineBox(context, 32, barY, 63, barHeight - 1);
        // Inset 2 pixels inside the outline; height 5 - 4 gives a 1 pixel fill.
        Engine.fillRect(context, 34, barY + 2, barWidth, barHeight - 4);
    }
}
