package com.ge.med.terra.tap.dm.sessionFile;

import com.ge.med.terra.tap.util.dicom.tagValue;

import java.util.Collections;
import java.util.List;

/**
 * The value of a sequence (SQ) element: its items, each readable by tag.
 */
public class fileSequence {
	private List<tagValue[]> items;

	@SuppressWarnings("unchecked")
	public fileSequence(tagValue tv) {
		items = tv.value instanceof List ? (List<tagValue[]>)tv.value : Collections.<tagValue[]>emptyList();
	}

	public int getItemCount() {
		return items.size();
	}

	/** @return the value of the element in the given item; a sequence as a fileSequence; null if absent */
	public Object getValue(int item, int group, int element) {
		tagValue[] tvs = items.get(item);
		for (int i = 0; i < tvs.length; i++) {
			if (tvs[i].group == group && tvs[i].element == element)
				return tvs[i].value instanceof List ? new fileSequence(tvs[i]) : tvs[i].value;
		}
		return null;
	}
}
