/*
 * Points System.out and System.err at one auto-flushing log file in the temp directory.
 */
package com.ge.med.cse.apps.cdviewer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Sends System.out and System.err to MediaViewer.log in the temporary folder.
 */
public class RedirectedStream {
	public static void initRedirect() {
		try {
			PrintStream log = new PrintStream(new FileOutputStream(
				new File(System.getProperty("java.io.tmpdir"), "MediaViewer.log")), true);
			System.setOut(log);
			System.setErr(log);
		} catch (IOException ex) {
			// If opening fails, both streams stay unchanged, so this trace reaches the original
			// error stream.
			ex.printStackTrace();
		}
	}
}
