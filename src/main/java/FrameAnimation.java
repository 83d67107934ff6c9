/*
 * Draws animation cells cut from one or more sprite-sheet images, and steps through timed frame
 * sequences to choose which cell to show. The sheet table (frames, frameWidths, frameHeights,
 * columns) is filled by initFrames or copyFrom, or by allocate followed by setFrame. The sequence
 * tables are filled by allocateSequences followed by allocateSequence for each sequence, or are
 * shared from another instance. update advances time through the current sequence and writes the
 * chosen sheet, cell and padding through setSequence, setIndex and setPadding. drawFrame then
 * reads those values under the same lock. load builds an instance from a binary resource: it reads
 * the sheet records, then the sequences, and only then loads the images.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation {
    int frameWidth;
    int frameHeight;
    /**
     * When true, setSequence leaves frameWidth and frameHeight alone, so they keep the size set by
     * initFrames or copyFrom.
     */
    boolean sizeLocked;
    int originX;
    int originY;
    Image[] frames;
    int[] frameWidths;
    int[] frameHeights;
    int[] columns;
    /**
     * frameIndex picks the sheet, and index picks the cell within that sheet, counted row by row.
     */
    int frameIndex;
    int index;
    int offsetX;
    int offsetY;
    /**
     * padX and padY come from the current sequence frame, and drawFrame adds them to offsetX and
     * offsetY.
     */
    int padX;
    int padY;
    boolean visible = true;

    /**
     * Switches to sheet i; unless sizeLocked is set, the cached frame size follows that sheet's
     * cell size.
     */
    final void setSequence(int i) {
        frameIndex = i;
        if (!sizeLocked) {
            frameWidth = frameWidths[frameIndex];
            frameHeight = frameHeights[frameIndex];
        }
    }

    public final void setIndex(int i) {
        index = i;
    }

    public final void setOffset(int i, int i2) {
        offsetX = i;
        offsetY = i2;
    }

    final void setPadding(int i, int i2) {
        padX = i;
        padY = i2;
    }

    /**
     * Reads the per-sheet table, so it reflects the current sheet even when sizeLocked keeps
     * frameWidth fixed.
     */
    public final int getFrameWidth() {
        return frameWidths[frameIndex];
    }

    public final int getFrameHeight() {
        return frameHeights[frameIndex];
    }

    FrameAnimation() {
    }

    public FrameAnimation(Image image, int width, int height) {
        initFrames(image, width, height);
    }

    /**
     * Sets up a single sheet whose cells are width by height. The column count is the image width
     * divided by width, so a 64-pixel-wide image with width 16 gives 4 columns, and width 0 throws
     * ArithmeticException.
     */
    public final void initFrames(Image image, int width, int height) {
        frames = new Image[] {
            image
        };
        frameWidths = new int[] {
            width
        };
        frameHeights = new int[] {
            height
        };
        frameWidth = width;
        frameHeight = height;
        columns = new int[] {
            image.getWidth() / width
        };
    }

    /**
     * The sheet and sequence tables are shared with other by reference, not copied. sequence,
     * sequenceFrame and elapsed start at 0, so update(0L) applies frame 0 of sequence 0 whenever
     * there is at least one sequence.
     */
    public FrameAnimation(FrameAnimation other) {
        copyFrom(other);
        looping = other.looping;
        frameIds = other.frameIds;
        sequenceIds = other.sequenceIds;
        offsetsX = other.offsetsX;
        offsetsY = other.offsetsY;
        durations = other.durations;
        flagsFirst = other.flagsFirst;
        flagsSecond = other.flagsSecond;
        if (looping.length > 0) {
            update(0L);
        }
    }

    public final void copyFrom(FrameAnimation other) {
        frames = other.frames;
        frameWidths = other.frameWidths;
        frameHeights = other.frameHeights;
        columns = other.columns;
        sizeLocked = other.sizeLocked;
        originX = other.originX;
        originY = other.originY;
        frameWidth = other.frameWidth;
        frameHeight = other.frameHeight;
    }

    /**
     * Must run before setFrame, which writes into these arrays by index.
     */
    protected final void allocate(int n) {
        frames = new Image[n];
        frameWidths = new int[n];
        frameHeights = new int[n];
        columns = new int[n];
    }

    protected final void setFrame(int i, Image image, int width, int columns, int height) {
        frames[i] = image;
        frameWidths[i] = width;
        frameHeights[i] = height;
        this.columns[i] = columns;
    }

    public final Image getFrameImage(int i) {
        return frames[i];
    }

    /**
     * Does nothing when visible is false.
     */
    public final synchronized void drawFrame(GameView canvas, Graphics g, int x, int y) {
        if (!visible) {
            return;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        x += offsetX + padX;
        y += offsetY + padY;

        Image image = frames[frameIndex];
        int frameW = frameWidths[frameIndex];
        int frameH = frameHeights[frameIndex];
        // position of the cell inside the sprite sheet
        int cellX = index % columns[frameIndex] * frameW;
        int cellY = index / columns[frameIndex] * frameH;

        // clipRect intersects the current clip with the cell rectangle, and the whole sheet is
        // drawn shifted so that the wanted cell lands at (x, y); anchor 20 is TOP | LEFT. Example:
        // with 4 columns, 16 by 16 cells and index 6, cellX is 32 and cellY is 16, so the sheet is
        // drawn at (x - 32, y - 16).
        g.clipRect(x, y, frameW, frameH);
        g.drawImage(image, x - cellX, y - cellY, 20);
        // Restores the caller's clip saved above, so later drawing is not limited to this cell.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void draw(Graphics g) {
        drawFrame(null, g, 0, 0);
    }

    public final void draw(Graphics g, int x, int y) {
        drawFrame(null, g, x, y);
    }

    /**
     * Sequence tables are indexed [sequence][frame]. looping starts as an empty array rather than
     * null, so looping.length can be read before allocateSequences runs.
     */
    boolean[] looping = new boolean[0];
    boolean[][] flagsFirst;
    boolean[][] flagsSecond;
    byte[][] frameIds;
    short[][] durations;
    short[][] offsetsX;
    short[][] offsetsY;
    short[][] sequenceIds;
    int sequence;
    int sequenceFrame;
    int elapsed;

    public final int getSequenceFrame() {
        return sequenceFrame;
    }

    /**
     * Restarts timing at the given frame and applies that frame at once through update(0L).
     */
    public final void setSequenceFrame(int sequenceFrame) {
        this.sequenceFrame = sequenceFrame;
        elapsed = 0;
        update(0L);
    }

    /**
     * Returns unchanged until sequence tables exist; elapsed holds the time already spent on the
     * current frame. Example: a looping sequence with durations {100, 100}, elapsed 0 and delta
     * 250 leaves frame 0 with 150 and frame 1 with 50. It then wraps to frame 0 and stops there
     * with elapsed 50.
     */
    public final synchronized void update(long delta) {
        if (frameIds == null) {
            return;
        }

        elapsed = (int) (elapsed + delta);
        while (true) {
            // A zero duration in a looping sequence keeps this loop from ever leaving; in a
            // non-looping one the last frame is held once reached, whatever its duration.
            if (elapsed < durations[sequence][sequenceFrame]) {
                break;
            }

            elapsed -= durations[sequence][sequenceFrame];
            sequenceFrame++;
            if (sequenceFrame == sequenceIds[sequence].length) {
                if (looping[sequence]) {
                    sequenceFrame %= sequenceIds[sequence].length;
                } else {
                    // Non-looping sequences stay on their last frame, and the time spent there is
                    // dropped.
                    sequenceFrame--;
                    elapsed = 0;
                    break;
                }
            }
        }

        // frameIds are stored as signed bytes, so & 0xff turns a stored -1 into sheet 255.
        setSequence(frameIds[sequence][sequenceFrame] & 0xff);
        setIndex(sequenceIds[sequence][sequenceFrame]);
        setPadding(offsetsX[sequence][sequenceFrame], offsetsY[sequence][sequenceFrame]);
    }

    final void allocateSequences(int i) {
        looping = new boolean[i];
        frameIds = new byte[i][];
        sequenceIds = new short[i][];
        offsetsX = new short[i][];
        offsetsY = new short[i][];
        durations = new short[i][];
        flagsFirst = new boolean[i][];
        flagsSecond = new boolean[i][];
    }

    /**
     * Needs allocateSequences first; all seven arrays of a sequence get the same length, one entry
     * per frame.
     */
    final void allocateSequence(int seqIndex, int size) {
        frameIds[seqIndex] = new byte[size];
        sequenceIds[seqIndex] = new short[size];
        offsetsX[seqIndex] = new short[size];
        offsetsY[seqIndex] = new short[size];
        durations[seqIndex] = new short[size];
        flagsFirst[seqIndex] = new boolean[size];
        flagsSecond[seqIndex] = new boolean[size];
    }

    final void throwIfError(boolean b) throws IOException {
        if (b) {
            throw new IOException();
        }
    }

    public static final FrameAnimation load(GameView canvas, int i) throws IOException {
        DataInputStream dis = null;
        InputStream is;
        // The resource is looked up through the String class first; MainMidlet.openEntry(i) is
        // used only when that lookup returns null.
        if ((is = "".getClass().getResourceAsStream(MainMidlet.resourceFileName(i, "sex"))) == null) {
            is = MainMidlet.openEntry(i);
        }
        dis = new DataInputStream(is);
        // The leading int is read and ignored.
        dis.readInt();
        FrameAnimation anim = new FrameAnimation();
        short format;
        // Any format other than 4096 yields an empty instance with no sheets and null sequence
        // tables, so its update does nothing.
        if ((format = dis.readShort()) != 4096) {
            dis.close();
            return anim;
        }
        // A true flag here makes throwIfError throw IOException.
        boolean fail = dis.readBoolean();
        anim.throwIfError(fail);
        dis.readBoolean();
        int frameCount = 0;
        int[] frame = null;
        if (!fail) {
            // Each sheet record is three unsigned bytes: image id, cell width and cell height.
            // They are kept in frame until the sequence data has been read.
            frameCount = dis.readByte() & 0xff;
            frame = new int[3 * frameCount];
            anim.allocate(frameCount);
            for (int j = 0; j < frameCount; j++) {
                frame[j * 3 + 0] = dis.readByte() & 0xff;
                frame[j * 3 + 1] = dis.readByte() & 0xff;
                frame[j * 3 + 2] = dis.readByte() & 0xff;
            }
        }

        int n = dis.readByte() & 0xff;
        anim.allocateSequences(n);
        // Each sequence has a looping flag and an unsigned frame count. Each of its frames then
        // has a sheet byte, an unsigned cell byte, x and y offset shorts, a duration short and two
        // flags.
        for (int j = 0; j < n; j++) {
            anim.looping[j] = dis.readBoolean();
            int count = dis.readByte() & 0xff;
            anim.allocateSequence(j, count);
            for (int k = 0; k < count; k++) {
                anim.frameIds[j][k] = dis.readByte();
                anim.sequenceIds[j][k] = (short) (dis.readByte() & 0xff);
                anim.offsetsX[j][k] = dis.readShort();
                anim.offsetsY[j][k] = dis.readShort();
                anim.durations[j][k] = dis.readShort();
                anim.flagsFirst[j][k] = dis.readBoolean();
                anim.flagsSecond[j][k] = dis.readBoolean();
            }

        }

        System.gc();
        if (!fail) {
            for (int j = 0; j < frameCount; j++) {
                // Images are loaded only after the whole stream is read, and the column count
                // again divides the image width by the cell width.
                Image img = canvas.loadImage(frame[j * 3 + 0]);
                int width = frame[j * 3 + 1];
                anim.setFrame(j, img, width, img.getWidth() / width, frame[j * 3 + 2]);
            }

        }
        // Applies frame 0 of sequence 0, so the first draw shows a valid cell.
        if (n > 0) {
            anim.update(0L);
        }

        dis.close();
        return anim;
    }
}
