/*
 * Wraps a peer composite and forwards each call to it. Value lookups are built as a DMTag, and
 * returned peer images are wrapped as DMImage.
 */
package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.dm.peer.DMiComposite;

/**
 * One stored DICOM object.
 */
public class DMComposite {
	private DMiComposite peer;

	public DMComposite(DMiComposite peer) {
		this.peer = peer;
	}

	public String getID() {
		return peer.getID();
	}

	public Object getValue(int group, int element) {
		return peer.getValue(new DMTag(group, element));
	}

	public DMImage[] getImages(DMTag[] tags) {
		return DMImage.wrap(peer.getImages(tags));
	}
}
