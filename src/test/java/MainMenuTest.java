/*
 * Walks pairs of main menu item and expected node, opening each with select and returning with the
 * right soft key, then checks that the menu selection is still that item.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: the main menu's items each open their screen; back returns with the selection kept. */
public class MainMenuTest {
    @Test
    public void everyItemOpensItsScreenAndBackKeepsTheSelection() throws Exception {
        Phone.toMenu(false);
        // The soft key labels are read from Engine's static fields through reflection.
        assertEquals("Select", Phone.get(Engine.class, "leftText"));
        assertEquals("Exit", Phone.get(Engine.class, "rightText"));
        int[][] itemAndNode = {{2, 15}, {3, 20}, {5, 17}, {6, 4}, {9, 1}, {10, 7}, {12, 9}};
        for (int[] pair : itemAndNode) {
            Phone.select(0, pair[0]);
            Phone.waitNode(pair[1]);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitNode(0);
            assertEquals("selection after back from node " + pair[1], pair[0], Phone.selected());
        }
    }
}
