package jex;

/**
 * Children [base, under]: the smaller under row centred below the base.
 */
public class UnderBox extends LayoutBox {

	public UnderBox() {
	}

	public UnderBox(MathBox base, MathBox under) {
		addChild(wrapBox(base));
		addChild(wrapBox(under));
	}

	public void validate() {
		nvalidate(2);
	}

	public String toTex() {
		return "\\underset" + ((MathBox) c.get(1)).toTex() + ((MathBox) c.get(0)).toTex();
	}

	public void makeMetrics(int size) {
		// The same stacking as OverBox with the base on top; child 1 is still the smaller one.
		OverBox.stack(this, size, 0, 1);
	}
}
