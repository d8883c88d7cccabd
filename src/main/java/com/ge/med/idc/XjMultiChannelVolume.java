package com.ge.med.idc;

/**
 * A volume that holds several values at each voxel, one channel each (e.g. one per echo).
 * The XjVolume methods tell of channel 0.
 */
public interface XjMultiChannelVolume extends XjVolume {
    int getNumChannels();

    String getChannelName(int channel);

    /** what the channels differ in, e.g. "ECHO" */
    String getMultiChannelType();

    Object getVSliceValue(int channel, int sliceNo, int group, int element);

    /** the composite that the slice of the channel was read from */
    String getVSlicePath(int channel, int sliceNo);

    /** the stored voxels of the slice of the channel: a short[] of columns x rows */
    Object getVSliceData(int channel, int sliceNo);
}
