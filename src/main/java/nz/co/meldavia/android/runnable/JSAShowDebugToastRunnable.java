/*
 * Shows a Toast only when the app is a debug build, reusing the parent runnable's toast setup. The
 * static show overloads check their arguments, build a runnable and either hand it to
 * JSAThreadUtil.runOnUiThread or post it on a given Handler. The debug check is made in run, on
 * whatever thread runs the runnable, not when it is built. A static prefix set through
 * setMessagePrefix is put before the text inside each constructor, so changing the prefix does not
 * alter runnables that already exist.
 */
package nz.co.meldavia.android.runnable;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.widget.Toast;

import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

public class JSAShowDebugToastRunnable extends JSAShowToastRunnable
{
    /**
     * Shared by every instance and read only in the constructors; null means no prefix is added.
     */
    private static String sMessagePrefix;
    /**
     * Invoke the {@link android.widget.Toast Toast} rendering logic, but only on debug builds.
     */
    private static void showDebug(Context context, JSAShowDebugToastRunnable runnable)
    {
        // Checked each time the runnable runs, so on a non-debug build no Toast is ever created.
        if(!JSAApplicationUtil.isDebugBuild(context))
        {
            return;
        }

        // The parent's build applies the stored text, duration, gravity and offsets.
        Toast toast = runnable.build();
        toast.show();
    }



    /**
     * Passing null removes the prefix; only runnables constructed afterwards see the new value.
     */
    public static void setMessagePrefix(String messagePrefix)
    {
        sMessagePrefix = messagePrefix;
    }


    // XXXXXXX Static Helper Methods XXXXXXX
    public static void show(@NonNull Context context, @NonNull CharSequence text)
    {
        // The @NonNull annotations are not enforced at runtime, so nulls are rejected here with an
        // explicit message rather than failing later on another thread.
        if(context == null)
        {
            throw new NullPointerException("context cannot be null");
        }

        if(text == null)
        {
            throw new NullPointerException("text cannot be null");
        }

        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, text));
    }

    /**
     * No text check is needed because the text comes from the resource id; an unknown id makes
     * Context.getString throw Resources.NotFoundException in the constructor, on the calling
     * thread.
     */
    public static void show(@NonNull Context context, int resId)
    {
        if(context == null)
        {
            throw new NullPointerException("context cannot be null");
        }

        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, resId));
    }

    public static void show(@NonNull Context context, int resId, int duration)
    {
        if(context == null)
        {
            throw new NullPointerException("context cannot be null");
        }

        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, resId, duration));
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

        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, text, duration));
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

        JSAThreadUtil.runOnUiThread(new JSAShowDebugToastRunnable(context, text, duration, gravity, xOffset, yOffset));
    }

    // XXXXXXX Static Helper Methods XXXXXXX
    public static void show(@NonNull Context context, @NonNull Handler handler, @NonNull CharSequence text)
    {
        // Handler variants run the runnable on the handler's looper thread; the boolean returned
        // by post is not checked.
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

        handler.post(new JSAShowDebugToastRunnable(context, text));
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

        handler.post(new JSAShowDebugToastRunnable(context, resId));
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

        handler.post(new JSAShowDebugToastRunnable(context, resId, duration));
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

        handler.post(new JSAShowDebugToastRunnable(context, text, duration));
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

        handler.post(new JSAShowDebugToastRunnable(context, text, duration, gravity, xOffset, yOffset));
    }

    // XXXXXXX Constructors XXXXXXX
    public JSAShowDebugToastRunnable(@NonNull Context context, @NonNull CharSequence text)
    {
        this(context, text, Toast.LENGTH_SHORT);
    }

    public JSAShowDebugToastRunnable(@NonNull Context context, int resId)
    {
        // The resource string is resolved immediately with the caller's context, before the parent
        // stores the application context.
        this(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public JSAShowDebugToastRunnable(@NonNull Context context, int resId, int duration)
    {
        this(context, context.getString(resId), duration);
    }

    public JSAShowDebugToastRunnable(@NonNull Context context, @NonNull CharSequence text, int duration)
    {
        // When a prefix is set, String concatenation calls toString on the text, so any styling
        // spans are lost; for example, prefix "[DEBUG] " and text "Saved" give "[DEBUG] Saved".
        // With no prefix the original CharSequence is passed through unchanged.
        super(context, sMessagePrefix != null ? sMessagePrefix + text : text, duration);
    }

    public JSAShowDebugToastRunnable(@NonNull Context context, @NonNull CharSequence text, int duration, int gravity, int xOffset, int yOffset)
    {
        // Same prefix rule as above, with explicit gravity and pixel offsets instead of the
        // parent's defaults.
        super(context, sMessagePrefix != null ? sMessagePrefix + text : text, duration, gravity, xOffset, yOffset);
    }

    // XXXXXXX Overridden Methods XXXXXXX
    @Override
    public void run()
    {
        // Replaces the parent's run so that showing goes through the debug-build gate; getContext
        // supplies the stored application context.
        showDebug(getContext(), this);
    }
}
