package com.ge.med.idc;

/**
 * A stack of parallel slices: its size in voxels, its place in patient space and its DICOM values.
 * A null array argument makes the method allocate one.
 */
public interface XjVolume extends XjDicomObject {
    /** columns, rows, slices */
    int[] getVolumeDimensions(int[] dim);

    /** centre of the first voxel of the first slice */
    double[] getRASOfOrigin(double[] ras_ulc);

    /** one voxel step along a row */
    double[] getXDirectionRAS(double[] ras_dx);

    /** one voxel step down a column */
    double[] getYDirectionRAS(double[] ras_dy);

    /** one step from a slice to the next */
    double[] getZDirectionRAS(double[] ras_dz);

    int getBitsPerVoxel();

    /** 0 unsigned, 1 signed voxels (as DICOM's pixel representation) */
    int getPixelType();
}
