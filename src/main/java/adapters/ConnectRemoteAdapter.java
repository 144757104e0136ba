/*
 * Backs a selectable, filterable list of remote friends held as JSON objects with id, first_name
 * and last_name, drawing each row with the full name and a profile image fetched by URL.
 * setContent stores the full array both as the shown list mObjects and as the filter source
 * jArrayOrig. The inner filter writes matches into mObjects only, and a toggled row index marks
 * the selection. A HandlerAgent can be stored alongside the content.
 */
package adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import appspecific.UtilsSpecific;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teldavik.facebookphotosync.R;

import helpers.HandlerAgent;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectRemoteAdapter extends BaseAdapter implements Filterable {
	/**
	 * Shown list, possibly filtered; the constructor and setters replace null with an empty array.
	 */
	JSONArray mObjects;
	/**
	 * Full unfiltered list that the filter searches.
	 */
	JSONArray jArrayOrig;
	HandlerAgent mHandler;
	private LayoutInflater mInflater;
	private int selected_item = -1;
	private RemoteFriendsFilter filter = new RemoteFriendsFilter();

	public ConnectRemoteAdapter(Context context) {
		mObjects = new JSONArray();
		mHandler = null;
		mInflater = LayoutInflater.from(context);
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {

		}
	};

	/**
	 * Selecting the current index again clears it to -1; any other index replaces it. The redraw
	 * moves the highlight.
	 */
	public void setSelectedItem(int item_id) {
		if (selected_item == item_id) {
			selected_item = -1;
		} else {
			selected_item = item_id;
		}
		notifyDataSetChanged();
	}

	public boolean isSelected() {
		return selected_item != -1;
	}

	/**
	 * Returns the object at the selected index of the list as currently shown, or null when
	 * nothing is selected or the index cannot be read.
	 */
	public JSONObject getSelectedItem() {
		JSONObject object = null;
		try {
			if (mObjects != null && isSelected()) {
				object = mObjects.getJSONObject(selected_item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Sets both the shown list and the filter source to the same array; null clears only the shown
	 * list.
	 */
	public void setContent(JSONArray _listaObiektow) {
		if (_listaObiektow != null) {
			mObjects = _listaObiektow;
			jArrayOrig = mObjects;
		} else {
			mObjects = new JSONArray();
		}
	}

	private void setFillteredContent(JSONArray _listaObiektow) {
		if (_listaObiektow != null) {
			mObjects = _listaObiektow;
		} else {
			mObjects = new JSONArray();
		}
	}

	public void setHandler(HandlerAgent _mHandler) {
		mHandler = _mHandler;
	}

	/**
	 * Unlike the one-argument form, this leaves jArrayOrig as it was, so a later search runs over
	 * the previous source, or over this array if none had been set.
	 */
	public void setContent(JSONArray _listaObiektow, HandlerAgent _mHandler) {
		if (_listaObiektow != null) {
			mObjects = _listaObiektow;
		} else {
			mObjects = new JSONArray();
		}
		mHandler = _mHandler;
	}

	public JSONArray getContent() {
		return mObjects;
	}

	public int getCount() {
		return mObjects.length();
	}

	/**
	 * Returns the JSON element at the position, falling back to the position itself when the list
	 * is null or the index cannot be read.
	 */
	public Object getItem(int position) {
		Object result = null;
		try {
			result = (mObjects == null) ? position : mObjects.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
			result = position;
		}
		return result;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject jobj = null;
		try {
			jobj = mObjects.getJSONObject(position);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_text_icon, null);
			holder = new ViewHolder();
			holder.imgIcon = (ImageView) convertView
					.findViewById(R.id.connect_right_icon);

			holder.txtName = (TextView) convertView
					.findViewById(R.id.connect_right_text);
			holder.parent = (LinearLayout) convertView
					.findViewById(R.id.rowParent);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			// The row text is "first_name last_name". The image URL comes from UtilsSpecific for
			// the small size and the friend's id, is cached for one day, and shows a loading
			// resource meanwhile. Any failure is swallowed, and because the highlight is set last
			// it only changes when these reads succeed.
			String name = new StringBuilder(jobj.getString("first_name"))
					.append(" ").append(jobj.getString("last_name")).toString();
			holder.txtName.setText(name);
			UrlImageViewHelper.setUrlDrawable(holder.imgIcon,
					UtilsSpecific.getFBImageUrl(UtilsSpecific.FB_IMAGE_SMALL, jobj.getString("id")),
					UtilsSpecific.getFBImageLoadingResource(), UrlImageViewHelper.CACHE_DURATION_ONE_DAY);
			holder.parent.setSelected(selected_item == position);
		} catch (Exception e) {
		}
		// Tags are refreshed on every bind because a recycled row may now show a different
		// position.
		holder.imgIcon.setTag(Integer.valueOf(position));
		convertView.setTag(holder);

		return convertView;
	}

	static class ViewHolder {
		ImageView imgIcon;
		TextView txtName;
		LinearLayout parent;
	}

	public Filter getFilter() {
		return filter;
	}

	private class RemoteFriendsFilter extends Filter {

		public RemoteFriendsFilter() {
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			// Runs on the Filter worker thread. If no content was ever set, the shown list becomes
			// the source.
			FilterResults oReturn = new FilterResults();
			JSONArray results = new JSONArray();
			if (jArrayOrig == null) {
				jArrayOrig = mObjects;
			}
			if (!TextUtils.isEmpty(constraint)) {

				if (jArrayOrig != null && jArrayOrig.length() > 0) {
					for (int i = 0; i < jArrayOrig.length(); i++) {

						try {
							final JSONObject jobj = jArrayOrig
									.getJSONObject(i);
							// Matches against the same full name the row shows, lowercased in the
							// English locale, so "Ann Lee" becomes "ann lee" and is kept for the
							// constraint "n l".
							String name = new StringBuilder(jobj
									.getString("first_name")).append(" ")
									.append(jobj.getString("last_name"))
									.toString();
							if (name.toLowerCase(Locale.ENGLISH).contains(
									constraint)) {
								results.put(jobj);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				oReturn.values = results;
			} else {
				// An empty constraint restores the complete source list.
				oReturn.values = jArrayOrig;
			}

			return oReturn;

		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// The cast result replaces only mObjects; a null value becomes an empty list.
			try {
				setFillteredContent((JSONArray) results.values);
			} catch (Exception e) {
				e.printStackTrace();
			}

			notifyDataSetChanged();

		}

	}
}
