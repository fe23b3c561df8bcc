/*
 * Loads a written conf file and a symbol definition file, then checks that a face, a property and
 * a symbol mapping took effect. The finally block unsets both files and reinitializes fonts, so
 * other tests start from the defaults.
 */
package jex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class JexconfTest {

	@Test
	void confAndSymbolDefTakeEffect() throws Exception {
		File conf = File.createTempFile("conf", ".jex");
		Files.writeString(conf.toPath(), "unicode=false\neditface=Serif\nlatex2html=/usr/bin/latex2html\n");
		File symb = File.createTempFile("jexsymboldef", "");
		// As the assertions read it, face 7 is Foo, and code 2135 hex draws as character 41 hex in
		// face 7.
		Files.writeString(symb.toPath(), "# comment\n7,Foo\n2135,41,7\n");
		try {
			Jexconf.setFile(conf);
			Jexconf.setJexSymbolDef(symb);
			Jexfont.init();
			Jexconf.load();
			assertEquals("Serif", Jexfont.editFace);
			assertEquals("/usr/bin/latex2html", Jexconf.getProp("latex2html"));
			assertEquals("null", Jexconf.getProp("jex.xml"));
			Jexfont f = new Jexfont(0x2135);
			assertEquals("Foo", f.face);
			assertEquals(0x41, f.aschar);
		} finally {
			Jexconf.setFile(null);
			Jexconf.setJexSymbolDef(null);
			Jexfont.init();
		}
	}
}
