/*
 * Bundles everything needed to draw one image. The window and colormap settings live in an
 * XpImagePixelAttributes and are reached through forwarding methods. Pan and angle are stored in
 * an XpImageOrientation, while zoom, the presentation size mode, the clip shapes, the image
 * operation list and the color overlay are fields here. Comparison is split into a pixel-transfer
 * check and a geometry check, so a caller can tell whether the color table or the geometry has
 * changed.
 */
package com.ge.med.terra.jami.render;

import com.ge.med.terra.jami.XpImageOrientation;
import com.ge.med.terra.jami.filter.XpImageOp;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.List;

/**
 * XpImage display information
 */
public class XpImageRenderAttributes implements Cloneable {

  // Presentation Size Types
  public final static int SCALE_TO_FIT = 100;
  /**
   * Each presentation size mode is an int code; setPresentationSizeMode stores any int without
   * checking it against these three.
   */
  public final static int TRUE_SIZE    = 101;
  public final static int MAGNIFY      = 102;

  // Affine Attributes
  private Point2D cpan = new Point2D.Double();

  /**
   * Owned instance; set copies into it instead of replacing it, so the reference returned by
   * getImagePixelAttributes stays valid after set.
   */
  private XpImagePixelAttributes ipa = new XpImagePixelAttributes();
  public final XpImagePixelAttributes getImagePixelAttributes() {  return ipa; }

  public final double getWindowWidth() {  return ipa.getWindowWidth(); }
  public final double getWindowLevel() {  return ipa.getWindowLevel(); }
  public final void setWindowMinMax(double min, double max) {  ipa.setWindowMinMax(min, max); }
  public final double getWindowMin() {  return ipa.getWindowMin(); }
  public final double getWindowMax() {  return ipa.getWindowMax(); }
  public final void setWindowWidth(double w)  { ipa.setWindowWidth(w); }
  public final void setWindowLevel(double l)  { ipa.setWindowLevel(l); }
  public final void setWindowing(double ww, double wl) { ipa.setWindowing(ww, wl); }

  /**
   * Returns the same Point2D each call, refreshed from the orientation, so a caller holding it
   * sees it overwritten by the next getPan.
   */
  public final Point2D getPan()   { cpan.setLocation(ior.getPanX(), ior.getPanY()); return cpan; }
  public final double getPanX()   { return ior.getPanX(); }
  public final double getPanY()   { return ior.getPanY(); }
  public final void setPan(Point2D p) { ior.setPan(p); }
  public final void setPan(double panx, double pany) { ior.setPan(panx,pany); }

  private double zoom = 1.0;
  private int presentationSizeMode = SCALE_TO_FIT;    // Type of zoom.

  public final double getZoom() { return zoom; }
  public final void setZoom(double z) { zoom = z; }
  public final int getPresentationSizeMode() { return presentationSizeMode; }
  public final void setPresentationSizeMode(int presentationSizeMode) { this.presentationSizeMode = presentationSizeMode; }

  public final double getAngle() { return ior.getAngle(); }
  public void setAngle(double a) { ior.setAngle(a);}


  public final IndexColorModel getColormap() { return ipa.getColormap(); }
  public void setColormap(IndexColorModel c) { ipa.setColormap(c); }
  public final void setVideoInverted(boolean inverse) { ipa.setVideoInverted(inverse); }
  public final boolean isVideoInverted() { return ipa.isVideoInverted(); }


  /**
   * Raw list of XpImageOp entries, in the order they were added.
   */
  private List imageOpList = new ArrayList();
  public final void addImageOperation(XpImageOp imageOp) { imageOpList.add(imageOp); }

  /**
   * The identity check is needed because clearing first would empty the source list when it is the
   * same object, leaving nothing to copy.
   */
  public final void setImageOperationList(List imgOpList) {
    if (imgOpList == imageOpList)
      return;

    imageOpList.clear();
    int len = imgOpList.size();
    for(int i=0; i < len; i++) {
      imageOpList.add(imgOpList.get(i));
    }
  }

  /**
   * Returns the live list; changes made by the caller change these attributes.
   */
  public final List getImageOperations() { return imageOpList; }

  public final void clearImageOperations() { imageOpList.clear(); }

  public final void clearColorMap() { ipa.clearColorMap(); }


  private XpImageOrientation ior = new XpImageOrientation();
  public final void setImageOrientation(XpImageOrientation aior) { ior.set(aior); }
  public final XpImageOrientation getImageOrientation() { return ior; }

