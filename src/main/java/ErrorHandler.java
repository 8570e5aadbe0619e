import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Loaders that fail record what they could not load; the splash sequence ends with show.
 */
public final class ErrorHandler {

    private static String message = null;

    static void record(String what) {
        message = (message == null) ? what : message + "\n" + what;
    }

    /**
     * Puts the recorded failures up in an Alert over the current screen. Does nothing when nothing
     * failed.
     */
    static void show(MIDlet midlet) {
        if (message != null) {
            Display display = Display.getDisplay(midlet);
            Alert alert = new Alert(null, "Cannot load:\n" + message, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert, display.getCurrent());
        }
    }
}
