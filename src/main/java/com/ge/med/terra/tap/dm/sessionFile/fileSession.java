/*
 * Walks a folder tree and files every readable DICOM file into a four-level tree of fileObjects
 * under a hidden root, keyed at each level by the IDs read from the file. Each leaf gets an
 * ArchiveComposite for its file. Queries start at the root and collect the nodes of the requested
 * level. The session is read only.
 */
package com.ge.med.terra.tap.dm.sessionFile;

import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.archive.ArchiveComposite;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiSession;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * The peer of session type "file": a folder, walked recursively, of DICOM
 * files grouped patient &gt; study &gt; series &gt; image by Patient ID and
 * Study, Series and SOP Instance UIDs. Files that are not DICOM, and DICOMDIRs,
 * are left out.
 */
public class fileSession implements DMiSession {
	/**
	 * Compared with the value read into ids[4]; a match marks the file as a DICOMDIR, which is
	 * skipped.
	 */
	private static final String MEDIA_DIRECTORY = "1.2.840.10008.1.3.10";
	/**
	 * The root has level -1, so no query level matches it and it is never returned.
	 */
	private fileObject root = new fileObject(-1, "", null, null);

	public void init(String path, String[] args) {
		add(new File(path), new dicomParser());
	}

	private void add(File file, dicomParser parser) {
		File[] files = file.listFiles();
		// listFiles gives null for anything that is not a folder, so only plain files go on to be
		// parsed.
		if (files != null) {
			// Children are sorted by path, and insertion order decides the listing order, so the
			// order of patients and the levels below them follows the file names.
			Arrays.sort(files);
			for (int i = 0; i < files.length; i++)
				add(files[i], parser);
			return;
		}
		tagValue[] ids = { new tagValue(0x0010, 0x0020), new tagValue(0x0020, 0x000d),
			new tagValue(0x0020, 0x000e), new tagValue(0x0008, 0x0018), new tagValue(0x0002, 0x0002) };
		try {
			parser.setFile(file.getPath());
			parser.fill(ids);
		} catch (Exception ex) {
			Tap.log.log(Level.FINE, "Not read: " + file, ex);
			return;
		} finally {
			// The parser is shared across all files, so its per-thread state is released here
			// whether or not the read worked.
			parser.clearFile();
		}
		if (MEDIA_DIRECTORY.equals(ids[4].value))
			return;
		fileObject parent = root;
		for (int level = 0; level < 4; level++) {
			// A missing value becomes "", so all files without, say, a Patient ID fall under one
			// patient with an empty ID.
			String id = ids[level].value == null ? "" : ids[level].value.toString();
			if (level == 3)
				id = file.getPath();
			fileObject o = parent.children.get(id);
			if (o == null) {
				o = new fileObject(level, id, parent, level == 3 ? new ArchiveComposite(file, null) : null);
				parent.children.put(id, o);
			}
			parent = o;
		}
	}

	public DMiObject[] getChildren(DMQuery q) {
		return getRelated("patient", q);
	}

	public DMiObject[] getRelated(String ieType, DMQuery q) {
		java.util.ArrayList<DMiObject> list = new java.util.ArrayList<DMiObject>();
		root.collect(fileObject.levelOf(ieType), q, list);
		return list.toArray(new DMiObject[list.size()]);
	}

	public void install(InputStream is) {
		throw new UnsupportedOperationException("A folder session is read only");
	}

	public void close() {
	}
}
