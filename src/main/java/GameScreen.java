/*
 * Drives every screen of the game for a menu framework: the engine calls update once per tick with
 * the current screen id, paintScreen or paintMenu to draw it, onKeyAction for input, and the
 * setup, layout, command and stop hooks while menus are built and left. Game, Stage, Ranking and
 * the static Promo fields hold most of the state, and this class routes ticks, paints and keys to
 * whichever of them owns the current screen id. Two records are persisted: a four-byte "settings"
 * record for language and sound, and a "gamedata" record for level progress, which loadGameData
 * reads back in exactly the order update writes it. Widgets and fonts are created in setupState
 * and released in onStop, so those two calls bracket any screen that draws them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameScreen -- handles drawing and logic for each game screen.
 */
public final class GameScreen {
    /**
     * Used only to switch the language on the host, both when saved settings are restored and when
     * a language command runs.
     */
    private DCBubble host;            // midlet reference
    /**
     * Receives ticks, paints and key events for screen 25, and its mode is stored as the last byte
     * of the game-data record.
     */
    private Game progress;         // game state
    /**
     * Created by setupState(4, 0) and played by screens 17, 34 and 35 until it finishes or a fire
     * key skips it.
     */
    private Animation titleWidget;        // title overlay
    /**
     * Created with menuWidget by setupState(4, 1); screen 18 draws it once menuWidget has
     * finished.
     */
    private Animation overlayWidget;      // in-game menu overlay
    /**
     * Played first on screen 18; while it is unfinished paintScreen draws it instead of
     * overlayWidget.
     */
    private Animation menuWidget;  // other menu widget
    /**
     * Set by a fire key on screens 17 and 18 to cut the intro short; screen 17 clears it again
     * when it returns -2.
     */
    private boolean keyConsumed;

    /**
     * Assigned at the end of setActiveMenu and read by the language, dial and command handlers, so
     * those act on the most recently activated menu.
     */
    private Menu menu;        // active menu
    /**
     * Refreshed from text 44 whenever the language changes, so the loading ring always shows its
     * label in the current language.
     */
    private String settingsLabel; // text shown under the loading ring
    /**
     * -1 means no language has been chosen, which makes hasFeature(36) true; it is persisted as
     * byte 0 of the settings record.
     */
    private int languageIndex = -1;           // selected language
    /**
     * Set by resetLayer so that the next update recomputes the background sound for the screen id
     * it receives.
     */
    private boolean pendingFirstKey;
    /**
     * Holds the sound id last started, or -1 for none; updateLayerState only starts a sound that
     * differs from it, so clearing it forces a restart.
     */
    private int lastLayer = -1; // currently playing sound id
    /**
     * Becomes true when a promo page opened a link (result 1); while set, sound changes into or
     * out of screen 21 are skipped.
     */
    private boolean needsRepaint;
    /**
     * Persisted as byte 3 of the settings record; together with hasExtraLinks it decides whether
     * item 1 or item 6 of menu 0 is listed.
     */
    private boolean soundEnabled;
    /**
     * Despite its name it holds the previous screen id, recorded by setActiveMenu and checked by
     * updateLayerState.
     */
    private int lastKey;
    /**
     * Read once from stage option 2; it gates hasFeature(37) and opening the stage in
     * setupState(3, 0).
     */
    private boolean canContinue;
    /**
     * Read once from ranking option 2; it gates hasFeature(39) and opening the ranking in
     * setupState(3, 1).
     */
    private boolean canRank;
    /**
     * True when the stage mode is 4 or the last stage update returned 4; getMenuText then swaps
     * item 0 of menu 3 to text 19.
     */
    private boolean isDemo = false;
    /**
     * True only while screen 25 is active; on every other screen each update flags
     * Platform.repaintNeeded.
     */
    private boolean menuActive;
    /**
     * Set by consumeNextKey; the next update then returns 0 at once, before any screen logic or
     * dialog timing runs.
     */
    private boolean skipNextKey;
    /**
     * Small monospace font used as the title fonts of menus 7 and 8; it stays null if the GameFont
     * constructor throws.
     */
    private GameFont labelFont;
    /**
     * The bold constructor font, used as the fallback when the red highlight font cannot be built.
     */
    private GameFont defaultFont;
    /**
     * Built in setupState(0, 0), nulled in onStop(0), and applied to item 1 of menu 0 in
     * addMenuItem.
     */
    private GameFont highlightFont; // text selected active states
    /**
     * The normal constructor font, used to draw the label under the loading ring.
     */
    private GameFont titleFont;
    /**
     * Prevents setupState(0, 0) from building the highlight font twice; keyToAction(0) also
     * returns 0 instead of 1 while it is set.
     */
    private boolean highlightLoaded;

    // code cheat feature --
    private static final int[] codeSequence = { '1', '1', '2' };
    /**
     * The first sequence is matched until code entry is enabled and the alternate one afterwards;
     * both are compared against the three most recent keypad characters.
     */
    private static final int[] codeSequenceAlt = { '9', '9', '7' };

    /**
     * Set once the first sequence matches and never cleared in this class; while set, game saving
     * is suppressed and the key handler browses texts.
     */
    private boolean inCodeEntry;
    /**
     * Shared counter: while matching it selects the ring slot for the next key, and in the browse
     * dialog it is the text index; closeDialog resets it to 0.
     */
    private int codeIndex;
    /**
     * Ring buffer of the last keys, sized to the sequence length and filled at codeIndex modulo
     * that length.
     */
    private int[] codeInput;
    // promo links configured
    private boolean hasExtraLinks;
    // code dialog
    private Menu dialog;
    /**
     * Milliseconds left before update closes the dialog: 2000 for the popup notice,
     * Integer.MAX_VALUE for the text browser so it only closes on '5'.
     */
    private int dialogTimeout;
    // high score feature
    private Ranking ranking;
    // -- game stage state
    private Stage stage;
    // screen id passed to the last update
    public static int lastKeyCode;
    // dial stuff
    private int inputMode;
    /**
     * Bit for the last dial key: 1 for '4', 2 for '6', 4 for '2', 8 for '8', 16 for fire;
     * paintDial turns it into an animation frame.
     */
    private int pendingDirection;
    /**
     * Reset to 100 on each dial key and reduced by the tick delta in update only while inputMode
     * is nonzero; paintDial clears the highlight once it drops below zero.
     */
    private int repeatTimer;
    /**
     * Created by setupState for ids -256, 5 and 0, drawn by paintDial and released by onStop.
     */
    private Animation progressDial;

