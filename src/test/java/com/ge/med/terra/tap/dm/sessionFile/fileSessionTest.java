/*
 * Builds a temporary folder of DICOM files with DicomFiles, opens it through a DMSession given
 * "file" and the folder path, and walks what it returns: series from getRelated("series"), their
 * images from getImages, element values from getValue and pixels from getPixelData. The first test
 * mixes three transfer syntaxes, a multi-frame image, an image-less file holding a nested
 * sequence, and a text file; the second checks that an empty folder has no series.
 */
package com.ge.med.terra.tap.dm.sessionFile;

import static org.junit.Assert.*;

import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.util.dicom.DicomFiles;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class fileSessionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void groupsAFolderIntoSeriesAndImages() throws Exception {
		File dir = tmp.newFolder();
		// The two CT files share series 1.1 but use different transfer syntaxes, so that series is
		// expected to hold both; the XA file is big endian with 3 frames of 2x2 pixels.
		DicomFiles.image(DicomFiles.EXPLICIT_LE, "1.1", "1.1.1", "CT", 4, 3, 1).write(new File(dir, "CT/a"));
		DicomFiles.image(DicomFiles.IMPLICIT_LE, "1.1", "1.1.2", "CT", 4, 3, 1).write(new File(dir, "CT/b"));
		DicomFiles.image(DicomFiles.EXPLICIT_BE, "1.2", "1.2.1", "XA", 2, 2, 3).write(new File(dir, "XA/a"));
		new DicomFiles(DicomFiles.EXPLICIT_LE).add(8, 0x18, "UI", "1.3.1").add(8, 0x60, "CS", "PR")
			.add(0x20, 0x0e, "UI", "1.3")
			.sequence(0x28, 0x3110, new DicomFiles(DicomFiles.EXPLICIT_LE).add(0x28, 0x1050, "DS", "3400"))
			.write(new File(dir, "PR/a"));
		// The session is expected to skip a file that is not DICOM, since the test still counts
		// exactly three series.
		FileOutputStream notDicom = new FileOutputStream(new File(dir, "README.TXT"));
		notDicom.write("not an image".getBytes());
		notDicom.close();

		DMObject[] series = new DMSession(new String[] { "file", dir.getPath() }).getRelated("series");
		assertEquals(3, series.length);
		DMImage[] ct = series[0].getImages(null);
		assertEquals(2, ct.length);
		assertEquals("CT", ct[1].getValue(8, 0x60));
		assertEquals(Integer.valueOf(4), ct[1].getValue(0x28, 0x10));
		BufferedImage pixels = ct[1].getPixelData();
		assertEquals(BufferedImage.TYPE_USHORT_GRAY, pixels.getType());
		assertEquals(3, pixels.getWidth());
		// DicomFiles fills samples with i*7-100, so the second sample is 1*7-100 = -93; the cast
		// is needed because getData returns signed shorts.
		assertEquals((short)-93, ((DataBufferUShort)pixels.getRaster().getDataBuffer()).getData()[1]);

		DMImage[] xa = series[1].getImages(null);
		assertEquals(3, xa.length);
		// Each frame is expected to become its own DMImage: frame 1 starts at sample 2*2 = 4, so
		// its first value is 4*7-100 = -72.
		assertEquals((short)(4 * 7 - 100), ((DataBufferUShort)xa[1].getPixelData().getRaster().getDataBuffer()).getData()[0]);

		DMObject pr = series[2];
		assertEquals(0, pr.getImages(null).length);
		// The presentation file has no pixel data and so yields no image, yet it is still
		// reachable as a related "image" object whose sequence value gives back the item written
		// into it.
		fileSequence voi = (fileSequence)pr.getRelated("image")[0].getValue(0x28, 0x3110);
		assertEquals("3400", voi.getValue(0, 0x28, 0x1050));
		assertEquals("DOE^JANE", series[1].getRelated("patient")[0].getValue(0x10, 0x10));
	}

	@Test
	public void anEmptyFolderHasNoSeries() throws Exception {
		assertEquals(0, new DMSession(new String[] { "file", tmp.newFolder().getPath() }).getRelated("series").length);
	}
}
