package jex;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

/**
 * One equation being edited: its boxes, caret path, undo list, drawing settings and the
 * offscreen graphics that measure and draw it.
 */
public class DefaultContext {
	public mGraphics g;
	public BufferedImage image;
	public mFont mf = new mFont();
	public MathDisplay md;
	public Sel sel = new Sel();
	public MathBox matrix;
	public float italicAngleFactor = .2f, red = .9f, green = 1, blue = 1, emptyPad = .2f, hPad = .1f, pad = .3f;
	public int size = 28;
	public String binding = Jexfont.editBinding;
	public boolean showEmpty = true, showPhantom = true, printeq = false, mathrm = false;
	RowBox eqn;
	LinkedList undos = new LinkedList();
	int ox, oy;

	public DefaultContext() {
		// The image only ever grows; display enlarges it when the equation needs more room.
		newImage(1600, 500);
		// A new context starts with an empty group, so eqn is never null.
		setEqn(MathBox.getTex("{}"));
	}

	void newImage(int w, int h) {
		image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		g = new mGraphics(image.createGraphics());
		set();
	}

	public void set() {
		Jexfont.setGraphics(g, mf);
	}

	public void setPrint() {
		showEmpty = false;
		showPhantom = false;
		hPad = .05f;
	}

	public void makeMetrics() {
		set();
		// Boxes reach dc through te, so the links are set on the whole tree before any box
		// measures itself.
		eqn.setTe(eqn);
		eqn.makeMetrics(size);
		eqn.boxMetrics.x = 0;
		eqn.boxMetrics.y = 0;
	}

	public MathBox getEqn() {
		return eqn;
	}

	public synchronized void setEqn(MathBox m) {
		// The cast relies on wrapBox returning a RowBox for the top.
		eqn = (RowBox) m.wrapBox(m);
		eqn.dc = this;
		eqn.validate();
		eqn.setTe(eqn);
		sel.clear();
		sel.width = 0;
		// The caret starts after the last child of the top row.
		sel.add(eqn.c.size() + 1);
	}

	/**
	 * Screen: lays out and draws the equation and the caret into image. Print: draws it at the
	 * origin through md.showChar.
	 */
	public synchronized void display() {
		if (printeq) {
			// No layout is done here, so the metrics from the last makeMetrics are used.
			eqn.display(eqn.boxMetrics.edgeW, 0);
			return;
		}
		makeMetrics();
		BoxMetrics m = eqn.boxMetrics;
		// A 10 px margin on each side, e.g. width 100 with edges 3 and 5 needs 128 px.
		int mg = 10;
		int w = m.width + m.edgeW + m.edgeE + 2 * mg, h = m.height + m.edgeN + m.edgeS + 2 * mg;
		if (w > image.getWidth() || h > image.getHeight()) {
			// Each side keeps the larger of old and needed size, so the image never shrinks.
			newImage(Math.max(w, image.getWidth()), Math.max(h, image.getHeight()));
		}
		g.g.setColor(Color.white);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		// ox and oy are kept for findCaret, which hit-tests in the same image coordinates.
		ox = mg + m.edgeW;
		oy = mg + m.edgeN;
		eqn.display(ox, oy, 0);
		eqn.displayCaret(ox, oy, 0);
	}

	/**
	 * A click at (xp, yp) of the image; outside the equation the caret goes to its nearer end.
	 */
	public void findCaret(int xp, int yp) {
		makeMetrics();
		sel.clear();
		sel.width = 0;
		// Any result other than 1 counts as a miss.
		if (eqn.findCaret(ox, oy, xp, yp) != 1) {
			sel.clear();
			// Left of the origin goes to position 1, anywhere else to the end of the top row.
			sel.add(xp < ox ? 1 : eqn.c.size() + 1);
		}
	}

	public void advance(int adv) {
		// The path is restored when advance cannot move, e.g. at the equation's edge.
		Sel s = (Sel) sel.clone();
		if (!eqn.advance(0, adv)) {
			sel.clear();
			sel.addAll(s);
		}
	}

	void pushUndo() {
		// Snapshot of the tree and the caret path; the list has no size limit.
		undos.add(new Object[] {eqn.dup(), sel.clone()});
	}

	public void undo() {
		if (undos.size() == 0) {
			return;
		}
		// The selection width is dropped; only the caret path comes back.
		Object[] u = (Object[]) undos.removeLast();
		eqn = (RowBox) u[0];
		eqn.dc = this;
		eqn.setTe(eqn);
		sel.clear();
		sel.addAll((Sel) u[1]);
		sel.width = 0;
	}

