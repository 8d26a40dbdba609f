/*
 * Runs background uploads of phone photos and videos to a remote SMB share and broadcasts STARTED,
 * PROGRESS and FINISHED intents so the UI can follow a run. beginSync, reached from onStartCommand
 * or called directly, checks settings, permissions, home Wi-Fi and expiry, then
 * beginBackgroundUpload builds an UploadServiceParams and executes a SyncRunner. The SyncRunner
 * scans local media into a batch, checks the share, and uploads each file through
 * RenamingReportingDeletingUploadFileCmd. On the UI thread it turns progress and the final
 * UploadResult into notifications, Settings updates and broadcasts. The static mSyncRunner marks a
 * run in progress: the SyncRunner constructor sets it, onCancelled or onPostExecute clears it, and
 * beginBackgroundUpload refuses to start another run while it is set.
 */
package elvilin.sweethome.logic;

import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import elvilin.common.CommonErrUtil;
import elvilin.common.cmd.FileUtilities;
import elvilin.common.cmd.SmbUploadFileCmd;
import elvilin.common.cmd.TransferTemplateFileCmd.Paths;
import elvilin.common.data.FileCmdBatchCmd;
import elvilin.common.data.FilteredFileCmd;
import elvilin.common.data.IFileIterator;
import elvilin.common.data.LocalIterator;
import elvilin.common.ui.Notifications;
import elvilin.common.util.LanUtilities;
import elvilin.common.util.LocalStorageUtil;
import elvilin.common.util.VersionChecker;
import elvilin.sweethome.R;
import elvilin.sweethome.Settings;
import elvilin.sweethome.Util;
import elvilin.sweethome.ui.SweetHome;
import elvilin.sweethome.ui.settings.SettingsActivity;
import elvilin.sweethome.ui.wizard.WizardActivity;

/**
 * Implements the background upload, including sending of intents to track the process
 */
public class UploadService extends Service  
{	
	/**
	 * Shared by every static entry point and by SyncRunner; it is created once in initStatics, so
	 * any path that posts a notification must run initStatics first.
	 */
	static Notifications mNotifications;
    
    /**
     * Broadcast actions for the run's life cycle; each intent carries the application name under
     * EXTRA_NAME so receivers can tell which app sent it.
     */
    static final public String INTENT_STARTED = "elvilin.sweethome.logic.uploadservice.STARTED";
    static final public String INTENT_PROGRESS = "elvilin.sweethome.logic.uploadservice.PROGRESS";
    static final public String INTENT_FINISHED = "elvilin.sweethome.logic.uploadservice.FINISHED";

    /**
     * Extra keys for INTENT_PROGRESS: the file counts are zero-based ints, the KB values are longs
     * already divided by 1024, and the three file extras are present only when a file name is
     * known.
     */
    static final public String EXTRA_NAME = "name";
	static final public String EXTRA_PROGRESS_CURRENT_FILE = "file_current";
	static final public String EXTRA_PROGRESS_TOTAL_FILE = "file_total";
	static final public String EXTRA_PROGRESS_TEXT = "text";
	static final public String EXTRA_PROGRESS_CURRENT_KB = "kb_current";
	static final public String EXTRA_PROGRESS_TOTAL_KB = "kb_total";
	static final public String EXTRA_PROGRESS_FILEPATH = "file_path";
	static final public String EXTRA_PROGRESS_FILEBYTES = "file_bytes";
	static final public String EXTRA_PROGRESS_FILESIZE = "file_size";
	
	/**
	 * Time of the last throttled progress broadcast; being static, the 500 ms throttle in
	 * onProgressUpdate carries over from one SyncRunner to the next.
	 */
	static long mlLastProgressIntentSentTimeMS;
    
    /**
     * Returned from onBind so a client bound in the same process can reach this instance through
     * LocalBinder.
     */
    private final IBinder mBinder = new LocalBinder();

    Settings mSettings;
    
    /**
     * Set from the moment a runner is constructed until onCancelled or onPostExecute clears it;
     * isRunning and stopUpload read it.
     */
    static protected SyncRunner mSyncRunner;

    /* *************************************************
    * Control methods
    *****************************************************/
    
    static public void stopUpload()
    {    	
    	// stop upload
    	if(null != mSyncRunner)
    	{
    		// Passing true lets AsyncTask interrupt the worker thread; after a cancel AsyncTask
    		// calls onCancelled instead of onPostExecute, which releases the Wi-Fi lock, clears
    		// mSyncRunner and broadcasts INTENT_FINISHED.
    		mSyncRunner.cancel(true);
    	}
    	
    	// hide status if there is something
		if (null != mNotifications) mNotifications.hideNotification();    	
    }
        
    /**
     * Sent from onPreExecute on the UI thread, after the Wi-Fi lock has been requested.
     */
    private static void notifyStarted(Context context) 
    {
    	Intent intent = new Intent(INTENT_STARTED);
    	intent.putExtra(EXTRA_NAME, Util.getApplicationName(context));
    	context.sendBroadcast(intent);
	}
    
	/**
	 * The intent carries only the action and the application name; after onPostExecute the outcome
	 * itself is found in Settings.mnLatestResultCode.
	 */
	private static void notifyFinished(Context context, boolean bDeletedFiles)
	{    	    	
    	Intent intent = new Intent(INTENT_FINISHED);
    	intent.putExtra(EXTRA_NAME, Util.getApplicationName(context));
    	context.sendBroadcast(intent);
	}
    
	
    /**
     * Reads the static runner reference, so it reports a run started from any context, and turns
     * false as soon as onPostExecute or onCancelled clears it.
     */
    static public boolean isRunning()
	{
		return null != mSyncRunner;
	}
    
