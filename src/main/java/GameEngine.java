import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Data, menus, board and trains. Everything is static but the three draw methods and stepToggle,
 * which GameCanvas reaches through its instance.
 */
public final class GameEngine {

    static HG midlet = null;
    static GameCanvas splashOwner = null;

    // Settings: one byte of flags. 1 = sound on, 4 = left/right step row and column together.
    private static int flags = 0;
    static boolean needsUpdate = false;

    private static String locale = null;
    private static String[] texts = null;

    // Data
    /**
     * 10 entries per sprite: image, x and y in the image, width, height, draw offset x and y from
     * the tile's box, type, depth, frame count. Frames stand side by side in the image. The run
     * loop reads it from the first frame on, before loadData fills it.
     */
    static short[] metrics = new short[87 * 10];
    /** 12 entries per tile type: sprite, frame, height, control kind (-1 none), ..., [11] frame list. */
    private static byte[][] tileTable;
    /** Pairs (frame, exits) per list. Exits has one decimal digit per side entered by, 9 for none. */
    static short[][] tileFrames;
    static int levelCount;
    private static Image[] images;
    private static Player[] players = new Player[10];
    private static int music = -1;
    private static int pausedMusic = -1;

    // Menus: 4 shorts per item (text id, flags, action, parameter). Item flag 1 is a label.
    static short[][] menus;
    /** Per menu: left action, right action, left label, right label. */
    private static short[][] menuKeys;
    static Vector menuQueue = new Vector();
    static int menuId = 0;
    static int selectedItem = -1;
    private static int shownItem = -1;
    static int leftAction = -1;
    static int rightAction = -1;
    static boolean menuVisible = false;
    static boolean needsRedraw = false;
    static int menuTop;
    static int menuHeight;
    static int menuContentHeight;
    static int menuScroll;
    private static int itemHeight;
    static int regionLimit = 0;
    static int pendingKey = -5;

    // Board
    static ItemData[][] tiles;
    static int rowCount = 0;
    static int columnCount = 0;
    static int mapOffsetX = 0;
    static int topMargin = 0;
    static int viewX = 0;
    static int viewY = 0;
    static int cursorRow = 0;
    static int cursorCol = 0;
    static int startIndex = 0;
    static Cell[] boards;
    static ExtendedCell[][] actors;
    /** Per train: start row, start column, direction, car count, station (a markers index), delay. */
    static short[][] routes;
    static short[][] markers;
    /** Per switch: row, column, state (1 = used), then the row and column of the tile it unlocks. */
    static short[][] switches;
    static short[][] links;
    /** Per trigger: the tile a train enters, then the tile whose signal or gate goes back to 10. */
    static short[][] triggers;
    /** Per train a ring of the tiles its engine passed: tile index << 4 | direction in << 2 | out. */
    static short[][] paths;
    static Vector effects = new Vector();
    /** [k][0]: 0 score, 1 trains arrived, 2 moves, 3 time in seconds; [3][1] counts frames. */
    static int[][] counters = new int[4][2];
    static boolean altView = false;
    static boolean boardCached = false;
    static boolean boardBusy = false;
    private static int busyFrames = 0;
    private static int result = 0;
    static Image backBuffer = null;
    static Graphics backGraphics = null;

    static short[] spriteX = new short[87];
    static short[] spriteY = new short[87];
    static byte[] spriteAnchor = new byte[87];

    boolean stepToggle = false;

    // Directions 0..3: row - 1, col + 1, row + 1, col - 1
    private static final int[] ROW_STEP = {-1, 0, 1, 0};
    private static final int[] COL_STEP = {0, 1, 0, -1};
    // A car moves 4 span units along a column or 2 along a row a frame: six steps a tile
    private static final int[] SPAN_X = {0, 4, 0, -4};
    private static final int[] SPAN_Y = {-2, 0, 2, 0};
    private static final int STEPS = 6;
    private static final int PATH = 16;
    private static final int[] SIDE_DIGIT = {1000, 100, 10, 1};

