/*
 * Row that shows an icon beside a text label. It reports the LIST_ITEM ordinal to HeaderAdapter as
 * its view type and refills a recycled view when one is passed in.
 */
package headerlist;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldavik.facebookphotosync.R;

public class ListItem implements Item {

	private final String fieldName;
	private final int icoResId;

	public ListItem(int icoResId, String fieldName) {

		// A zero resource id means no icon was given, so a default drawable is used instead.
		if (icoResId == 0) {
			this.icoResId = R.drawable.zaloguj_zazn;
		} else {
			this.icoResId = icoResId;
		}

		this.fieldName = fieldName;
	}

	@Override
	public int getViewType() {
		return HeaderAdapter.RowType.LIST_ITEM.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView) {
		View view;
		// A new row is inflated only when there is nothing to recycle. A recycled view must come
		// from the same layout, because both ids are looked up in it either way.
		if (convertView == null) {
			view = inflater.inflate(R.layout.headerlist_item_icon_text,
					null);
		} else {
			view = convertView;
		}

		ImageView imgIco = (ImageView) view.findViewById(R.id.headerlist_item_ico);
		TextView txtFieldName = (TextView) view.findViewById(R.id.headerlist_item_text);

		imgIco.setImageResource(icoResId);
		txtFieldName.setText(fieldName);

		return view;
	}

}
