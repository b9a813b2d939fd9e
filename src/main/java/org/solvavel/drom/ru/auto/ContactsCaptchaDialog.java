/*
 * Supplies the CaptchaDialog steps for revealing an ad's contacts. It says where to load the
 * captcha image, how to build the request that carries the typed answer, how to tell from the
 * reply whether the answer was accepted, and which elements hold the contacts. Every URL is
 * derived from source.getUrl(), so source must hold an ad URL before these methods run.
 */
package org.solvavel.drom.ru.auto;

import android.net.Uri;
import android.widget.EditText;

import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.solvavel.drom.ru.CaptchaDialog;
import org.solvavel.drom.ru.CookieHolder;
import org.solvavel.drom.ru.R;

/**
 * Requests an ad's contacts, sending the captcha text the user typed into the dialog.
 */
public class ContactsCaptchaDialog extends CaptchaDialog {

    @Override
    protected URL getCaptchaUrl() throws MalformedURLException {
        // Only the protocol and host of the ad URL are kept; the ad's path is dropped.
        URL url = new URL(source.getUrl());
        // the random query part keeps the captcha image from being cached
        return new URL(url.getProtocol() + "://" + url.getHost() + "/captcha?" + Math.random());
    }

    @Override
    protected Connection createConnection() {
        // For an ad URL ending in "/12345.html" the id is "12345". A URL with no '.' after its
        // last '/' makes substring throw.
        String url = source.getUrl();
        // the ad id is the last path segment without its extension
        String bullId = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
        // Reads the answer straight from the dialog's text field, so this must run after
        // dialogView has been inflated.
        String captchaKeyString = ((EditText) dialogView.findViewById(R.id.editText1)).getText().toString();
        // The contacts query always goes to this fixed host, while the captcha image comes from
        // the ad's own host.
        Uri uri = new Uri.Builder().scheme("http").authority("habarovsk.drom.ru").path("/auto")
                .appendQueryParameter("bull_id", bullId)
                .appendQueryParameter("obj", "show_contacts")
                .appendQueryParameter("crossdomain_ajax_request", "2")
                .appendQueryParameter("request", "ajax_show_contacts")
                .appendQueryParameter("is_archive", "0")
                .appendQueryParameter("_", "" + System.currentTimeMillis())
                .appendQueryParameter("captcha", "1")
                .appendQueryParameter("captcha_keystring", captchaKeyString).build();
        // The request times out after 5000 ms.
        Connection connection = Jsoup.connect(uri.toString()).timeout(5000);
        // Uses the app-wide cookie store, so cookies set by earlier requests go out with this one
        // and cookies set by the reply are kept.
        connection.cookieStore(CookieHolder.cookieStore);
        // The same browser user-agent string that ListingFetcher sends.
        connection.userAgent("Mozilla/5.0 (X11; U; Linux i686; ru; rv:1.9.0.15) Gecko/2009102815 Firefox/3.0.6 (Debian-3.0.6-3)");
        // These headers make the request look like the page's own ajax call, with the ad page as
        // Referer.
        connection.header("X-Requested-With", "XMLHttpRequest").header("Referer", source.getUrl())
                .header("Accept", "application/xml, text/xml, , application/json, */*; q=0.01")
                .header("Accept-Language", "ru").header("Accept-Encoding", "gzip, deflate")
                .header("Host", "habarovsk.drom.ru").header("DNT", "1").header("Connection", "Keep-Alive");
        return connection;
    }

    @Override
    protected boolean isAccepted(Document document) {
        // The answer counts as accepted unless the response still contains a need_enter_captcha
        // element.
        return document.select("need_enter_captcha").size() < 1;
    }

    @Override
    protected Elements selectAnswerElements(Document document) {
        // Only the contacts elements are handed back as the answer; when there are none, the
        // selection is empty.
        return document.select("contacts");
    }
}
