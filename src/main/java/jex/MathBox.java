package jex;

import java.awt.geom.Rectangle2D;

/**
 * A node of the equation tree. x, y given to display are the box's own top left; findCaret and
 * displayCaret get the parent's and add boxMetrics.x, y.
 */
abstract class MathBox {
	/**
	 * Row whose dc supplies this box's graphics, print state and caret path.
	 */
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
		// x, y are the parent's origin, so the box's own offset is added before testing.
		if (hitTest(x + boxMetrics.x, y + boxMetrics.y, xp, yp)) {
			return -1;
		}
		return 0;
	}

	public boolean hitTest(int x, int y, int xp, int yp) {
		BoxMetrics m = boxMetrics;
		// The hit area reaches edgeN above the box and edgeS below it; the right and bottom edges
		// are outside.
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
		// Moves only the deepest path entry by adv, without checking it against the row's size.
		Sel s = te.dc.sel;
		int last = s.size() - 1;
		s.set(last, new Integer(s.getInt(last) + adv));
	}

	public MathBox wrapBox(MathBox m) {
		// Layout children must be rows so the caret can stop in them; a row is kept as it is.
		if (m.isRow()) {
			return m;
		}
		RowBox r = new RowBox();
		r.addChild(m);
		return r;
	}

	/**
	 * Print: the office reads Jexwmf's one byte a glyph as Windows-1252, so a character past 0xFF
	 * goes as its code in the Symbol font (Jexfont's "symbol" binding), which the office draws
	 * from OpenSymbol, so it is measured there. Gives {face, glyph}.
	 */
	static String[] printGlyph(Jexfont f) {
		if (f.aschar < 256) {
			return new String[] {f.face, "" + (char) f.aschar};
		}
		// The flag is switched off only while the symbol glyph is built, then set back.
		boolean u = Jexfont.unicode;
		Jexfont.unicode = false;
		Jexfont s = new Jexfont(f.unichar);
		s.setBinding("symbol");
		Jexfont.unicode = u;
		return new String[] {s.face, "" + (char) s.aschar};
	}

	/**
	 * Draws glyph f stretched into (x, y, w, h): on screen by a transform; in print through
	 * showChar, whose skew > 0 stretches the width (wide) and < 0 the height. There Jexwmf draws
	 * the print face as "Euclid", in a cell 1.6 * size high, skew * 1.12 * cm.width (wide) or
	 * 2.5 * cm.width wide (the office scales by that over its average width: of the printable
	 * ASCII characters, .57 em for a Symbol glyph drawn from OpenSymbol), and moves x and y by
	 * amounts fitted to the Euclid fonts; the values given undo that, so the glyph's ink fills
	 * the rectangle as on screen (wide: at the size whose ink is h high). x and y go to the
	 * middle of the glyph's baseline (see Jexwmf.printEq).
	 */
	public void stretch(Jexfont f, int size, int x, int y, int w, int h, boolean wide) {
		DefaultContext dc = te.dc;
		String s = "" + (char) f.aschar;
		if (!dc.printeq) {
			dc.g.setPaint(CharBox.black);
			dc.g.drawStretched(s, dc.mf.getFont(f.face, f.style, size), x, y, w, h);
			return;
		}
		String[] pg = printGlyph(f);
		// Jexwmf's offsets are fitted to the Euclid fonts, so the print face is renamed unless it
		// already starts with Euclid.
		String face = pg[0].equals(Jexfont.printFace) && !pg[0].startsWith("Euclid") ? "Euclid" : pg[0], all = "";
		// Glyphs past 0xFF are measured in OpenSymbol, which the office draws them from.
		String mface = f.aschar < 256 ? face : "OpenSymbol";
		dc.g.setFont(dc.mf.getFont(mface, f.style, size));
		Rectangle2D r = dc.g.bounds(s);
		if (wide) {
			// Remeasure at the size whose ink is h high, at least 1: size 20, ink 15 high and h 30
			// give size 40.
			dc.g.setFont(dc.mf.getFont(mface, f.style, (int) Math.max(1, Math.round(size * h / r.getHeight()))));
			r = dc.g.bounds(s);
		}
		// The 95 printable ASCII characters, 32 to 126, for the office's average width.
		for (char c = 32; c < 127; c++) {
			all += c;
		}
		double avg = f.aschar < 256 ? dc.g.g.getFontMetrics().stringWidth(all) / 95.0 : .57 * dc.g.g.getFont().getSize();
		double k = h / r.getHeight();
		// Where the middle of the advance lands once the ink is stretched to start at x and span
		// w.
		int ax = (int) (x + w * (dc.g.charWidth(s.charAt(0)) / 2.0 - r.getX()) / r.getWidth());
		BoxMetrics cm = new BoxMetrics();
		// ps is the print size whose 1.6 * ps cell holds ascent plus descent: ch 32 gives ps 20.
		int asc = cm.baseline = dc.g.getAscent(), ch = asc + dc.g.getDescent(), ps = Math.round(ch / 1.6f);
		int gh = Jexfont.getHeight((int) (1.6f * ps));
		if (wide) {
			cm.width = w;
			// A positive skew stretches the width; the value cancels the 1.12 factor and the
			// office's scaling by avg.
			dc.md.showChar(pg[1], face, f.styleName(), ps, 1, (float) (avg / (1.12 * r.getWidth())), 0, ax - (int) (.136 * gh),
					y + h / 2.0 - r.getY() - r.getHeight() / 2, cm, -asc - (int) (.6 * asc + .3 * gh));
		} else {
			// Chosen so that 2.5 * cm.width, scaled by the office over avg, stretches the ink to
			// w.
			cm.width = (int) Math.round(w * avg / (2.5 * r.getWidth()));
			// A negative skew stretches the height by k, h over the ink height.
			dc.md.showChar(pg[1], face, f.styleName(), ps, 1, (float) -k, 0, ax, y, cm,
					(int) (k * r.getY() - 1.6 * asc + .5 * k * ch - ch));
		}
	}
}
