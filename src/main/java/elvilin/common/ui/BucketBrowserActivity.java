/*
 * Lets the user pick buckets found by scanning local files. onCreate reads the caller's extras
 * into Params and shows an empty, disabled list. onResume starts a background Browser scan behind
 * a progress dialog, and onPause cancels it. The finished scan fills the list with bucket names,
 * counts and sizes and checks the buckets passed in. Pressing back returns the checked buckets,
 * sorted, as the BUCKETS extra with RESULT_OK.
 */
package elvilin.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;
import java.util.TreeSet;

import elvilin.common.cmd.BucketStatsFileCmd;
import elvilin.common.data.IFileIterator;
import elvilin.common.data.LocalIterator;
import elvilin.sweethome.R;

public class BucketBrowserActivity extends Activity
{

	public BucketBrowserActivity()
	{
		// Start with empty arrays so the list and the back press work before any scan has
		// finished.
		mvecBucketsFound = new String[0];
		mvecBucketsPresentation = new String[0];
	}

	protected String[] mvecBucketsFound = null;
	protected String[] mvecBucketsPresentation = null;
	private Button mSelectButton;

	protected void setLocationText(String strText)
	{
		TextView text = (TextView) findViewById(R.id.browser_activity_location);
		text.setText(strText);
	}

	protected void onBrowserResult(Result result)
	{
		// Buckets passed in by the caller; rows with these names are checked after the scan.
		Set<String> init = new TreeSet<String>();

	
		for(int i = 0; i < mParams.mvecBuckets.length; i++)
			init.add(mParams.mvecBuckets[i]);
		
		Set<String> buckets = result.keySet();
		
		mvecBucketsFound = new String[buckets.size()];
		mvecBucketsPresentation = new String[buckets.size()];
		
		// Both loops walk the same unchanged key set, so row index nIndex matches
		// mvecBucketsFound[nIndex] here and in onBackPressed.
		int nIndex = 0;
		for(String key : buckets)
		{
			mvecBucketsFound[nIndex] = key;
			// The size is divided by 1000000 with integer division, so 2500000 shows as 2.
			mvecBucketsPresentation[nIndex] = key + " (" + result.get(key).mlCount + "files, " +  result.get(key).mlSize/1000000L + "MB)";
			nIndex++;
		}
		
		if(buckets.size() == 0)
			Toast.makeText(this, "No pictures available", Toast.LENGTH_SHORT).show();
		
		getListView().setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, mvecBucketsPresentation));
		
		nIndex = 0;		
		for(String key : buckets)
		{
			if(init.contains(key))
				getListView().setItemChecked(nIndex, true);
			nIndex++;
		}
		getListView().setEnabled(true);
		
		// Clearing the task reference means every later onResume starts a fresh scan.
		mBrowser = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bucket_browser_activity);

		ListView listview = getListView();
		
		listview.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, getNothingToDisplay()));
		listview.setEnabled(false);

		listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listview.setTextFilterEnabled(true);

		Intent intent = getIntent();
		// Types default to images and videos, folders to an empty string, when the extras are missing.
		mParams = new Params(intent.getStringArrayExtra(Params.BUCKETS));
		if (intent.hasExtra(Params.TYPES))
			mParams.mnTypes = intent.getIntExtra(Params.TYPES, IFileIterator.IMAGE | IFileIterator.VIDEO);
		if (intent.hasExtra(Params.FOLDERS))
			mParams.mstrFolders = intent.getStringExtra(Params.FOLDERS);
		// Optional background drawable resource for the window.
		if(intent.hasExtra(BGRESID))
			getWindow().setBackgroundDrawableResource(intent.getIntExtra(BGRESID, 0));
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// mBrowser is null when no scan is running; onPause and onBrowserResult both reset it.
		if (mBrowser == null)
		{
			mBrowser = new Browser();
			mBrowser.execute(mParams);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (mBrowser != null)
		{
			// Nulling the reference after cancel lets the next onResume start a new task, while
			// the cancelled one ends through onCancelled.
			mBrowser.cancel(true);
			mBrowser = null;
		}
	}

	protected void showProgress()
	{
		showDialog(0x00);
	}

	protected void hideProgress()
	{
		try
		{
			dismissDialog(0x00);
		} catch (IllegalArgumentException e)
		{
			// not shown yet
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog processingDialog = new ProgressDialog(this);

		processingDialog.setMessage(getText(R.string.bucket_browser_activity_looking_up));
		processingDialog.setIndeterminate(true);
		processingDialog.setCancelable(true);
		processingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			// scans canceled from user
			public void onCancel(DialogInterface dialog)
			{
				// A user cancel stops the scan and closes the activity without setting a result.
				if (mBrowser != null)
				{
					mBrowser.cancel(true);
					finish();
				}
			}
		});

		return processingDialog;
	}

	/**
	 * Carries the scan settings and the extra keys shared with callers.
	 */
	public class Params
	{
		Params(String[] vecbuckets)
		{
			mvecBuckets = vecbuckets;
		}
		
		Params(String[] vecbuckets, int nTypes)
		{
			mvecBuckets = vecbuckets;
			mnTypes = nTypes;
		}

		public String[] mvecBuckets;
		public String mstrFolders = "";
		public int mnTypes = IFileIterator.IMAGE | IFileIterator.VIDEO;

		public static final String BUCKETS  = "BUCKETS";
		public static final String TYPES	= "TYPES";
		public static final String FOLDERS  = "FOLDERS";
	}

	private Browser mBrowser;
	protected Params mParams;

	@Override
	public void onBackPressed()
	{
		// collect the checked buckets
		TreeSet<String> selectedBuckets = new TreeSet<String>();
		// Row i maps to mvecBucketsFound[i] because the adapter was built in the same order.
		for(int i = 0; i < getListView().getCount(); i++)
			if(getListView().isItemChecked(i))
				selectedBuckets.add(this.mvecBucketsFound[i]);
				
		String[] resultBuckets = new String[selectedBuckets.size()];
		int i = 0;
		for(String cur : selectedBuckets) // sorted due to TreeSet
			resultBuckets[i++] = cur;
		
		Intent i2 = new Intent().putExtra(Params.BUCKETS, resultBuckets);
		setResult(RESULT_OK, i2);
		finish();
		
		super.onBackPressed();
	}

	public ListView getListView()
	{
		return (ListView) findViewById(R.id.bucket_browser_list);
	}

	public void setMessage(int res)
	{
		setMessage(getString(res));
	}
	
	public void setMessage(String strMessage)
	{
		TextView text = (TextView) findViewById(R.id.bucket_browser_activity_message);
		text.setText(strMessage);
	}
	
	String[] getNothingToDisplay()
	{
		return new String[0];
	}
	
	private class Browser extends AsyncTask<Params, int[], Result>
	{
		@Override
		protected Result doInBackground(Params... vecParams)
		{
			// The scan covers the folders from the extras and the type mask; applyCommand fills
			// result with per-bucket statistics.
			LocalIterator i 	= new LocalIterator(vecParams[0].mstrFolders);
			Result   result   = new Result(0);
			i.applyCommand(BucketBrowserActivity.this, vecParams[0].mnTypes, result, 0L);
			
			return result;
		}
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			
			// A task cancelled at pause may end after the next scan started: that one keeps its dialog
			if (mBrowser != null && mBrowser != this)
			{
				return;
			}

			// Only the current task hides the dialog and re-enables the list.
			hideProgress();
			getListView().setEnabled(true);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			showProgress();
			getListView().setEnabled(false);
		}

		@Override
		protected void onPostExecute(Result result)
		{
			super.onPostExecute(result);

			// Hide the dialog first, then fill and enable the list.
			hideProgress();
			
			onBrowserResult(result);
		}
	}

	static public final String BGRESID = "BGRESID";
	
	class Result extends BucketStatsFileCmd 
	{
		Result(int nValue)
		{
			super(nValue);
		}
	}
}
