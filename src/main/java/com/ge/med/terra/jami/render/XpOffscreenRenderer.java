/*
 * Renders a single-channel 16-bit image into an int ARGB pixel buffer of fixed output size,
 * combining an affine placement with a window width/level lookup table. The base class holds the
 * shared state: output and input sizes, the current transform, the pixel attributes, the
 * 65536-entry colorTable, DICOM pixel-format values read in setImage, and a flag saying the table
 * must be rebuilt. A caller sets attributes and an image, optionally with a transform or three
 * corner points, then calls render. ARGBAffineWWWL resamples raw samples first and applies the
 * table to an output-sized buffer; ARGBWWWLAffine applies the table to the input-sized image first
 * and then resamples the ARGB result.
 */
package com.ge.med.terra.jami.render;

import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpGeomUtils;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageUtils;
import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.platform.dm.XpDMSessionProvider;
import com.ge.med.terra.tap.util.tport.color.ColorTable;

import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JPanel;

public abstract class XpOffscreenRenderer {
  /**
   * Per-entry tolerance used by isIdentity: a matrix whose six entries are each within 0.009 of
   * the identity counts as identity, so a scale of 1.005 can still take the direct-copy path in
   * ARGBAffineWWWL.
   */
  private static final double EPSILON = 0.009;
  // shorts are used as inputdata to lut
  private static final int TABLE_SIZE = 65536;
  /**
   * Maps a masked sample value to an output pixel; it is filled by PixelWindowing.fillColorTable
   * and read by shortToARGB, and its size covers every index left after the 0xFFFF mask.
   */
  protected int[] colorTable = new int[TABLE_SIZE];
  private PixelWindowing pw = new PixelWindowing();
  private AffineTransform tx = null;
  private XpImagePixelAttributes ipa = new XpImagePixelAttributes();
  private XpImage image = null;
  private int owidth = 0;
  private int oheight = 0;
  private XpGeomUtils geomUtils = new XpGeomUtils();
  private int iwidth = 0;
  private int iheight = 0;

  private double ww = 0.0;
  private double wl = 0.0;
  private boolean ivideo = false;
  private IndexColorModel icm = null;
  /**
   * True while colorTable is stale; it starts true so the first render builds the table, and
   * render clears it when it rebuilds.
   */
  private boolean doPixelTransfer = true;

  /**
   * DICOM pixel-format values refreshed by each non-null setImage; -1 for either bit count means
   * unknown and is resolved lazily from the image color model by the getters.
   */
  private int bitsAllocated = 0;
  private int bitsStored = 0;
  private int pixelRepresentation = 1;
  private int pixelPaddingValue = 0;
  /**
   * Query slots for the DICOM tags Bits Allocated (0028,0100), Bits Stored (0028,0101), Pixel
   * Representation (0028,0103) and Pixel Padding Value (0028,0120); setImage reads each element's
   * value field after calling getValue.
   */
  private XpDicomElement[] pixvalues = new XpDicomElement[]{
      new XpDicomElement(0x0028, 0x0100), new XpDicomElement(0x0028, 0x0101),
      new XpDicomElement(0x0028, 0x0103), new XpDicomElement(0x0028, 0x0120)
    };

  /**
   * Starts from an identity transform so render can run before any transform is supplied; the
   * output size has no setter and stays fixed for the renderer's lifetime.
   */
  public XpOffscreenRenderer(int owidth, int oheight) {
    this.owidth = owidth;
    this.oheight = oheight;

    this.tx = new AffineTransform();
    tx.setToIdentity();
  }

  public abstract int[] getRaster();
  public final XpImagePixelAttributes getImagePixelAttributes() {
    return ipa;
  }

  /**
   * Always stores the attributes object, but flags the table for rebuild only when window width,
   * level, inversion or the colormap reference differs from the cached copies. The cache is needed
   * because getImagePixelAttributes returns the same object a caller may edit in place, as main
   * does, so comparing against ipa itself would never see a change.
   */
  public final void setImagePixelAttributes(XpImagePixelAttributes ipa) {
    this.ipa = ipa;
    if ((this.ww != ipa.getWindowWidth()) || (this.wl != ipa.getWindowLevel()) || this.ivideo != ipa.isVideoInverted() ||
	icm != ipa.getColormap()) {
      doPixelTransfer = true;
      this.ww = ipa.getWindowWidth();
      this.wl = ipa.getWindowLevel();
      this.ivideo = ipa.isVideoInverted();
      this.icm = ipa.getColormap();
    }

  }

