/*
 * Shows one car ad card. The view is built with all optional sections hidden, an AdLoadTask is
 * started on every view creation, and fillCard reveals the sections the AdItem has data for;
 * fillCard runs from onCreateView for an already loaded card or through updateCard. Phone, Q&A and
 * star state are refreshed by Runnables posted to the UI thread. Asking, answering and deleting
 * questions run jsoup requests on plain threads (AskQuestionTask, DeleteQuestionTask) that report
 * back through the activity's SimpleCallback. onPause captures the photo strip's scroll offset and
 * onResume replays it.
 */
package org.solvavel.drom.ru.auto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.solvavel.drom.ru.AskDialogFragment;
import org.solvavel.drom.ru.BundleHandler;
import org.solvavel.drom.ru.CaptchaAnswerListener;
import org.solvavel.drom.ru.CaptchaDialog;
import org.solvavel.drom.ru.CookieHolder;
import org.solvavel.drom.ru.CardFragment;
import org.solvavel.drom.ru.MainActivity;
import org.solvavel.drom.ru.ProviderRegistry;
import org.solvavel.drom.ru.R;
import org.solvavel.drom.ru.OnGalleryListener;
import org.solvavel.drom.ru.StoreListener;
import org.solvavel.drom.ru.StoredItem;
import org.solvavel.drom.ru.util.PhoneParser;
import org.solvavel.drom.ru.util.TrafficPrefs;

public class AutoCardFragment extends CardFragment implements View.OnClickListener, BundleHandler, CaptchaAnswerListener, StoreListener {
	static final Object cardLoaded = new Object();
	static final Object phonesUpdated = new Object();
	static final Object ownAd = new Object();

