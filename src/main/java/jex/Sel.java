package jex;

import java.util.LinkedList;

/**
 * The caret path: one 1-based child index per level, from the top row down. width 0 is a caret,
 * -n selects the n boxes before it, n the n boxes after it.
 */
public class Sel extends LinkedList {
	public int width = 0;

	public int getInt(int i) {
		// Entries must be Integers; anything else fails the cast.
		return ((Integer) get(i)).intValue();
	}
}
