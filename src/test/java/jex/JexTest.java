/*
 * Drives the editor pane as AWT would, through its first key listener and first mouse listener,
 * and checks the equation it builds by its TeX and by the status line. Each test gets a fresh
 * window from Jex.initJ with a do-nothing office, and close disposes that window afterwards. Every
 * listener call and every read of the equation runs on the Swing event thread through edt, so
 * events and reads stay in order. type turns a string into keys, key wraps each key in modifier
 * presses and releases, and send delivers each event.
 */
package jex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The editor window: typing, the mouse and MathML, with key and mouse events sent to a window's
 * Jexkey as AWT sends them, the equation read back as TeX. Runs under xvfb-run.
 */
public class JexTest {
	/**
	 * Extended modifier masks, combined with | when passed to key.
	 */
	static final int CTRL = InputEvent.CTRL_DOWN_MASK, SHIFT = InputEvent.SHIFT_DOWN_MASK;
	/**
	 * The character of events that type nothing; key sends no KEY_TYPED for it.
	 */
	static final char NONE = KeyEvent.CHAR_UNDEFINED;

	/**
	 * An office whose methods do nothing, so the tests need no running office.
	 */
	static class TestOffice implements Office {
		public void updateEquations(DefaultContext dc, boolean embedGraphics) {}
		public void convertToTex() {}
		public void convertFromTex() {}
		public String showOffice() { return ""; }
		public void installOffice() {}
		public void installFonts() {}
		public void installJavaFonts() {}
		public boolean queryExit() { return false; } // no test ends the JVM
		public void setJex(Jex jex) {}
		public void grabEq() {}
	}

	Jex jex;
	Jex.JexPane pane;

	@BeforeEach
	void open() {
		// The stub is in place before initJ builds the window.
		Jex.officeclass = new TestOffice();
		jex = Jex.initJ(new String[] {"--noserver"});
		pane = jex.jexPane;
	}

	@AfterEach
	void close() { jex.gJexFrame.dispose(); }

	/**
	 * Runs r on the event thread and waits for it; any exception from invokeAndWait, including one
	 * thrown inside r, is rethrown unchecked so the test fails.
	 */
	void edt(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	void send(int id, int mods, int code, char ch) {
		// KEY_TYPED events carry VK_UNDEFINED as their key code, as AWT sends them; code only
		// matters for presses and releases.
		final KeyEvent e = new KeyEvent(pane, id, System.currentTimeMillis(), mods, id == KeyEvent.KEY_TYPED ? KeyEvent.VK_UNDEFINED : code, ch);
		final KeyListener kl = pane.getKeyListeners()[0];
		edt(new Runnable() {
			public void run() {
				if (id == KeyEvent.KEY_PRESSED) kl.keyPressed(e);
				else if (id == KeyEvent.KEY_TYPED) kl.keyTyped(e);
				else kl.keyReleased(e);
			}
		});
	}

	/** One key as AWT sends it: modifier presses, press, typed (unless NONE), releases. */
	void key(int mods, int code, char ch) {
		if ((mods & SHIFT) != 0) send(KeyEvent.KEY_PRESSED, SHIFT, KeyEvent.VK_SHIFT, NONE);
		if ((mods & CTRL) != 0) send(KeyEvent.KEY_PRESSED, mods, KeyEvent.VK_CONTROL, NONE);
		send(KeyEvent.KEY_PRESSED, mods, code, ch);
		if (ch != NONE) send(KeyEvent.KEY_TYPED, mods, 0, ch);
		send(KeyEvent.KEY_RELEASED, mods, code, ch);
		// Releases mirror the presses in reverse, so key(CTRL|SHIFT, VK_A, c) sends Shift press,
		// Control press, A press, typed c, A release, Control release, Shift release.
		if ((mods & CTRL) != 0) send(KeyEvent.KEY_RELEASED, mods & ~CTRL, KeyEvent.VK_CONTROL, NONE);
		if ((mods & SHIFT) != 0) send(KeyEvent.KEY_RELEASED, 0, KeyEvent.VK_SHIFT, NONE);
	}

	void key(int code) { key(0, code, NONE); } // keys without a character

	void ctrl(char letter, char ch) { key(CTRL, KeyEvent.getExtendedKeyCodeForChar(letter), ch); } // typed as control code ch

	/**
	 * Uppercase letters and the listed symbols are sent with Shift. Backspace, newline, DEL and
	 * ESC get their own virtual keys, and any other character uses the key code of its lowercase
	 * form.
	 */
	void type(String s) {
		for (char c : s.toCharArray()) {
			int mods = Character.isUpperCase(c) || "_+^{}()<>|".indexOf(c) >= 0 ? SHIFT : 0;
			int code = c == '\b' ? KeyEvent.VK_BACK_SPACE : c == '\n' ? KeyEvent.VK_ENTER : c == 127 ? KeyEvent.VK_DELETE
				: c == 27 ? KeyEvent.VK_ESCAPE : KeyEvent.getExtendedKeyCodeForChar(Character.toLowerCase(c));
			key(mods, code, c);
		}
	}

	/**
	 * The one-element array carries the result out of the runnable, which cannot assign a local.
	 */
	String tex() {
		final String[] r = new String[1];
		edt(new Runnable() {
			public void run() {
				r[0] = pane.d.getEqn().toTex();
			}
		});
		return r[0];
	}

	String status() { return jex.status.getText(); }

	/**
	 * Empties the equation between cases of one test without sending any key.
	 */
	void reset() {
		edt(new Runnable() {
			public void run() {
				pane.setEqn("{}");
			}
		});
	}

	@Test
	void characters() {
		type("a+1=B");
		assertEquals("{a+1=B}", tex());
	}

	@Test
	void greek() {
		// Ctrl+G arrives as control code 7. Greek covers only the next letter: a gives alpha, and
		// after a second Ctrl+G, G gives Gamma while v stays v.
		ctrl('g', (char)7);
		assertTrue(status().contains("Greek"));
		type("a");
		ctrl('g', (char)7);
		type("G");
		type("v");
		assertEquals("{\\alpha \\Gamma v}", tex());
		assertTrue(!status().contains("Greek"));
	}

	@Test
	void texCommand() {
		// The backslash starts a TeX command shown in the status line, and backspace takes back
		// its x, leaving \bet.
		type("\\betx\b");
		assertEquals("\\bet", pane.tex);
		assertTrue(status().contains("TeX: \\bet"));
		// The a completes \beta, and the space ends the command, clearing pane.tex.
		type("a ");
		assertNull(pane.tex);
		// Escape drops the unfinished \gam, so only x follows beta.
		type("\\gam\u001bx");
		assertNull(pane.tex);
		assertEquals("{\\beta x}", tex());
	}

	@Test
	void subSupOver() {
		type("x_2");
		assertEquals("{x_{2}}", tex());
		reset();
		type("y");
		// Ctrl+J, Ctrl+L and Ctrl+H, sent with control codes 10, 12 and 8, give a subscript, a
		// subscript and a superscript.
		ctrl('j', (char)10);
		type("3");
		assertEquals("{y_{3}}", tex());
		reset();
		type("z");
		ctrl('l', (char)12);
		type("4");
		assertEquals("{z_{4}}", tex());
		reset();
		type("w");
		ctrl('h', (char)8);
		type("5");
		assertEquals("{w^{5}}", tex());
		reset();
		type("x");
		key(CTRL, KeyEvent.VK_EQUALS, '=');
		type("a");
		assertEquals("{\\overset{a}{x}}", tex());
	}

	@Test
	void spacesAndRoman() {
		type("a");
		// Ctrl+Space between a and b gives the thin space \,.
		key(CTRL, KeyEvent.VK_SPACE, ' ');
		type("b");
		assertTrue(status().contains("italic"));
		// Ctrl+F, code 6, sets roman for one character: x becomes \mathrm{x} and y is italic
		// again.
		ctrl('f', (char)6);
		assertTrue(status().contains("roman"));
		type("xy");
		assertTrue(status().contains("italic"));
		ctrl('f', (char)6);
		// After Ctrl+F, Ctrl+Space yields \: instead of \,.
		key(CTRL, KeyEvent.VK_SPACE, ' ');
		assertEquals("{a\\,b\\mathrm{x}y\\:}", tex());
	}

	@Test
	void moveEraseUndo() {
		type("abc");
		key(KeyEvent.VK_LEFT);
		key(KeyEvent.VK_LEFT);
		type("x");
		assertEquals("{axbc}", tex());
		// The space moves the caret past b instead of adding a space, so y lands between b and c.
		type(" y");
		assertEquals("{axbyc}", tex());
		// Backspace removes y, the arrows leave the caret before b, and Delete removes b.
		type("\b");
		key(KeyEvent.VK_LEFT);
		key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_LEFT);
		type("\u007f");
		assertEquals("{axc}", tex());
		// Ctrl+Z, code 26, undoes only the deletion.
		ctrl('z', (char)26);
		assertEquals("{axbc}", tex());
	}

