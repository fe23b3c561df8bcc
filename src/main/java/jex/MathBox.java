package jex;

import java.awt.geom.Rectangle2D;

/**
 * A node of the equation tree. x, y given to display are the box's own top left; findCaret and
 * displayCaret get the parent's and add boxMetrics.x, y.
 */
abstract class MathBox {
	public RowBox te;
	public BoxMetrics boxMetrics;
	public boolean highlight = false;

	public static MathBox getTex(String tex) {
		return Jextex.read(tex);
	}

	public abstract String toTex();

	/**
	 * Lays the box out at font size size; boxMetrics.x, y are then set by the parent.
	 */
	public abstract void makeMetrics(int size);

	public boolean isEmpty() {
		return false;
	}

	public boolean isLayout() {
		return false;
	}

	public boolean isRow() {
		return false;
	}

	public boolean isMatrix() {
		return false;
	}

	public abstract MathBox dup();

	public void validate() {
	}

	public void setStyle(String s) {
	}

	public void setTe(RowBox t) {
		te = t;
	}

	public void setHighlight(boolean h) {
		highlight = h;
	}

	public void setFont(String font, int style, mColor color) {
	}

	public void display(int x, int y) {
	}

	public void display(int x, int y, int fast) {
	}

	/**
	 * A leaf that is hit answers -1: its row then puts the caret beside it.
	 */
	public int findCaret(int x, int y, int xp, int yp) {
		if (hitTest(x + boxMetrics.x, y + boxMetrics.y, xp, yp)) {
			return -1;
		}
		return 0;
	}

	public boolean hitTest(int x, int y, int xp, int yp) {
		BoxMetrics m = boxMetrics;
		return xp >= x && xp < x + m.width && yp >= y - m.edgeN && yp < y + m.height + m.edgeS;
	}

	public boolean displayCaret(int x, int y, int i) {
		return false;
	}

	public Caret findSel(int i, MathBox qb) {
		return null;
	}

	public void findMatrix(int i) {
	}

	public boolean advance(int i, int adv) {
		return false;
	}

	public void selIncrement(int adv) {
		Sel s = te.dc.sel;
		int last = s.size() - 1;
		s.set(last, new Integer(s.getInt(last) + adv));
	}

	public MathBox wrapBox(MathBox m) {
		if (m.isRow()) {
			return m;
		}
		RowBox r = new RowBox();
		r.addChild(m);
		return r;
	}

	/**
	 * Draws glyph f stretched into (x, y, w, h): on screen by a transform; in print through
	 * showChar, whose skew > 0 stretches the width (wide) and < 0 the height.
	 */
	public void stretch(Jexfont f, int size, int x, int y, int w, int h, boolean wide) {
		DefaultContext dc = te.dc;
		String s = "" + (char) f.aschar;
		mFont mf = dc.mf.getFont(f.face, f.style, size);
		if (!dc.printeq) {
			dc.g.setPaint(CharBox.black);
			dc.g.drawStretched(s, mf, x, y, w, h);
			return;
		}
		dc.g.setFont(mf);
		Rectangle2D r = dc.g.bounds(s);
		BoxMetrics cm = new BoxMetrics();
		cm.baseline = dc.g.getAscent();
		cm.height = cm.baseline + dc.g.getDescent();
		cm.width = w;
		float skew = f.getPrintWidth() * f.getStretchScale();
		double py = y + h / 2.0 - (r.getY() + r.getHeight() / 2);
		if (!wide) {
			skew = (float) -(h / r.getHeight());
			py = y + cm.baseline;
		}
		dc.md.showChar(s, f.face, f.styleName(), size, 1, skew, f.fixangle, x, py, cm, 0);
	}
}
