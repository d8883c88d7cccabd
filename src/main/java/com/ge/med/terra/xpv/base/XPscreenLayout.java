/*
 * Turns a spec of bracketed x,y,w,h groups, given in units of 1/10000 of the container, into an
 * area table. As a layout manager it gives the container's i-th component the i-th area, scaled to
 * the container's current size, and hides components past the last area. The spec itself serves as
 * the name returned by toString unless a factory passes a short name such as "1x1".
 */
package com.ge.med.terra.xpv.base;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Places the ports of a screen, by index, in areas given as "[x,y,w,h]..." in
 * 1/10000 of the screen. Ports without an area are hidden.
 */
public class XPscreenLayout implements LayoutManager {
	private int[][] areas;
	private String name;

	public XPscreenLayout(String spec) {
		ArrayList<int[]> list = new ArrayList<int[]>();
		// Brackets are the delimiters, so "[0,0,5000,10000][5000,0,5000,10000]" gives two tokens;
		// a token that does not split into exactly four parts is skipped, and a non-numeric part
		// makes parseInt throw.
		for (StringTokenizer st = new StringTokenizer(spec, "[]"); st.hasMoreTokens();) {
			String[] v = st.nextToken().split(",");
			if (v.length == 4)
				list.add(new int[] { Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()),
					Integer.parseInt(v[2].trim()), Integer.parseInt(v[3].trim()) });
		}
		// A spec with no usable group is refused, so areas is never empty once built.
		if (list.isEmpty())
			throw new IllegalArgumentException("No area in screen layout " + spec);
		areas = list.toArray(new int[list.size()][]);
		name = spec;
	}

	private XPscreenLayout(String spec, String name) {
		this(spec);
		this.name = name;
	}

	public static XPscreenLayout layout1x1() {
		return new XPscreenLayout("[0,0,10000,10000]", "1x1");
	}

	public static XPscreenLayout layout2x1() {
		return new XPscreenLayout("[0,0,5000,10000][5000,0,5000,10000]", "2x1");
	}

	/** @return the number of ports shown */
	public int getNumberOfAreas() {
		return areas.length;
	}

	public String toString() {
		return name;
	}

	public void layoutContainer(Container parent) {
		int w = parent.getWidth();
		int h = parent.getHeight();
		for (int i = 0; i < parent.getComponentCount(); i++) {
			Component c = parent.getComponent(i);
			c.setVisible(i < areas.length);
			if (i < areas.length) {
				int[] a = areas[i];
				// Products are taken in long so a value times the width cannot overflow int.
				int x = (int)((long)a[0] * w / 10000);
				int y = (int)((long)a[1] * h / 10000);
				// Width and height are scaled right edge minus scaled left edge, so neighbouring
				// areas share an edge with no rounding gap: on width 1001 the 2x1 areas get x 0
				// and 500, widths 500 and 501.
				c.setBounds(x, y, (int)((long)(a[0] + a[2]) * w / 10000) - x, (int)((long)(a[1] + a[3]) * h / 10000) - y);
			}
		}
	}

	public void addLayoutComponent(String name, Component comp) {}

	public void removeLayoutComponent(Component comp) {}

	public Dimension preferredLayoutSize(Container parent) {
		return new Dimension(1024, 768);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return new Dimension(200, 150);
	}
}
