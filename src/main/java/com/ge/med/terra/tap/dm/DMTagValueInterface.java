package com.ge.med.terra.tap.dm;

/**
 * What holds DICOM values readable by tag.
 */
public interface DMTagValueInterface {
	Object getValue(DMTag t);

	void getValues(DMElement[] elements);
}
