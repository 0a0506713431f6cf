package nz.co.meldavia.android.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

/**
 * <p/>
 * Enhances MediaPlayer by tracking its State so that methods are only passed on to the
 * underlying player when called in a suitable State; otherwise they have no effect.
 * State change and buffering notifications are delivered on the Looper of the thread on which
 * this object was constructed, or on the main Looper if that thread has none.
 * <p/>
 * Use {@link #prepareAsync(Object)} to attach data that can later be retrieved with
 * {@link #getOnPreparedData()}.
 * <p/>
 * Use {@link #getCurrentPosition()}, {@link #getDuration()},
 * {@link #getVideoHeight()} and {@link #getVideoWidth()} safely in any state; they return 0
 * when the state is not suitable.
 * <p/>
 * Use {@link #setOnBufferingUpdateNotifyPercent(int)}, {@link #isBuffering()} and
 * {@link #getBufferPercent()} to check buffering status.
 */
public class JSAStatefulMediaPlayer extends MediaPlayer {
    private static final boolean DEBUG = false;
    private static final int DEFAULT_ON_BUFFERING_UPDATE_NOTIFY_PERCENT = 1;
    private State mState = State.IDLE;
    private int mOnBufferingUpdateNotifyPercent = DEFAULT_ON_BUFFERING_UPDATE_NOTIFY_PERCENT;
    private boolean mLogStateChange;
    private OnStateChangeListener mOnStateChangeListener;
    private OnBufferingChangeListener mOnBufferingChangeListener;
    private OnErrorListener mOnErrorListener;
    private OnCompletionListener mOnCompletionListener;
    private OnPreparedListener mOnPreparedListener;
    private OnInfoListener mOnInfoListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private MediaPlayer mNextMediaPlayer;
    private State mPriorToErrorState;
    private Object mOnPreparedData;
    private boolean mBuffering;
    private int mBufferPercent;
    private DataSourceOrigin mDataSourceOrigin;
    private final Handler mCallbackHandler;

    public JSAStatefulMediaPlayer() {
        this(false);
    }

    /**
     * Constructs a JSAStatefulMediaPlayer.
     * Callbacks will made on {@link Looper#myLooper()} if not null or on
     * {@link Looper#getMainLooper()} if null.
     *
     * @param pLogStateChange If debug output is enabled, log state changes with verbose logging
     */
    public JSAStatefulMediaPlayer(final boolean pLogStateChange) {
        super();
        // The internal listeners are set on super once and never replaced, because the public
        // setters only store the user listener; the internal ones keep mState in step before
        // passing each event on.
        super.setOnErrorListener(new InternalOnErrorListener());
        super.setOnCompletionListener(new InternalOnCompletionListener());
        super.setOnPreparedListener(new InternalOnPreparedListener());
        super.setOnBufferingUpdateListener(new InternalOnBufferingUpdateListener());
        super.setOnInfoListener(new InternalOnInfoListener());

        mLogStateChange = pLogStateChange;
        if (mLogStateChange) {
            logState();
        }

        // The Looper is chosen here and fixed for the object's life, so the thread that constructs
        // the object decides where state and buffering callbacks arrive.
        if (Looper.myLooper() != null) {
            mCallbackHandler = new Handler(Looper.myLooper());
        } else {
            mCallbackHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Construct a new instance on the thread of pCallbackHandler, blocking until it is created.
     *
     * @param pCallbackHandler Handler to make callbacks
     * @param pLogStateChange If debug output is enabled, log state changes with verbose logging
     * @return A new instance whose callbacks are made on the Looper of pCallbackHandler.
     */
    public static JSAStatefulMediaPlayer create(
            @NonNull Handler pCallbackHandler,
            boolean pLogStateChange) {

        // A one-element array lets the Runnable hand back the instance, since locals captured by
        // an anonymous class must be final.
        final JSAStatefulMediaPlayer[] result = new JSAStatefulMediaPlayer[1];
        final JSAThreadUtil.BinaryLock lock = new JSAThreadUtil.BinaryLock();
        // The lock is taken before the Runnable is posted, so waitOnLock blocks until the Runnable
        // has built the instance and unlocked.
        lock.lock();

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Constructing on the handler's thread makes Looper.myLooper() in the constructor
                // return that handler's Looper, which is how callbacks end up on it.
                result[0] = new JSAStatefulMediaPlayer(pLogStateChange);
                lock.unlock();
            }
        };

        // On the handler's own thread the Runnable runs inline; posting there and then waiting
        // would block the Looper that has to run it.
        if (Thread.currentThread() == pCallbackHandler.getLooper().getThread()) {
            runnable.run();
        } else {
            pCallbackHandler.post(runnable);
        }

        lock.waitOnLock();

        return result[0];
    }

    /**
     * @return The current State.
     */
    public State getState() {
        return mState;
    }

    /**
     * Sets the current state and broadcasts a state change if the pNewState
     * is not equal to the current state.
     *
     * @param pNewState the new state to broadcast.
     */
    private void setState(@NonNull final State pNewState) {

        // The @NonNull annotation is not enforced at runtime, so null is rejected here explicitly.
        if (pNewState == null) {
            throw new IllegalArgumentException("state cannot be null");
        }

        synchronized (this) {
            // Setting the same state again is a no-op and fires no listener, so listeners only
            // ever see real transitions.
            if (pNewState == mState) {
                return;
            }

            final State oldState = mState;
            mState = pNewState;

            // logState reads mState after the assignment, so the log shows the new state.
            logState();

            runOnCallbackHandler(new Runnable() {
                @Override
                public void run() {
                    // The listener is read when the Runnable runs, not when it is posted, so a
                    // listener swapped in between the two receives the event.
                    final OnStateChangeListener onStateChangeListener = mOnStateChangeListener;
                    if (onStateChangeListener != null) {
                        onStateChangeListener.onStateChange(
                                JSAStatefulMediaPlayer.this,
                                oldState,
                                pNewState);
                    }
                }
            });
        }
    }

