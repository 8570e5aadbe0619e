import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

    @Test
    public void startPassesTheCheckAndEndsOnTheMenus() throws Exception {
        Emulator.start(Emulator.MIDLET_1);
        Emulator.waitUntil("splash images", () -> GameCanvas.state == 6);
        assertTrue(SplashScreen.progress >= 100);
        // A key skips each splash image; then the first-visit menu asks about sound
        while (GameCanvas.state != 8) {
            Emulator.press(-5);
        }
        assertEquals(1, GameEngine.menuId);
        assertTrue(GameEngine.menuVisible);
        Emulator.paint();
        // Yes turns the sound on and opens the main menu
        Emulator.press(-5);
        Emulator.waitUntil("main menu", () -> GameEngine.menuId == 0);
        assertTrue(GameEngine.hasFlag(1));
        Emulator.paint();
        // A loader's failure is put up in an alert over the canvas
        ErrorHandler.record("/missing.png");
        ErrorHandler.show(GameEngine.midlet);
        assertTrue(Display.getDisplay(GameEngine.midlet).getCurrent() instanceof Alert);
    }
}
