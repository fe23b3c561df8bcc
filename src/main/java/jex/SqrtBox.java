/*
 * Places the content right of a radical sign rw wide and below a bar thick high. After the
 * children are drawn, both marks are added by stretching glyphs: the radical glyph spans the full
 * height, and a minus sign forms the bar from the content's left edge to the box's right edge.
 */
package jex;

/**
 * Children [content] under a radical sign and its bar.
 */
public class SqrtBox extends LayoutBox {
	/**
	 * Set by makeMetrics for drawSign, so makeMetrics must run before display.
	 */
	int rw, thick, fs;

	public SqrtBox() {
	}

	public SqrtBox(MathBox content) {
		addChild(wrapBox(content));
	}

	public void validate() {
		nvalidate(1);
	}

	public String toTex() {
		return "\\sqrt" + ((MathBox) c.get(0)).toTex();
	}

	public void makeMetrics(int size) {
		boxMetrics = new BoxMetrics();
		MathBox n = (MathBox) c.get(0);
		n.makeMetrics(size);
		BoxMetrics nm = n.boxMetrics;
		int h = Jexfont.getHeight(size);
		fs = size;
		thick = Math.max(1, h / 16);
		rw = Jexfont.getWidth(size) * 2 / 3;
		nm.x = rw;
		nm.y = thick + h / 8;
		boxMetrics.width = rw + nm.width + Jexfont.getThinWidth(size) / 2;
		boxMetrics.height = nm.y + nm.height;
		boxMetrics.baseline = nm.y + nm.baseline;
		boxMetrics.charHeight = h;
		findEdges(size);
	}

	public void display(int x, int y) {
		super.display(x, y);
		drawSign(x, y);
	}

	public void display(int x, int y, int fast) {
		super.display(x, y, fast);
		drawSign(x, y);
	}

	void drawSign(int x, int y) {
		BoxMetrics nm = ((MathBox) c.get(0)).boxMetrics;
		Jexfont f = new Jexfont(0x221a);
		f.setBinding(te.dc.binding);
		stretch(f, fs, x + nm.x - rw, y, rw, boxMetrics.height, false);
		f = new Jexfont('-');
		f.setBinding(te.dc.binding);
		stretch(f, fs, x + nm.x - 1, y, boxMetrics.width - nm.x + 1, thick, true);
	}
}
