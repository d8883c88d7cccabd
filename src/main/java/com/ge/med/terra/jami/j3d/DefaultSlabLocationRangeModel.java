package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.XjVolume;
import com.ge.med.jnu.JnVector3d;

import javax.swing.DefaultBoundedRangeModel;

/**
 * A SlabLocationRangeModel over the extent of a volume: its range holds the planes that cut the volume.
 * A new reference point is value 0.
 */
public class DefaultSlabLocationRangeModel extends DefaultBoundedRangeModel
	implements SlabLocationRangeModel
{
	private JnVector3d ref, normal;
	private double step;
	// the corners of the volume's voxel box
	private double[][] corners = new double[8][3];

	public DefaultSlabLocationRangeModel(JnVector3d ref, JnVector3d normal, XjVolume vol, double stepSize)
		{
		this.ref = new JnVector3d(ref.generateArray());
		this.normal = new JnVector3d(normal.generateArray());
		step = stepSize;
		int[] n = vol.getVolumeDimensions(null);
		double[] o = vol.getRASOfOrigin(null);
		double[][] d = { vol.getXDirectionRAS(null), vol.getYDirectionRAS(null), vol.getZDirectionRAS(null) };
		for(int c=0; c<8; c++)
			for(int i=0; i<3; i++)
				for(int k=0; k<3; k++)
					corners[c][i] += (k==0 ? o[i] : 0)+d[k][i]*(((c>>k)&1)==0 ? -0.5 : n[k]-0.5);
		update(0);
		}

	/** sets the range for the reference point and normal, and the value */
	private void update(int value)
		{
		double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
		for(int c=0; c<8; c++)
			{
			double t = ((corners[c][0]-ref.x)*normal.x+(corners[c][1]-ref.y)*normal.y
				+(corners[c][2]-ref.z)*normal.z)/step;
			lo = Math.min(lo, t);
			hi = Math.max(hi, t);
			}
		setRangeProperties(value, 0, (int)Math.ceil(lo), (int)Math.floor(hi), getValueIsAdjusting());
		}

	public JnVector3d getReferencePoint()
		{
		return new JnVector3d(ref.generateArray());
		}

	public void setReferencePoint(JnVector3d p)
		{
		ref.set(p);
		update(0);
		}

	public JnVector3d getPlaneNormal()
		{
		return new JnVector3d(normal.generateArray());
		}

	public void setPlaneNormal(JnVector3d n)
		{
		normal.set(n);
		update(getValue());
		}

	public double getStepSize()
		{
		return step;
		}
}