    /**
     * @return The kind of data source currently set in this media player.
     */
    public DataSourceOrigin getDataSourceOrigin() {
        return mDataSourceOrigin;
    }

    /**
     * @param pDataSourceOrigin The kind of data source currently set in this media player.
     */
    protected void setDataSourceOrigin(final DataSourceOrigin pDataSourceOrigin) {
        synchronized (this) {
            // Being protected, this is also open to subclasses; like setState it skips writes that
            // would not change the value.
            if (pDataSourceOrigin == mDataSourceOrigin) {
                return;
            }

            mDataSourceOrigin = pDataSourceOrigin;
        }
    }

    /**
     * DataSourceOrigin
     */
    public enum DataSourceOrigin {

        /**
         * A Uri/Context
         */
        URI,

        /**
         * A FileDescriptor
         */
        FILE_DESCRIPTOR,

        /**
         * A String path
         */
        STRING
    }

    /**
     * State
     */
    public static enum State {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETED,
        END,
        ERROR;

        public boolean isIdle() {
            return this == IDLE;
        }

        public boolean isInitialized() {
            return this == INITIALIZED;
        }

        public boolean isPreparing() {
            return this == PREPARING;
        }

        public boolean isPrepared() {
            return this == PREPARED;
        }

        public boolean isStarted() {
            return this == STARTED;
        }

        public boolean isPaused() {
            return this == PAUSED;
        }

        public boolean isStopped() {
            return this == STOPPED;
        }

        public boolean isPlaybackCompleted() {
            return this == PLAYBACK_COMPLETED;
        }

        public boolean isEnd() {
            return this == END;
        }

        public boolean isError() {
            return this == ERROR;
        }
    }

    /**
     * @return The data passed to {@link #prepareAsync(Object)}.
     */
    public Object getOnPreparedData() {
        return mOnPreparedData;
    }

    @SuppressLint("NewApi")
    @Override
    public void attachAuxEffect(final int effectId) {
        synchronized (this) {
            // Calls in an unsuitable state are silently dropped rather than reaching the platform
            // player and failing there.
            if (!canAttachAuxEffect()) {
                return;
            }

            try {
                super.attachAuxEffect(effectId);

            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling attachAuxEffect in state: " + mState);
                throw e;
            }
        }
    }

    /**
     * @return The current playback position (in milliseconds),
     * 0 if the state is not suitable for retrieving the current position.
     */
    @Override
    public int getCurrentPosition() {
        synchronized (this) {
            if (!canGetCurrentPosition()) {
                return 0;
            }

            try {
                return super.getCurrentPosition();

            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling getCurrentPosition in state: " + mState);
                throw e;
            }
        }
    }

    /**
     * @return The duration of the current file (in milliseconds),
     * 0 if the state is not suitable for retrieving the duration.
     */
    @Override
    public int getDuration() {
        synchronized (this) {
            if (!canGetDuration()) {
                return 0;
            }

            try {
                return super.getDuration();

            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling getDuration in state: " + mState);
                throw e;
            }
        }
    }

    /**
     * @return The video height of the current file,
     * 0 if the state is not suitable for retrieving the video height.
     */
    @Override
    public int getVideoHeight() {
        synchronized (this) {
            if (!canGetVideoSize()) {
                return 0;
            }

            try {
                return super.getVideoHeight();

            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling getVideoHeight in state: " + mState);
                throw e;
            }
        }
    }

    /**
     * @return The video width of the current file,
     * 0 if the state is not suitable for retrieving the video width.
     */
    @Override
    public int getVideoWidth() {
        synchronized (this) {
            if (!canGetVideoSize()) {
                return 0;
            }

            try {
                return super.getVideoWidth();

            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling getVideoWidth in state: " + mState);
                throw e;
            }
        }
    }

    /**
     * @return Whether or not this MediaPlayer is in the Playing state, false if the state is not
     * suitable for retrieving the playing state.
     */
    @Override
    public boolean isPlaying() {
        synchronized (this) {
            // Every state but IDLE, ERROR and END is passed through to super, so isPlaying reports
            // the native value even in PREPARING.
            if (mState == State.IDLE
                    || mState == State.ERROR
                    || mState == State.END) {
                return false;
            }

            try {
                return super.isPlaying();

            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling isPlaying in state: " + mState);
                throw e;
            }
        }
    }

    /**
     * Pauses the playback. Call start() to resume.
     *
     * @throws IllegalStateException if called in an unsuitable state.
     * @see {@link #canPause()} and the super class's javadoc for state details.
     */
    @Override
    public void pause() throws IllegalStateException {

        synchronized (this) {
            if (!canPause()) {
                return;
            }

            try {
                super.pause();
            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling pause in state: " + mState);
                throw e;
            }

            // The state changes only after super succeeds; if super throws, mState stays as it
            // was.
            setState(State.PAUSED);
        }

        // This is called after the lock is released, because it posts a listener and reads the
        // lock through Thread.holdsLock.
        internalResetBuffering();
    }

