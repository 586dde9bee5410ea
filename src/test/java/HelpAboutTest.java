/*
 * Opens main menu items 9 and 10 and checks their text screens, scrolling the longer one down and
 * back with held keys.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: Help and About are text screens; a long one scrolls with the direction keys. */
public class HelpAboutTest {
    @Test
    public void helpScrollsAndAboutShows() throws Exception {
        Phone.toMenu(false);
        Phone.select(0, 9);
        Phone.waitNode(1);
        assertEquals("Rotate the board with 4 and 6.", Phone.item(0));
        int[] view = (int[]) Phone.list()[20];
        // As the assertion messages show, view[3] exceeds view[4] for text longer than a page, and
        // view[1] is the scroll offset that the held 8 raises and 2 brings back to 0.
        assertTrue("longer than a page", view[3] > view[4]);
        Phone.hold(Phone.DOWN, 600);
        assertTrue("scrolled down", view[1] > 0);
        Phone.hold(Phone.UP, 600);
        assertEquals("back at the top", 0, view[1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitNode(0);

        Phone.select(0, 10);
        Phone.waitNode(7);
        assertEquals("Bubble chain", Phone.item(0));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitNode(0);
    }
}
