/*
 * Tests level 1's objects by placing the player next to each with Midlet.place and watching fields
 * of the player and of the object. Objects come from the level's arrays; first takes element 0. A
 * death is detected as player state 11, and the end of a move or a drink as state 0.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 6: level 1's objects. Row 6's feet are at y 163: the loose floor at x 248, spikes at 280, a
 * blade at 440, the pressure plate at 488 and its gate at 520, potions at 568 (+1), 600 (5 lives)
 * and 632 (poison), the sword at 856.
 */
class LevelObjectTest {

    /**
     * This is the same value FightTest expects in a guard's facing once it has turned to the
     * player.
     */
    static final int LEFT_FACING = 8192;

    Midlet run;
    Object level;

    @BeforeEach
    void playing() {
        run = Midlet.toTitle(3);
        run.newGame();
        level = run.get("Game", "level");
    }

    @AfterEach
    void stop() {
        run.stop();
    }

    Object first(String objects) {
        return ((Object[]) Midlet.get(level, objects))[0];
    }

    static int field(Object of, String name) {
        return ((Number) Midlet.get(of, name)).intValue();
    }

    int state() {
        return run.player("state");
    }

    void dies() {
        Midlet.waitFor(() -> state() == 11, 4000);
    }

    @Test
    void plateOpensTheGateWhichBlocksWhileShutAndShutsAfterItsWait() {
        Object gate = first("gates");
        // Holding RIGHT for 1 s from 500 must stop the player short of 516 while the gate at 520
        // is in state 0.
        run.place(500, 163, 0);
        run.hold(Midlet.RIGHT, 1000);
        Midlet.waitFor(() -> state() == 0, 2000);
        assertTrue(run.player("posX") < 516, "stopped by the shut gate");
        assertEquals(0, field(gate, "state"));

        // x 486 stands on the plate at 488, and the gate must move to state 2.
        run.place(486, 163, 0);
        Midlet.waitFor(() -> field(gate, "state") == 2, 2000);
        long open = System.currentTimeMillis();
        run.holdUntil(Midlet.RIGHT, () -> run.player("posX") > 540, 3000);
        Midlet.waitFor(() -> field(gate, "state") == 3, 8000);
        // 60 ticks at 70 ms are 4200 ms, so more than 3000 ms must pass before state 3.
        assertTrue(System.currentTimeMillis() - open > 3000, "open for its wait of 60 ticks");
        Midlet.waitFor(() -> field(gate, "state") == 0, 3000);
    }

    @Test
    void spikesRiseNearAndKillOneWhoRunsOrLandsNotOneWhoSteps() {
        Object spikes = first("spikes");
        run.place(262, 163, 0);
        // Standing 18 short of the spikes at 280 raises them to state 1.
        Midlet.waitFor(() -> field(spikes, "state") == 1, 2000);
        for (int k = 0; k < 3; k++) {
            // Three single steps, each awaited to state 0, must carry the player past 288 with no
            // health lost.
            run.push(Midlet.RIGHT);
            Midlet.waitFor(() -> state() == 0, 3000);
        }
        assertTrue(run.player("posX") > 288, "stepped across");
        assertEquals(3, run.player("health"));

        run.place(310, 163, LEFT_FACING);
        // Holding LEFT from 310 while facing left runs onto the spikes and must end in state 11.
        run.holdUntil(Midlet.LEFT, this::dying, 4000);
        dies();
        Midlet.waitFor(() -> state() == 0, 4000);

        // The player starts 43 pixels above row 6's feet over the spikes and must die on landing.
        run.place(280, 120, 0);
        dies();
    }

    boolean dying() {
        return state() == 11;
    }

    @Test
    void bladeKillsOneStandingInItWhileShut() {
        run.place(452, 163, 0);
        // 30 frames, about 2.1 s, at 452 just past the blade at 440 must leave the player
        // standing.
        run.frames(30);
        assertEquals(0, state());
        run.place(437, 163, 0);
        dies();
    }

    @Test
    void looseFloorFallsWhenSteppedOnAndHurtsTheGuardItLandsOn() {
        Object loose = first("looseFloors");
        Object guard = first("chasers");
        Midlet.setField(guard, "posX", 248);
        Midlet.setField(guard, "posY", 211);
        run.place(262, 163, LEFT_FACING);
        run.push(Midlet.LEFT);
        Midlet.waitFor(() -> field(loose, "state") == 1, 2000);
        Midlet.waitFor(() -> (Boolean) Midlet.get(loose, "disabled"), 3000);
        assertEquals(0, field(guard, "health"));
        Midlet.waitFor(() -> state() == 0 && run.player("posY") == 211, 4000);
        assertEquals(3, run.player("health"));
    }

    @Test
    void potionsAreDrunkWithDownGivingALifeUpToThreeFiveLivesOrTakingOne() {
        run.place(568, 163, 0);
        run.hold(Midlet.DOWN, 350);
        assertEquals(0, state(), "refused at 3 lives");
        Midlet.setField(run.player(), "health", 2);
        run.frames(5);
        assertEquals(0, state(), "not drunk without Down");
        // At health 2, holding DOWN at the +1 potion must reach state 24 and end with 3 health.
        run.holdUntil(Midlet.DOWN, () -> state() == 24, 2000);
        Midlet.waitFor(() -> state() == 0, 3000);
        assertEquals(3, run.player("health"));

        run.set("Game", "soundOn", false);
        run.place(600, 163, 0);
        run.holdUntil(Midlet.DOWN, () -> state() == 25, 2000);
        Midlet.waitFor(() -> state() == 0, 3000);
        assertEquals(5, run.player("health"));

        // At 644 facing right, the poison at 632 is behind the player. After a LEFT turn, DOWN
        // reaches state 26 and health drops from 5 to 4.
        run.place(644, 163, 0);
        run.hold(Midlet.DOWN, 350);
        assertEquals(0, state(), "refused with its back to the potion");
        run.push(Midlet.LEFT);
        Midlet.waitFor(() -> state() == 0, 3000);
        run.holdUntil(Midlet.DOWN, () -> state() == 26, 2000);
        Midlet.waitFor(() -> state() == 0, 3000);
        assertEquals(4, run.player("health"));
    }

    @Test
    void theSwordIsTakenAndMovesTheRespawnPoint() {
        Object[] items = (Object[]) Midlet.get(level, "items");
        Object sword = items[items.length - 1];
        run.place(856, 163, 0);
        Midlet.waitFor(() -> (Boolean) Midlet.get(sword, "disabled"), 2000);
        // Once the sword is taken, dying at the blade respawns the player at 856 instead of 40.
        run.place(437, 163, 0);
        dies();
        Midlet.waitFor(() -> state() == 0, 4000);
        assertEquals(856, run.player("posX"));
    }

    @Test
    void decorationsAnimate() {
        Object torch = first("mapObjects");
        int frame = field(torch, "frameIndex");
        Midlet.waitFor(() -> field(torch, "frameIndex") != frame, 2000);
    }
}
