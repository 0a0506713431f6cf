/*
 * Exposes fixed build and service settings to JavaScript as a React Native native module; the
 * bridge reads the map returned by getConstants and presents its entries as constant properties of
 * the module named by getName.
 */
package com.talverix.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

public class RNConfig extends ReactContextBaseJavaModule {
  public RNConfig(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    // JavaScript code finds this module under this exact name, so changing it changes the lookup
    // on the JS side.
    return "RNConfig";
  }

  @Override
  public Map<String, Object> getConstants() {
    // A new map is built on each call, and every value is a String, even flags such as kioskMode,
    // enableAudio and debug, so JavaScript must compare them with "true" or "false" rather than
    // with booleans.
    final Map<String, Object> constants = new HashMap<>();
    constants.put("applicationId", "com.alsanix.android.app1351");
    constants.put("buildType", "release");
    constants.put("flavor", "prod");
    constants.put("appId", "YOUR_APP_ID");
    constants.put("projectId", "YOUR_PROJECT_ID");
    constants.put("token", "YOUR_API_TOKEN");
    constants.put("imgixDomain", "images.example");
    constants.put("imgixKey", "YOUR_IMGIX_KEY");
    constants.put("apiDomain", "api.example");
    constants.put("apiCdnDomain", "api-cdn.example");
    constants.put("mediaCdnDomain", "media-cdn.example");
    constants.put("versionName", "8.0.160-prod");
    constants.put("mapApiKey", "YOUR_MAP_API_KEY");
    constants.put("mapUserId", "YOUR_MAP_USER_ID");
    constants.put("kioskMode", "false");
    constants.put("kioskPin", "YOUR_KIOSK_PIN");
    constants.put("enableAudio", "true");
    constants.put("debug", "false");
    constants.put("firebaseAppId", "YOUR_FIREBASE_APP_ID");
    constants.put("matomoSiteId", "YOUR_MATOMO_SITE_ID");
    constants.put("subdomain", "sample");
    constants.put("launchColour", "#002664");
    constants.put("iOSUnityARSupport", "false");
    constants.put("androidUnityARSupport", "false");
    return constants;
  }
}
