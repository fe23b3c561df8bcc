/*
 * Resolves each character into the font face, glyph code, style and spacing used to draw it under
 * one of six named font bindings, and builds its TeX and MathML text. init() must run before
 * anything else: it creates the bindings and their lookup tables, with symbol, euclid and ooeuclid
 * sharing one table set and opensymbol and jopensymbol sharing another. Each instance holds one
 * character; the constructor sets its TeX and MathML strings, then setBinding tries lowercase
 * Greek, then capital Greek, then capitals drawn as Latin letters, then symbols. The static metric
 * helpers need setGraphics first, and each call leaves the graphics font set to jbinding's default
 * face at the requested size.
 */
package jex;

import java.util.Hashtable;

/**
* Jexfont manages the correct Unicode mapping for Symbol, ESSTIX and Euclid for character to Unicode code point to allow free use of Symbol, ESSTIX,
*  and Euclid fonts together.
 */
public class Jexfont {
	/**
	 * Binding used for the name "" by setFace, setBinding and getFM; init() points it at euclid,
	 * so changing the face for "" changes euclid's default face.
	 */
	private static Jexbinding jbinding;
	/**
	 * Set by setGraphics; getFM replaces this context's font on every metric call.
	 */
	static mGraphics g;
	static mFont mf;

	private static Jexbinding esstix;

	private static Jexbinding symbol;

	private static Jexbinding euclid;

	private static Jexbinding ooeuclid;

	private static Jexbinding opensymbol;

	private static Jexbinding jopensymbol;

	/**
	 * Binding name that setPrintFace passes to setFace; editBinding's default "" routes edit faces
	 * to jbinding.
	 */
	public static String printBinding = "ooeuclid";

	public static String editBinding = "";

	public static String printFace;

	public static String editFace;

	public static boolean mathItalic = true;

	public static boolean greekItalic = true;

	/**
	 * When true, setBinding keeps code points instead of table glyph codes; the lowercase Greek
	 * lookup then never yields null, so every character reaching the lookups takes that branch.
	 */
	public static boolean unicode = false;

	public static String bindingList[] = { "esstix", "symbol", "euclid",
			"ooeuclid", "opensymbol", "jopensymbol" };

	public static void setUnicode(boolean x) {
		unicode = x;
	}

	/**
	 * Changes dface of the binding named by printBinding and records the face name; init() must
	 * have run or the binding field is null.
	 */
	public static void setPrintFace(String s) {
		setFace(printBinding, s);
		printFace = s;
	}

	public static void setEditFace(String s) {
		setFace(editBinding, s);
		editFace = s;
	}

	/**
	 * Names outside bindingList and "" change nothing; matching is exact and case-sensitive.
	 */
	private static void setFace(String bind, String dface) {
		if (bind.equals(""))
			jbinding.dface = dface;

		if (bind.equals("esstix"))
			esstix.dface = dface;
		if (bind.equals("symbol"))
			symbol.dface = dface;
		if (bind.equals("euclid"))
			euclid.dface = dface;
		if (bind.equals("ooeuclid"))
			ooeuclid.dface = dface;
		if (bind.equals("opensymbol"))
			opensymbol.dface = dface;
		if (bind.equals("jopensymbol"))
			jopensymbol.dface = dface;
	}

	
	public static void setGraphics(mGraphics gf, mFont mf2) {
		g = gf;
		mf = mf2;
	}

	/**
	 * Uses jbinding's default face, not the instance's binding, so the metrics below ignore which
	 * binding a character uses.
	 */
	private static void getFM(int i) {
		mFont f2=mf.getFont(jbinding.dface, mFont.PLAIN, i);
		g.setFont(f2);
	}

	static int getHeight(int i) {
	
		// Returns the ascent of jbinding's face at size i.
		getFM(i);

		return g.getAscent();
		
	}

	static int getThinWidth(int i) {
		
		// Width of '[' serves as the narrow width for size i.
		getFM(i);
		
		return (g.charWidth('['));
		
	}

	static int getWidth(int i) {
		
		// Width of 'A' serves as the standard width for size i.
		getFM(i);

		return (g.charWidth('A'));
	}

