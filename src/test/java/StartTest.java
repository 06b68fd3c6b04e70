/*
 * Starts the game through the Phone harness and checks two start-up behaviours: the frame loop
 * keeps advancing the logo animation while the state stays 1, and a save record with a changed
 * first byte is replaced by a blank 40-byte record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void mainStartsTheCanvasAndItsFrameLoopRunsTheLogo() throws Exception {
        Phone phone = Phone.start();
        phone.state(1, 30000);
        phone.frames(2);
        int frame = phone.i("animFrame");
        phone.frames(5);
        assertEquals(1, phone.i("currentState"));
        // Each of the five frames must move animFrame on by at least one.
        assertTrue(phone.i("animFrame") >= frame + 5);
    }

    @Test
    public void aBadSaveRecordIsWipedAtStart() throws Exception {
        byte[] bad = Phone.save(5);
        // Altering only the first byte of an otherwise valid record makes it bad.
        bad[0] = 2;
        Phone phone = Phone.start("target/game.jad", bad);
        phone.state(1, 30000);
        byte[] wiped = new byte[40];
        // The expected record is all zeros apart from its first byte, 3.
        wiped[0] = 3;
        assertArrayEquals(wiped, phone.record());
    }
}
