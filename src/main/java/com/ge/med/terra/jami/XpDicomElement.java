package com.ge.med.terra.jami;

import com.ge.med.idc.XjTagValue;

import java.util.StringTokenizer;

/**
 * A DICOM element read through {@link XpDicomObject}; the value is as the data layer gives it
 * (numbers as Integer, decimal and multi-valued strings as String).
 */
public class XpDicomElement extends XjTagValue {

    public XpDicomElement(int group, int element) {
        super(group, element);
    }

    /** The values split at backslashes; null when there is none or one is no number. */
    public double[] getDoubleArrayValue() {
        if (value instanceof Number)
            return new double[] {((Number) value).doubleValue()};
        if (value == null)
            return null;
        StringTokenizer st = new StringTokenizer(value.toString(), "\\ ");
        double[] d = new double[st.countTokens()];
        try {
            for (int i = 0; i < d.length; i++)
                d[i] = Double.parseDouble(st.nextToken());
        } catch (NumberFormatException e) {
            return null;
        }
        return d;
    }

    /** The first value as an int, 0 when there is none. */
    public int getIntValue() {
        double[] d = getDoubleArrayValue();
        return d == null || d.length == 0 ? 0 : (int) d[0];
    }
}
