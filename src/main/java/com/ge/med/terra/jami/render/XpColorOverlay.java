package com.ge.med.terra.jami.render;

/**
 * A color overlay drawn over an image; XpImageRenderAttributes holds it and compares it by identity.
 */
public class XpColorOverlay {
}
