/*
 * The class runs the game's on-screen interface layer, which has three parts: a menu of text rows
 * that slide in and out, a popup text box that scales or slides open and closed and scrolls line
 * by line, and a footer with two button labels. update advances the menu slide and the popup
 * animation from elapsed time. draw renders the menu, and paint renders the popup and the footer.
 * handleKeys and keyRelease pass input to the popup's scrolling, the footer actions and menu
 * navigation. Menu row data lives in static arrays, so all instances share it, and popupFlags
 * holds the popup's mode and animation bits. A popup requested while the menu or another popup is
 * showing is stored in the pending fields and laid out once the menu has gone inactive.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud {
    /**
     * Static like the row arrays, so every instance shares one menu; each constructor call resizes
     * it from the screen height.
     */
    static int visibleRows;
    Graphics graphics;
    private int width;
    private int height;
    private int firstRow;
    private int focusRow;
    /**
     * Row strings indexed by item, not by screen slot; the constructor allocates 12 slots.
     */
    static String[] rowTexts;
    private int rowCount;
    static int rowAlign;
    /**
     * Right-hand text per item, drawn only for the score table.
     */
    static String[] rowSuffixes;
    public boolean visible;
    /**
     * rowOffsets and rowTargets are indexed by window slot (0 to visibleRows - 1), not by item:
     * each slot's current x and the x where its slide ends.
     */
    static short[] rowOffsets;
    /**
     * 0 means sliding in, 1 sliding out, 2 settled; activate works only at 2.
     */
    private int animPhase;
    static short[] rowTargets;
    /**
     * Milliseconds until the next slide step.
     */
    public int tickTimer;
    /**
     * Menu state to build when the current slide-out finishes, or -1 for none.
     */
    private int pendingState;
    private int rowSpacing;
    private int itemCount;
    /**
     * False turns off the cursor markers for every row.
     */
    private boolean hasSelection;
    private int animStep;
    /**
     * Current menu state, -1 when no menu: 0 and 4 are the top rows (4 while playing, with one
     * extra row), 1 options, 2 level list, 3 score table.
     */
    public int state;
    private int rowBaseY;
    /**
     * Text id per item, which activate dispatches on; up/down navigation skips negative ids.
     */
    static short[] rowCodes;
    public boolean active;
    GameView app;
    /**
     * Set when a menu was requested during a popup open or close; update turns it into active once
     * that animation ends.
     */
    public boolean pendingShow;
    /**
     * True while a layout request waits in the pending fields below.
     */
    public boolean hasPending;
    private int arrowDownX;
    private int arrowDownY;
    Image arrowDownImage;
    Image arrowUpImage;
    private int arrowUpX;
    private int arrowUpY;
    /**
     * Tile counts for the bordered box; after place they hold the index of the last tile column
     * and row.
     */
    private int cols;
    private int rows;
    private int fillColor;
    private int tailPercent;
    private int color;
    private int linesPerPage;
    /**
     * Milliseconds left until the next popup scroll or open/close step.
     */
    private int animTimer;
    /**
     * A screen-sized rectangle scaled by animEase and centred, written by finishOpen and drawBox.
     */
    public int scaledX;
    public int scaledY;
    private int footerHeight;
    private int pendingX;
    private int pendingY;
    private int pendingW;
    private int pendingH;
    private String pendingText;
    private int pendingTextColor;
    private int pendingFillColor;
    private int pendingFlags;
    private int pendingTag;
    private Image pendingImage;
    /**
     * Pixel offset of the top text line while scrolling, kept between -(lineHeight + 1) and 0.
     */
    private int swipeDelta;
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    private int titleHeight;
    private int textTop;
    private int textW;
    private int textH;
    private int textPad;
    public boolean dirty;
    /**
     * Index of the first wrapped line drawn.
     */
    private int topLine;
    /**
     * Popup open/close progress from 0 to 100.
     */
    private int animEase;
    /**
     * Start offset of each wrapped line as an Integer, followed by one final end offset.
     */
    Vector lineBreaks;
    private int visibleLines;
    public int lineHeight;
    private int lineCount;
    /**
     * Popup bit set as used here: 2 and 4 scroll up and down, 64 keeps scrolling while a key is
     * held, 8 marks text longer than a page, 32 centres the box, 128 and 256 run the open and
     * close animations, 512 centres each line, 1024 selects the tiled border with a tail,
     * 2048/4096/8192 pick a slide direction, 16384 picks one at random, 32768 stops animate until
     * finishOpen runs, and 65536 skips queueing in layout.
     */
    private int popupFlags;
    /**
     * Popup text with newlines turned into spaces; static, so all instances share it.
     */
    static String displayText;
    /**
     * True from the start of an opening until a closing ends; drawBox draws nothing while it is
     * false.
     */
    static boolean alive = false;
    /**
     * Set while place or layoutText are changing fields; drawBox then only fills the box, and
     * animate skips.
     */
    static boolean layoutBusy = false;
    private String[] buttonLabels;
    public int subIndex;
    public int scaledW;
    public int scaledH;
    /**
     * Action run by onButton; -1 means no footer labels.
     */
    int buttonAction;
    int footerColor;
    public int itemColor;
    /**
     * Set by setButtons' approved argument or by a finished opening; the footer labels show only
     * while it is true.
     */
    private boolean opened;
    /**
     * cursor, frame and the two arrow images are never assigned in this class, so they must be set
     * from outside before menus or popups are laid out or drawn.
     */
    FrameAnimation cursor;
    FrameAnimation frame;

    /**
     * Screen size and line height are copied from GameView's static fields here, so later changes
     * to those fields are not seen.
     */
    public Hud(GameView app) {
        firstRow = 0;
        focusRow = 0;
        rowCount = 0;
        pendingState = -1;
        rowBaseY = 0;
        rowSpacing = 0;
        animStep = 0;
        state = -1;
        animEase = 0;
        topLine = 0;
        swipeDelta = 0;
        visibleLines = 0;
        lineCount = 0;
        color = 0xFF0000;
        fillColor = 0;
        popupFlags = 0;
        lineBreaks = new Vector();
        buttonLabels = new String[2];
        opened = false;
        this.app = app;

        height = GameView.screenHeight;
        width = GameView.screenWidth;

        lineHeight = GameView.lineHeight;
        // Math.min(20, 16) is 16, so this gives one row per 16 px plus one, e.g. 14 rows for a 208
        // px screen.
        visibleRows = height / Math.min(20, 16) + 1;

        rowTexts = new String[12];
        rowSuffixes = new String[12];
        rowOffsets = new short[visibleRows];
        rowTargets = new short[visibleRows];

        rowCodes = new short[12];

        // Starting value only; layoutText and drawBox recompute it for each popup.
        linesPerPage = height / lineHeight;
        active = false;
        pendingShow = false;
        visible = false;
        hasPending = false;
        clearButtons();
    }

    public final void draw() {
        if (active)
            drawRows();
    }

    /**
     * The footer is drawn after the box, so the labels stay on top of it.
     */
    public final void paint() {
        if (visible)
            drawBox();
        drawFooter();
    }

    public final void paintFooter() {
        drawFooter();
    }

    /**
     * Called once per frame with the elapsed milliseconds. The order matters: a deferred menu is
     * activated first, then the menu slides, and a queued popup is laid out only once the menu is
     * inactive. That is how a popup opened from a menu row appears after the rows have slid away.
     */
    public final void update(long timeDelta) {
        // Elapsed time below 50 ms is raised to 50, so each call advances the animations by at
        // least one 50 ms step.
        if (timeDelta < 50L)
            timeDelta = 50L;
        // A deferred menu waits until neither the opening bit nor the closing bit (128, 256) is
        // set.
        if (pendingShow && (popupFlags & 0x180) == 0) {
            active = true;
            pendingShow = false;
        }
        if (active)
            tick(timeDelta);
        // The queued request is replayed once the menu is inactive; visible is cleared first so
        // layout does not queue the request again.
        if (hasPending) {
            if (!active) {
                hasPending = false;
                visible = false;
                layout(pendingX, pendingY, pendingW, pendingH, pendingText, pendingTextColor, pendingFillColor, pendingFlags, pendingImage, pendingTag);
            }
            // When the menu is still active, hasPending stays set and animate returns at once, so
            // the popup holds still.
            animate(timeDelta);
            return;
        }
        if (visible) animate(timeDelta);
    }

    private String text(int i) {
        return app.getText(i);
    }

    // Fills the menu rows for the given menu state and prepares their slide-in.
    private void buildRows(int i) {
        int blockShift = 0;
        hasSelection = true;
        // The top menu shown during play becomes state 4, which adds row code 0 and then falls
        // through into the state 0 rows.
        if (i == 0 && GameView.playing) i = 4;
        this.state = i;
        focusRow = 0;
        firstRow = 0;
        this.itemCount = 0;
        rowAlign = 17;
        switch (i) {
            case 4:
                rowCodes[this.itemCount] = 0;
                rowTexts[this.itemCount] = text(rowCodes[this.itemCount++]);
            case 0:
                rowCodes[this.itemCount] = 31;
                rowTexts[this.itemCount] = text(rowCodes[this.itemCount++]);
                rowCodes[this.itemCount] = 51;
                rowTexts[this.itemCount] = text(rowCodes[this.itemCount++]);
                rowCodes[this.itemCount] = 2;
                rowTexts[this.itemCount] = text(rowCodes[this.itemCount++]);
                rowCodes[this.itemCount] = 19;
                rowTexts[this.itemCount] = text(rowCodes[this.itemCount++]);
                rowCodes[this.itemCount] = 1;
                rowTexts[this.itemCount] = text(rowCodes[this.itemCount++]);
                rowCodes[this.itemCount] = 10;
                rowTexts[this.itemCount] = text(rowCodes[this.itemCount++]);
                rowCodes[this.itemCount] = 9;
                rowTexts[this.itemCount] = text(rowCodes[this.itemCount++]);
                // blockShift moves the centred block down by blockShift / 2 pixels.
                blockShift = 46;
                break;

            case 1:                     // options
                rowCodes[this.itemCount] = 120;
                // Toggle rows show their label, a space, then text 122 or 123 depending on
                // isSetting; activate rebuilds these strings after each toggle.
                rowTexts[this.itemCount] = text(rowCodes[this.itemCount++]) + " " + (app.isSetting(1) ? text(122) : text(123));
                rowCodes[this.itemCount] = 121;
                rowTexts[this.itemCount] = text(rowCodes[this.itemCount++]) + " " + (app.isSetting(0) ? text(122) : text(123));

                blockShift = 46;
                rowCodes[this.itemCount] = 12;
                rowTexts[this.itemCount] = text(rowCodes[this.itemCount++]);
                break;

            case 2:                   // load level
                // With all six level counts at zero, a single row 55 is shown and the cursor
                // markers are turned off; activate returns early on code 55.
                if (MainMidlet.levelCounts[0] == 0 && MainMidlet.levelCounts[1] == 0 && MainMidlet.levelCounts[2] == 0 &&
                        MainMidlet.levelCounts[3] == 0 && MainMidlet.levelCounts[4] == 0 && MainMidlet.levelCounts[5] == 0) {
                    // No levels to load
                    rowCodes[this.itemCount] = 55;
                    rowTexts[this.itemCount] = text(rowCodes[this.itemCount++]);
                    hasSelection = false;
                }
                // Each non-empty slot adds one row, using text 31 for slot 0 and texts 182 to 186
                // for slots 1 to 5; activate turns these codes back into subIndex 0 to 5.
                if (MainMidlet.levelCounts[0] != 0) {
                    rowCodes[this.itemCount] = 31;
                    rowTexts[this.itemCount] = text(rowCodes[this.itemCount++]);
                }
                if (MainMidlet.levelCounts[1] != 0) {
                    rowCodes[this.itemCount] = 182;
                    rowTexts[this.itemCount] = text(rowCodes[this.itemCount++]);
                }
                if (MainMidlet.levelCounts[2] != 0) {
                    rowCodes[this.itemCount] = 183;
                    rowTexts[this.itemCount] = text(rowCodes[this.itemCount++]);
                }
                if (MainMidlet.levelCounts[3] != 0) {
                    rowCodes[this.itemCount] = 184;
                    rowTexts[this.itemCount] = text(rowCodes[this.itemCount++]);
                }
                if (MainMidlet.levelCounts[4] != 0) {
                    rowCodes[this.itemCount] = 185;
                    rowTexts[this.itemCount] = text(rowCodes[this.itemCount++]);
                }
                if (MainMidlet.levelCounts[5] != 0) {
                    rowCodes[this.itemCount] = 186;
                    rowTexts[this.itemCount] = text(rowCodes[this.itemCount++]);
                }
                // rowCodes[0] is 55 only in the empty case, because any listed slot overwrites it;
                // the empty list gets only the right-hand label.
                if (rowCodes[0] != 55)
                    setButtons(9, text(12), text(44), -1, true);
                else
                    setButtons(9, null, text(12), -1, true);
                blockShift = 46;
                break;

            // Score table for subIndex. Row 0 is the title. Each filled entry takes two rows: rank
            // and name with the score as suffix, then a stage line. Each empty entry takes one
            // blank row. No row here is selectable.
            case 3:
                hasSelection = false;
                rowAlign = 20;

                this.itemCount = 0;
                if (subIndex == 0) {
                    rowTexts[this.itemCount++] = app.getText(31);
                } else {
                    // subIndex 1 to 5 maps back to texts 182 to 186, the same ids the level list
                    // uses.
                    rowTexts[this.itemCount++] = app.getText(182 + this.subIndex - 1);
                }

                for (int j2 = 0; j2 < MainMidlet.entryScores[this.subIndex].length; j2++) {
                    // A negative code makes up/down navigation skip this row.
                    rowCodes[this.itemCount] = -1;
                    if (MainMidlet.entryNames[this.subIndex][j2] != null) {
                        String x = (j2 + 1) + ". ";
                        rowSuffixes[this.itemCount] = "";
                        // The suffix is the score, with "$" in front when subIndex is above
                        // 0.
                        if (this.subIndex > 0) {
                            rowSuffixes[this.itemCount] += "$";
                        }
                        rowSuffixes[this.itemCount] += MainMidlet.entryScores[this.subIndex][j2];
                        // The stage row written below gets an empty suffix, so drawRows shows no
                        // score on it.
                        rowSuffixes[this.itemCount + 1] = "";
                        int l2 = app.measureText(x + rowSuffixes[this.itemCount]);
                        int l3 = MainMidlet.entryNames[this.subIndex][j2].length();
                        // Shorten the name until name and suffix fit on the row.
                        while (l3 >= 0) {
                            // Tries the full name first and drops one character per pass; the
                            // first prefix whose width plus the rank-and-score width stays under
                            // width - 4 is kept.
                            String s1 = MainMidlet.entryNames[this.subIndex][j2].substring(0, l3);
                            if (app.measureText(s1) + l2 >= this.width - 4) {
                                l3--;
                                continue;
                            } else {
                                rowTexts[this.itemCount] = x + s1;
                                // Stage -1 leaves the second row blank; any other stage shows text
                                // 270 + stage in quotes.
                                if (MainMidlet.entryStages[this.subIndex][j2] != -1) {
                                    rowTexts[this.itemCount + 1] = " '" + text(270 + MainMidlet.entryStages[this.subIndex][j2]) + "'";
                                } else {
                                    rowTexts[this.itemCount + 1] = "";
                                }
                                break;
                            }
                        }
                        // Two increments: one for the name row and one for its stage row.
                        this.itemCount++;
                        this.itemCount++;
                        continue;
                    }
                    // An empty entry takes a single blank row.
                    rowTexts[this.itemCount] = "";
                    rowSuffixes[this.itemCount] = "";
                    this.itemCount++;
                }

                // Focus starts one past the last row.
                focusRow = this.itemCount;
                // Action 10 (back to the level list) when the first entry has a name, else action
                // 9.
                if (MainMidlet.entryNames[this.subIndex][0] != null) {
                    setButtons(10, null, text(12), -1, true);
                } else {
                    setButtons(9, null, text(12), -1, true);
                }
                break;
        }
        // Only visibleRows slots exist; rows beyond the window are reached by moving firstRow in
        // handleKeys.
        rowCount = Math.min(this.itemCount, visibleRows);
        int i3 = 0;
        for (int j3 = 0; j3 < this.itemCount; j3++) {
            int k3 = app.measureText(rowTexts[j3]) >> 1;
            if (k3 > i3)
                i3 = k3;
        }

        for (int k4 = 0; k4 < rowCount; k4++) {
            rowOffsets[k4] = (short) (-i3);
        }

        animPhase = 0;
        tickTimer = 50;
        // Row spacing is 16 px for the score table, 18 for the in-play menu with its extra row,
        // and 20 otherwise.
        if (this.itemCount < visibleRows) {
            if (i == 3) {
                rowSpacing = 16;
            } else if (i == 4) {
                rowSpacing = 18;
            } else {
                rowSpacing = 20;
            }
            // + and - bind before >>. With height 208, blockShift 46 and 7 rows of 20:
            // (208 + 46 - 140) >> 1 = 57.
            rowBaseY = height + blockShift - this.itemCount * rowSpacing >> 1;
            return;
        } else {
            // A list that fills the window starts at y = 2 instead of being centred.
            rowBaseY = 2;
            return;
        }
    }

    /**
     * Advances the menu slide every 25 ms, with the first step after 50 ms. In both directions row
     * i moves only once animStep has reached i, and earlier rows move farther per step, which
     * gives a staggered cascade.
     */
    private void tick(long tickMs) {
        cursor.update(tickMs);
        // Each tick subtracts the real elapsed time, but at most one slide step runs per call.
        tickTimer = (int) (tickTimer - tickMs);
        if (tickTimer <= 0) {
            tickTimer = 25;
            int j = 0;
            if (animPhase == 0) {  // slide in
                // Per-step speed: with 7 rows, k2 = 4 + 28 = 32, so row 0 moves 64 px, row 1 62
                // px, row 2 60 px, and so on.
                int k2 = 4 + (Math.max(4, rowCount) << 2);
                // animStep stops growing at rowCount * 3 + 1; by then every row is moving.
                if (animStep <= rowCount * 3)
                    animStep++;
                for (int i = 0; i < rowCount; i++) {
                    if (animStep >= i) {
                        rowOffsets[i] += k2 << 1;
                        // Each row stops exactly on its target, and j counts the rows that have
                        // arrived.
                        if (rowOffsets[i] >= rowTargets[i]) {
                            rowOffsets[i] = rowTargets[i];
                            j++;
                        }
                        k2--;
                    }
                }

                // Every row has arrived, so the menu is settled and accepts selections.
                if (j == rowCount) {
                    animPhase = 2;
                }
            } else if (animPhase == 1) { // slide out
                int k2 = 4 + (Math.max(4, rowCount) << 2);
                if (animStep <= rowCount * 3)
                    animStep++;
                for (int i = 0; i < rowCount; i++) {
                    if (animStep >= i) {
                        rowOffsets[i] -= k2 << 1;
                        if (rowOffsets[i] <= rowTargets[i]) {
                            rowOffsets[i] = rowTargets[i];
                            j++;
                        }
                        k2--;
                    }
                }
                if (j == rowCount) {
                    animPhase = 2;
                    // A queued state is built and slid in straight away. Otherwise the menu
                    // closes, and state takes pendingState, which is -1 in this branch.
                    if (pendingState != -1) {
                        buildRows(pendingState);
                        pendingState = -1;
                        startAnim(true);
                    } else {
                        rowCount = 0;
                        state = pendingState;
                        active = false;
                    }
                }
            }
        }
    }

    /**
     * Runs the action for item i according to the menu state; ignored while the rows are sliding.
     */
    private void activate(int i) {
        if (animPhase != 2)
            return;
        switch (state) {
            case 0:
            case 4:
                switch (rowCodes[i]) {
                    // Rows 51 and 31 slide the menu out. During play (state 4) they open a
                    // confirmation whose yes answer starts the game through onButton actions 15
                    // and 14; in state 0 they start it at once.
                    case 51:
                        startAnim(false);
                        if (state == 4)
                            showConfirm(15, 41, true);
                        else
                            app.startBonus();
                        break;

                    case 31:
                        startAnim(false);
                        if (state == 4)
                            showConfirm(14, 41, true);
                        else
                            app.resetGameState();
                        break;

                    // Rows 1 and 19 switch to the level list and the options through changeState's
                    // slide-out and slide-in.
                    case 1:
                        showState(2);
                        break;

                    // Row 0 exists only in the in-play menu; it hides the menu without animation
                    // and then calls showLevelStart.
                    case 0:
                        changeState(-1, false);
                        app.showLevelStart();
                        break;

                    case 2:
                        // Help and about open popups; because the menu is still active, layout
                        // queues them until the rows have slid away.
                        showHelp();
                        break;

                    case 19:
                        showState(1);
                        break;

                    // Quit confirmation: onButton action 13 calls destroyApp on label 53.
                    case 9:
                        startAnim(false);
                        showConfirm(13, 41, true);
                        break;

                    case 10:
                        showAbout();
                        break;
                }
                break;

            case 1: // Options
                switch (rowCodes[i]) {
                    case 12:
                        showState(0);
                        break;

                    case 125:
                    // Code 121 (and 125) toggles setting 0, code 120 toggles setting 1; both row
                    // strings are rewritten because each shows its setting's current value.
                    case 121:
                        app.setMenuItem(0, !app.isSetting(0));
                        rowTexts[0] = text(120) + " " + (app.isSetting(1) ? text(122) : text(123));
                        rowTexts[1] = text(121) + " " + (app.isSetting(0) ? text(122) : text(123));
                        break;

                    case 120:
                        app.setMenuItem(1, !app.isSetting(1));
                        rowTexts[0] = text(120) + " " + (app.isSetting(1) ? text(122) : text(123));
                        rowTexts[1] = text(121) + " " + (app.isSetting(0) ? text(122) : text(123));
                        break;

                    case 124:
                        app.setMenuItem(2, !app.isSetting(2));
                        rowTexts[2] = text(124) + " " + (app.isSetting(2) ? text(122) : text(123));
                        break;
                }
                break;

            // Level list: code 55 is the empty placeholder and does nothing. Other codes become
            // subIndex before the score table opens, e.g. 184 - 182 + 1 = 3.
            case 2: // load saved game
                if (rowCodes[i] == 55)
                    return;
                if (rowCodes[i] == 31)
                    subIndex = 0;
                else
                    subIndex = rowCodes[i] - 182 + 1;
                showState(3);
                break;
        }
    }

    /**
     * The labels count only after opened has been set and while an action is set.
     */
    public final boolean buttonsShown() {
        return opened && buttonAction != -1;
    }

    /**
     * Sets the footer labels and the action onButton will run. approved false hides the labels
     * until an opening animation completes; color becomes the label colour.
     */
    public final void setButtons(int action, String left, String right, int color, boolean approved) {
        buttonAction = action;
        buttonLabels[0] = left;
        buttonLabels[1] = right;
        opened = approved;

        footerColor = color;
        // The footer is one text line plus 2 px; the labels are drawn 2 px below its top.
        footerHeight = lineHeight + 2;
    }

    public final void clearButtons() {
        buttonAction = -1;
    }

    private void drawFooter() {
        final int top = height - footerHeight;
        if (!buttonsShown()) return;

        graphics.setColor(footerColor);

        // The clip is reset to the full screen because drawBox leaves it on the text area.
        graphics.setClip(0, 0, width, height);

        if (buttonLabels[0] != null)
            app.drawText(graphics, buttonLabels[0], 2, top + 2, 20);
        if (buttonLabels[1] != null)
            app.drawText(graphics, buttonLabels[1], width - 2, top + 2, 24);
    }

    /**
     * Runs the footer action chosen by setButtons for the pressed label. Most actions first start
     * the popup's closing with setOpening(false). After the switch, finishOpen releases that
     * animation. An unknown action returns before finishOpen.
     */
    public final void onButton(String label) {
        if (label == null) return;
        int labelId = -1;
        // Maps the label back to a text id by comparing it with the current strings. Ids are tried
        // in order, so if two texts were equal the earlier id wins. A label matching none of them
        // leaves -1, which each branch below treats as the other answer.
        if (label.compareTo(text(12)) == 0) labelId = 12;
        else if (label.compareTo(text(56)) == 0) labelId = 56;
        else if (label.compareTo(text(44)) == 0) labelId = 44;
        else if (label.compareTo(text(53)) == 0) labelId = 53;
        else if (label.compareTo(text(54)) == 0) labelId = 54;

        switch (buttonAction) {
            case 0:
                setOpening(false);
                GameView.playing = false;
                showState(0);
                app.changeLater(0);
                break;

            // Actions 1 to 3 test for label 56 and take the second path for any other label.
            case 1:
                setOpening(false);
                if (labelId == 56) {
                    if (!GameView.fullGame)
                        app.showResults();
                    else
                        app.showGameOver();
                } else {
                    showState(0);
                    app.changeLater(0);
                }
                break;

            case 2:
                setOpening(false);
                if (labelId == 56) {
                    app.showPause();
                } else if (!GameView.fullGame) {
                    app.showLevelIntro();
                } else {
                    app.showGameOver();
                }
                break;

            case 3:
                setOpening(false);
                if (labelId == 56) {
                    app.updateLogic(true);
                } else {
                    app.showResults();
                }
                break;

            case 4:
                setOpening(false);
                app.showIntro();
                break;

            case 5:
                setOpening(false);
                clearButtons();
                app.finishLevel();
                break;

            case 6:
                setOpening(false);
                app.updateLogic(false);
                break;

            case 7:
                setOpening(false);
                app.showResults();
                break;
            case 8:
                setOpening(false);
                app.handleStageClear();
                break;

            // Action 9 reacts only to label 12; any other label leaves the popup and the menu as
            // they are.
            case 9:
                if (labelId == 12) {
                    setOpening(false);
                    showState(0);
                    app.changeLater(0);
                }
                break;

            case 10:
                setOpening(false);
                showState(2);
                break;

            case 11:
                setOpening(false);
                startAnim(false);
                app.startBonus();
                break;

            case 12:
                setOpening(false);
                // Label 44 resumes through updateLogic(true); otherwise GameView.fullGame chooses
                // between the menu and game over.
                if (labelId == 44) {
                    app.updateLogic(true);
                } else {
                    if (!GameView.fullGame) {
                        showState(0);
                        app.changeLater(0);
                    } else {
                        app.showGameOver();
                    }
                }
                break;

            case 13:
                setOpening(false);
                // Confirm actions 13 to 15 carry out their task on label 53; any other label
                // returns to the menu.
                if (labelId == 53) {
                    app.midlet.destroyApp(true);
                } else {
                    showState(0);
                    app.changeLater(0);
                }
                break;

            case 14:
                setOpening(false);
                if (labelId == 53) {
                    app.resetGameState();
                } else {
                    showState(0);
                    app.changeLater(0);
                }
                break;

            case 15:
                setOpening(false);
                if (labelId == 53) {
                    app.startBonus();
                } else {
                    showState(0);
                    app.changeLater(0);
                }
                break;

            case 16:
                setOpening(false);
                if (labelId == 53) {
                    app.loadSavedGame();
                    app.startLevel();
                } else
                    app.showLevelIntro();
                break;

            case 17:
                setOpening(false);
                if (labelId == 53) {
                    app.loadSavedGame();
                    app.updateLogic(false);
                } else {
                    app.showLevelEnd();
                }
                break;

            case 18:
                setOpening(false);
                app.startTransition(true);
                break;

            case 19:
                setOpening(false);
                app.changeLater(3);
                break;

            // Action 20 branches first on GameView.gameMode, then on whether the label was 12.
            case 20:
                setOpening(false);
                if (GameView.gameMode == 1) {
                    if (labelId == 12) {
                        showState(0);
                        app.changeLater(0);
                    } else {
                        app.showLevelEnd();
                    }
                } else {
                    if (labelId == 12) {
                        app.showLevelIntro();
                    } else {
                        app.showResults();
                    }
                }
                break;

            default:
                return;
        }

        finishOpen();
    }

    /**
     * Draws the visible window of menu rows. Screen slot i shows item firstRow + i at the slot's
     * slide offset, spaced rowSpacing apart from rowBaseY.
     */
    private void drawRows() {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(itemColor);
        int rowY = rowBaseY;
        int i = 0;

        for (; i < rowCount; i++) {
            int rowIdx = i + firstRow;
            // Cursor markers go on both sides of the focused row, half the text width plus one
            // cursor width from its offset, and only for rows with non-negative codes.
            if (hasSelection && rowIdx == focusRow && rowCodes[rowIdx] >= 0) {
                int j2 = (app.measureText(rowTexts[rowIdx]) >> 1) + cursor.getFrameWidth();
                // Keep the markers inside the screen.
                if ((width >> 1) - j2 < cursor.getFrameWidth() >> 1) {
                    // Example: width 176, text 160 px, cursor 12 px gives j2 = 80 + 12 = 92. 88 -
                    // 92 = -4 is below 6, so j2 drops by 6 - (-4) = 10 to 82.
                    j2 -= (cursor.getFrameWidth() >> 1) - ((width >> 1) - j2);
                }
                cursor.draw(graphics, rowOffsets[i] - j2, rowY + (lineHeight >> 1));
                cursor.draw(graphics, rowOffsets[i] + j2, rowY + (lineHeight >> 1));
            }
            // In the score table, row 0 is centred at width/2 plus its offset. Other rows draw the
            // score at width - offset, so the score mirrors the name and slides in from the right
            // while the name comes from the left.
            if (state == 3) {
                if (i == 0) {
                    app.drawText(graphics, rowTexts[rowIdx], rowOffsets[i] + width / 2, rowY, 17);
                } else {
                    app.drawText(graphics, rowSuffixes[rowIdx], width - rowOffsets[i], rowY, 24);
                    app.drawText(graphics, rowTexts[rowIdx], rowOffsets[i], rowY, rowAlign);
                }
            } else {
                app.drawText(graphics, rowTexts[rowIdx], rowOffsets[i], rowY, rowAlign);
            }
            rowY += rowSpacing;
        }
    }

    public final void showState(int i) {
        changeState(i, true);
    }

    /**
     * Switches the menu to state i, or hides it for -1. changeNow true slides the rows; false puts
     * them at width/2 with no animation. Any open popup is closed and the footer is cleared first.
     */
    public final void changeState(int i, boolean changeNow){
        // While a popup is opening or closing, activation is deferred through pendingShow; update
        // activates the menu when that animation ends.
        if (visible&&(((popupFlags&384)) != 0))
            pendingShow = true;
        else active = true;

        setOpening(false);
        finishOpen();
        clearButtons();
        // -1 hides the menu at once and drops any deferred activation.
        if (i == -1) {
            rowCount = 0;
            active = false;
            pendingShow = false;
            state = -1;
            return;
        }
        // With a menu already up, i only becomes pendingState. With changeNow, the current rows
        // slide out and tick builds i when they finish. Without it, the current rows are centred
        // and i waits for a later slide-out.
        if (state != -1) {
            pendingState = i;
            if (!changeNow) {
                for (int j = 0; j < rowCount; j++)
                    rowOffsets[j] = (short) (width/2);
                animPhase = 2;
                return;
            } else {
                startAnim(false);
                return;
            }
        } else {
            // No menu yet, so state i is built immediately.
            state = i;
            buildRows(i);
        }
        if (!changeNow) {
            for (int j = 0; j < rowCount; j++)
                rowOffsets[j] = (short) (width/2);
            animPhase = 2;
            return;
        } else {
            startAnim(true);
            return;
        }
    }

    /**
     * Sets start and end offsets for every window slot and selects phase 0 (true, slide in) or 1
     * (slide out). When rowAlign has bit 4 set (as in 20), rows end at x = 2; when it is clear (as
     * in 17), they end at width/2. Sliding out ends at -width for bit 4 and at -width/2 otherwise.
     */
    private void startAnim(boolean flag){
        animStep = 0;
        int extraSpacing = 0;
        int j = width >> 1;
        tickTimer = 50;
        if (flag) { // Flying IN
            for (int l = 0; l < rowCount; l++) {
                if (state == 3) {
                    // Score rows start a full width off screen and other rows half a width; -width
                    // >> 1 shifts the negated value.
                    rowOffsets[l] = (short) (-width);
                } else {
                    rowOffsets[l] = (short) ( -width>>1  );
                }
                if ((rowAlign & 4) != 0) rowTargets[l] = 2;
                else rowTargets[l] = (short)(width/2);
            }
            animPhase = 0;
        } else { // Flying OUT
            // A slide-out starts from 0 for the score table and from width/2 otherwise.
            for (int i = 0; i < rowCount; i++) {
                if (state == 3) {
                    rowOffsets[i] = 0;
                } else {
                    rowOffsets[i] = (short) (width/2);
                }
                if ((rowAlign & 4) != 0) {
                    rowTargets[i] = (short) -(j << 1);
                } else {
                    rowTargets[i] = (short) -j;
                }
            }
            animPhase = 1;
        }
    }

    /**
     * Handles one key-down bit mask and returns whether it was used. The popup's scrolling sees
     * the key first, then the footer labels, then the menu, so one press can reach more than one
     * of them.
     */
    public final boolean handleKeys(long _key) {
        boolean keyUsed = false;

        if (visible) checkKeys(_key, true);

        if (buttonsShown()) {
            // Bit 32768 presses the left label; 16384, 0x100000 and 0x20 press the right one.
            if ((_key & 32768) != 0) {
                onButton(buttonLabels[0]);
                keyUsed = true;
            } else if ((_key & 16384) != 0) {
                onButton(buttonLabels[1]);
                keyUsed = true;
            } else if ((_key & 0x100000) != 0 || (_key & 0x20) != 0) {
                onButton(buttonLabels[1]);
                keyUsed = true;
            }
        }

        // Navigation is skipped during a slide-out; in any other phase the key counts as used even
        // if it matches nothing.
        if (active) {
            if (animPhase != 1) {
                keyUsed = true;
                // Up keys
                if ((_key & 0x40000) != 0 || (_key & 4) != 0) {
                    // Moves up with wrap-around, skipping rows with negative codes; j caps the
                    // search at itemCount steps, so a list without selectable rows ends the loop.
                    int j = 0;
                    do {
                        if (--focusRow < 0)
                            focusRow = itemCount - 1;
                        j++;
                    } while (rowCodes[focusRow] < 0 && j < itemCount);
                    // Keeps focus in the window. A focus above it becomes the first row; past the
                    // window it becomes the last, e.g. focus 15 with 14 rows gives firstRow 2.
                    if (focusRow < firstRow) {
                        firstRow = focusRow;
                    } else if (focusRow >= visibleRows) {
                        firstRow = focusRow + 1 - visibleRows;
                    }
                    // Down keys
                } else if ((_key & 524288) != 0 || (_key & 256) != 0) {
                    int j = 0;
                    do {
                        if (++focusRow >= itemCount)
                            focusRow = 0;
                        j++;
                    } while (rowCodes[focusRow] < 0 && j < itemCount);
                    if (focusRow >= visibleRows)
                        firstRow = focusRow + 1 - visibleRows;
                    else if (focusRow < firstRow)
                        firstRow = focusRow;

                } else if (((_key & 0x100000) != 0 || (_key & 0x20) != 0) ||
                        (buttonAction == 9 && (_key & 16384) != 0)) {
                    activate(focusRow);
                }
            }
            // Label bits pressed during a slide-out still count as used.
            if (!keyUsed) {
                if ((_key & 16384) != 0 || (_key & 32768) != 0) {
                    keyUsed = true;
                }
            }
        }
        return keyUsed;
    }

    public final void keyRelease(long _k) {
        if (visible) checkKeys(_k, false);
    }

    /**
     * Scrolls the popup text on key down and stops it on key up; every key is ignored while the
     * popup opens or closes.
     */
    private void checkKeys(long key, boolean keyDown){
        if (( ((popupFlags&384)) != 0)) return;
        if (keyDown) {
            // A new scroll starts only when none is running; bit 64 keeps it going line after line
            // until the key is released.
            if ( ((popupFlags&6)) == 0) {
                if ( (key & 524288L)!= 0  || (key&256) != 0 ) {
                    // Down does nothing while the last page is already shown.
                    if (topLine + linesPerPage >= lineCount) {
                        return;
                    }
                    animEase = 50;
                    popupFlags |= 68;
                    scroll(false, 1);
                } else if ((key & 0x40000L) != 0 || (key&4) != 0 ) {
                    if (topLine < 0) {
                        return;
                    }
                    animEase = 50;
                    popupFlags |= 66;
                    scroll(true, 1);
                } else if ((key & 16384)  != 0 && !buttonsShown() && !active && GameView.phase != 3) {
                    showState(0);
                    app.changeLater(0);
                }
            }
        } else if ( ((popupFlags&6)) != 0 ) {
            // Releasing up or down (bits 0xC0000 or 0x104) clears bit 64, so scroll stops at its
            // next line step.
            if (((key & 0xC0000L) != 0 ) ||  ((key)& 0x104) != 0  ) {
                popupFlags &= -65;
            }
        }
    }


    /**
     * Plain popup with no tag; the overload below passes no image.
     */
    public final void show(int x, int y, int w, int h, String text,
                           int textColor, int fill, int flags) {
        show(x, y, w, h, text, textColor, fill, flags, -1);
    }

    public final void show(int x, int y, int w, int h, String text,
                           int textColor, int fill, int flags, int tag) {
        layout(x, y, w, h, text, textColor, fill, flags, null, tag);
    }

    public final void showFlagged(int x, int y, int w, int h, String text,
                                  int textColor, int flags, int tail) {
        showFlagged(x, y, w, h, text, textColor, flags, tail, -1);
    }

    /**
     * Bordered popup with a tail: the fill is 0 and bit 1024 is always added. With bit 16384, one
     * of three slide directions is picked at random here, and setOpening picks again when the
     * popup closes.
     */
    public final void showFlagged(int x, int y, int w, int h, String text, int textColor, int flags, int tail, int tag) {
        // tailPercent is the tail position, in percent of the box width.
        tailPercent = tail;
        if ((flags & 16384) != 0) {
            int i2;
            if ((i2 = MainMidlet.nextRandom(3)) == 2) flags |= 4096;
            else if (i2 == 1) flags |= 8192;
            else flags |= 2048;
        }
        layout(x, y, w, h, text, textColor, 0, flags | 1024, null, tag);
    }

    /**
     * Central popup setup. A request made while the menu or a popup is showing is stored and
     * replayed by update, unless bit 65536 forces it through. Bordered boxes are snapped to 16 px
     * tiles and shrunk to fit their text. Then place fixes position and colours, and the opening
     * animation is started.
     */
    private void layout(int x, int y, int w, int h, String t, int textColor, int fill, int flags, Image image, int tag) {
        scaledY = 0;
        scaledX = 0;
        scaledH = 0;
        scaledW = 0;
        // While a popup or the menu is showing, keep the request until it has closed.
        if ((flags & 65536) == 0 && (visible || active)) {
            hasPending = true;
            pendingX = x;
            pendingY = y;
            pendingW = w;
            pendingH = h;
            pendingText = t;
            pendingTextColor = textColor;
            pendingFillColor = fill;
            pendingFlags = flags;
            pendingImage = image;
            pendingTag = tag;
            return;
        }
        // Clearing hasPending lets finishOpen below set visible.
        hasPending = false;
        if ((flags & 1024) != 0) {
            final int an = y + h;
            // Example: w 235 and h 80 give cols 14, rows 5, w 224 and h 96, since + binds before
            // << and one extra tile row is added.
            cols = w >> 4;
            rows = h >> 4;
            w = cols << 4;
            h = rows + 1 << 4;
            textW = w - 5 - 5;
            // textH is the inner rows' height less a top and a bottom margin, each the larger of 5
            // and the down-arrow height plus 1.
            textH = (rows << 4) - Math.max(5, arrowDownImage.getHeight() + 1) - Math.max(5, arrowDownImage.getHeight() + 1);
            layoutText(t);
            // A box whose text needs fewer lines shrinks to (visibleLines + 2) * (lineHeight + 1)
            // px, and y moves so the bottom stays at the requested y + h, never above 0.
            if ((visibleLines + 2) * (lineHeight + 1) < h) {
                h = (visibleLines + 2) * (lineHeight + 1);
                rows = h >> 4;
                y = Math.max(0, an - h);
            }
        }
        place(x, y, w, h, textColor, fill, flags);
        setOpening(true);
        finishOpen();
        // Plain boxes wrap their text after place, because place is what sets their textW and
        // textH.
        if ((flags & 1024) == 0) layoutText(t);
    }

    public final void setGraphics(Graphics _gr) {
        graphics = _gr;
    }

    /**
     * Stores the box geometry and colours, and replaces popupFlags with the new flags, dropping
     * any scroll or animation bits left by the previous popup.
     */
    private void place(int x, int y, int w, int h, int textColor, int fill, int flags) {
        layoutBusy = true;
        // Bordered: cols and rows become the last tile index, which drawBox uses for the right and
        // bottom edges.
        if ((flags & 1024) != 0) {
            {cols--;rows--;}
        } else {
            textW = w;
            // Plain: the text area is the box less room for both arrow images.
            textH = h - (arrowDownImage.getHeight() + 1) - (arrowUpImage.getHeight() + 1);
        }
        // Bit 32 centres the box on screen and ignores x and y.
        if ((flags & 32) != 0) {
            boxX = width - w >> 1;
            boxY = height - h >> 1;
        } else {
            boxX = x;
            boxY = y;
        }
        textPad = 5;
        // textTop leaves room for the up arrow, which drawBox draws just above it.
        titleHeight = Math.max(arrowDownImage.getHeight() + 1, textPad);
        textTop = boxY + titleHeight;
        color = textColor;
        fillColor = fill;
        popupFlags = flags;
        boxW = w;
        boxH = h;
        layoutBusy = false;
    }

    /**
     * Wraps t into lineBreaks and resets scrolling to the first line.
     */
    private void layoutText(String t){
        layoutBusy = true;
        linesPerPage = textH / (lineHeight + 1);
        swipeDelta = 0;
        topLine = 0;
        // Bordered text wraps at textW; plain text also loses the padding on both sides. wrap
        // returns the line count and lineBreaks holds one more entry, so lineCount is the entry
        // count.
        lineCount = (popupFlags & 1024) > 0 ? wrap(t, textW, lineBreaks) + 1 : wrap(t, textW - textPad - textPad, lineBreaks) + 1;
        // At most linesPerPage + 2 lines are drawn at once.
        visibleLines = Math.min(lineCount - 1, linesPerPage + 2);
        // Bit 8 records that the text is longer than one page.
        if (lineCount - 1 > linesPerPage)
            popupFlags |= 8;
        else
            popupFlags &= ~8;
        // Newlines become spaces in the drawn copy; the replacement is char for char, so lengths
        // stay equal and wrap's offsets still index it.
        displayText = t.replace('\n', ' ');
        layoutBusy = false;
    }

    /**
     * Marks the popup to open (true) or close (false). While an open or close is already running,
     * it only sets dirty.
     */
    private void setOpening(boolean startOpeningNow) {
        dirty = true;
        if (( ((popupFlags&384)) != 0)) return;
        if (startOpeningNow) popupFlags |= 128;
        else {
            // On close, bit 16384 picks a new random slide direction, setting one of 0x800, 0x1000
            // and 0x2000 and clearing the other two; without it, bit 64 is cleared.
            if ((popupFlags & 16384) != 0) {
                int k2;
                if ((k2 = MainMidlet.nextRandom(3)) == 2) {
                    popupFlags |= 0x1000;
                    popupFlags &= -8193;
                    popupFlags &= -2049;
                } else if (k2 == 1) {
                    popupFlags |= 0x2000;
                    popupFlags &= -4097;
                    popupFlags &= -2049;
                } else {
                    popupFlags |= 0x800;
                    popupFlags &= -4097;
                    popupFlags &= -8193;
                }
            } else popupFlags &= -65;
            popupFlags |= 256;
        }
        // Bit 32768 stops animate until finishOpen clears it, so every caller here follows
        // setOpening with finishOpen.
        popupFlags |= 32768;
    }

    /**
     * Resets the animation timing for the direction setOpening chose: an opening starts at
     * animEase 0, a closing at 100.
     */
    private void finishOpen() {
        if ((popupFlags & 128) != 0) { // opening
            animEase = 0;
            alive = true;
            animTimer = 50;
            // A queued popup stays invisible; it becomes visible when update lays it out.
            if (!hasPending) visible = true;
            // With animEase 0, the scaled area is the 1 by 1 px minimum at the screen centre.
            scaledH = Math.max(animEase * height / 100, 1);
            scaledW = Math.max(animEase * width / 100, 1);
            scaledY = height - scaledH >> 1;
            scaledX = width - scaledW >> 1;
        } else {
            animEase = 100;
            animTimer = 50;
        }
        popupFlags &= -32769;
    }

    /**
     * Moves the text by 1 + amount pixels; dir true scrolls up.
     */
    private final void scroll(boolean dir, int amount) {
        if (dir) {
            // Going up, topLine drops one line as soon as swipeDelta reaches 0, and the offset
            // restarts one full line up, so the first step already shows the previous line.
            swipeDelta += 1 + amount;
            if (swipeDelta >= 0) {
                swipeDelta = -(lineHeight + 1);
                topLine--;
                if ( ((popupFlags&64)) == 0 || topLine < 0) {
                    if (topLine < 0) {
                        topLine = 0;
                        swipeDelta = 0;
                    }
                    popupFlags &= -3;
                }
                visibleLines = Math.min(linesPerPage + 2, lineCount - (topLine + 1));
            }
        } else {
            // Going down, topLine advances each time lineHeight + 1 px have been covered. Example:
            // lineHeight 14 and amount 1 move 2 px per step, so a line takes 8 steps.
            swipeDelta -= 1 + amount;
            if (swipeDelta <= -(lineHeight + 1)) {
                swipeDelta = 0;
                topLine++;
                visibleLines = Math.min(linesPerPage + 2, lineCount - (topLine + 1));
                // Stops once the key is released or the last page is reached.
                if ( ((popupFlags&64)) == 0 || topLine + linesPerPage >= lineCount + 1) {
                    popupFlags &= -5;
                    return;
                }
            }
        }
    }

    /**
     * Drives the popup's scroll, opening or closing from elapsed time, at most one of them per
     * call, in that order of priority.
     */
    private void animate(long timeDelta){
        if (layoutBusy||hasPending) return;
        // A gap of 1.5 s or more counts as no time, so a stall cannot finish an animation in one
        // jump.
        if (timeDelta >= 1500L)
            timeDelta = 0L;
        if ( ((popupFlags&32768)) != 0) return;
        dirty = false;
        if ( ((popupFlags&6)) != 0 ) {
            animTimer = (int) (animTimer - timeDelta);
            if (animTimer <= 0) {
                // Whole 50 ms periods overdue become the scroll amount. With update's 50 ms steps,
                // the timer first falls from 50 to 0 and gives amount 0 (1 px). After that, each
                // drop to -50 gives amount 1 (2 px) and returns the timer to 0.
                final int i3 = -animTimer / 50;
                animTimer += i3 * 50;
                scroll(( (popupFlags&2)) != 0, i3);
            }
        } else if ( ((popupFlags&128)) != 0) {
            dirty = true;
            animTimer = (int) (animTimer - timeDelta);
            if (animTimer <= 0) {
                final int i3 = -animTimer / 10;
                animTimer += i3 * 10;
                // Opening: each 10 ms period overdue adds 2, plus 5 per step. With 50 ms steps,
                // animEase goes 5, 20, 35 ... 95 and then caps at 100.
                animEase += (i3 << 1) + 5;
                if (animEase >= 100) {
                    animEase = 100;
                    popupFlags &= -129;
                    // opened lets the footer labels show; the app is notified when the opening
                    // finishes.
                    opened = true;
                    if (app != null) app.applyPendingPhase();
                }
                return;
            }
        } else if ( (popupFlags&256) != 0) {
            dirty = true;
            animTimer = (int) (animTimer - timeDelta);
            if (animTimer <= 0) {
                final int i3 = -animTimer / 10;
                animTimer += i3 * 10;
                // Closing shrinks twice as fast per period as opening grows: 95, 70, 45, 20, then
                // 0.
                animEase -= (i3 << 2) + 5;
                if (animEase <= 0) {
                    animEase = 0;
                    popupFlags &= -257;
                    // alive false stops drawBox from drawing anything.
                    alive = false;
                    visible = false;
                    if (app != null)
                        app.applyPendingPhase();
                }
                return;
            }
        }
    }


    /**
     * Draws the popup at its current animation state, then its scroll arrows and the visible text
     * lines.
     */
    private void drawBox(){
        if (!alive) return;

        // While the layout is being updated, only the box area is filled.
        if (layoutBusy) {
            graphics.setColor(fillColor);
            graphics.fillRect(boxX, boxY, boxW, boxH);
            return;
        }

        // Resizing means an opening after finishOpen has run, or any closing; && binds before ||.
        boolean resizing = ( (popupFlags&32768)) == 0 && ( (popupFlags&128)) != 0 || ( (popupFlags&256)) != 0;

        boolean sliding = ((( (popupFlags&2048)) != 0) || (( (popupFlags&4096)) != 0) || (( (popupFlags&8192)) != 0));
        // The scaled rectangle follows animEase while resizing or sliding, and covers the whole
        // screen otherwise; drawBox does not read it again.
        if (resizing || sliding) {
            scaledW = Math.max(animEase * width / 100, 1);
            scaledH = Math.max(animEase * height / 100, 1);
            scaledX = width - scaledW >> 1;
            scaledY = height - scaledH >> 1;
        } else {
            scaledH = height;
            scaledW = width;
            scaledX = 0;
            scaledY = 0;
        }

        int vp_x, vp_y, vp_w, vp_h;
        // A plain box being resized gets its width and height scaled by animEase; a sliding box
        // keeps its full size and only moves.
        if (!resizing || sliding) {
            vp_x = boxX; vp_y = boxY; vp_w = boxW; vp_h = boxH;
        }else {
            vp_w = Math.max(animEase * boxW / 100, 1);
            vp_h = Math.max(animEase * boxH / 100, 1);
            vp_x = boxX + (boxW - vp_w) >> 1;
            vp_y = boxY + (boxH - vp_h) >> 1;
        }

        // Bordered box: animEase 0 to 100 carries it from off screen to boxX/boxY, from above for
        // bit 2048, from the left for 4096, and from x = boxW for 8192.
        if ((popupFlags & 1024) != 0) { // Draw Text in a Border
            if ( ((popupFlags&2048)) != 0 ) {
                vp_y = -vp_h + animEase * (boxY + vp_h) / 100;
                vp_x = boxX;
            } else if ( ((popupFlags&4096)) != 0) {
                vp_x = -vp_w + animEase * (boxX + vp_w) / 100;
                vp_y = boxY;
            } else if ( ((popupFlags&8192)) != 0) {
                vp_x = vp_w + animEase * (boxX - vp_w) / 100;
                vp_y = boxY;
            } else {
                vp_x = boxX;
                vp_y = boxY;
            }
            vp_w = boxW;
            vp_h = textH;

            graphics.setClip(0, 0, width, height);
            // The border uses 16 px frames in a 3 by 3 pattern: 0 to 2 for the top row, 3 to 5 for
            // each middle row, 6 to 8 for the bottom; cols and rows are the last tile indexes.
            frame.setSequenceFrame(0);
            frame.draw(graphics, vp_x, vp_y);

            frame.setSequenceFrame(1);
            {
                for (int x = 1; x < cols; x++) {
                    frame.draw(graphics, vp_x + (x << 4), vp_y);
                }
            }

            frame.setSequenceFrame(2);
            frame.draw(graphics, vp_x + (cols << 4), vp_y);

            for (int y = 1; y < rows; y++) {
                frame.setSequenceFrame(3);
                frame.draw(graphics, vp_x, vp_y + (y << 4));
                frame.setSequenceFrame(4);
                {
                    for (int x = 1; x < cols; x++) {

                        frame.draw(graphics, vp_x + (x << 4), vp_y + (y << 4));

                    }
                }
                frame.setSequenceFrame(5);
                frame.draw(graphics, vp_x + (cols << 4), vp_y + (y << 4));

            }

            frame.setSequenceFrame(6);
            frame.draw(graphics, vp_x, vp_y + (rows << 4));

            frame.setSequenceFrame(7);
            {
                for (int x = 1; x < cols; x++) {
                    frame.draw(graphics, vp_x + (x << 4), vp_y + (rows << 4));
                }
            }

            frame.setSequenceFrame(8);
            frame.draw(graphics, vp_x + (cols << 4), vp_y + (rows << 4));

            // The tail sits at tailPercent of the box width, minus 8. boxW 160 and tailPercent
            // 30 give 40 and frame 9 (below 33).
            int xx = -8+ boxW * tailPercent / 100;

            // The tail frame depends on its position: 11 above 66 percent, 9 below 33, else 10.
            if (tailPercent > 66)
                frame.setSequenceFrame(11);
            else if (tailPercent < 33)
                frame.setSequenceFrame(9);
            else
                frame.setSequenceFrame(10);

            // The tail goes just under the last tile row and overlaps it by 1 px.
            frame.draw(graphics, vp_x + xx, vp_y + (rows + 1 << 4) - 1);

        } else {
            // Plain box: clipped to its area and filled unless fillColor is -1.
            graphics.setClip(vp_x, vp_y, vp_w, vp_h);

            {
                if (fillColor != -1) {
                    graphics.setColor(fillColor);
                    graphics.fillRect(vp_x, vp_y, vp_w, vp_h);
                }
            }
        }

        vp_y += textPad;

        // If the footer would overlap the text area's last line, one line fewer counts as a page.
        // linesPerPage set here, divided by lineHeight rather than lineHeight + 1, is what
        // checkKeys and scroll use next.
        boolean hasBottomCommand = buttonsShown() && textTop + textH > height - (lineHeight + 1);
        if (hasBottomCommand) {
            linesPerPage = (textH - (lineHeight + 1)) / lineHeight;
        } else {
            linesPerPage = textH / lineHeight;
        }
        // Arrows appear only when the box is fully open and not sliding: up when scrolled, down
        // while lines remain below the page.
        if (!resizing && (!sliding || animEase == 100)) {
            if (topLine > 0 || swipeDelta != 0) { // scroll up arrow
                arrowUpX = vp_x + (textW >> 1);
                arrowUpY = textTop - arrowUpImage.getHeight();
                graphics.drawImage(arrowUpImage, arrowUpX, arrowUpY, 17);
            }
            if (topLine + linesPerPage < lineCount) {// scroll down arrow
                arrowDownX = vp_x + (textW >> 1);
                arrowDownY = textTop + textH + 1;
                graphics.drawImage(arrowDownImage, arrowDownX, arrowDownY, 17);
            }
        }

        graphics.setColor(color);

        if (hasBottomCommand) {
            int lessClipH = Math.min(vp_h, textH - (lineHeight));
            // The clip height is trimmed to whole lines of lineHeight + 1, e.g. textH 100 with
            // lineHeight 14 gives 100 - 100 % 15 = 90.
            graphics.setClip(vp_x, vp_y, vp_w, lessClipH - lessClipH % (lineHeight + 1));
        } else {
            int lessClipH = Math.min(vp_h, textH);
            graphics.setClip(vp_x, vp_y, vp_w, lessClipH - lessClipH % (lineHeight + 1));
        }

        int dx = 0;

        int drawX = vp_x + textPad;
        int drawY = vp_y + swipeDelta;
        for (int t = topLine; t < topLine + visibleLines; t++) {
            // Each line spans two consecutive lineBreaks entries; layoutText and scroll keep
            // topLine + visibleLines within the last entry.
            String line = displayText.substring(((Integer)(lineBreaks.elementAt(t))).intValue(), ((Integer)(lineBreaks.elementAt(t + 1))).intValue());
            // Bit 512 centres each line within the padded text width.
            if ( ((popupFlags&512)) != 0) dx = (textW - textPad - app.measureText(line)) >> 1;
            app.drawText(graphics, line, drawX + dx, drawY, 20);
            drawY += lineHeight;
        }
    }

    /**
     * Shows a centred full-screen text popup. Called from the menu, layout queues it because the
     * menu is active. startAnim(false) then slides the rows out, and update lays out the popup
     * once tick deactivates the menu.
     */
    public final void showAbout() {
        String by = text(201) + text(42);
        int j = by.indexOf("(c)");
        if (j >= 0) {
            by = by.substring(0, j) + "<" + by.substring(j + 3);
        }
        // getAppProperty returns null for a missing MIDlet-Version, which the concatenation gives as
        // "null".
        String text = by + app.midlet.getAppProperty("MIDlet-Version") + "\n(2005/07/11 16:11h)";
        show(0, 0, width, height, text, -1, 0x404040, 32);
        // approved false keeps the label hidden until the opening animation sets opened.
        setButtons(0, null, text(12), itemColor, false);
        setOpening(true);
        finishOpen();
        startAnim(false);
    }

    public final void showHelp() {
        String text = text(206) + text(207) + text(208) + text(205);
        show(0, 0, width, height, text, -1, 0x404040, 0);
        setButtons(0, null, text(12), itemColor, false);
        setOpening(true);
        finishOpen();
        startAnim(false);
    }

    /**
     * Shows a bordered yes/no box that slides in from a random side, with its tail 30 percent
     * along. yesFirst puts label 53, the label confirm actions carry out on, on the left.
     */
    public final void showConfirm(int action, int textId, boolean yesFirst) {
        app.changeWithFlag(22, false);
        // The 80 px box sits above the banner image's height from the bottom, never above y = 0;
        // layout snaps width - 5 to 16 px tiles.
        showFlagged(5, Math.max(0, height - (GameView.banner).getHeight() - 80), width - 5, 80, text(textId), 0, 16384, 30);
        if (yesFirst) setButtons(action, text(53), text(54), -1, false);
        else setButtons(action, text(54), text(53), -1, false);
        setOpening(true);
        finishOpen();
    }

    // Splits text into lines no wider than maxW, storing the start offsets in vec; returns the line count.
    public final int wrap(String text, int maxW, Vector vec) {
        // Measures one character at a time. When a line fills, it breaks after the last space, '/'
        // or '-' seen on that line and rewinds i so the rest is measured again. Example: "ab cd"
        // with 6 px characters and maxW 20; 'c' reaches 24, so the line breaks after the space at
        // 2, giving offsets 0, 3, 5 and a return of 2. Empty text gives the single entry 0 and a
        // return of 0.
        int nl = 0;
        int offset = 0;
        int i = 0;
        int startLine = 0;
        int j2 = -1;
        int l2 = 0;
        boolean ending = false;
        boolean newLine = false;
        vec.removeAllElements();
        for (i = 0; i < text.length(); i++) {
            l2 += app.measureText(String.valueOf(text.charAt(i)));
            if (i == text.length() - 1) {
                ending = true;
            }
            newLine = text.charAt(i) == '\n';

            if (l2 >= maxW || ending || newLine) {
                // One space after the break is skipped so the next line does not start with it.
                if (i < text.length() - 1 && text.charAt(i + 1) == ' ') {
                    i++;
                }
                vec.addElement(new Integer(startLine));
                nl++;

                l2 = 0;

                // After a newline the next line starts just past it; the newline stays in the
                // previous span and is drawn as a space from displayText.
                if (newLine) startLine = i + 1;
                else {
                    if (!ending) {
                        // support break points
                        if (startLine > j2) {
                            // With no break point on this line, it breaks right after the
                            // character that overflowed, which stays on the current line.
                            startLine = i + 1;
                        } else {
                            // Otherwise it breaks after the last break point; the for loop's i++
                            // brings i back to startLine for re-measuring.
                            startLine = j2 + 1;
                            i = startLine - 1;
                        }
                    }
                }

            } else {
                // Remembers the last break point; a space right after it is absorbed into it.
                if (text.charAt(i) == ' ' || text.charAt(i) == '/' || text.charAt(i) == '-' || newLine) {
                    j2 = i;
                    if (i < text.length() - 1 && text.charAt(i + 1) == ' ') {
                        j2++;
                        i++;
                    }
                }
            }
        }
        // The final entry is text.length(), the end of the last line.
        vec.addElement(new Integer(i));
        return nl;
    }
}
