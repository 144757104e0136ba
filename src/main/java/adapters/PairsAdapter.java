/*
 * Shows saved pairs, each a JSON object joining a local contact (pairs_object_local) with a remote
 * friend (pairs_object_remote), drawn side by side with names and images. Each row's remove icon
 * deletes its pair unless the pair is locked, and setLongClicked toggles that lock. Both changes
 * write the whole list through PreferencesHelper.pairsSaveAll before redrawing. A locked pair is
 * drawn as a selected row.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import appspecific.UtilsSpecific;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teldavik.facebookphotosync.PreferencesHelper;
import com.teldavik.facebookphotosync.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PairsAdapter extends CustomBaseAdapter {

	JSONArray mObjects = new JSONArray();
	View.OnClickListener onClickListener;
	private LayoutInflater mInflater;

	public PairsAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		conRes = context.getContentResolver();
		// One listener serves every row's remove icon and finds its pair from the position tag
		// that getView sets, so it reads the current index at click time.
		onClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				try {
					// Removal builds a new array without the clicked index, so clicking position 1
					// of [A, B, C] saves and shows [A, C]. A locked pair only triggers a toast.
					if (!mObjects.getJSONObject(position).optBoolean(
							"pairs_bitmap_locked")) {
						JSONArray jArray = getContent();
						JSONArray jNew = new JSONArray();
						for (int i = 0; i < jArray.length(); i++) {
							if (i != position) {
								jNew.put(jArray.getJSONObject(i));
							}
						}
						PreferencesHelper.pairsSaveAll(jNew);
						setContent(jNew);
						notifyDataSetChanged();
					} else {
						Toast.makeText(v.getContext(), "Contact is locked!",
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Ignores positions outside 0 to length-1. The lock flag is flipped on the stored object, with
	 * a missing flag treated as false, so the first long click locks a pair and the next one
	 * unlocks it.
	 */
	public void setLongClicked(int position) {

		if (mObjects != null && mObjects.length() > position && position >= 0) {
			try {
				JSONObject jPair = mObjects.getJSONObject(position);
				jPair.put("pairs_bitmap_locked", !jPair.optBoolean(
						"pairs_bitmap_locked", false));
				mObjects.put(position, jPair);
				// TODO zapis parowania danej pary staje sie
				// nadpisaniem CALEJ LISTY!
				PreferencesHelper.pairsSaveAll(mObjects);
				notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void setContent(JSONArray _listaObiektow) {
		if (_listaObiektow != null) {
			mObjects = _listaObiektow;
		} else {
			mObjects = new JSONArray();
		}
	}

	public JSONArray getContent() {
		return mObjects;
	}

	@Override
	public int getCount() {
		return mObjects.length();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject jobj = null;
		JSONObject jLocal = null;
		JSONObject jRemote = null;
		try {
			jobj = mObjects.getJSONObject(position);
			jLocal = jobj.getJSONObject("pairs_object_local");
			jRemote = jobj.getJSONObject("pairs_object_remote");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_two_item_new, null);
			holder = new ViewHolder();
			holder.imgIconLeft = (ImageView) convertView
					.findViewById(R.id.pairs_iconTelefon);
			holder.imgIconRight = (ImageView) convertView
					.findViewById(R.id.pairs_iconServer);
			holder.txtLocal = (TextView) convertView
					.findViewById(R.id.pairs_textTelefon);
			holder.txtRemote = (TextView) convertView
					.findViewById(R.id.pairs_textServer);
			holder.imgRecycle = (ImageView) convertView
					.findViewById(R.id.pairs_cancelPair);
			holder.parent = (RelativeLayout) convertView
					.findViewById(R.id.rowParent);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			holder.txtLocal.setText(jLocal.getString("pairs_local_name"));
			long user_id = jLocal.getInt("pairs_local_profile_id");
			// Local side: a missing pairs_local_photo_id shows the placeholder; otherwise the
			// inherited loadBitmapToImage gets the profile and photo ids.
			long photo_id = jLocal.has("pairs_local_photo_id") ? jLocal
					.getInt("pairs_local_photo_id") : -1;
			if (photo_id != -1) {
				loadBitmapToImage(holder.imgIconLeft, user_id, photo_id);
			} else {
				holder.imgIconLeft.setImageResource(R.drawable.pairs_no_photo);

			}
			// Remote side: the full name is built from first and last name, and the image comes
			// from the small-size URL for the friend's id.
			holder.txtRemote.setText(new StringBuilder(
					jRemote.getString("first_name")).append(" ")
					.append(jRemote.getString("last_name")).toString());
			String url = UtilsSpecific.getFBImageUrl(UtilsSpecific.FB_IMAGE_SMALL,
					jRemote.getString("id"));
			// The cache duration 60 * 1 * 1000 gives 60000, far shorter than the
			// CACHE_DURATION_ONE_DAY that ConnectRemoteAdapter passes for the same kind of image.
			UrlImageViewHelper.setUrlDrawable(holder.imgIconRight, url,
					UtilsSpecific.getFBImageLoadingResource(), 60 * 1 * 1000);

			holder.parent.setSelected(jobj.optBoolean("pairs_bitmap_locked",
					false));
		} catch (JSONException e) {

		}
		// The tag and listener are set on every bind because recycled rows change position; the
		// click handler relies on this tag.
		holder.imgRecycle.setTag(Integer.valueOf(position));
		holder.imgRecycle.setOnClickListener(onClickListener);
		convertView.setTag(holder);

		return convertView;
	}

	/**
	 * Holds one row's child views so recycled rows skip the lookups.
	 */
	static class ViewHolder {
		ImageView imgIconLeft, imgIconRight;
		TextView txtLocal, txtRemote;
		ImageView imgRecycle;
		RelativeLayout parent;
	}

}
