// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api), which no registry serves
// for the support-library era this code is built on. Here the only API is location, which runs on Android's own
// LocationManager: connect() succeeds when the device has a location service and reports to the callbacks later,
// on the main thread, as Play services does.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<Api> mApis = new ArrayList<>();
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            // The added APIs are only counted in this stub; Play services uses them to choose
            // which services the client connects to.
            if (mApis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private volatile boolean mConnecting;
    private volatile boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = new ArrayList<>(builder.mCallbacks);
        mFailedListeners = new ArrayList<>(builder.mFailedListeners);
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A disconnect() before this runs cancels the attempt.
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                // Here success rests only on the device having a location service, unlike Play
                // services, whose connection goes through the Play services app.
                if (mContext.getSystemService(Context.LOCATION_SERVICE) == null) {
                    ConnectionResult result = new ConnectionResult();
                    for (OnConnectionFailedListener listener : mFailedListeners) {
                        listener.onConnectionFailed(result);
                    }
                    return;
                }
                mConnected = true;
                for (ConnectionCallbacks callbacks : mCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
