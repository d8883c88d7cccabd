package com.ge.med.terra.tap.dm.peer;

import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

/**
 * A patient, study, series or image of a peer session.
 */
public interface DMiObject extends DMTagValueInterface {
	String getType();

	String getID();

	DMiObject[] getRelated(String ieType, DMQuery q);

	DMiComposite[] getComposites(DMQuery q);

	DMiImage[] getImages(DMTag[] tags);
}