	@Test
	void enterAligns() {
		type("x=1\n");
		assertTrue(tex().startsWith("{\\begin{align}{x=1}&{}\\\\"), tex());
		type("y");
		assertTrue(tex().contains("\\\\{y}&{}\\end{align}"), tex());
	}

	@Test
	void cutCopyPaste() {
		// The paste after Ctrl+C gives abab. Ctrl+X empties the equation, and the final paste
		// shows that abab went to the clipboard.
		type("ab");
		ctrl('c', (char)3);
		ctrl('v', (char)22);
		assertEquals("{abab}", tex());
		ctrl('x', (char)24);
		assertEquals("{}", tex());
		ctrl('v', (char)22);
		assertEquals("{abab}", tex());
	}

	@Test
	void mouseCaret() {
		type("ab");
		edt(new Runnable() {
			public void run() {
				pane.d.set();
				pane.d.display();
				// the pane shows the image at (0,0), the equation at (ox, oy): a point inside a, near the gap after it
				BoxMetrics row = pane.d.getEqn().boxMetrics;
				BoxMetrics a = ((MathBox)((LayoutBox)pane.d.getEqn()).c.get(0)).boxMetrics;
				// The point sits at nine tenths of a's width, offset by the pane origin and the
				// row position. The caret goes after a, so c lands before b.
				int x = pane.d.ox + row.x + a.x + a.width * 9 / 10, y = pane.d.oy + row.y + a.y + a.height / 2;
				pane.getMouseListeners()[0].mousePressed(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
			}
		});
		type("c");
		assertEquals("{acb}", tex());
	}

	@Test
	void mathMLPaste() {
		jex.toClip("<math><mi>x</mi><mo>+</mo><mn>2</mn></math>");
		ctrl('v', (char)22);
		assertEquals("{x+2}", tex());
		reset();
		type("a-b");
		// Copying as MathML and pasting into an empty equation brings a-b back unchanged.
		pane.doAction("Copy MathML");
		reset();
		ctrl('v', (char)22);
		assertEquals("{a-b}", tex());
	}
}
