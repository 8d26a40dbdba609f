/*
 * Lets the user type a host to browse and returns it to the caller joined with the path that came
 * in. onCreate splits the incoming string at its first slash: the text before it fills the edit
 * box, and the rest is kept in mstrPath. If there is no host part, the box is filled with a
 * network prefix from the Wi-Fi DHCP data. Back and OK both return RESULT_OK with the joined text.
 */
package elvilin.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import elvilin.sweethome.R;

public class ShareBrowserManualIPActivity extends Activity {
    public static final String IP="ip";
    
    // Fields
    private EditText mEditText;

    private String mstrPath;

    /**
     * Handle Activity-Create event
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Base method
        super.onCreate(savedInstanceState);

        // Inflate the content
        setContentView(R.layout.browser_manual_activity);

        // Link UI
        mEditText = findViewById(R.id.browser_manual_ip);

        // Split the initial string into host and remaining path
        String strIP = getIntent().getStringExtra(IP);
        int i=strIP.indexOf("/");
        mstrPath=i>=0?strIP.substring(i):"";
        // For example, "srv/music/" puts "srv" in the box and keeps "/music/". A leading slash (i
        // == 0) keeps the path but uses the default prefix.
        mEditText.setText(i>0?strIP.substring(0, i):makeDefaultIP());

        if(mEditText.getText().toString().length()>0)
            mEditText.setSelection(mEditText.getText().toString().length());
    }

    private String makeDefaultIP() {
        Object oWM=getApplicationContext().getSystemService(WIFI_SERVICE);
        if (oWM == null) {
            return "";
        }
        WifiManager objWifMan = (WifiManager) oWM;

        int nFullIP = objWifMan.getDhcpInfo().ipAddress;

        int nIP = nFullIP & objWifMan.getDhcpInfo().netmask;

        // First three bytes of the network address
        String strGateway = "";
        strGateway += nIP >> 0 & 0xFF;
        strGateway += ".";
        strGateway += nIP >> 8 & 0xFF;
        strGateway += ".";
        strGateway += nIP >> 16 & 0xFF;
        strGateway += ".";

        return strGateway;
    }

    @Override
    public void onBackPressed() {
        // Fill Output
        Intent data = new Intent();
        String strIP=mEditText.getText().toString()+mstrPath;
        // A slash is added unless the text is empty or already ends with one, so "srv" plus an
        // empty path returns "srv/".
        data.putExtra(IP, strIP.length() > 0 && !strIP.endsWith("/") ? strIP+"/" : strIP);
        // Getting back
        setResult(RESULT_OK, data);
        finish();
    }

    public void onOk(View view) {
        onBackPressed();
    }
}
