package jex;

/**
 * Server mode: ends the program once Jexoo.checkExit is set.
 */
public class ooCheckExit extends Thread {
	public void run() {
		// Polls every 200 ms.
		while (!Jexoo.checkExit) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {}
		}
		System.out.println("exit");
		System.exit(0);
	}
}
