/**
 * Ends the level: in state 0 it waits for the player (not in state 11) within 7 px of
 * Game.level.endTileX and endTileY, then sets the player to state 40, stores Game.levelTime and
 * enters state 1. Once that state's animation finishes it sets Game.gameState to 5.
 */
public class Trigger extends Actor {

    public Trigger(boolean isTemplate) {
        if (isTemplate) {
            loadData("d", false, false);
        } else {
            copyFrom(Game.triggerTemplate);
        }
        setState(2, 0);
    }

    final void update() {
        if (state == 0 && Game.player.state != 11
                && Game.player.posX > Game.level.endTileX - 8 && Game.player.posX < Game.level.endTileX + 8
                && Game.player.posY > Game.level.endTileY - 8 && Game.player.posY < Game.level.endTileY + 8) {
            Game.player.setState(40, -1);
            setState(1, 1);
            long now = System.currentTimeMillis();
            Game.levelTime = now - Game.level.startTime;
            return;
        }
        if (state == 1 ) {
            super.update();
            if (!isAnimationDone()) {
                return;
            }
            Game.gameState = 5;
        }
    }
}
