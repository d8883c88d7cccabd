package com.ge.med.terra.tap.dm;

/**
 * A DICOM tag, with its value representation when known.
 */
public class DMTag {
	private int group;
	private int element;
	private String vr;

	public DMTag(int group, int element) {
		this(group, element, null);
	}

	public DMTag(int group, int element, String vr) {
		this.group = group;
		this.element = element;
		this.vr = vr;
	}

	public int getGroup() {
		return group;
	}

	public int getElement() {
		return element;
	}

	public String getVR() {
		return vr;
	}

	public boolean equals(Object o) {
		return o instanceof DMTag && ((DMTag)o).group == group && ((DMTag)o).element == element;
	}

	public int hashCode() {
		return (group << 16) | element;
	}
}
