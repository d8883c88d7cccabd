package com.ge.med.idc;

/**
 * Renders a volume into output buffers given by the caller: an RGB buffer (int per pixel) and a luminance
 * buffer (signed short per pixel); which one a render style fills is told by getPixelBuffer().
 */
public interface T3DRenderEngine {
    /** the volume model to render (of the kind the engine knows) */
    void setVolumeModel(Object volumeModel);

    String[] getSupportedRenderStyles();

    void setRenderStyle(String style);

    void setOutput(int[] rgb, short[] luminance, int width, int height);

    int getNumOutputs();

    int getBufferWidth();

    int getBufferHeight();

    /** the buffer the render style fills: the int[] or the short[] of setOutput */
    Object getPixelBuffer();

    void clearBuffers();

    /** prepares a new picture: call before render or the first pass */
    void initRender();

    /** renders the whole picture of the output in one call */
    void render(int output);

    MultipassAlgorithm getMultipassAlgorithm(int index);
}
