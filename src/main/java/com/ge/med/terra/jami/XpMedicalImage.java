/*
 * Reads DICOM element values by group and element number and derives from them the rescale slope
 * and intercept, a default window and a cached XpSlice. The two getValues methods count
 * differently: the XpDicomElement one returns how many elements are missing, the XjTagValue one
 * how many were found.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.XjImage;
import com.ge.med.idc.XjTagValue;

import java.awt.image.Raster;

/**
 * An XpImage read from DICOM values: geometry, rescale and default window come from its elements.
 */
public abstract class XpMedicalImage extends XpImage implements XpDicomObject, XjImage {
    private XpSlice slice = null;

    public int getValue(XpDicomElement e) {
        e.value = getValue(e.group, e.element);
        // A null value counts as missing and returns 1, which lets getValues sum the returns.
        return e.value == null ? 1 : 0;
    }

    public int getValues(XpDicomElement[] e) {
        int missing = 0;
        for (int i = 0; i < e.length; i++)
            missing += getValue(e[i]);
        return missing;
    }

    public int getValues(XjTagValue[] tv) {
        int n = 0;
        for (int i = 0; i < tv.length; i++)
            if ((tv[i].value = getValue(tv[i].group, tv[i].element)) != null) n++;
        return n;
    }

    public XpSlice getSlice() {
        // The slice is built on first use and then reused.
        if (slice == null)
            slice = new XpSlice((XpDicomObject) this);
        return slice;
    }

    /** The first value of the element, or def. */
    protected double getDouble(int group, int element, double def) {
        XpDicomElement e = new XpDicomElement(group, element);
        // A missing element and a non-numeric one both fall back to def.
        double[] d = getValue(e) == 0 ? e.getDoubleArrayValue() : null;
        return d == null || d.length == 0 ? def : d[0];
    }

    public double getRescaleSlope() {
        return getDouble(0x0028, 0x1053, 1.0);
    }

    public double getRescaleIntercept() {
        return getDouble(0x0028, 0x1052, 0.0);
    }

    public double getDefaultWindowLevel() {
        return defaultWindow()[1];
    }

    public double getDefaultWindowWidth() {
        return defaultWindow()[0];
    }

    /** Window width and level from (0028,1051) and (0028,1050), else the range of the pixels. */
    private double[] defaultWindow() {
        double ww = getDouble(0x0028, 0x1051, -1), wl = getDouble(0x0028, 0x1050, 0);
        // A width of zero or below, including the -1 used when the element is absent, makes the
        // window come from the pixel range instead.
        if (ww <= 0) {
            Raster r = getPixelData().getData();
            int[] s = r.getSamples(r.getMinX(), r.getMinY(), r.getWidth(), r.getHeight(), 0, (int[]) null);
            // When (0028,0103) is 1, samples are read as signed 16-bit, so 65535 becomes -1.
            boolean signed = getDouble(0x0028, 0x0103, 0) == 1;
            double min = Double.MAX_VALUE, max = -min;
            for (int i = 0; i < s.length; i++) {
                int v = signed ? (short) s[i] : s[i];
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            // Stored values 0 to 1000 with slope 2 and intercept -1024 give width 2000 and level
            // -24; the floor of 1 keeps a flat image from getting zero width.
            ww = Math.max(1, (max - min) * getRescaleSlope());
            wl = (max + min) / 2 * getRescaleSlope() + getRescaleIntercept();
        }
        return new double[] {ww, wl};
    }
}
