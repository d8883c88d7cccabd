package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.XjMemVolume;
import com.ge.med.idc.XjVolume;
import com.ge.med.terra.jami.JVolume;

/**
 * A volume as the 3D renderer takes it: its voxels (j_vol), further channels laid on it, and the range of
 * its values (after init).
 */
public class J3DVolumeModel
{
	public JVolume.LinearVolume j_vol = null;
	public JVolume.LinearVolume[] aux_vols = new JVolume.LinearVolume[0];
	public double minValue = 0;
	public double maxValue = 0;
	private XjVolume vol = null;

	/** vol must hold its voxels in memory (an XjMemVolume) */
	public J3DVolumeModel(XjVolume vol)
		{
		this.vol = vol;
		XjMemVolume mv = (XjMemVolume)vol;
		// the same rule as JDataLoader's for further channels
		if((vol.getPixelType()==2) || (vol.getBitsPerVoxel()!=8))
			j_vol = new JVolume.LinearShort(mv);
		else
			j_vol = new JVolume.LinearByte(mv);
		}

	public XjVolume getVolume()
		{
		return vol;
		}

	/** Finds the range of the rescaled values. */
	public void init()
		{
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for(int z=0; z<j_vol.nz; z++)
			for(int y=0; y<j_vol.ny; y++)
				for(int x=0; x<j_vol.nx; x++)
					{
					double v = j_vol.getValue(x, y, z);
					if(v<min) min = v;
					if(v>max) max = v;
					}
		minValue = min;
		maxValue = max;
		}

	public void attachAuxiliaryVolumes(JVolume.LinearVolume[] vols)
		{
		aux_vols = vols;
		}
}
