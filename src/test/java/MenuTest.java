/*
 * Tests the phone list, the title screen and the main menu. Most tests start from Midlet.toTitle,
 * which wipes the saved store and picks a phone row before reaching the title. The first test uses
 * Midlet.start(true) alone, so it can walk the phone list itself. Entries are chosen by action
 * code, and the results are read from Game fields.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 2 to 4: the phone choice, the title screen and the main menu. */
class MenuTest {

    Midlet run;

    @AfterEach
    void stop() {
        // Skipped once Exit has released the game, because stop needs the Game instance.
        if (run != null && run.get("PrinceOfPersia", "game") != null) {
            run.stop();
        }
    }

    @Test
    void phoneChoiceSetsLayoutPagesAndTipsThenTitle() {
        run = Midlet.start(true);
        Midlet.waitFor(() -> run.b("Game", "menuOpen") && run.i("Game", "menuKind") == 2, 4000);
        for (int k = 0; k < 4; k++) {
            // Four DOWNs from the first row pick phone 5, which must set 2 help pages and switch
            // menuKind to 3.
            run.tap(Midlet.DOWN);
        }
        run.tap(Midlet.SELECT);
        assertEquals(5, run.i("Game", "phone"));
        assertEquals(2, run.i("Game", "helpPages"));
        assertEquals(3, run.i("Game", "menuKind"));
        assertEquals("Press left, right to walk", ((String[][]) run.get("Game", "hintTexts"))[0][0]);
        long shown = System.currentTimeMillis();
        Midlet.waitFor(() -> run.i("Game", "gameState") == 2 && !run.b("Game", "menuOpen"), 4000);
        assertTrue(System.currentTimeMillis() - shown >= 1900, "Profile selected shows for 2 s");
    }

    @Test
    void titleKeyOpensMenuWhichWrapsAround() {
        run = Midlet.toTitle(3);
        run.openMainMenu();
        assertEquals(0, run.i("Game", "menuIndex"));
        // UP from entry 0 wraps to 7 and DOWN wraps back, so the main menu's last index is 7.
        run.tap(Midlet.UP);
        assertEquals(7, run.i("Game", "menuIndex"));
        run.tap(Midlet.DOWN);
        assertEquals(0, run.i("Game", "menuIndex"));
        // 63586 must act as select: the story opens in gameState 3 and exitRequested stays false.
        run.tap(63586);
        run.waitFor("gameState", 3, 2000);
        assertFalse(run.b("Game", "exitRequested"), "63586 selects in a menu");
    }

    @Test
    void newGameTurnsStoryPagesThenStartsLevelOne() {
        run = Midlet.toTitle(3);
        run.openMainMenu();
        run.choose(9);
        run.waitFor("gameState", 3, 2000);
        run.pageDrawn();
        int firstPageEnd = run.i("Game", "textEnd");
        run.tap('5');
        assertEquals(3, run.i("Game", "gameState"));
        // Turning the page moves textPos to where the first page ended. SELECT then skips the rest
        // and starts level 0.
        assertEquals(firstPageEnd, run.i("Game", "textPos"));
        run.tap(Midlet.SELECT);
        run.waitForPlay();
        assertEquals(0, run.i("Game", "currentLevel"));
        assertNotNull(run.get("Game", "level"));
    }

    @Test
    void continueOnLevelOneShowsTheStoryFirst() {
        run = Midlet.toTitle(3);
        run.openMainMenu();
        // On a fresh save, action 1 leads to gameState 3 on level 0, as New Game does.
        run.choose(1);
        assertEquals(3, run.i("Game", "gameState"));
        assertEquals(0, run.i("Game", "currentLevel"));
    }

    @Test
    void soundAndTipsToggleWithTheirLabels() {
        run = Midlet.toTitle(3);
        run.openMainMenu();
        run.choose(3);
        assertFalse(run.b("Game", "soundOn"));
        assertTrue(run.b("Game", "menuOpen"));
        // Action 3 turns sound off and leaves the menu open. The entry at index 1 then carries
        // action 2, which turns sound on again.
        assertEquals(2, ((int[][]) run.get("Game", "menuActions"))[0][1]);
        run.choose(2);
        assertTrue(run.b("Game", "soundOn"));
        run.choose(5);
        assertFalse(run.b("Game", "tipsOn"));
        // Likewise, action 5 turns tips off, and index 2 then carries action 4.
        assertEquals(4, ((int[][]) run.get("Game", "menuActions"))[0][2]);
    }

    @Test
    void aboutPagesThroughThenTitle() {
        run = Midlet.toTitle(0);
        run.openMainMenu();
        run.choose(11);
        run.waitFor("gameState", 8, 1000);
        run.tap('5');
        run.tap('5');
        // Two page turns reach aboutPage 2, and a third returns to the title with the menu closed.
        assertEquals(2, run.i("Game", "aboutPage"));
        run.tap('5');
        run.waitFor("gameState", 2, 1000);
        assertFalse(run.b("Game", "menuOpen"));
    }

    @Test
    void controlsShowEveryPageOfTheChosenLayout() {
        run = Midlet.toTitle(0);
        run.openMainMenu();
        run.choose(12);
        run.waitFor("gameState", 9, 1000);
        // With phone row 0, four turns step helpPage through 1 to 4, and a fifth returns to the
        // title.
        for (int page = 1; page <= 4; page++) {
            run.tap('5');
            assertEquals(page, run.i("Game", "helpPage"));
        }
        run.tap('5');
        run.waitFor("gameState", 2, 1000);
    }

    @Test
    void choosePhoneFromTheMainMenu() {
        run = Midlet.toTitle(3);
        run.openMainMenu();
        run.choose(19);
        // The phone list opens on index 3, the row that toTitle picked.
        Midlet.waitFor(() -> run.i("Game", "menuKind") == 2 && run.i("Game", "menuIndex") == 3, 1000);
        run.tap(Midlet.UP);
        run.tap(Midlet.SELECT);
        assertEquals(3, run.i("Game", "phone"));
        Midlet.waitFor(() -> run.i("Game", "gameState") == 2 && !run.b("Game", "menuOpen"), 4000);
    }

    @Test
    void exitEndsTheMidlet() {
        run = Midlet.toTitle(3);
        run.openMainMenu();
        run.choose(6);
        Midlet.waitFor(() -> run.get("PrinceOfPersia", "game") == null, 5000);
    }
}
