/*
 * Contract for a security service that takes a command name plus arguments and returns the
 * response as a string.
 */
package com.alratro.webwheel.security.authenticate;

public interface AuthenticateService
{

	public static enum type
	{
		LOGIN, QUERY, ADD, REMOVE, UPDATE
	};

	/**
	 * 接口调用方法
	 */
	public String invoke(String command, Object[] parameters) throws Exception;

}
