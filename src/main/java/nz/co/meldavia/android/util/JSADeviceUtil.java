package nz.co.meldavia.android.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * Utility to easily obtain various information about the device 
 */
public final class JSADeviceUtil {
	
	/**
	 * default shared preference key value for device id
	 */
	private static final String DEFAULT_SHARED_PREFERENCE_KEY_DEVICE = "_uniqueDeviceId";

	/**
	 * default shared preference key value for install unique id
	 */
	private static final String DEFAULT_SHARED_PREFERENCE_KEY_INSTALL = "_uniqueInstallId";

	/**
	 * default landscape system bar height
	 */
	public static final int DEFAULT_SYSTEMBAR_HEIGHT_LANDSCAPE = 48;

	/**
	 * gets a unique ID that is based on the install of the package 
	 * 
	 * @param context context
	 * @return a unique ID that is based on the install of the package
	 */
	public static String getInstallId(Context context) {
		return getInstallId(context, DEFAULT_SHARED_PREFERENCE_KEY_INSTALL);
	}
	
	/**
	 * gets a unique ID that is based on the install of the package
	 * 
	 * @param context context
	 * @param sharedPreferenceKey a key that stores the generated UUID
	 * @return a unique ID that is based on the install of the package
	 */
	public static String getInstallId(Context context, String sharedPreferenceKey) {
		// All hardware sources are disabled, so this always takes the shared preference path. The
		// id therefore follows the install, not the device.
		return getDeviceId(context, false, false, false, sharedPreferenceKey);
	}
	
	/**
	 * a hardware based Id for the Android device.
	 * For a hardware based Id that with factory reset returns to the original Id 
	 * @see {@link #getInstallId}
	 * 
	 * @param context context
	 * @return a unique ID based on device, or a generated UUID if hardware does not
	 *         provide an ID
	 */
	public static String getDeviceId(Context context) {
		// The telephony source is asked for only when READ_PHONE_STATE is granted, because without
		// that permission getTelephonyDeviceId cannot read the id.
		return getDeviceId(context, true, true, context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED, DEFAULT_SHARED_PREFERENCE_KEY_DEVICE);
	}
	
