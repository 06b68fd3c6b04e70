/*
 * Drives the full game's pause menu, its sub-menus, exit and interruption handling through Phone,
 * which reads the canvas' fields by reflection. pause opens the menu with the left soft key, and
 * menu waits for it to stand open with shutterStep 4. choose taps DOWN until menuCursor reaches an
 * entry and confirms it; DemoTest reuses both. As the tests use them, entries 1 to 5 open
 * pauseSubMenu 3, 1, 2, 4 and 5, where the right soft key leads back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The pause menu, exiting, interruptions and music, in the full game. */
public class PauseTest {
    Phone p;

    /** Ends a game the test left running, so that its frame loop and music do not slow the next. */
    @After
    public void end() {
        if (p != null && !p.ended()) {
            p.midlet.notifyDestroyed();
        }
    }

    /** Opens the pause menu with the left soft key and waits until the shutter stands half closed. */
    static void pause(Phone p) throws Exception {
        p.tap(Phone.LEFT_SOFT);
        menu(p);
    }

    /**
     * Waits only, pressing nothing: once the canvas is shown again, the game has reopened the menu
     * itself.
     */
    static void menu(Phone p) throws Exception {
        p.until("the pause menu", () -> p.b("pauseMenuOpen") && p.i("shutterStep") == 4);
    }

    /** Moves the cursor of the main list down to an entry and confirms it. */
    static void choose(Phone p, int entry) throws Exception {
        // At most six taps, enough for the cursor to wrap once through the six entries; FIRE
        // follows even if the entry was never reached.
        p.tapUntil(Phone.DOWN, 6, () -> p.i("menuCursor") == entry);
        p.tap(Phone.FIRE);
    }

    static Player music(Phone p) throws Exception {
        return ((Player[]) p.get("g_aPlayers"))[18];
    }

    @Test
    public void leftSoftKeyPausesUpDownMoveAndResumeGoesOnFromWhereItStopped() throws Exception {
        p = Phone.atStage(1);
        int x = p.player(3), y = p.player(4);
        pause(p);
        int frame = p.i("pausedAnimFrame");
        assertTrue(music(p).getState() != Player.STARTED);
        assertEquals(0, p.i("menuCursor"));
        p.tap(Phone.UP);
        // UP from entry 0 wraps to 5, and the two DOWNs below then go 5, 0, 1.
        assertEquals(5, p.i("menuCursor"));
        p.tap(Phone.DOWN);
        p.tap(Phone.DOWN);
        assertEquals(1, p.i("menuCursor"));
        // While paused, the arrow keys only move the cursor, so the player's x stays put.
        p.tap(Phone.RIGHT);
        assertEquals(x, p.player(3));
        p.tap(Phone.UP);
        p.tap(Phone.FIRE);
        assertFalse(p.b("pauseMenuOpen"));
        assertEquals(x, p.player(3));
        assertEquals(y, p.player(4));
        // Six taps above each waited six frames on animFrame, 36 in all, yet the difference stays
        // under 10, so resume returns the counter to near pausedAnimFrame.
        assertTrue(p.i("animFrame") - frame < 10);
        p.until("the shutter opens", () -> p.i("shutterStep") == 0);
        assertEquals(Player.STARTED, music(p).getState());
        // 12 * 256 = 3072 is one 12 px cell in the player's 1/256 px units.
        p.hold(Phone.RIGHT, () -> p.player(3) > x + 12 * 256);
    }

    @Test
    public void restartAsksFirstThenRespawnsWithTheHeartsOfTheRecord() throws Exception {
        p = Phone.atStage(2);
        int x = p.player(3);
        // Standing 40 px right of the start makes the respawn's return to x visible.
        p.column((x >> 8) + 40);
        assertEquals(2, p.i("maxHearts"));
        byte[] r = p.record();
        // With save bytes 4 and 7 set, a restart reads its hearts from the record: maxHearts goes
        // from 2 to 4.
        r[4] = 1;
        r[7] = 1;
        p.store(r);
        pause(p);
        choose(p, 1);
        assertEquals(3, p.i("pauseSubMenu"));
        p.tap(Phone.RIGHT_SOFT);
        assertEquals(0, p.i("pauseSubMenu"));
        // The cursor still stands on restart, so the first FIRE asks again and the second
        // confirms.
        p.tap(Phone.FIRE);
        p.tap(Phone.FIRE);
        p.until("the respawn", () -> !p.b("pauseMenuOpen") && !p.b("respawnRequested") && p.i("shutterStep") == 0);
        assertEquals(x, p.player(3));
        assertEquals(4, p.i("maxHearts"));
        assertEquals(0, p.i("waterDropCount"));
        assertEquals(0, p.i("gemCount"));
    }

    @Test
    public void helpPagesTurnAndBackReturnsToTheHelpEntry() throws Exception {
        p = Phone.atStage(1);
        pause(p);
        choose(p, 2);
        assertEquals(1, p.i("pauseSubMenu"));
        assertEquals(0, p.i("menuCursor"));
        p.tap(Phone.UP);
        // Here the cursor turns help pages: UP from page 0 wraps to 28, so there are 29 pages.
        assertEquals(28, p.i("menuCursor"));
        p.tap(Phone.DOWN);
        p.tap(Phone.DOWN);
        assertEquals(1, p.i("menuCursor"));
        p.tap(Phone.RIGHT_SOFT);
        assertEquals(0, p.i("pauseSubMenu"));
        assertEquals(2, p.i("menuCursor"));
    }

