package com.ge.med.idc;

import java.beans.PropertyChangeListener;

/**
 * A 3D view with a camera: eye and look points and an up vector in RAS, and the height in mm the view
 * shows. Camera changes are "camera" property changes. A null array argument makes the method allocate one.
 */
public interface T3DCapable {
    double[] getEyePoint(double[] eye);

    double[] getLookPoint(double[] look);

    double[] getUp(double[] up);

    void setCamera(double[] eye, double[] look, double[] up);

    double getViewHeight();

    /** the box of the shown volume: a corner and its three sides */
    void getWorldBounds(double[] ulc, double[] xside, double[] yside, double[] zside);

    /** this view as the interface of the given name, or null when it is not one */
    Object getCapable(String interfaceName);

    void addPropertyChangeListener(String property, PropertyChangeListener l);

    void repaint();
}