    /**
     * Constructor -- initializes all screen state,
     * loads fonts and restores saved settings.
     */
    public GameScreen(DCBubble midlet, GameFont normalFont, GameFont boldFont) {
        // wiring
        host = midlet;
        // The normal font goes to the game and also serves as titleFont; the bold one becomes
        // defaultFont.
        progress = new Game(normalFont, boldFont);
        defaultFont = boldFont;
        titleFont = normalFont;
        // Setting 5 is the separator-delimited link list that onItemAction later parses into promo
        // links.
        hasExtraLinks = Engine.getSetting(5) != null;
        ranking = Engine.getRanking();
        canRank = ranking.hasOption(2);
        stage = Engine.getStage();
        isDemo = (stage.getMode() == 4);
        canContinue = stage.hasOption(2);
        // --
        try {
            // On IOException labelFont stays null, and menus 7 and 8 then receive a null title
            // font in layoutMenu.
            labelFont = new GameFont(
                    Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                    0,
                    -1);
        } catch (IOException ioe) {
        }
        // --
        Menu.setListener(this);
        // game data
        loadGameData();
        // -- state
        lastLayer = -1;
        // -- language checks
        if (Engine.getSetting(7) != null) {
            // Setting 7 adopts the engine's current language, and a single-language build picks 0;
            // otherwise the index stays -1 so the language menu is offered, and saved settings
            // below override all three.
            languageIndex = Engine.getLanguage();
        } else if (Engine.getLanguages().length == 1) {
            // single language
            languageIndex = 0;
        }
        // -- restore saved settings
        byte[] settingsData = Engine.loadRecord("settings");
        // Byte 0 is the language and byte 3 the sound flag; an out-of-range index, including a
        // negative byte, is reset to 0, so a stored 5 with three languages becomes 0.
        if (settingsData != null) {
            languageIndex = settingsData[0];
            if (languageIndex < 0 || languageIndex >= Engine.getLanguages().length) {
                languageIndex = 0;
            }
            host.setLanguage(languageIndex);
            // -- sounds
            soundEnabled = settingsData[3] == 1;
        }
        // -- labels
        settingsLabel = Engine.getText(44);
    }

    /** close and cleanup dialog */
    private void closeDialog() {
        // Resetting codeIndex also restarts ring matching at slot 0 for the next key sequence.
        if (dialog != null) {
            codeIndex = 0;
            dialog.close();
            dialog = null;
        }
    }

    /**
     * Shows the notice as a popup centred above the soft keys: with a soft-key height of 20, h is
     * 153 - 20 = 133 and y is (204 - 133) >> 1 = 35, since the shift binds after the subtraction.
     */
    private void showDialog() {
        int h = 153 - Engine.getSoftKeyHeight();
        int y = 204 - h >> 1;
        if (inCodeEntry && dialog != null) {
            // browse text entries by index
            codeIndex = (codeIndex < 0) ? 158 : codeIndex % 159;
            dialog.setItem(0, 1, "" + codeIndex + " / " + 159 + "\\n\\n"
                    + Engine.getText(codeIndex), null,
                    -1);
            // With this timeout the browser effectively never expires; only the '5' key in
            // onKeyAction closes it.
            dialogTimeout = Integer.MAX_VALUE;
            dialog.setBounds(0, 0, 176, 204);
            return;
        }
        dialogTimeout = 2000;
        dialog = new Menu();
        dialog.configure(1, 1, 3);
        dialog.setSoftKeys(1, 0);
        dialog.setStyle(4);
        // In code-entry mode the recursive call finds dialog non-null and takes the browse branch,
        // turning the new dialog into the full-screen text viewer.
        if (inCodeEntry) {
            showDialog();
            return;
        }
        dialog.setItem(0, 1, Engine.getText(20), null, -1);
        dialog.setBounds(22, y, 132, h);
    }

    /* prepare to recompute layer visibility */
    public final void resetLayer() {
        // Also clears lastLayer, so the next sound choice restarts playback even if the id is
        // unchanged.
        pendingFirstKey = true;
        lastLayer = -1;
    }

