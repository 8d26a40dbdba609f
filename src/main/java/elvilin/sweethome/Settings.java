/*
 * Keeps every app setting in one process-wide object whose public fields callers read and change
 * directly. The first call to instance loads the fields from a private preferences file, with some
 * defaults depending on whether a share is already stored, and installs a CrashReporter as the
 * default uncaught-exception handler. Changes stay in memory until commitPreferences writes them
 * back, while packIntoIntent and initFromIntent copy a subset of the fields through an Intent.
 * Helpers for SSID quoting, bucket lists, share validation and the home Wi-Fi check work on the
 * loaded fields.
 */
package elvilin.sweethome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import elvilin.common.CommonURLUtil;
import elvilin.common.util.CrashReporter;
import elvilin.common.util.WiFiUtilities;
import elvilin.sweethome.logic.PermissionsUtility;
import elvilin.sweethome.logic.SmbUtility;
import elvilin.sweethome.logic.UploadResult;

/** all (persistent) settings - script parameters and other
  */
public class Settings
{
	/**
	 * Name of the preferences file; it and the key strings below are what stored values are found
	 * by, so renaming any of them makes earlier saved values read back as defaults.
	 */
	private static final String PREFERENCE_SETTINGS = "settings";
	private static final String KEY_SHARE = "share";
	private static final String KEY_USER = "user";
	private static final String KEY_PASS = "pass";
	private static final String KEY_SSID = "ssid";
	private static final String KEY_AUTO = "auto";
	private static final String KEY_SILENT = "silent";
	private static final String KEY_DATE = "date"; // latest sync with success
	private static final String KEY_WORKGROUP = "work";
	private static final String KEY_LATESTSYNC = "sync";  // simply last time actually synced
	private static final String KEY_LATESTRESULT = "result";  // result code
	private static final String KEY_LIMITINTERVAL = "limit";
	private static final String KEY_USE_EXTENDED_SECURITY = "uextsec";
	private static final String KEY_VERSIONONHOMEPAGE = "vhome";
	private static final String KEY_SETTINGSSAVEVERSION = "vsave";
	private static final String KEY_UPLOADSUCCESSCOUNT = "uscount";
	private static final String KEY_FIRSTSTART = "f1start";
	private static final String KEY_FIRSTSUCCESS = "f1success";
	private static final String KEY_BUCKETS = "buckets";
	private static final String KEY_INSTALL_ID = "id";
	private static final String KEY_NEW_MEDIA = "newmedia";
	private static final String KEY_VERSION = "v";
	private static final String KEY_RENAME_FILES = "rename";
	/**
	 * Read only during loading to fill in an empty organize format; it is never written.
	 */
	private static final String KEY_ORGANIZE_FILES = "organize"; // deprecated
	private static final String KEY_FOLDERS = "folders";
	private static final String KEY_WIFI = "wifi";
	private static final String KEY_WOL = "wol";
	private static final String KEY_DELETE_AFTER_MS = "dams";
	private static final String KEY_ORGANIZE_FORMAT = "orgfolder";
	private static final String KEY_ORGANIZE_KEEPBUCKETS = "keepbuck";

	public String 	mstrShare;
	public String	mstrUserName;
	public String 	mstrPassword;
	/**
	 * May hold several network names separated by |, as isOnHomeWifiNetwork splits it.
	 */
	public String	mstrHomeSSID;
	public boolean	mbScheduled;
	public boolean  mbSilent;
	public long		mlLatestDate; 	// latest sync
	public String   mstrWorkgroup;
	public long     mlLatestSync;
	public int      mnLatestResultCode;
	public boolean  mbLimitInterval;
	public boolean  mbUseExtendedSecurity;
	public int      mnVersionOnHomepage;  // latest version available for download
	public int      mnSettingsSaveVersion;
	public int      mnUploadSuccessCount;
	public long     mlFirstStartMS;
	public long     mlFirstSuccessMS;
	/**
	 * Bucket names each followed by /, as built by setBuckets.
	 */
	public String	mstrBuckets;
	public int      mnInstallId;
	public boolean  mbRenameFiles;
	public boolean  mbKeepBuckets;
	public String   mstrFolders;
	public String	mstrWOL;
	public long		mlDeleteAfterMS;
	public String	mstrOrganizeFormat;
	
