/*
 * Hosts one content container and a left SlidingMenu, and swaps whole fragments into the container
 * from a fixed list of five menu fragment classes. onCreate shows the first class in that list,
 * builds the menu and initializes the OplatyHelper singleton. openFragment, back presses and
 * configuration changes all route through setFragment, which skips the swap when a fragment of the
 * requested class is already current. The SimpleFacebook instance sits in a static field that each
 * onResume refreshes, and fbLogin, fbLogout and onActivityResult use it; a successful login starts
 * DownloadService. App receives this activity as its context in onCreate and onStart, and loses it
 * in onDestroy.
 */
package com.teldavik.facebookphotosync;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import application.App;

import billing.OplatyHelper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.sromku.simple.fb.SimpleFacebook;

import fragments.BaseFragment;
import fragments.MenuConnectFragment;
import fragments.MenuHelpFragment;
import fragments.MenuLogInFragment;
import fragments.MenuPairsFragment;
import fragments.MenuSettingsFragment;

import helpers.SocialShareHelper;
import helpers.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.holoeverywhere.app.Activity;
import org.json.JSONArray;

public class DriverActivity extends Activity implements TopbarToggleInterface {


    /**
     * Modes passed to setFragment. Only MODE_CONFIGURATION_CHANGED changes its behavior, by
     * forcing a new instance even when the same class is showing; the other values take the same
     * path.
     */
    public static final int MODE_CLEAR_WHOLE_STACK = 0; // set fragment
    public static final int MODE_ADD_TO_STACK = 1;  // add to stack
    public static final int MODE_CLEAR_TOP = 2;  // clear top
    public static final int MODE_CONFIGURATION_CHANGED = 3;
    /**
     * Static, so it outlives this activity instance. It is null until the first onResume, and
     * onActivityResult, fbLogin and fbLogout require it to be set.
     */
    public static SimpleFacebook mSimpleFacebook;
    public static boolean sDisableFragmentAnimations;
    public boolean REBUILD_FRAGMENT = false;

    /**
     * Order matters: openFragment maps positions 0 to 4 directly onto these entries, so
     * openFragment(3) shows MenuSettingsFragment. Entry 0 is the start screen that onCreate shows
     * and that back navigation returns to.
     */
    public static final ArrayList<Class<?>> arrayMenuFragmentClasses= new ArrayList<Class<?>>(Arrays.asList(MenuLogInFragment.class, MenuPairsFragment.class,MenuConnectFragment.class, MenuSettingsFragment.class, MenuHelpFragment.class));

	/**
	 * Only fragments of these classes are replaced with a fresh instance in
	 * onConfigurationChanged; the others keep their current instance.
	 */
	public static final ArrayList<Class<?>> arrayFragmentsToRebuildClasses= new ArrayList<Class<?>>(Arrays.asList(MenuLogInFragment.class));

	/**
	 * The fragment that setFragment last committed. Its class decides whether a requested swap is
	 * skipped.
	 */
	Fragment currentFragment;

	/**
	 * Created in onCreate; the menu methods below assume onCreate has run.
	 */
	SlidingMenu menu;

    /**
     * fbLogin passes this to SimpleFacebook.login; only onLogin does more than log.
     */
    SimpleFacebook.OnLoginListener onLoginListener = new SimpleFacebook.OnLoginListener() {

        @Override
        public void onFail(String reason) {
            log.it(reason);
        }

        @Override
        public void onException(Throwable throwable) {
            log.it("Bad thing happened: "+ throwable.getMessage());
        }

        @Override
		public void onThinking() {
            log.it("In progress");
        }

        @Override
        public void onLogin() {
            log.it("Logged in");
            // After a successful login, downloading the user's data is handed to DownloadService,
            // with this action string set on the intent.
            Intent msgIntent = new Intent(DriverActivity.this, DownloadService.class);
            msgIntent.setAction("intent_download_user_data");
            startService(msgIntent);
        }

        @Override
        public void onNotAcceptingPermissions() {
            log.it("User didn't accept read permissions");
        }
    };

