/*
 * Shows phone contacts in the left list and cached Facebook friends in the right list, lets the
 * user select one of each, and saves them as a pair through PreferencesHelper. Both lists are
 * filled by reloadViewData: local contacts come from an AsyncTask calling DownloadService, and
 * remote friends come from the preferences cache. Each reload reapplies the matching search box
 * text as a filter. The options menu is rebuilt in onPrepareOptionsMenu, and the add and
 * auto-connect items are enabled from the adapters' selection and content. Downloads and auto
 * pairing are started as DownloadService intents, and processIntent reacts to the actions listed
 * in getIntentToProccess by reloading, logging in or opening a session.
 */
package fragments;

import adapters.ConnectLocalAdapter;
import adapters.ConnectRemoteAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import appspecific.UtilsSpecific;

import com.facebook.model.GraphUser;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teldavik.facebookphotosync.DownloadService;
import com.teldavik.facebookphotosync.DriverActivity;
import com.teldavik.facebookphotosync.PreferencesHelper;
import com.teldavik.facebookphotosync.R;
import com.teldavik.facebookphotosync.UniversalBroadcastInterface;

import helpers.Overlord;
import helpers.SocialShareHelper;
import helpers.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Main menu fragment which will show two lists<br>
 * containing facebook friends list and phone contacts list<br>
 * Top menu contains buttons for pair adding<br>
 *
 */
public class MenuConnectFragment extends BaseFragment implements UniversalBroadcastInterface, SocialShareHelper.IFacebookApiCall {

    public static final boolean MOCK_DATA = false;

    ListView listPhone;
    ListView listRemote;

    EditText edtSearchLocal;
    EditText edtSearchRemote;
    View searchView;

    /**
     * Null until onPrepareOptionsMenu first runs, and replaced by a new item each time the menu is
     * inflated again, which is why other methods check for null before using these.
     */
    MenuItem menuAdd;
    MenuItem menuAutoConnect;

