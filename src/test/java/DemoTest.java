/*
 * Plays the demo, up-sell and no-URL builds from their test JADs through Phone and checks where
 * each buy path leads. The demo's hub gate takes stage 2, and clearing, quitting or exiting it
 * ends in a dialog read from battleSubState. Buying ends the MIDlet after handing a URL to
 * platformRequest, which Phone appends to its static requests list. Each test empties that list
 * first, either directly or through stage2. Each keeps its Phone in p so that end() can destroy a
 * game still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/** The demo and up-sell builds, started from the tests' own JADs. */
public class DemoTest {
    Phone p;

    /** Ends a game the test left running, so that its frame loop and music do not slow the next. */
    @After
    public void end() {
        // ended() is true once the current MIDlet is no longer the one launched, so a game that
        // ended itself is left alone.
        if (p != null && !p.ended()) {
            p.midlet.notifyDestroyed();
        }
    }

    static final String DEMO = "src/test/resources/demo.jad", UPSELL = "src/test/resources/upsell.jad";
    /**
     * The buying tests expect platformRequest to have received exactly one of these, and nothing
     * else.
     */
    static final String DEMO_URL = "http://shop.example/buy-demo", UPSELL_URL = "http://shop.example/buy-full";

    /** Walks up to the hub gate, which in the demo shows dialog 3 in place of the door layer, and takes stage 2. */
    static Phone stage2() throws Exception {
        Phone.requests.clear();
        Phone p = Phone.inHub(DEMO);
        // Holding UP stops when battleSubState reaches 3, the gate's dialog; currentLayer still 0
        // then shows no door layer was entered.
        p.walk(Phone.UP, "battleSubState", 3);
        assertEquals(0, p.i("currentLayer"));
        p.tap(Phone.FIRE);
        p.until("stage 2", () -> p.i("currentStage") == 2 && p.i("currentState") == 6 && p.i("shutterStep") == 0);
        return p;
    }

    @Test
    public void theGateLeadsOnlyToStage2AndItsClearShowsTheBuyDialogThenTheHub() throws Exception {
        p = stage2();
        p.hold(Phone.RIGHT, () -> p.b("stageCleared"));
        p.until("the clear panel", () -> p.i("shutterStep") == 0 && p.i("currentPage") == 0);
        p.tap(Phone.FIRE);
        assertEquals(4, p.i("battleSubState"));
        p.tap(Phone.RIGHT_SOFT);
        p.until("the hub", () -> p.i("currentStage") == 1 && p.i("currentState") == 6 && p.i("shutterStep") == 0);
        assertTrue(Phone.requests.isEmpty());
        assertFalse(p.ended());
    }

    @Test
    public void quitFromStage2ShowsTheBuyDialogAndBuyingHandsOverTheUrlAndEnds() throws Exception {
        p = stage2();
        PauseTest.pause(p);
        PauseTest.choose(p, 4);
        p.tap(Phone.FIRE);
        assertEquals(4, p.i("battleSubState"));
        // press, not tap: tap waits six frames afterwards, and once the game has ended the frame
        // counter stops, so those waits would time out.
        p.press(Phone.FIRE);
        p.until("the end", () -> p.ended());
        assertEquals(Collections.singletonList(DEMO_URL), Phone.requests);
    }

    @Test
    public void exitFromStage2ShowsTheExitDialogWhoseQuitStoresAndEnds() throws Exception {
        p = stage2();
        PauseTest.pause(p);
        PauseTest.choose(p, 5);
        p.tap(Phone.FIRE);
        assertEquals(6, p.i("battleSubState"));
        p.press(Phone.RIGHT_SOFT);
        p.until("the end", () -> p.ended());
        assertTrue(Phone.requests.isEmpty());
    }

    @Test
    public void upSellShowsItsEntityWhichHandsOverTheUrlAndEnds() throws Exception {
        Phone.requests.clear();
        p = Phone.inHub(UPSELL);
        // Entity records are 33 ints long with the type in slot 0, as in Phone.entity; the scan
        // assumes a type-17 record exists and otherwise throws ArrayIndexOutOfBoundsException.
        int[] table = (int[]) p.get("entityTable");
        int e = 0;
        while (table[e] != 17) {
            e += 33;
        }
        assertTrue(table[e + 21] != 0);
        p.press(Phone.LEFT);
        p.until("the end", () -> p.ended());
        assertEquals(Collections.singletonList(UPSELL_URL), Phone.requests);
    }

    /** Mode "1" keeps no URL: the up-sell entity shows dialog 1, the demo's own entity dialog 2; Back restarts the hub. */
    @Test
    public void withoutAUrlTheBuyEntitiesShowTheirDialogs() throws Exception {
        Phone.requests.clear();
        p = Phone.inHub("src/test/resources/nourl.jad");
        p.walk(Phone.LEFT, "battleSubState", 1);
        p.tap(Phone.RIGHT_SOFT);
        // The player's x is kept in 1/256 px, so >> 8 gives pixels; 30 * 12 + 6 = 366 is the
        // centre of cell 30, where Back leaves it.
        p.until("the hub again", () -> p.i("battleSubState") == 0 && p.i("shutterStep") == 0 && (p.player(3) >> 8) == 30 * 12 + 6);
        p.row(71 * 12 + 6);
        p.walk(Phone.LEFT, "battleSubState", 2);
        p.tap(Phone.RIGHT_SOFT);
        p.until("the hub again", () -> p.i("battleSubState") == 0 && p.i("shutterStep") == 0);
        assertTrue(Phone.requests.isEmpty());
        assertFalse(p.ended());
    }
}
