/**
 * Runs the player character as a per-frame state machine. update reads Game input flags and the
 * current state, and setState applies each state's side effects (falling, blocking, camera follow,
 * sword flags) before passing the state and animation sequence to Actor. Running, jumping, ledge
 * climbing and hanging on tiles 14 and 15, falling with damage by fall length, sword stance and
 * strikes against target, and drinking potions mostly end in idle state 0 or stance state 16 once
 * their animation finishes. Health reaching zero goes through onTouch to death state 11, whose end
 * calls resetPosition. Many branches set Game.inputLocked, and several act only while it is clear.
 */
public class Player extends Actor {

	/**
	 * Returned by canAct, so a Collector's tryImpale skips the player while this is false, as it
	 * is during the early frames of a jump.
	 */
	boolean feetDown;
	boolean swordDrawn; // Sword stance
	boolean clipped;
	/**
	 * Reset to 0 by onFall and increased once per airborne frame in state -1; on landing, 11 or
	 * more costs 1 health and 20 or more costs 5.
	 */
	int fallCounter; // Frames fallen
	/**
	 * While set, state -1 calls moveBy(2, 0) each frame, so a fall that starts from a run or jump
	 * keeps drifting sideways.
	 */
	boolean momentum;
	/**
	 * State 21 dereferences this without a null check, and state 16 enters state 21 only when it
	 * is non-null.
	 */
	Chaser target; // Target for attack
	/**
	 * Must be set before states 24 to 26 reach frame 3, which disable it.
	 */
	Actor potion;
	/**
	 * When set, the next stance update in state 16 sheathes through state 15 and clears it.
	 */
	boolean sheatheNext;
	/**
	 * Blocks health loss in loseHealth, the death in onTouch, and the spike check on landing.
	 */
	boolean invulnerable;

	final boolean canAct() {
		return feetDown;
	}

	public Player(boolean createFlag) {
		if (createFlag)
			loadData("p", false, false);
		health = 3;
		facing = 0;
		standing = true;
		falling = true;
		swordDrawn = false;
		momentum = false;
	}

	/**
	 * Respawns at the respawn tile only when the last level item is kind 3, is disabled and health is
	 * zero; otherwise respawns at the start tile. Health is restored to 3 after this check, so the
	 * order matters.
	 */
	final void resetPosition() {
		// Reads items[itemCount - 1], so the level needs at least one item. Health is still the
		// old value at this point.
		if (Game.level.items[Game.level.itemCount - 1].kind == 3
				&& Game.level.items[Game.level.itemCount - 1].disabled && health == 0) {
			posX = Game.level.respawnTileX;
			posY = Game.level.respawnTileY;
		} else {
			posX = Game.level.startTileX;
			posY = Game.level.startTileY;
		}
		clipped = false;
		health = 3;
		facing = 0;
		Game.cameraFollow = true;
		// Runs before setState(0, 0) so the level is rebuilt before the idle state clears the
		// sword and camera flags.
		Game.level.reset();
		setState(0, 0);
		sheatheNext = false;
	}

	/**
	 * newState selects the side effects below, and newSequence selects the animation passed
	 * unchanged to Actor.setState. For example, setState(3, 13) runs the state 3 case but plays
	 * sequence 13.
	 */
	final void setState(int newState, int newSequence) {
		switch (newState) {

		case 2:
			feetDown = true;
			startFalling();
			block();
			momentum = true;
			break;

		case 0:
			startFalling();
			block();
			Game.cameraFollow = true;
			swordDrawn = false;
			sheatheNext = false;
			momentum = false;
			break;

		case 3:
			momentum = true;
			break;
		case 1:
			momentum = true;
			break;

		case 16:
			Game.cameraFollow = true;
			startFalling();
			block();
			break;

		case 20:
			Game.cameraFollow = false;
			break;

		case 11:
			stopFalling();
			unblock();
			Game.cameraFollow = false;
			break;

		case 15:
			Game.cameraFollow = false;
			sheatheNext = false;
			swordDrawn = false;
			break;

		case 19:
			Game.cameraFollow = false;
			break;

		case 14:
			startFalling();
			Game.cameraFollow = false;
			swordDrawn = true;
			sheatheNext = false;
			break;

		case 4:
			// Sequence 22 is the variant started by holding up in states 2 and 3; only that one
			// clears feetDown when it starts.
			if (newSequence == 22)
				feetDown = false;
			stopFalling();
			break;

		case 9:
		case 6:
			stopFalling();
			unblock();
			break;

		default:
			break;
		}
		super.setState(newState, newSequence);
	}

