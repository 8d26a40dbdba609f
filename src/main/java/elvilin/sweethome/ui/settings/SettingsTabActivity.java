/*
 * Base for each settings tab embedded in SettingsActivity. It loads the shared Settings in
 * onCreate, and on resume and wifi changes it refreshes the parent's background and then the tab's
 * widgets. On pause it has the subclass copy the widgets into mSettings and then commits them.
 * Subclasses supply updateTabWidgets and updateSettings, and the navigation handlers move the
 * parent's current tab.
 */
package elvilin.sweethome.ui.settings;

import android.app.TabActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TabHost;

import elvilin.sweethome.Settings;
import elvilin.sweethome.ui.SweetHome;
import elvilin.sweethome.ui.SweetHomeActivity;

public abstract class SettingsTabActivity extends SweetHomeActivity {

	/**
	 * Shared settings, null until onCreate runs.
	 */
	protected Settings			mSettings;

	@Override
	public	void							onCreate(Bundle i_ptBundle) {
		super.onCreate(i_ptBundle);

		mSettings						= Settings.instance(this);
	}

	public void 							onNextTab(View i_ptButton) {
        TabActivity tActivity			= (TabActivity)getParent();
        TabHost     tHost				= tActivity.getTabHost();

		// Stops at the last tab; with five tabs the index never goes past 4.
		if(tHost.getCurrentTab() < tHost.getTabWidget().getTabCount() - 1)
			tHost				.setCurrentTab(tHost.getCurrentTab() + 1);
	}

	public void 							onPrevTab(View i_ptButton) {
        TabActivity tActivity			= (TabActivity)getParent();
        TabHost     tHost				= tActivity.getTabHost();
        if(tHost.getCurrentTab() > 0)
			tHost				.setCurrentTab(tHost.getCurrentTab() - 1);
	}

	/**
	 * Flips the view between VISIBLE and GONE; when it opens, its grandparent, cast to a
	 * ScrollView, scrolls 40 pixels down.
	 */
	public void 							onToggleAdvanced(View i_ptView) {
		int iVisibility					= i_ptView.getVisibility();

		if(iVisibility != View.VISIBLE)
			i_ptView					.setVisibility(View.VISIBLE);
		else
			i_ptView					.setVisibility(View.GONE);

		ScrollView scrollView			= (ScrollView)
			i_ptView					.getParent().getParent();
		if(iVisibility != View.VISIBLE)
			scrollView					.smoothScrollBy(0, 40);
	}

	/**
	 * Without a parent SettingsActivity nothing is refreshed, not even the tab's own widgets.
	 */
	private void							updateWidgets(boolean i_bWasHomeLastTimeChecked) {
		SettingsActivity parentActivity	= (SettingsActivity)getParent();
		if(parentActivity != null) {
			parentActivity				.updateBackground(i_bWasHomeLastTimeChecked);
			updateTabWidgets			();
		}
	}

	protected boolean						isOnHomeNetwork() {
		return mSettings.isOnHomeWifiNetwork(this);
	}

	protected void							updateWidgets() {
		updateWidgets(SweetHome.mbWasHomeLastTimeChecked);
	}

	protected void							updateWidgetsNewState(boolean i_bIsHome) {
		updateWidgets(i_bIsHome);
	}

	private void							initWidgets() {
		updateWidgets					(SweetHome.mbWasHomeLastTimeChecked);
	}

	protected abstract void					updateTabWidgets();
	protected abstract void					updateSettings();

	@Override
	public void							onResume() {
		super							.onResume();
		initWidgets						();
	}

	/**
	 * Saves on every pause; the null check covers an mSettings that onCreate has not yet assigned.
	 */
	@Override
    public void 						onPause() {
		super							.onPause();
		if(null != mSettings) {
			updateSettings				();
			mSettings					.commitPreferences(this);
		}
	}

	@Override
	protected void 							onWifiStateChanged(boolean i_bWifiEnabled) {
		super									.onWifiStateChanged(i_bWifiEnabled);
		// Disabled wifi is shown as away at once; enabled wifi keeps the last known state.
		if(!i_bWifiEnabled)
			updateWidgetsNewState			(false);		// for WIFI state changes to DISABLED
		else
			updateWidgets					();
	}

	@Override
	public void 							onBackPressed() {
		// RESULT_OK is reported to the caller whether or not anything changed.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	public void onDone(View v) {
		onBackPressed();
	}
}
