package com.ge.med.cse.cvf.base;

import com.ge.med.terra.jami.XpCompositePort;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * Links the zoom of the connected viewports: a zoom on one port is set on
 * every port of the others.
 */
public class XpZoomLinkDirector implements PropertyChangeListener {
	private ArrayList<XpCompositePort> viewports = new ArrayList<XpCompositePort>();
	private boolean following;

	public void connectViewport(XpCompositePort vp) {
		viewports.add(vp);
		vp.addPropertyChangeListener("Zoom", this);
	}

	public void disconnectAllViewports() {
		for (int i = 0; i < viewports.size(); i++)
			viewports.get(i).removePropertyChangeListener("Zoom", this);
		viewports.clear();
	}

	public void propertyChange(PropertyChangeEvent e) {
		if (following)
			return;
		following = true;
		double zoom = ((Double)e.getNewValue()).doubleValue();
		for (int i = 0; i < viewports.size(); i++)
			for (int j = 0; j < viewports.get(i).getPorts().length; j++)
				viewports.get(i).getPorts()[j].setZoom(zoom);
		following = false;
	}
}
