/*
 * Scales sizes, margins, paddings and text sizes given in pixels of a 960x640 design mockup to the
 * current screen, using one static scale factor. initilize reads the display density and calls
 * recalculateSize, which measures the display through the Activity's WindowManager and decides
 * whether width or height drives SCALE_RATIO. getInstance runs this setup lazily with App's screen
 * context. The setters multiply their mockup values by SCALE_RATIO, and the LimitedEdition
 * variants cap that factor at MAX_ACCEPTABLE_RATIO. The scaling state is static, so every instance
 * uses the latest recalculation.
 */
package helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import application.App;

@SuppressWarnings("deprecation")
public class GraphicEngine {

	/**
	 * Design reference size in pixels; its height-to-width ratio is 640 / 960 ≈ 0.667.
	 */
	public static final int MOCKUP_WIDTH = 960;
	public static final int MOCKUP_HEIGHT = 640;
	/**
	 * Cap on the factor used by the LimitedEdition methods, so those elements grow to at most 1.4
	 * times their mockup size.
	 */
	public static final float MAX_ACCEPTABLE_RATIO = 1.4f;

	/**
	 * Defaults that hold only until recalculateSize reads the real display.
	 */
	private static int SCREEN_WIDTH = 480;
	private static int SCREEN_HEIGHT = 800;

	/**
	 * Zero until recalculateSize runs, so any scaled value computed before then comes out as 0.
	 */
	public static float SCALE_RATIO = 0f;
	public static boolean USE_WIDTH_REFERENCE = true;

	/**
	 * Density the mockup was drawn for; IMAGE_RESIZE_DPI_RATIO starts at 1 because SCREEN_DPI
	 * starts equal to it.
	 */
	public static final float MOCKUP_DPI = 1.5f;
	public static float SCREEN_DPI = MOCKUP_DPI;
	public static float IMAGE_RESIZE_DPI_RATIO = SCREEN_DPI / MOCKUP_DPI;

	private static GraphicEngine ge = null;

	private GraphicEngine() {
	}

	//can be invoked many times without problem
	@SuppressWarnings({ "static-access" })
	public static void initilize(Context context) {

		// On a density 3.0 screen the ratio becomes 1.5 / 3.0 = 0.5, which turns intrinsic
		// drawable pixels back into mockup-density pixels.
		SCREEN_DPI = context.getResources().getDisplayMetrics().density;
		IMAGE_RESIZE_DPI_RATIO = MOCKUP_DPI / SCREEN_DPI;
		log.it("image_resize_dpi_ratio", IMAGE_RESIZE_DPI_RATIO);

		recalculateSize(context);
		ge = new GraphicEngine();
	}

	@SuppressWarnings({ "deprecation" })
	public static void recalculateSize(Context context) {
		Point size = new Point();
		// The context must be an Activity; any other Context fails this cast with a
		// ClassCastException.
		WindowManager w = ((Activity) context).getWindowManager();

		Display d = w.getDefaultDisplay();
		int Measuredwidth = d.getWidth();
		SCREEN_HEIGHT = d.getHeight();
		SCREEN_WIDTH = Measuredwidth;

		float screen_ratio = (float) SCREEN_HEIGHT / SCREEN_WIDTH;
		float mockup_ratio = (float) MOCKUP_HEIGHT / MOCKUP_WIDTH;
		log.it("screen ration", screen_ratio);
		log.it("mockup ratio", mockup_ratio);

		// Screens taller relative to their width than the mockup are scaled by width so the design
		// fits across; all others are scaled by height.
		if(screen_ratio > mockup_ratio) {
			USE_WIDTH_REFERENCE = true;
		}
		else { //ekran ma mniejsza proporcje: H/Sz niz mockup
			USE_WIDTH_REFERENCE = false;
		}

		// Portrait 1080x1920: 1920 / 1080 ≈ 1.78 > 0.667, so the ratio is 1080 / 960 = 1.125.
		// Landscape 1920x1080: 0.5625 < 0.667, so the ratio is 1080 / 640 = 1.6875.
		SCALE_RATIO = USE_WIDTH_REFERENCE ? (float) SCREEN_WIDTH / MOCKUP_WIDTH : (float) SCREEN_HEIGHT / MOCKUP_HEIGHT;
		log.it("scale_ratio" + SCALE_RATIO);
	}