    /**
     * Prepares the player for playback, synchronously. After setting
     * the datasource, you need to call prepare() or prepareAsync().
     * For streams, you should call prepareAsync(), which returns
     * immediately, rather than blocking until enough data has been
     * buffered. Does not affect state in an unsuitable state.
     *
     * @throws IllegalStateException if it is called in an invalid state
     * @see {@link #canPrepare()} and the super class's javadoc for state details.
     */
    @Override
    public void prepare() throws IOException, IllegalStateException {

        synchronized (this) {
            if (!canPrepare()) {
                return;
            }

            try {
                super.prepare();
            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling prepare in state: " + mState);
                throw e;
            }

            setState(State.PREPARED);
        }
    }

    /**
     * Calls the super implementation to prepare asynchronously and saves the prepared data.
     *
     * @param pData Data to "save" for the OnPrepared callback.
     * @throws IllegalStateException if it is called in an invalid state
     * @see #prepareAsync()
     */
    public void prepareAsync(final Object pData) {
        // The data is stored even when prepareAsync then has no effect in an unsuitable state,
        // replacing anything stored before.
        mOnPreparedData = pData;
        prepareAsync();
    }

    /**
     * Prepares the player for playback, asynchronously. After setting
     * the source, you need to call prepare() or prepareAsync(). For streams,
     * you should call prepareAsync(), which returns immediately, rather than blocking until
     * enough data has been buffered.
     * If this is called in an unsuitable state, has no effect.
     *
     * @throws IllegalStateException if it is called in an invalid state
     * @see {@link #canPrepare()} and the super class's javadoc for state details.
     */
    @Override
    public void prepareAsync() throws IllegalStateException {

        synchronized (this) {
            if (!canPrepare()) {
                return;
            }

            try {
                super.prepareAsync();
            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling prepareAsync in state: " + mState);
                throw e;
            }

            // PREPARING is set while this lock is still held; onPrepared synchronizes on the same
            // object, so it cannot check the state before this line has run.
            setState(State.PREPARING);
        }
    }

    /**
     * Releases resources associated with this MediaPlayer object.
     * It is considered good practice to call this method when you're
     * done using the MediaPlayer. In particular, whenever an Activity
     * of an application is paused (its onPause() method is called),
     * or stopped (its onStop() method is called), this method should be
     * invoked to release the MediaPlayer object, unless the application
     * has a special need to keep the object around. In addition to
     * unnecessary resources (such as memory and instances of codecs)
     * being held, failure to call this method immediately if a
     * MediaPlayer object is no longer needed may also lead to
     * continuous battery consumption for mobile devices, and playback
     * failure for other applications if no multiple instances of the
     * same codec are supported on a device. Even if multiple instances
     * of the same codec are supported, some performance degradation
     * may be expected when unnecessary multiple instances are used
     * at the same time.
     */
    @Override
    public void release() {

        synchronized (this) {
            // release and reset are the only calls that go through in every state but END,
            // including ERROR, which is how a player is brought back from an error.
            if (mState == State.END) {
                return;
            }

            try {
                super.release();
            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling release in state: " + mState);
                throw e;
            }

            setState(State.END);
            // The origin is cleared together with the state, so getDataSourceOrigin is null
            // whenever the player holds no source.
            setDataSourceOrigin(null);
        }

        internalResetBuffering();
        // Unlike pause and start, release, reset and stop also zero the buffer percent and notify
        // with 0.
        internalResetBufferPercent();
    }

    /**
     * Resets the MediaPlayer to its uninitialized state. After calling
     * this method, you will have to initialize it again by setting the
     * data source and calling prepare().
     */
    @Override
    public void reset() {

        synchronized (this) {
            if (mState == State.END) {
                return;
            }

            try {
                super.reset();
            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling reset in state: " + mState);
                throw e;
            }

            setState(State.IDLE);
            setDataSourceOrigin(null);
        }

        internalResetBuffering();
        internalResetBufferPercent();
    }

    /**
     * Seeks to specified time position.
     *
     * @param msec the offset in milliseconds from the start to seek to.
     * @throws IllegalStateException if the internal player engine has not been
     * initialized.
     * @see {@link #canSeekTo()} and the super class's javadoc for state details.
     */
    @Override
    public void seekTo(final int msec) throws IllegalStateException {

        synchronized (this) {
            if (!canSeekTo()) {
                return;
            }

            try {
                super.seekTo(msec);
            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling seekTo in state: " + mState);
                throw e;
            }
        }
    }

    /**
     * Sets the audio session ID.
     *
     * @param sessionId the audio session ID.
     * The audio session ID is a system wide unique identifier for the audio stream played by
     * this MediaPlayer instance.
     * The primary use of the audio session ID  is to associate audio effects to a particular
     * instance of MediaPlayer: if an audio session ID is provided when creating an audio effect,
     * this effect will be applied only to the audio content of media players within the same
     * audio session and not to the output mix.
     * When created, a MediaPlayer instance automatically generates its own audio session ID.
     * However, it is possible to force this player to be part of an already existing audio session
     * by calling this method.
     * This method must be called before one of the overloaded <code> setDataSource </code> methods.
     * @throws IllegalStateException if it is called in an invalid state
     */
    @SuppressLint("NewApi")
    @Override
    public void setAudioSessionId(final int sessionId) throws IllegalArgumentException, IllegalStateException {

        synchronized (JSAStatefulMediaPlayer.this) {
            if (!canSetAudioSessionId()) {
                return;
            }

            try {
                super.setAudioSessionId(sessionId);

            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling setAudioSessionId in state: " + mState);
                throw e;
            }
        }
    }

