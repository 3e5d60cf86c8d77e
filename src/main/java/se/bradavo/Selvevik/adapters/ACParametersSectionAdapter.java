package se.bradavo.Selvevik.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins several child adapters into one flat list. Positions run through the sections in the order
 * they were added. A section added with a caption that is not null gets one header row, from
 * getHeaderView, before its rows; header rows are counted and cannot be clicked.
 */
public abstract class ACParametersSectionAdapter extends BaseAdapter {
    private final static int TYPE_SECTION_HEADER = 0;

    public ACParametersSectionAdapter() {
    }

    private List<Section> sections = new ArrayList<Section>();

    
    abstract protected View getHeaderView(String caption, int section, View view, ViewGroup parent);

    public void addSection(Adapter adapter) {
        this.sections.add(new Section(adapter));
    }

    /** A null caption adds no header row. */
    public void addSection(String caption, Adapter adapter) {
        Section section = new Section(adapter);
        section.caption = caption;
        this.sections.add(section);
    }

    public void removeSection(Adapter adapter) {
        for (int i = this.sections.size() - 1; i >= 0; i--)
            if (this.sections.get(i).adapter == adapter) this.sections.remove(i);
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        for (Section section : this.sections) {
            if (section.caption != null) {
                // The header row comes before the section's rows.
                if (position == 0) return (section);
                position--;
            }
            int size = section.adapter.getCount();

            if (position < size) return (section.adapter.getItem(position));
            // otherwise jump into next section
            position -= size;
        }
        return (null);
    }

    /**
     * The total is the sum of the child counts plus the header rows, so it matches the position walk
     * in getView.
     */
    public int getCount() {
        int total = 0;
        for (Section section : this.sections)  {
            total += section.adapter.getCount();
            if (section.caption != null) total++;
        }
        return (total);
    }

	@Override
	public int getViewTypeCount() {
        // One type for the header rows, then the types of each section.
        int total = 1;
        for (Section section : this.sections) {
            total += section.adapter.getViewTypeCount();
        }
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int type = TYPE_SECTION_HEADER + 1;
        for (Section section : this.sections) {
            if (section.caption != null) {
                if (position == 0) return (TYPE_SECTION_HEADER);
                position--;
            }
            int size = section.adapter.getCount();
            // Each section's view types are shifted by the header type and the type counts of the
            // sections before it. E.g. with 2 types in the first section and 3 in the second, type
            // 1 of the second is reported as 4.
            if (position < size) return (type + section.adapter.getItemViewType(position));

            // otherwise jump into next section
            position -= size;
            type += section.adapter.getViewTypeCount();
        }
        return (0);
	}

	/**
	 * Header rows return false, so they cannot be clicked. A position past the end also gives false.
	 */
	@Override
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * The position is reduced by each section's header row and size until it falls inside one. A
	 * position past the end returns null.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
        int index = 0;
        for (Section section : this.sections) {
            if (section.caption != null) {
                if (position == 0) return (getHeaderView(section.caption, index, convertView, parent));
                position--;
            }
            int size = section.adapter.getCount();
            if (position < size) return (section.adapter.getView(position, convertView, parent));

            // otherwise jump into next section
            position -= size;
            index++;
        }
        return (null);
    }

	public long getItemId(int position) {
        return (position);
    }

    class Section {
        String caption;
        Adapter adapter;

        Section(Adapter adapter) {
            this.adapter = adapter;
        }
    }
}
