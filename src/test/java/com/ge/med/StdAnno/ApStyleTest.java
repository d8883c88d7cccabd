package com.ge.med.StdAnno;

import static org.junit.Assert.*;

import com.ge.med.idc.XjDicomObject;
import com.ge.med.idc.XjTagValue;
import java.util.Locale;
import org.junit.Test;

public class ApStyleTest {

    @Test
    public void stringRules() {
        assertEquals("DOE^JANE", ApStyle.clean(" DOE^JANE \0"));
        assertEquals("", ApStyle.clean(null));
        assertEquals("JANE^^", ApStyle.midstr("DOE^JANE^^", 4, 10));
        assertEquals("", ApStyle.midstr("DOE", 5, 2));
        assertEquals("", ApStyle.midstr("DOE", 0, -1));
        assertEquals(1.5f, ApStyle.toFloat(" 1.5\\2.5"), 0);
        assertEquals(0f, ApStyle.toFloat("n/a"), 0);
    }

    @Test
    public void decimalFormatRoundsHalfUpWithDotInAnyLocale() {
        Locale was = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("0.850", ApStyle.decimalFormat("###0.000", 3, 0.85f));
            assertEquals("1235", ApStyle.decimalFormat("###0", 3, 1234.5));
        } finally {
            Locale.setDefault(was);
        }
    }

    @Test
    public void accessorGivesOneValueAsText() {
        ApStyle.ValueAccessor a = new ApStyle.ValueAccessor(new XjDicomObject() {
            public Object getValue(int group, int element) {
                return element == 1 ? "400\\500" : element == 2 ? new int[] {7, 8} : null;
            }

            public int getValues(XjTagValue[] tv) {
                return 0;
            }
        });
        assertEquals("500", a.getValue(0x28, 1, 1, 2).apdString);
        assertEquals("7", a.getValue(0x28, 2, 0, 2).apdString);
        ApDicomElement absent = a.getValue(0x28, 3, 0, 2);
        assertFalse(absent.isValued);
        assertEquals("", absent.apdString);
    }
}
