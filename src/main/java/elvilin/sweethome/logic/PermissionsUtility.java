/*
 * Checks and requests the runtime permissions the app needs: storage read and write, and fine
 * location. The has methods ask the context for its current grant state. The request methods ask
 * the activity, and each tags its request with its own code so the result callback can tell the
 * two apart.
 */
package elvilin.sweethome.logic;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Runtime permission checks and requests. The answers come back through the activity's
 * onRequestPermissionsResult.
 */
public class PermissionsUtility {
	/**
	 * The codes must stay distinct: 1 marks the storage request and 2 the location request when
	 * results come back.
	 */
	private static final int REQUEST_STORAGE = 1;
	private static final int REQUEST_LOCATION = 2;

	private static boolean isGranted(Context context, String strPermission) {
		return context.checkSelfPermission(strPermission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns true only when both read and write are granted; either one alone counts as no
	 * storage access.
	 */
	public static boolean hasStorageAccess(Context context) {
		return isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
			&& isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Android gives the Wi-Fi SSID only with location access.
	 */
	public static boolean hasLocationAccess(Context context) {
		return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/**
	 * Returns true only if every check passes: both storage permissions and fine location.
	 */
	public static boolean hasAllRequiredPermissions(Context context) {
		return hasStorageAccess(context) && hasLocationAccess(context);
	}

	public static void requestStoragePermission(Activity activity) {
		// Read and write are asked for in one request under one code, so a single callback answers
		// for both.
		activity.requestPermissions(new String[] {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_STORAGE);
	}

	public static void requestLocationPermission(Activity activity) {
		activity.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_LOCATION);
	}
}
