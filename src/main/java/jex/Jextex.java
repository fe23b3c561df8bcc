package jex;

import java.util.LinkedList;

/**
 * TeX macro names of the symbols Jexfont maps, and the reader that turns the TeX the boxes write
 * back into boxes.
 */
public class Jextex {
	static String[] names = { "alpha", "beta", "gamma", "delta", "epsilon", "zeta", "eta", "theta", "iota", "kappa",
			"lambda", "mu", "nu", "xi", "omicron", "pi", "rho", "sigma", "tau", "upsilon", "varphi", "chi", "psi",
			"omega", "phi", "Gamma", "Delta", "Theta", "Lambda", "Xi", "Pi", "Sigma", "Upsilon", "Phi", "Psi", "Omega",
			"int", "sum", "prod", "cdot", "cdotp", "pm", "in", "ni", "notin", "le", "ge", "ne", "subset", "subseteq",
			"supset", "supseteq", "cap", "cup", "rightarrow", "leftarrow", "nabla", "partial", "infty", "emptyset", "Re",
			"ldots", "propto", "equiv", "approx", "times", "ell", "surd" };
	static int[] codes = { 0x3b1, 0x3b2, 0x3b3, 0x3b4, 0x3b5, 0x3b6, 0x3b7, 0x3b8, 0x3b9, 0x3ba, 0x3bb, 0x3bc, 0x3bd,
			0x3be, 0x3bf, 0x3c0, 0x3c1, 0x3c3, 0x3c4, 0x3c5, 0x3c6, 0x3c7, 0x3c8, 0x3c9, 0x3d5, 0x393, 0x394, 0x398,
			0x39b, 0x39e, 0x3a0, 0x3a3, 0x3a5, 0x3a6, 0x3a8, 0x3a9, 0x222b, 0x2211, 0x220f, 0x22c5, 0xb7, 0xb1, 0x2208,
			0x220b, 0x2209, 0x2264, 0x2265, 0x2260, 0x2282, 0x2286, 0x2283, 0x2287, 0x2229, 0x222a, 0x2192, 0x2190,
			0x2207, 0x2202, 0x221e, 0x2205, 0x211c, 0x2026, 0x221d, 0x2261, 0x2248, 0xd7, 0x2113, 0x221a };

	/**
	 * "\\unicode{3b1}" gives "\\alpha"; anything else comes back unchanged.
	 */
	static String texMacro(String s) {
		if (s.startsWith("\\unicode{") && s.endsWith("}")) {
			try {
				int u = Integer.parseInt(s.substring(9, s.length() - 1), 16);
				for (int i = 0; i < codes.length; i++) {
					if (codes[i] == u) {
						return "\\" + names[i];
					}
				}
			} catch (NumberFormatException e) {
			}
		}
		return s;
	}

	String s;
	int p, n;

	/**
	 * A text that is one group is the returned row itself.
	 */
	static RowBox read(String tex) {
		Jextex t = new Jextex();
		t.s = tex;
		t.n = tex.length();
		RowBox r = new RowBox();
		t.row(r, 0);
		// single unwraps a lone group, so "{ab}" gives the inner row rather than a row that wraps
		// it.
		return single(r);
	}

	static RowBox single(RowBox r) {
		if (r.c.size() == 1 && r.c.get(0) instanceof RowBox) {
			return (RowBox) r.c.get(0);
		}
		return fill(r);
	}

	static RowBox fill(RowBox r) {
		if (r.c.isEmpty()) {
			r.addChild(new EmptyBox());
		}
		return r;
	}

	static RowBox empty() {
		return fill(new RowBox());
	}

	void ws() {
		while (p < n && Character.isWhitespace(s.charAt(p))) {
			p++;
		}
	}

	/**
	 * The token at p, not consumed: a control word or symbol, or one character.
	 */
	String word() {
		// A backslash at the very end is returned alone like any other character; otherwise at
		// least two characters are taken, so \, and \\ come back as control symbols and \alpha2
		// yields \alpha.
		if (s.charAt(p) != '\\' || p + 1 >= n) {
			return s.substring(p, p + 1);
		}
		int k = p + 1;
		while (k < n && Character.isLetter(s.charAt(k))) {
			k++;
		}
		return s.substring(p, Math.max(k, p + 2));
	}

