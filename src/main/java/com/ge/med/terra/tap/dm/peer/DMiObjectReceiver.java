package com.ge.med.terra.tap.dm.peer;

/**
 * Takes the objects a search finds, one at a time; false stops the search.
 */
public interface DMiObjectReceiver {
	boolean gotOne(DMiObject o);
}
