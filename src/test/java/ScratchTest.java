import org.junit.jupiter.api.Test;

class ScratchTest {
    @Test
    void trace() {
        Midlet run = Midlet.toTitle(3);
        run.newGame();
        Thread t = new Thread(() -> { for (int k = 0; k < 200; k++) { System.out.println("TR " + k + " st=" + run.player("state") + " x=" + run.player("posX") + " y=" + run.player("posY") + " f=" + run.player("facing") + " hp=" + run.player("health") + " fr=" + run.player("frameIndex")); Midlet.pause(70);} });
        t.start();
        run.place(296, 163, 0);
        run.holdUntil(Midlet.RIGHT, () -> run.player("posX") >= 326, 3000);
        run.press(Midlet.RIGHT);
        run.push(Midlet.UP);
        run.frames(30);
        run.release(Midlet.RIGHT);
        run.frames(20);
        run.place(330, 163, 0);
        run.holdUntil(Midlet.RIGHT, () -> run.player("state") == -1, 3000);
        run.frames(40);
        try { t.join(); } catch (Exception e) {}
        run.stop();
    }
}
