/*
 * Loads the shipped cursor and frame animations through FrameAnimation.load and drives update with
 * set times, checking which step and index each sequence reaches: the cursor's two steps loop,
 * while the frame sequence stops at its last step.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** FrameAnimation's load of the shipped animations and its stepping. */
public class FrameAnimationTest extends OnThePhone {
    Object load(int type) throws Exception {
        return phone.call("FrameAnimation", "load", phone.view(), type);
    }

    int step(Object animation) throws Exception {
        return (Integer) phone.call(animation, "getSequenceFrame");
    }

    @Test
    public void loadsTheShippedCursorAndSteps() throws Exception {
        Object cursor = load(11);
        assertEquals(10, phone.call(cursor, "getFrameWidth"));
        assertEquals(2, ((short[][]) phone.get(cursor, "sequenceIds"))[0].length);
        // 150 ms stays on step 0, and 250 ms in all moves to step 1.
        phone.call(cursor, "update", 150L);
        assertEquals(0, step(cursor));
        phone.call(cursor, "update", 100L);
        assertEquals(1, step(cursor));
        assertEquals(1, phone.get(cursor, "index"));
        phone.call(cursor, "update", 250L);
        assertEquals(0, step(cursor));
    }

    /**
     * The timeout makes the test fail instead of hanging if update never returns once a step's
     * duration is 0.
     */
    @Test(timeout = 20000)
    public void aSequenceThatDoesNotLoopHoldsItsLastStep() throws Exception {
        Object frame = load(12);
        phone.call(frame, "setSequenceFrame", 10);
        assertEquals(10, phone.get(frame, "index"));
        phone.call(frame, "update", 1000L);
        assertEquals(11, step(frame));
        assertEquals(11, phone.get(frame, "index"));
        ((short[][]) phone.get(frame, "durations"))[0][11] = 0;
        phone.call(frame, "update", 40L);
        assertEquals(11, step(frame));
    }
}
