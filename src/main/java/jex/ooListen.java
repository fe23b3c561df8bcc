/*
 * Registers a terminate listener on Jexoo.xd that exits the program once the office terminates;
 * with xd null nothing is registered.
 */
package jex;

import com.sun.star.frame.XTerminateListener;
import com.sun.star.lang.EventObject;

/**
 * Ends the program when the connected office terminates.
 */
public class ooListen extends Thread {
	public void run() {
		if (Jexoo.xd == null) return;
		Jexoo.xd.addTerminateListener(new XTerminateListener() {
			public void queryTermination(EventObject e) {}

			public void notifyTermination(EventObject e) {
				System.out.println("office terminated");
				System.exit(0);
			}

			public void disposing(EventObject e) {}
		});
	}
}
