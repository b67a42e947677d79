// Stand-in for the ad auction server.
package com.evrovel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.*;

public class AdServer
{
	public final List<String> _hits = Collections.synchronizedList(new ArrayList<>());
	private final ExecutorService _pool = Executors.newCachedThreadPool();
	private final HttpServer _server;

	private AdServer(int port) throws IOException
	{
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.setExecutor(_pool);
		_server.createContext("/", this::Handle);
		_server.start();
	}

	public static AdServer Start(int port)
	{
		try
		{
			return new AdServer(port);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public String Url()
	{
		return "http://127.0.0.1:" + _server.getAddress().getPort();
	}

	public void Stop()
	{
		_server.stop(0);
		_pool.shutdownNow();
	}

	public static void main(String[] args)
	{
		System.out.println(Start(Integer.parseInt(args[0])).Url());
	}

	private void Handle(HttpExchange ex) throws IOException
	{
		try
		{
			String b = "http://" + ex.getRequestHeaders().getFirst("Host");
			switch (ex.getRequestMethod() + " " + ex.getRequestURI().getPath())
			{
				case "GET /placements":
					Send(ex, 200, "application/json", "{\"placements\":[{\"id\":\"banner\",\"type\":\"Banner\"},{\"id\":\"interstitial\",\"type\":\"Interstitial\"},{\"id\":\"video\",\"type\":\"Interstitial\"},{\"id\":\"wrapper\",\"type\":\"Interstitial\"}]}");
					break;
				case "POST /bid":
					Send(ex, 200, "application/json", Bid(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), b));
					break;
				case "GET /track":
					_hits.add(Objects.toString(ex.getRequestURI().getRawQuery(), ""));
					Send(ex, 200, null, "");
					break;
				case "GET /hits":
					synchronized (_hits)
					{
						Send(ex, 200, "text/plain", _hits.isEmpty() ? "" : String.join("\n", _hits) + "\n");
					}
					break;
				case "GET /image.png":
					Send(ex, 200, "image/png", Png());
					break;
				case "GET /vast":
					Send(ex, 200, "application/xml", Vast(b));
					break;
				case "GET /video.mp4":
					Send(ex, 200, "video/mp4", new byte[] { 0, 0, 0, 8, 'f', 'r', 'e', 'e' });
					break;
				default:
					Send(ex, 404, null, "");
			}
		}
		finally
		{
			ex.close();
		}
	}

	private static String Bid(String body, String b)
	{
		Matcher t = Pattern.compile("\"tagid\"\\s*:\\s*\"([^\"]*)\"").matcher(body), f = Pattern.compile("\"bidfloor\"\\s*:\\s*(-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?)").matcher(body);
		String tag = t.find() ? t.group(1) : "", k = b + "/track?e=";
		if (!List.of("banner", "interstitial", "video", "wrapper").contains(tag) || (f.find() && Double.parseDouble(f.group(1)) > 1.5))
		{
			return null;
		}
		boolean video = tag.equals("video") || tag.equals("wrapper"), wrap = tag.equals("wrapper");
		String v = Vast(b), ext = "\"imptrackers\":[" + Q(k + "imp") + "],\"clicktrackers\":[" + Q(k + "click&x={{CLICK_X}}&y={{CLICK_Y}}&d={{CLICK_DISTANCE}}&t={{CLICK_TIME}}&s={{CLICK_SOURCE}}") + "],\"clickurl\":\"https://example.com/landing\"";
		ext = video ? "{\"video\":true," + ext + ",\"nextasclick\":true" + (wrap ? ",\"adtag\":" + Q(v) : "") + "}" : "{" + ext + ",\"errortrackers\":[" + Q(k + "error") + "]}";
		String adm = wrap ? "<VAST version=\"3.0\"><Ad id=\"1\"><Wrapper><AdSystem>stand-in</AdSystem><VASTAdTagURI>" + C(b + "/vast") + "</VASTAdTagURI><Impression>" + C(k + "wrapperimp") + "</Impression></Wrapper></Ad></VAST>" : video ? v : "<html><body><a href=\"https://example.com/landing\">Ad</a></body></html>";
		return "{\"id\":" + Q(UUID.randomUUID().toString()) + ",\"seatbid\":[{\"bid\":[{\"id\":\"1\",\"impid\":\"1\",\"price\":1.5,\"crid\":\"cr-" + tag + "\",\"w\":" + (video ? 640 : 320) + ",\"h\":" + (video ? 360 : tag.equals("banner") ? 50 : 480) + ",\"exp\":300,\"adm\":" + Q(adm) + ",\"ext\":" + ext + "}]}]}";
	}

	private static String Vast(String b)
	{
		String k = b + "/track?e=";
		StringBuilder s = new StringBuilder("<VAST version=\"3.0\"><Ad id=\"1\"><InLine><AdSystem>stand-in</AdSystem><AdTitle>ad</AdTitle><Impression>" + C(k + "vastimp") + "</Impression><Error>" + C(k + "vasterror&code=[ERRORCODE]") + "</Error><Creatives><Creative><Linear><Duration>00:00:10</Duration><TrackingEvents>");
		for (String e : new String[] { "start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume", "close" })
		{
			s.append("<Tracking event=\"" + e + "\">" + C(k + e) + "</Tracking>");
		}
		return s + "</TrackingEvents><VideoClicks><ClickThrough>" + C("https://example.com/video") + "</ClickThrough><ClickTracking>" + C(k + "videoclick") + "</ClickTracking></VideoClicks><MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">" + C(b + "/video.mp4") + "</MediaFile></MediaFiles></Linear></Creative><Creative><CompanionAds><Companion width=\"320\" height=\"480\"><StaticResource creativeType=\"image/png\">" + C(b + "/image.png") + "</StaticResource><TrackingEvents><Tracking event=\"creativeView\">" + C(k + "companionview") + "</Tracking></TrackingEvents><CompanionClickThrough>" + C("https://example.com/companion") + "</CompanionClickThrough><CompanionClickTracking>" + C(k + "companionclick") + "</CompanionClickTracking></Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>";
	}

	private static String C(String s)
	{
		return "<![CDATA[" + s + "]]>";
	}

	private static String Q(String s)
	{
		StringBuilder q = new StringBuilder("\"");
		for (char c : s.toCharArray())
		{
			q.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return q.append('"').toString();
	}

	private static byte[] Png() throws IOException
	{
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z))
		{
			d.write(new byte[8 * 25]);
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream w = new DataOutputStream(o);
		w.writeBytes("\u0089PNG\r\n\u001a\n");
		Chunk(w, "IHDR", new byte[] { 0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0 });
		Chunk(w, "IDAT", z.toByteArray());
		Chunk(w, "IEND", new byte[0]);
		return o.toByteArray();
	}

	private static void Chunk(DataOutputStream w, String type, byte[] data) throws IOException
	{
		CRC32 c = new CRC32();
		c.update(type.getBytes(StandardCharsets.US_ASCII));
		c.update(data);
		w.writeInt(data.length);
		w.writeBytes(type);
		w.write(data);
		w.writeInt((int) c.getValue());
	}

	private static void Send(HttpExchange ex, int code, String type, Object body) throws IOException
	{
		byte[] d = body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : (byte[]) body;
		if (type != null && d != null)
		{
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(d == null ? 204 : code, d == null || d.length == 0 ? -1 : d.length);
		if (d != null && d.length > 0)
		{
			ex.getResponseBody().write(d);
		}
	}
}
