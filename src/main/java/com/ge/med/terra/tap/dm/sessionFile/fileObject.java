/*
 * Builds one node of the patient, study, series and image tree that fileSession fills, and answers
 * queries over that tree. Only image nodes hold a composite; a node above them reads its tag
 * values from the first image found by following first children down. getRelated climbs to the
 * ancestor at the wanted level, or stays put when the wanted level is lower, and then collect
 * walks down gathering the nodes of that level that pass the query. getImages and getComposites
 * build on that walk.
 */
package com.ge.med.terra.tap.dm.sessionFile;

import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.peer.DMiObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A patient, study, series or image of a folder session. An image holds one
 * composite (file); the levels above hold their children by ID.
 */
public class fileObject implements DMiObject {
	/**
	 * A node's level is an index into this array, so the order is the order of the tree, from top
	 * to bottom.
	 */
	static final String[] LEVELS = { "patient", "study", "series", "image" };

	private int level;
	private String id;
	private fileObject parent;
	private DMiComposite composite;
	/**
	 * Children are keyed by their ID and kept in insertion order, so queries list them in the
	 * order fileSession first met them.
	 */
	LinkedHashMap<String, fileObject> children = new LinkedHashMap<String, fileObject>();

	fileObject(int level, String id, fileObject parent, DMiComposite composite) {
		this.level = level;
		this.id = id;
		this.parent = parent;
		this.composite = composite;
	}

	static int levelOf(String type) {
		for (int i = 0; i < LEVELS.length; i++)
			if (LEVELS[i].equalsIgnoreCase(type))
				return i;
		// The match ignores case, so "Series" and "SERIES" both give 2; any other name is rejected
		// here, before any walk.
		throw new IllegalArgumentException("Unknown level: " + type);
	}

	public String getType() {
		return LEVELS[level];
	}

	public String getID() {
		return id;
	}

	private DMiComposite getRepComposite() {
		fileObject o = this;
		// Every node above image level has at least one child, because fileSession only creates
		// nodes along a full path down to an image; the loop relies on that.
		while (o.composite == null)
			o = o.children.values().iterator().next();
		return o.composite;
	}

	public Object getValue(DMTag t) {
		return getRepComposite().getValue(t);
	}

	public void getValues(DMElement[] elements) {
		getRepComposite().getValues(elements);
	}

	/** Adds the objects of the given level at or below this one. */
	void collect(int wanted, DMQuery q, ArrayList<DMiObject> list) {
		// The walk stops at the wanted level and never looks below it, so the query is only tested
		// on nodes of that level.
		if (level == wanted) {
			if (q == null || q.valid(this))
				list.add(this);
			return;
		}
		for (fileObject child : children.values())
			child.collect(wanted, q, list);
	}

	public DMiObject[] getRelated(String ieType, DMQuery q) {
		int wanted = levelOf(ieType);
		ArrayList<DMiObject> list = new ArrayList<DMiObject>();
		fileObject o = this;
		// For example, an image asked for "study" climbs two parents and returns its own study if
		// it passes the query, while a study asked for "image" stays put and collects every image
		// beneath it.
		while (o.level > wanted)
			o = o.parent;
		o.collect(wanted, q, list);
		return list.toArray(new DMiObject[list.size()]);
	}

	public DMiComposite[] getComposites(DMQuery q) {
		DMiObject[] images = getRelated("image", q);
		DMiComposite[] composites = new DMiComposite[images.length];
		for (int i = 0; i < images.length; i++)
			composites[i] = ((fileObject)images[i]).composite;
		return composites;
	}

	public DMiImage[] getImages(DMTag[] tags) {
		ArrayList<DMiImage> list = new ArrayList<DMiImage>();
		// The shared pixel cache is paused while composites are gathered; resuming it afterwards
		// trims it back to its limit.
		fileImageManager.getInstance().setPause(true);
		DMiComposite[] composites = getComposites(null);
		for (int i = 0; i < composites.length; i++) {
			DMiImage[] images = fileImage.getImages(composites[i], tags);
			if (images != null)
				for (int k = 0; k < images.length; k++)
					list.add(images[k]);
		}
		fileImageManager.getInstance().setPause(false);
		return list.toArray(new DMiImage[list.size()]);
	}
}
