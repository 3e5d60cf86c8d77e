package se.bradavo.Selvevik.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import se.bradavo.SelvevikCore.refs.ACReferences;

/**
 * Super class to implement generic parameter value fetching from a list view. 
 * The parameter type is read from the "parameterType" intent extra and
 * defaults to INSERT_AD_PARAMETER_VALUES.
 */
public class BLChooserActivity extends ListActivity {
	
	/**
	 * Used when the intent gives no "parameterType".
	 */
	ACReferences.ParameterType parameterType = ACReferences.ParameterType.INSERT_AD_PARAMETER_VALUES;
	
	/**
	 * Passes a child chooser's result to this activity's caller and closes, so nested choosers
	 * unwind in one step.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		setResult(resultCode, data);
	    finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/*-- No title bar. --*/
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
                
        // The intent must carry extras. A non-null value must match a ParameterType constant name
        // exactly, or valueOf throws IllegalArgumentException.
        if(getIntent().getExtras().getString("parameterType")!=null)
        	parameterType  = ACReferences.ParameterType.valueOf(getIntent().getExtras().getString("parameterType"));
        
	}

}