  public final boolean isPixelTransfer() {
    return doPixelTransfer;
  }
  protected void setPixelTransfer(boolean doPixelTransfer) {
    this.doPixelTransfer = doPixelTransfer;
  }
  protected PixelWindowing getPixelWindowing() {
    return pw;
  }
  public final XpImage getImage() {
    return image;
  }
  /**
   * A tag counts as found only when getValue returns 0 and its value parses, and bit counts must
   * also be positive; anything missing falls back to -1 bit counts, representation 1 and padding
   * -2000. A null image is stored but keeps the previous sizes and pixel format and skips
   * newImage.
   */
  public final void setImage(XpImage image) {

    this.image = image;

    if (image != null) {
      this.iwidth = image.getSlice().width;
      this.iheight = image.getSlice().height;

      boolean loadBitsAlloc = false;
      boolean loadBitsStored = false;
      boolean loadPixelRep = false;
      boolean loadPixelPadding = false;

      if (image instanceof XpDicomObject) {
	XpDicomObject dobj = (XpDicomObject) image;

	loadBitsAlloc = dobj.getValue(pixvalues[0]) == 0;
	loadBitsStored = dobj.getValue(pixvalues[1]) == 0;
	loadPixelRep = dobj.getValue(pixvalues[2]) == 0;
	loadPixelPadding = dobj.getValue(pixvalues[3]) == 0;

	if (loadBitsAlloc) {
	  // The value is turned into text and parsed, so a non-numeric value falls back through
	  // NumberFormatException instead of failing the call.
	  String bits_alloc = "" + pixvalues[0].value;
	  try {
	    bitsAllocated = Integer.parseInt(bits_alloc);
	    if (bitsAllocated <= 0) loadBitsAlloc = false;
	  } catch (NumberFormatException ne) {
	    loadBitsAlloc = false;
	  }
	}

	if (loadBitsStored) {
	  String bits_stored = "" + pixvalues[1].value;
	  try {
	    bitsStored = Integer.parseInt(bits_stored);
	    if (bitsStored <= 0) loadBitsStored = false;
	  } catch (NumberFormatException ne) {
	    loadBitsStored = false;
	  }
	}

	if (loadPixelRep) {
	  try {
	    pixelRepresentation = Integer.parseInt("" + pixvalues[2].value);
	  } catch (NumberFormatException ne) {
	    loadPixelRep = false;
	  }
	}

	if (loadPixelPadding) {
	  try {
	    pixelPaddingValue = Integer.parseInt("" + pixvalues[3].value);
	  } catch (NumberFormatException ne) {
	    loadPixelPadding = false;
	  }
	}
      }

      if (!loadBitsAlloc)bitsAllocated = -1;
      if (!loadBitsStored)bitsStored = -1;
      if (!loadPixelRep)pixelRepresentation = 1;
      if (!loadPixelPadding) pixelPaddingValue = -2000;

      // Lets the subclass size its working buffer for the new image.
      newImage();
    }
  }

  /**
   * Keeps the caller's transform object itself, so changes the caller later makes to at are seen
   * by the next resampling.
   */
  public final void setImage(XpImage image, AffineTransform at) {
    setImage(image);
    this.tx = at;
  }

  public final AffineTransform getAffineTransform() {
    return tx;
  }

  private double[] ident = new double[6];
  /**
   * getMatrix yields m00, m10, m01, m11, m02, m12, and each must lie within EPSILON of the
   * identity; ident is a scratch array shared by every call.
   */
  protected boolean isIdentity(AffineTransform at) {
    at.getMatrix(ident);
    boolean id = true;
    id = id && Math.abs(ident[0] - 1.0) < EPSILON;
    id = id && Math.abs(ident[1]) < EPSILON;
    id = id && Math.abs(ident[2]) < EPSILON;
    id = id && Math.abs(ident[3] - 1.0) < EPSILON;
    id = id && Math.abs(ident[4]) < EPSILON;
    id = id && Math.abs(ident[5]) < EPSILON;
    return id;
  }

  /**
   * Derives the transform from where the input's upper-left, upper-right and bottom-right corners
   * should land in output coordinates; setImage has to run first because it refreshes iwidth and
   * iheight used here, and tx is passed to receive the result.
   */
  public final void setImage(XpImage image, Point2D UL, Point2D UR, Point2D BR) {
    setImage(image);
    geomUtils.calcAffineTransform(UL, UR, BR, iwidth, iheight, owidth, oheight,
				  tx);
  }

