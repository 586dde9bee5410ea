import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * Job 5: Endless has no ball limit and speeds the chain up every minute; a score above the fifth
 * enters the high-score table with its banner and is saved in hs.
 */
public class EndlessTest {
    @Test
    public void theChainSpeedsUpAndAHighScoreIsEnteredAndSaved() throws Exception {
        Phone.toMenu(false);
        Phone.openEveryLevel();
        Phone.startRound(1, 0);
        Phone.play();
        assertEquals(1, Engine.getPlayMode());
        Object[] chain = ((Object[][]) Phone.stage()[1])[0];
        int speed = Terrain.getPosition(chain);
        Phone.st()[0] = 59900;
        Phone.waitFor("a minute to pass", () -> Phone.st()[0] < 59900);
        assertTrue("faster", Terrain.getPosition(chain) > speed);

        Phone.press(Phone.STAR);
        Phone.closeUntil("New high score");
        int score = Phone.score();
        assertEquals("New high score: " + score, Phone.bannerText());
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Phone.record("hs")));
        assertEquals(score, saved.readInt());

        // Retry plays the same level again; a score not above the fifth enters nothing.
        Phone.closeUntil("Game over");
        Phone.close(Phone.LEFT_SOFT);
        Phone.play();
        Phone.press(Phone.HASH);
        Phone.closeUntil("Game over");
        saved = new DataInputStream(new ByteArrayInputStream(Phone.record("hs")));
        assertEquals(score, saved.readInt());
        assertEquals(0, saved.readInt());
    }
}
