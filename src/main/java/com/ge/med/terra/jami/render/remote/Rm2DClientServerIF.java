package com.ge.med.terra.jami.render.remote;

import com.ge.med.terra.jami.remote.RmCommand;

import java.nio.ByteBuffer;

/**
 * The 2D render protocol. Commands: 1 render, 2 set fit to viewport, 3 get fit to viewport,
 * 4 set image, 5 get image layer, 6 get number of image layers, 7 set render attributes,
 * 8 clip graphics, 9 set output size, 10 get multi-pass algorithms, 11 clear buffers,
 * 12 set image layer.
 */
public interface Rm2DClientServerIF {
    /** Server side: @return the id of a new engine */
    int createEngine(String engine);

    /** Server side: runs an encoded command; @return the encoded answer, or null */
    ByteBuffer processCommand(byte[] in);

    /** Client side: encodes a command and sends it; @return the decoded answer */
    Object remoteCommand(RmCommand cmd);
}
