import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: loading bar, then sound prompt, splash, intro (skippable with 5), title, main menu. */
public class StartTest {
    @Test
    public void startsThroughSoundPromptSplashIntroAndTitleToTheMainMenu() throws Exception {
        Phone.toMenu(true);
        assertEquals(3, Phone.get(Engine.class, "musicOn"));
        assertEquals(3, Phone.get(Engine.class, "effectsOn"));
        assertEquals("Play", Phone.item(2));
    }
}
