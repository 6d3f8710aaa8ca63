/*
 * Event that carries a single string payload, set once at construction.
 */
package com.quaroria.rms.event;

public class RmsEvent {
	private String data;

	public RmsEvent( String data ) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
