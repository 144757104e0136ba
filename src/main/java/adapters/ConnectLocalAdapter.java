/*
 * Backs a selectable, filterable list of local contacts held as JSON objects, each drawn as a row
 * with a name and a photo. setContent keeps the full array in jArrayOrig and shows it through
 * mObjects. The inner filter searches jArrayOrig and publishes matches back into mObjects only, so
 * an empty search brings back the full list. A single selected row index is toggled by
 * setSelectedItem and read back as its JSON object from whatever mObjects currently shows.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import application.App;

import com.teldavik.facebookphotosync.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectLocalAdapter extends CustomBaseAdapter implements Filterable {

	/**
	 * Decoded once, when the class is first loaded, from the resources of the context
	 * App.getScreenContext() returns at that moment.
	 */
	public static final Bitmap mIconBrakFoto = BitmapFactory.decodeResource(
			App.getScreenContext().getResources(), R.drawable.pairs_no_photo);
	JSONArray mObjects = new JSONArray();
	JSONArray jArrayOrig;
	private LayoutInflater mInflater;
	/**
	 * Index into mObjects, or -1 for no selection; filtering does not reset it, so it refers to a
	 * position in the list as currently shown.
	 */
	private int selected_item = -1;
	private ContactsLocalFilter filter = new ContactsLocalFilter();

	public ConnectLocalAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		conRes = context.getContentResolver();
	}

	/**
	 * Toggles the selection: choosing the selected index again clears it, so 3 then 3 gives -1,
	 * while 3 then 5 gives 5. The redraw moves the highlight.
	 */
	public void setSelectedItem(int item_id) {
		if (selected_item == item_id) {
			selected_item = -1;
		} else {
			selected_item = item_id;
		}
		notifyDataSetChanged();
	}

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

	public boolean isSelected() {
		return selected_item != -1;
	}

	/**
	 * Both fields point at the same array, which becomes the unfiltered source for later searches.
	 * On null only mObjects is reset, and jArrayOrig keeps the previous list.
	 */
	public void setContent(JSONArray _listaObiektow) {
		if (_listaObiektow != null) {
			mObjects = _listaObiektow;
			jArrayOrig = mObjects;
		} else {
			mObjects = new JSONArray();
		}
	}

	/**
	 * Replaces only the shown list, leaving jArrayOrig as the full source.
	 */
	private void setFillteredContent(JSONArray _listaObiektow) {
		if (_listaObiektow != null) {
			mObjects = _listaObiektow;
		} else {
			mObjects = new JSONArray();
		}
	}

	public JSONArray getContent() {
		return mObjects;
	}

	public int getCount() {
		return mObjects.length();
	}

	/**
	 * Returns the position itself, not the JSON object; getSelectedItem or getContent give the
	 * data.
	 */
	public Object getItem(int position) {
		return position;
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
		// A fresh row gets a holder for its child views; a recycled row reuses the holder stored
		// in its tag at the end of this method.
		if (convertView == null) {
			convertView = mInflater
					.inflate(R.layout.list_item_icon_text, null);
			holder = new ViewHolder();
			holder.imgIcon = (ImageView) convertView
					.findViewById(R.id.connect_left_icon);
			holder.txtName = (TextView) convertView
					.findViewById(R.id.connect_left_text);
			holder.parent = (LinearLayout) convertView
					.findViewById(R.id.rowParent);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {

			holder.parent.setSelected(selected_item == position);
			holder.txtName.setText(jobj.getString("pairs_local_name"));
			long user_id = jobj.getInt("pairs_local_profile_id");
			long photo_id = jobj.has("pairs_local_photo_id") ? jobj
					.getInt("pairs_local_photo_id") : -1;
			// A contact without pairs_local_photo_id gets the placeholder drawable; otherwise
			// user_id and photo_id both go to the inherited loadBitmapToImage.
			if (photo_id != -1) {
				loadBitmapToImage(holder.imgIcon, user_id, photo_id);
			} else {
				holder.imgIcon.setImageResource(R.drawable.pairs_no_photo);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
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

	private class ContactsLocalFilter extends Filter {

		public ContactsLocalFilter() {
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			// Runs on the Filter worker thread; publishResults then applies the result on the UI
			// thread.
			FilterResults oReturn = new FilterResults();
			JSONArray results = new JSONArray();
			if (jArrayOrig == null) {
				jArrayOrig = mObjects;
			}
			// An empty constraint returns the full original array. Otherwise each name is
			// lowercased with the English locale and kept when it contains the constraint, so
			// constraint "an" keeps "Anna" because "anna" contains it. Entries whose name cannot
			// be read are skipped.
			if (!TextUtils.isEmpty(constraint)) {

				if (jArrayOrig != null && jArrayOrig.length() > 0) {
					for (int i = 0; i < jArrayOrig.length(); i++) {

						try {
							final JSONObject jobj = jArrayOrig
									.getJSONObject(i);
							if (jobj
									.getString("pairs_local_name")
									.toLowerCase(Locale.ENGLISH)
									.contains(constraint)) {
								results.put(jobj);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				oReturn.values = results;
			} else {
				oReturn.values = jArrayOrig;
			}

			return oReturn;

		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			try {
				setFillteredContent((JSONArray) results.values);
			} catch (Exception e) {
				e.printStackTrace();
			}

			notifyDataSetChanged();

		}

	}
}
