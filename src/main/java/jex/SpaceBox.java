package jex;

/**
 * The spaces \, \: and \; (3, 4 and 5 eighteenths of the font size); nothing is drawn.
 */
public class SpaceBox extends CharBox {
	public String tex;

	public SpaceBox(String tex) {
		// The width the space glyph gets is replaced in makeMetrics.
		super(' ');
		this.tex = tex;
	}

	public MathBox dup() {
		return new SpaceBox(tex);
	}

	public String toTex() {
		return tex;
	}

	public void makeMetrics(int size) {
		super.makeMetrics(size);
		// Any other string gets 3: \; at size 18 is 5 wide.
		int n = 3;
		if (tex.equals("\\:")) {
			n = 4;
		}
		if (tex.equals("\\;")) {
			n = 5;
		}
		boxMetrics.width = n * size / 18;
	}

	public void display(int x, int y, int fast) {
	}

	public void display(int x, int y) {
	}
}
