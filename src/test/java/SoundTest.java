import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 14: sound effects on events, through the Sound stand-in. */
class SoundTest {

    Midlet run;

    @AfterEach
    void stop() {
        if (run != null) {
            run.stop();
        }
    }

    boolean playing(int index) {
        return ((Number) run.call(((Object[]) run.get("Game", "sounds"))[index], "getState")).intValue() == 0;
    }

    @Test
    void levelStartPlaysFromTheLayoutsBank() {
        run = Midlet.toTitle(2);
        run.openMainMenu();
        run.choose(9);
        run.waitFor("gameState", 3, 2000);
        run.tap(Midlet.SELECT);
        // Each generated WAV holds 2400 data bytes at 8000 bytes a second, so it counts as playing
        // for 300 ms.
        Midlet.waitFor(() -> playing(10), 2000);
        assertFalse(playing(2));
    }

    @Test
    void noSoundWhileSoundIsOff() {
        run = Midlet.toTitle(3);
        run.openMainMenu();
        run.choose(3);
        run.choose(9);
        run.waitFor("gameState", 3, 2000);
        run.tap(Midlet.SELECT);
        for (int k = 0; k < 50; k++) {
            assertFalse(playing(2));
            Midlet.pause(20);
        }
        run.waitForPlay();
    }
}
