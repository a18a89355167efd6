/*
 * Tests the in-game menu opened with the soft key, the pause and the typed key codes, each from a
 * fresh level 1 with phone row 3. Level time is measured as wall clock minus LevelView.startTime.
 * Menu or pause time left out of the level therefore shows as a small difference after resuming.
 * Entries are picked by their action code through Midlet.choose.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 10 to 12: the in-game menu, the pause when the canvas is hidden, and the key codes. */
class InGameMenuTest {

    Midlet run;

    @AfterEach
    void stop() {
        // Skipped when the game is already gone, as after Exit, because stop sets a field on the
        // Game instance and waits for its release.
        if (run != null && run.get("PrinceOfPersia", "game") != null) {
            run.stop();
        }
    }

    void playing() {
        run = Midlet.toTitle(3);
        run.newGame();
    }

    long levelMillis() {
        return System.currentTimeMillis() - ((Number) run.get("LevelView", "startTime")).longValue();
    }

    void openGameMenu() {
        run.tap(Midlet.SOFT);
        Midlet.waitFor(() -> run.b("Game", "menuOpen") && run.i("Game", "menuKind") == 1, 2000);
    }

    @Test
    void resumeLeavesMenuTimeOutOfTheLevelTime() {
        playing();
        run.frames(10);
        openGameMenu();
        long atMenu = levelMillis();
        Midlet.pause(1500);
        run.choose(0);
        assertFalse(run.b("Game", "menuOpen"));
        assertEquals(4, run.i("Game", "gameState"));
        // About 1500 ms passed in the menu, so a difference under 500 ms shows that time was not
        // added to the level.
        assertTrue(levelMillis() - atMenu < 500, "menu time counted");
    }

    @Test
    void pauseClosesTheCurtainAndAnyKeyResumesWithoutCountingIt() {
        playing();
        run.frames(10);
        openGameMenu();
        run.choose(7);
        run.waitFor("gameState", 12, 1000);
        Midlet.waitFor(() -> run.i("Game", "pauseHeight") >= 104, 3000);
        // This is above 500 because 10 frames, about 700 ms, ran before the menu opened.
        long paused = ((Number) run.get("Game", "pausedLevelTime")).longValue();
        assertTrue(paused > 500);
        Midlet.pause(1000);
        run.tap('5');
        run.waitFor("gameState", 4, 1000);
        // 1000 ms of pause passed, so a difference under 500 ms after resuming shows the pause was
        // left out.
        assertTrue(levelMillis() - paused < 500, "pause counted");
    }

    @Test
    void restartPutsThePlayerBackAtTheStart() {
        playing();
        run.holdUntil(Midlet.RIGHT, () -> run.player("posX") > 80, 4000);
        run.frames(10);
        openGameMenu();
        run.choose(8);
        Midlet.waitFor(() -> run.player("posX") == 40, 2000);
        run.waitFor("gameState", 4, 1000);
    }

    @Test
    void mainMenuReleasesTheLevel() {
        playing();
        openGameMenu();
        run.choose(10);
        run.waitFor("gameState", 2, 1000);
        assertNull(run.get("Game", "level"));
    }

    @Test
    void choosePhoneDuringPlayReturnsToPlay() {
        playing();
        openGameMenu();
        run.choose(19);
        run.waitFor("gameState", 16, 1000);
        // UP then SELECT in the phone list ends at phone 3, after which play must resume with the
        // menu closed.
        run.tap(Midlet.UP);
        run.tap(Midlet.SELECT);
        assertEquals(3, run.i("Game", "phone"));
        Midlet.waitFor(() -> run.i("Game", "gameState") == 4 && !run.b("Game", "menuOpen"), 4000);
    }

    @Test
    void exitFromTheGameMenuEndsTheMidlet() {
        playing();
        openGameMenu();
        run.choose(6);
        Midlet.waitFor(() -> run.get("PrinceOfPersia", "game") == null, 5000);
    }

    @Test
    void hidingTheCanvasDuringPlayOpensThePause() {
        playing();
        Object canvas = run.display().getCurrent();
        // Hiding the canvas must give gameState 12 with pauseHeight already at 104, while the
        // menu's pause needs a wait to reach it.
        run.display().setCurrent(new Form("call"));
        run.waitFor("gameState", 12, 2000);
        assertEquals(104, run.i("Game", "pauseHeight"));
        run.display().setCurrent((javax.microedition.lcdui.Displayable) canvas);
    }

    @Test
    void keyCodesToggleTeleportAndInvulnerability() {
        playing();
        openGameMenu();
        // With the menu open, typing * 8 3 5 turns teleport on and closes the menu.
        for (int key : new int[] { '*', '8', '3', '5' }) {
            run.tap(key);
        }
        assertTrue(run.b("Game", "teleportOn"));
        assertFalse(run.b("Game", "menuOpen"));
        Midlet.waitFor(() -> "TELEPORT ON. * TO USE".equals(Midlet.get(run.get("Game", "level"), "statusText")), 2000);

        openGameMenu();
        for (int key : new int[] { '*', '4', '6' }) {
            run.tap(key);
        }
        // The last key of * 4 6 3 is held for 300 ms, and state 0 shows the key did not move the
        // player.
        run.hold('3', 300);
        assertEquals(0, run.player("state"), "the closing key is not played");
        assertTrue((Boolean) Midlet.get(run.player(), "invulnerable"));
        Midlet.waitFor(() -> "GOD MODE".equals(Midlet.get(run.get("Game", "level"), "statusText")), 2000);

        Object level = run.get("Game", "level");
        // With teleport on, * puts the player on endTileX, and the level ends in gameState 11, as
        // through the exit door in LevelEndTest.
        run.tap('*');
        assertEquals(((Number) Midlet.get(level, "endTileX")).intValue(), run.player("posX"));
        run.waitFor("gameState", 11, 3000);
    }
}
