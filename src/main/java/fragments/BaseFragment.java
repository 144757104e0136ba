/*
 * A base fragment that listens for broadcasts while it is resumed. It registers one receiver in
 * onResume for the actions listed by getIntentToProccess and unregisters it in onPause. Each
 * matching action goes to processIntent, and two specific actions also show a toast. Subclasses
 * override getIntentToProccess, processIntent and reloadViewData. onResume calls reloadViewData
 * after registering, and onStart refreshes the options menu.
 */
package fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.teldavik.facebookphotosync.DownloadService;
import com.teldavik.facebookphotosync.UniversalBroadcastInterface;

import java.util.ArrayList;

public class BaseFragment extends Fragment implements UniversalBroadcastInterface {
    /**
     * This is filled once, during construction, from getIntentToProccess. Changing the override's
     * result later does not change what is registered.
     */
    public ArrayList<String> intentList = getIntentToProccess();

    @Override
    public void processIntent(String intentFilter) {

    }

    public void reloadViewData(){

    }
    /**
     * Builds a filter holding every action in intentList. Duplicates are simply added again.
     */
    public IntentFilter getIntentFilter(){
        IntentFilter intentFilter = new IntentFilter();
        for(String filter:intentList){
            intentFilter.addAction(filter);
        }
        return intentFilter;
    }

    public void receiverAdd(){
        // With an empty list, nothing is registered. This is the default, because the base
        // getIntentToProccess returns no actions.
        if(intentList.size()>0){
            getActivity().registerReceiver(universalBroadcastReceiver, getIntentFilter());
        }
    }
    /**
     * Starts DownloadService with the action "intent_open_fb_session". The service decides what to
     * do with it.
     */
    public void openFbSession(){
        Intent msgIntent = new Intent(getActivity(), DownloadService.class);
        msgIntent.setAction("intent_open_fb_session");
        getActivity().startService(msgIntent);
    }
    public void receiverRemove(){
        // Unregistering a receiver that was never registered, as happens when intentList is empty,
        // throws. The catch keeps onPause from failing.
        try {
            getActivity().unregisterReceiver(universalBroadcastReceiver);
        } catch (Exception e){
        	
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        receiverAdd();
        reloadViewData();
    }

    @Override
    public void onPause() {
        receiverRemove();
        super.onPause();
    }
    public void refreshOptionsMenu(){
        try {
            getActivity().invalidateOptionsMenu();
        } catch (NoSuchMethodError e){
            e.printStackTrace();
        }
    }

    @Override
    public ArrayList<String> getIntentToProccess() {
        return new ArrayList<String>();
    }
    private BroadcastReceiver universalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent msgIntent) {
            String action = msgIntent.getAction();
            // The check against intentList means an action outside the list is ignored, even if it
            // reaches the receiver.
            if (action!=null && intentList.contains(action)){
                processIntent(action);
                if ("intent_info_auto_connect_pairs".equals(action)) {
                    // The toast runs after processIntent, so a failure to show it is dropped
                    // without undoing that work.
                    try {
                        Toast.makeText(getActivity(), "Auto pairs discovery finished!", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
                if ("intent_info_save_photos_to_contacts".equals(action)) {
                    try {
                        Toast.makeText(getActivity(), "Friends photos has been updated succesfully!", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            }
        }
    };

}
