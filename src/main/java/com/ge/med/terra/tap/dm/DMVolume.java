/*
 * Builds a volume from all images of a series. Each image is keyed by its origin's distance along
 * the first image's normal, rounded to hundredths, and then by its instance number. Images are
 * sorted by these keys and grouped by position. The channel count is the smallest group size, so
 * extra images at a crowded position are dropped. Channel c takes the c-th image of each position.
 * Dimensions and axes come from the first image, and the origin from the first sorted entry. Tag
 * values are read from the first image of channel 0.
 */
package com.ge.med.terra.tap.dm;

import com.ge.med.idc.XjMemVolume;
import com.ge.med.idc.XjMultiChannelVolume;
import com.ge.med.idc.XjTagValue;
import com.ge.med.idc.XjVolume;
import com.ge.med.terra.jami.XpSlice;

import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The images of a series as a volume: sorted along the normal of the first image (then by instance number).
 * Images that repeat the same positions form one channel per repeat (e.g. per echo); as an XjMemVolume it
 * gives channel 0.
 */
public class DMVolume implements XjMultiChannelVolume, XjMemVolume {
	private DMImage[][] images;
	private String[][] paths;
	private int[] dims;
	private double[] origin, dx, dy, dz;

	/** @param type "DMObjectVolume", with args { the series DMObject } */
	public static XjVolume buildVolume(String type, Object[] args) {
		if (!"DMObjectVolume".equals(type))
			throw new DMException("Unknown volume type " + type);
		return new DMVolume((DMObject)args[0]);
	}

	public DMVolume(DMObject series) {
		ArrayList<Object[]> all = new ArrayList<Object[]>();
		XpSlice first = null;
		double[] n = null;
		DMComposite[] comps = series.getComposites();
		for (int c = 0; c < comps.length; c++) {
			DMImage[] im = comps[c].getImages(null);
			for (int i = 0; i < im.length; i++) {
				XpSlice s = new XpSlice(im[i]);
				if (first == null) {
					first = s;
					n = s.getNormalRAS(null);
				}
				double[] o = s.getRASOfOrigin(null);
				// Scaled by 100 and rounded, so positions within about 0.005 share a key, e.g. a
				// projection of 12.3456 becomes 1235.
				double d = Math.rint((o[0] * n[0] + o[1] * n[1] + o[2] * n[2]) * 100);
				// Each entry holds the image, its composite's id (later returned as the slice
				// path), its origin and its sort key. An image with no instance number sorts as 0.
				all.add(new Object[] { im[i], comps[c].getID(), o,
					new double[] { d, num(im[i].getValue(0x20, 0x13), 0) } });
			}
		}
		// The first image supplies the normal and the dimensions, so a series with no images
		// cannot be built.
		if (first == null)
			throw new DMException("No images in series " + series.getID());
		Collections.sort(all, new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				double[] ka = (double[])a[3], kb = (double[])b[3];
				return ka[0] != kb[0] ? Double.compare(ka[0], kb[0]) : Double.compare(ka[1], kb[1]);
			}
		});
		ArrayList<Integer> starts = new ArrayList<Integer>();
		for (int i = 0; i < all.size(); i++)
			if (i == 0 || ((double[])all.get(i)[3])[0] != ((double[])all.get(i - 1)[3])[0])
				starts.add(i);
		int npos = starts.size(), nch = all.size();
		// Example: positions holding 2, 2 and 3 images give nch = 2, so the third image at the
		// last position goes unused.
		for (int p = 0; p < npos; p++)
			nch = Math.min(nch, (p + 1 < npos ? starts.get(p + 1) : all.size()) - starts.get(p));
		images = new DMImage[nch][npos];
		paths = new String[nch][npos];
		for (int p = 0; p < npos; p++)
			for (int c = 0; c < nch; c++) {
				// Within a position the entries are already in instance-number order, so channel c
				// gets the c-th of them.
				Object[] e = all.get(starts.get(p) + c);
				images[c][p] = (DMImage)e[0];
				paths[c][p] = (String)e[1];
			}
		dims = new int[] { first.getSliceColumns(), first.getSliceRows(), npos };
		origin = (double[])all.get(0)[2];
		dx = first.getXDirectionRAS(null);
		dy = first.getYDirectionRAS(null);
		// dz shares the array n. With several positions it becomes the average step from the first
		// position to the last; with one position it stays the normal.
		dz = n;
		if (npos > 1) {
			double[] last = (double[])all.get(starts.get(npos - 1))[2];
			for (int i = 0; i < 3; i++)
				dz[i] = (last[i] - origin[i]) / (npos - 1);
		}
	}

	private static double num(Object v, double def) {
		// Parses the trimmed text as a decimal. A value that is not numeric throws
		// NumberFormatException.
		return v == null ? def : Double.parseDouble(v.toString().trim());
	}

	private static double[] copy(double[] v, double[] to) {
		if (to == null)
			to = new double[v.length];
		System.arraycopy(v, 0, to, 0, v.length);
		return to;
	}

	public int[] getVolumeDimensions(int[] dim) {
		if (dim == null)
			dim = new int[3];
		System.arraycopy(dims, 0, dim, 0, 3);
		return dim;
	}

	public double[] getRASOfOrigin(double[] ras_ulc) {
		return copy(origin, ras_ulc);
	}

	public double[] getXDirectionRAS(double[] ras_dx) {
		return copy(dx, ras_dx);
	}

	public double[] getYDirectionRAS(double[] ras_dy) {
		return copy(dy, ras_dy);
	}

	public double[] getZDirectionRAS(double[] ras_dz) {
		return copy(dz, ras_dz);
	}

	public int getBitsPerVoxel() {
		// Missing bits allocated counts as 16, and a missing pixel representation as 0.
		return (int)num(getValue(0x28, 0x100), 16);
	}

	public int getPixelType() {
		return (int)num(getValue(0x28, 0x103), 0);
	}

	public Object getValue(int group, int element) {
		return images[0][0].getValue(group, element);
	}

	public int getValues(XjTagValue[] tv) {
		return images[0][0].getValues(tv);
	}

	public int getNumChannels() {
		return images.length;
	}

	public String getChannelName(int channel) {
		Object echo = getVSliceValue(channel, 0, 0x18, 0x86);
		return echo != null ? "ECHO " + echo.toString().trim() : "CHANNEL " + channel;
	}

	public String getMultiChannelType() {
		// REPEAT means several channels where the first image has no echo number.
		return images.length == 1 ? "NONE" : getValue(0x18, 0x86) != null ? "ECHO" : "REPEAT";
	}

	public Object getVSliceValue(int channel, int sliceNo, int group, int element) {
		return images[channel][sliceNo].getValue(group, element);
	}

	public String getVSlicePath(int channel, int sliceNo) {
		return paths[channel][sliceNo];
	}

	public Object getVSliceData(int channel, int sliceNo) {
		// Expects grey pixels held in a DataBufferUShort and returns its backing array of stored
		// samples.
		return ((DataBufferUShort)images[channel][sliceNo].getPixelData().getRaster().getDataBuffer()).getData();
	}

	public Object getSliceData(int sliceNo) {
		return getVSliceData(0, sliceNo);
	}

	/**
	 * Every slice array starts at index 0.
	 */
	public int getSliceOffset(int sliceNo) {
		return 0;
	}
}
