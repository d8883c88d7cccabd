/*
 * Builds small DICOM Part 10 byte streams for tests. The constructor takes the VR style and byte
 * order from the transfer syntax UID. add, us, pixels and sequence then encode elements into body
 * in the order they are called, with no sorting. bytes() puts the 128-byte preamble, "DICM" and a
 * meta group holding only (0002,0010) in front of them, and write saves the result. image builds a
 * complete image with fixed patient and study values and a sample ramp.
 */
package com.ge.med.terra.tap.util.dicom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes small DICOM Part 10 files for the tests: add elements, then write.
 */
public class DicomFiles {
	public static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
	public static final String IMPLICIT_LE = "1.2.840.10008.1.2";
	public static final String EXPLICIT_BE = "1.2.840.10008.1.2.2";

	private ByteArrayOutputStream body = new ByteArrayOutputStream();
	private boolean explicit = true;
	private ByteOrder order = ByteOrder.LITTLE_ENDIAN;
	private final String syntax;

	public DicomFiles(String syntax) {
		this.syntax = syntax;
		// Only IMPLICIT_LE turns off explicit VRs, and only EXPLICIT_BE switches to big endian;
		// any other UID is encoded as explicit little endian.
		explicit = !syntax.equals(IMPLICIT_LE);
		if (syntax.equals(EXPLICIT_BE))
			order = ByteOrder.BIG_ENDIAN;
	}

	public DicomFiles add(int group, int element, String vr, byte[] value) {
		// These VRs take two reserved bytes and a 4-byte length in explicit VR; other VRs take a
		// 2-byte length.
		boolean isLong = "OB OW SQ UN UT".contains(vr);
		// 12 bytes fits the largest header: tag 4, VR 2, reserved 2 and length 4. Implicit and
		// short explicit headers use 8, which is why only position() bytes are written.
		ByteBuffer b = ByteBuffer.allocate(12).order(order);
		b.putShort((short)group).putShort((short)element);
		if (!explicit)
			b.putInt(value == null ? -1 : value.length);
		else if (isLong)
			b.put(vr.getBytes()).putShort((short)0).putInt(value == null ? -1 : value.length);
		else
			b.put(vr.getBytes()).putShort((short)value.length);
		body.write(b.array(), 0, b.position());
		if (value != null)
			body.write(value, 0, value.length);
		return this;
	}

	public DicomFiles add(int group, int element, String vr, String value) {
		// Values must have even length, so odd text is padded with NUL for UI and a space
		// otherwise, e.g. "1.1" becomes "1.1\0".
		if (value.length() % 2 == 1)
			value += vr.equals("UI") ? "\0" : " ";
		return add(group, element, vr, value.getBytes());
	}

	public DicomFiles us(int group, int element, int value) {
		// The value is cut to 16 bits and written in the file's own byte order.
		return add(group, element, "US", ByteBuffer.allocate(2).order(order).putShort((short)value).array());
	}

	/** 16-bit samples. */
	public DicomFiles pixels(short[] samples) {
		// The samples go through a view in the file's byte order, so big endian files get big
		// endian pixel data.
		ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(order);
		b.asShortBuffer().put(samples);
		return add(0x7fe0, 0x0010, "OW", b.array());
	}

	/** A sequence of undefined length with one item of undefined length holding the given data set. */
	public DicomFiles sequence(int group, int element, DicomFiles item) {
		// Writes the SQ header with undefined length, an item start (FFFE,E000) with undefined
		// length, the item's raw body, then an item delimiter (E00D) and a sequence delimiter
		// (E0DD), each with length 0. The item's bytes are copied as they are, so it must be built
		// with the same syntax.
		add(group, element, "SQ", (byte[])null);
		ByteBuffer b = ByteBuffer.allocate(8).order(order);
		b.putShort((short)0xfffe).putShort((short)0xe000).putInt(-1);
		body.write(b.array(), 0, 8);
		byte[] inner = item.body.toByteArray();
		body.write(inner, 0, inner.length);
		for (int e : new int[] { 0xe00d, 0xe0dd }) {
			// clear resets the position so each delimiter overwrites the same 8 bytes before they
			// are written.
			b.clear();
			b.putShort((short)0xfffe).putShort((short)e).putInt(0);
			body.write(b.array(), 0, 8);
		}
		return this;
	}

	public byte[] bytes() {
		// The meta group is always explicit VR little endian, whatever the data set uses, and it
		// holds no group length element.
		DicomFiles meta = new DicomFiles(EXPLICIT_LE);
		meta.add(2, 0x10, "UI", syntax);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(new byte[128], 0, 128);
		all.write("DICM".getBytes(), 0, 4);
		byte[] m = meta.body.toByteArray();
		byte[] d = body.toByteArray();
		all.write(m, 0, m.length);
		all.write(d, 0, d.length);
		return all.toByteArray();
	}

	public File write(File file) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes());
		out.close();
		return file;
	}

	/** An image file: patient, study, series and instance UIDs, modality, rows x cols pixels, frames. */
	public static DicomFiles image(String syntax, String series, String sop, String modality, int rows, int cols, int frames) {
		// The sample count is rows*cols*frames, and each sample is i*7-100, so the first samples
		// are -100, -93, -86 and sample 4 is -72; larger i wraps at the short cast.
		short[] samples = new short[rows * cols * frames];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (short)(i * 7 - 100);
		DicomFiles f = new DicomFiles(syntax);
		f.add(8, 0x18, "UI", sop).add(8, 0x60, "CS", modality).add(0x10, 0x10, "PN", "DOE^JANE")
			.add(0x10, 0x20, "LO", "PID-1").add(0x20, 0x0d, "UI", "1.2.3").add(0x20, 0x0e, "UI", series);
		// Number of frames (0028,0008) is written only for multi-frame images.
		if (frames > 1)
			f.add(0x28, 0x08, "IS", String.valueOf(frames));
		// Rows and columns go in as US, bits allocated is fixed at 16 and (0028,1050) at "40"; the
		// pixel data comes last.
		return f.us(0x28, 0x10, rows).us(0x28, 0x11, cols).us(0x28, 0x100, 16).add(0x28, 0x1050, "DS", "40")
			.pixels(samples);
	}
}
