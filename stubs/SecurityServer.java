/*
 * Stand-in for the portal's security service that AuthenticateServiceImpl posts to:
 * the real one is part of a portal server that can't be had here. It answers the
 * same form fields from a small data file (stubs/principals.properties), JDK only.
 *
 * java stubs/SecurityServer.java [port] [data file]
 */

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SecurityServer
{

	private static final String ENCODE = "utf-8";

	private final Properties data = new Properties();

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
		SecurityServer server = new SecurityServer();
		try (Reader reader = new InputStreamReader(new FileInputStream(
				args.length > 1 ? args[1] : "stubs/principals.properties"),
				StandardCharsets.UTF_8))
		{
			server.data.load(reader);
		}
		HttpServer http = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/j2-admin/security", server::handle);
		http.start();
		System.out.println("Security stand-in on port " + port);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(),
				StandardCharsets.UTF_8);
		for (String pair : body.split("&"))
		{
			String[] field = pair.split("=", 2);
			if (field.length == 2)
				form.put(URLDecoder.decode(field[0], ENCODE),
						URLDecoder.decode(field[1], ENCODE));
		}

		// the client URL-encodes user_name and principal_name once before posting
		String principal = form.get("principal_type") + "."
				+ URLDecoder.decode(form.getOrDefault("principal_name", ""), ENCODE);
		String password = data.getProperty("password."
				+ URLDecoder.decode(form.getOrDefault("user_name", ""), ENCODE));
		StringBuilder answer = new StringBuilder();
		int status = 200;
		if (attributes(principal).isEmpty())
			status = 404;
		else if ("LOGIN".equals(form.get("request_type"))
				&& (password == null || !password.equals(form.get("user_password"))))
			status = 401;
		else
		{
			line(answer, principal, "true".equals(form.get("get_attribute")));
			if ("true".equals(form.get("get_association")))
				associations(answer, principal, form);
		}

		byte[] bytes = URLEncoder.encode(answer.toString(), ENCODE).getBytes(
				StandardCharsets.US_ASCII);
		exchange.sendResponseHeaders(status, status == 200 ? bytes.length : -1);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private void associations(StringBuilder answer, String principal,
			Map<String, String> form)
	{
		String name = form.get("association_name");
		boolean from = "from".equals(form.get("association_type"));
		List<String> types = Arrays.asList(form.get(
				"association_principal_type").split(","));
		String[] filter = form.getOrDefault("association_principal_attribute", "")
				.split("@", 2);
		Set<String> found = new TreeSet<>();
		for (String key : data.stringPropertyNames())
			if (key.startsWith(name + "."))
			{
				String source = key.substring(name.length() + 1);
				for (String target : data.getProperty(key).split(","))
					if (from && source.equals(principal))
						found.add(target.trim());
					else if (!from && target.trim().equals(principal))
						found.add(source);
			}

		for (String associated : found)
		{
			String type = associated.substring(0, associated.indexOf('.'));
			if (!types.contains(type))
				continue;
			if (type.equals("group") && filter.length == 2
					&& !filter[1].equals(attributes(associated).get(filter[0])))
				continue;
			line(answer, associated,
					"true".equals(form.get("get_association_attribute")));
		}
	}

	private void line(StringBuilder answer, String principal,
			boolean withAttributes)
	{
		answer.append(principal);
		if (withAttributes)
			answer.append(' ').append(attributes(principal));
		answer.append('\n');
	}

	private Map<String, String> attributes(String principal)
	{
		Map<String, String> attributes = new TreeMap<>();
		for (String key : data.stringPropertyNames())
			if (key.startsWith(principal + "."))
				attributes.put(key.substring(principal.length() + 1),
						data.getProperty(key));
		return attributes;
	}

}
