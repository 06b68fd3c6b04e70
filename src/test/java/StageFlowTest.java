import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The stage flow: triggers, hub, signs and pages, bosses, stage clear, ending. */
public class StageFlowTest {
    /** A save that reached the stage, with five heart containers taken (7 hearts) for the boss fights. */
    static byte[] hearts(int highest) {
        byte[] r = Phone.save(highest);
        // The loop sets bytes 4, 7, 10, 13 and 16, five heart containers; with the two hearts of a
        // fresh start that makes 7, or 14 in player(2)'s half-heart units.
        for (int i = 4; i < 19; i += 3) {
            r[i] = 1;
        }
        return r;
    }

    static Callable<Boolean> is(final Phone p, final String field, final int value) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return p.i(field) == value;
            }
        };
    }

    static Callable<Boolean> page(final Phone p) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return p.i("currentPage") != 0;
            }
        };
    }

    /** Ice slide charges at the boss until its energy is gone; returns the energies seen. */
    static String fight(Phone p) throws Exception {
        // Boss fields sit at fixed offsets from bossOffset in entityTable: +2 energy, +3 x and +4
        // y, with x and y in the same units as player(3) and player(4).
        int boss = p.i("bossOffset");
        String seen = "";
        // 120 rounds bound the fight, so a boss that never dies fails with its energy trace
        // instead of hanging.
        for (int round = 0; round < 120; round++) {
            int[] t = (int[]) p.get("entityTable");
            seen += t[boss + 2] + " ";
            if (t[boss + 2] <= 0) {
                return seen;
            }
            // STAR is tapped until the temperature is 15000 or less before each charge.
            while (p.i("temperature") > 15000) {
                p.tap(Phone.STAR);
            }
            int dx = t[boss + 3] - p.player(3), dy = t[boss + 4] - p.player(4);
            // The key follows the axis with the larger distance, so each charge heads toward the
            // boss.
            int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP);
            p.press(key);
            p.frames(2);
            p.tap(Phone.FIRE);
            p.frames(12);
            p.release(key);
            p.frames(6);
        }
        throw new AssertionError("the boss did not die: " + seen);
    }

    /** Trigger type 1 on stage 11 moves the player to layer 1 cell (3,11); type 2 brings it back to layer 0 cell (12,3). */
    @Test
    public void triggersTeleportBetweenLayersAndTheCameraFollows() throws Exception {
        final Phone p = Phone.atStage(11);
        p.walk(Phone.RIGHT, "currentLayer", 1);
        // Positions are 8-bit fixed point in 12-pixel cells, so cell (3,11) is (36,132) pixels.
        assertEquals(36, p.player(3) >> 8);
        assertEquals(132, p.player(4) >> 8);
        p.until("the shutter opens", is(p, "shutterStep", 0));
        p.press(Phone.RIGHT);
        p.until("the map scrolls", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return p.i("drawnTileCol") > 0;
            }
        });
        assertTrue(p.i("cameraX") > 0);
        p.until("back on layer 0", is(p, "currentLayer", 0));
        p.release(Phone.RIGHT);
        // Cell (12,3) is (144,36) pixels.
        assertEquals(144, p.player(3) >> 8);
        assertEquals(36, p.player(4) >> 8);
    }

    /** Slide charges bring the stage 5 boss's bar down; its death clears the stage and stores stage 6 as reached. */
    @Test
    public void theBossFightsAndItsDeathClearsTheStage() throws Exception {
        final Phone p = Phone.atStage(5, hearts(5));
        assertEquals(10, p.i("bossMaxEnergy"));
        String bar = fight(p);
        // The trace must start at the full 10 and end at 0.
        assertTrue(bar, bar.startsWith("10 ") && bar.endsWith(" 0 "));
        p.until("the clear panel", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return p.b("stageCleared");
            }
        });
        byte[] r = p.record();
        // Byte 2 holds the highest stage reached, now 6.
        assertEquals(6, r[2]);
        // The full-health bit is set only when the boss dies with all hearts.
        assertEquals(p.player(2) == 14, 0 != (r[3] & 1));
        p.tap(Phone.FIRE);
        p.until("stage 6", is(p, "currentStage", 6));
    }

    /** The exit on stage 2 ends it; the record keeps the best gems and water and the highest stage; OK loads stage 3. */
    @Test
    public void theExitEndsTheStageAndTheRecordKeepsTheBest() throws Exception {
        byte[] save = Phone.save(17);
        save[6] = 5; // best water of stage 2
        final Phone p = Phone.atStage(2, save);
        p.hold(Phone.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return p.b("goalReached");
            }
        });
        p.until("the clear panel", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return p.b("stageCleared");
            }
        });
        p.frames(2); // stageCleared is set just before the record is written and saved
        byte[] r = p.record();
        assertEquals(17, r[2]); // the highest stays
        assertTrue(p.i("gemCount") > 0);
        assertEquals(p.i("gemCount"), r[5]); // best gems: the new count beats the stored 0
        assertEquals(Math.max(5, p.i("waterDropCount")), r[6]);
        p.tap(Phone.FIRE);
        p.until("stage 3", is(p, "currentStage", 3));
    }

    /**
     * Stage 17 and the ending: with the star's shield every touch hurts the boss; its death sends the
     * player to the escape layer at (15,46); that exit opens the ending, pages 27 and 28, then the
     * picture (text 26), its markers only for a complete record, and OK goes back to the hub.
     */
    @Test
    public void theLastBossTheEscapeAndTheEnding() throws Exception {
        byte[] save = hearts(17);
        // 7 sets bits 0 to 2 of byte 3; perfectEnding needs 15, all four bits.
        save[3] = 7; // the first three bosses beaten with full health
        // i runs 4, 7, ..., 37, giving twelve triples 100 gems and 8 water.
        for (int i = 4; i < 40; i += 3) {
            save[i + 1] = 100;
            save[i + 2] = 8;
        }
        final Phone p = Phone.atStage(17, save);
        assertEquals(20, p.i("bossMaxEnergy"));
        // Walking right ends once bit 8192 of player(21) is set; from then on a touch hurts the
        // boss.
        p.hold(Phone.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return 0 != (p.player(21) & 8192);
            }
        });
        int boss = p.i("bossOffset");
        // One-frame steps toward the boss, at most 300, stop as soon as its energy reaches 0.
        for (int n = 0; n < 300 && ((int[]) p.get("entityTable"))[boss + 2] > 0; n++) {
            int[] t = (int[]) p.get("entityTable");
            int dx = t[boss + 3] - p.player(3), dy = t[boss + 4] - p.player(4);
            int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP);
            p.press(key);
            p.frames(1);
            p.release(key);
        }
        assertEquals(0, ((int[]) p.get("entityTable"))[boss + 2]);
        // The longer 30000 limit gives the death sequence time to move the player.
        p.until("the escape layer", 30000, is(p, "currentLayer", 1));
        // Cell (15,46) times 12 pixels per cell.
        assertEquals(15 * 12, p.player(3) >> 8);
        assertEquals(46 * 12, p.player(4) >> 8);
        p.hold(Phone.UP, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return p.b("stageCleared");
            }
        });
        byte[] r = p.record();
        p.tap(Phone.FIRE);
        p.until("page 27", is(p, "currentState", 7));
        assertEquals(27, p.i("currentPage"));
        p.tap(Phone.FIRE);
        assertEquals(28, p.i("currentPage"));
        p.tap(Phone.FIRE);
        assertEquals(0, p.i("currentPage"));
        // The markers beside text 26 are painted only with perfectEnding: all four boss bits and every stage's 100 gems and 8 water.
        assertEquals(15 == r[3], p.b("perfectEnding"));
        p.tap(Phone.FIRE);
        p.until("the hub", is(p, "currentStage", 1));
    }

    /** On a fresh record the gate loads stage 2; later it leads to the doors, one for each stage reached. */
    @Test
    public void theGateAndTheDoors() throws Exception {
        // Record 1 is fresh, so the gate loads stage 2 instead of leading to the doors.
        final Phone p = Phone.start("target/game.jad", Phone.save(1));
        p.state(3, 30000);
        p.tap(Phone.FIRE);
        p.state(4, 30000);
        p.tap(Phone.FIRE);
        p.state(6, 30000);
        p.tap(Phone.FIRE);
        p.tap(Phone.FIRE);
        p.hold(Phone.UP, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return p.i("currentStage") == 2;
            }
        });
        final Phone q = Phone.atStage(5, Phone.save(5));
        assertEquals(5, q.i("currentStage"));
        q.tap(Phone.LEFT_SOFT);
        for (int i = 0; i < 4; i++) {
            q.tap(Phone.DOWN);
        }
        q.tap(Phone.FIRE);
        q.tap(Phone.FIRE);
        q.until("the hub", is(q, "currentStage", 1));
        q.state(6, 30000);
        q.tap(Phone.FIRE);
        q.tap(Phone.FIRE);
        q.walk(Phone.UP, "currentLayer", 1);
        int[] t = (int[]) q.get("entityTable");
        String doors = "";
        // Entities take 33 ints each; type 12 with door index ((x >> 8) + 24) / 66 above 1, which
        // means x of 108 pixels or more, is a stage door, and a nonzero +21 marks it open.
        for (int e = 0; e < t.length; e += 33) {
            if (t[e] == 12 && 1 < ((t[e + 3] >> 8) + 24) / 66) {
                doors += 0 != t[e + 21] ? "+" : "-";
            }
        }
        // Sixteen doors: those for stages 2 to 5, reached in record 5, are open and the other
        // twelve closed.
        assertEquals("++++------------", doors);
        // 66 * 3 - 24 = 174, which the formula above maps to door 3: (174 + 24) / 66 = 3.
        q.column(66 * 3 - 24);
        q.walk(Phone.UP, "currentPage", 90);
        q.tap(Phone.CLEAR);
        assertEquals(0, q.i("currentPage"));
    }

    /** The language, info, help and sound signs, prompt 82 and page 83, and the exit prompt, in the hub. */
    @Test
    public void theHubSignsAndPrompts() throws Exception {
        final Phone p = Phone.atStage(1, hearts(17));
        // Sign columns, the page each opens, and the page DOWN moves to; the sound sign's 125 does
        // not move.
        int[] signs = {498, 186, 318, 414};
        int[] opens = {6, 14, 46, 125};
        int[] moved = {7, 15, 47, 125};
        for (int s = 0; s < 4; s++) {
            p.column(signs[s]);
            p.hold(Phone.UP, page(p));
            assertEquals(opens[s], p.i("currentPage"));
            if (s == 1) {
                assertEquals("Version 1.0.0", p.get("g_szVersion"));
            }
            if (s == 3) {
                // LEFT steps music -> effects -> off -> music
                String modes = "";
                for (int k = 0; k < 3; k++) {
                    p.tap(Phone.LEFT);
                    modes += (p.b("soundEffectsOn") ? "e" : "") + (p.b("musicOn") ? "m" : "") + " ";
                }
                assertEquals("e  m ", modes);
            }
            p.tap(Phone.DOWN);
            assertEquals(moved[s], p.i("currentPage"));
            p.tap(Phone.FIRE);
            assertEquals(0, p.i("currentPage"));
            // Walking down past y 790 leaves the sign before the next column is set.
            p.hold(Phone.DOWN, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return p.player(4) >> 8 > 790;
                }
            });
        }
        // The low bits of byte 1 hold language + 1, so language 1 gives 0x02, with the effects bit
        // clear.
        assertEquals(0x02, p.record()[1]); // language 1 (+1), effects off
        assertEquals(1, p.i("currentLanguage"));
        p.column(500);
        p.hold(Phone.DOWN, page(p));
        assertEquals(82, p.i("currentPage"));
        p.tap(Phone.FIRE);
        assertEquals(83, p.i("currentPage"));
        byte[] r = p.record();
        // Once page 83 shows, the highest stage and stage 2's heart byte are cleared, while the
        // settings byte is kept.
        assertEquals(0, r[2]);
        assertEquals(0, r[4]);
        assertEquals(0x02, r[1]);
        p.tap(Phone.FIRE);
        // The restart leaves 2 hearts, which is 4 in half-hearts.
        p.until("the restart", is(p, "maxHearts", 2));
        assertEquals(4, p.player(2));
        p.column(360);
        p.hold(Phone.DOWN, page(p));
        assertEquals(32, p.i("currentPage"));
        // FIRE stays held; the test passes once the program ends within 5000.
        p.press(Phone.FIRE);
        p.until("the exit", 5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return p.ended();
            }
        });
    }
}
