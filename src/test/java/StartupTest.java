/*
 * Starts the MIDlet with its logo, checks the state right after start-up, then times how long it
 * takes until the phone choice menu opens.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 1: the logo, the data load, the credits for 2 s. */
class StartupTest {

    Midlet run;

    @AfterEach
    void stop() {
        if (run != null) {
            run.stop();
        }
    }

    @Test
    void dataLoadThenCreditsForTwoSecondsThenPhoneChoice() {
        run = Midlet.start(true);
        long credits = System.currentTimeMillis();
        assertEquals(1, run.i("Game", "gameState"));
        assertNotNull(run.get("Game", "player"));
        // Two levels, as the generated data file holds.
        assertEquals(2, ((int[]) run.get("Game", "levelSizes")).length);
        Midlet.waitFor(() -> run.b("Game", "menuOpen") && run.i("Game", "menuKind") == 2, 4000);
        // The clock starts only after start() returns, so the bound is 1900 ms, 100 ms under the 2
        // s.
        assertTrue(System.currentTimeMillis() - credits >= 1900, "credits shown for 2 s");
    }
}
