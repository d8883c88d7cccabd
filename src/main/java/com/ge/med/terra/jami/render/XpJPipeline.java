package com.ge.med.terra.jami.render;

import java.awt.geom.Point2D;

/**
 * Resampling of an image through an affine transform into an output raster. itx is the inverse
 * transform (output to image) as AffineTransform.getMatrix gives it: m00 m10 m01 m11 m02 m12.
 * Output pixel (x,y) is sampled at the image point itx(x+0.5, y+0.5); points outside the w x h image
 * give the background. The routines with bounds write only output pixels inside
 * [iminx,imaxx] x [iminy,imaxy] (inclusive); the upright ones write the whole output. Short samples
 * are masked to bitsStored and sign-extended when pixelRepresentation is 1; int samples are ARGB,
 * interpolated per channel.
 */
public final class XpJPipeline {

  public static void doNearestNeighborShortToShort(double[] itx, short[] in, int offset, int w, int h,
      int pixelRepresentation, int bitsStored, short[] out, int ow, int oh,
      int iminx, int imaxx, int iminy, int imaxy, short background) {
    resample(itx, in, null, offset, w, h, pixelRepresentation, bitsStored, out, null, ow,
             iminx, imaxx, iminy, imaxy, background, false);
  }

  public static void doBilinearShortToShort(double[] itx, short[] in, int offset, int w, int h,
      int pixelRepresentation, int bitsStored, short[] out, int ow, int oh,
      int iminx, int imaxx, int iminy, int imaxy, short background) {
    resample(itx, in, null, offset, w, h, pixelRepresentation, bitsStored, out, null, ow,
             iminx, imaxx, iminy, imaxy, background, true);
  }

  public static void doBilinearShortToShortUpright(double[] tx, double[] itx, short[] in, int offset, int w, int h,
      int pixelRepresentation, int bitsStored, short[] out, int ow, int oh, short background) {
    resample(itx, in, null, offset, w, h, pixelRepresentation, bitsStored, out, null, ow,
             0, ow - 1, 0, oh - 1, background, true);
  }

  public static void doNearestNeighborINT_RGB(double[] itx, int[] in, int w, int h, int[] out, int ow, int oh,
      int iminx, int imaxx, int iminy, int imaxy, int background) {
    resample(itx, null, in, 0, w, h, 0, 16, null, out, ow, iminx, imaxx, iminy, imaxy, background, false);
  }

  public static void doBilinearToINT_RGB(double[] itx, int[] in, int w, int h, int[] out, int ow, int oh,
      int iminx, int imaxx, int iminy, int imaxy, int background) {
    resample(itx, null, in, 0, w, h, 0, 16, null, out, ow, iminx, imaxx, iminy, imaxy, background, true);
  }

  /** The corners are those of the input image; the whole output is written. */
  public static void doBilinearToINT_RGBUpright(double[] tx, double[] itx, int[] in, int offset, int w, int h,
      int[] out, int ow, int oh, Point2D iul, Point2D ibl, Point2D iur, Point2D ibr, int background) {
    resample(itx, null, in, offset, w, h, 0, 16, null, out, ow, 0, ow - 1, 0, oh - 1, background, true);
  }

  private static int sample(short[] sin, int[] iin, int idx, int pr, int bits, int shift) {
    if (iin != null)
      return (iin[idx] >>> shift) & 0xff;
    int v = sin[idx] & ((1 << bits) - 1);
    return pr == 1 ? (v << (32 - bits)) >> (32 - bits) : v;
  }

  private static void resample(double[] itx, short[] sin, int[] iin, int off, int w, int h, int pr, int bits,
      short[] sout, int[] iout, int ow, int x0, int x1, int y0, int y1, int bg, boolean bilinear) {
    if (bits <= 0 || bits > 16) bits = 16;
    for (int y = y0; y <= y1; y++) {
      for (int x = x0; x <= x1; x++) {
        double u = itx[0] * (x + 0.5) + itx[2] * (y + 0.5) + itx[4];
        double v = itx[1] * (x + 0.5) + itx[3] * (y + 0.5) + itx[5];
        int val = bg;
        if (u >= 0 && v >= 0 && u < w && v < h) {
          if (!bilinear) {
            int idx = off + (int) v * w + (int) u;
            val = sin != null ? sample(sin, null, idx, pr, bits, 0) : iin[idx];
          } else {
            u -= 0.5;
            v -= 0.5;
            int xi = (int) Math.floor(u), yi = (int) Math.floor(v);
            double fx = u - xi, fy = v - yi;
            int a = off + Math.max(yi, 0) * w, b = off + Math.min(yi + 1, h - 1) * w;
            int l = Math.max(xi, 0), r = Math.min(xi + 1, w - 1);
            val = 0;
            for (int s = 0; s < (sin != null ? 1 : 32); s += 8) {
              double top = sample(sin, iin, a + l, pr, bits, s) * (1 - fx) + sample(sin, iin, a + r, pr, bits, s) * fx;
              double bot = sample(sin, iin, b + l, pr, bits, s) * (1 - fx) + sample(sin, iin, b + r, pr, bits, s) * fx;
              int c = (int) Math.round(top * (1 - fy) + bot * fy);
              val |= sin != null ? c : c << s;
            }
          }
        }
        if (sout != null)
          sout[y * ow + x] = (short) val;
        else
          iout[y * ow + x] = val;
      }
    }
  }
}
