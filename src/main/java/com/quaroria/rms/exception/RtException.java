/*
 * Gives the program's unchecked exception the four usual constructors, each passing straight to
 * RuntimeException so messages and causes behave normally.
 */
package com.quaroria.rms.exception;

/**
 * Unchecked exception of the program; RtApiException extends it.
 */
public class RtException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RtException() {
		super();
	}

	public RtException( String message ) {
		super( message );
	}

	public RtException( Throwable cause ) {
		super( cause );
	}

	public RtException( String message, Throwable cause ) {
		super( message, cause );
	}
}
