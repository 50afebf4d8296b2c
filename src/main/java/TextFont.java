/*
 * Wraps one plain small system font behind a lazily made shared instance, measuring text and
 * drawing it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawn with the phone's small system font.
 */
public final class TextFont {

    static TextFont instance;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static TextFont getInstance() {
        if (instance == null) instance = new TextFont();
        return instance;
    }

    final int getHeight() {
        return font.getHeight();
    }

    final int stringWidth(String text) {
        return font.stringWidth(text);
    }

    final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        // Setting the font on each draw makes drawn text match what stringWidth measured, whatever
        // font the Graphics held before.
        graphics.setFont(font);
        graphics.drawString(text, x, y, anchor);
    }

    final void drawSubstring(Graphics graphics, String text, int offset, int length, int x, int y, int anchor) {
        graphics.setFont(font);
        graphics.drawSubstring(text, offset, length, x, y, anchor);
    }
}
