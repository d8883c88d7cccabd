/*
 * Tests a single image port and a multi-image viewport with uniform CT images. The helpers paint a
 * port and sample its centre grey, and send press, drag and release events; the tests check window
 * and zoom after drags, the layer cap set by a property, and wheel paging.
 */
package com.ge.med.terra.jami;

import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class XpSingularPortTest {

    /** A 64x64 CT, every pixel at the value v. */
    public static SampleImage ct(int v) {
        short[] px = new short[64 * 64];
        java.util.Arrays.fill(px, (short) v);
        return SampleImage.ct(64, 64, px);
    }

    static int grey(XpSingularPort p) {
        BufferedImage bi = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
        p.paint(bi.createGraphics());
        // Reads the centre pixel's low byte; for grey output every channel holds the same value.
        return bi.getRGB(p.getWidth() / 2, p.getHeight() / 2) & 0xff;
    }

    /** Presses at (x,y), drags by (dx,dy) and releases with the button given by mask. */
    public static void drag(XpSingularPort p, int mask, int x, int y, int dx, int dy) {
        // Only one drag event, straight to the end point, so the port sees the whole (dx,dy) as a
        // single step; the button is 1 for the left mask and 3 for any other.
        int[] ids = {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED};
        for (int i = 0; i < 3; i++)
            p.dispatchEvent(new MouseEvent(p, ids[i], 0, mask, i == 0 ? x : x + dx, i == 0 ? y : y + dy, 1, false,
                mask == InputEvent.BUTTON1_DOWN_MASK ? 1 : 3));
    }

    @Test
    public void dragsChangeWindowAndZoomThroughRenderAttributes() {
        XpSingularPort p = new XpSingularPort();
        p.setSize(100, 100);
        p.setImage(ct(1124)); // HU 100
        final List names = new ArrayList();
        p.addPropertyChangeListener(e -> names.add(e.getPropertyName()));
        assertEquals(400, p.getImageRenderAttributes().getWindowWidth(), 0);
        int g0 = grey(p);
        assertEquals(165, g0, 2); // (100 - 40) / 400 + 0.5 of 255

        // Width grows by dx and level by dy: 400 + 20 = 420, 40 + 10 = 50, and (100 - 50) / 420 +
        // 0.5 of 255 is about 158.
        drag(p, InputEvent.BUTTON1_DOWN_MASK, 50, 50, 20, 10);
        assertEquals(420, p.getImageRenderAttributes().getWindowWidth(), 0);
        assertEquals(50, p.getImageRenderAttributes().getWindowLevel(), 0);
        assertEquals(158, grey(p), 2);

        // Zoom grows by 1.01 per pixel dragged up, so 50 pixels give about 1.645.
        drag(p, InputEvent.BUTTON3_DOWN_MASK, 50, 50, 0, -50);
        double z = Math.pow(1.01, 50);
        assertEquals(z, p.getImageRenderAttributes().getZoom(), 1e-9);
        CPoint d = new CPoint((byte) 1);
        p.transform(new CPoint(0, 0, 0, (byte) 0), d, (byte) 1);
        // The 64 image pixels fill 100 display pixels and the zoom scales about the centre, so the
        // image origin lands at 50 - 32 * 100 / 64 * z; mapping back returns y 0.
        assertEquals(50 - 32 * 100 / 64.0 * z, d.x, 1e-9);
        p.transform(d, d, (byte) 0);
        assertEquals(0, d.y, 1e-9);
        // Each drag fires exactly one change, in order: windowing, then zoom.
        assertEquals("[Windowing, Zoom]", names.toString());
    }

    @Test
    public void imageLayersCappedByProperty() {
        // The cap of 2 includes the base image, so one layer fits at index 1, a second gets -1,
        // and removing layer 1 frees its slot.
        XpPropertiesManager.setProperty("jami.maximagelayer.renderers", "2");
        XpSingularPort p = new XpSingularPort();
        p.setImage(ct(0));
        assertEquals(1, p.addImageLayer(ct(1)));
        assertEquals(-1, p.addImageLayer(ct(2)));
        p.removeImageLayer(1);
        assertEquals(1, p.addImageLayer(ct(2)));
    }

    @Test
    public void wheelPagesA2x2ViewportOverTenImages() {
        SampleImage[] imgs = new SampleImage[10];
        for (int i = 0; i < 10; i++)
            imgs[i] = ct(1000 + i);
        XpMultiImageViewport vp = new XpMultiImageViewport();
        vp.setRowCol(2, 2);
        vp.setImages(imgs);
        // A unit turn pages by the four ports, clamped to the last full page: 0 to 4, then 6 (10 -
        // 4) twice, then back to 2.
        int[] firsts = {4, 6, 6, 2};
        int[] turns = {1, 1, 1, -1};
        for (int t = 0; t < 4; t++) {
            vp.dispatchEvent(new MouseWheelEvent(vp, MouseWheelEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, turns[t]));
            assertEquals(firsts[t], vp.getFirstImage());
            for (int j = 0; j < 4; j++)
                assertSame(imgs[firsts[t] + j].img, vp.getPorts()[j].getFrame().getPixelData());
        }
        // With one image the other ports keep no frame.
        vp.setImages(new SampleImage[] {imgs[0]});
        assertNull(vp.getPorts()[1].getFrame());
    }
}
