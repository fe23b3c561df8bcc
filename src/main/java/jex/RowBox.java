package jex;

import java.util.Iterator;

/**
 * Children side by side on one baseline. The caret always stops in a row: its path entry is the
 * 1-based position, size()+1 after the last child.
 */
public class RowBox extends LayoutBox {
	public DefaultContext dc;

	public RowBox() {
	}

	public boolean isRow() {
		return true;
	}

	public void clearRow() {
		c.clear();
		// A row never stays childless; the empty box gives the caret a place.
		c.add(new EmptyBox());
	}

	public void validate() {
		if (c.size() == 0) {
			c.add(new EmptyBox());
		}
		for (Iterator i = c.iterator(); i.hasNext();) {
			((MathBox) i.next()).validate();
		}
	}

	public String toTex() {
		String s = "{";
		for (Iterator i = c.iterator(); i.hasNext();) {
			s += ((MathBox) i.next()).toTex();
		}
		return s + "}";
	}

	public void makeMetrics(int size) {
		boxMetrics = new BoxMetrics();
		int asc = 0, desc = 0, x = 0;
		for (Iterator i = c.iterator(); i.hasNext();) {
			MathBox m = (MathBox) i.next();
			m.makeMetrics(size);
			asc = Math.max(asc, m.boxMetrics.baseline);
			desc = Math.max(desc, m.boxMetrics.height - m.boxMetrics.baseline);
		}
		for (Iterator i = c.iterator(); i.hasNext();) {
			BoxMetrics m = ((MathBox) i.next()).boxMetrics;
			m.x = x;
			m.y = asc - m.baseline;
			x += m.width;
		}
		boxMetrics.width = x;
		boxMetrics.height = asc + desc;
		boxMetrics.baseline = asc;
		boxMetrics.charHeight = Jexfont.getHeight(size);
		findEdges(size);
	}

	/**
	 * A hit child that takes no caret puts it before or after that child, whichever half was
	 * clicked; a hit between children puts it at the nearest gap.
	 */
	public int findCaret(int x, int y, int xp, int yp) {
		int ox = x + boxMetrics.x;
		int found = findChildCaret(ox, y + boxMetrics.y, xp, yp);
		// 0 means no hit; 1 means a child already added its path entry. Anything else is a leaf
		// hit, and this row places the caret.
		if (found == 0 || found == 1) {
			return found;
		}
		int k = 1;
		for (Iterator i = c.iterator(); i.hasNext();) {
			BoxMetrics m = ((MathBox) i.next()).boxMetrics;
			// Counts the children whose middle is left of the click, giving the 1-based gap
			// nearest to it.
			if (xp > ox + m.x + m.width / 2) {
				k++;
			}
		}
		te.dc.sel.add(k);
		return 1;
	}

	public boolean displayCaret(int x, int y, int i) {
		// Only the row at the path's last level draws the caret.
		if (te.dc.sel.size() != i + 1) {
			return super.displayCaret(x, y, i);
		}
		int k = te.dc.sel.getInt(i);
		int cx = x + boxMetrics.x + boxMetrics.width;
		// Position k is at the left edge of child k (index k - 1); past the end it is right of the
		// last child.
		if (k <= c.size()) {
			cx = x + boxMetrics.x + getChildMetrics(k - 1).x;
		} else if (c.size() > 0) {
			BoxMetrics m = getChildMetrics(c.size() - 1);
			cx = x + boxMetrics.x + m.x + m.width;
		}
		te.dc.g.setPaint(CharBox.black);
		// 2 pixels wide, centred on cx, as high as the row.
		te.dc.g.fillRect(cx - 1, y + boxMetrics.y, 2, boxMetrics.height);
		return true;
	}
}
