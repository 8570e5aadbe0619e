import javax.microedition.lcdui.Graphics;

/**
 * The help screen of state 18: pages of help text, one a screen.
 */
public final class OverlayScreen {

    // The help pages are the texts from this id on, up to the first that has none
    private static final int FIRST_PAGE = 50;

    private int page = 0;
    private int pageCount = 0;

    public OverlayScreen(GameEngine game) {
        while (GameEngine.getText(FIRST_PAGE + pageCount) != null) {
            pageCount++;
        }
    }

    public final void paint(Graphics g) {
        int w = GameCanvas.canvasWidth;
        int h = GameCanvas.canvasHeight;
        g.setClip(0, 0, w, h);
        g.setColor(GameCanvas.colors[1]);
        g.fillRect(0, 0, w, h);
        GameCanvas.setTextItem(0, 10, 10, w - 20, h - 50, 4 | 32);
        GameCanvas.drawWrappedText(GameEngine.getText(FIRST_PAGE + page), 0, GameCanvas.fonts[1], g);
        g.setClip(0, 0, w, h);
        g.setFont(GameCanvas.fonts[0]);
        g.setColor(GameCanvas.colors[6]);
        g.drawString("< " + (page + 1) + "/" + pageCount + " >", w >> 1, h - 6, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /** Left and right turn the page; the right soft key or fire returns to the main menu. */
    public final void update() {
        if (GameCanvas.isKeyActive(99)) {
            turn(-1);
        } else if (GameCanvas.isKeyActive(100)) {
            turn(1);
        } else if (GameCanvas.isKeyActive(85) || GameCanvas.isKeyActive(46)) {
            close();
        }
    }

    /** The left half of the screen goes back a page, the right half forward. */
    public final void pointerPressed(int x, int y) {
        turn((x < GameCanvas.canvasWidth / 2) ? -1 : 1);
    }

    /** Past the last page the main menu opens again. */
    private void turn(int step) {
        page += step;
        if (page < 0) {
            page = 0;
        } else if (page >= pageCount) {
            close();
        }
    }

    private void close() {
        page = 0;
        GameEngine.menuQueue.removeAllElements();
        GameEngine.splashOwner.setState(8);
    }
}
