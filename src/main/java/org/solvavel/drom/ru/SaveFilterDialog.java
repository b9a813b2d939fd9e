/*
 * Builds the save-filter dialog from two arguments: provider, an id looked up in ProviderRegistry,
 * and criteria, a serialized string parsed into a fresh Criteria. The name field starts with the
 * criteria's description fully selected. The Save button passes the provider, criteria and input
 * views to SaveFilterClickListener.
 */
package org.solvavel.drom.ru;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONException;

/**
 * Ask user to provide name for saved filter to save
 * 
 * 
 */
public class SaveFilterDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(final Bundle state) {
		View layout = getActivity().getLayoutInflater().inflate(
				R.layout.criteria_save, null);
		Bundle args = getArguments();
		String providerId = args.getString("provider");
		SiteProvider provider = ProviderRegistry.getInstance().getProvider(
				providerId);
		Criteria criteria = provider.createCriteria();
		// A JSONException is ignored; the criteria stays as createCriteria made it and the dialog
		// still opens.
		try {
			criteria.parse(args.getString("criteria"));
		} catch (JSONException e) {

		}
		EditText name = (EditText) layout.findViewById(R.id.filter_name);
		name.setText(criteria.getDescription());
		name.selectAll();
		
		return new AlertDialog.Builder(this.getActivity())
				.setView(layout)
				.setTitle("Сохранить фильтр")
				.setNegativeButton("Отмена", null)
				.setPositiveButton("Сохранить",
						new SaveFilterClickListener(this, provider, criteria,
								name,(CheckBox)layout.findViewById(R.id.favorite),
								(CheckBox)layout.findViewById(R.id.scheduled)))
				.create();
	}
}
