/*
 * Tests the archive session on DICOMDIR folders. The tests read a CD layout made by external DICOM
 * tools, install through the command-line reader, delete images, series and patients, save a
 * file-session series, make a CD image, encode as JPEG lossless, refuse writes on read-only media
 * and bad encodings, round-trip tag values, and keep the image cache trimming after failed loads.
 * Helpers write CT test images, run external tools with stubs/bin first on PATH, and start child
 * JVMs on the test class path. archive builds a writable archive of n two-image series.
 */
package com.ge.med.terra.tap.dm.archive;

import static org.junit.Assert.*;

import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.sessionFile.fileSession;
import com.ge.med.terra.tap.util.dicom.DicomFiles;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class ArchiveSessionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Image instance of series 1.2.3.series, in study 1.2.3 of patient PID-1, with full file meta information. */
	static File image(File file, int series, int instance) throws Exception {
		// The last pixel, 1000 * instance, lets a test tell images apart: instance 2 reads 2000.
		new DicomFiles(DicomFiles.EXPLICIT_LE).add(8, 0x16, "UI", "1.2.840.10008.5.1.4.1.1.2")
			.add(8, 0x18, "UI", "1.2.3." + series + "." + instance).add(8, 0x60, "CS", "CT").add(0x10, 0x10, "PN", "DOE^JANE")
			.add(0x10, 0x20, "LO", "PID-1").add(0x20, 0x0d, "UI", "1.2.3").add(0x20, 0x0e, "UI", "1.2.3." + series)
			.add(0x20, 0x13, "IS", "" + instance).us(0x28, 2, 1).add(0x28, 4, "CS", "MONOCHROME2").us(0x28, 0x10, 2)
			.us(0x28, 0x11, 3).us(0x28, 0x100, 16).us(0x28, 0x101, 16).us(0x28, 0x102, 15).us(0x28, 0x103, 1)
			.pixels(new short[] { 1, 2, 3, -4, 5, (short)(1000 * instance) }).write(file);
		// dcmconv rewrites the file in place under the same name.
		run(file.getParentFile(), "dcmconv", file.getName(), file.getName());
		return file;
	}

	/** A writable archive at dir holding series 1 to n of two images each. */
	ArchiveSession archive(File dir, int n) throws Exception {
		// (i + 1) / 2 gives series 1, 1, 2, 2 and so on, so images 2s - 1 and 2s make series s; n
		// of 0 installs nothing.
		ArchiveSession s = new ArchiveSession();
		s.init(dir.getPath(), new String[] { "readonly=false" });
		for (int i = 1; i <= 2 * n; i++)
			s.install(new FileInputStream(image(tmp.newFile(), (i + 1) / 2, i)));
		return s;
	}

	static long files(File dir) throws Exception {
		// Counts regular files at any depth below dir.
		return Files.walk(dir.toPath()).filter(Files::isRegularFile).count();
	}

	/**
	 * Parses just the one tag from the file and returns its decoded value.
	 */
	static Object value(File file, int group, int element) throws Exception {
		dicomParser p = new dicomParser();
		p.setFile(file.getPath());
		tagValue[] tv = { new tagValue(group, element) };
		p.fill(tv);
		return tv[0].value;
	}

	/** Runs the command in dir, with the cdrecord stand-in on PATH, and returns its output. */
	static String run(File dir, String... cmd) throws Exception {
		// Standard error is merged into the output, and the output is read in full before waitFor
		// so a full pipe cannot stall the process. stubs/bin comes first on PATH, and CDRECORD_LOG
		// is a name relative to dir. A nonzero exit fails with the output as the message.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		pb.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		pb.environment().put("CDRECORD_LOG", "cdrecord.log");
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	static String java(File dir, String... args) throws Exception {
		// The child JVM uses the same java executable and class path as the test.
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path")));
		cmd.addAll(List.of(args));
		return run(dir, cmd.toArray(new String[0]));
	}

	@Test
	public void readsACd() throws Exception {
		File cd = tmp.newFolder();
		image(new File(cd, "DICOM/CT/IM1"), 1, 1);
		image(new File(cd, "DICOM/CT/IM2"), 1, 2);
		new DicomFiles(DicomFiles.EXPLICIT_LE).add(8, 0x16, "UI", "1.2.840.10008.5.1.4.1.1.11.1").add(8, 0x18, "UI", "1.2.3.2.1")
			.add(8, 0x60, "CS", "PR").add(0x10, 0x10, "PN", "DOE^JANE").add(0x10, 0x20, "LO", "PID-1").add(0x20, 0x0d, "UI", "1.2.3")
			.add(0x20, 0x0e, "UI", "1.2.3.2").add(0x20, 0x13, "IS", "1").add(0x70, 0x80, "CS", "LABEL")
			.add(0x70, 0x82, "DA", "20260101").add(0x70, 0x83, "TM", "120000").write(new File(cd, "DICOM/PR/IM1"));
		run(cd, "dcmconv", "DICOM/PR/IM1", "DICOM/PR/IM1");
		// dcmmkdir builds the DICOMDIR over all files below cd.
		run(cd, "dcmmkdir", "+r", "-Pgp", "--invent", "+id", ".", "+D", "DICOMDIR");

		DMObject[] patients = new DMSession("archive", cd.getPath(), null).getChildren();
		assertEquals(1, patients.length);
		DMObject[] series = patients[0].getRelated("study")[0].getRelated("series");
		assertEquals(2, series.length);
		// Series order is not fixed, so pr picks whichever series holds the PR object.
		int pr = "PR".equals(series[0].getValue(8, 0x60)) ? 0 : 1;
		assertEquals("LABEL", series[pr].getRelated("image")[0].getValue(0x70, 0x80));
		assertEquals(2, series[1 - pr].getRelated("image").length);
		DMImage[] images = series[1 - pr].getImages(null);
		assertEquals(Integer.valueOf(3), images[1].getValue(0x28, 0x11));
		// The second image's last pixel is 1000 * 2.
		assertEquals(2000, ((DataBufferUShort)images[1].getPixelData().getRaster().getDataBuffer()).getData()[5]);
	}

	@Test
	public void archiveReadInstallsThenReadsBack() throws Exception {
		File work = tmp.newFolder();
		// The backslashes belong to a single literal folder name under work, the child process's
		// working directory.
		File mr = new File(work, "D:\\dev30\\mr");
		image(new File(mr, "a"), 1, 1);
		image(new File(mr, "b/c"), 1, 2);
		image(new File(mr, "d"), 2, 3);
		image(new File(mr, "e"), 2, 4);
		// dcmodify puts the second series in patient PID-2 and study 1.2.4, giving two patients of
		// one study, one series and two images each; -nb makes no backup files.
		run(mr, "dcmodify", "-nb", "-m", "(0010,0020)=PID-2", "-m", "(0020,000d)=1.2.4", "d", "e");
		String patient = "number of studies for patient[%d]===1\nnumber of series of study[0]===1\nnumber of images for series[0]===2\n";
		String counts = "number of patient in DB ===2\n" + String.format(patient, 0) + String.format(patient, 1);
		// The reader runs twice, and both runs must report the same counts, so reading again adds
		// no duplicates.
		for (int i = 0; i < 2; i++) {
			String out = java(work, "-Dos.name=Windows", ArchiveRead.class.getName(), "arch", "readonly=false");
			assertTrue(out, out.endsWith(counts));
		}
		// Four images plus the DICOMDIR.
		assertEquals(5, files(new File(work, "arch")));
		String dump = run(work, "dcmdump", "arch/DICOMDIR");
		// No line of the dump may begin with "E: " or "W: ", the tool's error and warning
		// prefixes.
		assertFalse(dump, dump.matches("(?s)(.*\n)?[EW]: .*"));
		File dicomdir = new File(work, "arch/DICOMDIR");
		ArchiveSession s = new ArchiveSession();
		s.init(dicomdir.getParent(), new String[0]);
		// (0004,1200) is the offset of the first root record, and reading it gives the patient
		// records. (0004,1202), the offset of the last root record, must point at the second
		// patient. Image records must have no child record.
		ArchiveSession.ArchiveNode[] patients = s.getSiblingNode(s.readItem((Long)value(dicomdir, 4, 0x1200)));
		assertEquals(Long.valueOf(patients[1].myOffset), value(dicomdir, 4, 0x1202));
		for (ArchiveSession.ArchiveNode p : patients)
			for (ArchiveSession.ArchiveNode image : s.getAllImageNodes(p))
				assertEquals(0, image.firstChild);
	}

	@Test
	public void deletesAnImageThenASeries() throws Exception {
		File dir = tmp.newFolder();
		// Two series of two images each.
		ArchiveSession s = archive(dir, 2);
		ArchiveObject image = (ArchiveObject)s.getRelated("series", null)[0].getRelated("image", null)[0];
		File file = new File(image.getComposites(null)[0].getFilePath());
		image.delete();
		assertFalse(file.exists());
		assertEquals(3, s.getRelated("image", null).length);
		((ArchiveObject)s.getRelated("series", null)[1]).delete();
		// Deleting the second series leaves one series.
		assertEquals(1, s.getRelated("series", null).length);
		s.close();
		// After close, the root holds only DICOM and DICOMDIR, and 2 files remain: one image and
		// the DICOMDIR.
		assertEquals(Arrays.asList("DICOM", "DICOMDIR"), Arrays.asList(dir.list()).stream().sorted().toList());
		assertEquals(2, files(dir));
		// A new session on the folder sees the one image left.
		assertEquals(1, new DMSession("archive", dir.getPath(), null).getRelated("image").length);
	}

	@Test
	public void savesASeriesOfAFileSession() throws Exception {
		File dir = tmp.newFolder();
		ArchiveSession s = archive(dir, 2);
		((ArchiveObject)s.getRelated("series", null)[0]).delete();
		// The first series, two images, is deleted, and two images of series 3 are then saved from
		// a file session: 2 series and 4 images.
		File folder = tmp.newFolder();
		image(new File(folder, "a"), 3, 5);
		image(new File(folder, "b"), 3, 6);
		fileSession f = new fileSession();
		f.init(folder.getPath(), null);
		// An empty Hashtable is passed as the options.
		s.save(f.getRelated("series", null)[0], new Hashtable());
		assertEquals(2, s.getRelated("series", null).length);
		assertEquals(4, s.getRelated("image", null).length);
		s.close();
		// the new files take names that the deleted series left free, not the names of files still there
		assertEquals(5, files(dir));
	}

	/** Deletes an image of the archive at the relative path args[0], then makes a CD: run by makesACdAfterADelete. */
	public static void main(String[] args) {
		// Run in a child JVM by makesACdAfterADelete, so the relative path resolves against that
		// process's working directory.
		ArchiveSession s = new ArchiveSession();
		s.init(args[0], new String[] { "readonly=false" });
		((ArchiveObject)s.getRelated("image", null)[0]).delete();
		s.send("makeCD");
		s.close();
	}

	@Test
	public void makesACdAfterADelete() throws Exception {
		File work = tmp.newFolder();
		File arch = new File(work, "arch");
		archive(arch, 1).close();
		// The child makes archive.iso and cdrecord.log in work.
		java(work, getClass().getName(), "arch");
		assertEquals(Arrays.asList("DICOM", "DICOMDIR"), Arrays.asList(arch.list()).stream().sorted().toList());
		// One image and the DICOMDIR are left after the child's delete.
		assertEquals(2, files(arch));
		byte[] iso = Files.readAllBytes(new File(work, "archive.iso").toPath());
		// ISO-8859-1 maps each byte to one char, so the file name can be found in the binary
		// image.
		assertTrue(new String(iso, "ISO-8859-1").contains("DICOMDIR"));
		// The log line must give the ISO's exact byte count.
		assertEquals("Writing archive.iso (" + iso.length + " bytes) to device 0,0,0: done\n",
			new String(Files.readAllBytes(new File(work, "cdrecord.log").toPath())));
	}

	@Test
	public void installsJpegLossless() throws Exception {
		File dir = tmp.newFolder();
		// The archive starts empty; Encoding=JPEG applies to the install that follows.
		ArchiveSession s = archive(dir, 0);
		s.send("Encoding=JPEG");
		File source = image(tmp.newFile(), 1, 1);
		s.install(new FileInputStream(source));
		File file = new File(s.getRelated("image", null)[0].getComposites(null)[0].getFilePath());
		s.close();
		// (0002,0010) is the transfer syntax of the installed file.
		assertEquals("1.2.840.10008.1.2.4.70", value(file, 2, 0x10));
		run(dir, "dcmdjpeg", file.getAbsolutePath(), "plain");
		// After dcmdjpeg decompresses it, the pixel data (7FE0,0010) must equal the source's byte
		// for byte.
		assertArrayEquals((byte[])value(source, 0x7fe0, 0x10), (byte[])value(new File(dir, "plain"), 0x7fe0, 0x10));
	}

	@Test
	public void readOnlyArchiveRefusesInstallAndDelete() throws Exception {
		File dir = tmp.newFolder();
		// The archive is made writable and closed, then reopened with null options, which opens it
		// read-only.
		archive(dir, 1).close();
		ArchiveSession s = new ArchiveSession();
		s.init(dir.getPath(), null);
		assertEquals("Can't install: READ-ONLY MEDIA",
			assertThrows(IllegalStateException.class, () -> s.install(new ByteArrayInputStream(new byte[0]))).getMessage());
		ArchiveObject image = (ArchiveObject)s.getRelated("image", null)[0];
		assertEquals("Can't Delete: ReadOnly Media", assertThrows(RuntimeException.class, image::delete).getMessage());
		// A folder with no DICOMDIR cannot be opened without readonly=false.
		assertThrows(IllegalStateException.class, () -> new ArchiveSession().init(tmp.newFolder().getPath(), null));
	}

	@Test
	public void unsupportedEncodingIsRefused() throws Exception {
		String dir = tmp.newFolder().getPath();
		// An unknown encoding is refused both in init options and later through send.
		assertThrows(IllegalArgumentException.class, () -> new ArchiveSession().init(dir, new String[] { "readonly=false", "encoding=GIF" }));
		ArchiveSession s = new ArchiveSession();
		s.init(dir, new String[] { "readonly=false" });
		assertThrows(IllegalArgumentException.class, () -> s.send("Encoding=GIF"));
	}

	@Test
	public void mainInstallsIntoPesi() throws Exception {
		File work = tmp.newFolder();
		// Images go under literal folder names, backslashes included, in work.
		image(new File(work, "c:\\images\\mr/a"), 1, 1);
		image(new File(work, "c:\\images\\mr/b/c"), 1, 2);
		// main runs with no arguments; the test expects the images to end up in a pesi database at
		// the literal path checked below.
		java(work, ArchiveSession.class.getName());
		assertEquals(2, new DMSession(new String[] { "pesi", new File(work, "D:\\dev18\\pesiDB").getPath() }).getRelated("image").length);
	}

	@Test
	public void tagValuesWriteAndReadBack() throws Exception {
		// A 64-byte file mapped read-write, little endian to match the explicit VR little-endian
		// layout the values are written in.
		MappedByteBuffer mb = FileChannel.open(tmp.newFile().toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE)
			.map(FileChannel.MapMode.READ_WRITE, 0, 64);
		mb.order(ByteOrder.LITTLE_ENDIAN);
		new ArchiveTagValue(0x28, 0x106, "SS", -5).write(mb);
		new ArchiveTagValue(0x28, 0x107, "SL", new int[] { 7, -8 }).write(mb);
		// An AT element written by hand: group 0x28, element 9, VR AT, length 4, then the tag
		// (0018,1063) as group and element.
		mb.putShort((short)0x28).putShort((short)9).put("AT".getBytes()).putShort((short)4).putShort((short)0x18).putShort((short)0x1063);
		new ArchiveTagValue(8, 0x60, "CS", "CT").write(mb);
		mb.position(0);
		List<Object> values = new ArrayList<Object>();
		// Each read takes group and element, then the constructor reads the VR and value from the
		// buffer.
		for (int i = 0; i < 4; i++)
			values.add(new ArchiveTagValue(mb.getShort(), mb.getShort(), mb).value);
		assertEquals(-5, values.get(0));
		assertArrayEquals(new int[] { 7, -8 }, (int[])values.get(1));
		// The AT value packs the element into the high 16 bits and the group into the low 16.
		assertEquals(0x1063 << 16 | 0x18, values.get(2));
		assertEquals("CT", values.get(3));
	}

	@Test
	public void archiveOfThreePatients() throws Exception {
		File dir = tmp.newFolder();
		ArchiveSession s = new ArchiveSession();
		s.init(dir.getPath(), new String[] { "readonly=false" });
		for (int p = 1; p <= 3; p++) {
			File f = image(tmp.newFile(), p, p);
			// Each image gets patient PID-p and study 1.2.p, so the archive holds three patients.
			run(f.getParentFile(), "dcmodify", "-nb", "-m", "(0010,0020)=PID-" + p, "-m", "(0020,000d)=1.2." + p, f.getName());
			s.install(new FileInputStream(f));
		}
		assertEquals(3, s.getComposites().length);
		// The first child is deleted twice; PID-3 remaining shows those were PID-1 and PID-2.
		for (int i = 0; i < 2; i++)
			((ArchiveObject)s.getChildren(null)[0]).delete();
		assertEquals(1, s.getChildren(null).length);
		s.close();
		DMObject[] patients = new DMSession("archive", dir.getPath(), null).getChildren();
		assertEquals(1, patients.length);
		assertEquals("PID-3", patients[0].getValue(0x10, 0x20));
	}

	@Test
	public void installsIntoAnEmptyDicomdir() throws Exception {
		File dir = tmp.newFolder();
		// A minimal DICOMDIR: file-set ID EMPTY, zero offsets for the first and last root records,
		// consistency flag 0, and an empty directory record sequence.
		new DicomFiles(DicomFiles.EXPLICIT_LE).add(4, 0x1130, "CS", "EMPTY").add(4, 0x1200, "UL", new byte[4])
			.add(4, 0x1202, "UL", new byte[4]).us(4, 0x1212, 0).add(4, 0x1220, "SQ", new byte[0]).write(new File(dir, "DICOMDIR"));
		ArchiveSession s = new ArchiveSession();
		s.init(dir.getPath(), new String[] { "readonly=false" });
		s.install(new FileInputStream(image(tmp.newFile(), 1, 1)));
		s.close();
		assertEquals(1, new DMSession("archive", dir.getPath(), null).getRelated("image").length);
	}

	@Test
	public void aDeleteThatCannotMoveTheFilesFails() throws Exception {
		File dir = tmp.newFolder();
		ArchiveSession s = archive(dir, 1);
		// With a plain file named REMOVE at the archive root, the delete throws and the image file
		// must still exist.
		new File(dir, "REMOVE").createNewFile();
		ArchiveObject image = (ArchiveObject)s.getRelated("image", null)[0];
		File file = new File(image.getComposites(null)[0].getFilePath());
		assertThrows(RuntimeException.class, image::delete);
		assertTrue(file.exists());
	}

	@Test
	public void makeCdWithoutADriveFails() throws Exception {
		File dir = tmp.newFolder();
		ArchiveSession s = archive(dir, 1);
		// Without a drive makeCD throws DMException, and the session must still accept an install
		// afterwards: 3 images.
		assertThrows(DMException.class, () -> s.send("makeCD"));
		s.install(new FileInputStream(image(tmp.newFile(), 1, 3)));
		assertEquals(3, s.getRelated("image", null).length);
	}

	@Test
	public void aFailedImageLoadLeavesTheImageCacheTrimming() throws Exception {
		File dir = tmp.newFolder();
		ArchiveSession s = archive(dir, 2);
		// The first series' images are read first; then the second series loses its first file.
		DMiImage[] images = s.getRelated("series", null)[0].getImages(null);
		ArchiveObject series = (ArchiveObject)s.getRelated("series", null)[1];
		new File(series.getComposites(null)[0].getFilePath()).delete();
		DMTag[] tags = { new DMTag(0x28, 0x11) };
		// ImageMemory 0 makes the cache keep nothing, and the property is cleared in finally so
		// other tests get the default.
		System.setProperty("tap.dm.ImageMemory", "0");
		try {
			// One load fails on a composite over a missing file and one on the series whose file
			// was deleted. After each failure, loading images[1] must still evict images[0], so
			// its pixel data comes back as a new object.
			for (ThrowingRunnable load : new ThrowingRunnable[] { () -> new ArchiveComposite(new File(dir, "none"), s).getImages(tags),
					() -> series.getImages(tags) }) {
				assertThrows(DMException.class, load);
				BufferedImage first = images[0].getPixelData();
				images[1].getPixelData();
				assertNotSame(first, images[0].getPixelData());
			}
		} finally {
			System.clearProperty("tap.dm.ImageMemory");
		}
	}
}
