/*
 * Wraps a T3DComponent that fills a border-layout panel, and forwards the T3DCapable camera,
 * capability and bounds calls to it. The constructor registers a trackball under the left-button
 * mask in a retargetable mouse controller that listens to the component's mouse and motion events.
 * It also re-fires the component's "camera" changes as this panel's own, so listeners can attach
 * to the viewport. getT3DState and setT3DState save and restore the render style, view height and
 * camera as a Properties XML document. Each vector is stored there as three space-separated
 * numbers.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.XjVolume;

import java.awt.BorderLayout;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JPanel;

/**
 * A T3DComponent in a panel, turned by a trackball on the left mouse button. Its camera changes are
 * its own "camera" property changes too.
 */
public class T3DViewport extends JPanel implements T3DCapable
{
	private T3DComponent t3d = new T3DComponent();
	private RetargetableMouseController mc = new RetargetableMouseController();

	public T3DViewport()
		{
		super(new BorderLayout());
		add(t3d);
		mc.setMouseController(InputEvent.BUTTON1_DOWN_MASK, new T3DTrackball(t3d));
		t3d.addMouseListener(mc);
		t3d.addMouseMotionListener(mc);
		t3d.addPropertyChangeListener("camera", new PropertyChangeListener()
			{
			public void propertyChange(PropertyChangeEvent e)
				{
				// The forwarded event keeps the source's old and new values, and
				// firePropertyChange drops it when both are equal and non-null.
				firePropertyChange("camera", e.getOldValue(), e.getNewValue());
				}
			});
		}

	public T3DComponent getT3DComponent()
		{
		return t3d;
		}

	public RetargetableMouseController getMouseController()
		{
		return mc;
		}

	public void setVolume(XjVolume vol)
		{
		setVolumeModel(new J3DVolumeModel(vol));
		}

	public void setVolumeModel(J3DVolumeModel vm)
		{
		t3d.setVolumeModel(vm);
		}

	public void setRenderStyle(String style)
		{
		t3d.setRenderStyle(style);
		}

	public void refreshContents()
		{
		t3d.refreshContents();
		}

	/** the camera and render style as XML */
	public InputStream getT3DState()
		{
		Properties p = new Properties();
		p.setProperty("style", t3d.getRenderStyle());
		// Double's string form is written here, and Double.parseDouble in setT3DState reads it
		// back to the same value.
		p.setProperty("viewHeight", "" + t3d.getViewHeight());
		p.setProperty("eye", join(t3d.getEyePoint(null)));
		p.setProperty("look", join(t3d.getLookPoint(null)));
		p.setProperty("up", join(t3d.getUp(null)));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try
			{
			p.storeToXML(os, "T3D state");
			}
		catch(IOException e)
			{
			// The checked exception is rethrown unchecked, so callers need no try block.
			throw new RuntimeException(e);
			}
		return new ByteArrayInputStream(os.toByteArray());
		}

	/** Sets the camera and render style from XML of getT3DState; closes the stream. */
	public void setT3DState(InputStream is)
		{
		Properties p = new Properties();
		try
			{
			p.loadFromXML(is);
			}
		catch(IOException e)
			{
			// Unreadable or malformed XML surfaces as IllegalArgumentException. A missing
			// viewHeight, eye, look or up key instead throws NullPointerException when it is
			// parsed below.
			throw new IllegalArgumentException(e);
			}
		setRenderStyle(p.getProperty("style"));
		t3d.setViewHeight(Double.parseDouble(p.getProperty("viewHeight")));
		t3d.setCamera(split(p.getProperty("eye")), split(p.getProperty("look")), split(p.getProperty("up")));
		}

	private static String join(double[] v)
		{
		// Keeps only the first three components, e.g. {1.0, -2.5, 0.0} becomes "1.0 -2.5 0.0".
		return v[0] + " " + v[1] + " " + v[2];
		}

	private static double[] split(String s)
		{
		// Trims and then splits on runs of whitespace, so extra spaces or line breaks are
		// tolerated. Fewer than three numbers throws ArrayIndexOutOfBoundsException, and any
		// numbers past the third are ignored.
		String[] v = s.trim().split("\\s+");
		return new double[] { Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]) };
		}

	public double[] getEyePoint(double[] e) { return t3d.getEyePoint(e); }
	public double[] getLookPoint(double[] l) { return t3d.getLookPoint(l); }
	public double[] getUp(double[] u) { return t3d.getUp(u); }
	public void setCamera(double[] e, double[] l, double[] u) { t3d.setCamera(e, l, u); }
	public double getViewHeight() { return t3d.getViewHeight(); }
	public Object getCapable(String name) { return t3d.getCapable(name); }

	public void getWorldBounds(double[] ulc, double[] xside, double[] yside, double[] zside)
		{
		t3d.getWorldBounds(ulc, xside, yside, zside);
		}
}
