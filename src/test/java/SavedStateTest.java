import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 13, and the win of job 3 played for real: a won Adventure level unlocks the next one and
 * saves progress, best score, unlock bits and achievements in gamedata; an Endless high score goes
 * to hs. All of it survives a restart of the MIDlet.
 */
public class SavedStateTest {
    @Test
    public void progressAndHighScoresSurviveARestart() throws Exception {
        Phone.toMenu(false);
        Phone.startRound(0, 0);
        Phone.playToTheEnd();
        // The aiming is plain: after a lost round, Retry plays it again.
        for (int retries = 0; retries < 3 && Phone.st()[6] == 2; retries++) {
            Phone.closeUntil("Game over");
            Phone.close(Phone.LEFT_SOFT);
            Phone.playToTheEnd();
        }
        assertEquals("Level complete!", Phone.nextBanner());
        assertTrue("popping scores", Phone.score() > 0);
        Phone.closeUntil(16);
        assertEquals(1, MenuScreen.pageStates[0]);
        assertNotEquals("next level open", 0, MenuScreen.pageStates[1]);
        assertNotNull(Phone.record("gamedata"));
        byte[] states = MenuScreen.pageStates.clone();
        byte[] best = MenuScreen.pageScores.clone();
        int unlocks = (Integer) Phone.get(Engine.class, "unlockFlags");
        byte[] achievements = ((byte[]) Phone.get(Engine.class, "achievements")).clone();

        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitNode(0);
        Phone.openEveryLevel();
        Phone.startRound(1, 0);
        Phone.play();
        Phone.press(Phone.STAR);
        Phone.closeUntil("New high score");
        Phone.close(Phone.LEFT_SOFT);
        assertEquals("Game over. Play again?", Phone.nextBanner());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitNode(16);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitNode(0);
        int[] table = ((int[][][]) Phone.get(Engine.class, "highScoreValues"))[0][0].clone();

        Arrays.fill(MenuScreen.pageStates, (byte) 0);
        Arrays.fill(MenuScreen.pageScores, (byte) 0);
        Phone.restart();
        assertArrayEquals(states, MenuScreen.pageStates);
        assertArrayEquals(best, MenuScreen.pageScores);
        assertEquals(unlocks, Phone.get(Engine.class, "unlockFlags"));
        assertArrayEquals(achievements, (byte[]) Phone.get(Engine.class, "achievements"));
        assertArrayEquals(table, ((int[][][]) Phone.get(Engine.class, "highScoreValues"))[0][0]);
    }
}
