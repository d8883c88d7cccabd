/*
 * Keeps a toggle button and the screen's "DataSelector" client property in step both ways:
 * toggling writes the property, and a change made elsewhere sets the button.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JToggleButton;

/**
 * The selector item that shows and hides the data selector, through the
 * screen's "DataSelector" property.
 */
public class DataSelectorButton extends JToggleButton {
	public DataSelectorButton(final XPscreen screen) {
		super(CvUtils.getResourceBundle().getString("SELECTOR_DATA"));
		addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Setting the value the property already holds fires no change, so the echo from
				// setSelected ends here.
				screen.putClientProperty("DataSelector", Boolean.valueOf(isSelected()));
			}
		});
		screen.addPropertyChangeListener("DataSelector", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// A null or non-Boolean value deselects the button.
				setSelected(Boolean.TRUE.equals(e.getNewValue()));
			}
		});
	}
}
