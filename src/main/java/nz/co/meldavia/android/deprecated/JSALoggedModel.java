/*
 * Extends JSAModel to time every event dispatch and, while logging is on, count dispatches per
 * listener and per setter name. A ticker created in the constructor calls logEvents every
 * mLogFrequency milliseconds; logEvents writes a summary line and per-listener and per-property
 * lines, then resets the counters. The model's lock guards all counters, so dispatches and ticks
 * never interleave.
 */
package nz.co.meldavia.android.deprecated;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSATimeUtil;

@Deprecated
abstract public class JSALoggedModel extends JSAModel {

    /**
     * In milliseconds, the unit passed to the ticker and to humanReadableDuration.
     */
    public static final int DEFAULT_LOG_FREQUENCY = 5 * 1000;

    protected final int mLogFrequency;
    protected final JSATickerRunnable mTimer;
    protected final Map<JSAOnEventListener<JSAPropertyChangeEvent>, Integer> mListenerEventCountMap = new HashMap<JSAOnEventListener<JSAPropertyChangeEvent>, Integer>();
    protected final Map<String, Integer> mPropertyEventCountMap = new HashMap<String, Integer>();

    /**
     * Added to on every dispatch whether or not logging is on, and reset only by logEvents.
     */
    protected long mDispatchDuration;
    protected boolean mLogging;

    public JSALoggedModel() {

        this(DEFAULT_LOG_FREQUENCY);
    }

    public JSALoggedModel(final int logFrequency) {

        super();

        // The ticker starts here even though logging starts off; logEvents returns early until
        // setLogging(true).
        mLogFrequency = logFrequency;
        mTimer = new TickerRunnable(mLogFrequency);
        mTimer.start();
    }

    @Override
    public boolean dispatchEvent(final String setterName, final Object value) {

        synchronized (getLock()) {

            final long dispatchStart = System.currentTimeMillis();
            final boolean dispatched = super.dispatchEvent(setterName, value);
            final long dispatchEnd = System.currentTimeMillis();
            mDispatchDuration += dispatchEnd - dispatchStart;

            if (dispatched && mLogging) {

                // Each successful dispatch counts once for every registered listener, on the
                // assumption that all of them received it.
                for (final JSAOnEventListener<?> listener : mListener.getRegisteredListeners()) {
                    final Integer listenerEventCountValue = mListenerEventCountMap.get(listener);
                    if (listenerEventCountValue == null) {
                        mListenerEventCountMap.put((JSAOnEventListener<JSAPropertyChangeEvent>)listener, 1);
                    }
                    else {
                        mListenerEventCountMap.put((JSAOnEventListener<JSAPropertyChangeEvent>)listener, listenerEventCountValue + 1);
                    }
                }

                final Integer propertyEventCountValue = mPropertyEventCountMap.get(setterName);
                if (propertyEventCountValue == null) {
                    mPropertyEventCountMap.put(setterName, 1);
                }
                else {
                    mPropertyEventCountMap.put(setterName, propertyEventCountValue + 1);
                }

                return true;
            }

            return dispatched;
        }
    }

    /**
     * Writes nothing if either map is empty. The reported total is the sum of per-listener counts,
     * so 3 dispatches to 2 listeners report 6 calls.
     */
    protected void logEvents() {

        synchronized (getLock()) {

            if (!mLogging) {
                return;
            }
            if (mListenerEventCountMap.size() == 0) {
                return;
            }
            if (mPropertyEventCountMap.size() == 0) {
                return;
            }

            final Set<JSAOnEventListener<JSAPropertyChangeEvent>> listeners = mListenerEventCountMap.keySet();
            final Set<String> propertyEvents = mPropertyEventCountMap.keySet();

            final List<String> messages = new ArrayList<String>(listeners.size() + 1);
            int eventCount = 0;

            for (final JSAOnEventListener<JSAPropertyChangeEvent> listener : listeners) {
                final int listenerEventCount = mListenerEventCountMap.get(listener);
                messages.add(listener.getClass().getSimpleName() + " : " + listenerEventCount);
                eventCount += listenerEventCount;
            }

            for (final String property : propertyEvents) {
                messages.add(property + " : " + mPropertyEventCountMap.get(property));
            }

            // Inserted at index 0 so the summary comes before the detail lines.
            messages.add(0,
                "In " + JSATimeUtil.humanReadableDuration(mLogFrequency) + ", " +
                "onEvent called "  + eventCount + " " + (eventCount == 1 ? "time " : "times ") +
                "with total handling duration of " + mDispatchDuration + "ms"
            );

            for (final String message : messages) {
                JSALogUtil.v(message, JSALoggedModel.class);
            }

            mListenerEventCountMap.clear();
            mPropertyEventCountMap.clear();
            mDispatchDuration = 0;
        }
    }

    public boolean getLogging() {

        return mLogging;
    }

    /**
     * Turning logging off drops unreported counts and stops the ticker, but keeps the accumulated
     * dispatch duration.
     */
    public void setLogging(final boolean flag) {

        synchronized (getLock()) {

            if (flag == mLogging) {
                return;
            }
            mLogging = flag;

            if (mLogging) {
                mTimer.start();
            }
            else {
                mListenerEventCountMap.clear();
                mPropertyEventCountMap.clear();
                mTimer.stop();
            }
        }
    }

    protected class TickerRunnable extends JSATickerRunnable {

        public TickerRunnable(final long interval) {
            super(interval);
        }

        @Override
        public void tick() {

            logEvents();
        }
    }
}
