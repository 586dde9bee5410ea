import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: the bonus level (level 6, index 5) gives 20 shots and no hole; it ends when they are used. */
public class BonusLevelTest {
    @Test
    public void twentyShotsThenTheRoundEnds() throws Exception {
        Phone.toMenu(false);
        Phone.openEveryLevel();
        Phone.startRound(0, 5);
        assertTrue(Phone.nextBanner().startsWith("Bonus level! You have 20 shots"));
        Phone.play();
        assertEquals("no lives to lose", -1, Phone.st()[33]);
        for (int shot = 1; shot <= 20; shot++) {
            // A hint banner may open between the checks and the key: then the shot is refused.
            for (int tries = 0; tries < 5 && Phone.st()[1] < shot; tries++) {
                Phone.play();
                Phone.ready();
                Phone.press(Phone.FIRE);
            }
            assertEquals(shot, Phone.st()[1]);
        }
        Phone.play();
        Phone.ready();
        Phone.press(Phone.FIRE);
        assertEquals("no 21st shot", 20, Phone.st()[1]);
        Phone.closeUntil("Level complete!");
    }
}
