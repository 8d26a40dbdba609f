/*
 * Lets the user choose which Wi-Fi networks count as home, stored in mSettings.mstrHomeSSID as a
 * '|'-separated list of SSIDs. updateTabWidgets reads the current SSID (only when location access
 * is granted) and sets the labels, buttons and status from it. The button handlers change the list
 * directly in mSettings and then call updateWidgetsNewState; updateSettings only commits the
 * settings.
 */
package elvilin.sweethome.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import elvilin.common.util.WiFiUtilities;
import elvilin.sweethome.R;
import elvilin.sweethome.logic.PermissionsUtility;

public class WifiSettingsTabActivity extends SettingsTabActivity {

    private String getCurrentSSID() {
        return WiFiUtilities.getCurrentWiFiNetwork(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_wifi_settings);
    }

    protected void updateTabWidgets()  {
        String strCurrentSSID = "";
        // Without location access the current SSID stays empty, so it is neither shown nor added
        // to the list.
        if (PermissionsUtility.hasLocationAccess(this)) {
            strCurrentSSID = getCurrentSSID();
            // On first use an empty home list is filled with the network currently connected.
            if (mSettings.mstrHomeSSID.length() == 0 && strCurrentSSID.length() > 0) {
                mSettings.mstrHomeSSID = strCurrentSSID;
            }
        }

        TextView tvWiFiHome = (TextView) findViewById(R.id.t_wifi_home);
        tvWiFiHome.setText(mSettings.mstrHomeSSID);

        TextView tvWiFiCurrent = (TextView) findViewById(R.id.t_wifi_current);
        tvWiFiCurrent.setText(strCurrentSSID);

        Button btnSelectCurrentNetwork = (Button) findViewById(R.id.b_wifi_select_current);
        btnSelectCurrentNetwork.setText(mSettings.isOnHomeWifiNetwork(this) ? R.string.tab_wifi_settings_remove_current : R.string.tab_wifi_settings_select_current);
        // In remove mode the button is enabled only while the list is longer than the current
        // SSID. Example: list "a|b" and current "a" give 3 > 1, so it is enabled; list "a" and
        // current "a" are equal, so it is disabled.
        btnSelectCurrentNetwork.setEnabled(mSettings.isOnHomeWifiNetwork(this) ? mSettings.mstrHomeSSID.length() > strCurrentSSID.length() : strCurrentSSID.length() > 0);
        // Hidden when the list is exactly the current network, since there is then nothing to add
        // and nothing useful to remove.
        btnSelectCurrentNetwork.setVisibility(mSettings.mstrHomeSSID.equals(strCurrentSSID) ? View.INVISIBLE : View.VISIBLE);
        Button btnOnlyThisNetwork = (Button) findViewById(R.id.b_wifi_only_this);
        // Shown only when connected and the list holds more than one SSID, that is, it contains a
        // '|'.
        btnOnlyThisNetwork.setVisibility(strCurrentSSID.length() == 0 || mSettings.mstrHomeSSID.indexOf('|') < 0 ? View.GONE : View.VISIBLE);
        // With no current SSID, the status tells a missing Wi-Fi connection apart from missing
        // location permission.
        String strStatus = strCurrentSSID.length() > 0 ? (mSettings.isOnHomeWifiNetwork(this) ? getString(R.string.wifisettingstabactivity_1) : getString(R.string.wifisettingstabactivity_2)) :
                (PermissionsUtility.hasLocationAccess(this) ? getString(R.string.wifisettingstabactivity_wifi_not_connected) : getString(R.string.wifisettingstabactivity_wifi_not_permitted));
        TextView tvStatus = (TextView) findViewById(R.id.t_wifi_status);
        tvStatus.setText(strStatus);
    }

    public void onOnlyThisNetwork(View view) {
        // Replaces the whole list with the current SSID, dropping every other entry.
        mSettings.mstrHomeSSID = getCurrentSSID();
        updateWidgetsNewState(false);
    }

    public void onSelectCurrentWifiNetwork(View view) {
        if (isOnHomeNetwork()) {
            // mstrHomeSSID holds '|'-separated SSIDs. A '|' is added at both ends so every entry
            // matches "|ssid|" whole. Example: removing "home" from "myhome|home" turns
            // "|myhome|home|" into "|myhome|", and trimming gives "myhome".
            String strWifiHome = ("|" + mSettings.mstrHomeSSID + "|").replace("|" + getCurrentSSID() + "|", "|");
            if (strWifiHome.endsWith("|")) {
                strWifiHome = strWifiHome.substring(0, strWifiHome.length() - 1);
            }
            if (strWifiHome.startsWith("|")) {
                strWifiHome = strWifiHome.substring(1);
            }
            mSettings.mstrHomeSSID = strWifiHome;
            updateWidgetsNewState(false);
        } else {
            //add current SSID, when non-home network is active
            String strCurrentSSID = getCurrentSSID();
            if (strCurrentSSID.length() > 0) {
                mSettings.mstrHomeSSID += "|" + strCurrentSSID;
                // Drops the leading '|' left when the list was empty. Example: "" becomes
                // "|office" and then "office".
                if (mSettings.mstrHomeSSID.startsWith("|")) {
                    mSettings.mstrHomeSSID = mSettings.mstrHomeSSID.substring(1, mSettings.mstrHomeSSID.length());
                }
                updateWidgetsNewState(false);
            }
        }
    }

    protected void updateSettings() {
        // The SSID handlers have already written mstrHomeSSID, so saving only needs a commit.
        mSettings.commitPreferences(this);
    }

    public void onWifiSettings(View view) {
        startActivity(new Intent("android.settings.WIFI_SETTINGS"));
    }
}
