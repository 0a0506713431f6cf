package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.location.JSAGeoBounds;

public class JSALocationUtil {
	public static final double EARTH_RADIUS_KM = 6371;
	public static final double LATITUDE_DISTANCE_KM = 111.132;
	
    /**
     * %1$f and %2$f are filled with latitude and longitude to six decimal places. The 50 passed to
     * getPanoramaByLocation is the search radius in metres around the point.
     */
    private static final String STREETVIEW_PANARAMA_HTML = 
            "<html>" +
                "<head>" +
                    "<script src=\"https://maps.google.com/maps/api/js?v=3&amp;sensor=false\" type=\"text/javascript\"></script>" +
                "</head>" +
                "<body>" +
                    "<script type=\"text/javascript\">" +
                        "var testPoint = new google.maps.LatLng(%1$f, %2$f, true);" +
                        "var svClient = new google.maps.StreetViewService();" +
                        "svClient.getPanoramaByLocation(testPoint, 50, function (panoramaData, status) {" +
                                "if (status == google.maps.StreetViewStatus.OK) Android.setHasPanorama(true);" +
                                "else Android.setHasPanorama(false); });" +
                    "</script>" +
                "</body>" +
            "</html>";
	
    private static final String STREETVIEW_ANGLE_HTML = 
            "<html>" +
                "<head>" +
                    "<script src=\"https://maps.google.com/maps?file=api&amp;amp;v=2&amp;amp;sensor=false\" type=\"text/javascript\"></script>" +
                "</head>" +
                "<body>" +
                    "<script type=\"text/javascript\">" +
                        "var testPoint = new GLatLng(%1$f, %2$f);" +
                        "var svClient = new GStreetviewClient();" +
                        "svClient.getNearestPanoramaLatLng(testPoint,function(camera) {" +
                                "if (camera == null) Android.setStreetViewCameraAngle(0);" +
                                "else Android.setStreetViewCamera(camera.lat(), camera.lng());});" +
                    "</script>" +
                "</body>" +
            "</html>";	

	/**
	 * The cast truncates toward zero, so 1.2345678 becomes 1234567 and -1.2345678 becomes
	 * -1234567. Degrees within [-180, 180] fit in an int.
	 */
	public static int toE6(double degrees) {
		return (int)(degrees * 1e6);
	}

	public static double toDegrees(int e6) {
		return e6 / 1e6;
	}
	
