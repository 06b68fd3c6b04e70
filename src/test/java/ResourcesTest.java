/*
 * Drives the packaged game from a record reaching stage 17 through the title, loading and intro
 * into play, then into each stage from 2 to 17 by its hub door and back, and last into the
 * tutorial. At each screen it asserts that the image fields are non-null, but only after the
 * awaited state plus two frames; built covers the assembled tiles and sprite frames, images the
 * named fields.
 */
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ResourcesTest {
    /** Every stage loads into play through its door, each screen on the way with its images. */
    @Test
    public void everyStageLoadsIntoPlayWithItsImages() throws Exception {
        // The loop below enters doors up to stage 17, so the record must already reach stage 17.
        final Phone p = Phone.start("target/game.jad", Phone.save(17));
        p.state(1, 30000);
        p.frames(2);
        images(p, "titleTextImage", "titleBackImage");
        p.state(3, 30000);
        p.frames(2);
        images(p, "choiceIconsImage", "font0Image", "font1Image", "arrowImage", "cancelImage", "okImage");
        p.tap(Phone.FIRE);
        p.state(4, 30000);
        p.frames(2);
        images(p, "titleTextImage", "titleBackImage", "titleRainbowImage", "lifebarImage", "waterdropImage", "titleRevealImage");
        p.tap(Phone.FIRE);
        p.state(6, 30000);
        p.tap(Phone.FIRE);
        p.tap(Phone.FIRE);
        // The two FIRE taps above end the intro pan and then start play.
        p.until("play", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return p.b("introDone");
            }
        });
        // Sixteen stages, 2 to 17; built runs first for the stage left behind and again once the
        // new stage's images are in place.
        for (int n = 2; n <= 17; n++) {
            built(p);
            p.enterDoor(n);
            images(p, "pauseImage", "shutter25Image", "shutter50Image", "shutter75Image", "thermometerImage", "stateIconImage",
                    "starButtonImage", "hashButtonImage", "lockImage", "alterationImage", "knockoutImage", "floatImage", "thunderImage",
                    "starlightImage", "getItemImage", "spittingIndicatorImage", "enemyLifebarImage", "waterCounterImage", "gemCounterImage", "numbersImage");
            built(p);
            p.tap(Phone.LEFT_SOFT); // pause, quit to the hub, confirm
            for (int i = 0; i < 4; i++) {
                p.tap(Phone.DOWN);
            }
            p.tap(Phone.FIRE);
            p.tap(Phone.FIRE);
            // Waiting for stage 1, state 6 and a shutterStep of 0 keeps the next door from being
            // entered mid-transition.
            p.until("the hub", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return p.i("currentStage") == 1 && p.i("currentState") == 6 && p.i("shutterStep") == 0;
                }
            });
        }
        // Cells are 12 wide, so 5 * 12 + 6 = 66 is the middle of column 5.
        p.column(5 * 12 + 6); // the tutorial's door on the hub
        p.walk(Phone.UP, "currentPage", 87);
        p.tap(Phone.FIRE);
        p.until("stage 0", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return p.i("currentStage") == 0 && p.i("currentState") == 6 && p.i("shutterStep") == 0;
            }
        });
        built(p);
    }

    /** The tiles and sprite frames the stage assembled from its pieces all became images. */
    static void built(Phone p) throws Exception {
        for (Object tile : (Object[]) p.get("tileImages")) {
            assertNotNull(tile);
        }
        // A null row stands for a sprite with no frames and is skipped rather than failing.
        for (Object[] frames : (Object[][]) p.get("spriteFrameImages")) {
            for (Object frame : frames == null ? new Object[0] : frames) {
                assertNotNull(frame);
            }
        }
    }

    static void images(Phone p, String... names) throws Exception {
        for (String name : names) {
            // The field name is the assertion message, so a failure names the missing image.
            assertNotNull(name, p.get(name));
        }
    }
}
