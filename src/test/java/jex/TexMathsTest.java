package jex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Frame;

import javax.swing.JFrame;

import com.sun.star.frame.XModel;
import com.sun.star.text.XTextFramesSupplier;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.view.XSelectionSupplier;

import org.junit.jupiter.api.Test;

/**
 * Insert and Grab in TexMaths mode, through the insEq stand-in: Insert, then Grab (menu) and the
 * server-mode start (grabIn) give back the TeX, size and style.
 */
public class TexMathsTest {
	/** The TeX of the open editor window with that title, which is then closed. */
	static String grabbed(String title) {
		// The frame list also holds disposed frames, so only displayable ones are matched.
		for (Frame f : Frame.getFrames())
			if (f.isDisplayable() && title.equals(f.getTitle())) {
				String t = ((Jex.JexPane)((JFrame)f).getContentPane().getComponent(0)).d.getEqn().toTex();
				f.dispose();
				return t;
			}
		// Null when no such window is open, which makes the caller's assertEquals fail.
		return null;
	}

	static void select(Object o) throws Exception {
		XModel m = UnoRuntime.queryInterface(XModel.class, Jexoo.xd.getCurrentComponent());
		UnoRuntime.queryInterface(XSelectionSupplier.class, m.getCurrentController()).select(o);
	}

	@Test
	void insertThenGrab() throws Exception {
		OfficeRunner.start(true, null);
		try {
			Jex.texMaths = true;
			Jex j = Jex.initJ(new String[] {"--noserver"});
			Jexoo o = new Jexoo(j);
			o.setJex(j);
			String t = "{a+\\frac{1}{x^{2}}}";
			j.jexPane.setEqn(t);
			// Size and style are set before Insert so they are stored with the equation.
			Jex.oSize = 14;
			Jex.oStyle = "inline";
			j.jexPane.doAction("Insert into document");
			// Grab acts on the current selection, so the inserted frame is selected first.
			select(UnoRuntime.queryInterface(XTextFramesSupplier.class, Jexoo.xd.getCurrentComponent()).getTextFrames().getByName("Frame1"));

			// Cleared so the asserts show that Grab brought these values back.
			Jex.oSize = 0;
			Jex.oStyle = "";
			j.jexPane.doAction("Grab equation");
			assertEquals(t, grabbed("LibreOffice Equation"));
			assertEquals(14, Jex.oSize);
			assertEquals("inline", Jex.oStyle);

			Jex.oSize = 0;
			// Cleared so the check shows that grabIn restored the TeX.
			j.jexPane.setEqn("{}");
			o.grabIn(j, o);
			assertEquals(t, j.jexPane.d.getEqn().toTex());
			assertEquals(14, Jex.oSize);
			j.gJexFrame.dispose();
		} finally {
			// Size and style are static, so they are reset for later tests in the same JVM.
			Jex.oSize = 12;
			Jex.oStyle = "display";
			OfficeRunner.stop();
		}
	}
}
