package com.alsanix.android.util;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTGeoFenceUtil {
	
	/**
	 * Checked exception for geofence failures, optionally wrapping the cause.
	 */
	public static class MYTGeoFenceException extends Exception {

		private static final long serialVersionUID = -2090226019648708817L;
		
		public MYTGeoFenceException(String message) {
			
			super(message);
		}

		public MYTGeoFenceException(String message, Throwable innerException) {
			
			super(message, innerException);
		}
	}
	
	public static final String GEOFENCES_NOT_AVAILABLE = "Geofence service is not available now";
	public static final String GEOFENCES_TOO_MANY_GEOFENCES = "Your app has registered too many geofences";
	public static final String GEOFENCES_TOO_MANY_PENDING_INTENTS = "You have provided too many PendingIntents to the addGeofences() call";
	public static final String GEOFENCES_UNKNOWN_ERROR = "Unknown error: the Geofence service is not available now - ";

	/**
	 * Gets a human-readable message for a given geofence error code
	 */
	public static String getErrorString(int errorCode) {
		
		// Codes other than the three listed fall through to a generic message with the numeric
		// code appended.
		switch (errorCode) {
			case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
				return GEOFENCES_NOT_AVAILABLE;
			case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
				return GEOFENCES_TOO_MANY_GEOFENCES;
			case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
				return GEOFENCES_TOO_MANY_PENDING_INTENTS;
			default:
				return GEOFENCES_UNKNOWN_ERROR + errorCode;
		}
	}
	
	/**
	 * Adds Geofences
	 * 
	 * @param fences A list of fences to be added to the device's geofence service.
	 */
	public static void addGeoFences(@NonNull List<? extends MYTGeoFence> fences) {
		
		// A null request means no fences were built, so nothing is registered and the permission
		// check is not even reached.
		GeofencingRequest geofencingRequest = getGeofencingRequest(fences);
		
		if ( geofencingRequest != null ) {
			
			// Returns quietly without fine location permission, logging only in debug builds; the
			// caller is not told the fences were skipped.
			if ( ActivityCompat.checkSelfPermission(MYTApplication.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
				
				if ( MYTApplication.isDebugging() ) {
					
					JSALogUtil.e("Location permission not granted - Cannot add fences");
				}
				
				return;
			}

			if ( MYTApplication.isDebugging() ) {
				
				JSALogUtil.currentMethod("Attempting to add " + fences.size() + " fence(s)...");
			}
			
			// Registration is asynchronous; this method returns before success or failure is
			// known, and failures are only logged and reported.
			LocationServices.getGeofencingClient(MYTApplication.getContext()).addGeofences(geofencingRequest, MYTApplication.getApplication().getGeofencePendingIntent())
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					
					@Override
					public void onSuccess(Void result) {
						
						if ( MYTApplication.isDebugging() ) {
							
							JSALogUtil.currentMethod("Successfully added");
						}
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					
					@Override
					public void onFailure(@NonNull Exception e) {
						
						if ( MYTApplication.isDebugging() ) {
							
							JSALogUtil.currentMethod("Failed to add fences");
						}

						e.printStackTrace();
						MYTRaygunUtil.sendException(e);
					}
				})
			;
		}
	}

	/**
	 * Removes all geofences.
	 */
	public static void removeAllGeoFences() {
	
		if ( MYTApplication.isDebugging() ) {
			
			JSALogUtil.currentMethod("Attempting to remove ALL fences...");
		}
		
		// Removes every fence registered against the shared pending intent, whatever list they
		// were added from.
		LocationServices.getGeofencingClient(MYTApplication.getContext()).removeGeofences(MYTApplication.getApplication().getGeofencePendingIntent()).addOnSuccessListener(new OnSuccessListener<Void>() {
			
			@Override
			public void onSuccess(Void result) {
				
				if ( MYTApplication.isDebugging() ) {
					
					JSALogUtil.currentMethod("Successfully removed all");
				}
			}
		})
		.addOnFailureListener(new OnFailureListener() {
			
			@Override
			public void onFailure(@NonNull Exception e) {
				
				if ( MYTApplication.isDebugging() ) {
					
					JSALogUtil.currentMethod("Failed to remove fences");
				}
				
				e.printStackTrace();
				MYTRaygunUtil.sendException(e);
			}
		});
	}
	
	/**
	 * Removes the specified geofences
	 * 
	 * @param requestIds A list of request ids of the geofences to be removed
	 */
	public static void removeGeoFences(@NonNull List<String> requestIds) {
		
		if ( MYTApplication.isDebugging() ) {
			
			JSALogUtil.currentMethod("Attempting to remove " + requestIds.size() + " fence(s)...");
		}
		
		// The ids must be built with createRequestId so they match the ids given when the fences
		// were added.
		LocationServices.getGeofencingClient(MYTApplication.getContext()).removeGeofences(requestIds).addOnSuccessListener(new OnSuccessListener<Void>() {
			
			@Override
			public void onSuccess(Void result) {
				
				if ( MYTApplication.isDebugging() ) {
					
					JSALogUtil.currentMethod("Successfully removed");
				}
			}
		})
		.addOnFailureListener(new OnFailureListener() {
			
			@Override
			public void onFailure(@NonNull Exception e) {
				
				e.printStackTrace();
				MYTRaygunUtil.sendException(e);
			}
		});
	}
	
	/**
	 * Returns a fully-populated geofence request object for a given list of GeoFences. 
	 */
	@Nullable
	private static GeofencingRequest getGeofencingRequest(@NonNull List<? extends MYTGeoFence> fences) {
		
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		
		// Tell Geofencing service to trigger if user is already inside the fence
		builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
		
		ArrayList<Geofence> fenceList = createGeofences(fences);
		
		// An empty input list gives an empty fence list, and a request is not built from that.
		if ( JSAArrayUtil.isEmpty(fenceList) ) {
			
			return null;
		}
		
		builder.addGeofences(fenceList);
		
		return builder.build();
	}
	
	/**
	 * Returns a list of populated Geofences from a given list of MYTGeoFences.
	 */
	@NonNull
	private static ArrayList<Geofence> createGeofences(@NonNull List<? extends MYTGeoFence> fences) {
		
		ArrayList<Geofence> geofences = new ArrayList<Geofence>();
		
		// Line and altitude fences are also notified when the user exits the fence.
		
        for ( MYTGeoFence fence : fences ) {
        	
        	boolean isLineFence = isGeofenceLine(fence);
        	boolean isAltitudeFence = isGeofenceAltitude(fence);
        	
        	int transitionTypes;
        	
        	// A fence counts as a line when its beacon attributes parse with type "line", and as
        	// an altitude fence when either altitude bound is set.
        	if ( isLineFence || isAltitudeFence ) {
        		
        		transitionTypes = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
        		
        	} else {
        	
        		// For normal fences we simply want to know event if the user enters the fence
        		transitionTypes = Geofence.GEOFENCE_TRANSITION_ENTER;
        	}
        	
            Geofence geofence = new Geofence.Builder()
            		
				.setRequestId(createRequestId(fence))
				
				.setCircularRegion(fence.getGeofenceLatitude(), fence.getGeofenceLongitude(), fence.getGeofenceRadius().intValue())
				
				// We will assume that geofences will never expire
				.setExpirationDuration(Geofence.NEVER_EXPIRE)
				
				.setTransitionTypes(transitionTypes)
				
				.build();
            
            geofences.add(geofence);
        }
        
        return geofences;
    }
	
	/**
	 * Creates a request ID.
	 */
	@NonNull
	public static String createRequestId(@NonNull MYTGeoFence fence) {
		
		// The id is the tour flag's text followed by the unique id, so "42" on a tour fence gives
		// "true42"; both overloads must keep this exact format to match.
		return "" + fence.isTourGeofence() + fence.getUniqueId();
	}
	
	/**
	 * Utility function for creating a request ID; allows the creation of a request ID without needing a Fence to create one from.
	 */
	@NonNull
	public static String createRequestId(@NonNull String uniqueId, boolean isTourFence) {
		
		return isTourFence + uniqueId;
	}
	
	/**
	 * Works out whether a geofence event took place within the altitude range of the specified event.
	 * @return BOOL - Returns true if the event did indeed occur within the altitude range of the fence, or if there are no altitude restrictions.
	 */
	public static boolean wasEventInAltitudeRange(final double lastLocation, final @Nullable Integer minAltitude, final @Nullable Integer maxAltitude) {
		
		if ( minAltitude == null && maxAltitude == null ) {
			
			return true;
		}
		
		// Each bound is inclusive and checked alone, so a fence with only a minimum or only a
		// maximum still limits one side.
		if ( minAltitude != null && lastLocation < minAltitude.intValue() ) {
			
			return false;
		}
		
		if ( maxAltitude != null && lastLocation > maxAltitude.intValue() ) {
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Gets the latitude/longitude that is at a certain distance (in meters) from a given latitude and longitude.
	 */
	@NonNull
	public static JSATuple<Double, Double> getPointFromLatLngBearing(final double startLatitude, final double startLongitude, final double distanceInMeters, final double bearing) {
		
		// The radius is in kilometres, so the metre distance is divided by 1000 first; 637.81 m
		// over 6378.1 km gives an angular distance of 0.0001 radians.
		final double EARTH_RADIUS = 6378.1;
		
		final double angularDistance = (distanceInMeters / 1000) / EARTH_RADIUS;
		final double brng = Math.toRadians(bearing);

		final double lat1 = Math.toRadians(startLatitude); 
		final double lng1 = Math.toRadians(startLongitude);

		// Great-circle destination from a start point, bearing and angular distance on a spherical
		// earth.
		final double lat2 = Math.asin( Math.sin(lat1) * Math.cos(angularDistance) + 
                     Math.cos(lat1) * Math.sin(angularDistance) * Math.cos(brng) );
		
		final double b = Math.atan2(Math.sin(brng) * Math.sin(angularDistance) * Math.cos(lat1), Math.cos(angularDistance) - Math.sin(lat1) * Math.sin(lat2));
		
		final double lng2 = lng1 + b;
		
		final double lat2Degrees = Math.toDegrees(lat2);
		// The longitude is not wrapped back into -180 to 180, so points near the antimeridian can
		// come out beyond that range.
		final double lng2Degrees = Math.toDegrees(lng2); 
		
		return new JSATuple<Double, Double>(lat2Degrees, lng2Degrees);
	}
	
	/**
	 * Creates two polygons around a given point that together form a rectangular "line-fence", ready for plotting on the map.
	 * 
	 * @param width The distance (in metres) used for each step when plotting the polygon points
	 * @param degrees The direction that the line is facing in degrees (0-360) - incrementing clockwise
	 */
	@NonNull
	public static JSATuple<ArrayList<LatLng>, ArrayList<LatLng>> createBoundsForHorizontalLineFence(double startLatitude, double startLongitude, double width, double degrees) {
		
		// First, find the points in the four directions around the start point
		JSATuple<Double, Double> rectanglePoint1 = MYTGeoFenceUtil.getPointFromLatLngBearing(startLatitude, startLongitude, width, degrees);
		
		// Each step turns 90 degrees clockwise and wraps values above 360; 300 gives 390, then 30.
		// Exactly 360 is kept as is, which is the same heading as 0.
		double perpendicularDegrees1 = degrees + 90;
		
		if ( perpendicularDegrees1 > 360 ) {
			
			perpendicularDegrees1 -= 360;
		}
		
		JSATuple<Double, Double> rectanglePoint2 = MYTGeoFenceUtil.getPointFromLatLngBearing(startLatitude, startLongitude, width, perpendicularDegrees1);
		
		double perpendicularDegrees2 = perpendicularDegrees1 + 90;
		
		if ( perpendicularDegrees2 > 360 ) {
			
			perpendicularDegrees2 -= 360;
		}
		
		JSATuple<Double, Double> rectanglePoint3 = MYTGeoFenceUtil.getPointFromLatLngBearing(startLatitude, startLongitude, width, perpendicularDegrees2);
		
		double perpendicularDegrees3 = perpendicularDegrees2 + 90;
		
		if ( perpendicularDegrees3 > 360 ) {
			
			perpendicularDegrees3 -= 360;
		}
		
		JSATuple<Double, Double> rectanglePoint4 = MYTGeoFenceUtil.getPointFromLatLngBearing(startLatitude, startLongitude, width, perpendicularDegrees3);
		
		// Now work out the corners, each one step further on from the previous point
		JSATuple<Double, Double> rectangle1Midpoint1 = MYTGeoFenceUtil.getPointFromLatLngBearing(rectanglePoint1.getA(), rectanglePoint1.getB(), width, perpendicularDegrees1);
		JSATuple<Double, Double> rectangle1Midpoint2 = MYTGeoFenceUtil.getPointFromLatLngBearing(rectanglePoint2.getA(), rectanglePoint2.getB(), width, perpendicularDegrees2);
		JSATuple<Double, Double> rectangle1Midpoint3 = MYTGeoFenceUtil.getPointFromLatLngBearing(rectanglePoint3.getA(), rectanglePoint3.getB(), width, perpendicularDegrees3);
		JSATuple<Double, Double> rectangle2Midpoint1 = MYTGeoFenceUtil.getPointFromLatLngBearing(rectanglePoint4.getA(), rectanglePoint4.getB(), width, degrees);
		
		LatLng centerPoint = new LatLng(startLatitude, startLongitude);

		// Make sure the LatLngs are listed in the correct order, and so that they don't overlap
		ArrayList<LatLng> polygon1Bounds = new ArrayList<LatLng>(6);
		polygon1Bounds.add(new LatLng(rectanglePoint1.getA(), rectanglePoint1.getB()));
		polygon1Bounds.add(new LatLng(rectangle1Midpoint1.getA(), rectangle1Midpoint1.getB()));
		polygon1Bounds.add(new LatLng(rectanglePoint2.getA(), rectanglePoint2.getB()));
		polygon1Bounds.add(new LatLng(rectangle1Midpoint2.getA(), rectangle1Midpoint2.getB()));
		polygon1Bounds.add(new LatLng(rectanglePoint3.getA(), rectanglePoint3.getB()));
		
		// The center point is added last to avoid overlapping edges.
		polygon1Bounds.add(centerPoint);
	
		ArrayList<LatLng> polygon2Bounds = new ArrayList<LatLng>(6);
		polygon2Bounds.add(new LatLng(rectanglePoint3.getA(), rectanglePoint3.getB()));
		polygon2Bounds.add(new LatLng(rectangle1Midpoint3.getA(), rectangle1Midpoint3.getB()));
		polygon2Bounds.add(new LatLng(rectanglePoint4.getA(), rectanglePoint4.getB()));
		polygon2Bounds.add(new LatLng(rectangle2Midpoint1.getA(), rectangle2Midpoint1.getB()));
		polygon2Bounds.add(new LatLng(rectanglePoint1.getA(), rectanglePoint1.getB()));
		
		// The center point is added last to avoid overlapping edges.
		polygon2Bounds.add(centerPoint);
		
		return new JSATuple<ArrayList<LatLng>, ArrayList<LatLng>>(polygon1Bounds, polygon2Bounds);
	}
	
	@Nullable
	public static Double getGeofenceLineDegrees(@Nullable String beaconAttributes) {
		
		if ( TextUtils.isEmpty(beaconAttributes) ) {
			
			return null;
		}
		
		Gson gson = new GsonBuilder().create();
		Type type = new TypeToken<MYTGeofenceLineAttributes>(){}.getType();
		
		try {
			
			// A parse failure or a null or mistyped field is caught below, reported with the raw
			// string, and treated as not a line fence.
			com.alsanix.android.util.MYTGeoFenceUtil.MYTGeofenceLineAttributes fenceAttributes = gson.fromJson(beaconAttributes, type);
			
			// Only a type of exactly "line" counts, and its degrees field may still be null, which
			// also makes it not a line fence.
			if ( !TextUtils.isEmpty(fenceAttributes.type) && fenceAttributes.type.equals(MYTGeofenceLineAttributes.TYPE_LINE) ) {
				
				return fenceAttributes.degrees;
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
			ArrayList<String> objects = new ArrayList<>();
			objects.add(beaconAttributes);
			
			MYTRaygunUtil.sendException(e, objects);
		}

		return null;
	}
	
	/**
	 * Filled by Gson from the beacon attributes JSON.
	 */
	private class MYTGeofenceLineAttributes {

		static final String TYPE_LINE = "line";

		@SerializedName("type")
		private String type;
		
		@SerializedName("degrees")
		private Double degrees;
	}
	
	public static boolean isGeofenceLine(@NonNull MYTGeoFence fence) {
		
		return getGeofenceLineDegrees(fence.getBeaconAttributes()) != null;
	}
	
	public static boolean isGeofenceAltitude(@NonNull MYTGeoFence fence) {
		
		return (fence.getGeofenceMinAltitude() != null || fence.getGeofenceMaxAltitude() != null);
	}	
}
