/*
 * Builds an editor window: a JexPane with one DefaultContext, a menu bar built from the menus
 * table and a status line. Every menu pick and every window close goes through doAction, which
 * calls d.set() and then either edits the equation or hands off to an Office. Mouse presses move
 * the caret, and each paint lays out and draws the equation into d's image before copying it to
 * the screen.
 */
package jex;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class Jex {
	static Office officeclass;
	static boolean texMaths = true;
	static int oSize = 12; // TexMaths size and style of the equation
	static String oStyle = "display";
	static boolean init = false;
	static int count = 0; // windows opened, for their offset

	/**
	 * Each row is one menu: the first entry names it and the rest are items whose labels are the
	 * very strings doAction compares, so renaming an item needs the same change there.
	 */
	static String[][] menus = {
		{"Edit", "Undo", "Cut", "Copy", "Copy MathML", "Paste"},
		{"Office", "Insert into document", "Grab equation", "Update all equations", "Embed all graphics",
			"Export LaTeX", "Import LaTeX", "Show office command", "Install into office", "Install fonts",
			"Install Java fonts"},
		{"File", "Exit"}};

	JexPane jexPane;
	JFrame gJexFrame;
	JLabel status = new JLabel(" ");
	Office office;

	/**
	 * Initialises fonts, keys and settings once and opens the first window; a non-option argument
	 * is the conf file.
	 */
	static Jex initJ(String[] args) {
		// init makes the setup run once, so later windows skip argument parsing and loading; each
		// non-option argument replaces the conf file, so the last one wins.
		if (!init) {
			for (int i = 0; i < args.length; i++)
				if (!args[i].startsWith("--")) Jexconf.setFile(new File(args[i]));
			Jexfont.init();
			Jexkey.init();
			Jexconf.load();
			init = true;
		}
		return new Jex("{}");
	}

	static Jex newJex(String tex) {
		return new Jex(tex);
	}

	Jex(String tex) {
		System.out.println("new Jex " + tex);
		gJexFrame = new JFrame("Jex");
		jexPane = new JexPane();
		jexPane.setEqn(tex);
		JMenuBar mb = new JMenuBar();
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jexPane.doAction(e.getActionCommand());
			}
		};
		for (int i = 0; i < menus.length; i++) {
			JMenu m = new JMenu(menus[i][0]);
			for (int j = 1; j < menus[i].length; j++) {
				JMenuItem it = new JMenuItem(menus[i][j]);
				it.addActionListener(al);
				m.add(it);
			}
			mb.add(m);
		}
		gJexFrame.setJMenuBar(mb);
		gJexFrame.getContentPane().add(jexPane, BorderLayout.CENTER);
		gJexFrame.getContentPane().add(status, BorderLayout.SOUTH);
		// Closing is routed to the Exit action, so the program ends only when the office's
		// queryExit returns true.
		gJexFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		gJexFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				jexPane.doAction("Exit");
			}
		});
		gJexFrame.setSize(700, 300);
		// Windows cascade 30 pixels apart and wrap after ten, e.g. the eleventh (count 10) opens
		// at 50,50 again.
		gJexFrame.setLocation(50 + 30 * (count % 10), 50 + 30 * (count % 10));
		count++;
		gJexFrame.setVisible(true);
		jexPane.requestFocusInWindow();
	}

	void toClip(String s) {
		System.out.println("toClip " + s);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(s), null);
	}

	void setTitle(String s) {
		gJexFrame.setTitle(s);
	}

	void setMathDisplay(MathDisplay md) {
		jexPane.d.md = md;
	}

	void setOffice(Office o) {
		office = o;
	}

	public class JexPane extends JPanel {
		DefaultContext d;
		String tex; // TeX command being typed
		boolean greek;
		String mathStyle = "null"; // style of the next letter: "null" (default), "mathrm" or "math"

		JexPane() {
			d = new DefaultContext();
			setFocusable(true);
			setFocusTraversalKeysEnabled(false); // Tab etc. go to Jexkey
			addKeyListener(new Jexkey(this));
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					System.out.println("click " + e.getX() + "," + e.getY());
					d.set();
					d.findCaret(e.getX(), e.getY());
					requestFocusInWindow();
					repaint();
				}
			});
		}

		/**
		 * The image is rebuilt on every paint, since display lays the equation out again and may
		 * replace d.image with a larger one.
		 */
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			d.set();
			d.display();
			g.drawImage(d.image, 0, 0, null);
		}

		public void repaint() {
			super.repaint();
			if (d != null) setStatus(); // d is null while JPanel's constructor repaints
		}

		void setStatus() {
			String s = "";
			if (tex != null) s += "TeX: " + tex + "    ";
			if (greek) s += "Greek    ";
			// && binds tighter than ||, so this reads roman when the next letter is forced roman,
			// or when no style is forced and roman is the default.
			if (mathStyle.equals("mathrm") || mathStyle.equals("null") && d.mathrm) s += "roman";
			else s += "italic";
			status.setText(s);
		}

		/**
		 * Ctrl-F: the next letter takes the style that is not the default one.
		 */
		void toggleMathRm() {
			if (!d.mathrm) mathStyle = "mathrm";
			else mathStyle = "math";
			setStatus();
		}

		void setEqn(String tex) {
			d.set();
			d.setEqn(MathBox.getTex(tex));
			repaint();
		}

		void doAction(String a) {
			System.out.println("doAction " + a);
			d.set();
			Office o = office;
			// Office actions use this window's office when set, else the static officeclass.
			if (o == null) o = officeclass;
			try {
				if (a.equals("Undo")) d.undo();
				else if (a.equals("Cut") || a.equals("Copy")) toClip(d.copySel(a.equals("Cut")));
				else if (a.equals("Copy MathML")) toClip(Jexmml.write(d.getEqn()));
				else if (a.equals("Paste")) {
					String s = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
					// Clipboard text whose trimmed form starts with '<' is read as MathML,
					// anything else as TeX; both go through insertBox, which replaces the
					// selection.
					if (s.trim().startsWith("<")) d.insertBox(Jexmml.read(s));
					else d.insertBox(MathBox.getTex(s));
				}
				else if (a.equals("SaveExit") || a.equals("Insert into document")) {
					d.md.printEq(d.getEqn().toTex(), d);
					// SaveExit writes the equation out first and then runs Exit through doAction,
					// so queryExit still decides before the program ends.
					if (a.equals("SaveExit")) doAction("Exit");
				}
				else if (a.equals("Grab equation")) o.grabEq();
				else if (a.equals("Update all equations")) o.updateEquations(d, false);
				else if (a.equals("Embed all graphics")) o.updateEquations(d, true);
				else if (a.equals("Export LaTeX")) o.convertToTex();
				else if (a.equals("Import LaTeX")) o.convertFromTex();
				else if (a.equals("Show office command")) o.showOffice();
				else if (a.equals("Install into office")) o.installOffice();
				else if (a.equals("Install fonts")) o.installFonts();
				else if (a.equals("Install Java fonts")) o.installJavaFonts();
				else if (a.equals("Exit")) {
					if (o.queryExit()) System.exit(0);
				}
			} catch (Exception e) {
				System.err.println("doAction " + a + ": " + e);
				e.printStackTrace();
			}
			repaint();
		}
	}
}
