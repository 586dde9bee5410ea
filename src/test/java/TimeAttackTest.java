import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: Time attack shows a 180 s bar and the round is won when the time is up. */
public class TimeAttackTest {
    @Test
    public void theRoundIsWonWhenTheTimeIsUp() throws Exception {
        Phone.toMenu(false);
        Phone.startRound(2, 0);
        assertEquals("Time attack: 180 seconds!", Phone.nextBanner());
        Phone.play();
        assertEquals(180000, Phone.st()[11]);
        int elapsed = Phone.st()[12];
        Thread.sleep(500);
        assertTrue("time runs", Phone.st()[12] > elapsed);
        Phone.st()[12] = 179900;
        assertEquals("Level complete!", Phone.nextBanner());
    }
}
