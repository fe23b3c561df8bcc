/*
 * Reads settings from conf.jex and symbol definitions from jexsymboldef. Properties are loaded
 * lazily and cached in props; setFile drops the cache and reloads at once. load applies the
 * unicode, printface and editface keys to Jexfont, then, if a symbol file was set, hands each line
 * to Jexfont by its field count.
 */
package jex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Properties;

public class Jexconf {
	static File confjex;
	static File symbdef;
	static Properties props;

	static void setFile(File f) {
		confjex = f;
		props = null;
		getProp("");
	}

	static void setJexSymbolDef(File f) {
		symbdef = f;
	}

	/**
	 * Loads conf.jex on first use; "null" when the key is unset or there is no file.
	 */
	static String getProp(String key) {
		if (props == null) {
			props = new Properties();
			if (confjex != null) try {
				FileInputStream fis = new FileInputStream(confjex);
				props.load(fis);
				fis.close();
			} catch (Exception e) {
				System.out.println("conf.jex: " + e);
			}
		}
		// A missing key gives the string "null", not Java null, and callers compare against that
		// string.
		return props.getProperty(key, "null");
	}

	/**
	 * Runs after Jexfont.init(): applies conf.jex to Jexfont, then feeds jexsymboldef.
	 */
	static void load() {
		String s = getProp("unicode");
		if (!s.equals("null")) Jexfont.setUnicode(Boolean.parseBoolean(s.trim()));
		s = getProp("printface");
		if (!s.equals("null")) Jexfont.setPrintFace(s.trim());
		s = getProp("editface");
		if (!s.equals("null")) Jexfont.setEditFace(s.trim());
		if (symbdef == null) return;
		try {
			BufferedReader br = new BufferedReader(new FileReader(symbdef));
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.equals("") || line.startsWith("#")) continue;
				String[] f = line.split(",");
				for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
				// Blank and # lines are skipped above; two comma fields add a font, three a
				// symbol, and any other count is logged and skipped.
				if (f.length == 2) Jexfont.addFont(f[0], f[1]);
				else if (f.length == 3) Jexfont.addSymb(f[0], f[1], f[2]);
				else System.out.println("jexsymboldef: skipped " + line);
			}
			br.close();
		} catch (Exception e) {
			System.out.println("jexsymboldef: " + e);
		}
	}
}
