package com.ge.med.terra.jami.j3d;

import com.ge.med.terra.jami.CPoint;

import javax.swing.event.ChangeListener;

/**
 * A point in RAS shared by 3D views (the 3D cursor); listeners hear of each change.
 */
public interface Cursor3DModel
{
	void addChangeListener(ChangeListener l);

	void removeChangeListener(ChangeListener l);

	/** the point into pt (allocated when null) */
	CPoint getPoint(CPoint pt);

	void setPoint(CPoint pt);

	void setPoint(CPoint pt, boolean adjusting);

	void setValueIsAdjusting(boolean adjusting);

	/** true while the cursor was dragged where no object is */
	boolean isOutOfObject();

	void setOutOfObject(boolean b);
}
