package com.ge.med.idc;

/**
 * An object whose DICOM values can be read by group and element.
 */
public interface XjDicomObject {
    /** @return the value of the element, or null when the object has none */
    Object getValue(int group, int element);

    /**
     * Fills the value of each given element.
     * @return the number of elements that got a value
     */
    int getValues(XjTagValue[] tv);
}