	public static GraphicEngine getInstance() {
		// The first call initialises from App.getScreenContext(), which must be an Activity for
		// recalculateSize.
		if(ge == null) {
			log.it("initialize ge");
			initilize(App.getScreenContext());
		}

		return ge;
	}

	/**
	 * Unlike setPosition, the margins are applied unscaled. The view's LayoutParams must be
	 * RelativeLayout ones or the cast fails.
	 */
	public void setMarginsRelative(View v, int left, int top, int right, int bottom) {

		RelativeLayout.LayoutParams rlp =
				(RelativeLayout.LayoutParams) v.getLayoutParams();

		rlp.setMargins(left, top, right, bottom);
		v.setLayoutParams(rlp);
	}

	public void setSizeWidth(View v, int width_original) {

		// The cast truncates toward zero: 100 mockup pixels at ratio 1.125 give 112.
		int width = (int) (width_original * SCALE_RATIO);

		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.width = width;
		v.setLayoutParams(lp);
	}

	public void setSizeHeight(View v, int height_original) {

		int height = (int) (height_original * SCALE_RATIO);

		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.height = height;
		v.setLayoutParams(lp);
	}		

	public void setSize(Activity activity, int v_id, int width_original, int height_original) {
		setSize(activity.findViewById(v_id), width_original, height_original);
	}

	/**
	 * IMAGE_RESIZE_DPI_RATIO turns the drawable's intrinsic size into mockup-density pixels before
	 * setSize applies SCALE_RATIO. E.g. a 300px intrinsic width at density 3.0 becomes 150, then
	 * 168 at scale 1.125. The ImageView must have a drawable.
	 */
	public void setSizeAutomatic(ImageView v) {
		log.it("=> w", "h", (int) (v.getDrawable().getIntrinsicWidth() * IMAGE_RESIZE_DPI_RATIO), (int) (v.getDrawable().getIntrinsicHeight() * IMAGE_RESIZE_DPI_RATIO));
		setSize(v, //we want specific dp size so we disregard dpi multiplier
				(int) (v.getDrawable().getIntrinsicWidth() * IMAGE_RESIZE_DPI_RATIO), 
				(int) (v.getDrawable().getIntrinsicHeight() * IMAGE_RESIZE_DPI_RATIO));
	}

	public void setSize(View v, int width_original, int height_original) {

		int width = (int) (width_original * SCALE_RATIO);
		int height = (int) (height_original * SCALE_RATIO);

		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.width = width;
		lp.height = height;
		v.setLayoutParams(lp);
	}	

	@SuppressWarnings("static-access")
	public void setSizeLimitedEdition(View v, int width_original, int height_original) {

		// With SCALE_RATIO 1.6875 the cap gives 1.4, so a 100 by 50 mockup view becomes 140 by 70;
		// below the cap it matches setSize.
		float scale = SCALE_RATIO > MAX_ACCEPTABLE_RATIO ? MAX_ACCEPTABLE_RATIO : SCALE_RATIO;

		int width = (int) (width_original * scale);
		int height = (int) (height_original * scale);

		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.width = width;
		lp.height = height;
		v.setLayoutParams(lp);
	}

	@SuppressWarnings("static-access")
	public float getScaleRatioLimitedEdition() {
		float scale = SCALE_RATIO > MAX_ACCEPTABLE_RATIO ? MAX_ACCEPTABLE_RATIO : SCALE_RATIO;
		return scale;
	}

	public int getScreenWidth() {
		return SCREEN_WIDTH;
	}

