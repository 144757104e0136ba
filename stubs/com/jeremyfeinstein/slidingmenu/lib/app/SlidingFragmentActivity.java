/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity (not served by any
 * registry). BaseActivity extends it and calls nothing on it, so it is a plain FragmentActivity;
 * a screen that wants the menu builds a SlidingMenu and attaches it itself (as DriverActivity does).
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;

public class SlidingFragmentActivity extends FragmentActivity {
}