	/**
	 * a configurable hardware based Id for the Android device.
	 * Can include a hardware based Id that is None factory-resettable by a combination of
	 *    Android Id, Device Serial and Telephony Id
	 * If these combination of factors still returns null, then a random UUID is generated and stored in a shared preference 
	 * @see {@link #getInstallId}
	 * 
	 * @param context context
	 * @param isAndroidId use Secure .ANDROID_ID as the unique identifier
	 * @param isDeviceSerial use Build.SERIAL as the unique identifier
	 * @param isTelephonyId use Telephony Device Id as the unique identifier
	 * @param sharedPreferenceKey key that is used to store the UUID if the combination of ids does not produce a valid result
	 * @return the device id
	 */
	public static String getDeviceId(Context context, boolean isAndroidId, boolean isDeviceSerial, boolean isTelephonyId, String sharedPreferenceKey) {
		
		if(context == null) throw new IllegalArgumentException();
		// With every hardware source off, the shared preference key is the only way to get an id,
		// so a null key here leaves nothing to derive one from.
		if(isAndroidId == false && isDeviceSerial == false && isTelephonyId == false && sharedPreferenceKey == null) throw new IllegalArgumentException();

		String androidId = null;
		String deviceSerial = null;
		String telephonyId = null;
		String id = null;
		
		if(isAndroidId == true) {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		
		if(isDeviceSerial == true) {
			deviceSerial = getDeviceSerial();
		}
		
		if(isTelephonyId == true) {
			telephonyId = getTelephonyDeviceId(context);
		}
		
		if(androidId != null || deviceSerial != null || telephonyId != null) {
			// A missing source counts as 0, so the UUID still holds whichever ids were found. The
			// same set of values always maps to the same UUID, and nothing is stored in
			// preferences.
			long androidIdLong = androidId == null ? 0 : (long) androidId.hashCode();
			long deviceSerialLong = deviceSerial == null ? 0 : (long) deviceSerial.hashCode();
			long telephonyIdLong = telephonyId == null ? 0 : (long) telephonyId.hashCode();
	
			// Each hash is widened from int with sign extension, so a negative telephonyId hash
			// fills the upper 32 bits with ones and masks out the serial part of the OR. Example:
			// serial hash 1 and telephony hash -1 give (1 << 32) | 0xFFFFFFFFFFFFFFFF, which is
			// -1, the same as with no serial at all.
			id = new UUID(androidIdLong, (deviceSerialLong << 32) | telephonyIdLong).toString();
		} else {
			
			// This is reached when every enabled source returned null. With a null key there is
			// neither a stored id nor a place to keep a generated one.
			if(sharedPreferenceKey == null) {
				throw new IllegalStateException(String.format("null ids with no shared preference key: %s %s %s", isAndroidId, isDeviceSerial, isTelephonyId));
			}
			
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			// A UUID stored earlier under this key is reused, so the id stays the same across
			// calls until the preferences are cleared.
			id = sharedPrefs.getString(sharedPreferenceKey, null);
		
			if(id == null) {
				SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();
				
				// The random UUID is generated only once per key, then committed synchronously so
				// the next call reads it back instead of creating a new one.
				id = UUID.randomUUID().toString();
				sharedPrefsEdit.putString(sharedPreferenceKey, id);
				sharedPrefsEdit.commit();
			} 
		}
		
		return id;
	}

	/**
	 * obtains the Android Serial via reflection.
	 * 
	 * @return the Android Serial, or null if not available
	 */
	private static String getDeviceSerial() {
		String deviceSerial = null;
		
		try {
            // The field is read by reflection, so a missing SERIAL field gives null instead of a
            // link error. Any exception is swallowed and also gives null.
            deviceSerial = (String) Build.class.getField("SERIAL").get(null);
        } catch (Exception e) {}
		
        return deviceSerial;
	}
	
	/**
	 * obtains the device Id from Telephony
	 * 
	 * @param context context
	 * @return device Id from Telephony, or null if not available
	 */
	private static String getTelephonyDeviceId(Context context) {
		// This assumes the telephony service exists. If getSystemService returns null, the next
		// line throws a NullPointerException.
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tManager.getDeviceId();
	}

	/**
	 * calculates if the shortest screen dimension by density greater than or equal to 3
	 * 
	 * @see {@link Configuration.SCREENLAYOUT_SIZE_LARGE}
	 * 
	 * @param context context
	 * @return true if the shortest screen dimension by density greater than or equal to 3, otherwise false
	 */
	public static boolean isLarge(Context context) {
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		
		// The size bits are masked out before the compare. The size constants rise with screen
		// size, so >= also counts every larger class as large.
		return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * calculates if the shortest screen dimension by density greater than or equal to 4
	 * 
	 * @see {@link Configuration.SCREENLAYOUT_SIZE_XLARGE}
	 * 
	 * @param context context
	 * @return true if the shortest screen dimension by density greater than or equal to 4, otherwise false
	 */
	@SuppressLint("InlinedApi")
	public static boolean isXlarge(Context context) {
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		
		// This uses the same masked comparison as isLarge, so only the xlarge size class and any
		// larger one pass.
		return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	
	/**
	 * Indicates if minimum Android SDK is on Froyo or above
	 *
	 * @return true if Android OS is Froyo and above,  otherwise false
	 */
    public static boolean isFroyo() {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }
	
	/**
	 * Indicates if minimum Android SDK is on Gingerbread or above
	 *
	 * @return true if Android OS is Gingerbread and above,  otherwise false
	 */
	public static boolean isGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * Indicates if minimum Android SDK is on Gingerbread MR1 or above
	 *
	 * @return true if Android OS is Gingerbread MR1 and above,  otherwise false
	 */
	public static boolean isGingerbreadMr1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
	}
	
	/**
	 * Indicates if minimum Android SDK is on Honeycomb or above
	 *
	 * @return true if Android OS is Honeycomb and above,  otherwise false
	 */
	public static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	/**
	 * Indicates if minimum Android SDK is on Honeycomb MR1 or above
	 *
	 * @return true if Android OS is Honeycomb MR1 and above,  otherwise false
	 */
	public static boolean isHoneycombMr1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}
	
	/**
	 * Indicates if minimum Android SDK is on Honeycomb MR2 or above
	 *
	 * @return true if Android OS is Honeycomb MR2 and above,  otherwise false
	 */
	public static boolean isHoneycombMr2() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
	}
	
