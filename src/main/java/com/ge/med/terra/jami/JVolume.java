package com.ge.med.terra.jami;

import com.ge.med.idc.XjMemVolume;
import com.ge.med.idc.XjMultiChannelVolume;

/**
 * Voxel access for the 3D renderer: volumes whose voxels are indexed linearly, slice after slice.
 */
public class JVolume {

    /**
     * Copies slice sliceNo of each of the channels into data[k] from offset on (sliceLen voxels). Where
     * normalize[k] is set, the voxels are scaled by rSlope[k] / sliceRSlope[k], the slope of this slice
     * over the reference slope, so that all slices share the reference slope.
     */
    public static void fillVolumeSlice(XjMultiChannelVolume mvol, short[][] data, int[] channels,
                                       int sliceLen, int offset, int sliceNo, double[] rSlope,
                                       double[] sliceRSlope, boolean[] normalize) {
        for (int k = 0; k < channels.length; k++) {
            short[] src = (short[]) mvol.getVSliceData(channels[k], sliceNo);
            if (normalize[k] && rSlope[k] != sliceRSlope[k]) {
                double f = rSlope[k] / sliceRSlope[k];
                boolean signed = mvol.getPixelType() == 1;
                for (int i = 0; i < sliceLen; i++)
                    data[k][offset + i] = (short) Math.round((signed ? src[i] : src[i] & 0xffff) * f);
            } else {
                System.arraycopy(src, 0, data[k], offset, sliceLen);
            }
        }
    }

    /** A volume of nx x ny x nz voxels with the rescale of its first slice. */
    public static abstract class LinearVolume {
        public final int nx, ny, nz;
        public double rescaleSlope = 1.0;
        public double rescaleIntercept = 0.0;

        protected LinearVolume(XjMemVolume vol) {
            int[] d = vol.getVolumeDimensions(null);
            nx = d[0];
            ny = d[1];
            nz = d[2];
            Object s = vol.getValue(0x28, 0x1053), i = vol.getValue(0x28, 0x1052);
            if (s != null) rescaleSlope = Double.parseDouble(s.toString().trim());
            if (i != null) rescaleIntercept = Double.parseDouble(i.toString().trim());
        }

        /** the stored value of the voxel */
        public abstract int getVoxel(int x, int y, int z);

        /** the rescaled value of the voxel */
        public final double getValue(int x, int y, int z) {
            return getVoxel(x, y, z) * rescaleSlope + rescaleIntercept;
        }
    }

    /** 16-bit voxels, read in place from the slices of the volume. */
    public static class LinearShort extends LinearVolume {
        private final short[][] data;
        private final int[] off;
        private final boolean signed;

        public LinearShort(XjMemVolume vol) {
            super(vol);
            data = new short[nz][];
            off = new int[nz];
            for (int z = 0; z < nz; z++) {
                data[z] = (short[]) vol.getSliceData(z);
                off[z] = vol.getSliceOffset(z);
            }
            signed = vol.getPixelType() == 1;
        }

        public int getVoxel(int x, int y, int z) {
            short s = data[z][off[z] + y * nx + x];
            return signed ? s : s & 0xffff;
        }
    }

    /** 8-bit voxels, copied from the low bytes of the slices of the volume. */
    public static class LinearByte extends LinearVolume {
        private final byte[] data;

        public LinearByte(XjMemVolume vol) {
            super(vol);
            int len = nx * ny;
            data = new byte[len * nz];
            for (int z = 0; z < nz; z++) {
                short[] s = (short[]) vol.getSliceData(z);
                int o = vol.getSliceOffset(z);
                for (int i = 0; i < len; i++)
                    data[z * len + i] = (byte) s[o + i];
            }
        }

        public int getVoxel(int x, int y, int z) {
            return data[(z * ny + y) * nx + x] & 0xff;
        }
    }
}
