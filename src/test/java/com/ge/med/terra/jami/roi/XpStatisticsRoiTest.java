/*
 * Checks region statistics on a 4x4 CT whose pixels are 2.5 mm square: area in square millimetres,
 * mean and standard deviation for rectangle and ellipse regions, and the length of a polygon path
 * in millimetres.
 */
package com.ge.med.terra.jami.roi;

import static org.junit.Assert.*;

import com.ge.med.terra.jami.SampleImage;
import com.ge.med.terra.jami.image.XjMedicalImage;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import org.junit.Test;

public class XpStatisticsRoiTest {

    @Test
    public void areaMeanDeviationAndLengthInMm() {
        short[] px = new short[16];
        for (int i = 0; i < 16; i++)
            px[i] = (short) (1024 + 10 * (i % 4)); // column x at 10x HU, 2.5 mm pixels
        XjMedicalImage img = new XjMedicalImage(SampleImage.ct(4, 4, px));
        double[] r = new XpRectangularRoi.Rectangle(new Rectangle2D.Double(1, 0, 2, 4)).getStatistics(img);
        // The rectangle from x 1 to 3 covers columns 1 and 2 at full height: 8 pixels of 6.25 mm²
        // make 50. Values of 10 and 20 give a mean of 15 and a deviation of 5.
        assertArrayEquals(new double[] {8 * 6.25, 15, 5}, r, 1e-9);
        double[] e = new XpRectangularRoi.Ellipse(new Ellipse2D.Double(0, 0, 4, 4)).getStatistics(img);
        assertEquals(12 * 6.25, e[0], 1e-9); // the corner pixels' centres lie outside
        // The ellipse is symmetric about the image centre, so the mean stays 15.
        assertEquals(15, e[1], 1e-9);
        Point2D[] pts = {new Point2D.Double(0, 0), new Point2D.Double(3, 4), new Point2D.Double(3, 0)};
        // Segments from (0,0) to (3,4) (length 5) and on to (3,0) (length 4) make 9 pixels, or
        // 22.5 mm; the path is not closed back to the start.
        assertEquals(9 * 2.5, new XpPolygonRoi(pts).getLength(img), 1e-9);
    }
}
