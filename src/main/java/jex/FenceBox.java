/*
 * Lays out a fenced group left to right. The content is measured first so each delimiter slot can
 * be shifted onto its baseline, and the fence takes the content's height and baseline. When
 * drawing, c is swapped for the list from shown() so LayoutBox draws only the slots that are not
 * glyphs, then c is restored and drawFences stretches each single-character delimiter over the
 * content's full height.
 */
package jex;

import java.util.LinkedList;

/**
 * Children [left, content, right]; a delimiter slot holding one character is drawn stretched to
 * the content's height, an empty one is left open.
 */
public class FenceBox extends LayoutBox {
	int fs;

	public FenceBox() {
	}

	public FenceBox(MathBox left, MathBox content, MathBox right) {
		addChild(wrapBox(left));
		addChild(wrapBox(content));
		addChild(wrapBox(right));
	}

	public void validate() {
		nvalidate(3);
	}

	String delim(int i) {
		MathBox m = (MathBox) c.get(i);
		// An empty side becomes "."; otherwise a leading '{' and a trailing '}' are stripped from
		// the slot's TeX.
		return m.isEmpty() ? "." : m.toTex().replaceAll("^\\{|\\}$", "");
	}

	public String toTex() {
		return "\\left" + delim(0) + ((MathBox) c.get(1)).toTex().replaceAll("^\\{|\\}$", "") + "\\right" + delim(2);
	}

	CharBox fence(int i) {
		RowBox r = (RowBox) c.get(i);
		if (r.c.size() == 1 && r.c.get(0) instanceof CharBox) {
			return (CharBox) r.c.get(0);
		}
		return null;
	}

	public void makeMetrics(int size) {
		boxMetrics = new BoxMetrics();
		fs = size;
		int x = 0;
		((MathBox) c.get(1)).makeMetrics(size);
		BoxMetrics cm = getChildMetrics(1);
		for (int i = 0; i < 3; i++) {
			MathBox m = (MathBox) c.get(i);
			if (i != 1) {
				m.makeMetrics(size);
			}
			m.boxMetrics.x = x;
			// Each slot's y is the content's baseline less its own, so all three baselines line
			// up; for the content itself this gives 0.
			m.boxMetrics.y = cm.baseline - m.boxMetrics.baseline;
			x += m.boxMetrics.width;
		}
		cm.y = 0;
		boxMetrics.width = x;
		boxMetrics.height = cm.height;
		boxMetrics.baseline = cm.baseline;
		boxMetrics.charHeight = Jexfont.getHeight(size);
		findEdges(size);
	}

	/**
	 * The children drawn as boxes: all but the delimiters drawn as stretched glyphs.
	 */
	LinkedList shown() {
		LinkedList l = new LinkedList();
		for (int i = 0; i < 3; i++) {
			if (i == 1 || fence(i) == null) {
				l.add(c.get(i));
			}
		}
		return l;
	}

	public void display(int x, int y) {
		// c must be put back right after, because fence() and drawFences index the full three-slot
		// list.
		LinkedList all = c;
		c = shown();
		super.display(x, y);
		c = all;
		drawFences(x, y);
	}

	public void display(int x, int y, int fast) {
		// As in the other display, c is restored before drawFences, which reads slots 0 and 2.
		LinkedList all = c;
		c = shown();
		super.display(x, y, fast);
		c = all;
		drawFences(x, y);
	}

	void drawFences(int x, int y) {
		BoxMetrics cm = getChildMetrics(1);
		for (int i = 0; i < 3; i += 2) {
			CharBox f = fence(i);
			if (f != null) {
				BoxMetrics rm = getChildMetrics(i);
				int p = f.boxMetrics.width / 8;
				stretch(f.font, f.fsize, x + rm.x + f.boxMetrics.x + p, y + cm.y, f.boxMetrics.width - 2 * p, cm.height, false);
			}
		}
	}
}
