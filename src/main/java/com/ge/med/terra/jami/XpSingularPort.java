/*
 * Shows one image with optional extra image layers, ROIs and an annotation, and turns mouse drags
 * into window, pan or zoom changes or into moves of an ROI handle. The lists images, attributes
 * and renderers hold one entry per layer at the same index. Layer 0 is created in the constructor
 * and removeImageLayer never removes it, so getFrame and the no-argument attribute getter always
 * have an entry to read. paintComponent fills the background and draws each layer through its
 * renderer, with layer 0's zoom and pan copied onto the others, then draws the ROIs and the
 * annotation only when layer 0 has an image. press finds the ROI handle or shape under the
 * pointer, and drag sends each move either to it or to windowing, pan or zoom depending on the
 * button.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.XjImage;
import com.ge.med.terra.jami.annotation.XpApdAnnotationGenerator;
import com.ge.med.terra.jami.image.XjMedicalImage;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpPZWRenderer;
import com.ge.med.terra.jami.roi.XpRoiHandleContainer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * A port showing one image, with image layers over it, ROIs and an annotation. Dragging with the
 * left button changes the window (right/left: width, down/up: level), with the middle button pans,
 * with the right button zooms (up: in). Changes fire "Windowing" (Point2D width, level), "Zoom"
 * (Double), "Pan" (Point2D) and "Image" property changes. Each layer is drawn by its own renderer,
 * of the class named by the property "jami.render", at the zoom and pan of the first; the layers
 * above it are blended at the layer opacity. A port holds at most "jami.maximagelayer.renderers"
 * layers (default 2).
 */
public class XpSingularPort extends XpVisualComponent implements XpFrameVisualizer {
    /**
     * These three lists run in parallel, one entry per layer at the same index, so every add or
     * remove must touch all three in the same way.
     */
    private List images = new ArrayList();
    private List attributes = new ArrayList();
    private List renderers = new ArrayList();
    /**
     * ROIs are kept in the order added, painted in that order, and hit-tested from last to first
     * in press, so the one drawn on top gets the grab.
     */
    private List rois = new ArrayList();
    /**
     * Becomes true once resetImageRenderAttributes runs with a frame set; while it is false,
     * giving layer 0 an image resets zoom, pan and window to that image's defaults.
     */
    private boolean attrsSet = false;
    private XpApdAnnotationGenerator annotation = null;
    private float layerOpacity = 1f;
    /**
     * Pointer position at the previous press or drag event; drag measures its deltas from it.
     */
    private Point last;
    /**
     * The handle or ROI container hit at press time, or null when the press hit no ROI; grabRoi is
     * the container it belongs to and is only used while grab is set.
     */
    private Object grab;
    private XpRoiHandleContainer grabRoi;

    public XpSingularPort() {
        // Layer 0 starts with no image but with attributes and a renderer, so the layer-0 getters
        // never index an empty list.
        images.add(null);
        attributes.add(new XpImageRenderAttributes());
        renderers.add(createRenderer());
        setOpaque(true);
        setBackground(Color.black);
        // One adapter serves press, drag and release; release hands the grabbed object back to its
        // ROI and clears the grab so the next drag goes to windowing, pan or zoom.
        MouseInputAdapter m = new MouseInputAdapter() {
            public void mousePressed(MouseEvent e) { press(e); }
            public void mouseDragged(MouseEvent e) { drag(e); }
            public void mouseReleased(MouseEvent e) {
                if (grab != null) { grabRoi.anchorReleased(e, grab); repaint(); }
                grab = null;
            }
        };
        addMouseListener(m);
        addMouseMotionListener(m);
    }

    /** A renderer of the class named by "jami.render", by default XpPZWRenderer. */
    protected XpPZWRenderer createRenderer() {
        try {
            // Reflection needs a public no-argument constructor; any failure, including a class
            // that is not an XpPZWRenderer (a ClassCastException), is logged and the default
            // renderer is used instead.
            return (XpPZWRenderer) Class.forName(XpPropertiesManager.getProperty("jami.render", XpPZWRenderer.class.getName())).newInstance();
        } catch (Exception e) {
            XpLog.logger().warning("jami.render: " + e);
            return new XpPZWRenderer();
        }
    }

    static XpImage toXpImage(XjImage img) {
        // Null and images that already are XpImage pass through unchanged; any other XjImage is
        // wrapped in an XjMedicalImage.
        return img == null || img instanceof XpImage ? (XpImage) img : new XjMedicalImage(img);
    }

    public XpSingularPort getMedicalImageVc() { return this; }
    public XpSingularPort getImageVc() { return this; }
    public XpImage getImage() { return getFrame(); }
    public XpImage getFrame() { return (XpImage) images.get(0); }
    public XpImage getImage(int layer) { return (XpImage) images.get(layer); }

