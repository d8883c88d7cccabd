/* Stand-in for the volume rendering engine: see the class comment. */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.MultipassAlgorithm;
import com.ge.med.idc.T3DRenderEngine;
import com.ge.med.idc.XjVolume;
import com.ge.med.terra.jami.JVolume;

import java.awt.Rectangle;
import java.util.Arrays;

/**
 * Stand-in for the volume rendering engine: a plain CPU renderer with a fixed view that looks down the
 * slice axis (first slice in front) with the slices fitted into the output buffer. VOLUME composites the
 * voxels front to back into the RGB buffer; MIP (the largest value along each ray) and REFORMAT (the middle
 * slice) write rescaled values into the luminance buffer. Multipass algorithm 0 renders a band of rows per
 * pass and counts the passes left down to 0.
 */
public class J3DRenderEngine implements T3DRenderEngine
{
	private static final String[] STYLES = { "VOLUME", "MIP", "REFORMAT" };
	private static final int PASSES = 8;

	private J3DVolumeModel vm = null;
	private int style = 0;
	private int[] rgb = null;
	private short[] lum = null;
	private int width = 0;
	private int height = 0;
	// voxel column and row seen at each output column and row (-1 outside the volume), from initRender
	private double[] fxs = null;
	private double[] fys = null;
	private double sliceMM = 1;

	private MultipassAlgorithm bands = new MultipassAlgorithm()
		{
		public int render(Rectangle r, int output, int passno)
			{
			if(passno>=PASSES) return 0;
			int h = (r.height+PASSES-1)/PASSES;
			int y = r.y+passno*h;
			renderRect(r.x, y, r.width, Math.min(h, r.y+r.height-y));
			return PASSES-1-passno;
			}
		};

	public void setVolumeModel(Object volumeModel)
		{
		vm = (J3DVolumeModel)volumeModel;
		}

	public String[] getSupportedRenderStyles()
		{
		return (String[])STYLES.clone();
		}

	public void setRenderStyle(String s)
		{
		int i = Arrays.asList(STYLES).indexOf(s);
		if(i<0) throw new IllegalArgumentException("render style "+s);
		style = i;
		}

	public void setOutput(int[] rgb, short[] lum, int width, int height)
		{
		this.rgb = rgb;
		this.lum = lum;
		this.width = width;
		this.height = height;
		}

	public int getNumOutputs() { return 1; }
	public int getBufferWidth() { return width; }
	public int getBufferHeight() { return height; }

	public Object getPixelBuffer()
		{
		return style==0 ? (Object)rgb : lum;
		}

	public void clearBuffers()
		{
		Arrays.fill(rgb, 0);
		Arrays.fill(lum, Short.MIN_VALUE);
		}

	public void initRender()
		{
		clearBuffers();
		JVolume.LinearVolume v = vm.j_vol;
		XjVolume xv = vm.getVolume();
		double sx = len(xv.getXDirectionRAS(null)), sy = len(xv.getYDirectionRAS(null));
		sliceMM = len(xv.getZDirectionRAS(null));
		double mm = Math.max(v.nx*sx/width, v.ny*sy/height);
		fxs = map(width, mm/sx, v.nx);
		fys = map(height, mm/sy, v.ny);
		}

	private static double len(double[] d)
		{
		return Math.sqrt(d[0]*d[0]+d[1]*d[1]+d[2]*d[2]);
		}

	private static double[] map(int n, double step, int nv)
		{
		double[] f = new double[n];
		for(int i=0; i<n; i++)
			{
			double p = (i+0.5-n/2.0)*step+nv/2.0-0.5;
			f[i] = (p<-0.5 || p>nv-0.5) ? -1 : Math.max(0, Math.min(nv-1, p));
			}
		return f;
		}

	public void render(int output)
		{
		renderRect(0, 0, width, height);
		}

	public MultipassAlgorithm getMultipassAlgorithm(int index)
		{
		return bands;
		}

	private void renderRect(int x, int y, int w, int h)
		{
		JVolume.LinearVolume v = vm.j_vol;
		double lo = vm.minValue+0.3*(vm.maxValue-vm.minValue);
		double span = Math.max(1e-6, vm.maxValue-lo);
		for(int j=y; j<y+h; j++)
			for(int i=x; i<x+w; i++)
				{
				int k = j*width+i;
				double fx = fxs[i], fy = fys[j];
				if(fx<0 || fy<0) continue;
				if(style==0)
					{
					double a = 0, r = 0, g = 0, b = 0;
					for(int z=0; z<v.nz && a<0.98; z++)
						{
						double t = Math.min(1, (sample(v, z, fx, fy)-lo)/span);
						if(t<=0) continue;
						double op = (1-a)*(1-Math.exp(-0.15*t*t*sliceMM));
						double light = 1-0.5*z/v.nz;
						r += op*light*255;
						g += op*light*(90+165*t);
						b += op*light*(60+195*t*t);
						a += op;
						}
					rgb[k] = ((int)r<<16) | ((int)g<<8) | (int)b;
					}
				else
					{
					double val;
					if(style==1)
						{
						val = -Double.MAX_VALUE;
						for(int z=0; z<v.nz; z++)
							val = Math.max(val, sample(v, z, fx, fy));
						}
					else
						val = sample(v, v.nz/2, fx, fy);
					lum[k] = (short)Math.max(-Short.MAX_VALUE, Math.min(Short.MAX_VALUE, Math.round(val)));
					}
				}
		}

	/** the rescaled value at (fx, fy) of slice z, interpolated in the slice */
	private static double sample(JVolume.LinearVolume v, int z, double fx, double fy)
		{
		int x0 = (int)fx, y0 = (int)fy;
		int x1 = Math.min(x0+1, v.nx-1), y1 = Math.min(y0+1, v.ny-1);
		double ax = fx-x0, ay = fy-y0;
		double top = v.getValue(x0, y0, z)*(1-ax)+v.getValue(x1, y0, z)*ax;
		double bot = v.getValue(x0, y1, z)*(1-ax)+v.getValue(x1, y1, z)*ax;
		return top*(1-ay)+bot*ay;
		}
}
