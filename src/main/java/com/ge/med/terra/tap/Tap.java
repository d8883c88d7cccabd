package com.ge.med.terra.tap;

import java.util.logging.Logger;

/**
 * The data-management toolkit's log and settings.
 */
public class Tap {
	public static final int LEVEL_OFF = 0;
	public static final int LEVEL_FINE = 2;

	public static Logger log = Logger.getLogger("tap");

	/** How much the toolkit logs: LEVEL_FINE and above log the details. */
	public static int logLevel = Integer.getInteger("tap.logLevel", LEVEL_OFF).intValue();

	public static void setProperty(String key, String value) {
		System.setProperty(key, value);
	}
}
