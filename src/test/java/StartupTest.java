import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartupTest {

    Midlet run;

    @AfterEach
    void stop() {
        if (run != null) {
            run.stop();
        }
    }

    @Test
    void logoDataLoadThenCreditsThenPhoneChoice() {
        run = Midlet.start(true);
        assertEquals(1, run.i("Game", "gameState"));
        assertNotNull(run.get("Game", "player"));
        Midlet.waitFor(() -> run.i("Game", "gameState") == 15, 4000);
    }
}
