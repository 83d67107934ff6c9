/*
 * Calls MainMidlet's static and instance methods directly on the running MIDlet: reading archive
 * entries by type, the strings table, adding to high score table 1 from a second thread that the
 * name box blocks, and the trial record read by checkTrial.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** MainMidlet's archive, strings, high score tables and trial. */
public class MainMidletTest extends OnThePhone {
    @Test
    public void theArchiveGivesItsEntriesAndNullForAMissingType() throws Exception {
        byte[] png = (byte[]) phone.call("MainMidlet", "readBytes", 1);
        // Entry 1 starts with the PNG signature, and openEntry's stream holds the same bytes.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        byte[] head = new byte[png.length];
        new DataInputStream((InputStream) phone.call("MainMidlet", "openEntry", 1)).readFully(head);
        assertArrayEquals(png, head);
        // An animation: its length, then the format 4096 and two false flags.
        int[] ints = (int[]) phone.call("MainMidlet", "readIntArray", 13);
        // 4096 is 0x1000; followed by two zero flag bytes it reads as the int 0x10000000.
        assertEquals(0x10000000, ints[1]);
        assertNull(phone.call("MainMidlet", "readBytes", 99));
        assertNull(phone.call("MainMidlet", "openEntry", 99));
        assertNull(phone.call("MainMidlet", "readIntArray", 99));

        // Without the archive in memory, the entries are read from the resource itself.
        phone.call("MainMidlet", "releaseResource");
        assertArrayEquals(png, (byte[]) phone.call("MainMidlet", "readBytes", 1));
        assertNull(phone.call("MainMidlet", "readBytes", 99));
    }

    @Test
    public void stringsFallBackFromAMissingLocaleFileToTheDefault() throws Exception {
        // With the loaded table emptied, text 31 still comes back as New game.
        phone.set(phone.midlet, "strings", new String[0]);
        assertEquals("New game", phone.text(31));
    }

    // Offers a value to table 1 and answers the name box with the name, or cancels it for null.
    boolean offer(int value, String name) throws Exception {
        Object[] added = new Object[1];
        // addEntry blocks while the name box is up, so it runs on its own thread while this one
        // answers the box.
        Thread offer = new Thread(() -> {
            try {
                added[0] = phone.call(phone.midlet, "addEntry", 1, value);
            } catch (Exception e) {
                added[0] = e;
            }
        });
        offer.start();
        // Done either when addEntry returns without asking, for a value that does not make the
        // table, or when it sleeps with the TextBox showing.
        Phone.waitFor("the name box", () -> !offer.isAlive()
                || offer.getState() == Thread.State.TIMED_WAITING && phone.current() instanceof TextBox);
        if (offer.isAlive()) {
            if (name != null)
                ((TextBox) phone.current()).setString(name);
            // A null name cancels the box instead of entering a name.
            phone.command((Command) phone.get(phone.midlet, name == null ? "inputCancelCommand" : "inputOkCommand"));
        }
        offer.join();
        return (Boolean) added[0];
    }

    String table() throws Exception {
        int count = ((int[]) phone.get("MainMidlet", "levelCounts"))[1];
        String[] names = ((String[][]) phone.get("MainMidlet", "entryNames"))[1];
        int[] values = ((int[][]) phone.get("MainMidlet", "entryScores"))[1];
        StringBuilder table = new StringBuilder();
        for (int i = 0; i < count; i++)
            table.append(names[i]).append(values[i]).append(' ');
        return table.toString();
    }

    @Test
    public void aTableKeepsItsFiveBestInDescendingOrder() throws Exception {
        assertTrue(offer(50, "ANN"));
        assertTrue(offer(80, "BEN"));
        assertTrue(offer(60, "CAT"));
        assertTrue(offer(70, "DAN"));
        assertTrue(offer(40, "EVE"));
        assertEquals("BEN80 DAN70 CAT60 ANN50 EVE40 ", table());
        // 30 is below all five and is refused without the name box; 55 goes in above ANN50, and
        // EVE40 drops out.
        assertFalse(offer(30, "FAY"));
        assertTrue(offer(55, "GUS"));
        assertEquals("BEN80 DAN70 CAT60 GUS55 ANN50 ", table());
        // A cancelled name box leaves 90 out and the table unchanged.
        assertFalse(offer(90, null));
        assertEquals("BEN80 DAN70 CAT60 GUS55 ANN50 ", table());
    }

    /**
     * The record TS holds two longs, the time first and the total second.
     */
    void storeTrial(long time, long total) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bytes);
        os.writeLong(time);
        os.writeLong(total);
        phone.call(phone.midlet, "writeRecord", "TS", bytes.toByteArray());
    }

    boolean trialOver() throws Exception {
        return (Boolean) phone.call(phone.midlet, "checkTrial");
    }

    @Test
    public void theTrialEndsAfterItsLengthOrWithTheClockSetBack() throws Exception {
        // The start, on a fresh store, passed the trial and asks "Sound?".
        assertTrue(phone.current() instanceof List);
        assertFalse(trialOver());
        // A start time an hour ahead, as with the clock set back, ends the trial.
        storeTrial(System.currentTimeMillis() + 3600000, 0);
        assertTrue(trialOver());
        // 31L keeps the product long: 31 * 24 * 3600 * 1000 = 2,678,400,000 is above the int
        // range.
        storeTrial(System.currentTimeMillis(), 31L * 24 * 3600 * 1000);
        assertTrue(trialOver());

        // Once the trial is over, showSplash returns false and shows a Form titled text 14 with
        // text 99.
        assertFalse((Boolean) phone.call(phone.midlet, "showSplash"));
        Phone.waitFor("the message", () -> phone.current() instanceof Form);
        Form form = (Form) phone.current();
        assertEquals(phone.text(14), form.getTitle());
        assertEquals(phone.text(99), ((StringItem) form.get(0)).getText());
    }
}
