/*
 * Runs an embedded Jetty server on an OS-chosen port. SSOFilter wraps every REQUEST dispatch, and
 * a servlet prints the session's PORTAL_PRINCIPAL attribute. The test checks that a
 * portal_principal query parameter is stored in the session. It also checks that the value is
 * still there on a later request from the same HttpClient, which keeps the session cookie. A fresh
 * client with no cookie gets "null", because printing a null attribute writes that word.
 */
package com.alratro.webwheel.security.filter;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

import com.alratro.webwheel.security.common.SecurityConstants;

public class SSOFilterTest
{

	@Test
	public void keepsPortalPrincipalInSession() throws Exception
	{
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(
				ServletContextHandler.SESSIONS);
		FilterHolder filter = new FilterHolder(SSOFilter.class);
		filter.setInitParameter("encoding", "utf-8");
		context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new HttpServlet()
		{
			@Override
			protected void doGet(HttpServletRequest request,
					HttpServletResponse response) throws IOException
			{
				response.getWriter().print(request.getSession().getAttribute(
						SecurityConstants.PORTAL_PRINCIPAL));
			}
		}), "/*");
		server.setHandler(context);
		server.start();
		try
		{
			// The real port is known only after start, read from the first connector.
			String url = "http://localhost:"
					+ ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
			HttpClient client = new HttpClient();
			assertEquals("sample_user", get(client, url + "?portal_principal=sample_user"));
			assertEquals("sample_user", get(client, url));
			// A new HttpClient has no session cookie, so the filter sees a new session without a
			// principal.
			assertEquals("null", get(new HttpClient(), url));
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails.
			server.stop();
		}
	}

	/**
	 * Releasing the connection in finally returns it to the client, so the same client can issue
	 * the next request.
	 */
	private String get(HttpClient client, String url) throws IOException
	{
		GetMethod get = new GetMethod(url);
		try
		{
			client.executeMethod(get);
			return get.getResponseBodyAsString();
		}
		finally
		{
			get.releaseConnection();
		}
	}

}