	public void setTextSize(TextView v, int text_size) {

		int size = (int) (text_size * SCALE_RATIO);

		// Raw pixels are used because the scaled mockup value is already a device pixel size.
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, //we get app dimension, so we need to covert to devices pixels
				size);

	}

	@SuppressWarnings("static-access")
	public void setTextSizeLimitedEdition(TextView v, int text_size) {

		// Same cap as getScaleRatioLimitedEdition, applied before truncating to an int.
		int size = SCALE_RATIO > MAX_ACCEPTABLE_RATIO ? (int) (text_size * MAX_ACCEPTABLE_RATIO) : (int) (text_size * SCALE_RATIO);

		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, //we get app dimension, so we need to covert to devices pixels
				size);

	}

	//vertical padding is a fifth of the scaled text size
	public void setButtonTextSize(Button v, int text_size) {

		// Padding uses integer division: text 30 at ratio 1.125 gives size 33 and padding 6 above
		// and below.
		int size = (int) (text_size * SCALE_RATIO);
		int padding_size = size / 5;

		v.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				size);
		v.setPadding(0, padding_size, 0, padding_size);
	}

	public void setButtonTextSizeMinusPadding(Button v, int text_size) {

		int size = (int) (text_size * SCALE_RATIO);
		int padding_size = size / 5;

		v.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				size);
		// Same sizing as setButtonTextSize, but the fifth is applied as negative padding on all
		// four sides.
		v.setPadding(-padding_size, -padding_size, -padding_size, -padding_size);
	}

	public void setButtonSize(Button v, int width_original, int height_original) {

		int width = (int) (width_original * SCALE_RATIO);
		int height = (int) (height_original * SCALE_RATIO);

		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.width = width;
		lp.height = height;
		v.setLayoutParams(lp);
	}

	/**
	 * Scales the bitmap to the mockup size times SCALE_RATIO without filtering. The drawable must
	 * be a BitmapDrawable or the cast fails.
	 */
	public Drawable getResizedDrawable(Drawable image, int width_original, int height_original) {

		int width = (int) (width_original * SCALE_RATIO);
		int height = (int) (height_original * SCALE_RATIO);

		Bitmap bitmapOrig = 
				Bitmap.createScaledBitmap(((BitmapDrawable)image).getBitmap(), width, height, false);

		return new BitmapDrawable(bitmapOrig);

	}

	/**
	 * Scaled margins for a view whose LayoutParams are RelativeLayout ones. The Frame and Linear
	 * variants below differ only in the LayoutParams type they cast to, which must match the
	 * view's parent.
	 */
	public void setPosition(View v, Integer left, int top, int right, int bottom) {

		RelativeLayout.LayoutParams rlp =
				(RelativeLayout.LayoutParams) v.getLayoutParams();

		rlp.setMargins((int) (left * SCALE_RATIO), (int) (top * SCALE_RATIO), 
				(int) (right * SCALE_RATIO), (int) (bottom * SCALE_RATIO));

		v.setLayoutParams(rlp);
	}

	public void setPositionFrame(View v, Integer left, int top, int right, int bottom) {

		FrameLayout.LayoutParams rlp =
				(FrameLayout.LayoutParams) v.getLayoutParams();

		rlp.setMargins((int) (left * SCALE_RATIO), (int) (top * SCALE_RATIO), 
				(int) (right * SCALE_RATIO), (int) (bottom * SCALE_RATIO));

		v.setLayoutParams(rlp);
	}

	public void setPositionLinear(View v, Integer left, int top, int right, int bottom) {

		LinearLayout.LayoutParams rlp = 
				(LinearLayout.LayoutParams) v.getLayoutParams();

		rlp.setMargins((int) (left * SCALE_RATIO), (int) (top * SCALE_RATIO), 
				(int) (right * SCALE_RATIO), (int) (bottom * SCALE_RATIO));

		v.setLayoutParams(rlp);
	}
	@SuppressWarnings("static-access")
	public void setPositionLinearLimitedEdition(View v, Integer left, int top, int right, int bottom) {

		float scale = SCALE_RATIO > MAX_ACCEPTABLE_RATIO ? MAX_ACCEPTABLE_RATIO : SCALE_RATIO;

		LinearLayout.LayoutParams rlp = 
				(LinearLayout.LayoutParams) v.getLayoutParams();

		rlp.setMargins((int) (left * scale), (int) (top * scale), 
				(int) (right * scale), (int) (bottom * scale));

		v.setLayoutParams(rlp);
	}

	/**
	 * Scales padding instead of margins, so no LayoutParams cast is involved and any parent works.
	 */
	public void setPositionPadding(View v, Integer left, int top, int right, int bottom) {

		v.setPadding((int) (left * SCALE_RATIO), (int) (top * SCALE_RATIO), 
				(int) (right * SCALE_RATIO), (int) (bottom * SCALE_RATIO));
	}

	public void setPositionPaddingLimitedEdition(View v, Integer left, int top, int right, int bottom) {

		float scale = SCALE_RATIO > MAX_ACCEPTABLE_RATIO ? MAX_ACCEPTABLE_RATIO : SCALE_RATIO;

		v.setPadding((int) (left * scale), (int) (top * scale), 
				(int) (right * scale), (int) (bottom * scale));
	}

	public float getScaleRatio() {
		return SCALE_RATIO;	
	}

}
