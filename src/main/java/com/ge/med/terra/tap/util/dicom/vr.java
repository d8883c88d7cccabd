package com.ge.med.terra.tap.util.dicom;

/**
 * DICOM value representations: the two-letter name and its code, the two
 * characters as one number ("SQ" is 0x5351).
 */
public class vr {
	public static int StringVRint(String name) {
		return ((name.charAt(0) & 0xff) << 8) | (name.charAt(1) & 0xff);
	}

	public static String toString(int code) {
		return new String(new char[] { (char)((code >> 8) & 0xff), (char)(code & 0xff) });
	}
}
