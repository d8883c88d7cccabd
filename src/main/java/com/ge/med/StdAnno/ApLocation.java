package com.ge.med.StdAnno;

/**
 * Where a segment's text goes: a corner of the image (1 top left, 3 top right, 5 bottom left,
 * 7 bottom right), a line in that corner and the segment's place on the line. Lines count
 * downward: in a top corner line 0 is the first line under the top edge, in a bottom corner
 * line 0 is the last line above the bottom edge. The segments of one line follow each other
 * in place order, one space apart.
 */
public class ApLocation {
    public int line;
    public int corner;
    public int place;

    public ApLocation(int line, int corner, int place) {
        this.line = line;
        this.corner = corner;
        this.place = place;
    }

    public boolean isRight() {
        return corner == 3 || corner == 7;
    }

    public boolean isBottom() {
        return corner >= 5;
    }
}
