/*
 * Stand-in for the DicomObject class of an outside DICOM toolkit that can't be
 * had here: a DICOM Part 10 file held in memory, its file meta information
 * element by element and its data set as bytes.
 */
package com.archimed.dicom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeMap;

public class DicomObject {
	/** the meta elements but the group length, by element number, as written (explicit VR little endian) */
	private TreeMap<Integer, byte[]> meta = new TreeMap<Integer, byte[]>();
	private byte[] dataSet = new byte[0];

	public void read(InputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buff = new byte[32768];
		int len;
		while ((len = is.read(buff)) > 0)
			bytes.write(buff, 0, len);
		byte[] b = bytes.toByteArray();
		ByteBuffer in = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		int pos = b.length >= 132 && new String(b, 128, 4, StandardCharsets.ISO_8859_1).equals("DICM") ? 132 : 0;
		meta.clear();
		while (pos + 8 <= b.length && in.getShort(pos) == 2) {
			int element = in.getShort(pos + 2) & 0xffff;
			boolean longLength = isLongLength(new String(b, pos + 4, 2, StandardCharsets.ISO_8859_1));
			int end = pos + (longLength ? 12 + in.getInt(pos + 8) : 8 + (in.getShort(pos + 6) & 0xffff));
			if (element != 0)
				meta.put(element, Arrays.copyOfRange(b, pos, end));
			pos = end;
		}
		dataSet = Arrays.copyOfRange(b, Math.min(pos, b.length), b.length);
	}

	public static boolean isLongLength(String vr) {
		return Arrays.asList("OB", "OW", "OF", "SQ", "UT", "UN").contains(vr);
	}

	/** @return the value of the meta element (0002,element) as text, or null */
	public String getMeta(int element) {
		byte[] e = meta.get(element);
		return e == null ? null : new String(e, 8, e.length - 8, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
	}

	public void setMeta(int element, String vr, String value) {
		if (value.length() % 2 == 1)
			value += vr.equals("UI") ? "\0" : " ";
		ByteBuffer e = ByteBuffer.allocate(8 + value.length()).order(ByteOrder.LITTLE_ENDIAN);
		e.putShort((short)2).putShort((short)element).put(vr.getBytes()).putShort((short)value.length());
		e.put(value.getBytes(StandardCharsets.ISO_8859_1));
		meta.put(element, e.array());
	}

	public byte[] getDataSet() {
		return dataSet;
	}

	public void setDataSet(byte[] dataSet) {
		this.dataSet = dataSet;
	}

	/** Writes the data set; withMeta puts the preamble and the file meta information, with its group length, first. */
	public void write(OutputStream os, boolean withMeta) throws IOException {
		if (withMeta) {
			int length = 0;
			for (byte[] e : meta.values())
				length += e.length;
			os.write(new byte[128]);
			os.write("DICM".getBytes());
			os.write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(2).put("UL".getBytes())
				.putShort((short)4).putInt(length).array());
			for (byte[] e : meta.values())
				os.write(e);
		}
		os.write(dataSet);
	}
}
