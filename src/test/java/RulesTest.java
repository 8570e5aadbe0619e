import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the board and the trains rest on. The level start menu stays up, so the main loop
 * leaves the board alone and each train step is one call of updateGame.
 */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startToMainMenu();
    }

    private static void steps(int n) {
        for (int i = 0; i < n; i++) {
            GameEngine.updateGame();
        }
    }

    private static void set(int row, int col, int state, int frame) {
        GameEngine.tiles[row][col].control[1] = (short) state;
        GameEngine.tiles[row][col].control[2] = (short) frame;
        GameEngine.tiles[row][col].sprite.frame = frame;
    }

    @Test
    public void tapsFindTheTileUnderThemAtItsEdges() {
        Emulator.playLevel(2);
        int x = Emulator.tileX(2, 2);
        int y = Emulator.tileY(2, 2);
        // Just inside each edge of tile 2, 2 it stays the tile; just outside it is the neighbour
        int[][] taps = {{-12, -5, 2, 2}, {-12, -7, 2, 1}, {12, -5, 2, 2}, {12, -7, 1, 2},
                {12, 5, 2, 2}, {12, 7, 2, 3}, {-12, 5, 2, 2}, {-12, 7, 3, 2}, {-22, 0, 2, 2}, {22, 0, 2, 2}};
        for (int i = 0; i < taps.length; i++) {
            Emulator.tapTile(2, 2);
            Emulator.tap(x + taps[i][0], y + taps[i][1]);
            assertEquals("row of tap " + i, taps[i][2], GameEngine.cursorRow);
            assertEquals("column of tap " + i, taps[i][3], GameEngine.cursorCol);
        }
    }

    @Test
    public void aSwitchUnlocksItsTileOnce() {
        Emulator.startLevel(1);
        assertFalse(GameEngine.isTileActive(1, 4));
        assertTrue(GameEngine.isTileActive(1, 3));
        assertEquals(-1, GameEngine.findSwitch(1, 4)[0]);
        byte[] lever = GameEngine.findSwitch(2, 4);
        assertEquals(0, lever[0]);
        GameEngine.activateSwitch(lever[0]);
        assertTrue(GameEngine.isTileActive(1, 4));
    }

    @Test
    public void trainsStopAtRedSignalsAndClosedGatesAndTriggersSetThemBack() {
        Emulator.startLevel(1);
        int score = GameEngine.counters[0][0];
        set(1, 2, 1, 1);
        steps(80);
        short[] gate = GameEngine.tiles[1][4].control;
        short[] signal = GameEngine.tiles[4][3].control;
        assertEquals(0, gate[5]);
        assertEquals(1, signal[5]);
        int held = GameEngine.actors[1][0].step;
        steps(5);
        assertEquals(held, GameEngine.actors[1][0].step);
        assertEquals(4 * 6 + 4, GameEngine.actors[1][0].tileIndex);
        set(4, 3, 11, 1);
        set(1, 4, 11, 1);
        steps(10);
        assertEquals(-1, signal[5]);
        assertEquals(10, signal[1]);
        assertEquals(0, GameEngine.tiles[4][3].sprite.frame);
        steps(15);
        assertEquals(2, GameEngine.actors[0][0].stage);
        assertEquals(2, GameEngine.actors[1][0].stage);
        assertEquals(score + 200, GameEngine.counters[0][0]);
        assertNull(GameEngine.tiles[1][5].car);
    }

    @Test
    public void aTrainArrivesOnlyAtItsOwnStation() {
        Emulator.startLevel(2);
        int arrived = GameEngine.counters[1][0];
        set(1, 2, 11, 1);
        steps(36);
        // The thrown points and the curve after them route train 0 up and along row 0
        assertEquals(0, GameEngine.actors[0][0].gridY);
        assertEquals(3, GameEngine.actors[0][0].gridX);
        steps(30);
        // It passed through another train's station and left the board
        assertEquals(3, GameEngine.actors[0][0].stage);
        assertEquals(arrived, GameEngine.counters[1][0]);
    }

    @Test
    public void trainsCrashOffTheBoardWithoutTrackAndIntoCars() {
        Emulator.startLevel(0);
        steps(60);
        assertEquals(3, GameEngine.actors[0][0].stage);
        assertTrue(GameEngine.boardBusy);
        Emulator.startLevel(1);
        steps(40);
        assertEquals(3, GameEngine.actors[0][0].stage);
        assertEquals(3, GameEngine.actors[0][1].stage);
        assertEquals(1, GameEngine.actors[1][0].stage);
        // Train 2 runs into train 1, held at the red signal
        Emulator.startLevel(1);
        set(1, 2, 1, 1);
        steps(130);
        assertEquals(3, GameEngine.actors[1][0].stage);
        assertEquals(3, GameEngine.actors[2][0].stage);
        assertNotEquals(3, GameEngine.actors[0][0].stage);
    }

    @Test
    public void theBoardIsBusyAWhileBeforeTheEndScreen() {
        Emulator.startLevel(0);
        while (!GameEngine.boardBusy) {
            GameEngine.updateGame();
        }
        steps(11);
        assertEquals(9, GameCanvas.state);
        GameEngine.updateGame();
        assertEquals(16, GameCanvas.state);
        assertEquals("Crash!", GameCanvas.messages[0]);
    }
}
