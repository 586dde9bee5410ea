/*
 * In a running round the right soft key opens pause menu node 10; the test tries Sound, Help,
 * whose back returns to the pause menu, Resume, Restart, which reopens the Level 01 banner, and
 * Quit, which ends on the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: soft key Menu in play opens Resume, Sound on/off, Restart level, Help, Quit. */
public class PauseMenuTest {
    @Test
    public void theMenuKeyOpensThePauseMenuAndEachItemActs() throws Exception {
        Phone.toMenu(false);
        Phone.startRound(0, 0);
        Phone.play();
        assertEquals(-1, Phone.get(Engine.class, "leftIndex"));
        assertEquals("Menu", Phone.get(Engine.class, "rightText"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitNode(10);
        assertEquals("Resume", Phone.item(0));

        Phone.select(10, 1);
        assertEquals("sound on", 3, Phone.get(Engine.class, "musicOn"));

        Phone.select(10, 6);
        Phone.waitNode(1);
        // Back from Help lands on node 10 again, which select waits for before moving to Resume.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.select(10, 0);
        Phone.waitNode(26);
        // A null banner confirms that Resume went straight back to play.
        assertNull("back in play", Phone.banner());

        Phone.press(Phone.RIGHT_SOFT);
        Phone.select(10, 5);
        Phone.waitNode(26);
        assertEquals("Level 01", Phone.nextBanner());

        Phone.close(Phone.LEFT_SOFT);
        Phone.play();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.select(10, 7);
        Phone.waitNode(0);
    }
}
