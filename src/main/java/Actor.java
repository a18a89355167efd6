/*
 * Animated sprite base: loadData or copyFrom fills anims, and changeAnim selects current. update
 * counts frameTimer ticks against each frame's duration and moves the actor by the frame's moveX
 * and moveY through moveBy. While standing is set, moveBy clamps horizontal steps against level
 * tiles and gates. draw and isOutOfView place the frame from posX, posY, the scroll target and the
 * frame's pivot, mirrored when facing is nonzero. Subclasses override update, draw and the empty
 * hooks.
 */
import javax.microedition.lcdui.Image;

public class Actor {
	Sequence[] anims = null;
	int animCount;
	byte layer;
	Image image;
	Sequence current;
	int frameIndex;
	int frameTimer;
	/**
	 * Zero draws and moves unmirrored; any other value mirrors the sprite and negates horizontal
	 * frame moves.
	 */
	int facing;
	boolean disabled;
	int posX;
	int posY;
	boolean standing;
	boolean falling;
	int state;
	int prevState;
	int health;
	int mirrorAxis;
	boolean busy = false;
	boolean hasCollision;

	public Actor() {
		anims = null;
		disabled = false;
		mirrorAxis = 100;
	}

	void onFall() {
	}

	void onTouch() {
	}

	boolean canAct() {
		return true;
	}

	final void unblock() {
		standing = false;
	}

	final void startFalling() {
		falling = true;
	}

	final void stopFalling() {
		falling = false;
	}

	/**
	 * standing turns on the collision clamp in moveBy and canMoveBy; block sets it and unblock
	 * clears it.
	 */
	final void block() {
		standing = true;
	}

	/**
	 * Reads from Game's stream, opening file first only when keepImg is true: a layer byte, a
	 * sequence count, then per sequence a looping byte (1 loops), a frame count and, per frame,
	 * seven shorts and a one-byte pivot in the order below.
	 */
	final void loadData(String file, boolean clear, boolean keepImg) {
		if (keepImg) {
			Game.loadStream(file);
		}
		byte[] headerBuf = new byte[1];
		Game.skipBlock(headerBuf);
		layer = (byte) Game.readByte();
		animCount = Game.readShort();
		anims = new Sequence[animCount];
		for (int idx = 0; idx < animCount; ++idx) {
			anims[idx] = new Sequence();
			byte looping = (byte) Game.readByte();
			if (looping == 1) {
				anims[idx].looping = true;
			} else {
				anims[idx].looping = false;
			}
			anims[idx].frameCount = Game.readShort();
			anims[idx].srcX = new short[anims[idx].frameCount];
			anims[idx].srcY = new short[anims[idx].frameCount];
			anims[idx].width = new short[anims[idx].frameCount];
			anims[idx].height = new short[anims[idx].frameCount];
			anims[idx].duration = new short[anims[idx].frameCount];
			anims[idx].moveX = new short[anims[idx].frameCount];
			anims[idx].moveY = new short[anims[idx].frameCount];
			anims[idx].pivotX = new short[anims[idx].frameCount];
			for (int f = 0; f < anims[idx].frameCount; ++f) {
				anims[idx].srcX[f] = (short) Game.readShort();
				anims[idx].srcY[f] = (short) Game.readShort();
				anims[idx].width[f] = (short) Game.readShort();
				anims[idx].height[f] = (short) Game.readShort();
				anims[idx].duration[f] = (short) Game.readShort();
				anims[idx].moveX[f] = (short) Game.readShort();
				anims[idx].moveY[f] = (short) Game.readShort();
				anims[idx].pivotX[f] = (short) Game.readByte();
			}
		}
	}