  public final int getWidth() {
    return owidth;
  }
  public final int getHeight() {
    return oheight;
  }

  public final int getInputWidth() {
    return iwidth;
  }
  public final int getInputHeight() {
    return iheight;
  }

  public abstract short[] getLuminanceRaster();
  public abstract int getLuminanceRasterWidth();
  public abstract int getLuminanceRasterHeight();

  protected final void calcInverse(AffineTransform src, AffineTransform dest) {
    geomUtils.calcInverse(src, dest);
  }

  protected static double min(double a, double b) {
    if (a < b) {
      return a;
    }
    else {
      return b;
    }
  }

  protected static double max(double a, double b) {
    if (a > b) {
      return a;
    }
    else {
      return b;
    }
  }

  /**
   * A hint identical to RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR selects nearest
   * neighbour in both subclasses; any other value, including null, selects bilinear.
   */
  public abstract void render(Object interpolationHint);

  protected abstract void newImage();

  /**
   * Hook for forcing recomputation; the base version does nothing.
   */
  public void refresh() {}

  /**
   * Resamples raw samples into an output-sized short buffer, then maps that buffer through
   * colorTable into outbuffer, so a window or colormap change reruns only the table pass and not
   * the geometric resampling.
   */
  public static class ARGBAffineWWWL extends XpOffscreenRenderer  {
    /**
     * Output-sized resampled samples, allocated by newImage, so a non-null setImage must precede
     * render.
     */
    private short[] drawable = null;
    private int[] outbuffer = null;
    private double[] tx = new double[6];
    private double[] itx = new double[6];
    private AffineTransform inverse = new AffineTransform();
    private Point2D iul = new Point2D.Double(0.0, 0.0);
    private Point2D ibl = new Point2D.Double(0.0, 0.0);
    private Point2D iur = new Point2D.Double(0.0, 0.0);
    private Point2D ibr = new Point2D.Double(0.0, 0.0);
    private java.awt.geom.Point2D tx_iul = new java.awt.geom.Point2D.Double();
    private java.awt.geom.Point2D tx_ibl = new java.awt.geom.Point2D.Double();
    private java.awt.geom.Point2D tx_iur = new java.awt.geom.Point2D.Double();
    private java.awt.geom.Point2D tx_ibr = new java.awt.geom.Point2D.Double();
    /**
     * True when drawable must be resampled; set initially and by refresh, cleared by render.
     * Neither setImage nor a new transform sets it, so after either a caller needs refresh for
     * render to resample.
     */
    private boolean do_tx = true;


    public ARGBAffineWWWL(int owidth, int oheight) {
      super(owidth, oheight);
      outbuffer = new int[owidth * oheight];
    }

    /**
     * Uses a caller-supplied buffer, such as the backing array of a BufferedImage in main, which
     * must hold at least owidth*oheight entries.
     */
    public ARGBAffineWWWL(int[] outbuffer, int owidth, int oheight) {
      super(owidth, oheight);
      this.outbuffer = outbuffer;
    }

    protected void newImage() {
      int owidth = getWidth();
      int oheight = getHeight();

      drawable = new short[owidth * oheight];
    }

    public int[] getRaster() {
      return outbuffer;
    }

    public short[] getLuminanceRaster() {
      return drawable;
    }

    public int getLuminanceRasterWidth() {
      return getWidth();
    }
    public int getLuminanceRasterHeight() {
      return getHeight();
    }

    /**
     * Sets both flags, so a resample triggered here is always followed by a fresh table and
     * conversion in the same render.
     */
    public void refresh(){ super.refresh(); do_tx = true; setPixelTransfer(true);}

    /**
     * The first render does both passes because both flags start true; later, a window change
     * alone rebuilds the table and converts all owidth*oheight samples without resampling.
     */
    public final void render(Object interpolationHint) {
      boolean doPixelTransfer = isPixelTransfer();
      XpImagePixelAttributes ipa = getImagePixelAttributes();
      XpImage image = getImage();
      int owidth = getWidth();
      int oheight = getHeight();
      PixelWindowing pw = getPixelWindowing();
      double ww = ipa.getWindowWidth();
      double wl = ipa.getWindowLevel();
      double slope = image.getRescaleSlope();
      double intercept = image.getRescaleIntercept();

      if (do_tx) {
	renderLuminance(interpolationHint);
	do_tx = false;
      }
      if (doPixelTransfer) {
	setPixelTransfer(false);
	pw.fillColorTable(ww, wl, ipa.isVideoInverted(), ipa.getColormap(),
			  colorTable, slope, intercept, getPixelRepresentation());
	int len = owidth * oheight;
	shortToARGB(drawable, 0, len, colorTable, outbuffer);
      }
    }

