/*
 * Turns a command name and its arguments into a form POST to a remote security endpoint and
 * returns the URL-decoded response body. invoke picks the request type and delegates to one
 * private helper, which adds the principal and association parameters for that query. Each call
 * builds its own HttpClient and PostMethod, so the only state kept between calls is the endpoint
 * URL set at construction. The connection is released in a finally block whether the request
 * succeeds or fails.
 */
package com.alratro.webwheel.security.authenticate.impl;

import com.alratro.webwheel.security.authenticate.AuthenticateService;
import com.alratro.webwheel.security.authenticate.IllegalAuthenticateCommandException;
import com.alratro.webwheel.security.common.SecurityConstants;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;

public class AuthenticateServiceImpl implements AuthenticateService
{

	/**
	 * Used only when the constructor receives null or an empty string.
	 */
	private String url = "http://127.0.0.1:7001/j2-admin/security";

	private static final String ENCODE = "utf-8";

	private static final String REQUEST_TYPE = "request_type";

	private static final String USER_NAME = "user_name";

	private static final String USER_PASSWORD = "user_password";

	private static final String PRINCIPAL_TYPE = "principal_type";

	private static final String PRINCIPAL_NAME = "principal_name";

	private static final String GET_ATTRIBUTE = "get_attribute";

	private static final String GET_ASSOCIATION = "get_association";

	private static final String GET_ASSOCIATION_ATTRIBUTE = "get_association_attribute";

	private static final String ASSOCIATION_NAME = "association_name";

	private static final String ASSOCIATION_TYPE = "association_type";

	private static final String ASSOCIATION_PRINCIPAL_TYPE = "association_principal_type";

	private static final String ASSOCIATION_PRINCIPAL_ATTRIBUTE = "association_principal_attribute";

	/**
	 * Sent as association_principal_attribute by the total-user-info, sub-department and
	 * parent-department queries; the department-user and role-user queries leave it out.
	 */
	private static final String DEPARTMENT_FILTER = "portal.group.type@department";

	public AuthenticateServiceImpl(String url)
	{
		// A null or empty argument keeps the default URL.
		if (url != null && url.length() > 0)
			this.url = url;
	}

	@Override
	public String invoke(String command, Object[] parameters) throws Exception
	{
		// Both checks run before anything is built, so a null command or array never opens a
		// connection.
		if (command == null || parameters == null)
			throw new NullPointerException();

		HttpClient client = new HttpClient();
		PostMethod post = new PostMethod(url);
		// Every command reads parameters[0], so the array needs at least one String element; a
		// shorter array or a non-String element fails here with an ArrayIndexOutOfBoundsException
		// or ClassCastException. This value is URL-encoded in UTF-8 before it reaches any helper.
		String parameter = URLEncoder.encode((String) parameters[0], ENCODE);

		// Command names are matched case-insensitively, so "LOGIN" and "login" take the same
		// branch.
		if (command.equalsIgnoreCase(SecurityConstants.LOGIN))
		{
			post.addParameter(REQUEST_TYPE, type.LOGIN.toString());
			post.addParameter(USER_NAME, parameter);
			// Login also needs parameters[1], the password, which is added without the
			// URL-encoding applied to the user name.
			post.addParameter(USER_PASSWORD, (String) parameters[1]);
			// Login sends the full user-info query fields in the same request as the credentials.
			this.getTotalUserInfo(post, parameter);
		}
		else
		{
			// Every command except login is sent as request_type QUERY, which is the enum constant
			// name returned by toString.
			post.addParameter(REQUEST_TYPE, type.QUERY.toString());
			if (command.equalsIgnoreCase(SecurityConstants.GET_TOTAL_USER_INFO))
				this.getTotalUserInfo(post, parameter);
			else if (command
					.equalsIgnoreCase(SecurityConstants.GET_SUB_DEPARTMENT))
				this.getSubDepartment(post, parameter);
			else if (command
					.equalsIgnoreCase(SecurityConstants.GET_PARENT_DEPARTMENT))
				this.getParentDepartment(post, parameter);
			else if (command
					.equalsIgnoreCase(SecurityConstants.GET_DEPARTMENT_USER))
				this.getDepartmentUser(post, parameter);
			else if (command.equalsIgnoreCase(SecurityConstants.GET_ROLE_USER))
				this.getRoleUser(post, parameter);
			else throw new IllegalAuthenticateCommandException();
		}

		try
		{
			int postRet = client.executeMethod(post);
			// Any status other than 200 becomes a checked Exception carrying the server's status
			// text.
			if (postRet != HttpStatus.SC_OK)
				throw new Exception(post.getStatusText());
			else return URLDecoder.decode(post.getResponseBodyAsString(), ENCODE);
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Runs on every path, including when executeMethod or decoding throws, so the pooled
			// connection is always returned.
			post.releaseConnection();
		}
	}

