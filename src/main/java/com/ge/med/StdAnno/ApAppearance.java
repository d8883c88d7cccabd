package com.ge.med.StdAnno;

import java.awt.Color;

/**
 * How a segment's text looks: a size step (1 the normal size), a java.awt.Font style
 * (0 plain), a shadow flag and a colour as "#RRGGBB".
 */
public class ApAppearance {
    public int size;
    public int style;
    public int shadow;
    public String color;

    public ApAppearance(int size, int style, int shadow, String color) {
        this.size = size;
        this.style = style;
        this.shadow = shadow;
        this.color = color;
    }

    public Color getColor() {
        return Color.decode(color);
    }
}