    /**
     * Maps output pixels back through the inverse transform into the input slice, visiting the
     * bounding box of the four transformed input corners clipped to the output.
     */
    private void renderLuminance(Object interpolationHint) {
      int inWidth;
      int inHeight;
      int outWidth;
      int outHeight;
      short[] sdata;
      int offset = 0;
      AffineTransform at = getAffineTransform();
      inWidth = getInputWidth();
      inHeight = getInputHeight();
      outWidth = getWidth();
      outHeight = getHeight();
      // Pixel data must be a BufferedImage backed by DataBufferUShort, or these casts throw
      // ClassCastException.
      BufferedImage img = (BufferedImage) getImage().getPixelData();
      DataBufferUShort dbus = (DataBufferUShort) img.getRaster().getDataBuffer();
      sdata = dbus.getData();
      offset = dbus.getOffset();
      double miny = 0.0, maxy = 0.0, minx = 0.0, maxx = 0.0;
      int iminy = 0, imaxy = 0, iminx = 0, imaxx = 0;
      int w = inWidth;
      int h = inHeight;
      // Fill value for output outside the image is the first element of the array, not the element
      // at offset.
      short background = sdata[0];
      boolean identity = isIdentity(at);

      at.getMatrix(tx);
      calcInverse(at, inverse);
      inverse.getMatrix(itx);

      // dx and dy form the inverse's first column, the input step for one output step in x.
      double dx = (itx[0]*1.0 + itx[2]*0.0);
      double dy = (itx[1]*1.0 + itx[3]*0.0);
      // acos puts the angle between that step and the x axis in 0 to 180 degrees. Example: a pure
      // scale gives dy = 0 and angle 0; a 90 degree rotation gives dx = 0 and angle 90, or 900000
      // after scaling.
      double angle = java.lang.Math.acos((dx*1.0+dy*0.0)/java.lang.Math.sqrt(dx*dx+dy*dy));
      double deg = java.lang.Math.toDegrees(angle);
      deg *= 10000.0; // scale so the angle can be compared as an integer
      int ideg = (int) deg;
      // Only multiples of 360 degrees count, and since acos stays within 180 this means an angle
      // below 0.0001 degree; a zero step vector gives NaN, which casts to 0 and counts as upright.
      boolean uprightFlag = ((ideg % 3600000) == 0);
      int pixelRepresentation = getPixelRepresentation();
      int img_bpp = getBitsStored();

      // iul stays at the origin, so these set the other three corners of the w by h input.
      ibl.setLocation(0.0, h);
      iur.setLocation(w, 0.0);
      ibr.setLocation(w, h);
      at.transform(iul, tx_iul);
      double xx = tx_iul.getX();
      double yy = tx_iul.getY();
      miny = yy;
      maxy = yy;
      minx = xx;
      maxx = xx;
      at.transform(ibl, tx_ibl);
      xx = tx_ibl.getX();
      yy = tx_ibl.getY();
      miny = min(miny, yy);
      maxy = max(maxy, yy);
      minx = min(minx, xx);
      maxx = max(maxx, xx);
      at.transform(iur, tx_iur);
      xx = tx_iur.getX();
      yy = tx_iur.getY();
      miny = min(miny, yy);
      maxy = max(maxy, yy);
      minx = min(minx, xx);
      maxx = max(maxx, xx);
      at.transform(ibr, tx_ibr);
      xx = tx_ibr.getX();
      yy = tx_ibr.getY();
      miny = min(miny, yy);
      maxy = max(maxy, yy);
      minx = min(minx, xx);
      maxx = max(maxx, xx);

      // Clip to the output and truncate. Example: a 512 by 512 input scaled by 0.5 has corners
      // from 0 to 256, so both spans are 0..256; a box reaching past a 512-wide output is cut to
      // 511.
      miny = max(miny, 0.0);
      iminy = (int) miny;
      maxy = min(maxy, outHeight - 1);
      imaxy = (int) maxy;
      minx = max(minx, 0.0);
      iminx = (int) minx;
      maxx = min(maxx, outWidth - 1);
      imaxx = (int) maxx;

      // Compared by reference, which works because RenderingHints values are shared constant
      // objects.
      if (interpolationHint == RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR) {
	XpJPipeline.doNearestNeighborShortToShort(itx, sdata, offset, w, h,
	    pixelRepresentation, img_bpp, drawable, outWidth, outHeight, iminx, imaxx, iminy, imaxy, background);
      }
      else {
	if (uprightFlag) {
	  // Identity with matching buffer sizes needs no interpolation, so the samples are copied
	  // straight across.
	  if (identity && (sdata.length == drawable.length)) {
	    System.arraycopy(sdata, offset, drawable, 0, sdata.length);
	  }
	  else {
	    // Unlike the other two routines the upright one takes no clip box, and the whole buffer is
	    // set to the background before it runs.
	    Arrays.fill(drawable, background);
	    XpJPipeline.doBilinearShortToShortUpright(tx, itx, sdata, offset, w, h,
	        pixelRepresentation, img_bpp, drawable, outWidth, outHeight, background);
	  }
	}
	else {
	  XpJPipeline.doBilinearShortToShort(itx, sdata, offset, w, h,
	      pixelRepresentation, img_bpp, drawable, outWidth, outHeight, iminx, imaxx, iminy, imaxy, background);

	}
      }
    }
  }

