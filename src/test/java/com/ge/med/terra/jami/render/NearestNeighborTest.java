/*
 * Checks nearest-neighbour resampling of an 8x8 short image into a 16x16 output through a shift of
 * (4, 4), with -1 written wherever the image does not reach.
 */
package com.ge.med.terra.jami.render;

import static org.junit.Assert.*;

import org.junit.Test;

public class NearestNeighborTest {
    @Test
    public void resamplesThroughTransformOntoBackground() {
        short[] in = new short[8 * 8];
        // Each input pixel holds its own index, so an output value shows which source pixel it
        // came from.
        for (int i = 0; i < in.length; i++) in[i] = (short) i;
        short[] out = new short[16 * 16];
        // image to output: scale 1, shift (4,4); itx is its inverse
        double[] tx = {1, 0, 0, 1, 4, 4}, itx = {1, 0, 0, 1, -4, -4};
        new NearestNeighbor().doINNShortToShort(tx, itx, in, 0, 8, 8, out, 16, 16, (short) -1);
        // Output (6, 6) less the shift is input (2, 2); output x 7, y 9 is input x 3, y 5.
        assertEquals(in[2 * 8 + 2], out[6 * 16 + 6]);
        assertEquals(in[5 * 8 + 3], out[9 * 16 + 7]);
        assertEquals(in[6 * 8 + 6], out[10 * 16 + 10]); // the box's last row and column
        // Row 11 maps to input row 7, yet it gets the background, so only input rows 0 to 6 are
        // drawn.
        assertEquals(-1, out[11 * 16 + 10]);
        assertEquals(-1, out[0]);
        assertEquals(-1, out[15 * 16 + 15]);
    }
}
