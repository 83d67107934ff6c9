/*
 * Runs the game screen on its own thread: about every 40 ms, run drains the keys gathered by
 * keyPressed and keyReleased, offers them to the Hud before useKeys, advances the Hud and, in
 * phases 3 and 7, the level through stepLevel, then repaints. Static fields carry game-wide state
 * such as phase, scores and sprites, and the static view lets endRun reach this instance. A level
 * passes through startLevel and its intro popup, play in phase 3, phase 7 when its clock runs out,
 * showLevelEnd and finishLevel, which picks the next level, a two-button popup for a failed level,
 * the stage clear or showResults.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game screen: the game thread, the keys, the level with its Runner and the flow between the
 * Hud's popups. Phases are 0 menu, 1 a popup between levels, 3 play, 7 the level's time is up and
 * 22 a confirm question.
 */
public final class GameView extends Canvas implements Runnable {
    // Entry types in /res.raw, written by tools/MakeResources.java.
    static final int RES_BANNER = 1;
    static final int RES_ARROW_UP = 2;
    static final int RES_ARROW_DOWN = 3;
    static final int RES_CURSOR = 11;
    static final int RES_FRAME = 12;
    static final int RES_RUNNER = 13;
    static final int RES_SCENE = 14;
    static final int RES_TUNE = 20;

    static final int LEVELS = 5;
    static final int LEVEL_TIME = 30000;

    static int screenWidth;
    static int screenHeight;
    static int lineHeight;
    static Image banner;
    static Hud hud;
    static int phase;
    static boolean playing;
    static boolean fullGame;
    static int gameMode;
    static boolean levelRunning;
    /**
     * Set by startLevel to 200 plus 100 per level: 300 on level 1, 700 on level 5.
     */
    static int levelSpeed;
    static int stage;
    static FrameAnimation sceneSprite;

    static FrameAnimation runnerSprite;
    // The game's points and the level's points.
    static int score;
    static int levelScore;
    private static GameView view;

    MainMidlet midlet;
    private Font font;
    private boolean[] settings = new boolean[3];
    private Thread thread;
    /**
     * Bit masks from keyBits, filled on the event thread and emptied by run inside a synchronized
     * block.
     */
    private int pressedKeys;
    private int releasedKeys;
    private boolean pauseRequested;
    private int pendingPhase = -1;
    private int level;
    /**
     * Snapshot from the level's start that loadSavedGame restores for a retry.
     */
    private int savedScore;
    private int savedLevel;
    private long timeLeft;
    private Runner runner = new Runner();
    private Player player;

    public GameView(MainMidlet midlet) throws IOException {
        this.midlet = midlet;
        view = this;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        banner = loadImage(RES_BANNER);
        hud = new Hud(this);
        hud.arrowUpImage = loadImage(RES_ARROW_UP);
        hud.arrowDownImage = loadImage(RES_ARROW_DOWN);
        hud.cursor = FrameAnimation.load(this, RES_CURSOR);
        hud.frame = FrameAnimation.load(this, RES_FRAME);
        hud.itemColor = 0xFFFFFF;
        runnerSprite = FrameAnimation.load(this, RES_RUNNER);
        sceneSprite = FrameAnimation.load(this, RES_SCENE);
    }

    public final Image loadImage(int id) throws IOException {
        byte[] bytes = MainMidlet.readBytes(id);
        return Image.createImage(bytes, 0, bytes.length);
    }

    public final String getText(int i) {
        return midlet.getString(i);
    }

    public final int measureText(String s) {
        return font.stringWidth(s);
    }

    public final void drawText(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.drawString(s, x, y, anchor);
    }

    // Settings: 0 sound, 1 vibration, 2 unused; a missing value counts as on.
    public final void loadSettings() {
        for (int i = 0; i < settings.length; i++)
            settings[i] = !"0".equals(midlet.getSetting("setting" + i));
    }

    public final void saveSettings() {
        for (int i = 0; i < settings.length; i++)
            midlet.putSetting("setting" + i, settings[i] ? "1" : "0", false);
        midlet.saveSettings();
    }

    public final boolean[] getSettings() {
        return settings;
    }

    /**
     * Takes the given array as the settings themselves, so later changes to it also change the
     * settings. Sound turned off closes the tune at once, while sound turned on only takes effect
     * at the next startLevel.
     */
    public final void applySettings(boolean[] s) {
        settings = s;
        saveSettings();
        if (!settings[0])
            stopPlayback();
    }

    public final boolean isSetting(int i) {
        return settings[i];
    }

    public final void setMenuItem(int i, boolean on) {
        settings[i] = on;
        applySettings(settings);
    }

    /**
     * Outside a game the menu is reset first; showNotify starts the game thread if none runs, and
     * its lock with the null check keeps it to one thread.
     */
    public final void resume() {
        if (!playing) {
            phase = 0;
            hud.showState(0);
        }
        showDisplayable(this);
        showNotify();
    }

