/*
 * Callback that Token.requestAuthorization runs only when the operator holds the requested code.
 */
package com.quaroria.rms.authentication;

public interface IToken {
	
	void execute();
}
