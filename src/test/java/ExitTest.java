import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitConfirmEndsTheApplicationOrReturns() throws Exception {
        Emulator.startToMainMenu();
        // Exit, then the confirm's right soft key returns to the main menu
        for (int i = 0; i < 4; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitUntil("exit confirm", () -> GameEngine.menuId == 8);
        Emulator.press(-5);
        assertEquals("fire is ignored", 8, GameEngine.menuId);
        Emulator.press(-7);
        Emulator.waitUntil("main menu", () -> GameEngine.menuId == 0);
        // The main menu's right soft key opens it again; its left soft key ends the application
        Emulator.press(-7);
        Emulator.waitUntil("exit confirm", () -> GameEngine.menuId == 8);
        Emulator.press(-6);
        Emulator.waitUntil("the host's launcher", () -> !(MIDletBridge.getCurrentMIDlet() instanceof HG));
        assertEquals(7, GameCanvas.state);
    }
}
