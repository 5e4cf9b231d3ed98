/*
 * Runs every screen of the game as a state machine driven by tick(): the key pressed since the
 * last frame is taken once, the current screen's handler advances, then draw() passes the counters
 * and images to the MenuCallback. Each screen keeps its counters in a 20-int row of states, which
 * go() replaces with zeros and then seeds. Control flows from the timed intro screens through the
 * music choice, frame-by-frame loading, the menu, the save slots and the world map into a level. A
 * level's result is scored and written back before the map or menu returns. Settings, records and
 * the two slots live in records 1 to 4 of one record store; the constructor loads them, and a
 * menu, level or record entry saves them when it commits a change.
 */
package game.core.logic;

import app.resource.DataTables;
import app.resource.GameConstants;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All game logic. tick() runs once a frame on the canvas thread: it reads the key noted since the
 * last frame, advances the current screen, then draws it through the callback.
 */
public class GameEngine implements GameConstants {

    // The screens, as the STATE_ constants name them.
    static final int NOTICE = STATE_NOTICE;
    static final int LOGOS = STATE_LOGOS;
    static final int TITLE = STATE_TITLE;
    static final int MUSIC = STATE_MUSIC;
    static final int LOAD_MENU = STATE_LOAD_MENU;
    static final int MENU = STATE_MENU;
    static final int EXIT = STATE_EXIT;
    static final int LOAD_SLOTS = STATE_LOAD_SLOTS;
    static final int SLOTS = STATE_SLOTS;
    static final int MAP = STATE_BEGIN;
    static final int LOAD_LEVEL = STATE_LOAD_LEVEL;
    static final int LEVEL_START = STATE_STAGE_INFO;
    static final int PLAY = STATE_PLAY;
    static final int CLEARED = STATE_CLEARED;
    static final int FAILED = STATE_FAILED;

    /**
     * Soft-key codes as the screens compare them; the left one opens or confirms, the right one
     * backs out or pauses.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    /**
     * The name entry stores each letter as an index 0..25 into this string.
     */
    static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * The one record store that holds the settings, the records and both slots.
     */
    static final String STORE = "data";

    final MenuCallback cb;
    int screen = NOTICE;
    /**
     * One 20-int counter row per screen id; go() swaps in a new row, so no counter survives
     * leaving a screen and entering it again through go().
     */
    final int[][] states = new int[31][20];
    int[] st = states[NOTICE];
    /**
     * keyHit is consumed by the next tick; keyHeld lasts until that same key is released, which
     * lets walking repeat while a key stays down.
     */
    int keyHit;
    int keyHeld;
    /**
     * Counts every tick on every screen; most animation frames are derived from it.
     */
    int frame;

    // {volume, difficulty, -, -, language, key layout}
    byte[] settings = {3, 0, 0, 0, 0, 0};
    boolean musicOn;
    Player player;
    /**
     * The five best totals, best first, each row {three letter indices, total as four big-endian
     * bytes}.
     */
    byte[][] records;
    byte slot;
    // per slot: {levels cleared, crystals}, the crystal found in each crystal level, item rows,
    // and {lives, score as four bytes}
    byte[][][] slotData = new byte[2][][];
    /**
     * slotInfo and slotItems hold references to rows of slotData for the draw calls, so useSlot
     * must run again whenever slotData[i] itself is replaced.
     */
    byte[][] slotInfo = new byte[2][];
    byte[][][] slotItems = new byte[2][][];

    /**
     * menuPath[0] is the open menu screen: 0 for the top list, or the id taken from
     * DataTables.menuItems. cursor[0] is the top-list item and cursor[1] the item or page on the
     * open screen.
     */
    byte[] menuPath = new byte[2];
    byte[] cursor = new byte[3];
    /**
     * 0 for the main menu, 1 for the pause menu; selects the row of DataTables.menuItems and of
     * its limits.
     */
    byte menuMode;

    Image cwa;
    Image[] logos;
    Image[] menuImgs;
    Image[] ui;
    Image[][] digits;
    Image[] items;
    Image advert;
    Image[] hero;
    Image[] strip;
    Image[] nodes;
    String[] help;
    String[] about;
    String[] begin;

    // item frames: bomb, fire, remote and life icons and the crystal (each animated on the help
    // pages), flames, the face, and last the crystal's animation
    final byte[][] itemFrames = {{0, 14}, {1, 15}, {2, 16}, {3, 17}, {4, 11, 12, 13}, {5, 6, 7, 8}, {9}, {10},
        {4, 11, 12, 13}};
    /**
     * Current frame index into each itemFrames row, advanced in menuKeys.
     */
    byte[] helpFrames = new byte[itemFrames.length];
    // hero frames [facing][anim][cycle]: 0 stand, 1 walk, 3 spray, 6 the death arc, the others
    // unused; facing 3 is facing 2 flipped
    final byte[][][] heroAnim = new byte[4][][];
    final short[][] noOffset = {{0, 0, 0, 0}};

    // the story strip: scroll offsets per row, and rows of {images, flags, x offsets, baseline}
    final short[][] stripScroll = new short[6][2];
    final short[][] stripRows = {{0, 1, 0, 80}, {1, 1, 0, 30}, {2, 1, 0, 48}, {1, 1, 16, 60},
            {2, 1, 8, 72}, {1, 2, 1, 1, 0, 16, 80}};
    // the world map: 9 x 15 cells and one spare row and column, the hero's cell and the camera
    final byte[][] map = new byte[16][10];
    /**
     * mapHero[1] is the hero's {column, row} on the map.
     */
    final byte[][] mapHero = new byte[2][2];
    final short[][] camera = new short[1][8];
    final byte[] markers = new byte[5];

    public GameEngine(MenuCallback cb) {
        this.cb = cb;
        // Facing f uses hero frames from f * 4, and facing 3 reuses those of facing 2. For f = 1:
        // stand is 4, walk is 4, 5, 4, 6 and spray is frame 17; every facing uses frame 32 for the
        // death arc.
        for (int f = 0; f < 4; f++) {
            int b = (f == 3 ? 2 : f) * 4;
            heroAnim[f] = new byte[][]{{(byte) b}, {(byte) b, (byte) (b + 1), (byte) b, (byte) (b + 2)},
                {(byte) b}, {(byte) (16 + f), (byte) (16 + f), (byte) (16 + f), (byte) (16 + f)},
                {(byte) b}, {(byte) b}, {32}};
        }
        // Record 1 holds the settings as a one-row matrix; if it is absent, the defaults above
        // stay.
        byte[][] saved = load(1);
        if (saved != null) {
            settings = saved[0];
        }
        records = load(2);
        if (records == null) {
            // Five empty rows of seven bytes, with all-zero names and totals.
            records = new byte[5][7];
        }
        for (int i = 0; i < 2; i++) {
            slotData[i] = load(3 + i);
            if (slotData[i] == null) {
                slotData[i] = newSlot();
            }
            useSlot(i);
        }
        // These two sheets load here because the intro screens draw them before any loading screen
        // has run.
        cwa = image("cwa", 1, new int[]{118, 38})[0];
        logos = image("logos", 3, new int[]{120, 40, 120, 30, 120, 60});
    }

    public void onKeyPressed(int keyCode) {
        // A press sets both fields: the hit lasts one tick, the hold lasts until release.
        keyHit = keyCode;
        keyHeld = keyCode;
    }

    public void onKeyReleased(int keyCode) {
        // Releasing a key other than the last one pressed leaves keyHeld alone, so pressing a
        // second direction before letting go of the first keeps the newer one.
        if (keyHeld == keyCode) {
            keyHeld = 0;
        }
    }

    public void onHide() {
        // Hiding during live play opens the pause menu, whose overlay stops tickPlay from moving
        // the level; with an overlay already up, nothing changes. Music stops in every case.
        if (screen == PLAY && overlay == 0) {
            openPause();
        }
        stopMusic();
    }

    public void onShow() {
        // playMusic returns without creating a player when music is off or the volume is 0.
        playMusic();
    }

    public void tick() {
        // The press is read and cleared before handling, so each press acts on a single frame.
        int key = keyHit;
        keyHit = 0;
        frame++;
        st = states[screen];
        switch (screen) {
            case NOTICE:
                // The intro screens count frames: the notice lasts 31 ticks, the logos 29 and the
                // title 69 before the next screen opens.
                if (++st[0] > 30) {
                    go(LOGOS);
                }
                break;
            case LOGOS:
                if (++st[0] > 28) {
                    go(TITLE);
                }
                break;
            case TITLE:
                if (++st[0] > 68) {
                    go(MUSIC);
                }
                break;
            case MUSIC:
                // The left soft key turns music on and the right one turns it off; both continue
                // to the menu loading.
                if (key == SOFT_LEFT || key == SOFT_RIGHT) {
                    musicOn = key == SOFT_LEFT;
                    playMusic();
                    go(LOAD_MENU);
                }
                break;
            case LOAD_MENU:
            case LOAD_SLOTS:
            case LOAD_LEVEL:
                // One resource part loads per frame, numbered by st[0]; once st[10] parts are done
                // (go sets 8, 4 or 10), the next screen opens.
                loadPart(screen, st[0]);
                if (++st[0] == st[10]) {
                    go(screen == LOAD_MENU ? MENU : screen == LOAD_SLOTS ? SLOTS : LEVEL_START);
                }
                break;
            case MENU:
                tickMenu(key);
                break;
            case EXIT:
                // Keys are ignored until the exit splash has counted 69 frames; after that, the
                // right soft key quits.
                if (st[0] < st[10]) {
                    st[0]++;
                } else if (key == SOFT_RIGHT) {
                    stopMusic();
                    cb.requestExit();
                }
                break;
            case SLOTS:
                tickSlots(key);
                break;
            case MAP:
                tickMap(key);
                // st[6] is 1 while the story strip or the hero is moving, so the four-frame walk
                // cycle in st[7] runs only then.
                st[7] = st[6] == 1 ? frame % 4 : 0;
                break;
            case LEVEL_START:
                if (key == SOFT_LEFT) {
                    startPlay();
                }
                break;
            case PLAY:
                tickPlay(key);
                break;
            case CLEARED:
            case FAILED:
                tickAfter(key);
                break;
        }
        draw();
    }

