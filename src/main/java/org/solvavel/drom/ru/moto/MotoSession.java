/*
 * Signs in to and out of the moto site with jsoup, sharing CookieHolder's cookie store so the
 * session cookies set here go with later page requests. login posts the credentials and judges
 * success by looking for a personal bulletins link in the reply page. logout sends a GET request.
 */
package org.solvavel.drom.ru.moto;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.solvavel.drom.ru.Authenticator;
import org.solvavel.drom.ru.CookieHolder;

public class MotoSession extends Authenticator {

	@Override
	public void logout() {
		Connection connection = Jsoup.connect("https://moto.drom.ru/logout")
				.timeout( 10000);

		connection.method(Connection.Method.GET);

		connection.cookieStore(CookieHolder.cookieStore);

		connection.userAgent("Mozilla/5.0 (X11; U; Linux i686; ru; rv:1.9.0.15) Gecko/2009102815 Firefox/3.0.6 (Debian-3.0.6-3)");

		connection.header("X-Requested-With", "XMLHttpRequest")
		.header("Accept-Language", "ru")
		.header("Accept-Encoding", "gzip, deflate")
		.header("Host", "moto.drom.ru")
		.header("DNT", "1")
		.header("Connection", "Keep-Alive");

		// An IOException is swallowed, so a failed logout is silent and no local state is changed
		// here.
		try {
			connection.execute();
		} catch (IOException ex) { }
	}

	@Override
	public boolean login(String login, String password, Bundle args) {

		Connection connection = Jsoup.connect("https://moto.drom.ru/sign")
		.timeout( 10000);
							
		connection.method(Connection.Method.POST);
		connection.data("sign", login);
		connection.data("password", password);

		connection.cookieStore(CookieHolder.cookieStore);

		connection.userAgent("Mozilla/5.0 (X11; U; Linux i686; ru; rv:1.9.0.15) Gecko/2009102815 Firefox/3.0.6 (Debian-3.0.6-3)");

		connection.header("X-Requested-With", "XMLHttpRequest")
		.header("Accept-Language", "ru")
		.header("Accept-Encoding", "gzip, deflate")
		.header("Host", "moto.drom.ru")
		.header("DNT", "1")
		.header("Connection", "Keep-Alive");

		try {
			// The body is logged at debug level before parsing.
			Connection.Response response = connection.execute();

			Log.d("MotoSession", response.body());

			Document doc = response.parse();

			// The personal bulletins link appears only for a signed-in user, so its absence, or
			// any IOException, makes login return false.
			Elements e = doc.select("a[href=/personal/actual/bulletins]");

			// Если нет ссылок на личный кабинет, значит не авторизовались

			if (e.size() < 1) return false;

		} catch (IOException ex) {
			return false;
		}

		return true;
	}
}
