// Stand-in for the playlist feed server that the app's URLs name, which is gone. It serves the
// playlists of stubs/playlists.txt as JSON feeds, paged by start-index and max-results, and
// stubs/thumb.png for every thumbnail, on 127.0.0.1:80; stubs/hosts points the feed's host here.
// A feed is answered after a network's delay: the app counts on laying out its list, emptied by a
// new selection, before the answer comes.
package gdata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedServer
{
	private static final String FEEDS = "/feeds/api/playlists/";
	private static final long LATENCY_MILLIS = 200;
	private static HttpServer server;
	private static final Map<String, String> authors = new HashMap<String, String>();
	private static final Map<String, List<String[]>> videos = new HashMap<String, List<String[]>>();
	
	/** Starts the server once for this JVM; later calls find it running. */
	public static synchronized void start() throws IOException
	{
		if(server != null) return;
		String code = null;
		// A playlist line is "code<TAB>author"; each of its videos follows as "<TAB>title<TAB>views<TAB>id".
		for(String line : Files.readAllLines(Paths.get("stubs/playlists.txt")))
		{
			String[] fields = line.split("\t");
			if(!line.startsWith("\t"))
			{
				code = fields[0];
				authors.put(code, fields[1]);
				videos.put(code, new ArrayList<String[]>());
			}
			else videos.get(code).add(new String[]{fields[1], fields[2], fields[3]});
		}
		final byte[] thumb = Files.readAllBytes(Paths.get("stubs/thumb.png"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext(FEEDS, ex -> {
			System.out.println("feed: GET " + ex.getRequestURI());
			try
			{
				Thread.sleep(LATENCY_MILLIS);
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			String playlist = ex.getRequestURI().getPath().substring(FEEDS.length());
			if(!videos.containsKey(playlist)) send(ex, 404, "text/plain", new byte[0]);
			else send(ex, 200, "application/json", feed(playlist, ex).getBytes("UTF-8"));
		});
		server.createContext("/vi/", ex -> send(ex, 200, "image/png", thumb));
		server.start();
	}
	
	private static String feed(String code, HttpExchange ex)
	{
		Map<String, String> query = new HashMap<String, String>();
		for(String pair : ex.getRequestURI().getQuery().split("&"))
		{
			query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		int start = Integer.parseInt(query.getOrDefault("start-index", "1"));
		int max = Integer.parseInt(query.getOrDefault("max-results", "25"));
		String host = "http://" + ex.getRequestHeaders().getFirst("Host");
		try
		{
			JSONObject feed = new JSONObject().put("author", new JSONArray().put(new JSONObject().put("name", text(authors.get(code)))));
			JSONArray entry = new JSONArray();
			List<String[]> list = videos.get(code);
			for(int i = start - 1; i < Math.min(list.size(), start - 1 + max); i++)
			{
				String[] video = list.get(i);
				JSONArray thumbnails = new JSONArray()
					.put(new JSONObject().put("url", host + "/vi/" + video[2] + "/0.png"))
					.put(new JSONObject().put("url", host + "/vi/" + video[2] + "/1.png"));
				entry.put(new JSONObject()
					.put("title", text(video[0]))
					.put("media$group", new JSONObject().put("media$thumbnail", thumbnails))
					.put("yt$statistics", new JSONObject().put("viewCount", video[1]))
					.put("link", new JSONArray().put(new JSONObject().put("href", "http://www.youtube.com/watch?v=" + video[2]))));
			}
			// Past the last video the feed has no "entry" key at all.
			if(entry.length() > 0) feed.put("entry", entry);
			return new JSONObject().put("feed", feed).toString();
		}
		catch(JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	private static JSONObject text(String value) throws JSONException
	{
		return new JSONObject().put("$t", value);
	}
	
	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
