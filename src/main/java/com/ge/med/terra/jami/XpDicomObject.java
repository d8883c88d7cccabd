package com.ge.med.terra.jami;

/**
 * An image whose DICOM elements can be read into XpDicomElements.
 */
public interface XpDicomObject {
    /** Fills e.value; @return 0 when the element was read, nonzero when the object has none. */
    int getValue(XpDicomElement e);

    /** @return 0 when every element was read, else the number of elements missing */
    int getValues(XpDicomElement[] e);
}
