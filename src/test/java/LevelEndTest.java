/*
 * Plays level 1 to its exit door at x 904. It checks the opened door, the saved level, the best
 * and total times and the times screen, then pages through the after-level text into level 2.
 * Level 2's exit at x 150 ends the game: savedLevel goes back to 0, and two SELECTs return to the
 * title at level 0.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 9: the exit door, the times screen, the saved progress, the after-level text, the next level. */
class LevelEndTest {

    Midlet run;

    @AfterEach
    void stop() {
        run.stop();
    }

    /**
     * Starts 30 pixels left of the door and holds RIGHT until play stops, then expects gameState
     * 11.
     */
    void walkThroughTheExitDoor(int doorX) {
        run.place(doorX - 30, 163, 0);
        run.holdUntil(Midlet.RIGHT, () -> run.i("Game", "gameState") != 4, 5000);
        run.waitFor("gameState", 11, 3000);
    }

    @Test
    void exitDoorTimesSaveTextNextLevelAndAfterTheLastTheTitle() {
        run = Midlet.toTitle(3);
        run.newGame();
        Object door = ((Object[]) Midlet.get(run.get("Game", "level"), "doors"))[1];
        walkThroughTheExitDoor(904);
        assertEquals(1, ((Number) Midlet.get(door, "state")).intValue(), "the door opened");
        Midlet.waitFor(() -> run.get("Game", "level") == null, 1000);
        assertEquals(1, run.i("Game", "savedLevel"));
        long levelTime = ((Number) run.get("Game", "levelTime")).longValue();
        // On a fresh save, the first best time and the total time both equal this level's time.
        assertEquals(levelTime, ((long[]) run.get("Game", "bestTimes"))[0]);
        assertEquals(levelTime, ((Number) run.get("Game", "totalTime")).longValue());
        Midlet.waitFor(() -> run.count(0xffffff, 0, 30, 176, 150) > 50, 2000); // the times are shown

        run.tap('5');
        run.waitFor("gameState", 6, 1000);
        run.pageDrawn();
        run.tap('5');
        assertEquals(6, run.i("Game", "gameState"), "second page of the text");
        run.pageDrawn();
        run.tap('5');
        run.waitForPlay();
        assertEquals(1, run.i("Game", "currentLevel"));

        walkThroughTheExitDoor(150);
        Midlet.waitFor(() -> run.get("Game", "level") == null, 1000);
        assertEquals(0, run.i("Game", "savedLevel"));
        run.tap(Midlet.SELECT);
        run.waitFor("gameState", 6, 1000);
        run.tap(Midlet.SELECT);
        run.waitFor("gameState", 2, 1000);
        assertEquals(0, run.i("Game", "currentLevel"));
    }
}
