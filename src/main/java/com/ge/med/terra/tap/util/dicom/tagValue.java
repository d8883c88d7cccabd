package com.ge.med.terra.tap.util.dicom;

/**
 * A DICOM element as read from a file: tag, value representation, length,
 * value and the file offset where the element starts.
 */
public class tagValue {
	public int group;
	public int element;
	public int vrep;
	public int len;
	public Object value;
	protected long fileOffset;

	public tagValue() {}

	public tagValue(int group, int element) {
		this.group = group;
		this.element = element;
	}

	public tagValue(tagValue other) {
		this(other.group, other.element);
		copyFillData(other, this);
	}

	/** @return the file offset where the element starts */
	public long getOffset() {
		return fileOffset;
	}

	public String vrString() {
		return vr.toString(vrep);
	}

	/** Copies what a parser fills in: value representation, length, value and offset. */
	public static void copyFillData(tagValue from, tagValue to) {
		to.vrep = from.vrep;
		to.len = from.len;
		to.value = from.value;
		to.fileOffset = from.fileOffset;
	}
}
