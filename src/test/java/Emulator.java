import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts HG in MicroEmulator without a window, through a .jad as the README's command does, and
 * drives it as a player does: keys, taps and the running main loop.
 */
final class Emulator {

    static final String MIDLET_1 = "My Model Train,/icon.png,HG";

    static GameCanvas canvas;

    /** Starts the MIDlet with this MIDlet-1 attribute in its .jad. */
    static void start(String midlet1) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: " + midlet1 + "\nMIDlet-Name: My Model Train\nMIDlet-Vendor: My Model Train\n"
                + "MIDlet-Version: 1.0.0\n");
        out.close();
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "HG"});
        canvas = HG.canvas;
    }

    /** Starts, skips the splash images with a key each, answers the sound question no. */
    static void startToMainMenu() throws Exception {
        start(MIDLET_1);
        waitUntil("splash images", () -> GameCanvas.state == 6);
        while (GameCanvas.state != 8) {
            press(-5);
        }
        waitUntil("first-visit menu", () -> GameEngine.menuId == 1 && GameEngine.menuVisible);
        press(-2);
        press(-5);
        waitUntil("main menu", () -> GameEngine.menuId == 0);
    }

    /** From the main menu, Play: the first level behind the progress bar, then its start menu. */
    static void startLevel(int level) {
        GameCanvas.level = level;
        GameCanvas.splash = new SplashScreen(GameEngine.splashOwner, 2, 9);
        waitUntil("level start menu", () -> GameCanvas.state == 9 && GameEngine.menuId == 15 && GameCanvas.splash == null);
    }

    /** Starts the level and closes its start menu onto the board. */
    static void playLevel(int level) {
        startLevel(level);
        press(-5);
        waitUntil("board", () -> !GameEngine.menuVisible);
    }

    /** A key pressed and released, then time for the main loop to take it. */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        sleep(350);
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        sleep(200);
    }

    static void drag(int x, int y, int toX, int toY) {
        canvas.pointerPressed(x, y);
        canvas.pointerDragged(toX, toY);
        sleep(200);
        canvas.pointerReleased(toX, toY);
        sleep(200);
    }

    /** Paints the canvas as the screen would into an image, and returns it. */
    static Image paint() {
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Taps tile row, col: the first tap moves the cursor there, a tap on the cursor's tile operates it. */
    static void tapTile(int row, int col) {
        tap(tileX(row, col), tileY(row, col));
    }

    /** Moves the cursor to the tile with a tap, unless it is there already, then operates it with a tap. */
    static void operate(int row, int col) {
        if (GameEngine.cursorRow != row || GameEngine.cursorCol != col) {
            tapTile(row, col);
        }
        tapTile(row, col);
    }

    /** The centre of tile row, col on the screen. */
    static int tileX(int row, int col) {
        return GameEngine.viewX + (col - row) * 24 + 24;
    }

    static int tileY(int row, int col) {
        return GameEngine.viewY + (col + row) * 12 + 12;
    }
}