    /** The opacity of the layers drawn over the first (1: they cover it). */
    public void setLayerOpacity(float opacity) {
        layerOpacity = opacity;
        repaint();
    }
    public XpImageRenderAttributes getImageRenderAttributes() { return getImageRenderAttributes(0); }
    public XpImageRenderAttributes getImageRenderAttributes(int layer) { return (XpImageRenderAttributes) attributes.get(layer); }

    public void setImageRenderAttributes(XpImageRenderAttributes a) {
        attributes.set(0, a);
        repaint();
    }

    public void setImage(XjImage img) {
        setImage(0, img);
    }

    /** A port that had no window yet takes the window of its first image. */
    public void setImage(int layer, XjImage img) {
        // List.set returns the element it replaced, which becomes the old value of the "Image"
        // event; a layer index past the last layer throws IndexOutOfBoundsException.
        XpImage old = (XpImage) images.set(layer, toXpImage(img));
        // Only the first layer-0 image after construction, or after a reset made while no frame
        // was set, resets the view; later images keep the current zoom, pan and window.
        if (layer == 0 && !attrsSet) resetImageRenderAttributes();
        if (layer == 0) firePropertyChange("Image", old, getFrame());
        repaint();
    }

    /** @return the new layer, or -1 when the port holds "jami.maximagelayer.renderers" layers */
    public int addImageLayer(XjImage img) {
        // The limit is read on each call and counts layer 0, so with the default 2 only one extra
        // layer can be added; a non-numeric property throws NumberFormatException.
        if (images.size() >= Integer.parseInt(XpPropertiesManager.getProperty("jami.maximagelayer.renderers", "2")))
            return -1;
        images.add(toXpImage(img));
        attributes.add(new XpImageRenderAttributes());
        renderers.add(createRenderer());
        // A new layer starts at its own image's default window; its zoom and pan are taken from
        // layer 0 at paint time.
        window((XpImage) images.get(images.size() - 1), getImageRenderAttributes(images.size() - 1));
        repaint();
        return images.size() - 1;
    }

    public void removeImageLayer(int layer) {
        // Layer 0 and out-of-range indices are ignored, which keeps the three lists aligned and
        // never empty.
        if (layer > 0 && layer < images.size()) {
            images.remove(layer);
            attributes.remove(layer);
            renderers.remove(layer);
            repaint();
        }
    }

    private static void window(XpImage img, XpImageRenderAttributes a) {
        // Only an XpMedicalImage supplies a default window; for any other image the attributes
        // keep the window they had.
        if (img instanceof XpMedicalImage)
            a.resetPixel(((XpMedicalImage) img).getDefaultWindowWidth(), ((XpMedicalImage) img).getDefaultWindowLevel());
    }

    /** Back to fit, no pan, and the image's own window. */
    public void resetImageRenderAttributes() {
        // attrsSet stays false while no frame is set, so the next image given to layer 0 resets
        // the view again.
        attrsSet = getFrame() != null;
        getImageRenderAttributes().resetAffine();
        window(getFrame(), getImageRenderAttributes());
        repaint();
    }

    public void setWindowing(double ww, double wl) {
        XpImageRenderAttributes a = getImageRenderAttributes();
        // The old and new values are both read from the attributes, so the event carries what the
        // attributes hold after setWindowing rather than the raw arguments.
        Point2D old = new Point2D.Double(a.getWindowWidth(), a.getWindowLevel());
        a.setWindowing(ww, wl);
        repaint();
        firePropertyChange("Windowing", old, new Point2D.Double(a.getWindowWidth(), a.getWindowLevel()));
    }

    public void setZoom(double zoom) {
        Double old = new Double(getImageRenderAttributes().getZoom());
        getImageRenderAttributes().setZoom(zoom);
        repaint();
        firePropertyChange("Zoom", old, new Double(zoom));
    }

    public void setPan(double x, double y) {
        XpImageRenderAttributes a = getImageRenderAttributes();
        Point2D old = new Point2D.Double(a.getPanX(), a.getPanY());
        a.setPan(x, y);
        repaint();
        firePropertyChange("Pan", old, new Point2D.Double(x, y));
    }

    /** Image pixels to display pixels. */
    public AffineTransform getImageTransform() {
        // The transform comes from layer 0's renderer for the current component size, so it
        // changes after any resize, zoom or pan.
        return ((XpPZWRenderer) renderers.get(0)).getTransform(getFrame(), getImageRenderAttributes(), getWidth(), getHeight());
    }

    /** to = from mapped display to image (direction 0) or image to display (1). */
    public void transform(CPoint from, CPoint to, byte direction) {
        Point2D p = new Point2D.Double(from.x, from.y);
        try {
            // Direction 0 maps display to image and any other byte maps image to display; when the
            // transform cannot be inverted, p keeps the from coordinates and those are written to
            // to.
            if (direction == 0) getImageTransform().inverseTransform(p, p);
            else getImageTransform().transform(p, p);
        } catch (NoninvertibleTransformException e) {
        }
        to.set(p.getX(), p.getY(), 0);
    }

