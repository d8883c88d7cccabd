/*
 * A hidden component whose Swing timer checks once a second whether a DICOMDIR file is still in
 * the working folder. The first time it is missing, the timer stops, a warning dialog shows, and
 * the enclosing window is sent a closing event.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.util.CvUtils;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Watches the DICOMDIR of the media the viewer runs from; once it is gone,
 * tells the user and closes the viewer.
 */
public class MediaRemovalDetector extends JComponent implements ActionListener {
	private File dicomdir = new File(System.getProperty("user.dir"), "DICOMDIR");
	/**
	 * A Swing timer, so each check runs on the event thread.
	 */
	private Timer timer = new Timer(1000, this);

	public MediaRemovalDetector() {
		timer.start();
	}

	public void actionPerformed(ActionEvent e) {
		if (dicomdir.exists())
			return;
		// Stopped before the modal dialog, or ticks while it is open would stack further dialogs.
		timer.stop();
		Window w = SwingUtilities.getWindowAncestor(this);
		ResourceBundle bundle = CvUtils.getResourceBundle();
		JOptionPane.showMessageDialog(w, bundle.getString("MEDIA_REMOVED"), bundle.getString("MEDIA_VIEWER_TITLE"),
			JOptionPane.WARNING_MESSAGE);
		// With no enclosing window the dialog still shows, but nothing is closed.
		if (w != null)
			w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
	}
}
