package com.ge.med.StdAnno;

/**
 * A named group of segments; a style shows a segment only while its group is on.
 */
public class ApGroup {
    public ApStyle style;
    public String name;
    public int number;

    public ApGroup(ApStyle style, String name, int number) {
        this.style = style;
        this.name = name;
        this.number = number;
    }
}
