/**
 * Loose floor; state 2 is the drop, state 3 is landed, state 1 is triggered.
 */
public class Walker extends Actor {

    /**
     * startX and startY are restored by reset.
     */
    int startX;
    int startY;
    /**
     * Added to every sequence number, so variants share the same states with different animations.
     */
    int offset;
    /**
     * Whether the tile it landed on has collision value 28.
     */
    boolean onLooseFloor;

    public Walker(boolean isTemplate) {
        if (isTemplate) {
            loadData("f", false, false);
        } else {
            copyFrom(Game.walkerTemplate);
        }
        facing = 0;
        layer = 0;
    }

    final void update() {
        if (disabled) {
            return;
        }
        if (state == 3) {
            if (onLooseFloor) {
                // Landed on another loose floor (28), it falls again once that one is gone.
                if (Game.level.getCollision(posX, posY - 4, true) == -1) {
                    setState(2, -1);
                }
            }
            return;
        }
        else if (state == 1) {
            super.update();
            if (isAnimationDone()) {
                // After the trigger animation it starts dropping.
                setState(2, 2 + offset);
            }
            return;
        }
        int characterCount = Game.level.characterCount;
        if (state == 2) {
            // Drops one pixel at a time, at most 20 per update, until getCollision 4 px above posY
            // finds a tile.
            int i = 0;
            for (; i < 20; i++) {
                int c = Game.level.getCollision(posX, posY - 4, true);
                if (c != -1) {
                    onLooseFloor = c == 28;
                    break;
                }
                posY++;
                // Index 0 is skipped; any other character not in state 12 and not disabled, within
                // 9 px horizontally and 1 to 17 px below, is defeated through onTouch, and the
                // floor disappears.
                for (int b = 1; b < characterCount; b++) {
                    int x = Game.level.characters[b].posX;
                    int y = Game.level.characters[b].posY;
                    if (Game.level.characters[b].state != 12
                            && !Game.level.characters[b].disabled
                            && x >= posX - 9 && x <= posX + 9
                            && y > posY && y < posY + 18) {
                        Game.level.characters[b].onTouch();
                        disabled = true;
                    }
                }
                if (disabled) {
                    return;
                }
            }
            // Fewer than 20 steps means ground was found, so it lands; otherwise it keeps falling
            // next update.
            if (i < 20) {
                setState(3, 3 + offset);
            }
            return;
        }
        // Idle floors outside the view are not checked.
        if (isOutOfView()) {
            return;
        }
        for (int i = 0; i < characterCount; i++) {
            if (Game.level.characters[i].standing) {
                int x = Game.level.characters[i].posX;
                int y = Game.level.characters[i].posY;
                // A standing character within 9 px horizontally and 0 to 6 px above posY triggers
                // the drop.
                if (x >= posX - 9 && x <= posX + 9
                        && y <= posY && y >= posY - 6) {
                    setState(1, 1 + offset);
                    break;
                }
            }
        }
    }

    final boolean isSolidAt(int x, int y) {
        if (disabled) {
            return false;
        }
        // Solid only while idle or triggered; the triggered state reaches 10 pixels up instead of
        // 5.
        if (state != 2 && state != 3) {
            if (x >= posX - 9 && x <= posX + 9 ) {
                if (state == 1) {
                    return y <= posY && y >= posY - 10;
                } else {
                    return y <= posY && y >= posY - 5;
                }
            }
        }
        return false;
    }

    final void reset() {
        disabled = false;
        posX = startX;
        posY = startY;
        onLooseFloor = false;
        // Back to idle with the variant's sequence.
        setState(0, 0 + offset);
    }
}
