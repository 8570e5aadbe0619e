import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RefusalTest {

    @Test
    public void anotherMidlet1ClosesTheApplication() throws Exception {
        try {
            Emulator.start("Another Train,/icon.png,HG");
        } catch (Throwable t) {
            // the host reports that the closed MIDlet could not go on starting
        }
        assertNull(GameCanvas.thread);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof HG);
    }
}
