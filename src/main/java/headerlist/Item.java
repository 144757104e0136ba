/*
 * Contract for list rows: each reports a view type and builds or refills its view.
 */
package headerlist;

import android.view.LayoutInflater;
import android.view.View;

public interface Item {
    public int getViewType();
    public View getView(LayoutInflater inflater, View convertView);
}
