/*
 * Runs the app's main screen: it shows whether the phone is on its home network with a reachable
 * share, the status of the latest upload, up to three thumbnails of recent captures and buttons
 * for manual upload, settings, help and sharing. onCreate loads Settings, sizes the thumbnails and
 * wires the buttons, and may open the setup wizard. onResume, service and Wi-Fi callbacks and
 * ShareChecker results all funnel into updateWidgets, which redraws everything and starts a
 * StatisticsTask for the thumbnails. Static flags keep the first-start, teaser and last home state
 * across activity instances, and onStop hands background work to SweetHomeJobService.
 */
package elvilin.sweethome.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import elvilin.common.cmd.BucketStatsFileCmd;
import elvilin.sweethome.R;
import elvilin.sweethome.Settings;
import elvilin.sweethome.Util;
import elvilin.sweethome.logic.PermissionsUtility;
import elvilin.sweethome.logic.ShareChecker;
import elvilin.sweethome.logic.SmbUtility;
import elvilin.sweethome.logic.StatisticsTask;
import elvilin.sweethome.logic.SweetHomeJobService;
import elvilin.sweethome.logic.UploadResult;
import elvilin.sweethome.logic.UploadService;
import elvilin.sweethome.ui.settings.SettingsActivity;
import elvilin.sweethome.ui.wizard.WizardActivity;

public class SweetHome extends SweetHomeActivity implements ShareChecker.Listener
{
    /**
     * True from onCreate or onStart until onStop, so other components can ask through isRunning
     * whether this screen is visible.
     */
    private static boolean 			bRunning = false;
    private Settings 				mSettings;
    protected static final int 		ACTIVITY_SETTINGS = 0;
    protected static final int 		ACTIVITY_CLEANUP = 1;
    /**
     * Static, so it stays false for later instances in the same process and the wizard or the
     * settings-updated dialog opens only once per process.
     */
    private static boolean 			mbFirstStart = true;
    /**
     * Static, so the teaser or a not-yet-expired trial reminder is shown at most once per process.
     */
    private static boolean 			mbTeased = false;
    /**
     * Set by the Upload now button and read by updateShowError, so a failure from a scheduled
     * upload alone never shows the error button.
     */
    private boolean 				mbTriedManual = false;
    private PreviewListGenerator	mPreviewListGenerator = new PreviewListGenerator();
    private TextView 				mtvCount;			
    private ImageView 				mivThumb1;
    private ImageView 				mivThumb2;
    private ImageView 				mivThumb3;
    /**
     * Home state from the last redraw, kept across instances; updateImage compares it with the new
     * state to choose between a fixed background and an animated transition.
     */
    public static boolean 			mbWasHomeLastTimeChecked = false;
    public static boolean isRunning() { return bRunning; }
    
    /**
     * Hides the view first so an old image is not shown while the new thumbnail loads in the
     * background.
     */
    private void updateThumb(ImageView iv, String strCaptureName)
    {
    	iv.setVisibility(View.INVISIBLE);
    	new ThumbsUp(iv).execute(strCaptureName);
    }
    
    /**
     * Fetches one thumbnail and puts it into the given view when done, or hides the view behind a
     * placeholder if no bitmap came back.
     */
    private class ThumbsUp extends ThumbnailFetcher
   	{
   		private ImageView mIv;
       	
   		public ThumbsUp(ImageView iv)
   		{
   			// The flag is true when the view is wider than 128 pixels; with the size set in
   			// onCreate a 1080-pixel-wide screen gives 350, so it is true there.
   			super(SweetHome.this, iv.getLayoutParams().width > 128);
   			mIv = iv;
   		}
       	
   		@Override
   		protected void onPostExecute(Bitmap result)
   		{
   			super.onPostExecute(result);
   			if (null != result)
               {
   				mIv.setImageBitmap(result);
   				mIv.setVisibility(View.VISIBLE);
               }
               else
               {
               	mIv.setImageResource(R.drawable.unknown);
               	mIv.setVisibility(View.INVISIBLE);
               }
   		}
   	}
    
	/**
	 * Fills the count text and the three thumbnails from a StatisticsTask; bIsRunning keeps a
	 * second task from starting while one is still out, and both callbacks clear it.
	 */
	private class PreviewListGenerator implements StatisticsTask.StatisticsUser
    {
    	boolean bIsRunning = false;
    	
