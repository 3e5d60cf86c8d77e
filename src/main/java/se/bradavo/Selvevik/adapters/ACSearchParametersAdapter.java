/*
 * Builds one list row per search parameter and writes the user's choices into the shared map
 * returned by ACReferences.getHashMap(LIST_PARAMETER_VALUES). addParameters supplies the parameter
 * list. getView inflates a layout by parameter type, fills the spinners from the parameter's
 * values, preselects the entry that matches the value already in the map, and records the spinner
 * position in lastPositions. The spinner and checkbox listeners find their parameter through the
 * row position stored as each widget's tag, then put or remove keys in the map. The spinner
 * listeners and setListParameterValues do nothing until getView has set the shared acParameter
 * field at least once.
 */
package se.bradavo.Selvevik.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import se.bradavo.Selvevik.activities.ACAdsList;
import se.bradavo.Selvevik.viewholders.ACParameterViewHolder;
import se.bradavo.SelvevikCore.parameters.ACParameter;
import se.bradavo.SelvevikCore.parameters.ACParameterValue;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SCMV.R;

/** Spinner adapter for search parameters */

public class ACSearchParametersAdapter extends BaseAdapter {
	/**
	 * Maps a row position to the spinner position last recorded for it. getView fills it and
	 * setListParameterValues updates it. removeParameters replaces it with an empty table.
	 */
	Hashtable<Integer, Integer> lastPositions = new Hashtable<Integer, Integer>();

	private Context context;
	
	/**
	 * Shared by every row. The tag that getView sets on each widget tells the listener which
	 * parameter the widget belongs to.
	 */
	View.OnClickListener onCheckedTextViewClickListener;
	/**
	 * Serves single spinners and the first spinner of a double spinner. setListParameterValues
	 * tells them apart by parameter type.
	 */
	AdapterView.OnItemSelectedListener onItemSelectedListenerOne;
	AdapterView.OnItemSelectedListener onItemSelectedListenerTwo;
	
	HashMap<String, String> doubleSpinnerHashMap;
	private ArrayList<ACParameter> acParameters;
	/**
	 * Holds the parameter of the row that getView built most recently. The listeners only test it
	 * for null.
	 */
	ACParameter acParameter;
	ACReferences ref;
	ArrayAdapter<String> arrayAdapter;
	ArrayAdapter<String> spinnerOneAdapter;
	ArrayAdapter<String> spinnerTwoAdapter;
	/**
	 * Type of that same parameter. It is set once per getView call and read by both the inflate
	 * step and the fill step.
	 */
	private int type;
	LayoutInflater layoutInflater;
	
    public ACSearchParametersAdapter(Context context) {

    	this.context = context;
    	ref = ACReferences.getACReferences();
    	acParameters = new ArrayList<ACParameter>();

    	/** Store saved parameters values and keys to HashMap */
        onItemSelectedListenerOne = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    		// The selected item view's parent is taken to be the spinner. Its tag is the row
    		// position set in getView, so it indexes acParameters.
    		Spinner spinner = (Spinner) view.getParent();
	        Object tag = spinner.getTag();
	        int spinner_id = Integer.valueOf(tag.toString());
	        setListParameterValues(spinner_id, position);
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
      };
      
        /** Store saved parameters values and keys to HashMap for items with two spinners */
      onItemSelectedListenerTwo = new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
  		// Same lookup as in the first listener. getView sets the same row position on both
  		// spinners of a row.
  		Spinner spinner = (Spinner) view.getParent();
	        Object tag = spinner.getTag();
	        int spinner_id = Integer.valueOf(tag.toString());
	        
