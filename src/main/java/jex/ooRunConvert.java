/*
 * Shows a window with a status label and a Cancel button, then runs one of Jexoo's update or
 * convert jobs on this thread. Cancel only sets isCancelled and changes the label.
 */
package jex;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Progress window with Cancel for the long office jobs; run calls the Jexoo method named by method.
 */
public class ooRunConvert extends Thread {
	JFrame jw;
	JLabel msg;
	CancelListener cl = new CancelListener();
	String method;
	Jexoo jexoo;

	public class CancelListener implements ActionListener {
		public boolean isCancelled = false;

		public void actionPerformed(ActionEvent e) {
			isCancelled = true;
			msg.setText("Cancelling...");
		}
	}

	public ooRunConvert(String title, String method) {
		this.method = method;
		jw = new JFrame(title);
		// The blank text gives the packed window its width, since pack sizes the label to it.
		msg = new JLabel("                                                            ");
		JButton b = new JButton("Cancel");
		b.addActionListener(cl);
		jw.getContentPane().add(msg, BorderLayout.CENTER);
		jw.getContentPane().add(b, BorderLayout.SOUTH);
		jw.pack();
		jw.setLocationRelativeTo(null);
	}

	public void setJexoo(Jexoo j) {
		jexoo = j;
	}

	public void run() {
		jw.setVisible(true);
		System.out.println("ooRunConvert: " + method);
		// setJexoo must be called before start; an unknown method name shows the window but runs
		// nothing.
		if (method.equals("updateEquations")) jexoo.updateEquations0();
		else if (method.equals("convertToTex")) jexoo.convertToTex0();
		else if (method.equals("convertFromTex")) jexoo.convertFromTex0();
	}
}
