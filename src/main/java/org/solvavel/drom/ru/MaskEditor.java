/*
 * Edits an integer bitmask through a button, where bit i stands for entry i of a string array. A
 * click opens a multi-choice dialog with the set bits checked, and render writes the chosen labels
 * onto the button. The dialog's item, OK and clear handlers are separate classes that receive this
 * editor, which is why mValue, mTempValue and mListener are package-private.
 */
package org.solvavel.drom.ru;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

public class MaskEditor implements View.OnClickListener {
	private final Button mButton;
	private final String[] mValues;
	private final String mEmptyString;
	private final Context mContext;
	private final String mTitle;
	
	final ValueListener mListener;

	/**
	 * Current mask; bit 0 maps to the first array entry.
	 */
	int mValue;
	int mTempValue = 0;

	public MaskEditor(Context context, Button button, int valuesresid, int initValue, String emptyString, String title, ValueListener listener) {
		mButton = button;
		mValues = context.getResources().getStringArray(valuesresid);
		mEmptyString = emptyString;
		mContext = context;
		mTitle = title;
		mListener = listener;

		setValue(initValue);
	
		mButton.setOnClickListener(this);
	}
	
	public native void setValue(int value);

	private void notifyListener() {
		if (mListener != null) {
			mListener.onValueSelected(mValue);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only as many bits as there are labels are shown; higher bits are ignored.
		boolean[] checkedItems = new boolean[mValues.length];

		int mask = 1;

		for (int i = 0; i < mValues.length; i++) {
			checkedItems[i] = (mValue & mask) != 0;
			mask = mask << 1;
		}

		// Each dialog session starts from the current mask.
		mTempValue = mValue;

		AlertDialog.Builder b = new AlertDialog.Builder(mContext);
		b.setTitle(mTitle).setMultiChoiceItems(mValues, checkedItems,
				new MaskChoiceListener(this)).setPositiveButton("OK", new ConfirmMaskOnClick(this))
				.setNegativeButton("Отмена", null).setNeutralButton(
						"Очистить", new ClearMaskOnClick(this));

		AlertDialog a = b.create();
		a.show();
	}

	/**
	 * With labels {A, B, C}, mask 5 (binary 101) shows "A, C" and mask 0 shows mEmptyString. The
	 * tag keeps the mask as decimal text, "5" in this example.
	 */
	public void render() {
		int mask = 1;
		String title = "";

		for (int i = 0; i < mValues.length; i++) {
			if ((mValue & mask) != 0) {
				if (!title.equals(""))
					title += ", ";
				title += mValues[i];
			}

			mask = mask << 1;
		}

		if (title.equals(""))
			title = mEmptyString;

		mButton.setText(title);
		mButton.setTag(String.valueOf(mValue));
	}
}
