/*
 * Identifies a DICOM element by group and element number. The vr argument is accepted but not
 * stored, and equality and hashing use only the two numbers.
 */
package com.ge.med.terra.tap.dm;

/**
 * A DICOM tag.
 */
public class DMTag {
	private int group;
	private int element;

	public DMTag(int group, int element) {
		this(group, element, null);
	}

	public DMTag(int group, int element, String vr) {
		this.group = group;
		this.element = element;
	}

	public int getGroup() {
		return group;
	}

	public int getElement() {
		return element;
	}

	public boolean equals(Object o) {
		return o instanceof DMTag && ((DMTag)o).group == group && ((DMTag)o).element == element;
	}

	public int hashCode() {
		return (group << 16) | element;
	}
}
