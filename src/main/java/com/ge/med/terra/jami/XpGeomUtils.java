package com.ge.med.terra.jami;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

public class XpGeomUtils {

    /**
     * Sets tx to map the iw x ih image onto the display so that its corners (0,0), (iw,0) and
     * (iw,ih) land on UL, UR and BR (display pixels; the output size is not needed for that).
     */
    public void calcAffineTransform(Point2D UL, Point2D UR, Point2D BR, int iw, int ih, int ow, int oh,
                                    AffineTransform tx) {
        tx.setTransform((UR.getX() - UL.getX()) / iw, (UR.getY() - UL.getY()) / iw,
                        (BR.getX() - UR.getX()) / ih, (BR.getY() - UR.getY()) / ih, UL.getX(), UL.getY());
    }

    /** dest = inverse of src; a singular src gives the identity. */
    public void calcInverse(AffineTransform src, AffineTransform dest) {
        try {
            dest.setTransform(src.createInverse());
        } catch (NoninvertibleTransformException e) {
            XpLog.logger().warning("singular transform " + src);
            dest.setToIdentity();
        }
    }
}
