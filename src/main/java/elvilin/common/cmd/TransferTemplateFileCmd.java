/*
 * Template for copying one file from a source to a target, driven file by file through
 * doFileCommand. The final doFileCommand gets Paths from the subclass, runs doFileCommandExt, and
 * turns exceptions into SyncResult counters and a false result. doFileCommandExt calls the
 * abstract steps in a fixed order: source check, directory creation, a cached free-space test
 * against a low watermark, target check, then temp transfer, timestamp and rename, and success
 * bookkeeping. Totals and the free-space estimate are fields, so they accumulate over all files
 * passed to one instance.
 */
package elvilin.common.cmd;

import android.content.SyncResult;
import android.util.Log;

import java.io.IOException;

import elvilin.common.Tag;
import elvilin.common.data.IFileCmd;
import elvilin.common.data.Statistics;
import elvilin.sweethome.logic.SmbUtility;

/**
 * Template patterns to copy a file from source to target
 */

public abstract class TransferTemplateFileCmd
        implements IFileCmd
{
    protected static final String TAG = Tag.TAG;

    // Variables resulting from the process
    public long mlSizeProcessed = 0;
    /**
     * Grows only in postProcessFileSuccess, which both subclasses replace while still adding here.
     */
    public long mlSizeTransfered = 0;
    /**
     * Newest modification time among readable sources, whether they were copied or skipped.
     */
    public long mlMostRecentMS = 0;

    // Variables defining parameters from the caller
    public FileUtilities.Progress mFileProgress;
    /**
     * Headroom in units of 1,000,000 bytes; 0 means only the file itself must fit.
     */
    public long mlLowWatermarkMB = 0;

    protected final String mstrRemoteUrl;
    protected final SmbUtility.AuthInfo mAuth;
    protected boolean mbUseNtlm;
    private SyncResult mSyncResult;
    public Statistics mStatistics = null;

    public long mlBytesAvailableAtTarget = -1; // Queried on first use, then decreased per transferred file


    public TransferTemplateFileCmd(SyncResult pSyncResult, String pstrRemoteUrl, SmbUtility.AuthInfo pAuth)
    {
        mSyncResult = pSyncResult;
        mstrRemoteUrl = pstrRemoteUrl;
        mAuth = pAuth;
    }

    /**
     * Holds the source and target locations one subclass computes for one file; the fields stay
     * null until initializePaths fills them.
     */
    public static class Paths
    {
        public String mstrTargetDir = null;
        public String mstrTargetFilePath = null;
        public String mstrTargetTempPath = null;
        public String mstrSourceName = null;
        public String mstrSourceFilePath = null;

        public Paths()
        {
        }

        /**
         * Copies the five string references.
         */
        public Paths(Paths ppaths)
        {
            mstrTargetDir = ppaths.mstrTargetDir;
            mstrTargetFilePath = ppaths.mstrTargetFilePath;
            mstrTargetTempPath = ppaths.mstrTargetTempPath;
            mstrSourceName = ppaths.mstrSourceName;
            mstrSourceFilePath = ppaths.mstrSourceFilePath;
        }
    }


    @Override
    public final boolean doFileCommand(String pstrBucket, long plModifiedMS, String pstrSourceFilePath, long plFileSize)
    {
        // Counted for every call, even when the source later turns out to be missing.
        mSyncResult.stats.numEntries++;

        Paths ppaths = initializePaths(pstrBucket, pstrSourceFilePath);

        try {
            return doFileCommandExt(ppaths, plModifiedMS, plFileSize);
        }
        catch (IOException iox)
        {
            // This also catches the low-watermark stop thrown in doFileCommandExt.
            mSyncResult.stats.numIoExceptions++;
            postProcessFileFailure(ppaths, iox);
            Log.e(TAG, "doFileCommand", iox);
        }
        catch (Exception ex)
        {
            // Every exception that is not an IOException, whatever its kind, is counted here.
            mSyncResult.stats.numAuthExceptions++;
            postProcessFileFailure(ppaths, ex);
            Log.e(TAG, "doFileCommand", ex);
        }

        // Reached only after a caught exception.
        return false;
    }

    protected boolean doFileCommandExt(Paths ppaths, long plModifiedMS, long plFileSize)
            throws java.io.IOException, Exception {
        if (sourceFileExist(ppaths))
        {
            createTargetDirs(ppaths);

            // The first file queries the target; later files use this estimate, decreased per
            // copy. The query follows createTargetDirs, so the folder it asks about exists.
            if (mlBytesAvailableAtTarget < 0)
                mlBytesAvailableAtTarget = getTargetBytesRemaining(ppaths);

            // With 500,000,000 bytes free, a watermark of 100 and a 450,000,000-byte file, 500e6 −
            // 100e6 − 450e6 < 0, so the file fails. This runs before the existence test, so it
            // applies to files already present too.
            if ((mlBytesAvailableAtTarget - (mlLowWatermarkMB * 1000 * 1000) - plFileSize) < 0)
            {
                // The estimate is not changed, so every later file of at least this size fails the
                // same way.
                throw new java.io.IOException("Free memory low watermark reached");
            }

            if (!targetFileExist(ppaths, plFileSize, plModifiedMS))
            {
                transferToTempInTargetDir(ppaths, plFileSize);

                setTimestampAndRenameTemp(ppaths, plModifiedMS);

                postProcessFileSuccess(ppaths, plFileSize, plModifiedMS);

                mSyncResult.stats.numInserts++;

                // Only copied files reduce the estimate.
                mlBytesAvailableAtTarget -= plFileSize;
            }

            // Counts both copied files and files skipped because the target existed.
            mlSizeProcessed += plFileSize;

            if (plModifiedMS > mlMostRecentMS)
                mlMostRecentMS = plModifiedMS;
        }

        return true;
    }

    protected void postProcessFileSuccess(Paths ppaths, long plFileSize, long plModifiedMS) {
        mlSizeTransfered += plFileSize;
    }

    /**
     * Keeps the latest exception in the statistics when a Statistics object has been set.
     */
    protected void postProcessFileFailure(Paths ppaths, Exception ex) {

        if (mStatistics != null)
            mStatistics.setLastError(ex);

    }

    protected abstract Paths initializePaths(String pstrBucket, String pstrSourceFilePath);

    protected abstract long getTargetBytesRemaining(Paths ppaths) throws java.lang.Exception;

    protected abstract boolean sourceFileExist(Paths ppaths) throws Exception;

    protected abstract void createTargetDirs(Paths ppaths) throws Exception;

    protected abstract boolean targetFileExist(Paths ppaths, long plFileSize, long plModifiedMS) throws Exception;

    protected abstract void transferToTempInTargetDir(Paths ppaths, long plFileSize) throws Exception;

    protected abstract void setTimestampAndRenameTemp(Paths ppaths, long plModifiedMS) throws Exception;

}
