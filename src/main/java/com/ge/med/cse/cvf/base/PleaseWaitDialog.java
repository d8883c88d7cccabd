package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.util.CvUtils;

import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Tells the user to wait while images load; it doesn't block the caller.
 */
public class PleaseWaitDialog extends JDialog {
	public PleaseWaitDialog(Frame parent) {
		super(parent, false);
		setUndecorated(true);
		JLabel label = new JLabel(CvUtils.getResourceBundle().getString("PLEASE_WAIT"));
		label.setBorder(BorderFactory.createEmptyBorder(16, 24, 16, 24));
		getContentPane().add(label);
		pack();
		setLocationRelativeTo(parent);
	}
}
