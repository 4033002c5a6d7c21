/*
 * Hands out a fresh HTTP-backed service for the given security endpoint URL on every call, so
 * callers share no state.
 */
package com.alratro.webwheel.security.authenticate;

import com.alratro.webwheel.security.authenticate.impl.AuthenticateServiceImpl;

public class AuthenticateServiceFactory
{

	/**
	 * 获取一个新的AuthenticateService实例
	 */
	public static AuthenticateService getAuthenticateService(
			String security_url)
	{
		return new AuthenticateServiceImpl(security_url);
	}

}