  /**
   * Applies colorTable to the whole input into an input-sized ARGB buffer, then resamples that
   * buffer into outbuffer on every render, so a window change costs a full input conversion while
   * a transform change costs only the resampling.
   */
  public static class ARGBWWWLAffine extends XpOffscreenRenderer{

    private int[] drawable = null;
    private int[] outbuffer = null;
    private double[] tx = new double[6];
    private double[] itx = new double[6];
    private AffineTransform inverse = new AffineTransform();
    private Point2D iul = new Point2D.Double(0.0, 0.0);
    private Point2D ibl = new Point2D.Double(0.0, 0.0);
    private Point2D iur = new Point2D.Double(0.0, 0.0);
    private Point2D ibr = new Point2D.Double(0.0, 0.0);
    private java.awt.geom.Point2D tx_iul = new java.awt.geom.Point2D.Double();
    private java.awt.geom.Point2D tx_ibl = new java.awt.geom.Point2D.Double();
    private java.awt.geom.Point2D tx_iur = new java.awt.geom.Point2D.Double();
    private java.awt.geom.Point2D tx_ibr = new java.awt.geom.Point2D.Double();

    public ARGBWWWLAffine(int owidth, int oheight) {
      super(owidth, oheight);
      outbuffer = new int[owidth * oheight];
    }
    public ARGBWWWLAffine(int[] outbuffer, int owidth, int oheight) {
      super(owidth, oheight);
      this.outbuffer = outbuffer;
    }

    protected void newImage() {
      int w = getInputWidth();
      int h = getInputHeight();

      drawable = new int[w * h];
      // the new buffer is empty until the color table is applied to the new image
      setPixelTransfer(true);
    }

    public int[] getRaster() {
      return outbuffer;
    }

    /**
     * Returns the image's own sample array at input size, not a resampled copy, which is why width
     * and height below come from the slice.
     */
    public short[] getLuminanceRaster() {
      XpImage image = getImage();
      BufferedImage img = (BufferedImage) image.getPixelData();
      DataBufferUShort dbus = (DataBufferUShort) img.getRaster().getDataBuffer();
      return dbus.getData();
    }

    public int getLuminanceRasterWidth() {
      return getImage().getSlice().width;
    }
    public int getLuminanceRasterHeight() {
      return getImage().getSlice().height;
    }

