/*
 * Converts between the box tree and MathML. write walks the boxes recursively through w, turning
 * each box class into one element and each CharBox into Jexfont's own MML string. read drives an
 * MMLTokenParser: kids collects sibling boxes until an end tag or the end of input, and el reads
 * one start tag's attributes, reads its children recursively and builds the matching box, filling
 * missing slots with empty rows. Elements it does not know pass their children straight through.
 */
package jex;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * MathML of the boxes: write() and its reader read(), which is built on MMLTokenParser.
 */
public class Jexmml {
	static String[] spaces = { "\\,", "thin", "\\:", "medium", "\\;", "thick" };
	static String[] aligns = { "l", "left", "c", "center", "r", "right", "t", "top", "b", "bottom" };

	/**
	 * Token types for MMLTokenParser.nextToken: 1 starts a tag or entity, 2 is skipped.
	 */
	static Integer getType(String ch) {
		if (ch.equals("<") || ch.equals("&")) {
			return new Integer(1);
		}
		if (ch.trim().length() == 0) {
			return new Integer(2);
		}
		return null;
	}

	static String write(MathBox b) {
		return "<math xmlns=\"http://www.w3.org/1998/Math/MathML\">" + w(b) + "</math>";
	}

	/**
	 * Searches a flat table of pairs: d 1 matches the first of a pair and returns the second, d 0
	 * does the reverse, e.g. find(spaces, "\,", 1) gives "thin" and find(spaces, "thin", 0) gives
	 * "\,"; null when nothing matches.
	 */
	static String find(String[] t, String s, int d) {
		for (int i = 0; i + 1 < t.length; i += 2) {
			if (t[i + 1 - d].equals(s)) {
				return t[i + d];
			}
		}
		return null;
	}

	/**
	 * An empty side is left out.
	 */
	static String attr(String n, CharBox cb) {
		if (cb == null) {
			return "";
		}
		int u = cb.unicode;
		// Markup characters and anything above 126 are written as decimal references, e.g. '<'
		// (60) becomes "&#60;".
		boolean e = u == '<' || u == '>' || u == '&' || u == '"' || u > 126;
		return " " + n + "=\"" + (e ? "&#" + u + ";" : "" + (char) u) + "\"";
	}

	static String ws(LayoutBox b, int i) {
		return w((MathBox) b.c.get(i));
	}

