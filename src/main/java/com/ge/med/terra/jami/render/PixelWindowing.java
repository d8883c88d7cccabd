package com.ge.med.terra.jami.render;

import com.ge.med.terra.jami.XpLog;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

/**
 * JAMI general pixel windowing algorithms
 */
public class PixelWindowing {

  // Color map state
  private int lIdx = 0;
  /**
   * lIdx and hIdx bound the table range the last fill wrote. The next fill restarts at the lower
   * of lIdx and the new ilo and writes up to hIdx, so entries outside that range keep their
   * earlier minimum or maximum colors.
   */
  private int hIdx = 0;
  private int[] cmap = null;
  private IndexColorModel cmapModel = null;

  private int[] pColorTable = null;
  private boolean pVideoInverted = false;    // video inversion

  private ColorOverrides cover = null;
  private int[] cmTable = null;


  public final void fillColorTable(
      XpImageRenderAttributes attr, int[] rgb, double rescaleSlope, double rescaleIntercept, int pixelRepresentation) {
    fillColorTable(
        attr.getWindowWidth(), attr.getWindowLevel(), attr.isVideoInverted(), attr.getColormap(),
        rgb, rescaleSlope, rescaleIntercept, pixelRepresentation);
  }

  public final void fillColorTable(
      XpImagePixelAttributes attr, int[] rgb, double rescaleSlope, double rescaleIntercept, int pixelRepresentation) {
    fillColorTable(
        attr.getWindowWidth(), attr.getWindowLevel(), attr.isVideoInverted(), attr.getColormap(),
        rgb, rescaleSlope, rescaleIntercept, pixelRepresentation);
  }



  /**
   * The window is first converted into stored pixel units. With slope 1, intercept -1024, level 40
   * and width 400, wl is 1064, plo is 864 and the grey step dp is 255 / 400 = 0.6375 per value.
   */
  public final void fillColorTable(
      double winwidth, double winlevel, boolean ivideo, IndexColorModel icm, int[] rgb,
      double rescaleSlope, double rescaleIntercept, int pixelRepresentation) {

    IndexColorModel newCMAP = icm;

    boolean isCMAP = (newCMAP != null);
    boolean changeCM = false;

    if( cmapModel != newCMAP )
      changeCM = true;

    boolean videoInverted = ivideo;

    double ww = winwidth / rescaleSlope;
    double wl = (winlevel - rescaleIntercept) / rescaleSlope;

    double plo = wl - 0.5 * ww;
    double phi = plo + ww;

    int ilo = (int)plo;
    if( ilo >= rgb.length )
      ilo = rgb.length - 1;
    int half = rgb.length >> 1;

    // For signed pixels, indices run from -half to half-1. Negative indices are stored in the
    // upper half through & 0xffff, so -1 goes to 65535 in a 65536-entry table.
    final int X_LO = pixelRepresentation == 0 ? 0 : -half;
    final int X_HI = pixelRepresentation == 0 ? 65535 : half-1;

    // color map single index reset/invalidation
    if(pColorTable != rgb || pVideoInverted != videoInverted || changeCM ) {
      pColorTable = rgb;    // pColorTable is member of window object
      lIdx = X_LO;
      hIdx = X_HI;
      pVideoInverted = videoInverted;
    }

    // The colormap entries are copied only when the IndexColorModel object changes.
    if(cmapModel != newCMAP && isCMAP) {
      int size = newCMAP.getMapSize();
      if(cmap == null || size != cmap.length)
        cmap = new int[size];
      newCMAP.getRGBs(cmap);
    }

    cmapModel = newCMAP;

    // color map multiple values per index reset/invalidation
    double dp;    // delta pixel, amount to step each time
    // A zero width makes dp infinite, so the ramp ends at its first entry and every index above
    // ilo gets MAXVALUE.
    if(isCMAP)
      dp = cmap.length/ww;
    else
      dp = 255.0/ww;

    // Color Mapping Grey or PseudoColor color table
    if(ilo <= lIdx) lIdx = Math.max(ilo, X_LO);

    int i = Math.max(lIdx, X_LO);
    int overflowIdx = X_HI;

    int b = 0;
    int len = 256;
    if(isCMAP)
      len = cmap.length;
    int OFFSET = 0;
    int SIGN = 1;
    // invert video may have been specified
    int MINVALUE =    (isCMAP) ? cmap[0] : 0xff000000;
    int MAXVALUE =  (isCMAP) ? cmap[len-1] : 0xffffffff;

    // Inversion runs the ramp downward from len-1 and swaps the end colors.
    if(videoInverted) {
      OFFSET = len-1;
      SIGN = -1;
      MINVALUE = (isCMAP) ? MAXVALUE : 0xffffffff;
      MAXVALUE = (isCMAP) ? cmap[0] : 0xff000000;
    }

    final int M_VALUE = 0xffff;

    try {
      // values below the windows low grey value
      for(; i<=ilo; i++)    
        rgb[i&M_VALUE]=MINVALUE;

      if( isCMAP ) 
        for(; i<X_HI; i++) {
          b=(int)( (double)(i-ilo)*dp );
          // overflowIdx becomes the first index past the ramp. From there up to hIdx, entries take
          // MAXVALUE.
          if(b>len-1) {
            overflowIdx = i;
            break;
          }
          b = OFFSET + SIGN * b;
          rgb[i&M_VALUE]=cmap[b];
        }
      else
        for(; i<X_HI; i++) {
          b=(int)( (double)(i-ilo)*dp );
          if(b>255) {
            overflowIdx = i;
            break;
          }
          b = OFFSET + SIGN * b;
          rgb[i&M_VALUE]=0xff000000 | b<<16 | b<<8 | b;
        }

      for(; i<=hIdx; i++)
        rgb[i&M_VALUE]=MAXVALUE;

      // Overrides are written last, so they replace ramp values at their indices.
      if( cover != null && cover.length > 0 )
        applyColorOverride(rgb);

    } catch(ArrayIndexOutOfBoundsException aie) {
      // The table may be left partly written; lIdx and hIdx are still updated below.
      int idx = i & M_VALUE;
      XpLog.logger().severe("Exception: WW/WL bad index=" + i + " uindex=" + idx + " ilo=" + ilo);
    }

    lIdx = ilo;
    hIdx = overflowIdx;
  }