    /**
     * Sets the audio stream type for this MediaPlayer. See the AudioManager::STREAM_XXX constants
     * for the possible audio stream types.
     */
    @Override
    public void setAudioStreamType(final int streamtype) {

        synchronized (this) {
            if (!canSetAudioStreamType()) {
                return;
            }

            try {
                super.setAudioStreamType(streamtype);
            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling setAudioStreamType in state: " + mState);
                throw e;
            }
        }
    }

    /**
     * Sets the data source (Uri) to use. After calling this method, you must prepare or
     * prepareAsync() in order to transition to the prepared state, after which playback can be started.
     *
     * @param context the Context to use when resolving the Uri
     * @param uri the Content URI of the data you want to play
     * @throws IllegalStateException if it is called in an invalid state
     */
    @Override
    public void setDataSource(final Context context, final Uri uri)
        throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {

            synchronized (this) {
                // A data source is accepted only from IDLE; in any other state the call has no
                // effect and the source is not replaced, so reset() must come first.
                if (mState != State.IDLE) {
                    return;
                }

                try {
                    super.setDataSource(context, uri);
                } catch (IllegalStateException e) {
                    JSALogUtil.e("error calling setDataSource in state: " + mState + " with uri: " + uri);
                    throw e;
                }

                setState(State.INITIALIZED);
                setDataSourceOrigin(DataSourceOrigin.URI);
            }
    }

    /**
     * Sets the data source (Uri) to use. After calling this method, you must prepare
     * or prepareAsync() in order to transition to the prepared state, after which playback
     * can be started.
     *
     * @param context the Context to use when resolving the Uri
     * @param uri the Content URI of the data you want to play
     * @param headers the headers associated with the http request for the stream you want to play
     * @throws IllegalStateException if it is called in an invalid state
     */
    @SuppressLint("NewApi")
    @Override
    public void setDataSource(final Context context, final Uri uri, final Map<String, String> headers)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {

        synchronized (JSAStatefulMediaPlayer.this) {
            if (mState != State.IDLE) {
                return;
            }

            try {
                super.setDataSource(context, uri, headers);
            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling setDataSource in state: " + mState + " with uri: " + uri);
                throw e;
            }

            setState(State.INITIALIZED);
            setDataSourceOrigin(DataSourceOrigin.URI);
        }
    }

    /**
     * Sets the data source (FileDescriptor) to use. It is the caller's responsibility
     * to close the file descriptor. It is safe to do so as soon as this call returns. After calling this method,
     * the caller must call prepare() or prepareAsync() in order to transition to
     * the prepared state, after which playback can be started.
     *
     * @param fd the FileDescriptor for the file you want to play
     * @throws IllegalStateException if it is called in an invalid state
     */
    @Override
    public void setDataSource(final FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {

        synchronized (this) {
            if (mState != State.IDLE) {
                return;
            }

            try {
                super.setDataSource(fd);
            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling setDataSource in state: " + mState + " with file descriptor: " + fd);
                throw e;
            }

            setState(State.INITIALIZED);
            setDataSourceOrigin(DataSourceOrigin.FILE_DESCRIPTOR);
        }
    }

    /**
     * Sets the data source (FileDescriptor) to use. After calling this method, the caller must call
     * prepare() or prepareAsync() in order to transition to the prepared state, after which
     * playback can be started.
     *
     * @param fd the FileDescriptor for the file you want to play
     * @param offset the offset into the file where the data to be played starts, in bytes
     * @param length the length in bytes of the data to be played
     * @throws IllegalStateException if it is called in an invalid state
     */
    @Override
    public void setDataSource(final FileDescriptor fd, final long offset, final long length)
            throws IOException, IllegalArgumentException, IllegalStateException {

        synchronized (JSAStatefulMediaPlayer.this) {
            if (mState != State.IDLE) {
                return;
            }

            try {
                super.setDataSource(fd, offset, length);
            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling setDataSource in state: " + mState + " with file descriptor: " + fd);
                throw e;
            }

            setState(State.INITIALIZED);
            setDataSourceOrigin(DataSourceOrigin.FILE_DESCRIPTOR);
        }
    }

    /**
     * Sets the data source (file-path or http URL) to use. After calling this method, you must
     * call prepare or prepareAsync() in order to transition to the prepared state,
     * after which playback can be started.
     *
     * @param path the path of the file, or the http URL
     * @throws IllegalStateException if it is called in an invalid state
     */
    @Override
    public void setDataSource(final String path) throws IOException, IllegalArgumentException, IllegalStateException {

        synchronized (this) {
            if (mState != State.IDLE) {
                return;
            }

            try {
                super.setDataSource(path);
            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling setDataSource in state: " + mState + " with path: " + path);
                throw e;
            }

            setState(State.INITIALIZED);
            setDataSourceOrigin(DataSourceOrigin.STRING);
        }
    }

    /**
     * Sets the player to be looping or non-looping.
     *
     * @param looping whether to loop or not
     */
    @Override
    public void setLooping(final boolean looping) {

        synchronized (this) {
            if (!canSetLooping()) {
                return;
            }

            try {
                super.setLooping(looping);
            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling setLooping in state: " + mState);
                throw e;
            }
        }
    }

    /**
     * Register a callback to be invoked when the end of a media source has been reached during playback.
     *
     * @param listener the callback that will be run
     */
    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        // The user listener is only stored; the internal listener set on super in the constructor
        // keeps receiving the events and forwards them.
        mOnCompletionListener = listener;
    }

