package com.ge.med.terra.tap.util;

import java.io.File;

public class SimpleUtilities {
	/** Deletes a file, or a folder with all it holds. */
	public static boolean deleteFilesRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (int i = 0; i < children.length; i++)
				deleteFilesRecursively(children[i]);
		return file.delete();
	}
}