    public void add(XpRoiHandleContainer roi) {
        rois.add(roi);
        repaint();
    }

    /** The generator class is built with the Properties it reads. */
    public void setAnnotationGenerator(Class generator, Properties props) {
        try {
            // A null class clears the annotation; otherwise the class needs a public constructor
            // taking one Properties, and on any failure the warning is logged and the previous
            // generator stays in place.
            annotation = generator == null ? null
                : (XpApdAnnotationGenerator) generator.getConstructor(new Class[] {Properties.class}).newInstance(new Object[] {props});
        } catch (Exception e) {
            XpLog.logger().warning("annotation generator: " + e);
        }
        repaint();
    }

    /** Overlays added to the port cover it. */
    public void doLayout() {
        // Every child is stretched over the whole port, so overlays share the port's coordinates.
        for (int i = 0; i < getComponentCount(); i++)
            getComponent(i).setBounds(0, 0, getWidth(), getHeight());
    }

    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0;
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        // Each layer draws on its own Graphics copy so the alpha composite set for upper layers
        // does not carry over to later layers, the ROIs or the annotation.
        for (int i = 0; i < images.size(); i++) {
            Graphics2D lg = (Graphics2D) g.create();
            if (i > 0) {
                lg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, layerOpacity));
                // Upper layers are given layer 0's zoom and pan on every paint, overwriting
                // whatever they held; only the window stays per layer.
                getImageRenderAttributes(i).setZoom(getImageRenderAttributes().getZoom());
                getImageRenderAttributes(i).setPan(getImageRenderAttributes().getPanX(), getImageRenderAttributes().getPanY());
            }
            ((XpPZWRenderer) renderers.get(i)).paint(lg, (XpImage) images.get(i), getImageRenderAttributes(i), getWidth(), getHeight());
            lg.dispose();
        }
        // With no frame, ROIs and the annotation are skipped, although the layers above an empty
        // layer 0 have already been drawn.
        if (getFrame() == null) return;
        for (int i = 0; i < rois.size(); i++) {
            XpRoiHandleContainer r = (XpRoiHandleContainer) rois.get(i);
            Graphics2D rg = (Graphics2D) g.create();
            r.paintShape(this, rg);
            for (int j = 0; j < r.getHandleCount(); j++)
                r.get(j).paint(this, rg);
            rg.dispose();
        }
        if (annotation != null) annotation.paint(this, g);
    }

    private void press(MouseEvent e) {
        last = e.getPoint();
        grab = null;
        // The search runs from the last-added ROI back and stops at the first hit; within one ROI,
        // its handles are tested before its shape.
        for (int i = rois.size() - 1; i >= 0 && grab == null; i--) {
            grabRoi = (XpRoiHandleContainer) rois.get(i);
            for (int j = 0; j < grabRoi.getHandleCount() && grab == null; j++)
                if (grabRoi.get(j).contains(this, e.getX(), e.getY())) grab = grabRoi.get(j);
            if (grab == null && grabRoi.containsROI(this, e.getX(), e.getY())) grab = grabRoi;
        }
        if (grab != null) grabRoi.anchorPressed(e, grab);
    }

    private void drag(MouseEvent e) {
        // Deltas are measured from the previous event, not from the press, so each drag step
        // applies only its own movement.
        int dx = e.getX() - last.x, dy = e.getY() - last.y;
        last = e.getPoint();
        if (grab != null) {
            grabRoi.anchorDragged(e, new CPoint(dx, dy, 0, (byte) 1), grab);
        } else if (getFrame() == null) {
        } else if (SwingUtilities.isLeftMouseButton(e)) {
            XpImageRenderAttributes a = getImageRenderAttributes();
            // The step grows with the current width: a width of 1000 gives k = 3, so a 10-pixel
            // move right widens the window by 30; any width below 512 gives a step of 1.
            int k = Math.max(1, (int) (a.getWindowWidth() / 256));
            // The width is kept at 1 or more; dragging down raises the level.
            setWindowing(Math.max(1, a.getWindowWidth() + dx * k), a.getWindowLevel() + dy * k);
        } else if (SwingUtilities.isMiddleMouseButton(e)) {
            // Pan moves by the raw pixel deltas, one display pixel per pixel dragged.
            setPan(getImageRenderAttributes().getPanX() + dx, getImageRenderAttributes().getPanY() + dy);
        } else {
            // Each pixel up multiplies the zoom by 1.01 and each pixel down divides it by 1.01, so
            // 10 pixels up zooms by about 1.105.
            setZoom(getImageRenderAttributes().getZoom() * Math.pow(1.01, -dy));
        }
    }
}
