package com.ge.med.cse.cvf.util;

import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class CvUtils {
	/**
	 * The data system of an application, named by the property DMSystem as
	 * "name#class".
	 */
	public static abstract class DMSystem {
		String name;

		public String getSystemName() {
			return name;
		}

		/** @return the session that holds the application's data */
		public abstract DMSession getSession();
	}

	private static DMSystem dmSystem = null;

	/** A new HandleFactory of the named class; null when it can't be made. */
	public static HandleFactory createHandleFactory(String className) {
		try {
			return (HandleFactory)Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	/** @return the bundle named by the property cuiPanel.resources */
	public static ResourceBundle getResourceBundle() {
		return ResourceBundle.getBundle(System.getProperty("cuiPanel.resources"));
	}

	public static synchronized DMSystem getDMSystem() {
		if (dmSystem == null) {
			String value = CvPropertiesManager.getProperty("DMSystem");
			int sep = value.indexOf('#');
			try {
				dmSystem = (DMSystem)Class.forName(value.substring(sep + 1)).getDeclaredConstructor().newInstance();
			} catch (Exception ex) {
				throw new IllegalStateException("Can't create the DMSystem " + value, ex);
			}
			dmSystem.name = value.substring(0, sep);
		}
		return dmSystem;
	}

	/**
	 * @return the tags listed by the property TAGS_TO_LOAD_&lt;modality&gt;&lt;suffix&gt;
	 * as "gggg,eeee" pairs in hexadecimal, separated by ';'
	 */
	public static DMTag[] getNeededTags(String modality, String suffix) {
		String value = CvPropertiesManager.getProperty("TAGS_TO_LOAD_" + modality + suffix);
		ArrayList<DMTag> tags = new ArrayList<DMTag>();
		if (value != null) {
			for (StringTokenizer st = new StringTokenizer(value, "; "); st.hasMoreTokens();) {
				String[] ge = st.nextToken().split(",");
				tags.add(new DMTag(Integer.parseInt(ge[0].trim(), 16), Integer.parseInt(ge[1].trim(), 16)));
			}
		}
		return tags.toArray(new DMTag[tags.size()]);
	}

	/** Sorts images by Instance Number; frames of one file keep their order. */
	public static void sortImages(DMImage[] images) {
		Arrays.sort(images, new Comparator<DMImage>() {
			public int compare(DMImage a, DMImage b) {
				return instance(a) - instance(b);
			}
		});
	}

	private static int instance(DMImage image) {
		try {
			return Integer.parseInt(String.valueOf(image.getValue(0x0020, 0x0013)).trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
}
