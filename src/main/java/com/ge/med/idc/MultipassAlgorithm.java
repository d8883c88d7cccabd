package com.ge.med.idc;

import java.awt.Rectangle;

/**
 * Renders a picture in several passes, so that it can be shown while it grows.
 */
public interface MultipassAlgorithm {
    /**
     * Runs pass passno (0 first) over the rectangle of the output.
     * @return the number of passes still to run; 0 when the picture is done
     */
    int render(Rectangle r, int output, int passno);
}
