package com.evrorex.service.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.evrorex.service.config.transfer.CookieInfo;
import com.evrorex.service.exceptions.ABIOException;
import com.evrorex.service.exceptions.ABSystemException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * HTTP calls of the app: GETs and form or JSON POSTs that return the body as text, and images.
 * Every call sends the cookies of one process-wide cookie store and keeps the cookies the server
 * sets, so a session started by a sign-in carries on in later calls.
 */
public class HttpClientHelper {
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	private static final int MAX_REDIRECTS = 5;
	private static final String ENCODING = "UTF-8";

	private static HttpClientHelper instance = new HttpClientHelper();
	private static CookieStore cookieStore = new BasicCookieStore();
	private static boolean cookiesRestored = false;

	private HttpClientHelper() {
	}

	public static HttpClientHelper getInstance() {
		return instance;
	}

	public static CookieStore getCookieStore() {
		return cookieStore;
	}

	public String getDataAsString(String url) throws ABSystemException {
		return getDataAsString(url, new ArrayList<NameValuePair>());
	}

	/**
	 * GET with the parameters added to the query string.
	 */
	public String getDataAsString(String url, List<NameValuePair> params) throws ABIOException {
		String query = formEncode(params);
		if (query.length() > 0) {
			url = url + (url.contains("?") ? "&" : "?") + query;
		}
		return asString(request("GET", url, null, null));
	}

	/**
	 * POST of the parameters as a form.
	 */
	public String getDataAsStringPost(String url, List<NameValuePair> params) throws ABIOException {
		return asString(request("POST", url, "application/x-www-form-urlencoded; charset=" + ENCODING, formEncode(params)));
	}

	/**
	 * Sign-in to a CAS login form: the login page is fetched first for its session cookie and its
	 * hidden fields (login ticket, execution), which are posted back with the given parameters.
	 */
	public String getDataAsStringPostCAS(String url, List<NameValuePair> params) throws ABIOException {
		List<NameValuePair> all = new ArrayList<NameValuePair>(params);
		String page = asString(request("GET", url, null, null));
		for (Element input : Jsoup.parse(page).select("input[type=hidden][name]")) {
			boolean given = false;
			for (NameValuePair p : params) {
				if (p.getName().equals(input.attr("name"))) {
					given = true;
				}
			}
			if (!given) {
				all.add(new BasicNameValuePair(input.attr("name"), input.attr("value")));
			}
		}
		return getDataAsStringPost(url, all);
	}

	/**
	 * POST of the object as JSON.
	 */
	public String post(String url, Object body) throws ABIOException {
		String json;
		try {
			json = ParserHelper.getObjectMapper().writeValueAsString(body);
		} catch (IOException e) {
			throw new ABIOException("Cannot serialize the request for " + url, e);
		}
		return asString(request("POST", url, "application/json; charset=" + ENCODING, json));
	}

	/**
	 * The image at the URL, or null when it cannot be fetched or decoded.
	 */
	public Bitmap getImage(String url) {
		try {
			byte[] data = request("GET", url, null, null);
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (ABIOException e) {
			Log.e("HttpClientHelper", e.getMessage());
			return null;
		}
	}

	private static String asString(byte[] data) throws ABIOException {
		try {
			return new String(data, ENCODING);
		} catch (IOException e) {
			throw new ABIOException(e.getMessage(), e);
		}
	}

	private static String formEncode(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (NameValuePair p : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(ABUrlEncoder.encode(p.getName())).append('=').append(ABUrlEncoder.encode(p.getValue()));
			}
		}
		return sb.toString();
	}

