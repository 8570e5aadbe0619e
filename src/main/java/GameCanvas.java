/*
 * Runs a MIDP full-screen canvas whose run() loop polls input, applies touch drags to the view,
 * advances the current state through GameEngine, repaints and sleeps to pace frames at about 90
 * ms. Device callbacks only record input. keyPressed and keyReleased mark one of 22 key slots,
 * updateKeyStates folds the slots into per-action states that isKeyActive reads, and the pointer
 * methods hit-test packed touch regions to nudge the view, pick a board cell or replay a key. All
 * state is static and shared with GameEngine, which owns menus, board, cursor and sound, and state
 * selects both what paint draws and what the loop updates. setState(9) builds the in-game region
 * set, resetRegions and addRegion fill the menu set, and setRegionSet picks the set that
 * hit-testing uses. drawWrappedText and drawLabel render ten configurable text boxes with
 * wrapping, clipping and marquee scrolling.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor stores the engine in a static field that all code here reads, so creating a
 * second canvas would replace the engine seen by the first.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static GameEngine game;
    /**
     * Loop condition for run(); once it is false the loop ends and any action still at state 5 is
     * demoted to 10.
     */
    private static boolean running = true;
    /**
     * Set by pause() outside the loading states 5 and 6 and cleared by resume(). While it is set,
     * paint shows only the pause screen and run() skips input and state updates, but it still
     * delivers a key stored by keyPressed.
     */
    static boolean paused = false;
    /**
     * End time of the previous pass; run() sleeps for 90 ms minus the time elapsed since then.
     */
    private static long lastFrameTime;

    static Thread thread = null;

    // Screen dimensions
    static int canvasWidth = 0;
    /**
     * canvasWidth and canvasHeight are set in the constructor and by sizeChanged; every region
     * row, button position and loading bar here is computed from them.
     */
    static int canvasHeight = 0;

    // Components
    static int colors[];

    /**
     * Indexed 0 for message lists, 1 for loading text, and 2 for the line spacing of the pause
     * screen.
     */
    static Font fonts[];
    static SplashScreen splash; // null if no current splash screen
    /**
     * Time of the last splash-image load in state 6. A value of 0 makes the next pass load at
     * once, and keyPressed writes 0 during loading or a splash so that a key press skips the 3 s
     * wait.
     */
    static long lastImageAttempt = 0L;

    /**
     * Image drawn centred in states 5 and 6 and by the type 6 splash; the level-loading path of
     * loadState clears it.
     */
    static Image image = null;
    /**
     * Number of the next /s0N.png to try, and also the offset of the background colour colors[25 +
     * imageIndex]; both loads and failed loads raise it.
     */
    private static int imageIndex = 0;
    /**
     * The first entry to state 8 opens menu 1, and later entries open menu 0.
     */
    private static boolean shownIntro = false;

    static OverlayScreen overlay = null; // null if no current overlay screen
    private static boolean lockFirstSound = false;
    /**
     * The values handled here are -1, 2, 3, 5 to 9, 15, 16 and 18; paint and run() each switch on
     * it, and only setState also does entry work such as menus and regions.
     */
    static int state = -1; // Game state

    // Touch region map
    private static int defaultRegions[][] = null;
    /**
     * In-game touch regions, nine rows built by setState(9); defaultRegions holds the 27 menu rows
     * that addRegion fills. Each row packs three ints: [0] holds y in the high half and x in the
     * low half, [1] holds height and width the same way, and [2] holds value and type. A row whose
     * type half is negative, such as one set to 0xFFFFFFFF, is ignored by findRegion.
     */
    private static int regions[][] = null;
    /**
     * The set that findRegion searches, either regions or defaultRegions as chosen by
     * setRegionSet; disableRegion and updateRegion also point it back at regions.
     */
    private static int activeRegions[][] = null;

    /**
     * Number of defaultRegions rows that addRegion has filled since the last resetRegions.
     */
    private static int regionCount = 0;
    /**
     * Row hit by the current touch, or -1. A release counts as a tap only when it lands on this
     * same row.
     */
    private static int pressedRegion = -1;
    /**
     * Records which set setRegionSet chose, so that setState(9) and resetRegions repoint
     * activeRegions only when the array they rebuilt is the one in use.
     */
    private static boolean usingDefaultRegions = false;

    // Pointer + drag
    private static boolean dragLocked = false;
    /**
     * dragLocked (above) freezes drag scrolling until release once a touch slides from an edge
     * strip back onto the board without first sliding from the board onto an edge; dragged records
     * that earlier board-to-edge move. scrolling marks a drag of 5 px or more within one frame,
     * and that turns the following release into a non-tap.
     */
    private static boolean dragged = false;
    private static boolean scrolling = false;

    /**
     * Last pointer position; pointerDragged adds the difference from it to deltaX and deltaY.
     */
    private static int pointerX = 0;
    private static int pointerY = 0;

    /**
     * Drag distance gathered since the last updateScroll, which applies the distance once and then
     * zeroes it.
     */
    private static int deltaX = 0;
    private static int deltaY = 0;
    /**
     * Edge-strip nudge applied on every frame while it is nonzero. The low 16 bits move viewX and
     * the high 16 bits move viewY, each read as a signed short. The top strip gives 20 << 16, and
     * the left strip gives 0xFFEC, which is -20, so viewX grows by 20 on each frame.
     */
    private static int scrollAmount = 0;

    // Keyboard state (22 keys)
    private static byte[][] keyTable;

    /**
     * Set to the number of keyTable rows (22) by the keyStates initializer below, which also
     * builds keyTable. keyStates has one entry per row: 5 on the update in which a key is first
     * pressed, 10 while it is held, and 0 otherwise.
     */
    private static int keyCount;

    // Each row: action id, flags, then the key slots that trigger the action
    private static byte[] keyStates = new byte[keyCount = (keyTable = new byte[][] {
            {15, 0, 0, 7}, {20, 0, 3, 13}, {25, 0, 1, 9}, {30, 0, 2, 11}, {31, 0, 6}, {32, 0, 8}, {33, 0, 12},
            {34, 0, 14}, {35, 0, 15}, {95, 0, 16}, {36, 0, 4, 10}, {40, 0, 5}, {45, 0, 18}, {46, 0, 4, 10},
            {50, 0, 17}, {55, 0, 0, 7}, {60, 0, 3, 13}, {65, 0, 4, 10}, {85, 0, 17}, {80, 0, 18},
            {99, 0, 9, 1}, {100, 0, 11, 2}}).length];
    /**
     * One entry per key slot: 20 on the press, advanced to 30 (held) by updateKeyStates, and 10
     * once released. Slots are the indexes keyPressed assigns, for example 4 for code -5 and 5 to
     * 14 for the digits 0 to 9.
     */
    private static byte[] keyHeld = new byte[22];
    /**
     * Release requests per slot; a value of 10 (or 40) makes the next updateKeyStates mark the
     * slot as released and clear the request.
     */
    private static byte[] keyReleasedFlags = new byte[22];

    /**
     * Ten text boxes of ten shorts each: x, y, width, height, flags, enabled (1 after
     * setTextItem), then the clip x, y, width and height written by setTextBounds.
     */
    static short[] textItems = new short[10 * 10];
    /**
     * Three shorts per box: the scroll step per draw, a second step, and the current scroll
     * offset.
     */
    private static short[] textState = new short[3 * 10];
    /**
     * Per-box marker written by the vertical clamp in drawWrappedText: 0 when free, 1 when held at
     * the lower limit, and 2 when held at 0.
     */
    private static short[] textFlags = new short[10];
    /**
     * A one-element array reused for unwrapped text, so that no array is allocated on each draw.
     */
    private static String[] singleLine = new String[1];
    /**
     * Font used to space the message list in states 2 and 3; it is set to the default font on
     * entering state 5.
     */
    private static Font font;
    /**
     * Top of the message list in states 2 and 3. setState resets it to one line height, and
     * actions 20 and 15 move it by one line.
     */
    private static int scrollY = 0;

    /**
     * Index of the current level. State 15 raises it, and loadState in mode 2 loads the level with
     * this index.
     */
    static int level = 0;
    static int roundIndex = 1;
    static int stageIndex = 1;
    static int selectedIndex = -1;
    /**
     * Lines drawn in states 2 and 3 and passed to drawMessages in states 15 and 16.
     */
    static String[] messages = null;

    static int retryCount = 0;
    static int menuIndex = 0;

    /**
     * Sets the state and does its entry work; states without a case below only change state.
     * scrollY is reset from the font held before this call, so a call made before any font exists
     * leaves scrollY unchanged.
     */
    public final void setState(int newState) {
        state = newState;
        if (font != null) {
            scrollY = font.getHeight();
        }
        switch (state) {
            case 5:
                // Creating the splash screen makes paint draw the loading bar and makes every
                // pointer callback return at once until the splash is cleared.
                splash = new SplashScreen(GameEngine.splashOwner, 1, 6 );
                font = Font.getDefaultFont();
                return;
            case 8:
                // Both branches show the menu over the menu region set; only the menu number
                // depends on whether the intro menu has already been shown once.
                if (!shownIntro) {
                    GameEngine.openMenu(1);
                    GameEngine.menuVisible = true;
                    setRegionSet(true);
                    shownIntro = true;
                } else {
                    GameEngine.openMenu(0);
                    GameEngine.menuVisible = true;
                    setRegionSet(true);
                }

                return;
            case 9:

                /* In-game touch regions */
                if ( GameEngine.metrics != null )
                {
                    // The nine-row array is allocated once and refilled on each entry, so its rows
                    // always match the current canvas size.
                    if ( regions == null )
                    {
                        regions = new int[9][3];
                    }

                    /* Background */
                    regions[0][0] = 0;
                    // Row 0 covers the whole canvas as type 2, meaning board taps. findRegion
                    // scans from the last row down, so any later row that contains the point wins
                    // over it. For a 240 x 320 canvas this word is 0x014000F0.
                    regions[0][1] = ((short) canvasHeight << 16) & 0xFFFF0000 | ((short) canvasWidth) & 0x0000FFFF;
                    regions[0][2] = 2;

                    // Soft-key hit boxes are at least 32 px each way, and k places their top 2 px
                    // above the bottom using the raw metric height. With metrics of 24 and 40 on a
                    // 240 x 320 canvas, i is 32, j is 40 and k is 278.
                    int i = Math.max( 32, GameEngine.metrics[863] );
                    int j = Math.max( 32, GameEngine.metrics[864] );
                    int k = canvasHeight - GameEngine.metrics[864] - 2;

                    /* Top */
                    regions[1][0] = 0;
                    // Rows 1 to 4 are strips of zero thickness along the edges. The top strip has
                    // width canvasWidth and height 0, so only y == 0 hits it, because findRegion
                    // tests with <=. Its type 4 and value 20 make pointerPressed add 20 to viewY
                    // on each frame.
                    regions[1][1] = 0 | ((short) canvasWidth) & 0x0000FFFF;
                    regions[1][2] = ((short) 0x14 << 16) & 0xFFFF0000 | ((short) 0x04) & 0x0000FFFF;

                    /* Bottom */
                    regions[2][0] = ((short) canvasHeight << 16) & 0xFFFF0000;
                    // The bottom strip lies on y == canvasHeight with value 0xFFEC (-20), which
                    // subtracts 20 from viewY on each frame.
                    regions[2][1] = 0 | ((short) canvasWidth) & 0x0000FFFF;
                    regions[2][2] = ((short) 0xFFEC << 16) & 0xFFFF0000 | ((short) 0x04) & 0x0000FFFF;

                    /* Left */
                    regions[3][0] = 0;
                    // The left strip, on x == 0, is type 3 with value -20; updateScroll subtracts
                    // the low half, so viewX grows by 20.
                    regions[3][1] = ((short) canvasHeight << 16) & 0xFFFF0000;
                    regions[3][2] = ((short) 0xFFEC << 16) & 0xFFFF0000 | ((short) 0x03) & 0x0000FFFF;

                    /* Right */
                    regions[4][0] = 0 | ((short) canvasWidth) & 0x0000FFFF;
                    // The right strip, on x == canvasWidth, has value 20 and so subtracts 20 from
                    // viewX.
                    regions[4][1] = ((short) canvasHeight << 16) & 0xFFFF0000;
                    regions[4][2] = ((short) 0x14 << 16) & 0xFFFF0000 | ((short) 0x03) & 0x0000FFFF;

                    /* Right Softkey */
                    regions[5][0] = ((short) k << 16) & 0xFFFF0000 | (((short) canvasWidth - 2 - i) & 0x0000FFFF);
                    // The right soft key is type 1 with value 0xFFF9 (-7), so a tap replays key
                    // code -7; it sits 2 px from the right edge, and layoutButtons can move it
                    // later.
                    regions[5][1] = ((short) j << 16) & 0xFFFF0000 | ((short) i) & 0x0000FFFF;
                    regions[5][2] = ((short) 0xFFF9 << 16) & 0xFFFF0000 | ((short) 0x01) & 0x0000FFFF;

                    /* Left Softkey */
                    regions[6][0] = ((short) k << 16) & 0xFFFF0000 | 2;
                    // The left soft key sits at x 2 with value 10; pointerReleased turns value 10
                    // into fire (-5) when the tile under the cursor has a control.
                    regions[6][1] = ((short) j << 16) & 0xFFFF0000 | ((short) i) & 0x0000FFFF;
                    regions[6][2] = ((short) 0x000A << 16) & 0xFFFF0000 | ((short) 0x01) & 0x0000FFFF;

                    // Row 7 is a zero-size type-1 row at the origin with value -1.
                    regions[7][0] = 0;
                    regions[7][1] = 0;
                    regions[7][2] = ((short) 0xFFFF << 16) & 0xFFFF0000 | ((short) 0x01) & 0x0000FFFF;

                    // Row 8 is a top-left button sized by metrics 653 (width) and 654 (height)
                    // that replays KEY_STAR. As the last row, it is tested first.
                    regions[8][0] = 0;
                    regions[8][1] = (GameEngine.metrics[654] << 16) & 0xFFFF0000 | (GameEngine.metrics[653]) & 0x0000FFFF;
                    regions[8][2] = ((short) KEY_STAR << 16) & 0xFFFF0000 | ((short) 0x01) & 0x0000FFFF;

                    // While the menu set is active, the rebuilt rows wait until
                    // setRegionSet(false) selects them.
                    if (!usingDefaultRegions )
                    {
                        activeRegions = regions;
                    }
                }
                // Entering play shows menu 15 over the board and switches hit-testing to the menu
                // set.
                GameEngine.openMenu( 15 );
                GameEngine.menuVisible = true;
                setRegionSet( true );
                GameEngine.menuQueue.removeAllElements();
            }
        }

        /**
         * Starts a touch by recording the pointer and the row it hits, and for an edge strip
         * starts the view nudge at once. A press while paused only updates the pointer, because
         * the matching release resumes the game.
         */
        protected final void pointerPressed(int x, int y) {

            if (splash != null)
            {
                return;
            }

            pointerX = x;
            pointerY = y;

            if (paused)
            {
                return;
            }
            // In state 18 the overlay takes the press unless a menu is open over it.
            if (state == 18 && overlay != null && !GameEngine.menuVisible)
            {
                overlay.pointerPressed(x, y);
                return;
            }
            // A locked drag ignores new presses until a release, or setRegionSet, clears the lock.
            if (dragLocked)
            {
                return;
            }
            pressedRegion = findRegion(x, y);

            if (pressedRegion == -1)
            {
                return;
            }
            // The low half is the type and the high half is the value, both read as signed shorts.
            short region = (short)(activeRegions[pressedRegion][2] & 0xFFFF);
            short value = (short)((activeRegions[pressedRegion][2] >> 16) & 0xFFFF);

            switch (region)
            {
                case 0:
                    break;
                case 2:
                    break;
                case 3:
                    // A horizontal strip keeps its value in the low half and a vertical strip
                    // shifts it to the high half; the left strip's -20 becomes 0xFFEC here.
                    scrollAmount = value & 0x0000FFFF;
                    break;
                case 4:
                    scrollAmount = (value << 16) & 0xFFFF0000;
                    break;
            }
        }

        /**
         * Ends a touch. A tap acts only when the release hits the same row as the press and no
         * drag lock is set; types 0 to 2 then select a menu item, replay a key or pick a board
         * cell, and edge strips stop their nudge. Any release while paused just resumes the game.
         */
        protected final void pointerReleased(int x, int y) {

            if (splash != null)
            {
                return;
            }

            pointerX = x;
            pointerY = y;
            // Leftover drag distance is dropped, so the next updateScroll does not move the view.
            deltaX = 0;
            deltaY = 0;

            if(paused)
            {
                 resume();
                 return;
            }
            else
            {
                int pressed = findRegion(x, y);

                // In state 18 releases are not handled here, and the touch fields keep their
                // values.
                if ( state != 18 ) {
                    if (pressed >= 0 && pressedRegion == pressed && !dragLocked) {
                        short region = (short) (activeRegions[pressed][2] & 0xFFFF);
                        short value = (short) ((activeRegions[pressed][2] >> 16) & 0xFFFF);

                        switch (region) {
                            case 0:
                                // Menu item rows count only above the bottom of the visible menu
                                // area. A tap on the item that is already selected presses fire
                                // (-5), and a tap on any other item only selects it.
                                if (y < GameEngine.menuTop + GameEngine.menuHeight) {
                                    if (GameEngine.selectedItem == value) {
                                        keyPressed(-5);
                                    } else {
                                        GameEngine.selectedItem = value;
                                    }
                                }
                                break;
                            case 1:
                                // A release that ends a drag of 5 px or more within one frame
                                // replays no key.
                                if (scrolling) {
                                    if (GameEngine.menuId == 19) {
                                        scrolling = false;
                                    }
                                    break;
                                }

                                // Value 10 belongs to the left soft key. With no menu open it
                                // becomes fire (-5) when the cursor tile has a control, which is
                                // also when paint draws that button; otherwise the value itself
                                // goes to keyPressed.
                                if (GameEngine.menuVisible || value != 10) {
                                    keyPressed(value);

                                } else if (GameEngine.tiles[GameEngine.cursorRow][GameEngine.cursorCol].control != null) {
                                    keyPressed(-5);
                                } else
                                {
                                    keyPressed(value);
                                }
                                break;
                            case 2:
                                // Board taps are ignored in states 15 and 16, after a drag, and
                                // while a menu is open.
                                if (state == 15 || state == 16 || scrolling || GameEngine.menuVisible) {
                                    break;
                                }
                                short fx, fy;
                                // true while the tapped cell is on the board, then whether it is the current cell
                                boolean cursorMoved = true;
                                // Converts the tap to board coordinates and then to an isometric
                                // cell 48 x 24 px in size, with half sizes 24 and 12, where
                                // rowCount sets the horizontal origin. Example with rowCount 4 and
                                // a board point of 100, 30: fx = (4 + 1 - 4 + 2) / 2 = 1 and fy =
                                // 2 - 1 = 1. The box of that cell starts at 72, 24, which gives
                                // cx, cy = 28, 6.
                                int boardX = (x + (GameEngine.mapOffsetX - GameEngine.viewX)),
                                        boardY = (y - GameEngine.viewY);
                                fx = (short) ((boardX / 24 + 1 - GameEngine.rowCount + (boardY / 12)) / 2);
                                fy = (short) ((boardY / 12) - fx);
                                //Cell offset
                                int cx = boardX - ((fx - fy + GameEngine.rowCount - 1) * 24), cy = boardY - ((fx + fy) * 12);
                                // The estimate picks a cell from the bounding box. cx / 24 + cy /
                                // 12 < 1 means the point lies above the line from (0, 12) to (24,
                                // 0), a corner that belongs to the cell with fx one lower, and the
                                // mirrored test handles the upper-right corner and fy. In the
                                // example the sums are 480 and 384, both at least 288, so the cell
                                // stays 1, 1.
                                if (cx * 12 + cy * 24 < 12 * 24) {
                                    fx--;
                                } else if ((48 - cx) * 12 + cy * 24 < 12 * 24) {
                                    fy--;
                                }
                                // A cell off the board leaves the cursor where it was.
                                if (fx < 0 || fx >= GameEngine.columnCount) {
                                    cursorMoved = false;
                                }
                                if (fy < 0 || fy >= GameEngine.rowCount) {
                                    cursorMoved = false;
                                }
                                if (cursorMoved) {
                                    if (GameEngine.cursorCol == fx && GameEngine.cursorRow == fy) {
                                        cursorMoved = true;
                                    } else {
                                        cursorMoved = false;
                                    }

                                    GameEngine.cursorCol = fx;
                                    GameEngine.cursorRow = fy;
                                }

                                // A tap on the cell already under the cursor acts as fire. A tap
                                // on another cell, or off the board, first moves the cursor there
                                // and then triggers action 4 at the cursor position.
                                if ( cursorMoved )
                                {
                                    keyPressed( -5 );
                                }
                                else
                                {
                                    GameEngine.triggerAction( 4, GameEngine.cursorCol, GameEngine.cursorRow, 0, 0, true );
                                }

                                break;
                            case 3:
                            case 4:
                                scrollAmount = 0;
                                break;
                        }
                    }
                    // Every release outside state 18 ends the touch, including the drag lock and
                    // the 5 px scroll flag.
                    pressedRegion = -1;
                    dragged = false;
                    dragLocked = false;
                    scrolling = false;
                    deltaX = 0;
                    deltaY = 0;
                }
            }
        }

        /**
         * Collects drag distance for updateScroll and handles a touch that moves from one row to
         * another. Any movement first cancels a running edge nudge, and a move within the same row
         * then returns early, so a finger held still on a strip keeps nudging but sliding along
         * the strip stops the nudge.
         */
        protected final void pointerDragged(int x, int y)
        {
            if (splash != null)
            {
                return;
            }
            if (scrollAmount != 0) {
                scrollAmount = 0;
            }
            if (paused)
            {
                return;
            }

            deltaX += x - pointerX;
            deltaY += y - pointerY;

            pointerX = x;
            pointerY = y;

            if (dragLocked)
            {
                // While the drag is locked, motion still updates pointerX and pointerY but never
                // reaches updateScroll.
                deltaX = 0;
                deltaY = 0;
                return;
            }

            int f = findRegion(x, y);

            if (pressedRegion == f)
            {
                return;
            }

            int previousRegion = pressedRegion;

            pressedRegion = f;

            short value;
            short region;
            short previousType = -1;

            if (pressedRegion < 0)
            {
                region = -1;
                value = 0;
            }
            else
            {
                region = (short) (activeRegions[pressedRegion][2] & 0xFFFF);
                value = (short) ((activeRegions[pressedRegion][2] >> 16) & 0xFFFF);
                switch (region)
                {
                    // Sliding across menu items selects each item in turn, but pressedRegion
                    // returns to the original row, so the release is compared with the row where
                    // the touch began.
                    case 0:
                        GameEngine.selectedItem = value;
                        pressedRegion = previousRegion;
                        break;
                    case 2:
                        break;
                    case 3:
                        scrollAmount = value & 0x0000FFFF;
                        break;
                    case 4:
                        scrollAmount = (value << 16) & 0xFFFF0000;
                        break;
                    default:
                        break;
                }
            }

            // Leaving an edge strip stops its nudge.
            if (previousRegion >= 0)
            {
                previousType = (short) (activeRegions[previousRegion][2] & 0xFFFF);
                switch (previousType)
                {
                    case 3:
                    case 4:
                        scrollAmount = 0;
                        break;
                    case 2:
                        break;
                }
            }

            // A move from board to edge marks the touch as a drag. A move from edge to board
            // without that mark locks dragging until release and discards the distance collected
            // so far.
            if ((region == 3 || region == 4) && previousType == 2)
            {
                dragged = true;
            }
            if (!dragged && (previousType == 3 || previousType == 4) && region == 2)
            {
                dragLocked = true;
                deltaX = 0;
                deltaY = 0;
            }
        }

        /**
         * Prepares the menu set for a new round of addRegion calls. It makes sure defaultRegions
         * has 27 rows (2 + 7 + 10 + 8), marks every row as unused with -1, restarts the count and
         * drops any drag distance.
         */
        static void resetRegions(int i) {
            if (defaultRegions == null || defaultRegions.length != (2 + 7 + 10 + 8)) {
                defaultRegions = new int[2 + 7 + 10 + 8][3];
                // A freshly allocated array reaches findRegion only through activeRegions, which
                // is repointed here only if the menu set is the one in use.
                if (usingDefaultRegions) {
                    activeRegions = defaultRegions;
                }
            }
            if (defaultRegions != null) {
                for (int e = defaultRegions.length; --e >= 0;) {
                    defaultRegions[e][2] = 0xffffffff;
                }
            }
            regionCount = 0;
            deltaX = 0;
            deltaY = 0;
        }

        /**
         * Appends one region to the default set: x, y as the top-left, then width and height,
         * type and value. Menus 7 and 15 get one slot beyond
         * regionLimit. Once either limit or the 27 rows are reached, it returns false and adds
         * nothing. Example: (10, 300, 40, 20, 1, 42) stores 0x012C000A, 0x00140028, 0x002A0001.
         */
        static boolean addRegion(int x, int y, int width, int height, int type, int value) {
            int i = 0;
            if (GameEngine.menuId == 7 || GameEngine.menuId == 15) {
                i++;
            }
            if (regionCount >= GameEngine.regionLimit + i) {
                return false;
            }
            // defaultRegions stays null until resetRegions has run, so any addRegion call before
            // that adds nothing.
            if (defaultRegions == null || defaultRegions.length <= regionCount) {
                return false;
            }
            defaultRegions[regionCount][0] = ((short) y << 16) & 0xFFFF0000 | (((short) x) & 0x0000FFFF);
            defaultRegions[regionCount][1] = ((short) height << 16) & 0xFFFF0000 | (((short) width) & 0x0000FFFF);
            defaultRegions[regionCount][2] = ((short) value << 16) & 0xFFFF0000 | (((short) type) & 0x0000FFFF);
            regionCount++;
            return true;
        }

       /**
        * Applies the drag distance and edge nudge gathered since the last frame, then zeroes the
        * distance. With a menu open it scrolls the menu; otherwise, outside states 15 and 16, it
        * moves and clamps the board view.
        */
       private static void updateScroll() {
            if (GameEngine.menuVisible) {
                if (deltaY != 0 && GameEngine.menuContentHeight > GameEngine.menuHeight) {
                    GameEngine.menuScroll += deltaY;
                    int c = GameEngine.menuTop;
                    // menuScroll is kept between menuTop and menuTop minus the amount by which the
                    // content overflows. For example, menuTop 40, menuHeight 200 and content 300
                    // give limits of 40 and -60.
                    int c2 = -(GameEngine.menuContentHeight - GameEngine.menuHeight - c);
                    if (GameEngine.menuScroll > c) {
                        GameEngine.menuScroll = c;
                    } else if (GameEngine.menuScroll < c2) {
                        GameEngine.menuScroll = c2;
                    }
                }
                // In menu 19 a drag of 5 px or more within one frame marks scrolling, so the
                // following release replays no key.
                if (GameEngine.menuId == 19 && (Math.abs(deltaX) >= 5 || Math.abs(deltaY) >= 5)) {
                    scrolling = true;
                }
            } else if (state != 15 && state != 16) {
                // levelHeight is the space kept above the map; f below uses topMargin instead when
                // topMargin is larger.
                int mapHeight = GameEngine.rowCount * 24;
                int levelHeight = GameEngine.metrics[654] + 24;
                int f = levelHeight;

                // The nudge subtracts its low half from viewX and adds its high half to viewY, the
                // latter only when the map plus that space is taller than the canvas.
                if (scrollAmount != 0) {
                    GameEngine.viewX -= ((short) scrollAmount);
                    if (canvasHeight < mapHeight + levelHeight) {
                        GameEngine.viewY += (short) (scrollAmount >> 16);
                    }
                }
                if (GameEngine.metrics[654] + 24 < GameEngine.topMargin) {
                    f = GameEngine.topMargin;
                }
                //Slide the maze left and right
                GameEngine.viewX += deltaX;

                // viewX stays between canvasWidth - mapOffsetX - 72 and mapOffsetX + 24; with a
                // 240 px canvas and a mapOffsetX of 100, that range is 68 to 124.
                if (GameEngine.viewX > GameEngine.mapOffsetX + 24) {
                    GameEngine.viewX = (short) (GameEngine.mapOffsetX + 24);
                } else if (GameEngine.viewX < canvasWidth - GameEngine.mapOffsetX - 48 - 24) {
                    GameEngine.viewX = (short) (canvasWidth - GameEngine.mapOffsetX - 48 - 24);
                }
                //Slide the maze top and bottom
                if (canvasHeight < mapHeight + f) {
                    // Vertical dragging applies only when the map does not fit, and viewY is then
                    // kept between canvasHeight - mapHeight - f and f. A 320 px canvas with 20
                    // rows (480 px) and an f of 40 gives -200 to 40.
                    GameEngine.viewY += (short) deltaY;
                    if (GameEngine.viewY > f) {
                        GameEngine.viewY = (short) f;
                    } else if (GameEngine.viewY < canvasHeight - mapHeight - f) {
                        GameEngine.viewY = (short) (canvasHeight - mapHeight - f);
                    }
                }
                // Any movement clears boardCached, because the view the cached board was drawn at
                // has changed.
                if (deltaX != 0 || deltaY != 0 || scrollAmount != 0) {
                    GameEngine.boardCached = false;
                }
                if (Math.abs(deltaX) >= 5 || Math.abs(deltaY) >= 5) {
                    scrolling = true;
                }
            }
            // Both branches consume the distance, so each pixel of drag moves the view or menu
            // only once.
            deltaX = 0;
            deltaY = 0;
        }

        /**
         * Returns the highest-numbered row that contains the point, or -1 when no row does. Rows
         * whose type half is negative are skipped. Edges are inclusive, so a row of width w
         * matches w + 1 columns.
         */
        private static int findRegion(int x, int y)
        {
            if (activeRegions == null)
            {
                return -1;
            }

            int dim = activeRegions.length;

            while (--dim >= 0)
            {
                if ((short) activeRegions[dim][2] >= 0)
                {
                    short left = (short) (activeRegions[dim][0] & 0xFFFF);
                    int top = (short) ((activeRegions[dim][0] >> 16) & 0xFFFF);
                    short width = (short) (activeRegions[dim][1] & 0xFFFF);
                    short height = (short) ((activeRegions[dim][1] >> 16) & 0xFFFF);
                    if ((short) activeRegions[dim][2] == 0)
                    {
                        // Menu item rows (type 0) move with the menu, so while a menu is shown
                        // their top shifts by menuScroll - menuTop. With menuTop 40 and menuScroll
                        // 10, a row stored at y 100 is tested at 70.
                        top -= GameEngine.menuVisible ? -(GameEngine.menuScroll - GameEngine.menuTop) : 0;
                    }
                    if (x >= left && x <= left + width && y >= top && y <= top + height)
                    {
                        return dim;
                    }
                }
            }
            return -1;
        }

        /**
         * Chooses the set that findRegion uses, true for the menu set and false for the in-game
         * set, and drops any touch in progress: the lock, the pressed row, the distance and the
         * edge nudge. Each openMenu call here is followed by setRegionSet(true).
         */
        static void setRegionSet(boolean defaultSet)
        {
            if (defaultSet)
            {
                activeRegions = defaultRegions;
                usingDefaultRegions = true;
            }
            else
            {
                activeRegions = regions;
                usingDefaultRegions = false;
            }

            dragLocked = false;
            pressedRegion = -1;
            deltaX = 0;
            deltaY = 0;
            scrollAmount = 0;
        }

        /**
         * Marks an in-game row as unused, with every bit set so that type and value are both -1,
         * and switches hit-testing to the in-game set. Nothing changes while a menu is open or
         * when index is past the array.
         */
        static void disableRegion(int index) {
            if (regions != null && regions.length > index) {
                if (!GameEngine.menuVisible) {
                    regions[index][2] = 0xffffffff;
                    activeRegions = regions;
                }
            }
        }

        /**
         * Repacks a slot only if its value half is -1, as disableRegion leaves it. layoutButtons
         * therefore moves the soft keys only while the board is showing. The type half is always
         * 1, and value becomes the key value.
         */
        static void updateRegion(int index, int x, int y, int width, int height, int type, int value)
        {
            // Only a disabled region is placed again
            boolean disabled = false;
            if (regions != null && regions.length > index && ((short) (regions[index][2] >> 16)) == -1)
            {
                disabled = true;
            }

            if (disabled && regions != null)
            {
                regions[index][0] = ((short) y << 16) & 0xFFFF0000 | (((short) x) & 0x0000FFFF);
                regions[index][1] = ((short) height << 16) & 0xFFFF0000 | (((short) width) & 0x0000FFFF);
                regions[index][2] = ((short) value << 16) & 0xFFFF0000 | 1;

                activeRegions = regions;
            }
        }

        /**
         * Repositions the two soft-key rows from the current canvas size and metrics 863 and 864,
         * using the same sizes as setState(9). Each row is disabled first because updateRegion
         * rewrites only a row whose value half is -1. A 240 x 320 canvas with metrics of 24 and 40
         * puts the right key at 206, 278 with size 32 x 40, and the left key at 2, 278.
         */
        static void layoutButtons()
        {
            int i = Math.max( 32, GameEngine.metrics[863] );
            int j = Math.max( 32, GameEngine.metrics[864] );

            /* Update button coordinates */
            int k = canvasHeight - GameEngine.metrics[864] - 2;
            disableRegion(5);
            updateRegion(5, canvasWidth - 2 - i, k, i, j, 1, -7);
            disableRegion(6);
            updateRegion(6, 2, k, i, j, 1, 10);
        }

        /**
         * Records a key press for the run loop. Every slot is first flagged as released and folded
         * in by updateKeyStates, so a new press ends any key still held. The code is then mapped
         * to one of 19 slots (codes -1 to -7, the digits, * and #) and marked as just pressed;
         * other codes map to no slot. pointerReleased also calls this method to replay keys.
         */
        protected final void keyPressed(int keyPressed)
        {
            for (int k = 0; k < 22; k++)
            {
                keyReleasedFlags[k] = 10;
            }

            updateKeyStates();
            int k = -1;

            switch (keyPressed)
            {
                case KEY_POUND:
                    k = 15;
                    break;
                case KEY_STAR:
                    k = 16;
                    break;
                case KEY_NUM0:
                    k = 5;
                    break;
                case KEY_NUM1:
                    k = 6;
                    break;
                case KEY_NUM2:
                    k = 7;
                    break;
                case KEY_NUM3:
                    k = 8;
                    break;
                case KEY_NUM4:
                    k = 9;
                    break;
                case KEY_NUM5:
                    k = 10;
                    break;
                case KEY_NUM6:
                    k = 11;
                    break;
                case KEY_NUM7:
                    k = 12;
                    break;
                case KEY_NUM8:
                    k = 13;
                    break;
                case KEY_NUM9:
                    k = 14;
                    break;
                case -7:
                    k = 17;
                    break;
                case -6:
                    k = 18;
                    break;
                case -5:
                    k = 4;
                    break;
                case -4:
                    k = 2;
                    break;
                case -3:
                    k = 1;
                    break;
                case -2:
                    k = 3;
                    break;
                case -1:
                    k = 0;
                    break;
            }

            if (k >= 0)
            {
                // During loading (states 5 and 6) and while a splash is up, presses are not
                // recorded; they only clear lastImageAttempt, so the next splash image loads at
                // once.
                if ((state != 6 && state != 5) && splash == null)
                {
                    keyHeld[k] = 20;
                    keyReleasedFlags[k] = 0;
                }
                else
                {
                    lastImageAttempt = 0L;
                }
            }

            // While paused in play, the raw code is kept, and run() passes it to
            // GameEngine.handleMenuKey on its next pass.
            if (paused && state >= 9)
            {
                GameEngine.pendingKey = keyPressed;
            }
        }

        /**
         * Repeat events add nothing, and a held key stays held until keyReleased.
         */
        protected final void keyRepeated(int i)
        {
        }

        /**
         * Flags the slot of the key, using the same mapping as keyPressed; the next
         * updateKeyStates then sets that slot to released (10).
         */
        protected final void keyReleased(int key) {
            switch (key) {
                case KEY_POUND:
                    keyReleasedFlags[15] = 10;
                    break;
                case KEY_STAR:
                    keyReleasedFlags[16] = 10;
                    break;
                case KEY_NUM0:
                    keyReleasedFlags[5] = 10;
                    break;
                case KEY_NUM1:
                    keyReleasedFlags[6] = 10;
                    break;
                case KEY_NUM2:
                    keyReleasedFlags[7] = 10;
                    break;
                case KEY_NUM3:
                    keyReleasedFlags[8] = 10;
                    break;
                case KEY_NUM4:
                    keyReleasedFlags[9] = 10;
                    break;
                case KEY_NUM5:
                    keyReleasedFlags[10] = 10;
                    break;
                case KEY_NUM6:
                    keyReleasedFlags[11] = 10;
                    break;
                case KEY_NUM7:
                    keyReleasedFlags[12] = 10;
                    break;
                case KEY_NUM8:
                    keyReleasedFlags[13] = 10;
                    break;
                case KEY_NUM9:
                    keyReleasedFlags[14] = 10;
                    break;
                case -7:
                    keyReleasedFlags[17] = 10;
                    break;
                case -6:
                    keyReleasedFlags[18] = 10;
                    break;
                case -5:
                    keyReleasedFlags[4] = 10;
                    break;
                case -4:
                    keyReleasedFlags[2] = 10;
                    break;
                case -3:
                    keyReleasedFlags[1] = 10;
                    break;
                case -2:
                    keyReleasedFlags[3] = 10;
                    break;
                case -1:
                    keyReleasedFlags[0] = 10;
                    break;
            }
        }

        /**
         * Turns slot states into action states and then ages the slots. For each keyTable row, the
         * action state becomes 5 if any of its slots was just pressed (20), else 10 if any is held
         * (30), else 0. Because the aging runs afterwards, each press yields state 5 for one call
         * only. Example: pressing 5 sets slot 10 to 20; the next call gives actions 36, 46 and 65
         * state 5 and moves the slot to 30, and the call after that gives them 10.
         */
        private static void updateKeyStates()
        {
            for (int i = 0; i < keyCount; i++)
            { // go through key table
                byte temp[] = keyTable[i];
                // Action ids in keyTable are all distinct, so this finds row i itself.
                int tc = findKeyIndex(temp[0]);
                int k;
                boolean pressed = false;
                boolean pressed1 = false;
                for (int j = 2, c = temp.length; j < c; j++)
                {
                    k = temp[j];
                    if (keyHeld[k] == 20)
                    {
                        pressed = true;
                    }
                    else if (keyHeld[k] == 30)
                    {
                        pressed1 = true;
                    }
                }
                if (pressed)
                {
                    keyStates[tc] = 5;
                }
                else if (pressed1)
                {
                    keyStates[tc] = 10;
                }
                else
                {
                    keyStates[tc] = 0;
                }
            }
            for (int x = 0; x < 22; x++)
            {

                if (keyHeld[x] == 20)
                {
                    keyHeld[x] = 30;
                }
                // A slot flagged in the same call that advanced it from 20 ends as released, so a
                // release arriving between passes still counts as a press.
                if (keyReleasedFlags[x] == 10 || keyReleasedFlags[x] == 40)
                {
                    keyHeld[x] = 10;
                    keyReleasedFlags[x] = 0;
                }
            }
        }

        /**
         * Returns the keyTable row whose action id is k, searching from the end, or -1 when no row
         * has that id.
         */
        private static int findKeyIndex(int k)
        {
            int i = -1;
            for (int o = keyCount - 1; o >= 0; --o)
            {
                if (k == keyTable[o][0])
                {
                    i = o;
                    break;
                }
            }
            return i;
        }

        /**
         * True for a fresh press of an action (state 5). A held key (state 10) counts only when
         * its row's flags byte is 15, and every row in keyTable has 0 there, so each press is seen
         * during one update interval. An unknown id gives false.
         */
        static boolean isKeyActive(int key)
        {
            int i;
            boolean pressed = false;
            if ((i = findKeyIndex(key)) >= 0)
            {
                if ( !( pressed = keyStates[ i ] == 5 ) )
                {
                    byte[] t = keyTable[i];
                    if ( ( pressed = keyStates[ i ] == 10 ) )
                    {
                        pressed = t[1] == 15;
                    }
                }
            }
            return pressed;
        }

        /**
         * Returns true only when action 80 (slot 18, code -6) is active; the scan for a nonzero
         * state always succeeds in that case, because action 80's own state is then nonzero.
         */
        private static boolean anyKeyActive()
        {
            for (int i = 0; i < keyCount; i++)
            {
                if (keyStates[i] != 0)
                {
                    if (isKeyActive(80))
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Draws one string of text box dim with its effects. The clip is the box, optionally cut
         * to the setTextBounds rectangle by flag 0x100, then widened by 1 px on each side. Flag
         * 0x80 draws the string at the eight neighbouring pixels in an outline colour chosen by
         * box index and then in the caller's colour; flag 0x200 adds a one-pixel shadow in
         * colors[19]; with neither flag, the text colour is chosen by box index.
         */
        private static void drawLabel(String str, int x, int y, int dim, Graphics g) {
            short flags = textItems[dim * 10 + 4];
            int left = textItems[dim * 10 + 0];
            short top = textItems[dim * 10 + 1];
            int width = textItems[dim * 10 + 2];
            int height = textItems[dim * 10 + 3];


            boolean clip = (flags & 0x0100) == 0x0100;
            boolean outline = (flags & 0x0080) == 0x0080;
            boolean shadow = (flags & 0x0200) == 0x0200;

            if (clip) {
                short clipX = textItems[dim * 10 + 6];
                short clipY = textItems[dim * 10 + 7];
                int clipRight = clipX + textItems[dim * 10 + 8];
                int clipBottom = clipY + textItems[dim * 10 + 9];

                int right = left + width;
                int bottom = top + height;

                // The left and top edges move inward to the clip rectangle, and width and height
                // shrink by any overhang past its right and bottom edges. A box at x 10 with width
                // 100, against a clip from 0 to 80, keeps a width of 70.
                if (left < clipX) {
                    left = clipX;
                }
                if (top < clipY) {
                    top = clipY;
                }
                if (right > clipRight) {
                    width -= right - clipRight;
                }
                if (bottom > clipBottom) {
                    height -= bottom - clipBottom;
                }

                // Boxes 1 and 5 then get 5 more pixels of clip on the left.
                if (dim == 1 || dim == 5) {
                    left -= 5;
                    width += 5;
                }
            }
            g.setClip(left - 1, top - 1, width + 2, height + 2);

           if (outline) {
                //OUTLINE
                int oldColor = g.getColor();

                if (dim == 1 || dim == 6) {
                    g.setColor(colors[21]);
                } else if (dim == 2 || dim == 7) {
                    g.setColor(colors[23]);
                } else if (dim == 4 || dim == 5) {
                    g.setColor(colors[24]);
                } else {
                    g.setColor(colors[19]);
                }

                g.drawString(str, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(str, x + 1, y, Graphics.LEFT | Graphics.TOP);
                g.drawString(str, x + 1, y - 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(str, x, y + 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(str, x, y - 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(str, x - 1, y + 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(str, x - 1, y, Graphics.LEFT | Graphics.TOP);
                g.drawString(str, x - 1, y - 1, Graphics.LEFT | Graphics.TOP);

                g.setColor(oldColor);
            } else if (shadow) {
                //DROP SHADOW
                int oldColor = g.getColor();
                g.setColor(colors[19]);
                g.drawString(str, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
                g.setColor(oldColor);

            } else {
                if (dim == 1) {
                    g.setColor(colors[20]);
                } else if (dim == 2 || dim == 7) {
                    g.setColor(colors[22]);
                } else if (dim == 4 || dim == 5) {
                    g.setColor(colors[24]);
                } else {
                    g.setColor(colors[19]);
                }
            }
            g.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
        }

        /**
         * Sets the rectangle that drawLabel trims box i to when the box has flag 0x100.
         */
        public static void setTextBounds(int i, int clipX, int clipY, int clipW, int clipH)
        {
            textItems[(i * 10) + 6] = (short) clipX;
            textItems[(i * 10) + 7] = (short) clipY;
            textItems[(i * 10) + 8] = (short) clipW;
            textItems[(i * 10) + 9] = (short) clipH;
        }

        /**
         * Defines box i and enables it; drawWrappedText draws nothing for a box until this has
         * run. Flags: 1 left, 2 right and 4 centred alignment, 8 vertical centring, 16 horizontal
         * scrolling, 32 wrapping plus hiding lines outside the box, 64 vertical scrolling, and
         * drawLabel's 0x80, 0x100 and 0x200.
         */
        public static void setTextItem(int i, int x, int y, int width, int height, int flags)
        {
            textItems[(i * 10) + 0] = (short) x;
            textItems[(i * 10) + 1] = (short) y;
            textItems[(i * 10) + 2] = (short) width;
            textItems[(i * 10) + 3] = (short) height;
            textItems[(i * 10) + 4] = (short) flags;
            textItems[(i * 10) + 5] = 1;
        }

        /**
         * Starts box i scrolling by step pixels per draw from offset 0, and resets the second
         * field to 0.
         */
        public static void setTextScroll(int i, int step, int secondStep)
        {
            textState[(i * 3)    ] = (short) step;
            textState[(i * 3) + 1] = 0;
            textState[(i * 3) + 2] = 0;
        }

        /**
         * Draws text into box item using its flags and scroll state, and advances the scroll by
         * one step per call. With flag 32 the lines come from GameEngine.wrapText at the box
         * width; otherwise the whole text is one line. Each line is placed at its aligned x plus
         * the offset when the box has a step, or at its top plus the offset when it has none.
         */
        public static void drawWrappedText(String text, int item, Font font, Graphics g)
        {
            String[] strings = null;

            if (textItems[(item * 10) + 5] == 1)
            {
                short flags = textItems[(item * 10) + 4];
                boolean doWrap = (flags & 32) == 32;

                if (doWrap)
                {
                    strings = GameEngine.wrapText(text, font, textItems[(item * 10) + 2], 0);
                }
                else
                {
                    strings = singleLine;
                    strings[0] = text;
                }
                int charHeight;
                int i = item;
                if (textItems[(i * 10) + 5] == 1)
                {
                    int left = textItems[(i * 10)    ];
                    int posY = textItems[(i * 10) + 1];
                    short width = textItems[(i * 10) + 2];
                    int height = textItems[(i * 10) + 3];

                    charHeight = font.getHeight();
                    if ((flags & 8) == 8)
                    {
                        // Flag 8 centres one line height within the box, so a 40 px box with 16 px
                        // lines starts the text 12 px lower.
                        posY += (height - charHeight) / 2;
                    }
                    int textHeight = strings.length * charHeight;
                    int stringWidth = font.stringWidth(strings[0]);
                    boolean align1 = (flags & 1) == 1;
                    boolean align2 = (flags & 2) == 2;
                    boolean align3 = (flags & 4) == 4;
                    boolean scrollH = (flags & 16) == 16;
                    boolean scrollV = (flags & 64) == 64;
                    boolean clipTest = (flags & 32) == 32;

                    int lineX = 0;
                    // A nonzero step selects horizontal marquee mode for the whole draw. tsA and
                    // tsB are read before any line changes the offset.
                    int shouldScroll = textState[(i * 3)    ] != 0 ? 1 : 0;

                    short tsA = textState[(i * 3)    ];
                    short tsB = textState[(i * 3) + 1];

                    boolean scrolling = false;
                    int copyOffset = -1;

                    if (!scrollV)
                    {
                        if (scrollH)
                        {
                            // Once the offset has moved by distance pixels (the overflow plus a 40
                            // px gap), a second copy is drawn stringWidth + 40 px further right.
                            // Example: box 100, text 160 and step -2 give a distance of 100, so
                            // the copy appears at offset -100 and reaches the left edge of the box
                            // at -200.
                            int distance = (stringWidth - width) + 40;
                            int tick = textState[(i * 3) + 2];
                            if (tick < 0)
                            {
                                tick = -tick;
                            }
                            if (stringWidth > width)
                            {
                                scrolling = true;
                                if (tick >= distance)
                                {
                                    copyOffset = stringWidth + 40;
                                }
                            }
                            else if (tsB == 0)
                            {
                                // Text that fits the width has its offset reset.
                                textState[(i * 3) + 2] = 0;
                            }

                            // Text taller than the box also scrolls, and once the offset magnitude
                            // reaches the text height the offset is set to the box height.
                            if (textHeight > height)
                            {
                                scrolling = true;
                                if (textHeight <= tick)
                                {
                                    textState[(i * 3) + 2] = (short) height;
                                }
                            }
                            else if (tsA == 0)
                            {
                                textState[(i * 3) + 2] = 0;
                            }
                        }
                    }
                    else if (scrollH)
                    {
                        // With both scroll flags, only the decision to scroll is made here, and
                        // the clamp below bounds the offset.
                        if (stringWidth > width)
                        {
                            scrolling = true;
                        }
                        else if (tsB == 0)
                        {
                            textState[(i * 3) + 2] = 0;
                        }

                        if (textHeight > height)
                        {
                            scrolling = true;
                        }
                        else if (tsA == 0)
                        {
                            textState[(i * 3) + 2] = 0;
                        }
                    }
                    // Vertical scroll only clamps the offset here, to height - textHeight..0,
                    // where height is the box height. textFlags records 1 when the offset is
                    // held at the lower limit and 2 when it is held at 0. A 40 px box with three
                    // 16 px lines gives -8..0.
                    if (scrollV && scrolling)
                    {
                        short tsC = textState[(i * 3) + 2];
                        int fhc = (height - textHeight);
                        textFlags[i] = 0;
                        if (tsC < fhc)
                        {
                            textState[(i * 3) + 2] = (short) fhc;
                            textFlags[i] = 1;
                        }
                        if (tsC > 0)
                        {
                            textState[(i * 3) + 2] = 0;
                            textFlags[i] = 2;
                        }
                    }

                    g.setFont(font);
                    for (int f = 0; f < strings.length; f++)
                    {
                        String str = strings[f];
                        stringWidth = font.stringWidth(str);
                        if (align1)
                        {
                            lineX = left;
                        }
                        else if (align2)
                        {
                            lineX = left + (width - stringWidth);
                        }
                        else if (align3)
                        {
                            // Centred lines wider than the box are held at its left edge instead
                            // of starting to the left of it.
                            lineX = left + ((width - stringWidth) >> 1);
                            if (lineX < textItems[(i * 10)    ])
                            {
                                lineX = textItems[(i * 10)    ];
                            }
                        }
                        int lineY = posY;
                        if (shouldScroll == 1)
                        {
                            tsA = textState[(i * 3)    ];
                            if (tsA != 0)
                            {
                                lineX += textState[(i * 3) + 2];
                                // When the trailing copy reaches the left edge of the box, the
                                // offset restarts at 0. This frame still draws at the old offset,
                                // and the next draw shows the text at the left edge again.
                                if (stringWidth > width && (lineX + copyOffset <= textItems[(i * 10)    ]) && copyOffset != -1)
                                {
                                    textState[(i * 3) + 2] = 0;
                                }
                            }
                        }
                        else
                        {
                            // Without a step, the offset moves the lines vertically instead.
                            lineY += textState[(i * 3) + 2];
                        }
                        boolean visible = true;
                        // With flag 32, a line is drawn only if it lies wholly between posY and
                        // posY + height.
                        if (clipTest)
                        {
                            if ((lineY + (f * charHeight)) < posY)
                            {
                                visible = false;
                            }
                            if ((lineY + (f * charHeight) + charHeight) > posY + height)
                            {
                                visible = false;
                            }
                        }
                        if (visible)
                        {
                            drawLabel(str, lineX, lineY + (f * charHeight), i, g);
                            // copyOffset is positive only after the marquee has moved past its
                            // distance.
                            if (copyOffset > 0)
                            {
                                drawLabel(str, lineX + copyOffset, lineY + (f * charHeight), i, g);
                            }
                        }
                    }

                    // The offset moves by the step once per call, and the second step applies only
                    // when the step is 0. Boxes with vertical scrolling are not advanced here.
                    if (scrolling)
                    {
                        stringWidth = font.stringWidth(strings[0]);
                        if (!scrollV)
                        {
                            if (tsA != 0)
                            {
                                textState[(i * 3) + 2] += tsA;
                                return;
                            }
                            textState[(i * 3) + 2] += tsB;
                        }
                    }
                }
            }
        }

        public GameCanvas(GameEngine game)
        {
            GameCanvas.game = game;
            // Full-screen mode is set before the size is read, so canvasWidth and canvasHeight
            // describe the full-screen area.
            setFullScreenMode(true);
            canvasWidth = getWidth();
            canvasHeight = getHeight();
        }

        /**
         * Draws one layer, checked in this order: the overlay in state 18, the loading splash
         * while one exists, the pause screen, then the current state. The pause branch returns
         * early, so it skips both the menu drawn on top and the final clip reset.
         */
        public final void paint(Graphics g)
        {
            if (state == 18 && overlay != null)
            {
                overlay.paint(g);
            }
            else if (splash != null)
            {
                int sheetY = 0;
                int sheetWidth = canvasWidth;
                int sheetHeight = canvasHeight;
                int colorA = 0;
                int colorB = 0;
                String str = null;
                Image splashImage = null;

                // Type 6 is an image splash whose bar sits below the image; other types show text
                // 150 and place the bar below the first third of the height.
                int type = splash.type;
                int progress = SplashScreen.progress;
                switch (type) {
                    case 6:
                        colorA = colors[15];
                        colorB = colors[16];
                        if (image != null) {
                            // (canvasHeight + image height) >> 1 is the bottom of the image when
                            // centred, because + binds tighter than >>.
                            sheetY = canvasHeight + image.getHeight() >> 1;
                            splashImage = image;
                        }
                        break;
                    default:
                        sheetY = canvasHeight / 3;
                        colorA = colors[3];
                        colorB = colors[0];

                        str = GameEngine.getText(150);
                        break;
                }

                g.setColor(colorA);
                g.fillRect(0, 0, canvasWidth, canvasHeight);

                switch (type)
                {
                    case 6:
                        if (splashImage != null)
                        {
                            g.drawImage(splashImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        break;
                }
                if (str != null) {
                    g.setFont(fonts[1]);
                    g.setColor(colors[9]);
                    g.drawString(str, sheetWidth >> 1, sheetHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                }

                sheetWidth >>= 1;

                // The bar is half the canvas wide and 1/32 of its height, and its top lies halfway
                // between sheetY and the bottom plus half a bar height. On a 240 x 320 canvas with
                // a text splash, sheetY is 106, so the bar is at 60, 218 with size 120 x 10.
                int rh = ((canvasHeight - sheetY) / 2) + sheetY + (canvasHeight >> 5 >> 1);

                g.setColor(colorB);
                g.drawRect(sheetWidth - (canvasWidth >> 1) / 2, rh, (canvasWidth >> 1), (canvasHeight >> 5));

                // The fill is inset by 2 px and scales with progress, so at 50 its width is 117 *
                // 50 / 100 = 58.
                g.fillRect(sheetWidth + 2 - (canvasWidth >> 1) / 2, rh + 2, ((canvasWidth >> 1) - 3) * progress / 100, (canvasHeight >> 5) - 3);
            }
            else
            {
                // The pause screen places text 149 two fonts[2] lines above the centre and text
                // 175 at the centre.
                if (paused) {
                    int hw = canvasWidth >> 1;
                    int hh = canvasHeight >> 1;
                    int fh = fonts[2].getHeight();

                    g.setClip(0, 0, canvasWidth, canvasHeight);

                    g.setColor(colors[12]);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);

                    g.setColor(colors[11]); //pause text
                    g.drawString(GameEngine.getText(149), hw, hh - (fh * 2), Graphics.HCENTER | Graphics.TOP);
                    g.drawString(GameEngine.getText(175), hw, hh, Graphics.HCENTER | Graphics.TOP);
                    return;
                }
                switch (state) {
                    case 2:
                    case 3:
                        // The message list is drawn in fonts[0], one entry per line from scrollY
                        // down, spaced by the height of font.
                        int length = messages.length;
                        int fh = font.getHeight();
                        int posY = scrollY;
                        g.setColor(0xcccccc);
                        g.setFont(fonts[0]);
                        for (int y = 0; y < length; y++) {
                            g.drawString(messages[y], 0, posY, Graphics.TOP | Graphics.LEFT);
                            posY += fh;
                        }
                        break;
                    case 5:
                        if ( splash != null ) {

                            int barWidth = canvasWidth >> 1, barHeight = canvasHeight >> 5;
                            int letterHeight = fonts[1].getHeight();

                            int perc = SplashScreen.progress;
                            if (perc > 100) {
                                perc = 100;
                            }

                            g.setClip(0, 0, canvasWidth, canvasHeight);

                            try {
                                // colors[25 + imageIndex] can lie past the end of the palette, and
                                // the exception this raises falls back to white.
                                g.setColor(colors[25 + imageIndex]);
                            } catch (Exception e) {
                                g.setColor(0xFFFFFF);
                            }
                            g.fillRect(0, 0, canvasWidth, canvasHeight);

                            if (image != null) {
                                g.drawImage(image, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

                                // The text sits just above the point halfway between the bottom of
                                // the image and the bottom of the canvas, and the bar starts half
                                // a bar height below that point.
                                int mainy = ((canvasHeight + image.getHeight()) / 2);
                                mainy += ((canvasHeight) - mainy) / 2;

                                g.setColor(0);
                                try {
                                    g.drawString(GameEngine.getText(150), canvasWidth / 2, mainy - letterHeight, Graphics.HCENTER | Graphics.TOP);
                                } catch (Exception e) {
                                }

                                //Loading bar
                                mainy += barHeight >> 1;
                                g.drawRect((canvasWidth / 2) - barWidth / 2, mainy, barWidth, barHeight);

                                g.fillRect((canvasWidth / 2) + 2 - barWidth / 2, mainy + 2, (barWidth - 3) * perc / 100,
                             barHeight - 3);
                            }
                        }
                        break;
                    case 6:
                        g.setClip(0, 0, canvasWidth, canvasHeight);

                        try {
                            // Same background rule as the loading screen, with the image centred
                            // and no bar.
                            g.setColor(colors[25 + imageIndex]);
                        } catch (Exception e) {
                            g.setColor(0xFFFFFF);
                        }
                        g.fillRect(0, 0, canvasWidth, canvasHeight);

                        if (image != null) {
                            g.drawImage(image, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        break;
                    case 9:
                        // While a menu is open, the board and HUD are repainted once after
                        // needsRedraw is set, rather than on every frame.
                        if (!GameEngine.menuVisible || GameEngine.needsRedraw) {
                            GameEngine.needsRedraw = false;
                            game.drawBoard(g, GameEngine.viewX, GameEngine.viewY);
                            if (!GameEngine.menuVisible) {
                                if (state != 15 && state != 16) {
                                    // Sprite 86 marks the soft keys: the right one is always
                                    // drawn, with anchor 2, 2 px in from the bottom-right corner,
                                    // and the left one uses anchor 0 at x 2.
                                    int i = canvasWidth - GameEngine.metrics[863] - 2;
                                    int j = canvasHeight - GameEngine.metrics[864] - 2;

                                    GameEngine.spriteAnchor[86] = 2;
                                    GameEngine.spriteX[86]  = (short) i;
                                    GameEngine.spriteY[86]  = (short) j;
                                    GameEngine.drawSprite( g, 86, false );

                                    /* Second button only when the tile under the cursor has a control */
                                    if ( GameEngine.tiles[ GameEngine.cursorRow ][ GameEngine.cursorCol ].control != null )
                                    {
                                        GameEngine.spriteAnchor[ 86 ] = 0;
                                        GameEngine.spriteX[ 86 ] = 2;
                                        GameEngine.spriteY[ 86 ] = ( short ) ( canvasHeight - GameEngine.metrics[ 864 ] - 2 );
                                        GameEngine.drawSprite( g, 86, false );
                                    }
                                }
                            }
                            game.drawHud(g);
                        }
                        break;
                    case 15:
                        if (!GameEngine.menuVisible || GameEngine.needsRedraw) {
                            GameEngine.needsRedraw = false;
                            game.drawBoard(g, GameEngine.viewX, GameEngine.viewY);
                            game.drawHud(g);
                        }
                        // The messages for states 15 and 16 are drawn on every frame, even when
                        // the board is not, narrowed by metrics[703] on each side.
                        game.drawMessages(g, messages, canvasWidth - (2 * GameEngine.metrics[703]));
                        break;
                    case 16:
                        if (!GameEngine.menuVisible || GameEngine.needsRedraw) {
                            GameEngine.needsRedraw = false;
                            game.drawBoard(g, GameEngine.viewX, GameEngine.viewY);
                            game.drawHud(g);
                        }
                        game.drawMessages(g, messages, canvasWidth - (2 * GameEngine.metrics[703]));
                        break;
                }
            }
        if (GameEngine.menuVisible && !paused)
        {
            g.setClip(0, 0, canvasWidth, canvasHeight);
            GameEngine.drawMenu(g);
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Losing the display pauses the game, and showNotify does not resume it; here play resumes on
     * key 0 (action 40) or on any touch release.
     */
    public final void hideNotify() {
        pause();
    }

    public final void showNotify() {
    }

    /**
     * Clears the pause, asks for a board redraw and resumes sound.
     */
    public static void resume() {
        paused = false;
        GameEngine.needsRedraw = true;
        GameEngine.resumeSound();
    }

    /**
     * Outside the loading states 5 and 6, this sets paused and starts box 3 scrolling left by 1 px
     * per draw. In every state, sound is paused when engine flag 1 is set and stopped otherwise.
     */
    public static void pause() {
        if ((state != 6) && state != 5) {
            setTextScroll(3, -1, 0);
            paused = true;
        }
        if (GameEngine.hasFlag(1)) {
            GameEngine.pauseSound();
        } else {
            GameEngine.stopSound();
        }
    }

    /**
     * Each pass runs in this order: toggle pause on action 40, handle input unless paused, pass
     * any key stored while paused to the menu, age the key states, run the update for the state,
     * repaint synchronously and sleep. Because updateKeyStates runs at the end of the input block,
     * a press recorded by keyPressed is seen by isKeyActive on the following pass.
     */
    public final void run() {
        boolean userInput;
        long ms = 0;
        while (running) {
            userInput = false;
            if (isKeyActive(40)) {
                if (paused) {
                    resume();
                } else {
                    pause();
                }
            }
            // Leaving this block early also skips the pending key and the key state update
            input: {
                if (!paused) {
                    // Menu input starts with drag scrolling; actions 60 and 55 (code -2 or key 8,
                    // code -1 or key 2) then move the selection.
                    if (GameEngine.menuVisible) {
                        updateScroll();
                        if (isKeyActive(60)) {
                            GameEngine.selectNext();
                        } else if (isKeyActive(55)) {
                            GameEngine.selectPrevious();
                        }
                        boolean center = false;
                        // Fire (action 46) activates an item at once only when its entry at
                        // menus[menuId][selectedItem * 4 + 2] is 102; center then keeps actions 80
                        // and 65 below from handling the same press.
                        if (isKeyActive(46) && GameEngine.selectedItem >= 0 && GameEngine.menus[GameEngine.menuId][(GameEngine.selectedItem << 2) + 2] == 102) {
                            GameEngine.activateItem();
                            center = true;
                        }
                        if (!center && isKeyActive(80)) {
                            if (GameEngine.leftAction >= 0) {
                                GameEngine.runAction(GameEngine.leftAction);
                            } else {
                                GameEngine.activateItem();
                            }
                        }
                        // Fire (65) is ignored in menus 8, 16, 17 and 18. Key -7 (85) runs
                        // rightAction or goes back, and * (95) closes menu 19 and returns to the
                        // in-game regions.
                        if (!center && isKeyActive(65) && GameEngine.menuId != 8 && GameEngine.menuId != 18 && GameEngine.menuId != 17 && GameEngine.menuId != 16) {
                            if (GameEngine.leftAction != -1) {
                                GameEngine.runAction(GameEngine.leftAction);
                            } else {
                                GameEngine.activateItem();
                            }
                        } else if (isKeyActive(85)) {
                            if (GameEngine.rightAction != -1) {
                                GameEngine.runAction(GameEngine.rightAction);
                            } else {
                                GameEngine.goBack();
                            }
                        } else if (isKeyActive(95) && GameEngine.menuId == 19) {
                            GameEngine.menuQueue.removeAllElements();
                            GameEngine.menuVisible = false;
                            GameEngine.needsRedraw = true;
                            setRegionSet(false);
                        }
                    } else if (isKeyActive(50) && state == 9) {
                        // In play, key -7 (action 50) opens menu 13 with its own sound, stopping
                        // the current one.
                        GameEngine.menuQueue.removeAllElements();
                        GameEngine.openMenu(13);
                        GameEngine.menuVisible = true;
                        setRegionSet(true);
                        GameEngine.stopSound();
                        GameEngine.playSound(1);
                    } else {
                        updateScroll();
                        if (state == 18 && overlay != null && !GameEngine.menuVisible) {
                            overlay.update();
                        } else {
                            switch (state) {
                                case 9:
                                    // Board input acts only when the board is not busy. Otherwise
                                    // the rest of the input block is skipped, including the
                                    // key-state update, so a press made meanwhile is not consumed
                                    // yet.
                                    if (!GameEngine.boardBusy) {
                                        userInput = true;

                                        // Digit keys move along one grid axis: 1 and 9 change the
                                        // column, 3 and 7 change the row, and each stops at the
                                        // edge of the board.
                                        if (isKeyActive(31)) {
                                            if (GameEngine.cursorCol > 0) {
                                                GameEngine.cursorCol--;
                                            }
                                        } else if (isKeyActive(32)) {
                                            if (GameEngine.cursorRow > 0) {
                                                GameEngine.cursorRow--;
                                            }
                                        } else if (isKeyActive(34)) {
                                            if (GameEngine.cursorCol < GameEngine.columnCount - 1) {
                                                GameEngine.cursorCol++;
                                            }
                                        } else if (isKeyActive(33)) {
                                            if (GameEngine.cursorRow < GameEngine.rowCount - 1) {
                                                GameEngine.cursorRow++;
                                            }
                                        } else if (isKeyActive(15)) {
                                            // Actions 15 and 20 (code -1 or key 2, code -2 or key
                                            // 8) move both row and column, each clamped to the
                                            // board separately.
                                            if (GameEngine.cursorRow > 0) {
                                                GameEngine.cursorRow--;
                                            }
                                            if (GameEngine.cursorCol > 0) {
                                                GameEngine.cursorCol--;
                                            }
                                        } else if (isKeyActive(20)) {
                                            if (GameEngine.cursorRow < GameEngine.rowCount - 1) {
                                                GameEngine.cursorRow++;
                                            }
                                            if (GameEngine.cursorCol < GameEngine.columnCount - 1) {
                                                GameEngine.cursorCol++;
                                            }
                                        } else if (isKeyActive(25)) {
                                            // Action 25 (code -3 or key 4) steps along a zigzag.
                                            // With engine flag 4 it moves diagonally; at the last
                                            // row or the first column it moves along the other
                                            // axis; otherwise it alternates column and row steps
                                            // through game.stepToggle. The checks after it undo
                                            // any step that left the board.
                                            if (GameEngine.hasFlag(4)) {
                                                GameEngine.cursorCol--;
                                                GameEngine.cursorRow++;
                                            } else if (GameEngine.cursorRow + 1 > GameEngine.rowCount - 1) {
                                                GameEngine.cursorCol--;
                                            } else if (GameEngine.cursorCol <= 0) {
                                                GameEngine.cursorRow++;
                                            } else if (game.stepToggle) {
                                                GameEngine.cursorCol--;
                                                game.stepToggle = false;
                                            } else {
                                                GameEngine.cursorRow++;
                                                game.stepToggle = true;
                                            }
                                            if (GameEngine.cursorCol < 0) {
                                                GameEngine.cursorCol++;
                                            }
                                            if (GameEngine.cursorRow >= GameEngine.rowCount) {
                                                GameEngine.cursorRow--;
                                            }
                                        } else if (isKeyActive(30)) {
                                            // Action 30 (code -4 or key 6) mirrors this in the
                                            // other direction and reads stepToggle the other way
                                            // round, so both directions share one alternation.
                                            if (GameEngine.hasFlag(4)) {
                                                GameEngine.cursorCol++;
                                                GameEngine.cursorRow--;
                                            } else if (GameEngine.cursorRow <= 0) {
                                                GameEngine.cursorCol++;
                                            } else if (GameEngine.cursorCol + 1 > GameEngine.columnCount - 1) {
                                                GameEngine.cursorRow--;
                                            } else if (!game.stepToggle) {
                                                GameEngine.cursorCol++;
                                                game.stepToggle = true;
                                            } else {
                                                GameEngine.cursorRow--;
                                                game.stepToggle = false;
                                            }
                                            if (GameEngine.cursorCol >= GameEngine.columnCount) {
                                                GameEngine.cursorCol--;
                                            }
                                            if (GameEngine.cursorRow < 0) {
                                                GameEngine.cursorRow++;
                                            }
                                        } else {
                                            userInput = false;
                                        }

                                        // Cursor moves and the actions below exclude each other
                                        // within one pass.
                                        if (userInput) {
                                            GameEngine.onCursorMoved();
                                        }
                                        if (!userInput) {
                                            // # (action 35) switches altView and clears the cached
                                            // board.
                                            if (isKeyActive(35)) {
                                                GameEngine.altView = !GameEngine.altView;
                                                GameEngine.boardCached = false;
                                            }
                                            // Fire or 5 (action 36) works the control on the
                                            // cursor tile when GameEngine.isTileActive allows it,
                                            // and an inactive tile leaves the input block early.
                                            // control[0] selects the behaviour: 0 cycles
                                            // control[1]; 1 flips it between 10 and 11 when
                                            // canToggle allows and calls toggleTile; 2 flips it
                                            // and sets control[5] to -1; 3 flips it and moves
                                            // control[2] between 0 and 1 or between 3 and 2.
                                            // control[2] ends up as the sprite frame.
                                            if (isKeyActive(36)) {
                                                if (GameEngine.tiles[GameEngine.cursorRow][GameEngine.cursorCol].control != null) {
                                                    if (GameEngine.isTileActive(GameEngine.cursorRow, GameEngine.cursorCol)) {
                                                        short n = (GameEngine.tiles[GameEngine.cursorRow][GameEngine.cursorCol]).data[11];
                                                        short[] s = (GameEngine.tiles[GameEngine.cursorRow][GameEngine.cursorCol]).control;
                                                        if (s != null)
                                                        {
                                                            switch (s[0]) {
                                                                case 0:
                                                                    GameEngine.playSound(9);
                                                                    // control[1] cycles through half the frame count of
                                                                    // the tile, so with 8 frames it runs 0, 1, 2, 3 and
                                                                    // back to 0, and the frame is derived from it.
                                                                    if (s[1] < GameEngine.tileFrames[n].length / 2 - 1) {
                                                                        s[1]++;
                                                                    } else {
                                                                        s[1] = 0;
                                                                    }
                                                                    s[2] = (short) GameEngine.frameFor(n, s[1]);
                                                                    break;
                                                                case 1:
                                                                    if (GameEngine.canToggle(GameEngine.cursorRow, GameEngine.cursorCol)) {
                                                                        GameEngine.playSound(8);
                                                                        if (s[1] == 10) {
                                                                            s[1] = 11;
                                                                            s[2] = 1;
                                                                        } else if (s[1] == 11) {
                                                                            s[1] = 10;
                                                                            s[2] = 0;
                                                                        }
                                                                        GameEngine.toggleTile(GameEngine.cursorRow, GameEngine.cursorCol);
                                                                    }
                                                                    break;
                                                                case 2:
                                                                    GameEngine.playSound(8);
                                                                    if (s[1] == 10) {
                                                                        s[1] = 11;
                                                                        s[2] = 1;
                                                                    } else if (s[1] == 11) {
                                                                        s[1] = 10;
                                                                        s[2] = 0;
                                                                    }
                                                                    s[5] = -1;
                                                                    break;
                                                                case 3:
                                                                    GameEngine.playSound(8);
                                                                    if (s[1] == 10) {
                                                                        s[1] = 11;
                                                                        if (s[2] == 0) {
                                                                            s[2] = 1;
                                                                        } else if (s[2] == 3) {
                                                                            s[2] = 2;
                                                                        }
                                                                    } else if (s[1] == 11) {
                                                                        s[1] = 10;
                                                                        if (s[2] == 1) {
                                                                            s[2] = 0;
                                                                        } else if (s[2] == 2) {
                                                                            s[2] = 3;
                                                                        }
                                                                    }
                                                                    break;
                                                            }
                                                        }
                                                        // found[0] is -1 when no switch is at the cursor. A
                                                        // switch whose third field is already 1 is not
                                                        // activated again.
                                                        byte[] found = GameEngine.findSwitch(GameEngine.cursorRow, GameEngine.cursorCol);
                                                        if (found[0] != -1) {
                                                            if (GameEngine.switches[found[0]][2] != 1) {
                                                                GameEngine.activateSwitch(found[0]);
                                                            }
                                                        }
                                                        GameEngine.boardCached = false;
                                                        (GameEngine.tiles[GameEngine.cursorRow][GameEngine.cursorCol].sprite).frame = s[2];
                                                    } else {
                                                        break input;
                                                    }
                                                }
                                            } else if (isKeyActive(95)) {
                                                // * opens menu 19 and adds one menu-set row that
                                                // covers all but the 32 px right and bottom margins
                                                // and replays *, so a tap on it reaches the *
                                                // handling in the menu branch.
                                                GameEngine.openMenu(19);
                                                GameEngine.menuVisible = true;
                                                setRegionSet(true);
                                                addRegion(0, 0, (canvasWidth - 32), (canvasHeight - 32), 1, KEY_STAR);
                                            } else if (isKeyActive(45)) {
                                                // Key -6 (action 45) moves the cursor to the next
                                                // actor group whose first entry has stage 0, and
                                                // wraps to group 0 when none is found after the
                                                // current one.
                                                do {
                                                    GameEngine.startIndex++;
                                                    if (GameEngine.startIndex >= GameEngine.actors.length) {
                                                        break;
                                                    }
                                                } while (GameEngine.actors[GameEngine.startIndex] == null || GameEngine.actors[GameEngine.startIndex][0].stage != 0);
                                                if (GameEngine.startIndex >= GameEngine.actors.length) {
                                                    GameEngine.startIndex = 0;
                                                }
                                                GameEngine.cursorCol = GameEngine.actors[GameEngine.startIndex][0].gridX;
                                                GameEngine.cursorRow = GameEngine.actors[GameEngine.startIndex][0].gridY;
                                                GameEngine.onCursorMoved();
                                            }
                                        }
                                        break;
                                    }
                                    break input;
                                case 15:
                                    // In state 15, action 80 (key -6) continues: the next level
                                    // starts with a splash, or after the last level the counters
                                    // reset and menu 0 opens. keyStates are cleared first, so the
                                    // same press does nothing else this pass.
                                    if (anyKeyActive()) {
                                        for (int k = 0, l = keyStates.length; k < l; k++) {
                                            keyStates[k] = 0;
                                        }
                                        level++;
                                        if (level >= GameEngine.levelCount) {
                                            for (int x = 4; --x >= 0;) {
                                                GameEngine.counters[x][0] = 0;
                                            }
                                            GameEngine.menuQueue.removeAllElements();
                                            GameEngine.openMenu(0);
                                            GameEngine.menuVisible = true;
                                            setRegionSet(true);
                                            GameEngine.stopSound();
                                            GameEngine.playSound(1);
                                        } else if (splash == null) {
                                            splash = new SplashScreen(GameEngine.splashOwner, 2, 9);
                                        }
                                    }
                                    break;
                                case 16:
                                    // In state 16, action 80 resets the counters, closes the menus
                                    // and creates a splash with the same arguments that state 15
                                    // uses for the next level.
                                    if (anyKeyActive()) {
                                        for (int x = 4; --x >= 0;) {
                                            GameEngine.counters[x][0] = 0;
                                        }
                                        GameEngine.menuQueue.removeAllElements();
                                        GameEngine.menuVisible = false;
                                        GameEngine.needsRedraw = true;
                                        setRegionSet(false);
                                        splash = new SplashScreen(GameEngine.splashOwner, 2, 9);
                                    } else if (isKeyActive(50)) {
                                        // Key -7 (action 50) returns to menu 0 instead.
                                        GameEngine.menuQueue.removeAllElements();
                                        GameEngine.openMenu(0);
                                        GameEngine.menuVisible = true;
                                        setRegionSet(true);
                                        GameEngine.stopSound();
                                        GameEngine.playSound(1);
                                    }
                                    break;
                            }

                            //MENU SCROLLING
                            switch (state) {
                                // Message lists scroll one font line per press: action 20 moves
                                // the text up and action 15 moves it down.
                                case 2:
                                case 3:
                                    if (isKeyActive(20)) {
                                        scrollY -= font.getHeight();
                                    }
                                    if (isKeyActive(15)) {
                                        scrollY += font.getHeight();
                                    }

                                    break;
                            }
                        }
                    }
                }

                // -5 means that no key is pending. Any other stored code goes to handleMenuKey
                // even while paused, because this runs outside the !paused check.
                if ((GameEngine.pendingKey != -5) && state >= 9)
                {
                    GameEngine.handleMenuKey(GameEngine.pendingKey);
                    GameEngine.pendingKey = -5;
                }

                // Ages the key states; presses since the last pass become visible to the checks of
                // the next pass.
                updateKeyStates();
            }
            if (!paused) {
                switch (state) {
                    case -1:
                        if (GameEngine.menuVisible) {
                            GameEngine.updateMenu();
                        }
                        break;
                    case 6:
                        // Images named /s0 plus the index load one every 3 s, or at once after a
                        // key press or a failed load. A failure below index 5 moves on to the next
                        // index, and a failure at 5 or later reports through ErrorHandler and
                        // switches to the menu state 8.
                        if (System.currentTimeMillis() >= (lastImageAttempt + 3000L) || lastImageAttempt == 0L) {
                            try {
                                lastImageAttempt = System.currentTimeMillis();
                                image = Image.createImage("/s0" + imageIndex + ".png");
                                imageIndex++;
                            } catch (Exception e) {
                                if (imageIndex < 5) {
                                    lastImageAttempt = 0;
                                    imageIndex++;
                                } else {
                                    ErrorHandler.show(GameEngine.midlet);
                                    setState(8);
                                    GameEngine.menuVisible = true;
                                    setRegionSet(true);
                                }
                            }
                        }
                        break;
                    case 7:
                        // State 7 asks the MIDlet to end the application.
                        GameEngine.midlet.destroyApp(false);
                        break;
                    case 8:
                        GameEngine.updateMenu();
                        break;
                    case 15:
                        GameEngine.updateMenu();
                        break;
                    case 16:
                        GameEngine.updateMenu();
                        break;
                    case 9:
                        // Play updates wait while a splash screen exists, and an open menu takes
                        // the place of the game update.
                        if (splash == null) {
                            if (GameEngine.menuVisible) {
                                GameEngine.updateMenu();
                            } else {
                                GameEngine.updateGame();
                            }
                        }
                        break;
                }
            }
            // needsUpdate runs GameEngine.update on the same pass, even while paused.
            if (GameEngine.needsUpdate) {
                GameEngine.update();
            }
            //update game
            try {
                // serviceRepaints makes paint finish before the sleep, so the frame time includes
                // drawing; an exception thrown there is caught, so the loop continues.
                repaint();
                serviceRepaints();
            } catch (Exception e) {
            }
            // A pass that took 30 ms sleeps for 60 ms, and a pass that took 90 ms or more does not
            // sleep at all.
            if ((ms = (System.currentTimeMillis() - lastFrameTime)) < 90) {
                try {
                    Thread.sleep(90 - ms);
                } catch (Exception e) {
                }
            }
            lastFrameTime = System.currentTimeMillis();
        }

        // Keys still held when the loop ends count as released
        for (int i = 0; i < keyCount; i++) {
            int index = findKeyIndex(keyTable[i][0]);
            if (keyStates[index] == 5) {
                keyStates[index] = 10;
            }
        }
    }

    /**
     * Only the stored size changes here; the region rows and the back buffer keep the sizes they
     * were built with until they are rebuilt.
     */
    public final void sizeChanged(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;
    }

    /**
     * Loads resources for a mode and raises SplashScreen.progress between steps for the loading
     * bar. Mode 1 is the first load of data, images, sounds and the overlay, rising to 80; modes 6
     * and 7 reload images only; any other mode prepares a level.
     */
    public static void loadState(int mode) {
        GameEngine.loadSettings();

        // The locale is the upper-cased microedition.locale property, or null when the device
        // gives none; it is set in every mode.
        String language = System.getProperty("microedition.locale");

        if (language != null) {
            language = language.toUpperCase();
        }
        GameEngine.setLocale(language);
        switch (mode) {
            case 1:
                // Each yield gives other threads a chance to run and read the new progress value.
                Thread.yield();
                SplashScreen.progress = 0;
                Thread.yield();
                SplashScreen.progress = 20;
                Thread.yield();
                GameEngine.loadData();
                SplashScreen.progress = 40;
                Thread.yield();
                GameEngine.loadImages();
                SplashScreen.progress = 60;
                Thread.yield();
                GameEngine.loadSounds();
                SplashScreen.progress = 80;
                Thread.yield();
                overlay = new OverlayScreen(game);
                return;
            case 6:
                GameEngine.loadImages();
                return;
            case 7:
                GameEngine.loadImages();
                return;
            default:
                SplashScreen.progress = 0;
                Thread.yield();
                // Menu 14 entry 4 is set from the level number, and menuIndex and startIndex
                // restart at 0.
                GameEngine.menus[14][4] = (short) (level + 120);
                menuIndex = 0;

                image = null;
                GameEngine.loadImages();
                GameEngine.startIndex = 0;
                SplashScreen.progress = 50;
                Thread.yield();

                // Data from the previous level is dropped before loading. Only mode 2 fills the
                // vector, so other modes end with an empty boards array.
                GameEngine.boards = null;
                GameEngine.actors = null;
                GameEngine.switches = null;
                GameEngine.paths = null;
                GameEngine.routes = null;
                GameEngine.links = null;
                GameEngine.markers = null;
                GameEngine.triggers = null;

                GameEngine.effects.removeAllElements();
                Vector vector2 = new Vector();
                switch ( mode )
                {
                    case 2:
                        GameEngine.loadLevel( vector2, level );
                        break;
                }

                SplashScreen.progress = 70;
                Thread.yield();

                GameEngine.boards = new Cell[vector2.size()];
                // Copies the loaded cells into boards from the last index down, doing the work in
                // the update clause of the loop.
                for (int k = vector2.size(); --k >= 0; GameEngine.boards[k] = (Cell) vector2.elementAt(k)) {
                }

                SplashScreen.progress = 80;
                Thread.yield();

                // The back buffer is created once, at the canvas size of the first level load.
                if (GameEngine.backBuffer == null) {
                    GameEngine.backBuffer = Image.createImage(canvasWidth, canvasHeight);
                    GameEngine.backGraphics = GameEngine.backBuffer.getGraphics();
                }

                // The fresh level starts uncached and idle, and the cursor handler and level sound
                // run for it.
                GameEngine.boardCached = false;
                GameEngine.boardBusy = false;
                GameEngine.onCursorMoved();
                GameEngine.stopSound();
                GameEngine.playSound(2);
                return;
        }
    }
}
