package com.ge.med.terra.jami;

import java.awt.Color;

/**
 * Settings shared by every port and ROI of the application.
 */
public class XpAppContext {
    private static Color selectedColor = Color.yellow;
    private static Color unSelectedColor = Color.green;
    private static boolean shadowed = false;

    public static void setSelectedColor(Color c) { selectedColor = c; }
    public static Color getSelectedColor() { return selectedColor; }
    public static void setUnSelectedColor(Color c) { unSelectedColor = c; }
    public static Color getUnSelectedColor() { return unSelectedColor; }
    /** Handles and ROIs get a black shadow one pixel down and right. */
    public static void setShadowed(boolean b) { shadowed = b; }
    public static boolean isShadowed() { return shadowed; }
}