	/**
	 * Created on the first instance call and then shared; the context passed by later callers is
	 * ignored.
	 */
	private static Settings mInstance = null;
	

	static public Settings instance(Context cont)
	{
		if (mInstance == null)
		{
			mInstance = new Settings(cont);
		}
		
		return mInstance;
	}
	
	// to and from intent
	public Intent packIntoIntent(Intent intent)
	{
		// Only 17 of the 25 fields are packed; latest sync, result code, homepage version, save
		// version, upload count, first start, first success and install ID never travel through
		// the Intent.
		intent.putExtra(KEY_SHARE, mstrShare);
		intent.putExtra(KEY_USER, mstrUserName);
		intent.putExtra(KEY_PASS, mstrPassword);
		intent.putExtra(KEY_SSID, mstrHomeSSID);
		intent.putExtra(KEY_AUTO, mbScheduled);
		intent.putExtra(KEY_DATE, mlLatestDate);
		intent.putExtra(KEY_WORKGROUP, mstrWorkgroup);
		intent.putExtra(KEY_LIMITINTERVAL, mbLimitInterval);
		intent.putExtra(KEY_SILENT, mbSilent);
		intent.putExtra(KEY_USE_EXTENDED_SECURITY, mbUseExtendedSecurity);
		intent.putExtra(KEY_BUCKETS, mstrBuckets);
		intent.putExtra(KEY_RENAME_FILES, mbRenameFiles);
		intent.putExtra(KEY_ORGANIZE_FORMAT, mstrOrganizeFormat);
		intent.putExtra(KEY_ORGANIZE_KEEPBUCKETS, mbKeepBuckets);
		intent.putExtra(KEY_FOLDERS, mstrFolders);
		intent.putExtra(KEY_WOL, mstrWOL);
		intent.putExtra(KEY_DELETE_AFTER_MS, mlDeleteAfterMS);
		
		return intent;
	}
	
	public void initFromIntent(Intent intent)
	{
		// String fields are replaced only when the key is present, so an Intent built by
		// packIntoIntent with a null value sets the field to null; absent keys keep the current
		// value.
		mstrShare = intent.hasExtra(KEY_SHARE) ? intent.getStringExtra(KEY_SHARE) : mstrShare;
		mstrUserName = intent.hasExtra(KEY_USER) ? intent.getStringExtra(KEY_USER) : mstrUserName;
		mstrPassword = intent.hasExtra(KEY_PASS) ? intent.getStringExtra(KEY_PASS) : mstrPassword;
		mstrHomeSSID = intent.hasExtra(KEY_SSID) ? intent.getStringExtra(KEY_SSID) : mstrHomeSSID;
		// Primitive fields fall back to their current value when the extra is missing.
		mbScheduled = intent.getBooleanExtra(KEY_AUTO, mbScheduled);
		mlLatestDate = intent.getLongExtra(KEY_DATE, mlLatestDate);
		mstrWorkgroup = intent.hasExtra(KEY_WORKGROUP) ? intent.getStringExtra(KEY_WORKGROUP) : mstrWorkgroup;
		mbLimitInterval = intent.getBooleanExtra(KEY_LIMITINTERVAL, mbLimitInterval);
		mbSilent = intent.getBooleanExtra(KEY_SILENT, mbSilent);
		mbUseExtendedSecurity = intent.getBooleanExtra(KEY_USE_EXTENDED_SECURITY, mbUseExtendedSecurity);
		mstrBuckets = intent.hasExtra(KEY_BUCKETS) ? intent.getStringExtra(KEY_BUCKETS) : mstrBuckets;
		mbRenameFiles = intent.getBooleanExtra(KEY_RENAME_FILES, mbRenameFiles);
		mstrOrganizeFormat = intent.hasExtra(KEY_ORGANIZE_FORMAT) ? intent.getStringExtra(KEY_ORGANIZE_FORMAT) : mstrOrganizeFormat;
		mbKeepBuckets = intent.getBooleanExtra(KEY_ORGANIZE_KEEPBUCKETS, mbKeepBuckets);
		mstrFolders = intent.hasExtra(KEY_FOLDERS) ? intent.getStringExtra(KEY_FOLDERS) : mstrFolders;
		mstrWOL = intent.hasExtra(KEY_WOL) ? intent.getStringExtra(KEY_WOL) : mstrWOL;
		mlDeleteAfterMS = intent.getLongExtra(KEY_DELETE_AFTER_MS, mlDeleteAfterMS);
	}
	
