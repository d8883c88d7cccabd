/*
 * Reads DICOM tag values and images from one file on disk and caches tag values in a map keyed by
 * group and element. All instances share one static parser, so each read points it at this file,
 * fills the requested tags, and clears it in a finally block. Single-tag reads cache only low
 * groups, while batch reads cache everything they parse. Images come from helper classes, and the
 * image manager is paused while they are fetched.
 */
package com.ge.med.terra.tap.dm.archive;

import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.sessionFile.dicomImageGen;
import com.ge.med.terra.tap.dm.sessionFile.fileImage;
import com.ge.med.terra.tap.dm.sessionFile.fileImageManager;
import com.ge.med.terra.tap.dm.sessionFile.fileSequence;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**impements peer interface for DMiComposite*/

public class ArchiveComposite implements DMiComposite {
	private File path;
	private ArchiveSession	session=null;
	/**
	 * The parser is static and shared by every instance, so a call must set its file before use
	 * and clear it afterwards.
	 */
	private static dicomParser parser=new dicomParser();
	/**
	 * Protected so that code in the same package can preload values before any file read.
	 */
	protected HashMap<DMTag,tagValue> elemCache=new HashMap<DMTag, tagValue>();

	/** constructors*/
	public ArchiveComposite(File path, ArchiveSession ses) {
		this.path = path;
		this.session=ses;
	}
	
	/** return an object containing the value of the DICOM tag*/
	public Object getValue(DMTag tag) {
		// A cache hit returns the stored value without opening the file.
		if (elemCache.containsKey(tag))
			return elemCache.get(tag).value;
		try {		
			parser.setFile(getFilePath());
			tagValue tv=new tagValue(tag.getGroup(),tag.getElement());
			parser.fill(new tagValue[] {tv} );
			// 0x5351 is the "SQ" value representation
			if (tv.vrep==0x5351)
				tv.value=new fileSequence(tv);
			// Groups below decimal 200 are cached, so group 0x0010 (16) is kept but group 0x7FE0
			// is read again on every call.
			if (tag.getGroup() < 200) 
				elemCache.put(new DMTag(tag.getGroup(),tag.getElement()),tv);
			return tv.value;
		} catch (FileNotFoundException ex) {
			// Here a missing file gives null, whereas getValues wraps the same error in a
			// DMException.
			return null;
		}
		finally {
			parser.clearFile();
		}
	}
	
	/**returns values of a group of tags*/
	public void getValues(DMElement[] elements) {
		int size=elements.length;
		boolean[] isFilled=new boolean[size]; 
		ArrayList<DMElement> tagsToFill=new ArrayList<DMElement>();
		/**look for tag values in cache. Add them to tagsToFill if they are not in cache*/
		for (int i=0;i<elements.length;i++) {
			DMTag tag=new DMTag(elements[i].group,elements[i].element);
			if (elemCache.containsKey(tag)) {
				tagValue tv=elemCache.get(tag);
				tagValue.copyFillData(tv,elements[i]);
				isFilled[i]=true;
			}
			else {
				isFilled[i]=false;
				tagsToFill.add(elements[i]);
			}
		}
		if (!tagsToFill.isEmpty()) {
			try {		
				parser.setFile(getFilePath());
				DMElement[] tgs=tagsToFill.toArray(new DMElement[tagsToFill.size()]);
				// The loop below skips an entry only when it matches the previous one, so it
				// catches duplicates only where sorting puts them next to each other.
				Arrays.sort(tgs);
				parser.fill(tgs);
				int oldg = -1;
				int olde = -1;
				
				for (int i=0;i<tgs.length;i++) {
					if (tgs[i].vrep==0x5351)
						tgs[i].value=new fileSequence(tgs[i]);
					// On the first pass oldg and olde are -1, so the first element is always
					// cached.
					if (oldg != tgs[i].group || olde != tgs[i].element) {
						DMTag tag=new DMTag(tgs[i].group,tgs[i].element);
						elemCache.put(tag,new tagValue(tgs[i]));
					}
					oldg = tgs[i].group;
					olde = tgs[i].element;
				}
			}catch (FileNotFoundException ex) {
				throw new DMException(ex);
			}
			finally {
				parser.clearFile();
			}
		}
	}

	/** set values for a group of tags*/
	public void setValues(DMElement[] elements) {
		// The read-only check comes first, so read-only media report that error instead of the
		// unsupported-operation one.
		if (session.readOnlyArchive)
			throw new RuntimeException("Can't update: READ-ONLY MEDIA");
		throw new java.lang.UnsupportedOperationException("Method setValues() not yet implemented.");
	}
	
	/** returns the string "composite"*/
	public String getType() {
		return "composite";
	}
	
	/** returns all the tags in this composite */
	public DMTag[] getTags() {
		// The cache is not used here, so the tag list is parsed from the file on every call.
		try {
			parser.setFile(getFilePath());
		} catch (Exception ex) {
			throw new DMException(ex);
		}
		tagValue[] tv;
		try {
			tv=parser.getTags();
		} finally {
			parser.clearFile();
		}
		DMTag[] dt=new DMTag[tv.length];
		for (int i=0;i<tv.length;i++)
			dt[i]=new DMTag(tv[i].group,tv[i].element,tv[i].vrString());
		return dt;
	}

	/**deletes the composite*/
	public void delete() {
		// Only the file is removed, and the value cached in elemCache stays.
		path.delete();
	}

	/** Generate bitmap images from the image data in the file**/
	public BufferedImage[] getPixelData(DMTag[] tags) {
		return dicomImageGen.getImages(getFilePath(), tags);
	}
	
	/**get composite's ID (file pathname)*/
	public String getID() {
		return path.getAbsolutePath();
	}
	public InputStream getInputStream() {
		try {
			return new FileInputStream(path);
		} catch (IOException e) {
			throw new DMException(e);
		}
	}

	public DMiImage[] getImages(DMTag[] tags) {
		// The finally block resumes the manager even if fetching the images throws.
		fileImageManager.getInstance().setPause(true);
		try {
			return fileImage.getImages(this, tags);
		} finally {
			fileImageManager.getInstance().setPause(false);
		}
	}
	
	public String getFilePath() {
		return path.toString(); 
	}
	
	
}
