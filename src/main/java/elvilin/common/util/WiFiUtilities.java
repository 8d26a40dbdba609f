/*
 * Looks up the SSID of the Wi-Fi network the device is connected to, returning an empty string
 * when Wi-Fi is off, not connected, or any lookup throws.
 */
package elvilin.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WiFiUtilities
{
	public static String getCurrentWiFiNetwork(Context cont)
	{
		String strCurrentSSID = "";
		
		try
		{
			WifiManager wifiMan = (WifiManager)cont.getSystemService(Context.WIFI_SERVICE);
			
			if (!wifiMan.isWifiEnabled())
			{
				return "";
			}
			
			ConnectivityManager connManager = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo net = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			if (net == null || !net.isConnected())
			{
				return "";
			}
			
			strCurrentSSID = wifiMan.getConnectionInfo().getSSID();
			
			// A quoted name such as "Home" becomes Home; at most one leading and one trailing
			// quote are removed, and an unquoted name passes unchanged.
			if (strCurrentSSID.startsWith("\""))
			{
				strCurrentSSID = strCurrentSSID.substring(1);
			}
			if (strCurrentSSID.endsWith("\""))
			{
				strCurrentSSID = strCurrentSSID.substring(0, strCurrentSSID.length() - 1);
			}
		}
		catch (Exception ex)
		{
			return "";
		}
		
		return strCurrentSSID;
	}		
}
