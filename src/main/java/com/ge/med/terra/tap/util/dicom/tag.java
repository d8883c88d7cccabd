package com.ge.med.terra.tap.util.dicom;

/**
 * A DICOM tag: group and element.
 */
public class tag {
	public int group;
	public int element;

	public tag(short group, short element) {
		this.group = group & 0xffff;
		this.element = element & 0xffff;
	}
}
