/*
 * Checked exception, separate from RsapException, with an optional message.
 */
package com.dordadex.rsap;

public class RsapFailureException extends Exception {

	public RsapFailureException() {
	}

	public RsapFailureException(String message) {
		super(message);
	}
}
