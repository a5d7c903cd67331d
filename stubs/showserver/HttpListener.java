/*
 * Part of the stand-in show and update server (see ShowServer): a minimal HTTP/1.1 listener,
 * one request per connection, bodies by Content-Length only. The JDK's com.sun.net.httpserver
 * is not used because it rewrites header names ("Set-cookie"), while the program's cookie
 * handler looks up "Set-Cookie" case-sensitively, so the session would never reach it.
 */
package showserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Accepts connections on a server socket (plain or TLS) and hands each request to a handler.
 */
final class HttpListener implements Runnable
{
	private static final int MAX_LINE = 8192;
	private static final int MAX_BODY = 1 << 20;

	/** A request. */
	static final class Request
	{
		String method;
		String path;
		String query = "";
		boolean secure;
		final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		byte[] body = new byte[0];

		/** Returns all values of a header, maybe none. */
		List<String> header(String name)
		{
			return headers.getOrDefault(name, List.of());
		}
	}

	/** A response; header names are sent as given. */
	static final class Response
	{
		final int status;
		final Map<String, String> headers = new LinkedHashMap<>();
		final byte[] body;

		Response(int status, String type, byte[] body)
		{
			this.status = status;
			this.body = body;
			headers.put("Content-Type", type);
		}

		/** A plain-text response. */
		static Response text(int status, String text)
		{
			return new Response(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Answers requests. */
	interface Handler
	{
		Response handle(Request request) throws IOException;
	}

	private final ServerSocket mServer;
	private final boolean mSecure;
	private final Handler mHandler;

	/**
	 * Creates a listener on a bound server socket.
	 */
	HttpListener(ServerSocket server, boolean secure, Handler handler)
	{
		mServer = server;
		mSecure = secure;
		mHandler = handler;
	}

	/**
	 * Accepts connections, one thread each.
	 */
	@Override
	public void run()
	{
		while (!mServer.isClosed())
		{
			try
			{
				Socket socket = mServer.accept();
				new Thread(() -> serve(socket), "http-" + socket.getPort()).start();
			}
			catch (IOException e)
			{
				System.out.println("[http] accept failed: " + e);
			}
		}
	}

	/**
	 * Reads one request, answers it and closes the connection.
	 */
	private void serve(Socket socket)
	{
		try (socket)
		{
			socket.setSoTimeout(30000);
			Request request = read(new BufferedInputStream(socket.getInputStream()));
			if (request == null)
			{
				return;
			}
			Response response;
			try
			{
				response = mHandler.handle(request);
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
				response = Response.text(500, "internal error\n");
			}
			System.out.println("[http" + (mSecure ? "s" : "") + "] " + request.method + " " + request.path
					+ (request.query.isEmpty() ? "" : "?" + request.query) + " -> " + response.status);
			write(socket.getOutputStream(), request, response);
		}
		catch (IOException e)
		{
			System.out.println("[http" + (mSecure ? "s" : "") + "] connection failed: " + e);
		}
	}

	/**
	 * Reads the request line, the headers and a Content-Length body; null on an empty connection.
	 */
	private Request read(InputStream in) throws IOException
	{
		String line = line(in);
		if (line == null || line.isEmpty())
		{
			return null;
		}
		String[] parts = line.split(" ");
		if (parts.length != 3)
		{
			throw new IOException("bad request line: " + line);
		}
		Request request = new Request();
		request.method = parts[0];
		request.secure = mSecure;
		int q = parts[1].indexOf('?');
		request.path = q < 0 ? parts[1] : parts[1].substring(0, q);
		request.query = q < 0 ? "" : parts[1].substring(q + 1);

		while ((line = line(in)) != null && !line.isEmpty())
		{
			int colon = line.indexOf(':');
			if (colon > 0)
			{
				request.headers.computeIfAbsent(line.substring(0, colon).trim(), k -> new ArrayList<>())
						.add(line.substring(colon + 1).trim());
			}
		}

		List<String> length = request.header("Content-Length");
		if (!length.isEmpty())
		{
			int len = Integer.parseInt(length.get(0));
			if (len < 0 || len > MAX_BODY)
			{
				throw new IOException("bad Content-Length: " + len);
			}
			request.body = in.readNBytes(len);
		}
		return request;
	}

	/**
	 * Reads one header line without its CRLF; null at the end of the stream.
	 */
	private static String line(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
		{
			if (bytes.size() >= MAX_LINE)
			{
				throw new IOException("header line too long");
			}
			bytes.write(c);
		}
		if (c < 0 && bytes.size() == 0)
		{
			return null;
		}
		String line = bytes.toString(StandardCharsets.ISO_8859_1);
		return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
	}

	/**
	 * Writes the response; HEAD gets the headers only.
	 */
	private static void write(OutputStream out, Request request, Response response) throws IOException
	{
		StringBuilder head = new StringBuilder();
		head.append("HTTP/1.1 ").append(response.status).append(' ').append(reason(response.status)).append("\r\n");
		for (Map.Entry<String, String> h : response.headers.entrySet())
		{
			head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		}
		head.append("Content-Length: ").append(response.body.length).append("\r\n");
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (!"HEAD".equals(request.method))
		{
			out.write(response.body);
		}
		out.flush();
	}

	private static String reason(int status)
	{
		switch (status)
		{
			case 200: return "OK";
			case 302: return "Found";
			case 400: return "Bad Request";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 405: return "Method Not Allowed";
			case 500: return "Internal Server Error";
			default: return "Error";
		}
	}

	/**
	 * Decodes an application/x-www-form-urlencoded string (a query or a form body).
	 */
	static Map<String, String> form(String text)
	{
		Map<String, String> values = new HashMap<>();
		for (String pair : text.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}
}
