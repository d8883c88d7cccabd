/*
 * Measures and draws an open polyline in image pixel coordinates, with one drag handle per vertex.
 * Each handle's id is its vertex index, so a drag maps the mouse back into image space and moves
 * both that vertex and its handle. Painting strokes the path through the port's image transform
 * and labels it with the segment lengths summed and scaled by the pixel dimensions.
 */
package com.ge.med.terra.jami.roi;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpHandle;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * The polyline through points of the image (image pixels), with a handle on each point, drawn
 * with its length beside its last point.
 */
public class XpPolygonRoi extends XpRoiHandleContainer {
    /**
     * The caller's array itself, changed in place when a handle is dragged. Painting reads
     * points[0], so it needs at least one point.
     */
    private Point2D[] points;

    public XpPolygonRoi(Point2D[] points) {
        this.points = points;
        for (int i = 0; i < points.length; i++) {
            // Handle id i ties the handle to points[i], and anchorDragged uses it as the index.
            add(new XpHandle(this, i, 8));
            get(i).setLocation(points[i].getX(), points[i].getY());
        }
    }

    /** @return the length in mm (pixels when the image has no pixel size) */
    public double getLength(XpImage img) {
        // Example: points (0,0) and (3,4) with 0.5×0.5 mm pixels give hypot(1.5, 2) = 2.5. A
        // single point gives 0.
        double l = 0;
        for (int i = 1; i < points.length; i++)
            l += Math.hypot((points[i].getX() - points[i - 1].getX()) * img.getPixelDimensionX(),
                (points[i].getY() - points[i - 1].getY()) * img.getPixelDimensionY());
        return l;
    }

    public void paintShape(XpVisualComponent vc, Graphics2D g) {
        XpSingularPort port = (XpSingularPort) vc;
        AffineTransform t = port.getImageTransform();
        Path2D.Double path = new Path2D.Double();
        path.moveTo(points[0].getX(), points[0].getY());
        for (int i = 1; i < points.length; i++)
            path.lineTo(points[i].getX(), points[i].getY());
        g.setColor(XpStatisticsRoi.COLOR);
        g.draw(t.createTransformedShape(path));
        // The label sits 6 display pixels right of and 4 below the transformed last vertex, so its
        // offset stays the same at any zoom.
        Point2D end = t.transform(points[points.length - 1], null);
        g.drawString(String.format("%.1f mm", getLength(port.getFrame())), (float) end.getX() + 6, (float) end.getY() + 4);
    }

    public void anchorDragged(MouseEvent e, CPoint drag, Object source) {
        // The vertex jumps to the pointer, so the drag delta is not needed.
        Point2D p = XpStatisticsRoi.toImage(e, 0, 0);
        int i = ((XpHandle) source).getId();
        points[i].setLocation(p);
        get(i).setLocation(p.getX(), p.getY());
        e.getComponent().repaint();
    }
}
