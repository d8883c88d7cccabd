package com.ge.med.idc;

/**
 * A screen that can place controls on each of its ports.
 */
public interface OnPortCapable {
	/** @param layoutClass the LayoutManager class that lays out a port with its controls */
	void setOnPortLayoutManager(Class layoutClass);

	/**
	 * Adds a control of the given class, built with the port it serves, to each port.
	 * @param position where on the port, as a BorderLayout constraint
	 */
	void addPortControl(Class controlClass, String position);
}
