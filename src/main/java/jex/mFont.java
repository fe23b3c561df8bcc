/*
 * Hands out one shared mFont per face, style and size key, so repeated requests reuse the same
 * java.awt.Font.
 */
package jex;

import java.awt.Font;
import java.util.Hashtable;

/**
 * Wraps java.awt.Font; fonts are cached by face, style and size.
 */
public class mFont {
	public static int PLAIN = Font.PLAIN;
	public static int ITALIC = Font.ITALIC;
	public static int BOLD = Font.BOLD;
	/**
	 * Static, so shared by every mFont instance, and never emptied.
	 */
	private static Hashtable cache = new Hashtable();
	public Font f;

	public mFont getFont(String face, int style, int size) {
		String key = face + "/" + style + "/" + size;
		mFont m = (mFont) cache.get(key);
		if (m == null) {
			m = new mFont();
			m.f = new Font(face, style, size);
			cache.put(key, m);
		}
		return m;
	}
}
