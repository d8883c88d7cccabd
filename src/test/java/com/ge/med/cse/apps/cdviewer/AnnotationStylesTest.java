/*
 * Checks the overlay text that two annotation styles build from image tags and runtime variables.
 * A map-backed DICOM object supplies the tags, build flattens every segment and every joined line
 * into one list, and each test asserts the expected strings for names, times, window values,
 * frames and zoom.
 */
package com.ge.med.cse.apps.cdviewer;

import static org.junit.Assert.*;

import com.ge.med.StdAnno.ApSeg;
import com.ge.med.StdAnno.ApStyle;
import com.ge.med.idc.XjDicomObject;
import com.ge.med.idc.XjTagValue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;

public class AnnotationStylesTest {

    /**
     * Arguments alternate key and value and must come in pairs; keys are packed as group << 16 |
     * element, which getValue rebuilds for the lookup.
     */
    static XjDicomObject image(Object... tagsAndValues) {
        final HashMap<Object, Object> m = new HashMap<Object, Object>();
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            m.put(tagsAndValues[i], tagsAndValues[i + 1]);
        }
        return new XjDicomObject() {
            public Object getValue(int group, int element) {
                return m.get(group << 16 | element);
            }

            // Reports no values, so the styles here see tags only through getValue.
            public int getValues(XjTagValue[] tv) {
                return 0;
            }
        };
    }

    /**
     * Adds each segment's trimmed text, then the whole line joined by single spaces, so a test can
     * match one field or a full line; spacing inside a segment is kept, as in "WW: 4000  WC:
     * 2000".
     */
    static List<String> build(ApStyle s) {
        // Called before each read, so the lines reflect the latest value source and variables.
        s.build(null);
        List<String> texts = new ArrayList<String>();
        for (ApSeg[] line : s.getLines()) {
            String joined = "";
            for (ApSeg seg : line) {
                texts.add(seg.text.trim());
                joined += " " + seg.text;
            }
            texts.add(joined.trim());
        }
        return texts;
    }

    @Test
    public void dxStyleShowsImageAndWindow() {
        DXDisplayApStyle s = new DXDisplayApStyle();
        s.setValueSource(image(0x00100010, "DOE^JANE", 0x00100020, "PID-0042", 0x00080022, "20260412",
                0x00080032, "143005", 0x00180060, "120", 0x00281050, "2000", 0x00281051, "4000"));
        s.setRTVar("windowWidth", 4000);
        s.setRTVar("windowLevel", 2000);
        s.setRTVar("zoomFactor", 1.5);
        List<String> t = build(s);
        assertTrue(t.toString(), t.containsAll(Arrays.asList("DOE,JANE", "PID-0042", "12-Apr-2026", "14:30:05",
                "120 kVp", "WW: 4000", "WC: 2000", "WW: 4000  WC: 2000", "Zoom: 1.500")));

        // 350.6 must appear as 351, so the width is rounded for display, not truncated.
        s.setRTVar("windowWidth", 350.6);
        assertTrue(build(s).contains("WW: 351  WC: 2000"));

        // A new source holding only a name must leave no value from the previous image in the
        // text.
        s.setValueSource(image(0x00100010, "ROE^RICHARD"));
        t = build(s);
        assertTrue(t.contains("ROE,RICHARD"));
        assertFalse(t.contains("PID-0042"));
    }

    @Test
    public void oecStyleShowsFrameAndWindow() {
        OECApStyle s = new OECApStyle();
        s.setValueSource(image(0x00100010, "DOE^JANE", 0x00100020, "PID-0042", 0x00080020, "20260412", 0x00280008, "6"));
        s.setRTVar("windowWidth", 1000);
        s.setRTVar("windowLevel", 500.0);
        s.setRTVar("zoomFactor", 2);
        // Frame 2 shows as "Frame: 3/6", one-based, with the total taken from the image's tags;
        // level 500.0 prints as 500 and zoom 2 as 2.000.
        s.setRTVar("frame", 2);
        assertTrue(build(s).containsAll(Arrays.asList("DOE,JANE", "PID-0042", "12-Apr-2026", "Frame: 3/6",
                "WW: 1000 WC: 500", "Zoom: 2.000")));
    }
}
