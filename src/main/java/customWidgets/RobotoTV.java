/*
 * A TextView that applies a Roboto typeface chosen by an integer code. Each constructor first sets
 * regular. The two constructors taking attributes then read an optional fontType attribute, which
 * can replace that choice. setTypeface(int) maps the code to a typeface from CzcionkiCustomowe and
 * passes it to the platform setTypeface(Typeface). The work is skipped in the layout editor
 * preview.
 */
package customWidgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.teldavik.facebookphotosync.R;

import helpers.CzcionkiCustomowe;

import org.holoeverywhere.widget.TextView;

public class RobotoTV extends TextView implements IRobotoTypeface{
    public RobotoTV(Context context) {
        super(context);
    	// With no attributes available, only the regular face can be applied.
    	if(!isInEditMode()){
            setTypeface(CzcionkiCustomowe.INT_ROBOTO_REGULAR);
    	}
    	
    }
    public RobotoTV(Context context, AttributeSet attrs) {
        super(context, attrs);
    	// Unlike the three-argument constructor, failures here are not caught and propagate to the
    	// inflater.
    	if(!isInEditMode()){
            setTypeface(CzcionkiCustomowe.INT_ROBOTO_REGULAR);
            assignAttributes(context, attrs);
        }
    }
    public RobotoTV(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode()){
            // Any failure is swallowed silently. The view then keeps the default or regular face,
            // depending on how far the code got.
            try{
                setTypeface(CzcionkiCustomowe.INT_ROBOTO_REGULAR);
                assignAttributes(context, attrs);
            } catch(Exception e){

            }
    	}

    }
    @Override
    public void setTypeface(int rf_type) {
    	// Codes other than the three listed constants fall through with no change, so an unknown
    	// fontType value keeps the previous face.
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
        // getIndexCount counts only attributes set in XML. For example, a view declared without
        // fontType never enters the loop body.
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
       // Recycling returns the array to the pool, so it must be the last use of it.
       a.recycle();

    }
}
