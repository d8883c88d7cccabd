package com.ge.med.idc;

/**
 * The plane of an image in patient space: origin, pixel steps along rows and columns, and normal.
 * A null array argument makes the method allocate one.
 */
public interface XjSlice {
    double[] getNormalRAS(double[] ras_normal);

    /** centre of the first (upper left) pixel */
    double[] getRASOfOrigin(double[] ras_ulc);

    int getSliceColumns();

    int getSliceRows();

    /** one pixel step along a row */
    double[] getXDirectionRAS(double[] ras_dx);

    /** one pixel step down a column */
    double[] getYDirectionRAS(double[] ras_dy);
}