  private static void printRGB(int idx, int v) {
    int r = (v & 0x00ff0000) >> 16;
    int g = (v & 0x0000ff00) >> 8;
    int b = (v & 0x000000ff);
    short val = (short) idx;
    System.err.println("" + idx + "   " + val + "   : (r,g,b) = (" + r + "," + g + "," + b + ")");
  }



  /**
   * Writes the stored color overrides into the rgb table.
   */

  private void applyColorOverride(int[] rgb) {
    // for each j, move the j'th color overrides to the array of rgb values
    for (int j = 0; j < cover.length; j++) {
      // The index is kept within 0 to 65535.
      int idx = cover.luminance[j] & 0x0000ffff; // make sure it is unsigned
      int color = cover.color[j];
      rgb[idx] = color;
    }
  }



  /**
   * Records every non-grey entry of an IndexColorModel together with its index; for example, red
   * at index 7 is written to rgb[7] after every fill. Other ColorModel types leave the stored
   * overrides unchanged.
   */
  public void loadColorOverrides(ColorModel cm) {
    if (cm instanceof IndexColorModel) {
      IndexColorModel icm = (IndexColorModel) cm;
      int size = icm.getMapSize();

      if (cmTable == null || cmTable.length != size) {
        cmTable = new int[size];
        cover = new ColorOverrides(size);
      }
      // Clear the overrides from the previous model before collecting new ones.
      cover.reset();

      icm.getRGBs(cmTable);

      for (int i = 0; i < size; i++) {
        int pixVal = cmTable[i];
        // extract the red, green and blue bytes
        int red = (pixVal & 0x00ff0000) >> 16;
        int green = (pixVal & 0x0000ff00) >> 8;
        int blue = (pixVal & 0x000000ff);

        // this algorithm distinguishes grey scale from color
        if (red != green || red != blue)
          cover.overrideColors(i, pixVal);
      } // for each color map entry
    } // if has index ColorModel
  }



  /**
   * Low overhead class to store list of color
   * overwriting initialized.  A color change
   * indicates a color that needs to be used during
   * the color table generation.
   */
  static private class ColorOverrides {
    // The i'th index of luminance and color are stored together
    public int[] luminance = null;
    public int[] color = null;
    public int length = 0;

    public ColorOverrides(int size) {
      luminance = new int[size];
      color = new int[size];
    }

    public final void reset() { length = 0; }
    /**
     * Capacity equals the map size, and at most one entry is added per map index.
     */
    public final void overrideColors(int lumIndex, int colorVal) {
      luminance[length] = lumIndex;
      color[length] = colorVal;
      length++;
    }
  }


}
