package org.solvavel.drom.ru;

import android.webkit.CookieManager;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets jsoup connections share the site session kept in the WebKit cookie manager: the cookies
 * stored for a URL are sent with it, and the ones a response sets are stored there.
 */
public class WebkitCookieStore implements CookieStore {
	private final CookieManager manager;

	public WebkitCookieStore(CookieManager manager) {
		this.manager = manager;
	}

	@Override
	public void add(URI uri, HttpCookie cookie) {
		String value = cookie.getName() + "=" + cookie.getValue() + "; path="
				+ (cookie.getPath() == null ? "/" : cookie.getPath());
		if (cookie.getDomain() != null) {
			value += "; domain=" + cookie.getDomain();
		}
		manager.setCookie(uri.toString(), value);
	}

	@Override
	public List<HttpCookie> get(URI uri) {
		List<HttpCookie> result = new ArrayList<HttpCookie>();
		String cookies = manager.getCookie(uri.toString());
		if (cookies != null) {
			for (String pair : cookies.split(";\\s*")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					HttpCookie cookie = new HttpCookie(pair.substring(0, eq), pair.substring(eq + 1));
					cookie.setPath("/");
					cookie.setVersion(0);
					result.add(cookie);
				}
			}
		}
		return result;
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
		manager.removeAllCookie();
		return true;
	}
}
