import org.junit.After;
import org.junit.Before;

/** A test on the packaged MIDlet, started afresh for each test and ended after it. */
public abstract class OnThePhone {
    Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
    }

    @After
    public void stop() throws Exception {
        // Runs even after a failed test, so the next test starts on a fresh MIDlet.
        phone.close();
    }
}
