/*
 * Hosts the settings tabs and owns the window background that shows the home or away state.
 * onCreate adds a permissions tab only when a required permission is missing, then phone, wifi,
 * upload and organize tabs, each an embedded activity. Tabs reach updateBackground through
 * getParent(). A static count kept between onStart and onStop tells other code whether settings
 * are on screen.
 */
package elvilin.sweethome.ui.settings;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.widget.TabHost;

import elvilin.sweethome.R;
import elvilin.sweethome.logic.PermissionsUtility;
import elvilin.sweethome.ui.SweetHome;

public class SettingsActivity extends TabActivity {

	/**
	 * True while at least one instance is between onStart and onStop; the count is static, so
	 * every instance shares it.
	 */
	public static boolean				isShowing() {
		return mnInstanceCount > 0;
	}
	private static int					mnInstanceCount;
	/**
	 * Only ever 0 here, so the first added tab is shown.
	 */
	private int nCurrentTab = 0;

	/**
	 * Permission results are ignored here.
	 */
	@Override
	public void onRequestPermissionsResult(
			int i_nRequestCode,
			String[] i_vstrPermissions,
			int[] i_vnGrantResults) {

	}

	@Override
	public void							onCreate(Bundle i_ptBundle) {
		super							.onCreate(i_ptBundle);

		setContentView(R.layout.settings2012);

        Resources res					= getResources();
        TabHost tabHost					= getTabHost();

        // Checked only at creation, so the positions of the other tabs shift by one depending on
        // whether this tab exists.
        if(!PermissionsUtility.hasAllRequiredPermissions(this)){
			Intent intentPermissions			= new Intent().setClass(this, PermissionsSettingsTabActivity.class);
			TabHost.TabSpec specPermissions		= tabHost
					.newTabSpec("permissions")
					.setIndicator("", res.getDrawable(R.drawable.ic_tab_permissions))
					.setContent(intentPermissions);
			tabHost.addTab(specPermissions);
		}

		Intent intentPhone				= new Intent().setClass(this, PhoneSettingsTabActivity.class);
		TabHost.TabSpec specPhone		= tabHost
			.newTabSpec("phone")
			.setIndicator("",res.getDrawable(R.drawable.ic_tab_phone))
			.setContent(intentPhone);
		tabHost							.addTab(specPhone);

		Intent intentWifi				= new Intent().setClass(this, WifiSettingsTabActivity.class);
		TabHost.TabSpec specWifi		= tabHost
			.newTabSpec("wifi")
			.setIndicator("", res.getDrawable(R.drawable.ic_tab_wifi))
			.setContent(intentWifi);
		tabHost.addTab(specWifi);

		Intent intentUpload				= new Intent().setClass(this, UploadSettingsTabActivity.class);
		TabHost.TabSpec specUpload		= tabHost
			.newTabSpec("upload")
			.setIndicator("", res.getDrawable(R.drawable.ic_tab_upload))
			.setContent(intentUpload);
		tabHost.addTab(specUpload);

		Intent intentOrganize			= new Intent().setClass(this, OrganizeSettingsTabActivity.class);
		TabHost.TabSpec specOrganize	= tabHost
			.newTabSpec("organize")
			.setIndicator("", res.getDrawable(R.drawable.ic_tab_organize))
			.setContent(intentOrganize);
		tabHost							.addTab(specOrganize);

		tabHost.setCurrentTab(nCurrentTab);

		// Starts on the away background until updateBackground is called.
		getWindow().setBackgroundDrawableResource(R.drawable.layers_away);
	}

	/**
	 * Chooses from the last stored state and the new one: the same state shows the static layers,
	 * a change shows a transition, e.g. home then away gives transition_home_away. The new state
	 * is then stored so the next call starts from it.
	 */
	protected void						updateBackground(boolean i_bIsNewStateHome) {
		int nBackgroundResId			= -1;

		if(SweetHome.	mbWasHomeLastTimeChecked) {
			if(i_bIsNewStateHome)
				nBackgroundResId		= R.drawable.layers_home;
			else
				nBackgroundResId		= R.drawable.transition_home_away;
		} else {
			if(i_bIsNewStateHome)
				nBackgroundResId		= R.drawable.transition_away_home;
			else
				nBackgroundResId		= R.drawable.layers_away;
		}

		getWindow()						.setBackgroundDrawableResource(nBackgroundResId);
		if(nBackgroundResId == R.drawable.transition_away_home
			|| nBackgroundResId == R.drawable.transition_home_away)
		{
			// The background is read back from the decor view because the 400 ms transition must
			// be started on the drawable actually installed.
			TransitionDrawable transition=
				(TransitionDrawable)getWindow().getDecorView().getBackground();
			transition					.startTransition(400);
		}

		SweetHome.						mbWasHomeLastTimeChecked = i_bIsNewStateHome;
	}

	@Override
	protected void						onStart() {
		super							.onStart();
		// Paired with the decrement in onStop.
		mnInstanceCount++;
	}

	@Override
	protected void						onStop() {
		mnInstanceCount--;
		super							.onStop();
	}
}
