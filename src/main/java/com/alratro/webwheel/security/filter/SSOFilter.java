/*
 * Servlet filter that keeps the signed-in principal name in the HTTP session. It reads the name
 * from the request parameter or, failing that, from the session, writes it back into the session,
 * and then passes the request on down the chain.
 */
package com.alratro.webwheel.security.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import com.alratro.webwheel.security.common.SecurityConstants;

/**
 * 单点登录验证Filter
 *
 */
public class SSOFilter implements Filter
{

	private String encoding = "utf-8";

	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		if (request != null)
		{
			// The encoding has to be set before the first getParameter call to affect how
			// parameters are decoded, so it is set only when the request has none.
			if (request.getCharacterEncoding() == null)
				request.setCharacterEncoding(encoding);
			String userName = request
					.getParameter(SecurityConstants.PORTAL_PRINCIPAL);

			// A request parameter takes priority over the session value, so a new portal_principal
			// replaces the stored one.
			if (userName == null)
				userName = (String) request.getSession().getAttribute(
						SecurityConstants.PORTAL_PRINCIPAL);

			// getSession creates a session if none exists; nothing is stored when neither source
			// gives a name.
			if (userName != null)
				request.getSession().setAttribute(
						SecurityConstants.PORTAL_PRINCIPAL, userName);

			chain.doFilter(servletRequest, servletResponse);
		}
	}

	public void init(FilterConfig filterConfig) throws ServletException
	{
		// An absent or empty init parameter keeps the UTF-8 default.
		String encode = filterConfig.getInitParameter("encoding");
		if (encode != null && !"".equals(encode))
			encoding = encode;
	}

	public void destroy()
	{
	}

}