	/**
	 * Replaces the selected boxes (sel.width) by m: an EmptyBox only erases, a row is spliced
	 * in, a layout box takes the removed boxes into its first slot and the caret goes to its
	 * next empty slot; anything else goes in before the caret, which moves past it.
	 */
	public void insertBox(MathBox m) {
		Caret ca = eqn.findSel(0, m);
		if (ca == null) {
			return;
		}
		pushUndo();
		RowBox row = (RowBox) ca.m;
		// p is a 0-based index, clamped to the row's end.
		int p = Math.min(ca.i - 1, row.c.size());
		int a = p, b = p;
		// A negative width selects to the left of the caret and a positive one to the right, both
		// clamped, e.g. p 3 with width -2 removes indices 1 and 2.
		if (sel.width < 0) {
			a = Math.max(0, p + sel.width);
		} else {
			b = Math.min(row.c.size(), p + sel.width);
		}
		sel.width = 0;
		LinkedList removed = new LinkedList();
		for (int j = a; j < b; j++) {
			// Removing at a each time, because the list shifts down after every removal.
			removed.add(row.c.remove(a));
		}
		p = a;
		// A row holding only its placeholder loses it before anything is inserted.
		if (row.c.size() == 1 && row.isEmpty() && !(m instanceof EmptyBox)) {
			row.c.clear();
			p = 0;
		}
		// A row that wraps a single layout box is inserted as that box, so the caret can enter its
		// slot.
		if (m.isRow() && ((RowBox) m).c.size() == 1 && ((MathBox) ((RowBox) m).c.get(0)).isLayout()) {
			m = (MathBox) ((RowBox) m).c.get(0);
		}
		// The last entry of sel is the caret's position in row.
		int depth = sel.size() - 1;
		if (m.isRow()) {
			for (int j = 0; j < ((RowBox) m).c.size(); j++) {
				MathBox k = (MathBox) ((RowBox) m).c.get(j);
				// Placeholders of the inserted row are dropped.
				if (!k.isEmpty()) {
					row.c.add(p++, k);
				}
			}
		} else if (m.isLayout()) {
			LayoutBox l = (LayoutBox) m;
			if (removed.size() > 0) {
				RowBox first = (RowBox) l.c.get(0);
				first.c.clear();
				first.c.addAll(removed);
			}
			row.c.add(p, l);
			// The caret goes after the layout box unless it has an empty slot, in which case the
			// path becomes box, slot j + 1, position 1.
			sel.set(depth, new Integer(p + 2));
			for (int j = 0; j < l.c.size(); j++) {
				if (((MathBox) l.c.get(j)).isEmpty()) {
					sel.set(depth, new Integer(p + 1));
					sel.add(j + 1);
					sel.add(1);
					break;
				}
			}
			// -1 keeps the final set from overwriting the path built above.
			p = -1;
		} else if (!m.isEmpty()) {
			row.c.add(p++, m);
		}
		// A row is never left without children.
		if (row.c.size() == 0) {
			row.c.add(new EmptyBox());
		}
		if (p >= 0) {
			sel.set(depth, new Integer(p + 1));
		}
		eqn.setTe(eqn);
	}

	/**
	 * Enter: inside an align matrix adds a line under the caret's line, else makes the equation
	 * the first line of a new align (2 columns r l, as Jexmt's PILE) and adds a line under it.
	 */
	public void makeAlign() {
		pushUndo();
		matrix = null;
		eqn.findMatrix(0);
		MatrixBox mx = (MatrixBox) matrix;
		int depth = 0;
		if (mx != null && mx.texType.equals("align")) {
			// Walks the caret path down to the matrix, so depth ends on the entry holding the cell
			// index.
			for (MathBox b = eqn; b != mx; depth++) {
				b = (MathBox) ((LayoutBox) b).c.get(sel.getInt(depth) - 1);
			}
		} else {
			mx = new MatrixBox();
			mx.cols = 2;
			mx.rows = 1;
			mx.halign.add("r");
			mx.halign.add("l");
			mx.texType = "align";
			mx.spacef = 0;
			mx.leadf = 0;
			RowBox first = new RowBox();
			// The whole equation becomes the first cell; the second cell starts empty.
			first.c.addAll(eqn.c);
			mx.addChild(first);
			mx.addChild(mx.wrapBox(new EmptyBox()));
			eqn.c.clear();
			eqn.addChild(mx);
			sel.clear();
			sel.add(1);
			sel.add(1);
			depth = 1;
		}
		int line = (sel.getInt(depth) - 1) / mx.cols + 1;
		for (int j = 0; j < mx.cols; j++) {
			// Each insert at the same index pushes the previous one right, giving cols new cells.
			mx.c.add(line * mx.cols, mx.wrapBox(new EmptyBox()));
		}
		mx.rows++;
		while (sel.size() > depth) {
			sel.removeLast();
		}
		// The caret goes to the first cell of the new line.
		sel.add(line * mx.cols + 1);
		sel.add(1);
		sel.width = 0;
		eqn.setTe(eqn);
	}

	/**
	 * The equation's TeX; with cut the equation is also emptied (undoably).
	 */
	public String copySel(boolean cut) {
		// The whole equation is taken, not only the selected boxes.
		String t = eqn.toTex();
		if (cut) {
			pushUndo();
			setEqn(MathBox.getTex("{}"));
		}
		return t;
	}
}
