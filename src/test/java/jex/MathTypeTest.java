package jex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XNameAccess;
import com.sun.star.text.XTextEmbeddedObjectsSupplier;
import com.sun.star.text.XTextGraphicObjectsSupplier;
import com.sun.star.uno.UnoRuntime;

import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;

/**
 * Reading MathType: an .odt whose OLE objects hold MTEF bytes written here, one equation per
 * record kind, read back by Jexmt.getMTData, and in the office by Grab and Update all equations.
 */
public class MathTypeTest {
	/**
	 * Builds bytes: arrays are copied whole, strings get a trailing NUL, and integers are written
	 * as their low byte, so 0x2211 >> 8 gives 0x22.
	 */
	static byte[] b(Object... a) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (Object x : a) {
			if (x instanceof byte[]) o.writeBytes((byte[])x);
			else if (x instanceof String) o.writeBytes((((String)x) + "\0").getBytes());
			else o.write((Integer)x);
		}
		return o.toByteArray();
	}

	// MTEF records as Jexmt reads them: LINE, CHAR (typeface 131, 16-bit MTcode, embellishments
	// up to END), EMBELL, TMPL (selector, variation, options, slots up to END)
	static byte[] line(Object... a) { return b(1, 0, b(a), 0); }
	static final byte[] NUL = {1, 1}; // null LINE
	/**
	 * CHAR: tag 2, options 1 when embellishments follow, typeface 131, then the MTcode low byte
	 * first, so 0x2211 is written as 0x11, 0x22.
	 */
	static byte[] ch(int c, Object... emb) { return emb.length == 0 ? b(2, 0, 131, c & 255, c >> 8) : b(2, 1, 131, c & 255, c >> 8, b(emb), 0); }
	/**
	 * EMBELL: tag 6, options 0, the embellishment kind.
	 */
	static byte[] em(int t) { return b(6, 0, t); }
	/**
	 * TMPL: tag 3, options 0, selector, variation, template options 0, the slots, END.
	 */
	static byte[] tm(int sel, int var, Object... slots) { return b(3, 0, sel, var, 0, b(slots), 0); }
	static byte[] l(char c) { return line(ch(c)); }
	static final byte[] NU = {(byte)0x81, 0x7f}; // a nudge (dx, dy), after options with bit 8

	// Each record kind with the TeX it must give
	static Object[][] eqs = {
		{line(ch('x'), tm(28, 0, NUL, l('2')), ch('+'), tm(11, 0, l('1'), l('2'))), "{x^{2}+\\frac{1}{2}}"},
		{line(ch('a', em(2)), ch('b', em(29))), "{\\overset{.}{a}\\underset{-}{b}}"},
		{line(tm(1, 3, l('x'), ch('('), ch(')')), tm(10, 0, l('y'), NUL)), "{\\left(x\\right)\\sqrt{y}}"},
		{line(ch('y'), tm(27, 0, l('i'), NUL), ch('z'), tm(29, 0, l('i'), l('2'))), "{y_{i}z_{i}^{2}}"},
		{line(tm(16, 0x30, l('k'), l('i'), l('n'), ch(0x2211)), tm(25, 0, l('a'), l('b'))), "{\\sum _{i}^{n}{k}\\left?ab\\right?}"},
		{b(4, 0, 1, 1, l('a'), l('b'), 0), "{\\begin{align}{a}&{}\\\\{b}&{}\\end{align}}"},
		{line(b(5, 0, 0, 2, 3, 2, 2, 0, 0, l('1'), l('0'), l('0'), l('1'), 0)), "{\\begin{array}[c]{cc}{1}&{0}\\\\{0}&{1}\\end{array}}"},
		// nudged CHAR, TMPL (a fraction with a null numerator) and EMBELL; a sum with null limit slots
		{line(b(2, 8, NU, 131, (int) 'a', 0), b(3, 8, NU, 11, 0, 0, NUL, l('2'), 0), ch('b', b(6, 8, NU, 2)), tm(16, 0, l('k'), NUL, NUL, ch(0x2211))), "{a\\frac{}{2}\\overset{.}{b}{\\sum }{k}}"},
		// a CMYK COLOR_DEF with a name, a line that starts with a superscript, a nudged MATRIX
		{line(b(16, 5, 0, 0, 0, 0, "Blue"), tm(28, 0, NUL, l('2')), ch('x'), b(5, 8, NU, 0, 2, 3, 1, 2, 0, 0, l('1'), l('0'), 0)), "{^{2}x\\begin{array}[c]{cc}{1}&{0}\\end{array}}"},
		// a ruled MATRIX of four rows, whose row partition lines take two bytes
		{line(b(5, 0, 0, 2, 3, 4, 1, 0x55, 1, 5, l('1'), l('2'), l('3'), l('4'), 0)), "{\\begin{array}[c]{c}{1}\\\\{2}\\\\{3}\\\\{4}\\end{array}}"},
		// a nudged PILE with a ruler
		{b(4, 10, NU, 2, 2, 7, 1, 0, 0, 0, l('a'), l('b'), 0), "{\\begin{align}{a}&{}\\\\{b}&{}\\end{align}}"}};

	/** Equation Native: its 28-byte header, then MTEF 5 from MathType 6 with an encoding, a font and a size before the equation. */
	static byte[] eqNative(byte[] eq) {
		// MTEF version 5, platform 1, product 0, product version 6.0, the key DSMT6 and equation
		// options 0 come before the definitions.
		byte[] m = b(5, 1, 0, 6, 0, "DSMT6", 0, 0x13, "WinAllBasicCodePages", 0x11, 1, "Times New Roman", 0x0a, eq);
		// The 28-byte header: its length (2 bytes), version 0x00020000 (4), format 0xC1C6 (2), the
		// size of m (4) and 16 reserved. Only the two low size bytes take a value, so m must stay
		// under 65536 bytes.
		return b(28, 0, 0, 0, 2, 0, 0xc6, 0xc1, m.length & 255, m.length >> 8, 0, 0, new byte[16], m);
	}

	static void put(ZipOutputStream z, String name, byte[] d) throws Exception {
		ZipEntry e = new ZipEntry(name); // stored, as ODF wants its mimetype
		// ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry.
		CRC32 c = new CRC32();
		c.update(d);
		e.setMethod(ZipEntry.STORED);
		e.setSize(d.length);
		e.setCrc(c.getValue());
		z.putNextEntry(e);
		z.write(d);
	}

	/** An .odt with one OLE object per equation: frame Eq<n>, its OLE2 file "Object <n>". */
	static File odt() throws Exception {
		File f = File.createTempFile("jexmt", ".odt");
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
		// mimetype is the first entry, as ODF requires.
		put(z, "mimetype", "application/vnd.oasis.opendocument.text".getBytes());
		String man = "", con = "";
		for (int i = 1; i <= eqs.length; i++) {
			POIFSFileSystem fs = new POIFSFileSystem();
			fs.getRoot().setStorageClsid(new ClassID("{0002CE03-0000-0000-C000-000000000046}")); // MathType 6
			fs.createDocument(new ByteArrayInputStream(eqNative((byte[])eqs[i - 1][0])), "Equation Native");
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			fs.writeFilesystem(o);
			put(z, "Object " + i, o.toByteArray());
			man += "<manifest:file-entry manifest:full-path=\"Object " + i + "\" manifest:media-type=\"application/vnd.sun.star.oleobject\"/>";
			// Each paragraph holds i and a frame named Eq<i>, the name getMTData and the office
			// find it by.
			con += "<text:p>" + i + " <draw:frame draw:name=\"Eq" + i + "\" text:anchor-type=\"as-char\" svg:width=\"2cm\" svg:height=\"1cm\">"
				+ "<draw:object-ole xlink:href=\"./Object " + i + "\" xlink:type=\"simple\" xlink:show=\"embed\" xlink:actuate=\"onLoad\"/></draw:frame></text:p>";
		}
		put(z, "META-INF/manifest.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\">"
			+ "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>"
			+ "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>" + man + "</manifest:manifest>").getBytes());
		put(z, "content.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" "
			+ "xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\" "
			+ "xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\" office:version=\"1.2\">"
			+ "<office:body><office:text>" + con + "</office:text></office:body></office:document-content>").getBytes());
		z.close();
		return f;
	}

	@Test
	void recordKinds() throws Exception {
		Jexfont.init();
		File f = odt();
		// Eq<i> must give the TeX in row i-1 of eqs.
		for (int i = 1; i <= eqs.length; i++) assertEquals(eqs[i - 1][1], Jexmt.getMTData(f.getPath(), "Eq" + i).toTex());
		f.delete();
		// Once the file is gone, the constructor throws FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> new Jexmt(f.getPath()));
	}

	@Test
	void grabAndUpdate() throws Exception {
		File f = odt();
		OfficeRunner.start(true, f.getPath());
		try {
			Jex j = Jex.initJ(new String[] {"--noserver"});
			Jexoo o = new Jexoo(j);
			o.setJex(j);
			Object doc = Jexoo.xd.getCurrentComponent();
			Object eq = UnoRuntime.queryInterface(XTextEmbeddedObjectsSupplier.class, doc).getEmbeddedObjects().getByName("Eq1");
			// Grab must give the same TeX with texMaths on and off.
			for (boolean tm : new boolean[] {true, false}) {
				Jex.texMaths = tm;
				TexMathsTest.select(eq);
				j.jexPane.doAction("Grab equation");
				assertEquals(eqs[0][1], TexMathsTest.grabbed("Eq1"));
			}
			// Update all replaces every OLE object with a graphic whose Title holds the TeX,
			// leaving no embedded object.
			j.jexPane.doAction("Update all equations");
			o.orc.join();
			XNameAccess g = UnoRuntime.queryInterface(XTextGraphicObjectsSupplier.class, doc).getGraphicObjects();
			Set d = new HashSet(), e = new HashSet();
			for (String n : g.getElementNames()) d.add(UnoRuntime.queryInterface(XPropertySet.class, g.getByName(n)).getPropertyValue("Title"));
			for (Object[] q : eqs) e.add("jex149$tex=" + q[1]);
			// Rows 6 and 11 give the same TeX, so both sets hold ten titles for eleven graphics.
			// The comparison ignores order and count.
			assertEquals(e, d);
			assertEquals(0, UnoRuntime.queryInterface(XTextEmbeddedObjectsSupplier.class, doc).getEmbeddedObjects().getElementNames().length);
			j.gJexFrame.dispose();
		} finally {
			Jex.texMaths = true;
			OfficeRunner.stop();
			// The copy at the same path plus .odt.
			new File(f.getPath() + ".odt").delete();
			f.delete();
		}
	}
}
