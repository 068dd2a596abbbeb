// Stand-in for the Adyen UI SDK's AdyenEditText (billing): a plain EditText for layouts.
package adyen.com.adyenuisdk.customcomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class AdyenEditText extends EditText {

    public AdyenEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