    /**
     * Each adapter keeps its own selected position; connectPair needs one in each, and both are
     * reset to -1 once a pair is stored.
     */
    ConnectLocalAdapter adapterLocal;
    ConnectRemoteAdapter adapterRemote;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.menu_fragment_connect, container, false);

        listPhone = (ListView) v.findViewById(R.id.connect_list_left);
        listRemote = (ListView) v.findViewById(R.id.connect_list_right);

        searchView = v.findViewById(R.id.connect_search_box_layout_id);
        edtSearchLocal = (EditText) v.findViewById(R.id.connect_search_box_left);
        edtSearchRemote = (EditText) v.findViewById(R.id.connect_search_box_right);

        adapterLocal = new ConnectLocalAdapter(getActivity());
        adapterRemote = new ConnectRemoteAdapter(getActivity());

        listPhone.setAdapter(adapterLocal);
        listRemote.setAdapter(adapterRemote);

        // Tapping a row only marks it selected and re-evaluates the add item; nothing is stored
        // until the add item is used.
        listPhone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                adapterLocal.setSelectedItem(position);
                setMenuAddButton();
            }
        });

        listRemote.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                adapterRemote.setSelectedItem(position);
                setMenuAddButton();
            }
        });
        listRemote.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {

                // The row is expected to be a JSONObject with an id field; a different type or a
                // missing key lands in the catch, and no dialog opens.
                try {
                    JSONObject jobj = (JSONObject) adapter.getItemAtPosition(position);
                    showRemoteLongClick(jobj.getString("id"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        edtSearchLocal.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
                // The filter key is lowercased with Locale.US, the same form reloadViewData uses
                // when it reapplies the filter, so a list keeps its filter after new content
                // arrives.
                adapterLocal.getFilter().filter(edtSearchLocal.getText().toString().toLowerCase(Locale.US));
            }
        });

        edtSearchRemote.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
                adapterRemote.getFilter().filter(edtSearchRemote.getText().toString().toLowerCase(Locale.US));
            }
        });

        // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu callbacks
        // are not invoked.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs on every view creation, so each recreated view asks for a fresh friends download
        // whenever a Facebook user is saved.
        getFBFriendsList();
    }

    /**
     * Enables the add button when an item is selected in both lists
     * and asks the activity to rebuild its options menu
     */
    public void setMenuAddButton() {
        // For example, with a contact selected but no friend selected, the add item becomes
        // disabled; before the menu is first prepared, only the menu refresh below happens.
        if (menuAdd != null && adapterLocal != null && adapterRemote != null) {
            menuAdd.setEnabled(adapterLocal.isSelected() && adapterRemote.isSelected());
        }

        try {
            // invalidateOptionsMenu makes onPrepareOptionsMenu run again; where the method is
            // absent, the NoSuchMethodError is only printed and the menu keeps its state until it
            // is next prepared.
            getActivity().invalidateOptionsMenu();
        } catch (java.lang.NoSuchMethodError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // menu items are only looked up in onPrepareOptionsMenu
        if (menuAdd != null) {
            menuAdd.setEnabled(adapterLocal.isSelected() && adapterRemote.isSelected());
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and inflated afresh on each prepare, so menuAdd and menuAutoConnect
        // are rebound and every listener below is attached to the new items.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_connect, menu);

        MenuItem itemSearch = menu.findItem(R.id.action_search);
        menuAdd = menu.findItem(R.id.action_add);
        menuAutoConnect = menu.findItem(R.id.action_auto_connect);

        menuAdd.setEnabled(adapterLocal.isSelected()
                && adapterRemote.isSelected());

        itemSearch.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean b = false;
                // This toggles the box: if it is visible, b is true, the box goes to GONE and the
                // keyboard is hidden; if it is hidden, it becomes VISIBLE and searchKeyboard(true)
                // does nothing, since that method only acts on false.
                if (searchView.getVisibility() == View.VISIBLE) {
                    b = true;
                }
                searchView.setVisibility(b ? View.GONE : View.VISIBLE);
                searchKeyboard(b ? false : true);
                return false;
            }
        });

        menuAdd.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                connectPair();
                // The toast appears after connectPair returns, whether or not the pair JSON could
                // be built.
                Toast.makeText(getActivity(), "Pair added to your list.", Toast.LENGTH_LONG).show();
                return false;
            }
        });

        menuAutoConnect.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // While DownloadService reports an auto pairing run, no new one is started, but
                // the item is disabled in both cases.
                if (!DownloadService.isAutoPairsUpdating()) {
                    Overlord.showToast("Auto pairs started.");
                    autoConnectPairs();
                }
                menuAutoConnect.setEnabled(false);

                return false;
            }
        });
        // Auto-connect needs no run in progress and at least one row in each adapter.
        menuAutoConnect.setEnabled(!DownloadService.isAutoPairsUpdating() &&
                isAdaptersNotEmpty());
    }

    /**
     * Take the selected items from both lists<br>
     * remove them from visible adapters<br>
     * add them to shared preferences list<br>
     */
    public void connectPair() {
        // Both selected objects are read before the selections are cleared to -1; doing these
        // steps the other way round would lose the selection.
        final JSONObject jLocal = adapterLocal.getSelectedItem();
        final JSONObject jRemote = adapterRemote.getSelectedItem();

        adapterLocal.setSelectedItem(-1);
        adapterRemote.setSelectedItem(-1);

        final JSONObject jPair = new JSONObject();

        try {
            jPair.put("pairs_object_local", jLocal);
            jPair.put("pairs_object_remote", jRemote);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // The stored pair carries both full JSON rows, under pairs_object_local and
        // pairs_object_remote.
        PreferencesHelper.pairsAddPair(jPair);

        // Reloading reruns the local contacts task and resets the remote list from the friends
        // cache; the add item then stays disabled because neither list has a selection.
        reloadViewData();
        menuAdd.setEnabled(false);

        try {
            String sinfo = jLocal.getString("pairs_local_name") +
                    " -> " +
                    jRemote.getString("first_name") +
                    " " +
                    jRemote.getString("last_name");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only false does anything: it hides the soft keyboard for both search boxes, and any failure,
     * for example with no attached activity, is printed and ignored.
     */
    public void searchKeyboard(boolean b) {
        if (!b) {
            try {
                ((InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        edtSearchLocal.getWindowToken(), 0);
                ((InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        edtSearchRemote.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Shown on long click of a remote (fb) item<br>
     * pops up a dialog with the fb profile image<br>
     */
    public void showRemoteLongClick(String profile_id) {
        // The dialog is created from an empty builder and configured afterwards, so it closes on
        // back, on a touch outside it, or on the OK button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setCancelable(true);
        alertDialog.setTitle("");

        // set the content of the dialog from the profile image url
        ImageView imageView = new ImageView(getActivity());
        // The downloaded image is kept for a day before it is fetched again.
        UrlImageViewHelper.setUrlDrawable(imageView, UtilsSpecific.getFBImageUrl(UtilsSpecific.FB_IMAGE_BIG, profile_id),
                UtilsSpecific.getFBImageLoadingResource(), UrlImageViewHelper.CACHE_DURATION_ONE_DAY);
        // The image view is the whole dialog body and shows the loading resource from
        // UtilsSpecific until the download finishes.
        alertDialog.setView(imageView);

        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        // show the dialog
        alertDialog.show();
    }

    /**
     * Redraws both lists from their current content without reloading or refiltering it.
     */
    public void refreshData() {
        adapterLocal.notifyDataSetChanged();
        adapterRemote.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Request facebook friend list visible-to-the-app
     */
    public void getFBFriendsList() {
        // No download is requested until a Facebook user has been saved to preferences.
        GraphUser gu = PreferencesHelper.fbuserLoad();
        if (gu != null) {

            Intent msgIntent = new Intent(getActivity(), DownloadService.class);
            msgIntent.setAction("intent_download_friends_list");
            getActivity().startService(msgIntent);
        }
    }

    /**
     * Request auto connect pairs service
     */
    public void autoConnectPairs() {

        // Starts DownloadService without any check; the menu handler is what tests whether a run
        // is already active.
        Intent msgIntent = new Intent(getActivity(), DownloadService.class);
        msgIntent.setAction("intent_auto_connect_pairs");
        getActivity().startService(msgIntent);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Hides any keyboard left open by the search boxes when the fragment stops.
        searchKeyboard(false);
    }

    public void mockData() {
    }

    @Override
    public void reloadViewData() {
        // get available local contacts, which are not already into pairs_list 
        // and display it
        RetrieveLocalContacts mtask = new RetrieveLocalContacts();
        // The local list fills asynchronously, so it may update after the remote list below.
        mtask.execute();

        // get fb saved cache, and display it
        JSONArray arrayRemote = PreferencesHelper.fbfriendslistLoadJArray();

        // A missing cache becomes an empty array, so the remote adapter always receives content.
        if (arrayRemote == null) {
            adapterRemote.setContent(new JSONArray());
        } else {
            adapterRemote.setContent(arrayRemote);
        }

        adapterRemote.notifyDataSetChanged();
        // Reapplies the current remote search text so the refreshed list stays filtered.
        adapterRemote.getFilter().filter(edtSearchRemote.getText().toString().toLowerCase(Locale.US));

        // Skipped until the menu has been prepared once.
        if (menuAutoConnect != null) {
            menuAutoConnect.setEnabled(!DownloadService.isAutoPairsUpdating()
                    && isAdaptersNotEmpty());
        }
    }

    @Override
    public void processIntent(String action) {
        // An invalid session triggers a login through DriverActivity; any action not matched here
        // has no effect.
        if ("intent_info_download_friends_list".equals(action)) {
            reloadViewData();
        } else if ("intent_session_not_valid".equals(action)) {
            ((DriverActivity) getActivity()).fbLogin();
        } else if ("intent_info_auto_connect_pairs".equals(action)) {
            log.it("intent pairs updated in connect fragment");

            // While an update is still running, or before the menu is prepared, the item is left as is.
            if (menuAutoConnect != null && !DownloadService.isAutoPairsUpdating()) {
                menuAutoConnect.setEnabled(isAdaptersNotEmpty());
                refreshOptionsMenu();
            }

            // The lists are reloaded even while an auto pairing run is still going.
            reloadViewData();
        } else if ("intent_info_download_user_data".equals(action)) {
            // Downloaded user data leads to an openFbSession call.
            openFbSession();
        }
    }

    /**
     * True only when both adapters exist and each reports at least one row; any exception yields
     * false.
     */
    public boolean isAdaptersNotEmpty() {
        boolean b = false;
        try {
            b = adapterLocal != null && adapterRemote != null &&
                    adapterLocal.getCount() > 0 && adapterRemote.getCount() > 0;
        } catch (Exception e) {
        }
        return b;
    }

    @Override
    public ArrayList<String> getIntentToProccess() {
        // These four actions are the ones processIntent tells apart; a new list is built on every
        // call.
        return new ArrayList<String>(Arrays.asList(
                "intent_session_not_valid",
                "intent_info_download_friends_list",
                "intent_info_auto_connect_pairs",
                "intent_info_download_user_data"));
    }


    @Override
    public void onCompleted(JSONObject jObject, int iFunctionCode) {

        // An opened session triggers a friends list download. Any other code is ignored.
        if (iFunctionCode == SocialShareHelper.IFacebookApiCall.TYPE_SESSION_OPENED) {
            getFBFriendsList();
        }
    }

    /**
     * Async task loading the phone contacts which are not paired yet<br>
     * and showing them in the local list<br>
     *
     */
    private class RetrieveLocalContacts extends AsyncTask<String, Void, JSONArray> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        /**
         * Runs off the UI thread, fetching contacts through DownloadService's static helper.
         */
        @Override
        protected JSONArray doInBackground(String... params) {
            return DownloadService.getLocalContactsWithoutPaired();
        }

        @Override
        protected void onPostExecute(final JSONArray arrayContacts) {

            // onPostExecute already runs on the UI thread; posting to listPhone queues the update
            // behind work already waiting on that view's queue.
            listPhone.post(new Runnable() {
                public void run() {
                    try {
                        adapterLocal.setContent(arrayContacts);
                        adapterLocal.getFilter().filter(edtSearchLocal.getText().toString().toLowerCase(Locale.US));

                        // If the menu has not been prepared, menuAutoConnect is null and the catch
                        // absorbs the failure after the contacts and filter are already set.
                        menuAutoConnect.setEnabled(!DownloadService.isAutoPairsUpdating()
                                && isAdaptersNotEmpty());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