    /*
     * Setup and launch (i.e. start the upload)
     */
	static private boolean beginBackgroundUpload(
			Context context, 
			Settings settings,
			boolean bAutomatic,
			long lMinTime )
	{	
    	// Checked first so a second call cannot start a parallel runner that would take its own
    	// Wi-Fi lock.
    	if( isRunning() ) return false; // wait until it is finished or stopped (holding onto wifi lock)
    	
    	if( !PermissionsUtility.hasAllRequiredPermissions(context)) return false; // never upload without the get permissions
		
		boolean bMediaMounted = LocalStorageUtil.isStorageMounted();
			
		if( !bMediaMounted)
		{
			String strMsg = context.getString(R.string.can_not_read_local_folder);
	    	// The toast appears only for manual runs with silent mode off; the warning
	    	// notification on the next line is posted in every case.
	    	if(!settings.mbSilent && !bAutomatic) Toast.makeText(context, strMsg, Toast.LENGTH_SHORT).show();	    	
	    	mNotifications.showNotificationIcon(context.getString(R.string.service_failed), strMsg, R.drawable.miniwarn);
	    	return false;
		  }
		
		// The share URL becomes params.mstrRemotePath, used both by checkShare and by the upload
		// command.
		String strShare = settings.getRemoteURL();
		
        // setup parameters for the upload process
        final UploadServiceParams params = new UploadServiceParams();
        params.mbAutomatic = bAutomatic;
        params.mlMinTime = lMinTime;
        
        params.mlDeleteBeforeMS = 0L; // 0 = no deleting
		// Example: with mlDeleteAfterMS at 30 days (2,592,000,000 ms), local files created more
		// than 30 days before now become deletion candidates, though only once they are found on
		// the target; 0 keeps deletion off.
		if ( 0L != settings.mlDeleteAfterMS ) params.mlDeleteBeforeMS = System.currentTimeMillis() - settings.mlDeleteAfterMS;
		
        params.mstrRemotePath = strShare;
        
        params.mvecBuckets = settings.getBuckets(); // only buckets on this list will be uploaded
        params.mnInstallId = settings.mnInstallId;
        params.mstrApplicationPackage = Util.getApplicationName(context);
        params.mnVersionCode = Util.getVersionCode(context);
        params.mbRename = settings.mbRenameFiles;

        params.mstrOrganize = settings.mstrOrganizeFormat;
        params.mbKeepBuckets = settings.mbKeepBuckets;
        
        // Credentials travel in params and are handed both to checkShare and to the upload
        // command.
        params.mAuthInfo = settings.getAuthInfo();        
        
    	// A second guard after params are built; the run is launched only if no runner has
    	// registered itself in mSyncRunner meanwhile.
    	if(isRunning()) return false; // already running - wait until it is finished or stopped (holding onto wifi lock)
    		
		(new SyncRunner(
 				context, 
 				settings, 
 				params)).execute(params);
		
		// True means a SyncRunner was constructed and executed; its constructor has already stored
		// it in mSyncRunner.
		return true;
	}
	
	/**
	 * Loads the shared Settings and prepares notifications and the SMB library before any
	 * onStartCommand is handled.
	 */
	@Override public void onCreate() 
	{		
		mSettings = Settings.instance(this);
		initStatics( this, mSettings );		
	}
	
	/**
	 * The Notifications object is made only once, but initJCifs is called on every call with the
	 * current extended-security setting.
	 */
	public static void initStatics(Context context, Settings settings)
	{
		if(null == mNotifications) mNotifications = new Notifications(
        		context, 
        		SweetHome.class, 
        		"elvilin.sweethome.ui", 
        		R.string.service_name, 
        		R.drawable.mini);	
		
		SmbUtility.initJCifs( settings.mbUseExtendedSecurity );
	}		
	
	/**
	 * Every return is false, including after a launch; callers learn whether a run began from
	 * isRunning or the broadcasts. Checks run in order: automatic runs yield to a running app, the
	 * settings and wizard screens block any run, then share validity, permissions, home Wi-Fi and
	 * expiry; the first two checks and the Wi-Fi check return without a notification.
	 */
	static public boolean beginSync(Context context, boolean bAutomatic)
    {
		System.out.println("beginSync");
 
    	// init if needed
    	final Settings settings = Settings.instance(context);
    	initStatics( context, settings );
    	
    	// An automatic trigger is dropped while SweetHome reports itself running; manual calls go
    	// on.
    	if( bAutomatic && SweetHome.isRunning() ) return false;
    	
    	if( SettingsActivity.isShowing() || WizardActivity.isRunning() ) return false; // user is supplying info
    	
    	// check we have a valid remote folder set up
    	if(!Settings.isValidShare(settings.mstrShare, true) ) 
    	{
    		mNotifications.showNotificationIcon("Your Sweet Home needs some attention", "Let Sweet Home have some settings to save your pictures...", R.drawable.mininote);
    		return false;
    	}
		
		if(!PermissionsUtility.hasAllRequiredPermissions(context))
    	{
			mNotifications.showNotificationIcon("Your Sweet Home needs some attention", "Let Sweet Home have some permissions to save your pictures...", R.drawable.mininote);
    		return false;
    	}
    		
    	// No notification here, so a device away from the home network stays quiet.
    	if( !settings.isOnHomeWifiNetwork(context) ) return false;

    	if( Util.isExpired(context, settings) )
    	{		
        	mNotifications.showNotificationIcon(
        			context.getString(R.string.service_failed), 
        			context.getString(R.string.alfa_version_expired), 
        			R.drawable.miniwarn );    				
    		
			return false;
  		}
		
		// Starts from settings.mlLatestDate, the newest date recorded by earlier successful runs,
		// so the first scan skips older media unless deletion is on.
		beginBackgroundUpload(context, settings, bAutomatic, settings.mlLatestDate );
		return false;
    }
    
    /**
     * @param intent null when the system restarted the service
     */
	@Override public int onStartCommand(Intent intent, int flags, int startId) 
    {   	
    	// A system restart delivers a null intent, which is treated as a manual start.
    	final boolean bAutomatic = null != intent ? intent.getBooleanExtra("automatic", false) : false;
		
    	beginSync(this, bAutomatic);
    	
        // The system does not recreate the service after killing it; a new start command is needed
        // for another run.
        return Service.START_NOT_STICKY;
    }
    
    @Override public void onDestroy() 
    {     
    	// Releases notification resources; a SyncRunner still in progress is not touched here.
    	mNotifications.onDestroy();    	
    }
    
    /**
     * Handles communicating with UploadService.
     * 
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override public IBinder onBind(Intent intent) 
    {
        // Every binding receives the same LocalBinder instance.
        return mBinder;
    }
    
    /**
     * Binder class to allow activities to access the methods.
     */
    public class LocalBinder extends Binder 
    {
        /**
         * Package-private accessor; callers in the same package get the service instance itself.
         */
        UploadService getService() 
        {
            return UploadService.this;
        }
    }
	
