package com.ge.med.terra.tap.dm.archive;

import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;
import com.ge.med.terra.tap.dm.sessionFile.fileImage;
import com.ge.med.terra.tap.dm.sessionFile.fileImageManager;
import com.ge.med.terra.tap.util.SimpleUtilities;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**implements peer interface for DMiObject*/

public class ArchiveObject implements DMiObject, DMTagValueInterface {
	/**
	 * Locates this object's directory record through session.readItem; getID returns it as text.
	 */
	private long					offset=-1; /* offset of this object, from the top of mappedbuffer*/
	private String					type;
	private ArchiveComposite		repComposite=null;
	private ArchiveSession			session=null;
	
	public ArchiveObject(String type, File path, ArchiveSession ses,long offset) {
		// Only type is checked; path is not stored.
		if (type==null) {
			throw new DMException("Illegal arguments to ArchiveObject Constructor");
		}
		this.type=type;
		session=ses;
		this.offset=offset;
	}
	
	/** set lock value for this composite*/
	public void setLock(int lockType) {
		throw new java.lang.UnsupportedOperationException("Method getLock() not yet implemented.");
	}
	
	/**get lock value*/
	public int getLock() {	
		throw new java.lang.UnsupportedOperationException("Method getLock() not yet implemented.");
	}
	
	/**get Type e.g. patient, study, series, image, composite */
	public String getType() {
		return type;
	}
	
	/** return an object containing the value of the DICOM tag in the representative composite*/
	public Object getValue(DMTag t) {
		return getRepComposite().getValue(t);
	}
	
	/** return values of a group of tags in the representative composite*/
	public void getValues(DMElement[] elements) {
		getRepComposite().getValues(elements);
	}
	
	/** set values for a group of tags  */
	public void setValues(DMElement[] elements) {
		if (session.readOnlyArchive)
			throw new RuntimeException("Can't update: READ-ONLY Media");
		throw new java.lang.UnsupportedOperationException("Method setValues() not yet implemented.");
	}
	
	/** get an array of child composite objects for this object*/
	public DMiComposite[] getComposites(DMQuery q) {
	    // An image-level object has a single composite, its representative one.
	    if (type.equalsIgnoreCase("image"))
		    return new ArchiveComposite[] {getRepComposite() };
		ArchiveSession.ArchiveNode[] nodes=session.getAllImageNodes(session.readItem(offset));
		if (null == nodes)
			return new ArchiveComposite[0];
		ArchiveComposite[] comps=new ArchiveComposite[nodes.length];
		for (int i=0;i<nodes.length;i++) {
			comps[i]=new ArchiveComposite(new File(nodes[i].getImagePath()),session);
		}
		// The first composite found becomes the cached representative.
		repComposite=comps[0];
		return comps;
	}
	
	/** get the representative composite for this object*/
	public ArchiveComposite getRepComposite() {
		// The cached representative is reused only while its file still exists; otherwise it is
		// rebuilt from the directory record.
		if (repComposite != null) {
			File fl=new File(repComposite.getFilePath());
			if (fl.exists()) {
				return repComposite;
			}
		}
		ArchiveSession.ArchiveNode node=session.getRepImageNode(session.readItem(offset));
		repComposite= new ArchiveComposite(new File(node.getImagePath()),session);
		// Preloads the composite's cache with the values held in the directory record, so those
		// reads skip the image file. Group 0x0004 holds the DICOMDIR record's own directory fields
		// and is left out, as are sequences (0x5351, "SQ"), whose items the record does not give.
		// These entries bypass the group-below-200 rule in ArchiveComposite.
		tagValue[] tvs=node.tvs;
		for (int i=0;i<tvs.length;i++)
			if (tvs[i].group != 0x4 && tvs[i].vrep != 0x5351)
				repComposite.elemCache.put(new DMTag(tvs[i].group,tvs[i].element),tvs[i]);
		return repComposite;
	}
	
	/**get number of child objects that meet the query condition*/
	public int getNumberOfComposites(DMQuery q) {
		return getComposites(q).length;
	}
	
