package com.ge.med.jnu.geom;

import static org.junit.Assert.*;

import org.junit.Test;

public class GeomUtilsTest {
	@Test
	public void displayAndRasMapBothWays() {
		// looking from the right side, 1 mm per pixel
		double[] eye = { 10, 0, 0 }, look = { 0, 0, 0 }, up = { 0, 0, 1 };
		double[] ras = GeomUtils.DisplayToRAS(new int[] { 60, 40, 5 }, eye, look, up, 100, 100, 100, null);
		assertArrayEquals(new double[] { -5, 10.5, 9.5 }, ras, 1e-9);
		assertArrayEquals(new double[] { 60.5, 40.5, 5 },
			GeomUtils.RAStoDisplay(ras, eye, look, up, 100, 100, 100, null), 1e-9);
		assertArrayEquals(new double[] { 50, 50, 0 },
			GeomUtils.RAStoDisplay(look, eye, look, up, 100, 100, 100, null), 1e-9);
	}

	@Test
	public void volumeBoxAndCentre() {
		double[] ulc = { 1, 0, 0 }, xs = { 2, 0, 0 }, ys = { 0, 3, 0 }, zs = { 0, 1, 4 };
		assertArrayEquals(new double[] { 2, 2, 2 },
			VolumeUtils.getVolumeCenterRAS(ulc, xs, ys, zs, new int[] { 2, 2, 2 }, null), 1e-9);
		int[] one = { 1, 1, 1 };
		assertTrue(VolumeUtils.isInVolume(new double[] { 3, 3, 4 }, ulc, xs, ys, zs, one));
		assertTrue(VolumeUtils.isInVolume(new double[] { 1, 0.5, 1 }, ulc, xs, ys, zs, one));
		assertFalse(VolumeUtils.isInVolume(new double[] { 1, 0.1, 1 }, ulc, xs, ys, zs, one));
		assertFalse(VolumeUtils.isInVolume(new double[] { 0.9, 1, 1 }, ulc, xs, ys, zs, one));
	}
}