	static String w(MathBox b) {
		if (b instanceof SpaceBox) {
			return "<mspace width=\"" + find(spaces, ((SpaceBox) b).tex, 1) + "mathspace\"/>";
		}
		if (b instanceof CharBox) {
			CharBox cb = (CharBox) b;
			// The binding is reset to "" and mathrm reapplied before asking for the MML string;
			// makeMetrics sets the binding again at the next layout.
			cb.font.setBinding("");
			if (cb.style.equals("mathrm")) {
				cb.font.JexStyle("mathrm");
			}
			String s = cb.font.MMLString();
			// A bare ampersand is escaped here so the output stays well-formed XML.
			return s.equals("<mi>&</mi>") ? "<mi>&amp;</mi>" : s;
		}
		if (!(b instanceof LayoutBox)) {
			return "";
		}
		LayoutBox l = (LayoutBox) b;
		if (b instanceof RowBox) {
			String s = "<mrow>";
			for (Iterator i = l.c.iterator(); i.hasNext();) {
				s += w((MathBox) i.next());
			}
			return s + "</mrow>";
		}
		if (b instanceof SubSupBox) {
			boolean sub = !((MathBox) l.c.get(1)).isEmpty(), sup = !((MathBox) l.c.get(2)).isEmpty();
			// With only a superscript the subscript slot is left out, so x^2 writes msup with two
			// children; with neither script msub is chosen and its empty subscript is still
			// written.
			String t = sub && sup ? "msubsup" : sup ? "msup" : "msub";
			return "<" + t + ">" + ws(l, 0) + (sup && !sub ? "" : ws(l, 1)) + (sup ? ws(l, 2) : "") + "</" + t + ">";
		}
		if (b instanceof DivisionBox) {
			return "<mfrac>" + ws(l, 0) + ws(l, 1) + "</mfrac>";
		}
		if (b instanceof SqrtBox) {
			return "<msqrt>" + ws(l, 0) + "</msqrt>";
		}
		if (b instanceof OverBox) {
			return "<mover>" + ws(l, 0) + ws(l, 1) + "</mover>";
		}
		if (b instanceof UnderBox) {
			return "<munder>" + ws(l, 0) + ws(l, 1) + "</munder>";
		}
		if (b instanceof FenceBox) {
			FenceBox f = (FenceBox) b;
			return "<mfenced" + attr("open", f.fence(0)) + attr("close", f.fence(2)) + ">" + ws(l, 1) + "</mfenced>";
		}
		if (b instanceof MatrixBox) {
			MatrixBox m = (MatrixBox) b;
			String s = "<mtable columnalign=\"";
			for (int j = 0; j < m.cols; j++) {
				// Columns past the end of halign are written as centred.
				s += (j > 0 ? " " : "") + find(aligns, j < m.halign.size() ? (String) m.halign.get(j) : "c", 1);
			}
			s += "\"" + (m.texType.equals("align") ? " class=\"align\"" : "");
			s += (m.valign != null ? " align=\"" + find(aligns, m.valign, 1) + "\"" : "") + ">";
			for (int i = 0; i < m.rows; i++) {
				s += "<mtr>";
				for (int j = 0; j < m.cols; j++) {
					// Cells are stored row by row, cell (i, j) at index i * cols + j.
					s += "<mtd>" + ws(l, i * m.cols + j) + "</mtd>";
				}
				s += "</mtr>";
			}
			return s + "</mtable>";
		}
		return "";
	}

	MMLTokenParser t;

	static RowBox read(String mml) {
		Jexmml m = new Jexmml();
		m.t = new MMLTokenParser(mml);
		// The whole input is read as one sibling list with no enclosing tag, so a top-level math
		// element becomes one row that one() returns directly.
		return one(m.kids(""));
	}

	static RowBox row(LinkedList l) {
		RowBox r = new RowBox();
		for (Iterator i = l.iterator(); i.hasNext();) {
			r.addChild((MathBox) i.next());
		}
		return Jextex.fill(r);
	}

	/**
	 * A single row is the slot itself; anything else is put into one.
	 */
	static RowBox one(LinkedList l) {
		if (l.size() == 1 && l.get(0) instanceof RowBox) {
			return (RowBox) l.get(0);
		}
		return row(l);
	}

	static MathBox slot(LinkedList l, int i) {
		return i < l.size() ? (MathBox) l.get(i) : Jextex.empty();
	}

	static int ent(String e) {
		if (e.startsWith("&#x")) {
			// Hex and decimal references give their number, e.g. "&#x41" gives 65; the four named
			// entities map to their characters and any other name to '?'.
			return Integer.parseInt(e.substring(3), 16);
		}
		if (e.startsWith("&#")) {
			return Integer.parseInt(e.substring(2));
		}
		String[] n = { "&lt", "&gt", "&amp", "&quot" };
		for (int i = 0; i < n.length; i++) {
			if (n[i].equals(e)) {
				return "<>&\"".charAt(i);
			}
		}
		return '?';
	}

	static RowBox fence(String a) {
		RowBox r = new RowBox();
		if (a.length() > 0) {
			// An attribute that starts with & is an entity, passed on with its ';' removed;
			// otherwise only its first character is used.
			r.addChild(new CharBox(a.startsWith("&") ? ent(a.replace(";", "")) : a.charAt(0)));
		}
		return Jextex.fill(r);
	}