	final void draw(int layer) {
		// Only in state 9 with nonzero facing, and from frame 4 on, posX is shifted 4 left while
		// drawing and then restored, so the position is left as it was.
		if (this.state == 9 && facing != 0) {
			if (frameIndex >= 4)
				posX -= 4;
			super.draw(layer);
			if (frameIndex >= 4)
				posX += 4;
		} else
			super.draw(layer);
	}

	final void update() {
		// checkChasers runs every frame to refresh the health bar, whatever the state.
		super.update();
		checkChasers();

		// Turn to face the target once it is far enough away
		if (swordDrawn && target != null) {

			// Within 16 pixels of the target nothing turns. For example, posX 100 with target at
			// 110 keeps facing, but with the target at 80 and facing 0 the facing becomes 8192.
			int distx = posX - target.posX;
			if (distx < 0)
				distx = -distx;
			if (distx < 16) {
			} else if (facing == 0) {
				if (posX > target.posX)
					facing = 8192;
			} else if (posX <= target.posX)
				facing = 0;
		}

		int i, k, j;
		int gateCount;
		Actor gate;
		switch (state) {
		// Idle. Facing 0 is the right-facing side: right starts a step in state 1, and the
		// opposite key turns through state 5.
		case 0:
			feetDown = true;

			if (Game.leftHeld) {
				if (facing == 0)
					setState(5, 5);
				else if (canMoveBy(4, 0))
					setState(1, 1);
				return;
			}

			if (Game.rightHeld) {
				if (facing != 0)
					setState(5, 5);
				else if (canMoveBy(4, 0))
					setState(1, 1);
				return;
			}

			if (Game.upHeld)
				checkCeiling();

			if (Game.downHeld) {
				if (tryClimb()) {
					if (facing == 0)
						posX = (posX & ~7) + 4;
					else
						posX = (posX & ~7) + 3;
					setState(9, 10);
				}

				else {
					// Tries the climb facing the other way, and flips back in both branches, so
					// facing ends unchanged.
					facing ^= 0x2000;
					if (tryClimb()) {
						setState(10, 5);
						facing ^= 0x2000;
					} else {
						facing ^= 0x2000;
						return;
					}
				}
				return;
			}

			// In phone mode 5 the sword key is ignored here, and only select or digit 7 draws the
			// sword.
			if (Game.phone == 5)
				Game.swordKey = false;

			if (Game.swordKey || Game.selectKey || Game.digitDown[7]) {
				// With 8 pixels free ahead the sword is drawn in place. Otherwise the player steps
				// back 5 pixels, or 8 when facing 0 and a qualifying gate is found.
				if (canMoveBy(8, 0))
					;
				else if (facing == 0) {
					gateCount = Game.level.gateCount;

					for (i = 0; i < gateCount; i++) {

						gate = Game.level.gates[i];


						// Looks for a gate whose current frame value is 38 or less, lying within a
						// vertical band of -8 to +3 around the player, and scans 10 pixel columns
						// from the player's sequence-offset edge.
						if (gate.current.srcX[gate.frameIndex] <= 38
								&& posY > gate.posY - 8
								&& posY < gate.posY + 3) {

							j = 0;
							// k runs over 10 columns, from posX minus the frame's pivot up to but
							// not including that value plus 10.
							k = posX - current.pivotX[frameIndex];
							while (k != posX - current.pivotX[frameIndex]
									+ 10) {
								if (k >= gate.posX - 4
										&& k < gate.posX + 8) {
									posX -= 8;
									setState(14, 14);
									return;

								}
								k++;
							}
						}
					}

					posX -= 5;
				} else
					posX += 5;

				setState(14, 14);
				return;

			}
			break;

		// Jump without a ledge. The feetDown flag follows the frame, and the end of the animation
		// returns to idle or stance.
		case 4:
			// Sequence 22 keeps the feet up until frame 8. Other sequences keep them up only
			// on frames 1 to 3.
			if (current == anims[22]) {
				if (frameIndex > 7)
					feetDown = true;
			} else if (frameIndex >= 1 && frameIndex <= 3)
				feetDown = false;
			else
				feetDown = true;

			if (frameIndex > 4) {
				// From frame 5 on, if the tile 8 pixels below has no collision, the floor check is
				// turned on, so the player falls, drifting sideways.
				if (Game.level.getCollision(posX, posY + 8, false) == -1) {

					startFalling();
					momentum = true;
				}
			}

			// From frame 7, holding the facing direction continues straight into a run.
			if (frameIndex >= 7) {
				if (facing != 0) {
					if (Game.leftHeld) {
						Game.inputLocked = true;
						setState(2, 2);
					}
				} else if (Game.rightHeld) {
					Game.inputLocked = true;
					setState(2, 2);
				}
			}

			if (!isAnimationDone())
				return;

			if (!swordDrawn)
				setState(0, 0);
			else
				setState(16, 16);
			break;

		// Running. Holding up with 16 pixels free starts the running jump, sequence 22.
		case 2:
			if (Game.upHeld && canMoveBy(16, 0)) {
				setState(4, 22);
				return;
			}

			if (!Game.inputLocked) {
				// Checks the input once per frame step, at frame 3 with frameTimer 1, so the choice
				// between turning and stopping happens only once per stride.
				if (frameIndex == 3 && frameTimer == 1)
					if (facing == 0 && Game.leftHeld || facing != 0
							&& Game.rightHeld) {
						setState(23, 23);
						break;
					} else {
						setState(3, 3);
						break;
					}
			} else if (canMoveBy(8, 0)) {

				// With input locked and 8 pixels free, each stride switches between sequences 2
				// and 24 while staying in state 2. If blocked, the run stops in state 3.
				if (frameIndex == 3 && frameTimer == 1)
					if (current == anims[2])
						setState(2, 24);
					else
						setState(2, 2);
			} else
				setState(3, 3);

			break;

		// Sword stance. Left and right step through states 17 and 18, the sword key or sheatheNext
		// sheathes, action strikes, and up parries.
		case 16:
			if (!isAnimationDone())
				return;

			if (Game.leftHeld && !Game.inputLocked) {
				Game.inputLocked = true;
				if (facing == 0) {
					setState(18, 18);
					return;
				}
				setState(17, 17);
				return;
			}

			if (Game.rightHeld && !Game.inputLocked) {
				Game.inputLocked = true;
				if (facing != 0) {
					setState(18, 18);
					return;
				}
				setState(17, 17);
				return;
			}

			// Phone mode 5 maps sheathe to down and strike to digit 7 or select. Other modes use
			// the sword and action keys.
			if (Game.phone != 5) {
				if (Game.swordKey || sheatheNext) {
					setState(15, 15);
					sheatheNext = false;
					return;
				}
				if (Game.actionKey && !Game.inputLocked) {
					Game.inputLocked = true;
					if (Game.selectKey && !checkChasers()) {
						setState(15, 15);
						sheatheNext = false;
					} else
						setState(19, 19);
					return;
				}
			}

			if (Game.phone == 5) {
				if (Game.downHeld || sheatheNext) {
					setState(15, 15);
					sheatheNext = false;
					return;
				}
				if ((Game.digitDown[7] || Game.selectKey) && !Game.inputLocked) {
					Game.inputLocked = true;
					if (Game.selectKey && !checkChasers()) {
						setState(15, 15);
						sheatheNext = false;
					} else
						setState(19, 19);
					return;
				}
			}

			// Up parries. If the target is not in state 6 frames 0 to 2, state 20 starts. If it
			// is, state 21 starts only within 36 pixels on the facing side; otherwise nothing
			// starts, but input stays locked.
			if (Game.upHeld && !Game.inputLocked) {
				Game.inputLocked = true;
				if (target != null) {
					if (target.state != 6 || target.frameIndex >= 3) {
						setState(20, 20);
						return;
					}
					if (facing != 0 && posX < target.posX + 36
							|| facing == 0 && posX > target.posX - 36) {
						setState(21, -1);
						return;
					}
				} else
					setState(20, 20);
				return;
			}
			break;

		// One-shot sword animations that all return to stance 16 when done.
		case 14:
		case 17:
		case 18:
		case 22:
			if (!isAnimationDone())
				return;

			setState(16, 16);
			break;

		case 8:
			if (!isAnimationDone())
				return;

			if (!swordDrawn)
				setState(0, 0);
			else
				setState(16, 16);
			break;

		case 3:
			if (Game.upHeld && canMoveBy(16, 0)) {
				setState(4, 22);
				return;
			}

			if (!isAnimationDone())
				return;

			// Stopping from a run re-centres X on its 8-pixel cell before idling.
			posX = (posX & ~7) + 4;
			setState(0, 0);
			break;

		case 5:
			if (!isAnimationDone())
				return;

			facing ^= 0x2000;
			setState(0, 0);
			break;

		case 15:
			if (!isAnimationDone())
				return;

			setState(0, 0);
			break;

		// Turning while running. When done, facing flips and the run continues if that direction
		// is held and 8 pixels are free; otherwise the run stops.
		case 23:
			if (!isAnimationDone())
				return;

			facing ^= 0x2000;
			if ((facing != 0 && Game.leftHeld || facing == 0 && Game.rightHeld)
					&& canMoveBy(8, 0)) {
				Game.inputLocked = true;
				setState(2, 2);
				return;
			}
			setState(3, 3);
			break;

		case 24:
			// States 24 to 26 act on the potion at frame 3, so potion must be set before they are
			// entered. Without this, the frame-3 step throws.
			if (frameIndex == 3) {
				potion.disabled = true;
				health++;
			}
			if (!isAnimationDone())
				return;

			setState(0, 0);
			break;

		case 25:
			if (frameIndex == 3) {
				potion.disabled = true;
				health = 5;
			}
			if (!isAnimationDone())
				return;

			setState(0, 0);
			break;

		// loseHealth can already have moved to death state 11 through onTouch, so the early return
		// keeps this case from overriding it.
		case 26:
			if (frameIndex == 3) {
				potion.disabled = true;
				loseHealth(1);
				if (health <= 0)
					return;
			}
			if (!isAnimationDone())
				return;

			if (health > 0)
				setState(0, 0);
			break;

		// The death animation ends in a full respawn.
		case 11:
			if (!isAnimationDone())
				return;

			resetPosition();
			break;

		// Waits for the target to reach frame 2 of state 6, then sets its state to 7 with sequence
		// 8 and moves on to state 20. The sequence -1 given on entry comes from state 16.
		case 21:
			if (target.state != 6)
				setState(16, 16);
			else if (target.frameIndex >= 2) {
				target.setState(7, 8);
				target.lastReactTick = target.ticks;
				setState(20, 20);
			}
			break;

		case 20:

			// After a parry from state 21, moveBy(-1, 0) runs each frame until the two are 32
			// pixels apart.
			if (prevState == 21 && target != null)
				if (facing == 0) {
					if (posX > target.posX - 32)
						moveBy(-1, 0);
				} else {
					if (posX < target.posX + 32)
						moveBy(-1, 0);
				}

			if (frameIndex == 2 && Game.actionKey && !Game.inputLocked
					&& Game.phone != 5) {
				Game.inputLocked = true;
				setState(19, 19);
				return;
			}

			if (frameIndex == 2 && (Game.digitDown[7] || Game.selectKey)
					&& !Game.inputLocked && Game.phone == 5) {
				Game.inputLocked = true;
				setState(19, 19);
				return;
			}

			if (!isAnimationDone()) {
				return;
			} else {
				setState(16, 16);
				return;
			}

		case 19:

			// The hit lands at frame 4. Under 20 pixels there is no damage. Otherwise the target
			// must be within 36 pixels ahead; for example, posX 100 facing 0 hits a target at 130.
			if (frameIndex == 4 && target != null
					&& target.state != 8) {
				int distx = posX - target.posX;
				if (distx < 0)
					distx = -distx;
				if (distx < 20)
					return;
				else if (facing == 0) {
					if (target.posX <= posX + 36 && target.posX > posX)
						target.takeDamage();
				} else {
					if (target.posX < posX && target.posX >= posX - 36)
						target.takeDamage();
				}

			}

			if (!isAnimationDone()) {
				return;
			} else {
				Game.cameraFollow = true;
				setState(17, 17);
				return;
			}

		// After the climb-down animation, nonzero facing shifts 4 left to match the draw offset,
		// and the player hangs in state 7.
		case 9:
			if (!isAnimationDone())
				return;

			if (facing != 0)
				posX -= 4;
			setState(7, 7);
			break;

		// After the turn-around, the other facing is set, X is snapped, and the climb down runs.
		case 10:
			if (!isAnimationDone())
				return;

			facing ^= 0x2000;
			if (facing == 0)
				posX = (posX & ~7) + 4;
			else
				posX = (posX & ~7) + 3;
			setState(9, 10);
			break;

		// Climbing up ends in sequence 9 of state 13, which snaps X and idles.
		case 6:
			if (!isAnimationDone())
				return;

			setState(13, 9);

			break;
		case 13:
			if (!isAnimationDone())
				return;

			posX = (posX & ~7) + 4;
			setState(0, 0);
			break;

		// A single step: it becomes a run if the facing direction is still held, else it stops
		// with sequence 13.
		case 1:
			if (!isAnimationDone())
				return;

			if (facing != 0) {

				if (Game.leftHeld) {
					Game.inputLocked = true;
					setState(2, 2);
					return;
				}
			} else if (Game.rightHeld) {
				Game.inputLocked = true;
				setState(2, 2);
				return;
			}

			setState(3, 13);
			break;

		// Falling moves down up to 6 pixels per frame. Setting i to 10 ends the loop at the first
		// pixel with collision below.
		case -1:
			feetDown = true;

			for (i = 0; i < 6; i++) {
				if (Game.level.getCollision(posX, posY + 1, true) != -1)
					i = 10;
				else
					posY++;
			}

			if (momentum)
				moveBy(2, 0);

			// Unless the fall came from a run or a running stop, holding up looks 6 tiles above
			// (posY + 16) / 8 for a matching ledge tile, also 8 pixels to either side.
			if (Game.upHeld && prevState != 3 && prevState != 2) {
				if (facing != 0) {
					if ((k = Game.level.getTile(posX >> 3,
							(posY + 16 >> 3) - 6)) != 14) {
						k = Game.level.getTile(posX - 8 >> 3,
								(posY + 16 >> 3) - 6);
						if (k == 14)
							posX -= 8;
						else {
							k = Game.level.getTile(posX + 8 >> 3,
									(posY + 16 >> 3) - 6);
							if (k == 14)
								posX += 8;
						}
					}
				} else {
					if ((k = Game.level.getTile(posX >> 3,
							(posY + 16 >> 3) - 6)) != 15) {
						k = Game.level.getTile(posX + 8 >> 3,
								(posY + 16 >> 3) - 6);
						if (k == 15)
							posX += 8;
						else {
							k = Game.level.getTile(posX - 8 >> 3,
									(posY + 16 >> 3) - 6);
							if (k == 15)
								posX -= 8;
						}
					}
				}

				// posY is snapped to 8n + 7; for example, 50 becomes 48 + 7 = 55.
				if (k == 14 && facing != 0 || k == 15 && facing == 0) {
					if (facing != 0)
						posX &= ~7;
					else
						posX = (posX & ~7) + 4;
					posY &= ~7;
					posY += 7;

					setState(13, 9);
					return;
				}

			}

			// Landing. posY is raised out of any overlap, then spikes are checked, then the fall
			// damage.
			if (Game.level.getCollision(posX, posY + 1, true) != -1) {
				momentum = false;

				while (Game.level.getCollision(posX, posY, true) != -1)
					posY--;

				if (!invulnerable && checkSpikes())

					return;

				// For example, 15 airborne frames cost 1 health and 25 frames cost 5.
				if (fallCounter >= 11) {

					if (fallCounter >= 20)
						loseHealth(5);
					else
						loseHealth(1);

					if (health <= 0) {
						return;
					}
				}

				setState(8, 8);
				break;
			}
			fallCounter++;
			break;

		// Hanging from a ledge. Up climbs through state 13. Down drops into a fall and clears
		// downHeld so the drop triggers once.
		case 7:

			if (Game.upHeld) {
				posY--;
				setState(13, 9);
				return;
			}

			if (Game.downHeld) {
				if (facing != 0)
					posX++;
				onFall();
				Game.downHeld = false;
			}

		}

	}

