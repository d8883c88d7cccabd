/*
 * Checks the 65536-entry colour table that windowing fills, indexed by the raw 16-bit pixel value.
 * The tests cover the grey ramp and its inversion, a colour map with signed pixels, and that
 * refilling one reused table over a series of windows gives what a fresh table would. fill passes
 * 1.0 and 0.0 for the two numbers after the table, and pr as the last argument.
 */
package com.ge.med.terra.jami.render;

import static org.junit.Assert.*;

import java.awt.image.IndexColorModel;
import org.junit.Test;

public class PixelWindowingTest {
    static final int BLACK = 0xff000000, WHITE = 0xffffffff;

    static int[] fill(double ww, double wl, boolean inv, IndexColorModel cm, int pr) {
        int[] t = new int[65536];
        new PixelWindowing().fillColorTable(ww, wl, inv, cm, t, 1.0, 0.0, pr);
        return t;
    }

    @Test
    public void greyRampAndInversion() {
        // Width 200 at level 1000 spans 900 to 1100: 0 is black, 1000 is mid grey 0x7f, and 5000
        // is white. Inverted, the level maps to 0x80.
        int[] t = fill(200, 1000, false, null, 0);
        assertEquals(BLACK, t[0]);
        assertEquals(0xff7f7f7f, t[1000]);
        assertEquals(WHITE, t[5000]);
        t = fill(200, 1000, true, null, 0);
        assertEquals(WHITE, t[0]);
        assertEquals(0xff808080, t[1000]);
        assertEquals(BLACK, t[5000]);
    }

    @Test
    public void colormapAndSignedPixels() {
        int[] hot = com.ge.med.terra.tap.util.tport.color.ColorTable.getColorTable("hot");
        XpImagePixelAttributes ipa = new XpImagePixelAttributes();
        ipa.setColormap(hot);
        // With pr 1 the index -150 & 0xffff is 65386 and stands for -150. Width 200 at level 0
        // spans -100 to 100, so -150 is below it (hot[0]), 0 is the middle (hot[128]) and 150 is
        // above (hot[255]).
        int[] t = fill(200, 0, false, ipa.getColormap(), 1);
        assertEquals(hot[0], t[-150 & 0xffff]); // negative values sit in the upper half
        assertEquals(hot[128], t[0]);
        assertEquals(hot[255], t[150]);
        t = fill(200, 0, true, ipa.getColormap(), 1);
        assertEquals(hot[255], t[-150 & 0xffff]);
        assertEquals(hot[0], t[150]);
    }

    @Test
    public void rangeUpdateMatchesFreshTable() {
        PixelWindowing pw = new PixelWindowing();
        int[] t = new int[65536];
        // The windows move up and down, widen and narrow; on the reused table, every fill must
        // overwrite whatever the previous window left.
        double[][] windows = {{100, 1000}, {100, 500}, {300, 2000}, {50, 100}, {4000, 3000}};
        for (double[] w : windows) {
            pw.fillColorTable(w[0], w[1], false, null, t, 1.0, 0.0, 0);
            assertArrayEquals(fill(w[0], w[1], false, null, 0), t);
        }
    }
}
