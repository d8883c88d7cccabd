package com.ge.med.cse.cvf.util;

import com.ge.med.terra.tap.dm.DMObject;

public class CPIUtils {
	/** Grayscale Softcopy Presentation State Storage. */
	public static final String GSPS_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.11.1";

	/** @return true when the series holds a grayscale softcopy presentation state */
	public static boolean isGSPS(DMObject series) {
		return GSPS_SOP_CLASS.equals(series.getValue(0x0008, 0x0016)) || "PR".equals(series.getValue(0x0008, 0x0060));
	}
}