	/**
	 * Can move posX toward a matching ledge tile. It restores the saved X only when a loose floor
	 * blocks; the other failure paths keep the moved X.
	 */
	private final boolean tryClimb() {
		// tile stays the first tile read when the shifted reads find nothing, so the checks below
		// also reject a non-ledge tile.
		int i;
		int tile;
		int savedPosX = posX;
		if (facing != 0) {
			if ((tile = Game.level.getTile(posX + 2 >> 3, posY >> 3)) != 14) {
				tile = Game.level.getTile(posX + 10 >> 3, posY >> 3);
				if (tile == 14)
					posX += 10;
			} else if (Game.level.getTile(posX >> 3, posY >> 3) != 14)
				posX += 2;
		} else {
			if ((tile = Game.level.getTile(posX >> 3, posY >> 3)) != 15) {
				tile = Game.level.getTile(posX - 8 >> 3, posY >> 3);
				if (tile == 15)
					posX -= 8;
			}
		}

		if (tile != 14 && tile != 15)
			return false;

		if (facing == 0 && tile == 14)
			return false;
		if (facing != 0 && tile == 15)
			return false;

		// A loose floor solid 8 pixels ahead and 2 pixels below the player cancels the climb.
		int count = Game.level.looseFloorCount;
		int n = 0;
		while (n < count) {
			i = facing != 0 ? 8 : -8;

			if (Game.level.looseFloors[n].isSolidAt(posX + i, posY + 2)) {
				posX = savedPosX;
				return false;
			}
			n++;
		}

		return true;
	}

