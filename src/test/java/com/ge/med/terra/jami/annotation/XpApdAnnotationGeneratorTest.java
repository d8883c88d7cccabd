/*
 * Checks that an annotation generator built from a modality-to-style property table paints only
 * for images whose modality has an entry, and that what it paints tracks the port's window. The
 * image helper builds blank 8x8 samples whose modality and other tags come from its arguments. The
 * paint helper draws onto a black 300x300 buffer and returns the pixels so that whole frames can
 * be compared.
 */
package com.ge.med.terra.jami.annotation;

import static org.junit.Assert.*;

import com.ge.med.terra.jami.SampleImage;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpSingularPortTest;

import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Properties;
import org.junit.Test;

public class XpApdAnnotationGeneratorTest {
    static SampleImage image(String modality, Object... kv) {
        SampleImage s = new SampleImage(8, 8, new short[64]);
        s.tags.put(0x00080060, modality);
        // kv is read as alternating tag and value pairs, so it must have even length.
        for (int i = 0; i < kv.length; i += 2)
            s.tags.put((Integer) kv[i], kv[i + 1]);
        return s;
    }

    /** The pixels that the generator paints over a black port. */
    static int[] paint(XpApdAnnotationGenerator g, XpSingularPort p) {
        // A new TYPE_INT_RGB buffer is all zero, so any pixel the generator leaves alone reads
        // back as opaque black, 0xff000000.
        BufferedImage b = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        g.paint(p, b.createGraphics());
        return b.getRGB(0, 0, 300, 300, null, 0, 300);
    }

    @Test
    public void styleByModalityFollowsTheWindow() {
        Properties props = new Properties();
        props.setProperty("DX", "com.ge.med.cse.apps.cdviewer.DXDisplayApStyle");
        props.setProperty("XA", "com.ge.med.cse.apps.cdviewer.OECApStyle");
        XpApdAnnotationGenerator g = new XpApdAnnotationGenerator(props);
        XpSingularPort p = new XpSingularPort();
        p.setSize(300, 300);
        // CT has no entry in props, so the generator must leave every pixel black.
        p.setImage(image("CT"));
        int[] none = paint(g, p);
        for (int i = 0; i < none.length; i++)
            assertEquals(0xff000000, none[i]);
        p.setImage(image("DX", 0x00100010, "DOE^JANE", 0x00281050, "2000", 0x00281051, "4000"));
        int[] dx = paint(g, p);
        assertFalse(Arrays.equals(none, dx));
        // The left-button drag from the centre changes the port's window, and the annotation must
        // show the new values.
        XpSingularPortTest.drag(p, InputEvent.BUTTON1_DOWN_MASK, 150, 150, 10, -2);
        assertFalse(Arrays.equals(dx, paint(g, p))); // the window shown follows the drag

        p.setImage(image("XA", 0x00100010, "DOE^JANE", 0x00280008, "6"));
        int[] xa = paint(g, p);
        assertFalse(Arrays.equals(none, xa));
        assertFalse(Arrays.equals(dx, xa));
        // Going back to a modality without a style must give the blank frame again, so no style
        // may linger from the XA image.
        p.setImage(image("CT"));
        assertArrayEquals(none, paint(g, p));
    }
}
