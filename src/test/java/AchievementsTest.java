/*
 * Drives the emulated phone through Phone: the main menu's item 5 opens node 17 with no rows, a
 * star-key win of level index 9 raises the Champion banner and sets flag 1, and the list then
 * shows Champion, whose select puts a description popup in game()[11].
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: an achievement banner in game, then the list of unlocked ones; select shows the description. */
public class AchievementsTest {
    @Test
    public void winningLevel10UnlocksChampionShownInTheList() throws Exception {
        Phone.toMenu(false);
        Phone.select(0, 5);
        Phone.waitNode(17);
        // list()[18] holds each item's wrapped lines, so zero rows means nothing is unlocked yet.
        assertEquals("none yet", 0, ((String[][]) Phone.list()[18]).length);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitNode(0);

        Phone.openEveryLevel();
        Phone.startRound(0, 9);
        Phone.play();
        Phone.press(Phone.STAR);
        Phone.closeUntil("Achievement unlocked Champion");
        assertEquals("Achievement unlocked Champion Win level 10 in Adventure.", Phone.bannerText());
        assertTrue(Engine.isFlagSet(1));
        Phone.closeUntil(16);
        Phone.press(Phone.RIGHT_SOFT);
        // From the level picker, two right soft presses step back past game mode to the main menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.select(0, 5);
        Phone.waitNode(17);
        assertEquals("Champion", Phone.item(0));
        Phone.press(Phone.FIRE);
        Object[] popup = (Object[]) Phone.game()[11];
        assertEquals("Win level 10 in Adventure.", Phone.text(popup, 0));
        Phone.press(Phone.RIGHT_SOFT);
        assertNull(Phone.game()[11]);
    }
}