    /**
     * Returns -1 while the screen continues, 0 when the tick was skipped, and other values (-2,
     * -3, 7, 8, 9) that the caller uses to leave or switch screens.
     */
    public final int update(int id, int delta) {
        lastKeyCode = id;
        if (!menuActive) {
            Platform.repaintNeeded = true;
        }
        // skip if consumed
        if (skipNextKey) {
            skipNextKey = false;
            return 0;
        }
        // -- first update after a layer change
        if (pendingFirstKey) {
            pendingFirstKey = false;
            // On the first tick after a layer change, screen 25 returns 7 straight away, without
            // choosing a sound or running the game tick.
            if (id == 25) {
                return 7;
            }
            updateLayerState(id);
        }
        // The dial timer only runs while a dial-mode menu is active, so the highlight in paintDial
        // cannot expire outside that mode.
        if (inputMode != 0) {
            repeatTimer -= delta;
        }
        switch (id) {
            case 17:
            case 34:
            case 35:
                // -- title overlay
                if (!keyConsumed && !titleWidget.isFinished()) {
                    titleWidget.update(delta);
                    break;
                }
                keyConsumed = false;
                return -2;
            case 18:
                // A consumed key ends screen 18 at once; otherwise both widgets advance, and the
                // screen ends when the overlay has finished.
                if (keyConsumed) {
                    return -2;
                }
                menuWidget.update(delta);
                if (overlayWidget.isFinished()) {
                    return -2;
                }
                overlayWidget.update(delta);
                break;
            case 19:
                // Any nonzero ranking result leaves the scoring screen with -3.
                if (ranking.update(delta) != 0) {
                    return -3;
                }
                break;
            case 20:
            case 21: {
                // promo pages
                Platform.repaintNeeded = true;
                int exitCode = 0;
                Promo.time += delta;
                int result;
                // With no links the promo screen ends immediately with result 2.
                if (Promo.links.length == 0) {
                    result = 2;
                } else {
                    Menu page = null;
                    if (Promo.selected >= 0) {
                        page = Promo.pages[Promo.selected];
                    } else if (Promo.selected == -1) {
                        page = Promo.errorPage;
                    } else if (Promo.selected == -2) {
                        page = Promo.noLinkPage;
                    }
                    // The page is updated only once it is the current one; otherwise the else
                    // branch shows it first, so a page switch costs one tick.
                    if (Promo.current != null && Promo.current == page) {
                        int[] action;
                        if ((action = Promo.current.update(delta)) != null) {
                            // On the error or no-link page any action either returns to the last
                            // link page (-2) or leaves with 2 (-1).
                            if (Promo.shown < 0) {
                                if (Promo.shown == -2) {
                                    Promo.selected = Promo.lastPage;
                                } else {
                                    exitCode = 2;
                                }
                            } else if (action[1] == Promo.confirmAction) {
                                // Confirming a link: "nolink" shows the no-link page, a URL that
                                // opens exits with 1, and a failed open shows the error page.
                                if ((Promo.currentLink = Promo.links[Promo.shown]).equals("nolink")) {
                                    Promo.lastPage = Promo.shown;
                                    Promo.selected = -2;
                                } else if (Platform.openUrl(Promo.currentLink)) {
                                    exitCode = 1;
                                } else {
                                    Promo.selected = -1;
                                }
                            } else {
                                exitCode = 2;
                            }
                        }
                    } else {
                        Promo.shown = Promo.selected;
                        Promo.current = page;
                        page.show();
                    }
                    // Leaving clears every Promo static so the next visit rebuilds the pages in
                    // onItemAction.
                    if (exitCode != 0) {
                        Promo.shown = 0;
                        Promo.selected = 0;
                        Engine.freeResources();
                        Promo.current = null;
                        Promo.pages = null;
                        Promo.errorPage = null;
                        Promo.noLinkPage = null;
                        Promo.leftArrow = null;
                        Promo.rightArrow = null;
                    }
                    result = exitCode;
                }
                if (result != 0) {
                    // Result 1, an opened link, sets needsRepaint so the sound is not switched on
                    // the way out of screen 21.
                    needsRepaint = result == 1;
                    return -3;
                }
                break;
            }
            case 22:
            case 23:
            case 24:
            case 27:
            case 28: {
                int result = stage.update(delta);
                if (result != 0) {
                    // A stage result of 4 marks demo mode; screen 24 leaves with -3 and the other
                    // stage screens with -2.
                    isDemo = result == 4;
                    if (id == 24) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
            case 25: {
                // game state processing
                int result2 = progress.update(delta);
                // Record layout: a state byte and a score byte per level, the total score as an
                // int, the records, stars and flags arrays, then the mode byte; loadGameData must
                // read the same order, and the save is skipped in stage mode 4 or code entry.
                if (Game.saveNeeded) {
                    if (Engine.getStage().getMode() != 4 && !inCodeEntry) {
                        // save game state
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        try {
                            for (int i = 0; i < Menu.levelStates.length; i++) {
                                dos.write(Menu.levelStates[i]);
                                dos.write(Menu.levelScores[i]);
                            }
                            dos.writeInt(Game.getTotalScore());
                            dos.write(Game.getLevelRecords());
                            dos.write(Game.getLevelStars());
                            dos.write(Game.getLevelFlags());
                            dos.write((byte) progress.mode);
                            dos.close();
                            Engine.saveRecord("gamedata", baos.toByteArray());
                        } catch (IOException ioe) {
                        }
                    }
                    // Cleared even when the save was skipped, so a skipped save is not retried on
                    // the next tick.
                    Game.saveNeeded = false;
                }
                if (result2 == 1) {
                    return 7;
                }
                if (result2 == 2) {
                    return 9;
                }
                // Result 4 ends a game; only a game result of 1 is checked against the ranking.
                if (result2 == 4) {
                    // high score check
                    if (Game.getResult() == 1) {
                        int score = Game.getFinalScore();
                        int[] newScore = { score };
                        // Rows of table 0 are int arrays of one column, so the score is wrapped in
                        // a fresh one-element row to be inserted by reference.
                        Ranking.tableInfo[2] = 0;
                        int[] slot = Ranking.tableInfo;
                        int rank = 6;
                        int[] entry = new int[1];
                        for (int idx = 0; idx < newScore.length; idx++) {
                            entry[idx] = newScore[idx];
                        }
                        int position;
                        // The score must beat fifth place to enter; otherwise the position stored
                        // is -1.
                        if (entry[0] > Ranking.tables[0][4][0]) {
                            // insert loop (sorted, highest first)
                            for (int k = 4; k >= 0; k--) {
                                if (entry[0] > Ranking.tables[0][k][0]) {
                                    // Writing row k + 1 when k is 4 requires table 0 to hold a
                                    // sixth row that receives the displaced fifth entry.
                                    Ranking.tables[0][k + 1] = Ranking.tables[0][k];
                                    rank--;
                                    if (k == 0) {
                                        Ranking.tables[0][k] = entry;
                                        break;
                                    }
                                }
                                if (entry[0] <= Ranking.tables[0][k][0]) {
                                    Ranking.tables[0][k + 1] = entry;
                                    break;
                                }
                            }
                            Ranking.save();
                            position = rank;
                        } else {
                            // marker unranked
                            position = -1;
                        }
                        // slot aliases Ranking.tableInfo, so this stores the 1-based rank or -1 in
                        // tableInfo[4], which is read back on the next line.
                        slot[4] = position;
                        int rank2 = Ranking.tableInfo[4];
                        // Ranking option 1 hands control back with 8; otherwise the game goes to
                        // state 7 when ranked and state 5 when not.
                        if (ranking.hasOption(1)) {
                            return 8;
                        }
                        if (rank2 != -1) {
                            Game.setState(7);
                            break;
                        }
                        Game.setState(5);
                    }
                    break;
                }
                if (result2 == 3) {
                    return 9;
                }
                break;
            }
            case 26:
                if (ranking.update(delta) != 0) {
                    return -2;
                }
                break;
            default:
                break;
        }
        // -- dialog pulse
        if (dialogTimeout > 0) {
            dialogTimeout -= delta;
            if (dialog != null) {
                dialog.update(delta);
            }
            if (dialogTimeout <= 0) {
                closeDialog();
            }
        }
        return -1;
    }

    /* paint the given layer onto the graphics context */
    public final void paintScreen(int layerId, Graphics g) {
        Painter l = Engine.getPainter();
        l.setGraphics(g);
        switch (layerId) {
            case 17:
                l.setColor(0xffffff);
                l.fillRect(0, 0, 176, 204);
                // 88 and 102 are the centre of the 176 by 204 screen, the same anchor used for the
                // other widgets here.
                titleWidget.draw(88, 102);
                return;
            case 18: {
                // fillBackground ignores its size arguments and always fills the whole 176 by 204
                // screen.
                fillBackground(Engine.getPainter(), 176, 204);
                if (!menuWidget.isFinished()) {
                    menuWidget.draw(88, 102);
                    return;
                }
                overlayWidget.draw(88, 102);
                return;
            }
            case 19:
            case 26:
            case 29: {
                clearBackground();
                if (ranking.menu != null) {
                    ranking.menu.paintAt(g, 0, 0);
                }
                return;
            }
            case 20:
            case 21: {
                clearBackground();
                // Negative values of shown select the error page (-1) or the no-link page (-2),
                // drawn without arrows.
                if (Promo.shown < 0) {
                    if (Promo.shown == -1) {
                        Promo.errorPage.paintAt(g, 0, 0);
                    }
                    if (Promo.shown == -2) {
                        Promo.noLinkPage.paintAt(g, 0, 0);
                    }
                    return;
                }
                if (Promo.current != null) {
                    // -- scrolling text
                    int textX = 0;
                    // With several pages the text shifts right by the arrow width plus 5; the
                    // arrows bob outwards by (time / 120) % 5, so at time 720 the offset is 1,
                    // putting the left arrow at x 4 and the right one at 172.
                    if (Promo.pageCount > 1) {
                        textX = Promo.rightArrow.getWidth() + 5;
                    }
                    Promo.current.paintAt(g, textX, 0);
                    if (Promo.shown > -1 && Promo.pageCount > 1) {
                        int flowOffset = Promo.time / 120 % 5;
                        // Anchors 6 and 10 are the standard Graphics LEFT|VCENTER and
                        // RIGHT|VCENTER, pinning the arrows to the left and right screen edges.
                        g.drawImage(Promo.leftArrow, 5 - flowOffset, 102, 6);
                        g.drawImage(Promo.rightArrow, flowOffset + 171, 102, 10);
                    }
                }
                return;
            }
            case 22:
            case 23:
            case 24:
            case 27:
            case 28:
            case 34:
            case 35: {
                clearBackground();
                if (stage.active && stage.menu != null) {
                    stage.menu.paintAt(g, 0, 0);
                }
                return;
            }
            case 25:
                progress.paint(g);
                return;
            case 30:
            case 31:
            case 32:
            case 33:
                // Screens 30 to 33 are painted plain black.
                l.setColor(0x0);
                l.fillRect(0, 0, 176, 204);
                break;
            default:
                break;
        }
    }

    /**
     * Called on each screen change; any earlier dial press is cleared, and menu id 101 turns on
     * dial mode 5, in which only '4', '6' and fire register because up and down need mode 3 or 4.
     */
    public final void setActiveMenu(int previousLayer, int currentLayer, Menu activeMenu) {
        pendingDirection = 0;
        inputMode = 0;
        if (activeMenu != null && activeMenu.getId() == 101) {
            inputMode = 5;
        }
        switch (currentLayer) {
            case 0:
            case 35:
                // Returning to screens 0 or 35 selects item 6 when coming from screen 21,
                // otherwise the item remembered by command 6, which is then forgotten.
                submenuCursor = 0;
                menuActive = false;
                if (previousLayer == 21) {
                    activeMenu.select(6);
                    break;
                }
                if (consumedPreviousLayer != -1) {
                    activeMenu.select(consumedPreviousLayer);
                    consumedPreviousLayer = -1;
                }
                break;
            case 4:
            case 10:
                menuActive = false;
                break;
            case 15:
                // Screen 15 restores the submenu position recorded by commands 3 to 5.
                activeMenu.select(submenuCursor);
                break;
            case 25:
                menuActive = true;
                break;
            case 33:
                Platform.instance.exitRequested = true;
                break;
            default:
                break;
        }
        // Leaving screen 4 persists the settings record.
        if (previousLayer == 4) {
            saveSettings();
        }
        lastKey = previousLayer;
        // The sound is left alone only when coming back from screen 21 after a link was opened.
        if (!needsRepaint || previousLayer != 21) {
            updateLayerState(currentLayer);
        }
        this.menu = activeMenu;
    }

    public final void onKeyAction(int layerId, int keyCode, int type) {
        // Type 0 events are matched by keypad character and type 3 events by game action; fire is
        // '5' or game action 0.
        int rawKey = Engine.getKeyChar(keyCode);
        // fire: key '5' pressed or game action 0 reported
        boolean dialKey = type == 0 && rawKey == '5' || type == 3 && Engine.getGameAction(keyCode) == 0;
        if (type == 3) {
            Engine.getGameAction(keyCode);
        }
        // dial stuff: mapping keypad to dial directions
        if (inputMode != 0 && menu != null) {
            if (type == 0 && rawKey == '2') {
                if (inputMode == 3 || inputMode == 4) {
                    pendingDirection = 4;
                    repeatTimer = 100;
                }
            } else if (type == 0 && rawKey == '8') {
                if (inputMode == 3 || inputMode == 4) {
                    pendingDirection = 8;
                    repeatTimer = 100;
                }
            } else if (type == 0 && rawKey == '4') {
                pendingDirection = 1;
                repeatTimer = 100;
            } else if (type == 0 && rawKey == '6') {
                pendingDirection = 2;
                repeatTimer = 100;
            } else if (dialKey) {
                pendingDirection = 16;
                repeatTimer = 100;
            }
        }
        switch (layerId) {
            case 0:
                // The code dialog sees every key first; code matching below also requires setting
                // 16 and a type 0 event.
                if (dialog != null) {
                    dialog.keyEvent(keyCode, type);
                }
                if (type == 0 && Engine.getSetting(16) != null) {
                    // While the browser is open, '4' and '6' step through texts, '5' closes it,
                    // and other keys are ignored without touching the ring.
                    if (inCodeEntry && dialog != null) {
                        if (rawKey == '4') {
                            codeIndex--;
                            showDialog();
                            return;
                        }
                        if (rawKey == '6') {
                            codeIndex++;
                            showDialog();
                            return;
                        }
                        if (rawKey == '5') {
                            closeDialog();
                        }
                        return;
                    }
                    if (codeInput == null) {
                        codeInput = new int[codeSequence.length];
                    }
                    // The new key goes into slot codeIndex % 3, and the loop reads the slots after
                    // it, oldest to newest: after 1, 1, 2 at indices 0, 1, 2 the check reads slots
                    // 0, 1, 2 and matches.
                    codeInput[codeIndex % codeSequence.length] = rawKey;
                    boolean mismatch = false;
                    for (int i = 0; i < codeSequence.length && !mismatch; i++) {
                        int check = codeInput[(codeIndex + i + 1)
                                % codeSequence.length];
                        boolean wrongSeq = !inCodeEntry
                                && check != codeSequence[i];
                        boolean wrongAlt = inCodeEntry
                                && check != codeSequenceAlt[i];
                        if (wrongSeq || wrongAlt) {
                            mismatch = true;
                        }
                    }
                    // A first match enables the cheat and shows the notice before setting
                    // inCodeEntry, so the popup appears; a later match of the alternate sequence
                    // after the notice closed opens the browser instead.
                    if (!mismatch) {
                        progress.enableCheat();
                        Menu.applyCheat();
                        showDialog();
                        inCodeEntry = true;
                    }
                    codeIndex++;
                }
                break;
            case 8:
                // '2' and '8' on the language list apply the locale in column 1 of the selected
                // language row.
                if (type == 0 && (rawKey == '2' || rawKey == '8')) {
                    int selected = menu.getSelected();
                    Engine.setLocale(Engine.getLanguages()[selected][1]);
                    return;
                }
                break;
            case 17:
            case 18:
                // Fire on the intro screens only marks the key consumed; update ends the screen on
                // its next tick.
                if (dialKey) {
                    keyConsumed = true;
                    return;
                }
                break;
            case 19:
            case 26:
            case 29:
                if (ranking.menu != null) {
                    ranking.menu.keyEvent(keyCode, type);
                }
                return;
            case 20:
            case 21:
                if (Promo.current != null) {
                    // Outside the error and no-link pages, '4' and '6' move the page index with
                    // wrap-around: with three pages, '4' on page 0 selects page 2; the switch
                    // takes effect on the next update.
                    if (Promo.pages != null) {
                        int selected = 0;
                        if (type == 0) {
                            selected = Engine.getKeyChar(keyCode);
                        }
                        if (Promo.shown >= 0) {
                            if (selected == '4') {
                                if (--Promo.selected < 0) {
                                    Promo.selected = Promo.pages.length - 1;
                                }
                            } else if (selected == '6' && ++Promo.selected > Promo.pages.length - 1) {
                                Promo.selected = 0;
                            }
                        }
                    }
                    Promo.current.keyEvent(keyCode, type);
                }
                return;
            case 22:
            case 23:
            case 24:
            case 27:
            case 28:
                // Stage menus take keys only while the stage is active and not locked.
                if (stage.active && !stage.locked) {
                    if (stage.menu != null) {
                        stage.menu.keyEvent(keyCode, type);
                    }
                }
                return;
            case 25:
            case 30:
            case 31:
            case 32:
                progress.keyEvent(keyCode, type);
                return;
            default:
                break;
        }
    }

    /**
     * Feature answers are fixed except 36 (no language chosen yet), 37, 39 and 41, which come from
     * settings read at construction or from the stage.
     */
    public final boolean hasFeature(int featureId) {
        switch (featureId) {
            case 36:
                return languageIndex == -1;
            case 37:
                return canContinue;
            case 38:
                return true;
            case 39:
                return canRank;
            case 41:
                return stage.hasOption(5);
            case 42:
            case 43:
                return false;
            case 44:
                return true;
            case 45:
            case 46:
            case 47:
                return false;
            default:
                return false;
        }
    }

    /* render menu widget to the given canvas */
    public final void paintMenu(int layerId, Graphics g, Menu activeMenu) {
        // Popup menu types 4 and 5 get a white backdrop; all other menus draw over the blue
        // background.
        if (isMenuVisible(activeMenu)) {
            Painter l = Engine.getPainter();
            l.setColor(0xffffff);
            l.fillRect(0, 0, 176, 204);
        } else {
            clearBackground();
        }
        activeMenu.paint(g);
        if (layerId == 0 && dialog != null) {
            dialog.paint(g);
        }
    }

    private static void fillBackground(Painter l, int w, int h) {
        l.setColor(0x0daee3);
        l.fillRect(0, 0, 176, 204);
    }

    private void clearBackground() {
        fillBackground(Engine.getPainter(), 176, 204);
    }

    // cursor position within the active submenu
    private int submenuCursor;
    // resume position after returning from a submenu
    private int consumedPreviousLayer = -1;

    /*
     * perform action obtained from menu selection.
     */
    public final void handleCommand(int command) {
        // Commands 3 to 5 only record a submenu position for prepareGame and setActiveMenu; they
        // change nothing else.
        switch (command) {
            case 2:
                soundEnabled = true;
                break;
            // track submenu cursor positions for resume
            case 3:
                submenuCursor = 0;
                return;
            case 4:
                submenuCursor = 1;
                return;
            case 5:
                submenuCursor = 2;
                return;
            case 6:
                // Remembers which item was chosen so setActiveMenu can reselect it after the game
                // is suspended.
                consumedPreviousLayer = menu.getSelected();
                progress.suspend();
                return;
            case 10:
                progress.resume();
                return;
            case 11:
            case 16: {
                // Command 16 reads the toggle of item 0 and command 11 that of item 1; lastLayer
                // is cleared so the next layer change restarts the music at the new level.
                int itemIndex = command == 16 ? 0 : 1;
                setMusicState(menu.getItemValue(itemIndex) != 0);
                Engine.playSound(65548, 1);
                lastLayer = -1;
                saveSettings();
                return;
            }
            case 12:
            case 13:
            case 14:
            case 17:
            case 18:
            case 19:
            case 21:
                // These commands wipe all progress, rankings and the saved game record.
                resetGameData();
                return;
            case 20:
                // Command 20 only applies and saves a language that differs from the current one,
                // while command 24 always applies it.
                languageIndex = menu.getSelected();
                if (languageIndex != Engine.getLanguage()) {
                    host.setLanguage(languageIndex);
                    settingsLabel = Engine.getText(44);
                    saveSettings();
                    return;
                }
                break;
            case 22:
                setMusicState(true);
                return;
            case 23:
                setMusicState(false);
                return;
            case 24:
                languageIndex = menu.getSelected();
                host.setLanguage(languageIndex);
                settingsLabel = Engine.getText(44);
                saveSettings();
                return;
            default:
                break;
        }
    }

    /**
     * Display label resolution. Lets the demo rewrite its label and
     * supplies stage texts. Returns the resolved string.
     */
    public final String getMenuText(int menuId, int labelArg, int itemId) {
        // Menu 0 item 0 shows the stage status and item 3 shows text 40 directly, bypassing
        // labelArg and the checks below.
        if (menuId == 3) {
            if (itemId == 0 && isDemo) {
                labelArg = 19;
            }
        } else if (menuId == 0) {
            if (itemId == 0) {
                return stage.getStatusText();
            }
            if (itemId == 3) {
                return Engine.getText(40);
            }
        }
        // empty labels are treated as missing
        String str;
        // A non-null empty text becomes null; a null text passes through unchanged.
        if ((str = Engine.getText(labelArg)) != null
                && str.length() == 0) {
            return null;
        }
        // heading types start on a new line
        if (menuId == 1) {
            switch (itemId) {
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

    /**
     * Menu setup callback, run in phases while a menu is built.
     */
    public final void layoutMenu(int menuId, Menu activeMenu, int phase) {
        // Phase 0 does nothing, phase 1 gives menus 7 and 8 the label font as title fonts, and
        // phase 2 sets a toggle from the layout mode.
        if (phase != 0) {
            if (phase == 1) {
                switch (menuId) {
                    case 7:
                        activeMenu.setTitle(null, labelFont, labelFont);
                        break;
                    case 8:
                        activeMenu.setTitle(null, labelFont, labelFont);
                        return;
                    default:
                        break;
                }
                return;
            }
            if (phase == 2) {
                // Any nonzero layout mode collapses to 1, so the toggle state is always 0 or 1.
                int loadValue = Engine.getLayoutMode();
                int layoutMode;
                if (loadValue == 0) {
                    layoutMode = 0;
                } else {
                    layoutMode = 1;
                }
                switch (menuId) {
                    case 4:
                        activeMenu.setItemState(0, layoutMode);
                        break;
                    case 10:
                        activeMenu.setItemState(1, layoutMode);
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Item 9 is selectable only when more than one language exists; all other ids are always
     * selectable.
     */
    public static boolean allowsSelect(int id) {
        switch (id) {
            case 9:
                if (Engine.getLanguages().length == 1) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * True when either argument equals 1.
     */
    public static boolean isActive(int w, int h) {
        if (h != 1 && w != 1) {
            return false;
        }
        return true;
    }

    /**
     * Key value 0 maps to 0 once the highlight font is loaded and to 1 before; unlisted values map
     * to 0.
     */
    public final int keyToAction(int keyVal) {
        switch (keyVal) {
            case -256:
                return 1;
            case 0:
                if (highlightLoaded) {
                    return 0;
                }
                return 1;
            case 2:
                return 10;
            case 3:
                return 3;
            case 4:
                return 20;
            case 5:
                return 0;
            default:
                return 0;
        }
    }

    /*
     * init a screen type, prepare resources
     */
    public final void setupState(int id, int fallback) {
        // Screen setup: -256 and 5 create the dial, 0 loads the highlight font once, 2 loads the
        // game, 3 opens stage or ranking, and 4 creates the intro widgets.
        switch (id) {
            case -256:
            case 5:
                progressDial = new Animation(-1);
                return;
            case 0: {
                // The bold font is the fallback, so highlightFont is never null after this block
                // even if the red font throws.
                if (fallback == 0 && !highlightLoaded) {
                    highlightFont = defaultFont;
                    try {
                        Font fnt = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                        highlightFont = new GameFont(fnt, 0xff0000, 0);
                    } catch (IOException e) {
                    }
                    progressDial = new Animation(-1);
                    highlightLoaded = true;
                }
                return;
            }
            case 2: {
                progress.load(fallback);
                break;
            }
            case 3: {
                // Fallback 0 opens the stage only when continuing is allowed, and fallback 1 opens
                // the ranking only when ranking is allowed.
                if (fallback == 0 && canContinue) {
                    stage.open();
                }
                if (fallback == 1) {
                    if (canRank) {
                        ranking.open();
                        return;
                    }
                    break;
                }
                if (fallback == 2) {
                    return;
                }
                break;
            }
            case 4: {
                if (fallback == 0) {
                    titleWidget = new Animation(327682);
                    return;
                }
                if (fallback == 1) {
                    menuWidget = new Animation(327685);
                    overlayWidget = new Animation(327684);
                    return;
                }
                if (fallback == 2) {
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /*
     * release resources associated with an active screen type.
     */
    public final void onStop(int id) {
        // Mirrors setupState; onStop(4) releases titleWidget unconditionally, so setupState(4, 0)
        // must have run first.
        switch (id) {
            case -256:
                progressDial.release();
                return;
            case 0: {
                highlightFont = null;
                progressDial.release();
                highlightLoaded = false;
                return;
            }
            case 2: {
                progress.unload();
                break;
            }
            case 4: {
                titleWidget.release();
                titleWidget = null;
                if (overlayWidget != null) {
                    overlayWidget.release();
                    overlayWidget = null;
                }
                if (menuWidget != null) {
                    menuWidget.release();
                    menuWidget = null;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /*
     * Animation frame duration hint.
     */
    public static int getAnimDelay(int layer) {
        // Screens 19, 20, 21, 24 and 32 ask for 100 ms frames; all others return 0.
        switch (layer) {
            case 19:
            case 20:
            case 21:
            case 24:
            case 32:
                return 100;
            default:
                return 0;
        }
    }

    /*
     * pause/resume hook
     */
    public final void setPaused(boolean state) {
        // Pausing stops sound and clears lastLayer so the next layer update restarts it; unpausing
        // asks the platform to resume.
        if (state) {
            Engine.stopSound();
            lastLayer = -1;
            return;
        }
        Platform.instance.resume();
    }

    /*
     * postprocess an action command for certain callbacks.
     */
    public final void onItemAction(int id, int action) {
        switch (id) {
            // scoring screen
            case 19:
                // Menu.loading is held true only while the ranking opens.
                if (action == 1) {
                    ranking.hasOption(0);
                    Menu.loading = true;
                    ranking.open();
                    Menu.loading = false;
                    return;
                }
                break;
            case 20:
            case 21:
                if (action == 1) {
                    Menu.loading = true;
                    // The resource begins with a category count byte followed by four ints per
                    // category, stored transposed so layout[d] holds value d for every category;
                    // an IOException leaves the rest at 0.
                    byte[] data = Engine.loadResource(262146);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    try {
                        byte cats = dis.readByte();
                        Promo.layout = new int[4][cats];
                        for (int i = 0; i < cats; i++) {
                            for (int d = 0; d < 4; d++) {
                                Promo.layout[d][i] = dis.readInt();
                            }
                        }
                        dis.close();
                        bais.close();
                    } catch (IOException ioe) {
                    }
                    Engine.loadPage(34, 141, null, 0);
                    // link parsing, entries separated by "!.!"
                    String linkList;
                    String[] links;
                    // The first pass counts entries: "a!.!b!.!c" gives 3, a trailing separator as
                    // in "a!.!" still gives 1, and an empty string gives 0.
                    if ((linkList = Engine.getSetting(5)) != null) {
                        int count = 0;
                        int next;
                        for (int i = 0; i < linkList.length(); i = next + "!.!".length()) {
                            count++;
                            if ((next = linkList.indexOf("!.!", i)) == -1) {
                                break;
                            }
                        }
                        String[] parsed = new String[count];
                        int pos = 0;
                        String lang = Engine.getText(142);
                        for (int i = 0; i < count; i++) {
                            int end;
                            // Each segment runs up to the next separator or the end; an empty
                            // segment, such as the one between two adjacent separators, becomes
                            // "nolink".
                            if ((end = linkList.indexOf("!.!", pos)) == -1) {
                                end = linkList.length();
                            }
                            if (pos < end) {
                                String link = linkList.substring(pos, end);
                                // "none" becomes a null link and "nolink" is kept; any other link
                                // has whichever of the aid, clk, car and lng query parameters are
                                // missing appended.
                                if ("none".equals(link)) {
                                    parsed[i] = null;
                                } else if ("nolink".equals(link)) {
                                    parsed[i] = "nolink";
                                } else {
                                    if (link.indexOf("aid=") == -1) {
                                        link = link + "&aid=YOUR_APP_ID";
                                    }
                                    if (link.indexOf("clk=") == -1) {
                                        link = link + "&clk=0";
                                    }
                                    if (link.indexOf("car=") == -1) {
                                        link = link + "&car=" + Engine.getSetting(2);
                                    }
                                    // This test looks for "lng" without "=", so any link
                                    // containing those three letters is left unchanged.
                                    if (link.indexOf("lng") == -1) {
                                        link = link + "&lng=" + lang;
                                    }
                                    parsed[i] = link;
                                }
                            } else {
                                parsed[i] = "nolink";
                            }
                            String custom;
                            // A non-empty app property for index i replaces that entry after
                            // trimming, and becomes null when it is "none" or equals setting 25.
                            if ((custom = Engine.getAppProperty("DCHOC-GMG-" + i)) != null
                                    && !custom.equals("")) {
                                custom = custom.trim();
                                if (custom.equals("none")
                                        || custom.equals(Engine.getSetting(25))) {
                                    custom = null;
                                }
                                parsed[i] = custom;
                            }
                            pos = end + "!.!".length();
                        }
                        links = parsed;
                    } else {
                        // Without setting 5 there is a single "none" entry.
                        links = new String[] { "none" };
                    }
                    Promo.init(
                            Promo.layout[1],
                            Promo.layout[3],
                            Promo.layout[0],
                            Promo.layout[2],
                            links,
                            34, 5);
                    Menu.loading = false;
                    return;
                }
                // Action 2 on the promo screens only saves the settings record.
                if (action == 2) {
                    saveSettings();
                    return;
                }
                break;
            case 24:
                if (action == 1) {
                    // The stage opens with Menu.loading raised for the duration of the call.
                    stage.hasOption(4);
                    Menu.loading = true;
                    stage.open();
                    Menu.loading = false;
                }
                break;
            default:
                break;
        }
    }

    public final void prepareGame(int state) {
        switch (state) {
            case 15:
                // Level 10 is chosen when the last level's state byte is 0; otherwise the current
                // level is kept, and the submenu position from commands 3 to 5 is passed to start.
                Menu.setLevel(Menu.levelStates[Menu.levelStates.length - 1] == 0 ? 10 : Menu.getLevel());
                progress.prepare();
                progress.start(submenuCursor, Menu.getLevel());
                break;
            case 16:
                progress.startLevel(Menu.getLevel());
                return;
            default:
                break;
        }
    }

    /**
     * A sound level of 3 when enabled and 0 when disabled.
     */
    private static void setMusicState(boolean enabled) {
        int level;
        if (enabled) {
            level = 3;
        } else {
            level = 0;
        }
        Engine.setSoundLevel(level);
    }

    /* picks the background sound for the given layer */
    private void updateLayerState(int layer) {
        // Screens in the list below are silent; screen 25 picks one of two tracks by
        // Game.musicVariant and every other screen shares one default sound, so moving between two
        // such screens keeps it playing.
        if (needsRepaint && (layer == 21 || lastKey == 21)) {
            return;
        }
        int sound;
        if (layer != 7 && layer != 17 && layer != 10 && layer != 11 && layer != 6 && layer != 4 && layer != 9
                && layer != 21 && layer != 12 && layer != 22 && layer != 27 && layer != 28 && layer != 23
                && layer != 24) {
            if (layer == 25) {
                sound = Game.musicVariant == 0 ? 131072 : 196608;
            } else {
                sound = 65547;
            }
        } else {
            sound = -1;
        }
        if (sound == -1) {
            Engine.stopSound();
        } else if (sound != lastLayer) {
            Engine.playSound(sound, -1);
        }
        lastLayer = sound;
    }

    /**
     * Bytes 1 and 2 are always written as 0; a language index of -1 is stored as byte -1 and reset
     * to 0 on the next load.
     */
    private void saveSettings() {
        byte[] data = new byte[4];
        data[0] = (byte) languageIndex;
        data[3] = soundEnabled ? (byte) 1 : (byte) 0;
        Engine.saveRecord("settings", data);
    }

    /**
     * Clears tableInfo[0] tables of five rows and tableInfo[1] columns, saves the ranking, resets
     * all totals, and removes the saved game by saving a null record.
     */
    private void resetGameData() {
        for (int i = 0; i < Menu.levelStates.length; i++) {
            Menu.levelStates[i] = 0;
            Menu.levelScores[i] = 0;
        }
        for (int table = 0; table < Ranking.tableInfo[0]; table++) {
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < Ranking.tableInfo[1]; col++) {
                    Ranking.tables[table][row][col] = 0;
                }
            }
        }
        Ranking.save();
        Menu.setTotal(0);
        Menu.setProgress(0);
        Game.setTotalScore(0);
        progress.reset();
        progress.startLevel(0);
        Menu.setLevel(0);
        progress.mode = 0;
        Engine.saveRecord("gamedata", (byte[]) null);
    }

    private void loadGameData() {
        byte[] data;
        // Reads fields in the order update writes them; a record too short for the int throws and
        // triggers a full reset, while single-byte reads past the end return -1 instead of
        // throwing.
        if ((data = Engine.loadRecord("gamedata")) != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < Menu.levelStates.length; i++) {
                    Menu.levelStates[i] = (byte) dis.read();
                    Menu.levelScores[i] = (byte) dis.read();
                }
                Game.setTotalScore(dis.readInt());
                dis.read(Game.getLevelRecords());
                dis.read(Game.getLevelStars());
                dis.read(Game.getLevelFlags());
                progress.mode = dis.read();
                return;
            } catch (Exception e) {
                // corrupt save data
                resetGameData();
                return;
            }
        }
        // With no record only the level states and progress are cleared; level scores keep their
        // current values.
        for (int i = 0; i < Menu.levelStates.length; i++) {
            Menu.levelStates[i] = 0;
        }
        Menu.setProgress(0);
    }

    /**
     * Only the next update is skipped; the flag clears itself there.
     */
    public final void consumeNextKey() {
        skipNextKey = true;
    }

    /**
     * Menu types 4 and 5 are treated as popups, which get a white backdrop and are centred by
     * layoutMenuBounds.
     */
    private static boolean isMenuVisible(Menu activeMenu) {
        if (activeMenu.getType() != 4 && activeMenu.getType() != 5) {
            return false;
        }
        return true;
    }

    /**
     * Unlisted menus and items are visible; in menu 0, items 1 and 6 are alternatives chosen by
     * soundEnabled when extra links exist, and items 0 and 3 appear only when their text exists.
     */
    private boolean isItemVisible(int menuId, int itemId) {
        switch (menuId) {
            case 0:
                if (itemId == 7) {
                    return false;
                }
                if (itemId == 1) {
                    if (hasExtraLinks && !soundEnabled) {
                        return true;
                    }
                    return false;
                }
                if (itemId == 6) {
                    if (hasExtraLinks && soundEnabled) {
                        return true;
                    }
                    return false;
                }
                if (itemId == 3) {
                    if (Engine.getText(40) != null) {
                        return true;
                    }
                    return false;
                }
                if (itemId == 0) {
                    if (stage.getStatusText() != null) {
                        return true;
                    }
                    return false;
                }
                if (itemId == 10) {
                    return false;
                }
                if (itemId == 4) {
                    return false;
                }
                break;
            case 4:
                if (itemId == 0) {
                    return true;
                }
                if (itemId == 1) {
                    return false;
                }
                if (itemId == 2) {
                    return false;
                }
                if (itemId == 4) {
                    if (Engine.getLanguages().length > 1) {
                        return true;
                    }
                    return false;
                }
                if (itemId == 3) {
                    return false;
                }
                break;
            case 10:
                if (itemId == 1) {
                    return true;
                }
                if (itemId == 2) {
                    return false;
                }
                if (itemId == 3) {
                    return false;
                }
                if (itemId == 4) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Menus 8 and 9 ignore the given count and build one item per language from column 0 of the
     * language table.
     */
    public final void createMenu(int menuId, Menu activeMenu, int first, int count, int style) {
        if (menuId != 8 && menuId != 9) {
            activeMenu.configure(first, count, style);
        } else {
            // language selection lists
            String[][] languages = Engine.getLanguages();
            activeMenu.configure(first, languages.length, style);
            int align = menuId == 8 ? 24 : 20;
            for (int i = 0; i < languages.length; i++) {
                activeMenu.setItem(i, 0, languages[i][0], null, align);
            }
        }
    }

    public static void setMenuTitle(Menu activeMenu, String text, Image image, int align) {
        // When an image is given the header text is dropped, so the image takes precedence.
        activeMenu.setHeader(image == null ? text : null, image, align);
    }

    public static void setMenuOption(Menu activeMenu, int left, int right) {
        activeMenu.setSoftKeys(left, right);
    }

    public final void addMenuItem(int menuId, Menu activeMenu, int itemId, int column, String text, Image[] images,
            int align) {
        // Item 1 of menu 0 gets six frame timings and the highlight font, which is null unless
        // setupState(0, 0) ran before.
        if (isItemVisible(menuId, itemId)) {
            activeMenu.setItem(itemId, column, text, images, align);
            if (menuId == 0) {
                if (itemId == 1) {
                    activeMenu.setItemTimings(itemId, new int[] { 300, 300, 300, 300, 1000, 300 });
                    activeMenu.setItemFont(itemId, highlightFont);
                }
            }
        }
    }

    public final void addChoiceItem(int menuId, Menu activeMenu, int itemId, String text, Image[] images,
            String[] choices, Image[] choiceImages, int align) {
        if (isItemVisible(menuId, itemId)) {
            activeMenu.setChoiceItem(itemId, text, images, choices, choiceImages, align);
        }
    }

    public static void setMenuStyle(Menu activeMenu, int style) {
        activeMenu.setStyle(style);
    }

    /* popup menus are centered above the soft key bar */
    public final void layoutMenuBounds(Menu activeMenu) {
        // Popups take their preferred size and are centred above the soft keys: width 120, height
        // 100 and soft-key height 20 give x = (176 - 120) >> 1 = 28 and y = (184 - 100) >> 1 = 42.
        int width = 176;
        int height = 204;
        int x = 0;
        int y = 0;
        if (isMenuVisible(activeMenu)) {
            int available = 204 - Engine.getSoftKeyHeight();
            width = activeMenu.getPreferredWidth(176);
            height = activeMenu.getPreferredHeight(width, available);
            x = 176 - width >> 1;
            y = available - height >> 1;
        }
        activeMenu.setBounds(x, y, width, height);
    }

    /**
     * Screens 7, 8, 17 and 18 report that they need no background; all others do.
     */
    public static boolean needsBackground(int layerId) {
        switch (layerId) {
            case 7:
            case 8:
            case 17:
            case 18:
                return false;
            default:
                return true;
        }
    }

    // Paints a full-screen loading ring for the given percentage
    public final void paintProgressRing(int percent) {
        Painter graphics = Engine.getPainter();
        graphics.setColor(0x0daee3);
        graphics.fillRect(0, 0, 176, 204);
        graphics.setColor(0xffffff);
        // Draws ten dots, one every 36 degrees, on a radius of 176 / 5 = 35, with filled dots 8
        // pixels wide and unfilled ones 4.
        int radius = Math.min(176, 204) / 5;
        // Degrees covered by the percentage: at 50 the limit is 180, so the dots at 0, 36, 72, 108
        // and 144 are drawn full size and the remaining five are drawn small.
        int visibleMax = percent * 360 / 100;
        int maxH = Integer.MIN_VALUE;
        for (int i = 0; i < 360; i += 36) {
            // The angle becomes a fraction of a full turn in 16 bits, so 90 degrees gives 16384,
            // and each product with the radius is shifted right by 15 to return to pixels.
            int d = (i << 16) / 360;
            int x = FixedMath.cos(d) * radius >> 15;
            int y = FixedMath.sin(d) * radius >> 15;
            int dim = radius >> 2;
            int dot = dim >> 1;
            if (visibleMax > i) {
                graphics.fillOval(x + 88 - dot, y + 102 - dot, dim, dim);
            } else {
                graphics.fillOval(x + 88 - (dot >> 1), y + 102 - (dot >> 1), dot, dot);
            }
            // Tracks the lowest dot centre so the label can be placed beneath the ring.
            maxH = maxH < y + 102 ? y + 102 : maxH;
        }
        // Anchor 17 is the standard TOP|HCENTER, centring the label horizontally half a font
        // height below the lowest dot.
        titleFont.drawString(graphics.getGraphics(), settingsLabel, 88, maxH + (titleFont.getHeight() >> 1), 17);
    }

    /**
     * Renders the dial (virtual d-pad) at the bottom of the screen,
     * highlighting the last pressed direction until its timer runs out.
     */
    public final void paintDial(Graphics userGraphics, int pulseDelay) {
        // Frames 2 to 5 highlight the four directions, 1 fire and 0 idle; the dial is anchored at
        // the bottom centre (88, 204).
        Animation dialWidget = progressDial;
        if (pendingDirection != 0) {
            switch (pendingDirection) {
                case 1:
                    dialWidget.setFrame(2);
                    break;
                case 2:
                    dialWidget.setFrame(3);
                    break;
                case 4:
                    dialWidget.setFrame(4);
                    break;
                case 8:
                    dialWidget.setFrame(5);
                    break;
                case 16:
                    dialWidget.setFrame(1);
                    break;
                default:
                    break;
            }
            // The highlight is cleared only after the frame is set, so it is still drawn on the
            // pass that sees the timer below zero, about 100 ms of update ticks after the key.
            if (repeatTimer < 0) {
                pendingDirection = 0;
            }
        } else {
            dialWidget.setFrame(0);
        }
        Engine.getPainter();
        dialWidget.paint(userGraphics, 88, 204);
    }
}
