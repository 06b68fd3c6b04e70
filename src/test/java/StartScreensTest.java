/*
 * Starts the game and steps it through its first screens, waiting on currentState numbers: 1 for
 * the logo, 2 for the language menu, 3 for the sound choice, 4 for the title, 5 for loading and 6
 * for the stage. Most tests start from a fresh record; launch restarts on the record the first run
 * stored, and Phone.save seeds one with progress. Tests that set the default Locale restore it in
 * a finally block so later tests see the original.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The start screens: guard, logo, language, sound, title, loading, first-play intro. */
public class StartScreensTest {
    @Test
    public void keyMashingBlocksInputUntilNoKeyIsHeldFor15Frames() throws Exception {
        // On a first run, before any language is loaded
        final Phone p = Phone.start();
        p.state(2, 30000);
        p.frames(2);
        // Up and down in turn, one frame each: the seventh change trips the guard
        for (int n = 0; n < 10 && !p.b("keyMashBlocked"); n++) {
            p.release(n % 2 == 0 ? Phone.DOWN : Phone.UP);
            p.press(n % 2 == 0 ? Phone.UP : Phone.DOWN);
            final int at = p.i("animFrame");
            p.until("a frame", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // keyMashBlocked also ends the wait, because animFrame stops advancing while
                    // blocked, as asserted below.
                    return p.i("animFrame") != at || p.b("keyMashBlocked");
                }
            });
        }
        assertTrue(p.b("waitTextVisible"));
        assertEquals("Please wait", p.get("waitText"));
        p.release(Phone.UP);
        p.release(Phone.DOWN);
        // A key pressed while blocked does nothing and restarts the 15 quiet frames
        int frame = p.i("animFrame");
        int cursor = p.i("menuCursor");
        p.press(Phone.DOWN);
        // The key is held for real time rather than counted frames, since no frames are counted
        // while blocked.
        Thread.sleep(300);
        p.release(Phone.DOWN);
        assertTrue(p.b("keyMashBlocked"));
        assertEquals(frame, p.i("animFrame"));
        p.until("the guard ends", 30000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !p.b("keyMashBlocked");
            }
        });
        assertFalse(p.b("waitTextVisible"));
        // An unchanged cursor shows the DOWN pressed while blocked was dropped; the next DOWN
        // moves it again, wrapping over six entries.
        assertEquals(cursor, p.i("menuCursor"));
        p.tap(Phone.DOWN);
        assertEquals((cursor + 1) % 6, p.i("menuCursor"));
    }

    @Test
    public void logoLoadsAtFrame24AndTheLocalePreselectsTheLanguage() throws Exception {
        Locale locale = Locale.getDefault();
        // A German default locale should preselect entry 3 of the language menu.
        Locale.setDefault(Locale.GERMANY);
        try {
            Phone p = Phone.start();
            p.state(1, 30000);
            p.until("frame 23", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // Still being in state 1 at frame 23 shows the logo does not move on before
                    // frame 24.
                    return p.i("animFrame") >= 23;
                }
            });
            assertEquals(1, p.i("currentState"));
            p.state(2, 30000);
            p.frames(1);
            assertEquals(3, p.i("menuCursor"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void languageChoiceLoadsItsTextAndStoresIt() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);
        try {
            Phone p = Phone.start();
            p.state(2, 30000);
            p.frames(1);
            // An English default preselects entry 0; two DOWNs give 2, then three UPs give 1, 0
            // and wrap to 5.
            assertEquals(0, p.i("menuCursor"));
            p.tap(Phone.DOWN);
            p.tap(Phone.DOWN);
            assertEquals(2, p.i("menuCursor"));
            p.tap(Phone.UP);
            p.tap(Phone.UP);
            p.tap(Phone.UP);
            assertEquals(5, p.i("menuCursor"));
            p.tap(Phone.FIRE);
            p.state(3, 30000);
            assertEquals(5, p.i("currentLanguage"));
            assertEquals("Por favor espere", p.get("waitText"));
            // The low three bits of byte 1 hold the language plus one, so language 5 is stored as
            // 6.
            assertEquals(6, p.record()[1] & 7);
            // A second start loads the stored language and skips the language screen
            p.launch();
            p.state(3, 30000);
            assertEquals(5, p.i("currentLanguage"));
            assertEquals("Por favor espere", p.get("waitText"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void soundChoiceGoesBackOnlyOnAFirstRunAndSwitchesMusic() throws Exception {
        Phone p = Phone.start();
        p.state(2, 30000);
        p.tap(Phone.FIRE);
        p.state(3, 30000);
        p.tap(Phone.DOWN);
        assertEquals(1, p.i("menuCursor"));
        // On a first run RIGHT_SOFT goes back to the language menu, and the sound cursor is back
        // at 0 on return.
        p.tap(Phone.RIGHT_SOFT);
        p.state(2, 30000);
        p.tap(Phone.FIRE);
        p.state(3, 30000);
        assertEquals(0, p.i("menuCursor"));
        musicOn(p);
        assertTrue(p.b("musicWanted"));
        assertTrue(p.b("musicOn"));

        // A second start with the stored language skips the language screen; back does nothing
        p.launch();
        p.state(3, 30000);
        assertEquals(0, p.i("currentLanguage"));
        // With a stored language RIGHT_SOFT leaves state 3 in place; DOWN then selects off, so
        // FIRE turns music off.
        p.tap(Phone.RIGHT_SOFT);
        p.tap(Phone.DOWN);
        assertEquals(3, p.i("currentState"));
        p.tap(Phone.FIRE);
        p.state(4, 30000);
        assertFalse(p.b("musicWanted"));
        assertFalse(p.b("musicOn"));
    }

    @Test
    public void freshRecordRunsTitleLoadingAndIntroIntoStageZero() throws Exception {
        final Phone p = Phone.start();
        p.state(2, 30000);
        p.tap(Phone.FIRE);
        p.state(3, 30000);
        musicOn(p);
        // The title ends by itself after 72 frames
        p.until("frame 70", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return p.i("animFrame") >= 70;
            }
        });
        assertEquals(4, p.i("currentState"));
        p.state(5, 30000);
        assertEquals(0, p.i("stageToLoad"));
        // Loading: twelve steps while the ten-slot strip fills
        p.state(6, 30000);
        assertTrue(p.i("loadingStep") >= 12);
        // By the time the stage runs, at least twelve loading steps have passed and all ten strip
        // slots are filled.
        assertEquals(10, p.i("loadingSlotsFilled"));
        assertEquals(0, p.i("currentStage"));
        // A fresh record loads stage 0 and stores 0 as the stage reached.
        assertEquals(0, p.record()[2]);
        assertTrue(p.b("musicOn"));
        // Intro: the camera pans toward the player; a key ends the pan, the next starts play
        int y = p.i("panY");
        p.frames(2);
        // The pan moves within two frames; the first FIRE snaps panY to panTargetY, the second
        // finishes the intro and opens page 109.
        assertTrue(p.i("panY") != y);
        assertFalse(p.b("introDone"));
        p.tap(Phone.FIRE);
        assertEquals(p.i("panTargetY"), p.i("panY"));
        assertFalse(p.b("introDone"));
        p.tap(Phone.FIRE);
        assertTrue(p.b("introDone"));
        assertEquals(109, p.i("currentPage"));
    }

    @Test
    public void titleKeyLoadsTheHubWhenTheRecordHoldsProgress() throws Exception {
        Phone p = Phone.start("target/game.jad", Phone.save(3));
        p.state(3, 30000);
        musicOn(p);
        p.frames(5);
        p.tap(Phone.FIRE);
        assertEquals(5, p.i("currentState"));
        // With progress in the record, FIRE on the title loads stage 1, the hub, instead of the
        // intro's stage 0.
        assertEquals(1, p.i("stageToLoad"));
        p.state(6, 30000);
        assertEquals(1, p.i("currentStage"));
    }

    /** Confirms "on" on the sound screen; the title's music may hold its first frame a while. */
    private static void musicOn(Phone p) throws Exception {
        // FIRE stays pressed until the title appears, so a slow first music frame cannot make the
        // press be missed.
        p.press(Phone.FIRE);
        p.state(4, 30000);
        p.release(Phone.FIRE);
    }
}
