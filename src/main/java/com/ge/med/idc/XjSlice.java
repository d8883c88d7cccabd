package com.ge.med.idc;

/**
 * The plane of an image in patient space.
 */
public interface XjSlice {
}
