package com.ge.med.cse.cvf.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The application's settings.
 */
public class CvPropertiesManager {
	private static Properties properties = new Properties();

	public static String getProperty(String key) {
		return properties.getProperty(key);
	}

	public static void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	/** Adds the properties read from the stream, which is closed. */
	public static void loadPropertyValues(InputStream in) {
		try {
			properties.load(in);
			in.close();
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
