/*
 * Keeps a rectangle or ellipse frame in image pixels, with two handles on opposite corners.
 * Statistics and painting come from the parent through getShape. Every drag changes the shape
 * first, then placeHandles moves the handles back onto it. Handle 0 therefore ends at the minimum
 * corner and handle 1 at the maximum.
 */
package com.ge.med.terra.jami.roi;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpHandle;

import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

/**
 * A statistics ROI framed by a rectangle (image pixels): dragging inside moves it, dragging a
 * handle moves that corner.
 */
public abstract class XpRectangularRoi extends XpStatisticsRoi {
    private RectangularShape shape;

    protected XpRectangularRoi(RectangularShape shape) {
        this.shape = shape;
        add(new XpHandle(this, 0, 8));
        add(new XpHandle(this, 1, 8));
        placeHandles();
    }

    public Shape getShape() {
        return shape;
    }

    private void placeHandles() {
        get(0).setLocation(shape.getMinX(), shape.getMinY());
        get(1).setLocation(shape.getMaxX(), shape.getMaxY());
    }

    public void anchorDragged(MouseEvent e, CPoint drag, Object source) {
        Point2D p = toImage(e, 0, 0);
        if (source == this) {
            Point2D q = toImage(e, -drag.x, -drag.y);
            // p minus q is the display drag converted into image pixels, so the frame moves by
            // that amount and keeps its size.
            shape.setFrame(shape.getX() + p.getX() - q.getX(), shape.getY() + p.getY() - q.getY(),
                shape.getWidth(), shape.getHeight());
        } else if (((XpHandle) source).getId() == 0)
            shape.setFrameFromDiagonal(p.getX(), p.getY(), shape.getMaxX(), shape.getMaxY());
        else
            shape.setFrameFromDiagonal(shape.getMinX(), shape.getMinY(), p.getX(), p.getY());
        placeHandles();
        e.getComponent().repaint();
    }

    public static class Rectangle extends XpRectangularRoi {
        public Rectangle(Rectangle2D r) {
            super(r);
        }
    }

    public static class Ellipse extends XpRectangularRoi {
        public Ellipse(Ellipse2D e) {
            super(e);
        }
    }
}
