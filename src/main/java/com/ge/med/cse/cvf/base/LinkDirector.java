package com.ge.med.cse.cvf.base;

import com.ge.med.terra.jami.XpCompositePort;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * Connects viewports and follows one of their property changes from the
 * viewport where it happens to the others.
 */
public abstract class LinkDirector implements PropertyChangeListener {
	private String property;
	private boolean following;
	protected ArrayList<XpCompositePort> viewports = new ArrayList<XpCompositePort>();

	protected LinkDirector(String property) {
		this.property = property;
	}

	public void connectViewport(XpCompositePort vp) {
		viewports.add(vp);
		vp.addPropertyChangeListener(property, this);
	}

	public void disconnectAllViewports() {
		for (int i = 0; i < viewports.size(); i++)
			viewports.get(i).removePropertyChangeListener(property, this);
		viewports.clear();
	}

	/** Follows the change, unless it comes from following another. */
	public void propertyChange(PropertyChangeEvent e) {
		if (following)
			return;
		following = true;
		try {
			follow(e);
		} finally {
			following = false;
		}
	}

	protected abstract void follow(PropertyChangeEvent e);
}
