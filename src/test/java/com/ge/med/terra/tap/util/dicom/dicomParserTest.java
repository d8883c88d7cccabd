/*
 * Tests dicomParser on files written by DicomFiles or by hand. The read helper sets the file, lets
 * fill store values into the given tagValue objects, clears the file and returns the same array.
 * The tests cover unsigned long values with their offsets, the rejection of text and of a missing
 * file, and partial results from a truncated file.
 */
package com.ge.med.terra.tap.util.dicom;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class dicomParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The results live in the tagValue arguments themselves; the returned array is the one passed
	 * in.
	 */
	private tagValue[] read(File f, tagValue... tags) throws Exception {
		dicomParser p = new dicomParser();
		p.setFile(f.getPath());
		p.fill(tags);
		p.clearFile();
		return tags;
	}

	@Test
	public void offsetsAndUnsignedLongs() throws Exception {
		// The little endian bytes 01 00 00 80 make 0x80000001, whose top bit is set, so the value
		// is expected as a Long rather than a negative int.
		DicomFiles d = new DicomFiles(DicomFiles.EXPLICIT_LE).add(0x4, 0x1200, "UL", new byte[] { 1, 0, 0, (byte)0x80 });
		File f = d.write(tmp.newFile());
		tagValue[] t = read(f, new tagValue(4, 0x1200));
		assertEquals(Long.valueOf(0x80000001L), t[0].value);
		// The offset is expected to point at the element's tag. An explicit short header is 8
		// bytes, so offset+8 is the first value byte, 1.
		assertEquals(1, java.nio.file.Files.readAllBytes(f.toPath())[(int)t[0].getOffset() + 8]);
	}

	@Test
	public void refusesWhatIsNotDicom() throws Exception {
		File f = tmp.newFile();
		FileOutputStream out = new FileOutputStream(f);
		out.write("just some text, long enough to fill a DICOM preamble and more...".getBytes());
		out.close();
		try {
			read(f, new tagValue(8, 0x60));
			fail();
		} catch (IllegalArgumentException ex) {
			assertTrue(ex.getMessage().contains("Not a DICOM file"));
		}
		try {
			// A missing file is expected to fail with FileNotFoundException even when no tags are
			// asked for.
			read(new File(tmp.getRoot(), "missing"));
			fail();
		} catch (java.io.FileNotFoundException ex) {
		}
	}

	@Test
	public void keepsWhatComesBeforeATruncation() throws Exception {
		byte[] whole = DicomFiles.image(DicomFiles.EXPLICIT_LE, "1.2", "1.2.1", "MR", 4, 4, 1).bytes();
		File f = tmp.newFile();
		FileOutputStream out = new FileOutputStream(f);
		// Dropping the last 10 bytes cuts into the pixel data, the final element. The modality
		// before it must still be read, and the pixel value must stay null.
		out.write(Arrays.copyOf(whole, whole.length - 10));
		out.close();
		tagValue[] t = read(f, new tagValue(8, 0x60), new tagValue(0x7fe0, 0x10));
		assertEquals("MR", t[0].value);
		assertNull(t[1].value);
	}
}
