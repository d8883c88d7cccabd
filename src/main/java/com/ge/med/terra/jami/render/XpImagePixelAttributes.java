/*
 * Holds the per-image windowing state that PixelWindowing.fillColorTable reads: window width and
 * level in the image's rescaled units, an inverse-video flag and an optional IndexColorModel.
 * Copying, clone and equality all act on these four fields. The colormap is shared and compared by
 * reference, not by content.
 */
package com.ge.med.terra.jami.render;

import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;

/**
 * XpImage Pixel Display Attributes
 *
 */
public class XpImagePixelAttributes {

  public XpImagePixelAttributes() { }

  /**
   * Copy constructor; the result starts with the same four values as other and shares its colormap
   * object.
   */
  public XpImagePixelAttributes(XpImagePixelAttributes other) { set(other); }

  public final void set(XpImagePixelAttributes other) {
    windowWidth = other.windowWidth;
    windowLevel = other.windowLevel;
    colormap = other.colormap;
    inverseVideo = other.inverseVideo;
  }

  public Object clone() {
    return new XpImagePixelAttributes(this);
  }

  /**
   * Overload that takes this class rather than Object, so it delegates to equalsPixelTransfer and
   * compares all four fields.
   */
  public final boolean equals(XpImagePixelAttributes other) { return equalsPixelTransfer(other); }

  // Windowing Attributes
  private double windowWidth = 600.0;
  private double windowLevel = 1200.0;

  public final double getWindowWidth()        { return windowWidth; }
  public final double getWindowLevel()        { return windowLevel; }
  /**
   * Converts a min/max range to width and midpoint; for example min 900 and max 1500 give width
   * 600 and level 1200, which are the defaults.
   */
  public final void setWindowMinMax(double min, double max) {
    windowWidth = max - min;
    windowLevel = (max + min)/2.0;
  }
  /**
   * winMax works out to level + width/2, so winMin is level - width/2; with the defaults 600/1200
   * this returns 900.
   */
  public final double getWindowMin() {
    double winMax = (2 * windowLevel + windowWidth) / 2;
    double winMin = 2 * windowLevel - winMax;
    return winMin;
  }

  public final double getWindowMax() {
    double winMax = (2 * windowLevel + windowWidth) / 2;
    return winMax;
  }

  /**
   * Negative widths are ignored and the previous width is kept.
   */
  public final void setWindowWidth(double w)  { if(w >= 0) windowWidth = w; }
  public final void setWindowLevel(double l)  { windowLevel = l; }
  /**
   * Like setWindowWidth, a negative ww leaves the width unchanged, but the level is always
   * applied.
   */
  public final void setWindowing(double ww, double wl) {
    if(ww >= 0) windowWidth = ww;
    windowLevel = wl;
  }

  private boolean inverseVideo = false;
  public final void setVideoInverted(boolean inverse) { inverseVideo = inverse; }
  public final boolean isVideoInverted() { return inverseVideo; }

  private IndexColorModel colormap = null;
  public final IndexColorModel getColormap() { return colormap; }
  public void setColormap(IndexColorModel c) { colormap = c; }
  public void setColormap(int[] cMap) {
    // Builds a 16-bit index model with one entry per element of cMap, no alpha, no transparent
    // index and a ushort transfer type.
    IndexColorModel colorModel = new IndexColorModel(16, cMap.length, cMap, 0, false, -1, DataBuffer.TYPE_USHORT);
    setColormap(colorModel);
  }

  public final void clearColorMap() { colormap = null; }



  //
  // Comparisons
  //

  public final boolean equalsPixelTransfer(XpImagePixelAttributes other) {
    if(this == other)
      return true;
    if( windowWidth      != other.windowWidth      ) return false;
    if( windowLevel      != other.windowLevel      ) return false;
    // The colormap is compared by identity, so two equal-content color models still count as
    // different.
    if( colormap         != other.colormap         ) return false;
    if( inverseVideo     != other.inverseVideo     ) return false;
    return true;
  }


  public final boolean equalsPixelTransfer(
      double windowWidth, double windowLevel, boolean invVideo, IndexColorModel colormap) {

    if( windowWidth      != this.windowWidth      ) return false;
    if( windowLevel      != this.windowLevel      ) return false;
    if( colormap         != this.colormap         ) return false;
    if( invVideo         != this.inverseVideo     ) return false;
    return true;
  }


  /** Reset values to reasonable defaults. */
  public final void reset() {
    // Only inverse video and the colormap are reset; window width and level keep their current
    // values.
    inverseVideo = false;
    colormap = null;
  }


  public final void resetPixel(double ww, double wl) {
    windowLevel = wl;
    windowWidth = ww;
    inverseVideo   = false;
    colormap = null;
  }

  public String toString() {
    return this.getClass().getName() +
      ": {" + windowWidth +
      "W " + windowLevel +
      "L " + colormap + "=colormap " +
      "[" + inverseVideo + "]=inverseVideo";
  }
}
