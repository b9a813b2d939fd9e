/*
 * Shows one bulletin. onCreateView builds the header with most sections hidden, onViewCreated
 * starts MotoBulletinLoader, and fillCard later reveals parameters, photos and questions from the
 * loaded card. The card survives recreation through setRetainInstance and through serialization
 * into the saved state. ContactsFiller rebuilds the contacts on the UI thread. Buttons, photos and
 * the star all send clicks to onClick, which dispatches on view type, id and tag. QuestionSender
 * posts questions in the background, phones revealed through a captcha come back through onAnswer,
 * and favourite changes arrive through onChanged.
 */
package org.solvavel.drom.ru.moto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.solvavel.drom.ru.AskDialogFragment;
import org.solvavel.drom.ru.BundleHandler;
import org.solvavel.drom.ru.CaptchaAnswerListener;
import org.solvavel.drom.ru.CaptchaDialog;
import org.solvavel.drom.ru.CookieHolder;
import org.solvavel.drom.ru.CardFragment;
import org.solvavel.drom.ru.LoginManager;
import org.solvavel.drom.ru.LoginState;
import org.solvavel.drom.ru.MainActivity;
import org.solvavel.drom.ru.ProviderRegistry;
import org.solvavel.drom.ru.R;
import org.solvavel.drom.ru.OnGalleryListener;
import org.solvavel.drom.ru.StoreListener;
import org.solvavel.drom.ru.StoredItem;
import org.solvavel.drom.ru.util.PhoneParser;
import org.solvavel.drom.ru.util.TrafficPrefs;

import com.cache.image.ImageLoader;

