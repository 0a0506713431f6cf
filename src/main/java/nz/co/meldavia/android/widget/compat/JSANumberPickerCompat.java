package nz.co.meldavia.android.widget.compat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * NumberPicker whose typed input can be switched off, so that tapping the value does not bring up the soft keyboard
 * and values are picked by scrolling only.
 */
public class JSANumberPickerCompat extends NumberPicker {

    /** Focusability given by the platform, restored when soft input is enabled again. */
    private final int mDefaultDescendantFocusability;

    public JSANumberPickerCompat(Context context) {
        super(context);
        // This is read right after the platform constructor has set it, before setSoftInputEnabled
        // can change it.
        mDefaultDescendantFocusability = getDescendantFocusability();
    }

    public JSANumberPickerCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDefaultDescendantFocusability = getDescendantFocusability();
    }

    public void setSoftInputEnabled(boolean softInputEnabled) {
        // the value's text field cannot take focus while its descendants are blocked, so no keyboard shows
        setDescendantFocusability(softInputEnabled ? mDefaultDescendantFocusability : FOCUS_BLOCK_DESCENDANTS);
    }
}