    	@Override
    	public void onStatisticsResult(BucketStatsFileCmd.BucketInfo info)
    	{
    		String strFormat = getString(R.string.phonesettingstabactivity_info_format);
    		// Size is shown after integer division by 1000000, so 2499999 gives 2.
    		String strInfo = String.format(strFormat, "" + info.mlCount, "" + info.mlSize / 1000000);
    		mtvCount.setText(strInfo);
    		
    		// Thumbnail n is shown only when the count is above n and its name is not null, so a
    		// count of 2 loads the first two and hides the third.
    		if ((0 < info.mlCount) && (null != info.mvecCaptureNames))
    		{
    			if ((0 < info.mlCount) && (null != info.mvecCaptureNames[0]))
    			{
    				updateThumb(mivThumb1, info.mvecCaptureNames[0]);
    			}
    			else
    			{
    				mivThumb1.setImageResource(R.drawable.ok);
    				mivThumb1.setVisibility(View.INVISIBLE);
    			}
    			if ((1 < info.mlCount) && (null != info.mvecCaptureNames[1]))
    			{
    				updateThumb(mivThumb2, info.mvecCaptureNames[1]);
    			}
    			else
    			{
    				mivThumb2.setImageResource(R.drawable.ok);
    				mivThumb2.setVisibility(View.INVISIBLE);
    			}
    			if ((2 < info.mlCount) && (null != info.mvecCaptureNames[2]))
    			{
    				updateThumb(mivThumb3, info.mvecCaptureNames[2]);
    			}
    			else
    			{
    				mivThumb3.setImageResource(R.drawable.ok);
    				mivThumb3.setVisibility(View.INVISIBLE);
    			}
    		}
    		else
    		{
    			mivThumb1.setImageResource(R.drawable.ok);
    			mivThumb2.setImageResource(R.drawable.ok);
    			mivThumb3.setImageResource(R.drawable.ok);
    			mivThumb1.setVisibility(View.INVISIBLE);
    			mivThumb2.setVisibility(View.INVISIBLE);
    			mivThumb3.setVisibility(View.INVISIBLE);
    		}
    		bIsRunning = false;
    	}

    	@Override
		public void onStatisticsFailure(String strDebug)
    	{
    		mtvCount.setVisibility(View.VISIBLE);
			mivThumb1.setImageResource(R.drawable.ok);
			mivThumb2.setImageResource(R.drawable.ok);
			mivThumb3.setImageResource(R.drawable.ok);
			mivThumb1.setVisibility(View.INVISIBLE);
			mivThumb2.setVisibility(View.INVISIBLE);
			mivThumb3.setVisibility(View.INVISIBLE);
			mtvCount.setText(strDebug);
			bIsRunning = false;
		}
        
        public void startStatisticsTask()
        {
        	// Without storage access the permission message is shown and no task starts, so
        	// bIsRunning stays false.
        	if (!PermissionsUtility.hasStorageAccess(SweetHome.this))
			{
				mtvCount.setText("This application requires permissions");
				return;
			}
        	
        	// The checking text is set even when a task is already running and the call returns
        	// below; the running task's result overwrites it.
        	mtvCount.setText(R.string.phonesettingstabactivity_checking_status);
    		
        	if (!bIsRunning)
    		{
    			bIsRunning = true;
    		}
    		else
    		{
    			return;
    		}
    		
			// The latest upload date is passed divided by 1000.
			StatisticsTask.Params params = new StatisticsTask.Params(SweetHome.this, 
	        												  		 mSettings.getBuckets(), 
	        												  		 mSettings.mstrFolders,
	        												  		 mSettings.mlLatestDate / 1000,
	        												  		 3);
			new StatisticsTask(this).execute(params);
		}
	};
    
	/**
	 * Redraws with the last known home state and an in-progress status, which also disables the
	 * Upload now and Settings buttons through UploadService.isRunning.
	 */
	protected void onServiceStarted()
	{
		super.onServiceStarted();
		updateWidgets(mbWasHomeLastTimeChecked, getString(R.string.upload_is_in_progress));
	}
	