	// from preferences
	private Settings(Context cont)
	{
		// Preferences and version lookups go through the application context; the context itself
		// is not kept.
		initFromPreferences(cont.getApplicationContext());
	}
	
	private void initFromPreferences(Context cont)
	{
		SharedPreferences pcur = cont.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE);
		
		if (pcur == null)
		{
			// Defaults used when no preferences object is returned; note the user name default
			// here is empty, while the branch below defaults it to Guest.
			mstrShare = "";
			mstrUserName = "";
			mstrPassword = "";
			mstrHomeSSID = "";
			mbScheduled = true;
			mbSilent = false;
			mlLatestDate = 0;
			mstrWorkgroup = "";
			mbLimitInterval = false;
			mbUseExtendedSecurity = true;
			mlLatestSync = 0;
			mnLatestResultCode = UploadResult.RESULT_OK;
			mnVersionOnHomepage = 0;
			mnSettingsSaveVersion = 0;
			mnUploadSuccessCount = 0;
			mlFirstStartMS = 0;
			mlFirstSuccessMS = 0;
			mstrBuckets = "";
			mnInstallId = 0;
			mbRenameFiles = true;
			mstrOrganizeFormat = "";
			mbKeepBuckets = false;
			mstrFolders = "";
			mstrWOL = "";
			mlDeleteAfterMS = 0;
		}
		else
		{
			mstrShare = pcur.getString(KEY_SHARE, "");
			mstrUserName = pcur.getString(KEY_USER, "Guest");
			mstrPassword = pcur.getString(KEY_PASS, "");
			mstrHomeSSID = stripSSID(pcur.getString(KEY_SSID, ""));
			mbScheduled = pcur.getBoolean(KEY_AUTO, true);
			mbSilent = pcur.getBoolean(KEY_SILENT, false);
			mlLatestDate = pcur.getLong(KEY_DATE, 0);
			mstrWorkgroup = pcur.getString(KEY_WORKGROUP, "");
			mlLatestSync = pcur.getLong(KEY_LATESTSYNC, 0);
			mnLatestResultCode = pcur.getInt(KEY_LATESTRESULT, UploadResult.RESULT_OK);
			mbLimitInterval = pcur.getBoolean(KEY_LIMITINTERVAL, false);
			mbUseExtendedSecurity = pcur.getBoolean(KEY_USE_EXTENDED_SECURITY, true);
			mnVersionOnHomepage = pcur.getInt(KEY_VERSIONONHOMEPAGE, 0);
			// With no saved value, an empty share yields the running app's version code and a
			// non-empty share yields 0, so a stored share with no save version reads as 0.
			mnSettingsSaveVersion = pcur.getInt(KEY_SETTINGSSAVEVERSION, mstrShare.length() == 0 ? Util.getVersionCode(cont) : 0);
			mnUploadSuccessCount = pcur.getInt(KEY_UPLOADSUCCESSCOUNT, 0);
			mlFirstStartMS = pcur.getLong(KEY_FIRSTSTART, 0);
			mlFirstSuccessMS = pcur.getLong(KEY_FIRSTSUCCESS, 0);
			mstrBuckets = pcur.getString(KEY_BUCKETS, "");
			mnInstallId = pcur.getInt(KEY_INSTALL_ID, 0);
			// Without a stored value, renaming defaults to off when a share is already set and on
			// when it is empty; keepBuckets at 590 uses the opposite choice.
			mbRenameFiles = pcur.getBoolean(KEY_RENAME_FILES, mstrShare.length() > 0 ? false : true);
			mstrOrganizeFormat = pcur.getString(KEY_ORGANIZE_FORMAT, "");
			mbKeepBuckets = pcur.getBoolean(KEY_ORGANIZE_KEEPBUCKETS, mstrShare.length() > 0 ? true : false);
			
			// Carries the legacy organize flag over: an empty format plus a true flag becomes
			// yyyy/MMM, and the next commit stores that under the new key.
			if (mstrOrganizeFormat.length() == 0 && pcur.getBoolean(KEY_ORGANIZE_FILES, false))
			{
				mstrOrganizeFormat = "yyyy/MMM";
			}
			
			mstrFolders = pcur.getString(KEY_FOLDERS, "");
			mstrWOL = pcur.getString(KEY_WOL, "");
			
			mlDeleteAfterMS = pcur.getLong(KEY_DELETE_AFTER_MS, 0);
		}
		
