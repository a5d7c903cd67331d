/*
 * Part of the stand-in show and update server (see ShowServer): the users, shows and stock
 * effects read from its JSON data file, and the figures computed from them.
 */
package showserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contents of the data file.
 */
final class ShowData
{
	/** Outlets of a pod, numbered from 0. */
	static final int OUTLETS = 16;

	/** A field module ("pod") of a show. */
	static final class Pod
	{
		int id;
		int addr;
		String note;
	}

	/** A cue of a show. */
	static final class Cue
	{
		int id;
		/** The pod's id, 0 for a cue not yet given a pod. */
		int pod;
		int outlet;
		int time;
		String note;
		int effect;
		boolean ignorePrefire;
	}

	/** A show. */
	static final class Show
	{
		int id;
		String name;
		String note;
		int paneltype;
		int created;
		int modified;
		final List<Pod> pods = new ArrayList<>();
		final List<Cue> cues = new ArrayList<>();
	}

	/** A stock effect. */
	static final class Effect
	{
		int id;
		String name;
		String note;
		int prefire;
		int duration;
		int category;
	}

	/** Password by user name. */
	final Map<String, String> users = new LinkedHashMap<>();

	/** Shows by id, in file order. */
	final Map<Integer, Show> shows = new LinkedHashMap<>();

	/** Stock effects by id, in file order. */
	final Map<Integer, Effect> effects = new LinkedHashMap<>();

	/**
	 * Reads and checks a data file.
	 */
	static ShowData read(File file) throws IOException
	{
		try
		{
			JSONObject root = new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8));
			ShowData data = new ShowData();

			JSONArray users = root.getJSONArray("users");
			for (int i = 0; i < users.length(); i++)
			{
				JSONObject u = users.getJSONObject(i);
				data.users.put(u.getString("name"), u.getString("password"));
			}

			JSONArray effects = root.optJSONArray("effects");
			for (int i = 0; effects != null && i < effects.length(); i++)
			{
				JSONObject e = effects.getJSONObject(i);
				Effect effect = new Effect();
				effect.id = positive(e, "id", "effect");
				effect.name = e.optString("name", "");
				effect.note = e.optString("note", "");
				effect.prefire = e.optInt("prefire", 0);
				effect.duration = e.optInt("duration", 0);
				effect.category = e.optInt("category", 0);
				data.effects.put(effect.id, effect);
			}

			JSONArray shows = root.getJSONArray("shows");
			for (int i = 0; i < shows.length(); i++)
			{
				Show show = readShow(shows.getJSONObject(i), data);
				data.shows.put(show.id, show);
			}
			return data;
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Reads one show and checks its pod and effect references.
	 */
	private static Show readShow(JSONObject s, ShowData data)
	{
		Show show = new Show();
		show.id = positive(s, "id", "show");
		show.name = s.getString("name");
		show.note = s.optString("note", "");
		show.paneltype = s.getInt("paneltype");
		show.modified = s.optInt("modified", 0);
		show.created = s.optInt("created", show.modified);

		Set<Integer> podIds = new LinkedHashSet<>();
		JSONArray pods = s.optJSONArray("pods");
		for (int i = 0; pods != null && i < pods.length(); i++)
		{
			JSONObject p = pods.getJSONObject(i);
			Pod pod = new Pod();
			pod.id = positive(p, "id", "pod");
			pod.addr = p.getInt("addr");
			pod.note = p.optString("note", "");
			podIds.add(pod.id);
			show.pods.add(pod);
		}

		JSONArray cues = s.optJSONArray("cues");
		for (int i = 0; cues != null && i < cues.length(); i++)
		{
			JSONObject c = cues.getJSONObject(i);
			Cue cue = new Cue();
			cue.id = positive(c, "id", "cue");
			cue.pod = c.getInt("pod");
			cue.outlet = c.getInt("outlet");
			cue.time = c.getInt("time");
			cue.note = c.optString("note", "");
			cue.effect = c.optInt("effect", 0);
			cue.ignorePrefire = c.optBoolean("ignorePrefire", false);

			String where = "show " + show.id + ", cue " + cue.id + ": ";
			if (cue.pod != 0 && !podIds.contains(cue.pod))
			{
				throw new IllegalArgumentException(where + "pod " + cue.pod + " is not among the show's pods");
			}
			if (cue.outlet < 0 || cue.outlet >= OUTLETS)
			{
				throw new IllegalArgumentException(where + "outlet must be 0.." + (OUTLETS - 1));
			}
			if (cue.effect != 0 && !data.effects.containsKey(cue.effect))
			{
				throw new IllegalArgumentException(where + "effect " + cue.effect + " is not in the stock");
			}
			show.cues.add(cue);
		}
		return show;
	}

	/**
	 * Returns a required positive int field.
	 */
	private static int positive(JSONObject o, String key, String what)
	{
		int value = o.getInt(key);
		if (value <= 0)
		{
			throw new IllegalArgumentException(what + " " + key + " must be positive: " + value);
		}
		return value;
	}

	/**
	 * Returns the length of a show in ms: the latest cue time plus its effect's duration.
	 */
	int duration(Show show)
	{
		int end = 0;
		for (Cue cue : show.cues)
		{
			Effect effect = effects.get(cue.effect);
			end = Math.max(end, cue.time + (effect != null ? effect.duration : 0));
		}
		return end;
	}

	/**
	 * Tells whether every cue of a show (and there is one at least) ignores the prefire time.
	 */
	boolean ignoresPrefire(Show show)
	{
		boolean all = !show.cues.isEmpty();
		for (Cue cue : show.cues)
		{
			all &= cue.ignorePrefire;
		}
		return all;
	}

	/**
	 * Returns the ids of the effects a show uses, in cue order.
	 */
	Set<Integer> effectsOf(Show show)
	{
		Set<Integer> ids = new LinkedHashSet<>();
		for (Cue cue : show.cues)
		{
			if (cue.effect != 0)
			{
				ids.add(cue.effect);
			}
		}
		return ids;
	}
}
