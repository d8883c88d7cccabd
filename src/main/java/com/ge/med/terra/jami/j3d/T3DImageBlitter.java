package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DRenderEngine;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.RenderedImage;

import javax.swing.JComponent;
import javax.swing.plaf.PanelUI;

/**
 * Panel UI that shows a render engine's output scaled to the panel: mode 1 the RGB buffer, mode 11 the
 * luminance buffer (signed values) through the window of its render attributes.
 */
public class T3DImageBlitter extends PanelUI
{
	private XpImageRenderAttributes ira = new XpImageRenderAttributes();
	private int mode = 1;
	private BufferImage rgb = null;
	private BufferImage lum = null;
	private BufferedImage grey = null;

	/** An output buffer as an image. */
	private static class BufferImage extends XpMedicalImage
		{
		private BufferedImage img;
		BufferImage(BufferedImage img) { this.img = img; }
		public Object getValue(int group, int element) { return null; }
		public RenderedImage getPixelData() { return img; }
		}

	public XpImageRenderAttributes getImageRenderAttributes()
		{
		return ira;
		}

	public void setImageRenderAttributes(XpImageRenderAttributes ira)
		{
		this.ira = ira;
		refreshImage();
		}

	public void setMode(int mode)
		{
		this.mode = mode;
		refreshImage();
		}

	/** Makes the buffers: width x height for each of the engine's outputs, one under the other. */
	public void updateSize(T3DRenderEngine engine, int outputs, int width, int height)
		{
		rgb = new BufferImage(new BufferedImage(width, height*outputs, BufferedImage.TYPE_INT_RGB));
		lum = new BufferImage(new BufferedImage(width, height*outputs, BufferedImage.TYPE_USHORT_GRAY));
		grey = new BufferedImage(width, height*outputs, BufferedImage.TYPE_INT_RGB);
		}

	public XpMedicalImage getRGBBuffer() { return rgb; }
	public XpMedicalImage getLuminanceBuffer() { return lum; }

	/** Windows the luminance buffer anew (mode 11). */
	public void refreshImage()
		{
		if(mode!=11 || lum==null) return;
		short[] s = ((DataBufferUShort)lum.img.getRaster().getDataBuffer()).getData();
		int[] d = ((DataBufferInt)grey.getRaster().getDataBuffer()).getData();
		double min = ira.getWindowMin(), ww = Math.max(1, ira.getWindowMax()-min);
		for(int i=0; i<s.length; i++)
			{
			int g = (int)Math.round((s[i]-min)*255/ww);
			g = g<0 ? 0 : g>255 ? 255 : g;
			d[i] = (g<<16) | (g<<8) | g;
			}
		}

	public void paint(Graphics g, JComponent c)
		{
		BufferedImage img = mode==11 ? grey : rgb==null ? null : rgb.img;
		if(img!=null)
			g.drawImage(img, 0, 0, c.getWidth(), c.getHeight(), null);
		}
}
