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
		if (style.equals("mathrm")) {
			font.JexStyle(style);
		}
		fsize = (int) (size * font.rescale);
		dc.g.setFont(dc.mf.getFont(font.face, font.style, fsize));
		int w = dc.g.charWidth((char) font.aschar);
		boxMetrics = new BoxMetrics();
		boxMetrics.baseline = dc.g.getAscent();
		boxMetrics.height = boxMetrics.baseline + dc.g.getDescent();
		int W = Jexfont.getWidth(size);
		lpad = (int) (font.getLpad() * W);
		int rpad = (int) ((font.rpad + font.aftr + (font.binary == 1 ? font.bpad : 0)) * W);
		boxMetrics.width = lpad + w + rpad;
		boxMetrics.charHeight = Jexfont.getHeight(size);
	}

	public void display(int x, int y, int fast) {
		DefaultContext dc = te.dc;
		dc.g.setFont(dc.mf.getFont(font.face, font.style, fsize));
		dc.g.setPaint(highlight ? red : color);
		dc.g.drawString("" + (char) font.aschar, x + lpad, y + boxMetrics.baseline);
	}

	public void display(int x, int y) {
		te.dc.md.showChar("" + (char) font.aschar, font.face, font.styleName(), fsize, 1, 0, font.fixangle, x + lpad,
				y + boxMetrics.baseline, boxMetrics, 0);
	}
}
