import static org.junit.Assert.assertNotNull;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ResourcesTest {
    /** Every stage loads into play through its door, each screen on the way with its images. */
    @Test
    public void everyStageLoadsIntoPlayWithItsImages() throws Exception {
        final Phone p = Phone.start("target/game.jad", Phone.save(17));
        p.state(1, 30000);
        p.frames(2);
        images(p, "iconImage", "backImage");
        p.state(3, 30000);
        p.frames(2);
        images(p, "flagImage", "font0Image", "font1Image", "arrowImage", "cancelImage", "imageCursor");
        p.tap(Phone.FIRE);
        p.state(4, 30000);
        p.frames(2);
        images(p, "iconImage", "backImage", "backgroundImage2", "imageRunA", "gaugeImage", "backgroundImage");
        p.tap(Phone.FIRE);
        p.state(6, 30000);
        p.tap(Phone.FIRE);
        p.tap(Phone.FIRE);
        p.until("play", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return p.b("canResume");
            }
        });
        for (int n = 2; n <= 17; n++) {
            built(p);
            p.enterDoor(n);
            images(p, "bottomBarImage", "fadeImageDark", "fadeImageMid", "fadeImageLight", "imageFrame", "energyIconImage",
                    "imageMenu", "hashButtonImage", "imageDead", "alterationImage", "imageGoal", "floatImage", "actionIcons",
                    "healthBarIcon", "getItemImage", "cursorImage", "imageBox", "digitImageA", "digitImageB", "coinIcon");
            built(p);
            p.tap(Phone.LEFT_SOFT); // pause, quit to the hub, confirm
            for (int i = 0; i < 4; i++) {
                p.tap(Phone.DOWN);
            }
            p.tap(Phone.FIRE);
            p.tap(Phone.FIRE);
            p.until("the hub", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return p.i("mode") == 1 && p.i("currentState") == 6 && p.i("counter") == 0;
                }
            });
        }
        p.column(5 * 12 + 6); // the tutorial's door on the hub
        p.walk(Phone.UP, "drawPhase", 87);
        p.tap(Phone.FIRE);
        p.until("stage 0", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return p.i("mode") == 0 && p.i("currentState") == 6 && p.i("counter") == 0;
            }
        });
        built(p);
    }

    /** The tiles and sprite frames the stage assembled from its pieces all became images. */
    static void built(Phone p) throws Exception {
        for (Object tile : (Object[]) p.get("tileImages")) {
            assertNotNull(tile);
        }
        for (Object[] frames : (Object[][]) p.get("imgTiles")) {
            for (Object frame : frames == null ? new Object[0] : frames) {
                assertNotNull(frame);
            }
        }
    }

    static void images(Phone p, String... names) throws Exception {
        for (String name : names) {
            assertNotNull(name, p.get(name));
        }
    }
}