	static int getLeading(int i) {
		
		// Below-baseline space is descent plus leading at size i.
		getFM(i);
		
		return ((g.getDescent() + g.getLeading()));
	}

	/**
	 * Binding chosen by the last setBinding call; every face name and pad below is copied from it.
	 */
	private Jexbinding d;

	/**
	 * Fill targets for usp, usf, usg, usG and usA; after init() they reference the opensymbol
	 * tables, and addSymb re-points uniSym and uniFac at euclid's; instance lookups read d's own
	 * tables, not these fields.
	 */
	public static Hashtable uniSym;

	public static Hashtable uniFac;

	public static Hashtable unigrk;

	static Hashtable uniGrk;

	static Hashtable uniArk;

	/**
	 * Starts as the input code point; setBinding replaces it with the Latin letter when a capital
	 * Greek is found in uniArk.
	 */
	public int unichar;

	/**
	 * Glyph code to draw in face; equals unichar unless a table lookup replaced it.
	 */
	public int aschar;

	/**
	 * While 1 (the default), getLpad adds bpad to the left pad.
	 */
	public int binary = 1;

	public int style;

	public String face;

	/**
	 * Binding's aftr for letters styled "math" by JexStyle, otherwise 0.
	 */
	public float aftr;

	public float rescale = 1;

	public String texString;

	public String MMLString;

	/**
	 * Extra left pad counted by getLpad; set from binpad for '-', '+' and '/' or from slpad by
	 * setSPad.
	 */
	public double bpad = 0;

	private double lpad = 0;

	public double rpad = 0;

	public double hpad = 0;

	public double vpad = 0;

	public float fixangle = 0;

	/**
	 * Each helper writes into whatever table its static field references now, so init() assigns
	 * fresh tables before filling each binding group; a repeated key replaces the earlier value.
	 */
	private static void usp(int uni, int sym) {
		uniSym.put(new Integer(uni), new Integer(sym));
	}

	private static void usf(int uni, int fac) {
		uniFac.put(new Integer(uni), new Integer(fac));
	}

	private static void usg(int uni, int g) {
		unigrk.put(new Integer(uni), new Integer(g));
	}

	private static void usG(int uni, int g) {
		uniGrk.put(new Integer(uni), new Integer(g));
	}

	private static void usA(int uni, int g) {
		uniArk.put(new Integer(uni), new Integer(g));
	}

	/**
	 * Copies the binding's symbol spacing; the symbol left pad goes into bpad, so it reaches the
	 * left padding only through getLpad while binary is 1.
	 */
	public void setSPad() {
		bpad = d.slpad;

		rpad = d.srpad;
		hpad = d.shpad;
		vpad = d.svpad;
		fixangle = d.sfixangle;
		rescale = d.srescale;
	}

	public void setBinary(int b) {
		this.binary = b;
	}

	/**
	 * With euclid and '+', bpad is 0.30 and this returns 0.30; after setBinary(0) it returns lpad
	 * alone, 0.
	 */
	public double getLpad() {
		double a = lpad;
		if (binary == 1)
			a = a + bpad;
		return (a);
	}

