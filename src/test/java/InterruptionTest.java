/*
 * Calls the canvas's hideNotify and showNotify on the event thread, first on the main menu with
 * sound on, then mid-round with 4 held, checking the music state, the released keys and a frozen
 * play clock, and that coming back goes through the pause menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

/** Job 14: hiding the canvas pauses (music stops, held keys released); showing it resumes the screen. */
public class InterruptionTest {
    @Test
    public void hidingPausesAndShowingResumes() throws Exception {
        Phone.toMenu(true);
        Engine canvas = Phone.canvas();
        Phone.waitFor("the menu music", () -> music() == Sound.SOUND_PLAYING);
        Phone.onEventThread(canvas::hideNotify);
        assertEquals(Sound.SOUND_STOPPED, music());
        Phone.onEventThread(canvas::showNotify);
        Phone.waitFor("the music again", () -> music() == Sound.SOUND_PLAYING);

        Phone.startRound(0, 0);
        Phone.play();
        Phone.onEventThread(() -> canvas.keyPressed(Phone.ROTATE_LEFT));
        Phone.waitFor("the key held", () -> (Phone.st()[4] & 1) != 0);
        Phone.onEventThread(canvas::hideNotify);
        // keyQueueCount at -1 and bit 1 of st()[4] cleared show that the held 4 was dropped on
        // hiding.
        assertEquals("held keys released", -1, Phone.get(Engine.class, "keyQueueCount"));
        assertEquals(0, Phone.st()[4] & 1);
        int elapsed = Phone.st()[37];
        Thread.sleep(500);
        assertEquals("paused", elapsed, Phone.st()[37]);
        Phone.onEventThread(canvas::showNotify);
        // Showing the canvas again opens pause menu node 10 instead of play; Resume, item 0,
        // returns to node 26.
        Phone.waitNode(10);
        Phone.select(10, 0);
        Phone.waitNode(26);
        Phone.waitFor("play again", () -> Phone.st()[37] > elapsed);
    }

    static int music() throws Exception {
        Sound music = (Sound) Phone.get(Engine.class, "musicSound");
        // -1 stands for no Sound object, so the waits above keep polling until one exists.
        return music == null ? -1 : music.getState();
    }
}
