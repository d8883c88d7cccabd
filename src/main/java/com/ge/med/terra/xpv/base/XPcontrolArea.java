/*
 * Builds the bar of application controls as a Swing panel that listens to its XPscreen. Buttons
 * are created when the bar is built, some by class name through reflection, and are stored by name
 * so setSelectedItem can press them. Property changes from the screen turn Cine and Invert on or
 * off by modality and keep Invert's state in step with the selected port. Invert and Help act
 * directly on the screen and its selected port, while Cine goes through the screen's "Cine"
 * property.
 */
package com.ge.med.terra.xpv.base;

import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.render.XpImagePixelAttributes;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The controls of an application, above its screen. The selector names the
 * application and holds its items: the data selector and help buttons, and
 * the controls that follow the selected port's modality, Cine for XA and RF
 * images ("OECLoad"), Invert for PT images ("PETLoad" ending "off", or
 * "Fusion.PT").
 */
public class XPcontrolArea {
	private Selector selector;

	public XPcontrolArea(XPscreen screen) {
		selector = new Selector(screen);
	}

	public Selector getSelector() {
		return selector;
	}

	public static class Selector extends JPanel implements PropertyChangeListener {
		private JLabel application = new JLabel();
		private HashMap<String, AbstractButton> items = new HashMap<String, AbstractButton>();
		private JToggleButton cine;
		private JToggleButton invert;
		private XPscreen screen;

		/**
		 * Cine and Invert start disabled; only later "OECLoad", "PETLoad" or "Fusion." events from
		 * the screen enable them.
		 */
		Selector(final XPscreen screen) {
			super(new FlowLayout(FlowLayout.LEFT));
			this.screen = screen;
			ResourceBundle bundle = CvUtils.getResourceBundle();
			add(application);
			addItem("com.ge.med.cse.apps.cdviewer.DataSelectorButton", null);
			JButton help = new JButton(bundle.getString("SELECTOR_HELP"));
			help.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A missing property is not TRUE, so the first press sets it to TRUE and each
					// later press flips it.
					screen.putClientProperty("HelpPage", Boolean.valueOf(!Boolean.TRUE.equals(screen.getClientProperty("HelpPage"))));
				}
			});
			addItem("Help", help);
			cine = new JToggleButton(bundle.getString("SELECTOR_CINE"));
			cine.setEnabled(false);
			cine.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The button's own state is set again in propertyChange, when the screen
					// reports "Cine".
					screen.setCine(cine.isSelected());
				}
			});
			addItem("Cine", cine);
			invert = new JToggleButton(bundle.getString("SELECTOR_INVERT"));
			invert.setEnabled(false);
			invert.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					XpSingularPort p = selectedPort();
					if (p != null) {
						XpImagePixelAttributes a = p.getImageRenderAttributes().getImagePixelAttributes();
						a.setVideoInverted(!a.isVideoInverted());
						// The button is set from the port's new state rather than from its own
						// click, so both always agree.
						invert.setSelected(a.isVideoInverted());
						p.repaint();
					}
				}
			});
			addItem("Invert", invert);
			screen.addPropertyChangeListener(this);
		}

		private XpSingularPort selectedPort() {
			JComponent port = screen.getSelectedPort();
			// Only a composite port can supply a singular port; for any other selection, or none,
			// this gives null and Invert does nothing.
			return port instanceof XpCompositePort ? ((XpCompositePort)port).getSelectedPort() : null;
		}

		private void addItem(String name, AbstractButton item) {
			try {
				if (item == null)
					item = (AbstractButton)Class.forName(name).getConstructor(XPscreen.class).newInstance(screen);
			} catch (Exception ex) {
				return;
			}
			item.setName(name);
			items.put(name, item);
			add(item);
		}

		public void setSelectedApplication(String name) {
			application.setText(name);
		}

		/** Selects the named item, as a press on it would. */
		public void setSelectedItem(String name) {
			AbstractButton item = items.get(name);
			// A plain JButton never reports itself selected, so Help is clicked on every call,
			// while a toggle that is already on is left alone.
			if (item != null && !item.isSelected())
				item.doClick();
		}

		public void propertyChange(PropertyChangeEvent e) {
			String name = e.getPropertyName();
			if (name.equals("Cine")) {
				cine.setSelected(screen.getCine());
			} else if (name.equals("PETLoad")) {
				// Only the value "off" enables Invert; any other "PETLoad" value disables it, and
				// Cine is always disabled for PET.
				invert.setEnabled("off".equals(e.getNewValue()));
				cine.setEnabled(false);
			} else if (name.startsWith("Fusion.") && "on".equals(e.getNewValue())) {
				invert.setEnabled(name.equals("Fusion.PT"));
				cine.setEnabled(false);
			} else if (name.equals("OECLoad")) {
				// Any "OECLoad" value enables Cine, whatever its new value.
				cine.setEnabled(true);
			} else if (name.equals("ComponentSelection")) {
				// Removing before adding leaves exactly one registration on the newly selected
				// port, even when the same port is selected again.
				screen.getSelectedPort().removePropertyChangeListener("SelectedPort", this);
				screen.getSelectedPort().addPropertyChangeListener("SelectedPort", this);
			}
			// Every event, including the port's own "SelectedPort", ends here, so the Invert
			// button's state follows whichever singular port is now selected.
			XpSingularPort p = selectedPort();
			invert.setSelected(p != null && p.getImageRenderAttributes().getImagePixelAttributes().isVideoInverted());
		}
	}
}
