package com.ge.med.terra.jami.render;

import com.ge.med.terra.jami.XpImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Draws an image on a port with pan, zoom and window from its XpImageRenderAttributes, through an
 * XpOffscreenRenderer. At zoom 1 the image fits the port, centred; pan is in display pixels.
 * The class a port uses is named by the property "jami.render".
 */
public class XpPZWRenderer {
    private BufferedImage buffer;
    private XpOffscreenRenderer renderer;
    private XpImage image;
    private AffineTransform tx;

    /** The transform from image pixels to the w x h display. */
    public AffineTransform getTransform(XpImage img, XpImageRenderAttributes a, int w, int h) {
        AffineTransform t = new AffineTransform();
        if (img != null && img.getWidth() > 0 && img.getHeight() > 0) {
            double s = Math.min((double) w / img.getWidth(), (double) h / img.getHeight()) * a.getZoom();
            t.translate(w / 2.0 + a.getPanX(), h / 2.0 + a.getPanY());
            t.scale(s, s);
            t.translate(-img.getWidth() / 2.0, -img.getHeight() / 2.0);
        }
        return t;
    }

    public void paint(Graphics2D g, XpImage img, XpImageRenderAttributes a, int w, int h) {
        if (img == null || w <= 0 || h <= 0) return;
        if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
            buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            renderer = new XpOffscreenRenderer.ARGBAffineWWWL(((DataBufferInt) buffer.getRaster().getDataBuffer()).getData(), w, h);
            image = null;
        }
        AffineTransform t = getTransform(img, a, w, h);
        if (img != image || !t.equals(tx)) {
            renderer.setImage(img, t);
            renderer.refresh();
            image = img;
            tx = t;
        }
        renderer.setImagePixelAttributes(a.getImagePixelAttributes());
        renderer.render(RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(buffer, 0, 0, null);
    }
}
