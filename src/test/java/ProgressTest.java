/*
 * Checks that settings and level results are read back after the MIDlet is stopped and started
 * again. Each test makes a second run with start(false) and reads Game's fields there.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 13: the progress record survives a restart of the MIDlet. */
class ProgressTest {

    Midlet run;

    @AfterEach
    void stop() {
        // The settings test ends after the MIDlet has exited, which leaves no game to stop.
        if (run != null && run.get("PrinceOfPersia", "game") != null) {
            run.stop();
        }
    }

    @Test
    void settingsSavedOnExitAreReadOnTheNextStart() {
        run = Midlet.toTitle(1);
        run.openMainMenu();
        run.choose(3);
        run.choose(5);
        run.choose(6);
        // The last menu pick exits, and the test waits for the game field to clear before it
        // starts again.
        Midlet.waitFor(() -> run.get("PrinceOfPersia", "game") == null, 5000);

        run = Midlet.start(false);
        Midlet.waitFor(() -> run.i("Game", "gameState") == 2, 4000);
        run.frames(3);
        assertFalse(run.b("Game", "menuOpen"), "no phone choice once a profile is saved");
        assertEquals(2, run.i("Game", "phone"));
        assertFalse(run.b("Game", "soundOn"));
        assertFalse(run.b("Game", "tipsOn"));
    }

    @Test
    void finishedLevelBestAndTotalTimeAreReadOnTheNextStart() {
        run = Midlet.toTitle(3);
        run.newGame();
        run.frames(20);
        run.tap(Midlet.SOFT);
        for (int key : new int[] { '*', '8', '3', '5' }) {
            run.tap(key);
        }
        run.tap('*');
        run.waitFor("gameState", 11, 3000);
        long best = ((long[]) run.get("Game", "bestTimes"))[0];
        long total = ((Number) run.get("Game", "totalTime")).longValue();
        // Times are in milliseconds, so the best must lie between 1 and 600 seconds.
        assertTrue(best > 1000 && best < 600000);
        run.stop();

        run = Midlet.start(false);
        run.waitFor("gameState", 2, 4000);
        assertEquals(1, run.i("Game", "savedLevel"));
        // Both times are compared in whole seconds, so only the seconds have to survive the
        // restart.
        assertEquals(best / 1000, ((long[]) run.get("Game", "bestTimes"))[0] / 1000);
        assertEquals(total / 1000, ((Number) run.get("Game", "totalTime")).longValue() / 1000);
        run.openMainMenu();
        run.choose(1);
        run.waitForPlay();
        assertEquals(1, run.i("Game", "currentLevel"));
    }
}
