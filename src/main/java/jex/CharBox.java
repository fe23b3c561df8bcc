package jex;

/**
 * One character: glyph, face, style and spacing come from a Jexfont bound with dc.binding.
 */
public class CharBox extends MathBox {
	static mColor black = new mColor(0, 0, 0);
	static mColor red = new mColor(.8f, 0, 0);
	public int unicode;
	public String style = "math";
	public Jexfont font;
	mColor color = black;
	int fsize, lpad;

	public CharBox(int unicode) {
		this.unicode = unicode;
		font = new Jexfont(unicode);
	}

	public void setStyle(String s) {
		style = s;
		if (s.equals("mathrm")) {
			font.JexStyle(s);
		}
	}

	public void setFont(String face, int style, mColor color) {
		this.color = color;
	}

	public MathBox dup() {
		// Only the character and style are copied; color goes back to black and metrics come from
		// the next makeMetrics.
		CharBox b = new CharBox(unicode);
		b.setStyle(style);
		return b;
	}

	/**
	 * A control word gets a space after it, so "\\alpha" is written "\\alpha ".
	 */
	public String toTex() {
		String s = font.texString();
		if (s.matches("\\\\[a-zA-Z]+")) {
			s += " ";
		}
		return s;
	}

	public void makeMetrics(int size) {
		DefaultContext dc = te.dc;
		font.setBinding(dc.binding);
		// Roman is applied after the binding is set, the same order Jexmml.w uses.
		if (style.equals("mathrm")) {
			font.JexStyle(style);
		}
		// The size is truncated, e.g. size 28 with rescale 1.2 gives fsize 33.
		fsize = (int) (size * font.rescale);
		dc.g.setFont(dc.mf.getFont(font.face, font.style, fsize));
		int w = dc.g.charWidth((char) font.aschar);
		boxMetrics = new BoxMetrics();
		boxMetrics.baseline = dc.g.getAscent();
		boxMetrics.height = boxMetrics.baseline + dc.g.getDescent();
		// Pads are fractions of this width; bpad counts only when font.binary is 1.
		int W = Jexfont.getWidth(size);
		lpad = (int) (font.getLpad() * W);
		int rpad = (int) ((font.rpad + font.aftr + (font.binary == 1 ? font.bpad : 0)) * W);
		// Display draws the glyph at x + lpad, so the right pad stays blank after it.
		boxMetrics.width = lpad + w + rpad;
		boxMetrics.charHeight = Jexfont.getHeight(size);
	}

	public void display(int x, int y, int fast) {
		DefaultContext dc = te.dc;
		dc.g.setFont(dc.mf.getFont(font.face, font.style, fsize));
		// A highlighted character is drawn red whatever its own color.
		dc.g.setPaint(highlight ? red : color);
		dc.g.drawString("" + (char) font.aschar, x + lpad, y + boxMetrics.baseline);
	}

	/**
	 * Print: Jexwmf draws a cell k * size high (k 1 for the print face, else 1.6, fitted to the
	 * Euclid fonts) at py less (1.33 or 1.6) * baseline, which it writes as the middle of the
	 * glyph's baseline (see Jexwmf.printEq); the size and offsets given undo both, so the office
	 * draws the glyph at fsize in its place.
	 */
	public void display(int x, int y) {
		DefaultContext dc = te.dc;
		String[] g = printGlyph(font);
		boolean pf = g[0].equals(Jexfont.printFace) && !g[0].startsWith("Euclid");
		// Code points from 256 up are measured in OpenSymbol, whatever face the binding gives.
		dc.g.setFont(dc.mf.getFont(font.aschar < 256 ? font.face : "OpenSymbol", font.style, fsize));
		// cw / 2 moves the anchor to the glyph's horizontal middle for showChar.
		int b = boxMetrics.baseline, cw = dc.g.charWidth((char) font.aschar);
		dc.md.showChar(g[1], g[0], font.styleName(), Math.round((dc.g.getAscent() + dc.g.getDescent()) / (pf ? 1 : 1.6f)), 1,
				0, font.fixangle, x + lpad + cw / 2, y + b, boxMetrics, -b - (int) ((pf ? .33f : .6f) * b));
	}
}