    /**
     * Snapshot of the settings one run needs, built in beginBackgroundUpload before the runner
     * starts; doUploadInBackground may overwrite mnInstallId with the server's value.
     */
    static final public class UploadServiceParams
    {
        protected String mstrRemotePath;
        protected String[] mvecBuckets;
        protected boolean mbAutomatic; // true if the upload was started automatically
        /**
         * Cutoff in milliseconds copied from Settings.mlLatestDate; it is divided by 1000 before
         * reaching the local scanner.
         */
        private long mlMinTime;
        private long mlDeleteBeforeMS; // will delete if timestamp is < this
        protected int mnInstallId;
        protected int mnVersionCode;
        protected String mstrApplicationPackage;
        protected boolean mbRename; // true if we should rename the files
        protected String mstrOrganize; // formatting for folder organization - null or empty if no organization should take place
        protected boolean mbKeepBuckets = true; // when organizing, keep the original bucket structure
        
        protected SmbUtility.AuthInfo mAuthInfo; // login/pass
    }
    
    /**
     * Value passed from the worker thread to onProgressUpdate; a negative mnFileCount (SCANNING or
     * CONNECTING) marks a phase message instead of file progress.
     */
    public static class UploadProgress
    {
    	private UploadProgress()
    	{
    		
    	}
    	
    	/**
    	 * Byte counts are raw bytes here; onProgressUpdate converts them to KB.
    	 */
    	static public UploadProgress mkFileProgress(
    			int nCount1, 
    			int nTotal1, 
    			long nCount2, 
    			long nTotal2,
    			String strFileName,
    			long lFileBytes,
    			long lFileSize
    			)
    	{
    		UploadProgress up = new UploadProgress();
    		up.mnFileCount = nCount1;
    		up.mnFileTotal = nTotal1;
    		up.mlByteCount = nCount2;
    		up.mlByteTotal = nTotal2;
    		up.mstrFileName = strFileName;
    		up.mlFileBytes = lFileBytes;
    		up.mlFileSize = lFileSize;
    		
    		return up;
    	}
    	
    	/**
    	 * Used for phase messages; callers pass a sentinel as n1 and -1 as n2, leaving every byte
    	 * field at 0.
    	 */
    	static public UploadProgress mkOtherProgress( int n1, int n2 )
    	{
    		UploadProgress up = new UploadProgress();
    		up.mnFileCount = n1;
    		up.mnFileTotal = n2;
    		
    		return up;
    	}
    	
    	/**
    	 * Sentinels stored in mnFileCount; real file indexes start at 0, so they cannot collide.
    	 */
    	static public final int SCANNING = -1;
    	static public final int CONNECTING = -2;
    	
    	public int mnFileCount = 0;
    	public int mnFileTotal = 0;
    	
    	public long mlByteCount = 0L;
    	public long mlByteTotal = 0L;
    	
    	public long mlFileBytes = 0L;
    	public long mlFileSize = 0L;
    	public String mstrFileName = null;
    	
    }
    
 
    /**
     * Runs one upload: doInBackground runs on a worker thread, while onPreExecute,
     * onProgressUpdate, onPostExecute and onCancelled run on the UI thread; mlT0 is written in
     * onPreExecute and read by the rate calculations and the log in onPostExecute.
     */
    static class SyncRunner extends AsyncTask<UploadServiceParams, UploadProgress, UploadResult>
    {    		
		private UploadServiceParams mParams;
		private Settings mSettings;
		private Context mContext;

		private long mlMinTime;
		private long mlT0;
		private WifiManager.WifiLock mWifiLock;
		/**
		 * Server values from VersionChecker.checkIn, read on the worker thread and applied to
		 * Settings only in onPostExecute.
		 */
		private int mnVersionCodeOnServerPiggyback;
		private int mnInstallIdOnServerPiggyback;
		
		private SmbUtility mSyncEngine;
		
		public SyncRunner( 
				Context context, 
				Settings settings,
				UploadServiceParams params )
		{
    		mParams = params;
    		mSettings = settings;
    		mContext = context;
    		
    		// Registering in the constructor, rather than in onPreExecute, makes isRunning true as
    		// soon as the runner exists, before execute is called.
    		mSyncRunner = this;
    		mWifiLock = null;
		}
		
    	@Override protected UploadResult doInBackground(UploadServiceParams... loafs)
        {			
    		// Only the first element is used; beginBackgroundUpload passes the same params object
    		// it gave the constructor.
    		final UploadServiceParams params = loafs[0];
    		
	    	try
	    	{
	    		return doUploadInBackground(params);
	    	}
	    	catch(InterruptedException e)
	    	{
	    		UploadResult result = new UploadResult();
	    		// An interrupted automatic run is marked for retry and a manual one as failed;
	    		// after a cancel AsyncTask discards this result and calls onCancelled.
	    		result.addMsg("Upload stopped", params.mbAutomatic ? UploadResult.RESULT_RETRY : UploadResult.RESULT_FAIL );
	    		return result;
	    	} 
        } 
    	
