/*
 * Each test builds one library widget from the application context alone, so no XML attributes
 * apply, sets it up through setters as a caller would, and asserts one visible result: a
 * background, drawable bounds, a text size or a pending layout request.
 */
package nz.co.meldavia.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Checkable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import nz.co.meldavia.android.R;

/**
 * The library's widgets made in code, as a caller makes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSAWidgetTest {

    /**
     * The widgets are never attached to a window; this context is all they get.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void checkableLayoutsWithoutABackgroundLoseTheCheckedOneWhenUnchecked() {
        JSACheckableLayout.FrameLayout frame = new JSACheckableLayout.FrameLayout(mContext);
        frame.setCheckedBackgroundDrawable(new ColorDrawable(Color.BLUE));
        JSACheckableLayout.RelativeLayout relative = new JSACheckableLayout.RelativeLayout(mContext);
        relative.setCheckedBackgroundDrawable(new ColorDrawable(Color.BLUE));
        JSACheckableLayout.LinearLayout linear = new JSACheckableLayout.LinearLayout(mContext);
        linear.setCheckedBackgroundDrawable(new ColorDrawable(Color.BLUE));
        // All three layout types get the same checked drawable and no background of their own, so
        // unchecking must leave each with none.
        for (View layout : new View[] {frame, relative, linear}) {
            ((Checkable) layout).setChecked(true);
            assertNotNull(layout.getBackground());
            ((Checkable) layout).setChecked(false);
            // The class's simple name is the failure message, so a failure names the layout that
            // kept its background.
            assertNull(layout.getClass().getSimpleName(), layout.getBackground());
        }
    }

    @Test
    public void clearButtonGivenAsALoadedDrawableIsDrawnAtItsSize() {
        JSAClearableEditText editText = new JSAClearableEditText(mContext);
        editText.setClearMode(JSAClearableEditText.CLEAR_MODE_ALWAYS);
        // The drawable is passed in already loaded rather than through an attribute; with clear
        // mode ALWAYS it is expected at index 2 of the compound drawables, the right one.
        editText.setClearDrawable(mContext.getResources().getDrawable(R.drawable.jsa__ic_input_delete));
        // A drawable with empty bounds draws nothing, so non-empty bounds show it will be drawn.
        assertFalse(editText.getCompoundDrawables()[2].getBounds().isEmpty());
    }

    @Test
    public void fontFitTextViewWithoutScaleAttributesKeepsItsTextSize() {
        JSAFontFitTextView textView = new JSAFontFitTextView(mContext);
        float textSize = textView.getTextSize();
        textView.setText("Harbour Walks");
        // Measures at an exact width of 300 px and unbounded height, the pass in which text could
        // be resized to fit; equal sizes before and after, with a delta of 0, show it was not.
        textView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(textSize, textView.getTextSize(), 0f);
    }

    @Test
    public void nonScrollingGridMadeScrollableIsMeasuredAgain() {
        JSANonScrollingGridView grid = new JSANonScrollingGridView(mContext);
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Laying the grid out at its measured size clears the pending request, so a request seen
        // after setScrollable comes from that call.
        grid.layout(0, 0, 300, grid.getMeasuredHeight());
        grid.setScrollable(true);
        assertTrue(grid.isLayoutRequested());
    }
}
