/*
 * Shows the static help screen: onCreateView inflates menu_fragment_help into the container
 * without attaching it, and the fragment keeps no state.
 */
package fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teldavik.facebookphotosync.R;

public class MenuHelpFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.menu_fragment_help, container, false);
	}
}
