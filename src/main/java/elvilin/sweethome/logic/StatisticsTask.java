/*
 * Computes media statistics off the UI thread. It walks the local roots for image and video files
 * modified since a threshold and restricts them to the chosen buckets through FilteredFileCmd.
 * BucketStatsFileCmd accumulates totals into mTotal. onPostExecute then hands either those totals
 * or an error text to the StatisticsUser.
 */
package elvilin.sweethome.logic;

import android.content.Context;
import android.os.AsyncTask;

import elvilin.common.cmd.BucketStatsFileCmd;
import elvilin.common.cmd.BucketStatsFileCmd.BucketInfo;
import elvilin.common.data.FilteredFileCmd;
import elvilin.common.data.IFileIterator;
import elvilin.common.data.LocalIterator;
import elvilin.common.util.LocalStorageUtil;

public class StatisticsTask extends AsyncTask<StatisticsTask.Params, StatisticsTask.Progress, BucketInfo> {
	public static class Progress {
	}
	
	public static class Params {
		/**
		 * Passed straight to applyCommand as the lower bound on modification time.
		 */
		final long mlMinModifiedMS;
		
		final String mstrLocalRoots;
		final String[] mvecBuckets;
		
		final Context mContext;
		final int mnCaptureNameCount;

		public Params(Context context, String[] vecBuckets, String strLocalRoots, long lMinModifiedMS, int nCaptureNameCount) {
			mContext = context;
			
			mvecBuckets = vecBuckets;
			mstrLocalRoots = strLocalRoots;
			mlMinModifiedMS = lMinModifiedMS;
			
			mnCaptureNameCount = nCaptureNameCount;
		}
	}
	
	public interface StatisticsUser {
	  void onStatisticsResult(BucketInfo info);
	  void onStatisticsFailure(String strError);
	}
	
	private StatisticsUser mUser;
	
	/**
	 * Set only on the background thread and read in onPostExecute. Null or empty means the result
	 * is delivered as a success.
	 */
	private String mstrError;
	
	public StatisticsTask(StatisticsUser user) {
		mUser = user;
		mstrError = null;
	}

	@Override
	protected BucketInfo doInBackground(Params... paramsArray) {
		Params params = paramsArray[0];
		
		if (!LocalStorageUtil.isStorageMounted()) {
			mstrError = "Media memory not available";
			// An empty BucketInfo is returned so onPostExecute still runs and reports the error.
			return new BucketInfo();
		}
		
		LocalIterator it = new LocalIterator(params.mstrLocalRoots);

		BucketStatsFileCmd command = new BucketStatsFileCmd(params.mnCaptureNameCount);
		FilteredFileCmd filtered = new FilteredFileCmd(params.mvecBuckets, command);

		// If the walk fails, the partial command.mTotal is still returned, but the user only
		// receives the failure text.
		if (!it.applyCommand(params.mContext, IFileIterator.IMAGE | IFileIterator.VIDEO, filtered, params.mlMinModifiedMS))
			mstrError = "Could not generate statistics";
		
		return command.mTotal;
	}

	@Override
	protected void onPostExecute(BucketInfo result) {
		super.onPostExecute(result);
		
		if (mstrError != null && mstrError.length() > 0)
			mUser.onStatisticsFailure(mstrError);
		else
			mUser.onStatisticsResult(result);
	}
}
