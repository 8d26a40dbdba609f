/*
 * Tests an SMB share in the background through SmbUtility.checkShare. onPreExecute runs on the UI
 * thread and snapshots whether the device is on the home Wi-Fi, along with the DHCP address, DNS
 * servers and netmask. doInBackground retries the check and returns an error string, where empty
 * means success. onPostExecute reports to the Listener, and after a failed plain check it offers
 * the Wi-Fi settings when no DNS server sits in the device's subnet. The static mInstance lets
 * other code reach the running checker.
 */
package elvilin.sweethome.logic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import elvilin.sweethome.R;
import elvilin.sweethome.Settings;

/**
 * Only the most recently constructed checker is kept in mInstance; it is cleared when that one
 * finishes or is cancelled.
 */
public class ShareChecker extends AsyncTask<ShareChecker.Params, Integer, ShareChecker.Result> {
	private static ShareChecker mInstance;
	
	public static class Params {
		public String mstrShare;
		public SmbUtility.AuthInfo mAuth;
		public boolean mbTryCreate;
		
		public Params(String strShare, SmbUtility.AuthInfo auth, boolean bTryCreate) {
			mAuth = auth;
			mstrShare = strShare;
			mbTryCreate = bTryCreate;
		}
	}

	public class Result {
		/**
		 * An empty string means the check succeeded. Any other text is the error shown to the
		 * user.
		 */
		String mstrResult = "";

		Result() {
		}
	}
	
	public interface Listener {
		void onShareCheckerResult(boolean bSuccess, String strErr, String strMode);
		void onShareCheckerCancelled();
	}
	
	private Context mContext;
	private Settings mSettings;
	private Listener mListener;
	
	/**
	 * These are raw DhcpInfo integers whose lowest byte is the first octet, the layout getIPString
	 * decodes.
	 */
	private int mnAddress, mnDNS1, mnDNS2, mnSubnetMask;
	private boolean mbHome;
	
	private String mstrMode;
	
	public static ShareChecker getInstance() {
		return mInstance;
	}
	
	private static String getIPString(int nFromNetworkEndian) {
		return ((nFromNetworkEndian >> 0) & 0xff) + "." +
			((nFromNetworkEndian >> 8) & 0xff) + "." +
			((nFromNetworkEndian >> 16) & 0xff) + "." +
			((nFromNetworkEndian >> 24) & 0xff);
	}
	
	private void showDNSAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.dnsalert_text);
		builder.setPositiveButton(R.string.dnsalert_positive,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system Wi-Fi settings screen so the user can set a DNS server
						// or switch networks.
						Intent intent = new Intent("android.settings.WIFI_SETTINGS");
						mContext.startActivity(intent);
						dialog.cancel();
					}
		});
		builder.setNegativeButton(R.string.dnsalert_negative,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
				}
		});
		AlertDialog alert = builder.create();
		alert.setTitle(R.string.dnsalert_title);
		alert.setIcon(R.drawable.home);
		alert.show();
	}

	public ShareChecker(Context context, Settings settings, Listener listener) {
		mContext = context;
		mSettings = settings;
		mListener = listener;
		
		// Each new checker replaces the previous one as the static instance, whether or not the
		// previous one has finished.
		mInstance = this;
		mstrMode = "";
	}
	
	private boolean haveValidLocalDNS() {
		if (mSettings.mstrShare != null && mSettings.mstrShare.matches("^[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+.*"))
			return true; // IP was entered, no name lookup needed
		
		if (0 == mnAddress)
			return false; // no IP, no connection

		if (0 == mnDNS1 && 0 == mnDNS2)
			return false; // can't find local DNS, user must enter IP
		
		if ((mnDNS1 & mnSubnetMask) == (mnAddress & mnSubnetMask))
			return true; // DNS1 is in same subnet as self, we probably have a valid DNS
		
		if ((mnDNS2 & mnSubnetMask) == (mnAddress & mnSubnetMask))
			return true; // DNS2 is in same subnet as self, we probably have a valid DNS
		
		return false; // no DNS in subnet
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		Settings.SSIDInfo info = mSettings.new SSIDInfo();
		
		WifiManager wifiMgr = null;
		ConnectivityManager conMgr = null;

		wifiMgr = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		conMgr  = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// This is read on the UI thread before the background step, which only consults mbHome.
		mbHome = mSettings.isOnHomeWifiNetwork(mContext);

		mnAddress = wifiMgr.getDhcpInfo().ipAddress;
		mnDNS1 = wifiMgr.getDhcpInfo().dns1;
		mnDNS2 = wifiMgr.getDhcpInfo().dns2;
		mnSubnetMask = wifiMgr.getDhcpInfo().netmask;
	}

	@Override
	protected Result doInBackground(Params... params) {
		Result result = new Result();
				
		// Off the home network no SMB traffic is attempted, and the not-on-home-network text
		// becomes the error.
		if (!mbHome) {
			result.mstrResult = mContext.getString(R.string.not_on_home_network);
			return result;
		}
		
		String mstrShare = params[0].mstrShare;
		SmbUtility.AuthInfo auth = params[0].mAuth;
		boolean mbTryCreate = params[0].mbTryCreate;
		// When bTryCreate is set, mstrMode stays "", so the listener sees either "" or "check".
		if (!mbTryCreate)
			mstrMode = "check"; // a plain check of the share, not the write probe
		
		int cnAttempts = 3; // try that many times, with sleep(1000) in between
		String strErr = "";

		if ("".equals(mstrShare))
			mstrShare = "smb://";

		// There are at most 3 attempts. An UnknownHostException error sleeps 1 s before retrying.
		// An empty result stops the loop. Any other error is retried at once without sleeping, and
		// the last attempt's text is what gets returned.
		for (int ii = 0; ii < cnAttempts; ii++ ) {
			strErr = SmbUtility.checkShare(mstrShare, auth, mbTryCreate);
			if (strErr.contains("UnknownHostException")) { // host not resolvable yet, wait and retry
				try {
					Thread.sleep(1000);
				} catch (Exception e) {			
				}
				continue;
			}
			
			if (strErr.length() <= 0)
				break;
		}

		result.mstrResult = strErr;
		return result;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// The static field is cleared only if no newer checker has replaced this one.
		if (mInstance == this)
			mInstance = null;
	}

	@Override
	protected void onPostExecute(Result result) {
		if (mInstance == this)
			mInstance = null;
		if (isCancelled())
			return;

		String strErr = result.mstrResult;
		// Success needs both an empty error and mSettings.isValidShare(), so a reachable share can
		// still be reported as a failure.
		boolean bResult = ((0 == strErr.length()) && mSettings.isValidShare());
		
		mListener.onShareCheckerResult(bResult, strErr, mstrMode);
		
		if (!mbHome)
			return;
		
		// Only a failed plain check (mode "check") on the home network can raise the DNS dialog.
		// The write probe never does.
		if (!bResult && mstrMode.equals("check")) {
			if (!haveValidLocalDNS()) {
				showDNSAlert();
			}
		}
	}
}
