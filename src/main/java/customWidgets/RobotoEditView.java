/*
 * An EditText that loads a Roboto typeface when it is built from XML. The constructor first
 * applies regular, then lets an optional fontType attribute replace it. Both steps go through
 * setTypeface(int), which maps the code to a typeface from CzcionkiCustomowe. The layout editor
 * preview skips all of this.
 */
package customWidgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.teldavik.facebookphotosync.R;

import helpers.CzcionkiCustomowe;

import org.holoeverywhere.widget.EditText;

public class RobotoEditView extends EditText implements IRobotoTypeface{
    public RobotoEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout editor cannot load the custom fonts, so preview keeps the default typeface.
        if(!isInEditMode()){
            try{
                setTypeface(CzcionkiCustomowe.INT_ROBOTO_REGULAR);
                assignAttributes(context, attrs);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    @Override
    public void setTypeface(int rf_type) {
    	
    	// An unmatched code, such as the -1 default from assignAttributes, leaves the current
    	// typeface unchanged.
    	switch(rf_type){
    	case CzcionkiCustomowe.INT_ROBOTO_REGULAR:
    		setTypeface(CzcionkiCustomowe.getTypeface(CzcionkiCustomowe.fonte.ROBOTO_REGULAR));
    		break;
    	case CzcionkiCustomowe.INT_ROBOTO_MEDIUM:
    		setTypeface(CzcionkiCustomowe.getTypeface(CzcionkiCustomowe.fonte.ROBOTO_MEDIUM));
    		break;
    	case CzcionkiCustomowe.INT_ROBOTO_BOLD:
    		setTypeface(CzcionkiCustomowe.getTypeface(CzcionkiCustomowe.fonte.ROBOTO_BOLD));
    		break;
    	}
    	
    }
    
	@Override
	public void assignAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RobotoFontType);
        final int N = a.getIndexCount();
        // The loop only visits attributes actually present in the XML, so with no fontType the
        // regular face from the constructor stays.
        for (int i = 0; i < N; ++i)
        {
            int attr = a.getIndex(i);
            switch (attr)
            {
                case R.styleable.RobotoFontType_fontType:
                    int rf_type = a.getInteger(attr, -1);
                    setTypeface(rf_type);
                    break;
            }
        }
       // The TypedArray goes back to the shared pool here and must not be read afterwards.
       a.recycle();
		
	}
}
