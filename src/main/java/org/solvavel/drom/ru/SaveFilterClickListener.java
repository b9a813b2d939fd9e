/*
 * Positive-button handler for SaveFilterDialog. It adds the criteria to the provider's filter
 * store under the typed name, with the favourite and scheduled checkbox states. Any exception from
 * the store, whatever its cause, makes the main activity show its upgrade dialog; a successful
 * save reports nothing.
 */
package org.solvavel.drom.ru;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Handles save button click in SaveFilterDialog
 * 
 * 
 * 
 */
class SaveFilterClickListener implements DialogInterface.OnClickListener {

	final SaveFilterDialog dialog;
	final SiteProvider provider;
	final Criteria criteria;
	final EditText nameField;
	final CheckBox favoriteBox;
	final CheckBox scheduledBox;
	SaveFilterClickListener(SaveFilterDialog dialog, SiteProvider provider,
			Criteria criteria,EditText nameField,CheckBox favoriteBox,CheckBox scheduledBox) {
		this.dialog = dialog;
		this.provider = provider;
		this.criteria = criteria;
		this.nameField = nameField;
		this.favoriteBox = favoriteBox;
		this.scheduledBox = scheduledBox;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Save silently
		try {
			provider.getFilterStore().addFilter(criteria, nameField.getText().toString(),favoriteBox.isChecked(),scheduledBox.isChecked());
		} catch (Exception e) {
			MainActivity.instance.showUpgradeDialog(this.dialog.getActivity(), true);
		}
	}
}
