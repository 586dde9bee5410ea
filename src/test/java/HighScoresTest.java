import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: the five best Endless scores, from the main menu and from the game mode screen. */
public class HighScoresTest {
    @Test
    public void theTableOpensFromTheMainMenuAndFromGameMode() throws Exception {
        Phone.toMenu(false);
        Phone.select(0, 3);
        Phone.waitNode(20);
        Object[] table = (Object[]) ((Object[]) Phone.game()[3])[2];
        String rows = Phone.text(table, 0);
        assertTrue(rows, rows.startsWith("1. 0"));
        assertTrue(rows, rows.contains("5. 0"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitNode(0);

        Phone.select(0, 2);
        Phone.select(15, 3);
        Phone.waitNode(20);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitNode(15);
    }
}