  private XpColorOverlay cOverlay = null;
  public final void setColorOverlay(XpColorOverlay overlay) { cOverlay = overlay; }
  public final XpColorOverlay getColorOverlay() { return cOverlay; }


  public XpImageRenderAttributes() { }

  public XpImageRenderAttributes(XpImageRenderAttributes other) { set(other); }

  /**
   * Copies pixel attributes, zoom, presentation mode, clip shapes, orientation, operations and the
   * color overlay. The clip shapes and the overlay are shared by reference.
   */
  public final void set(XpImageRenderAttributes other) {
    // Pixel attributes and orientation are copied into this object's own instances, unlike the
    // overlay and clip shapes.
    ipa.set(other.ipa);

    zoom = other.zoom;
    presentationSizeMode = other.presentationSizeMode;
    cOverlay = other.cOverlay;
    clipShape = other.clipShape;
    imageClipShape = other.imageClipShape;
    ior.set(other.ior);

    // Copies the operations into this object's own list, so the two objects do not share one list.
    setImageOperationList(other.getImageOperations());
  }

  public Object clone() {
    return new XpImageRenderAttributes(this);
  }

  /**
   * Presentation size mode, clip shapes and image operations are not part of either comparison.
   */
  public final boolean equals(XpImageRenderAttributes other) {
    return equalsPixelTransfer(other) && equalsGeometry(other);
  }

  //
  // Comparisons
  //

  public final boolean equalsGeometry(XpImageRenderAttributes other) {
    if(this == other)
      return true;

    // Zoom and pan are checked first; the remaining comparison is left to
    // XpImageOrientation.equals.
    if( zoom     != other.getZoom()      ) return false;
    if( ior.getPanX() != other.ior.getPanX()  ) return false;
    if( ior.getPanY() != other.ior.getPanY()  ) return false;
    return ior.equals(other.ior);
  }


  public final boolean equalsPixelTransfer(XpImageRenderAttributes other) {
    if(this == other)
      return true;

    if(!ipa.equalsPixelTransfer(other.ipa))
      return false;
    // The overlay is compared by reference, like the colormap.
    if(cOverlay != other.cOverlay) 
      return false;
    return true;
  }


  /**
   * Compares against loose values instead of another object; it returns true only if all four
   * pixel values and the overlay reference match.
   */
  public final boolean equalsPixelTransfer(
      double windowWidth, double windowLevel, boolean invVideo,
      IndexColorModel colormap, XpColorOverlay cOverlay) {

    if(!ipa.equalsPixelTransfer(windowWidth, windowLevel, invVideo, colormap))
      return false;
    if(cOverlay != this.cOverlay) 
      return false;
    return true;
  }


  /** Reset values to reasonable defaults. */
  public final void reset() {
    // Window width and level, the presentation size mode and the image operation list are left
    // unchanged.
    resetAffine();
    clipShape = null;
    imageClipShape = null;
    ipa.reset();
    cOverlay = null;
  }


  public final void resetAffine() {
    // Pan is zeroed and zoom is set back to 1.0 before the orientation's own reset is called.
    ior.setPan(0,0);
    zoom = 1.0;
    ior.reset();
  }

  /**
   * Unlike reset, this sets a new window and also drops the overlay, while geometry and clip
   * shapes are left as they are.
   */
  public final void resetPixel(double ww, double wl) {
    ipa.resetPixel(ww, wl);
    cOverlay = null;
  }


  private Shape clipShape = null;
  private Shape imageClipShape = null;
  /**
   * Null means no clip shape is set.
   */
  public final Shape getClipShape() { return clipShape; }
  public final void setClipShape(Shape s) { clipShape = s; }
  public final void setImageClip(Shape s) { imageClipShape = s; }
  public final Shape getImageClip() { return imageClipShape; }


  /**
   * Inverse video, the overlay, the presentation size mode and the operation list are not included
   * in the text.
   */
  public String toString() {
    double windowWidth      = ipa.getWindowWidth();
    double windowLevel      = ipa.getWindowLevel();
    IndexColorModel colormap = ipa.getColormap();
    return this.getClass().getName() +
      ": {" + windowWidth +
      "W " + windowLevel +
      "L (" + ior.getPanX() + "," + ior.getPanY() + ")=pan " +
      zoom + "=zoom " +
      ior.getAngle() + "=angle " +
      colormap + "=colormap " +
      "[" + clipShape + "]=clipShape " +
      "[" + imageClipShape + "]=imageClipShape}";
   }
}
