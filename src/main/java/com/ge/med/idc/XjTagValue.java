package com.ge.med.idc;

/**
 * A DICOM element: its group, element and value, filled in by
 * {@link XjDicomObject#getValues(XjTagValue[])}.
 */
public class XjTagValue {
    public int group;
    public int element;
    public Object value;

    public XjTagValue() {
    }

    public XjTagValue(int group, int element) {
        this.group = group;
        this.element = element;
    }
}