	boolean stop() {
		ws();
		if (p >= n) {
			return true;
		}
		String w = word();
		return w.equals("}") || w.equals("&") || w.equals("\\\\") || w.equals("\\end") || w.equals("\\right");
	}

	/**
	 * Reads into r. m: 0 top level, 1 group (eats its '}'), 2 matrix cell (stops at & \\ \end),
	 * 3 fence content (stops at \right). Cells and fences leave a '}' to the enclosing group.
	 */
	void row(RowBox r, int m) {
		while (true) {
			ws();
			if (p >= n) {
				return;
			}
			String w = word();
			if (w.equals("}")) {
				// In cell and fence modes the '}' belongs to an enclosing group and stays in
				// place; at top level a stray '}' is skipped, and in a group it is eaten and ends
				// the group.
				if (m > 1) {
					return;
				}
				p++;
				if (m == 1) {
					return;
				}
			} else if (w.equals("&") || w.equals("\\\\") || w.equals("\\end")) {
				if (m == 2) {
					return;
				}
				// Outside a cell these separators are consumed: a stray & becomes a literal
				// character, \\ is dropped, and \end also eats its {name}.
				p += w.length();
				if (w.equals("&")) {
					r.addChild(new CharBox('&'));
				}
				if (w.equals("\\end")) {
					grp();
				}
			} else if (w.equals("\\right")) {
				if (m == 3) {
					return;
				}
				// 6 is the length of "\right"; an unmatched \right outside a fence is skipped, and
				// its delimiter is read and discarded.
				p += 6;
				delim();
			} else if (w.equals("^") || w.equals("_")) {
				p++;
				script(r, w.equals("_"));
			} else {
				atom(r);
			}
		}
	}

	void script(RowBox r, boolean sub) {
		MathBox last = r.c.isEmpty() ? null : (MathBox) r.c.getLast();
		RowBox a = arg();
		int k = sub ? 1 : 2;
		// A second script fills the free slot of the previous SubSupBox, so x_1^2 gives one box
		// with both scripts; a script with nothing before it gets an empty base.
		if (last instanceof SubSupBox && ((MathBox) ((SubSupBox) last).c.get(k)).isEmpty()) {
			((SubSupBox) last).c.set(k, a);
			return;
		}
		if (last != null) {
			r.c.removeLast();
		}
		r.addChild(new SubSupBox(last == null ? empty() : last, sub ? a : empty(), sub ? empty() : a));
	}

	RowBox arg() {
		RowBox r = new RowBox();
		// An argument is a group, one atom, or nothing when the next token ends the row; nothing
		// becomes an empty row.
		if (!stop()) {
			if (s.charAt(p) == '{') {
				p++;
				row(r, 1);
			} else {
				atom(r);
			}
		}
		return fill(r);
	}

	/**
	 * The text of a {...} group (or one character), or "" at the end.
	 */
	String grp() {
		ws();
		if (p >= n) {
			return "";
		}
		if (s.charAt(p) != '{') {
			return s.substring(p, ++p);
		}
		// Nested braces are not counted: the group ends at the first '}' after p, and an unclosed
		// group runs to the end of the text.
		int k = s.indexOf('}', p);
		if (k < 0) {
			k = n;
		}
		String g = s.substring(p + 1, k);
		p = Math.min(k + 1, n);
		return g.trim();
	}

	String opt() {
		ws();
		if (p >= n || s.charAt(p) != '[') {
			return null;
		}
		int k = s.indexOf(']', p);
		if (k < 0) {
			k = n;
		}
		String o = s.substring(p + 1, k);
		p = Math.min(k + 1, n);
		return o.trim();
	}

	/**
	 * A \left or \right delimiter: "." is an empty side.
	 */
	RowBox delim() {
		ws();
		RowBox r = new RowBox();
		// A '.' side consumes the dot and yields an empty row.
		if (p < n && s.charAt(p) == '.') {
			p++;
		} else if (!stop()) {
			atom(r);
		}
		return fill(r);
	}

