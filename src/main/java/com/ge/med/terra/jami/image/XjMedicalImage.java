package com.ge.med.terra.jami.image;

import com.ge.med.idc.XjImage;
import com.ge.med.terra.jami.XpMedicalImage;

import java.awt.image.RenderedImage;

/**
 * An XpMedicalImage over any XjImage: values and pixels are read from it.
 */
public class XjMedicalImage extends XpMedicalImage {
    private final XjImage image;

    public XjMedicalImage(XjImage image) {
        this.image = image;
    }

    public Object getValue(int group, int element) {
        return image.getValue(group, element);
    }

    public RenderedImage getPixelData() {
        return image.getPixelData();
    }
}