	/**
	 * Builds the TeX and MathML text from the code point, then resolves the glyph through
	 * jbinding, so init() must have run.
	 */
	public Jexfont(int unichar ) {
		this.unichar = unichar;
		aschar = unichar;
		texString = "";
		
		Character mchar = new Character((char) aschar);
		
		// Printable ASCII 32 to 126 is its own TeX text and an mi element; anything else gets a
		// numeric character reference and empty TeX text, which texString() later replaces.
		if (unichar >= 32 & unichar <= 126) {

			texString = mchar.toString();
			
			MMLString = "<mi>" + mchar.toString() + "</mi>";
		} else
			MMLString = "<mi>&#" + unichar + ";</mi>";
		// These characters are special in TeX, so they are escaped; backslash becomes the
		// \backslash command.
		if (aschar == '{')
			texString = "\\{";
		if (aschar == '}')
			texString = "\\}";
		if (aschar == '^')
			texString = "\\^";
		if (aschar == '_')
			texString = "\\_";
		if (aschar == '~')
			texString = "\\~";
		if (aschar == '&')
			texString = "\\&";
		if (aschar == '\\')
			texString = "\\backslash";
		if (aschar == '%')
			texString = "\\%";
		if (aschar == '$')
			texString = "\\$";
		if (aschar == '#')
			texString = "\\#";

		// Angle brackets must be escaped in MathML and are marked as operators.
		if (aschar == '<')
			MMLString = "<mo>&lt;</mo>";
		if (aschar == '>')
			MMLString = "<mo>&gt;</mo>";

		setBinding("");
	}
	public void setBinding(String bind) {

		// Starts from euclid so an unrecognized name falls back to it; "" selects jbinding.
		d = euclid;
		if (bind.equals(""))
			d = jbinding;
		if (bind.equals("esstix"))
			d = esstix;
		if (bind.equals("symbol"))
			d = symbol;
		if (bind.equals("euclid"))
			d = euclid;
		if (bind.equals("ooeuclid"))
			d = ooeuclid;
		if (bind.equals("opensymbol"))
			d = opensymbol;
		if (bind.equals("jopensymbol"))
			d = jopensymbol;

		
		// Starting again from unichar lets a rebinding discard the glyph chosen for the previous
		// binding.
		aschar = unichar;
		face = d.dface;

		style = mFont.PLAIN;
		aftr = 0;
		// Binary operators take the binding's binpad, 0.30 for euclid and 0.28 for ooeuclid.
		if ((aschar == '-') | (aschar == '+') | (aschar == '/'))
			bpad = d.binpad;
		// JexStyle runs here for its side effects: letters and space get face, italic style, aftr
		// and TeX text, and return true; other ASCII below 128 skips the tables, with only '=',
		// '<' and '>' taking symbol spacing.
		if ((JexStyle("math") == false) & (aschar < 128)) {
			if ((aschar == '=') | (aschar == '<') | (aschar == '>'))
				setSPad();
		} else {
		
			// Letters and all codes from 128 up try the tables in order; the first match sets the
			// glyph, and a code with no match keeps dface and PLAIN style.
			Integer ai=new Integer(unichar);
			
			Integer mm = (Integer) d.unigrk.get(ai);
			if (unicode)
				mm = new Integer(unichar);
			if (mm != null) {
				if (greekItalic)
					style = mFont.ITALIC;
				aschar = mm.intValue();
				face = d.gface;

				vpad = d.gvpad;
				fixangle = d.gfixangle;
				rescale = d.grescale;

			} else {

				// capital Greek letters are looked up under their lowercase code
				int i = unichar + 945 - 913;
				// Example: capital Gamma 0x0393 plus 32 is 0x03b3, which euclid's uniGrk maps to
				// 'G' in Euclid Symbol.
				mm = (Integer) d.uniGrk.get(new Integer(i));
				if (unicode)
					mm = new Integer(i);
				if (mm != null) {
					aschar = mm.intValue();
					face = d.Gface;

					vpad = d.Gvpad;
					fixangle = d.Gfixangle;
					rescale = d.Grescale;
					
				} else {

					// Capitals that look like Latin letters are drawn as those letters in dface;
					// capital Alpha 0x0391 becomes 'A', which also becomes unichar and the TeX
					// text, so getCenter and the other checks then see 'A'.
					mm = (Integer) d.uniArk.get(new Integer(i));
					if (unicode)
						mm = new Integer(i);
					if (mm != null) {

						aschar = mm.intValue();

						texString = "" + (char) aschar;
						unichar = aschar;

						face = d.dface;
					} else {

						// Symbols pick a face from uniFac as an index into d.sface, defaulting to
						// slot 0; under euclid, 0x2113 has index 4 and glyph '[', so it draws in
						// ESSTIXFive.
						mm = (Integer) d.uniSym.get(new Integer(unichar));

						if (mm != null) {
							Integer fi = (Integer) d.uniFac.get(new Integer(
									unichar));
							if (fi == null)
								face = d.sface[0];
							else
								face = d.sface[fi.intValue()];

							// Unlike the Greek branches, the code point replaces the glyph only
							// after a symbol match, so unmapped symbols still fall through.
							if (unicode)
								mm = new Integer(unichar);
							aschar = mm.intValue();
							setSPad();
						}
					}
				}
			}
		}
	}

