package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.dm.peer.DMiSession;

import java.io.IOException;
import java.io.InputStream;

/**
 * A session on a store of DICOM data. The type names the peer: "archive" a
 * DICOMDIR archive, "file" a folder of DICOM files; any other type t is the
 * class com.ge.med.terra.tap.dm.t.TSession.
 */
public class DMSession {
	private DMiSession peer;

	/** @param args the type, the path, then the session's further arguments */
	public DMSession(String[] args) {
		this(args[0], args[1], more(args));
	}

	public DMSession(String type, String path, String[] moreArgs) {
		String name = type.equals("file") ? "com.ge.med.terra.tap.dm.sessionFile.fileSession"
			: "com.ge.med.terra.tap.dm." + type + "." + Character.toUpperCase(type.charAt(0)) + type.substring(1) + "Session";
		try {
			peer = (DMiSession)Class.forName(name).getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			throw new DMException("Unknown session type " + type + ": " + ex);
		}
		peer.init(path, moreArgs);
	}

	private static String[] more(String[] args) {
		if (args.length <= 2)
			return null;
		String[] rest = new String[args.length - 2];
		System.arraycopy(args, 2, rest, 0, rest.length);
		return rest;
	}

	/** @return the patients */
	public DMObject[] getChildren() {
		return DMObject.wrap(peer.getChildren(null));
	}

	/** @return all objects of the type: "patient", "study", "series" or "image" */
	public DMObject[] getRelated(String ieType) {
		return DMObject.wrap(peer.getRelated(ieType, null));
	}

	public void install(InputStream is) throws IOException {
		peer.install(is);
	}

	public void close() {
		peer.close();
	}
}
