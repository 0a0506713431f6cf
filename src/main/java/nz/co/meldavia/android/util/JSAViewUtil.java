package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * Simple util methods for accessing common View methods.
 */
public class JSAViewUtil
{
    /**
     * Reapplies the tile mode of a BitmapDrawable background so it repeats. Throws
     * IllegalArgumentException on a null view; does nothing if the background is not a
     * BitmapDrawable.
     */
    public static void fixBackgroundRepeat(View view)
    {
        if (view == null)
            throw new IllegalArgumentException();

        // On Ice Cream Sandwich and later the method returns without touching the background.
        if (JSADeviceUtil.isIceCreamSandwich())
            return;

        Drawable bg = view.getBackground();
        if (bg != null && bg instanceof BitmapDrawable)
        {
            BitmapDrawable bmp = (BitmapDrawable)bg;

            // mutate() comes first so the tile mode change applies to this view's drawable, not to
            // state shared with other users of the same drawable.
            bmp.mutate();
            // Setting CLAMP first makes the REPEAT call below a real change of value rather than a
            // repeat of the current one.
            bmp.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }


    /**
     * Get the view's bounds as a Rect built from its left, top, right and bottom.
     * @param view - The view to get bounds for
     * @return View bounds
     */
    public static Rect getViewBounds(View view)
    {
        if (view == null)
            throw new IllegalArgumentException();

        return (new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
    }


    /**
     * Will sift through one or more views trying to find a child view.
     * Can be used to traverse multiple levels of multiple views to find something.
     *
     * Returns the first view found.
     * @param resId - The resource ID representing the view to find.
     * @param bases - The base views to search through.
     * @return View that matched resId.
     */
    public static View findViewById(int resId, View... bases)
    {
        // A null or empty array is rejected, but null entries inside it are skipped, so a search
        // over only null bases returns null.
        if (bases == null || bases.length == 0)
            throw new IllegalArgumentException();

        for (View b : bases)
        {
            if (b != null)
            {
                View v = b.findViewById(resId);
                if (v != null)
                    return (v);
            }
        }
        return (null);
    }


    /**
     * setBackground exists only from Jelly Bean, and the SDK check below keeps older devices on
     * setBackgroundDrawable. This annotation suppresses the lint warning for the newer call.
     */
    @SuppressLint("NewApi")
    public static void setBackground(View v, Drawable d)
    {
        if (v == null)
            throw new IllegalArgumentException();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            v.setBackgroundDrawable(d);
        else
            v.setBackground(d);
    }
}
