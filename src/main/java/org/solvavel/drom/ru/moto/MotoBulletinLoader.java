/*
 * Fetches a bulletin page with jsoup, fills the fragment's card with images, params, Q&A and
 * phones, and reports each part to the fragment. For a card that is already loaded it only
 * triggers both refreshes. Otherwise the page is parsed, details are published, and phones are
 * taken from the page or from a separate contacts request. That request may return a captcha form
 * instead of phones. The card is shared with the fragment and is changed on the background thread.
 */
package org.solvavel.drom.ru.moto;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.solvavel.drom.ru.CookieHolder;
import org.solvavel.drom.ru.util.PhoneParser;

/**
 * Loads one bulletin's details and contacts off the UI thread. The fragment's two static objects
 * double as progress tokens, so onProgressUpdate can tell which part of the screen to refresh.
 */
class MotoBulletinLoader extends AsyncTask<Void, Object, Void> {

	final MotoCardFragment owner;
	
	MotoBulletinLoader(MotoCardFragment fragment) {
		this.owner = fragment;
	}	
	
	@SuppressLint("DefaultLocale")
	private void parseBulletin(Document document) {		
		// Images are appended in page order, using each src attribute exactly as written.
		Elements images = document.select("div.bulletinImages img");		
		for (int i=0, count=images.size(); i<count; i++) {				
			String image = images.get(i).attr("src");
			owner.card.addImage(image);		
		}
		
		Elements fields = document.select("div#fieldsetView div.field, div#fieldsetView div.text");		
		
		for (int i=0, count=fields.size(); i<count; i++) {
			Element field = fields.get(i);
			Elements labels = field.select("div.label");
			Elements values = field.select("div.value");
			// A field with a label gives a plain param from its first label and first value. A
			// field without one but with an h3 gives a summary param whose text comes from the
			// first inplace or middle-text block, or is empty.
			if (labels.size() > 0)
				owner.card.addParam(labels.get(0).text(), values.get(0).text(), false);
			else {
				Elements header = field.select("h3");
				Elements content = field.select("*.inplace , *.bulletinMiddleText");
				if (header.size() > 0) {
					String data = "";
					if (content.size() > 0) data = owner.extractText(content.get(0));					
					owner.card.addParam(header.get(0).text(), data, true);
				}				
			}
		}
		
		// Устанавливаем информацию по городу вручную
		if (null != owner.card.getCity())
			owner.card.addParam("Город", owner.card.getCity(), false);
		
		
		Elements paragraphs = document.select("div.bulletinText p");
		
		// Only the first paragraph of the bulletin text is kept, as a summary param with an empty
		// key.
		if (paragraphs.size() > 0)
			owner.card.addParam("", owner.extractText(paragraphs.get(0)), true);		
		
		// Парсим QA
		Elements qa = document.select("div.dialog div.message");
		
		for (int i=0; i<qa.size(); i++) {
			final Element el = qa.get(i);
			// Messages with class fromMessage are stored as answers ('a') and the rest as
			// questions ('q'). Each is stored as type, nickname and text joined by tabs, with a
			// missing nickname or text left empty.
			final char ch = el.hasClass("fromMessage") ? 'a' : 'q';
			
			final Elements nicknames = el.select("strong");
			final String nickname = nicknames.size() > 0 ? nicknames.get(0).text() : "";
			final Elements texts = el.select("span.text");
			final String text = texts.size() > 0 ? texts.get(0).text() : "";
			owner.card.addQa(ch + "\t" + nickname + "\t" + text);
		}
		
	}

