package org.solvavel.drom.ru.auto;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;

import org.jsoup.a_2;
import org.jsoup.d;
import org.jsoup.f;
import org.jsoup.h;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.solvavel.drom.ru.Authenticator;
import org.solvavel.drom.ru.CookieHolder;

public class AccountSession extends Authenticator {
	@Override
	public boolean login(String email, String password, Bundle account) {
		boolean success = false;
		// Login has succeeded only if the returned profile page links to the user's own active or
		// archive listings. Only IOException is mapped to failure; other exceptions propagate.
		a_2 con = h.a("https://www.drom.ru/myreg.php?action=validate_identity").a(10000);
		con.a(d.POST);
		con.a("sign", email);
		con.a("password", password);
		con.a(CookieHolder.cookieManager);
		con.b("Mozilla/5.0 (X11; U; Linux i686; ru; rv:1.9.0.15) Gecko/2009102815 Firefox/3.0.6 (Debian-3.0.6-3)");
		con.b("Accept-Language", "ru").b("Accept-Encoding", "gzip, deflate").b("Host", "www.drom.ru").b("DNT", "1")
				.b("Connection", "Keep-Alive");

		try {
			f response = con.a();
			Log.d("AAAAAAA", response.f());

			Document doc = response.e();
			org.jsoup.c.f elements = doc.select("div.profile-row");
			String target = "http://auto.drom.ru/all/?my";
			String target1 = "http://auto.drom.ru/archive/all/?my";
			Iterator<Element> iter = elements.iterator();

			while (iter.hasNext()) {
				Element e = iter.next();
				org.jsoup.c.f elementsByTag = e.select("a");
				if (elementsByTag.size() > 0) {
					for (Element element : elementsByTag) {
						String href = element.attr("href");
						// The count sits in the node after the link, e.g. "(12)", which is stored
						// as "12". AutoSection.getSections reads it under the same key.
						if (href.equals(target)) {
							String acnt = "active_listings";
							// With no following node, success is still set but no count is stored,
							// so that sidebar entry stays hidden.
							if (element.nextSibling() != null) {
								account.putString(acnt, element.nextSibling().toString().replace("(", "").replace(")", "")
										.trim());
							}
							success = true;
						}
						if (href.equals(target1)) {
							String acnt = "archive_listings";
							if (element.nextSibling() != null) {
								account.putString(acnt, element.nextSibling().toString().replace("(", "").replace(")", "")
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
		a_2 con = h.a("http://www.drom.ru/myreg.php?action=logout").a(10000);
		con.a(d.GET);
		con.a(CookieHolder.cookieManager);
		con.b("Mozilla/5.0 (X11; U; Linux i686; ru; rv:1.9.0.15) Gecko/2009102815 Firefox/3.0.6 (Debian-3.0.6-3)");
		con.b("X-Requested-With", "XMLHttpRequest").b("Accept-Language", "ru").b("Accept-Encoding", "gzip, deflate")
				.b("Host", "www.drom.ru").b("DNT", "1").b("Connection", "Keep-Alive");

		// Logout failures are ignored, so the caller gets no indication whether the session ended.
		try {
			con.a();
		} catch (IOException e) {
		}
	}
}
