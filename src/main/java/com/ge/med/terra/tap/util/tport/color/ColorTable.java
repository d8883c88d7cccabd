package com.ge.med.terra.tap.util.tport.color;

/**
 * Named pseudo-color tables of 256 opaque ARGB entries.
 */
public class ColorTable {

    /** "hot": black through red and yellow to white; any other name gives null. */
    public static int[] getColorTable(String name) {
        if (!"hot".equalsIgnoreCase(name))
            return null;
        int[] t = new int[256];
        for (int i = 0; i < 256; i++)
            t[i] = 0xff000000 | ramp(i, 0) << 16 | ramp(i, 1) << 8 | ramp(i, 2);
        return t;
    }

    /** Channel c (0 red, 1 green, 2 blue) rises over the c-th third of the table. */
    private static int ramp(int i, int c) {
        return Math.max(0, Math.min(255, i * 3 - c * 255));
    }
}
