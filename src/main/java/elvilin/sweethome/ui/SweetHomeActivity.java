/*
 * Base activity for the app's screens that turns upload-service and connectivity broadcasts into
 * hooks subclasses can override. Each instance registers its receivers in onCreate and again in
 * onResume, where a flag makes the second call a no-op. It unregisters them all in onPause, so
 * events arrive from creation until the first pause and then from each resume. Service broadcasts
 * are handled only when their EXTRA_NAME matches this app's name, and are then dispatched to
 * onServiceStarted, onServiceProgress or onServiceFinished. A static counter shared by all
 * subclasses tracks resumed screens, and a Wi-Fi lock is held from onResume to onPause.
 */
package elvilin.sweethome.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import elvilin.sweethome.Util;
import elvilin.sweethome.logic.UploadService;
import elvilin.sweethome.logic.WifiBroadcastReceiver;

public abstract class SweetHomeActivity extends Activity
{
    /**
     * Shared by every subclass instance: onResume adds one and onPause subtracts one, so a value
     * above zero means at least one of these screens is resumed.
     */
    private static int nVisibleCount = 0;
    public static boolean isVisible() { return nVisibleCount > 0; }

    private class ServiceStartedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String strPackage = Util.getApplicationName(context);
            String strPackageEvent = intent.getStringExtra(UploadService.EXTRA_NAME);
            // The service puts the app name in EXTRA_NAME; a missing extra gives null, equals
            // returns false, and the event is ignored.
            if (strPackage.equals(strPackageEvent))
                onServiceStarted();
        }
    }

    private class ServiceFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String strPackage = Util.getApplicationName(context);
            String strPackageEvent = intent.getStringExtra(UploadService.EXTRA_NAME);
            if (strPackage.equals(strPackageEvent))
                onServiceFinished();
        }
    }

    private class ServiceProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String strPackage = Util.getApplicationName(context);
            String strPackageEvent = intent.getStringExtra(UploadService.EXTRA_NAME);
            if (!strPackage.equals(strPackageEvent))
                return;
            String strMessage = intent.getStringExtra(UploadService.EXTRA_PROGRESS_TEXT);
            // Counts and sizes default to 0 when the service leaves them out.
            int nCurrentFile = intent.getIntExtra(UploadService.EXTRA_PROGRESS_CURRENT_FILE, 0);
            int nTotalFiles = intent.getIntExtra(UploadService.EXTRA_PROGRESS_TOTAL_FILE, 0);
            long nCurrentSize = intent.getLongExtra(UploadService.EXTRA_PROGRESS_CURRENT_KB, 0);
            long nTotalSize = intent.getLongExtra(UploadService.EXTRA_PROGRESS_TOTAL_KB, 0);
            String strFilePath = null;
            long nFileSizeKb = 0;
            // Per-file fields are read only when a file path is attached. Otherwise the path stays
            // null, the done size 0 and the per-file total 1 rather than 0.
            long nTotalSizeKb = 1;
            if (intent.hasExtra(UploadService.EXTRA_PROGRESS_FILEPATH))
            {
                strFilePath = intent.getStringExtra(UploadService.EXTRA_PROGRESS_FILEPATH);
                nFileSizeKb = intent.getLongExtra(UploadService.EXTRA_PROGRESS_FILEBYTES, 0);
                nTotalSizeKb = intent.getLongExtra(UploadService.EXTRA_PROGRESS_FILESIZE, 1);
            }
            onServiceProgress(strMessage, nCurrentFile, nTotalFiles, nCurrentSize, nTotalSize, strFilePath, nFileSizeKb, nTotalSizeKb);
        }
    }

    private class WifiStateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing extra is read as connected, so only an explicit false takes the
            // disconnected path.
            boolean bConnected = intent.getBooleanExtra(WifiBroadcastReceiver.EXTRA_WIFI_STATE_CHANGE_CONNECTED, true);
            onWifiStateChanged(bConnected);
        }
    }

    private class MediaScannerCompletedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            onMediaScannerCompleted();
        }
    };

    /**
     * Held from onResume to onPause; null when no lock is held.
     */
    private WifiManager.WifiLock mWifiLock = null;
    /**
     * Receivers are created once per activity so the same instances can be unregistered in
     * onPause.
     */
    private ServiceStartedReceiver mServiceStartedReceiver = new ServiceStartedReceiver();
    private ServiceFinishedReceiver mServiceFinishedReceiver = new ServiceFinishedReceiver();
    private ServiceProgressReceiver mServiceProgressReceiver = new ServiceProgressReceiver();
    private WifiStateChangeReceiver mWifiStateChangeReceiver = new WifiStateChangeReceiver();
    private MediaScannerCompletedReceiver mMediaScannerCompletedReceiver = new MediaScannerCompletedReceiver();
    // Android delivers the connectivity broadcast only to receivers registered at run time.
    private WifiBroadcastReceiver mWifiBroadcastReceiver = new WifiBroadcastReceiver();
    private boolean mbReceiversRegistered = false; // onCreate and onResume both register, once in all

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here lets events arrive before the first onResume; the flag then makes the
        // onResume call skip a second registration.
        registerServiceEventReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counted before the progress view is restored, so subclass code run from showProgress
        // already sees this screen as visible.
        nVisibleCount++;
        lockWifi();
        registerServiceEventReceiver();
        // Broadcasts sent while paused were not received, so the progress view is shown here if
        // the service is already running.
        if (UploadService.isRunning())
            showProgress();
    }

    @Override
    public void onPause() {
        // Undoes each step of onResume in turn, with super.onPause called last.
        nVisibleCount--;
        unlockWifi();
        // Also clears the registration flag, so the next onResume registers again.
        unregisterServiceEventReceiver();
        hideProgress();
        super.onPause();
    }

    protected void showProgress() {}
    protected void hideProgress() {}

    protected void onMediaScannerCompleted() {}

    /**
     * Default reaction to an upload start is to open the upload screen; UploadActivity overrides
     * this to do nothing.
     */
    protected void onServiceStarted()
    {
        Intent activity = new Intent(this, UploadActivity.class);
        startActivity(activity);
    }

    protected void onServiceFinished() {}

    /**
     * Forwards to updateProgress, so subclasses can override either the hook or just the display.
     */
    protected void onServiceProgress(String strMessage, int nCurrentFile, int nTotalFiles, long nCurrentSize, long nTotalSize, String strLastFilePath, long nFileSizeKb, long nTotalSizeKb)
    {
        updateProgress(strMessage, nCurrentFile, nTotalFiles, nCurrentSize, nTotalSize, strLastFilePath, nFileSizeKb, nTotalSizeKb);
    }

    protected void updateProgress(String strMessage, int nCurrentFile, int nTotalFiles, long nCurrentSize, long nTotalSize, String strLastFilePath, long nFileSizeKb, long nTotalSizeKb) {}

    /**
     * Losing Wi-Fi hides any progress display; a reconnect does nothing here.
     */
    protected void onWifiStateChanged(boolean bConnected)
    {
        if (!bConnected) hideProgress();
    }

    private void registerServiceEventReceiver()
    {
        // Guard against registering the same receivers twice when onCreate is followed by
        // onResume.
        if (mbReceiversRegistered)
            return;
        mbReceiversRegistered = true;
        IntentFilter filterStarted = new IntentFilter(UploadService.INTENT_STARTED);
        registerReceiver(mServiceStartedReceiver, filterStarted);
        IntentFilter filterProgress = new IntentFilter(UploadService.INTENT_PROGRESS);
        registerReceiver(mServiceProgressReceiver, filterProgress);
        IntentFilter filterFinished = new IntentFilter(UploadService.INTENT_FINISHED);
        registerReceiver(mServiceFinishedReceiver, filterFinished);
        IntentFilter filterWifiState = new IntentFilter(WifiBroadcastReceiver.ACTION_WIFI_STATE_CHANGE);
        registerReceiver(mWifiStateChangeReceiver, filterWifiState);
        IntentFilter mediaStateFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        registerReceiver(mMediaScannerCompletedReceiver, mediaStateFilter);
        registerReceiver(mWifiBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * unregisterReceiver throws for a receiver that is not registered, so this relies on
     * registerServiceEventReceiver having run since the last call, which the onResume/onPause
     * pairing provides.
     */
    private void unregisterServiceEventReceiver()
    {
        mbReceiversRegistered = false;
        unregisterReceiver(mServiceStartedReceiver);
        unregisterReceiver(mServiceFinishedReceiver);
        unregisterReceiver(mServiceProgressReceiver);
        unregisterReceiver(mWifiStateChangeReceiver);
        unregisterReceiver(mMediaScannerCompletedReceiver);
        unregisterReceiver(mWifiBroadcastReceiver);
    }

    private void lockWifi()
    {
        // A null manager leaves mWifiLock unset, and unlockWifi then does nothing.
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null)
        {
            // A fresh lock is created on every resume and released and dropped on pause, keeping
            // acquires and releases paired.
            mWifiLock = wifiManager.createWifiLock("SweetHomeSettings");
           if (mWifiLock != null)
               mWifiLock.acquire();
        }
    }

    private void unlockWifi()
    {
        if (mWifiLock != null)
        {
            mWifiLock.release();
            mWifiLock = null;
        }
    }

}
