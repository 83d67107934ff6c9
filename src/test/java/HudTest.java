import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Hud.wrap's line breaks, measured with the game's font. */
public class HudTest extends OnThePhone {
    // The start offsets of the lines wrap gives, and its end offset.
    String wrap(String text, String widthOf) throws Exception {
        Vector breaks = new Vector();
        // The width is measured from a sample string, so the expected breaks hold with any font
        // size.
        int width = (Integer) phone.call(phone.view(), "measureText", widthOf);
        int lines = (Integer) phone.call(phone.hud(), "wrap", text, width, breaks);
        // breaks holds each line's start plus the end offset, which is one more entry than the
        // line count.
        assertEquals(lines + 1, breaks.size());
        return breaks.toString();
    }

    @Test
    public void wrapBreaksLines() throws Exception {
        // A long word is cut where it reaches the width.
        assertEquals("[0, 10, 15]", wrap("aaaaaaaaaaaaaaa", "aaaaaaaaaa"));
        // A newline ends its line.
        assertEquals("[0, 3, 5]", wrap("ab\ncd", "aaaaaaaaaa"));
        // A word that passes the width goes to the next line, after the last space.
        assertEquals("[0, 4, 11]", wrap("aaa bbb ccc", "aaa bb"));
        // A space right after a break does not start the next line.
        assertEquals("[0, 11, 14]", wrap("aaaaaaaaaa bbb", "aaaaaaaaaa"));
    }
}
