/*
 * Exercises the ad cards end to end under Robolectric. Each test starts the app through AppRunner,
 * opens an ad from the top page's list by its number, and reads the card's texts, buttons and
 * started intents. Network faults are injected through AppRunner.failing and undone after every
 * test. Captchas are answered with the value the site server keeps for the session cookie, and
 * questions are sent and answered through the app's own dialogs.
 */
package org.solvavel.drom.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Ad cards, their phones behind the captcha, the photo gallery, questions and the card's menu. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {
	/**
	 * Set by each test from its own start, and read by the helpers open, assertStarts and
	 * tapQuestion.
	 */
	private MainActivity activity;

	@After
	public void networkBack() {
		AppRunner.networkBack();
	}

	@Test
	public void autoCardShowsTheAdAndItsButtonsDialAndView() throws Exception {
		activity = AppRunner.start().get();
		View card = open("10005");
		List<String> texts = AppRunner.texts(card);
		for (String shown : new String[] {"890 000 руб.", "1/4", "4/4", "Руль: левый", "Гарантия, кредит.",
				"Литые диски R16, тонировка.", "Автосалон", "+7 (495) 123-45-67", "+7 (916) 123-45-67"}) {
			// The expected text is the assertion message, so a failure names what was missing.
			assertTrue(shown, texts.contains(shown));
		}
		// Buttons are found by the start of their text, so the dial button is told apart by its
		// area code.
		assertStarts(Intent.ACTION_DIAL, "tel:+7 (495) 123-45-67", button(card, "+7 (495)"));
		assertStarts(Intent.ACTION_VIEW, "http://www.example.com/", button(card, "Сайт продавца"));
		assertStarts(Intent.ACTION_VIEW, "http://moscow.drom.ru/toyota/corolla/10005.html", button(card, "Посмотреть на сайте"));
		// Back returns to the listing, so open can find the next row on the top page.
		activity.onBackPressed();
		TextView sold = (TextView) open("10004").findViewById(R.id.name);
		// A sold ad's title is drawn struck through.
		assertTrue((sold.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		activity.onBackPressed();
		// A question is drawn as its author line, a colon and its text, with the answer as a text
		// of its own.
		assertTrue(AppRunner.texts(open("10001")).containsAll(List.of("Пётр, 15.03.2024: Торг уместен?", "Да, небольшой.")));
	}

	@Test
	public void motoCardShowsTheBulletinAndItsButtonsDialAndView() throws Exception {
		activity = AppRunner.start().get();
		// The moto listing has to be on top before its bulletins can be opened.
		AppRunner.sidebar(activity, "moto", "Все объявления");
		View card = open("5002");
		assertTrue(AppRunner.texts(card).contains("250 000 р. (210 000 р.)"));
		ImageView lightning = (ImageView) card.findViewById(R.id.lightning);
		// The lightning icon is checked by the resource it was created from.
		assertEquals(R.drawable.lightning_red, shadowOf(lightning.getDrawable()).getCreatedFromResId());
		activity.onBackPressed();
		card = open("5001");
		assertTrue(AppRunner.texts(card).containsAll(List.of("Объём двигателя: 600 куб.см", "Комплектация", "Слайдеры\nКофр",
				"1/3", "Алексей: Торг возможен?", "Байкер: Небольшой, при осмотре.")));
		assertStarts(Intent.ACTION_DIAL, "tel:+7 (914) 666-77-88", button(card, "+7 (914)"));
		assertStarts(Intent.ACTION_VIEW, "http://moto.drom.ru/vladivostok/sale/5001.html", button(card, "Посмотреть на сайте"));
	}

	@Test
	public void aCardOutOfReachIsTriedAgainAfterAPause() throws Exception {
		activity = AppRunner.start().get();
		String[][] cards = {{"auto", "10005", "+7 (495) 123-45-67"}, {"moto", "5001", "+7 (914) 666-77-88"}};
		for (String[] c : cards) {
			AppRunner.sidebar(activity, c[0], "Все объявления");
			// Every request for the card's page fails until networkBack.
			int[] tried = AppRunner.failing("/" + c[1] + ".html", Integer.MAX_VALUE);
			View card = open(c[1]);
			// open returns once no app thread has been running for three turns, so fewer than five
			// tries by then means the retries are spaced out rather than fired back to back.
			assertTrue("tried " + tried[0] + " times", tried[0] < 5);
			AppRunner.networkBack();
			// With the network back, a later try must bring the card's phone within waitFor's
			// limit.
			waitFor(card, c[2]);
		}
	}

	@Test
	public void aFailedContactsRequestAddsNothingTwiceToTheCard() throws Exception {
		activity = AppRunner.start().get();
		AppRunner.sidebar(activity, "moto", "Все объявления");
		// Only the first contacts request fails, so the card has to ask again on its own.
		int[] tried = AppRunner.failing("/ajax_contacts/5002/", 1);
		View card = open("5002");
		waitFor(card, "+7 (421) 777-88-99");
		// Two requests in all: the failed one and the one that got through.
		assertEquals(2, tried[0]);
		// The ad's fields are added once, even though its contacts were asked for twice.
		assertEquals(1, Collections.frequency(AppRunner.texts(card), "Год выпуска: 2003"));
		assertTrue(AppRunner.texts(card).contains("2/2"));
	}

	@Test
	public void phonesShowAfterTheCaptchaIsAnswered() throws Exception {
		activity = AppRunner.start().get();
		View card = open("10002");
		solveCaptcha(card, "http://vladivostok.drom.ru/");
		assertTrue(AppRunner.texts(card).containsAll(List.of("+7 (423) 222-33-44", "+7 (902) 555-66-77")));
		AppRunner.sidebar(activity, "moto", "Все объявления");
		card = open("5003");
		solveCaptcha(card, "http://moto.drom.ru/");
		assertTrue(AppRunner.texts(card).contains("+7 (903) 111-22-33"));
	}

	@Test
	public void aTappedPhotoOpensTheGalleryAtIt() throws Exception {
		activity = AppRunner.start().get();
		open("10001");
		Fragment card = AppRunner.top(activity);
		// Taps the card's view with id 1, which opens the gallery at the second of three photos.
		AppRunner.tap(activity, 1);
		assertTrue(AppRunner.top(activity) instanceof PhotoViewerFragment);
		assertTrue(AppRunner.texts(activity).contains("2/3"));
		ViewGroup gallery = (ViewGroup) AppRunner.top(activity).getView().findViewById(R.id.container);
		((ViewPager) gallery.getChildAt(0)).setCurrentItem(2);
		AppRunner.settle();
		assertTrue(AppRunner.texts(activity).contains("3/3"));
		activity.onBackPressed();
		AppRunner.settle();
		// Back restores the very same card fragment, not a new one.
		assertSame(card, AppRunner.top(activity));
		AppRunner.sidebar(activity, "moto", "Все объявления");
		open("5001");
		AppRunner.tap(activity, 2);
		assertTrue(AppRunner.texts(activity).containsAll(List.of("Honda CBR 600RR", "3/3")));
	}

	@Test
	public void questionsAreAskedOnAutoAndOnMotoWhenLoggedIn() throws Exception {
		activity = AppRunner.start().get();
		// nanoTime makes the text unique, so it cannot match a question another test left on the
		// site server.
		String question = "Вопрос " + System.nanoTime();
		open("10006").findViewById(R.id.ask_button).performClick();
		send(question);
		// The list's string form is searched because the question is only part of a longer line.
		assertTrue(AppRunner.texts(activity).toString().contains(": " + question));
		AppRunner.sidebar(activity, "moto", "Все объявления");
		// While not logged in on moto, the ask button is not shown.
		assertFalse(open("5008").findViewById(R.id.ask_button).isShown());
		activity.onBackPressed();
		// Logs in through LoginManager directly; settle lets the login finish before the card is
		// opened.
		LoginManager.getInstance().requestLogin("moto", "biker", "moto123");
		AppRunner.settle();
		open("5008").findViewById(R.id.ask_button).performClick();
		send(question);
		// On moto the question shows under the account's display name.
		assertTrue(AppRunner.texts(activity).contains("Байкер: " + question));
		// The site turns the question away once the session is gone: the user is told.
		LoginManager.getInstance().logout("moto");
		AppRunner.settle();
		AppRunner.tap(activity, R.id.ask_button);
		// A changed text, so it cannot be taken for the question already on the card.
		send(question + "?");
		assertEquals("Ошибка сети: не удалось отправить запрос", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void goingBackWhileAQuestionIsSentKeepsTheApp() throws Exception {
		activity = AppRunner.start().get();
		open("10006").findViewById(R.id.ask_button).performClick();
		AppRunner.settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.question_text)).setText("Вопрос " + System.nanoTime());
		// The thread set from before sending lets the sending thread be picked out as a new one.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle rather than settle: it runs the click's immediate work without waiting for the
		// send.
		shadowOf(Looper.getMainLooper()).idle();
		// The question is sent on its own thread; the site answers, and the user goes back before the
		// UI thread hears of it.
		for (Thread sending : Thread.getAllStackTraces().keySet()) {
			// Threads created without a name are called Thread- and a number; each new one gets up
			// to ten seconds to end.
			if (!before.contains(sending) && sending.getName().startsWith("Thread-")) {
				sending.join(10000);
			}
		}
		activity.onBackPressed();
		AppRunner.settle();
		// Seven ads still listed shows the activity came through the late answer and is back on
		// the listing.
		assertEquals(7, AppRunner.listed(activity).size());
	}

	@Test
	public void theOwnerAnswersAndDeletesAQuestion() throws Exception {
		activity = AppRunner.start().get();
		String question = "Вопрос " + System.nanoTime();
		LoginManager.getInstance().requestLogin("auto", "demo", "demo123");
		AppRunner.settle();
		open("10003").findViewById(R.id.ask_button).performClick();
		send(question);
		// Choice 0 is the answer item, so the next dialog's text is sent as the owner's answer.
		tapQuestion(question, 0);
		send("Ответ " + question);
		assertTrue(AppRunner.texts(activity).contains("Ответ " + question));
		// Choice 1 deletes the question, so no text on screen contains it any more.
		tapQuestion(question, 1);
		assertFalse(AppRunner.texts(activity).toString().contains(question));
	}

	@Test
	public void theCardMenuRefreshesCopiesAndShares() throws Exception {
		activity = AppRunner.start().get();
		open("10001");
		Fragment card = AppRunner.top(activity);
		// menu does not settle, so the clipboard and the intents are read as the handler left
		// them.
		AppRunner.menu(activity, R.id.menu_item_copy_url);
		String url = "http://vladivostok.drom.ru/toyota/corolla/10001.html";
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		AppRunner.menu(activity, R.id.menu_item_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Toyota Corolla 2008 г\n" + url, send.getStringExtra(Intent.EXTRA_TEXT));
		AppRunner.menu(activity, R.id.menu_item_refresh);
		// Refresh puts a new card fragment on top at once; its price appears only after settle
		// lets the load finish.
		assertNotEquals(card, AppRunner.top(activity));
		assertFalse(AppRunner.texts(activity).contains("450 000 руб."));
		AppRunner.settle();
		assertTrue(AppRunner.texts(activity).contains("450 000 руб."));
	}

	/** Taps the listing's row of the ad with this number and returns its card. */
	private View open(String id) throws Exception {
		// Settles first so the list reflects any load still running. Every item is cast to
		// StoredItem, so a list with other entries would throw.
		AppRunner.settle();
		ListView list = AppRunner.list(activity);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			StoredItem item = (StoredItem) list.getAdapter().getItem(i);
			if (item.getUrl() != null && item.getUrl().endsWith("/" + id + ".html")) {
				// No row view is passed, and the position doubles as the id.
				list.performItemClick(null, i, i);
				AppRunner.settle();
				return AppRunner.top(activity).getView();
			}
		}
		throw new AssertionError("no row " + id);
	}

	private static Button button(View view, String text) {
		// Depth-first; the first Button whose text starts with the prefix wins, and null comes
		// back when none does.
		if (view instanceof Button && ((Button) view).getText().toString().startsWith(text)) {
			return (Button) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button found = button(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void assertStarts(String action, String uri, Button button) {
		button.performClick();
		// getNextStartedActivity takes the intent off the queue; if the click started nothing, it
		// is null and the test fails on it.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		assertEquals(uri, intent.getData().toString());
	}

	/** A wrong answer keeps the dialog with a new picture; the one the site drew closes it. */
	private void solveCaptcha(View card, String host) throws Exception {
		button(card, "Показать телефон").performClick();
		AppRunner.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The first picture is kept to check that a wrong answer brings a new one.
		Drawable first = ((ImageView) dialog.findViewById(R.id.captcha)).getDrawable();
		assertNotNull(first);
		EditText answer = (EditText) dialog.findViewById(R.id.editText1);
		answer.setText("x");
		AppRunner.ok(dialog);
		assertTrue(dialog.isShowing());
		assertNotSame(first, ((ImageView) dialog.findViewById(R.id.captcha)).getDrawable());
		// Cuts the cookie string down to the sid value: a=1; sid=abc; b=2 gives abc. When there is
		// no sid in it, replaceAll leaves the whole string.
		String sid = CookieHolder.cookieManager.getCookie(host).replaceAll(".*sid=([^;]*).*", "$1");
		// The site server gives the answer it drew for that session.
		answer.setText(site.SiteServer.captchaOf(sid));
		AppRunner.ok(dialog);
		assertFalse(dialog.isShowing());
		// Once the captcha is solved, the show-phone button is gone from the card.
		assertNull(button(card, "Показать телефон"));
	}

	/** Lets the app work until the view shows the text (10 s at most). */
	private static void waitFor(View view, String text) throws Exception {
		// Up to 20 rounds of a 500 ms sleep plus a settle, so at least ten seconds before giving
		// up; the failure message lists every text shown.
		for (int i = 0; i < 20 && !AppRunner.texts(view).contains(text); i++) {
			Thread.sleep(500);
			AppRunner.settle();
		}
		assertTrue(AppRunner.texts(view).toString(), AppRunner.texts(view).contains(text));
	}

	/** Fills the question or answer dialog that is open and sends it. */
	private static void send(String text) throws Exception {
		// Settles first so the dialog opened by the last tap exists; the question and answer
		// dialogs both use the question_text field.
		AppRunner.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.question_text)).setText(text);
		AppRunner.ok((AlertDialog) dialog);
	}

	/** Taps the question on the owner's card and picks Ответить (0) or Удалить (1). */
	private void tapQuestion(String question, int choice) throws Exception {
		// The question's row is found by its text ending in colon, space and the question. The
		// click must be handled, and the menu's first item must be the answer choice before the
		// pick is made.
		ViewGroup qa = (ViewGroup) AppRunner.top(activity).getView().findViewById(R.id.qa);
		for (int i = 0; i < qa.getChildCount(); i++) {
			TextView text = (TextView) qa.getChildAt(i).findViewById(R.id.text);
			if (text.getText().toString().endsWith(": " + question)) {
				assertTrue(text.performClick());
				AppRunner.settle();
				AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
				assertEquals("Ответить", shadowOf(menu).getItems()[0].toString());
				AppRunner.choose(choice);
				return;
			}
		}
		throw new AssertionError("no question " + question);
	}
}
