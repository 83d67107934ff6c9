/**
 * Player state machine; state values are 0 idle, 1 running, 2 airborne, 3 stopped, 4 countdown, 5
 * crashed, 6 finishing, 8 coasting.
 */
public final class Runner {
    public int state = 0;
    public int altitude;
    public int energy;
    public int speed;
    public int groundY;
    public int tilt;
    public int yVelocity;
    public int yAccel;
    public int stepTimer;
    public int phase;
    public int timer;
    public FrameAnimation sprite;
    public int bonusX;
    public int bonusY;
    public int jumpCount = 0;
    public int mode;

    public final void begin() {
        state = 4;
        timer = 2000;
        speed = GameView.trafficLevel;
        jumpCount = 0;
        stepTimer = 0;
        this.bonusY = 0;
        mode = MainMidlet.nextRandom(3);
        phase = 0;
        sprite = null;
        if (mode == 1) {
            speed += 40;
        }

        // Above speed 120 the vertical acceleration is set from speed; otherwise the previous
        // value is kept.
        if (speed > 120) {
            yAccel = -2 * speed;
        }
    }

    public final void crash() {
        state = 5;
        timer = 2000;
        speed = 0;
    }

    public final void land() {
        state = 1;
        // Each jump taken while no level is running adds 4 to the landing speed.
        speed = GameView.trafficLevel + jumpCount * 4;
        if (mode == 1) {
            speed += 40;
        }

        if (speed > 120) {
            yAccel = -2 * speed;
        }

        GameView.placeCar(this);
        phase = 0;
        sprite.setSequenceFrame(phase);
    }

    public final void jump(int i) {
        state = 2;
        phase = 1 + 2 * MainMidlet.nextRandom(2);
        // Example: i = 1000 gives yAccel -1500 and, outside mode 2, speed 1500.
        yAccel = -3 * i >> 1;
        if (mode == 2) {
            speed = i;
        } else {
            speed = 3 * i >> 1;
        }

        if (GameView.levelRunning) {
            // Random tilt from -128 to 127, since the shift applies after the addition.
            tilt = -512 + MainMidlet.nextRandom(1024) >> 2;
            // Strong jumps while a level runs switch to the scene sprite, lifted by half the old
            // sprite's first frame height.
            if (i >= 1920) {
                this.bonusY = -(sprite.getFrameImage(0).getHeight() >> 1);
                sprite = GameView.sceneSprite;
                sprite.setSequenceFrame(0);
            }
        } else {
            ++jumpCount;
        }
    }

    public final void finish() {
        state = 6;
        this.bonusY = -(sprite.getFrameImage(0).getHeight() >> 1);
        timer = 2000;
        speed = 0;
        yAccel = 0;
        yVelocity = 0;
        sprite = GameView.sceneSprite;
        sprite.setSequenceFrame(0);
    }

    public final void update(long delta) {
        // only the acceleration steps use the clamped delta
        long clampedDelta = delta;
        // Capping at 100 ms keeps a long frame gap from adding a large jump to yAccel.
        if (delta > 100L) {
            clampedDelta = 100L;
        }

        switch (state) {
        case 0:
            return;
        case 3:
            break;

        case 1:
            stepTimer = (int) (stepTimer + speed * delta);
            // The walk cycle advances one of four phases each time speed times elapsed ms passes
            // 20000.
            if (stepTimer > 20000) {
                ++phase;
                stepTimer = 0;
                if (phase >= 4) {
                    phase = 0;
                }
            }

            // Phases 1 and 3 cover twice the distance per ms of phases 0 and 2.
            if (phase == 1 || phase == 3) {
                energy = (int) (energy - (delta * speed >> 3));
                altitude = (int) (altitude - (tilt * delta * speed >> 3 >> 9));
            } else {
                energy = (int) (energy - (delta * speed >> 4));
                altitude = (int) (altitude - (tilt * delta * speed >> 4 >> 9));
            }

            if (GameView.phase == 7) {
                state = 8;
                phase = 0;
                sprite.setSequenceFrame(phase);
            }

            yVelocity = (int) (yVelocity + (yAccel * delta >> 3 >> 9));
            if (yVelocity > 0) {
                // On touching the ground the acceleration is reset to at most twice the speed in
                // size.
                yAccel = Math.max(-2 * Math.abs(speed), -Math.abs(yAccel));
                yVelocity = 0;
            } else if (yVelocity != 0) {
                yAccel += 4L * clampedDelta;
            }
            return;
        case 2:
            if (sprite == GameView.sceneSprite) {
                sprite.update(delta);
            }

            energy = (int) (energy + (delta * speed >> 3));
            altitude = (int) (altitude + (tilt * delta * speed >> 3 >> 9));
            // The jump ends once speed drops to zero or energy reaches 204800, i.e. 400 after the
            // >> 9 scale.
            if (speed > 0 && energy < 204800) {
                speed = (int) (speed - delta);
            } else {
                if (GameView.levelRunning) {
                    // Bonus is a tenth of the scaled energy plus a tenth of any remaining speed.
                    int bonus = (energy >> 9) / 10;
                    if (speed > 0) {
                        bonus += speed / 10;
                    }

                    GameView.addScore(bonus);
                    if (energy > 204800) {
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
            if (timer < 0) {
                state = 1;
            }
            return;
        case 5:
            timer = (int) (timer - delta);
            yVelocity = 0;
            if (timer < 0) {
                GameView.endRun(this);
            }
            return;
        case 6:
            sprite.update(delta);
            energy = (int) (energy + (delta * speed >> 3));
            altitude = (int) (altitude + (tilt * delta * speed >> 3 >> 9));
            speed = 0;
            timer = (int) (timer - delta);
            if (timer < 0) {
                GameView.endRun(this);
            }
            return;
        case 8:
            yVelocity = 0;
            energy = (int) (energy - (delta * speed >> 3));
            altitude = (int) (altitude - (tilt * delta * speed >> 3 >> 9));
            if (speed > 0) {
                speed = (int) (speed - (delta >> 3));
            } else {
                speed = 0;
            }
            return;
        default:
            return;
        }

        // vertical bounce while airborne or after landing
        yVelocity = (int) (yVelocity + (yAccel * delta >> 3 >> 9));
        if (yVelocity > 0) {
            // Small bounces stop; larger ones rebound at half strength.
            if (Math.abs(yAccel) < Math.max(800L, delta * 8L)) {
                yAccel = 0;
            } else {
                yAccel = -Math.abs(yAccel) / 2;
            }

            yVelocity = 0;
        } else if (yVelocity != 0) {
            yAccel += 6L * clampedDelta;
        }
    }

    /**
     * Higher values give lower tiers: above 388 is tier 0, 252 and below is tier 3.
     */
    public static final int tierOf(int height) {
        if (height > 388) {
            return 0;
        } else if (height > 292) {
            return 1;
        } else {
            return height > 252 ? 2 : 3;
        }
    }

}
