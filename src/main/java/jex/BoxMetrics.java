package jex;

/**
 * A box's place inside its parent (x, y of its top left), its size, its baseline (from the top)
 * and how far its drawing reaches past it (edges).
 */
public class BoxMetrics {
	public int x, y, width, height, baseline, charHeight;
	public int edgeN, edgeS, edgeE, edgeW;

	/**
	 * Depends only on size, never on this box's fields; both helpers forward to Jexfont.
	 */
	public int getHeight(int size) {
		return Jexfont.getHeight(size);
	}

	public int getWidth(int size) {
		return Jexfont.getWidth(size);
	}
}
