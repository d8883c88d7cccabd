package com.ge.med.terra.jami.render.remote;

/**
 * The 2D render protocol. Commands: 1 render, 2 set fit to viewport, 3 get fit to viewport,
 * 4 set image, 5 get image layer, 6 get number of image layers, 7 set render attributes,
 * 8 clip graphics, 9 set output size, 10 get multi-pass algorithms, 11 clear buffers,
 * 12 set image layer.
 */
public interface Rm2DClientServerIF {
}
