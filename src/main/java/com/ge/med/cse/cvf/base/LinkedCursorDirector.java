package com.ge.med.cse.cvf.base;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpCompositePort;

import java.beans.PropertyChangeEvent;

/**
 * Shows the report cursor on the connected viewports and keeps it at one
 * patient position: moved on one, it moves on the others.
 */
public class LinkedCursorDirector extends LinkDirector {
	public LinkedCursorDirector() {
		super("ReportCursor");
	}

	public void connectViewport(XpCompositePort vp) {
		super.connectViewport(vp);
		CvSeriesDisplayer displayer = (CvSeriesDisplayer)vp;
		displayer.setReportCursorVisible(true);
		CvSeriesDisplayer first = (CvSeriesDisplayer)viewports.get(0);
		if (first != vp && first.getReportCursor() != null)
			displayer.setReportCursor(first.getReportCursor());
	}

	protected void follow(PropertyChangeEvent e) {
		for (int i = 0; i < viewports.size(); i++)
			if (viewports.get(i) != e.getSource())
				((CvSeriesDisplayer)viewports.get(i)).setReportCursor((CPoint)e.getNewValue());
	}
}
