import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's resources from the project's root: java tools/MakeResources.java
 *
 * src/main/resources/sr.ini is the string table of tools/strings.txt in the layout that
 * MainMidlet.loadStrings reads. src/main/resources/res.raw is the archive that MainMidlet.setResource,
 * openEntry and readBytes read: an int length, a count byte, count entries of (type byte, flag
 * byte, int offset, int size), then the data, offsets counting from the end of the table. It holds
 * blank placeholder art (plain shapes), the animations in FrameAnimation.load's layout, and the
 * tune. The entry types are GameView's RES_ constants.
 */
public class MakeResources {
    static final String OUT = "src/main/resources/";

    public static void main(String[] args) throws Exception {
        writeStrings();
        writeArchive();
    }

    static void writeStrings() throws IOException {
        TreeMap<Integer, String> strings = new TreeMap<>();
        for (String line : Files.readAllLines(Paths.get("tools/strings.txt"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            int space = line.indexOf(' ');
            // The id is the text before the first space, so a line without one throws; a literal
            // \n becomes a newline, and a repeated id keeps its last text.
            strings.put(Integer.valueOf(line.substring(0, space)), line.substring(space + 1).replace("\\n", "\n"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bytes);
        // One locale entry, named "en"; its table starts right after it, at 4 + 2 + 2 + 4 = 12.
        os.writeInt(1);
        os.writeUTF("en");
        os.writeInt(12);
        os.writeInt(strings.size());
        // The highest id, from the TreeMap's sorted keys; an empty strings.txt throws here.
        os.writeInt(strings.lastKey());
        for (Integer id : strings.keySet()) {
            os.writeInt(id);
            // writeUTF takes at most 65535 encoded bytes per string.
            os.writeUTF(strings.get(id));
        }
        Files.write(Paths.get(OUT + "sr.ini"), bytes.toByteArray());
    }

    static void writeArchive() throws Exception {
        List<Integer> types = new ArrayList<>();
        List<byte[]> entries = new ArrayList<>();

        BufferedImage banner = image(240, 32, 0x404858);
        Graphics2D g = banner.createGraphics();
        fill(g, 0x90A0B0, 0, 0, 240, 2);
        add(types, entries, 1, png(banner));

        add(types, entries, 2, png(arrow(true)));
        add(types, entries, 3, png(arrow(false)));

        // Cursor: a diamond in two colours, 10x10 cells.
        BufferedImage cursor = image(20, 10, -1);
        g = cursor.createGraphics();
        for (int i = 0; i < 2; i++) {
            g.setColor(new Color(i == 0 ? 0xFFE040 : 0xFF8020));
            g.fillPolygon(new int[] {i * 10 + 5, i * 10 + 10, i * 10 + 5, i * 10}, new int[] {0, 5, 10, 5}, 4);
        }
        add(types, entries, 4, png(cursor));

        // Box frame: 16x16 tiles 0..8 (corners, edges and middle, row by row) and tails 9..11.
        BufferedImage frame = image(192, 16, -1);
        g = frame.createGraphics();
        for (int t = 0; t < 9; t++) {
            int x = t * 16;
            fill(g, 0xF0E8C8, x, 0, 16, 16);
            if (t < 3) fill(g, 0x604020, x, 0, 16, 2);
            if (t > 5) fill(g, 0x604020, x, 14, 16, 2);
            if (t % 3 == 0) fill(g, 0x604020, x, 0, 2, 16);
            if (t % 3 == 2) fill(g, 0x604020, x + 14, 0, 2, 16);
        }
        for (int t = 9; t < 12; t++) {
            // Each tail sits 4 pixels further on: tile 9 at 144, 10 at 164, 11 at 184, 8 wide, so
            // the last ends at 192.
            int x = t * 16 + (t - 9) * 4;
            g.setColor(new Color(0x604020));
            g.fillPolygon(new int[] {x, x + 8, x + 4}, new int[] {0, 0, 12}, 3);
        }
        add(types, entries, 5, png(frame));

        // Runner: head, body and legs in four walk steps, 24x32 cells.
        BufferedImage runner = image(96, 32, -1);
        g = runner.createGraphics();
        for (int i = 0; i < 4; i++) {
            int x = i * 24;
            g.setColor(new Color(0xF0C090));
            g.fillOval(x + 8, 0, 8, 8);
            fill(g, 0xD03030, x + 7, 8, 10, 12);
            // Steps 0 and 2 stand still; 1 and 3 shift the legs by +4 and -4.
            int stride = i % 2 == 0 ? 0 : (i == 1 ? 4 : -4);
            fill(g, 0x3050D0, x + 7 + stride, 20, 4, 12);
            fill(g, 0x3050D0, x + 13 - stride, 20, 4, 12);
        }
        add(types, entries, 6, png(runner));

        // Scene effect: a growing burst, 32x32 cells.
        BufferedImage scene = image(128, 32, -1);
        g = scene.createGraphics();
        for (int i = 0; i < 4; i++) {
            int r = 6 + i * 3;
            g.setColor(new Color(i % 2 == 0 ? 0xFFFF80 : 0xFFFFFF));
            g.fillOval(i * 32 + 16 - r, 16 - r, 2 * r, 2 * r);
        }
        add(types, entries, 7, png(scene));

        // Each names its sheet by type byte (4..7 above) and that sheet's cell size; steps equals
        // the cells in the sheet, e.g. runner 96 / 24 = 4, frame 192 / 16 = 12.
        add(types, entries, 11, animation(4, 10, 10, true, 2, -5, -5, 200));
        add(types, entries, 12, animation(5, 16, 16, false, 12, 0, 0, 100));
        add(types, entries, 13, animation(6, 24, 32, true, 4, -12, -32, 100));
        add(types, entries, 14, animation(7, 32, 32, true, 4, -16, -32, 100));
        add(types, entries, 20, tune());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bytes);
        // One byte, so at most 255 entries.
        os.writeByte(entries.size());
        int offset = 0;
        for (int i = 0; i < entries.size(); i++) {
            os.writeByte(types.get(i));
            os.writeByte(0);
            // Each offset is the sum of the sizes before it, counted from the end of this table.
            os.writeInt(offset);
            os.writeInt(entries.get(i).length);
            offset += entries.get(i).length;
        }
        for (byte[] entry : entries)
            os.write(entry);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "res.raw"))) {
            // The leading int counts everything after it: the count byte, 10 bytes per entry, then
            // the data.
            out.writeInt(bytes.size());
            bytes.writeTo(out);
        }
    }

