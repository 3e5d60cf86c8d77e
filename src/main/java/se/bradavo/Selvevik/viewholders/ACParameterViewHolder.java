/*
 * Holds the views of one parameter row, grouped by widget kind: single spinner, edit text, double
 * spinner, text view, checkbox, button and checked text view. It also holds the ACParameter being
 * shown and an error label, so a row can be filled and updated without looking views up again.
 */
package se.bradavo.Selvevik.viewholders;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import se.bradavo.SelvevikCore.parameters.ACParameter;

public class ACParameterViewHolder {
	
	public ACParameter acParameter;
	
	public TextView error_text;
		
	//Single Spinner
	public TextView spinner_title;
	public Spinner spinner_one;
	
	//EditText
	public TextView edit_text_title;
	public EditText edit_text;
	
	//Double Spinner
	public TextView double_spinner_title;
	/**
	 * The double spinner group uses this title and spinner_two; spinner_one itself is declared
	 * with the single spinner group.
	 */
	public TextView spinner_one_title;
	public Spinner spinner_two;
	
	//Textview
	public TextView text_view;
	
	//Checkbox
	public CheckBox checkbox;
	public TextView checkbox_title;
	
	//Button
	public Button button;
	
	//Checked Text View
	public CheckedTextView checkedTextView;

}
