/*
 * Checks the two offscreen renderers that produce an 8x8 ARGB raster from an image, its window and
 * a colour map. The tests cover the hot table at the image's default window, agreement of both
 * renderers under nearest-neighbour interpolation, showing a second image at the same window, and
 * the pixel-transfer flag. render sets the default window and the hot map, places the image, and
 * renders with the given hint. The last test shows that an attribute change alone reuses the
 * resampled data until refresh.
 */
package com.ge.med.terra.jami.render;

import static org.junit.Assert.*;

import com.ge.med.terra.jami.SampleImage;
import com.ge.med.terra.jami.image.XjMedicalImage;
import com.ge.med.terra.tap.util.tport.color.ColorTable;

import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import org.junit.Test;

public class XpOffscreenRendererTest {
    /**
     * Stored values are HU + 1024.
     */
    static final short AIR = 24, WL = 1064, BONE = 2024; // HU -1000, 40, 1000
    static final int[] HOT = ColorTable.getColorTable("hot");
    static final Object BILINEAR = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
    static final Object NEAREST = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;

    /** A 4x4 CT of air with a 2x2 block at the window level. */
    static SampleImage ct() {
        short[] px = new short[16];
        java.util.Arrays.fill(px, AIR);
        px[5] = px[6] = px[9] = px[10] = WL;
        return SampleImage.ct(4, 4, px);
    }

    /** Renders img into 8x8 with hot at its default window, mapped onto (-2,-2)-(6,6). */
    static XpOffscreenRenderer render(XpOffscreenRenderer r, XjMedicalImage img, Object hint) {
        // The window and colour map must be set before setImage and render.
        XpImagePixelAttributes ipa = r.getImagePixelAttributes();
        ipa.setWindowing(img.getDefaultWindowWidth(), img.getDefaultWindowLevel());
        ipa.setColormap(HOT);
        r.setImagePixelAttributes(ipa);
        // The four image pixels span output -2 to 6, so each image pixel covers 2x2 output pixels:
        // image pixels 1 and 2 cover outputs 0 to 3, and outputs 6 and 7 lie outside.
        r.setImage(img, new Point2D.Double(-2, -2), new Point2D.Double(6, -2), new Point2D.Double(6, 6));
        r.render(hint);
        return r;
    }

    @Test
    public void hotTableAtDefaultWindow() {
        int[] out = render(new XpOffscreenRenderer.ARGBAffineWWWL(8, 8), new XjMedicalImage(ct()), BILINEAR).getRaster();
        assertEquals(HOT[128], out[1 * 8 + 1]); // HU 40 is mid-window
        assertEquals(HOT[128], out[2 * 8 + 2]);
        assertEquals(0xff000000, out[7 * 8 + 7]); // outside the image
    }

    @Test
    public void bothRenderersAgree() {
        XjMedicalImage img = new XjMedicalImage(ct());
        int[] a = render(new XpOffscreenRenderer.ARGBAffineWWWL(8, 8), img, NEAREST).getRaster();
        int[] b = render(new XpOffscreenRenderer.ARGBWWWLAffine(8, 8), img, NEAREST).getRaster();
        // Only the 6x6 area the image covers is compared.
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 6; x++)
                assertEquals(a[y * 8 + x], b[y * 8 + x]);
    }

    @Test
    public void secondImageAtTheSameWindowIsShown() {
        XpOffscreenRenderer r = render(new XpOffscreenRenderer.ARGBWWWLAffine(8, 8), new XjMedicalImage(ct()), NEAREST);
        r.setImage(new XjMedicalImage(ct()), new Point2D.Double(-2, -2), new Point2D.Double(6, -2), new Point2D.Double(6, 6));
        r.render(NEAREST);
        assertEquals(HOT[128], r.getRaster()[1 * 8 + 1]);
    }

    @Test
    public void windowChangeOnlyRedoesPixelTransfer() {
        SampleImage ct = ct();
        XpOffscreenRenderer r = render(new XpOffscreenRenderer.ARGBAffineWWWL(8, 8), new XjMedicalImage(ct), NEAREST);
        // Right after a render the flag is clear.
        assertFalse(r.isPixelTransfer());
        XpImagePixelAttributes ipa = new XpImagePixelAttributes(r.getImagePixelAttributes());
        r.setImagePixelAttributes(ipa);
        // A copy with equal values does not set the flag.
        assertFalse(r.isPixelTransfer()); // same values
        ipa.setColormap(HOT);
        r.setImagePixelAttributes(ipa);
        assertTrue(r.isPixelTransfer()); // a new colormap object, same content
        ipa.setWindowing(400, 400);
        r.setImagePixelAttributes(ipa);
        // Only attributes changed, so this render reuses the earlier resampled data and never sees
        // the new pixel. HU 40 is below a window of width 400 at level 400 (200 to 600), giving
        // hot[0].
        ct.img.getRaster().setSample(1, 1, 0, BONE); // not resampled: the old luminance stays
        r.render(NEAREST);
        assertEquals(HOT[0], r.getRaster()[1 * 8 + 1]); // HU 40 now below the window
        // refresh makes the next render read the image again: 1000 HU is above 600, giving
        // hot[255].
        r.refresh();
        r.render(NEAREST);
        assertEquals(HOT[255], r.getRaster()[1 * 8 + 1]);
    }
}