    public GameEngine() {
        GameCanvas.colors = new int[] {
                0xFFFFFF, 0x1E3C28, 0x2E5E3E, 0x000000, 0xE0C040, 0x000000, 0xFFFFFF, 0x000000,
                0x3C7840, 0xFFFFFF, 0x000000, 0xFFFFFF, 0x000000, 0xFFFF00, 0xFFFFFF, 0x000000,
                0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0x000000, 0xFFFFFF, 0x000000,
                0xFFFFFF, 0xFFFFFF, 0x000000};
        GameCanvas.fonts = new Font[] {
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)};
    }

    // ------------------------------------------------------------------ loading

    /**
     * Every whole number in a resource, in order. '#' starts a comment that runs to the end of the
     * line. Null, recorded in ErrorHandler, when the resource is missing.
     */
    private static int[] readNumbers(String name) {
        int[] numbers = new int[256];
        int count = 0;
        try {
            InputStream in = GameEngine.class.getResourceAsStream(name);
            boolean comment = false;
            boolean negative = false;
            int digits = 0;
            int value = 0;
            for (int c = in.read(); ; c = in.read()) {
                if (!comment && c >= '0' && c <= '9') {
                    value = value * 10 + c - '0';
                    digits++;
                    continue;
                }
                if (digits > 0) {
                    if (count == numbers.length) {
                        int[] grown = new int[count * 2];
                        System.arraycopy(numbers, 0, grown, 0, count);
                        numbers = grown;
                    }
                    numbers[count++] = negative ? -value : value;
                }
                digits = 0;
                value = 0;
                negative = !comment && c == '-';
                if (c == '#') {
                    comment = true;
                } else if (c == '\n') {
                    comment = false;
                } else if (c < 0) {
                    break;
                }
            }
            in.close();
        } catch (Exception e) {
            ErrorHandler.record(name);
            return null;
        }
        int[] all = new int[count];
        System.arraycopy(numbers, 0, all, 0, count);
        return all;
    }

    private static int readPos;

    /** The next table of the numbers: a row count, then width numbers a row. */
    private static short[][] readTable(int[] d, int width) {
        short[][] table = new short[d[readPos++]][width];
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < width; j++) {
                table[i][j] = (short) d[readPos++];
            }
        }
        return table;
    }

    static void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                flags = store.getRecord(1)[0];
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Writes the settings record; the run loop calls it when needsUpdate is set. */
    static void update() {
        needsUpdate = false;
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            byte[] record = {(byte) flags};
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, 1);
            } else {
                store.setRecord(1, record, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static boolean hasFlag(int f) {
        return (flags & f) != 0;
    }

    /**
     * Picks the text file of the locale's language (its first two letters), EN when there is none,
     * and loads it when it changed. Each line is an id, a space and the text.
     */
    static void setLocale(String lang) {
        String name = "EN";
        if (lang != null && lang.length() >= 2) {
            InputStream in = GameEngine.class.getResourceAsStream("/" + lang.substring(0, 2) + ".txt");
            if (in != null) {
                name = lang.substring(0, 2);
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        if (name.equals(locale)) {
            return;
        }
        try {
            InputStream in = GameEngine.class.getResourceAsStream("/" + name + ".txt");
            byte[] buffer = new byte[1024];
            int length = 0;
            for (int n; (n = in.read(buffer, length, buffer.length - length)) > 0;) {
                length += n;
                if (length == buffer.length) {
                    byte[] grown = new byte[length * 2];
                    System.arraycopy(buffer, 0, grown, 0, length);
                    buffer = grown;
                }
            }
            in.close();
            String all = new String(buffer, 0, length, "UTF-8");
            String[] loaded = new String[200];
            for (int start = 0, end; start < all.length(); start = end + 1) {
                end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                int space = all.indexOf(' ', start);
                if (space > start && space < end) {
                    String text = all.substring(space + 1, end);
                    loaded[Integer.parseInt(all.substring(start, space))] = text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
                }
            }
            texts = loaded;
            locale = name;
        } catch (Exception e) {
            ErrorHandler.record("/" + name + ".txt");
        }
    }

    /** The text, null while none is loaded or for an id that has none. */
    static String getText(int id) {
        return (texts == null) ? null : texts[id];
    }

    /** Menus, the sprite table, the tile table, the frame lists and the level count. */
    static void loadData() {
        int[] d = readNumbers("/menus.txt");
        if (d != null) {
            readPos = 0;
            menus = new short[20][];
            menuKeys = new short[20][];
            for (int n = d[readPos++]; --n >= 0;) {
                int id = d[readPos++];
                menuKeys[id] = new short[4];
                for (int k = 0; k < 4; k++) {
                    menuKeys[id][k] = (short) d[readPos++];
                }
                menus[id] = new short[d[readPos++] * 4];
                for (int k = 0; k < menus[id].length; k++) {
                    menus[id][k] = (short) d[readPos++];
                }
            }
        }
        d = readNumbers("/data.txt");
        if (d != null) {
            readPos = 0;
            for (int n = d[readPos++]; --n >= 0;) {
                int id = d[readPos++];
                for (int k = 0; k < 10; k++) {
                    metrics[id * 10 + k] = (short) d[readPos++];
                }
            }
            tileTable = new byte[d[readPos++]][12];
            for (int i = 0; i < tileTable.length; i++) {
                for (int k = 0; k < 12; k++) {
                    tileTable[i][k] = (byte) d[readPos++];
                }
            }
            tileFrames = new short[d[readPos++]][];
            for (int i = 0; i < tileFrames.length; i++) {
                tileFrames[i] = new short[d[readPos++] * 2];
                for (int k = 0; k < tileFrames[i].length; k++) {
                    tileFrames[i][k] = (short) d[readPos++];
                }
            }
            levelCount = d[readPos++];
        }
    }

    /** The sprite images /g0.png, /g1.png and so on, as many as the sprite table names. */
    static void loadImages() {
        if (images == null) {
            int count = 0;
            for (int m = 0; m < metrics.length; m += 10) {
                count = Math.max(count, metrics[m] + 1);
            }
            images = new Image[count];
        }
        for (int i = 0; i < images.length; i++) {
            if (images[i] == null) {
                try {
                    images[i] = Image.createImage("/g" + i + ".png");
                } catch (Exception e) {
                    ErrorHandler.record("/g" + i + ".png");
                }
            }
        }
    }

    /**
     * 1 menu music, 2 level music (both loop), 8 click, 9 turn. A device without audio just stays
     * silent, so failures are not recorded.
     */
    static void loadSounds() {
        int[] ids = {1, 2, 8, 9};
        for (int i = 0; i < ids.length; i++) {
            try {
                Player player = Manager.createPlayer(GameEngine.class.getResourceAsStream("/" + ids[i] + ".wav"), "audio/x-wav");
                player.realize();
                if (ids[i] < 3) {
                    player.setLoopCount(-1);
                }
                players[ids[i]] = player;
            } catch (Throwable t) {
            }
        }
    }

    // ------------------------------------------------------------------ sound

    static void playSound(int id) {
        if (!hasFlag(1) || players[id] == null) {
            return;
        }
        try {
            if (id < 3) {
                music = id;
            }
            players[id].start();
        } catch (Throwable t) {
        }
    }

    static void stopSound() {
        music = -1;
        pausedMusic = -1;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Throwable t) {
                }
            }
        }
    }

    /** Stops the music but keeps it for resumeSound. */
    static void pauseSound() {
        int paused = music;
        stopSound();
        pausedMusic = paused;
    }

    static void resumeSound() {
        int paused = pausedMusic;
        pausedMusic = -1;
        if (paused >= 0) {
            playSound(paused);
        }
    }

    // ------------------------------------------------------------------ texts and menus

    /** The lines of text, broken at spaces, that fit width; the first line has indent less. */
    static String[] wrapText(String text, Font font, int width, int indent) {
        Vector lines = new Vector();
        int length = text.length();
        int room = width - indent;
        for (int start = 0; start < length;) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = length;
            }
            while (end < length) {
                int next = text.indexOf(' ', end + 1);
                if (next < 0) {
                    next = length;
                }
                if (font.substringWidth(text, start, next - start) > room) {
                    break;
                }
                end = next;
            }
            lines.addElement(text.substring(start, end));
            start = end + 1;
            room = width;
        }
        String[] all = new String[lines.size()];
        lines.copyInto(all);
        return all;
    }

    /**
     * Opens menu id over whatever is shown, pushing the visible menu on menuQueue, selects its first
     * item that is not a label and builds its touch regions: one a selectable item, then the soft
     * keys, with room for one more.
     */
    static void openMenu(int id) {
        if (menuVisible) {
            menuQueue.addElement(new Integer(menuId));
        }
        menuId = id;
        short[] items = menus[id];
        int count = items.length >> 2;
        selectedItem = -1;
        shownItem = -1;
        int selectable = 0;
        for (int i = count; --i >= 0;) {
            if ((items[(i << 2) + 1] & 1) == 0) {
                selectedItem = i;
                selectable++;
            }
        }
        leftAction = menuKeys[id][0];
        rightAction = menuKeys[id][1];

        int w = GameCanvas.canvasWidth;
        int h = GameCanvas.canvasHeight;
        int bar = Math.max(32, metrics[864]) + 4;
        itemHeight = GameCanvas.fonts[1].getHeight() + 8;
        menuContentHeight = count * itemHeight;
        menuHeight = Math.min(menuContentHeight, h - bar - 16);
        menuTop = (h - bar - menuHeight) / 2;
        menuScroll = menuTop;

        regionLimit = selectable + 3;
        GameCanvas.resetRegions(0);
        for (int i = 0; i < count; i++) {
            if ((items[(i << 2) + 1] & 1) == 0) {
                GameCanvas.addRegion(12, menuTop + i * itemHeight, w - 24, itemHeight - 1, 0, i);
            }
        }
        addSoftKeyRegions();
        needsRedraw = true;
    }

    /** Type 1 regions over the soft-key buttons: -6 on the left, -7 on the right. */
    private static void addSoftKeyRegions() {
        int w = Math.max(32, metrics[863]);
        int h = Math.max(32, metrics[864]);
        int y = GameCanvas.canvasHeight - h - 2;
        GameCanvas.addRegion(2, y, w, h, 1, -6);
        GameCanvas.addRegion(GameCanvas.canvasWidth - 2 - w, y, w, h, 1, -7);
    }

    /** Selects the next item that is not a label; a menu with none scrolls down an item instead. */
    static void selectNext() {
        short[] items = menus[menuId];
        for (int i = selectedItem + 1; i < items.length >> 2; i++) {
            if ((items[(i << 2) + 1] & 1) == 0) {
                selectedItem = i;
                return;
            }
        }
        if (selectedItem < 0) {
            menuScroll = Math.max(menuScroll - itemHeight, menuTop + menuHeight - menuContentHeight);
        }
    }

    static void selectPrevious() {
        short[] items = menus[menuId];
        for (int i = selectedItem - 1; i >= 0; i--) {
            if ((items[(i << 2) + 1] & 1) == 0) {
                selectedItem = i;
                return;
            }
        }
        if (selectedItem < 0) {
            menuScroll = Math.min(menuScroll + itemHeight, menuTop);
        }
    }

    static void activateItem() {
        if (selectedItem >= 0) {
            runAction(menus[menuId][(selectedItem << 2) + 2]);
        }
    }

    /** Closes the menu layer onto the board, as GameCanvas does. */
    private static void closeMenu() {
        menuQueue.removeAllElements();
        menuVisible = false;
        needsRedraw = true;
        GameCanvas.setRegionSet(false);
    }

    /**
     * 1 play, 2 help, 3 quit, 4 and 5 sound on or off at the first visit, 6 resume, 7 restart, 8 main
     * menu, 9 start the level, 102 toggle the selected item's flag, 200 + id open menu id.
     */
    static void runAction(int a) {
        switch (a) {
            case 1:
                for (int x = 4; --x >= 0;) {
                    counters[x][0] = 0;
                }
                GameCanvas.level = 0;
                menuQueue.removeAllElements();
                menuVisible = false;
                GameCanvas.splash = new SplashScreen(splashOwner, 2, 9);
                break;
            case 2:
                menuVisible = false;
                splashOwner.setState(18);
                break;
            case 3:
                splashOwner.setState(7);
                break;
            case 4:
            case 5:
                flags = (a == 4) ? flags | 1 : flags & ~1;
                needsUpdate = true;
                menuQueue.removeAllElements();
                menuVisible = false;
                openMenu(0);
                menuVisible = true;
                playSound(1);
                break;
            case 6:
                closeMenu();
                stopSound();
                playSound(2);
                break;
            case 7:
                for (int x = 4; --x >= 0;) {
                    counters[x][0] = 0;
                }
                closeMenu();
                GameCanvas.splash = new SplashScreen(splashOwner, 2, 9);
                break;
            case 8:
                menuQueue.removeAllElements();
                menuVisible = false;
                splashOwner.setState(8);
                stopSound();
                playSound(1);
                break;
            case 9:
                closeMenu();
                break;
            case 102:
                int flag = menus[menuId][(selectedItem << 2) + 3];
                flags ^= flag;
                needsUpdate = true;
                if (flag == 1) {
                    stopSound();
                    playSound(1);
                }
                break;
            default:
                if (a >= 200) {
                    openMenu(a - 200);
                }
                break;
        }
    }

    /** Reopens the menu popped from menuQueue, or closes the menu layer onto the board. */
    static void goBack() {
        if (menuQueue.isEmpty()) {
            closeMenu();
        } else {
            int id = ((Integer) menuQueue.lastElement()).intValue();
            menuQueue.removeElementAt(menuQueue.size() - 1);
            menuVisible = false;
            openMenu(id);
            menuVisible = true;
        }
    }

    /** Per frame: keeps a newly selected item scrolled into view. */
    static void updateMenu() {
        if (selectedItem >= 0 && selectedItem != shownItem) {
            int y = menuScroll + selectedItem * itemHeight;
            if (y < menuTop) {
                menuScroll += menuTop - y;
            } else if (y + itemHeight > menuTop + menuHeight) {
                menuScroll -= y + itemHeight - menuTop - menuHeight;
            }
            shownItem = selectedItem;
        }
    }

    /** A key pressed on the pause screen resumes, but for '0', which the run loop's action 40 takes. */
    static void handleMenuKey(int key) {
        if (GameCanvas.paused && key != Canvas.KEY_NUM0) {
            GameCanvas.resume();
        }
    }

    /**
     * The menus of the main menu's screens (ids below 13, and about) cover the screen; the game's
     * menus are a box over the board. Items move with menuScroll.
     */
    static void drawMenu(Graphics g) {
        int w = GameCanvas.canvasWidth;
        int h = GameCanvas.canvasHeight;
        int[] colors = GameCanvas.colors;
        if (menuId < 13 || menuId == 18) {
            g.setColor(colors[1]);
            g.fillRect(0, 0, w, h);
        }
        g.setColor(colors[2]);
        g.fillRect(8, menuTop - 4, w - 16, menuHeight + 8);
        g.setClip(8, menuTop, w - 16, menuHeight);
        g.setFont(GameCanvas.fonts[1]);
        short[] items = menus[menuId];
        for (int i = 0; i < items.length >> 2; i++) {
            int y = menuScroll + i * itemHeight;
            String text = getText(items[i << 2]);
            if (items[(i << 2) + 2] == 102) {
                text += ": " + getText(hasFlag(items[(i << 2) + 3]) ? 11 : 12);
            }
            if (i == selectedItem) {
                g.setColor(colors[4]);
                g.fillRect(12, y, w - 24, itemHeight - 1);
            }
            g.setColor(colors[(i == selectedItem) ? 5 : 6]);
            g.drawString(text, w >> 1, y + 4, Graphics.HCENTER | Graphics.TOP);
        }
        g.setClip(0, 0, w, h);
        drawSoftKeys(g, menuKeys[menuId][2], menuKeys[menuId][3]);
    }

    /** Sprite 86 in the bottom corners, the right one mirrored, with their labels; 0 draws none. */
    private static void drawSoftKeys(Graphics g, int left, int right) {
        int y = GameCanvas.canvasHeight - metrics[864] - 2;
        g.setFont(GameCanvas.fonts[0]);
        g.setColor(GameCanvas.colors[6]);
        if (left != 0) {
            spriteAnchor[86] = 0;
            spriteX[86] = 2;
            spriteY[86] = (short) y;
            drawSprite(g, 86, false);
            g.drawString(getText(left), 4, y - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (right != 0) {
            spriteAnchor[86] = 2;
            spriteX[86] = (short) (GameCanvas.canvasWidth - metrics[863] - 2);
            spriteY[86] = (short) y;
            drawSprite(g, 86, false);
            g.drawString(getText(right), GameCanvas.canvasWidth - 4, y - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    // ------------------------------------------------------------------ sprites

    /** Frame of a sprite with its top-left at x, y plus the sprite's draw offset. */
    private static void drawFrame(Graphics g, int id, int frame, int x, int y, int transform) {
        int m = id * 10;
        Image image = images[metrics[m]];
        if (image != null) {
            g.drawRegion(image, metrics[m + 1] + frame * metrics[m + 3], metrics[m + 2], metrics[m + 3], metrics[m + 4],
                    transform, x + metrics[m + 5], y + metrics[m + 6], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws sprite id at spriteX, spriteY with the transform in spriteAnchor (0 none, 2 mirrored);
     * centred on that point when flag is set.
     */
    static void drawSprite(Graphics g, int id, boolean flag) {
        int x = spriteX[id];
        int y = spriteY[id];
        if (flag) {
            x -= metrics[id * 10 + 3] >> 1;
            y -= metrics[id * 10 + 4] >> 1;
        }
        drawFrame(g, id, 0, x, y, spriteAnchor[id]);
    }

    // ------------------------------------------------------------------ board

    /**
     * Reads /l<level>.txt: rows and columns, a tile type a cell, then the routes, markers,
     * switches, links and triggers. Adds every Cell, tiles and cars, to v.
     */
    static void loadLevel(Vector v, int level) {
        int[] d = readNumbers("/l" + level + ".txt");
        readPos = 0;
        rowCount = d[readPos++];
        columnCount = d[readPos++];
        tiles = new ItemData[rowCount][columnCount];
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < columnCount; c++) {
                byte[] type = tileTable[d[readPos]];
                ItemData tile = new ItemData();
                tile.typeId = (byte) d[readPos++];
                tile.data = type;
                tile.height = type[2];
                short frame = type[1];
                if (type[3] == 0) {
                    frame = (short) frameFor(type[11], 0);
                }
                if (type[3] >= 0) {
                    short state = (short) ((type[3] == 0) ? 0 : 10);
                    tile.control = new short[] {type[3], state, frame, state, 0, -1};
                }
                tile.params = new short[] {(short) r, (short) c, frame, type[0]};
                tiles[r][c] = tile;
                v.addElement(new Cell(r * columnCount + c, c, r, type[2], tile));
            }
        }
        routes = readTable(d, 6);
        markers = readTable(d, 2);
        switches = readTable(d, 5);
        links = readTable(d, 4);
        triggers = readTable(d, 4);

        actors = new ExtendedCell[routes.length][];
        paths = new short[routes.length][PATH];
        for (int i = 0; i < routes.length; i++) {
            actors[i] = new ExtendedCell[routes[i][3]];
            paths[i][0] = (short) (((routes[i][0] * columnCount + routes[i][1]) << 4) | (routes[i][2] << 2) | routes[i][2]);
            for (int k = 0; k < actors[i].length; k++) {
                ExtendedCell car = new ExtendedCell();
                car.stage = 1;
                car.hidden = true;
                placeCar(car, i, 0);
                actors[i][k] = car;
                v.addElement(car);
            }
        }
        counters[3][1] = 0;
        busyFrames = 0;

        mapOffsetX = (rowCount - 1) * 24;
        topMargin = 2 * GameCanvas.fonts[0].getHeight() + 4;
        viewX = (GameCanvas.canvasWidth - 48 - (columnCount - rowCount) * 24) / 2;
        viewY = Math.max(metrics[654] + 24, topMargin);
        cursorRow = rowCount / 2;
        cursorCol = columnCount / 2;

        int x = metrics[653] + 4;
        GameCanvas.setTextItem(3, x, 2 + GameCanvas.fonts[0].getHeight(), GameCanvas.canvasWidth - x - 2,
                GameCanvas.fonts[0].getHeight(), 1 | 16);
        GameCanvas.setTextScroll(3, -1, 0);
    }

    /** Frame of pair i of frame list n: a rotating piece shows pair i in orientation i. */
    static int frameFor(int n, int i) {
        return tileFrames[n][i << 1];
    }

    /**
     * The direction a train moving in direction d leaves tile r, c by, routed by the pair of the
     * tile's current frame; -1 when there is no track that way.
     */
    private static int exitFor(int r, int c, int d) {
        ItemData tile = tiles[r][c];
        short[] pairs = tileFrames[tile.data[11]];
        for (int k = 0; k < pairs.length; k += 2) {
            if (pairs[k] == tile.sprite.frame) {
                int side = pairs[k + 1] / SIDE_DIGIT[(d + 2) & 3] % 10;
                return (side > 3) ? -1 : side;
            }
        }
        return -1;
    }

    /** Points may be thrown only while no car stands on them. */
    static boolean canToggle(int r, int c) {
        return tiles[r][c].car == null;
    }

    /** False while a switch not yet used locks the tile. */
    static boolean isTileActive(int r, int c) {
        for (int i = 0; i < switches.length; i++) {
            if (switches[i][3] == r && switches[i][4] == c && switches[i][2] != 1) {
                return false;
            }
        }
        return true;
    }

    /** Throws the points linked to the points at r, c, which GameCanvas has just thrown. */
    static void toggleTile(int r, int c) {
        for (int i = 0; i < links.length; i++) {
            short[] l = links[i];
            if (l[0] == r && l[1] == c) {
                throwPoints(l[2], l[3]);
            } else if (l[2] == r && l[3] == c) {
                throwPoints(l[0], l[1]);
            }
        }
    }

    private static void throwPoints(int r, int c) {
        short[] s = tiles[r][c].control;
        s[1] = (short) ((s[1] == 10) ? 11 : 10);
        s[2] = (short) ((s[1] == 10) ? 0 : 1);
        s[3] = s[1];
        tiles[r][c].sprite.frame = s[2];
        boardCached = false;
    }

    /** [0] is the index of the switch at r, c, or -1. */
    static byte[] findSwitch(int r, int c) {
        byte[] found = {-1};
        for (int i = 0; i < switches.length; i++) {
            if (switches[i][0] == r && switches[i][1] == c) {
                found[0] = (byte) i;
            }
        }
        return found;
    }

    /** Uses switch i, which unlocks its tile. */
    static void activateSwitch(int i) {
        switches[i][2] = 1;
        boardCached = false;
    }

    /** Adds a short-lived mark at a tile; replace first drops the marks of the same type. */
    static void triggerAction(int type, int col, int row, int a, int b, boolean replace) {
        if (replace) {
            for (int k = effects.size(); --k >= 0;) {
                if (((int[]) effects.elementAt(k))[0] == type) {
                    effects.removeElementAt(k);
                }
            }
        }
        effects.addElement(new int[] {type, col, row, a, b, 8});
    }

    /** Slides the view so that the cursor's tile stands clear of the HUD and the soft keys. */
    static void onCursorMoved() {
        int oldX = viewX;
        int oldY = viewY;
        int x = viewX + (cursorCol - cursorRow) * 24;
        int y = viewY + (cursorCol + cursorRow) * 12;
        int top = Math.max(metrics[654] + 24, topMargin);
        int bottom = GameCanvas.canvasHeight - Math.max(32, metrics[864]) - 4;
        if (x < 0) {
            viewX -= x;
        } else if (x + 48 > GameCanvas.canvasWidth) {
            viewX -= x + 48 - GameCanvas.canvasWidth;
        }
        if (y < top) {
            viewY += top - y;
        } else if (y + 24 > bottom) {
            viewY -= y + 24 - bottom;
        }
        if (oldX != viewX || oldY != viewY) {
            boardCached = false;
        }
    }

    /** A tile's 48 x 24 diamond with its box's top-left at x, y. */
    private static void drawDiamond(Graphics g, int x, int y) {
        g.drawLine(x, y + 12, x + 24, y);
        g.drawLine(x + 24, y, x + 48, y + 12);
        g.drawLine(x + 48, y + 12, x + 24, y + 24);
        g.drawLine(x + 24, y + 24, x, y + 12);
    }

    /**
     * The tiles go into the back buffer only when it is not cached, with their outlines in the
     * alternate view; the cars, the cursor and the marks are drawn on top.
     */
    final void drawBoard(Graphics g, int viewX, int viewY) {
        int w = GameCanvas.canvasWidth;
        int h = GameCanvas.canvasHeight;
        int[] colors = GameCanvas.colors;
        if (!boardCached) {
            Graphics b = backGraphics;
            b.setClip(0, 0, w, h);
            b.setColor(colors[8]);
            b.fillRect(0, 0, w, h);
            b.setColor(colors[10]);
            for (int k = 0; k < boards.length; k++) {
                Cell cell = boards[k];
                if (!(cell instanceof ExtendedCell)) {
                    drawFrame(b, cell.sprite, cell.frame, viewX + cell.screenX, viewY + cell.screenY, 0);
                    if (altView) {
                        drawDiamond(b, viewX + cell.screenX, viewY + cell.screenY);
                    }
                }
            }
            boardCached = true;
        }
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int k = 0; k < boards.length; k++) {
            if (boards[k] instanceof ExtendedCell) {
                ExtendedCell car = (ExtendedCell) boards[k];
                if (!car.hidden) {
                    int x = viewX + car.spanX - 2 * car.spanY + 24 - (metrics[423] >> 1);
                    int y = viewY + (car.spanX >> 1) + car.spanY - car.gridZ * 12 - (metrics[424] >> 1);
                    drawFrame(g, 42, car.frame, x, y, 0);
                }
            }
        }
        g.setColor(colors[13]);
        drawDiamond(g, viewX + (cursorCol - cursorRow) * 24, viewY + (cursorCol + cursorRow) * 12);
        for (int k = 0; k < effects.size(); k++) {
            int[] e = (int[]) effects.elementAt(k);
            int x = viewX + (e[1] - e[2]) * 24;
            int y = viewY + (e[1] + e[2]) * 12;
            if (e[0] == 4) {
                g.setColor(colors[14]);
                drawDiamond(g, x, y - (8 - e[5]));
            } else {
                g.setColor(colors[17]);
                g.fillArc(x + 12, y - 6, 24, 24, 0, 360);
            }
        }
    }

    /** Counters on the first line, the level name (text item 3) on the second, the icon on the left. */
    final void drawHud(Graphics g) {
        Font font = GameCanvas.fonts[0];
        int x = metrics[653] + 4;
        g.setColor(GameCanvas.colors[7]);
        g.fillRect(0, 0, GameCanvas.canvasWidth, 2 * font.getHeight() + 4);
        spriteAnchor[65] = 0;
        spriteX[65] = 0;
        spriteY[65] = 0;
        drawSprite(g, 65, false);
        g.setFont(font);
        g.setColor(GameCanvas.colors[18]);
        g.drawString(getText(61) + " " + counters[0][0] + "  " + getText(66) + " " + counters[1][0]
                + "  " + getText(67) + " " + counters[2][0] + "  " + getText(68) + " " + counters[3][0], x, 2,
                Graphics.LEFT | Graphics.TOP);
        GameCanvas.drawWrappedText(getText(menus[14][4]), 3, font, g);
        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    }

    /** The message box of states 15 and 16, sprite 70 at its corners, and the soft keys. */
    final void drawMessages(Graphics g, String[] lines, int width) {
        Font font = GameCanvas.fonts[1];
        int x = metrics[703];
        int height = (lines.length + 1) * font.getHeight();
        int y = (GameCanvas.canvasHeight - height) / 2;
        g.setColor(GameCanvas.colors[2]);
        g.fillRect(x, y, width, height);
        for (int k = 0; k < 4; k++) {
            spriteAnchor[70] = (byte) ((k & 1) * 2);
            spriteX[70] = (short) (x + (k & 1) * width);
            spriteY[70] = (short) (y + (k >> 1) * height);
            drawSprite(g, 70, true);
        }
        g.setFont(font);
        g.setColor(GameCanvas.colors[6]);
        for (int k = 0; k < lines.length; k++) {
            g.drawString(lines[k], GameCanvas.canvasWidth >> 1, y + (font.getHeight() >> 1) + k * font.getHeight(),
                    Graphics.HCENTER | Graphics.TOP);
        }
        if (GameCanvas.state == 15) {
            drawSoftKeys(g, 63, 0);
        } else {
            drawSoftKeys(g, 64, 65);
        }
    }

    // ------------------------------------------------------------------ trains

    /**
     * Per frame: time, marks, the end-of-level delay, moves, departures and the trains, then the
     * Cells are sorted again for depth.
     */
    static void updateGame() {
        if (++counters[3][1] % 11 == 0) {
            counters[3][0]++;
        }
        for (int k = effects.size(); --k >= 0;) {
            if (--((int[]) effects.elementAt(k))[5] <= 0) {
                effects.removeElementAt(k);
            }
        }
        if (boardBusy) {
            if (--busyFrames == 0) {
                endLevel();
            }
            return;
        }
        // A control whose state differs from the one last counted was operated: one move
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < columnCount; c++) {
                short[] s = tiles[r][c].control;
                if (s != null && s[1] != s[3]) {
                    s[3] = s[1];
                    counters[2][0]++;
                }
            }
        }
        boolean arrived = true;
        for (int i = 0; i < actors.length && !boardBusy; i++) {
            moveTrain(i);
            arrived &= actors[i][0].stage == 2;
        }
        if (arrived && !boardBusy) {
            stopBoard(15);
        }
        Cell.sortByKey(boards);
    }

    /**
     * Train i departs once its delay has passed and its start tile is free, then goes one step a
     * frame. Entering a tile it stops before a red signal or a closed gate, and crashes off the
     * board, where the tile has no track from its side, or into a car. At its station's centre it
     * arrives.
     */
    private static void moveTrain(int i) {
        ExtendedCell[] cars = actors[i];
        ExtendedCell engine = cars[0];
        short[] route = routes[i];
        if (engine.stage == 1) {
            if (counters[3][1] < route[5] || tiles[route[0]][route[1]].car != null) {
                return;
            }
            int out = exitFor(route[0], route[1], route[2]);
            if (out < 0) {
                crash(i, null, route[0], route[1]);
                return;
            }
            paths[i][0] = (short) (((route[0] * columnCount + route[1]) << 4) | (route[2] << 2) | out);
            for (int k = 0; k < cars.length; k++) {
                cars[k].stage = 0;
            }
            engine.step = -1;
        } else if (engine.stage != 0) {
            return;
        }
        int step = engine.step + 1;
        if (step > 0 && step % STEPS == 0) {
            int e = paths[i][(step / STEPS - 1) % PATH];
            int d = e & 3;
            int r = (e >> 4) / columnCount + ROW_STEP[d];
            int c = (e >> 4) % columnCount + COL_STEP[d];
            if (r < 0 || c < 0 || r >= rowCount || c >= columnCount) {
                crash(i, null, r - ROW_STEP[d], c - COL_STEP[d]);
                return;
            }
            ItemData tile = tiles[r][c];
            short[] s = tile.control;
            if (s != null && (s[0] == 2 || s[0] == 3)) {
                if (s[1] == 10) {
                    s[5] = (short) i;
                    return;
                }
                s[5] = -1;
            }
            int out = exitFor(r, c, d);
            if (out < 0 || tile.car != null) {
                crash(i, tile.car, r, c);
                return;
            }
            paths[i][(step / STEPS) % PATH] = (short) (((r * columnCount + c) << 4) | (d << 2) | out);
            for (int k = 0; k < triggers.length; k++) {
                if (triggers[k][0] == r && triggers[k][1] == c) {
                    s = tiles[triggers[k][2]][triggers[k][3]].control;
                    s[1] = 10;
                    s[3] = 10;
                    s[2] = (short) ((s[2] == 2) ? 3 : (s[2] == 1) ? 0 : s[2]);
                    tiles[triggers[k][2]][triggers[k][3]].sprite.frame = s[2];
                    boardCached = false;
                }
            }
        }
        engine.step = (short) step;
        for (int k = 0; k < cars.length; k++) {
            ExtendedCell car = cars[k];
            int at = step - k * STEPS;
            if (at >= 0) {
                ItemData from = tiles[car.tileIndex / columnCount][car.tileIndex % columnCount];
                if (from.car == car) {
                    from.car = null;
                }
                placeCar(car, i, at);
                car.hidden = false;
                tiles[car.tileIndex / columnCount][car.tileIndex % columnCount].car = car;
            }
        }
        short[] station = markers[route[4]];
        if (step % STEPS == 3 && engine.tileIndex == station[0] * columnCount + station[1]) {
            for (int k = 0; k < cars.length; k++) {
                ItemData on = tiles[cars[k].tileIndex / columnCount][cars[k].tileIndex % columnCount];
                if (on.car == cars[k]) {
                    on.car = null;
                }
                cars[k].hidden = true;
                cars[k].stage = 2;
            }
            counters[0][0] += 100;
            counters[1][0]++;
        }
    }

    /**
     * Puts a car at step at of train i's path: six steps a tile, from the edge it enters by through
     * the centre to the edge it leaves by. Its frame is the direction it moves in.
     */
    private static void placeCar(ExtendedCell car, int i, int at) {
        int e = paths[i][(at / STEPS) % PATH];
        int index = e >> 4;
        int p = at % STEPS - 3;
        int d = (p < 0) ? (e >> 2) & 3 : e & 3;
        car.spanX = (short) ((index % columnCount) * 24 + Math.min(23, 12 + SPAN_X[d] * p));
        car.spanY = (short) ((index / columnCount) * 12 + Math.min(11, 6 + SPAN_Y[d] * p));
        car.tileIndex = (short) index;
        car.frame = d;
        car.updateSortKey();
    }

    /** Train i, and the train of the car it met, crash at tile r, c. */
    private static void crash(int i, ExtendedCell met, int r, int c) {
        for (int t = 0; t < actors.length; t++) {
            for (int k = 0; k < actors[t].length; k++) {
                if (actors[t][k] == met) {
                    for (k = 0; k < actors[t].length; k++) {
                        actors[t][k].stage = 3;
                    }
                    break;
                }
            }
        }
        for (int k = 0; k < actors[i].length; k++) {
            actors[i][k].stage = 3;
        }
        triggerAction(1, c, r, 0, 0, false);
        stopBoard(16);
    }

    /** The board is busy a short while, then shows state 15 or 16. */
    private static void stopBoard(int state) {
        boardBusy = true;
        busyFrames = 12;
        result = state;
    }

    private static void endLevel() {
        if (result == 15) {
            GameCanvas.messages = new String[] {getText(60), getText(61) + " " + counters[0][0]};
        } else {
            GameCanvas.messages = new String[] {getText(62)};
        }
        splashOwner.setState(result);
        stopSound();
        GameCanvas.resetRegions(0);
        regionLimit = 2;
        addSoftKeyRegions();
        GameCanvas.setRegionSet(true);
        needsRedraw = true;
    }
}
