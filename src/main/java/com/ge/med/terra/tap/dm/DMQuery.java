package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.dm.peer.DMiObject;

/**
 * A condition on data objects.
 */
public interface DMQuery {
	boolean valid(DMiObject o);
}
