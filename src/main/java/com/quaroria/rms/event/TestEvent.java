/*
 * Event subtype that adds nothing beyond the string payload of RmsEvent.
 */
package com.quaroria.rms.event;

public class TestEvent extends RmsEvent{
	public TestEvent( String data ) {
		super( data );
	}
}
