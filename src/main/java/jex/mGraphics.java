/*
 * Wraps a Graphics2D with antialiasing on and fractional metrics off. It measures text in the
 * current font and draws glyph outlines scaled so that their ink, not their advance box, fills a
 * rectangle.
 */
package jex;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Wraps the Graphics2D that boxes measure and draw with.
 */
public class mGraphics {
	public Graphics2D g;

	public mGraphics(Graphics2D g) {
		this.g = g;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
	}

	public void setFont(mFont f) {
		g.setFont(f.f);
	}

	public int getAscent() {
		return g.getFontMetrics().getAscent();
	}

	public int getDescent() {
		return g.getFontMetrics().getDescent();
	}

	public int getLeading() {
		return g.getFontMetrics().getLeading();
	}

	public int charWidth(char c) {
		return g.getFontMetrics().charWidth(c);
	}

	public void setPaint(mColor c) {
		g.setPaint(c);
	}

	public void fillRound(int x, int y, int w, int h, int arcW, int arcH) {
		g.fillRoundRect(x, y, w, h, arcW, arcH);
	}

	public void fillRect(int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public void drawRect(int x, int y, int w, int h) {
		// Draws a dashed outline with 2-pixel dashes and gaps, then restores the default solid
		// stroke so later drawing is not dashed.
		g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] {2, 2}, 0));
		g.drawRect(x, y, w, h);
		g.setStroke(new BasicStroke());
	}

	public void drawString(String s, int x, int y) {
		g.drawString(s, x, y);
	}

	/**
	 * The glyphs' visual bounds in the current font, y relative to the baseline.
	 */
	public Rectangle2D bounds(String s) {
		return g.getFont().createGlyphVector(g.getFontRenderContext(), s).getVisualBounds();
	}

	/**
	 * Draws s in font f with its visual bounds stretched into the rectangle (x, y, w, h).
	 */
	public void drawStretched(String s, mFont f, int x, int y, int w, int h) {
		setFont(f);
		Rectangle2D r = bounds(s);
		// A glyph with no ink, such as a space, has zero bounds and would divide by zero in the
		// scale.
		if (r.getWidth() <= 0 || r.getHeight() <= 0) {
			return;
		}
		// The transforms apply last-first: the ink's top left moves to the origin, is scaled to w
		// by h, then moved to (x, y); ink 10 by 20 drawn into 30 by 20 is scaled by 3 in x only.
		AffineTransform t = new AffineTransform();
		t.translate(x, y);
		t.scale(w / r.getWidth(), h / r.getHeight());
		t.translate(-r.getX(), -r.getY());
		Shape sh = t.createTransformedShape(f.f.createGlyphVector(g.getFontRenderContext(), s).getOutline());
		g.fill(sh);
	}
}
