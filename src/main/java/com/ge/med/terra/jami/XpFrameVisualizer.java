package com.ge.med.terra.jami;

/**
 * Something that shows one frame (image) at a time.
 */
public interface XpFrameVisualizer {
    /** @return the frame shown, or null */
    XpImage getFrame();
}