	/**
	 * While invulnerable, health is not reduced, and onTouch does nothing anyway.
	 */
	private final void loseHealth(int amount) {
		// A blow that drops health to zero or below goes straight into onTouch.
		if (!invulnerable)
			health -= amount;
		if (health <= 0)
			onTouch();

	}

	/**
	 * Sets health to 0, plays sound 0 and starts death state 11, whose end calls resetPosition.
	 */
	final void onTouch() {
		if (!invulnerable) {
			health = 0;
			Game.playSound(0);
			setState(11, 12);
		}
		return;
	}

	/**
	 * fallCounter is reset after setState, so fall damage counts only frames from here on.
	 */
	final void onFall() {
		Game.cameraFollow = true;
		setState(-1, 11);
		fallCounter = 0;
		stopFalling();
	}

	/**
	 * Any surviving hit plays sound 4, forces the sword drawn, and starts state 22, which returns
	 * to stance.
	 */
	final void takeDamage() {
		loseHealth(1);
		if (health <= 0)
			return;

		Game.playSound(4);
		swordDrawn = true;
		startFalling();
		setState(22, 21);
	}

	final void drawLives() {
		// Each heart is drawn 9 pixels to the right of the last one. For example, heart 2 clips at
		// x = 33 from a single image shifted by the same amount.
		for (int i = 0; i < health; i++) {
			Game.graphics.setClip(0, 0, 176, 208);
			Game.graphics.clipRect(15 + 9 * i, 8, 42, 6);
			Game.graphics.drawImage(Game.images[0], -115 + 9 * i + 15, -141, 20);
		}
	}

