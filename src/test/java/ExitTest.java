import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: Exit, Quit? Yes ends the MIDlet; No returns to the main menu. */
public class ExitTest {
    @Test
    public void yesEndsTheMidlet() throws Exception {
        Phone.toMenu(false);
        assertFalse(Phone.destroyed());
        Phone.select(0, 12);
        Phone.select(9, 1);
        Phone.waitNode(0);
        Phone.select(0, 12);
        Phone.select(9, 0);
        Phone.waitFor("the MIDlet to end", () -> Phone.node() == 34
                && Phone.field(GameMidlet.class, "paused").getBoolean(GameMidlet.instance));
        Thread.sleep(300);
        assertTrue(Phone.destroyed());
    }
}
