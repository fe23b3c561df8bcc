package jex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XEnumeration;
import com.sun.star.container.XNameAccess;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.text.XText;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextGraphicObjectsSupplier;
import com.sun.star.text.XTextViewCursorSupplier;
import com.sun.star.uno.UnoRuntime;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Export and Import LaTeX through the Office menu actions, with the office on the test's
 * display (not headless: Import LaTeX shows the office's file dialog, answered here with
 * xdotool).
 * Export runs first, in the document the office starts with.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class LatexTest {
	/**
	 * Shared by both tests, which run in name order so exportLatex comes before importLatex.
	 */
	static Jex j;
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		OfficeRunner.start(false, null);
		Jex.texMaths = false; // legacy equations: WMF graphics holding their TeX
		j = Jex.initJ(new String[] {"--noserver"});
		Jexconf.setFile(new File("src/main/dist/conf.jex")); // the shipped latex2html value
		dir = Files.createTempDirectory("jex latex").toFile(); // a space in its path
	}

	@AfterAll
	static void stop() throws Exception {
		j.gJexFrame.dispose();
		Jex.texMaths = true;
		OfficeRunner.stop();
	}

	/**
	 * Runs a menu action on the event thread, as the menu does, through a new Jexoo (so an
	 * inserted equation is not replaced in place), and waits for its progress thread.
	 */
	void menu(String tex, String action) throws Exception {
		Jexoo o = new Jexoo(j);
		o.setJex(j);
		SwingUtilities.invokeAndWait(() -> {
			if (tex != null) j.jexPane.setEqn(tex);
			j.jexPane.doAction(action);
		});
		if (o.orc != null) {
			// Waits at most a minute, so a hung action fails the test instead of blocking it.
			o.orc.join(60000);
			assertFalse(o.orc.isAlive(), action + " did not end");
		}
	}

	@Test
	void exportLatex() throws Exception {
		XTextDocument doc = UnoRuntime.queryInterface(XTextDocument.class, Jexoo.xd.getCurrentComponent());
		XText t = doc.getText();
		XModel m = UnoRuntime.queryInterface(XModel.class, doc);
		t.setString("Area ");
		String[] eqs = {"{x^{2}}", "{\\alpha +1}"};
		for (String eq : eqs) {
			// The view cursor goes to the end each time, so every equation follows the text before
			// it.
			UnoRuntime.queryInterface(XTextViewCursorSupplier.class, m.getCurrentController()).getViewCursor().gotoEnd(false);
			menu(eq, "Insert into document");
			t.insertString(t.getEnd(), " and ", false);
		}
		XNameAccess g = UnoRuntime.queryInterface(XTextGraphicObjectsSupplier.class, doc).getGraphicObjects();
		assertEquals(2, g.getElementNames().length);
		// one alt text as TeX written by hand, with a character above 0xFF
		XPropertySet p1 = UnoRuntime.queryInterface(XPropertySet.class, g.getByName(g.getElementNames()[0]));
		// The Title starts with the 11 characters jex149$tex=. {x^{2}} is left over, and the $
		// anchor adds the character 0x2264 and b before the last brace: {x^{2}≤b}.
		String t1 = ((String) p1.getPropertyValue("Title")).substring(11).replaceAll("}$", "\u2264b}");
		// Wrapped in $ as TeX written by hand would be.
		p1.setPropertyValue("Title", "$" + t1 + "$");

		PropertyValue p = new PropertyValue();
		p.Name = "FilterName";
		p.Value = "writer8";
		UnoRuntime.queryInterface(XStorable.class, doc).storeAsURL("file://" + dir + "/ex.odt", new PropertyValue[] {p});

		menu(null, "Export LaTeX");
		String tex = Files.readString(new File(dir, "ex.tex").toPath());
		System.out.println(tex);
		// The hand-written alt text comes out inside ${...}$.
		assertTrue(tex.contains("${" + t1 + "}$"), tex);
		assertTrue(tex.matches("(?s).*Area \\$\\{+x\\^\\{2\\}.* and \\$\\{+\\\\alpha \\+1.*"), tex);
		assertFalse(tex.contains(Jexoo.jstr));
	}

	/** Runs xdotool; false when it fails, as a search that finds no window does. */
	static boolean xdo(String... a) throws Exception {
		// timeout ends xdotool after 60 seconds, within the 70-second wait. exitValue is read only
		// after waitFor returns true, since on a live process it would throw.
		String[] cmd = new String[a.length + 3];
		cmd[0] = "timeout";
		cmd[1] = "60";
		cmd[2] = "xdotool";
		System.arraycopy(a, 0, cmd, 3, a.length);
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		return p.waitFor(70, TimeUnit.SECONDS) && p.exitValue() == 0;
	}

	@Test
	void importLatex() throws Exception {
		// latex2html cuts ALT texts over 163 characters to "...\n..."; the import restores them
		String sum = "x_{1}";
		// 23 terms, x_{1} to x_{23}: 5 + 8×6 + 14×7 = 151 characters, 153 with =y, and 189 with
		// the displaymath wrapper, so the ALT text passes 163.
		for (int i = 2; i < 24; i++) sum += "+x_{" + i + "}";
		File f = new File(dir, "im.tex");
		Files.writeString(f.toPath(), "\\documentclass{article}\n\\begin{document}\nInline $a^{2}+b^{2}=c^{2}$ and\n"
				+ "\\begin{displaymath}\n\\frac{1}{2}\\sqrt{x}\n\\end{displaymath}\nand \\[ " + sum + "=y \\] end.\n\\end{document}\n");

		// Import LaTeX shows its dialog while menu runs, so the dialog is answered from another
		// thread, started first.
		Thread answer = new Thread() {
			public void run() {
				try {
					// The dialog completes a path while it is typed, and a window may take the
					// focus meanwhile; a wrong path leaves the dialog open (behind an error box), so
					// the path is typed again until the dialog closes.
					for (int i = 0; i < 5; i++) {
						xdo("search", "--onlyvisible", "--name", "^Error$", "windowfocus", "--sync", "key", "Escape");
						xdo("search", "--sync", "--onlyvisible", "--name", "^Open$", "windowfocus", "--sync", "key", "ctrl+a");
						xdo("type", "--delay", "50", f.getAbsolutePath());
						xdo("key", "Return");
						Thread.sleep(3000);
						// Done once no visible Open window is left.
						if (!xdo("search", "--onlyvisible", "--name", "^Open$")) break;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};
		answer.start();
		menu(null, "Import LaTeX");
		answer.join();

		// latex2html writes into imdir; img3.png means three images came out.
		String html = Files.readString(new File(dir, "imdir/im.html").toPath());
		assertTrue(html.contains("SRC=\"img3.png\""), html);
		Object h = null;
		XEnumeration e = Jexoo.xd.getComponents().createEnumeration();
		while (e.hasMoreElements()) {
			Object c = e.nextElement();
			XModel m = UnoRuntime.queryInterface(XModel.class, c);
			// The imported page is found among the open documents by its URL.
			if (m != null && m.getURL().endsWith("/imdir/im.html")) h = c;
		}
		XNameAccess g = UnoRuntime.queryInterface(XTextGraphicObjectsSupplier.class, h).getGraphicObjects();
		String alts = "";
		for (String n : g.getElementNames()) // the office keeps an image's ALT text as its Title
			alts += UnoRuntime.queryInterface(XPropertySet.class, g.getByName(n)).getPropertyValue("Title") + "\n";
		System.out.println(alts);
		assertEquals(3, g.getElementNames().length);
		// Each restored alt text ends with %.
		assertTrue(alts.contains("$a^{2}+b^{2}=c^{2}$%"), alts);
		assertTrue(alts.contains("\\begin{displaymath}\\frac{1}{2}\\sqrt{x}\\end{displaymath}%"), alts);
		assertTrue(alts.contains("\\begin{displaymath}" + sum + "=y\\end{displaymath}%"), alts);
	}
}