	/**
	 * Clears LevelView.initialized before moving to the end tile.
	 */
	final void teleport() {

		LevelView.initialized = false;

		posX = Game.level.endTileX;
		posY = Game.level.endTileY;
	}

	/**
	 * Returns true when some chaser is in range. State 16 uses a false result with select to
	 * sheathe instead of striking.
	 */
	private final boolean checkChasers() {
		int i = Game.level.chaserCount;

		// A chaser within 120 pixels across and 3 pixels vertically shows its health bar, and the
		// scan stops at the first such chaser. A bar shown for a chaser scanned before it is hidden.
		for (int k = 0; k < i; k++)
			if (posX < Game.level.chasers[k].posX + 120
					&& posX > Game.level.chasers[k].posX - 120
					&& posY < Game.level.chasers[k].posY + 3
					&& posY > Game.level.chasers[k].posY - 3) {

				Game.level.chasers[k].showHealthBar();
				return true;
			} else if (Game.healthBarChaser == Game.level.chasers[k]) {
				Game.level.chasers[k].healthBarState = 0;
				Game.healthBarChaser = null;
			}

		return false;
	}

	final void onParried() {
		startFalling();
		setState(20, 20);
	}

	/**
	 * Looks for a ledge tile 6 tiles above the feet, also 8 pixels to either side, moving X to
	 * where it is found.
	 */
	private final void checkCeiling() {
		int k;
		if (facing != 0) {
			if ((k = Game.level.getTile(posX >> 3, (posY >> 3) - 6)) != 14) {
				k = Game.level.getTile(posX - 8 >> 3, (posY >> 3) - 6);
				if (k == 14)
					posX -= 8;
				else {
					k = Game.level.getTile(posX + 8 >> 3, (posY >> 3) - 6);
					if (k == 14)
						posX += 8;
				}
			}
		} else {
			if ((k = Game.level.getTile(posX >> 3, (posY >> 3) - 6)) != 15) {
				k = Game.level.getTile(posX + 8 >> 3, (posY >> 3) - 6);
				if (k == 15)
					posX += 8;
				else {
					k = Game.level.getTile(posX - 8 >> 3, (posY >> 3) - 6);
					if (k == 15)
						posX -= 8;
				}
			}
		}

		// A missing or mismatched tile falls back to a plain jump when 16 pixels are free.
		if (k != 14 && k != 15) {
			if (canMoveBy(16, 0))
				setState(4, 4);
			return;
		}
		if (facing != 0 && k == 15 || facing == 0 && k == 14) {
			if (canMoveBy(16, 0))
				setState(4, 4);
			return;
		}
		int count = Game.level.looseFloorCount;
		int n = 0;
		while (n < count) {
			int j = facing != 0 ? 8 : -8;
			// A loose floor 44 pixels up and 8 ahead turns the climb into a plain jump, with no
			// room check.
			if (Game.level.looseFloors[n].isSolidAt(posX + j, posY - 44)) {
				setState(4, 4);
				return;
			}
			n++;
		}

		// Snaps X to the ledge edge, then starts the climb-up state 6.
		if (facing != 0)
			posX &= ~7;
		else
			posX = (posX & ~7) + 4;

		setState(6, 6);
	}
}
