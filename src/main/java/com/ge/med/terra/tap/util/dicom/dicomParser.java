package com.ge.med.terra.tap.util.dicom;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads DICOM Part 10 files: the file meta information, then the data set in
 * explicit VR little endian, implicit VR little endian or explicit VR big
 * endian. Sequences, of defined or undefined length, become lists of items
 * (tagValue arrays). Numbers are Integer (US, SS, SL, AT), Long (UL), Float
 * or Double, or arrays of them when multi-valued; OB, OW, OF and UN values are
 * byte arrays, OW in little endian order; other values are trimmed strings.
 * An element cut off by the end of the file is left out, with all after it.
 */
public class dicomParser {
	private static final int SQ = vr.StringVRint("SQ");
	private static final String IMPLICIT_LE = "1.2.840.10008.1.2";
	private static final String EXPLICIT_BE = "1.2.840.10008.1.2.2";
	private static dicomDictionary dictionary = new dicomDictionary();

	/** What each thread read last: one parser can be shared by threads. */
	private ThreadLocal<HashMap<Integer, tagValue>> read = new ThreadLocal<HashMap<Integer, tagValue>>();
	private ThreadLocal<tagValue[]> readTags = new ThreadLocal<tagValue[]>();

	public static dicomDictionary getDictionary() {
		return dictionary;
	}

