package jex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Frame;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XNameAccess;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.text.ControlCharacter;
import com.sun.star.text.XParagraphCursor;
import com.sun.star.text.XText;
import com.sun.star.text.XTextContent;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextGraphicObjectsSupplier;
import com.sun.star.text.XTextViewCursorSupplier;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.view.XSelectionSupplier;

import org.junit.jupiter.api.Test;

/**
 * Insert, Grab and Update all equations with --legacy (WMF graphics from Jexwmf): Insert puts
 * a graphic with the TeX in its alt text at the cursor, Grab opens a window holding it, Update
 * all equations renders every equation again in its place.
 */
public class LegacyTest {
	static Object doc() {
		return Jexoo.xd.getCurrentComponent();
	}

	static XNameAccess graphics() {
		return UnoRuntime.queryInterface(XTextGraphicObjectsSupplier.class, doc()).getGraphicObjects();
	}

	static String alt(String name) throws Exception {
		return (String) UnoRuntime.queryInterface(XPropertySet.class, graphics().getByName(name)).getPropertyValue("Title");
	}

	/** The paragraph text before the graphic. */
	static String before(String name) throws Exception {
		XTextContent c = UnoRuntime.queryInterface(XTextContent.class, graphics().getByName(name));
		// A cursor at the graphic's anchor, stretched back to the paragraph's start, holds the
		// text before the graphic.
		XParagraphCursor p = UnoRuntime.queryInterface(XParagraphCursor.class, c.getAnchor().getText().createTextCursorByRange(c.getAnchor()));
		p.gotoStartOfParagraph(true);
		return p.getString();
	}

	/** Types text at the end of the document and puts the view cursor there. */
	static void append(String s, boolean para) {
		XText t = UnoRuntime.queryInterface(XTextDocument.class, doc()).getText();
		if (para) t.insertControlCharacter(t.getEnd(), ControlCharacter.PARAGRAPH_BREAK, false);
		t.insertString(t.getEnd(), s, false);
		XModel m = UnoRuntime.queryInterface(XModel.class, doc());
		UnoRuntime.queryInterface(XTextViewCursorSupplier.class, m.getCurrentController()).getViewCursor().gotoEnd(false);
	}

	/** The window's equation set to tex (unless null), then the menu item a, on the event thread as the menu runs. */
	static void menu(final Jex j, final String tex, final String a) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (tex != null) j.jexPane.setEqn(tex);
				j.jexPane.doAction(a);
			}
		});
	}

	@Test
	void insertGrabUpdate() throws Exception {
		OfficeRunner.start(true, null);
		File f = File.createTempFile("jexlegacy", ".odt");
		try {
			Jex.texMaths = false;
			// Stored first so the document has a file URL. After Update all equations the
			// document's URL is that one plus .odt, checked at the end.
			UnoRuntime.queryInterface(XStorable.class, doc()).storeAsURL(f.toURI().toString(), new PropertyValue[0]);
			Jex j = Jex.initJ(new String[] {"--noserver"});
			Jexoo o = new Jexoo(j);
			o.setJex(j);
			String t1 = "{\\frac{a+b}{c}=\\sqrt{x^{2}+1}\\left(y\\right)}", t2 = "{E=mc^{2}}";
			append("P: ", false);
			menu(j, t1, "Insert into document");
			// The alt text is jex149$tex= followed by the TeX; graphics are named Image1, Image2
			// in insertion order.
			assertEquals("jex149$tex=" + t1, alt("Image1"));
			// The window takes the name of the graphic it inserted.
			assertEquals("Image1", j.gJexFrame.getTitle());
			append("Q: ", true);
			o.setName(null); // a new equation, not the one this window inserted
			menu(j, t2, "Insert into document");
			assertEquals("jex149$tex=" + t2, alt("Image2"));

			XModel m = UnoRuntime.queryInterface(XModel.class, doc());
			// Grab takes the selected graphic.
			UnoRuntime.queryInterface(XSelectionSupplier.class, m.getCurrentController()).select(graphics().getByName("Image1"));
			menu(j, null, "Grab equation");
			Frame g = null;
			for (Frame w : Frame.getFrames())
				if (w.isDisplayable() && w != j.gJexFrame && "Image1".equals(w.getTitle())) g = w;
			assertEquals(t1, ((Jex.JexPane) ((JFrame) g).getContentPane().getComponent(0)).d.getEqn().toTex());
			g.dispose();

			o.updateEquations(j.jexPane.d, false);
			// Update all runs on o.orc, joined before the document is read.
			o.orc.join();
			assertEquals(2, graphics().getElementNames().length);
			for (String n : graphics().getElementNames()) {
				// Each graphic must still follow its own label, so the update kept their places.
				String t = alt(n).equals("jex149$tex=" + t1) ? "P: " : "Q: ";
				assertEquals(t, before(n));
			}
			assertEquals(f.toURI().toString().replace("file:/", "file:///") + ".odt", m.getURL());
			j.gJexFrame.dispose();
		} finally {
			Jex.texMaths = true;
			OfficeRunner.stop();
			f.delete();
			// The copy at the temp file's path plus .odt.
			new File(f.getPath() + ".odt").delete();
		}
	}
}
