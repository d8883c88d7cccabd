package com.ge.med.terra.jami;

import com.ge.med.terra.jami.roi.XpRoiHandleContainer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A grip of an ROI: a shape drawn at a point of the image (image pixels), keeping its display
 * size at any zoom. The containment shape, centred on the point, is where a press grabs it.
 */
public class XpHandle {
    private static Color handleColor = Color.yellow;
    private int id;
    private double x, y;
    private Shape shape, containment;
    private boolean filled = false;

    public XpHandle(XpRoiHandleContainer owner, int id, int size) {
        this.id = id;
        shape = containment = new Rectangle2D.Double(-size / 2.0, -size / 2.0, size, size);
    }

    public static void setHandleColor(Color c) { handleColor = c; }
    public int getId() { return id; }
    public void setFilled(boolean b) { filled = b; }

    /** Null keeps the shape held. */
    public void setShape(Shape s, Shape contain) {
        if (s != null) shape = s;
        if (contain != null) containment = contain;
    }

    /** @param x column, @param y row, in image pixels */
    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
    }

    private AffineTransform at(XpSingularPort port) {
        CPoint d = new CPoint((byte) 1);
        port.transform(new CPoint(x, y, 0, (byte) 0), d, (byte) 1);
        return AffineTransform.getTranslateInstance(d.x, d.y);
    }

    public boolean contains(XpSingularPort port, int px, int py) {
        return at(port).createTransformedShape(containment).contains(px, py);
    }

    public void paint(XpSingularPort port, Graphics2D g) {
        AffineTransform t = at(port);
        if (XpAppContext.isShadowed()) {
            t.translate(1, 1);
            draw(g, t.createTransformedShape(shape), Color.black);
            t.translate(-1, -1);
        }
        draw(g, t.createTransformedShape(shape), handleColor);
    }

    private void draw(Graphics2D g, Shape s, Color c) {
        g.setColor(c);
        if (filled) g.fill(s); else g.draw(s);
    }
}
