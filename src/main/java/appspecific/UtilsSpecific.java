package appspecific;

import com.teldavik.facebookphotosync.R;

public class UtilsSpecific {

	public static final int FB_IMAGE_SMALL = 0;
	public static final int FB_IMAGE_BIG = 1;

	private static final String FB_GRAPH = "https://graph.facebook.com/";

	/**
	 * The Graph picture URL of a profile: FB_IMAGE_SMALL for the lists, FB_IMAGE_BIG (480x480) for
	 * contacts and dialogs.
	 */
	public static String getFBImageUrl(int kind, String profileId) {
		if (kind == FB_IMAGE_BIG) {
			return FB_GRAPH + profileId + "/picture?width=480&height=480";
		}
		return FB_GRAPH + profileId + "/picture?type=normal";
	}

	/**
	 * Drawable shown while a profile picture loads.
	 */
	public static int getFBImageLoadingResource() {
		return R.drawable.fb_image_loading;
	}
}
