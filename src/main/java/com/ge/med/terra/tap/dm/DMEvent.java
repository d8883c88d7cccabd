package com.ge.med.terra.tap.dm;

/**
 * A data-management event: its type, a message and its source.
 */
public class DMEvent {
	private int id;
	private String message;
	private Object source;

	public DMEvent(int id, String message, Object source) {
		this.id = id;
		this.message = message;
		this.source = source;
	}

	public int getID() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public Object getSource() {
		return source;
	}
}
