/*
 * Stand-in for the peer of session type "pesi", an image database that can't
 * be had here. The database is a folder: install stores each file in it under
 * its SOP Instance UID, and what it holds reads back as a "file" session does.
 */
package com.ge.med.terra.tap.dm.pesi;

import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.sessionFile.fileSession;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class PesiSession extends fileSession {
	private File db;

	public void init(String path, String[] args) {
		db = new File(path);
		db.mkdirs();
		super.init(path, args);
	}

	public void install(InputStream is) {
		try {
			File file = File.createTempFile("new", ".dcm", db);
			Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			tagValue[] uid = { new tagValue(0x0008, 0x0018) };
			dicomParser parser = new dicomParser();
			try {
				parser.setFile(file.getPath());
				parser.fill(uid);
			} finally {
				if (uid[0].value == null)
					file.delete();
			}
			if (uid[0].value == null)
				throw new DMException("No SOP Instance UID: not stored");
			File stored = new File(db, String.valueOf(uid[0].value));
			Files.move(file.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
			super.init(stored.getPath(), null);
		} catch (IOException ex) {
			throw new DMException(ex);
		}
	}
}