	/**
	 * The numbers order the levels from top to bottom. Any other string gives -1, so it counts as
	 * above patient.
	 */
	private int getLevelNumber(String levelString) {
		if (levelString.equalsIgnoreCase("patient")) return 0;
		if (levelString.equalsIgnoreCase("study")) return 1;
		if (levelString.equalsIgnoreCase("series")) return 2;
		if (levelString.equalsIgnoreCase("image")) return 3;
		return -1;
	}
	
	/**get an array of child objects matching a query and of a specified object*/
	public DMiObject[] getRelated(String ieType, DMQuery q) {
		final ArrayList list=new ArrayList();
		DMiObjectReceiver rcvr=new DMiObjectReceiver() {
			public boolean gotOne (DMiObject ob) {
				list.add(ob);
				return true;
			}
		};
		getRelated(ieType, q,rcvr);
		return (DMiObject[])list.toArray(new DMiObject[0]);
	}

	/**gets related objects*/
	public void getRelated(String type, DMQuery q, DMiObjectReceiver cb) {
		// Same level: only this object. Deeper level: its children of that type. Higher level: the
		// single ancestor of that type. When the receiver returns false, the walk stops.
		int myLevel  = getLevelNumber(this.type);
		int queryLevel = getLevelNumber(type);
		
		if (myLevel == queryLevel) {
			if (q!=null) {
				if (q.valid(this) && !cb.gotOne(this)) return;
			}
			else {
				if (!cb.gotOne(this)) return;
			}
		}
		else if (queryLevel > myLevel ) {
			ArchiveSession.ArchiveNode node=session.readItem(offset);
			ArchiveSession.ArchiveNode[] nodes=session.getChildNodes(node,type);
			for (int i=0;i<nodes.length;i++) {
				// Related objects are built from the record offset alone; no path is passed.
				ArchiveObject obj=new ArchiveObject(type,null, session,nodes[i].myOffset);
				if (q != null) {
					if (q.valid(obj) && !cb.gotOne(obj)) return;
				}
				else {
					if (!cb.gotOne(obj)) return;
				}
			}
		}
		else //queryLevel  < myLevel 
		{
			ArchiveSession.ArchiveNode node=session.readItem(offset);
			ArchiveSession.ArchiveNode parentNode=session.getParentNodes(node,type);
			if (null == parentNode) return;
			ArchiveObject obj=new ArchiveObject(type,null, session,parentNode.myOffset);
			if (q != null) {
				if (q.valid(obj) && !cb.gotOne(obj)) return;
			}
			else {
				if (!cb.gotOne(obj)) return;
			}
		}
	}

	/**get number of related objects matching a query*/
	public int getNumberOfRelated(String ieType, DMQuery q) {
		return getRelated(ieType, q).length;
	}
	
	void deleteDir(String level,String fileName)
	{
		
	}
		
	private void deletePatient(ArchiveSession.ArchiveNode node) {
		boolean deleteAll=false;
		// The first patient record is the one found at initFileLength.
		if (session.initFileLength == node.myOffset)
		{
			// the first patient is being removed: the patient offset must
			// point to the next patient, or back to the initial file length
		    if (node.nextSibling != 0L)
		    {
		    	session.reWriteOffsetPatientOffset((int)node.nextSibling);
		    	session.initFileLength=(int)node.nextSibling;
		    }
		    else// no next patient node
		    {
		    		//deleting lastPatient
		    		session.reWriteOffsetPatientOffset(session.initFileLength);
		    	// Deleting the only patient empties the archive, so the file length falls back to
		    	// initFileLength.
		    	deleteAll=true;
		    	session.actualFileLength=session.initFileLength;
		    }
		}
		else
		{
			//else simply change sibling offsets for other patients
			ArchiveSession.ArchiveNode[] sibNodes=session.getSiblingNodeA(node);
			if (null != sibNodes)
				for (int i=0;i<sibNodes.length;i++)
					if (sibNodes[i].nextSibling == node.myOffset)
					{
						sibNodes[i].nextSibling=node.nextSibling;
						//update dicomdir file
						sibNodes[i].writeNextSiblingToDICOMDIR();
						break;
					}
		}
		// The directory links are rewritten before the files are moved and deleted.
		deleteFile(node);
		if (deleteAll)
		{
			// A sequence end is written at initFileLength+8 once the archive is empty. Write
			// failures are ignored.
			session.mb.position(session.initFileLength+8);
			try{ ArchiveTagValue.seqEnd.write(session.mb);}catch(IOException ex){}
		}
	}
	
