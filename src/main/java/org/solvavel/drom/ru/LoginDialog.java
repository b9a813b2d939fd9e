/*
 * Shows a sign-in dialog for one account and, when its positive button is pressed, saves the
 * chosen preferences and hands the credentials to LoginManager's request queue. showDialog must
 * run first, since it fills the view fields that onClick reads. The object itself is the positive
 * button's listener; the negative button has none and only dismisses the dialog.
 */
package org.solvavel.drom.ru;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

public class LoginDialog implements DialogInterface.OnClickListener {
	
	private final String accountName;
	private EditText loginField;
	private EditText passwordField;
	private CheckBox autoLoginBox;
	private CheckBox rememberBox;
	
	public LoginDialog(String account) {
		accountName = account;
	}
	
	public void showDialog(Activity activity) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final LayoutInflater inflater = activity.getLayoutInflater();
		final View view = inflater.inflate(R.layout.login, null);
		loginField = (EditText)view.findViewById(R.id.login);
		passwordField = (EditText)view.findViewById(R.id.password);
		autoLoginBox = (CheckBox)view.findViewById(R.id.auto_login);
		rememberBox = (CheckBox)view.findViewById(R.id.remember);
		// Both loaders return an empty string rather than null when nothing is saved.
		final String login = LoginManager.loadLogin(accountName);
		final String password = LoginManager.loadPassword(accountName);
		loginField.setText(login);
		passwordField.setText(password);
		autoLoginBox.setChecked(LoginManager.loadAutoLogin(accountName));
		// The remember box starts checked only when both the saved login and the saved password
		// are non-empty.
		boolean remember = login != null && !login.equals("");
		if (remember)
			remember = password != null && !password.equals("");
		rememberBox.setChecked(remember);
		builder.setView(view);
		builder.setPositiveButton("Вход", this);
		builder.setNegativeButton("Отмена", null);
		builder.create().show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final String login = loginField.getText().toString();
		final String password = passwordField.getText().toString();
		// Credentials are written only when remember is checked; unchecking it keeps any earlier
		// saved values, while the auto-login flag is overwritten every time.
		if (rememberBox.isChecked()) {
			LoginManager.saveLogin(accountName, login);
			LoginManager.savePassword(accountName, password);
		}
		LoginManager.saveAutoLogin(accountName, autoLoginBox.isChecked());
		// The request is queued and handled on the LoginManager thread, so this returns before the
		// login outcome is known.
		LoginManager.getInstance().requestLogin(accountName, login, password);
	}
}
