/*
 * Wraps each frame of a composite as an image that answers tag queries from the whole composite
 * and takes its pixels from the shared fileImageManager cache. getImages can first hand a batch of
 * tags to the composite, then makes one fileImage per frame. getPixelData picks its own frame by
 * index from the composite's cached frame array.
 */
package com.ge.med.terra.tap.dm.sessionFile;

import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;

import java.awt.image.BufferedImage;

/**
 * One frame of a composite.
 */
public class fileImage implements DMiImage {
	private DMiComposite composite;
	private int frame;

	public fileImage(DMiComposite composite, int frame) {
		this.composite = composite;
		this.frame = frame;
	}

	/**
	 * @param tags the values to read first, or null
	 * @return one image per frame, or null when the composite holds no pixel data
	 */
	public static DMiImage[] getImages(DMiComposite composite, DMTag[] tags) {
		// The requested tags go to the composite in one getValues call, each turned into a
		// DMElement, before any single lookups; with null tags this step is skipped.
		if (tags != null) {
			DMElement[] elements = new DMElement[tags.length];
			for (int i = 0; i < tags.length; i++)
				elements[i] = new DMElement(tags[i].getGroup(), tags[i].getElement());
			composite.getValues(elements);
		}
		// Without a value for this element no images are made, and fileObject.getImages then skips
		// the composite.
		if (composite.getValue(new DMTag(0x7fe0, 0x0010)) == null)
			return null;
		DMiImage[] images = new DMiImage[dicomImageGen.intValue(composite.getValue(new DMTag(0x0028, 0x0008)), 1)];
		for (int i = 0; i < images.length; i++)
			images[i] = new fileImage(composite, i);
		return images;
	}

	public Object getValue(DMTag t) {
		return composite.getValue(t);
	}

	public void getValues(DMElement[] elements) {
		composite.getValues(elements);
	}

	public BufferedImage getPixelData() {
		BufferedImage[] frames = fileImageManager.getInstance().getPixelData(composite);
		// All frames of a composite share one cached array; an index past its end gives null
		// rather than an exception.
		return frame < frames.length ? frames[frame] : null;
	}
}
