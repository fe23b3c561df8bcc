/*
 * Connects the Jex equation editor to a running office suite over a UNO socket and edits the
 * user's current Writer document through dispatch commands, cursors and property sets. An equation
 * is either rendered by Jexwmf into a graphic whose Title holds "jex149$tex=" plus the TeX, or,
 * when Jex.texMaths is set, handed to the TexMaths.TexMathsEquations.insEq Basic macro. Bulk jobs
 * run on an ooRunConvert that is given this object and a command name: re-rendering or embedding
 * graphics, export to LaTeX through writer2latex with hex-encoded equation markers, and import of
 * LaTeX through latex2html. The matching method ending in 0 reports progress in orc.msg and hides
 * orc.jw when it is done. The static fields hold one shared connection, while getCurrent refreshes
 * per-instance handles to the frame, selection, document and view cursor, so it must run before
 * any dispatch; setProp writes into whatever array cpv points at, so each caller assigns cpv
 * first.
 */
package jex;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.container.XNameAccess;
import com.sun.star.drawing.XShape;
import com.sun.star.drawing.XShapes;
import com.sun.star.frame.DispatchResultEvent;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XController;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.script.provider.XScriptProvider;
import com.sun.star.script.provider.XScriptProviderSupplier;
import com.sun.star.style.LineSpacing;
import com.sun.star.style.LineSpacingMode;
import com.sun.star.text.VertOrientation;
import com.sun.star.text.XText;
import com.sun.star.text.XTextContent;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextEmbeddedObjectsSupplier;
import com.sun.star.text.XTextFrame;
import com.sun.star.text.XTextGraphicObjectsSupplier;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextViewCursor;
import com.sun.star.text.XTextViewCursorSupplier;
import com.sun.star.ui.dialogs.XFilePicker;
import com.sun.star.ui.dialogs.XFilterManager;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.view.XSelectionSupplier;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

import writer2latex.Application;

/**
 * Serves one Jex editor window as both its math display and its office link; main creates the
 * first instance and grabEq creates one per grabbed equation, all sharing the static connection.
 */
public class Jexoo implements MathDisplay, Office {

	// Shared office stuff:
	static String connectStr = "uno:socket,host=localhost,port=8100;urp;StarOffice.ServiceManager";
	/**
	 * Remote desktop; null means not connected, and getCurrent reconnects when it finds null.
	 */
	public static XDesktop xd;
	/**
	 * Every .uno: command in this class goes through this helper, always against the provider xdp
	 * that getCurrent fetched.
	 */
	public static XDispatchHelper xdh;

	/**
	 * Starts as the local bootstrap context and is replaced in connect by the office's remote
	 * default context; convertFromTex0 and officeLoc take their service manager from it.
	 */
	static XComponentContext xcctxt;
	/**
	 * Set by main to the jar path followed by the conf.jex path, each quoted on Windows;
	 * showOffice and installOffice append it to the java command.
	 */
	static String jexexec = "";

	/**
	 * Both hold URL strings from the office PathSettings, filled by officeLoc; the initial ""
	 * literal marks them as not fetched yet.
	 */
	static String userLoc = ""; // ~/.openoffice/g3/user
	static String shareLoc = ""; // /opt/openoffice... or D:\Programme\openoffice.org\g
	/**
	 * java.home of this JVM, set at the end of main; showOffice, installOffice and
	 * installJavaFonts build paths from it.
	 */
	static String javaLoc = "";
	/**
	 * Path of euclid.zip beside jex.jar, set in main and unpacked by installFonts and
	 * installJavaFonts.
	 */
	static String euclid = "";
	/**
	 * True when main decides to run as a server; queryExit then refuses to exit.
	 */
	static boolean server = false;
	/**
	 * Set by queryExit in server mode in place of exiting.
	 */
	static boolean checkExit = false;
	public Jex jex;
	/**
	 * Set by insertEq from the new graphic's LinkDisplayName and by setName; printEq uses it to
	 * find the graphic it replaces.
	 */
	public String jexname = null; // jexname is OO object name

	/**
	 * fixGraphs writes this before each hex-encoded equation, followed by "gg ", and convertToTex0
	 * searches the converted .tex for it to decode the equation back.
	 */
	static final String jstr = "jex149dtexe"; // Identifier for safe tex

	public Jexoo(Jex jex) {
		this.jex = jex;
	}

	/**
	 * Used by main for Jex.officeclass before any editor exists.
	 */
	public Jexoo() {}

