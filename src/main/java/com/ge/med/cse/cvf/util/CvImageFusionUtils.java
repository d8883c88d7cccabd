package com.ge.med.cse.cvf.util;

import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.tap.dm.DMObject;

import java.util.ArrayList;

/**
 * Checks CT and PT series for fusion and pairs their slices.
 */
public class CvImageFusionUtils {
	/** Slices whose positions differ by less than this (mm) are the same slice. */
	static final double TOLERANCE = 0.1;

	/**
	 * @return true when both series are of the same patient and frame of
	 * reference and their slice ranges overlap
	 */
	public static boolean isValidFusionCombination(DMObject ct, DMObject pt) {
		if (!same(ct, pt, 0x0010, 0x0020) || !same(ct, pt, 0x0020, 0x0052))
			return false;
		double[] a = range(ct.getRelated("image"));
		double[] b = range(pt.getRelated("image"));
		return a != null && b != null && a[0] <= b[1] + TOLERANCE && b[0] <= a[1] + TOLERANCE;
	}

	/**
	 * @return the CT (row 0) and PT (row 1) images at the same slice positions,
	 * in CT order, or null when none match
	 */
	public static DMObject[][] filterOutMatchingSlices(DMObject[] ctImages, DMObject[] ptImages) {
		ArrayList<DMObject> ct = new ArrayList<DMObject>();
		ArrayList<DMObject> pt = new ArrayList<DMObject>();
		double[] ptPositions = new double[ptImages.length];
		for (int j = 0; j < ptImages.length; j++)
			ptPositions[j] = position(ptImages[j]);
		for (int i = 0; i < ctImages.length; i++) {
			double z = position(ctImages[i]);
			for (int j = 0; j < ptImages.length; j++) {
				if (Math.abs(z - ptPositions[j]) < TOLERANCE) {
					ct.add(ctImages[i]);
					pt.add(ptImages[j]);
					break;
				}
			}
		}
		if (ct.isEmpty())
			return null;
		return new DMObject[][] { ct.toArray(new DMObject[ct.size()]), pt.toArray(new DMObject[pt.size()]) };
	}

	private static boolean same(DMObject a, DMObject b, int group, int element) {
		Object va = a.getValue(group, element);
		return va != null && va.equals(b.getValue(group, element));
	}

	private static double[] range(DMObject[] images) {
		double[] r = null;
		for (int i = 0; i < images.length; i++) {
			double z = position(images[i]);
			if (Double.isNaN(z))
				continue;
			if (r == null)
				r = new double[] { z, z };
			r[0] = Math.min(r[0], z);
			r[1] = Math.max(r[1], z);
		}
		return r;
	}

	/** @return the image position along the slice normal, NaN when unknown */
	static double position(DMObject image) {
		double[] p = numbers(image.getValue(0x0020, 0x0032));
		double[] o = numbers(image.getValue(0x0020, 0x0037));
		if (p == null || o == null || p.length < 3 || o.length < 6)
			return Double.NaN;
		double nx = o[1] * o[5] - o[2] * o[4];
		double ny = o[2] * o[3] - o[0] * o[5];
		double nz = o[0] * o[4] - o[1] * o[3];
		return p[0] * nx + p[1] * ny + p[2] * nz;
	}

	private static double[] numbers(Object value) {
		XpDicomElement e = new XpDicomElement(0, 0);
		e.value = value;
		return e.getDoubleArrayValue();
	}
}