    static void add(List<Integer> types, List<byte[]> entries, int type, byte[] data) {
        types.add(type);
        entries.add(data);
    }

    // A transparent image when rgb is -1, else one filled with rgb.
    static BufferedImage image(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Colours are given without alpha, so -1 can't clash with one, white being 0xFFFFFF.
        if (rgb != -1)
            fill(image.createGraphics(), rgb, 0, 0, w, h);
        return image;
    }

    static void fill(Graphics2D g, int rgb, int x, int y, int w, int h) {
        g.setColor(new Color(rgb));
        g.fillRect(x, y, w, h);
    }

    static BufferedImage arrow(boolean up) {
        BufferedImage image = image(9, 5, -1);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillPolygon(new int[] {0, 9, 4}, up ? new int[] {5, 5, 0} : new int[] {0, 0, 5}, 3);
        return image;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // One sheet (image type, cell size) and one sequence of steps cells 0..steps-1, each drawn at
    // (dx, dy) from the sprite's position for duration ms.
    static byte[] animation(int image, int w, int h, boolean loop, int steps, int dx, int dy, int duration) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bytes);
        // Fixed header fields, in the order FrameAnimation.load reads them, for one sheet and one
        // sequence.
        os.writeShort(4096);
        os.writeBoolean(false);
        os.writeBoolean(false);
        os.writeByte(1);
        os.writeByte(image);
        os.writeByte(w);
        os.writeByte(h);
        os.writeByte(1);
        os.writeBoolean(loop);
        os.writeByte(steps);
        for (int i = 0; i < steps; i++) {
            os.writeByte(0);
            os.writeByte(i);
            // writeShort keeps the low 16 bits, so negative offsets such as -32 come back when
            // read as signed shorts.
            os.writeShort(dx);
            os.writeShort(dy);
            os.writeShort(duration);
            os.writeBoolean(false);
            os.writeBoolean(false);
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // The animation is prefixed with its own length inside the archive entry.
        new DataOutputStream(result).writeInt(bytes.size());
        bytes.writeTo(result);
        return result.toByteArray();
    }

    // A short tune as a standard MIDI file, which MicroEmulator's Manager.createPlayer plays.
    static byte[] tune() throws Exception {
        // 4 ticks per quarter note; each note lasts 2 ticks, an eighth, and ends on the tick the
        // next one starts.
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        int[] notes = {60, 64, 67, 72, 67, 64, 65, 69, 72, 77, 72, 67};
        for (int i = 0; i < notes.length; i++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 2));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 2 + 2));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Type 0 MIDI file: a single track.
        MidiSystem.write(sequence, 0, bytes);
        return bytes.toByteArray();
    }
}