	private void deleteFile(ArchiveSession.ArchiveNode node) {
		ArchiveObject obj=new ArchiveObject(node.level,null,session,node.myOffset);
		DMiComposite[] cmps=obj.getComposites(null);
		/* move the files into a REMOVE directory below the archive root before deleting them*/
		
		System.err.println("session.dir==="+session.dir);
		Vector<MovedFile> moved=new Vector<MovedFile>();
		// Image paths, made absolute, start with the archive root. Example: with the root /arch and
		// the image /arch/P1/S1/I1, the image moves to /arch/REMOVE/P1/S1/I1.
		int baseIndex=session.dir.getAbsolutePath().length();
		boolean fileMove=true;
		for (int i=0;i<cmps.length;i++)
		{
			String imageName=new File(cmps[i].getFilePath()).getAbsolutePath();
			String mvFile=session.dir.getAbsolutePath()
							+File.separator+"REMOVE"+imageName.substring(baseIndex,imageName.length()); 
			File finalFile=new File(mvFile);
			File parentFile=finalFile.getParentFile();
			if (null !=parentFile && !parentFile.exists())
				parentFile.mkdirs();
			File oldFile=new File(imageName);
			// The first failed rename stops the loop. Files already moved are then put back,
			// nothing is deleted, and the delete fails.
			if (! oldFile.renameTo(finalFile))
			{
				fileMove=false;
				break;
			}
			else
				moved.add(new MovedFile(oldFile,finalFile));
		}
			
		
		if (fileMove)
		{
			/* remove the parent directories of the first image where they are now empty */
			int levelIndex=-1;
			String fileName=cmps[0].getFilePath();
			// Walks up from the first image's path, trying to delete each ancestor directory.
			// File.delete fails on a non-empty directory, so only directories left empty are
			// removed.
			while ( (levelIndex = fileName.lastIndexOf(File.separator)) >= 0)
			{
				File file = new File(fileName.substring(0,levelIndex));
				file.delete();
				fileName=fileName.substring(0,levelIndex);
			}
			// Only after every move has worked is the REMOVE tree deleted for good.
			SimpleUtilities.deleteFilesRecursively(new File(session.dir.getAbsolutePath()+File.separator+"REMOVE"));
		}
		else
		{
			for(int i=0;i<moved.size();i++)
			{
				MovedFile f=moved.get(i);
				f.newFile.renameTo(f.oldFile);
			}
			throw new RuntimeException("Can't Delete: a file can't be moved to "+ArchiveSession.REMOVE_FILES_DIR);
		}
		
	}
	
