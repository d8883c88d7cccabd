package com.ge.med.terra.tap.dm;

import com.ge.med.idc.XjImage;
import com.ge.med.idc.XjTagValue;
import com.ge.med.terra.tap.dm.peer.DMiImage;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

/**
 * One image (frame): its DICOM values and its pixels.
 */
public class DMImage implements XjImage {
	private DMiImage peer;

	public DMImage(DMiImage peer) {
		this.peer = peer;
	}

	static DMImage[] wrap(DMiImage[] peers) {
		if (peers == null)
			return new DMImage[0];
		DMImage[] images = new DMImage[peers.length];
		for (int i = 0; i < peers.length; i++)
			images[i] = new DMImage(peers[i]);
		return images;
	}

	public Object getValue(int group, int element) {
		return peer.getValue(new DMTag(group, element));
	}

	public int getValues(XjTagValue[] tv) {
		DMElement[] elements = new DMElement[tv.length];
		for (int i = 0; i < tv.length; i++)
			elements[i] = new DMElement(tv[i].group, tv[i].element);
		peer.getValues(elements);
		int n = 0;
		for (int i = 0; i < tv.length; i++) {
			tv[i].value = elements[i].value;
			if (tv[i].value != null)
				n++;
		}
		return n;
	}

	/**
	 * @return the pixels: grey samples in a TYPE_USHORT_GRAY image whose
	 * DataBufferUShort holds the stored values; colour as TYPE_INT_RGB
	 */
	public BufferedImage getPixelData() {
		return peer.getPixelData();
	}
}