        /*************************************
         * Do the actual background upload - return final result object
         * @param params
         * @return result
         * @throws InterruptedException 
         */
        protected UploadResult doUploadInBackground( final UploadServiceParams params ) throws InterruptedException
        {
        	mSyncEngine = new SmbUtility();
        	
    		UploadResult result = new UploadResult();
    		final String strRemoteFolder = params.mstrRemotePath;
    		mlMinTime = params.mlMinTime;
            long lCutoffDate = mlMinTime; // don't process files older than this
            
    		// Phase notices are published only for manual runs; automatic runs show progress only
    		// once files are being copied.
    		if( !params.mbAutomatic ) publishProgress(UploadProgress.mkOtherProgress(UploadProgress.SCANNING, -1));
    		
    		// checkin
    		VersionChecker.Info info = VersionChecker.checkIn(
   				params.mnInstallId,
   				params.mstrApplicationPackage, 
   				params.mnVersionCode 
   				);
    		
    		// always honor server id
    		if(params.mnInstallId < 1) params.mnInstallId = info.mnInstallID; 
    		// Settings takes the server id in memory only when it has none; commitPreferences in
    		// onPostExecute persists it.
    		if(mSettings.mnInstallId == 0) mSettings.mnInstallId = info.mnInstallID; 

    		mnInstallIdOnServerPiggyback = info.mnInstallID;
    		mnVersionCodeOnServerPiggyback = info.mnVersionCode;
    			            
            // prepare iterator chain
            final FileCmdBatchCmd batchCmd = new FileCmdBatchCmd();
        	// Scan results pass through the bucket filter before reaching batchCmd, so only files
        	// in params.mvecBuckets are queued.
        	final FilteredFileCmd filteredCmd = new FilteredFileCmd(params.mvecBuckets, batchCmd);
			
		    LocalIterator lfi = new LocalIterator(mSettings.mstrFolders);

			long lFirstPassMinTime = lCutoffDate; // earlier files will be ignored by scanner
			// With deletion on, the scan starts from time 0 so old files are queued too;
			// targetFileExist can then delete them once they are found on the share.
			if(0 != params.mlDeleteBeforeMS) lFirstPassMinTime = 0; // but still have to check them to find if they have been uploaded in a previous session
			
			// The scanner takes seconds, so a cutoff of 5,000,000 ms becomes 5,000; images and
			// videos are both included.
			boolean bSuccess = lfi.applyCommand( mContext, IFileIterator.IMAGE | IFileIterator.VIDEO, filteredCmd, lFirstPassMinTime/1000L );	
			
			if( !bSuccess )
			{
				result.addMsg("Failed to browse local files. Out of memory? Media not mounted?\n", UploadResult.RESULT_FAIL);
			}
			else
			{		
				if(batchCmd.length() > 0) // anything to upload?
				{
					if( !params.mbAutomatic ) publishProgress(UploadProgress.mkOtherProgress(UploadProgress.CONNECTING, -1));
					
				    result.addMsg("Connecting...\n", UploadResult.RESULT_OK);
				      
				    // An empty string means the share was reached; any text is the error, recorded
				    // as retry for automatic runs and as failure for manual ones.
				    String strMsg = SmbUtility.checkShare(strRemoteFolder, params.mAuthInfo, true);
					
					if(strMsg.length() > 0)
					{
						result.addMsg(strMsg, params.mbAutomatic ? UploadResult.RESULT_RETRY : UploadResult.RESULT_FAIL);
                      
					  }
				  }
				else
				{
				  result.addMsg("No new files found.\n", UploadResult.RESULT_IN_SYNC);
				  }
			  }
	
    		SyncResult syncResult = new SyncResult();    		
    		RenamingReportingDeletingUploadFileCmd ufc = new RenamingReportingDeletingUploadFileCmd(
    				syncResult, 
    				strRemoteFolder, 
    				params.mAuthInfo,
    				result,
    				params.mbRename,
    				params.mstrOrganize,
    				params.mlDeleteBeforeMS);    		
    		ufc.mbAddBucketFolder = params.mbKeepBuckets;
    		InFileProgress ifp = new InFileProgress();
    		ufc.mFileProgress = ifp;
    		// The file total is fixed before the loop; only the index changes per file.
    		ifp.mnCount = batchCmd.length();
    		
    		// subtract what is already transfered
    		long lTotalBytes = batchCmd.getTotalSize();
    		
    		if(batchCmd.length() == 0) result.addMsg("No new images\n", UploadResult.RESULT_IN_SYNC );
    		
    		for(int nFile = 0; nFile < batchCmd.length(); ++nFile )
    		{
    			// Bytes processed but not transferred are files already on the share and skipped.
    			// Example: 10,000,000 queued bytes with one 2,000,000-byte file skipped leaves a
    			// shown total of 8,000,000.
    			long lElapsed = ufc.mlSizeProcessed - ufc.mlSizeTransfered;
    			// Published before the counters below are updated, so this report carries the
    			// previous file's index and byte count; onCopyProgress then reports the current
    			// file.
    			publishProgress(UploadProgress.mkFileProgress(
    					ifp.mnFile, 
    					ifp.mnCount, 
    					ufc.mlSizeTransfered, 
    					lTotalBytes - lElapsed,
    					null, 0, 0));
    			
    			ifp.mnFile = nFile;
    			ifp.mlSizeTransfered = ufc.mlSizeTransfered;
    			ifp.mlTotalBytes = lTotalBytes - lElapsed;
    			
    			// A false return stops the remaining files; messages already added to result stay.
    			boolean bOK = batchCmd.execute(ufc, nFile); 
    			if(!bOK) break;
    		  }
    		
    		// This message appears only when the bytes skipped as already at the target equal the
    		// whole queued total.
    		long lAlreadyTransfered = ufc.mlSizeProcessed - ufc.mlSizeTransfered;
    		if(lTotalBytes > 0L && lTotalBytes == lAlreadyTransfered) 
    			result.addMsg("All files already at target\n", UploadResult.RESULT_IN_SYNC);
    		
    		// mlMostRecentMS from the upload command is multiplied by 1000 before being recorded
    		// as the newest processed date, which onPostExecute copies into Settings.mlLatestDate.
    		long lUpdate = 1000L * ufc.mlMostRecentMS;
    		result.updateMaxDateProcessed(lUpdate);
    		
    		// results
    		if( result.getDeleteCount() > 0 )
			{
    			result.addMsg("Deleted " + result.getDeleteCount() + " old files", UploadResult.RESULT_OK );
    			String strMsg = "Deleted " + result.getDeleteCount() + " old files from phone.";
    			
				// Called on the worker thread, unlike the other ShowProgress calls; it posts the
				// notification and the progress broadcast directly from there.
				ShowProgress(R.drawable.miniwork, "Deleted old files", strMsg );
			}
    		
    		final int nMaxLen = 480; // posting is limited
    		String strUploadMsg = result.getMsg();
    		// Keeps the tail: a 1,000-character log is cut to its last 480 characters, starting at
    		// index 520.
    		if(strUploadMsg.length() > nMaxLen) strUploadMsg = strUploadMsg.substring(strUploadMsg.length() - nMaxLen); 
    		
    		VersionChecker.checkOut(params.mnInstallId, strUploadMsg); // do not check result
    		
    		// done
            return result;
        }

	    // called on UI thread
		protected int getRateKBPerSecond(long lTotalTimeMS, long lReadKB)
		{
			// The first argument is not read; the rate counts from mlT0. Example: 2,048 KB after
			// 4,000 ms gives 2,048 * 1000 / 4000 = 512 KB/s, and the 1 ms floor avoids division by
			// zero.
			long lMillies = System.currentTimeMillis() - mlT0;
	    	if( 0L == lMillies ) lMillies = 1L;
	    	return (int) ( lReadKB * 1000L / lMillies );
		}
		
