/*
 * Places a fresh Runner through GameView by reflection, then drives it by calling jump, crash and
 * update directly and checks its state code, fixed-point distance, score and sprite. Each test
 * starts from a running level at state 1, so no key presses or game thread are involved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Runner's states, stepped by hand on the game's classes. */
public class RunnerTest extends OnThePhone {
    Object runner;

    @Before
    public void placeARunner() throws Exception {
        // The level's running flag and speed are set before placeRunner, and state 1 is set after
        // it, so every test starts in the same state.
        phone.set("GameView", "levelRunning", true);
        phone.set("GameView", "levelSpeed", 300);
        runner = phone.type("Runner").newInstance();
        phone.call("GameView", "placeRunner", runner);
        phone.set(runner, "state", 1);
    }

    int get(String field) throws Exception {
        return (Integer) phone.get(runner, field);
    }

    // A jump from the given distance, as fire in play gives it.
    void jumpFrom(int distance) throws Exception {
        // Distance is kept with 9 fraction bits. For 200, it is 102400, and the jump strength is
        // 2048 - (102400 >> 6) = 448. For 10, it is 1968.
        phone.set(runner, "distance", distance << 9);
        phone.call(runner, "jump", 2048 - (get("distance") >> 6));
        assertEquals(2, get("state"));
    }

    void stepWhileAirborne() throws Exception {
        // The 500-step cap stops at 20 s of 40 ms updates, so a runner that never lands fails the
        // next assertion instead of looping.
        for (int i = 0; i < 500 && get("state") == 2; i++)
            phone.call(runner, "update", 40L);
    }

    @Test
    public void aJumpScoresAndLands() throws Exception {
        jumpFrom(200);
        stepWhileAirborne();
        assertEquals(1, get("state"));
        assertTrue(get("distance") >> 9 > 200 && get("distance") >> 9 < 400);
        // Score is whole distance over ten, so landing at 250 gives 25.
        assertEquals((get("distance") >> 9) / 10, phone.get("GameView", "score"));
        assertSame(phone.get("GameView", "runnerSprite"), phone.get(runner, "sprite"));
    }

    @Test
    public void aStrongJumpShowsTheEffectAndAJumpPast400EndsTheRun() throws Exception {
        jumpFrom(10);
        assertSame(phone.get("GameView", "sceneSprite"), phone.get(runner, "sprite"));
        assertTrue(get("spriteOffsetY") < 0);
        stepWhileAirborne();
        assertTrue((Integer) phone.get("GameView", "score") > 40);
        // The next run: its countdown, from the horizon, with the runner's own sprite.
        assertEquals(4, get("state"));
        assertEquals(400 << 9, get("distance"));
        assertSame(phone.get("GameView", "runnerSprite"), phone.get(runner, "sprite"));
    }

    @Test
    public void aCrashEndsTheRunAfterItsTimer() throws Exception {
        phone.call(runner, "crash");
        // State 5 still holds after an update of 1000 but gives way to 4 at 1001, which bounds the
        // crash timer.
        phone.call(runner, "update", 1000L);
        assertEquals(5, get("state"));
        phone.call(runner, "update", 1001L);
        assertEquals(4, get("state"));
    }

    @Test
    public void theRunnerCoastsToAStopOnceTheTimeIsUp() throws Exception {
        phone.set(runner, "distance", 300 << 9);
        phone.set(runner, "speed", 300);
        // Phase 7 is what makes the next update switch the runner to state 8.
        phone.set("GameView", "phase", 7);
        phone.call(runner, "update", 40L);
        assertEquals(8, get("state"));
        int distance = get("distance");
        for (int i = 0; i < 100 && get("speed") > 0; i++)
            phone.call(runner, "update", 40L);
        assertEquals(0, get("speed"));
        assertEquals(8, get("state"));
        assertTrue(get("distance") < distance);
    }
}
