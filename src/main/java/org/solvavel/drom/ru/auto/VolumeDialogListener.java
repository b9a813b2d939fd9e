/*
 * A spinner dialog over the volumes array. It converts the two chosen positions back into strings
 * for criteria.volumeMin and criteria.volumeMax.
 */
package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.R;
import org.solvavel.drom.ru.TwoSpinnerDialog;

class VolumeDialogListener extends TwoSpinnerDialog {
	final AutoSearchFragment fragment;

	VolumeDialogListener (final AutoSearchFragment _fragment) {
		fragment = _fragment;
	}

	@Override
	protected void onSelectionConfirmed(final int selection1, final int selection2) {
		String[] volumes = fragment.getSherlockActivity().getResources().getStringArray(R.array.volumes);
		// Position 0 means no bound and stores null. For example, positions 0 and 3 clear the
		// minimum and set the maximum to the fourth entry.
		if (selection1 < 1) {
			fragment.criteria.volumeMin = null;
		} else {
			fragment.criteria.volumeMin = volumes[selection1];
		}
		if (selection2 < 1) {
			fragment.criteria.volumeMax = null;
		} else {
			fragment.criteria.volumeMax = volumes[selection2];
		}
		fragment.refreshLabels();
	}
}
