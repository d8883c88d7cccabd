package com.ge.med.cse.apps.cdviewer;

import static org.junit.Assert.*;

import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.util.dicom.DicomFiles;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MVImageValidatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void refusesSeriesWithNothingToDisplay() throws Exception {
		File dir = tmp.newFolder();
		DicomFiles.image(DicomFiles.EXPLICIT_LE, "1.1", "1.1.1", "CT", 2, 2, 1).write(new File(dir, "a"));
		new DicomFiles(DicomFiles.EXPLICIT_LE).add(8, 0x16, "UI", "1.2.840.10008.5.1.4.1.1.11.1").add(8, 0x18, "UI", "1.2.1")
			.add(8, 0x60, "CS", "PR").add(0x20, 0x0e, "UI", "1.2").write(new File(dir, "b"));
		new DicomFiles(DicomFiles.EXPLICIT_LE).add(8, 0x18, "UI", "1.3.1").add(8, 0x60, "CS", "SR")
			.add(0x20, 0x0e, "UI", "1.3").write(new File(dir, "c"));
		DMObject[] s = new DMSession(new String[] { "file", dir.getPath() }).getRelated("series");
		MVImageValidator v = new MVImageValidator();
		assertTrue(v.isValid(new DMObject[] { s[0] }));
		assertTrue(v.isValid(new DMObject[] { s[1] }));
		assertFalse(v.isValid(new DMObject[] { s[2] }));
		assertFalse(v.isValid(new DMObject[] { s[0], s[2] }));
		assertFalse(v.isValid(new DMObject[0]));
	}
}
