package com.ge.med.terra.jami;

import java.nio.ByteBuffer;

/**
 * Puts and gets values at an offset in a byte array, big endian. A string is its length as a
 * 2-byte char, then its chars (2 + 2 * length bytes).
 */
public class CodecUtils {

    public static void putInt(byte[] b, int off, int v) {
        ByteBuffer.wrap(b).putInt(off, v);
    }

    public static int getInt(byte[] b, int off) {
        return ByteBuffer.wrap(b).getInt(off);
    }

    public static void putDouble(byte[] b, int off, double v) {
        ByteBuffer.wrap(b).putDouble(off, v);
    }

    public static double getDouble(byte[] b, int off) {
        return ByteBuffer.wrap(b).getDouble(off);
    }

    public static void putBoolean(byte[] b, int off, boolean v) {
        b[off] = (byte) (v ? 1 : 0);
    }

    public static boolean getBoolean(byte[] b, int off) {
        return b[off] != 0;
    }

    public static void putString(byte[] b, int off, String s) {
        ByteBuffer bb = ByteBuffer.wrap(b);
        bb.putChar(off, (char) s.length());
        for (int i = 0; i < s.length(); i++)
            bb.putChar(off + 2 + 2 * i, s.charAt(i));
    }

    public static String getString(byte[] b, int off) {
        ByteBuffer bb = ByteBuffer.wrap(b);
        char[] c = new char[bb.getChar(off)];
        for (int i = 0; i < c.length; i++)
            c[i] = bb.getChar(off + 2 + 2 * i);
        return new String(c);
    }
}