	final void moveBy(int dx, int dy) {
		if (facing != 0) {
			dx = -dx;
		}
		int originalDx = dx;
		int posX2 = this.posX;
		int boundOffset = -this.current.pivotX[this.frameIndex];
		if (facing != 0) {
			boundOffset = this.current.pivotX[this.frameIndex];
		}
		posX2 += boundOffset;
		int edge = posX2;
		// Facing 0 puts the box's left edge at posX minus pivotX, so a rightward move tests the
		// right edge; mirrored puts the right edge at posX plus pivotX, so a leftward move tests
		// the left edge.
		if (standing) {
			if (facing == 0) {
				if (dx > 0) {
					edge += this.current.width[this.frameIndex];
				}
			} else if (dx < 0) {
				edge -= this.current.width[this.frameIndex];
			}
			// Any result but -1 blocks; dx then shrinks a pixel at a time until edge+dx is free,
			// e.g. edge 50, dx 4, with 54 and 53 blocked and 52 free, gives dx 2.
			int tileCol = Game.level.getCollision(edge + dx, this.posY, false);
			if (tileCol != -1) {
				if (dx > 0) {
					while (dx > 0 && Game.level.getCollision(edge + dx, this.posY, false) != -1) {
						--dx;
					}
				} else {
					while (dx < 0 && Game.level.getCollision(edge + dx, this.posY, false) != -1) {
						++dx;
					}
				}
			} else {
				int gateCount = Game.level.gateCount;
				for (int p = 0; p < gateCount; ++p) {
					Actor gate = Game.level.gates[p];
					boolean passable = true;
					// Only gates whose current frame has srcX at most 38 block movement.
					if (gate.current.srcX[gate.frameIndex] > 38) {
						passable = false;
					}
					// A gate blocks only when this actor's feet are within the band from 8 pixels
					// above to 3 pixels below the gate's posY.
					if (passable && this.posY > gate.posY - 8 && this.posY < gate.posY + 3) {
						boolean hit = false;
						int step = 1;
						if (dx <= 0) {
							step = -1;
						}
						// Scans from edge toward edge+dx, not including the target, and stops one
						// step short of the first pixel in the gate's band; e.g. edge 40, dx 5,
						// gate at 46 hits 42 and gives dx 1.
						int checkX = edge;
						while (checkX != edge + dx) {
							if (checkX >= gate.posX - 4 && checkX < gate.posX + 8) {
								hit = true;
								break;
							}
							checkX += step;
						}
						if (hit) {
							dx = checkX - step - edge;
							break;
						}
					}
				}
			}
		}
		// dy is never checked, and dx is unchecked when standing is false.
		this.posX += dx;
		this.posY += dy;
		// True whenever the horizontal move was shortened by a tile or a gate.
		this.hasCollision = originalDx != dx;
	}

	/**
	 * Entering a frame applies its move once, on top of the per-tick moves in update.
	 */
	private final void setAnimFrame(int idx) {
		this.frameIndex = idx;
		this.moveBy(this.current.moveX[this.frameIndex], this.current.moveY[this.frameIndex]);
	}

