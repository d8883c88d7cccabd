package com.ge.med.StdAnno;

/**
 * One piece of annotation text: where and how it is drawn, the tooltip key, its priority,
 * the name of the style variable it shows, its group and the text the last build gave it.
 */
public class ApSeg {
    public ApLocation location;
    public ApAppearance appearance;
    public int annotationKey;
    public int priority;
    public String name;
    public int groupNumber;
    public String text;
}
