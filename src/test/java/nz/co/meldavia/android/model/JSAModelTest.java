/*
 * Tests the model base class through TestModel, which stores a name as a persistent property and a
 * flag as a shared preference, and through RecordingListener, which logs each property-change
 * event with the thread it arrived on. Setting a property notifies registered listeners. A set
 * made on the model's background thread reaches listeners only once the main looper is idled, so
 * the tests advance the background looper and the main looper by hand. Saving and loading go
 * through the Trojan helpers, and the preference test checks both the preferences file and the
 * cached read.
 */
package nz.co.meldavia.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * The model rules the app's application model rests on: property events, persistence and the
 * cached shared preferences.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSAModelTest {

    private static final String NAME = "name";

    static class TestModel extends JSAModel {

        private static final long serialVersionUID = 1L;

        TestModel(Context context) {
            super(context);
        }

        void setName(String name) {
            // Each set raises a property-change event named NAME that carries the new value, as
            // the listener tests check.
            setPersistentProperty(NAME, name);
        }

        String getName() {
            // The stored value comes back as an Object and is cast; setName is the only writer
            // here and always stores a String.
            return (String) getPersistentProperty(NAME);
        }

        void setFlag(boolean flag) {
            setSharedPreference("flag", flag);
        }

        boolean getFlag() {
            // Reads through the model's cache with false as the default; the last test shows the
            // cache follows each setFlag even before the background thread runs.
            return getCachedBooleanSharedPreference("flag", false);
        }

        @Override
        protected SharedPreferences getSharedPreferences() {
            // Points the model at the app's default preferences, the same file the last test reads
            // directly to check the write.
            return PreferenceManager.getDefaultSharedPreferences(mContext);
        }

        void idleBackgroundThread() {
            // Runs whatever is queued on the model's own background looper; the preference test
            // idles it before reading the file.
            shadowOf(mBackgroundThread.getLooper()).idle();
        }
    }

    /** Records each event with the thread it arrived on. */
    static class RecordingListener implements JSAOnEventListener<JSAPropertyChangeEvent> {

        /**
         * Both lists are appended together in onEvent, so index i of each describes the same
         * delivery.
         */
        final List<JSAPropertyChangeEvent> mEvents = new ArrayList<JSAPropertyChangeEvent>();
        final List<Thread> mThreads = new ArrayList<Thread>();

        @Override
        public void onEvent(JSAPropertyChangeEvent event) {
            mEvents.add(event);
            mThreads.add(Thread.currentThread());
        }
    }

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void listenerGetsPropertyNameAndValue() {
        TestModel model = new TestModel(mContext);
        RecordingListener listener = new RecordingListener();
        model.registerListener(listener);

        model.setName("Pier");

        assertEquals(1, listener.mEvents.size());
        assertEquals(NAME, listener.mEvents.get(0).getPropertyName());
        assertEquals("Pier", listener.mEvents.get(0).getValue());
    }

    @Test
    public void unregisteredListenerGetsNoEvents() {
        TestModel model = new TestModel(mContext);
        RecordingListener listener = new RecordingListener();
        model.registerListener(listener);
        model.unregisterListener(listener);

        model.setName("Pier");

        assertTrue(listener.mEvents.isEmpty());
    }

    @Test
    public void eventSetOffTheMainThreadArrivesOnTheMainThread() {
        final TestModel model = new TestModel(mContext);
        RecordingListener listener = new RecordingListener();
        model.registerListener(listener);

        JSAModel.Trojan.runOnBackgroundThread(model, new Runnable() {
            @Override
            public void run() {
                model.setName("Pier");
            }
        });
        // The background looper's run performs the set, but the event is posted to the main
        // looper, so none has arrived until that looper is idled.
        model.idleBackgroundThread();
        assertTrue(listener.mEvents.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, listener.mEvents.size());
        assertEquals(Looper.getMainLooper().getThread(), listener.mThreads.get(0));
    }

    @Test
    public void savedPropertyLoadsIntoFreshModelWithEvent() {
        TestModel saved = new TestModel(mContext);
        saved.setName("Pier");
        // Both save and load are given null as their second argument; loading into a model with a
        // listener shows that loading raises the same property-change event as a set.
        JSAModel.Trojan.saveModel(saved, null);

        TestModel fresh = new TestModel(mContext);
        RecordingListener listener = new RecordingListener();
        fresh.registerListener(listener);
        JSAModel.Trojan.loadModelInto(fresh, null);

        assertEquals("Pier", fresh.getName());
        assertEquals(1, listener.mEvents.size());
        assertEquals(NAME, listener.mEvents.get(0).getPropertyName());
    }

    @Test
    public void sharedPreferenceReachesTheFileAndCachedReadFollowsEachSet() {
        TestModel model = new TestModel(mContext);

        model.setFlag(true);
        model.idleBackgroundThread();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("flag", false));
        assertTrue(model.getFlag());
        // No background idle comes before the next read, so the cached value must change as soon
        // as setFlag is called.
        model.setFlag(false);

        assertFalse(model.getFlag());
    }
}
