/*
 * Command-line check that runs a getTotalUserInfo query for a sample user and prints the result or
 * the exception.
 */
package com.alratro.webwheel.security.test;

import com.alratro.webwheel.security.authenticate.AuthenticateServiceFactory;

public class TestCase
{

	public static void main(String[] args)
	{
		try
		{

			// The first argument, if present, replaces the built-in endpoint URL.
			String result = AuthenticateServiceFactory.getAuthenticateService(
					args.length > 0 ? args[0] : "http://security.example:8082/j2-admin/security").invoke(
					"getTotalUserInfo", new Object[] { "sample_user" });

			System.out.println(result);
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}

}
