/*
 * Shows the help text from the resource bundle in a titled panel with a Close button that only
 * hides it. The panel sizes itself to its preferred size, so it can be placed without a layout
 * manager.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.util.CvUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Lists the mouse and keyboard controls of the viewer.
 */
public class MediaViewerHelpPage extends JPanel {
	public MediaViewerHelpPage() {
		super(new BorderLayout());
		ResourceBundle bundle = CvUtils.getResourceBundle();
		setBorder(BorderFactory.createTitledBorder(bundle.getString("HELP_TITLE")));
		JTextArea text = new JTextArea(bundle.getString("HELP_TEXT"));
		text.setEditable(false);
		text.setName("HelpText");
		add(text);
		JButton close = new JButton(bundle.getString("HELP_CLOSE"));
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hides rather than removes the panel; setVisible(true) shows it again.
				setVisible(false);
			}
		});
		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		south.add(close);
		add(south, BorderLayout.SOUTH);
		// Set last, once every child is added, so the preferred size takes them all in.
		setSize(getPreferredSize());
	}
}
