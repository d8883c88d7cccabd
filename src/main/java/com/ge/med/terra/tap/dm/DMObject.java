package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.peer.DMiObject;

/**
 * A patient, study, series or image.
 */
public class DMObject {
	private DMiObject peer;

	public DMObject(DMiObject peer) {
		this.peer = peer;
	}

	static DMObject[] wrap(DMiObject[] peers) {
		if (peers == null)
			return new DMObject[0];
		DMObject[] objects = new DMObject[peers.length];
		for (int i = 0; i < peers.length; i++)
			objects[i] = new DMObject(peers[i]);
		return objects;
	}

	public String getType() {
		return peer.getType();
	}

	public String getID() {
		return peer.getID();
	}

	/** @return the value of the element in the object's representative composite */
	public Object getValue(int group, int element) {
		return peer.getValue(new DMTag(group, element));
	}

	/** @return the objects of the given type below or above this one */
	public DMObject[] getRelated(String ieType) {
		return wrap(peer.getRelated(ieType, null));
	}

	public DMComposite[] getComposites() {
		DMiComposite[] peers = peer.getComposites(null);
		DMComposite[] composites = new DMComposite[peers == null ? 0 : peers.length];
		for (int i = 0; i < composites.length; i++)
			composites[i] = new DMComposite(peers[i]);
		return composites;
	}

	/** @return the images (frames) of all composites; tags are the values to load first, or null */
	public DMImage[] getImages(DMTag[] tags) {
		return DMImage.wrap(peer.getImages(tags));
	}
}