    protected final synchronized void showNotify() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    // Called by the system and by MainMidlet.pauseApp; the game thread shows the pause.
    protected final void hideNotify() {
        // Outside play the call changes nothing; in play, run sees the flag on its next frame and
        // opens the pause popup from the game thread.
        if (phase == 3)
            pauseRequested = true;
    }

    public final void stopCurrentPhase() {
        // With thread cleared, run's loop test fails on its next pass and the thread ends; the
        // next showNotify starts another.
        thread = null;
    }

    public final void stopPlayback() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {}
            player = null;
        }
    }

    public final void showDisplayable(Displayable d) {
        Display.getDisplay(midlet).setCurrent(d);
    }

    public final void changeLater(int p) {
        // With no Hud popup showing the change happens at once; otherwise it waits in pendingPhase
        // until applyPendingPhase runs.
        pendingPhase = p;
        if (!hud.visible)
            applyPendingPhase();
    }

    public final void changeWithFlag(int p, boolean now) {
        if (now)
            phase = p;
        else
            changeLater(p);
    }

    public final void applyPendingPhase() {
        if (pendingPhase != -1) {
            phase = pendingPhase;
            pendingPhase = -1;
        }
        // The popup's soft keys go when play starts, so fire reaches the runner.
        if (phase == 3)
            hud.clearButtons();
    }

    /**
     * Digits 0 to 9 map to bits 0 to 9 (key 5 gives 32), soft keys -6 and -7 to 32768 and 16384,
     * UP, DOWN and FIRE to bits 18, 19 and 20, anything else to 0. Digits and soft keys are
     * checked first, so they keep their own bit even if the key is also a game action.
     */
    private int keyBits(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return 1 << (keyCode - KEY_NUM0);
        if (keyCode == -6)
            return 32768;
        if (keyCode == -7)
            return 16384;
        switch (getGameAction(keyCode)) {
            case UP:
                return 0x40000;
            case DOWN:
                return 0x80000;
            case FIRE:
                return 0x100000;
        }
        return 0;
    }

    protected final synchronized void keyPressed(int keyCode) {
        pressedKeys |= keyBits(keyCode);
    }

    protected final synchronized void keyReleased(int keyCode) {
        releasedKeys |= keyBits(keyCode);
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (thread == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            long delta = now - last;
            last = now;
            int pressed;
            int released;
            // Read and cleared together under the lock that keyPressed and keyReleased take, so no
            // key lands between the read and the reset.
            synchronized (this) {
                pressed = pressedKeys;
                released = releasedKeys;
                pressedKeys = 0;
                releasedKeys = 0;
            }
            if (pauseRequested) {
                pauseRequested = false;
                showPause();
            }
            if (pressed != 0 && !hud.handleKeys(pressed))
                useKeys(pressed);
            if (released != 0)
                hud.keyRelease(released);
            hud.update(delta);
            if (phase == 3 || phase == 7)
                stepLevel(delta);
            repaint();
            serviceRepaints();
            try {
                // Aims at 40 ms per frame: a frame whose work took 15 ms sleeps 25, one that took
                // 50 ms sleeps the minimum of 1.
                Thread.sleep(Math.max(1, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {}
        }
    }

    // Keys the Hud did not take: in play the right soft key opens the menu, fire jumps.
    private void useKeys(int keys) {
        if (phase != 3)
            return;
        if ((keys & 16384) != 0) {
            phase = 0;
            hud.showState(0);
        } else if ((keys & 0x100020) != 0 && runner.state == 1 && Runner.tierOf(runner.distance >> 9) == 3) {
            runner.jump(2048 - (runner.distance >> 6));
        }
    }

    private void stepLevel(long delta) {
        runner.update(delta);
        // The crash, and the 400 ms vibration when setting 1 is on, come when a runner in state 1
        // reaches distance 0.
        if (runner.state == 1 && runner.distance <= 0) {
            runner.crash();
            if (settings[1])
                Display.getDisplay(midlet).vibrate(400);
        }
        if (phase == 3) {
            timeLeft -= delta;
            if (timeLeft <= 0)
                phase = 7;
        } else if (phase == 7 && runner.state == 8 && (runner.speed == 0 || runner.distance <= 0)) {
            // After time is up, the level finishes once the runner is in state 8 and has stopped
            // or reached distance 0.
            runner.finish();
        }
    }

    protected final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x203048);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (playing) {
            // distance carries 9 fraction bits, dropped by >> 9; with groundY 280 on a 320-pixel
            // screen, 200 units gives y = 280 - 200 * 200 / 400 = 180, halfway to the horizon at
            // 80.
            if (runner.sprite != null) {
                // Distance 0 is the ground line, 400 the horizon at a quarter of the screen.
                int y = runner.groundY - (runner.groundY - screenHeight / 4) * (runner.distance >> 9) / 400;
                if (runner.sprite != sceneSprite)
                    runner.sprite.setSequenceFrame(runner.phase);
                runner.sprite.draw(g, screenWidth / 2 + (runner.sideOffset >> 9) + runner.spriteOffsetX, y + runner.bounceY + runner.spriteOffsetY);
            }
            int top = screenHeight - banner.getHeight();
            // Anchor 20 is TOP | LEFT and 24 below is TOP | RIGHT, so the score sits at the
            // banner's left and the seconds at its right.
            g.drawImage(banner, 0, top, 20);
            g.setColor(0xFFFFFF);
            drawText(g, getText(215) + score, 2, top + 1, 20);
            drawText(g, getText(216) + Math.max(0, timeLeft) / 1000, screenWidth - 2, top + 1, 24);
        }
        hud.setGraphics(g);
        hud.draw();
        hud.paint();
    }

    static void addScore(int points) {
        score += points;
        levelScore += points;
    }

    static void endRun(Runner r) {
        // A run ending in phase 7 ends the level; earlier, another run starts from the horizon, so
        // runs repeat until the clock is out.
        if (phase == 7)
            view.showLevelEnd();
        else
            startRun(r);
    }

    private static void startRun(Runner r) {
        r.begin();
        r.distance = 400 << 9;
        r.sideOffset = 0;
        placeRunner(r);
    }

    static void placeRunner(Runner r) {
        r.sprite = runnerSprite;
        r.spriteOffsetY = 0;
        r.groundY = screenHeight - banner.getHeight() - 8;
    }

    // A framed popup above the banner; action picks the case of Hud.onButton.
    private void popup(String text, int action, String left, String right) {
        hud.showFlagged(5, 40, screenWidth - 5, screenHeight - banner.getHeight() - 60, text, 0, 16384, 50);
        hud.setButtons(action, left, right, -1, false);
    }

    private void startGame(int mode) {
        // score is cleared only here, so it carries across the levels of one game; mode 0 is the
        // full game, any other mode ends after one level in finishLevel.
        score = 0;
        gameMode = mode;
        fullGame = mode == 0;
        playing = true;
        MainMidlet.enabled = true;
    }

    public final void resetGameState() {
        startGame(0);
        hud.subIndex = 0;
        showIntro();
    }

    public final void showIntro() {
        popup(getText(202), 18, null, getText(56));
    }

    public final void startBonus() {
        startGame(1);
        level = 1 + MainMidlet.nextRandom(LEVELS);
        hud.subIndex = level;
        startLevel();
    }

    public final void startTransition(boolean first) {
        level = first ? 1 : level + 1;
        startLevel();
    }

    public final void startLevel() {
        savedScore = score;
        savedLevel = level;
        stage = level;
        levelSpeed = 200 + 100 * level;
        levelScore = 0;
        timeLeft = LEVEL_TIME;
        levelRunning = true;
        startRun(runner);
        // Any tune still playing is closed before a new one starts; a failure to create or start
        // the MIDI player is ignored and the level goes on without it.
        stopPlayback();
        if (settings[0]) {
            try {
                player = Manager.createPlayer(new ByteArrayInputStream(MainMidlet.readBytes(RES_TUNE)), "audio/midi");
                player.start();
            } catch (Exception e) {}
        }
        phase = 1;
        showLevelIntro();
    }

    public final void showLevelIntro() {
        popup(getText(181 + level) + "\n" + getText(210) + 100 * level, 19, null, getText(56));
    }

    public final void showLevelStart() {
        showPause();
    }

    public final void showPause() {
        phase = 1;
        popup(getText(209), 6, null, getText(56));
    }

    public final void updateLogic(boolean restart) {
        // true retries the level from the score and level saved at its start; false resumes play
        // once any popup has closed.
        if (restart) {
            loadSavedGame();
            startLevel();
        } else {
            changeLater(3);
        }
    }

    public final void loadSavedGame() {
        score = savedScore;
        level = savedLevel;
    }

    public final void showLevelEnd() {
        levelRunning = false;
        phase = 1;
        popup(getText(211) + levelScore + "\n" + getText(210) + 100 * level, 5, null, getText(56));
    }

    public final void finishLevel() {
        // Level 4 with 350 points is under its target of 400 and gets the two-button failed popup,
        // while level 5 with 500 or more reaches handleStageClear.
        if (!fullGame)
            showResults();
        else if (levelScore < 100 * level)
            popup(getText(212), 12, getText(12), getText(44));
        else if (level == LEVELS)
            handleStageClear();
        else
            startTransition(false);
    }

    public final void handleStageClear() {
        popup(getText(214), 7, null, getText(56));
    }

    public final void showGameOver() {
        popup(getText(213) + "\n" + getText(215) + score, 7, null, getText(56));
    }

    // Runs on the game thread: the name box of checkLevel blocks until it is answered.
    public final void showResults() {
        playing = false;
        levelRunning = false;
        stopPlayback();
        // The canvas is shown again after checkLevel returns, as the name box replaces it
        // meanwhile; a result of 3 opens the Hud in state 3, any other in state 0.
        int result = midlet.checkLevel(score);
        showDisplayable(this);
        phase = 0;
        hud.showState(result == 3 ? 3 : 0);
    }
}
