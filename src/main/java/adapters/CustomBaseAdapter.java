package adapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.teldavik.facebookphotosync.R;

import java.io.InputStream;

/**
 * Base of the adapters that show phone contacts; subclasses assign conRes.
 */
public abstract class CustomBaseAdapter extends BaseAdapter {

	protected ContentResolver conRes;

	/**
	 * Shows the contact's photo from the contacts provider, or pairs_no_photo when it has none.
	 */
	public void loadBitmapToImage(ImageView imageView, long contactId, long photoId) {
		Bitmap bitmap = null;
		try {
			Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
			InputStream input = Contacts.openContactPhotoInputStream(conRes, contactUri);
			if (input != null) {
				bitmap = BitmapFactory.decodeStream(input);
				input.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.pairs_no_photo);
		}
	}
}
