/*
 * Lays a darkened panel with the licence text and Accept and Decline buttons over its parent.
 * addNotify sizes it to the parent and starts follower, which keeps it covering the parent through
 * resizes. Accept removes the listener and the panel; Decline sends the window a closing event.
 * Empty mouse listeners and the key-binding override keep input from reaching what lies beneath.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.util.CvUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The licence agreement, laid over the whole viewer: the viewer takes no
 * mouse or key input until the user accepts it; declining closes the viewer.
 */
public class License extends JPanel {
	/**
	 * Matches the parent's bounds on every resize; added in addNotify and removed on accept.
	 */
	private ComponentAdapter follower = new ComponentAdapter() {
		public void componentResized(ComponentEvent e) {
			setBounds(0, 0, getParent().getWidth(), getParent().getHeight());
		}
	};

	public License() {
		super(new GridBagLayout());
		// Not opaque, so the translucent fill in paintComponent shows the viewer dimmed
		// underneath.
		setOpaque(false);
		// Tab traversal stays among this panel's components.
		setFocusCycleRoot(true);
		ResourceBundle bundle = CvUtils.getResourceBundle();
		JPanel box = new JPanel(new BorderLayout(8, 8));
		box.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(bundle.getString("LICENSE_TITLE")),
			BorderFactory.createEmptyBorder(8, 8, 8, 8)));
		JTextArea text = new JTextArea(bundle.getString("LICENSE_TEXT"), 8, 40);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setEditable(false);
		box.add(new JScrollPane(text));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		final JButton accept = new JButton(bundle.getString("LICENSE_ACCEPT"));
		accept.setName("LicenseAccept");
		JButton decline = new JButton(bundle.getString("LICENSE_DECLINE"));
		decline.setName("LicenseDecline");
		buttons.add(accept);
		buttons.add(decline);
		box.add(buttons, BorderLayout.SOUTH);
		add(box);
		accept.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Container parent = getParent();
				// The listener goes first; after removal getParent() is null and a later resize
				// would fail in follower.
				parent.removeComponentListener(follower);
				parent.remove(License.this);
				// The area the panel covered must be redrawn without it.
				parent.repaint();
			}
		});
		decline.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Window w = SwingUtilities.getWindowAncestor(License.this);
				// The window handles this closing event as it would the user closing it.
				w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
			}
		});
		// A component with mouse listeners receives mouse events itself, so these empty listeners
		// stop clicks, moves and wheel turns from reaching the components beneath.
		MouseAdapter block = new MouseAdapter() {};
		addMouseListener(block);
		addMouseMotionListener(block);
		addMouseWheelListener(block);
		addAncestorListener(new javax.swing.event.AncestorListener() {
			public void ancestorAdded(javax.swing.event.AncestorEvent e) {
				// Focus moves to Accept as soon as the panel is shown, so key input starts inside
				// it.
				accept.requestFocusInWindow();
			}
			public void ancestorRemoved(javax.swing.event.AncestorEvent e) {}
			public void ancestorMoved(javax.swing.event.AncestorEvent e) {}
		});
	}

	public void addNotify() {
		super.addNotify();
		// Registering here ties following to the moment the panel joins a parent; the bounds are
		// set at once so it covers the parent before any resize.
		getParent().addComponentListener(follower);
		setBounds(0, 0, getParent().getWidth(), getParent().getHeight());
	}

	/** The focus stays in here; no key goes on to the viewer's bindings. */
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
		// Own bindings run first through super; answering true for ancestor bindings ends the
		// search at this panel, so outer components never see the key.
		return super.processKeyBinding(ks, e, condition, pressed) || condition == WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
	}

	protected void paintComponent(Graphics g) {
		// Alpha 160 of 255 darkens the viewer without hiding it; no super call, as the panel is
		// not opaque.
		g.setColor(new Color(0, 0, 0, 160));
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