	/**
	 * Indicates if minimum Android SDK is on Ice Cream Sandwich or above
	 *
	 * @return true if Android OS is Ice Cream Sandwich and above,  otherwise false
	 */
	public static boolean isIceCreamSandwich() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	
	/**
	 * Indicates if minimum Android SDK is on Jelly Bean or above
	 *
	 * @return true if Android OS is Jelly Bean and above,  otherwise false
	 */
	public static boolean isJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Indicates if minimum Android SDK is on Jelly Bean MR2 or above
	 * <p/>
	 * If the current Android OS is above Jelly Bean SDK, then this method will also return true
	 *
	 * @return true if Android OS is Jelly Bean MR2 and above,  otherwise false
	 */
	public static boolean isJellyBeanMr2() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/**
	 * Indicates if minimum Android SDK is on KitKat or above
	 * <p/>
	 * If the current Android OS is above KitKat SDK, then this method will also return true
	 *
	 * @return true if Android OS is KitKat and above,  otherwise false
	 */
	public static boolean isKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Indicates if minimum Android SDK is on Lollipop or above
	 *
	 * @return true if Android OS is Lollipop and above,  otherwise false
	 */
	public static boolean isLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
	
	/**
	 * indicates if the orientation is {@link Configuration#ORIENTATION_LANDSCAPE} 
	 * 
	 * @param context context
	 * @return true for if the orientation is {@link Configuration#ORIENTATION_LANDSCAPE} , otherwise false
	 */
	public static boolean isOrientationLandscape(Context context) {
		int orientation = getOrientation(context);	
		return orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * indicates if the orientation is {@link Configuration#ORIENTATION_PORTRAIT} 
	 * 
	 * @param context context
	 * @return true for if the orientation is {@link Configuration#ORIENTATION_PORTRAIT} , otherwise false
	 */
	public static boolean isOrientationPortrait(Context context) {
		int orientation = getOrientation(context);	
		return orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	/**
	 * indicates if the orientation is {@link Configuration#ORIENTATION_SQUARE} 
	 * 
	 * @param context context
	 * @return true for if the orientation is {@link Configuration#ORIENTATION_SQUARE} , otherwise false
	 */
	public static boolean isOrientationSquare(Context context) {
		int orientation = getOrientation(context);	
		return orientation == Configuration.ORIENTATION_SQUARE;
	}

	/**
	 * gets current orientation
	 * 
	 * @param context context
	 * @return current orientation
	 */
	public static int getOrientation(Context context) {
		// The orientation comes from the display's pixel dimensions, not from
		// Configuration.orientation. A display whose width and height are equal is reported as
		// square.
		JSATuple<Integer, Integer> xy = JSADimensionUtil.getDefaultDisplayDimensions(context);
		int x = xy.getA();
		int y = xy.getB();

		// Portrait is the default and covers every case where the width is less than the height.
		int orientation = Configuration.ORIENTATION_PORTRAIT;
		
		if(x == y) {
			orientation = Configuration.ORIENTATION_SQUARE;
		} else if(x > y) {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		
		return orientation;
	}
	
	/**
	 * writes the device's Build and Version information to file. [NOTE: File write happens synchronously] 
	 * 
	 * @param context context
	 * @param outputFile File to write
	 * @throws IOException if an I/O error occurs
	 */
	public static void writeDeviceInfoLogToFile(Context context, File outputFile) throws IOException {
		JSAFileUtil.writeFile(outputFile, getDeviceInfoLog(context));
	}
	
	/**
	 * gets the device's Build and Version information
	 * 
	 * @param context context
	 * @return the device's Build and Version information
	 */
	@SuppressLint({ "InlinedApi", "NewApi" }) 
    public static String getDeviceInfoLog(Context context) {
		if(context == null) throw new IllegalArgumentException();
		
		List<JSATuple<String, Object>> deviceBuildInfo = new ArrayList<JSATuple<String, Object>>();
		
	    /*
	     * Property Values from Build class that describes the device
	     */
	    deviceBuildInfo.add(new JSATuple<String, Object>("Build.VERSION.RELEASE", Build.VERSION.RELEASE));			//The user-visible version string
	    deviceBuildInfo.add(new JSATuple<String, Object>("Build.VERSION.CODENAME", Build.VERSION.CODENAME));		//The current development codename, or the string "REL" if this is a release build
	    deviceBuildInfo.add(new JSATuple<String, Object>("Build.VERSION.SDK_INT", Build.VERSION.SDK_INT));			//The SDK version of the software currently running on this hardware device
	    // A null entry stands for a blank line in the output, and the loop below turns it into a
	    // newline.
	    deviceBuildInfo.add(null);
	    deviceBuildInfo.add(new JSATuple<String, Object>("Build.DEVICE", Build.DEVICE)); 							//Name of the industrial design
	    deviceBuildInfo.add(new JSATuple<String, Object>("Build.MODEL", Build.MODEL)); 								//The end-user-visible name for the end product. 
	    deviceBuildInfo.add(new JSATuple<String, Object>("Build.PRODUCT", Build.PRODUCT)); 							//The name of the overall product
	    deviceBuildInfo.add(new JSATuple<String, Object>("Build.BRAND", Build.BRAND)); 								//The brand (e.g., carrier) the software is customized for, if any
	    deviceBuildInfo.add(new JSATuple<String, Object>("Build.DISPLAY", Build.DISPLAY)); 							//A build ID string meant for displaying to the user 
	    deviceBuildInfo.add(new JSATuple<String, Object>("Build.CPU_ABI", Build.CPU_ABI));							//The name of the instruction set (CPU type + ABI convention) of native code
	    // Build data that is only available from API Level 8
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) { 
	    	deviceBuildInfo.add(new JSATuple<String, Object>("Build.CPU_ABI2", Build.CPU_ABI2)); 					//The name of the second instruction set (CPU type + ABI convention) of native code
	    }
	    // Build data that is only available from API Level 8
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) { 
	    	deviceBuildInfo.add(new JSATuple<String, Object>("Build.HARDWARE", Build.HARDWARE)); 					//The name of the hardware (from the kernel command line or /proc). 
	    }
	    deviceBuildInfo.add(new JSATuple<String, Object>("Build.ID", Build.ID)); 									//Either a changelist number, or a label like "M4-rc20"
	    deviceBuildInfo.add(new JSATuple<String, Object>("Build.MANUFACTURER", Build.MANUFACTURER)); 				//The manufacturer of the product/hardware
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	    	deviceBuildInfo.add(new JSATuple<String, Object>("Build.SERIAL", Build.SERIAL)); 						//A hardware serial number, if available. 
	    }		
	    deviceBuildInfo.add(new JSATuple<String, Object>("Build.USER", Build.USER)); 								//The name of the user that built this image
	    deviceBuildInfo.add(new JSATuple<String, Object>("Build.HOST", Build.HOST)); 								//The name of the host machine which built the image
	    deviceBuildInfo.add(null);
	    // This can reach the telephony id when permission is granted, and can write a new UUID to
	    // the default shared preferences.
	    deviceBuildInfo.add(new JSATuple<String, Object>("deviceId", getDeviceId(context)));
	    deviceBuildInfo.add(null);
		
		StringBuilder sb = new StringBuilder();
		
		for(JSATuple<String, Object> info : deviceBuildInfo) {
			if(info == null) {
				sb.append("\n");
				continue;
			}

			// Null Build values are written out as the text "null" so that toString is never
			// called on null.
			String valueAsString = info.getB() == null ? "null" : info.getB().toString(); 
			
		    // %20s right-aligns each key in a column 20 characters wide, so the colons line up for
		    // keys of up to 20 characters.
		    sb.append(String.format("%20s: %s", info.getA(), valueAsString) + "\n");
		}
    		 	
    	return sb.toString();
	}
	
	/**
	 * does the device contain a front-facing or back-facing camera
	 * 
	 * @param context context
	 * @return true if the device contain a front-facing or back-facing camera, otherwise false
	 */
	public static boolean hasCamera(Context context) {
		return hasBackFacingCamera(context) || hasFrontFacingCamera(context);
	}
	
	/**
	 * does the device contain a back facing camera
	 * 
	 * @param context context
	 * @return true if the device contain a back facing camera, otherwise false
	 */
	public static boolean hasBackFacingCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);		
	}
	
	/**
	 * does the device contain a front facing camera
	 * 
	 * @param context context
	 * @return true if the device contain a front facing camera, otherwise false
	 */
	@SuppressLint("InlinedApi") 
	public static boolean hasFrontFacingCamera(Context context) {
		// This checks the API level first because FEATURE_CAMERA_FRONT is only defined from
		// Gingerbread. Below that level the method always returns false.
		return isGingerbread() == true && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}
	
	/**
	 * get a system property via getprop ie. getSystemProperty("ro.build.version.release") will return the version release
	 * 
	 * @param property system property
	 * @return the system property requested or null if not found
	 * @throws IOException
	 */
	public static String getSystemProperty(String property) throws IOException {
		String line;
		Process p = Runtime.getRuntime().exec(
				new String[] { "/system/bin/getprop", property });
		BufferedReader input = new BufferedReader(new InputStreamReader(
				p.getInputStream()));
		// Only the first line of getprop's output is read. An empty or missing line is turned into
		// null to mean the property was not found.
		line = input.readLine();

		if (TextUtils.isEmpty(line)) {
			line = null;
		}

		return line;
	}
}
