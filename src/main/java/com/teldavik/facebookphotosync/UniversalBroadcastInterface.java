/*
 * Declares hooks to process an action, list the actions to process, and reload data.
 */
package com.teldavik.facebookphotosync;

import java.util.ArrayList;

public interface UniversalBroadcastInterface {

	public void processIntent(String action);
	public ArrayList<String> getIntentToProccess();
	public void reloadViewData();

}