	/**
	 * Same test as moveBy without moving, but any obstruction rejects the whole move; the gate
	 * band here is one pixel narrower on each side.
	 */
	final boolean canMoveBy(int dx, int dy) {
		if (facing != 0) {
			dx = -dx;
		}
		int posX2 = this.posX;
		int boundOffset = -this.current.pivotX[this.frameIndex];
		if (facing != 0) {
			boundOffset = this.current.pivotX[this.frameIndex];
		}
		posX2 += boundOffset;
		int edge = posX2;
		// Without standing, every move is accepted.
		if (standing) {
			if (facing == 0) {
				if (dx > 0) {
					edge += this.current.width[this.frameIndex];
				}
			} else if (dx < 0) {
				edge -= this.current.width[this.frameIndex];
			}
			int tileCol = Game.level.getCollision(edge + dx, this.posY, false);
			if (tileCol != -1) {
				return false;
			}
			int gateCount = Game.level.gateCount;
			for (int p = 0; p < gateCount; ++p) {
				Actor gate = Game.level.gates[p];
				boolean passable = true;
				if (gate.current.srcX[gate.frameIndex] > 38) {
					passable = false;
				}
				if (passable && this.posY > gate.posY - 8 && this.posY < gate.posY + 3) {
					int step = 1;
					if (dx <= 0) {
						step = -1;
					}
					int checkX = edge;
					while (checkX != edge + dx) {
						if (checkX >= gate.posX - 3 && checkX < gate.posX + 7) {
							return false;
						}
						checkX += step;
					}
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Uses draw's frame rectangle; e.g. facing 0, posX 200, scroll 0 and pivot 5 give left 195,
	 * past 176, so it is out of view.
	 */
	final boolean isOutOfView() {
		int drawX = this.posX - Game.level.scrollTargetX;
		int drawY = this.posY - Game.level.scrollTargetY;
		if (this.facing == 0) {
			drawX -= this.current.pivotX[this.frameIndex];
		} else {
			drawX -= this.current.width[this.frameIndex] - 1 - this.current.pivotX[this.frameIndex];
		}
		drawY -= this.current.height[this.frameIndex];
		if (drawX >= 176 || drawY >= 208 || drawX + this.current.width[this.frameIndex] < 0 || drawY + this.current.height[this.frameIndex] < 0) {
			return true;
		}
		return false;
	}

	void update() {
		if (this.disabled) {
			return;
		}
		// onFall runs on each update while falling and nothing collides one pixel below posX,
		// posY, even when current is null.
		if (this.falling) {
			if (Game.level.getCollision(this.posX, this.posY + 1, true) == -1) {
				this.onFall();
			}
		}
		if (this.current == null) {
			return;
		}
		if (this.current.duration[this.frameIndex] == 0) {
			return;
		}
		// With duration 3, ticks 1 and 2 move by this frame's step and tick 3 enters the next
		// frame. On the last frame of a non-looping sequence the timer keeps growing with no move.
		++this.frameTimer;
		if (this.frameTimer < this.current.duration[this.frameIndex]) {
			this.moveBy(this.current.moveX[this.frameIndex], this.current.moveY[this.frameIndex]);
			return;
		}
		if (this.frameIndex < this.current.frameCount - 1) {
			this.frameTimer = 0;
			this.setAnimFrame(++this.frameIndex);
		} else if (this.current.looping) {
			this.frameTimer = 0;
			this.setAnimFrame(0);
		}
	}

	/**
	 * anims and image are shared by reference with src; changeAnim(0) then starts sequence 0.
	 */
	final void copyFrom(Actor src) {
		this.anims = src.anims;
		this.animCount = src.animCount;
		this.layer = src.layer;
		this.image = src.image;
		this.changeAnim(0);
	}

	/**
	 * Clips to 176 by 208, then to the frame rectangle, and draws the whole sheet shifted by the
	 * frame's source position so only that frame shows; anchor 20 is TOP|LEFT.
	 */
	void draw(int layer) {
		// 8192 mirrors the image horizontally
		int mirrorOpt = 0;
		if (this.facing != 0) {
			mirrorOpt = 8192;
		}
		if (!this.disabled && !this.isOutOfView()) {
			if (this.layer != layer) {
				return;
			}
			int drawX = this.posX - Game.level.scrollTargetX;
			int drawY = this.posY - Game.level.scrollTargetY;
			int srcX = 0;
			if (this.facing == 0) {
				drawX -= this.current.pivotX[this.frameIndex];
				srcX = this.current.srcX[this.frameIndex];
			} else {
				// Mirrored, the pivot counts from the frame's right edge.
				drawX -= this.current.width[this.frameIndex] - 1 - this.current.pivotX[this.frameIndex];
				// Mirroring flips the sheet, so the source x is measured from mirrorAxis; for
				// example, mirrorAxis 100, srcX 10 and width 20 give 70.
				srcX = mirrorAxis - this.current.srcX[this.frameIndex] - this.current.width[this.frameIndex];
			}
			drawY -= this.current.height[this.frameIndex];
			Game.graphics.setClip(0, 0, 176, 208);
			Game.graphics.clipRect(drawX, drawY, this.current.width[this.frameIndex], this.current.height[this.frameIndex]);
			Game.directGraphics.drawImage(this.image, drawX - srcX, drawY - this.current.srcY[this.frameIndex], 20, mirrorOpt);
		}
	}

	/**
	 * anim -1 changes the state but keeps the current sequence.
	 */
	void setState(int action, int anim) {
		this.prevState = this.state;
		this.state = action;
		if (anim == -1) {
			return;
		}
		this.changeAnim(anim);
	}

	/**
	 * Reselecting the playing sequence restarts nothing; otherwise frame 0's move is applied
	 * before the timer resets.
	 */
	private final void changeAnim(int idx) {
		Sequence anim = this.anims[idx];
		if (this.current == anim) {
			return;
		}
		this.current = anim;
		this.setAnimFrame(0);
		this.frameTimer = 0;
	}

	/**
	 * Looping sequences reset the timer inside update, so between updates they never report done.
	 */
	final boolean isAnimationDone() {
		if (this.current == null) {
			return false;
		}
		if (this.frameTimer <= this.current.duration[this.frameIndex] - 1) {
			return false;
		}
		if (this.frameIndex < this.current.frameCount - 1) {
			return false;
		}
		return true;
	}

	/**
	 * Stops at the first spike whose tryImpale accepts this actor.
	 */
	final boolean checkSpikes() {
		Collector[] spikes = Game.level.spikes;
		for (int i = 0; i < Game.level.spikeCount; ++i) {
			if (spikes[i].tryImpale(this)) {
				return true;
			}
		}
		return false;
	}

	void handleActivation() {
	}
}
