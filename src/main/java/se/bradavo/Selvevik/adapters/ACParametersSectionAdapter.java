package se.bradavo.Selvevik.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins several child adapters into one flat list. Positions run through the sections in the order
 * they were added, and no header rows are counted.
 */
public abstract class ACParametersSectionAdapter extends BaseAdapter {
    private final static int TYPE_SECTION_HEADER = 0;

    public ACParametersSectionAdapter() {
    }

    private List<Section> sections = new ArrayList<Section>();

    
    abstract protected View getHeaderView(int section, View view, ViewGroup parent);

    public void addSection(Adapter adapter) {
        this.sections.add(new Section(adapter));
    }

    public void removeSection(Adapter adapter) {
        this.sections.clear();	
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        for (Section section : this.sections) {
            if (position == 0) return (section);
            int size = section.adapter.getCount();

            if (position < size) return (section.adapter.getItem(position));
            // otherwise jump into next section
            position -= size;
        }
        return (null);
    }

    /**
     * The total is the sum of the child counts, so it matches the position walk in getView.
     */
    public int getCount() {
        int total = 0;
        for (Section section : this.sections)  {
            total += section.adapter.getCount();
        }
        return (total);
    }

	@Override
	public int getViewTypeCount() {
        int total = 0;
        for (Section section : this.sections) {
            total += section.adapter.getViewTypeCount();
        }
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int type = TYPE_SECTION_HEADER;
        for (Section section : this.sections) {
            int size = section.adapter.getCount();
            // Each section's view types are shifted by the type counts of the sections before it.
            // E.g. with 2 types in the first section and 3 in the second, type 1 of the second is
            // reported as 3.
            if (position < size) return (type + section.adapter.getItemViewType(position));

            // otherwise jump into next section
            position -= size;
            type += section.adapter.getViewTypeCount();
        }
        return (0);
	}

	/**
	 * The position is reduced by each section's size until it falls inside one. A position past
	 * the end returns null.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
        for (Section section : this.sections) {
            int size = section.adapter.getCount();
            if (position < size) return (section.adapter.getView(position, convertView, parent));

            // otherwise jump into next section
            position -= size;
        }
        return (null);
    }

	public long getItemId(int position) {
        return (position);
    }

    class Section {
        Adapter adapter;

        Section(Adapter adapter) {
            this.adapter = adapter;
        }
    }
}
