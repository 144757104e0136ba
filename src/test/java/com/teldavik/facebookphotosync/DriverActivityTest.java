/*
 * Robolectric test of the first screen after launch, with no user signed in. It checks the login
 * and logout buttons, the four left-menu entries read from each row's text view, and that the buy
 * button shows while the thanks image is gone.
 */
package com.teldavik.facebookphotosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start screen with the left menu. */
@RunWith(RobolectricTestRunner.class)
public class DriverActivityTest {

	DriverActivity activity;

	@Before
	public void startApp() throws Exception {
		activity = Host.launch();
	}

	@Test
	public void opensOnTheLogInScreenWithTheLeftMenuAndTheBuyButton() {
		assertEquals("not logged", text(activity.findViewById(R.id.login_profile_name)));
		assertTrue(activity.findViewById(R.id.login_login).isEnabled());
		assertFalse(activity.findViewById(R.id.login_logout).isEnabled());

		ListView menu = (ListView) activity.findViewById(R.id.left_menu_list);
		ListAdapter entries = menu.getAdapter();
		assertEquals(4, entries.getCount());
		String[] expected = {"Log in", "Pairs", "Connect", "Settings"};
		for (int i = 0; i < expected.length; i++) {
			// Each row is built without a recycled view, and its text is read from
			// headerlist_item_text.
			assertEquals(expected[i], text(entries.getView(i, null, menu).findViewById(R.id.headerlist_item_text)));
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.left_menu_buy_button).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.left_menu_image_thanks).getVisibility());
	}

	/**
	 * Shared helper, also used by FacebookTest; it throws ClassCastException unless the view is a
	 * TextView.
	 */
	static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
