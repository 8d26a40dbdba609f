/*
 * Upload progress screen that fills a progress bar, text fields and a thumbnail of the file being
 * sent, using service broadcasts delivered through SweetHomeActivity. A negative current-file
 * index switches the bar to indeterminate and clears the fields. Otherwise sizes and the file name
 * are shown, and when the file changes and no fetch is running, a ThumbFetcher loads its
 * thumbnail. The screen closes itself when the service finishes or is not running on resume, and
 * Back only sends it to the background.
 */
package elvilin.sweethome.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import elvilin.sweethome.R;
import elvilin.sweethome.logic.UploadService;

public class UploadActivity extends SweetHomeActivity
{
    /**
     * Clears mThumbFetcher on completion and on cancellation so updateProgress can start the next
     * fetch.
     */
    private class ThumbFetcher extends ThumbnailFetcher
    {

        ThumbFetcher(Context context)
        {
            super(context);
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            mThumbFetcher = null;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            // A null result hides the image rather than leaving a previous file's thumbnail on
            // screen.
            if (result != null)
            {
                System.out.println("Setting bitmap!");
                mImageView.setVisibility(View.VISIBLE);
                mImageView.setImageBitmap(result);
            }
            else
                mImageView.setVisibility(View.INVISIBLE);
            super.onPostExecute(result);
            mThumbFetcher = null;
        }
    }

    private ProgressBar mProgress;
    private TextView mStatus;
    private TextView mDetail;
    private TextView mFiles;
    private ImageView mImageView;
    private TextView mCurrentFile;
    private String mstrLastFileName = "";
    /**
     * Non-null only while a thumbnail fetch runs, so at most one runs at a time.
     */
    private ThumbFetcher mThumbFetcher = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);

        this.getWindow().setBackgroundDrawableResource(R.drawable.layers_home);
        mProgress = (ProgressBar)findViewById(R.id.upload_progress);
        mStatus = (TextView)findViewById(R.id.upload_status);
        mDetail = (TextView)findViewById(R.id.upload_detail);
        mFiles = (TextView)findViewById(R.id.upload_files);
        mCurrentFile = (TextView)findViewById(R.id.upload_currentFile);
        mImageView = (ImageView)findViewById(R.id.upload_image);
        mDetail.setText("");
        mFiles.setText("");
        mStatus.setText("");
        mCurrentFile.setText("");
        mImageView.setVisibility(View.INVISIBLE);
        mstrLastFileName = "";
    }

    @Override
    public void onBackPressed()
    {
        // Back goes through onMinimize instead of finishing, so a running upload keeps its screen.
        onMinimize(null);
    }

    public void onMinimize(View view)
    {
        moveTaskToBack(true);
        // Cancels any thumbnail fetch; the activity is finished only when no upload is running.
        if (mThumbFetcher != null) mThumbFetcher.cancel(true);
        if (!UploadService.isRunning())
            finish();
    }

    @Override
    protected void updateProgress(String strMessage, int nCurrentFile, int nTotalFiles, long nCurrentSize, long nTotalSize, String strLastFilePath, long nFileSizeKb, long nTotalSizeKb)
    {
        String strTitle = "";
        if (nCurrentFile >= 0)
        {
            // The long KB totals are narrowed to int for the bar. If the done size exceeds the
            // total, the max is raised to it so the bar reads full; for example, 1200 of 1000 sets
            // max to 1200.
            if (nTotalSize != mProgress.getMax() && nTotalSize > 0)
            {
                mProgress.setMax((int)nTotalSize);
            }
            if (nTotalSize < nCurrentSize) mProgress.setMax((int)nCurrentSize);
            mProgress.setIndeterminate(false);
            mProgress.setProgress((int)nCurrentSize);
            if (strLastFilePath == null) strLastFilePath = "";
            boolean bFileChanged = false;
            if (strLastFilePath.length() > 0)
            {
                // A new name counts as a change only when no fetch is running, but the name is
                // stored either way, so a file that first appears during a fetch gets no
                // thumbnail.
                if (!strLastFilePath.equals(mstrLastFileName) && mThumbFetcher == null) bFileChanged = true;
                mstrLastFileName = strLastFilePath;
            }
            else
                mstrLastFileName = "";
            int nSlash = strLastFilePath.lastIndexOf("/");
            if (nSlash > 0)
            {
                String strName = "";
                // Per-file counts are shown only when the per-file total shifted right by 10
                // exceeds 1000. Example: 2097152 done of 4194304 gives 2048 and 4096, shown as
                // [2048/4096 KB 50%].
                if ((nTotalSizeKb >> 10) > 1000)
                {
                    long nDone = (nFileSizeKb >> 10);
                    long nTotalKb = (nTotalSizeKb >> 10);
                    strName = "\n["+nDone+"/"+nTotalKb+" KB "+(nDone*100/nTotalKb)+"%]";
                }
                strTitle = strLastFilePath.substring(nSlash+1)+strName;
            }
            else
                strTitle = strLastFilePath;

            mCurrentFile.setText(strTitle);
            mDetail.setText(nCurrentSize+"/"+nTotalSize+" KB");
            // Overall percentage, for example 250 of 1000 gives 25 %; a zero total shows 0.
            mFiles.setText((nTotalSize>0?((nCurrentSize*100)/nTotalSize):0) + " %");
            // Fetches only for a non-empty name, a detected change, and while some
            // SweetHomeActivity is resumed.
            if (mstrLastFileName.length() > 0)
            if (bFileChanged && isVisible())
            {
                mThumbFetcher = new ThumbFetcher(this);
                mThumbFetcher.execute(mstrLastFileName);
            }
        }
        else
        {
            // A negative file index means no file is in progress, so the bar goes indeterminate
            // and the file fields reset.
            mProgress.setIndeterminate(true);
            mProgress.setMax(100);
            mProgress.setProgress(0);
            mDetail.setText("");
            mFiles.setText("");
            mCurrentFile.setText("");
            mstrLastFileName = "";
            mImageView.setVisibility(View.INVISIBLE);
        }
        mStatus.setText(strMessage);
    }

    @Override
    protected void onServiceStarted()
    {
        // Ignore upload start
    }

    @Override
    protected void onServiceFinished()
    {
        // Cancels a pending thumbnail fetch before closing the screen.
        if (mThumbFetcher != null) mThumbFetcher.cancel(true);
        finish();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // super.onResume shows progress if the service is running; otherwise the screen has
        // nothing to show and closes.
        if (!UploadService.isRunning())
            finish();
    }

}
