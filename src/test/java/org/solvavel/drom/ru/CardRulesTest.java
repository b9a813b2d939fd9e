/*
 * Checks the parsing rules directly, without the network or an activity. The ad and bulletin
 * loaders are built by reflection, their private page readers run on hand-written HTML, and the
 * filled item is then compared field by field. Phone extraction from free text and from the
 * contacts JSON, and the two captcha dialogs' tests of a server answer, are called as plain
 * methods. Robolectric supplies the Android classes, such as Bundle, that the code touches.
 */
package org.solvavel.drom.ru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.solvavel.drom.ru.auto.AdItem;
import org.solvavel.drom.ru.auto.ContactsCaptchaDialog;
import org.solvavel.drom.ru.moto.MotoBulletin;
import org.solvavel.drom.ru.moto.MotoCaptchaDialog;
import org.solvavel.drom.ru.moto.MotoCardFragment;
import org.solvavel.drom.ru.util.PhoneParser;

/** The rules the cards rest on: reading the ad pages, finding phones, accepting a captcha answer. */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {
	@Test
	public void adPageGivesPriceParamsTextsPhonesSitesAndShownQuestions() throws Exception {
		AdItem ad = new AdItem();
		// The loader writes into whatever its advertRef points at, so the test plants a weak
		// reference to its own ad. The local variable keeps the ad strongly reachable until the
		// asserts run.
		Object task = loader("org.solvavel.drom.ru.auto.AdLoadTask");
		Field ref = task.getClass().getDeclaredField("advertRef");
		ref.setAccessible(true);
		ref.set(task, new WeakReference<AdItem>(ad));
		parse(task, "parseAdPage", "<div class=\"sold\">Автомобиль продан!</div><div id=\"usual_photos\">"
				+ "<img src=\"http://auto.drom.ru/photo/1/tn_1.jpg\"><img src=\"http://auto.drom.ru/i/blank.gif\"></div>"
				+ "<table><tr><td class=\"adv-text\"><div class=\"b-media-cont_theme_dot\">300 000 руб.</div>"
				+ "<span class=\"label\">Двигатель:</span> бензин, 1.3 л<br>"
				+ "<span class=\"label\">Дополнительно:</span> Торг.<br>Звоните 8 914 000-11-22<br>"
				+ "<span class=\"label\">Контакт:</span> Иван<br><span class=\"label\">Тюнинг:</span> Спойлер<br>"
				+ "<span class=\"label\">Сайт:</span> <a href=\"http://shop.example/\">shop</a><br>"
				+ "<span class=\"label\">Телефоны:</span> +7 (423) 111-22-33, 8-902-444-55-66<br>"
				+ "<span class=\"label\">Обмен:</span></td></tr></table>"
				+ question(7, "", "Пётр, 01.02.2024", "Торг?", "<div class=\"an\">Да.</div>")
				+ question(8, " hidden", "Скрыт, 01.02.2024", "Скрытый?", "")
				+ question(9, "", "Оля, 02.02.2024", "Обмен?", "<small class=\"red\">Нет ответа</small>"));
		assertEquals("300 000 руб.", ad.getPrice());
		// The thumbnail's tn_ prefix is dropped to give the full photo, and the blank placeholder
		// image is not counted.
		assertArrayEquals(new String[] {"http://auto.drom.ru/photo/1/1.jpg"}, ad.getImageUrls());
		// Only labels that no dedicated field claims become params, written as label, tab, value;
		// a label with nothing after it keeps an empty value.
		assertEquals(List.of("Двигатель:\tбензин, 1.3 л", "Обмен:\t"), ad.getParams());
		assertEquals("Торг.\nЗвоните 8 914 000-11-22", ad.getLongDesc());
		assertEquals("Иван", ad.getContactInfo());
		assertEquals("Спойлер", ad.getTuning());
		assertEquals(List.of("http://shop.example/"), ad.getWebsites());
		// The number found in the free text comes first, then the listed ones, all in the +7
		// (code) form however they were written.
		assertEquals(List.of("+7 (914) 000-11-22", "+7 (423) 111-22-33", "+7 (902) 444-55-66"), ad.getPhones());
		// Each entry is id, kind, author and text, joined by tabs. An answer follows its question
		// with the same id and an empty author. The hidden question 8 is left out, and question 9,
		// whose only follow-up is the red small note, gets kind r.
		assertEquals(List.of("7\tq\tПётр, 01.02.2024\tТорг?", "7\ta\t\tДа.", "9\tr\tОля, 02.02.2024\tОбмен?"), ad.getQa());
		assertTrue(ad.isSold());
	}

	@Test
	public void bulletinPageGivesPhotosFieldsSummariesCityTextAndMessages() throws Exception {
		MotoBulletin bulletin = new MotoBulletin();
		bulletin.setCity("Москва");
		MotoCardFragment card = new MotoCardFragment();
		// The bulletin is selected on the card first and the card is then the loader's one
		// argument, so parsing fills this bulletin.
		card.onItemSelected(bulletin);
		parse(loader("org.solvavel.drom.ru.moto.MotoBulletinLoader", card), "parseBulletin",
				"<div class=\"bulletinImages\"><img src=\"http://moto.drom.ru/img/1_1_bulletin.jpg\"></div><div id=\"fieldsetView\">"
				+ "<div class=\"field\"><div class=\"label\">Цена:</div><div class=\"value\">100 р.</div></div>"
				+ "<div class=\"text\"><h3>Комплектация</h3><div class=\"inplace\"><br> Кофр<br><a href=\"#\">Слайдеры</a><br>"
				+ "<ul><li>Сигнализация</li></ul></div></div></div>"
				+ "<div class=\"bulletinText\"><p>Первый<br>абзац</p><p>Второй</p></div><div class=\"dialog\">"
				+ "<div class=\"message\"><strong>Алексей</strong>: <span class=\"text\">Торг?</span></div>"
				+ "<div class=\"message fromMessage\"><strong>Байкер</strong>: <span class=\"text\">Нет.</span></div></div>");
		// The _bulletin size suffix in the photo name becomes _hugeBlock.
		assertArrayEquals(new String[] {"http://moto.drom.ru/img/1_1_hugeBlock.jpg"}, bulletin.getHugeImages());
		// Params are title, value and a flag, joined by tabs: 0 for a plain field, 1 for a text
		// block. Inside a block, br tags split lines, links keep their text and list items get a *
		// prefix. The city set on the bulletin comes after the fields and before the description,
		// which has an empty title.
		assertEquals(List.of("Цена:\t100 р.\t0", "Комплектация\tКофр\nСлайдеры\n* Сигнализация\n\t1", "Город\tМосква\t0",
				"\tПервый\nабзац\t1"), bulletin.getParams());
		// A message marked fromMessage is an answer (a); any other message is a question (q).
		assertEquals(List.of("q\tАлексей\tТорг?", "a\tБайкер\tНет."), bulletin.getQa());
	}

	@Test
	public void phonesAreFoundInTextAndInTheContactsAnswer() {
		// A leading 8 and a bare ten-digit number both come out as +7 (code) numbers, while a
		// short run of digits such as 12-34 is not taken for a phone.
		assertArrayEquals(new String[] {"+7 (914) 123-45-67", "+7 (924) 111-22-33", "+7 (423) 222-33-44"},
				PhoneParser.extractPhones("Звоните: 8 (914) 123-45-67, +7 924 111-22-33 или 4232223344; код 12-34"));
		// The phones inside the span tags of the JSON are joined by single spaces.
		assertEquals("+7 (914) 123-45-67 +7 (924) 111-22-33", PhoneParser.extractPhonesFromJson("{\"error\":false,\"phones\":"
				+ "\"<span class=\\\"phone\\\">+7 (914) 123-45-67<\\/span>, <span class=\\\"phone\\\">+7 (924) 111-22-33<\\/span>\"}"));
		// The result is null when the site asks for a captcha instead, when error is true even
		// though phones are present, and when the answer is not JSON.
		assertNull(PhoneParser.extractPhonesFromJson("{\"error\":false,\"need_captcha\":true}"));
		assertNull(PhoneParser.extractPhonesFromJson("{\"error\":true,\"phones\":\"<span>89141234567</span>\"}"));
		assertNull(PhoneParser.extractPhonesFromJson("<html>"));
	}

	@Test
	public void captchaAnswersAreAcceptedOrTurnedAway() {
		CaptchaDialog auto = new ContactsCaptchaDialog();
		// The auto dialog reads XML: a need_enter_captcha element means the answer was wrong, and
		// phone spans mean it was right.
		assertFalse(auto.isAccepted(xml("<need_enter_captcha>1</need_enter_captcha>")));
		Document phones = xml("<contacts><span class=\"phone\">+7 (423) 222-33-44</span></contacts>");
		assertTrue(auto.isAccepted(phones));
		assertEquals("+7 (423) 222-33-44", auto.selectAnswerElements(phones).text());

		CaptchaDialog moto = new MotoCaptchaDialog();
		// The moto dialog needs a source bulletin before onPageLoaded, which keeps the next try's
		// form data in that bulletin.
		moto.source = new MotoBulletin();
		Document wrong = Jsoup.parse("<p class=\"error\">Неверно</p><form action=\"/search\"></form>"
				+ "<form action=\"/ajax_contacts/5003/\"><img src=\"/captcha/?crypt=b2\"><input name=\"captchaCrypt\" value=\"b2\"></form>");
		assertFalse(moto.isAccepted(wrong));
		// The form whose action is the contacts path is used, not the search form before it; its
		// action, picture source and hidden captchaCrypt value go into the Bundle.
		moto.onPageLoaded(wrong);
		Bundle form = (Bundle) moto.source.getData();
		assertEquals("/ajax_contacts/5003/", form.getString("action"));
		assertEquals("/captcha/?crypt=b2", form.getString("imgSrc"));
		assertEquals("b2", form.getString("captchaCrypt"));
		Document right = Jsoup.parse("<div class=\"contacts\"><span class=\"phone\">+7 (903) 111-22-33</span></div>");
		assertTrue(moto.isAccepted(right));
		assertEquals("+7 (903) 111-22-33", moto.selectAnswerElements(right).text());
	}

	private static String question(int id, String hidden, String author, String text, String after) {
		return "<div class=\"questionWrapper" + hidden + "\" id=\"question_" + id + "\"><div class=\"question\"><div class=\"n\">"
				+ author + "</div><p>" + text + "</p></div>" + after + "</div>";
	}

	private static Document xml(String inner) {
		// The XML parser keeps the tags as written, where the HTML parser would wrap them in html
		// and body.
		return Jsoup.parse("<response>" + inner + "</response>", "", Parser.xmlParser());
	}

	/** The card's page loader, built as its card builds it. */
	private static Object loader(String name, Object... owner) throws Exception {
		// Takes the first declared constructor, and getDeclaredConstructors returns them in no set
		// order, so the class needs exactly one. The owner array is passed as the arguments and is
		// empty for the ad loader.
		Constructor<?> make = Class.forName(name).getDeclaredConstructors()[0];
		make.setAccessible(true);
		return make.newInstance(owner);
	}

	/** Runs the loader's page reading on the page, as its background load does once the page is in. */
	private static void parse(Object loader, String method, String html) throws Exception {
		// The reader must take a single Document; exceptions it throws come back wrapped in
		// InvocationTargetException.
		Method read = loader.getClass().getDeclaredMethod(method, Document.class);
		read.setAccessible(true);
		read.invoke(loader, Jsoup.parse(html));
	}
}
