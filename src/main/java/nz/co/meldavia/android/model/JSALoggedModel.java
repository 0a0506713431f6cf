/*
 * Wraps the model's event dispatch with counters and a periodic report. Each dispatch is timed.
 * While logging is on, each successful dispatch adds one to the count of every currently
 * registered listener and to the count of the dispatched property name. A ticker built in the
 * constructor calls logEvents each period, which writes a verbose summary and clears the counts,
 * and setLogging starts or stops that ticker. Counter updates, reporting and toggling all run
 * under the model's lock, so they don't interleave.
 */
package nz.co.meldavia.android.model;

import android.content.Context;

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

public abstract class JSALoggedModel extends JSAModel {

	/**
	 * Serves both as the ticker period and as the duration named in the report header; the
	 * constructor without a frequency uses this value.
	 */
	public static final int DEFAULT_LOG_FREQUENCY = 5000;

	private static final long serialVersionUID = 9050360337025251390L;

	protected final Map<JSAOnEventListener<JSAPropertyChangeEvent>,Integer> mListenerEventCountMap;

	protected final Map<String,Integer> mPropertyEventCountMap;

	protected final JSATickerRunnable mTimer;

	protected final int mLogFrequency;

	/**
	 * Summed over every dispatch, even while logging is off, and zeroed only after a report is
	 * written, so a report can include time from before logging was enabled.
	 */
	protected long mDispatchDuration;

	protected boolean mLogging;

	public JSALoggedModel(Context context) {
		this(context,DEFAULT_LOG_FREQUENCY);
	}

	public JSALoggedModel(Context context,int logFrequency) {
		super(context);

		mListenerEventCountMap = new HashMap<JSAOnEventListener<JSAPropertyChangeEvent>,Integer>();

		mPropertyEventCountMap = new HashMap<String,Integer>();

		mLogFrequency = logFrequency;

		mTimer = new TickerRunnable(mLogFrequency);

		mTimer.start();
	}

	@Override
	public boolean dispatchEvent(String propertyName,Object pValue) {
		synchronized(getLock()) {
			long dispatchStart = System.currentTimeMillis();

			boolean result = super.dispatchEvent(propertyName,pValue);

			mDispatchDuration += System.currentTimeMillis() - dispatchStart;

			// Counting happens only for dispatches the superclass reports as successful; the
			// superclass result is returned unchanged either way.
			if (result && mLogging) {
				for (JSAOnEventListener<JSAPropertyChangeEvent> listener : mListener.getRegisteredListeners()) {
					Integer listenerCount = mListenerEventCountMap.get(listener);
					if (listenerCount == null) {
						mListenerEventCountMap.put(listener,1);
					} else {
						mListenerEventCountMap.put(listener,listenerCount + 1);
					}
				}

				Integer propertyCount = mPropertyEventCountMap.get(propertyName);
				if (propertyCount == null) {
					mPropertyEventCountMap.put(propertyName,1);
				} else {
					mPropertyEventCountMap.put(propertyName,propertyCount + 1);
				}

				return true;
			} else {
				return result;
			}
		}
	}

	protected void logEvents() {
		synchronized(getLock()) {
			// Skips the report if either map is empty, for example when no listener was registered
			// during successful dispatches; the counts and the duration then carry into the next
			// period.
			if (mLogging && mListenerEventCountMap.size() != 0 && mPropertyEventCountMap.size() != 0) {
				Set<JSAOnEventListener<JSAPropertyChangeEvent>> listeners = mListenerEventCountMap.keySet();
				Set<String> properties = mPropertyEventCountMap.keySet();

				List<String> logLines = new ArrayList<String>(listeners.size() + 1);

				// Sums across listeners, not dispatches: with 2 listeners and 3 successful
				// dispatches, each count is 3 and the total is 6.
				int totalCount = 0;
				for (JSAOnEventListener<JSAPropertyChangeEvent> listener : listeners) {
					Integer count = mListenerEventCountMap.get(listener);
					logLines.add(listener.getClass().getSimpleName() + " : " + count);
					totalCount += count;
				}

				for (String property : properties) {
					logLines.add(property + " : " + mPropertyEventCountMap.get(property));
				}

				// Inserted at index 0 so the summary prints before the per-listener and
				// per-property lines.
				logLines.add(0,"In " + JSATimeUtil.humanReadableDuration(mLogFrequency) + ", onEvent called " + totalCount + " " + (totalCount == 1 ? "time " : "times ") + "with total handling duration of " + mDispatchDuration + "ms");

				for (String line : logLines) {
					JSALogUtil.v(line,JSALoggedModel.class);
				}

				mListenerEventCountMap.clear();
				mPropertyEventCountMap.clear();

				mDispatchDuration = 0;
			}
		}
	}

	public boolean getLogging() {
		return mLogging;
	}

	public void setLogging(boolean pLogging) {
		synchronized(getLock()) {
			if (pLogging == mLogging) {
				return;
			}

			mLogging = pLogging;

			if (mLogging) {
				mTimer.start();
			} else {
				// Turning logging off discards pending counts without a report; mDispatchDuration
				// is kept.
				mListenerEventCountMap.clear();
				mPropertyEventCountMap.clear();

				mTimer.stop();
			}
		}
	}

	/**
	 * Runs logEvents on each tick of the period passed in, which the constructor sets to
	 * mLogFrequency.
	 */
	protected class TickerRunnable extends JSATickerRunnable {

		public TickerRunnable(long pTime) {
			super(pTime);
		}

		@Override
		public void tick() {
			logEvents();
		}
	}
}