        @Override protected void onProgressUpdate(UploadProgress... progress)
        {
            super.onProgressUpdate(progress);
            
            UploadProgress p = progress[0];

            int nCount1 = p.mnFileCount;
            int nTotal1 = p.mnFileTotal;

            // Phase sentinels bypass the throttle below, so scanning and connecting notices are
            // never dropped.
            if(nCount1 == UploadProgress.SCANNING)
            {
            	ShowProgress(R.drawable.miniwork, mContext.getString(R.string.upload_scanning), mContext.getString(R.string.upload_scanning_info1));    
            }
            else if(nCount1 == UploadProgress.CONNECTING)
            {
            	ShowProgress(R.drawable.miniwork, mContext.getString(R.string.upload_connecting), mContext.getString(R.string.upload_connecting));
            }
            else
            {
            	long lNow = System.currentTimeMillis();
            	// At most one file progress update per 500 ms; reports arriving sooner are
            	// dropped, not queued, so the last bytes of a file may never be shown.
            	if( lNow > mlLastProgressIntentSentTimeMS + 500L ) // prevent flooding
            	{            	
            		long nCount2 = p.mlByteCount / 1024L;
            		long nTotal2 = p.mlByteTotal / 1024L;
            		int nRateKBPerSecond = getRateKBPerSecond(mlT0, nCount2);
            		
            		String strFileName = p.mstrFileName;
            		long lFileBytes = p.mlFileBytes;
            		long lFileSize = p.mlFileSize;

            		// The index is zero-based, so the third of 10 files shows as "3/10".
            		String strText = mContext.getString(R.string.upload_batch) + " - " + (nCount1 + 1) + "/" + nTotal1 + " (" + nRateKBPerSecond + " KB/s)";
            		
            		ShowProgress(R.drawable.miniwork, mContext.getString(R.string.upload_batch), strText, nCount1, nTotal1, nCount2, nTotal2, strFileName, lFileBytes, lFileSize);
            		
            		mlLastProgressIntentSentTimeMS = lNow;
            		}
            	}
        }
        
        private void ShowProgress(int nIcon, String strTitle, String strText)
        {
        	// The -1 file count tells broadcast receivers this update has no file progress.
        	ShowProgress(nIcon, strTitle, strText, -1, 0, 0, 0, null, 0L, 0L);
        }
        
        private void ShowProgress(
        		int nIcon, 
        		String strTitle,
        		String strText,
        		int nCount1,
        		int nTotal1,
        		long nCount2,
        		long nTotal2,
        		String strFileName,
        		long lFileBytes,
        		long lFileSize )
        {
        	// With the app in the background progress goes to the notification bar; silent mode
        	// suppresses it except for warning and note icons. The long KB counts are cast to int
        	// for the progress bar.
        	if( !SweetHome.isVisible() )
        	{
        		if( !mSettings.mbSilent || 
        			R.drawable.miniwarn == nIcon || 
        			R.drawable.mininote == nIcon ) // warnings and notes show even in silent mode
        			mNotifications.showNotificationIconProgress( strTitle, strText, nIcon, (int)nCount2, (int)nTotal2 );
        		}
        	else
        	{
        		if( R.drawable.miniwarn == nIcon || 
            			R.drawable.mininote == nIcon )
        			mNotifications.showNotificationIcon( strTitle, strText, nIcon );
        		
        		mNotifications.hideNotification();
        		}
        	
        	// The broadcast is sent whatever the visibility or silent setting, so a visible app
        	// can still display progress.
        	PostProgress(
        			nIcon, strTitle, strText, 
        			nCount1, nTotal1, 
        			nCount2, nTotal2,
        			strFileName, 
        			lFileBytes, 
        			lFileSize);
        }
        
        private void PostProgress(
        		int nIcon, 
        		String strTitle,
        		String strText,
        		int nCount1,
        		int nTotal1,
        		long nCount2,
        		long nTotal2,
        		String strFileName,
        		long lFileBytes,
        		long lFileSize )
        {
	    	Intent intent = new Intent(INTENT_PROGRESS);
	    	intent.putExtra(EXTRA_NAME, Util.getApplicationName(mContext));
	    	intent.putExtra(EXTRA_PROGRESS_CURRENT_FILE, nCount1);
	    	intent.putExtra(EXTRA_PROGRESS_TOTAL_FILE, nTotal1);
	    	intent.putExtra(EXTRA_PROGRESS_TEXT, strText);
	    	intent.putExtra(EXTRA_PROGRESS_CURRENT_KB, nCount2);
	    	intent.putExtra(EXTRA_PROGRESS_TOTAL_KB, nTotal2);
	    	
	    	// File extras are added only for per-file reports from onCopyProgress; the loop's own
	    	// reports and the phase messages pass null.
	    	if(null != strFileName)
	    	{
	    		intent.putExtra(EXTRA_PROGRESS_FILEPATH, strFileName);
	    		intent.putExtra(EXTRA_PROGRESS_FILEBYTES, lFileBytes);
	    		intent.putExtra(EXTRA_PROGRESS_FILESIZE, lFileSize);
	    		}
	    	mContext.sendBroadcast(intent);
        }
        
        /**
         * Records mlT0 only the first time any run succeeds; later calls leave it unchanged. With
         * bPersist false the value is written by the commitPreferences at the end of
         * onPostExecute.
         */
        private void MeasureAndReportTimeToFirstSuccess( boolean bPersist )
        {
        	if(0L == mSettings.mlFirstSuccessMS)
        	{
        		mSettings.mlFirstSuccessMS = mlT0;
        		if(bPersist) mSettings.commitPreferences( mContext );
        		}
        	}

        // on UI thread
        @Override protected void onPreExecute() 
        {
        	String strStarted = mContext.getString(R.string.service_started);
        	ShowProgress(R.drawable.miniwork, strStarted, mContext.getString(R.string.upload_started) );

       		// Set after the start notification; getRateKBPerSecond and the log and rate in
       		// onPostExecute measure from this time.
       		mlT0 = System.currentTimeMillis();
       		
   	 		// The lock keeps Wi-Fi up for the whole run and is released in onCancelled or
   	 		// onPostExecute; mWifiLock stays null when no Wi-Fi service or lock is available.
   	 		WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    		if(null != wm)    		
    		   {
 	    		   mWifiLock = wm.createWifiLock("SweetHomeUpload");
 	    		   if(null != mWifiLock) mWifiLock.acquire();
                   }

         	notifyStarted( mContext );
        }
        
