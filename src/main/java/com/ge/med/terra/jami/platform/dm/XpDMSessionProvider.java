/*
 * Opens a DMSession from the given arguments and lists its images as XpMedicalImages. It walks the
 * session's related "series" objects in order and wraps each series' images one for one.
 */
package com.ge.med.terra.jami.platform.dm;

import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The images of a DMSession (opened with the session's arguments, e.g. {"file", folder}) as
 * XpMedicalImages, series after series.
 */
public class XpDMSessionProvider {
    private DMSession session;

    public XpDMSessionProvider(String[] args) {
        session = new DMSession(args);
    }

    public XpMedicalImage[] getImages() {
        List<XpMedicalImage> l = new ArrayList<XpMedicalImage>();
        DMObject[] series = session.getRelated("series");
        // A null series list, or a null image list for a series, is skipped, so an empty session
        // yields an empty array rather than null.
        for (int i = 0; series != null && i < series.length; i++) {
            DMImage[] images = series[i].getImages(null);
            if (images != null)
                l.addAll(Arrays.asList(XpMedicalDmImage.wrapDMImages(images)));
        }
        return l.toArray(new XpMedicalImage[l.size()]);
    }
}
