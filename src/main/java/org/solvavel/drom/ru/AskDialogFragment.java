/*
 * Builds a form dialog for asking or answering from the fragment's argument bundle, and on the
 * send button hands the typed values back through a BundleHandler. Boolean flags in the arguments
 * (show_name, show_email, show_phone, show_visibility, is_answer) decide which fields appear and
 * how the text field is labelled, while string entries pre-fill the inputs. setListener has to be
 * called before the user presses send, or the result is dropped.
 */
package org.solvavel.drom.ru;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class AskDialogFragment extends SherlockDialogFragment implements DialogInterface.OnClickListener {
	private EditText nameInput, emailInput, phoneInput, textInput;
	private CheckBox visibilityBox;
	
	/**
	 * Stays null until setListener is called; while it is null the send button only closes the
	 * dialog.
	 */
	private BundleHandler listener = null;
	
	public void setListener(BundleHandler listener) {
		this.listener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		
		// Without arguments every flag defaults to false, so the name, email and phone fields and
		// the visibility checkbox are all hidden and the inputs start empty.
		if (args == null)
			args = new Bundle();
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.ask, null);
        
        if (!args.getBoolean("show_name", false)) {
        	v.findViewById(R.id.label_name).setVisibility(View.GONE);
        	v.findViewById(R.id.question_name).setVisibility(View.GONE);
        }
        
        if (!args.getBoolean("show_email", false)) {
        	v.findViewById(R.id.label_email).setVisibility(View.GONE);
        	v.findViewById(R.id.question_email).setVisibility(View.GONE);
        }

        if (!args.getBoolean("show_phone", false)) {
        	v.findViewById(R.id.label_phone).setVisibility(View.GONE);
        	v.findViewById(R.id.question_phone).setVisibility(View.GONE);
        }
        
        ((EditText)v.findViewById(R.id.question_name)).setText(args.getString("name"));
        ((EditText)v.findViewById(R.id.question_email)).setText(args.getString("email"));
        ((EditText)v.findViewById(R.id.question_phone)).setText(args.getString("phone"));
        ((EditText)v.findViewById(R.id.question_text)).setText(args.getString("text"));
        
        if (args.getBoolean("is_answer", false))
        	((TextView)v.findViewById(R.id.label_text)).setText("Ваш ответ");
        
        // Kept so onClick can read what was typed after the dialog is shown.
        nameInput = (EditText) v.findViewById(R.id.question_name);
        emailInput = (EditText) v.findViewById(R.id.question_email);
        phoneInput = (EditText) v.findViewById(R.id.question_phone);
        textInput = (EditText) v.findViewById(R.id.question_text);
        visibilityBox = (CheckBox) v.findViewById(R.id.question_visibility);
        
        if (!args.getBoolean("show_visibility", false)) {
        	visibilityBox.setVisibility(CheckBox.GONE);
        }
        
        builder.setView(v);
        builder.setPositiveButton("Отправить", this);
        builder.setNegativeButton("Отмена", this);
        return builder.create();
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				if (listener != null) {
					// When the fragment has arguments, this is the same bundle that onCreateDialog
					// read, so the typed values overwrite the originals and the show_ flags travel
					// along to the handler.
					Bundle args = getArguments();
		
					if (args == null)
						args = new Bundle();
					
					args.putString("name", nameInput.getText().toString());
					args.putString("email", emailInput.getText().toString());
					args.putString("phone", phoneInput.getText().toString());
					args.putString("text", textInput.getText().toString());
					args.putBoolean("visibility", visibilityBox.isChecked());

					listener.handle(args);
				}
			// The negative button reaches here with no action; AlertDialog dismisses itself after
			// any button.
			break;
		}
	}
}
