import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class BoardTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startToMainMenu();
    }

    @Test
    public void playStartsTheLevelAndItsMenuOpensTheBoard() {
        GameEngine.menuQueue.removeAllElements();
        GameEngine.menuVisible = false;
        Emulator.canvas.setState(8);
        Emulator.press(-5);
        Emulator.waitUntil("level start menu", () -> GameCanvas.state == 9 && GameEngine.menuId == 15);
        assertEquals(0, GameCanvas.level);
        assertEquals(5, GameEngine.rowCount);
        Emulator.paint();
        // Back closes the start menu onto the board with the in-game regions: the right soft key
        // opens the game menu
        Emulator.press(-7);
        Emulator.waitUntil("board", () -> !GameEngine.menuVisible);
        Emulator.paint();
        Emulator.tap(230, 310);
        Emulator.waitUntil("game menu", () -> GameEngine.menuVisible && GameEngine.menuId == 13);
    }

    @Test
    public void cursorKeysMoveInBothModesClampedToTheBoard() throws Exception {
        Emulator.playLevel(2);
        assertEquals(3, GameEngine.cursorRow);
        assertEquals(3, GameEngine.cursorCol);
        int[][] moves = {{49, 3, 2}, {51, 2, 2}, {57, 2, 3}, {55, 3, 3}, {-1, 2, 2}, {-2, 3, 3}};
        for (int i = 0; i < moves.length; i++) {
            Emulator.press(moves[i][0]);
            assertEquals("row after key " + moves[i][0], moves[i][1], GameEngine.cursorRow);
            assertEquals("column after key " + moves[i][0], moves[i][2], GameEngine.cursorCol);
        }
        // Left steps the row and the column by turns
        Emulator.press(-3);
        Emulator.press(-3);
        assertEquals(4, GameEngine.cursorRow);
        assertEquals(2, GameEngine.cursorCol);
        // The other key mode, read from the settings, steps both at once
        RecordStore store = RecordStore.openRecordStore("settings", true);
        store.setRecord(1, new byte[] {4}, 0, 1);
        store.closeRecordStore();
        GameEngine.loadSettings();
        Emulator.press(-4);
        assertEquals(3, GameEngine.cursorRow);
        assertEquals(3, GameEngine.cursorCol);
        for (int i = 0; i < 8; i++) {
            Emulator.press(-3);
        }
        assertEquals(5, GameEngine.cursorRow);
        assertEquals(0, GameEngine.cursorCol);
        // The view followed the cursor to the board's left corner
        assertTrue(Emulator.tileX(5, 0) - 24 >= 0);
        for (int i = 0; i < 7; i++) {
            Emulator.press(51);
        }
        assertEquals(0, GameEngine.cursorRow);
    }

    @Test
    public void tapsMoveTheCursorAndSlideTheView() {
        Emulator.playLevel(2);
        Emulator.tapTile(2, 1);
        assertEquals(2, GameEngine.cursorRow);
        assertEquals(1, GameEngine.cursorCol);
        assertEquals(4, ((int[]) GameEngine.effects.lastElement())[0]);
        // A drag slides the board and is no tap; the view stops at its clamp
        int row = GameEngine.cursorRow;
        int viewX = GameEngine.viewX;
        Emulator.drag(120, 200, 100, 200);
        assertEquals(viewX - 20, GameEngine.viewX);
        assertEquals(row, GameEngine.cursorRow);
        Emulator.drag(120, 200, 1, 200);
        assertEquals(240 - GameEngine.mapOffsetX - 72, GameEngine.viewX);
        // Holding the left edge scrolls the board right to its other clamp
        Emulator.canvas.pointerPressed(0, 150);
        Emulator.sleep(1200);
        Emulator.canvas.pointerReleased(0, 150);
        assertEquals(GameEngine.mapOffsetX + 24, GameEngine.viewX);
    }

    @Test
    public void tileControlsOperateByKeysAndTaps() {
        Emulator.playLevel(1);
        short[] piece = GameEngine.tiles[1][2].control;
        Emulator.operate(1, 2);
        assertEquals(1, piece[1]);
        assertEquals(1, GameEngine.tiles[1][2].sprite.frame);
        Emulator.press(53);
        assertEquals(0, piece[1]);
        assertEquals(0, GameEngine.tiles[1][2].sprite.frame);
        // The gate is locked until its lever is pulled
        short[] gate = GameEngine.tiles[1][4].control;
        Emulator.operate(1, 4);
        assertEquals(10, gate[1]);
        Emulator.operate(2, 4);
        assertEquals(1, GameEngine.switches[0][2]);
        Emulator.operate(1, 4);
        assertEquals(11, gate[1]);
        assertEquals(1, GameEngine.tiles[1][4].sprite.frame);
        short[] signal = GameEngine.tiles[4][3].control;
        Emulator.operate(4, 3);
        assertEquals(11, signal[1]);
        Emulator.press(-5);
        assertEquals(10, signal[1]);
        assertEquals(0, GameEngine.tiles[4][3].sprite.frame);
        Emulator.paint();
        // Linked points are thrown together, and not while a car stands on them
        Emulator.playLevel(2);
        short[] points = GameEngine.tiles[1][2].control;
        short[] linked = GameEngine.tiles[4][2].control;
        Emulator.operate(1, 2);
        assertEquals(11, points[1]);
        assertEquals(11, linked[1]);
        assertEquals(1, GameEngine.tiles[4][2].sprite.frame);
        Emulator.press(-5);
        assertEquals(10, linked[1]);
        Emulator.waitUntil("a car on the points", () -> GameEngine.tiles[1][2].car != null);
        Emulator.press(-5);
        assertEquals(10, points[1]);
    }

    @Test
    public void leftSoftKeyGoesToTheNextRunningTrain() {
        Emulator.playLevel(1);
        Emulator.waitUntil("a train running", () -> GameEngine.actors[0][0].stage == 0 && GameEngine.actors[0][0].gridX > 0);
        Emulator.press(-6);
        assertEquals(GameEngine.actors[0][0].gridY, GameEngine.cursorRow);
        assertEquals(GameEngine.actors[0][0].gridX, GameEngine.cursorCol);
    }

    @Test
    public void outlineViewAndControlsHelp() {
        Emulator.playLevel(0);
        boolean altView = GameEngine.altView;
        Emulator.press(35);
        assertEquals(!altView, GameEngine.altView);
        Emulator.paint();
        Emulator.press(42);
        assertTrue(GameEngine.menuVisible);
        assertEquals(19, GameEngine.menuId);
        Emulator.press(42);
        assertFalse(GameEngine.menuVisible);
        // The top-left icon opens it; it is taller than the screen and scrolls by dragging; a tap
        // closes it
        Emulator.tap(5, 5);
        assertEquals(19, GameEngine.menuId);
        assertTrue(GameEngine.menuContentHeight > GameEngine.menuHeight);
        Emulator.drag(100, 200, 100, 150);
        assertTrue(GameEngine.menuVisible);
        assertEquals(GameEngine.menuTop + GameEngine.menuHeight - GameEngine.menuContentHeight, GameEngine.menuScroll);
        Emulator.paint();
        Emulator.tap(100, 100);
        assertFalse(GameEngine.menuVisible);
    }

    @Test
    public void gameMenuResumesShowsInfoRestartsAndQuits() {
        Emulator.playLevel(1);
        Emulator.press(-7);
        assertEquals(13, GameEngine.menuId);
        Emulator.press(-5);
        assertFalse(GameEngine.menuVisible);
        Emulator.press(-7);
        Emulator.press(-2);
        Emulator.press(-5);
        assertEquals(14, GameEngine.menuId);
        assertEquals(121, GameEngine.menus[14][4]);
        Emulator.press(-7);
        assertEquals(13, GameEngine.menuId);
        // Restart asks first; yes loads the level again
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5);
        assertEquals(16, GameEngine.menuId);
        Emulator.press(-5);
        assertEquals(16, GameEngine.menuId);
        GameEngine.tiles[1][2].control[1] = 1;
        Emulator.press(-6);
        Emulator.waitUntil("level start menu", () -> GameEngine.menuId == 15 && GameCanvas.splash == null);
        assertEquals(0, GameEngine.tiles[1][2].control[1]);
        Emulator.press(-5);
        // Main menu asks first; no returns to the game menu, yes opens the main menu
        Emulator.press(-7);
        for (int i = 0; i < 3; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        assertEquals(17, GameEngine.menuId);
        Emulator.press(-7);
        assertEquals(13, GameEngine.menuId);
        for (int i = 0; i < 3; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.press(-6);
        assertEquals(8, GameCanvas.state);
        assertEquals(0, GameEngine.menuId);
    }

    @Test
    public void pauseOnTheBoardResumesWithAnyKey() {
        Emulator.playLevel(0);
        Emulator.press(48);
        assertTrue(GameCanvas.paused);
        Emulator.press(53);
        assertFalse(GameCanvas.paused);
        Emulator.press(48);
        assertTrue(GameCanvas.paused);
        Emulator.press(48);
        Emulator.sleep(300);
        assertFalse(GameCanvas.paused);
    }
}
