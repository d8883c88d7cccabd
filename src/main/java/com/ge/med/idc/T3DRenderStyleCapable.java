package com.ge.med.idc;

/**
 * A 3D view drawn in a render style ("VOLUME", "MIP", "REFORMAT").
 */
public interface T3DRenderStyleCapable {
    String getRenderStyle();
}
