/*
 * Keeps a 4x4 matrix in a flat 16-element array that starts as the identity. It can invert itself
 * into another instance by Gauss-Jordan elimination with partial pivoting, and maps points with a
 * divide by the bottom-row term.
 */
package com.ge.med.terra.jami;

/**
 * A 4x4 matrix, row major, acting on CPoints as column vectors.
 */
public class CTransform {
    /**
     * Element (row r, column c) sits at r*4+c, so m[3], m[7] and m[11] hold the translation and
     * m[12..15] the bottom row.
     */
    private double[] m = new double[16];

    public CTransform() {
        loadIdentity();
    }

    public final void loadIdentity() {
        java.util.Arrays.fill(m, 0);
        m[0] = m[5] = m[10] = m[15] = 1;
    }

    /** @return the live elements */
    public final double[] getElements() {
        // The array itself is returned, so writes through it change this transform.
        return m;
    }

    /** Writes the inverse into dest (Gauss-Jordan); a singular matrix leaves dest the identity. */
    public final void inverse(CTransform dest) {
        // Eliminating on a copy leaves this matrix unchanged; r is dest's own array, which starts
        // as the identity and becomes the inverse as each row operation on a is repeated on it.
        double[] a = m.clone();
        double[] r = dest.m;
        dest.loadIdentity();
        for (int c = 0; c < 4; c++) {
            // The row from c down with the largest absolute entry in column c becomes the pivot,
            // which limits rounding error.
            int p = c;
            for (int i = c + 1; i < 4; i++)
                if (Math.abs(a[i * 4 + c]) > Math.abs(a[p * 4 + c])) p = i;
            // A zero pivot after choosing the largest entry means the column has no usable entry
            // left; dest was already partly overwritten, so it is reset.
            if (a[p * 4 + c] == 0) {
                dest.loadIdentity();
                return;
            }
            for (int j = 0; j < 4; j++) {
                double t = a[c * 4 + j]; a[c * 4 + j] = a[p * 4 + j]; a[p * 4 + j] = t;
                t = r[c * 4 + j]; r[c * 4 + j] = r[p * 4 + j]; r[p * 4 + j] = t;
            }
            double d = a[c * 4 + c];
            for (int j = 0; j < 4; j++) {
                a[c * 4 + j] /= d;
                r[c * 4 + j] /= d;
            }
            // Clearing column c in rows above and below the pivot leaves a as the identity after
            // all four columns.
            for (int i = 0; i < 4; i++) {
                double f = a[i * 4 + c];
                if (i == c || f == 0) continue;
                for (int j = 0; j < 4; j++) {
                    a[i * 4 + j] -= f * a[c * 4 + j];
                    r[i * 4 + j] -= f * r[c * 4 + j];
                }
            }
        }
    }

    /** dst = M * src; dst keeps its coordinate system. */
    public final void transform(CPoint src, CPoint dst) {
        double x = src.x, y = src.y, z = src.z;
        double w = m[12] * x + m[13] * y + m[14] * z + m[15];
        // A zero w would divide by zero, so such points are taken unprojected; with bottom row 0 0
        // 0 1, w is 1 and m[3]=5 moves (1,2,3) to (6,2,3).
        if (w == 0) w = 1;
        dst.set((m[0] * x + m[1] * y + m[2] * z + m[3]) / w,
                (m[4] * x + m[5] * y + m[6] * z + m[7]) / w,
                (m[8] * x + m[9] * y + m[10] * z + m[11]) / w);
    }
}