    @Test
    public void optionsCycleMusicOffAndEffectsAndChangeTheLanguage() throws Exception {
        p = Phone.atStage(1);
        assertTrue(p.b("musicOn"));
        pause(p);
        choose(p, 3);
        assertEquals(2, p.i("pauseSubMenu"));
        // From music on, FIRE on the first row steps to both off, then effects only, then music
        // only.
        p.tap(Phone.FIRE);
        assertFalse(p.b("musicOn"));
        assertFalse(p.b("soundEffectsOn"));
        assertTrue(music(p).getState() != Player.STARTED);
        p.tap(Phone.FIRE);
        assertTrue(p.b("soundEffectsOn"));
        assertFalse(p.b("musicOn"));
        // MicroEmulator has no audio/amr player: createPlayer gives null, loadSounds stops at
        // slot 0, and playSound(14) is swallowed, so effects stay silent and play goes on.
        assertNull(((Player[]) p.get("g_aPlayers"))[0]);
        p.tap(Phone.FIRE);
        assertTrue(p.b("musicOn"));
        assertFalse(p.b("soundEffectsOn"));
        assertEquals(0, p.i("g_iMusicNo"));
        int language = p.i("currentLanguage");
        // The second row advances the language by one, wrapping after six.
        p.tap(Phone.DOWN);
        p.tap(Phone.FIRE);
        assertEquals((language + 1) % 6, p.i("currentLanguage"));
        p.tap(Phone.RIGHT_SOFT);
        assertEquals(0, p.i("pauseSubMenu"));
        assertEquals(3, p.i("menuCursor"));
    }

    @Test
    public void quitToHubAsksFirstThenLoadsTheHub() throws Exception {
        p = Phone.atStage(2);
        pause(p);
        choose(p, 4);
        assertEquals(4, p.i("pauseSubMenu"));
        p.tap(Phone.RIGHT_SOFT);
        assertEquals(0, p.i("pauseSubMenu"));
        p.tap(Phone.FIRE);
        p.tap(Phone.FIRE);
        p.until("the hub", () -> p.i("currentStage") == 1 && p.i("currentState") == 6 && p.i("shutterStep") == 0);
    }

    @Test
    public void exitAsksFirstThenStoresTheRecordAndEndsTheMidlet() throws Exception {
        p = Phone.atStage(1);
        pause(p);
        // Changing the language first makes the byte to be stored differ from the save's 1.
        choose(p, 3);
        p.tap(Phone.DOWN);
        p.tap(Phone.FIRE);
        int language = p.i("currentLanguage");
        p.tap(Phone.RIGHT_SOFT);
        choose(p, 5);
        assertEquals(5, p.i("pauseSubMenu"));
        p.tap(Phone.RIGHT_SOFT);
        assertEquals(0, p.i("pauseSubMenu"));
        assertEquals(1, p.record()[1]);
        p.tap(Phone.FIRE);
        p.press(Phone.FIRE);
        p.until("the end", () -> p.ended());
        // The low three bits of byte 1 hold the language plus one, written only once the exit is
        // confirmed.
        assertEquals(language + 1, p.record()[1] & 7);
    }

    @Test
    public void theHubsExitPromptStoresTheRecordOverTheStoreAndEnds() throws Exception {
        p = Phone.atStage(1);
        byte[] r = p.record();
        // 0x12 is stored while the game runs; byte 1 reading 1 afterwards shows the exit wrote the
        // game's own record over it.
        r[1] = 0x12;
        p.store(r);
        p.walk(Phone.DOWN, "currentPage", 32);
        p.press(Phone.FIRE);
        p.until("the end", () -> p.ended());
        assertEquals(1, p.record()[1]);
    }

    @Test
    public void hidingTheCanvasMutesAndPausesShowingItRestartsTheLoopAndResumeRestoresMusic() throws Exception {
        p = Phone.atStage(1);
        Display display = Display.getDisplay(p.midlet);
        assertEquals(Player.STARTED, music(p).getState());
        // Showing another Displayable hides the canvas, which the game treats as an interruption:
        // it opens the pause menu and mutes music.
        display.setCurrent(new Form("call"));
        p.until("hideNotify", () -> p.b("pauseMenuOpen") && p.b("musicMutedByInterrupt"));
        assertFalse(p.b("musicOn"));
        assertTrue(music(p).getState() != Player.STARTED);
        display.setCurrent((Displayable) p.canvas);
        int frame = p.i("animFrame");
        menu(p);
        // Further frames show the loop runs again, while music stays off until resume.
        p.frames(3);
        assertTrue(p.i("animFrame") > frame);
        assertTrue(music(p).getState() != Player.STARTED);
        p.tap(Phone.FIRE);
        assertTrue(p.b("musicOn"));
        assertFalse(p.b("musicMutedByInterrupt"));
        assertEquals(6, p.i("g_iMusicNo"));
        assertEquals(Player.STARTED, music(p).getState());
    }

    @Test
    public void musicPlaysTheStageTrackThroughTheMidiPlayer() throws Exception {
        p = Phone.atStage(2);
        byte[] map = (byte[]) p.get("mapData");
        // The stage's track number is the last byte of its map data.
        assertEquals(map[map.length - 1], p.i("g_iMusicNo"));
        assertNotNull(music(p));
        assertEquals(Player.STARTED, music(p).getState());
        // A track that stops (here as the platform would stop it) is started again within 2 s.
        music(p).stop();
        Phone.until("the music again", 5000, () -> music(p).getState() == Player.STARTED);
    }
}
