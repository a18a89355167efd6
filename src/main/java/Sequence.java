/**
 * One animation sequence of an actor, as Actor.loadData reads it: per frame the source rectangle in
 * the sheet, how many ticks it shows, the move applied while it shows, and the pivot.
 */
public class Sequence {
	boolean looping;
	int frameCount;
	/**
	 * Each array below holds one value per frame, frameCount frames in all.
	 */
	short[] srcX;
	short[] srcY;
	short[] width;
	short[] height;
	short[] duration;
	short[] moveX;
	short[] moveY;
	short[] pivotX;
}
