/*
 * Empty subclass of SlidingFragmentActivity that adds no behavior of its own.
 */
package com.teldavik.facebookphotosync;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

public class BaseActivity extends SlidingFragmentActivity{
	
}
