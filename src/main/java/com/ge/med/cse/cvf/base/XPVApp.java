/*
 * Builds a screen and its control area, then maps ten keys to named actions on that screen. init
 * must run first, because it creates the screen that the other methods use. Each key press calls
 * perform with its action name. perform toggles cine or a client property, resets the selected
 * port's rendering, or moves the selected viewport's first image.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpMultiImageViewport;
import com.ge.med.terra.xpv.base.XPcontrolArea;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * An application of the framework: its control area and its screen, and
 * the keyboard actions on the selected port.
 */
public class XPVApp {
	/**
	 * Each row pairs a KeyStroke name with the action name that perform tests for.
	 */
	private static final String[][] KEYS = { { "PAGE_UP", "previousPage" }, { "PAGE_DOWN", "nextPage" },
		{ "UP", "previousImage" }, { "DOWN", "nextImage" }, { "HOME", "firstImage" }, { "END", "lastImage" },
		{ "C", "cine" }, { "R", "reset" }, { "D", "dataSelector" }, { "F1", "help" } };
	private XPcontrolArea controlArea;
	private XPscreen screen;

	public void init() {
		screen = new XPscreen();
		controlArea = new XPcontrolArea(screen);
	}

	public XPcontrolArea getControlArea() {
		return controlArea;
	}

	public XPscreen getScreen() {
		return screen;
	}

	/** Binds the keys to their actions, for a focus anywhere in the screen's window. */
	public void configureKeyBoardAction() {
		// WHEN_IN_FOCUSED_WINDOW makes the keys work while any component in the window has focus,
		// not only the screen.
		InputMap im = screen.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap am = screen.getActionMap();
		for (int i = 0; i < KEYS.length; i++) {
			// Copied into a final local so that the anonymous action can capture it.
			final String name = KEYS[i][1];
			im.put(KeyStroke.getKeyStroke(KEYS[i][0]), name);
			am.put(name, new AbstractAction(name) {
				public void actionPerformed(ActionEvent e) {
					perform(name);
				}
			});
		}
	}

	void perform(String name) {
		JComponent port = screen.getSelectedPort();
		if (name.equals("cine")) {
			screen.setCine(!screen.getCine());
		} else if (name.equals("dataSelector") || name.equals("help")) {
			String key = name.equals("help") ? "HelpPage" : "DataSelector";
			// A missing property counts as false, so the first press sets it to TRUE and the next
			// one to FALSE.
			screen.putClientProperty(key, Boolean.valueOf(!Boolean.TRUE.equals(screen.getClientProperty(key))));
		} else if (name.equals("reset") && port instanceof XpCompositePort) {
			for (int i = 0; i < ((XpCompositePort)port).getPorts().length; i++)
				((XpCompositePort)port).getPorts()[i].resetImageRenderAttributes();
		} else if (port instanceof XpMultiImageViewport) {
			XpMultiImageViewport vp = (XpMultiImageViewport)port;
			// A page is as many images as the viewport has ports: with 4 ports and first image 8,
			// previousPage asks for 4 and nextPage for 12.
			int page = vp.getPorts().length;
			int[] to = { vp.getFirstImage() - page, vp.getFirstImage() + page, vp.getFirstImage() - 1,
				vp.getFirstImage() + 1, 0, vp.getImageCount() };
			// names[i] selects to[i], so both arrays must stay in the same order.
			String[] names = { "previousPage", "nextPage", "previousImage", "nextImage", "firstImage", "lastImage" };
			for (int i = 0; i < names.length; i++)
				if (names[i].equals(name))
					vp.setFirstImage(to[i]);
		}
	}
}
