package com.ge.med.cse.cvf.util;

import java.awt.Color;
import java.awt.Shape;

/**
 * Colours and shapes of ROI handles; shapes are centred on (0,0), in display pixels.
 */
public interface HandleFactory {
    enum HandleStyle { CROSSHAIR }

    Color getHandleColor();

    Color getHandleSelectedColor();

    Color getHandleUnSelectedColor();

    Shape getMoveHandleShape(HandleStyle style);

    /** Where a press grabs a handle. */
    Shape getContainmentShape();
}
