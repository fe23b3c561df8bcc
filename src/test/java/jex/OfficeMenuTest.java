/*
 * Runs Office and File menu actions against a running office. Jexoo's static locations point at a
 * temporary folder that holds a one-font euclid.zip, and each test compares the resulting command,
 * config file or copied font bytes with what setup prepared. exit carries the highest Order
 * because it stops the office, and down stops the office only if Jexoo.xd is still set.
 */
package jex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Show office command, Install into office, Install fonts and Exit from the Office and File
 * menus with the office running; Exit in child programs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class OfficeMenuTest {
	static Jex j;
	static File dir;
	static String cmd;
	/**
	 * The bytes of the fake font; the install tests compare copied files with these.
	 */
	static final byte[] FONT = "font".getBytes();

	@BeforeAll
	static void up() throws Exception {
		OfficeRunner.start(true, null);
		j = Jex.initJ(new String[] {"--noserver"});
		Jexoo o = new Jexoo(j);
		o.setJex(j);
		// as Jexoo.main sets them for <dir>/jex.jar
		dir = Files.createTempDirectory("jexdir").toFile();
		// jexexec joins the jar path and the conf path with a space, so cmd below holds the full
		// launch line.
		Jexoo.jexexec = dir + "/jex.jar " + dir + "/conf.jex";
		Jexoo.euclid = dir + "/euclid.zip";
		Jexoo.javaLoc = System.getProperty("java.home");
		Jexoo.userLoc = "";
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(Jexoo.euclid));
		z.putNextEntry(new ZipEntry("jextest.ttf"));
		z.write(FONT);
		z.close();
		// The expected command for both Show office command and Install into office.
		cmd = Jexoo.javaLoc + "/bin/java -jar " + Jexoo.jexexec + " --server";
	}

	@AfterAll
	static void down() throws Exception {
		j.gJexFrame.dispose();
		if (Jexoo.xd != null) OfficeRunner.stop();
	}

	@Test
	void showOffice() throws Exception {
		String[] shown = {null};
		// The action shows a modal dialog. This timer fires on the event thread while the dialog
		// waits, records the JOptionPane message and disposes the dialog so doAction can return.
		Timer t = new Timer(1000, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					shown[0] = (String)((JOptionPane)((JDialog)w).getContentPane().getComponent(0)).getMessage();
					w.dispose();
				}
		});
		t.start();
		j.jexPane.doAction("Show office command");
		t.stop();
		assertEquals(cmd, shown[0]);
		assertEquals(cmd, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	void installOffice() throws Exception {
		j.jexPane.doAction("Install into office");
		// userLoc starts empty and is set by the action; jexpath.txt there must hold cmd.
		assertTrue(Jexoo.userLoc.endsWith("/user/config"));
		assertEquals(cmd, Files.readString(new File(new URI(Jexoo.userLoc + "/jexpath.txt")).toPath()));
	}

	@Test
	void installFonts() throws Exception {
		j.jexPane.doAction("Install fonts");
		// The font is expected in the office's truetype folder, found relative to shareLoc.
		File f = new File(new URI(Jexoo.shareLoc + "/../fonts/truetype/jextest.ttf"));
		assertTrue(f.getCanonicalPath().endsWith("/share/fonts/truetype/jextest.ttf"));
		assertArrayEquals(FONT, Files.readAllBytes(f.toPath()));
		f.delete();
		Jexoo.javaLoc = dir.getPath(); // in place of the JDK's own folder
		j.jexPane.doAction("Install Java fonts");
		Jexoo.javaLoc = System.getProperty("java.home");
		assertArrayEquals(FONT, Files.readAllBytes(new File(dir, "lib/fonts/jextest.ttf").toPath()));
	}

	/** The program as a child process, once its window is open. */
	static Process child(String mode) throws Exception {
		File log = new File(dir, mode + ".log");
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "jex.Jexoo", "src/main/dist/conf.jex", mode)
			.redirectErrorStream(true).redirectOutput(log).start();
		while (p.isAlive() && !(log.exists() && Files.readString(log.toPath()).contains("new Jex"))) Thread.sleep(200);
		Thread.sleep(2000);
		return p;
	}

	/** Server mode: File > Exit by keys (F10, Left to File, Down to Exit, Enter) ends it through ooCheckExit; without server mode the office's end does through ooListen. */
	@Test
	@Order(Integer.MAX_VALUE) // ends the office
	void exit() throws Exception {
		Process p = child("--server");
		Robot r = new Robot();
		r.setAutoDelay(200);
		r.mouseMove(300, 250); // in its window, the newest one
		r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		for (int k : new int[] {KeyEvent.VK_F10, KeyEvent.VK_LEFT, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER}) {
			r.keyPress(k);
			r.keyRelease(k);
		}
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		// The log must show that the Exit action itself ran.
		assertTrue(Files.readString(new File(dir, "--server.log").toPath()).contains("doAction Exit"));

		p = child("--noserver");
		// Stopping the office must end the --noserver child.
		OfficeRunner.stop();
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
	}
}
