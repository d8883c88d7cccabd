/*
 * Unchecked exception for data-management failures, with a message or a cause.
 */
package com.ge.med.terra.tap.dm;

public class DMException extends RuntimeException {
	public DMException(String message) {
		super(message);
	}

	public DMException(Throwable cause) {
		super(cause);
	}
}
