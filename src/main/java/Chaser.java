/*
 * Runs one enemy through a numbered state machine on every update call. Each update measures the
 * horizontal distance to Game.player and turns toward it. The base class then advances the
 * animation, and the switch picks the next state: approach, hold, attack, parry, recoil, fall or
 * die. setState adds falling, blocking and sounds when some states are entered, and onTouch is the
 * shared defeat path used by takeDamage and by long falls. A non-template instance copies
 * Game.chaserTemplate, so the template (built with isTemplate true) must exist first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Chaser extends Actor {

    /**
     * startX, startY and startFacing are what reset restores; ticks counts update calls and is the
     * clock for the reaction window measured from lastReactTick.
     */
    int startX, startY, startFacing, ticks, lastReactTick;
    /**
     * Millisecond timestamps; state 4 measures elapsed time from lastTurnTime and lastAttackTime
     * against the delays below.
     */
    long now, lastTurnTime, lastAttackTime;
    /**
     * Absolute horizontal distance to the player, recomputed at the top of every update.
     */
    int heroDistance;
    long chaseDelay, chaseCooldown, attackCooldown;
    /**
     * Set by onFall and by long landings; it mutes the defeat sound in onTouch and shifts the
     * sinking sequence 12 px.
     */
    boolean fell;
    int fallTicks;
    /**
     * healthBarState is 0 while hidden, 1 while blinking and 2 while steadily shown.
     */
    int startHealth, healthBarState;
    long healthBarStart;

    public Chaser(boolean isTemplate) {
        if (isTemplate) {
            loadData("e", false, false);
        } else {
            copyFrom(Game.chaserTemplate);
        }
        ticks = 0;
        lastReactTick = 0;
        standing = true;
        falling = true;
        disabled = false;
        // Both timestamps start at creation, so the first parry and attack wait a full delay.
        now = System.currentTimeMillis();
        lastTurnTime = lastAttackTime = now;
    }

    final void update() {
        if (disabled) {
            return;
        }
        now = System.currentTimeMillis();
        heroDistance = posX - Game.player.posX;
        if (heroDistance < 0) {
            heroDistance = -heroDistance;
        }
        // States 10 and 12 are death sequences whose facing must not be changed by turning.
        if (state != 10 && state != 12) {
            faceHero(false);
        }
        // The base update runs before the switch, so isAnimationDone and frameIndex reflect this
        // frame.
        super.update();
        ticks++;
        switch (state) {
            case 0:
                // A player within 36 px goes straight to the combat stance (4); a farther one is
                // approached through state 1.
                if (engageHero()) {
                    if (isHeroClose()) {
                        setState(4, 5);
                    } else {
                        setState(1, 0);
                    }
                }
                break;
            case 1:
                if (!engageHero()) {
                    setState(3, 2);
                } else if (isHeroClose() && heroDistance >= 24) {
                    setState(3, 2);
                } else {
                    setState(2, 1);
                }
                break;
            case 2:
                // Running into a wall ends in state 13, whose animation returns to state 4.
                if (hasCollision) {
                    setState(13, 12);
                    break;
                }
                if (!engageHero()) {
                    setState(3, 2);
                } else if (isHeroClose() && heroDistance >= 24) {
                    setState(3, 2);
                }
                break;
            case 3:
                if (!isHeroClose()) {
                    setState(0, 5);
                    break;
                }
                setState(4, 5);
                break;
            case 4:
                if (!engageHero()) {
                    break;
                }
                if (!isHeroClose() && Game.player.state != 19) {
                    setState(5, 6);
                    break;
                }
                // While the player is in state 19 and close, every fourth tick falls back through
                // state 13.
                if (Game.player.state == 19 && isHeroClose() && ticks % 4 == 0) {
                    setState(13, 12);
                }
                // Spacing: between 5 and 19 px it steps back through 13 if canMoveBy(-4, 0)
                // allows, else re-approaches; at 4 px or less it re-approaches if there is room at
                // +4.
                if (heroDistance < 20) {
                    if (heroDistance > 4) {
                        if (canMoveBy(-4, 0)) {
                            setState(13, 12);
                        } else if (canMoveBy(8, 0)) {
                            setState(1, 0);
                        }
                    } else if (canMoveBy(4, 0)) {
                        setState(1, 0);
                    }
                }
                // Against a player in state 19, after chaseDelay has elapsed: under 17 px it does
                // nothing this update, otherwise it turns to the player strictly.
                if (Game.player.state == 19 && now - lastTurnTime > chaseDelay) {
                    if (heroDistance < 17) {
                        return;
                    }
                    faceHero(true);
                    if (ticks > (lastReactTick + 6)) {
                        // Example: posX 100 facing 0 and player at 130 gives 130 < 138, so it
                        // enters state 8 and waits to parry.
                        if ((facing == 0 && Game.player.posX < (posX + 38)) || (facing != 0 && Game.player.posX > (posX - 38))) {
                            setState(8, -1);
                        }
                        // The timer restarts even when the player was out of reach, so chaseDelay
                        // must pass again.
                        lastTurnTime = now;
                    }
                    return;
                }
                // Attacks only once both cooldowns have elapsed, from at least 16 px, and when the
                // player is not in state 20.
                if (Game.player.state != 20 && now - lastAttackTime > attackCooldown && now - lastTurnTime > chaseCooldown) {
                    if (heroDistance < 16) {
                        return;
                    }
                    faceHero(true);
                    if (ticks > (lastReactTick + 6)) {
                        setState(6, 7);
                        lastAttackTime = now;
                    }
                }
                break;
            case 5:
                if (!isAnimationDone()) {
                    return;
                }
                setState(4, 5);
                break;
            case 6:
                // The hit lands only on animation frame 4, reaching 36 px on the facing side, and
                // not while the player is in state 11, 21 or 22.
                if (frameIndex == 4 && Game.player.state != 22 && Game.player.state != 11 && Game.player.state != 21) {
                    if (facing != 0) {
                        if (Game.player.posX >= posX - 36) {
                            Game.player.takeDamage();
                        }
                    } else if (Game.player.posX <= posX + 36) {
                        Game.player.takeDamage();
                    }
                }
                if (!isAnimationDone()) {
                    return;
                }
                setState(4, 5);
                break;
            case 7:
                // After a parry (entered from state 8) it slides by moveBy(-1, 0) each update
                // while within 32 px of the player.
                if (prevState == 8) {
                    if (facing == 0) {
                        if (posX > Game.player.posX - 32) {
                            moveBy(-1, 0);
                        }
                    } else if (posX < Game.player.posX + 32) {
                        moveBy(-1, 0);
                    }
                }
                if (!isAnimationDone()) {
                    return;
                }
                setState(4, 5);
                break;
            case 8:
                if (Game.player.state != 19) {
                    setState(4, 5);
                    return;
                }
                // Once the player's animation is past frame 3 the chaser parries the strike and
                // moves into state 7.
                if (Game.player.frameIndex > 3) {
                    setState(7, 8);
                    Game.player.onParried();
                }
                break;
            case 9:
                // Recoil normally waits for its animation, but a zero-health enemy at frame 0
                // leaves at once.
                if (!isAnimationDone()
                        && !(health == 0 && frameIndex == 0)) {
                    return;
                }
                setState(4, 5);
                break;
            case 10:
                // Matches the player's facing because draw renders state 10 with the player's
                // image.
                facing = Game.player.facing;
                if (!isAnimationDone()) {
                    return;
                }
                disabled = true;
                break;
            case 11:
                // Drops up to 6 px per update; setting i to 10 ends the loop once ground is one
                // pixel below, and spikes end the update early.
                for (int i = 0; i < 6; i++) {
                    if (checkSpikes()) {
                        return;
                    }
                    if (Game.level.getCollision(posX, posY + 1, true) != -1) {
                        i = 10;
                    } else {
                        posY++;
                    }
                }
                if (Game.level.getCollision(posX, posY + 1, true) != -1) {
                    // Lifts the enemy out of any overlap with solid tiles before deciding the
                    // outcome.
                    while (Game.level.getCollision(posX, posY, true) != -1) {
                        posY--;
                    }
                    // A fall of under two ticks ends in state 0; a longer one is a defeat via
                    // onTouch.
                    if (fallTicks < 2) {
                        setState(0, 5);
                        break;
                    }
                    fell = true;
                    // State is set directly rather than through setState, so onTouch sees state 9
                    // and chooses the sinking sequence with the fell shift.
                    frameTimer = -1;
                    state = 9;
                    onTouch();
                    return;
                }
                fallTicks++;
                break;
            case 12:
                if (!isAnimationDone()) {
                    return;
                }
                // After its animation, sinks 10 px per update until more than 228 px below
                // scrollTargetY, then is disabled.
                if ((posY - Game.level.scrollTargetY) > 228) {
                    disabled = true;
                    break;
                } else {
                    posY += 10;
                    break;
                }
            case 13:
                if (!isAnimationDone()) {
                    return;
                }
                setState(4, 5);
                break;
        }
    }

    /**
     * Puts the enemy back at its start; setState(0, 5) re-enables falling and blocking.
     */
    final void reset() {
        setState(0, 5);
        posX = startX;
        posY = startY;
        facing = startFacing;
        health = startHealth;
        disabled = false;
        layer = 0;
        fell = false;
        healthBarState = 0;
    }

    /**
     * True when the player is within 71 px horizontally and 2 px vertically, and as a side effect
     * claims Game.player.target, or releases it when out of range.
     */
    private final boolean engageHero() {
        if (Game.player.posX < posX + 72 && Game.player.posX > posX - 72
                && Game.player.posY < posY + 3 && Game.player.posY > posY - 3) {
            Game.player.target = this;
            return true;
        }
        if (Game.player.target == this) {
            Game.player.target = null;
        }
        return false;
    }

    /**
     * Like engageHero with a 36 px inclusive reach, but without touching the player's target.
     */
    private final boolean isHeroClose() {
        if (Game.player.posX <= posX + 36 && Game.player.posX >= posX - 36
                && Game.player.posY < posY + 3 && Game.player.posY > posY - 3) {
            return true;
        }
        return false;
    }

    /**
     * Defeat: sets health to 0, clears the player's target and Game.healthBarChaser, and picks a
     * sequence from the current state.
     */
    final void onTouch() {
        if (!fell) {
            Game.playSound(3);
        }
        stopFalling();
        unblock();
        health = 0;
        // Any state other than 9 plays death sequence 10 facing as the player does; from state 9
        // (killing blow or long fall) it sinks via state 12 on layer 1.
        if (state != 9) {
            facing = Game.player.facing;
            setState(10, 11);
        } else {
            setState(12, 10);
            if (fell) {
                moveBy(12, 0);
            }
            layer = 1;
        }
        // The player sheathes the sword once this enemy is gone.
        if (Game.player.swordDrawn) {
            Game.player.sheatheNext = true;
        }
        Game.player.target = null;
        Game.healthBarChaser = null;
    }

    /**
     * Entry hooks run before the base setState: state 0 falls and blocks, 7 plays the parry sound,
     * and 9 at zero health stops falling and blocking.
     */
    final void setState(int newState, int newSequence) {
        switch (newState) {
            case 0:
                startFalling();
                block();
                break;
            case 7:
                Game.playSound(5);
                break;
            case 9:
                if (health == 0) {
                    stopFalling();
                    unblock();
                }
                break;
        }
        super.setState(newState, newSequence);
    }

    final void draw(int layer) {
        if (disabled) {
            return;
        }
        // State 10 draws with the player's image and mirror axis 365, then restores the own image
        // and axis 290.
        if (state == 10) {
            Image savedImage = image;
            image = Game.player.image;
            mirrorAxis = 365;
            super.draw(layer);
            image = savedImage;
            mirrorAxis = 290;
        } else {
            super.draw(layer);
        }
    }

    /**
     * Only turns when engaged; a non-strict call also leaves facing alone within 26 px, so close
     * contact does not flip it back and forth.
     */
    private final void faceHero(boolean strict) {
        if (!engageHero()) {
            return;
        }
        if (!strict && heroDistance <= 26) {
            return;
        }
        if (facing == 0) {
            if (Game.player.posX < posX) {
                facing = 8192;
            }
        } else if (Game.player.posX >= posX) {
            facing = 0;
        }
    }

    final void takeDamage() {
        // Hits during recoil or death are ignored; example: health 3 becomes 2 with sound 4 and a
        // restarted state 9, while health 1 becomes 0 and goes through onTouch.
        if (state == 9 || state == 10 || state == 12) {
            return;
        }
        health--;
        if (health > 0) {
            Game.playSound(4);
            setState(9, 9);
            // frameTimer -1 starts the animation again from the beginning.
            frameTimer = -1;
        } else {
            state = 9;
            onTouch();
        }
    }

    final void drawHealthBar() {
        // One pip per health point, 9 px apart from x 116; setClip is reset each time because
        // clipRect only narrows it. The image is placed so each 42x6 clip shows images[0] from
        // column 115, row 155.
        for (int i = 0; i < health; i++) {
            Game.graphics.setClip(0, 0, 176, 208);
            Game.graphics.clipRect(116 + 9 * i, 8, 42, 6);
            Game.graphics.drawImage(Game.images[0], (-115 + 9 * i) + 116, -147, Graphics.TOP | Graphics.LEFT);
        }
    }

    final void onFall() {
        fell = true;
        Game.playSound(3);
        // fallTicks starts again at 0 on every fall; state 11 counts the ticks of this fall.
        setState(11, 4);
        fallTicks = 0;
        stopFalling();
    }

    final void showHealthBar() {
        // Only registers from the hidden state; it records when blinking starts.
        if (healthBarState != 0) {
            return;
        }
        healthBarState = 1;
        Game.healthBarChaser = this;
        healthBarStart = System.currentTimeMillis();
    }

    /**
     * For the first 1000 ms after showHealthBar the bar blinks on even frames; after that it stays
     * shown.
     */
    final void animateHealthBar() {
        if (healthBarState == 1) {
            if (System.currentTimeMillis() - healthBarStart < 1000L) {
                if (Game.frameCounter % 2 == 0) {
                    drawHealthBar();
                }
            } else {
                // Both checks run in the same call, so the update that switches to state 2 also
                // draws.
                healthBarState = 2;
            }
        }
        if (healthBarState == 2) {
            drawHealthBar();
        }
    }
}