	/**
	 * Only ASCII letters and space are styled: face becomes dface and the result is true; "math"
	 * gives italic unless mathItalic is false, "mathrm" gives plain with \mathrm TeX and an mo
	 * element, and any other string changes only the face; all other characters return false
	 * untouched.
	 */
	public boolean JexStyle(String s) {

		if (((unichar >= 'a' & unichar <= 'z')
				| (unichar >= 'A' & unichar <= 'Z') | (unichar == ' '))) {
			Character mchar = new Character((char) aschar);
			face = d.dface;
			if (s.equals("math")) {
				style = mFont.ITALIC;
				if (mathItalic == false)
					style = mFont.PLAIN;
				aftr = d.aftr;
				texString = mchar.toString();
			}
			if (s.equals("mathrm")) {
				style = mFont.PLAIN;
				aftr = 0;
				texString = "\\mathrm{" + mchar.toString() + "}";
				MMLString = "<mo>" + mchar.toString() + "</mo>";
			}

			return (true);
		} else
			return (false);
	}

	public String texString() {
		String s = texString;
		if (s.equals(""))
			s = Jextex.texMacro("\\unicode{" + Integer.toHexString(unichar)
					+ "}");
		return (s);
	};

	public String MMLString() {
		return (MMLString);
	};

	/**
	 * Any style other than ITALIC or BOLD reports Plain.
	 */
	public String styleName() {
		if (style == mFont.ITALIC)
			return ("Italic");
		if (style == mFont.BOLD)
			return ("Bold");
		return ("Plain");
	};

	/**
	 * Tests unichar, which a uniArk match has already rewritten to the Latin letter.
	 */
	public float getCenter() {
		if (unichar == '~')
			return (0.8f);
		if (unichar == '^')
			return (0.7f);
		if (unichar == '.')
			return (-0.6f);
		else
			return (1.0f);
	}

	public float getPrintWidth() {
		if (unichar == '-')
			return (1.62f);
		else
			return (1.0f);
	}

	/**
	 * Only the left and right arrows, 0x2190 and 0x2192, are scaled to 0.58 when stretched.
	 */
	public float getStretchScale() {
		if ((unichar == 0x2192)| (unichar == 0x2190))
			return (0.58f);
		else
			return (1.0f);
	}

	/**
	 * index is decimal, into euclid.sface, which has 50 slots (0 to 49). A larger index throws
	 * ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException. Symbol
	 * and ooeuclid keep their own sface arrays.
	 */
	public static void addFont(String index,String face) {
		int i=Integer.parseInt(index, 10);
		
		euclid.sface[i] = face;
	}
	
