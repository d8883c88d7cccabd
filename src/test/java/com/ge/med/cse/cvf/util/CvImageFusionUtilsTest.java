package com.ge.med.cse.cvf.util;

import static org.junit.Assert.*;

import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.util.dicom.DicomFiles;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CvImageFusionUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;

	private void slice(String modality, String frame, double z) throws Exception {
		String series = modality + frame;
		DicomFiles.image(DicomFiles.EXPLICIT_LE, "1." + series.hashCode(), "1." + series.hashCode() + "." + z, modality, 2, 2, 1)
			.add(0x20, 0x32, "DS", "0\\0\\" + z).add(0x20, 0x37, "DS", "1\\0\\0\\0\\1\\0").add(0x20, 0x52, "UI", frame)
			.write(new File(dir, series + "/" + z));
	}

	private DMObject[] series() {
		return new DMSession(new String[] { "file", dir.getPath() }).getRelated("series");
	}

	@Test
	public void pairsTheSlicesAtTheSamePosition() throws Exception {
		dir = tmp.newFolder();
		for (int z = 0; z < 4; z++)
			slice("CT", "9.1", z * 5);
		for (int z = 1; z < 6; z++)
			slice("PT", "9.1", z * 5 + 0.05);
		DMObject[] s = series();
		assertTrue(CvImageFusionUtils.isValidFusionCombination(s[0], s[1]));
		DMObject[][] pairs = CvImageFusionUtils.filterOutMatchingSlices(s[0].getRelated("image"), s[1].getRelated("image"));
		assertEquals(3, pairs[0].length);
		for (int i = 0; i < 3; i++) {
			assertEquals("CT", pairs[0][i].getValue(8, 0x60));
			assertEquals(CvImageFusionUtils.position(pairs[0][i]), CvImageFusionUtils.position(pairs[1][i]), 0.1);
		}
	}

	@Test
	public void refusesOtherFramesAndSeparateRanges() throws Exception {
		dir = tmp.newFolder();
		slice("CT", "9.1", 0);
		slice("CT", "9.1", 10);
		slice("PT", "9.2", 5);
		slice("MR", "9.1", 20);
		slice("MR", "9.1", 30);
		DMObject[] s = series();
		assertFalse(CvImageFusionUtils.isValidFusionCombination(s[0], s[2]));
		assertFalse(CvImageFusionUtils.isValidFusionCombination(s[0], s[1]));
		assertNull(CvImageFusionUtils.filterOutMatchingSlices(s[0].getRelated("image"), s[2].getRelated("image")));
	}
}
