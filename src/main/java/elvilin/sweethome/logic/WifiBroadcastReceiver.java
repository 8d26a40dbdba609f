/*
 * Turns system connectivity broadcasts into an app-specific broadcast for Wi-Fi only. For each
 * CONNECTIVITY_ACTION whose network info is of type Wi-Fi, it sends ACTION_WIFI_STATE_CHANGE
 * carrying a boolean connected extra. Other network types and other actions produce nothing.
 */
package elvilin.sweethome.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WifiBroadcastReceiver extends BroadcastReceiver {
	public WifiBroadcastReceiver() {
	}
	
	public static final String ACTION_WIFI_STATE_CHANGE = "elvilin.sweethome.wifi.statechange";
	public static final String EXTRA_WIFI_STATE_CHANGE_CONNECTED = "connected";
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (ctx != null && intent != null &&
			intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			try {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					boolean bConnected = networkInfo.isConnected();
					// Listeners read the state with getBooleanExtra under
					// EXTRA_WIFI_STATE_CHANGE_CONNECTED.
					Intent wifi = new Intent(ACTION_WIFI_STATE_CHANGE);
					wifi.putExtra(EXTRA_WIFI_STATE_CHANGE_CONNECTED, bConnected);
					ctx.sendBroadcast(wifi);
				}
			} catch (NullPointerException e) {
				// no network info in the intent
			}
		}
	}
}
