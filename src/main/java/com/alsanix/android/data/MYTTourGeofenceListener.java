package com.alsanix.android.data;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.ui.tourstop.MYTTourStopAudioTrack;

import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Told when the user reaches the geofence of a tour stop (registered with
 * {@link MYTApplicationModel#addGeofenceListener}); plays that stop's audio when auto-play is on.
 */
public class MYTTourGeofenceListener {

    /**
     * @param tourVersionGroupId the tour of the stop
     * @param stopVersionGroupId the stop whose geofence was entered
     */
    public void onGeofenceTriggered(int tourVersionGroupId, int stopVersionGroupId) {
        // Checked before the database read, so no stop is loaded while auto-play is off.
        if (!isAutoPlayStopAudio(tourVersionGroupId)) {
            return;
        }

        // the stop and its attachments come from the database; playing starts on the main thread
        new MYTLocalJobUtil.GetTourStopDBAsyncTask(MYTApplication.getContext(), stopVersionGroupId) {
            @Override
            protected void onPostExecute(MYTTourStop tourStop) {
                super.onPostExecute(tourStop);
                if (tourStop != null) {
                    playStopAudio(tourStop);
                }
            }
        }.execute();
    }

    /**
     * The tour's own setting, when it has one, wins over the global preference (Settings
     * "auto_play_stop_audio_preference").
     */
    private static boolean isAutoPlayStopAudio(int tourVersionGroupId) {
        MYTApplicationModel model = MYTApplication.getApplicationModel();
        MYTTour tour = model.getTour(tourVersionGroupId);
        Boolean tourAutoPlay = (tour != null) ? tour.isAutoPlayStopAudio() : null;
        // Example: a tour setting of false with the global preference on gives false. A tour with
        // no setting (null), or no tour found, falls back to the global preference.
        return (tourAutoPlay != null) ? tourAutoPlay : model.getGlobalAutoPlayStopAudioForGeofence();
    }

    /**
     * Starts the stop's audio unless it is already playing; a stop without audio plays nothing.
     */
    private static void playStopAudio(final MYTTourStop tourStop) {
        final MYTTourStopAttachment audio = tourStop.getTourStopAudio();
        if (audio == null) {
            if (MYTApplication.isDebugging())
                JSALogUtil.currentMethod("no audio for stop " + tourStop.getVersionGroupId());
            return;
        }

        MYTApplication.getMediaPlayerMixin().playPausePressed(new MYTTourStopAudioTrack() {
            @Override
            public String getAudioFilePath() {
                // The path is worked out when the player asks for it, not when the track is built.
                return tourStop.getFilePath(audio);
            }

            @Override
            public MYTTourStopAttachment getAudioAttachment() {
                return audio;
            }

            @Override
            public MYTTourStop getTourStop() {
                return tourStop;
            }
        }, false);
    }
}
