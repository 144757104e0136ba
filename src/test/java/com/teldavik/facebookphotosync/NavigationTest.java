/*
 * Drives DriverActivity's navigation through the same entry points the window and system use: menu
 * item selection, list item clicks, back presses and configuration changes. Each test begins as a
 * new process via Host.start, builds the activity to the resumed state and settles the main
 * looper, so the login screen is shown. Results are read from the fragment in
 * driver_content_container and from the menu's showing flag.
 */
package com.teldavik.facebookphotosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import fragments.MenuHelpFragment;
import fragments.MenuLogInFragment;
import fragments.MenuPairsFragment;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The left menu, the action bar's home button, back, Help and the configuration change. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/**
	 * Kept, unlike in tests that use Host.launch, because rotate delivers configuration changes
	 * through it.
	 */
	ActivityController<DriverActivity> controller;
	DriverActivity activity;

	@Before
	public void startApp() throws Exception {
		Host.start();
		controller = Robolectric.buildActivity(DriverActivity.class).setup();
		activity = controller.get();
		Host.settle();
	}

	@Test
	public void homeTogglesTheMenuAnEntryOpensItsScreenAndBackReturnsToLogIn() {
		home();
		assertTrue(activity.menu.isMenuShowing());
		ListView entries = (ListView) activity.findViewById(R.id.left_menu_list);
		// getView builds the row the click listener receives; position 1 (id 1) is the pairs
		// entry, the same screen openFragment(1) opens.
		entries.performItemClick(entries.getAdapter().getView(1, null, entries), 1, 1);
		Host.settle();
		assertTrue(shown() instanceof MenuPairsFragment);
		assertFalse(activity.menu.isMenuShowing());

		// Back from the pairs screen returns to the login screen, not out of the app.
		activity.onBackPressed();
		Host.settle();
		assertTrue(shown() instanceof MenuLogInFragment);
		// Two presses toggle the menu open, then shut, so it ends hidden.
		home();
		home();
		assertFalse(activity.menu.isMenuShowing());
	}

	@Test
	public void backClosesAnOpenMenuElseFinishesFromTheLogInScreen() {
		home();
		// The first back only closes the open menu; the second, with the menu closed on the login
		// screen, finishes the activity.
		activity.onBackPressed();
		assertFalse(activity.menu.isMenuShowing());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void openingTheShownScreenOnlyClosesTheMenu() {
		Fragment logIn = shown();
		home();
		// Index 0 is the login screen already shown, so the same fragment instance stays and only
		// the menu closes.
		activity.openFragment(0);
		Host.settle();
		assertSame(logIn, shown());
		assertFalse(activity.menu.isMenuShowing());
	}

	@Test
	public void openFragment4ShowsTheHelpText() {
		activity.openFragment(4);
		Host.settle();
		assertTrue(shown() instanceof MenuHelpFragment);
		String help = activity.getText(R.string.help_text).toString();
		ArrayList<View> texts = new ArrayList<View>();
		// findViewsWithText matches on contained text, ignoring case, so exactly one view is
		// expected and its full text is then compared.
		shown().getView().findViewsWithText(texts, help, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, texts.size());
		assertEquals(help, ((TextView) texts.get(0)).getText().toString());
	}

	@Test
	public void aConfigurationChangeRebuildsOnlyTheLogInScreen() {
		Fragment logIn = shown();
		rotate(Configuration.ORIENTATION_LANDSCAPE);
		assertTrue(shown() instanceof MenuLogInFragment);
		// In landscape the login screen is a new fragment instance.
		assertNotSame(logIn, shown());

		activity.openFragment(1);
		Host.settle();
		Fragment pairs = shown();
		rotate(Configuration.ORIENTATION_PORTRAIT);
		// The pairs screen keeps its instance and the activity object is not replaced.
		assertSame(pairs, shown());
		assertSame(activity, controller.get());
	}

	/** The action bar's home button, as the window delivers its click. */
	private void home() {
		// A RoboMenuItem with android.R.id.home stands for the action bar's home button.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
	}

	private void rotate(int orientation) {
		// Copies the current configuration so only the orientation differs.
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = orientation;
		controller.configurationChange(config);
		Host.settle();
	}

	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.driver_content_container);
	}
}
