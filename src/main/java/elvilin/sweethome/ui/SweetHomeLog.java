/*
 * Shows the log page in a WebView: logfile.htm from the private "log" directory when that file
 * exists, otherwise the bundled nolog.htm asset.
 */
package elvilin.sweethome.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;

import elvilin.sweethome.R;

public class SweetHomeLog extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log);

        WebView webView = (WebView)this.findViewById(R.id.logview);

        File dirData = getDir("log", Context.MODE_PRIVATE);
        File fLog = new File(dirData.getAbsolutePath()+"/logfile.htm");
        // Without a log written yet, the packaged placeholder is shown instead of a missing file.
        if (fLog.exists())
            webView.loadUrl("file://"+dirData.getAbsolutePath()+"/logfile.htm");
        else
            webView.loadUrl("file:///android_asset/nolog.htm");
    }
}
