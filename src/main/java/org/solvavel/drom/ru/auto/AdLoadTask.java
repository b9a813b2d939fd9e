/*
 * Fetches one ad page in the background with jsoup and the shared cookie store, and writes what it
 * parses into the AdItem. doInBackground loads and parses the page, or skips that when the item is
 * already loaded, then gets the phones, and finally checks whether the photo edit form is
 * reachable with the current cookies. Each stage announces itself through publishProgress, so
 * onProgressUpdate can refresh the fragment on the UI thread. The item and the fragment are held
 * through weak references, and parseAdPage, fetchContacts and onProgressUpdate do nothing once a
 * reference has been cleared.
 */
package org.solvavel.drom.ru.auto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;
import org.solvavel.drom.ru.CookieHolder;
import org.solvavel.drom.ru.util.PhoneParser;

/**
 * Loads one ad in the background. params[0] is the AdItem and params[1] is the AutoCardFragment.
 * The progress values cardLoaded, phonesUpdated and ownAd tell onProgressUpdate which part of the card to
 * refresh.
 */
class AdLoadTask extends
        AsyncTask<Object, Object, Void> {
  /**
   * Set in doInBackground before any progress is published, so onProgressUpdate can always
   * dereference it.
   */
  WeakReference<AutoCardFragment> fragmentRef;
  /**
   * Only set when a non-null item was passed. The helpers read the item through it.
   */
  WeakReference<AdItem> advertRef;

  /**
   * Requests the contacts endpoint for the ad, adds the phones it returns and records the outcome
   * in phoneLoaded. phonesUpdated is published whether the request succeeded or not.
   */
  private void fetchContacts() {
    AdItem advert = advertRef.get();

    if (advert != null) {
      String url = advert.getTitle();
      // Expects the title to end in a /number.ext file name, so ".../12345.html" gives "12345".
      String id = url.substring(url.lastIndexOf('/') + 1,
          url.lastIndexOf('.'));
      // The current time, added as the last parameter, makes each request URL distinct.
      String phoneUrl = "http://habarovsk.drom.ru/auto/?bull_id=" + id
          + "&obj=show_contacts&crossdomain_ajax_request=2"
          + "&request=ajax_show_contacts&_=" + System.currentTimeMillis();
      try {
        Connection conn = Jsoup.connect(phoneUrl).timeout(5000);
        conn.cookieStore(CookieHolder.cookieStore);
        conn.userAgent("Mozilla/5.0 (X11; U; Linux i686; ru; rv:1.9.0.15) Gecko/2009102815 Firefox/3.0.6 (Debian-3.0.6-3)");
        // Sends the headers of an in-page ajax request, with the ad page as referer.
        // ignoreContentType lets jsoup return a body that is not HTML.
        conn.header("X-Requested-With", "XMLHttpRequest").header("Referer", advert.getTitle()).
                header("Accept", "application/xml, text/xml, */*; q=0.01").
                header("Accept-Language", "ru").header("Accept-Encoding", "gzip, deflate").
                header("Host", "habarovsk.drom.ru").header("DNT", "1").ignoreContentType(true).
                header("Connection", "Keep-Alive");

        // When no phone list can be extracted, phoneLoaded keeps its previous value, so a later
        // task for an already loaded item requests the contacts again.
        String allPhones = PhoneParser.extractPhonesFromJson(conn.execute().body());
        if (allPhones != null) {
          String[] divPhones = PhoneParser.extractPhones(allPhones);
          advert.addPhones(divPhones);
          advert.setPhoneLoaded(2);
        }
      } catch (IOException e) {
        advert.setPhoneLoaded(1);
      }
      publishProgress(AutoCardFragment.phonesUpdated);
    }
  }

  /**
   * Copies the price, images, labelled fields, question and answer entries and the sold flag from
   * the page into the item. It only adds and sets, so image, param and qa entries pile up unless
   * refresh cleared them first.
   */
  @SuppressLint("DefaultLocale")
  private void parseAdPage(Document doc) {
    AdItem advert = advertRef.get();
    if (advert == null) {
      return;
    }
    Elements price = doc.select(".adv-text div.b-media-cont_theme_dot");
    if (price.size() > 0) {
      advert.setPrice(price.text().trim());
    }

    // Page photos are "tn_" thumbnails. Removing that prefix gives the full-size URL that AdItem
    // stores and later prefixes again. Images without "/tn_" are skipped.
    Elements images = doc.select("div#usual_photos img");
    int ilen = images.size();
    for (int i = 0; i < ilen; i++) {
      String purl = images.get(i).attr("src");
      if (purl.contains("/tn_")) {
        advert.addImage(purl.replace("/tn_", "/"));
      }
    }
    // The single big image is used only when the photo block has no img at all. It is not used
    // when images were found but none matched "/tn_".
    if (ilen == 0) {
      Elements bigImage = doc.select("a.bigImage img");
      if (bigImage.size() > 0) {
        String iurl = bigImage.get(0).attr("src");
        if (iurl.lastIndexOf('/') > 0) {
          advert.addImage(iurl);
        }
      }
    }

    Elements adText = doc.select("td.adv-text span[class=label]");
    int l = adText.size();
    Element element;
    List<String> websites = null;
    String value = null;
    for (int i = 0; i < l; i++) {
      element = adText.get(i);
      // A fresh list is made for each label, so only links that follow the site label reach
      // addWebsites.
      websites = new ArrayList<String>();
      Node next = element.nextSibling();
      value = "";
      // collect the text and links that follow the label up to the next other tag
      while (next != null) {
        if (next instanceof TextNode) {
          TextNode textNode = (TextNode) next;
          value += textNode.text();
        } else if (next instanceof Element) {
          Element adjacent = (Element) next;
          if (adjacent.tagName().toLowerCase().equals("br")) {
            value += "\n";
          } else if (adjacent.tagName().toLowerCase().equals("a")) {
            value += adjacent.text();
            websites.add(adjacent.attr("href"));
          } else {
            break;
          }
        }
        next = next.nextSibling();
      }

      String label = element.text().trim();
      value = value.trim();

      // Text under the description and contact labels is also scanned for phones. Any label not
      // matched here becomes a param.
      if (label.equals("Дополнительно:")) {
        advert.setLongDesc(value);
        advert.addPhones(PhoneParser.extractPhones(value));
      } else if (label.equals("Контакт:")) {
        advert.setContactInfo(value);
        advert.addPhones(PhoneParser.extractPhones(value));
      } else if (label.equals("Тюнинг:")) {
        advert.setTuning(value);
      } else if (label.equals("Сайт:")) {
        advert.addWebsites(websites);
      } else if (label.equals("Телефон:") || label.equals("Телефоны:")) {
        advert.addPhones(PhoneParser.extractPhones(value));
      } else {
        advert.addParam(label, value);
      }
    }

    // Each visible question wrapper gives one entry per question or answer block. For an answer in
    // wrapper "question_42" the entry is "42", 'a', the stamp and the text, joined by tabs.
    Elements qas = doc.select("div.questionWrapper");
    l = qas.size();
    for (int i = 0; i < l; i++) {
      Element e = qas.get(i);
      String id = e.id();
      id = id.replace("question_", "");
      if (!e.hasClass("hidden")) {
        Elements questions = e.select("div.question, div.an");
        for (int j = 0, ql = questions.size(); j < ql; j++) {
          Element q = questions.get(j);
          String stamp = q.select("div.n").text();
          String answer = null;
          // 'q'/'r' mark questions, 'a'/'b' answers; 'r' and 'b' when flagged red
          int type = 'q';
          if (q.hasClass("an")) {
            answer = q.text();
            // The red marker is looked up in the whole wrapper, so every entry of a flagged
            // wrapper gets the red type.
            if (e.select("small.red").size() > 0) {
              type = 'b';
            } else {
              type = 'a';
            }
          } else {
            answer = q.select("p").text();
            if (e.select("small.red").size() > 0) {
              type = 'r';
            } else {
              type = 'q';
            }
          }
          if (stamp == null) {
            stamp = "";
          }
          if (answer == null) {
            answer = "";
          }
          advert.addQa(id + "\t" + (char) type + "\t" + stamp + "\t" + answer);
        }
      }
    }

    // The whole page HTML is searched for the sold phrase, so the flag is also set back to false
    // when the phrase is absent.
    advert.setSold(doc.toString().contains("Автомобиль продан!"));
  }

  /**
   * Loads the photo editing page for getAdNumber(). If it contains form#editPhotosForm, ownAd is
   * published. Failures are only logged, with no retry.
   */
  private void checkEditPhotos(AdItem advert) {
    Connection conn =
        Jsoup.connect("http://auto.drom.ru/?editphotos&bull_id=" + advert.getAdNumber())
            .timeout(30000);
    conn.cookieStore(CookieHolder.cookieStore);
    Document doc;
    try {
      doc = conn.execute().parse();
      if (doc.select("form#editPhotosForm").size() > 0) {
        publishProgress(AutoCardFragment.ownAd);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * A successful fetch returns from inside the loop. The final phone check is therefore reached
   * only by an already loaded item, or after cancellation ends the loop, where it is skipped. For
   * a loaded item, a phoneLoaded of 0 or 1 triggers a new contacts request.
   */
  @Override
  protected Void doInBackground(Object... params) {
    AdItem advert = (AdItem) params[0];
    AutoCardFragment fragment = (AutoCardFragment) params[1];
    fragmentRef = new WeakReference<AutoCardFragment>(fragment);
    if (advert != null) {
      advertRef = new WeakReference<AdItem>(advert);
      String url = advert.getTitle();

      // Retries 2 s after every IOException until the page loads or the task is cancelled.
      if (!advert.isLoaded()) {
        // retry until the page loads or the task is cancelled
        while (!this.isCancelled()) {
          try {
            Connection conn = Jsoup.connect(url).timeout(30000);
            conn.cookieStore(CookieHolder.cookieStore);
            conn.userAgent("Mozilla/5.0 (X11; U; Linux i686; ru; rv:1.9.0.15) Gecko/2009102815 Firefox/3.0.6 (Debian-3.0.6-3)");
            Document doc = conn.execute().parse();
            parseAdPage(doc);
            advert.setLoaded(true);
            publishProgress(AutoCardFragment.cardLoaded);
            Elements phoneLink = doc.select("div#show_contacts");
            // A page without the contacts block needs no separate request, so phone loading is
            // marked done (2) at once.
            if (phoneLink.size() > 0) {
              fetchContacts();
            } else {
              advert.setPhoneLoaded(2);
              publishProgress(AutoCardFragment.phonesUpdated);
            }
            // Runs after both other updates have been published, so ownAd, if sent, comes last.
            checkEditPhotos(advert);
            return null;
          } catch (IOException e) {
            // cancel(true) interrupts the pause and ends the task.
            try {
              Thread.sleep(2000);
            } catch (InterruptedException ie) {
              return null;
            }
          }
        }
      } else {
        publishProgress(AutoCardFragment.cardLoaded);
        publishProgress(AutoCardFragment.phonesUpdated);
        checkEditPhotos(advert);
      }

      if (!isCancelled() && advert.getPhoneLoaded() != 2) {
        fetchContacts();
      }
    }
    return null;
  }

  /**
   * Runs on the UI thread. Modes are compared by reference, so callers must pass the exact marker
   * objects. A collected fragment is skipped.
   */
  @Override
  protected void onProgressUpdate(Object... mode) {
    // The three checks are independent, so a value that matches none of the markers does nothing.
    if (mode[0] == AutoCardFragment.phonesUpdated) {
      AutoCardFragment fragment = fragmentRef.get();
      if (fragment != null) {
        fragment.updatePhones();
      }
    }
    if (mode[0] == AutoCardFragment.cardLoaded) {
      AutoCardFragment fragment = fragmentRef.get();
      if (fragment != null) {
        fragment.updateCard();
      }
    }
    if (mode[0] == AutoCardFragment.ownAd) {
      AutoCardFragment frag = fragmentRef.get();
      if (frag != null) {
        Activity act = frag.getActivity();
        if (act != null) {
          // Posts a QaRefresher built from this task and the fragment. Nothing is posted if the
          // fragment has no activity.
          act.runOnUiThread(new QaRefresher(this, frag));
        }
      }
    }
  }

}
