package com.crittercism.app;

import android.content.Context;
import android.content.res.Configuration;

import crittercism.android.f;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry point: the app calls init() once, and the screens reach the service through a().
 */
public class Crittercism {

	/** The format of a feedback item's date. */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static Crittercism instance = null;

	private final Context context;
	private final String appId;
	private final String baseUrl;

	private Crittercism(Context context, String appId) {
		this.context = context;
		this.appId = appId;
		this.baseUrl = System.getProperty("crittercism.url", "http://localhost:8080");
	}

	public static void init(Context context, String appId) {
		instance = new Crittercism(context, appId);
	}

	/** The initialised instance, or null before init. */
	public static Crittercism a() {
		return instance;
	}

	/**
	 * Sends request's "requestData", with the app id added, to the service path in "requestUrl"
	 * and returns the reply.
	 */
	public JSONObject a(JSONObject request) throws IOException, JSONException {
		JSONObject requestData = request.getJSONObject("requestData");
		requestData.put("app_id", this.appId);
		return new JSONObject(post(request.getString("requestUrl"), requestData));
	}

	/** Reports an exception to the service. */
	public void a(Exception exception) throws IOException, JSONException {
		StringWriter stackTrace = new StringWriter();
		exception.printStackTrace(new PrintWriter(stackTrace));
		JSONObject report = new JSONObject();
		report.put("app_id", this.appId);
		report.put("exception_name", exception.getClass().getName());
		report.put("exception_reason", exception.getMessage());
		report.put("stack_trace", stackTrace.toString());
		post(f.d.e, report);
	}

	/** Converts dp to pixels, or returns -1 when there is no context to measure with. */
	public int a(int dp) {
		if (this.context == null) {
			return -1;
		}
		return Math.round(dp * this.context.getResources().getDisplayMetrics().density);
	}

	/** The app id given to init. */
	public String f() {
		return this.appId;
	}

	/** Parses a feedback item's date, or returns null when it can't be read. */
	public static Date a(String date) {
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(date);
		} catch (ParseException ex) {
			return null;
		}
	}

	/** True when the screen is in landscape. */
	public static boolean i() {
		return instance != null && instance.context != null
				&& instance.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	private String post(String path, JSONObject body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(this.baseUrl + path).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			if (status / 100 != 2) {
				throw new IOException("HTTP " + status + " from " + path);
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			connection.disconnect();
		}
	}
}