	/**deletes this object and its files*/
	public void delete() {
		System.err.println("in delete...");
		if (session.readOnlyArchive)
			throw new RuntimeException("Can't Delete: ReadOnly Media");
		ArchiveSession.ArchiveNode node=session.readItem(offset);
		if (node.level.equalsIgnoreCase("patient"))
		{
			deletePatient(node);
			return;
		}
		ArchiveSession.ArchiveNode pnode=getParentNode(node);
		// A node with a following sibling is unlinked from the sibling before it. If no sibling
		// points to it, it is the first child, so the parent's firstChild moves to the next
		// sibling.
		if (node.nextSibling > 0)
		{
			if (pnode !=null)
			{
				ArchiveSession.ArchiveNode[] nodes=session.getChildNodes(pnode);
				boolean found=false;
				int i=0;
				for (i=0;i<nodes.length;i++)
					if ( nodes[i].nextSibling == offset)
					{
					//fix parent's sibling
					//	update in file
					//	delete file
						found =true;
						break;
					}
				if (found)
				{
					nodes[i].nextSibling=node.nextSibling;
					nodes[i].writeNextSiblingToDICOMDIR();
					deleteFile(node);
					return;
				}
				else
				{
					pnode.firstChild=node.nextSibling;
					pnode.writeChildToDICOMDIR();
					deleteFile(node);
					return ;
				}
			}
		}
		else
		{
			// For the last child, the previous sibling's link is cleared. If none points here, the
			// node is the only child and falls through to the parent delete below.
			if (pnode != null)
			{
				ArchiveSession.ArchiveNode[] nodes=session.getChildNodes(pnode);
				boolean found=false;
				int i=0;
				for (i=0;i<nodes.length;i++)
					if ( nodes[i].nextSibling == offset)
					{
					//fix parent's sibling
					//	update in file
					//	delete file
						found =true;
						break;
					}
				if (found)
				{
					nodes[i].nextSibling=0;
					nodes[i].writeNextSiblingToDICOMDIR();
					deleteFile(node);
					return;
				}
			}
		}
		// node is the only child: delete the parent instead
		if (pnode != null)
		{
			System.err.println("in delete ....pnode is not null ....mb.position==="+session.mb.position());
			// Deleting the parent removes this node's files with it. It recurses, and can climb as
			// far as the patient.
			new ArchiveObject(pnode.level, null, session,pnode.myOffset).delete();
		}
	}
	/**
	 * Maps each level to the level above it. A patient, or an unknown level, has no parent.
	 */
	ArchiveSession.ArchiveNode getParentNode(ArchiveSession.ArchiveNode node)
	{
		if (node.level.equalsIgnoreCase("patient"))
			return null;
		else if (node.level.equalsIgnoreCase("study"))
			return session.getParentNodes(node,"patient");
		else if (node.level.equalsIgnoreCase("series"))
			return session.getParentNodes(node,"study");
		else if (node.level.equalsIgnoreCase("image"))
			return session.getParentNodes(node,"series");
		return null;
	}
	/** get an array of tags in representative composite*/
	public DMTag[] getTags() {
		return getRepComposite().getTags();
	}
	/**get pixel data from all composites*/
	public BufferedImage[] getPixelData(DMTag[] tags) {
		DMiComposite[] comp=getComposites(null);
		ArrayList list=new ArrayList(comp.length);
		for (int i=0;i<comp.length;i++) {
			BufferedImage[] imgs=comp[i].getPixelData(tags);
			for (int k=0;k<imgs.length;k++)
				list.add(imgs[k]);
		}
		return (BufferedImage[])list.toArray(new BufferedImage[list.size()]);
	}

	/**initialize this object*/
	public void attach() {}
	
	/**de-initialize this object*/
	public void detach() {}

	/** get unique ID for this object*/
	public String getID() {
		// The record offset is used as the identifier, so it only holds within this session's
		// DICOMDIR.
		return Long.toString(offset);
	}
	/**get images from all composites
	 * @see com.ge.med.terra.tap.dm.peer.DMiObject#getImages(com.ge.med.terra.tap.dm.DMTag[])
	 */
	public DMiImage[] getImages(DMTag[] tags) {
		// Image loading stays paused while the images of every composite are gathered.
		fileImageManager.getInstance().setPause(true);
		DMiComposite[] comp=getComposites(null);
		ArrayList list=new ArrayList(comp.length);
		try {
		for (int i=0;i<comp.length;i++) {
			DMiImage[] imgs=fileImage.getImages(comp[i],tags);
			if (imgs!= null)
				for (int k=0;k<imgs.length;k++) {
					list.add(imgs[k]);
				}
		}
		} finally {
		fileImageManager.getInstance().setPause(false);
		}
		return (DMiImage[])list.toArray(new DMiImage[list.size()]);
	}
	private class MovedFile
	{
		public File 	oldFile;
		public File 	newFile;
		public MovedFile(File o,File n)
		{
			oldFile=o;
			newFile=n;
		}
	}
}
