package jex;

/**
 * Children [base, sub, sup]; scripts are smaller, the superscript raised and the subscript
 * lowered; an empty script shows only while empty slots do.
 */
public class SubSupBox extends LayoutBox {

	public SubSupBox() {
	}

	public SubSupBox(MathBox base, MathBox sub, MathBox sup) {
		addChild(wrapBox(base));
		addChild(wrapBox(sub));
		addChild(wrapBox(sup));
	}

	public void validate() {
		nvalidate(3);
	}

	public String toTex() {
		RowBox b = (RowBox) c.get(0);
		MathBox sub = (MathBox) c.get(1), sup = (MathBox) c.get(2);
		String s = b.toTex();
		// A single-child base is written without braces; a SubSupBox keeps them, as its scripts
		// would otherwise attach to its own base.
		if (b.c.size() == 1 && !(b.c.get(0) instanceof SubSupBox)) {
			s = ((MathBox) b.c.get(0)).toTex();
		}
		// An empty subscript is written only when the superscript is empty too, so at least one
		// script is always written.
		if (!sub.isEmpty() || sup.isEmpty()) {
			s += "_" + sub.toTex();
		}
		if (!sup.isEmpty()) {
			s += "^" + sup.toTex();
		}
		return s;
	}

	public void makeMetrics(int size) {
		boxMetrics = new BoxMetrics();
		MathBox b = (MathBox) c.get(0), sub = (MathBox) c.get(1), sup = (MathBox) c.get(2);
		// Scripts at 7/10 of size, not below 6: size 20 gives 14.
		int ss = Math.max(6, size * 7 / 10);
		b.makeMetrics(size);
		sub.makeMetrics(ss);
		sup.makeMetrics(ss);
		BoxMetrics bm = b.boxMetrics, bb = sub.boxMetrics, bp = sup.boxMetrics;
		int h = Jexfont.getHeight(size);
		boolean hasSub = te.dc.showEmpty || !sub.isEmpty();
		boolean hasSup = te.dc.showEmpty || !sup.isEmpty();
		// tops relative to the base's baseline
		int up = Math.max(h * 45 / 100, bp.height - bp.baseline + h / 4);
		// The subscript's baseline lies at least h/5 below the base's.
		int down = h / 5;
		if (hasSub && hasSup) {
			// the subscript's top stays below the superscript's bottom
			down = Math.max(down, bp.height - bp.baseline - up + bb.baseline);
		}
		// top is the highest point relative to the base's baseline; y values subtract it so the
		// box starts at 0.
		int top = -bm.baseline;
		if (hasSup) {
			top = Math.min(top, -up - bp.baseline);
		}
		if (hasSub) {
			top = Math.min(top, down - bb.baseline);
		}
		bm.x = 0;
		bm.y = -bm.baseline - top;
		// Only an italic last character moves the superscript right.
		bp.x = bm.width + slantPad(1, up, 0);
		bp.y = -up - bp.baseline - top;
		bb.x = bm.width;
		bb.y = down - bb.baseline - top;
		int w = bm.width, bot = bm.y + bm.height;
		if (hasSup) {
			w = Math.max(w, bp.x + bp.width);
			bot = Math.max(bot, bp.y + bp.height);
		}
		if (hasSub) {
			w = Math.max(w, bb.x + bb.width);
			bot = Math.max(bot, bb.y + bb.height);
		}
		boxMetrics.width = w;
		boxMetrics.height = bot;
		// The base's baseline is the box's baseline.
		boxMetrics.baseline = -top;
		boxMetrics.charHeight = h;
		findEdges(size);
	}

	/**
	 * Only an italic last character of the base slants the superscript out.
	 */
	public int slantPad(float y, int h, float y0) {
		RowBox b = (RowBox) c.get(0);
		Object l = b.c.size() > 0 ? b.c.getLast() : null;
		if (l instanceof CharBox && ((CharBox) l).font.style == mFont.ITALIC) {
			return super.slantPad(y, h, y0);
		}
		return 0;
	}
}
