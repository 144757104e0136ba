/*
 * Contract for views whose Roboto typeface is chosen by an integer code.
 */
package customWidgets;

import android.content.Context;
import android.util.AttributeSet;

public interface IRobotoTypeface {
	public void setTypeface(int fontType);
	public void assignAttributes(Context context, AttributeSet attrs);
	
}
