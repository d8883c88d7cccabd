/*
 * Stores a port's pan offset, rotation angle and horizontal and vertical flips as plain values,
 * with copying, resetting and value equality.
 */
package com.ge.med.terra.jami;

import java.awt.geom.Point2D;

/**
 * How an image is laid on its port: pan, rotation angle and flips.
 */
public class XpImageOrientation {
    private double panX, panY, angle;
    public boolean flipH, flipV;

    public final double getPanX() { return panX; }
    public final double getPanY() { return panY; }
    public final void setPan(double x, double y) { panX = x; panY = y; }
    public final void setPan(Point2D p) { setPan(p.getX(), p.getY()); }
    public final double getAngle() { return angle; }
    public final void setAngle(double a) { angle = a; }

    /**
     * Copies every field of o, flips included, so the two compare equal afterwards.
     */
    public final void set(XpImageOrientation o) {
        setPan(o.panX, o.panY);
        angle = o.angle;
        flipH = o.flipH;
        flipV = o.flipV;
    }

    /** Keeps the pan; clears angle and flips. */
    public final void reset() {
        angle = 0;
        flipH = flipV = false;
    }

    public boolean equals(Object o) {
        if (!(o instanceof XpImageOrientation)) return false;
        XpImageOrientation r = (XpImageOrientation) o;
        // Doubles are compared exactly with ==, so a NaN pan or angle never compares equal.
        return panX == r.panX && panY == r.panY && angle == r.angle && flipH == r.flipH && flipV == r.flipV;
    }

    public int hashCode() {
        // Flips are left out of the hash, so orientations differing only in flips share one hash.
        return Double.hashCode(panX + 31 * panY + 961 * angle);
    }
}
