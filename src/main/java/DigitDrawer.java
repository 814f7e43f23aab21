import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one glyph of a strip of equal cells: 0 to 9, then 10 '+' and 11 '-'.
 */
public final class DigitDrawer {
    private Image image;
    private int width;
    private int height;

    public DigitDrawer(Image image, int width, int height) {
        this.image = image;
        this.width = width;
        this.height = height;
    }

    public final void drawDigit(Graphics g, int x, int y, int row, int glyph) {
        // Cells sit side by side: glyph picks the column and row picks the strip. For example,
        // glyph 11 starts at 11 × width.
        GameScreen.drawImageRegion(g, this.image, x, y, glyph * this.width, row * this.height, this.width, this.height);
    }
}
