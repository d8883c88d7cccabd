package com.ge.med.cse.cvf.base;

import com.ge.med.terra.jami.CPoint;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * Shows the report cursor on the connected viewports and keeps it at one
 * patient position: moved on one, it moves on the others.
 */
public class LinkedCursorDirector implements PropertyChangeListener {
	private ArrayList<CvSeriesDisplayer> viewports = new ArrayList<CvSeriesDisplayer>();
	private boolean following;

	public void connectViewport(CvSeriesDisplayer vp) {
		viewports.add(vp);
		vp.addPropertyChangeListener("ReportCursor", this);
		vp.setReportCursorVisible(true);
		if (viewports.size() > 1 && viewports.get(0).getReportCursor() != null)
			vp.setReportCursor(viewports.get(0).getReportCursor());
	}

	public void disconnectAllViewports() {
		for (int i = 0; i < viewports.size(); i++)
			viewports.get(i).removePropertyChangeListener("ReportCursor", this);
		viewports.clear();
	}

	public void propertyChange(PropertyChangeEvent e) {
		if (following)
			return;
		following = true;
		for (int i = 0; i < viewports.size(); i++)
			if (viewports.get(i) != e.getSource())
				viewports.get(i).setReportCursor((CPoint)e.getNewValue());
		following = false;
	}
}
