package com.ge.med.terra.jami;

/**
 * Keeps the viewports of an application; the MediaViewer holds one and calls none of it.
 */
public class XpViewportManager {
}
