import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Playing a stage: keys in, the player, enemies and items out. Cell c is 12c+6 px. */
public class PlayTest {
    /**
     * 3072 = 12 px * 256, which is one cell in the slots' 1/256 px units.
     */
    static final int CELL = 3072;

    static Callable<Boolean> state(final Phone p, final int state) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Slot 1 holds the entity's state.
                return p.player(1) == state;
            }
        };
    }

    /** Waits until the launcher has turned to its aim; only then does it read keys. */
    static void aimed(final Phone p, final int launcher) throws Exception {
        p.until("the aim", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int[] t = (int[]) p.get("entityTable");
                // The launcher has finished turning once its heading (slot 10) matches its target
                // heading (slot 11).
                return t[launcher + 10] == t[launcher + 11];
            }
        });
    }

    /** Eight headings, temperature zones, a wall that slides, on stage 2 (1-1). */
    @Test
    public void heldDirectionsSteerAndTheTerrainIsRead() throws Exception {
        Phone p = Phone.atStage(2);
        // Starting off, the player moves by its speed, less than a whole pixel (256) a frame
        int least = Integer.MAX_VALUE;
        p.press(Phone.RIGHT);
        for (int i = 0; i < 4; i++) {
            p.frames(1);
            // Slot 6 holds the x of the previous frame, so this difference is the step taken this
            // frame.
            int moved = p.player(3) - p.player(6);
            // Frames with no forward movement are skipped, so only real steps count toward the
            // smallest.
            least = moved > 0 ? Math.min(least, moved) : least;
        }
        p.release(Phone.RIGHT);
        assertTrue(least < 256);
        int x = p.player(3), y = p.player(4);
        p.press(Phone.UP);
        p.press(Phone.RIGHT);
        p.frames(6);
        // Headings run 0-255 for a full turn (as the hopper test reads them), so 32 is an eighth
        // of a turn.
        assertEquals(32, p.player(11)); // up-right
        p.release(Phone.UP);
        p.release(Phone.RIGHT);
        assertTrue(p.player(3) > x && p.player(4) < y);
        p.row(14 * 12 + 6);
        p.column(5 * 12 + 6); // hot zone (attribute 0)
        assertEquals(4, p.i("temperatureZone"));
        p.column(11 * 12 + 6); // cold zone (attribute 4)
        assertEquals(0, p.i("temperatureZone"));
        // The wall at column 16, rows 14-19: right is blocked, right+down slides down along it
        p.column(14 * 12 + 6);
        y = p.player(4);
        p.press(Phone.RIGHT);
        p.press(Phone.DOWN);
        p.frames(16);
        p.release(Phone.RIGHT);
        p.release(Phone.DOWN);
        // Column 16 begins at 16 * 12 = 192 px, and the player must stay left of that.
        assertTrue(p.player(3) >> 8 < 16 * 12);
        // The player must have slid more than one cell down along the wall.
        assertTrue(p.player(4) > y + 12 * 256);
    }

    /** A hole drops the player, which comes back at its last safe spot unhurt (stage 3). */
    @Test
    public void aHoleDropsThePlayerAndItRespawns() throws Exception {
        final Phone p = Phone.atStage(3);
        p.column(4 * 12 + 6);
        p.row(13 * 12 + 6);
        p.column(7 * 12 + 6);
        // Step slowly into the hole (6-8, 14-16), each step let go at once: a key still held at its edge jumps over it
        int hearts = p.player(2);
        // The loop stops at state 11, the fall, or after 40 steps.
        for (int i = 0; i < 40 && p.player(1) != 11; i++) {
            p.press(Phone.DOWN);
            p.frames(1);
            p.release(Phone.DOWN);
            p.frames(2);
        }
        assertEquals(11, p.player(1));
        p.until("respawn", state(p, 0));
        // Dividing y by CELL gives the row: the player is back on row 13, where it stood before
        // the hole.
        assertEquals(13, p.player(4) / CELL);
        assertEquals(hearts, p.player(2));
    }

    /** '*' and '#' change the form, each form's fire/5 action, '0', and the drift (stage 2). */
    @Test
    public void starAndPoundSwitchFormsAndEachFormActs() throws Exception {
        final Phone p = Phone.atStage(2);
        assertEquals(1, p.player(31)); // water
        p.tap(Phone.FIRE);
        assertEquals(2, p.player(1)); // jump
        p.until("landing", state(p, 0));
        p.tap(Phone.STAR);
        assertEquals(0, p.player(31)); // ice
        p.tap(Phone.FIRE);
        assertEquals(4, p.player(1)); // slide charge
        p.tap(Phone.FIRE);
        p.until("stop", state(p, 0));
        // This is the character code of the '0' key.
        p.tap('0');
        assertTrue(p.player(1) == 6 || p.player(1) == 7); // high jump
        p.until("slam", state(p, 8));
        p.until("rest", state(p, 0));
        p.tap(Phone.POUND);
        p.tap(Phone.POUND);
        assertEquals(2, p.player(31)); // vapour
        p.tap(Phone.FIRE);
        assertEquals(4, p.player(1)); // thunder
        p.until("rest", state(p, 0));
        int angle = p.i("temperature");
        p.frames(4);
        assertTrue(p.i("temperature") < angle); // drifting back toward the neutral zone's water
    }

    /** The sentry costs health and gives blinking; at zero the layer restarts. */
    @Test
    public void enemyTouchHurtsAndDeathRestartsTheLayer() throws Exception {
        final Phone p = Phone.atStage(2);
        p.hold(Phone.RIGHT, new Callable<Boolean>() { // over the gem (6,11) and the water drop (7,11)
            public Boolean call() throws Exception {
                return p.i("waterDropCount") == 1;
            }
        });
        assertEquals(1, p.i("gemCount"));
        boolean blinked = false;
        // Run into the sentry until the hearts are gone
        for (int i = 0; i < 300 && p.player(1) != 14; i++) {
            int sentry = p.entity(3);
            int[] t = (int[]) p.get("entityTable");
            // The direction toward the sentry is chosen again every round, because the sentry
            // moves.
            int h = t[sentry + 3] > p.player(3) ? Phone.RIGHT : Phone.LEFT;
            int v = t[sentry + 4] > p.player(4) ? Phone.DOWN : Phone.UP;
            p.press(h);
            p.press(v);
            p.frames(3);
            p.release(h);
            p.release(v);
            p.frames(3);
            // Blinking counts only once health has dropped below the starting 4.
            blinked |= p.player(2) < 4 && p.i("invulnerabilityTimer") > 0;
        }
        assertTrue(blinked); // hurt, then blinking and invulnerable
        assertEquals(14, p.player(1)); // the death
        p.until("restart", 20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The restart is recognised by full health and x back in cell 3.
                return p.player(2) == 4 && p.player(3) / CELL == 3 && p.i("shutterStep") == 0;
            }
        });
        assertEquals(11, p.player(4) / CELL);
    }

    /** The sentry (type 3) notices the player, and a water stomp homing on it kills it (stage 2). */
    @Test
    public void theSentryNoticesAndAStompKillsIt() throws Exception {
        final Phone p = Phone.atStage(2);
        final int sentry = p.entity(3);
        final int[] t = (int[]) p.get("entityTable");
        p.hold(Phone.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return t[sentry + 1] > 0; // it has seen the player and follows (-1 only until its first update)
            }
        });
        p.until("it comes near", new Callable<Boolean>() { // the player stands still
            public Boolean call() throws Exception {
                // This is a Manhattan distance, and 40 * 256 means 40 px.
                return Math.abs(t[sentry + 3] - p.player(3)) + Math.abs(t[sentry + 4] - p.player(4)) < 40 * 256;
            }
        });
        p.tap(Phone.FIRE); // jump, locking on it
        p.tap(Phone.FIRE); // the stomp
        p.until("its death", 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return t[sentry + 21] == 0;
            }
        });
    }

    /** The chaser (27) and the flyer (40) notice the player and act (stage 15). */
    @Test
    public void theChaserAndTheFlyerNoticeThePlayer() throws Exception {
        final Phone p = Phone.atStage(15);
        final int chaser = p.entity(27), flyer = p.entity(40);
        final int[] t = (int[]) p.get("entityTable");
        p.column(12 * 12 + 6);
        p.hold(Phone.UP, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return t[chaser + 1] > 0 && t[flyer + 1] > 0;
            }
        });
    }

    /** The star gives invincibility, the heart container a heart stored in the record (stage 3). */
    @Test
    public void starAndHeartContainerAreTakenAndStored() throws Exception {
        Phone p = Phone.atStage(3);
        p.column(6 * 12 + 6); // star (6,11)
        // Bit 8192 of slot 21 is set while the star is held.
        assertTrue((p.player(21) & 8192) != 0);
        assertTrue(p.i("invulnerabilityTimer") > 100);
        p.row(12 * 12 + 6);
        p.column(7 * 12 + 6); // container (7,12)
        assertEquals(6, p.player(2));
        // Index 2 is the third heart.
        assertEquals(2, ((byte[]) p.get("lifeBarFill"))[2]); // the new heart shows full
        assertEquals(1, p.record()[7] & 1); // stage 3's triple
    }

    /** alignToPath: the launcher captures, aims at waypoint 0, turns with left, fires (stage 10). */
    @Test
    public void theLauncherCapturesAimsAndFires() throws Exception {
        final Phone p = Phone.atStage(10);
        final int launcher = p.entity(25);
        int[] t = (int[]) p.get("entityTable");
        // 1536 is half a cell, 6 px, so this is the centre of column 7.
        assertTrue(t[launcher + 3] < 7 * CELL + 1536); // placed left of its node's centre
        p.hold(Phone.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return p.i("attachedLauncher") == launcher;
            }
        });
        assertEquals(7 * CELL + 1536, t[launcher + 3]); // on its path node (7,11)
        assertEquals(11 * CELL + 1536, t[launcher + 4]);
        // Slots 8 and 9 hold the launcher's target point.
        assertEquals(12 * CELL + 1536, t[launcher + 8]); // aimed at waypoint 0 (12,5)
        assertEquals(5 * CELL + 1536, t[launcher + 9]);
        aimed(p, launcher);
        p.tap(Phone.LEFT);
        assertEquals(1, p.i("selectedWaypoint"));
        assertEquals(17 * CELL + 1536, ((int[]) p.get("entityTable"))[launcher + 9]);
        aimed(p, launcher);
        p.tap(Phone.FIRE);
        p.until("landing", state(p, 0));
        // The player lands exactly on the centre of the waypoint's cell.
        assertEquals(12 * CELL + 1536, p.player(3));
        assertEquals(17 * CELL + 1536, p.player(4));
        // The form pads: ice at (9,15), vapour at (5,15)
        p.row(15 * 12 + 6);
        p.column(9 * 12 + 6);
        assertEquals(0, p.player(31));
        p.column(5 * 12 + 6);
        assertEquals(2, p.player(31));
    }

    /** handleOutOfMap: landing on the wall that reaches the map's bottom sinks the player out; it respawns. */
    @Test
    public void fallingOffTheMapRespawnsAtTheLastSafeSpot() throws Exception {
        final Phone p = Phone.atStage(10);
        final int launcher = p.entity(25);
        p.hold(Phone.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return p.i("attachedLauncher") == launcher;
            }
        });
        int safeX = p.i("respawnX"), safeY = p.i("respawnY");
        aimed(p, launcher);
        p.tap(Phone.RIGHT); // waypoint 2: the wall at (3,22)
        assertEquals(2, p.i("selectedWaypoint"));
        aimed(p, launcher);
        p.tap(Phone.FIRE);
        p.until("the fall", state(p, 11));
        assertTrue(p.player(4) >= 24 * CELL); // below the map
        p.until("respawn", state(p, 0));
        assertEquals(safeX, p.player(3));
        assertEquals(safeY, p.player(4));
        assertEquals(4, p.player(2));
    }

    /** The colour of a placeholder image (each is one flat colour). */
    static int colour(String png) throws Exception {
        // Because the image is one flat colour, pixel (0,0) is enough.
        return javax.imageio.ImageIO.read(new java.io.File("src/main/resources/" + png)).getRGB(0, 0) & 0xFFFFFF;
    }

    /** Thermometer, the '*'/'#' hints, hearts, counters and bottom bar (stage 2), the boss bar (stage 5). */
    @Test
    public void theHudShowsWhatIsAllowedAndCounted() throws Exception {
        Phone p = Phone.atStage(2);
        p.frames(2);
        assertEquals(colour("thermometer.png"), p.pixel(70, 12));
        assertEquals(colour("button-star.png"), p.pixel(3, 5)); // water: '*' allowed
        assertEquals(colour("button-hash.png"), p.pixel(66, 5)); // and '#'
        assertEquals(colour("lifebar.png"), p.pixel(160, 2)); // two hearts at the right
        assertEquals(colour("counter-gem.png"), p.pixel(75, 190));
        assertEquals(colour("counter-eau.png"), p.pixel(140, 190));
        assertEquals(colour("pause.png"), p.pixel(50, 200));
        p.tap(Phone.STAR);
        assertEquals(0, p.player(31));
        // p is reassigned below, so the anonymous class reads this final copy of it.
        final Phone q = p;
        p.until("the '*' hint gone", 3000, new Callable<Boolean>() { // ice: no colder form
            public Boolean call() throws Exception {
                return q.pixel(3, 5) != 0xFFFFFF;
            }
        });
        p = Phone.atStage(5);
        p.frames(2);
        // This reads the second game's screen.
        assertEquals(0xFF3333, p.pixel(40, 191)); // the boss's full energy bar (its top row; the bottom bar covers the rest)
    }

    /** A pusher shoves the player back, the bumper throws it back (stage 4). */
    @Test
    public void aPusherAndTheBumperMoveThePlayer() throws Exception {
        final Phone p = Phone.atStage(4);
        p.row(8 * 12 + 6);
        p.hold(Phone.RIGHT, new Callable<Boolean>() { // onto the -x pusher at (6,8)
            public Boolean call() throws Exception {
                return p.player(3) > 6 * CELL;
            }
        });
        p.until("the push", 3000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Slot 13 goes negative when the push drives the player toward -x.
                return p.player(13) < 0;
            }
        });
        p.row(11 * 12 + 6);
        p.hold(Phone.RIGHT, new Callable<Boolean>() { // into the bumper at (10,11)
            public Boolean call() throws Exception {
                return p.player(13) < 0;
            }
        });
        // The bumper throws the player back before it passes the bumper cell's centre.
        assertTrue(p.player(3) < 10 * CELL + 1536); // still left of its centre
    }

    /** A slope hops the player that walks onto it and pulls it downhill (stage 4, attribute 5 at (4-5, 15-16)). */
    @Test
    public void slopesHopAndPull() throws Exception {
        final Phone p = Phone.atStage(4);
        p.column(4 * 12 + 6);
        p.row(13 * 12 + 6);
        p.hold(Phone.DOWN, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Slot 5 is the height above the ground.
                return p.player(5) > 0; // off the ground: the hop
            }
        });
        assertEquals(15, p.player(4) / CELL);
        p.until("landing", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return p.player(5) == 0;
            }
        });
        p.row(18 * 12 + 6);
        p.tapUntil(Phone.UP, 20, new Callable<Boolean>() { // back onto the slope from below: no hop
            public Boolean call() throws Exception {
                return p.player(4) / CELL == 16;
            }
        });
        assertEquals(0, p.player(5));
        p.until("the pull off the slope", new Callable<Boolean>() { // no key held
            public Boolean call() throws Exception {
                return p.player(4) / CELL == 17;
            }
        });
    }

    /** Raised ground (17) and the step block (13) are walls from the floor; the block's top edge drops the player over it (stage 6). */
    @Test
    public void raisedGroundAndTheStepBlockAreEnteredOnlyFromAbove() throws Exception {
        final Phone p = Phone.atStage(6);
        p.column(11 * 12 + 6);
        p.row(12 * 12 + 6);
        p.press(Phone.DOWN); // into the raised ground (10-13, 14-16)
        p.frames(12);
        p.release(Phone.DOWN);
        assertEquals(13, p.player(4) / CELL);
        p.row(12 * 12 + 6);
        p.column(7 * 12 + 6);
        p.hold(Phone.DOWN, state(p, 2)); // over the top edge of the block (6-8, 14-16): dropped over it, in the air
        // 8192 is 32 px of height above the ground.
        assertTrue(p.player(4) / CELL >= 17 && p.player(5) > 8192);
        p.until("landing", state(p, 0));
        p.row(18 * 12 + 6);
        p.press(Phone.UP); // its bottom face is a wall
        p.frames(16);
        p.release(Phone.UP);
        assertEquals(17, p.player(4) / CELL);
    }

    /** Steps toward the entity at o; with a form given, slams ('0') in it when near, until done. */
    static void hunt(Phone p, int o, int form, Callable<Boolean> done) throws Exception {
        int[] t = (int[]) p.get("entityTable");
        for (int i = 0; i < 200 && !done.call(); i++) {
            int dx = t[o + 3] - p.player(3), dy = t[o + 4] - p.player(4);
            // Within 40 px, if a form is given, the player switches to it with up to two '*' taps
            // and then slams.
            if (form >= 0 && Math.abs(dx) + Math.abs(dy) < 40 * 256) {
                p.tapUntil(Phone.STAR, 2, form(p, form));
                p.tap('0');
                p.frames(6);
            } else {
                // Vertical distance beyond one cell is closed first, then horizontal.
                p.tap(dy > 12 * 256 ? Phone.DOWN : dy < -12 * 256 ? Phone.UP : dx > 0 ? Phone.RIGHT : Phone.LEFT);
            }
        }
    }

    static Callable<Boolean> form(final Phone p, final int form) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return p.player(31) == form;
            }
        };
    }

    static Callable<Boolean> enemy(final Phone p, final int o, final int slot, final int value) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((int[]) p.get("entityTable"))[o + slot] == value;
            }
        };
    }

    /** The form decides a hit: a water slam makes the hopper (21) dizzy, an ice slam hurts it; with the star's touch it dies (stage 3). */
    @Test
    public void theFormDecidesHowAHitHurtsTheHopper() throws Exception {
        final Phone p = Phone.atStage(3);
        final int hopper = p.entity(21);
        int[] t = (int[]) p.get("entityTable");
        hunt(p, hopper, -1, enemy(p, hopper, 1, 3)); // close by, it sidesteps across its heading (slot 10)
        int across = 0;
        for (int i = 0; i < 6; i++, p.frames(1)) {
            // Headings of 0-255 become radians: 256 units make 2π.
            double a = t[hopper + 10] * Math.PI / 128;
            if (t[hopper + 1] == 3 && t[hopper + 15] > 0
                    && Math.abs(t[hopper + 13] * Math.cos(a) - t[hopper + 14] * Math.sin(a)) < t[hopper + 15] / 16) {
                across++;
            }
        }
        assertTrue(across > 0);
        hunt(p, hopper, 1, enemy(p, hopper, 1, 13));
        assertEquals(255, t[hopper + 2]); // dizzy, unhurt
        hunt(p, hopper, 0, enemy(p, hopper, 1, 9));
        // Energy 255 >>> 2 = 63.
        assertEquals(63, t[hopper + 2]); // hurt: energy >>> 2
        p.row(11 * 12 + 6);
        p.column(6 * 12 + 6); // the star
        hunt(p, hopper, -1, enemy(p, hopper, 21, 0));
    }

    /** The charger (41) notices the player and, hit by the star's touch, dies (stage 16: gem (6,11), star (7,11)). */
    @Test
    public void theChargerNoticesAndDies() throws Exception {
        final Phone p = Phone.atStage(16);
        final int charger = p.entity(41);
        p.column(7 * 12 + 6);
        assertTrue((p.player(21) & 8192) != 0);
        hunt(p, charger, -1, enemy(p, charger, 21, 0));
    }

    /** Obstacles knock the player back; block 42 stops all but vapour, 29 breaks under vapour, 43 under an ice charge (stage 8). */
    @Test
    public void obstaclesAndBlocks() throws Exception {
        final Phone p = Phone.atStage(8);
        p.row(12 * 12 + 6);
        // The columns tried are 6, 8, 10 and 12.
        for (int c = 6; c <= 12; c += 2) { // 15, 16, 34, 44 at row 14
            p.column(c * 12 + 6);
            p.hold(Phone.DOWN, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // Slot 14 goes negative when the obstacle throws the player back up.
                    return p.player(14) < 0;
                }
            });
            assertTrue(p.player(4) < 14 * CELL + 1536);
            p.row(12 * 12 + 6);
        }
        final int[] t = (int[]) p.get("entityTable");
        final int b29 = p.entity(29), b42 = p.entity(42), b43 = p.entity(43);
        p.column(11 * 12 + 6);
        p.press(Phone.UP);
        p.frames(12);
        p.release(Phone.UP);
        assertTrue(p.player(4) > 8 * CELL + 1536); // stopped below 42 (11,8)
        p.tapUntil(Phone.POUND, 2, form(p, 2));
        p.hold(Phone.UP, new Callable<Boolean>() { // vapour passes
            public Boolean call() throws Exception {
                return p.player(4) < 7 * CELL;
            }
        });
        p.column(8 * 12 + 6);
        p.tapUntil(Phone.POUND, 2, form(p, 2));
        p.hold(Phone.DOWN, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // A block counts as broken once both bits 64 and 128 of slot 21 are clear.
                return (t[b29 + 21] & 192) == 0; // broken
            }
        });
        assertTrue((t[b43 + 21] & 192) != 0);
        p.row(10 * 12 + 6);
        p.column(14 * 12 + 6);
        p.tapUntil(Phone.STAR, 2, form(p, 0));
        p.tap(Phone.FIRE); // the ice charge, steered up into 43 (14,8)
        assertEquals(4, p.player(1));
        p.hold(Phone.UP, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (t[b43 + 21] & 192) == 0;
            }
        });
        assertTrue((t[b42 + 21] & 192) != 0);
    }
}
