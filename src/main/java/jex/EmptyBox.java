/*
 * Holds an empty slot's place. Height and baseline follow the size whether or not the box is
 * shown, but the width stays zero and nothing is drawn while dc.showEmpty is off.
 */
package jex;

/**
 * The placeholder of an empty slot, drawn only while dc.showEmpty.
 */
public class EmptyBox extends MathBox {
	static mColor grey = new mColor(.5f, .5f, .5f);

	public EmptyBox() {
	}

	public boolean isEmpty() {
		return true;
	}

	public MathBox dup() {
		return new EmptyBox();
	}

	public String toTex() {
		return "";
	}

	public void makeMetrics(int size) {
		boxMetrics = new BoxMetrics();
		int h = Jexfont.getHeight(size);
		boxMetrics.baseline = h;
		boxMetrics.height = h + Jexfont.getLeading(size);
		boxMetrics.charHeight = h;
		if (te.dc.showEmpty) {
			boxMetrics.width = Jexfont.getWidth(size) * 2 / 3;
		}
	}

	public void display(int x, int y, int fast) {
		if (te.dc.showEmpty) {
			int p = (int) (te.dc.emptyPad * boxMetrics.charHeight);
			te.dc.g.setPaint(grey);
			te.dc.g.drawRect(x + 1, y + p, boxMetrics.width - 2, boxMetrics.baseline - p);
		}
	}
}
