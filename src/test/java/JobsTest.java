/*
 * Plays the packaged MIDlet end to end through the Phone helpers: keys, menu picks by text id and
 * popup answers, with reflection reading and setting fields such as phase, state and timeLeft.
 * Helpers chain the usual steps, newGame into play, jumpUntil for points, endLevel for time-up and
 * enterName for the name box, and each waits on a condition rather than a fixed delay because the
 * game runs on its own thread. The tests go through the start-up question, the menu, options,
 * help, tables, full and bonus games, the in-play menu, pausing, the tune and exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Each of the game's jobs, played with the phone's keys on the packaged MIDlet. */
public class JobsTest extends OnThePhone {
    boolean setting(int i) throws Exception {
        return (Boolean) phone.call(phone.view(), "isSetting", i);
    }

    int state() throws Exception {
        return (Integer) phone.get(phone.hud(), "state");
    }

    String rowText(int row) throws Exception {
        return ((String[]) phone.get("Hud", "rowTexts"))[row];
    }

    String popupText() throws Exception {
        return (String) phone.get("Hud", "displayText");
    }

    int score() throws Exception {
        return (Integer) phone.get("GameView", "score");
    }

    Object runner() throws Exception {
        return phone.get(phone.view(), "runner");
    }

    int runnerState() throws Exception {
        return (Integer) phone.get(runner(), "state");
    }

    // From the menu: New game, its instructions and the first level's intro, into play.
    void newGame() throws Exception {
        // 31 is New game; the two answers close the instructions and level 1's intro.
        phone.pick(31);
        phone.answer(true);
        phone.answer(true);
        Phone.waitFor("play", () -> phone.phase() == 3);
    }

    // Jumps the runner from close in until the level has at least the given points; the clock is
    // held off meanwhile.
    void jumpUntil(int points) throws Exception {
        // 600 seconds on the clock keeps time-up from cutting the jumps short.
        phone.set(phone.view(), "timeLeft", 600000L);
        while ((Integer) phone.get("GameView", "levelScore") < points) {
            // Each pass waits for state 1 within 30 units before pressing FIRE, then for the state
            // to leave 1 and then leave 2, so one pass makes one jump before the points are read
            // again.
            Phone.waitFor("the runner within reach", () -> runnerState() == 1 && (Integer) phone.get(runner(), "distance") >> 9 < 30);
            phone.key(Canvas.FIRE);
            Phone.waitFor("the jump", () -> runnerState() != 1);
            Phone.waitFor("the jump's end", () -> runnerState() != 2);
        }
    }

    // The pause popup, answered with Continue, back into play.
    void continueFromPause() throws Exception {
        Phone.waitFor("the pause", phone::popupOpen);
        assertEquals(phone.text(209), popupText());
        phone.answer(true);
        Phone.waitFor("play", () -> phone.phase() == 3);
    }

    // Runs the clock out and waits for the runner to coast, finish and the level's end to show.
    void endLevel() throws Exception {
        // Zero left on the clock turns play into phase 7 on the next frame; the level-end popup
        // follows once the runner finishes.
        phone.set(phone.view(), "timeLeft", 0L);
        Phone.waitFor("time up", () -> phone.phase() == 7);
        Phone.waitFor("the level's end", () -> phone.phase() == 1 && phone.popupOpen());
        assertTrue(popupText().startsWith(phone.text(211)));
    }

    // Answers the name box: a name under 3 letters is refused, then the name is taken.
    void enterName(String name) throws Exception {
        // Two letters draw the refusal alert, text 23; after it is dismissed the real name is sent
        // and the canvas comes back with the Hud in state 3, the table.
        Phone.waitFor("the name box", () -> phone.current() instanceof TextBox);
        ((TextBox) phone.current()).setString("AB");
        phone.command((Command) phone.get(phone.midlet, "inputOkCommand"));
        Phone.waitFor("the refusal", () -> phone.current() instanceof Alert);
        assertEquals(phone.text(23), ((Alert) phone.current()).getString());
        phone.command(Alert.DISMISS_COMMAND);
        Phone.waitFor("the name box again", () -> phone.current() instanceof TextBox);
        ((TextBox) phone.current()).setString(name);
        phone.command((Command) phone.get(phone.midlet, "inputOkCommand"));
        Phone.waitFor("the table", () -> phone.current() == phone.view() && phone.menuAtRest());
        assertEquals(3, state());
    }

    @Test
    public void startUpAsksForSoundThenShowsTheMenu() throws Exception {
        // The first screen is the sound question, a List titled text 45; Yes leads to the menu.
        List list = (List) phone.current();
        assertEquals(phone.text(45), list.getTitle());
        assertEquals(phone.text(7), list.getString(0));
        phone.answerSound(true);
        assertEquals(0, state());
        assertEquals(phone.text(31), rowText(0));
        assertTrue(setting(0) || setting(1));

        phone.close();
        // Answering No after a restart turns both sound and vibration off.
        phone.restart().answerSound(false);
        assertFalse(setting(0));
        assertFalse(setting(1));

        // With both off, Yes turns the sound on: the tune plays at a New game's start.
        phone.close();
        phone.restart().answerSound(true);
        newGame();
        assertNotNull(phone.get(phone.view(), "player"));
    }

