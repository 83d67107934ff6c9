/**
 * Moves one runner as a state machine advanced by update(delta). begin starts a 2000 ms wait in
 * state 4 that leads to state 1, and jump enters state 2. The end of a jump either calls land to
 * return to state 1, passes the runner to GameView.endRun, or parks it in state 3 when no level is
 * running. crash (state 5) and finish (state 6) start 2000 ms timers that end in endRun, and state
 * 1 enters state 8 once GameView.phase is 7. distance and sideOffset are fixed-point values moved
 * by speed and tilt, while bounceY and bounceSpeed give a vertical bounce.
 */
public final class Runner {
    public int state = 0;
    public int sideOffset;
    public int distance;
    public int speed;
    public int groundY;
    public int tilt;
    public int bounceY;
    public int bounceSpeed;
    public int stepTimer;
    public int phase;
    public int timer;
    public FrameAnimation sprite;
    public int spriteOffsetX;
    public int spriteOffsetY;
    public int jumpCount = 0;
    /**
     * Chosen at random in begin. Mode 1 adds 40 to speed in begin and land, and mode 2 makes a
     * jump's speed equal to its strength.
     */
    public int mode;

    public final void begin() {
        state = 4;
        timer = 2000;
        speed = GameView.levelSpeed;
        jumpCount = 0;
        stepTimer = 0;
        spriteOffsetY = 0;
        mode = MainMidlet.nextRandom(3);
        phase = 0;
        // sprite is cleared here, yet land, finish and a strong jump read sprite, so it has to be
        // assigned before those run.
        sprite = null;
        if (mode == 1) {
            speed += 40;
        }

        // Above speed 120 the bounce speed is set from speed; otherwise the previous
        // value is kept.
        if (speed > 120) {
            bounceSpeed = -2 * speed;
        }
    }

    public final void crash() {
        state = 5;
        timer = 2000;
        speed = 0;
    }

    public final void land() {
        state = 1;
        // Speed grows by 4 for each jump counted while no level ran. Example: levelSpeed 100,
        // jumpCount 3 and mode 1 give 152, and so a bounceSpeed of -304.
        speed = GameView.levelSpeed + jumpCount * 4;
        if (mode == 1) {
            speed += 40;
        }

        if (speed > 120) {
            bounceSpeed = -2 * speed;
        }

        GameView.placeRunner(this);
        phase = 0;
        sprite.setSequenceFrame(phase);
    }

    public final void jump(int strength) {
        state = 2;
        // With r from nextRandom(2), phase is 1 + 2r, so r 0 gives 1 and r 1 gives 3.
        phase = 1 + 2 * MainMidlet.nextRandom(2);
        // Example: strength 1000 gives bounceSpeed -1500 and, outside mode 2, speed 1500.
        bounceSpeed = -3 * strength >> 1;
        if (mode == 2) {
            speed = strength;
        } else {
            speed = 3 * strength >> 1;
        }

        if (GameView.levelRunning) {
            // Addition binds before the shift, so with r from nextRandom(1024) tilt is (r - 512)
            // >> 2; r 0 gives -128 and r 1023 gives 127.
            tilt = -512 + MainMidlet.nextRandom(1024) >> 2;
            // A jump of strength 1920 or more swaps to GameView.sceneSprite. The vertical offset
            // is taken first from the old sprite's first image, as half its height negated.
            if (strength >= 1920) {
                spriteOffsetY = -(sprite.getFrameImage(0).getHeight() >> 1);
                sprite = GameView.sceneSprite;
                sprite.setSequenceFrame(0);
            }
        } else {
            ++jumpCount;
        }
    }

    public final void finish() {
        state = 6;
        spriteOffsetY = -(sprite.getFrameImage(0).getHeight() >> 1);
        timer = 2000;
        speed = 0;
        bounceSpeed = 0;
        bounceY = 0;
        sprite = GameView.sceneSprite;
        sprite.setSequenceFrame(0);
    }

