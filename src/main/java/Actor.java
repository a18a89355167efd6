import javax.microedition.lcdui.Image;

/**
 * Sprite-driven game object; subclasses override update, render and the empty hooks, and every
 * Actor reads shared state from Game.level and Game.player.
 */
public class Actor {
	Sequence[] anims = null;
	int animCount;
	byte direction;
	Image img;
	Sequence current;
	int frameIdx;
	int frameTimer;
	int faceDir;
	boolean hidden;
	int posX;
	int posY;
	boolean standing;
	boolean airborne;
	int act;
	int prevAct;
	int hp;
	int mirrorW;
	boolean busy = false;
	boolean hasCollision;

	public Actor() {
		anims = null;
		hidden = false;
		mirrorW = 100;
	}

	void handleFall() {
	}

	void handleBump() {
	}

	boolean canMove() {
		return true;
	}

	final void releaseCollision() {
		standing = false;
	}

	final void applyGravity() {
		airborne = true;
	}

	final void releaseGravity() {
		airborne = false;
	}

	final void applyCollision() {
		standing = true;
	}

	/**
	 * Reads the animation table from the current resource stream; only when keepImg is true is the
	 * file opened first, otherwise reading continues from whatever stream is already positioned.
	 */
	final void load(String file, boolean clear, boolean keepImg) {
		if (keepImg) {
			Game.loadResource(file);
		}
		// The first byte of the header is read and discarded.
		byte[] headerBuf = new byte[1];
		Game.readInto(headerBuf);
		direction = (byte) Game.readByte();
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
				// The pivot is stored as a single byte, unlike every other per-frame field, which
				// is a short.
				anims[idx].pivotX[f] = (short) Game.readByte();
			}
		}
	}

	/**
	 * Moves by (dx, dy), with dx given in facing-relative terms, so it is negated when facing the
	 * other way.
	 */
	final void translate(int dx, int dy) {
		if (faceDir != 0) {
			dx = -dx;
		}
		int originalDx = dx;
		int posX2 = this.posX;
		// The leading bounding edge starts at posX shifted by the frame pivot, on the side that
		// depends on facing.
		int boundOffset = -this.current.pivotX[this.frameIdx];
		if (faceDir != 0) {
			boundOffset = this.current.pivotX[this.frameIdx];
		}
		posX2 += boundOffset;
		int edge = posX2;
		// Only standing actors are blocked; otherwise the move is applied in full.
		if (standing) {
			if (faceDir == 0) {
				if (dx > 0) {
					edge += this.current.width[this.frameIdx];
				}
			} else if (dx < 0) {
				edge -= this.current.width[this.frameIdx];
			}
			int tileCol = Game.level.getCollision(edge + dx, this.posY, false);
			// Against a solid tile, dx is shrunk one pixel at a time until the target column is
			// free or dx reaches zero.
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
				int propCount = Game.level.propCount;
				for (int p = 0; p < propCount; ++p) {
					Actor prop = Game.level.props[p];
					boolean passable = true;
					// Only props whose current frame has srcX at most 38 block movement.
					if (prop.current.srcX[prop.frameIdx] > 38) {
						passable = false;
					}
					// A prop blocks only when this actor's feet are within the band from 8 pixels
					// above to 3 pixels below the prop's posY.
					if (passable && this.posY > prop.posY - 8 && this.posY < prop.posY + 3) {
						boolean hit = false;
						int step = 1;
						if (dx <= 0) {
							step = -1;
						}
						int checkX = edge;
						while (checkX != edge + dx) {
							if (checkX >= prop.posX - 4 && checkX < prop.posX + 8) {
								hit = true;
								break;
							}
							checkX += step;
						}
						if (hit) {
							// Stops one step short of the first blocking column; for example, edge
							// 100, dx 5 and a hit at 103 give dx 2.
							dx = checkX - step - edge;
							break;
						}
					}
				}
			}
		}
		this.posX += dx;
		this.posY += dy;
		// True whenever the horizontal move was shortened by a tile or a prop.
		this.hasCollision = originalDx != dx;
	}

	private final void setAnimFrame(int idx) {
		this.frameIdx = idx;
		// Entering a frame applies that frame's movement right away.
		this.translate(this.current.moveX[this.frameIdx], this.current.moveY[this.frameIdx]);
	}

	/**
	 * Same test as translate without moving, but any obstruction rejects the whole move; the prop
	 * band here is one pixel narrower on each side.
	 */
	final boolean canMoveBy(int dx, int dy) {
		if (faceDir != 0) {
			dx = -dx;
		}
		int posX2 = this.posX;
		int boundOffset = -this.current.pivotX[this.frameIdx];
		if (faceDir != 0) {
			boundOffset = this.current.pivotX[this.frameIdx];
		}
		posX2 += boundOffset;
		int edge = posX2;
		if (standing) {
			if (faceDir == 0) {
				if (dx > 0) {
					edge += this.current.width[this.frameIdx];
				}
			} else if (dx < 0) {
				edge -= this.current.width[this.frameIdx];
			}
			int tileCol = Game.level.getCollision(edge + dx, this.posY, false);
			if (tileCol != -1) {
				return false;
			}
			int propCount = Game.level.propCount;
			for (int p = 0; p < propCount; ++p) {
				Actor prop = Game.level.props[p];
				boolean passable = true;
				if (prop.current.srcX[prop.frameIdx] > 38) {
					passable = false;
				}
				if (passable && this.posY > prop.posY - 8 && this.posY < prop.posY + 3) {
					int step = 1;
					if (dx <= 0) {
						step = -1;
					}
					int checkX = edge;
					while (checkX != edge + dx) {
						if (checkX >= prop.posX - 3 && checkX < prop.posX + 7) {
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

	final boolean isOutOfView() {
		int drawX = this.posX - Game.level.scrollTargetX;
		int drawY = this.posY - Game.level.scrollTargetY;
		if (this.faceDir == 0) {
			drawX -= this.current.pivotX[this.frameIdx];
		} else {
			drawX -= this.current.width[this.frameIdx] - 1 - this.current.pivotX[this.frameIdx];
		}
		drawY -= this.current.height[this.frameIdx];
		// 176 by 208 is the screen size used for clipping throughout.
		if (drawX >= 176 || drawY >= 208 || drawX + this.current.width[this.frameIdx] < 0 || drawY + this.current.height[this.frameIdx] < 0) {
			return true;
		}
		return false;
	}

	void update() {
		if (this.hidden) {
			return;
		}
		if (this.airborne) {
			if (Game.level.getCollision(this.posX, this.posY + 1, true) == -1) {
				this.handleFall();
			}
		}
		if (this.current == null) {
			return;
		}
		// A zero duration holds the current frame, with no movement and no advance.
		if (this.current.duration[this.frameIdx] == 0) {
			return;
		}
		++this.frameTimer;
		if (this.frameTimer < this.current.duration[this.frameIdx]) {
			this.translate(this.current.moveX[this.frameIdx], this.current.moveY[this.frameIdx]);
			return;
		}
		// A non-looping sequence stays on its last frame once its timer expires.
		if (this.frameIdx < this.current.frameCount - 1) {
			this.frameTimer = 0;
			this.setAnimFrame(++this.frameIdx);
		} else if (this.current.looping) {
			this.frameTimer = 0;
			this.setAnimFrame(0);
		}
	}

	final void cloneFrom(Actor src) {
		this.anims = src.anims;
		this.animCount = src.animCount;
		this.direction = src.direction;
		this.img = src.img;
		this.changeAnim(0);
	}

	void render(int layer) {
		// 8192 mirrors the image horizontally
		int mirrorOpt = 0;
		if (this.faceDir != 0) {
			mirrorOpt = 8192;
		}
		if (!this.hidden && !this.isOutOfView()) {
			if (this.direction != layer) {
				return;
			}
			int drawX = this.posX - Game.level.scrollTargetX;
			int drawY = this.posY - Game.level.scrollTargetY;
			int srcX = 0;
			if (this.faceDir == 0) {
				drawX -= this.current.pivotX[this.frameIdx];
				srcX = this.current.srcX[this.frameIdx];
			} else {
				drawX -= this.current.width[this.frameIdx] - 1 - this.current.pivotX[this.frameIdx];
				// Mirroring flips the sheet, so the source x is measured from mirrorW; for
				// example, mirrorW 100, srcX 10 and width 20 give 70.
				srcX = mirrorW - this.current.srcX[this.frameIdx] - this.current.width[this.frameIdx];
			}
			drawY -= this.current.height[this.frameIdx];
			Game.graphics.setClip(0, 0, 176, 208);
			Game.graphics.clipRect(drawX, drawY, this.current.width[this.frameIdx], this.current.height[this.frameIdx]);
			Game.screen.drawImage(this.img, drawX - srcX, drawY - this.current.srcY[this.frameIdx], 20, mirrorOpt);
		}
	}

	void changeAct(int action, int anim) {
		this.prevAct = this.act;
		this.act = action;
		if (anim == -1) {
			return;
		}
		this.changeAnim(anim);
	}

	private final void changeAnim(int idx) {
		Sequence anim = this.anims[idx];
		// Switching to the sequence already playing does not restart it.
		if (this.current == anim) {
			return;
		}
		this.current = anim;
		this.setAnimFrame(0);
		this.frameTimer = 0;
	}

	final boolean isFinished() {
		if (this.current == null) {
			return false;
		}
		// Finished means the last frame has used up its whole duration.
		if (this.frameTimer <= this.current.duration[this.frameIdx] - 1) {
			return false;
		}
		if (this.frameIdx < this.current.frameCount - 1) {
			return false;
		}
		return true;
	}

	final boolean tryTriggerCollectible() {
		Collector[] triggers = Game.level.triggers;
		for (int i = 0; i < triggers.length; ++i) {
			if (triggers[i].tryCollect(this)) {
				return true;
			}
		}
		return false;
	}

	void handleActivation() {
	}
}
