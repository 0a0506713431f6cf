/*
 * Gives a playing audio source access to its stream URL and owning tour.
 */
package com.alsanix.android.ui.tourstop;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alsanix.android.eo.object.MYTTour;

public interface MYTTourDetailsAudioTrack {
    @Nullable String getAudioUrl();
    @NonNull MYTTour getTour();
}