	/**
	 * Reads the given file.
	 * @throws FileNotFoundException when the file can't be read
	 * @throws IllegalArgumentException when it is not a DICOM Part 10 file
	 */
	public void setFile(String path) throws FileNotFoundException {
		Reader r = new Reader();
		try {
			RandomAccessFile in = new RandomAccessFile(new File(path), "r");
			try {
				r.data = new byte[(int)in.length()];
				in.readFully(r.data);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException ex) {
			throw ex;
		} catch (IOException ex) {
			throw new FileNotFoundException(path + ": " + ex.getMessage());
		}
		byte[] data = r.data;
		if (data.length < 132 || data[128] != 'D' || data[129] != 'I' || data[130] != 'C' || data[131] != 'M')
			throw new IllegalArgumentException("Not a DICOM file: " + path);
		r.pos = 132;
		r.explicit = true;
		ArrayList<tagValue> list = r.readElements(data.length, true);
		String syntax = null;
		for (int i = 0; i < list.size(); i++) {
			tagValue tv = list.get(i);
			if (tv.group == 2 && tv.element == 0x10)
				syntax = (String)tv.value;
		}
		r.explicit = !IMPLICIT_LE.equals(syntax);
		r.bigEndian = EXPLICIT_BE.equals(syntax);
		list.addAll(r.readElements(data.length, false));
		tagValue[] tags = list.toArray(new tagValue[list.size()]);
		HashMap<Integer, tagValue> byTag = new HashMap<Integer, tagValue>();
		for (int i = tags.length - 1; i >= 0; i--)
			byTag.put(Integer.valueOf((tags[i].group << 16) | tags[i].element), tags[i]);
		readTags.set(tags);
		read.set(byTag);
	}

	public void clearFile() {
		readTags.remove();
		read.remove();
	}

	/** Fills each given element with the value of the same element at the top level of the file. */
	public void fill(tagValue[] list) {
		for (int i = 0; i < list.length; i++) {
			HashMap<Integer, tagValue> byTag = read.get();
			tagValue found = byTag == null ? null : byTag.get(Integer.valueOf((list[i].group << 16) | list[i].element));
			if (found != null) {
				tagValue.copyFillData(found, list[i]);
			} else {
				list[i].value = null;
				list[i].len = 0;
			}
		}
	}

	/** @return the top-level elements of the file */
	public tagValue[] getTags() {
		tagValue[] tags = readTags.get();
		return tags == null ? new tagValue[0] : tags;
	}

	/** Reads one file. */
	private static class Reader {
		byte[] data;
		int pos;
		boolean explicit;
		boolean bigEndian;


		private int u16(int at) {
			if (bigEndian)
				return ((data[at] & 0xff) << 8) | (data[at + 1] & 0xff);
			return (data[at] & 0xff) | ((data[at + 1] & 0xff) << 8);
		}

		private long u32(int at) {
			if (bigEndian)
				return ((long)u16(at) << 16) | u16(at + 2);
			return u16(at) | ((long)u16(at + 2) << 16);
		}

		private static boolean longLength(int code) {
			String name = vr.toString(code);
			return name.equals("OB") || name.equals("OW") || name.equals("OF") || name.equals("SQ")
				|| name.equals("UT") || name.equals("UN");
		}

		/**
		 * Reads elements up to end, or up to an item or sequence delimiter, or, for
		 * the meta information, while the group is 2.
		 */
		private ArrayList<tagValue> readElements(int end, boolean meta) {
			ArrayList<tagValue> list = new ArrayList<tagValue>();
			while (pos + 8 <= end) {
				int start = pos;
				int group = u16(pos);
				int element = u16(pos + 2);
				if (meta != (group == 2))
					break;
				if (group == 0xfffe) {
					pos += 8;
					if (element == 0xe00d || element == 0xe0dd)
						break;
					continue;
				}
				int code;
				long len;
				if (explicit) {
					code = ((data[pos + 4] & 0xff) << 8) | (data[pos + 5] & 0xff);
					if (longLength(code)) {
						if (pos + 12 > end)
							break;
						len = u32(pos + 8);
						pos += 12;
					} else {
						len = u16(pos + 6);
						pos += 8;
					}
				} else {
					code = dictionary.getVR(group, element);
					len = u32(pos + 4);
					pos += 8;
				}
				tagValue tv = new tagValue(group, element);
				tv.fileOffset = start;
				tv.vrep = code;
				if (len == 0xffffffffL) {
					tv.len = -1;
					if (group == 0x7fe0) {
						tv.value = readFragments(end);
					} else {
						tv.vrep = SQ;
						tv.value = readItems(end);
					}
				} else {
					if (pos + len > end) {
						pos = end;
						break;
					}
					int valueStart = pos;
					tv.len = (int)len;
					tv.value = code == SQ ? readItems(valueStart + tv.len) : decode(code, valueStart, tv.len);
					pos = valueStart + tv.len;
				}
				list.add(tv);
			}
			return list;
		}

		private List<tagValue[]> readItems(int end) {
			ArrayList<tagValue[]> items = new ArrayList<tagValue[]>();
			while (pos + 8 <= end) {
				int group = u16(pos);
				int element = u16(pos + 2);
				long len = u32(pos + 4);
				pos += 8;
				if (group != 0xfffe || element != 0xe000)
					break;
				int itemEnd = len == 0xffffffffL ? end : (int)Math.min(end, pos + len);
				ArrayList<tagValue> item = readElements(itemEnd, false);
				items.add(item.toArray(new tagValue[item.size()]));
				if (len != 0xffffffffL)
					pos = itemEnd;
			}
			return items;
		}

		/** Encapsulated pixel data: the fragments, the offset table first. */
		private List<byte[]> readFragments(int end) {
			ArrayList<byte[]> fragments = new ArrayList<byte[]>();
			while (pos + 8 <= end) {
				int element = u16(pos + 2);
				int len = (int)u32(pos + 4);
				pos += 8;
				if (element != 0xe000 || pos + len > end)
					break;
				fragments.add(java.util.Arrays.copyOfRange(data, pos, pos + len));
				pos += len;
			}
			return fragments;
		}

		private Object decode(int code, int at, int len) {
			String name = vr.toString(code);
			if (name.equals("US") || name.equals("SS") || name.equals("AT")) {
				int[] v = new int[len / 2];
				for (int i = 0; i < v.length; i++)
					v[i] = name.equals("SS") ? (short)u16(at + 2 * i) : u16(at + 2 * i);
				if (name.equals("AT") && v.length == 2)
					return Integer.valueOf((v[0] << 16) | v[1]);
				return v.length == 1 ? (Object)Integer.valueOf(v[0]) : v;
			}
			if (name.equals("UL") || name.equals("SL") || name.equals("FL")) {
				int[] v = new int[len / 4];
				for (int i = 0; i < v.length; i++)
					v[i] = (int)u32(at + 4 * i);
				if (v.length == 1) {
					if (name.equals("UL"))
						return Long.valueOf(v[0] & 0xffffffffL);
					return name.equals("SL") ? (Object)Integer.valueOf(v[0]) : Float.valueOf(Float.intBitsToFloat(v[0]));
				}
				if (name.equals("FL")) {
					float[] f = new float[v.length];
					for (int i = 0; i < v.length; i++)
						f[i] = Float.intBitsToFloat(v[i]);
					return f;
				}
				return v;
			}
			if (name.equals("FD")) {
				double[] v = new double[len / 8];
				for (int i = 0; i < v.length; i++) {
					long hi = u32(at + 8 * i + (bigEndian ? 0 : 4));
					long lo = u32(at + 8 * i + (bigEndian ? 4 : 0));
					v[i] = Double.longBitsToDouble((hi << 32) | lo);
				}
				return v.length == 1 ? (Object)Double.valueOf(v[0]) : v;
			}
			if (name.equals("OB") || name.equals("OW") || name.equals("OF") || name.equals("UN")) {
				byte[] v = java.util.Arrays.copyOfRange(data, at, at + len);
				if (bigEndian && name.equals("OW")) {
					for (int i = 0; i + 1 < v.length; i += 2) {
						byte b = v[i];
						v[i] = v[i + 1];
						v[i + 1] = b;
					}
				}
				return v;
			}
			return new String(data, at, len, java.nio.charset.StandardCharsets.ISO_8859_1).trim();
		}
	}
}
