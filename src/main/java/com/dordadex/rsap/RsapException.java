/*
 * Checked exception with an optional message; adds nothing beyond Exception.
 */
package com.dordadex.rsap;

public class RsapException extends Exception {
	
	public RsapException() {
	}

	public RsapException(String message) {
		super(message);
	}
}