	void atom(RowBox r) {
		char ch = s.charAt(p);
		if (ch == '{') {
			p++;
			RowBox g = new RowBox();
			row(g, 1);
			r.addChild(fill(g));
			return;
		}
		if (ch != '\\') {
			p++;
			r.addChild(new CharBox(ch));
			return;
		}
		String w = word();
		p += w.length();
		String a = w.substring(1);
		if (a.equals("frac")) {
			RowBox u = arg();
			r.addChild(new DivisionBox(u, arg()));
		} else if (a.equals("sqrt")) {
			opt();
			r.addChild(new SqrtBox(arg()));
		} else if (a.equals("overset")) {
			RowBox o = arg();
			r.addChild(new OverBox(arg(), o));
		} else if (a.equals("underset")) {
			RowBox u = arg();
			r.addChild(new UnderBox(arg(), u));
		} else if (a.equals("left")) {
			RowBox l = delim(), m = new RowBox(), rd = empty();
			row(m, 3);
			// A \left with no \right before the text ends gets an empty right side.
			if (p < n && word().equals("\\right")) {
				p += 6;
				rd = delim();
			}
			r.addChild(new FenceBox(l, fill(m), rd));
		} else if (a.equals("begin")) {
			r.addChild(matrix(grp()));
		} else if (a.equals("mathrm")) {
			// \mathrm{...} becomes one roman CharBox per non-blank character; spaces inside are
			// dropped.
			String g = grp();
			for (int i = 0; i < g.length(); i++) {
				if (!Character.isWhitespace(g.charAt(i))) {
					CharBox cb = new CharBox(g.charAt(i));
					cb.setStyle("mathrm");
					r.addChild(cb);
				}
			}
		} else if (a.equals("unicode")) {
			try {
				r.addChild(new CharBox(Integer.parseInt(grp(), 16)));
			} catch (NumberFormatException e) {
			}
		} else if (a.length() == 1 && "{}^_~&%$#".indexOf(a) >= 0) {
			r.addChild(new CharBox(a.charAt(0)));
		} else if (a.equals("backslash")) {
			r.addChild(new CharBox('\\'));
		} else if (a.equals(",") || a.equals(":") || a.equals(";")) {
			r.addChild(new SpaceBox(w));
		} else {
			// Known names map to their code point; any other control word is kept as literal
			// characters, a backslash followed by its letters, so no text is lost.
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(a)) {
					r.addChild(new CharBox(codes[i]));
					return;
				}
			}
			r.addChild(new CharBox('\\'));
			for (int i = 0; i < a.length(); i++) {
				r.addChild(new CharBox(a.charAt(i)));
			}
		}
	}

	/**
	 * \begin{align} or \begin{array}[v]{lcr}, up to and with its \end{...}: cells split by & and
	 * lines by \\; short lines are padded with empty cells.
	 */
	MatrixBox matrix(String name) {
		MatrixBox mb = new MatrixBox();
		String al = "";
		if (name.equals("array")) {
			// array may carry [v] for vertical alignment and a {cols} group with one letter per
			// column; align has neither.
			mb.valign = opt();
			al = grp();
		} else {
			mb.texType = "align";
		}
		LinkedList lines = new LinkedList(), line = new LinkedList();
		lines.add(line);
		while (true) {
			RowBox c = new RowBox();
			row(c, 2);
			line.add(single(c));
			// The token that stopped the cell decides what follows: & starts the next cell, \\ a
			// new line, and anything else (\end, or the end of the text) closes the matrix, with
			// \end also eating its {name}.
			String w = p < n ? word() : "";
			if (w.equals("&")) {
				p++;
			} else if (w.equals("\\\\")) {
				p += 2;
				lines.add(line = new LinkedList());
			} else {
				if (w.equals("\\end")) {
					p += 4;
					grp();
				}
				break;
			}
		}
		// cols is the larger of the number of column letters and the longest line, e.g. {c} with a
		// three-cell line gives 3 columns; missing letters default to r, l alternating for align
		// and to c for array.
		int cols = al.length();
		for (int i = 0; i < lines.size(); i++) {
			cols = Math.max(cols, ((LinkedList) lines.get(i)).size());
		}
		for (int j = 0; j < cols; j++) {
			String d = mb.texType.equals("align") ? "rl" : "cc";
			mb.halign.add(j < al.length() ? al.substring(j, j + 1) : d.substring(j % 2, j % 2 + 1));
		}
		mb.rows = lines.size();
		mb.cols = cols;
		for (int i = 0; i < mb.rows; i++) {
			line = (LinkedList) lines.get(i);
			for (int j = 0; j < cols; j++) {
				mb.addChild(j < line.size() ? (MathBox) line.get(j) : empty());
			}
		}
		return mb;
	}
}