	/**
	 * Asks for the user's own attributes and its isMemberOf associations of type "from" to groups
	 * and roles, each with its attributes.
	 */
	private void getTotalUserInfo(PostMethod post, String userName)
	{
		post.addParameter(PRINCIPAL_TYPE, "user");
		post.addParameter(PRINCIPAL_NAME, userName);
		post.addParameter(GET_ATTRIBUTE, "true");
		post.addParameter(GET_ASSOCIATION, "true");
		post.addParameter(GET_ASSOCIATION_ATTRIBUTE, "true");
		post.addParameter(ASSOCIATION_NAME, "isMemberOf");
		post.addParameter(ASSOCIATION_TYPE, "from");
		post.addParameter(ASSOCIATION_PRINCIPAL_TYPE, "group,role");
		post.addParameter(ASSOCIATION_PRINCIPAL_ATTRIBUTE, DEPARTMENT_FILTER);
	}

	/**
	 * Differs from getParentDepartment only in association_type, "from" here against "to" there.
	 */
	private void getSubDepartment(PostMethod post, String departmentName)
	{
		post.addParameter(PRINCIPAL_TYPE, "group");
		post.addParameter(PRINCIPAL_NAME, departmentName);
		post.addParameter(GET_ATTRIBUTE, "false");
		post.addParameter(GET_ASSOCIATION, "true");
		post.addParameter(GET_ASSOCIATION_ATTRIBUTE, "true");
		post.addParameter(ASSOCIATION_NAME, "isPartOf");
		post.addParameter(ASSOCIATION_TYPE, "from");
		post.addParameter(ASSOCIATION_PRINCIPAL_TYPE, "group");
		post.addParameter(ASSOCIATION_PRINCIPAL_ATTRIBUTE, DEPARTMENT_FILTER);
	}

	private void getParentDepartment(PostMethod post, String departmentName)
	{
		post.addParameter(PRINCIPAL_TYPE, "group");
		post.addParameter(PRINCIPAL_NAME, departmentName);
		post.addParameter(GET_ATTRIBUTE, "false");
		post.addParameter(GET_ASSOCIATION, "true");
		post.addParameter(GET_ASSOCIATION_ATTRIBUTE, "true");
		post.addParameter(ASSOCIATION_NAME, "isPartOf");
		post.addParameter(ASSOCIATION_TYPE, "to");
		post.addParameter(ASSOCIATION_PRINCIPAL_TYPE, "group");
		post.addParameter(ASSOCIATION_PRINCIPAL_ATTRIBUTE, DEPARTMENT_FILTER);
	}

	/**
	 * Lists users linked by isMemberOf to the named group, with no department attribute filter.
	 */
	private void getDepartmentUser(PostMethod post, String departmentName)
	{
		post.addParameter(PRINCIPAL_TYPE, "group");
		post.addParameter(PRINCIPAL_NAME, departmentName);
		post.addParameter(GET_ATTRIBUTE, "false");
		post.addParameter(GET_ASSOCIATION, "true");
		post.addParameter(GET_ASSOCIATION_ATTRIBUTE, "true");
		post.addParameter(ASSOCIATION_NAME, "isMemberOf");
		post.addParameter(ASSOCIATION_TYPE, "to");
		post.addParameter(ASSOCIATION_PRINCIPAL_TYPE, "user");
	}

	/**
	 * Same fields as getDepartmentUser except that the principal type is role instead of group.
	 */
	private void getRoleUser(PostMethod post, String roleName)
	{
		post.addParameter(PRINCIPAL_TYPE, "role");
		post.addParameter(PRINCIPAL_NAME, roleName);
		post.addParameter(GET_ATTRIBUTE, "false");
		post.addParameter(GET_ASSOCIATION, "true");
		post.addParameter(GET_ASSOCIATION_ATTRIBUTE, "true");
		post.addParameter(ASSOCIATION_NAME, "isMemberOf");
		post.addParameter(ASSOCIATION_TYPE, "to");
		post.addParameter(ASSOCIATION_PRINCIPAL_TYPE, "user");
	}

}
