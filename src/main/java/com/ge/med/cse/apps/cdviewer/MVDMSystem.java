package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.tap.dm.DMSession;

/**
 * The media's data: a read-only archive session on the CD the viewer runs
 * from, the working folder that holds the DICOMDIR.
 */
public class MVDMSystem extends CvUtils.DMSystem {
	private DMSession session = null;

	public synchronized DMSession getSession() {
		if (session == null)
			session = new DMSession("archive", System.getProperty("user.dir"), null);
		return session;
	}
}
