package com.ge.med.terra.tap.dm.peer;

import com.ge.med.terra.tap.dm.DMQuery;

import java.io.IOException;
import java.io.InputStream;

/**
 * A peer session: one kind of store (a DICOMDIR archive, a folder ...).
 */
public interface DMiSession {
	/** Opens the store at path; args are the session's further arguments, or null. */
	void init(String path, String[] args);

	DMiObject[] getChildren(DMQuery q);

	DMiObject[] getRelated(String ieType, DMQuery q);

	void install(InputStream is) throws IOException;

	void close();
}
