/*
 * Lets the user choose the watched folders or collections, whether uploads run as a scheduled job,
 * whether notifications are silent, and the latest upload date. Every widget refresh also starts a
 * StatisticsTask, and the inner Status object writes its result or failure into the status line.
 * Edits to folders or collections reset mSettings.mlLatestDate to 0, and the date picker sets it.
 * updateSettings commits the preferences and then schedules or removes the job.
 */
package elvilin.sweethome.ui.settings;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import elvilin.common.cmd.BucketStatsFileCmd;
import elvilin.common.ui.BucketBrowserActivity;
import elvilin.sweethome.R;
import elvilin.sweethome.logic.PermissionsUtility;
import elvilin.sweethome.logic.StatisticsTask;
import elvilin.sweethome.logic.SweetHomeJobService;

public class PhoneSettingsTabActivity extends SettingsTabActivity {

	/**
	 * Positions in the mode spinner; COUNT sizes the label array built in onCreate.
	 */
	private static final int
		MODE_INDEX_OFF				= 0,
		MODE_INDEX_SCHEDULED		= 1,
		MODE_INDEX_COUNT			= 2;

	/**
	 * Runs at most one statistics task at a time: bIsRunning is set before the start and cleared
	 * by either callback, so a refresh during a run only rewrites the status text.
	 */
	private class Status implements StatisticsTask.StatisticsUser {
		boolean							bIsRunning = false;

		public void						startStatisticsTask() {
			// Without storage access the task is not started and the status line says so.
			if(!PermissionsUtility.hasStorageAccess(PhoneSettingsTabActivity.this)) {
				getStatusTextView().setText(
					getString(R.string.phonesettingstabactivity_no_permissions));
				return;
			}

			getStatusTextView().setText(
				getString(R.string.phonesettingstabactivity_checking_status));

			if(!bIsRunning) {
				bIsRunning			= true;
				// mlLatestDate is in milliseconds and goes to the task divided by 1000, e.g.
				// 86,400,000 becomes 86,400.
				new StatisticsTask(this)
					.execute(new StatisticsTask.Params(
						PhoneSettingsTabActivity.this,
						mSettings.getBuckets(),
						mSettings.mstrFolders,
						mSettings.mlLatestDate / 1000, 0));
			}
		}

		@Override
		public void						onStatisticsFailure(String i_strCause) {
			getStatusTextView()			.setText(i_strCause);
			bIsRunning					= false;
		}

		@Override
		public void						onStatisticsResult(BucketStatsFileCmd.BucketInfo i_tResult) {
			// The size is shown divided by 1,000,000, so a size of 3,000,000 appears as 3.
			String strStatus			= String.format(
				getString(R.string.phonesettingstabactivity_info_format),
				""+i_tResult.mlCount, ""+i_tResult.mlSize/1000000);
			getStatusTextView()			.setText(strStatus);
			bIsRunning					= false;
		}

		private TextView				getStatusTextView() {
			return (TextView)PhoneSettingsTabActivity.this
				.findViewById(R.id.t_phone_status);
		}
	}

	private Status						mStatus = new Status();
	/**
	 * Stores the picked day at midnight local time: clear() drops the current time of day before
	 * the date is set, and the month arrives zero-based, as Calendar expects.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() {
			@Override
			public void					onDateSet(
											DatePicker i_ptView,
											int i_iYear,
											int i_iMonth,
											int i_iDayOfMonth)
			{
				Calendar calendar		= Calendar.getInstance();

				calendar				.clear();
				calendar				.set(i_iYear, i_iMonth, i_iDayOfMonth);
				mSettings				.mlLatestDate = calendar.getTimeInMillis();
				updateWidgets();
			}
		};

	/**
	 * The mode spinner is built only here, from mbScheduled, so later refreshes keep the user's
	 * unsaved choice.
	 */
	@Override
	public	void							onCreate(Bundle i_ptBundle) {
		super.onCreate(i_ptBundle);

		setContentView(R.layout.tab_phone_settings);

		String[] vecStrings				= new String[MODE_INDEX_COUNT];
		vecStrings[MODE_INDEX_OFF]		= getString(R.string.phonesettingstabactivity_never);
		vecStrings[MODE_INDEX_SCHEDULED]= getString(R.string.phonesettingstabactivity_scheduled);
		Spinner ptSpinner				= (Spinner) findViewById(R.id.mode_spinner);
		ArrayAdapter<CharSequence> ptAdapter
										= new ArrayAdapter<CharSequence>(
			this, android.R.layout.simple_spinner_item);
		for(int i = 0; i < vecStrings.length; i++)
			ptAdapter					.add(vecStrings[i]);
		ptAdapter						.setDropDownViewResource(
			android.R.layout.simple_spinner_dropdown_item);
		ptSpinner						.setAdapter(ptAdapter);
		ptSpinner						.setSelection(
			mSettings.mbScheduled ?
				MODE_INDEX_SCHEDULED : MODE_INDEX_OFF);
	}

