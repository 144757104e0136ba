/*
 * Shows the saved Facebook user's picture and name with login and logout buttons, reading the user
 * from PreferencesHelper. reloadViewData enables one of the two buttons depending on whether a
 * user is saved, and fills in or resets the picture and name. Both buttons share one click
 * listener that dispatches by view id to DriverActivity. processIntent reloads the view or starts
 * a login for the two actions listed in getIntentToProccess.
 */
package fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;
import com.teldavik.facebookphotosync.DriverActivity;
import com.teldavik.facebookphotosync.PreferencesHelper;
import com.teldavik.facebookphotosync.R;
import com.teldavik.facebookphotosync.UniversalBroadcastInterface;

import customWidgets.RobotoTV;

import helpers.log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fragment with its own view <br>
 * Implements UniversalBroadcastInterface, used for receiving intents<br>
 * <p/>
 * if we have a saved facebook user in preferences<br>
 * profile picture and name will be shown in this menu fragment<br>
 */
public class MenuLogInFragment extends BaseFragment implements UniversalBroadcastInterface {

    /**
     * These views are bound in initViewElements, and reloadViewData uses them without null checks,
     * so it must not run before onCreateView.
     */
    ProfilePictureView imgProfilePicture;
    RobotoTV txtUserName;
    RobotoTV btnLogin;
    RobotoTV btnLogout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.menu_fragment_log_in, container, false);

        initViewElements(v);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Find the sub views and set up the login / logout buttons
     *
     * @param v View on which to find sub elements
     */
    public void initViewElements(View v) {
        btnLogin = (RobotoTV) v.findViewById(R.id.login_login);
        btnLogout = (RobotoTV) v.findViewById(R.id.login_logout);

        imgProfilePicture = (ProfilePictureView) v.findViewById(R.id.login_profile_picture);
        txtUserName = (RobotoTV) v.findViewById(R.id.login_profile_name);

        // Until reloadViewData runs, the view shows the logged-out label.
        imgProfilePicture.setPresetSize(ProfilePictureView.NORMAL);
        txtUserName.setText("not logged");

        View.OnClickListener onBtnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dispatches by view id so one listener serves both buttons; any other id is
                // ignored.
                switch (v.getId()) {
                    case R.id.login_login: {
                        fbLogin();
                        break;
                    }
                    case R.id.login_logout: {
                        fbLogout();
                        break;
                    }
                }
            }
        };

        readDataFromPreferences();

        btnLogin.setOnClickListener(onBtnClickListener);
        btnLogout.setOnClickListener(onBtnClickListener);
    }

    public void readDataFromPreferences() {
    }

    /**
     * Button click callback function for login<br>
     * calls fb login handler in driver activity
     */
    public void fbLogin() {
        ((DriverActivity) getActivity()).fbLogin();
    }

    /**
     * Button click callback function for logout
     * calls fb logout handler in driver activity
     */
    public void fbLogout() {
        ((DriverActivity) getActivity()).fbLogout();

        // The saved user is cleared after the activity logout and before the reload, so the view
        // is rebuilt from the cleared preferences.
        PreferencesHelper.fbUserClear();

        reloadViewData();
    }

    @Override
    public void reloadViewData() {
        GraphUser gum = PreferencesHelper.fbuserLoad();

        // With a saved user, login is disabled and logout enabled; without one it is the reverse,
        // so only one action is available at a time.
        if (gum != null) {
            imgProfilePicture.setProfileId(gum.getId());
            txtUserName.setText(gum.getFirstName() + " " + gum.getLastName());

            btnLogin.setEnabled(false);
            btnLogout.setEnabled(true);
        } else {
            btnLogin.setEnabled(true);
            btnLogout.setEnabled(false);

            // Resets the picture's profile id and the label to the logged-out state.
            imgProfilePicture.setProfileId("");
            txtUserName.setText("not logged");
        }

    }

    @Override
    public void processIntent(String action) {
        log.it("process user intent in menu log in");

        // User data triggers a view refresh, an invalid session starts a login through
        // DriverActivity, and other actions are ignored.
        if ("intent_info_download_user_data".equals(action)) {
            reloadViewData();
        } else if ("intent_session_not_valid".equals(action)) {
            ((DriverActivity) getActivity()).fbLogin();
        }
    }

    @Override
    public ArrayList<String> getIntentToProccess() {
        return new ArrayList<String>(Arrays.asList(
                "intent_info_download_user_data",
                "intent_session_not_valid"));
    }

    /**
     * Handles the change only by logging it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        log.it("on orientation change");
    }
}
