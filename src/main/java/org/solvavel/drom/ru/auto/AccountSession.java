/*
 * Signs in to the listings site by posting the e-mail and password as form fields, then reads the
 * returned page to confirm the session and copy the owner's active and archived listing counts
 * into the given account Bundle. Login and logout both send their requests through the shared
 * CookieHolder.cookieStore, so the cookies set during login are the ones logout sends back, along
 * with any other request that uses that store.
 */
package org.solvavel.drom.ru.auto;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;

import org.jsoup.Connection;
import org.jsoup.Connection.Method;
import org.jsoup.Connection.Response;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.solvavel.drom.ru.Authenticator;
import org.solvavel.drom.ru.CookieHolder;

public class AccountSession extends Authenticator {
	@Override
	public boolean login(String email, String password, Bundle account) {
		// Stays false unless a matching profile link is found, so a page that loads but lacks
		// those links, such as after a rejected login, also returns false.
		boolean success = false;
		Connection con = Jsoup.connect("https://www.drom.ru/myreg.php?action=validate_identity").timeout(10000);
		con.method(Method.POST);
		con.data("sign", email);
		con.data("password", password);
		con.cookieStore(CookieHolder.cookieStore);
		con.userAgent("Mozilla/5.0 (X11; U; Linux i686; ru; rv:1.9.0.15) Gecko/2009102815 Firefox/3.0.6 (Debian-3.0.6-3)");
		con.header("Accept-Language", "ru").header("Accept-Encoding", "gzip, deflate").header("Host", "www.drom.ru").header("DNT", "1")
				.header("Connection", "Keep-Alive");

		try {
			Response response = con.execute();
			Log.d("AccountSession", response.body());

			Document doc = response.parse();
			org.jsoup.select.Elements elements = doc.select("div.profile-row");
			String activeUrl = "http://auto.drom.ru/all/?my";
			String archiveUrl = "http://auto.drom.ru/archive/all/?my";
			Iterator<Element> iter = elements.iterator();

			// Each profile row is scanned for anchors, and login counts as successful when any
			// anchor's href exactly equals the active or the archive listings link.
			while (iter.hasNext()) {
				Element e = iter.next();
				org.jsoup.select.Elements elementsByTag = e.select("a");
				if (elementsByTag.size() > 0) {
					for (Element element : elementsByTag) {
						String href = element.attr("href");
						if (href.equals(activeUrl)) {
							String key = "active_listings";
							if (element.nextSibling() != null) {
								// The count comes from the node right after the link, as its
								// string form with the parentheses removed and then trimmed, so "
								// (3) " is stored as "3". No key is written when the link has no
								// following node.
								account.putString(key, element.nextSibling().toString().replace("(", "").replace(")", "")
										.trim());
							}
							success = true;
						}
						if (href.equals(archiveUrl)) {
							String key = "archive_listings";
							if (element.nextSibling() != null) {
								account.putString(key, element.nextSibling().toString().replace("(", "").replace(")", "")
										.trim());
							}
							success = true;
						}
					}
				}
			}
		} catch (IOException e) {
			success = false;
		}
		return success;
	}

	@Override
	public void logout() {
		Connection con = Jsoup.connect("https://www.drom.ru/myreg.php?action=logout").timeout(10000);
		con.method(Method.GET);
		con.cookieStore(CookieHolder.cookieStore);
		con.userAgent("Mozilla/5.0 (X11; U; Linux i686; ru; rv:1.9.0.15) Gecko/2009102815 Firefox/3.0.6 (Debian-3.0.6-3)");
		con.header("X-Requested-With", "XMLHttpRequest").header("Accept-Language", "ru").header("Accept-Encoding", "gzip, deflate")
				.header("Host", "www.drom.ru").header("DNT", "1").header("Connection", "Keep-Alive");

		try {
			// The response and any IOException are both ignored, so logout gives no sign of
			// whether the server ended the session.
			con.execute();
		} catch (IOException e) {
		}
	}
}
