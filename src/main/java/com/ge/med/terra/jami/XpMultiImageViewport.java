package com.ge.med.terra.jami;

import com.ge.med.idc.XjImage;
import com.ge.med.terra.jami.remote.RmRenderSession;
import com.ge.med.terra.jami.render.XpPZWRenderer;
import com.ge.med.terra.jami.render.remote.Rm2DRenderer;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.GridLayout;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * A rows x cols grid of single ports over a list of images: the ports show the images from the
 * first image of the page on, each port's client property "FrameIndex" telling the index of its
 * image; the mouse wheel pages (fires "FirstImage"). With shared render
 * attributes every port has the same window, zoom and pan.
 */
public class XpMultiImageViewport extends XpCompositePort implements XpSeriesDisplayer, MouseWheelListener {
    private XjImage[] images = new XjImage[0];
    private int first = 0;
    private boolean shared = false;
    private RmRenderSession session = null;
    private String engine = null;

    public XpMultiImageViewport() {
        setRowCol(1, 1);
        addMouseWheelListener(this);
    }

    /** Ports whose images a render server renders, each with its own engine on the session. */
    public XpMultiImageViewport(RmRenderSession session, String engine) {
        this.session = session;
        this.engine = engine;
        setRowCol(1, 1);
        addMouseWheelListener(this);
    }

    /** New ports, showing the images from the current first image on. */
    public void setRowCol(int rows, int cols) {
        setLayout(new GridLayout(rows, cols, 2, 2));
        XpSingularPort[] p = new XpSingularPort[rows * cols];
        for (int i = 0; i < p.length; i++)
            p[i] = createPort();
        setPorts(p);
        setSharedRenderAttributes(shared);
        setFirstImage(first);
    }

    /** A new port; a subclass may give its ports another renderer. */
    protected XpSingularPort createPort() {
        if (session == null)
            return new XpSingularPort();
        return new XpSingularPort() {
            protected XpPZWRenderer createRenderer() {
                return new Rm2DRenderer(session, engine);
            }
        };
    }

    /** Shows the images from the first on, each at its own window, fit to its port. */
    public void setImages(XjImage[] imgs) {
        images = new XjImage[imgs.length];
        for (int i = 0; i < imgs.length; i++)
            images[i] = (XjImage) XpSingularPort.toXpImage(imgs[i]);
        setFirstImage(0);
        for (int i = 0; i < ports.length; i++)
            ports[i].resetImageRenderAttributes();
    }

    public int getImageCount() { return images.length; }
    public int getFirstImage() { return first; }

    /** Shows the images from i on, i kept within the images so the last page is full. */
    public void setFirstImage(int i) {
        int old = first;
        first = Math.max(0, Math.min(i, images.length - ports.length));
        for (int j = 0; j < ports.length; j++) {
            ports[j].putClientProperty("FrameIndex", new Integer(first + j));
            ports[j].setImage(first + j < images.length ? images[first + j] : null);
        }
        firePropertyChange("FirstImage", old, first);
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        setFirstImage(first + e.getWheelRotation() * ports.length);
    }

    /** On: every port takes the first port's render attributes; off: each a copy of them. */
    public void setSharedRenderAttributes(boolean b) {
        shared = b;
        XpImageRenderAttributes a = ports[0].getImageRenderAttributes();
        for (int i = 1; i < ports.length; i++)
            ports[i].setImageRenderAttributes(b ? a : new XpImageRenderAttributes(a));
    }
}
