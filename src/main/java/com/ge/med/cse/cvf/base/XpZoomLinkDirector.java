package com.ge.med.cse.cvf.base;

import java.beans.PropertyChangeEvent;

/**
 * Links the zoom of the connected viewports: a zoom on one port is set on
 * every port of the others.
 */
public class XpZoomLinkDirector extends LinkDirector {
	public XpZoomLinkDirector() {
		super("Zoom");
	}

	protected void follow(PropertyChangeEvent e) {
		double zoom = ((Double)e.getNewValue()).doubleValue();
		for (int i = 0; i < viewports.size(); i++)
			for (int j = 0; j < viewports.get(i).getPorts().length; j++)
				viewports.get(i).getPorts()[j].setZoom(zoom);
	}
}