public class MotoCardFragment extends CardFragment implements
		View.OnClickListener, BundleHandler, CaptchaAnswerListener, StoreListener {
	static final Object detailsToken = new Object();
	static final Object contactsToken = new Object();
	/**
	 * Shared with ContactsFiller and the other runnables. onItemSelected replaces it, and onCreate
	 * rebuilds it from saved state when it is null.
	 */
	MotoBulletin card = null;
	/**
	 * Started in onViewCreated and cancelled in onDestroy.
	 */
	private MotoBulletinLoader loadTask = null;
	/**
	 * fillCard creates it lazily for the first card with photos. onDetach releases it and sets it
	 * to null, so a later fill makes a new one.
	 */
	private ImageLoader imageLoader = null;
	/**
	 * Looked up in onAttach; onCreateView, onViewCreated, onClick and onDetach depend on it being
	 * set.
	 */
	private MotoFavoritesStore favorites = null;
	/**
	 * Written by onPause and read by onResume and ScrollRestorer. It stays null until the first
	 * pause, and while it is null onResume skips restoring.
	 */
	Bundle scrollState = null;

	/**
	 * Flattens a node's direct children to plain text. Text nodes are kept as they are, br becomes
	 * a newline, a gives its text, p gives its text plus a newline, and each li of a ul becomes a
	 * "* item" line; other elements are dropped. Leading newlines, spaces and tabs are then
	 * stripped, so "<br> Hi<a>x</a>" yields "Hix", and a node without children yields "".
	 */
	@SuppressLint("DefaultLocale")
	String extractText(Element node) {
		if (node.childNodeSize() < 1) {
			return "";
		}
		String value = "";
		Node next = node.childNode(0);
		do {
			if (next instanceof TextNode) {
				value += ((TextNode) next).text();
			} else if (next instanceof Element) {
				if (((Element) next).tagName().toLowerCase().equals("br")) {
					value += "\n";
				} else if (((Element) next).tagName().toLowerCase()
						.equals("a")) {
					value += ((Element) next).text();
				} else if (((Element) next).tagName().toLowerCase().equals("p")) {
					value += ((Element) next).text() + "\n";
				} else if (((Element) next).tagName().toLowerCase()
						.equals("ul")) {
					org.jsoup.select.Elements items = ((Element) next).select("li");
					for (int i = 0; i < items.size(); i++) {
						value += "* " + items.get(i).text() + "\n";
					}
				}
			}
			next = next.nextSibling();
		} while (next != null);
		// Only leading whitespace is stripped; trailing newlines from p or li stay.
		while (value.startsWith("\n") || value.startsWith(" ")
				|| value.startsWith("\t")) {
			value = value.substring(1);
		}
		return value;
	}

	/**
	 * Goes through runOnUiThread so it works from any thread; when called off the UI thread, the
	 * filler runs later.
	 */
	private void updateContacts(View view) {
		if (isDetached()) {
			return;
		}
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new ContactsFiller(this, view));
		}
	}

	/**
	 * Reveals and fills the loaded card's sections. A missing activity or view, or a detached
	 * fragment, leaves the screen as it is. Called from onCreateView for an already loaded card
	 * and through refreshDetails.
	 */
	private void fillCard(View view) {
		if ((getActivity() == null) || (view == null) || isDetached()) {
			return;
		}
		view.findViewById(R.id.additional_info_container).setVisibility(
				View.VISIBLE);
		view.findViewById(R.id.loading).setVisibility(View.GONE);
		view.findViewById(R.id.ask_button).setVisibility(
				(LoginManager.getState("moto") == LoginState.LOGGED_IN) ? View.VISIBLE
						: View.GONE);
		LinearLayout layout = (LinearLayout) view
				.findViewById(R.id.params_list);
		// Clearing means a repeated fill replaces the rows instead of duplicating them; the photo
		// and question lists are cleared the same way.
		layout.removeAllViews();
		List params = card.getParams();
		if (params != null) {
			int n = params.size();
			for (int i = 0; i < n; ++i) {
				// Each entry reads label, tab, value, tab, flag, and entries with fewer than three
				// fields are skipped. This first pass takes flag "0" rows and shows them inline
				// with a bold label: "Year\t2005\t0" becomes "Year 2005" with "Year" in bold.
				String[] x = ((String) params.get(i)).split("\t");
				if ((x.length) > 2 && ((x[2]).equals("0"))) {
					LayoutInflater inflater = getLayoutInflater(null);
					View v = inflater.inflate(R.layout.param_pair, layout,
							false);
					TextView value = (TextView) v
							.findViewById(R.id.param_value);
					SpannableStringBuilder sb = new SpannableStringBuilder(x[0]
							+ " " + x[1]);
					StyleSpan span1 = new StyleSpan(Typeface.BOLD);
					sb.setSpan(span1, 0, x[0].length(),
							Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					value.setText(sb);
					layout.addView(v);
				}
			}
			// The second pass takes flag "1" rows as separate label and value views. As a result,
			// all inline rows come before all large ones, whatever their order in the list.
			for (int i = 0; i < n; ++i) {
				String[] x = ((String) params.get(i)).split("\t");
				if ((x.length) > 2 && ((x[2]).equals("1"))) {
					LayoutInflater inflater = getLayoutInflater(null);
					View v = inflater.inflate(R.layout.param_pair_big, layout,
							false);
					TextView label = (TextView) v.findViewById(R.id.label);
					TextView value = (TextView) v.findViewById(R.id.value);
					label.setText(x[0]);
					value.setText(x[1]);
					layout.addView(v);
				}
			}
		}
		String[] images = card.getHugeImages();
		if (images != null) {
			if (imageLoader == null) {
				imageLoader = new ImageLoader(3, ImageView.ScaleType.FIT_CENTER,
						ImageView.ScaleType.CENTER_INSIDE);
			}
			view.findViewById(R.id.scroller).setVisibility(View.VISIBLE);
			LinearLayout imLayout = (LinearLayout) view
					.findViewById(R.id.image_layout);
			imLayout.removeAllViews();
			for (int i = 0; i < images.length; ++i) {
				LayoutInflater inflater = getLayoutInflater(null);
				View v = inflater.inflate(R.layout.auto_photo, imLayout, false);
				TextView counter = (TextView) v
						.findViewById(R.id.photo_number);
				// The counter reads position over total, for example "3/7" for the third of seven
				// photos.
				counter.setText("" + (i + 1) + "/" + images.length);
				ImageView image = (ImageView) v.findViewById(R.id.image);
				imLayout.addView(v);
				// The index is stored as the view id, and onClick passes it on to
				// onGalleryRequested.
				image.setId(i);
				image.setOnClickListener(this);
				imageLoader.displayImage(images[i], image);
			}
		}
		List qa = card.getQa();
		if (qa != null) {
			view.findViewById(R.id.header_qa).setVisibility(View.VISIBLE);
			view.findViewById(R.id.qa).setVisibility(View.VISIBLE);
			LinearLayout qaLayout = (LinearLayout) view.findViewById(R.id.qa);
			qaLayout.removeAllViews();
			for (int i = 0; i < qa.size(); ++i) {
				View v;
				TextView text;
				String chunk = (String) qa.get(i);
				// An entry starting with "q" becomes a question; any other becomes an answer.
				if (chunk.startsWith("q")) {
					LayoutInflater inflater = getLayoutInflater(null);
					v = inflater.inflate(R.layout.question, qaLayout, false);
					text = (TextView) v.findViewById(R.id.text);
				} else {
					LayoutInflater inflater = getLayoutInflater(null);
					v = inflater.inflate(R.layout.answer, qaLayout, false);
					text = (TextView) v.findViewById(R.id.text);
				}
				// The first two characters are the kind marker and are dropped. The rest is
				// expected to hold author, tab, text, and is shown as "author: text" with "author:
				// " in bold. For example, "q user\tPrice?" gives "user: Price?".
				String msg = chunk.substring(2);
				int pos = msg.indexOf('\t');
				String prefix = msg.substring(0, pos) + ": ";
				SpannableStringBuilder sb = new SpannableStringBuilder(prefix
						+ msg.substring(pos + 1));
				StyleSpan span1 = new StyleSpan(Typeface.BOLD);
				sb.setSpan(span1, 0, prefix.length(),
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				text.setText(sb);
				qaLayout.addView(v);
			}
		}
	}

	/**
	 * The answer, visibility, name, email and phone options are turned off. The submitted bundle
	 * comes back through handle because this fragment is the dialog's listener.
	 */
	private void showAskDialog() {
		AskDialogFragment dialog = new AskDialogFragment();
		dialog.setListener(this);
		Bundle query = new Bundle();
		query.putBoolean("is_answer", false);
		query.putBoolean("show_visibility", false);
		query.putBoolean("show_name", false);
		query.putBoolean("show_email", false);
		query.putBoolean("show_phone", false);
		dialog.setArguments(query);
		dialog.show(getSherlockActivity().getSupportFragmentManager(),
				"AskDialogFragment");
	}

	/**
	 * Entry point for ContactsRefresher; it uses whatever view the fragment holds when it runs.
	 */
	final void refreshContacts() {
		updateContacts(getView());
	}

	final void refreshDetails() {
		fillCard(getView());
	}

	@Override
	public String getTitle() {
		if (card == null) {
			return "";
		}
		String name = card.getName();
		return (name == null) ? "" : name;
	}

	/**
	 * Sends the dialog's "text" entry to the bulletin's ask endpoint with the shared cookie store
	 * and browser-like headers. The connection is only built here; QuestionSender runs it on a new
	 * thread with a 2000 ms timeout.
	 */
	@Override
	public void handle(Bundle bundle) {
		org.jsoup.Connection conn = org.jsoup.Jsoup
				.connect("http://moto.drom.ru/bulletin/" + card.getBulletinId() + "/ask")
				.timeout(2000);
		conn.method(org.jsoup.Connection.Method.POST);
		conn.data("questionText", bundle.getString("text"));
		conn.data("submit", "Задать вопрос");
		conn.cookieStore(CookieHolder.cookieStore);
		conn.userAgent("Mozilla/5.0 (X11; U; Linux i686; ru; rv:1.9.0.15) Gecko/2009102815 Firefox/3.0.6 (Debian-3.0.6-3)");
		conn.header("X-Requested-With", "XMLHttpRequest").header("Referer",
				card.getUrl());
		conn.header("Accept", "application/xml, text/xml, */*; q=0.01")
				.header("Accept-Language", "ru").header("Accept-Encoding", "gzip, deflate")
				.header("Host", "moto.drom.ru").header("DNT", "1")
				.header("Connection", "Keep-Alive");
		new Thread(new QuestionSender(this, conn)).start();
	}

	/**
	 * Takes phone numbers from the body passed back by the captcha dialog and adds them to the
	 * card. It then sets phone-loaded to 2, which drops the reveal button on the next contacts
	 * fill, and posts the refresh to the UI thread.
	 */
	@Override
	public void onAnswer(String body) {
		if (isDetached()) {
			return;
		}
		String[] phones = PhoneParser.extractPhones(body);
		card.addPhones(phones);
		card.setPhoneLoaded(2);
		getActivity().runOnUiThread(new ContactsRefresher(this));
	}

	@Override
	public void onItemSelected(StoredItem item) {
		card = (MotoBulletin) item;
	}

	@Override
	public void onChanged(StoredItem item, boolean starred) {
		if (item == null) {
			return;
		}
		if (item != card) {
			return;
		}
		if (getView() == null) {
			return;
		}
		if (isDetached()) {
			return;
		}
		ImageView v = ((ImageView) getView().findViewById(R.id.star));
		v.setImageResource(starred ? android.R.drawable.star_big_off
				: android.R.drawable.star_big_on);
	}

	@Override
	public String getSubtitle() {
		return "auto";
	}

	@Override
	public boolean isFullScreen() {
		return false;
	}

	@Override
	public List getAdKeywords() {
		return null;
	}

	@Override
	public StoredItem getSelectedItem() {
		return card;
	}

	@Override
	public String getUrl() {
		return (card != null) ? card.getUrl() : null;
	}

	/**
	 * favorites is set here, before onCreateView and onViewCreated use it. The "moto" provider's
	 * favourites must be a MotoFavoritesStore.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		favorites = (MotoFavoritesStore) ProviderRegistry.getInstance()
				.getProvider("moto").getFavourites();
	}

	/**
	 * The ask button is recognised by its id; other buttons go by tag prefix. "tel:" dials,
	 * "captcha" opens the captcha dialog, and any other tag, such as the card URL from
	 * ContactsFiller, is opened for viewing.
	 */
	@Override
	public void onClick(View v) {
		if (v instanceof Button) {
			Button b = (Button) v;
			if (b.getId() == R.id.ask_button) {
				showAskDialog();
				return;
			}
			String url = (String) b.getTag();
			if (url.startsWith("tel:")) {
				Intent intent = new Intent("android.intent.action.DIAL");
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} else if (url.startsWith("captcha")) {
				CaptchaDialog dialog = new MotoCaptchaDialog();
				dialog.setListener(this);
				dialog.show(getSherlockActivity(), card);
			} else {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
		} else if (v instanceof ImageView) {
			// An ImageView tagged "star" toggles the favourite; any other, such as a photo, opens
			// the gallery.
			if (v.getTag() == null || !(v.getTag().equals("star"))) {
				OnGalleryListener activity = null;
				if (getActivity() instanceof OnGalleryListener) {
					activity = (OnGalleryListener) getActivity();
				}
				if (activity != null) {
					// When traffic is allowed, the gallery gets getImages; otherwise it gets the
					// huge images shown in the strip.
					String[] images = TrafficPrefs.isTrafficAllowed() ? card
							.getImages() : card.getHugeImages();
					activity.onGalleryRequested(v.getId(), images, getTitle());
				}
			} else {
				try {
					favorites.toggle(card);
				} catch (Exception e) {
					MainActivity.instance.showUpgradeDialog(getActivity(),
							false);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps card across configuration changes, so the saved JSON is
		// parsed only while card is still null. A parse error leaves an empty bulletin.
		setRetainInstance(true);
		if (card == null) {
			card = new MotoBulletin();
			try {
				card.parseJson(savedInstanceState.getString("card"));
			} catch (JSONException e) {
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.moto_card, container, false);
		TextView name = (TextView) view.findViewById(R.id.name);
		String bulletinName = card.getName();
		name.setText((bulletinName == null) ? "" : bulletinName);
		// Auction type 1 shows a red lightning, 2 a blue one, and any other value a blank pixel.
		switch (card.getAuctionType()) {
		case 1:
			((ImageView) view.findViewById(R.id.lightning))
					.setImageResource(R.drawable.lightning_red);
			break;
		case 2:
			((ImageView) view.findViewById(R.id.lightning))
					.setImageResource(R.drawable.lightning_blue);
			break;
		default:
			((ImageView) view.findViewById(R.id.lightning))
					.setImageResource(R.drawable.pixel);
			break;
		}
		String price = card.getPrice();
		// With both prices present the text is "price (current)", for example "100 (120)". With no
		// price it is only "(120)", and with no current price it is the plain price.
		if (card.getCurrentPrice() != null) {
			price = ((price == null) ? "" : (price + " "))
					+ "("
					+ card.getCurrentPrice() + ")";
		}
		((TextView) view.findViewById(R.id.price)).setText(price);
		TextView headerParams = (TextView) view
				.findViewById(R.id.header_params);
		headerParams.setPaintFlags(headerParams.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		TextView headerQa = (TextView) view.findViewById(R.id.header_qa);
		headerQa.setPaintFlags(headerQa.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		// These sections start hidden; fillCard reveals them once the card is loaded, and
		// ContactsFiller shows the contacts header.
		headerQa.setVisibility(View.GONE);
		view.findViewById(R.id.qa).setVisibility(View.GONE);
		TextView headerContacts = (TextView) view
				.findViewById(R.id.header_contacts);
		headerContacts.setPaintFlags(headerContacts.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		headerContacts.setVisibility(View.GONE);
		view.findViewById(R.id.contacts).setVisibility(View.GONE);
		view.findViewById(R.id.additional_info_container).setVisibility(
				View.GONE);
		view.findViewById(R.id.scroller).setVisibility(View.GONE);
		ImageView star = (ImageView) view.findViewById(R.id.star);
		star.setOnClickListener(this);
		star.setImageResource(favorites.contains(card) ? android.R.drawable.star_big_on
				: android.R.drawable.star_big_off);
		view.findViewById(R.id.ask_button).setOnClickListener(this);
		// A retained card that is already loaded is filled at once instead of waiting for the
		// loader.
		if (card.isLoaded()) {
			fillCard(view);
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with addListener in onViewCreated, so the store stops calling back into a detached
		// fragment.
		favorites.removeListener(this);
		if (imageLoader != null) {
			imageLoader.release();
			imageLoader = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Records the image strip's scroll position for onResume; a fresh bundle on each pause
		// drops the older values.
		scrollState = new Bundle();
		HorizontalScrollView scroller = (HorizontalScrollView) getView()
				.findViewById(R.id.scroller);
		if (scroller != null) {
			scrollState.putInt("image_scroller_position_x",
					scroller.getScrollX());
			scrollState.putInt("image_scroller_position_y",
					scroller.getScrollY());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (scrollState != null) {
			HorizontalScrollView scroller = (HorizontalScrollView) getView()
					.findViewById(R.id.scroller);
			if (scroller != null) {
				getActivity().runOnUiThread(new ScrollRestorer(this, scroller));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (card != null) {
			outState.putString("card", card.serialize());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		favorites.addListener(this);
		// Each view creation starts a new load, and loadTask keeps the task so onDestroy can
		// cancel it.
		loadTask = new MotoBulletinLoader(this);
		loadTask.execute();
	}
}
