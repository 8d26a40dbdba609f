/*
 * Tells the three app variants apart by substring tests on the running package name: pro, trial,
 * or the plain build otherwise. Version lookups, the nag rule and the expiry rule are built on top
 * of that test. Expiry also depends on whether the pro package is installed and on upload counters
 * kept in Settings. The time helpers format epoch milliseconds in the device's default time zone.
 */
package elvilin.sweethome;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class Util {
	final static public long TRIAL_VERSION_LONGEVITY_DAYS = 70;
	/**
	 * The days constant is a long, so the product is computed in long arithmetic: 70 * 86,400,000
	 * = 6,048,000,000 ms, which would overflow an int.
	 */
	final static public long TRIAL_VERSION_LONGEVITY_MS = TRIAL_VERSION_LONGEVITY_DAYS * 24 * 60 * 60 * 1000;
	
	static public String getTimeString(long val) {
		// The month name and its order come from the default locale, because SimpleDateFormat is
		// built without an explicit Locale.
		DateFormat formatter = new SimpleDateFormat("HH:mm, MMM dd, yyyy");
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(val);
		
		return new String(formatter.format(calendar.getTime()));
	}

	static public String getTimeStringCompact(long val) {
		// Gives a two-digit year, month and day followed by a hyphen, so the result always ends
		// with '-' and can be joined straight to further text.
		DateFormat formatter = new SimpleDateFormat("yyMMdd-");
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(val);
		
		return new String(formatter.format(calendar.getTime()));
	}
	
	/**
	 * The caller supplies the whole pattern, so an invalid pattern makes the SimpleDateFormat
	 * constructor throw IllegalArgumentException.
	 */
	static public String getMonthString(long val, String format) {
		DateFormat formatter = new SimpleDateFormat(format);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(val);
		
		return new String(formatter.format(calendar.getTime()));
	}
	
	/**
	 * This is a substring test, so any package name containing "prohome" anywhere counts as pro.
	 */
	public static boolean isProVersion(Context context) {
		String packageName = context.getApplicationInfo().packageName;
		return packageName.contains("prohome");
	}

	public static boolean isTrialVersion(Context context) {
		String packageName = context.getApplicationInfo().packageName;
		return packageName.contains("trialhome");
	}
	
	/**
	 * Only the plain variant nags, and only when no pro package is installed. The low four bits
	 * must all be set, so it fires on runs 15, 31, 47 and so on, once every 16 runs.
	 */
	public static boolean isTimeToNag(Context context, int nRunCount) {
		return !Util.isProVersion(context) &&
			!Util.isTrialVersion(context) &&
			!Util.haveProVersionInstalled(context) &&
			15 == (nRunCount & 15);
	}
	
	/**
	 * The lookup queries activities and not broadcast receivers. The result is true when at least
	 * one activity accepts the action under MATCH_DEFAULT_ONLY.
	 */
	public static boolean isReceiverAvailable(Context context, String strAction) {
		Intent intent = new Intent(strAction);
		
		PackageManager packageManager = context.getPackageManager();

		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
			PackageManager.MATCH_DEFAULT_ONLY);
		
		return (list.size() > 0);
	}
	
	public static String getApplicationName(Context context) {
		// Pro is tested before trial, so a package name containing both markers maps to the pro
		// name.
		if (Util.isProVersion(context))
			return "elvilin.prohome";
		else if (Util.isTrialVersion(context))
			return "elvilin.trialhome";
		else
			return "elvilin.sweethome";
	}	

	public static String getVersionName(Context context) {
		// The flags are read before the lookup so that a label ("Pro", "Trial" or "ALFA") can
		// still be returned when the package query throws.
		boolean bPro = Util.isProVersion(context);
		boolean bTrial = Util.isTrialVersion(context);
		
		try {
			String strName = getApplicationName(context);
			
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(strName, 0);
			return pinfo.versionName;
		} catch (Exception e) {
		}

		return bPro ? "Pro" : (bTrial ? "Trial" : "ALFA");
	}
	
	public static int getVersionCode(Context context) {
		try {
			String strName = getApplicationName(context);
			
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(strName, 0);
			return pinfo.versionCode;
		} catch (Exception e) {
		}

		// -1 signals that the package info could not be read. isCurrentAlfaVersion relies on this
		// value.
		return -1;
	}	
	
	protected static boolean isCurrentAlfaVersion(Context context, Settings settings) {
		int nVersionActual = getVersionCode(context);
		if (-1 == nVersionActual) // can't read version, accept for sure
			return true;
		
		// The current build counts as current when its version code is at least the one stored in
		// settings.mnVersionOnHomepage.
		return nVersionActual >= settings.mnVersionOnHomepage; 
	}
	
	/**
	 * Pro, or an installed pro package, never expires. A trial expires 70 days after
	 * settings.mlFirstSuccessMS, and a value of 0 means it never expires. The plain build expires
	 * only when it is outdated and has 5 or more successful uploads; with 4 uploads on an outdated
	 * build it still returns false.
	 */
	public static boolean isExpired(Context context, Settings settings) {
		if (Util.isProVersion(context)) // no expiration
			return false;

		if (Util.haveProVersionInstalled(context))
			return false;

		if (Util.isTrialVersion(context)) {
			if (0 == settings.mlFirstSuccessMS) // never uploaded anything
				return false;
			else if (settings.mlFirstSuccessMS + Util.TRIAL_VERSION_LONGEVITY_MS < System.currentTimeMillis()) // too old
				return true;
		} else {
		    if (Util.isCurrentAlfaVersion(context, settings))
		    	return false;
		    else if (settings.mnUploadSuccessCount >= 5) // five or more successful uploads
		    	return true;
		}
		
		return false;
	}
	
	public static boolean haveVariantInstalled(String strName, Context context) {
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(strName, 0);
			// A version code of 0 or less counts as not installed, and so does any exception from
			// the lookup, such as an unknown package.
			if (pinfo.versionCode > 0)
				return true;
		} catch (Exception e) {
		}
		
		return false;
	}

	public static boolean haveProVersionInstalled(Context context) {
		return haveVariantInstalled("elvilin.prohome", context);
	}
	
	public static boolean haveOtherVariantInstalled(Context context) {
		String strCurName = Util.getApplicationName(context);

		// The running variant's own name is skipped, so only the other two package names are
		// probed.
		return (!strCurName.equals("elvilin.prohome") && haveVariantInstalled("elvilin.prohome", context)) ||
			(!strCurName.equals("elvilin.sweethome") && haveVariantInstalled("elvilin.sweethome", context)) ||
			(!strCurName.equals("elvilin.trialhome") && haveVariantInstalled("elvilin.trialhome", context));
	}
}
