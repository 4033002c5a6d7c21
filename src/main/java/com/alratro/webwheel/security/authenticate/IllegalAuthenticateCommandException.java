/*
 * Unchecked exception thrown when a command name matches no known operation.
 */
package com.alratro.webwheel.security.authenticate;

public class IllegalAuthenticateCommandException extends RuntimeException
{

	public IllegalAuthenticateCommandException()
	{
		super();
	}

}
