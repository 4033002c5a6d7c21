/*
 * Shared string keys: the session and request parameter name that carries the signed-in principal,
 * and the command names that AuthenticateServiceImpl matches case-insensitively.
 */
package com.alratro.webwheel.security.common;

/**
 * SSO常量定义
 *
 */
public final class SecurityConstants
{

	public static final String PORTAL_PRINCIPAL = "portal_principal";

	public static final String LOGIN = "login";

	public static final String GET_TOTAL_USER_INFO = "getTotalUserInfo";

	public static final String GET_SUB_DEPARTMENT = "getSubDepartment";

	public static final String GET_PARENT_DEPARTMENT = "getParentDepartment";

	public static final String GET_DEPARTMENT_USER = "getDepartmentUser";

	public static final String GET_ROLE_USER = "getRoleUser";

}
