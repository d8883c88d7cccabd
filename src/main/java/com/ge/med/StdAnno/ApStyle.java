package com.ge.med.StdAnno;

import com.ge.med.idc.XjDicomObject;
import java.lang.reflect.Array;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Base of the annotation styles. A style places its segments (setSeg) in groups, keeps one
 * assigner per runtime variable and reads DICOM values through valueAccessor; build fills the
 * segments' texts. To draw a style: setValueSource(image) whenever the image changes,
 * setRTVar("windowWidth", ww), setRTVar("windowLevel", wl), setRTVar("zoomFactor", zoom),
 * build(null), then draw getLines().
 */
public abstract class ApStyle {

    /** Sets a runtime variable held as a String; setValue marks what it changes for rebuild. */
    public abstract static class StringAssigner {
        public abstract void setValue(String v);
    }

    public abstract static class intAssigner {
        public abstract void setValue(int v);
    }

    public abstract static class doubleAssigner {
        public abstract void setValue(double v);
    }

    /** Gives a style the values of one DICOM object; with no object every element is absent. */
    public static class ValueAccessor {
        XjDicomObject source;

        public ValueAccessor(XjDicomObject source) {
            this.source = source;
        }

        /**
         * index picks one value of a multi-valued element (0 the first); type is the form the
         * style asks for, the value is always given as text.
         */
        public ApDicomElement getValue(int group, int element, int index, int type) {
            Object v = source == null ? null : source.getValue(group, element);
            if (v instanceof String) {
                String[] values = ((String) v).split("\\\\", -1);
                v = index < values.length ? values[index] : null;
            } else if (v != null && v.getClass().isArray()) {
                v = index < Array.getLength(v) ? Array.get(v, index) : null;
            }
            return v == null ? new ApDicomElement("", false) : new ApDicomElement(String.valueOf(v), true);
        }
    }

    protected int nbGroups;
    protected boolean[] groupOn;
    protected String[] groupName;
    protected Hashtable<String, Object> assigners = new Hashtable<String, Object>();
    protected String[] dicomElements;
    protected ValueAccessor valueAccessor = new ValueAccessor(null);
    Vector<ApGroup> topGroups = new Vector<ApGroup>();
    Vector<ApGroup> groups = new Vector<ApGroup>();
    Vector<ApSeg> segs = new Vector<ApSeg>();

    /** Fills the segments' texts; overrider is unused by these styles (pass null). */
    public abstract void build(ApStyle overrider);

    /** Marks every text for rebuild; a style that keeps texts between builds clears them here. */
    public void reset() {
    }

    public void setValueSource(XjDicomObject source) {
        valueAccessor = new ValueAccessor(source);
        reset();
    }

    /** Sets the runtime variable of that name, converting the value to the assigner's type. */
    public void setRTVar(String name, String value) {
        Object a = assigners.get(name);
        if (a instanceof StringAssigner) {
            ((StringAssigner) a).setValue(value);
        } else if (a != null) {
            setRTVar(name, (double) toFloat(value));
        }
    }

    public void setRTVar(String name, int value) {
        Object a = assigners.get(name);
        if (a instanceof intAssigner) {
            ((intAssigner) a).setValue(value);
        } else if (a instanceof StringAssigner) {
            ((StringAssigner) a).setValue(String.valueOf(value));
        } else {
            setRTVar(name, (double) value);
        }
    }

    public void setRTVar(String name, double value) {
        Object a = assigners.get(name);
        if (a instanceof doubleAssigner) {
            ((doubleAssigner) a).setValue(value);
        } else if (a instanceof intAssigner) {
            ((intAssigner) a).setValue((int) Math.round(value));
        } else if (a instanceof StringAssigner) {
            ((StringAssigner) a).setValue(String.valueOf(value));
        }
    }

    protected void addTopGroup(ApGroup g) {
        topGroups.add(g);
    }

    /** Adds a group, switched on. */
    protected void addGroup(ApGroup g) {
        groups.add(g);
        groupOn[g.number] = true;
    }

    protected void setSeg(ApSeg seg) {
        segs.add(seg);
    }

    /** Sets the text of the segment at ApLocation(line, corner, place). */
    protected void setSegStringAt(int corner, int line, int place, String text) {
        for (ApSeg s : segs) {
            if (s.location.corner == corner && s.location.line == line && s.location.place == place) {
                s.text = text;
            }
        }
    }

    /**
     * The built segments of the groups that are on, one array per line of a corner, each in
     * place order (drawn one space apart), the lines ordered by corner then line.
     */
    public ApSeg[][] getLines() {
        ArrayList<ApSeg> shown = new ArrayList<ApSeg>();
        for (ApSeg s : segs) {
            if (s.text != null && groupOn[s.groupNumber]) {
                shown.add(s);
            }
        }
        shown.sort((a, b) -> a.location.corner != b.location.corner ? a.location.corner - b.location.corner
                : a.location.line != b.location.line ? a.location.line - b.location.line : a.location.place - b.location.place);
        ArrayList<ApSeg[]> lines = new ArrayList<ApSeg[]>();
        for (int i = 0, j; i < shown.size(); i = j) {
            ApLocation l = shown.get(i).location;
            for (j = i + 1; j < shown.size() && shown.get(j).location.corner == l.corner && shown.get(j).location.line == l.line; j++) {
            }
            lines.add(shown.subList(i, j).toArray(new ApSeg[0]));
        }
        return lines.toArray(new ApSeg[0][]);
    }

    public int getNumberOfLocations() {
        return segs.size();
    }

    /** The text without surrounding blanks and padding; null gives "". */
    public static String clean(String s) {
        return s == null ? "" : s.trim();
    }

    /** Up to length characters from start, cut to the string's bounds. */
    public static String midstr(String s, int start, int length) {
        start = Math.max(0, Math.min(start, s.length()));
        return s.substring(start, Math.max(start, Math.min(s.length(), start + length)));
    }

    public static int strindex(String s, String sub) {
        return s.indexOf(sub);
    }

    public static int strlen(String s) {
        return s.length();
    }

    public static boolean isBlank(String s) {
        return clean(s).length() == 0;
    }

    /** The first value of a DICOM number string; 0 when it is not a number. */
    public static float toFloat(String s) {
        try {
            return Float.parseFloat(String.valueOf(s).split("\\\\", -1)[0].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The value in a java.text.DecimalFormat pattern, "." for decimals, halves rounded up;
     * kind tags the value's source in the generated styles and does not change the result.
     */
    public static String decimalFormat(String pattern, int kind, double value) {
        DecimalFormat f = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        f.setRoundingMode(RoundingMode.HALF_UP);
        return f.format(value);
    }
}