	/**
	 * Instantiate a new Location from the given latitude and longitude.
	 * 
	 * @param latitude in degrees.
	 * @param longitude in degrees.
	 * @return the newly created Location object.
	 */
	public static Location newLocation(double latitude, double longitude) {
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/**
	 * Instantiate a new Location from the "latitude" and "longitude" double 
	 * fields of the given object.
	 * 
	 * @param geoPoint representing location latitude and longitude values.
	 * @return the newly created Location object, or null if the fields cannot 
	 * be read.
	 */
	public static Location newLocation(final Object geoPoint) {
		try {
			// The fields are read reflectively from the object's own class only, so inherited
			// fields are not found. A null geoPoint also ends in the catch block and returns null.
			return newLocation(geoPoint.getClass().getDeclaredField("latitude").getDouble(geoPoint), 
					geoPoint.getClass().getDeclaredField("longitude").getDouble(geoPoint));
		} catch (Exception e) {
			return null;
		}		
	}
	
	/**
	 * Instantiate a new GeoPoint object from the given Location object.
	 * 
	 * @param location with the latitude and longitude values which will be 
	 * assigned to the newly created GeoPoint object.
	 * @return the newly created GeoPoint object.
	 */
	public static Object newGeoPoint(final Location location) {
		return newGeoPoint(location.getLatitude(), location.getLongitude());
	}
	
	/**
	 * Instantiate a new GeoPoint object from the given latitude and longitude.
	 * 
	 * @param latitude in degrees. Must be within the range [-90, 90].
	 * @param longitude in degrees. Must be within the range [-180, 180].
	 * @return the newly created GeoPoint object, or null if it cannot be created.
	 */
	public static Object newGeoPoint(final double latitude, final double longitude) {
		try {
			// GeoPoint is looked up reflectively, so this class loads even where the Maps library
			// is absent; in that case the method returns null.
			return Class.forName("com.google.android.maps.GeoPoint").
					getConstructor(new Class[] {int.class, int.class}).
					newInstance(toE6(latitude), toE6(longitude));
		} catch (Exception e) {
			return null;
		}		
	}
	
	/**
	 * Returns the latitude in degrees for the given GeoPoint object 
	 * (com.google.android.maps.GeoPoint).
	 * 
	 * @param geoPoint
	 * @return the latitude in degrees for the given GeoPoint object.
	 */
	public static double getGeoPointLatitude(final Object geoPoint) {
		try {
			// On a null or foreign object, or a failed call, this returns 0, which cannot be told
			// apart from a real latitude of 0.
			return toDegrees((Integer)geoPoint.getClass().
					getDeclaredMethod("getLatitudeE6").invoke(geoPoint));
		} catch (Exception e) {
			return 0;
		}	
	}
	
	/**
	 * Returns the longitude in degrees for the given GeoPoint object 
	 * (com.google.android.maps.GeoPoint).
	 * 
	 * @param geoPoint
	 * @return the longitude in degrees for the given GeoPoint object.
	 */
	public static double getGeoPointLongitude(final Object geoPoint) {
		try {
			// On a null or foreign object, or a failed call, this returns 0, which cannot be told
			// apart from a real longitude of 0.
			return toDegrees((Integer)geoPoint.getClass().
					getDeclaredMethod("getLongitudeE6").invoke(geoPoint));
		} catch (Exception e) {
			return 0;
		}	
	}
	
    // Returns distance in km
    public static double degreeToDistanceLongitude(double degree, double latitude) {
        // An east-west degree shrinks with the cosine of the latitude. For example, 1 degree at
        // latitude 60 gives 6371 * 0.5 * pi / 180, which is about 55.6 km.
        return degree * EARTH_RADIUS_KM * Math.cos(latitude * Math.PI / 180) * Math.PI / 180;
    }

	/**
	 * Calculate a GeoPoint (geographic point given latitude and longitude 
	 * values) using distance from original GeoPoint (km) and bearing in 
	 * (radians) (com.google.android.maps.GeoPoint).
	 * 
	 * @param geoPoint start point.
	 * @param distance in km.
	 * @param bearing in radians.
	 * @return the offset GeoPoint object.
	 */
    public static Object distanceBearingOffsetPoint(final Object geoPoint, final double distance, final double bearing) {
        // Convert coordinates to radians
        double lat1  = JSAMathUtil.toRadians(getGeoPointLatitude(geoPoint));
        double long1 = JSAMathUtil.toRadians(getGeoPointLongitude(geoPoint));
       
        // Find the resulting point.
        double sinLat1 = Math.sin(lat1);
        // The distance is converted to an arc angle in radians, so 100 km gives about 0.0157.
        double angularDistance = distance / EARTH_RADIUS_KM;
        double lat2 = Math.asin(sinLat1 * Math.cos(angularDistance) + Math.cos(lat1) * Math.sin(angularDistance) * Math.cos(bearing));
        // long2 is not bounded here, so results may fall outside (-180, 180] before conversion.
        double long2 = long1 + Math.atan2(Math.sin(bearing) * Math.sin(angularDistance) * Math.cos(lat1), 
                Math.cos(angularDistance) - Math.sin(lat1) * Math.sin(lat2));
        return newGeoPoint(JSAMathUtil.toDegrees(lat2), JSAMathUtil.toDegrees(long2));
    }
    
    /**
     * Calculate bearing angle from the first to the second location 
     * (com.google.android.maps.GeoPoint).
     * 
     * @param from
     * @param to
     * @return The bearing from the first to the second location.
     */
    public static double bearing(final Object from, final Object to) {
        return bearing(getGeoPointLatitude(from), getGeoPointLongitude(from), getGeoPointLatitude(to), getGeoPointLongitude(to));
    }
    
    /**
     * Calculate bearing angle from the first to the second location.
     * @param lat1 in degrees.
     * @param long1 in degrees.
     * @param lat2 in degrees.
     * @param long2 in degrees.
     * @return the bearing in degrees.
     */
    public static double bearing(double lat1, double long1, double lat2, double long2) {
        // Trigonometric functions expect radians
        lat1 = JSAMathUtil.toRadians(lat1);
        lat2 = JSAMathUtil.toRadians(lat2);
        double dlong = JSAMathUtil.toRadians(long2 - long1);
        // atan2 gives a result in (-180, 180] degrees, measured clockwise from north. For example,
        // a point due east gives 90.
        return JSAMathUtil.toDegrees(Math.atan2(Math.sin(dlong) * Math.cos(lat2),
                   Math.cos(lat1)*Math.sin(lat2) - Math.sin(lat1)*Math.cos(lat2)*Math.cos(dlong)));
    }
    
    /**
     * Calculate the distance between two GeoPoint objects 
     * (com.google.android.maps.GeoPoint).
     * 
     * @param from
     * @param to
     * @return 
     * 		the distance (in meters).
     */
    public static double distance(final Object from, final Object to) {
       // distanceBetween writes the distance in metres into results[0]. An array of length 1 is
       // enough when the bearings are not needed.
       float[] results = new float[1];
       Location.distanceBetween(getGeoPointLatitude(from), 
    		   getGeoPointLongitude(from), 
    		   getGeoPointLatitude(to), 
    		   getGeoPointLongitude(to), results);

       return results[0];
    }

	/**
	 * Calculate the smallest JSAGeoBounds that can contain all of the given 
	 * set of GeoPoint objects (com.google.android.maps.GeoPoint).
	 * 
	 * @param geoPoints
	 * @return the smallest JSAGeoBounds object that can contain all of the 
	 * given set of GeoPoint objects, or null if fewer than two are given.
	 * 
	 */
	public static JSAGeoBounds getGeoPointBounds(final List<? extends Object> geoPoints) {
		// A single point is rejected, so a list with one entry returns null and not a zero-size
		// box.
		if ((geoPoints == null) || (geoPoints.size() < 2)) return null;
		
		// Set initial values to biased min and max
		double minLatitude = 90;
		double maxLatitude = -90; 
		double minLongitude = 180; 
		double maxLongitude = -180;

		for (Object geoPoint : geoPoints) {
			double latitude = getGeoPointLatitude(geoPoint);
			double longitude = getGeoPointLongitude(geoPoint);
			if (latitude < minLatitude) minLatitude = latitude;
			if (latitude > maxLatitude) maxLatitude = latitude;
			if (longitude < minLongitude) minLongitude = longitude;
			if (longitude > maxLongitude) maxLongitude = longitude;
		}

		// A longitude span of 180 degrees or more is taken to cross the antimeridian, so the
		// longitude edges are swapped. For example, points at 170 and -170 span 340 degrees and
		// give edges of -170 and 170 rather than a box spanning most of the globe.
		if (Math.abs(maxLongitude - minLongitude) < 180) {
			return new JSAGeoBounds(minLongitude, maxLatitude, maxLongitude, minLatitude);
		} else {
			return new JSAGeoBounds(maxLongitude, maxLatitude, minLongitude, minLatitude);
		}
	}

	/** Determines whether one Location reading is better than the current Location
	 * fix.
	 * 
	 * @param currentBestLocation  The current best Location fix, to which the 
	 * new Location is compared
	 * @param location  The new Location to add
	 * @return The better Location object based on recency and accuracy.
	 */
	public static Location betterLocation(final Location currentBestLocation, final Location location) {
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        return location;
	    }
	    if (location == null) return currentBestLocation;

	    // Check whether the new location fix is newer or older
	    long timeDelta = (location.getTime() - currentBestLocation.getTime());
	    // getTime() is in milliseconds, so this is 120000 ms.
	    final int TWO_MINUTES = 1000 * 60 * 2;
	    boolean isSignificantlyNewer = (timeDelta > TWO_MINUTES);
	    boolean isSignificantlyOlder = (timeDelta < -TWO_MINUTES);
	    boolean isNewer = (timeDelta > 0);

	    // If it's been more than two minutes since the current location, use the new
	    // location because the user has likely moved
	    if (isSignificantlyNewer) {
	        return location;
	    // If the new location is more than two minutes older, it must be worse
	    } else if (isSignificantlyOlder) {
	        return currentBestLocation;
	    }

	    // Check whether the new location fix is more or less accurate
	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean isLessAccurate = (accuracyDelta > 0);
	    boolean isMoreAccurate = (accuracyDelta < 0);
	    boolean isSignificantlyLessAccurate = (accuracyDelta > 200);
	    
	    // Check if the old and new location are from the same provider
	    boolean isFromSameProvider = JSAObjectUtil.equals(location.getProvider(), currentBestLocation.getProvider());
	    // Determine location quality using a combination of timeliness and accuracy
	    if (isMoreAccurate) return location;
	    // A newer fix that is equally accurate still wins, because only a strictly less accurate
	    // newer fix is held back here.
	    if (isNewer && !isLessAccurate) return location;
	    // A newer fix from the same provider may be up to 200 m less accurate and still win.
	    if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) return location;

