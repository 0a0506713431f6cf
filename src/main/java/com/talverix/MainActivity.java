package com.talverix;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends ReactActivity {
    /**
     * Constant false means the marker-file logic in getLaunchOptions and onDestroy never runs, and
     * JavaScript only receives logMemoryCrash=false.
     */
    static final Boolean LOG_MEMORY_CRASH = false;

    // Broadcasts the new configuration to any interested receivers.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Intent intent = new Intent("onConfigurationChanged");
        // Configuration is Parcelable, so it can travel as an Intent extra.
        intent.putExtra("newConfig", newConfig);
        sendBroadcast(intent);
    }

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "talverix";
    }

    /**
     * Returns the instance of the {@link ReactActivityDelegate}. There the RootView is created and
     * you can specify the renderer you wish to use - the new renderer (Fabric) or the old renderer
     * (Paper).
     */
    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName()) {

            @Override
            protected ReactRootView createRootView() {
                // The gesture-handler root view is needed for react-native-gesture-handler touches
                // to reach JavaScript.
                ReactRootView frameLayout = new RNGestureHandlerEnabledRootView(MainActivity.this);
                // Uses the old renderer (Paper) instead of Fabric.
                frameLayout.setIsFabric(false);
                return frameLayout;
            }

            @Override
            protected Bundle getLaunchOptions() {
                Bundle bundle = new Bundle();

                bundle.putBoolean("logMemoryCrash", LOG_MEMORY_CRASH);
                if (LOG_MEMORY_CRASH) {
                    // A missing marker file means the last run ended without a regular finish.
                    Boolean previousDestroyFileMissing = false;
                    try {
                        InputStream fis = openFileInput("destroy.txt");
                        // When the marker exists it is deleted, so each launch reflects only the
                        // run just before it.
                        if (fis != null) {
                            fis.close();
                            File file = new File(getFilesDir(), "destroy.txt");
                            file.delete();
                        }
                    } catch(FileNotFoundException e) {
                        // Only the absence of the marker sets this true. A first install with no
                        // earlier run also lands here.
                        previousDestroyFileMissing = true;
                    } catch(IOException e) {}

                    bundle.putBoolean("killedForMemPossibility", previousDestroyFileMissing);
                }

                return bundle;
            }
        };
    }

    @Override
    public void onDestroy() {
        // isFinishing() is false for destroys caused by configuration changes, so only a
        // deliberate finish writes the marker.
        if (LOG_MEMORY_CRASH && isFinishing()) {
            // A file with the current timestamp is saved on disk when the activity
            // finishes normally, so the next launch can tell it apart from a kill.
            File file = new File(this.getFilesDir(), "destroy.txt");
            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                outputStream.write(String.valueOf(System.currentTimeMillis()).getBytes());
                outputStream.close();
            } catch(IOException e) {}
        }

        // Called after the write so the marker is on disk before the activity is torn down.
        super.onDestroy();
    }
}
