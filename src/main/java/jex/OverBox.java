package jex;

/**
 * Children [base, over]: the smaller over row centred above the base.
 */
public class OverBox extends LayoutBox {

	public OverBox() {
	}

	public OverBox(MathBox base, MathBox over) {
		addChild(wrapBox(base));
		addChild(wrapBox(over));
	}

	public void validate() {
		nvalidate(2);
	}

	public String toTex() {
		// TeX takes the over argument first, so the children are written in reverse.
		return "\\overset" + ((MathBox) c.get(1)).toTex() + ((MathBox) c.get(0)).toTex();
	}

	public void makeMetrics(int size) {
		stack(this, size, 1, 0);
	}

	/**
	 * Stacks child top over child bottom, centred; the baseline is the base's.
	 */
	static void stack(LayoutBox x, int size, int top, int bottom) {
		BoxMetrics boxMetrics = x.boxMetrics = new BoxMetrics();
		MathBox b = (MathBox) x.c.get(0), t = (MathBox) x.c.get(top), u = (MathBox) x.c.get(bottom);
		b.makeMetrics(size);
		((MathBox) x.c.get(1)).makeMetrics(Math.max(6, size * 7 / 10));
		BoxMetrics tm = t.boxMetrics, um = u.boxMetrics;
		int w = Math.max(tm.width, um.width);
		tm.x = (w - tm.width) / 2;
		um.x = (w - um.width) / 2;
		tm.y = 0;
		um.y = tm.height;
		boxMetrics.width = w;
		boxMetrics.height = tm.height + um.height;
		// Child 0 is the base, so the baseline follows it whether it is on top or below.
		boxMetrics.baseline = b.boxMetrics.y + b.boxMetrics.baseline;
		boxMetrics.charHeight = Jexfont.getHeight(size);
		x.findEdges(size);
	}
}