	protected void onServiceFinished()
	{
		super.onServiceFinished();
		if (!mSettings.mbSilent)
		{
			Toast.makeText(SweetHome.this, R.string.upload_completed, Toast.LENGTH_SHORT).show();
		}
		updateWidgets(mbWasHomeLastTimeChecked, getString(R.string.upload_completed));
		// Reachability is checked again only with a valid share, because ShareChecker is built
		// from its URL and credentials.
		if (mSettings.isValidShare())
		{
			checkShare();
		}
	}
	
	protected void onWifiStateChanged(boolean bConnected)
	{
		super.onWifiStateChanged(bConnected);
		// Any Wi-Fi change may move the phone on or off the home network, so the share is checked
		// again.
		checkShare();
	}
	
	/**
	 * Sets the first image and background from the stored home state before any check has run; the
	 * bIsHome argument is not read.
	 */
	private void initImage(boolean bIsHome)
	{
    	ImageView iv = (ImageView)findViewById(R.id.image);
    	iv.setImageResource(mbWasHomeLastTimeChecked ? R.drawable.home : R.drawable.icon);
    	
    	if (Util.isExpired(this, mSettings))
    	{
    		getWindow().setBackgroundDrawableResource(R.drawable.gradient_busy);
    	}
    	else
    	{
	    	getWindow().setBackgroundDrawableResource(mbWasHomeLastTimeChecked ? 
	    											      R.drawable.layers_home : 
	    											      R.drawable.layers_away);
    	}
    	
    	TextView tvNameVersion = (TextView)findViewById(R.id.namelabel);
    	tvNameVersion.setText(getString(R.string.app_name) + " " + Util.getVersionName(this));
    }
	
	private void initStatus()
	{
		TextView tv = (TextView)findViewById(R.id.status);
		if (Util.isExpired(this, mSettings))
    	{
			tv.setText(R.string.alfa_version_expired);
    	}
	}

	/**
	 * The home image needs both the given state and a valid share; the edition picks the home
	 * picture, and everything else gets the plain icon.
	 */
	private void updateImage(boolean bIsHome)
    {
    	ImageView iv = (ImageView)findViewById(R.id.image);
    	boolean bHome = bIsHome && mSettings.isValidShare();
    	int nHome = Util.isProVersion(this) ? R.drawable.home_pro :
    		            (Util.isTrialVersion(this) ? R.drawable.home_trial : R.drawable.home_alfa);
    	int nImage = bHome ? nHome : R.drawable.icon;
    	iv.setImageResource(nImage);

    	int nBgImage;
    	if (Util.isExpired(this, mSettings))
    		nBgImage = R.drawable.gradient_busy;
    	else
    	{
	    	// Same state as last time gives a fixed layered background, a change gives a
	    	// transition: for example away before and home now gives transition_away_home.
	    	if (mbWasHomeLastTimeChecked)
	    	{
	    		nBgImage = bHome ? R.drawable.layers_home : R.drawable.transition_home_away;
	    	}
	    	else
	    	{
	    		nBgImage = bHome ? R.drawable.transition_away_home : R.drawable.layers_away;
	    	}
    	}
    	// Stored before the background is set so the next call compares against this result.
    	mbWasHomeLastTimeChecked = bHome;
    	getWindow().setBackgroundDrawableResource(nBgImage);
    	// The window background is cast to TransitionDrawable only for the two transition
    	// resources, so those must stay transition drawables; the fade runs for 400 ms.
    	if (nBgImage == R.drawable.transition_away_home || nBgImage == R.drawable.transition_home_away)
    	{
    		TransitionDrawable transition = (TransitionDrawable) getWindow().getDecorView().getBackground();
    		transition.startTransition(400);
    	}
    }
    
