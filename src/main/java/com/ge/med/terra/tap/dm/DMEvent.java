package com.ge.med.terra.tap.dm;

/**
 * A data-management event: its type.
 */
public class DMEvent {
	private int id;

	public DMEvent(int id, String message, Object source) {
		this.id = id;
	}

	public int getID() {
		return id;
	}
}
