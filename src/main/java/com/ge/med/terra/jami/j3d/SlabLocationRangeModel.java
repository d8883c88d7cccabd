package com.ge.med.terra.jami.j3d;

import com.ge.med.jnu.JnVector3d;

import javax.swing.BoundedRangeModel;

/**
 * Positions along a plane normal through a reference point: value v is the plane at the reference
 * point plus v times the step size along the normal.
 */
public interface SlabLocationRangeModel extends BoundedRangeModel
{
	JnVector3d getReferencePoint();

	void setReferencePoint(JnVector3d p);

	JnVector3d getPlaneNormal();

	void setPlaneNormal(JnVector3d n);

	/** mm per value */
	double getStepSize();
}