    private void updateUploadNow(boolean bIsHome) 
    {
    	boolean bIsExpired = Util.isExpired(this, mSettings);
    	Button button = (Button)findViewById(R.id.uploadnow);
    	// Enabled only at home, with no upload running and not expired.
    	button.setEnabled(bIsHome && !UploadService.isRunning() && !bIsExpired);
    	LinearLayout buttons = (LinearLayout)findViewById(R.id.main_extrabuttons);
		// The extra buttons appear once an upload has set a latest date, or always in the pro
		// edition.
		buttons.setVisibility((0 != mSettings.mlLatestDate || Util.isProVersion(this)) ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Priority: expired message first, then a non-empty given status, then the intro text while no
     * upload has happened, else the time of the latest upload.
     */
    private void updateStatus(String str)
    {
    	TextView tv = (TextView)findViewById(R.id.status);
    	if (Util.isExpired(this, mSettings))
    	{
    		tv.setText(R.string.alfa_version_expired);
    	}
    	else if (0 < str.length())
    	{
    		tv.setText(str);
    	}
    	else if (0 == mSettings.mlLatestDate)
    	{
    		tv.setText(R.string.app_intro);
    	}
    	else
    	{
    		String time = getString(R.string.latest_update_at) + " " + Util.getTimeString(mSettings.mlLatestDate);
    		tv.setText(time);
    	}
    }
    
    private void updateSettings(boolean bIsHome) 
    {
    	boolean bIsExpired = Util.isExpired(this, mSettings);
    	Button buttonSettings = (Button)findViewById(R.id.settings);
    	buttonSettings.setEnabled(bIsHome && !UploadService.isRunning() && !bIsExpired);
    }
    
    /**
     * Central redraw used by the lifecycle, service and share checker callbacks; it also restarts
     * the thumbnail statistics each time.
     */
    private void updateWidgets(boolean bIsHome, String strStatus)
    {
    	updateImage(bIsHome && mSettings.isValidShare());
    	updateStatus(strStatus);
    	updateUploadNow(bIsHome && mSettings.isValidShare());
    	updateSettings(true);
    	updateThumbnails();
    	updateShowError();
    }
    
    private void updateThumbnails()
    {
    	// Checked here as well, so without permission the status text set by startStatisticsTask
    	// is left alone.
    	if (PermissionsUtility.hasStorageAccess(this))
    	{
    		mPreviewListGenerator.startStatisticsTask();
    	}
    }
    
    /**
     * The button starts disabled and only updateWidgets enables it, after the home state is known.
     */
    private void initUploadNow(boolean bIsHome)
    {
    	Button button = (Button)findViewById(R.id.uploadnow);
    	button.setEnabled(false);
    	button.setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) 
			{
				// Marks the start as manual through the trigger extra so the service can tell it
				// from scheduled runs.
				Intent i = new Intent(SweetHome.this, UploadService.class);
				i.setPackage("elvilin.sweethome.logic");
				i.putExtra("trigger", UploadService.Trigger.MANUAL);
				// The result code is reset to RESULT_OK before the service starts. The error button,
				// which needs RESULT_FAIL, stays hidden until the service reports otherwise.
				mSettings.mnLatestResultCode = UploadResult.RESULT_OK;
				startService(i);
				mbTriedManual = true;
			}
    	});
    	Button contactSupport = (Button)findViewById(R.id.contact_support);
    	// The support button shows only when the pro package is installed.
    	contactSupport.setVisibility(Util.haveProVersionInstalled(this) ? View.VISIBLE : View.GONE);
    }
    
    private void updateShowError() 
    {
    	Button button = (Button)findViewById(R.id.showerror);
    	// The error button appears only after a manual upload from this activity instance that
    	// ended with RESULT_FAIL.
    	button.setVisibility(mbTriedManual && mSettings.mnLatestResultCode == UploadResult.RESULT_FAIL ? View.VISIBLE : View.GONE);
    }
    
	private void initSettings()
    {
		Button button = (Button)findViewById(R.id.settings);
        // Unlike updateSettings, this first state ignores the home network.
        button.setEnabled(!UploadService.isRunning() && !Util.isExpired(this, mSettings));
        button.setOnClickListener(new View.OnClickListener() 
	    {
	        public void onClick(View v) 
	        {
	        	Intent i;
	        	String strShare = mSettings.mstrShare;
	        	// A valid share opens the settings screen, otherwise the setup wizard; both use
	        	// ACTIVITY_SETTINGS, so onActivityResult redraws and checks the share when either
	        	// returns.
	        	if (Settings.isValidShare(strShare, true))
	        	{
	            	i = new Intent(SweetHome.this, SettingsActivity.class);
					i.setPackage("elvilin.sweethome.ui.settings");
	    		}
	    		else
	    		{
	    			i = new Intent(SweetHome.this, WizardActivity.class);
	    			i.setPackage("elvilin.sweethome.ui.wizard");
	    		}
	            startActivityForResult(i, ACTIVITY_SETTINGS);
	        }
	    });
    }
	
	private void initHelp()
	{
		Button button = (Button)findViewById(R.id.help);
		button.setEnabled(true);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(SweetHome.this, SweetHomeHelp.class);
				i.setPackage("elvilin.sweethome.ui");
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
       });
	}
	
	private void initRecommend()
	{
		Button button = (Button)findViewById(R.id.recommend);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("message/rfc822"); 
				sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.recommendation_subject));
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.recommendation_market_url));
				startActivity(Intent.createChooser(sendIntent, getString(R.string.recommend)));   
			}
		});
	}
	
	/**
	 * Shown at most once per process, and only after at least one successful upload with a valid
	 * share; both buttons raise the success count and save the settings.
	 */
	private void doTeaser()
	{
		if (   !mbTeased
		    && mSettings.mnUploadSuccessCount >= 1
		    && (Settings.isValidShare(mSettings.mstrShare, true)))
		{
			mbTeased = true;
    		
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage(R.string.teaser_text);
        	builder.setPositiveButton(R.string.teaser_tester,
  						              new DialogInterface.OnClickListener()
        							  {
  						                  public void onClick(DialogInterface dialog, int id)
  						                  {
  						                      dialog.cancel();
  						                      // Only the tester button checks expiry before
  						                      // opening the store page.
  						                      if (Util.isExpired(SweetHome.this, mSettings))
  						                      {
  						                    	  Intent marketInstall = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=elvilin.sweethome"));
  						                    	  startActivity(marketInstall);
  						                      }
  						                      ++mSettings.mnUploadSuccessCount;
  						                      mSettings.commitPreferences(SweetHome.this);
  						                  }
  						              });
        	builder.setNegativeButton(R.string.teaser_buy,
						              new DialogInterface.OnClickListener()
        	 						  {
						                  public void onClick(DialogInterface dialog, int id)
						                  {
						                      dialog.cancel();
											  Intent marketInstall = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=elvilin.prohome"));
											  startActivity(marketInstall);
						                      ++mSettings.mnUploadSuccessCount;
						                      mSettings.commitPreferences(SweetHome.this);
						                  }
						              });
        	AlertDialog alert = builder.create();
        	alert.setTitle(R.string.teaser_title);
        	alert.setIcon(R.drawable.home);
        	alert.show();
		}
	}
	
	/**
	 * Opens the store page that matches this edition: trial while the trial runs, pro for pro or
	 * an expired trial, otherwise the free app.
	 */
	public void onMarket(View target)
	{
		if (Util.isProVersion(this) || Util.isTrialVersion(this))
		{
			if (Util.isTrialVersion(this) && !Util.isExpired(this, mSettings))
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=elvilin.trialhome")));
			}
			else
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=elvilin.prohome")));
		}
		else
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=elvilin.sweethome")));
	}
	
	/**
	 * Builds an email draft with the app version at the end of the body and lets the user pick the
	 * mail app.
	 */
	public void onContactSupport(View target)
	{
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822"); 
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Support request");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\nVersion: " + Util.getVersionName(this));
		startActivity(Intent.createChooser(emailIntent, getString(R.string.select_email_app)));   
	}
	
	/**
	 * Needs a recorded first successful upload. mbTeased is set only when not yet expired, so an
	 * expired trial shows the reminder again on every resume.
	 */
	private void doTrialReminder(boolean bIsExpiredAlready)
	{
		if (   !mbTeased
		    && mSettings.mlFirstSuccessMS != 0
		    )
		{
			mbTeased = !bIsExpiredAlready;
    		
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	// Trial period of 70 days after the first successful upload
        	String strExpire = Util.getTimeString(mSettings.mlFirstSuccessMS + 6048000000L);

			String strExpiryMessage = (bIsExpiredAlready ?
								       	String.format(getString(R.string.sweethome_expired_format), strExpire) :
								        String.format(getString(R.string.sweethome_expires_format), strExpire));
        	builder.setNegativeButton(getString(R.string.sweethome_later),
						              new DialogInterface.OnClickListener()
        	 						  {
						                  public void onClick(DialogInterface dialog, int id)
						                  {
						                      dialog.cancel();
						                  }
						              });
        	builder.setPositiveButton(R.string.teaser_buy,
						              new DialogInterface.OnClickListener()
        	 						  {
						                  public void onClick(DialogInterface dialog, int id)
						                  {
						                      dialog.cancel();
											  Intent marketInstall = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=elvilin.prohome"));
											  startActivity(marketInstall);
						                  }
						              });
        	AlertDialog alert = builder.create();
        	alert.setTitle(getString(R.string.sweethome_trial_version));
        	alert.setIcon(R.drawable.home);
        	alert.show();
		}
	}
	
	/**
	 * The settings are saved only when the user presses OK; dismissing the dialog another way
	 * saves nothing.
	 */
	private void alertSettingsAreModified()
	{
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.info_settings_updated);
    	builder.setPositiveButton(android.R.string.ok,
				              new DialogInterface.OnClickListener()
    	 						  {
				                  public void onClick(DialogInterface dialog, int id)
				                  {
				                      dialog.cancel();
				                      mSettings.commitPreferences(SweetHome.this);
				                  }
				              });
    	AlertDialog alert = builder.create();
    	alert.setTitle(getString(R.string.sweethome_new_version));
    	alert.setIcon(R.drawable.home);
    	alert.show();
	}

	private void initWidgets(boolean bShowMessages)
    {
    	// Home means on the home Wi-Fi with a valid share; the first share check starts only then
    	// and only if no ShareChecker is already running.
    	boolean bIsHome = mSettings.isOnHomeWifiNetwork(this) && mSettings.isValidShare();

    	initStatus();
    	initImage(bIsHome);
    	initUploadNow(bIsHome);
    	initSettings();
    	initHelp();
    	initRecommend();
    	
    	if (bIsHome && ShareChecker.getInstance() == null)
		{
			if (UploadService.isRunning())
	    	{
	    		Toast.makeText(SweetHome.this, getString(R.string.upload_is_in_progress), Toast.LENGTH_SHORT).show();
	    	}
	    	else if (Util.isExpired(SweetHome.this, mSettings))
	    	{
	    		Toast.makeText(SweetHome.this, getString(R.string.alfa_version_expired), Toast.LENGTH_SHORT).show();
	    	}
	    	else if (mSettings.isValidShare())
	    	{
				checkShare();
	    	} 
	    	else
	    	{
	    		Toast.makeText(SweetHome.this, getString(R.string.please_configure), Toast.LENGTH_SHORT).show();
	    	}
		}
    }
    
	/**
	 * ShareChecker.getInstance keeps at most one check running; a second call while one runs only
	 * prints a message. The result arrives in onShareCheckerResult, which redraws with
	 * reachability as the home state.
	 */
	private void checkShare() 
	{
		if (ShareChecker.getInstance() == null)
    	{
			ShareChecker.Params p = new ShareChecker.Params(mSettings.getRemoteURL(), mSettings.getAuthInfo(), false);
			
	    	ImageView iv = (ImageView)findViewById(R.id.image);
	    	// Shows the last known image while the check runs.
	    	iv.setImageResource(mbWasHomeLastTimeChecked ? R.drawable.home : R.drawable.icon);
	    	new ShareChecker(this, mSettings, this).execute(p);
    	}
		else
		{
			System.out.println("Sweethome: Race condition");
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
   		super.onActivityResult(requestCode, resultCode, data);
   		
   		// Any return from settings or wizard redraws and checks the share again, whatever the
   		// result code.
   		switch (requestCode)
   		{
   		case ACTIVITY_SETTINGS: 
   			updateWidgets(mbWasHomeLastTimeChecked, "");
   			checkShare();
   			break;
   		}
	}
	
	public void onFacebook(View target)
	{
		String fbUrl = "http://www.facebook.com/pages/Example-Page/100000000000000";
		Intent viewIntent;
		viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbUrl));

		startActivity(viewIntent);
	}

    @Override
    protected void onStart() 
    {
    	super.onStart();
    	bRunning = true; // again after onStop, when the activity comes back without onCreate
    	// The teaser is only for the free edition when no pro package is installed.
    	if (   !Util.isProVersion(this)
    		&& !Util.isTrialVersion(this)
    		&& !Util.haveProVersionInstalled(this)
    		)
    	{
    		doTeaser();
    	}
		// While the screen is visible the background job is removed; onStop schedules it again if
		// enabled.
		SweetHomeJobService.removeJob(this);
    }

	@Override 
	protected void onStop()
	{
		super.onStop();
		bRunning = false;
		// Cancels a running check so no result comes back after the screen is gone.
		if (ShareChecker.getInstance() != null)
    	{
    		ShareChecker.getInstance().cancel(true);
    	}
		// mSettings is null-checked because onStop can run without mSettings having been set.
		if (mSettings != null && mSettings.mbScheduled)
		{
			SweetHomeJobService.scheduleJob(this);
		}
		else
		{
			SweetHomeJobService.removeJob(this);
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        bRunning = true;
        
        mSettings = Settings.instance(this);
        // Must run before any share access, with the security option taken from settings.
        SmbUtility.initJCifs(mSettings.mbUseExtendedSecurity);
        setContentView(R.layout.main);
        
        mivThumb1 = (ImageView) findViewById(R.id.thumb1);
		mivThumb2 = (ImageView) findViewById(R.id.thumb2);
		mivThumb3 = (ImageView) findViewById(R.id.thumb3);
        mtvCount = (TextView) findViewById(R.id.thumbcount);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Each thumbnail is a square of a third of the screen width minus 10 pixels; a 1080-pixel
        // screen gives 350.
        int dim = metrics.widthPixels / 3 - 10;
        ViewGroup.LayoutParams params = mivThumb1.getLayoutParams();
        mivThumb1.getLayoutParams().width = dim;
        params.height = dim;
        params = mivThumb2.getLayoutParams();
        mivThumb2.getLayoutParams().width = dim;
        params.height = dim;
        params = mivThumb3.getLayoutParams();
        mivThumb3.getLayoutParams().width = dim;
        params.height = dim;

        initWidgets(true);
        // On the first creation in this process without a valid share the wizard opens; otherwise
        // a pro user with settings saved under version 0 sees the settings-updated dialog once.
        if (mbFirstStart && !Settings.isValidShare(mSettings.mstrShare, true))
        {
    		Intent i = new Intent(SweetHome.this, WizardActivity.class);
			i.setPackage("elvilin.sweethome.ui.wizard");
        	startActivityForResult(i, ACTIVITY_SETTINGS);
        }
        else
        {
        	if (mSettings.mnSettingsSaveVersion == 0)
        	{
	        	if (Util.isProVersion(this))
	        	{
	        		if (mbFirstStart)
	        		{
	        			alertSettingsAreModified();
	        		}
	        	}
        	}
        }
        mbFirstStart = false;
        
        // If an upload is already running, the upload progress screen is opened on top.
        if (UploadService.isRunning())
    	{
    		Intent i2 = new Intent(SweetHome.this, UploadActivity.class);
    		startActivity(i2);
    	}
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Redraws on every resume because settings, network or upload state may have changed while
    	// paused.
    	updateWidgets(mbWasHomeLastTimeChecked, "");
    	if (   Util.isTrialVersion(this)
    		&& !Util.haveProVersionInstalled(this)
    		)
    	{
    		doTrialReminder(Util.isExpired(this, mSettings));
    	}
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
		// Same cancel as in onStop, so a check never reports to a paused screen.
		if (ShareChecker.getInstance() != null)
    	{
    		ShareChecker.getInstance().cancel(true);
    	}
    }

    public void onShareCheckerResult(boolean bReachable, String strStatus, String strSSID)
    {
    	// Reachability of the share is used as the home state for the redraw.
    	updateWidgets(bReachable, strStatus);
    }
    
	public void onShareCheckerCancelled() 
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Menu items are blocked while an upload runs or the version is expired; the method
		// returns true in every case.
		if (UploadService.isRunning())
    	{
    		Toast.makeText(SweetHome.this, getString(R.string.upload_is_in_progress), Toast.LENGTH_SHORT).show();
    		return true;
    	}
		else if (Util.isExpired(SweetHome.this, mSettings))
    	{
    		Toast.makeText(SweetHome.this, getString(R.string.alfa_version_expired), Toast.LENGTH_SHORT).show();
    		return true;
    	}
		if (item.getItemId() == R.id.menu_item_log)
		{
			showLog();
		}
	    return true;
	}

	public void showLog()
	{
		Intent i = new Intent(SweetHome.this, SweetHomeLog.class);
		i.setPackage("elvilin.sweethome.ui");
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}

	public void onShowError(View target)
	{
		showLog();
	}
}