		    if (acParameter != null) {
		    	// Only double-spinner rows use the second key, so rows of other types are ignored.
		    	if (acParameters.get(spinner_id).getType() == ACParameter.PARAMETER_TYPE_DOUBLE_SPINNER) {
		    		if (acParameters.get(spinner_id).getSecondValues() != null) {
			    		// Writes go into the shared map from ACReferences, not into adapter state,
			    		// so they outlive the rebuilt row views.
			    		HashMap<String, Object> map = ACReferences.getHashMap(ACReferences.ParameterType.LIST_PARAMETER_VALUES);
			        	/** Position 0 is the title row and clears the value */
			        	if (position != 0) {
				    		// getView adds the second title first, so spinner position k maps to
				    		// getSecondValues() index k - 1.
				    		if (acParameters.get(spinner_id).getSecondValues().get(position - 1) != null) {
					    		String key = acParameters.get(spinner_id).getSecondKey();
					    		String value = acParameters.get(spinner_id).getSecondValues().get(position - 1).getValue();
					    		if (value != null)
					    			map.put(key, value);
				    		}
			        	} else {
			        		/** Remove second key if it exist */
			        		String key = acParameters.get(spinner_id).getSecondKey();
			        		if (map.containsKey(key)) {
			        			map.remove(key);
			        		}
			        	}
		    		}
		    	}
		    }
	}
	   @Override
	   public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	/** Store saved parameters values and keys to HashMap for check boxes*/
      onCheckedTextViewClickListener = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              // The tag is the row position from getView, so it indexes acParameters directly.
              CheckedTextView textView = (CheckedTextView) v;
      		Object tag = textView.getTag();
	        int position = Integer.valueOf(tag.toString());
	        
	        /** Check if the parameters are declared or loaded */
	        if (acParameters != null) {
            	
	        	/** Get HashMap for list parameter values */
            	HashMap<String, Object> map = ACReferences.getHashMap(ACReferences.ParameterType.LIST_PARAMETER_VALUES);
            	
            	// Toggles on the widget's current checked state. Unchecking stores false only for
            	// a key already present, so a box that was never checked adds no key. Checking
            	// always stores true.
            	if (textView.isChecked()) {
            		if (map.containsKey(acParameters.get(position).getKey())) {
            		  	map.put(acParameters.get(position).getKey(), false);
            		}
            		textView.setChecked(false);
            	} else {
                	map.put(acParameters.get(position).getKey(), true);
                	textView.setChecked(true);
            	}
	        }
          }
      };
    }
    
    /** Store saved parameters values and keys to HashMap.
     * Use when a parameter with one spinner is clicked.
     */
    public void setListParameterValues(int spinner_id, int position) {
    	// Stays -1 only for a titled spinner at position 0, which means the key is cleared.
    	int posInArray = -1;
    	HashMap<String, Object> map = ACReferences.getHashMap(ACReferences.ParameterType.LIST_PARAMETER_VALUES);
    	
        if (acParameter != null) {
        	
        	// A tag beyond the end of the current list is ignored.
        	if (acParameters.size() > spinner_id) {
	    		if (acParameters.get(spinner_id).getType() == ACParameter.PARAMETER_TYPE_SPINNER) {
	    			// Acts only when the position differs from the one recorded for this row when
	    			// it was built or last changed. The callback that follows building the row then leaves the
	    			// stored value alone.
	    			if (lastPositions != null && lastPositions.size() > 0 && (lastPositions.get(spinner_id) != position)) {
	    				if (acParameters.get(spinner_id).getValues() != null) {
				    		if (acParameters.get(spinner_id).getTitle() != null) {
				    			// The title row sits at spinner position 0, so list indexes are
				    			// one lower. E.g. position 3 reads getValues().get(2), and
				    			// position 0 gives -1, which clears the key.
				    			posInArray = position - 1;
				    		} else {
				    			posInArray = position;
				    		}
				    		if (posInArray == -1) {
				    			/** Remove previously selected value */
				    			String key = acParameters.get(spinner_id).getKey();
				    			if (map.containsKey(key)) {
				    				map.remove(key);
				    			}
				    		} else {
				    			String key = acParameters.get(spinner_id).getKey();
				    			String value = acParameters.get(spinner_id).getValues().get(posInArray).getValue();
				    			if (value != null)
				    				map.put(key, value);
				    		}
				    		// The value chosen before takes its sub-parameter (e.g. the model of a
				    		// make) with it, and this choice becomes the one to compare against.
				    		int lastInArray = lastPositions.get(spinner_id) - (acParameters.get(spinner_id).getTitle() != null ? 1 : 0);
				    		if (lastInArray >= 0 && acParameters.get(spinner_id).getValues().get(lastInArray).getSubparameter() != null)
				    			map.remove(acParameters.get(spinner_id).getValues().get(lastInArray).getSubparameter().getKey());
				    		lastPositions.put(spinner_id, position);
			    		
				    		/** Parameters that need a reload start a new search */
				    		if (acParameters.get(spinner_id).getNeedsReload()) {
				    			// Runs after the map and lastPositions are updated, so the new
				    			// search is built from this choice.
				    			ACAdsList.createNewSearchParameters(context, false);
				    		}
	    				}
	    			}
	        	} else if (acParameters.get(spinner_id).getType() == ACParameter.PARAMETER_TYPE_DOUBLE_SPINNER) {
	        		// Unlike the single-spinner branch, this one has no lastPositions check, so
	        		// every selection callback rewrites the key. The title row is always taken to
	        		// be at position 0.
	        		if (acParameters.get(spinner_id).getValues() != null) {
		        		/** Position 0 is the title row and clears the value */
		        		if (position != 0) {
		        			if (acParameters.get(spinner_id).getValues().get(position - 1) != null) {
			        			String key = acParameters.get(spinner_id).getKey();
			        			String value = acParameters.get(spinner_id).getValues().get(position - 1).getValue();
			        			if (value != null)
			        				map.put(key, value);
		        			}
		        		} else {
		        			/** Remove first key if it exist */
		        			String key = acParameters.get(spinner_id).getKey();
		        			if (map.containsKey(key)) {
		        				map.remove(key);	
		        			}	
		        		}
	        		}
	        	}
        	}
        }
    }
    
    @Override
    public View getView(int pos, View view, ViewGroup parent) {
    	
    	// Read before the view is built, so the default below can be stored and then preselected
    	// like any other stored value.
    	HashMap<String, Object> parameterValuesMap = ACReferences.getHashMap(ACReferences.ParameterType.LIST_PARAMETER_VALUES);
        if (acParameters != null ) {
	    	// acParameter and type are overwritten on every call. The listeners look up their own
	    	// parameter by tag instead of using these fields.
	    	acParameter = acParameters.get(pos);
	    	if (acParameter != null) {
	    		type = acParameter.getType();
	    	}
    	}

    	// A default only fills a missing key, so a value the user already chose is kept.
    	if (parameterValuesMap.get(acParameter.getKey()) == null && acParameter.getDefaultValue() != null) {
    		parameterValuesMap.put(acParameter.getKey(), acParameter.getDefaultValue());
    	}
    	
    	// Stays null for a type that matches none of the branches. The fill step then matches no
    	// branch either, and the passed view is returned as it is.
    	ACParameterViewHolder holder = null;

    	/** Single spinner */
    	if (type == ACParameter.PARAMETER_TYPE_SPINNER) {
        	// Each branch inflates a fresh layout and does not reuse convertView, so every row
        	// gets new widgets.
        	layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.search_parameters_spinner, null);
            holder = new ACParameterViewHolder();
            holder.spinner_one = (Spinner) view.findViewById(R.id.search_parameters_spinner_one);
            view.setTag(holder);	
        	
    	/** Middle double spinner*/
    	} else if (type == ACParameter.PARAMETER_TYPE_DOUBLE_SPINNER) {
        	layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	view = layoutInflater.inflate(R.layout.search_parameters_double_spinner, null);
        	holder = new ACParameterViewHolder();
            holder.spinner_one = (Spinner) view.findViewById(R.id.search_parameters_middle_double_spinner_one);
            holder.spinner_two = (Spinner) view.findViewById(R.id.search_parameters_middle_double_spinner_two);
            view.setTag(holder);
    		
        /** Check box */
    	} else if (type == ACParameter.PARAMETER_TYPE_CHECKBOX) {
            layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.search_parameters_checkbox, null);
            holder = new ACParameterViewHolder();
             holder.checkedTextView = ((CheckedTextView) view.findViewById(R.id.text1));
             view.setTag(holder);
    	
        /** Button */            	
    	} else if (type == 4) {
            layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.search_parameters_button, null);
            holder = new ACParameterViewHolder();
             holder.button = (Button) view.findViewById(R.id.search_parameters_button);
             view.setTag(holder);

        /** Button */            	
    	} else if (type == 5) {
            layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.search_parameters_button, null);
            holder = new ACParameterViewHolder();
            holder.button = (Button) view.findViewById(R.id.search_parameters_button);
            view.setTag(holder);
        }

        if (acParameters != null && acParameter != null) {
        	
        	/****************************************************************/
        	/** Spinner with one column with optional header row			*/
        	/****************************************************************/
        	if (type == ACParameter.PARAMETER_TYPE_SPINNER) {
            	// A new adapter is made on each call. The field keeps only the most recent one.
            	spinnerOneAdapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item);
            	spinnerOneAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
	        	if (acParameter.getValues() != null) {
		        	int arraySize = acParameter.getValues().size();
		        	ArrayList<ACParameterValue> arrayList = acParameter.getValues();
		        	// The optional title takes position 0. That shifts every value by one, both in
		        	// this list and in the selection index.
		        	if (acParameter.getTitle() != null) {
		        		spinnerOneAdapter.add(acParameter.getTitle());
		        	}
		        	for (int i = 0; i < arraySize; i++) {
		        		spinnerOneAdapter.add(arrayList.get(i).getTitle());
		        	}
		        	holder.spinner_one.setAdapter(spinnerOneAdapter);
	        		
		        	/** Preselect values */
		        	String valueForArrayListOne = (String) parameterValuesMap.get(acParameter.getKey());
		        	if (valueForArrayListOne != null) {

		        		/** Reset the selected value for each view */  
		        		int k = 0;
		        		for (int i = 0; i < arraySize; i++) {
		        	    	if (acParameter.getTitle() != null) {
		        	    		k = i + 1;
		        	    	} else {
		        	    		k = i;
		        	    	}
		        	    	String valuesToCompare = arrayList.get(i).getValue();
		        			if (valueForArrayListOne.equals(valuesToCompare)) {
		        				holder.spinner_one.setSelection(k);
		        				break;
		        			}
		        		}
		        	}
	        	}

	        	// Recorded after preselection, for the comparison in setListParameterValues.
	        	lastPositions.put(pos, holder.spinner_one.getSelectedItemPosition());
	        	holder.spinner_one.setOnItemSelectedListener(onItemSelectedListenerOne);
	        	// The listener reads this tag back from the selected view's parent to find the
	        	// row.
	        	holder.spinner_one.setTag(pos);
	        	
            /****************************************************************/
            /** Double spinner with one column with header row 			*/
            /****************************************************************/
        	} else if (type == ACParameter.PARAMETER_TYPE_DOUBLE_SPINNER) {
            	spinnerOneAdapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item);
            	spinnerOneAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            	spinnerTwoAdapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item);
            	spinnerTwoAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            	
            	ArrayList<ACParameterValue> arrayListOne = acParameter.getValues();
            	ArrayList<ACParameterValue> arrayListTwo = acParameter.getSecondValues();
            	if (arrayListOne != null) {
		        	int arraySizeOne = arrayListOne.size();
		        	// A group whose second member has no list gives a second spinner with its title only.
		        	int arraySizeTwo = arrayListTwo != null ? arrayListTwo.size() : 0;
		        	
		        	// The first title is added even when it is null, so position 0 is always a
		        	// title row and values start at 1. This matches the position - 1 in the
		        	// listeners.
		        	spinnerOneAdapter.add(acParameter.getTitle());
		        	for (int i = 0; i < arraySizeOne; i++) {
		        		spinnerOneAdapter.add(arrayListOne.get(i).getTitle());
		        	}
		        	
		        	spinnerTwoAdapter.add(acParameter.getSecondTitle());
		        	
		        	for (int i = 0; i < arraySizeTwo; i++) {
		        		spinnerTwoAdapter.add(arrayListTwo.get(i).getTitle());
		        	}
		        	holder.spinner_one.setAdapter(spinnerOneAdapter);
		        	holder.spinner_two.setAdapter(spinnerTwoAdapter);
		        	
		        	/** Preselect values */
		        	String valueForArrayListOne = (String) parameterValuesMap.get(acParameter.getKey());
		        	// An empty stored string counts as no value, so the spinner stays on its
		        	// title.
		        	if (valueForArrayListOne != null && !valueForArrayListOne.equals("")) {
		        		for (int i = 0; i < arraySizeOne; i++) {
		        	    	String valuesToCompare = arrayListOne.get(i).getValue();
		        			if (valueForArrayListOne.equals(valuesToCompare)) {
		        				holder.spinner_one.setSelection(i + 1);
		        				break;
		        			}
		        		}
		        	}
		        	
		        	/** Preselect values */
		        	String valueForArrayListTwo = (String) parameterValuesMap.get(acParameter.getSecondKey());
		        	if (valueForArrayListTwo != null && !valueForArrayListTwo.equals("")) {
		        		for (int i = 0; i < arraySizeTwo; i++) {
		        	    	String valuesToCompare = arrayListTwo.get(i).getValue();
		        			if (valueForArrayListTwo.equals(valuesToCompare)) {
		        				holder.spinner_two.setSelection(i + 1);
		        				break;
		        			}
		        		}
		        	}
		        	holder.spinner_one.setOnItemSelectedListener(onItemSelectedListenerOne);
		        	holder.spinner_two.setOnItemSelectedListener(onItemSelectedListenerTwo);

		        	// Both spinners carry the same row position. The listener registered on each
		        	// spinner decides which key is written.
		        	holder.spinner_one.setTag(pos);
		        	holder.spinner_two.setTag(pos);
            	}

            /****************************************************************/
            /** Checkbox 												*/
            /****************************************************************/
            } else if (type == ACParameter.PARAMETER_TYPE_CHECKBOX) {
            	holder.checkedTextView.setText(acParameter.getTitle());
            	holder.checkedTextView.setOnClickListener(onCheckedTextViewClickListener);
		    	holder.checkedTextView.setTag(pos);	
		    	
            	// The stored value must be a Boolean here. The checked state is applied through
            	// the list view's item check state at this position, not on the widget directly.
            	Boolean value = (Boolean) parameterValuesMap.get(acParameter.getKey());
		    	if (value != null && value == true) {
		    		ACAdsList.parametersListView.setItemChecked(pos, true);
				} else {
					ACAdsList.parametersListView.setItemChecked(pos, false);
				}
            }
        }
        return view;
    }

    /** Adds new set of parameters. Populates new list or null to remove all */
    public void addParameters(ArrayList<ACParameter> arrayList) {
    	// A null list leaves the current parameters in place and only refreshes the view.
    	if (arrayList != null) {
	    	int arraySize = arrayList.size();
	    	for (int i = 0; i < arraySize; i++) {
	    		ACParameter parameter = arrayList.get(i);
	    		// Parameters with a type above 5 are removed from the caller's own list, which the
	    		// adapter then keeps. Both i and arraySize step back, so the element that shifts
	    		// into slot i is checked too. E.g. types [1, 7, 8, 2] end as [1, 2].
	    		if (parameter.getType() > 5) {
	    			arrayList.remove(i);
	    			arraySize--;
	    			i--;
	    		}
	    	}
	    	acParameters = arrayList;
    	}
    	notifyDataSetChanged();
    }
    
    /** Remove parameters */
    public void removeParameters() {
    	acParameters = new ArrayList<ACParameter>();
    	// Clearing lastPositions along with the list keeps old spinner positions from being
    	// compared against new rows.
    	lastPositions = new Hashtable<Integer, Integer>();
    	notifyDataSetChanged();
    }

    /** Return count */
    public int getCount() {
    	// A null or empty list gives 0 rows.
    	int count = 0;
    	if (acParameters != null) {
    		if (acParameters.size() > 0) {
    			count = acParameters.size();
    		}
    	}
        return count;
    }
    
    /** Return object value */
    public Object getItem(int i) {return i;}
    
    /** Return item ID */
    public long getItemId(int i) {return i;}
}
