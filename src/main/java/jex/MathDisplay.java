/*
 * Print output target: stretch sends glyphs to showChar; printEq takes an equation's TeX.
 */
package jex;

public interface MathDisplay {
	void showChar(String str, String face, String style, int size, float wFactor, float skew, float angle, int x, double py, BoxMetrics cm, int fast);

	void printEq(String tex, DefaultContext dc);
}