	    return currentBestLocation;
	}
	
    /** Listener notified when hasStreetViewPanorama() call has returned a result
     * or an error. */
    public static interface OnStreetViewPanoramaListener {
        /** Called with whether a Street View panorama exists at the given location. */
        void onStreetViewPanoramaComplete(double latitude, double longitude, boolean hasPanorama);
        
        /** Called when the WebView reports an error while loading the check. */
        void onStreetViewPanoramaError(double latitude, double longitude, int groundWebViewErrorCode);
    }
    
	private static final class StreetViewPanoramaJavascriptInterface { 
		private final double mLatitude;
		private final double mLongitude;
		private final OnStreetViewPanoramaListener mListener;
		private final Handler mHandler;
		
		public StreetViewPanoramaJavascriptInterface(final double latitude, final double longitude, 
				final Handler handler, final OnStreetViewPanoramaListener listener) {
		    mLatitude = latitude;
		    mLongitude = longitude;
		    mListener = listener;
		    mHandler = handler;
		}

		@JavascriptInterface
		public void setHasPanorama(final boolean value) { 
		    mHandler.post(new Runnable() { 
		        public void run() { mListener.onStreetViewPanoramaComplete(mLatitude, mLongitude, value); } });
		}
	}
	
    /**
     * Call provided listener when the WebView has returned an answer as
     * to whether Google Street View has a panorama at the given location.
     * 
     * @param context
     * @param latitude in degrees.
     * @param longitude in degrees.
     * @param listener
     * @throws IllegalArgumentException if context is null.
     * @throws IllegalArgumentException if listener is null.
     */
    public static void hasStreetViewPanorama(final Context context, final double latitude, final double longitude, 
            final OnStreetViewPanoramaListener listener) {
        if ((context == null) || (listener == null)) throw new IllegalArgumentException();
        
        // The application context is used so that the WebView created here holds no reference to
        // an Activity.
        hasStreetViewPanorama(new WebView(context.getApplicationContext()), latitude, longitude, listener);
    }
	
    /**
     * Call provided listener when the WebView has returned an answer as
     * to whether Google Street View has a panorama at the given location.
     * 
     * @param webView
     * @param latitude in degrees.
     * @param longitude in degrees.
     * @param listener
     * @throws IllegalArgumentException if webView is null.
     * @throws IllegalArgumentException if listener is null.
     */
	@SuppressLint("SetJavaScriptEnabled")
    public static void hasStreetViewPanorama(final WebView webView, final double latitude, final double longitude, 
            final OnStreetViewPanoramaListener listener) {
        if ((webView == null) || (listener == null)) throw new IllegalArgumentException();

        // The Handler is bound to the calling thread's Looper, so this method must be called on a
        // thread that has one, and the listener runs on that thread. The JavaScript interface is
        // called on a WebView thread, which is why every callback is posted through this Handler.
        final Handler handler = new Handler();
        webView.getSettings().setJavaScriptEnabled(true);		
		// The name "Android" must match the object that the page script calls,
		// Android.setHasPanorama.
		webView.addJavascriptInterface(new StreetViewPanoramaJavascriptInterface(latitude, longitude, handler, listener), "Android");
		webView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
			public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                // The error is reported to the listener as well as to the default handling. A
                // failed load can therefore produce an error callback with no completion callback.
                super.onReceivedError(view, errorCode, description, failingUrl);

                handler.post(new Runnable() { 
                    public void run() { listener.onStreetViewPanoramaError(latitude, longitude, errorCode); } });
			}
		});

		// JavaScript number literals need a '.' decimal separator
		webView.loadDataWithBaseURL(null, String.format(Locale.US, STREETVIEW_PANARAMA_HTML, latitude, longitude), "text/html", "UTF-8", null);
	}
	
	private static final class StreetViewCameraAngleJavascriptInterface { 
		private final double mLatitude;
		private final double mLongitude;
		private final OnStreetViewCameraAngleListener mListener;
		private final Handler mHandler;
		
		
		public StreetViewCameraAngleJavascriptInterface(final double latitude, final double longitude, 
				final Handler handler, final OnStreetViewCameraAngleListener listener) {
		    mLatitude = latitude;
		    mLongitude = longitude;
		    mListener = listener;
		    mHandler = handler;
		}

		@JavascriptInterface
		public void setStreetViewCamera(final double cameraLatitude, final double cameraLongitude) { 
			// The bearing runs from the panorama camera toward the requested point, so it is the
			// direction the camera must face to look at that point. bearing() returns values in
			// (-180, 180], and bounding maps them into [0, 360].
			final double boundCameraAngle = JSAMathUtil.boundCircularValue(bearing(
	    			cameraLatitude, cameraLongitude, 
	    			mLatitude, mLongitude), 0.0, 360.0);
            mHandler.post(new Runnable() { 
                public void run() { mListener.onStreetViewCameraAngleComplete(mLatitude, mLongitude, boundCameraAngle); } });
		}

		/**
		 * The page calls this with 0 when no panorama camera is found near the point.
		 */
		@JavascriptInterface
		public void setStreetViewCameraAngle(final double cameraAngle) { 
			mHandler.post(new Runnable() { 
			    public void run() { mListener.onStreetViewCameraAngleComplete(mLatitude, mLongitude, cameraAngle); } });
		}
	}
	
    /** Listener notified when getStreetViewCameraAngle() call has returned a result
     * or an error. */
    public static interface OnStreetViewCameraAngleListener {
        /** Called with the Street View camera angle for the given location. */
        void onStreetViewCameraAngleComplete(double latitude, double longitude, double cameraAngle);
        
        /** Called when the WebView reports an error while loading the lookup. */
        void onStreetViewCameraAngleError(double latitude, double longitude, int groundWebViewErrorCode);
    }
    
    /**
     * Call provided OnStreetViewCameraAngleListener when the WebView 
     * has returned a result (camera angle range is [0, 360]).
     * 
     * @param context
     * @param latitude in degrees.
     * @param longitude in degrees.
     * @param listener
     * @throws IllegalArgumentException if context is null.
     * @throws IllegalArgumentException if listener is null.
     */
    public static void getStreetViewCameraAngle(final Context context, final double latitude, final double longitude, 
            final OnStreetViewCameraAngleListener listener) {
        if ((context == null) || (listener == null)) throw new IllegalArgumentException();
        
        // The application context is used so that the WebView created here holds no reference to
        // an Activity.
        getStreetViewCameraAngle(new WebView(context.getApplicationContext()), latitude, longitude, listener);
    }
    
    /**
     * Call provided OnStreetViewCameraAngleListener when the WebView 
     * has returned a result (camera angle range is [0, 360]).
     * 
     * @param webView
     * @param latitude in degrees.
     * @param longitude in degrees.
     * @param listener
     * @throws IllegalArgumentException if webView is null.
     * @throws IllegalArgumentException if listener is null.
     */
	@SuppressLint("SetJavaScriptEnabled")
    public static void getStreetViewCameraAngle(final WebView webView, final double latitude, final double longitude, 
            final OnStreetViewCameraAngleListener listener) {
        if ((webView == null) || (listener == null)) throw new IllegalArgumentException();

        // The Handler is bound to the calling thread's Looper, so this method must be called on a
        // thread that has one, and the listener runs on that thread.
        final Handler handler = new Handler();
        webView.getSettings().setJavaScriptEnabled(true);
        // The name "Android" must match the object that STREETVIEW_ANGLE_HTML calls, for both
        // setStreetViewCamera and setStreetViewCameraAngle.
        webView.addJavascriptInterface(new StreetViewCameraAngleJavascriptInterface(latitude, longitude, handler, listener), "Android");
		webView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
			public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                // The error is reported to the listener as well as to the default handling. A
                // failed load can therefore produce an error callback with no completion callback.
                super.onReceivedError(view, errorCode, description, failingUrl);

                handler.post(new Runnable() { 
                    public void run() { listener.onStreetViewCameraAngleError(latitude, longitude, errorCode); } });
			}
		});

		// JavaScript number literals need a '.' decimal separator
		webView.loadDataWithBaseURL(null, String.format(Locale.US, STREETVIEW_ANGLE_HTML, latitude, longitude), "text/html", "UTF-8", null);
	}
    
    // Binds given latitude to the range [-90, 90]
    public static double boundLatitude(double latitude) {
        // Out-of-range values are clamped rather than wrapped, so 100 becomes 90.
        if (latitude < -90) return -90;
        if (latitude > 90) return 90;
        return latitude;
    }
    
    // Binds given longitude to the range (-180, 180]
    // Maps values outside of the bound range to within the range with the same numerical
    // value as a signed value.
    // For example: -540 => 180 and 400 => 40
    public static double boundLongitude(double longitude) {
    	// Values already in (-180, 180] are returned unchanged, so 180 stays 180 and -180 becomes
    	// 180.
    	if ((longitude <= 180) && (longitude > -180)) return longitude;
        
        // Both remainders keep the sign of the input, so the result lies within [-360, 360] before
        // the final shift; for example -540 becomes -180 here and 180 after the last line, and 400
        // becomes 40.
        if (longitude > 360) longitude = longitude % 360;
        if (longitude < -360) longitude = -((-longitude) % 360);
        
        if ((longitude <= 180) && (longitude > -180)) return longitude;
        if (longitude > 180) return longitude - 360;
        return longitude + 360;
    }
    
    // Returns distance in km
    public static double degreeToDistanceLatitude(double degree) {
        // The distance covered by one degree of latitude is treated as constant, so 2 degrees
        // gives 222.264 km.
        return degree * LATITUDE_DISTANCE_KM;
    }
    
    /**
     * Degrees are sorted into 90-degree sectors centred on the compass points, with each sector
     * closed at its upper end; for example 45 gives "North", 45.1 gives "East" and -100 gives
     * "West". Values at or below -225 or above 360 match no sector and return null.
     */
    public static String getQuadrant(float bearing) {
        return ((bearing >= 0) && (bearing <= 45)) || ((bearing >= -45) && (bearing <= 0)) 
                ? "North" : (bearing > 45) && (bearing <= 135) 
                    ? "East" : (bearing > 135) && (bearing <= 225) || (bearing > -225) && (bearing <= -135) 
                        ? "South" : (bearing > 225) && (bearing <= 315) || (bearing > -135) && (bearing <= -45) 
                            ? "West" : ((bearing > 315) && (bearing <= 360)) ? "North" : null;
    }
 }