    /**
     * Switches to screen s with its state cleared and set up as the screen begins.
     */
    void go(int s) {
        // Every counter of the new screen starts at 0 unless set below; st[10] is the length of a
        // loading or splash sequence.
        screen = s;
        st = states[s] = new int[20];
        switch (s) {
            case LOAD_MENU:
                st[10] = 8;
                break;
            case LOAD_SLOTS:
                st[10] = 4;
                break;
            case LOAD_LEVEL:
                st[10] = 10;
                break;
            case MENU:
                menuPath[0] = 0;
                cursor[0] = 0;
                menuMode = 0;
                break;
            case EXIT:
                st[10] = 69;
                break;
            case SLOTS:
                // The slot screen's cursor st[5] starts on the slot used last.
                st[5] = slot;
                st[8] = 3;
                break;
        }
    }

    void draw() {
        // Every draw call is preceded by the current screen's counters.
        cb.setState(st);
        switch (screen) {
            case NOTICE:
                cb.drawNotice();
                break;
            case LOGOS:
                cb.drawRevealedPair(logos);
                break;
            case TITLE:
                cb.drawTitle(new Image[]{cwa});
                break;
            case MUSIC:
                cb.drawMusicOption(settings);
                break;
            case LOAD_MENU:
                cb.drawMenuLoading(null);
                break;
            case LOAD_SLOTS:
                cb.drawSlotsLoading(null);
                break;
            case LOAD_LEVEL:
                cb.drawLevelLoading(null);
                break;
            case MENU:
                cb.drawPanel(menuImgs, menuPath, cursor, settings, ui, new String[][]{help}, about, records,
                        digits, LETTERS, advert, items, helpFrames, itemFrames);
                break;
            case EXIT:
                cb.drawSplash(advert, settings, ui, new Image[]{cwa});
                break;
            case SLOTS:
                cb.drawStatusScreen(settings, ui, slotInfo, items, itemFrames, hero, heroAnim, noOffset,
                        slotItems);
                break;
            case MAP:
                cb.drawGameFrame(ui, 32, stripScroll, stripRows, strip, begin, nodes, map, mapHero, camera,
                        hero, heroAnim, items, itemFrames, markers, settings, slot, slotInfo);
                break;
            case LEVEL_START:
                cb.drawLevelStart(gameStatus, stageInf, ui, settings, level);
                break;
            case PLAY:
                drawPlay();
                break;
            case CLEARED:
                cb.drawLevelCleared(scores, ui, settings, items, records, digits, hero, heroAnim, LETTERS, 32,
                        stripScroll, stripRows, strip, win, noOffset);
                break;
            case FAILED:
                cb.drawGameOver(scores, ui, settings, items, records, digits, hero, LETTERS, hero, fallPath);
                break;
        }
    }

    // ---- keys ----

    static boolean up(int key) {
        // Arrow codes -1..-4 or the phone keys 2, 8, 4 and 6 are the four directions; confirm
        // takes key 5, code -5 or the left soft key.
        return key == -1 || key == '2';
    }

    static boolean down(int key) {
        return key == -2 || key == '8';
    }

    static boolean left(int key) {
        return key == -3 || key == '4';
    }

    static boolean right(int key) {
        return key == -4 || key == '6';
    }

    static boolean confirm(int key) {
        return key == '5' || key == -5 || key == SOFT_LEFT;
    }

    // ---- resources ----

    /**
     * Cuts n images from the one-colour sheet /name.png; image i is wh[2i] x wh[2i + 1], the last
     * size repeating.
     */
    Image[] image(String name, int n, int[] wh) {
        // Every image is cut from the top-left corner of the sheet, so each image is a region of
        // the same picture. For ui, 36 sizes give each of the 18 images its own size; items reuses
        // 16 x 16 for all 18.
        Image[] imgs = new Image[n];
        try {
            Image sheet = Image.createImage("/" + name + ".png");
            for (int i = 0; i < n; i++) {
                int j = DataTables.min(2 * i, wh.length - 2);
                imgs[i] = Image.createImage(sheet, 0, 0, wh[j], wh[j + 1], 0);
            }
        } catch (IOException e) {
            // If the sheet cannot be read, the array comes back filled with null rather than
            // failing the caller.
            e.printStackTrace();
        }
        return imgs;
    }

    /**
     * One part a frame of a loading screen.
     */
    void loadPart(int s, int part) {
        // Each part is one frame's work, which spreads the loading over the loading screen's
        // frames; a part number with no case loads nothing.
        if (s == LOAD_MENU) {
            switch (part) {
                case 0:
                    menuImgs = image("menu", 6, new int[]{200, 60, 240, 20, 150, 40, 150, 40, 80, 20});
                    break;
                case 1:
                    ui = image("ui", 18, new int[]{32, 32, 32, 32, 140, 30, 140, 30, 10, 10, 24, 24, 10, 10,
                        5, 11, 12, 8, 40, 16, 40, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 4, 4, 4, 4, 16});
                    break;
                case 2:
                    Image[] set = image("digits", 11, new int[]{10, 14});
                    // Both digit rows refer to the same eleven images.
                    digits = new Image[][]{set, set};
                    break;
                case 3:
                    items = image("items", 18, new int[]{16, 16});
                    break;
                case 4:
                    advert = image("advert", 1, new int[]{160, 100})[0];
                    break;
                case 5:
                    help = DataTables.loadStrings("0help0");
                    break;
                case 6:
                    about = DataTables.loadStrings("0about");
                    break;
                case 7:
                    hero = image("hero", 36, new int[]{20, 26});
                    break;
            }
        } else if (s == LOAD_SLOTS) {
            switch (part) {
                case 0:
                    strip = image("strip", 3, new int[]{32, 48, 32, 32, 32, 16});
                    break;
                case 1:
                    nodes = image("nodes", 5, new int[]{12, 12});
                    break;
                case 2:
                    begin = DataTables.loadStrings("0begin");
                    break;
                case 3:
                    stageInf = DataTables.loadStrings("0stageInf");
                    break;
            }
        } else {
            loadLevelPart(part);
        }
    }

    // ---- record store: 1 settings, 2 records, 3 and 4 the slots ----

