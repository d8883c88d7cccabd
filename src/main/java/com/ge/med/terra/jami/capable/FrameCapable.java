package com.ge.med.terra.jami.capable;

import com.ge.med.terra.jami.XpImage;

/**
 * What shows a current image (frame).
 */
public interface FrameCapable {
	XpImage getFrame();
}
