/*
 * Starts a child JVM that serves the security endpoint on a free local port, waits for it to
 * accept connections, and builds one AuthenticateService shared by every test. Each test calls
 * invoke with a SecurityConstants command and an argument array. It then checks either the
 * returned text or the exception raised. The text is a principal line followed by its associated
 * principal lines, with attributes shown in braces. The child process is destroyed once after all
 * tests.
 */
package com.alratro.webwheel.security.authenticate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alratro.webwheel.security.common.SecurityConstants;
import com.alratro.webwheel.security.test.TestCase;

public class AuthenticateServiceTest
{

	/**
	 * Child server process, started once in startServer and destroyed in stopServer.
	 */
	private static Process server;

	private static String url;

	private static AuthenticateService service;

	@BeforeClass
	public static void startServer() throws Exception
	{
		int port;
		// Binding port 0 lets the OS choose a free port; the socket is closed at once so the child
		// process can bind the same number.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		// Runs the current JVM's java launcher directly on a .java source file, passing the port
		// and data file; inheritIO sends the server's output to the test console.
		server = new ProcessBuilder(System.getProperty("java.home")
				+ File.separator + "bin" + File.separator + "java",
				"stubs/SecurityServer.java", String.valueOf(port),
				"stubs/principals.properties").inheritIO().start();
		// Polls up to 300 times with 100 ms pauses, about 30 seconds, and stops at the first
		// successful connect; if none succeeds the loop ends without throwing.
		for (int i = 0; i < 300; i++)
		{
			try (Socket socket = new Socket("localhost", port))
			{
				break;
			}
			catch (Exception e)
			{
				Thread.sleep(100);
			}
		}
		// The path matches the context the child server registers.
		url = "http://localhost:" + port + "/j2-admin/security";
		service = AuthenticateServiceFactory.getAuthenticateService(url);
	}

	@AfterClass
	public static void stopServer()
	{
		server.destroy();
	}

	@Test
	public void login() throws Exception
	{
		// A correct password yields the user's own line first; a wrong one makes the server answer
		// 401, which invoke surfaces as an exception whose message is "Unauthorized".
		assertTrue(service.invoke(SecurityConstants.LOGIN, new Object[] {
				"sample_user", "sample_password" }).startsWith("user.sample_user {"));
		try
		{
			service.invoke(SecurityConstants.LOGIN, new Object[] {
					"sample_user", "wrong" });
			fail();
		}
		catch (Exception e)
		{
			assertEquals("Unauthorized", e.getMessage());
		}
	}

	@Test
	public void getTotalUserInfo() throws Exception
	{
		// The user line carries attributes, followed by its group and role in sorted order; the
		// non-ASCII group name checks that UTF-8 survives encoding on both sides.
		assertEquals("user.sample_user {email=sample_user@example.com, fullName=Sample User}\n"
				+ "group.研发部 {portal.group.type=department}\n"
				+ "role.developer {description=Developer}\n",
				service.invoke(SecurityConstants.GET_TOTAL_USER_INFO,
						new Object[] { "sample_user" }));
	}

	@Test
	public void getSubDepartment() throws Exception
	{
		// The queried department's own line has no attributes here, while the sub-departments
		// listed after it do.
		assertEquals("group.headquarters\n"
				+ "group.sales {portal.group.type=department}\n"
				+ "group.研发部 {portal.group.type=department}\n",
				service.invoke(SecurityConstants.GET_SUB_DEPARTMENT,
						new Object[] { "headquarters" }));
	}

	@Test
	public void getParentDepartment() throws Exception
	{
		assertEquals("group.sales\n"
				+ "group.headquarters {portal.group.type=department}\n",
				service.invoke(SecurityConstants.GET_PARENT_DEPARTMENT,
						new Object[] { "sales" }));
	}

	@Test
	public void getDepartmentUser() throws Exception
	{
		// The department name is passed as a non-ASCII argument, so the request encoding is
		// exercised too.
		assertEquals("group.研发部\n" + "user.bob {fullName=Bob}\n"
				+ "user.sample_user {email=sample_user@example.com, fullName=Sample User}\n",
				service.invoke(SecurityConstants.GET_DEPARTMENT_USER,
						new Object[] { "研发部" }));
	}

	@Test
	public void getRoleUser() throws Exception
	{
		assertEquals("role.developer\n"
				+ "user.sample_user {email=sample_user@example.com, fullName=Sample User}\n",
				service.invoke(SecurityConstants.GET_ROLE_USER,
						new Object[] { "developer" }));
	}

	@Test
	public void illegalCalls() throws Exception
	{
		try
		{
			// An unknown command name is rejected with IllegalAuthenticateCommandException, while
			// a null command or a null argument array raises NullPointerException.
			service.invoke("getEverything", new Object[] { "sample_user" });
			fail();
		}
		catch (IllegalAuthenticateCommandException e)
		{
		}
		try
		{
			service.invoke(null, new Object[] { "sample_user" });
			fail();
		}
		catch (NullPointerException e)
		{
		}
		try
		{
			service.invoke(SecurityConstants.GET_ROLE_USER, null);
			fail();
		}
		catch (NullPointerException e)
		{
		}
	}

	@Test
	public void testCasePrintsUserInfo() throws Exception
	{
		// System.out is replaced by a UTF-8 stream so TestCase.main's output can be read back. It
		// is restored in finally so later tests print normally even if main throws.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true, "utf-8"));
		try
		{
			TestCase.main(new String[] { url });
		}
		finally
		{
			System.setOut(console);
		}
		// Decodes with the same charset the capturing PrintStream used.
		assertTrue(out.toString("utf-8").startsWith("user.sample_user {"));
	}

}
