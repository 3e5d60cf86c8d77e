/*
 * Pins down `ACAdViewAdapter`'s sectioned layout: where header rows fall, how positions map to
 * items, and how view types are numbered. An anonymous subclass makes each header a `TextView`
 * labelled with its index, so the whole list can be read back as text. Three `ArrayAdapter`
 * sections are added. The first has a null caption and gets no header; the other two each get one.
 */
package se.bradavo.Selvevik.adapters;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sectioned adapter of the ad view: where its header rows fall, and what each position maps to. */
@RunWith(RobolectricTestRunner.class)
public class ACAdViewAdapterTest {

	@Test
	public void captionedSectionsGetAHeaderRowBeforeTheirRows() {
		final Context context = RuntimeEnvironment.getApplication();
		// `getHeaderView` is overridden so each header shows its index, which is then visible in
		// the joined output.
		ACAdViewAdapter adapter = new ACAdViewAdapter() {
			@Override
			protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
				TextView header = new TextView(context);
				header.setText("header " + index);
				return header;
			}
		};
		// A null caption adds rows without a header row before them.
		adapter.addSection(null, rows(context, "a0", "a1", "a2"));
		// Kept in a variable because `removeSection` takes the same adapter instance that was
		// added.
		ArrayAdapter<String> b = rows(context, "b0", "b1");
		adapter.addSection("", b);
		adapter.addSection("", rows(context, "c0"));
		ListView parent = new ListView(context);

		// a0 a1 a2 | header | b0 b1 | header | c0; header rows (*) can't be clicked.
		assertEquals(8, adapter.getCount());
		String shown = "";
		// The count of 8 is 3 rows, plus 1 header and 2 rows, plus 1 header and 1 row.
		for (int position = 0; position < adapter.getCount(); position++)
			shown += ((TextView) adapter.getView(position, null, parent)).getText() + (adapter.isEnabled(position) ? "" : "*") + ",";
		assertEquals("a0,a1,a2,header 1*,b0,b1,header 2*,c0,", shown);
		// Position 4 is `b0`: positions 0–2 are the a rows and position 3 is a header.
		assertEquals("b0", adapter.getItem(4));
		assertEquals("c0", adapter.getItem(7));
		// A position past the end gives null from both `getItem` and `getView`, not an exception.
		assertNull(adapter.getItem(8));
		assertNull(adapter.getView(8, null, parent));

		// The header rows have a type of their own, and each section's types follow those of the sections before it.
		assertEquals(4, adapter.getViewTypeCount());
		assertEquals(adapter.getItemViewType(3), adapter.getItemViewType(6));
		assertNotEquals(adapter.getItemViewType(3), adapter.getItemViewType(0));
		assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(4));
		assertNotEquals(adapter.getItemViewType(4), adapter.getItemViewType(7));

		// Removing a section takes its header and rows only.
		adapter.removeSection(b);
		// Removing `b` takes 3 positions, leaving 8 - 3 = 5. `c0` moves from position 7 to 4,
		// after a0–a2 and its header.
		assertEquals(5, adapter.getCount());
		assertEquals("c0", adapter.getItem(4));
	}

	private static ArrayAdapter<String> rows(Context context, String... rows) {
		return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, rows);
	}
}
