package com.ge.med.terra.jami;

/**
 * A 3D point or vector tagged with its coordinate system: 0 image, 1 display, 2 RAS.
 */
public class CPoint extends com.ge.med.jnu.JnVector3d {
    public byte csystem;

    public CPoint() {
    }

    public CPoint(byte csystem) {
        this.csystem = csystem;
    }

    public CPoint(double x, double y, double z, byte csystem) {
        set(x, y, z);
        this.csystem = csystem;
    }

    public CPoint(double[] p, byte csystem) {
        this(p[0], p[1], p[2], csystem);
    }

    public CPoint(CPoint p) {
        this(p.x, p.y, p.z, p.csystem);
    }

    /** The vector from a to b. */
    public CPoint(CPoint a, CPoint b) {
        csystem = a.csystem;
        setPoint(a, b);
    }

    public final void setLocation(double x, double y, double z) {
        set(x, y, z);
    }

    /** x and y as a new Point2D */
    public final java.awt.geom.Point2D point2D() {
        return new java.awt.geom.Point2D.Double(x, y);
    }

    public final void set(CPoint p) {
        set(p.x, p.y, p.z);
    }

    public final void setPoint(CPoint p) {
        setPoint(p.x, p.y, p.z, p.csystem);
    }

    public final void setPoint(double x, double y, double z, byte csystem) {
        set(x, y, z);
        this.csystem = csystem;
    }

    /** Makes this the vector from a to b. */
    public final void setPoint(CPoint a, CPoint b) {
        sub(b, a);
    }

    /** this = a - b */
    public final void sub(CPoint a, CPoint b) {
        set(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public final void add(CPoint p) {
        set(x + p.x, y + p.y, z + p.z);
    }

    public final void multiplyBy(double f) {
        set(x * f, y * f, z * f);
    }

    public final double dot(CPoint p) {
        return x * p.x + y * p.y + z * p.z;
    }

    public final double magnitude() {
        return Math.sqrt(dot(this));
    }

    /** result = this x p */
    public final void cross(CPoint p, CPoint result) {
        result.set(y * p.z - z * p.y, z * p.x - x * p.z, x * p.y - y * p.x);
    }

    public String toString() {
        return "(" + x + "," + y + "," + z + ")";
    }
}
