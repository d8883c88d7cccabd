package com.ge.med.terra.jami.remote;

/**
 * A session on a render server.
 */
public interface RmRenderSession {
    /**
     * {"images", folder}: the images of a folder on the server, as an XjImage[] whose images carry
     * their id in (0x9999,0) and their set id in (0x9998,0).
     */
    Object getRemoteData(Object request);

    /** @return the id of a new engine on the server */
    int createEngine(String engine);

    /** Sends a command message to an engine; @return its answer */
    byte[] call(int engineId, byte[] in, int offset, int length);

    void close();
}
