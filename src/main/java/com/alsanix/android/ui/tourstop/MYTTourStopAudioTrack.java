package com.alsanix.android.ui.tourstop;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;

/**
 * Audio source tied to a tour stop. The attachment, and so the file path, is null when the stop
 * has no audio.
 */
public interface MYTTourStopAudioTrack {
    /**
     * Null whenever getAudioAttachment is null; getTourStop is never null.
     */
    @Nullable String getAudioFilePath();
    @Nullable MYTTourStopAttachment getAudioAttachment();
    @NonNull MYTTourStop getTourStop();
}
