package jex;

import com.sun.star.frame.XFrame;
import com.sun.star.frame.XFrames;
import com.sun.star.frame.XFramesSupplier;
import com.sun.star.container.XEnumeration;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XModifiable;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: installs the TexMaths stand-in, runs the office on port 8100 as the README says
 * and connects Jexoo to it.
 */
class OfficeRunner {
	static Process p;
	/**
	 * Set once the extension is built and added, so later starts in the same JVM skip that step.
	 */
	static boolean installed = false;

	static void sh(String... cmd) throws Exception {
		// The output is discarded and only the exit code is checked; any non-zero code throws with
		// the command line.
		int rc = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		if (rc != 0) throw new Exception(String.join(" ", cmd) + " failed: " + rc);
	}

	/**
	 * docPath null opens a new Writer document. Returns once Jexoo.xd has a current component.
	 */
	static void start(boolean headless, String docPath) throws Exception {
		if (!installed) {
			sh("bash", "stubs/texmaths/build.sh", "/tmp/texmaths-stub.oxt");
			sh("unopkg", "add", "--shared", "-f", "/tmp/texmaths-stub.oxt");
			installed = true;
		}
		// A fresh temporary profile on each start, so no settings or recovery state carry over
		// from an earlier run.
		File prof = Files.createTempDirectory("jexprof").toFile();
		List cmd = new ArrayList(List.of("soffice", "--norestore", "-env:UserInstallation=file://" + prof.getAbsolutePath(),
			"--accept=socket,host=localhost,port=8100;urp;StarOffice.ServiceManager", docPath == null ? "private:factory/swriter" : docPath));
		// Index 1 puts the flag right after the program name.
		if (headless) cmd.add(1, "--headless");
		p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(prof, "soffice.log")).start();

		Jexoo.xd = null;
		// 90000 ms at one poll per 500 ms gives about 180 tries.
		long end = System.currentTimeMillis() + 90000;
		while (true) {
			if (System.currentTimeMillis() > end) throw new Exception("office did not start");
			Thread.sleep(500);
			try {
				// Connect only once port 8100 accepts; until then, just keep polling.
				new Socket("localhost", 8100).close();
			} catch (Exception e) {
				continue;
			}
			if (Jexoo.xd == null) Jexoo.connect();
			// The connection may fail while the office is still starting, so it is retried on the
			// next poll.
			if (Jexoo.xd == null) continue;
			if (Jexoo.xd.getCurrentComponent() != null) break;
			// A headless office activates no frame, so its document is not current until this
			XFrames fs = UnoRuntime.queryInterface(XFramesSupplier.class, Jexoo.xd).getFrames();
			if (fs.getCount() > 0) UnoRuntime.queryInterface(XFrame.class, fs.getByIndex(0)).activate();
		}
		System.out.println("office up: " + Jexoo.xd.getCurrentComponent());
	}

	static void stop() throws Exception {
		try {
			// Unmodified documents close without a save dialog, which would block terminate
			XEnumeration e = Jexoo.xd.getComponents().createEnumeration();
			while (e.hasMoreElements()) {
				XModifiable m = UnoRuntime.queryInterface(XModifiable.class, e.nextElement());
				if (m != null) m.setModified(false);
			}
			Jexoo.xd.terminate();
		} catch (Exception e) {
			System.out.println("terminate: " + e);
		}
		// Cleared so the next start connects afresh.
		Jexoo.xd = null;
		// If the office has not exited within 30 seconds, its child processes are killed first,
		// then the process itself.
		if (!p.waitFor(30, TimeUnit.SECONDS)) {
			p.descendants().forEach(ProcessHandle::destroy);
			p.destroy();
		}
	}
}