		@Override protected void onCancelled() 
		{
	  		// release wifi
    		if(null != mWifiLock) 
    		{
      			mWifiLock.release();
      			mWifiLock = null;
      		}
    		
    		// Cleared before the broadcast, so a receiver reacting to INTENT_FINISHED sees
    		// isRunning false and can start a new run.
    		mSyncRunner = null;
    		
    		notifyFinished( mContext, 0L != mSettings.mlDeleteAfterMS );        					
		}
        
        @Override protected void onPostExecute(UploadResult result)
        {
			// release wifi
			if(null != mWifiLock) 
			{
	  			mWifiLock.release();
	  			mWifiLock = null;
			  }

        	// A newer version reported by the server resets the success count, which bExpiresSoon
        	// below needs above 2 before it warns.
        	if(mnVersionCodeOnServerPiggyback > 0 && mnVersionCodeOnServerPiggyback > mSettings.mnVersionOnHomepage)
        	{
        		mSettings.mnVersionOnHomepage = mnVersionCodeOnServerPiggyback;
        		mSettings.mnUploadSuccessCount = 0; // restart counting for the new version        		
        		
            	mSettings.commitPreferences( mContext );
        	  }

			// Saves the server's install id only when Settings still has none.
			if(mnInstallIdOnServerPiggyback > 0 && mSettings.mnInstallId < 1)
            {
                mSettings.mnInstallId = mnInstallIdOnServerPiggyback;
            	mSettings.commitPreferences( mContext );
            	}
            	
			// check for alfa version expiration
    		int nVersionCode = Util.getVersionCode( mContext );
    		// Example: installed code 5, server code 6 and 3 successful uploads since the server
    		// version changed give true.
    		boolean bExpiresSoon = (nVersionCode > 0 && mSettings.mnVersionOnHomepage > nVersionCode && mSettings.mnUploadSuccessCount > 2 );
    		boolean bNag = Util.isTimeToNag( mContext, mSettings.mnUploadSuccessCount );
			
            // Write this upload log
        	try
        	{
        		// Private app directory; the stream overwrites the file, so it holds only the
        		// latest run's log.
        		File dir = mContext.getDir("log", MODE_PRIVATE); 
        		String strPath = dir.getAbsolutePath() + "/logfile.htm";
                
        		FileOutputStream fos = new FileOutputStream(strPath);
                OutputStream os = fos;	
                long lUploadEndedIn1000ths = System.currentTimeMillis();
        		String strStart = "<html><h2>Log</h2>Upload started at " + Util.getTimeString(mlT0) + "<br>" + "\n" +
        				"Total transferred: " + result.getKB() + " KB<br>" + "\n" +
        				"<pre>" + "\n";
        		String strEnd = "</pre>" + "\n" +
        				"Upload ended at " + Util.getTimeString(lUploadEndedIn1000ths) + "\n" +
        				"</html>" + "\n";
        		
        		os.write(strStart.getBytes());
        		os.write(result.mstrMsg.getBytes());
        		os.write(strEnd.getBytes());
        		
        		// common problem - add help to problem to log file
        		String strIO = "jcifs.util.transport.TransportException";
        		// Adds a hint when the transport exception class name appears anywhere in the
        		// collected messages.
        		if( result.mstrMsg.contains(strIO) ) os.write("<br>Note: The target machine was likely found, but the connection to file share failed or was lost".getBytes());

        		os.close();
        	  } 
			catch (Exception e) 
        	{
        		// A failure while writing is only printed; announcing the results below still
        		// runs.
        		System.out.println("elvilin.sweethome: Failed to write log file");
			}
        	
            // Announce the results
        	mSettings.mnLatestResultCode = result.getResultCode();
            
        	switch( result.getResultCode() )
        	{
        		case UploadResult.RESULT_IN_SYNC:
        		{
        			// The expiry note takes precedence over the feedback nag; without either the
        			// notification is cleared.
        			if(bExpiresSoon)
					{
        				ShowProgress(R.drawable.mininote, mContext.getString(R.string.alfa_version_expires_soon), mContext.getString(R.string.no_new_images_to_upload) );
					}
					else if( bNag )
					{
						ShowProgress(R.drawable.mininote, mContext.getString(R.string.alfa_version_please_feedback), mContext.getString(R.string.alfa_version_please_feedback));
					}
					else
            		{						
        				mNotifications.hideNotification();
            		  }
					
					if( !mSettings.mbSilent && !mParams.mbAutomatic ) 
				  	{
						String strNoNew = mContext.getString(R.string.no_new_images_to_upload);
						Toast.makeText(mContext, strNoNew, Toast.LENGTH_SHORT).show();
					  	}
					
					// The newest processed date only moves forward, so the next run's scan cutoff
					// never goes back.
					if(mSettings.mlLatestDate < result.getMaxDateProcessed() ) mSettings.mlLatestDate = result.getMaxDateProcessed();
			        
					mSettings.mlLatestSync = System.currentTimeMillis(); // check time to compare
					
        		  }
        		break;

        	case UploadResult.RESULT_OK:
        		{
        			// The success counters grow only when at least one file was uploaded in this
        			// run.
        			if(result.getFileCount() > 0)
        			{
        				MeasureAndReportTimeToFirstSuccess(false);
        				mSettings.mnUploadSuccessCount += 1;        				
        			  }
        			
		        	if(result.getMaxDateProcessed() > mSettings.mlLatestDate )
		        		mSettings.mlLatestDate = result.getMaxDateProcessed();
		        	mSettings.mlLatestSync = System.currentTimeMillis(); // check time to compare
					long lElapsed = System.currentTimeMillis() - mlT0;          		    			    		        	
		    		if( 0L == lElapsed ) lElapsed = 1L;		
		    		// Same formula as getRateKBPerSecond, measured to the end of the run: 3,000 KB
		    		// in 6,000 ms is 500 KB/s.
		    		int nRateKBPerSecond = (int)(result.getKB() * 1000L / lElapsed);
		    		String strSuccess = String.format( mContext.getString(R.string.upload_result_format_upload), result.getFileCount(), result.getKB(), nRateKBPerSecond );
        			
	            	if( bExpiresSoon )
	        		{
	    				ShowProgress(R.drawable.mininote, mContext.getString(R.string.alfa_version_expires_soon), strSuccess);
	        		}
	            	else if( bNag ) 
	            	{
	    				ShowProgress(R.drawable.mininote, mContext.getString(R.string.alfa_version_please_feedback), strSuccess );
	        		}
	            	else
	            	{
	    				ShowProgress(R.drawable.minicheck, mContext.getString(R.string.upload_completed), strSuccess );
	        		}
	        		
		        	}       		
					break;
					
				case UploadResult.RESULT_RETRY:
				case UploadResult.RESULT_FAIL:
				{	        		
		    		String strShortened;
		    		
		    		if(result.getMsg().length() < 40)
		    		{
		    			strShortened = result.getMsg();
		    		}
		    		else
		    		{
		    			// Keeps the last 40 characters, where the latest error message ends up.
		    			strShortened = result.getMsg().substring(result.getMsg().length() - 40); // last chars is most interesting part
		    		}		    		
		    		
					String strTitle = mContext.getString(R.string.upload_problems);
					
					// Automatic failures hide the notification and, when a valid MAC address is
					// set, send a wake-on-LAN packet to the server.
					if(mParams.mbAutomatic) 
					{
			        	mNotifications.hideNotification(); // stay quiet on automatic runs and try to wake the server
						
			        	if(LanUtilities.isValidMacAddress(mSettings.mstrWOL)) LanUtilities.attemptWakeOnLan(mSettings.mstrWOL);
					  }
					
					// Manual runs always warn; automatic runs warn only once the last successful
					// sync is more than two days (172,800,000 ms) old.
					if( !mParams.mbAutomatic || 
						System.currentTimeMillis() > (mSettings.mlLatestSync + (2L * 24L * 60L * 60L * 1000L)) )
					{
						ShowProgress( R.drawable.miniwarn, strTitle, strShortened );
					  }
	        		}
		        	break;
		        	
        		default:
        			break;
        		}

        	// One commit covers the result code, dates, counters and first-success time changed
        	// above.
        	mSettings.commitPreferences( mContext );
        	
    		// Cleared before the finished broadcast, in the same order as in onCancelled.
    		mSyncRunner = null;
    		
    		notifyFinished( mContext, result.getDeleteCount() > 0 );
        	}
        
