package com.ge.med.StdAnno;

/**
 * A DICOM value as a style reads it: its text, "" when the element is absent, and whether
 * the element is present.
 */
public class ApDicomElement {
    public String apdString;
    public boolean isValued;

    public ApDicomElement(String apdString, boolean isValued) {
        this.apdString = apdString;
        this.isValued = isValued;
    }
}
