/*
 * Lets the user pick a folder-naming date pattern, a delete-after age and two file flags, and
 * copies them between this tab's widgets and the shared settings. updateTabWidgets fills the
 * checkboxes and rebuilds both spinners from the parallel tables below. updateSettings reads the
 * selections back by spinner position and commits them. Changing the naming pattern also resets
 * the stored latest upload date to 0.
 */
package elvilin.sweethome.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import elvilin.sweethome.R;
import elvilin.sweethome.Util;

public class OrganizeSettingsTabActivity extends SettingsTabActivity {

	/**
	 * 24 * 3600 * 1000 = 86,400,000 fits in an int before widening; the products below include
	 * this long, e.g. 1095 days = 94,608,000,000 ms.
	 */
	private static final long
		ONE_DAY_MS = 24 * 3600 * 1000;

	/**
	 * Spinner rows in order; row 0 stands for no pattern and is saved as an empty string, and
	 * every other row is saved as its own pattern text.
	 */
	private static final CharSequence[]
		mvecOrganizeFormats = {
			"-", "yyyy", "yyyy/MM", "yyyy/MM MMM", "yyyy/MMM", "yyyy/MMMM",
			"yyyy-MM", "yyyy_MM",
			"yyyy-'Week'ww", "yyyy/'Week'ww",
			"yyyy/MM/dd", "yyyy-MM-dd", "yyyy-MMM-dd", "yyyyMMdd"};

	// keep mapping between string resources and delete periods carefully!
	private static final long[]
		mvecDeleteAgeTimeMS = {
			0, 365 * 3 * ONE_DAY_MS, ONE_DAY_MS * 365,
			ONE_DAY_MS * 92, ONE_DAY_MS * 31, ONE_DAY_MS * 7, ONE_DAY_MS,
			ONE_DAY_MS / 24};

	/**
	 * Label resources for the delete spinner, parallel to mvecDeleteAgeTimeMS: row i shows this
	 * label and saves the age at index i, so row 0 saves 0 (off) and the last row saves ONE_DAY_MS
	 * / 24 = 3,600,000 ms.
	 */
	private static final int[]
		mvecDeleteAgeNames = {
			R.string.period_off,
			R.string.period_threeyear,
			R.string.period_year,
			R.string.period_quarter,
			R.string.period_month,
			R.string.period_week,
			R.string.period_day,
			R.string.period_hour};

	@Override
	public	void							onCreate(Bundle i_ptBundle) {
		super.onCreate(i_ptBundle);

		setContentView(R.layout.tab_organize_settings);

		if( Util.getApplicationName(this).equals("elvilin.sweethome")
			&& !Util.haveProVersionInstalled(this))
		{
			Spinner spinner			= (Spinner) findViewById(R.id.organize);
			Spinner spinnerDelete	= (Spinner) findViewById(R.id.deletespinner);
			CheckBox checkBox		= (CheckBox) findViewById(R.id.keepbuckets);
		}
	}

	/**
	 * Each row's text is the current time passed through Util.getMonthString with that row's
	 * pattern, so the user sees a sample instead of the pattern. The row whose pattern equals the
	 * stored one is selected; a stored empty string matches no row and leaves row 0, the off row,
	 * selected.
	 */
	private void 							updateOrganizeFormatSpinner() {
		Spinner spinner		= (Spinner) findViewById(R.id.organize);
		ArrayAdapter<CharSequence>
			spinnerAdapter	= new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item);

		long lNow			= System.currentTimeMillis();
		int iIndex			= 0;

		for(int i = 0; i < mvecOrganizeFormats.length; i++) {
			String strFormat= (String)mvecOrganizeFormats[i];
			if(mSettings.mstrOrganizeFormat.equals(strFormat))
				iIndex		= i;

			spinnerAdapter	.add(
				Util.getMonthString(lNow, strFormat));
		}
		spinnerAdapter		.setDropDownViewResource(
			android.R.layout.simple_spinner_dropdown_item);

		spinner				.setAdapter(spinnerAdapter);
		spinner				.setSelection(iIndex);
	}

	/**
	 * Selects the row whose age equals mlDeleteAfterMS exactly; a stored age not in the table
	 * leaves row 0 selected, and saving then writes 0.
	 */
	private void 							updateDeletePeriodSpinner() {
		Spinner spinner		= (Spinner) findViewById(R.id.deletespinner);
		ArrayAdapter<CharSequence>
			spinnerAdapter	= new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item);

		int iIndex			= 0;
		for(int i = 0; i < mvecDeleteAgeNames.length; i++) {
			String strName	= getString(mvecDeleteAgeNames[i]);
			if(mSettings.mlDeleteAfterMS == mvecDeleteAgeTimeMS[i])
				iIndex		= i;

			spinnerAdapter	.add(strName);
		}
		spinnerAdapter		.setDropDownViewResource(
			android.R.layout.simple_spinner_dropdown_item);

		spinner				.setAdapter(spinnerAdapter);
		spinner				.setSelection(iIndex);
	}

	@Override
	protected void 							updateTabWidgets() {
		((CheckBox)findViewById(R.id.rename))
			.setChecked(mSettings.mbRenameFiles);

		((CheckBox)findViewById(R.id.keepbuckets))
			.setChecked(mSettings.mbKeepBuckets);

		updateOrganizeFormatSpinner();
		updateDeletePeriodSpinner();
	}

	/**
	 * Called by the base class from onPause; copies the widgets into mSettings and commits.
	 */
	@Override
	protected void 							updateSettings() {
		mSettings.mbRenameFiles = ((CheckBox)
			findViewById(R.id.rename)).isChecked();
		mSettings.mbKeepBuckets = ((CheckBox)
			findViewById(R.id.keepbuckets)).isChecked();

		Spinner spinner	= (Spinner) findViewById(R.id.organize);
		int iIndex		= spinner.getSelectedItemPosition();
		// Position 0 maps to an empty string, so with "yyyy/MM" stored and row 0 picked the
		// pattern differs and mlLatestDate is reset.
		String strFormat= iIndex != 0? (String)mvecOrganizeFormats[iIndex]: "";
		if(!strFormat.equals(mSettings.mstrOrganizeFormat)) {
			// Get the 'latest upload date' reset for old and new naming format

			mSettings		.mstrOrganizeFormat = strFormat;
			mSettings		.mlLatestDate = 0;
		}

		spinner			= (Spinner) findViewById(R.id.deletespinner);
		iIndex		   	= spinner.getSelectedItemPosition();
		// The position indexes the age table directly, which holds only because
		// updateDeletePeriodSpinner added the rows in table order.
		mSettings.mlDeleteAfterMS = mvecDeleteAgeTimeMS[iIndex];
		mSettings		.commitPreferences(this);
	}

	/**
	 * Button handler that starts a view intent for a store details page.
	 */
	public void onUpgradeAlfa(View v) {
		Intent goToMarket = new Intent(Intent.ACTION_VIEW)
			.setData(Uri.parse(
				"market://details?id=elvilin.prohome"));
		startActivity(goToMarket);
	}
}