        /**
         * Adds renaming, month folders and deletion of old local files already on the share to the
         * reporting upload command; targetFileExist and setTimestampAndRenameTemp both go through
         * renamePaths, so the existence check and the final write agree on the target path.
         */
        private class RenamingReportingDeletingUploadFileCmd extends ReportingUploadFileCmd
        {
        	private final boolean mbRename;
            private final String mstrOrganize;
            private final long mlDeleteBeforeMS;
            
            public RenamingReportingDeletingUploadFileCmd(
        			SyncResult syncResult2,
        			String strRemoteFolder,
        			SmbUtility.AuthInfo authInfo,
        			UploadResult result,
        			boolean bRename,
        			String strOrganize, 
        			long lDeleteBeforeMS)
            {
            	super(syncResult2, strRemoteFolder, authInfo, result);
            	mbRename = bRename;
            	mstrOrganize = strOrganize;
            	mlDeleteBeforeMS = lDeleteBeforeMS;
            	}
            
            protected boolean shouldRename( Paths paths )
            {	            	
            	// rename pictures copied from phone camera's

            	String strFile = paths.mstrSourceName;
            	
            	// Matches names starting with three letters, optional underscores and at least
            	// three digits, such as "ABC_123.jpg"; the second pattern allows four letters,
            	// such as "ABCD_0042.mp4". Extensions are not checked, and a name like "photo.jpg"
            	// matches neither.
            	boolean bMatchesJPGFile = strFile.matches("[A-Za-z][A-Za-z][A-Za-z](_)*[0-9][0-9][0-9]+.*");
            	boolean bMatchesMP4File = strFile.matches("[A-Za-z][A-Za-z][A-Za-z][A-Za-z](_)*[0-9][0-9][0-9]+.*");
            	
            	bMatchesJPGFile |= bMatchesMP4File;
            	
            	// Returns false whenever renaming is off, regardless of the name.
            	return mbRename && bMatchesJPGFile;
            	}
            
            protected boolean shouldOrganize( Paths paths )
            {
            	// A null or empty format turns month folders off.
            	return (null != mstrOrganize) && ( mstrOrganize.length() > 0 );
            	}
            
            protected Paths renamePaths( Paths paths, long secondsSinceEpoch )
            {
        		// Works on a copy so the caller's Paths keep the original target.
        		Paths renamed = new Paths( paths );
        		
            	boolean bShouldRename = shouldRename(paths);
            	// Both Util helpers take milliseconds, hence the factor 1000 on the seconds value.
            	String strTimeString = bShouldRename ? Util.getTimeStringCompact( secondsSinceEpoch * 1000L ) : "";
            	
            	String strPartialDirPath = "";
            	
            	if( shouldOrganize(paths) )
            	{
            		strPartialDirPath = Util.getMonthString( secondsSinceEpoch * 1000L, mstrOrganize ) + "/";
            		renamed.mstrTargetDir += strPartialDirPath;
            	  }
            	
        		// Built from the original target directory plus the same month part, so it lies
        		// inside renamed.mstrTargetDir: directory, month folder, compact timestamp, then
        		// the source name with illegal DOS characters replaced.
        		renamed.mstrTargetFilePath = paths.mstrTargetDir + strPartialDirPath + strTimeString + replaceIllegalDOSChars(paths.mstrSourceName);
        		
            	return renamed;
            	}
            
            /**
             * Renames the paths and creates the organize folders if needed before the final rename
             */
            @Override protected void setTimestampAndRenameTemp(
            		Paths paths, 
            		long secondsSinceEpoch) throws Exception
            {            		 
            	Paths renamed = renamePaths( paths, secondsSinceEpoch );
            	 
        		// Month folders must exist before the parent moves the temp file to a path inside
        		// them.
        		if( shouldOrganize(renamed) ) super.createTargetDirs( renamed );
            	 
        		super.setTimestampAndRenameTemp( renamed, secondsSinceEpoch );
            	}

