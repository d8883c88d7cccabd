package com.ge.med.terra.jami.filter;

/**
 * An operation applied to an image before it is shown, as listed in XpImageRenderAttributes.
 */
public interface XpImageOp {
}
