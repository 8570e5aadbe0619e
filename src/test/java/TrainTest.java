import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrainTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startToMainMenu();
    }

    @Test
    public void theFirstLevelPlayedToTheEndLeadsToTheNext() {
        Emulator.playLevel(0);
        int score = GameEngine.counters[0][0];
        Emulator.operate(2, 2);
        Emulator.operate(1, 2);
        Emulator.waitUntil("level complete", () -> GameCanvas.state == 15);
        assertEquals(score + 100, GameEngine.counters[0][0]);
        assertEquals("Score " + (score + 100), GameCanvas.messages[1]);
        assertEquals(2, GameEngine.counters[2][0]);
        Emulator.paint();
        Emulator.tap(10, 310);
        Emulator.waitUntil("next level", () -> GameCanvas.state == 9 && GameEngine.menuId == 15 && GameCanvas.splash == null);
        assertEquals(1, GameCanvas.level);
    }

    @Test
    public void signalsAndGatesHoldTrainsUntilFlippedAndTriggersSetThemBack() {
        Emulator.playLevel(1);
        Emulator.operate(1, 2);
        Emulator.operate(2, 4);
        Emulator.waitUntil("train 0 at the gate", () -> GameEngine.tiles[1][4].control[5] == 0);
        Emulator.operate(1, 4);
        Emulator.waitUntil("train 1 at the signal", () -> GameEngine.tiles[4][3].control[5] == 1);
        Emulator.operate(4, 3);
        Emulator.waitUntil("the trigger behind train 1", () -> GameEngine.tiles[4][3].control[1] == 10);
        Emulator.waitUntil("train 2 at the signal", () -> GameEngine.tiles[4][3].control[5] == 2);
        Emulator.operate(4, 3);
        Emulator.waitUntil("level complete", () -> GameCanvas.state == 15);
        assertEquals(3, GameEngine.actors.length);
    }

    @Test
    public void afterTheLastLevelTheCountersResetAndTheMainMenuOpens() {
        Emulator.playLevel(2);
        Emulator.waitUntil("train 0 home", () -> GameEngine.actors[0][0].stage == 2);
        Emulator.operate(1, 2);
        assertEquals(11, GameEngine.tiles[4][2].control[1]);
        Emulator.waitUntil("level complete", () -> GameCanvas.state == 15);
        Emulator.press(-6);
        Emulator.waitUntil("main menu", () -> GameEngine.menuVisible && GameEngine.menuId == 0);
        for (int k = 0; k < 4; k++) {
            assertEquals(0, GameEngine.counters[k][0]);
        }
    }

    @Test
    public void aCrashRestartsTheLevelOrOpensTheMainMenu() {
        Emulator.playLevel(0);
        Emulator.waitUntil("crash", () -> GameCanvas.state == 16);
        assertEquals(3, GameEngine.actors[0][0].stage);
        Emulator.paint();
        Emulator.press(-6);
        Emulator.waitUntil("the level again", () -> GameCanvas.state == 9 && GameCanvas.splash == null);
        assertEquals(0, GameCanvas.level);
        assertEquals(0, GameEngine.counters[3][0]);
        assertEquals(1, GameEngine.actors[0][0].stage);
        Emulator.press(-5);
        Emulator.waitUntil("crash", () -> GameCanvas.state == 16);
        Emulator.tap(230, 310);
        Emulator.waitUntil("main menu", () -> GameEngine.menuVisible && GameEngine.menuId == 0);
    }
}
