package jex;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Shows each line of a process's error output in the progress window.
 */
public class estErrorStream extends Thread {
	Process p;
	ooRunConvert orc;

	public estErrorStream(Process p, ooRunConvert orc) {
		this.p = p;
		this.orc = orc;
	}

	public void run() {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			String line;
			// Runs until the process closes its error stream; each line replaces the label text.
			while ((line = br.readLine()) != null) {
				System.out.println(line);
				orc.msg.setText(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
