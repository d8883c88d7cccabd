/*
 * Holds the tags and pixels that tests feed into ports and slices. The constructor fills a grey
 * ushort raster and the size tags; ct adds geometry, windowing and rescale tags; getValue and
 * getValues read the tag map.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.XjImage;
import com.ge.med.idc.XjTagValue;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.awt.image.RenderedImage;
import java.util.HashMap;
import java.util.Map;

/** An image as the data layer gives it: tags (group << 16 | element) and grey ushort pixels. */
public class SampleImage implements XjImage {
    public final Map<Integer, Object> tags = new HashMap<Integer, Object>();
    public final BufferedImage img;

    public SampleImage(int w, int h, short[] px) {
        img = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
        // Copies px into the raster's own buffer of w*h entries; a longer px throws, a shorter one
        // leaves the rest zero.
        System.arraycopy(px, 0, ((DataBufferUShort) img.getRaster().getDataBuffer()).getData(), 0, px.length);
        tags.put(0x00280010, h);
        tags.put(0x00280011, w);
    }

    /** A CT slice: signed 16 bits, window 40/400, rescale -1024, 2.5 mm pixels at (-80,-80,0). */
    public static SampleImage ct(int w, int h, short[] px) {
        SampleImage s = new SampleImage(w, h, px);
        Object[] kv = {0x00200032, "-80\\-80\\0", 0x00200037, "1\\0\\0\\0\\1\\0", 0x00280030, "2.5\\2.5",
            0x00280100, 16, 0x00280101, 16, 0x00280103, 1, 0x00281050, "40", 0x00281051, "400",
            0x00281052, "-1024", 0x00281053, "1"};
        // Pairs are put in order, so a repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2)
            s.tags.put((Integer) kv[i], kv[i + 1]);
        return s;
    }

    public Object getValue(int group, int element) {
        return tags.get(group << 16 | element);
    }

    public int getValues(XjTagValue[] tv) {
        int n = 0;
        for (XjTagValue t : tv)
            if ((t.value = getValue(t.group, t.element)) != null) n++;
        return n;
    }

    public RenderedImage getPixelData() {
        return img;
    }
}
