/*
 * Example data for a sectioned list: four fixed groups of names, 7, 6, 13 and 6 long, laid end to
 * end as 32 rows. getPositionForSection and getSectionForPosition convert between a group index
 * and a flat row by summing group lengths. getItem uses both to find a row's group and its index
 * inside it. Rows reuse the platform's one-line list layout.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * Example data for the sectioned list: composers grouped by period, one period per section. The
 * list shows the current section's name in its pinned header.
 */
public class SectionComposerAdapter extends BaseAdapter implements SectionIndexer {

	private static final String[] SECTIONS = { "Baroque", "Classical", "Romantic", "Modern" };

	private static final String[][] COMPOSERS = {
			{ "Bach", "Corelli", "Handel", "Purcell", "Scarlatti", "Telemann", "Vivaldi" },
			{ "Boccherini", "Clementi", "Gluck", "Haydn", "Mozart", "Salieri" },
			{ "Beethoven", "Berlioz", "Brahms", "Chopin", "Dvorak", "Grieg", "Liszt", "Mendelssohn",
					"Schubert", "Schumann", "Tchaikovsky", "Verdi", "Wagner" },
			{ "Bartok", "Debussy", "Prokofiev", "Ravel", "Shostakovich", "Stravinsky" } };

	@Override
	public int getCount() {
		int count = 0;
		// The total is the sum of the group lengths, 7+6+13+6 = 32, the same value
		// getPositionForSection returns for the clamped last index.
		for (int i = 0; i < COMPOSERS.length; i++) {
			count += COMPOSERS[i].length;
		}
		return count;
	}

	@Override
	public String getItem(int position) {
		int section = getSectionForPosition(position);
		// Worked case: position 13 falls in section 2, which starts at 7+6 = 13, so the inner
		// index is 0, the first name of the third group.
		return COMPOSERS[section][position - getPositionForSection(section)];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates only when there is no recycled row; a recycled one just gets its text
			// replaced.
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position));
		return convertView;
	}

	@Override
	public Object[] getSections() {
		return SECTIONS;
	}

	@Override
	public int getPositionForSection(int section) {
		// Out-of-range sections are clamped to 0..SECTIONS.length rather than rejected.
		if (section < 0) {
			section = 0;
		}
		// SECTIONS.length itself is allowed and yields 32, the position just past the last row.
		if (section > SECTIONS.length) {
			section = SECTIONS.length;
		}
		int position = 0;
		for (int i = 0; i < section; i++) {
			position += COMPOSERS[i].length;
		}
		return position;
	}

	@Override
	public int getSectionForPosition(int position) {
		int end = 0;
		for (int i = 0; i < COMPOSERS.length; i++) {
			// The running end is the first position past group i; the first group whose end
			// exceeds the position owns it, so 6 maps to 0 and 7 to 1.
			end += COMPOSERS[i].length;
			if (position < end) {
				return i;
			}
		}
		// Positions of 32 or more fall through to the last section.
		return COMPOSERS.length - 1;
	}
}
