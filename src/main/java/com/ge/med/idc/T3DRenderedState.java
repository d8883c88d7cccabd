package com.ge.med.idc;

/**
 * The camera of the picture a 3D view last drew.
 */
public interface T3DRenderedState {
    double[] getRenderedEyePoint(double[] eye);

    double[] getRenderedLookPoint(double[] look);

    double[] getRenderedUp(double[] up);
}
