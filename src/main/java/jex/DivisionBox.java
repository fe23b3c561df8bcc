/*
 * Lays out a fraction: makeMetrics measures numerator and denominator at one size and centres both
 * in a shared width. It stores the bar's offset, thickness and size in bar, thick and fs, which
 * drawBar reads later. Both display methods draw the children through LayoutBox first and then the
 * bar, so makeMetrics must run before either display.
 */
package jex;

/**
 * Children [num, den] stacked over a bar that sits on the math axis.
 */
public class DivisionBox extends LayoutBox {
	public String buildState;
	int bar, thick, fs;

	public DivisionBox() {
	}

	public DivisionBox(MathBox num, MathBox den) {
		addChild(wrapBox(num));
		addChild(wrapBox(den));
	}

	/**
	 * Made by LayoutBox.buildDivision, whose buildState tells what comes next; c is not shown.
	 */
	public DivisionBox(MathBox a, MathBox b, MathBox c) {
		this(a, b);
	}

	public void validate() {
		nvalidate(2);
	}

	public String toTex() {
		return "\\frac" + ((MathBox) c.get(0)).toTex() + ((MathBox) c.get(1)).toTex();
	}

	public void makeMetrics(int size) {
		boxMetrics = new BoxMetrics();
		MathBox n = (MathBox) c.get(0), d = (MathBox) c.get(1);
		n.makeMetrics(size);
		d.makeMetrics(size);
		BoxMetrics nm = n.boxMetrics, dm = d.boxMetrics;
		int h = Jexfont.getHeight(size);
		int gap = h / 8;
		thick = Math.max(1, h / 16);
		fs = size;
		// The width is a thin space wider than the wider child, e.g. numerator 40, denominator 20
		// and a thin width of 6 give w 46, so the numerator sits at x 3 and the denominator at x
		// 13.
		int w = Math.max(nm.width, dm.width) + Jexfont.getThinWidth(size);
		nm.x = (w - nm.width) / 2;
		dm.x = (w - dm.width) / 2;
		nm.y = 0;
		bar = nm.height + gap;
		dm.y = bar + thick + gap;
		boxMetrics.width = w;
		boxMetrics.height = dm.y + dm.height;
		// The baseline lies half the bar's thickness below the bar's top, plus half of (h less
		// leading).
		boxMetrics.baseline = bar + thick / 2 + (h - Jexfont.getLeading(size)) / 2;
		boxMetrics.charHeight = h;
		findEdges(size);
	}

	public void display(int x, int y) {
		super.display(x, y);
		drawBar(x, y);
	}

	public void display(int x, int y, int fast) {
		super.display(x, y, fast);
		drawBar(x, y);
	}

	void drawBar(int x, int y) {
		Jexfont f = new Jexfont('-');
		f.setBinding(te.dc.binding);
		// The bar is inset by a third of a thin width at each end, so it is a little narrower than
		// the box.
		int in = Jexfont.getThinWidth(fs) / 3;
		stretch(f, fs, x + in, y + bar, boxMetrics.width - 2 * in, thick, true);
	}
}
