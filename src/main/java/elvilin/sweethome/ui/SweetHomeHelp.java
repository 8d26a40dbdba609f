/*
 * Shows the help page in a WebView. It opens index.htm from assets, or index-<language>.htm when
 * an asset exists for the device language. It copies that page, followed by versions.htm, into one
 * file in the private "help" directory, then loads the file with the caller's optional "section"
 * extra appended to the URL. If any copy step throws IOException, it loads the bundled index.htm
 * directly with the same suffix.
 */
package elvilin.sweethome.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import elvilin.sweethome.R;

public class SweetHomeHelp extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        WebView webView = (WebView)this.findViewById(R.id.helpview);

        String strSection = getIntent().getStringExtra("section");
        // A missing extra becomes empty, so no suffix is added to the URL.
        if (strSection == null) strSection = "";

        try
        {
            // Assume the default language is english
            InputStream itHelp = getAssets().open("index.htm");

            // Attemp to get the help in phone's default language
            try
            {
            String strLocale = Locale.getDefault().getLanguage();
            // If this asset is missing, the open throws, the catch swallows it, and the English
            // stream opened above stays in use.
            InputStream itLocal = getAssets().open("index-"+strLocale+".htm");
            itHelp.close();
            itHelp = itLocal;
            }
            catch (Exception e) {}

            // Copy index.htm and versions.htm files to an accessable location
            String strFileName = getDir("help", Context.MODE_PRIVATE).toString()+"help.htm";
            String strVersions = getDir("help", Context.MODE_PRIVATE).toString()+"versions.htm";
            FileOutputStream ofStream = new FileOutputStream(strFileName);
            byte[] strBuffer = new byte[1024];
            int nBytesRead = 0;
            while ((nBytesRead = itHelp.read(strBuffer)) > 0)
            {
                ofStream.write(strBuffer, 0, nBytesRead);
            }
            itHelp.close();
            // The versions page is written into the same output stream, so it ends up after the
            // help text in one file.
            itHelp = getAssets().open("versions.htm");
            while ((nBytesRead = itHelp.read(strBuffer)) > 0)
            {
                ofStream.write(strBuffer, 0, nBytesRead);
            }
            itHelp.close();
            ofStream.close();
            webView.loadUrl("file://"+strFileName+strSection);
        }
        catch (IOException e)
        {
            webView.loadUrl("file:///android_asset/index.htm"+strSection);
        }
    }
}
