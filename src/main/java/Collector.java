/**
 * Spikes that switch between states 0, 1 and 2. offset shifts every sequence index, so one
 * class can serve several animation sets.
 */
public class Collector extends Actor {

	int offset;

	public Collector(boolean createFlag) {
		if (createFlag)
			loadData("s", false, false);
		else
			copyFrom(Game.collectorTemplate);

		standing = false;
		falling = false;
	}

	final void update() {
		if (isOutOfView())
			return;

		super.update();
		if (state == 2 && isAnimationDone()) {
			setState(0, 0 + offset);
			return;
		}

		int i = Game.level.characterCount;
		boolean nearby = false;
		for (int j = 0; j < i; j++) {
			Actor actor = Game.level.characters[j];
			int dx = actor.posX;
			int dy = actor.posY;
			if (actor.health > 0) {

				// Character 0, the player, cannot be impaled while in state 0, 1 or 5 or while
				// showing sequence 13. Nothing is impaled while the player is disabled.
				if ((j != 0 || actor.state != 1
						&& actor.current != actor.anims[13]
						&& actor.state != 0 && actor.state != 5)
						&& !Game.player.disabled) {
					tryImpale(actor);

				}
				// An actor in the box 28 pixels to either side and 2 to 64 pixels above triggers
				// state 1. The return means the first match starts it.
				if (dx > posX - 28 && dx < posX + 28 && dy > posY - 64
						&& dy < posY - 2) {
					if (state == 0) {
						setState(1, 1 + offset);
						return;
					}
					nearby = true;
				}
			}
		}

		if (state == 1 && isAnimationDone() && !nearby)
			setState(2, 2 + offset);
	}

	final void reset() {
		setState(0, 0 + offset);
	}

	final boolean tryImpale(Actor actor) {
		int dx = actor.posX;
		int dy = actor.posY;
		if (actor.canAct() && dx > posX - 12 && dx < posX + 8
				&& dy > posY - 8 && dy < posY - 2) {
			actor.onTouch();
			return true;
		}

		return false;
	}
}
