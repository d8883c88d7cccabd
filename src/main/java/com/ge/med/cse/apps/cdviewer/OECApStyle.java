/*
 * Sets up two groups, both on, four double-valued runtime variables and seven segments sharing one
 * appearance. build reads values through valueAccessor and the runtime variables and writes every
 * segment's text, addressing segments by corner, line and place, whereas seg takes line, corner
 * and place in that order. Patient data goes to the top corners and display values to the bottom
 * ones.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.StdAnno.ApAppearance;
import com.ge.med.StdAnno.ApDicomElement;
import com.ge.med.StdAnno.ApGroup;
import com.ge.med.StdAnno.ApLocation;
import com.ge.med.StdAnno.ApSeg;
import com.ge.med.StdAnno.ApStyle;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * Annotation style for XA and RF images: patient name and ID, study date, the frame shown out
 * of the image's frames, window width and centre and zoom. Its runtime variables are
 * windowWidth, windowLevel, zoomFactor and frame (counted from 0). Every build rebuilds all
 * texts.
 */
public class OECApStyle extends ApStyle {

    /**
     * Holds the last value and whether one was ever set; the inherited reset does nothing, so
     * values persist across setValueSource calls.
     */
    class rtVar extends doubleAssigner {
        double value;
        boolean valued;

        public void setValue(double v) {
            value = v;
            valued = true;
        }
    }

    public OECApStyle() {
        // Group index 0 holds patient data and 1 display data; segments refer to these indexes by
        // groupNumber.
        nbGroups = 2;
        groupOn = new boolean[nbGroups];
        groupName = new String[] {"PatientInfo", "DisplayParams"};
        for (int i = 0; i < nbGroups; i++) {
            ApGroup g = new ApGroup(this, groupName[i], i);
            addTopGroup(g);
            addGroup(g);
        }
        // Each variable is a doubleAssigner, so int values are widened and String values go
        // through toFloat.
        assigners.put("windowWidth", new rtVar());
        assigners.put("windowLevel", new rtVar());
        assigners.put("zoomFactor", new rtVar());
        assigners.put("frame", new rtVar());
        // Decimal group,element pairs of the four values build reads.
        dicomElements = new String[] {"16,16", "16,32", "8,32", "40,8"};
        seg(0, 1, 0, "dispPatName", 0);
        seg(1, 1, 0, "dispPatientId", 0);
        seg(0, 3, 0, "dispStudyDate", 0);
        seg(0, 5, 0, "dispFrame", 1);
        seg(-1, 7, 0, "dispWindowWidth", 1);
        seg(-1, 7, 1, "dispWindowLevel", 1);
        seg(0, 7, 0, "dispZoom", 1);
    }

    void seg(int line, int corner, int place, String name, int group) {
        ApSeg seg = new ApSeg();
        seg.location = new ApLocation(line, corner, place);
        seg.appearance = new ApAppearance(1, 0, 0, "#FFC800");
        // Taken before the segment is added, so the keys run 0 to 6 in this order.
        seg.annotationKey = getNumberOfLocations();
        seg.priority = 10;
        seg.name = name;
        seg.groupNumber = group;
        setSeg(seg);
    }

    String show(String var, String label, String pattern) {
        rtVar v = (rtVar) assigners.get(var);
        // A variable never set shows " " (still drawn, as it is not null); "###0" rounds half up,
        // e.g. 399.5 gives "WW: 400".
        return v.valued ? label + decimalFormat(pattern, 1, v.value) : " ";
    }

    public void build(ApStyle overrider) {
        ApDicomElement name = valueAccessor.getValue(16, 16, 0, 2);
        // The added "^^" guarantees at least three parts, so parts[1] exists: "A^B" gives "A,B",
        // "A" gives "A," and an absent element gives " ".
        String[] parts = clean(name.apdString).concat("^^").split("\\^", -1);
        setSegStringAt(1, 0, 0, name.isValued ? parts[0] + "," + parts[1] : " ");
        setSegStringAt(1, 1, 0, clean(valueAccessor.getValue(16, 32, 0, 2).apdString));
        String date = clean(valueAccessor.getValue(8, 32, 0, 2).apdString);
        try {
            // A yyyyMMdd value becomes day, English month abbreviation and year; an empty or
            // unparseable value keeps the cleaned raw text.
            date = LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE).format(DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US));
        } catch (DateTimeParseException e) {
        }
        setSegStringAt(3, 0, 0, date);
        ApDicomElement frames = valueAccessor.getValue(40, 8, 0, 2);
        // Frame counts from 0, so 1 is added; an unset frame shows 1, and a fractional one is
        // truncated.
        int frame = (int) ((rtVar) assigners.get("frame")).value + 1;
        // With no frame count in the image the total shows as 1.
        setSegStringAt(5, 0, 0, "Frame: " + frame + "/" + (frames.isValued ? clean(frames.apdString) : "1"));
        setSegStringAt(7, -1, 0, show("windowWidth", "WW: ", "###0"));
        setSegStringAt(7, -1, 1, show("windowLevel", "WC: ", "###0"));
        setSegStringAt(7, 0, 0, show("zoomFactor", "Zoom: ", "###0.000"));
    }
}
