/*
 * Tests parsing, layout and caret movement on one DefaultContext, created once after the fonts are
 * initialised.
 */
package jex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BoxTest {
	static DefaultContext d;

	@BeforeAll
	static void init() {
		Jexfont.init();
		d = new DefaultContext();
	}

	@Test
	void texAndMathMLRoundTrip() {
		// The string covers many box kinds in the exact form toTex writes, so parsing then
		// writing, both directly and through MathML, must reproduce it.
		String t = "{x_{i}^{2}+\\frac{\\alpha }{\\sqrt{y}}-\\left(a\\right.\\overset{.}{u}\\underset{\\~}{v}\\mathrm{d}\\,\\:\\;"
				+ "\\unicode{2112}\\{\\begin{array}[c]{lr}{a}&{b}\\\\{c}&{}\\end{array}{\\begin{align}{x}&{=1}\\\\{y}&{=2}\\end{align}}}";
		assertEquals(t, MathBox.getTex(t).toTex());
		assertEquals(t, Jexmml.read(Jexmml.write(MathBox.getTex(t))).toTex());
		assertEquals("\\alpha", Jextex.texMacro("\\unicode{3b1}"));
		assertEquals("\\unicode{2112}", Jextex.texMacro("\\unicode{2112}"));
	}

	@Test
	void layout() {
		d.setEqn(MathBox.getTex("{\\frac{x}{y}b^{2}}"));
		d.makeMetrics();
		RowBox r = (RowBox) d.getEqn();
		DivisionBox f = (DivisionBox) r.c.get(0);
		BoxMetrics num = f.getChildMetrics(0), den = f.getChildMetrics(1);
		assertTrue(f.boxMetrics.height > num.height + den.height);
		// the bar lies midway between numerator and denominator
		assertEquals(den.y - f.bar - f.thick, f.bar - (num.y + num.height));
		SubSupBox s = (SubSupBox) r.c.get(1);
		BoxMetrics base = s.getChildMetrics(0), sup = s.getChildMetrics(2);
		// Smaller y is higher, so this puts the superscript's baseline above the base's.
		assertTrue(sup.y + sup.baseline < base.y + base.baseline);
		assertTrue(sup.x >= base.x + base.width);
	}

	@Test
	void caretWalk() {
		d.setEqn(MathBox.getTex("{\\frac{a}{b}c_{1}^{2}}"));
		d.sel.clear();
		d.sel.add(1);
		List right = new ArrayList();
		// Each advance(1) steps right: into the fraction's numerator then its denominator, and
		// through the script's base, sub and sup rows, with the row positions [1] and [2] between
		// the boxes.
		for (int i = 0; i < 12; i++) {
			right.add(d.sel.toString());
			d.advance(1);
		}
		assertEquals("[[1], [1, 1, 1], [1, 1, 2], [1, 2, 1], [1, 2, 2], [2], [2, 1, 1], [2, 1, 2], [2, 2, 1], [2, 2, 2], [2, 3, 1], [2, 3, 2]]",
				right.toString());
		// At [3], past the last child, a further advance leaves the caret in place.
		d.advance(1);
		assertEquals("[3]", d.sel.toString());
		d.advance(1);
		assertEquals("[3]", d.sel.toString());
		// Walking back with advance(-1) must revisit every recorded path in reverse.
		for (int i = 11; i >= 0; i--) {
			d.advance(-1);
			assertEquals(right.get(i), d.sel.toString());
		}
	}
}
