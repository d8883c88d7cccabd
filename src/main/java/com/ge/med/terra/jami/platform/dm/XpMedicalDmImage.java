/*
 * Adapts DMImages to the XjMedicalImage type by passing each to the superclass constructor, and
 * wrapDMImages converts a whole array, keeping order and length.
 */
package com.ge.med.terra.jami.platform.dm;

import com.ge.med.terra.jami.image.XjMedicalImage;
import com.ge.med.terra.tap.dm.DMImage;

/**
 * An XjMedicalImage over a DMImage.
 */
public class XpMedicalDmImage extends XjMedicalImage {

    public XpMedicalDmImage(DMImage image) {
        super(image);
    }

    public static XpMedicalDmImage[] wrapDMImages(DMImage[] images) {
        XpMedicalDmImage[] w = new XpMedicalDmImage[images.length];
        for (int i = 0; i < images.length; i++)
            w[i] = new XpMedicalDmImage(images[i]);
        return w;
    }
}
