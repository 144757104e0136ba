/*
 * The side menu fragment. It holds a four-entry navigation list and a bottom area that shows
 * either a buy button or a thanks image. Tapping a list entry passes its position to
 * DriverActivity.openFragment. The purchase-dependent visibility is recomputed in three places:
 * when the view is created, on an orientation change, and on every resume through reloadViewData.
 * Each time, the purchase state is queried again from BuyManager.
 */
package fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import billing.BuyManager;
import billing.OplatyHelper;

import com.teldavik.facebookphotosync.DriverActivity;
import com.teldavik.facebookphotosync.R;

import headerlist.HeaderAdapter;
import headerlist.Item;
import headerlist.ListItem;

import helpers.log;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.TextView;

public class LeftMenuFragment extends BaseFragment {
	/**
	 * This is read once when the class loads and overwritten each time setConfigurationPortrait
	 * runs.
	 */
	public static boolean BOUGHT = BuyManager.isGameBought();
	ListView listView;
	View buttonsContainer;
	TextView buyButton;
	ImageView imageThanks;
	
	List<Item> items = new ArrayList<Item>();
	
	public void OnCreate(Bundle savedInstanceState){
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		View fragmentView = inflater.inflate(R.layout.fragment_left_menu,
				container, false);
		
		// The list is a field that outlives the view, so it is cleared before refilling. Without
		// that, each recreated view would add four more rows.
		items.clear();
		// Row order matters: a row's position, 0 to 3, is passed to openFragment. For example,
		// "Connect" sends 2.
		items.add(new ListItem(0, "Log in"));
		items.add(new ListItem(0, "Pairs"));
		items.add(new ListItem(0, "Connect"));
		items.add(new ListItem(0, "Settings"));
		
		imageThanks = (ImageView) fragmentView.findViewById(R.id.left_menu_image_thanks);
		buttonsContainer = fragmentView.findViewById(R.id.left_menu_down_button);
		buyButton = (TextView) fragmentView.findViewById(R.id.left_menu_buy_button);
		buyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Starts the purchase flow. Any exception is only logged, so the menu stays
					// usable.
					OplatyHelper.getInstance()
							.buttonOpenGoogleVersionThreeOneItemApp();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		try{
			
			log.it("find view by id");
			listView = (ListView) fragmentView.findViewById(R.id.left_menu_list);
			log.it("new header adapter");
			HeaderAdapter adapter = new HeaderAdapter(fragmentView.getContext(), items);
			log.it("set header adapter");
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					log.it("on item click");
					((DriverActivity)getActivity()).openFragment(position);
				}
			});
		} catch (Exception e){
			e.printStackTrace();
		}
		
		
		// The view fields used by refreshUi are assigned above, so this call must stay after them.
		setConfigurationPortrait(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		
		return fragmentView;

	}

    public void initViewElements(){
    }

	private void setConfigurationPortrait(boolean isPortrait) {
		BOUGHT = BuyManager.isGameBought();
		refreshUi(isPortrait, BOUGHT);
	}
	/**
	 * In portrait, the bottom container is shown, with the thanks image when bought and the buy
	 * button when not. In landscape, the container and the thanks image are hidden, and the buy
	 * button's visibility still follows the bought flag.
	 */
	public void refreshUi(boolean isPortrait,boolean bought ) {
		if (isPortrait) {
			buttonsContainer.setVisibility(View.VISIBLE);

			if (bought) {
				imageThanks.setVisibility(View.VISIBLE);
				buyButton.setVisibility(View.GONE);
			} else {
				imageThanks.setVisibility(View.GONE);
				buyButton.setVisibility(View.VISIBLE);
			}
		} else {
			imageThanks.setVisibility(View.GONE);
			buttonsContainer.setVisibility(View.GONE);
			if (bought) {
				buyButton.setVisibility(View.GONE);
			} else {
				buyButton.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This runs only for configuration changes the activity handles itself. The layout is then
		// kept and only the visibility is updated.
		setConfigurationPortrait(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);

	}
	@Override
	public void reloadViewData() {
		super.reloadViewData();
		
		// BaseFragment.onResume calls this after onCreateView has set buyButton. Posting defers
		// the refresh to the view's message queue, with the purchase state read fresh at that
		// time.
		buyButton.post(new Runnable() {
			
			@Override
			public void run() {
				refreshUi(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT,BuyManager.isGameBought());
						}
		});
		
		
	}
	
}
