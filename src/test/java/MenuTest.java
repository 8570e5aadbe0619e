import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startToMainMenu();
    }

    /** Each test starts on the main menu, as the end of the help screen opens it. */
    @Before
    public void mainMenu() {
        if (GameCanvas.paused) {
            GameCanvas.resume();
        }
        GameEngine.menuQueue.removeAllElements();
        GameEngine.menuVisible = false;
        Emulator.canvas.setState(8);
        Emulator.waitUntil("main menu", () -> GameEngine.menuId == 0 && GameEngine.menuVisible);
    }

    private static int itemY(int item) {
        return GameEngine.menuScroll + item * (GameEngine.menuContentHeight / (GameEngine.menus[GameEngine.menuId].length / 4)) + 5;
    }

    @Test
    public void keysAndTapsSelectActivateAndGoBack() {
        Emulator.press(-2);
        assertEquals(1, GameEngine.selectedItem);
        Emulator.press(-1);
        assertEquals(0, GameEngine.selectedItem);
        // A tap selects Options, a second tap on it activates it
        Emulator.tap(120, itemY(1));
        assertEquals(1, GameEngine.selectedItem);
        assertEquals(0, GameEngine.menuId);
        Emulator.tap(120, itemY(1));
        Emulator.waitUntil("options", () -> GameEngine.menuId == 7);
        // Back returns to the menu before; the main menu's right soft key (a tap on it) opens exit
        Emulator.press(-7);
        Emulator.waitUntil("main menu", () -> GameEngine.menuId == 0);
        Emulator.tap(230, 310);
        Emulator.waitUntil("exit confirm", () -> GameEngine.menuId == 8);
        Emulator.tap(230, 310);
        Emulator.waitUntil("main menu", () -> GameEngine.menuId == 0);
        // About: fire is ignored, back returns
        for (int i = 0; i < 3; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitUntil("about", () -> GameEngine.menuId == 18);
        Emulator.paint();
        Emulator.press(-5);
        assertEquals(18, GameEngine.menuId);
        Emulator.press(-7);
        Emulator.waitUntil("main menu", () -> GameEngine.menuId == 0);
        assertTrue(GameEngine.menuQueue.isEmpty());
    }

    @Test
    public void optionsToggleInPlaceAndAreWrittenAndReadBack() throws Exception {
        boolean sound = GameEngine.hasFlag(1);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitUntil("options", () -> GameEngine.menuId == 7);
        Emulator.press(-5);
        assertEquals(!sound, GameEngine.hasFlag(1));
        Emulator.press(-2);
        Emulator.press(-6);
        assertTrue(GameEngine.hasFlag(4));
        assertEquals(7, GameEngine.menuId);
        Emulator.paint();
        Emulator.waitUntil("settings written", () -> !GameEngine.needsUpdate);
        RecordStore store = RecordStore.openRecordStore("settings", false);
        assertEquals((sound ? 0 : 1) | 4, store.getRecord(1)[0]);
        // A new start reads the record back
        store.setRecord(1, new byte[] {1}, 0, 1);
        store.closeRecordStore();
        GameEngine.loadSettings();
        assertTrue(GameEngine.hasFlag(1));
        assertFalse(GameEngine.hasFlag(4));
    }

    @Test
    public void helpPagesTurnWithKeysAndTapsAndReturn() {
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitUntil("help", () -> GameCanvas.state == 18);
        Emulator.paint();
        // Four pages: right three times stays, left once and right twice more stays, once more leaves
        for (int i = 0; i < 3; i++) {
            Emulator.press(-4);
        }
        Emulator.press(-3);
        Emulator.press(-4);
        assertEquals(18, GameCanvas.state);
        Emulator.press(-4);
        Emulator.waitUntil("main menu", () -> GameCanvas.state == 8 && GameEngine.menuId == 0);
        // Taps: the left half goes back (not before the first page), the right half forward
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitUntil("help", () -> GameCanvas.state == 18);
        Emulator.tap(20, 160);
        for (int i = 0; i < 3; i++) {
            Emulator.tap(220, 160);
        }
        assertEquals(18, GameCanvas.state);
        Emulator.tap(220, 160);
        Emulator.waitUntil("main menu", () -> GameCanvas.state == 8 && GameEngine.menuId == 0);
        // Fire returns at once
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitUntil("help", () -> GameCanvas.state == 18);
        Emulator.press(-5);
        Emulator.waitUntil("main menu", () -> GameCanvas.state == 8 && GameEngine.menuId == 0);
    }

    @Test
    public void pauseShowsTheScreenAndResumes() {
        Emulator.press(48);
        assertTrue(GameCanvas.paused);
        int background = Emulator.pixel(Emulator.paint(), 2, 2);
        assertEquals(GameCanvas.colors[12], background);
        Emulator.press(48);
        assertFalse(GameCanvas.paused);
        // Hiding the canvas pauses; a tap resumes without acting on the menu
        Emulator.canvas.hideNotify();
        assertTrue(GameCanvas.paused);
        Emulator.tap(120, itemY(0));
        assertFalse(GameCanvas.paused);
        assertEquals(0, GameEngine.menuId);
    }
}