		// The previous default handler is kept so CrashReporter can pass the crash on after
		// reporting it.
		Thread.UncaughtExceptionHandler parent = Thread.getDefaultUncaughtExceptionHandler();
		
		// The install ID is captured now, so an ID assigned later is not seen by this reporter.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(parent, Util.getApplicationName(cont), Util.getVersionCode(cont), mnInstallId));		
	}

	public void commitPreferences(Context cont)
	{
		SharedPreferences pcur = cont.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE);

		SharedPreferences.Editor ed = pcur.edit(); 
		// The share is cleaned only in storage; mstrShare itself keeps its current text until the
		// next load.
		ed.putString(KEY_SHARE, cleanupShare(mstrShare));
		ed.putString(KEY_USER, mstrUserName);
		ed.putString(KEY_PASS, mstrPassword);
		ed.putString(KEY_SSID, stripSSID(mstrHomeSSID));
		ed.putBoolean(KEY_AUTO, mbScheduled);
		ed.putBoolean(KEY_SILENT, mbSilent);
		ed.putLong(KEY_DATE, mlLatestDate);
		ed.putString(KEY_WORKGROUP, mstrWorkgroup);
		ed.putLong(KEY_LATESTSYNC, mlLatestSync);
		ed.putInt(KEY_LATESTRESULT, mnLatestResultCode);
		ed.putBoolean(KEY_LIMITINTERVAL, mbLimitInterval);
		ed.putBoolean(KEY_USE_EXTENDED_SECURITY, mbUseExtendedSecurity);
		ed.putInt(KEY_VERSIONONHOMEPAGE, mnVersionOnHomepage);
		// Always stores the running app's version code rather than mnSettingsSaveVersion.
		ed.putInt(KEY_SETTINGSSAVEVERSION, Util.getVersionCode(cont));
		ed.putInt(KEY_UPLOADSUCCESSCOUNT, mnUploadSuccessCount);
		ed.putLong(KEY_FIRSTSTART, mlFirstStartMS);
		ed.putLong(KEY_FIRSTSUCCESS, mlFirstSuccessMS);
		ed.putString(KEY_BUCKETS, mstrBuckets);
		ed.putInt(KEY_INSTALL_ID, mnInstallId);
		ed.putBoolean(KEY_RENAME_FILES, mbRenameFiles);
		ed.putString(KEY_ORGANIZE_FORMAT, mstrOrganizeFormat);
		ed.putBoolean(KEY_ORGANIZE_KEEPBUCKETS, mbKeepBuckets);
		ed.putString(KEY_FOLDERS, mstrFolders);
		ed.putString(KEY_WOL, mstrWOL);
		ed.putLong(KEY_DELETE_AFTER_MS, mlDeleteAfterMS);
		
		// commit writes synchronously; its success result is not checked.
		ed.commit();
	}

	// remove quotes around SSID
	public static String stripSSID(String strSSID)
	{
		// Any string shorter than two characters, including a one-letter SSID, becomes empty.
		if (strSSID == null || strSSID.length() < 2)
		{
			return "";
		}
		
		// For example "Home" becomes Home; a lone quote on one side is also removed.
		if (strSSID.startsWith("\""))
		{
			strSSID = strSSID.substring(1);
		}
		if (strSSID.endsWith("\""))
		{
			strSSID = strSSID.substring(0, strSSID.length() - 1);
		}
		
		return strSSID;
	}
	
	/**
	 * A non-static inner class, so an instance can only be created through an existing Settings
	 * object; vecSSIDs starts as an empty array rather than null.
	 */
	public class SSIDInfo
	{
		public String[] vecSSIDs = new String[0];
		public int      mnSSIDs;
		public int      mnHomeSSID;
	}
	
	
	//-----------------------------------------------------------------------------------
	// setBuckets: returns true if changed
	//-----------------------------------------------------------------------------------
	public boolean setBuckets(String[] vecBuckets)
	{
		String strNewBuckets = "";
		int i;
		
		// For example {Camera, Screenshots} becomes Camera/Screenshots/ and an empty array becomes
		// an empty string; the result is only kept in memory until commitPreferences.
		for (i=0; i<vecBuckets.length; i++)
		{
			strNewBuckets = strNewBuckets + vecBuckets[i] + "/";
		}
		
		if (mstrBuckets.equals(strNewBuckets))
		{
			return false;
		}
		
		mstrBuckets = strNewBuckets;
		
		return true;
	}
	
	public String[] getBuckets()
	{
		// split drops the trailing empty part, so Camera/Screenshots/ gives two names, but an
		// empty stored string gives one empty name; a bucket name containing / would come back as
		// two names.
		return mstrBuckets.split("/");
	}
	
	public String  getRemoteURL()
	{
		return CommonURLUtil.getRemoteURLExplicit(mstrShare);
	}
	
	public SmbUtility.AuthInfo getAuthInfo()
	{
		// A new AuthInfo is built from the current user, password and workgroup on every call.
		SmbUtility.AuthInfo auth = new SmbUtility.AuthInfo(mstrUserName, mstrPassword, mstrWorkgroup);
		
		return auth;
	}
	
	//------------------------------------------------------------------------------------
	// isValidShare
	//------------------------------------------------------------------------------------
	public boolean isValidShare()
	{
		return isValidShare(mstrShare);
	}
	
	public static boolean isValidShare(String strShare)
	{
		// The single-argument form always asks for cleanup before validation.
		return isValidShare(strShare, true);
	}
	
	public static boolean isValidShare(String strShare, boolean bCleanup)
	{
		return CommonURLUtil.isValidShare(strShare, bCleanup);
	}
	
	//------------------------------------------------------------------------------------
	// isOnHomeWifiNetwork
	//------------------------------------------------------------------------------------
	public boolean isOnHomeWifiNetwork(Context cont)
	{
		// Without location access the current network is not checked at all, and the answer is
		// false.
		if (!PermissionsUtility.hasLocationAccess(cont))
		{
			return false;
		}
		
		String strSSID = WiFiUtilities.getCurrentWiFiNetwork(cont);
		
		// An empty current SSID or an empty home list always yields false.
		if (mstrHomeSSID != null && strSSID != null && strSSID.length() > 0 && mstrHomeSSID.length() > 0)
		{
			try
			{
				// The split keeps matching exact and case-sensitive, e.g. home list Home|Home5G
				// matches a current SSID of Home5G but not home5g.
				String[] vecSSIDs = this.mstrHomeSSID.split("\\|");
				
				if (vecSSIDs == null)
				{
					return false;
				}
				
				for (int i=0; i<vecSSIDs.length; i++)
				{
					if (strSSID.equals(vecSSIDs[i]))
					{
						return true;
					}
				}
			}
			catch (Exception ex) { }
		}
		
		return false;
	}

	//------------------------------------------------------------------------------------
	// cleanupShare
	//------------------------------------------------------------------------------------
	static public String cleanupShare(String strShare)
	{
		return CommonURLUtil.cleanupShare(strShare);
	}
}
