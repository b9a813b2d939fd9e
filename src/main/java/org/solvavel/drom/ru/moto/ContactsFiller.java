/*
 * Rebuilds the card's contact buttons on the UI thread from the fragment's card: a reveal button
 * while phones are still hidden, one dial button per known phone, and a last button that opens the
 * bulletin's page. Each button carries its action in its tag and uses the fragment as click
 * listener, and the fragment's onClick dispatches on the tag's prefix.
 */
package org.solvavel.drom.ru.moto;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import org.solvavel.drom.ru.R;

class ContactsFiller implements Runnable {
	final MotoCardFragment fragment;
	final View view;

	ContactsFiller(MotoCardFragment fragment, View view) {
		this.fragment = fragment;
		this.view = view;
	}

	@Override
	public void run() {
		// The fragment may have lost its view between posting this and running it.
		if (view == null) {
			return;
		}
		List phones = fragment.card.getPhones();
		LinearLayout layout = (LinearLayout) view
				.findViewById(R.id.phone_buttons);
		// Clearing first means repeated runs, such as after onAnswer adds phones, replace the
		// buttons instead of appending more.
		layout.removeAllViews();
		view.findViewById(R.id.header_contacts).setVisibility(View.VISIBLE);
		// The reveal button stays until onAnswer sets the phone-loaded state to 2.
		if (fragment.card.getPhoneLoaded() != 2) {
			LayoutInflater inflater = fragment.getLayoutInflater(null);
			View v = inflater.inflate(R.layout.phone_button, layout, false);
			Button button = (Button) v.findViewById(R.id.button);
			button.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_device_access_call, 0, 0, 0);
			button.setText("Показать телефон");
			button.setTag("captcha:");
			button.setOnClickListener(fragment);
			layout.addView(v);
		}
		if ((phones != null) && (phones.size() > 0)) {
			for (int i = 0; i < phones.size(); ++i) {
				LayoutInflater inflater = fragment.getLayoutInflater(null);
				View v = inflater.inflate(R.layout.phone_button, layout, false);
				Button button = (Button) v.findViewById(R.id.button);
				button.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_device_access_call, 0, 0, 0);
				button.setText((CharSequence) phones.get(i));
				button.setTag("tel:" + phones.get(i));
				button.setOnClickListener(fragment);
				layout.addView(v);
			}
		}
		LayoutInflater inflater = fragment.getLayoutInflater(null);
		View v = inflater.inflate(R.layout.phone_button, layout, false);
		Button button = (Button) v.findViewById(R.id.button);
		button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.web, 0, 0, 0);
		button.setText("Посмотреть на сайте drom.ru");
		button.setTag(fragment.card.getUrl());
		button.setOnClickListener(fragment);
		layout.addView(v);
	}
}
