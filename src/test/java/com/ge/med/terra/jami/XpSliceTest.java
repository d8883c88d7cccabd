/*
 * Checks how a slice derives size, pixel spacing, corners, normal and its image-to-patient
 * transform from image tags, both through the medical image wrapper and directly from the tag
 * object, plus the fallbacks when position tags are missing or only a size is given.
 */
package com.ge.med.terra.jami;

import static org.junit.Assert.*;

import com.ge.med.idc.XjDicomObject;
import com.ge.med.terra.jami.image.XjMedicalImage;
import org.junit.Test;

public class XpSliceTest {
    private static void assertPoint(double x, double y, double z, CPoint p) {
        assertEquals(x, p.x, 1e-9);
        assertEquals(y, p.y, 1e-9);
        assertEquals(z, p.z, 1e-9);
    }

    @Test
    public void geometryFromCtTags() {
        SampleImage ct = SampleImage.ct(64, 64, new short[64 * 64]);
        // read as an XpDicomObject (getValues 0 = all read) and as an XjDicomObject (count read)
        XpSlice[] slices = {new XjMedicalImage(ct).getSlice(), new XpSlice((XjDicomObject) ct)};
        for (XpSlice s : slices) {
            assertEquals(64, s.width);
            assertEquals(2.5, s.pixelSizeX, 1e-9);
            assertEquals(2.5, s.pixelSizeY, 1e-9);
            // LPS position (-80,-80,0) is (80,80,0) here; 63 steps of 2.5 mm along -x, then -y
            assertPoint(80, 80, 0, s.getUpperLeft());
            // 80 - 63 * 2.5 = -77.5; the bottom row moves the same way along y.
            assertPoint(-77.5, 80, 0, s.getUpperRight());
            assertPoint(-77.5, -77.5, 0, s.getBottomRight());
            assertPoint(80, -77.5, 0, s.getBottomLeft());
            double[] n = s.getNormalRAS(null);
            assertArrayEquals(new double[] {0, 0, 1}, n, 1e-9);
            // image pixel centre (0.5,0.5) lands on ul, and back
            CPoint p = new CPoint(0.5, 0.5, 0, (byte) 0);
            s.getImageToRasTransform().transform(p, p);
            assertPoint(80, 80, 0, p);
            // The bottom-right corner maps back to slice x 63.5, the centre of the last column.
            assertEquals(63.5, s.transformToSlice(s.getBottomRight()).getX(), 1e-9);
        }
    }

    @Test
    public void withoutPositionFallsBackToUnitPlane() {
        // With no geometry tags pixels are one unit: the upper right sits 15 along -x and the
        // bottom right 7 further along -y.
        SampleImage dx = new SampleImage(16, 8, new short[128]);
        XpSlice s = new XjMedicalImage(dx).getSlice();
        assertEquals(16, s.width);
        assertEquals(8, s.height);
        assertPoint(-15, 0, 0, s.getUpperRight());
        assertPoint(-15, -7, 0, s.getBottomRight());
    }

    @Test
    public void defaultSliceMapsPixelsOntoItsCorners() {
        // Pixel centres fall on the corners, so 511.5 maps to 511.
        XpSlice s = new XpSlice(512, 512);
        CPoint p = new CPoint(511.5, 511.5, 0, (byte) 0);
        s.getImageToRasTransform().transform(p, p);
        assertPoint(511, 511, 0, p);
    }

    @Test
    public void insideSliceMeasuresInMillimetres() {
        XpSlice s = new XjMedicalImage(SampleImage.ct(64, 64, new short[64 * 64])).getSlice();
        assertTrue(s.isInsideSlice(new CPoint(-20, 80, 0, (byte) 2))); // 100 mm (40 pixels) along the row
        // -90 lies 170 mm, 68 pixels, from the upper-left corner, past the 64 columns.
        assertFalse(s.isInsideSlice(new CPoint(-90, 80, 0, (byte) 2))); // 170 mm, past the last column
    }
}