	/**
	 * Read directly by PhoneButtonsBuilder and DeleteQuestionTask; replaced by onItemSelected, and
	 * rebuilt from the saved "card" JSON when still null in onCreate.
	 */
	AdItem card = null;
	private AdLoadTask loadTask = null;
	private com.cache.image.ImageLoader imageLoader = null;
	private FavouritesStorage favorites = null;
	/**
	 * Written by onPause with the photo strip's scroll offsets and read by
	 * HorizontalScrollRestorer; it stays null until the first pause, so onResume restores nothing
	 * on first show.
	 */
	Bundle scrollState = null;
	/**
	 * When true, fillQa colours entries red or green by their type letter and makes questions
	 * clickable for the question menu; otherwise every entry gets the blue frame.
	 */
	boolean highlightQa = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Favourites come from the "auto" provider; onCreateView and onViewCreated use this field,
		// so onAttach must have run first.
		favorites = (FavouritesStorage) ProviderRegistry.getInstance().getProvider("auto").getFavourites();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		if (card == null) {
			card = new AdItem();
			try {
				// A JSONException is swallowed and the card keeps whatever parseJson had set
				// before failing.
				card.parseJson(savedInstanceState.getString("card"));
			} catch (JSONException e) {}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.auto_card, container, false);
		TextView view2 = (TextView) view.findViewById(R.id.name);
		String name = card.getName();
		// Missing name or year become empty strings, so a card with neither shows a single space.
		if (name == null) name = "";
		String year = card.getYear();
		if (year == null) year = "";
		view2.setText(name + " " + year);
		view2 = (TextView) view.findViewById(R.id.price);
		view2.setText("");
		view2 = (TextView) view.findViewById(R.id.header_long_desc);
		// Each section header is underlined and, except the parameters header, starts hidden
		// together with its body; fillCard reveals only sections that have data.
		view2.setPaintFlags(view2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		view2.setVisibility(View.GONE);
		view.findViewById(R.id.long_desc).setVisibility(View.GONE);

		view2 = (TextView) view.findViewById(R.id.header_params);
		view2.setPaintFlags(view2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		view2 = (TextView) view.findViewById(R.id.header_qa);
		view2.setPaintFlags(view2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		view2.setVisibility(View.GONE);
		view.findViewById(R.id.qa).setVisibility(View.GONE);

		view2 = (TextView) view.findViewById(R.id.header_tuning);
		view2.setPaintFlags(view2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		view2.setVisibility(View.GONE);
		view.findViewById(R.id.tuning).setVisibility(View.GONE);

		view2 = (TextView) view.findViewById(R.id.header_contacts);
		view2.setPaintFlags(view2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		view2.setVisibility(View.GONE);
		view.findViewById(R.id.contacts).setVisibility(View.GONE);

		// The extra-info block and photo scroller stay hidden until fillCard runs.
		view.findViewById(R.id.additional_info_container).setVisibility(View.GONE);
		view.findViewById(R.id.scroller).setVisibility(View.GONE);

		ImageView star = (ImageView) view.findViewById(R.id.star);
		star.setOnClickListener(this);
		star.setImageResource(favorites.contains(card) ? android.R.drawable.star_big_on : android.R.drawable.star_big_off);
		view.findViewById(R.id.ask_button).setOnClickListener(this);

		// A card already loaded, for example one restored from the bundle, is drawn at once;
		// otherwise the view waits for the load task.
		if (card.isLoaded()) fillCard(view);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The listener is removed again in onDetach.
		favorites.addListener(this);
		// A new AdLoadTask starts on each view creation, even for a loaded card; the field keeps
		// only the latest one, which onDestroy cancels.
		loadTask = new AdLoadTask();
		loadTask.execute(card, this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (card != null) outState.putString("card", card.serialize());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) lets the running load be interrupted once the fragment is destroyed.
		if (loadTask != null) loadTask.cancel(true);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		favorites.removeListener(this);
		// The loader is released and nulled so a later fillCard creates a fresh one.
		if (imageLoader != null) {
			imageLoader.release();
			imageLoader = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Restoring is attempted only after a pause has recorded offsets.
		if (scrollState != null) {
			HorizontalScrollView scroller = (HorizontalScrollView) getView().findViewById(R.id.scroller);
			if (scroller != null) {
				Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new HorizontalScrollRestorer(this, scroller));
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// A fresh Bundle is made on every pause; if the scroller is missing it stays empty, getInt
		// later yields 0, and the strip scrolls back to the start.
		scrollState = new Bundle();
		HorizontalScrollView scroller = (HorizontalScrollView) getView().findViewById(R.id.scroller);
		if (scroller != null) {
			scrollState.putInt("image_scroller_position_x", scroller.getScrollX());
			scrollState.putInt("image_scroller_position_y", scroller.getScrollY());
		}
	}

	private void fillCard(View view) {
		// Does nothing when there is no activity, no view or the fragment is detached, since
		// updateCard can call this after the UI is gone.
		if (getActivity() != null && view != null && !isDetached()) {
			TextView view2 = (TextView) view.findViewById(R.id.name);
			// The strike-through flag is also cleared for unsold cards because the same TextView
			// keeps its flags when the card is refilled.
			if (card.isSold()) view2.setPaintFlags(view2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			else view2.setPaintFlags(view2.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			view2 = (TextView) view.findViewById(R.id.price);
			view2.setText(card.getPrice());

			view.findViewById(R.id.additional_info_container).setVisibility(View.VISIBLE);
			view.findViewById(R.id.loading).setVisibility(View.GONE);

			LinearLayout params = (LinearLayout) view.findViewById(R.id.params_list);
			// Existing rows are cleared so refilling does not duplicate them.
			params.removeAllViews();
			List<String> ps = card.getParams();
			int n = ps.size();
			for (int i = 0; i < n; i++) {
				String p = ps.get(i);
				// Each parameter is a tab-separated label and value: "Engine\t2.0" shows "Engine
				// 2.0" with the first 6 characters bold. Entries without a tab are skipped, and
				// text after a second tab is dropped.
				String[] parts = p.split("\t");
				if (parts.length > 1) {
					View paramView = getLayoutInflater(null).inflate(R.layout.param_pair, params, false);
					TextView valueView = (TextView) paramView.findViewById(R.id.param_value);
					SpannableStringBuilder ssb = new SpannableStringBuilder(parts[0] + " " + parts[1]);
					ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, parts[0].length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					valueView.setText(ssb);
					params.addView(paramView);
				}
			}

			String[] images;
			// With traffic allowed the strip uses the larger thumbnails, otherwise the small ones;
			// the gallery click in onClick picks full images or thumbnails by the same switch.
			if (TrafficPrefs.isTrafficAllowed()) {
				images = card.getThumbnails();
			} else {
				images = card.getSmallThumbnails();
			}

			if (images != null) {
				// The loader is created lazily and released in onDetach.
				if (imageLoader == null) imageLoader = new com.cache.image.ImageLoader(3, ScaleType.FIT_CENTER, ScaleType.CENTER_INSIDE);
				view.findViewById(R.id.scroller).setVisibility(View.VISIBLE);
				LinearLayout imageLayout = (LinearLayout) view.findViewById(R.id.image_layout);
				imageLayout.removeAllViews();
				for (int i = 0; i < images.length; i++) {
					View imageView = getLayoutInflater(null).inflate(R.layout.auto_photo, imageLayout, false);
					TextView pageView = (TextView) imageView.findViewById(R.id.photo_number);
					// The caption is 1-based: the second of five photos shows "2/5".
					pageView.setText((i + 1) + "/" + images.length);
					ImageView image = (ImageView) imageView.findViewById(R.id.image);
					imageLayout.addView(imageView);
					// The view id is set to the photo index so onClick can pass it to
					// onGalleryRequested as the starting position.
					image.setId(i);
					image.setOnClickListener(this);
					imageLoader.displayImage(images[i], image);
				}
			}

			String longDescription = card.getLongDesc();
			// Each optional section is revealed only for non-null text; an empty string still
			// shows an empty section.
			if (longDescription != null) {
				view.findViewById(R.id.header_long_desc).setVisibility(View.VISIBLE);
				view2 = (TextView) view.findViewById(R.id.long_desc);
				view2.setVisibility(View.VISIBLE);
				view2.setText(longDescription);
			}

			String contacts = card.getContactInfo();
			if (contacts != null) {
				view.findViewById(R.id.header_contacts).setVisibility(View.VISIBLE);
				view2 = (TextView) view.findViewById(R.id.contacts);
				view2.setVisibility(View.VISIBLE);
				view2.setText(contacts);
			}

			String tuning = card.getTuning();
			if (tuning != null) {
				view.findViewById(R.id.header_tuning).setVisibility(View.VISIBLE);
				view2 = (TextView) view.findViewById(R.id.tuning);
				view2.setVisibility(View.VISIBLE);
				view2.setText(tuning);
			}

			// Any phone state other than 0 builds the phone buttons; state 2, set in onAnswer,
			// also drops the captcha button.
			if (card.getPhoneLoaded() != 0) schedulePhonesUpdate(view);

			// Q&A is filled last and can be redrawn alone through updateQa.
			fillQa(view);
		}
	}

	private void fillQa(View view) {
		List<String> questions = card.getQa();
		if (questions != null) {
			view.findViewById(R.id.header_qa).setVisibility(View.VISIBLE);
			view.findViewById(R.id.qa).setVisibility(View.VISIBLE);
			LinearLayout qa = (LinearLayout) view.findViewById(R.id.qa);
			qa.removeAllViews();
			for (int i = 0; i < questions.size(); i++) {
				String question = questions.get(i);
				// Entries must hold an id, a tab and the text; without a tab indexOf gives -1 and
				// substring throws. Example: "17\tq\tIvan\tIs it sold?" gives id "17" and text
				// "q\tIvan\tIs it sold?".
				int left = question.indexOf('\t');
				String id = question.substring(0, left);
				String text = question.substring(left + 1);

				boolean isQuestion = false;
				boolean isRed = false;
				// Letters q and r mark questions, and r and b mark red entries, so r is a red
				// question and b a red answer; any other letter is a green answer when
				// highlighted.
				if (text.startsWith("q") || text.startsWith("r")) isQuestion = true;
				if (text.startsWith("r") || text.startsWith("b")) isRed = true;
				View qaView;
				if (isQuestion) {
					qaView = getLayoutInflater(null).inflate(R.layout.question, qa, false);
					TextView questionField = (TextView) qaView.findViewById(R.id.text);
					// Dropping the letter and its separator leaves "Ivan\tIs it sold?", which
					// shows "Ivan: Is it sold?" with "Ivan: " bold.
					text = text.substring(2);
					int fromIndex = text.indexOf('\t');
					String prefix = text.substring(0, fromIndex) + ": ";
					SpannableStringBuilder ssb = new SpannableStringBuilder(prefix + text.substring(fromIndex + 1));
					ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, prefix.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					questionField.setText(ssb);
					if (highlightQa) {
						if (isRed) questionField.setBackgroundResource(R.drawable.question_frame_red);
						else questionField.setBackgroundResource(R.drawable.question_frame_green);
						// The "qa:" tag routes clicks through onClick's TextView branch to
						// showQaMenu with this id.
						questionField.setTag("qa:" + id);
						questionField.setOnClickListener(this);
					} else {
						questionField.setBackgroundResource(R.drawable.question_frame_blue);
					}
				} else {
					qaView = getLayoutInflater(null).inflate(R.layout.answer, qa, false);
					TextView answerField = (TextView) qaView.findViewById(R.id.text);
					// Answers drop the two leading characters and every tab, so "a\tFine" shows
					// "Fine".
					answerField.setText(text.substring(2).replace("\t", ""));
					if (highlightQa) {
						if (isRed) answerField.setBackgroundResource(R.drawable.question_frame_red);
						else answerField.setBackgroundResource(R.drawable.question_frame_green);
					} else {
						answerField.setBackgroundResource(R.drawable.question_frame_blue);
					}
				}

				qa.addView(qaView);
			}
		}
	}

	private void schedulePhonesUpdate(View view) {
		if (!isDetached()) {
			Activity activity = getActivity();
			if (activity != null) {
				// Posting through runOnUiThread lets callers on any thread use this; nothing is
				// posted once the fragment is detached or has no activity.
				activity.runOnUiThread(new PhoneButtonsBuilder(this, view));
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks are routed by view kind: the ask button by its id, Buttons by their string tag,
		// ImageViews as the star or a gallery photo, and other TextViews by a "qa:" tag; the
		// Button and TextView branches expect a non-null String tag.
		if (v.getId() == R.id.ask_button) {
			showAskDialog();
		} else if (v instanceof Button) {
			String tag = (String) v.getTag();
			// Tags starting with "tel:" open the dialer, ones starting with "captcha" open the
			// captcha dialog whose result arrives in onAnswer, and any other tag, such as a site
			// or ad URL, is opened with ACTION_VIEW.
			if (tag.startsWith("tel:")) {
				Intent intent  = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(tag));
				startActivity(intent);
			} else if (tag.startsWith("captcha")) {
				CaptchaDialog captchaDialog = new ContactsCaptchaDialog();
				captchaDialog.setListener(this);
				captchaDialog.show(getSherlockActivity(), card);
			} else {
				Intent intent  = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(tag));
				startActivity(intent);
			}
		} else if (v instanceof ImageView) {
			if (v.getTag() != null && v.getTag().equals("star")) {
				try {
					// Any exception from toggle leads to the upgrade dialog instead.
					favorites.toggle(card);
				} catch (Exception e) {
					MainActivity.instance.showUpgradeDialog(getActivity(), false);
				}
			} else {
				OnGalleryListener callback = null;
				if (getActivity() instanceof OnGalleryListener) callback = (OnGalleryListener) getActivity();
				if (callback != null) {
					String[] imageUrls;
					// The gallery gets full images when traffic is allowed, otherwise the
					// thumbnails, one size above the small thumbnails the strip then shows.
					if (TrafficPrefs.isTrafficAllowed()) {
						imageUrls = card.getImageUrls();
					} else {
						imageUrls = card.getThumbnails();
					}
					callback.onGalleryRequested(v.getId(), imageUrls, getTitle());
				}
			}
		} else if (v instanceof TextView) {
			String tag = (String) v.getTag();
			if (tag.startsWith("qa:")) {
				showQaMenu(tag.substring(3));
			}
		}
	}

	private void showQaMenu(final String questionId) {
		String[] options = new String[] {"Ответить", "Удалить"};
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		// The picked option is handled by QaMenuListener, which holds this fragment and the
		// question id.
		builder.setItems(options, new QaMenuListener(this, questionId));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	final void deleteQuestion(String questionId) {
		// The request blocks, so it runs on its own thread; completion returns through
		// DeleteDoneRunnable.
		new Thread(new DeleteQuestionTask(this, questionId)).start();
	}

	public void showAnswerDialog(String questionId) {
		AskDialogFragment askDialog = new AskDialogFragment();
		askDialog.setListener(this);
		Bundle args = new Bundle();
		args.putString("question_id", questionId);
		// Uses the same is_answer and question_id keys that handle reads when building an answer
		// request.
		args.putBoolean("is_answer", true);
		args.putBoolean("show_visibility", true);
		askDialog.setArguments(args);
		askDialog.show(getSherlockActivity().getSupportFragmentManager(), "AnswerDialogFragment");
	}

	private void showAskDialog() {
		AskDialogFragment askDialog = new AskDialogFragment();
		askDialog.setListener(this);
		Bundle args = new Bundle();
		args.putBoolean("is_answer", false);
		args.putBoolean("show_visibility", false);
		args.putBoolean("show_name", true);
		args.putBoolean("show_email", true);
		args.putBoolean("show_phone", true);
		askDialog.setArguments(args);
		askDialog.show(getSherlockActivity().getSupportFragmentManager(), "AskDialogFragment");
	}

	final void updatePhones() {
		// The current view may be null here; PhoneButtonsBuilder then does nothing.
		schedulePhonesUpdate(getView());
	}

	final void updateCard() {
		fillCard(getView());
	}

	final void updateQa() {
		fillQa(getView());
	}

	@Override
	public void handle(Bundle args) {
		boolean isAnswer = args.getBoolean("is_answer");
		String url = "https://habarovsk.drom.ru/auto/";
		// With a 2-second timeout, a slow server ends in an IOException inside AskQuestionTask and
		// the network-error toast.
		org.jsoup.Connection request = org.jsoup.Jsoup.connect(url).timeout(2000);
		request.method(org.jsoup.Connection.Method.POST);
		request.data("crossdomain_ajax_request", "2");

		if (isAnswer) {
			request.data("request", "ajax_answer_question");
			request.data("answer", args.getString("text"));
			request.data("status", args.getBoolean("visibility") ? "2" : "1");
			request.data("question_id", args.getString("question_id"));
		} else {
			request.data("request", "ajax_ask_question");
			request.data("bull_id", String.valueOf(card.getAdNumber()));
			request.data("name", args.getString("name"));
			request.data("email", args.getString("email"));
			request.data("phone", args.getString("phone"));
			request.data("question", args.getString("text"));
		}
		request.cookieStore(CookieHolder.cookieStore);

		request.userAgent("Mozilla/5.0 (X11; U; Linux i686; ru; rv:1.9.0.15) Gecko/2009102815 Firefox/3.0.6 (Debian-3.0.6-3)");
		request.header("X-Requested-With", "XMLHttpRequest")
			.header("Referer", card.getUrl())
			.header("Accept", "application/xml, text/xml, */*; q=0.01")
			.header("Accept-Language", "ru")
			.header("Accept-Encoding", "gzip, deflate")
			.header("Host", "habarovsk.drom.ru")
			.header("DNT", "1")
			.header("Connection", "Keep-Alive");

		new Thread(new AskQuestionTask(this, request)).start();
	}

	@Override
	public void onAnswer(String html) {
		// Phones are parsed from the captcha reply HTML and added to the card, and state 2 is set
		// so the rebuilt buttons leave out the captcha button; the refresh is posted to the UI
		// thread.
		if (!isDetached()) {
			String[] phones = PhoneParser.extractPhones(html);
			card.addPhones(phones);
			card.setPhoneLoaded(2);

			Activity activity = getActivity();
			if (activity != null) activity.runOnUiThread(new PhonesRefresher(this));
		}
	}

	@Override
	public String getTitle() {
		String name = "";
		// The year is appended only when a name exists, e.g. "Corolla 2005"; without a name the
		// title is empty even when a year is known.
		if (card == null) return name;
		else {
			name = card.getName();
			if (name == null) name = "";
			else if (card.getYear() != null) name += " " + card.getYear();
		}
		return name;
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
	public void onItemSelected(StoredItem item) {
		card = (AdItem) item;
	}

	@Override
	public String getSubtitle() {
		return "auto";
	}

	@Override
	public String getUrl() {
		if (card != null) {
			return card.getUrl();
		}
		return null;
	}

	@Override
	public void onChanged(StoredItem item, boolean added) {
		// Reacts only to this exact card instance, compared by reference, and only while a view
		// exists.
		if (item != null && item == card && getView() != null && !isDetached()) {
			ImageView starView = (ImageView) getView().findViewById(R.id.star);
			starView.setImageResource(added ? android.R.drawable.star_big_off : android.R.drawable.star_big_on);
		}
	}
}
