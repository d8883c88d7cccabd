package com.ge.med.cse.cvf.util;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * Yellow handles; a move handle is a cross 17 pixels wide, grabbed within 8 pixels of its centre.
 */
public class DefaultHandleFactory implements HandleFactory {
    public Color getHandleColor() { return Color.yellow; }
    public Color getHandleSelectedColor() { return Color.yellow; }
    public Color getHandleUnSelectedColor() { return Color.green; }

    public Shape getMoveHandleShape(HandleStyle style) {
        Area a = new Area(new Rectangle2D.Double(-8.5, -1, 17, 2));
        a.add(new Area(new Rectangle2D.Double(-1, -8.5, 2, 17)));
        return a;
    }

    public Shape getContainmentShape() {
        return new Rectangle2D.Double(-8, -8, 16, 16);
    }
}
