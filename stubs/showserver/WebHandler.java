/*
 * Part of the stand-in show and update server (see ShowServer): the web side. Login over HTTPS
 * (302 and a session cookie on success), the shows and the stock as JSON for that session, and
 * the software update description and archives over HTTPS.
 */
package showserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import showserver.HttpListener.Request;
import showserver.HttpListener.Response;

/**
 * Answers the HTTP and HTTPS requests.
 */
final class WebHandler implements HttpListener.Handler
{
	private static final String COOKIE = "SID";
	private static final String UPDATES = "/downloads/firectrl/updates/";
	private static final Pattern SCRIPT = Pattern.compile("/scripts/(\\d+)/json");
	private static final String JSON = "application/json; charset=UTF-8";

	private final Supplier<ShowData> mData;
	private final UpdateFolder mUpdates;
	private final Map<String, String> mSessions = new ConcurrentHashMap<>();
	private final SecureRandom mRandom = new SecureRandom();

	/**
	 * Creates the handler.
	 */
	WebHandler(Supplier<ShowData> data, UpdateFolder updates)
	{
		mData = data;
		mUpdates = updates;
	}

	@Override
	public Response handle(Request request) throws IOException
	{
		String path = request.path;
		boolean get = request.method.equals("GET") || request.method.equals("HEAD");

		if (path.equals("/login.php"))
		{
			return request.method.equals("POST") ? login(request) : Response.text(405, "POST only\n");
		}
		if (path.startsWith(UPDATES))
		{
			if (!request.secure)
			{
				return Response.text(403, "HTTPS only\n");
			}
			if (!get)
			{
				return Response.text(405, "GET only\n");
			}
			return update(request, path.substring(UPDATES.length()));
		}

		Matcher script = SCRIPT.matcher(path);
		if (!path.equals("/scripts/json") && !path.equals("/stock/json") && !script.matches())
		{
			return Response.text(404, "not found\n");
		}
		if (!get)
		{
			return Response.text(405, "GET only\n");
		}
		if (session(request) == null)
		{
			return Response.text(403, "not logged in\n");
		}
		ShowData data = mData.get();
		if (path.equals("/scripts/json"))
		{
			return json(scripts(data));
		}
		if (path.equals("/stock/json"))
		{
			return json(stock(data));
		}
		ShowData.Show show = data.shows.get(Integer.valueOf(script.group(1)));
		return show != null ? json(script(show)) : Response.text(404, "no such show\n");
	}

	/**
	 * Checks the form's user and password; on success starts a session.
	 */
	private Response login(Request request)
	{
		if (!request.secure)
		{
			return Response.text(403, "HTTPS only\n");
		}
		Map<String, String> form = HttpListener.form(new String(request.body, StandardCharsets.UTF_8));
		String user = form.getOrDefault("user", "");
		String pass = form.getOrDefault("pass", "");
		if (!pass.equals(mData.get().users.get(user)))
		{
			System.out.println("[web] login of '" + user + "' refused");
			return Response.text(403, "wrong user or password\n");
		}
		byte[] id = new byte[16];
		mRandom.nextBytes(id);
		String sid = HexFormat.of().formatHex(id);
		mSessions.put(sid, user);
		System.out.println("[web] login of '" + user + "' (client " + form.getOrDefault("pmgr", "?") + ")");

		Response response = new Response(302, "text/plain; charset=UTF-8", new byte[0]);
		response.headers.put("Location", "/");
		response.headers.put("Set-Cookie", COOKIE + "=" + sid + "; Path=/; HttpOnly");
		return response;
	}

	/**
	 * Returns the user of the request's session cookie, or null.
	 */
	private String session(Request request)
	{
		for (String header : request.header("Cookie"))
		{
			for (String part : header.split("[;,]"))
			{
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(COOKIE) && mSessions.containsKey(kv[1]))
				{
					return mSessions.get(kv[1]);
				}
			}
		}
		return null;
	}

	/**
	 * The show list.
	 */
	private static JSONObject scripts(ShowData data)
	{
		JSONArray array = new JSONArray();
		for (ShowData.Show show : data.shows.values())
		{
			array.put(new JSONObject()
					.put("id", show.id)
					.put("name", show.name)
					.put("paneltype", show.paneltype)
					.put("modified", show.modified)
					.put("note", show.note)
					.put("cues", show.cues.size())
					.put("duration", data.duration(show)));
		}
		return new JSONObject().put("scripts", new JSONObject().put("array", array));
	}

	/**
	 * One show: its pods (as one position) and its cues.
	 */
	private static JSONObject script(ShowData.Show show)
	{
		JSONArray pods = new JSONArray();
		for (ShowData.Pod pod : show.pods)
		{
			pods.put(new JSONObject().put("id", pod.id).put("addr", pod.addr).put("note", pod.note));
		}
		JSONArray cues = new JSONArray();
		for (ShowData.Cue cue : show.cues)
		{
			JSONObject c = new JSONObject()
					.put("id", cue.id)
					.put("pd", cue.pod)
					.put("px", cue.outlet)
					.put("t", cue.time)
					.put("n", cue.note)
					.put("ignpf", cue.ignorePrefire);
			if (cue.effect != 0)
			{
				c.put("e", cue.effect);
			}
			cues.put(c);
		}
		JSONArray pos = new JSONArray().put(new JSONObject().put("pods", pods));
		return new JSONObject().put("script", new JSONObject().put("pos", pos).put("cues", cues));
	}

	/**
	 * The stock effects.
	 */
	private static JSONObject stock(ShowData data)
	{
		JSONArray effects = new JSONArray();
		for (ShowData.Effect effect : data.effects.values())
		{
			effects.put(new JSONObject()
					.put("id", effect.id)
					.put("name", effect.name)
					.put("note", effect.note)
					.put("prefire", effect.prefire)
					.put("duration", effect.duration)
					.put("category", effect.category));
		}
		return new JSONObject().put("stock", new JSONObject().put("effects", effects));
	}

	/**
	 * The update description or an archive.
	 */
	private Response update(Request request, String name) throws IOException
	{
		if (name.equals("updates.php"))
		{
			String serial = HttpListener.form(request.query).getOrDefault("serial", "?");
			System.out.println("[web] update check of serial " + serial + ", newest " + mUpdates.newest());
			return new Response(200, "text/xml; charset=UTF-8", mUpdates.describe().getBytes(StandardCharsets.UTF_8));
		}
		File archive = mUpdates.archive(name);
		if (archive == null)
		{
			return Response.text(404, "no such archive\n");
		}
		return new Response(200, "application/gzip", Files.readAllBytes(archive.toPath()));
	}

	private static Response json(JSONObject body)
	{
		return new Response(200, JSON, body.toString(1).getBytes(StandardCharsets.UTF_8));
	}
}
