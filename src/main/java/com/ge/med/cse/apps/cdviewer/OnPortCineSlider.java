package com.ge.med.cse.apps.cdviewer;

import com.ge.med.terra.jami.XpMultiImageViewport;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A slider on a port that pages it, and its cine: while the screen's cine is
 * on and this port is selected, its selected single port shows each image of
 * the port in turn, once, then cine goes off.
 */
public class OnPortCineSlider extends JPanel implements PropertyChangeListener, ActionListener {
	private XpMultiImageViewport port;
	private JSlider slider = new JSlider(0, 0, 0);
	private Timer timer = new Timer(100, this);
	private int frame;
	private boolean updating;

	public OnPortCineSlider(JComponent port) {
		super(new BorderLayout());
		this.port = (XpMultiImageViewport)port;
		slider.setName("CineSlider");
		add(slider);
		port.addPropertyChangeListener("FirstImage", this);
		port.addPropertyChangeListener("Image", this);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!updating)
					OnPortCineSlider.this.port.setFirstImage(slider.getValue());
			}
		});
	}

	private XPscreen screen() {
		return (XPscreen)SwingUtilities.getAncestorOfClass(XPscreen.class, this);
	}

	public void addNotify() {
		super.addNotify();
		screen().addPropertyChangeListener("Cine", this);
	}

	public void propertyChange(PropertyChangeEvent e) {
		if (e.getPropertyName().equals("Cine")) {
			if (screen().getCine() && screen().getSelectedPort() == port && port.getImageCount() > 0) {
				frame = 0;
				timer.start();
			} else if (timer.isRunning()) {
				timer.stop();
				port.setFirstImage(port.getFirstImage());
			}
			return;
		}
		updating = true;
		slider.setMaximum(Math.max(0, port.getImageCount() - port.getPorts().length));
		slider.setValue(port.getFirstImage());
		updating = false;
	}

	/** The next cine frame; after the last, cine goes off. */
	public void actionPerformed(ActionEvent e) {
		XpSingularPort p = port.getSelectedPort();
		if (frame < port.getImageCount() && p != null) {
			p.putClientProperty("FrameIndex", new Integer(frame));
			p.setImage(port.getImage(frame++));
		} else {
			screen().setCine(false);
		}
	}
}
