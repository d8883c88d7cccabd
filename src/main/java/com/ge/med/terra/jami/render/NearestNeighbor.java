package com.ge.med.terra.jami.render;

import com.ge.med.terra.jami.XpGeomUtils;

import java.awt.geom.Point2D;
import java.util.Arrays;

/**
 * Nearest Neighbor Interpolation 
 *
 * Transform source image pixels into destination image pixels using the Nearest Neighbor algorithm
 * 
 */
public class NearestNeighbor {
  /**
   * Coordinates use fixed point with 12 fraction bits, so SCALE is 4096 and one output pixel step
   * is 4096 units. For example, a coefficient of 0.5 becomes 2048.
   */
  private final static int SHIFT = 12;
  private final static int SCALE = (1 << SHIFT);
  private final static int MASK = SCALE-1;
  
  private static XpGeomUtils gu = new XpGeomUtils();
  private Point2D iul = new Point2D.Double();    // input (image) corners
  private Point2D ibl = new Point2D.Double();
  private Point2D iur = new Point2D.Double();
  private Point2D ibr = new Point2D.Double();

  /**
   * Fills output (ow by oh) from input by looking up, for each output pixel, the source pixel
   * under the inverse transform itx, ordered m00, m10, m01, m11, m02, m12. Input rows are iw long,
   * starting at ioffset. Pixels that map outside the source keep the background value.
   */
  public final void doINNShortToShort(double[] tx, double[] itx, short[] input, int ioffset, int iw, int ih, short[] output, int ow, int oh, short background) {
    long time = System.currentTimeMillis();

                                                                // first, find bounding box of output
    int m00 = (int)(itx[0] * SCALE);                    //convert transform to int scaled values
    // The products m00 * x and m10 * x are int, so a coefficient times an output coordinate must
    // stay below 2^31 / 4096 = 524288.
    int m10 = (int)(itx[1] * SCALE);
    int m01 = (int)(itx[2] * SCALE);
    int m11 = (int)(itx[3] * SCALE);
    int m02 = (int)(itx[4] * SCALE);
    int m12 = (int)(itx[5] * SCALE);
    
     // The bounding box comes from corners inset 2 pixels from each image edge, not from the edges
     // themselves.
     iul.setLocation(2d, 2d);
     ibl.setLocation(2d, ih-2);
     iur.setLocation(iw-2, 2d);
     ibr.setLocation(iw-2, ih-2);

     // tx is the spatial transformation from image to output space
    double xxul = tx[0] * iul.getX() + tx[2] * iul.getY() + tx[4];
    double yyul = tx[1] * iul.getX() + tx[3] * iul.getY() + tx[5];
    
    int x1 = (int)xxul;
    int y1 = (int)yyul;
    int x2 = (int)xxul;
    int y2 = (int)yyul;
    
    double xxbl = tx[0] * ibl.getX() + tx[2] * ibl.getY() + tx[4];
    double yybl = tx[1] * ibl.getX() + tx[3] * ibl.getY() + tx[5];
    
    x1 = Math.min(x1, (int)xxbl);
    x2 = Math.max(x2, (int)xxbl);
    y1 = Math.min(y1, (int)yybl);
    y2 = Math.max(y2, (int)yybl);

    double xxur = tx[0] * iur.getX() + tx[2] * iur.getY() + tx[4];
    double yyur = tx[1] * iur.getX() + tx[3] * iur.getY() + tx[5];

    x1 = Math.min(x1, (int)xxur);
    x2 = Math.max(x2, (int)xxur);
    y1 = Math.min(y1, (int)yyur);
    y2 = Math.max(y2, (int)yyur);

    double xxbr = tx[0] * ibr.getX() + tx[2] * ibr.getY() + tx[4];
    double yybr = tx[1] * ibr.getX() + tx[3] * ibr.getY() + tx[5];

    x1 = Math.min(x1, (int)xxbr);
    x2 = Math.max(x2, (int)xxbr);
    y1 = Math.min(y1, (int)yybr);
    y2 = Math.max(y2, (int)yybr);
    
    // output bounding box.
    x1 = Math.max(x1, 0);
    x2 = Math.min(x2, ow-1);
    y1 = Math.max(y1, 0);
    y2 = Math.min(y2, oh-1);
    
    // fill whole image with background color
    Arrays.fill(output, background);
    // nothing to project if the bounding box lies outside the output
    if( y2<0 || x2<0 || x1>=ow || y1>=oh )
      return;
                                                                // now project & fill.
    for(int y=y1; y<=y2; y++) {
      int offset = y * ow;
      // Row terms are computed once per row, so each pixel only adds m00 * x and m10 * x.
      int tr_1 = m01 * y + m02;                            // Additions to move to next row.
      int tr_2 = m11 * y + m12;

      for(int x=x1; x<=x2; x++) {
        int tx_x = m00 * x + tr_1;
        int tx_y = m10 * x + tr_2;

        // The arithmetic shift floors negative values too. For example, -1 >> 12 is -1, which the
        // bounds check below rejects.
        int xc = (tx_x >> SHIFT);
        int yc = (tx_y >> SHIFT);

        if( xc < 0 || xc >= iw || yc < 0 || yc >= ih )
          continue; // skip points outside the source image
        int idx = ioffset + yc * iw + xc;
        output[offset+x] = input[idx];
      }
    }
  }
}
