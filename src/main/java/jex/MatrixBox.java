/*
 * Lays out a grid of cell rows. Each column is as wide as its widest cell, and each row is as tall
 * as its largest ascent plus largest descent. Cells are aligned per column, and the grid is
 * centred on the math axis unless valign picks its top or bottom row. toTex writes a LaTeX
 * environment with & between cells and \\ between rows.
 */
package jex;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Cells (rows) in a grid of rows x cols, row by row; halign holds "l", "c" or "r" per column.
 * spacef and leadf scale the column gap and the row lead.
 */
public class MatrixBox extends LayoutBox {
	public int rows, cols;
	public LinkedList halign = new LinkedList();
	public String valign;
	public String texType = "array";
	public float spacef = 1, leadf = 1;

	public MatrixBox() {
	}

	public boolean isMatrix() {
		return true;
	}

	public void validate() {
		nvalidate(rows * cols);
	}

	public MathBox dup() {
		MatrixBox m = (MatrixBox) super.dup();
		m.rows = rows;
		m.cols = cols;
		m.halign = new LinkedList(halign);
		m.valign = valign;
		m.texType = texType;
		m.spacef = spacef;
		m.leadf = leadf;
		return m;
	}

	public String toTex() {
		String s = "\\begin{" + texType + "}";
		// An align environment gets neither valign nor column letters; other types get a spec such
		// as [c]{lr}.
		if (!texType.equals("align")) {
			if (valign != null) {
				s += "[" + valign + "]";
			}
			s += "{";
			for (Iterator i = halign.iterator(); i.hasNext();) {
				s += i.next();
			}
			s += "}";
		}
		for (int i = 0; i < c.size(); i++) {
			if (i > 0) {
				// A row break comes every cols cells: with cols 2, cells 1, 2 and 3 (counted from
				// 0) are preceded by &, \\ and &.
				s += i % cols == 0 ? "\\\\" : "&";
			}
			s += ((MathBox) c.get(i)).toTex();
		}
		return s + "\\end{" + texType + "}";
	}

	public void makeMetrics(int size) {
		boxMetrics = new BoxMetrics();
		int h = Jexfont.getHeight(size);
		// Rows are rounded up: 5 cells with cols 2 give nr 3, the last row holding one cell.
		int nr = (c.size() + cols - 1) / cols;
		int[] cw = new int[cols], asc = new int[nr], desc = new int[nr];
		for (int i = 0; i < c.size(); i++) {
			MathBox m = (MathBox) c.get(i);
			m.makeMetrics(size);
			BoxMetrics bm = m.boxMetrics;
			cw[i % cols] = Math.max(cw[i % cols], bm.width);
			asc[i / cols] = Math.max(asc[i / cols], bm.baseline);
			desc[i / cols] = Math.max(desc[i / cols], bm.height - bm.baseline);
		}
		int gap = (int) (spacef * Jexfont.getWidth(size));
		// At leadf 1 the lead is 0.4 of the font height; leadf 0 still leaves 0.1.
		int lead = (int) (h * (.1f + .3f * leadf));
		int[] cx = new int[cols], ry = new int[nr];
		for (int j = 1; j < cols; j++) {
			cx[j] = cx[j - 1] + cw[j - 1] + gap;
		}
		for (int j = 1; j < nr; j++) {
			ry[j] = ry[j - 1] + asc[j - 1] + desc[j - 1] + lead;
		}
		for (int i = 0; i < c.size(); i++) {
			BoxMetrics bm = getChildMetrics(i);
			int j = i % cols;
			// A column with no entry in halign is centred.
			String a = j < halign.size() ? (String) halign.get(j) : "c";
			bm.x = cx[j];
			if (a.equals("c")) {
				bm.x += (cw[j] - bm.width) / 2;
			}
			if (a.equals("r")) {
				bm.x += cw[j] - bm.width;
			}
			bm.y = ry[i / cols] + asc[i / cols] - bm.baseline;
		}
		boxMetrics.width = cx[cols - 1] + cw[cols - 1];
		boxMetrics.height = nr == 0 ? 0 : ry[nr - 1] + asc[nr - 1] + desc[nr - 1];
		// axis is half of h minus the leading; the baseline sits that far below the grid's middle,
		// e.g. height 40 and axis 6 give baseline 26.
		int axis = (h - Jexfont.getLeading(size)) / 2;
		boxMetrics.baseline = boxMetrics.height / 2 + axis;
		if ("t".equals(valign) && nr > 0) {
			boxMetrics.baseline = asc[0];
		}
		if ("b".equals(valign) && nr > 0) {
			boxMetrics.baseline = boxMetrics.height - desc[nr - 1];
		}
		boxMetrics.charHeight = h;
		findEdges(size);
	}
}
