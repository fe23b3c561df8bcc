package jex;

/**
 * The row m and the 1-based position i in it where the caret stands.
 */
public class Caret {
	public MathBox m;
	/**
	 * Position 1 stands before the first child of m, and size + 1 after the last.
	 */
	public int i;
}
