/*
 * Sends ad conversion and app-activation events to Facebook and Google, configured from build
 * attributes stored as JSON in the app data. Callers get a BuildAttributes from getBuildAttributes
 * and pass it to the track methods, each of which does nothing in debug builds or when the IDs it
 * needs are missing.
 */
package com.alsanix.android.util;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppData;

import java.lang.reflect.Type;

public class MYTAdTrackingUtil
{
	public static void trackFacebookConversion(BuildAttributes buildAttributes)
	{
		if(MYTApplication.isDebugging())
			return;

		if(buildAttributes == null || TextUtils.isEmpty(buildAttributes.facebook_app_id))
			return;

		// The literal YOUR_FACEBOOK_APP_ID is skipped as well as an empty ID.
		if(buildAttributes.facebook_app_id.equals("YOUR_FACEBOOK_APP_ID"))
			return;

		AppEventsLogger.activateApp(MYTApplication.getContext(), buildAttributes.facebook_app_id);
	}

	public static void trackFacebookActivateApp(BuildAttributes buildAttributes)
	{
		if(MYTApplication.isDebugging())
			return;

		if(buildAttributes == null || TextUtils.isEmpty(buildAttributes.facebook_app_id))
			return;

		if(buildAttributes.facebook_app_id.equals("YOUR_FACEBOOK_APP_ID"))
			return;

		MYTApplication.getApplication().activateFacebook(buildAttributes.facebook_app_id);
	}

	public static void trackGoogleConversion(BuildAttributes buildAttributes)
	{
		if(MYTApplication.isDebugging())
			return;

		if(buildAttributes == null)
				return;

		if(TextUtils.isEmpty(buildAttributes.google_conversion_id) || TextUtils.isEmpty(buildAttributes.google_conversion_label))
				return;

		// Reports one conversion with value "1"; the final false marks it as non-repeatable.
		AdWordsConversionReporter.reportWithConversionId(
				MYTApplication.getContext(),
				buildAttributes.google_conversion_id,
				buildAttributes.google_conversion_label,
				"1",
				false);
	}

	/**
	 * Field names match the JSON keys in mBuildAttributes, which Gson maps by name; absent keys
	 * leave fields null or false.
	 */
	public class BuildAttributes
	{
		public Integer pin;
		public boolean hide_share;
		public boolean hide_info;
		public boolean hide_map;
		public boolean rental_mode;
		public String  facebook_app_id;
		public String  collections_title;
		public String  google_conversion_id;
		public String  google_conversion_label;
	}

	/**
	 * returns a parsed version of MYTAppData.mBuildAttributes, or null if there is no app data
	 */
	@Nullable
	public static BuildAttributes getBuildAttributes()
	{
		MYTAppData appData = MYTApplication.getApplicationModel().getAppData();

		if(appData == null)
			return null;

		// Parsed afresh on every call; a null mBuildAttributes string makes Gson return null.
		Gson gson = new Gson();
		Type type = new TypeToken<BuildAttributes>()
		{
		}.getType();

		return gson.fromJson(appData.mBuildAttributes, type);
	}

}