	/**
	 * The boxes up to the next end tag (or the end); characters in an mo are roman.
	 */
	LinkedList kids(String tag) {
		LinkedList l = new LinkedList();
		while (true) {
			String s = t.nextToken();
			if (s.equals("") || s.startsWith("</")) {
				return l;
			}
			if (s.startsWith("<?") || s.startsWith("<!")) {
				continue;
			}
			if (s.startsWith("<")) {
				el(s.substring(1), l);
			} else {
				CharBox cb = new CharBox(s.startsWith("&") ? ent(s) : s.charAt(0));
				// Only letters inside mo become roman, so operator names are upright while symbols
				// keep their style.
				if (tag.equals("mo") && Character.isLetter(s.charAt(0))) {
					cb.setStyle("mathrm");
				}
				l.add(cb);
			}
		}
	}

	void el(String tok, LinkedList out) {
		t.getProps(tok);
		// Any '/' is stripped from the tag name, and a token ending in '/' is taken to have no
		// children, so kids is not called for it.
		String g = t.tag.replace("/", "");
		String op = "", cl = "", al = "", cls = "", va = null, wd = "";
		for (int i = 0; i < t.nprops; i++) {
			String n = t.names[i], v = t.props[i] == null ? "" : t.props[i];
			if (n.equals("open")) op = v;
			if (n.equals("close")) cl = v;
			if (n.equals("columnalign") && v.length() > 0) al = t.getAlign(v);
			if (n.equals("class")) cls = v;
			// Only the first letter of align is kept, e.g. "top" becomes "t".
			if (n.equals("align") && v.length() > 0) va = v.substring(0, 1);
			if (n.equals("width")) wd = v;
		}
		LinkedList l = tok.endsWith("/") ? new LinkedList() : kids(g);
		// mrow and mtr always make a new row, while math and mtd reuse a lone child row so no
		// extra nesting appears.
		if (g.equals("mrow") || g.equals("mtr")) {
			out.add(row(l));
		} else if (g.equals("math") || g.equals("mtd")) {
			out.add(one(l));
		} else if (g.equals("msub")) {
			out.add(new SubSupBox(slot(l, 0), slot(l, 1), Jextex.empty()));
		} else if (g.equals("msup")) {
			out.add(new SubSupBox(slot(l, 0), Jextex.empty(), slot(l, 1)));
		} else if (g.equals("msubsup")) {
			out.add(new SubSupBox(slot(l, 0), slot(l, 1), slot(l, 2)));
		} else if (g.equals("mfrac")) {
			out.add(new DivisionBox(slot(l, 0), slot(l, 1)));
		} else if (g.equals("msqrt")) {
			out.add(new SqrtBox(one(l)));
		} else if (g.equals("mover")) {
			out.add(new OverBox(slot(l, 0), slot(l, 1)));
		} else if (g.equals("munder")) {
			out.add(new UnderBox(slot(l, 0), slot(l, 1)));
		} else if (g.equals("mfenced")) {
			out.add(new FenceBox(fence(op), one(l), fence(cl)));
		} else if (g.equals("mspace")) {
			// The width is looked up in reverse after dropping "mathspace", e.g. "thickmathspace"
			// gives "\;"; an unknown width becomes a thin space.
			String s = find(spaces, wd.replace("mathspace", ""), 0);
			out.add(new SpaceBox(s == null ? "\\," : s));
		} else if (g.equals("mtable")) {
			MatrixBox m = new MatrixBox();
			m.valign = va;
			if (cls.equals("align")) {
				m.texType = "align";
			}
			// Each child is cast to a row; the widest row sets cols and shorter rows are padded
			// with empty slots, so the children list is rows * cols long.
			m.rows = l.size();
			for (int i = 0; i < m.rows; i++) {
				m.cols = Math.max(m.cols, ((RowBox) l.get(i)).c.size());
			}
			for (int j = 0; j < m.cols; j++) {
				m.halign.add(j < al.length() ? al.substring(j, j + 1) : "c");
			}
			for (int i = 0; i < m.rows; i++) {
				LinkedList r = ((RowBox) l.get(i)).c;
				for (int j = 0; j < m.cols; j++) {
					m.addChild(j < r.size() ? (MathBox) r.get(j) : Jextex.empty());
				}
			}
			out.add(m);
		} else {
			out.addAll(l);
		}
	}
}