    static byte[][] load(int id) {
        // Returns the record as a byte matrix, or null when it is empty or any step throws.
        // Opening through open() makes ids 1 to 4 exist from the very first run.
        try {
            RecordStore rs = open();
            byte[] data = rs.getRecord(id);
            rs.closeRecordStore();
            if (data != null && data.length > 0) {
                return DataTables.readByteMatrix(data, null, new int[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    static void save(int id, byte[][] rows) {
        try {
            RecordStore rs = open();
            // The packed matrix replaces the whole record; a failure is only printed.
            byte[] data = DataTables.packByteMatrix(rows);
            rs.setRecord(id, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static RecordStore open() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(STORE, true);
        // RMS record ids start at 1, so adding empty records until there are four makes ids 1 to 4
        // valid for getRecord and setRecord; load treats an empty record as absent.
        while (rs.getNumRecords() < 4) {
            rs.addRecord(null, 0, 0);
        }
        return rs;
    }

    void saveSettings() {
        save(1, new byte[][]{settings});
    }

    // ---- music ----

    void playMusic() {
        // Any running player is closed first, so calling this again, as the volume option does,
        // restarts the tune at the new level.
        stopMusic();
        if (!musicOn || settings[0] == 0) {
            return;
        }
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
            player.realize();
            // -1 loops the tune without end.
            player.setLoopCount(-1);
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                // Volume goes in steps of 20 on VolumeControl's 0..100 scale: setting 3 gives
                // level 60.
                volume.setLevel(settings[0] * 20);
            }
            player.start();
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void stopMusic() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    // ---- main menu and its screens; the pause menu shares them in mode 1 ----

    void tickMenu(int key) {
        // st[5] sequences the menu's entry. At 0, st[0] slides up to 14; at 1, st[4] counts to 8;
        // only at 2 are keys read, so presses during the entry are ignored.
        if (st[5] == 0) {
            if (++st[0] > 14) {
                st[0] = 14;
                st[5] = 1;
            }
            return;
        }
        if (st[5] == 1) {
            if (++st[4] > 7) {
                st[5] = 2;
            }
            return;
        }
        if (menuKeys(key)) {
            // Of the top items that open no screen, item 0 goes to the slots and item 7 to the
            // exit splash; others do nothing in the main menu.
            int item = cursor[0];
            if (item == 0) {
                go(LOAD_SLOTS);
            } else if (item == 7) {
                go(EXIT);
            }
        }
    }

    /**
     * Steps the items and pages of the menu screens. Returns true when an item of the top list was
     * confirmed that opens no screen of its own.
     */
    boolean menuKeys(int key) {
        // st[1] cycles 0..3 every frame, and st[11] counts down a page turn started by page().
        st[1] = frame % 4;
        if (st[11] > 0) {
            st[11]--;
        }
        // Each help icon advances one frame every two ticks: the bomb icon alternates between 0
        // and 14, and the crystal runs 4, 11, 12, 13.
        for (int i = 0; i < helpFrames.length; i++) {
            helpFrames[i] = (byte) (frame / 2 % itemFrames[i].length);
        }
        // An entry of -1 is skipped, an entry above 0 is the menu screen it opens, and 0 or below
        // is an action.
        byte[] shown = DataTables.menuItems[menuMode][menuPath[0]];
        switch (menuPath[0]) {
            case 0:
                if (up(key) || left(key) || down(key) || right(key)) {
                    // Stepping back adds length - 1 modulo length, so the cursor wraps both ways:
                    // with 8 entries, up from 0 reaches 7. The loop goes on past -1 entries.
                    int step = up(key) || left(key) ? shown.length - 1 : 1;
                    do {
                        cursor[0] = (byte) ((cursor[0] + step) % shown.length);
                    } while (shown[cursor[0]] == -1);
                } else if (confirm(key)) {
                    // An entry above 0 opens that screen with its page and cursor reset; any other
                    // entry returns true, and the caller decides what it does.
                    if (shown[cursor[0]] > 0) {
                        menuPath[0] = shown[cursor[0]];
                        menuPath[1] = 0;
                        cursor[1] = 0;
                        return false;
                    }
                    return true;
                }
                return false;
            case 1:
                // The page count rounds up: 10 help lines at 4 a page give (10 + 3) / 4 = 3 pages.
                page(key, (help.length + DataTables.helpPageLines[0][0] - 1) / DataTables.helpPageLines[0][0]);
                break;
            case 2:
                byte[] options = DataTables.menuItems[menuMode][2];
                if (up(key) || down(key)) {
                    do {
                        cursor[1] = (byte) ((cursor[1] + (up(key) ? options.length - 1 : 1)) % options.length);
                    } while (options[cursor[1]] == -1);
                } else if (left(key) || right(key)) {
                    // cursor[1] indexes both the option list and settings, so option i edits
                    // settings[i]. Values outside 0..limit are refused, and a change to option 0,
                    // the volume, restarts the music.
                    int value = settings[cursor[1]] + (left(key) ? -1 : 1);
                    if (value >= 0 && value <= DataTables.menuItemLimits[menuMode][2][cursor[1]]) {
                        settings[cursor[1]] = (byte) value;
                        if (cursor[1] == 0) {
                            playMusic();
                        }
                    }
                }
                break;
            case 5:
                page(key, (about.length + DataTables.aboutPageLines[0][0] - 1) / DataTables.aboutPageLines[0][0]);
                break;
        }
        // On the top list the case above has already returned, so the right soft key here only
        // leaves a menu screen; leaving the options saves them to record 1.
        if (key == SOFT_RIGHT) {
            if (menuPath[0] == 2) {
                saveSettings();
            }
            menuPath[0] = 0;
        }
        return false;
    }

    void page(int key, int pages) {
        // Up or left turns back, down or right turns forward. A turn outside 0..pages - 1 does
        // nothing, and an accepted one starts the four-frame countdown in st[11].
        int next = cursor[1] + (up(key) || left(key) ? -1 : down(key) || right(key) ? 1 : 0);
        if (next != cursor[1] && next >= 0 && next < pages) {
            cursor[1] = (byte) next;
            st[11] = 4;
        }
    }

    // ---- save slots ----

    static byte[][] newSlot() {
        // The rows are {levels cleared, crystals}, ten crystal flags, the bomb and fire rows as
        // {-, count, maximum 5}, and {lives 3, total 0 in four bytes}.
        return new byte[][]{{0, 0}, new byte[10], {0, 0, 5}, {0, 0, 5}, {3, 0, 0, 0, 0}};
    }

    void useSlot(int i) {
        // The views share the slot's arrays, so edits to rows 0, 2 and 3 show through until
        // slotData[i] is replaced.
        slotInfo[i] = slotData[i][0];
        slotItems[i] = new byte[][]{slotData[i][2], slotData[i][3]};
    }

    void saveSlot(int i) {
        // useSlot runs first so the views follow a slot array that newSlot or endLevel has just
        // replaced.
        useSlot(i);
        save(3 + i, slotData[i]);
    }

    void tickSlots(int key) {
        // st[4] runs through the crystal's four frames, one every two ticks.
        st[1] = frame % 4;
        st[4] = frame / 2 % itemFrames[itemFrames.length - 1].length;
        // st[2] = 1 is the choice box of a slot with progress: st[0] slides it in over three
        // frames and st[3] picks a row. Row 0 continues the slot, row 1 wipes and saves it, and
        // row 2 only closes the box.
        if (st[2] == 1) {
            if (st[0] < 3) {
                st[0]++;
            }
            if (up(key) || down(key)) {
                // Adding 2 modulo 3 steps back: up from row 0 reaches row 2.
                st[3] = (st[3] + (up(key) ? 2 : 1)) % 3;
            } else if (confirm(key)) {
                st[2] = 0;
                if (st[3] == 0) {
                    startGame(false);
                } else if (st[3] == 1) {
                    slotData[slot] = newSlot();
                    saveSlot(slot);
                }
            } else if (key == SOFT_RIGHT) {
                st[2] = 0;
            }
        } else if (up(key) || down(key)) {
            // Up or down flips between the two slots, keeping slot equal to the cursor st[5].
            st[5] = 1 - st[5];
            slot = (byte) st[5];
        } else if (confirm(key)) {
            // A slot with no level cleared starts at once; otherwise the choice box opens on its
            // first row.
            if (slotInfo[slot][0] == 0) {
                startGame(true);
            } else {
                st[2] = 1;
                st[0] = 0;
                st[3] = 0;
            }
        } else if (key == SOFT_RIGHT) {
            backToMenu();
        }
    }

    void backToMenu() {
        // The play overlays are cleared and the menu opens at st[5] = 2, past its entry animation.
        stopPlay();
        go(MENU);
        st[5] = 2;
    }

    void startGame(boolean fresh) {
        // A fresh game replaces the slot in memory only. Continuing opens the map at phase 8,
        // which skips the story strip.
        if (fresh) {
            slotData[slot] = newSlot();
            useSlot(slot);
            cb.onNewGame();
        } else {
            cb.onContinue();
        }
        openMap(fresh ? 0 : 8);
    }

    // ---- world map ----

    /**
     * Lays the 40 levels out as a snake, one world of five a row, and stands the hero on the
     * highest open level.
     */
    void openMap(int from) {
        go(MAP);
        // st[0] is the map phase: from 0 the story strip plays first, and from 8 the map comes
        // straight in. st[1] = 3 faces the hero right.
        st[0] = from;
        st[1] = 3;
        int cleared = slotInfo[slot][0];
        for (int r = 0; r < map.length; r++) {
            for (int c = 0; c < map[r].length; c++) {
                // -128 marks an empty cell; abs turns it into 128, above every value the hero may
                // walk onto.
                map[r][c] = -128;
            }
        }
        for (int n = 1; n <= 40; n++) {
            // Level n sits in row 2w on even columns 0..8, running left to right in even worlds
            // and back in odd ones. For n = 7: w = 1, k = 1, column 2 * (4 - 1) = 6, row 2.
            int w = (n - 1) / 5;
            int k = (n - 1) % 5;
            int col = 2 * (w % 2 == 0 ? k : 4 - k);
            // The value adds 0 for a cleared level, 40 for the next one and 80 for a locked one.
            // Every fourth level whose crystal is still missing is stored negative: level 8,
            // locked, without its crystal gives -(8 + 80) = -88.
            int value = n + 40 * (n <= cleared ? 0 : n == cleared + 1 ? 1 : 2);
            map[2 * w][col] = (byte) (n % 4 == 0 && slotData[slot][1][n / 4 - 1] == 0 ? -value : value);
            // A 0 cell is a path: to the neighbour within the world or, after a world's fifth
            // level, down to the next world's row; level 40 gets no path after it.
            if (k < 4) {
                map[2 * w][col + (w % 2 == 0 ? 1 : -1)] = 0;
            } else if (n < 40) {
                map[2 * w + 1][col] = 0;
            }
            // The hero stands on the first uncleared level, or on 40 once all 40 are cleared.
            if (n == DataTables.min(cleared + 1, 40)) {
                mapHero[1][0] = (byte) col;
                mapHero[1][1] = (byte) (2 * w);
            }
        }
        followHero();
    }

    void followHero() {
        // camera[0][3] is the map's vertical offset, 40 - row * 16 clamped to -170..0, so row 14
        // gives -184, held at -170. The row bounds [5] and [7] follow from it: with -170 they are
        // 3 and 15.
        camera[0][2] = 48;
        camera[0][3] = (short) DataTables.max(-170, DataTables.min(0, 40 - mapHero[1][1] * 16));
        camera[0][4] = 0;
        camera[0][5] = (short) DataTables.max(0, (-camera[0][3] - 111) / 16);
        camera[0][6] = 9;
        camera[0][7] = (short) DataTables.min(15, (225 - camera[0][3]) / 16 + 1);
        // world is the count of levels before the hero's world: standing on level 8 gives 7 - 7 %
        // 5 = 5. A marker is -1 when that level of the world is cleared, else 1.
        int world = levelAt() - 1;
        world -= world % 5;
        for (int i = 0; i < 5; i++) {
            markers[i] = (byte) (world + i < slotInfo[slot][0] ? -1 : 1);
        }
    }

    int levelAt() {
        // Strips the state and the crystal sign: a value of -88 gives (88 - 1) % 40 + 1 = 8.
        return (DataTables.abs(map[mapHero[1][1]][mapHero[1][0]]) - 1) % 40 + 1;
    }

    void tickMap(int key) {
        // st[8] is the crystal's current frame.
        st[8] = frame / 2 % itemFrames[itemFrames.length - 1].length;
        // Phases 0 to 7 play the story strip: row r scrolls left 1 + r % 3 pixels a frame,
        // wrapping every 32. The phase counts to 4 and waits there, and each confirm turns one
        // page in st[4]; past the last page it jumps to 5 and counts on to 8.
        if (st[0] < 8) {
            for (int r = 0; r < stripScroll.length; r++) {
                stripScroll[r][1] -= 1 + r % 3;
                if (stripScroll[r][1] <= -32) {
                    stripScroll[r][1] += 32;
                }
            }
            st[6] = 1;
            if (st[0] != 4) {
                st[0]++;
            } else if (confirm(key)) {
                if (++st[4] * DataTables.storyPageLines[0][0] >= begin.length) {
                    st[0] = 5;
                }
            }
        } else if (st[0] != 12) {
            st[6] = 0;
            if (++st[0] > 16) {
                level = levelAt();
                go(LOAD_LEVEL);
            }
        } else if (st[2] > 0) {
            if (up(key) || down(key)) {
                st[2] = 3 - st[2];
            } else if (confirm(key)) {
                if (st[2] == 1) {
                    st[0] = 13;
                } else {
                    backToMenu();
                }
            } else if (key == SOFT_RIGHT) {
                st[2] = 0;
            }
        } else if (confirm(key)) {
            st[2] = 1;
        } else if (key == SOFT_RIGHT) {
            backToMenu();
        } else {
            // A step needs a path cell (0) beside the hero inside the 9 x 15 grid, and the level
            // beyond must have an absolute value of at most 80, cleared or next. Locked levels (81
            // to 120) and empty cells (128) block. The facing changes even when the step is
            // refused.
            int d = direction(key);
            st[6] = 0;
            if (d >= 0) {
                st[1] = d;
                int c = mapHero[1][0] + DX[d];
                int r = mapHero[1][1] + DY[d];
                if (c >= 0 && r >= 0 && c < 9 && r < 15 && map[r][c] == 0) {
                    int node = DataTables.abs(map[r + DY[d]][c + DX[d]]);
                    if (node <= 80) {
                        mapHero[1][0] = (byte) (c + DX[d]);
                        mapHero[1][1] = (byte) (r + DY[d]);
                        st[6] = 1;
                        followHero();
                    }
                }
            }
        }
    }

    /**
     * Per direction, 0 down, 1 up, 2 left, 3 right, as direction() numbers them; callers scale the
     * steps to cells or pixels.
     */
    static final int[] DX = {0, 0, -1, 1};
    static final int[] DY = {1, -1, 0, 0};

    /**
     * The direction of a menu or map key: 0 down, 1 up, 2 left, 3 right, or -1.
     */
    static int direction(int key) {
        return down(key) ? 0 : up(key) ? 1 : left(key) ? 2 : right(key) ? 3 : -1;
    }

    // ---- a level ----

    static final int W = 25;
    static final int H = 17;
    // play keys of each layout: down, up, left, right, bomb, remote twice, water twice
    static final String[] KEYS = {"824657913", "714568923"};

    /**
     * The level being loaded or played, 1 to 40.
     */
    int level;
    /**
     * {kind, timer, variant, -, teaching text index}, filled by makeLevel. Kind is 0 plain, 1
     * timed and 2 boss.
     */
    int[] gameStatus = new int[5];
    String[] stageInf;
    String[][] teach = new String[2][];
    String[][] bossDie = new String[2][];
    String[] win;
    /**
     * 0 for live play, 1 for the pause menu, 2 for the help view opened with the left soft key.
     */
    byte overlay;
    Image[][] tiles;
    Image[] bombImgs;
    Image[] blockImgs;
    Image[][] enemyImgs;
    Image[] misc;
    Image[] gateImgs;

    // both layers: origin column and row, row width, -, tile width and height
    final byte[][] layers = {{0, 0, W, 0, 16, 16}, {0, 0, W, 0, 16, 16}};
    // per tile id {-, image set, frame, transform}: layer 0 the floor; layer 1 the border, a
    // pillar, the right border mirrored, and the floor under a block
    final byte[][] tileDefs = {{0, 0, 0, 0}, {0, 1, 0, 0, 0, 1, 1, 0, 0, 1, 0, 4, 0, 0, 0, 0}};
    /**
     * Tile ids of both layers per cell, at index row * W + column; in layer 1, -1 is open floor
     * and 3 a cell holding a block.
     */
    final byte[][] cells = new byte[2][W * H];
    final short[][] cam = new short[2][14];
    /**
     * {state, frame} per cell: state -1 is no block, 0 a standing block, 1 a breaking one.
     */
    final byte[][][] blocks = new byte[H][W][2];
    final byte[][] blockFrames = {{0}, {1, 2, 3, 4}};
    final byte[][] bombFrames = {{0, 1, 2, 1}, {0, 1, 2, 1}};
    final byte[][][] unitAnim = {{{0, 1, 2, 1}}, {{0, 1, 2, 1}}, {{0, 1, 2, 1}}, {{0, 1, 2, 1}},
        {{0, 1, 2, 1}}, {{0, 1, 2, 1}}, {}, {}, {}, {}, {}, {},
        {{0, 1}, {0}, {0, 1, 0, 1, 0, 1}, {2}}, {{4, 5}, {4}, {4, 5, 4, 5, 4, 5}, {6}}};
    final byte[][][] shotAnim = {{{0, 1}}};
    final byte[][][] effectAnim = {{{0, 1, 2, 3}}, {{0, 1, 2, 3}}, {{0, 1, 2, 3}}, {{13, 14, 15, 16}},
        {{13, 14, 15, 16}}, {{13, 14, 15, 16}}};
    final byte[] gateFrames = {3, 4};
    final byte[] shotFrames = {10, 11, 12};
    final int[] portraitIds = {8, 9};
    final byte[] faceIndex = {6, 0};
    final byte[][] fallPath = {{-40, 0}, {-30, 10}, {-20, 20}, {-10, 30}, {0, 40}, {10, 30}, {20, 20},
        {30, 10}, {40, 0}, {30, -10}, {20, -20}, {10, -30}};

    // the hero: cell, pixel offsets, facing, anim, cycle, move direction (-1 standing), move
    // progress, lives, level + 1, blink, score of earlier levels at 21, of this level at 25
    byte[] face = new byte[29];
    final SpriteList bombs = new SpriteList();
    final SpriteList flames = new SpriteList();
    final SpriteList units = new SpriteList();
    final SpriteList redraw = new SpriteList();
    final EffectList shots = new EffectList();
    final EffectList deaths = new EffectList();
    final EffectList drops = new EffectList();
    /**
     * {kind, -, image id, column, row, state}; state 0 is hidden under its block, 1 revealed, 2
     * taken.
     */
    int[][] pickups = new int[0][];
    /**
     * {-, column, row, state, frame, -}; state 1 is closed and 2 open.
     */
    final int[][] gate = new int[1][6];
    final int[][] guide = new int[1][7];
    int[][] order = new int[0][];
    final DialogState dialog = new DialogState();
    /**
     * Set when the level is built or play resumes; drawPlay then passes a full camera refresh and
     * clears it.
     */
    boolean rebuild;
    /**
     * Bombs placed while this is true wait for the remote key instead of a fuse.
     */
    boolean remote;
    boolean won;
    int enemyScore;
    int toolScore;
    int livesLost;
    /**
     * Frames of live play in this level; it stands still while paused, in the tutorial and in
     * dialogs.
     */
    int ticks;
    /**
     * Frames of the water spray still to play.
     */
    int spray;
    int[] scores = new int[6];

    void loadLevelPart(int part) {
        switch (part) {
            case 0:
                tiles = new Image[][]{image("floor", 1, new int[]{16, 16}), image("wall", 2, new int[]{16, 16})};
                break;
            case 1:
                bombImgs = image("bombs", 4, new int[]{14, 16});
                blockImgs = image("blocks", 5, new int[]{16, 16});
                break;
            case 2:
                Image[] set = image("enemies", 4, new int[]{16, 20});
                // All six normal enemy types share one image set.
                enemyImgs = new Image[][]{set, set, set, set, set, set};
                break;
            case 3:
                misc = image("misc", 17, new int[]{48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48,
                    48, 48, 40, 40, 40, 40, 8, 8, 8, 8, 8, 8, 16, 16});
                break;
            case 4:
                gateImgs = image("gate", 12, new int[]{16, 16, 16, 16, 16, 24, 16, 16, 16, 16, 16, 24, 16, 16});
                break;
            case 5:
                teach[0] = DataTables.loadStrings("0teach0");
                teach[1] = DataTables.loadStrings("0teach1");
                break;
            case 6:
                bossDie[0] = DataTables.loadStrings("0bossdie0");
                bossDie[1] = DataTables.loadStrings("0bossdie1");
                break;
            case 7:
                win = DataTables.loadStrings("0win");
                break;
            case 8:
                // Lives and the earlier total come from the slot's last row: bytes 1 to 4 go to
                // face[21..24].
                byte[] saved = slotData[slot][4];
                face = new byte[29];
                face[9] = saved[0];
                putInt(face, 21, DataTables.readInt(saved, 1));
                makeLevel();
                break;
            case 9:
                cb.onReload();
                break;
        }
    }

    static void putInt(byte[] b, int i, int v) {
        // Big-endian, highest byte first: 300 is written as 0, 0, 1, 44.
        for (int k = 0; k < 4; k++) {
            b[i + k] = (byte) (v >> (24 - 8 * k));
        }
    }

    boolean isWall(int c, int r) {
        // Outside the grid counts as wall. Inside, any layer-1 id of 0 or more except 3 is wall,
        // so a block cell is not a wall here, and free() rejects it through blocks.
        return c < 0 || r < 0 || c >= W || r >= H || cells[1][r * W + c] >= 0 && cells[1][r * W + c] != 3;
    }

    boolean free(int c, int r) {
        // The wall test comes first, so the blocks lookup and bombAt only see cells inside the
        // grid.
        return !isWall(c, r) && blocks[r][c][0] == -1 && bombAt(c, r) < 0;
    }

    int bombAt(int c, int r) {
        for (int i = 0; i < bombs.size(); i++) {
            if (bombs.get(i)[1] == c && bombs.get(i)[2] == r) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the level from its number: border and pillars, blocks by DataTables.nextRandom on
     * free cells but the three by the start, the items under some of them, the gate, the enemies
     * or the boss, and the goal.
     */
    void makeLevel() {
        // Every per-level list and score is reset, while lives (face[9]) and the earlier total
        // (face[21..24]) stay, so a rebuild after a death keeps them.
        bombs.clear();
        flames.clear();
        units.clear();
        redraw.clear();
        shots.clear();
        deaths.clear();
        drops.clear();
        remote = false;
        enemyScore = 0;
        toolScore = 0;
        ticks = 0;
        spray = 0;
        byte[] found = slotData[slot][1];
        for (int r = 0; r < H; r++) {
            for (int c = 0; c < W; c++) {
                int i = r * W + c;
                cells[0][i] = 0;
                // In layer 1, the right column is tile 2, the other edges 0, inner cells with even
                // column and row 1, and the rest -1, open.
                cells[1][i] = (byte) (c == W - 1 ? 2 : c == 0 || r == 0 || r == H - 1 ? 0
                        : c % 2 == 0 && r % 2 == 0 ? 1 : -1);
                blocks[r][c][0] = -1;
                // Blocks need c + r from 4 to 37, which keeps (1, 1), (2, 1), (1, 2) and the gate
                // cell (23, 15) open. The chance is 30 percent plus the level, capped at 50: level
                // 12 gives 42.
                if (cells[1][i] == -1 && c + r > 3 && c + r < W + H - 4
                        && DataTables.nextRandom() % 100 < 30 + DataTables.min(level, 20)) {
                    blocks[r][c][0] = 0;
                    blocks[r][c][1] = 0;
                    cells[1][i] = 3;
                }
            }
        }
        gameStatus = new int[5];
        // Levels 20 and 40 are kind 2, other multiples of 3 kind 1, and the rest kind 0; only kind
        // 1 gets the 1200-tick timer.
        gameStatus[0] = level == 20 || level == 40 ? 2 : level % 3 == 0 ? 1 : 0;
        gameStatus[1] = gameStatus[0] == 1 ? 1200 : 0;
        // Level 6 has variant 6 / 3 % 3 = 2, so its timed level starts with the gate open. Level 3
        // has variant 1, where the timer running out clears the level.
        gameStatus[2] = level / 3 % 3;
        // Level 1 uses teaching text 0; every later level uses text 1.
        gameStatus[4] = DataTables.min(level - 1, 1);
        gate[0] = new int[]{0, W - 2, H - 2, gameStatus[0] == 1 && gameStatus[2] == 2 ? 2 : 1, 0, H - 2};
        // The pickups are bomb and fire, then a remote on even levels or a life on odd ones. On
        // every fourth level whose crystal flag is still 0, the crystal is added as a fourth.
        int[] kinds = {0, 1, level % 2 == 0 ? 2 : 3, 4};
        int n = level % 4 == 0 && found[level / 4 - 1] == 0 ? 4 : 3;
        pickups = new int[n][];
        for (int k = 0; k < n; k++) {
            int c;
            int r;
            do {
                // Each pickup is hidden under a standing block that no earlier pickup uses.
                c = 1 + DataTables.nextRandom() % (W - 2);
                r = 1 + DataTables.nextRandom() % (H - 2);
            } while (blocks[r][c][0] != 0 || pickupAt(c, r, k) >= 0);
            // The image id is (7 + kind) * 2: the bomb uses 14 and the life 20.
            pickups[k] = new int[]{kinds[k], 0, (7 + kinds[k]) * 2, c, r, 0};
        }
        // Levels 20 and 40 get one boss; other levels get 2 + level / 4 enemies, up to 8, so level
        // 9 gets 4.
        int count = gameStatus[0] == 2 ? 1 : DataTables.min(8, 2 + level / 4);
        for (int k = 0; k < count; k++) {
            int c;
            int r;
            // Enemies start on free cells with c + r of at least 10, away from the hero's start,
            // and never on the gate cell.
            do {
                c = 1 + DataTables.nextRandom() % (W - 2);
                r = 1 + DataTables.nextRandom() % (H - 2);
            } while (!free(c, r) || c + r < 10 || c == W - 2 && r == H - 2);
            // The boss is type 12 on level 20 and 13 on level 40. Other enemies change type every
            // five levels, cycling 0..5, so levels 26 to 30 use type 5.
            int type = gameStatus[0] == 2 ? (level == 20 ? 12 : 13) : (level - 1) / 5 % 6;
            // {type, column, row, x offset, y offset, direction, state, frame, step progress, hit
            // points (5 for a boss, else 1), shot cooldown}.
            units.add(new byte[]{(byte) type, (byte) c, (byte) r, 8, 16, 0, 0, 0, 0,
                (byte) (type >= 12 ? 5 : 1), 0});
        }
        // The hero starts still at cell (1, 1) facing down, with face[10] = level + 1 and this
        // level's score at 0.
        face[0] = 1;
        face[1] = 1;
        face[2] = 8;
        face[3] = 16;
        face[4] = 0;
        face[5] = 0;
        face[6] = 0;
        face[7] = -1;
        face[8] = 0;
        face[10] = (byte) (level + 1);
        putInt(face, 25, 0);
        rebuild = true;
    }

    int pickupAt(int c, int r, int n) {
        for (int k = 0; k < n; k++) {
            if (pickups[k][3] == c && pickups[k][4] == r) {
                return k;
            }
        }
        return -1;
    }

    void startPlay() {
        go(PLAY);
        // st[2] counts the opening bars from 0 to 4 in tickPlay.
        st[0] = 1;
        overlay = 0;
        menuMode = 0;
        // Levels 1 and 2 show teaching text first: st[4] counts 8 frames, then each bomb press
        // adds one until st[14] = 8 + lines, which ends the text after one press per line.
        if (level <= 2) {
            st[3] = 1;
            st[14] = 8 + teach[level - 1].length;
        }
        livesLost = 0;
        won = false;
        // Opening with null leaves the dialog closed.
        dialog.open(null);
    }

    /**
     * The action of a play key in the chosen layout: 0..3 a direction, 4 bomb, 5 remote, 6 water,
     * -1 none. The arrows move too.
     */
    int action(int key) {
        // In layout 0, "824657913", '8' is index 0 (down), '5' is 4 (bomb), '7' and '9' (5 and 6)
        // are both remote, and '1' and '3' (7 and 8) are both water. Codes -1..-4 go through
        // direction(), and any other key, including -5, gives -1.
        int i = key > 0 ? KEYS[settings[5]].indexOf((char) key) : -1;
        if (i < 0) {
            return key <= -1 && key >= -4 ? direction(key) : -1;
        }
        return i < 5 ? i : i < 7 ? 5 : 6;
    }

    void tickPlay(int key) {
        // redraw holds only the cells opened in this frame.
        redraw.clear();
        // Each check below returns in turn: pause menu, help view, opening bars, closing bars,
        // teaching text, boss dialog, then the soft keys. Only past all of them do ticks advance
        // and the level move.
        if (overlay == 1) {
            pauseKeys(key);
            return;
        }
        if (overlay == 2) {
            if (key == SOFT_RIGHT) {
                overlay = 0;
            }
            return;
        }
        if (st[2] < 4) {
            st[2]++;
            return;
        }
        // finish() sets st[2] to 5, and four more frames reach 9, when endLevel shows the result.
        if (st[2] > 4) {
            if (++st[2] > 8) {
                endLevel();
            }
            return;
        }
        if (st[3] == 1) {
            if (st[4] < 8) {
                st[4]++;
            } else if (action(key) == 4 && ++st[4] >= st[14]) {
                st[3] = 0;
            }
            return;
        }
        // Once the dialog's timer has run out, a bomb press turns its page; the press that closes
        // the last page clears the level.
        if (!dialog.isClosed()) {
            dialog.tick();
            if (action(key) == 4 && dialog.next()) {
                finish(true);
            }
            return;
        }
        if (key == SOFT_RIGHT) {
            openPause();
            return;
        }
        if (key == SOFT_LEFT) {
            overlay = 2;
            return;
        }
        ticks++;
        // While the death arc runs, nothing else in the level moves.
        if (face[5] == 6) {
            dieStep();
            return;
        }
        if (face[11] > 0) {
            face[11]--;
        }
        // The timed level's 1200 ticks run down here; at 0, variant 1 clears the level and the
        // others start the hero's death.
        if (gameStatus[0] == 1 && --gameStatus[1] <= 0) {
            if (gameStatus[2] == 1) {
                finish(true);
            } else {
                kill();
            }
            return;
        }
        // The hero moves first, then bombs and flames, blocks, enemies, projectiles and the gate,
        // so an enemy burnt this frame is gone before the gate checks for enemies.
        heroKeys(key);
        updateBombs(key);
        updateBlocks();
        updateUnits();
        updateShots();
        updateGate();
        // A death effect is dropped once its animation has run through.
        for (int i = deaths.size() - 1; i >= 0; i--) {
            int[] e = deaths.get(i);
            if (++e[2] >= effectAnim[e[0]][e[1]].length) {
                deaths.remove(i);
            }
        }
        // This level's score goes to face[25..28], capped at 99999.
        putInt(face, 25, DataTables.min(enemyScore + toolScore, 99999));
    }

    void heroKeys(int key) {
        // A held direction takes precedence over a fresh press, so keeping a key down walks on
        // from cell to cell.
        int held = action(keyHeld);
        int hit = action(key);
        // For four ticks after a water press the spray plays and every key is ignored; when spray
        // reaches 0 the hero stands again.
        if (spray > 0) {
            face[6] = (byte) (4 - spray--);
            if (spray == 0) {
                face[5] = 0;
                face[6] = 0;
            }
            return;
        }
        // A step starts only from a cell: the facing follows the key, and the step starts only if
        // the next cell is free.
        if (face[7] < 0) {
            int d = held >= 0 && held < 4 ? held : hit >= 0 && hit < 4 ? hit : -1;
            if (d >= 0) {
                face[4] = (byte) d;
                if (free(face[0] + DX[d], face[1] + DY[d])) {
                    face[7] = (byte) d;
                }
            }
        }
        if (face[7] >= 0) {
            int d = face[7];
            // Steps are 4 pixels a tick, so one takes 4 ticks; at 16 the cell changes and the
            // offsets return to 8 and 16. Moving right at progress 8 puts the hero at x offset 16.
            face[8] += 4;
            if (face[8] >= 16) {
                face[0] += DX[d];
                face[1] += DY[d];
                face[8] = 0;
                face[7] = -1;
                pickUp();
            }
            face[2] = (byte) (8 + DX[d] * face[8]);
            face[3] = (byte) (16 + DY[d] * face[8]);
            face[5] = 1;
            face[6] = (byte) (ticks % 4);
        } else {
            face[5] = 0;
            face[6] = 0;
            // Standing still on the open gate clears the level, except in timed variant 1, where
            // only the timer clears it.
            if (gate[0][3] == 2 && face[0] == gate[0][1] && face[1] == gate[0][2]
                    && !(gameStatus[0] == 1 && gameStatus[2] == 1)) {
                finish(true);
                return;
            }
        }
        // A bomb needs a cell without one, and the bombs already placed may not exceed the slot's
        // bomb count, so with a count of 0 one bomb can be out. The fuse is 30 ticks, and the
        // remote flag is copied at placement.
        if (hit == 4 && bombAt(face[0], face[1]) < 0 && bombs.size() <= slotData[slot][2][1]) {
            byte[] b = new byte[21];
            b[1] = face[0];
            b[2] = face[1];
            b[3] = 8;
            b[4] = 16;
            b[6] = (byte) (remote ? 1 : 0);
            b[10] = 30;
            b[20] = 1;
            bombs.add(b);
        } else if (hit == 6) {
            face[5] = 3;
            face[7] = -1;
            face[8] = 0;
            face[2] = 8;
            face[3] = 16;
            spray = 4;
            int d = face[4];
            drops.add(new int[]{0, face[0] * 16 + 8 + DX[d] * 8, face[1] * 16 + 8 + DY[d] * 8, d});
        }
    }

    void pickUp() {
        // Only a revealed pickup (state 1) is taken; marking it 2 keeps it from being taken twice,
        // and each pickup adds 50.
        int k = pickupAt(face[0], face[1], pickups.length);
        if (k < 0 || pickups[k][5] != 1) {
            return;
        }
        pickups[k][5] = 2;
        toolScore += 50;
        switch (pickups[k][0]) {
            case 0:
            case 1:
                // Kinds 0 and 1 raise the slot's bomb and fire rows by one, up to the maximum in
                // index 2.
                byte[] row = slotData[slot][2 + pickups[k][0]];
                if (row[1] < row[2]) {
                    row[1]++;
                }
                break;
            case 2:
                remote = true;
                break;
            case 3:
                if (face[9] < LIFE_MAX) {
                    face[9]++;
                }
                break;
            case 4:
                // Sets the flag of this crystal level: level 12 sets flag 12 / 4 - 1 = 2.
                slotData[slot][1][level / 4 - 1] = 1;
                break;
        }
    }

    void updateBombs(int key) {
        // One remote press sets off every remote bomb on the board in this pass.
        boolean fire = action(key) == 5;
        for (int i = bombs.size() - 1; i >= 0; i--) {
            byte[] b = bombs.get(i);
            b[9] = (byte) (ticks / 2 % 4);
            // An even b[6] marks a timed bomb, whose fuse runs down from 30; its last 10 ticks set
            // b[5] to 4 and a frame cycling every tick. A remote bomb never counts down.
            if (b[6] % 2 == 0) {
                b[10]--;
                if (b[10] <= 10) {
                    b[5] = 4;
                    b[7] = (byte) (ticks % 4);
                }
            }
            if (b[10] <= 0 || fire && b[6] % 2 == 1) {
                explode(i);
            }
        }
        // A flame lives 8 ticks, with f[4] = age / 2 as its frame. Unless the hero is blinking, it
        // hits him on his cell or, past the middle of a step, on the cell he is entering: moving
        // right from (3, 1) at progress 12 counts as (4, 1).
        for (int i = flames.size() - 1; i >= 0; i--) {
            byte[] f = flames.get(i);
            f[4] = (byte) (++f[3] / 2);
            if (f[3] >= 8) {
                flames.remove(i);
            } else if (face[11] == 0 && f[1] == face[0] + (face[8] > 8 ? DX[face[7]] : 0)
                    && f[2] == face[1] + (face[8] > 8 ? DY[face[7]] : 0)) {
                kill();
            }
        }
    }

    void explode(int i) {
        // The bomb leaves the list before its arms burn, so bombAt below cannot find it again.
        byte[] b = bombs.get(i);
        bombs.remove(i);
        flame(b[1], b[2]);
        // The range is the slot's fire count plus one: a count of 2 reaches 3 cells each way.
        int range = slotData[slot][3][1] + 1;
        // Each arm stops at a wall, or after burning the first block or bomb it meets; a standing
        // block starts breaking. A bomb that is hit becomes timed with 1 tick left, so it blows in
        // this same pass when it sits earlier in the list, since the loop runs downward, and
        // otherwise next frame.
        for (int d = 0; d < 4; d++) {
            for (int k = 1; k <= range; k++) {
                int c = b[1] + DX[d] * k;
                int r = b[2] + DY[d] * k;
                if (isWall(c, r)) {
                    break;
                }
                flame(c, r);
                if (blocks[r][c][0] != -1) {
                    if (blocks[r][c][0] == 0) {
                        blocks[r][c][0] = 1;
                        blocks[r][c][1] = 0;
                    }
                    break;
                }
                int j = bombAt(c, r);
                if (j >= 0) {
                    bombs.get(j)[6] = 0;
                    bombs.get(j)[10] = 1;
                    break;
                }
            }
        }
    }

    void flame(int c, int r) {
        flames.add(new byte[]{5, (byte) c, (byte) r, 0, 0, 1});
    }

    boolean flameAt(int c, int r) {
        for (int i = 0; i < flames.size(); i++) {
            if (flames.get(i)[1] == c && flames.get(i)[2] == r) {
                return true;
            }
        }
        return false;
    }

    void updateBlocks() {
        // Breaking blocks advance every other tick through four frames, so one takes 8 ticks to
        // go. Then its cell opens, is queued in redraw, and any pickup under it is revealed.
        if (ticks % 2 != 0) {
            return;
        }
        for (int r = 0; r < H; r++) {
            for (int c = 0; c < W; c++) {
                if (blocks[r][c][0] == 1 && ++blocks[r][c][1] >= blockFrames[1].length) {
                    blocks[r][c][0] = -1;
                    blocks[r][c][1] = 0;
                    cells[1][r * W + c] = -1;
                    redraw.add(new byte[]{(byte) c, (byte) r, 0});
                    int k = pickupAt(c, r, pickups.length);
                    if (k >= 0) {
                        pickups[k][5] = 1;
                    }
                }
            }
        }
    }

    void updateUnits() {
        // Pixel positions: the offsets start at 8 and 16, so x is a unit's centre and y its feet,
        // and y - 8 gives the centre row used for the flame test.
        int hx = face[0] * 16 + face[2];
        int hy = face[1] * 16 + face[3];
        for (int i = units.size() - 1; i >= 0; i--) {
            byte[] u = units.get(i);
            int type = u[0];
            int x = u[1] * 16 + u[3];
            int y = u[2] * 16 + u[4];
            // A flame on the centre cell costs one hit point unless the unit is already stunned.
            // At 0 the unit dies, scoring 1000 for a boss or 100 otherwise, and a boss opens its
            // defeat dialog.
            if (flameAt(x / 16, (y - 8) / 16) && u[6] != 2) {
                if (--u[9] <= 0) {
                    units.remove(i);
                    enemyScore += type >= 12 ? 1000 : 100;
                    // Effect row {kind, -, frame, x, y, -, -}: a boss uses effect 3 drawn 24
                    // pixels higher, and other enemies use their type's own.
                    deaths.add(new int[]{type >= 12 ? 3 : type % 6, 0, 0, x, type >= 12 ? y - 24 : y, 0, 0});
                    if (type >= 12) {
                        dialog.open(bossDie[type - 12]);
                    }
                    continue;
                }
                u[6] = 2;
                u[7] = 0;
            }
            if (u[6] == 2) {
                // The wobble's last frame holds while the flame that hit it still burns.
                if (u[7] < 5) {
                    u[7]++;
                } else if (!flameAt(x / 16, (y - 8) / 16)) {
                    // The level-40 boss recovers into state 3 instead of 0 once it is down to one
                    // hit point.
                    u[6] = (byte) (type == 13 && u[9] == 1 ? 3 : 0);
                    u[7] = 0;
                }
                continue;
            }
            // Type 4 shoots when its cooldown is 0, it sits on a cell, and the hero is ahead along
            // its heading: in the same column when facing up or down, in the same row when facing
            // left or right. The shot starts at the unit's centre, and the next waits 20 ticks.
            if (type == 4 && u[10] > 0) {
                u[10]--;
            } else if (type == 4 && u[8] == 0 && (u[5] < 2 ? u[1] == face[0] && (face[1] - u[2]) * DY[u[5]] > 0
                    : u[2] == face[1] && (face[0] - u[1]) * DX[u[5]] > 0)) {
                shots.add(new int[]{0, 0, 0, x, y - 8, u[5]});
                u[10] = 20;
            }
            // On a cell, a blocked heading is replaced by the first free one of four, counted from
            // a random start; if none is free, the unit stays put.
            if (u[8] == 0 && !free(u[1] + DX[u[5]], u[2] + DY[u[5]])) {
                int d = DataTables.nextRandom() % 4;
                for (int k = 0; k < 4; k++) {
                    if (free(u[1] + DX[(d + k) % 4], u[2] + DY[(d + k) % 4])) {
                        u[5] = (byte) ((d + k) % 4);
                        break;
                    }
                }
            }
            if (u[8] != 0 || free(u[1] + DX[u[5]], u[2] + DY[u[5]])) {
                // Normal enemies move 2 pixels a tick on difficulty 1 and 1 pixel otherwise; a
                // boss always moves 1.
                u[8] += settings[1] == 1 && type < 12 ? 2 : 1;
                if (u[8] >= 16) {
                    u[1] += DX[u[5]];
                    u[2] += DY[u[5]];
                    u[8] = 0;
                }
            }
            u[3] = (byte) (8 + DX[u[5]] * u[8]);
            u[4] = (byte) (16 + DY[u[5]] * u[8]);
            if (u[6] == 0) {
                // The walk frame runs only in state 0, so the stun and state-3 frames are not
                // overwritten.
                u[7] = (byte) (ticks / 2 % unitAnim[type][0].length);
            }
            // Contact kills when both distances are under 12 pixels, measured from the unit's
            // position before this tick's step, and never while the hero blinks.
            if (face[11] == 0 && DataTables.abs(x - hx) < 12 && DataTables.abs(y - hy) < 12) {
                kill();
            }
        }
    }

    void updateShots() {
        for (int i = shots.size() - 1; i >= 0; i--) {
            int[] s = shots.get(i);
            // Shots move 6 pixels a tick and end at a wall, a block or a flame. The hit test adds
            // 8 to bring the shot's centre height back to the feet line the hero's y uses, within
            // 10 pixels each way.
            s[3] += DX[s[5]] * 6;
            s[4] += DY[s[5]] * 6;
            s[2] = ticks / 2 % shotAnim[0][0].length;
            int c = s[3] / 16;
            int r = s[4] / 16;
            if (isWall(c, r) || blocks[r][c][0] != -1 || flameAt(c, r)) {
                shots.remove(i);
            } else if (face[11] == 0 && DataTables.abs(s[3] - face[0] * 16 - face[2]) < 10
                    && DataTables.abs(s[4] + 8 - face[1] * 16 - face[3]) < 10) {
                shots.remove(i);
                kill();
            }
        }
        // Drops also move 6 pixels a tick. A drop reaching a bomb removes it without an explosion
        // and ends there, as it does at a wall or a block; flames do not stop it.
        for (int i = drops.size() - 1; i >= 0; i--) {
            int[] s = drops.get(i);
            s[1] += DX[s[3]] * 6;
            s[2] += DY[s[3]] * 6;
            s[0] = ticks % shotFrames.length;
            int c = s[1] / 16;
            int r = s[2] / 16;
            int j = isWall(c, r) ? -1 : bombAt(c, r);
            if (j >= 0) {
                bombs.remove(j);
            }
            if (j >= 0 || isWall(c, r) || blocks[r][c][0] != -1) {
                drops.remove(i);
            }
        }
    }

    void updateGate() {
        int[] g = gate[0];
        // The gate opens once every enemy is gone, except on boss levels, where the dialog after
        // the boss's defeat ends the level.
        if (g[3] == 1 && units.size() == 0 && gameStatus[0] != 2) {
            g[3] = 2;
        }
        g[4] = ticks / 3 % gateFrames.length;
        int dx = g[1] - face[0];
        int dy = g[2] - face[1];
        // The guide points along the larger distance to the gate, preferring x on a tie: a gate 5
        // right and 3 down gives direction 3. It sits one cell from the hero that way, with
        // guide[0][4] = 1 once the gate is open.
        int d = DataTables.abs(dx) >= DataTables.abs(dy) ? (dx > 0 ? 3 : 2) : (dy > 0 ? 0 : 1);
        int[] turn = {3, 1, 2, 0};
        guide[0] = new int[]{0, 0, 0, turn[d], g[3] == 2 ? 1 : 0,
            face[0] * 16 + face[2] + DX[d] * 16, face[1] * 16 + face[3] - 8 + DY[d] * 16};
    }

    /**
     * The hero is hit: the death arc starts, unless it is already falling.
     */
    void kill() {
        if (face[5] != 6) {
            face[5] = 6;
            face[6] = 0;
            spray = 0;
        }
    }

    void dieStep() {
        // The death arc lasts 10 ticks before a life is lost. With lives left, makeLevel builds
        // the level again with fresh random rolls, and the hero then blinks for 30 ticks, during
        // which flames, shots and enemies do not kill him.
        if (++face[6] < 10) {
            return;
        }
        face[9]--;
        livesLost++;
        if (face[9] <= 0) {
            finish(false);
        } else {
            cb.onRestart();
            makeLevel();
            face[11] = 30;
        }
    }

    /**
     * Ends play: the bars close, then endLevel shows the scores.
     */
    void finish(boolean cleared) {
        won = cleared;
        // Setting st[2] to 5 starts the closing bars that tickPlay counts.
        st[2] = 5;
    }

    void openPause() {
        // Pause reuses the menu code in mode 1, and pauseKeys slides the panel in over three
        // frames with st[0].
        overlay = 1;
        menuMode = 1;
        menuPath[0] = 0;
        cursor[0] = 0;
        st[0] = 0;
    }

    void pauseKeys(int key) {
        if (st[0] < 3) {
            st[0]++;
        }
        // top is read before menuKeys, so the right soft key that leaves a pause screen for the
        // top list does not also resume play.
        boolean top = menuPath[0] == 0;
        // Confirming top item 4 leaves the level for the menu. The right soft key, or confirming
        // item 0 on the top list, resumes play and forces a full redraw.
        if (menuKeys(key) && cursor[0] == 4) {
            backToMenu();
        } else if (top && (key == SOFT_RIGHT || menuPath[0] == 0 && confirm(key) && cursor[0] == 0)) {
            overlay = 0;
            menuMode = 0;
            st[0] = 3;
            cb.onContinue();
            rebuild = true;
        }
    }

    void stopPlay() {
        overlay = 0;
        menuMode = 0;
    }

    void drawPlay() {
        // On a rebuild the level-start drawing runs before the scene.
        if (rebuild) {
            cb.drawLevelStart(gameStatus, stageInf, ui, settings, level);
        }
        int px = face[0] * 16 + face[2];
        int py = face[1] * 16 + face[3] - 8;
        // The view is 240 x 200 pixels, centred on the hero and clamped to the 400 x 272 level:
        // hero x 300 gives 120 - 300 = -180, held at -160.
        short offX = (short) DataTables.max(240 - W * 16, DataTables.min(0, 120 - px));
        short offY = (short) DataTables.max(200 - H * 16, DataTables.min(0, 100 - py));
        for (int i = 0; i < 2; i++) {
            // Both layers get the same camera. [2] and [3] hold the offset, and [8] and [9] the
            // previous one, or the new one on a rebuild. [4] to [7] are the cell range, at most 16
            // columns and 14 rows. [10] to [13] copy that range only on frames where the view
            // moved; otherwise they are zeros.
            short[] c = cam[i];
            boolean moved = rebuild || c[2] != offX || c[3] != offY;
            c[8] = rebuild ? offX : c[2];
            c[9] = rebuild ? offY : c[3];
            c[0] = (short) -offY;
            c[1] = (short) -offX;
            c[2] = offX;
            c[3] = offY;
            c[4] = (short) (-offX / 16);
            c[5] = (short) (-offY / 16);
            c[6] = (short) DataTables.min(W, c[4] + 16);
            c[7] = (short) DataTables.min(H, c[5] + 14);
            for (int k = 10; k < 14; k++) {
                c[k] = moved ? c[k - 6] : 0;
            }
        }
        rebuild = false;
        // hero, gate, enemies and projectiles, sorted by y
        order = new int[2 + units.size() + shots.size()][];
        // Rows are {kind (0 hero, 1 gate, 2 enemy, 3 shot), index, y}.
        order[0] = new int[]{0, 0, face[1] * 16 + face[3]};
        order[1] = new int[]{1, 0, gate[0][2] * 16 + 16};
        for (int i = 0; i < units.size(); i++) {
            order[2 + i] = new int[]{2, i, units.get(i)[2] * 16 + units.get(i)[4]};
        }
        for (int i = 0; i < shots.size(); i++) {
            // A shot's y is its centre, so 8 is added to sort it by the same feet line as the
            // rest.
            order[2 + units.size() + i] = new int[]{3, i, shots.get(i)[4] + 8};
        }
        // The insertion sort keeps entries with equal y in list order, with the hero before the
        // gate.
        for (int i = 1; i < order.length; i++) {
            for (int j = i; j > 0 && order[j - 1][2] > order[j][2]; j--) {
                int[] t = order[j];
                order[j] = order[j - 1];
                order[j - 1] = t;
            }
        }
        cb.setState(st);
        cb.drawGameScene(layers, tileDefs, cells, cam, tiles, menuImgs, menuPath, cursor, settings, ui, overlay,
                new String[][]{help}, face, hero, heroAnim, bombs, bombImgs, bombFrames, digits, units,
                enemyImgs, misc, unitAnim, blocks, blockFrames, blockImgs, flames, itemFrames, items, pickups,
                gate, gateImgs, gateFrames, shots, shotAnim, deaths, effectAnim, drops, shotFrames, gameStatus,
                teach[gameStatus[4]], portraitIds, guide, order, dialog, faceIndex, redraw, slotItems[slot],
                stageInf, helpFrames, level);
    }

    // ---- after a level: scores, game over, name input, records, the ending ----

    void endLevel() {
        // total starts as the sum of the earlier levels.
        int total = DataTables.readInt(face, 21);
        if (won) {
            // The time bonus is the remaining timer / 10 on a timed level, and otherwise 300 less
            // one per 10 ticks played, not below 0: 1200 ticks give 180.
            int time = gameStatus[0] == 1 ? gameStatus[1] / 10 : DataTables.max(0, 300 - ticks / 10);
            int sum = enemyScore + toolScore + time;
            // Each lost life takes back 200, never more than the sum: 500 + 100 + 180 = 780 with
            // two lives lost keeps 380.
            int reduced = DataTables.min(sum, livesLost * 200);
            scores = new int[]{enemyScore, toolScore, time, reduced, sum - reduced, face[9]};
            byte[][] data = slotData[slot];
            // The slot takes the highest cleared level, the crystal count recounted from the ten
            // flags, the lives left and the new total capped at 899999. These reach the store when
            // the score panel is confirmed.
            data[0][0] = (byte) DataTables.max(data[0][0], level);
            data[0][1] = 0;
            for (int i = 0; i < 10; i++) {
                data[0][1] += data[1][i];
            }
            data[4][0] = face[9];
            total = DataTables.min(total + sum - reduced, 899999);
            putInt(data[4], 1, total);
            go(CLEARED);
        } else {
            // A lost game adds the level's raw points for the records, puts the slot back to its
            // last stored state with 3 lives and a total of 0, and saves it.
            total = DataTables.min(total + enemyScore + toolScore, 899999);
            scores = new int[]{enemyScore, toolScore, 0, 0, total, 0};
            byte[][] kept = load(3 + slot);
            slotData[slot] = kept == null ? newSlot() : kept;
            slotData[slot][4] = new byte[]{3, 0, 0, 0, 0};
            saveSlot(slot);
            go(FAILED);
            // FAILED starts at step -1, the fall: st[10] and st[15] are the lengths of its two
            // slides, and st[17] is the last fall position.
            st[9] = -1;
            st[10] = 5;
            st[15] = 6;
            st[17] = fallPath.length - 1;
        }
        // st[12] keeps the total for the record table.
        st[12] = total;
    }

    void tickAfter(int key) {
        // st[9] is the step: -1 is the fall after a lost game, 0 the score panel, 3 the ending
        // story, 1 name input and 2 the records.
        switch (st[9]) {
            case -1:
                // The fall frame cycles through the first 11 of fallPath's 12 positions.
                st[7] = frame % (fallPath.length - 1);
                if (st[5] < st[15]) {
                    st[5]++;
                }
                if (st[0] < st[10]) {
                    st[0]++;
                } else if (st[5] == st[15] && key == SOFT_LEFT) {
                    st[9] = 0;
                    st[4] = 1;
                }
                break;
            case 0:
                // The score panel accepts the left soft key from its 11th frame.
                if (++st[0] > 10) {
                    st[4] = 1;
                }
                if (st[4] == 1 && key == SOFT_LEFT) {
                    if (screen == FAILED) {
                        nameOrRecords();
                    } else {
                        saveSlot(slot);
                        // After level 40 the ending story plays; otherwise the map returns at
                        // phase 8, without the story strip.
                        if (level == 40) {
                            st[9] = 3;
                            st[0] = 0;
                            st[4] = 0;
                        } else {
                            openMap(8);
                        }
                    }
                }
                break;
            case 3:
                for (int r = 0; r < stripScroll.length; r++) {
                    // Each row sits at 240 plus frame * (1 + r % 3) modulo 32: at frame 50, row 1
                    // is at 240 + 100 % 32 = 244.
                    stripScroll[r][1] = (short) (240 + frame * (1 + r % 3) % 32);
                }
                st[1] = 2;
                st[6] = 1;
                st[7] = frame % 4;
                if (st[0] != 4) {
                    if (++st[0] >= 8) {
                        nameOrRecords();
                    }
                } else if (confirm(key) && ++st[4] * DataTables.storyPageLines[0][0] >= win.length) {
                    st[0] = 5;
                }
                break;
            case 1:
                st[3] = frame % 3;
                if (up(key) || down(key)) {
                    // Up adds 25 modulo 26, one letter back, so up from A gives Z; left and right
                    // move between the three letters, clamped to 0..2.
                    st[5 + st[0]] = (st[5 + st[0]] + (up(key) ? 25 : 1)) % 26;
                } else if (left(key) || right(key)) {
                    st[0] = DataTables.max(0, DataTables.min(2, st[0] + (left(key) ? -1 : 1)));
                } else if (confirm(key)) {
                    // The new entry rises from the bottom: each record with a lower total moves
                    // down a row, and the fifth drops out. With 900, 700, 500, 300, 100 and a
                    // total of 600, it lands at rank 2; on a tie the older entry stays above.
                    int rank = 4;
                    while (rank > 0 && DataTables.readInt(records[rank - 1], 3) < st[12]) {
                        records[rank] = records[rank - 1];
                        rank--;
                    }
                    records[rank] = new byte[7];
                    for (int i = 0; i < 3; i++) {
                        records[rank][i] = (byte) st[5 + i];
                    }
                    putInt(records[rank], 3, st[12]);
                    save(2, records);
                    // The records show next, with st[2] marking the new row.
                    st[9] = 2;
                    st[2] = rank;
                }
                break;
            case 2:
                st[3] = frame / 2 % 2;
                if (key == SOFT_RIGHT) {
                    backToMenu();
                }
                break;
        }
    }

    /**
     * Name input when the total enters the five best, else the records.
     */
    void nameOrRecords() {
        st[0] = 0;
        st[3] = 0;
        st[5] = 0;
        st[6] = 0;
        st[7] = 0;
        // Name input opens only when the total beats the fifth record outright; st[2] = -1 marks
        // no row on the records.
        st[9] = st[12] > DataTables.readInt(records[4], 3) ? 1 : 2;
        st[2] = -1;
    }
}
