/*
 * A fragment that shows an AmazingListView with a pinned section header and a
 * SectionComposerAdapter. The layout is inflated and wired inside one try block. If a step fails,
 * the trace is printed and the view is returned as far as it got, or null if inflation itself
 * failed.
 */
package fragments;

import adapters.SectionComposerAdapter;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.foound.widget.AmazingListView;
import com.teldavik.facebookphotosync.R;

import helpers.log;

public class ExampleAmazingListFragment extends org.holoeverywhere.app.Fragment {
	AmazingListView lsComposer;
	
	SectionComposerAdapter adapter;
	
	@Override
	public View onCreateView(org.holoeverywhere.LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View fragmentView =null;
		
		try{
		fragmentView = inflater.inflate(R.layout.fragment_example_amazing_list, 
				container, false);
		log.it("after inflating");
		
		lsComposer = (AmazingListView) fragmentView.findViewById(R.id.lsComposer);
		// The header is inflated against the list for layout parameters but not attached, since
		// the list draws it as the pinned header.
		lsComposer.setPinnedHeaderView(inflater.inflate(
			R.layout.item_composer_header, lsComposer, false));

		lsComposer.setAdapter(adapter = new SectionComposerAdapter());
		// don't need set an OnClickListener
		} catch (Exception e){
			e.printStackTrace();
		}

		return fragmentView;
	}
	
}