    /**
     * Unlike ARGBAffineWWWL this resamples on every call, so transform changes show without
     * refresh.
     */
    public final void render(Object interpolationHint) {
      boolean doPixelTransfer = isPixelTransfer();
      XpImagePixelAttributes ipa = getImagePixelAttributes();
      XpImage image = getImage();
      int iwidth = getInputWidth();
      int iheight = getInputHeight();
      PixelWindowing pw = getPixelWindowing();

      if (doPixelTransfer) {
	setPixelTransfer(false);
	pw.fillColorTable(ipa.getWindowWidth(), ipa.getWindowLevel(), ipa.isVideoInverted(), ipa.getColormap(),
			  colorTable, image.getRescaleSlope(), image.getRescaleIntercept(), getPixelRepresentation());
	BufferedImage img = (BufferedImage) image.getPixelData();
	DataBufferUShort dbufs = (DataBufferUShort) img.getRaster().getDataBuffer();
	short [] sdata = dbufs.getData();
	int len = iwidth * iheight;
	int offset = dbufs.getOffset();
	// Source reading starts at the buffer offset while drawable is written from index 0.
	shortToARGB(sdata, offset, len, colorTable, drawable);
      }

      renderImageWWWLAffine(interpolationHint);
    }

    private void renderImageWWWLAffine(Object interpolationHint) {
      int inWidth;
      int inHeight;
      int outWidth;
      int outHeight;
      AffineTransform at = getAffineTransform();
      inWidth = getInputWidth();
      inHeight = getInputHeight();
      outWidth = getWidth();
      outHeight = getHeight();

      at.getMatrix(tx);
      calcInverse(at, inverse);
      inverse.getMatrix(itx);

      double miny = 0.0, maxy = 0.0, minx = 0.0, maxx = 0.0;
      int iminy = 0, imaxy = 0, iminx = 0, imaxx = 0;
      int w = inWidth;
      int h = inHeight;

      double dx = (itx[0]*1.0 + itx[2]*0.0);
      double dy = (itx[1]*1.0 + itx[3]*0.0);
      double angle = java.lang.Math.acos((dx*1.0+dy*0.0)/java.lang.Math.sqrt(dx*dx+dy*dy));
      double deg = java.lang.Math.toDegrees(angle);
      deg *= 10000.0; // scale so the angle can be compared as an integer
      int ideg = (int) deg;
      // Multiples of 90 degrees count here, so with acos in 0 to 180 the angles 0, 90 and 180 take
      // the upright routine; 90 gives 900000, remainder 0.
      boolean uprightFlag = ((ideg % 900000) == 0);
      ibl.setLocation(0.0, h);
      iur.setLocation(w, 0.0);
      ibr.setLocation(w, h);
      at.transform(iul, tx_iul);
      double xx = tx_iul.getX();
      double yy = tx_iul.getY();
      miny = yy;
      maxy = yy;
      minx = xx;
      maxx = xx;
      at.transform(ibl, tx_ibl);
      xx = tx_ibl.getX();
      yy = tx_ibl.getY();
      miny = min(miny, yy);
      maxy = max(maxy, yy);
      minx = min(minx, xx);
      maxx = max(maxx, xx);
      at.transform(iur, tx_iur);
      xx = tx_iur.getX();
      yy = tx_iur.getY();
      miny = min(miny, yy);
      maxy = max(maxy, yy);
      minx = min(minx, xx);
      maxx = max(maxx, xx);
      at.transform(ibr, tx_ibr);
      xx = tx_ibr.getX();
      yy = tx_ibr.getY();
      miny = min(miny, yy);
      maxy = max(maxy, yy);
      minx = min(minx, xx);
      maxx = max(maxx, xx);

      miny = max(miny, 0.0);
      iminy = (int) miny;
      maxy = min(maxy, outHeight - 1);
      imaxy = (int) maxy;
      minx = max(minx, 0.0);
      iminx = (int) minx;
      maxx = min(maxx, outWidth - 1);
      imaxx = (int) maxx;

      if (interpolationHint == RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR) {
	XpJPipeline.doNearestNeighborINT_RGB(itx, drawable, w, h, outbuffer, outWidth, outHeight, iminx, imaxx, iminy, imaxy, 0);
      }
      else {
	if (uprightFlag) {
	  // Upright
	  XpJPipeline.doBilinearToINT_RGBUpright(tx, itx, drawable, 0, w, h, outbuffer, outWidth, outHeight, iul, ibl, iur,ibr, 0);
	}
	else {
	  XpJPipeline.doBilinearToINT_RGB(itx, drawable, w, h, outbuffer, outWidth, outHeight, iminx, imaxx, iminy, imaxy, 0);
	}
      }
    }
  }

