/*
 * An AWT colour from red, green and blue, each 0 to 1.
 */
package jex;

import java.awt.Color;

public class mColor extends Color {
	public mColor(float r, float g, float b) {
		super(r, g, b);
	}
}
