/*
 * Builds and shows a Toast from stored text, duration, gravity and offsets whenever it is run. The
 * static show overloads reject null arguments, then dispatch a new instance either through
 * JSAThreadUtil.runOnUiThread or by posting it on a given Handler. Every constructor chains down
 * to the six-argument one, which fills in LENGTH_SHORT, bottom-centre gravity and zero offsets
 * where they are omitted. The protected build method holds the toast setup so that a subclass can
 * reuse it while changing when or whether the toast appears.
 */
package nz.co.meldavia.android.runnable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.widget.Toast;

import nz.co.meldavia.android.util.JSAThreadUtil;

public class JSAShowToastRunnable implements Runnable
{
    /**
     * Horizontally centred at the bottom of the screen; used together with zero x and y offsets.
     */
    private static final int DEFAULT_GRAVITY = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

    /**
     * Holds the application context rather than the caller's, so a queued runnable does not keep
     * an Activity reachable.
     */
    private final Context mContext;
    private final CharSequence mText;
    /**
     * Passed straight to Toast.makeText, so it is expected to be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    private final int mDuration;
    /**
     * The gravity constant and pixel offsets are passed unchanged to Toast.setGravity.
     */
    private final int mGravity;
    private final int mXOffset;
    private final int mYOffset;

    // XXXXXXX Static Helper Methods XXXXXXX
    public static void show(@NonNull Context context, @NonNull CharSequence text)
    {
        // The @NonNull annotations are only hints, so nulls are rejected here with a clear message
        // before anything is queued.
        if(context == null)
        {
            throw new NullPointerException("context cannot be null");
        }

        if(text == null)
        {
            throw new NullPointerException("text cannot be null");
        }

        JSAThreadUtil.runOnUiThread(new JSAShowToastRunnable(context, text));
    }

    /**
     * There is no text to check; an unknown resource id makes getString throw
     * Resources.NotFoundException in the constructor, on the caller's thread.
     */
    public static void show(@NonNull Context context, int resId)
    {
        if(context == null)
        {
            throw new NullPointerException("context cannot be null");
        }

        JSAThreadUtil.runOnUiThread(new JSAShowToastRunnable(context, resId));
    }

    public static void show(@NonNull Context context, int resId, int duration)
    {
        if(context == null)
        {
            throw new NullPointerException("context cannot be null");
        }

        JSAThreadUtil.runOnUiThread(new JSAShowToastRunnable(context, resId, duration));
    }

    public static void show(@NonNull Context context, @NonNull CharSequence text, int duration)
    {
        if(context == null)
        {
            throw new NullPointerException("context cannot be null");
        }

        if(text == null)
        {
            throw new NullPointerException("text cannot be null");
        }

        JSAThreadUtil.runOnUiThread(new JSAShowToastRunnable(context, text, duration));
    }

    public static void show(@NonNull Context context, @NonNull CharSequence text, int duration, int gravity, int xOffset, int yOffset)
    {
        if(context == null)
        {
            throw new NullPointerException("context cannot be null");
        }

        if(text == null)
        {
            throw new NullPointerException("text cannot be null");
        }

        JSAThreadUtil.runOnUiThread(new JSAShowToastRunnable(context, text, duration, gravity, xOffset, yOffset));
    }

    // XXXXXXX Static Helper Methods XXXXXXX
    public static void show(@NonNull Context context, @NonNull Handler handler, @NonNull CharSequence text)
    {
        // These overloads run the toast on the Handler's looper thread instead of the UI thread;
        // the result of post is not checked.
        if(context == null)
        {
            throw new NullPointerException("context cannot be null");
        }

        if(handler == null)
        {
            throw new NullPointerException("handler cannot be null");
        }

        if(text == null)
        {
            throw new NullPointerException("text cannot be null");
        }

        handler.post(new JSAShowToastRunnable(context, text));
    }

    public static void show(@NonNull Context context, @NonNull Handler handler, int resId)
    {
        if(context == null)
        {
            throw new NullPointerException("context cannot be null");
        }

        if(handler == null)
        {
            throw new NullPointerException("handler cannot be null");
        }

        handler.post(new JSAShowToastRunnable(context, resId));
    }

    public static void show(@NonNull Context context, @NonNull Handler handler, int resId, int duration)
    {
        if(context == null)
        {
            throw new NullPointerException("context cannot be null");
        }

        if(handler == null)
        {
            throw new NullPointerException("handler cannot be null");
        }

        handler.post(new JSAShowToastRunnable(context, resId, duration));
    }

    public static void show(@NonNull Context context, @NonNull Handler handler, @NonNull CharSequence text, int duration)
    {
        if(context == null)
        {
            throw new NullPointerException("context cannot be null");
        }

        if(handler == null)
        {
            throw new NullPointerException("handler cannot be null");
        }

        if(text == null)
        {
            throw new NullPointerException("text cannot be null");
        }

        handler.post(new JSAShowToastRunnable(context, text, duration));
    }

    public static void show(@NonNull Context context, @NonNull Handler handler, @NonNull CharSequence text, int duration, int gravity, int xOffset, int yOffset)
    {
        if(context == null)
        {
            throw new NullPointerException("context cannot be null");
        }

        if(handler == null)
        {
            throw new NullPointerException("handler cannot be null");
        }

        if(text == null)
        {
            throw new NullPointerException("text cannot be null");
        }

        handler.post(new JSAShowToastRunnable(context, text, duration, gravity, xOffset, yOffset));
    }







    // XXXXXXX Constructors XXXXXXX
    public JSAShowToastRunnable(@NonNull Context context, @NonNull CharSequence text)
    {
        this(context, text, Toast.LENGTH_SHORT);
    }

    public JSAShowToastRunnable(@NonNull Context context, int resId)
    {
        // The string is resolved at once with the context as passed, before the constructor
        // switches to the application context.
        this(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public JSAShowToastRunnable(@NonNull Context context, int resId, int duration)
    {
        this(context, context.getString(resId), duration);
    }

    public JSAShowToastRunnable(@NonNull Context context, @NonNull CharSequence text, int duration)
    {
        // Fills in the default position: bottom-centre with no offset.
        this(context, text, duration, DEFAULT_GRAVITY, 0, 0);
    }

    public JSAShowToastRunnable(@NonNull Context context, @NonNull CharSequence text, int duration, int gravity, int xOffset, int yOffset)
    {
        // A null context throws NullPointerException here, because getApplicationContext is called
        // on it.
        mContext = context.getApplicationContext();
        mText = text;
        mDuration = duration;
        mGravity = gravity;
        mXOffset = xOffset;
        mYOffset = yOffset;
    }

    // XXXXXXX Protected Methods XXXXXXX
    @SuppressLint("ShowToast")
    protected Toast build()
    {
        // makeText only creates the Toast; the ShowToast lint warning is suppressed because
        // callers of build call show themselves.
        Toast toast = Toast.makeText(mContext, mText, mDuration);
        // Replaces the Toast's default position with the stored gravity and offsets.
        toast.setGravity(mGravity, mXOffset, mYOffset);

        return toast;
    }

    // XXXXXXX Overridden Methods XXXXXXX
    @Override
    public void run()
    {
        // A fresh Toast is built on each run, so the same runnable can be posted more than once.
        Toast toast = build();
        toast.show();
    }

    /**
     * Final so that subclasses always receive the application context stored at construction.
     */
    @NonNull
    protected final Context getContext()
    {
        return mContext;
    }
}
