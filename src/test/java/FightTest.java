/*
 * Tests fights with level 1's first chaser, read as chasers[0]. Each test starts at the title with
 * phone row 3, begins a new game, places the player near the guard, draws the sword with '0' and
 * attacks with '5'. Guard fields are read and written by reflection. Health bar checks count exact
 * GREEN pixels in the 66 x 24 strip at x 110, y 0.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 8: the guard of level 1, standing at x 768 on row 6 (feet at y 163) facing left, with 3
 * health; the deep pit begins at x 784, behind it.
 */
class FightTest {

    static final int GREEN = 0x20c020;
    static final int SWORD = '0', ATTACK = '5';

    Midlet run;
    Object guard;

    @BeforeEach
    void playing() {
        run = Midlet.toTitle(3);
        run.newGame();
        guard = ((Object[]) Midlet.get(run.get("Game", "level"), "chasers"))[0];
    }

    @AfterEach
    void stop() {
        run.stop();
    }

    int guard(String name) {
        return ((Number) Midlet.get(guard, name)).intValue();
    }

    int state() {
        return run.player("state");
    }

    /** The guard is between its cooldowns: it neither blocks nor attacks for a while. */
    void guardWaits() {
        // 60000 ms is far beyond the longest wait in these tests, which is 8000 ms.
        Midlet.setField(guard, "lastTurnTime", System.currentTimeMillis() + 60000);
    }

    void drawSword() {
        run.push(SWORD);
        Midlet.waitFor(() -> state() == 16, 2000);
    }

    @Test
    void guardEngagesAndItsHealthBarBlinksThenStaysAndGoes() {
        run.place(700, 163, 0);
        // From x 700 the player is 68 short of the guard at 768. Engagement shows as
        // Game.healthBarChaser pointing at this guard.
        Midlet.waitFor(() -> run.get("Game", "healthBarChaser") == guard, 2000);
        assertSame(guard, Midlet.get(run.player(), "target"));
        assertEquals(8192, guard("facing"), "turned to the player");
        assertEquals(1, guard("healthBarState"));
        boolean blinked = false;
        for (int k = 0; k < 10; k++) {
            // Ten samples 35 ms apart cover about 350 ms, and any one sample with no green pixel
            // counts as a blink.
            blinked |= run.count(GREEN, 110, 0, 66, 24) == 0;
            Midlet.pause(35);
        }
        assertTrue(blinked, "blinks during the first second");
        Midlet.waitFor(() -> guard("healthBarState") == 2, 2000);
        for (int k = 0; k < 5; k++) {
            // The count must be exactly 3 * 42 on all five samples, so the bar is steady once
            // healthBarState is 2.
            assertEquals(3 * 42, run.count(GREEN, 110, 0, 66, 24));
            Midlet.pause(35);
        }

        run.place(560, 163, 0);
        Midlet.waitFor(() -> run.get("Game", "healthBarChaser") == null, 2000);
        Midlet.waitFor(() -> run.count(GREEN, 110, 0, 66, 24) == 0, 1000);
    }

    @Test
    void drawingTheSwordSlidesTheBarsInAndSheathingSlidesThemOut() {
        drawSword();
        Midlet.waitFor(() -> run.i("Game", "barHeight") == 54, 2000);
        // Rows 24 to 53 across the full 176 width must all be black, which is 5280 pixels.
        Midlet.waitFor(() -> run.count(0, 0, 24, 176, 30) == 176 * 30, 1000); // black bar under the HUD
        run.push(SWORD);
        Midlet.waitFor(() -> state() == 15, 2000);
        Midlet.waitFor(() -> state() == 0 && run.i("Game", "barHeight") == 0, 2000);
    }

    @Test
    void attackLandsAtFrameFourInRangeAndDefeatsAtZero() {
        guardWaits();
        // From 30 pixels left of the passive guard, each of the three attacks must lower its
        // health by one.
        run.place(738, 163, 0);
        drawSword();
        for (int health = 2; health >= 0; health--) {
            run.push(ATTACK);
            int left = health;
            Midlet.waitFor(() -> guard("health") == left, 2000);
            Midlet.waitFor(() -> state() == 16, 2000);
            run.holdUntil(Midlet.LEFT, () -> state() == 18, 1000);
            Midlet.waitFor(() -> state() == 16, 1000);
        }
        Midlet.waitFor(() -> (Boolean) Midlet.get(guard, "disabled"), 5000);
        assertNull(Midlet.get(run.player(), "target"));
    }

    @Test
    void guardAttacksAndAnUnparriedHitCostsALifeUntilDeath() {
        run.place(700, 163, 0);
        drawSword();
        // Without a parry, the guard's attack ends in state 22 and the player's health falls from
        // 3 to 2.
        Midlet.waitFor(() -> state() == 22, 8000);
        assertEquals(2, run.player("health"));
        // Health is forced to 1, so the next unparried hit kills and leads to the respawn at x 40
        // with 3 health.
        Midlet.setField(run.player(), "health", 1);
        Midlet.waitFor(() -> state() == 11, 8000);
        Midlet.waitFor(() -> state() == 0, 4000);
        assertEquals(3, run.player("health"));
        assertEquals(40, run.player("posX"));
    }

    @Test
    void parryBlocksTheSwingSetsTheGuardBackAndAttackStrikesAtOnce() {
        run.place(701, 163, 0);
        drawSword();
        Midlet.waitFor(() -> guard("state") == 6, 8000);
        // UP is pushed while the guard is in state 6. The guard must move to state 7, and then
        // ATTACK is held until the player reaches state 19 with no health lost.
        run.push(Midlet.UP);
        Midlet.waitFor(() -> guard("state") == 7, 1000);
        run.holdUntil(ATTACK, () -> state() == 19, 1000);
        assertEquals(3, run.player("health"));
        Midlet.waitFor(() -> guard("health") == 2, 1000);
    }

    @Test
    void guardThatLosesTheFloorFallsShortStandingLongDefeated() {
        guardWaits();
        // The guard starts 8 pixels above the feet line, falls, and lands at 163 with prevState 11
        // and its health unchanged.
        Midlet.setField(guard, "posY", 155);
        Midlet.waitFor(() -> guard("state") == 0 && guard("posY") == 163, 1000);
        assertEquals(11, guard("prevState"), "landed from a fall");
        assertEquals(3, guard("health"));

        guardWaits();
        // With the guard 4 pixels before the pit at 784, one attack from 750 must lead to guard
        // state 11, then health 0, then disabled.
        Midlet.setField(guard, "posX", 780);
        run.place(750, 163, 0);
        drawSword();
        run.push(ATTACK);
        Midlet.waitFor(() -> guard("state") == 11, 3000);
        Midlet.waitFor(() -> guard("health") == 0, 4000);
        Midlet.waitFor(() -> (Boolean) Midlet.get(guard, "disabled"), 5000);
    }
}
