/*
 * Base for math boxes that hold an ordered list of child boxes in c and pass styling, fonts,
 * highlight and the editor row on to each child. The caret path te.dc.sel holds one 1-based child
 * index per nesting level. findCaret, displayCaret, findSel, findMatrix and advance each read
 * level i here and hand i + 1 to the child at that index. findEdges expects the children's
 * boxMetrics to be set already and grows this box's edges to cover them.
 */
package jex;

import java.util.Iterator;
import java.util.LinkedList;

abstract class LayoutBox extends MathBox {

	/**
	 * Horizontal room needed for a slant at height y above y0. It is 0 when y0 >= y, otherwise
	 * floor((y - y0) * italicAngleFactor * h); with y 2, y0 1, factor 0.2 and h 10 that gives 2.
	 */
	public int slantPad(float y, int h, float y0) {
		if (y0 >= y) {
			return 0;
		}
		return (int) Math.floor((float) ((y - y0) * te.dc.italicAngleFactor * h));
	}

	public boolean isLayout() {
		return true;
	}

	public boolean useHpad() {
		return true;
	}

	/**
	 * A box with no children counts as not empty.
	 */
	public boolean isEmpty() {
		if (c.size() == 1 && ((MathBox) c.get(0)).isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	public LinkedList c = new LinkedList();

	public MathBox buildDivision() {
		DivisionBox div = new DivisionBox(this.wrapBox(this), this.wrapBox(new EmptyBox()), this.wrapBox(new EmptyBox()));
		div.buildState = "getMiddle";
		return div;
	}

	/**
	 * Creates a new instance of the runtime class by reflection and deep copies the children with
	 * their own dup. Only c is carried over. If instantiation fails, a word is printed and null is
	 * returned.
	 */
	public MathBox dup() {
		LayoutBox q = null;
		try {
			q = (LayoutBox) getClass().newInstance();
			q.c = new LinkedList();
			for (Iterator i = c.iterator(); i.hasNext();) {
				q.c.add(((MathBox) i.next()).dup());
			}
		} catch (InstantiationException e) {
			System.out.println("instant");
		} catch (IllegalAccessException e) {
			System.out.println("access");
		}
		return q;
	}

	/**
	 * Keeps and validates row children and replaces any other child with a wrapped empty box. It
	 * then pads with wrapped empty boxes up to n and never removes children beyond n.
	 */
	public void nvalidate(int n) {
		for (int i = 0; i < c.size(); i++) {
			MathBox child = (MathBox) c.get(i);
			if (child.isRow()) {
				child.validate();
			} else {
				c.set(i, this.wrapBox(new EmptyBox()));
			}
		}
		for (int i = c.size(); i < n; i++) {
			addChild(this.wrapBox(new EmptyBox()));
		}
	}

	public void setStyle(String align) {
		for (Iterator i = c.iterator(); i.hasNext();) {
			MathBox b = (MathBox) i.next();
			b.setStyle(align);
		}
	}

	public void setTe(RowBox newTe) {
		te = newTe;
		for (Iterator i = c.iterator(); i.hasNext();) {
			MathBox r = (MathBox) i.next();
			r.setTe(te);
		}
	}

	public void setHighlight(boolean h) {
		super.setHighlight(h);
		for (Iterator i = c.iterator(); i.hasNext();) {
			MathBox r = (MathBox) i.next();
			r.setHighlight(h);
		}
	}

	public void setFont(String font, int style, mColor color) {
		for (Iterator i = c.iterator(); i.hasNext();) {
			MathBox r = (MathBox) i.next();
			r.setFont(font, style, color);
		}
	}

	/**
	 * Stops at the first child without metrics, so no later child is drawn either.
	 */
	public void display(int x, int y) {
		for (Iterator i = c.iterator(); i.hasNext();) {
			MathBox r = (MathBox) i.next();
			if (r.boxMetrics == null) {
				return;
			}
			r.display(x + r.boxMetrics.x, y + r.boxMetrics.y);
		}
	}

	/**
	 * Shades nested layouts by depth fast. With red component R, r = R + (1 - R)(1 - e^(-0.4(1 -
	 * R)fast)), and green and blue are scaled by r. For R 0.5, depth 0 keeps 0.5 and depth 1 gives
	 * about 0.59. Corners are a fifth of the char height, and children draw at fast + 1.
	 */
	public void display(int x, int y, int fast) {
		if (te == null) {
			return;
		}
		if (te.dc == null) {
			return;
		}
		float f = .4f;
		float g = 1 - te.dc.red;
		float r = (float) (1 - Math.exp(-g * fast * f));
		r = te.dc.red + r * g;
		g = te.dc.green * r;
		float b = te.dc.blue * r;
		mColor color = new mColor(r, g, b);
		te.dc.g.setPaint(color);
		te.dc.emptyPad = .2f;
		int dd = (int) (te.dc.emptyPad * boxMetrics.charHeight);
		te.dc.g.fillRound(x - boxMetrics.edgeW, y - boxMetrics.edgeN, boxMetrics.width + boxMetrics.edgeE + boxMetrics.edgeW,
				boxMetrics.height + boxMetrics.edgeN + boxMetrics.edgeS, dd, dd);
		for (Iterator i = c.iterator(); i.hasNext();) {
			MathBox child = (MathBox) i.next();
			child.display(x + child.boxMetrics.x, y + child.boxMetrics.y, fast + 1);
		}
	}

	public void addChild(MathBox mb) {
		c.add(mb);
	}

	public BoxMetrics getChildMetrics(int n) {
		return ((MathBox) c.get(n)).boxMetrics;
	}

	/**
	 * Returns 0 when the point misses this box. Otherwise it pushes each child's 1-based index
	 * onto sel and keeps it only when the child returns 1, stopping at the first nonzero answer. A
	 * negative answer is scaled by the index, so -1 from the third child becomes -3. When no child
	 * answers, the result is 2.
	 */
	public int findChildCaret(int x, int y, int xp, int yp) {
		int found = 0;
		if (!this.hitTest(x, y, xp, yp)) {
			return found;
		}
		int count = 1;
		for (Iterator i = c.iterator(); i.hasNext();) {
			MathBox child = (MathBox) i.next();
			te.dc.sel.add(count);
			found = child.findCaret(x, y, xp, yp);
			if (found != 1) {
				te.dc.sel.removeLast();
			}
			if (found != 0) {
				break;
			}
			count++;
		}
		if (found < 0) {
			found *= count;
		}
		if (found == 0) {
			found = 2;
		}
		return found;
	}

	/**
	 * An index past the end is clamped to the last child, which draws the caret at the next level
	 * with this box's offset added.
	 */
	public boolean displayCaret(int x, int y, int i) {
		if (te.dc.sel.size() <= i) {
			return false;
		}
		int k = te.dc.sel.getInt(i);
		if (k > c.size()) {
			k = c.size();
		}
		MathBox m = (MathBox) c.get(k - 1);
		return m.displayCaret(x + boxMetrics.x, y + boxMetrics.y, i + 1);
	}

	/**
	 * At the last level of the path, a caret is placed on this box at index k, which may be one
	 * past the last child. Otherwise the child at k goes on with level i + 1. Any level where
	 * validateInsert refuses yields null.
	 */
	public Caret findSel(int i, MathBox qb) {
		if (te.dc.sel.size() <= i) {
			return null;
		}
		int k = te.dc.sel.getInt(i);
		if (!validateInsert(k - 1, qb)) {
			return null;
		}
		if (te.dc.sel.size() == i + 1) {
			Caret caret = new Caret();
			caret.m = this;
			caret.i = k;
			return caret;
		}
		MathBox m = (MathBox) c.get(k - 1);
		return m.findSel(i + 1, qb);
	}

	public boolean validateInsert(int i, MathBox qb) {
		return true;
	}

	/**
	 * Returns false when texMacro leaves tex unchanged. Otherwise it empties child i (0-based),
	 * which must be a RowBox.
	 */
	public boolean checkTex(String tex, int i) {

		if (Jextex.texMacro(tex).equals(tex)) {
			return false;
		}
		RowBox mb = (RowBox) c.get(i);
		mb.clearRow();
		return true;
	}

	/**
	 * True when tex is cc in braces and row i's TeX ends with cc repeated 1 to n times in braces.
	 * For cc ' and n 2, the endings {'} and {''} match.
	 */
	public boolean checkDup(String tex, String cc, int n, int i) {
		if (!tex.equals("{" + cc + "}")) {
			return false;
		}
		RowBox mb = (RowBox) c.get(i);
		String ttex = mb.toTex();
		for (int j = 1; j <= n; j++) {
			String ss = "{";
			for (int k = 0; k < j; k++) {
				ss += cc;
			}
			if (ttex.endsWith(ss + "}")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks the path and stores each matrix it meets in dc.matrix, so the deepest one wins.
	 */
	public void findMatrix(int i) {
		if (te.dc.sel.size() <= i) {
			return;
		}
		int k = te.dc.sel.getInt(i);
		if (k > c.size()) {
			return;
		}
		MathBox m = (MathBox) c.get(k - 1);
		if (m.isMatrix()) {
			te.dc.matrix = m;
		}
		m.findMatrix(i + 1);
	}

	/**
	 * Rows allow one position past the last child, for a caret at the end. With 3 children, k +
	 * adv may reach 4 in a row but only 3 elsewhere. Going out of range pops this level from sel
	 * and returns false.
	 */
	public boolean sIncrement(int k, int adv) {
		int row = 0;
		if (isRow()) {
			row = 1;
		}
		boolean v = k + adv <= c.size() + row & k + adv >= 1;
		if (v) {
			selIncrement(adv);
		} else {
			te.dc.sel.removeLast();
		}
		return v;
	}

	/**
	 * Descends into layout child k, starting at its first position, or at its end when moving
	 * backwards (size, plus one for a row). Returns true once a row takes the caret; a non-row
	 * that cannot take it undoes its push.
	 */
	public boolean advanceInto(int i, int k, int adv) {
		int newK = 1;
		if (k > c.size()) {
			if (adv < 0 & isRow()) {
				return true;
			}
			return false;
		}
		MathBox m = (MathBox) c.get(k - 1);
		if (!m.isLayout()) {
			if (isRow()) {
				return true;
			}
			return false;
		}
		LayoutBox q = (LayoutBox) m;
		if (adv < 0) {
			newK = q.c.size();
			if (q.isRow()) {
				newK++;
			}
		}
		te.dc.sel.add(newK);
		if (q.advanceInto(i + 1, newK, adv)) {
			return true;
		}
		if (isRow()) {
			return true;
		}
		te.dc.sel.removeLast();
		return false;
	}

	/**
	 * When the path goes deeper, the child moves first, and this level steps only if that fails.
	 * At the deepest level a backward step comes before entering the new child, and a forward step
	 * comes after trying the current one. Rows accept any position reached, while other boxes must
	 * descend into a child.
	 */
	public boolean advance(int i, int adv) {
		te.dc.sel.width = 0;
		int k = te.dc.sel.getInt(i);
		int last = te.dc.sel.size();
		MathBox q = null;
		if (last > i + 1) {
			if (k <= c.size() & k >= 1) {
				q = (MathBox) c.get(k - 1);
				if (q.advance(i + 1, adv)) {
					return true;
				}
			}
			if (adv < 0) {
				if (isRow()) {
					return true;
				}
				if (!sIncrement(k, adv)) {
					return false;
				}
			}
		}
		if (last == i + 1) {
			if (adv < 0) {
				if (!sIncrement(k, adv)) {
					return false;
				}
				k = te.dc.sel.getInt(i);
			}
			if (k <= c.size() & k >= 1) {
				q = (MathBox) c.get(k - 1);
				if (q.isLayout()) {
					if (advanceInto(i, k, adv)) {
						return true;
					}
				}
			}
		}
		if (adv > 0) {
			if (!sIncrement(k, adv)) {
				return false;
			}
		}
		if (isRow()) {
			return true;
		}
		k = te.dc.sel.getInt(i);
		if (advanceInto(i, k, adv)) {
			return true;
		}
		return false;
	}

	public int findCaret(int x, int y, int xp, int yp) {
		int found = findChildCaret(x + boxMetrics.x, y + boxMetrics.y, xp, yp);
		if (found == 0) {
			return 0;
		}
		if (found == 1) {
			return 1;
		}
		return -1;
	}

	/**
	 * Widens the box by hpad on each side and shifts the children right by the same amount. Each
	 * edge is then set to how far the children's outer bounds pass this box, and an edge with no
	 * overflow keeps its value. A child whose left bound is -5 after the shift gives edgeW 5.
	 */
	public void findEdges(int fsize) {
		int minX = 0, maxX = 0, minY = 0, maxY = 0;
		int hpad = 0;
		if (useHpad()) {
			float f = Jexfont.getWidth(fsize);
			hpad = (int) Math.ceil(te.dc.hPad * f);
		}
		int vpad = 0;
		boxMetrics.height += 2 * vpad;
		boxMetrics.width += 2 * hpad;
		for (Iterator i = c.iterator(); i.hasNext();) {
			MathBox m = (MathBox) i.next();
			BoxMetrics bm = m.boxMetrics;
			bm.x += hpad;
			bm.y += vpad;
			int left = bm.x - bm.edgeW;
			int right = bm.x + bm.width + bm.edgeE;
			int top = bm.y - bm.edgeN;
			int bottom = bm.y + bm.height + bm.edgeS;
			if (left < minX) {
				minX = left;
			}
			if (right > maxX) {
				maxX = right;
			}
			if (top < minY) {
				minY = top;
			}
			if (bottom > maxY) {
				maxY = bottom;
			}
		}
		if (minY < 0) {
			boxMetrics.edgeN = -minY;
		}
		if (minX < 0) {
			boxMetrics.edgeW = -minX;
		}
		if (maxX > boxMetrics.width) {
			boxMetrics.edgeE = maxX - boxMetrics.width;
		}
		if (maxY > boxMetrics.height) {
			boxMetrics.edgeS = maxY - boxMetrics.height;
		}
	}
}
