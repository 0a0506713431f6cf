/*
 * Sends screen views and events to Firebase Analytics, and holds format patterns for the names and
 * labels callers pass in. Both public methods log what they would send and return early while the
 * app is in debugging mode, so debug runs never reach Firebase. Otherwise they take the
 * FirebaseAnalytics instance for the application and hand off to a private overload. That overload
 * first sets an "appId" user property from resources and then records the screen, or an event
 * whose name joins category and action.
 */
package com.alsanix.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;

import nz.co.meldavia.android.util.JSALogUtil;

public class MYTGoogleAnalyticsUtil {
	/**
	 * Percentages in ascending order from 1 to 95; the %d in the checkpoint action patterns takes
	 * an integer, so String.format(AUDIO_ACTION_CHECKPOINT, 25) gives "audio_complete_25".
	 */
	public static final int[] AUDIO_VIDEO_PERCENTAGE_CHECKPOINTS = {1,5,10,25,50,75,95};

	public static final String AUDIO_ACTION_CHECKPOINT = "audio_complete_%d";
	public static final String AUDIO_ACTION_COMPLETED = "completed_audio";
	public static final String AUDIO_ACTION_PAUSE = "pause_audio";
	public static final String AUDIO_ACTION_START = "start_audio";

	public static final String DLVIDEO_ACTION_CHECKPOINT = "video_complete_%d";
	public static final String DLVIDEO_ACTION_COMPLETED = "completed_dlvideo";
	public static final String DLVIDEO_ACTION_PAUSE = "pause_dlvideo";
	public static final String DLVIDEO_ACTION_START = "start_dlvideo";

	public static final String GEOFENCE_AUDIO_PLAYED_ACTION = "geofence_audio_played";
	public static final String GEOFENCE_CATEGORY = "tour_geofence";
	public static final String GEOFENCE_ENTERED_ACTION = "geofence_entered";
	/**
	 * The label and screen patterns are filled with String.format, and the number of arguments
	 * must match the %s slots: this one needs three (app, tour, stop).
	 */
	public static final String GEOFENCE_LABEL = "/app/%s/tour/%s/stop/%s/geofence";
	public static final String CALENDAR_EVENTS_LIST = "/app/%s/calendar_events_list";
	public static final String COLLECTIONS_LIST = "/app/%s/collections_list";
	public static final String GEOFENCE_LIST = "/app/%s/geofence_list";
	public static final String GEOFENCE_VIEW = "/app/%s/geofence/%s";
	public static final String INFO_PAGE = "/app/%s/info_page/%s";
	public static final String INFO_PAGE_LIST = "/app/%s/info_page_list";
	public static final String MEDIA_CATEGORY = "tour_media";
	public static final String MEDIA_LABEL_TOUR = "/app/%s/tour/%s/media";
	public static final String MEDIA_LABEL_TOUR_STOP = "/app/%s/tour/%s/stop/%s/media";
	public static final String MEDIA_VALUE = "[point_in_secs]";
	public static final String SETTINGS_CATEGORY = "app_settings";
	public static final String SETTINGS_CHECK_UPDATES_ACTION = "settings_check_for_updates";
	public static final String SETTINGS_CHECK_UPDATES_LABEL = "/app/%s/settings/check_for_updates";
	public static final String SETTINGS_LANGUAGE_ACTION = "settings_change_language";
	public static final String SETTINGS_LANGUAGE_LABEL = "/app/%s/settings/change_language";
	public static final String SETTINGS_RESTORE_PURCHASES_ACTION = "settings_restore_purchases";
	public static final String SETTINGS_RESTORE_PURCHASES_LABEL = "/app/%s/settings/restore_purchases";
	public static final String SETTINGS_TEXTSIZE_ACTION = "settings_text_size";
	public static final String SETTINGS_TEXTSIZE_LABEL = "/app/%s/settings/text_size";
	public static final String TOUR_DOWNLOAD_ACTION_INSTALL = "install_tourdl";
	public static final String TOUR_DOWNLOAD_ACTION_PAUSE = "pause_tourdl";
	public static final String TOUR_DOWNLOAD_ACTION_RESUME = "resume_tourdl";
	public static final String TOUR_DOWNLOAD_ACTION_START = "start_tourdl";
	public static final String TOUR_DOWNLOAD_CATEGORY = "tour_download";
	public static final String TOUR_DOWNLOAD_LABEL = "/app/%s/tour/%s/download";
	public static final String TOUR_DOWNLOAD_VALUE = "[size_in_mb]";
	/**
	 * Needs four arguments; the square-bracket text is literal apart from the two slots inside it.
	 */
	public static final String TOUR_IMAGES = "/app/%s/tour/%s/image_browser [%s|%s (image_browser)]";
	/**
	 * Takes only the app argument; the brackets here contain no slots and are sent as written.
	 */
	public static final String TOUR_LIST = "/app/%s/tour_list [| (tour_list)]";
	public static final String TOUR_MAP = "/app/%s/tour/%s/map [%s|%s (map)]";
	public static final String TOUR_OVERVIEW = "/app/%s/tour/%s/tour_overview [%s| (tour_overview)]";
	public static final String TOUR_STOP = "/app/%s/tour/%s/point/%s [%s|%s (navigate)]";
	public static final String TOUR_SUB_STOP = "/app/%s/tour/%s/point/%s/nested/%s [%s|%s (navigate)]";
	public static final String YOUTUBE_ACTION_COMPLETED = "completed_youtube";
	public static final String YOUTUBE_ACTION_PAUSE = "pause_youtube";
	public static final String YOUTUBE_ACTION_START = "start_youtube";


