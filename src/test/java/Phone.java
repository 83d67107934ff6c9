import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The packaged MIDlet started in MicroEmulator's headless mode, on a fresh record store. Its
 * classes come from MicroEmulator's MIDlet class loader, so the game's state is read by name.
 */
public class Phone {
    /**
     * Soft-key codes passed straight to keyPressed; answer uses SOFT_LEFT for a popup's left
     * label.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    Object midlet;

    static Phone start() throws Exception {
        // The screen may not be set yet when this returns, so started polls for it.
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "target/game.jar"});
        Phone phone = new Phone();
        phone.started();
        return phone;
    }

    // Starts the MIDlet again on the same record store.
    Phone restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The MIDlet is read again, as the restarted one may be another object.
        started();
        return this;
    }

    private void started() throws Exception {
        // The MIDlet is read only once a screen is shown, so get and call reach the running
        // instance.
        waitFor("the first screen", () -> current() != null);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    // Answers the start-up question "Sound?" and waits for the main menu to settle.
    Phone answerSound(boolean yes) throws Exception {
        List list = (List) current();
        // Row 0 answers yes, row 1 no; the true selects the row before the select command is sent.
        list.setSelectedIndex(yes ? 0 : 1, true);
        display().commandAction(List.SELECT_COMMAND, list);
        // Waits until the MIDlet's screen field is the displayed screen and menuAtRest also holds.
        waitFor("the main menu", () -> current() == view() && menuAtRest());
        return this;
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    void command(Command command) {
        display().commandAction(command, current());
    }

    Object view() throws Exception {
        // The game screen is a field of the MIDlet instance; hud and phase are static fields of
        // GameView.
        return get(midlet, "screen");
    }

    Object hud() throws Exception {
        return get("GameView", "hud");
    }

    int phase() throws Exception {
        return (Integer) get("GameView", "phase");
    }

    String text(int id) throws Exception {
        return (String) call(midlet, "getString", id);
    }

    // Presses and releases a key on the game screen, and waits for the game thread to take it and
    // act on it.
    void press(int keyCode) throws Exception {
        // Press and release go straight to the canvas's own methods, on this test thread.
        call(view(), "keyPressed", keyCode);
        call(view(), "keyReleased", keyCode);
        Thread game = (Thread) get(view(), "thread");
        // Both must hold: pressedKeys back to 0 and the game thread sleeping or ended, so a key
        // that ends the game doesn't time out.
        waitFor("the key to be taken", () -> (Integer) get(view(), "pressedKeys") == 0 
                && (game.getState() == Thread.State.TIMED_WAITING || game.getState() == Thread.State.TERMINATED));
    }

    void key(int gameAction) throws Exception {
        // getKeyCode turns a game action such as Canvas.FIRE into this device's key code.
        press(((Canvas) view()).getKeyCode(gameAction));
    }

    boolean menuAtRest() throws Exception {
        Object hud = hud();
        return (Boolean) get(hud, "active") && (Integer) get(hud, "animPhase") == 2;
    }

    boolean popupOpen() throws Exception {
        return (Boolean) call(hud(), "buttonsShown");
    }

    // Moves the menu's focus to the row with the given text id and picks it.
    void pick(int code) throws Exception {
        waitFor("the menu", this::menuAtRest);
        // Moves down at most 12 times; if no row has the code, fire goes to whatever row is
        // focused then.
        short[] codes = (short[]) get("Hud", "rowCodes");
        for (int i = 0; i < 12 && codes[(Integer) get(hud(), "focusRow")] != code; i++)
            key(Canvas.DOWN);
        key(Canvas.FIRE);
    }

    // Waits for a popup to open fully and answers its right (fire) or left label.
    void answer(boolean right) throws Exception {
        waitFor("a popup", this::popupOpen);
        if (right)
            key(Canvas.FIRE);
        else
            press(SOFT_LEFT);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 s; a condition that throws ends the wait with that
        // exception.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    // A field of an object, or a static field of the MIDlet's class of that name.
    Object get(Object owner, String name) throws Exception {
        // A String owner names a class and reads a static field, so a String object's own fields
        // can't be read this way.
        return field(owner, name).get(owner instanceof String ? null : owner);
    }

    void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof String ? null : owner, value);
    }

    Class<?> type(String name) throws Exception {
        // Needs started to have run, as midlet is null before it.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    private Field field(Object owner, String name) throws Exception {
        // Walks up through superclasses; the first match, nearest the class, wins.
        for (Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    // Calls the method of that name and argument count, on an object or a class named by a String.
    Object call(Object owner, String name, Object... args) throws Exception {
        for (Method m : (owner instanceof String ? type((String) owner) : owner.getClass()).getDeclaredMethods()) {
            // Matches by name and argument count only, not types; inherited methods aren't
            // searched.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // invoke unboxes the arguments to primitive parameters; an exception thrown inside
                // arrives wrapped in InvocationTargetException.
                return m.invoke(owner instanceof String ? null : owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // Ends the MIDlet if it still runs, so its game thread stops.
    void close() throws Exception {
        // If another MIDlet is current, nothing is ended.
        if (MIDletBridge.getCurrentMIDlet() == midlet)
            call(midlet, "destroyApp", true);
    }
}