    /**
     * Register a callback to be invoked when an error has happened during an asynchronous operation.
     *
     * @param listener the callback that will be run
     */
    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * Register a callback to be invoked when the media source is ready for playback.
     *
     * @param listener the callback that will be run
     */
    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    /**
     * Register a callback to be invoked when the status of a network stream's buffer has changed.
     *
     * @param listener the callback that will be run.
     */
    @Override
    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    /**
     * Register a callback to be invoked when an info/warning is available.
     *
     * @param listener the callback that will be run
     */
    @Override
    public void setOnInfoListener(final OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * Sets the volume on this player.
     *
     * @param leftVolume left volume scalar
     * @param rightVolume right volume scalar
     */
    @Override
    public void setVolume(final float leftVolume, final float rightVolume) {

        synchronized (this) {
            if (!canSetVolume()) {
                return;
            }

            try {
                super.setVolume(leftVolume, rightVolume);
            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling setVolume in state: " + mState);
                throw e;
            }
        }
    }

    /**
     * Same as start, but will also run the call on the Ui thread.
     *
     * @see #start()
     */
    public void startOnUiThread() {

        // start() itself takes the lock and does the state check; this only picks the thread it
        // runs on.
        JSAThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                start();
            }
        });
    }

    /**
     * Starts or resumes playback. If playback had previously been paused,
     * playback will continue from where it was paused. If playback had
     * been stopped, or never started before, playback will start at the
     * beginning.
     * NOTE: If this is called in an unsuitable state, has no effect.
     *
     * @see {@link #canStart()} and super class's javadoc for state details.
     */
    @Override
    public void start() throws IllegalStateException {

        synchronized (this) {
            if (!canStart()) {
                return;
            }

            try {
                super.start();
            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling start in state: " + mState);
                throw e;
            }

            // Calling start() again while STARTED calls super again but fires no state change,
            // because setState ignores an unchanged state.
            setState(State.STARTED);
        }

        internalResetBuffering();
    }

    /**
     * Stops playback after playback has been started or paused. If this
     * is called in an unsuitable state, has no effect (ie. it will not transition to stopped).
     *
     * @throws IllegalStateException if it is called in an invalid state
     * @see {@link #canStop()} and the super class's javadoc for state details.
     */
    @Override
    public void stop() throws IllegalStateException {

        synchronized (this) {
            if (!canStop()) {
                return;
            }

            try {
                super.stop();
            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling stop in state: " + mState);
                throw e;
            }

            setState(State.STOPPED);
        }

        internalResetBuffering();
        internalResetBufferPercent();
    }

    /**
     * @return The set next MediaPlayer kept for reference.
     */
    protected MediaPlayer getNextMediaPlayer() {
        return mNextMediaPlayer;
    }

    /**
     * Sets the next MediaPlayer to play when the current MediaPlayer reaches
     * Playback Completed state.
     * NOTE: If this is called in an unsuitable state, has no effect.
     *
     * @param next the player to start playing after this player reaches Playback Completed state.
     * @see {@link #canSetNextMediaPlayer()} and the super class's javadoc for state details.
     */
    @SuppressLint("NewApi")
    @Override
    public void setNextMediaPlayer(final MediaPlayer next) {

        synchronized (JSAStatefulMediaPlayer.this) {
            if (!canSetNextMediaPlayer()) {
                return;
            }

            try {
                super.setNextMediaPlayer(next);
            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling setNextMediaPlayer in state: " + mState);
                throw e;
            }

            // The reference is kept only after super accepted the player, so getNextMediaPlayer
            // never returns one the platform rejected.
            mNextMediaPlayer = next;
        }
    }

    /**
     * @return The state prior to the current error, or null if no error is being handled.
     */
    public State getPriorToErrorState() {
        return mPriorToErrorState;
    }

    private void setPriorToErrorState(final State pPriorToErrorState) {
        mPriorToErrorState = pPriorToErrorState;
    }

    /**
     * @return The percent change at which on buffering updates is notified.
     */
    public int getOnBufferingUpdateNotifyPercent() {
        return mOnBufferingUpdateNotifyPercent;
    }

    /**
     * Sets the percent change at which on buffering updates is notified.
     *
     * @param pOnBufferingUpdateNotifyPercent The percent change.
     */
    public void setOnBufferingUpdateNotifyPercent(final int pOnBufferingUpdateNotifyPercent) {
        // The value is not checked: 0 makes the next buffering update throw during division, and a
        // negative value gives negative buckets.
        mOnBufferingUpdateNotifyPercent = pOnBufferingUpdateNotifyPercent;
    }

    /**
     * @return Whether the player is currently buffering
     */
    public boolean isBuffering() {
        return mBuffering;
    }

    /**
     * @return An approximate percentage of how much total content is held in the playback buffer.
     */
    public int getBufferPercent() {
        return mBufferPercent;
    }

    /**
     * @return {@code true} if the state is IDLE.
     * @see {@link State#IDLE}
     */
    public synchronized boolean isIdle() {
        return mState == State.IDLE;
    }

    /**
     * @return {@code true} if the state is INITIALIZED.
     * @see {@link State#INITIALIZED}
     */
    public synchronized boolean isInitialized() {
        return mState == State.INITIALIZED;
    }

    /**
     * @return {@code true} if the state is PREPARING.
     * @see {@link State#PREPARING}
     */
    public synchronized boolean isPreparing() {
        return mState == State.PREPARING;
    }

    /**
     * @return {@code true} if the state is PREPARED.
     * @see {@link State#PREPARED}
     */
    public synchronized boolean isPrepared() {
        return mState == State.PREPARED;
    }

    /**
     * @return {@code true} if the state is STARTED.
     * @see {@link State#STARTED}
     */
    public synchronized boolean isStarted() {
        return mState == State.STARTED;
    }

    /**
     * @return {@code true} if the state is PAUSED.
     * @see {@link State#PAUSED}
     */
    public synchronized boolean isPaused() {
        return mState == State.PAUSED;
    }

    /**
     * @return {@code true} if the state is STOPPED.
     * @see {@link State#STOPPED}
     */
    public synchronized boolean isStopped() {
        return mState == State.STOPPED;
    }

    /**
     * @return {@code true} if the state is PLAYBACK_COMPLETED.
     * @see {@link State#PLAYBACK_COMPLETED}
     */
    public synchronized boolean isPlaybackCompleted() {
        return mState == State.PLAYBACK_COMPLETED;
    }

    /**
     * @return {@code true} if the state is END.
     * @see {@link State#END}
     */
    public synchronized boolean isEnd() {
        return mState == State.END;
    }

    /**
     * @return {@code true} if the state is ERROR.
     * @see {@link State#ERROR}
     */
    public synchronized boolean isError() {
        return mState == State.ERROR;
    }

    /**
     * @return {@code true} if the state is suitable for calling {@code #attachAuxEffect}.
     */
    public synchronized boolean canAttachAuxEffect() {
        // These can* checks are the guards the overrides test while holding the lock; they also
        // take the lock themselves, which is allowed because Java monitors are reentrant.
        return !(mState == State.IDLE
                || mState == State.PREPARING
                || mState == State.ERROR
                || mState == State.END);
    }

    /**
     * @return {@code true} if the state is suitable for calling {@code #getCurrentPosition}.
     */
    public synchronized boolean canGetCurrentPosition() {
        return !(mState == State.IDLE
                || mState == State.PREPARING
                || mState == State.ERROR
                || mState == State.END);
    }

    /**
     * @return {@code true} if the state is suitable for calling {@code #getDuration}.
     */
    public synchronized boolean canGetDuration() {
        return mState == State.PREPARED
                || mState == State.STARTED
                || mState == State.STOPPED
                || mState == State.PAUSED
                || mState == State.PLAYBACK_COMPLETED;
    }

    /**
     * @return {@code true} if the state is suitable for calling {@code #getVideoHeight}
     * and {@code #getVideoWidth}.
     */
    public synchronized boolean canGetVideoSize() {
        return mState == State.PREPARED
                || mState == State.STARTED
                || mState == State.STOPPED
                || mState == State.PAUSED
                || mState == State.PLAYBACK_COMPLETED;
    }

    /**
     * @return {@code true} if the state is suitable for calling {@code #setLooping}.
     */
    public synchronized boolean canSetLooping() {
        // setLooping, setAudioStreamType and setVolume are allowed in IDLE and PREPARING too; only
        // ERROR and END block them.
        return !(mState == State.ERROR
                || mState == State.END);
    }

    /**
     * @return {@code true} if the state is suitable for calling {@code #pause}.
     */
    public synchronized boolean canPause() {
        return mState == State.STARTED
                || mState == State.PAUSED;
    }

    /**
     * @return {@code true} if the state is suitable for calling {@code #prepare}.
     */
    public synchronized boolean canPrepare() {
        // STOPPED is accepted so a stopped player can be prepared again without a new data source.
        return mState == State.INITIALIZED
                || mState == State.STOPPED;
    }

    /**
     * @return {@code true} if the state is suitable for calling {@code #seekTo}.
     */
    public synchronized boolean canSeekTo() {
        return mState == State.PREPARED
                || mState == State.STARTED
                || mState == State.PAUSED
                || mState == State.PLAYBACK_COMPLETED;
    }

    /**
     * @return {@code true} if the state is suitable for calling {@code #setAudioSessionId}.
     */
    public synchronized boolean canSetAudioSessionId() {
        // Only IDLE is allowed, matching the rule that the session id must be set before any
        // setDataSource.
        return mState == State.IDLE;
    }

    /**
     * @return {@code true} if the state is suitable for calling {@code #setAudioStreamType}.
     */
    public synchronized boolean canSetAudioStreamType() {
        return !(mState == State.ERROR
                || mState == State.END);
    }

    /**
     * @return {@code true} if the state is suitable for calling {@code #setVolume}.
     */
    public synchronized boolean canSetVolume() {
        return !(mState == State.ERROR
                || mState == State.END);
    }

    /**
     * @return {@code true} if the state is suitable for calling {@code #start}.
     */
    public synchronized boolean canStart() {
        return mState == State.PREPARED
                || mState == State.STARTED
                || mState == State.PAUSED
                || mState == State.PLAYBACK_COMPLETED;
    }

    /**
     * @return {@code true} if the state is suitable for calling {@code #stop}.
     */
    public synchronized boolean canStop() {
        // Stop is also let through in STOPPED, so calling stop twice reaches super again but fires
        // no state change.
        return mState == State.PREPARED
                || mState == State.STARTED
                || mState == State.STOPPED
                || mState == State.PAUSED
                || mState == State.PLAYBACK_COMPLETED;
    }

    /**
     * @return {@code true} if the state is suitable for calling {@code #setNextMediaPlayer}.
     */
    public synchronized boolean canSetNextMediaPlayer() {
        // ERROR is not excluded here, unlike most other checks.
        return !(mState == State.IDLE
                || mState == State.END);
    }

    /**
     * @return Whether this object is logging its state changes
     */
    public boolean getLogStateChange() {
        return mLogStateChange;
    }

    /**
     * Sets whether this object should log its state changes
     *
     * @param pLogStateChange {@code true} to log state changes with verbose logging.
     */
    public void setLogStateChange(final boolean pLogStateChange) {
        mLogStateChange = pLogStateChange;
    }

    /**
     * Logs the current state if {@code #setLogStateChange(boolean)} is {@code true}.
     *
     * @see JSALogUtil#v(String, Class)
     */
    protected void logState() {

        if (!mLogStateChange) {
            return;
        }

        // The identity hash is printed so log lines from several players whose toString values
        // match can still be told apart.
        JSALogUtil.v(this + " " + mState.toString() + " - " + System.identityHashCode(this),
                JSAStatefulMediaPlayer.class);
    }

    /**
     * Logs an error if {@code #setLogStateChange(boolean)} is {@code true}.
     *
     * @see JSALogUtil#v(String, Class)
     */
    protected void logError(final int pWhat, final int pExtra) {

        if (!mLogStateChange) {
            return;
        }

        JSALogUtil.v(this
                + " error " + pWhat + " " + pExtra
                + " - " + System.identityHashCode(this),
                JSAStatefulMediaPlayer.class);
    }

    /**
     * Logs a message if {@code #setLogStateChange(boolean)} is {@code true}.
     *
     * @see JSALogUtil#v(String, Class)
     */
    protected void logInfo(final String pMessage) {

        if (!mLogStateChange) {
            return;
        }

        JSALogUtil.v(this
                + " " + pMessage
                + " - " + System.identityHashCode(this),
                JSAStatefulMediaPlayer.class);
    }

    /**
     * Register a OnStateChangeListener.
     *
     * @param l the callback that will be run
     */
    public void setOnStateChangeListener(final OnStateChangeListener l) {
        mOnStateChangeListener = l;
    }

    /**
     * Register a OnBufferingChangeListener.
     *
     * @param l the callback that will be run
     */
    public void setOnBufferingChangeListener(final OnBufferingChangeListener l) {
        mOnBufferingChangeListener = l;
    }

    /**
     * If not already, make sure member mBuffering is reset, and if not already propagate the change.
     */
    private void internalResetBuffering() {

        synchronized (JSAStatefulMediaPlayer.this) {

            // Returning early means the listener fires only on a real true-to-false change.
            if (!mBuffering) {
                return;
            }

            mBuffering = false;
        }

        // This is posted after the lock is released; runOnCallbackHandler may then run it inline
        // if the caller is already on the callback thread.
        runOnCallbackHandler(new Runnable() {
            @Override
            public void run() {
                final OnBufferingChangeListener onBufferingListener = mOnBufferingChangeListener;
                if (onBufferingListener != null) {
                    onBufferingListener.onBufferingChange(JSAStatefulMediaPlayer.this, false);
                }
            }
        });
    }

    /**
     * If not already, make sure member mBufferPercent is reset, and if not already propagate the change.
     */
    private void internalResetBufferPercent() {

        synchronized (JSAStatefulMediaPlayer.this) {

            if (mBufferPercent == 0) {
                return;
            }

            mBufferPercent = 0;
        }

        runOnCallbackHandler(new Runnable() {
            @Override
            public void run() {
                final OnBufferingUpdateListener onBufferingUpdateListener =
                        mOnBufferingUpdateListener;
                if (onBufferingUpdateListener != null) {
                    onBufferingUpdateListener.onBufferingUpdate(JSAStatefulMediaPlayer.this, 0);
                }
            }
        });
    }

    /**
     * Runs pRunnable on the handler specified in {@link #JSAStatefulMediaPlayer(boolean)}.
     * <p/>
     * If the current thread is the callback handler's thread and is not holding this object's
     * lock, pRunnable is run immediately, otherwise it is posted to the handler.
     */
    private void runOnCallbackHandler(final Runnable pRunnable) {

        // Posting is forced while this thread holds the monitor (setState always calls from inside
        // a synchronized block), so listeners never run with the lock held and cannot deadlock or
        // re-enter a half-finished transition; the state change is delivered after the lock is
        // released.
        final boolean mustPost = Thread.holdsLock(this);

        // Running inline happens only on the callback Looper's own thread with no lock held, so a
        // listener sees the change before the calling method returns; from any other thread it is
        // queued and seen later.
        if (mCallbackHandler.getLooper() == Looper.myLooper() && !mustPost) {
            pRunnable.run();
        } else {
            mCallbackHandler.post(pRunnable);
        }
    }

    /**
     * @return The object this player synchronizes on.
     */
    public Object getLock() {
        // This is the same monitor every synchronized method here uses, so callers can lock it to
        // make several calls with no state change in between.
        return JSAStatefulMediaPlayer.this;
    }

    /**
     * OnStateChangeListener
     */
    public interface OnStateChangeListener {

        void onStateChange(JSAStatefulMediaPlayer pSource, State pOldState, State pNewState);
    }

    /**
     * OnBufferingChangeListener
     */
    public interface OnBufferingChangeListener {

        void onBufferingChange(MediaPlayer pSource, boolean pIsBuffering);
    }

    private class InternalOnErrorListener implements OnErrorListener {

        @Override
        public boolean onError(final MediaPlayer mp, final int what, final int extra) {

            synchronized (JSAStatefulMediaPlayer.this) {
                // After release the player is in END and errors are swallowed; returning true
                // keeps MediaPlayer from also calling its OnCompletionListener.
                if (mState == State.END) {
                    return true;
                }

                // The prior state is captured before ERROR overwrites it, so the user's onError
                // can read getPriorToErrorState() to see what failed.
                setPriorToErrorState(mState);
                setState(State.ERROR);
            }

            // The user listener is called outside the lock so it may call back into this player,
            // for example reset(), without nesting monitors.
            final OnErrorListener onErrorListener = mOnErrorListener;
            if (onErrorListener == null) {
                // With no listener, false is returned, and by the MediaPlayer contract the
                // completion callback then fires; InternalOnCompletionListener keeps the ERROR
                // state and only forwards the event.
                return false;
            }

            final boolean returnValue = onErrorListener.onError(mp, what, extra);
            // The prior state is only exposed while the user's onError runs; it is cleared
            // afterwards. If there is no listener it is never cleared.
            setPriorToErrorState(null);

            JSAStatefulMediaPlayer.this.logError(what, extra);

            return returnValue;
        }
    }

    private class InternalOnCompletionListener implements OnCompletionListener {

        @Override
        public void onCompletion(final MediaPlayer mp) {

            synchronized (JSAStatefulMediaPlayer.this) {
                // END is terminal, and a late completion after release must not bring the state
                // back.
                if (mState == State.END) {
                    return;
                }

                if (mState != State.ERROR) {
                    setState(State.PLAYBACK_COMPLETED);
                }
            }

            final OnCompletionListener onCompletionListener = mOnCompletionListener;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        }
    }

    private class InternalOnPreparedListener implements OnPreparedListener {

        @Override
        public void onPrepared(final MediaPlayer mp) {

            synchronized (JSAStatefulMediaPlayer.this) {
                // A prepared callback that arrives after reset, stop or release, when the state
                // has moved off PREPARING, is dropped, so a stale prepare neither re-enters
                // PREPARED nor notifies the user.
                if (!mState.equals(State.PREPARING)) {
                    return;
                }

                setState(State.PREPARED);
            }

            // The listener is read into a local and called outside the lock so it can call start()
            // or other locked methods right away.
            final OnPreparedListener pOnPreparedListener = mOnPreparedListener;
            if (pOnPreparedListener != null) {
                pOnPreparedListener.onPrepared(mp);
            }
        }
    }

    private class InternalOnBufferingUpdateListener implements OnBufferingUpdateListener {

        @Override
        public void onBufferingUpdate(final MediaPlayer mp, final int percent) {

            final boolean percentChanged;

            synchronized (JSAStatefulMediaPlayer.this) {

                // Integer division buckets the percent by the notify step, and a notification
                // fires only when the bucket changes. For example, with a step of 10, a move from
                // 23 to 28 stays in bucket 2 and is silent, while 28 to 31 moves to bucket 3 and
                // notifies. A step of 0 throws ArithmeticException here.
                percentChanged = mBufferPercent
                        / mOnBufferingUpdateNotifyPercent
                        != percent
                        / mOnBufferingUpdateNotifyPercent;

                // The raw percent is always stored, even when no notification fires, so
                // getBufferPercent stays exact whatever the step.
                mBufferPercent = percent;
            }

            // The listener is read once into a local, so a concurrent
            // setOnBufferingUpdateListener(null) cannot null it between the check and the call.
            final OnBufferingUpdateListener listener = mOnBufferingUpdateListener;

            // Unlike the state and buffering-flag callbacks, this one runs directly on whatever
            // thread the platform uses for MediaPlayer callbacks, not through
            // runOnCallbackHandler.
            if (percentChanged && listener != null) {
                listener.onBufferingUpdate(mp, percent);
            }
        }
    }

    private class InternalOnInfoListener implements OnInfoListener {
        @Override
        public boolean onInfo(final MediaPlayer mp, final int what, final int extra) {

            // true only when the buffering flag actually flips
            boolean bufferingChanged = false;

            boolean isBuffering = false;

            synchronized (JSAStatefulMediaPlayer.this) {

                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    // The flag flips only on a real transition, so a repeated BUFFERING_START does
                    // not notify twice.
                    bufferingChanged = !mBuffering;

                    mBuffering = true;

                    isBuffering = true;

                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    // An END with no START before it leaves bufferingChanged false, so the
                    // listener never gets a "false" it did not get a "true" for.
                    bufferingChanged = mBuffering;

                    mBuffering = false;
                }
            }

            // This buffering listener is called directly on the info callback's thread, while
            // internalResetBuffering delivers the same listener through the callback handler; the
            // two paths can run on different threads.
            final OnBufferingChangeListener onBufferingListener = mOnBufferingChangeListener;
            if (bufferingChanged && onBufferingListener != null) {
                onBufferingListener.onBufferingChange(JSAStatefulMediaPlayer.this, isBuffering);
            }

            // Every info event, buffering or not, is still passed on to the user's OnInfoListener
            // after the internal flag is updated.
            final OnInfoListener listener = mOnInfoListener;

            if (listener == null) {
                // Returning false tells MediaPlayer the info was not handled, matching the
                // platform's behaviour when no listener is set.
                return false;
            }

            return listener.onInfo(mp, what, extra);
        }
    }
}
