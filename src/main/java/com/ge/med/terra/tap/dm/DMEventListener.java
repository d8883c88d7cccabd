/*
 * Gets data-management events through one callback method.
 */
package com.ge.med.terra.tap.dm;

public interface DMEventListener {
	void actionPerformed(DMEvent event);
}
