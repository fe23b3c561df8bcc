package jex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The placeable metafile Jexwmf writes for a small equation, read back record by record.
 */
public class JexwmfTest {
	@Test
	void placeableMetafile() throws Exception {
		Jexfont.init();
		DefaultContext d = new DefaultContext();
		d.setEqn(MathBox.getTex("{a+b}"));
		File f = File.createTempFile("jex", ".wmf");
		f.deleteOnExit();
		Jexwmf w = new Jexwmf();
		w.tfile = f.getAbsolutePath();
		w.printEq("{a+b}", d);
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		int n = b.limit(), check = 0;
		// The placeable key, read little-endian. Its header takes 22 bytes; the last word is a
		// checksum, the XOR of the ten words before it.
		assertEquals(0x9AC6CDD7, b.getInt(0));
		for (int i = 0; i < 10; i++) check ^= b.getShort(2 * i) & 0xffff;
		assertEquals(check, b.getShort(20) & 0xffff);
		// standard header: disk file, 9 words, version 3.0, size in words, objects, largest record
		assertEquals(1, b.getShort(22));
		assertEquals(9, b.getShort(24));
		assertEquals(0x300, b.getShort(26));
		// Size in words of all that follows the placeable header: a 522-byte file gives 250.
		assertEquals((n - 22) / 2, b.getInt(28));
		String text = "";
		// Records start at 40, after both headers, each with its size in words (int) then its
		// function (short). The header's bounds sit at 8 (top), 10 (right) and 12 (bottom).
		int fonts = 0, max = 0, p = 40, top = b.getShort(8), right = b.getShort(10), bot = b.getShort(12), moves = 0;
		while (p < n - 6) {
			int size = b.getInt(p), fn = b.getShort(p + 4);
			max = Math.max(max, size);
			// 0x2fb creates a font and 0x521 writes text, one character per record here. 0x214 is
			// a move, with y at p+6 before x at p+8.
			if (fn == 0x2fb) fonts++;
			if (fn == 0x521) text += (char) b.get(p + 8);
			// the frame as the office takes it: moves to the header's corners
			if (fn == 0x214 && b.getShort(p + 8) == 0 && b.getShort(p + 6) == top) moves++;
			if (fn == 0x214 && b.getShort(p + 8) == right && b.getShort(p + 6) == bot) moves++;
			p += 2 * size;
		}
		assertEquals("a+b", text);
		assertEquals(2, moves);
		// The object count equals the fonts created.
		assertEquals(fonts, b.getShort(32));
		assertEquals(max, b.getInt(34));
		// Only the 3-word end record, function 0, is left.
		assertEquals(n - 6, p);
		assertEquals(3, b.getInt(p));
		assertEquals(0, b.getShort(p + 4));
	}

	/** The print binding's fourth and fifth face, and a symbol that the shipped jexsymboldef maps. */
	@Test
	void printFaces() throws Exception {
		Jexfont.init();
		Jexconf.setJexSymbolDef(new File("src/main/dist/jexsymboldef"));
		Jexconf.load();
		boolean u = Jexfont.unicode;
		Jexfont.setUnicode(false); // glyphs through the binding's tables
		try {
			DefaultContext d = new DefaultContext();
			d.setEqn(MathBox.getTex("{\\ell \\unicode{220d}\\unicode{2102}}"));
			File f = File.createTempFile("jex", ".wmf");
			f.deleteOnExit();
			Jexwmf w = new Jexwmf();
			w.tfile = f.getAbsolutePath();
			w.printEq("{\\ell \\unicode{220d}\\unicode{2102}}", d);
			// ISO-8859-1 maps each byte to one char, so face names are found byte for byte.
			String s = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
			assertTrue(s.contains("ESSTIXFive") && s.contains("ESSTIXFour"), s);
		} finally {
			Jexfont.setUnicode(u);
			Jexconf.setJexSymbolDef(null);
			Jexfont.init();
		}
	}
}
