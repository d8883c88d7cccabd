/* Stand-in for the volume rendering engine: see the class comment. */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.MultipassAlgorithm;
import com.ge.med.idc.T3DRenderEngine;
import com.ge.med.idc.XjVolume;
import com.ge.med.jnu.geom.GeomUtils;
import com.ge.med.jnu.geom.VolumeUtils;
import com.ge.med.terra.jami.JVolume;

import java.awt.Rectangle;
import java.util.Arrays;

/**
 * Stand-in for the volume rendering engine: a plain CPU renderer of a parallel view given by a camera (eye,
 * look and up in RAS, and the height in mm of the view); without one, a fixed view down the slice axis
 * (first slice in front) at the middle slice with the slices fitted into the output buffer. Rays start at
 * the eye. VOLUME composites the voxels front to back into the RGB buffer; MIP (the largest value along each
 * ray) and REFORMAT (the plane through the look point) write rescaled values into the luminance buffer.
 * Multipass algorithm 0 renders a band of rows per pass and counts the passes left down to 0.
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
	private double[] camera = null;
	// from initRender, in voxel coordinates: the point of pixel (0, 0) on the plane through the look point,
	// the steps to the next column and row and one mm along the view; the eye's depth (mm) before the plane
	private double[] p0, di, dj, dv;
	private double eyeDepth;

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
		return STYLES.clone();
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

	/** the camera of the next pictures: eye, look, up and the height in mm of the view */
	public void setCamera(double[] eye, double[] look, double[] up, double viewHeight)
		{
		camera = new double[10];
		System.arraycopy(eye, 0, camera, 0, 3);
		System.arraycopy(look, 0, camera, 3, 3);
		System.arraycopy(up, 0, camera, 6, 3);
		camera[9] = viewHeight;
		}

	/** the camera of the fixed view, as setCamera takes it */
	public double[] getDefaultCamera()
		{
		XjVolume v = vm.getVolume();
		int[] n = v.getVolumeDimensions(null);
		double[] o = v.getRASOfOrigin(null), x = v.getXDirectionRAS(null);
		double[] y = v.getYDirectionRAS(null), z = v.getZDirectionRAS(null);
		double sx = len(x), sy = len(y), sz = len(z), far = n[0]*sx+n[1]*sy+n[2]*sz;
		double[] c = new double[10];
		for(int i=0; i<3; i++)
			{
			c[i+3] = o[i]+x[i]*(n[0]-1)/2+y[i]*(n[1]-1)/2+z[i]*(n[2]/2);
			c[i] = c[i+3]-z[i]/sz*far;
			c[i+6] = 0-y[i]/sy;
			}
		c[9] = Math.max(n[0]*sx*(width>0 ? (double)height/width : 1), n[1]*sy);
		return c;
		}

	private static double len(double[] d)
		{
		return Math.sqrt(d[0]*d[0]+d[1]*d[1]+d[2]*d[2]);
		}

	public void initRender()
		{
		clearBuffers();
		double[] c = camera!=null ? camera : getDefaultCamera();
		double[] eye = Arrays.copyOfRange(c, 0, 3), look = Arrays.copyOfRange(c, 3, 6), up = Arrays.copyOfRange(c, 6, 9);
		XjVolume v = vm.getVolume();
		double[] o = v.getRASOfOrigin(null), x = v.getXDirectionRAS(null);
		double[] y = v.getYDirectionRAS(null), z = v.getZDirectionRAS(null);
		double[][] p = new double[4][];
		int[][] disp = { { 0, 0, 0 }, { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
		for(int k=0; k<4; k++)
			p[k] = VolumeUtils.coordinates(GeomUtils.DisplayToRAS(disp[k], eye, look, up, c[9], width, height,
				null), o, x, y, z);
		p0 = p[0];
		di = new double[3];
		dj = new double[3];
		dv = new double[3];
		for(int i=0; i<3; i++)
			{
			di[i] = p[1][i]-p0[i];
			dj[i] = p[2][i]-p0[i];
			dv[i] = p[3][i]-p0[i];
			}
		eyeDepth = GeomUtils.RAStoDisplay(eye, eye, look, up, c[9], width, height, null)[2];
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
		int[] n = { v.nx, v.ny, v.nz };
		double lo = vm.minValue+0.3*(vm.maxValue-vm.minValue);
		double span = Math.max(1e-6, vm.maxValue-lo);
		double step = 1/len(dv);
		double[] p = new double[3];
		for(int j=y; j<y+h; j++)
			for(int i=x; i<x+w; i++)
				{
				int k = j*width+i;
				for(int a=0; a<3; a++)
					p[a] = p0[a]+i*di[a]+j*dj[a];
				if(style==2)
					{
					if(inside(p, n))
						lum[k] = toShort(sample(v, p[0], p[1], p[2]));
					continue;
					}
				// the part of the ray p + t dv (t from the eye on) inside the volume
				double t0 = eyeDepth, t1 = Double.MAX_VALUE;
				for(int a=0; a<3; a++)
					{
					if(dv[a]==0)
						{
						if(p[a]<-0.5 || p[a]>n[a]-0.5) t0 = t1;
						continue;
						}
					double ta = (-0.5-p[a])/dv[a], tb = (n[a]-0.5-p[a])/dv[a];
					t0 = Math.max(t0, Math.min(ta, tb));
					t1 = Math.min(t1, Math.max(ta, tb));
					}
				if(t0>=t1) continue;
				double val = -Double.MAX_VALUE, al = 0, r = 0, g = 0, b = 0;
				for(double t=t0+step/2; t<t1 && al<0.98; t+=step)
					{
					double s = sample(v, p[0]+t*dv[0], p[1]+t*dv[1], p[2]+t*dv[2]);
					if(style==1)
						{
						val = Math.max(val, s);
						continue;
						}
					double f = Math.min(1, (s-lo)/span);
					if(f<=0) continue;
					double op = (1-al)*(1-Math.exp(-0.15*f*f*step));
					double light = 1-0.5*(t-t0)/(t1-t0);
					r += op*light*255;
					g += op*light*(90+165*f);
					b += op*light*(60+195*f*f);
					al += op;
					}
				if(style==1)
					lum[k] = toShort(val);
				else
					rgb[k] = ((int)r<<16) | ((int)g<<8) | (int)b;
				}
		}

	private static boolean inside(double[] p, int[] n)
		{
		for(int a=0; a<3; a++)
			if(p[a]<-0.5 || p[a]>n[a]-0.5) return false;
		return true;
		}

	private static short toShort(double val)
		{
		return (short)Math.max(-Short.MAX_VALUE, Math.min(Short.MAX_VALUE, Math.round(val)));
		}

	/** the rescaled value at voxel coordinates x, y, z, interpolated between the voxels around */
	private static double sample(JVolume.LinearVolume v, double x, double y, double z)
		{
		x = Math.max(0, Math.min(v.nx-1, x));
		y = Math.max(0, Math.min(v.ny-1, y));
		z = Math.max(0, Math.min(v.nz-1, z));
		int x0 = (int)x, y0 = (int)y, z0 = (int)z;
		int x1 = Math.min(x0+1, v.nx-1), y1 = Math.min(y0+1, v.ny-1), z1 = Math.min(z0+1, v.nz-1);
		double ax = x-x0, ay = y-y0, az = z-z0, s = 0;
		for(int c=0; c<8; c++)
			{
			double wgt = ((c&1)==0 ? 1-ax : ax)*((c&2)==0 ? 1-ay : ay)*((c&4)==0 ? 1-az : az);
			if(wgt>0)
				s += wgt*v.getValue((c&1)==0 ? x0 : x1, (c&2)==0 ? y0 : y1, (c&4)==0 ? z0 : z1);
			}
		return s;
		}
}