	@Override
	protected void 							updateTabWidgets() {
		Button pButton					= (Button)
			findViewById(R.id.b_settings_forgetlast);
		// Forget-last is enabled only while a latest date is stored (greater than 0).
		pButton			 				.setEnabled(mSettings.mlLatestDate > 0);

		EditText edit1					= (EditText)
			findViewById(R.id.advanced_folders);
		TextView edit2					= (TextView)
			findViewById(R.id.collections_info);
		Button pButton2					= (Button)
			findViewById(R.id.collections_button);

		String strOtherInfo;
		// No collections chosen: the field holds the typed folders, and the collections button is
		// offered only when no folders are typed and storage access is held.
		if(mSettings.mstrBuckets.length() == 0) {
			edit1				.setText(mSettings.mstrFolders);
			edit1				.setEnabled(true);

			if(mSettings.mstrFolders.length() > 0) {
				strOtherInfo	= getString(R.string.phonesettingstabactivity_6);
				pButton2		.setEnabled(false);
			} else {
				strOtherInfo	= getString(R.string.collections_all);
				pButton2		.setEnabled(PermissionsUtility.hasStorageAccess(this));
			}
		} else {
			// With collections chosen, the field shows a hint and stays editable only if folders
			// are also stored; the slash-separated list is shown with wider gaps, e.g. "A/B"
			// becomes "A   B".
			edit1				.setHint(R.string.phonesettingstabactivity_7);
			edit1				.setEnabled(
				mSettings.mstrFolders.length() > 0);
			pButton2			.setEnabled(true);
			strOtherInfo		= mSettings.mstrBuckets.replaceAll("/", "   ");
		}
		edit2					.setText(strOtherInfo);

		((CheckBox)findViewById(R.id.silent))
			.setChecked(!mSettings.mbSilent);

		// Each refresh asks for a new count; Status ignores the start while a task is running.
		mStatus					.startStatisticsTask();
	}

	@Override
	protected void 							updateSettings() {
		// The checkbox shows the opposite of mbSilent: checked means not silent.
		mSettings.mbSilent				= !((CheckBox)
			findViewById(R.id.silent))	.isChecked();
		String strFolders				= ((EditText)
			findViewById(R.id.advanced_folders)).getText().toString();
		// Editing the folders resets the latest date to 0.
		if(!mSettings.mstrFolders.equals(strFolders)) {
			mSettings.mstrFolders		= strFolders;
			mSettings.mlLatestDate 		= 0;
		}

		Spinner ptSpinner				= (Spinner) findViewById(R.id.mode_spinner);
		int iIndex						= ptSpinner.getSelectedItemPosition();
		mSettings.mbScheduled			= iIndex == MODE_INDEX_SCHEDULED;
		mSettings						.commitPreferences(this);

		// The job state follows the mode that was just saved.
		if(mSettings.mbScheduled)
			SweetHomeJobService.		scheduleJob(this);
		else
			SweetHomeJobService.		removeJob(this);
	}

	public void 							onAdvanced(View i_ptButton) {
		super							.onToggleAdvanced(findViewById(R.id.phone_advanced));
	}

	public void 							onSelectCollections(View i_ptButton) {
		// apply settings when collections are opened from options group box
		updateSettings					();
		mSettings						.commitPreferences(this);

		// The browser gets the current buckets and folders, and request code 0 is the only one
		// onActivityResult acts on.
		Intent intent					= new Intent(this, BucketBrowserActivity.class);
		intent							.setPackage("elvilin.common.ui");
		intent							.putExtra(BucketBrowserActivity.Params.BUCKETS, mSettings.getBuckets());
		intent							.putExtra(BucketBrowserActivity.Params.FOLDERS, mSettings.mstrFolders);
		startActivityForResult			(intent, 0);
	}

	@Override
	protected void 							onActivityResult(
												int i_iRequestCode,
												int i_iResultCode, 
												Intent i_ptData)
	{
		super							.onActivityResult(i_iRequestCode, i_iResultCode, i_ptData);
		// Only a successful result for request 0 is used; when setBuckets returns true the latest
		// date is reset and saved.
		if(i_iRequestCode == 0 && i_iResultCode == RESULT_OK){
			String[] vecBuckets			= i_ptData.getStringArrayExtra(BucketBrowserActivity.Params.BUCKETS);
			if(mSettings.setBuckets(vecBuckets)) {
				mSettings				.mlLatestDate = 0;
				mSettings				.commitPreferences(this);
			}
			updateWidgets				();
		} 
	}

	/**
	 * Opens a date picker set to today.
	 */
	public void 							onSetDateLatestUpload(View i_ptView) {
		Calendar calendar				= Calendar.getInstance();
		int iYear						= calendar.get(Calendar.YEAR);
		int iMonth						= calendar.get(Calendar.MONTH);
		int iDay						= calendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog dialog			= new DatePickerDialog(
			this, mDateSetListener, iYear, iMonth, iDay) {
				// Keeps the picker at or before today: the candidate is midnight of the picked day
				// while calendarNow holds the current time, so today passes and any later day is
				// moved back to today before the super call.
				@Override
				public void				onDateChanged(
											DatePicker i_ptView,
											int i_iYear,
											int i_iMonth,
											int i_iDayOfMonth)
				{
					Calendar calendarNow= Calendar.getInstance();
					Calendar calendar	= Calendar.getInstance();

					calendar.clear();
					calendar.set(i_iYear, i_iMonth, i_iDayOfMonth);
					if(calendar.after(calendarNow)) {
						i_iYear			= calendarNow.get(Calendar.YEAR);
						i_iMonth		= calendarNow.get(Calendar.MONTH);
						i_iDayOfMonth	= calendarNow.get(Calendar.DAY_OF_MONTH);
						updateDate		(i_iYear, i_iMonth, i_iDayOfMonth);
					}
					super.onDateChanged	(i_ptView, i_iYear, i_iMonth, i_iDayOfMonth);
				}
		};
		dialog							.show();
	}

	/**
	 * Clearing the date also disables the forget-last button when the widgets refresh.
	 */
	public void 							onResetLatestUpload(View i_ptView) {
		mSettings						.mlLatestDate = 0;
		updateWidgets					();
	}

	/**
	 * Refreshing after a media scan also recounts the statistics.
	 */
	@Override
	protected void							onMediaScannerCompleted() {
		updateWidgets();
	}
}