	/**
	 * uni and sym are hex code points, fac a decimal face index. The tables written are Euclid's,
	 * which init() shares with symbol and ooeuclid, so the mapping applies to all three. The
	 * static uniSym and uniFac are left pointing at them.
	 */
	public static void addSymb(String uni, String sym, String fac) {
		uniSym = euclid.uniSym;
		uniFac = euclid.uniFac;

		// Example: addSymb("2211", "e5", "0") maps 0x2211 to glyph 0xe5 drawn in sface slot 0.
		int uniCode = Integer.parseInt(uni, 16);
		int symCode = Integer.parseInt(sym, 16);

		int faceIndex = Integer.parseInt(fac, 10);

		// symbol and ooeuclid read these same tables but have only 5 sface slots, so only indices
		// 0 to 4 resolve under all three bindings.
		usf(uniCode, faceIndex);
		usp(uniCode, symCode);
	}
	
	
	/**
	 * Must run before any other method here; each binding group is built by creating fresh static
	 * tables, attaching them to the bindings, then filling them.
	 */
	public static void init() {

		// ESSTIX initialization

		esstix = new Jexbinding();
		esstix.dface = "Times New Roman";

		// esstix has nine symbol faces, indexed 0 to 8 by its uniFac entries.
		esstix.sface = new String[9];
		esstix.gface = "ESSTIXNine";
		esstix.Gface = "ESSTIXTen";
		esstix.sface[0] = "ESSTIXFour";
		esstix.sface[1] = "ESSTIXOne";
		esstix.sface[2] = "ESSTIXTwo";
		esstix.sface[3] = "ESSTIXThree";
		esstix.sface[4] = "ESSTIXFive";
		esstix.sface[5] = "ESSTIXSix";
		esstix.sface[6] = "ESSTIXNine";
		esstix.sface[7] = "ESSTIXTen";
		esstix.sface[8] = "ESSTIXFifteen";
		esstix.aftr = .2f;

		// esstix gets tables of its own, shared with no other binding.
		unigrk = new Hashtable();
		uniGrk = new Hashtable();
		uniArk = new Hashtable();
		uniSym = new Hashtable();
		uniFac = new Hashtable();

		esstix.unigrk = unigrk;
		esstix.uniGrk = uniGrk;
		esstix.uniArk = uniArk;
		esstix.uniSym = uniSym;
		esstix.uniFac = uniFac;

		// Lowercase Greek maps to a glyph code in the binding's gface.
		usg(0x03b1, 'a');
		usg(0x03b2, 'b');
		usg(0x03c8, 'j');
		usg(0x03b4, 'd');
		usg(0x03b5, 'e');
		usg(0x03d5, 'f');
		usg(0x03b3, 'g');
		usg(0x03b7, 'h');
		usg(0x03b9, 'i');
		usg(0x03c6, '4');
		usg(0x03ba, 'k');
		usg(0x03bb, 'l');
		usg(0x03bc, 'm');
		usg(0x03bd, 'n');
		usg(0x03bf, 'o');
		usg(0x03c0, 'p');
		usg(0x03c7, 'c');
		usg(0x03c1, 'r');
		usg(0x03c3, 's');
		usg(0x03c4, 't');
		usg(0x03c5, 'y');
		usg(0x03c9, 'w');
		usg(0x03be, 'x');
		usg(0x03b8, 'q');
		usg(0x03b6, 'z');

		// Capitals are keyed by their lowercase code: usA entries draw as Latin capitals in dface,
		// usG entries as glyphs in Gface.
		usA(0x03b1, 'A');
		usA(0x03b2, 'B');
		usG(0x03c8, 'J');
		usG(0x03b4, 'D');
		usA(0x03b5, 'E');
		usG(0x03b3, 'G');
		usA(0x03b7, 'H');
		usA(0x03b9, 'I');
		usG(0x03c6, 'F');
		usA(0x03ba, 'K');
		usG(0x03bb, 'L');
		usA(0x03bc, 'M');
		usA(0x03bd, 'N');
		usA(0x03bf, 'O');
		usG(0x03c0, 'P');
		usA(0x03c7, 'X');
		usA(0x03c1, 'P');
		usG(0x03c3, 'S');
		usA(0x03c4, 'T');
		usG(0x03c5, 'Y');
		usG(0x03c9, 'W');
		usG(0x03be, 'X');
		usG(0x03b8, 'Q');
		usA(0x03b6, 'Z');

		// Symbols with no usf entry draw in sface slot 0, ESSTIXFour for this binding.
		usp(0x222b, '!');
		usf(0x222b, 5);

		usp(0x2211, '>');
		usf(0x2211, 5);

		usp(0x220F, '.');
		usf(0x220F, 5);

		usp(0x22C5, '$');
		usf(0x22C5, 4);

		usp(0x00B1, 'G');
		usf(0x00B1, 4);

		usp(0x2208, '2');

		usp(0x220B, 'H');

		usp(0x2209, ';');

		usp(0x2260, 's');

		usp(0x2282, '3');

		usp(0x2286, '4');

		usp(0x2283, 'I');

		usp(0x2287, 'J');

		usp(0x2026, '.');

		usp(0x2261, 'h');

		usp(0x2248, 'z');

		usp(0x2264, '%');
		usf(0x2264, 3);

		usp(0x2265, 'R');
		usf(0x2265, 3);

		usp(0x2229, 'h');
		usf(0x2229, 2);

		usp(0x222a, 'g');
		usf(0x222a, 2);

		usp(0x2192, '/');
		usf(0x2192, 1);

		usp(0x2190, ')');
		usf(0x2190, 1);

		usp(0x2207, 'V');
		usf(0x2207, 7);

		usp(0x2202, 'v');
		usf(0x2202, 6);

		usp(0x221e, 'N');
		usf(0x221e, 3);

		usp(0x2205, '\\');
		usf(0x2205, 4);

		usp(0x211c, 'R');
		usf(0x211c, 8);

		usp(0x221D, 'f');
		usf(0x221D, 3);

		usp(0x00b7, '%');
		usf(0x00b7, 4);

		usp(0x00D7, '!');
		usf(0x00D7, 4);

		// Symbol, Euclid and OOEuclid initialization
		
		symbol = new Jexbinding();
		
		euclid = new Jexbinding();
		ooeuclid = new Jexbinding();

		symbol.dface = "Nimbus Roman";

		euclid.dface = "Euclid";
		ooeuclid.dface = "Euclid";

		symbol.sface = new String[5];

		// euclid has 50 slots so addFont can register faces up to index 49; slots 5 and above
		// start null.
		euclid.sface = new String[50];

		ooeuclid.sface = new String[5];

		symbol.gface = "Symbol";
		euclid.gface = "Euclid Symbol";
		ooeuclid.gface = "Euclid Symbol";

		symbol.Gface = "Symbol";
		euclid.Gface = "Euclid Symbol";
		ooeuclid.Gface = "Euclid Symbol";

		symbol.sface[0] = "Symbol";
		symbol.sface[1] = "Euclid Fraktur";
		symbol.sface[2] = "Euclid Extra";
		symbol.sface[3] = "ESSTIXFour";
		symbol.sface[4] = "ESSTIXFive";

		euclid.sface[0] = "Euclid Symbol";
		euclid.sface[1] = "Euclid Fraktur";
		euclid.sface[2] = "ESSTIXOne";
		euclid.sface[3] = "ESSTIXFour";
		euclid.sface[4] = "ESSTIXFive";

		ooeuclid.sface[0] = "Euclid Symbol"; 
		ooeuclid.sface[1] = "Euclid Fraktur";
		ooeuclid.sface[2] = "Euclid Extra";
		ooeuclid.sface[3] = "ESSTIXFour";
		ooeuclid.sface[4] = "ESSTIXFive";

		// Only the pads set here and below differ between these three bindings; all other
		// Jexbinding fields keep their defaults.
		ooeuclid.svpad = 0.31f;

		ooeuclid.gvpad = 0.05f;
		

		euclid.binpad = .30f;
		ooeuclid.binpad = .28f;

		euclid.srpad = 0.0f;
		ooeuclid.srpad = 0.0f;

		symbol.svpad = 0.18;
		symbol.aftr = -.2f;

		// One table set shared by symbol, euclid and ooeuclid, so addSymb's writes affect all
		// three.
		unigrk = new Hashtable();

		uniGrk = new Hashtable();

		uniArk = new Hashtable();

		uniSym = new Hashtable();

		uniFac = new Hashtable();

		symbol.unigrk = unigrk;
		symbol.uniGrk = uniGrk;
	

		symbol.uniArk = uniArk;

		symbol.uniSym = uniSym;
		symbol.uniFac = uniFac;

		euclid.unigrk = unigrk;
		euclid.uniGrk = uniGrk;
		euclid.uniArk = uniArk;
		euclid.uniSym = uniSym;
		euclid.uniFac = uniFac;

		ooeuclid.unigrk = unigrk;
		ooeuclid.uniGrk = uniGrk;
		ooeuclid.uniArk = uniArk;

		ooeuclid.uniSym = uniSym;
		ooeuclid.uniFac = uniFac;

		usg(0x03b1, 'a');
		usg(0x03b2, 'b');

		usg(0x03c8, 'j');

		usg(0x03b4, 'd');

		usg(0x03b5, 'e');

		usg(0x03d5, 'f');

		usg(0x03b3, 'g');

		usg(0x03b7, 'h');

		usg(0x03b9, 'i');

		usg(0x03c6, 'j');

		usg(0x03ba, 'k');

		usg(0x03bb, 'l');

		usg(0x03bc, 'm');

		usg(0x03bd, 'n');

		usg(0x03bf, 'o');

		usg(0x03c0, 'p');

		usg(0x03c7, 'c');

		usg(0x03c1, 'r');

		usg(0x03c3, 's');

		usg(0x03c4, 't');

		usg(0x03c5, 'y');

		usg(0x03c9, 'w');

		usg(0x03be, 'x');

		usg(0x03b8, 'q');

		usg(0x03b6, 'z');

		usA(0x03b1, 'A');
		usA(0x03b2, 'B');

		usG(0x03c8, 'J');
		usG(0x03b4, 'D');
		usA(0x03b5, 'E');
		usG(0x03b3, 'G');
		usA(0x03b7, 'H');
		usA(0x03b9, 'I');
		usG(0x03c6, 'F');
		usA(0x03ba, 'K');
		usG(0x03bb, 'L');
		usA(0x03bc, 'M');
		usA(0x03bd, 'N');
		usA(0x03bf, 'O');
		usG(0x03c0, 'P');
		usA(0x03c7, 'X');
		usA(0x03c1, 'P');
		usG(0x03c3, 'S');
		usA(0x03c4, 'T');
		usG(0x03c5, 'Y');
		usG(0x03c9, 'W');
		usG(0x03be, 'X');
		usG(0x03b8, 'Q');
		usA(0x03b6, 'Z');

		// These codes have no usf entry, so they draw in sface slot 0 of the active binding.
		usp(0x222b, 0xf2);
		usp(0x2211, 0xe5);
		usp(0x220F, 0xd5);
		usp(0x22C5, 0xd7);
		usp(0x00B1, 0xb1);
		usp(0x2208, 0xce);
		usp(0x220B, 0x27);
		usp(0x2209, 0xcf);
		usp(0x2264, 0xa3);
		usp(0x2265, 0xb3);
		usp(0x2260, 0xb9);
		usp(0x2282, 0xcc);
		usp(0x2286, 0xcd);
		usp(0x2283, 0xc9);
		usp(0x2287, 0xca);
		usp(0x2229, 0xc7);
		usp(0x222a, 0xc8);
		usp(0x2192, 0xae);
		usp(0x2190, 0xac);
		usp(0x2207, 0xd1);
		usp(0x2202, 0xb6);
		usp(0x221e, 0xa5);
		usp(0x2205, 0xc6);
		usp(0x211c, 0xc2);
		usp(0x2026, 0xbc);
		usp(0x221D, 0xb5);
		usp(0x2261, 0xba);
		usp(0x2248, 0xbb);
		usp(0x00b7, 0xb7);
		
		usp(0x2112, '?');

		usp(0x2113, 'k');
		usf(0x2113, 1);

		usf(0xe090, 2);
		usp(0xe090, 's');

		usf(0x220D, 3);
		usp(0x220D, 'H');

		// Replaces the 0x2113 entries made above: face index 4 and glyph '[' are what lookups
		// return.
		usf(0x2113, 4);
		usp(0x2113, '[');

		usp(0x221a, 0xd6);

		// OpenSymbol initialization

		opensymbol = new Jexbinding();
		// opensymbol and jopensymbol differ only in faces, pads and angle; they share the table
		// set created below.
		jopensymbol = new Jexbinding();

		opensymbol.dface = "Lucida Bright";
		opensymbol.sface = new String[2];
		opensymbol.gface = "OpenSymbol";
		opensymbol.Gface = "OpenSymbol";
		opensymbol.sface[0] = "OpenSymbol";
		opensymbol.sface[1] = "Lucida Bright";

		opensymbol.gvpad = -0.03;
		opensymbol.svpad = 0.18;
	
		opensymbol.gfixangle = 0.2f;

		jopensymbol.dface = "Lucida Bright";
		jopensymbol.sface = new String[1];
		jopensymbol.gface = "OpenSymbol";
		jopensymbol.Gface = "OpenSymbol";
		jopensymbol.sface[0] = "OpenSymbol";
	
		jopensymbol.gfixangle = 0.2f;

		unigrk = new Hashtable();

		uniGrk = new Hashtable();

		uniArk = new Hashtable();

		uniSym = new Hashtable();

		uniFac = new Hashtable();

		opensymbol.unigrk = unigrk;
		opensymbol.uniGrk = uniGrk;
		opensymbol.uniArk = uniArk;
		opensymbol.uniSym = uniSym;
		opensymbol.uniFac = uniFac;

		jopensymbol.unigrk = unigrk;
		jopensymbol.uniGrk = uniGrk;
		jopensymbol.uniArk = uniArk;
		jopensymbol.uniSym = uniSym;
		jopensymbol.uniFac = uniFac;

		// Lowercase Greek maps to code points in OpenSymbol's private-use range rather than to
		// Latin letters.
		usg(0x03b1, 0xe0b7);
		usg(0x03b2, 0xe0b8);

		usg(0x03c8, 0xe0cd);

		usg(0x03b4, 0xe0ba);

		usg(0x03b5, 0xe0bb);

		usg(0x03d5, 0xe0cb);

		usg(0x03b3, 0xe0b9);

		usg(0x03b7, 0xe0bd);

		usg(0x03b9, 0xe0bf);

		usg(0x03c6, 0xe0d4);

		usg(0x03ba, 0xe0c0);

		usg(0x03bb, 0xe0c1);

		usg(0x03bc, 0xe0c2);

		usg(0x03bd, 0xe0c3);

		usg(0x03bf, 0xe0c5);

		usg(0x03c0, 0xe0c6);

		usg(0x03c7, 0xe0cc);

		usg(0x03c1, 0xe0c7);

		usg(0x03c3, 0xe0c8);

		usg(0x03c4, 0xe0c9);

		usg(0x03c5, 0xe0ca);

		usg(0x03c9, 0xe0ce);

		usg(0x03be, 0xe0c4);
		usg(0x03b8, 0xe0be);
		usg(0x03b6, 0xe0bc);

		usA(0x03b1, 'A');
		usA(0x03b2, 'B');

		usG(0x03c8, 0xe0b5);
		usG(0x03b4, 0xe0ad);
		usA(0x03b5, 'E');
		usG(0x03d5, 0xe0b4);
		usG(0x03b3, 0xe0ac);
		usA(0x03b7, 'H');
		usA(0x03b9, 'I');
		usG(0x03c6, 0xe0b4);
		usA(0x03ba, 'K');
		usG(0x03bb, 0xe0af);
		usA(0x03bc, 'M');
		usA(0x03bd, 'N');
		usA(0x03bf, 'O');
		usG(0x03c0, 0xe0b1);
		usA(0x03c7, 'X');

		usA(0x03c1, 'P');

		usG(0x03c3, 0xe0b2);
		usA(0x03c4, 'T');
		usG(0x03c5, 0xe0b3);
		usG(0x03c9, 0xe0b6);
		usG(0x03be, 0xe0b0);
		usG(0x03b8, 0xe0ae);
		usA(0x03b6, 'Z');

		// Most symbols keep their own code point here; 0x00b7 is the exception, drawn as 0x2022.
		usp(0x222b, 0x222b);
		usp(0x2211, 0x2211);
		usp(0x220F, 0x220f);
		usp(0x22C5, 0x22c5);
		usp(0x00B1, 0xb1);
		usp(0x2208, 0x2208);
		usp(0x220B, 0x220b);
		usp(0x2209, 0x2209);
		usp(0x2264, 0x2264);
		usp(0x2265, 0x2265);
		usp(0x2260, 0x2260);
		usp(0x2282, 0x2282);
		usp(0x2286, 0x2286);
		usp(0x2283, 0x2283);
		usp(0x2287, 0x2287);
		usp(0x2229, 0x2229);
		usp(0x222a, 0x222a);
		usp(0x2192, 0x2192);
		usp(0x2190, 0x2190);
		usp(0x2207, 0x2207);
		usp(0x2202, 0x2202);
		usp(0x221e, 0x221e);
		usp(0x2205, 0x2205);
		usp(0x211c, 0x211c);
		usp(0x2026, 0x2026);
		usp(0x221D, 0x221d);
		usp(0x2261, 0x2261);
		usp(0x2248, 0x2248);
		usp(0x00b7, 0x2022);
		usp(0x00D7, 0xd7);

		usp(0x2112, 0x2112);
		usp(0x2113, 0x2113);
		usp(0xe090, 0xe090);

		// Makes euclid the binding for "" and the measuring face; the face names are recorded
		// without calling setFace.
		jbinding = euclid;
		editFace = "Euclid";
		printFace = "Euclid";
	}
}
