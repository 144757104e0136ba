package com.teldavik.facebookphotosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.foound.widget.AmazingListView;

import customWidgets.RobotoEditView;

import fragments.ExampleAmazingListFragment;

import helpers.CzcionkiCustomowe;
import helpers.GraphicEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The example sectioned list, the Roboto widgets and GraphicEngine. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	DriverActivity activity;

	@Before
	public void startApp() throws Exception {
		activity = Host.launch();
	}

	@Test
	public void theExampleListShowsItsSectionsWithThePinnedHeader() {
		activity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.driver_content_container, new ExampleAmazingListFragment(), "my_precious_fragment").commit();
		// Settling runs the committed transaction and a layout pass, and AmazingListView's
		// onLayout writes the first visible row's section into the header.
		Host.settle();
		AmazingListView list = (AmazingListView) activity.findViewById(R.id.lsComposer);
		// The header is a private field of AmazingListView, so it is read by reflection.
		TextView header = ReflectionHelpers.getField(list, "pinnedHeader");
		assertEquals("Bach", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("Baroque", header.getText().toString());

		// laid out over the top of the list, across its width
		assertEquals(0, header.getTop());
		assertEquals(list.getWidth(), header.getWidth());
		assertTrue(header.getHeight() > 0);

		list.setSelection(7);
		// The new selection needs another layout pass before the header shows the new first row's
		// section.
		Host.settle();
		assertEquals("Boccherini", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("Classical", header.getText().toString());
	}

	@Test
	public void robotoTextViewsOfTheLogInScreenTakeTheirFontType() {
		// menu_fragment_log_in: the name has fontType 3, the buttons 2
		assertEquals("fonts/Roboto-Bold.ttf", font(activity.findViewById(R.id.login_profile_name)));
		assertEquals("fonts/Roboto-Medium.ttf", font(activity.findViewById(R.id.login_login)));
	}

	@Test
	public void robotoEditViewTakesItsFontTypeAndIsRegularWithoutIt() {
		// fontType 3 gives Bold here too, and a view with no fontType attribute falls back to
		// Regular.
		assertEquals("fonts/Roboto-Bold.ttf", font(new RobotoEditView(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.fontType, "3").build())));
		assertEquals("fonts/Roboto-Regular.ttf", font(new RobotoEditView(activity, Robolectric.buildAttributeSet().build())));
	}

	@Test
	public void initFontsLoadsAgencyOnce() {
		// GRA_POINTS is static and lives for the whole run, so clearing it makes the first
		// initFonts call do the load.
		CzcionkiCustomowe.GRA_POINTS = null;
		CzcionkiCustomowe.initFonts();
		Typeface agency = CzcionkiCustomowe.GRA_POINTS;
		assertEquals("fonts/AGENCYB.TTF", shadowOf(agency).getFontDescription().getFamilyName());
		CzcionkiCustomowe.initFonts();
		// The second call must leave the loaded typeface in place rather than create a new one.
		assertSame(agency, CzcionkiCustomowe.GRA_POINTS);
	}

	/** 480x800: taller than the mockup, so its width sets the ratio, 480/960. */
	@Test
	@Config(qualifiers = "w480dp-h800dp-mdpi")
	public void graphicEngineScalesTheMockupByTheScreenWidth() {
		GraphicEngine ge = GraphicEngine.getInstance();
		// The view's LinearLayout parent gives it LinearLayout.LayoutParams, the type
		// assertLaidOut casts to.
		TextView view = viewInLinearLayout();
		ge.setSize(view, 200, 100);
		ge.setPositionLinear(view, 20, 40, 60, 80);
		ge.setPositionPadding(view, 10, 20, 30, 40);
		ge.setTextSize(view, 30);
		// At ratio 0.5, a size of 200x100 becomes 100x50 and margins of 20, 40, 60, 80 become 10,
		// 20, 30, 40.
		assertLaidOut(view, 100, 50, 10, 20, 30, 40);
		// Padding and text size are halved too: 10 becomes 5, 40 becomes 20 and 30 becomes 15.
		assertEquals(5, view.getPaddingLeft());
		assertEquals(20, view.getPaddingBottom());
		assertEquals(15f, view.getTextSize(), 0f);
	}

	/** 1920x1200: wider than the mockup, so its height sets the ratio, 1200/640 = 1.875; capped at 1.4. */
	@Test
	@Config(qualifiers = "w1920dp-h1200dp-mdpi")
	public void graphicEngineScalesByTheScreenHeightAndCapsTheLimitedEdition() {
		GraphicEngine ge = GraphicEngine.getInstance();
		TextView view = viewInLinearLayout();
		ge.setSize(view, 200, 100);
		// 200 times 1.875 is 375, and 187.5 is expected as 187; the margins stay 0.
		assertLaidOut(view, 375, 187, 0, 0, 0, 0);

		// The limited-edition calls overwrite the same layout params, using 1.4 instead of 1.875.
		ge.setSizeLimitedEdition(view, 200, 100);
		ge.setPositionLinearLimitedEdition(view, 10, 20, 30, 40);
		ge.setPositionPaddingLimitedEdition(view, 10, 20, 30, 40);
		ge.setTextSizeLimitedEdition(view, 30);
		// At 1.4, 200x100 becomes 280x140, and 10, 20, 30, 40 become 14, 28, 42, 56.
		assertLaidOut(view, 280, 140, 14, 28, 42, 56);
		assertEquals(14, view.getPaddingLeft());
		assertEquals(56, view.getPaddingBottom());
		// The text size of 30 becomes 42 at 1.4.
		assertEquals(42f, view.getTextSize(), 0f);
		assertEquals(1.4f, ge.getScaleRatioLimitedEdition(), 0f);
	}

	private TextView viewInLinearLayout() {
		LinearLayout parent = new LinearLayout(activity);
		TextView view = new TextView(activity);
		parent.addView(view);
		return view;
	}

	private static void assertLaidOut(TextView view, int width, int height, int left, int top, int right, int bottom) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		assertEquals(width, lp.width);
		assertEquals(height, lp.height);
		assertEquals(left, lp.leftMargin);
		assertEquals(top, lp.topMargin);
		assertEquals(right, lp.rightMargin);
		assertEquals(bottom, lp.bottomMargin);
	}

	/** The font file the view's typeface was loaded from. */
	private static String font(View view) {
		// Only a view whose typeface has a Robolectric shadow with a font description can be
		// checked this way.
		return shadowOf(((TextView) view).getTypeface()).getFontDescription().getFamilyName();
	}
}
