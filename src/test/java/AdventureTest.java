import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 3, played for real: level banner, overview, first-game hint, then 4/6 rotate the board, 2
 * swaps the two next balls, 5 fires and the cannon shows the ball after it; balls reaching the
 * hole cost the five lives, and losing them all shows the lost banner and game over, whose Quit
 * leaves for the level picker.
 */
public class AdventureTest {
    @Test
    public void aRoundPlaysUntilTheLivesAreGone() throws Exception {
        Phone.toMenu(false);
        Phone.startRound(0, 0);
        assertEquals("Level 01", Phone.nextBanner());
        Phone.close(Phone.LEFT_SOFT);
        Phone.nextBanner();
        assertEquals("overview banner", 12, Phone.st()[6]);
        Phone.close(Phone.LEFT_SOFT);
        assertTrue(Phone.nextBanner().startsWith("Make 3 of a colour"));
        Phone.play();

        int[] map = (int[]) ((Object[]) Phone.stage()[20])[3];
        int angle = map[1];
        Phone.hold(Phone.ROTATE_LEFT, 300);
        assertNotEquals("4 rotates", angle, map[1]);
        angle = map[1];
        Phone.hold(Phone.ROTATE_RIGHT, 600);
        assertNotEquals("6 rotates", angle, map[1]);

        int[] queue = (int[]) Phone.stage()[7];
        int next = Phone.st()[21];
        int current = queue[next], following = queue[next + 1];
        Phone.press(Phone.UP);
        assertEquals(following, queue[next]);
        assertEquals(current, queue[next + 1]);

        for (int tries = 0; tries < 5 && Phone.st()[36] == 0; tries++) {
            Phone.play();
            Phone.ready();
            queue[next + 2] = (queue[next + 1] + 1) % 3;
            Phone.press(Phone.FIRE);
        }
        assertEquals("shots", 1, Phone.st()[36]);
        // While the shot flies, the cannon shows the ball after the one to fire.
        int[] shown = new int[2], st = Phone.st();
        Phone.onEventThread(() -> {
            shown[0] = st[21];
            shown[1] = ((int[]) Engine.getSprite(Engine.getEffects(), st[23])[1])[0];
        });
        assertEquals("shot in flight", next + 1, shown[0]);
        assertEquals("ball shown after the next", queue[next + 2] + 1, shown[1]);

        Phone.waitFor("a life lost", () -> Phone.st()[32] > 0);
        assertTrue(Phone.nextBanner().startsWith("A ball reached the hole"));
        Phone.play();
        Phone.waitFor("the lives to run out", () -> Phone.pending() == 2 || Phone.st()[6] == 2);
        assertEquals("Level failed", Phone.nextBanner());
        assertEquals(5, Phone.st()[32]);
        Phone.close(Phone.LEFT_SOFT);
        assertEquals("Game over. Play again?", Phone.nextBanner());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitNode(16);
    }
}
