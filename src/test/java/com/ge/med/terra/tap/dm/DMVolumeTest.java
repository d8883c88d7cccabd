/*
 * Builds a two-echo MR series whose files are written out of height order and checks the volume
 * made from it. The checks cover its dimensions, RAS origin and axes, the two echo channels and
 * their names, and that each channel's slices are sorted by height, with pixel data and tag values
 * read per slice.
 */
package com.ge.med.terra.tap.dm;

import static org.junit.Assert.*;

import com.ge.med.idc.XjMultiChannelVolume;
import com.ge.med.terra.tap.util.dicom.DicomFiles;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DMVolumeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A 3 x 2 MR slice at height z whose voxels all hold value. */
	static void slice(File dir, int inst, String z, int echo, int value, String modality) throws Exception {
		// Images have 2 rows and 3 columns of 0.5 mm pixels, positioned at (10, 20, z). The file
		// name IM + (100 - inst) runs in the opposite order to the instance numbers.
		short[] px = new short[6];
		Arrays.fill(px, (short)value);
		new DicomFiles(DicomFiles.EXPLICIT_LE).add(8, 0x18, "UI", "1.9." + inst).add(8, 0x60, "CS", modality)
			.add(0x10, 0x10, "PN", "DOE^JANE").add(0x18, 0x86, "IS", "" + echo).add(0x20, 0x0d, "UI", "1.2.3")
			.add(0x20, 0x0e, "UI", "1.9").add(0x20, 0x13, "IS", "" + inst).add(0x20, 0x32, "DS", "10\\20\\" + z)
			.add(0x20, 0x37, "DS", "1\\0\\0\\0\\1\\0").us(0x28, 0x10, 2).us(0x28, 0x11, 3)
			.add(0x28, 0x30, "DS", "0.5\\0.5").us(0x28, 0x100, 16).pixels(px).write(new File(dir, "IM" + (100 - inst)));
	}

	@Test
	public void sortsSlicesAlongTheNormalAndSplitsRepeatedPositionsIntoChannels() throws Exception {
		File dir = tmp.newFolder();
		String[] z = { "5", "0", "2.5" };
		// two echoes at each of three heights, the files in no order of height
		for (int e = 1; e <= 2; e++)
			for (int i = 0; i < 3; i++)
				slice(dir, e * 10 + i, z[i], e, e * 100 + i, "MR");
		DMObject series = new DMSession(new String[] { "file", dir.getPath() }).getRelated("series")[0];
		XjMultiChannelVolume v = (XjMultiChannelVolume)DMVolume.buildVolume("DMObjectVolume", new Object[] { series });

		// 3 columns, 2 rows and 3 slices.
		assertArrayEquals(new int[] { 3, 2, 3 }, v.getVolumeDimensions(null));
		// Position (10, 20, 0) of the lowest slice becomes (-10, -20, 0): x and y are negated into
		// RAS. The 0.5 mm row step becomes (-0.5, 0, 0), and the slices 2.5 mm apart give the z
		// step.
		assertArrayEquals(new double[] { -10, -20, 0 }, v.getRASOfOrigin(null), 1e-9);
		assertArrayEquals(new double[] { -0.5, 0, 0 }, v.getXDirectionRAS(null), 1e-9);
		assertArrayEquals(new double[] { 0, 0, 2.5 }, v.getZDirectionRAS(null), 1e-9);
		assertEquals(2, v.getNumChannels());
		assertEquals("ECHO", v.getMultiChannelType());
		assertEquals("ECHO 2", v.getChannelName(1));
		// heights 0, 2.5, 5 are files 1, 2, 0 of each echo
		int[] order = { 1, 2, 0 };
		for (int k = 0; k < 3; k++) {
			// Channel 0 slice k holds echo 1's value 100 + order[k]; the instance number of
			// channel 1 is 20 + order[k], trimmed because IS strings may be padded.
			assertEquals(100 + order[k], ((short[])v.getVSliceData(0, k))[0]);
			assertEquals("" + (20 + order[k]), v.getVSliceValue(1, k, 0x20, 0x13).toString().trim());
		}
	}
}