	/**
	 * Logs the screen at error level when debugging, then stops before anything is sent; the name
	 * is cut only after the log, so the log shows the full name.
	 */
	public static void sendScreen(Activity activity, String screen) {
		if (MYTApplication.isDebugging()) {
			JSALogUtil.e("Send Google Analytics SCREEN : " + screen);
		}

		// This second check is the one that keeps debug sessions out of the analytics data; the
		// first one only controls logging.
		if (MYTApplication.isDebugging()) {
			return;
		}

		// keep the screen name below 100 characters
		screen = screen.substring(0, Math.min(screen.length(), 99));

		sendScreen(FirebaseAnalytics.getInstance(MYTApplication.getApplication()), activity, screen);
	}

	private static void sendScreen(FirebaseAnalytics tracker, Activity activity, String screen) {
		// Set before every screen view, so each hit carries the app id read from the string
		// resource.
		tracker.setUserProperty("appId", MYTApplication.getContext().getString(R.string.app_id));

		// Passing null as the class override lets Firebase record the activity's own class as the
		// screen class.
		tracker.setCurrentScreen(activity, screen, null /* class override */);
	}

	/**
	 * Public entry for events; value is a long and goes into the event parameters, while the same
	 * four values are formatted for the debug log.
	 */
	public static void sendEvent(String category, String action, String label, long value) {
		if (MYTApplication.isDebugging()) {
			JSALogUtil.e("Send Google Analytics EVENT: " + eventToString(category, action, label, value));
		}
		
		// nothing is sent while debugging
		if (MYTApplication.isDebugging()) {
			return;
		}

		sendEvent(FirebaseAnalytics.getInstance(MYTApplication.getApplication()), category, action, label, value);
	}

	/**
	 * The event name is built at runtime from category and action, so lint cannot check it against
	 * Firebase's naming rules; this suppresses that warning.
	 */
	@SuppressLint("InvalidAnalyticsName")
	private static void sendEvent(FirebaseAnalytics tracker, String category, String action, String label, long value) {
		tracker.setUserProperty("appId", MYTApplication.getContext().getString(R.string.app_id));

		// For example, category "tour_media" and action "start_audio" produce the event name
		// "tour_media_start_audio".
		String event = category + "_" + action;
		Bundle params = new Bundle();
		// Label and value travel as the "label" and "value" parameters of the event rather than as
		// part of its name.
		params.putString("label", label);
		params.putLong("value", value);

		tracker.logEvent(event, params);
	}

	/**
	 * Value is taken as Object, so the long is boxed and printed by StringBuilder; a null argument
	 * is appended as the text "null".
	 */
	private static String eventToString(String category, String action, String label, Object value) {
		StringBuilder builder = new StringBuilder();
		builder.append(" Category: ").append(category);
		builder.append(" Action: ").append(action);
		builder.append(" Label: ").append(label);
		builder.append(" Value: ").append(value);
		return builder.toString();
	}
}
