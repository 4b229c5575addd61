/*
 * Unchecked exception that carries license validation failure messages to callers.
 */
package com.bellalix.account;

public class LicenseException extends RuntimeException {
	public LicenseException(final String message) {
		super(message);
	}
	
	public LicenseException() {
		super();
	}
}