    public final void update(long delta) {
        // only the bounce speed steps use the clamped delta
        long clampedDelta = delta;
        // Capping at 100 ms keeps a long frame gap from adding a large jump to bounceSpeed.
        if (delta > 100L) {
            clampedDelta = 100L;
        }

        switch (state) {
        case 0:
            return;
        case 3:
            break;

        case 1:
            // Example: speed 100 and delta 50 add 5000 a call, so the fifth call reaches 25000,
            // advances phase and drops the excess.
            stepTimer = (int) (stepTimer + speed * delta);
            if (stepTimer > 20000) {
                ++phase;
                stepTimer = 0;
                if (phase >= 4) {
                    phase = 0;
                }
            }

            // Phases 1 and 3 move by >> 3, twice as far as phases 0 and 2 do with >> 4. Example:
            // delta 20 and speed 100 move distance by 250 or by 125.
            if (phase == 1 || phase == 3) {
                distance = (int) (distance - (delta * speed >> 3));
                sideOffset = (int) (sideOffset - (tilt * delta * speed >> 3 >> 9));
            } else {
                distance = (int) (distance - (delta * speed >> 4));
                sideOffset = (int) (sideOffset - (tilt * delta * speed >> 4 >> 9));
            }

            // After the switch to state 8, this call still finishes the bounce step below.
            if (GameView.phase == 7) {
                state = 8;
                phase = 0;
                sprite.setSequenceFrame(phase);
            }

            bounceY = (int) (bounceY + (bounceSpeed * delta >> 3 >> 9));
            if (bounceY > 0) {
                // On touching the ground the bounce speed is reset to at most twice the speed in
                // size.
                bounceSpeed = Math.max(-2 * Math.abs(speed), -Math.abs(bounceSpeed));
                bounceY = 0;
            } else if (bounceY != 0) {
                // Above the ground bounceY is negative, and each clamped millisecond adds 4 to
                // bounceSpeed, pulling the runner back down.
                bounceSpeed += 4L * clampedDelta;
            }
            return;
        case 2:
            if (sprite == GameView.sceneSprite) {
                sprite.update(delta);
            }

            distance = (int) (distance + (delta * speed >> 3));
            sideOffset = (int) (sideOffset + (tilt * delta * speed >> 3 >> 9));
            // The jump ends once speed drops to zero or distance reaches 204800, i.e. 400 after the
            // >> 9 scale.
            if (speed > 0 && distance < 204800) {
                // While airborne, speed falls by one for each millisecond of delta.
                speed = (int) (speed - delta);
            } else {
                if (GameView.levelRunning) {
                    // Bonus is a tenth of the scaled distance plus a tenth of any remaining speed.
                    int bonus = (distance >> 9) / 10;
                    if (speed > 0) {
                        bonus += speed / 10;
                    }

                    GameView.addScore(bonus);
                    // A distance of exactly 204800 fails both this test and the loop test above,
                    // so it calls land.
                    if (distance > 204800) {
                        GameView.endRun(this);
                    } else {
                        land();
                    }
                } else {
                    speed = 0;
                    state = 3;
                }
            }
            break;
        case 4:
            timer = (int) (timer - delta);
            // Moves to state 1 only after more than 2000 ms have passed, since timer must go below
            // zero.
            if (timer < 0) {
                state = 1;
            }
            return;
        case 5:
            timer = (int) (timer - delta);
            bounceY = 0;
            if (timer < 0) {
                GameView.endRun(this);
            }
            return;
        case 6:
            sprite.update(delta);
            distance = (int) (distance + (delta * speed >> 3));
            sideOffset = (int) (sideOffset + (tilt * delta * speed >> 3 >> 9));
            speed = 0;
            timer = (int) (timer - delta);
            if (timer < 0) {
                GameView.endRun(this);
            }
            return;
        case 8:
            bounceY = 0;
            distance = (int) (distance - (delta * speed >> 3));
            sideOffset = (int) (sideOffset - (tilt * delta * speed >> 3 >> 9));
            if (speed > 0) {
                // Example: delta 20 takes 2 off speed; once speed is no longer above zero it is
                // held at 0.
                speed = (int) (speed - (delta >> 3));
            } else {
                speed = 0;
            }
            return;
        default:
            return;
        }

        // vertical bounce while airborne or after landing
        bounceY = (int) (bounceY + (bounceSpeed * delta >> 3 >> 9));
        if (bounceY > 0) {
            // A landing slower than the larger of 800 and 8 * delta stops the bounce; a faster one
            // rebounds at half speed. Example: 1500 becomes -750, and a later landing at 750 then
            // stops.
            if (Math.abs(bounceSpeed) < Math.max(800L, delta * 8L)) {
                bounceSpeed = 0;
            } else {
                bounceSpeed = -Math.abs(bounceSpeed) / 2;
            }

            bounceY = 0;
        } else if (bounceY != 0) {
            // Gravity here is 6 per clamped millisecond, stronger than the 4 used in state 1.
            bounceSpeed += 6L * clampedDelta;
        }
    }

    /**
     * Maps distance to a tier from 0 to 3: above 388 is 0, 293 to 388 is 1, 253 to 292 is 2, and
     * 252 or less is 3. Example: 300 gives 1.
     */
    public static final int tierOf(int distance) {
        if (distance > 388) {
            return 0;
        } else if (distance > 292) {
            return 1;
        } else {
            return distance > 252 ? 2 : 3;
        }
    }

}
