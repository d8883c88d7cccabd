package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.util.dicom.tagValue;

/**
 * A DICOM element whose value is asked for; ordered by group, then element.
 */
public class DMElement extends tagValue implements Comparable<DMElement> {
	public DMElement(int group, int element) {
		super(group, element);
	}

	public int compareTo(DMElement other) {
		return group != other.group ? group - other.group : element - other.element;
	}
}