	/**
	 * Inverse of makeSafe: reads the string two hex digits at a time, e.g. "2478" gives "$x", as
	 * UTF-8 bytes. A trailing odd digit is ignored, and a bad pair is logged and skipped.
	 */
	private String makeUnSafe(String s) { // Take hex and unmake safe
		String res = "";
		// Pairs are taken from the start, so "24782" is read as "24" and "78" and the last digit
		// is dropped.
		for (int i = 0; i < s.length() / 2; i++) {
			int ch = 2 * i;
			String s2 = s.substring(ch, ch + 2);
			try {
				int ai = Integer.parseInt(s2, 16);
				// Each char holds one byte value from 0 to 255, so res is the byte sequence seen
				// as ISO-8859-1.
				res += (char)ai;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Turning the chars back into those bytes and decoding them as UTF-8 restores multi-byte
		// characters, e.g. "c3a9" gives the chars 0xC3 and 0xA9, then the single character é.
		return new String(res.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	/**
	 * Hex-encodes the TeX, byte by byte in UTF-8, so the writer2latex step cannot escape or change
	 * it, e.g. "x" becomes "$x$" and then "247824". An align block only loses its outer braces and
	 * gets no dollar signs.
	 */
	private String makeSafe(String s) {	// Hexify OO equation
		String res = "";
		String res2;
		if (s.startsWith("{\\begin{align}")) res2 = s.substring(1, s.length() - 1);
		else res2 = "$" + s + "$";
		res2 = new String(res2.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1); // one char a byte

		for (int i = 0; i < res2.length(); i++) {
			char c = res2.charAt(i);
			// After the step above every char is below 0x100, so toHexString gives one or two
			// digits, e.g. a newline gives "a", padded to "0a".
			String s1 = Integer.toHexString(c);
			if (s1.length() == 1) s1 = "0" + s1; // Make 2 digit hex
			res += s1;
		}
		return res;
	}

	private String etype = "equation"; // Type of embedded graphic
	/**
	 * Document text handle set by insertMarker; updateGraphs uses it with xma to delete the marker
	 * again.
	 */
	private XText xdt;
	private XTextCursor xma; // For TeX markers
	/**
	 * Progress runner of the current bulk job; its msg label, jw window and cl.isCancelled flag
	 * are used by the methods ending in 0 and by the loops they call.
	 */
	ooRunConvert orc;
	DefaultContext uedc; // defaultcontext for Jexpanel
	boolean embedGraphics; // For all graphics - or just equations?

	/**
	 * Puts a unique "Jex$$..." name at the graphic's anchor so the view can be moved there by a
	 * text search. goLeft then goRight without selecting leaves a collapsed cursor, and the name
	 * is inserted with absorb set; callers later delete it with insertString(xma, "", true).
	 */
	private String insertMarker(Object graphicObject) { // Insert marker and return marker id
		XTextContent myTC = UnoRuntime.queryInterface(XTextContent.class, graphicObject);
		xdt = xdoc.getText();
		XTextRange xtr2 = myTC.getAnchor();
		xma = xdt.createTextCursorByRange(xtr2);
		xma.goLeft((short)1, false);
		xma.goRight((short)1, false);
		String name = getName();
		xdt.insertString(xma, name, true);
		return name;
	}

	/**
	 * For each named object, reads its TeX with getTex. An object with TeX is re-rendered: a
	 * marker goes to its anchor, findview moves the view there, the marker and the old object are
	 * removed, and insertEq draws the new equation at the view cursor. An object without TeX
	 * (empty, "{}" or holding \qedsymbol) is left alone unless embedGraphics is set, in which case
	 * a linked image is replaced by an embedded one. updateEquations must have set orc, uedc and
	 * embedGraphics first.
	 */
	private void updateGraphs(String[] elements, XNameAccess graphicsAccess) {
		for (int i = 0; i < elements.length; i++) {
			orc.msg.setText("Updating " + etype + " " + i);
			String name = elements[i];
			Object graphicObject = null;
			try {
				graphicObject = graphicsAccess.getByName(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
			XShape graphXShape = UnoRuntime.queryInterface(XShape.class, graphicObject);
			String[] info = getTex(graphXShape);
			String tex = info[0].trim();

			if (tex.equals("") || tex.equals("{}") || tex.indexOf("\\qedsymbol") >= 0) {
				if (embedGraphics) {
					try {
						// Replace linked graphics with embedded ones
						XPropertySet xp = UnoRuntime.queryInterface(XPropertySet.class, graphXShape);
						// The image behind the shape is read through its Graphic property, which
						// supplies OriginURL and Linked.
						XPropertySet gp = UnoRuntime.queryInterface(XPropertySet.class, xp.getPropertyValue("Graphic"));
						String url = (String)gp.getPropertyValue("OriginURL");
						// Only linked graphics are embedded; the others already are.
						if (((Boolean)gp.getPropertyValue("Linked")).booleanValue()) { // Not embedded yet

							// If Title cannot be read, the empty default sends the graphic down
							// the last branch below, which reinserts it with an empty Title.
							String tooltip = "";
							try {
								tooltip = (String)xp.getPropertyValue("Title");
							} catch (Exception e) {
								System.out.println("embedGraphics cannot get AlternativeText");
							}

							// If the marker is found in neither direction, the graphic stays and
							// only the marker is removed.
							if (findview(insertMarker(graphicObject))) {
								// The search selected the marker text; clearing the cursor's range
								// leaves the view cursor at the graphic, which is removed below.
								xdt.insertString(xma, "", true);
								XComponent gc = UnoRuntime.queryInterface(XComponent.class, graphicObject);

								// A graphic titled "[*]" becomes text naming its source:
								// HyperLinkName, or failing that HyperLinkURL, is searched for
								// "tex2html" and the rest is kept, e.g. a HyperLinkName holding
								// "tex2html12-3" gives "[*|12-3]" and such a URL gives
								// "[*||12-3]". If neither holds it, "[*]" itself is inserted.
								if (tooltip.equals("[*]")) { // Need to extract equation by hand
									String linkdispname = (String)xp.getPropertyValue("HyperLinkName");
									String hyperlinkurl = (String)xp.getPropertyValue("HyperLinkURL");
									String idstr = "tex2html"; // id="tex2html65676-1591-1"
									int from = linkdispname.indexOf(idstr);

									if (from >= 0) tooltip = "[*|" + linkdispname.substring(from + idstr.length()) + "]";
									else {
										from = hyperlinkurl.indexOf(idstr);
										if (from >= 0) tooltip = "[*||" + hyperlinkurl.substring(from + idstr.length()) + "]";
									}

									gc.dispose();
									xdt.insertString(xma, tooltip, true);

								} else if (tooltip.indexOf("\\qedsymbol") >= 0) { // replace with nicer QED
									gc.dispose();
									xdt.insertString(xma, "QED", true);

								} else {
									gc.dispose();
									// insertGraphic puts the image from OriginURL back with AsLink
									// false at the view cursor and restores the Title.
									insertGraphic(url, tooltip);
								}
							} else xdt.insertString(xma, "", true); // Remove marker
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else { // Do it!
				// Re-render path: the marker leads the view to the old graphic, which is disposed
				// before the new one is drawn in its place.
				if (findview(insertMarker(graphicObject))) {
					xdt.insertString(xma, "", true);
					UnoRuntime.queryInterface(XComponent.class, graphicObject).dispose();
					// The shared context is updated in place and passed on to insertEq, which
					// hands it to Jexwmf.printEq.
					uedc.setEqn(MathBox.getTex(tex));
					insertEq(tex, uedc);

				} else xdt.insertString(xma, "", true); // Remove marker
			}
			// Setting i past the end stops after the current object; objects already changed stay
			// changed.
			if (orc.cl.isCancelled) i = elements.length;
		}
	}

	/**
	 * Prepares the export: for each object whose getTex yields TeX, a cursor at its anchor is
	 * extended one character right and that range is replaced by jstr, the hex from makeSafe and
	 * "gg ", e.g. TeX "x" gives "jex149dtexe247824gg ". Objects without TeX are left alone.
	 */
	private void fixGraphs(String[] elements, XNameAccess graphicsAccess) {
		for (int i = 0; i < elements.length; i++) {
			orc.msg.setText("Encoding " + etype + " " + i);
			String name = elements[i];
			Object graphicObject = null;
			try {
				graphicObject = graphicsAccess.getByName(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				XShape graphXShape = UnoRuntime.queryInterface(XShape.class, graphicObject);
				String tex = getTex(graphXShape)[0];
				if (!tex.equals("")) {
					XTextContent myTC = UnoRuntime.queryInterface(XTextContent.class, graphicObject);
					// These locals shadow the xdt and xma fields, so the state insertMarker keeps
					// is not touched.
					XText xdt = xdoc.getText();
					XTextCursor xma = xdt.createTextCursorByRange(myTC.getAnchor());
					xma.goRight((short)1, true);
					xdt.insertString(xma, jstr + makeSafe(tex) + "gg ", true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Same cancellation as in updateGraphs: the loop ends after the current object.
			if (orc.cl.isCancelled) i = elements.length;
		}
	}

	@Override
	public void updateEquations(DefaultContext uedc, boolean embedGraphics) {
		if (!embedGraphics) orc = new ooRunConvert("Updating All Equations", "updateEquations");
		else orc = new ooRunConvert("Embedding All Graphics", "updateEquations");
		this.uedc = uedc;
		this.embedGraphics = embedGraphics;
		orc.setJexoo(this);
		orc.start();
	}

	/**
	 * The job that updateEquations starts: it refreshes the handles, clears any selection, saves a
	 * copy, then processes graphic objects and then embedded objects.
	 */
	public void updateEquations0() {
		orc.msg.setText("Starting update");

		getCurrent();
		xdh.executeDispatch(xdp, ".uno:Escape", "", 0, null); // else a selected object stays selected and the first update replaces it
		String path = UnoRuntime.queryInterface(XStorable.class, xcc).getLocation();
		String texpath = path + ".odt";
		orc.msg.setText("Saving " + texpath);

		// Slots 2 and 3 stay null; slots 0, 1 and 4 are filled below.
		PropertyValue[] args = new PropertyValue[5];
		cpv = args;
		setProp(0, "URL", texpath);
		setProp(1, "FilterName", "writer8");
		setProp(4, "SelectionOnly", true);

		xdh.executeDispatch(xdp, ".uno:SaveAs", "", 0, args);
		XNameAccess xna;

		xna = UnoRuntime.queryInterface(XTextGraphicObjectsSupplier.class, xcc).getGraphicObjects();
		String[] elements = xna.getElementNames();
		// etype only names the objects in the progress messages.
		etype = "equation";
		updateGraphs(elements, xna);

		xna = UnoRuntime.queryInterface(XTextEmbeddedObjectsSupplier.class, xcc).getEmbeddedObjects();
		elements = xna.getElementNames();
		etype = "mathtype";
		updateGraphs(elements, xna);

		// A cancel flag stays set, so after a cancel the second pass still handles its first
		// object before stopping and the window is hidden here.
		orc.jw.setVisible(false);
	}

// TeX conversion code

	@Override
	public void convertToTex() {
		// Starts the export on a runner with command "convertToTex"; the work is done in
		// convertToTex0.
		orc = new ooRunConvert("Exporting TeX Document", "convertToTex");
		orc.setJexoo(this);
		orc.start();
	}

	@Override
	public void convertFromTex() {
		// Starts the import on a runner with command "convertFromTex"; the work is done in
		// convertFromTex0.
		orc = new ooRunConvert("Importing TeX Document", "convertFromTex");
		orc.setJexoo(this);
		orc.start();
	}

	/**
	 * Imports a LaTeX file. A cleaned copy is written into a sibling "<name>dir" folder and
	 * latex2html turns it into HTML there. The ALT text of each IMG tag is then replaced by the
	 * full TeX taken from the source, and the HTML is opened in a new window. A file whose name
	 * does not end in "tex" is not imported.
	 */
	public void convertFromTex0() {
		orc.msg.setText("Starting conversion");
		getCurrent();
		XMultiComponentFactory xmcf = xcctxt.getServiceManager();

		try {
			// The picker is created by the office's service manager; the first chosen file URL is
			// turned into a local path.
			Object fp = xmcf.createInstanceWithContext("com.sun.star.ui.dialogs.FilePicker", xcctxt);
			XFilePicker myFilePicker = UnoRuntime.queryInterface(XFilePicker.class, fp);
			XFilterManager xfm = UnoRuntime.queryInterface(XFilterManager.class, myFilePicker);
			xfm.appendFilter("All files (*.*)", "*.*");
			xfm.appendFilter("LaTeX Files (*.tex)", "*.tex");
			xfm.setCurrentFilter("LaTeX Files (*.tex)");
			myFilePicker.execute();
			String[] fileList = myFilePicker.getFiles();
			String origpath = new File(new URI(fileList[0])).getPath();
			// Only the last three characters are compared, e.g. "/home/u/paper.tex" gives "tex".
			String texend = origpath.substring(origpath.length() - 3);
			System.out.println(texend);

			if (texend.equals("tex")) {
				// "/home/u/paper.tex" gives the folder "/home/u/paperdir", and temptex below is
				// "/home/u/paperdir/paper.tex".
				String temppath = origpath.substring(0, origpath.length() - 4) + "dir"; // <name>.tex

				new File(temppath).mkdir();
				File tempfile = new File(origpath);
				String fname = tempfile.getName();
				String temptex = temppath + File.separator + fname;

				FileInputStream fis = new FileInputStream(origpath);
				byte[] b2 = Jexmt.streamToByteArray(fis);
				// Bytes are decoded here, and written again below, with the platform default
				// charset.
				String latexfile = new String(b2);
				fis.close();
				String bs = "\\\\"; // backslash
				// bs is a regex for one backslash, so this removes the text
				// \providecommand{\tabularnewline}{\\}, and the next line turns each
				// \tabularnewline into \\.
				String tf = latexfile.replaceAll(bs + "providecommand\\{" + bs + "tabularnewline\\}\\{" + bs + bs + "\\}", "");
				tf = tf.replaceAll(bs + "tabularnewline", bs + bs);
				tf = tf.replaceAll(" \\[", "["); // remove space for latex2html
				tf = tf.replaceAll(" \\{", "{");

				// Each \\ becomes \,\, \\, e.g. "a \\ b" gives "a \,\, \\ b"; the "\,\," pairs are
				// stripped again from the formulas written into the IMG tags below.
				tf = tf.replaceAll(bs + bs, bs + "," + bs + ", " + bs + bs);
				FileOutputStream fos = new FileOutputStream(temptex);
				fos.write(tf.getBytes());
				fos.close();

				// e.g. "/home/u/paperdir/paper.html"; htmls is the same path as a file URL for
				// loading.
				String html = temppath + File.separator + fname.substring(0, fname.length() - 3) + "html";
				String htmls = "file://" + html;
				// The latex2html program path comes from the Jex configuration property
				// "latex2html".
				String prog = Jexconf.getProp("latex2html");
				String opt = "-split 0 -nomath -no_navigation -numbered_footnotes -show_section_numbers -nosubdir -noaddress ";
				String cmd = prog + " " + opt + "-noinfo -html_version 2.0";
				System.out.println(cmd + " " + temptex);

				// The program and its options are split at whitespace into separate arguments.
				List argv = new ArrayList(Arrays.asList(cmd.trim().split("\\s+")));
				argv.add(temptex); // one argument, whatever spaces its path holds
				Process proc = Runtime.getRuntime().exec((String[])argv.toArray(new String[0]));
				new estErrorStream(proc, orc).start();
				InputStream is = proc.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line;
				String tf2;

				// Forwards each latex2html output line to the progress dialog; end of output
				// (null) starts the post-processing. Cancelling stops latex2html and leaves the loop
				// without importing.
				do {
					if ((line = br.readLine()) == null) {
						proc.waitFor();
						br.close();

						// tf itself, as latex2html read it, is unchanged; this escaped copy is
						// only used so texsrc can be searched with text taken from the HTML ALT
						// attributes.
						tf2 = tf.replaceAll("&", "&amp;"); // Input will be TeX not html
						tf2 = tf2.replaceAll("<", "&lt;");
						tf2 = tf2.replaceAll(">", "&gt;");
						tf2 = tf2.replaceAll(" \\[", "["); // remove space for latex2html
						tf2 = tf2.replaceAll(" \\{", "{");
						// Each "|" becomes \vert in the searchable source.
						tf2 = tf2.replaceAll("\\|", "\\\\vert");

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						int ch = 0;
						int ch0 = 0;
						String pat = "\\label{";

						// Removes each \label{...} and leaves a newline in its place, e.g.
						// "x\label{e1}y" gives "x\ny"; a \label{ with no closing brace is copied
						// unchanged with everything after it.
						while (ch < tf2.length()) {
							int ch1 = tf2.indexOf(pat, ch);
							boolean end = false;
							if (ch1 >= 0) {
								baos.write(tf2.substring(ch, ch1).getBytes());
								ch = ch1 + pat.length();
								ch1 = tf2.indexOf("}", ch);

								if (ch1 >= 0) {
									ch = ch1 + 1;
									baos.write("\n".getBytes());
								} else end = true;
							} else end = true;
							if (end) {
								baos.write(tf2.substring(ch).getBytes());
								ch = tf2.length();
							}
						}

						String texsrc = new String(baos.toByteArray()); // TeX source without labels
						// The labelless source is also saved beside the TeX copy, e.g. as
						// "paper.tex.txt".
						FileOutputStream fos2 = new FileOutputStream(temptex + ".txt");
						fos2.write(texsrc.getBytes());
						fos2.close();

						// The whole HTML is read before fos3 reopens the same file for writing,
						// which empties it.
						FileInputStream fis2 = new FileInputStream(html);
						byte[] b3 = Jexmt.streamToByteArray(fis2);
						String htmlfile = new String(b3);
						fis2.close();
						tf2 = htmlfile.replaceAll(" \\[", "[");
						tf2 = tf2.replaceAll(" \\{", "{");
						FileOutputStream fos3 = new FileOutputStream(html);
						ch = 0;
						// Each matched formula moves ch0 past it, so a formula that occurs twice
						// is matched to its next occurrence.
						ch0 = 0; // Search start in the TeX source

						// Copies the HTML up to each "<IMG", then handles the tag text up to its
						// ">"; the ">" itself is left for the next round to copy.
						while (ch < tf2.length()) {
							String tag = "<IMG";
							int ch1 = tf2.indexOf(tag, ch);
							if (ch1 < 0) ch1 = tf2.length();
							fos3.write(tf2.substring(ch, ch1).getBytes());
							ch = ch1;
							ch1 = tf2.indexOf(">", ch);

							if (ch1 < 0) fos3.write(tf2.substring(ch, tf2.length()).getBytes());
							else {
								String img = tf2.substring(ch, ch1);
								String eqs = "";
								String eqe = "";
								String grt = "";
								ch = ch1;
								// chs points just after ALT=", where the formula text begins.
								ch1 = img.indexOf("ALT=\"");

								if (ch1 >= 0) {
									int chs = 5 + ch1;
									// Removes this marker text and the four characters that follow
									// it from the tag.
									String end = "% latex2html id marker";
									ch1 = img.indexOf(end, chs);
									if (ch1 >= 0) {
										String img2 = "";
										if (ch1 > 0) img2 = img.substring(0, ch1);
										img = img2 + img.substring(ch1 + end.length() + 4);
									}

									String envs = "zfoobarfoozel88"; // No known math environment
									// A \begin{...} that names one of the listed math environments
									// stays in img, with chs just after its "}", so only the body
									// goes to eqs; any other environment restores chs and the text
									// is taken as it stands.
									ch1 = img.indexOf("\\begin{", chs);
									if (ch1 >= 0) {
										int chs0 = chs;
										chs = ch1 + 7;
										ch1 = img.indexOf("}", chs);
										if (ch1 >= 0) {
											envs = img.substring(chs, ch1).trim();
											if (		envs.startsWith("math") ||
														envs.startsWith("displaymath") ||
														envs.startsWith("equation") ||
														envs.startsWith("align") ||
														envs.startsWith("eqnarray") ||
														envs.startsWith("multline") ||
														envs.startsWith("split") ||
														envs.startsWith("gather") ||
														envs.startsWith("flalign")) {
												chs = 1 + ch1;
											} else {
												envs = "zfoobarfoozel88";
												chs = chs0;
											}
										}
									}
									eqs = img.substring(chs);
									img = img.substring(0, chs);

									// The formula ends at \end{env} for a recognised environment,
									// else at the first "% "; if neither is found, eqs keeps the
									// rest of the tag and eqe stays "". E.g.
									// "\begin{equation}x=1\end{equation}" leaves img ending in
									// "{equation}", eqs "x=1" and eqe from "\end{equation}" on.
									ch1 = eqs.indexOf("\\end{" + envs);
									if (ch1 < 0) ch1 = eqs.indexOf("% ");
									if (ch1 >= 0) {
										eqe = eqs.substring(ch1);
										eqs = eqs.substring(0, ch1).trim();
										String ends = "";

										// latex2html cuts long ALT text around "...\n..."; the
										// part after it is used to find where
										// the full formula ends in the source.
										String sep = "...\n..."; // latex2html shortens long ALT text
										int chsep = eqs.indexOf(sep);
										if (chsep >= 0) {
											grt = eqs.substring(chsep + sep.length());
											ends = grt.trim();
											eqs = eqs.substring(0, chsep);
										}

										// Searches from the end of the previous match first, then
										// from the start of the source.
										int chtex = texsrc.indexOf(eqs, ch0);
										if (chtex < 0) chtex = texsrc.indexOf(eqs);

										// e.g. ALT "a+b+...\n...+z" gives eqs "a+b+" and ends
										// "+z"; if the source holds "a+b+c+z", eqs becomes
										// "a+b+c+z" and ch0 moves past it.
										if (chsep >= 0) {
											if (chtex >= 0) { // Take full TeX from source
												int chend = texsrc.indexOf(ends, chtex + eqs.length());
												if (chend >= 0) {
													eqs = texsrc.substring(chtex, chend + ends.length());
													ch0 = chtex + eqs.length();
												} else {
													// Without an end in the source, the shortened ALT
													// text is kept as it was.
													eqs = eqs + sep + grt;
													ch0 = chtex + eqs.length();
													System.out.println("Could not find end: " + eqs);
												}
											} else {
												eqs = eqs + sep + grt;
												System.out.println("Could not find start: " + eqs);
											}
										} else if (chtex >= 0) {
											// An unshortened formula found in the source only
											// moves the search start on.
											ch0 = chtex + eqs.length();
										} else {
											System.out.println("Could not find: " + eqs);
										}
									}
								}
								// The tag is written back as img, formula and end part, still
								// without its ">", which the next round copies.
								String tex = (img + eqs + eqe).replaceAll(bs + "," + bs + ",", ""); // remove grouping commas
								fos3.write(tex.getBytes());
							}
						}
						fos3.close();

						// Opens the rewritten HTML with the "HTML (StarWriter)" filter in a new
						// frame, leaving the current document as it was.
						PropertyValue[] args = new PropertyValue[1];
						cpv = args;
						setProp(0, "FilterName", "HTML (StarWriter)");

						XComponentLoader xcl = UnoRuntime.queryInterface(XComponentLoader.class, xd);
						xcl.loadComponentFromURL(htmls, "_blank", 0, args);
						System.out.println("Done with TeX import.");
						orc.jw.setVisible(false);
						return;
					}

					// Each output line of latex2html shows in the progress dialog while it runs.
					orc.msg.setText(line);
				} while (!orc.cl.isCancelled);
				// On cancel the process is stopped and nothing is loaded.
				proc.destroy();
				orc.jw.setVisible(false);
				return;
			}
			// Reached when the chosen file name does not end in "tex".
			System.out.println("cancel");
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Done with TeX import.");
		orc.jw.setVisible(false);
	}

	/**
	 * Exports to LaTeX: saves an .odt copy, hex-encodes equations into the text, saves it again as ODF
	 * (the office writes no .sxw), converts with writer2latex, then decodes the hex markers in place.
	 */
	public void convertToTex0() {
		orc.msg.setText("Starting conversion");
		getCurrent();
		String path = UnoRuntime.queryInterface(XStorable.class, xcc).getLocation();
		String texpath = null;
		String otherpath = null;
		String sxw = null;

		try {
			// Both temporary files are removed when the JVM exits; texpath and otherpath are file
			// URLs for SaveAs, and sxw is the plain path that writer2latex reads.
			File tempfile = File.createTempFile("jex", ".odt");
			tempfile.deleteOnExit();
			texpath = "file://" + tempfile.toURL().getPath();

			tempfile = File.createTempFile("jex", ".sxw");
			tempfile.deleteOnExit();
			otherpath = "file://" + tempfile.toURL().getPath();
			sxw = tempfile.getAbsolutePath();

		} catch (Exception e) {
			e.printStackTrace();
		}

		String path2 = new File(URI.create(path.substring(0, path.length() - 3))).getAbsolutePath();
		String tex = path2 + "tex"; // <path>.tex
		orc.msg.setText("Saving " + texpath);

		PropertyValue[] args = new PropertyValue[5];
		cpv = args;
		setProp(0, "URL", texpath); // Save as odt
		setProp(1, "FilterName", "writer8");
		setProp(4, "SelectionOnly", true);

		// This copy is saved before fixGraphs writes any markers into the open document.
		xdh.executeDispatch(xdp, ".uno:SaveAs", "", 0, args);
		XNameAccess xna;

		xna = UnoRuntime.queryInterface(XTextGraphicObjectsSupplier.class, xcc).getGraphicObjects();
		String[] elements = xna.getElementNames();
		etype = "equation";
		fixGraphs(elements, xna);

		xna = UnoRuntime.queryInterface(XTextEmbeddedObjectsSupplier.class, xcc).getEmbeddedObjects();
		elements = xna.getElementNames();
		etype = "mathtype";
		fixGraphs(elements, xna);

		orc.msg.setText("Saving " + otherpath);

		// args is reused, so slot 4 still asks for SelectionOnly.
		setProp(0, "URL", otherpath);
		setProp(1, "FilterName", "writer8");
		xdh.executeDispatch(xdp, ".uno:SaveAs", "", 0, args);

		String[] texcomp;
		String confpath = Jexconf.getProp("jex.xml");
		// Only when the property reads as the text "null" does writer2latex run without -config.
		if (confpath.equals("null")) {
			texcomp = new String[] {sxw, tex};
		} else {
			texcomp = new String[] {"-config", confpath, sxw, tex};
		}

		new Application();
		orc.msg.setText("Converting .sxw to .tex");
		// writer2latex's command-line entry runs inside this JVM, reading sxw and writing tex.
		Application.main(texcomp);

		try {
			// Decodes markers: text between markers is copied, jstr is skipped, the hex up to the
			// next "gg" goes through makeUnSafe, and "gg" is dropped, e.g. "see
			// jex149dtexe247824gg now" gives "see $x$ now". Hex digits never include g, so the
			// first "gg" ends the code. The file is read whole before it is reopened for writing.
			FileInputStream fis = new FileInputStream(tex);
			byte[] b2 = Jexmt.streamToByteArray(fis);
			String texfile = new String(b2);
			fis.close();
			FileOutputStream fos = new FileOutputStream(tex);

			int end = 0;
			int start = texfile.indexOf(jstr);

			while (start > end) {
				orc.msg.setText("Decoding equation at " + end);
				String tf2 = texfile.substring(end, start);
				end = start + jstr.length();
				int ch1 = texfile.indexOf("gg", end);

				if (ch1 > end) {
					String newtex = texfile.substring(end, ch1);
					tf2 += makeUnSafe(newtex);
					end = ch1 + 2;
				}

				fos.write(tf2.getBytes());
				start = texfile.indexOf(jstr, end);
			}

			// Text after the last marker is copied as it is.
			if (end < texfile.length()) fos.write(texfile.substring(end, texfile.length()).getBytes());
			fos.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("Done with math conversion.");
		orc.jw.setVisible(false);
	}

	/**
	 * Extracts the zip's entries into destpath. With isdir set, destpath is a URL, and the entry
	 * name is joined with "/" and parsed as a URI; otherwise it is a plain path joined with
	 * File.separator. Each entry is read whole into one buffer of 10,000,000 bytes, so an entry
	 * must fit in it. An error is printed and ends the extraction.
	 */
	public void unzipTo(String zipname, String destpath, boolean isdir) {
		try (FileInputStream fis = new FileInputStream(zipname); ZipInputStream zis = new ZipInputStream(fis)) {
			int size = 10000000;
			byte[] b = new byte[size];
			ZipEntry ze = zis.getNextEntry();

			while (ze != null) {
				int tot = 0;
				int count;

				while ((count = zis.read(b, tot, size - tot - 1)) >= 0) {
					tot += count;
				}

				File os;
				if (isdir) {
					String name = destpath + "/" + ze.getName();
					URI uri = new URI(name);
					os = new File(uri);
				} else {
					os = new File(destpath + File.separator + ze.getName());
				}
				os.getParentFile().mkdirs(); // a JDK has no lib/fonts

				FileOutputStream fos = new FileOutputStream(os);
				fos.write(b, 0, tot);
				fos.close();
				ze = zis.getNextEntry();
			}

		} catch (Exception e) {
			System.err.println(e);
		}
	}

	@Override
	public String showOffice() {
		officeLoc();
		String cmd = javaLoc + "/bin/java";
		if (!new File(cmd).exists()) {
			cmd = ("file:///" + cmd + ".exe").replaceAll(" ", "%20").replace('\\', '/');
		}
		cmd += " -jar " + jexexec + " --server";
		jex.toClip(cmd);
		JOptionPane.showMessageDialog(jex.gJexFrame, cmd, "Jex command", JOptionPane.PLAIN_MESSAGE);
		return cmd;
	}

	@Override
	public void installOffice() {
		officeLoc();
		URI uri = null;
		try {
			uri = new URI(userLoc + "/jexpath.txt");
		} catch (Exception e) {
			System.err.println(e);
		}
		File file = new File(uri);

		String cmd = javaLoc + "/bin/java";
		if (!new File(cmd).exists()) {
			cmd = ("file:///" + cmd + ".exe").replaceAll(" ", "%20").replace('\\', '/');
		}
		cmd +=  " -jar " + jexexec + " --server";

		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(cmd.getBytes());
			fos.close();
		} catch (IOException e) {
			System.err.println(e);
		}
	}

	@Override
	public void installFonts() {
		officeLoc();
		unzipTo(euclid, shareLoc + "/../fonts/truetype", true);
	}

	@Override
	public void installJavaFonts() {
		unzipTo(euclid, javaLoc + File.separator + "lib" + File.separator + "fonts", false);
	}

	@Override
	public boolean queryExit() {
		if (!server) return true; // Exit immediately
		checkExit = true;
		return false;
	}

	/**
	 * Asks the office PathSettings for the user config and config folder URLs, connecting first;
	 * the reference check against the initial "" literal decides whether to fetch.
	 */
	public void officeLoc() {
		if (userLoc == "") {
			connect();
			XMultiComponentFactory xmcf = xcctxt.getServiceManager();

			try {
				Object objectInterface = xmcf.createInstanceWithContext("com.sun.star.comp.framework.PathSettings", xcctxt);
				XPropertySet xpsPathSettings = UnoRuntime.queryInterface(XPropertySet.class, objectInterface);
				userLoc = (String)xpsPathSettings.getPropertyValue("UserConfig");
				shareLoc = (String)xpsPathSettings.getPropertyValue("Config");
			} catch (Exception e) {
				System.err.println("officeLoc exception: " + e);
			}
		}
	}

/* GUI commands */

	static public boolean connectLock = false;
	/**
	 * Selection read by getCurrent from the current controller; callers query it as a shape, text
	 * content or property set.
	 */
	Object objectS;
	XTextViewCursor xvc;
	XComponent xcc; // Current component
	XTextDocument xdoc;
	XMultiServiceFactory xmsf;
	XModel xm;
	XController xc2;
	XFrame xgf;
	/**
	 * Dispatch provider of the current controller; every .uno: command is sent to it.
	 */
	XDispatchProvider xdp;
	XTextFrame xf;
	XShapes xss;
	int fsize;

	/**
	 * Resolves the socket URL in connectStr through a local bootstrap context, then switches
	 * xcctxt to the office's own default context and creates the Desktop and DispatchHelper there.
	 * While one connect runs, connectLock makes another call return at once. On any failure xd is
	 * null.
	 */
	public static void connect() {
		if (connectLock) return;
		connectLock = true;

		try {
			xcctxt = Bootstrap.createInitialComponentContext(null);
			Object urlr = xcctxt.getServiceManager().createInstanceWithContext("com.sun.star.bridge.UnoUrlResolver", xcctxt);
			XUnoUrlResolver xurlr = UnoRuntime.queryInterface(XUnoUrlResolver.class, urlr);
			Object xui = xurlr.resolve(connectStr);
			XMultiComponentFactory xmcf = UnoRuntime.queryInterface(XMultiComponentFactory.class, xui);

			XPropertySet xps = UnoRuntime.queryInterface(XPropertySet.class, xmcf);
			Object defcont = xps.getPropertyValue("DefaultContext");
			xcctxt = UnoRuntime.queryInterface(XComponentContext.class, defcont);
			xd = UnoRuntime.queryInterface(XDesktop.class, xmcf.createInstanceWithContext("com.sun.star.frame.Desktop", xcctxt));
			xdh = UnoRuntime.queryInterface(XDispatchHelper.class, xmcf.createInstanceWithContext("com.sun.star.frame.DispatchHelper", xcctxt));
			
		} catch (Exception e) {
			System.err.println("connect exception: " + e);
			e.printStackTrace();
			xd = null;
		}
		connectLock = false;
	}

	/**
	 * Refreshes the per-document handles from the desktop: the current frame and its selection,
	 * the current component as text document, service factory and model, its controller, view
	 * cursor and dispatch provider. If the frame cannot be read it reconnects once; if that fails
	 * too it returns and the handles keep their old values.
	 */
	void getCurrent() {
		if (xd == null) connect();

		try {
			xgf = xd.getCurrentFrame();
		} catch (Exception e) { // crash/close
			System.err.println("getCurrent exception: " + e);
			e.printStackTrace();

			xd = null; // Force reconnect
			connect();
			if (xd == null) return;
			xgf = xd.getCurrentFrame();
		}

		XController xc = xgf.getController();
		XSelectionSupplier xSelectionSupplier = UnoRuntime.queryInterface(XSelectionSupplier.class, xc);

		if (xSelectionSupplier == null) System.out.println("no selection");
		objectS = xSelectionSupplier.getSelection();
		xcc = xd.getCurrentComponent();
		xdoc = UnoRuntime.queryInterface(XTextDocument.class, xcc);
		xmsf = UnoRuntime.queryInterface(XMultiServiceFactory.class, xcc);
		xm = UnoRuntime.queryInterface(XModel.class, xcc);
		xc2 = xm.getCurrentController();
		xvc = UnoRuntime.queryInterface(XTextViewCursorSupplier.class, xc2).getViewCursor();
		xdp = UnoRuntime.queryInterface(XDispatchProvider.class, xc2);
	}

	/**
	 * Starts Jex as an office companion: it registers a Jexoo as Jex.officeclass, connects, starts
	 * ooListen, derives config, symbol, font and launch paths from the location of jex.jar, then
	 * decides server mode from the flags.
	 */
	public static void main(String args[]) {
		Jex.officeclass = new Jexoo();
		connect();
		new ooListen().start();
		// The padding keeps substring(0, 7) below in range for short OS names, e.g. "linux" gives
		// "linuxxx".
		String os = System.getProperty("os.name").toLowerCase() + "xxxxxxx";
		try {
			// e.g. "jar:file:/opt/jex/jex.jar!/jex/Jexoo.class" gives "file:/opt/jex/jex.jar".
			String prog = Jexoo.class.getResource("Jexoo.class").toString().replaceAll("jar:", "").replaceAll("!/jex/Jexoo.class", "");
			URI uri = new URI(prog);
			File file = new File(uri);
			String quote = "";
			if (os.substring(0, 7).equals("windows")) quote = "\"";
			// Sibling files are found by replacing "jex.jar" in the path, e.g. "/opt/jex/jex.jar"
			// gives "/opt/jex/conf.jex"; a conf file that is already set keeps priority.
			String conf = file.getAbsolutePath().replaceAll("jex.jar", "conf.jex");
			String symb = file.getAbsolutePath().replaceAll("jex.jar", "jexsymboldef");
			if (Jexconf.confjex == null) Jexconf.setFile(new File(conf));
			Jexconf.setJexSymbolDef(new File(symb));
			euclid = file.getAbsolutePath().replaceAll("jex.jar", "euclid.zip");
			jexexec = quote + file.getAbsolutePath() + quote + " " + quote + conf + quote;
		} catch (Exception e) {
			System.err.println(e);
		}

		Jex jex = Jex.initJ(args);
		int sv = 0;
		// --legacy clears Jex.texMaths inside this loop, so it already counts in the test below.
		for (int i = 0; i < args.length; i++) {
			if (args[i].trim().equals("--server")) sv = 1;
			if (args[i].trim().equals("--noserver")) sv = -1;
			if (args[i].trim().equals("--legacy")) Jex.texMaths = false;
		}
		// --noserver always wins; otherwise server mode follows --server or Jex.texMaths, e.g. no
		// flags with texMaths still set gives server mode.
		if (sv != -1 && (sv == 1 || Jex.texMaths)) {
			server = true;
			new ooCheckExit().start();
		}

		Jexoo jexoo = new Jexoo(jex);
		jexoo.setJex(jex);

		// In server mode the equation selected in the office at startup is loaded into the editor.
		if (server) jexoo.grabIn(jex, jexoo);
		javaLoc = System.getProperty("java.home");
	}

	@Override
	public void setJex(Jex jex) {
		// Registers this object as both the display and the office of the editor.
		jex.setMathDisplay(this);
		jex.setOffice(this);
	}

	int hf = 35;
	int vf = 35;
	int base;

	/**
	 * Target of the setProp overloads; each caller points it at its own argument array first, so
	 * two builds on one object must not interleave.
	 */
	PropertyValue cpv[];
	/**
	 * Path of the last temporary WMF written by insertEq.
	 */
	private String tfile;

	/**
	 * Fills slot i of cpv; the overloads differ only in storing the value as a String, Integer or
	 * Boolean.
	 */
	private void setProp(int i, String name, String value) {
		cpv[i] = new PropertyValue();
		cpv[i].Name = name;
		cpv[i].Value = value;
	}

	private void setProp(int i, String name, int value) {
		cpv[i] = new PropertyValue();
		cpv[i].Name = name;
		cpv[i].Value = new Integer(value);
	}

	private void setProp(int i, String name, boolean value) {
		cpv[i] = new PropertyValue();
		cpv[i].Name = name;
		cpv[i].Value = new Boolean(value);
	}

	private boolean findview(String text) {
		return findview(text, true);
	}

	/**
	 * Runs .uno:ExecuteSearch for the literal text with Quiet set, which selects the match in the
	 * view. If nothing is found in the given direction the search runs once more the other way,
	 * and the result says whether either search found it. The one-argument overload searches
	 * backward first.
	 */
	private boolean findview(String text, boolean backward) {
		PropertyValue[] args = new PropertyValue[19];
		cpv = args;

		setProp(0, "SearchItem.StyleFamily", 2);
		setProp(1, "SearchItem.CellType", 0);
		setProp(2, "SearchItem.RowDirection", true);
		setProp(3, "SearchItem.AllTables", false);
		setProp(4, "SearchItem.Backward", backward);
		setProp(5, "SearchItem.Pattern", false);
		setProp(6, "SearchItem.Content", false);
		setProp(7, "SearchItem.AsianOptions", false);
		setProp(8, "SearchItem.AlgorithmType", 0);
		setProp(9, "SearchItem.SearchFlags", 65536);
		setProp(10, "SearchItem.SearchString", text);
		setProp(11, "SearchItem.ReplaceString", "");
		setProp(12, "SearchItem.Locale", 255);
		setProp(13, "SearchItem.ChangedChars", 2);
		setProp(14, "SearchItem.DeletedChars", 2);
		setProp(15, "SearchItem.InsertedChars", 2);
		setProp(16, "SearchItem.TransliterateFlags", 1280);
		setProp(17, "SearchItem.Command", 0);
		setProp(18, "Quiet", true);

		DispatchResultEvent dre = (DispatchResultEvent)xdh.executeDispatch(xdp, ".uno:ExecuteSearch", "", 0, args);
		// The dispatch result carries the found flag as a Boolean.
		boolean found = ((Boolean)dre.Result).booleanValue();
		if (!found) { // Try the other direction
			setProp(4, "SearchItem.Backward", !backward);
			dre = (DispatchResultEvent)xdh.executeDispatch(xdp, ".uno:ExecuteSearch", "", 0, args);
			found = ((Boolean)dre.Result).booleanValue();
		}
		return found;
	}

	@Override
	public void printEq(String text, DefaultContext moreInfo) {
		if (Jex.texMaths) {
			if (text.startsWith("{")) text = text.substring(1, text.length() - 1);
			System.out.println(text);
			insEq(3, Jex.oSize, Jex.oStyle, text);

		} else {
			getCurrent();

			try {
				if (jexname != null) {
					boolean found = false;
					XTextContent myTC;
					Object x;

					if (UnoRuntime.queryInterface(XShape.class, objectS) != null) {
						x = UnoRuntime.queryInterface(XPropertySet.class, objectS);
						if (((String)((XPropertySet)x).getPropertyValue("LinkDisplayName")).equals(jexname)) found = true;
					}

					if (found) {
						myTC = UnoRuntime.queryInterface(XTextContent.class, objectS);
						xdh.executeDispatch(xdp, ".uno:Escape", "", 0, null);

					} else { // No selection or not Jex
						XNameAccess xna = UnoRuntime.queryInterface(XTextGraphicObjectsSupplier.class, xcc).getGraphicObjects();
						Object graphicObject = null;

						try {
							graphicObject = xna.getByName(jexname);
						} catch (Exception e) {
							x = UnoRuntime.queryInterface(XTextEmbeddedObjectsSupplier.class, xcc).getEmbeddedObjects();
							graphicObject = ((XNameAccess)x).getByName(jexname);
						}
						myTC = UnoRuntime.queryInterface(XTextContent.class, graphicObject);
					}

					XText xdt = xdoc.getText();
					XTextCursor xma = xdt.createTextCursorByRange(myTC.getAnchor());
					// The same collapse step as in insertMarker, leaving xma as a point at the
					// anchor.
					xma.goLeft((short)1, false);
					xma.goRight((short)1, false);
					String name = getName();

					xdt.insertString(xma, name, true);
					// findview selects the marker in the view; .uno:Delete and the absorbing
					// insert on xma then clear it.
					findview(name);
					xdh.executeDispatch(xdp, ".uno:Delete", "", 0, null);
					xdt.insertString(xma, "", true);
					// The view cursor selects one character to its right before insertEq runs.
					xvc.goRight((short)1, true);
				}
				insertEq(text, moreInfo);

			} catch (Exception e) {
				System.err.println("printEq: " + e);
				e.printStackTrace();

				xdh.executeDispatch(xdp, ".uno:Delete", "", 0, null);
				insertEq(text, moreInfo);
			}
		}
	}

	/**
	 * Inserts an image file as an embedded graphic at the view cursor, first deleting any selected
	 * text content, and sets its Title to label. Like insertEq, it adds two paragraph breaks and
	 * steps back one character before .uno:InsertGraphic, then waits for the new graphic through
	 * getProps.
	 */
	private void insertGraphic(String path, String label) {
		try {
			getCurrent();
			XTextContent myTC = UnoRuntime.queryInterface(XTextContent.class, objectS);
			if (myTC != null) xdh.executeDispatch(xdp, ".uno:Delete", "", 0, null);

			xdh.executeDispatch(xdp, ".uno:InsertPara", "", 0, null);
			xdh.executeDispatch(xdp, ".uno:InsertPara", "", 0, null);

			PropertyValue[] args = new PropertyValue[2];
			cpv = args;
			setProp(0, "Count", 1);
			setProp(1, "Select", false);
			xdh.executeDispatch(xdp, ".uno:GoLeft", "", 0, args);

			PropertyValue[] args2 = new PropertyValue[4];
			cpv = args2;
			setProp(0, "FileName", path);
			setProp(1, "FilterName", "<All formats>");
			setProp(2, "AsLink", false);
			setProp(3, "Style", "Graphics");
			xdh.executeDispatch(xdp, ".uno:InsertGraphic", "", 0, args2);

			XPropertySet xps2 = getProps();
			xdh.executeDispatch(xdp, ".uno:Escape", "", 0, null); // No longer refers to graphic

			// The Title goes to the property set taken before Escape.
			xps2.setPropertyValue("Title", label);

		} catch (Exception e) {
			System.err.println("insertGraphic exception: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Polls the selection for a property set up to 10 times, one second apart, calling getCurrent
	 * before each check; after about ten seconds without one it returns null.
	 */
	private XPropertySet getProps() {
		int tries = 10;
		int sleep = 1000; // 1 second
		getCurrent();

		for (int ch = 0; ch < tries; ch++) { // The inserted graphic may not be selected at once
			XPropertySet xps = UnoRuntime.queryInterface(XPropertySet.class, objectS);
			if (xps != null) return xps;
			try {
				Thread.sleep(sleep);
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("trying properties again..." + ch);
			getCurrent();
		}
		System.out.println("failed to get properties");
		return null;
	}

	/**
	 * Renders eq to a temporary WMF with Jexwmf at the character height under the view cursor. It
	 * inserts this as an embedded, character-anchored, content-protected graphic and stores
	 * "jex149$tex=" plus eq in its Title, which getTex later strips back to eq. A placeholder "a"
	 * and two paragraph breaks go in first and are cleaned up after; a non-proportional line
	 * spacing is switched to proportional during the insert and restored at the end.
	 */
	private void insertEq(String eq, DefaultContext defaultContext) {
		try {
			getCurrent();
			XTextContent myTC = UnoRuntime.queryInterface(XTextContent.class, objectS);
			if (myTC != null) xdh.executeDispatch(xdp, ".uno:Delete", "", 0, null);

			XText xdt = xvc.getText();
			XTextCursor xma = xdt.createTextCursorByRange(xvc.getStart());
			XPropertySet xmaps = UnoRuntime.queryInterface(XPropertySet.class, xma);

			Jexwmf jwa = new Jexwmf();
			File tempfile = File.createTempFile("jex", ".wmf");
			tempfile.deleteOnExit();
			tfile = tempfile.getAbsolutePath();
			jwa.tfile = tfile;

			// CharHeight is read before the placeholder changes the text.
			jwa.fsize0 = (Float)xmaps.getPropertyValue("CharHeight");
			jwa.printEq(eq, defaultContext);

			xdt.insertString(xma, "a", true); // Placeholder, removed below
			LineSpacing ls = (LineSpacing)xmaps.getPropertyValue("ParaLineSpacing");
			if (ls.Mode != LineSpacingMode.PROP) { // Use proportional spacing while inserting
				LineSpacing ls2 = new LineSpacing();
				ls2.Mode = LineSpacingMode.PROP;
				ls2.Height = ls.Height;
				xmaps.setPropertyValue("ParaLineSpacing", ls2);
			}

			xdh.executeDispatch(xdp, ".uno:InsertPara", "", 0, null);
			xdh.executeDispatch(xdp, ".uno:InsertPara", "", 0, null);

			PropertyValue[] args = new PropertyValue[2];
			cpv = args;
			setProp(0, "Count", 1);
			setProp(1, "Select", false);
			xdh.executeDispatch(xdp, ".uno:GoLeft", "", 0, args);

			PropertyValue[] args2 = new PropertyValue[4];
			cpv = args2;
			setProp(0, "FileName", "file://" + tfile);
			setProp(1, "FilterName", "<All formats>");
			setProp(2, "AsLink", false);
			setProp(3, "Style", "Graphics");
			xdh.executeDispatch(xdp, ".uno:InsertGraphic", "", 0, args2);

			// getProps waits until the new graphic is the selection; objectS then refers to it for
			// the anchor lookup below.
			XPropertySet xps2 = getProps();

			xdh.executeDispatch(xdp, ".uno:SetAnchorToChar", "", 0, null);
			xdh.executeDispatch(xdp, ".uno:Escape", "", 0, null); // No longer refers to graphic
			xps2.setPropertyValue("ContentProtected", new Boolean(true));
			// e.g. eq "{x+y}" gives the Title "jex149$tex={x+y}".
			xps2.setPropertyValue("Title", "jex149$tex=" + eq);

			// The new LinkDisplayName becomes jexname and the window title, so a later printEq
			// replaces this graphic.
			this.jexname = (String)xps2.getPropertyValue("LinkDisplayName");
			jex.setTitle(this.jexname);

			BoxMetrics bm = jwa.m;
			int raisex = (int)(.2f * jwa.adj); // Jexwmf's top padding
			// The graphic is offset from bottom alignment by a value computed from the rendered
			// box metrics, e.g. baseline -300, edgeN 20 and adj 100 give raisex 20 and raise
			// (int)(1.17 * 260 + 0.5) = 304.
			int raise = (int)(1.17f * (-bm.baseline - bm.edgeN - raisex) + 0.5f);
			xps2.setPropertyValue("VertOrient", new Integer(VertOrientation.BOTTOM));
			xps2.setPropertyValue("VertOrientPosition", new Integer(raise));

			// Selects the two characters before the new graphic's anchor to find the placeholder.
			XTextCursor xma2 = xdt.createTextCursorByRange(UnoRuntime.queryInterface(XTextContent.class, objectS).getAnchor());
			xma2.goLeft((short)2, true);
			String text = xma2.getString();

			// The cleanup depends on whether those two characters start with "a": if so, they are
			// deleted and one more character a step further on goes; if not, three characters are
			// deleted and the view cursor moves right once.
			if (!text.startsWith("a")) xma2.goLeft((short)1, true);
			xdt.insertString(xma2, "", true); // Remove a

			xma2.goRight((short)1, false);
			if (text.startsWith("a")) {
				xma2.goRight((short)1, true);
				xdt.insertString(xma2, "", true); // Remove newline if necessary
			} else {
				getCurrent();
				cpv = args;
				setProp(0, "Count", 1);
				setProp(1, "Select", false);
				xdh.executeDispatch(xdp, ".uno:GoRight", "", 0, args);
			}

			// Only a spacing that was changed above is put back.
			if (ls.Mode != LineSpacingMode.PROP) {
				xmaps.setPropertyValue("ParaLineSpacing", ls); // Restore old line spacing
			}

		} catch (Exception e) {
			System.err.println("insertEq exception: " + e);
			e.printStackTrace();
		}
	}

// Jexoo-specific calls

	@Override
	public void showChar(String schar, String sha, String style, int fsize, float adj, float hf, float vf, int base, double angle, BoxMetrics bm, int mfs) {}

	public void setName(String name) {
		jexname = name;
	}

	/**
	 * The name is "Jex$$" followed by the current time in milliseconds, so it is unique only to
	 * the millisecond; it serves as both marker text and search string.
	 */
	public String getName() {
		 GregorianCalendar c = new GregorianCalendar();
		 return "Jex$$" + c.getTimeInMillis();
	}

	/**
	 * Reads a graphic's TeX and returns {tex, LinkDisplayName}, with "" for whatever could not be
	 * found or read. A Title that starts with "jex149" keeps the part after the first "="; other
	 * titles are read as hand-written TeX. A shape without a readable Title, or with no usable
	 * text, is read through Jexmt.getMTData from the saved document.
	 */
	private String[] getTex(XShape graphXShape) { // Get description info
		String tex = "";
		String idname = "";
		String[] ret = new String[2];

		try {
			XPropertySet xp = UnoRuntime.queryInterface(XPropertySet.class, graphXShape);
			boolean mt = false;
			try {
				tex = (String)xp.getPropertyValue("Title");
			} catch (Exception e) {
				System.out.println("No alternative text, assuming mathtype equation.");
				mt = true;
			}

			idname = (String)xp.getPropertyValue("LinkDisplayName");
			System.out.println("processing: " + tex);
			System.out.println("LinkDisplayName: " + idname);

			if (!mt) {
				int from = tex.indexOf("="); // eg jex149$tex=x+y or x+y
				// e.g. "jex149$tex={x+y}" gives "{x+y}".
				if (from > 0 && tex.startsWith("jex149")) tex = tex.substring(from + 1);

				else { // Maybe written by hand in OO? let's hope..
					String tex2 = tex.trim();
					tex = "";

					// Dollar-delimited text loses up to two leading and two trailing dollars and
					// anything from a "%" on, e.g. "$$x+y$$ % note" gives "{x+y}".
					if (tex2.startsWith("$")) {
						tex2 = tex2.substring(1);

						if (tex2.startsWith("$")) tex2 = tex2.substring(1);
						from = tex2.indexOf("%"); // latex2html comments
						if (from > 0) tex2 = tex2.substring(0, from);
						tex2 = tex2.trim();
						if (tex2.endsWith("$")) tex2 = tex2.substring(0, tex2.length() - 1);
						if (tex2.endsWith("$")) tex2 = tex2.substring(0, tex2.length() - 1);
						tex = "{" + tex2 + "}";

					} else if (tex2.startsWith("\\begin{")) {
						// In \begin{env} text, displaymath, math and equation lose their wrapper,
						// e.g. "\begin{equation}a=b\end{equation}" gives "{a=b}". eqnarray, align
						// and multline keep it, giving the "{\begin{align}" form that makeSafe
						// recognises. Any other environment, or a missing \end, leaves tex ""
						// without trying getMTData.
						int chs = tex2.indexOf("{");
						int ch1 = tex2.indexOf("}");
						if (chs >= 0 && ch1 >= 0) {
							String env = tex2.substring(chs + 1, ch1);
							boolean math = false;
							if (env.startsWith("displaymath") || env.startsWith("math") || env.startsWith("equation")) math = true;
							if (math || env.startsWith("eqnarray") || env.startsWith("align") || env.startsWith("multline")) {
								if (math) tex2 = tex2.substring(ch1 + 1);
								String str = "\\end{" + env + "}";
								ch1 = tex2.indexOf(str);
								if (ch1 >= 0) {
									if (math) tex2 = tex2.substring(0, ch1);
									else tex2 = tex2.substring(0, ch1 + str.length());
									tex2 = tex2.trim();
									tex = "{" + tex2 + "}";
								}
							}
						}
					} else if (!idname.trim().equals("") && !tex2.trim().equals("")) tex = "{" + tex2.trim() + "}";
					else mt = true; // Try mathtype!
				}
			}

			// Looks the equation up by LinkDisplayName in the document's stored file; a null
			// RowBox gives "".
			if (mt) {
				System.out.println("mathtype");
				RowBox rb = Jexmt.getMTData(new File(new URI(UnoRuntime.queryInterface(XStorable.class, xcc).getLocation())).getPath(), idname);
				if (rb == null) {
					tex = "";
					System.out.println("Cannot get mathtype data. If this is a mathtype equation is the document saved as .odt?");
				} else tex = rb.toTex();
				System.out.println(tex);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		ret[0] = tex;
		ret[1] = idname;
		return ret;
	}

	/**
	 * At server start, loads the office selection into the editor: with Jex.texMaths the macro's
	 * mode 2 reply is tried first, else the selected shape goes through getTex.
	 */
	public void grabIn(Jex jex, Jexoo jexoo) {
		try {
			getCurrent();
			XShape graphXShape = UnoRuntime.queryInterface(XShape.class, objectS);
			mathType = false; // insEq(2) only reads the selection
			String doc = Jex.texMaths ? insEq(2, 0, "", "") : "";
			// mathType is true again before any later insEq.
			mathType = true;
			if (!doc.equals("")) { // a TexMaths equation, read as grabEq reads it
				// The reply is "size§style§equation", e.g. "12§rm§x^2" gives size 12, style "rm"
				// and the equation "{x^2}"; the limit of 3 keeps any further § inside the
				// equation.
				String[] s2 = doc.split("\u00a7", 3);
				jex.jexPane.setEqn("{" + s2[2] + "}");
				Jex.oSize = Integer.parseInt(s2[0]);
				Jex.oStyle = s2[1];
			} else if (graphXShape != null) {
				String[] texpair = getTex(graphXShape);
				String tex = texpair[0];
				String idname = texpair[1];

				jex.jexPane.setEqn(tex);
				jexoo.setName(idname);
				jex.setTitle(idname);
			}

		} catch (Exception e) {
			System.err.println("grabIn: " + e);
			e.printStackTrace();
		}
	}

	// Calls the TexMaths Basic macro insEq
	private String insEq(int mode, int fsize, String style, String eq) {
		// mathType means the last grabEq did not find a TexMaths equation, so any selected object
		// is deleted before insertion.
		if (mathType) {
			getCurrent();
			XTextContent myTC = UnoRuntime.queryInterface(XTextContent.class, objectS);
			if (myTC != null) xdh.executeDispatch(xdp, ".uno:Delete", "", 0, null);
		}

		// Script URL of a Basic macro in the application-wide library.
		String scriptName = "TexMaths.TexMathsEquations.insEq";
		// xcc is read again here without getCurrent, so mode 2 works when the deletion step above
		// is skipped.
		xcc = xd.getCurrentComponent();
		XScriptProviderSupplier xsps = UnoRuntime.queryInterface(XScriptProviderSupplier.class, xcc);
		XScriptProvider xsp = xsps.getScriptProvider();

		// Out-parameter arrays required by invoke; only the return value is used.
		short[][] outIndex = new short[1][1];
		Object[][] outParams = new Object[1][1];
		Object[] params = new Object[4];
		// Mode 2 is how grabIn and grabEq read the selection, and mode 3 is how printEq inserts an
		// equation with size and style.
		params[0] = mode;
		params[1] = fsize;
		params[2] = style;
		params[3] = eq;

		String command = "";

		try {
			command = (String)xsp.getScript("vnd.sun.star.script:" + scriptName + "?language=Basic&location=application").invoke(params, outIndex, outParams);
		} catch (Exception e) {
			System.err.println("insEq: " + e);
			e.printStackTrace();
		}
		// command stays "" when the call fails.
		System.out.println("insEq found: " + command);
		return command;
	}

	boolean mathType = true; // Selection holds MathType data

	@Override
	public void grabEq() {
		if (Jex.texMaths) {
			getCurrent();
			XShape graphXShape = UnoRuntime.queryInterface(XShape.class, objectS);
			XPropertySet xp = UnoRuntime.queryInterface(XPropertySet.class, graphXShape);
			String eq = "{}";
			String idname;

			// With no shape selected xp is null and this also ends in the catch, giving "".
			try {
				idname = (String)xp.getPropertyValue("LinkDisplayName");
			} catch (Exception e) {
				idname = "";
			}

			String location = UnoRuntime.queryInterface(XStorable.class, xcc).getLocation();
			// mathType also tells insEq whether to delete the selection first; it becomes false
			// when the location cannot be turned into a file, e.g. for an unsaved document with an
			// empty location.
			mathType = true;
			try {
				location = new File(new URI(location)).getPath();
			} catch (Exception e) {
				mathType = false;
			}
			Jex jexb = null;
			RowBox rb = null;

			if (mathType) {
				rb = Jexmt.getMTData(location, idname);
				if (rb == null) mathType = false;
			}

			if (mathType) {
				eq = rb.toTex();
				System.out.println(eq);
				jexb = Jex.newJex(eq);
			
			} else {
				String doc = insEq(2, 0, "", "");

				// When the macro returns nothing, the new editor starts from "{}" and Jex.oSize
				// and Jex.oStyle are left unchanged.
				idname = "LibreOffice Equation";
				String[] s2 = new String[3];
				if (!doc.equals("")) { // size, style and equation
					s2 = doc.split("\u00a7", 3);
					eq = "{" + s2[2] + "}";
				}
				jexb = Jex.newJex(eq);
				
				if (!doc.equals("")) {
					Jex.oSize = Integer.parseInt(s2[0]);
					Jex.oStyle = s2[1];
				}
			}

			Jexoo jexoo = new Jexoo(jexb);
			jexoo.setName(idname);
			jexoo.setJex(jexb);
			jexb.setTitle(idname);

		} else{
			try {
				getCurrent();

				XShape graphXShape = UnoRuntime.queryInterface(XShape.class, objectS);
				if (graphXShape == null) {
					Jex jexb = Jex.newJex("{}");
					new Jexoo(jexb).setJex(jexb);
				} else {
					String[] texpair = getTex(graphXShape);
					String tex = texpair[0];
					String idname = texpair[1];

					Jex jexb = Jex.newJex(tex);
					Jexoo jexoo = new Jexoo(jexb);
					jexoo.setName(idname);
					jexoo.setJex(jexb);
					jexb.setTitle(idname);
				}
			} catch (Exception e) {
				System.err.println("grabEq: " + e);
				e.printStackTrace();
			}
		}
	}
}
