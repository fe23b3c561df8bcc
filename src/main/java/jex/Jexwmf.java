/*
 * Writes a typeset equation to a file as a placeable metafile. printEq lays out the equation
 * through a DefaultContext, writes the 22-byte placeable header, and then has the context draw.
 * Drawing calls showChar once per glyph, and showChar appends a font, a select and a text record
 * to the in-memory buffer bout. Every record must open with setLength, because it also keeps the
 * running totals nwords and maxrec that the standard header needs. That header is written after
 * drawing, followed by bout. All words and double words are written least significant byte first.
 */
package jex;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public class Jexwmf implements MathDisplay {
	static int TA_LEFT = 0;
	static int TA_RIGHT = 2;
	static int TA_CENTER = 6;

	static int TA_TOP = 0;
	static int TA_BOTTOM = 8;
	static int TA_BASELINE = 24;

	public String tfile;
	/**
	 * Base font size. printEq scales it by 1.1 and by sf to get the layout size, so 12 gives
	 * (int)(1.1 * 12 * 30) = 396.
	 */
	public float fsize0 = 12;
	public BoxMetrics m;
	/**
	 * Height of the equation box at the layout size, set by printEq. The frame padding is a fifth
	 * of it.
	 */
	public int adj = 1;

	/**
	 * Low 16 bits of x as two little-endian bytes. A negative value comes out in two's complement,
	 * so -300 gives 0xD4 then 0xFE.
	 */
	private byte[] getWord(int x) {
		int y = x % 65536;
		byte[] b = new byte[2];
		b[0] = (byte) (y % 256);
		b[1] = (byte) ((y & 65280) >> 8);
		return b;
	}

	/**
	 * All four bytes of x, least significant first.
	 */
	private byte[] getDWord(int x) {
		byte[] b = new byte[4];
		b[0] = (byte) (x & 255);
		b[1] = (byte) ((x & 65280) >> 8);
		b[2] = (byte) ((x & 16711680) >> 16);
		b[3] = (byte) ((x & (-16777216)) >> 24);
		return b;
	}

	private FileOutputStream out;

	/**
	 * Returns n as a word and folds it into check[0] by XOR. Only the low 16 bits of the total
	 * reach the file, so XORing full ints, including a negative top, still gives the right word
	 * checksum.
	 */
	private byte[] APM(int n, int[] check) {
		check[0] ^= n;
		return getWord(n);
	}

	/**
	 * Counts the fonts created so far. pushObj writes this count before incrementing it, so each
	 * select record names the font created just before it.
	 */
	private int nobjs = 0;
	/**
	 * Total length in words, starting at 12: the 9-word standard header plus the 3-word closing
	 * record written at the end of printEq.
	 */
	private int nwords = 12;
	/**
	 * Largest record in words. The 3-word closing record sets the floor.
	 */
	private int maxrec = 3;
	private ByteArrayOutputStream bout = new ByteArrayOutputStream();
	/**
	 * Device units per point. With 72 points per inch, the header gets 2160 units per inch.
	 */
	public static int sf = 30;

	/**
	 * Callers pass the words that follow the size field, that is the function word plus the
	 * parameters. The 2 words of the size field itself are added here, so a record written to bout
	 * without this call leaves nwords and maxrec wrong.
	 */
	public void setLength(int len) {
		try {
			len += 2;
			bout.write(getDWord(len));
			if (len > maxrec)
				maxrec = len;
			nwords += len;
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	public void pushObj() {
		try {
			setLength(2);
			bout.write(getWord(301));
			bout.write(getWord(nobjs));
			nobjs++;
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	public void setTextAlign(int align) {
		try {
			setLength(2);
			bout.write(getWord(302));
			bout.write(getWord(align));
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	/**
	 * The face name is written with a terminating zero and padded to whole words: "Euclid" has 7
	 * bytes with the zero, so ncb is 4 and one pad byte follows. The record holds the function
	 * word, five size words, eight single bytes and the name, hence 10 + ncb. Only style "Italic"
	 * sets the italic byte, and weight is fixed at 400.
	 */
	public void setFont(int height, String face, String style, int width) {
		int iFM = 0;
		if (style.equals("Italic"))
			iFM = 1;
		int nc = face.length() + 1;
		int ncb = nc / 2;
		int nodd = 0;
		if (nc % 2 > 0)
			nodd = 1;
		ncb += nodd;
		int weight = 400;
		try {
			setLength(10 + ncb);
			bout.write(getWord(763));
			bout.write(getWord(height));
			bout.write(getWord(width));
			bout.write(getWord(0));
			bout.write(getWord(0));
			bout.write(getWord(weight));
			bout.write(iFM);
			bout.write(0);
			bout.write(0);
			bout.write(1);
			bout.write(0);
			bout.write(2);
			bout.write(0);
			bout.write(16);
			bout.write(face.getBytes());
			bout.write(0);
			if (nodd == 1)
				bout.write(0);
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	/**
	 * The text goes out as one byte per character in ISO-8859-1, padded to an even count, and then
	 * y and x follow. For "abc" that is 4 + 1 + 1 = 6 words after the size field.
	 */
	public void writeStr(int x, int y, String st) {

		int nodd = 0;

		int nc = st.length();
		if (nc % 2 > 0)
			nodd = 1;
		try {
			setLength(4 + st.length() / 2 + nodd);
			bout.write(getWord(1313));
			bout.write(getWord(nc));
			bout.write(st.getBytes("ISO-8859-1"));
			if (nodd == 1)
				bout.write(0);
			bout.write(getWord(y));
			bout.write(getWord(x));
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	/**
	 * Writes the equation in tfile as a placeable metafile. Layout state in dc is saved, switched
	 * to print settings while this object draws, and then restored, also when writing fails, which
	 * is thrown on to the caller.
	 */
	public void printEq(String tex, DefaultContext dc) {
			// These values are saved before the try, so the finally block can restore them
			// whatever happens inside.
			int fsize = (int) (1.1 * fsize0 * sf);
			boolean saveShowEmpty = dc.showEmpty;
			boolean saveShowPhantom = dc.showPhantom;
			float savehPad = dc.hPad;
			int savesize = dc.size;
			String saveBinding = dc.binding;
			float savePad = dc.pad;

			MathDisplay td = dc.md;
		try {
			dc.set();
			dc.md = this;
			dc.setPrint();
			dc.printeq = true;
			dc.size = fsize;
			dc.binding = Jexfont.printBinding;
			dc.pad = 0;

			dc.makeMetrics();
			m = dc.getEqn().boxMetrics;

			out = new FileOutputStream(tfile);
			adj = m.getHeight(fsize);
			int pad = (int) (.2f * adj);
			// The frame top lies above the baseline by edgeN plus pad. bot works out to height +
			// edgeS - baseline, so the padding is added only at the top.
			int top = -m.baseline - m.edgeN - pad;
			int bot = top + m.height + m.edgeN + m.edgeS + pad;
			int right = m.width + m.edgeE + m.edgeW;
			base = m.baseline;
			int inch = sf * 72;
			int check[] = new int[1];
			check[0] = 0;

			// placeable metafile header, followed by its checksum
			out.write(APM(0xcdd7, check));
			out.write(APM(0x9ac6, check));
			out.write(APM(0, check));
			out.write(APM(0, check));
			out.write(APM(top, check));
			out.write(APM(right, check));
			out.write(APM(bot, check));
			out.write(APM(inch, check));
			out.write(APM(0, check));
			out.write(APM(0, check));
			out.write(getWord(check[0]));
			// Drawing calls back into showChar, which fills bout. It must run before the header so
			// that nwords, nobjs and maxrec are final. LibreOffice sizes the picture by the points
			// the records reach, not by the header above, so two moves (532, y before x) span the
			// frame and text is placed by the middle of its baseline, inside it; a transparent
			// background (258) keeps a glyph's cell from blanking its neighbours.
			setTextAlign(TA_BASELINE + TA_CENTER);
			setLength(2);
			bout.write(getWord(258));
			bout.write(getWord(1));
			setLength(3);
			bout.write(getWord(532));
			bout.write(getWord(top));
			bout.write(getWord(0));
			setLength(3);
			bout.write(getWord(532));
			bout.write(getWord(bot));
			bout.write(getWord(right));
			// Runs the equation's drawing, which reaches showChar for each glyph.
			dc.display();
			// Standard header of 9 words, carrying the totals gathered while bout was filled. The
			// records follow, and a 3-word closing record ends the file.
			out.write(getWord(1));
			out.write(getWord(9));
			out.write(getWord(768));
			out.write(getDWord(nwords));
			out.write(getWord(nobjs));
			out.write(getDWord(maxrec));
			out.write(getWord(0));
			out.write(bout.toByteArray());
			out.write(getDWord(3));
			out.write(getWord(0));
			out.close();
		} catch (Exception e) {
			System.err.println(e);
			// The stream is closed before the error is rethrown, so a failed write does not leave
			// the file open.
			try {
				if (out != null) out.close();
			} catch (Exception e2) {}
			throw new RuntimeException(e);
		} finally {
			dc.md = td;
			dc.printeq = false;
			dc.showEmpty = saveShowEmpty;
			dc.showPhantom = saveShowPhantom;
			dc.hPad = savehPad;
			dc.pad = savePad;
			dc.size = savesize;
			dc.binding = saveBinding;
		}
	}

	/**
	 * Baseline of the whole equation, set in printEq before drawing. showChar adds each glyph's
	 * baseline to it.
	 */
	int base;

	public void showChar(String str, String face, String style, int size,
			float wFactor, float skew, float angle, int x, double py,
			BoxMetrics cm, int fast) {

		// The scale fcnt is 1.6 by default and 1 only for the print face drawn upright. A slanted
		// print face is switched to Euclid and keeps 1.6. v starts from py less the combined
		// baseline and is then raised by (fcnt - 1) of the glyph baseline or, at fcnt 1, by
		// (int)(0.6 * 0.55 * baseline).
		int wh = 0;
		float fcnt = 1.6f;
		if (face.equals(Jexfont.printFace) && !face.startsWith("Euclid")) {
			if (skew == 0)
				fcnt = 1;
			else {
				face = "Euclid";
			}
		}
		int eheight = (int) (fcnt * size);
		int baseline = base + cm.baseline;
		int v = (int) (py - baseline - fast);
		v -= (fcnt - 1) * cm.baseline;
		v -= (int) ((1.6f - fcnt) * cm.baseline * .55f);
		// Positive skew gives the font a width: 1.1 times the scaled glyph width when wFactor
		// exceeds 1.8, otherwise 0.7 times. It also shifts x right by a share of the glyph size,
		// less 0.12 of angle.
		if (skew > 0) {
			System.out.println(wFactor);
			boolean italic = false;
			if (wFactor > 1.8)
				italic = true;
			if (italic)
				wh = (int) (cm.width * fcnt * skew * 1.1);
			else
				wh = (int) (cm.width * fcnt * skew * .7);
			v -= (fcnt - 1) * cm.getHeight(eheight) / 2;
			if (wh > 0)

				if (italic) {
					x += fcnt * (.1 * cm.getWidth(eheight)
							+ cm.edgeW * .1 - angle * 0.12);
				} else
					x += fcnt * (.085 * cm.getHeight(eheight) + cm.edgeW
							* .10 - angle * 0.12);
		}
		// Negative skew scales the font height by -skew and sets the width to 2.5 glyph widths. v
		// moves by half the new height plus eheight / skew, which is negative.
		if (skew < 0) {
			eheight = (int) (-skew * eheight);
			wh = (int) (2.5 * cm.width);
			v = (int) (v + .5f * eheight + eheight / skew + .5);

		}
		// Every glyph creates and selects its own font before its text record, so nobjs grows by
		// one per glyph.
		this.setFont(eheight, face, style, wh);
		this.pushObj();
		this.writeStr(x, v, str);
	}

}
