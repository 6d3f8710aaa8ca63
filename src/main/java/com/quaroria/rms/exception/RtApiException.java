/*
 * Subtype of RtException whose four constructors pass the message and cause straight to the
 * parent, with no added state.
 */
package com.quaroria.rms.exception;

public class RtApiException extends RtException {
	private static final long serialVersionUID = 1L;

	public RtApiException() {
		super();
	}

	public RtApiException( String message ) {
		super( message );
	}

	public RtApiException( Throwable cause ) {
		super( cause );
	}

	public RtApiException( String message, Throwable cause ) {
		super( message, cause );
	}
}