	protected Void fetchDetails(Void... arg0) {
		if (null != owner.card) {
			final String url = owner.card.getTitle();
			// A card with loaded already set, such as one restored by parseJson, needs no request;
			// both tokens are published so the fragment draws what the card holds.
			if (owner.card.isLoaded()) {
				publishProgress(MotoCardFragment.detailsToken);
				publishProgress(MotoCardFragment.contactsToken);
				return null;
			}
			
			// При ошибке сети повторяем запрос, пока задача не отменена
			while (true) {
				// Cancellation is checked only between attempts. An IOException anywhere in an
				// attempt restarts it from the first request after a pause; a page already parsed
				// is not parsed again.
				if (isCancelled()) return null;
				try {			
							
					Connection connection = Jsoup.connect(url)
						.timeout( 30000);
					connection.cookieStore(CookieHolder.cookieStore);
					
		        	connection.userAgent("Mozilla/5.0 (X11; U; Linux i686; ru; rv:1.9.0.15) Gecko/2009102815 Firefox/3.0.6 (Debian-3.0.6-3)");
					
		            Connection.Response response = connection.execute();
					Document doc = response.parse();
					
					// Without this guard, a retry after a failed contacts request would append the
					// images, params and Q&A a second time.
					if (!owner.card.isLoaded()) parseBulletin(doc);
					owner.card.setLoaded(true);
					publishProgress(MotoCardFragment.detailsToken);
					
					// Парсим телефоны
					Elements phonesEl = doc.select("div.contacts span.phone");
					
					// Phones shown on the page itself settle the contacts; no contacts request is
					// made.
					if (phonesEl.size() > 0) {
						String[] phones = PhoneParser.extractPhones(phonesEl.text());	
						owner.card.addPhones(phones);
						owner.card.setPhoneLoaded(2);
						publishProgress(MotoCardFragment.contactsToken);
						return null;
					} 
					
					// Skipped when phones are already known (2). A card at 0, or left at 1 by an
					// earlier captcha, goes on to look for the contacts link.
					if (owner.card.getPhoneLoaded() != 2) {
						// If there is no contacts link, there is nothing to request, so
						// phoneLoaded becomes 2 and the phone list is left as it was.
						Elements contacts = doc.select("a.viewAjaxContacts");
						
						// Контакты подгружаются отдельным ajax-запросом по ссылке из объявления
						if (contacts.size() > 0) {
							// The href is relative, so the host is prepended and ajax=1 is
							// appended to ask for the fragment reply.
							Connection connectionAjaxCont = Jsoup.connect("http://moto.drom.ru" + contacts.first().attr("href") + "?ajax=1")
							.timeout( 30000);
						           			
					        connectionAjaxCont.cookieStore(CookieHolder.cookieStore);
							
							// These headers make the request match the page's own XMLHttpRequest,
							// with the bulletin url as referer.
							connectionAjaxCont.header("X-Requested-With", "XMLHttpRequest")
							.header("Referer", owner.card.getTitle())
							.header("Accept", "application/xml, text/xml, */*; q=0.01")
							.header("Accept-Language", "ru")
							.header("Accept-Encoding", "gzip, deflate")
							.header("Host", "moto.drom.ru")
							.header("DNT", "1")
							.header("Connection", "Keep-Alive");
							
					        connectionAjaxCont.userAgent("Mozilla/5.0 (X11; U; Linux i686; ru; rv:1.9.0.15) Gecko/2009102815 Firefox/3.0.6 (Debian-3.0.6-3)");
	
							// bufferUp keeps the body in memory so it can be both logged and
							// parsed.
							Connection.Response responseAjaxCont = connectionAjaxCont.execute().bufferUp();
							
							Document contactsDoc = responseAjaxCont.parse();
							
							Log.d("MotoBulletinLoader", responseAjaxCont.body());
							
							if (contactsDoc.select("form").size() < 1) {
								// Нам не потребуется разгадывать капчу
								String[] phones = PhoneParser.extractPhones(contactsDoc.select("span.phone").text());	
								owner.card.addPhones(phones);
								owner.card.setPhoneLoaded(2);
							} else {
								// Нам придется разгадывать капчу
								Bundle dt = MotoCaptchaDialog.extractCaptchaBundle(contactsDoc.select("form"));
								
								// The captcha form fields go to the card as a Bundle; phoneLoaded
								// 1 tells the fragment that a captcha has to be solved.
								owner.card.setData(dt);
								owner.card.setPhoneLoaded(1);
							}
						} else							
							owner.card.setPhoneLoaded(2);
						
						// Published in every branch, including the captcha case, so the fragment
						// redraws its contacts area.
						publishProgress(MotoCardFragment.contactsToken);
					}
					
					return null;
				} catch (IOException e) {
					// A pause before the next attempt; cancel(true) interrupts it and ends the task.
					try {
						Thread.sleep(2000);
					} catch (InterruptedException ie) {
						return null;
					}
				}
			}			
		}
		
		// Reached only when the fragment has no card.
		return null;
	}
	
	@Override
	protected Void doInBackground(Void... args) {
		return fetchDetails(args);
	}

	/**
	 * Runs on the UI thread. values[0] is compared by identity with the token objects.
	 */
	@Override
	protected void onProgressUpdate(Object... values) {
		// Two separate identity checks; each token triggers only its own refresh.
		if (values[0] == MotoCardFragment.contactsToken) owner.refreshContacts();
		if (values[0] == MotoCardFragment.detailsToken) owner.refreshDetails();
	}	
}
