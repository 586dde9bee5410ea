/*
 * Starts with sound off, wins level index 4 with the star key to create progress, then in Options
 * (node 4) turns sound on and answers the Reset prompt (node 13) first No, then Yes, checking what
 * each keeps or wipes, down to the record stores.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 10 (and job 1's No): sound off from the prompt, on from Options; Reset progress asks Yes/No,
 * and Yes wipes levels, scores, high scores, unlocks and achievements.
 */
public class OptionsTest {
    @Test
    public void soundTogglesAndResetWipesAllProgress() throws Exception {
        Phone.toMenu(false);
        // toMenu(false) answered the sound prompt No, so both read 0; Options item 0 later makes
        // musicOn 3.
        assertEquals(0, Phone.get(Engine.class, "musicOn"));
        assertEquals(0, Phone.get(Engine.class, "effectsOn"));
        Phone.openEveryLevel();
        Phone.startRound(0, 4);
        Phone.play();
        Phone.press(Phone.STAR);
        Phone.closeUntil(16);
        assertTrue(MenuScreen.pageScores[4] > 0);
        assertNotEquals(0, Phone.get(Engine.class, "unlockFlags"));
        assertTrue("an achievement", Engine.isFlagSet(3));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);

        Phone.select(0, 6);
        Phone.waitNode(4);
        Phone.select(4, 0);
        assertEquals("sound on", 3, Phone.get(Engine.class, "musicOn"));
        Phone.select(4, 5);
        Phone.select(13, 1);
        Phone.waitNode(4);
        assertNotEquals("No keeps progress", 0, MenuScreen.pageStates[9]);
        Phone.select(4, 5);
        Phone.select(13, 0);
        Phone.waitNode(4);
        for (int level = 1; level < 10; level++) {
            assertEquals(0, MenuScreen.pageStates[level]);
        }
        assertNotEquals("level 1 stays open", 0, MenuScreen.pageStates[0]);
        assertEquals(0, MenuScreen.pageScores[4]);
        assertEquals(0, Phone.get(Engine.class, "unlockFlags"));
        assertFalse(Engine.isFlagSet(3));
        // Reset leaves hs as 20 zero bytes and removes the gamedata store, since record returns
        // null only when no store of that name exists.
        assertArrayEquals(new byte[20], Phone.record("hs"));
        assertNull(Phone.record("gamedata"));
    }
}
