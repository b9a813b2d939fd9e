/*
 * Adapts java.net.CookieStore onto an Android CookieManager. add writes cookie strings into the
 * manager, and get rebuilds HttpCookie objects from the name=value pairs the manager returns. Only
 * add, get and removeAll reach the manager at all. getCookies and getURIs return empty lists, and
 * remove returns false without touching anything.
 */
package org.solvavel.drom.ru;

import android.webkit.CookieManager;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets jsoup connections share the site session kept in the WebKit cookie manager: the cookies
 * stored for a URL's host and the domains above it are sent with it, and the ones a response sets
 * are stored there.
 */
public class WebkitCookieStore implements CookieStore {
	private final CookieManager manager;

	public WebkitCookieStore(CookieManager manager) {
		this.manager = manager;
	}

	/** Stores the cookie for the URL's host and, with a domain, for the domain too. */
	@Override
	public void add(URI uri, HttpCookie cookie) {
		// The path defaults to "/" when the cookie has none, so the stored cookie covers the whole
		// host.
		String value = cookie.getName() + "=" + cookie.getValue() + "; path="
				+ (cookie.getPath() == null ? "/" : cookie.getPath());
		// An expired cookie is written with an expiry in the past, so the manager treats it as
		// deleted rather than keeping the old value.
		if (cookie.hasExpired()) {
			value += "; expires=Thu, 01 Jan 1970 00:00:00 GMT";
		}
		manager.setCookie(uri.toString(), value);
		String domain = cookie.getDomain();
		// A domain equal to the URL's host is skipped, since the first setCookie already stored
		// the cookie there.
		if (domain != null && !domain.equalsIgnoreCase(uri.getHost())) {
			manager.setCookie(uri.getScheme() + "://" + domain.replaceFirst("^\\.", "") + "/", value);
		}
	}

	/** The cookies of the URL's host and of each domain above it, the nearest first. */
	@Override
	public List<HttpCookie> get(URI uri) {
		// Insertion order keeps nearer hosts first, and the containsKey check below keeps only the
		// first value seen for each name.
		Map<String, HttpCookie> result = new LinkedHashMap<String, HttpCookie>();
		// Drops one leading label per step. For host a.b.c the loop reads a.b.c, then b.c, and
		// stops before c because it has no dot.
		for (String host = uri.getHost(); host != null && host.indexOf('.') > 0;
				host = host.substring(host.indexOf('.') + 1)) {
			String cookies = manager.getCookie(uri.getScheme() + "://" + host + "/");
			if (cookies == null) {
				continue;
			}
			// The manager returns "n1=v1; n2=v2". Pairs without '=' are skipped, and so are pairs
			// with an empty name, where eq is 0.
			for (String pair : cookies.split(";\\s*")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && !result.containsKey(pair.substring(0, eq))) {
					// Everything after the first '=' is the value, so a value that itself contains
					// '=' is kept whole.
					HttpCookie cookie = new HttpCookie(pair.substring(0, eq), pair.substring(eq + 1));
					// The manager string carries only names and values, so path and version are
					// fixed here for every rebuilt cookie.
					cookie.setPath("/");
					cookie.setVersion(0);
					result.put(cookie.getName(), cookie);
				}
			}
		}
		return new ArrayList<HttpCookie>(result.values());
	}

	@Override
	public List<HttpCookie> getCookies() {
		return Collections.emptyList();
	}

	@Override
	public List<URI> getURIs() {
		return Collections.emptyList();
	}

	@Override
	public boolean remove(URI uri, HttpCookie cookie) {
		return false;
	}

	@Override
	public boolean removeAll() {
		// Clears every cookie in the manager, not only those added through this store, and always
		// reports success.
		manager.removeAllCookie();
		return true;
	}
}
