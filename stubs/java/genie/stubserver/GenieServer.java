// A small working replacement for the Genie server (the maker's servlet, which can't be had). It
// answers every call the client makes, computed from the request and from settings.json and
// catalogue.json beside it. Every call is an EPost to .../CP whose body is the Base64 of the query
// string; icons are plain GETs of /icons/<package>.png. It listens on the loopback address.
// Run alone: java -cp <test class path> genie.stubserver.GenieServer [port]
package genie.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GenieServer {
	private final HttpServer mServer;
	private final JSONObject mSettings;
	private final JSONArray mCatalogue;
	private final String mBase;

	public GenieServer(int port) throws IOException, JSONException {
		mSettings = new JSONObject(read("settings.json"));
		mCatalogue = new JSONArray(read("catalogue.json"));
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/genie/CP", this::control);
		mServer.createContext("/icons/", this::icon);
		mServer.setExecutor(Executors.newFixedThreadPool(4));
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** The address the app's server setting takes. */
	public String getControllerUrl() {
		return mBase + "/genie/Ctrl";
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws Exception {
		GenieServer server = new GenieServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Genie stub server at " + server.getControllerUrl());
	}

	private static String read(String name) throws IOException {
		try (InputStream in = GenieServer.class.getResourceAsStream(name)) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	private void control(HttpExchange exchange) throws IOException {
		try {
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.US_ASCII).trim();
			Map<String, String> query = new HashMap<String, String>();
			for (String pair : new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			String command = query.get("Command");
			switch (command) {
			case "Genie_GetSettings":
				send(exchange, "application/octet-stream", settings(query));
				break;
			case "Genie_ReportApps":
				System.out.println("[genie-stub] reported apps: " + query.get("pns"));
				send(exchange, "application/octet-stream", new byte[] { 0 });
				break;
			case "Genie_GetAppInfo":
				JSONArray apps = new JSONArray();
				for (String pn : query.get("pns").split(",")) {
					JSONObject entry = find(pn);
					apps.put(entry != null ? entry : new JSONObject().put("PackageName", pn).put("Status", 1));
				}
				sendJson(exchange, new JSONObject().put("status", 0).put("genieapps", apps));
				break;
			case "Genie_GetTopApps":
				sendJson(exchange, new JSONObject().put("status", 0)
						.put("topApps", top("apps")).put("topGames", top("games"))
						.put("top50", top("all")).put("topThemes", top("themes")));
				break;
			case "Genie_GetPromotedApps":
				JSONArray promoted = new JSONArray();
				for (int i = 0; i < mCatalogue.length(); i++)
					if (mCatalogue.getJSONObject(i).has("ClickURL")) promoted.put(entry(mCatalogue.getJSONObject(i)));
				sendJson(exchange, new JSONObject().put("status", 0).put("promotedApps", promoted));
				break;
			case "Genie_RequestRescrape":
				System.out.println("[genie-stub] rescrape (" + query.get("reason") + "): " + query.get("pns"));
				sendJson(exchange, new JSONObject().put("status", 0));
				break;
			default:
				exchange.sendResponseHeaders(400, -1);
			}
		} catch (Exception e) {
			System.out.println("[genie-stub] bad request: " + e);
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/** The binary settings reply, field by field in the order LoadingScreen reads it. */
	private byte[] settings(Map<String, String> query) throws IOException, JSONException {
		JSONObject s = mSettings;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int appVersion = Integer.parseInt(query.getOrDefault("appVersion", "0"));
		if (appVersion < s.getInt("minimumVersion")) {
			out.writeByte(9);
			out.writeUTF(s.getString("upgradeText"));
			out.writeUTF(s.getString("upgradeTitle"));
			return bytes.toByteArray();
		}
		out.writeByte(0);
		JSONObject dialog = s.optJSONObject("dialog");
		out.writeBoolean(dialog != null);
		if (dialog != null) {
			out.writeUTF(dialog.getString("message"));
			out.writeUTF(dialog.getString("title"));
			out.writeInt(0); // no icon
			out.writeUTF(dialog.getString("intentAction"));
			if (dialog.getString("intentAction").length() > 0) {
				out.writeUTF(dialog.getString("intentUri"));
				out.writeBoolean(dialog.getBoolean("forceIntent"));
			}
		}
		out.writeInt(s.getInt("firstFeedBackPromptNUAThreshold"));
		out.writeInt(s.getInt("subsequentFeedBackPromptNUAThreshold"));
		out.writeLong(System.currentTimeMillis());
		out.writeUTF(s.getJSONArray("categories").toString());
		out.writeBoolean(s.getBoolean("useSubCategories"));
		out.writeInt(s.getInt("firstThresholdForTouchAndHoldTip"));
		out.writeInt(s.getInt("secondThresholdForTouchAndHoldTip"));
		out.writeBoolean(s.getBoolean("appLovinInitialize"));
		out.writeInt(s.getInt("appLovinInterstitialChanceForGames"));
		out.writeInt(s.getInt("appLovinInterstitialChanceForApps"));
		out.writeBoolean(s.getBoolean("separateTopAppsAndGames"));
		out.writeUTF(s.getString("defaultTheme"));
		out.writeUTF(s.getJSONArray("categoryGroupings").toString());
		out.writeUTF(s.getString("packageNamesToTag"));
		out.writeInt(s.getInt("numCancelsOnFeedbackPromptToStopAsking"));
		out.writeInt(s.getInt("firstSharePromptNUAThreshold"));
		out.writeInt(s.getInt("subsequentSharePromptNUAThreshold"));
		out.writeInt(s.getInt("numCancelsOnSharePromptToStopAsking"));
		out.writeUTF(s.getString("shareURL"));
		out.writeBoolean(s.getBoolean("enableNativeAds"));
		out.writeInt(s.getInt("numNativeAdsToShowInGenie"));
		out.writeInt(s.getInt("numNativeAdsToShowInTop50"));
		out.writeInt(s.getInt("numNativeAdsToShowAsVPLs"));
		out.writeInt(s.getInt("maxImpressionsToRegisterPerNativeAdPerBatch"));
		out.writeUTF(s.getString("skuForAllThemesSubscription"));
		out.writeInt(s.getInt("thresholdForLongTimeSinceGoingToSettings"));
		out.writeInt(s.getInt("thresholdForShowingThemeEncouragement"));
		return bytes.toByteArray();
	}

	/** A catalogue entry as the client reads it: scrape status 0 and an icon URL on this server. */
	private JSONObject entry(JSONObject app) throws JSONException {
		JSONObject entry = new JSONObject(app.toString());
		entry.remove("theme");
		entry.remove("noIcon");
		return entry.put("Status", 0).put("IconURL", mBase + "/icons/" + app.getString("PackageName") + ".png");
	}

	private JSONObject find(String packageName) throws JSONException {
		JSONObject app = app(packageName);
		return app == null ? null : entry(app);
	}

	/** The catalogue's own record of a package, or null. */
	private JSONObject app(String packageName) throws JSONException {
		for (int i = 0; i < mCatalogue.length(); i++)
			if (mCatalogue.getJSONObject(i).getString("PackageName").equals(packageName)) return mCatalogue.getJSONObject(i);
		return null;
	}

	/** apps, games (a category whose parent is 0), all, or themes, by install count, most first. */
	private JSONArray top(String which) throws JSONException {
		JSONArray categories = mSettings.getJSONArray("categories");
		List<String> games = new ArrayList<String>();
		for (int i = 0; i < categories.length(); i++)
			if (categories.getJSONObject(i).getInt("parent_id") == 0 || categories.getJSONObject(i).getInt("id") == 0)
				games.add(categories.getJSONObject(i).getString("en"));
		List<JSONObject> chosen = new ArrayList<JSONObject>();
		for (int i = 0; i < mCatalogue.length(); i++) {
			JSONObject app = mCatalogue.getJSONObject(i);
			boolean theme = app.optBoolean("theme"), game = games.contains(app.optString("Category"));
			if (which.equals("all") || (which.equals("themes") && theme) || (which.equals("games") && game)
					|| (which.equals("apps") && !game && !theme))
				chosen.add(app);
		}
		chosen.sort((a, b) -> b.optInt("InstallCount") - a.optInt("InstallCount"));
		JSONArray answer = new JSONArray();
		for (JSONObject app : chosen) answer.put(entry(app));
		return answer;
	}

	/** A plain solid-colour square for each catalogue app that has an icon; 404 for any other. */
	private void icon(HttpExchange exchange) throws IOException {
		try {
			String name = exchange.getRequestURI().getPath().substring("/icons/".length());
			String packageName = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
			JSONObject app = app(packageName);
			if (app == null || app.optBoolean("noIcon")) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((packageName.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
			for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) image.setRGB(x, y, rgb);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			send(exchange, "image/png", png.toByteArray());
		} catch (JSONException e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
		send(exchange, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