  /**
   * Converts len samples starting at offset into pixels starting at index 0, each masked to the
   * stored bits and looked up in colorTable. Example: with 12 stored bits the mask is 0xFFF, so a
   * sample of -1 (0xFFFF) reads entry 4095. A null sData writes nothing; an out-of-range index
   * stops the loop, keeps what was already written, and logs the data length, last table index and
   * source index, then the three lengths.
   */
  protected final void shortToARGB(short[] sData, int offset, int len, int[] colorTable, int[] pixels) {
    int v = 0, pixIdx = 0, idx = 0;
    // only the stored bits index the color table
    int bpp = getBitsStored();
    int msk = (1 << bpp) - 1;
    final int endOffset = offset + len;
    int dlen = pixels.length;
    int i = offset;
    int pixVal = 0;

    int dataLen = 0;

    int destIdx = 0;
    try {
      if (sData != null) {
	for (destIdx = 0; i < endOffset;destIdx++, i++) {
	  idx = i;
	  v = (sData[i] & msk);
	  // Keeps the index within the 65536-entry table even when the mask spans more than 16 bits
	  // and the sign-extended sample is negative.
	  pixIdx = (v & 0x0000FFFF);
	  pixVal = colorTable[pixIdx];
	  pixels[destIdx] = pixVal;
	}
      }
    }
    catch (ArrayIndexOutOfBoundsException aiob) {
      int clen = colorTable.length;
      dataLen = sData.length;
      XpLog.logger().severe("Invalid Array Index= [" + dataLen + "," + pixIdx + "," + idx + "]" + " Length= [" +
			    clen + "," + len + "," + dlen + "]");
    }
  }

  /**
   * Resolved on the first call after setImage left it at -1, from the first component size of the
   * pixel data's color model, then cached; the image must already be set, and null pixel data
   * leaves it at -1.
   */
  public int getBitsAllocated() {
    if (bitsAllocated < 0) {
      RenderedImage inputImage = image.getPixelData();
      if (inputImage != null) {
	int cc[] = inputImage.getColorModel().getComponentSize();
	bitsAllocated = cc[0];
      }
    }
    return bitsAllocated;
  }
  /**
   * Same lazy rule as getBitsAllocated; shortToARGB and renderLuminance both read this value.
   */
  public int getBitsStored() {
    if (bitsStored < 0) {
      RenderedImage inputImage = image.getPixelData();
      if (inputImage != null) {
	int cc[] = inputImage.getColorModel().getComponentSize();
	bitsStored = cc[0];
      }
    }
    return bitsStored;
  }
  public int getPixelRepresentation() {
    return pixelRepresentation;
  }
  public int getPixelPaddingValue() {
    return pixelPaddingValue;
  }

  /**
   * Demo: loads images from the path in args[0], applies the first image's default window and the
   * "hot" colormap, places the input corners at (-100,-100), (300,-100) and (300,300) in a 512 by
   * 512 output, renders bilinearly and shows the result in a window.
   */
  public static void main(String args[]) {
    final JFrame frame = new JFrame("Offscreen rendering");

    XpDMSessionProvider dmsp = new XpDMSessionProvider(new String[] {"file", args[0]});
    XpMedicalImage imgs[] = dmsp.getImages();
    double wl = imgs[0].getDefaultWindowLevel();
    double ww = imgs[0].getDefaultWindowWidth();

    BufferedImage bi = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
    int outdata[] = ((DataBufferInt)bi.getRaster().getDataBuffer()).getData();
    // Output goes straight into the BufferedImage's int array, so the panel shows what render
    // wrote without a copy.
    XpOffscreenRenderer or = new ARGBAffineWWWL(outdata, bi.getWidth(), bi.getHeight());
    XpImagePixelAttributes ipa = or.getImagePixelAttributes();
    ipa.setWindowing(ww, wl);
    int [] cMap = ColorTable.getColorTable("hot");
    ipa.setColormap(cMap);
    // Passed back so the cached window and colormap match the edits made in place above.
    or.setImagePixelAttributes(ipa);
    Point2D ul = new java.awt.geom.Point2D.Double(-100.0, -100.0);
    Point2D ur = new java.awt.geom.Point2D.Double(300, -100.0);
    Point2D br = new java.awt.geom.Point2D.Double(300, 300);
    or.setImage(imgs[0], ul, ur, br);

    or.render(RenderingHints.VALUE_INTERPOLATION_BILINEAR);


    JPanel jp = new XpImageUtils.ImagePanel(bi);

    frame.setLocation(100, 100);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setContentPane(jp);
    frame.pack();
    frame.setVisible(true);
  }
}
