/*
 * Drives a new level 1 game by keys and checks the player's fields, the view and the drawn screen.
 * playing() gives each test a fresh game and stop() ends it, waitFor puts a time limit on each
 * step, and place() moves the player straight to a spot. Positions use 16-pixel columns and floors
 * 48 pixels apart.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 5: moving in level 1, whose floors have their feet at y 163 (row 6), 211, 259 and 307. */
class MoveTest {

    /**
     * Same value as the DirectGraphics mirror manipulation; the player's facing holds it after the
     * left turn.
     */
    static final int LEFT_FACING = 8192;
    static final int WHITE = 0xffffff;

    Midlet run;

    @BeforeEach
    void playing() {
        run = Midlet.toTitle(3);
        run.newGame();
    }

    @AfterEach
    void stop() {
        run.stop();
    }

    int state() {
        return run.player("state");
    }

    void waitStanding() {
        Midlet.waitFor(() -> state() == 0, 4000);
    }

    @Test
    void walkRunStopAndTurn() {
        run.push(Midlet.RIGHT);
        Midlet.waitFor(() -> state() == 3, 2000);
        waitStanding();
        int walked = run.player("posX");
        // The player starts at x 40, so one step must move it less than 20 pixels.
        assertTrue(walked > 40 && walked < 60, "one step: " + walked);

        run.holdUntil(Midlet.RIGHT, () -> state() == 2, 2000);
        Midlet.waitFor(() -> state() == 3, 2000);
        waitStanding();
        assertTrue(run.player("posX") > walked + 10);

        run.holdUntil(Midlet.LEFT, () -> state() == 5, 2000);
        waitStanding();
        assertEquals(LEFT_FACING, run.player("facing"));
    }

    @Test
    void jumpInPlaceAndRunningJumpAcrossTheGap() {
        run.push(Midlet.UP);
        Midlet.waitFor(() -> state() == 4, 2000);
        waitStanding();
        assertEquals(40, run.player("posX"));

        run.place(296, 163, 0);
        // The run-up from 296 reaches 326, about 26 pixels short of the gap at 352. The
        // running-jump table then moves 5 × 2 × 6 = 60 pixels in its first five frames and 20 in
        // the last five.
        run.holdUntil(Midlet.RIGHT, () -> run.player("posX") >= 326, 3000);
        run.press(Midlet.RIGHT);
        run.push(Midlet.UP);
        Midlet.waitFor(() -> state() == 4, 1000);
        run.release(Midlet.RIGHT);
        waitStanding();
        assertTrue(run.player("posX") > 384, "beyond the gap at 352..383");
        assertEquals(163, run.player("posY"));
    }

    @Test
    void climbDownHangClimbBackDropAndClimbUpALedge() {
        run.place(116, 163, 0);
        run.push(Midlet.DOWN);
        Midlet.waitFor(() -> state() == 7, 3000);
        // The climb-down table moves 1 + 6 × 2 × 3 = 37 pixels, so the hang is at 163 + 37 = 200.
        assertEquals(200, run.player("posY"));
        run.push(Midlet.UP);
        waitStanding();
        assertEquals(163, run.player("posY"));

        run.push(Midlet.DOWN);
        Midlet.waitFor(() -> state() == 7, 3000);
        run.push(Midlet.DOWN);
        Midlet.waitFor(() -> state() == 0 && run.player("posY") == 211, 3000);

        run.place(196, 211, 0);
        // From 211 the jump-up moves 4 × 3 = 12 pixels and the pull-up 6 × 2 × 3 = 36, which
        // together make the 48 pixels up to the ledge at 163.
        run.holdUntil(Midlet.UP, () -> state() == 6, 1000);
        waitStanding();
        assertEquals(163, run.player("posY"));
        assertEquals(3, run.player("health"));
    }

    @Test
    void fallsCostNothingOneOrFiveLivesByHeight() {
        run.place(116, 163, 0);
        run.holdUntil(Midlet.RIGHT, () -> state() == -1, 3000);
        waitStanding();
        assertEquals(211, run.player("posY"));
        assertEquals(3, run.player("health"));

        // From 330 the walk runs into the gap at 352..383, a 96-pixel drop to 259 that costs one
        // life.
        run.place(330, 163, 0);
        run.holdUntil(Midlet.RIGHT, () -> state() == -1, 3000);
        waitStanding();
        assertEquals(259, run.player("posY"));
        assertEquals(2, run.player("health"));

        // The pit at 784..815, left of 824, drops 144 pixels to 307, which takes the remaining two
        // lives.
        run.place(824, 163, LEFT_FACING);
        run.holdUntil(Midlet.LEFT, () -> state() == -1, 3000);
        Midlet.waitFor(() -> state() == 11, 4000);
        assertEquals(0, run.player("health"));
    }

    @Test
    void viewFollowsAndHudShowsClockAndLives() {
        run.place(500, 163, 0);
        Object level = run.get("Game", "level");
        // The scroll target keeps the player 88 pixels, half the 176-pixel screen, from the left
        // edge: 500 − 88 = 412.
        Midlet.waitFor(() -> ((Number) Midlet.get(level, "scrollTargetX")).intValue() == 500 - 88, 1000);

        // Each life icon is a 7 × 6 block of this red, which is 42 pixels.
        assertEquals(3 * 42, run.count(0xff2020, 0, 0, 60, 24), "three life icons");
        int[] before = run.screen();
        Midlet.pause(1100);
        int[] after = run.screen();
        boolean ticked = false;
        // Rows 7 to 17 and columns 95 to 99 hold one 5 × 11 clock digit, and at least one of its
        // pixels must change within 1.1 s.
        for (int y = 7; y < 18; y++) {
            for (int x = 95; x < 100; x++) {
                ticked |= before[y * 176 + x] != after[y * 176 + x];
            }
        }
        assertTrue(ticked, "the seconds digit changes");
    }

    @Test
    void tipsShowNearTheirPointsOnlyWhenTipsAreOn() {
        Midlet.waitFor(() -> "Press 4 and 6 to walk".equals(Midlet.get(run.get("Game", "level"), "statusText")), 1000);
        // More than 20 white pixels in the 24-row strip from row 184 count as a tip shown.
        Midlet.waitFor(() -> run.count(WHITE, 0, 184, 176, 24) > 20, 1000); // the tip is shown

        run.tap(Midlet.SOFT);
        Midlet.waitFor(() -> run.b("Game", "menuOpen"), 2000);
        run.choose(5);
        run.choose(0);
        Midlet.waitFor(() -> run.count(WHITE, 0, 184, 176, 24) == 0, 1000);
    }
}
