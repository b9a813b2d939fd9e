/*
 * Asks for a minimum and maximum number in a dialog and reports them to the subclass. This object
 * handles every button: OK parses both fields, clear reports (0, 0), and cancel reports nothing.
 * Values of 0 or below appear as empty fields.
 */
package org.solvavel.drom.ru;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

public abstract class TwoNumberDialog implements DialogInterface.OnClickListener {

	private EditText maxInput;
	private EditText minInput;
	protected abstract void onValuesEntered(int min, int max);
	public void show(Activity activity, String title, int min, int max)
	{
        LayoutInflater inflater = activity.getLayoutInflater();
        View res = inflater.inflate(R.layout.two_numbers_form, null);;
        
        maxInput = (EditText)res.findViewById(R.id.max_value);
        minInput = (EditText)res.findViewById(R.id.min_value);
        
        // Example: max 0 or -5 leaves the field empty, max 300 shows "300".
        if (max>0)
        {
        	maxInput.setText(String.valueOf(max));
        }
        else
        {
        	maxInput.setText(null);
        }
        if (min>0)
        {
        	minInput.setText(String.valueOf(min));
        }
        else
        {
        	minInput.setText(null);
        }
        
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setView(res).setTitle(title);
        b.setPositiveButton("OK", this);
        b.setNegativeButton("Отмена", this);
        b.setNeutralButton("Очистить", this);
        b.create().show();
	}
	public void onClick(DialogInterface dialog, int which) {
		int maxVal = 0;
		int minVal = 0;
        // The negative button matches no case, so cancelling reports nothing.
        switch(which)
        {
        	case DialogInterface.BUTTON_NEUTRAL:
        		onValuesEntered(0, 0);
        		break;
        	case DialogInterface.BUTTON_POSITIVE:
                // An empty or non-numeric field leaves its value at 0; for example "" for min and
                // "200" for max gives (0, 200).
                try{minVal = Integer.valueOf(minInput.getText().toString());}catch (NumberFormatException e){};
                try{maxVal = Integer.valueOf(maxInput.getText().toString());}catch (NumberFormatException e){};
                onValuesEntered(minVal, maxVal);
                break;  
        }		
	}
}
