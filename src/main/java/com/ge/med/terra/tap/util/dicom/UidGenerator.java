package com.ge.med.terra.tap.util.dicom;

import java.math.BigInteger;
import java.util.UUID;

/**
 * Makes new DICOM instance UIDs, in the UUID-derived form "2.25.&lt;number&gt;".
 */
public class UidGenerator {
	public static String newInstanceUID() {
		UUID u = UUID.randomUUID();
		BigInteger hi = BigInteger.valueOf(u.getMostSignificantBits()).and(new BigInteger("ffffffffffffffff", 16));
		BigInteger lo = BigInteger.valueOf(u.getLeastSignificantBits()).and(new BigInteger("ffffffffffffffff", 16));
		return "2.25." + hi.shiftLeft(64).or(lo);
	}
}
