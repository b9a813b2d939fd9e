/*
 * Rebuilds the contacts button row from the fragment's card on the UI thread in a fixed order: a
 * captcha button while phones are not fetched, one dial button per phone, one button per seller
 * site, and always a final button opening the ad page. Every button uses the fragment as its click
 * listener, and its tag decides the action in onClick. A null view makes this a no-op.
 */
package org.solvavel.drom.ru.auto;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import org.solvavel.drom.ru.R;

class PhoneButtonsBuilder implements Runnable {
	final AutoCardFragment fragment;
	final View cardView;

	PhoneButtonsBuilder(AutoCardFragment fragment, View cardView) {
		this.fragment = fragment;
		this.cardView = cardView;
	}

	@Override
	public void run() {
		if (cardView != null) {
			List<String> phones = fragment.card.getPhones();
			LinearLayout phoneButtons = (LinearLayout) cardView.findViewById(R.id.phone_buttons);
			// Clearing first makes repeated runs, such as the one after onAnswer, replace the row
			// instead of appending to it.
			phoneButtons.removeAllViews();

			cardView.findViewById(R.id.header_contacts).setVisibility(View.VISIBLE);

			// Only state 2, set by onAnswer, hides this button; every other state keeps it.
			if (fragment.card.getPhoneLoaded() != 2) {
				// phones are not loaded yet, offer the captcha button
				View buttonLayout = fragment.getLayoutInflater(null).inflate(R.layout.phone_button, phoneButtons, false);
				Button button = (Button) buttonLayout.findViewById(R.id.button);
				button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_device_access_call, 0, 0, 0);
				button.setText("Показать телефон");
				// onClick only checks that the tag starts with "captcha" before opening the
				// dialog.
				button.setTag("captcha:");
				button.setOnClickListener(fragment);
				phoneButtons.addView(buttonLayout);
			}

			if (phones != null && phones.size() > 0) {
				for (int i = 0; i < phones.size(); i++) {
					View buttonLayout = fragment.getLayoutInflater(null).inflate(R.layout.phone_button, phoneButtons, false);
					Button button = (Button) buttonLayout.findViewById(R.id.button);
					button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_device_access_call, 0, 0, 0);
					button.setText(phones.get(i));
					// The "tel:" prefix makes the tag a dial URI that onClick hands to the dialer.
					button.setTag("tel:" + phones.get(i));
					button.setOnClickListener(fragment);
					phoneButtons.addView(buttonLayout);
				}
			}

			List<String> sites = fragment.card.getWebsites();
			if (sites != null) {
				for (int i = 0; i < sites.size(); i++) {
					View buttonLayout = fragment.getLayoutInflater(null).inflate(R.layout.phone_button, phoneButtons, false);
					Button button = (Button) buttonLayout.findViewById(R.id.button);
					button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.web, 0, 0, 0);
					button.setText("Сайт продавца");
					button.setTag(sites.get(i));
					button.setOnClickListener(fragment);
					phoneButtons.addView(buttonLayout);
				}
			}

			View buttonLayout = fragment.getLayoutInflater(null).inflate(R.layout.phone_button, phoneButtons, false);
			Button button = (Button) buttonLayout.findViewById(R.id.button);
			button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.web, 0, 0, 0);
			button.setText("Посмотреть на сайте drom.ru");
			button.setTag(fragment.card.getUrl());
			button.setOnClickListener(fragment);
			phoneButtons.addView(buttonLayout);
		}
	}
}
