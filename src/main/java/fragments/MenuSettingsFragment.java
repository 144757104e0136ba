/*
 * Settings screen for the automatic download service, backup and restore of pairs, and links to
 * the store, site and sharing. The service settings live in one JSON object read and written
 * through PreferencesHelper, under the keys automatic_service_is_on, automatic_service_interval
 * and automatic_service_wifi_only. readSettings fills the widgets before the switch listener is
 * attached, so restoring state neither saves nor messages the service. Toggling the switch or
 * picking an interval saves the settings and sends intent_auto_service_set to DownloadService.
 * Without a purchase the switch is reverted and showBlockedFeature offers the purchase flow.
 */
package fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import application.App;

import billing.BuyManager;
import billing.OplatyHelper;

import com.teldavik.facebookphotosync.DownloadService;
import com.teldavik.facebookphotosync.PreferencesHelper;
import com.teldavik.facebookphotosync.R;

import helpers.SocialShareHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.CheckedTextView;
import org.holoeverywhere.widget.Switch;
import org.json.JSONArray;
import org.json.JSONObject;

public class MenuSettingsFragment extends BaseFragment {
	public static final String PAIRS_FILE_NAME = "pairs_array.txt";
	Button btnSavePairs;
	Button btnLoadPairs;
	Switch switchBtn;
	View switchUtils;
	CheckedTextView switchCheckedTextView;
	org.holoeverywhere.widget.TextView switchTxtDownloadPeriod;
	/**
	 * Index into spinnerGetItems, 0 to 29, meaning index plus one days. It stays -1 until
	 * setSwitchPerioChooser runs, which readSettings does during onCreateView.
	 */
	int CURRENT_POSITION = -1;
	org.holoeverywhere.widget.TextView switchTxtDownloadPeriodChooser;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.menu_fragment_settings, container, false);
		btnSavePairs = (Button) v.findViewById(R.id.settings_save_pairs);
		btnLoadPairs = (Button) v.findViewById(R.id.settings_load_pairs);
		btnSavePairs.setOnClickListener(onButtonClickListener);
		btnLoadPairs.setOnClickListener(onButtonClickListener);
		v.findViewById(R.id.settings_visit_us).setOnClickListener(onButtonClickListener);
		v.findViewById(R.id.settings_share).setOnClickListener(onButtonClickListener);
		v.findViewById(R.id.settings_rate_us).setOnClickListener(onButtonClickListener);
		
		switchBtn = (Switch) v.findViewById(R.id.settings_switch);
		switchUtils = v.findViewById(R.id.settings_switch_utils);
		switchCheckedTextView = (CheckedTextView) v.findViewById(R.id.settings_switch_only_wifi_checked_text_view);
		switchTxtDownloadPeriod = (org.holoeverywhere.widget.TextView) v.findViewById(R.id.settings_switch_download_period);
		switchTxtDownloadPeriodChooser = (org.holoeverywhere.widget.TextView) v.findViewById(R.id.settings_switch_download_period_chooser);
		switchTxtDownloadPeriodChooser.setOnClickListener(new View.OnClickListener() {
			
			@Override
            public void onClick(View v) {
				showSpinnerList();
            }
		});
		switchCheckedTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
            public void onClick(View v) {
				switchCheckedTextView.setChecked(!switchCheckedTextView.isChecked());
				saveSettings();
            }
		});
		
		// Must come before setOnCheckedChangeListener. setChecked would otherwise fire the
		// listener, saving settings and restarting the service on every view creation.
		readSettings();
		
		switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!BuyManager.isGameBought()) {
					showBlockedFeature();
					// Reverts the toggle so an unpurchased user never sees automatic mode as on.
					switchBtn.setChecked(false);
				} else {
					switchUtils.setEnabled(isChecked);
					switchCheckedTextView.setEnabled(isChecked);
					switchTxtDownloadPeriod.setEnabled(isChecked);
					switchTxtDownloadPeriodChooser.setEnabled(isChecked);
					saveSettings();
					setAutoServiceSet();
				}
			}
		});
		updateAutomaticButton();
		return v;
	}
	
	
	public void updateAutomaticButton() {
		// Called from onCreateView and reloadViewData, so a purchase made later removes the
		// blocked-feature click handler.
		switchBtn.setClickable(true);
		if (!BuyManager.isGameBought()) {
			switchBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showBlockedFeature();
				}
			});
		} else {
			switchBtn.setOnClickListener(null);
		}
	}

	public void readSettings() {
		JSONObject jobj = PreferencesHelper.autoGetSettings();
		try {
			// A missing on flag reads as false and a missing interval as 0, which is 1 day. Wi-Fi
			// only defaults to true when its key is absent.
			boolean ON = jobj.optBoolean("automatic_service_is_on");
			int position = jobj.optInt("automatic_service_interval", 0);
			boolean wifiOnly = true;
			if (jobj.has("automatic_service_wifi_only")) {
				wifiOnly =  jobj.getBoolean("automatic_service_wifi_only");
			}
			switchBtn.setChecked(ON);
			switchUtils.setEnabled(ON);
			switchCheckedTextView.setEnabled(ON);
			switchTxtDownloadPeriod.setEnabled(ON);
			switchTxtDownloadPeriodChooser.setEnabled(ON);
			setSwitchPerioChooser(position);
			switchCheckedTextView.setChecked(wifiOnly);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void saveSettings() {
		// Starts from the stored object and overwrites only the three service keys, so any other
		// keys in it are kept.
		JSONObject jobj = PreferencesHelper.autoGetSettings();
		try {
			jobj.put("automatic_service_is_on", switchBtn.isChecked());
			jobj.put("automatic_service_interval", CURRENT_POSITION);
			jobj.put("automatic_service_wifi_only", switchCheckedTextView.isChecked());
			PreferencesHelper.autoSaveSettings(jobj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setAutoServiceSet() {
		Bundle extras = new Bundle();
		if (switchBtn.isChecked()) {
			// The days value comes from the label. For example, position 6 gives "7" and so 7
			// days. When the switch is off the extras stay empty, so the service gets no day
			// count.
			extras.putInt("bundle_auto_service_run_days", Integer.valueOf(spinnerGetItems()[CURRENT_POSITION]));
		}
		Intent msgIntent = new Intent(getActivity(), DownloadService.class);
		msgIntent.setAction("intent_auto_service_set");
		msgIntent.putExtras(extras);
		getActivity().startService(msgIntent);
	}
	
	
	AlertDialog intervalsDialog = null;
	public void showSpinnerList() {
		// Any dialog still open is dismissed first, so repeated taps leave only one interval list
		// on screen.
		if (intervalsDialog != null) {
			if (intervalsDialog.isShowing()) {
				intervalsDialog.dismiss();
			}
		}
		
		
		AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.settings_switch_download_intervals_dialog_info);
		builder.setItems(spinnerGetItems(), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Picking the interval already set does nothing, and the dialog stays open.
				if (which != CURRENT_POSITION) {
					setSwitchPerioChooser(which);
					saveSettings();
					setAutoServiceSet();
					dialog.dismiss();
				}
			}
		});
		intervalsDialog = builder.create();
		intervalsDialog.show();
	}

	public void setSwitchPerioChooser(int position) {
		// Position 0 gives "1 day" and position 4 gives "5 days". Only index 0 is singular because
		// the labels are index plus one.
		switchTxtDownloadPeriodChooser.setText(spinnerGetItems()[position]+" day"+(
				position != 0 ? "s" : ""));
		CURRENT_POSITION = position;
	}
	
	public String[] spinnerGetItems() {
		// Thirty labels, "1" through "30", so valid positions are 0 to 29.
		String[] items = new String[30];
		for (int i = 0; i < 30; i++) {
			items[i] = Integer.toString(i+1);
		}
		return items;
	}

	View.OnClickListener onButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.settings_save_pairs:
				pairsJsonSave();
				break;
			case R.id.settings_load_pairs:
				pairsJsonLoad();
				break;
			case R.id.settings_rate_us:
				App.showAppInMarket();
				break;
			case R.id.settings_visit_us:
				App.showSite();
				break;
			case R.id.settings_share:
				SocialShareHelper.showShareOptions();
				break;
			}
			
		}
	};
	
	/**
	 * Overwrites the file in the external storage root with the content's bytes in the platform
	 * default charset. Errors are printed, not thrown, so callers cannot tell whether the write
	 * succeeded.
	 */
	public static void write(String content) {
	    
		 File file = new File(Environment.getExternalStorageDirectory(), PAIRS_FILE_NAME);
		 InputStream in = null;
		 FileOutputStream out = null;
	        try 
	        {
	            // create the file first so the input stream can be opened on first save
	            file.createNewFile();
	            in = new FileInputStream(file);
	            out = new FileOutputStream(file);
	            out.write(content.getBytes(), 0, content.getBytes().length);
	            out.flush();
	        } 
	        catch (Exception e) 
	        {
	            e.printStackTrace();
	        } 
	        finally 
	        {
	            try 
	            {
	                if (in != null) {
	                    in.close();
	                }
	                if (out != null) {
	                    out.flush();
	                    out.close();
	                }
	            } 
	            catch (IOException e) 
	            {
	                e.printStackTrace();
	            }
	    }
	}
	
	public void showBlockedFeature() {
		try  {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
	        
	        // set title
			alertDialogBuilder.setTitle(R.string.settings_free_title);
	 
	        // set dialog message
			alertDialogBuilder
	            .setMessage(R.string.settings_free_message)
	            .setCancelable(false)
	            .setPositiveButton(R.string.settings_free_btn_confirm,new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog,int id) {
	        		dialog.cancel();
	        		// Confirming opens the purchase flow. Cancelling only closes the dialog.
	        		OplatyHelper.getInstance().buttonOpenGoogleVersionThreeOneItemApp();
	            }
	            })
	            .setNegativeButton(R.string.settings_free_btn_cancel,new DialogInterface.OnClickListener() {
	    	 
	        		public void onClick(DialogInterface dialog,int id) {
	        			dialog.cancel();
	        		}
	            });
	 
	            // create alert dialog
	            AlertDialog alertDialog = alertDialogBuilder.setCancelable(true).create();
	 
	            // show it
	            alertDialog.show();
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	 }
	
	
	/**
	 * Serialises every stored pair as one JSON array string. pairsJsonLoad reads it back with the
	 * same default charset.
	 */
	public void pairsJsonSave() {
		JSONArray jPairs = PreferencesHelper.pairsGetAll();
		write(jPairs.toString());
	}
	
	/**
	 * Reads back what pairsJsonSave wrote and stores it as the pairs; a missing or unreadable file
	 * leaves the pairs as they are.
	 */
	public void pairsJsonLoad() {
		try {
			File file = new File(Environment.getExternalStorageDirectory(), PAIRS_FILE_NAME);
			PreferencesHelper.pairsSaveAll(new JSONArray(new String(DownloadService.readFile(file))));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
    public void reloadViewData() {
	    // After the base reload, it also recomputes the switch's click handling against the
	    // current purchase state.
	    super.reloadViewData();
	    updateAutomaticButton();
    }
	
}
