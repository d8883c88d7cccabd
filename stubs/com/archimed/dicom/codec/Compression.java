/*
 * Stand-in for the Compression class of an outside DICOM toolkit that can't be
 * had here: encodes the pixel data of a DicomObject held in explicit VR little
 * endian. Type 8197 is JPEG lossless, process 14, selection value 1: each frame
 * becomes one fragment of encapsulated pixel data.
 */
package com.archimed.dicom.codec;

import com.archimed.dicom.DicomObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class Compression {
	private static final int JPEG_LOSSLESS = 8197;
	private static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
	private static final String JPEG_LOSSLESS_UID = "1.2.840.10008.1.2.4.70";
	private DicomObject dcm;

	public Compression(DicomObject dcm) {
		this.dcm = dcm;
	}

	public DicomObject getDicomObject() {
		return dcm;
	}

	public void compress(int type) {
		if (type != JPEG_LOSSLESS)
			throw new UnsupportedOperationException("Compression type not supported: " + type);
		if (!EXPLICIT_LE.equals(dcm.getMeta(0x10)))
			throw new UnsupportedOperationException("Transfer syntax not supported: " + dcm.getMeta(0x10));
		byte[] d = dcm.getDataSet();
		ByteBuffer in = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
		int rows = 0, cols = 0, samples = 1, allocated = 16, stored = 0, frames = 1;
		int pos = 0;
		while (pos + 8 <= d.length) {
			int start = pos;
			int tag = (in.getShort(pos) & 0xffff) << 16 | (in.getShort(pos + 2) & 0xffff);
			boolean longLength = DicomObject.isLongLength(new String(d, pos + 4, 2, StandardCharsets.ISO_8859_1));
			int len = longLength ? in.getInt(pos + 8) : in.getShort(pos + 6) & 0xffff;
			pos += longLength ? 12 : 8;
			if (len == -1 && tag != 0x7fe00010) {
				pos = skip(d, in, pos);
				continue;
			}
			if (tag == 0x7fe00010) {
				if (len == -1 || rows * cols == 0 || (allocated != 8 && allocated != 16) || stored < 2)
					throw new UnsupportedOperationException("Pixel data not supported");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(d, 0, start);
				out.writeBytes(header(0x7fe0, 0x0010, "OB"));
				out.writeBytes(item(0xe000, new byte[0]));
				int n = rows * cols * samples;
				for (int f = 0; f < frames; f++) {
					int[] s = new int[n];
					for (int i = 0; i < n; i++) {
						int at = pos + (f * n + i) * allocated / 8;
						s[i] = (allocated == 8 ? d[at] : in.getShort(at)) & ((1 << stored) - 1);
					}
					out.writeBytes(item(0xe000, encode(s, cols, rows, samples, stored)));
				}
				out.writeBytes(item(0xe0dd, new byte[0]));
				out.write(d, pos + len, d.length - pos - len);
				dcm.setDataSet(out.toByteArray());
				dcm.setMeta(0x10, "UI", JPEG_LOSSLESS_UID);
				return;
			}
			int value = len == 2 ? in.getShort(pos) & 0xffff : 0;
			if (tag == 0x00280010) rows = value;
			if (tag == 0x00280011) cols = value;
			if (tag == 0x00280002) samples = value;
			if (tag == 0x00280100) allocated = value;
			if (tag == 0x00280101) stored = value;
			if (tag == 0x00280008) frames = Integer.parseInt(new String(d, pos, len, StandardCharsets.ISO_8859_1).trim());
			pos += len;
		}
		throw new UnsupportedOperationException("No pixel data");
	}

	/** Skips elements and items up to the delimiter that ends this level; returns the position after it. */
	private static int skip(byte[] d, ByteBuffer in, int pos) {
		while (pos + 8 <= d.length) {
			int group = in.getShort(pos) & 0xffff;
			int element = in.getShort(pos + 2) & 0xffff;
			int len;
			if (group == 0xfffe) {
				len = in.getInt(pos + 4);
				pos += 8;
				if (element != 0xe000)
					return pos;
			} else {
				boolean longLength = DicomObject.isLongLength(new String(d, pos + 4, 2, StandardCharsets.ISO_8859_1));
				len = longLength ? in.getInt(pos + 8) : in.getShort(pos + 6) & 0xffff;
				pos += longLength ? 12 : 8;
			}
			pos = len == -1 ? skip(d, in, pos) : pos + len;
		}
		return pos;
	}

	private static byte[] header(int group, int element, String vr) {
		return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putShort((short)group).putShort((short)element)
			.put(vr.getBytes()).putShort((short)0).putInt(-1).array();
	}

	/** An item (or a delimiter) holding the bytes, padded to even length. */
	private static byte[] item(int element, byte[] value) {
		int len = value.length + value.length % 2;
		return ByteBuffer.allocate(8 + len).order(ByteOrder.LITTLE_ENDIAN).putShort((short)0xfffe)
			.putShort((short)element).putInt(len).put(value).array();
	}

	/**
	 * A lossless JPEG (SOF3) of samples interleaved by component, with precision p, predictor 1
	 * and one Huffman table that codes each difference category 0 to 16 in 5 bits.
	 */
	static byte[] encode(int[] s, int w, int h, int n, int p) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xff); out.write(0xd8);
		ByteBuffer seg = ByteBuffer.allocate(64);
		seg.putShort((short)0xffc3).putShort((short)(8 + 3 * n)).put((byte)p).putShort((short)h).putShort((short)w).put((byte)n);
		for (int c = 0; c < n; c++)
			seg.put((byte)(c + 1)).put((byte)0x11).put((byte)0);
		seg.putShort((short)0xffc4).putShort((short)36).put((byte)0);
		for (int l = 1; l <= 16; l++)
			seg.put((byte)(l == 5 ? 17 : 0));
		for (int v = 0; v <= 16; v++)
			seg.put((byte)v);
		seg.putShort((short)0xffda).putShort((short)(6 + 2 * n)).put((byte)n);
		for (int c = 0; c < n; c++)
			seg.put((byte)(c + 1)).put((byte)0);
		seg.put((byte)1).put((byte)0).put((byte)0);
		out.write(seg.array(), 0, seg.position());
		long bits = 0;
		int count = 0;
		for (int i = 0; i < s.length; i++) {
			int pred = i < n ? 1 << (p - 1) : i < w * n ? s[i - n] : i % (w * n) < n ? s[i - w * n] : s[i - n];
			int diff = (short)(s[i] - pred);
			int ssss = diff == 0 ? 0 : diff == Short.MIN_VALUE ? 16 : 32 - Integer.numberOfLeadingZeros(Math.abs(diff));
			bits = bits << 5 | ssss;
			count += 5;
			if (ssss > 0 && ssss < 16) {
				bits = bits << ssss | ((diff < 0 ? diff - 1 : diff) & ((1 << ssss) - 1));
				count += ssss;
			}
			for (; count >= 8; count -= 8) {
				int b = (int)(bits >> (count - 8)) & 0xff;
				out.write(b);
				if (b == 0xff)
					out.write(0);
			}
		}
		if (count > 0) {
			int b = (int)((bits << (8 - count)) | ((1 << (8 - count)) - 1)) & 0xff;
			out.write(b);
			if (b == 0xff)
				out.write(0);
		}
		out.write(0xff); out.write(0xd9);
		return out.toByteArray();
	}
}
