/*
 * Renders one or more J3DVolumeModel layers with a J3DRenderEngine for a camera made of eye point,
 * look point, up vector and view height, and paints the picture, merged by the pixel combiner when
 * there are several layers and a combiner is set. Each change to layers, style, combiner or camera
 * clears the cached picture, and paintComponent renders again only when that cache is empty or the
 * size changed. setVolumeModel replaces layer 0 and recentres the camera when that volume's box
 * differs from the last one. The rendered getters report the camera of the last finished render,
 * so overlays can follow what is on screen.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.T3DRenderStyleCapable;
import com.ge.med.idc.T3DRenderedState;
import com.ge.med.idc.XjFusionPixelCombiner;
import com.ge.med.idc.XjVolume;
import com.ge.med.jnu.geom.VolumeUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComponent;

/**
 * Draws the render engine's picture of its volume layers for its camera; several layers are merged by
 * the pixel combiner. Components added to it (cursors, the orientation cube) lie over the whole picture.
 */
public class T3DComponent extends JComponent
	implements T3DCapable, T3DRenderStyleCapable, T3DRenderedState
{
	/**
	 * Layer 0 sets the world bounds and the default camera; further layers only add pictures to
	 * merge.
	 */
	private ArrayList<J3DVolumeModel> layers = new ArrayList<J3DVolumeModel>();
	private J3DRenderEngine engine = new J3DRenderEngine();
	private String style = "MIP";
	private double[] eye = { 0, 0, -1 }, look = { 0, 0, 0 }, up = { 0, 1, 0 };
	private double viewHeight = 100;
	/**
	 * The camera used for the current picture; null until the first render.
	 */
	private double[][] rendered = null;
	/**
	 * Box of layer 0 last used to place the camera: the outer corner, then the x, y and z edge
	 * vectors, three values each.
	 */
	private double[] bounds = new double[12];
	private XjFusionPixelCombiner combiner = null;
	/**
	 * Cached picture; null means the next paint must render again.
	 */
	private BufferedImage image = null;

	public T3DComponent()
		{
		setOpaque(true);
		}

	public void doLayout()
		{
		for(Component c : getComponents())
			c.setBounds(0, 0, getWidth(), getHeight());
		}

	/** Makes vm the first layer; a volume of other bounds gets the default view of it. */
	public void setVolumeModel(J3DVolumeModel vm)
		{
		// init scans every voxel for the value range used when the volume has no DICOM window.
		vm.init();
		if(layers.isEmpty()) layers.add(vm);
		else layers.set(0, vm);
		double[] b = new double[12];
		getWorldBounds(b);
		// The camera is reset only when the box changes, so a new volume with the same geometry
		// keeps the current view.
		if(!Arrays.equals(b, bounds))
			{
			bounds = b;
			engine.setVolumeModel(vm);
			// The default camera is moved so its look point lands on the volume centre while
			// keeping its eye-to-look offset; index 9 holds its view height.
			double[] c = engine.getDefaultCamera();
			double[] mid = VolumeUtils.getVolumeCenterRAS(b, Arrays.copyOfRange(b, 3, 6),
				Arrays.copyOfRange(b, 6, 9), Arrays.copyOfRange(b, 9, 12), new int[] { 2, 2, 2 }, null);
			for(int i=0; i<3; i++)
				c[i] += mid[i]-c[i+3];
			viewHeight = c[9];
			setCamera(Arrays.copyOfRange(c, 0, 3), mid, Arrays.copyOfRange(c, 6, 9));
			}
		refreshContents();
		}

	public void addVolumeLayer(J3DVolumeModel vm)
		{
		vm.init();
		layers.add(vm);
		refreshContents();
		}

	public void removeVolumeLayer(int i)
		{
		// ArrayList.remove throws IndexOutOfBoundsException for a bad index; after removing index
		// 0 the next layer becomes the first.
		layers.remove(i);
		refreshContents();
		}

	public int getNumVolumeLayers()
		{
		return layers.size();
		}

	public void setPixelCombiner(XjFusionPixelCombiner c)
		{
		combiner = c;
		refreshContents();
		}

	public void setRenderStyle(String s)
		{
		// The style is also kept here because render passes it to the engine again before each
		// picture.
		engine.setRenderStyle(s);
		style = s;
		refreshContents();
		}

	public String getRenderStyle()
		{
		return style;
		}

	/** Draws the picture anew. */
	public void refreshContents()
		{
		image = null;
		repaint();
		}

	public void setCamera(double[] eye, double[] look, double[] up)
		{
		double[][] old = { this.eye, this.look, this.up };
		// The arrays are copied so callers can reuse theirs; the event's old value holds the
		// previous arrays.
		this.eye = eye.clone();
		this.look = look.clone();
		this.up = up.clone();
		firePropertyChange("camera", old, new double[][] { this.eye, this.look, this.up });
		refreshContents();
		}

	public void setViewHeight(double h)
		{
		viewHeight = h;
		// Goes through setCamera so a "camera" event fires and the picture is redrawn even though
		// the vectors are unchanged.
		setCamera(eye, look, up);
		}

	public double getViewHeight()
		{
		return viewHeight;
		}

	private static double[] copy(double[] v, double[] to)
		{
		// Only the first three values are copied; a null target gets a new array of three.
		if(to==null) to = new double[3];
		System.arraycopy(v, 0, to, 0, 3);
		return to;
		}

	public double[] getEyePoint(double[] e) { return copy(eye, e); }
	public double[] getLookPoint(double[] l) { return copy(look, l); }
	public double[] getUp(double[] u) { return copy(up, u); }
	public double[] getRenderedEyePoint(double[] e) { return copy(rendered==null ? eye : rendered[0], e); }
	public double[] getRenderedLookPoint(double[] l) { return copy(rendered==null ? look : rendered[1], l); }
	public double[] getRenderedUp(double[] u) { return copy(rendered==null ? up : rendered[2], u); }

	/** the box of the first layer's voxels; zero without one */
	public void getWorldBounds(double[] ulc, double[] xside, double[] yside, double[] zside)
		{
		// With no layers b stays all zeros, so all four outputs are zeros.
		double[] b = new double[12];
		getWorldBounds(b);
		copy(b, ulc);
		System.arraycopy(b, 3, xside, 0, 3);
		System.arraycopy(b, 6, yside, 0, 3);
		System.arraycopy(b, 9, zside, 0, 3);
		}

	private void getWorldBounds(double[] b)
		{
		if(layers.isEmpty()) return;
		XjVolume v = layers.get(0).getVolume();
		int[] n = v.getVolumeDimensions(null);
		double[][] d = { v.getXDirectionRAS(null), v.getYDirectionRAS(null), v.getZDirectionRAS(null) };
		v.getRASOfOrigin(b);
		for(int k=0; k<3; k++)
			for(int i=0; i<3; i++)
				{
				// The origin is the centre of the first voxel, so half a step back along each axis
				// gives the outer corner, and each side spans n voxels: origin 0, x step (1,0,0)
				// and 512 voxels give corner x = -0.5 and side 512.
				b[i] -= d[k][i]/2;
				b[3*k+3+i] = d[k][i]*n[k];
				}
		}

	public Object getCapable(String name)
		{
		try
			{
			// Returns this component when it is an instance of the named class or interface,
			// otherwise null, including for unknown names.
			return Class.forName(name).isInstance(this) ? this : null;
			}
		catch(ClassNotFoundException e)
			{
			return null;
			}
		}

	protected void paintComponent(Graphics g)
		{
		int w = getWidth(), h = getHeight();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, w, h);
		if(layers.isEmpty() || w<1 || h<1) return;
		// The cache is rebuilt when it was cleared or when the component was resized.
		if(image==null || image.getWidth()!=w || image.getHeight()!=h)
			render(w, h);
		g.drawImage(image, 0, 0, null);
		}

	private void render(int w, int h)
		{
		int[][] px = new int[layers.size()][];
		engine.setRenderStyle(style);
		// Style and camera are set once; each layer is then rendered into its own buffers.
		engine.setCamera(eye, look, up, viewHeight);
		for(int k=0; k<px.length; k++)
			{
			J3DVolumeModel vm = layers.get(k);
			px[k] = new int[w*h];
			short[] lum = new short[w*h];
			engine.setVolumeModel(vm);
			engine.setOutput(px[k], lum, w, h);
			engine.initRender();
			engine.render(0);
			// When the engine filled the luminance buffer, its values are windowed to 0..255 and
			// stored as grey RGB: with window 0..1000 a value of 500 gives 128, or 0x808080.
			if(engine.getPixelBuffer()==lum)
				{
				double[] win = window(vm);
				for(int i=0; i<lum.length; i++)
					{
					int v = (int)Math.round((lum[i]-win[0])*255/(win[1]-win[0]));
					v = v<0 ? 0 : v>255 ? 255 : v;
					px[k][i] = v*0x10101;
					}
				}
			}
		int[] out = px[0];
		// Without a combiner, or with only one layer, only the first layer's picture is shown.
		if(px.length>1 && combiner!=null)
			combiner.blendRGB(px, w, h, out = new int[w*h]);
		image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, w, h, out, 0, w);
		// Records the camera this picture was made with, for the rendered getters.
		rendered = new double[][] { eye, look, up };
		}

	/** the lowest and highest value shown: the volume's DICOM window, else its range */
	private static double[] window(J3DVolumeModel vm)
		{
		Object c = vm.getVolume().getValue(0x28, 0x1050), w = vm.getVolume().getValue(0x28, 0x1051);
		// When the window centre (0028,1050) or width (0028,1051) is missing, the value range is
		// used, made at least 1 wide so the division in render has a nonzero divisor.
		if(c==null || w==null)
			return new double[] { vm.minValue, Math.max(vm.maxValue, vm.minValue+1) };
		// Multi-valued DICOM strings are split on backslash and only the first value is used:
		// centre 40 and width 400 give -160..240.
		double wc = Double.parseDouble(c.toString().split("\\\\")[0].trim());
		double ww = Double.parseDouble(w.toString().split("\\\\")[0].trim());
		return new double[] { wc-ww/2, wc+ww/2 };
		}
}
