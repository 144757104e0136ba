/*
 * Rows are Item objects that inflate and fill their own views, so the adapter only forwards to
 * them.
 */
package headerlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Adapter over Item rows: each item builds its own view and reports its type.
 */
public class HeaderAdapter extends ArrayAdapter<Item> {

	private LayoutInflater mInflater;

	public enum RowType {
		LIST_ITEM
	}

	public HeaderAdapter(Context context, List<Item> items) {
		// Resource 0 is passed because getView is overridden and never inflates a layout itself.
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getViewTypeCount() {
		// One row type exists, so every Item's getViewType must return 0.
		return RowType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(mInflater, convertView);
	}
}
