/*
 * Runs one death and respawn on level 1 through the Midlet helper. The player drinks the potion at
 * x 600 to reach 5 health, then stands at x 437 until health is 0. State 11 must last until
 * frameIndex reaches 3, and when state is 0 again the player has 3 health and posX 40, and the
 * potion is enabled again.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 7: death plays its animation, then the player respawns with 3 lives in a reset level. */
class DeathTest {

    Midlet run;

    @AfterEach
    void stop() {
        run.stop();
    }

    @Test
    void deathAnimationThenRespawnWithThreeLivesAndTheLevelReset() {
        run = Midlet.toTitle(3);
        run.newGame();
        // Kept before drinking so the same object can be checked after the respawn.
        Object potion = ((Object[]) Midlet.get(run.get("Game", "level"), "items"))[1];
        run.place(600, 163, 0);
        run.holdUntil(Midlet.DOWN, () -> run.player("state") == 25, 2000);
        Midlet.waitFor(() -> run.player("health") == 5, 3000);
        assertTrue((Boolean) Midlet.get(potion, "disabled"));

        run.place(437, 163, 0);
        Midlet.waitFor(() -> run.player("state") == 11, 3000);
        assertEquals(0, run.player("health"));
        Midlet.waitFor(() -> run.player("frameIndex") >= 3, 2000);
        assertEquals(11, run.player("state"), "the death animation plays out");
        Midlet.waitFor(() -> run.player("state") == 0, 3000);
        assertEquals(3, run.player("health"));
        assertEquals(40, run.player("posX"));
        assertFalse((Boolean) Midlet.get(potion, "disabled"));
    }
}