    /**
     * fbLogout passes this to SimpleFacebook.logout; each callback only logs.
     */
    SimpleFacebook.OnLogoutListener onLogoutListener = new SimpleFacebook.OnLogoutListener() {

        @Override
        public void onFail(String reason) {
            log.it(reason);
        }

        @Override
        public void onException(Throwable throwable) {
            log.it("Bad thing happened " + throwable.getMessage());
        }

        @Override
        public void onThinking() {
            log.it("In progress");
        }

        @Override
        public void onLogout() {
            log.it("You are logged out");
        }
    };



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.default_background));

		initializeActionBar();

		setContentView(R.layout.activity_driver);

        // Hands this activity to App as its context; onStart sets it again and onDestroy clears
        // it.
        App.setContext(this);

		/*
		show init fragment
		 */

		setFragment(arrayMenuFragmentClasses.get(0), null, MODE_CLEAR_TOP, 0);

		/*
		Initialize the Sliding menu
		 */

		menu = new SlidingMenu(this);

		// The menu sits on the left and can be dragged open from anywhere on the content;
		// setMenuReactsToEdge(true) narrows this to the screen margin.
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		
		menu.setFadeDegree(0.35f);

		// SLIDING_WINDOW attaches the menu to the whole window, so the action bar slides along
		// with the content.
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);

		// Must run after the SlidingMenu is created, because it calls setMenu on it.
		initializeLeftMenuFragment();

        OplatyHelper.getInstance().initOplatyHelper();

	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs the result and forwards it to SimpleFacebook. For the two SocialShareHelper session
        // codes it also passes it to super, and it then offers it to OplatyHelper, passing it to
        // super when OplatyHelper does not claim it.
        log.it("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        log.it("res: ");

        // A result can arrive with no intent or no extras, for example when the launched activity
        // was cancelled, so both are checked before the keys are read.
        if(data != null && data.getExtras() != null) {
            Bundle bun = data.getExtras();
            Set<String> keySet = bun.keySet();
            Iterator<String> iter = keySet.iterator();

            log.it("key : value");
            while (iter.hasNext()) {
                String key = iter.next();
                // values may carry access tokens, so only the keys are logged
                log.it(key + " : <hidden>");
            }
        }

        // Android delivers results before onResume, so this uses the static instance set by an
        // earlier onResume; it must not be null here.
        mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);

        if (requestCode == SocialShareHelper.REAUTH_ACTIVITY_CODE || requestCode== SocialShareHelper.SESION_VALID_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
            log.it("has valid sesion code");
        }

        // Pass on the activity result to the helper for handling
        if (!OplatyHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            log.it("onActivityResult handled by IABUtil.");
        }
    }
	
	public void initializeActionBar() {

		setTitle("for Facebook");
		setTitleColor(getResources().getColor(R.color.actionBarTitleColor));
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.actionBarColor));
		getSupportActionBar().setHomeButtonEnabled(true);
		findViewById(android.R.id.text1);
	}

	/**
	 * Only the home button has an action, opening or closing the sliding menu. Returning true for
	 * every item marks each one as handled here.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item){

		switch (item.getItemId()) {
		case android.R.id.home:
			toggleMenu();
			break;

		default:
			break;
		}
		return true;	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);

	}
	
	/**
	 * Inflates container_left_menu as the view that lies behind the content.
	 */
	private void initializeLeftMenuFragment(){
		menu.setMenu(R.layout.container_left_menu);
	}
	
	/**
	 * Shows the menu fragment at position, which must be 0 to 4 as in arrayMenuFragmentClasses;
	 * any other value makes get throw IndexOutOfBoundsException. Each listed position resolves to
	 * MODE_CLEAR_WHOLE_STACK, which is also the default.
	 */
	public void openFragment(int position){

        log.it("open fragment at position: "+String.valueOf(position));
        int mode = MODE_CLEAR_WHOLE_STACK;

        /*
        fragment numbers are 0,1,2,3,4
         */
		
		switch (position) {
		case 0:
		case 1:
		case 2:
            mode = MODE_CLEAR_WHOLE_STACK;
			break;
		case 3:
        case 4:
            mode = MODE_CLEAR_WHOLE_STACK;
			break;
		default:
			break;
		}
		
		setFragment(arrayMenuFragmentClasses.get(position), null, mode, 0);

		// Closes the menu after the swap so that the new content is visible.
		if (menu.isMenuShowing()){
			toggleMenu();
		}
	}

    /**
     * Empties the fragment back stack: the top entry is popped at once, then a pop is queued for
     * each remaining entry by its id, inclusive. popBackStack is asynchronous, so the count and
     * the entries read inside the loop do not change while it runs. Any exception ends the
     * clearing early and is discarded.
     */
    public void clearThemAll(){
        // clean whole stack
        try {
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStackImmediate();

            int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
            for (int i = 0; i < backStackCount; i++) {
                int backStackId = getSupportFragmentManager().getBackStackEntryAt(i).getId();
                fm.popBackStack(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }catch (Exception e){
        }
    }

    /**
     * Replaces the content with a new instance of class c, unless a fragment of that class is
     * already current, in which case it only closes an open menu. MODE_CONFIGURATION_CHANGED skips
     * that check. For example, a call with MenuPairsFragment while a MenuPairsFragment is current
     * commits nothing.
     */
    public void setFragment(Class<?> c, Bundle bundle, int mode, int delay) {

        if(mode!=MODE_CONFIGURATION_CHANGED && currentFragment != null && currentFragment.getClass() == c) {
            if (menu.isMenuShowing()){
                menu.toggle();
            }
        } else {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        try {

            // c needs an accessible no-arg constructor. If creation or the commit fails,
            // currentFragment keeps its old value.
            Fragment fragment = (Fragment) c.newInstance();

            // Custom animations apply only to operations added after this call, so it has to come
            // before replace.
            fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);

                // replace removes whatever fragment is in driver_content_container, so the
                // container holds one fragment at a time; every fragment gets the same tag.
                fragmentTransaction.replace(R.id.driver_content_container, fragment, "my_precious_fragment");
                // commit is asynchronous, so the container can still hold the old fragment until
                // the transaction runs. After onSaveInstanceState, commit throws
                // IllegalStateException, which the last catch swallows.
                fragmentTransaction.commit();
                currentFragment = fragment;

        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }catch (Exception e){

        }
        }
    }

	/**
	 * Back first closes an open menu. Otherwise it returns to the first menu fragment, or finishes
	 * the activity when that fragment is already showing. super.onBackPressed is never called, so
	 * the back key does not pop the fragment back stack.
	 */
	@Override
	public void onBackPressed() {
		

		if (menu.isMenuShowing()){
			menu.toggle();
		}
		else{
			getSupportFragmentManager();
			
			// Checks the fragment that the manager actually holds in the container, not
			// currentFragment.
			if(getCurrentFragment().getClass() != arrayMenuFragmentClasses.get(0)){
				log.it("is not first fragment");

                setFragment(arrayMenuFragmentClasses.get(0), null, MODE_CLEAR_WHOLE_STACK, 0);
			}
			else{
                finish();
			}
		}

	}
	
	private void setReactsToEdge(){
		
		if(currentFragment != null){
			setMenuReactsToEdge(false);			
		}
		else{
			setMenuReactsToEdge(false);						
		}
	}

	/**
	 * Reflects only executed transactions, so right after setFragment commits it can still return
	 * the previous fragment.
	 */
	private Fragment getCurrentFragment(){
		return getSupportFragmentManager().findFragmentById(R.id.driver_content_container);
	}
	
	/**
	 * true limits dragging the menu open to the screen margin; false lets a drag start anywhere on
	 * the content.
	 */
	public void setMenuReactsToEdge(boolean edge_only){

		if(!edge_only){
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
		else{
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		}
		
	}
	
	/**
	 * Closes the menu after i milliseconds. The Handler binds to the calling thread's Looper, so
	 * this must run on a thread that has one, such as the main thread.
	 */
	private void showContentDelayed(int i){
		Handler h = new Handler();		
		h.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				menu.showContent();
				
			}
		}, i);
	}
	
	/**
	 * Required by TopbarToggleInterface; it opens the menu when it is closed and closes it when it
	 * is open.
	 */
	@Override
	public void toggleMenu() {

		if (menu.isMenuShowing()){
			menu.showContent();

		}
		else{
			menu.showMenu();

		}

	}
	
	private class DefaultAsyncTask extends AsyncTask<String, Void, JSONArray> {
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected JSONArray doInBackground(String... params) {

			return null;
		}
		
		@Override
		protected void onPostExecute(JSONArray arrayContacts) {
			

		}
		
		@Override
		protected void onProgressUpdate(Void... values) {

		}
		
	}

    @Override
    public void onDestroy(){
        // Undoes the setContext calls made in onCreate and onStart, before super.onDestroy runs.
        App.setContext(null);
        super.onDestroy();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onStart(){
        // Set again here because a stopped activity comes back through onStart without running
        // onCreate.
        App.setContext(this);
        super.onStart();
    }

    /**
     * Android calls this only when the activity handles the configuration change itself instead of
     * being recreated. Fragments whose classes are in arrayFragmentsToRebuildClasses get a fresh
     * instance, with MODE_CONFIGURATION_CHANGED used to get past the same-class check in
     * setFragment.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        log.it("on orientation change");

        if(arrayFragmentsToRebuildClasses.contains(currentFragment.getClass())){
            setFragment(getCurrentFragment().getClass(), null, MODE_CONFIGURATION_CHANGED, 0);
        }

    }



    @Override
    public void onResume(){
        super.onResume();

        /**
         * Get SimpleFacebook instance
         */
        mSimpleFacebook = SimpleFacebook.getInstance(this);
    }

    public SimpleFacebook getSimpleFacebook() {
        return mSimpleFacebook;
    }

    /**
     * Initializes through SocialShareHelper, then starts the login; the outcome arrives through
     * onLoginListener. Exceptions, including one from a null mSimpleFacebook, are printed and
     * dropped.
     */
    public void fbLogin() {
        try {
            SocialShareHelper.initSimpleFacebook();
            mSimpleFacebook.login(onLoginListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The outcome arrives through onLogoutListener; exceptions are printed and dropped.
     */
    public void fbLogout() {
        try {
            mSimpleFacebook.logout(onLogoutListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the fragment in menu_fragment_id, and then the current content fragment, to reload
     * their data. Both are cast to BaseFragment. A missing fragment or one of another type throws,
     * the exception is discarded, and if the menu fragment fails the content fragment is not
     * reloaded.
     */
    public void updateUiOnBuyItemUpdate() {
        try {
            ((BaseFragment) (getSupportFragmentManager().findFragmentById(R.id.menu_fragment_id))).reloadViewData();
            ((BaseFragment) (getCurrentFragment())).reloadViewData();

        } catch (Exception e) {
        }
    }
}