	/**
	 * Sends the request with the stored cookies, follows redirects (a POST answered with a
	 * redirect continues as a GET) and returns the body of a 2xx answer.
	 */
	private byte[] request(String method, String url, String contentType, String body) throws ABIOException {
		try {
			for (int redirects = 0; ; redirects++) {
				URL target = new URL(url);
				HttpURLConnection connection = (HttpURLConnection) target.openConnection();
				connection.setInstanceFollowRedirects(false);
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
				connection.setRequestMethod(method);
				String cookies = cookieHeader(target);
				if (cookies.length() > 0) {
					connection.setRequestProperty("Cookie", cookies);
				}
				try {
					if (body != null) {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", contentType);
						OutputStream out = connection.getOutputStream();
						out.write(body.getBytes(ENCODING));
						out.close();
					}
					int status = connection.getResponseCode();
					keepCookies(target, connection.getHeaderFields());
					String location = connection.getHeaderField("Location");
					if (status >= 300 && status < 400 && location != null && redirects < MAX_REDIRECTS) {
						url = new URL(target, location).toString();
						if (status != 307 && status != 308) {
							method = "GET";
							body = null;
						}
						continue;
					}
					if (status >= 400) {
						throw new ABIOException("HTTP " + status + " for " + url);
					}
					return readAll(connection.getInputStream());
				} finally {
					connection.disconnect();
				}
			}
		} catch (IOException e) {
			throw new ABIOException("Cannot reach " + url + ": " + e.getMessage(), e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		return out.toByteArray();
	}

	private static String cookieHeader(URL target) {
		restoreCookies();
		cookieStore.clearExpired(new Date());
		StringBuilder sb = new StringBuilder();
		String host = target.getHost().toLowerCase();
		String path = target.getPath().length() > 0 ? target.getPath() : "/";
		for (Cookie cookie : cookieStore.getCookies()) {
			boolean domainMatches = cookie.getDomain() == null || hostInDomain(host, cookie.getDomain());
			boolean pathMatches = cookie.getPath() == null || path.startsWith(cookie.getPath());
			boolean secureMatches = !cookie.isSecure() || "https".equalsIgnoreCase(target.getProtocol());
			if (domainMatches && pathMatches && secureMatches) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(cookie.getName()).append('=').append(cookie.getValue());
			}
		}
		return sb.toString();
	}

	private static void keepCookies(URL target, Map<String, List<String>> headers) {
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			if (header.getKey() == null || !"Set-Cookie".equalsIgnoreCase(header.getKey())) {
				continue;
			}
			for (String value : header.getValue()) {
				try {
					for (HttpCookie parsed : HttpCookie.parse(value)) {
						if (parsed.getDomain() != null && !hostInDomain(target.getHost(), parsed.getDomain())) {
							Log.e("HttpClientHelper", "Cookie for another domain from " + target + ": " + value);
							continue;
						}
						BasicClientCookie cookie = new BasicClientCookie(parsed.getName(), parsed.getValue());
						cookie.setDomain(parsed.getDomain() != null ? parsed.getDomain() : target.getHost());
						cookie.setPath(parsed.getPath() != null ? parsed.getPath() : "/");
						cookie.setSecure(parsed.getSecure());
						if (parsed.getMaxAge() >= 0) {
							cookie.setExpiryDate(new Date(System.currentTimeMillis() + parsed.getMaxAge() * 1000L));
						}
						// BasicCookieStore replaces a cookie of the same name, domain and path
						cookieStore.addCookie(cookie);
					}
				} catch (IllegalArgumentException e) {
					Log.e("HttpClientHelper", "Bad cookie from " + target + ": " + value);
				}
			}
		}
		persistCookies();
	}

	private static boolean hostInDomain(String host, String domain) {
		String h = host.toLowerCase();
		String d = domain.toLowerCase();
		if (d.startsWith(".")) {
			d = d.substring(1);
		}
		return d.length() > 0 && (h.equals(d) || h.endsWith("." + d));
	}

	/**
	 * Fills the store from the cookies CookieHelper kept (once per run).
	 */
	private static void restoreCookies() {
		if (!cookiesRestored) {
			cookiesRestored = true;
			try {
				for (CookieInfo info : CookieHelper.getInstance().getCookies()) {
					BasicClientCookie cookie = new BasicClientCookie(info.getName(), info.getValue());
					cookie.setDomain(info.getDomain());
					cookie.setPath(info.getPath());
					cookie.setSecure(info.isSecure());
					if (info.getExpiry() > 0) {
						cookie.setExpiryDate(new Date(info.getExpiry()));
					}
					cookieStore.addCookie(cookie);
				}
			} catch (Throwable t) {
				Log.e("HttpClientHelper", "Cannot restore cookies", t);
			}
		}
	}

	/**
	 * Hands the store's cookies to CookieHelper, which keeps them where the app keeps cookies.
	 */
	private static void persistCookies() {
		try {
			ArrayList<CookieInfo> infos = new ArrayList<CookieInfo>();
			for (Cookie cookie : cookieStore.getCookies()) {
				CookieInfo info = new CookieInfo();
				info.setName(cookie.getName());
				info.setValue(cookie.getValue());
				info.setDomain(cookie.getDomain());
				info.setPath(cookie.getPath());
				info.setSecure(cookie.isSecure());
				info.setExpiry(cookie.getExpiryDate() == null ? 0 : cookie.getExpiryDate().getTime());
				infos.add(info);
			}
			CookieHelper.getInstance().saveCookies(infos);
		} catch (Throwable t) {
			Log.e("HttpClientHelper", "Cannot keep cookies", t);
		}
	}
}