    		@Override protected boolean targetFileExist( Paths paths, long lFileSize, long lFileTimeCreation ) throws Exception 
    		{
    			// Checks the renamed path, so a file uploaded earlier under its renamed name
    			// counts as present.
    			Paths pathsRenamed = renamePaths( paths, lFileTimeCreation );

    			boolean b = super.targetFileExist( pathsRenamed, lFileSize, lFileTimeCreation );
    			
    			if( b )
    			{
    				// Deletion happens only for files already on the target, and only when
    				// deletion is on and a creation time is known. Example: a cutoff of 1,000,000
    				// ms deletes a file created at 900 s (900,000 ms) but keeps one created at
    				// 1,100 s.
    				if( 0L != mlDeleteBeforeMS && 0L != lFileTimeCreation )
    				{
    					long lFileTimeCreationMS = lFileTimeCreation * 1000L;
    					if( lFileTimeCreationMS < mlDeleteBeforeMS ) deleteSourceFile( paths, lFileTimeCreationMS );
    					}
    			  }
    			
    			return b;
    		}
    		
    		private void deleteSourceFile( Paths paths, long lFileTimeCreation )
    		{
    			File file = new File(paths.mstrSourceFilePath);
    			try
    			{
    				 // A false return becomes an exception so every failure, including a
    				 // SecurityException, ends in the one catch below.
    				 if( !file.delete() ) throw new java.io.IOException( "not deleted" ); // may also throw a security exception
    				 
    				String strMinDate = Util.getTimeStringCompact( mlDeleteBeforeMS );
    				String strFileDate = Util.getTimeStringCompact( lFileTimeCreation );
    				

    				// Counted so the result message and the delete notification can report how
    				// many files were removed.
    				mUploadResult.addDelete();
    				
					mUploadResult.addMsg(
							"Deleted file " + paths.mstrSourceFilePath + "\n", 
							UploadResult.RESULT_OK);
					System.out.println("Delete file " + paths.mstrSourceFilePath + " limit=" + strMinDate + " filedate=" + strFileDate);
					
					postDeleteFile( paths.mstrSourceFilePath );
				}
    			catch( Exception e )
    			{
    				// A failed delete is recorded with the OK code, not FAIL, and the upload goes
    				// on.
    				mUploadResult.addMsg(
							"Failed to delete old file " + paths.mstrSourceFilePath + "\n", 
							UploadResult.RESULT_OK);
    				System.out.println("Delete file " + paths.mstrSourceFilePath + " failed: " +
    			              e.getMessage());
    				}
				
			}
    		
    		/**
    		 * Removes MediaStore rows for the deleted path from both the image and the video
    		 * tables, matching on the DATA column and deleting each row by its _ID.
    		 */
    		private void postDeleteFile(String strFullPath)
    		{
    			// update the android index so it won't think old deleted files are still there
    			
    			Context context = mContext.getApplicationContext();

		           String[] selectionArgs = {strFullPath};
		           String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.TITLE};
		         
		           //Query images
		           {
		           Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		           Cursor cursor = context.getContentResolver().query(images, projection, MediaStore.Images.ImageColumns.DATA+"=?", selectionArgs,null);
		           // On an empty cursor moveToFirst leaves isAfterLast true, so the loop body does
		           // not run when the path is not indexed.
		           cursor.moveToFirst();
		           while (!cursor.isAfterLast()) 
		           {
		               int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
		               Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
		               context.getContentResolver().delete(deleteUri, null, null);
		               cursor.moveToNext();
		           }
		           cursor.close();
		           }
		           
		           //Query videos
		           {
		           Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		           Cursor cursor = context.getContentResolver().query(videos, projection, MediaStore.Video.VideoColumns.DATA+"=?", selectionArgs,null);
		           cursor.moveToFirst();
		           while (!cursor.isAfterLast()) 
		           {
		               int videoId = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
		               Uri deleteUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId);
		               context.getContentResolver().delete(deleteUri, null, null);
		               cursor.moveToNext();
		           }
		           cursor.close();
		         }  
    		 }    		
        }
        	
        /**
         * Records every file outcome in the shared UploadResult: a success adds a file, its bytes
         * and a line, and a failure adds a FAILED line with the exception class and cleaned
         * message.
         */
        private class ReportingUploadFileCmd extends SmbUploadFileCmd
        {
        	UploadResult mUploadResult;
        	
			public ReportingUploadFileCmd(
        			SyncResult syncResult2,
        			String strRemoteFolder,
        			SmbUtility.AuthInfo authInfo,
        			UploadResult uploadResult
        			)
        	{
        		super(syncResult2, strRemoteFolder, authInfo );
        		
        		mUploadResult = uploadResult;
        	}
        	
        	@Override protected void postProcessFileSuccess(Paths paths,
        			long lFileSize, long lDurationMS)
        	{
        		super.postProcessFileSuccess(paths, lFileSize, lDurationMS);
        		
        		// These totals feed getFileCount and getKB in onPostExecute.
        		mUploadResult.addFile();
        		mUploadResult.addBytes( lFileSize );
        		mUploadResult.addMsg(
        				paths.mstrSourceName + 
        				" (" + (lFileSize / 1024L) + "KB) - OK\n", UploadResult.RESULT_OK);
        		
        		
        	}
        	
			@Override
        	protected void postProcessFileFailure(Paths paths, Exception e)
        	{
        		super.postProcessFileFailure(paths, e);
        			
        		// The exception class name followed by its message as returned by
        		// CommonErrUtil.stripErr.
        		String strErr = e.getClass().getName() + ": " + CommonErrUtil.stripErr( e.getMessage() );
        	
        		mUploadResult.addMsg(
        				paths.mstrSourceName + " - FAILED (" + strErr + "\n", UploadResult.RESULT_FAIL);
        		
        	}        	
        }        	        		
        
	    /**
	     * Passes per-file copy progress from the upload command to publishProgress; the loop in
	     * doUploadInBackground sets the index and base byte count before each file.
	     */
	    private class InFileProgress implements FileUtilities.Progress
        {
        	public int mnFile; // Zero based
        	public int mnCount;
        	
        	public long mlSizeTransfered;
        	public long mlTotalBytes;
        	
			@Override public void onCopyProgress(long lNumberOfBytesTransfered, String strFileName, long lFileSize) 
			{
				// The overall count adds the bytes copied in this file to those already
				// transferred: 4,000,000 earlier bytes plus 250,000 here reports 4,250,000.
				publishProgress(UploadProgress.mkFileProgress(mnFile, mnCount, mlSizeTransfered + lNumberOfBytesTransfered, mlTotalBytes, strFileName, lNumberOfBytesTransfered, lFileSize));
			}
        }
    }  	
    
    public interface Trigger
	{		
		static final public int SCHEDULE = 1;
		static final public int MANUAL = 3;		
	}
}
