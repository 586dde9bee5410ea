import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 15 (setting 16 comes from the test resource p): keys 1-1-2 on the main menu open every
 * level and show the text browser (4/6 step, 5 closes); in game * wins and # loses. The win runs
 * the rest of job 3: banners won, stats, best score with its stars, next level unlocked.
 */
public class CheatsTest {
    @Test
    public void keys112OpenEveryLevelAndTheBrowserAndStarWinsARound() throws Exception {
        Phone.toMenu(false);
        assertEquals(0, MenuScreen.pageStates[1]);
        Phone.cheat();
        for (int level = 0; level < 10; level++) {
            assertNotEquals("level " + level + " open", 0, MenuScreen.pageStates[level]);
        }
        Object[] game = Phone.game();
        assertNotNull("text browser", game[12]);
        int id = ((int[]) game[9])[2];
        Phone.press(Phone.ROTATE_RIGHT);
        assertEquals(id + 1, ((int[]) game[9])[2]);
        Phone.press(Phone.ROTATE_LEFT);
        assertEquals(id, ((int[]) game[9])[2]);
        Phone.press(Phone.FIRE);
        assertNull(game[12]);
        // The menu under the browser takes the same 5 as a select: go back to it.
        Thread.sleep(1000);
        if (Phone.node() != 0) {
            Phone.press(Phone.RIGHT_SOFT);
        }

        Phone.startRound(0, 2);
        Phone.play();
        Phone.press(Phone.STAR);
        assertEquals("Level complete!", Phone.nextBanner());
        Phone.close(Phone.LEFT_SOFT);
        String stats = Phone.nextBanner();
        assertTrue(stats, stats.startsWith("Level 3 Balls:"));
        Phone.close(Phone.LEFT_SOFT);
        assertTrue(Phone.nextBanner().startsWith("New best!"));
        assertEquals(1, MenuScreen.pageStates[2]);
        assertTrue("best %", MenuScreen.pageScores[2] > 0);
        Phone.closeUntil(16);

        // A person's short press of 6 lasts several frames and moves one level.
        Phone.waitFor("the page change to end", () -> !((boolean[]) Phone.list()[23])[8]);
        int level = MenuScreen.getCurrentLevel();
        Phone.hold(Phone.ROTATE_RIGHT, 80);
        Thread.sleep(500);
        assertEquals("one press of 6", level + 1, MenuScreen.getCurrentLevel());
        Phone.pickLevel(3);
        Phone.play();
        Phone.press(Phone.HASH);
        assertEquals("Level failed", Phone.nextBanner());
    }
}
