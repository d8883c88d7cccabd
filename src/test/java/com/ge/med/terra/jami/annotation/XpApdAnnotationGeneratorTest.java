package com.ge.med.terra.jami.annotation;

import static org.junit.Assert.*;

import com.ge.med.StdAnno.ApSeg;
import com.ge.med.cse.apps.cdviewer.OECApStyle;
import com.ge.med.terra.jami.SampleImage;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpSingularPortTest;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.util.Properties;
import org.junit.Test;

public class XpApdAnnotationGeneratorTest {
    static final Graphics2D G = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB).createGraphics();

    static SampleImage image(String modality, Object... kv) {
        SampleImage s = new SampleImage(8, 8, new short[64]);
        s.tags.put(0x00080060, modality);
        for (int i = 0; i < kv.length; i += 2)
            s.tags.put((Integer) kv[i], kv[i + 1]);
        return s;
    }

    static String text(XpApdAnnotationGenerator g, XpSingularPort p) {
        g.paint(p, G);
        String t = "";
        ApSeg[][] lines = g.getStyle().getLines();
        for (int i = 0; i < lines.length; i++)
            for (int j = 0; j < lines[i].length; j++)
                t += "|" + lines[i][j].text.trim();
        return t + "|";
    }

    @Test
    public void styleByModalityShowsValuesAndWindow() {
        Properties props = new Properties();
        props.setProperty("DX", "com.ge.med.cse.apps.cdviewer.DXDisplayApStyle");
        props.setProperty("XA", "com.ge.med.cse.apps.cdviewer.OECApStyle");
        XpApdAnnotationGenerator g = new XpApdAnnotationGenerator(props);
        XpSingularPort p = new XpSingularPort();
        p.setSize(300, 300);
        p.setImage(image("DX", 0x00100010, "DOE^JANE", 0x00100020, "PID-0042", 0x00080022, "20260412",
            0x00080032, "143005", 0x00180060, "120", 0x00281050, "2000", 0x00281051, "4000"));
        String t = text(g, p);
        for (String s : new String[] {"DOE,JANE", "PID-0042", "12-Apr-2026", "14:30:05", "120 kVp", "WW: 4000", "WC: 2000", "Zoom: 1.000"})
            assertTrue(s + " in " + t, t.contains("|" + s + "|"));

        XpSingularPortTest.drag(p, InputEvent.BUTTON1_DOWN_MASK, 150, 150, 10, -2);
        t = text(g, p);
        assertTrue(t, t.contains("|WW: 4150|WC: 1970|"));

        p.setImage(image("XA", 0x00100010, "DOE^JANE", 0x00280008, "6"));
        assertTrue(text(g, p).contains("|DOE,JANE|"));
        assertTrue(g.getStyle() instanceof OECApStyle);
        p.setImage(image("CT"));
        g.paint(p, G);
        assertNull(g.getStyle());
    }
}
