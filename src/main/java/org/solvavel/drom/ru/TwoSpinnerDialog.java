/*
 * Lets the user pick a minimum and a maximum from two string-array resources in spinners, and
 * reports the chosen positions, not the texts. This object handles every button: OK reports both
 * selected positions, clear reports (0, 0), and cancel reports nothing. The starting selections
 * are positions into the two arrays.
 */
package org.solvavel.drom.ru;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public abstract class TwoSpinnerDialog implements DialogInterface.OnClickListener {

	private Spinner maxSpinner;
	private Spinner minSpinner;
	protected abstract void onSelectionConfirmed(int minVal, int maxVal);
	public void show(Activity activity, String title, int arrayMin, int arrayMax, int selectMin, int selectMax)
	{
        LayoutInflater inflater = activity.getLayoutInflater();
        View res = inflater.inflate(R.layout.two_spinners_form, null);;
        
        maxSpinner = (Spinner)res.findViewById(R.id.max_value);
        minSpinner = (Spinner)res.findViewById(R.id.min_value);
        ArrayAdapter<CharSequence> adapter;
        
   	    // Each spinner gets its own adapter over the text array named by its resource id.
   	    adapter = new ArrayAdapter<CharSequence>
		(activity, android.R.layout.simple_spinner_item, activity.getResources().getTextArray(arrayMin));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        minSpinner.setAdapter(adapter);		
   	    adapter = new ArrayAdapter<CharSequence>
		(activity, android.R.layout.simple_spinner_item, activity.getResources().getTextArray(arrayMax));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        maxSpinner.setAdapter(adapter);		
        try{
        	// If this throws ArrayIndexOutOfBoundsException, the spinner keeps its default first
        	// entry.
        	maxSpinner.setSelection(selectMax);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
        	// ignore - no need to set dflt value
        }
        try{
        	minSpinner.setSelection(selectMin);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
        	// ignore - no need to set dflt value
        }
        
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setView(res).setTitle(title);
        b.setPositiveButton("OK", this);
        b.setNegativeButton("Отмена", this);
        b.setNeutralButton("Очистить", this);
        b.create().show();
	}
	public void onClick(DialogInterface dialog, int which) {
        switch(which)
        {
        	case DialogInterface.BUTTON_NEUTRAL:
        		// Clear reports (0, 0), the same pair as picking both first entries.
        		onSelectionConfirmed(0, 0);
        		break;
        	case DialogInterface.BUTTON_POSITIVE:
        		// The minimum spinner's position comes first, matching
        		// onSelectionConfirmed(minVal, maxVal).
        		onSelectionConfirmed(minSpinner.getSelectedItemPosition(), 
        							  maxSpinner.getSelectedItemPosition());
        		break;
        }		
	}
}