    @Test
    public void menuMovesAndPicks() throws Exception {
        phone.answerSound(true);
        // DOWN moves to row 1; two UPs go back to 0 and wrap round to row 6.
        phone.key(Canvas.DOWN);
        assertEquals(1, phone.get(phone.hud(), "focusRow"));
        phone.key(Canvas.UP);
        phone.key(Canvas.UP);
        assertEquals(6, phone.get(phone.hud(), "focusRow"));
        // 19 opens Options, whose first row joins texts 120 and 122.
        phone.pick(19);
        Phone.waitFor("Options", () -> state() == 1 && phone.menuAtRest());
        assertEquals(phone.text(120) + " " + phone.text(122), rowText(0));
    }

    @Test
    public void optionsStaySetAfterARestart() throws Exception {
        phone.answerSound(true);
        phone.pick(19);
        // 121 switches sound off; the second row then reads text 121 with 123.
        phone.pick(121);
        assertFalse(setting(0));
        assertEquals(phone.text(121) + " " + phone.text(123), rowText(1));
        // Picking 12, then 9, and answering No ends the MIDlet.
        phone.pick(12);
        phone.pick(9);
        phone.answer(false);
        Phone.waitFor("the end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);

        phone.restart().answerSound(true);
        // Sound stays off after the restart though Yes is answered, unlike the start-up test where
        // both settings were off.
        assertFalse(setting(0));
        assertTrue(setting(1));
    }

    @Test
    public void helpAndAboutOpenScrollAndClose() throws Exception {
        phone.answerSound(true);
        phone.pick(2);
        Phone.waitFor("help", phone::popupOpen);
        // Newlines in text 206 show as spaces in the popup's text.
        assertTrue(popupText().startsWith(phone.text(206).replace('\n', ' ')));
        phone.key(Canvas.DOWN);
        // DOWN in the help popup scrolls it, raising topLine.
        Phone.waitFor("a scroll", () -> (Integer) phone.get(phone.hud(), "topLine") > 0);
        phone.answer(true);
        Phone.waitFor("the menu", () -> state() == 0 && phone.menuAtRest());

        phone.pick(10);
        Phone.waitFor("about", phone::popupOpen);
        assertTrue(popupText().contains("1.0.0"));
        phone.answer(true);
        Phone.waitFor("the menu", () -> state() == 0 && phone.menuAtRest() && !phone.popupOpen());
    }

    @Test
    public void highScoresListTheLevelsAndShowATable() throws Exception {
        phone.answerSound(true);
        phone.pick(1);
        Phone.waitFor("the level list", () -> state() == 2 && phone.menuAtRest());
        assertEquals(phone.text(55), rowText(0));
        phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the menu", () -> state() == 0 && phone.menuAtRest());

        ((int[]) phone.get("MainMidlet", "levelCounts"))[2] = 1;
        ((String[][]) phone.get("MainMidlet", "entryNames"))[2][0] = "ANN";
        ((int[][]) phone.get("MainMidlet", "entryStages"))[2][0] = 2;
        ((int[][]) phone.get("MainMidlet", "entryScores"))[2][0] = 120;
        // The seeded entry in table 2 is found through the level list as text 183, which is 181 +
        // 2, the name showLevelIntro uses for level 2.
        phone.pick(1);
        phone.pick(183);
        Phone.waitFor("the table", () -> state() == 3 && phone.menuAtRest());
        assertEquals(phone.text(183), rowText(0));
        assertEquals("1. ANN", rowText(1));
        assertEquals("$120", ((String[]) phone.get("Hud", "rowSuffixes"))[1]);
        // Below the name comes text 270 plus the entry's stage: 272 for stage 2 here, 275 for the
        // full game's fifth level below.
        assertEquals(" '" + phone.text(272) + "'", rowText(2));
        phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the level list", () -> state() == 2 && phone.menuAtRest());
    }

    @Test
    public void newGamePlaysTheLevelsToTheNameBoxAndTheTable() throws Exception {
        phone.answerSound(true);
        phone.pick(31);
        Phone.waitFor("the instructions", phone::popupOpen);
        assertEquals(phone.text(202), popupText());
        phone.answer(true);
        Phone.waitFor("the level's intro", phone::popupOpen);
        assertTrue(popupText().startsWith(phone.text(182)));
        phone.answer(true);
        Phone.waitFor("play", () -> phone.phase() == 3);
        // This level counts as the fourth, with its target, so the next one is the last.
        phone.set(phone.view(), "level", 4);
        jumpUntil(400);
        endLevel();
        phone.answer(true);
        Phone.waitFor("the last level's intro", phone::popupOpen);
        assertTrue(popupText().startsWith(phone.text(186)));
        // Level 5 runs at 200 + 100 * 5 = 700 and needs 500 points.
        assertEquals(700, phone.get("GameView", "levelSpeed"));
        phone.answer(true);
        jumpUntil(500);
        endLevel();
        phone.answer(true);
        Phone.waitFor("all cleared", phone::popupOpen);
        assertEquals(phone.text(214), popupText());
        int score = score();
        phone.answer(true);
        enterName("ANNA");
        assertEquals("1. ANNA", rowText(1));
        // The full game's table shows the bare score, while the level and bonus tables put $
        // before it.
        assertEquals(String.valueOf(score), ((String[]) phone.get("Hud", "rowSuffixes"))[1]);
        assertEquals(" '" + phone.text(275) + "'", rowText(2));
        // A record named RSHS7 exists once the entry is taken.
        assertNotNull(phone.call(phone.midlet, "readRecord", "RSHS7"));
    }

    @Test
    public void aFailedLevelIsPlayedAgainOrEndsTheGame() throws Exception {
        phone.answerSound(true);
        newGame();
        // Without jumps the level ends with no points, under level 1's target of 100.
        Phone.waitFor("the runner to reach the player and fall", () -> runnerState() == 5);
        endLevel();
        phone.answer(true);
        Phone.waitFor("level failed", phone::popupOpen);
        assertEquals(phone.text(212), popupText());
        // true on the failed popup plays level 1 again; false, on the second failure, ends the
        // game.
        phone.answer(true);
        Phone.waitFor("the level again", phone::popupOpen);
        assertTrue(popupText().startsWith(phone.text(182)));
        phone.answer(true);
        endLevel();
        phone.answer(true);
        phone.answer(false);
        Phone.waitFor("game over", phone::popupOpen);
        assertTrue(popupText().startsWith(phone.text(213)));
        phone.answer(true);
        Phone.waitFor("the menu", () -> state() == 0 && phone.menuAtRest());
        assertFalse((Boolean) phone.get("GameView", "playing"));
    }

    @Test
    public void bonusPlaysOneLevelAndItsTable() throws Exception {
        phone.answerSound(true);
        phone.pick(51);
        phone.answer(true);
        int level = (Integer) phone.get(phone.hud(), "subIndex");
        assertEquals(level, phone.get(phone.view(), "level"));
        jumpUntil(1);
        int score = score();
        endLevel();
        phone.answer(true);
        enterName("BOB");
        assertEquals(phone.text(181 + level), rowText(0));
        // A bonus game's table is its level's own, titled by text 181 plus the level.
        assertEquals("$" + score, ((String[]) phone.get("Hud", "rowSuffixes"))[1]);
    }

    @Test
    public void theMenuInPlayAsksFirstAndContinues() throws Exception {
        phone.answerSound(true);
        newGame();
        // 31 New game, 51 bonus and 9 exit each ask the confirm question first, in phase 22 with
        // text 41.
        for (int code : new int[] {31, 51, 9}) {
            phone.press(Phone.SOFT_RIGHT);
            Phone.waitFor("the menu in play", () -> state() == 4 && phone.menuAtRest());
            phone.pick(code);
            Phone.waitFor("a question", phone::popupOpen);
            assertEquals(22, phone.phase());
            assertEquals(phone.text(41), popupText());
            phone.answer(true);
            // Answering it returns to the in-play menu in phase 0; row 0 then leads through the
            // pause popup back into play.
            Phone.waitFor("the menu", () -> state() == 4 && phone.menuAtRest() && phone.phase() == 0);
            phone.pick(0);
            continueFromPause();
        }
    }

    @Test
    public void hidingTheAppPausesPlay() throws Exception {
        phone.answerSound(true);
        newGame();
        // pauseApp reaches hideNotify, so the game thread opens the pause popup in phase 1.
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitFor("the pause", phone::popupOpen);
        assertEquals(1, phone.phase());
        MIDletBridge.getMIDletAccess().startApp();
        continueFromPause();
    }

    @Test
    public void theTunePlaysAtALevelsStartAndStopsWhenSoundGoesOff() throws Exception {
        phone.answerSound(true);
        newGame();
        assertNotNull(phone.get(phone.view(), "player"));
        phone.press(Phone.SOFT_RIGHT);
        phone.pick(19);
        phone.pick(121);
        // Switching sound off in the options closes the tune at once.
        assertNull(phone.get(phone.view(), "player"));
    }

    @Test
    public void exitStopsTheTuneSavesTheSettingsAndEnds() throws Exception {
        phone.answerSound(true);
        newGame();
        phone.press(Phone.SOFT_RIGHT);
        phone.pick(9);
        phone.answer(false);
        Phone.waitFor("the end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertNull(phone.get(phone.view(), "player"));
        // The settings were saved as text to the RSAD8 record on the way out.
        String saved = new String((byte[]) phone.call(phone.midlet, "readRecord", "RSAD8"), "UTF-8");
        assertTrue(saved.contains("setting1"));
    }
}
