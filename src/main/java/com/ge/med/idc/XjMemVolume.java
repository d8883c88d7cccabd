package com.ge.med.idc;

/**
 * A volume whose voxels are in memory: slice n holds getVolumeDimensions()[0] x [1] voxels, row after row,
 * in the array getSliceData(n) from getSliceOffset(n) on.
 */
public interface XjMemVolume extends XjVolume {
    Object getSliceData(int sliceNo);

    int getSliceOffset(int sliceNo);
}
